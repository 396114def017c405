/*
 * Builds the HTML for a module's detail page. process looks up the module by the request's id and
 * fills req.mCurrent with the child-module table, the test case table, breadcrumbs, role-dependent
 * buttons, custom fields, attachments and previous/next links; any failure sends it to the error
 * page with the escaped id. getTestCaseTable renders a block of rows per test case. When a test
 * run is in the long-term session and select is false, it wraps those rows in a form posting to
 * SetTestResults, with controls for entering results. getReorderString and getCheckString supply
 * each row's leading cell.
 */
package selroria.fts;

import com.other.Action;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;
import com.other.UserProfile;

import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ModuleDetail implements Action
{
	/**
	 * Returns four links to ReorderData for this child under rootId, with actions TOP, UP, DOWN
	 * and BOTTOM. Each link ends in #newPos, which is the anchor getTestCaseTable puts on the row
	 * that was just moved. For rootId 5 and childId 9, the first link carries
	 * parentId=5&childId=9&action=TOP.
	 */
	public static String getReorderString(int rootId, int childId)
	{
		String s = "<NOBR>";

		s += "<A HREF=\"<SUB URLADD>&page=selroria.fts.ReorderData&parentId=" + rootId
				+ "&childId=" + childId + "&action=TOP#newPos\">";
				
		s += "<img src=\"<SUB REVISIONPREFIX>com/other/top_black.gif\" alt=\"top\" border=0></A> ";
		
		s += "<A HREF=\"<SUB URLADD>&page=selroria.fts.ReorderData&parentId=" + rootId
				+ "&childId=" + childId + "&action=UP#newPos\">";

		s += "<img src=\"<SUB REVISIONPREFIX>com/other/up_black.gif\" alt=\"up\" border=0></A> ";

		s += "<A HREF=\"<SUB URLADD>&page=selroria.fts.ReorderData&parentId=" + rootId
				+ "&childId=" + childId + "&action=DOWN#newPos\">";

		s += "<img src=\"<SUB REVISIONPREFIX>com/other/down_black.gif\" alt=\"down\" border=0></A> ";
			
		s +=  "<A HREF=\"<SUB URLADD>&page=selroria.fts.ReorderData&parentId=" + rootId
				+ "&childId=" + childId + "&action=BOTTOM#newPos\">";
		s += "<img src=\"<SUB REVISIONPREFIX>com/other/bottom_black.gif\" alt =\"bottom\" border=0></A> ";
		
		s += "</NOBR>";
		return s;
	}

	/**
	 * Renders a checkbox named check<id>. It is pre-checked only when the long-term session holds
	 * a COPY_CHECKED_VALUES table with a non-null entry under that same name, so selections
	 * persist across requests; with no table or no entry it is unchecked. For id 12 the key looked
	 * up is check12.
	 */
	public static String getCheckString(Request req, int id)
	{
		String checked = "";
		Hashtable checkedValues = (Hashtable)req.mLongTerm.get("COPY_CHECKED_VALUES");
		if ((checkedValues != null) && (checkedValues.get("check" + id) != null))
			checked = " checked";
		return "<input type=checkbox name=check" + id + checked + ">";
	}

	/**
	 * Module-page defaults: the empty list shows the module message, and rows start with reorder
	 * arrows.
	 */
	public static String getTestCaseTable(Request req, int rootId, Vector tcs)
	{
		return getTestCaseTable(req, rootId, tcs, true, false);
	}

	/**
	 * forModule only chooses which empty-list message appears. select swaps the reorder arrows for
	 * persisted checkboxes and suppresses the result form and controls. An empty tcs returns the
	 * empty-table HTML at once, so no form or bulk section is emitted.
	 */
	public static String getTestCaseTable(Request req, int rootId, Vector tcs, boolean forModule, boolean select)
	{
		int contextId = ContextManager.getContextId(req);
		if (tcs.size() == 0)
		{
			if (forModule)
				return ProjectDetail.getEmptyDetailTable("<SUB sFTSNoTestCasesForModule>");
			else
				return ProjectDetail.getEmptyDetailTable("<SUB sFTSNoTestCasesForTestCase>");
		}

		StringBuffer testcasetable = new StringBuffer();
		// Set once any row gets result input controls; it decides whether the bulk update section
		// follows the table.
		boolean addBulkModify = false;

		TestRun tr = (TestRun)req.mLongTerm.get("testrun");

		testcasetable.append("<table class=info border=0 cellspacing=0>");
		// The form exists only when results can be entered: a run is in the session and this is
		// not selection mode. The same condition closes it at the end.
		if ((!select) && (tr != null))
			testcasetable.append("<form name=entry_form action=\"<SUB URL>\" method=\"POST\" ENCTYPE=\"multipart/form-data\">" +
					"<SUB HIDDENVAR>" +
					"<input type=\"hidden\" name=\"page\" value=\"selroria.fts.SetTestResults\">" +
					"<input type=\"hidden\" name=\"fromId\" value=\"" + rootId + "\">");
		
		// Position of the row the user just reordered; the row at that index gets the newPos
		// anchor.
		String reorderFrom = req.getAttribute("REORDER_FROM");
		
		for (int c = 0; c < tcs.size(); ++c)
		{
			TestCase tc = (TestCase)tcs.elementAt(c);
			// With a run active and the test-set view on, cases outside the run's test set are
			// skipped. c still counts them, so the reorder anchor matches by list position.
			if ((tr != null) && (TestSetOptions.showingTestSet(req)) && (!tr.belongsToTestSet(req, tc.mId)))
				continue;
				
			String type = "Case";
			if (tc.isTestStep())
				type = "Step";
			String editLink = " <A HREF=\"<SUB URLADD>&page=selroria.fts.EditTestCase&id=" + tc.mId + "\"><SUB sFTSEditTest" + type + "></a>";
			
			String userType = TestCaseManager.getTestSpecType(req);
			// Read-only and tester roles get no edit link.
			if ("READONLY".equals(userType) || "TESTER".equals(userType))
				editLink = "";
			
			String info = "";
			String ids = "";
			String controls = "";
			String editResultLink = "";
			String checkbox = "";
			
			if ((!select) && (tr != null))
			{
				TestResult result = tr.getTestResult(tc.mId);
				// A leaf with no result in this run gets input controls. Its summary uses element
				// 0 of the case's results across all runs, labelled as the last run.
				if ((result == null) && tc.isLeaf())
				{
					Vector v = TestCaseManager.getInstance(req).getTestResultsForTestCase(tc.mId);
					if ((v != null) && (v.size() > 0))
					{
						TestResult otherTr = (TestResult)v.elementAt(0);
						Date date = otherTr.mModifyDate;
						String by = otherTr.mModifiedBy;
						// A result never modified falls back to its creation date and creator.
						if (date == null)
						{
							date = otherTr.mCreateDate;
							by = otherTr.mCreatedBy;
						}
						
						UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
						String dateString = ModifyBug.getShortDateTimeFormat(up).format(date);
						info = "<tr class=menurow1><td width=1% colspan=2><NOBR><b>Info:</b></NOBR></td><td colspan=0>" + v.size() + " Run(s), Last Run: " + otherTr.mStatus + " by " + by + ", " + dateString + "</td></tr>";
						if (otherTr.mComments.trim().length() != 0)
							info += "<tr class=menurow1><td width=1% colspan=2><NOBR><b>Last Comment:</b></NOBR></td><td colspan=0><div class=in>" + ModifyBug.fixDescription(ModifyBug.escapeHTML( otherTr.mComments.trim(), req, false)) + "</div></td></tr>";
				
						// Bug lists from every result of the case are concatenated into ids.
						for (int d = 0; d < v.size(); ++d)
						{
							ids += TestRunDetail.getBugList((TestResult)v.elementAt(d));
						}
					}
					
					// A case with linked bugs gets the action dropdown in update mode.
					boolean update = (ids.length() > 0);
					
					controls += "\n<tr class=menurow1><td colspan=2><b><SUB sFTSTestResultComment>: </b></td><td colspan=0><textarea style=\"width: 98%;\" name=\"comment" + tc.mId + "\" cols=80 rows=3></textarea></td>";
					controls += "</tr>";
					controls += "<tr class=menurow1><td colspan=2><b><SUB sFTSTestResultAction>: </b></td>";
					controls += "<td colspan=0>";
					controls += "<table border=0 cellspacing=0><tr><td>";
					controls += SetTestResults.getResultActionDropdown("" + tc.mId, update);
					controls += "</td><td width=20></td><td>";
					controls += AdminResult.getResultButtons(tc.mId, contextId);
					controls += "</td></tr></table>";
					controls += "</td></tr>";
					
					// Unchecked checkbox marking this case for the bulk update section appended
					// after the table.
					checkbox = "<input type=checkbox name=check" + tc.mId + ">";
					addBulkModify = true;
				}
				else if (result != null)
				{
					// A case already recorded in this run shows its status with an edit-result
					// link instead of input controls.
					editResultLink = " [<A HREF=\"<SUB URLADD>&page=selroria.fts.EditTestResult&id=" + result.mTestCaseId + "\"><SUB sFTSEditTestResult></a>]";
					
					Date date = result.mModifyDate;
					String by = result.mModifiedBy;
					if (date == null)
					{
						date = result.mCreateDate;
						by = result.mCreatedBy;
					}
					
					UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
					String dateString = ModifyBug.getShortDateTimeFormat(up).format(date);
					info =  "<table width=100% border=0 cellspacing=0 cellpadding=0><tr><td width=5%>Result: </td><td><b>" + result.mStatus + "</b> by " + by + ", " + dateString + editResultLink + "</td></tr>";
					info =  "<tr class=menurow1><td width=1% colspan=2><NOBR><b>Result:</b></NOBR></td><td colspan=0><b>" + result.mStatus + "</b> by " + by + ", " + dateString + editResultLink + "</td></tr>";
					if (result.mComments.trim().length() != 0)
						info += "<tr class=menurow1><td width=1% colspan=2><NOBR><b>Comment:</b></NOBR></td><td colspan=0><div class=in>" + ModifyBug.fixDescription(ModifyBug.escapeHTML( result.mComments.trim(), req, false)) + "</div></td></tr>";
					
					// Bugs are gathered from all of the case's results, not only this run's.
					Vector v = TestCaseManager.getInstance(req).getTestResultsForTestCase(tc.mId);
					if ((v != null) && (v.size() > 0))
					{
						for (int d = 0; d < v.size(); ++d)
						{
							ids += TestRunDetail.getBugList((TestResult)v.elementAt(d));
						}
					}
				}
				else if (!tc.isLeaf())
				{
					// A non-leaf case with no own result shows a summary of its children's results
					// in this run.
					info = info = info + "<tr class=menurow1><td width=1% colspan=2><NOBR><b>Child Results:</b></NOBR></td><td colspan=0>" + tc.getTestResultString(tr, contextId) + "</td></tr>";
				}
			}
			
			String options = "";
			// Selection mode uses persisted checkboxes; otherwise each row starts with reorder
			// arrows.
			if (select)
				options = getCheckString(req, tc.mId);
			else
				options = getReorderString(rootId , tc.mId);
			
			String reorderAnchor = "";
			if (reorderFrom.equals(("" + c)))
				reorderAnchor = " name=\"newPos\"";
			testcasetable.append("\n<tr class=menurow2><td width=1%>" + options + "</td><td width=1% style='text-align: right; padding: 0'>"
					+ checkbox + "</td><td colspan=2> <b><SUB sFTSId>: </b> <A" + reorderAnchor + " HREF=\"<SUB URLADD>&page=selroria.fts.TestCaseDetail&id=" + tc.mId + "\">" 
					+ TestCaseManager.getInstance(req).getPublicId(tc.mId) 
					+ "</A>" + editLink);
			// With bugs, a second cell lists them under the Associated Bugs label; otherwise an
			// empty cell fills the row.
			if (ids.length() > 0)
			{
				testcasetable.append("</td><td colspan=2><b><SUB sFTSAssociatedBugs>:</b> " + ids);	
			}
			else
				testcasetable.append("</td><td colspan=3></td>");
			testcasetable.append("</td></tr>");
			
			// Text is HTML-escaped before fixDescription formats it. The expected-result row is
			// omitted when it is blank after trimming.
			testcasetable.append("\n<tr class=menurow1><td width=1% colspan=2><NOBR><b><SUB sFTSAction>:</b></NOBR></td><td colspan=5 width=80%>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(tc.mLongDesc, req, false)) + "</td></tr>");
			if (tc.mExpectedResult.trim().length() > 0)
				testcasetable.append("\n<tr class=menurow1><td width=1% colspan=2><NOBR><b><SUB sFTSExpectedResult>:</b></NOBR></td><td colspan=5 width=80%>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(tc.mExpectedResult, req, false)) + "</td></tr>");
			if (info.length() > 0)
				testcasetable.append("\n" + info);
			if (controls.length() > 0)
				testcasetable.append(controls);
						
			testcasetable.append("<tr class=menurow1><td colspan=7><br></td></tr>");
		}

		testcasetable.append("</table>");
		
		// The bulk section appears only if some row had result controls. Its result buttons are
		// built with -2 in place of a case id.
		if (addBulkModify)
		{
			testcasetable.append( "<table class=ftsTitle ><tr><td><SUB sFTSUpdateSelected></td></tr></table><table class=menu width=100%><tr class=menurow1><td><input type=button value=\"<SUB sSelectAll>\" onclick=\"return SelectAll();\"><input type=button value=\"<SUB sClearAll>\" onclick=\"return ClearAll();\"></td><td><b><SUB sFTSTestResultComment>:</b></td><td><textarea style=\"width: 98%;\" cols=80 rows=3 name=bulkComment></textarea></td></tr><tr><td colspan=2></td><td>"
				+ AdminResult.getResultButtons(-2, contextId) + "</td></tr></table>");
		}
		
		if ((!select) && (tr != null))
			testcasetable.append("</form>");
		
		return testcasetable.toString();
	}

	/**
	 * Expects an integer id in req.mCurrent. A missing or non-numeric id, or any exception outside
	 * the inner try, lands in the outer catch and switches to the error page.
	 */
	public void process(Request req)
	{
		if (TestCaseManager.checkNoAccess(req))
			return;
			
		String idString = (String)req.mCurrent.get("id");
		try
		{
			int tpId = Integer.parseInt(idString);
			Module tp = TestCaseManager.getInstance(req).getModule(tpId);
			// Copies the module's fields into req.mCurrent under the tp. prefix; the button markup
			// below refers to them as <SUB tp.mId>.
			HttpHandler.populateObject(req.mCurrent, "tp.", tp, null);
			
			// Runs before the test case table is built; that table reads the session's test run
			// and test-set setting.
			TestRun.populateTestSetOptions(req, tpId, "sFTSModule");
			
			Vector tcs = TestCaseManager.getInstance(req).getTestCases(tp.mSubTestCases);
			Vector mods = TestCaseManager.getInstance(req).getModules(tp.mModules);
			
			if (mods.size() > 0)
				req.mCurrent.put("modTable", ProjectDetail.getModTable(req, tpId, mods));
			else
				req.mCurrent.put("modTable", ProjectDetail.getEmptyDetailTable("<SUB sFTSNoChildModules>"));
				
			// Called after modTable is set; the section it emits refers to modTable and the module
			// buttons only by token.
			populateChildModuleList(req, mods);
				
			req.mCurrent.put("testCaseTable", getTestCaseTable(req, tpId, tcs));
		
			req.mLongTerm.put("breadCrumb", Util.getBread(tpId, req));
			
			// Document generation is offered only when the module has child test cases or child
			// modules.
			if (((tp.mSubTestCases != null) && (tp.mSubTestCases.size() > 0))
				|| ((tp.mModules != null) && (tp.mModules.size() > 0)))
			{
				req.mCurrent.put("documentButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.GenerateDocument&id=" + tp.mId + "&type=module'\" value=\"<SUB sFTSGenerateDocument>\">");
			}
			
			String type = TestCaseManager.getTestSpecType(req);
			// The delete button is for admins only.
			if ("ADMIN".equals(type))
			{
				req.mCurrent.put("deleteButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.DeleteTestCase&id=" + tp.mId + "&type=module'\" value=\"<SUB sFTSDeleteModule>\">");
			}
			
			// Every role except tester and read-only gets the create, copy, import and edit
			// buttons. When the disableModulesAsChildren property is present, the child-module
			// buttons are left out.
			if (!("TESTER".equals(type) || "READONLY".equals(type)))
			{
				Properties props = ContextManager.getGlobalProperties(req);
				
				if (props.get("disableModulesAsChildren") == null)
				{
					req.mCurrent.put("newModuleButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditModule&projectId=<SUB tp.mId>'\" value=\"<SUB sFTSNewChildModule>\">");
					// Copying modules is offered only when child modules exist; copying test cases
					// likewise needs existing cases.
					if (!tp.mModules.isEmpty())
						req.mCurrent.put("copyModuleButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.CopySource&parentId=<SUB tp.mId>&copyModule=1'\" value=\"<SUB sFTSCopyModules>\">");
				}
				String copyTestCases = "";
				if (!tp.mSubTestCases.isEmpty())
					copyTestCases = "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.CopySource&parentId=<SUB tp.mId>&copyTestCase=1'\" value=\"<SUB sFTSCopyTestCases>\">";
				req.mCurrent.put("newTestCaseButtons", "<input type=submit value=\"<SUB sFTSNewTestCases>\">" + copyTestCases + "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.AutoImport&parentId=<SUB id>'\" value=\"<SUB sFTSAutoImportTestCases>\">");
				req.mCurrent.put("editButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditModule&id=<SUB tp.mId>'\" value=\"<SUB sFTSEditModule>\">");
			}
			
			req.mCurrent.put("customFields", CustomField.getCustomRows(req, tp, true, null));
			
			EditModule.getAttachmentsHtml(req, tp, true);
					
			// A failure while finding neighbours is logged without failing the page.
			try
			{
				// See if we need next and prev buttons		
				TestCaseManager tcm = TestCaseManager.getInstance(req);
				Vector children = null;
				// The parent id is tried as a project first. If that throws, it is read as a
				// module, so modules nested in modules also get neighbours.
				try { children = tcm.getProject(tp.mProjectId).getModules(); } catch (Exception ex) { children = tcm.getModule(tp.mProjectId).getModules(); }
				int prev = Util.getPreviousChild(req, tp.mId, children);
				int next = Util.getNextChild(req, tp.mId, children);
				// -1 means there is no neighbour on that side.
				if (prev != -1)
				{
					req.mCurrent.put("prevLink", "<A HREF=\"<SUB URLADD>&page=selroria.fts.ModuleDetail&id=" + prev + "\"><SUB sFTSPreviousModule></a>");
				}
				if (next != -1)
				{
					req.mCurrent.put("nextLink", "<A HREF=\"<SUB URLADD>&page=selroria.fts.ModuleDetail&id=" + next + "\"><SUB sFTSNextModule></a>");
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			// The id is escaped before it is echoed into the error message.
			req.mCurrent.put("errorMessage", "Error finding id: " + (idString == null ? "null" : ModifyBug.escapeHTML(idString, req, false)) );
			req.mCurrent.put("page", "com.other.error");
		}
	}
	
	/**
	 * Skips the section only when child modules are disabled and there are none. Existing children
	 * still show while the property is set.
	 */
	public static void populateChildModuleList(Request req, Vector modules)
	{
		Properties props = ContextManager.getGlobalProperties(req);
		if ((props.get("disableModulesAsChildren") != null) && (modules.size() == 0))
			return;
		String html = "<table class=ftsTitle cellspacing=0 style='border-bottom: 0px;'><tr><td><SUB sFTSModuleList></td><td align=right><SUB newModuleButton><SUB copyModuleButton></td></tr></table><SUB modTable>";
		req.mCurrent.put("moduleSection", html);
	}
}
