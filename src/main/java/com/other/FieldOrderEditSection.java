/*
 * Admin-only editor for one section name in the FIELDORDER table, addressed by the request's key.
 * Cancel and submit both chain back to AdminFieldOrder. Any other request only loads the stored
 * name into the form.
 */
package com.other;

public class FieldOrderEditSection implements Action {


    public void process(Request aR) {
        if(aR.mLongTerm.get("ADMIN") == null) {
            aR.mCurrent.put("page", "com.other.error");
            aR.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }

        // Removing key and cancel before chaining means AdminFieldOrder receives neither of them.
        if(aR.mCurrent.get("cancel") != null) {
            aR.mCurrent.remove("key");
            aR.mCurrent.remove("cancel");
            aR.mCurrent.put("page", "com.other.AdminFieldOrder");
            HttpHandler.getInstance().processChain(aR);
            return;
        }


        ConfigInfo vCI = ContextManager.getConfigInfo(aR);

        DropdownHashtable vFieldOrderHashtable = (DropdownHashtable)vCI.getHashtable(ConfigInfo.FIELDORDER);

        String vKey = (String)aR.mCurrent.get("key");

        if(aR.mCurrent.get("submit") != null) {
            String vValue = (String)aR.mCurrent.get("sectionName");
            // A missing section name is stored as an empty string, not null.
            if (vValue == null) {
               vValue = "";
            }

            // The request gets the escaped name for display, while the table stores the unescaped
            // value.
            aR.mCurrent.put("sectionName", ModifyBug.escapeHTML(vValue));
            
            vFieldOrderHashtable.put(vKey, vValue);
            // The table was already changed in memory before this save, and a failed save is
            // handled without stopping the return to AdminFieldOrder.
            try {
                vCI.updateHashtable(ConfigInfo.FIELDORDER, vFieldOrderHashtable);
	        } catch (Exception vE) {
	    		ExceptionHandler.handleException(vE);
			}
            aR.mCurrent.put("page", "com.other.AdminFieldOrder");
            HttpHandler.getInstance().processChain(aR);
        } else {
            // An unknown key yields null as the section name.
            String vValue = (String)vFieldOrderHashtable.get(vKey);
            aR.mCurrent.put("sectionName", vValue);
        }
    }
}
