/*
 * Renders, summarises and filters a repeating table of up to MAX_ITEMS name/value rows held by one
 * user field. Each row is a Hashtable keyed by column-number strings ("1", "2"), and
 * getGeneralDataRowSets turns the stored value into a Vector of these rows. customFormatting
 * builds the edit or read-only table and calls getCustomRow or getCustomRowReadonly for each cell.
 * customQuickFormat and customColumnValue give compact views, customForFilter and getFilterRow
 * draw the filter inputs, and customBugPass tests a saved filter against the rows. How each column
 * behaves depends on its code in TYPES, and titles and filter keys from setupTitles are looked up
 * by column Integer throughout.
 */
package selroria.custom.caltech;

import com.other.BugManager;
import com.other.BugStruct;
import com.other.CheckMailSearch;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.DropdownHashtable;
import com.other.FilterStruct;
import com.other.Group;
import com.other.ModifyBug;
import com.other.NewBug;
import com.other.RelativeDate;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class NameValueCustomUserField extends CustomUserField {
	// Repeating table of name/value rows.

	public static Integer NAME = new Integer(1);
	/**
	 * NAME and VALUE are column numbers. They index TYPES and mTitles, and as strings ("1", "2")
	 * they are the keys of each row Hashtable.
	 */
	public static Integer VALUE = new Integer(2);


	/**
	 * customFormatting always emits exactly this many table rows, hiding the unused ones, and it
	 * is also copied into rowMax and the RowMax hidden input.
	 */
	public static int MAX_ITEMS = 30;
	public static final DecimalFormat CURRENCY_FORMAT = new DecimalFormat("$#,##0.00");
	// Column types, indexed by column number (index 0 unused).
	public static int[] TYPES = { -1, 1, 1 };

	public static String[] EXPECTED_OPTIONS = { "No", "Yes" };
	/**
	 * Indexed by column number like TYPES. It is read for dropdown columns (type 2) in
	 * getFilterRow and getCustomRow.
	 */
	public static DropdownHashtable[] LIST_FIELDS = new DropdownHashtable[TYPES.length];
	/**
	 * Static cache shared by every instance. innerTitles fills it once from the mTitles of
	 * whichever instance calls it first.
	 */
	public static Hashtable mInnerTitles = null;

	/**
	 * mTitles holds the visible column headings. mFilterName holds the key under which a saved
	 * filter stores each column's value; suffixes "_Op", "_2", "_2Op" and "_AndOr" are added to
	 * it, e.g. "Name_Op".
	 */
	@Override
	public void setupTitles() {
		// From the user's perspective, these are the field names.
		mTitles.put(NAME, "Name");

		mTitles.put(VALUE, "Value");

		// mFilterName maps each column to its filter key.
		mFilterName.put(NAME, "Name");

		mFilterName.put(VALUE, "Value");

	}
	/**
	 * The wrapped UserField. Its mId builds the filter-hash key "<id>_CustomUF", the filter
	 * control names and the hidden "field<id>" input.
	 */
	UserField me;

	/**
	 * Passes the storage prefix "nameValue" to the superclass and caps the row count at MAX_ITEMS.
	 */
	public NameValueCustomUserField(UserField uf) {
		super(uf, "nameValue");
		me = uf;
		rowMax = MAX_ITEMS;
	}

	/**
	 * Uses this instance's own mTitles as the header titles.
	 */
	@Override
	public String customQuickFormat(Request req, Object val, UserProfile up) {
		return customQuickFormat(mTitles, req, val, up);
	}
	/**
	 * Type code 5 marks a date column whose cells hold millisecond timestamps as strings.
	 */
	public boolean isDate(int col) {
		return TYPES[col] == 5;
	}
	/**
	 * Type code 4 marks a numeric column.
	 */
	public boolean isNumber(int col) {
		return TYPES[col] == 4;
	}
	/**
	 * Column 0 gives -1, and any number past TYPES.length-1 throws ArrayIndexOutOfBoundsException.
	 */
	public int getType(Integer field) {
		return TYPES[field.intValue()];
	}
	/**
	 * Passes when every column that has a filter value matches in at least one row, and the rows
	 * may differ. For example, with filter Name "ab" and Value "x", row 1 {Name "Abc", Value "y"}
	 * matches Name and row 2 {Value "x1"} matches Value, so the bug passes. With no rows, any
	 * filtered column makes it fail, and with no filtered columns it passes.
	 */
	@Override
	public boolean customBugPass( Request req, Object bsValObj, FilterStruct fs, BugStruct bs ) {
		// The filter's values for this field, keyed by mFilterName entries plus their suffixes.
		Hashtable cusHash = (Hashtable) fs.mUserFields.get(me.mId+"_CustomUF");
		Vector data = getGeneralDataRowSets(bsValObj);
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		Vector matchFields = new Vector();
		// A column is tested only if the filter hash holds a value under its filter key.
		for( int f=1; f<TYPES.length; f++ ) {
			if( cusHash.get(mFilterName.get(new Integer(f))) != null ) {
				matchFields.add(""+f);
			}
		}
		Vector removeFields = new Vector();
		// Date comparisons use the time zone of the user's short date format, or the default from
		// getTimeZone(null) when no format is returned.
		SimpleDateFormat sdf = ModifyBug.getShortDateFormat(fs.mUserProfile);
		TimeZone tz = null;
		if( sdf!=null )
		tz = sdf.getTimeZone();
		else
			tz = ModifyBug.getTimeZone(null);
		for( int r=0; r<data.size(); r++ ) {
			Hashtable rowData = (Hashtable)data.elementAt(r);
			// Columns matched in the previous row are removed here, before the inner loop, so
			// matchFields is never changed while it is being indexed.
			if( !removeFields.isEmpty() ) {
				matchFields.removeAll(removeFields);
				removeFields.clear();
			}
			for( int i=0; i<matchFields.size(); i++ ) {
				int f = Integer.parseInt((String)matchFields.elementAt(i));
				String fname = (String)mFilterName.get(new Integer(f));
				// An "_Op" entry marks a comparison filter with up to two operands joined by
				// and/or. Without it the single-value branch below runs.
				if( cusHash.get(fname+"_Op") != null ) {
					String val1 = (String)cusHash.get(fname);
					String val2 = (String)cusHash.get(fname+"_2");
					// A missing or empty first operand skips the column for this row. It stays in
					// matchFields, so it still counts as unmatched.
					if( val1 == null ) {
						continue;
					}
					if( val1.length() == 0 ) {
						continue;
					}
					if( val2 == null ) {
						val2 = "";
					}
					int op = -1;
					int op2 = -1;
					int andOr = -1;
					// If op2 fails to parse, andOr stays -1 because its parse is never reached.
					// Only a failed op skips the column.
					try {
						op = Integer.parseInt((String)cusHash.get(fname+"_Op")); // shouldn't be null.
						op2 = Integer.parseInt((String)cusHash.get(fname+"_2Op")); // shouldn't be null.
						// could be null
						andOr = Integer.parseInt((String)cusHash.get(fname+"_AndOr"));
							}
					catch(Exception e) {
						if( op == -1 ) continue;
					}

					// Row values are stored as strings and are parsed by column type.
					if( TYPES[f] == 5 ) {
						RelativeDate field1 = null;
						RelativeDate field2 = null;
						Date val = null;
						try {
							// The cell is read as a millisecond string. If it is missing or
							// unparsable, val stays null.
							val = new Date(new Long(rowData.get(""+f).toString()).longValue());
						}
						catch( Exception e ) {
							;
						}
						// Each operand is first tried as epoch milliseconds and otherwise parsed
						// by RelativeDate against the user profile, as a date string or a formula.
						try {
							try {
								field1 = new RelativeDate(Long.parseLong(val1));
							}
							catch( Exception e ) {
								field1 = new RelativeDate(up, val1);
							}
							try {
								field2 = new RelativeDate(Long.parseLong(val2));
							}
							catch( Exception e ) {
								field2 = new RelativeDate(up, val2);
							}
						}
						catch( Exception e ) {
							if( field1 == null ) {
								continue;
							}
						}
						// When a first operand exists, a row with no parsable date rejects the
						// whole bug at once instead of going on to later rows.
						if( field1 != null ) {
							if( val == null ) {
								return false; // failure to pass
							}
						}
						FilterStruct.checkDate(up, field1, field2, op, op2, andOr, val, tz);
						if( FilterStruct.checkDate(up, field1, field2, op, op2, andOr, val, tz) ) {
							removeFields.addElement(""+f);
						}
					}
					else if( TYPES[f] == 4 || TYPES[f] == 12 ) {
						// Numeric columns (codes 4 and 12). A cell that does not parse skips this
						// row. An empty second operand leaves field2 null, e.g. val1 "10" with
						// val2 "" gives field1 10.0 and field2 null, and that null goes to
						// complexFieldDoublePass.
						Double field1 = null;
						Double field2 = null;
						double val = -1.0;
						try {
							val = new Double(rowData.get(""+f).toString()).doubleValue();
						}
						catch( Exception e ) {
							continue;
						}
						try {
							field1 = new Double(val1);
							field2 = new Double(val2);
						}
						catch( Exception e ) {
							if( field1 == null ) {
								continue;
							}
						}
						if( FilterStruct.complexFieldDoublePass(val, field1, op, field2, op2, andOr) ) {
							removeFields.addElement(""+f);
						}
					}
				}
				else { // Just a single value
					// Text columns (codes 1 and 3) match a case-insensitive substring. For
					// example, filter "ab" matches "Cabin" because "CABIN".indexOf("AB") is 1. A
					// missing cell never matches.
					if( TYPES[f] == 1 || TYPES[f] == 3 ) {
						String toMatch = ""+cusHash.get(fname);
						String val = (String)rowData.get(""+f);
						if( val != null ) {
							if( val.toUpperCase().indexOf(toMatch.toUpperCase()) >= 0 ) {
								removeFields.addElement(""+f);
							}
						}
					}
					else {
						// Other types match exactly against a value list: the multi-select Vector
						// under "INTERNALV:"+name, or else the single saved value wrapped in a
						// Vector.
						Vector vals = null;
						if( cusHash.containsKey("INTERNALV:"+fname) ) {
							vals = (Vector) cusHash.get("INTERNALV:"+fname);
						}
						else {
							vals = new Vector();
							vals.addElement(cusHash.get(""+fname));
						}
						boolean ret = false;
						String toMatch = (String)rowData.get(""+f);
						for (int d = 0; d < vals.size(); d++) {
							String val = (String)vals.elementAt(d);
							// For type 6 the token CURRENT_USER becomes the login of the thread's
							// filter request, or of req when there is none.
							if (TYPES[f] == 6 && val.equals("CURRENT_USER")) {
								if( FilterStruct.reqGettingFilter.get() != null )
									val = FilterStruct.reqGettingFilter.get().getAttribute("login");
								else if( req != null )
									val = req.getAttribute("login");
							}
							if (toMatch != null && toMatch.equals(val)) {
								ret = true;
								break;
							}
						}
						if( ret ) {
							removeFields.addElement(""+f);
						}
					}
				}
			}
		}
		// Removes the columns matched in the last row, which the loop never flushes.
		if( !removeFields.isEmpty() ) {
			matchFields.removeAll(removeFields);
			removeFields.clear();
		}
		if( matchFields.isEmpty() ) {
			return true;
		}
		return false;
	}


	/**
	 * Heading for a column id, or null when mTitles has none.
	 */
	@Override
	public String customColumnHeading(UserProfile up, int id) {
		return (String)mTitles.get(new Integer(id));
	}
	/**
	 * One line per row, joined with "<br>", holding the escaped value of column id. Date columns
	 * print Date.toString() and missing cells print blank.
	 */
	@Override
	public String customColumnValue(Request req, Object val, int id, BugStruct bs) {
		Vector data = getGeneralDataRowSets(val);
		StringBuffer ret = new StringBuffer();
		Integer field = new Integer(id);
		for( int r=1; r<=data.size(); r++ ) {
			Hashtable rowData = (Hashtable)data.elementAt(r-1);
			String actionNum = ""+r;
			Object s = getActionValue(rowData,field);
			String row = "["+actionNum+"] ";
			ret.append(escapeHtml(""+s)+"<br>");
		}
		return ret.toString();
	}
	/**
	 * Replaces spaces with underscores, e.g. "First Name" becomes "First_Name". innerTitles uses
	 * it.
	 */
	public String convertSpaces(String fieldName) {
		return CheckMailSearch.substitute(fieldName, " ", "_");
	}

	/**
	 * Returns "" for null and replaces the five HTML-special characters, e.g. a<b & "c" becomes
	 * a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String s) {
		if( s == null ) {
			return "";
		}
		StringBuffer out = new StringBuffer(s.length());
		for( int i=0; i<s.length(); i++ ) {
			char c = s.charAt(i);
			switch( c ) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Writes one filter table row for a column. Controls are named "mCustomUF<id>_<filterName>",
	 * e.g. field 7, column NAME gives "mCustomUF7_Name". Saved operators are preselected by
	 * putting "selected" into req.mCurrent under the control name plus the operator number.
	 */
	public void getFilterRow(Request req, StringBuffer sb, Integer field, Object filterVal) {

		sb.append("\n<tr id=\"customRow"+me.mId+"."+field+"\">");
		int type = getType(field);
		String fieldName = (String)mFilterName.get(field);
		Hashtable cusHash = null;
		// If filterVal is not a Hashtable, cusHash stays null and every control takes its default.
		try {
			cusHash = (Hashtable)filterVal;
		}
		catch( Exception ex ) {
			;
		}
		String icons = "";
		String toAdd = "";
		String internal = "mCustomUF"+me.mId+"_"+mFilterName.get(field); // NON-VISIBLE
		// A saved "_Op" of "2" gives the key "mCustomUF7_Name_Op2". With nothing saved, operator 3
		// is preselected, and the same applies to "_2Op".
		if(cusHash != null && cusHash.get(""+fieldName+"_Op")!=null ) {
			req.mCurrent.put(internal+"_Op"+cusHash.get(""+fieldName+"_Op"), "selected");
		}
		else {
			req.mCurrent.put(internal+"_Op"+3,"selected");
		}
		if(cusHash != null && cusHash.get(""+fieldName+"_2Op")!=null ) {
			req.mCurrent.put(internal+"_2Op"+cusHash.get(""+fieldName+"_2Op"), "selected");
		}
		else {
			req.mCurrent.put(internal+"_2Op"+3,"selected");
		}
		if(cusHash != null && cusHash.get(""+fieldName+"_AndOr")!=null ) {
			req.mCurrent.put(internal+"_AndOr"+cusHash.get(""+fieldName+"_AndOr"), "selected");
		}
		// Text columns get a plain input holding the escaped saved value, plus a full-text-search
		// info icon.
		if( type == 1 || type == 3 ) {
			String str = "";
			if( cusHash != null && cusHash.get(""+fieldName) != null ) {
				str=(String)cusHash.get(""+fieldName);
			}
			icons += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sFullTextSearch>\" alt=\"<SUB sFullTextSearch>\" border=0>";
			toAdd = "<td class=input valign=top><input name=\""+internal+"\" value=\""+escapeHtml(str)+"\"></td>";
		}
		else if( type == 5 ) {
			// For dates, each saved operand is re-parsed as milliseconds or a RelativeDate. A
			// formula is shown as written, and otherwise the date is formatted in the user's input
			// format and put into req.mCurrent under the control name and its "_2" twin.
			UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
			if( cusHash != null && cusHash.get(""+fieldName) != null ) {
				if( up == null ) {
					up = new UserProfile(mContextId);
				}
				RelativeDate rel1 = null;
				RelativeDate rel2 = null;
				try {
					try {
						rel1 = new RelativeDate(Long.parseLong(cusHash.get(""+fieldName).toString()));
					}
					catch( Exception e1 ) {
						// Not a timestamp: a date string or a formula.
						rel1 = new RelativeDate(up, cusHash.get(""+fieldName).toString());
					}
					try {
						rel2 = new RelativeDate(Long.parseLong(cusHash.get(""+fieldName+"_2").toString()));
					}
					catch( Exception e2 ) {
						rel2 = new RelativeDate(up, cusHash.get(""+fieldName+"_2").toString());
					}
				}
				catch( Exception ex ) {
					;
				}
				SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
				String val = "";
				if( rel1.relFormula != null )
					val = rel1.relFormula;
				else
					val = sdf.format(rel1.getDate(up));
				req.mCurrent.put(internal,val);
				if( rel2 != null ) {
					if( rel2.relFormula != null )
						val = rel2.relFormula;
					else
						val = sdf.format(rel2.getDate(up));
					req.mCurrent.put(internal+"_2",val);
				}
			}
			icons += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form."+internal+"','<SUB calendarDateFormat>');\">";
			// The hidden "_RelativeDate" flag goes with the inputs, and the two calendar icons
			// target the control and its "_2" twin.
			String dateTag = "<input type=hidden name=\""+internal+"_RelativeDate\" value=\"true\">";
			String calendarString = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form."+internal+"_2','<SUB calendarDateFormat>');\">";
			String onblur1 = " onblur=\"javascript:checkDate(event,this);\"";
			String onblur2 = " onblur=\"javascript:checkDate(event,this);\"";
			toAdd = getFilterOps(internal, onblur1, onblur2, calendarString, dateTag) + "</SELECT>";
		}
		else if( type == 4 ) {
			// Numeric operands are copied unchanged into req.mCurrent for the two inputs that
			// getFilterOps draws.
			if( cusHash != null && cusHash.get(""+fieldName) != null ) {
				req.mCurrent.put(internal,cusHash.get(""+fieldName));
			}
			if( cusHash != null && cusHash.get(""+fieldName+"_2") != null ) {
				req.mCurrent.put(internal+"_2",cusHash.get(""+fieldName+"_2"));
			}
			toAdd = getFilterOps(internal, "", "", "", "") + "</tr>";
		}
		else if( type == 2 ) {
			// Present it as MULTIPLE on screen.
			icons += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sMultipleSelectNotes>\" alt=\"<SUB sMultipleSelectNotes>\" border=0>";
			// Dropdown columns become a multi-select built from LIST_FIELDS with the saved values
			// preselected.
			DropdownHashtable dh = LIST_FIELDS[field.intValue()];
			String str = "";
			Vector vals = null;
			if( cusHash != null ) {
				if( cusHash.containsKey("INTERNALV:" + fieldName) ) {
					vals = (Vector) cusHash.get("INTERNALV:" + fieldName);
				}
				else {
					vals = new Vector();
					vals.addElement(cusHash.get(""+fieldName));
				}
			}
			toAdd = "<td class=input valign=top><SELECT class=formInput NAME=\""+internal+"\" MULTIPLE SIZE=4>"+dh.getDropdown("", vals, null)+"</SELECT></td>";
		}
		else if( type == 8 ) {
			// Checkbox columns (code 8) get a three-way select: blank, on or off.
			String val = "";
			String selectedNONE = "";
			String selectedON = "";
			String selectedOFF = "";
			if( val != null && !val.equals("") ) {
				if( val.equals("on") ) {
					selectedON = "SELECTED";
				}
				else {
					selectedOFF = "SELECTED";
				}
			}
			else {
				selectedNONE = "SELECTED";
			}
			toAdd = "<TD><select name=\""+internal+"\">"
			+"<option value=\"\" "+selectedNONE+"></option>"
			+"<option value=on "+selectedON+"><SUB sCheckboxChecked>"
			+"<option value=off "+selectedOFF+"><SUB sCheckboxUnchecked>"
			+ "</select></TD></TR>";
		}
		// The icons go into a right-aligned one-cell table placed before the label.
		icons = "<td id=field"+mId+"Icons>"+icons+"</td>";
		icons = "<table align=right cellpadding=0 cellspacing=0><tr>"+icons+"</tr></table>";

		// The leading select is named "mSp-field"+(100+id)+"."+column, e.g. "mSp-field107.1" for
		// field 7, column 1. It offers blank, non-blank, changed and unchanged tests ahead of the
		// label and the value controls.
		sb.append("<td valign=top width=\"10%\"><select name=mSp-field" + (100 + me.mId) + "." + field + "><option value=\"\"><option value=\"Null\" >Blank Value<option value=\"NotNull\" >Non Blank Value<option value=\"FieldChanged\" >Field Changed<option value=\"FieldUnchanged\" >Field Unchanged</select></td><TD class=fitlabel>"+icons+mTitles.get(field)+":</TD>"+toAdd);
		sb.append("</tr>");
	}


	/**
	 * Draws one filter row per column, NAME first and then VALUE, both from the same saved filter
	 * value.
	 */
	@Override
	public void customForFilter(Request req, boolean readonly, boolean newBug, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly) {
		// Show filter rows.
		getFilterRow(req, sb, NAME, val);
		getFilterRow(req, sb, VALUE, val);
	}

	public void customSetupFilterValues(Request req, Hashtable settings) {
		// No filter values are restored into the request for this field.
		for(int i=1; i<TYPES.length; i++) {
			if( settings.get(""+i) != null ) {
			}

		}
	}

	public void customSetupFilterOps(Request req, Hashtable settings) {
	}

	/**
	 * Labels come from mTitles, so an index outside 1..2 gives null.
	 */
	@Override
	public String getFilterLabel(Request req, Integer index) {
		return (String)mTitles.get(index);
	}

	/**
	 * Builds one editable cell named customPrefix+"Row"+row+"Cell"+fieldId, e.g. row 3, VALUE
	 * gives prefix+"Row3Cell2". clearCustomRow and the read-only DIVs use the same names. Dates
	 * are shown through fixDateInput, and types 2 and 6 become a select instead of a text input.
	 */
	public String getCustomRow(Request req, BugStruct bs, Integer fieldId, int row, String val, boolean newBug, boolean hidden) {
		StringBuffer sb = new StringBuffer();
		int type = getType(fieldId);
		if (val == null)
			val = "";
		if( type == 5 ) {
			// Stored as a timestamp; show it formatted.
			if( val.length() > 0 ) {
				UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
				Date date = new Date(new Long(val.toString()).longValue());
				val = ModifyBug.fixDateInput(date, up) + "&nbsp;";
			}
		}
		String fieldName = customPrefix + "Row" + row + "Cell" + fieldId;
		// Date text is already formatted and has "&nbsp;" appended, so it is not escaped. Every
		// other value is escaped into the attribute.
		String input = "<INPUT class=fullLine value=\"" + (val == null ? "" : (type == 5 ? val : escapeHtml(val))) + "\"NAME=\""+fieldName+"\" ID=\""+fieldName+"\">";
		if (type == 2 || type == 6) {
			DropdownHashtable dh;
			// Could be a list of people.
			if(type == 6) {
				dh = ContextManager.getConfigInfo(req).mUserTagsDropdownHashtable;
			}
			else {
				dh = LIST_FIELDS[fieldId.intValue()];
			}
			// For USER_LIST_TYPE, the dropdown is limited to the users of the groups named in the
			// session, and the global property showUserTagsFirst switches on element sorting.
			Vector groupNames = (Vector) req.mLongTerm.get("group");
			Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
			Vector uSet = null;
			boolean sortByElements = false;
			if (mType == USER_LIST_TYPE) {
				uSet = Group.getUserSetForGroups(groups, req);
				sortByElements = ContextManager.getGlobalProperties(mContextId).get("showUserTagsFirst") != null;
			}
			input = "<SELECT class=formInput NAME=\""+fieldName+"\" ID=\""+fieldName+"\">";
			input += dh.getDropdown(val, null, uSet, true, sortByElements);
			input += "</SELECT>";
		}

		sb.append("<TD valign=top class=input>" + input + "</TD>");
		return sb.toString();
	}
	/**
	 * Read-only label and value cell. Type 3 spans BugManager.getExtraSpan columns, dates go
	 * through fixDate, and checkboxes become checked or unchecked substitution tokens. Date values
	 * and those tokens are written unescaped and all others are escaped.
	 */
	public String getCustomRowReadonly( Request req, BugStruct bs, Integer fieldId, int row, String val, boolean hidden) {
		StringBuffer sb = new StringBuffer();
		int type = getType(fieldId);

		int colspan = 1;
		if (type == 3)
			colspan = BugManager.getExtraSpan(req);
		String origVal = val;
		if (val == null)
			val = "";
		if( type == 5 ) {
			// Stored as a timestamp; show it formatted.
			if( val.length() > 0 ) {
				UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
				Date date = new Date(new Long(val.toString()).longValue());
				val = ModifyBug.fixDate(date, up);
			}
		}
		if( type == 8 ) {
			String checked = "<SUB sCheckboxUnchecked>";
			if( "on".equals(val) ) {
				checked = "<SUB sCheckboxChecked>";
			}
			val = checked;
		}
		String fieldName = customPrefix + "Row" + row + "Cell" + fieldId;
		String styleClass = NewBug.getFieldCSSClass(req,  colspan, "in");
		sb.append("");
		sb.append("<TD class=fitlabel>"+mTitles.get(fieldId)+":</TD>"+
		"<TD valign=top class="+styleClass+" colspan="+colspan+">"+
			"<DIV name="+fieldName+" id="+fieldName+" class=in>" + ((type == 5 || type == 8) ? val : escapeHtml(val)) + "&nbsp;</DIV>"+
		"</TD>");
		return sb.toString();
	}
	/**
	 * Builds a bordered table wrapped in FORCE_HTML. The header comes from the titles argument and
	 * appears only when rows exist. Body cells run over mTitles.size() columns, with dates
	 * formatted and other cells escaped.
	 */
	@Override
	public String customQuickFormat(Hashtable titles, Request req, Object val, UserProfile up) {
		StringBuffer sb = new StringBuffer();
		Vector rows = getGeneralDataRowSets(val);
		sb.append("<FORCE_HTML><table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; empty-cells: show;\">");
		if( titles != null && rows.size() > 0 ) {
			sb.append("<tr>");
			for(int t=1; t<=titles.size(); t++) {
				sb.append("<th>"+titles.get(new Integer(t))+"</th>");
			}
			sb.append("</tr>");
		}
		for(int r=1; r<=rows.size(); r++) {
			Hashtable h = (Hashtable)rows.elementAt(r-1);
			sb.append("<tr>");
			for(int c=1; c<=mTitles.size(); c++) {
				String cell = h.get(""+c)==null? "" : (String)h.get(""+c);
				if( isDate(c) ) {
					// Format as human-readable date from what is typically a long digit string.
					if( cell.length() > 0 ) {
						Date date = new Date(new Long(cell.toString()).longValue());
						cell = ModifyBug.fixDateInput(date, up) + "&nbsp;";
					}
				}

				sb.append("<td>"+(isDate(c) ? cell : escapeHtml(cell))+"</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</table></FORCE_HTML>");

		return sb.toString();
	}
	/**
	 * Returns "" for a missing cell, a Date for date columns (null if the timestamp does not
	 * parse) and otherwise the stored string.
	 */
	public Object getActionValue(Hashtable action, Integer field) {
		String val = (String)action.get(""+field);
		if (val == null ) {
			return "";
		}
		if( isDate(field) ) {
			// Dates are stored as long timestamps.
			try {
				return new Date(new Long(val.toString()).longValue());
			}
			catch( Exception ex ) {
				return null;
			}
		}
		return val;
	}
	/**
	 * A value that is not a String throws ClassCastException from the cast.
	 */
	public String getValOrBlank(Hashtable h, Object key) {
		if( h == null ) {
			return "";
		}
		Object val = h.get(key);
		if( val == null ) {
			return "";
		}
		return (String)val;
	}
	/**
	 * Builds the full field table with MAX_ITEMS rows. Rows with data, and row 1 in edit mode, are
	 * visible. The rest are hidden with display:none for addCustomRow to reveal. The hidden inputs
	 * carry the data count, a RowCount of at least 1 and RowMax.
	 */
	@Override
	public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer out, StringBuffer sbTextOnly) {

		StringBuffer sb = new StringBuffer();
		sb.append("<TD colspan="+(BugManager.getExtraSpan(req)+1)+"><P>\n");

		sb.append("<style type=\"text/css\">\n");
		sb.append("table."+customPrefix+" th { text-decoration: underline; text-align: left; white-space: nowrap;}\n");
		sb.append("table."+customPrefix+" td {text-align: left;}\n");
		sb.append("</style>");

		sb.append("<table class="+customPrefix+" border=0 cellspacing=0 cellpadding=5 style=\"border: 1px solid black; width: 100%;\">\n");
		sb.append("<tr><th width=200><th width=50></th><th width=40%>"+mTitles.get(NAME)+"</th><th>"+mTitles.get(VALUE)+"</th><th>"+"</tr>");

		Vector data = getGeneralDataRowSets(val);

		int count = 1;
		int lastVisibleRow = 1;
		boolean exportToWord = req.mCurrent.get("exportBugDetailsToWord") != null;

		sb.append("<input type=hidden name=field"+me.mId+" value="+data.size()+">"); // just so it knows there is data to process.
		sb.append("<input type=hidden id="+customPrefix+"RowCount value="+(data.size()==0?1:data.size())+">");
		sb.append("<input type=hidden id="+customPrefix+"RowMax value="+MAX_ITEMS+">");
		boolean empty = true;
		// Rows past the end of data make elementAt throw. That is caught and leaves an empty row,
		// and stored rows beyond MAX_ITEMS are never drawn.
		for (int r=1; r<=MAX_ITEMS; r++ ) {
			// Go across the row.
			Hashtable rowData = null;
			if( data != null && !data.isEmpty() ) {
				try {
					rowData = (Hashtable)data.elementAt(r-1);
				}
				catch( Exception ex ) {
					;
				}
			}
			if( rowData == null ) {
				rowData = new Hashtable();
			}

			if( (r<=1 && !readonly) || !rowData.isEmpty() ) {
				empty = false;
				String trClass = "";
				if( readonly ) {
					// Alternates the row style: r=1 gives (2%2)+1 = 1, so menurow1, and r=2 gives
					// menurow2.
					trClass = " class=menurow"+((r+1)%2+1);
				}
				sb.append("<tr"+trClass+" id="+customPrefix+"Row"+r+">");
			}
			else {
				sb.append("<tr id="+customPrefix+"Row"+r+" style=\"display: none;\">");
			}
			if( readonly ) {
				sb.append("<td>&nbsp;</td>");
				sb.append("<td>&nbsp;</td>");

				sb.append("<td><DIV name="+customPrefix+"Row"+r+"Cell"+NAME+">"+escapeHtml(getValOrBlank(rowData, ""+NAME))+"</DIV></td>\n");

				sb.append("<td><DIV name="+customPrefix+"Row"+r+"Cell"+VALUE+">"+escapeHtml(getValOrBlank(rowData, ""+VALUE))+"</DIV></td>\n");

			}
			else {
				sb.append("<td>&nbsp;</td>\n");
				// The clear icon passes the column count from mTitles (2) and the row number to
				// clearCustomRow.
				sb.append("<td><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" onclick=\"javascript:clearCustomRow('"+customPrefix+"',"+mTitles.size()+","+r+");\"></td>\n");
				// Get the value of each field in the row (if present).
				sb.append(getCustomRow(req, bs, NAME, r, (String)rowData.get(""+NAME), newBug, false));
				sb.append(getCustomRow(req, bs, VALUE, r, (String)rowData.get(""+VALUE), newBug, false));
			}

			sb.append("</tr>");
		}
		// The separator and Add button appear only in edit mode.
		if( !readonly ) {
			String addPrompt = "";
			if( !readonly ) {
				addPrompt = "<img style=\"cursor: pointer;\" id="+customPrefix+"AddImage src=\"<SUB REVISIONPREFIX>com/other/add.gif\" onclick=\"javascript:addCustomRow('"+customPrefix+"');\"> Add";
			}
			sb.append("<tr><td colspan=9><HR width=100%></td></tr>");
			sb.append("<tr id=corpLobbyistTotals><td>&nbsp;</td><td>"+addPrompt+"</td><td colspan=2>&nbsp;&nbsp;</td></tr>");
		}
		sb.append("</TABLE>\n");

		sb.append("</TD>\n");

		// Nothing is written when no row is visible, e.g. a read-only view of a field with no
		// data.
		if( !empty ) {
			out.append(sb.toString());
		}
	}
	/**
	 * Maps each column number to its title with spaces turned into underscores, e.g. 1 gives
	 * "Name". The result is cached statically after the first call.
	 */
	public Hashtable innerTitles() {
		if( mInnerTitles != null ) {
			return mInnerTitles;
		}
		mInnerTitles = new Hashtable();
		for(int c=1; c<=mTitles.size(); c++) {
			Integer i = new Integer(c);
			mInnerTitles.put(i, convertSpaces(""+mTitles.get(i)));
		}
		return mInnerTitles;
	}
	/**
	 * Asks for a separate column-preference entry for each column of this field.
	 */
	@Override
	public boolean showSeparateFieldsForColumnPrefs() {
		return true;
	}
}
