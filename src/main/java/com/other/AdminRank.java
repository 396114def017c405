/*
 * Admin page for the rank formula, an OGNL expression kept in global properties under RankFormula.
 * Submit stores the posted formula with line breaks turned into <SUB NL> markers, then reloads
 * global properties. Test evaluates the posted formula against each item in the user's current set
 * and lists each rank or error. Every global property, plus the posted formula if present, is then
 * copied into r.mCurrent for the page.
 */
package com.other;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import ognl.Ognl;

public class AdminRank implements Action
{

  public AdminRank ()
    {
    }

  public void process(Request r)
  {
    try
    {
      if (r.mLongTerm.get("ADMIN") == null)
      {
        r.mCurrent.put("page", "com.other.error");
        r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
        return;
      }

      AdminMenu.getAdminSelectMenu(r);
      ConfigInfo ci = ContextManager.getConfigInfo(r);
      BugManager bm = ContextManager.getBugManager(r);
      Properties props = ContextManager.getGlobalProperties(r);

      if (r.mCurrent.get("Submit") != null)
      {
        String formula = (String)r.mCurrent.get("RankFormula");
        if (formula != null)
        {
          // Each line-break form is replaced separately, with \r\n first so a Windows break
          // becomes one marker rather than two.
          formula = CheckMailSearch.substitute(formula, "\r\n", "<SUB NL>");
          formula = CheckMailSearch.substitute(formula, "\n", "<SUB NL>");
          formula = CheckMailSearch.substitute(formula, "\r", "<SUB NL>");
        }
        props.put("RankFormula", formula);
        ci.updateHashtable(ConfigInfo.SERVER, props);
        ContextManager.getInstance().setGlobalProperties();
        AdminLogger.addMessage(r, "field", "Rank formula edited");
      }
      else if (r.mCurrent.get("Test") != null)
      {
        StringBuffer output = new StringBuffer();
        String formula = (String)r.mCurrent.get("RankFormula");
        if (formula != null && formula.length() > 0)
        {
          // Markers are turned back into line breaks before the formula is evaluated.
          formula = CheckMailSearch.substitute(formula, "<SUB NL>", "\r\n");
          formula = CheckMailSearch.substitute(formula, "<SUB NL>", "\n");
          formula = CheckMailSearch.substitute(formula, "<SUB NL>", "\r");
          output.append("Executing formula: " + formula + "\n\n");
          SetDefinition sd = MainMenu.getSetDefinition(r);
          Vector buglist = bm.getBugList(sd, r);
          for (int c = 0; c < buglist.size(); c++)
          {
            BugStruct bs = (BugStruct)buglist.elementAt(c);
            try
            {
              // Items loaded without history are reloaded in full before evaluation.
              if (bs.mBugHistory == null)
              {
                bs = bm.loadBug(bs.mId);
              }
              // OGNL evaluates the formula with the item as its root, and the result must parse as
              // a number; for example, a result of 3 prints Rank: 3.0.
              Object obj = Ognl.getValue(formula, bs);
              output.append("Item: " + Project.getUniqueProjectId(bs)
                + " Rank: " + Double.valueOf(obj.toString()) + "\n");
            }
            catch (Exception ex)
            {
              output.append("Error for " + Project.getUniqueProjectId(bs)
                + ":" + ex.toString() + "\n");
            }
            catch (Error err)
            {
              output.append("Error for " + Project.getUniqueProjectId(bs)
                + ":" + err.toString() + "\n");
            }
          }
        }
        // The output is HTML-escaped before it goes inside the text area.
        r.mCurrent.put("testOutput", "<b>Test Results:</b> <br><TEXTAREA class=" +
          "fullLine rows=10 cols=\"\">" + GenericAdmin.convertHtmlReserved(output.toString()) +
          "</textarea><br><br>");
      }

      // The posted formula is read before the property copy overwrites RankFormula in mCurrent
      // with the stored value, then put back so the form keeps what was typed.
      String formula = (String)r.mCurrent.get("RankFormula");

      Enumeration e = props.propertyNames();
      while (e.hasMoreElements())
      {
        String name = (String)e.nextElement();
        String value = props.getProperty(name);
        r.mCurrent.put(name, value);
      }
      if (formula != null)
      {
        r.mCurrent.put("RankFormula", formula);
      }
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException(e);
      r.mCurrent.put("errorMessage", "<SUB sErrorEditingProperties>");
    }
  }
}
