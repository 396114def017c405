/*
 * Renders and filters a custom field holding a bug's list of numbered actions, each stored as a
 * Hashtable keyed by column-number strings "1" to "6" (action number, responsible person,
 * description, progress, due date, status). A column's code in TYPES steers every step: code 5
 * columns hold milliseconds and go through the user's date formats, code 2 columns use LIST_FIELDS
 * dropdowns, and other text is HTML-escaped. customFormatting builds the edit or read-only form
 * from getCustomRow and getCustomRowReadonly; customQuickFormat and customColumnValue build
 * summaries; getFilterRow builds filter inputs; and customBugPass tests a bug's rows against saved
 * filter values. All of these read the titles, filter names and Status options that setupTitles
 * fills.
 */
package selroria.custom.esab;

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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class EsabCustomUserField extends CustomUserField {

	/**
	 * Column ids 1 to 6 index TYPES and LIST_FIELDS, key mTitles and mFilterName, and, turned into
	 * strings, key each row's Hashtable.
	 */
	public static Integer ACTIONNUMBER = new Integer(1);
	public static Integer RESPONSIBLE = new Integer(2);
	public static Integer DESCRIPTION = new Integer(3);
	public static Integer PROGRESS = new Integer(4);
	public static Integer DUEDATE = new Integer(5);
	public static Integer STATUS = new Integer(6);
	/**
	 * Passed to the base class as rowMax and written to the page as the RowMax value.
	 */
	public static int MAX_ACTIONS = 30;

	// Field type of each column, indexed by column number
	public static int[] TYPES = { -1, 4, 1,
			3, 3, 5, 2
			};

	/**
	 * Options are stored with each label as both key and value, so a saved Status cell holds the
	 * label text itself.
	 */
	public static String[] STATUS_OPTIONS = { "Open", "Closed" };

	/**
	 * Sized like TYPES so it can be indexed by column id; only the STATUS slot is filled, by
	 * setupTitles, so Status dropdowns need that method to have run.
	 */
	public static DropdownHashtable[] LIST_FIELDS = new DropdownHashtable[TYPES.length];

	/**
	 * Static, so the first instance to call innerTitles builds it from its own mTitles and every
	 * later instance gets that same table.
	 */
	public static Hashtable mInnerTitles = null;

	/**
	 * Fills the display titles and the filter-name keys under which filter values are looked up in
	 * customBugPass and getFilterRow.
	 */
	@Override
	public void setupTitles() {
		mTitles.put(ACTIONNUMBER, "Action Number");
		mTitles.put(RESPONSIBLE, "Responsible Person");
		mTitles.put(DESCRIPTION, "Description");
		mTitles.put(PROGRESS, "Progress");
		mTitles.put(DUEDATE, "Due Date");
		mTitles.put(STATUS, "Status");
		mFilterName.put(ACTIONNUMBER, "ActionNumber");
		mFilterName.put(RESPONSIBLE, "ResponsiblePerson");
		mFilterName.put(DESCRIPTION, "Description");
		mFilterName.put(PROGRESS, "Progress");
		mFilterName.put(DUEDATE, "DueDate");
		mFilterName.put(STATUS, "Status");
		LIST_FIELDS[STATUS.intValue()] = populateOptions(STATUS_OPTIONS);
	}

	private static DropdownHashtable populateOptions(String[] options) {
		DropdownHashtable ret = new DropdownHashtable();
		for (int i = 0; i < options.length; i++)
			ret.put(options[i], options[i]);
		// Uses LOAD sort order, so the dropdown keeps the array order: Open, then Closed.
		ret.setSortOrder(DropdownHashtable.LOAD);
		return ret;
	}

	/**
	 * Ampersand is replaced first, so the entities added for the other characters are not escaped
	 * a second time.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * Keeps the UserField as me because its mId names filter keys and form fields throughout.
	 */
	public EsabCustomUserField(UserField uf) {
		super(uf, "esabAction");
		me = uf;
		rowMax = MAX_ACTIONS;
	}

	@Override
	public String customQuickFormat(Request req, Object val, UserProfile up) {
		return customQuickFormat(mTitles, req, val, up);
	}

	/**
	 * Code 5 marks a date column; in TYPES only DUEDATE (5) has it.
	 */
	public boolean isDate(int col) {
		return TYPES[col] == 5;
	}

	public int getType(Integer field) {
		return TYPES[field.intValue()];
	}

	/**
	 * Runs on a submitted cell; for a non-empty date column it re-reads the posted form field
	 * customPrefix + "Row" + row + "Cell" + col and stores the date as a millisecond string.
	 */
	@Override
	public String cellAdjustments(Request req, int col, String str, int row)
			throws Exception {
		if (isDate(col) && str.length() > 0) {
			UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
			java.util.Date date = null;
			date = SubmitBug.getDate(req, customPrefix + "Row" + row + "Cell"
					+ col, "" + mTitles.get(new Integer(col)), up, "");
			// If the entry cannot be read as a date, the typed text is kept unchanged.
			if (date != null)
				str = "" + date.getTime();
		}

		return str;
	}

	/**
	 * The action-number column never counts as data, and neither does any column with a dropdown
	 * (Status), so a row holding only a status and a number is not treated as filled in.
	 */
	@Override
	public boolean checkForData(int col, String str) {
		if (col == ACTIONNUMBER.intValue())
			return false;
		else if (LIST_FIELDS[col] == null && str.length() > 0)
			return true;
		return false;
	}

	/**
	 * Passes when every filtered column is matched by at least one row; different columns may be
	 * matched by different rows. For example, with filters Status=Open and Description containing
	 * "pump", a bug whose row 1 is Open and row 2 mentions Pump passes. A bug with no rows fails
	 * whenever any column is filtered.
	 */
	@Override
	public boolean customBugPass(Request req, Object bsValObj,
			FilterStruct fs, BugStruct bs) {
		// The saved filter values for this field, keyed by the filter names from setupTitles plus
		// suffixes such as _Op, _2, _2Op and _AndOr.
		Hashtable cusHash = (Hashtable) (fs.mUserFields.get(me.mId
				+ "_CustomUF"));
		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
		Vector data = getGeneralDataRowSets(bsValObj);
		Vector matchFields = new Vector();
		int f = 0;
		// Only columns with a saved value take part; an unfiltered column never blocks a match.
		for (f = 1; f < TYPES.length; f++) {
			if (cusHash.get(mFilterName.get(new Integer(f))) != null)
				matchFields.add("" + f);
		}
		// Matched columns are collected here and taken out of matchFields only before the next row
		// or at the end, so the inner loop never edits the list it is walking.
		Vector removeFields = new Vector();

		// Get timezone from date format
		SimpleDateFormat sdf = ModifyBug.getShortDateFormat(fs.mUserProfile);
		TimeZone tz = null;
		if (sdf != null)
			tz = sdf.getTimeZone();
		else
			tz = ModifyBug.getTimeZone(null);

		int r, i;

		for (r = 0; r < data.size(); r++) {
			Hashtable rowData = (Hashtable) data.elementAt(r);
			if (!removeFields.isEmpty()) {
				matchFields.removeAll(removeFields);
				removeFields.clear();
			}
			for (i = 0; i < matchFields.size(); i++) {
				f = Integer.parseInt((String) matchFields.elementAt(i));
				String fname = (String) mFilterName.get(new Integer(f));
				// An operator key means a range-style search with up to two operands joined by
				// and/or.
				if (cusHash.get(fname + "_Op") != null) {
					//// We have to do an advanced search on this guy
					String val1 = (String) cusHash.get(fname);
					String val2 = (String) cusHash.get(fname + "_2");
					if (val1 == null || val1.length() == 0)
						continue;
					if (val2 == null)
						val2 = "";

					// Only the first operator is required; if op2 or andOr fail to parse they stay
					// -1 and the comparison goes on.
					int op = -1, op2 = -1, andOr = -1;
					try {
						op = Integer.parseInt((String) cusHash.get(fname
								+ "_Op"));
						op2 = Integer.parseInt((String) cusHash.get(fname
								+ "_2Op"));
						andOr = Integer.parseInt((String) cusHash.get(fname
								+ "_AndOr"));
					} catch (Exception e) {
						if (op == -1)
							continue;
					}

					// Row dates are stored in milliseconds; each operand is read first as
					// milliseconds, then as relative-date text for the user's profile.
					if (TYPES[f] == 5) {
						RelativeDate field1 = null;
						RelativeDate field2 = null;
						Date val = null;

						try {
							val = new Date(new Long(rowData.get("" + f)
									.toString()).longValue());
						} catch (Exception e) {
						}

						// If the first operand cannot be built as a date, this column is skipped
						// for this row.
						try {
							try {
								field1 = new RelativeDate(Long
										.parseLong(val1));
							} catch (Exception e) {
								field1 = new RelativeDate(up, val1);
							}
							try {
								field2 = new RelativeDate(Long
										.parseLong(val2));
							} catch (Exception e) {
								field2 = new RelativeDate(up, val2);
							}
						} catch (Exception e) {
							if (field1 == null)
								continue;
						}
						// A row with no readable date is skipped for this column; later rows may
						// still match.
						if (field1 != null && val == null)
							continue;
						// Both calls get the same arguments; only the result of the second decides
						// whether the column matched.
						FilterStruct.checkDate(up, field1, field2, op, op2,
								andOr, val, tz);
						if (FilterStruct.checkDate(up, field1, field2, op,
								op2, andOr, val, tz))
							removeFields.addElement("" + f);
					} else if (TYPES[f] == 4
							|| TYPES[f] == 12) {
						// A row value that is missing or not numeric skips the column for this row
						// rather than failing it.
						Double field1 = null;
						Double field2 = null;
						double val = -1;
						try {
							val = (new Double(rowData.get("" + f)
									.toString())).doubleValue();
						} catch (Exception e) {
							continue;
						}
						// A bad second operand leaves field2 null; the comparison still runs with
						// the first.
						try {
							field1 = new Double(val1);
							field2 = new Double(val2);
						} catch (Exception e) {
							if (field1 == null)
								continue;
						}
						if (FilterStruct.complexFieldDoublePass(val, field1,
								op, field2, op2, andOr))
							removeFields.addElement("" + f);
						continue;
					}
				} else {
					// Text columns (codes 1 and 3) match when the row value contains the filter
					// text, ignoring case.
					if (TYPES[f] == 1
							|| TYPES[f] == 3) {
						String toMatch = "" + cusHash.get(fname);
						String val = (String) rowData.get("" + f);
						if (val != null
								&& (val.toUpperCase()).indexOf(toMatch
										.toUpperCase()) >= 0) {
							removeFields.addElement("" + f);
						}
						continue;
					} else {
						//// Exact match search
						Vector vals = null;
						// A multi-select filter keeps its choices in a Vector under the INTERNALV:
						// key; otherwise the single value is wrapped so one loop handles both.
						if (cusHash.containsKey("INTERNALV:" + fname)) {
							vals = (Vector) cusHash.get("INTERNALV:"
									+ fname);
						} else {
							vals = new Vector();
							vals.addElement(cusHash.get("" + fname));
						}
						boolean ret = false;
						String toMatch = (String) rowData.get("" + f);
						for (int d = 0; d < vals.size(); d++) {
							String val = (String) vals.elementAt(d);
							// For user-tag columns the CURRENT_USER token becomes the login of the
							// request building the filter, taken from
							// FilterStruct.reqGettingFilter first, else from req.
							if (TYPES[f] == 6
									&& val.equals("CURRENT_USER")) {
								if (FilterStruct.reqGettingFilter.get() != null)
									val = FilterStruct.reqGettingFilter.get()
											.getAttribute("login");
								else if (req != null)
									val = req.getAttribute("login");
							}

							// A row with no value in this column does not match.
							if (toMatch != null && toMatch.equals(val)) {
								ret = true;
								break;
							}
						}
						if (ret)
							removeFields.addElement("" + f);
					}
				}
			}
		}
		//// Final pass...if removeFields not empty at this point then we are
		//// failing and we know it
		if (!removeFields.isEmpty()) {
			// Applies removals from the last row, which the row loop has not yet done.
			matchFields.removeAll(removeFields);
			removeFields.clear();
		}
		if (matchFields.isEmpty())
			return true;
		return false;
	}

	@Override
	public String customColumnHeading(UserProfile up, int id) {
		return (String) mTitles.get(new Integer(id));
	}

	/**
	 * Returns one line per row, "[n] value<br>", where n is the stored action number or the
	 * 1-based row position when none is stored. For the action-number column the bracketed prefix
	 * is left out.
	 */
	@Override
	public String customColumnValue(Request req, Object val, int id,
			BugStruct bs) {
		Vector data = getGeneralDataRowSets(val);
		StringBuffer ret = new StringBuffer();
		Integer field = new Integer(id);
		for (int r = 1; r <= data.size(); r++) {
			Hashtable rowData = (Hashtable) data.elementAt(r - 1);
			String actionNum = (String) getActionValue(rowData, ACTIONNUMBER);
			if (actionNum == null)
				actionNum = "" + r;
			// For dates getActionValue gives a Date, null for bad text, or "" when empty; only a
			// real Date is formatted and the rest show as blank.
			Object s = getActionValue(rowData, field);
			if (isDate(id)) {
				UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
				s = (s instanceof Date) ? ModifyBug.fixDate((Date)s, up) : "";
			} else {
				s = escapeHtml("" + s);
			}
			String row = "[" + escapeHtml(actionNum) + "] ";
			if (field.equals(ACTIONNUMBER))
				row = "";
			ret.append(row + s + "<br>");
		}
		return ret.toString();
	}

	public String convertSpaces(String fieldName) {
		return CheckMailSearch.substitute(fieldName, " ", "_");
	}

	/**
	 * Builds one filter table row for a column; input names follow "mCustomUF" + me.mId + "_" +
	 * filter name, for example mCustomUF7_DueDate for field id 7.
	 */
	public void getFilterRow(Request req, StringBuffer sb, Integer field,
			Object filterVal) {
		sb.append("\n<tr id=\"customRow" + me.mId + "." + field + "\">");
		int type = getType(field);
		String fieldName = null;
		fieldName = (String) mFilterName.get(field);

		// Fill it up with the icons/values/etc
		Hashtable cusHash = null;
		// The cast fails on a non-Hashtable filter value and leaves cusHash null, which renders an
		// empty filter.
		try {
			cusHash = (Hashtable) filterVal;
		} catch (Exception ex) {
		}
		String icons = "";
		String toAdd = "";
		String internal = "mCustomUF" + me.mId + "_" + mFilterName.get(field);
		// Marks the saved operator as selected by putting "selected" under the option's name plus
		// value in req.mCurrent; with nothing saved, operator value 3 is preselected for both
		// operands.
		if (cusHash != null && cusHash.get("" + fieldName + "_Op") != null)
			req.mCurrent.put(internal + "_Op" + cusHash.get("" + fieldName + "_Op"), "selected");
		else
			req.mCurrent.put(internal + "_Op" + 3, "selected");

		if (cusHash != null && cusHash.get("" + fieldName + "_2Op") != null)
			req.mCurrent.put(internal + "_2Op" + cusHash.get("" + fieldName + "_2Op"), "selected");
		else
			req.mCurrent.put(internal + "_2Op" + 3, "selected");

		if (cusHash != null && cusHash.get("" + fieldName + "_AndOr") != null)
			req.mCurrent.put(internal + "_AndOr" + cusHash.get("" + fieldName + "_AndOr"), "selected");

		// Text columns get a single free-text box that is matched as a substring.
		if (type == 1 || type == 3) {
			String str = "";
			if (cusHash != null && cusHash.get("" + fieldName) != null)
				str = (String) cusHash.get("" + fieldName);
			icons += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sFullTextSearch>\" alt=\"<SUB sFullTextSearch>\" border=0>";
			toAdd = "<td class=input valign=top>" + 
					"<input name=\"" + internal + 
					"\" value=\"" + escapeHtml(str) + "\"></td>";
		} 
		else if (type == 5) {
			UserProfile up = (UserProfile) req.mLongTerm
					.get("userProfile");
			// Saved date operands are shown back as the relative formula when they have one,
			// otherwise formatted with the user's input date format.
			if (cusHash != null && cusHash.get("" + fieldName) != null) {
				// A profile for this context stands in when the request has none, so the date
				// parsing below still has one.
				if (up == null)
					up = new UserProfile(mContextId);
				RelativeDate rel1 = null;
				RelativeDate rel2 = null;
				try {
					try {
						rel1 = new RelativeDate(Long.parseLong(cusHash.get(
								"" + fieldName).toString()));
					} catch (Exception e) {
						rel1 = new RelativeDate(up, cusHash.get(
								"" + fieldName).toString());
					}

					try {
						rel2 = new RelativeDate(Long.parseLong(cusHash.get(
								"" + fieldName + "_2").toString()));
					} catch (Exception e) {
						rel2 = new RelativeDate(up, cusHash.get(
								"" + fieldName + "_2").toString());
					}
				} catch (Exception ex) {
				}
				SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);

				String val = "";
				// Shows an empty value when both parses of the first value failed and left
				// rel1 null.
				if (rel1 == null)
					val = "";
				else if (rel1.relFormula != null)
					val = (rel1.relFormula);
				else
					val = (sdf.format(rel1.getDate(up)));
				req.mCurrent.put(internal, val);
				// The second operand is shown only when it could be parsed.
				if (rel2 != null) {
					if (rel2.relFormula != null)
						val = (rel2.relFormula);
					else
						val = (sdf.format(rel2.getDate(up)));
					req.mCurrent.put(internal + "_2", val);
				}
			}
			icons += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form."
					+ internal + "','<SUB calendarDateFormat>');\">";

			// This hidden flag submits with the date inputs to mark them as relative-date capable.
			String dateTag = "<input type=hidden name=\""
					+ internal
					+ "_RelativeDate"
					+ "\" value=\"true\">";
			String calendarString = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form."
					+ internal + "_2','<SUB calendarDateFormat>');\">";
			String onblur1 = " onblur=\"javascript:checkDate(event,this);\"";
			String onblur2 = " onblur=\"javascript:checkDate(event,this);\"";

			toAdd = (getFilterOps(internal, onblur1, onblur2, calendarString, dateTag))
					+ "</SELECT>";
		} 
		else if (type == 4) {
			// Numeric columns echo the saved first and second operands into req.mCurrent for
			// getFilterOps to show.
			if (cusHash != null && cusHash.get("" + fieldName) != null)
				req.mCurrent.put(internal, cusHash.get("" + fieldName));
			if (cusHash != null && cusHash.get("" + fieldName + "_2") != null)
				req.mCurrent.put(internal + "_2", cusHash.get("" + fieldName + "_2"));
			toAdd = (getFilterOps(internal, "", "", "", "")) + "</tr>";
		} 
		else if (type == 2) {
			// Could be multi select
			icons += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sMultipleSelectNotes>\" alt=\"<SUB sMultipleSelectNotes>\" border=0>";
			// Status is the only code 2 column; its dropdown exists only after setupTitles has
			// run.
			DropdownHashtable dh = LIST_FIELDS[field.intValue()];
			String str = "";
			Vector vals = null;
			// Previously chosen values come as a Vector from the INTERNALV: key, or as a single
			// wrapped value, and are preselected.
			if (cusHash != null) {
				if (cusHash.containsKey("INTERNALV:" + fieldName))
					vals = (Vector) cusHash.get("INTERNALV:" + fieldName);
				else {
					vals = new Vector();
					vals.addElement(cusHash.get("" + fieldName));
				}
			}
			toAdd = "<td class=input valign=top><SELECT class=formInput NAME=\""
					+ internal
					+ "\" MULTIPLE SIZE=4>"
					+ dh.getDropdown("", vals, null) + "</SELECT></td>";
		} 
		else if (type == 8) {
			// CHECKBOX
			String val = "";
			String selectedNONE = "";
			String selectedON  = "";
			String selectedOFF = "";
			if (val == null || val.equals("")) {
				selectedNONE = "SELECTED";
			}
			else if (val.equals("on")) {
				selectedON = "SELECTED";
			}
			else {
				selectedOFF = "SELECTED";
			}
			toAdd = "<TD>" +
					"<select name=\"" + internal + "\">" +
					"<option value=\"\" "+selectedNONE+"></option>" +
					"<option value=on "+selectedON+"><SUB sCheckboxChecked>" +
					"<option value=off "+selectedOFF+"><SUB sCheckboxUnchecked>" +
					"</select></TD></TR>";
		}
		
		icons = "<td id=field" + mId + "Icons>" + icons + "</td>";
		icons = "<table align=right cellpadding=0 cellspacing=0><tr>" + icons + "</tr></table>";
		// The leading select offers the blank, non-blank and changed/unchanged tests and is named
		// mSp-field with the field id plus 100, then the column id.
		sb.append("<td valign=top width=\"10%\">"
				+ "<select name=mSp-field" + (100 + me.mId) + "." + field + "><option value=\"\"><option value=\"Null\" >Blank Value<option value=\"NotNull\" >Non Blank Value<option value=\"FieldChanged\" >Field Changed<option value=\"FieldUnchanged\" >Field Unchanged</select></td>"
				+ "<TD class=fitlabel>" + icons + mTitles.get(field) + ":</TD>" + toAdd);
		sb.append("</tr>");
	}

	/**
	 * Emits filter rows for all six columns in display order.
	 */
	@Override
	public void customForFilter(Request req, boolean readonly, boolean newBug,
			Object val, int span, String fieldPrefix, UserProfile up,
			String bugInfo, WorkflowStruct wf, StringBuffer sb,
			StringBuffer sbTextOnly) {
		getFilterRow(req, sb, ACTIONNUMBER, val);
		getFilterRow(req, sb, RESPONSIBLE, val);
		getFilterRow(req, sb, DESCRIPTION, val);
		getFilterRow(req, sb, PROGRESS, val);
		getFilterRow(req, sb, DUEDATE, val);
		getFilterRow(req, sb, STATUS, val);
	}

	public void customSetupFilterValues(Request req, Hashtable settings) {
		for (int i = 1; i < TYPES.length; i++) {
			if (settings.get("" + i) != null) {

			}
		}

	}

	public void customSetupFilterOps(Request req, Hashtable settings) {

	}

	@Override
	public String getFilterLabel(Request req, Integer index) {
		return (String) mTitles.get(index);
	}

	/**
	 * Renders one editable label-and-input pair for a cell; the input name customPrefix + "Row" +
	 * row + "Cell" + fieldId is the one cellAdjustments reads back.
	 */
	public String getCustomRow(Request req, BugStruct bs, Integer fieldId,
			int row, String val, boolean newBug, boolean hidden) {
		StringBuffer sb = new StringBuffer();
		int type = getType(fieldId);
		int colspan = 1;
		if (type == 3)
			colspan = BugManager.getExtraSpan(req);

		String origVal = val;

		// Change for the date
		if (val == null)
			val = "";
		// Stored dates are milliseconds; they are shown in the user's input date format followed
		// by &nbsp;, which is why date values skip escaping below.
		if (type == 5 && val.length() > 0) {
			UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
			java.util.Date date = new Date(new Long(val.toString())
					.longValue());
			val = ModifyBug.fixDateInput(date, up) + "&nbsp;";
		}
		String shownVal = (type == 5) ? val : escapeHtml(val);

		String fieldName = customPrefix + "Row" + row + "Cell" + fieldId;
		String input = "<INPUT class=formInput value=\"" + (shownVal == null ? "" : shownVal) 
				+ "\"NAME=\"" + fieldName 
				+ "\" ID=\"" + fieldName + "\">";
		String icons = "<table align=right id=" + fieldName + "Icons " 
				+ "cellpadding=0 cellspacing=0><tr><td>";

		// Code 3 columns (description, progress) become resizable text areas spanning the extra
		// columns.
		if (type == 3) {
			icons += "<img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" title=\"<SUB sExpCol>\" alt=\"<SUB sExpCol>\" border=0 onLoad=\"initTA('"
					+ fieldName
					+ "');\" "
					+ "onclick=\"expColTA(event,'"
					+ fieldName
					+ "');\">";
			input = "<TEXTAREA class=fullLine rows=5 onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" cols=\"<SUB TextAreaCols>\" NAME=\""
					+ fieldName
					+ "\" "
					+ "ID=\""
					+ fieldName
					+ "\">"
					+ (shownVal == null ? "" : shownVal) + "</textarea>";
		}
		
		if (type == 8) {
			String checked = "";
			if ("on".equals(val))
				checked = "checked";
			input = "<input type=checkbox  NAME=\"" + fieldName 
					+ "\" " + "ID=\""
					+ fieldName 
					+ "\" "
					+ checked 
					+ ">";
		}

		if (type == 5)
			icons += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form."
					+ fieldName
					+ "','<SUB calendarDateFormat>');\">";
		icons += "</td></tr></table>";

		// Dropdown columns replace the text input; the user-list type builds its choices from the
		// users in the session's groups.
		if (type == 2
				|| type == 6) {

			DropdownHashtable dh;

			//// User Tags
			if (type == 6) {
				dh = ContextManager.getConfigInfo(req).mUserTagsDropdownHashtable;

			} else
				dh = LIST_FIELDS[fieldId.intValue()];
			Vector groupNames = (Vector) req.mLongTerm.get("group");
			Vector groups = ContextManager.getBugManager(req).getGroups(
					groupNames);
			Vector uSet = null;

			boolean sortByElements = false;

			//// TODO: !!! Currently hardcoded type == 6.  Find appropriate
			//// style
			if (mType == USER_LIST_TYPE) {
				uSet = Group.getUserSetForGroups(groups, req);
				// Sorting by elements is turned on only when the showUserTagsFirst global property
				// is set.
				sortByElements = !(null == ContextManager.getGlobalProperties(
						mContextId).get("showUserTagsFirst"));
			}

			input = "<SELECT class=formInput NAME=\"" + fieldName
					+ "\" ID=\"" + fieldName + "\">";
			input += dh.getDropdown(val, null, uSet, true,
					sortByElements);
			input += "</SELECT>";
		}

		sb.append("<TD class=fitlabel>" + icons + (mTitles.get(fieldId)) + ":</TD>"
				+ "<TD valign=top class=input colspan=" + colspan + ">"
				+ input + "</TD>");
		return sb.toString();
	}

	/**
	 * Read-only twin of getCustomRow: the value goes in a DIV with the same name and id, dates use
	 * the user's display format, and checkboxes show checked or unchecked text.
	 */
	public String getCustomRowReadonly(Request req, BugStruct bs, Integer fieldId,
			int row, String val, boolean hidden) {
		StringBuffer sb = new StringBuffer();
		int type = getType(fieldId);
		int colspan = 1;
		if (type == 3)
			colspan = BugManager.getExtraSpan(req);

		String origVal = val;

		// Change for the date
		if (val == null)
			val = "";
		if (type == 5 && val.length() > 0) {
			UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
			java.util.Date date = new Date(new Long(val.toString())
					.longValue());
			val = ModifyBug.fixDate(date, up);
		}
		
		if (type == 8) {
			String checked = "<SUB sCheckboxUnchecked>";
			if ("on".equals(val))
				checked = "<SUB sCheckboxChecked>";
			val = checked;
		} else if (type != 5) {
			val = escapeHtml(val);
		}

		String fieldName = customPrefix + "Row" + row + "Cell" + fieldId;
		String styleClass = NewBug.getFieldCSSClass(req, colspan, "in");
		sb.append("");
		sb.append("<TD class=fitlabel>" + (mTitles.get(fieldId)) + ":</TD>"
				+ "<TD valign=top class=" + styleClass + " colspan=" + colspan
				+ ">" + "<DIV name=" + fieldName + " id=" + fieldName + " class=in>"
				+ val + "&nbsp;</DIV></TD>");
		return sb.toString();
	}

	/**
	 * Builds a bordered HTML table, wrapped in FORCE_HTML, with one column per title and one row
	 * per action; the header row is added only when there is at least one row.
	 */
	@Override
	public String customQuickFormat(Hashtable titles, Request req, Object val,
			UserProfile up) {
		StringBuffer sb = new StringBuffer();
		Vector rows = getGeneralDataRowSets(val);
		sb.append("<FORCE_HTML>"
						+ "<table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; "
						+ "empty-cells: show;\">");
		if (titles != null && rows.size() > 0) {
			sb.append("<tr>");
			for (int t = 1; t <= titles.size(); t++) {
				sb.append("<th>" + titles.get(new Integer(t)) + "</th>");
			}
			sb.append("</tr>");
		}

		for (int r = 1; r <= rows.size(); r++) {
			Hashtable h = (Hashtable) rows.elementAt(r - 1);
			sb.append("<tr>");
			for (int c = 1; c <= mTitles.size(); c++) {
				String cell = (h.get("" + c) == null ? "" : (String) h
						.get("" + c));
				// Date cells hold millisecond text and are shown in the user's input date format;
				// every other cell is escaped.
				if (isDate(c) && cell.length() > 0) {
					java.util.Date date = new Date(new Long(cell.toString())
							.longValue());
					cell = ModifyBug.fixDateInput(date, up) + "&nbsp;";
				} else {
					cell = escapeHtml(cell);
				}
				sb.append("<td>" + cell + "</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</table></FORCE_HTML>");
		return sb.toString();
	}

	/**
	 * Returns "" for a missing cell, a Date for a date column, null when the date text is not a
	 * number, and the raw string otherwise.
	 */
	public Object getActionValue(Hashtable action, Integer field) {
		String val = (String) action.get("" + field);
		if (val == null)
			return "";
		if (isDate(field)) {
			try {
				return new Date(new Long(val.toString()).longValue());
			} catch (Exception ex) {
				return null;
			}

		} else
			return val;
	}

	/**
	 * Writes one collapsible block per action, plus 15 hidden spare blocks for adding rows on the
	 * page. With 2 stored rows, r runs 1 to 17: rows 1 and 2 are shown, 3 to 17 are hidden, and
	 * RowCount is 2. With no rows, row 1 is still shown empty.
	 */
	@Override
	public void customFormatting(Request req, BugStruct bs, boolean mandatory,
			boolean readonly, boolean newBug, boolean forFilter, Object val,
			int span, String fieldPrefix, UserProfile up, String bugInfo,
			WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly) {

		sb.append("<TD colspan="+(BugManager.getExtraSpan(req)+1)+">\n");
		Vector data = getGeneralDataRowSets(val);
		int r, count = 1, lastVisibleRow = 1;

		boolean exportToWord = (req.mCurrent.get("exportBugDetailsToWord") != null);

		// Reading past the stored rows throws inside the try and leaves rowData null, which
		// becomes an empty row.
		for (r = 1; r <= data.size() + 15; r++) {
			Hashtable rowData = null;
			if (data != null && !data.isEmpty())
				try {
					rowData = (Hashtable) data.elementAt(r - 1);
				} catch (Exception ex) {
				}

			if (rowData == null)
				rowData = new Hashtable();

			boolean hidden = false, collapsed = false;
			// Row 1 always shows; later rows past the data are hidden, and a Word export stops at
			// the first of them so spares are not written.
			if (r > 1 && r > data.size()) {
				if (exportToWord) {
					break;
				}
				sb.append("<div id=" + customPrefix + "__" + bs.mUniqueProjectId + "Row" + r
								+ " style=\"display: none;\">");
				hidden = true;
			} else {
				sb.append("<div id=" + customPrefix + "__" + bs.mUniqueProjectId + "Row" + r + ">");
				lastVisibleRow = r;
				// Closed actions start collapsed, except in a Word export.
				if (!exportToWord && "Closed".equals(getActionValue(rowData, STATUS))) {
					collapsed = true;
				}
			}

			// Rows
			String closeButton = "";
			// Only editable views in a session with the ADMIN attribute get the row-clearing
			// button.
			if (!readonly && req.mLongTerm.get("ADMIN") != null)
				closeButton = "<td align=right><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" onclick=\"javascript:bill139ClearCustomRow('"
						+ customPrefix
						+ "__"
						+ bs.mUniqueProjectId
						+ "',"
						+ mTitles.size()
						+ ","
						+ r
						+ ","
						+ mName
						+ ");\"></td>";

			String toggleIcon = "minus", innerVisibility = "";
			if (collapsed) {
				toggleIcon = "plus";
				innerVisibility = "display: none; ";
			}

			// The header uses the stored action number, else the row position.
			String actionNum = (String) rowData.get("" + ACTIONNUMBER);
			if (actionNum == null)
				actionNum = "" + r;
			sb.append("<div style=\"margin: 10px 0px 0px;\"><table style=\"background-color: #606060; "
							+ "border: 1px solid black; width: 100%\">"
							+ "<tr>"
							+ "<td align=left style=\"color: #ffffff;\">");
			if (!exportToWord)
				sb.append("<IMG id="
						+ customPrefix
						+ "__"
						+ bs.mUniqueProjectId
						+ "Row"
						+ r
						+ "_toggle "
						+ "src=\"<SUB REVISIONPREFIX>com/other/"
						+ toggleIcon
						+ "_black.gif\" "
						+ "onclick=\"toggleBill139InnerSection('"
						+ customPrefix + "__" + bs.mUniqueProjectId + "Row" + r + "');\">");
			sb.append(" <b>Action "+escapeHtml(actionNum)+"</b>"
					+ "</td>"
					+ closeButton
					+ "</tr></table></div>"
					+ "<table id=" + customPrefix + "__" + bs.mUniqueProjectId
					+ "Row" + r
					+ "_INNER border=0 "
					+ "width=100% style=\"" + innerVisibility
					+ "border-bottom: 1px solid black; " + "border-right: 1px solid black; "
					+ "border-left: 1px solid black; " + "width: 100%;\">\n"
					+ "<tr>\n");
			
			if (readonly) {
				sb.append(getCustomRowReadonly(req, bs, ACTIONNUMBER, r,
						actionNum, hidden));
				sb.append(getCustomRowReadonly(req, bs, RESPONSIBLE, r,
						(String) rowData.get("" + RESPONSIBLE), hidden));
				sb.append("\n</tr><tr>\n");
				sb.append(getCustomRowReadonly(req, bs, DESCRIPTION, r,
						(String) rowData.get("" + DESCRIPTION), hidden));
				sb.append("\n</tr><tr>\n");
				sb.append(getCustomRowReadonly(req, bs, PROGRESS, r,
						(String) rowData.get("" + PROGRESS), hidden));
				sb.append("\n</tr><tr>\n");
				sb.append(getCustomRowReadonly(req, bs, DUEDATE, r,
						(String) rowData.get("" + DUEDATE), hidden));
				sb.append(getCustomRowReadonly(req, bs, STATUS, r,
						(String) rowData.get("" + STATUS), hidden));
				sb.append("\n</tr><tr>\n");
				sb.append("\n</tr></table></div>");
			} 
			else {
				sb.append(getCustomRowReadonly(req, bs, ACTIONNUMBER, r,
						actionNum, hidden));
				// The read-only DIV does not submit, so this hidden input carries the action
				// number with the row.
				sb.append("<input type=hidden name=" + customPrefix + "Row" + r
						+ "Cell" + ACTIONNUMBER + " value=\"" + escapeHtml(actionNum) + "\">");

				sb.append(getCustomRow(req, bs, RESPONSIBLE, r,
						(String) rowData.get("" + RESPONSIBLE), newBug, hidden));
				sb.append("\n</tr><tr>\n");
				sb.append(getCustomRow(req, bs, DESCRIPTION, r,
						(String) rowData.get("" + DESCRIPTION), newBug, hidden));
				sb.append("\n</tr><tr>\n");
				sb.append(getCustomRow(req, bs, PROGRESS, r,
						(String) rowData.get("" + PROGRESS), newBug, hidden));
				sb.append("\n</tr><tr>\n");
				sb.append(getCustomRow(req, bs, DUEDATE, r,
						(String) rowData.get("" + DUEDATE), newBug, hidden));
				sb.append(getCustomRow(req, bs, STATUS, r,
						(String) rowData.get("" + STATUS), newBug, hidden));
				sb.append("\n</tr><tr>\n");
				sb.append("\n</tr></table></div>");
			}
		}
		sb.append("<input type=hidden name=field" + me.mId + " value="
				+ 3 + ">");
		// Exposes the last visible row and the 30-row cap to the page under ids built from the
		// same prefix as the row blocks.
		sb.append("<input type=hidden id="
				+ customPrefix + "__" + bs.mUniqueProjectId
				+ "RowCount value=" + lastVisibleRow + ">");
		sb.append("<input type=hidden id="
				+ customPrefix + "__" + bs.mUniqueProjectId
				+ "RowMax value=" + MAX_ACTIONS + ">");
		String addPrompt = "";
		if (!readonly) {
			addPrompt = "<img id=" + customPrefix + "__" + bs.mUniqueProjectId + "AddImage src=\"<SUB REVISIONPREFIX>com/other/plus.gif\" "
					+ "onclick=\"javascript:bill139AddCustomRow('"
					+ customPrefix + "__" + bs.mUniqueProjectId
					+ "');\"><nobr> Add Action";
		}
		sb.append(addPrompt + "\n</TD>\n</TR>");
	}

	/**
	 * Caches the titles, passed through convertSpaces, under the same column ids.
	 */
	public Hashtable innerTitles(){
		if (null != mInnerTitles )
			return mInnerTitles;
		
		mInnerTitles = new Hashtable();
		for (int c = 1; c <= mTitles.size(); c++) {
			Integer i = new Integer(c);
			mInnerTitles.put(i, convertSpaces("" + mTitles.get(i)));
		}
		
		return mInnerTitles;
	}
	
	/**
	 * Tells the base class to offer each column separately in column preferences.
	 */
	@Override
	public boolean showSeparateFieldsForColumnPrefs(){
		return true;
	}
	
	UserField me;
}
