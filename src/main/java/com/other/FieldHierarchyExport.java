/*
 * Admin-only: turns the chosen parent and child field numbers into display titles and stores them
 * in the request as parentName and childName. Numbers below 100 are built-in fields titled from
 * MainMenu.mTitleTable, and 100 and above are user fields. Non-admins get the error page.
 */
package com.other;

public class FieldHierarchyExport implements Action {


    public void process(Request aR) {
        if (aR.mLongTerm.get("ADMIN") == null) {
            aR.mCurrent.put("page", "com.other.error");
            aR.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }

        putFieldNames(aR);
    }

    public static void putFieldNames(Request aR) {

        // Both numbers come from request strings, so a missing or non-numeric value makes the
        // Integer constructor throw NumberFormatException.
        Integer vChild = new Integer((String)aR.mCurrent.get("child"));
        Integer vParent = new Integer((String)aR.mCurrent.get("parent"));

        // This is checked before any lookup, so a matching pair never reaches the title tables.
        if (vChild.equals(vParent)) {
            aR.mCurrent.put("page", "com.other.error");
            aR.mCurrent.put("errorMessage", "Cannot select parent and child with the same fields.  Press back and select new values.");
            return;
        }

        ConfigInfo vCi = ContextManager.getConfigInfo(aR);
        BugManager vBM = ContextManager.getBugManager(aR);

        String vParentIdentifier = "";
        Object vParentHash = null;
        String vParentTitle = "";

        if (vParent.intValue() < 100) {
            vParentTitle = (String)MainMenu.mTitleTable.get(vParent);
        } else {
            // User fields are numbered with an offset of 100, so parent 105 reads user field 5.
            UserField vParentField = vBM.getField(vParent.intValue()-100);
            vParentTitle = vParentField.mName;
        }

        aR.mCurrent.put("parentName", vParentTitle);

        String vChildIdentifier = "";
        Object vChildHash = null;
        String vChildTitle = "";
        if (vChild.intValue() < 100) {
            vChildTitle = (String)MainMenu.mTitleTable.get(vChild);
        } else {
            UserField vChildField = vBM.getField(vChild.intValue()-100);
            vChildTitle = vChildField.mName;
        }

        aR.mCurrent.put("childName", vChildTitle);

    }
}
