/*
 * Admin page that lists and adds values of the Priority field, whose keys must parse as integers.
 * process sorts the Priority table, handles an add request, then renders the existing rows, a
 * dropdown and the sort-order marker from that same table. deleteConfirmationCallback only logs
 * the deleted key with its current value, read from the table by context id.
 */
package com.other;

import java.util.Hashtable;

/**
 * Admin page for adding Priority field values
 */
public class AdminTwo extends GenericAdmin implements Action {

  /**
   * Maps category names to the fragment used in the sColumn label substitution; only Priority is
   * registered.
   */
  public static Hashtable mDisplayNames = new Hashtable();
  static {
    mDisplayNames.put(ConfigInfo.PRIORITY,"Priority");    
  }

public void deleteConfirmationCallback(Request r,String key) {
  Object value = ConfigInfo.getInstance(ContextManager.getContextId(r)).getHashtable(ConfigInfo.PRIORITY).get(key);
  AdminLogger.addMessage(r,"field","Default field Priority value ["+key+":"+value+"] deleted");
}



  /**
   * Editing action.  
   */
  public void process(Request r) {
    if (r.mLongTerm.get("ADMIN")==null) {
      r.mCurrent.put("page","com.other.error");
      r.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
      return;
    }

    AdminMenu.getAdminSelectMenu(r);
        String hashName = r.getAttribute("category");
    r.mCurrent.put("Category","<SUB sColumn" + mDisplayNames.get(hashName) + ">");

    // Currently you can only edit Priority here
    if (!hashName.equals(ConfigInfo.PRIORITY)) {
      return;
    }

    ConfigInfo ci = ContextManager.getConfigInfo(r);
    Hashtable h = ci.getHashtable(hashName);

    handleSort(r,h,hashName);

    try {
      String action = r.getAttribute("action");
      String key = r.getAttribute("key");
      String value = safeAdminText(r.getAttribute("value"));
      // An add needs both action=add and an add button value in the request.
      if ("add".equals(action) && r.mCurrent.get("add")!=null) {

        key = key.trim();
        if (key.length()>0) {
          try {            
            // parseInt only validates: the trimmed text, not the parsed number, is stored as the
            // key, so "007" and "7" become different keys.
            Integer.parseInt(key);
            h.put(key,value);
            ci.updateHashtable(hashName,h);        
            AdminLogger.addMessage(r,"field","Default field Priority value ["+key+":"+value+"] added");
          } catch (NumberFormatException e) { 
            r.mCurrent.put("errorMessage", "<b>Error: ID must be an integer</b>");
          }
        } else {
          r.mCurrent.put("errorMessage", "<b>Error: ID cannot be blank</b>");
        }
      }

    }
    catch (Exception e) {
      ExceptionHandler.handleException(e);
    }
    String existing = generateExisting(h,hashName,null,null,true,null);
    // The cast requires the Priority table to be a DropdownHashtable.
    DropdownHashtable dh = (DropdownHashtable)h;
    r.mCurrent.put("existing",existing.toString());
    r.mCurrent.put("menu",dh.getDropdown(""));
    int val = dh.getSortOrder();
    // The sort order number forms the attribute name; for example, order 2 sets sort2checked to
    // mark that choice.
    r.mCurrent.put("sort"+val+"checked"," checked");

  }
}
