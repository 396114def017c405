/*
 * Runs the admin page that edits the actions of one workflow rule. process checks for admin rights
 * and loads the named workflow. When a top or bottom save button was sent, it first calls
 * saveWorkflow, which copies the form into the WorkflowStruct, stores it through the BugManager
 * and chains the request to the edit page. process then fills req.mCurrent with page placeholders
 * and builds the action table with getActionTable. Inputs named "default-N" and "auto-N" tie the
 * rendered form to the keys that saveWorkflow reads back into wfDefaults and wfAutoChange.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Declares no fields, so every method works only on the Request and WorkflowStruct it is given;
 * process is the entry point and calls the other two methods.
 */
public class AdminWorkflowAction implements Action {

	//------------------------------------------------------------------------------
	// Method:    AdminWorkflowAction :: String stringReplace
	//
	// Purpose:   Replace all instances of <find> in String <in> with <replace>
	//------------------------------------------------------------------------------
	public static String stringReplace(String in, String find, String replace) {
		// Each pass finds the first remaining match and rebuilds out from the prefix, the
		// replacement and the rest, so the search starts again at index 0. Example: in "a<SUB
		// NL>b", with find "<SUB NL>" and replace "\r\n", one pass gives "a\r\nb" and the next
		// indexOf returns -1.
		String out = new String(in);
		int i;
		while ((i = out.indexOf(find)) >= 0) {
			String end = "";
			// When the match runs to the very end of out, end stays empty and no suffix is taken.
			if (out.length() > i + find.length())
				end = out.substring(i + find.length());
			out = out.substring(0, i) + replace + end;
		}
		return out;
	}

