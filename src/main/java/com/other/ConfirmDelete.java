/*
 * Handles a delete confirmation step whose state is kept in long-term request entries prefixed
 * "CD-". It first checks the project and user group admin permissions, then sets the confirmation
 * message. When the request carries "confirmed-delete" or "cancel", it forwards to the stored
 * page, turns a confirmation into either a reset or a delete action on the stored keys, clears the
 * stored state, and continues the processing chain.
 */
package com.other;

import java.util.Properties;
import java.util.Vector;

/**
 * class to handle a confirm delete form.
 */ 

public class ConfirmDelete implements Action{
	public void process(Request req){
// check project and user group permissions
		Properties props = ContextManager.getGlobalProperties(req);
		String permission = (String)props.get("adminProjectPermission");
		if (permission != null){
			String login = req.getAttribute("login");
			Vector groups = (Vector) req.mLongTerm.get("group");
			// The project permission counts only if it equals the login or one of the user's
			// groups; otherwise it is dropped.
			if (!login.equals(permission)  &&  (groups == null || !groups.contains(permission))){
				permission = null;
			}
		}
		Vector userGroupPermission = AdminListFieldMenu.checkSpecialAdminPermission( req, "adminUserGroupPermission" );
		// Denied only when every route fails: no user group permission, no project permission, no
		// ADMIN entry and no ADMIN test spec type.
		if (userGroupPermission.isEmpty() && permission == null && req.mLongTerm.get("ADMIN") == null && !"ADMIN".equals(req.mLongTerm.get("TESTSPEC_TYPE")))
		{
			req.mCurrent.put("page", "com.other.error" );
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		
		// Kept long-term so that the all-tracks flag survives until the user confirms.
		if(req.mCurrent.get("deleteAll") != null)req.mLongTerm.put("CD-deleteAll", "1");
		if(req.mLongTerm.get("CD-fieldname") != null){
			req.mCurrent.put("key", req.mLongTerm.get("CD-fieldname"));
			req.mLongTerm.remove("CD-fieldname");
		}
		if(req.mLongTerm.get("CD-message") != null){
			req.mCurrent.put("confirmMessage", req.mLongTerm.get("CD-message"));
			req.mLongTerm.remove("CD-message");
		}
		else{
			String mess = "<SUB sConfirmDeleteAreYouSure>";
			if(req.mLongTerm.get("CD-deleteAll") != null)mess = "[<SUB sDeleteInAllTracks>]<p>" + mess;
			req.mCurrent.put("confirmMessage", mess);
		}
		// Cancel also forwards and clears the state, but sets no action. Without either parameter,
		// only the message is set and the chain is not continued.
		if(req.mCurrent.get("confirmed-delete") != null || req.mCurrent.get("cancel") != null){
			if(req.mLongTerm.get("CD-deleteAll") != null){
				req.mCurrent.put("deleteAll", "1");
				req.mLongTerm.remove("CD-deleteAll");
			}
			// The alternate forward page, when present, replaces the default one.
			req.mCurrent.put("page", req.mLongTerm.get("CD-forwardpage"));
			if( req.mLongTerm.get("CD-otherForwardPage") != null )
				req.mCurrent.put( "page", req.mLongTerm.get("CD-otherForwardPage") );
			if(req.mLongTerm.get("CD-category") != null){
				req.mCurrent.put("category", req.mLongTerm.get("CD-category"));
			}
			// A stored reset flag takes the place of the delete action and its keys.
			if(req.mCurrent.get("confirmed-delete") != null){
				if(req.mLongTerm.get("CD-reset") != null){
					req.mCurrent.put("reset", "1");
					req.mLongTerm.remove("CD-reset");
				}else{
					req.mCurrent.put("key", req.mLongTerm.get("CD-key"));
					if(req.mLongTerm.get("CD-key2") != null)req.mCurrent.put("key2", req.mLongTerm.get("CD-key2"));
					req.mCurrent.put("action", "delete");
				}				
			}
			// Cleared on both confirm and cancel so the next confirmation starts fresh.
			req.mLongTerm.remove("CD-forwardpage");
			req.mLongTerm.remove("CD-otherForwardPage");
			req.mLongTerm.remove("CD-key");
			req.mLongTerm.remove("CD-key2");
			req.mLongTerm.remove("CD-category");
			req.mLongTerm.remove("CD-reset");
			HttpHandler.getInstance().processChain( req );
		}
	}
}
