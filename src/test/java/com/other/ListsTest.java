/*
 * Drives the issue list over HTTP against one installed server shared by the whole class, so
 * issues from earlier tests stay. Each test therefore gives its issues a word of its own
 * (sortcase, filtercase, groupcase…) and searches or filters on it. Issues are created through
 * SubmitBug, and the listed ids are read back from the mainMenuIdNum cells, in page order. Some
 * tests check the saved state behind a page: the .flt filter files, the Lucene index, or a group's
 * security filter checked directly. CustomerPagesTest reuses ids.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.other.lucene.LuceneSearch;

/**
 * The issue list as a user works it: sorting, columns, quick search, saved filters and the
 * full-text index. Each test logs in again, so it starts with the list's default sort and no
 * filter.
 */
public class ListsTest {

	static FitTestServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.startInstalled();
	}

	/**
	 * Returns the first capture group of the first match, or null when nothing matches.
	 */
	static String find(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/** Creates an issue through SubmitBug as NewBug's form posts it; returns its id. */
	static String create(String subject, String priority, String description) throws Exception {
		return create(subject, priority, description, "admin");
	}

	static String create(String subject, String priority, String description, String assignedTo) throws Exception {
		// The assignee is posted as given, so an issue can belong to another user; a page without
		// a "Created Issue" id fails the assertion, with the whole page as its message.
		String page = server.post("page", "com.other.SubmitBug", "mSubject", subject, "mPriority", priority, "mAssignedTo",
				assignedTo, "mProject", "General", "mDescription", description);
		String id = find(page, "Created Issue:</B> (\\d+)");
		assertNotNull(page, id);
		return id;
	}

	/** The issue ids of a list page, in the order shown. */
	/** A new group, and a normal user in it whose password is "pw". */
	static void addUserInGroup(String login, String group) throws Exception {
		// The group is added first, so the user's groupName names an existing group.
		server.post("page", "com.other.AdminGroup", "action", "add", "add", "Add", "key", group);
		server.post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", login, "value", "pw", "confirm",
				"pw", "userType", "normal", "groupName", group);
	}

	/**
	 * Returns an empty list for a page with no rows, such as the "No Issues match" page.
	 */
	static List<String> ids(String page) {
		List<String> ids = new ArrayList<>();
		Matcher m = Pattern.compile("mainMenuIdNum>(\\d+)<").matcher(page);
		while (m.find()) ids.add(m.group(1));
		return ids;
	}

	/**
	 * The quick search box's post; the list that comes back is narrowed to the words, and later
	 * sorts in the session keep that narrowing.
	 */
	static String search(String words) throws Exception {
		return server.post("page", "com.other.MenuRedirect", "searchString", words);
	}

	static String sortBy(String column) throws Exception {
		// sortType is a column number (2 subject, 6 priority here); each call adds a sort on that
		// column or turns its direction round.
		return server.get("/?page=com.other.SortBugs&sortType=" + column + "&nextPage=com.other.MainMenu");
	}

	@Test
	public void sortByTwoColumnsBothWays() throws Exception {
		server.login("admin", "admin");
		// Alpha is created after Bravo, with the same priority 2, so id order would put Alpha
		// first; Bravo ahead of Alpha under the priority sort shows the subject order decides the
		// tie. The priorities run 4, 2, 2, 1 in the second expected list and 1, 2, 2, 4 in the
		// third.
		String bravo = create("sortcase Bravo", "2", "b");
		String alpha = create("sortcase Alpha", "2", "a");
		String charlie = create("sortcase Charlie", "1", "c");
		String delta = create("sortcase Delta", "4", "d");
		search("sortcase");
		// subject, from the list's default direction (newest first): descending
		assertEquals(List.of(delta, charlie, bravo, alpha), ids(sortBy("2")));
		// then priority: lowest first, equal priorities keep the subject order
		assertEquals(List.of(delta, bravo, alpha, charlie), ids(sortBy("6")));
		// priority again turns it round, the subject order stays under it
		assertEquals(List.of(charlie, bravo, alpha, delta), ids(sortBy("6")));
	}

	@Test
	public void addAndRemoveAColumn() throws Exception {
		server.login("admin", "admin");
		// The column form names each box Check<column number>; Project (9) starts unchecked and
		// Check4 checked.
		String form = server.post("page", "com.other.MenuRedirect", "mainMenuFunctionSelect", "1");
		assertTrue(form, form.contains("name=\"Check9\" >Project") && form.contains("name=\"Check4\"  CHECKED >"));
		// Project on, Date Last Modified off, as the column form posts its boxes
		String saved = server.post("page", "com.other.EditProfile", "key", "admin", "changeColumns", "Update", "Check1", "on",
				"Check2", "on", "Check3", "on", "Check5", "on", "Check6", "on", "Check9", "on", "collapseChildList", "0");
		assertTrue(saved, saved.contains("name=\"Check9\"  CHECKED >Project"));
		String list = server.get("/?page=com.other.MainMenu");
		assertTrue(list, list.contains("sortType=9&nextPage=com.other.MainMenu\">Project"));
		assertFalse(list, list.contains("\">Date Last Modified</a>"));
		// Default restores the standard columns, which the Check4 box being checked again
		// confirms.
		String reset = server.post("page", "com.other.EditProfile", "key", "admin", "defaultColumns", "Default");
		assertTrue(reset, reset.contains("name=\"Check4\"  CHECKED >"));
	}

	@Test
	public void searchAWordInOneSubject() throws Exception {
		server.login("admin", "admin");
		String kettle = create("Kettle leaks", "3", "Water under the counter");
		create("Toaster smokes", "3", "Burnt bread");
		assertEquals(List.of(kettle), ids(search("kettle")));
		// A word no issue holds gives an empty list, and the page repeats the search under "Search
		// String ~".
		String none = search("zzyzx");
		assertEquals(List.of(), ids(none));
		assertTrue(none, none.contains("No Issues match") && none.contains("Search String ~ zzyzx"));
	}

	@Test
	public void filterOnStatusAndPrioritySavedAndReopened() throws Exception {
		server.login("admin", "admin");
		String openHigh = create("filtercase one", "2", "x");
		String openMedium = create("filtercase two", "3", "x");
		String busyHigh = create("filtercase three", "2", "x");
		String form = server.post("page", "com.other.ModifyBug", "bugId", busyHigh);
		// The edit posts back the staleDataCheck value the ModifyBug form carried, as the form
		// itself would.
		server.post("page", "com.other.SubmitBug", "mId", busyHigh, "staleDataCheck",
				find(form, "name=staleDataCheck value=\"(\\d+)\""), "mStatus", "In Progress", "mDescription", "started");
		String page = server.get("/?page=com.other.Filter");
		assertTrue(page, page.contains("name=\"mStatus\"") && page.contains("name=\"mPriority\""));
		// With Open and priority 2 on one subject word: busyHigh drops out by its status,
		// openMedium by its priority 3, leaving openHigh.
		page = server.post("page", "com.other.FilterBugs", "mStatus", "Open", "mPriority", "2", "mPriorityOp", "3", "mSubject",
				"filtercase", "mFilterName", "Open high", "SaveFilter", "1");
		assertEquals(List.of(openHigh), ids(page));
		assertFalse(openMedium, ids(page).contains(openMedium));

		// as at a start: the filters are read again from their .flt files, by a new session
		BugManager bm = ContextManager.getBugManager(0);
		// Reloading the filters from disk and logging in again means the filter found next comes
		// from the F<id>.flt file, not from the earlier session.
		bm.mFltStorageHelper.init();
		server.login("admin", "admin");
		String menu = server.get("/?page=com.other.MainMenu");
		String filterId = find(menu, "<option value=\"(\\d+)\">Open high");
		assertNotNull(menu, filterId);
		assertTrue(new File(server.dir, "F" + filterId + ".flt").exists());
		// fs picks the saved filter and run runs it.
		page = server.post("page", "com.other.MenuRedirect", "fs", filterId, "run", "1");
		assertEquals(List.of(openHigh), ids(page));
		assertTrue(page, page.contains("Open high :") && page.contains("Status = [Open]"));
	}

	@Test
	public void filterOnTheOwnGroupOrAnotherFindsAnIssueOfTheOther() throws Exception {
		server.login("admin", "admin");
		addUserInGroup("fitter", "Fitters");
		String id = create("groupcase pipe", "3", "x", "fitter");
		// Current Group comes first in the list's choices
		String page = server.post("page", "com.other.FilterBugs", "mAssignedToGroup", "CURRENT_GROUP", "mAssignedToGroup", "Fitters",
				"mSubject", "groupcase");
		assertEquals(List.of(id), ids(page));
	}

	@Test
	public void aSecurityFilterCheckedWithNoRequestTakesNotTheLastViewersLogin() throws Exception {
		server.login("admin", "admin");
		addUserInGroup("viewer", "Viewers");
		String id = create("viewercase", "3", "x", "viewer");
		String other = create("viewercase other", "3", "x");
		// the group's security filter: assigned to the current user
		server.post("page", "com.other.FilterBugs", "mAssignedTo", "CURRENT_USER", "mFilterName", "Assigned to me", "SaveFilter", "1");
		String filterId = find(server.get("/?page=com.other.MainMenu"), "<option value=\"(\\d+)\">Assigned to me");
		assertNotNull(filterId);
		server.post("page", "com.other.AdminGroup", "action", "add", "add", "Add", "key", "Viewers", "event_sys_fs", filterId);
		server.login("viewer", "pw");
		// The viewer may not see the issue assigned to admin.
		String page = server.get("/?page=com.other.ViewBug&bugId=" + other);
		assertFalse(page, page.contains("viewercase other"));
		// a later check that passes no request has no current user
		BugManager bm = ContextManager.getBugManager(0);
		java.util.Vector filters = new java.util.Vector();
		filters.add(bm.getGroup("Viewers").getFilter());
		// The issue is the viewer's own, so it would pass if the check used the last user who
		// viewed a page; false shows it uses no user at all.
		assertFalse(FilterStruct.bugPassesFilters(filters, bm.getBugFromBugTable(Long.parseLong(id))));
	}

	@Test
	public void aUsersOgnlSearchStringIsSearchedAsText() throws Exception {
		server.login("admin", "admin");
		addUserInGroup("searcher", "Searchers");
		String id = create("ognlcase", "3", "x");
		server.login("searcher", "pw");
		assertEquals(List.of(id), ids(server.post("page", "com.other.FilterBugs", "mSubject", "ognlcase")));
		// not run as an expression: no issue holds the text
		assertEquals(List.of(), ids(server.post("page", "com.other.FilterBugs", "mSubject", "ognlcase", "mSearchString", "Ognl:true")));
		// nor is the workflow page's formula test run for a user who is no admin
		String tested = server.post("page", "com.other.AjaxUtil", "ognlTest", "1", "autoAnyValue", "6*7", "ognlTestBug", "ANY");
		assertFalse(tested, tested.contains("42"));
	}

	@Test
	public void anAdminsOgnlSearchTakesASubjectWithAQuoteAsText() throws Exception {
		server.login("admin", "admin");
		String id = create("ognlsearch \"quoted\"", "3", "x");
		// The Java literal sends Ognl:"<SUB bs.mSubject>".endsWith("\"quoted\""); it matches only
		// if the subject's own quotes are kept as text inside the string literal.
		assertEquals(List.of(id), ids(search("Ognl:\"<SUB bs.mSubject>\".endsWith(\"\\\"quoted\\\"\")")));
		assertEquals(List.of(), ids(search("Ognl:\"<SUB bs.mSubject>\".startsWith(\"none\")")));
	}

	@Test
	public void findByADescriptionWordThroughTheIndex() throws Exception {
		server.login("admin", "admin");
		String id = create("Odd noise", "3", "The flux capacitor hums at night");
		// The index is asked directly, with ids as Long keys, before the quick search finds the
		// same issue by a word found only in its description.
		assertTrue(LuceneSearch.getInstance(0).quickSearch("capacitor", false).containsKey(Long.valueOf(id)));
		assertEquals(List.of(id), ids(search("capacitor")));
	}

	@Test
	public void indexCopiedToAFolder() throws Exception {
		server.login("admin", "admin");
		create("Copy me", "3", "indexed text");
		// A quick search starting createFSDirectoryIndex: copies the index into the named folder
		// under the program folder.
		search("createFSDirectoryIndex:indexCopy");
		String[] files = new File(server.dir, "indexCopy").list();
		assertTrue(files != null && files.length > 0);
	}

	@Test
	public void indexNotCopiedOutsideTheProgramFolder() throws Exception {
		server.login("admin", "admin");
		File outside = new File(server.dir.getParentFile(), "indexOutside");
		// Deleted first, so the check below sees only what this search did.
		org.apache.commons.io.FileUtils.deleteDirectory(outside);
		search("createFSDirectoryIndex:../indexOutside");
		assertFalse(outside.exists());
	}

	@Test
	public void filterScreenLimitsTheListToItsProjects() throws Exception {
		server.login("admin", "admin");
		create("Screened", "3", "x");
		// No issue belongs to a project named Elsewhere, so the screened list is empty until
		// Clear.
		assertEquals(List.of(), ids(server.post("page", "com.other.ChangeFilterScreen", "projectList", "Elsewhere")));
		assertFalse(ids(server.post("page", "com.other.ChangeFilterScreen", "Clear", "1")).isEmpty());
	}
}
