/*
 * Builds HTML for a tree of projects, modules and test cases, fetched through TestCaseManager for
 * the request's or item's context. getBread walks from one id up through parent ids to its project
 * and builds a breadcrumb trail. getPreviousChild and getNextChild step through a list of sibling
 * id strings, skipping ids outside the stored test run's test set when that view is on. expandAll
 * renders a node and all its descendants as indented table rows. <SUB ...> tags are written into
 * the output as they are.
 */
package selroria.fts;

import com.other.ContextManager;
import com.other.ModifyBug;
import com.other.Request;

import java.util.Properties;
import java.util.Vector;

public class Util {
  public static String getBread(int id, Request req) {
    // An empty postfix makes the last crumb plain text instead of a link.
    return getBread(id, req, "");
  }

  public static String getBread(int id, Request req, String postFix) {
    TestCaseManager tcm = TestCaseManager.getInstance(req);
    StringBuffer crumb = new StringBuffer("");
    // The starting id is kept so that only the innermost crumb can lose its link.
    int currentId = id;;
    // Each id is tried as a test case, then a module, then a project. A test case moves to its
    // parent id, a module moves to its project, and a project or an unknown id ends the walk. For
    // example, test case 7 under module 3 in project 1 gives main menu > project > module 3 > test
    // 7.
    while (id > 0) {
      if (tcm.getTestCase(id) != null) {
        TestCase tc = tcm.getTestCase(id);
        String displayDesc = tc.getTruncatedDesc(15);
        String desc = tc.getLabel();
        String preLink = "<A HREF=\"<SUB URLADD>&page=selroria.fts.TestCaseDetail&id=" + id + "\">";
        String postLink = "</a>";
        // With a non-blank postfix, more text follows, so the current item stays a link.
        if ((currentId == id) && ((postFix == null) || (postFix.trim().length() == 0))) {
          preLink = "";
          postLink = "";
        }
        // Inserting at index 0 puts each ancestor before the crumbs already built for its
        // descendants.
        crumb.insert(0,
            "&gt; " + preLink + desc + " " + TestCaseManager.getInstance(req).getPublicId(tc.mId) + ": " + displayDesc + postLink + " ");
        id = tc.mParentId;
        continue;
      }
      if (tcm.getModule(id) != null) {
        Module mod = tcm.getModule(id);
        String preLink = "<A HREF=\"<SUB URLADD>&page=selroria.fts.ModuleDetail&id=" + id + "\">";
        String postLink = "</a>";
        if ((currentId == id) && ((postFix == null) || (postFix.trim().length() == 0))) {
          preLink = "";
          postLink = "";
        }
        crumb.insert(0,
            "&gt; " + preLink + "<SUB sFTSModule> " + TestCaseManager.getInstance(req).getPublicId(mod.mId) + ": " + ModifyBug.escapeHTML(mod.mShortDesc, req, false) + postLink
                + " ");
        id = mod.mProjectId;
        continue;
      }
      if (tcm.getProject(id) != null) {
        Project proj = tcm.getProject(id);
        String preLink = "<A HREF=\"<SUB URLADD>&page=selroria.fts.ProjectDetail&id=" + id + "\">";
        String postLink = "</a>";
        if ((currentId == id) && ((postFix == null) || (postFix.trim().length() == 0))) {
          preLink = "";
          postLink = "";
        }
        crumb.insert(0, "&gt; " + preLink + "<SUB sFTSProject>: " + ModifyBug.escapeHTML(proj.mProjectName, req, false) + postLink + " ");
        id = -1;
        continue;
      }
      id = -1;
    }
    // The main menu link always comes first, even when the id is zero, negative or unknown.
    crumb.insert(0, "<A HREF=\"<SUB URLADD>&page=selroria.fts.ProjectList\"><SUB sFTSMainMenu></a> ");
    return crumb.toString() + postFix;
  }
  /**
   * Get the previous child
   */
  public static int getPreviousChild(Request req, int id, Vector siblings) {
    // Ids are compared as strings, so siblings must hold decimal strings, and parseInt throws on a
    // later entry that is not numeric.
    String toMatch = "" + id;
    String current = "";
    TestRun tr = (TestRun)req.mLongTerm.get("testrun");
    // The scan runs from the end, so with duplicates the last match is used. The inner loop then
    // keeps moving i backward. For siblings "4","9","12", id 12 and no stored test run, the result
    // is 9.
    for (int i = (siblings.size() - 1); i >= 0; i--) {
      current = (String)siblings.elementAt(i);
      if (current.equals(toMatch)) {
        for (i--; i >= 0; i--) {
          int check = Integer.parseInt((String)siblings.elementAt(i));
          // With no stored test run, or with the test-set view off, any sibling qualifies.
          if ((tr == null) || (!TestSetOptions.showingTestSet(req)) || tr.belongsToTestSet(req, check)) {
            return check ;
          }
        }
        // Returns -1 when nothing before the match qualifies, and also when the id is not in the
        // list.
        return -1;
      }
    }
    return -1;
  }

