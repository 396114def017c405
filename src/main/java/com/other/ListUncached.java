/*
 * Admin-only page that lists every bug held without its history (mBugHistory null), loads each one
 * fully and renders links with sizes through the custom-page template.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

public class ListUncached implements Action {

    public ListUncached() {
    }

    public void process(Request req) {
        // Non-admin requests are sent to the error page with a no-permission message.
        if (req.mLongTerm.get("ADMIN") == null) {
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
        
        BugManager bm = ContextManager.getBugManager(req);
        Hashtable bugs = bm.getBugList();
        
        StringBuffer ret = new StringBuffer();
        ret.append("Cache size: " + ContextManager.getGlobalProperties(req).get("cacheSize") + "<br>");
        Enumeration e = bugs.elements();
        while (e.hasMoreElements()) {
            BugStruct bs = (BugStruct)e.nextElement();
            
            // Bugs whose history is already in memory are skipped.
            if (bs.mBugHistory != null)
                continue;
            
            try {
                // If the full load fails, the summary record is still listed.
                bs = bm.getFullBug(bs.mId);
            }
            catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
            
            // The <SUB URLADD> marker is left in the HTML for the page template.
            ret.append("<br><a href=\"<SUB URLADD>&page=com.other.ViewBug&bugid=" + bs.mId + "\">" + bs.mUniqueProjectId + "</a>" + 
                    " (" + bs.getBugSize() + ")");
        }
        
        req.mCurrent.put("page", "com.other.CustomPage");
        req.mCurrent.put("CUSTOMHTML", ret.toString() + "<br><br>");        
    }
}
