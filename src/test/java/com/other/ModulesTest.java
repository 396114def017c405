/*
 * Starts an installed server, writes a CSV of customer rows into its folder and adds eight fields
 * in order, so they are numbered 1 to 8, then turns the mobile module on. Lookup and suggest pages
 * are fetched with GETs, and phone() posts forms with a handset User-Agent. Admin pages go through
 * IssueRecordsTest's helpers with the admin session. The field numbers the tests post (field2 to
 * field8) follow from that order of creation. The two lookup tests share the server and its
 * lookupConfig.cfg.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The modules (field lookup, type-ahead, mobile pages), custom field types and a customer report,
 * as a user reaches them.
 */
public class ModulesTest {

	static FitTestServer server;
	static String admin;
	/**
	 * One client for all phone requests; the session travels in the form, not in cookies.
	 */
	static final HttpClient phone = HttpClient.newHttpClient();

	static String post(String... nameValues) throws Exception {
		// Posts as admin; the caller gives only the page and its pairs.
		return IssueRecordsTest.post(server, admin, nameValues);
	}

	static String find(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		// Group 1 of the first match, or null when there is none, which the tests pass to
		// assertNotNull.
		return m.find() ? m.group(1) : null;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.startInstalled();
		admin = IssueRecordsTest.sessionOf(server.login("admin", "admin"));
		// the customer data both the lookup and the type-ahead read
		Files.writeString(new File(server.dir, "data.csv").toPath(),
				"Contract,Name,Site,Team\nC100,Acme,Ottawa,Blue\nC200,Bolt,Paris,Red\nC200,Bolt,Lyon,Red\n");
		// fields 1-3: a formula, a risk field and a customer field; 4-7 plain; 8 the hours of the time spent report
		post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Score", "type", "11", "customClass",
				"com.other.FormulaIntCustomUserField", "customClassFormula", "mId * 10");
		post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Likely", "type", "11", "customClass",
				"com.other.riskmgr.LikelihoodSelectCustomUserField");
		post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Refs", "type", "11", "customClass",
				"selroria.custom.rhra.CompRefsCustomUserField");
		// Plain fields 4 to 7, which the lookup fills.
		for (int i = 4; i <= 7; i++) {
			post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Text" + i, "type", "1");
		}
		// Field 8, posted as hours by the time-spent test.
		post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Hours", "type", "4");
		// the mobile pages are on when server.cfg has ActiveModules and useMobile=1, as read at start
		BugTrack.getGlobalPropertiesX().put("ActiveModules", "mobile");
		ContextManager.getGlobalProperties(0).put("useMobile", "1");
		// Re-reads the module settings as at start, so it must follow the two puts.
		BugTrack.initializeModules();
	}

	@Test
	public void lookupFieldFillsFromItsCsv() throws Exception {
		// Columns count from 0 in the header Contract,Name,Site,Team: field4 takes column 1 (Name)
		// and field5 takes column 3 (Team).
		String page = post("page", "com.other.AdminFieldLookup", "save", "Save", "datafile", "data.csv", "lookup1", "1",
				"lookup2", "2", "options", "", "fields", "document.entry_form.field4.value:1\ndocument.entry_form.field5.value:3");
		assertTrue(page, page.contains("value=\"data.csv\"") && page.contains("document.entry_form.field5.value:3"));
		// q1=C100 matches one row, so field4 gets Acme, field5 gets Blue, and the site Ottawa
		// appears as a value.
		String js = server.get("/?page=selroria.mod.lookup.Lookup&q1=C100");
		assertTrue(js, js.contains("value=\"Ottawa\"") && js.contains("document.entry_form.field4.value='Acme';")
				&& js.contains("document.entry_form.field5.value='Blue';"));
		// two rows for the contract: the second field becomes a choice, the one asked for selected
		js = server.get("/?page=selroria.mod.lookup.Lookup&q1=C200&q2=Lyon");
		// Both C200 rows give a site, listed Paris then Lyon; q2=Lyon makes Lyon the selected one.
		assertTrue(js, js.contains("<option>Paris<option selected>Lyon</select>"));
	}

	@Test
	public void refusedLookupSaveLeavesTheFile() throws Exception {
		post("page", "com.other.AdminFieldLookup", "save", "Save", "datafile", "data.csv", "lookup1", "1", "lookup2", "2",
				"options", "", "fields", "document.entry_form.field4.value:1");
		File cfg = new File(server.dir, "lookupConfig.cfg");
		// The file as written by the valid save, kept for the comparison below.
		String saved = Files.readString(cfg.toPath());
		// with the file there, the admin menu links the page from the next login on
		String s = IssueRecordsTest.sessionOf(server.login("admin", "admin"));
		String menu = IssueRecordsTest.post(server, s, "page", "com.other.AdminMenu");
		assertTrue(menu, menu.contains("page=com.other.AdminFieldLookup"));
		// lookup1 "two" is not a number, so the save fails with a NumberFormatException shown in
		// the page.
		String page = IssueRecordsTest.post(server, s, "page", "com.other.AdminFieldLookup", "save", "Save", "datafile",
				"other.csv", "lookup1", "two", "lookup2", "2", "options", "", "fields", "");
		assertTrue(page, page.contains("NumberFormatException"));
		// The failed save leaves the file byte for byte as before.
		assertEquals(saved, Files.readString(cfg.toPath()));
	}

	@Test
	public void typeAheadSuggestsFromItsList() throws Exception {
		String js = server.get("/?page=selroria.mod.suggest.Suggest&q=C2");
		// Prefix C2 matches only C200; its two rows give a single suggestion.
		assertTrue(js, js.contains("sendRPCDone(frameElement,\"C2\", new Array(\"C200\")"));
	}

	/** A request from a phone's browser; returns the page. */
	static String phone(String form) throws Exception {
		// The handset User-Agent is what makes the server answer with mobile pages; the body is an
		// URL-encoded form.
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + "/"))
				.header("User-Agent", "BlackBerry9700/5.0.0.351 Profile/MIDP-2.1")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return phone.send(r, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}

	@Test
	public void phoneGetsTheMobilePagesLogsInListsAndOpensAnIssue() throws Exception {
		// An empty page name gives the mobile login form.
		String page = phone("page=");
		assertTrue(page, page.contains("value=\"selroria.mobile.MobileLogin\""));
		// A wrong password leaves the phone on the mobile login form.
		page = phone(FitTestServer.form("page", "selroria.mobile.MobileLogin", "login", "admin", "password", "wrong"));
		assertTrue(page, page.contains("value=\"selroria.mobile.MobileLogin\""));

		page = phone(FitTestServer.form("page", "selroria.mobile.MobileLogin", "login", "admin", "password", "admin"));
		// The session id taken from the mobile main menu's links; later posts carry it.
		String session = find(page, "sessionId=(-?\\d+)");
		assertTrue(page, page.contains("page=selroria.mobile.MobileMainMenu") && session != null);
		// Desktop page names are answered with their mobile pages, here the submit form.
		page = phone(FitTestServer.form("sessionId", session, "page", "com.other.NewBug"));
		assertTrue(page, page.contains("value=\"selroria.mobile.MobileSubmitBug\"") && page.contains("name=\"mSubject\""));
		page = phone(FitTestServer.form("sessionId", session, "page", "selroria.mobile.MobileSubmitBug", "mSubject",
				"Flat tyre", "mProject", "General", "mDescription", "Sent from a phone"));
		String id = find(page, "Created Issue:</B> (\\d+)");
		assertNotNull(page, id);

		// The mobile list links each issue to the mobile view page.
		page = phone(FitTestServer.form("sessionId", session, "page", "com.other.MainMenu"));
		assertTrue(page, page.contains("page=selroria.mobile.MobileViewBug&bugId=" + id) && page.contains("Flat tyre"));
		page = phone(FitTestServer.form("sessionId", session, "page", "com.other.ViewBug", "bugId", id));
		assertTrue(page, page.contains("Sent from a phone") && page.contains("page=selroria.mobile.MobileModifyBug&bugId=" + id));
		page = phone(FitTestServer.form("sessionId", session, "page", "com.other.ModifyBug", "bugId", id));
		assertTrue(page, page.contains("value=\"selroria.mobile.MobileSubmitBug\"") && page.contains("name=mId value=\"" + id));
		// a desktop browser still gets the desktop page
		assertFalse(post("page", "com.other.ViewBug", "bugId", id).contains("MobileModifyBug"));
	}

	@Test
	public void fieldsOfThreeCustomTypesShowAndSave() throws Exception {
		String form = post("page", "com.other.NewBug");
		// field2 is the likelihood select; the reference field's inputs are named per row and
		// cell.
		assertTrue(form, form.contains("name=field2") && form.contains("NAME=\"compRefsF3Row1Cell1\""));
		// field2=3 and two reference cells; the formula field1 is not posted, because it is
		// computed.
		String page = post("page", "com.other.SubmitBug", "mSubject", "Crane inspection", "mProject", "General",
				"mDescription", "Yearly", "field2", "3", "field3", "0", "compRefsF3Row1Cell1", "Ref-77",
				"compRefsF3Row1Cell2", "Building code");
		String id = find(page, "Created Issue:</B> (\\d+)");
		assertNotNull(page, id);
		page = post("page", "com.other.ViewBug", "bugId", id);
		// field1 is mId * 10 shown with one decimal, e.g. issue 4 gives "40.0".
		assertTrue(page, page.contains("name=field1>" + (Integer.parseInt(id) * 10) + ".0<"));
		// Likelihood value 3 is shown as Possible.
		assertTrue(page, page.contains("name=field2>Possible"));
		assertTrue(page, page.contains("Ref-77") && page.contains("Building code"));
	}

	@Test
	public void customerTimeSpentReportRuns() throws Exception {
		post("page", "com.other.AdminGroup", "action", "add", "add", "Add", "key", "Engineer");
		post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "eng", "value", "pw", "confirm", "pw",
				"userType", "normal", "groupName", "Engineer");
		String eng = IssueRecordsTest.sessionOf(server.login("eng", "pw"));
		// eng's own issue, with 3 in the hours field 8.
		String page = IssueRecordsTest.post(server, eng, "page", "com.other.SubmitBug", "mSubject", "Pump", "mProject",
				"General", "mDescription", "Fixed", "field8", "3");
		assertNotNull(page, find(page, "Created Issue:</B> (\\d+)"));

		// Today in the admin profile's input date format, the one the report parses.
		String today = ModifyBug.getDateFormatInput(ContextManager.getBugManager(0).getUserProfile("admin")).format(new Date());
		page = post("page", "selroria.custom.letn.TimeSpentReport", "submit", "Submit", "startDate", today, "endDate", today,
				"period", "0");
		// eng's row holds the 3 hours posted above.
		assertTrue(page, page.contains("Hours Report") && page.contains("<b>eng</b></td><td>3</td>"));
		// An end date before the start date is refused with a message.
		page = post("page", "selroria.custom.letn.TimeSpentReport", "submit", "Submit", "startDate", today, "endDate", "1999/01/01");
		assertTrue(page, page.contains("Start Date must come before End Date!"));
	}
}
