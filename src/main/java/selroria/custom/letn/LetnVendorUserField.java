/*
 * Stores and shows a multi-row record on each bug, where each row has a vendor picked from a list,
 * a registration number and an expiry date. setupTitles fills the titles, the filter keys and the
 * starting vendor list, so it must run before rendering or filtering. Edit, read-only, list-column
 * and quick-format output all read the same row hashtables, keyed by column id as a string.
 * customBugPass checks a bug's rows against a saved filter. The vendor list, its reload time and
 * the inner titles live in static fields, so every instance shares them.
 */
package selroria.custom.letn;

import com.other.BugManager;
import com.other.BugStruct;
import com.other.CheckMailSearch;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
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

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class LetnVendorUserField extends CustomUserField
		{
		/**
		 * Column ids 1 to 3. They are keys in mTitles and mFilterName, indexes into TYPES and
		 * LIST_FIELDS, and, as strings such as "1", keys in each row hashtable.
		 */
		public static Integer VENDOR = new Integer(1);
		public static Integer REGISTRATION = new Integer(2);
		public static Integer EXPIRY = new Integer(3);
		/**
		 * Passed to the superclass as rowMax and written into the hidden RowMax input read by the
		 * page script.
		 */
		public static int MAX_ACTIONS = 4;
		/**
		 * Indexed by column id, and slot 0 is only filler. The shown branches render code 2 as a
		 * dropdown list, 1 as free text and 5 as a date, so vendor, registration and expiry get
		 * those three kinds.
		 */
		public static int[] TYPES = new int[]{-1,2,1,5};

		/**
		 * Starting vendor choices, used until the vendors file is loaded by
		 * getDropdownHashtableForListField.
		 */
		public static String[] VENDOR_OPTIONS = new String[]{"Not set"};
		/**
		 * Static and indexed by column id, and only the VENDOR slot is ever filled. checkForData
		 * treats a null slot as a non-list column.
		 */
		public static DropdownHashtable[] LIST_FIELDS = new DropdownHashtable[TYPES.length];
		/**
		 * Built once by innerTitles and then reused by every instance.
		 */
		public static Hashtable mInnerTitles = null;
		/**
		 * Starts at -1, so the first check of an existing vendors file always counts as newer and
		 * loads it.
		 */
		public static long mVendorListLastUpdated = -1;
		public static final String VENDORSFILE="vendors.cfg";

		/**
		 * Each call resets the vendor slot to the starting list, so a list loaded earlier from the
		 * file is replaced until the file is read again.
		 */
		public void setupTitles()
			{
			mTitles.put(VENDOR, "Vendor");			
			mTitles.put(REGISTRATION, "Registration Number");			
			mTitles.put(EXPIRY, "Expiry Date");			
			
			mFilterName.put(VENDOR,"Vendor");			
			mFilterName.put(REGISTRATION,"RegistrationNumber");			
			mFilterName.put(EXPIRY,"ExpiryDate");			
			LIST_FIELDS[VENDOR.intValue()] = populateOptions(VENDOR_OPTIONS);
			}

		/**
		 * Each option is both key and value, sorted by key. For example {"Not set"} gives a
		 * one-entry dropdown.
		 */
		private static DropdownHashtable populateOptions(String[] options)
			{
			DropdownHashtable ret = new DropdownHashtable();
			for (int i=0;i<options.length;i++)
				{
				ret.put(options[i],options[i]);
				}
		    ret.setSortOrder(DropdownHashtable.KEY);
			return ret;
			}

		/**
		 * Sets "letnVendor" as the field prefix in the superclass and caps the rows at
		 * MAX_ACTIONS.
		 */
		public LetnVendorUserField(UserField uf)
			{
			super(uf,"letnVendor");
			me = uf;
			rowMax = MAX_ACTIONS;
			}

		/**
		 * The wrapped field definition; its mId builds the filter hashtable key, the form input
		 * names and the special-filter select name.
		 */
		UserField me;

		public String customQuickFormat(Request req, Object val, UserProfile up)
			{
			// Uses this field's own titles as the header row of the quick-format table.
			return customQuickFormat(mTitles,req,val,up);
			}

		public boolean isDate(int col)
			{
			// Ids past the end of TYPES are not dates. Only id 3 maps to code 5, so only EXPIRY is
			// a date.
			if (col >= TYPES.length)
				return false;
			return (TYPES[col] == 5);
			}

		public int getType(Integer field)
			{
			// The field must be 0 to 3; any other id throws ArrayIndexOutOfBoundsException.
			return TYPES[field.intValue()];
			}

		// date cells are stored as milliseconds
		public String cellAdjustments(Request req, int col, String str, int row) throws Exception
			{
			// Reads the posted date through the same input name that getCustomRow writes (prefix +
			// "Row" + row + "Cell" + col) and stores it as epoch milliseconds. If
			// SubmitBug.getDate returns null, the typed text is kept as it is.
			if (isDate(col) && str.length() > 0)
				{
				UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
				Date date = SubmitBug.getDate(req, customPrefix+"Row"+row+"Cell"+col, ""+mTitles.get(new Integer(col)), up, "");
				if (date != null)
					str = ""+date.getTime();
				}
			return str;
			}

		// only non-list columns with content count as data
		public boolean checkForData(int col, String str)
			{
			// After setupTitles only the vendor slot is non-null, so registration and expiry text
			// count as data but a vendor choice alone does not.
			if (LIST_FIELDS[col] == null && str.length() > 0)
				return true;
			return false;
			}

		/**
		 * A column set in the filter is satisfied when any one row matches it, and the bug passes
		 * only when every set column is satisfied. The rows need not be the same: row 1 with
		 * vendor A and row 2 with registration 123 together pass a filter on both.
		 */
		public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs)
			{
			Hashtable cusHash = (Hashtable) fs.mUserFields.get(me.mId+"_CustomUF");
			UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
			Vector data = getGeneralDataRowSets(bsValObj);
			// columns set in the filter; each is dropped once some row matches it
			Vector matchFields = new Vector();
			// Starts at 1 to skip the filler slot 0; a column takes part only if its filter key
			// has a value.
			for (int f=1;f<TYPES.length;f++)
				{
				if (cusHash.get(mFilterName.get(new Integer(f))) != null)
					matchFields.add(""+f);
				}
			Vector removeFields = new Vector();
			// Date comparisons use the time zone of the filter owner's short date format, or the
			// default from ModifyBug when there is no format.
			SimpleDateFormat sdf = ModifyBug.getShortDateFormat(fs.mUserProfile);
			TimeZone tz = null;
			if (sdf != null)
				tz = sdf.getTimeZone();
			else
				tz = ModifyBug.getTimeZone(null);
			for (int r=0;r<data.size();r++)
				{
				Hashtable rowData = (Hashtable) data.elementAt(r);
				// Columns satisfied by an earlier row are dropped before the next row is tested,
				// so each one is matched at most once. The same drop is repeated after the loop
				// for the last row.
				if (!removeFields.isEmpty())
					{
					matchFields.removeAll(removeFields);
					removeFields.clear();
					}
				for (int i=0;i<matchFields.size();i++)
					{
					int f = Integer.parseInt((String) matchFields.elementAt(i));
					String fname = (String) mFilterName.get(new Integer(f));
					// A saved operator means a range-style comparison, used for dates and numbers.
					// Without one, list columns need an exact match and text columns a substring
					// match.
					if (cusHash.get(fname+"_Op") != null)
						{
						String val1 = (String) cusHash.get(fname);
						String val2 = (String) cusHash.get(fname+"_2");
						if (val1 != null && val1.length() != 0)
							{
							if (val2 == null) val2 = "";
							int op = -1;
							int op2 = -1;
							int andOr = -1;
							// If the first operator does not parse, this column is skipped for
							// this row. If only op2 or andOr fails, they stay -1 and the check
							// still runs.
							try
								{
								op = Integer.parseInt((String) cusHash.get(fname+"_Op"));
								op2 = Integer.parseInt((String) cusHash.get(fname+"_2Op"));
								andOr = Integer.parseInt((String) cusHash.get(fname+"_AndOr"));
								}
							catch (Exception e)
								{
								if (op == -1) continue;
								}
							if (TYPES[f] == 5)
								{
								RelativeDate field1 = null;
								RelativeDate field2 = null;
								Date val = null;
								try
									{
									// The cell holds epoch milliseconds as text; a missing or
									// non-numeric cell leaves val null.
									val = new Date(new Long(rowData.get(""+f).toString()).longValue());
									}
								catch (Exception e) { }
								try
									{
									// Each filter bound is first read as milliseconds and
									// otherwise as the user's date text or a relative formula
									// through RelativeDate(up, text). If the first bound cannot be
									// built, the column is skipped for this row.
									try
										{
										field1 = new RelativeDate(Long.parseLong(val1));
										}
									catch (Exception e)
										{
										field1 = new RelativeDate(up, val1);
										}
									try
										{
										field2 = new RelativeDate(Long.parseLong(val2));
										}
									catch (Exception e)
										{
										field2 = new RelativeDate(up, val2);
										}
									}
								catch (Exception e)
									{
									if (field1 == null) continue;
									}
								// If the row has no readable expiry date while the filter gives
								// one, this row does not match and the remaining rows are still
								// checked.
								if (field1 != null && val == null)
									continue;
								// A true result marks the column satisfied; it is then removed
								// before the next row.
								if (FilterStruct.checkDate(up, field1, field2, op, op2, andOr, val, tz))
									removeFields.addElement(""+f);
								}
							else if (TYPES[f] == 4 || TYPES[f] == 12)
								{
								Double field1 = null;
								Double field2 = null;
								double val = -1.0;
								try
									{
									val = new Double(rowData.get(""+f).toString()).doubleValue();
									}
								catch (Exception e)
									{
									continue;
									}
								try
									{
									field1 = new Double(val1);
									field2 = new Double(val2);
									}
								catch (Exception e)
									{
									if (field1 == null) continue;
									}
								if (FilterStruct.complexFieldDoublePass(val, field1, op, field2, op2, andOr))
									removeFields.addElement(""+f);
								}
							}
						}
					else
						{
						if (TYPES[f] != 1 && TYPES[f] != 3)
							{
							Vector vals = null;
							// A multi-select filter keeps its choices as a Vector under
							// "INTERNALV:" plus the filter name. Otherwise the single saved value
							// is wrapped in a one-element Vector.
							if (cusHash.containsKey("INTERNALV:"+fname))
								vals = (Vector) cusHash.get("INTERNALV:"+fname);
							else
								{
								vals = new Vector();
								vals.addElement(cusHash.get(""+fname));
								}
							boolean ret = false;
							String toMatch = (String) rowData.get(""+f);
							for (int d=0;d<vals.size();d++)
								{
								String val = (String) vals.elementAt(d);
								// For user-list columns, CURRENT_USER is replaced by the login of
								// the request building the filter, or else of the current request.
								if (TYPES[f] == 6 && val.equals("CURRENT_USER"))
									{
									if (FilterStruct.reqGettingFilter.get() != null)
										val = FilterStruct.reqGettingFilter.get().getAttribute("login");
									else if (req != null)
										val = req.getAttribute("login");
									}
								// Any one equal choice satisfies the column, so the search stops
								// at the first hit.
								if (toMatch != null && toMatch.equals(val))
									{
									ret = true;
									break;
									}
								}
							if (ret)
								removeFields.addElement(""+f);
							continue;
							}
						// Text columns match case-insensitively on a substring: a filter of "ab"
						// matches a cell "XABY".
						String toMatch = ""+cusHash.get(fname);
						String val = (String) rowData.get(""+f);
						if (val != null && val.toUpperCase().indexOf(toMatch.toUpperCase()) >= 0)
							removeFields.addElement(""+f);
						}
					}
				}
			if (!removeFields.isEmpty())
				{
				matchFields.removeAll(removeFields);
				removeFields.clear();
				}
			// With no filtered columns the bug passes. With filtered columns but no rows, nothing
			// is ever removed and the bug fails.
			if (matchFields.isEmpty())
				return true;
			return false;
			}

		public String customColumnHeading(UserProfile up, int id)
			{
			return (String) mTitles.get(new Integer(id));
			}

		/**
		 * Writes one line per row, numbered from 1, such as "[1] Acme<br>[2] Beta<br>". Dates are
		 * formatted for the user and other values are HTML-escaped.
		 */
		public String customColumnValue(Request req, Object val, int id, BugStruct bs)
			{
			Vector data = getGeneralDataRowSets(val);
			StringBuffer ret = new StringBuffer();
			Integer field = new Integer(id);
			for (int r=1;r<=data.size();r++)
				{
				Hashtable rowData = (Hashtable) data.elementAt(r-1);
				Object s = getActionValue(rowData, field);
				if (isDate(id) && s instanceof Date)
					{
					UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
					s = ModifyBug.fixDate((Date) s, up);
					}
				else
					s = escapeHtml(""+s);
				String row = "["+r+"] ";
				ret.append(row+s+"<br>");
				}
			return ret.toString();
			}

		public String convertSpaces(String fieldName)
			{
			// Replaces spaces with underscores, so "Expiry Date" becomes "Expiry_Date".
			return CheckMailSearch.substitute(fieldName," ","_"); 
			}

		private static String escapeHtml(String s)
			{
			// A null input gives "". Only < > & " and ' are replaced, so "a<b" becomes "a&lt;b".
			if (s == null)
				return "";
			StringBuffer out = new StringBuffer(s.length());
			for (int i=0;i<s.length();i++)
				{
				char c = s.charAt(i);
				switch (c)
					{
					case '<': out.append("&lt;"); break;
					case '>': out.append("&gt;"); break;
					case '&': out.append("&amp;"); break;
					case '"': out.append("&quot;"); break;
					case '\'': out.append("&#39;"); break;
					default: out.append(c);
					}
				}
			return out.toString();
			}

		/**
		 * Writes one filter table row for one column. Saved operator, bound and choice values are
		 * passed to the page by putting entries into req.mCurrent.
		 */
		public void getFilterRow(Request req, StringBuffer sb, Integer field, Object filterVal)
			{
			sb.append("\n<tr id=\"customRow"+me.mId+"."+field+"\">");
			int type = getType(field);
			String fieldName = (String) mFilterName.get(field); //"cusHash" key for the field
			Hashtable cusHash = null;  // the user filter fields stored as a hashtable
			try
				{
				// A filterVal that is not a Hashtable leaves cusHash null, so the row shows
				// default operators and empty inputs.
				cusHash = (Hashtable) filterVal;
				}
			catch (Exception ex) { }

			String icons = "";
			String toAdd = "";


			// Form name for this column's filter inputs. For example, field id 7 with EXPIRY gives
			// "mCustomUF7_ExpiryDate", and the bounds and operators add suffixes such as "_2" and
			// "_Op".
			String internal = "mCustomUF"+me.mId+"_"+mFilterName.get(field);
			// Marks the saved operator option as selected, such as key "<internal>_Op2" with value
			// "selected". Operator 3 is chosen when none is saved, and the and/or choice gets no
			// default.
			if (cusHash != null && (cusHash.get(""+fieldName+"_Op")) != null)
				req.mCurrent.put(internal+"_Op"+cusHash.get(""+fieldName+"_Op"),"selected");
			else
				req.mCurrent.put(internal+"_Op"+3,"selected");
			if (cusHash != null && (cusHash.get(""+fieldName+"_2Op")) != null)
				req.mCurrent.put(internal+"_2Op"+cusHash.get(""+fieldName+"_2Op"),"selected");
			else
				req.mCurrent.put(internal+"_2Op"+3,"selected");
			if (cusHash != null && (cusHash.get(""+fieldName+"_AndOr")) != null)
				req.mCurrent.put(internal+"_AndOr"+cusHash.get(""+fieldName+"_AndOr"),"selected");
			// free text fields
			if (type == 1 || type == 3)
				{
				String str = "";
				if (cusHash != null)
					{
					if (cusHash.get(""+fieldName) != null)
						str = (String) cusHash.get(""+fieldName);
					}
				icons += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sFullTextSearch>\" alt=\"<SUB sFullTextSearch>\" border=0>";
				toAdd = "<td class=input valign=top><input name=\""+internal+"\" value=\""+escapeHtml(str)+"\"></td>";
				}
			else if (type == 5)
				{
				UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
				// Restores saved bounds into the two date inputs. A relative formula is shown as
				// typed, and a fixed date is formatted in the user's input format.
				if (cusHash != null && cusHash.get(""+fieldName) != null)
					{
					// Without a session profile, a fresh profile for this context is used to parse
					// and format the dates.
					if (up == null) up = new UserProfile(mContextId);
					RelativeDate rel1 = null;
					RelativeDate rel2 = null;
					try
						{
						try
							{
							rel1 = new RelativeDate(Long.parseLong(cusHash.get(""+fieldName).toString()));
							}
						catch (Exception e1)
							{
							rel1 = new RelativeDate(up, cusHash.get(""+fieldName).toString());
							}
						try
							{
							rel2 = new RelativeDate(Long.parseLong(cusHash.get(""+fieldName+"_2").toString()));
							}
						catch (Exception e2)
							{
							rel2 = new RelativeDate(up, cusHash.get(""+fieldName+"_2").toString());
							}
						}
					catch (Exception ex) { }
					SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
					String val = "";
					// If the second bound fails to parse, rel2 stays null and only the first input
					// is filled.
					if (rel1 == null)
						val = "";
					else if (rel1.relFormula != null)
						val = rel1.relFormula;
					else
						val = sdf.format(rel1.getDate(up));
					req.mCurrent.put(internal,val);
					if (rel2 != null)
						{
						if (rel2.relFormula != null)
							val = rel2.relFormula;
						else
							val = sdf.format(rel2.getDate(up));
						req.mCurrent.put(internal+"_2",val);
						}
					}
				icons += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form."+internal+"','<SUB calendarDateFormat>');\">";
				// The hidden flag tells the form handling that these inputs may hold relative
				// dates.
				String dateTag = "<input type=hidden name=\""+internal+"_RelativeDate\" value=\"true\">";
				String calendarString = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form."+internal+"_2','<SUB calendarDateFormat>');\">";
				String onblur1 = " onblur=\"javascript:checkDate(event,this);\"";
				String onblur2 = " onblur=\"javascript:checkDate(event,this);\"";
				// getFilterOps builds the operator selects and both bound inputs; the second
				// calendar icon targets the "_2" input.
				toAdd = getFilterOps(internal, onblur1, onblur2, calendarString, dateTag)+"</SELECT>";
				}
			else if (type == 4)
				{
				// Numeric bounds are passed back as saved, under the same names as the date
				// bounds.
				if (cusHash != null && cusHash.get(""+fieldName) != null)
					req.mCurrent.put(internal,cusHash.get(""+fieldName));
				if (cusHash != null && cusHash.get(""+fieldName+"_2") != null)
					req.mCurrent.put(internal+"_2",cusHash.get(""+fieldName+"_2"));
				toAdd += getFilterOps(internal, "", "", "", "")+"</tr>";
				}
			else if (type == 2)
				{
				icons += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sMultipleSelectNotes>\" alt=\"<SUB sMultipleSelectNotes>\" border=0>";
				// The vendor choices come from the vendors file, reloaded when it has changed.
				// Saved choices, single or multiple, are preselected in a four-line multi-select.
				DropdownHashtable dh = getDropdownHashtableForListField(field);
				String str = "";
				Vector vals = null;
				if (cusHash != null)
					{
					if (cusHash.containsKey("INTERNALV:"+fieldName))
						vals = (Vector) cusHash.get("INTERNALV:"+fieldName);
					else
						{
						vals = new Vector();
						vals.addElement(cusHash.get(""+fieldName));
						}
					}
				toAdd = "<td class=input valign=top><SELECT class=formInput NAME=\""+internal+"\" MULTIPLE SIZE=4>"+dh.getDropdown("",vals,null)+"</SELECT></td>";
				}
			else if (type == 8)
				{
				String val = "";
										 
				String selectedNONE = "";
				String selectedON = "";
				String selectedOFF = "";
				if (val == null || val.equals(""))
					selectedNONE = "SELECTED";
				else if (val.equals("on"))
					selectedON = "SELECTED";
				else
					selectedOFF = "SELECTED";

				toAdd = "<TD>"+"<select name=\""+internal+"\">"+
						"<option value=\"\" "+selectedNONE+"></option>"+
						"<option value=on "+selectedON+"><SUB sCheckboxChecked>"+
						"<option value=off "+selectedOFF+"><SUB sCheckboxUnchecked>"+
						"</select></TD></TR>";
				}
			// Icons sit in their own right-aligned table inside the label cell.
			icons = "<td id=field"+mId+"Icons>"+icons+"</td>";
			icons = "<table align=right cellpadding=0 cellspacing=0><tr>"+icons+"</tr></table>";
			// The leading select offers blank, non-blank, changed and unchanged checks. Its name
			// is offset by 100, so field id 5 and column 1 give "mSp-field105.1".
			sb.append("<td valign=top width=\"10%\"><select name=mSp-field" + (100 + me.mId) + "." + field + "><option value=\"\"><option value=\"Null\" >Blank Value<option value=\"NotNull\" >Non Blank Value<option value=\"FieldChanged\" >Field Changed<option value=\"FieldUnchanged\" >Field Unchanged</select></td><TD class=fitlabel>"+icons+mTitles.get(field)+":</TD>"+toAdd);
			sb.append("</tr>");
			}

		public void customForFilter(Request req, boolean readonly, boolean newBug, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
			{
			// One filter row per column, in column order.
			getFilterRow(req, sb, VENDOR, val);
			getFilterRow(req, sb, REGISTRATION, val);
			getFilterRow(req, sb, EXPIRY, val);
			}

		public void customSetupFilterValues(Request req, Hashtable settings)
			{
			for (int i=1;i<TYPES.length;i++)
				{
				if (settings.get(""+i) != null)
					{
					}
				}
			}


		public void customSetupFilterOps(Request req, Hashtable settings)
			{
			}

		public String getFilterLabel(Request req, Integer index)
			{
			return (String) mTitles.get(index);
			}

		/**
		 * Reloads the vendors upload file only when its modification time is newer than the last
		 * load. Each line becomes both key and value, sorted by key. The same file is read
		 * whatever fieldId is given, and the result is stored in that slot.
		 */
		public DropdownHashtable getDropdownHashtableForListField(Integer fieldId)
			{ 
			File f = BugManager.getUploadFile(VENDORSFILE);
			// If the file does not exist, the list already held is returned unchanged.
			if (f.exists() && f.lastModified() > mVendorListLastUpdated)
				{
				try 
					{
	       		 	// The time is recorded before reading, so if the read fails the same file is
	       		 	// not retried until it changes again. The error goes to ExceptionHandler and
	       		 	// the old list is kept.
	       		 	mVendorListLastUpdated = f.lastModified(); 
					DataInputStream dis = new DataInputStream(new FileInputStream(f));
					String line;
					DropdownHashtable ret = new DropdownHashtable();
					while ((line = dis.readLine()) != null)
						{
						ret.put(line,line);
						}
					dis.close();
    				ret.setSortOrder(DropdownHashtable.KEY);
					LIST_FIELDS[fieldId.intValue()] = ret;
					}
				 catch (Exception ex)
					{
					ExceptionHandler.handleException(ex);
					}
				}
			return LIST_FIELDS[fieldId.intValue()];
			}

		public String getCustomRow(Request req, BugStruct bs, Integer fieldId, int row, String val, boolean newBug, boolean hidden)
			{
			StringBuffer sb = new StringBuffer();
			int type = getType(fieldId);
			int colspan = 1;
			// Free-text areas (code 3) span the extra columns of the bug form.
			if (type == 3)
				colspan = BugManager.getExtraSpan(req);
			String origVal = val;
			if (val == null) val = "";
			// A stored date is milliseconds and is shown in the user's input format followed by
			// &nbsp;. Such a value is not HTML-escaped, while all others are.
			if (type == 5 && val.length() > 0)
				{
				UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
				Date date = new Date(new Long(val.toString()).longValue());
				val = ModifyBug.fixDateInput(date,up)+"&nbsp;";
				}
			String shown = (type == 5) ? val : escapeHtml(val);
			String fieldName = customPrefix+"Row"+row+"Cell"+fieldId;
			String input = "<INPUT class=formInput value=\""+(shown == null ? "" : shown)+"\"NAME=\""+fieldName+"\" ID=\""+fieldName+"\">";
			String icons = "<table align=right id="+fieldName+"Icons cellpadding=0 cellspacing=0><tr><td>";
			if (type == 3)
				{
				icons += "<img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" title=\"<SUB sExpCol>\" alt=\"<SUB sExpCol>\" border=0 onLoad=\"initTA('"+fieldName+"');\" "+
								"onclick=\"expColTA(event,'"+fieldName+"');\">";
				input = "<TEXTAREA class=fullLine rows=5 onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" cols=\"<SUB TextAreaCols>\" NAME=\""+fieldName+"\" ID=\""+fieldName+"\">"+
						(shown==null?"":shown)+"</textarea>";
				}
			if (type == 8)
				{
				String checked = "";
				if ("on".equals(val)) checked = "checked";
				input = "<input type=checkbox  NAME=\""+fieldName+"\" ID=\""+fieldName+"\" "+checked+">";
				}
			if (type == 5)
				icons += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form."+fieldName+"','<SUB calendarDateFormat>');\">";
			icons+="</td></tr></table>";
			
			
			// List columns become a single select with the current value preselected. User-list
			// columns (code 6) use the context's user tags, limited to the user's groups when the
			// field is a user-list type.
			if (type == 2 || type == 6)
				{
				DropdownHashtable dh;
				if (type == 6)
					{
					dh = ContextManager.getConfigInfo(req).mUserTagsDropdownHashtable;
					}
				else
					dh = getDropdownHashtableForListField(fieldId);
				
				Vector groupNames = (Vector) req.mLongTerm.get("group");
				Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
				Vector uSet = null;
                boolean sortByElements = false;
                if (mType == USER_LIST_TYPE)
                    {
                    uSet=Group.getUserSetForGroups(groups, req);
                    sortByElements = ContextManager.getGlobalProperties(mContextId).get("showUserTagsFirst") != null;
                    }
				input = "<SELECT class=formInput NAME=\""+fieldName+"\" ID=\""+fieldName+"\">";
				input+=dh.getDropdown(val, null, uSet, true, sortByElements);
				input+="</SELECT>";
				
				}
			
			sb.append("<TD class=fitlabel>"+icons+mTitles.get(fieldId)+":</TD><TD valign=top class=input colspan="+colspan+">"+input+"</TD>");
			return sb.toString();
			}

		public String getCustomRowReadonly(Request req, BugStruct bs, Integer fieldId, int row, String val, boolean hidden)
			{
			StringBuffer sb = new StringBuffer();
			int type = getType(fieldId);
			int colspan = 1;
			if (type == 3)
				colspan = BugManager.getExtraSpan(req);
			String origVal = val;
			if (val == null) val = "";
			if (type != 5 && type != 8)
				val = escapeHtml(val);
			// Runs after the escape step, which has skipped dates, so a stored millisecond value
			// is parsed as a plain number.
			if (type == 5 && val.length() > 0)
				{
				UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
				Date date = new Date(new Long(val.toString()).longValue());
				val = ModifyBug.fixDate(date,up);
				}
			if (type == 8)
				{
				String checked = "<SUB sCheckboxUnchecked>";
				if ("on".equals(val)) checked = "<SUB sCheckboxChecked>";
				val = checked;
				}
			String fieldName = customPrefix+"Row"+row+"Cell"+fieldId;
			String styleClass = NewBug.getFieldCSSClass(req,colspan,"in");
			sb.append("");
			sb.append("<TD class=fitlabel>"+mTitles.get(fieldId)+":</TD><TD valign=top class="+styleClass+" colspan="+colspan+">"+
					  "<DIV name="+fieldName+" id="+fieldName+" class=in>"+val+"&nbsp;</DIV></TD>");
			return sb.toString();
			}

		public String customQuickFormat(Hashtable titles, Request req, Object val, UserProfile up)
			{
			StringBuffer sb = new StringBuffer();
			Vector rows = getGeneralDataRowSets(val); // just uses the local action rows
			sb.append("<FORCE_HTML><table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; empty-cells: show;\">");
			if (titles != null && rows.size() > 0)
				{
				sb.append("<tr>");
				for (int t=1;t<=titles.size();t++)
					{
					sb.append("<th>"+titles.get(new Integer(t))+"</th>");
					}
				sb.append("</tr>");
				}
			for (int r=1;r<=rows.size();r++)
				{
				Hashtable h = (Hashtable) rows.elementAt(r-1);
				sb.append("<tr>");
				for (int c=1;c<=mTitles.size();c++)
					{
					String cell = h.get(""+c) == null ? "" : (String) h.get(""+c);
					// Stored milliseconds are turned into the user's input date format; every
					// other cell is escaped.
					if (isDate(c) && cell.length() > 0)
						{
						Date date = new Date(new Long(cell.toString()).longValue());
						cell = ModifyBug.fixDateInput(date,up)+"&nbsp;";
						}
					else
						cell = escapeHtml(cell);
					sb.append("<td>"+cell+"</td>");
					}
				sb.append("</tr>");
				}
			sb.append("</table></FORCE_HTML>");
			return sb.toString();
			}


		// returns the cell value; date columns come back as a Date
		public Object getActionValue(Hashtable action, Integer field)
			{
			// Gives "" for a missing cell, a Date for a readable date cell, and null for a date
			// cell that is not a number.
			String val = (String) action.get(""+field);
			if (val == null)
				return "";
			if (isDate(field))
				{
				try
					{
					return new Date(new Long(val.toString()).longValue());
					}
				catch (Exception ex)
					{
					return null;
					}
				}
			return val;
			}

		// adds the output of the custom field
		public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
			{
			// In read-only mode with no rows, nothing is written.
			Vector data = getGeneralDataRowSets(val);
			if (data.isEmpty() && readonly)
				return;
			sb.append("<TD colspan="+(BugManager.getExtraSpan(req)+1)+">\n");
			int count = 1;
			int lastVisibleRow=1;

			boolean exportToWord = req.mCurrent.get("exportBugDetailsToWord") != null;
			// Renders the stored rows plus 15 spare hidden rows that the add button can reveal.
			// With 2 stored rows, rows 1 and 2 are shown and rows 3 to 17 are hidden; with none,
			// row 1 is shown empty.
			for (int r=1;r<=data.size()+15;r++)
				{
				Hashtable rowData = null;
				if (data != null && !data.isEmpty())
					{
					// Past the stored rows elementAt throws, and the catch leaves rowData null, so
					// spare rows render empty.
					try
						{
						rowData = (Hashtable) data.elementAt(r-1);
						}
					catch (Exception ex) { }
					}
				if (rowData == null) rowData = new Hashtable();

				boolean hidden = false;
				boolean collapsed = false;

				// Row 1 is always shown, even with no data. lastVisibleRow ends as the last row
				// shown, which is written to RowCount below.
				if (r > 1 && r > data.size())
					{
					// hidden spare rows are left out when exporting
					if (exportToWord) break;

					sb.append("<div id="+customPrefix+"__"+bs.mUniqueProjectId+"Row"+r+" style=\"display: none;\">");
					hidden = true;
					}
				else
					{
					sb.append("<div id="+customPrefix+"__"+bs.mUniqueProjectId+"Row"+r+">");
					lastVisibleRow = r;
					}

				String closeButton = "";
				// The clear button appears only when editing and when the session has the ADMIN
				// entry.
				if (!readonly && req.mLongTerm.get("ADMIN") != null)
					{
					closeButton = "<td align=right><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" onclick=\"javascript:bill139ClearCustomRow('"
						+customPrefix+"__"+bs.mUniqueProjectId+"',"+mTitles.size()+","+r+","+mName+");\"></td>";
					}
				// toggle mechanisms for separate action sections UI
				String toggleIcon = "minus";
				String innerVisibility = "";
				if (collapsed)
					{
					toggleIcon = "plus";
					innerVisibility = "display: none; ";
					}
				String actionNum = ""+r;

				// each row gets its own header bar and inner table
				sb.append("<div style=\"margin: 10px 0px 0px;\"><table style=\"background-color: #606060; border: 1px solid black; width: 100%\"><tr><td align=left style=\"color: #ffffff;\">");
				if (!exportToWord)
					{
					sb.append("<IMG id="+customPrefix+"__"+bs.mUniqueProjectId+"Row"+r+
						"_toggle src=\"<SUB REVISIONPREFIX>com/other/"+toggleIcon+
						"_black.gif\" onclick=\"toggleBill139InnerSection('"+customPrefix+
						"__"+bs.mUniqueProjectId+"Row"+r+"');\">");
					}
				sb.append(" <b>Vendor "+actionNum+"</b></td>"+closeButton+"</tr></table></div>");
	
				sb.append("<table id="+customPrefix+"__"+bs.mUniqueProjectId+"Row"+r+
						"_INNER border=0 width=100% style=\""+innerVisibility+
						"border-bottom: 1px solid black; border-right: 1px solid black; border-left: 1px solid black; width: 100%;"
						+"\">\n<tr>\n");
				// Vendor and registration share one table row and the expiry date gets its own.
				// Each call adds a label cell and a value cell.
				if (readonly)
					{
					sb.append(getCustomRowReadonly(req,bs,VENDOR,r,(String) rowData.get(""+VENDOR), hidden));
					sb.append(getCustomRowReadonly(req,bs,REGISTRATION,r,(String) rowData.get(""+REGISTRATION), hidden));
					sb.append("\n</tr><tr>\n");
					sb.append(getCustomRowReadonly(req,bs,EXPIRY,r,(String) rowData.get(""+EXPIRY), hidden));
					sb.append("\n</tr><tr>\n");
					sb.append("\n</tr></table></div>");
					}
				else
					{
					sb.append(getCustomRow(req,bs,VENDOR,r,(String) rowData.get(""+VENDOR),newBug, hidden));
					sb.append(getCustomRow(req,bs,REGISTRATION,r,(String) rowData.get(""+REGISTRATION),newBug, hidden));
					sb.append("\n</tr><tr>\n");
					sb.append(getCustomRow(req,bs,EXPIRY,r,(String) rowData.get(""+EXPIRY),newBug, hidden));
					sb.append("\n</tr><tr>\n");
					sb.append("\n</tr></table></div>");
					}
				}
			// The hidden inputs give the page script the field marker, the number of shown rows
			// and the row cap.
			sb.append("<input type=hidden name=field"+me.mId+" value=3>");
			sb.append("<input type=hidden id="+customPrefix+"__"+bs.mUniqueProjectId+"RowCount value="+lastVisibleRow+">");
			sb.append("<input type=hidden id="+customPrefix+"__"+bs.mUniqueProjectId+"RowMax value="+MAX_ACTIONS+">");
			
			String addPrompt = "";
			if (!readonly)
				{
				addPrompt = "<img id="+customPrefix+"__"+bs.mUniqueProjectId+"AddImage src=\"<SUB REVISIONPREFIX>com/other/plus.gif\" onclick=\"javascript:bill139AddCustomRow('"+customPrefix+"__"+bs.mUniqueProjectId+"');\"><nobr> Add Vendor";
				}
			
			sb.append(addPrompt+"\n</TD>\n</TR>");
			}

		public Hashtable innerTitles()
			{
			// Built from mTitles on the first call with spaces made underscores, then reused.
			// Later changes to mTitles are not reflected.
			if (mInnerTitles != null)
				return mInnerTitles;
			mInnerTitles = new Hashtable();
			for (int c=1;c<=mTitles.size();c++)
				{
				Integer i = new Integer(c);
				mInnerTitles.put(i,convertSpaces(""+mTitles.get(i)));
				}
			return mInnerTitles;
			}

		public boolean showSeparateFieldsForColumnPrefs()
			{
			return true;
			}
		}
