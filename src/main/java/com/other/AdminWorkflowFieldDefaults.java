/*
 * Lets an admin view and set per-field default values for one named workflow, and refuses any
 * request whose long-term session lacks the ADMIN entry. With neither save control in the request,
 * it walks the configured field order and builds an HTML table of section header rows and one
 * input row per field that is not disabled. Otherwise it reads submitted "default-<id>" values
 * into the workflow's wfDefaults table, stores the workflow, logs the edit and re-dispatches to
 * the workflow edit page. Custom fields use their id plus 100 as the key, and the render and save
 * paths share that scheme.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class AdminWorkflowFieldDefaults implements Action {

	public AdminWorkflowFieldDefaults() {
		super();
	}

	public void process(Request r) {
		if(r.mLongTerm.get("ADMIN") == null){
			r.mCurrent.put("page","com.other.error");
			r.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
			return;
		}
		AdminMenu.getAdminSelectMenu(r);
		
		ConfigInfo ci = ContextManager.getConfigInfo(r);
		BugManager bm = ContextManager.getBugManager(r);
		Hashtable fieldList = ci.getHashtable(ConfigInfo.FIELDS);
		Hashtable fieldStruct = bm.getFieldTable();				
		String wfName = r.getAttribute("wfName");
		WorkflowStruct wf = bm.getWorkflow(wfName);
		Hashtable h_fieldOrder = ci.getHashtable(ConfigInfo.FIELDORDER);
		Hashtable sectionNames = new Hashtable();
		Enumeration e = h_fieldOrder.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = (String) h_fieldOrder.get(key);
			if (key.startsWith("SECTION")) {
				sectionNames.put(key, value);
			}
		}
		
		// Render mode: with no save button pressed, build the form and return without changing the
		// workflow.
		if((r.mCurrent.get("topSaveControl")==null) && (r.mCurrent.get("bottomSaveControl")==null)){
			
			StringBuffer permTable = new StringBuffer("<table border=1 cellpadding=2 cellspacing=0>");
			permTable.append("<tr><td></td>");
			permTable.append("<td class=fieldControl bgcolor=lightgrey>");
			permTable.append("Field Defaults");
			permTable.append("</td>");
			permTable.append("</tr>");
			Properties server = ContextManager.getGlobalProperties(r);
			// Global property flags hide whole groups of built-in fields, e.g. disableVer removes
			// both VERSION and ENVIRONMENT from the form.
			Vector disabled = new Vector();
			if(server.get("disableVer")!=null){
				disabled.addElement(MainMenu.VERSION);
				disabled.addElement(MainMenu.ENVIRONMENT);
			}
			if(server.get("disableArea")!=null){
				disabled.addElement(MainMenu.AREA);
			}
			if(server.get("disablepm")!=null){
				disabled.addElement(MainMenu.REQUESTEDDUEDATE);
				disabled.addElement(MainMenu.ACTUALCOMPLETIONDATE);
				disabled.addElement(MainMenu.ESTIMATEDHOURS);
				disabled.addElement(MainMenu.ACTUALHOURS);
				disabled.addElement(MainMenu.PERCENTCOMPLETE);
				disabled.addElement(MainMenu.PARENT);
			}
			String defaultVal = "";
			ci.getHashtable(ConfigInfo.FIELDCONTROL);
			Properties props = ContextManager.getGlobalProperties(r);
			Enumeration e1 = h_fieldOrder.keys();
			while (e1.hasMoreElements()) {
				String key = (String) e1.nextElement();
				String value = (String) h_fieldOrder.get(key);
				String project = key.toString();
				// These field-order keys are bookkeeping entries, not fields, so they produce no
				// row.
				if ("SORTORDER".equals(project) || "NUMSECTIONS".equals(project) || "NUMBLANKS".equals(project))
					continue;
			
				// Section keys become a grey header row labelled with the stored value; SECTION4
				// is skipped when the requested due date field is default-disabled.
				if (key.indexOf("SECTION") >= 0) {
					if (key.equals("SECTION4")) {
						if (AdminFieldOrder.defaultFieldDisabled(props,MainMenu.REQUESTEDDUEDATE))
							continue;
			}
					permTable.append("<tr class=menuheader><td bgcolor=gray style=\"border:solid 1px black; color: white\">" + value + "</td><td class=fieldControl></td></tr>\n");
					continue;
				} else if (key.indexOf("CUSTOM") >= 0 || key.indexOf("BLANK") >= 0 || key.startsWith("TAB") || key.equals("NUMTABS") || key.equals("CB"))
					continue;
			    
				// Remaining keys are expected to be numeric ids; a non-numeric key throws here, is
				// reported by the catch, and gets no row.
				try {
					Integer id = new Integer(key);
					if(AdminFieldOrder.defaultFieldDisabled(props, id))
						continue;
					// Reset per field so one field's default cannot leak into the next row.
					defaultVal = "";
					// Ids above 100 encode custom fields, e.g. key "105" looks up custom field 5;
					// if that field no longer exists no row is written.
					if (id.intValue() > 100) //custom field
					{		
						UserField uf = bm.getField(id.intValue() - 100);
						if (uf != null) {
							if (wf != null && wf.wfDefaults != null){
								if (wf.wfDefaults.containsKey(key)) {
									defaultVal = (String) wf.wfDefaults.get(key);
								}
							}
							defaultVal = AdminLanguage.escapeSubs(defaultVal);
							permTable.append("<tr><td class=fieldControl>" + uf.mName + "</td>");
							permTable.append(addTd(id.intValue(), "default-" + key, defaultVal,uf.mType));
							permTable.append("</tr>\n");
			}
					}
                    else{   //predefined field
						if(disabled.contains(id)||id.equals(MainMenu.NOTES) || id.equals(MainMenu.SEARCHSTRING))
							continue;
						permTable.append("<tr><td class=fieldControl>" + MainMenu.mTitleTable.get(id) + "</td>");
		            
						// The ID field gets an empty cell, so no default can be entered for it.
						if(id.equals(MainMenu.ID)){
							  permTable.append("<td class=fieldControl>&nbsp;</td>");							
		            }
		            else{
		            	if (wf != null && wf.wfDefaults != null){
							if (wf.wfDefaults.containsKey(key)) {
								defaultVal = (String) wf.wfDefaults.get(key);
			}
		}
		            	defaultVal = AdminLanguage.escapeSubs(defaultVal);
		            	permTable.append(addTd(id.intValue(), "default-" + key, defaultVal,id.intValue()));
		            }
					permTable.append("</tr>\n");
	            }
				
				}catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
			permTable.append("</table>");
			// The finished table is handed to the page under permTable.
			r.mCurrent.put("permTable", permTable.toString());
			return;
				}
		
		String key = "";
		String val = "";
		
		// Saving needs an existing workflow to hold the defaults.
		if(wf == null){
			r.mCurrent.put("page","com.other.error");
			r.mCurrent.put("errorMessage","Workflow not found");
			return;
		}
		// Built-in ids 0 through 29 are checked; a missing or empty value removes the entry, so
		// clearing a box deletes that default, and the table is created only when something is
		// put.
		for(int f=0; f<=29; f++){
			key = "" + f;
			val = (String)r.mCurrent.get("default-"+key);
			if(val!=null && val.length()>0){
				if(wf.wfDefaults==null)
					wf.wfDefaults = new Hashtable();
					wf.wfDefaults.put(key, val);						
			}else{
				if(wf.wfDefaults!=null)
					wf.wfDefaults.remove(key);
			}
		}
		
		
			// Custom defaults are keyed by field id plus 100, matching the input names written in
			// render mode.
			Enumeration e1 = fieldList.keys();
			while (e1.hasMoreElements()) {
				String fname = (String) e1.nextElement();
				UserField uf = (UserField) fieldStruct.get(fname);
				if(uf!=null){
					key = "" + (uf.mId + 100);
					val = (String)r.mCurrent.get("default-"+key);
					if(val!=null && val.length()>0){
						if(wf.wfDefaults==null)
							wf.wfDefaults = new Hashtable();
							wf.wfDefaults.put(key, val);						
					}else{
						if(wf.wfDefaults!=null)
							wf.wfDefaults.remove(key);
					}
			}
		}
		
		// A storage failure is only reported; the log entry and redirect still happen.
		try{
			bm.storeWf(wf);
		}catch(Exception e2){
			ExceptionHandler.handleException(e2);
		}
		
		r.mCurrent.put("page","com.other.AdminWorkflow");
		r.mCurrent.put("key", wf.wfName);
		r.mCurrent.put("action", "edit");	
		AdminLogger.addMessage(r,"workflow", "Field Default for WF rule [" + wf.wfId + ":" + wf.wfName + "] edited");
		// Re-runs the request through the handler chain so the workflow edit page for this
		// workflow is shown.
		HttpHandler.getInstance().processChain(r);
		
	
	}
	
	/**
	 * Returns one table cell; fields that AdminWorkflowControl reports as read-only get an empty
	 * cell with no input, otherwise an input named defaultKey holding the quoted value.
	 */
	private String addTd(int fieldNum, String defaultKey, String defaultVal, int fieldType){
		boolean readOnly = AdminWorkflowControl.isReadOnly(fieldNum);
		StringBuffer permTable = new StringBuffer("");		
		permTable.append("<td class=fieldControl align=right>");
		if (!readOnly) {
		if (defaultKey != null){
					permTable.append("<input name=\"" + defaultKey + "\" value=\"" + escapeAttr(defaultVal) + "\">");
		}
		}
		permTable.append("</td>");
		return permTable.toString();
	}

	/**
	 * Only double quotes are replaced, which is enough to keep the value inside the quoted value
	 * attribute; null is passed through.
	 */
	private static String escapeAttr(String s){
		if (s == null)
			return s;
		return s.replace("\"", "&quot;");
	}
	
}
