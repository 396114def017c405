/*
 * Stores and renders a multi-row custom user field in which each row holds five columns: lobbyist,
 * position, public offices held, public office holder and lobbying time. Rows come from
 * getGeneralDataRowSets as Hashtables keyed by the column number as a string ("1" to "5"). TYPES
 * gives each column its kind: columns 1 and 2 are text, and 3 to 5 are single-select lists whose
 * options setupTitles loads into the static LIST_FIELDS. customFormatting draws the edit or
 * read-only grid through getCustomRow, while customQuickFormat and customColumnValue draw list
 * views. customForFilter and getFilterRow draw the filter form, and customBugPass tests a bug's
 * rows against the saved filter. setupTitles must run before any list column is rendered or
 * filtered, because only it fills LIST_FIELDS.
 */
package selroria.custom.lobbyists;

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
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Column numbers, titles and filter names used here must stay in step with TYPES, which is indexed
 * by column number.
 */
public class CorpLobbyistsCustomUserField extends CustomUserField {

	/**
	 * Column ids. Each intValue indexes TYPES and LIST_FIELDS, and its string form is the key
	 * inside a row Hashtable; LOBBYIST, for example, is stored under "1".
	 */
	public static Integer LOBBYIST = new Integer(1);
	public static Integer POSITION = new Integer(2);
	public static Integer OFFICEHELD = new Integer(3);
	public static Integer OFFICEHOLDER = new Integer(4);
	public static Integer TIMESPENTLOBBYING = new Integer(5);

	/**
	 * Caps the rows customFormatting renders, and is also copied into rowMax and the hidden RowMax
	 * input.
	 */
	public static int MAX_ITEMS = 30;
	/**
	 * Used by customColumnValue for columns whose TYPES entry is 4; for example, 1234.5 is shown
	 * as "$1,234.50".
	 */
	public static final DecimalFormat CURRENCY_FORMAT = new DecimalFormat("$#,##0.00");

	/**
	 * Gives each column the same label as its title and its filter name. The filter name is the
	 * key read from the filter Hashtable in customBugPass and getFilterRow.
	 */
	public void setupTitles() {
		mTitles.put(LOBBYIST, "Lobbyist");
		mTitles.put(POSITION, "Position");
		mTitles.put(OFFICEHELD, "Public Offices Held");
		mTitles.put(OFFICEHOLDER, "Public Office Holder");
		mTitles.put(TIMESPENTLOBBYING, "Lobbying Time > 20%");

		// filter names
		mFilterName.put(LOBBYIST, "Lobbyist");
		mFilterName.put(POSITION, "Position");
		mFilterName.put(OFFICEHELD, "Public Offices Held");
		mFilterName.put(OFFICEHOLDER, "Public Office Holder");
		mFilterName.put(TIMESPENTLOBBYING, "Lobbying Time > 20%");
		
		// Each list column gets its own DropdownHashtable built from EXPECTED_OPTIONS. Because
		// LIST_FIELDS is static, every call replaces the shared entries for all instances.
		LIST_FIELDS[OFFICEHELD.intValue()] = populateOptions(EXPECTED_OPTIONS);
		LIST_FIELDS[OFFICEHOLDER.intValue()] = populateOptions(EXPECTED_OPTIONS);
		LIST_FIELDS[TIMESPENTLOBBYING.intValue()] = populateOptions(EXPECTED_OPTIONS);
	}

	/**
	 * Replaces the five HTML-special characters with entities and returns "" for null, so `a<b &
	 * "c"` becomes `a&lt;b &amp; &quot;c&quot;`. Stored cell text passes through here before it
	 * goes into element bodies or attribute values.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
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
	 * Maps each option to itself, so the stored value and the shown label are the same string,
	 * such as "Yes".
	 */
	private static DropdownHashtable populateOptions(String[] options) {
		DropdownHashtable ret = new DropdownHashtable();
		for (int i = 0; i < options.length; i++) {			
			ret.put(options[i], options[i]);
		}
		ret.setSortOrder(DropdownHashtable.LOAD);
		return ret;
	}

	/**
	 * Passes "corpLobbyist" to the superclass and limits rowMax to MAX_ITEMS.
	 */
	public CorpLobbyistsCustomUserField(UserField userField) {
		super(userField, "corpLobbyist");
		this.userField = userField;
		rowMax = MAX_ITEMS;
	}
	
	/**
	 * Formats with this field's own mTitles as the header row.
	 */
	public String customQuickFormat(Request req, Object val, UserProfile up) {
		return customQuickFormat(mTitles, req, val, up);
	}
	
