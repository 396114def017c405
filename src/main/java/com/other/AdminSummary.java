/*
 * Builds two HTML tables for the admin summary page: one row per group, then one row per user.
 * Each row has a plus image that expands a hidden inner section. Group rows list visibility,
 * security filter or projects, bypass permissions, menu controls, members and visible groups. User
 * rows list tag, type, email and group links. The finished tables are put into `mCurrent` as
 * `groupSummary` and `userSummary`, and names shown in them go through `escape` or `UrlEncoder`.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Browsable security configuration summary
 */
public class AdminSummary implements Action {

	/**
	 * Replaces the five HTML special characters with entities, e.g. a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. Null returns null, which string concatenation prints as "null".
	 */
	private static String escape(Object o) {
		if (o == null) {
			return null;
		}
		String s = o.toString();
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public void process(Request r) {
	  // Besides full admins, users whose groups hold `adminUserGroupPermission` may view the page.
	  // Only a request with neither is refused.
	  Vector adminGroups = AdminListFieldMenu.checkSpecialAdminPermission(r, "adminUserGroupPermission");

	  if (r.mLongTerm.get("ADMIN") == null && adminGroups.isEmpty()) {
		r.mCurrent.put("page", "com.other.error");
		r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
		return;
      }

		AdminMenu.getAdminSelectMenu(r);

		StringBuffer sb = new StringBuffer();
		ConfigInfo ci = ContextManager.getConfigInfo(r);
        BugManager bm = ContextManager.getBugManager(r);
		bm.getGroupList();
		DropdownHashtable groupNames = (DropdownHashtable) ci.getHashtable(ConfigInfo.GROUPS);
		Group g = null;
		sb.append("<table class=summary>\n");

        //enumerate over all groups
        Enumeration e = groupNames.getList(null);

		// Group names come from the `GROUPS` configuration list. Each is looked up in the bug
		// manager, and a name with no group there is logged with its context id and skipped.
		while (e.hasMoreElements()) {
			String groupName = (String) e.nextElement();
			g = bm.getGroup(groupName);
			if (g == null) {
				ExceptionHandler.addMessage ("[C:"+bm.mContextId+"]Problem with group : "+groupName);
				continue;
			}
      // The image id and the hidden `DIV` id share the prefix "G" plus the group id. For group 7
      // they are `G7_IMG` and `G7_INNER`, which pairs them for `toggleInnerSection`.
      sb.append ("<tr>\n<td class=summaryLabel><IMG id=\"G"+g.mGroupId+"_IMG\" SRC=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" border=0  onclick=\"toggleInnerSection('G"+
                 g.mGroupId+"');\">"+
                 "&nbsp;&nbsp;"+
                 "<a href=\"<SUB URLADD>&page=com.other.AdminGroup&action=edit&key="
                 +UrlEncoder.encode(g.mGroupName)+"\">"+escape(g.mGroupName)+"</a></td>\n");
      sb.append ("<td>\n<DIV id=\"G"+g.mGroupId+"_INNER\" style=\"display: none;\"><table>");

			// Restricted settings are listed only when they hide something, so a group with
			// default visibility shows no rows for them.
			if (!g.mCanSeeInternal) {
				sb.append ("<tr><td class=summaryLabel>Group members: </td><td class=summaryInfo>hidden</td></tr>\n");
			}

			if (!g.mShowGroupInNotifyList) {
				sb.append ("<tr><td class=summaryLabel>Shown in Notify List: </td><td class=summaryInfo>hidden</td></tr>\n");
			}

      // A security filter takes the place of the project list. Without a filter, an empty project
      // list is shown as "All", and otherwise each project appears on its own line.
      if (g.mFilter == null) {
          String projectsVis = "";
          if (g.mProjectList.size() > 0) {
            Enumeration p = g.mProjectList.elements();
            while (p.hasMoreElements()) {
              projectsVis += escape(p.nextElement().toString()) + "<br>";
            }
          }
          else {
            projectsVis = "All";
          }
          sb.append ("<tr><td class=summaryLabel>Projects Visible: </td><td  class=summaryInfo>"+projectsVis+"</td></tr>\n");
      }
      else {
          sb.append ("<tr><td class=summaryLabel>Security Filter: </td><td  class=summaryInfo>"+escape(g.mFilter.mFilterName)+"</td></tr>\n");
      }

      String bypass = "";
      if (g.mSecurityBypassAssignedTo) {
          bypass = bypass+"Assigned To<BR>";
      }
      if (g.mSecurityBypassEnteredBy) {
          bypass = bypass+"Entered By<BR>";
      }
      if (g.mSecurityBypassAssignedToGroup) {
          bypass = bypass+"Assigned To Group<BR>";
      }
      if (g.mSecurityBypassEnteredByGroup) {
          bypass = bypass+"Entered By Group<BR>";
      }
      if (g.mSecurityBypassNotifyList) {
          bypass = bypass+"Notify List<BR>";
      }

      // The additional-permissions row is added only when at least one bypass flag is set. Two
      // flags give "Assigned To<BR>Entered By<BR>".
      if (bypass.length() > 0) {
          sb.append ("<tr><td class=summaryLabel>Additional Permissions: </td><td  class=summaryInfo>"+bypass+"</td></tr>\n");
      }

      String menus = "";
      if (g.mCannotCreateNew) {
          menus = menus+"Create Denied<BR>";
      }
      if (g.mNormalBulkUpdate) {
          menus = menus+"Bulk Update Access<BR>";
      }

      if (menus.length() > 0) {
          sb.append ("<tr><td class=summaryLabel>Menu Controls: </td><td  class=summaryInfo>"+menus+"</td></tr>\n");
      }

      String users = "";
      // Members come from `bm.getUsersInGroup`, and each links to its profile editor. A group with
      // no members still gets an empty Users row.
      Vector vUsers = bm.getUsersInGroup (g);
      Enumeration u = vUsers.elements();
      while (u.hasMoreElements()) {
        String user = (u.nextElement()).toString();
        users+="<a href=\"<SUB URLADD>&page=com.other.EditProfile&category=users&key="+UrlEncoder.encode(user)+"\">"+escape(user)+"</a><br>";
      }
      sb.append ("<tr><td class=summaryLabel>Users: </td><td  class=summaryInfo>"+users+"</td></tr>\n");

      String groupsVis = "";
      Vector vGroups = g.mGroupList;
      Enumeration vg = vGroups.elements();
      while (vg.hasMoreElements()) {
        String visibleGroupName = (String)vg.nextElement();
        Group grp = bm.getGroup(visibleGroupName);
        // Names in the group's visible list that no longer resolve to a group are left out without
        // a message.
        if (grp != null) {
            groupsVis += "<a href=\"<SUB URLADD>&page=com.other.AdminGroup&action=edit&key="
                +UrlEncoder.encode(grp.mGroupName)+"\">"+escape(grp.mGroupName)+"</a><br>";
        }
      }
      sb.append ("<tr><td class=summaryLabel>Groups Visible: </td><td  class=summaryInfo>"+groupsVis+"</td></tr>\n");
      sb.append ("<tr><td>&nbsp;</td></tr>\n");
      sb.append ("</table></DIV></td></tr>\n");
		}

		sb.append ("</table>\n");
		r.mCurrent.put ("groupSummary", sb.toString());


      // The buffer is replaced so the user table starts empty and does not contain the group
      // table.
      sb = new StringBuffer();
      sb.append ("<table class=summary>");

      Hashtable userHash = ci.getHashtable(ConfigInfo.USERS);
      // User keys from the `USERS` table are sorted so the rows appear in a stable order.
      SortedEnumeration u = new SortedEnumeration(userHash.keys());

      while (u.hasMoreElements()) {
          String userName = u.nextElement().toString();
          UserProfile up = bm.getUserProfile(userName);
          // A configured user with no profile gets a one-line "Unknown User" row and no expandable
          // section.
          if (up == null) {
              sb.append ("<tr><td class=summaryLabel>Unknown User: </td><td class=summaryInfo>"+escape(userName)+"</td></tr>\n");
          }
          else {
              String tag="";
              String email ="";
              String type = "";
              // A tag "ops" is shown as "[ops]". An empty or null tag leaves the field blank.
              if (up.mUserTag != null && up.mUserTag.length() > 0) {
                  tag = "["+up.mUserTag+"]";
              }
              if (up.es1 != null && up.es1.recipient != null) {
                  email+=up.es1.recipient;
              }
              // The second address is appended after a " / " separator only when a first one
              // exists. Recipients "a" and "b" give "a / b", and only "b" gives "b".
              if (up.es2 != null && up.es2.recipient != null) {
                  if (email.length() > 0) {
                      email+=" / ";
                  }
                  email+=up.es2.recipient;
              }

              type = Login.getUserType(r, up.mLoginId, bm.mContextId);
              // An empty type from `Login.getUserType` is shown as "normal".
              if ("".equals(type)) {
                  type = "normal";
              }

              // The "U" prefix keeps user section ids apart from the "G" group ids on the same
              // page, even when a user id and a group id are equal.
              sb.append ("<tr>\n<td class=summaryLabel><IMG id=\"U"+up.mUid+"_IMG\" SRC=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" border=0  onclick=\"toggleInnerSection('U"+
                       up.mUid+"');\">"+
                       "&nbsp;&nbsp;"+
                       "<a href=\"<SUB URLADD>&page=com.other.EditProfile&category=users&key="
                       +UrlEncoder.encode(up.mLoginId)+"\">"+escape(up.mLoginId)+"</a></td>\n");
              sb.append ("<td>\n<DIV id=\"U"+up.mUid+"_INNER\" style=\"display: none;\"><table>");

              sb.append ("<tr><td class=summaryLabel>Tag: </td><td class=summaryInfo>"+escape(tag)+"</td></tr>\n");
              sb.append ("<tr><td class=summaryLabel>Type: </td><td class=summaryInfo>"+escape(type)+"</td></tr>");
              sb.append ("<tr><td class=summaryLabel>Email: </td><td class=summaryInfo>"+escape(email)+"</td></tr>");

              String groupsVis = "";
              // A user's group links are built from `up.getGroups` without looking the groups up,
              // so each listed name links to its edit page as is.
              Vector vGroups = up.getGroups();
              Enumeration ge = vGroups.elements();
              while (ge.hasMoreElements()) {
                  String sGrp = (String)ge.nextElement();
                  groupsVis+="<a href=\"<SUB URLADD>&page=com.other.AdminGroup&action=edit&key="
                             +UrlEncoder.encode(sGrp)+"\">"+escape(sGrp)+"</a><br>";
              }

              sb.append ("<tr><td class=summaryLabel>Groups : </td><td class=summaryInfo>"+groupsVis+"</td></tr>");
              sb.append ("<tr><td>&nbsp;</td></tr>");
              sb.append ("</table></DIV></td></tr>\n");
          }
      }

      sb.append ("</table>");
      r.mCurrent.put ("userSummary", sb.toString());
	}
}