	/**
	 * Replaces the five characters & < > " and ' with entities, so stored values can sit inside
	 * attribute values and textarea bodies. Null passes through as null. Example: a<"b" becomes
	 * a&lt;&quot;b&quot;.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		// The input length is only the starting capacity; the buffer grows when entities make the
		// output longer.
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char ch = s.charAt(k);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	//------------------------------------------------------------------------------
	// Method:    AdminWorkflowAction :: void saveWorkflow
	//
	// Purpose:   Save information to workflow action
	//------------------------------------------------------------------------------
	public void saveWorkflow(Request req, WorkflowStruct wf) {
		// Mutates wf in place. Flags, the notify list and settings come from req.getAttribute, and
		// per-field values come from req.mCurrent. The result is persisted with storeWf. val and
		// key are scratch variables reused for every field.
		String val = new String();
		String key = new String();
		BugManager bm = ContextManager.getBugManager(req);
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		// fieldList names the user-defined fields configured for this context; fieldStruct maps
		// each name to the UserField whose mId builds that field's form key.
		Hashtable fieldList = ci.getHashtable(ConfigInfo.FIELDS);
		Hashtable fieldStruct = bm.getFieldTable();

		//----------------------------------------------------------
		// Set action booleans from checkboxes
		//----------------------------------------------------------
		String sTemp = req.getAttribute("mAsSeparateEntry");
		// A checked box is sent with the value "on"; an absent or other value clears the flag, so
		// unchecking turns the option off.
		if (sTemp != null && sTemp.equals("on"))
			wf.wfAutoChangeAsSeparateEntry = true;
		else
			wf.wfAutoChangeAsSeparateEntry = false;

		sTemp = req.getAttribute("wfArchive");
		wf.wfArchive = (sTemp != null && sTemp.equals("on"));

		// process renders this flag as the mOverridePriorOgnl checkbox in the OGNL formula section
		// of the action table.
		wf.wfAutoChangeOverridePriorOgnl = req.getAttribute("mOverridePriorOgnl")
				.equals("on");

		//----------------------------------------------------------
		// Build and store notify user list
		//----------------------------------------------------------
		String notifyString = req.getAttribute("mNotifyList");
		// The notify textarea holds one entry per line; turning CRLF into commas gives
		// tokensOnlyVec a single comma-separated string.
		notifyString = notifyString.replaceAll("\r\n", ",");
		Vector notifyList = BugStruct.tokensOnlyVec(wf.mContextId, notifyString);
		// Vector.toString gives "[x, y]"; dropping the brackets and the ", " separators stores
		// "x,y". An empty vector gives "[]", which becomes "".
		wf.wfNotify = "" + notifyList;
		wf.wfNotify = wf.wfNotify.substring(1, wf.wfNotify.length() - 1);
		wf.wfNotify = wf.wfNotify.replace(", ", ",");
		wf.wfNotify = wf.wfNotify.replace("\r\n", ",");

		String retMess = req.getAttribute("RMessageList");
		// The fixed sentinel value from the return-message dropdown clears the message; any other
		// value, including null, is stored as it is.
		if ("XXXXXX".equals(retMess))
			wf.wfNotifyReturnMessage = null;
		else
			wf.wfNotifyReturnMessage = retMess;

		sTemp = req.getAttribute("RMessageForAll");
		wf.wfNotifyRetMessageForAll = sTemp != null && sTemp.equals("on");

		//----------------------------------------------------------
		// controls where go to when leaving page
		//----------------------------------------------------------
		wf.wfGotoTag = req.getAttribute("wfGotoTag");

		//----------------------------------------------------------------------------------
		// Load system and custom triggers
		//----------------------------------------------------------------------------------
		sTemp = req.getAttribute("mSystemTrigger");
		// A blank trigger input keeps the previously stored trigger rather than clearing it; the
		// same holds for the custom trigger below.
		if (sTemp != null && sTemp.length() > 0)
			wf.wfSystemTrigger = sTemp;

		sTemp = req.getAttribute("mCustomTrigger");
		if (sTemp != null && sTemp.length() > 0)
			wf.wfCustomTrigger = sTemp;

		//*** Loop thru built-in default fields and save ************************************************

		key = "";
		val = "";

		// Built-in fields use indexes 0 to 29 inclusive. A non-empty value is stored, and an empty
		// or missing one removes any earlier entry, so clearing an input deletes that setting.
		// Each table is created only when its first value arrives.
		for (int f = 0; f <= 29; f++) {
			//------------------------------------------------------------------
			// Save default field
			// only add to hashtable if val length > zero
			//------------------------------------------------------------------
			key = "default-" + f;
			val = (String) req.mCurrent.get(key);
			if (val != null && val.toString().length() > 0) {
				if (wf.wfDefaults == null){
					wf.wfDefaults = new Hashtable<String, String>();
				}
				wf.wfDefaults.put(key, val);
			} else if (wf.wfDefaults != null)
				wf.wfDefaults.remove(key);

			//------------------------------------------------------------------
			// Save auto-change field
			//------------------------------------------------------------------
			key = "auto-" + f;
			val = (String) req.mCurrent.get(key);
			// The value goes through ModifyBug.fixDescription with the "<SUB NL>" marker;
			// getActionTable and process turn that marker back into CRLF when redisplaying, so
			// these steps must stay paired.
			val = ModifyBug.fixDescription(val, "<SUB NL>");
			if (val != null && val.length() > 0) {
				if (wf.wfAutoChange == null)
					wf.wfAutoChange = new Hashtable<String, String>();
				wf.wfAutoChange.put(key, val);
			} else {
				if (wf.wfAutoChange != null)
					wf.wfAutoChange.remove(key);
			}
		}

		//*** Loop thru user-defined fields and save ****************************************************

		Enumeration e = fieldList.keys();
		while (e.hasMoreElements()) {
			String fname = (String) e.nextElement();
			UserField uf = (UserField) fieldStruct.get(fname);

			//----------------------------------------------------------
			// Save field changes
			//----------------------------------------------------------
			if (uf != null) {
				//------------------------------------------------------------------
				// Save default field
				// add 100 to mId
				//------------------------------------------------------------------
				key = "default-" + (uf.mId + 100);
				val = (String) req.mCurrent.get(key);
				if (val != null && val.length() > 0) {
					if (wf.wfDefaults == null)
						wf.wfDefaults = new Hashtable<String, String>();
					wf.wfDefaults.put(key, val);
				} else if (wf.wfDefaults != null)
					wf.wfDefaults.remove(key);

				//------------------------------------------------------------------
				// Save auto-change field
				// add 100 to mId
				//------------------------------------------------------------------
				key = "auto-" + (uf.mId + 100);
				val = (String) req.mCurrent.get(key);
				val = ModifyBug.fixDescription(val, "<SUB NL>");
				if (val != null && val.length() > 0) {
					if (wf.wfAutoChange == null)
						wf.wfAutoChange = new Hashtable<String, String>();
					wf.wfAutoChange.put(key, val);
				} else {
					if (wf.wfAutoChange != null)
						wf.wfAutoChange.remove(key);
				}
			}
		}

		// The selected "newItemWorkflow" entries are kept as strings; process marks an option
		// SELECTED when this vector contains its exact "context:name" value.
		wf.wfActionNewItemWorkflow = FilterStruct.getCriteriaVector(req,
				"newItemWorkflow");

		// process maps a null, empty or "normal" type, "newItem" or "updateItems", and "createMe"
		// to the three radio buttons of the page.
		wf.wfActionType = (String) req.mCurrent.get("mActionType");
		try {
			// A limit that cannot be read as an integer is reported to ExceptionHandler and falls
			// back to 1.
			wf.wfActionNewItemLimit = req.getAttributeAsInteger("mActionNewItemLimit");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			wf.wfActionNewItemLimit = 1;
		}
		wf.wfActionNewItemCount = req.getAttribute("mActionNewItemCount");
		wf.wfUpdateItems = req.getAttribute("mUpdateItems").equals("on");

		// A new-item action with the update box checked is stored as "updateItems"; process shows
		// both types under the same newItemChecked radio button.
		if (wf.wfActionType.equals("newItem") && wf.wfUpdateItems)
			wf.wfActionType = "updateItems";

		//-----------------------------------------------------------------------------------------------
		// Do AutoAny
		//-----------------------------------------------------------------------------------------------
		String autoAnyKey = (String) req.mCurrent.get("autoAnyKey");
		String autoAnyValue = (String) req.mCurrent.get("autoAnyValue");
		autoAnyValue = ModifyBug.fixDescription(autoAnyValue, "<SUB NL>");
		if (autoAnyKey != null && autoAnyKey.length() > 0) {
			if (wf.wfAutoChange == null)
				wf.wfAutoChange = new Hashtable<String, String>();
			wf.wfAutoChange.put("autoAnyKey", autoAnyKey);
			wf.wfAutoChange.put("autoAnyValue", autoAnyValue);
		} else {
			if (wf.wfAutoChange != null) {
				wf.wfAutoChange.remove("autoAnyKey");
				wf.wfAutoChange.remove("autoAnyValue");
			}
		}

		//------------------------------------------------------------------------------------------
		// csv lookup
		//------------------------------------------------------------------------------------------
		try {
			wf.wfFieldLookupInputField = Integer.parseInt(req
					.getAttribute("wfFieldLookupInputField"));
		} catch (Exception ex) {
		}
		try {
			wf.wfFieldLookupOutputField = Integer.parseInt(req
					.getAttribute("wfFieldLookupOutputField"));
		} catch (Exception ex) {
		}
		try {
			wf.wfFieldLookupFilename = (String) req.mCurrent.get("wfFieldLookupFilename");
		} catch (Exception ex) {
		}

		// getFieldsForSelect receives the stored field number as a string, the value to preselect
		// in the generated options.
		req.mCurrent.put("lookupInputOptions", AdminChart.getFieldsForSelect(req,
				"" + wf.wfFieldLookupInputField, true, null));

		req.mCurrent.put("lookupOutputOptions", AdminChart.getFieldsForSelect(req,
				"" + wf.wfFieldLookupOutputField, true, null));

		if (wf.wfFieldLookupFilename != null)
			req.mCurrent.put("lookupFilename", wf.wfFieldLookupFilename);

		//------------------------------------------------------------------------------------------
		// Soap functions
		//------------------------------------------------------------------------------------------
		val = req.getAttribute("wfSoapHost");
		// For each SOAP input, a blank or whitespace-only value is stored as null, and process
		// then leaves that page field empty.
		if (val.trim().length() > 0)
			wf.wfSoapHost = val;
		else
			wf.wfSoapHost = null;
		val = req.getAttribute("wfSoapAction");
		if (val.trim().length() > 0)
			wf.wfSoapAction = val;
		else
			wf.wfSoapAction = null;
		val = req.getAttribute("wfSoapMessage");
		if (val.trim().length() > 0)
			wf.wfSoapMessage = val;
		else
			wf.wfSoapMessage = null;

		req.mCurrent.put("lookupInputOptions", AdminChart.getFieldsForSelect(req,
				"" + wf.wfFieldLookupInputField, true, null));

		req.mCurrent.put("lookupOutputOptions", AdminChart.getFieldsForSelect(req,
				"" + wf.wfFieldLookupOutputField, true, null));

		if (wf.wfFieldLookupFilename != null)
			req.mCurrent.put("lookupFilename", wf.wfFieldLookupFilename);

		//-------------------------------------------------------------------
		// Store workflow
		//-------------------------------------------------------------------
		try {
			// Storage errors go to ExceptionHandler and are not rethrown, so the edit page is
			// still shown with the values held in memory.
			bm.storeWf(wf);
		} catch (Exception e1) {
			ExceptionHandler.handleException(e1);
		}

		// page, key and action point processChain at the edit page for the workflow just saved,
		// under its wfName.
		req.mCurrent.put("page", "com.other.AdminWorkflow");
		req.mCurrent.put("key", wf.wfName);
		req.mCurrent.put("action", "edit");
		HttpHandler.getInstance().processChain(req);

	}

	//------------------------------------------------------------
	// Method:    AdminWorkflowAction :: String getActionTable
	//
	// Purpose:   Display action info for this workflow
	//------------------------------------------------------------
	public String getActionTable(Request req, WorkflowStruct wf, Vector disabled) {

		// Builds the auto-change table. It has one row for each built-in field 1 to 29 not in
		// disabled, then one row for each user field. Each input is named "auto-N", the key
		// saveWorkflow reads back. The disabled vector is extended in place, and process passes
		// that same vector on to exclude those fields from the AutoAny select. The returned markup
		// ends with an open table, which process appends to and closes.
		BugManager bm = ContextManager.getBugManager(req);
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		Hashtable fieldList = ci.getHashtable(ConfigInfo.FIELDS);
		Hashtable fieldStruct = bm.getFieldTable();

		String defKey = "";
		String autoKey = "";
		String sDefault = "";
		String sAutoChange = "";

		//-----------------------------------------------------------------
		// Start table
		//-----------------------------------------------------------------
		StringBuffer sb = new StringBuffer("<table class=subTabInfo style='width:50%;' cellpadding=4 cellspacing=4>");

		//-----------------------------------------------------------------
		// Build column headers
		//-----------------------------------------------------------------
		sb.append("<tr><td class=fitlabel><u>Field</u></td>");
		sb.append("<td class=fitlabel><u>New Value</u></td>");
		sb.append("</tr>");

		// Built-in fields
		Properties server = ContextManager.getGlobalProperties(req);
		// A null argument gets a fresh vector, so in that case the caller never sees the fields
		// added below.
		if (disabled == null) {
			disabled = new Vector<Integer>();
		}
		// disable hidden fields
		if (server.get("disableVer") != null) {
			// Only the presence of each global property matters; any value hides the related
			// fields from the table.
			disabled.addElement(MainMenu.VERSION);
			disabled.addElement(MainMenu.ENVIRONMENT);
		}
		if (server.get("disableArea") != null)
			disabled.addElement(MainMenu.AREA);
		if (server.get("disablepm") != null) {
			disabled.addElement(MainMenu.REQUESTEDDUEDATE);
			disabled.addElement(MainMenu.ACTUALCOMPLETIONDATE);
			disabled.addElement(MainMenu.ESTIMATEDHOURS);
			disabled.addElement(MainMenu.ACTUALHOURS);
			disabled.addElement(MainMenu.PERCENTCOMPLETE);
			disabled.addElement(MainMenu.PARENT);

		}
		// These fields are excluded whatever the settings say.
		disabled.addElement(MainMenu.ID);
		disabled.addElement(MainMenu.DATELASTMODIFIED);
		disabled.addElement(MainMenu.LASTMODIFIEDBY);
		disabled.addElement(MainMenu.ENTEREDDATE);
		disabled.addElement(MainMenu.ENTEREDBY);
		disabled.addElement(MainMenu.FIRSTDESCRIPTION);
		disabled.addElement(MainMenu.LASTDESCRIPTION);
		disabled.addElement(MainMenu.ATTACHMENTS);
		disabled.addElement(MainMenu.ELAPSEDTIME);
		disabled.addElement(MainMenu.SEARCHSTRING);
		disabled.addElement(MainMenu.REJECTEDCOUNT);
		disabled.addElement(MainMenu.RANK);
		disabled.addElement(MainMenu.NOTES);

		// Each field number is boxed so that contains and equals compare it by value with the
		// field constants added above.
		for (int c = 1; c <= 29; c++) {
			Integer i = new Integer(c);
			if (disabled.contains(i))
				continue;
			// The row label comes from MainMenu.mTitleTable under the same field number.
			sb.append("<tr><td class=fitlabel>" + MainMenu.mTitleTable.get(i) + "</td>");
			defKey = "default-" + c;
			autoKey = "auto-" + c;
			sDefault = "";
			sAutoChange = "";

			if (i.equals(MainMenu.ID)) {
				sb.append("<td>&nbsp;</td>");
			} else {
				//------------------------------------------------------------------
				// Build default
				//------------------------------------------------------------------
				if (wf != null && wf.wfDefaults != null
						&& wf.wfDefaults.containsKey(defKey))
					sDefault = (String) wf.wfDefaults.get(defKey);

				//------------------------------------------------------------------
				// Build auto change
				//------------------------------------------------------------------
				if (wf != null && wf.wfAutoChange != null && wf.wfAutoChange.containsKey(autoKey))
					sAutoChange = (String) wf.wfAutoChange.get(autoKey);

				// ASSIGNEDTO
				if (i.equals(MainMenu.ASSIGNEDTO)) {
					String selected = "";
					// Assigned-to offers the user list plus a CURRENT_USER choice, preselected
					// only when the stored value is exactly that token; the leading empty option
					// clears the change.
					if ("CURRENT_USER".equals(sAutoChange))
						selected = "selected";
					sb.append("<td><select class=formInput name=" + autoKey + ">"
							+ "<option value=\"\">" + ci.getDropdown(req, "users", sAutoChange)
							+ "<option " + selected + " value=\"CURRENT_USER\"><SUB sCurrentUser>"
							+ "</select></td>");
				}
				else if (i.equals(MainMenu.STATUS)) {
					// Status, priority, entered-by, project, area and environment each use the
					// matching ConfigInfo list, passing the stored value so getDropdown can mark
					// it selected.
					sb.append("<td><select class=formInput name=" + autoKey + ">"
							+ "<option value=\"\">" + ci.getDropdown(req, "status", sAutoChange)
							+ "</select></td>");
				}
				else if (i.equals(MainMenu.PRIORITY)) {
					sb.append("<td><select class=formInput name=" + autoKey + ">"
							+ "<option value=\"\">" + ci.getDropdown(req, "pri", sAutoChange)
							+ "</select></td>");
				}
				else if (i.equals(MainMenu.ENTEREDBY)) {
					sb.append("<td><select class=formInput name=" + autoKey + ">"
							+ "<option value=\"\">" + ci.getDropdown(req, "users", sAutoChange)
							+ "</select></td>");
				}
				else if (i.equals(MainMenu.PROJECT)) {
					sb.append("<td><select class=formInput name=" + autoKey + ">"
							+ "<option value=\"\">" + ci.getDropdown(req, "project", sAutoChange)
							+ "</select></td>");
				}
				else if (i.equals(MainMenu.AREA)) {
					sb.append("<td><select class=formInput name=" + autoKey + ">"
							+ "<option value=\"\">" + ci.getDropdown(req, "area", sAutoChange)
							+ "</select></td>");
				}
				else if (i.equals(MainMenu.ENVIRONMENT)) {
					sb.append("<td><select class=formInput name=" + autoKey + ">"
							+ "<option value=\"\">" + ci.getDropdown(req, "env", sAutoChange)
							+ "</select></td>");
				}
				// Description
				else if (i.equals(MainMenu.DESCRIPTION)) {
					// The stored "<SUB NL>" markers become CRLF so the textarea shows real line
					// breaks. The text is then escaped and wrapped in the FBTNOSUB tags this file
					// puts around stored text.
					sAutoChange = stringReplace(sAutoChange, "<SUB NL>", "\r\n");
					if (sAutoChange != null && sAutoChange.length() > 0)
						sAutoChange = "<FBTNOSUB>" + escapeHtml(sAutoChange) + "</FBTNOSUB>";
					sb.append("<td><textarea class=fullLine rows=5 cols=\"80\" wrap=\"soft\" name="
							+ autoKey + ">" + sAutoChange + "</textarea></td>");
				}
				// any other field
				else {
					// Escaping keeps a quote in the stored value from ending the value attribute.
					// Example: a"b is written as value="<FBTNOSUB>a&quot;b</FBTNOSUB>". An empty
					// value is written with no tags.
					if (sAutoChange != null && sAutoChange.length() > 0)
						sAutoChange = "<FBTNOSUB>" + escapeHtml(sAutoChange) + "</FBTNOSUB>";
					sb.append("<td><input class=formInput name=" + autoKey + " value=\""
							+ sAutoChange + "\"></td>");
				}
			}
			sb.append("</tr>\n");
		}

		// Hashtable enumeration order is unspecified, so the order of the user-field rows is not
		// fixed.
		Enumeration e = fieldList.keys();
		while (e.hasMoreElements()) {
			String fname = (String) e.nextElement();
			UserField uf = (UserField) fieldStruct.get(fname);

			//------------------------------------------------------------------
			// The field exists in my table
			//------------------------------------------------------------------
			if (uf != null) {
				//------------------------------------------------------------------
				// Fetch values for default and auto change
				//------------------------------------------------------------------
				// user fields
				defKey = "default-" + (uf.mId + 100);
				autoKey = "auto-" + (uf.mId + 100);
				sDefault = "";
				sAutoChange = "";
				// default value
				if (wf != null && wf.wfDefaults != null
						&& wf.wfDefaults.containsKey(defKey)) {
					sDefault = (String) wf.wfDefaults.get(defKey);
				}
				// auto change
				if (wf != null && wf.wfAutoChange != null
						&& wf.wfAutoChange.containsKey(autoKey))
					sAutoChange = (String) wf.wfAutoChange.get(autoKey);

				
				sb.append("<tr><td class=fitlabel>" + fname + "</td>");
				// dropdown field types
				if (uf.mType == UserField.LIST_TYPE || uf.mType == UserField.USER_LIST_TYPE 
						|| uf.mType == UserField.GROUP_LIST_TYPE || uf.mType == UserField.PROJECT_LIST_TYPE){
					// The four list types share one dropdown built from uf.mList. A null list
					// yields only the blank option, and a failure is printed while the row is
					// still closed.
					DropdownHashtable dh = (DropdownHashtable) uf.mList;

					sb.append("<td><SELECT class=formInput NAME=" + autoKey + ">");
					sb.append("<OPTION>");

					try {
						if (dh != null)
							sb.append(dh.getDropdown(sAutoChange, null, null));
					} catch (Exception eA) {
						eA.printStackTrace();
					}

					String selected = "";
					// User lists also offer CURRENT_USER and group lists CURRENT_GROUP, each
					// preselected only on an exact match with the stored value.
					if (uf.mType == UserField.USER_LIST_TYPE) {
						if ("CURRENT_USER".equals(sAutoChange))
							selected = "selected";
						sb.append("<option " + selected
								+ " value=\"CURRENT_USER\"><SUB sCurrentUser>");

					}
					if (uf.mType == UserField.GROUP_LIST_TYPE) {
						if ("CURRENT_GROUP".equals(sAutoChange))
							selected = "selected";
						sb.append("<option " + selected
								+ " value=\"CURRENT_GROUP\"><SUB sCurrentGroup>");
					}

					sb.append("</SELECT></td>");
				} else if (uf.mType == UserField.CHECKBOX_TYPE) {

					String offSelected = "";
					String onSelected = "";
					// Checkbox fields become a three-way select: blank for no change, "off" for No
					// and "on" for Yes, matching the stored values.
					if (sAutoChange.equals("off"))
						offSelected = "SELECTED";
					if (sAutoChange.equals("on"))
						onSelected = "SELECTED";

					sb.append("<td><SELECT class=formInput NAME=" + autoKey + ">");
					sb.append("<OPTION value=\"\">");
					sb.append("<OPTION value=\"off\" " + offSelected + ">No");
					sb.append("<OPTION value=\"on\" " + onSelected + ">Yes");
					sb.append("</SELECT></td>");
				} else if (uf.mType == UserField.TEXTAREA_TYPE) {
					sAutoChange = stringReplace(sAutoChange, "<SUB NL>", "\r\n");
					if (sAutoChange != null && sAutoChange.length() > 0)
						sAutoChange = "<FBTNOSUB>" + escapeHtml(sAutoChange) + "</FBTNOSUB>";
					sb.append("<td><textarea class=fullLine rows=5 cols=\"80\" wrap=\"soft\" name="
							+ autoKey + ">" + sAutoChange + "</textarea></td>");
				} else
				{
					if (sAutoChange != null && sAutoChange.length() > 0)
						sAutoChange = "<FBTNOSUB>" + escapeHtml(sAutoChange) + "</FBTNOSUB>";
					sb.append("<td><input class=formInput name=" + autoKey + " value=\""
							+ sAutoChange + "\"></td>");
				}
			}
			sb.append("</tr>\n");
		}

		// The action table is closed, and a new table is opened after the rule so the caller can
		// add the OGNL rows.
		sb.append("</table>");
		sb.append("<HR><table class=subTabInfo>");

		return sb.toString();
	}

	@Override
	public void process(Request req) {

		//--------------------------------------------------------
		// If no access, show menu plus error message
		//--------------------------------------------------------
		if (req.mLongTerm.get("ADMIN") == null) {
			// Without an ADMIN entry in the long-term session, only the error page and its message
			// are set and nothing is loaded or saved.
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		AdminMenu.getAdminSelectMenu(req);

		BugManager bm = ContextManager.getBugManager(req);
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		ci.getHashtable(ConfigInfo.FIELDS);
		bm.getFieldTable();

		//--------------------------------------------
		// Get workflow
		//--------------------------------------------
		String wfName = req.getAttribute("wfName");

		// An unknown name ends on the error page; the name is escaped because it is echoed into
		// the HTML.
		WorkflowStruct wf = bm.getWorkflow(wfName);
		if (wf == null) {
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "No such workflow : " + escapeHtml(wfName));
			return;
		}

		//--------------------------------------------
		// Save workflow if requested
		//--------------------------------------------
		if (req.mCurrent.get("topSaveAction") != null || req.mCurrent.get("bottomSaveAction") != null) {
			// The edit is logged with the rule's id and name before saveWorkflow changes and
			// stores it.
			AdminLogger.addMessage(req, "workflow", "Field Action for WF rule [" + wf.wfId
					+ ":" + wf.wfName + "] edited");
			saveWorkflow(req, wf);
		}

		// The goto tag, possibly just saved, is passed on so the page can return to that place.
		if (wf.wfGotoTag != null && wf.wfGotoTag.length() > 0)
			req.mCurrent.put("wfGotoTag", wf.wfGotoTag);

		//-------------------------------------------------------
		// New item actions
		//-------------------------------------------------------
		if (wf.wfActionType == null || wf.wfActionType.length() == 0
				|| wf.wfActionType.equals("normal"))
			req.mCurrent.put("normalActionChecked", "CHECKED");
		else if (wf.wfActionType.equals("newItem") || wf.wfActionType.equals("updateItems"))
			req.mCurrent.put("newItemChecked", "CHECKED");
		else if (wf.wfActionType.equals("createMe"))
			req.mCurrent.put("createMeChecked", "CHECKED");

		// The count is wrapped in FBTNOSUB because it is raw text from the form.
		req.mCurrent.put("mActionNewItemLimit", "" + wf.wfActionNewItemLimit);
		req.mCurrent.put("mActionNewItemCount", "<FBTNOSUB>" + wf.wfActionNewItemCount
				+ "</FBTNOSUB>");

		//---------------------------------------
		// Put in other workflows options
		//---------------------------------------
		ContextManager.getContextId(req);

		// Lists every workflow of every context from 0 up to getNextContextNumber() - 1 that has a
		// long-term table entry; contexts without one are skipped. Each option's value is
		// "context:name", for example "2:Escalate", the same form saveWorkflow stores.
		StringBuffer otherWfList = new StringBuffer();
		Hashtable longtermTable = (Hashtable) req.mLongTerm.get("longTermTable");
		for (int c = 0; c < ContextManager.getInstance().getNextContextNumber(); c++) {
			Integer otherContext = new Integer(c);
			Hashtable otherLongTerm = (Hashtable) longtermTable.get(otherContext);

			// doesn't exist? go to next context
			if (otherLongTerm == null)
				continue;

			ConfigInfo otherCi = ContextManager.getConfigInfo(c);
			Hashtable otherWf = otherCi.getHashtable(ConfigInfo.WORKFLOW);

			for (Enumeration otherWfKeys = otherWf.keys(); otherWfKeys.hasMoreElements();) {
				String otherWfName = otherWfKeys.nextElement().toString();
				String otherWfRep = c + ":" + otherWfName;
				otherWfList.append("<option value=\"" + otherWfRep + "\"");
				if (wf.wfActionNewItemWorkflow != null
						&& wf.wfActionNewItemWorkflow.contains(otherWfRep))
					otherWfList.append(" SELECTED ");

				otherWfList.append(">" + otherWfRep);
			}
		}
		req.mCurrent.put("otherWfList", otherWfList.toString());

		//----------------------------------------------
		// Set checkbox for separate entry
		//----------------------------------------------
		if (wf.wfAutoChangeAsSeparateEntry)
			req.mCurrent.put("asSeparateEntryCHECKED", "CHECKED");

		//----------------------------------------------
		// Set archive flag
		//----------------------------------------------
		if (wf.wfArchive)
			req.mCurrent.put("wfArchiveCHECKED", "CHECKED");

		//----------------------------------------------
		// Set override prior ognl flag
		//----------------------------------------------
		if (wf.wfAutoChangeOverridePriorOgnl)
			req.mCurrent.put("overridePriorOgnlCHECKED", "CHECKED");

		//----------------------------------------------
		// Set update items flag
		//----------------------------------------------
		if (wf.wfUpdateItems)
			req.mCurrent.put("updateItemsCHECKED", "CHECKED");

		//----------------------------------------------
		// Set notify list for Div panel
		//----------------------------------------------
		if (wf.wfNotify != null) {
			// The stored comma list is passed through AdminLanguage.escapeSubs and then shown one
			// entry per line with its tags.
			req.mCurrent.put("notifyUserList", BugStruct.notifyListWithTags(wf.mContextId,
					AdminLanguage.escapeSubs(wf.wfNotify), "\n"));
		}

		//----------------------------------------------
		// Set return message for div panel
		//----------------------------------------------
		Vector rmList = new Vector<String>();
		// The one-element vector holds the stored return message, possibly null, as the selection
		// for the dropdown.
		rmList.addElement(wf.wfNotifyReturnMessage);
		req.mCurrent.put("RMessageList", ci.getDropdown(req, ConfigInfo.RETURN_MESSAGES,
				null, rmList, null, true));

		// built in notify list
		req.mCurrent.put("builtin" + MainMenu.NOTIFYLIST, NewBug.getNotifyList(req,
				"<SUB notifyUserList>", "<SUB sColumnNotifyList>" + ":", "", false));
		if (wf.wfNotifyRetMessageForAll)
			req.mCurrent.put("RMessageForAllCHECKED", "CHECKED");

		//----------------------------------------------------------------------------------------------
		// built in triggers
		//----------------------------------------------------------------------------------------------
		if (wf.wfSystemTrigger != null)
			req.mCurrent.put("systemTrigger", wf.wfSystemTrigger);
		if (wf.wfCustomTrigger != null)
			req.mCurrent.put("customTrigger", wf.wfCustomTrigger);

		//----------------------------------------------------------------------------------------------
		// some fields are never appropriate for an automatic change so remove them from the array
		//----------------------------------------------------------------------------------------------
		Vector removeFields = new Vector();
		// getActionTable fills removeFields in place, and the same vector later keeps those fields
		// out of the AutoAny select.
		StringBuffer sb = new StringBuffer(getActionTable(req, wf, removeFields));

		//-------------------------------------------------------
		// Do AutoAny
		//-------------------------------------------------------
		String sAutoChange = "";
		String key = "";
		// With no stored formula, key stays "" and sAutoChange stays empty, so the select shows
		// the blank option and the textarea is empty.
		if (wf != null && wf.wfAutoChange != null) {
			String value = (String) wf.wfAutoChange.get("autoAnyValue");
			if (value != null) {
				key = (String) wf.wfAutoChange.get("autoAnyKey");

				sAutoChange = value;
				// The formula is shown like the description fields: "<SUB NL>" becomes CRLF, then
				// the text is escaped and wrapped in FBTNOSUB.
				sAutoChange = stringReplace(sAutoChange, "<SUB NL>", "\r\n");
				if (sAutoChange != null && sAutoChange.length() > 0)
					sAutoChange = "<FBTNOSUB>" + escapeHtml(sAutoChange) + "</FBTNOSUB>";
			}
		}
		Vector selected = new Vector();
		selected.addElement(key);
		String sItemSelect = "<select name=autoAnyKey><option value=\"\">"
				+ AdminChart.getFieldsForSelect(req, selected, false, removeFields, false,
						true) + "</select>";
		// These rows continue the table left open by getActionTable, which is closed once the rows
		// are added.
		sb.append("<tr><td></td></tr>\n");
		sb.append("<tr><td style=\"padding: 0px 0px 20px 0px;\"><B>OGNL Formula</B></td></tr>\n");
		sb
				.append("<tr><td class=fitlabel style=\"padding: 0px 0px 0px 20px; vertical-align: top;\">Field to change: </td><td colspan=2>"
						+ sItemSelect + "</td>\n");
		sb
				.append("<tr><td class=fitlabel style=\"padding: 0px 0px 0px 20px; vertical-align: top;\">Formula: </td><td colspan=2><textarea class=fullLineNotWorking rows=5 cols=\"80\" wrap=\"soft\" name=autoAnyValue>"
						+ sAutoChange + "</textarea></td>");
		sb.append("</tr>\n");
		// The Test Formula button calls the page's ognlTest() with the id typed into ognlTestBug;
		// its output is meant for the ognlTestResult div.
		sb
				.append("<tr><td>&nbsp;</td><td colspan=2 bgcolor=lightgrey><SUB sBug> ID: <input name=ognlTestBug> <input onclick=\"javascript: ognlTest();\" type=button value=\"Test Formula\"><DIV style=\"padding: 10 0 0 0;\" border=1 id=ognlTestResult></DIV></tr><tr><td></td></tr>");
		sb
				.append("<tr><td>&nbsp;</td><td><input type=checkbox name=mOverridePriorOgnl <SUB overridePriorOgnlCHECKED>></td><td>Override any OGNL formulas from prior rules (otherwise each formula will be executed in sequence)</td></tr>");
		sb.append("</table>");

		//-------------------------------------------------------------------
		// Fill permissions table
		//-------------------------------------------------------------------
		req.mCurrent.put("permTable", sb.toString());

		//-------------------------------------------------------------------
		// Fill csv settings
		//-------------------------------------------------------------------
		req.mCurrent.put("lookupInputOptions", AdminChart.getFieldsForSelect(req,
				"" + wf.wfFieldLookupInputField, false, null));

		// The lookup selects are refilled here for the page, with the stored field numbers
		// preselected.
		req.mCurrent.put("lookupOutputOptions", AdminChart.getFieldsForSelect(req,
				"" + wf.wfFieldLookupOutputField, false, null));

		if (wf.wfFieldLookupFilename != null)
			req.mCurrent.put("lookupFilename", wf.wfFieldLookupFilename);

		// Warns when a filename is set but getLookupFromCSV reports that it could not read from
		// it.
		if (wf.wfFieldLookupFilename != null && wf.wfFieldLookupFilename.trim().length() > 0
				&& !wf.getLookupFromCSV())
			req.mCurrent.put("lookupFilenameWarning", "File \""
					+ wf.wfFieldLookupFilename + "\" does not exist!");

		// The global properties of context 0 decide for the whole site. Without
		// "enableWfCsvLookup", the lookup section is wrapped in HTML comment markers so the
		// browser hides it.
		if (ContextManager.getGlobalProperties(0).get(
				"enableWfCsvLookup") == null) {
			req.mCurrent.put("csvLookupCommentStart", "<!--");
			req.mCurrent.put("csvLookupCommentEnd", "-->");
		}

		//-------------------------------------------------------------------
		// Fill soap settings
		//-------------------------------------------------------------------
		if (ContextManager.getGlobalProperties(0).get(
				"enableWfSoapFunctions") == null) {
			// SOAP settings are hidden the same way. When they are enabled, only non-null stored
			// values are filled, with the message wrapped in FBTNOSUB.
			req.mCurrent.put("wfSoapCommentStart", "<!--");
			req.mCurrent.put("wfSoapCommentEnd", "-->");
		} else {
			if (wf.wfSoapHost != null)
				req.mCurrent.put("wfSoapHost", wf.wfSoapHost);
			if (wf.wfSoapAction != null)
				req.mCurrent.put("wfSoapAction", wf.wfSoapAction);
			if (wf.wfSoapMessage != null)
				req.mCurrent.put("wfSoapMessage", "<FBTNOSUB>" + wf.wfSoapMessage
						+ "</FBTNOSUB>");
		}
	}
}
