/*
 * For each bug in the current set, this walks the bug's history from the last entry to the first.
 * It looks for an entry whose check field equals the given value. The time of that entry, in
 * milliseconds, is then written into the target user field on both the entry and the bug, and the
 * bug is stored. The two field dropdowns are rebuilt on every request before any submit is
 * handled.
 */
package com.other;

import java.util.Vector;

public class AdminChangeHistoricalEntries implements Action
{
  public void process (Request req)
  {
    if (req.mLongTerm.get ("ADMIN") == null)
    { req.mCurrent.put ("page", "com.other.error");
      req.mCurrent.put ("errorMessage", "<SUB sErrorNoPermission>");
      return;
    }

    // Target choices are limited to field types "5" and "1001", check choices to type "1000".
    Vector fieldTypes = new Vector ();
    fieldTypes.addElement ("5");
    fieldTypes.addElement ("1001");
    Vector fieldTypes2 = new Vector ();
    fieldTypes2.addElement ("1000");
    req.mCurrent.put ("targetDropdown", AdminChart.getFieldsForSelect (req, null, false, null, false, false, fieldTypes));
    req.mCurrent.put ("checkDropdown", AdminChart.getFieldsForSelect (req, null, false, null, false, false, fieldTypes2));

    if (req.mCurrent.get ("submit") != null)
    {
      // A non-numeric field id throws here, before any bug is touched.
      int targetField     = Integer.parseInt (req.getAttribute ("targetField"));
      int checkField      = Integer.parseInt (req.getAttribute ("checkField"));
      String checkValue   = req.getAttribute ("checkValue");
      // An empty check value stops with a message before any bug is loaded.
      if (checkValue.length() == 0)
      { req.mCurrent.put ("LOG", "You must enter a value to check against.");
        return;
      }

      SetDefinition sd = MainMenu.getSetDefinition (req);
      Vector buglist = ContextManager.getBugManager (req).getBugList (sd, req);

      StringBuffer log = new StringBuffer();
      for (int i = 0; i < buglist.size (); i++)
      {
        BugStruct bs = (BugStruct) buglist.elementAt (i);
        // The full struct is loaded so the history is available; on failure the partial struct is
        // used.
        try { bs = QuickSearch.getFullBugStruct (bs); }
        catch (Exception ex) {ExceptionHandler.handleException (ex); }
        if (bs.mBugHistory != null)
        { for (int j = bs.mBugHistory.size () -1; j >= 0; j--)
          { BugEntry be = (BugEntry) bs.mBugHistory.elementAt (j);
            Object val = null;
            // Field ids are offset by 100, e.g. id 105 reads user field 5.
            val = be.getUserField (bs, checkField - 100);
            if (checkValue.equals (val))
            { if (targetField > 100) // must be a user field
              { be.setUserField (new Integer (targetField -100), ""+be.mWhen.getTime(), bs.mContextId);
                bs.setUserField (new Integer(targetField - 100), "" + be.mWhen.getTime());
                try { ContextManager.getBugManager (req).storeBug (bs); 
                      log.append ("<br>" + "" + bs.mUniqueProjectId + " updated");
                      // Breaking after the store means only one matching entry per bug is applied;
                      // a failed store also ends that bug's scan.
                      break;
                    }
                catch (Exception ex) { ExceptionHandler.handleException (ex); break; }
              }
            }
          }
        }
      }
      req.mCurrent.put ("LOG", log.toString());
    }
  }
}
