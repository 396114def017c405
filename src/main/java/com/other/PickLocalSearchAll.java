/*
 * Answers a picker "search all" request by building a filter from request attributes, fetching
 * matching bugs from the BugManager, logging a summary and saving the generated picker text as the
 * RESPONSE for com.other.Response. getParentPickerList renders either HTML option tags or, for
 * ajax requests, JavaScript that empties and refills a select element whose ids come from
 * PickLocalTrack.fieldName. htmlInScriptString escapes the search text placed into that script.
 */
package com.other;

import java.util.Vector;

public class PickLocalSearchAll implements Action
	{
	public void process(Request req)
		{
		int fieldId = -1;
		String id = req.getAttribute("field");
		String search = req.getAttribute("search");
		// With "clear" present, the search string is not applied to the filter and null is passed
		// as the search below, so the list is not narrowed again.
		boolean clear = req.mCurrent.get("clear")!=null;
		// Any value other than "on" hides closed bugs.
		boolean hideClosed = !(req.getAttribute("showClosed").equals("on"));
		BugManager bm = ContextManager.getBugManager(req);
		FilterStruct fs = new FilterStruct(bm.mContextId);
		fs.mHideClosed = hideClosed;
		if (!clear)
			fs.mSearchString = FilterStruct.userSearchString(req, search);

		SetDefinition sd = MainMenu.initSetDefinition(req);
		sd.mFilterStruct = fs;
		UserProfile up = (UserProfile)req.mLongTerm.get(Login.REQ_USERPROFILE);
		sd.mFilterStruct.mUserProfile = up;
		Vector buglist = bm.getBugList(sd, req);
		String subjectString = "";
		// The subject is added to the log message only when exactly one bug matched.
		if (buglist.size()==1)
			{
			subjectString = " ["+((BugStruct)buglist.elementAt(0)).mSubject+"]";
			}
		ExceptionHandler.addMessage("Picker search all for \""+search+"\" - "+buglist.size()+" results"+subjectString);
		
		// Empty selection vectors and forFilter false mean no option is pre-selected.
		String ret = getParentPickerList(req, id, buglist, new Vector(), new Vector(), false,up, clear ? null : search);
		req.mCurrent.put("RESPONSE", ret);
		req.mCurrent.put("page", "com.other.Response");
		}
	/**
	 * With no search, at most the first 100 bugs are listed; a non-blank search lifts that cap but
	 * keeps only bugs whose column text contains it, ignoring case.
	 */
	public String getParentPickerList(Request req, String pickFieldId, Vector buglist, Vector vals, Object val, boolean forFilter, UserProfile up, String search)
	{
	int numToDisplay = 100;
	StringBuffer picker = new StringBuffer();
	boolean ajax = req.mCurrent.get("ajax")!=null;
	boolean clear = req.mCurrent.get("clear")!=null;
	boolean showClosed = req.mCurrent.get("showClosed")!=null;
	if (ajax)
		{
		picker.append("var elSel = document.getElementById('relPickerSelect" + PickLocalTrack.fieldName(pickFieldId) + "');");
		picker.append("elSel.options.length = 0;");
		picker.append("document.getElementById('relPicker" + PickLocalTrack.fieldName(pickFieldId) + "SearchOptions').style.display = \"\";");
		picker.append("helperArray" + PickLocalTrack.fieldName(pickFieldId) + ".length = 0;");
		String showClosedString = "";
		if (showClosed)
			showClosedString = " <SUB sRelationshipShowingClosed>";
		// A search shows the match count and the escaped search text; a clear shows the "most
		// recent" message with the 100-item limit.
		if (!clear)
			picker.append("document.getElementById('relPicker" + PickLocalTrack.fieldName(pickFieldId) + "SearchInfo').innerHTML = \"["+buglist.size()+"] <SUB sRelationshipShowingResults> \\\"" + htmlInScriptString(search) + "\\\""+showClosedString+"\";");
		else
			picker.append("document.getElementById('relPicker" + PickLocalTrack.fieldName(pickFieldId) + "SearchInfo').innerHTML = \"<SUB sRelationshipSelectingFrom> " + numToDisplay + " <SUB sRelationshipMostRecent>\";");
		if (!clear)
			picker.append("document.getElementById('relPicker" + PickLocalTrack.fieldName(pickFieldId) + "ClearButton').style.display = \"\";");
		else
			picker.append("document.getElementById('relPicker" + PickLocalTrack.fieldName(pickFieldId) + "ClearButton').style.display = \"none\";");
		}	
	// A search of only whitespace counts as no search.
	boolean doSearch = (search!=null && search.trim().length()>0);
	if (doSearch)
		numToDisplay = -1;
	String header = PickLocalTrack.getColumnHeader(req, up, up.mMenu, up.mAttributes);
	// remove trailing <br>
	if (header.endsWith("<br>"))
		header = header.substring(0,header.length()-4);
	
	// Header, ajax
	String option = "var elOptNew = document.createElement('option');";
	option += "elOptNew.value = '';";
	option += "elOptNew.disabled = 'true';";
	option += "elOptNew.style = ' font-weight: bold; text-decoration: underline; font-family: monospace;';";
	// "&nbsp;" becomes U+00A0 because option text set from script is not parsed as HTML; the
	// result is escaped for the single-quoted literal.
	option += "elOptNew.text = '"+ModifyBug.escapeForJavascript(header.replace("&nbsp;", "\u00A0"))+"';";
	// If add with two arguments throws, it is retried with one argument.
	option += "try {";
  	option += "  elSel.add(elOptNew, null);";
	option += "} catch (ex) {";
  	option += "  elSel.add(elOptNew);";
	option += "}";
	picker.append(option);

	// For example, with 250 bugs and no search only indexes 0 to 99 are visited; with a search all
	// 250 are checked and only the matches are added.
	for (int c = 0; c < buglist.size() && (numToDisplay<0 || c < numToDisplay); c++)
		{
		BugStruct bs = ((BugStruct) buglist.elementAt(c));
		String colVal = PickLocalTrack.getColumnValue(req, bs, up);
		if (!doSearch || colVal.toLowerCase().indexOf(search.toLowerCase())!=-1)
			{
			if (!ajax)
				{
				picker.append("<option value=\"" + bs.mId + "\"");
				// When forFilter is true, val must be a Vector of id strings.
				if (vals.contains("" + bs.mId) || (forFilter && val != null && ((Vector) val).contains("" + bs.mId)))
					picker.append(" SELECTED ");
				picker.append(">");
				picker.append(colVal);
				}
			else
				{
				// Drops the trailing "<br>" (four characters) before the text goes into the
				// option.
				if (colVal.endsWith("<br>"))
					colVal = colVal.substring(0,colVal.length()-4);
				// ajax option
				option = "var elOptNew = document.createElement('option');";
				option += "elOptNew.value = '" + bs.mId + "';";
				option += "elOptNew.style = '  font-family: monospace;';";				
				option += "elOptNew.text = '"+ModifyBug.escapeForJavascript(colVal.replace("&nbsp;", "\u00A0"))+"';"; 
				option += "try {";
			  	option += "  elSel.add(elOptNew, null);";
				option += "} catch (ex) {";
			  	option += "  elSel.add(elOptNew);";
				option += "}";
				picker.append(option);
				}
			}
		}
	if (ajax)
		{
		// Clearing also empties the search box before the script refreshes the menu.
		if (clear)
			picker.append("document.getElementById('relPickerSearch" + PickLocalTrack.fieldName(pickFieldId) + "').value = \"\";");
		picker.append("updateMenu('',document.getElementById('relPickerSelect" + PickLocalTrack.fieldName(pickFieldId) + "'),helperArray" + PickLocalTrack.fieldName(pickFieldId) + ",document.getElementById('relPickerSearch" + PickLocalTrack.fieldName(pickFieldId) + "'),document.getElementById('relPicker" + PickLocalTrack.fieldName(pickFieldId) + "SelectEmpty'));");
		picker.append("updatePickerSearchOptions('"+PickLocalTrack.fieldName(pickFieldId)+"');");
		}
	return picker.toString();
}

	/**
	 * String.valueOf turns a null argument into "null". HTML-special characters become entities
	 * because the text ends up in innerHTML, while backslash, CR, LF, U+2028 and U+2029 get
	 * JavaScript escapes because it sits inside a double-quoted script literal; for example a"b
	 * becomes a&quot;b.
	 */
	private static String htmlInScriptString(String s)
		{
		String in = String.valueOf(s);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < in.length(); i++)
			{
			char ch = in.charAt(i);
			switch (ch)
				{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(ch);
				}
			}
		return sb.toString();
		}
	}
