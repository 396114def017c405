/*
 * Builds the admin export form and, when an export is requested, writes a CSV download of the
 * project tree. The form lists every project as a selected option, plus one checked box per
 * built-in column and per configured custom field. The export walks selected projects through
 * their modules and nested test cases by recursion, writing one row per object of a requested
 * type. addColumnHeadings and appendFieldValues test the same c-prefixed checkbox names in the
 * same order, so header and data columns line up.
 */
package selroria.fts;

import com.other.Action;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.Export;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SortedEnumeration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class TSAdminExport extends Export implements Action {

	/**
	 * Non-admins are sent to the error page before any export or form building happens. When
	 * export is present the CSV is built first, and the form values are still populated
	 * afterwards.
	 */
	public void process(Request req) {
		
		if (req.mLongTerm.get("ADMIN") == null) {
 			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
 			return;
 		}
		if (req.mCurrent.get("export") != null)
			doExport(req);
		
		TestCaseManager tcm = TestCaseManager.getInstance(req);
		Vector projects = tcm.getProjects();
		req.mCurrent.put("projects", getProjectSelect(projects));
		AdminCustomField.populateAppliesToOptions(req, null, false);
		populateFieldCheckboxes(req);
	}

	public static void populateFieldCheckboxes(Request req) {
		StringBuffer sb = new StringBuffer();
		sb.append("<table>");
		sb.append("<tr><td><input type=checkbox checked name=c" + ProjectList.PROJECTNAME + "></td><td>" + ProjectList.mTitleTable.get(ProjectList.PROJECTNAME) + "</td></tr>");
		sb.append("<tr><td><input type=checkbox checked name=c" + ProjectList.MODULENAME + "></td><td>" + ProjectList.mTitleTable.get(ProjectList.MODULENAME) + "</td></tr>");
		sb.append("<tr><td><input type=checkbox checked name=c" + ProjectList.TCACTION + "></td><td>" + ProjectList.mTitleTable.get(ProjectList.TCACTION) + "</td></tr>");
		sb.append("<tr><td><input type=checkbox checked name=c" + ProjectList.TCEXPECTEDRESULT + "></td><td>" + ProjectList.mTitleTable.get(ProjectList.TCEXPECTEDRESULT) + "</td></tr>");
		sb.append("<tr><td><input type=checkbox checked name=c" + ProjectList.ENTEREDDATE + "></td><td>" + ProjectList.mTitleTable.get(ProjectList.ENTEREDDATE) + "</td></tr>");
		sb.append("<tr><td><input type=checkbox checked name=c" + ProjectList.ENTEREDBY + "></td><td>" + ProjectList.mTitleTable.get(ProjectList.ENTEREDBY) + "</td></tr>");
		// CUSTOM FIELDS
		TestCaseManager tcm = TestCaseManager.getInstance(req);
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		Hashtable h = ci.getHashtable("customfield");
		SortedEnumeration se = new SortedEnumeration(h.keys());
		while (se.hasMoreElements()) {
			String name = (String) se.nextElement();
			CustomField field = tcm.getCustomField(name);
			// Custom field boxes are named c followed by the field id plus 100, so id 3 gives
			// c103; the header and row code look the names up with the same offset.
			sb.append("<tr><td><input type=checkbox checked name=c" + (field.mId + 100) + "></td><td>" + field.mName + "</td></tr>");
		}
		sb.append("</table>");
		req.mCurrent.put("fields", sb.toString());
	}

	/**
	 * Every option carries selected, so all projects start chosen; an empty vector yields an empty
	 * string.
	 */
	public static String getProjectSelect(Vector projects) {
		// SELECT PROJECT(S)
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < projects.size(); i++) {
			Project p = (Project) projects.elementAt(i);
			String selected = "selected";
			sb.append("\n<option value=\"" + p.mId + "\" " + selected + ">" + p.mProjectName);
		}
		return sb.toString();
	}

	/**
	 * Location and Original ID are always the first two columns, followed by each checked built-in
	 * title and then each checked custom field name in sorted key order, the same order
	 * appendFieldValues uses for every row.
	 */
	public static void addColumnHeadings(StringBuffer sb, Request req) {
		StringBuffer ret = new StringBuffer();
		ret.append("Location,Original ID");
		if (req.mCurrent.get("c" + ProjectList.PROJECTNAME) != null)
			ret.append("," + ProjectList.mTitleTable.get(ProjectList.PROJECTNAME));
		if (req.mCurrent.get("c" + ProjectList.MODULENAME) != null)
			ret.append("," + ProjectList.mTitleTable.get(ProjectList.MODULENAME));
		if (req.mCurrent.get("c" + ProjectList.TCACTION) != null)
			ret.append("," + ProjectList.mTitleTable.get(ProjectList.TCACTION));
		if (req.mCurrent.get("c" + ProjectList.TCEXPECTEDRESULT) != null)
			ret.append("," + ProjectList.mTitleTable.get(ProjectList.TCEXPECTEDRESULT));
		if (req.mCurrent.get("c" + ProjectList.ENTEREDDATE) != null)
			ret.append("," + ProjectList.mTitleTable.get(ProjectList.ENTEREDDATE));
		if (req.mCurrent.get("c" + ProjectList.ENTEREDBY) != null)
			ret.append("," + ProjectList.mTitleTable.get(ProjectList.ENTEREDBY));

		// CUSTOM FIELDS
		TestCaseManager tcm = TestCaseManager.getInstance(req);
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		Hashtable customFields = ci.getHashtable("customfield");
		SortedEnumeration se = new SortedEnumeration(customFields.keys());
		while (se.hasMoreElements()) {
			String name = (String) se.nextElement();
			CustomField field = tcm.getCustomField(name);
			if (req.mCurrent.get("c" + (field.mId + 100)) != null) {
				// Only custom field names go through outputCSV here; built-in titles are appended
				// without quoting.
				ret.append("," + outputCSV(req, field.mName));
			}
		}

		ret.append("\n");
		// The finished heading line goes through HttpHandler.subst before it is added to the
		// output.
		sb.append(HttpHandler.subst(ret.toString(), req, null));
	}

	/**
	 * Output starts with a raw HTTP status and headers, so the RAW value holds a complete response
	 * with the CSV as its body.
	 */
	public static void doExport(Request req) {
		Vector projects = req.getAttributesAsVector("projects");
		Vector types = req.getAttributesAsVector("applyTo");
		Vector fields = req.getAttributesAsVector("fields");

		StringBuffer ret = new StringBuffer();
		ret.append(HttpHandler.HTTP_OK + "Content-Type: text/x-csv\r\n" + "Content-Disposition: filename=file.csv\r\n" + "\r\n");

		addColumnHeadings(ret, req);

		Vector allProjects = TestCaseManager.getInstance(req).getProjects();
		for (int i = 0; i < allProjects.size(); i++) {
			Project p = (Project) allProjects.elementAt(i);
			// Request values are strings, so the numeric id is turned into a string before the
			// contains check.
			if (projects.contains("" + p.mId)) { // only get the requested
				export(req, ret, "", p, projects, types, fields);
			}
		}

		req.mCurrent.put("RAW", ret.toString());
	}

	/**
	 * Projects get an empty location, and their own name becomes the location prefix for
	 * everything below them.
	 */
	private static void export(Request req, StringBuffer ret, String location, Project p, Vector projects, Vector types, Vector fields) {

		if (!projects.contains("" + p.mId)) {
			return;
		}

		String name = p.mProjectName;
		if (types.contains("project")) {
			appendFieldValues(req, ret, fields, location, name, p);
			ret.append("\n");
		}

		// For a project named Alpha with a module named M1 Login, the module row gets location
		// Alpha and its test cases get Alpha\M1 Login.
		location += name;
		for (int i = 0; i < p.mModules.size(); i++) {
			// Child ids are converted through their string form, so the vector may hold Integer or
			// String entries.
			int id = Integer.parseInt(p.mModules.elementAt(i) + "");
			Module m = TestCaseManager.getInstance(req).getModule(id);
			export(req, ret, location, m, projects, types, fields);
		}
	}

	/**
	 * Each value is wrapped in double quotes after fixCSV; the Excel conversion applies only when
	 * the convertForExcel box posts on.
	 */
	public static String outputCSV(Request req, String in) {
		boolean convertForExcel = false;
		if ("on".equals(req.mCurrent.get("convertForExcel"))) {
			convertForExcel = true;
		}
		return ("\"" + fixCSV(req, in, convertForExcel) + "\"");
	}

	/**
	 * Writes one data row without the trailing newline, which the callers add. Missing built-in
	 * values become empty quoted cells so the columns stay aligned with the headings.
	 */
	private static void appendFieldValues(Request req, StringBuffer ret, Vector fields, String location, String origId, TestSpecObject tco) {
		ret.append(outputCSV(req, location) + "," + outputCSV(req, origId));
		String val = null;
		if (req.mCurrent.get("c" + ProjectList.PROJECTNAME) != null) {
			val = tco.getDefaultField(ProjectList.PROJECTNAME);
			if (val == null) val = "";
			ret.append("," + outputCSV(req, val));
		}
		if (req.mCurrent.get("c" + ProjectList.MODULENAME) != null) {
			val = tco.getDefaultField(ProjectList.MODULENAME);
			if (val == null) val = "";
			ret.append("," + outputCSV(req, val));
		}
		if (req.mCurrent.get("c" + ProjectList.TCACTION) != null) {
			val = tco.getDefaultField(ProjectList.TCACTION);
			if (val == null) val = "";
			ret.append("," + outputCSV(req, val));
		}
		if (req.mCurrent.get("c" + ProjectList.TCEXPECTEDRESULT) != null) {
			val = tco.getDefaultField(ProjectList.TCEXPECTEDRESULT);
			if (val == null) val = "";
			ret.append("," + outputCSV(req, val));
		}
		if (req.mCurrent.get("c" + ProjectList.ENTEREDDATE) != null) {
			val = tco.getDefaultField(ProjectList.ENTEREDDATE);
			if (val == null) val = "";
			ret.append("," + outputCSV(req, val));
		}
		if (req.mCurrent.get("c" + ProjectList.ENTEREDBY) != null) {
			val = tco.getDefaultField(ProjectList.ENTEREDBY);
			if (val == null) val = "";
			ret.append("," + outputCSV(req, val));
		}
		// CUSTOM FIELDS
		TestCaseManager tcm = TestCaseManager.getInstance(req);
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		Hashtable customFields = ci.getHashtable("customfield");
		SortedEnumeration se = new SortedEnumeration(customFields.keys());
		while (se.hasMoreElements()) {
			String name = (String) se.nextElement();
			CustomField field = tcm.getCustomField(name);
			if (req.mCurrent.get("c" + (field.mId + 100)) != null) {
				Object cfVal = tco.getCustomField(field); 
				// A custom field with no value still emits an empty cell.
				if (cfVal == null) val = "";
				else {
					// type 5 holds a date stored as milliseconds
					if (field.mType == CustomField.DATE_TYPE) {
						try {
							// A stored value that does not parse as a long falls back to an empty
							// cell instead of stopping the export.
							Date d = new Date(new Long(cfVal + "").longValue());
							SimpleDateFormat sdf = ModifyBug.getDateFormatInput(null);
							val = sdf.format(d);
						} catch (Exception ex) {
							val = "";
						}
					} else
						val = (String) cfVal;
				}
				ret.append("," + outputCSV(req, val));
			}
		}

	}

	/**
	 * Null lookups are skipped; the module name joins its public id and short description, and
	 * child modules are written before its test cases.
	 */
	private static void export(Request req, StringBuffer ret, String location, Module m, Vector projects, Vector types, Vector fields) {
		if (m == null)
			return;
		String name = TestCaseManager.getInstance(req).getPublicId(m.mId) + " " + m.mShortDesc;
		if (types.contains("module")) {
			appendFieldValues(req, ret, fields, location, name, m);
			ret.append("\n");
		}
		location += "\\" + name;
		for (int i = 0; i < m.mModules.size(); i++) {
			int id = Integer.parseInt(m.mModules.elementAt(i) + "");
			Module childMod = TestCaseManager.getInstance(req).getModule(id);
			export(req, ret, location, childMod, projects, types, fields);
		}
		for (int i = 0; i < m.mSubTestCases.size(); i++) {
			int id = Integer.parseInt(m.mSubTestCases.elementAt(i) + "");
			TestCase tc = TestCaseManager.getInstance(req).getTestCase(id);
			export(req, ret, location, tc, projects, types, fields);
		}
	}

	private static void export(Request req, StringBuffer ret, String location, TestCase tc, Vector projects, Vector types, Vector fields) {
		if (tc == null)
			return;
		// A test case is named by its public id alone, and nested test cases are reached through
		// mSubTestCases.
		String name = TestCaseManager.getInstance(req).getPublicId(tc.mId);
		if (types.contains("testcase")) {
			appendFieldValues(req, ret, fields, location, name, tc);
			ret.append("\n");
		}
		location += "\\" + name;
		for (int i = 0; i < tc.mSubTestCases.size(); i++) {
			int id = Integer.parseInt(tc.mSubTestCases.elementAt(i) + "");
			TestCase childTc = TestCaseManager.getInstance(req).getTestCase(id);
			export(req, ret, location, childTc, projects, types, fields);
		}
	}

}