	// 1: regular Text
	// 2: Single selection list
	// 3: regular textArea
	// 4: Numbers
	// 5: Date
	// 6: Person list
	// 7: Multiple selection list
	// 8: Checkbox
	public static int[] TYPES = { -1, 1, 1, 2, 2, 2 };

	// EXPECTED FIELD OPTIONS
	public static String[] EXPECTED_OPTIONS = { 
		"No", "Yes"};

	// PLACEHOLDER FOR FIELD OPTIONS
	public static DropdownHashtable[] LIST_FIELDS = new DropdownHashtable[TYPES.length];

	/**
	 * Its mId builds the hidden input names, the filter key and the filter input names.
	 */
	UserField userField;

	/**
	 * col indexes TYPES directly, so it must lie between 0 and TYPES.length - 1.
	 */
	public boolean isDate(int col) {
		return TYPES[col] == 5;
	}

	public boolean isNumber(int col) {
		return TYPES[col] == 4;
	}

	public int getType(Integer field) {
		return TYPES[field.intValue()];
	}

	/**
	 * For a date column, reads the submitted cell back by the same Row/Cell name getCustomRow
	 * gives the input. It returns epoch milliseconds as a string, or the raw value if no date is
	 * parsed. Every other column is returned unchanged.
	 */
	public String cellAdjustments(Request req, int col, String value, int row) throws Exception {
		if (isDate(col) && value.length() > 0) {
			UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
			Date date = SubmitBug.getDate(req, customPrefix + "Row" + row + "Cell" + col, "" + mTitles.get(new Integer(
					col)), up, "");
			if (date != null) {
				value = "" + date.getTime();
			}
		}
		return value;
	}

