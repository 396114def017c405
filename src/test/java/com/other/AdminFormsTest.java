/*
 * Drives the admin pages of an installed test server over HTTP, the way a browser would. Each test
 * reaches a page through the Admin Menu's link, rebuilds the form's fields from the HTML with
 * form(), applies its changes and posts them. It then checks the reply, server.cfg or the server's
 * in-memory state. startServer logs in as admin once and creates issue 1, which later tests look
 * for, so all tests share one server and one session.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin pages reached from the Admin Menu's links, their forms posted as a browser
 * posts them: the fields the form holds (ticked boxes, chosen options) with what a user changes.
 */
public class AdminFormsTest {

	static FitTestServer server;
	static String session;

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.startInstalled();
		session = IssueRecordsTest.sessionOf(server.login("admin", "admin"));
		// the first issue (id 1), which the SOAP test's request asks for
		server.post("sessionId", session, "page", "com.other.SubmitBug", "mId", "-1", "mSubject", "Printer jams",
				"mDescription", "It jams");
	}

	/** The admin page the Admin Menu links to. */
	static String adminPage(String page) throws Exception {
		String menu = server.post("sessionId", session, "page", "com.other.AdminMenu");
		return server.get(link(menu, page));
	}

	static String link(String page, String target) {
		// The link must end right after the target, before a quote, space or >. For example,
		// href="/?sessionId=x&amp;page=com.other.AdminServer" gives
		// /?sessionId=x&page=com.other.AdminServer.
		Matcher m = Pattern.compile("(?i)href=\"?(/\\?[^\"> ]*page=" + Pattern.quote(target) + ")[\"> ]").matcher(page);
		assertTrue(page, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	/**
	 * What a browser posts from the page's form holding marker: its inputs, ticked boxes and chosen
	 * options (else a single select's first), no buttons; then the changes (name, value, ...), each
	 * replacing the field of its name.
	 */
	static String[] form(String page, String marker, String... changes) {
		String form = null;
		for (String f : page.split("(?i)<form")) {
			// When several forms hold the marker, the last one wins, and any text after its
			// closing tag is dropped.
			if (f.contains(marker)) form = f.split("(?i)</form>")[0];
		}
		assertNotNull(page, form);
		List<String> fields = new ArrayList<>();
		// Group 3 is the text after a tag up to the next <; it serves as an option's value when
		// the option has no value attribute.
		Matcher tag = Pattern.compile("(?i)<(input|select|option|/select)\\b([^>]*)>([^<]*)").matcher(form);
		String select = null;
		boolean multiple = false, chosen = false;
		String first = null;
		while (tag.find()) {
			String kind = tag.group(1).toLowerCase(), attrs = tag.group(2);
			String name = attr(attrs, "name"), value = attr(attrs, "value"), type = attr(attrs, "type");
			// checked or selected counts only after whitespace or a quote, so an attribute value
			// such as unchecked does not match.
			boolean on = Pattern.compile("(?i)[\\s\"'](checked|selected)\\b").matcher(attrs).find();
			// Inputs need a name, and submit and image buttons are skipped. A checkbox or radio is
			// sent only when ticked, with its value or else "on"; other inputs send their value or
			// an empty string.
			if (kind.equals("input") && name != null && !"submit".equalsIgnoreCase(type) && !"image".equalsIgnoreCase(type)
					&& (on || !"checkbox".equalsIgnoreCase(type) && !"radio".equalsIgnoreCase(type))) {
				fields.addAll(Arrays.asList(name, value != null ? value : on ? "on" : ""));
			} else if (kind.equals("select")) {
				select = name;
				multiple = attrs.toLowerCase().contains("multiple");
				chosen = false;
				first = null;
			} else if (kind.equals("option") && select != null) {
				value = value != null ? value : tag.group(3).trim();
				// The first option not marked disabled is remembered for the fallback at
				// </select>.
				if (first == null && !attrs.toLowerCase().contains("disabled")) first = value;
				if (on) fields.addAll(Arrays.asList(select, value));
				chosen |= on;
			} else if (kind.equals("/select") && select != null) {
				// A single select with nothing selected posts its first enabled option, as a
				// browser does; a multiple select posts nothing.
				if (!chosen && !multiple && first != null) fields.addAll(Arrays.asList(select, first));
				select = null;
			}
		}
		// Each change drops every pair with its name and appends the new one; for example, fields
		// a,1,b,2 with change a,9 become b,2,a,9.
		for (int i = 0; i < changes.length; i += 2) {
			// Walking back in steps of two keeps name positions even, and clear() does not shift
			// the pairs still to be checked.
			for (int j = fields.size() - 2; j >= 0; j -= 2) {
				if (fields.get(j).equals(changes[i])) fields.subList(j, j + 2).clear();
			}
			fields.addAll(Arrays.asList(changes[i], changes[i + 1]));
		}
		return fields.toArray(new String[0]);
	}

	static String attr(String attrs, String name) {
		Matcher m = Pattern.compile("(?i)\\b" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]*))").matcher(attrs);
		if (!m.find()) return null;
		String v = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
		// &amp; is decoded last, so &amp;lt; becomes the text &lt; rather than <.
		return v.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	static Properties serverCfg() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(server.dir, "server.cfg"))) {
			p.load(in);
		}
		return p;
	}

	@Test
	public void serverSettingsSaveTwiceAndSwitchOnHistoryEditing() throws Exception {
		// The page is saved twice, and each reply must be the settings page again, with an empty
		// error box, the menu bar and option 1 selected.
		String page = adminPage("com.other.AdminServer");
		for (int i = 0; i < 2; i++) {
			// The port field is set to the port the server already listens on, so saving does not
			// move it.
			page = server.post(form(page, "name=skinNo", "BugTrack.port", "" + server.port,
					"allowEditingOfHistoricalEntries", "on", "Submit", "Save"));
			assertTrue(page, page.contains("<h2>Server Settings</h2>") && page.contains("<div class=error></div>"));
			assertTrue(page, page.contains("class=menubar") && page.contains("<option value=1 selected>"));
		}
		assertEquals("" + server.port, serverCfg().get("BugTrack.port"));
		// the property editor: set, then remove
		page = server.post(form(page, "name=propName", "propName", "ctLogLongRequests", "propValue", "30", "Submit", "Save"));
		assertEquals("30", serverCfg().get("ctLogLongRequests"));
		server.post(form(page, "name=propName", "propName", "ctLogLongRequests", "propRemove", "Remove"));
		assertEquals(null, serverCfg().get("ctLogLongRequests"));

		page = server.get("/?page=com.other.ModifyBug&bugId=1&sessionId=" + session);
		// The history entry's edit link on the edit page opens the first entry of issue 1, which
		// startServer created.
		page = server.get(link(page, "com.other.EditHistoryEntry&id=1&entry=0"));
		assertTrue(page, page.contains("value=\"com.other.EditHistoryEntry\"") && page.contains("Printer jams"));
	}

	@Test
	public void groupOfferedOnTheLoginPageGetsTheNewLogin() throws Exception {
		String page = adminPage("com.other.AdminGroup");
		// Adds a group Customers that is offered on the login page, then switches that offer on in
		// the server settings.
		server.post(form(page, "name=action value=add", "key", "Customers", "createUserFromLoginPage", "on", "add", "Add"));
		page = adminPage("com.other.AdminServer");
		server.post(form(page, "name=skinNo", "createUserFromLoginPage", "on", "Submit", "Save"));

		// The start page is fetched with a new HttpClient, outside the server helper.
		HttpRequest loginPage = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + "/")).build();
		page = HttpClient.newHttpClient().send(loginPage, HttpResponse.BodyHandlers.ofString()).body();
		page = server.get(link(page, "com.other.CreateUserFromLogin"));
		assertTrue(page, page.contains("<option value=\"Customers\">Customers</option>"));
		String visitor = IssueRecordsTest.sessionOf(page);
		// The expected captcha answer is taken from the visitor's session on the server.
		String captcha = (String) ((Hashtable) SessionTable.mSessionTable.get(visitor)).get("Captcha");
		server.post(form(page, "name=loginId", "loginId", "carla", "password", "pw", "passwordconfirm", "pw", "email",
				"carla@localhost", "groupName", "Customers", "captcha", captcha));
		assertTrue(ContextManager.getBugManager(0).getUserProfile("carla").mGroupName.contains("Customers"));
	}

	@Test
	public void addsATranslation() throws Exception {
		String page = adminPage("com.other.AdminLanguage");
		assertTrue(page, page.contains("<option value='french'>"));
		page = server.post(form(page, "name=addTranslation", "addTranslation", "french"));
		assertTrue(page, page.contains("<h2>"));
		assertTrue(ContextManager.getConfigInfo(0).getHashtable(ConfigInfo.LANGUAGES).containsKey("french"));
	}

	@Test
	public void modulesFormSwitchesMobileOnForTheNextStart() throws Exception {
		String page = adminPage("com.other.AdminContext");
		assertTrue(page, page.contains("<input type=checkbox name=module value=\"mobile\">"));
		// Ticks the mobile module checkbox, which the page showed unticked before.
		page = server.post(form(page, "name=storeModules", "module", "mobile", "storeModules", "Save"));
		assertTrue(page, page.contains("Modules Changes Saved Correctly"));
		assertEquals("mobile", serverCfg().getProperty("ActiveModules").trim());
		// the form as it now stands keeps it
		server.post(form(page, "name=storeModules", "storeModules", "Save"));
		assertEquals("mobile", serverCfg().getProperty("ActiveModules").trim());
	}

	@Test
	public void soapTestSendsTheShippedRequest() throws Exception {
		// the build puts the SOAP test's request beside fit.jar
		File request = new File(new File(System.getProperty("fit.jar")).getParentFile(), "soapRequests/salesProblem.log");
		new File(server.dir, "soapRequests").mkdir();
		Files.copy(request.toPath(), new File(server.dir, "soapRequests/salesProblem.log").toPath());
		String page = adminPage("com.other.AdminSoap");
		page = server.post(form(page, "name=enableSOAP", "enableSOAP", "1", "submit", "Save"));
		// Posts the doTest form as it stands; the reply must carry the getId response for issue 1.
		page = server.post(form(page, "name=doTest"));
		assertTrue(page, page.contains("ns1:getIdResponse") && page.contains("Printer jams"));
	}

	@Test
	public void reportDisplayButtonExports() throws Exception {
		String page = server.post("sessionId", session, "page", "com.other.Report", "Check1", "on", "Check2", "on",
				"heading1", "5", "reportName", "Issues");
		// The report page must offer the go button as an image input.
		assertTrue(page, Pattern.compile("<input type=image src=\"[^\"]*\" border=0 [^>]*alt=\"go\"").matcher(page).find());
		// An image button posts click coordinates x and y rather than a name, so they are added by
		// hand along with display=export.
		String csv = server.post(form(page, "id=reportDropOptions", "display", "export", "x", "1", "y", "1"));
		// The CSV export must hold issue 1 with its subject quoted.
		assertTrue(csv, csv.contains("1,\"Printer jams\""));
	}
}
