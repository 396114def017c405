/*
 * Applies chosen notification settings to every user profile in the current context, for admins
 * only. Each setting has a "set..." flag that decides whether it is touched and a value field that
 * gives the new value; untouched settings keep their stored values. Each changed profile is stored
 * and re-added to the bug manager, and the number of successes is reported through errorString.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

public class BulkUpdateUsers extends GenericAdmin implements Action {
	/**
	 * Act on the form input
	 * @param r request
	 */
	public void process(Request r) {
		// Users without the ADMIN long-term entry get the error page, and no profile is read or
		// changed.
		if (r.mLongTerm.get("ADMIN")==null) {
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
			return;
		}

		// get data
		ConfigInfo ci = ContextManager.getConfigInfo(r);
		BugManager bm = ContextManager.getBugManager(r);

		// construct list of users in this context
		Hashtable h = ci.getHashtable(ConfigInfo.USERS);

		// only settings whose "set..." flag was submitted are changed on each stored profile
		if (r.mCurrent.get("update")!=null) {
			Enumeration e;
			int count = 0;
			// Keys of the context's USERS table name the profiles; a key whose profile lookup
			// returns null is skipped and not counted.
			for(e=h.keys(); e.hasMoreElements(); ) {
				UserProfile up = bm.getUserProfile((String) e.nextElement());

				if (up != null) {

					if (r.mCurrent.get("setPlaintext") != null) {
						// A present plaintext box sets type 2 and an absent one sets type 1. The
						// "2" fields do the same for the second settings object, es2.
						if (r.mCurrent.get("plaintext") != null) up.es1.type = 2;
						else up.es1.type = 1;
					}
					if (r.mCurrent.get("setPlaintext2") != null) {
						if (r.mCurrent.get("plaintext2") != null) up.es2.type = 2;
						else up.es2.type = 1;
					}
					if (r.mCurrent.get("setDisableNotificationHeader") != null)
						up.es1.showHeader=r.mCurrent.get("disableNotificationHeader")==null;
					if (r.mCurrent.get("setDisableNotificationHeader2") != null)
						up.es2.showHeader=r.mCurrent.get("disableNotificationHeader2")==null;
					if (r.mCurrent.get("setDisableNotificationLinks") != null)
						up.es1.showLinks=r.mCurrent.get("disableNotificationLinks")==null;
					if (r.mCurrent.get("setDisableNotificationLinks2") != null)
						up.es2.showLinks=r.mCurrent.get("disableNotificationLinks2")==null;
					if (r.mCurrent.get("setDisableNotificationDetails") != null)
						up.es1.showDetails=r.mCurrent.get("disableNotificationDetails")==null;
					if (r.mCurrent.get("setDisableNotificationDetails2") != null)
						up.es2.showDetails=r.mCurrent.get("disableNotificationDetails2")==null;
					if (r.mCurrent.get("setDisableNotificationHistory") != null)
						up.es1.showHistory=r.mCurrent.get("disableNotificationHistory")==null;
					if (r.mCurrent.get("setDisableNotificationHistory2") != null)
						up.es2.showHistory=r.mCurrent.get("disableNotificationHistory2")==null;
					if (r.mCurrent.get("setDisableSkipSubmitter")!=null)
						up.mDisableSkipSubmitter = r.mCurrent.get("disableSkipSubmitter") != null;
					if (r.mCurrent.get("setDisableSkipSubmitter2")!=null)
						up.mDisableSkipSubmitter2 = r.mCurrent.get("disableSkipSubmitter2") != null;

					// A failure storing or adding one user is handled and the loop goes on. count
					// only grows when both calls succeed.
					try {
						bm.storeUser(up);
						bm.addUserProfile(up);
						count++;
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
					}
				}
			}

			// Reports how many profiles were saved, including profiles whose settings did not
			// change.
			r.mCurrent.put("errorString","<br><br><span style=\"color: red;\">Updated "+count+" User Profile(s)</span><br><br>");
		}
	}

}
