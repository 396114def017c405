/*
 * Builds the admin page for parent-child field hierarchies. process checks the ADMIN session flag
 * and handles a delete, sending it through a confirmation page unless that is disabled or already
 * given. It then stores the rendered hierarchy rows and the parent and child option lists in
 * request.mCurrent. Ids below 100 name fixed fields labelled from MainMenu.mTitleTable; larger ids
 * are user fields offset by 100, decoded by both getFieldLabel and the dropdown builder.
 * isProjectHierarchyChild collects the child values that active hierarchies allow for a set of
 * groups.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * List the field hierarchy definitions.
 *
 */
public class AdminFieldHierarchy implements Action
{
	/**
	 * Ids below 100 are looked up in mTitleTable, and a missing entry there returns null. Other
	 * ids drop the 100 offset and return the user field's mName. Any exception returns warning
	 * text showing the unoffset id, so 105 is reported as field 5.
	 */
	public static String getFieldLabel(int fieldId, int contextId)
	{
		try
		{
			if (fieldId < 100)
			{
				return (String) MainMenu.mTitleTable.get(new Integer(fieldId));
			}
			BugManager bugManager = ContextManager.getBugManager(contextId);
			UserField userField = bugManager.getField(fieldId - 100);
			return (userField.mName);

		}
		catch (Exception e)
		{
			if (fieldId > 100)
			{
				fieldId = fieldId - 100;
			}
			return ("Warning: Field " + fieldId + " does not exist!");
		}
	}

	/**
	 * The rows listing the given hierarchies (the track's when null). With adminLinks each row links
	 * to edit, edit table, import, export and delete; without, only to import and export. The links
	 * carry returnPage, the page FieldHierarchyTable leads back to.
	 */
	public static String getAdminFieldHierarchyTable(Request request, boolean adminLinks, Hashtable table, String returnPage)
	{
		BugManager bugManager = ContextManager.getBugManager(request);
		if (table == null)
		{
			table = bugManager.getHierarchyStructTable();
		}
		// Only the edit-table, import and export links carry this; the edit and delete links do
		// not.
		String returnUrl = "&returnPage=" + returnPage;
		StringBuffer existingList = new StringBuffer("");
		if (table.size() > 0)
		{
			// The header row is written only when rows follow, so an empty table yields an empty
			// string.
			existingList.append("<tr><th><SUB sParentField></th><th><SUB sChildField></th></tr>");
		}
		for (Enumeration e = table.elements(); e.hasMoreElements();)
		{
			HierarchyStruct hs = (HierarchyStruct) e.nextElement();
			String inactive = "";
			if (!hs.mActive)
			{
				inactive = "&nbsp; [<SUB sDisabled>] ";
			}
			String groupBasedUrl = "";
			String groupBased = "";
			if(hs.mGroupBased)
			{
				groupBasedUrl = "&groupBased=on";
				// This marks the request when any listed hierarchy is group-based; every such row
				// writes the same value.
				request.mCurrent.put("GroupBased", groupBasedUrl);
				groupBased = "&nbsp; [GroupBased] ";
			}
			String editLinks = "";
			String deleteLink = "";
			if (adminLinks)
			{
				// The edit links pass the group-based flag on. The second fragment opens its own
				// td cell.
				editLinks = "<A HREF=\"<SUB URLADD>&page=com.other.FieldHierarchyEdit&child=" + hs.mChildId + "&parent=" + hs.mParentId + groupBasedUrl + "\"><SUB sEdit></A> | " +
				"  <td><A HREF=\"<SUB URLADD>&page=com.other.FieldHierarchyTable&child=" + hs.mChildId + "&parent=" + hs.mParentId + groupBasedUrl + returnUrl + "\"><SUB sEdit> Table</A> | ";
				// The delete link is keyed by child id alone, which process reads back as "key"
				// when action is delete.
				deleteLink = " | <A HREF=\"<SUB URLADD>&page=com.other.AdminFieldHierarchy&key=" + hs.mChildId + "&action=delete\"><SUB sDelete></A>";
			}
			existingList.append(
				"<tr>" +
				"  <td>" + getFieldLabel(hs.mParentId, bugManager.mContextId) + "</td>" +
				"  <td>" + getFieldLabel(hs.mChildId, bugManager.mContextId) + "</td>" +
				"  <td>" + editLinks +
				"<A HREF=\"<SUB URLADD>&page=com.other.FieldHierarchyImport&child=" + hs.mChildId + "&parent=" + hs.mParentId + returnUrl + "\"><SUB sImport></A> | " +
				"<A HREF=\"<SUB URLADD>&page=com.other.FieldHierarchyExport&child=" + hs.mChildId + "&parent=" + hs.mParentId + returnUrl + "\"><SUB sExport></A>" + deleteLink + inactive + groupBased
				+ "</td>"+
				"</tr>");
		}
		return existingList.toString();
	}

