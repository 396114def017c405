/*
 * Builds, reads back and saves a user's column-layout and general display preferences for a web
 * request, working mostly through the request's mCurrent map of values that fill the page's <SUB
 * name> placeholders. process finds the profile through getUserProfile and acts on whichever
 * submit field is present: saving columns, restoring defaults or saving general preferences. It
 * then fills mCurrent for redisplay. setupColumnTables lays out one table row per column id from
 * getWorkingColumnOrder, each row being a "BuildCheck" placeholder filled by the checkbox
 * builders, while setupColumnParameters sets the matching "checked" values from the stored menu
 * and attributes. getAttributeSets turns the posted form back into a checked list, an attribute
 * table and an order, which saveChanges writes into the profile.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Request handler whose entry point is process; the static helpers are public so other pages can
 * build the same column table with a prefix and a report flag of their own.
 */
public class EditColumn implements Action
{
	public static final String DEFAULT_COLUMN_WIDTH = "auto";

/**
 * Uses an empty prefix, which selects the full header with width, length, wrapping, full-row,
 * history and child columns unless the page is the data-export page.
 */
public static void setupColumnTables(Request r,boolean includeReorder, boolean bRep)
{
	setupColumnTables(r, includeReorder, bRep, "");
}

/**
 * Builds the column-preference table as HTML text made of <SUB> placeholders and stores it under
 * "columnTable" plus prefix. The header cells depend on the page and prefix: the export page shows
 * enable and historical, prefix "D" or "M" shows enable only, and any other prefix shows the full
 * set. Stored menus and attributes are first turned into "checked" values. Each column in the
 * working order then becomes a row, and select-all buttons and, on most pages, the collapsible
 * additional-preferences block follow.
 */
public static void setupColumnTables(Request r,boolean includeReorder, boolean bRep, String prefix)
{
	UserProfile up = getUserProfile(r);
	// Stays null unless the request is in accessible mode; addAccessibleLabel ignores a null
	// buffer, so hidden labels are collected only in that mode.
	StringBuffer accessibleLabels = null;
	if(ContextManager.isAccessible(r))
	{
		accessibleLabels = new StringBuffer();
	}
	StringBuffer sb=new StringBuffer();
	
	// The table markup below holds only the placeholder for this style, so the export branch can
	// replace the value afterwards and its border style is the one used.
	r.mCurrent.put("columnTableStyle","style=\"border: 1px solid black; border-right-width: 0px; min-width:90%; margin:auto;\"");
	sb.append("<table cellpadding=4 cellspacing=0 <SUB columnTableStyle> > ");
	sb.append("   <tr>  ");
	if(includeReorder)
		sb.append("    <td class=prefs>  <nobr><u> <SUB sColumnPosition></u></nobr> </td>");
	if(r.getAttribute("page").equals("com.other.AdminDataExport"))
	{
		//We're only concerned with Field Enabled and Task Historical.
		r.mCurrent.put("columnTableStyle","style=\"border: 1px solid black;\"");
		sb.append("    <td class=prefs>  <nobr><u> <SUB sColumnEnable></u></nobr> </td>");
		sb.append("    <td class=prefs>   <nobr><u> <SUB sColumnHistorical></u></nobr></td> ");
		sb.append("    </tr> \n");
	}
	else if(prefix.equals("D")||prefix.equals("M"))
	{
		sb.append("    <td class=prefs>  <nobr><u> <SUB sColumnEnable></u></nobr> </td>");
		sb.append("    </tr> \n");
	}
	else
	{
		sb.append("    <td class=prefs>  <nobr><u> <SUB sColumnEnable></u></nobr> </td>");
		sb.append("    <td class=prefs>  <nobr><u> <SUB sColumnMaxWidth></u></nobr> </td> ");
		sb.append("    <td class=prefs>  <nobr><u> <SUB sColumnMinWidth></u></nobr> </td> ");
		sb.append("    <td class=prefs>  <nobr><u> <SUB sColumnMaxLength></u></nobr> </td>   ");
		sb.append("    <td class=prefs>   <nobr><u> <SUB sColumnWrapping></u></nobr> </td>  ");
		sb.append("    <td class=prefs>   <nobr><u> <SUB sColumnFullRow></u></nobr> </td>   ");
		sb.append("    <td class=prefs>   <nobr><u> <SUB sColumnHistorical></u></nobr></td> ");
		sb.append("    <td class=prefs>   <nobr><u> <SUB sColumnChildEnable></u></nobr></td> ");
		sb.append("    </tr> \n");
	}
	// Starts from the profile's main-menu selections; the report flag switches to the report menu
	// and attributes instead.
	Vector menu=up.mMenu;
	Hashtable attr=up.mAttributes;
	if(bRep)
	{
		menu=up.mRepMenu;
		attr=up.mRepAttributes;
	}

	// On the anonymous-query page, menus and attributes supplied in the request take over when
	// present; prefix "R" picks the R menu and any other prefix the D menu.
	if(r.getAttribute("page").equals("com.other.AdminAnonQuery"))
	{
		if (r.mCurrent.get("anonAttr")!=null)
		{
			attr=(Hashtable)r.mCurrent.get("anonAttr");
		}
		if(prefix.equals("R"))
		{
			if (r.mCurrent.get("anonRMenu")!=null)
			{
				menu=(Vector)r.mCurrent.get("anonRMenu");
			}
		}
		else
		{
			if (r.mCurrent.get("anonDMenu")!=null)
			{
				menu=(Vector)r.mCurrent.get("anonDMenu");
			}
		}
	}
	else if(r.getAttribute("page").equals("com.other.AdminAnonEntry"))
	{
		if (r.mCurrent.get("anonMMenu")!=null)
		{
			menu=(Vector)r.mCurrent.get("anonMMenu");
		}
	}


	// The report-selection page uses the profile's report-specific child, spacer and full-width
	// flags, while the collapse setting is shared by both calls.
	if(r.getAttribute("page").equals("com.other.SelectReport"))
		setupColumnParameters(r, menu, attr, prefix, up.mShowReportChildren, up.mShowReportSpacer, up.mCollapseChildList, up.mRemoveReportFullWidth);
	else
		setupColumnParameters(r, menu, attr, prefix, up.mShowChildren, up.mShowSpacer, up.mCollapseChildList, up.mRemoveFullWidth);
	// The vector returned here can be the profile's own order list, so each page-specific change
	// below is made on a clone to keep it out of that list.
	Vector columnOrder=getWorkingColumnOrder(r,bRep);
	if(r.getAttribute("page").equals("com.other.AdminDataExport"))
	{
		columnOrder=(Vector)columnOrder.clone();
		columnOrder.addElement(""+MainMenu.NOTES);	//Include Notes in the export column list.
	}
	// These fill the "BuildCheck" plus prefix plus column values that each row appended below
	// refers to; hidden fields get no value.
	setupColumnCheckboxes(r,includeReorder,bRep,prefix,accessibleLabels);
	setupUserFieldColumnCheckboxes(r,includeReorder,bRep,prefix,accessibleLabels);
	// The anonymous-entry page drops eight built-in columns from its copy, so they get neither a
	// row nor a position number.
	if(r.getAttribute("page").equals("com.other.AdminAnonEntry"))
	{
		columnOrder=(Vector)columnOrder.clone();
		columnOrder.remove(""+MainMenu.ID);
		columnOrder.remove(""+MainMenu.DATELASTMODIFIED);
		columnOrder.remove(""+MainMenu.ENTEREDDATE);
		columnOrder.remove(""+MainMenu.FIRSTDESCRIPTION);
		columnOrder.remove(""+MainMenu.LASTDESCRIPTION);
		columnOrder.remove(""+MainMenu.LASTMODIFIEDBY);
		columnOrder.remove(""+MainMenu.ELAPSEDTIME);
		columnOrder.remove(""+MainMenu.REJECTEDCOUNT);
	}
	for(int c=0;c<columnOrder.size();c++)
	{
		String val=(String)columnOrder.elementAt(c);
		sb.append("<tr>");
		sb.append("<SUB BuildCheck"+prefix+val+">\n");
		sb.append("</tr>\n");
		// Positions 1 to 9 are padded with two non-breaking spaces to line up with two-digit ones.
		// Example: c=0 gives "1&nbsp;&nbsp;", c=9 gives "10".
		String paddedIndex = ""+(c+1);
		if(c<9)
			paddedIndex=(c+1)+"&nbsp;&nbsp;";
		// The padded position label is what the reorder cell shows before its input box.
		r.mCurrent.put("columnOrder"+prefix+val,paddedIndex);
	}
	sb.append("<TR>");
	if(includeReorder)
		sb.append("    <td class=prefs>&nbsp;</td>");
	// The image buttons pass a name prefix such as "Check" plus prefix to the page's SelectAll and
	// ClearAll script functions, so one pair acts on every display checkbox of this table.
	sb.append("<TD class=prefs><NOBR><input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/green_check.gif\" border=1 id=\"selectAll\" name=\"selectAll\" title=\"<SUB sSelectAll>\" alt=\"<SUB sSelectAll>\" onclick=\"return SelectAll('Check"+prefix+"');\"> &nbsp;"+
			  "<input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/red_x.gif\" border=1 name=\"clearAll\" title=\"<SUB sClearAll>\" alt=\"<SUB sClearAll>\" onclick=\"return ClearAll('Check"+prefix+"');\">"+
			  "</NOBR></TD>");
	// On the export page, a second pair of buttons acts on the history checkboxes, whose names
	// start with "HistCheck".
	if(r.getAttribute("page").equals("com.other.AdminDataExport"))
		sb.append("<TD class=prefs colspan=6><NOBR><input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/green_check.gif\" border=1 name=\"selectAllH\" title=\"<SUB sSelectAll>\" alt=\"<SUB sSelectAll>\" onclick=\"return SelectAll('HistCheck');\"> &nbsp;"+
		"<input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/red_x.gif\" border=1 name=\"clearAllH\" title=\"<SUB sClearAll>\" alt=\"<SUB sClearAll>\" onclick=\"return ClearAll('HistCheck');\"></NOBR></TD>");
	else if(!prefix.equals("D")&&!prefix.equals("M"))
	{
		sb.append("<td class=prefs colspan=2>&nbsp;</td>");
		sb.append("<TD class=prefs><NOBR><input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/green_check.gif\" border=1 name=\"selectAllWrap\" title=\"<SUB sSelectAll>\" alt=\"<SUB sSelectAll>\" onclick=\"return SelectAll('WrapCheck');\"> &nbsp;"+
		"<input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/red_x.gif\" border=1 name=\"clearAllWrap\" title=\"<SUB sClearAll>\" alt=\"<SUB sClearAll>\" onclick=\"return ClearAll('WrapCheck');\"></NOBR></TD>");
		sb.append("<td class=prefs colspan=2>&nbsp;</td>");
		sb.append("<TD class=prefs><NOBR><input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/green_check.gif\" border=1 name=\"selectAllChild\" title=\"<SUB sSelectAll>\" alt=\"<SUB sSelectAll>\" onclick=\"return SelectAll('ChildCheck');\"> &nbsp;"+
		"<input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/red_x.gif\" border=1 name=\"clearAllChild\" title=\"<SUB sClearAll>\" alt=\"<SUB sClearAll>\" onclick=\"return ClearAll('ChildCheck');\"></NOBR></TD>");
	}
	sb.append("</TR>");
	sb.append("</table>\n");

	// The additional block is left out on the anonymous-entry and export pages. Its showChildren,
	// collapseChildList, showSpacer and removeFullWidth fields are the ones saveChanges reads
	// back.
	if (!(r.getAttribute("page").equals("com.other.AdminAnonEntry") || r.getAttribute("page").equals("com.other.AdminDataExport")))
	{
		sb.append("<p><div id=\"ADDITIONAL\" style=\"display: block; width:90%;margin:auto;text-align:left\">");
		sb.append("<table class=\"title menu_bgcolor\" xstyle=\"width:200px;text-align:left;\" cellpadding=2 cellspacing=0>");
		sb.append("<tbody><tr><td width=2><img id=\"ADDITIONAL_IMG\" src=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" onclick=\"toggleInnerSection('ADDITIONAL');\"></td>");
		sb.append("<td align=left><div style=\"margin: 2px; color: inherit !important;\"><SUB sAdditionalColumnPreferences></div></td></tr></tbody></table>");
		sb.append("<div id=\"ADDITIONAL_INNER\" style=\"display: none;border:1px solid black;\"><table id=additionalPreferences>");
		sb.append("<TR><TD colspan=2 nowrap><input type=checkbox id=\"showChildren\" name=\"showChildren\" <SUB showChildrenCHECKED>> <label for=\"showChildren\"><SUB sColumnShowChildList></label> </TD></TR>");
		// The first option has value 0, but setupColumnParameters marks Expanded as selected for
		// any value below 2, so a stored 0 and a stored 1 both show Expanded.
		sb.append("<TR><td width=50></td><TD xclass=prefs colspan=1><label for=\"collapseChildList\"><SUB sCollapseChildListOptions>:</label>&nbsp;&nbsp;<select id=\"collapseChildList\" name=\"collapseChildList\"><option value=0></option>");
		sb.append("<option value=1 <SUB expandedSELECTED>><SUB sOptionExpanded><option value=2 <SUB collapsedSELECTED>><SUB sOptionCollapsed></option></select></TD></TR>");
		sb.append("<TR><TD colspan=2 align=left><input type=checkbox id=\"showSpacer\" name=\"showSpacer\" <SUB showSpacerCHECKED>> <label for=\"showSpacer\"><SUB sColumnShowSpacer></label> </TD></TR>");
		sb.append("<TR><TD colspan=2 align=left><input type=checkbox id=\"removeFullWidth\" name=\"removeFullWidth\" <SUB removeFullWidthCHECKED>> <label for=\"removeFullWidth\"><SUB sColumnRemoveFullWidth></label> </TD></TR>");
		sb.append("</table></div></div>");
	}

	// Labels collected while the rows were built are appended after the table inside a hidden
	// container, pointing at the inputs by id.
	if(accessibleLabels != null)
	{
		sb.append("<div class=\"hiddenAccessibleLabel\">");
		sb.append(accessibleLabels);
		sb.append("</div>");
	}

	r.mCurrent.put("columnTable"+prefix, sb.toString());
}

/**
 * Returns the profile to edit. If the permission check on the key fails, it continues only when
 * the global default handler is the Install page; otherwise it queues "Permission denied", sets
 * the page to the error page and returns null. With a key, the profile comes from the context's
 * BugManager, or a fresh one is created and initialised for that key without being stored here.
 * With no key, the profile is taken from the long-term map.
 */
public static UserProfile getUserProfile(Request r)
{
	// for main group user profiles
	String key=r.getAttribute("key");
	if (EditProfile.checkPermission(r,key)==false)
	{
		Object check = ContextManager.getGlobalProperties(r).get("com.other.HttpHandler.default");
		if(check==null||!check.equals("com.other.Install"))
		{
			Util.addErrorMessage(r, "Permission denied");
			r.mCurrent.put("page", "com.other.error");
			return null;
		}
	}
	UserProfile up=null;
	if (key!=null&&key.length()>0)
	{
		up= ContextManager.getBugManager(r).getUserProfile(key);
		if (up==null)
	        {
        	        // profile was not yet created
                	BugManager bm=ContextManager.getBugManager(r);
	                up=new UserProfile(bm.mContextId);
        	        up.init(key);
	        }
	}
	else
	{
		up=(UserProfile)r.mLongTerm.get("userProfile");
	}
	return up;
}
/**
 * Returns the ordered list of column ids as strings: built-in columns are "1" to "29", and user
 * fields are 100 plus their id, with an optional ".n" suffix. It starts from the anonymous order,
 * the profile's order or the report menu, and builds a default list when there is none. It then
 * removes disabled and hidden columns and appends any allowed ones still missing. The result can
 * be the profile's own vector, which this method changes in place.
 */
public static Vector getWorkingColumnOrder(Request r,boolean bRep)
{
	ConfigInfo ci = ContextManager.getConfigInfo(r);
	Vector columnOrder=null;
	UserProfile up = getUserProfile(r);
	// The anonymous pages use only the order supplied in the request; when none is present the
	// default list below is built.
	if(r.getAttribute("page").equals("com.other.AdminAnonQuery")||r.getAttribute("page").equals("com.other.AnonMainMenu"))
	{
		//grab the anon orders and attributes
		if(r.mCurrent.get("anonColumnOrder")!=null)
			columnOrder = (Vector)r.mCurrent.get("anonColumnOrder");
	}
	else
	{
		Vector upOrder = null;
		if(up!=null)
		{
			upOrder = up.mColumnOrder;
			if(bRep)
				upOrder = up.mRepColumnOrder;
		}

		if(r.mCurrent.get("loadColumnOrder")!=null)
		{
			if(upOrder != null)
				columnOrder = upOrder;
		}
		else
		{
			if (upOrder != null)
			{
				columnOrder=upOrder;
			}
		}
	}
	// In report mode with a report menu, the order is replaced by a clone of that menu. When the
	// "rs" attribute names a report and the clone is empty, the report's selected columns are used
	// instead.
	if(bRep&&up!=null&&up.mRepMenu!=null)
	{
		columnOrder=(Vector)up.mRepMenu.clone();

		if(r.getAttribute("rs").length()>0)
		{
			BugManager bm = ContextManager.getBugManager(r);
			ReportStruct rs = bm.getReport(Long.parseLong((String)r.mCurrent.get("rs")));
			if(rs!=null&&(columnOrder==null||columnOrder.size()==0))
			{
				columnOrder = (Vector)rs.mSelectColumns.clone();
			}
		}
	}
	if (columnOrder==null)
	{
		// initial order
		columnOrder=new Vector();
		// Default order: every built-in column from 1 to 29 except the search-string and notes
		// columns, in ascending order.
		for(int c=1;c<30;c++)
			if(!columnOrder.contains(""+c)&&c!=MainMenu.SEARCHSTRING.intValue()&&c!=MainMenu.NOTES.intValue())
				columnOrder.addElement(""+c);

		//There's a possibility there will be userField values in the database when the columnOrder is empty.  If so,
		//they won't show up when adding them below and need added in here.
		Vector userFields = UserField.getActiveUserFields(ci.mContextId);
		// User-field columns get id 100 plus mId. A custom field that shows separate column
		// preferences gets one entry per filter name, so mId 5 with three names adds "105.1",
		// "105.2" and "105.3".
		for(int c=0;c<userFields.size();c++)
		{
			UserField uf = (UserField)userFields.elementAt(c);
			if(!columnOrder.contains(""+(100+uf.mId)))
			{
				if(uf.mType == UserField.CUSTOM_TYPE && uf.getCustomUserField().showSeparateFieldsForColumnPrefs())
				{
					int numFields = uf.getCustomUserField().mFilterName.size();
					for(int i = 1; i <= numFields; i++)
					{
						columnOrder.addElement("" + (100+uf.mId) + "." + i);
					}
				}
				else
					columnOrder.addElement(""+(100+uf.mId));
			}
		}
	}
	// Field-control settings and the user's groups from the long-term map decide below whether
	// each column is hidden.
	Hashtable fieldControl = ci.getHashtable(ci.FIELDCONTROL);
	Vector groupNames = (Vector)r.mLongTerm.get("group");
	Vector groups = ContextManager.getBugManager(r).getGroups(groupNames);
	boolean pmDisabled = false;
	boolean versionDisabled = false;
	boolean areaDisabled = false;
	Properties props = ContextManager.getGlobalProperties(r);

	// Only the presence of these global keys matters; any value disables the feature.
	if (props.get("disableVer")!=null) versionDisabled=true;
	if (props.get("disableArea")!=null) areaDisabled=true;
	if (props.get("disablepm")!=null) pmDisabled=true;


	Vector addList=new Vector();
	// Each built-in column is either removed from the order, because its feature is disabled or
	// its description option is not enabled, or queued in addList to be appended if missing.
	// Search string and notes are never queued.
	for(int c=1;c<30;c++)
	{
		if(c!=MainMenu.SEARCHSTRING.intValue()&&c!=MainMenu.NOTES.intValue())
		{
			if (c == MainMenu.VERSIONi || c == MainMenu.ENVIRONMENTi) {
				// Skip version fields when disabled;
				if(versionDisabled)
					columnOrder.removeElement(""+c);
				else
					addList.addElement(""+c);
			}
			else if (c == MainMenu.AREAi) {
				// Skip area field when disabled;
				if (areaDisabled)
					columnOrder.removeElement(""+c);
				else
					addList.addElement(""+c);			
			}
			else if (c >= 13 && c <= 18) {
				// Skip Devloper step fields when disabled;
				if(pmDisabled)
					columnOrder.removeElement(""+c);
				else
					addList.addElement(""+c);
			}
			else if(c == MainMenu.FIRSTDESCRIPTIONi)
			{
				// Skip First Description field when disabled;
				if (props.get("enableFirstDesc")==null)
					columnOrder.removeElement(""+c);
				else
					addList.addElement(""+c);
			}
			else if (c == MainMenu.LASTDESCRIPTIONi)
			{
				// Skip Last Description field when disabled;
				if (props.get("enableLastDesc")==null)
					columnOrder.removeElement(""+c);
				else
					addList.addElement(""+c);
			}
			else addList.addElement(""+c);
		}

		//Handle skipping over any columns that were added previously which are
		//now marked as hidden.
		String val = NewBug.controlVal(r, c, groups, fieldControl,null,false);
		if (AdminFieldControl.HIDDEN.equals(val))
		{
			columnOrder.removeElement(""+c);
			addList.removeElement(""+c);
		}
	}

	//Add in the flat user fields that are active and not hidden.
	Vector userFields = UserField.getActiveUserFields(ci.mContextId);
	// Hidden user fields lose both their plain id and every ".n" id. Visible ones queue either
	// their split ids or their plain id, depending on the custom-field setting.
	for(int c=0;c<userFields.size();c++)
	{
		UserField uf = (UserField)userFields.elementAt(c);
		String val = NewBug.controlVal(r, uf.mId+100, groups, fieldControl,null,false);
		if (AdminFieldControl.HIDDEN.equals(val))
		{
			columnOrder.removeElement(""+(100+uf.mId));

			//In the CustumUserField case we'll have several instances of fields
			//with name value pair field names to deal with.  One for each pair.
			//All these names need to be removed from the columnOrder.
			if(uf.mType == UserField.CUSTOM_TYPE && uf.getCustomUserField().showSeparateFieldsForColumnPrefs())
			{
				int numFields = uf.getCustomUserField().mFilterName.size();
				for(int i = 1; i <= numFields; i++)
				{
					columnOrder.removeElement("" + (100+uf.mId) + "." + i);
				}
			}

		}
		else
		{
			//In the CustumUserField case we'll have several instances of fields
			//with name value pair field names to deal with.  One for each pair.
			//All these names need to be added back into the addList.
			if(uf.mType == UserField.CUSTOM_TYPE && uf.getCustomUserField().showSeparateFieldsForColumnPrefs())
			{
				int numFields = uf.getCustomUserField().mFilterName.size();
				for(int i = 1; i <= numFields; i++)
				{
					addList.addElement("" + (100+uf.mId) + "." + i);
				}
			}
			else
			{
				addList.addElement(""+(100+uf.mId));
			}
		}
	}
	// Missing columns go at the end in addList order, and columns already present keep the user's
	// order. For example, an order of "3","1" with addList "1","2","3" becomes "3","1","2".
	for(int c=0;c<addList.size();c++)
	{
		String col=(String)addList.elementAt(c);
		if(!columnOrder.contains(col))
			columnOrder.addElement(col);
	}	
	return columnOrder;
}

/**
 * Uses the empty prefix, so display checkboxes are read from names of the form "Check" plus column
 * id.
 */
public static Hashtable getAttributeSets(Request r, boolean bRep)
{
	return getAttributeSets(r, bRep, "");
}
/**
 * Reads the posted column form into a table with three entries: "checkedVector", the displayed
 * columns; "attributes", the per-column flags and sizes keyed by field name; and "columnOrder".
 * The starting order comes from a comma-separated "columnOrder" field when posted, and from
 * getWorkingColumnOrder otherwise.
 */
public static Hashtable getAttributeSets(Request r, boolean bRep, String prefix)
{
	Hashtable sets = new Hashtable();
	Hashtable attr=new Hashtable();
	Vector checkedVector=new Vector();
	Vector columnOrder=null;
	String columnOrderString = (String)r.mCurrent.get("columnOrder");
	if(columnOrderString!=null)
	{
		columnOrder=new Vector();
		StringTokenizer st = new StringTokenizer(columnOrderString,",");
		while(st.hasMoreElements())
        	{
                	columnOrder.addElement(st.nextElement());
		}
	}
	if(columnOrder==null)
		columnOrder=getWorkingColumnOrder(r,bRep);


	// Position fields "pos" plus column id are applied one at a time while walking the list. Each
	// move sees the order left by earlier moves, so a column shifted forward can be visited again.
	for(int c=0;c<columnOrder.size();c++)
	{
		String col=(String)columnOrder.elementAt(c);
		String key="pos"+col;
		String val=(String)r.mCurrent.get(key);
		if (val!=null&&val.trim().length()>0)
		{
			// we have new position; adjust order
			try
			{
				// A typed position is 1-based. In a 5-column list, "1" gives index 0, "0" is
				// raised to 0 and "9" is lowered to 4, the last slot; non-numeric text is logged
				// and that column stays where it was.
				int index=Integer.parseInt(val)-1;
				if(index<0) index=0;
				// the column is removed before reinserting, so the last valid slot is size-1
				if(index>columnOrder.size()-1) index=columnOrder.size()-1;
				columnOrder.removeElement(col);
				columnOrder.insertElementAt(col,index);
			}
			catch(Exception invalidIndex)
			{
				ExceptionHandler.handleException(invalidIndex);
			}
		}
	}

	// Only the display checkbox name carries the prefix; the row, wrap, history, separator and
	// child flags are read without it and stored with the field name as key and the column id as
	// value.
	for(int c=0;c<columnOrder.size();c++)
	{
		String col=(String)columnOrder.elementAt(c);
		String key="Check"+prefix+col;
		String val=(String)r.mCurrent.get(key);
		if (val!=null&&val.trim().length()>0)
		{
			checkedVector.addElement(col);
		}
		key="RowCheck"+col;
		val=(String)r.mCurrent.get(key);
		if (val!=null&&val.trim().length()>0)
		{
			attr.put(key,col);
		}
		key="WrapCheck"+col;
		val=(String)r.mCurrent.get(key);
		if (val!=null&&val.trim().length()>0)
		{
			attr.put(key,col);
		}
		key="HistCheck"+col;
		val=(String)r.mCurrent.get(key);
		if (val!=null&&val.trim().length()>0)
		{
			attr.put(key,col);
		}
		key="SepCheck"+col;
		val=(String)r.mCurrent.get(key);
		if (val!=null&&val.trim().length()>0)
		{
			attr.put(key,col);
		}
		key="ChildCheck"+col;
		val=(String)r.mCurrent.get(key);
		if (val!=null&&val.trim().length()>0)
		{
			attr.put(key,col);
		}

		// Width and length values are kept only if they parse as integers. Invalid text is removed
		// from mCurrent so it is not shown again, and an error message is queued. A value of "-1"
		// is stored, and setupColumnParameters skips it when redisplaying.
		key="mw-"+col;
		val=(String)r.mCurrent.get(key);
		if (val!=null&&val.trim().length()>0)
		{
			try
			{
				Integer.parseInt(val);
				attr.put(key,val);
			}
			catch(Exception ex)
			{
				r.mCurrent.remove(key);
				Util.addErrorMessage(r,"Max Width is invalid : "+val);
			}
		}
		key="minw-"+col;
		val=(String)r.mCurrent.get(key);
		if (val!=null&&val.trim().length()>0)
		{
			try
			{
				Integer.parseInt(val);
				attr.put(key,val);
			}
			catch(Exception ex)
			{
				r.mCurrent.remove(key);
				Util.addErrorMessage(r,"Min Width is invalid : "+val);
			}
		}
		key="ml-"+col;
		val=(String)r.mCurrent.get(key);
		if (val!=null&&val.trim().length()>0)
		{
			try
			{
				Integer.parseInt(val);
				attr.put(key,val);
			}
			catch(Exception ex)
			{
				r.mCurrent.remove(key);
				Util.addErrorMessage(r,"Max Length is invalid: "+val);
			}
		}
	}

	// A posted "columnSelection" replaces the checked list and moves those columns to the front in
	// the given order. For example, order a,b,c,d with selection "d,b" becomes d,a,b,c and then
	// d,b,a,c.
	String columnSelectionString = (String)r.mCurrent.get("columnSelection");
	if(columnSelectionString!=null)
	{
		checkedVector = new Vector();
		
		StringTokenizer st = new StringTokenizer(columnSelectionString,",");
		while(st.hasMoreElements())
		{
			checkedVector.addElement(st.nextElement());
		}
		for(int i=0;i<checkedVector.size();i++)
		{
			columnOrder.remove(checkedVector.elementAt(i));
			columnOrder.insertElementAt(checkedVector.elementAt(i),i);
		}
	}
	
	sets.put("checkedVector",checkedVector);
	sets.put("attributes",attr);
	sets.put("columnOrder",columnOrder);
	return sets;
}


/**
 * Saves the main column preferences, never the report ones, because the report flag is false.
 * Checkboxes count as set only when their posted value is "on". A missing or non-numeric
 * collapseChildList throws before storeUser, so the exception reaches process's handler and
 * nothing is stored.
 */
private void saveChanges(Request r,UserProfile up,BugManager bm) throws SelroriaDataAccessException
{
	Hashtable sets = getAttributeSets(r,false);

	if("on".equals(r.mCurrent.get("showChildren")))
		up.mShowChildren=new Boolean(true);
	else
		up.mShowChildren=new Boolean(false);
	if("on".equals(r.mCurrent.get("showSpacer")))
		up.mShowSpacer=new Boolean(true);
	else
		up.mShowSpacer=new Boolean(false);
	
	if("on".equals(r.mCurrent.get("removeFullWidth")))
		up.mRemoveFullWidth=new Boolean(true);
	else
		up.mRemoveFullWidth=new Boolean(false);

	up.mCollapseChildList = Integer.parseInt((String)r.mCurrent.get("collapseChildList"));
	
	// The profile's menu, attributes and order are replaced with the freshly parsed structures
	// rather than merged with the old ones.
	up.mMenu = (Vector)sets.get("checkedVector");
	up.mAttributes = (Hashtable)sets.get("attributes");
	up.mColumnOrder = (Vector)sets.get("columnOrder");

	bm.storeUser(up);
	Util.addErrorMessage(r,"<SUB sColumnPreferencesUpdated>");
}

/**
 * Clearing the order makes getWorkingColumnOrder build the default list the next time the table is
 * shown.
 */
private void setDefault(Request r,UserProfile up,BugManager bm) throws SelroriaDataAccessException
{
	up.resetMenu();
	up.mColumnOrder=null;
	bm.storeUser(up);
	Util.addErrorMessage(r,"<SUB sColumnPreferencesDefaulted>");
}

/**
 * Applies the general-preferences form to the profile, stores it, and refreshes the preference
 * strings when the user is editing their own profile. It then visits every context listed for this
 * key, sets the default context there and, when "allTracks" is posted, copies the display
 * preferences too. It returns the timezone error if there was one, otherwise the success
 * placeholder.
 */
private String changeUserPreferences(Request r,UserProfile up,BugManager bm,String key) throws SelroriaDataAccessException
{
	String infoString = "";

	if (r.mCurrent.get("detailOrder")!=null)
		up.mDetailReversed=true;
	else
		up.mDetailReversed=false;

	String historyType = (String)r.mCurrent.get("historyType");
	if(historyType!=null&&historyType.length()>0)
		up.mHistoryType = historyType;
	// The stored value is written back so the form redisplays what was kept when the field was
	// empty.
	r.mCurrent.put("historyType",up.mHistoryType);

	// A missing or non-numeric font size throws inside this try, is logged, and leaves the size
	// unchanged.
	try
	{
		String fs = (String)r.mCurrent.get("fontSize");
		if(fs.length()>0)
		{
			up.mSize = Integer.parseInt(fs);
		}
	}
	catch(Exception e)
	{
		ExceptionHandler.handleException(e);
	}

	try
	{
		// An empty field resets the group size to 100 before the global ceiling is applied. If the
		// size ends up different, the paging offset in the long-term map goes back to "0". For
		// example, entering 800 against a ceiling of 500 gives 500, and the offset is reset unless
		// the size was already 500.
		int current=up.mMainMenuGroupSize;
		String mmgs = (String)r.mCurrent.get("MainMenuGroupSize");	
		if(mmgs.length()>0)
		{
			up.mMainMenuGroupSize = Integer.parseInt(mmgs);
		} 
		else 
		{
			// set value to default = 100
			up.mMainMenuGroupSize = 100;
		}
		limitMainMenuGroupSize(up);
		if (up.mMainMenuGroupSize!=current)
		{
			r.mLongTerm.put("OFFSET","0");
		}
	}
	catch(Exception e)
	{
		ExceptionHandler.handleException(e);
	}

	if(r.mCurrent.get("disableColorCodes")!=null)
		up.mDisableColorCodes=true;
	else
		up.mDisableColorCodes=false;

	if(r.mCurrent.get("disableSummary")!=null)
		up.mDisableSummary=true;
	else
		up.mDisableSummary=false;

	if(r.mCurrent.get("disableTimeSummary")!=null)
		up.mDisableTimeSummary=true;
	else
		up.mDisableTimeSummary=false;

	if(r.mCurrent.get("disableMainMenuGrouping")!=null)
		up.mDisableMainMenuGrouping=true;
	else
		up.mDisableMainMenuGrouping=false;

	// A change in accessible mode is flagged in mCurrent as mAccessibleChanged.
	boolean accessBefore = up.mAccessible;
	if(r.mCurrent.get("accessible")!=null)
		up.mAccessible=true;
	else
		up.mAccessible=false;
	if(accessBefore != up.mAccessible)
		r.mCurrent.put("mAccessibleChanged","1");

	String tz = (String)r.mCurrent.get("TimeZoneAdjustment");
	// TimeZone.getTimeZone returns GMT for an unknown ID, so an ID that does not round-trip is
	// invalid. "Foo/Bar" comes back as "GMT", gets cleared and is reported; an empty entry is
	// cleared without a message.
	TimeZone testTZ = TimeZone.getTimeZone(tz);
	if(testTZ != null && tz.equals(testTZ.getID()))
	    up.mTimeZoneAdjustment = tz;
	else
	{
		if(tz.length() > 0)
			infoString = "*** Invalid TimeZone ["+tz+"]";
		up.mTimeZoneAdjustment = "";
	}
	r.mCurrent.put("TimeZoneAdjustment", up.mTimeZoneAdjustment);

	String language = (String)r.mCurrent.get("Language");
	if(language!=null&&language.length() > 0)
	    up.mLanguage = language;
	r.mCurrent.put("Language", up.mLanguage);

	// Default filter and report ids that fail to parse are ignored, and the previous ids are kept.
	String defFilterId = (String)r.mCurrent.get("event_sys_fs");
	if(defFilterId!=null&&defFilterId.length() > 0)
  {
    try
    {
      up.mDefFilterId = Long.parseLong(defFilterId);
    } catch (Exception ex) {}
  }
	r.mCurrent.put("defFilterId", ""+up.mDefFilterId);

	// A missing or non-numeric default context becomes -1, which process shows as an empty field.
	try{up.mDefaultContextId = Integer.parseInt(r.getAttribute("DefaultContextId"));}catch(Exception ex){up.mDefaultContextId=-1;}

	String defReportId = (String)r.mCurrent.get("event_sys_rs");
	if(defReportId!=null&&defReportId.length() > 0)
  {
    try
    {
      up.mDefReportId = Long.parseLong(defReportId);
    } catch (Exception ex) {}
  }
	r.mCurrent.put("defReportId", ""+up.mDefReportId);
	// The profile is stored before the preference strings are refreshed and before the copies to
	// other contexts below.
	bm.storeUser(up);

	if(up.mLoginId.equals(r.mLongTerm.get("login")))
		up.updatePreferenceStrings(r);

	if(infoString.length()==0)
		infoString = "<SUB sUserPreferencesUpdated>";

	Util.addErrorMessage(r, infoString);

	// Each other context's profile for this key is stored separately; contexts where the key has
	// no profile are skipped.
	Vector v = ContextManager.getInstance().getContextsForUser(key);
	for(int c=0;c<v.size();c++)
	{
		Integer otherContextId = (Integer)v.elementAt(c);
		BugManager otherBm = ContextManager.getBugManager(otherContextId);
		UserProfile otherUp = otherBm.getUserProfile(key);
		if(otherUp!=null)
		{
			otherUp.mDefaultContextId = up.mDefaultContextId;
			if(r.mCurrent.get("allTracks")!=null)
			{
				otherUp=copyUserPreferences(up, otherUp);
			}
			otherBm.storeUser(otherUp);
		}
	}
	
	return infoString;
}

/**
 * Copies the general display preferences field by field into the other profile and returns that
 * same object. Column menus, default filter, default report and default context are not copied;
 * the default context is set by the caller.
 */
public UserProfile copyUserPreferences(UserProfile up, UserProfile otherUp)
{
	otherUp.mDetailReversed=up.mDetailReversed;
	otherUp.mHistoryType=up.mHistoryType;
	otherUp.mSize=up.mSize;
	otherUp.mDisableColorCodes=up.mDisableColorCodes;
	otherUp.mDisableSummary=up.mDisableSummary;
	otherUp.mDisableTimeSummary=up.mDisableTimeSummary;
	otherUp.mDisableMainMenuGrouping=up.mDisableMainMenuGrouping;
	otherUp.mMainMenuGroupSize=up.mMainMenuGroupSize;
	otherUp.mTimeZoneAdjustment=up.mTimeZoneAdjustment;
	otherUp.mLanguage=up.mLanguage;
	otherUp.mAccessible=up.mAccessible;
	return otherUp;
}


/**
 * Falls back to the logged-in user's key, loads the profile, and runs at most one action: saving
 * columns, restoring defaults or saving general preferences. It then rebuilds every value the
 * preference page shows, so the page reflects what was just stored. Any exception is logged and
 * the rest of the page setup is skipped.
 */
@Override
public void process(Request r)
{
	try
	{
		String key=r.getAttribute("key");
		if (key==null||key.length()==0)
		{
			r.mCurrent.put("key",r.mLongTerm.get("login"));
			key=r.getAttribute("key");
		}
		UserProfile up = getUserProfile(r);
		if(up==null)
		{
			ExceptionHandler.addMessage(" - Edit Profile failed, user profile for user "+key+" is null???\n");
			return;
		}
		BugManager bm = ContextManager.getBugManager(r);

		String infoString = "";
		// A click on the position image button posts "movePos.x", so moving a column also saves
		// every other column setting on the form.
		if(r.mCurrent.get("changeColumns")!=null||r.mCurrent.get("movePos.x")!=null)
		{
			saveChanges(r,up,bm);
		}
		else if(r.mCurrent.get("defaultColumns")!=null)
		{
			setDefault(r,up,bm);
		}
		else if(r.mCurrent.get("changeUserPreferences")!=null)
		{
			infoString = changeUserPreferences(r,up,bm,key);
		}

		// An empty default tab means no tab is visible to the user.
		String defaultTab = checkVisibleTabs(r,up);
		if(defaultTab.length()==0)
		{
			Util.addErrorMessage(r, "<SUB sErrorNoPermission>");
		}

		// The generated script selects the tab named by the setDefaultTab placeholder when that is
		// non-empty and an element with that id exists, and otherwise selects the computed default
		// tab.
		String fbtOnLoad = "function fbtOnLoad()\n{\n"+ 
				"\tif(\"<SUB setDefaultTab>\"!=\"\"&&document.getElementById(\"<SUB setDefaultTab>\")){\n"+ 
				"\t\tselectSubTab('<SUB setDefaultTab>');\n"+
				"\t}else{\n"+
				"\t\tselectSubTab('"+defaultTab+"');\n"+ 
				"\t}\n"+  
				"}\n"+ 
				"var defaultTab='"+defaultTab+"'";
		r.mCurrent.put("FBTONLOAD",fbtOnLoad);


		setupColumnTables(r, true, false);

		if(up.mDetailReversed)
			r.mCurrent.put("detailOrderChecked"," CHECKED ");

		r.mCurrent.put("HistoryOptions",getHistoryTypeOptions(up,r));

		if(up.mDisableColorCodes)
			r.mCurrent.put("disableColorCodesChecked"," CHECKED ");
		if(up.mDisableSummary)
			r.mCurrent.put("disableSummaryChecked"," CHECKED ");
		if(up.mDisableTimeSummary)
			r.mCurrent.put("disableTimeSummaryChecked"," CHECKED ");

		// Global properties are taken from context 0, as in limitMainMenuGroupSize, not from the
		// request's context.
		Properties globalProps = ContextManager.getGlobalProperties(0);
		if(globalProps.get("showDisableMainMenuGrouping")!=null)
		{
			r.mCurrent.put("disableMainMenuGroupingRow","<tr><td class=fitlabel>\n"+
					"<label for=\"disableMainMenuGrouping\"><SUB sDisableMainMenuGrouping></label>:"+
					"</td><td> <input id=\"disableMainMenuGrouping\" name=\"disableMainMenuGrouping\" type=\"checkbox\" <SUB disableMainMenuGroupingChecked>>\n"+
					"<SUB allTracksMarker>\n"+
					"</td></tr>");
		}
		if(up.mDisableMainMenuGrouping)
			r.mCurrent.put("disableMainMenuGroupingChecked", " CHECKED ");
		if(up.mAccessible)
			r.mCurrent.put("accessibleChecked", " CHECKED ");
		
		
		r.mCurrent.put("MainMenuGroupSize", ""+up.mMainMenuGroupSize);

		if(up.mTimeZoneAdjustment!=null)
			r.mCurrent.put("TimeZoneAdjustment", ""+up.mTimeZoneAdjustment);
		else
			r.mCurrent.put("TimeZoneAdjustment", "");
		if(up.mDefaultContextId>=0)
			r.mCurrent.put("DefaultContextId", ""+up.mDefaultContextId);
		else
			r.mCurrent.put("DefaultContextId", "");

		r.mCurrent.put("fontSize", Integer.toString(up.mSize));
		r.mCurrent.put("LanguageOptions", getLanguageOptions(up,r));

		AdminEvent.getSystemFilters(r, ""+up.mDefFilterId, false);
		AdminEvent.getSystemReports(r, ""+up.mDefReportId);

	  // The all-tracks checkbox and its marker appear only when more than one context is active.
	  if(com.other.ContextManager.getInstance().getActiveContextCount() > 1)
	  {
			r.mCurrent.put("allTracksRow", "<table align=right><tr>\n"+
					"<td style=\"padding-left: 10px;\" align=left><nobr><b><SUB sUserPropertiesAllTracks> : </b><input type=\"checkbox\" name=\"allTracks\"></nobr></td></tr></table>");
			r.mCurrent.put("allTracksMarker", "<SUB sAllTracksMarker>");
	  }
	}
	catch(Exception e)
	{
		ExceptionHandler.handleException(e);
	}
}
/**
 * Sets each tab's display value to "none" or "" and returns the id of the tab to open first.
 * Admins get "columns" and no tab values are set for them. For everyone else, a tab is shown when
 * any of the user's groups leaves it enabled. The reverse loop makes the earliest visible tab the
 * default: with only user preferences and email enabled, it returns "preferences".
 */
public static String checkVisibleTabs(Request r,UserProfile up)
{
	if(r.mLongTerm.get("ADMIN")!=null)
		return "columns";	//Admins can always see everything.
	
	BugManager bm=ContextManager.getBugManager(r);
	Vector groupNames = up.getGroups();
	Vector tabs = new Vector();
	tabs.addElement("showColPrefs");
	tabs.addElement("showUserPrefs");
	tabs.addElement("showUserInfo");
	tabs.addElement("showEmailPrefs");
	
	//First hide everything.
	for(int i=0;i<tabs.size();i++)
	{
		r.mCurrent.put((String)tabs.elementAt(i),"none");
	}
	
	// Slots 0 to 3 line up with the defaultTabs names below; a slot stays null when every group
	// disables that tab.
	String[] tabsArray = new String[4];
	
	//Consider enabling tabs based on group settings.
	for(int i=0;i<groupNames.size();i++)
	{
		Group g = bm.getGroup((String)groupNames.elementAt(i));
		if(g!=null)
		{
			if(!g.mDisableColPrefs) tabsArray[0] = "showColPrefs";
			if(!g.mDisableUserPrefs) tabsArray[1] = "showUserPrefs";
			if(!g.mDisableUserInfo) tabsArray[2] = "showUserInfo";
			if(!g.mDisableEmailPrefs) tabsArray[3] = "showEmailPrefs";
		}
	}
	
	String defaultTab="";
	String[] defaultTabs = new String[]{"columns","preferences","userAdmin","emailPrefs"};
	for(int c=tabsArray.length-1;c>=0;c--)
	{
		if(tabsArray[c]!=null)
		{
			r.mCurrent.put(tabsArray[c],"");
			defaultTab = defaultTabs[c];
		}
	}
  return defaultTab;
}

/**
 * Builds the five history-type options and marks the stored type as SELECTED. "Traceback" is
 * matched ignoring case and the others exactly; a null profile or type selects nothing.
 */
public static String getHistoryTypeOptions(UserProfile up,Request r)
{
	StringBuffer historyOptions = new StringBuffer();
	historyOptions.append("<option value=\"default\" ");
	if(up!=null&&up.mHistoryType!=null&&up.mHistoryType.equals("default"))
		historyOptions.append("SELECTED");
	historyOptions.append("><SUB sDefault></option>\r\n");

	historyOptions.append("<option value=\"traceback\" ");
	if(up!=null&&up.mHistoryType!=null&&up.mHistoryType.equalsIgnoreCase("Traceback"))
		historyOptions.append("SELECTED");
	historyOptions.append("><SUB sTraceback></option>\r\n");

	historyOptions.append("<option value=\"quick\" ");
	if(up!=null&&up.mHistoryType!=null&&up.mHistoryType.equals("quick"))
		historyOptions.append("SELECTED");
	historyOptions.append("><SUB sQuickHistory></option>\r\n");

	historyOptions.append("<option value=\"quickTraceback\" ");
	if(up!=null&&up.mHistoryType!=null&&up.mHistoryType.equals("quickTraceback"))
		historyOptions.append("SELECTED");
	historyOptions.append("><SUB sQuickTraceback></option>\r\n");

	historyOptions.append("<option value=\"detailedTraceback\" ");
	if(up!=null&&up.mHistoryType!=null&&up.mHistoryType.equals("detailedTraceback"))
		historyOptions.append("SELECTED");
	historyOptions.append("><SUB sDetailedTraceback></option>\r\n");

	return historyOptions.toString();
}

/**
 * Lists languages from the config's LANGUAGES table in Hashtable enumeration order, which is
 * unsorted. Display names are passed through convertHtmlReserved, while the keys go into the value
 * attribute as they are.
 */
public static String getLanguageOptions(UserProfile up,Request r)
{
	Hashtable langs = ContextManager.getConfigInfo(r).getHashtable(ContextManager.getConfigInfo(r).LANGUAGES);
	String languageOptions = "";
	Enumeration eLangs = langs.keys();
	while(eLangs.hasMoreElements())
	{
		String langName = (String)eLangs.nextElement();
		String selected = "";
		if(up!=null&&up.mLanguage!=null&&up.mLanguage.equals(langName))
			selected="SELECTED";
		languageOptions += "<option value=\""+langName+"\" "+selected+">"+GenericAdmin.convertHtmlReserved(String.valueOf(langs.get(langName)))+"\r\n";
	}
	return languageOptions;
}

/**
 * Adds a hidden label tied to an input id; it does nothing when the buffer is null, so it needs no
 * accessibility check of its own.
 */
private static void addAccessibleLabel(StringBuffer accessibleLabels, String id, String description)
{
	if(accessibleLabels != null)
	{
		accessibleLabels.append("<label for=\"" + id + "\">" + description + "</label>");
	}
}

/**
 * Builds the cells of one column row, matching the header chosen in setupColumnTables: the reorder
 * cell when includeReorder is set, then the export, "D"/"M" or full layout. Every input refers to
 * a "<SUB name checked>" or "<SUB name>" value that setupColumnParameters fills. Report mode
 * changes only the name of the move button.
 */
private static String getCheckboxString(Request r, String col, String fieldName, boolean includeReorder, boolean bRep, String prefix, StringBuffer accessibleLabels)
{
	StringBuffer ret = new StringBuffer();
	String movePos="movePos";
	if(bRep)
		movePos="moveRepPos";
	if(includeReorder)
	{
		ret.append("<td class=prefs>  <SUB columnOrder"+col+"><input id=\"pos"+ col+"\" name=\"pos"+ col +"\" size=1> <input id=\""+movePos+"\" name="+movePos+" value=1 type=image src=\"<SUB REVISIONPREFIX>com/other/left_black.gif\" title=\"Move To\" ALT=\"Move To\" vspace=0> </td>\n");
		addAccessibleLabel(accessibleLabels, "pos" + col, "Position for " + fieldName);
	}

	if(r.getAttribute("page").equals("com.other.AdminDataExport"))
	{
		ret.append("<td class=prefs>  <input type=checkbox id=\"Check"+col+"\" name=\"Check"+col+"\" <SUB Check"+col+"checked>>"+ fieldName +"</td>\n");
		addAccessibleLabel(accessibleLabels, "Check" + col, "Display " + fieldName);
		// The id is parsed as a Double because split user-field ids such as "105.2" are not
		// integers. Below 100, only columns in the history field list, other than notes, get a
		// history checkbox on the export page.
		Double i = new Double(col);
		if(i.intValue()<100&&(MainMenu.mHistoryFieldList.get(i.intValue())==null||new Integer(col).equals(MainMenu.NOTES)))	//If it's < 100 and not in Hist List, it can't have a HistCheck.
			ret.append("<td class=prefs> &nbsp; </td>");
		else
		{
			ret.append("<td class=prefs>  <input type=checkbox id=\"HistCheck"+col+"\" name=\"HistCheck"+col+"\" <SUB HistCheck"+col+"checked>> [H]</td>\n");
			addAccessibleLabel(accessibleLabels, "HistCheck" + col, "Display history " + fieldName);
		}
	}
	else if(prefix.equals("D")||prefix.equals("M"))
	{
		ret.append("<td class=prefs>  <input type=checkbox id=\"Check"+prefix+col+"\" name=\"Check"+prefix+col+"\" <SUB Check"+prefix+col+"checked>>"+ fieldName +"</td>\n");
		addAccessibleLabel(accessibleLabels, "Check" + prefix + col, "Display " + fieldName);
	}
	else
	{
		ret.append("<td class=prefs>  <input type=checkbox id=\"Check"+prefix+col+"\" name=\"Check"+prefix+col+"\" <SUB Check"+prefix+col+"checked>>"+ fieldName +"</td>\n");
		ret.append("<td class=prefs>  <input type=text id=\"mw-"+col+"\" name=\"mw-" + col + "\" size=3 value=\"<SUB mw-" + col + ">\">px </td>\n");
		ret.append("<td class=prefs>  <input type=text id=\"minw-"+col+"\" name=\"minw-" + col + "\" size=3 value=\"<SUB minw-" + col + ">\">px </td>\n");
		ret.append("<td class=prefs>  <input type=text id=\"ml-"+col+"\" name=\"ml-" + col + "\" size=3 value=\"<SUB ml-" + col + ">\">ch </td>\n");
		ret.append("<td class=prefs>  <input type=checkbox id=\"WrapCheck"+col+"\" name=\"WrapCheck"+col+"\" <SUB WrapCheck"+col+"checked>> <SUB sColumnWrap> </td>\n");
		ret.append("<td class=prefs>  <input type=checkbox id=\"RowCheck"+col+"\" name=\"RowCheck"+col+"\" <SUB RowCheck"+col+"checked>> <SUB sColumnRow> </td>\n");

		addAccessibleLabel(accessibleLabels, "Check" + prefix + col, "Display " + fieldName);
		addAccessibleLabel(accessibleLabels, "mw-" + col, "Width (px) " + fieldName);
		addAccessibleLabel(accessibleLabels, "minw-" + col, "Min Width (px) " + fieldName);
		addAccessibleLabel(accessibleLabels, "ml-" + col, "Width (characters) " + fieldName);
		addAccessibleLabel(accessibleLabels, "WrapCheck" + col, "Wrap " + fieldName);
		addAccessibleLabel(accessibleLabels, "RowCheck" + col, "Full row " + fieldName);

		// The cast truncates, so "105.2" looks up 105. History and separator checkboxes appear for
		// built-ins in the history list and for ids above 100.
		double colDouble = Double.parseDouble(col);
		if(MainMenu.mHistoryFieldList.get(new Integer((int)colDouble))!=null||colDouble>100)
		{
			ret.append("<td class=prefs>  <input type=checkbox id=\"HistCheck"+col+"\" name=\"HistCheck"+col+"\" <SUB HistCheck"+col+"checked>> [H]\n");
			ret.append("                <input type=checkbox id=\"SepCheck"+col+"\" name=\"SepCheck"+col+"\" <SUB SepCheck"+col+"checked>> Sep\n</td>");
			addAccessibleLabel(accessibleLabels, "HistCheck" + col, "Historical " + fieldName);
			addAccessibleLabel(accessibleLabels, "SepCheck" + col, "Seperator " + fieldName);
		}
		else
			ret.append("<td class=prefs> &nbsp; </td>");		

		ret.append("<td class=prefs>  <input type=checkbox id=\"ChildCheck"+prefix+col+"\" name=\"ChildCheck"+prefix+col+"\" <SUB ChildCheck"+prefix+col+"checked>></td>\n");
		addAccessibleLabel(accessibleLabels, "ChildCheck" + prefix + col, "Child " + fieldName);
	}

	return ret.toString();
}

/**
 * Fills the row value for each active, non-hidden user field. A custom field that shows separate
 * column preferences gets one row per filter name, numbered from 1, with a heading from the custom
 * field built with the logged-in profile; any other field gets one row under its translated name.
 */
public static void setupUserFieldColumnCheckboxes(Request r,boolean includeReorder, boolean bRep, String prefix, StringBuffer accessibleLabels)
{
	ConfigInfo ci = ContextManager.getConfigInfo(r);
	Hashtable fieldControl = ci.getHashtable(ci.FIELDCONTROL);
	Vector groupNames = (Vector)r.mLongTerm.get("group");
	Vector groups = ContextManager.getBugManager(r).getGroups(groupNames);

	Vector userFields=UserField.getActiveUserFields(ci.mContextId);
	UserProfile up = (UserProfile)r.mLongTerm.get(Login.REQ_USERPROFILE);

	for(int c=0;c<userFields.size();c++)
	{
		UserField uf = (UserField)userFields.elementAt(c);

		//Handle skipping over any columns that were previously marked as hidden.
		String val = NewBug.controlVal(r, uf.mId+100, groups, fieldControl,null,false);
		if (AdminFieldControl.HIDDEN.equals(val))
		{
			continue;
		}

		//If this is custom, we need to deal with building up several column headings
		//base on the CustomUserField class.
		if(uf.mType == UserField.CUSTOM_TYPE && uf.getCustomUserField().showSeparateFieldsForColumnPrefs())
		{
			int numFields = uf.getCustomUserField().mFilterName.size();
			for(int i = 1; i <= numFields; i++)
			{
				r.mCurrent.put("BuildCheck"+prefix+(uf.mId+100)+"."+i, getCheckboxString(r,""+(uf.mId+100)+"."+i,uf.getCustomUserField().customColumnHeading(up,i),includeReorder,bRep,prefix,accessibleLabels));
			}
		}
		else
			r.mCurrent.put("BuildCheck"+prefix+(uf.mId+100), getCheckboxString(r,""+(uf.mId+100),UserField.getNameTranslation(r,uf),includeReorder,bRep,prefix,accessibleLabels));
	}
}

/**
 * Fills the row value for each built-in column 1 to 29 that is not hidden, using its title from
 * the main menu's title table.
 */
public static void setupColumnCheckboxes(Request r,boolean includeReorder, boolean bRep, String prefix, StringBuffer accessibleLabels)
{
	ConfigInfo ci = ContextManager.getConfigInfo(r);
	Hashtable fieldControl = ci.getHashtable(ci.FIELDCONTROL);
	Vector groupNames = (Vector)r.mLongTerm.get("group");
	Vector groups = ContextManager.getBugManager(r).getGroups(groupNames);

	String page = r.getAttribute("page");

	for(int c=1;c<30;c++)
	{
		//Handle skipping over any columns that were previously marked as hidden.
		String val = NewBug.controlVal(r, c, groups, fieldControl,null,false);
		if (AdminFieldControl.HIDDEN.equals(val))
			continue;
		if(c==MainMenu.NOTESi&&!"com.other.AdminDataExport".equals(page)) //column 29 is only offered on the export page
		{
			continue;
		}

		String fieldTitle=(String)MainMenu.mTitleTable.get(new Integer(c));
		r.mCurrent.put("BuildCheck"+prefix+c,getCheckboxString(r,""+c,fieldTitle,includeReorder,bRep,prefix,accessibleLabels));
	}
}

/**
 * Turns stored preferences into page values. Each column in the menu gets its display checkbox
 * marked. Attribute keys starting with Row, Wrap, Hist, Sep or Child mark that checkbox for the
 * column id stored as the value. Any other key, such as a width or length, is copied as the text
 * value, except "-1".
 */
public static void setupColumnParameters(Request r,Vector menu,Hashtable attr, String prefix, Boolean showChildren, Boolean showSpacer, int collapseChildList, Boolean removeFullWidth)
{
	Enumeration e = menu.elements();
	while(e.hasMoreElements())
	{
		String key = (String)e.nextElement();
		r.mCurrent.put("Check"+prefix+key+"checked"," CHECKED ");
	}

	Enumeration e1 = attr.keys();
	while(e1.hasMoreElements())
	{
		String key = (String)e1.nextElement();
		String val;
		// A non-String attribute value makes the cast fail. The value is then logged and converted
		// from Integer, so older stored data still displays.
		try
		{
			val = (String)attr.get(key);
		}
		catch(Exception ex)
		{
			ExceptionHandler.addMessage("Found Integer in mAttributes while expecting String: "+key+" = "+attr.get(key));
			val = ""+(Integer)attr.get(key);
		}
		if(key.startsWith("Row"))
			r.mCurrent.put("RowCheck"+val+"checked"," CHECKED ");
		else if(key.startsWith("Wrap"))
			r.mCurrent.put("WrapCheck"+val+"checked"," CHECKED ");
		else if(key.startsWith("Hist"))
                        r.mCurrent.put("HistCheck"+val+"checked"," CHECKED ");
		else if(key.startsWith("Sep"))
                        r.mCurrent.put("SepCheck"+val+"checked"," CHECKED ");
		else if(key.startsWith("Child"))
			r.mCurrent.put("ChildCheck"+val+"checked"," CHECKED ");
		else if(!val.equals("-1"))	//Skip over -1 default values.
			r.mCurrent.put(key,val);
	}

	if(showChildren!=null&&showChildren.booleanValue()==true)
		r.mCurrent.put("showChildrenCHECKED"," CHECKED");

	// A stored 0 or 1 selects Expanded and 2 or more selects Collapsed.
	if(collapseChildList<2)
		r.mCurrent.put("expandedSELECTED"," SELECTED");
	else
		r.mCurrent.put("collapsedSELECTED"," SELECTED");

	if(showSpacer!=null&&showSpacer.booleanValue()==true)
		r.mCurrent.put("showSpacerCHECKED"," CHECKED");

	if(removeFullWidth!=null&&removeFullWidth.booleanValue()==true)
		r.mCurrent.put("removeFullWidthCHECKED"," CHECKED");
}

/**
 * Caps the group size using the global "maxMainMenuGroupSize" property from context 0. A missing
 * property becomes the text "null", fails to parse and leaves MAX_MM_GROUP_SIZE in force. There is
 * only an upper bound, so small or negative sizes pass through unchanged.
 */
public static void limitMainMenuGroupSize(UserProfile up)
{
	int max = MAX_MM_GROUP_SIZE;
	try
	{
		max = Integer.parseInt(""+ContextManager.getGlobalProperties(0).get("maxMainMenuGroupSize"));
	}
	catch(Exception ex) { }
	if(up.mMainMenuGroupSize>max)
	{
		up.mMainMenuGroupSize = max;
	}
}

/**
 * Ceiling used when no valid global maximum is configured.
 */
public static final int MAX_MM_GROUP_SIZE=500;

}
