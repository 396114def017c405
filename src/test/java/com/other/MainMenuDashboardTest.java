/*
 * Runs the program's pages in an HtmlUnit browser, so their scripts run as they would in a
 * browser. Setup turns on the Project Mask, adds the project Apollo, four issues (only gamma four
 * in Apollo) and the saved filter Alphas. It then starts one browser shared by every test, with
 * CSS off and script errors not thrown. Each browser test logs in through the form and works
 * selects, links and inputs. Because the pages update by Ajax, it waits for background scripts or
 * polls the list rows before reading them. The last test uses plain posts on the server's own
 * session.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's and the dashboard's scripts (com.other.FitJavaScript) as a browser runs them on
 * the pages the program serves: the Filter select, a dashboard component's settings, the live
 * list (AjaxMainMenu.js); and the Project Mask's choice on the main menu.
 */
public class MainMenuDashboardTest {

	static FitTestServer server;
	static WebClient browser;

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.startInstalled();
		server.post("page", "com.other.AdminServer", "Submit", "Submit", "propTrack", "0", "propName", "enableProjectMask", "propValue", "1");
		server.post("page", "com.other.AdminProject", "action", "add", "origKey", "", "key", "Apollo", "add", "Add");
		for (String subject : new String[] { "alpha one", "beta two", "alpha three", "gamma four" })
			server.post("page", "com.other.SubmitBug", "mSubject", subject, "mPriority", "1", "mAssignedTo", "admin", "mProject",
					subject.startsWith("gamma") ? "Apollo" : "General", "mDescription", subject);
		// a saved filter, as the Advanced search form posts it
		server.post("page", "com.other.FilterBugs", "mSubject", "alpha", "mFilterName", "Alphas", "SaveFilter", "1");
		// Saving Alphas also ran it in the server's session; clearing it lets later plain posts,
		// as in the Project Mask test, see every issue.
		server.post("page", "com.other.MainMenu", "action", "clearFilter");
		browser = new WebClient();
		browser.getOptions().setCssEnabled(false);
		// Script errors are not thrown, so a failing script shows only through the page text the
		// tests check.
		browser.getOptions().setThrowExceptionOnScriptError(false);
	}

	@AfterClass
	public static void closeBrowser() {
		if (browser != null) browser.close();
	}

	/** The login page's form, filled and sent: the main menu. */
	static HtmlPage login() throws Exception {
		return server.browserLogin(browser, "admin", "admin");
	}

	static HtmlPage current() {
		// Waits up to 2 seconds for Ajax and page loads, then takes whatever page the window
		// holds, since a select's change script can replace the page.
		browser.waitForBackgroundJavaScript(2000);
		return (HtmlPage) browser.getCurrentWindow().getEnclosedPage();
	}

	static String rows(HtmlPage page) {
		// Rows with ids starting C0b are the list's issue rows; each row's text goes on its own
		// line.
		StringBuilder sb = new StringBuilder();
		for (Object row : page.getByXPath("//tr[starts-with(@id,'C0b')]"))
			sb.append(((HtmlElement) row).asNormalizedText()).append('\n');
		return sb.toString();
	}

	@Test
	public void theFilterSelectShowsTheChosenFiltersList() throws Exception {
		HtmlPage menu = login();
		assertTrue(rows(menu), rows(menu).contains("beta two"));
		HtmlSelect filters = menu.getElementByName("fs");
		// Choosing the option runs the select's change script, which loads the filtered list; that
		// is why the list is read through current().
		filters.setSelectedAttribute(filters.getOptionByText("Alphas"), true);
		String list = rows(current());
		assertTrue(list, list.contains("alpha one") && list.contains("alpha three"));
		assertFalse(list, list.contains("beta two"));
	}

	@Test
	public void aComponentsSavedSettingChangesWhatItShowsAndStays() throws Exception {
		HtmlPage dash = login().getAnchorByText("Dashboard").click();
		dash = ((HtmlInput) dash.getElementByName("showPersonalDB")).click();
		HtmlElement list = dash.getFirstByXPath("//div[@class='dashboardObjectList']");
		// The component id is the div id less its componentDetails prefix; the config, wrapper and
		// items elements are named from it.
		String id = list.getId().substring("componentDetails".length());
		assertTrue(list.asNormalizedText(), list.asNormalizedText().startsWith("1-4 of 4"));
		((HtmlAnchor) dash.getFirstByXPath("//a[@href='javascript:configComponent(" + id + ")']")).click();
		// An empty style means the settings panel, hidden until configComponent runs, is now
		// shown.
		assertEquals("", dash.getElementById("dash_" + id + "-config").getAttribute("style"));
		((HtmlInput) dash.getElementById(id + "items")).setValue("2");
		((HtmlInput) dash.getFirstByXPath("//div[@id='dash_" + id + "-config']//input[@value='Save']")).click();
		browser.waitForBackgroundJavaScript(2000);
		// After Save the component shows 2 items of the 4 listed; reopening the Dashboard checks
		// the setting was stored, not just drawn.
		assertTrue(dash.getElementById("componentDetails" + id).asNormalizedText().startsWith("1-2 of 4"));
		dash = dash.getAnchorByText("Dashboard").click();
		assertTrue(dash.getElementById("componentDetails" + id).asNormalizedText().startsWith("1-2 of 4"));
	}

	@Test
	public void aComponentsStyleWithQuotesIsRedrawn() throws Exception {
		HtmlPage dash = login().getAnchorByText("Dashboard").click();
		dash = ((HtmlInput) dash.getElementByName("showPersonalDB")).click();
		String id = ((HtmlElement) dash.getFirstByXPath("//div[@class='dashboardObjectList']")).getId().substring("componentDetails".length());
		// the settings' Save, with a css the component keeps beside its layout
		dash.executeJavaScript("ajaxDashboard('&action=CONFIG&uid=" + id + "&title=Quoted&css=' + encodeURIComponent(\"font-family: 'Courier New', \\\"Courier\\\"\"))");
		browser.waitForBackgroundJavaScript(2000);
		assertTrue(dash.getElementById("dash_" + id).asNormalizedText(), dash.getElementById("dash_" + id).asNormalizedText().startsWith("Quoted"));
		assertTrue(dash.getElementById("dashwrap_" + id).getAttribute("style").contains("Courier New"));
		dash = dash.getAnchorByText("Dashboard").click();
		// After a reload the double quotes still reach the wrapper's style, so the stored css kept
		// them.
		assertTrue(dash.getElementById("dashwrap_" + id).getAttribute("style").contains("\"Courier\""));
	}

	/** The list of the page shown, once its poll has had time to change it. */
	static String rowsSoon(HtmlPage page, String wanted, boolean present) throws InterruptedException {
		// Polls up to 40 times, 250 ms apart (about 10 seconds), until the text's presence
		// matches; returns the rows either way, leaving the check to the caller.
		for (int i = 0; i < 40 && rows(page).contains(wanted) != present; i++) Thread.sleep(250);
		return rows(page);
	}

	@Test
	public void anotherSessionsNewSavedAndArchivedIssueShowsOnTheMainMenuWithoutReload() throws Exception {
		HtmlPage menu = login();
		// The post goes through the server's own session, not the browser's, so only the page's
		// poll can bring the change to the browser.
		String created = server.post("page", "com.other.SubmitBug", "mId", "-1", "mSubject", "omega new", "mAssignedTo", "admin", "mDescription", "omega");
		// DOTALL lets the pattern span the page; the whole page is replaced by the captured id.
		String id = created.replaceAll("(?s).*Created Issue:</B> (\\d+).*", "$1");
		assertTrue(rowsSoon(menu, "omega new", true), rows(menu).contains("omega new"));
		server.post("page", "com.other.SubmitBug", "mId", id, "mSubject", "omega saved");
		String list = rowsSoon(menu, "omega new", false);
		assertTrue(list, list.contains("omega saved") && !list.contains("omega new"));
		server.post("page", "com.other.SubmitBug", "mId", id, "mSubject", "omega saved", "archive", "Archive");
		// After Archive no row holds omega at all.
		assertFalse(rowsSoon(menu, "omega", false).contains("omega"));
	}

	@Test
	public void theProjectMasksChoiceNarrowsTheMainMenu() throws Exception {
		// Base and selected project are both Apollo, so only gamma four stays on the list; _ALL
		// afterwards restores the full list.
		server.post("page", "com.other.MainMenu", "FilterMask_ProjectBase", "Apollo", "FilterMask_ProjectSelected", "Apollo");
		String menu = server.post("page", "com.other.MainMenu");
		assertTrue(menu, menu.contains("id=projectMaskDiv") && menu.contains("gamma four"));
		assertFalse(menu.contains("alpha one"));
		server.post("page", "com.other.MainMenu", "FilterMask_ProjectSelected", "_ALL");
		assertTrue(server.post("page", "com.other.MainMenu").contains("alpha one"));
	}
}
