/*
 * Handles the admin page for the anonymous query settings, which live in the ANON configuration
 * hashtable. A submit or a column move reads the result and detail column choices and the form's
 * options into that hashtable. A defaultColumns request clears the column lists instead. Either
 * branch writes the table back with updateHashtable and logs the change. The page is then filled
 * from the hashtable, so the form shows the stored values whether or not anything changed.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AdminAnonQuery implements Action
{ /** Edit anon query settings */

  public void process (Request r)
  {
    // Every read and write below goes through the hashtable h taken from this context's config.
    ConfigInfo ci = ContextManager.getConfigInfo (r);
    try
    { if (r.mLongTerm.get ("ADMIN") == null)
      { r.mCurrent.put ("page", "com.other.error");
        r.mCurrent.put ("errorMessage", "<SUB sErrorNoPermission>");
        return;
      }
      AdminMenu.getAdminSelectMenu (r);

      // h is edited in place and written back inside each branch; outside the branches it is only
      // read to fill the page.
      Hashtable h = ci.getHashtable (ConfigInfo.ANON);
      String fbtOnLoad;  
      // An image button named movePos sends its click coordinates as movePos.x, so reordering
      // columns saves the current selections just as Submit does.
      if (r.mCurrent.get ("Submit") != null || r.mCurrent.get ("movePos.x") != null)
        { Hashtable setsR = EditColumn.getAttributeSets (r, false, "R");
          Vector vResults = (Vector) setsR.get ("checkedVector");
          Hashtable hAttributes = (Hashtable) setsR.get ("attributes");
          Vector vColumnOrder = (Vector) setsR.get ("columnOrder");

          // Lists are stored as space-separated strings with a trailing space, e.g. checked
          // columns 3 and 7 become "3 7 ".
          StringBuffer resultsetList = new StringBuffer();
          for (int c=0 ; c < vResults.size() ; c++)
          { resultsetList.append (vResults.elementAt(c).toString() + " ");
          }
          h.put ("RESULTSETLIST", resultsetList.toString());

          // Attributes are stored as key=value pairs separated by spaces, in the hashtable's
          // enumeration order rather than form order.
          StringBuffer attrList = new StringBuffer();
          Enumeration e = hAttributes.keys();
          while (e.hasMoreElements())
          { String key = (String) e.nextElement();
            String val = (String) hAttributes.get (key);
            attrList.append (key + "=" + val + " ");
          }
          h.put ("ATTRIBUTES", attrList.toString());

          StringBuffer columnList = new StringBuffer();
          for (int c=0 ; c < vColumnOrder.size() ; c++)
          { columnList.append (vColumnOrder.elementAt(c).toString() + " ");
          }
          h.put ("COLUMNORDER", columnList.toString());

          // "D" selects the detail-view columns; only its checked vector is kept.
          Hashtable setsD = EditColumn.getAttributeSets (r, false, "D");
          Vector vDetails = (Vector) setsD.get ("checkedVector");

          StringBuffer detailList = new StringBuffer();
          for (int c=0 ; c < vDetails.size() ; c++)
          { detailList.append (vDetails.elementAt(c).toString() + " ");
          }
          h.put ("DETAILLIST", detailList.toString());

          // An unchecked checkbox sends no parameter, so this flag stores "0", while
          // ENABLEBUGQUERY and DISABLECOLORCODES are removed instead.
          if (r.mCurrent.get ("queryShowDetailHistory") != null) h.put ("QUERYSHOWDETAILHISTORY", "1");
          else h.put ("QUERYSHOWDETAILHISTORY", "0");

          if (r.mCurrent.get ("mEnableBugQuery") != null) h.put ("ENABLEBUGQUERY", "1");
          else h.remove ("ENABLEBUGQUERY");

          // Without an explicit restriction the setting falls back to emailAddressOnly.
          if (r.mCurrent.get ("mQueryRestriction") != null) h.put ("QUERYRESTRICTION", r.mCurrent.get ("mQueryRestriction"));
          else h.put ("QUERYRESTRICTION", "emailAddressOnly");

          if (r.mCurrent.get ("mDisableColorCodes") != null) h.put ("DISABLECOLORCODES", "1");
          else h.remove ("DISABLECOLORCODES");

          // The password and auto-search values are overwritten only when sent; if they are
          // absent, the stored values stay.
          if (r.mCurrent.get ("querypassword") != null)
          { h.put ("querypassword", r.mCurrent.get ("querypassword"));
          }
          // Projects are stored as a count plus one indexed key each, e.g. two projects give
          // PROJECTLENGTH=2, PROJECTLIST0 and PROJECTLIST1.
          if (r.getAttributes ("mProjects") != null)
          { String [] projects = r.getAttributes ("mProjects");
            h.put ("PROJECTLENGTH", "" + projects.length);
            for (int c=0 ; c < projects.length ; c++)
            { h.put ("PROJECTLIST" + c, projects [c]);
            }
          }
          else
          { h.remove ("PROJECTLENGTH");
            h.remove ("PROJECTLIST");
          }
          if (r.mCurrent.get ("autoSearchHeader") != null)
          { h.put ("autoSearchHeader", r.mCurrent.get ("autoSearchHeader"));
          }
          if (r.mCurrent.get ("autoSearchField") != null)
          { h.put ("autoSearchField", r.mCurrent.get ("autoSearchField"));
          }
          // remove old parms...
          h.remove ("WRAP");
          h.remove ("MAXSUBJECTLENGTH");
          h.remove ("MAXDESCLENGTH");
          h.remove ("RowRESULTSETLIST");
          // The table is saved only after every key above is set, so one write holds the whole
          // edit.
          ci.updateHashtable (ConfigInfo.ANON, h);
          AdminLogger.addMessage (r, "anon", "Anonymous Query configuration edited");
        }
      else if (r.mCurrent.get ("defaultColumns") != null)
        { h.put ("RESULTSETLIST", "");
          h.put ("ATTRIBUTES", "");
          h.remove ("COLUMNORDER");
          h.put ("DETAILLIST", "");
          h.remove ("WRAP");
          h.remove ("MAXSUBJECTLENGTH");
          h.remove ("MAXDESCLENGTH");
          h.remove ("RowRESULTSETLIST");
          ci.updateHashtable (ConfigInfo.ANON, h);
          AdminLogger.addMessage (r, "anon", "Anonymous Query reset to default columns");
        }
      // This runs after either branch, so the form shows the values just saved.
      AdminAnonEntry.populateSettings (r, h);
      EditColumn.setupColumnTables (r, true, false, "R");
      EditColumn.setupColumnTables (r, false, false, "D");

      // The password is copied back into the request so the form field shows the stored value.
      if (h.get ("querypassword") != null)
      { r.mCurrent.put ("querypassword", h.get ("querypassword"));
      }

      // The generated script selects the settings sub-tab when the page loads.
      fbtOnLoad = "function fbtOnLoad() \n"
        + "{ \n"
        + "  selectSubTab('settings'); \n"
        + "} \n";
      r.mCurrent.put ("FBTONLOAD", fbtOnLoad);

      if (h.get ("autoSearchHeader") != null)
      { r.mCurrent.put ("autoSearchHeader", h.get ("autoSearchHeader"));
      }
      // The stored auto-search field is preselected, and the leading empty option lets the admin
      // choose no field.
      String autoSearchField = (String) h.get ("autoSearchField");
      Vector removeFields = new Vector();
      Vector selected = new Vector();
      if (autoSearchField != null)
      { selected.addElement (autoSearchField);
      }
      String sItemSelect = "<select name=autoSearchField><option value=\"\">" +
                           AdminChart.getFieldsForSelect (r, selected, false, removeFields, false, true) +
                           "</select>";
      r.mCurrent.put ("autoSearchFieldList", sItemSelect);
    }
    catch (Exception e)
    { ExceptionHandler.handleException (e);
      r.mCurrent.put ("errorMessage", "Error Editing Properties");
    }
  } // process
} // class
