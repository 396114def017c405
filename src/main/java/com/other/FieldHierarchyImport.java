/*
 * Admin-only import page that shares the export's parent and child title lookup, then passes
 * returnPage on with HTML reserved characters converted.
 */
package com.other;

public class FieldHierarchyImport implements Action {
  public void process(Request aR) {
    if(aR.mLongTerm.get("ADMIN") == null) {
      aR.mCurrent.put("page", "com.other.error");
      aR.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
      return;
    }

    FieldHierarchyExport.putFieldNames(aR);
    aR.mCurrent.put("returnPage", GenericAdmin.convertHtmlReserved(aR.getAttribute("returnPage")));
  }
}
