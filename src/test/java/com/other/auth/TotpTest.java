/*
 * These tests drive a started server over HTTP to check that, with mandTotpAuth set, an admin
 * login is held at a one-time-code step until a correct six-digit code is posted. The class setup
 * logs in once, gets a new secret from the setup page, confirms it and keeps it in a static field.
 * code() then works out the current code from that secret the way an authenticator app does. Tests
 * that change the global properties put mandTotpAuth back in a finally block, so the tests after
 * them still see the code prompt.
 */
package com.other.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.junit.BeforeClass;
import org.junit.Test;

import com.other.ContextManager;
import com.other.FitTestServer;

/** Two-factor sign-in with an authenticator app's codes (TOTP), made mandatory by mandTotpAuth. */
public class TotpTest {

	static FitTestServer server;
	/**
	 * Base32 secret confirmed in start(). Every code() result is derived from it, so no test works
	 * before the class setup has run.
	 */
	static String secret;

	@BeforeClass
	public static void start() throws Exception {
		server = FitTestServer.startInstalled();
		// Set on the live global properties before the first login, so that this login already
		// demands the TOTP step.
		ContextManager.getGlobalProperties(0).put("mandTotpAuth", "1");
		// the first login with no secret yet goes to the setup page
		String page = server.login("admin", "admin");
		assertTrue(page, page.contains("name=authSetup"));
		String sid = sid(page);
		String json = server.post("sessionId", sid, "page", "com.other.auth.TotpAuthenticator", "authSetup", "1");
		// Takes the secret out of the JSON reply, written in the Base32 alphabet of letters A to Z
		// and digits 2 to 7.
		Matcher m = Pattern.compile("\"secret\": \"([A-Z2-7]+)\"").matcher(json);
		assertTrue(json, m.find());
		secret = m.group(1);
		// Confirming the same secret stores it for admin, so later logins ask for authCode instead
		// of showing setup.
		json = server.post("sessionId", sid, "page", "com.other.auth.TotpAuthenticator", "authConfirm", "1", "authSecret", secret);
		assertTrue(json, json.contains("\"OK\""));
	}

	static String sid(String page) {
		// Session ids may be negative, hence the optional minus sign. With no match an empty id is
		// returned rather than failing here.
		Matcher m = Pattern.compile("name=sessionId value=\"(-?[0-9]+)\"").matcher(page);
		return m.find() ? m.group(1) : "";
	}

