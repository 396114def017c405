/*
 * Renders and handles a quick-filter form that adds one field's criteria to the current set
 * definition's filter. When the request has no addField parameter, process builds a form with
 * getFilterOptions for the field named by fieldId and shows it on a blank page. Submitting that
 * form returns to this action with addField set, and updateFilter merges the posted values into
 * the set definition's FilterStruct before handing the request to MainMenu. Field ids below 100
 * are built-in fields, while ids of 100 and above name user fields offset by 100.
 */
package com.other;

import java.util.Vector;

public class QuickFilterAddField implements Action {

	@Override
	public void process(Request r) {
		
		// The Add button is named addField, so its presence means the form was posted rather than
		// first requested.
		if(r.mCurrent.get("addField") != null) {
			updateFilter(r);
			return;
		}
		r.mCurrent.put("page", "com.other.blankpage");
		r.mCurrent.put("HEADER1", " ");
		r.mCurrent.put("HEADERONLOAD1", " ");
		r.mCurrent.put("bugHistory", " ");
		r.mCurrent.put("HEADER2", "<SUB sHEADERTOP><HEAD><base target=\"_top\"><SUB HEADERBASICS></HEAD><BODY xtopmargin=5 xleftmargin=5 onkeypress=\"javascript:parent.sv_escape(event);\" onLoad=\"javascript:fbtOnLoad();\"><style> BODY { background-color: lightgrey; padding: 25px; xborder: 1px solid black;} </style> <style> TABLE.menutitle { padding-top: 0px; } </style> <style> TD.subTabSpacer { background: lightgrey; border-bottom: 2px solid #C0D7E2;  } </style> ");
		r.mCurrent.put("OPTIONS_STYLE", "width=100%; display: none;");
		// The form markup is stored under info together with the blank page setting.
		r.mCurrent.put("info", getFilterOptions(r));
		
		r.mCurrent.put("HEADER2", " ");
	}
	
