/*
 * Starts one installed server for the class, logs in as admin, and adds a read-only user and one
 * issue. Each test then takes a page's HTML and finds a link or a select option in it. It follows
 * or posts that choice and checks the resulting title, a marker string or the response's
 * Content-Type. Each admin post carries the admin session id as its first name/value pair. The
 * class sets no test order, and tests share the server, so settings, fields and tracks added by
 * one test stay for the others.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each page the code offers is reached from the menu bars, the
 * main menu, the issue page, the dashboard and the Admin Menu, by following their links and
 * posting their selects.
 */
public class MenusTest {

	static FitTestServer server;
	/**
	 * Admin session id as captured by session(): digits, possibly with a leading minus.
	 */
	static String admin;

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.startInstalled();
		// server.cfg's simpleBI switches, without a token database
		Properties cfg = ContextManager.getGlobalProperties(0);
		// These simpleBI switches go into the live global properties, so they take effect without
		// a restart; the report link is the one the read-only user's main menu must show.
		cfg.put("SIMPLEBI", "1");
		cfg.put("enable_SBI", "1");
		cfg.put("noSimpleBiToken", "1");
		cfg.put("dbReportLink_SBI", "http://localhost/sbi?report=1");
		// login returns the page shown after logging in, and the session id is read from its
		// links.
		admin = session(server.login("admin", "admin"));
		// carol, password pw, read-only; both the read-only test and the simpleBI test log in as
		// her.
		post(admin, "page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "carol", "value", "pw", "confirm",
				"pw", "userType", "readonly");
		// The issue viewed as bugId 1 in the issue-page test.
		post(admin, "page", "com.other.SubmitBug", "mSubject", "First", "mDescription", "text", "mProject", "General");
	}

	static String session(String page) {
		// Takes the first sessionId= in the page, so "...?sessionId=-42&page=X" gives "-42"; a
		// page with none fails with the whole page as the message.
		Matcher m = Pattern.compile("sessionId=(-?\\d+)").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	static String[] withSession(String sid, String... nameValues) {
		// Prepends the session pair, e.g. ("7", "page", "X") becomes {"sessionId", "7", "page",
		// "X"}; the names and values must already alternate.
		String[] all = new String[nameValues.length + 2];
		all[0] = "sessionId";
		all[1] = sid;
		System.arraycopy(nameValues, 0, all, 2, nameValues.length);
		return all;
	}

	static String post(String sid, String... nameValues) throws Exception {
		return server.post(withSession(sid, nameValues));
	}

	/** Follows the page's link to the target (a page name and more of its address). */
	static String follow(String page, String target) throws Exception {
		// Case-insensitive href that starts with "/?" and holds page= followed by the target
		// literally, so a target with "&rs=..." must appear unescaped in the page.
		Matcher m = Pattern.compile("(?i)href=\"(/\\?[^\"]*page=" + Pattern.quote(target) + ")\"").matcher(page);
		assertTrue(target + " not linked in: " + page, m.find());
		// The href is HTML, so &amp; entities are turned back into & before the GET.
		return server.get(m.group(1).replace("&amp;", "&"));
	}

	static void assertTitle(String title, String page) {
		// Exact title with the "FIT - " prefix, so a page with another title fails.
		assertTrue(page, page.contains("<title>FIT - " + title + "</title>"));
	}

	/** The select's option as the page holds it, posted as the select's form posts it. */
	static String contentType(String page, String select, String value, String... more) throws Exception {
		// The option must follow the unquoted select name with no "/" in between, i.e. before any
		// closing tag, so an option the page does not offer fails here rather than in the post.
		assertTrue(page, Pattern.compile("name=" + select + ">[^/]*<option value=\"" + Pattern.quote(value) + "\"").matcher(page).find());
		// Layout: select, value, then page=MenuRedirect, then the extra pairs such as bugId; the
		// form is posted to MenuRedirect as the select's own form does.
		String[] all = new String[more.length + 4];
		all[0] = select;
		all[1] = value;
		all[2] = "page";
		all[3] = "com.other.MenuRedirect";
		System.arraycopy(more, 0, all, 4, more.length);
		HttpResponse<byte[]> r = server.postForBytes(withSession(admin, all));
		// An absent header becomes "", so assertEquals reports an empty value instead of throwing.
		return r.headers().firstValue("Content-Type").orElse("");
	}

	@Test
	public void adminHeadLinksTheAdminMenuBackupsAndShutdown() throws Exception {
		String main = post(admin, "page", "com.other.MainMenu");
		assertTitle("Admin Menu", follow(main, "com.other.AdminMenu"));
		assertTitle("Backups", follow(main, "com.other.AdminBackup"));
		assertTitle("Shutdown", follow(main, "com.other.AdminShutdown"));
	}

	@Test
	public void readOnlyUserHasMainMenuAndLogOut() throws Exception {
		String main = server.login("carol", "pw");
		assertTitle("Main Menu", follow(main, "com.other.MainMenu"));
		// A read-only user's menu bar carries no bulk-modify link.
		assertFalse(main, main.contains("page=com.other.BulkModifyBug"));
		// Logging out leads back to a page with the login field.
		assertTrue(follow(main, "com.other.Logout").contains("name=login"));
	}

	@Test
	public void menuBarReachesTheDashboardAndBulkUpdate() throws Exception {
		String main = post(admin, "page", "com.other.MainMenu");
		assertTitle("Dashboard", follow(main, "com.other.Dashboard"));
		assertTrue(follow(main, "com.other.BulkModifyBug").contains("name=BULK value=\"BULK\""));
	}

	@Test
	public void testSpecTrackMenuReachesTheProjectList() throws Exception {
		// Creates track 1 from the test-spec template; the login below then picks it with
		// CONTEXT=1.
		post(admin, "page", "com.other.AdminContext", "createContext", "1", "contextTitle", "Tests", "template", "ftstemplate.jar",
				"users", "1");
		// A fresh login without a session, so the page shown is the menu of the new track.
		String main = server.post("page", "com.other.Login", "login", "admin", "password", "admin", "CONTEXT", "1");
		assertTitle("Test Spec", follow(main, "selroria.fts.ProjectList"));
	}

	@Test
	public void mainMenuReachesReportsAndCharts() throws Exception {
		String main = post(admin, "page", "com.other.MainMenu");
		// The reports select has a quoted name, unlike the function select matched by contentType.
		assertTrue(main, main.contains("<select class=fitMenuText name=\"rs\""));
		assertTitle("Reports", follow(main, "com.other.MenuRedirect&rs=createReport"));
		assertTrue(follow(main, "com.other.MenuRedirect&cs=createChart").contains("name=page value=\"com.other.DrawChart\""));
	}

	@Test
	public void mainMenuOptionsGiveMsProjectAndPdf() throws Exception {
		String main = post(admin, "page", "com.other.MainMenu");
		// Options 2 and 4 of the main menu's function select, each answered with a download of its
		// own content type.
		assertEquals("application/vnd.ms-project", contentType(main, "mainMenuFunctionSelect", "2"));
		assertEquals("application/pdf", contentType(main, "mainMenuFunctionSelect", "4"));
	}

	@Test
	public void colourCodeShowsOnTheList() throws Exception {
		// Rule: rows whose value is Open get a green background over the whole row.
		post(admin, "page", "com.other.AdminColorCode", "currentColorCode", "5", "add", "Add", "value0", "Open", "color0", "#00ff00",
				"priority0", "1", "wholeRow0", "on");
		String main = post(admin, "page", "com.other.MainMenu");
		// The rule is written into the list page's style sheet and used as a cell class.
		assertTrue(main, main.contains("{ background-color: #00ff00; }"));
		assertTrue(main, main.contains("<td class='CCSTYLE0_5_"));
	}

	@Test
	public void issuePageOffersWordPdfAndDocuments() throws Exception {
		String view = post(admin, "page", "com.other.ViewBug", "bugId", "1");
		assertTrue(view, view.contains("name=bugId value=\"1\""));
		// Same select on the issue page; the bugId pair is posted with it so MenuRedirect knows
		// the issue.
		assertEquals("application/msword", contentType(view, "viewBugFunctionSelect", "3", "bugId", "1"));
		assertEquals("application/pdf", contentType(view, "viewBugFunctionSelect", "4", "bugId", "1"));
		// a return message made a document: its choice added to the select's string
		post(admin, "page", "com.other.AdminReturn", "action", "add", "key", "Letter", "subject", "s", "message", "Dear <SUB bs.mSubject>",
				"htmltemplate", "", "add", "Add");
		post(admin, "page", "com.other.AdminLanguageChangeString", "language", "lang", "languageString",
				"sOptionViewBugFunctionsDropdown", "val", "<option value=\"generateDoc:pdf:Letter\">Letter");
		// Reloaded so the select holds the option added to the language string; contentType checks
		// it is there before posting.
		view = post(admin, "page", "com.other.ViewBug", "bugId", "1");
		assertEquals("application/pdf;", contentType(view, "viewBugFunctionSelect", "generateDoc:pdf:Letter", "bugId", "1"));
	}

	@Test
	public void fileUploadStoresTheLookupData() throws Exception {
		// Reached through the admin menu's link, not by a direct page name.
		String upload = follow(post(admin, "page", "com.other.AdminMenu"), "com.other.AdminUploadLookupData");
		assertTrue(upload, upload.contains("name=page value=\"com.other.AdminUploadLookupData\""));
		String boundary = "----menusTestBoundary";
		// Hand-built multipart body: each part follows "--boundary", and the body ends with
		// "--boundary--"; the CRLFs are the format's line ends.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"sessionId\"\r\n\r\n" + admin + "\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"page\"\r\n\r\ncom.other.AdminUploadLookupData\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"data.csv\"\r\nContent-Type: text/csv\r\n\r\nkey,value\r\n--"
				+ boundary + "--\r\n";
		// Sent with the JDK client to the server's port, with the multipart type and boundary in
		// the header.
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + "/"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(body)).build();
		String page = HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
		assertTrue(page, page.contains("The lookup data is uploaded."));
		// Stored under its upload name in the server folder; the CRLF before the closing boundary
		// belongs to the boundary, so the file holds "key,value" alone.
		assertEquals("key,value", Files.readString(new File(server.dir, "data.csv").toPath()));
	}

	@Test
	public void dashboardMenuAddsTheOrders() throws Exception {
		// the orders count issues by custom field 52 ("No": not entered) and date field 21 (received)
		for (int i = 1; i <= 52; i++)
			post(admin, "page", "com.other.AdminField", "action", "add", "add", "Add", "key", "F" + i, "type", i == 21 ? "5" : "1");
		String dashboard = post(admin, "page", "com.other.Dashboard");
		// With the fields in place, the dashboard offers the orders option.
		assertTrue(dashboard, dashboard.contains("<option value=dashboardAnritsuOrders>"));
		// The option is posted back to the Dashboard page itself, which then shows the orders.
		dashboard = post(admin, "page", "com.other.Dashboard", "mainMenuFunctionSelect", "dashboardAnritsuOrders");
		assertTrue(dashboard, dashboard.contains("# of Orders Not Entered"));
	}

	@Test
	public void simpleBiIsReachedFromTheAdminMenuAndTheUsersMainMenu() throws Exception {
		String menu = post(admin, "page", "com.other.AdminMenu");
		// The admin menu links the simpleBI settings page.
		assertTitle("simpleBI settings", follow(menu, "selroria.custom.simplebi.AdminSimpleBi"));
		String main = server.login("carol", "pw"); // the main menu
		// The link target is the dbReportLink_SBI value set in startServer.
		assertTrue(main, main.contains("<a href='http://localhost/sbi?report=1'>simpleBI</a>"));
	}
}
