/*
 * Edits the post-requirement filter of a workflow rule for admins. It looks the rule up by wfName.
 * If neither save button was pressed, it prepares the filter values and dropdowns for the form,
 * creating an empty filter when none exists. On a save, it rebuilds the filter from the request,
 * stores and logs the rule, and re-dispatches to the AdminWorkflow edit page.
 */
package com.other;

public class AdminWorkflowPostRequirement implements Action
{

	public void	process(Request r)
	{
        if (r.mLongTerm.get("ADMIN") == null)
        {
            r.mCurrent.put("page", "com.other.error");
            r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
		AdminMenu.getAdminSelectMenu(r);
		String wfName = r.getAttribute("wfName");
		BugManager bm = ContextManager.getBugManager(r);
		WorkflowStruct wf = bm.getWorkflow(wfName);
		if (wf == null)
		{
			r.mCurrent.put("page","com.other.error");
			r.mCurrent.put("errorMessage","No such workflow : " + GenericAdmin.convertHtmlReserved(wfName));
			return;
		}
		if ((r.mCurrent.get("topSavePostRequirement") == null) && (r.mCurrent.get("bottomSavePostRequirement") == null))
		{
			if(wf.wfPostRequirement == null)
            {
                wf.wfPostRequirement = new WorkflowFilterStruct(bm.mContextId,false);
            }
			UserProfile	up = (UserProfile)r.mLongTerm.get("userProfile");
			WorkflowFilterStruct.setupFilterValues(r,wf.wfPostRequirement,up);
			WorkflowFilterStruct.setupFilterDropdowns(r,wf.wfPostRequirement,up,false);
			return;
		}
		wf.wfPostRequirement = WorkflowFilterStruct.populateWorkflowFilterStruct(r,false);
		// A storage failure is only logged, and the redirect to the edit page still happens with
		// the filter changed in memory.
		try	{bm.storeWf(wf);} catch (Exception e) { ExceptionHandler.handleException(e);}
		r.mCurrent.put("page","com.other.AdminWorkflow");
		r.mCurrent.put("key",wf.wfName);
		r.mCurrent.put("action","edit");
        AdminLogger.addMessage(r,"workflow", "Post Requirements for WF rule [" + wf.wfId + ":" + wf.wfName + "] edited");
		HttpHandler.getInstance().processChain(r);
	}
}
