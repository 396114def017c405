/*
 * Shows and saves the predefined filter of one workflow for admins, sending non-admins or unknown
 * workflow names to the error page. A plain visit loads the filter into the request for display,
 * and a save replaces it from the submitted values.
 */
package com.other;

public class AdminWorkflowPreDef implements Action {
  public void process(Request request) {
    if (request.mLongTerm.get("ADMIN") == null) {
      request.mCurrent.put("page", "com.other.error");
      request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
      return;
    }
    AdminMenu.getAdminSelectMenu(request);
    String wfName = request.getAttribute("wfName");
    BugManager nm = ContextManager.getBugManager(request);
    WorkflowStruct wfStruct = nm.getWorkflow(wfName);
    if (wfStruct == null) {
      request.mCurrent.put("page", "com.other.error");
      request.mCurrent.put("errorMessage",
          "No such workflow : " + GenericAdmin.convertHtmlReserved(wfName));
      return;
    }
    // With neither save flag set, this is a display request: the filter is created empty if
    // missing and its values and dropdowns are prepared.
    if (request.mCurrent.get("topSavePreDef") == null && request.mCurrent.get("bottomSavePreDef") == null) {
      if (wfStruct.wfPreDef ==null) {wfStruct.wfPreDef = new WorkflowFilterStruct(nm.mContextId,false);}
      UserProfile up = (UserProfile) request.mLongTerm.get("userProfile");
      WorkflowFilterStruct.setupFilterValues(request,wfStruct.wfPreDef,up);
      WorkflowFilterStruct.setupFilterDropdowns(request,wfStruct.wfPreDef,up,false);
      return;
    }

    // A store failure is only reported, and the edit page still follows.
    wfStruct.wfPreDef=WorkflowFilterStruct.populateWorkflowFilterStruct(request,false);
    try{nm.storeWf(wfStruct);}
    catch(Exception e){
      ExceptionHandler.handleException(e);
    }
    // Resetting page, key and action and rerunning the chain shows the workflow's edit page in
    // this same request.
    request.mCurrent.put("page", "com.other.AdminWorkflow");
    request.mCurrent.put("key", wfStruct.wfName);
    request.mCurrent.put("action", "edit");
    HttpHandler.getInstance().processChain(request);
  }
}
