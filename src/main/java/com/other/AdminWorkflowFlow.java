/*
 * Lets an admin edit the flow-control filter of a named workflow, after checking the ADMIN session
 * entry and that the workflow exists. Without a topSaveFlow or bottomSaveFlow control it prepares
 * the filter form: it gives the workflow an empty filter if it has none, fills filter values and
 * dropdowns, and builds the priority flow row. With a save control it replaces the workflow's
 * filter with one built from the request, stores it, logs the change and re-dispatches to the
 * workflow edit page.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

    public class AdminWorkflowFlow implements Action {

    	public AdminWorkflowFlow() {
    		super();
    	}

    	public void process(Request r) {
			if(r.mLongTerm.get("ADMIN") == null){
				r.mCurrent.put("page","com.other.error");
				r.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
				return;
			}
			AdminMenu.getAdminSelectMenu(r);
			
    		BugManager bm = ContextManager.getBugManager(r);
			String wfName = r.getAttribute("wfName");
			WorkflowStruct wf = bm.getWorkflow(wfName);
			if(wf==null){
				r.mCurrent.put("page","com.other.error");
				// The user-supplied name is HTML-escaped before being echoed into the error page.
				r.mCurrent.put("errorMessage","No such workflow : " + escapeHtml(wfName));
				return;
    		}
    		
			if((r.mCurrent.get("topSaveFlow")==null) && (r.mCurrent.get("bottomSaveFlow")==null)){
				UserProfile up = (UserProfile) r.mLongTerm.get("userProfile");
				// A new empty filter is attached to the workflow object here, but it is only
				// persisted by a later save.
				if(wf.wfFlow==null)
					wf.wfFlow = new FilterStruct(bm.mContextId, false);
    		// HTML comment markers stored for substitution under adminCommentStart and
    		// adminCommentEnd.
    		r.mCurrent.put("adminCommentStart","<!--");
       		r.mCurrent.put("adminCommentEnd","-->");
		    	
				Filter.setupFilterValues(r, wf.wfFlow, up);
				Filter.setupFilterDropdowns(r, wf.wfFlow, up, true);
				ConfigInfo ci = ContextManager.getConfigInfo(r);
				// priFlowDropdown must be set before the builtin6 row is built, since that row's
				// select refers to it through a SUB tag.
				r.mCurrent.put("priFlowDropdown", ci.getDropdown(r, "pri", "", wf.wfFlow.mPriorityFlow, null, true));
				getPriorityDropdown(r, "MULTIPLE SIZE=4 class=formInput", "<SUB sMultipleSelectNotes>");
			    return;
			}
			
			// Save replaces the whole filter rather than merging into the old one.
			wf.wfFlow = FilterStruct.populateFilterStruct(r,false);
			try{
				bm.storeWf(wf);
			}catch(Exception e){
				ExceptionHandler.handleException(e);
			}
			
			r.mCurrent.put("page","com.other.AdminWorkflow");
			r.mCurrent.put("key", wf.wfName);
			r.mCurrent.put("action", "edit");
			AdminLogger.addMessage(r,"workflow", "Flow Control for WF rule [" + wf.wfId + ":" + wf.wfName + "] edited");
					
			HttpHandler.getInstance().processChain(r);
		}

    	/**
    	 * Escapes the five HTML-special characters, e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
    	 */
    	private static String escapeHtml(String s) {
    		if (s == null)
    			return null;
    		StringBuffer sb = new StringBuffer(s.length());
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

    	/**
    	 * Builds the priority flow row into builtin6, or leaves it unset when the priority control
    	 * for the user's groups is HIDDEN. A non-empty alt adds an info icon and a hidden help div
    	 * with id filterDualHelp6.
    	 */
    	public static void getPriorityDropdown(Request r, String selectOptions, String alt) {
    		ConfigInfo ci = ContextManager.getConfigInfo(r);
			Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
			Vector groupNames = (Vector) r.mLongTerm.get("group");
			Vector groups = ContextManager.getBugManager(r).getGroups(groupNames);	
			String val = NewBug.controlVal(r,MainMenu.PRIORITYi,groups,fieldControl,null, false);
			if(AdminFieldControl.HIDDEN.equals(val)){
				//No input field
				return;
			}
			String builtin = "<tr>" + Filter.getSpecial(r,"6") + "<td class=fitlabel>";
			if(alt.length()>0){
				builtin += "<table align=right cellpadding=0 cellspacing=0><tr><td><img onclick=\"fitDialogDiv(event,'#filterDualHelp6');\" src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"" + alt + "\" alt=\"" + alt + "\" border=0>" +
				         "<div id=filterDualHelp" + 6 + " style=\"display:none\" title=\"Info\">" + alt + "</div>" +
						"</td></tr></table>";
			}
			int colSpan = 1;
			ContextManager.getGlobalProperties(0);
			builtin += "<label for=\"mPriorityFlow\">" + MainMenu.mTitleTable.get(MainMenu.PRIORITY) + "</label>: </td><td class=input colspan=" + colSpan + "><select name=\"mPriorityFlow\" " + selectOptions + "><SUB priFlowDropdown></select></td></tr>";
			r.mCurrent.put("builtin6", builtin);
    	}
    }
