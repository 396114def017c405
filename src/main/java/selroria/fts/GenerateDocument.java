/*
 * Builds an HTML report table listing test cases with their description, expected result and run
 * outcome, for one test run, project, module or test case. It can also wrap the table as an Excel
 * or Word download. process fixes the row or column layout, adds links for switching layout and
 * exporting, then calls the matching generateTable overload. Those overloads recurse from test run
 * to projects, modules, child modules and test cases, appending rows to one shared StringBuffer
 * and passing the test run down as a filter. The table goes into REPORT and, on export, a full
 * HTTP response goes into RAW.
 */
package selroria.fts;

import com.other.Action;
import com.other.ContextManager;
import com.other.HttpHandler;
import com.other.MailManager;
import com.other.ModifyBug;
import com.other.Report;
import com.other.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Vector;

/**
 *
 * Generate an Excel or Word Formatted document listing the testing results.
 * 
 */
public class GenerateDocument implements Action
{

	public void process (Request req)
	{

		// A missing or non-numeric id makes parseInt throw here, before any output is set.
		int id = Integer.parseInt((String) req.mCurrent.get("id"));
		String type = req.getAttribute("type");

		//clicking on this link doesn't reset rowFormat.
		boolean rows = false;
		if (req.mCurrent.get("rowFormat") != null)
		{
			req.mLongTerm.put("FTS_REPORT_AS_ROWS", "1");
			rows = true;
		}
		else if (req.mCurrent.get("columnFormat") != null)
		{
			req.mLongTerm.remove("FTS_REPORT_AS_ROWS");
			rows = false;
		}
		else
		{
			rows = (req.mLongTerm.get("FTS_REPORT_AS_ROWS") != null);
		}

		String reportOptions = "";
		// type is URL-encoded before it goes into the generated links; id is an int and needs no
		// encoding.
		String typeParam = encodeParam(type);

		// The layout link always points to the other layout. The export links carry no layout
		// flag, so they use the stored one.
		if (rows)
		{
			reportOptions = "<A HREF=\"<SUB URLADD>&page=selroria.fts.GenerateDocument&id=" + id + "&type=" + typeParam + "&columnFormat=1\"><SUB sFTSSwitchToColumn></a>";
		}
		else
		{
			reportOptions = "<A HREF=\"<SUB URLADD>&page=selroria.fts.GenerateDocument&id=" + id + "&type=" + typeParam + "&rowFormat=1\"><SUB sFTSSwitchToRow></a>";
		}
		reportOptions += "<br><A HREF=\"<SUB URLADD>&page=selroria.fts.GenerateDocument&id=" + id + "&type=" + typeParam + "&exportExcel=1\"><SUB sFTSExportExcel></a>";
		reportOptions += "<br><A HREF=\"<SUB URLADD>&page=selroria.fts.GenerateDocument&id=" + id + "&type=" + typeParam + "&exportWord=1\"><SUB sFTSExportWord></a>";

		req.mCurrent.put("reportOptions", reportOptions);

		// The table draws only its bottom and right borders; the export branch below gives every
		// reportcell its top and left borders, which together make a full grid.
		String html = "<table style='border-collapse: collapse; border-bottom: 2px solid black; border-right: 2px solid black' cellpadding=3>";

		// Column layout has six header cells and row layout two; the colSpan values in the
		// generateTable overloads must match these counts.
		if (!rows)
		{
			html += "\n<tr class=ftsTitle><td class=reportcell><NOBR><b><SUB sFTSTestCase></b></NOBR></td><td class=reportcell><b><SUB sFTSAction></b></td><td class=reportcell><b><SUB sFTSExpectedResult></b></td><td class=reportcell><b>Result</b></td><td class=reportcell><b><SUB sFTSInfo></b></td><td class=reportcell><b><SUB sFTSTestResultComment></b></td></tr>";
		}
		else
		{
			html += "\n<tr class=ftsTitle><td class=reportcell><NOBR><b><SUB sFTSTestCase></b></NOBR></td><td class=reportcell><b><SUB sFTSReportDetails></b></td></tr>";
		}

		StringBuffer table = new StringBuffer(2000);

		// An unrecognised type leaves the table with only its header row.
		if (type.equals("testrun"))
		{
			TestRun tr = TestCaseManager.getInstance(req).getTestRun(id);
			req.mCurrent.put("reportTitle", "<SUB sFTSDocumentFor> " + tr);
			generateTable(table, tr, rows, req);
		}
		else if (type.equals("project"))
		{
			Project p = TestCaseManager.getInstance(req).getProject(id);
			req.mCurrent.put("reportTitle", "<SUB sFTSDocumentFor> " + p);
			generateTable(table, p, rows, req, null);
		}
		else if (type.equals("module"))
		{
			Module m = TestCaseManager.getInstance(req).getModule(id);
			req.mCurrent.put("reportTitle", "<SUB sFTSDocumentFor> " + m);
			generateTable(table, m, rows, req, null);
		}
		else if (type.equals("testcase"))
		{
			TestCase tc = TestCaseManager.getInstance(req).getTestCase(id);
			req.mCurrent.put("reportTitle", "<SUB sFTSDocumentFor> " + tc.toString(req));
			generateTable(table, tc, rows, req, null);
		}

		html += table.toString();

		html += "\n</table>";

		// If both export flags are present, the Excel branch below is taken.
		if (req.mCurrent.get("exportExcel") != null || req.mCurrent.get("exportWord") != null)
		{
			Properties props = ContextManager.getGlobalProperties(req);
			String css = (String) props.get("styleName");
			String cssContents = Report.getInlineCss(req, css);

			StringBuilder content = new StringBuilder();
			content.append(cssContents.toString());
			content.append("<style type=\"text/css\">").
			append("TD.reportcell {border-top: 2px solid black; border-left: 2px solid black;}").
			append("</style>").
			append("<SUB sReportHead><b><SUB reportTitle></b><br><br>").append(html).
			append("<SUB sReportFoot>");

			MailManager.populateNotificationLinks(null, req);
			// subst replaces the SUB tokens, including reportTitle and the label keys, so the
			// exported body is fully resolved; REPORT below receives the table with its tokens
			// still in place.
			String contentStr = HttpHandler.subst(content.toString(), req, null);

			String data = null;
			if (req.mCurrent.get("exportExcel") != null)
			{
				// RAW holds the status line, headers and body as one string; Content-Length here
				// is the substituted string's char count.
				data = HttpHandler.HTTP_OK + "Content-Type: application/vnd.ms-excel\r\n" +
				"Content-Disposition: attachment; filename=testspecdocument.xls\r\n" +
				"Content-Length: " + contentStr.length() + "\r\n\r\n" +
				contentStr;
			}
			else
			{
				data = HttpHandler.HTTP_OK + "Content-Type: application/msword\r\n" +
				"Content-Disposition: attachment; filename=testspecdocument.doc\r\n" +
				"Content-Length: " + contentStr.length() + "\r\n\r\n" +
				contentStr;
			}
			req.mCurrent.put("RAW", data.toString());
		}

		req.mCurrent.put("REPORT", html);
	}

