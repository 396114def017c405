/*
 * Renders the change history of a test-spec item as HTML fragments in the request, for a page
 * template to place through its <SUB ...> markers. process looks up the numeric id as a module, a
 * test case, a project and a test run in turn. Each kind that is found writes its own historyType
 * label and historyTable markup into req.mCurrent, so a later match replaces an earlier one.
 * getHistory builds the same flat test-case table on its own. getHistoryTable builds a
 * per-revision trace that lists, for each entry, only the fields whose values differ from the
 * entry before it.
 */
package selroria.fts;

import com.other.Action;
import com.other.BugManager;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.NewBug;
import com.other.Request;
import com.other.UserProfile;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Request action with no fields of its own; process passes all of its output through req.mCurrent
 * and req.mLongTerm.
 */
public class ViewHistory implements Action {
  public void process(Request req) {
    // Integer.parseInt throws NumberFormatException when the id attribute is not a decimal
    // integer, and nothing in this method catches it.
    int id = Integer.parseInt(req.getAttribute("id"));
    // The profile is used only to format dates through fixHistoryDate and, in getHistoryTable, the
    // modified-date cells.
    UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
    Module mod = TestCaseManager.getInstance(req).getModule(id);
    if (mod != null) {
      Vector history = mod.mHistory;
      req.mCurrent.put("historyType", "<SUB sFTSModule>");
      java.lang.StringBuffer sb = new StringBuffer("<table class=menu border=0 cellspacing=0>");
      sb.append("<tr class=ftsheader><th><SUB sColumnLastModifiedBy></th>" +
          "<th><SUB sColumnDateLastModified></th><th><SUB sFTSModuleName></th>");

      // Row classes alternate from the zero-based index: c=0 gives menurow1, c=1 gives menurow2,
      // c=2 gives menurow1 again.
      for (int c=0; c<history.size(); c++) {
        Module submod = (Module)history.elementAt(c);
        sb.append("<tr class=menurow" + ((c % 2) + 1) + "><td>" + submod.mCreatedBy + "</td><td>" + 
            ModifyBug.fixHistoryDate(submod.mCreateDate, up) + "</td><td>" + ModifyBug.escapeHTML(submod.mShortDesc, req, false) + "</td></tr>");
      }
        
      sb.append("</table>");

      req.mCurrent.put("historyTable", sb.toString());
    }

    // The same id is tried against every kind of object, so if it resolves to more than one, the
    // block that runs last decides the final historyType and historyTable.
    TestCase tc = TestCaseManager.getInstance(req).getTestCase(id);
    if (tc != null) {
      if (tc.isTestCase()) {
        req.mCurrent.put("historyType", "<SUB sFTSTestCase>");
      } else {
        req.mCurrent.put("historyType", "<SUB sFTSTestStep>");
      }
      req.mCurrent.put("historyTable", getHistoryTable(req, tc, up));
    }

    if (tc != null) {
      Vector history = tc.mHistory;

      if (tc.isTestCase()) {
        req.mCurrent.put("historyType", "<SUB sFTSTestCase>");
      } else {
        req.mCurrent.put("historyType", "<SUB sFTSTestStep>");
      }
      
      java.lang.StringBuffer sb = new StringBuffer("<table class=menu border=0>");
      sb.append("<tr class=ftsheader><th><SUB sColumnLastModifiedBy></th><th><SUB sColumnDateLastModified></th>" +
          "<th><SUB sFTSAction></th><th><SUB sFTSExpectedResult></th>");

      for (int c=0; c<history.size(); c++) {
        TestCase subtc = (TestCase)history.elementAt(c);
          sb.append("<tr class=menurow" + ((c % 2) + 1) + "><td>" + subtc.mCreatedBy + "</td><td>" + 
              ModifyBug.fixHistoryDate(subtc.mCreateDate, up) + "</td>");
          // Long description and expected result are escaped first and then passed through
          // fixDescription, while the short name columns are only escaped.
          sb.append("<td>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(subtc.mLongDesc, req, false)) 
          	+ "</td><td>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(subtc.mExpectedResult, req, false)) 
          	+ "</td></tr>");
      }
        
      sb.append("</table>");

      req.mCurrent.put("historyTable", sb.toString());
    }

    Project p = TestCaseManager.getInstance(req).getProject(id);
    if (p != null) {
      Vector history = p.mHistory;
      req.mCurrent.put("historyType", "<SUB sFTSProject>");

      java.lang.StringBuffer sb = new StringBuffer("<table class=menu border=0 cellspacing=0>");
      sb.append("<tr class=ftsheader><th><SUB sColumnLastModifiedBy></th><th><SUB sColumnDateLastModified></th>" +
          "<th><SUB sFTSProjectName></th>");

      for (int c=0; c<history.size(); c++) {
        Project entry = (Project)history.elementAt(c);
        sb.append("<tr class=menurow" + ((c % 2) + 1) + "><td>" + entry.mCreatedBy + "</td><td>" + 
            ModifyBug.fixHistoryDate(entry.mCreateDate, up) + "</td><td>" + ModifyBug.escapeHTML(entry.mProjectName, req, false) + "</td></tr>");
      }
        
      sb.append("</table>");

      req.mCurrent.put("historyTable", sb.toString());
    }

    // Test runs are checked last, so a match here overrides any table written by the earlier
    // blocks.
    TestRun tr = TestCaseManager.getInstance(req).getTestRun(id);
    if (tr != null) {
      Vector history = tr.mHistory;
      req.mCurrent.put("historyType", "<SUB sFTSTestRun>");

      java.lang.StringBuffer sb = new StringBuffer("<table class=menu border=0 cellspacing=0>");
      sb.append("<tr class=ftsheader><th><SUB sColumnLastModifiedBy></th><th><SUB sColumnDateLastModified></th>" +
          "<th><SUB sFTSTestRunName></th>");

      for (int c=0; c<history.size(); c++) {
        TestRun entry = (TestRun)history.elementAt(c);
        sb.append("<tr class=menurow" + ((c % 2) + 1) + "><td>" + entry.mCreatedBy + "</td><td>" + 
            entry.mCreateDate + "</td><td>" + ModifyBug.escapeHTML(entry.mName, req, false) + "</td></tr>");
      }
        
      sb.append("</table>");

      req.mCurrent.put("historyTable", sb.toString());
    }

    // The crumb keeps the historyType marker unresolved, so the template fills in whichever label
    // the blocks above left in req.mCurrent.
    req.mLongTerm.put("breadCrumb", Util.getBread(id, req, " > <SUB historyType> <SUB sFTSHistory>"));
  }