	public static Vector isProjectHierarchyChild(Request request, UserField field, Vector assignedGroups, Vector selectedList)
	{
		return isProjectHierarchyChild(request, new Integer(field.mId + 100), assignedGroups, selectedList);
	}

	/**
	 * The same for a field given by its id: a fixed field's id, or a user field's id plus 100.
	 */
	public static Vector isProjectHierarchyChild(Request request, Integer fieldId, Vector assignedGroups, Vector selectedList)
	{
		BugManager bugManager = ContextManager.getBugManager(request);
		Hashtable table = bugManager.getHierarchyStructTable();
		// This stays null when the groups' project set is null or no hierarchy matches. Callers
		// can therefore tell that apart from a match that allowed no values, which returns an
		// empty vector.
		Vector vector = null;
		Vector projects = Group.getProjectSetForGroups(assignedGroups);
		if (projects == null)
		{
			return null;
		}
		for (Enumeration e = table.elements(); e.hasMoreElements();)
		{
			HierarchyStruct hs = (HierarchyStruct) e.nextElement();
			// Only active hierarchies under parent id 9 whose child is this field contribute
			// values.
			if (hs.mActive && hs.mParentId == 9 && hs.mChildId == fieldId.intValue())
			{
				if (vector == null)
				{
					vector = new Vector();
				}
				// only add items that also exist in the child's list!!
				for (Enumeration e2 = hs.mFlags.keys(); e2.hasMoreElements();)
				{
					// Each flag key has the form prefix:value. The value is kept only if the
					// prefix is in the groups' project set. For example, "Alpha:High" adds "High"
					// when the set contains "Alpha".
					String key = (String) e2.nextElement();
					if (!projects.contains(key.substring(0, key.indexOf(':'))))
					{
						continue;
					}
					String value = key.substring(key.indexOf(':') + 1);
					// A null selectedList applies no filter; otherwise the value must also appear
					// in it.
					if (selectedList != null && !selectedList.contains(value))
					{
						continue;
					}
					vector.addElement(value);
				}
			}
		}
		return (vector);
	}

