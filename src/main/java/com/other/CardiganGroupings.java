/*
 * Builds the HTML for the grouping feature when the global "CardiganGroup" property is "1": a
 * header naming the current selection and a nested list ("filetree") of groups or projects to pick
 * from, both stored in the request's mCurrent. The selection is kept in the session under
 * "FilterMask_Area". buildGroupingLink writes it into links, makeSureVisible adds a bug's area or
 * project to it, and checkCardiganPermissions tests a bug against it. Setting "CardiganProject"
 * switches every method from groups to projects. cardiganSpecific fills parent and child tables
 * and hands each root to the recursive desendChild, which renders every node through
 * buildGroupingLink.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class CardiganGroupings implements Action{

	/**
	 * Does nothing; callers use the static methods instead.
	 */
	public void process(Request req) {
	
	}	
	
	/** Builds up the Grouping Header, a div shown on the screen when Groupings is turned on
	 */
	public static String cardiganGroupingHeader(Request req, String toPage){
		String ret = "<div style='padding:4px;clear:both;'>"; // opener
		Properties props0 = ContextManager.getGlobalProperties(0);		
		// The header body is added only for a non-null request with groupings on in global context
		// 0; otherwise only the opening div is returned.
		if(req != null && "1".equals(props0.get("CardiganGroup"))){
			boolean cardiganPass = false;
			// The selected names are joined with ", " and escaped, and the Clear link sends action
			// clearMask_Area back to toPage.
			Vector mask_v = (java.util.Vector) req.mLongTerm.get("FilterMask_Area");
			if(mask_v != null){
				ret += "<strong>Grouped by " + htmlEscape(Util.vector2String(mask_v, ", ")) + " </strong>&nbsp;&nbsp; "+
				"<A class=fit-hidden HREF=\"<SUB URLADD>&page="+toPage+"&action=clearMask_Area"+"\">Clear</a>&nbsp;&nbsp;";
			}else{
				ret += "<strong>No Groupings Set </strong>&nbsp;&nbsp;";
			}
				
			ret += "&nbsp;&nbsp;&nbsp;&nbsp;" +
			"<a class=fit-hidden href=\"#\" onclick=\"return toggleGroupings();\">&laquo;&raquo;</a>";
			ret += "</div>"; // closer
			// Stored under CardiganGroupingHeader so the page template can place it.
			req.mCurrent.put("CardiganGroupingHeader", ret);
		}
		
		// Main menu and filter pages get the DO_NOT_CHANGE_PAGE flag whether or not groupings are
		// on.
		if(toPage.endsWith("MainMenu") || toPage.endsWith("FilterBugs")){
			req.mCurrent.put(Login.DO_NOT_CHANGE_PAGE, "1");
		}
		return ret;
	}
	
	/** Cycles through all users groups and finds if the project is visible by the given user
	 */
	public static boolean projectIsVisibleByUser(BugManager bm, String project, Vector myGroups){
		// Returns true at the first group that grants the project, and false for a null or empty
		// group list. A group with an empty project list grants every project, and MASTERGROUP
		// membership grants all. Example: groups [A, B], where A lists {X} and B lists nothing;
		// for project Y, A fails and B passes.
		for(int i = 0; myGroups != null && i < myGroups.size(); i++){
			Group g =  bm.getGroup((String) myGroups.elementAt(i));
			if(g.mProjectList.size() == 0 || g.mProjectList.contains(project) || myGroups.contains(Group.MASTERGROUP)){ 
				return true;
			}
		}
		return false;
	}
	
	/** Builds the grouping filetree from the groups (or projects) visible to the user
	 */
	public static void cardiganSpecific(Request req, String toPage) {
		BugManager bm = ContextManager.getBugManager(req);
		ContextManager.getConfigInfo(req);
		Properties props0 = ContextManager.getGlobalProperties(0);
		if(req != null && "1".equals(props0.get("CardiganGroup"))){
			Vector mask_v = (java.util.Vector) req.mLongTerm.get("FilterMask_Area");
			// Only the first selected name is marked with "*" in the tree.
			String mask = (mask_v!=null && mask_v.size()>0)?(String) mask_v.firstElement(): "";
			UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
			Hashtable childList = new Hashtable();
			Hashtable parentList = new Hashtable();
			Vector childCheck = new Vector();
			// Group mode builds the tree from the groups the user belongs to.
			if(props0.get("CardiganProject")== null){
				Hashtable groups = bm.getGroupList();
				SortedEnumeration e = new SortedEnumeration(groups.elements());
				
				while (e.hasMoreElements()) {
					Group g = (Group) e.nextElement();
					Vector v = null;
					// Skipped: the master group, permission-only groups, a missing profile, or
					// groups that do not include the user.
					if(g.mGroupName.equals(Group.MASTERGROUP) || g.mGroupPermOnly || up == null || !g.getUsers().contains(up.mLoginId)){
					}else{
						// childCheck records every included name; desendChild removes each one it
						// places, and any leftovers are listed flat at the end.
						childCheck.add(g.mGroupName);
						Group gParent = bm.getGroup(g.mGroupParent);
						// A group without a parent is a root. A group whose parent also includes
						// the user nests under that parent; otherwise it becomes a root, because
						// the user cannot see the parent.
						if(g.mGroupParent == null || g.mGroupParent.length() == 0){
							parentList.put(g.mGroupName, g.mGroupName);
						}else{
							if(gParent != null && gParent.getUsers().contains(up.mLoginId)){
								if(childList.get(g.mGroupParent) == null){
									v = new Vector();
								}else{
									v = (Vector)	childList.get(g.mGroupParent);
								}
								v.add(g.mGroupName);
								childList.put(g.mGroupParent, v);
							}else{
								parentList.put(g.mGroupName, g.mGroupName);
							}
						}
					}
				}
			}else{

				// Project mode builds the tree from projects visible through the user's groups.
				Hashtable projects = bm.getProjectList();
				Vector myGroups = null;
				if(up != null){
					myGroups = up.getGroups();
				}
				SortedEnumeration e = new SortedEnumeration(projects.elements());
				
				while (e.hasMoreElements()) {				
					Project p = (Project) e.nextElement();
					if(p == null){
						continue;
					}
					boolean access = false;
					if(projectIsVisibleByUser(bm, p.mName, myGroups)){
						access = true;
					}
					if(access){
						childCheck.add(p.mName);
						Vector v = null;
						Project pParent = bm.getProject(p.mProjectParent);
						
						if(p.mProjectParent == null || p.mProjectParent.length() == 0){
							parentList.put(p.mName, p.mName);
						}else{
							// A project nests under its parent when the parent project exists;
							// otherwise it becomes a root.
							if(pParent != null && projectIsVisibleByUser(bm, p.mName, myGroups)){
								if(childList.get(p.mProjectParent) == null){
									v = new Vector();
								}else{
									v = (Vector)	childList.get(p.mProjectParent);
								}
								v.add(p.mName);
								childList.put(p.mProjectParent, v);
							}else{
								parentList.put(p.mName, p.mName);
							}
						}
					}
				}
			}
			StringBuffer sb = new StringBuffer("");
			sb.append("<ul id=\"browser\" class=\"filetree\">\n");
			int depth = 0;
			// Roots are rendered in sorted order, and each one draws its whole subtree.
			SortedEnumeration p = new SortedEnumeration(parentList.keys());
			while(p.hasMoreElements()){
				String nextParent  = (String) p.nextElement();
				desendChild(req, mask, sb, nextParent, childList, childCheck, depth, toPage);
			}
			// Catches names stored as children of a parent that is never rendered. Example: group
			// C under parent P, where P is permission-only, so C still appears here.
			SortedEnumeration e = new SortedEnumeration(childCheck.elements());
			while(e.hasMoreElements()){
				String missing = (String) e.nextElement();
				sb.append("<li>\n");
				sb.append(buildGroupingLink(missing, "", toPage, mask));
				sb.append("</li>\n");
			}
			sb.append("</ul>\n");
			
			// put the filetree into the current request
			req.mCurrent.put("filetree", sb.toString());
		}
	}
	
	/** Builds the "[Select/*]" link for the given grouping 
	 */
	public static String buildGroupingLink(String item, String indent, String toPage, String mask){
		// The item is URL-encoded into the href; the selected item shows "*", every other item
		// shows "Select".
		String href = "<SUB URLADD>&page="+toPage+"&FilterMask_Area=" + UrlEncoder.encode(item);
		String show = (item.equals(mask))?"*":"Select";
		String links = " [ <a style='display:inline-block;background-color:white;padding:5px;' href='"+ href + "'>" + show + "</a> ]";
		return indent + "<span class=\"folder\">" + htmlEscape(item) + links + "</span>\n"; 
	}

	private static String htmlEscape(String s) {
		// String.valueOf turns null into "null". "&" is replaced first so the entities added later
		// are not escaped again.
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	/** Recursive method that builds up the filetree over any known children 
	 */
	public static void desendChild(Request req, String mask, StringBuffer sb, String nextParent, Hashtable childList, Vector childCheck, int depth, String toPage){
		// Removing the name marks it as placed, so cardiganSpecific does not list it again.
		childCheck.remove(nextParent);
		String indent = "";
		// depth+1 pairs of spaces: depth 0 gives 2 spaces, depth 1 gives 4.
		for(int i = 0; i <= depth; i++){
			indent += "  ";
		}
		Vector v = (Vector)childList.get(nextParent);
		sb.append(indent+"<li>\n");
		sb.append(buildGroupingLink(nextParent, indent, toPage, mask));
		
		if(v != null){
			// Children go in a nested list whose id is derived from the escaped parent name.
			sb.append(indent+"  <ul id=\"folder"+htmlEscape(nextParent)+"\">\n");
			Enumeration e = v.elements();
			while(e.hasMoreElements()){
				String child = (String) e.nextElement();
				desendChild(req, mask, sb, child, childList, childCheck, depth + 1, toPage);	
			}
			sb.append(indent+"  </ul>\n");
		}
		sb.append(indent+"</li>\n");
	}
	
	/** Adds the bug's grouping to the user's group selection so the bug stays visible
	 */
	public static String makeSureVisible(Request req, BugStruct bs) {
		String errorMessage = "";
		Properties props = ContextManager.getGlobalProperties(req);
		Properties props0 = ContextManager.getGlobalProperties(0);
		// Acts only with groupings on and with CardiganGroupShowAll unset for the request's
		// context.
		if("1".equals(props0.get("CardiganGroup")) && props.get("CardiganGroupShowAll")==null ){
			Vector mask_v = (java.util.Vector) req.mLongTerm.get("FilterMask_Area");
			// A new vector is saved to the session only if a name is added to it.
			if(mask_v == null){
				mask_v = new java.util.Vector();
			}
			if("1".equals(props0.get("CardiganProject"))){
				// Blank and already-selected projects are not added.
				if(!mask_v.contains(bs.mProject) && bs.mProject.trim().length()>0){
					mask_v.add(bs.mProject);
					req.mLongTerm.put("FilterMask_Area", mask_v);
					
					errorMessage += "<b>" + htmlEscape(bs.mProject) + "</b> : Grouping has been added to your Group Selection <br><br>";
				}
			}else{
				// In group mode the bug's area is added instead, under the same rules.
				if(!mask_v.contains(bs.mArea) && bs.mArea.trim().length()>0){
					mask_v.add(bs.mArea);
					req.mLongTerm.put("FilterMask_Area", mask_v);
					
					errorMessage += "<b>" + htmlEscape(bs.mArea) + "</b> : Grouping has been added to your Group Selection <br><br>";
				}
			}
			// Any earlier errorMessage in mCurrent is prepended; the result is returned, not
			// stored.
			if(req.mCurrent.get("errorMessage") != null){
				errorMessage = req.mCurrent.get("errorMessage") + errorMessage;
			}
		 }
		return errorMessage;
	}

	/** Checks whether the bug is accessible within the currently selected groupings
	 */
	public static boolean checkCardiganPermissions(Request req, BugStruct bs) {
		boolean cardiganPass = true;
		
		Properties props0 = ContextManager.getGlobalProperties(0);
		Properties props = ContextManager.getGlobalProperties(req);
		
		// Bugs with mId <= 0, and any request with groupings off or show-all set, pass.
		if(bs.mId > 0 &&  "1".equals(props0.get("CardiganGroup")) && props.get("CardiganGroupShowAll")==null){
			BugManager bm = ContextManager.getBugManager(req);

			cardiganPass = true;
			Vector mask_v = (java.util.Vector) req.mLongTerm.get("FilterMask_Area");
			
			cardiganPass = false;
			// Group mode walks from the bug's area up through parent groups and passes when any of
			// them is selected. Example: area C with parent P and selection [P] passes; a null
			// selection fails.
			if(props0.get("CardiganProject")== null){
				Group g = bm.getGroup(bs.mArea);
				while(g != null){
					if(mask_v!=null && mask_v.contains(g.mGroupName)){
						cardiganPass = true;
						break;
					}
					g = bm.getGroup(g.mGroupParent);
				}
			}else{
				UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
				// With nothing selected in project mode, master-group users pass, and so does any
				// page other than the main menu, dashboard or filter pages.
				if(mask_v == null || mask_v.size() == 0){
					if(up != null){
						if(up.getGroups().contains(Group.MASTERGROUP)){
							return true;
						}
					}
					String page = req.getAttribute("page");
					String origPage = req.getAttribute("origPage");
					if(!origPage.equals("com.other.MainMenu") &&
						!origPage.equals("com.other.Dashboard") &&
						!page.equals("com.other.FilterBugs") &&
						!origPage.equals("com.other.FilterBugs")){
						return true;
					}
				 }
				
				// Walks the project and its ancestors; a null selection passes. An unknown project
				// passes if the selection is null or contains its name.
				Project p = bm.getProject(bs.mProject);
				if(p != null){
					while(p != null){
						if(mask_v==null || mask_v.contains(p.mName)){
							cardiganPass = true;
							break;
						}
						p = bm.getProject(p.mProjectParent);
					}
				}else{
					if(mask_v==null || mask_v.contains(bs.mProject)){
						cardiganPass = true;
					}
				}
				
			}
			
			if(!cardiganPass){
				return false;
			}
		}
		return true;
	}
}
