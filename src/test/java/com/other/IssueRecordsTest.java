/*
 * Exercises the issue pages of one installed server shared by all tests, each test making its own
 * issues so none depends on another's data. Every form goes through post, which appends the admin
 * session read from the login page; FitTestServer.post then leaves the fields as they are because
 * a sessionId is present. create posts straight to SubmitBug and reads the new id from the
 * "Created Issue:" line, and view posts ViewBug for an id; the tests assert on the HTML these
 * return. Several checks assume ids are handed out one after another with nothing created in
 * between.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue records as a user works them after the install: create, view, modify, bulk update,
 * relate, clone, archive and restore, delete. Forms are posted as the pages' templates post them
 * (NewBug and ModifyBug post to SubmitBug).
 */
public class IssueRecordsTest {

	/**
	 * Started once; all tests share it and its issue numbering.
	 */
	static FitTestServer server;
	/**
	 * The admin session from the login in startServer, or null when the login page shows none.
	 */
	static String sessionId;

	@BeforeClass
	public static void startServer() throws Exception {
		// startInstalled has already logged admin in; the login below is done again to read the
		// session id off its page.
		server = FitTestServer.startInstalled();
		sessionId = sessionOf(server.login("admin", "admin"));
		// a second user to assign issues to
		post("page", "com.other.AdminUsers", "action", "add", "add", "1", "key", "bob", "value", "bob", "confirm", "bob",
				"userTag", "Bob", "emailAddress", "bob@localhost", "userType", "user");
	}

	/** The session id the pages carry in their links and forms (null when a cookie carries it). */
	static String sessionOf(String page) {
		// Up to ten characters that are neither digit nor minus may sit between the name and the
		// number, so both sessionId=5 and sessionId" value="5" match; null when nothing matches.
		return find(page, "sessionId[^0-9-]{0,10}(-?\\d+)");
	}

	static String post(String... nameValues) throws Exception {
		// Uses the shared server and the admin session.
		return post(server, sessionId, nameValues);
	}

	/** Posts a form with the session, as the pages' forms carry it. */
	static String post(FitTestServer server, String sessionId, String... nameValues) throws Exception {
		List<String> nv = new ArrayList<>(Arrays.asList(nameValues));
		// With no session the pair is left out, and FitTestServer.post then adds the one it last
		// saw, if any.
		if (sessionId != null) {
			nv.add("sessionId");
			nv.add(sessionId);
		}
		// FitTestServer.post finds the sessionId field here and adds no second one.
		return server.post(nv.toArray(new String[0]));
	}

	static String find(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		// The first group of the first match, or null, so callers can assertNotNull with the page
		// as message.
		return m.find() ? m.group(1) : null;
	}

	/** Creates an issue through SubmitBug as NewBug's form posts it; returns its id. */
	static String create(String subject, String priority, String assignee) throws Exception {
		// mAssignedTo takes a login; the description is built from the subject so views can look
		// for "About ...".
		String page = post("page", "com.other.SubmitBug", "mSubject", subject, "mPriority", priority, "mAssignedTo", assignee,
				"mProject", "General", "mDescription", "About " + subject);
		// Null when SubmitBug refused the form; the assertion then prints that page.
		String id = find(page, "Created Issue:</B> (\\d+)");
		assertNotNull(page, id);
		return id;
	}

	static String view(String id) throws Exception {
		// ViewBug is posted rather than fetched so the session goes with it.
		return post("page", "com.other.ViewBug", "bugId", id);
	}

