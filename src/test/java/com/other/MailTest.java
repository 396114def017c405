package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Mail out and in through a local SMTP and POP3 server named in the settings: notifications, the
 * test notification, an e-mailed page, issues made and updated from mail, the return message, and a
 * scheduled event.
 */
public class MailTest {

	static FitTestServer server;
	static GreenMail mail;

	@BeforeClass
	public static void startServers() throws Exception {
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		mail.start();
		server = FitTestServer.startInstalled();
		String page = server.post("page", "com.other.AdminSMTP", "Submit", "Submit", "smtpserver", "127.0.0.1",
				"smtpPortOverride", "" + mail.getSmtp().getPort(), "smtpusername", "", "smtppassword", "", "smtpmessageid", "",
				"from", "fit@localhost", "fromName", "FIT", "plainEmailProfile", "", "doNotSendList", "");
		assertTrue(page, page.contains("value=\"127.0.0.1\""));
		server.post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "bob", "value", "bob", "confirm",
				"bob", "userTag", "Bob", "emailAddress", "bob@localhost", "userType", "normal");
	}

	static int freePort() throws Exception {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@AfterClass
	public static void stopServers() {
		mail.stop();
	}

	static String find(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/** Waits for the next mail to the address and returns it. */
	static MimeMessage mailTo(String address) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (MimeMessage m : mail.getReceivedMessages()) {
				if (m.getAllRecipients()[0].toString().equals(address) && m.getHeader("X-Read") == null) {
					m.setHeader("X-Read", "1");
					return m;
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no mail to " + address);
	}

	@Test
	public void creatingAndChangingAnIssueNotifiesTheUsersNamed() throws Exception {
		String page = server.post("page", "com.other.SubmitBug", "mSubject", "Printer jam", "mPriority", "1", "mAssignedTo",
				"bob", "mProject", "General", "mDescription", "Paper stuck", "mNotifyList", "watcher@localhost");
		String id = find(page, "Created Issue:</B> (\\d+)");
		assertNotNull(page, id);
		MimeMessage m = mailTo("bob@localhost");
		assertTrue(m.getSubject(), m.getSubject().contains("Printer jam"));
		assertTrue(GreenMailUtil.getBody(m), GreenMailUtil.getBody(m).contains("Paper stuck"));
		mailTo("watcher@localhost");

		String form = server.post("page", "com.other.ModifyBug", "bugId", id);
		String stale = find(form, "name=staleDataCheck value=\"(\\d+)\"");
		server.post("page", "com.other.SubmitBug", "mId", id, "staleDataCheck", stale, "mDescription", "Cleared the tray");
		m = mailTo("watcher@localhost");
		System.out.println(GreenMailUtil.getWholeMessage(m));
		assertTrue(GreenMailUtil.getBody(m), GreenMailUtil.getBody(m).contains("Cleared the tray"));
		m = mailTo("bob@localhost");
		assertTrue(m.getSubject(), m.getSubject().contains("updated by"));
	}

	@Test
	public void theTestNotificationPageSendsOne() throws Exception {
		String page = server.get("/?page=com.other.AdminSMTP");
		String link = find(page, "href=\"/\\?([^\"]*page=com.other.AdminTestNotification)\"");
		assertNotNull(page, link);
		page = server.get("/?" + link);
		assertTrue(page, page.contains("127.0.0.1") && page.contains("name=testEmail"));
		server.post("page", "com.other.AdminTestNotification", "testEmail", "tester@localhost", "testButton", "Send");
		assertEquals("Testing Email Notification", mailTo("tester@localhost").getSubject());
	}

	@Test
	public void aPageIsEmailed() throws Exception {
		String page = server.post("page", "com.other.SubmitBug", "mSubject", "Toner low", "mPriority", "2", "mAssignedTo",
				"admin", "mProject", "General", "mDescription", "Almost empty");
		String id = find(page, "Created Issue:</B> (\\d+)");
		page = server.post("page", "com.other.ViewBug", "bugId", id);
		assertTrue(page, page.contains("page=com.other.EmailPageSetup"));
		page = server.get("/?page=com.other.EmailPageSetup");
		assertTrue(page, page.contains("name=\"mNotifyList\""));
		page = server.post("page", "com.other.EmailPage", "mNotifyList", "reader@localhost");
		assertTrue(page, page.contains("The page was sent to: "));
		MimeMessage m = mailTo("reader@localhost");
		assertTrue(GreenMailUtil.getWholeMessage(m), GreenMailUtil.getWholeMessage(m).contains("Almost empty"));
	}

	/** The mail-in settings and one rule: mail from customer.example makes an issue for bob and is answered. */
	static void setUpMailIn() throws Exception {
		mail.setUser("fit@localhost", "fit", "secret");
		// the POP3 port is the JVM's mail setting, the server name the tracker's
		System.setProperty("mail.pop3.port", "" + mail.getPop3().getPort());
		server.post("page", "com.other.AdminReturn", "action", "add", "add", "Add", "key", "Thanks", "subject", "", "message",
				"We have your mail as issue #FBT-ID.", "htmltemplate", "");
		String page = server.post("page", "com.other.AdminMail", "action", "add", "add", "Add", "key", "Customers", "exp",
				"customer\\.example", "updateByFieldValue", "", "projectList", "General", "priorityList", "2", "RMessageList",
				"Thanks", "complexity", "Simple", "assignSimpleList", "com.other.SingleAssignAlg", "userSimpleList", "bob",
				"mNotifyList", "");
		assertTrue(page, page.contains("Customers"));
		page = server.post("page", "com.other.AdminMailServer", "action", "add", "add", "Save", "protocol", "pop3", "hostname",
				"127.0.0.1", "username", "fit", "poppassword", "secret", "mailServerInterval", "1");
		assertTrue(page, page.contains("value=\"127.0.0.1\""));
	}

	/** Checks the mailbox now, as the mail server page's button does; returns the log it shows. */
	static String checkMail() throws Exception {
		return server.post("page", "com.other.AdminMailServer", "action", "add", "test", "Check", "protocol", "pop3",
				"hostname", "127.0.0.1", "username", "fit", "poppassword", "secret", "mailServerInterval", "1");
	}

	@Test
	public void mailInCreatesAnIssueAndAReplyAddsToIt() throws Exception {
		setUpMailIn();
		GreenMailUtil.sendTextEmail("fit@localhost", "ann@customer.example", "Scanner broken", "It shows E42.",
				mail.getSmtp().getServerSetup());
		String log = checkMail();
		String id = find(log, "Creating \\[ID: (\\d+)-");
		assertNotNull(log, id);
		String page = server.post("page", "com.other.ViewBug", "bugId", id);
		assertTrue(page, page.contains("Scanner broken") && page.contains("It shows E42.") && page.contains("bob [Bob]"));

		MimeMessage answer = mailTo("ann@customer.example");
		assertTrue(GreenMailUtil.getBody(answer), GreenMailUtil.getBody(answer).contains("We have your mail as issue " + id));
		GreenMailUtil.sendTextEmail("fit@localhost", "ann@customer.example", "Re: " + answer.getSubject(), "Now E43.",
				mail.getSmtp().getServerSetup());
		log = checkMail();
		assertTrue(log, log.contains("Updating [ID: " + id + "]"));
		assertTrue(server.post("page", "com.other.ViewBug", "bugId", id).contains("Now E43."));
	}
}