	public String getFilterOptions(Request r){
		
		BugManager bm = ContextManager.getBugManager(r);
		ConfigInfo ci = ContextManager.getConfigInfo(r);
		
		// fieldId comes from the request and is parsed as a double, then cast to int wherever it
		// is used, so "12" gives 12.
		double fieldId = Double.parseDouble((String) r.mCurrent.get("fieldId"));
		int i;
		UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
		FilterStruct fs = MainMenu.getSetDefinition(r).mFilterStruct;

		
		String fieldname = "";
		String inputparms = "";
		if(fieldId < 100) {
			
			String dropname = null;
			Vector<String> vDef = null;
			// All three user-valued fields take their current selections from mAssignedTo and
			// their choices from the users dropdown.
			if(fieldId == MainMenu.ASSIGNEDTO.intValue() || fieldId == MainMenu.ENTEREDBY.intValue() || fieldId == MainMenu.LASTMODIFIEDBY.intValue()) {
				vDef = fs.mAssignedTo;
				dropname = ConfigInfo.USERS;
			} else if (fieldId == MainMenu.PROJECT.intValue())  {
				vDef = fs.mProject;
				dropname = ConfigInfo.PROJECT;
			} else if (fieldId == MainMenu.PRIORITY.intValue())  {
				vDef = fs.mPriorityFlow;
				dropname = ConfigInfo.PRIORITY;
			} else if (fieldId == MainMenu.ENVIRONMENT.intValue())  {
				vDef = fs.mEnvironment;
				dropname = ConfigInfo.ENV;
			} else if (fieldId == MainMenu.AREA.intValue())  {
				vDef = fs.mArea;
				dropname = ConfigInfo.AREA;
			} else if (fieldId == MainMenu.STATUS.intValue())  {
				vDef = fs.mStatus;
				dropname = ConfigInfo.STATUS;
			}
			
			// A plain text box named after the field's mFieldNameTable entry is the default, and a
			// multi-select list replaces it only when a branch above set dropname; subject, for
			// example, matches no branch and stays a text box.
			inputparms = "<input type=text name='" + MainMenu.mFieldNameTable.get((int)fieldId) + "'>" ;
			if(dropname != null) {
				// vDef, the values the filter already holds for this field, is handed to the
				// dropdown builder along with the dropdown name.
				String options = ci.getDropdown(r, dropname, "", vDef, null, false);
				inputparms = "<select name='" + MainMenu.mFieldNameTable.get((int)fieldId) + "' multiple size=10 style='width:400px'>"+ options + "</select>";
			}
			
			fieldname = (String)MainMenu.mTitleTable.get((int)fieldId);
		} else {
			
			// The 100 offset is removed, so fieldId 105 looks up user field 5.
			UserField uf = bm.getField(fieldId - 100);
			
			if(uf == null) {
				return "Unable to find fieldid : fieldId";
			}
			
			fieldname = QuickSearch.fixString(uf.mName);
			
			// types 2, 15, 6 and 14 are shown as a multi-select list
			if(uf.mType == UserField.LIST_TYPE || uf.mType == UserField.PROJECT_LIST_TYPE || uf.mType == UserField.USER_LIST_TYPE || uf.mType == UserField.GROUP_LIST_TYPE) {
				DropdownHashtable dh;
				if(uf.mType == UserField.LIST_TYPE) {
					dh= (DropdownHashtable)uf.mList;
				} else if (uf.mType == UserField.GROUP_LIST_TYPE) {
					// Group names are put into the new dropdown table from last to first, each
					// used as both key and value.
					Vector<String> v = Group.getVisibleGroupNames(r); 
					dh = new DropdownHashtable();
					for(i = v.size() - 1; i >= 0 ; i--) {
						String grp = v.elementAt(i);
						dh.put(grp,grp);
					}			
				} else if (uf.mType == UserField.PROJECT_LIST_TYPE) {
					// The projects offered come from the user profile, filtered by the groups
					// whose names are stored under "group".
					Vector<String> groupNames = (Vector<String>)r.mLongTerm.get("group");
					Vector<Group> groups = ContextManager.getBugManager(r).getGroups(groupNames);
					dh = up.getProjectsHash(ci, groups);
				} else  {
					dh = ci.mUserTagsDropdownHashtable;
				}
		
		       
		        // A user field's current selections are kept in mUserFields under the field id,
		        // and v stays null when the filter has none.
		        Vector<String> v = null;
		        if(fs.mUserFields != null) {
		        	v = (Vector<String>)fs.mUserFields.get(uf.mId);
		        }
		
		        String options = dh.getDropdown("", v, null, true, false, null);
		
		        // User-field inputs are named field plus the id, such as field5, unlike built-in
		        // fields, which take their table name.
		        inputparms = "<select name='field" + uf.mId + "' multiple size=10 style='width:400px'>" + options + "</select>";
				
			} else {
				inputparms = "<input type=text name='field" + uf.mId + "'>";
			}
		}
		
		// The form posts back to this action with fieldId as a hidden integer, and its submit
		// button named addField sends the next request to updateFilter.
		return "<style>input[type=text] { width: 400px; } input { margin: 10px; }</style><div style='padding:40px; border: 1px solid black;'><form action='<SUB URLADD>'><input type=hidden name=page value="
			+ "'com.other.QuickFilterAddField'><input type=hidden name=fieldId value='" + (int)fieldId + "'><h2>" + fieldname + ":</h2>" + inputparms + "<input type=submit name='addField' value='Add'></form></div>";
		
	}

	public void updateFilter(Request r) {
		BugManager bm = ContextManager.getBugManager(r);
		ConfigInfo ci = ContextManager.getConfigInfo(r);
		UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
		
		
		// Set filters
		SetDefinition sd = MainMenu.getSetDefinition(r);
		
		// The posted criteria are read into a fresh FilterStruct and then combined with the stored
		// one; if combining throws, the exception is reported and sd keeps its previous filter,
		// because the assignment never happens.
		FilterStruct fs = FilterStruct.populateFilterStruct(r);
		

		try {
			sd.mFilterStruct = FilterStruct.combineWfFields(fs, sd.mFilterStruct);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		
		// Setting page and running the handler chain again passes the request on to MainMenu with
		// the updated filter.
		r.mCurrent.put("page", "com.other.MainMenu");
		HttpHandler.getInstance().processChain(r);
	}
}
