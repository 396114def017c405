package com.other;

import com.Ostermiller.util.ExcelCSVParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////
//// Admin interface for groups
///////////////////////////////////////////////////////////////////////////////

public class AdminGroup extends GenericAdmin implements Action, GenericAdminInterface {

    public static final int ADD_USER = 0;
    public static final int MOVE_USER = 1;
    public static final int REMOVE_USER = 2;


	///////////////////////////////////////////////////////////////////////////
	//// deleteConfirmationCallback
	///////////////////////////////////////////////////////////////////////////

	public void deleteConfirmationCallback (Request r, String key)
	{
      BugManager bm = ContextManager.getBugManager (r);

      try
      {
        Group g = bm.getGroup (key);
        Vector users = bm.getUsersInGroup(g);

        bm.mGroupStorageHelper.deleteGroup(g.mGroupId);
        bm.getGroupList().remove(g.mGroupName);
        AdminLogger.addMessage (r,
                                "group",
                                "Group " + key + " deleted");
        showDeleteUsersList(r, users, g.mGroupName);
      } catch (Exception e)
      {
        ExceptionHandler.handleException (e);
      }
    }

	///////////////////////////////////////////////////////////////////////////
	//// deleteAllConfirmationCallback
	///////////////////////////////////////////////////////////////////////////

  /** Delete an group from all contexts that it appears in.
   */

  public void deleteAllConfirmationCallback (Request r, String key)
  {
    try
    {
      Vector contextList = ContextManager.getAccessibleContextList (r);

    Vector users = new Vector();
    String groupName = "";
        for (int d = 0; d < contextList.size (); d++) {
            int contextId = ( (Integer) contextList.elementAt(d)).intValue();
            ContextManager.getInstance().getContext(
                contextId);
            BugManager bm = BugManager.getInstance(contextId);

      try {
        Group g = bm.getGroup (key);
		if (ContextManager.getBugManager(r).mContextId == bm.mContextId)
		{
			users = bm.getUsersInGroup(g);
			groupName = g.mGroupName;
		}
        bm.mGroupStorageHelper.deleteGroup (g.mGroupId);
        bm.getGroupList().remove(g.mGroupName);
      }
      catch (Exception ex)
      {
        ExceptionHandler.handleException (ex);
      }
    }

      AdminLogger.addMessage (r,
                              "group",
                              "Group " + key + " deleted from all tracks");
      showDeleteUsersList(r, users, groupName);

    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }

  }


  /** Lists the members of a deleted group so they can be deleted as well
   */
  public void showDeleteUsersList(Request req, Vector users, String groupname) {

		// Only continues if the "deleteUsersAfterDeleteGroup" property is set
		if(users.size() > 0 && ContextManager.getGlobalProperties(0).get("deleteUsersAfterDeleteGroup") != null) {
			StringBuffer list = new StringBuffer("<p>" + "Members of the deleted group " + "\"" + groupname + "\" are listed below. Select users and click" + " \"Delete\" if any should be removed." + "</p>\n" + "<FORM name=deletedUsers ACTION=\"<SUB URL>\" method=\"post\" ENCTYPE=\"multipart/form-data\"><SUB HIDDENVAR><input type=\"hidden\" name=\"page\" value=\"com.other.AdminGroup\">"
			);

			SortedEnumeration se = new SortedEnumeration(users.elements());
			while (se.hasMoreElements()) {
				String user = (String) se.nextElement();
				list.append("<input type=checkbox name=\"du-" + user + "\"> " + user + "<br>");

			}

			list.append("<br><input type=button name=selectAll onclick=\"selectAllDeletedUsers();\" value=\"Select All\">"
			+ "<input type=button name=clearAll onclick=\"clearAllDeletedUsers();\" value=\"Clear All\">"
			+ "<input type=submit name=deleteUsers value=\"Delete Users\">" + "</form>" + "<br><br>"
			);

			req.mCurrent.put("deleteUsersList", list.toString());
		}
	}

