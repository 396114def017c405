/*
 * JUnit 3 tests that drive the selroria.fts actions the way a web request would. Each test calls
 * init("data2") and gets a request from getLoginRequest. It then fills req.mCurrent with request
 * parameters and req.mLongTerm with session values, and calls process. Most tests pass as long as
 * no exception is thrown; only testDeleteStuff and testTestCaseManager assert anything. Ids such
 * as 23, 30, 36 and 53 name objects the tests expect in the data2 fixture.
 */
package com.other.test;

import selroria.fts.AdminCustomField;
import selroria.fts.AdminGeneralOptions;
import selroria.fts.AutoImport;
import selroria.fts.CopyDestination;
import selroria.fts.DeleteTestCase;
import selroria.fts.EditTestCase;
import selroria.fts.EditTestResult;
import selroria.fts.EditTestRun;
import selroria.fts.Expander;
import selroria.fts.GenerateDocument;
import selroria.fts.Module;
import selroria.fts.ModuleDetail;
import selroria.fts.NewMultiTestCase;
import selroria.fts.NewProject;
import selroria.fts.Project;
import selroria.fts.ProjectDetail;
import selroria.fts.ReorderData;
import selroria.fts.SelectReport;
import selroria.fts.SetTestResults;
import selroria.fts.TestCase;
import selroria.fts.TestCaseDetail;
import selroria.fts.TestCaseManager;
import selroria.fts.TestRun;
import selroria.fts.TestRunDetail;
import selroria.fts.ViewHistory;

import com.other.ObjectFileHelper;
import com.other.Request;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import junit.textui.TestRunner;

public class FtsTest extends BaseTest {

	public FtsTest(String arg0) {
		super(arg0);
	}

	public void testDeleteStuff() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		DeleteTestCase del = new DeleteTestCase();
		req.mCurrent.put("id", "50");
		req.mCurrent.put("type", "testcase");
		// The first call has no confirmed-delete, and the test expects it to leave an FTSdelete
		// entry in the long-term map. The next call repeats the same id with the flag set.
		del.process(req);
		assertTrue(req.mLongTerm.get("FTSdelete") != null);
		req.mCurrent.put("confirmed-delete", "1");
		del.process(req);
		// The same mCurrent is reused, so id and type are overwritten for each deletion while
		// confirmed-delete stays set.
		req.mCurrent.put("id", "23");
		req.mCurrent.put("type", "project");
		req.mCurrent.put("confirmed-delete", "1");
		del.process(req);

		req.mCurrent.put("id", "30");
		req.mCurrent.put("type", "project");
		req.mCurrent.put("confirmed-delete", "1");
		del.process(req);

