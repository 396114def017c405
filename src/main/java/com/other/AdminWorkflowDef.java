package com.other;

/**
   AdminWorkflowDef saves Workflow Filter definitions into the Workflow Properties object.
*/
public class AdminWorkflowDef implements Action
{

  @Override
  public void process(Request r)
  {
    // Non-admin sessions are sent to the error page before any workflow is looked up.
    if (r.mLongTerm.get("ADMIN") == null) {
      r.mCurrent.put("page","com.other.error");
      r.mCurrent.put("errorMessage",
                     "<SUB sErrorNoPermission>");
      return;
    }

    AdminMenu.getAdminSelectMenu(r);
    BugManager bm = ContextManager.getBugManager(r);
    String wfName = r.getAttribute("wfName");
    WorkflowStruct wf = bm.getWorkflow(wfName);

    // An unknown workflow name stops here, so both the save and display paths can use wf without a
    // null check.
    if (wf == null) {
      //workflow with key not found, error
      r.mCurrent.put("page","com.other.error");
      // The requested name is escaped because it comes from the request and is shown on the error
      // page.
      r.mCurrent.put("errorMessage", "No such workflow : " + escapeHtml(wfName));
      return;
    }

    //get the save form - mCurrent is different for top and bottom save buttons
    if (r.mCurrent.get("topSaveDef") != null ||
        r.mCurrent.get("bottomSaveDef") != null) {
      //form save was clicked
      wf.wfDef = WorkflowFilterStruct.populateWorkflowFilterStruct(r, false);

      //get change tracking fields
      if (r.mCurrent.get("wfNormalChange") != null) {
        // An unchecked checkbox is not submitted at all, so the absence of the field means false.
        wf.wfNormalChange = true;
      } else {
        wf.wfNormalChange = false;
      }
      if (r.mCurrent.get("wfNewEntry") != null) {
        wf.wfNewEntry = true;
      } else {
        wf.wfNewEntry = false;
      }
      if (r.mCurrent.get("wfCloneEntry") != null) {
        wf.wfCloneEntry = true;
      } else {
        wf.wfCloneEntry = false;
      }


      try {
        bm.storeWf(wf);
      } catch (Exception e) {
        // A failed store is only logged, and the page still moves on to the workflow editor.
        ExceptionHandler.handleException(e);
      }

      r.mCurrent.put("page","com.other.AdminWorkflow");
      r.mCurrent.put("key", wf.wfName);
      r.mCurrent.put("action", "edit");
      AdminLogger.addMessage(r, "workflow", 
                             "State Definition for WF rule [" + wf.wfId + ":" + wf.wfName + "] edited");
      HttpHandler.getInstance().processChain(r);
    } else {
      //output form
      if (wf.wfDef == null) {
        // A workflow with no filter yet gets an empty one so the filter setup calls below have
        // something to fill in.
        wf.wfDef = new WorkflowFilterStruct(bm.mContextId, false);
      }
      //set the checkboxes
      if (wf.wfNormalChange) {
        r.mCurrent.put("wfNormalChangeCHECKED", "CHECKED");
      }
      if (wf.wfNewEntry) {
        r.mCurrent.put("wfNewEntryCHECKED", "CHECKED");
      }
      if (wf.wfCloneEntry) {
        r.mCurrent.put("wfCloneEntryCHECKED", "CHECKED");
      }

      //output of the workflow filter definition
      //setup dropdowns and radioboxes
      UserProfile up = (UserProfile) r.mLongTerm.get("userProfile");
      r.mCurrent.put("calendarDateFormat", ModifyBug.getDateFormatInput(up).toPattern());
      WorkflowFilterStruct.setupFilterValues(r, wf.wfDef, up);
      WorkflowFilterStruct.setupFilterDropdowns(r, wf.wfDef, up, true);
    }
  }

  /**
   * Escapes the five HTML special characters; for example a<b becomes a&lt;b. Null input returns
   * null.
   */
  private static String escapeHtml(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
