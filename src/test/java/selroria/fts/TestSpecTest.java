/*
 * These tests work a started server through its HTTP forms, as a user would, to build and check a
 * test-spec track. They create track 1 from a template, add a project with two modules and three
 * test cases, then record results in a run and check its counts. They go on to case history, CSV
 * export and import, the generated document, and deleting and deactivating runs. The
 * name-ascending order matters: later tests read ids that earlier ones stored in static fields,
 * and they expect the result counts that earlier tests left. Most requests go through post(),
 * which adds the session and CONTEXT=1 so they reach track 1.
 */
package selroria.fts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.other.FitTestServer;

/**
 * The test-spec manager as a user works it: a test-spec track made by the admin, a project with
 * modules and test cases, a test run with results, the run's counts, a case's history, CSV export
 * and import, and the generated document. The tests build on each other in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TestSpecTest {

	static FitTestServer server;
	/**
	 * Set by earlier tests and read by later ones. a_ sets the session, b_ sets projectId, the two
	 * module ids and the three case ids, and c_testRun sets runId. A test run on its own finds
	 * these still null.
	 */
	static String session, projectId, cart, checkout, runId, addCase, removeCase, payCase;

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.startInstalled();
	}

	/** The form fields of the test-spec track (track 1) in the logged-in session, then the given ones. */
	static String[] fields(String... nameValues) {
		// Four extra slots hold the session pair and the CONTEXT pair, then the caller's pairs
		// follow in order. For example, fields("page", "X") gives sessionId, session, CONTEXT, 1,
		// page, X.
		String[] all = new String[nameValues.length + 4];
		all[0] = "sessionId";
		all[1] = session;
		all[2] = "CONTEXT";
		all[3] = "1";
		System.arraycopy(nameValues, 0, all, 4, nameValues.length);
		return all;
	}

	static String post(String... nameValues) throws Exception {
		return server.post(fields(nameValues));
	}

	static int count(String text, String part) {
		int n = 0;
		// The search resumes one character past each hit, so overlapping hits count. For example,
		// "aa" in "aaa" counts 2.
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
		return n;
	}

	static String sessionOf(String page) {
		Matcher m = Pattern.compile("sessionId=(-?\\d+)").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	/** The id in the n-th link to the given page. */
	static String idOf(String html, String page, int n) {
		// n is zero-based, and the loop calls find() n+1 times, asserting each. So n=1 returns the
		// id in the second link.
		Matcher m = Pattern.compile("page=selroria\\.fts\\." + page + "&id=(\\d+)").matcher(html);
		for (int i = 0; i <= n; i++) assertTrue(page + " link in: " + html, m.find());
		return m.group(1);
	}

	@Test
	public void a_createTestSpecTrack() throws Exception {
		// Posts straight to AdminContext with a fresh admin session to create a track from
		// ftstemplate.jar. The data1 folder on disk shows that track 1 now exists.
		server.post("page", "com.other.AdminContext", "sessionId", sessionOf(server.login("admin", "admin")),
				"createContext", "1", "contextTitle", "Tests", "template", "ftstemplate.jar", "users", "1");
		assertTrue(new File(server.dir, "data1").isDirectory());
		// A second login, this time into CONTEXT 1, gives the session that every later post()
		// carries.
		session = sessionOf(server.post("page", "com.other.Login", "login", "admin", "password", "admin", "CONTEXT", "1"));
		String page;
		page = post("page", "selroria.fts.ProjectList");
		assertTrue(page, page.contains("Projects"));
		// the admin's test-spec menu, set up at login
		assertTrue(page, page.contains("page=selroria.fts.TSAdminMenu"));
	}

	@Test
	public void b_projectModulesAndTestCases() throws Exception {
		// An empty id with save creates a new project. Its id is read from the first NewProject
		// link on the page that comes back.
		String page = post("page", "selroria.fts.NewProject", "save", "1", "id", "", "projectName", "Shop");
		assertTrue(page, page.contains("Project: Shop"));
		projectId = idOf(page, "NewProject", 0);
		page = post("page", "selroria.fts.EditModule", "save", "1", "id", "", "projectId", projectId,
				"shortDescription", "Cart");
		cart = idOf(page, "EditModule", 0);
		page = post("page", "selroria.fts.EditModule", "save", "1", "id", "", "projectId", projectId,
				"shortDescription", "Checkout");
		checkout = idOf(page, "EditModule", 0);
		// Numbered pairs of longDescriptionN and expectedResultN create several cases in one post.
		// The first of the two links is taken as the add case and the second as the remove case.
		page = post("page", "selroria.fts.NewMultiTestCase", "save", "1", "parentId", cart, "longDescription1",
				"Add an item", "expectedResult1", "Cart shows 1", "longDescription2", "Remove the item",
				"expectedResult2", "Cart is empty");
		assertEquals(page, 2, count(page, "page=selroria.fts.TestCaseDetail&id="));
		addCase = idOf(page, "TestCaseDetail", 0);
		removeCase = idOf(page, "TestCaseDetail", 1);
		page = post("page", "selroria.fts.NewMultiTestCase", "save", "1", "parentId", checkout, "longDescription1",
				"Pay", "expectedResult1", "Paid");
		payCase = idOf(page, "TestCaseDetail", 0);
		// a test case without a description is refused
		page = post("page", "selroria.fts.NewMultiTestCase", "save", "1", "parentId", checkout, "longDescription1",
				"", "expectedResult1", "Nothing");
		// The case with an empty description is refused, so this page links only the one Pay case.
		assertEquals(page, 1, count(page, "page=selroria.fts.TestCaseDetail&id="));
		page = post("page", "selroria.fts.ProjectDetail", "id", projectId);
		assertTrue(page, page.contains("Cart") && page.contains("Checkout"));
	}

	@Test
	public void c_editMissingTestRun() throws Exception {
		// the edit form for a run id that no longer exists opens empty
		String page = post("page", "selroria.fts.EditTestRun", "id", "99999");
		// An id with no run behind it gives the form an empty name value.
		assertTrue(page, page.contains("name=name size=60 value=\"\""));
	}

	@Test
	public void c_testRun() throws Exception {
		String page = post("page", "selroria.fts.EditTestRun", "save", "1", "id", "", "name", "Run 1");
		assertTrue(page, page.contains("Test Run: Run 1"));
		runId = idOf(page, "TestRunDetail", 0);
		// Activating makes Run 1 the run that the later SetTestResults posts record into.
		page = post("page", "selroria.fts.TestRunDetail", "id", runId, "activate", "1");
		assertTrue(page, page.contains("Active Test Run"));
	}

	@Test
	public void c_testRunNameRules() throws Exception {
		String page = post("page", "selroria.fts.EditTestRun", "save", "1", "id", "", "name", " ");
		assertTrue(page, page.contains("The test run needs a name."));
		// "Run 1" already exists because c_testRun sorts before c_testRunNameRules.
		page = post("page", "selroria.fts.EditTestRun", "save", "1", "id", "", "name", "Run 1");
		assertTrue(page, page.contains("A test run with that name already exists."));
	}

	@Test
	public void c_testRunNameWithMarkup() throws Exception {
		post("page", "selroria.fts.EditTestRun", "save", "1", "id", "", "name", "Smoke <fast>");
		String page = post("page", "selroria.fts.ProjectList");
		// The name is shown HTML-escaped in the link text.
		assertTrue(page, page.contains(">Smoke &lt;fast&gt;</A>"));
		assertFalse(page, page.contains("Smoke <fast>"));
	}

	@Test
	public void d_copyListInsideItsForm() throws Exception {
		// the active run's result form is not opened in the copy list, so none is closed there
		String page = post("page", "selroria.fts.CopySource", "parentId", cart, "copyTestCase", "1");
		assertTrue(page, page.contains("name=check" + addCase));
		// Opening and closing form tags are counted in lower case, so their case does not matter.
		assertEquals(page, count(page.toLowerCase(), "<form"), count(page.toLowerCase(), "</form>"));
	}

	@Test
	public void d_setResults() throws Exception {
		// Result fields are keyed by case id: TC<id>_Pass, comment<id> and resultAction<id>. The
		// action "none" asks for no issue step.
		String page = post("page", "selroria.fts.SetTestResults", "fromId", cart, "TC" + addCase + "_Pass", "Pass",
				"comment" + addCase, "Works", "resultAction" + addCase, "none");
		assertTrue(page, page.contains("<b>Pass</b> by admin"));
		// a failure with a new issue: the issue form comes next, and saving it records its id
		post("page", "selroria.fts.SetTestResults", "fromId", cart, "TC" + removeCase + "_Fail", "Fail",
				"comment" + removeCase, "Item stays", "resultAction" + removeCase, "create");
		// mId -1 submits a new issue. The result then links issue 1, the first issue in this
		// track.
		page = post("page", "com.other.SubmitBug", "mId", "-1", "mSubject", "Item stays in the cart",
				"mDescription", "See the test case");
		assertTrue(page, page.contains("<b>Fail</b> by admin"));
		assertTrue(page, page.contains("Item stays"));
		assertTrue(page, page.contains("page=com.other.ViewBug&bugId=1\">1</A>"));
	}

	@Test
	public void e_runCounts() throws Exception {
		String page = post("page", "selroria.fts.TestRunDetail", "id", runId);
		// After d_setResults the run holds two results, one Pass and one Fail.
		assertTrue(page, page.contains("Tests Run:</b></td><td>2<"));
		assertTrue(page, page.contains("<td>Pass</td><td>1</td>"));
		assertTrue(page, page.contains("<td>Fail</td><td>1</td>"));
	}

	@Test
	public void f_caseHistory() throws Exception {
		// The edit keeps the old wording, which the history page then shows next to the new one.
		post("page", "selroria.fts.EditTestCase", "save", "1", "id", addCase, "longDescription", "Add one item",
				"expectedResult", "Cart shows 1");
		String page = post("page", "selroria.fts.ViewHistory", "id", addCase);
		assertTrue(page, page.contains("Add an item") && page.contains("Add one item"));
		page = post("page", "selroria.fts.TestCaseDetail", "id", removeCase);
		assertTrue(page, page.contains("Run 1</A></td><td>Fail</td><td>Item stays</td>"));
	}

	@Test
	public void g_exportAndImport() throws Exception {
		// the track's template gives the custom field "Original ID", by which the import finds a row's parent
		String menu = post("page", "selroria.fts.TSAdminMenu");
		assertTrue(menu, menu.contains("page=selroria.fts.TSAdminExport") && menu.contains("page=selroria.fts.TSAdminImport"));
		// the export form as it comes: every column checked
		java.util.List<String> form = new java.util.ArrayList<>(java.util.List.of("page", "selroria.fts.TSAdminExport",
				"export", "1", "projects", projectId, "applyTo", "project", "applyTo", "module", "applyTo", "testcase"));
		// Collects every checkbox the export form shows checked and sends each as on, which
		// repeats the form as it is first offered.
		Matcher m = Pattern.compile("checkbox checked name=(c\\d+)").matcher(post("page", "selroria.fts.TSAdminExport"));
		while (m.find()) form.addAll(java.util.List.of(m.group(1), "on"));
		String csv = post(form.toArray(new String[0]));
		assertTrue(csv, csv.startsWith("Location,Original ID,Project Name,Module Name,Action,Expected Result,Date Entered,Entered By,\"Original ID\"\n"));
		assertTrue(csv, csv.contains("\"Shop\\1 Cart\",\"1.2\",\"\",\"\",\"Remove the item\",\"Cart is empty\""));
		// Renaming the project in the CSV lets the imported copy be told apart from the original
		// by its name.
		csv = csv.replace("Shop", "Shop copy");
		assertTrue(post("page", "selroria.fts.TSAdminImport").contains("value=\"selroria.fts.TSAdminImportCheck\""));
		String page = post("page", "selroria.fts.TSAdminImportCheck", "upload", csv, "uploadFilename", "shop.csv");
		// The check step reports how many lines the upload holds. The confirm step then adds the
		// rows and reports each one it adds.
		assertTrue(page, page.contains("Lines [7]"));
		page = post("page", "selroria.fts.TSAdminImportConfirm");
		assertTrue(page, page.contains("Adding row [6] -> TC"));
		page = post("page", "selroria.fts.ProjectList", "expandAll", "1");
		// After the import there are two Cart links, the original and the copy. The copy's project
		// is the second ProjectDetail link.
		assertEquals(page, 2, count(page, "Cart</A>"));
		String copy = post("page", "selroria.fts.ProjectDetail", "id", idOf(page, "ProjectDetail", 1));
		assertTrue(copy, copy.contains("Project: Shop copy"));
		page = post("page", "selroria.fts.ModuleDetail", "id", idOf(copy, "ModuleDetail", 0));
		assertTrue(page, page.contains("Remove the item"));
	}

	@Test
	public void g_importUnknownParentShowsError() throws Exception {
		// The only data row names a project that does not exist, so the confirm step reports it
		// instead of adding it.
		String csv = "Location,Original ID,Project Name,Module Name,Action,Expected Result\n"
				+ "\"Nowhere\",\"7\",\"\",\"Lost\",\"\",\"\"\n";
		String page = post("page", "selroria.fts.TSAdminImportCheck", "upload", csv, "uploadFilename", "lost.csv");
		assertTrue(page, page.contains("Lines [2]"));
		page = post("page", "selroria.fts.TSAdminImportConfirm");
		assertTrue(page, page.contains("Project [Nowhere] does not exist?"));
	}

	@Test
	public void h_generateDocument() throws Exception {
		String page = post("page", "selroria.fts.GenerateDocument", "id", projectId, "type", "project");
		assertTrue(page, page.contains("Document for Project: Shop"));
		assertTrue(page, page.contains("Add one item</td><td class=reportcell>Cart shows 1</td><td class=reportcell>Last Run: Pass"));
		assertTrue(page, page.contains("Last Run: Fail"));
		// The Word export is fetched as raw bytes so that its Content-Type header and its body can
		// both be checked.
		HttpResponse<byte[]> word = server.postForBytes(fields("page", "selroria.fts.GenerateDocument", "id",
				projectId, "type", "project", "exportWord", "1"));
		assertEquals("application/msword", word.headers().firstValue("Content-Type").orElse(""));
		assertTrue(new String(word.body()).contains("Remove the item"));
	}

	@Test
	public void i_bulkResults() throws Exception {
		// bulkFail gives one result and one comment to every checked case. Only the Pay case is
		// checked here.
		String page = post("page", "selroria.fts.SetTestResults", "fromId", checkout, "bulkFail", "Fail",
				"check" + payCase, "on", "bulkComment", "Card refused");
		assertTrue(page, page.contains("<b>Fail</b> by admin"));
		assertTrue(page, page.contains("Card refused"));
		// nothing checked: no result is set
		page = post("page", "selroria.fts.SetTestResults", "fromId", checkout, "bulkPass", "Pass");
		assertTrue(page, page.contains("you must check the boxes"));
	}

	@Test
	public void j_deletingAnotherRunKeepsTheActiveOne() throws Exception {
		post("page", "selroria.fts.EditTestRun", "save", "1", "id", "", "name", "Spare run");
		// The new run's id is read from its link in the project list, found by its name.
		Matcher m = Pattern.compile("TestRunDetail&id=(\\d+)\">Spare run<").matcher(post("page", "selroria.fts.ProjectList"));
		assertTrue(m.find());
		String spare = m.group(1);
		String page = post("page", "selroria.fts.TestRunDetail", "id", spare);
		assertTrue(page, page.contains("page=selroria.fts.DeleteTestCase&id=" + spare + "&type=testrun"));
		// Deleting a run takes two requests: DeleteTestCase with type testrun, then ConfirmDelete.
		post("page", "selroria.fts.DeleteTestCase", "id", spare, "type", "testrun");
		page = post("page", "com.other.ConfirmDelete", "confirmed-delete", "Delete");
		assertFalse(page, page.contains("Spare run"));
		// Deleting a run other than the active one leaves Run 1 active.
		assertTrue(page, page.contains("Active Test Run") && !page.contains("Deactivated"));
	}

	@Test
	public void j_editResult() throws Exception {
		// Changing the remove case's result from Fail to Pass raises the run's Pass count from 1
		// to 2.
		String page = post("page", "selroria.fts.EditTestResult", "save", "1", "id", removeCase, "parentId", cart,
				"parentType", "Module", "RESULT_Pass", "Pass", "comment", "Fixed", "resultAction", "none");
		assertTrue(page, page.contains("Fixed"));
		page = post("page", "selroria.fts.TestRunDetail", "id", runId);
		assertTrue(page, page.contains("<td>Pass</td><td>2</td>"));
	}

	@Test
	public void j_updateWithoutBugsAddsOneResult() throws Exception {
		// "update" on a case with no linked issue records the result once
		post("page", "selroria.fts.SetTestResults", "fromId", checkout, "TC" + payCase + "_Pass", "Pass",
				"comment" + payCase, "Card accepted", "resultAction" + payCase, "update");
		// Three Pass results, one more than after j_editResult, show that update added a single
		// result.
		String page = post("page", "selroria.fts.TestRunDetail", "id", runId);
		assertTrue(page, page.contains("<td>Pass</td><td>3</td>"));
	}

	@Test
	public void k_deactivatedRunTakesNoResults() throws Exception {
		// Deactivating the active run makes the next result post refused, and the form no longer
		// offers the Pass field.
		post("page", "selroria.fts.DeactivateTestRun");
		String page = post("page", "selroria.fts.SetTestResults", "fromId", checkout, "TC" + payCase + "_Pass", "Pass",
				"comment" + payCase, "", "resultAction" + payCase, "none");
		assertTrue(page, page.contains("had been deactivated"));
		assertFalse(page, page.contains("name=\"TC" + payCase + "_Pass\""));
	}

	@Test
	public void l_storeIntoAMissingFolderIsReported() throws Exception {
		try {
			// Storing into a folder that does not exist must throw SelroriaDataAccessException.
			// Reaching the next line means nothing was thrown.
			com.other.ObjectFileHelper.getInstance(com.other.ContextManager.getBugManager(1), TestCaseManager.OBJ_SYS_ID)
					.storeObject(new Project(), new File(server.dir, "gone").getPath());
			assertTrue("store error expected", false);
		} catch (com.other.SelroriaDataAccessException expected) {
		}
	}
}