		// Expects that removing case 50 and projects 23 and 30 leaves instance 0 of
		// TestCaseManager empty, so this depends on data2 holding no objects outside them.
		assertTrue("Expecting 0 objects: "
				+ TestCaseManager.getInstance(0).getObjectSize(),
				TestCaseManager.getInstance(0).getObjectSize() == 0);
	}

	public void testSetTestResult() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		// SetTestResults gets test run 53 through the long-term testrun entry. Parameter names
		// embed ids, as in TC36_pass for case 36 and comment12.
		TestRun tr = TestCaseManager.getInstance(0).getTestRun(53);
		req.mLongTerm.put("testrun", tr);
		req.mCurrent.put("TC36_pass", "1");
		req.mCurrent.put("comment12", "Hello, world");
		req.mCurrent.put("fromId", "34");
		SetTestResults str = new SetTestResults();
		str.process(req);

		req.mCurrent.put("resultAction36", "create");
		// createTestResult is then called directly for case 36 with a fail result on the same run,
		// after resultAction36 is set to create.
		str.createTestResult(req, tr, 36, "fail");
	}

	public void testTestCaseManager() throws Exception {
		init("data2");

		TestCaseManager tcm = TestCaseManager.getInstance(0);
		Project proj = new Project();
		Module mod = new Module();
		TestCase tc = new TestCase();
		TestCase subtc = new TestCase();

		proj.mProjectName = "test";
		mod.mShortDesc = "whatever";
		mod.addTestCase(tc);
		tc.addTestCase(subtc);

		// Stores proj, then round-trips it through ObjectFileHelper's string form. The check
		// covers only that the loaded object has the same class, not its contents.
		tcm.storeObject(proj);
		String str1 = ObjectFileHelper.getObjectAsString(proj);
		Object ret = ObjectFileHelper.loadObject(new BufferedReader(
				new StringReader(str1)), 0);
		assertTrue(proj.getClass().equals(ret.getClass()));
	}

	public void testEditTestRun() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		EditTestRun etr = new EditTestRun();
		etr.process(req);
	}

	public void testExpander() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		Expander expander = new Expander();
		// collapseAll and expandAll are run in turn on the same id so both directions are
		// exercised.
		req.mCurrent.put("function", "collapseAll");
		req.mCurrent.put("id", "1");
		expander.process(req);
		req.mCurrent.put("function", "expandAll");
		req.mCurrent.put("id", "1");
		expander.process(req);
	}

	public void testGenerateDocument() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		GenerateDocument gd = new GenerateDocument();
		req.mCurrent.put("id", "23");
		req.mCurrent.put("type", "project");
		gd.process(req);
	}

	public void testDeleteTestCase() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		DeleteTestCase dtc = new DeleteTestCase();
		req.mCurrent.put("id", "1");
		req.mCurrent.put("type", "testcase");
		dtc.process(req);
	}

	public void testDetails() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		// One request is reused for all four detail actions, and only the id changes: module 24,
		// test run 53, test case 36, project 30.
		ModuleDetail md = new ModuleDetail();
		req.mCurrent.put("id", "24");
		md.process(req);

		TestRunDetail trd = new TestRunDetail();
		req.mCurrent.put("id", "53");
		trd.process(req);

		TestCaseDetail tcd = new TestCaseDetail();
		req.mCurrent.put("id", "36");
		tcd.process(req);

		ProjectDetail pd = new ProjectDetail();
		req.mCurrent.put("id", "30");
		pd.process(req);

	}

	public void testReport() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		SelectReport sr = new SelectReport();
		sr.process(req);
	}

	public void testSetTestResults() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		SetTestResults str = new SetTestResults();
		str.process(req);
	}

	public void testEditTestCase() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		EditTestCase etc = new EditTestCase();
		req.mCurrent.put("save", "save");
		req.mCurrent.put("id", "36");
		etc.process(req);
	}

	public void testEditTestResult() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		EditTestResult etr = new EditTestResult();
		req.mCurrent.put("save", "save");
		req.mCurrent.put("id", "34");
		req.mCurrent.put("RESULT_Pass", "pass");
		// EditTestResult gets its run from the long-term testrun entry, fetched here through
		// getObject(53) rather than getTestRun as in testSetTestResult.
		req.mLongTerm.put("testrun", TestCaseManager.getInstance(0)
				.getObject(53));
		etr.process(req);
	}

	public void testAdminGeneralOptions() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		AdminGeneralOptions ago = new AdminGeneralOptions();
		req.mCurrent.put("save", "save");
		req.mCurrent.put("id", "1");
		ago.process(req);
	}

	public void testNewMultiTestCase() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		NewMultiTestCase ago = new NewMultiTestCase();
		req.mCurrent.put("parentId", "36");
		req.mCurrent.put("longDescription1", "This is a test... ");
		req.mCurrent.put("expectedResult1", "This is a result... ");

		// Field names carry a row suffix, 1 here. The first process call runs without save and the
		// second with it, on the same parameters.
		ago.process(req);

		req.mCurrent.put("save", "save");
		ago.process(req);
	}

	public void testAutoImport() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		AutoImport ai = new AutoImport();
		req.mCurrent.put("text", "some text");
		req.mCurrent.put("save", "save");
		req.mCurrent.put("parentId", "1");
		ai.process(req);
	}

	public void testNewProject() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		NewProject np = new NewProject();
		np.process(req);
	}

	public void testViewHistory() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		ViewHistory vh = new ViewHistory();
		// Ids 36, 23 and 53 are used elsewhere in this class as a test case, a project and a test
		// run, so history is read for several object kinds.
		req.mCurrent.put("id", "36");
		vh.process(req);
		req.mCurrent.put("id", "33");
		vh.process(req);
		req.mCurrent.put("id", "23");
		vh.process(req);
		req.mCurrent.put("id", "53");
		vh.process(req);
	}

	public void testCopyDestination() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		CopyDestination cd = new CopyDestination();
		req.mCurrent.put("copyTo", "33");
		// Most copy state comes from the long-term map, where COPY_CHECKED_VALUES maps each
		// checked id to itself, here only case 36. copyTo is set in both maps with different
		// values, 33 and 41.
		Hashtable toCopy = new Hashtable();
		toCopy.put("36", "36");
		req.mLongTerm.put("COPY_CHECKED_VALUES", toCopy);
		req.mLongTerm.put("copyParentId", "32");
		req.mLongTerm.put("copyType", "testcase");
		req.mLongTerm.put("copyOperation", "<SUB sFTSCopy>");
		req.mLongTerm.put("copyTo", "41");

		cd.process(req);
	}

	public void testAdminCustomField() throws Exception {
		init("data2");
		Request req = getLoginRequest("testuser", "testuser");
		AdminCustomField acf = new AdminCustomField();
		acf.process(req);
	}

	public void testReorder() throws Exception {
		init("data2");
		Vector v = new Vector();
		v.addElement("1");
		v.addElement("2");
		v.addElement("3");
		// A bare Request is used here because reorder is called statically on a plain vector, with
		// no login.
		Request req = new Request();
		// "2" starts at index 1 of a three-item list, one place from either end. The three DOWN
		// and four UP calls therefore also reach moves made with the value already at an end, and
		// TOP and BOTTOM are each repeated as well.
		ReorderData.reorder(req, v, "2", "DOWN");
		ReorderData.reorder(req, v, "2", "DOWN");
		ReorderData.reorder(req, v, "2", "DOWN");
		ReorderData.reorder(req, v, "2", "UP");
		ReorderData.reorder(req, v, "2", "UP");
		ReorderData.reorder(req, v, "2", "UP");
		ReorderData.reorder(req, v, "2", "UP");
		ReorderData.reorder(req, v, "2", "TOP");
		ReorderData.reorder(req, v, "2", "TOP");
		ReorderData.reorder(req, v, "2", "BOTTOM");
		ReorderData.reorder(req, v, "2", "BOTTOM");
		ReorderData.reorder(req, v, "2", "TOP");

		// A second "2" is appended, and the same sequence of moves is run with the value occurring
		// twice.
		v.addElement("2");
		ReorderData.reorder(req, v, "2", "DOWN");
		ReorderData.reorder(req, v, "2", "DOWN");
		ReorderData.reorder(req, v, "2", "DOWN");
		ReorderData.reorder(req, v, "2", "UP");
		ReorderData.reorder(req, v, "2", "UP");
		ReorderData.reorder(req, v, "2", "UP");
		ReorderData.reorder(req, v, "2", "UP");
		ReorderData.reorder(req, v, "2", "TOP");
		ReorderData.reorder(req, v, "2", "TOP");
		ReorderData.reorder(req, v, "2", "BOTTOM");
		ReorderData.reorder(req, v, "2", "BOTTOM");
		ReorderData.reorder(req, v, "2", "TOP");
	}

	public static void main(String[] args) {
		// Runs the whole class with the text-mode JUnit runner when started directly.
		TestRunner.run(FtsTest.class);
	}

}