  public static int getNextChild(Request req, int id, Vector siblings) {
    String toMatch = "" + id;
    String current = "";
    TestRun tr = (TestRun)req.mLongTerm.get("testrun");
    // Mirrors getPreviousChild, scanning forward from the first match.
    for (int i = 0; i < siblings.size(); i++) {
      current = (String)siblings.elementAt(i);
      if (current.equals(toMatch)) {
        for (i++; i < siblings.size(); i++) {
          int check = Integer.parseInt((String)siblings.elementAt(i));
          if ((tr == null) || (!TestSetOptions.showingTestSet(req)) || tr.belongsToTestSet(req, check)) {
            return check ;
          }
        }
        return -1;
      }
    }
    return -1;
  }
  
  public static String expandAll(Object obj, boolean verbose) {
    return expandAll(true, obj, 0, verbose);
  }
  
  /**
   * In non-verbose mode, depth is shown by one empty cell per level. In verbose mode, it is shown
   * by non-breaking spaces inside a single cell, and test cases get extra cells for the long
   * description and the expected result.
   */
  public static String expandAll(boolean withLinks, Object obj, int level, boolean verbose) {
    String ret = "<tr>";
    if (!verbose) {
      for (int c = 0; c < level; c++) {
        ret += "<td></td>";
      }
      ret += "<td colspan=2>";
    }
    else {
      ret += "<td colspan=2>";
      for (int c = 0; c < level; c++) {
        ret += "&nbsp;";
      }
    }
    if (withLinks) {
      if (obj instanceof Project) {
        ret += "<A HREF=\"<SUB URLADD>&page=selroria.fts.ProjectDetail&id=" + ((Project)obj).mId + "\">" + obj + "</A>";
      }
      else if (obj instanceof Module) {
        ret += "<A HREF=\"<SUB URLADD>&page=selroria.fts.ModuleDetail&id=" + ((Module)obj).mId + "\">" + obj + "</A>";
      }
      else if (obj instanceof TestCase) {
        ret += "<A HREF=\"<SUB URLADD>&page=selroria.fts.TestCaseDetail&id=" + ((TestCase)obj).mId + "\">";
        TestCase tc = (TestCase)obj;
        if (verbose) {
          Properties props = ContextManager.getGlobalProperties(0);
          String pre = "";
          String post = "";
          // Only the presence of this global property matters, not its value.
          if (props.get("disableTSFixDesc") != null) {
            pre = "<FORCE_HTML>";
            post = "</FORCE_HTML>";
          }
          // The anchor closes after the long description, so the link spans the label, id and
          // description cells.
          ret += tc.getLabelShort() + " " + TestCaseManager.getInstance(tc.mContextId).getPublicId(tc.mId) + "</td><td>" 
                 + pre + tc.mLongDesc + post + "</A></td><td>" + pre + tc.mExpectedResult + post;
        }
        else {
          ret += obj + "</A>";
        }
      }
      else {
        ret += obj + "</A>";
      }
    }
    else {
      ret += obj;
    }
    ret += "</td>";
    ret += "</tr>\n";
    // Recursion goes from project to modules, then to test cases, then to sub test cases, one
    // level deeper each time. Any other object type produces a single row.
    if (obj instanceof TestCase) {
      TestCase tc = (TestCase)obj;
      Vector subs = TestCaseManager.getInstance(tc.mContextId).getTestCases(tc.mSubTestCases);
      for (int c = 0; c < subs.size(); c++) {
        ret += expandAll(withLinks, subs.elementAt(c), level + 1, verbose);
      }
    }
    else if (obj instanceof Module) {
      Module mod = (Module)obj;
      Vector subs = TestCaseManager.getInstance(mod.mContextId).getTestCases(mod.mSubTestCases);
      for (int c = 0; c < subs.size(); c++) {
        ret += expandAll(withLinks, subs.elementAt(c), level + 1, verbose);
      }
    }
    else if (obj instanceof Project) {
      Project proj = (Project)obj;
      Vector subs = TestCaseManager.getInstance(proj.mContextId).getModules(proj.mModules);
      for (int c = 0; c < subs.size(); c++) {
        ret += expandAll(withLinks, subs.elementAt(c), level + 1, verbose);
      }
    }
    return ret;
  }
}
