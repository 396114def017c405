/*
 * Holds one user group's settings: its id and name, the project and group names it may see,
 * permission flags, an optional security filter, and owner and parent data. decodeGroupInfo and
 * encodeGroupInfo read and write the same line-based layout, so text written by one can be read
 * back by the other. The static helpers take vectors of groups or group names for a request and
 * combine their settings. When project or group sets are merged, a null from any one member makes
 * the merged result null. mContextId must be set before decoding, because a decoded filter is
 * built with it.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Group
{
	/**
	 * Project names from the first bracketed block of the text form; duplicates are kept as read.
	 */
	public Vector mProjectList = new Vector();
	/**
	 * Group names from the second bracketed block; decodeGroupInfo skips a name that is already
	 * present.
	 */
	public Vector mGroupList = new Vector();
	public String mGroupName = null;
	public int mGroupId = -1;
	public int mContextId = -1;

	/**
	 * Id given to the group built by getMasterGroup; getProjectSet, getGroupSet and
	 * getUserSetForGroups return null for a group with this id.
	 */
	public static int DEFAULTID = -1;
	public static int NOGROUPID = -2;
	public static int WFSHOWID = -3;
	public static String MASTERGROUP = "Master List";
	public static String NOGROUP = "XXXNOGROUPXXX";


	public static Group getNoGroup () {
		Group g = new Group();
		g.mGroupId = Group.NOGROUPID;
		g.mGroupName = Group.NOGROUP;
		return g;
	}
	public static Group getMasterGroup () {
		Group g = new Group();
		g.mGroupId = Group.DEFAULTID;
		g.mGroupName = Group.MASTERGROUP;
		return g;
	}

	public boolean mCanSeeInternal = true;
	public boolean mShowGroupInNotifyList = true;
	public boolean mCreateUserFromLoginPage = false;
	/**
	 * Optional filter, decoded after a "Filter: " line. When it is set and
	 * mSecurityFilterUsesProjectsVisible is false, its project list takes the place of
	 * mProjectList in getProjectSet.
	 */
	public FilterStruct mFilter = null;
	public boolean mSecurityFilterUsesProjectsVisible = false;
	public boolean mNoProjectsVisible = false;
	public boolean mCannotCreateNew = false;
	public boolean mDisableDashboard = false;
	public boolean mNormalBulkUpdate = false;
	public boolean mReadonly = false;
	public boolean mSecurityBypassAssignedTo = false;
	public boolean mSecurityBypassEnteredBy = false;
	public boolean mSecurityBypassNotifyList = false;
	public boolean mSecurityBypassAssignedToGroup = false;
	public boolean mSecurityBypassEnteredByGroup = false;
	public boolean mDisableUserInfo = false;
	public boolean mDisableEmailPrefs = false;
	public boolean mDisableUserPrefs = false;
	public boolean mDisableColPrefs = false;

	/**
	 * Written out only when above zero, so neither the default of -1 nor zero is ever stored.
	 */
	public int mParentId = -1;
	public String mGroupOwner = null;
	public String mGroupParent = null;
	public boolean mGroupPermOnly = false;


	public Vector mTestSpecProjectList = new Vector();

	public Group ()
	{
	}

	public void decodeGroupInfo (BufferedReader br) throws IOException
	{
		mGroupId = (new Integer (br.readLine())).intValue();
		mGroupName = br.readLine();
		// Skips the opening "[" of the project block.
		br.readLine();

		//collect project names
		String line;
		line = br.readLine ();
		while (line != null && !line.equals ("]") )
		{
			mProjectList.addElement (line);
			line = br.readLine();
		}
		// Skips the opening "[" of the group block; the group loop then starts on the following
		// line.
		br.readLine();
		line = br.readLine();
		while (line != null && !line.equals ("]") )
		{
			if (! mGroupList.contains(line))
			{
				mGroupList.addElement (line);
			}
			line = br.readLine();
		}


		// Remaining lines are keyed values and flags, read until end of input; a line that matches
		// no test, such as the blank line before "Filter: start", is ignored. Flags are matched by
		// substring, so SecurityBypassAssignedToGroup and SecurityBypassEnteredByGroup are tested
		// before the shorter names they contain. In the other order the longer lines would set the
		// wrong flag.
		while ((line = br.readLine()) != null)
		{
			if (line.indexOf("GroupOwner: ") == 0) {
				mGroupOwner = line.substring(12);
			} else if (line.indexOf("GroupParent: ") == 0) {
				mGroupParent = line.substring(13);
			} else if (line.indexOf("TestSpecProjectList: ") == 0) {
				mTestSpecProjectList.addElement( line.substring(21) );
			} else if (line.indexOf("ParentId: ") >= 0) {
				mParentId = (new Integer (line.substring(10))).intValue();
			}
			else if (line.indexOf("CanSeeInternalFalse") >= 0)
				mCanSeeInternal = false;
			else if (line.indexOf("ShowGroupInNotifyListFalse") >= 0)
				mShowGroupInNotifyList = false;
			else if (line.indexOf("CreateUserFromLoginPage") >= 0)
				mCreateUserFromLoginPage = true;
			else if (line.indexOf("CannotCreateNew") >= 0)
				mCannotCreateNew = true;
			else if (line.indexOf("DisableDashboard") >= 0)
				mDisableDashboard = true;
			else if (line.indexOf("NormalBulkUpdate") >= 0)
				mNormalBulkUpdate = true;
			else if (line.indexOf("Readonly") >= 0)
				mReadonly = true;
			else if (line.indexOf("NoProjectsVisible") >= 0)
				mNoProjectsVisible = true;
			else if (line.indexOf("SecurityFilterUsesProjectsVisible") >= 0)
				mSecurityFilterUsesProjectsVisible = true;
			else if (line.indexOf("SecurityBypassAssignedToGroup") >= 0)
				mSecurityBypassAssignedToGroup = true;
			else if (line.indexOf("SecurityBypassEnteredByGroup") >= 0)
				mSecurityBypassEnteredByGroup = true;
			else if (line.indexOf("SecurityBypassAssignedTo") >= 0)
				mSecurityBypassAssignedTo = true;
			else if (line.indexOf("SecurityBypassEnteredBy") >= 0)
				mSecurityBypassEnteredBy = true;
			else if (line.indexOf("SecurityBypassNotifyList") >= 0)
				mSecurityBypassNotifyList = true;
			else if (line.indexOf("DisableUserPrefs") >= 0)
				mDisableUserPrefs = true;
			else if (line.indexOf("DisableUserInfo") >= 0)
				mDisableUserInfo = true;
			else if (line.indexOf("DisableColPrefs") >= 0)
				mDisableColPrefs = true;
			else if (line.indexOf("DisableEmailPrefs") >= 0)
				mDisableEmailPrefs = true;
			else if (line.indexOf("Filter: ") == 0) {
				// Built with this group's mContextId; the filter then reads its own lines from the
				// same reader.
				mFilter = new FilterStruct(mContextId);
				mFilter.decodeFltInfo (br);
			}
		}
	}

	/**
	 * Writes the id, the name, the bracketed project and group blocks, one line per flag, then the
	 * filter, owner, parent, parent id and test-spec projects, each line ending in CRLF. A flag is
	 * written only when it differs from its field default, and decodeGroupInfo starts from those
	 * defaults, so every flag is restored on reading.
	 */
	public String encodeGroupInfo () throws IOException
	{
		StringBuffer ret = new StringBuffer();
		ret.append ( mGroupId + "\r\n");
		ret.append ( mGroupName + "\r\n[\r\n");
		for (int c = 0; c < mProjectList.size(); c++) {
			ret.append (  mProjectList.elementAt(c) + "\r\n");
		}
		ret.append ( "]\r\n[\r\n");
		for (int c = 0; c < mGroupList.size(); c++) {
			ret.append (  mGroupList.elementAt(c) + "\r\n");
		}
		ret.append ( "]\r\n");

		if (!mCanSeeInternal)
			ret.append ("CanSeeInternalFalse\r\n");
		if (!mShowGroupInNotifyList)
			ret.append ("ShowGroupInNotifyListFalse\r\n");
		if (mCreateUserFromLoginPage)
			ret.append ("CreateUserFromLoginPage\r\n");
		if (mCannotCreateNew)
			ret.append ("CannotCreateNew\r\n");
		if (mDisableDashboard)
			ret.append ("DisableDashboard\r\n");
		if (mNormalBulkUpdate)
			ret.append ("NormalBulkUpdate\r\n");
		if (mReadonly)
			ret.append ("Readonly\r\n");
		if (mNoProjectsVisible)
			ret.append ("NoProjectsVisible\r\n");
		if (mSecurityFilterUsesProjectsVisible)
			ret.append ("SecurityFilterUsesProjectsVisible\r\n");
		if (mSecurityBypassAssignedTo)
			ret.append ("SecurityBypassAssignedTo\r\n");
		if (mSecurityBypassEnteredBy)
			ret.append ("SecurityBypassEnteredBy\r\n");
		if (mSecurityBypassNotifyList)
			ret.append ("SecurityBypassNotifyList\r\n");
		if (mSecurityBypassAssignedToGroup)
			ret.append ("SecurityBypassAssignedToGroup\r\n");
		if (mSecurityBypassEnteredByGroup)
			ret.append ("SecurityBypassEnteredByGroup\r\n");
		if (mDisableUserPrefs)
			ret.append ("DisableUserPrefs\r\n");
		if (mDisableUserInfo)
			ret.append ("DisableUserInfo\r\n");
		if (mDisableColPrefs)
			ret.append ("DisableColPrefs\r\n");
		if (mDisableEmailPrefs)
			ret.append ("DisableEmailPrefs\r\n");

		if (mFilter != null) {
			// The leading newline gives an empty line on reading, which decodeGroupInfo passes
			// over before it reaches "Filter: start".
			ret.append ("\nFilter: start\r\n");
			ret.append (mFilter.encodeFltInfo());
			ret.append ("<-- BREAK -- filter ends -->\r\n");
		}
		if (mGroupOwner != null) {
			ret.append ("GroupOwner: "+mGroupOwner+"\r\n");
		}
		if (mGroupParent != null) {
			ret.append ("GroupParent: "+mGroupParent+"\r\n");
		}
		if (mParentId > 0) {
			ret.append ("ParentId: "+mParentId+"\r\n");
		}
		if (mTestSpecProjectList != null) {
			Enumeration e = mTestSpecProjectList.elements();
			while (e.hasMoreElements()) {
				ret.append ("TestSpecProjectList: "+(e.nextElement())+"\r\n");
			}
		}

		return ret.toString();
	}

	/**
	 * Merges the project sets of the given groups without duplicates, keeping first-seen order. If
	 * any group's getProjectSet is null, null is returned at once. A group with NoProjectsVisible
	 * adds nothing, and an empty input gives an empty vector.
	 */
	public static Vector getProjectSetForGroups (Vector groups)
	{
		Vector visible = new Vector ();
		Enumeration e = groups.elements();
		Group g;
		while (e.hasMoreElements()) {
			g = (Group)e.nextElement();
			Vector toAdd = g.getProjectSet();
			if (toAdd == null) {
				return null;
			} else {
				Enumeration projects = toAdd.elements();
				Object obj;
				while (projects.hasMoreElements()) {
					obj = projects.nextElement();
					if (!visible.contains(obj)) {
						visible.addElement(obj);
					}
				}
			}
		}
		return visible;
	}

	/**
	 * NoProjectsVisible gives an empty vector. Otherwise a filter supplies the projects unless the
	 * projects-visible option is on, and an empty filter project list becomes null. Without such a
	 * filter, the master group or an empty mProjectList gives null, and any other list is returned
	 * as a copy.
	 */
	public Vector getProjectSet ()
	{
		if (mNoProjectsVisible) {
			return new Vector();
		}

		if ((mFilter != null) && !mSecurityFilterUsesProjectsVisible) {
			if (mFilter.mProject != null && mFilter.mProject.isEmpty()) {
				return null;
			}
			return mFilter.mProject;
		} else {
			if (Group.DEFAULTID == mGroupId)
				return null;
			if (mProjectList == null || mProjectList.size() == 0)
				return null;
			@SuppressWarnings("unchecked")
			Vector<String> v = (Vector<String>) mProjectList.clone();
			return v;
		}
	}

	/**
	 * With PASSIT on, a hookup computes the set and leaves it in req.mCurrent under
	 * "PassitGroupSet". Otherwise any master group among the inputs gives null. In all other cases
	 * the users of the groups are returned, with the request's login added if it is not already in
	 * the set.
	 */
	public static Vector getUserSetForGroups(Vector groups, Request req) {
		if (ServerConstants.PASSIT) {
			HookupManager.getInstance().callHookup("com.other.Group.getUserSetForGroups", req, groups);
			return (Vector)req.mCurrent.get("PassitGroupSet");
		} else {

			Enumeration e = groups.elements();
			Group g;
			while (e.hasMoreElements()) {
				g = (Group)e.nextElement();
				if (g.mGroupId == Group.DEFAULTID)
					return null;
			}
			Vector v = ContextManager.getBugManager(req).getUsersForGroups(groups);
			if (!v.contains(req.getAttribute("login")))
				v.addElement(req.getAttribute("login"));
			return v;
		}
	}

	/**
	 * Starts from the group names in the request's long-term data. When their merged group set is
	 * null, every configured group shown in the notify list is returned. Otherwise only the merged
	 * names whose groups are shown in the notify list are returned.
	 */
	public static Vector getVisibleGroupNames (Request req) {

		Vector groupNames = (Vector) req.mLongTerm.get("group");
		BugManager bm = ContextManager.getBugManager(req);
		Vector groups = bm.getGroups(groupNames);

		Vector visibleGroupNames = Group.getGroupSetForGroups(groups);

		if (visibleGroupNames == null) {

			visibleGroupNames = new Vector();

			// Walks the names in the config GROUPS table; names that BugManager cannot resolve are
			// skipped.
			Enumeration allGroupNames = ContextManager.getConfigInfo(req).getHashtable (ConfigInfo.GROUPS).keys();
			while (allGroupNames.hasMoreElements()) {
				String groupName = (String) allGroupNames.nextElement();
				Group grp = bm.getGroup(groupName);
				if (grp != null && grp.mShowGroupInNotifyList) {
					visibleGroupNames.addElement(groupName);
				}
			}
		} else {

			// Resolved before the clear below, because the same vector is then reused for the
			// output.
			Vector visibleGroups = bm.getGroups(visibleGroupNames);
			visibleGroupNames.clear();
			Group grp;

			for (int g=0; g<visibleGroups.size(); g++) {
				grp = (Group)visibleGroups.elementAt(g);
				if (grp.mShowGroupInNotifyList) {
					visibleGroupNames.addElement(grp.mGroupName);
				}
			}
		}

		return visibleGroupNames;
	}

	/**
	 * Same merge as getProjectSetForGroups, but over getGroupSet: duplicates are dropped and one
	 * null member makes the result null.
	 */
	public static Vector getGroupSetForGroups (Vector groups) {
		Vector visible = new Vector ();
		Enumeration e = groups.elements();
		Group g;
		while (e.hasMoreElements()) {
			g = (Group)e.nextElement();
			Vector toAdd = g.getGroupSet();
			if (toAdd == null) {
				return null;
			} else {
				Enumeration addGroups = toAdd.elements();
				Object obj;
				while (addGroups.hasMoreElements()) {
					obj = addGroups.nextElement();
					if (!visible.contains(obj)) {
						visible.addElement(obj);
					}
				}
			}
		}
		return visible;
	}

	/**
	 * Null for the master group or an empty group list; otherwise a copy of mGroupList.
	 */
	public Vector getGroupSet ()
	{
		if (Group.DEFAULTID == mGroupId)
			return null;
		if (mGroupList == null || mGroupList.size() == 0)
			return null;
		@SuppressWarnings("unchecked")
		Vector<String> v = (Vector<String>) mGroupList.clone();
		return v;
	}

	/**
	 * Null names give an empty vector, and names BugManager does not know are dropped, so the
	 * result can be shorter than the input.
	 */
	public static Vector getGroupsFromGroupNames (Request req, Vector groupNames) {
		Vector ret = new Vector();
		if (groupNames == null) {
			return ret;
		}
		Enumeration e = groupNames.elements();
		Group g;
		while (e.hasMoreElements()) {
			g = ContextManager.getBugManager(req).getGroup((String)e.nextElement());
			if (g!=null)
				ret.addElement (g);
		}
		return ret;
	}

	public static Vector groupsForCreateUserFromLoginPage (Request req) {
		Vector groups = new Vector();
		BugManager bm = ContextManager.getBugManager(req);
		Hashtable allGroups = bm.getGroupList();
		Group g;
		Enumeration e = allGroups.elements();
		while (e.hasMoreElements()) {
			g = (Group)e.nextElement();
			if (g.mCreateUserFromLoginPage) {
				groups.addElement (g.mGroupName);
			}
		}
		return groups;
	}
	/**
	 * True as soon as one resolved group lacks CannotCreateNew; no names, or none that resolve,
	 * give false.
	 */
	public static boolean groupsCanCreateNewIssues (Request req, Vector groupNames)
	{
		Vector groups = Group.getGroupsFromGroupNames (req, groupNames);

		Enumeration e = groups.elements();
		Group g;
		while (e.hasMoreElements()) {
			g = (Group)e.nextElement();
			if (!g.mCannotCreateNew)
				return true;
		}
		return false;
	}


	/**
	 * Same rule as groupsCanCreateNewIssues, applied to the dashboard flag.
	 */
	public static boolean groupsCanSeeDashboard (Request req, Vector groupNames)
	{
		Vector groups = Group.getGroupsFromGroupNames (req, groupNames);

		Enumeration e = groups.elements();
		Group g;
		while (e.hasMoreElements()) {
			g = (Group)e.nextElement();
			if (!g.mDisableDashboard)
				return true;
		}
		return false;
	}


	/**
	 * True if any group is read-only; null or empty input gives false.
	 */
	public static boolean memberOfReadonlyGroup (Vector groups) {
		if(groups == null || groups.isEmpty()) {
			return false;
		}

		Group g;
		Enumeration e = groups.elements();
		while (e.hasMoreElements()) {
			g = (Group)e.nextElement();

			if (g.mReadonly) {
			    return true;
			}
		}

		return false;
	}

	/**
	 * Same check, made over the filters in the set definition's security filter vector.
	 */
	public static boolean memberOfReadonlyGroup (SetDefinition sd) {
		if(sd == null || sd.mSecFilterVector == null || sd.mSecFilterVector.isEmpty()) {
			return false;
		}

		FilterStruct fs;
		Enumeration e = sd.mSecFilterVector.elements();
		while (e.hasMoreElements()) {
			fs = (FilterStruct)e.nextElement();

			if (fs.mReadonly) {
			    return true;
			}
		}

		return false;
	}

	/**
	 * True if any resolved group has NormalBulkUpdate set; otherwise false.
	 */
	public static boolean groupsNormalBulkUpdate (Request req, Vector groupNames)
	{
		Vector groups = Group.getGroupsFromGroupNames (req, groupNames);
		Enumeration e = groups.elements();
		Group g;
		while (e.hasMoreElements()) {
			g = (Group)e.nextElement();
			if (g.mNormalBulkUpdate)
				return true;
		}
		return false;
	}

	/**
	 * With a filter, the stored filter under the same id is preferred. The group's read-only flag,
	 * and its project list when the projects-visible option is on, are written onto whichever
	 * filter is returned. Without a filter, a non-empty project list gives a new filter holding a
	 * copy of it. A read-only group with no projects gives an otherwise empty read-only filter,
	 * and anything else gives null.
	 */
	public FilterStruct getFilter() {

		if (mFilter != null) {
			FilterStruct current = BugManager.getInstance(mContextId).getFilter(mFilter.mFilterId);

			if(current != null) {
				if(mSecurityFilterUsesProjectsVisible) {
					@SuppressWarnings("unchecked")
					Vector<String> clone = (Vector<String>) mProjectList.clone();
					current.mProject = clone;
				}
				current.mReadonly = mReadonly;
				return current;
			} else {
				if(mSecurityFilterUsesProjectsVisible) {
					mFilter.mProject = mProjectList;
				}
				mFilter.mReadonly = mReadonly;
				return mFilter;
			}
		} else {
			if (mProjectList != null && mProjectList.size() != 0) {
				FilterStruct fs = new FilterStruct(mContextId, false);
				@SuppressWarnings("unchecked")
				Vector<String> clone = (Vector<String>) mProjectList.clone();
				fs.mProject = clone;
				fs.mReadonly = mReadonly;
				return fs;
			} else if (mReadonly) {
				FilterStruct fs = new FilterStruct(mContextId, false);
				fs.mReadonly = true;
				return fs;
			} else
				return null;
		}
	}

	/**
	 * Found through the BugManager of this group's context, so mContextId must already be set.
	 */
	public Vector getUsers()
	{
		BugManager bm = ContextManager.getBugManager(mContextId);
		return bm.getUsersInGroup(this);
	}

	public String toString() {
		return "Group "+mGroupId+": "+mGroupName;
	}

}
