/*
 * Runs a GreenMail SMTP server and an installed server, then drives one HtmlUnit browser through
 * the admin pages as admin by following links. The browser, the mail server and the list of script
 * errors are static and shared, so a setting one test changes (a string, the SMTP settings, a tab)
 * stays for the tests after it. follow finds a link by its text or address, stringPage opens a
 * language string's edit page with a new value typed in, and save submits a page. Script
 * exceptions are collected instead of thrown, and a test clears the list before checking it.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.htmlunit.ScriptException;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInlineFrame;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.SilentJavaScriptErrorListener;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The pages and templates that the code routes to, used in a browser (HtmlUnit runs the pages'
 * scripts) by the links from the main menu: a date string's page and its Test, a field-order tab's
 * Rename, archiving from the quick view, and a notification built from the custom mail template.
 */
public class RoutedPagesTest {

	static FitTestServer server;
	static GreenMail mail;
	static final WebClient browser = new WebClient();
	static final List<String> scriptErrors = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		mail = new GreenMail(new ServerSetup(MailTest.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		server = FitTestServer.startInstalled();
		browser.getOptions().setCssEnabled(false);
		// Script errors do not stop a test; they go to the listener below, which records their
		// messages.
		browser.getOptions().setThrowExceptionOnScriptError(false);
		// Every confirm dialog is answered as if OK were pressed, so clicks guarded by one go
		// ahead.
		browser.setConfirmHandler((page, message) -> true);
		browser.setJavaScriptErrorListener(new SilentJavaScriptErrorListener() {
			@Override
			public void scriptException(HtmlPage page, ScriptException e) {
				scriptErrors.add(e.getMessage());
			}
		});
	}

	@AfterClass
	public static void stop() {
		browser.close();
		mail.stop();
	}

	/** The main menu, after logging in on the first page. */
	static HtmlPage mainMenu() throws Exception {
		// Logs in again on each call, so the returned menu reflects the settings saved so far.
		return server.browserLogin(browser, "admin", "admin");
	}

	/** The page that the link with this text (or with this in its address) opens. */
	static HtmlPage follow(HtmlPage page, String text) throws Exception {
		// Returns the first anchor in page order whose trimmed text equals text or whose href
		// contains it; for example, "languageString=sShortDateFormat" matches by address.
		for (HtmlAnchor a : page.getAnchors()) {
			if (a.getTextContent().trim().equals(text) || a.getHrefAttribute().contains(text)) return a.click();
		}
		// The failure carries the page's XML so the missing link can be seen.
		throw new AssertionError("no link " + text + " in " + page.asXml());
	}

	/** Admin Menu -> Customize Strings -> the string's page, with val set to the value. */
	static HtmlPage stringPage(String key, String val) throws Exception {
		HtmlPage page = follow(follow(follow(mainMenu(), "Admin Menu"), "Customize Strings"), "languageString=" + key);
		// Only sets the text of the val field; nothing is sent until save is called.
		page.getElementByName("val").setTextContent(val);
		return page;
	}

	static HtmlPage save(HtmlPage page) throws Exception {
		// Clicks the first submit input of the page and returns the page that follows.
		return page.<HtmlElement>querySelector("input[type=submit]").click();
	}

	@Test
	public void aDateStringsTestShowsTodayAndItsFormatIsUsedInTheList() throws Exception {
		// An issue, so the main menu has a row whose date is shown.
		server.post("page", "com.other.SubmitBug", "mSubject", "Dated", "mDescription", "Dated");
		// Only the Test button is used on this page, so sShortDateFormat itself is never saved.
		HtmlPage page = stringPage("sShortDateFormat", "yyyy.MM.dd");
		assertTrue(page.asXml(), page.asXml().contains("AdminLanguageChangeString"));
		// The button runs the page's Test script, and the wait of up to 10 seconds lets its
		// background scripts finish before dateTestShown is read.
		page.<HtmlElement>querySelector("input[type=button]").click();
		browser.waitForBackgroundJavaScript(10000);
		assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date()), page.getElementById("dateTestShown").getTextContent());
		// the main menu shows its dates in sShortDateTimeFormat, a string of the same page
		save(stringPage("sShortDateTimeFormat", "dd+MM+yyyy"));
		// A fresh login fetches the main menu again, which should now show today's date with +
		// between its parts.
		assertTrue(mainMenu().asXml().contains(new SimpleDateFormat("dd+MM+yyyy").format(new Date())));
	}

	@Test
	public void aRenamedTabShowsItsNewNameOnNewIssue() throws Exception {
		HtmlPage page = follow(follow(mainMenu(), "Admin Menu"), "Field Order");
		// The edit link of the new tab has key=TAB in its address, which the next follow uses.
		page.getElementByName("tabTitle").setAttribute("value", "First tab");
		page = page.getElementByName("add").click();
		page = follow(page, "key=TAB");
		assertEquals("First tab", page.getElementByName("sectionName").getAttribute("value"));
		page.getElementByName("sectionName").setAttribute("value", "Renamed tab");
		page = page.getElementByName("submit").click();
		String newIssue = follow(page, "New Issue").asXml();
		// The New Issue page must show only the new name.
		assertTrue(newIssue, newIssue.contains("Renamed tab") && !newIssue.contains("First tab"));
	}

	@Test
	public void archivingFromTheQuickViewNamesTheIssue() throws Exception {
		// MailTest.find returns the first group the pattern matches in the page, here the id of
		// the new issue.
		String id = MailTest.find(server.post("page", "com.other.SubmitBug", "mSubject", "Quick", "mDescription", "Quick"),
				"Created Issue:</B> (\\d+)");
		HtmlPage menu = mainMenu();
		// Cleared here so that only errors from the quick-view click are counted.
		scriptErrors.clear();
		// Picks the issue's row by its onclick, which holds the id and 'IFRAME', and clicks its
		// last cell to open the issue in the quick-view frame.
		menu.<HtmlElement>querySelector("tr[onclick*=\"'" + id + "','IFRAME'\"] td:last-child").click();
		browser.waitForBackgroundJavaScript(10000);
		HtmlPage view = (HtmlPage) menu.<HtmlInlineFrame>getHtmlElementById("quickViewFrame").getEnclosedPage();
		assertTrue(view.asXml(), view.getUrl().toString().contains("page=com.other.SimpleViewBug"));
		assertEquals("[]", scriptErrors.toString());
		// Follows the frame's modify link and clicks archive; the result is then read from the top
		// window's page, not the frame's.
		follow(view, "page=com.other.SimpleModifyBug").getElementByName("archive").click();
		String result = ((HtmlPage) browser.getCurrentWindow().getTopWindow().getEnclosedPage()).asNormalizedText();
		assertTrue(result, result.contains("Issue archived: " + id));
	}

	@Test
	public void theCustomTemplateIsTheNotificationsBody() throws Exception {
		HtmlPage page = follow(follow(mainMenu(), "Admin Menu"), "SMTP Settings");
		// These two fields and Submit send the server's mail to the GreenMail port.
		page.getElementByName("smtpserver").setAttribute("value", "127.0.0.1");
		page.getElementByName("smtpPortOverride").setAttribute("value", "" + mail.getSmtp().getPort());
		page.getElementByName("Submit").click();
		page = follow(follow(mainMenu(), "Admin Menu"), "Server Settings");
		// Toggles customEmailTemplate by clicking it, then saves the server settings.
		page.getElementByName("customEmailTemplate").click();
		save(page);
		// SUB bs.mSubject is replaced by the issue's subject, so the subject "Paper jam" gives
		// "About Paper jam.".
		save(stringPage("sCustomNotificationTemplate", "About <SUB bs.mSubject>."));

		String id = MailTest.find(server.post("page", "com.other.SubmitBug", "mSubject", "Paper jam", "mDescription", "Stuck"),
				"Created Issue:</B> (\\d+)");
		// The change is posted with the staleDataCheck value from the modify form, as the form
		// itself would send it.
		String stale = MailTest.find(server.post("page", "com.other.ModifyBug", "bugId", id), "name=staleDataCheck value=\"(\\d+)\"");
		server.post("page", "com.other.SubmitBug", "mId", id, "staleDataCheck", stale, "mNotifyList", "watcher@localhost");
		MimeMessage m = null;
		// Checks up to 150 times, 200 ms apart (about 30 seconds), for a message whose first
		// recipient is watcher@localhost; the sleep runs as part of the loop's update step.
		for (int i = 0; i < 150 && m == null; i++, Thread.sleep(200)) {
			for (MimeMessage r : mail.getReceivedMessages())
				if (r.getAllRecipients()[0].toString().equals("watcher@localhost")) m = r;
		}
		assertNotNull(m);
		assertTrue(GreenMailUtil.getBody(m), GreenMailUtil.getBody(m).contains("About Paper jam."));
	}
}
