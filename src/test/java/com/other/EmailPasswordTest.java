/*
 * Starts a GreenMail SMTP server on a free local port, then an installed program whose server
 * settings point its mail at that port with the e-mail password switch on. Each test posts a login
 * id to the EmailPassword page and checks the reply. The first reads the mailed password and logs
 * in with it. The others check that a login with no address, or no such login, gets an error
 * instead. GreenMail runs for the whole class and stops after the last test.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** "Forgot your password?": a new password is mailed through the SMTP server of the settings. */
public class EmailPasswordTest {

	static FitTestServer server;
	static GreenMail smtp;

	@BeforeClass
	public static void startServers() throws Exception {
		int port;
		// Port 0 lets the system choose a free port; the socket closes at once so GreenMail can
		// bind the same number.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		server = FitTestServer.startInstalled();
		// the settings an administrator makes: the mail server and the "e-mail password" switch
		ConfigInfo ci = ContextManager.getConfigInfo(0);
		// The SERVER table is changed and written back whole, and setGlobalProperties is called
		// before any page is requested.
		Hashtable h = ci.getHashtable(ConfigInfo.SERVER);
		h.put("smtpserver", "127.0.0.1");
		h.put("smtpPortOverride", "" + port);
		h.put("emailPassword", "1");
		ci.updateHashtable(ConfigInfo.SERVER, h);
		ContextManager.getInstance().setGlobalProperties();
	}

	@AfterClass
	public static void stopSmtp() {
		smtp.stop();
	}

	@Test
	public void mailsANewPasswordThatLogsIn() throws Exception {
		String login = server.get("/");
		assertTrue(login, login.contains("page=com.other.EmailPassword"));
		String form = server.get("/?page=com.other.EmailPassword");
		assertTrue(form, form.contains("name=loginId"));
		String page = server.post("page", "com.other.EmailPassword", "loginId", "admin");
		assertTrue(page, page.contains("New Password Being Sent By Email"));
		// Up to 30 seconds for exactly one message, since the reply page can come before the mail.
		assertTrue(smtp.waitForIncomingEmail(30000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
		// \S+ takes the password up to the first whitespace.
		Matcher m = Pattern.compile("is now: (\\S+)").matcher(GreenMailUtil.getBody(mail));
		assertTrue(GreenMailUtil.getBody(mail), m.find());
		// The old password failing shows the password was replaced, not just mailed.
		assertTrue(server.login("admin", "admin").contains("Invalid login or password."));
		assertTrue(server.login("admin", m.group(1)).contains("id=mainMenuTable"));
	}

	@Test
	public void userWithNoAddressKeepsHisPassword() throws Exception {
		// The empty string is Carol's e-mail address, so the page has nowhere to send a password.
		AdminUsers.addUser(new Request(), ContextManager.getConfigInfo(0).getHashtable(ConfigInfo.USERS), "carol", "carol1",
				"Carol", "", "normal", null, null, ContextManager.getBugManager(0));
		String page = server.post("page", "com.other.EmailPassword", "loginId", "carol");
		assertTrue(page, page.contains("No valid email set up for this user."));
		assertTrue(server.login("carol", "carol1").contains("id=mainMenuTable"));
	}

	@Test
	public void unknownLoginGetsAnError() throws Exception {
		String page = server.post("page", "com.other.EmailPassword", "loginId", "nobody");
		assertTrue(page, page.contains("No such login"));
	}
}
