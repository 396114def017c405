/*
 * Tracks which projects, modules and test cases in the tree are open, and renders tree rows as
 * HTML. The open ids are kept in a table in the long-term session. process and
 * handleExpandCollapse read id and function from the current request, load the table with
 * getExpanded, run toggleObject on it and write it back with setExpanded; process then forwards to
 * the project list page. toggleObject works out whether the id is a project, module or test case,
 * and the three toggle methods recurse down the tree, updating the table and concatenating rows
 * built by ProjectList.
 */
package selroria.fts;

import com.other.Action;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;

import java.util.Enumeration;
import java.util.Hashtable;

public class Expander implements Action
{

	/**
	 * The four function values a request may carry; the "All" variants become expand or collapse
	 * with recursion into every descendant.
	 */
	public static final String EXPAND = "expand";
	public static final String EXPANDALL = "expandAll";
	public static final String COLLAPSE = "collapse";
	public static final String COLLAPSEALL = "collapseAll";

	/**
	 * Function values that mean render rows without opening anything; getHtmlFunction picks one by
	 * page, and isHtmlFunction recognises all four.
	 */
	public static final String HTML = "html";
	public static final String HTML_COPY_MODULES = "html_copy_mod";
	public static final String HTML_COPY_TESTCASES = "html_copy_tc";
	public static final String HTML_CHANGE_DATES = "html_change_dates";

	/**
	 * Long-term session key under which process keeps the table of open ids for the project list.
	 */
	public static final String PROJECT_LIST = "PROJECT_LIST";
	public static final String COPY_FROM = "TS_COPY_FROM";

	public void process (Request req)
	{
		try
		{
			String idString = (String) req.mCurrent.get("id");
			String function = (String) req.mCurrent.get("function");

			Hashtable expanded = getExpanded(req, PROJECT_LIST);

			// A missing function parameter makes this equals call throw, so the request ends in
			// the catch block below.
			if (function.equals(COLLAPSEALL))
			{
				toggleObject(expanded, idString, COLLAPSE, true, req);
			}
			else if (function.equals(EXPANDALL))
			{
				toggleObject(expanded, idString, EXPAND, true, req);
			}
			else
			{
				// Any other function, including plain expand, collapse or an html value, applies
				// to this node only; toggleProject then decides how much of the subtree to render.
				toggleObject(expanded, idString, function, false, req);
			}

			// The table from getExpanded may be new, so it has to be stored back for a first
			// toggle to persist.
			setExpanded(req, PROJECT_LIST, expanded);

			req.mCurrent.put("page", "selroria.fts.ProjectList");
			HttpHandler.getInstance().processChain(req);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			req.mCurrent.put("errorMessage", "Unexpected Error");
			req.mCurrent.put("page", "Invalid id or function");
		}

	}

	/**
	 * Same dispatch as process, but against a caller-chosen session key so other pages keep their
	 * own open-state table. It does nothing when id or function is missing, does not forward to a
	 * page, and lets exceptions reach the caller.
	 */
	public static void handleExpandCollapse (Request req, String target) throws Exception
	{
		String idString = (String) req.mCurrent.get("id");
		String function = (String) req.mCurrent.get("function");

		if (idString == null || function == null) return;

		Hashtable expanded = getExpanded(req, target);

		if (function.equals(COLLAPSEALL))
		{
			toggleObject(expanded, idString, COLLAPSE, true, req);
		}
		else if (function.equals(EXPANDALL))
		{
			toggleObject(expanded, idString, EXPAND, true, req);
		}
		else
		{
			toggleObject(expanded, idString, function, false, req);
		}

		setExpanded(req, target, expanded);
	}

	/**
	 * Returns the stored table for target, or a fresh empty one that is not stored until
	 * setExpanded is called. Keys are id strings and values are empty strings; only a key's
	 * presence counts.
	 */
	public static Hashtable getExpanded (Request req, String target)
	{
		Hashtable expander = (Hashtable) req.mLongTerm.get(target);
		if (expander == null)
		{
			expander = new Hashtable();
		}
		return expander;
	}

