/*
 * Removes one field's criteria from the current set definition's FilterStruct, then runs the
 * handler chain again with MainMenu as the page. Built-in fields below 100 are cleared by setting
 * the matching FilterStruct members to null. Ids from 100 up name a user field, offset by 100,
 * which is removed through removeUserField.
 */
package com.other;

public class QuickFilterRemoveField implements Action {

	@Override
	public void process(Request r) {
		
		BugManager bm = ContextManager.getBugManager(r);
		ConfigInfo ci = ContextManager.getConfigInfo(r);
		
		// I need to get the filter def, find the filed, remove the field and redirect back to it.
		double fieldId = Double.parseDouble((String) r.mCurrent.get("fieldId"));
		UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
		FilterStruct fs = MainMenu.getSetDefinition(r).mFilterStruct;
		
		
		
		if(fieldId < 100) {
			if(fieldId == MainMenu.SUBJECT.intValue()){
				fs.mSubject = null;
			}
			// Clearing a person field also clears its companion group criterion.
			if(fieldId == MainMenu.ASSIGNEDTO.intValue()){
				fs.mAssignedTo = null;
				fs.mAssignedToGroup = null;
			}
			if(fieldId == MainMenu.LASTMODIFIEDBY.intValue()){
				fs.mLastModifiedBy = null;
				fs.mLastModifiedByGroup = null;
			}
			if(fieldId == MainMenu.ENTEREDBY.intValue()){
				fs.mEnteredBy = null;
				fs.mEnteredByGroup = null;
			}
			if(fieldId == MainMenu.STATUS.intValue()){ 
				fs.mStatus = null;
			}
			if(fieldId == MainMenu.ENVIRONMENT.intValue()){ 
				fs.mEnvironment = null;
			}
			if(fieldId == MainMenu.AREA.intValue()){ 
				fs.mArea = null;
			}
			
			// Removing project also drops the priority flow and version criteria.
			if(fieldId == MainMenu.PROJECT.intValue()){ 
				fs.mProject = null;
				fs.mPriorityFlow = null;
			}
			if(fieldId == MainMenu.PROJECT.intValue()){ 
				fs.mVersion = null;
			}
			
		} else {
			
			// The 100 offset is removed, so fieldId 105 refers to user field 5.
			UserField uf = bm.getField((int)(fieldId - 100));
			
			if(uf == null){
				// When the user field is unknown, the filter is left untouched and a blank page
				// showing the id is rendered instead of the menu.
				r.mCurrent.put("page", "com.other.blankpage");
				r.mCurrent.put("info", "no field found: " + fieldId);
				HttpHandler.getInstance().processChain(r);
				return;
			}
			
			fs.removeUserField(uf);
			
		}
		
		r.mCurrent.put("page", "com.other.MainMenu");
		HttpHandler.getInstance().processChain(r);
	}

}
