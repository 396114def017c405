/*
 * An ordered option list for project groups that replaces a null or unknown selection with the
 * master group before building select options.
 */
package com.other;

import java.util.Vector;

public class ProjectGroupResolver extends OrderedHashtable {

	private int mContextId = -1;

	public ProjectGroupResolver(int contextId) {
		mContextId = contextId;
	}

	@SuppressWarnings("unused")
	private ProjectGroupResolver() {
	}

	public String getOptionsHtmlSelected(String selected, Vector customGroups, Vector customGroupNames) {

		//verify that selected is valid, otherwise defualt to Group.MASTERGROUP
		if (selected == null || (!selected.equals("gdhOverride") && (ContextManager.getBugManager(mContextId).getGroup(selected) == null))) {
			// Only "gdhOverride" bypasses the group lookup and is kept as given.
			selected = Group.MASTERGROUP;
		}

		return super.getOptionsHtmlSelected(selected, customGroups, customGroupNames);
	}

}