	public static void setExpanded (Request req, String target, Hashtable expanded)
	{
		// A null table clears the session entry instead of storing null.
		if (expanded != null)
		{
			req.mLongTerm.put(target, expanded);
		}
		else
		{
			req.mLongTerm.remove(target);
		}
	}

	/**

		idString is the id of the object to toggle (can be of project, module or testcase), function can be
		"expand" or "collapse" or "html".  The function "html" will return the HTML rendering of the 
		project/module/testcase tree.
		if the "all" boolean is set then will expand/collapse all sub_childs aswell.

	*/
	public static String toggleObject (Hashtable expanded, String idString, String function, boolean all, Request req)
	{
		int id = -1;
		try
		{
			// A non-numeric id is reported and yields "ERROR" rather than throwing.
			id = Integer.parseInt(idString);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			return "ERROR";
		}

		// Projects are checked before modules and test cases, so when the same number exists as
		// more than one kind the project wins. Passing -1 as tab count makes the module and test
		// case methods work out their own depth.
		if (TestCaseManager.getInstance(req).getProject(id) != null)
		{
			return toggleProject(expanded, TestCaseManager.getInstance(req).getProject(id), function, all, req);
		}
		else if (TestCaseManager.getInstance(req).getModule(id) != null)
		{
			return toggleModule(expanded, idString, function, all, -1, req);
		}
		else if (TestCaseManager.getInstance(req).getTestCase(id) != null)
		{
			return toggleTestCase(expanded, idString, function, all, -1, req);
		}
		// An id that matches nothing leaves the table unchanged and returns an empty string.
		return "";
	}

	public static String toggleProject (Hashtable expanded, Project p, String function, boolean all, Request req)
	{
		String ret = "";
		if (p == null) return "";

		// Collapse only removes the key and builds no HTML; with all set, the recursion below
		// removes every descendant's key too.
		if (function.equals("collapse"))
		{

			expanded.remove("" + p.mId);
		}
		else
		{
			if (function.equals("expand"))
			{
				expanded.put("" + p.mId, "");

				//the function depends on what's been passed in (usually expand)
				//better to have this here, all we need to return is the top level <tr>, 
				//and its collapse and flag things.
				if (all == false)
				{
					// A single expand switches to the page's HTML function and turns on recursion,
					// so the reply holds the project row plus each module row beneath it. Children
					// are rendered rather than expanded because they receive the HTML function, so
					// they open further only where the table already marks them open.
					function = getHtmlFunction(req);
					all = true;
				}
			}
			boolean projectExpanded = (expanded.get("" + p.mId) != null) ? true : false;
			ret = ProjectList.getHtmlForProject(req, p, function, projectExpanded);
		}
		//always do html...  only return if they actual want html.
		if (isHtmlFunction(function) && expanded.get("" + p.mId) == null)
		{
			return ret;
		}

		if (all == true && p != null && p.getModules() != null)
		{
			Enumeration e = p.getModules().elements();
			while (e.hasMoreElements())
			{
				String id = (String) e.nextElement();
				// Modules directly under a project always sit at tab depth 1.
				ret += toggleModule(expanded, id, function, all, 1, req);
			}
		}
		return ret;
	}

