/*
 * Builds the HTML and JavaScript for a field that links records of the local track to one another.
 * displayPickList writes either a plain filter input or, for editing, a hidden input holding the
 * linked ids, a display div filled by getLocalTable, and a hidden popup select of recent records.
 * getColumnHeader and getColumnValue supply that select's option text, laid out by alignFields or
 * by a sParentPickerFormat template. When records are picked, process receives the selected ids
 * and the display div id, rebuilds the same table and returns it as a setRelDisplay call in
 * AJAXRESPONSE. Along the way the methods write values such as helperArrays and pickerDeleteOption
 * into req.mCurrent.
 */
package com.other;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lets the user pick records from the local track
 */
public class PickLocalTrack implements Action
{
	/**
	 * Returns the name unchanged, so the element ids built here take the form
	 * relPicker<pickFieldId>, display<pickFieldId> and so on; changing it changes those ids and
	 * the JavaScript arguments that refer to them.
	 */
	public static String fieldName(String name)
	{
		return name;
	}

	private static String jsString(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
		{
			if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int)c));
		}
		return sb.toString();
	}

	private static String htmlText(String s)
	{
		// The & is replaced first; done later, it would turn the &lt; and similar entities made by
		// the other replacements into &amp;lt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	public void process(Request req)
	{
		boolean readonly = false;
		// The selected value holds the whitespace-separated record ids that are now linked.
		String val =  req.getAttribute("selected");
		String displayDiv = req.getAttribute("displayDiv");
		// A displayDiv such as "displayLocal42" loses "Local" here and its "display" prefix on the
		// next line, leaving "42"; a value shorter than "display" makes substring throw.
		displayDiv = Util.replaceString(displayDiv,"Local","");
		String pickFieldId = displayDiv.substring("display".length());
		ContextManager.getBugManager(req);
		ContextManager.getContextId(req);
		// Here readonly is always false, so every row gets a remove icon.
		String ret = getLocalTable(req,val,pickFieldId,readonly);
		ret += "<button type=button onclick=\"pickRel('relPicker"+jsString(fieldName(pickFieldId))+"');\" id=\"relPickerLink"+jsString(fieldName(pickFieldId))+"\"><SUB sRelationshipSelectText></button>";
		// The HTML goes inside a single-quoted JavaScript literal: backslashes are doubled before
		// quotes are escaped so the added backslashes are not doubled again, and line breaks are
		// dropped because the literal cannot span lines.
		req.mCurrent.put("AJAXRESPONSE","setRelDisplay('"+jsString(fieldName(pickFieldId))+"','"+ret.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "").replace("\r", "")+"',true);");
	}

	/* Outputs a table containing local track records that are currently linked */
	public static String getLocalTable(Request req, String val, String pickFieldId, boolean readonly)
	{
		BugManager bm = ContextManager.getBugManager(req);
		ConfigInfo ci = ContextManager.getConfigInfo(bm.mContextId);
		BugStruct bs;
		StringBuffer table = new StringBuffer("<TABLE class=\"menu menu_bgcolor rounded-corners-top\" xstyle=\"border: 1px solid black; width: 100%;\" cellspacing=0 border=0>");
		SetDefinition sd = MainMenu.initSetDefinition(req);
		sd.mFilterStruct = new FilterStruct(bm.mContextId);
		Vector groupNames = (Vector)req.mLongTerm.get("group");
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		Vector groups = bm.getGroups(groupNames);
		Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
		Vector columns = new Vector();
		// Without a user profile, columns stays empty and attr becomes an empty table, so header
		// and rows are built with no menu columns.
		if (up != null)
		{
			columns = MainMenu.checkColumnPermissions(req,up.mMenu,groups,fieldControl);
		}
		Hashtable attr = null;
		if (up != null)
		{
			attr = up.mAttributes;
		}
		if (attr == null)
		{
			attr = new Hashtable();
		}
		Vector allColumns = ViewBug.calcAllColumns(ci,req,columns,attr);
		int colspan = ViewBug.getColumnSpan(allColumns,attr);

		SimpleDateFormat sdf_d = ModifyBug.getShortDateFormat(up);
		SimpleDateFormat sdf_dt = ModifyBug.getShortDateTimeFormat(up);
		Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);
		// This empty header cell lines up with the remove-icon cell that editable rows carry.
		if (readonly == false)
		{	
			req.mCurrent.put("pickerDeleteHeader","<th width=20></th>");
		}
		table.append(MainMenu.generateBugHeader(req,columns,attr,null,sd,false));

		// Tokens split on whitespace; each is expected to be a numeric record id.
		StringTokenizer st = new StringTokenizer(val.toString());
		int count = 0;
		while (st.hasMoreTokens())
		{
			String toke = st.nextToken();
			// Built per token so the removeRel call names this exact id, with jsString keeping the
			// token inside its quoted argument.
			String deleteOption = "<td width=20><img src=\"<SUB REVISIONPREFIX>com/other/close_black.gif\" onclick=\"removeRel('"+jsString(fieldName(pickFieldId))+"','"+jsString(toke)+"','&showAll=<SUB showAll>&showClosed=<SUB showClosed>');\" alt=\"Remove reference\"></td>";

			if (readonly == false)
			{
				// Replaced for every token before that token's row is generated.
				req.mCurrent.put("pickerDeleteOption",deleteOption);
			}
			
			try
			{ 	
				long id = Long.parseLong(toke);
				bs = bm.getBugFromBugTable(id);
				// With PASSIT set, closed records are left out; continue also skips ++count, so
				// count only counts rows that were added.
				if (ServerConstants.PASSIT && "Closed".equals(bs.mCurrentStatus))
					continue;
				boolean bulk = false;

				if (req.getAttribute("pickertags").indexOf("BULK") >= 0)
					bulk = true;
				table.append(MainMenu.generateBugRow(0,req,bs,colspan,allColumns,columns,attr,pri,sdf_d,sdf_dt,count,bulk,false,false,"com.other.ViewBug",false,false));
			}
			catch (Exception ex)
			{
				// Any failure above, such as a non-numeric token or a lookup that throws, adds a
				// row marking the token as archived or missing; the token is HTML-escaped and the
				// remove icon is kept unless readonly.
				table.append("<tr class=menurow1><td colspan="+columns.size()+"><SUB sArchivedOrMissing>"+htmlText(toke)+"</td>" + (readonly  ? "" : deleteOption) + "</tr>\n");
			}
			++count;
		}
		table.append("</TABLE>");
		return table.toString();
	}

	/* returns the select picker menu that lets the user pick more records from the local track*/
	public static String displayPickList(Request req, String pickFieldId, Object val, boolean forFilter, String fieldPrefix)
	{
		BugManager bm = ContextManager.getBugManager(req);
		StringBuffer sb = new StringBuffer();
		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");


		ContextManager.getGlobalProperties(0);
		// Filters get only a text input carrying the current value; no popup is built.
		if (forFilter == true)
		{
			sb.append("<INPUT class=formInput "+Filter.getNameAndId(fieldPrefix+fieldName(pickFieldId)));
			if (val != null)
			{
				sb.append(" VALUE=\""+ htmlText(val.toString()) +"\"");
			}
			sb.append(">");
		}
		else
		{
			// Appends to what helperArrays already holds, so each picker on a page declares its
			// own helperArray<id>, which the search box's updateMenu call uses.
			req.mCurrent.put("helperArrays",req.getAttribute("helperArrays")+"\r\nvar helperArray"+fieldName(pickFieldId)+"=[];");
			
			// The parent field allows a single pick, so multiple is dropped for it; the same mult
			// string is written on the hidden input.
			String mult = "multiple=1";
			if (pickFieldId == MainMenu.mFieldNameTable.get(MainMenu.PARENT))
			{
				mult = "";
			}
			
			StringBuffer picker = new StringBuffer("<DIV id='relPicker"+fieldName(pickFieldId)+"' style=\"border: 1px solid black; display: none; XXposition: absolute; z-index: 1000; background-color: #EEEEEE\"><table style=\"\" cellspacing=6 xwidth=500><tr><td> <img src=\"com/other/view3.gif\" title=\"<SUB sSearch>\" alt=\"<SUB sSearch>\"> </td><td width=100%><input id=\"relPickerSearch"+fieldName(pickFieldId)+"\" name=relPickerSearch value='' style='width: 100%' onkeypress=\"return pickerCheckEnter(event,"+fieldName(pickFieldId)+");\"" + " onkeyup=\"updatePickerSearchOptions('"+fieldName(pickFieldId)+"');updateMenu('',this.form.relPickerSelect"+fieldName(pickFieldId)+",helperArray"+fieldName(pickFieldId)+",this,document.getElementById('relPicker"+fieldName(pickFieldId)+"SelectEmpty')); \">"+"</td><td><A onclick=\"closePicker('relPicker"+fieldName(pickFieldId)+"');\"> <img src=\"com/other/close_black.gif\" title=\"<SUB sRelationshipClosePicker>\" alt=\"<SUB sRelationshipClosePicker>\"> </A></td></tr><tr><td colspan=3>");
			picker.append("<div id=relPicker"+fieldName(pickFieldId)+"SelectEmpty style=\"display:none\"><SUB sRelationshipNoMatch></div>");
			// Monospace lets the &nbsp; padding from alignFields line the columns up.
			picker.append("<style> select.picker, option.picker {  font-family: monospace; } </style>");

			picker.append("<select class=picker "+mult+" style=\"width: 100%;\" size=10 "+Filter.getNameAndId("relPickerSelect" + fieldName(pickFieldId)));
			
			ContextManager.getGlobalProperties(0);
			String okSubmit = "";
			{
				picker.append(" ondblclick =\"javascript:selectRel(this,'relPicker" + fieldName(pickFieldId) + "','display"+fieldName(pickFieldId)+"','"+fieldPrefix+fieldName(pickFieldId)+"');\">");
				okSubmit = "<input type=button" + " value=\"<SUB sRelationshipDone>\""+" onClick=\"javascript:selectRel(document.getElementById('relPickerSelect"+fieldName(pickFieldId)+"'),'relPicker" + fieldName(pickFieldId) + "','display"+fieldName(pickFieldId)+"','"+fieldPrefix+fieldName(pickFieldId)+"');\">";
			}
			String extraStepsOnQuickViewClose = req.getAttribute("extraStepsOnQuickViewClose");
			// Each picker adds its own refreshRel call to extraStepsOnQuickViewClose rather than
			// replacing earlier ones.
			extraStepsOnQuickViewClose += "refreshRel('relPicker" + fieldName(pickFieldId) + "','display"+fieldName(pickFieldId)+"','"+fieldPrefix+fieldName(pickFieldId)+"');\n";
			req.mCurrent.put("extraStepsOnQuickViewClose",extraStepsOnQuickViewClose);
			
			if (ContextManager.isAccessible(req))
			{
				picker.append("<div class=\"hiddenAccessibleLabel\"><label for=\"relPicker"+(fieldName(pickFieldId))+"\"><SUB sRelationshipSelectRel></label><label for=\"relPickerSearch"+(fieldName(pickFieldId))+ "\"><SUB sSearch></label></div>");			
			}
			// The shared set definition's filter is swapped for a fresh one only for this query
			// and restored afterwards, so the user's current filter is left as it was;
			// parentPickerShowClosed clears mHideClosed so closed records are listed too.
			SetDefinition sd = MainMenu.getSetDefinition(req);
			FilterStruct currentFs = sd.mFilterStruct;
			sd.mFilterStruct = new FilterStruct(bm.mContextId);
			if (ContextManager.getGlobalProperties(0).get("parentPickerShowClosed") != null)
			{
				sd.mFilterStruct.mHideClosed = false;
			}

			Vector buglist = bm.getBugList(sd,req);
			sd.mFilterStruct = currentFs;
			// A disabled first option shows the column header and cannot be picked.
			picker.append("<option disabled style=' font-weight: bold; text-decoration: underline; font-family: monospace;' value=''>");
			picker.append(getColumnHeader(req,up,up.mMenu,up.mAttributes));
			Vector vals = new Vector();
			if (val != null)
			{
				vals = Util.string2Vector(val.toString());
			}
			// Defaults to 100; pickerNumToDisplay overrides it, -1 meaning no limit, and a
			// non-numeric value is logged and leaves 100. With 250 records and the default,
			// options are written for the first 100 in getBugList's order.
			int numToDisplay = 100;
			try
			{
				String str = (String)ContextManager.getGlobalProperties(0).get("pickerNumToDisplay");				
				if (str != null)
				{
					numToDisplay = Integer.parseInt(str);
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
			for (int c=0; c < buglist.size() && (numToDisplay == -1 || c < numToDisplay); ++c)
			{
				BugStruct bs = (BugStruct)buglist.elementAt(c);
				picker.append("<option style='font-family: monospace;' "+"value=\""+bs.mId+"\"");
				if ( (forFilter && vals.contains(""+bs.mId)) ||
					(forFilter && val != null && ((Vector)val).contains(""+bs.mId)))
				{
					picker.append(" SELECTED ");
				}
				picker.append(">");
				picker.append(getColumnValue(req,bs,up));
			}
			picker.append("</select></td></tr><tr><td colspan=2><span id=relPicker" + fieldName(pickFieldId) + "SearchInfo><SUB sRelationshipSelectingFrom> 100 <SUB sRelationshipMostRecent></span></td><td>" +okSubmit+ "</td></tr>");
			picker.append("<tr><td colspan=3><span id=relPicker" + fieldName(pickFieldId) + "SearchOptions style='display: none;'><div style='float: left'><input id=relPicker" + fieldName(pickFieldId) + "SearchButton onclick=\"javascript: pickerSearchAll('"+fieldName(pickFieldId)+"');\" type=button value=\""+"Search All"+"\"></div><div style='float: left'><input id=relPicker" + fieldName(pickFieldId) + "ClearButton style='display: none' onclick=\"javascript: pickerClearSearch('"+fieldName(pickFieldId)+"');\" type=button value=\""+"Clear"+"\"></div>");
			picker.append("<div style='width: 20px; float: left'>&nbsp</div> <div><input type=checkbox id=relPicker" + fieldName(pickFieldId) + "ShowClosed>Show Closed</div></span></td></tr></table></DIV>");

			String pickerTags = " pickertags=LOCAL";
			// indexOf > 0 requires AssetSignOut after the first character of page; the added BULK
			// tag is what getLocalTable looks for in pickertags.
			if (req.getAttribute("page").indexOf("AssetSignOut") > 0)
			{
				pickerTags += "|BULK";
			}
			if (val == null)
			{
				sb.append("<INPUT"+pickerTags+" "+mult+" TYPE='hidden' name='"+fieldPrefix+fieldName(pickFieldId)+"' id='"+fieldPrefix+fieldName(pickFieldId)+"' value=''>");
			}
			else
			{
				sb.append("<INPUT"+pickerTags+" "+mult+" TYPE='hidden' name='"+fieldPrefix+fieldName(pickFieldId)+"' id='"+fieldPrefix+fieldName(pickFieldId)+"' value='"+htmlText(val.toString())+"'>");
			}
			sb.append("\n<DIV id='display"+fieldName(pickFieldId)+"'>");
			String label = "";

			// The table is built only for a non-empty value, and val must then be a String for the
			// cast.
			if ((val !=null) && (val.toString().length() > 0))
			{
				label = getLocalTable(req,(String)val,pickFieldId,false);
			}
			
			if (label.equals("&nbsp;"))
			{
				label = "";
			}
			sb.append(label);
			String svNewExtra = "";
			if (req.getAttribute("origPage").indexOf("Simple") > 0)
			{
				svNewExtra = "svOffset = 25; ";
			}
			
			sb.append("<button type=button onclick=\"pickRel('relPicker"+fieldName(pickFieldId)+"');\" id=\"relPickerLink"+fieldName(pickFieldId)+"\"><SUB sRelationshipSelectText></button>");
			sb.append("\n</DIV>");
			// The popup is written after the display div and starts hidden with display: none
			// until the button's pickRel call.
			sb.append(picker.toString());
		}
		return sb.toString();
	}
	
		/**
		 * Pads a value with &nbsp; to a fixed width for the monospace select: field 1 to 16 chars,
		 * field 2 cut at 22 plus ".." then padded to 25, other fields cut at len plus ".." then
		 * padded to len+3. With len 12, "Printer jam in lobby" becomes
		 * Printer&nbsp;jam&nbsp;..&nbsp;.
		 */
		public static String alignFields(double fieldId, String fieldVal)
	{
		int len = 12;

		// defaultRelMonoLength sets len; a non-numeric value is ignored, and zero or less turns
		// off cutting and padding for fields other than 1 and 2.
		Properties props = ContextManager.getGlobalProperties(0);
		if (props.get("defaultRelMonoLength") != null)
		{
			try
			{
			len = Integer.parseInt( (String) props.get("defaultRelMonoLength"));
			}
			catch (Exception ex)
			{

			}
		}
		if (fieldId == 1)
		{
			//fixed field Id
			fieldVal = String.format("%-16s", fieldVal).replace(" ", "&nbsp;");
		}
		else if (fieldId == 2)
		{
			if (fieldVal.length() > 22)
			{
				fieldVal =  fieldVal.substring(0,22) + "..";
			}
				fieldVal = String.format("%-25s", fieldVal).replace(" ", "&nbsp;");
		}
		else if (len > 0)
		{
			if (fieldVal.length() > len)
			{
				fieldVal = fieldVal.substring(0,len) + "..";
			}
			fieldVal = String.format("%-"+(len+3)+"s", fieldVal).replace(" ", "&nbsp;");
		}
		// Angle brackets are escaped after padding, so widths are counted on the raw text.
		fieldVal = fieldVal.replace(">", "&gt;");
		fieldVal = fieldVal.replace("<", "&lt;");
		return fieldVal;
	}

	/* Returns the value for the pick field, specifically for the relationship picker in one line*/
	public static String getColumnValue(Request req, BugStruct bs, UserProfile up)
	{
				StringBuffer ret = new StringBuffer();

		try
		{
			BugManager bm = ContextManager.getBugManager(req);
			ConfigInfo ci = ContextManager.getConfigInfo(bm.mContextId);
			Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);
			// A non-empty sParentPickerFormat template replaces the menu columns: its digit runs
			// become the field list, e.g. "#1 - #5" gives fields 1 and 5.
			String format = HttpHandler.subst("<SUB sParentPickerFormat>",req,null);
			
			Vector v = up.mMenu;
			if (format != null && format.length() > 0)
			{
				v = new Vector();
				Pattern p = Pattern.compile("\\d+");
				Matcher m = p.matcher(format); // get a matcher object
				while (m.find())
				{
					v.add(m.group());
				}
			}
			for (int i=0; i < v.size(); i++)
			{
				// Entries can be decimal strings such as "105.3"; intValue keeps 105.
				Double doubId = new Double(v.elementAt(i).toString());
				int fieldId = doubId.intValue();

				// Fields with a RowCheck<id> attribute are skipped; in template mode their #id
				// stays in the text.
				if ( up.mAttributes.get("RowCheck"+fieldId) == null)
				{
					Field field = (Field)(MainMenu.mFieldTable.get(new Integer(fieldId)));
					String fieldVal = Report.getFieldValue(req,bm,up,pri,field,fieldId,false,bs);
					if (format != null && format.length() > 0)
					{
						// The #id must be followed by a non-digit or the end, so #1 does not match
						// inside #15; the captured char is put back through $1.
						Pattern p = Pattern.compile("#" + fieldId + "(\\D|$)");
						Matcher m = p.matcher(format); // get a matcher object

						// We substitute the value in and allow for potential leading dollar sign
						// b/c some of these fields may be replacing /# {there may be more}, if the field
						// contains dollars, the replace string gets clobbered
						fieldVal = Util.replaceString(fieldVal.replace(">", "&gt;").replace("<", "&lt;"),"$","\\$");
						try
						{
							format = m.replaceAll(fieldVal + "$1");
						}
						catch (Exception ex)
						{
							ExceptionHandler.appendMessage("Special Character maybe : " +fieldVal);
							ExceptionHandler.handleException(ex);
						}
					}
					else
					{
						fieldVal = alignFields(fieldId,fieldVal);
						// Here i counts every entry, so if the first is skipped the next field
						// still begins with " | ".
						if (i == 0)
						{
							ret.append(fieldVal);
						}
						else
						{
							ret.append(" | ").append(fieldVal);
						}
					}
				}
			}
			// Only the no-template path fills ret, so the <br> ends the column line; with a
			// template ret stays empty and the filled template is returned alone.
			if (ret.length() > 0)
			{
				ret.append("<br>");
			}

			if (format != null && format.length() > 0)
			{
				ret.append(format);
			}
		}
		catch (Exception ex)
		{
			// Any failure is logged and whatever was built so far is returned.
			ExceptionHandler.handleException(ex);
		}
		return ret.toString();
	}

	/* Returns the header line for the picker columns */
	public static String getColumnHeader(Request req,UserProfile up, Vector cols, Hashtable attr)
	{
				StringBuffer ret = new StringBuffer();

		try
		{
			BugManager bm = ContextManager.getBugManager(req);
			ConfigInfo ci = ContextManager.getConfigInfo(bm.mContextId);
			ci.getHashtable(ConfigInfo.PRIORITY);
			// Same template handling as getColumnValue, but field names go in where that method
			// puts values.
			String format = HttpHandler.subst("<SUB sParentPickerFormat>",req,null);
			
			Vector v = cols;
			if (format != null && format.length() > 0)
			{
				v = new Vector();
				Pattern p = Pattern.compile("\\d+");
				Matcher m = p.matcher(format); // get a matcher object
				while (m.find())
				{
					v.add(m.group());
				}
			}
			for (int i=0; i < v.size(); i++)
			{
				String sCol = v.elementAt(i).toString();
				Double doubId = Double.parseDouble(sCol);

				int fieldId = doubId.intValue();

				if (attr == null || attr.get("RowCheck"+fieldId) == null)
				{
					UserField uf;
					String name = "";
					// Ids under 100 are built-in fields named from mTitleTable; from 100 up they
					// map to user field id-100, e.g. 105 to user field 5, and a missing user field
					// drops the column.
					if (fieldId < 100)
					{
						name += (String)(MainMenu.mTitleTable.get(new Integer(fieldId)));
					}
					else
					{
						uf = ContextManager.getBugManager(req).getField(fieldId - 100);
						if (uf == null)
						{
							continue;
						}
						else if (uf.mType == UserField.CUSTOM_TYPE)
						{
							try
							{
								// Custom fields carry a sub-column after the dot, e.g. "105.3"
								// gives heading 3 of user field 5.
								int id = Integer.parseInt(sCol.substring(sCol.indexOf(".")+1));
								name += uf.customColumnHeading(up,id);
							}
							catch (Exception e )
							{
								ExceptionHandler.handleException(e);
							}
						}
						else if (uf != null)
						{
							name += UserField.getNameTranslation(req,uf);
							if (uf.mCumulative)
							{
								name += "<SUB sCumTotal>";
							}
						}
					}
					// Resolves <SUB> tokens in the name, such as sCumTotal, before it is laid out.
					String fieldVal = HttpHandler.subst(name,req,null);
					
					if (format != null && format.length() > 0)
					{
						Pattern p = Pattern.compile("#" + fieldId + "(\\D|$)");
						Matcher m = p.matcher(format); // get a matcher object

						// We substitute the value in and allow for potential leading dollar sign
						// b/c some of these fields may be replacing /# {there may be more}, if the field
						// contains dollars, the replace string gets clobbered
						fieldVal = Util.replaceString(fieldVal,"$","\\$");
						try
						{
							format = m.replaceAll(fieldVal + "$1");
						}
						catch (Exception ex)
						{
							ExceptionHandler.appendMessage("Special Character maybe : " +fieldVal);
							ExceptionHandler.handleException(ex);
						}
					}
					else
					{
						fieldVal = alignFields(fieldId,fieldVal);
						if (i == 0)
						{
							ret.append(fieldVal);
						}
						else
						{
							ret.append(" | ").append(fieldVal);
						}
					}
				}
			}

			if (ret.length() > 0)
			{
				ret.append("<br>");
			}
			if (format != null && format.length() > 0)
			{
				ret.append(format);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		return ret.toString();

	}

	/* Utility to grab the label instead of the full name translation*/
	public static String getLabel(Request req, int fieldId)
	{
		BugManager bm = ContextManager.getBugManager(req);
		ContextManager.getConfigInfo(bm.mContextId);
		// Uses the same id split as getColumnHeader but returns the bare mName, or "Unknown" when
		// no user field has that id.
		if (fieldId < 100)
		{
			return (String)(MainMenu.mTitleTable.get(fieldId));
		}
		else
		{
			UserField uf = bm.getField(fieldId - 100);
			if (uf != null)
			{
				return uf.mName;
			}
		}
		return "Unknown";
	}

}