  /** Helper function to add or edit a group to one BugManager
   *
   * @param r
   * @param bm
   * @param alreadyAdded
   */
  public void addGroup (Request r, BugManager bm, Hashtable h,
                        Vector alreadyAdded)
  {
    try
    {
      //if got here by pressing the "Add" button, add the new group

        Group g = bm.getGroup(r.getAttribute("key"));
        if (g == null)
          g = new Group();
        else if (Group.MASTERGROUP.equals(g.mGroupName))
          g = null;

        if (g!=null)
        {
          g.mContextId = bm.mContextId;
          g.mGroupName = safeAdminText (r.getAttribute ("key"));
          String[] projectList = r.getAttributes("projectList");
          String[] groupList = r.getAttributes("groupList");

          //add the projects and groups
          if (projectList != null) {
              g.mProjectList.setSize(0);
              for (int c = 0; c < projectList.length; c++)
                  g.mProjectList.addElement(projectList[c]);
          } else
              g.mProjectList = new Vector();

          if (groupList != null)
          {
              g.mGroupList.setSize(0);
              for (int c = 0; c < groupList.length; c++)
                  g.mGroupList.addElement(groupList[c]);
          } else
              g.mGroupList = new Vector();

          //Store the TestSpec information
          g.mTestSpecProjectList = getTestSpecProjectList(r, g);

          if (r.mCurrent.get("groupOwner")!=null)
            g.mGroupOwner = r.getAttribute("groupOwner");

          if (r.mCurrent.get("groupParent")!=null)
            g.mGroupParent = r.getAttribute("groupParent");

          //save the permissions-only or whether it can see internal stuff
          g.mGroupPermOnly = r.getCheckboxValue ("groupPermOnly");
          g.mCanSeeInternal = !r.getCheckboxValue ("canSeeInternalFalse");
          g.mShowGroupInNotifyList = r.getCheckboxValue ("showGroupInNotifyList");
          g.mCannotCreateNew = r.getCheckboxValue ("cannotCreateNew");
          g.mDisableDashboard = r.getCheckboxValue ("disableDashboard");
          g.mNormalBulkUpdate = r.getCheckboxValue ("normalBulkUpdate");
          g.mCreateUserFromLoginPage = r.getCheckboxValue("createUserFromLoginPage");
          g.mReadonly = r.getCheckboxValue ("readonly");

          //Add the security overrides if they were set
          g.mSecurityFilterUsesProjectsVisible =
              r.getCheckboxValue("securityFilterUsesProjectsVisible");
          g.mSecurityBypassAssignedTo =
              r.getCheckboxValue("securityBypassAssignedTo");
          g.mSecurityBypassEnteredBy =
              r.getCheckboxValue("securityBypassEnteredBy");
          g.mSecurityBypassNotifyList =
              r.getCheckboxValue("securityBypassNotifyList");
          g.mSecurityBypassAssignedToGroup =
              r.getCheckboxValue("securityBypassAssignedToGroup");
          g.mSecurityBypassEnteredByGroup =
              r.getCheckboxValue("securityBypassEnteredByGroup");

          //Add profile settings
          g.mDisableUserInfo = r.getCheckboxValue("disableUserInfo");
          g.mDisableEmailPrefs = r.getCheckboxValue("disableEmailPrefs");
          g.mDisableUserPrefs = r.getCheckboxValue("disableUserPrefs");
          g.mDisableColPrefs = r.getCheckboxValue("disableColPrefs");
          boolean applyProfileSettingsToAll =
              r.getCheckboxValue("applyProfileSettingsToAll");

          // Add new groups to the "Add To Group List"
          Hashtable allGroups = bm.getGroupList();
          Vector addToGroupList = r.getAttributesAsVector("addToGroupList");
          if (addToGroupList == null)
              addToGroupList = new Vector();

          Enumeration e = allGroups.elements();
          while(e.hasMoreElements()) {
              boolean storeGroup = false;
              Group otherGroup = (Group)e.nextElement();
              // Apply profile settings to all groups if selected
              if(applyProfileSettingsToAll) {
                  otherGroup.mDisableColPrefs = g.mDisableColPrefs;
                  otherGroup.mDisableEmailPrefs = g.mDisableEmailPrefs;
                  otherGroup.mDisableUserInfo = g.mDisableUserInfo;
                  otherGroup.mDisableUserPrefs = g.mDisableUserPrefs;
                  storeGroup = true;
              }

              // Add new group to selected groups
              if(addToGroupList.contains(otherGroup.mGroupName)) {
                  // Group list should never be null, but just in case check for it
                  if(otherGroup.mGroupList == null)
                    otherGroup.mGroupList = new Vector();
                  if(!otherGroup.mGroupList.contains(g.mGroupName)) {
                      otherGroup.mGroupList.addElement(g.mGroupName);
                      storeGroup = true;
                  }
              }
              // If the other group is not selected, remove the new group from its visible group list
              else if (otherGroup.mGroupList != null && !otherGroup.mGroupList.isEmpty()) {
                  if(otherGroup.mGroupList.contains(g.mGroupName)) {
                      otherGroup.mGroupList.removeElement(g.mGroupName);
                      storeGroup = true;
                  }
              }
              if(storeGroup)
                  bm.storeGroup(otherGroup);

          }



          // Handle avail filters
          long filterId = -1;
          try {filterId = Long.parseLong (r.getAttribute ("event_sys_fs")); } catch (Exception exfp) {}
          if (filterId == -1)
            g.mFilter = null;
          else if (filterId != -4)
            g.mFilter = bm.getFilter (filterId);

          // actually adds the stuff
          bm.storeGroup(g);
          h.put(g.mGroupName, g.mGroupName);
          ContextManager.getConfigInfo(bm.mContextId).updateHashtable(
                  ConfigInfo.GROUPS, h);

          String fromGroup = (String) r.mCurrent.get("groupFrom");
          String[] toGroups = new String[] { g.mGroupName };
          AdminFieldControl.copySettingsToGroups(r, fromGroup, toGroups);

        }

        // add in users to the group
        String[] userList = r.getAttributes ("addUserList");
        manageUsers(r, bm, g, userList, AdminGroup.ADD_USER);
        userList = r.getAttributes("moveUserList");
        alreadyAdded = manageUsers(r, bm, g, userList, AdminGroup.MOVE_USER);
        userList = r.getAttributes("removeUserList");
        manageUsers(r, bm, g, userList, AdminGroup.REMOVE_USER);

   } catch (Exception e)
    {
      ExceptionHandler.addMessage ("Context: " + bm.mContextId);
      ExceptionHandler.handleException (e);
    }

  }


