/*
 * Checks the page scripts of the issue and admin pages by loading them in an HtmlUnit browser
 * logged in as admin and acting as a user would. Data is first set up through direct posts to the
 * server. Each test reads its results back from the server's in-memory state or from the rendered
 * page. Script errors are not raised as exceptions, so a test fails on what the page shows rather
 * than on a script fault.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlOption;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scripts of the issue pages' layout and of the admin pages, run by HtmlUnit on the pages as
 * the server gives them: the layout's tabs, a table custom field's rows, a workflow formula's try,
 * the field hierarchy's narrowing at load.
 */
public class AdminPageScriptsTest {

	static FitTestServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.startInstalled();
	}

	/** A browser logged in from the first page. */
	static HtmlPage login() throws Exception {
		WebClient browser = new WebClient(BrowserVersion.CHROME);
		browser.getOptions().setThrowExceptionOnScriptError(false);
		browser.getOptions().setCssEnabled(true);
		return server.browserLogin(browser, "admin", "admin");
	}

	static HtmlPage follow(HtmlPage page, String text) throws Exception {
		return page.getAnchorByText(text).click();
	}

	static HtmlElement named(HtmlPage page, String name) {
		return page.getElementByName(name);
	}

	static HtmlElement byId(HtmlPage page, String id) {
		return page.getHtmlElementById(id);
	}

	@Test
	public void aTabShowsItsFieldsAndBothTabsAreSaved() throws Exception {
		// Field Order: Basics first, Details before the Planning section
		server.post("page", "com.other.AdminFieldOrder", "action", "add", "add", "Add", "title", "", "tabTitle", "Basics");
		server.post("page", "com.other.AdminFieldOrder", "action", "add", "add", "Add", "title", "", "tabTitle", "Details");
		for (int i = 0; i < 40; i++) server.get("/?page=com.other.AdminFieldOrder&category=fieldorder&action=moveup&key=TAB1");
		for (int i = 0; i < 7; i++) server.get("/?page=com.other.AdminFieldOrder&category=fieldorder&action=moveup&key=TAB2");

		HtmlPage page = follow(login(), "New Issue");
		// When the page loads, only the first tab is shown.
		assertTrue(byId(page, "TAB1").isDisplayed());
		assertFalse(byId(page, "TAB2").isDisplayed());
		named(page, "mSubject").type("Tabbed issue");
		// Clicking the second tab's header hides the first tab and marks the header as selected.
		byId(page, "TAB2_SUBTAB").click();
		assertFalse(byId(page, "TAB1").isDisplayed());
		assertTrue(byId(page, "TAB2").isDisplayed());
		assertEquals("subTabSelected", byId(page, "TAB2_SUBTAB").getAttribute("class"));
		named(page, "mEstimatedHours").type("7");
		// Fields from both tabs must reach the saved issue: the subject from TAB1 and the
		// estimated hours from TAB2.
		HtmlPage saved = named(page, "bottomSave").click();
		// The new issue's id is taken from the confirmation text.
		String id = AttachmentsTest.find(saved.asNormalizedText(), "Created Issue: (\\d+)");
		BugStruct bs = ContextManager.getBugManager(0).getFullBug(Long.parseLong(id));
		assertEquals("Tabbed issue", bs.mSubject);
		assertEquals(7.0, bs.mEstimatedHours, 0.001);
	}

	@Test
	public void aTableFieldGetsARowWithAddAndLosesItWithClear() throws Exception {
		// Adds a custom field Hours backed by TimesheetCustomUserField, with timesheet.cfg as its
		// formula setting.
		server.post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Hours", "type", "11",
				"customClass", "com.other.TimesheetCustomUserField", "customClassFormula", "timesheet.cfg");
		int field = ContextManager.getBugManager(0).getField("Hours").mId;
		// Table cells are named by this prefix followed by Row<n> and Cell<m>, built from the
		// field's id.
		String prefix = "timesheetF" + field;

		HtmlPage page = follow(login(), "New Issue");
		named(page, "mSubject").type("Timesheet week");
		named(page, prefix + "Row1Cell3").type("8");
		// Only the first row shows until the add image is clicked.
		assertFalse(byId(page, prefix + "Row2").isDisplayed());
		byId(page, prefix + "AddImage").click();
		assertTrue(byId(page, prefix + "Row2").isDisplayed());
		named(page, prefix + "Row2Cell4").type("5");
		// The grand total sums the cells across rows: 8 in row 1 plus 5 in row 2 gives 13.
		assertEquals("13", byId(page, prefix + "GrandTotal").asNormalizedText());
		HtmlPage saved = named(page, "bottomSave").click();
		String id = AttachmentsTest.find(saved.asNormalizedText(), "Created Issue: (\\d+)");
		assertEquals(2, rows(id, field));

		page = ((HtmlElement) follow(saved, "Main Menu")
				.getFirstByXPath("//a[contains(concat(@href, '#'), 'page=com.other.ModifyBug&bugId=" + id + "#')]")).click();
		assertTrue(byId(page, prefix + "Row2").isDisplayed());
		((HtmlElement) byId(page, prefix + "Row2").getFirstByXPath(".//img[@title='Remove Row']")).click();
		assertFalse(byId(page, prefix + "Row2").isDisplayed());
		named(page, "bottomSave").click();
		assertEquals(1, rows(id, field));
	}

	/** The rows of the table field the issue holds. */
	static int rows(String id, int field) throws Exception {
		String value = (String) ContextManager.getBugManager(0).getFullBug(Long.parseLong(id)).getUserField(field);
		// Rows are split on CustomUserField.TR; split drops trailing empty strings, so a trailing
		// separator adds no row.
		return value.split(java.util.regex.Pattern.quote(CustomUserField.TR)).length;
	}

	@Test
	public void aFormulaThatFailsShowsItsProblem() throws Exception {
		server.post("page", "com.other.AdminWorkflow", "action", "add", "category", "workflow", "original", "", "key", "Escalate",
				"add", "Save");
		HtmlPage page = follow(follow(follow(login(), "Admin Menu"), "Workflow"), "Edit rule");
		// The rule's action editor is opened before the formula is typed.
		page = byId(page, "EditAction").click();
		// The unclosed call makes the formula fail to parse.
		named(page, "autoAnyValue").type("mSubject.length(");
		named(page, "ognlTestBug").type("ANY");
		((HtmlElement) page.getFirstByXPath("//input[@value='Test Formula']")).click();
		// The formula test runs in the background, so the result is awaited for up to 5000 ms.
		page.getWebClient().waitForBackgroundJavaScript(5000);
		String shown = byId(page, "ognlTestResult").asNormalizedText();
		// The problem shown must quote the end-of-input token the parser met.
		assertTrue(shown, shown.startsWith("Problem with formula.") && shown.contains("\"<EOF>\""));
	}

	@Test
	public void theEditPageNarrowsTheHierarchysChildListAtLoad() throws Exception {
		server.post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "carol", "value", "pw", "confirm", "pw",
				"userType", "normal");
		// Field Hierarchy: Priority -> Assigned To, carol not offered for Medium (3)
		HtmlPage page = follow(follow(login(), "Admin Menu"), "Field Hierarchy");
		((HtmlSelect) named(page, "parent")).getOptionByText("Priority").setSelected(true);
		((HtmlSelect) named(page, "child")).getOptionByText("Assigned To").setSelected(true);
		page = ((HtmlElement) page.getFirstByXPath("//input[@type='submit']")).click();
		((HtmlCheckBoxInput) page.getFirstByXPath("//td[@title='carol/3']/input")).setChecked(false);
		named(page, "update").click();

		page = follow(login(), "New Issue");
		named(page, "mSubject").type("Medium, for admin");
		String id = AttachmentsTest.find(((HtmlPage) named(page, "bottomSave").click()).asNormalizedText(), "Created Issue: (\\d+)");
		page = ((HtmlElement) follow(login(), "Main Menu")
				.getFirstByXPath("//a[contains(concat(@href, '#'), 'page=com.other.ModifyBug&bugId=" + id + "#')]")).click();
		// The user's name is still in the HTML the server sends; only the load script drops the
		// option.
		assertTrue(page.getWebResponse().getContentAsString().contains(">carol"));
		String offered = "";
		// Options are listed in order, with the selected one marked by *.
		for (HtmlOption o : ((HtmlSelect) named(page, "mAssignedTo")).getOptions()) offered += (o.isSelected() ? "*" : "") + o.getText() + " ";
		assertTrue(offered, offered.startsWith("*admin ") && !offered.contains("carol"));
	}
}
