/*
 * Answers an AJAX request with JavaScript that fills the element named by "id" with a value
 * selector for the report heading given as "value". getDropdownField picks the selector: a notice
 * for heading 0, a date-period list for date fields, a multi-select of user tags or list values
 * for user fields above 100, and a configured dropdown for built-in fields.
 */
package com.other;

import java.util.Vector;

public class SelectReportAjax implements Action {
	public static String DATE_PERIODS[] = { "Month", "Day", "Week", "Year" };
	
	public static String getDatePeriodDropdown(Vector set) {
	    String ret = "";
	    int selected = Chart.MONTH;
	    try {
			// The first element of set picks the selected period; a null, empty or non-numeric set
			// leaves Chart.MONTH. Example: set [3] marks the Year option.
			selected = Integer.parseInt("" + set.firstElement());
		} catch (Exception ex) {
		}
	    for (int i = 0; i < DATE_PERIODS.length; ++i) {
	        if (i != 1) // Day is not offered as a period.
				ret += "<option value=" + i + " " + (selected == i ? "SELECTED" : "") + "><SUB sChart" + DATE_PERIODS[i] + ">";
		}
		return ret;
	}
	
	private static String escapeAttr(String s) {
		if (s == null)
			return s;
		// '&' is replaced first so the entities added by the later replacements are not escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;").replace("\\", "&#92;");
	}
	
	public static String getDropdownField(Request r, String fieldname, Integer fieldId, Vector set) {
        BugManager bm = ContextManager.getBugManager(r);
        ConfigInfo ci = ContextManager.getConfigInfo(r);
	    fieldname = escapeAttr(fieldname);
	    String val = "";
	    DropdownHashtable values = null;
	    
	    if (fieldId.intValue() == 0) {
			val = "<SUB sNoheadingSelected>";
		} else if (fieldId.intValue() > 100) {
			// Ids above 100 are user fields offset by 100, so 105 means user field 5.
			UserField uf = bm.getField(fieldId.intValue() - 100);
			if (uf.mType == UserField.DATE_TYPE) {
				val = "<SELECT NAME=\"summaryReportDatePeriod\">" + getDatePeriodDropdown(set) + "</SELECT>";
				return val;
			} else if (uf.mType == UserField.USER_LIST_TYPE) {
				values = (DropdownHashtable) ci.mUserTagsDropdownHashtable.clone();
				Vector groupNames = (Vector) r.mLongTerm.get("group");
				Vector groups = ContextManager.getBugManager(r).getGroups(groupNames);
				Vector uSet = Group.getUserSetForGroups(groups, r);
				if (uSet != null) {
					// Example: 10 user tags while the groups in r.mLongTerm hold 3 users gives a
					// list of those 3; equal sizes keep the full tag list.
					if (uSet.size() != values.size()) { // if zero then size doesn't match
						values.clear();
						for (int i=0; i< uSet.size(); i++) {
							Object u = uSet.elementAt(i);
							values.put(u, UserProfile.getTagString((String)u, bm.mContextId));
						}
					}
				}
			} else
				values = (DropdownHashtable) uf.mList;
			val = "<SELECT MULTIPLE NAME=\"" + fieldname + "\" SIZE=\"4\">" + values.getDropdown("", set, null) + "</SELECT>";
		} else {
			if (fieldId.equals(MainMenu.ENTEREDDATE) || fieldId.equals(MainMenu.DATELASTMODIFIED)) {
				val = "<SELECT NAME=\"summaryReportDatePeriod\">" + getDatePeriodDropdown(set) + "</SELECT>";
				return val;
			} else if (fieldId.equals(MainMenu.ENTEREDBY) || fieldId.equals(MainMenu.LASTMODIFIEDBY))
				fieldId = MainMenu.ASSIGNEDTO;
			String hashname = (String) ConfigInfo.mFieldLookup.get(fieldId);
			if (hashname != null) {
				val = "<SELECT MULTIPLE NAME=\"" + fieldname + "\" SIZE=\"4\">" + ci.getDropdown(r, hashname, "", set, null, true) + "</SELECT>";
			}
		}
		return val;
	}
	
	public void process(Request r) {
		String domId	= r.getAttribute("id");
		Integer fieldId	= r.getAttributeAsInteger("value");
		// Escape the element id for use inside a JavaScript string literal.
		String jsDomId	= domId == null ? null : domId.replace("\\", "\\\\").replace("'", "\\'");
		
		try {
		    String val = getDropdownField(r, domId, fieldId, null);
		    // Single quotes in the markup are escaped and line breaks removed so it fits in one
		    // single-quoted JavaScript string.
		    r.mCurrent.put("AJAXRESPONSE", "document.getElementById('" + jsDomId + "').innerHTML='" + val.toString().replace("'", "\\'").replace("\n", "").replace("\r", "") + "';");
		} catch (Exception ex) {
			// Any exception while building the selector empties the element instead.
			r.mCurrent.put("AJAXRESPONSE", "document.getElementById('" + jsDomId + "').innerHTML='';");
		}
		
		// Respond through the AJAX page.
		r.mCurrent.put("page", "com.other.DashboardAjax");
	}
}
