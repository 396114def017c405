/*
 * Renders the detail page of one test case or step, either as it is now or as a past history
 * entry. The "entry" parameter, when positive, selects the history snapshot whose creation time
 * matches it. That view shows the snapshot's creation as the edit info and takes the created info
 * from the current object. It also omits sub-case tables, results, action buttons, attachments and
 * the history button. The current view adds a results table filtered by test run access and
 * buttons chosen by the user's test spec type. Both views fill the "tc." fields, the Case/Step
 * labels, the breadcrumb and the previous/next sibling links.
 */
package selroria.fts;

import com.other.Action;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Group;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;
import com.other.UserProfile;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class TestCaseDetail implements Action {

   public void process( Request request )
   {
   	//display the testcase data  	
   	
   	if ( TestCaseManager.checkNoAccess( request ) )
   		return;
   	try
   	{
   		// A missing or non-numeric id throws into the outer catch, which only prints the stack
   		// trace.
   		int tcId = Integer.parseInt( ( String) request.mCurrent.get( "id" ) );
	   	TestCase tc = TestCaseManager.getInstance( request ).getTestCase( tcId );
	   	
	   	// Stays -1 when "entry" is absent or not numeric; only a value above 0 selects a history
	   	// entry.
	   	long historyEntry = -1;
	   	try {
	   		historyEntry = Long.parseLong( ( String) request.mCurrent.get( "entry" ) );
	   	} catch ( Exception e ) {
	   	}
	   	
	   	// orig keeps the live object; the created info and the sibling navigation below use it
	   	// even when tc points at a snapshot.
	   	TestCase orig = tc;
	   	
	   	boolean viewingEntry = false;
	   	if (historyEntry > 0) {
	   		Vector history = tc.mHistory;
	   		for (int i = 0; i < history.size(); i++) {
	   			TestCase entry = (TestCase)history.elementAt(i);
	   			// Entries are matched on creation time in milliseconds; if none matches, the
	   			// current test case is shown.
	   			if (entry.mCreateDate.getTime() == historyEntry) {
	   				tc = entry;
	   				viewingEntry = true;
	   				break;
	   			}
	   		}
	   	}
	   	
	        if (viewingEntry) {
	        	// Clone so that swapping the created and modified fields does not alter the stored
	        	// history entry.
	        	TestCase modified = (TestCase)tc.clone();
	        	modified.mLastModifiedBy = tc.mCreatedBy;
	        	modified.mLastModifiedDate = tc.mCreateDate;
	        	
	        	// the history entry's creation info is its edit info;
	        	// the created info comes from the current test case
	        	modified.mCreateDate = orig.mCreateDate;
	        	modified.mCreatedBy = orig.mCreatedBy;
	   
        		HttpHandler.populateObject( request.mCurrent, "tc.", modified, null);
	        } else {  
		 	HttpHandler.populateObject( request.mCurrent, "tc.", tc, null);  
	        }
	        
	     TestRun.populateTestSetOptions(request,tcId, "sFTSTestCase");
	     
	     String Case = "Case";
	     // The Case/Step suffix picks the matching label substitutions for the headings and
	     // buttons.
	     if (tc.isTestStep()) {
	     	Case = "Step";
	     }
	     request.mCurrent.put("testCaseDetails","<SUB sFTSTest" + Case + "Details>");
	     request.mCurrent.put("editTestCase","<SUB sFTSEditTest" + Case + ">");
	     request.mCurrent.put("deleteTestCase","<SUB sFTSDeleteTest" + Case + ">");	     
	     UserProfile up = ( UserProfile ) request.mLongTerm.get("userProfile");
	     if (!viewingEntry ) {
		     // Everything in this block is only for the current view, not for a history snapshot.
		     Vector subtcs = TestCaseManager.getInstance( request ).getTestCases( tc.mSubTestCases );
		     request.mCurrent.put("testCaseTable",ModuleDetail.getTestCaseTable(request,tcId,subtcs,false,false));
		     
		     Vector groupNames = (Vector)request.mLongTerm.get("group");
		     Vector groups = Group.getGroupsFromGroupNames(request,groupNames);
		     
		     // project names, used for the test run access check
		     Hashtable projectNames = TestCaseManager.getInstance( request ).getProjectHash();
		     Vector results = TestCaseManager.getInstance(request).getTestResultsForTestCase(tcId);
		     // The results table is built only when results exist; rows whose test run the user
		     // cannot access are left out.
		     if (results.size() > 0) {
		        StringBuffer sb = new StringBuffer();
		     	sb.append("<table class=ftsTitle style='border-bottom: 0px;'><tr><td><SUB sFTSTestResults></td></tr></table>");
		     	sb.append("<table class=info border=0 cellspacing=0 width=100%>");
		     	sb.append("<tr class=ftsHeader style='text-align: left'><th><SUB sFTSTestRun></th><th><SUB sFTSTestResultStatus></th><th><SUB sFTSTestResultComment></th><th><SUB sColumnDateEntered></th><th><SUB sColumnEnteredBy></th><th><SUB sFTSBugIds></th></tr>");
		     	for (int c = 0; c < results.size(); c++) {
		     		TestResult result = (TestResult)results.elementAt(c);
		     		TestRun tr = TestCaseManager.getInstance(request).getTestRun(result.mTestRunId);
		     		if (TestCaseManager.getInstance(request).canAccessTestRun(request, projectNames, groups, tr)) {
		     			// The run name and comments are escaped before output; status and creator
		     			// are written as stored.
		     			sb.append("<tr class=menurow1><td><A HREF=\"<SUB URLADD>&page=selroria.fts.TestRunDetail&id=" + tr.mId + "\">" + ModifyBug.escapeHTML(tr.mName, request, true) + "</A></td><td>" + result.mStatus + "</td><td>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(result.mComments.trim(), request, false)) + "</td><td>" + ModifyBug.fixHistoryDate( result.mCreateDate, up ) + "</td><td>" + result.mCreatedBy + "</td><td>" + TestRunDetail.getBugList(result) + "</td></tr>");
		     		}
		     	}
		     	sb.append("</table>");
		     	sb.append("</td></tr></table>");
		     	request.mCurrent.put("testCaseResults",sb.toString());
		     }

		    if (tc.mSubTestCases != null && tc.mSubTestCases.size() > 0) {
		     	request.mCurrent.put("documentButton","<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.GenerateDocument&id=" + tc.mId + "&type=testcase'\" value=\"<SUB sFTSGenerateDocument>\">");
		     }
	     
		     String userType = TestCaseManager.getTestSpecType(request); 
		     // Only test spec admins get the delete button.
		     if ("ADMIN".equals(userType)) {
		     	request.mCurrent.put("deleteButton","<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.DeleteTestCase&id=" + tc.mId + "&type=testcase'\" value=\"<SUB deleteTestCase>\">");
		     }
		     
		     // Users whose type is TESTER or READONLY see no create, copy, import or edit buttons.
		     if (!"TESTER".equals(userType) && !"READONLY".equals(userType)) {
		    	 String copyTestCases = "";
		    	  if (!tc.mSubTestCases.isEmpty()) { // the copy button only shows when there are sub test cases
					  copyTestCases = "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.CopySource&parentId=<SUB tc.mId>&copyTestCase=1&step=1'\" value=\"<SUB sFTSCopyTestSteps>\">";
				  }  
			     request.mCurrent.put("newTestCaseButtons","<input type=submit value=\"<SUB sFTSNewTestSteps>\">" + copyTestCases + "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.AutoImport&parentId=<SUB tc.mId>'\" value=\"<SUB sFTSAutoImportTestSteps>\">" );
			     request.mCurrent.put("editButton","<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditTestCase&id=<SUB tc.mId>'\" value=\"<SUB sFTSEditTestCase>\">" );
			 }
		 }
		 
		 // The note links back to the current version, that is, the same id without "entry".
		 if (viewingEntry) {
		 	request.mCurrent.put("entryNote", "<p><b><SUB testCaseDetails> as of " + ModifyBug.fixDate(tc.mCreateDate, up) + " [<a href=\"<SUB URLADD>?page=selroria.fts.TestCaseDetail&id=" + tcId + "\">View Current Details</a>]</b></p>");
		 }

 /*
 * Create the breadcrumb for the top of the project.
 */
        request.mLongTerm.put("breadCrumb", Util.getBread( tcId, request ) );

 /*
 * Pull "tc." fields from map and load into mCurrent.
 */
        Properties props = ContextManager.getGlobalProperties( 0 );
        String pre = "", post = "";

        // when set, the descriptions are wrapped to be shown as HTML
        if( props.get( "disableTSFixDesc" ) != null )       
        {
              // With the property set, the text is wrapped in force-HTML markers before escaping,
              // so that it is shown as HTML.
              pre = "<FORCE_HTML>";
              post = "</FORCE_HTML>";        
        }

        // These entries replace the plain "tc." values set by populateObject with escaped and
        // formatted text, for a snapshot as well.
        request.mCurrent.put("tc.mExpectedResult",ModifyBug.fixDescription(ModifyBug.escapeHTML(pre+tc.mExpectedResult+post, request, false)));
        request.mCurrent.put("tc.mLongDesc",ModifyBug.fixDescription(ModifyBug.escapeHTML(pre+tc.mLongDesc+post, request, false)));
        request.mCurrent.put("customFields",CustomField.getCustomRows( request, tc, true, null));
        if (! viewingEntry) {
        	// Attachments are listed only for the current version.
        	EditModule.getAttachmentsHtml( request, tc , true);
        }
		 						

		// "none" hides the children section when a snapshot is shown.
		String showChildren = "none";
		if (!viewingEntry) {
			request.mCurrent.put("historyButton","<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.ViewHistory&id=<SUB tc.mId>'\" value=\"<SUB sFTSViewHistory>\">");	
			showChildren = "";
		}
		request.mCurrent.put("showChildren", showChildren);

	   	try {
			TestCaseManager tcm = TestCaseManager.getInstance(request);
			Vector children = null;
			// Siblings come from the parent's child list: a test case sits under a module, a step
			// under a test case.
			if ( orig.isTestCase() ){
				children = tcm.getModule(orig.mParentId).mSubTestCases;
			} else {
				children = tcm.getTestCase(orig.mParentId).mSubTestCases;
			}
	   			
	   		  
			// Both lookups return -1 when there is no sibling on that side, and then no link is
			// added.
			int prev = Util.getPreviousChild(request, orig.mId, children);
			int next = Util.getNextChild(request, orig.mId, children);
			
			if (prev != -1) {
				String type = "Case";
				TestCase prevTc = tcm.getTestCase(prev);
				if (prevTc.isTestStep()) {
					type = "Step";
				}
	   			request.mCurrent.put("prevLink","<A HREF=\"<SUB URLADD>&page=selroria.fts.TestCaseDetail&id=" + prevTc.mId + "\"><SUB sFTSPreviousTest" + type + "></a>");
	   		}
			if (next != -1) {
				String type = "Case";
				TestCase nextTc = tcm.getTestCase(next);
				if (nextTc.isTestStep()) {
					type = "Step";
				}
	   			request.mCurrent.put("nextLink","<A HREF=\"<SUB URLADD>&page=selroria.fts.TestCaseDetail&id=" + nextTc.mId + "\"><SUB sFTSNextTest" + type + "></a>");
	   		}
		} catch (Exception ex) {
	   		ExceptionHandler.handleException( ex );
	   	}
 	} catch (Exception ex) {
 		ex.printStackTrace();
 	}
   }
}