	public void process (Request r)
	{
		Vector adminGroups = AdminListFieldMenu.checkSpecialAdminPermission(r, "adminUserGroupPermission");

		if ( (String) r.mLongTerm.get ("ADMIN") == null && adminGroups.isEmpty()) {
		  r.mCurrent.put("page", "com.other.error");
	      r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
		  return;
	    }


		///////////////////////////////////////////////////////////////////////
		// initialize stuff
		///////////////////////////////////////////////////////////////////////

		AdminMenu.getAdminSelectMenu (r);

	    ConfigInfo ci = ContextManager.getConfigInfo (r);
	    BugManager bm = ContextManager.getBugManager (r);

	    String hashName = ConfigInfo.GROUPS;
	    Hashtable h = ci.getHashtable (hashName);
	    Group g	    = null;

	    String action = r.getAttribute("action");
        Vector alreadyAdded = null;

	    //sanity check for the basic group
	    if ("delete".equals (action)
	    	&& "Master List".equals (r.getAttribute ("key")))
    	{
      		r.mCurrent.put ("action", "");
	    }

	    // handle the move buttons
	    handleSort (r, h, hashName);

		try
		{
			///////////////////////////////////////////////////////////////////////
			// add group
			///////////////////////////////////////////////////////////////////////
			if ("createRidings".equals(action)) {
				createRidingGroups(r);

			} else if ("add".equals(action) && r.mCurrent.get ("add")!=null) {
                String logFunction = " created";
                if (ContextManager.getBugManager (r).getGroup (r.getAttribute ("key"))!=null) {
                    logFunction = " updated";
                }

                String[] contextsToAddTo = r.getAttributes("contextsToAddTo");
                if (contextsToAddTo != null && contextsToAddTo.length != 0) {
                    for (int c = 0; c < contextsToAddTo.length; c++) {
                        String addContext = contextsToAddTo[c];
                        try {

                            int addContextId = Integer.parseInt(addContext);
                            ConfigInfo addCi = ContextManager.getConfigInfo(
                                addContextId);
                            BugManager addBm = ContextManager.getBugManager(
                                addContextId);

                            Hashtable addH = addCi.getHashtable(
                                hashName);

                            addGroup(r, addBm, addH, alreadyAdded);

                        } catch (Exception ex) {
                          ExceptionHandler.handleException(ex);
                        }
                    }

                    //refresh from the proper context
                    h = ci.getHashtable (hashName);
                }
                else {
                    addGroup(r, bm, h, alreadyAdded);
                }

                //reset the group in case we doing something else.
                g = null;

                AdminLogger.addMessage (r,
                                        "group",
                                        "Group " + "[" +
                                        r.getAttribute ("key") +
                                        "]" + logFunction);

                //end processing of "add" or "update" group operation

			///////////////////////////////////////////////////////////////////////
			// edit group
			///////////////////////////////////////////////////////////////////////
			} else if ("edit".equals (action))
			{
				//pull in the group to be edited
				g = bm.getGroup ((String) r.mCurrent.get ("key"));
                if (g != null)
                    r.mCurrent.put( "origKey", g.mGroupName );
				if (g !=null && g.mGroupName.equals (Group.MASTERGROUP))
                	g.mGroupId = Group.DEFAULTID;

                //Tell the user what they are editing
                r.mCurrent.put ("editingGroup", "<b>Currently editing: <SUB origKey><p></b>");
			}

            if (r.mCurrent.get("deleteUsers") != null) {
                String deletedUsers = "";
                Hashtable users = ConfigInfo.getInstance(bm.mContextId).getHashtable(ConfigInfo.USERS);

                Enumeration e = r.mCurrent.keys();
                while(e.hasMoreElements()) {
                    String key = (String)e.nextElement();

                    if(!key.startsWith("du-")) continue;

                    key = key.substring(3);
                    UserProfile up = bm.getUserProfile(key);
                    if (up == null)
                      continue;

                    //Delete all items in user profile
                    bm.mUserStorageHelper.deleteUser(up.mUid);

                    bm.getUserProfileList().remove(up.mLoginId);
                    users.remove(key);

                    AdminLogger.addMessage(r, "user", "User [" + key + "] deleted");
                    if(deletedUsers.length() > 0)
                        deletedUsers = deletedUsers + ", ";
                    deletedUsers = deletedUsers + key;
                }

                if(deletedUsers.length() == 0) {
                    deletedUsers = "None";
                }
                else
                    ci.updateHashtable(ConfigInfo.USERS, users);

                r.mCurrent.put("deleteUsersList", "Deleted users: " + deletedUsers);
            }

    	}catch (Exception e)
    	{
	      ExceptionHandler.handleException (e);
        }


		///////////////////////////////////////////////////////////////////////////
		// fill the select menus
		///////////////////////////////////////////////////////////////////////////

        String gOwner = new String();
        String gParent = new String();
        String groupString = (String) r.mCurrent.get("groupId");
		Vector userList	    = null;
		Vector projectList = null;
		Vector groupList   = null;

		if (g!=null)
    	{
			userList = g.getUsers();
			projectList= g.mProjectList;
			groupList = g.mGroupList;
            // Master is aways included
            if(!groupList.contains(Group.MASTERGROUP))
                groupList.addElement(Group.MASTERGROUP);
            // Need to check to ensure the original group name was replaced
            // in case someone was in a group and then changed the group name
            if(!groupList.contains(g.mGroupName))
                groupList.addElement(g.mGroupName);

            if (g.mGroupPermOnly)
                r.mCurrent.put ("groupPermOnlyChecked", "checked");
            if (!g.mCanSeeInternal)
                r.mCurrent.put ("canSeeInternalFalseChecked", "checked");
            if (g.mShowGroupInNotifyList)
                r.mCurrent.put ("showGroupInNotifyListChecked", "checked");
            if (g.mCannotCreateNew)
                r.mCurrent.put ("cannotCreateNewChecked", "checked");
            if (g.mDisableDashboard)
                r.mCurrent.put ("disableDashboardChecked", "checked");
            if (g.mNormalBulkUpdate)
                r.mCurrent.put ("normalBulkUpdateChecked", "checked");
            if (g.mCreateUserFromLoginPage)
                r.mCurrent.put ("createUserFromLoginPageChecked", "checked");
            if (g.mReadonly)
              r.mCurrent.put ("readonlyChecked", "checked");
            if (g.mSecurityFilterUsesProjectsVisible)
              r.mCurrent.put ("securityFilterUsesProjectsVisibleChecked", "checked");
            if (g.mSecurityBypassAssignedTo)
              r.mCurrent.put ("securityBypassAssignedToChecked", "checked");
            if (g.mSecurityBypassEnteredBy)
              r.mCurrent.put ("securityBypassEnteredByChecked", "checked");
            if (g.mSecurityBypassNotifyList)
              r.mCurrent.put ("securityBypassNotifyListChecked", "checked");
            if (g.mSecurityBypassAssignedToGroup)
              r.mCurrent.put ("securityBypassAssignedToGroupChecked", "checked");
            if (g.mSecurityBypassEnteredByGroup)
              r.mCurrent.put ("securityBypassEnteredByGroupChecked", "checked");
            if (g.mDisableUserInfo) {
                r.mCurrent.put("disableUserInfoChecked", "checked");
            }
            if (g.mDisableEmailPrefs) {
                r.mCurrent.put("disableEmailPrefsChecked", "checked");
            }
            if (g.mDisableUserPrefs) {
                r.mCurrent.put("disableUserPrefsChecked", "checked");
            }
            if (g.mDisableColPrefs) {
                r.mCurrent.put("disableColPrefsChecked", "checked");
            }

            if (g.mGroupOwner!=null)
                gOwner = g.mGroupOwner;
            if (g.mGroupParent!=null)
                gParent = g.mGroupParent;

        }
        else {
                r.mCurrent.put ("securityFilterUsesProjectsVisibleChecked", "checked");
        }

        Properties props0 = ContextManager.getGlobalProperties(0);
        if (props0.get("OLRT") != null) {

            String ulist = ci.getDropdown(r, ConfigInfo.USERS, gOwner, null, null,
                                          true);
            r.mCurrent.put("GROUPOWNER",
                           "<tr><td><b>Group Owner:</b> </td><td> <select name=groupOwner><option value=\"\">"+ulist+"</select></td></tr>");
        }

        if ((props0.get("CardiganProject") == null) &&
            (props0.get("CardiganGroup") != null)) {

            String glist = ci.getDropdown(r, ConfigInfo.GROUPS, gParent, null, null,
                                          true);
            r.mCurrent.put("GROUPPARENT",
                           "<tr><td><b>Group Parent:</b> </td><td> <select name=groupParent><option value=\"\">"+glist+"</select></td></tr>");
            r.mCurrent.put("GROUPPERMONLY",
                               "<tr><td><b>Permissions Only:</b> </td><td> <input type=checkbox name=groupPermOnly <SUB groupPermOnlyChecked>></td></tr>");
        }

        if ((props0.get("CardiganProject") == null) ||
            (props0.get("CardiganGroup") != null)) {

            r.mCurrent.put("GROUPPROJECTSVISIBLE",
                               "<tr><td><b><nobr><SUB sGroupProjectsVisible>:</nobr></b></td><td align=right><IMG src=\"<SUB REVISIONPREFIX>com/other/info.gif\" onclick='fitInfo(event,\"<SUB sProjectsVisibleNotes><BR><SUB sMultipleSelectNotes>\"+getCurrentSelections(\"projectList\"));'></td></tr>"
                               +"<tr><td colspan=2 align=right><SELECT style=\"width: 75%\" NAME=\"projectList\" SIZE=8 MULTIPLE><SUB projectList></SELECT></td></tr>"
                               );
        }

        Vector addToGroupList = null;
        if(g != null) {
            addToGroupList = bm.groupIsVisibleTo(g.mGroupName);
            addToGroupList = (new SortedEnumeration (addToGroupList.elements(),
                                          new StringComparer ())).getAsVector ();
        }
        else
            r.mCurrent.put ("showGroupInNotifyListChecked", "checked");


        r.mCurrent.put ("addToGroupList", ci.getDropdown (r,
                                                    ConfigInfo.GROUPS,
                                                    null,
                                                    addToGroupList,
                                                    null,
                                                    true));  // uids

		// add the projects and groups and users
        Vector out = bm.getUsersNotInGroup (userList);
			  out = (new SortedEnumeration (out.elements (),
										new StringComparer ())).getAsVector ();
        r.mCurrent.put ("userList", getUserSelection (r, out));

        if (userList != null)
        {
          userList = (new SortedEnumeration (userList.elements (),
		                            new StringComparer ())).getAsVector ();
        r.mCurrent.put ("removeUserList", getUserSelection (r, userList));
        }

        r.mCurrent.put ("projectList", ci.getDropdown (r,
                                                    ConfigInfo.PROJECT,
                                                    null,
                                                    projectList,
                                                    null,
                                                    true));  // uids

        r.mCurrent.put ("groupList", ci.getDropdown (r,
                                                    ConfigInfo.GROUPS,
                                                    null,
                                                    groupList,
                                                    null,
                                                    true));  // uids

        // add the testspec tab (if testspec defined)
        addTestSpecTab(r, g);

        // add field control menu
        r.mCurrent.put("fieldControlGroups", ci.getDropdown(r, ConfigInfo.GROUPS, ""));

        //if there are users that were selected that are already in the current
        //group add a warning to the errormessage
        if (alreadyAdded != null) {
            r.mCurrent.put("errorMessage",
                           "<p>Warning: The following users were selected" +
                           "to be both added and moved, so they have only been added to the group:" +
                           alreadyAdded + "</p>");
        }

        // add available filters dropdown
        if (g!=null && g.mFilter!=null)
        {
        	String loggedIn = (String) r.mLongTerm.get ("login");
            //if the filter is still available to this user, select it
            if ((g.mFilter.mSystemFilter || g.mFilter.mFilterOwner.equals (loggedIn))
                    && bm.getFilter (g.mFilter.mFilterId)!=null)
                getFiltersList (r, ""+g.mFilter.mFilterId, null);
            //if not, then just show it with its owner
            else
                getFiltersList (r, "-4", g.mFilter.mFilterOwner);
        }
        else
            getFiltersList (r, "-1", null);

        setupAddToTracks(r, true);


		///////////////////////////////////////////////////////////////////////////
		// fill the hashtable stuff
		///////////////////////////////////////////////////////////////////////////

	    DropdownHashtable dh = (DropdownHashtable) h;

        String existing = generateExisting (dh,
                                        hashName,
										"com.other.AdminGroup&action=edit",
                                        "<SUB sEditGroup>");

        r.mCurrent.put ("existing", existing);
        r.mCurrent.put ("menu", dh.getDropdown (""));

    	int val = dh.getSortOrder ();
        r.mCurrent.put ("sort"+val+"checked", "checked");

        // build the create ridings form if the campaign tracker is enabled
        if (props0.get("CampaignTracker") != null){
			String option = "\r\n<FORM ACTION=\"<SUB URL>\" method=\"post\" ENCTYPE=\"multipart/form-data\">" +
	                            "\r\n<input type=\"hidden\" name=\"page\" value=\"com.other.AdminGroup\">" +
								"\r\n<SUB HIDDENVAR>" +
								"\r\n<input type=\"hidden\" name=\"action\" value=\"createRidings\">" +
								"\r\nCreate ridings : <input type=submit name=createRidings value=\"Create Ridings\">" +
								"\r\n</FORM>";
			r.mCurrent.put ("existing", existing + option);
		}
	}

