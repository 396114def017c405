/*
 * Builds and saves the per-field settings for one workflow rule on an admin page, after first
 * turning away any session without ADMIN in its long-term store. With neither top nor bottom save
 * button in the request, it renders an HTML table that has a control select, a mandatory select or
 * a section select for each field-order entry, plus history, Notes and lock-rule options.
 * Otherwise it reads those same select names back from the request into the workflow's wfControl
 * and wfMandatory hashtables, stores the workflow and chains to the AdminWorkflow edit page. Keys
 * are shared between the two branches: control-<n>, mandatory-<n> and section-<key>, with custom
 * fields numbered id plus 100. The three addTd overloads split the work: two only decide readOnly
 * and then delegate to the eight-argument one, which writes the cell.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
   AdminWorkflowControl saves Workflow field control information into the
   Workflow Properties object.
*/

public class AdminWorkflowControl implements Action
{

  //field control options
  public static String READWRITE = "0";
  /**
   * These codes, with READWRITE, are the option values addTd writes into each control select and
   * the values process stores in wfControl under control-<field> keys.
   */
  public static String READONLY = "1";
  public static String HIDDEN = "2";
  public static String AC = "3";
  /**
   * addTd offers this code only when the global property hiddenHistoryOption of context 0 equals
   * "1".
   */
  public static String HIDDENHISTORY = "4";

  //section control options
  public static String SECTION_OPEN = "0";
  /**
   * Section codes are stored in wfControl under section-<key>, and addTd emits matching literal
   * option values "0", "1" and "2".
   */
  public static String SECTION_CLOSED = "1";
  public static String SECTION_HIDDEN = "2";

  /**
   * The array index is the lock rule value: the form posts the index and wf.wfLockBug holds it, so
   * 0 is blank, 1 Locked and 2 Unlocked.
   */
  public static String LOCK_OPTIONS[] = {"", "Locked", "Unlocked"};


  /**
     Entered by and entered date are always read only, as is any field
     without a name.  Note, custom fields are passed as values
     100+ the value of their field id.

     @param fieldNum the number of the field which is being checked
     @return true if the field is read only
  */
  public static boolean isReadOnly(int fieldNum) {

    // Values of 100 or more are custom field ids offset by 100, so custom field 7 arrives as 107
    // and returns false without any table lookup.
    if (fieldNum >= 100) {
      //custom field so can be read only
      return false;
    } else {
      // The boxed number is compared by value with the MainMenu constants and is also the key into
      // mFieldNameTable.
      Integer i = new Integer(fieldNum);
      if (i.equals(MainMenu.ENTEREDBY) || i.equals(MainMenu.ENTEREDDATE) ) {
        return true;
      } else {
        // A system field number with no entry in the name table counts as read only.
        return (MainMenu.mFieldNameTable.get(i) == null);
      }
    }
  }


  /**
     Save or output the Workflow Control permissions
     @param req the Request object
  */
  @Override
  public void process(Request req)
  {

    // A session without ADMIN gets the error page with the permission message, and nothing else is
    // loaded or changed.
    if (req.mLongTerm.get("ADMIN") == null) {
      req.mCurrent.put("page","com.other.error");
      req.mCurrent.put("errorMessage",
                       "<SUB sErrorNoPermission>");
      return;
    }

    AdminMenu.getAdminSelectMenu(req);
    ConfigInfo ci = ContextManager.getConfigInfo(req);
    BugManager bm = ContextManager.getBugManager(req);
    Hashtable fieldList = ci.getHashtable(ConfigInfo.FIELDS);
    Hashtable fieldStruct = bm.getFieldTable();
    // The workflow may be null here; the render branch checks wf before each map lookup, while the
    // save branch stops with an error.
    String wfName = req.getAttribute("wfName");
    WorkflowStruct wf = bm.getWorkflow(wfName);
    Hashtable h_fieldOrder = ci.getHashtable(ConfigInfo.FIELDORDER);
    // Every field-order entry whose key begins with SECTION is gathered here; the save branch
    // reads back only these keys, so only sections present in the field order table are saved or
    // cleared.
    Hashtable sectionNames = new Hashtable();
    Enumeration e = h_fieldOrder.keys();

    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      String value = (String) h_fieldOrder.get(key);
      if (key.startsWith("SECTION")) {
        sectionNames.put(key, value);
      }
    }