	public static String toggleModule (Hashtable expanded, String id, String function, boolean all, int tabCount, Request req)
	{
		String ret = "";
		Module m = null;
		try
		{
			m = TestCaseManager.getInstance(req).getModule(Integer.parseInt(id));
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			return "";
		}
		if (m == null) return "";

		// Depth comes from walking up through mProjectId while it names a module. A module whose
		// mProjectId is not a module gets 1; one nested inside such a module gets 2.
		if (tabCount == -1)
		{
			tabCount = 1;
			Module parentMod = TestCaseManager.getInstance(req).getModule(m.mProjectId);
			while (parentMod != null)
			{
				parentMod = TestCaseManager.getInstance(req).getModule(parentMod.mProjectId);
				tabCount++;
			}
		}

		if (function.equals("collapse"))
		{

			expanded.remove("" + m.mId);
		}
		else
		{
			if (function.equals("expand"))
			{
				expanded.put("" + m.mId, "");
			}
			boolean moduleExpanded = (expanded.get("" + m.mId) != null) ? true : false;
			ret = ProjectList.getHtmlForModule(req, m, function, tabCount, moduleExpanded);
		}
		//always do html...  only return if they actual want html.
		if (isHtmlFunction(function) && expanded.get("" + m.mId) == null)
		{
			return ret;
		}
		// Test case rows are emitted before child module rows, each one tab deeper than this
		// module.
		if (all == true)
		{
			//do TestSteps
			Enumeration e = m.mSubTestCases.elements();
			while (e.hasMoreElements())
			{
				String tcId = (String) e.nextElement();
				if (isHtmlFunction(function) && expanded.get(id) == null) continue;
				ret += toggleTestCase(expanded, tcId, function, all, tabCount + 1, req);
			}

			//do Modules
			Enumeration e1 = m.mModules.elements();
			while (e1.hasMoreElements())
			{
				String modId = (String) e1.nextElement();
				if (function.equals(HTML) && expanded.get(id) == null) continue;
				ret += toggleModule(expanded, modId, function, all, tabCount + 1, req);
			}
		}
		return ret;
	}

	public static String toggleTestCase (Hashtable expanded, String id, String function, boolean all, int tabCount, Request req)
	{
		String ret = "";
		TestCase tc = null;
		try
		{
			tc = TestCaseManager.getInstance(req).getTestCase(Integer.parseInt(id));
			// A missing test case is turned into an exception, so it is reported through the same
			// handler as a bad id and the method returns an empty string.
			if (tc == null)
			{
				throw new Exception("TestCase " + id + " could not be loaded?");
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			return "";
		}

		// Test cases start at depth 2, one deeper than a top-level module. Each isTestStep link
		// followed through mParentId adds 1, so a step under a top-level test case gets 3.
		if (tabCount == -1)
		{
			tabCount = 2;
			TestCase check = tc;
			while (check.isTestStep())
			{
				check = TestCaseManager.getInstance(req).getTestCase(check.mParentId);
				tabCount++;
			}
		}

		if (function.equals("collapse"))
		{
			expanded.remove("" + tc.mId);
		}
		else
		{
			if (function.equals("expand"))
			{
				expanded.put("" + tc.mId, "");
			}
			boolean tcExpanded = (expanded.get("" + tc.mId) != null) ? true : false;
			ret = ProjectList.getHtmlForTestCase(req, tc, function, tabCount, tcExpanded);
		}
		//always do html...
		if (isHtmlFunction(function) && expanded.get("" + tc.mId) == null)
		{
			return ret;
		}
		if (all == true)
		{
			//do TestSteps
			Enumeration e = tc.mSubTestCases.elements();
			while (e.hasMoreElements())
			{
				String tcId = (String) e.nextElement();
				if (function.equals(HTML) && expanded.get(id) == null) continue;
				ret += toggleTestCase(expanded, tcId, function, all, tabCount + 1, req);
			}
		}

		return ret;
	}

	/**
	 * Picks the HTML rendering variant from the page the request targets. The copy-destination
	 * page gets the module or test-case copy variant depending on copyType, the date-change page
	 * gets its own, and any other page gets plain html.
	 */
	public static String getHtmlFunction (Request req)
	{
		String page = (String) req.mCurrent.get("page");
		if (page != null && page.equals("selroria.fts.CopyDestination"))
		{
			String ret = HTML_COPY_MODULES;
			if (req.getAttribute("copyType").equals("testcase")) ret = HTML_COPY_TESTCASES;
			return ret;
		}
		else if (page != null && page.equals("selroria.fts.TSAdminChangeDates"))
		{
			return HTML_CHANGE_DATES;
		}

		return HTML;
	}

	/**
	 *
	 * Method : isHtmlFunction
	 *
	 * Description : Figures out of this is a html function.
	 *
	 * @param function
	 * @return boolean
	 */
	public static boolean isHtmlFunction (String function)
	{
		// Calling equals on the constants means a null function gives false instead of throwing.
		return HTML.equals(function) ||
			HTML_COPY_MODULES.equals(function) ||
			HTML_COPY_TESTCASES.equals(function) ||
			HTML_CHANGE_DATES.equals(function);
	}

}
