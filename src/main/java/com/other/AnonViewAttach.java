/*
 * Serves an attachment to anonymous users only when ENABLEBUGQUERY is configured: it stores a
 * FilterStruct for this context as SECFILTER in the long-term map, then delegates to
 * ViewAttachment.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class AnonViewAttach
    implements Action, SecurityOverride {
    public void process(Request req) {
        // Configuration info
        Hashtable h = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.
            ANON);
        if (h.get("ENABLEBUGQUERY") == null) {
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }

        // Add security filter
        Vector v = new Vector();
        v.addElement(new FilterStruct(ContextManager.getContextId(req)));
        req.mLongTerm.put("SECFILTER", v);

        // Do normal view attachment
        new ViewAttachment().process(req);
    }
}
