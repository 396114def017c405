/*
 * Runs a GreenMail SMTP and POP3 server on free local ports beside one installed tracker, points
 * the tracker's outgoing mail at that SMTP port, and sets up one mail-in rule before any test.
 * Outgoing mail is read back with mailTo, which polls GreenMail's received messages; incoming mail
 * is sent to the fit mailbox with GreenMailUtil and picked up by checkMail, which has the tracker
 * read the POP3 box at once and returns its log. All requests go through FitTestServer, which adds
 * the admin session it last saw. Tests share the mailbox, so mailTo matches on address and, where
 * another test may mail the same one, on subject too.
 */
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

	/**
	 * The installed tracker, with admin logged in by startInstalled.
	 */
	static FitTestServer server;
	static GreenMail mail;

	@BeforeClass
	public static void startServers() throws Exception {
		// freePort closes its socket before returning, so GreenMail can bind the port it reports.
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		mail.start();
		server = FitTestServer.startInstalled();
		// smtpPortOverride sends the tracker's mail to GreenMail's SMTP port.
		String page = server.post("page", "com.other.AdminSMTP", "Submit", "Submit", "smtpserver", "127.0.0.1",
				"smtpPortOverride", "" + mail.getSmtp().getPort(), "smtpusername", "", "smtppassword", "", "smtpmessageid", "",
				"from", "fit@localhost", "fromName", "FIT", "plainEmailProfile", "", "doNotSendList", "");
		// The saved host is echoed back in the form.
		assertTrue(page, page.contains("value=\"127.0.0.1\""));
		// bob is the assignee whose notifications the first test waits for, and the user the
		// mail-in rule assigns to.
		server.post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "bob", "value", "bob", "confirm",
				"bob", "userTag", "Bob", "emailAddress", "bob@localhost", "userType", "normal");
		setUpMailIn();
	}

	static int freePort() throws Exception {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@AfterClass
	public static void stopServers() {
		// Stops both mail servers; the tracker runs on a daemon thread and ends with the JVM.
		mail.stop();
	}

	static String find(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/** Waits for the next mail to the address and returns it. */
	static MimeMessage mailTo(String address) throws Exception {
		// A subject text of "" is contained in any subject, so only the address and the read mark
		// decide.
		return mailTo(address, "", 30);
	}

	/** Waits for the next mail to the address whose subject holds the text, and returns it. */
	static MimeMessage mailTo(String address, String subject, int seconds) throws Exception {
		// Multiplying by 1000L keeps the deadline in long arithmetic.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			for (MimeMessage m : mail.getReceivedMessages()) {
				// Only the first recipient is compared, and it must equal the address exactly.
				if (m.getAllRecipients()[0].toString().equals(address) && m.getSubject().contains(subject)
						&& m.getHeader("X-Read") == null) {
					// The X-Read mark is what lets a later call skip this message and return the
					// following one to the same address.
					m.setHeader("X-Read", "1");
					return m;
				}
			}
			Thread.sleep(200);
		}
		// Reached only when nothing matched before the deadline.
		throw new AssertionError("no mail to " + address);
	}

	@Test
	public void creatingAndChangingAnIssueNotifiesTheUsersNamed() throws Exception {
		// mNotifyList adds an address beyond the assignee; both must get the creation mail.
		String page = server.post("page", "com.other.SubmitBug", "mSubject", "Printer jam", "mPriority", "1", "mAssignedTo",
				"bob", "mProject", "General", "mDescription", "Paper stuck", "mNotifyList", "watcher@localhost");
		String id = find(page, "Created Issue:</B> (\\d+)");
		assertNotNull(page, id);
		MimeMessage m = mailTo("bob@localhost", "Printer jam", 30);
		assertTrue(GreenMailUtil.getBody(m), GreenMailUtil.getBody(m).contains("Paper stuck"));
		// Taking the watcher's creation mail here means the wait after the update returns the
		// update mail, not this one.
		mailTo("watcher@localhost");

		String form = server.post("page", "com.other.ModifyBug", "bugId", id);
		String stale = find(form, "name=staleDataCheck value=\"(\\d+)\"");
		// The update sends back the form's staleDataCheck number, as a browser save does.
		server.post("page", "com.other.SubmitBug", "mId", id, "staleDataCheck", stale, "mDescription", "Cleared the tray");
		m = mailTo("watcher@localhost");
		assertTrue(GreenMailUtil.getBody(m), GreenMailUtil.getBody(m).contains("Cleared the tray"));
		// The assignee's update mail names who changed the issue in its subject.
		mailTo("bob@localhost", "Printer jam - updated by admin", 30);
	}

	@Test
	public void theTestNotificationPageSendsOne() throws Exception {
		String page = server.get("/?page=com.other.AdminSMTP");
		// The link's query is read from the SMTP page so the test follows it as a user would; the
		// leading "/?" is left out of the capture.
		String link = find(page, "href=\"/\\?([^\"]*page=com.other.AdminTestNotification)\"");
		assertNotNull(page, link);
		page = server.get("/?" + link);
		assertTrue(page, page.contains("127.0.0.1") && page.contains("name=testEmail"));
		// testButton makes the page send its test mail to testEmail.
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
		// Neither EmailPageSetup nor EmailPage gets an issue id, yet the mail must hold the
		// description of the issue viewed just before.
		page = server.get("/?page=com.other.EmailPageSetup");
		assertTrue(page, page.contains("name=\"mNotifyList\""));
		page = server.post("page", "com.other.EmailPage", "mNotifyList", "reader@localhost");
		assertTrue(page, page.contains("The page was sent to: "));
		MimeMessage m = mailTo("reader@localhost");
		assertTrue(GreenMailUtil.getWholeMessage(m), GreenMailUtil.getWholeMessage(m).contains("Almost empty"));
	}

	/** The mail-in settings and one rule: mail from customer.example makes an issue for bob and is answered. */
	static void setUpMailIn() throws Exception {
		// A mailbox for fit@localhost with POP3 login fit and password secret, the account given
		// to AdminMailServer below.
		mail.setUser("fit@localhost", "fit", "secret");
		// the POP3 port is the JVM's mail setting, the server name the tracker's
		System.setProperty("mail.pop3.port", "" + mail.getPop3().getPort());
		// The return message "Thanks"; its FBT-ID is replaced by the issue id, as the mail-in test
		// asserts.
		server.post("page", "com.other.AdminReturn", "action", "add", "add", "Add", "key", "Thanks", "subject", "", "message",
				"We have your mail as issue #FBT-ID.", "htmltemplate", "");
		String page = server.post("page", "com.other.AdminMail", "action", "add", "add", "Add", "key", "Customers", "exp",
				"customer\\.example", "updateByFieldValue", "", "projectList", "General", "priorityList", "2", "RMessageList",
				"Thanks", "complexity", "Simple", "assignSimpleList", "com.other.SingleAssignAlg", "userSimpleList", "bob",
				"mNotifyList", "");
		assertTrue(page, page.contains("Customers"));
		// Stores the POP3 account with the timed check set to 9999.
		page = server.post("page", "com.other.AdminMailServer", "action", "add", "add", "Save", "protocol", "pop3", "hostname",
				"127.0.0.1", "username", "fit", "poppassword", "secret", "mailServerInterval", "9999");
		assertTrue(page, page.contains("value=\"127.0.0.1\""));
	}

	/** Checks the mailbox now, as the mail server page's button does; returns the log it shows (the timed check is set far off). */
	static String checkMail() throws Exception {
		// test=Check in place of add=Save runs the check now and returns its log.
		return server.post("page", "com.other.AdminMailServer", "action", "add", "test", "Check", "protocol", "pop3",
				"hostname", "127.0.0.1", "username", "fit", "poppassword", "secret", "mailServerInterval", "9999");
	}

	@Test
	public void mailInCreatesAnIssueAndAReplyAddsToIt() throws Exception {
		// Sent to the fit mailbox from a customer.example address, so the Customers rule applies.
		GreenMailUtil.sendTextEmail("fit@localhost", "ann@customer.example", "Scanner broken", "It shows E42.",
				mail.getSmtp().getServerSetup());
		String log = checkMail();
		// The log's "Creating [ID: n-" line gives the new issue's id.
		String id = find(log, "Creating \\[ID: (\\d+)-");
		assertNotNull(log, id);
		String page = server.post("page", "com.other.ViewBug", "bugId", id);
		assertTrue(page, page.contains("Scanner broken") && page.contains("It shows E42.") && page.contains("bob [Bob]"));

		// The rule's return message goes back to the sender.
		MimeMessage answer = mailTo("ann@customer.example");
		assertTrue(GreenMailUtil.getBody(answer), GreenMailUtil.getBody(answer).contains("We have your mail as issue " + id));
		// The reply keeps the answer's subject, and the log must then show an update of the same
		// id rather than a new issue.
		GreenMailUtil.sendTextEmail("fit@localhost", "ann@customer.example", "Re: " + answer.getSubject(), "Now E43.",
				mail.getSmtp().getServerSetup());
		log = checkMail();
		assertTrue(log, log.contains("Updating [ID: " + id + "]"));
		assertTrue(server.post("page", "com.other.ViewBug", "bugId", id).contains("Now E43."));
	}

	@Test
	public void mailNoRuleTakesGetsTheReturnMessage() throws Exception {
		// elsewhere.example matches no rule, so the mail makes no issue.
		GreenMailUtil.sendTextEmail("fit@localhost", "eve@elsewhere.example", "Buy now", "Cheap offer.",
				mail.getSmtp().getServerSetup());
		String log = checkMail();
		assertTrue(log, log.contains("Did not match any rules"));
		MimeMessage answer = mailTo("eve@elsewhere.example");
		// The answer's subject is the original one with "Re: " in front.
		assertEquals("Re: Buy now", answer.getSubject());
		assertTrue(GreenMailUtil.getBody(answer), GreenMailUtil.getBody(answer).contains("matched no rule"));
	}

	@Test
	public void aScheduledEventMailsAFiltersList() throws Exception {
		server.post("page", "com.other.SubmitBug", "mSubject", "Lamp flickers", "mPriority", "3", "mAssignedTo", "admin",
				"mProject", "General", "mDescription", "Now and then");
		// A filter with no criteria, named Everything, for the event to mail.
		server.post("page", "com.other.FilterBugs", "mFilterName", "Everything", "SaveFilter", "Save");
		String form = server.get("/?page=com.other.AdminEvent");
		// The filter's id is read from the event form's options rather than assumed.
		String filterId = find(form, "<option value=\"(\\d+)\"[^>]*>Everything");
		// The date format the form shows beside startDate, used below so the start date is written
		// as the server reads it.
		String dateFormat = find(form, "name=startDate value=\"[^\"]*\" size=12> \\(([^)]*)\\)");
		assertNotNull(form, filterId);
		// once, at the start of the next minute
		java.util.Calendar start = java.util.Calendar.getInstance();
		// Example: at 10:59:30 the start becomes 11:00:30, giving startHour 11 and startMin 0; at
		// 23:59:30 the Calendar also moves the date to the next day.
		start.add(java.util.Calendar.MINUTE, 1);
		String page = server.post("page", "com.other.AdminEvent", "action", "add", "add", "Add", "key", "Morning list",
				"startDate", new java.text.SimpleDateFormat(dateFormat).format(start.getTime()), "startHour",
				"" + start.get(java.util.Calendar.HOUR_OF_DAY), "startMin", "" + start.get(java.util.Calendar.MINUTE), "repeat",
				"0", "end", "0", "endAfterRepetitions", "1", "mEmailChecked", "on", "event_sys_fs", filterId, "event_sys_rs", "-1",
				"event_sys_cs", "-1", "mNotifyList", "listener@localhost", "subject", "Morning list", "message", "Open items");
		assertTrue(page, page.contains("Morning list"));
		assertTrue(server.get("/?page=com.other.AdminEventSchedulingLog").contains("Morning list"));
		// 100 seconds covers up to a minute before the event fires plus the time to send.
		MimeMessage m = mailTo("listener@localhost", "Morning list", 100);
		// The mailed list must include the issue created above.
		assertTrue(GreenMailUtil.getWholeMessage(m), GreenMailUtil.getWholeMessage(m).contains("Lamp flickers"));
	}

	@Test
	public void aReplyWithAWrongTagChangesNothing() throws Exception {
		String page = server.post("page", "com.other.SubmitBug", "mSubject", "Door stuck", "mPriority", "2", "mAssignedTo",
				"admin", "mProject", "General", "mDescription", "Will not open");
		String id = find(page, "Created Issue:</B> (\\d+)");
		// The subject names the issue but its tag number is wrong; the sender still matches the
		// Customers rule.
		GreenMailUtil.sendTextEmail("fit@localhost", "mallory@customer.example", "Re: Door stuck [ID-" + id + "-12345]",
				"Status=Closed", mail.getSmtp().getServerSetup());
		String log = checkMail();
		// The log shows an update error for that id, and the sender gets an answer saying so.
		assertTrue(log, log.contains("Update Error [ID: " + id + "]"));
		assertTrue(GreenMailUtil.getBody(mailTo("mallory@customer.example")).contains("no such issue, or the tag is wrong"));
		page = server.post("page", "com.other.ViewBug", "bugId", id);
		// The mail's Status=Closed is neither added to the issue nor applied, so it stays Open.
		assertTrue(page, !page.contains("Status=Closed") && page.contains("Open"));
	}
}
