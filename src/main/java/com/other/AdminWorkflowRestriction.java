/*
 * Handles an admin request to view or save the user and group allow and deny lists of one
 * workflow. Non-admins and unknown workflow names are sent to the error page. When the request
 * carries neither save field, it fills two dual user/group dropdowns from the workflow's current
 * lists and returns so the form is shown. On save it reads the four lists from the request, checks
 * that each listed user has a profile, stores the workflow, logs the edit and re-dispatches to the
 * workflow edit page through the handler chain.
 */
package com.other;

import java.util.Enumeration;

public class AdminWorkflowRestriction implements Action
{

	public void process(Request req) 
	{
		// Any non-null ADMIN entry in the session's long-term table counts as admin rights.
		if(req.mLongTerm.get("ADMIN") == null)
		{
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");	
			return;
		}
		
		AdminMenu.getAdminSelectMenu(req);
		
		String wfName = req.getAttribute("wfName");
		BugManager bm = ContextManager.getBugManager(req);
		
		WorkflowStruct wf = bm.getWorkflow(wfName);
		
		if(wf == null)
		{
			req.mCurrent.put("page", "com.other.error");
			// The name is HTML-escaped before it is echoed into the error page.
			req.mCurrent.put("errorMessage", "No such workflow : " + GenericAdmin.convertHtmlReserved(wfName));
			return;
		}
		
		// Neither save field being set means the form is being opened rather than submitted.
		if((req.mCurrent.get("topSaveRestriction") == null) && (req.mCurrent.get("bottomSaveRestriction") == null))
		{
			ConfigInfo ci = ContextManager.getConfigInfo(req);
			req.mCurrent.put("wfAccess", ci.getDropdown(req, "users", "", wf.wfAccess, null, true));
			req.mCurrent.put("wfAccessGroup", ci.getDropdown(req, "group", "", wf.wfAccessGroup, null, true));
			req.mCurrent.put("userDropdownAccess", ci.getDropdown(req, "users", "", wf.wfAccess, null, true));
			// The group variants pass "gdhOverride" as their second argument, while the user
			// variants pass an empty string.
			req.mCurrent.put("groupDropdownAccess", ci.getDropdown(req, "group", "gdhOverride", wf.wfAccessGroup, null, true));
			WorkflowFilterStruct.getDualDropdown(req, "<SUB sWfAccess>", "WfAccess", "wfAccess", "wfAccessGroup", "userDropdownAccess", "groupDropdownAccess", "MULTIPLE SIZE=4 class=formInput", "", "", "<SUB sMultipleSelectNotes>");
			
			req.mCurrent.put("wfDeny", ci.getDropdown(req, "users", "", wf.wfDeny, null, true));
			req.mCurrent.put("wfDenyGroup", ci.getDropdown(req, "group", "", wf.wfDenyGroup, null, true));
			req.mCurrent.put("userDropdownDeny", ci.getDropdown(req, "users", "", wf.wfDeny, null, true));
			req.mCurrent.put("groupDropdownDeny", ci.getDropdown(req, "group", "gdhOverride", wf.wfDenyGroup, null, true));
			WorkflowFilterStruct.getDualDropdown(req, "<SUB sWfDeny>", "WfDeny", "wfDeny", "wfDenyGroup", "userDropdownDeny", "groupDropdownDeny", "MULTIPLE SIZE=4 class=formInput", "", "", "<SUB sMultipleSelectNotes>");	
			return;
		}
		
		try { 
			UserProfile up = null;
			Group grp = null;

			// Each name in the access list must resolve to a user profile; the first unknown name
			// ends the request with an error naming it, before storeWf is reached.
			wf.wfAccess = FilterStruct.getCriteriaVector(req, "wfAccess");
			Enumeration e = wf.wfAccess.elements();
			
			while(e.hasMoreElements())
			{
				String next = (String) e.nextElement();
				up = bm.getUserProfile(next);
				if(up == null)
				{
					req.mCurrent.put("page", "com.other.error");
					req.mCurrent.put("errorMessage", "invalid username : " + next);
					return;					
				}
			}
			
			// Group names are read from the request without a lookup.
			wf.wfAccessGroup = FilterStruct.getCriteriaVector(req, "wfAccessGroup");
			
			wf.wfDeny = FilterStruct.getCriteriaVector(req, "wfDeny");
			e = wf.wfDeny.elements();
			
			while(e.hasMoreElements())
			{
				String next = (String) e.nextElement();
				up = bm.getUserProfile(next);
				if(up == null)
				{
					req.mCurrent.put("page", "com.other.error");
					req.mCurrent.put("errorMessage", "invalid username : " + next);
					return;					
				}
			}
			
			wf.wfDenyGroup = FilterStruct.getCriteriaVector(req, "wfDenyGroup");

			bm.storeWf(wf);
		} catch(Exception e) { ExceptionHandler.handleException(e); }
		
		// Reached after a save, and also after an exception inside the try has been reported; it
		// sends the request to the edit page for this workflow.
		req.mCurrent.put("page", "com.other.AdminWorkflow");
		req.mCurrent.put("key", wf.wfName);
		req.mCurrent.put("action", "edit");
		
		AdminLogger.addMessage(req, "workflow", "Restrictios for WF rule [" + wf.wfId + ":" + wf.wfName + "] edited");

		// Re-runs the handler chain so the edit page is built within this same request.
		HttpHandler.getInstance().processChain(req);
	}
}
