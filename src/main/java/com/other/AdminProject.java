/*
 * Serves the project admin page and adds, edits and deletes projects. process first checks access:
 * the user passes if they are an admin, or if their login or one of their groups equals
 * adminProjectPermission. On an add it then rejects duplicate names and prefixes or suffixes
 * already used by other projects. On a delete it clears the unique-id flag when no item uses the
 * project. Adds go through addProject, once for the current context or once per context chosen in
 * contextsToAddTo. The delete callbacks remove a project from the request's context or from every
 * accessible context. process finally fills r.mCurrent with form values, dropdowns and the list of
 * existing projects.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class AdminProject extends GenericAdmin implements Action, GenericAdminInterface
{

	/**
	 *  Callback to delete a project.
	 *  @param r Request object
	 *  @param key The name of the project.
	 */
	public void deleteConfirmationCallback(Request r, String key)
		{
			// Works only on the BugManager of the request's own context;
			// deleteAllConfirmationCallback walks the other contexts.
			BugManager bm = ContextManager.getBugManager(r);
			try
			{
				Project project = bm.getProject(key);
				// An unknown name is ignored and no log message is added.
				if (project == null)
				{
					return;
				}

				// Removes the in-memory entry by name, then deletes the stored project by id; an
				// exception in either step goes to ExceptionHandler and skips the log message.
				bm.getProjectList().remove(project.mName);
				bm.mProjectStorageHelper.deleteProject(project.mId);
				AdminLogger.addMessage(r, "field",
						"Project [" + key + "] deleted");
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}

	/**
	 *  Callback to delete a project.
	 *  This method deletes the specified project from ALL TRACKS
	 *  @param r Request object
	 *  @param key The name of the project.
	 */
	public void deleteAllConfirmationCallback(Request r, String key)
		{
			try
			{
			  java.util.Vector contextList = ContextManager.getAccessibleContextList(r);
			  java.util.Vector fileList = new java.util.Vector();
			  Context context;
			  String groupName = "";

			  // Each accessible context id is looked up in turn. A context without the project is
			  // skipped, and a failure in one context is handled without stopping the loop, so the
			  // log message is written even if no context held the project.
			  for ( int d = 0; d < contextList.size(); d++ )
			  {
					int contextId = ((Integer) contextList.elementAt(d)).intValue();
					 context = ContextManager.getInstance().getContext(contextId);
					BugManager bm = BugManager.getInstance(contextId);
					try
					{

            Project project = bm.getProject(key);
						if (project == null)
						{
							continue;
						}

						bm.getProjectList().remove(project.mName);
						bm.mProjectStorageHelper.deleteProject(project.mId);
					}
					catch (Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}

			  }
			  AdminLogger.addMessage(r, "field", "Project [" + key + "] deleted from all tracks");
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}

	/**
	 *  This method is used to add or update the project properties
	 */
	public void addProject(Request r, BugManager bm, Hashtable h, String sKey)
		{
		try
			{
				// The lookup uses the request's key attribute, while the name comes from sKey. A
				// hit edits that project in place; a miss creates a new one whose count starts at
				// 1.
				Project proj = bm.getProject(r.getAttribute("key"));
				String projName = safeAdminText(sKey);
				String function = "edited";
				if (proj == null)
				{
					proj = new Project();
					proj.mName = projName;
					proj.mCount = 1;
					function = "added";
				}

				// Each optional field is overwritten only when the form sent it, so absent
				// attributes keep an edited project's stored value.
				String projParent = r.getAttribute("projectParent");
				if (projParent != null)
				{
					proj.mProjectParent = projParent;
				}

				String pref = r.getAttribute("prefix");
				if (pref != null)
				{
					proj.mPrefix = r.getAttribute("prefix");
				}

				String suf = r.getAttribute("suffix");
				if (suf != null)
				{
					proj.mSuffix = r.getAttribute("suffix");
				}

				// The next id is read only when the unique-id box is on. An empty setNextId leaves
				// mCount unchanged, and a missing or non-numeric value is caught and printed
				// without stopping the save.
				String unique = r.getAttribute("uniqueId");
				if (unique != null && unique.equalsIgnoreCase("on"))
				{
					proj.mUniqueId = true;
				try
				{
				String sNextId = r.getAttribute("setNextId");
				if (sNextId.length() >0)
				{
				int nextId = Integer.parseInt(sNextId);
				proj.mCount= nextId;
				}
				}
					catch (Exception e)
				{
				e.printStackTrace();
							}


				}

				String associatedString1 = r.getAttribute("associatedString1");
				if (associatedString1 != null)
				{
					proj.mAssociatedString1 = r.getAttribute("associatedString1");
				}
				String associatedString2 = r.getAttribute("associatedString2");
				if (associatedString2 != null)
				{
					proj.mAssociatedString2 = r.getAttribute("associatedString2");
				}

				// Adds the name to each selected group whose project list is already non-empty and
				// lacks it, storing only groups that changed; groups with a null or empty list are
				// left alone.
				String groupList[] = r.getAttributes("groupList");
				if (groupList != null)
				{
					for (int c = 0; c < groupList.length; c++)
					{
						Group g = bm.getGroup(groupList[c]);
						if (g != null && g.mProjectList != null && !g.mProjectList.isEmpty() && !g.mProjectList.contains(projName))
						{
							g.mProjectList.addElement(projName);
							bm.storeGroup(g);
						}
					}
				}

				Properties props0 = ContextManager.getGlobalProperties(0);

				// The project object is stored and registered with the BugManager only when
				// CardiganGroup is set globally or it has a unique id, prefix or suffix; otherwise
				// only its name goes into the hashtable below.
				proj.mContextId = bm.mContextId;
				if (props0.get("CardiganGroup") != null || proj.mUniqueId ||
						proj.mPrefix != null || proj.mSuffix != null)
				{
					proj.storeProject();
					bm.addProject(proj);
				}

				// The name serves as both key and value, and the whole hashtable is written back
				// to this context's config.
				h.put(projName, projName);
				ContextManager.getConfigInfo(bm.mContextId).updateHashtable(ConfigInfo.PROJECT, h);
				AdminLogger.addMessage(r, "field", "Project [" + projName + "] " + function);
			}
			catch (Exception e)
			{
				// The context id is recorded first so a failure during a multi-context add can be
				// traced to its context.
				ExceptionHandler.addMessage("Context: " + bm.mContextId);
				ExceptionHandler.handleException(e);
			}
		}


	/**
	 *  Handles adding, editing and deleting projects and builds the
	 *  project admin page.
	 *
	 *  @param  r The request object
	 */
	public void process(Request r)
		{

			Properties props = ContextManager.getGlobalProperties(r);
			// A configured permission survives only if it equals the login or is one of the user's
			// groups; otherwise it is cleared and only ADMIN users pass.
			String permission = (String) props.get("adminProjectPermission");
			if (permission != null)
			{
				String login = r.getAttribute("login");
        Vector groups = (Vector)r.mLongTerm.get("group");
				if (!login.equals(permission)) { if (groups == null || !groups.contains(permission)) { permission = null; } }
			}
			if (permission == null && r.mLongTerm.get("ADMIN") == null) {
				r.mCurrent.put("page", "com.other.error");
				r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
				return;
			}

			AdminMenu.getAdminSelectMenu(r);
			ConfigInfo ci = ContextManager.getConfigInfo(r);
			BugManager bm = ContextManager.getBugManager(r);

			String hashName = ConfigInfo.PROJECT;
			Hashtable h = ci.getHashtable(hashName);
			Project proj = null;

			String action = r.getAttribute("action");
			String origKey = r.getAttribute("origKey");
			String key = r.getAttribute("key");
			// A non-empty origKey means the form was opened by editing an existing project.
			boolean editing = origKey.length() > 0;
			// An add is checked against every existing name. An exact name match fails unless this
			// is an edit that keeps its original name: editing Alpha and saving as Alpha passes,
			// but a new project named Alpha fails. Any other project with the same non-empty
			// prefix or suffix also fails. Removing add from mCurrent keeps the add step below
			// from running.
			if ("add".equals(action))
			{
				Enumeration e = h.keys();
				while (e.hasMoreElements())
				{
					String nextkey = (String)e.nextElement();
					if (nextkey.equals(key))
					{
						if ((editing && !origKey.equals(key))
							|| (!editing && nextkey.equals(key)))
						{
							r.mCurrent.remove("add");
							r.mCurrent.put("errorMessage", "Error: A project with the name (" + key + ") already exists!");
							r.mCurrent.put("page", "com.other.error");
							return;
						}
					}
					else
					{
						Project nextproj = bm.getProject(nextkey);
						String prefix = r.getAttribute("prefix");
						String suffix = r.getAttribute("suffix");
						if (nextproj != null &&
								((prefix.length() > 0 && prefix.equals(nextproj.mPrefix)) ||
								 (suffix.length() > 0 && suffix.equals(nextproj.mSuffix))))
						{
							r.mCurrent.remove("add");
							r.mCurrent.put("errorMessage", "Error: There is already a project (" +
									nextproj.mName + ") with the same prefix and/or suffix.");
							r.mCurrent.put("page", "com.other.error");
							return;
						}
					}
				}
			}

			String editingProjectKey = null;

			// For a unique-id project, the first item found in that project stops the delete and
			// shows a note. If no item uses it, the unique-id flag is cleared and stored. No
			// project is removed here.
			if ("delete".equals(action))
			{
				proj = bm.getProject(r.getAttribute("key"));
				boolean found = false;
				if (proj != null && proj.mUniqueId)
				{
					Enumeration bugList = bm.getBugList().elements();
					while (bugList.hasMoreElements())
					{
						BugStruct bs = (BugStruct)bugList.nextElement();
						if (!bs.mProject.equals(proj.mName))
						{
							continue;
						}

						r.mCurrent.remove("action");
						r.mCurrent.remove("key");
						r.mCurrent.put("notes", "<SUB sDeleteUniqueProjectNote>");
						found = true;
						break;
					}
					if (found == false)
					{
						proj.mUniqueId = false;
						try
						{
							proj.storeProject();
						}
						catch (Exception e)
						{
							ExceptionHandler.handleException(e);
						}
					}
				}
				// proj is cleared so the form below shows blank values rather than the deleted
				// project's.
				proj = null;
			}

			handleSort(r, h, hashName);

			try {
				String sKey = (String)r.mCurrent.get("key");
				// Runs only if validation kept the add attribute. With no target contexts it adds
				// to the current context; otherwise it adds once per chosen id, each with its own
				// BugManager and hashtable, and a bad id or failure in one context does not stop
				// the rest.
				if ("add".equals(action) && r.mCurrent.get("add") != null)
				{
				    String[] contextsToAddTo = r.getAttributes("contextsToAddTo");
				    if (contextsToAddTo == null || contextsToAddTo.length == 0)
						{
				        addProject(r, bm, h, sKey);
						}
				    else
						{
				        for (int c = 0; c < contextsToAddTo.length; c++)
							{
				            String addContext = contextsToAddTo[c];
				            try
							{
				                int addContextId = Integer.parseInt(addContext);
				                ConfigInfo addCi = ContextManager.getConfigInfo(addContextId);
				                BugManager addBm = ContextManager.getBugManager(addContextId);
				                Hashtable addH = addCi.getHashtable(hashName);
				                addProject(r, addBm, addH, sKey);
				            }
				            catch (Exception ex)
							{
				                ExceptionHandler.handleException(ex);
				            }
				        }
				        h = ci.getHashtable(hashName); // reset the hashtable after updating other contexts
				    }
					proj = null;
				}
				else if ("edit".equals(action))
				{
					// Loads the project to prefill the form. Its key becomes origKey, so the next
					// submit counts as an edit, and it is used to preselect visible groups.
					proj = bm.getProject(sKey);
					r.mCurrent.put("origKey", sKey);
					editingProjectKey = sKey;
				}
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}

			if (proj != null && proj.mPrefix != null)
			{
				r.mCurrent.put("prefixValue", proj.mPrefix);
			}
			if (proj != null && proj.mSuffix != null)
			{
				r.mCurrent.put("suffixValue", proj.mSuffix);
			}
			if (proj != null && proj.mAssociatedString1 != null)
			{
				r.mCurrent.put("associatedString1Value", proj.mAssociatedString1);
			}
			if (proj != null && proj.mAssociatedString2 != null)
			{
				r.mCurrent.put("associatedString2Value", proj.mAssociatedString2);
			}


			// The unique-id box starts checked when defaultAsUniqueIdProjects is set globally. It
			// is also checked for an edited unique-id project, which additionally shows its next
			// count.
			Properties props0 = ContextManager.getGlobalProperties(0);
			if (props0.get("defaultAsUniqueIdProjects") != null)
			{
				r.mCurrent.put("uniqueIdCHECKED", "CHECKED");
			}

			if (proj != null && proj.mUniqueId)
			{
				r.mCurrent.put("nextIdValue", "<SUB sNextIdValue>: " + proj.mCount);
				r.mCurrent.put("uniqueIdCHECKED", "CHECKED");
			}

			Vector groupList = null;
			if (editingProjectKey != null)
			{
				groupList = bm.projectIsVisibleTo(editingProjectKey);
			}

			r.mCurrent.put("groupList", ci.getDropdown(r, ConfigInfo.GROUPS, null, groupList, null, true));

			// The hashtable is used as a DropdownHashtable, and its sort order picks the checked
			// radio; for example, order 2 sets sort2checked.
			DropdownHashtable dh = (DropdownHashtable) h;
			String existing = generateExisting(h, hashName, "com.other.AdminProject&action=edit",
					"<SUB sEditProject>");

			r.mCurrent.put("existing", existing);
			r.mCurrent.put("menu", dh.getDropdown(""));

			int val = dh.getSortOrder();
			r.mCurrent.put("sort" + val + "checked", "checked");

			// The add-to-tracks selector appears only when the user can reach more than one
			// context; its options are the active contexts.
			if (ContextManager.getAccessibleContextList(r).size() > 1)
			{
				r.mCurrent.put("addProjectToTracks", "<tr><td colspan=2><hr></td></tr>" +
					"<tr><td valign=\"top\"><b><SUB sAddToTracks>:</b></td><td colspan=\"2\">" +
					"<SELECT NAME=\"contextsToAddTo\" MULTIPLE SIZE=\"5\">" +
					"  <SUB contextOptionsProjectAdmin></SELECT></td></tr>");
				r.mCurrent.put("contextOptionsProjectAdmin",
					ContextManager.getInstance().getActiveContextsAsOptions(bm.mContextId));
			}

			// gParent stays empty unless the edited project has a parent, and marks the selected
			// entry in the parent dropdown.
			String gParent = new String();
			if (proj != null && proj.mProjectParent != null)
			{
				gParent = proj.mProjectParent;
			}

			if (props0.get("CardiganProject") != null)
			{
				String plist = ci.getDropdown(r, ConfigInfo.PROJECT, gParent, null, null, true);
				r.mCurrent.put("PROJECTPARENT", "<tr><td><b>Project Parent:</b> </td><td>" +
					" <select name=projectParent><option value=\"\">" +
					plist + "</select></td></tr>");
			}

			// The group visibility selector is shown unless CardiganGroup is set without
			// CardiganProject.
			if (props0.get("CardiganProject") != null ||
					props0.get("CardiganGroup") == null)
			{
				r.mCurrent.put("ADDTOPVFORGROUPS", "<tr><td valign=top><nobr><b><SUB sProjectVisibleToGroups>:</b></nobr></td><td>" +
					"<SELECT NAME=\"groupList\" SIZE=5 MULTIPLE>" +
					"<SUB groupList></SELECT></td></tr>");
			}
		}
}