    //output the field control form
    if (req.mCurrent.get("topSaveControl") == null &&
        req.mCurrent.get("bottomSaveControl") == null) {

      // This branch runs when neither save button is present; the row header gives the attributes
      // column its title.
      StringBuffer permTable = new StringBuffer("<table border=1 cellpadding=2 cellspacing=0>");

      permTable.append("<tr><td></td>");
      permTable.append("<td class=fieldControl bgcolor=lightgrey>");
      permTable.append("Field Attributes");
      permTable.append("</td>");
      permTable.append("</tr>");

      Properties server = ContextManager.getGlobalProperties(req);
      Vector disabled = new Vector();

      // Server switches add system field numbers to this list so their rows are left out;
      // disablepm, for example, removes six project management fields. The list is consulted only
      // for keys of 100 or below.
      if (server.get("disableVer") != null) {
        disabled.addElement(MainMenu.VERSION);
        disabled.addElement(MainMenu.ENVIRONMENT);
      }
      if (server.get("disableArea") != null) {
        disabled.addElement(MainMenu.AREA);
      }
      if (server.get("disablepm") != null) {
        disabled.addElement(MainMenu.REQUESTEDDUEDATE);
        disabled.addElement(MainMenu.ACTUALCOMPLETIONDATE);
        disabled.addElement(MainMenu.ESTIMATEDHOURS);
        disabled.addElement(MainMenu.ACTUALHOURS);
        disabled.addElement(MainMenu.PERCENTCOMPLETE);
        disabled.addElement(MainMenu.PARENT);
      }

      // These holders are reused across loop iterations and reset before each use, so no value
      // carries over between rows.
      String controlKey = "";
      String mandatoryKey = "";
      String sectionKey = "";
      String controlVal = "";
      String mandatoryVal = "";
      String sectionVal = "";
      ci.getHashtable(ConfigInfo.FIELDCONTROL);

      Properties props = ContextManager.getGlobalProperties(req);

      // Rows follow the Hashtable's key enumeration order, not the numeric field order.
      Enumeration e1 = h_fieldOrder.keys();
      while (e1.hasMoreElements()) {

        String key = (String) e1.nextElement();
        String value = (String) h_fieldOrder.get(key);
        String project = key.toString();
        // These three entries produce no row.
        if ("SORTORDER".equals(project) ||
            "NUMSECTIONS".equals(project) ||
            "NUMBLANKS".equals(project)) {
          //these are other permissions, don't handle them here
        }
        else {
          //see if this is a section keyword
          if (key.indexOf("SECTION") >= 0) {
            // SECTION4 gets no row when the requested due date default field is disabled.
            if (key.equals("SECTION4") &&
                AdminFieldOrder.defaultFieldDisabled(props, MainMenu.REQUESTEDDUEDATE)) {
              //don't display this blank section
            } else {
              // A section row passes its key as the String first argument, so that overload is
              // chosen; with null control and mandatory keys, only the section select is written.
              sectionKey = "section-" + key;
              sectionVal = "";
              if (wf != null && wf.wfControl != null && wf.wfControl.containsKey(sectionKey)) {
                sectionVal = (String)wf.wfControl.get(sectionKey);
              }
              permTable.append("<tr class=menuheader><td bgcolor=gray style=\"border:solid 1px black; color: white\">" + value + "</td>");
              // The String overload forces readOnly, but only the section select is drawn here, so
              // that flag has no effect on this cell.
              permTable.append(addTd(key, null, null, null, null, sectionKey, sectionVal));
              permTable.append("</tr>\n");
            }
          } else {

            // Keys containing CUSTOM, BLANK or TAB, and the key CB, produce no row and are never
            // parsed as numbers.
            if (key.indexOf("CUSTOM") >= 0 ||
                key.indexOf("BLANK") >= 0 ||
                key.indexOf("TAB") >= 0 ||
                key.equals("CB")) {
              //skip custom, blank and tab fields
            } else {
              //try to convert the key value to an integer.  If it fails, something bad is going on!
              try {
                // A non-numeric key throws NumberFormatException here; the catch below logs it and
                // the loop goes on with the next key.
                Integer fieldKey = new Integer(key);
                if (AdminFieldOrder.defaultFieldDisabled(props, fieldKey)) {
                  //do nothing, field is not enabled
                } else {
                  // Subtracting 100 gives the UserField id, so key "105" looks up field 5 and uses
                  // the names control-105 and mandatory-105.
                  if (fieldKey.intValue() > 100) {
                    //this is a special or custom field
                    UserField uf = bm.getField(fieldKey.intValue() - 100);
                    // A number with no matching UserField produces no row.
                    if (uf != null) {
                      controlKey = "control-" + (uf.mId + 100);
                      mandatoryKey = "mandatory-" + (uf.mId + 100);
                      controlVal = "";
                      mandatoryVal = "";
                      if (wf != null && wf.wfControl != null && wf.wfControl.containsKey(controlKey)) {
                        controlVal = (String) wf.wfControl.get(controlKey);
                      }
                      if (wf != null && wf.wfMandatory != null && wf.wfMandatory.containsKey(mandatoryKey)) {
                        mandatoryVal = (String) wf.wfMandatory.get(mandatoryKey);
                      }
                      permTable.append("<tr><td class=fieldControl>" + uf.mName + "</td>");
                      boolean readOnly = isReadOnly(uf.mId + 100);
                      // The field's mType is passed so that addTd can drop the mandatory select
                      // for type 8; isReadOnly returns false for every id plus 100.
                      permTable.append(addTd(controlKey, controlVal, mandatoryKey, mandatoryVal, null, null, uf.mType, readOnly));
                      permTable.append("</tr>\n");
                    }
                  } else {
                    // Notes and the search string get no row here; Notes gets a fixed row after
                    // the loop.
                    if (!disabled.contains(fieldKey) &&
                        !fieldKey.equals(MainMenu.NOTES) &&
                        !fieldKey.equals(MainMenu.SEARCHSTRING)) {

                      controlKey = "control-" + key;
                      mandatoryKey = "mandatory-" + key;
                      controlVal = "";
                      mandatoryVal = "";
                      permTable.append("<tr><td class=fieldControl>" + MainMenu.mTitleTable.get(fieldKey) + "</td>");
                      // The ID row gets an empty cell, so no control-<ID> select is posted for it.
                      if (fieldKey.equals(MainMenu.ID)) {
                        //the id has no control options
                        permTable.append("<td class=fieldControl>&nbsp;</td>");
                      } else {
                        if (wf != null && wf.wfControl != null && wf.wfControl.containsKey(controlKey)) {
                          controlVal = (String) wf.wfControl.get(controlKey);
                        }
                        if (wf != null && wf.wfMandatory != null && wf.wfMandatory.containsKey(mandatoryKey)) {
                          mandatoryVal = (String) wf.wfMandatory.get(mandatoryKey);
                        }
                        // The int overload gets readOnly from isReadOnly, so entered-by,
                        // entered-date and unnamed fields get only the blank, RO, H and optional
                        // HH choices, and no mandatory select.
                        permTable.append(addTd(fieldKey.intValue(), controlKey, controlVal, mandatoryKey, mandatoryVal, null, null));
                      }
                      permTable.append("</tr>\n");
                    }
                  }
                }
              } catch (Exception ex) {
                //an exception here probably means a field key which did not translate into
                //an integer; log it but keep building the page
                ExceptionHandler.handleException(ex);
              }
            }
          }
        }
      }
      // An empty spacer row separates the field rows from the history and Notes rows.
      permTable.append("<tr><td>&nbsp;<!-- spacer --></td></tr>\n");

      //add in history
      permTable.append("<tr><td bgcolor=gray style=\"border:solid 1px black; color: white\"><SUB sHistory></td>");
      // The history row carries only a section select named section-HISTORY, preselected from the
      // stored section value when there is one.
      controlKey = "control-HISTORY";
      sectionKey = "section-HISTORY";
      controlVal = "";
      sectionVal = "";
      if (wf != null && wf.wfControl != null && wf.wfControl.containsKey(controlKey)) {
        sectionVal = (String) wf.wfControl.get(controlKey);
      }
      if (wf != null && wf.wfControl != null && wf.wfControl.containsKey(sectionKey)) {
        sectionVal = (String) wf.wfControl.get(sectionKey);
      }
      permTable.append(addTd("HISTORY", null, null, null, null, sectionKey, sectionVal));
      permTable.append("</tr>\n");

      //add notes
      permTable.append("<tr><td class=fieldControl>Notes</td>");
      // Notes is fixed at field 29; the String overload forces readOnly, and with no mandatory key
      // only a control select is drawn.
      controlKey = "control-29";
      controlVal = "";
      if (wf != null && wf.wfControl != null && wf.wfControl.containsKey(controlKey)) {
        controlVal = (String) wf.wfControl.get(controlKey);
      }
      permTable.append(addTd("29", controlKey, controlVal, null, null, null, null));
      permTable.append("</tr>\n");

      permTable.append("</table>");

      // The finished table goes into mCurrent under permTable for the page template to substitute.
      req.mCurrent.put("permTable", permTable.toString());

      //put the status rule options into the lock bug section
      String lockOptions = "";


      // The option whose index equals wf.wfLockBug is marked selected.
      for (int i = 0; i < LOCK_OPTIONS.length; i++) {
        String selected = "";
        if (wf.wfLockBug == i) {
          selected = " selected";
        }
        lockOptions += "<option value=" + i + selected + ">" + LOCK_OPTIONS[i] + "</option>";
      }
      req.mCurrent.put("lockBugOptions", lockOptions);

      if (wf.wfLockMessage != null) {
        // The stored lock message is wrapped in FBTNOSUB tags before it is handed to the template.
        req.mCurrent.put("wfLockMessage", "<FBTNOSUB>" + wf.wfLockMessage + "</FBTNOSUB>");
      }

    } else {
      //save the form information
      String key = "";
      String val = "";

      // Saving requires an existing workflow; without one the error page is shown and nothing is
      // written.
      if (wf == null) {
        req.mCurrent.put("page", "com.other.error");
        req.mCurrent.put("errorMessage", "Workflow not found");
        return;
      }

      //get the lock bug rule
      try {
        // A missing or non-numeric lockBug throws, and the empty catch keeps the previous lock
        // value.
        wf.wfLockBug = Integer.parseInt(req.getAttribute("lockBug"));
      } catch (Exception ex) {
      }

      //get the lock bug message
      wf.wfLockMessage = (String) req.mCurrent.get("wfLockMessage");

      //get section information
      Enumeration eSect = new SortedEnumeration(sectionNames.keys());
      // For each section a non-empty posted value is stored and an empty or missing one removes
      // the key, so choosing the blank option clears the setting; wfControl is created on first
      // use.
      while (eSect.hasMoreElements()) {
        key = (String)eSect.nextElement();
        key = "section-" + key;
        val = (String)req.mCurrent.get(key);
        if (val != null && val.length() > 0) {
          if (wf.wfControl == null) {
            wf.wfControl = new Hashtable();
          }
          wf.wfControl.put(key, val);
        } else {
          if (wf.wfControl != null) {
            wf.wfControl.remove(key);
          }
        }
      }

      //check for history
      key = "section-HISTORY";
      // History follows the same store-or-remove rule under section-HISTORY.
      val = (String) req.mCurrent.get(key);
      if (val != null && val.length() > 0) {
        if (wf.wfControl == null) {
          wf.wfControl = new Hashtable();
        }
        wf.wfControl.put(key, val);
      } else {
        if (wf.wfControl != null) {
          wf.wfControl.remove(key);
        }
      }

      //get field control information for system generated MainMenu fields
      for (int f = 0; f<= 29; f++) {
        // System fields 0 through 29 inclusive are all read back, whether or not they were
        // rendered; a field with no posted value loses any stored setting.
        key = "control-" + f;
        val = (String) req.mCurrent.get(key);
        //NOT ALLOWED TO SET READONLY BY ADMIN PROPERTY
        if (val != null && val.length() > 0 &&
            (val.equals(AdminFieldControl.READWRITE) ||
             ((val.equals(AdminFieldControl.READONLY) && !isReadOnly(f))) ||
             val.equals(AdminFieldControl.HIDDEN) ||
             val.equals(AdminFieldControl.HIDDENHISTORY) ||
             val.equals(AdminFieldControl.AC))) {
          // A control value is kept only if it is one of the listed codes, and the read-only code
          // is refused for fields that isReadOnly reports as read only; any other value removes
          // the key.
          if (wf.wfControl == null) {
            wf.wfControl = new Hashtable();
          }
          wf.wfControl.put(key, val);
        } else {
          if (wf.wfControl != null) {
            wf.wfControl.remove(key);
          }
        }
        //mandatory fields
        key = "mandatory-" + f;
        // Mandatory values are stored as posted, with no check against the 0, 1 and 2 codes that
        // addTd offers.
        val = (String) req.mCurrent.get(key);
        if (val != null && val.length() > 0) {
          if (wf.wfMandatory == null) {
            wf.wfMandatory = new Hashtable();
          }
          wf.wfMandatory.put(key, val);
        } else {
          if (wf.wfMandatory != null) {
            wf.wfMandatory.remove(key);
          }
        }

      }

      //get custom fields
      Enumeration e1 = fieldList.keys();
      // Custom fields are taken from the config FIELDS keys, matched by name to UserFields in the
      // field table, and read under the same id-plus-100 names the render branch uses; names with
      // no UserField are skipped.
      while (e1.hasMoreElements()) {
        String fname = (String) e1.nextElement();
        UserField uf = (UserField) fieldStruct.get(fname);
        if (uf != null) {
          key = "control-" + (uf.mId + 100);
          val = (String) req.mCurrent.get(key);
          if (val != null && val.length() > 0) {
            if (wf.wfControl == null) {
              wf.wfControl = new Hashtable();
            }
            wf.wfControl.put(key, val);
          } else {
            if (wf.wfControl != null) {
              wf.wfControl.remove(key);
            }
          }
          key = "mandatory-" + (uf.mId + 100);
          val = (String) req.mCurrent.get(key);
          if (val != null && val.length() > 0) {
            if (wf.wfMandatory == null) {
              wf.wfMandatory = new Hashtable();
            }
            wf.wfMandatory.put(key, val);
          } else {
            if (wf.wfMandatory != null) {
              wf.wfMandatory.remove(key);
            }
          }

        }
      }

      try {
        // A storage failure is only logged, and the redirect and admin log entry below still run.
        bm.storeWf(wf);
      } catch (Exception e2) {
        ExceptionHandler.handleException(e2);
      }

      // After saving, the request is pointed at the AdminWorkflow page in edit mode for this
      // workflow, and processChain renders that page in place of this one.
      req.mCurrent.put("page","com.other.AdminWorkflow");
      req.mCurrent.put("key", wf.wfName);
      req.mCurrent.put("action", "edit");
      AdminLogger.addMessage(req, "workflow",
                             "Field Control for WF rule [" + wf.wfId + ":" + wf.wfName + "] edited");
      HttpHandler.getInstance().processChain(req);

    }

  }

  /**
     addTd adds all of the permission elements to the row
  */
  //the field number decides whether the field is read only
  private String addTd(int fieldNum, String controlKey, String controlVal,
                       String mandatoryKey, String mandatoryVal,
                       String sectionKey, String sectionVal) {

    // Delegates with fieldType -1, so only the readOnly flag can suppress the mandatory select.
    boolean readOnly = isReadOnly(fieldNum);

    return addTd(controlKey, controlVal, mandatoryKey, mandatoryVal, sectionKey, sectionVal, -1, readOnly);
  }

  //non-numeric fields are always treated as read only
  private String addTd(String fieldNum, String controlKey, String controlVal,
                       String mandatoryKey, String mandatoryVal,
                       String sectionKey, String sectionVal) {
    // Any field passed by String key is treated as read only, which drops the R/W and AC options
    // and the mandatory select.
    boolean readOnly = true;

    return addTd(controlKey, controlVal, mandatoryKey, mandatoryVal, sectionKey, sectionVal, -1, readOnly);
  }

  //this addTd does the real work
  private String addTd(String controlKey, String controlVal,
                       String mandatoryKey, String mandatoryVal,
                       String sectionKey, String sectionVal, int fieldType, boolean readOnly) {
    // One td holds up to three selects: a control select when controlKey is non-null, a mandatory
    // select when mandatoryKey is non-null, the field is not read only and fieldType is not 8, and
    // a section select when sectionKey is non-null.
    StringBuffer permTable = new StringBuffer("");

    permTable.append("<td class=fieldControl align=right>");
    if (controlKey != null) {
      permTable.append("<select name=\"" + controlKey + "\">");
      // Each select starts with a blank option; posting it makes the save branch remove the stored
      // key.
      permTable.append("<option value=\"\">");
      // Read-only fields lose R/W here and AC below, leaving RO, H and possibly HH.
      if (!readOnly) {
          permTable.append("<option value=\"" + READWRITE + "\"");
          if (controlVal != null && controlVal.equals(READWRITE)) {
              permTable.append(" SELECTED ");
          }
          permTable.append(">R/W");
      }
      permTable.append("<option value=\"" + READONLY + "\"");
      if (controlVal != null && controlVal.equals(READONLY)) {
          permTable.append(" SELECTED ");
      }
      permTable.append(">RO");
      if (!readOnly) {
          permTable.append("<option value=\"" + AC + "\"");
          if (controlVal != null && controlVal.equals(AC)) {
              permTable.append(" SELECTED ");
          }
          permTable.append(">AC");
      }
      permTable.append("<option value=\"" + HIDDEN + "\"");
      if (controlVal != null && controlVal.equals(HIDDEN)) {
          permTable.append(" SELECTED ");
      }
      permTable.append(">H");
      // The HH option depends on the global properties of context 0, not on the request's own
      // context.
      Properties props0 = ContextManager.getGlobalProperties(0);
      if ("1".equals(props0.get("hiddenHistoryOption"))) {
          permTable.append("<option value=\"" + HIDDENHISTORY + "\"");
          if (controlVal != null && controlVal.equals(HIDDENHISTORY)) {
              permTable.append(" SELECTED ");
          }
          permTable.append(">HH");
      }
      permTable.append("</select>");

    }

    //add in mandatory options
    if (mandatoryKey != null && !readOnly && fieldType != 8) {

      // REVISIONPREFIX is a substitution tag that the page output resolves into the image path
      // prefix.
      permTable.append("<img src=\"<SUB REVISIONPREFIX>com/other/req.gif\" border=0 valign=absmiddle>");
      permTable.append("<select name=\"" + mandatoryKey + "\">");
      permTable.append("<option value=\"\">");
      // Mandatory codes are 0 for N, 1 for Y and 2 for A; a null mandatoryVal leaves only the
      // blank option selected.
      permTable.append("<option value=\"0\"");
      if ("0".equals(mandatoryVal)) {
        permTable.append(" SELECTED ");
      }
      permTable.append(">N");
      permTable.append("<option value=\"1\"");
      if ("1".equals(mandatoryVal)) {
        permTable.append(" SELECTED ");
      }
      permTable.append(">Y");
      permTable.append("<option value=\"2\"");
      if ("2".equals(mandatoryVal)) {
        permTable.append(" SELECTED ");
      }
      permTable.append(">A");
      permTable.append("</select>\n");
    }

    //adding section options
    if (sectionKey != null) {
      // Section option values 0, 1 and 2 are labelled Open, Closed and Hidden, and the stored
      // sectionVal decides which one is preselected.
      permTable.append("<select name=\"" + sectionKey + "\">");
      permTable.append("<option value=\"\">");
      permTable.append("<option value=\"0\"");
      if (sectionVal != null && AdminFieldControl.SECTION_OPEN.equals(sectionVal)) {
        permTable.append(" SELECTED ");
      }
      permTable.append(">Open");
      permTable.append("<option value=\"1\"");
      if (sectionVal != null && AdminFieldControl.SECTION_CLOSED.equals(sectionVal)) {
        permTable.append(" SELECTED ");
      }
      permTable.append(">Closed");
      permTable.append("<option value=\"2\"");
      if (sectionVal != null && AdminFieldControl.HIDDEN.equals(sectionVal)) {
        permTable.append(" SELECTED ");
      }
      permTable.append(">Hidden");
    }

    permTable.append("</td>");

    return permTable.toString();
  }
}
