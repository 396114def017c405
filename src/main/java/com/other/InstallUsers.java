/*
 * Runs the user administration action on the master group, then sets the page to the install flow
 * with step two in bold.
 */
package com.other;


public class InstallUsers implements Action {
	public InstallUsers() {
	}

	public void process(Request request) {

		AdminUsers admin = new AdminUsers();
		// Stored before delegating, so the shared request already holds the master group when
		// AdminUsers processes it.
		request.mLongTerm.put("group",ContextManager.getBugManager(request).getGroup(Group.MASTERGROUP));
		admin.process(request);

		// Set after delegation, so it replaces any page value the admin action left in mCurrent.
		request.mCurrent.put("page","com.other.InstallUsers");
		request.mCurrent.put("STEP2","<b>");
		request.mCurrent.put("STEP2END","</b>");
	}

}
