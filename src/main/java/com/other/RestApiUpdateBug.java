/*
 * Applies a REST update to one existing bug by replaying it through the normal submit path. It
 * checks the caller's identity against the session login, then resolves the bug ID, either numeric
 * or through a unique ID, and loads the bug. It enforces read-only, security-filter and Cardigan
 * permissions before anything is written. It then fills a fresh Request with the bug's current
 * values, lays the caller's fields over them and hands it to SubmitBug. The errorMessage left by
 * SubmitBug decides whether a JSON OK response or an error is sent.
 */
package com.other;

import java.util.Enumeration;
import java.util.Vector;

public class RestApiUpdateBug implements Action {
    public void process(Request req) {
        // Determine the login to record the update under.
        if (req.mCurrent.get("loginid") != null)
            req.mCurrent.put("mEnteredBy", req.mCurrent.get("loginid"));
        // A caller may only act as the login held in the session. Because "loginid" overwrites
        // "mEnteredBy" above, it takes precedence. A null mEnteredBy skips this check and falls
        // through to the generic "SOAP Request" login.
        if (req.mCurrent.get("mEnteredBy") != null && !req.mCurrent.get("mEnteredBy").equals(req.mLongTerm.get("login"))) {
            // only the login the caller authenticated as
            RestHandler.sendError(req, "<SUB sWarnNoPermission>");
            return;
        }
        if (req.mCurrent.get("mEnteredBy") != null) {
            req.mCurrent.put("login", req.mCurrent.get("mEnteredBy"));
        } else {
            req.mCurrent.put("login", "SOAP Request");
        }
    
		SoapHandler.userfieldNamesToInts(req);
        // The "mCurrent..." aliases are copied onto the field names that SubmitBug reads, so
        // either spelling from the caller updates the same field.
        if (req.mCurrent.get("mCurrentStatus") != null)
            req.mCurrent.put("mStatus", req.mCurrent.get("mCurrentStatus"));
        if (req.mCurrent.get("mCurrentAssignedTo") != null)
            req.mCurrent.put("mAssignedTo", req.mCurrent.get("mCurrentAssignedTo"));

        BugManager bm = ContextManager.getBugManager(req);
        UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
        // An absent or empty mId stops here, before any lookup, so the later toString calls on it
        // cannot see null.
        if (req.mCurrent.get("mId") == null || req.mCurrent.get("mId").toString().length() == 0) {
            RestHandler.sendError(req, "Command updateBug requires a Bug ID.");
            return;
        }
        String id = req.mCurrent.get("mId").toString();
        
		// Check if id is a number.
		try {
			// A non-numeric ID is treated as a unique ID and replaced by the numeric ID it maps
			// to. If the lookup hands back the same string, the parse below fails and the caller
			// gets the "does not exist" error.
			Long.parseLong(id);
		} catch (Exception exIgnore) {
			// Try to get the ID corresponding to this unique ID.
			String newId = com.other.ModifyBug.getIdByUniqueId(id, bm.mContextId);
			if (!newId.equals(id)) {
				id = newId;
			}
		}
		
        // Get the bug data from the database.
        BugStruct bs;
        try {
            bs = bm.getFullBug(Long.parseLong(id));
        } catch (SelroriaDataAccessException adae) {
            ExceptionHandler.handleException(adae);
            RestHandler.sendError(req, bm.getDataAccessError());
            return;        
        } catch (Exception e) {
            RestHandler.sendError(req, "Bug ID " + req.mCurrent.get("mId") + " does not exist.");
            return;
        }

        // Check permissions.
        String readonly = req.getAttribute("READONLY");
        if (readonly != null && readonly.equals("1")) {
            RestHandler.sendError(req, "<SUB sWarnNoPermission>");
            return;
        }
        Vector secFilters = (Vector) req.mLongTerm.get("SECFILTER");
        if (secFilters != null && !FilterStruct.checkSecurityBypass(req, bs) && !FilterStruct.bugPassesFilters(secFilters, bs, req)) {
            if ("com.other.SubmitBug".equals(req.getAttribute("origPage")) && req.getAttribute("mId").equals("" + bs.mId)) {
				RestHandler.sendError(req, "<SUB sWarnNoPermission>");
				return;
			}
            RestHandler.sendError(req, "<SUB sWarnNoPermission>");
            return;
        }
        // Check Cardigan permissions.
        if (!CardiganGroupings.checkCardiganPermissions(req, bs)) {
            RestHandler.sendError(req, "<SUB sWarnNoPermission>");
            return;
        }
        
        // Get current information for the bug.
        Request oldDetails = new Request();
        oldDetails.mLongTerm.put("CONTEXT", new Integer(bm.mContextId));
        HttpHandler.populateObject(oldDetails.mCurrent, "", bs, up);
        ModifyBug.tweakBug(oldDetails, "", bs);
        oldDetails.mCurrent.put("mSubject", bs.mSubject);

        // Add the updated data.
        Enumeration e = req.mCurrent.keys();
        // Caller fields overwrite the stored values key by key, so only the supplied fields
        // change.
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            oldDetails.mCurrent.put(o.toString(), req.mCurrent.get(o));
        }
        
        // Set required system settings.
        oldDetails.mCurrent.put("mId", id);
        // The submit runs under a new profile initialised for the entered-by login, or for the
        // "RESTAPI request" label, not under the session's own profile.
        UserProfile new_up = new UserProfile(bm.mContextId);
        if (req.mCurrent.get("mEnteredBy") != null)
            new_up.init((String) req.mCurrent.get("mEnteredBy"));
        else
            new_up.init("RESTAPI request");
        oldDetails.mLongTerm.put("userProfile", new_up);
        oldDetails.mLongTerm.put("SOAP", "RESTAPI call");
        oldDetails.mCurrent.put("RESTAPI UPDATE", "1");
        
        SubmitBug sb = new SubmitBug();
        sb.process(oldDetails);
        
        String errorMessage = (String) oldDetails.mCurrent.get("errorMessage");
        // A null errorMessage, or one containing "UpdatedBugs", counts as success. Any other text
        // is returned as the error, while the success message quotes the caller's original mId.
        if (errorMessage == null || errorMessage.indexOf("UpdatedBugs") >= 0) {
			// No error.
			RestHandler.sendResponse(req, "{\"status\":\"OK\",\"message\":\"" + req.mCurrent.get("mId") + " has been updated.\"}");
		} else
			RestHandler.sendError(req, (String) oldDetails.mCurrent.get("errorMessage"));
    }
}
