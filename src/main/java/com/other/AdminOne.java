package com.other;

import java.util.Hashtable;

/**
 * Creates, edits, and removes values from a field that uses a drop down box.
 */
public class AdminOne extends GenericAdmin implements Action {

  /**
   * Keys are category names. Each value is appended to "<SUB sColumn", so STATUS gives "<SUB
   * sColumnStatus>".
   */
  public static Hashtable mDisplayNames = new Hashtable();

  static {
    mDisplayNames.put(ConfigInfo.PROJECT, "Project");
    mDisplayNames.put(ConfigInfo.AREA, "Area");
    mDisplayNames.put(ConfigInfo.STATUS, "Status");
    mDisplayNames.put(ConfigInfo.ENV, "Environment");
  }

  //Callback method for deleting a value from Project, Area, Status and Environment drop down box
  public void deleteConfirmationCallback(Request r, String key) {

    //Add to alert message  
    String hashName = r.getAttribute("category");
    AdminLogger.addMessage(r, "field", "Default field - " + hashName + " value [" + key + "] deleted");
  }

  public void process(Request r) {
    if (r.mLongTerm.get("ADMIN") == null) {
      r.mCurrent.put("page","com.other.error");
      r.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
      return;
    }

    AdminMenu.getAdminSelectMenu(r);

    //Gets the field category
    String hashName = r.getAttribute("category");
    r.mCurrent.put("Category","<SUB sColumn" + mDisplayNames.get(hashName) + ">");

    // Only these four categories get the edit form. Any other category gets just the menu and the
    // label.
    if (hashName.equals(ConfigInfo.PROJECT) || hashName.equals(ConfigInfo.ENV) || hashName.equals(ConfigInfo.AREA) || hashName.equals(ConfigInfo.STATUS)) {
      ConfigInfo ci = ContextManager.getConfigInfo(r);

      Hashtable h = ci.getHashtable(hashName);

      handleSort(r,h,hashName);

      String existing = null;
      try {
        String action = r.getAttribute("action");
        String key = safeAdminText(r.getAttribute("key"));
        // Adding requires both action=add and an "add" field. The key is trimmed and blank entries
        // are rejected. Each value is stored as its own key, so adding a duplicate overwrites the
        // existing entry.
        if ("add".equals(action) && r.mCurrent.get("add") != null) {
          key = key.trim();
          if (key.length() > 0) {
            //Add the value to the hashtable
            h.put(key,key);
            ci.updateHashtable(hashName, h);
            //Send alert message
            AdminLogger.addMessage(r, "field", "Default field - " + hashName + " value [" + key + "] added");
          } else {
            r.mCurrent.put("errorMessage", "<b>Error: Entry cannot be blank</b>");
          }
        }
      } catch (Exception e) {
        ExceptionHandler.handleException(e);
      }

      // This is built after any add, so a newly added value already appears in the list.
      existing = generateExisting(h, hashName);

      //Displays existing value on admin page
      r.mCurrent.put("existing", existing.toString());

      //If on status, add text explaining status instructions
      if (hashName.equals("status")) {
        r.mCurrent.put("notes", "<SUB sStatusNotes>");
      }
      //If on project, add text explaining project instructions
      if (hashName.equals("project")) {
        r.mCurrent.put("notes", "<SUB sProjectNotes>");
      }

      //Cast hashtable to DropdownHashtable
      DropdownHashtable dh = (DropdownHashtable)h;

      r.mCurrent.put("menu", dh.getDropdown(""));

      // The sort order selects which option is checked: an order of 2 sets "sort2checked".
      int val = dh.getSortOrder();

      r.mCurrent.put("sort" + val + "checked", " checked");
    }
  }
}