	@Test
	public void createThreeOneWithoutSubject() throws Exception {
		String form = post("page", "com.other.NewBug");
		// value="bob" shows that the user added in startServer is offered as an assignee.
		assertTrue(form, form.contains("name=\"mSubject\"") && form.contains("value=\"bob\"") && form.contains("com.other.SubmitBug"));

		String one = create("Printer on fire", "1", "admin");
		// A post with an empty subject must come back as an error page, not a new issue.
		String error = post("page", "com.other.SubmitBug", "mSubject", "", "mPriority", "2", "mAssignedTo", "bob", "mProject",
				"General", "mDescription", "No subject given");
		assertTrue(error, error.contains("These fields must be filled in") && error.contains("Subject"));
		assertTrue(error, error.contains("your other entries are kept") && error.contains("history.back()"));
		String two = create("Paper jam", "2", "bob");
		String three = create("Toner low", "4", "bob");
		// Consecutive ids, e.g. 7 then 8, show the refused post took no id.
		assertEquals(Integer.parseInt(one) + 1, Integer.parseInt(two)); // the refused one took no id
		assertEquals(Integer.parseInt(two) + 1, Integer.parseInt(three));
		String page = view(two);
		// The view shows priority 2 as High and the assignee as login [tag].
		assertTrue(page, page.contains("Paper jam") && page.contains("High") && page.contains("bob [Bob]"));
	}

	@Test
	public void viewOne() throws Exception {
		String id = create("Screen flickers", "3", "bob");
		String page = view(id);
		assertTrue(page, page.contains("Screen flickers") && page.contains("Medium") && page.contains("Open"));
		// The view links to ModifyBug, the form modifyAndSeeHistory starts from.
		assertTrue(page, page.contains("About Screen flickers") && page.contains("page=com.other.ModifyBug"));
		assertFalse(page, page.contains("<SUB "));
	}

	@Test
	public void modifyAndSeeHistory() throws Exception {
		String id = create("Mouse stuck", "2", "admin");
		String form = post("page", "com.other.ModifyBug", "bugId", id);
		// The modify form carries a staleDataCheck number that a save must send back.
		String stale = find(form, "name=staleDataCheck value=\"(\\d+)\"");
		assertNotNull(form, stale);
		// mId makes SubmitBug update that issue instead of creating one.
		String done = post("page", "com.other.SubmitBug", "mId", id, "staleDataCheck", stale, "mStatus", "In Progress",
				"mAssignedTo", "bob", "mDescription", "Cleaned the wheel");
		assertTrue(done, done.contains("Updated Issues"));
		String page = view(id);
		assertTrue(page, page.contains("[2]") && page.contains("Cleaned the wheel") && page.contains("In Progress"));
		assertTrue(page, page.contains("bob [Bob]"));
		// a second save from the old form is refused as stale
		String again = post("page", "com.other.SubmitBug", "mId", id, "staleDataCheck", "" + (Long.parseLong(stale) - 1000),
				"mDescription", "Late");
		// Sending the number minus 1000, e.g. 5000 as 4000, gives an older value; the save must
		// show an error and its description must never reach the view.
		assertTrue(again, again.contains("class=error") && !view(id).contains("Late"));
	}

	@Test
	public void bulkChange() throws Exception {
		String one = create("Fan noisy", "3", "admin");
		String two = create("Fan dusty", "3", "admin");
		String form = post("page", "com.other.BulkModifyBug");
		// The bulk form names one check box bug<id> per issue and check<field> per field, the
		// field number taken from MainMenu's constants.
		assertTrue(form, form.contains("NAME=\"bug" + one + "\"") && form.contains("NAME=\"check" + MainMenu.STATUS + "\"")
				&& form.contains("NAME=\"check" + MainMenu.PRIORITY + "\""));
		// Only fields whose check box is on change: status to Closed through mNewStatus, and
		// priority to 1.
		String done = post("page", "com.other.SubmitBug", "BULK", "BULK", "bug" + one, "on", "bug" + two, "on", "check"
				+ MainMenu.STATUS, "on", "mNewStatus", "Closed", "check" + MainMenu.PRIORITY, "on", "mPriority", "1");
		assertTrue(done, done.contains(one) && done.contains(two));
		for (String id : new String[] { one, two }) {
			String page = view(id);
			// Priority 1 shows as Critical on each issue.
			assertTrue(page, page.contains("Closed") && page.contains("Critical"));
		}
	}

