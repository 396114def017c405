/*
 * Lets an admin turn the per-context event scheduling logger on or off and clear it, then shows
 * the current event queue and the logged text. Sessions without ADMIN get the error page instead.
 */
package com.other;

import java.util.Date;

public class AdminEventSchedulingLog implements Action {

    @Override
    public void process(Request req) {
        if (req.mLongTerm.get("ADMIN") != null) {
            AdminMenu.getAdminSelectMenu(req);
            int contextId = ContextManager.getContextId(req);

            if (req.mCurrent.get("submit") != null) {
                boolean enable = req.getCheckboxValue("enable");
                EventSchedulingLogger.getInstance(contextId).setEnabled(enable);
            }

			// The clear runs after any enable change, so a request that carries both first applies
			// the setting and then empties the log.
			if (req.mCurrent.get("clear") != null) {
				EventSchedulingLogger.getInstance(contextId).clear();
			}

			// The checkbox reflects the logger state after this request's changes.
			if (EventSchedulingLogger.getInstance(contextId).getEnabled()) {
				req.mCurrent.put("enableChecked", "CHECKED");
			}

            req.mCurrent.put(
				"exceptions",
				"Current Queue (as of " + new Date() + "):" + EventQueue.getInstance(contextId).printCurrentQueue() + "\n\nLog:\n" +
				EventSchedulingLogger.getInstance(contextId).getStackTrace());
        } else {
            req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
        }

    }
}
