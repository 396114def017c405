package com.other;

import java.util.Vector;

public class GroupDropdownHashtable extends DropdownHashtable
{
	private int mContextId = -1;
	public GroupDropdownHashtable(int contextId)
	{
		super();
		mContextId = contextId;
	}

	// Private so that no instance is created without a context id
	private GroupDropdownHashtable()
	{}

	public String getDropdown(String in, Vector ids, Vector set) {
		// Unknown or null group names fall back to the master group's dropdown; "gdhOverride" is
		// passed through even though it is no group.
		if (in == null || (!in.equals("gdhOverride")  && ContextManager.getBugManager(mContextId).getGroup(in) == null))
			in = Group.MASTERGROUP;
		return super.getDropdown(in, ids, set) ;
	}
}
