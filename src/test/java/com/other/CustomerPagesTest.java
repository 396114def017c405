package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Customer pages turned on by a server.cfg switch or a custom field: the success/fail field's
 * buttons, the grouping tree of CardiganGroup, the time-spent reports, the lobbyist fields' filter rows, the asset
 * pages' checklist and the case activity fields.
 */
public class CustomerPagesTest {

	static FitTestServer server;
	static String admin;

	static String post(String... nameValues) throws Exception {
		return IssueRecordsTest.post(server, admin, nameValues);
	}

	static String find(String page, String regex) {
		return IssueRecordsTest.find(page, regex);
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.startInstalled();
		admin = IssueRecordsTest.sessionOf(server.login("admin", "admin"));
		// fields 1-31: the reports read their hours from field 8 (letn) and field 31 (rhra); 32 success/fail
		for (int i = 1; i <= 31; i++) {
			post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "F" + i, "type", i == 8 || i == 31 ? "4" : "1");
		}
		post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Runs", "type", "11", "customClass",
				"selroria.custom.adobe.SuccessFailCustomUserField");
	}

	@Test
	public void successFailButtonsRecordRuns() throws Exception {
		ProfilePagesTest.setServerProperty("AdobeSuccessFail", "1");
		// the field looks for an issue's revision in track 2
		for (String title : new String[] { "Drafts", "Revisions" }) {
			post("page", "com.other.AdminContext", "createContext", "1", "contextTitle", title, "template",
					"issuetracktemplate.jar", "users", "1");
		}
		admin = IssueRecordsTest.sessionOf(server.login("admin", "admin"));
		String id = find(post("page", "com.other.SubmitBug", "mSubject", "Install guide", "mProject", "General",
				"mDescription", "Steps"), "Created Issue:</B> (\\d+)");
		String page = post("page", "com.other.ViewBug", "bugId", id);
		assertTrue(page, page.contains("adobeSuccessClick(0," + id + ")") && page.contains("adobeFailClick(0," + id + ")"));
		String js = server.get(find(page, "src='([^']*page=selroria.custom.adobe.SuccessFailJs)'"));
		assertTrue(js, js.contains("function adobeSuccessClick") && js.contains("function setSuccessValue")
				&& js.contains("'&page=selroria.custom.adobe.SuccessFail&action=success&bugId=' + bugId")
				&& js.contains("'&page=selroria.custom.adobe.SuccessFail&action=fail&bugId=' + bugId"));
		// the requests the buttons send, answered with the script calls that update the counts
		String base = "/?sessionId=" + admin + "&CONTEXT=0&page=selroria.custom.adobe.SuccessFail&bugId=" + id;
		page = server.get(base + "&action=success");
		assertTrue(page, page.contains("setSuccessValue(1);"));
		page = server.get(base + "&action=fail&failReason=Step+3+hangs");
		assertTrue(page, page.contains("setFailValue(1);"));
		page = post("page", "com.other.ViewBug", "bugId", id);
		assertTrue(page, page.contains("Success Count: 1") && page.contains("Fail Count: 1"));
		page = server.get(find(page, "href='([^']*SuccessFail&action=view[^']*)'>See Log"));
		assertTrue(page, page.contains("Success: ") && page.contains("Reason: Step 3 hangs"));
	}

	@Test
	public void lobbyistFilterRowsChooseNonBlankForTheirOwnField() throws Exception {
		filterRowsChooseNonBlankForTheirOwnField("CorpLobbyistsCustomUserField", "corpLobbyist", 5, 1, "Pat Lee");
		filterRowsChooseNonBlankForTheirOwnField("FundingCustomUserField", "funding", 3, 2, "1000");
	}

	/** A lobbyist field of the class, an issue with a value in one cell and one without; each filter row's non-blank choice. */
	static void filterRowsChooseNonBlankForTheirOwnField(String customClass, String cellPrefix, int rows, int cell, String value)
			throws Exception {
		post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", customClass, "type", "11", "customClass",
				"selroria.custom.lobbyists." + customClass);
		String field = find(post("page", "com.other.NewBug"), cellPrefix + "F(\\d+)Row1Cell1");
		String with = find(post("page", "com.other.SubmitBug", "mSubject", cellPrefix + " with", "mProject", "General", "mDescription",
				"x", "field" + field, "1", cellPrefix + "F" + field + "Row1Cell" + cell, value), "Created Issue:</B> (\\d+)");
		post("page", "com.other.SubmitBug", "mSubject", cellPrefix + " without", "mProject", "General", "mDescription", "x");
		// each row's blank/non-blank choice, under the name the filter form gives it, finds only the issue with data
		Set<String> names = new TreeSet<>();
		Matcher m = Pattern.compile("customRow" + field + "\\.\\d\">.*?<select name=([^>]+)>", Pattern.DOTALL)
				.matcher(post("page", "com.other.Filter"));
		while (m.find()) names.add(m.group(1));
		assertEquals(names.toString(), rows, names.size());
		for (String name : names)
			assertEquals(name, List.of(with), ListsTest.ids(post("page", "com.other.FilterBugs", "mSubject", cellPrefix, name, "NotNull")));
	}

	@Test
	public void assetBulkPageShowsARelationshipLocation() throws Exception {
		// the asset pages' checklist (Location, Last Borrower, Days Needed) is drawn with no issue; here Location
		// relates to a track whose items are Locations
		String sites = find(post("page", "com.other.AdminContext", "contextTitle", "Sites", "template", "issuetracktemplate.jar",
				"users", "1", "createContext", "Create track"), "(\\d+):Sites</TD>");
		admin = IssueRecordsTest.sessionOf(server.login("admin", "admin"));
		post("page", "com.other.AdminLanguageChangeString", "CONTEXT", sites, "language", "lang", "languageString", "sBug", "val",
				"Location");
		post("page", "com.other.AdminContext", "CONTEXT", "0", "parentTrack", sites, "childTrack", "0", "addParentChild", "Add");
		for (String key : new String[] { "Last Borrower", "Days Needed" })
			post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", key, "type", "1");
		String page = post("page", "selroria.custom.rogers.AssetBulkModifyBug");
		assertTrue(page, page.contains("toggle_svNew(-1,"));
	}

	@Test
	public void activityFieldsEachShowTheirOwnStage() throws Exception {
		// each activity field names its stage field in activity<id>.cfg and lists its stages in activityDefs<id>.csv . Its name
		// sorts it after successFailButtonsRecordRuns: an issue page of track 0 opens track 2 through the Runs field, and
		// the tracks that test creates would then get other numbers.
		List<String> submit = new java.util.ArrayList<>(List.of("page", "com.other.SubmitBug", "mSubject", "Staged", "mProject",
				"General", "mDescription", "x"));
		for (String[] f : new String[][] { { "Phase", "Draft", "Write outline" }, { "Step", "Review", "Check facts" } }) {
			post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", f[0], "type", "1");
			post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", f[0] + " tasks", "type", "11", "customClass",
					"selroria.custom.casemgmt.ActivitiesCustomUserField");
			BugManager bm = ContextManager.getBugManager(0);
			int stage = bm.getField(f[0]).mId, tasks = bm.getField(f[0] + " tasks").mId;
			java.nio.file.Files.writeString(new java.io.File(ContextManager.getBugDir(0), "activity" + tasks + ".cfg").toPath(),
					(100 + stage) + "\n-1\n-1\n");
			java.nio.file.Files.writeString(new java.io.File(ContextManager.getBugDir(0), "activityDefs" + tasks + ".csv").toPath(),
					"Stage,Activity,Type,End reason,Stage id,Activity id,Order,Disabled\n" + f[1] + "," + f[2] + ",Note,,s" + stage + ",a"
							+ stage + ",1,0\n");
			submit.addAll(List.of("field" + stage, f[1]));
		}
		String id = find(post(submit.toArray(new String[0])), "Created Issue:</B> (\\d+)");
		String page = post("page", "com.other.ViewBug", "bugId", id);
		assertTrue(page, page.contains("Write outline:") && page.contains("Check facts:"));
	}

	@Test
	public void successFailReportForAllTimesIgnoresTheStartDate() throws Exception {
		// a run logged today for issue 900, as SuccessFail writes it (this JVM runs in the server's folder)
		java.io.File log = new java.io.File(selroria.custom.adobe.SuccessFail.logDir, "900-0");
		log.getParentFile().mkdirs();
		java.nio.file.Files.write(log.toPath(), ("Success: " + new Date() + "\nLogin: admin\n").getBytes());
		String later = ModifyBug.getDateFormatInput(ContextManager.getBugManager(0).getUserProfile("admin"))
				.format(new Date(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L));
		String page = post("page", "selroria.custom.adobe.SuccessFailReport", "startDate", later, "endDate", "",
				"timeInterval", "all");
		assertTrue(page, page.contains("&bugId=900'>900</a>"));
	}

	@Test
	public void cardiganGroupingIsChosenFromItsTreeAndShowsItsIssues() throws Exception {
		ProfilePagesTest.setServerProperty("CardiganGroup", "1");
		try {
			post("page", "com.other.AdminGroup", "action", "add", "add", "Add", "key", "North");
			post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "pat", "value", "pw", "confirm", "pw",
					"userType", "normal", "groupName", "North");
			String pat = IssueRecordsTest.sessionOf(server.login("pat", "pw"));
			// the areas are the user's groups
			assertTrue(IssueRecordsTest.post(server, pat, "page", "com.other.NewBug").contains("<option value=\"North\">"));
			IssueRecordsTest.post(server, pat, "page", "com.other.SubmitBug", "mSubject", "Cracked culvert", "mProject",
					"General", "mArea", "North", "mDescription", "By the bridge");
			IssueRecordsTest.post(server, pat, "page", "com.other.FilterBugs", "mFilterName", "Culverts", "SaveFilter", "1");

			// a new session has no grouping chosen: its issues are hidden until one is
			pat = IssueRecordsTest.sessionOf(server.login("pat", "pw"));
			String page = IssueRecordsTest.post(server, pat, "page", "com.other.MainMenu");
			String fs = find(page, "<option value=\"(\\d+)\">Culverts");
			assertTrue(page, page.contains("No Issues match") && fs != null);
			page = IssueRecordsTest.post(server, pat, "page", "com.other.MenuRedirect", "run", "1", "fs", fs);
			String select = find(page, "<span class=\"folder\">North \\[ <a [^>]*href='([^']*FilterMask_Area=North)'>Select</a>");
			assertNotNull(page, select);
			page = server.get(select);
			assertTrue(page, page.contains("Cracked culvert"));
		} finally {
			ProfilePagesTest.setServerProperty("CardiganGroup", "0");
		}
	}

	@Test
	public void timeSpentReportsTotalTheHoursThoughSomeIssuesHaveNone() throws Exception {
		post("page", "com.other.AdminGroup", "action", "add", "add", "Add", "key", "Engineer");
		post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "eng", "value", "pw", "confirm", "pw",
				"userType", "normal", "groupName", "Engineer");
		String eng = IssueRecordsTest.sessionOf(server.login("eng", "pw"));
		IssueRecordsTest.post(server, eng, "page", "com.other.SubmitBug", "mSubject", "Pump", "mProject", "General",
				"mDescription", "Fixed", "field8", "3", "field31", "2.5");
		IssueRecordsTest.post(server, eng, "page", "com.other.SubmitBug", "mSubject", "Valve", "mProject", "General",
				"mDescription", "Not started", "field8", "", "field31", "");

		String today = ModifyBug.getDateFormatInput(ContextManager.getBugManager(0).getUserProfile("admin")).format(new Date());
		String page = post("page", "selroria.custom.letn.TimeSpentReport", "startDate", today, "endDate", today, "period", "0",
				"submit", "Submit");
		assertTrue(page, page.contains("<b>eng</b></td><td>3</td>"));
		page = post("page", "selroria.custom.rhra.TimeSpentReport", "startDate", today, "endDate", today, "period", "0",
				"submit", "Submit");
		assertTrue(page, page.contains("<b>eng</b></td><td>2.5</td>"));
	}
}
