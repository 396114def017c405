/*
 * Builds and edits parent/child field hierarchies. Each HierarchyStruct links one child field to
 * one parent field, and its mFlags table holds a "parentValue:childValue" key for each allowed
 * pair. The static getJsVars pair turns active hierarchies into JavaScript arrays (FieldVal,
 * FieldLabel, FieldParent) plus an fbtOnLoad function stored under FBTONLOAD in the request, and
 * the two ajax methods answer single-field lookups from the same flags. process serves the admin
 * page: it exports or imports pairs as CSV, applies a submitted checkbox grid, and renders that
 * grid, using isHidden to drop rows and columns for hidden groups. Field IDs below 100 name
 * built-in fields; IDs of 100 and up name user fields whose own ID is the value minus 100.
 */
package com.other;

import com.Ostermiller.util.ExcelCSVParser;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//  Struct looks like this
//  mParentId   mChildId    mFlags.
//  Priority :   Platform    (OS/2:OS/2, Unix:Unix)
//-----------------------------------------------------------------------------
public class FieldHierarchyTable implements Action
{
//-----------------------------------------------------------------------------
public static String getJsVars(Request req, Vector groups, BugStruct bs, HierarchyStruct hs, WorkflowStruct wf, Hashtable parents)
{
	// Returns the JavaScript for the single hierarchy hs, or only an alert(...) statement when a
	// user field is missing or is not a list. With a null parents table the onLoad line goes into
	// FBTONLOAD; otherwise it goes into parents under the parent ID. Without a request, page stays
	// empty, so the NewBug checks below then depend only on the control value being "2".
	String page = "";
	if (req != null)
		page = (String)req.mCurrent.get("page");
	StringBuffer jsVars = new StringBuffer("");    
	Integer childInt = new Integer (hs.mChildId);
	Integer parentInt = new Integer(hs.mParentId);
	ConfigInfo ci = ContextManager.getConfigInfo(req);
	BugManager bm = ContextManager.getBugManager(req);
	Hashtable parent;
	String parentHashname = "";
	String parentFieldName = "";
	// IDs below 100 resolve through the static ConfigInfo lookups to a config hashtable name and a
	// form field name. An ID such as 105 instead loads user field 5 and uses the form name
	// "field5".
	if (parentInt.intValue() < 100)
    {
        parentHashname = (String)ConfigInfo.mFieldLookup.get(parentInt);
    	parent = ci.getHashtable(parentHashname);
    	parentFieldName = (String)ConfigInfo.mFieldNameLookup.get(parentInt);
    }
    else
    {
        UserField uf = bm.getField(parentInt.intValue() - 100);
        if (uf == null)
        {
			String error = "Field Hierarchy Error: Parent field " + (parentInt.intValue() - 100) + " does not exist!";
			ExceptionHandler.appendMessage(error); 
			return "alert('" + error + "');\n";        	
        }
        parentFieldName = "field" + uf.mId;
        parent = uf.mList; 
        // Only the four list types can drive a hierarchy; any other type ends the call here, and
        // the caller receives just the alert statement.
        if (uf.mType != UserField.LIST_TYPE && uf.mType != UserField.USER_LIST_TYPE && uf.mType != UserField.GROUP_LIST_TYPE && uf.mType != UserField.PROJECT_LIST_TYPE)
        {
			String error = "Parent: " + uf.mName +  " (" + uf.mId + ")" + " is no longer a custom dropdown";
			System.out.println(error);
			return "alert('" + error + "');\n";        	
        }
        // User, group and project lists take their options from shared or per-user tables rather
        // than uf.mList. Group and project lists read the userProfile from the request's long-term
        // map, so they need a request.
        if (uf.mType == UserField.USER_LIST_TYPE)
        	{
        	parent = ci.mUserTagsDropdownHashtable;
	        }
	    else if (uf.mType == UserField.GROUP_LIST_TYPE)
        	{
	     	UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        	parent = up.getGroupsHash();
	        }
	    else if (uf.mType == UserField.PROJECT_LIST_TYPE)
        	{
	     	UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        	parent = up.getProjectsHash(ci, groups);
	        }
        if (uf.mAddBlank)
        {
        	// Add blank option for parent field, for completeness
            parent = (Hashtable)parent.clone();
        	parent.put("", "");
        }
    }
	Hashtable child;
	String childHashname = "";
	String childFieldName = "";
	if (childInt.intValue() < 100)
    {
        childHashname = (String)ConfigInfo.mFieldLookup.get(childInt);
    	child = ci.getHashtable(childHashname);
    	childFieldName = (String)ConfigInfo.mFieldNameLookup.get(childInt);
    }
    else
    {
        // Resolved the same way as the parent; the child's hashtable name stays empty for user
        // fields, just as the parent's does.
        UserField uf = bm.getField(childInt.intValue() - 100);
        if (uf == null)
			{
			// Unlike the parent branch, a missing child field is not passed to ExceptionHandler;
			// only the alert text is returned.
			return "alert('Field Hierarchy Error: Child field " + (childInt.intValue() - 100) + " does not exist!');\n";        	
			}
        childFieldName = "field" + uf.mId;
        child = uf.mList; 
        if (uf.mType != UserField.LIST_TYPE && uf.mType != UserField.USER_LIST_TYPE && uf.mType != UserField.GROUP_LIST_TYPE && uf.mType != UserField.PROJECT_LIST_TYPE)
        {
			String error = "Child: " + uf.mName +  " (" + uf.mId + ")" + " is no longer a custom dropdown";
			System.out.println(error);
			return "alert('" + error + "');\n";        	
        }
        if (uf.mType == UserField.USER_LIST_TYPE)
            {
            child = ci.mUserTagsDropdownHashtable;
	        }
	    else if (uf.mType == UserField.GROUP_LIST_TYPE)
        	{
	     	UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        	child = up.getGroupsHash();
	        }
	    else if (uf.mType == UserField.PROJECT_LIST_TYPE)
        	{
	     	UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        	child = up.getProjectsHash(ci, groups);
	        }
        if (uf.mAddBlank)
        {
			// Add blank option for child field, for completeness
            child = (Hashtable)child.clone();
        	child.put("", "");
        }
    }

	// The onLoad line calls changeField on the parent's form control when the form has one, so the
	// child dropdown is filtered for the parent's initial value.
	if (req != null)
	{
	    // Get overall onLoad call
	 	String fbtOnLoad = (String)req.mCurrent.get("FBTONLOAD");
	
	 	// Create on load line for this entry
		String nextLine = "  if (document.entry_form." + parentFieldName + "!=undefined) changeField(document.entry_form." + parentFieldName + "); \n";
		// With a parents table, the line is stored under the parent ID, so hierarchies that share
		// a parent end up with one call. Otherwise the line is appended to FBTONLOAD, skipping
		// exact duplicates. That branch requires FBTONLOAD to already hold a string, which both
		// callers in this class set to "" beforehand.
		if (parents != null)
		{
			parents.put("" + hs.mParentId, nextLine);
		}
		else
		{
		// Add this to list if isn't already there
		if (fbtOnLoad.indexOf(nextLine) < 0)
			fbtOnLoad += nextLine;
		req.mCurrent.put("FBTONLOAD", fbtOnLoad);
		}
	}

	// Dont generate the source data set.
	if (ContextManager.getGlobalProperties(bm.mContextId).get("ajaxFieldHierarchy") != null)
	{
		// With ajaxFieldHierarchy set, the onLoad registration above still happens, but no value
		// arrays are written for this hierarchy.
		return "";
	}

	// Parent values are every key of the parent list, with no flow restriction.
	Vector parentVals = new Vector();
	Enumeration e = ci.getKeysForList(parent, parentHashname, null);
	while(e.hasMoreElements())
	{
		parentVals.addElement(e.nextElement());
	}
	Vector subset = null;
	// The subset narrows the child's workflow set by the caller's groups: the projects of those
	// groups for the project field, their users for assigned-to, and the status set for the given
	// bug. It is built only when both a request and groups are present.
	if (req != null && groups != null)
	{	
		if (childInt.intValue() == MainMenu.PROJECT.intValue())
		{
			subset = Group.getProjectSetForGroups(groups);
		}
		else if (childInt.intValue() == MainMenu.ASSIGNEDTO.intValue())
		{
			subset = Group.getUserSetForGroups(groups, req);
		}
		else if (bs != null && childInt.intValue() == MainMenu.STATUS.intValue())
		{
			subset = ModifyBug.getStatusSet(req, bs);	
		}
	}
	Vector flowSet = null;
	boolean userList = false;
	// Built-in children take their flow set from the workflow and the subset. For user-list custom
	// fields the subset is the users of the groups. Either kind of user field sets userList.
	if (childInt.intValue() < 100)
	{
	 	flowSet = ModifyBug.getFlowSet(req, childFieldName, wf, subset);
	
	 	if (childInt.equals(MainMenu.ASSIGNEDTO))
		{
	 		userList = true;
		}
	}
	else
	{
        UserField uf = bm.getField(childInt.intValue() - 100);
        if (uf != null)
        {
		 	Vector uSet = null;
		 	if (uf.mType == UserField.USER_LIST_TYPE)
		    {
				uSet = Group.getUserSetForGroups(groups,req);
				userList = true;
		    }
		 	flowSet = ModifyBug.getFlowSet(req, "" + uf.mId, wf, uSet);	        

		    // Under PASSIT, a hookup receives the field and the current flow set in a scratch
		    // request; any reducedFlowSet it leaves there replaces the flow set.
		    if (ServerConstants.PASSIT)
		    {
				Request tReq = new Request();
				tReq.mCurrent.put("uf", uf);
				if (flowSet != null)
					tReq.mCurrent.put("flowSet", flowSet);
				HookupManager.getInstance().callHookup(
				   "com.other.UserField.reduceFlowSet", tReq, uf);
				if (tReq.mCurrent.get("reducedFlowSet") != null)
				{
					flowSet = (Vector)tReq.mCurrent.get("reducedFlowSet");
				}
			}
        }
	}
	
	// With showUserTagsFirst set, each user entry in the flow set is rewritten through
	// getTagString before it filters the child list.
	if (	flowSet != null &&
			userList && 
			ContextManager.getGlobalProperties(bm.mContextId).get("showUserTagsFirst") != null)
	{
		Vector tagFlowSet = new Vector();
	    Enumeration flowEnum = flowSet.elements();
	    while (flowEnum.hasMoreElements())
	    	tagFlowSet.addElement(UserProfile.getTagString((String)flowEnum.nextElement(), bm.mContextId));
	    flowSet = tagFlowSet;
	}
		
	// childVals and childLabels are read from the same table with the same flow set, so index d of
	// one belongs to index d of the other. The pair loop below depends on that alignment.
	Vector childVals = new Vector();
	e = ci.getKeysForList(child, childHashname, flowSet);
	while(e.hasMoreElements())
	{
		childVals.addElement(e.nextElement());
	}
		
	Vector childLabels = new Vector();
	if (childHashname.equals(ConfigInfo.PRIORITY))
	{
        // Priority is special, by returning keys here we enable hierarchy to work with 
        // any currently enabled set of priorities.  Values retrieved by this list will
        // still be the numeric ones either way, so no conflicts.
		e = ci.getKeysForList(child, childHashname, flowSet);
	}
	else
		e = ci.getList(child, childHashname, flowSet);
	while(e.hasMoreElements())
	{
		// Only labels are translated for display; the raw values stay in childVals and are what
		// get submitted.
		childLabels.addElement(bm.translate(req, childInt, (String)e.nextElement()));
	}
	Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
	// Registers the link both ways. FieldVal and FieldLabel of the parent list its child field
	// names, and FieldParent of the child lists its parents. Each array is created on first use,
	// so several hierarchies can add to the same one.
	jsVars.append("if (! FieldVal[" + '"' + parentFieldName + '"' + "]) {\n");
	jsVars.append("  " + "FieldVal[" + '"' + parentFieldName + '"' + "]" + "= new Array();\n");
	jsVars.append("  " + "FieldLabel[" + '"' + parentFieldName + '"' + "]" + "= new Array();\n");
	jsVars.append(" }\n");
	jsVars.append("FieldVal[" + '"' + parentFieldName + '"' + "]" + ".push(" + 
		'"' + childFieldName + '"' + ");\n");
	jsVars.append("FieldLabel[" + '"' + parentFieldName + '"' + "]" + ".push(" + 
		'"' + childFieldName + '"' + ");\n");
	jsVars.append("if (! FieldParent[" + '"' + childFieldName + '"' + "]) {\n");
	jsVars.append("  " + "FieldParent[" + '"' + childFieldName + '"' + "]" + "= new Array();\n");
	jsVars.append(" }\n");
	jsVars.append("FieldParent[" + '"' + childFieldName + '"' + "]" + ".push(" + 
		'"' + parentFieldName + '"' + ");\n");
    StringBuffer sFieldVal = new StringBuffer("");
    StringBuffer sFieldLabel = new StringBuffer("");
	// controlVal on the parent decides whether a placeholder entry keyed by "parentField~<SUB
	// sSelectMandatory>~childField" is written. It applies on the new-bug page whenever a control
	// value exists, and on other pages only when the value is "2".
	String mand = NewBug.controlVal(req, parentInt.intValue(), groups, fieldControl, wf, true);
	if (mand != null && (page.equals("com.other.NewBug") || mand.equals("2")))
	{
	    sFieldVal.append("FieldVal[" + '"' + parentFieldName + "~<SUB sSelectMandatory>~" + childFieldName + "\"] = new Array(" + 
	        '"' + "<SUB sSelectMandatory>" + '"' + ");\n");
	    sFieldVal.append("FieldLabel[" + '"' + parentFieldName + "~<SUB sSelectMandatory>~" + childFieldName + "\"] = new Array(" + 
	        '"' + "<SUB sSelectMandatory>" + '"' + ");\n");
	}
    // Writes one array pair per parent value, keyed "parentField~value~childField"; for example,
    // parent "os", value "Unix" and child "shell" give FieldVal["os~Unix~shell"]. Double quotes in
    // the value are backslash-escaped so the key stays a valid string literal.
    for (int c=0;c<parentVals.size();c++)
    {
        boolean first = true;
        String pVal = parentVals.elementAt(c).toString();
        pVal = Util.replaceString(pVal, "\"", "\\\"");
        sFieldVal.append("FieldVal[\"" + parentFieldName + "~" + pVal + "~" + childFieldName + 
            "\"] = new Array(");
        sFieldLabel.append("FieldLabel[\"" + parentFieldName + "~" + pVal + "~" + childFieldName + 
            "\"] = new Array(");
	    // The child's own control value puts the placeholder first in each array. first then
	    // tracks whether a comma is needed before the next entry.
	    mand = NewBug.controlVal(req, childInt.intValue(), groups, fieldControl, wf, true);
        if (mand != null && (page.equals("com.other.NewBug") || mand.equals("2")))
        {
            sFieldVal.append('"' + "<SUB sSelectMandatory>" + '"');
            sFieldLabel.append('"' + "<SUB sSelectMandatory>" + '"');
            first = false;
        }
        for (int d=0; d<childVals.size(); d++)
        {
            String childVal = (String)childVals.elementAt(d);
            String childLabel = (String)childLabels.elementAt(d);
            
            boolean passedGroup = false;
            // In a group-based hierarchy each child value is treated as a login. The child passes
            // if any of that user's groups is flagged against the parent value, as with the key
            // "Unix:admins". A child with no profile only logs a warning and can still pass
            // through a direct flag.
            if (hs.mGroupBased)
            {
            	UserProfile up = bm.getUserProfile(childVal);
            	if (up != null)
            	{
	            	Vector childGroups = up.getGroups();
	            	Enumeration ge = childGroups.elements();
	            	while (ge.hasMoreElements())
	            	{
	            		String grp = (String) ge.nextElement();
	            		
	            		// For group based hierarchy, children automatically show up for parent if they are
	            		// a member of a group this parent belongs to
	            		if (hs.mFlags.get(pVal + ":" + grp) != null)
	            		{
	            			passedGroup = true;
	            		}
	            	}
            	} else {
            		ExceptionHandler.addMessage("Group Based Hierarchy Warning : Could not find User Profile for : " + childVal);
            	}
            }
        	// A direct flag can match by either the child value or its translated label.
        	if (passedGroup ||
        	hs.mFlags.get(pVal + ":" + childVal) != null || 
        	hs.mFlags.get(pVal + ":" + childLabel) != null)
        	{
                if (first)
                    first = false;
                else
                {
                    sFieldVal.append(",");
                    sFieldLabel.append(",");
                }
                sFieldVal.append('"' + childVal + '"');
                sFieldLabel.append('"' + childLabel + '"');
        	}
        }

        sFieldVal.append(");\n");
        sFieldLabel.append(");\n");
    }
    jsVars.append(sFieldVal.toString());
    jsVars.append(sFieldLabel.toString());
    // The "parentField~~childField" entry serves an empty parent selection: it offers one
    // empty-string option.
    jsVars.append("FieldVal[" + '"' + parentFieldName + "~~" + 
		childFieldName + "\"" + "] = new Array(" + '"' +  "\"" + ");\n");
    jsVars.append("FieldLabel[" + '"' + parentFieldName + "~~" + 
		childFieldName + "\"" + "] = new Array(" + '"' +  "\"" + ");\n\n");          
	return jsVars.toString();	
}
//-----------------------------------------------------------------------------
public static String getJsVars(Request req, Vector groups, BugStruct bs, WorkflowStruct wf)
{
	// Builds the script for every hierarchy in the manager's table and wraps the collected onLoad
	// lines in one fbtOnLoad function. The reset ensures the final wrap starts from an empty
	// FBTONLOAD.
	if (req != null)
		req.mCurrent.put("FBTONLOAD", "");
 	BugManager bm = ContextManager.getBugManager(req);
 	Hashtable parents = new Hashtable();
 	Hashtable children = new Hashtable();
    StringBuffer jsVars = new StringBuffer("");
    Hashtable h = bm.getHierarchyStructTable();
    for (Enumeration e = h.elements(); e.hasMoreElements();)
    {
    	// children records every child ID. parents first holds the struct; for an active entry the
    	// inner call overwrites it with that parent's changeField line, and an inactive entry is
    	// removed so it yields no line.
    	HierarchyStruct hs = (HierarchyStruct) e.nextElement();
    	children.put("" + hs.mChildId, "1");
		parents.put("" + hs.mParentId, hs);
		if (hs.mActive)
		{
			jsVars.append(getJsVars(req,groups,bs,hs,wf,parents));
	    }
	    else
	    {
			parents.remove("" + hs.mParentId);	    	
	    }
    }
	
	// Remove IDs that are also children
	// This leaves only true parents (not children of other parents) in list.
	for (Enumeration e = children.keys(); e.hasMoreElements();)
	{
		// For hierarchies country→state and state→city, state is removed here, so only country's
		// changeField line remains.
		Object child = e.nextElement();
		parents.remove(child);
	}
	
	// Add remaining to onLoad
	String onLoadLines = "";
	// These values are the onLoad strings. Hashtable order is unspecified, so the order of the
	// calls inside fbtOnLoad is too.
	for (Enumeration e = parents.elements(); e.hasMoreElements();)
	{
		Object next = e.nextElement();
		onLoadLines += next;
	}

	if (req != null)
	{
	    // Get overall onLoad call
	 	String fbtOnLoad = req.getAttribute("FBTONLOAD");
	 	// The function runs the collected lines, then sets onLoadDefaultsDone and calls hideInit.
	 	fbtOnLoad = "\nfunction fbtOnLoad() { \n" + fbtOnLoad + onLoadLines + "  onLoadDefaultsDone = true;\n" +
	 		"  hideInit();\n} \n";
		req.mCurrent.put("FBTONLOAD", fbtOnLoad);
	}
	return jsVars.toString();	
}
//-----------------------------------------------------------------------------
public boolean isHidden(int pos, Integer fld, Vector vals, Vector groupVector, Vector hideGroupIdVector, int contextId)
{
	// Decides whether the value at pos in vals gets no row or column in the grid. Only the
	// assigned-to field, user-list custom fields and the project field are checked; every other
	// field returns false.
	boolean hidden = false;
    BugManager bm = ContextManager.getBugManager(contextId);
    UserField uf = bm.getField(fld.intValue() - 100);
    
	if (	fld.equals(MainMenu.ASSIGNEDTO) ||
			(uf != null && uf.mType == UserField.USER_LIST_TYPE))
	{
		// A user is hidden when it belongs to any group named in hideGroupIdVector. Names that
		// resolve to no group are skipped.
		for(Enumeration e = hideGroupIdVector.elements(); e.hasMoreElements();)
		{
			Group g = bm.getGroup((String)e.nextElement());

			// Will assume this is a group id

    		if (g != null)
    		{
    	        Vector usersInGroup = bm.getUsersInGroup(g);
    	        if (usersInGroup.contains(vals.elementAt(pos)))
        		{
    				hidden = true;
    				break;
    	        }    			
    		}
		}    			
	}
	else if (fld.equals(MainMenu.PROJECT))
	{
		// Suppose groups A (hidden) and B (shown) both list project X. Reaching B sets false and
		// ends the loop, whatever the order. If only A lists X, the result stays true, and a
		// project that no group lists stays visible.
		Enumeration e = groupVector.elements();
        while (e.hasMoreElements()) 
        {
            String sGroup = (String)e.nextElement();
			Group g = bm.getGroup(sGroup);
    		if (g != null)
    		{
    			if (g.mProjectList.contains(vals.elementAt(pos)))
    			{
        			// This is kind of odd -- we need to allow the final tally on "Hidden" to be
    				// over-ruled. So a user might have a project assigned to more than one group, 
    				// one of which sees the project and one of which doesn't.  As long as at least
    				// one grants visibility we will allow it.
        			if (hideGroupIdVector.contains(sGroup))
               			hidden = true;
        			else
        			{
	            			hidden = false;
	            			break;
        			}
    			}
    		}
        }
	}
	return hidden;
}
//-----------------------------------------------------------------------------
@Override
public void process(Request r)
{
    // Handles the hierarchy admin page. Request parameters child and parent select the pair.
    // Export and import return early; an update is stored, and then the checkbox grid, dropdowns
    // and preview script are built.
    boolean doImport = r.mCurrent.get("import") != null;
    boolean doExport = r.mCurrent.get("export") != null;
    Vector specialAdminGroups = AdminListFieldMenu.checkSpecialAdminPermission(r, "listFieldAdminGroups");
    // Admins always pass. A non-admin who belongs to a listFieldAdminGroups group may only import
    // or export.
    if ((r.mLongTerm.get("ADMIN") == null) && (specialAdminGroups.isEmpty() || (!doImport && !doExport)) )
    {
        r.mCurrent.put("page", "com.other.error");
        r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
        return;
    }
    ConfigInfo ci = ContextManager.getConfigInfo(r);
    BugManager bm = ContextManager.getBugManager(r);
    try
    {
        // A missing or non-numeric ID throws, and the outer catch turns that into the "Invalid
        // Parameters" error page.
        Integer childInt = new Integer((String)r.mCurrent.get("child"));
        Integer parentInt = new Integer((String)r.mCurrent.get("parent"));
        
        if (childInt.equals (parentInt))
        {
            r.mCurrent.put("page", "com.other.error");
            r.mCurrent.put("errorMessage", "Cannot select parent and child with the same fields.  Press back and select new values.");
            return;
        }
    
        Hashtable parent;
        String parentHashname = "";
        String parentFieldName = "";
        String parentName = "Undefined";
        UserField ufParent = null;
        // Here user-list fields are edited against the USERS config table, not the tag table that
        // getJsVars uses.
        if (parentInt.intValue() < 100)
        {
	        parentHashname = (String)ConfigInfo.mFieldLookup.get(parentInt);
	    	parent = ci.getHashtable(parentHashname);
	    	parentFieldName = (String)ConfigInfo.mFieldNameLookup.get(parentInt);
	    	parentName = (String)MainMenu.mTitleTable.get(parentInt);
	    }
	    else
	    {
	        ufParent = bm.getField(parentInt.intValue() - 100);
	        if (ufParent.mType == UserField.USER_LIST_TYPE)
	        {
	        	parent = ci.getHashtable(ConfigInfo.USERS);
	        	parentHashname = ConfigInfo.USERS;
	        }
	        else
	        	parent = ufParent.mList;
	        if (ufParent.mAddBlank)
	        {
	        	// Add blank option for parent field, for completeness
	        	parent = (Hashtable)parent.clone();
	        	parent.put("", "");
	        }
	    	parentFieldName = "field" + ufParent.mId;
	        parentName = ufParent.mName;
	    }
	    r.mCurrent.put("parentName", parentName);

        Hashtable child;
        String childHashname = "";
        String childFieldName = "";
        String childName = "Undefined";
        UserField ufChild = null;
        if (childInt.intValue() < 100)
        {
	        childHashname = (String)ConfigInfo.mFieldLookup.get(childInt);
	    	child = ci.getHashtable(childHashname);
	    	childFieldName = (String)ConfigInfo.mFieldNameLookup.get(childInt);
	    	childName = (String)MainMenu.mTitleTable.get(childInt);
	    }
	    else
	    {
	        ufChild = bm.getField(childInt.intValue() - 100);
	        if (ufChild.mType == UserField.USER_LIST_TYPE)
	        {
	        	child = ci.getHashtable(ConfigInfo.USERS);
	        	childHashname = ConfigInfo.USERS;
	        }
	        else
	        	child = ufChild.mList;
	        if (ufChild.mAddBlank)
	        {
	        	// Add blank option for child field, for completeness
	        	child = (Hashtable)child.clone();
	        	child.put("", "");
	        }
	    	childFieldName = "field" + ufChild.mId;
	    	childName = ufChild.mName;
	    }
	    r.mCurrent.put("childName", childName);
	    

        // The existing struct is looked up by child ID alone. For a group-based hierarchy,
        // existing or requested, the grid lists groups as children instead of the field's values.
        HierarchyStruct hs = bm.getHierarchyStruct(childInt);
        if ((hs != null && hs.mGroupBased) || "on".equals(r.mCurrent.get("groupBased")))
        {
        	child = bm.getGroupList();
        	childHashname = ConfigInfo.GROUPS;
        }
        
        boolean checkall = false;
        Hashtable oldFlags = null;
        // oldFlags is copied before any change so logFieldHierarchyChanges can compare old and
        // new. It stays null when no struct exists, and that skips logging.
        if (hs != null)
        	oldFlags = (Hashtable)hs.mFlags.clone();
        // A missing struct or a changed parent starts a new, empty struct. On a plain view, with
        // no update, checkall then pre-checks every box.
        if (hs == null || parentInt.intValue() != hs.mParentId)
        {
			hs = new HierarchyStruct(childInt.intValue(), parentInt.intValue());
			if (r.mCurrent.get("update") == null)
		    	checkall = true;
        }
        // Values and labels come from the same tables with no flow set, so index i of each list
        // refers to the same entry. Both the export loops and the checkbox numbering follow this
        // order.
        Vector parentVals = new Vector();
        Enumeration e = ci.getKeysForList(parent, parentHashname, null);
        while(e.hasMoreElements())
        {
            parentVals.addElement(e.nextElement());
        }
        Vector parentLabels = new Vector();
        e = ci.getList(parent, parentHashname, null);
        while(e.hasMoreElements())
        {
            parentLabels.addElement(e.nextElement());
        }	
        Vector childVals = new Vector();
        e = ci.getKeysForList(child, childHashname, null);
        while(e.hasMoreElements())
        {
            childVals.addElement(e.nextElement());
        }
        Vector childLabels = new Vector();
        e = ci.getList(child, childHashname, null);
        while(e.hasMoreElements())
        {
            childLabels.addElement(e.nextElement());
        }	

        if (doExport)
        {
            StringBuffer content = new StringBuffer();
            Hashtable otherParents = (Hashtable)parent.clone();
            
            // singleRelationshipPerRow writes one row per parent value: the parent followed by
            // each flagged child, as in "Unix","Bash","Csh". A parent with no children still
            // produces an empty line.
            if ("singleRelationshipPerRow".equals(r.mCurrent.get("exportType")))
            {
                for (int d=0; d<parentVals.size(); d++)
                {
                	String nextLine = "";
	                String nextParent = (String)parentVals.elementAt(d);
	
	                for (int c=0;c<childVals.size();c++)
	                {
	                    String nextChild = (String)childVals.elementAt(c);
	                    
	                    if ("1".equals((String)hs.mFlags.get(nextParent + ":" + nextChild)))
	                	{
	                    	if (nextLine.length() == 0)
	                    		nextLine = 
							"\"" + nextParent + "\"" + "," +
							"\"" + nextChild + "\"";
	                    	else 
	                    		nextLine += ",\"" + nextChild + "\"";                    		
		                }
		            }
					content.append(nextLine);
	                content.append("\r\n");
                }	                
            }
            else if ("fullRelationshipsPerRow".equals(r.mCurrent.get("exportType")))
            {
                // fullRelationshipsPerRow writes a header of the substituted field names, then one
                // "parent","child" row per flagged pair. otherParents starts with every parent and
                // loses each one that had a pair. The parents left over are written as "parent",
                // with an empty child.
                content.append(HttpHandler.subst(parentName + "," + childName + "\r\n", r, null));
                for (int d=0; d<parentVals.size(); d++)
                {
	                String nextParent = (String)parentVals.elementAt(d);
	                for (int c=0;c<childVals.size();c++)
	                {
                       String nextLine = "";
	                    String nextChild = (String)childVals.elementAt(c);
	                    
	                    if ("1".equals((String)hs.mFlags.get(nextParent + ":" + nextChild)))
	                	{
	                    	nextLine = 
							"\"" + nextParent + "\"" + "," +
							"\"" + nextChild + "\"";
		                    content.append(nextLine);
		                    content.append("\r\n");
		                    otherParents.remove(nextParent);
		                }
		            }
                }
                Enumeration otherEnum = otherParents.keys();
                while (otherEnum.hasMoreElements())
                {
                    String nextParent = (String)otherEnum.nextElement();
                    String nextLine = 
						"\"" + nextParent + "\"" + ",";
                    content.append(nextLine);
                    content.append("\r\n");
                }
            }

            // The whole HTTP reply is stored under RAW as a download named H plus the parent ID,
            // such as H105.csv.
            StringBuffer raw = new StringBuffer();
            raw.append(HttpHandler.HTTP_OK +
              "Content-Type: " + "text/plain"  + "\r\n" + 
              "Content-Disposition: attachment; filename=H" + 
              parentInt + ".csv" + "\r\n" + 
              "Content-Length: " + content.length() + "\r\n" + HttpHandler.getHttpHeaders(r) + "\r\n");
            raw.append(content);
            r.mCurrent.put("RAW", raw.toString());
            return;
        }
        if (doImport) // import (file)	
        {
            // Without addNewValues, unknown values are still stored but listed in the report. With
            // it, the imported values are also passed to addNewValuesToField, together with the
            // remove and trim options.
            String contents = ImportCheck.getUploadContents(r);
            boolean addNewValues = r.mCurrent.get("addNewValues") != null; 
            boolean removeOldValues = r.mCurrent.get("removeOldValues") != null;
            boolean trimValues = r.mCurrent.get("trimValues") != null;
            if (contents == null || contents.length() <= 0) 
            {
                r.mCurrent.put("errorMessage", "<B>Invalid File / URL </B>");
                r.mCurrent.put("page", "com.other.AdminDataImport");
                return;
            }	
            try
            {
            	// Create a StringReader on our contents
        		StringReader sr = new StringReader(contents);
        		
        		// Now create our excel CSV Parser (which can handle quotations)
        		ExcelCSVParser parser = new ExcelCSVParser(sr);
        		
        		StringBuffer sbResults = new StringBuffer();
        		String[] line;
        		int lineCount = 0;
        		
        		Hashtable parentHash = new Hashtable();
        		Vector importedParentVals = new Vector();
        		Vector importedChildVals = new Vector();
        		while ((line = parser.getLine()) != null)
        		{
        			// A line with fewer than two fields is reported and skipped without being
        			// counted. Any report text stops the import from being applied, but parsing
        			// continues.
        			if (line.length < 2)
        			{
        				sbResults.append("Problem with line : " + (lineCount + 1));
        				continue;
        			}
        			
	                String parentSide = line[0];
	                if (parentSide.indexOf(" (") > 0)
	                {
	                }
	                String childSide = line[1];
        	
	                // In full mode the first accepted line is a header that must equal the
	                // substituted parent and child names, and a mismatch ends parsing with an
	                // error. Single mode has no header row.
	                if (lineCount != 0 || ("singleRelationshipPerRow".equals(r.mCurrent.get("importType"))))
                    {
                        if (addNewValues)
                        {
                        	importedParentVals.add(parentSide);
                        }
                        // parentHash maps each parent to a set of children (key equals value), so
                        // a parent repeated across rows merges and duplicate pairs collapse.
                        Hashtable childHash = (Hashtable)parentHash.get(parentSide);
                        if (childHash == null) childHash = new Hashtable();
		                if ("singleRelationshipPerRow".equals(r.mCurrent.get("importType")))
                        {
                			for (int i = 1; i<line.length; i++)
                			{
			                    String next = line[i];
		                        if (addNewValues)
		                        {
		                            importedChildVals.add(next);
		                        }
		                        childHash.put(next, next);
                			}
                		}
		                else if ("fullRelationshipsPerRow".equals(r.mCurrent.get("importType")))
                        {
		                        childHash.put(childSide, childSide);
		                        if (addNewValues)
		                            importedChildVals.add(childSide);
                		}
                   		parentHash.put(parentSide, childHash);
                    	
                    	lineCount++;
                    }
		            else
		            {
	                    if (!parentSide.equals(HttpHandler.subst(parentName, null, null)) || !(childSide.equals(HttpHandler.subst(childName, null, null))))
	                    {
                            sbResults.append("First line does not match parent/child field names: " + parentSide + "/" + childSide);
	                        break;
	                    }
		            	lineCount++;	            
		            }
        		}
        		sr.close();	    	
        		
                // Changes apply only if parsing recorded no message. The flags are then replaced
                // wholesale by the imported pairs, so pairs not in the file are dropped.
                if (sbResults.length() <= 0)
                {
                // Import okay, now start processing
                	sbResults.append("<P>Results from this import : <BR>\n");

                	// Delete all old values first
                	hs.mFlags = new Hashtable();
                	
                    for (Enumeration p = parentHash.keys(); p.hasMoreElements();)
					{
						String nextParent = (String) p.nextElement();
						Hashtable childHash = (Hashtable) parentHash.get(nextParent);
						// Unmatched parent or child values are only reported; their pairs are
						// still stored.
						if (!addNewValues && parent.get(nextParent) == null)
						{
							sbResults.append("" + nextParent + " did not match any existing parent value<BR>\n");
						}
                    	for (Enumeration c = childHash.keys(); c.hasMoreElements();)
    					{
    						String nextChild = (String) c.nextElement();
		                    hs.mFlags.put(nextParent + ":" + nextChild, "1");
							if (!addNewValues && 
									child.get(nextChild) == null)
							{
								sbResults.append("" + nextChild + " did not match any existing child value<BR>\n");
							}
    					}
					}
					
                   bm.storeHs(hs);

                   if (addNewValues)
                   {
						bm.addNewValuesToField(hs.mParentId, importedParentVals, removeOldValues, trimValues);
						bm.addNewValuesToField(hs.mChildId, importedChildVals, removeOldValues, trimValues);
                   }
                   
                   sbResults.append("Done<BR>");
                   logFieldHierarchyChanges(r, hs.mChildId, oldFlags, hs.mFlags);
                   
                   // Clearing mFieldHierarchyCheck and calling rebuildHierarchyCheckHash refresh
                   // the hierarchy check after a store. The update path below does the same.
                   bm.mFieldHierarchyCheck = null;
                   ClientThread.rebuildHierarchyCheckHash(false);
                }
                String returnPage = (String)r.mCurrent.get("returnPage");
                // returnPage comes from the request and is entity-escaped by htmlAttr before it
                // goes into the link.
                if (returnPage == null || returnPage.length() == 0) returnPage = "com.other.AdminFieldHierarchy";
                sbResults.append("<P>Back to <a href=\"<SUB URLADD>&page=" + htmlAttr(returnPage) + "\">FieldHierarchy menu</a>");
                r.mCurrent.put("page", "com.other.info");
                r.mCurrent.put("infoMessage", sbResults.toString());
                return;
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        // Rebuilds the flags from the checked boxes only, so unchecked pairs drop out. With 3
        // parent values, check7 maps to parent index 7 % 3 = 1 and child index 7 / 3 = 2.
        if (r.mCurrent.get("update") != null)
        {
            hs.mFlags = new Hashtable();
            
        	int maxCheck = parent.size() * child.size();
		   for (int c=0; c<maxCheck; c++)
		   {
		   	// Checkbox index is childIndex * parentCount + parentIndex
		   	if (r.mCurrent.get("check" + c) != null)
		   	{
		   		String parentVal = parentVals.elementAt((c % parentVals.size())).toString();
		   		String childVal = childVals.elementAt((c / parentVals.size())).toString();
                hs.mFlags.put(parentVal + ":" + childVal, "1");
		   	}
		   }
		   // A non-empty disable parameter marks the hierarchy inactive, and the all-hierarchies
		   // getJsVars then skips it.
		   String disable = r.getAttribute("disable");
		   if (disable != null && disable.length() > 0)
		   {
		      hs.mActive = false;
		   }
		   else
		   {
		   	hs.mActive = true;
		   }
		   if ("on".equals(r.getAttribute("groupBased")))
		   {
   	    	hs.mGroupBased = true;
   	    }
   	    else
   	    {
   	    	hs.mGroupBased = false;
   	    }
		   bm.storeHs(hs);
		   
                logFieldHierarchyChanges(r, hs.mChildId, oldFlags, hs.mFlags);

           bm.mFieldHierarchyCheck = null;
           ClientThread.rebuildHierarchyCheckHash(false);
        }	
        // Only group keys that resolve to a Group reach the hide options and isHidden.
        Hashtable groupList = ci.getHashtable(ConfigInfo.GROUPS);
        Vector groupVector = new Vector();
        Vector groupIdVector = new Vector();
        Vector hideGroupIdVector = new Vector();
        e  = groupList.keys();
		while (e.hasMoreElements())
		{		    
		    String key = (String)e.nextElement();
		    Group g = bm.getGroup(key);
		    if (g != null)
		    {
				groupVector.addElement(key);
				groupIdVector.addElement("" + g.mGroupId);
		    }
		}	
		// hideNone leaves the hide list empty, so nothing is hidden. Otherwise the hideGroup
		// criteria are used and shown as selected options.
		if (r.mCurrent.get("hideNone") == null)
	    {
	    	hideGroupIdVector = FilterStruct.getCriteriaVector(r, "hideGroup");
	    }
		StringBuffer hideGroupOptions = new StringBuffer();
		for (int d=0; d<groupVector.size(); d++)
		{
	    	String group = (String)groupVector.elementAt(d);							
			if (hideGroupIdVector.contains(group))
				hideGroupOptions.append("<OPTION selected value=\"" + 
				  group + "\">" + group + "\n");
	          else
					hideGroupOptions.append("<OPTION value=\"" + 
				  group + "\">" + group + "\n");
	    }
	    r.mCurrent.put("hideGroupOptions", hideGroupOptions.toString());

        // The grid is refused above 20000 cells; for example, 200 parent values by 101 child
        // values is 20200. Any update has already been stored by this point.
        if ((parentVals.size() * childVals.size()) > 20000)
        {
        	r.mCurrent.put("page", "com.other.info");
        	r.mCurrent.put("infoMessage", 
        		"You have too many parent/child relationships to use this type of hierarchy edit.<BR>" + 
        		"You will have to use the Edit or Import options.<P>"
        		+ "Back to <a href=\"<SUB URLADD>&page=" 
        		+ "com.other.AdminFieldHierarchy"
        		+ "\">FieldHierarchy menu</a>");
        	return;		
        }

	    StringBuffer table = new StringBuffer("");
        table.append("<table id=hierarchyTable border=1 cellpadding=0 cellspacing=0>\n");
        table.append("<tr><td>&nbsp;</td><td align=left colspan=\"" + parent.size() 
        + "\"><IMG src=\"<SUB REVISIONPREFIX>com/other/right_arrow.gif\"><b>" + parentName + "</td></tr>");
        table.append("<tr><td valign=bottom><NOBR><IMG src=\"<SUB REVISIONPREFIX>com/other/down_arrow.gif\">" + childName + "</th>\n");
        // checkboxCount rises for every cell, hidden or not, so each box is named check(childIndex
        // * parentCount + parentIndex). This matches how the update step decodes the names.
        int checkboxCount = 0;
        for(int p=0;p<parentVals.size();p++)
        {
            boolean hideParent = isHidden(p, parentInt, parentVals, groupVector, hideGroupIdVector, bm.mContextId);
            String par = (String)parentLabels.elementAt(p);
			if (!hideParent)
			{
				table.append("<th class=verticaltext title='" + par + "'><nobr>" + par + "</nobr></th>");
			}
			else
				table.append("<!-- hide[" + par + "] -->");
	    }
        table.append("</tr>");

		for (int c=0;c<childVals.size();c++)
		{		    
            String cLabel = childLabels.elementAt(c).toString();
            String cLabelShort = cLabel;
            // Row labels longer than 15 characters are cut to 15 plus " ..", and the full label
            // stays in the title.
            if (cLabel.length() > 15)
                cLabelShort = cLabel.substring(0, 15) + " ..";
            boolean hideChild = isHidden(c, childInt, childVals, groupVector, hideGroupIdVector, bm.mContextId);
			if (!hideChild)
			{
		 		table.append(
		 		   "<TR onMouseOver=\"DoNav('row" + c + "')\" id=row" + c + "><TD title=\"" + cLabel + "\"><xnobr>" + cLabelShort + "</td>");
		
			}
		 	// checks collects the indexes of this row's visible boxes for the Row checkAll
		 	// control.
		 	String checks = "[";  
            for(int d=0;d<parentVals.size();d++)
            {
               boolean hideParent = isHidden(d, parentInt, parentVals, groupVector, hideGroupIdVector, bm.mContextId);
               String sChecked = "";
	           String pVal = parentVals.elementAt(d).toString();
	           // A cell is checked when the pair is flagged by child value or by child label, or
	           // when checkall is set for a new struct.
	           if (hs.mFlags.get(pVal + ":" + childVals.elementAt(c)) != null || 
	           hs.mFlags.get(pVal + ":" + childLabels.elementAt(c)) != null || checkall)
	           {
	           	sChecked = "CHECKED";
	           }
                // A hidden cell that is checked becomes a hidden input, so the next update keeps
                // its pair.
                if (!hideParent && !hideChild)
                {
                    if (d > 0) checks += ",";
                    checks += checkboxCount;
			 		table.append("<td style='text-align:center;' title=\"" + cLabel + "/" + pVal +  "\"><input type=\"checkbox\" name=\"check" + checkboxCount + "\" " + sChecked + "></td>");	           
                }
                else if (sChecked.length() > 0)
                {
                    table.append("<input type=\"hidden\" name=\"check" + checkboxCount + "\" value=on>");
                }
                checkboxCount++;
            }
            checks += "]";
            if (!hideChild)
            {
                table.append(
                    "<td bgcolor=lightgrey><input type=checkbox name=checkall CHECKED onclick='checkAll(this," + checks + ");'>Row</td>");
                table.append("</tr>");
            }
		}
	 	table.append("<TR><TD>&nbsp;</td>");
        for(int d=0;d<parentVals.size();d++)
        {
            boolean hideParent = isHidden(d, parentInt, parentVals, groupVector, hideGroupIdVector, bm.mContextId);
		 	String checks = "[";  
            for (int c=0;c<childVals.size();c++)
            {                    
                if (c > 0) checks += ",";
                // The column control lists this parent's index in every child row, c * parentCount
                // + d, including rows that are hidden.
                checks += ( (c*parentVals.size()) + d );
            }
            checks += "]";
            if (!hideParent)
            {
		 		table.append("<td style='text-align:center;' bgcolor=lightgrey><input type=checkbox name=checkall CHECKED onclick='checkAll(this," + checks + ");'><BR>Col</td>");
            }
	    }
 		// The ALL control passes [-1] to checkAll instead of a list of indexes.
 		table.append("<td bgcolor=lightgrey><input type=checkbox name=checkall CHECKED onclick='checkAll(this,[-1]);'>ALL</td>");
 		table.append("</tr>");
		table.append("</table>");
		
		r.mCurrent.put("checkTable", table.toString());
		if (! hs.mActive)
		{
			r.mCurrent.put("disableChecked", "CHECKED");
		}
		if (hs.mGroupBased)
		{
			r.mCurrent.put("groupBasedChecked", "CHECKED");
		}
		
		// The parent select calls changeField on change, the same function the onLoad lines call,
		// so the page can preview the hierarchy with the dropdowns below.
		if (parentInt.intValue() < 100)
    	{	
			r.mCurrent.put("parentDropdown", "<SELECT name=\"" + parentFieldName + "\" onChange=\"javascript:changeField(this);\">" + 
			ci.getDropdown(r, (String)ConfigInfo.mFieldLookup.get(parentInt), "") + "</select>");
    	}
		else
		{
            DropdownHashtable dh;
            // A custom field uses its own list only when it is a plain list type; every other type
            // shows the user tag dropdown.
            if (ufParent.mType == UserField.LIST_TYPE)
                dh = (DropdownHashtable)ufParent.mList;
            else
                dh = ci.mUserTagsDropdownHashtable;
			r.mCurrent.put("parentDropdown", "<SELECT name=\"" + parentFieldName + "\" onChange=\"javascript:changeField(this);\">" + 
			dh.getDropdown("", null, null) + "</select>");
		}
		
        if (childInt.intValue() < 100)
    	{	
			r.mCurrent.put("childDropdown", "<SELECT name=\"" + childFieldName + "\">" + 
			ci.getDropdown(r, (String)ConfigInfo.mFieldLookup.get(childInt), "") + "</select>");
    	}
		else
		{
	        DropdownHashtable dh;
	        if (ufChild.mType == UserField.LIST_TYPE)
	            dh = (DropdownHashtable)ufChild.mList;
	        else
	            dh = ci.mUserTagsDropdownHashtable;
			r.mCurrent.put("childDropdown", "<SELECT name=\"" + childFieldName + "\">" + 
			dh.getDropdown("", null, null) + "</select>");
		}
        
		// The user's long-term group names become the groups that getJsVars uses to narrow project
		// and user children.
		Vector groupNames = (Vector)r.mLongTerm.get("group");
		
		Vector groups = bm.getGroups(groupNames);
		
		// Generate Javascript
		r.mCurrent.put("FBTONLOAD", "");

		// Passing null for parents sends this hierarchy's onLoad line into the FBTONLOAD that was
		// just cleared. The preview uses the current hs, so it reflects any update made above.
		r.mCurrent.put("jsInitVar", getJsVars(r, groups, null, hs, null, null));

		// Now append onLoad changes
	    // Get overall onLoad call
        String fbtOnLoad = (String)r.mCurrent.get("FBTONLOAD");
        // Unlike the all-hierarchies version, this wrapper does not call hideInit.
        fbtOnLoad = "function fbtOnLoad() { \n" + fbtOnLoad + "  onLoadDefaultsDone = true;\n} \n";
        r.mCurrent.put("FBTONLOAD", fbtOnLoad);
    }
    catch (Exception e)
    {
        ExceptionHandler.handleException(e);
        r.mCurrent.put("page", "com.other.error");
        r.mCurrent.put("errorMessage", "Invalid Parameters");
    }
    return;
}
//-----------------------------------------------------------------------------
   public static void logFieldHierarchyChanges(Request req, int fieldId, 
                                               Hashtable oldFlags, Hashtable newFlags)
   {
      try
      {
         // A null oldFlags means no struct existed before, and nothing is logged. Otherwise the
         // key sets are diffed: old {a:x, a:y} and new {a:y, b:z} log Removed [a:x], Added [b:z].
         if (oldFlags == null) return;
         Vector oldList = new Vector(oldFlags.keySet());
         Vector newList = new Vector(newFlags.keySet());
         Vector removed = (Vector)oldList.clone();
         removed.removeAll(newList);
         Vector added = (Vector)newList.clone();
         added.removeAll(oldList);
         String login = req.getAttribute("login");
         String childField = ContextManager.getBugManager(req).getFieldName(fieldId);

		// The log line names the child field, resolved through getFieldName, and the login
		// attribute of the request.
		String preText = childField + " hierarchy modified by " + login + ": ";
		if (removed.isEmpty() && added.isEmpty())
			AdminLogger.addMessage(req, "fieldHierarchy", preText + "No changes");
		else			
			AdminLogger.addMessage(req, "fieldHierarchy", preText + "Removed " + removed + ", Added " + added);
      }
      catch (Exception ex)
      {
        // Failures while logging are only handled here, so they never undo a store that already
        // happened.
        ExceptionHandler.handleException(ex);
      }
   }
//-----------------------------------------------------------------------------
public static String ajaxGetChildrenToUpdate(Request req, String fieldname, String val)
{
    // Returns one populateHierarchyField call for each hierarchy whose parent form name equals
    // fieldname, passing the new value escaped by jsString. If a name is not in mFieldNameTable,
    // it falls back to "field" + (id - 100), so 107 gives "field7".
    String ret = "";
	BugManager bm = ContextManager.getBugManager(req);
    Hashtable h = bm.getHierarchyStructTable();
    for (Enumeration e = h.elements(); e.hasMoreElements();)
    {
		HierarchyStruct hs = (HierarchyStruct) e.nextElement();
		String parentName = (String) MainMenu.mFieldNameTable.get(new Integer(hs.mParentId));
		if (parentName == null)
			parentName = "field" + (hs.mParentId - 100);
		if (fieldname.equals(parentName))
		{
			// Populate children
			String childName = (String) MainMenu.mFieldNameTable.get(new Integer(hs.mChildId));
			if (childName == null)
				childName = "field" + (hs.mChildId - 100);
			ret += "populateHierarchyField(\"" + jsString(val) + "\",\"" + childName + "\");";
		}
	}
    return ret;
}
//-----------------------------------------------------------------------------
public static String ajaxPopulateField(Request req, String fieldname, String parentVal)
{
    // For each hierarchy whose child form name equals fieldname, gathers the children flagged for
    // parentVal, sorts them, writes them as identical value and label arrays, and calls
    // updateField. Hierarchies with a different child contribute nothing.
    String ret = "";

	BugManager bm = ContextManager.getBugManager(req);

    Hashtable h = bm.getHierarchyStructTable();
    for (Enumeration e = h.elements(); e.hasMoreElements();)
    {
		HierarchyStruct hs = (HierarchyStruct) e.nextElement();
		// Populate children
		String childName = (String) MainMenu.mFieldNameTable.get(new Integer(hs.mChildId));
		if (childName == null)
			childName = "field" + (hs.mChildId - 100);
		Vector unsorted = new Vector();
		String vals = "var " + childName + "Vals = [";
		String labels = "var " + childName + "Labels = [";
		if (fieldname.equals(childName))
		{                    				
			for (Enumeration e2 = hs.mFlags.keys(); e2.hasMoreElements();)
			{
				String flag = (String) e2.nextElement();
				
				// Verify if start matches.
				int index = flag.indexOf(parentVal + ":");
				// The prefix must start the key: parentVal "Unix" matches "Unix:Bash" but not
				// "SunUnix:Bash", where indexOf returns 3.
				if (index == 0)
				{
					// Keeps the text after the prefix, so "Unix:Bash" yields "Bash".
					unsorted.addElement(flag.substring(parentVal.length() + 1));	
				}
			}

			boolean empty = true;
			for (SortedEnumeration se = new SortedEnumeration(unsorted.elements()); se.hasMoreElements();)
			{
				Object val = se.nextElement();
				// empty marks the first entry, so a comma is added only before later ones.
				if (empty) {empty = false;} else {vals += ",";labels += ",";}
				vals +=  "\"" + jsString(String.valueOf(val)) + "\"";
				labels +=  "\"" + jsString(String.valueOf(val)) + "\"";
			}
			ret += vals + "];" + labels + "];";
			ret += "updateField(\"" + fieldname + "\"," + childName + "Vals," + childName + "Labels);";
		}
    }
    return ret;
}
//-----------------------------------------------------------------------------
private static String jsString(String s)
{
	String in = String.valueOf(s);
	StringBuffer out = new StringBuffer(in.length() + 16);
	for (int i = 0; i < in.length(); i++)
	{
		char ch = in.charAt(i);
		switch (ch)
		{
			case '\\': out.append("\\\\"); break;
			case '"': out.append("\\\""); break;
			case '\'': out.append("\\'"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '<': out.append("\\u003c"); break;
			case '>': out.append("\\u003e"); break;
			case '&': out.append("\\u0026"); break;
			case '\u2028': out.append("\\u2028"); break;
			case '\u2029': out.append("\\u2029"); break;
			default: out.append(ch);
		}
	}
	return out.toString();
}
//-----------------------------------------------------------------------------
private static String htmlAttr(String s)
{
	// & is replaced first so the entities added by the later steps are not escaped again; for
	// example, <a&b> becomes &lt;a&amp;b&gt;.
	s = Util.replaceString(s, "&", "&amp;");
	s = Util.replaceString(s, "<", "&lt;");
	s = Util.replaceString(s, ">", "&gt;");
	s = Util.replaceString(s, "\"", "&quot;");
	return Util.replaceString(s, "'", "&#39;");
}

//-----------------------------------------------------------------------------
}
