/*
 * Admin page for notify-list display options, stored in the NOTIFY_LIST configuration hashtable.
 * After the ADMIN check and breadcrumb setup, a submitted form is saved into that table. Otherwise
 * the stored values are copied into the form. The list text is kept comma-separated in storage but
 * shown one item per line, converted by eolToCommas() and commasToEol(). Finally, the option
 * matching the stored "showUsersInNL" is marked SELECTED.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

/** Purpose: Sets up the display options for notify lists
  <br>ConfigInfo.NOTIFY_LIST Hashtable:<br>
  <br>key: &quot;showUsersInNL&quot;
  <br>value: String containing: &quot;usersAtTopNL&quot; (default) or &quot;usersAtBottomNL&quot; or &quot;usersNotShownNL&quot;
  <br>key: &quot;notifyListText&quot;
  <br>value: String containing comma-delimited list of text
 */
public class AdminNotify implements Action {

/**
 * Any run of CR/LF characters becomes a single comma. For example, "a\r\nb\n\nc" gives "a,b,c",
 * and a trailing line break leaves a trailing comma.
 */
public String eolToCommas(String val) {
  String convertedVal = "";
  boolean commaLast = false;
  for (int i = 0; i < val.length(); i++) {
     char c = val.charAt(i);
     if ((c == '\r') || (c == '\n')) {
       if (!commaLast) {
          convertedVal += ",";
          commaLast = true;
       }
     } else {
       convertedVal += "" + c;
       commaLast = false;
     }
  }
   return convertedVal;
}

/**
 * Each comma becomes CRLF, so "a,b" shows as two lines. A comma typed inside an item therefore
 * reappears as a line break.
 */
public String commasToEol(String val) {
  String convertedVal = "";
  for (int i = 0; i < val.length(); i++) {
     char c = val.charAt(i);
     if (c == ',') {  // line break
       convertedVal += "\r\n";
     } else {  // not a comma
       convertedVal += "" + c;
     }
  }
   return convertedVal;
}

public void process(Request r) {
  try {

    // Non-admins are sent to the error page before the configuration is read or changed.
    if (r.mLongTerm.get("ADMIN") == null) {
      r.mCurrent.put("page","com.other.error");
      r.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
      return;
    }

    AdminMenu.getAdminSelectMenu(r);

    ConfigInfo ci = ContextManager.getConfigInfo(r);

    Hashtable h = ci.getHashtable(ConfigInfo.NOTIFY_LIST);

    if (r.mCurrent.get("Submit") != null) {  // need to save any changes
       // must be saving
       h.put("showUsersInNL", (String)r.mCurrent.get("showUsersInNL"));

       // Hashtable rejects null values, so a missing form field throws, and the catch at the end
       // reports it as an error.
       h.put("notifyListText", eolToCommas((String)r.mCurrent.get("notifyListText")));

       // Writes the modified table back; changing h alone is not enough.
       ci.updateHashtable(ConfigInfo.NOTIFY_LIST,h);

    } else {  // not saving value
       // Copies every stored key into the form values, so any new key in NOTIFY_LIST appears there
       // without code changes.
       Enumeration e = h.keys();
       while ( e.hasMoreElements() ) {
         String key = (String)e.nextElement();
         String value = (String)h.get(key);
         if (key.equals("notifyListText")) {
           r.mCurrent.put(key,commasToEol(value));
         } else {
           r.mCurrent.put(key,value);
         }
       }
    }

    // This reads h after a possible save, so the selection shows the value just submitted. An
    // absent or unknown value selects users-at-top, which is the documented default.
    String showUsersInNL = (String)h.get("showUsersInNL");
    if ("usersAtBottomNL".equals(showUsersInNL)) {
      r.mCurrent.put("usersAtBottomNLSELECTED","SELECTED");
    } else if ("usersNotShownNL".equals(showUsersInNL)) {
      r.mCurrent.put("usersNotShownNLSELECTED","SELECTED");
    } else {
      r.mCurrent.put("usersAtTopNLSELECTED","SELECTED");
    }
    
  } catch (Exception e) {
    // Any failure, including a failed save, is logged and shown as a generic properties error; the
    // request is still rendered.
    ExceptionHandler.handleException(e);
    r.mCurrent.put("errorMessage","<SUB sErrorEditingProperties>");
  }
 }
}
