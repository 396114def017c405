/*
 * Starts an installed server and keeps admin's session, then sets up two risk fields of type 11
 * with the likelihood and impact classes and three issues scored with them. The tests post report
 * pages and check the HTML that comes back. The static server and session are shared by every
 * test, so all of them rely on startServer having run. The status-changes test also adds a Dept
 * field and changes issue 3, and any test that runs after it sees that state.
 */
package com.other;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The risk matrix report, run on a track with a likelihood and an impact risk field. */
public class RiskReportsTest {

	/**
	 * Shared by every test and set once in startServer.
	 */
	static FitTestServer server;
	static String admin;

	/**
	 * Every request here goes through IssueRecordsTest.post with admin's session, so each page is
	 * fetched as admin.
	 */
	static String post(String... nameValues) throws Exception {
		return IssueRecordsTest.post(server, admin, nameValues);
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.startInstalled();
		admin = IssueRecordsTest.sessionOf(server.login("admin", "admin"));
		post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Likely", "type", "11", "customClass",
				"com.other.riskmgr.LikelihoodSelectCustomUserField");
		post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Impact", "type", "11", "customClass",
				"com.other.riskmgr.ImpactSelectCustomUserField");
		// Two issues at likelihood 5 and impact 5 and one at 1 and 2, so the 5/5 cell of the
		// matrix should count 2 and the cell at impact 2 should count 1.
		String[][] scores = { { "5", "5" }, { "5", "5" }, { "1", "2" } };
		for (int i = 0; i < scores.length; i++)
			post("page", "com.other.SubmitBug", "mSubject", "Risk" + i, "mDescription", "risk " + i, "mProject", "General",
					"field1", scores[i][0], "field2", scores[i][1]);
	}

	@Test
	public void riskMatrixCountsTheRisksByLikelihoodAndImpact() throws Exception {
		// rmField1 and rmField2 are 101 and 102, the ids of the two risk fields plus 100, the same
		// offset the status-changes test adds to its grouping field.
		String page = post("page", "com.other.Report", "customReport", "com.other.reports.RiskMatrixReport", "rmField1", "101",
				"rmField2", "102", "showReportTitle", "on", "reportName", "Risks");
		assertTrue(page, page.contains("background-color: #ff0000; border-top: 1px solid black; border-right: 1px solid black;\"><a"));
		// The count links filter on the impact score with _Score_Op=3: the link with score 5 shows
		// 2 issues and the one with score 2 shows 1.
		assertTrue(page, page.contains("_Score_Op=3&mCustomUF2_Score=5\">2</a>"));
		assertTrue(page, page.contains("_Score_Op=3&mCustomUF2_Score=2\">1</a>"));
		// A leftover <SUB tag would be a template substitution that was never replaced.
		assertFalse(page, page.contains("<SUB "));
	}

	@Test
	public void statusChangesReportShowsAGroupingFieldsTextAsText() throws Exception {
		post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Dept", "type", "1");
		// The new field's id is used in the submit's field name and, plus 100, as the report's
		// grouping value.
		int field = ContextManager.getBugManager(0).getField("Dept").mId;
		// mId 3 changes the third issue (Risk2) instead of creating one, and the Dept value R&D
		// holds an ampersand so the page's escaping can be checked.
		post("page", "com.other.SubmitBug", "mId", "3", "mSubject", "Risk2", "mDescription", "dept", "mProject", "General",
				"field1", "1", "field2", "2", "field" + field, "R&D");
		// The current month in MM/yyyy, so the change just made falls inside the report's monthly
		// span.
		String month = new SimpleDateFormat("MM/yyyy").format(new Date());
		String page = post("page", "com.other.reports.StatusChanges", "datepicker", month, "span", "Monthly",
				"headingSelection", "5", "grouping", "" + (field + 100), "fieldSelection", "2");
		assertTrue(page, page.contains("<tr><td>R&amp;D</td><td class=center>1</td></tr>"));
		assertTrue(page, page.contains("Dept:</td><td>R&amp;D</td>"));
		// The raw R&D must not appear anywhere in the page, only its escaped form.
		assertFalse(page, page.contains("R&D"));
	}

	@Test
	public void trendReportTakesARelativeDateForItsSecondDate() throws Exception {
		String page = post("page", "com.other.Report", "customReport", "com.other.reports.TrendReport", "metricType", "specify",
				"metricField", "6", "metricEffectiveDate1", "today", "metricEffectiveDate2", "-1 day", "runReport", "Run");
		String totals = "";
		// Each " has N total " adds N and a space, so three matches such as 4, 0 and 0 give "4 0 0
		// ".
		for (Matcher m = Pattern.compile(" has (\\d+) total ").matcher(page); m.find();)
			totals += m.group(1) + " ";
		// today, then the day before (no issues yet), then the third date left empty (the day before again)
		assertTrue(page, totals.matches("[1-9]\\d* 0 0 "));
	}
}
