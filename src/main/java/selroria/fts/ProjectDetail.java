/*
 * Renders a project's detail page: its fields, custom fields, attachments and a table of its
 * modules. The action buttons depend on the caller's test spec type and on whether the project has
 * modules. The module table builder is public and takes a select flag. With the flag it puts a
 * checkbox before each module; without it, reordering controls. It also skips modules outside the
 * current test set when one is being shown.
 */
package selroria.fts;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

import java.util.Vector;

public class ProjectDetail implements Action
{
	public void process(Request req)
	{
		if (TestCaseManager.checkNoAccess(req))
			return;

		// The id must be a numeric string, or parseInt throws.
		int id = Integer.parseInt((String) req.mCurrent.get("id"));
		TestCaseManager tcm = TestCaseManager.getInstance(req);
		Project proj = tcm.getProject(id);

		TestRun.populateTestSetOptions(req, id, "sFTSProject");

		HttpHandler.populateObject(req.mCurrent, "proj.", proj, null);
		Vector mods = tcm.getModules(proj.mModules);

		if (mods.size() > 0)
		{
			String modTable = getModTable(req, id, mods);
			req.mCurrent.put("modTable", modTable.toString());
		} else
		{
			req.mCurrent.put("modTable", getEmptyDetailTable("<SUB sFTSNoModulesForProject>"));
		}

		// The breadcrumb goes into long-term state here, while NewProject puts its own into
		// current request state.
		req.mLongTerm.put("breadCrumb", Util.getBread(id, req));

		if ((proj.mModules != null) && (proj.mModules.size() > 0))
		{
			req.mCurrent.put("documentButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.GenerateDocument&id=" + proj.mId + "&type=project'\" value=\"<SUB sFTSGenerateDocument>\">");
		}

		String type = TestCaseManager.getTestSpecType(req);
		if ("ADMIN".equals(type))
		{
			req.mCurrent.put("deleteButton", "<input type=button " + "onclick=\"location.href='<SUB URLADD>&page=selroria.fts.DeleteTestCase&id=" + proj.mId + "&type=project'\" value=\"<SUB sFTSDeleteProject>\">");
		}

		// TESTER and READONLY users get no new, copy or edit buttons, and the copy button also
		// needs at least one existing module.
		if (!"TESTER".equals(type) && !"READONLY".equals(type))
		{
			req.mCurrent.put("newModuleButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditModule&projectId=<SUB id>'\" value=\"<SUB sFTSNewModule>\">");
			if (!proj.mModules.isEmpty())
			{
				req.mCurrent.put("copyModuleButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.CopySource&parentId=<SUB id>&copyModule=1'\" value=\"<SUB sFTSCopyModules>\">");
			}
			req.mCurrent.put("editButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.NewProject&id=<SUB proj.mId>'\" value=\"<SUB sFTSEditProject>\">");
		}

		// Passing true asks for display rows, where the edit form in NewProject passes false.
		req.mCurrent.put("customFields", CustomField.getCustomRows(req, proj, true, null));

		EditModule.getAttachmentsHtml(req, proj, true);
	}

	public static String getModTable(Request req, int id, Vector mods)
	{
		// Uses select=false, so each row gets reordering controls instead of a checkbox.
		return getModTable(req, id, mods, false);
	}

	/**
	 * Builds the module table row by row. When a "testrun" is in long-term state and a test set is
	 * being shown, modules outside that set are left out.
	 */
	public static String getModTable(Request req, int id, Vector mods, boolean select)
	{
		TestCaseManager tcm = TestCaseManager.getInstance(req);
		StringBuffer modTable = new StringBuffer("<table class=info border=0 cellspacing=0 width=100%>");
		modTable.append("<tr  class=ftsHeader style='text-align: left'><th>&nbsp;</th><th><SUB sFTSId></th><th><SUB sFTSModuleName></th></tr>");
		Module mod;
		TestRun tr = (TestRun) req.mLongTerm.get("testrun");
		String reorderFrom = req.getAttribute("REORDER_FROM");

		for (int c = 0; c < mods.size(); c++)
		{
			mod = (Module) mods.elementAt(c);
			if (tr == null || !TestSetOptions.showingTestSet(req) || tr.belongsToTestSet(req, mod.mId))
			{
				String options = "";
				if (select)
				{
					options = ModuleDetail.getCheckString(req, mod.mId);
				} else
				{
					options = ModuleDetail.getReorderString(id, mod.mId);
				}
				String reorderAnchor = "";
				// REORDER_FROM is compared with the index in the full module list, so the "newPos"
				// anchor lands on the module at that index, for example row c=2 when REORDER_FROM
				// is "2".
				if (reorderFrom.equals("" + c))
				{
					reorderAnchor = " name=\"newPos\"";
				}
				// Row classes alternate by full-list index, c%2+1: c=0 gives menurow1 and c=1
				// gives menurow2, so filtered-out modules can leave two rows with the same class
				// side by side.
				modTable.append("<tr class=menurow" + (c % 2 + 1) + "><td width=1%>" + options + "</td>" + "<td width=1%><A" + reorderAnchor + " HREF=\"<SUB URLADD>&page=selroria.fts.ModuleDetail&id=" + mod.mId + "\">" + tcm.getPublicId(mod.mId) + "</a></td><td>" + escapeHtml(mod.mShortDesc) + "</td>" + "</tr>");
			}
		}
		modTable.append("</table>");
		return modTable.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities and returns "" for null; for
	 * example, a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static String getEmptyDetailTable(String note)
	{
		// The note is inserted unescaped as a single row, with the same table class as the module
		// table.
		return "<table class=info border=0 cellspacing=0 width=100%>" + "<tr class=menurow1><td>" + note + "</td></tr></table>";
	}
}