	/**
	 * Only a non-empty cell in a column without a dropdown counts as data. For example, "abc" in
	 * column 1 gives true, but "Yes" in column 3 gives false.
	 */
	public boolean checkForData(int col, String value) {
		if (LIST_FIELDS[col] == null && value.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * A bug passes when every filter field that has a value matches at least one row; different
	 * fields may match in different rows. With no filter values set, matchFields starts empty and
	 * the result is true, whatever the rows hold.
	 */
	public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs) {

		Hashtable cusHash = (Hashtable) fs.mUserFields.get(userField.mId + "_CustomUF");
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		
		Vector data = getGeneralDataRowSets(bsValObj);
		Vector matchFields = new Vector();
		// Records as strings the column numbers whose filter name has a saved value.
		for (int f = 1; f < TYPES.length; f++) {
			if (cusHash.get(mFilterName.get(new Integer(f))) != null) {
				matchFields.add("" + f);
			}
		}
		Vector removeFields = new Vector();
		// Date comparisons use the time zone of the filter owner's short date format, or
		// ModifyBug's default zone when there is none.
		SimpleDateFormat sdf = ModifyBug.getShortDateFormat(fs.mUserProfile);
		TimeZone tz = null;
		if (sdf != null) {
			tz = sdf.getTimeZone();
		}
		else {
			tz = ModifyBug.getTimeZone(null);
		}
		for (int r = 0; r < data.size(); r++) {
			Hashtable rowData = (Hashtable) data.elementAt(r);
			// Matches are only removed before the next row starts, because removing them inside
			// the loop below would shift the indexes it walks.
			if (!removeFields.isEmpty()) {
				matchFields.removeAll(removeFields);
				removeFields.clear();
			}

			for (int i = 0; i < matchFields.size(); i++) {
				int f = Integer.parseInt((String) matchFields.elementAt(i));
				String fname = (String) mFilterName.get(new Integer(f));
				// filters with comparison operators (dates and numbers):
				if (cusHash.get(fname + "_Op") != null) {
					String val1 = (String) cusHash.get(fname);
					String val2 = (String) cusHash.get(fname + "_2");
					// This continue, and those below it, leave the field unmatched for the row.
					// Because every row reads the same filter values, a field skipped this way is
					// never removed, and the method returns false.
					if (val1 == null || val1.length() == 0) {
						continue;
					}
					if (val2 == null)
						val2 = "";
					int op = -1, op2 = -1, andOr = -1;
					try {
						op = Integer.parseInt((String) cusHash.get(fname + "_Op"));
						op2 = Integer.parseInt((String) cusHash.get(fname + "_2Op"));
						andOr = Integer.parseInt((String) cusHash.get(fname + "_AndOr"));
					} catch (Exception e) {
						// If op parsed but op2 or andOr did not, those stay -1 and the comparison
						// still runs.
						if (op == -1) {
							continue;
						}
					}
					if (TYPES[f] == 5) { // date
						RelativeDate field1 = null, field2 = null;
						Date val = null;
						try {
							// The row's date is stored as epoch milliseconds. A missing or
							// unparseable value leaves val null.
							val = new Date(new Long(rowData.get("" + f).toString()).longValue());
						} catch (Exception e) {
						}
						try {
							try {
								// Each bound is tried first as milliseconds, then as text read
								// against the user's profile. If the second bound fails, field2
								// stays null and field1 is still used.
								field1 = new RelativeDate(Long.parseLong(val1));
							}
							catch (Exception e) {
								field1 = new RelativeDate(up,val1);
							}
							try {
								field2 = new RelativeDate(Long.parseLong(val2));
							}
							catch (Exception e) {
								field2 = new RelativeDate(up,val2);
							}
						} catch (Exception e) {
							if (field1 == null) {
								continue; // invalid filter condition
							}
						}
						// A row without a usable date fails the whole bug at once, even if other
						// rows would match.
						if (field1 != null && val == null) {
							return false;
						}
						boolean conditionFulfilled = FilterStruct.checkDate(up, field1, field2, op, op2, andOr, val, tz);
						if (FilterStruct.checkDate(up, field1, field2, op, op2, andOr, val, tz)) {
							removeFields.addElement("" + f);
						}
					} else if (TYPES[f] == 4 || TYPES[f] == 12) { // number
						Double field1 = null, field2 = null;
						double val = -1;
						try {
							val = new Double(rowData.get("" + f).toString());
						} catch (Exception e) {
							continue;
						}
						try {
							field1 = new Double(val1);
							field2 = new Double(val2);
						} catch (Exception e) {
							if (field1 == null) {
								continue; // invalid filter
							}
						}
						if (FilterStruct.complexFieldDoublePass(val, field1, op, field2, op2, andOr)) {
							removeFields.addElement("" + f);
						}
					}
				} else {
					// For example, a filter value of "lob" matches a stored "Lobbying" in text
					// columns.
					if (TYPES[f] == 1 || TYPES[f] == 3) {
						// TYPE 1 AND 3: case-insensitive substring match
						String toMatch = "" + cusHash.get(fname);
						String val = (String) rowData.get("" + f);
						if (val != null && val.toUpperCase().indexOf(toMatch.toUpperCase()) >= 0) {
							removeFields.addElement("" + f);
						}
					} else {
						// other types: match against any of the selected values
						Vector vals = null;
						// An "INTERNALV:" entry holds every selected value when several were
						// chosen; otherwise the single saved value is wrapped in a one-element
						// Vector.
						if (cusHash.containsKey("INTERNALV:" + fname)) {
							vals = (Vector) cusHash.get("INTERNALV:" + fname);
						} else {
							vals = new Vector();
							vals.addElement(cusHash.get("" + fname));
						}
						boolean ret1 = false;
						// toMatch is null when the row lacks this column; such a row matches no
						// selected value.
						String toMatch = (String) rowData.get("" + f);
						for (int d = 0; d < vals.size(); d++) {
							String val = (String) vals.elementAt(d);
							// for userfields, if current user is selected for filter
							// compare to logged in user
							if (TYPES[f] == 6 && val.equals("CURRENT_USER")) {
								if (FilterStruct.reqGettingFilter.get() != null) {
									val = FilterStruct.reqGettingFilter.get().getAttribute("login");
								} else {
									if (req != null) {
										val = req.getAttribute("login");
									}
								}
							}
							// List values must match exactly, with case counted.
							if (toMatch != null && toMatch.equals(val)) {
								ret1 = true;
								break;
							}
						}
						if (ret1) {
							removeFields.addElement("" + f);
						}
					}
				}
			}
		}		
		// Flushes the matches found in the last row, which the loop's own removal step never
		// reaches.
		if (!removeFields.isEmpty()) {
			matchFields.removeAll(removeFields);
			removeFields.clear();
		}

		if (matchFields.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	public String customColumnHeading(UserProfile up, int id) {
		return (String) mTitles.get(new Integer(id));
	}
	
	/**
	 * Builds one line per row, each ending in "<br>", so rows "A" and "B" give "A<br>B<br>". Dates
	 * pass through fixDate, numbers through CURRENCY_FORMAT, with an unparseable number shown as
	 * "$0.00", and everything else is HTML-escaped.
	 */
	public String customColumnValue(Request req, Object val, int id, BugStruct bs) {
		Vector data = getGeneralDataRowSets(val);
		StringBuffer ret = new StringBuffer();
		Integer field = new Integer(id);
		for (int r = 1; r <= data.size(); r++) {
			Hashtable rowData = (Hashtable) data.elementAt(r-1);
			String actionNum = "" + r;
			Object s = getActionValue(rowData, field);
			if (isDate(id)) {
				UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
				s = ModifyBug.fixDate((Date) s, up);
			}
			if (isNumber(id)) {
				double d = 0;
				try {
					d = Double.parseDouble((String) s);
				} catch (Exception ex) {
				}
				s = CURRENCY_FORMAT.format(d);
			}
			if (!isDate(id) && !isNumber(id)) {
				s = escapeHtml("" + s);
			}
			String row = "[" + actionNum + "] ";
			ret.append(s + "<br>");
		}
		return ret.toString();
	}
	
	/**
	 * For example, "Public Offices Held" becomes "Public_Offices_Held".
	 */
	public String convertSpaces(String fieldName) {
		return CheckMailSearch.substitute(fieldName, " ", "_");
	}
	
	/**
	 * Emits one filter table row for a column. Input names are "mCustomUF" + mId + "_" + filter
	 * name, so with mId 7 the POSITION input is "mCustomUF7_Position". req.mCurrent entries named
	 * from that prefix carry the saved values and "selected" flags for the page template.
	 */
	public void getFilterRow(Request req, StringBuffer sb, Integer field, Object filterVal) {
		sb.append("\n<tr id=\"customRow" + userField.mId + "." + field + "\">");
		int type = getType(field);
		String fieldName = (String) mFilterName.get(field);
		Hashtable cusHash = null;
		// A filterVal that is not a Hashtable throws a ClassCastException, which is caught here
		// and leaves cusHash null, so no saved values are shown.
		try {
			cusHash = (Hashtable) filterVal;
		} catch (Exception ex) {
		}
		String icons = "";
		String toAdd = "";
		String internal = "mCustomUF" + userField.mId + "_" + mFilterName.get(field);
		
		// Marks the saved operator as selected, or operator 3 when none is saved; the second
		// operator below gets the same default.
		if (cusHash != null && cusHash.get("" + fieldName + "_Op") != null) {			
			req.mCurrent.put(internal + "_Op" + cusHash.get("" + fieldName + "_Op"), "selected");
		} else {
			req.mCurrent.put(internal + "_Op" + 3, "selected");
		}
		if (cusHash != null && cusHash.get("" + fieldName + "_2Op") != null) {
			req.mCurrent.put(internal + "_2Op" + cusHash.get("" + fieldName + "_2Op"), "selected");
		} else {
			req.mCurrent.put(internal + "_2Op" + 3, "selected");
		}
		if (cusHash != null && cusHash.get("" + fieldName + "_AndOr") != null) {
			req.mCurrent.put(internal + "_AndOr" + cusHash.get("" + fieldName + "_AndOr"), "selected");
		}

		if (type == 1 || type == 3) { // string
			String str = "";
			if (cusHash != null && cusHash.get("" + fieldName) != null) {
				str = (String) cusHash.get("" + fieldName);
			}
			icons = icons
					+ "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sFullTextSearch>\" alt=\"<SUB sFullTextSearch>\" border=0>";
			
			toAdd = "<td class=input valign=top><input name=\"" + internal + "\" value=\"" + escapeHtml(str) + "\"></td>";
		} else if (type == 5) { // date time
			// Saved bounds are shown as the relative formula text when one exists, otherwise as a
			// date in the user's input format. The second bound is shown only if it could be
			// built.
			if (cusHash != null && cusHash.get("" + fieldName) != null) {
				UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
				// A request without a profile in mLongTerm falls back to a new profile for this
				// context.
				if (up == null) {
					up = new UserProfile(mContextId);
				}
				RelativeDate rel1 = null;
				RelativeDate rel2 = null;
				try {
					try {
						rel1 = new RelativeDate(Long.parseLong(cusHash.get("" + fieldName).toString()));
					}
					catch (Exception e1) {
						rel1 = new RelativeDate(up,cusHash.get("" + fieldName).toString());		
					}
					try {
						rel2 = new RelativeDate(Long.parseLong(cusHash.get("" + fieldName + "_2").toString()));
					}
					catch (Exception e2) {
						rel2 = new RelativeDate(up,cusHash.get("" + fieldName + "_2").toString());
					}
				}
				catch (Exception ex) {}
				
				SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
				String val = "";
				if (rel1.relFormula != null) {
					val = rel1.relFormula;
				} 
				else {
					val = sdf.format(rel1.getDate(up));
				}
				req.mCurrent.put(internal, val);
				if (rel2 != null) {
					if (rel2.relFormula != null) {
						val = rel2.relFormula;
					}
					else {
						val = sdf.format(rel2.getDate(up));		
					}
					req.mCurrent.put(internal + "_2", val);
				}
			}
			icons = icons
					+ "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\""
					+ "<SUB sDateFormat><SUB sShowCalendar>"
					+ "\" alt=\""
					+ "<SUB sDateFormat><SUB sShowCalendar>"
					+ "\" border=0 onclick=\"javascript:cal_show(event,'entry_form."
					+ internal + "','<SUB calendarDateFormat>');\">";
			// marks the filter value as a possibly relative date
			String dateTag = "<input type=hidden name=\"" + internal
					+ "_RelativeDate\" value=\"true\">";
			String calendarString = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\""
					+ "<SUB sDateFormat><SUB sShowCalendar>"
					+ "\" alt=\""
					+ "<SUB sDateFormat><SUB sShowCalendar>"
					+ "\""
					+ " border=0 onclick=\"javascript:cal_show(event,'entry_form."
					+ internal + "_2','<SUB calendarDateFormat>');\">";
			String onblur1 = " onblur=\"javascript:checkDate(event,this);\"";
			String onblur2 = " onblur=\"javascript:checkDate(event,this);\"";
			toAdd = getFilterOps(internal, onblur1, onblur2, calendarString, dateTag)
					+ "</SELECT>";
		} else if (type == 4) { // number
			if (cusHash != null && cusHash.get("" + fieldName) != null) {
				req.mCurrent.put(internal, cusHash.get("" + fieldName));
			}
			if (cusHash != null && cusHash.get("" + fieldName + "_2") != null) {
				req.mCurrent.put(internal + "_2", cusHash.get("" + fieldName + "_2"));
			}
			toAdd = getFilterOps(internal, "", "", "", "") + "</tr>";
		} else if (type == 2) { // single select list
			icons = icons
					+ "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sMultipleSelectNotes>\" alt=\"<SUB sMultipleSelectNotes>\" border=0>";
			DropdownHashtable dh = LIST_FIELDS[field.intValue()];
			String str = "";

			Vector vals = null;
			if (cusHash != null) {
				if (cusHash.containsKey("INTERNALV:" + fieldName)) {
					vals = (Vector) cusHash.get("INTERNALV:" + fieldName);
				} else {
					vals = new Vector();
					vals.addElement(cusHash.get("" + fieldName));
				}
			}
			
			toAdd =  "<td class=input valign=top><SELECT class=formInput NAME=\""
					+ internal + "\" MULTIPLE SIZE=4>"
					+ dh.getDropdown("", vals, null) + "</SELECT></td>";
		} else if (type == 8) { // checkbox
			String val = "";
			String selectedNONE = "";
			String selectedON = "";
			String selectedOFF = "";
			if (val == null || val.equals("")) {
				selectedNONE = "SELECTED";
			} else {
				if (val.equals("on")) {
					selectedON = "SELECTED";
				} else {
					selectedOFF = "SELECTED";
				}
			}

			toAdd =  new StringBuilder()
			.append("<TD><select name=\"").append(internal).append("\">")
			.append("<option value=\"\" ").append(selectedNONE).append("></option>")
			.append("<option value=on ").append(selectedON).append("><SUB sCheckboxChecked>")
			.append("<option value=off ").append(selectedOFF).append("><SUB sCheckboxUnchecked>")
			.append("</select></TD></TR>").toString();
		}
		// Wraps the icons in a small right-aligned table placed before the field title.
		icons = "<td id=field"+mId+"Icons>" + icons + "</td>";
		icons = "<table align=right cellpadding=0 cellspacing=0><tr>" + icons + "</tr></table>";
		// The special-value select is named from 100 + mId and the column, so mId 7 and POSITION
		// give "mSp-field107.2".
		sb.append("<td valign=top width=\"10%\"><select name=mSp-field" + (100 + userField.mId) + "." + field + "><option value=\"\">"
				+ "<option value=\"Null\" >Blank Value"
				+ "<option value=\"NotNull\" >Non Blank Value"
				+ "<option value=\"FieldChanged\" >Field Changed"
				+ "<option value=\"FieldUnchanged\" >Field Unchanged</select></td>"
				+ "<TD class=fitlabel>" + icons + mTitles.get(field) + ":</TD>"
				+ toAdd);
		sb.append("</tr>");
	}
	
	/**
	 * Emits one filter row per column in column order, each reading the same saved filter
	 * Hashtable.
	 */
	public void customForFilter(Request req, boolean readonly, boolean newBug,
			Object val, int span, String fieldPrefix, UserProfile up,
			String bugInfo, WorkflowStruct wf, StringBuffer sb,
			StringBuffer sbTextOnly) {
		getFilterRow(req, sb, LOBBYIST, val);
		getFilterRow(req, sb, POSITION, val);
		getFilterRow(req, sb, OFFICEHELD, val);
		getFilterRow(req, sb, OFFICEHOLDER, val);
		getFilterRow(req, sb, TIMESPENTLOBBYING, val);
	}
	
	public void customSetupFilterValues(Request req, Hashtable settings) {
		for(int i = 1; i < TYPES.length; i++) {
			if(settings.get(""+i) != null) {
			}
		}
	}
	
	public void customSetupFilterOps(Request req, Hashtable settings) {
		
	}

	public String getFilterLabel(Request req, Integer index) {
		return (String) mTitles.get(index);
	}
	
	/**
	 * Builds one editable cell named customPrefix + "Row" + row + "Cell" + fieldId, the same name
	 * cellAdjustments reads on submit. A date value arrives as epoch milliseconds and is converted
	 * with fixDateInput.
	 */
	public String getCustomRow(Request req, BugStruct bs, Integer fieldId, int row, String val, boolean newBug,
			boolean hidden) {
		StringBuffer sb = new StringBuffer();
		int type = getType(fieldId);
		if (val == null) {
			val = "";
		}
		if (type==5 && val.length() > 0) {
			UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
			Date date = new Date(new Long(val.toString()).longValue());
			val = ModifyBug.fixDateInput(date, up) + "&nbsp;";
		}
		String fieldName = customPrefix + "Row" + row + "Cell" + fieldId;
		// Date text comes from fixDateInput and is left unescaped; any other value is HTML-escaped
		// for the attribute.
		String input = "<INPUT class=fullLine value=\"" + ((val==null)?"":(type == 5 ? val : escapeHtml(val))) + "\"NAME=\"" + fieldName
				+ "\" ID=\"" + fieldName + "\">";
		// List columns replace the text input with a select. Type 6 uses the configured user-tags
		// dropdown, and a user set limited to the request's groups is passed only when mType is
		// USER_LIST_TYPE.
		if (type == 2 || type == 6) {
			DropdownHashtable dh;
			if (type == 6) {
				dh = ContextManager.getConfigInfo(req).mUserTagsDropdownHashtable;
			} else {
				dh = LIST_FIELDS[fieldId.intValue()];
			}
			Vector groupNames = (Vector) req.mLongTerm.get("group");
			Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
			Vector uSet = null;
			boolean sortByElements = false;
			if (mType == USER_LIST_TYPE) {
				uSet = Group.getUserSetForGroups(groups, req);
				sortByElements = ContextManager.getGlobalProperties(mContextId).get("showUserTagsFirst") != null;
			}
			input = "<SELECT class=formInput NAME=\"" + fieldName
					+ "\" ID=\"" + fieldName + "\">";
			input += dh.getDropdown(val, null, uSet, true, sortByElements);
			input += "</SELECT>";
		}
		sb.append("<TD valign=top class=input>" + input + "</TD>");
		return sb.toString();
	}

	/**
	 * Text-area columns (type 3) span the extra columns given by BugManager. Dates are formatted
	 * from epoch milliseconds, other values are escaped, and a type 8 value of "on" shows the
	 * checked label.
	 */
	public String getCustomRowReadonly(Request req, BugStruct bs, Integer fieldId, int row, String val, boolean hidden) {
		StringBuffer sb = new StringBuffer();
		int type = getType(fieldId);
		int colspan = 1;
		if (type == 3) {
			colspan = BugManager.getExtraSpan(req);
		}
		String origVal = val;
		if (val == null) {
			val = "";
		}
		if (type==5 && val.length() > 0) {
			UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
			Date date = new Date(new Long(val.toString()).longValue());
			val = ModifyBug.fixDate(date, up);
		} else {
			val = escapeHtml(val);
		}
		
		if (type==8) {
			String checked = "<SUB sCheckboxUnchecked>";
			if ("on".equals(val)) {
				checked = "<SUB sCheckboxChecked>";
			}
			val = checked;
		}
		
		String fieldName = customPrefix + "Row" + row + "Cell" + fieldId;
		String styleClass = NewBug.getFieldCSSClass(req, colspan, "in");
		sb.append("");
		sb.append("<TD class=fitlabel>" + mTitles.get(fieldId) + ":</TD>"
		+ "<TD valign=top class=" + styleClass + " colspan=" + colspan + ">"
		+ "<DIV name=" + fieldName + " id=" + fieldName + " class=in>" + val + "&nbsp;</DIV></TD>");
		return sb.toString();
	}
	
	/**
	 * Header cells come from the titles argument and are written only when there is at least one
	 * row. Body cells always walk columns 1 to mTitles.size().
	 */
	public String customQuickFormat(Hashtable titles, Request req, Object val, UserProfile up) {
		StringBuffer sb = new StringBuffer();
		Vector rows = getGeneralDataRowSets(val);
			sb.append("<FORCE_HTML>");
			sb.append("<table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; empty-cells: show;\">");
			if (titles != null && rows.size() > 0) {
				sb.append("<tr>");
				// Assumes the titles keys run without gaps from 1 up to titles.size().
				for(int t=1; t<= titles.size(); t++) {
					sb.append("<th>" + titles.get(new Integer(t)) + "</th>");
				}
				sb.append("</tr>");
			}
			
			for(int r=1; r<=rows.size(); r++) {
				Hashtable h = (Hashtable)rows.elementAt(r-1);
				sb.append("<tr>");
				for(int c=1; c<= mTitles.size(); c++) {
					// A missing cell is shown as an empty <td>.
					String cell = h.get("" + c) == null ? "" : (String)h.get("" + c);
					if (isDate(c) && cell.length() > 0) {
						Date date = new Date(new Long(cell.toString()).longValue());
						cell = ModifyBug.fixDateInput(date, up) + "&nbsp;";
					} else {
						cell = escapeHtml(cell);
					}
					sb.append("<td>" + cell + "</td>");
				}
				sb.append("</tr>");
			}
			sb.append("</table>");
			sb.append("</FORCE_HTML>");
			
		return sb.toString();
	}

	/**
	 * A missing cell yields "". A date column yields a Date, or null when the stored value is not
	 * a number.
	 */
	public Object getActionValue(Hashtable action, Integer field) {
		String val = (String) action.get("" + field);
		if (val == null) {
			return "";
		}
		if (isDate(field)) {
			try {
				return new Date(new Long(val.toString()).longValue());
			}
			catch (Exception ex) { return null; }
		}
		else {
			return val;
		}
	}
	
	/**
	 * Returns "" when either the map or the key is missing.
	 */
	public String getValOrBlank(Hashtable h, Object key) {
		if (h == null) { return ""; }
		Object val = h.get(key);
		if (val == null) { return ""; }
		return (String)val;
	}
	
	/**
	 * Renders the grid into a scratch buffer and appends it to out only when at least one row is
	 * visible. Exactly MAX_ITEMS rows are always emitted, with the ones not in use hidden by
	 * display:none.
	 */
	public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly,
			boolean newBug, boolean forFilter, Object val, int span,
			String fieldPrefix, UserProfile up, String bugInfo,
			WorkflowStruct wf, StringBuffer out, StringBuffer sbTextOnly) {

		StringBuffer sb = new StringBuffer(); // temporary buffer, only written out if a row is shown
		int count = 1;
		sb.append("<TD colspan=" + (BugManager.getExtraSpan(req) + 1) + "><P>\n");
		sb.append("<style type=\"text/css\">\n"
			+ "table." + customPrefix + " th { text-decoration: underline; text-align: left; white-space: nowrap;}\n"
			+ "table." + customPrefix + " td {text-align: left;}\n"
			+ "</style>");
		sb.append("<table class=" + customPrefix + " border=0 cellspacing=0 cellpadding=5 style=\"border: 1px solid black; width: 100%;\">\n");
		sb.append("<tr><th width=50></th><th width=40%>" + mTitles.get(LOBBYIST)
				+ "</th><th>" + mTitles.get(POSITION) + "</th><th>"
				+ mTitles.get(OFFICEHELD) + "</th><th>"
				+ mTitles.get(OFFICEHOLDER) + "</th><th>"
				+ mTitles.get(TIMESPENTLOBBYING) + "</th><th>" + "</tr>");

		Vector data = getGeneralDataRowSets(val);
		int lastVisibleRow=1;
		boolean exportToWord = (req.mCurrent.get("exportBugDetailsToWord") != null);

			// The hidden field named from mId carries the real row count, which can be 0.
			sb.append("<input type=hidden name=field" + userField.mId + " value=" + data.size()+ ">");
			// RowCount is at least 1 because an editable grid always shows its first row.
			sb.append("<input type=hidden id=" + customPrefix + "RowCount value=" + ((data.size() == 0) ? 1 : data.size()) + ">");
			sb.append("<input type=hidden id=" + customPrefix + "RowMax value=" + MAX_ITEMS + ">" );
			boolean empty = true;
			for (int r = 1; r <= MAX_ITEMS; r++) {
				Hashtable rowData = null;
				if (data != null && !data.isEmpty()) {
					try {
					// Asking for a row past the end throws, and the exception is caught so the row
					// is rendered empty.
					rowData = (Hashtable) data.elementAt(r - 1);
					} catch(Exception ex) { }
				}
				if (rowData==null) {
					rowData = new Hashtable();
				}
				// When read-only with no data, every row is hidden and empty stays true, so
				// nothing is written to out.
				if ((r <= 1 && !readonly) || !rowData.isEmpty()) { // show first row
																					// unless readonly and empty
					empty = false;
					String trClass = "";
					if (readonly) {
						// Alternates the row class: r = 1 gives (2 % 2) + 1 = 1, so "menurow1",
						// and r = 2 gives "menurow2".
						trClass = " class=menurow" + ((r + 1) % 2 + 1);
					}
					sb.append("<tr" + trClass + " id=" + customPrefix + "Row" + r + ">");
				} else {
					sb.append("<tr id=" + customPrefix + "Row" + r + " style=\"display: none;\">");					
				}
				if (readonly) {
					sb.append("<td>&nbsp;</td>");
					sb.append("<td><DIV name=" + customPrefix + "Row" + r + "Cell" + LOBBYIST + ">"
							+ escapeHtml(getValOrBlank(rowData,""+LOBBYIST))	+ "</DIV></td>\n");
					sb.append("<td><DIV name=" + customPrefix + "Row" + r + "Cell" + POSITION + ">"
							+ escapeHtml(getValOrBlank(rowData,""+POSITION)) + "</DIV></td>\n");
					sb.append("<td><DIV name=" + customPrefix + "Row" + r + "Cell" + OFFICEHELD + ">"
							+ escapeHtml(getValOrBlank(rowData,""+OFFICEHELD)) + "</DIV></td>\n");
					sb.append("<td><DIV name=" + customPrefix + "Row" + r + "Cell" + OFFICEHOLDER + ">"
							+ escapeHtml(getValOrBlank(rowData,""+OFFICEHOLDER)) + "</DIV></td>\n");
					sb.append("<td><DIV name=" + customPrefix + "Row" + r + "Cell" + TIMESPENTLOBBYING + ">"
							+ escapeHtml(getValOrBlank(rowData,""+TIMESPENTLOBBYING)) + "</DIV></td>\n");					
				} else {
					// The clear button passes the prefix, the column count (mTitles.size(), here
					// 5) and the row number.
					sb.append("<td><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" onclick=\"javascript:clearCustomRow('" 
							+ customPrefix + "'," + mTitles.size() + "," + r + ");\"></td>\n");
					sb.append(getCustomRow(req, bs, LOBBYIST, r, (String)rowData.get(""+LOBBYIST), newBug, false));
					sb.append(getCustomRow(req, bs, POSITION, r, (String)rowData.get(""+POSITION), newBug, false));
					sb.append(getCustomRow(req, bs, OFFICEHELD, r, (String)rowData.get(""+OFFICEHELD), newBug, false));
					sb.append(getCustomRow(req, bs, OFFICEHOLDER, r, (String)rowData.get(""+OFFICEHOLDER), newBug, false));
					sb.append(getCustomRow(req, bs, TIMESPENTLOBBYING, r, (String)rowData.get(""+TIMESPENTLOBBYING), newBug, false));
				}
				sb.append("</tr>");
			}

			// The separator and the Add button appear only on editable grids.
			if (!readonly) {
				String addPrompt = "";
				if (!readonly) {
					addPrompt = "<img style=\"cursor: pointer;\" id=" + customPrefix + "AddImage " +
								"src=\"<SUB REVISIONPREFIX>com/other/add.gif\" "
							+ "onclick=\"javascript:addCustomRow(\'" + customPrefix + "');\"> "
							+ "Add";
				}

				sb.append("<tr><td colspan=9><HR width=100%></td></tr>");
				sb.append("<tr id=corpLobbyistTotals><td>" + addPrompt
						+ "</td><td colspan=2>&nbsp;&nbsp;</td></tr>");

			}

			sb.append("</TABLE>\n");
			sb.append("</TD>\n");
			
			if(!empty) { // only write to original buffer if not empty
				out.append(sb.toString());
			}
	}
	
	/**
	 * Static cache shared by every instance, filled from the mTitles of whichever instance first
	 * calls innerTitles.
	 */
	public static Hashtable mInnerTitles = null;
	
	/**
	 * Maps each column number to its title with spaces turned into underscores; after the first
	 * call the cached table is returned unchanged.
	 */
	public Hashtable innerTitles() {
		if (mInnerTitles != null) {
			return mInnerTitles;
		}	
		mInnerTitles = new Hashtable();
		for(int c=1; c<= mTitles.size(); c++) {
			Integer i = new Integer(c);
			mInnerTitles.put(i, convertSpaces(""+mTitles.get(i)));
		}
		
		return mInnerTitles;
	}
	
	public boolean showSeparateFieldsForColumnPrefs() {
		return true;
	}
	
}
