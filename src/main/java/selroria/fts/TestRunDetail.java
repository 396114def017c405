/*
 * Builds the test run detail page and the HTML helpers other pages share. process loads the run
 * named by the id parameter and fills request placeholders with buttons, custom fields, a results
 * table and a read-only bug form prefilled from the run; with the activate parameter it activates
 * the run instead. The table helpers walk projects, modules and test cases recursively, write one
 * row per item and, at leaf cases, count result statuses into a per-run Hashtable kept in
 * req.mCurrent under "trTotals" plus the run id. getTestResultSummary reads that Hashtable, so a
 * table builder must run first for the same run in the same request. Activation uses the same tree
 * walk with a null buffer to exclude late additions, then stores the run as the session's active
 * run.
 */
package selroria.fts;

import com.other.Action;
import com.other.AdminFieldOrder;
import com.other.BugHelper;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Group;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.NewBug;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.ViewBug;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class TestRunDetail implements Action
{
	/**
	 * Reserved keys in a totals Hashtable: TOTAL counts every leaf case walked, and RUN counts
	 * every status increment. Both are left out when the summary lists result names.
	 */
	public static final String TOTAL = "TOTAL";
	public static final String RUN = "RUN";

	/**
	 * Refreshes the active-run banner kept in long-term session state. With no active run it
	 * stores an empty banner so the page placeholder still resolves. When test sets are off or the
	 * run's set is empty, the stored test set display keys are removed before the banner is
	 * rebuilt.
	 */
	static public void setTestRunContext( Request req )
	{
		TestRun tr = (TestRun) req.mLongTerm.get("testrun");
		if (tr != null) {
			Properties props = ContextManager.getGlobalProperties( 0 );
			if (props.get("enableTestSets") != null && ! tr.mTestSet.isEmpty()) {
				TestSetOptions.showTestSet( req );
			} else {
				req.mLongTerm.remove("testrun-testset");
				req.mLongTerm.remove("testSetShow");
			}

			setTestRunDetails( req );
		} else {
			req.mLongTerm.put("testRunContext", "");
		}
	}

	public static void setTestRunDetails( Request req )
	{
		// Does nothing when no run is active, which leaves any earlier banner in place. When test
		// sets are enabled, the banner also embeds the testSetShow and testSetOptions
		// placeholders.
		TestRun tr = (TestRun) req.mLongTerm.get("testrun");
		if (tr != null) {
			String testSetDetails = "";
			Properties props = ContextManager.getGlobalProperties( 0 );
			if (props.get("enableTestSets") != null) {
				testSetDetails = " <SUB testSetShow><SUB testSetOptions>";
			}

	   		req.mLongTerm.put( "testRunContext", "<br><b>Active <SUB sFTSTestRun></b> (<A HREF=\"<SUB URLADD>&page=selroria.fts.DeactivateTestRun\">Deactivate</A>): " + 
	   				"<A HREF=\"<SUB URLADD>&page=selroria.fts.TestRunDetail&id="+tr.mId+"\">" + 
	   				tr + "</A>" + testSetDetails + "<br><br>");
		}
	}

	/**
	 * Returns one link per bug id on the result, separated by spaces, and struck through when
	 * BugHelper reports the bug's status as closed. A null or empty id list gives an empty string.
	 */
	public static String getBugList( TestResult testresult )
	{
		StringBuffer sb = new StringBuffer();
		if (testresult.mBugIds != null && testresult.mBugIds.size() > 0 ) {
			for (int d = 0; d < testresult.mBugIds.size(); d++) {
				String bugid = (String) testresult.mBugIds.elementAt(d);
				try {
					// A non-numeric id throws here; it is reported and skipped, and the remaining
					// ids are still listed.
					long l = Long.parseLong( bugid );
					BugStruct bs = ContextManager.getBugManager( testresult.mContextId ).getBugFromBugTable(l);
					// Ids with no bug in the table are omitted without any message.
					if ( bs != null ) { // skip bug if not found
						boolean isClosed = false;
						if ( BugHelper.isClosed(bs.mCurrentStatus, null, bs.mContextId) ) {
							isClosed = true;	
						}
						if (isClosed) {
							sb.append("<s>");
						}
						sb.append("<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId="+ bugid + "\">" + bs.mUniqueProjectId + "</A> ");
						if (isClosed) {
							sb.append("</s>");
						}
					}
				} catch ( Exception e ) {
					e.printStackTrace(); // just skip this one
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Writes the project row, then recurses into each module of the project that belongs to the
	 * run's test set. count is a one-element array, so every recursive call shares and advances
	 * the same row counter. A null sb builds no HTML, and only the exclude side effect runs.
	 */
	public static void getProjectForTestSet( Request req, int[] count, StringBuffer sb, TestRun tr, Project p, boolean exclude )
	{
		if (sb != null) {
			// The shade alternates with the shared counter: 0 gives menurow1, 1 gives menurow2,
			// and 2 gives menurow1 again.
			sb.append( "<tr class=menurow" + (((count[0]++) % 2) + 1) + "><td>" +
					"<A HREF=\"<SUB URLADD>&page=selroria.fts.ProjectDetail&id=" + p.mId + "\">" +
					p + "</A></td><td colspan=5></td>" + 
					 "</tr>");
		}

		Vector modules = p.getModules();
		TestCaseManager tcm = null;
		for (int i=0; i<modules.size(); i++) {
			String id = (String) modules.elementAt(i);
			// Child ids are stored as strings; a non-numeric id throws here and aborts the whole
			// walk.
			if (tr.belongsToTestSet( req, Integer.parseInt(id))) {
				if (tcm == null) {
					// The manager is fetched lazily, only once some child is in the set.
					tcm = TestCaseManager.getInstance( tr.mContextId );
				}
				Module m = tcm.getModule(Integer.parseInt(id));
				// A child is kept when the run was never activated, when it was created no later
				// than the last activation, or when addedWhileActive is true. Otherwise its
				// subtree is skipped and, with exclude set, it is removed from the set. For
				// example, with activation at 10:00, a module created at 10:05 that was not added
				// while active is skipped.
				if (tr.mLastActivationDate == null || !m.mCreateDate.after(tr.mLastActivationDate) || tr.addedWhileActive(req, Integer.parseInt(id))) {
					getModuleForTestSet( req, count, sb, 1, tr, m, exclude);
				} else if (exclude) {
					tr.excludeFromTestSet( req, m.mId );
				}		
			}
		}
	}

	/**
	 * Writes a module row indented by level, then walks child modules before test cases with the
	 * same activation filter. A project's modules sit at level 1, and each nested step adds one.
	 */
	public static void getModuleForTestSet( Request req, int[] count, StringBuffer sb, int level, TestRun tr, Module m, boolean exclude )
	{
		if (sb != null) {
			sb.append( "<tr class=menurow" + (((count[0]++) % 2) + 1) + "><td>" + ProjectList.getTabs( level ) +
				"<A HREF=\"<SUB URLADD>&page=selroria.fts.ModuleDetail&id=" + m.mId + "\">" +
				m + "</A></td><td colspan=5></td>" +
				 "</tr>");
		}
		Vector modules = m.getModules();
		TestCaseManager tcm = null;
		for (int i=0; i<modules.size(); i++) {
			String childId = (String) modules.elementAt(i);
			if (tr.belongsToTestSet( req, Integer.parseInt(childId) )) {
				if (tcm == null) {
					tcm = TestCaseManager.getInstance( tr.mContextId );
				}
				Module childMod = tcm.getModule(Integer.parseInt(childId));
				if (tr.mLastActivationDate == null || !childMod.mCreateDate.after(tr.mLastActivationDate) || tr.addedWhileActive(req, Integer.parseInt(childId))) {
					getModuleForTestSet( req, count, sb, level+1, tr, childMod, exclude);
				} else if (exclude) {
					tr.excludeFromTestSet( req, childMod.mId );
				}
			}
		}
		// Test cases are walked after the child modules, so their rows follow the submodule rows;
		// tcm may already be set from the module loop.
		Vector testcases = m.getTestCases();
		for (int i=0; i<testcases.size(); i++) {
			String id = (String) testcases.elementAt(i);
			if (tr.belongsToTestSet( req, Integer.parseInt(id))) {
				if (tcm == null) {
					tcm = TestCaseManager.getInstance( tr.mContextId );
				}
				TestCase tc = tcm.getTestCase( Integer.parseInt(id) );
				if (tr.mLastActivationDate == null || ! tc.mCreateDate.after(tr.mLastActivationDate) || tr.addedWhileActive(req, Integer.parseInt(id))) {
					getTestCaseForTestSet( req, count, sb, level+1, tr, tc, exclude );
				} else if (exclude) {
					tr.excludeFromTestSet( req, tc.mId );
				}
			}
		}
	}

	/**
	 * A non-leaf case is written as a group row and its children are walked. A leaf case writes a
	 * result row and updates the totals. With a null sb a leaf does nothing at all, so the exclude
	 * pass never touches the totals.
	 */
	public static void getTestCaseForTestSet( Request req, int[] count, StringBuffer sb, int level, TestRun tr, TestCase tc, boolean exclude )
	{
		if (! tc.isLeaf() ) {
			if (sb != null) {
				sb.append( "<tr class=menurow" + (((count[0]++) % 2) + 1) + "><td>" + ProjectList.getTabs( level ) +
						"<A HREF=\"<SUB URLADD>&page=selroria.fts.TestCaseDetail&id=" + tc.mId + "\">" + 
						TestCaseManager.getInstance(tr.mContextId).getPublicId(tc.mId) + ": " + 
						tc.getTruncatedDesc( 30 ) + "</A></td><td colspan=5></td>" + 
						 "</tr>");
			}
			TestCaseManager tcm = null;
			Vector testcases = tc.getTestCases();
			for (int i=0; i<testcases.size(); i++) {
				String id = (String) testcases.elementAt(i);
				if (tr.belongsToTestSet( req, Integer.parseInt(id))) {
					if (tcm == null) {
						tcm = TestCaseManager.getInstance( tr.mContextId );
					}
					TestCase childTc = tcm.getTestCase( Integer.parseInt(id) );
					if (tr.mLastActivationDate == null || ! childTc.mCreateDate.after(tr.mLastActivationDate) || tr.addedWhileActive(req, Integer.parseInt(id))) {
						getTestCaseForTestSet( req, count, sb, level+1, tr, childTc, exclude );
					} else if (exclude) {
						tr.excludeFromTestSet( req, childTc.mId );
					}
				}
			}
		} else if (sb != null) {
			TestResult testresult = tr.getTestResult( tc.mId );
	    	// The totals Hashtable must already be stored for this run; getTestSetDetails puts it
	    	// there before the walk. Each leaf adds one to TOTAL whether or not it has a result.
	    	Hashtable trTotals = (Hashtable) req.mCurrent.get("trTotals" + tr.mId);
	    	incrementTestRunTotal( trTotals, TOTAL );
			// A leaf with no result is shown as incomplete and counts only toward TOTAL.
			if (testresult == null) {
				sb.append( "<tr class=menurow" + (((count[0]++) % 2) + 1) + "><td>" + ProjectList.getTabs( level ) +
					"<A HREF=\"<SUB URLADD>&page=selroria.fts.TestCaseDetail&id=" + tc.mId + "\">" + 
					TestCaseManager.getInstance(tr.mContextId).getPublicId(tc.mId) + ": " + 
					tc.getTruncatedDesc( 30 ) + "</A></td><td colspan=5><SUB sFTSIncomplete></td>" + 
					"</tr>");
			} else {
				// Counting the status also bumps RUN, so RUN ends up equal to the number of leaves
				// that have a result.
				incrementTestRunTotal( trTotals, testresult.mStatus );
				TestCase origTc = tc;
				// The row shows the case as it stood when the result was recorded, while origTc
				// keeps the current case for the link.
				tc = getExecutedTestCase(tc, testresult);
				String link = getExecutedTestCaseLink(tc, origTc);
				sb.append( "<tr class=menurow" + (((count[0]++) % 2) + 1) + "><td>" + ProjectList.getTabs( level ) + link +
					TestCaseManager.getInstance(tr.mContextId).getPublicId(testresult.mTestCaseId) + ": " + 
					tc.getTruncatedDesc( 30 ) + "</A></td><td>" + testresult.mStatus + "</td><td>" );
		    	sb.append(getBugList(testresult));
		    	sb.append("</td><td>");
		    	UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
		    	String dateString = ModifyBug.fixHistoryDate( testresult.mCreateDate, up );
		    	sb.append( ModifyBug.fixDescription(testresult.mComments) + "</td><td>" + testresult.mCreatedBy + "</td><td>" + dateString + "</td>" + 
						"</tr>");
			}
		}
	}
	// return latest TC compared to last modified date of TR.
	public static TestCase getExecutedTestCase(TestCase tc, TestResult testresult ) {
		// Scans mHistory from the last entry backwards and returns the first entry created no
		// later than the result, or the current case if none qualifies. For example, with a result
		// at 12:00, the case modified at 13:00, and entries created at 09:00 and 11:00, the 11:00
		// entry is returned. The chosen entry's mId is overwritten with the current id, which
		// changes the stored history object itself.
		if (tc.mLastModifiedDate.after( testresult.mCreateDate ) ) {
			// tc has been modified, display history entry instead
			for (int i=tc.mHistory.size() - 1; i>=0; i--) {
				TestCase version = (TestCase) tc.mHistory.elementAt(i);
				if ( ! version.mCreateDate.after( testresult.mCreateDate ) ) {
					version.mId = tc.mId;
					return version;
				}
			}
		}
		return tc;
	}
	// get link to test case if it is an original TC, or history link if it is the history TC version.
	public static String getExecutedTestCaseLink(TestCase executed, TestCase orig) {
		String historyEntry = "";
		// A null mLastModifiedDate is taken to mean a history entry, so the link carries that
		// entry's create time in milliseconds as the entry parameter. The id is the original
		// case's in both cases. The anchor is returned open, and callers append the text and the
		// closing tag.
		if (executed.mLastModifiedDate == null) {
			historyEntry = "&entry=" + executed.mCreateDate.getTime(); 
		}
		return "<A HREF=\"<SUB URLADD>&page=selroria.fts.TestCaseDetail&id=" + orig.mId + historyEntry + "\">";
	}

	/**
	 * Writes the test set tree first, which also seeds the totals, then a flat table of every
	 * result in the run, filtered by group access to each case's project. The summary goes in
	 * through the testResultSummary placeholder and is computed at the end, once the totals are
	 * complete.
	 */
	public static String getTestResultTable( Request req, TestRun tr )
	{
		TestCaseManager tcm = TestCaseManager.getInstance( tr.mContextId );
		StringBuffer sb = new StringBuffer();
    	Hashtable testRunTotals = new Hashtable();
    	Properties props = ContextManager.getGlobalProperties(0);
    	Vector groupNames = (Vector) req.mLongTerm.get("group");
    	Vector groups = Group.getGroupsFromGroupNames(req, groupNames);

    	sb.append( getTestSetDetails( req, tr, false ) );

    	String createFromFailedButton = "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditTestRun&createFromFailed=1&id=<SUB tr.mId>'\" value=\"<SUB sFTSCreateTestRunFromFailed>\">";
    	String type = TestCaseManager.getTestSpecType( req );
    	// Users with the READONLY spec type get no create-from-failed button.
    	if ("READONLY".equals(type)) {
    		createFromFailedButton = "";
    	}

		sb.append("<SUB testResultSummary>");

		// calculate totals if they were not calculate before
	    boolean needTotals = req.mCurrent.get("trTotals" + tr.mId) == null;
	    if (needTotals) {
	    	req.mCurrent.put("trTotals" + tr.mId, testRunTotals);
	    }

		Vector results = tr.getTestResults();
		// A run with no results returns early, so the table is never opened and no summary value
		// is set.
		if (results.size() == 0) {
			return sb.toString();
		}
		boolean tableEmpty = true;
		for (int c = 0; c < results.size(); c++) {
			TestResult testresult = (TestResult) results.elementAt(c);
			TestCase origTc = tcm.getTestCase( testresult.mTestCaseId );
			// Results whose test case no longer exists are skipped. A case with no project is
			// shown whatever the user's groups.
			if ( origTc != null ) { // check TC wasn't deleted
				Project proj = origTc.getProject();
				if (origTc == null || proj == null || proj.groupHasAccess(groups) ) {
					if (tableEmpty) {
						tableEmpty = false;
		    			// The flat table offers its button only when the test set table did not
		    			// already take it, so the page shows the button at most once.
		    			if (props.get("enableTestSets") != null && req.mCurrent.get("createFromFailedTestSet") == null) {
		    				req.mCurrent.put("createFromFailed", createFromFailedButton);
		    			}
						sb.append("\n<table class=menu style=\"border-bottom: 0px;\"><tr class=ftsTitle><th><SUB sFTSTestResultList></th>" +
								"<td align=right><div align=right><SUB createFromFailed></div></td></tr></table>" +
								"\n<table class=info cellpadding=0 cellspacing=0 width=100%>");
						sb.append("\n<tr class=ftsHeader style='text-align: left; white-space:nowrap;'><th><SUB sFTSTestCase></th><th><SUB sFTSTestResultStatus></th><th><SUB sFTSBugIds></th><th><SUB sFTSTestResultComment></th>" + 
							"<th><SUB sColumnLastModifiedBy></th><th><SUB sColumnDateLastModified></th></tr>");
					}
			    	if ( needTotals ) {
			    		incrementTestRunTotal( testRunTotals, testresult.mStatus );
			    	}
					TestCase tc = getExecutedTestCase(origTc, testresult);
					String link = getExecutedTestCaseLink(tc, origTc);
					// Row shading follows the index in results, not the number of rows actually
					// written.
					sb.append( "<tr class=menurow" + (((c) % 2) + 1) + "><td>" + link +
							TestCaseManager.getInstance(tr.mContextId).getPublicId(testresult.mTestCaseId) + ": " + 
							tc.getTruncatedDesc( 30 ) + "</A></td><td>" + testresult.mStatus + "</td><td>" );
			    	sb.append(getBugList( testresult ));
			    	sb.append("</td><td>");
			    	UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
			    	String dateString = ModifyBug.fixHistoryDate( testresult.mCreateDate, up );
			    	sb.append( ModifyBug.fixDescription(testresult.mComments) + "</td><td>" + testresult.mCreatedBy + "</td><td>" + dateString + "</td>" + 
							"</tr>");
				}
			}
		}
		sb.append("</table>");

		// Computed only after the loop, because the summary reads the totals that the loop and the
		// test set walk have filled.
		req.mCurrent.put("testResultSummary", getTestResultSummary( req, tr ));
	    return sb.toString();
	}

	/**
	 * Renders the run's test set as an indented tree table covering the projects that the user's
	 * groups can access. forReport adds the run name to the title and drops the button. Returns an
	 * empty string when test sets are disabled, the set is empty, or no accessible project belongs
	 * to it.
	 */
	public static String getTestSetDetails( Request req, TestRun tr, boolean forReport )
	{
		TestCaseManager tcm = TestCaseManager.getInstance( tr.mContextId );
		StringBuffer sb = new StringBuffer();
    	Hashtable testRunTotals = new Hashtable();
    	Properties props = ContextManager.getGlobalProperties(0);
    	Vector groupNames = (Vector) req.mLongTerm.get("group");
    	Vector groups = Group.getGroupsFromGroupNames(req, groupNames);

    	String createFromFailedButton = "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditTestRun&createFromFailed=1&id=<SUB tr.mId>'\" value=\"<SUB sFTSCreateTestRunFromFailed>\">";
    	String type = TestCaseManager.getTestSpecType( req );
    	if (forReport || "READONLY".equals(type)) {
    		createFromFailedButton = "";
    	}

    	if (props.get("enableTestSets") != null && ! tr.mTestSet.isEmpty()) {

		  	// A fresh totals Hashtable replaces any earlier one for this run, so each call
		  	// recounts from zero.
		  	req.mCurrent.put("trTotals" + tr.mId, testRunTotals);
			Vector projects = tcm.getProjects();
			int[] count = {0};
			boolean tableEmpty = true;
			for (int i=0; i<projects.size(); i++) {
				Project p = (Project) projects.elementAt(i);
				if ( p.groupHasAccess(groups) && tr.belongsToTestSet( req, p.mId ) ) {
					if (tableEmpty) {
						tableEmpty = false;
						req.mCurrent.put("createFromFailedTestSet", createFromFailedButton);
				    		sb.append("\n<table class=menu style=\"border-bottom: 0px;\"><tr class=ftsTitle><th><SUB sFTSTestSet>" + (forReport?" - "+ModifyBug.escapeHTML(tr.mName, req, true):"") + "</th>" +
				    				"<td align=right><div align=right><SUB createFromFailedTestSet></div></td></tr></table>" +
				    				"\n<table class=info cellpadding=0 cellspacing=0 width=100%>");
				    		sb.append("\n<tr class=ftsHeader style='text-align: left'><th>&nbsp;</th><th><SUB sFTSTestResultStatus></th><th><SUB sFTSBugIds></th>" + 
													"<th><SUB sFTSTestResultComment></th>" + 
													"<th><SUB sColumnLastModifiedBy></th><th><SUB sColumnDateLastModified></th></tr>");
					}
			    	// exclude is false here, so rendering never changes the set.
			    	getProjectForTestSet( req, count, sb, tr, p, false );
				}
			}

			if ( ! tableEmpty ) {
				sb.append("</table>");
			}
    	}

    	return sb.toString();
	}

	public static String getTestResultSummary( Request req, TestRun tr )
	{
		return getTestResultSummary( req, tr, false );
	}

	/**
	 * Returns an empty string when the run has no results. Otherwise it needs the totals Hashtable
	 * stored for this run by one of the table builders; without it the lookups below fail.
	 */
	public static String getTestResultSummary( Request req, TestRun tr, boolean forReport )
	{
		if (tr.mTestResults.isEmpty() ) {
			return "";
		}
		TestCaseManager.getInstance( tr.mContextId );
		StringBuffer sb = new StringBuffer();

		String trName = "";
		if (forReport) {
			trName = " - " + ModifyBug.escapeHTML(tr.mName, req, true);
		}

		sb.append("\n<table class=menu><tr class=ftsTitle><th>Test Result Summary" + trName + "</th></tr></table>" +
			"\n<table class=info cellpadding=0 cellspacing=0 width=100%>");
		sb.append("\n<tr><td><table cellpadding=10>");

		Properties props = ContextManager.getGlobalProperties( 0 );
		if (props.get("enableTestSets") != null && ! tr.mTestSet.isEmpty() ) {
			sb.append("<tr><td width=50%><u><b>Test Set Completion Status</b></u></td>");
			sb.append("<td width=50%><u><b>Test Result Totals</b></u></th></tr>");
		}

		sb.append("<tr>");

      	Hashtable trTotals = (Hashtable) req.mCurrent.get("trTotals" + tr.mId);
    	int total = getTestRunTotal( trTotals, TOTAL );
    	int run = getTestRunTotal( trTotals, RUN );
    	int remaining = total - run;

		sb.append("<tr><td valign=top><table cellpadding=3 cellspacing=0>");
		DecimalFormat df = new DecimalFormat("0.00");
		if (props.get("enableTestSets") != null && ! tr.mTestSet.isEmpty()) {

			// For example, total 8 and run 6 give 75.00% complete and 25.00% remaining. With total
			// 0 the double division yields NaN, so the value is forced to 0.
			double percentComplete = (run * 100.0) / total; 
			if (total == 0) {
				percentComplete = 0;
			}

			sb.append("<tr><td><b> Total Tests:</b></td><td>" + total + "</td></tr>");
			sb.append("<tr><td><b> Remaining: </b></td><td>" + remaining + " ( " + df.format(100.0 - percentComplete) + "% )</td></tr>");
			sb.append("<tr><td><b> Complete:</b></td><td>" + run + " ( " + df.format(percentComplete) + "% )</td></tr>");
		} else {
			sb.append("<tr><td><b> Tests Run:</b></td><td>" + run + "</td></tr>");
		}
		sb.append("</table></td>");

		// With test sets enabled and every leaf run, percent of run would equal percent of total,
		// so the run column is dropped unless the set is empty.
		boolean testSetFinished = props.get("enableTestSets") != null && total == run;

		sb.append("<td valign=top><table style='border-bottom: 1px solid black; border-right: 1px solid black; border-left: 1px solid black;' cellpadding=0 cellspacing=0>");
		sb.append("\n<tr class=ftsHeader style='text-align: left'><th>Result</th><th>Count</th>");
		if (tr.mTestSet.isEmpty() || ! testSetFinished) {
			sb.append("<th>% of Tests Run</th>");
		}
		if (props.get("enableTestSets") != null && ! tr.mTestSet.isEmpty()) {
			sb.append("<th>% of Total Tests</th>");
		}
		sb.append("</tr>");
		// A clone is used so that adding unconfigured statuses leaves the shared config table
		// unchanged. Only its keys matter; the values are ignored.
		Hashtable h = (Hashtable) ContextManager.getConfigInfo( tr.mContextId ).getHashtable("results").clone();
		// add any results that are not in this config table
		// eg Skipped, Unexecuted, etc
		for (Enumeration e = trTotals.keys(); e.hasMoreElements(); ) {
			String resultName = (String) e.nextElement();
			if (! resultName.equals(TOTAL) && ! resultName.equals(RUN) && h.get(resultName) == null) {
				h.put(resultName, "1"); // throwaway value
			}
		}

		int c = 0;
		// Hashtable enumeration order is unspecified, so rows need not follow the configured
		// order. Configured results with no count show 0.
		for (Enumeration e1 = h.keys(); e1.hasMoreElements(); ) {
			String resultName = (String) e1.nextElement();
			int count = getTestRunTotal( trTotals, resultName );
			sb.append("<tr class=menurow" + (((c++) % 2) + 1) + "><td>" + resultName + "</td><td>" + count + "</td>");
			if (tr.mTestSet.isEmpty() || ! testSetFinished) {
				double d = (double) count;
				// For example, count 3 with run 6 gives 50.00%. run 0 gives NaN, which is forced
				// to 0.
				d= (d * 100.0) / run;
				if (run == 0) 
					d = 0;
				sb.append("<td>" + df.format(d) + "%</td>");
			}
			if (props.get("enableTestSets") != null && ! tr.mTestSet.isEmpty()) {
				double d = (double) count;
				d = (d * 100.0) / total;
				if (total == 0) 
					d = 0;
				sb.append("<td>" + df.format(d) + "%</td></tr>");
			}
		}
		sb.append("</table></td></tr></td></tr></table>");

		sb.append("</table>");

		return sb.toString();
	}

	/**
	 * Order matters: exclusion compares creation dates with the previous activation date, so it
	 * runs before mLastActivationDate is reset to now. If storing the run fails, the error is
	 * reported but the run still becomes the session's active run.
	 */
	public static void activateTestRun( Request req, TestRun tr )
	{
		excludeTestCasesAddedAfterLastActivation( req, tr );
		tr.mLastActivationDate = new Date();
		// save the activation date
		try {
        	TestCaseManager.getInstance( req ).storeObject( tr );

		} catch ( Exception ex ) {
			ExceptionHandler.handleException( ex );
		}
		// make the set active
		req.mLongTerm.put("testrun", tr);
		setTestRunContext( req );
	}

	/*
	 * excludes any test cases and modules that have CD > last activation date
	 */
	static public void excludeTestCasesAddedAfterLastActivation( Request req, TestRun tr )
	{
		// Walks every project in the set with a null buffer and exclude set, so the only effect is
		// excludeFromTestSet on items that fail the activation filter. On first activation
		// mLastActivationDate is null, and nothing is excluded.
		TestCaseManager tcm = TestCaseManager.getInstance( req );
		Vector projects = tcm.getProjects();
		int[] count = {0};
		for (int i=0; i<projects.size(); i++) {
			Project p = (Project) projects.elementAt(i);
			if ( tr.belongsToTestSet( req, p.mId ) ) {
		    	getProjectForTestSet( req, count, null, tr, p, true );
			}
		}
	}

	/**
	 * Adds one to the named counter, starting it at 1 when absent; any other name than TOTAL or
	 * RUN also bumps RUN through one recursive call. For example, counting "Passed" on an empty
	 * table leaves Passed=1 and RUN=1, while counting TOTAL changes only TOTAL.
	 */
	public static void incrementTestRunTotal( Hashtable totals, String name )
	{
		Integer i = (Integer) totals.get(name);
		if (i == null) {
			i = new Integer( 1 );
		} else {
		    i = new Integer( i.intValue() + 1 );
		}
		totals.put( name, i );
		// increment RUN if total or run not already incremented
		if (! name.equals(TOTAL) && ! name.equals(RUN) ) {
			incrementTestRunTotal( totals, RUN );
		}
	}

	public static int getTestRunTotal( Hashtable totals, String name )
	{
		// A counter that was never incremented reads as 0.
		Integer i = (Integer) totals.get(name);
		if (i == null) {
			return 0;
	    } else {
	    	return i.intValue();
	    }
	}

	/**
	 * Fills the detail page placeholders and returns silently when checkNoAccess reports no
	 * access. The id parameter must be numeric, or parseInt throws.
	 */
	@Override
	public void process( Request req )
	{
		  if (TestCaseManager.checkNoAccess( req )) return;

		int id = Integer.parseInt( (String) req.mCurrent.get("id") );

        TestRun tr = TestCaseManager.getInstance( req ).getTestRun( id );

		// The tr. prefixed values set here back the <SUB tr.mId> placeholders in the buttons
		// below.
		HttpHandler.populateObject( req.mCurrent, "tr.", tr, null );

		String type = TestCaseManager.getTestSpecType( req );

		// Only ADMIN gets a delete button, while any type except READONLY gets copy, edit and
		// activate.
		if ("ADMIN".equals( type )) {
			req.mCurrent.put("deleteButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.DeleteTestCase&id=<SUB tr.mId>&type=testrun'\" value=\"<SUB sFTSDeleteTestRun>\">");
		}
		if (! "READONLY".equals( type )) {
			req.mCurrent.put("copyButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditTestRun&copyTestRun=1&id=<SUB tr.mId>'\" value=\"<SUB sFTSCopyTestRun>\">");
			req.mCurrent.put("editButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditTestRun&id=<SUB tr.mId>'\" value=\"<SUB sFTSEditTestRun>\">");
			req.mCurrent.put("activateButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.TestRunDetail&id=<SUB tr.mId>&activate=1'\" value=\"<SUB sFTSActivateTestRun>\">");
		}
		if (tr.mTestSet != null && ! tr.mTestSet.isEmpty()) {
			req.mCurrent.put("documentButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.GenerateDocument&id=<SUB tr.mId>&type=testrun'\" value=\"<SUB sFTSGenerateDocument>\">");

		}
		Properties baseprops = ContextManager.getGlobalProperties( 0 );
		if ( baseprops.get("enableTestRunProject") != null ) {
			req.mCurrent.put("projectRow", "<tr><td class=fitlabel><SUB sFTSProject>:</td><td class=input><DIV class=in><SUB tr.mProject>&nbsp;</DIV></td></tr>");
		}
  	  	// display custom fields
  	  	req.mCurrent.put( ConfigInfo.FIELD_PREFIX, "trfield" );
  	  	req.mCurrent.put( "trCustomFields", CustomField.getCustomRows( req, tr, true, null ) );
  	  	// The prefix is removed right after the call, so it applies only to the run's custom field
  	  	// rows.
  	  	req.mCurrent.remove ( ConfigInfo.FIELD_PREFIX );

	    req.mLongTerm.put("breadCrumb", Util.getBread( id, req ));

	    // Built before the activate check, so the activate path also seeds the totals in this
	    // request.
	    req.mCurrent.put("testResultTable", getTestResultTable( req, tr ));

	    // Activation also needs a type other than READONLY. The request is then passed on to
	    // ProjectList, and the rest of this page is not filled.
	    if (req.mCurrent.get("activate") != null && ! "READONLY".equals( type )) {
	    	activateTestRun( req, tr );
	    	req.mCurrent.put("page", "selroria.fts.ProjectList");
	    	HttpHandler.getInstance().processChain( req );
	    	return;
	    }

	    ConfigInfo ci=ContextManager.getConfigInfo( req );
	    // A blank bug prefilled from the run backs a read-only bug form; its fields become bs.
	    // placeholders.
	    BugStruct bs = tr.autopopulateBug( new BugStruct(ci.mContextId) );
	    Hashtable fieldControl = ci.getHashtable( ConfigInfo.FIELDCONTROL );

	    Vector groupNames = (Vector) req.mLongTerm.get("group");
	    Vector groups = ContextManager.getBugManager( req ).getGroups( groupNames );

	    UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");

	    HttpHandler.populateObject( req.mCurrent, "bs.", bs, up );

		 req.mCurrent.put("areaDropdown", ci.getDropdown( req, "area", bs.mArea ));
		 req.mCurrent.put("projectDropdown", ci.getDropdown( req, "project", bs.mProject ));
		 req.mCurrent.put("userDropdown", ci.getDropdown( req, "users", bs.mCurrentAssignedTo ));
		 req.mCurrent.put("envDropdown", ci.getDropdown( req, "env", bs.mEnvironment ));
		 req.mCurrent.put("priDropdown", ci.getDropdown( req, "pri", Integer.toString(bs.mPriority) ));

		 String dropDownValue = "";
		 // The status dropdown is built with an empty selected value rather than the bug's status.
		 req.mCurrent.put("statusDropdown", ci.getDropdown( req, "status", dropDownValue ));
		 req.mCurrent.put("bs.mSubject", ModifyBug.escapeHTML( bs.mSubject, req, false  ) );
		 req.mCurrent.put("bs.mVersion", ModifyBug.escapeHTML( bs.mVersion, req, false  ));

	     // Notify List
	    req.mCurrent.put("notifyUserList", BugStruct.notifyListWithTags( bs.mContextId, bs.mNotifyList, ", " ) );
	    NewBug.builtinFieldReadOnly( bs, req, MainMenu.ASSIGNEDTO, "sColumnAssignedTo", "bs.mCurrentAssignedTo", fieldControl, null );
	    NewBug.builtinFieldReadOnly( bs, req, MainMenu.PROJECT, "sColumnProject", "bs.mProject", fieldControl, null );
	    NewBug.builtinFieldReadOnly( bs, req, MainMenu.STATUS, "sColumnStatus", "bs.mCurrentStatus", fieldControl, null );
	    NewBug.builtinFieldReadOnly( bs, req, MainMenu.PRIORITY, "sColumnPriority", "bs.mPriority", fieldControl, null );
		try {
			Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);
			String pString = (String) pri.get(Integer.toString( bs.mPriority ));
			// A priority with no configured label shows as an empty string; a lookup failure is
			// reported and the page continues.
			if ( pString == null) pString = new String("");
				req.mCurrent.put("bs.mPriorityText", pString);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}

	    NewBug.builtinFieldReadOnly( bs, req, MainMenu.SUBJECT, "sColumnSubject", "bs.mSubject", "", 3, fieldControl, null );
	    NewBug.builtinFieldReadOnly( bs, req, MainMenu.ENVIRONMENT, "sColumnEnvironment", "bs.mEnvironment", fieldControl, null );
	    NewBug.builtinFieldReadOnly( bs, req, MainMenu.VERSION, "sColumnVersion", "bs.mVersion", fieldControl, null );
	    NewBug.builtinFieldReadOnly( bs, req, MainMenu.AREA, "sColumnArea", "bs.mArea", fieldControl, null );
	    ViewBug.getNotifyListReadOnly( req, groups, fieldControl, null );
	    NewBug.builtinFieldReadOnly( bs, req, MainMenu.REQUESTEDDUEDATE, "sColumnRequestedDueDate", "bs.mRequestedDueDate", fieldControl, null );
	    // Zero numeric fields are overwritten with a single space before the field is written, so
	    // the form shows a blank instead of 0; the parent field below is handled the same way.
	    if ( bs.mEstimatedHours == 0.0 ) req.mCurrent.put("bs.mEstimatedHours", " ");
	    NewBug.builtinFieldReadOnly( bs, req, MainMenu.ESTIMATEDHOURS, "sColumnEstimatedHours", "bs.mEstimatedHours", fieldControl, null );
	    NewBug.builtinFieldReadOnly( bs, req, MainMenu.ACTUALCOMPLETIONDATE, "sColumnActualCompletionDate", "bs.mActualCompletionDate", fieldControl, null );
	    if ( bs.mActualHours == 0.0 ) req.mCurrent.put("bs.mActualHours", " ");
	    NewBug.builtinFieldReadOnly( bs, req, MainMenu.ACTUALHOURS, "sColumnActualHours", "bs.mActualHours", fieldControl, null );
	    if ( bs.mPercentComplete == 0.0 ) req.mCurrent.put("bs.mPercentComplete", " ");
	    NewBug.builtinFieldReadOnly( bs, req, MainMenu.PERCENTCOMPLETE, "sColumnPercentComplete", "bs.mPercentComplete", fieldControl, null );
	    if ( bs.mParent == 0 ) req.mCurrent.put("bs.mParent", " ");
	    NewBug.builtinFieldReadOnly( bs, req, MainMenu.PARENT, "sColumnParent", "bs.mParent", fieldControl, null );

		req.mCurrent.put("customFields", UserField.getCustomRows(false, req, bs, true, false, false, false, up, false, null));
		EditModule.getAttachmentsHtml( req, tr, true );
		req.mCurrent.put( ConfigInfo.ALT_HEADER_CLASS, "ftsTitle" );

  	    // The field layout comes from the NEWBUG field order for this bug.
  	    req.mCurrent.put( "FIELDORDER", AdminFieldOrder.getFieldOrder(req, bs, "NEWBUG", null) );
  	}
}