	public static void setupAddToTracks(Request r, boolean separate) {
        BugManager bm = ContextManager.getBugManager(r);
		if (ContextManager.getAccessibleContextList(r).size() > 1) {
			String sep = separate? "<tr><td colspan=2><hr></td></tr>": "";
			r.mCurrent.put("addGroupToTracks", 
		        sep+"<tr><td colspan=2 valign=\"top\"><b><SUB sAddToTracks>:&nbsp;&nbsp;</b></td></tr>" 
				+"<tr><td colspan=2 align=right>"
				+"<SELECT NAME=\"contextsToAddTo\" MULTIPLE SIZE=\"5\" style=\"width:75%\">" 
				+"  <SUB contextOptionsGroupAdmin>"
				+"</SELECT>"
				+"</td>"
				+"</tr>"
		        );
			r.mCurrent.put("contextOptionsGroupAdmin", ContextManager.getInstance().getActiveContextsAsOptions(bm.mContextId));
		}
	}

	public static void getFiltersList (Request req, String selected, String filterOwner)
	{
      AdminEvent.getSystemFilters (req, selected, false, false, filterOwner);
	}

	public static String getUserSelection (Request req, Vector usernames)
	{
       StringBuffer sb = new StringBuffer ("");
	   BugManager bm = ContextManager.getBugManager (req);
       for (int c=0; c< usernames.size(); c++)
	   {
          String sId = (String) usernames.elementAt(c);
          String tag = UserProfile.getTagString(sId, bm.mContextId);
          sb.append ("<option value=\""+sId+"\">"+tag+"\n");
       }
       return sb.toString ();
    }

// adds, moves or removes the users depending on the function
    public static Vector manageUsers(Request req, BugManager bm, Group g, String[] userList,
                                int function) throws Exception {

        Vector alreadyAdded = null;

		if (userList != null) {
            for (int c = 0; c < userList.length; c++) {

                // now lookup the user profile and add the group to it
                String id = userList[c];
                UserProfile up = bm.getUserProfile(id);

                if (up != null) {

                    String groupname = Group.MASTERGROUP;
                    if (g != null)
                        groupname = g.mGroupName;

                    if (function == MOVE_USER) {

                        //if the user already belongs to the group,
                        //don't do anything
                        if (up.mGroupName != null && up.mGroupName.contains(groupname)) {
                            if (alreadyAdded == null)
                               alreadyAdded = new Vector();
                            alreadyAdded.addElement(id);
                        } else {
                          up.moveToGroup(groupname);
                        }
                    } else if (function == AdminGroup.ADD_USER) {
                        up.addToGroup(groupname);
                    } else { //function == REMOVE_USER
                        up.removeFromGroup(groupname);
                    }
                    bm.storeUser(up);
                }
            }
        }
        return alreadyAdded;
	}