	/** The app's code now (RFC 6238: HMAC-SHA1 over the 30-second step, 6 digits). */
	static String code() throws Exception {
		// When fewer than four seconds of the 30-second step remain (second 27, 28 or 29), it
		// sleeps 4 seconds. For example, at second 28 it wakes at second 2 of the next step, so
		// the code is still valid when posted.
		if (System.currentTimeMillis() / 1000 % 30 > 26) Thread.sleep(4000);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
		// The counter is Unix seconds divided by 30, written as an 8-byte big-endian long, which
		// is ByteBuffer's default order.
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 1000 / 30).array());
		// The low 4 bits of the last HMAC byte give an offset from 0 to 15. The 20-byte SHA-1
		// output always has four bytes from there.
		int o = h[h.length - 1] & 15;
		// Clears the sign bit, keeps the last six digits and zero-pads them, so 1234 becomes
		// "001234".
		return String.format("%06d", (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1000000);
	}

	static boolean signedIn(String sid) throws Exception {
		String page = server.get("/?sessionId=" + sid + "&page=com.other.auth.TotpAuthenticatorSetup");
		// Signed in means the setup page is served with its form and not the login form.
		return page.contains("name=authSetup") && !page.contains("name=login");
	}

	@Test
	public void userTurnsItOnForHimselfWhereTheServerAllowsIt() throws Exception {
		java.util.Properties props = ContextManager.getGlobalProperties(0);
		props.remove("mandTotpAuth");
		// Without the mandatory flag and with this one set, TOTP is something each user turns on.
		// That is why the first login shows no code prompt.
		props.put("totpAuthenticationEnabled", "1");
		try {
			String page = server.login("admin", "admin");
			assertFalse(page, page.contains("name=authCode"));
			String sid = sid(page);
			// Edit Profile links the setup page
			page = server.get("/?sessionId=" + sid + "&page=com.other.EditProfile&key=admin");
			assertTrue(page, page.contains("&page=com.other.auth.TotpAuthenticatorSetup\""));
			page = server.get("/?sessionId=" + sid + "&page=com.other.auth.TotpAuthenticatorSetup");
			assertTrue(page, page.contains(">Enabled<") && page.contains("name=authConfirm"));
			// Reuses the secret from start() so that code() still matches it in the following
			// tests.
			String json = server.post("sessionId", sid, "page", "com.other.auth.TotpAuthenticator", "authConfirm", "1", "authSecret", secret);
			assertTrue(json, json.contains("\"OK\""));
			// on for him now (and stored): the next login asks for the code
			assertTrue(server.login("admin", "admin").contains("name=authCode"));
			// The setting must also reach the user file U1.use as a TotpAuthEnabled line ending in
			// CRLF.
			assertTrue(java.nio.file.Files.readString(new java.io.File(server.dir, "U1.use").toPath()).contains("\nTotpAuthEnabled\r\n"));
		} finally {
			props.put("mandTotpAuth", "1");
			props.remove("totpAuthenticationEnabled");
		}
	}

	@Test
	public void loginAsksForTheCodeAndAcceptsTheRightOne() throws Exception {
		String page = server.login("admin", "admin");
		assertTrue(page, page.contains("name=authCode"));
		String sid = sid(page);
		page = server.post("sessionId", sid, "page", "com.other.auth.TotpAuthenticator", "authCode", code());
		assertFalse(page, page.contains("name=login"));
		assertTrue(signedIn(sid));
	}

	@Test
	public void wrongCodeIsRefused() throws Exception {
		String sid = sid(server.login("admin", "admin"));
		// Picks a code that cannot be the current one.
		String page = server.post("sessionId", sid, "page", "com.other.auth.TotpAuthenticator", "authCode", "000000".equals(code()) ? "111111" : "000000");
		assertTrue(page, page.contains("name=login") && page.contains("Incorrect code"));
		assertFalse(signedIn(sid));
	}

	@Test
	public void securityQuestionSetUpAtFirstLoginThenAnsweredAsTyped() throws Exception {
		String sid = sid(server.login("admin", "admin"));
		// Passes the TOTP step first so the admin session may add the user asker.
		server.post("sessionId", sid, "page", "com.other.auth.TotpAuthenticator", "authCode", code());
		server.post("sessionId", sid, "page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "asker", "value", "pw",
				"confirm", "pw", "userType", "normal");
		java.util.Properties props = ContextManager.getGlobalProperties(0);
		props.remove("mandTotpAuth");
		// Swaps the mandatory TOTP step for a mandatory security question, for this test only.
		props.put("mandSecurityQuestionAuth", "1");
		try {
			// the first login, with no question nor answer yet, goes to the setup page
			String page = server.login("asker", "pw");
			assertTrue(page, page.contains("name=securityAnswer"));
			// saved with no question, the answer is asked for; setup keeps the answer's letters, digits and spaces
			page = server.post("sessionId", sid(page), "page", "com.other.auth.SecurityQuestionAuthenticatorSetup",
					"securityQuestion", "", "securityAnswer", " Mr. Whiskers! ", "saveSecurityQuestionAuth", "Save");
			assertTrue(page, page.contains("name=authCode"));
			page = server.post("sessionId", sid(page), "page", "com.other.auth.SecurityQuestionAuthenticator", "authCode", " Mr. Whiskers! ");
			assertFalse(page, page.contains("name=login"));
		} finally {
			props.put("mandTotpAuth", "1");
			props.remove("mandSecurityQuestionAuth");
		}
	}

	@Test
	public void otherPagesWaitForTheCode() throws Exception {
		String sid = sid(server.login("admin", "admin"));
		String page = server.get("/?sessionId=" + sid + "&page=com.other.EditProfile");
		assertTrue(page, page.contains("name=authCode"));
		// the secret cannot be cleared or replaced before the code is given
		page = server.post("sessionId", sid, "page", "com.other.auth.TotpAuthenticator", "authClear", "1");
		// The clear request on a session that has not passed the code gets an error page.
		assertTrue(page, page.contains("Error"));
	}
}