  /**
   * Always returns an empty string; its only results are the historyType and historyTable entries,
   * which are set only when the id names a test case.
   */
  public static String getHistory(Request req, int id) {
    TestCase tc = TestCaseManager.getInstance(req).getTestCase(id);
    if (tc != null) {
      Vector history = tc.mHistory;
      if (tc.isTestCase()) {
        req.mCurrent.put("historyType", "<SUB sFTSTestCase>");
      } else {
        req.mCurrent.put("historyType", "<SUB sFTSTestStep>");
      } 
      StringBuffer sb = new StringBuffer("<table class=menu border=0>");
      sb.append("<tr class=ftsheader><th><SUB sColumnLastModifiedBy></th><th><SUB sColumnDateLastModified></th>" +
          "<th><SUB sFTSAction></th><th><SUB sFTSExpectedResult></th>");

      for (int c=0; c<history.size(); c++) {
        TestCase subtc = (TestCase)history.elementAt(c);
          sb.append("<tr class=menurow" + ((c % 2) + 1) + "><td>" + subtc.mCreatedBy + "</td><td>" + 
              subtc.mCreateDate + "</td>");
          sb.append("<td>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(subtc.mLongDesc, req, false)) 
          	+ "</td><td>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(subtc.mExpectedResult, req, false)) 
          	+ "</td></tr>");
      }
      
      sb.append("</table>");

      req.mCurrent.put("historyTable", sb.toString());
    }
    return "";
  }