	/**
	 * Handle the dispatching of this action.
	 */
	public void process(Request request)
	{
		// Users without the ADMIN flag are redirected to the error page, and nothing else runs.
		if (request.mLongTerm.get("ADMIN") == null)
		{
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		AdminMenu.getAdminSelectMenu(request);

		BugManager bugManager = ContextManager.getBugManager(request);
		String action = (String) request.mCurrent.get("action");
		if ("delete".equals(action))
		{
			String skey = (String) request.mCurrent.get("key");
			Integer key = new Integer(skey);
			Properties props = ContextManager.getGlobalProperties(request);
			// Until a request carries confirmed-delete, the forward page, key and a parent-child
			// label are stashed in mLongTerm for ConfirmDelete to show, and the chain is run. The
			// removal happens on that later, confirmed request.
			if (props.getProperty("disableConfirmDelete") == null && request.mCurrent.get("confirmed-delete") == null)
			{
				// Check for a confirmed deletion:
				request.mLongTerm.put("CD-forwardpage", request.mCurrent.get("page"));
				request.mLongTerm.put("CD-key", skey);
				HierarchyStruct fieldHierarchy = bugManager.getHierarchyStruct(key.intValue());
				String fieldHierarchyName = getFieldLabel(fieldHierarchy.mParentId, bugManager.mContextId) + "-"
						+ getFieldLabel(fieldHierarchy.mChildId, bugManager.mContextId);
				request.mLongTerm.put("CD-fieldname", fieldHierarchyName);
				request.mCurrent.put("page", "com.other.ConfirmDelete");
				HttpHandler.getInstance().processChain(request);
			}
			else
			{
				bugManager.removeHierarchyStruct(key);
			}
		}
		// This is read after any removal so that the listing reflects it.
		Hashtable table = bugManager.getHierarchyStructTable();
		request.mCurrent.put("existing", getAdminFieldHierarchyTable(request, true, table, "com.other.AdminFieldHierarchy"));

		StringBuffer parentList = new StringBuffer("");
		StringBuffer childList = new StringBuffer("");
		Hashtable props = ContextManager.getGlobalProperties(request);

		// The candidates are the fixed fields, with ENVIRONMENT and AREA left out when their
		// properties disable them, followed by list-type user fields. The Integer cast below
		// relies on every entry being an Integer.
		Vector list = new Vector();
		list.addElement(MainMenu.ASSIGNEDTO);
		if (props.get("disableVer") == null)
		{
			list.addElement(MainMenu.ENVIRONMENT);
		}
		list.addElement(MainMenu.PROJECT);
		if (props.get("disableArea") == null)
		{
			list.addElement(MainMenu.AREA);
		}
		list.addElement(MainMenu.PRIORITY);
		list.addElement(MainMenu.STATUS);

		Hashtable fields = ContextManager.getConfigInfo(bugManager.mContextId).getHashtable(ConfigInfo.FIELDS);
		Hashtable fieldTable = bugManager.getFieldTable();
		if (fieldTable != null && fields != null)
		{
			for (Enumeration e = fields.keys(); e.hasMoreElements();)
			{
				String name = (String) e.nextElement();
				UserField field = (UserField) fieldTable.get(name);
				// Only LIST_TYPE and USER_LIST_TYPE user fields are offered, encoded as id plus
				// 100.
				if (field != null && (field.mType == UserField.LIST_TYPE || field.mType == UserField.USER_LIST_TYPE))
				{
					list.addElement(new Integer(field.mId + 100));
				}
			}
		}

		// Dropdown parent and child lists:
		for (int i = 0; i < list.size(); i++)
		{
			Integer valueInt = (Integer) list.elementAt(i);
			int value = valueInt.intValue();
			// The option value is the encoded id, so user field 5 yields value 105.
			String n = "<option value=\"" + value + "\">";
			UserField field = null;
			if (value < 100)
			{
				// field is one of the fixed options...
				n = n + MainMenu.mTitleTable.get(valueInt);
			}
			else
			{
				field = bugManager.getField(value - 100);
				n = n + field.mName + "\n";
			}
			// Multi-select user fields are never offered as parents; fixed fields always are.
			if (field == null || !field.mMultiSelect)
			{
				// multi select fields are not allowed to be parent fields...
				parentList.append(n);
			}
			// The hierarchy table is keyed by child id. A field that is already a child is
			// therefore left out of the child list, which keeps each field to one parent.
			if (table.get(valueInt) == null)
			{
				// only allow a field to have one parent!
				// if it is already being used as a child
				// then don't add it as an option...
				childList.append(n);
			}
		}
		request.mCurrent.put("childList", childList.toString());
		request.mCurrent.put("parentList", parentList.toString());
	}

}
