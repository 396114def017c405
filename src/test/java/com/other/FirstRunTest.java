/*
 * Drives a first install end to end through one server in an empty folder, each test going on from
 * the page and session the test before it left. The static page holds the last HTML received; post
 * reads the session id out of it and sends it first, so FitTestServer.post adds no session of its
 * own. The tests pass only in name order, which the class annotation fixes: t2 finishes the
 * install that t1 leaves on its users step, t4 logs in for t5, and t6 needs the password t5 set.
 */
package com.other;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first run, as a new user goes through it: the install wizard in an empty folder, log in,
 * the main menu, change the password, log out and log in with the new password.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstRunTest {

	/**
	 * One server for the whole class, so every test talks to the same process and folder.
	 */
	static FitTestServer server;
	/**
	 * The last page a post returned; tests assert on it, and the next post takes its session from
	 * it.
	 */
	static String page;

	@BeforeClass
	public static void startServer() throws Exception {
		// With a null server.cfg the folder holds only fit.jar, so the server opens on the install
		// wizard.
		server = FitTestServer.start(null);
		page = server.get("/");
	}

	/** The session id the last page carries in its forms and links. */
	static String sessionId(String html) {
		// Accepts both forms a page uses, a link query such as sessionId=123 and a hidden field
		// such as sessionId value="123"; the optional minus lets negative ids through, and the
		// first match wins.
		Matcher m = Pattern.compile("sessionId(?:=| value=\")(-?[0-9]+)").matcher(html);
		return m.find() ? m.group(1) : "";
	}

	/** Posts a form of the last page (its session id with it), as a browser does. */
	static String post(String... nameValues) throws Exception {
		// Two extra slots put the session pair in front of the caller's pairs, e.g. ("page", "X")
		// becomes ("sessionId", id, "page", "X").
		String[] all = new String[nameValues.length + 2];
		all[0] = "sessionId";
		all[1] = sessionId(page);
		System.arraycopy(nameValues, 0, all, 2, nameValues.length);
		// Storing the reply in page chains the tests: the next post uses this page's session.
		page = server.post(all);
		return page;
	}

	@Test
	public void t1_wizardStaysWhenThePasswordsDiffer() throws Exception {
		assertTrue(page, page.contains("issuetracktemplate.jar"));
		assertTrue(page, page.contains("com.other.FitInstallTemplate"));
		post("page", "com.other.FitInstallTemplate", "template", "issuetracktemplate.jar");
		assertTrue(page, page.contains("name=retype1"));
		// key1, password1 and retype1 fill the first user row; "one" and "two" differ, so the step
		// must be refused.
		post("page", "com.other.FitInstallUsers", "key1", "boss", "password1", "one", "retype1", "two");
		assertTrue(page, page.contains("The two passwords differ."));
		assertTrue(page, page.contains("value=\"com.other.FitInstallUsers\""));
		// Passes when users.cfg is missing or lacks the login, so the refused step wrote no user.
		assertFalse(new File(server.dir, "users.cfg").exists()
				&& new String(Files.readAllBytes(new File(server.dir, "users.cfg").toPath())).contains("boss"));
	}

	@Test
	public void t2_wizardInstallsTheTrack() throws Exception {
		// The same step again with matching passwords; page is still the users step t1 left, so
		// its session carries on.
		post("page", "com.other.FitInstallUsers", "key1", "boss", "password1", "first", "retype1", "first",
				"usertag1", "The Boss", "emailAddress1", "boss@localhost");
		assertTrue(page, page.contains("issuetracktemplate.jar"));
		assertTrue(page, page.contains("value=\"com.other.FitInstallFinal\""));
		post("page", "com.other.FitInstallFinal", "usertag1", "The Boss", "emailAddress1", "boss@localhost");
		assertTrue(page, page.contains("value=\"com.other.Login\""));
		// The final step must have written the template and the default style into server.cfg.
		String cfg = new String(Files.readAllBytes(new File(server.dir, "server.cfg").toPath()));
		assertTrue(cfg, cfg.contains("styleName=stylesheets/megaNav/blueNav.css"));
		assertTrue(cfg, cfg.contains("Context0TemplateFile=issuetracktemplate.jar"));
		assertTrue(server.get("/stylesheets/megaNav/blueNav.css").contains(".templatetitle"));
		// the install is over: its last step is refused now
		String again = server.post("page", "com.other.FitInstallFinal", "key1", "other", "password1", "x");
		// The reply goes to again, not page, so t3 still posts with the session of the login page
		// reached above.
		assertTrue(again, again.contains("Installation has already been completed"));
	}

	@Test
	public void t3_loginRefusesAWrongPasswordAndAnUnknownUser() throws Exception {
		// Both attempts must give the same message, so the page does not tell an unknown login
		// from a wrong password.
		post("page", "com.other.Login", "login", "boss", "password", "wrong");
		assertTrue(page, page.contains("Invalid login or password."));
		post("page", "com.other.Login", "login", "nobody", "password", "first");
		assertTrue(page, page.contains("Invalid login or password."));
	}

	@Test
	public void t4_loginShowsTheMainMenu() throws Exception {
		post("page", "com.other.Login", "login", "boss", "password", "first");
		assertTrue(page, page.contains("Main Menu"));
		assertTrue(page, page.contains("id=mainMenuTable"));
		assertTrue(page, page.contains("page=com.other.Logout"));
		assertFalse(page, page.contains("<SUB "));
		// the session lives on: the next page is still the logged-in one
		post("page", "com.other.MainMenu");
		// Posting MainMenu with the login page's session proves the login bound that session.
		assertTrue(page, page.contains("id=mainMenuTable"));
	}

	@Test
	public void t5_changePasswordThenLogOutAndInWithTheNewOne() throws Exception {
		// Starts logged in, from the login at the end of t4.
		post("page", "com.other.ChangePassword");
		assertTrue(page, page.contains("value=\"com.other.ChangePasswordResult\""));
		// key names the user; value and value2 are the new password and its repeat.
		post("page", "com.other.ChangePasswordResult", "key", "boss", "value", "second", "value2", "second");
		assertTrue(page, page.contains("The password is changed."));
		post("page", "com.other.Logout");
		assertTrue(page, page.contains("value=\"com.other.Login\""));
		// After logout the main menu asks for a login instead of showing.
		post("page", "com.other.MainMenu");
		assertTrue(page, page.contains("Please log in."));
		// The old password "first" must now be refused.
		post("page", "com.other.Login", "login", "boss", "password", "first");
		assertTrue(page, page.contains("Invalid login or password."));
		post("page", "com.other.Login", "login", "boss", "password", "second");
		assertTrue(page, page.contains("id=mainMenuTable"));
	}

	@Test
	public void t6_changePasswordRefusesDifferingPasswords() throws Exception {
		// "third" and "thirds" differ; this starts logged in from t5's last login.
		post("page", "com.other.ChangePasswordResult", "key", "boss", "value", "third", "value2", "thirds");
		assertTrue(page, page.contains("The two passwords differ."));
		post("page", "com.other.Logout");
		// Logging in with "second" proves the refused change left the password as t5 set it.
		post("page", "com.other.Login", "login", "boss", "password", "second");
		assertTrue(page, page.contains("id=mainMenuTable"));
	}
}