  /**
   * Returns HTML with one table per revision of tsobj, each holding a header with date and author
   * and then the fields that changed since the previous revision, tracked in latestTraceValues
   * across the loop.
   */
  public static String getHistoryTable(Request req, TestSpecObject tsobj, UserProfile up) {
    StringBuffer history = new StringBuffer("");

    ContextManager.getConfigInfo(req);
    BugManager bm = ContextManager.getBugManager(req);

    // Fixed at true, so the heading reads newest-first and every entry is inserted at
    // reverseEntryStart rather than appended.
    boolean detailReversed = true;
    
    ContextManager.getGlobalProperties(req);

    history.append("<DIV id=HISTORY style=\"display: block;\">\n");
    
    history.append("<A id=\"HISTORY_TOP\"></A>\n<P></P>");
    history.append("<TABLE class=title cellpadding=0 cellspacing=4>\n");
    history.append("<TR>");
    history.append("<TD align=left><h2>");
    if (detailReversed) {
      history.append("<SUB sHistoryNewest>");
    } else {
      history.append("<SUB sHistoryOldest>");
    }
    history.append("</h2></TD><TD class=input align=right>");
    req.getAttribute("page");
    history.append("</TD></TR></TABLE>\n\n");
    history.append("<DIV id=HISTORY_INNER >\n");
    // entries are inserted here when shown newest first
    int reverseEntryStart = history.length();
    StringBuffer sEntry = new StringBuffer();
    Vector historyEntries = tsobj.getHistory();
    // With the value traceback, the date/author row is emitted (it starts with neither quick nor
    // normal), and the trace table is included because it contains raceback.
    String historyType = "traceback";
    Hashtable latestValues = new Hashtable();
    // Maps a field key to the last value seen for it, in the order of the history vector; a custom
    // field is keyed by its id plus 100.
    Hashtable latestTraceValues = new Hashtable();
    for (int c=0; c<historyEntries.size(); c++) {
      sEntry = new StringBuffer();
      TestSpecObject tsentry = (TestSpecObject)historyEntries.elementAt(c);
      String name = "history1";
      // Even indexes get history2 and odd ones history1, the reverse of the menurow numbering in
      // process.
      if (c % 2 == 0) {
        name = "history2";
      }
        
      sEntry.append("<table class=" + name + " border=0 cellpadding=0 cellspacing=4>\n");

      if (!historyType.startsWith("quick") &&
          !historyType.startsWith("normal")) {
        sEntry.append("<TR>");
        sEntry.append("<A id=\"HISTORY_" + c + "\"></A>");
						
        // The visible number is one-based, so the first entry shows [1], while the HISTORY_ anchor
        // above uses the zero-based index.
        sEntry.append("<TD class=fitlabel>["+(c+1)+"]&nbsp;<SUB sDateModified>:</TD>" +
                      "<TD class=in><DIV class=in>" + ModifyBug.fixHistoryDate(tsentry.getModified(), up) + "</DIV></TD>" +
                      "<TD class=fitlabel><SUB sModifiedBy>:</TD>" +
                      "<TD class=in><DIV class=in>" + 
                      UserProfile.getTagString(tsentry.getModifiedBy(),
                                               bm.mContextId) + "</DIV></TD>");
        sEntry.append("</TR>\n");
      }
						
      StringBuffer traceString = new StringBuffer();
      StringBuffer cumulativeString = new StringBuffer();
      String val = "";
      try {
        Class cls = tsobj.getClass();
        // Field ids without a name in mFieldNameTable, or whose name is not a public field of
        // tsobj's class (getField finds only public ones), are skipped.
        for (int i=0; i<ProjectList.mHistoryFields.size(); i++) {
          Integer iField = (Integer)ProjectList.mHistoryFields.elementAt(i);
          if (ProjectList.mFieldNameTable.get(iField) == null) {
            continue;
          }
          Field fld;
          try {
            fld = cls.getField((String)ProjectList.mFieldNameTable.get(iField));
          } catch (Exception ex) {
            continue;
          }
          // The field is resolved on tsobj's class and read from each entry; a null value skips
          // the field and leaves its latest value unchanged.
          Object obj = fld.get(tsentry);
          if (obj != null) {
            val = obj.toString(); 
            String latest = (String)latestTraceValues.get(iField);
            String text = "";
            
            boolean traceField = true;

            if (traceField) {
              // A field is shown the first time only if it is non-empty, and afterwards whenever
              // it differs: values a, a, then empty show at entries 1 and 3 but not at entry 2.
              if ((latest == null && val.length() > 0) ||
                  (latest != null && !latest.equals(val + ""))) {
                // attachment filenames
                if (ProjectList.ATTACHMENTS.equals(iField)) {
                  // An empty attachment value is skipped, and continue also skips the put below,
                  // so the stored value stays as it was.
                  if (val.length() == 0) {
                    continue;
                  }
                  text += "<font color=black>" + ModifyBug.escapeHTML(val, req, false) + "</font>"; 
                } else {
                  // In the detailed mode the previous value is shown in gray, or "" when there was
                  // none, followed by the changed-to marker.
                  if (historyType.equals("detailedTraceback")) {
                    if (latest == null || latest.length() == 0) {
                      text += "<font color=gray>" + "\"\"" + "</font>";
                    } else {
                      text += "<font color=gray>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(latest, req, false)) + "</font>";
                    }
                    
                    String sArrow = "<SUB sTraceChangedTo>";
                    if (sArrow.length() == 0) {	
                      sArrow = "<IMG src=\"<SUB REVISIONPREFIX>com/other/right_arrow.gif\" border=0 " +
                          "alt=\"<SUB sTraceChangedTo>\">";
                    }
                    text += "&nbsp;&nbsp;" + sArrow + "&nbsp;&nbsp;";
                  }
                  if (val.length() == 0) {
                    text += "\"\"";
                  } else {
                    text += "<font color=black>" + ModifyBug.fixDescription(ModifyBug.escapeHTML(val, req, false)) + "</font>";
                  }
                }
                
                String formatted = ModifyBug.fixDescription(text);
                formatted = formatted = NewBug.separateTextForNotifications(req, formatted);   
                String label = (String)ProjectList.mTitleTable.get(iField);
                traceString.append("<TR><TD class=fitlabel>" + label + ": </TD>" +
                                   "<TD class=remainder valign=top>");
                traceString.append(formatted + "</TD></TR>\r\n");
                // Attachments are stored as empty, so the next entry compares against "" and any
                // non-empty attachment value is listed again even if unchanged.
                if (ProjectList.ATTACHMENTS.equals(iField)) {
                  val = "";
                }
              }

              latestTraceValues.put(iField, val);
            }
          }
        }

        // Every configured custom field is checked against this entry; fields with no value here
        // are skipped and keep their previous latest value.
        if (tsentry.getCustomFields() != null) {
          Hashtable customfields = TestCaseManager.getInstance(req).getCustomFields();
          Enumeration e = customfields.elements();
          while (e.hasMoreElements()) {
            CustomField cf = (CustomField)e.nextElement();
            Object obj = tsentry.getCustomField(cf);
            if (obj == null) {
              continue;
            }
            // Custom keys are offset by 100 in the same table, so custom field 5 is tracked under
            // key 105.
            String latest = (String)latestTraceValues.get(new Integer(cf.mId + 100));
            val = ModifyBug.convertUserField(req, up, cf, obj);
            // A checkbox reads as checked only for the exact value on; the label is substituted at
            // once, so the stored value is the resolved text.
            if (cf.mType == CustomField.CHECKBOX_TYPE) {
              if (obj.toString().equals("on")) {
                val = "<SUB sCheckboxChecked>";
              } else {
                val = "<SUB sCheckboxUnchecked>";
              }
              val = HttpHandler.subst(val, req, null);
            }
            String text = "";
            
            // Comment and cumulative fields are listed whenever non-empty, with no comparison to
            // the previous value; an empty one is skipped along with its put below.
            if (cf.mCommentField || cf.mCumulative) {
              if (val.length() == 0) {
                continue;
              }
              text += "<font color=black>" + ModifyBug.escapeHTML(val, req, false) + "</font>"; 
              traceString.append("<TR><TD class=fitlabel>" + cf.mName + ": </TD>" +
                                 "<TD class=remainder valign=top>");
              String formatted = ModifyBug.fixDescription(text);
              formatted = NewBug.separateTextForNotifications(req, formatted);   
              traceString.append(formatted + "</TD></TR>\r\n");
            } else if ((latest == null && val.length() > 0) ||
                       (latest != null && !latest.equals(val + ""))) {
              if (historyType.equals("detailedTraceback")) {
                text += "<font color=gray>";
                if (latest == null || latest.length() == 0) {
                  text += "\"\"";
                }
                text += "</font>";
                
                String sArrow = "<SUB sTraceChangedTo>";
                if (sArrow.length() == 0) {	
                  sArrow = "<IMG src=\"<SUB REVISIONPREFIX>com/other/right_arrow.gif\" border=0 " +
                      "alt=\"<SUB sTraceChangedTo>\">";
                }
                text += "&nbsp;&nbsp;" + sArrow + "&nbsp;&nbsp;";
              }
              
              if (val.length() == 0) {
                text += "\"\"";
              } else {
                text += "<font color=black>" + ModifyBug.escapeHTML(val, req, false) + "</font>";
              }
              traceString.append("<TR><TD class=fitlabel>" + cf.mName + ": </TD>" +
                                 "<TD class=remainder valign=top>");
              String formatted = ModifyBug.fixDescription(text);
              formatted = NewBug.separateTextForNotifications(req, formatted);   
              traceString.append(formatted + "</TD></TR>\r\n");
            }

            latestTraceValues.put(new Integer(cf.mId + 100), val);
          }
        }
      } catch (Exception e) {
        // Any failure ends the field scan for this entry only; rows already collected are still
        // emitted and the loop goes on to the next entry.
        ExceptionHandler.handleException(e);
      }
									
      // All changed-field rows of the entry are wrapped in one nested table that spans the entry's
      // columns.
      if (historyType.indexOf("raceback") >= 0) {
        sEntry.append("<TR class=" + name + ">" +
                      "<td class=in colspan=3>" +
                      "<table class=view>" +
                      traceString.toString() +
                      "</table>" +
                      "</td></TR>\n");
      }
            
      sEntry.append("</table>\n");

      if (detailReversed) {
        // Inserting at the same fixed offset puts each entry before all earlier ones, so entries
        // 0, 1 and 2 come out as [3], [2], [1].
        history.insert(reverseEntryStart, sEntry.toString());
      } else {
        history.append(sEntry.toString());
      }
    } // end for

    // Closes HISTORY_INNER and then the outer HISTORY block opened at the start.
    history.append("</DIV>\n</DIV>\n");
    
    return history.toString();		
  }
}
