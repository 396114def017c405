/*
 * Tests the admin pages of a running test server by posting the same name and value pairs their
 * HTML forms send, then checks both the returned page and the configuration read back from server
 * memory through ContextManager. One server and one admin session are set up once before any test
 * and shared by all of them. State left by one test stays in place for the next, so most tests use
 * names of their own. The post helper puts the admin's session in front of each form. Tests that
 * act as another login call server.post with that login's session. Most assertions pass the page
 * as the message, so a failure shows what the server answered.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The admin pages, posted as their forms post them, with admin/admin logged in. */
public class AdminPagesTest {

	/**
	 * Shared by every test; it is started once in startServer and is not stopped in this class.
	 */
	static FitTestServer server;
	/**
	 * The admin's session id, or an empty string if the login reply held none; every post call
	 * sends it first.
	 */
	static String session;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server must be running before login, since login goes through it.
		server = FitTestServer.startInstalled();
		session = login("admin", "admin");
		// the spell check reads its word list from the working folder, where the build puts it beside fit.jar
		Files.copy(new File(new File(System.getProperty("fit.jar")).getParentFile(), "file.dic").toPath(),
				new File(server.dir, "file.dic").toPath());
	}

	/** Logs in and returns the session id the pages carry in their links and forms. */
	static String login(String login, String password) throws Exception {
		// Takes the first sessionId=digits found in the login reply, and the pattern also accepts
		// a leading minus sign; a link holding sessionId=-42 gives "-42".
		Matcher m = Pattern.compile("sessionId=(-?\\d+)").matcher(server.login(login, password));
		// An empty string stands for a failed login, so callers test its length instead of
		// catching an exception.
		return m.find() ? m.group(1) : "";
	}

	/** Posts a form of the admin's session. */
	static String post(String... nameValues) throws Exception {
		// Two extra slots hold the sessionId pair, which goes first, and the caller's pairs follow
		// in order; three pairs (six strings) become eight.
		String[] all = new String[nameValues.length + 2];
		all[0] = "sessionId";
		all[1] = session;
		System.arraycopy(nameValues, 0, all, 2, nameValues.length);
		return server.post(all);
	}

	/**
	 * Reads a named configuration table of the given track straight from server memory, so asserts
	 * see what the page stored rather than what it displayed.
	 */
	static Hashtable table(int context, String name) {
		return ContextManager.getConfigInfo(context).getHashtable(name);
	}

	@Test
	public void addsUsersInANewGroupAndRefusesATakenLogin() throws Exception {
		// The group must exist before users are put in it.
		post("page", "com.other.AdminGroup", "action", "add", "add", "Add", "key", "Testers");
		post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "alice", "value", "pw1", "confirm", "pw1",
				"userType", "normal", "groupName", "Testers");
		post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "bob", "value", "pw2", "confirm", "pw2",
				"userType", "normal", "groupName", "Testers");
		// carol is sent with no group name, so only alice and bob are later checked for membership
		// in Testers.
		String page = post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "carol", "value", "pw3",
				"confirm", "pw3", "userType", "readonly");
		assertTrue(page, page.contains("carol"));
		// Keeps alice's stored entry so the duplicate add below can be shown to leave it
		// unchanged.
		Object alice = table(0, ConfigInfo.USERS).get("alice");
		// The same login again, with a new password and type, must be refused.
		post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "alice", "value", "other", "confirm",
				"other", "userType", "admin");

		assertEquals(alice, table(0, ConfigInfo.USERS).get("alice"));
		// Stored user values end with "||" and the user type, so carol's type is checked as a
		// suffix.
		assertTrue(((String) table(0, ConfigInfo.USERS).get("carol")).endsWith("||readonly"));
		BugManager bm = ContextManager.getBugManager(0);
		assertTrue(bm.getUserProfile("alice").mGroupName.contains("Testers"));
		assertTrue(bm.getUserProfile("bob").mGroupName.contains("Testers"));
		// The first password still logs alice in, while the one from the refused add does not.
		assertFalse(login("alice", "pw1").length() == 0);
		assertTrue(server.login("alice", "other").contains("Invalid login"));
	}

	@Test
	public void refusesAUserWhosePasswordsDiffer() throws Exception {
		// The value and confirm fields differ, so the page reports it and no entry for dave is
		// stored.
		String page = post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "dave", "value", "a",
				"confirm", "b");
		assertTrue(page, page.contains("The password and its confirmation differ."));
		assertEquals(null, table(0, ConfigInfo.USERS).get("dave"));
	}

	@Test
	public void aNormalUserGetsNoAdminPage() throws Exception {
		// No userType is sent, and the test expects erin to end up without admin rights.
		post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "erin", "value", "pw", "confirm", "pw");
		String erin = login("erin", "pw");
		// Posted with erin's own session, not the admin's, so it is the page's permission check
		// that is tested.
		String page = server.post("sessionId", erin, "page", "com.other.AdminOne", "category", "status", "action", "add",
				"add", "Add", "key", "ByErin");
		assertTrue(page, page.contains("You do not have permission to view this page."));
		assertFalse(table(0, ConfigInfo.STATUS).containsKey("ByErin"));
	}

	@Test
	public void addsACustomFieldAndAStatus() throws Exception {
		// The type number posted is read back unchanged as the field's mType.
		String page = post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Severity", "type", "1");
		assertTrue(page, page.contains("Severity"));
		assertEquals(1, ContextManager.getBugManager(0).getField("Severity").mType);
		// AdminOne edits the simple list chosen by category, here the status list.
		page = post("page", "com.other.AdminOne", "category", "status", "action", "add", "add", "Add", "key", "Verified");
		assertTrue(page, page.contains("Verified"));
		assertTrue(table(0, ConfigInfo.STATUS).containsKey("Verified"));
	}

	@Test
	public void refusesACustomFieldNameThatIsTakenAndStoresNothing() throws Exception {
		post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Component", "type", "1");
		BugManager bm = ContextManager.getBugManager(0);
		// Counting the .fld files in the bug directory before and after the second add shows that
		// the refused add wrote none.
		File dir = new File(bm.getBugDirectory());
		int stored = dir.list((d, n) -> n.endsWith(".fld")).length;
		// A second add under the same key with another type must be refused and leave the type
		// posted first.
		String page = post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Component", "type", "4");
		assertTrue(page, page.contains("A custom field with that name already exists."));
		assertEquals(stored, dir.list((d, n) -> n.endsWith(".fld")).length);
		assertEquals(1, bm.getField("Component").mType);
	}

	@Test
	public void aDateFieldEditedWithoutTheTimeBoxLosesTheTime() throws Exception {
		post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Deadline", "type", "5", "dateTime", "on");
		BugManager bm = ContextManager.getBugManager(0);
		assertTrue(bm.getField("Deadline").mDateTime);
		// Opening the edit form and then saving without the dateTime name is how a browser posts
		// an unchecked checkbox: the name is simply absent.
		post("page", "com.other.AdminField", "action", "edit", "key", "Deadline");
		post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Deadline", "type", "5");
		assertFalse(bm.getField("Deadline").mDateTime);
	}

	@Test
	public void savesThePrioritiesWhenTheirListHasARowWithoutANumber() throws Exception {
		// Copied before posting so the old names stay at hand after the page replaces the table.
		Hashtable before = new Hashtable(table(0, ConfigInfo.PRIORITY));
		// Sorted keys give the numbers column a fixed order that the names column follows row by
		// row.
		Vector keys = new Vector(new java.util.TreeSet(before.keySet()));
		String numbers = "", names = "";
		// Builds two parallel CRLF lists with one number and one name per row; row "1" is renamed
		// Blocker and the other rows keep their names.
		for (Object k : keys) {
			numbers += k + "\r\n";
			names += ("1".equals(k) ? "Blocker" : before.get(k)) + "\r\n";
		}
		// The names list has one row more than the numbers list, Urgent with no number; the save
		// must still succeed, rename row 1 and leave the count of priorities unchanged.
		String page = post("page", "com.other.AdminDefaultTranslations", "category", ConfigInfo.PRIORITY, "action", "add",
				"list-val", numbers, "list-lang", names + "Urgent\r\n");
		assertTrue(page, page.contains("<b>Changes Saved</b>"));
		assertEquals("Blocker", table(0, ConfigInfo.PRIORITY).get("1"));
		assertEquals(keys.size(), table(0, ConfigInfo.PRIORITY).size());
	}

	@Test
	public void reordersTheIssueForm() throws Exception {
		// The load order vector of the field order table; the entries the test calls status ("5")
		// and priority ("6") are expected to sit next to each other, 6 right after 5.
		Vector order = ((DropdownHashtable) table(0, ConfigInfo.FIELDORDER)).getLoadOrder();
		int status = order.indexOf("5");
		int priority = order.indexOf("6");
		assertEquals(status + 1, priority);
		// Moving key 6 up swaps it with the entry before it, so afterwards 6 sits just before 5.
		post("page", "com.other.AdminFieldOrder", "action", "moveup", "key", "6");
		order = ((DropdownHashtable) table(0, ConfigInfo.FIELDORDER)).getLoadOrder();
		assertEquals(order.indexOf("6") + 1, order.indexOf("5"));
	}

	/** A project, a text field and a workflow rule on a change to the status; gives the field's id. */
	int fieldAndRule(String fieldName, String rule, String status) throws Exception {
		post("page", "com.other.AdminProject", "action", "add", "add", "Add", "key", "General");
		post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", fieldName, "type", "1");
		post("page", "com.other.AdminWorkflow", "action", "add", "category", "workflow", "add", "Save", "key", rule);
		// Makes the rule fire on a normal change into the given status.
		post("page", "com.other.AdminWorkflowDef", "wfName", rule, "topSaveDef", "Save", "mStatus", status,
				"wfNormalChange", "on");
		return ContextManager.getBugManager(0).getField(fieldName).mId;
	}

	static long newestId(BugManager bm) {
		// Highest mId among all issues, or 0 when the list is empty; tests use it right after a
		// submit to find the issue just made.
		long id = 0;
		for (Object o : bm.getBugList().values()) {
			id = Math.max(id, ((BugStruct) o).mId);
		}
		return id;
	}

	@Test
	public void enforcesAWorkflowRuleThatNeedsAFieldToClose() throws Exception {
		int field = fieldAndRule("RootCause", "NeedRootCause", "Closed");
		// On this page a field is named by its id plus 100, so field id 7 is sent as mSp-field107;
		// NotNull is the requirement, shown back as "Not blank".
		String page = post("page", "com.other.AdminWorkflowPostRequirement", "wfName", "NeedRootCause",
				"topSavePostRequirement", "Save", "mSp-field" + (field + 100), "NotNull");
		assertTrue(page, page.contains("Not blank = [RootCause]"));

		BugManager bm = ContextManager.getBugManager(0);
		int before = bm.getBugList().size();
		// mId -1 submits a new issue; the list size growing by one confirms it.
		post("page", "com.other.SubmitBug", "mId", "-1", "mSubject", "Printer jams", "mDescription", "It jams");
		assertEquals(before + 1, bm.getBugList().size());
		long id = newestId(bm);
		// Closing without the required field is refused, so the issue stays Open.
		post("page", "com.other.SubmitBug", "mId", "" + id, "mStatus", "Closed", "mDescription", "closing");
		assertEquals("Open", bm.getBugFromBugTable(id).mCurrentStatus);
		// The issue form names the field "field" plus its id, without the 100 offset used on the
		// admin page.
		post("page", "com.other.SubmitBug", "mId", "" + id, "mStatus", "Closed", "mDescription", "closing",
				"field" + field, "worn roller");
		assertEquals("Closed", bm.getBugFromBugTable(id).mCurrentStatus);
	}

	@Test
	public void aWorkflowFormulaTakesAFieldWithAQuoteAsText() throws Exception {
		int field = fieldAndRule("Shout", "Shouter", "In Progress");
		// The action sets the field, again named by id plus 100, from a formula that puts the
		// subject inside quotes and uppercases it.
		post("page", "com.other.AdminWorkflowAction", "wfName", "Shouter", "topSaveAction", "Save", "mActionType", "normal",
				"mActionNewItemLimit", "1", "autoAnyKey", "" + (field + 100), "autoAnyValue", "\"<SUB bs.mSubject>\".toUpperCase()");

		BugManager bm = ContextManager.getBugManager(0);
		// The subject holds quotes of its own, which must stay text inside the formula's string
		// rather than end it.
		post("page", "com.other.SubmitBug", "mId", "-1", "mSubject", "Printer \"jams\"", "mDescription", "It jams");
		long id = newestId(bm);
		// The move to In Progress fires the rule, and the field then holds the uppercased subject
		// with its quotes kept.
		post("page", "com.other.SubmitBug", "mId", "" + id, "mStatus", "In Progress", "mDescription", "started");
		assertEquals("PRINTER \"JAMS\"", bm.getBugFromBugTable(id).getUserField(field));
	}

	@Test
	public void deletesAProjectAfterAResetWasCancelled() throws Exception {
		post("page", "com.other.AdminProject", "action", "add", "add", "Add", "key", "Lab");
		assertTrue(table(0, ConfigInfo.PROJECT).containsKey("Lab"));
		// the field order's reset asks first; the admin cancels it
		post("page", "com.other.AdminFieldOrder", "reset", "1");
		post("page", "com.other.ConfirmDelete", "cancel", "Cancel");
		// After the cancelled reset, a new delete must still reach its own confirmation and remove
		// the project.
		post("page", "com.other.AdminProject", "action", "delete", "key", "Lab");
		post("page", "com.other.ConfirmDelete", "confirmed-delete", "Yes");
		assertFalse(table(0, ConfigInfo.PROJECT).containsKey("Lab"));
	}

	@Test
	public void changesAColourCodeAndTheCss() throws Exception {
		// Row 0 of the colour code form: the value, colour and priority fields share the row
		// suffix 0.
		post("page", "com.other.AdminColorCode", "currentColorCode", "5", "add", "Add", "value0", "Closed", "color0",
				"#00ff00", "priority0", "1");
		// Read back under MainMenu.STATUS, which the test expects to be the code posted as 5.
		ColorCodeStruct ccs = ContextManager.getBugManager(0).getColorCode(MainMenu.STATUS);
		assertNotNull(ccs);
		assertEquals("#00ff00", ((Hashtable) ccs.mCodes.elementAt(0)).get("color"));

		post("page", "com.other.AdminCSS", "submit", "Save", "css", ".fitlabel {color: #123456;}");
		// The admin menu page carries the stored CSS, so its text shows whether the save took
		// effect.
		String page = post("page", "com.other.AdminMenu");
		assertTrue(page, page.contains(".fitlabel {color: #123456;}"));
	}

	@Test
	public void changesAStringAndResetsIt() throws Exception {
		// Overrides the string sBackups of language lang; the admin menu shows the new text.
		post("page", "com.other.AdminLanguageChangeString", "language", "lang", "languageString", "sBackups", "val",
				"Safety copies");
		assertTrue(post("page", "com.other.AdminMenu").contains("Safety copies"));
		// Resetting removes the override, so the default text Backups shows again.
		post("page", "com.other.AdminLanguageResetString", "language", "lang", "languageString", "sBackups");
		String page = post("page", "com.other.AdminMenu");
		assertFalse(page.contains("Safety copies"));
		assertTrue(page.contains(">Backups<"));
	}

	@Test
	public void backsUpTheTrack() throws Exception {
		// The page names the backup folder in quotes; a users.cfg inside it shows the user table
		// was copied.
		String page = post("page", "com.other.AdminBackup", "backupAll", "1");
		Matcher m = Pattern.compile("Backup stored in \"([^\"]+)\"").matcher(page);
		assertTrue(page, m.find());
		assertTrue(new File(m.group(1), "users.cfg").exists());
	}

	@Test
	public void createsASecondTrackFromTheTemplateAndSwitchesToIt() throws Exception {
		String page = post("page", "com.other.AdminContext", "createContext", "1", "contextTitle", "Second", "template",
				"issuetracktemplate.jar", "users", "1");
		assertTrue(page, page.contains("Track Created Successfully"));
		// The new track is the last context, and it must not be track 0.
		int track = ContextManager.getContextCount() - 1;
		assertTrue(track > 0);

		// a new track is seen from the next login on
		String second = login("admin", "admin");
		// Switching changes the track of this new session only, so the assert on track 0 below
		// shows the status did not land there.
		server.post("sessionId", second, "page", "com.other.SwitchContext", "CONTEXT", "" + track);
		server.post("sessionId", second, "page", "com.other.AdminOne", "category", "status", "action", "add", "add", "Add",
				"key", "InSecond");
		assertTrue(table(track, ConfigInfo.STATUS).containsKey("InSecond"));
		assertFalse(table(0, ConfigInfo.STATUS).containsKey("InSecond"));
	}

	@Test
	public void spellChecksASentenceWithOneWrongWord() throws Exception {
		// Eight words, only the last of them misspelled.
		String[] words = "the quick brown fox saw the lazy dgo".split(" ");
		// The page pair plus one pair per word, named by its index: 2 + 2 * 8 = 18 strings.
		String[] form = new String[2 + 2 * words.length];
		form[0] = "page";
		form[1] = "com.other.SpellCheckAction";
		for (int i = 0; i < words.length; i++) {
			form[2 + 2 * i] = "" + i;
			form[3 + 2 * i] = words[i];
		}
		// The reply gives each word [1] when known, or [0, suggestions] when not, so the eighth
		// word "dgo" gets [0,["dog" first.
		String reply = server.post(form).trim();
		assertTrue(reply, reply.startsWith("data = [[1],[1],[1],[1],[1],[1],[1],[0,[\"dog\""));
	}

	@Test
	public void aGroupKeepsItsParentWhoseNameHoldsAFlagWord() throws Exception {
		post("page", "com.other.AdminGroup", "action", "add", "add", "Add", "key", "Interns");
		BugManager bm = ContextManager.getBugManager(0);
		Group g = bm.getGroup("Interns");
		// The parent is set on the object and stored directly, bypassing the page, then loaded
		// back.
		g.mGroupParent = "Readonly Staff";
		bm.mGroupStorageHelper.storeGroup(g);

		Group loaded = bm.mGroupStorageHelper.loadGroup(g.mGroupId);
		assertEquals("Readonly Staff", loaded.mGroupParent);
		// The parent's name contains Readonly, yet the loaded group must not come back read-only.
		assertFalse(loaded.mReadonly);
	}

	@Test
	public void theGroupPageShowsTheCreateRidingsFormWhenTheCampaignTrackerIsOn() throws Exception {
		// Global properties are shared by the whole server, so the flag is removed in finally even
		// if the assert fails.
		java.util.Properties props = ContextManager.getGlobalProperties(0);
		props.put("CampaignTracker", "1");
		try {
			String page = post("page", "com.other.AdminGroup");
			assertTrue(page, page.contains("name=\"action\" value=\"createRidings\">\r\nCreate ridings : <input type=submit name=createRidings value=\"Create Ridings\">\r\n</FORM>"));
		} finally {
			props.remove("CampaignTracker");
		}
	}
}