  public static void addTestSpecTab(Request req, Group g) {
    //Try to call test-spec to see if testspec is present.
    Object isTestSpecPresent = HookupManager.getInstance().callHookup(
                                    "selroria.fts.TestCaseManager.isTestSpecPresent", req, null);
    if(isTestSpecPresent == null) return;
    else {
      req.mCurrent.put("additionalTabHtml",
                          "<td width=5 class=subTabSpacer>&nbsp;</td>"
                          + "<td class=subTabUnselected id=testspec_SUBTAB onclick=\"selectSubTab('testspec');\">"
                          + "TestSpec" + "</td>");

      req.mCurrent.put("additionalTabUnselects", "unSelectSubTab('testspec');");

      //Using a helper function from TestSpec, populate the project list
      String testspecProjectList = (String)HookupManager.getInstance().callHookup(
                                    "selroria.fts.TestCaseManager.getProjectDropdown", req, g == null ? null : g.mTestSpecProjectList);

      if (testspecProjectList!=null)
                req.mCurrent.put("testspecProjectList", testspecProjectList);

    }
  }

  public static Vector getTestSpecProjectList(Request req, Group g) {
      Vector v = new Vector();

      //Try to call test-spec to see if testspec is present.
      Object isTestSpecPresent = HookupManager.getInstance().callHookup(
                                      "selroria.fts.TestCaseManager.isTestSpecPresent", req, null);
      if(isTestSpecPresent == null) return v;

      // grab the list of testspec projects the user has gotten
      String[] list = req.getAttributes("testspecProjectList");
      if(list != null) {
          for(int c = 0; c < list.length; c++)
              v.addElement(list[c]);
      }
      return v;

  }

public void createRidingGroups(Request r){
	try{
		File f = new File("ridings.csv");
 		if (!f.exists() ){
			ExceptionHandler.appendMessage("missing ridings.csv");
		}
		InputStreamReader isr = new InputStreamReader(new FileInputStream(f), "UTF8");
		ExcelCSVParser parser = new ExcelCSVParser(isr);
		String[] tokens = null;
		while ((tokens = parser.getLine()) != null){
			// [0] riding id (header row starts with "Riding ID")
			// [3] name of the group to create
			if (!("Riding ID".equals(tokens[0]))){
				createContactGroup(r,tokens);
				createRidingGroup(r,tokens);
			}
		}
	}catch(Exception ex){
		ExceptionHandler.handleException(ex);
	}
}
public void createContactGroup (Request r, String[] tokens){
	BugManager bm = ContextManager.getBugManager (0);
    ConfigInfo ci =ContextManager.getConfigInfo (0);
    Hashtable h = ci.getHashtable (ConfigInfo.GROUPS);

	String gname = tokens[3];
	Group g = bm.getGroup(gname);
		if (g==null){
      	try{
			int ridingId=Integer.parseInt(tokens[0]);
			g = new Group();
			g.mGroupId = ridingId;
			g.mContextId = 0;
            g.mGroupName = gname;
            g.mProjectList = new Vector();
            g.mProjectList.add("DefaultToNothing");
            bm.storeGroup(g);
            h.put(g.mGroupName, g.mGroupName);
            ContextManager.getConfigInfo(bm.mContextId).updateHashtable(
            ConfigInfo.GROUPS, h);

           bm.setGenericId("GCount", 100000L);
       }catch(Exception ex){
			ExceptionHandler.handleException(ex);
		}
	}
}
public void createRidingGroup(Request r, String[] tokens){
	BugManager bm = ContextManager.getBugManager (1);
	ConfigInfo	ci = ContextManager.getConfigInfo (1);
	Hashtable h = ci.getHashtable (ConfigInfo.GROUPS);


	String gname = tokens[3];
	Group g = bm.getGroup(gname);

	if (g==null){
	    		try{
	    			int ridingId=Integer.parseInt(tokens[0]);
	    			g = new Group();
	    			g.mGroupId = ridingId;
					g.mContextId = 1;

	                g.mGroupName = gname;
	                g.mProjectList = new Vector();
	                g.mProjectList.add("DefaultToNothing");
	                bm.storeGroup(g);
	                h.put(g.mGroupName, g.mGroupName);
	                ContextManager.getConfigInfo(bm.mContextId).updateHashtable(
	                ConfigInfo.GROUPS, h);

	               bm.setGenericId("GCount", 100000L);
	           }catch(Exception ex){
				ExceptionHandler.handleException(ex);
			}
	    }

}
}