	/**
	 * Returns null for null input, so the links then contain the text "null". The empty-string
	 * fallback applies only if UTF-8 were unsupported, which every Java platform must support.
	 */
	private static String encodeParam (String value)
	{
		if (value == null) return null;
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			return "";
		}
	}

	/**
	 * Emits a header row for each project the test run covers, then recurses into that project
	 * with the run as a filter; projects outside the run are skipped entirely.
	 */
	private void generateTable (StringBuffer ret, TestRun tr, boolean rows, Request req)
	{
		// colSpan makes section header rows span the full width: 6 in column layout, 2 in row
		// layout.
		String colSpan = "6";
		if (rows) colSpan = "2";

		Vector projects = TestCaseManager.getInstance(req).getProjects();
		for (int i = 0; i < projects.size(); i++)
		{
			Project p = (Project) projects.elementAt(i);
			//personalized test run..
			if (tr.belongsToTestSet(req, p.mId))
			{
				ret.append("\n<tr class=menurow2><td class=reportcell colspan=" + colSpan + "><b>" + p.getLabelShort() + "</b></td>");
				generateTable(ret, p, rows, req, tr);
			}
		}
	}

	private void generateTable (StringBuffer ret, Project p, boolean rows, Request req, TestRun tr)
	{
		String colSpan = "6";
		if (rows) colSpan = "2";

		for (int i = 0; i < p.mModules.size(); i++)
		{
			// Module ids are stored as objects and turned into ints through their string form.
			int id = Integer.parseInt("" + p.mModules.elementAt(i));
			Module m = TestCaseManager.getInstance(req).getModule(id);

			//test run is essentially Module based
			if ((tr == null || tr.belongsToTestSet(req, m.mId)) &&
				//only print out modules w/test cases or children w/children...
			(
			(m.mSubTestCases != null && m.mSubTestCases.size() > 0) ||
			(m.mModules != null && m.mModules.size() > 0)))
			{

				ret.append("\n<tr class=menurow2><td class=reportcell colspan=" + colSpan + "><b>" + m.getLabelShort() + "</b></td>");
				generateTable(ret, m, rows, req, tr);
			}
		}
	}

	private void generateTable (StringBuffer ret, Module m, boolean rows, Request req, TestRun tr)
	{
		String colSpan = "6";
		if (rows) colSpan = "2";

		// Test cases are listed before child modules, and each child module gets its own header
		// row before its contents.
		for (int i = 0; m.mSubTestCases != null && i < m.mSubTestCases.size(); i++)
		{
			int id = Integer.parseInt("" + m.mSubTestCases.elementAt(i));
			TestCase tc = TestCaseManager.getInstance(req).getTestCase(id);
			if (tr == null || tr.belongsToTestSet(req, tc.mId))
			{
				generateTable(ret, tc, rows, req, tr);
			}
		}
		for (int i = 0; m.mModules != null && i < m.mModules.size(); i++)
		{
			int id = Integer.parseInt("" + m.mModules.elementAt(i));
			Module childMod = TestCaseManager.getInstance(req).getModule(id);
			if (childMod != null && (tr == null || tr.belongsToTestSet(req, childMod.mId)))
			{
				ret.append("\n<tr class=menurow2><td class=reportcell colspan=" + colSpan + "><b>" + childMod.getLabelShort() + "</b></td>");
				generateTable(ret, childMod, rows, req, tr);
			}
		}
	}

	/**
	 * Renders one test case. A leaf gets a full row with results; a non-leaf gets a grouping row
	 * with description and expected result, then recurses into its sub test cases under the same
	 * run filter.
	 */
	private void generateTable (StringBuffer ret, TestCase tc, boolean rows, Request req, TestRun trun)
	{
		// sep joins the parts of the info text: a line break in column layout, a comma inside the
		// row layout's nested table.
		String sep = "<br>";
		if (rows) sep = ", ";
		Properties props = ContextManager.getGlobalProperties(0);
		String pre = "";
		String post = "";

		// With disableTSFixDesc set, description and expected result are wrapped in FORCE_HTML
		// tags before escaping; comments are never wrapped.
		if (props.get("disableTSFixDesc") != null)
		{
			pre = "<FORCE_HTML>";
			post = "</FORCE_HTML>";
		}

		if (tc.isLeaf())
		{
			Vector v = TestCaseManager.getInstance(req).getTestResultsForTestCase(tc.mId);
			String result = "";
			String info = "<SUB sFTSTestResultNoRuns>";
			String comments = "";

			if (v != null && v.size() > 0)
			{
				// Element 0 is shown as the last run, while bug lists from every result are
				// concatenated. For example, three results give a run count of 3, followed by sep
				// and the bug ids if any bug list is non-empty.
				TestResult tr = (TestResult) v.elementAt(0);
				String bugIds = "";
				for (int d = 0; d < v.size(); d++)
				{
					bugIds += TestRunDetail.getBugList((TestResult) v.elementAt(d));
				}

				String bugString = "";
				if (bugIds.length() > 0)
				{
					bugString = sep + "<SUB sFTSBugIds>: " + bugIds;
				}
				info = "<SUB sFTSTestResultRuns>: " + v.size() + bugString;

				// With a test run, result and comment come only from that run's result for this
				// test case, and both stay empty when the run has none. Without a run, the first
				// result's status is shown with a last-run label. A test case with no results
				// keeps the no-runs info and an empty result either way.
				if (trun != null)
				{
					TestResult trun_tr = trun.getTestResult(tc.mId);

					if (trun_tr != null)
					{
						comments = trun_tr.mComments;
						result = trun_tr.mStatus;
					}
					else
					{
						comments = "";
					}

				}
				else
				{
					result = "<SUB sFTSTestResultLastRun>: " + tr.mStatus;
					comments = tr.mComments;
				}
			}

			ret.append("\n<tr class=menurow1><td class=reportcell><NOBR>" + tc.getLabelAndId() + "</NOBR></td>");

			// Row layout nests a two-column table and leaves out the result and comment rows when
			// they are empty; column layout always emits all five cells after the label.
			if (rows)
			{
				ret.append("<td class=reportcell><table><tr><td><b><SUB sFTSAction>:</b> </NOBR></td><td>" +
					ModifyBug.fixDescription(ModifyBug.escapeHTML(pre + tc.mLongDesc + post, req, false)) + "</td></tr><tr><td><NOBR><b><SUB sFTSExpectedResult>: </b></NOBR></td><td>" +
					ModifyBug.fixDescription(ModifyBug.escapeHTML(pre + tc.mExpectedResult + post, req, false)) + "</td></tr>");
				if (result.length() > 0)
				{
					ret.append("<tr><td><NOBR><b>Result: </b></NOBR></td><td>" + result + "</td></tr>");
				}
				ret.append("<tr><td><NOBR><b><SUB sFTSInfo>: </b></NOBR></td><td>" + info);
				if (comments != null && comments.trim().length() > 0)
				{
					ret.append("</td></tr><tr><td><NOBR><b><SUB sFTSTestResultComment>: </NOBR></b></td><td>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(comments, req, false)));
				}

				ret.append("</td></tr></table></td></tr>");
			}
			else
			{
				ret.append("<td class=reportcell>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(pre + tc.mLongDesc + post, req, false)) + "</td><td class=reportcell>" +
					ModifyBug.fixDescription(ModifyBug.escapeHTML(pre + tc.mExpectedResult + post, req, false)) + "</td><td class=reportcell>" + result + "</td><td class=reportcell>" + info + "</td><td class=reportcell>" +
					ModifyBug.fixDescription(ModifyBug.escapeHTML(comments, req, false)) + "</td></tr>");
			}
		}
		else
		{
			// Grouping rows use menurow2 like section headers and leave the result and info cells
			// empty.
			if (rows)
			{
				ret.append("\n<tr class=menurow2><td class=reportcell><NOBR>" + tc.getLabelAndId() + "</NOBR></td>" + "<td class=reportcell><table><tr><td><b><SUB sFTSAction>:</b> </td><td>" +
					ModifyBug.fixDescription(ModifyBug.escapeHTML(pre + tc.mLongDesc + post, req, false)) + "</td></tr><tr><td><b><SUB sFTSExpectedResult>: </b></td><td>" +
					ModifyBug.fixDescription(ModifyBug.escapeHTML(pre + tc.mExpectedResult + post, req, false)) + "</td></tr></table></td></tr>");
			}
			else
			{
				ret.append("\n<tr class=menurow2><td class=reportcell><NOBR>" + tc.getLabelAndId() + "</NOBR></td><td class=reportcell>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(pre + tc.mLongDesc + post, req, false)) +
					"</td><td class=reportcell>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(pre + tc.mExpectedResult + post, req, false)) +
					"</td><td class=reportcell></td><td class=reportcell></td></tr>");

			}

			// Sub test cases are filtered by the same run, so steps outside it are left out.
			for (int i = 0; i < tc.mSubTestCases.size(); i++)
			{
				int id = Integer.parseInt("" + tc.mSubTestCases.elementAt(i));
				TestCase ts = TestCaseManager.getInstance(req).getTestCase(id);
				if (trun == null || trun.belongsToTestSet(req, ts.mId))
				{
					generateTable(ret, ts, rows, req, trun);
				}
			}
		}
	}

}