	@Test
	public void relateTwo() throws Exception {
		String parent = create("Network down", "1", "admin");
		String child = create("Switch dead", "1", "bob");
		// Setting mParent on the child is enough; the parent's view then links to the child.
		post("page", "com.other.SubmitBug", "mId", child, "mParent", parent);
		String page = view(parent);
		assertTrue(page, page.contains("page=com.other.ViewBug&bugId=" + child) && page.contains("Switch dead"));
	}

	@Test
	public void cloneOne() throws Exception {
		String id = create("Laptop slow", "2", "bob");
		// The clone link is read from the modify form's createCloneLink anchor.
		String link = find(post("page", "com.other.ModifyBug", "bugId", id), "id=createCloneLink HREF=\"([^\"]*)\"");
		assertNotNull(link);
		// The href is HTML-escaped, so &amp; is turned back into & before it is requested.
		String form = server.get(link.replace("&amp;", "&"));
		assertTrue(form, form.contains("name=cloneBugFlag"));
		// cloneBugFlag makes the save create a new issue from the one in mId.
		String done = post("page", "com.other.SubmitBug", "mId", id, "cloneBugFlag", "true", "clearOriginalHistory", "on");
		String clone = find(done, "</B> (\\d+)");
		// The clone takes the next id, e.g. 12 gives 13.
		assertEquals(Integer.parseInt(id) + 1, Integer.parseInt(clone));
		String page = view(clone);
		assertTrue(page, page.contains("Laptop slow") && page.contains("bob [Bob]"));
		assertTrue(view(id).contains("Laptop slow"));
	}

	@Test
	public void bulkCloneWithArchiveArchivesTheClone() throws Exception {
		String id = create("Desk lamp broken", "3", "admin");
		// the bulk form's "clone selected" box with its Archive button
		post("page", "com.other.SubmitBug", "BULK", "BULK", "ARCHIVE", "Archive", "cloneBugFlag", "on", "bug" + id, "on");
		// The original stays viewable, so the Archive button acted on the clone only.
		assertTrue(view(id).contains("Desk lamp broken"));
		// The clone's id is taken to be the next one, as in cloneOne.
		String clone = "" + (Integer.parseInt(id) + 1);
		// The BASE repository list shows archived issues as bug<id> check boxes.
		String list = post("page", "com.other.Unarchive", "showRepository", "1", "repositorySelection", "BASE");
		assertTrue(list, list.contains("NAME=\"bug" + clone + "\"") && !list.contains("NAME=\"bug" + id + "\""));
	}

	@Test
	public void archiveAndRestore() throws Exception {
		String id = create("Old request", "4", "admin");
		String done = post("page", "com.other.SubmitBug", "archive", "1", "mId", id);
		assertTrue(done, done.contains("Issue archived: " + id));
		// An archived issue is gone from the live view.
		assertTrue(view(id).contains("Cannot find Issue"));
		String list = post("page", "com.other.Unarchive", "showRepository", "1", "repositorySelection", "BASE");
		assertTrue(list, list.contains("NAME=\"bug" + id + "\""));
		// CURRENTREPOSITORY names where the ticked bug<id> issues are restored from.
		String restored = post("page", "com.other.Unarchive", "unarchive", "1", "CURRENTREPOSITORY", "BASE", "bug" + id, "on");
		assertTrue(restored, restored.contains("Restored Issues: Issue " + id));
		assertTrue(view(id).contains("Old request"));
	}

	@Test
	public void delete() throws Exception {
		String id = create("Duplicate entry", "4", "admin");
		// Deleting works on the archive, so the issue is archived first.
		post("page", "com.other.SubmitBug", "archive", "1", "mId", id);
		String deleted = post("page", "com.other.Unarchive", "delete", "1", "CURRENTREPOSITORY", "BASE", "bug" + id, "on");
		assertTrue(deleted, deleted.contains("Deleted Issues: Issue " + id));
		String list = post("page", "com.other.Unarchive", "showRepository", "1", "repositorySelection", "BASE");
		assertFalse(list, list.contains("NAME=\"bug" + id + "\""));
		// Gone from both the archive list and the live view.
		assertTrue(view(id).contains("Cannot find Issue"));
	}
}
