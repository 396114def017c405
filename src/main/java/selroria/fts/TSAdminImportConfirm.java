/*
 * Imports rows that an administrator uploaded into the test spec tree, creating one project,
 * module or test case per row and building an HTML log of what was added. process checks for the
 * ADMIN session entry and a working data connection, then calls getImportInfo from ImportCheck and
 * agitoAddInfo, which reads the rows and counts that getImportInfo leaves in the inherited fields.
 * Row 0 holds the column headers. In each later row, column 0 is a backslash-separated path of
 * "Original ID" values that locates the parent, and column 1 is the row's own original ID. Cell
 * values are put into request.mCurrent under their header names, and the create branches read them
 * back through title-table keys.
 */
package selroria.fts;

import com.other.Action;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.ImportCheck;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class TSAdminImportConfirm extends ImportCheck implements Action {

// globals
	String sWorkingKey = "";
    /**
     * HTML log for one import: per-row entries are appended during agitoAddInfo, and process puts
     * the summary lines in front of them at the end.
     */
    StringBuffer confirmString;
    String mTSObject = null;

   public void process(Request request) {
		// check permissions ...
		if (request.mLongTerm.get("ADMIN") == null) {
			// Without the ADMIN entry the page becomes the error page, and the method returns
			// before any buffer is reset.
			request.mCurrent.put("page","com.other.error");
			request.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
			return;
		}
		
		// Reset at the start of each run so that getImportInfo and agitoAddInfo fill empty
		// buffers.
		mRows = new Vector();
		mCheckString = new StringBuffer("");
		mErrorString = new StringBuffer("");
		confirmString = new StringBuffer("");
		String filename = request.getAttribute("IMPORT_FILENAME");

		TestCaseManager tcm = TestCaseManager.getInstance(request);
	    // When the store is unreachable only an error message is set; the page is not switched and
	    // no confirmString is produced.
	    if (!tcm.mObjectStorageHelper.checkDataConnection()) {
	        request.mCurrent.put("errorMessage",tcm.getDataAccessError()); 
	        return;
	    }		  
	    
		getImportInfo(request);
    
		// An exception on any row stops the loop, but rows added before it stay stored; the
		// message is HTML-escaped before it is shown.
		try {
			agitoAddInfo(request);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			request.mCurrent.put("errorMessage", TSAdminImportCheck.escapeHtml(String.valueOf(ex.getMessage())));
		}
		
		// Both inserts go at index 0, so the one made second comes first: the file name line, then
		// the counts, then the per-row log.
		confirmString.insert(0,"<SUB sConfirmLines> [" + mLineCount + "] , <SUB sConfirmFields> [" + mHeaderCount +"]<BR>\n");
		confirmString.insert(0,"ReadImportFile --> " + TSAdminImportCheck.escapeHtml(filename) + "<BR>\n");
		request.mCurrent.put("confirmString",confirmString.toString());  
    
	}

	/**
	 * get the object based the agito orig id
	 * 
	 * @param request
	 * @param objects
	 * @param origId
	 * @return
	 */
	public TestSpecObject getParentByOrigId(Request request, Vector objects, String origId) {

		TestCaseManager tcm = TestCaseManager.getInstance(request);

    		// Linear scan that returns the first object whose "Original ID" custom field equals
    		// origId, or null if none does; origId must be non-null because equals is called on
    		// it.
    		for (int i = 0; i < objects.size(); i++) {
			TestSpecObject tco = (TestSpecObject)objects.elementAt(i);
			CustomField cf  = tcm.getCustomField("Original ID");
			if (origId.equals(tco.getCustomField(cf))) return tco;
    		}
    		return null;
    }

	public static String getSearchKey(Request request, Integer key) {

		// The title template for the key is looked up and its request placeholders are
		// substituted, giving the header name under which agitoAddInfo stored that column's value.
		String s = (String)ProjectList.mTitleTable.get(key);

		return HttpHandler.subst(s, request, null);
	}
	public static void populateCustomFields(Request request, TestSpecObject tco, UserProfile up)
									throws Exception {
		// custom fields
		TestCaseManager tcm = TestCaseManager.getInstance(request);
		// For each defined custom field, the value is taken from request.mCurrent under the
		// field's name; null values leave the object's field unchanged.
		Hashtable fieldList = tcm.getCustomFields();
		Enumeration e = fieldList.elements();
	    while (e.hasMoreElements()) {
			CustomField cf = (CustomField)e.nextElement();
			String value = (String)request.mCurrent.get(cf.mName);
			// type 5: date field, stored as milliseconds
			if (cf.mType == CustomField.DATE_TYPE) {
				Date date = SubmitBug.getDate(request, cf.mName, cf.mName, up, "");
				// A date that parses is replaced by its millisecond count as a decimal string; if
				// it does not parse, the raw request string is kept.
				if (date != null) value = Long.toString(date.getTime());
			}
			if (value != null) tco.setCustomField(cf, value);
		}
	}
	/**
	 * Walks every data row, resolves its parent from the location path, copies the row into
	 * request.mCurrent and then creates a project (no parent), a module (project parent, or
	 * non-empty module-name column) or a test case/step; each new object gets an id from the
	 * "FTSCount" counter and is stored.
	 */
	public void agitoAddInfo(Request request) throws Exception {
	
		String sHeader = "";
		String sValue = "";
		
		// Precondition: mRows holds at least the header row; otherwise elementAt(0) throws.
		Vector vHeaderRow = (Vector)this.mRows.elementAt(0);
		TestCaseManager tcm = TestCaseManager.getInstance(request);
		UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");		
		
		// Starts at 1 to skip the header, so mLineCount is expected to count the header row too.
		for (int row = 1; row < this.mLineCount; row++) {

	  		// this assumes there is a type of row ...
	  		// row header, project/module row, other rows ...
  			Vector vRow = (Vector) this.mRows.elementAt(row);
	  		// Logged before the row is resolved, so a row that then throws still shows up in the
	  		// log.
	  		this.confirmString.append("<SUB sAddingRow> [" + row + "]<BR>\n");
	  		
			// the first element is the location in the test spec tree -- look for that info ...
	  		String location = (String) vRow.elementAt(0);
			// Every data row needs at least two columns: location and original ID.
			String origId = (String) vRow.elementAt(1);
			TestSpecObject parent = null;

			// if empty, a new project is created
			if (location.trim().length() != 0) {
				// Example: location "P1\M1\T1" finds P1 among all projects, M1 among P1's modules,
				// then T1 among M1's sub-modules or, failing that, its test cases; any segment
				// that is not found throws with the row number.
				StringTokenizer st = new StringTokenizer(location, "\\");
				String projectId = st.nextToken();

				Vector projects  = tcm.getProjects();

				parent = getParentByOrigId(request, projects, projectId);

				if (parent == null) {
					throw new Exception("Row " + row + ": Project [" + projectId + "] does not exist?" );
				}

				if (st.hasMoreTokens()) {
					Vector modules = tcm.getModules(parent.getChildIds("module"));
					String moduleId = st.nextToken();
					parent = getParentByOrigId(request, modules, moduleId);
					if (parent == null) {
						throw new Exception("Row " + row + ": Module [" + moduleId + "] does not exist?" );
					}

					while (st.hasMoreTokens()) {
						String childId = st.nextToken();

						// For deeper segments a sub-module is chosen over a test case with the
						// same original ID.
						modules = tcm.getModules(parent.getChildIds("module"));

						TestSpecObject moduleParent = getParentByOrigId(request, modules,
							childId);

						if (moduleParent == null) {
							Vector testcases = tcm.getTestCases(parent.getChildIds("testcase"));
							parent = getParentByOrigId(request, testcases, childId);
						} else {
							parent = moduleParent;
						} // if

						if (parent == null) {
							throw new Exception("Row " + row + ": Module or Test Case [" + childId + "] does not exist?" );
						}
					} // while
				} // if
			} // if

			// convert vector rows to request map
			// from this point on, we use the request map

			for (int h = 1; h < vHeaderRow.size(); h++) {
				sHeader = (String)vHeaderRow.elementAt(h);

				// if there are blank row columns then need to check for that
				// have the header count ...
				if (h < vRow.size()) {
					// Only headers listed in mPossibleHeaderValues are copied; other columns are
					// logged as skipped for every row.
					sValue = (String)vRow.elementAt(h);
					if (this.mPossibleHeaderValues.contains(sHeader)) {
						request.mCurrent.put(sHeader, sValue);
					} else {
						this.confirmString.append("<SUB sConfirmWARNING>: [" + sHeader + "] <SUB sColumnSkipped><BR>\n");
					}
				} else {
					// A row shorter than the header clears that key, so a value from an earlier
					// row cannot leak into this one.
					request.mCurrent.remove(sHeader);
				} // if
			}
			// the row's own id, which the locations of its children name, is its "Original ID"
			request.mCurrent.put("Original ID", origId);

			// A non-empty module-name column makes the row a module even under a module parent;
			// under a module or test case with that column empty, the row becomes a test case.
			boolean module = request.getAttribute(this.getSearchKey(request,
				ProjectList.MODULENAME)).length() > 0;
	  		
// *****************************************
// *        CREATE PROJECT                 *
// *****************************************

	  		if (parent == null) {
	  		
				// newProject collects the row's values, root receives the fresh id, and
				// root.update then applies the values to it.
				Project root = new Project();
				Project newProject = new Project();
				
				this.sWorkingKey = this.getSearchKey(request,
					ProjectList.PROJECTNAME);

				newProject.mProjectName = request.getAttribute(this.sWorkingKey);
				
				this.sWorkingKey = this.getSearchKey(request,
					ProjectList.ENTEREDDATE);

				newProject.mCreateDate  = SubmitBug.getDate(request,
					this.sWorkingKey, up);

				// A missing or unparsable entered date falls back to the current time, and a
				// missing entered-by falls back to the session login.
				if (newProject.mCreateDate == null) newProject.mCreateDate = new Date();

				this.sWorkingKey = this.getSearchKey(request,
						ProjectList.ENTEREDBY);
						
				newProject.mCreatedBy = request.getAttribute(this.sWorkingKey);

				if (newProject.mCreatedBy == null) {
					newProject.mCreatedBy = (String)request.mLongTerm.get("login");
				} // if

				// custom fields
				populateCustomFields(request, newProject, up);
				
				// object ids ...
				
				root.mId = (int)TestCaseManager.getInstance(request).getGenericId("FTSCount");
				
				// The id is set before update and before the project is added and stored.
				root.update(request, newProject);
				tcm.addProject(root);
				tcm.storeObject(root);
			
				this.confirmString.append("<SUB sAddingRow> [" +
					row + "] -> " + root + "<BR>\n");
	  		
	  		} else if (parent.getType().equals("project") || module) {
// *****************************************
// *        CREATE MODULE                  *
// *****************************************
	  			
				Module rootModule = new Module();
				Module newModule = new Module();
				
				this.sWorkingKey = this.getSearchKey(request,
					ProjectList.MODULENAME);

				newModule.mShortDesc = request.getAttribute(this.sWorkingKey);

				this.sWorkingKey = this.getSearchKey(request,
					ProjectList.ENTEREDDATE);

				newModule.mCreateDate  = SubmitBug.getDate(request,
					this.sWorkingKey, up);

				if (newModule.mCreateDate == null) newModule.mCreateDate = new Date();

				this.sWorkingKey = this.getSearchKey(request,
						ProjectList.ENTEREDBY);
				
				newModule.mCreatedBy = request.getAttribute(this.sWorkingKey);

				if (newModule.mCreatedBy == null) {
					newModule.mCreatedBy = (String)request.mLongTerm.get("login");
				} // if

				// custom fields
				populateCustomFields(request, newModule, up);
				
				// object ids ...
				
				rootModule.mId = (int)TestCaseManager.getInstance(request).getGenericId("FTSCount");
				
				rootModule.update(request, newModule);

				// Set to the parent's id even when the parent is a module.
				rootModule.mProjectId = parent.getId();

				// parent is either a project or a module
				try {
					// If parent is not a Project this cast throws, and the catch handles parent as
					// a Module.
					Project proj = (Project)parent;
					if (proj != null) {
						proj.addModule(rootModule);
						tcm.addModule(rootModule);
						tcm.storeObject(proj);
					} // if
				} catch (Exception ex) {
					Module mod = (Module)parent;
					if (mod != null) {
						mod.addModule(rootModule);
						tcm.addModule(rootModule);
						tcm.storeObject(mod);
					} // if
				} // try
		
				// The new module is stored after its parent has been stored with the link to it.
				tcm.storeObject(rootModule);
			
				this.confirmString.append("<SUB sAddingRow> [" +
					row + "] -> " + rootModule + "<BR>\n");
	  		
	  		} else {
// *****************************************
// *        CREATE TEST CASE OR STEP       *
// *****************************************
	  		
				TestCase rootTestCase = new TestCase();
				TestCase newTestCase = new TestCase();
				
				this.sWorkingKey = this.getSearchKey(request,
					ProjectList.TCACTION);

				newTestCase.mLongDesc = request.getAttribute(this.sWorkingKey);

				this.sWorkingKey = this.getSearchKey(request,
					ProjectList. TCEXPECTEDRESULT);
				
				newTestCase.mExpectedResult = request.getAttribute(this.sWorkingKey);

				this.sWorkingKey = this.getSearchKey(request,
						ProjectList.ENTEREDDATE);
				
				newTestCase.mCreateDate  = SubmitBug.getDate(request,
					this.sWorkingKey, up);

				if (newTestCase.mCreateDate == null) newTestCase.mCreateDate = new Date();
				
				this.sWorkingKey = this.getSearchKey(request,
						ProjectList.ENTEREDBY);
						
				newTestCase.mCreatedBy = request.getAttribute(this.sWorkingKey);

				if (newTestCase.mCreatedBy == null) {
					newTestCase.mCreatedBy = (String)request.mLongTerm.get("login");
				} // if

				// custom fields
				populateCustomFields(request, newTestCase, up);
				
				// object ids ...
				
				rootTestCase.mId = (int)TestCaseManager.getInstance(request).getGenericId("FTSCount");
				
				rootTestCase.update(request, newTestCase);

				// Here parent is either a module or a test case, because project parents always go
				// to the module branch.
				rootTestCase.mParentId = parent.getId();
				
				// parent is either a module or a test case
				tcm.addTestCase(rootTestCase);
				// The parent is looked up as a module first, then as a test case; if it is
				// neither, the child is still added and stored, but no parent is linked to it.
				if (tcm.getModule(parent.getId()) != null) {
					Module mod = tcm.getModule(parent.getId());
					mod.addTestCase(rootTestCase);
					tcm.storeObject(mod);
				} else if (tcm.getTestCase(parent.getId()) != null) {
					TestCase parentTc = tcm.getTestCase(parent.getId());
					parentTc.addTestCase(rootTestCase);
					tcm.storeObject(parentTc);
				} // if
		
				tcm.storeObject(rootTestCase);
				
				// The log entry uses the label and id, not the object's string form as the other
				// two branches do.
				this.confirmString.append("<SUB sAddingRow> [" +
					row + "] -> " + rootTestCase.getLabelAndId() + "<BR>\n");
			} // if
    	} // for
    }
}
