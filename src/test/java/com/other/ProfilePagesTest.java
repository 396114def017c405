/*
 * Builds the server folder by hand before starting: server.cfg names tracks 1 and 2, and each
 * track gets users.cfg and user profile files. The tests run in name order and share the static
 * page. post() takes its session id from the last page held, so a test continues the session left
 * by the one before unless it logs in again. t2 and t3 rely on the admin session from t1, and t6
 * logs pat in with the password set in t4.
 */
package com.other;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pages of a logged-in user: profile, language, switching tracks, the forced password reset,
 * and creating a login from the login page. Three tracks: admin is in tracks 0 and 1, pat only in
 * track 0, track 2 has neither.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfilePagesTest {

	static FitTestServer server;
	/**
	 * Starts empty, so a post before any page carries an empty session id.
	 */
	static String page = "";

	@BeforeClass
	public static void startServer() throws Exception {
		Properties cfg = FitTestServer.installedServerCfg();
		cfg.put("Context1Title", "Second");
		cfg.put("Context2Title", "Third");
		FitTestServer.prepareFolder(cfg);
		// users.cfg as the program writes it (its first line is a sort order)
		String admin = "SORTORDER,1\nadmin," + Login.getEncryptedPassword("admin") + "||admin\n";
		String pat = "pat," + Login.getEncryptedPassword("pat") + "\n";
		write("users.cfg", admin + pat);
		// Track 1 lists admin alone, which gives admin a second track.
		write("data1/users.cfg", admin);
		// a user without a stored profile is dropped at start: the profiles, as the program stores them
		write("U1.use", profile("admin"));
		write("U2.use", profile("pat"));
		write("UCount", "2");
		write("data1/U1.use", profile("admin"));
		// Each UCount matches the number of U*.use files written for its track: two in track 0,
		// one in track 1.
		write("data1/UCount", "1");
		// Track 2 has only the sort-order line and no users, so admin is refused there.
		write("data2/users.cfg", "SORTORDER,1\n");
		server = FitTestServer.startInFolder();
	}

	static void write(String name, String text) throws Exception {
		File f = new File(System.getProperty("user.dir"), name);
		// Creates data1 and data2 when they are not there yet.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	/** A user profile file: login, e-mail, font size, columns. */
	static String profile(String login) {
		// Lines are separated by CRLF, with the e-mail line left empty; e.g. profile("pat") gives
		// "LoginId: pat", "", "100", "1 2 3".
		return "LoginId: " + login + "\r\n\r\n100\r\n1 2 3\r\n";
	}

	/** A server setting, as the admin pages store it. */
	static void setServerProperty(String key, String value) throws Exception {
		ConfigInfo ci = ContextManager.getConfigInfo(0);
		Hashtable h = ci.getHashtable(ConfigInfo.SERVER);
		h.put(key, value);
		// The changed table is written back before the global properties are rebuilt from it, so
		// the new value is seen at once.
		ci.updateHashtable(ConfigInfo.SERVER, h);
		ContextManager.getInstance().setGlobalProperties();
	}

	static String sessionId(String html) {
		// Matches a link's sessionId=123 and a hidden field's sessionId value="123".
		Matcher m = Pattern.compile("sessionId(?:=| value=\")(-?[0-9]+)").matcher(html);
		return m.find() ? m.group(1) : "";
	}

	/** Posts a form of the last page (its session id with it), as a browser does. */
	static String post(String... nameValues) throws Exception {
		String[] all = new String[nameValues.length + 2];
		all[0] = "sessionId";
		all[1] = sessionId(page);
		System.arraycopy(nameValues, 0, all, 2, nameValues.length);
		// The answer becomes the page the next post takes its session from.
		page = server.post(all);
		return page;
	}

	@Test
	public void t1_editProfileStoresTheName() throws Exception {
		page = server.login("admin", "admin");
		assertTrue(page, page.contains("page=com.other.EditProfile&key=admin"));
		post("page", "com.other.EditProfile", "key", "admin");
		assertTrue(page, page.contains("name=changeUserInfo"));
		post("page", "com.other.EditProfile", "key", "admin", "userTag", "Ada Admin", "changeUserInfo", "1");
		assertTrue(page, page.contains("Updated."));
		assertTrue(page, page.contains("value=\"Ada Admin\""));
	}

	@Test
	public void t2_changeLanguageReturnsToTheLastPage() throws Exception {
		post("page", "com.other.MainMenu");
		post("page", "com.other.ChangeLanguage");
		// Without a lang value the page shows this message instead of switching.
		assertTrue(page, page.contains("Language links must be enabled"));
		post("page", "com.other.ChangeLanguage", "lang", "lang");
		// After switching, the user is sent back to the last page, the main menu.
		assertTrue(page, page.contains("id=mainMenuTable"));
		assertTrue(ContextManager.getBugManager(0).getUserProfile("admin").mLanguage.equals("lang"));
	}

	@Test
	public void t3_switchContextToAnotherTrackAndNotToAForeignOne() throws Exception {
		post("page", "com.other.MainMenu");
		// Track 1 is offered under its title; Third is absent because admin is not in track 2.
		assertTrue(page, page.contains("page=com.other.SwitchContext&CONTEXT=1\">Second"));
		assertFalse(page, page.contains("Third"));
		post("page", "com.other.SwitchContext", "CONTEXT", "1");
		assertTrue(page, page.contains("id=mainMenuTable"));
		// The main menu's links now carry CONTEXT=1.
		assertTrue(page, page.contains("CONTEXT=1&page=com.other.MainMenu"));
		post("page", "com.other.SwitchContext", "CONTEXT", "2");
		assertTrue(page, page.contains("you do not have permission to access the specified track"));
	}

	@Test
	public void t4_resetPasswordIsForcedWhenTheDaysHavePassed() throws Exception {
		// With the days set, pat is forced to reset on login and on any other page.
		setServerProperty("daysBeforePasswordChange", "30");
		try {
			page = server.login("pat", "pat");
			assertTrue(page, page.contains("You Must Reset Your Password"));
			post("page", "com.other.MainMenu");
			assertTrue(page, page.contains("You Must Reset Your Password"));
			post("page", "com.other.EditProfile", "key", "pat", "value", "new1", "value2", "new1", "changePassword", "1");
			assertTrue(page, page.contains("The password is changed."));
			post("page", "com.other.MainMenu");
			assertTrue(page, page.contains("id=mainMenuTable"));
		} finally {
			// Reset in finally, so a failing assertion does not force resets on later logins.
			setServerProperty("daysBeforePasswordChange", "0");
		}
		assertTrue(server.login("pat", "new1").contains("id=mainMenuTable"));
	}

	@Test
	public void t5_createUserFromLoginPage() throws Exception {
		page = server.get("/?page=com.other.CreateUserFromLogin");
		// Off by default.
		assertTrue(page, page.contains("This feature is not turned on."));
		setServerProperty("createUserFromLoginPage", "1");
		// The group's flag is set in memory as well.
		ContextManager.getBugManager(0).getGroup(Group.MASTERGROUP).mCreateUserFromLoginPage = true;
		page = server.get("/?page=com.other.CreateUserFromLogin");
		Matcher img = Pattern.compile("src=\"([^\"]*captcha[0-9]+\\.jpg)\"").matcher(page);
		assertTrue(page, img.find());
		// The picture link is fetched and returns a body of more than 100 characters.
		assertTrue(server.get(img.group(1)).length() > 100);
		String[] form = { "page", "com.other.CreateUserFromLogin", "loginId", "newbie", "password", "pw",
				"passwordconfirm", "pw", "email", "newbie@localhost", "groupName", Group.MASTERGROUP, "captcha", "wrong" };
		post(form);
		assertTrue(page, page.contains("The text does not match the picture."));
		// The wrong text creates no login.
		assertFalse(server.login("newbie", "pw").contains("id=mainMenuTable"));
		// the right text: the one the session holds for the picture
		page = server.get("/?page=com.other.CreateUserFromLogin");
		// The new GET makes a new session, so the expected text is read from that session's
		// Captcha entry and put in the form's last slot.
		form[form.length - 1] = (String) ((Hashtable) SessionTable.mSessionTable.get(sessionId(page))).get("Captcha");
		// post() sends the id of the page just fetched, the session holding that captcha.
		post(form);
		assertTrue(page, page.contains("value=\"newbie\""));
		assertTrue(server.login("newbie", "pw").contains("id=mainMenuTable"));
	}

	@Test
	public void t6_aUserCannotChangeTheirOwnGroups() throws Exception {
		page = server.login("admin", "admin");
		// Group created as admin; pat then tries to join it.
		post("page", "com.other.AdminGroup", "action", "add", "add", "Add", "key", "Managers");
		// pat's password from t4.
		page = server.login("pat", "new1");
		post("page", "com.other.EditProfile", "key", "pat", "changeGroup", "1", "groupName", "Managers");
		// pat's groups are unchanged after posting changeGroup for herself.
		assertFalse(ContextManager.getBugManager(0).getUserProfile("pat").getGroups().contains("Managers"));
	}
}
