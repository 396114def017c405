/*
 * Provides a repeating two-column field: a category picked from a fixed dropdown and a free-text
 * description. Values are stored as a vector of row hashtables keyed by column number as a string
 * ("1", "2"). customFormatting draws the edit or read-only grid of up to MAX_ITEMS rows and builds
 * each editable cell through getCustomRow. customColumnValue and customQuickFormat render the same
 * rows for list columns and compact tables. Filtering has two halves: getFilterRow and
 * customForFilter write the filter form, and customBugPass tests a bug's stored rows against the
 * filter hashtable built from that form. setupTitles fills the titles, filter names and category
 * dropdown that every later lookup indexes into.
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
 * Column numbers 1 and 2 index TYPES, LIST_FIELDS, mTitles and mFilterName alike, so a new column
 * has to be added to all of them together.
 */
public class SubjectMatterCustomUserField extends CustomUserField
	{
	
	/**
	 * Column key for the category: an Integer in the title maps, and the string "1" in row data
	 * and in filter-hashtable lookups.
	 */
	public static Integer CATEGORIES = new Integer(1);
	public static Integer DESCRIPTION = new Integer(2);

	/**
	 * Upper bound on rows: customFormatting writes exactly this many table rows, hiding the unused
	 * ones, and the constructor copies it to rowMax.
	 */
	public static int MAX_ITEMS = 30;
	
	/**
	 * Formats numeric column values, e.g. 1234.5 becomes "$1,234.50"; only used for columns whose
	 * TYPES entry is 4.
	 */
	public static final DecimalFormat CURRENCY_FORMAT = new DecimalFormat("$#,##0.00");
	
	/**
	 * Type code per column number, with index 0 unused: column 1 is 2 (dropdown) and column 2 is 3
	 * (multi-line text). The other codes tested in this class are 1 text, 4 number, 5 date, 6 user
	 * dropdown, 8 on/off and 12 (numeric in filters). With these values isDate and isNumber are
	 * false for both columns.
	 */
	public static int [] TYPES = {-1, 2, 3};

	// For dropdowns, the title string below and the key must match for the optional stored values to be sensible
	public static String [] CATEGORIES_OPTIONS = 
		{"Policies or Program",
		 "Regulation",
		 "Legislative Proposal, Bill or Resolution",
		 "Grant, Contribution or Other Financial Benefit "};
	
	/**
	 * One dropdown per column number, sized like TYPES; setupTitles fills only index 1, so
	 * checkForData treats column 2 as plain text.
	 */
	public static DropdownHashtable [] LIST_FIELDS = new DropdownHashtable[TYPES.length];//[3]
	
	/**
	 * Static cache for innerTitles, shared by every instance and built once from the titles of
	 * whichever instance calls first.
	 */
	public static Hashtable mInnerTitles = null;

	/**
	 * Wrapped field whose mId is built into form names, row ids and the filter-hashtable key.
	 */
	UserField me;

	/**
	 * Each column gets the same text as display title and filter name, so filter hashtable keys
	 * start with "Categories" or "Description".
	 */
	public void setupTitles()
		{
		mTitles.put(CATEGORIES, "Categories");
		mTitles.put(DESCRIPTION, "Description");
		
		mFilterName.put(CATEGORIES, "Categories");
		mFilterName.put(DESCRIPTION, "Description");

		LIST_FIELDS[CATEGORIES.intValue()] = populateOptions(CATEGORIES_OPTIONS);
		}
	
	/**
	 * Maps each option to itself, so the stored value equals the displayed text; a duplicate
	 * option collapses into one entry.
	 */
	private static DropdownHashtable populateOptions (String [] options)
		{
		DropdownHashtable ret = new DropdownHashtable();
		for (int i=0; i < options.length; i++)
			{
			ret.put(options[i], options[i]);
			}
		ret.setSortOrder(DropdownHashtable.LOAD);
		return ret;
		}

	/**
	 * Keeps the wrapped UserField for its id and caps the row count at MAX_ITEMS.
	 */
	public SubjectMatterCustomUserField(UserField uf)
		{
		super(uf, "subjectMatter");
		me = uf;
		rowMax = MAX_ITEMS;
		}

	/**
	 * Uses this field's own titles as the table header.
	 */
	public String customQuickFormat(Request req, Object val, UserProfile up)
		{
		return customQuickFormat(mTitles, req, val, up);
		}

	/**
	 * Valid columns are 0 to 2; a larger index throws ArrayIndexOutOfBoundsException.
	 */
	public boolean isDate(int col)
		{
		return TYPES[col] == 5;
		}

	public boolean isNumber(int col)
		{
		return TYPES[col] == 4;
		}
	
	public int getType (Integer field)
		{
		return TYPES[field.intValue()];
		}
	
	/* (non-Javadoc)
	 * @see com.other.CustomUserField#cellAdjustments(com.other.Request, int, java.lang.String, int)
	 */
	public String cellAdjustments(Request req, int col, String str, int row) throws Exception
		{
		// For date columns, the text is reparsed from the request parameter named
		// customPrefix+"Row"+row+"Cell"+col, the name getCustomRow gives the input. It is replaced
		// by its epoch milliseconds. If parsing yields null, the typed text is kept.
		if (isDate(col) && str.length() > 0)
			{
			UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
			Date date = SubmitBug.getDate(req, customPrefix+"Row"+row+"Cell"+col, ""+mTitles.get(new Integer(col)), up, "");	
			if (date != null)
				str = ""+date.getTime();
			}
		return str;
		}

	/**
	 * True only for non-empty text in a column without a dropdown: column 2 with "abc" gives true,
	 * while column 1 gives false even when a category is chosen.
	 */
	public boolean checkForData(int col, String str)
		{
		// Dropdowns are stored as null, so there will be no data but there will be a value
		if (LIST_FIELDS[col] == null && str.length() > 0)
			return true;
		else
			return false;
		}
	
	/* (non-Javadoc)
	 * @see com.other.CustomUserField#customBugPass(com.other.Request, java.lang.Object, com.other.FilterStruct, com.other.BugStruct)
	 */
	@Override
	public boolean customBugPass(com.other.Request req, Object bsValObj,
			FilterStruct fs, com.other.BugStruct bs)
		{
		// The filter keeps this field's settings under mId+"_CustomUF", keyed by filter name plus
		// the suffixes _Op, _2Op, _AndOr, _2 and the INTERNALV: prefix.
		Hashtable cusHash = (Hashtable)fs.mUserFields.get(me.mId+"_CustomUF");
		Vector data = getGeneralDataRowSets(bsValObj);
		// Get fields we need to match for this filter
		Vector matchFields = new Vector();
		// Only columns with a value in the filter become requirements; if none do, nothing is ever
		// matched and the bug passes.
		for (int f=1; f < TYPES.length; f++)
			{
			if (cusHash.get(mFilterName.get(new Integer(f))) != null)
				matchFields.add(""+f);
			}
		// removeFields gathers columns satisfied by the current row, and they are pruned before
		// the next row, so later rows test only unmatched columns. Requirements may therefore be
		// met by different rows: with Categories "Regulation" and Description "road", row 1 can
		// satisfy the first and row 2 the second.
		Vector removeFields = new Vector();
		// Date info
		SimpleDateFormat sdf = ModifyBug.getShortDateFormat(fs.mUserProfile);
		TimeZone tz = null;
		if (sdf != null)
			tz = sdf.getTimeZone();
		else
			tz = ModifyBug.getTimeZone(null);
		// Go through data to find record
		for (int r=0; r < data.size(); r++)
			{
			Hashtable rowData = (Hashtable)data.elementAt(r);
			if (!removeFields.isEmpty())
				{
				matchFields.removeAll(removeFields);
				removeFields.clear();
				}
			for (int i=0; i < matchFields.size(); i++)
				{
				int f = Integer.parseInt((String)matchFields.elementAt(i));
				String fname = (String) mFilterName.get(new Integer(f));
				// A column with an operator is judged as a date range (type 5) or a number range
				// (type 4 or 12); for any other type this branch marks nothing.
				if (cusHash.get(fname+"_Op") != null)
					{
					
					String val1 = (String)cusHash.get(fname);
					String val2 = (String)cusHash.get(fname+"_2");
					// Without a first bound the column is skipped for this row and stays required.
					if (val1 == null || val1.length() == 0)
						continue;
					else
						{
						if (val2 == null)
							val2 = "";
						}
					// A missing or non-numeric second operator or and/or code stays -1, and
					// evaluation goes on as long as the first operator parsed. For example, _Op
					// "2" with no _2Op gives op 2, op2 -1 and andOr -1.
					int op=-1, op2=-1, andOr=-1;
					try {
						op = Integer.parseInt((String)cusHash.get(fname+"_Op"));
						op2 = Integer.parseInt((String)cusHash.get(fname+"_2Op"));
						andOr = Integer.parseInt((String)cusHash.get(fname+"_AndOr"));
						} catch (Exception e) {if (op == -1) continue;}
	
					UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
					if (TYPES[f] == 5)
						{
						RelativeDate field1 = null;
						RelativeDate field2 = null;
                        Date val = null;
                        
                        try {
                            // Row dates are epoch-millisecond text; a missing or unparsable value
                            // leaves val null, which fails the row once a first bound exists.
                            val = new Date(new Long(rowData.get(""+f).toString()).longValue());
                            } catch (Exception e) {}
                        
                        try
                            {
                            // Each bound is read first as epoch milliseconds, then as text
                            // interpreted by RelativeDate with the user profile; if the first
                            // bound cannot be built, the column is skipped for this row.
                            try {
                                field1 = new RelativeDate(Long.parseLong(val1));
                                } catch (Exception e) {field1 = new RelativeDate(up, val1);}
                                
                            try {
                                field2 =  new RelativeDate(Long.parseLong(val2));
                                } catch (Exception e) {field2 =  new RelativeDate(up, val2);}
                            }
                            catch (Exception e)
                            {if (field1 == null) continue;}
                        
                        // a row without a date value cannot pass a date filter
                        if (field1 != null && val == null)
                            {
                            return false;
                            }
                            
                        FilterStruct.checkDate(up, field1, field2, op, op2, andOr, val, tz);  
                        if (FilterStruct.checkDate(up, field1, field2, op, op2, andOr, val, tz))
                            removeFields.addElement(""+f);
                        }
					else if (TYPES[f] == 4 || TYPES[f] == 12)
						{
                            Double field1 = null;
                            Double field2 = null;
                            
                            double val = -1;
                            
                            try {
                                // A row without a parsable number skips the column. Unparsable
                                // bounds skip it only when the first bound failed; otherwise
                                // field2 stays null.
                                val = new Double(rowData.get(""+f).toString()).doubleValue();
                                } catch (Exception e) {continue;}
                                
                            try
                                {
                                field1 = new Double(val1);
                                field2 = new Double(val2);
                                }
                            catch (Exception e)
                                {if (field1 == null) continue;}
                                 
                            // complexFieldDoublePass applies both operators and the and/or code;
                            // passing marks the column satisfied.
                            if (FilterStruct.complexFieldDoublePass(val, field1, op, field2, op2, andOr))
                                 removeFields.addElement(""+f);
						}
					}
				else
					{
					// Text fields pass when the value contains the filter text
					if (TYPES[f] == 1 || TYPES[f] == 3)
						{
						// Text columns (type 1 or 3) match by case-insensitive substring, so
						// "road" matches "Road Safety Act"; rows lacking the column are skipped.
						String toMatch = ""+cusHash.get(fname);
						String val = (String) rowData.get(""+f);
						if (val == null)
							continue;
						if (val.toUpperCase().indexOf(toMatch.toUpperCase()) >= 0)
							{
							removeFields.addElement(""+f);
							}
						}
					else
						{
						String val;
						Vector vals =null;
						
						// Multi-select filters keep their choices as a Vector under
						// "INTERNALV:"+name; a single value is wrapped in a one-element Vector, so
						// both cases share the loop below.
						if (cusHash.containsKey("INTERNALV:"+fname))
						    {
						    vals = (Vector)cusHash.get("INTERNALV:"+fname);
						    }
						else
						    {
						    vals = new Vector();
						    vals.addElement(cusHash.get(""+fname));
						    }
						
						boolean ret = false;
						
						String toMatch = (String) rowData.get(""+f);
						if (toMatch == null)
							continue;
						for (int d=0; d < vals.size(); d++)
						    {
						    val = (String)vals.elementAt(d);
						    // For type 6 the token CURRENT_USER becomes the login of the request
						    // that is building the filter, falling back to the current request.
						    if (TYPES[f] == 6 && val.equals("CURRENT_USER"))
						        {
						        // if this is set and the reqGettingFilter is available.
						        if (FilterStruct.reqGettingFilter.get() != null)
		                            {
		                            val = FilterStruct.reqGettingFilter.get().getAttribute("login");
		                            }
		                        else if (req != null)
		                            {
		                            val = req.getAttribute("login");
		                            }
						        }
						    
						    // Exact, case-sensitive match against any chosen value; a row without
						    // the column was skipped above.
						    if (toMatch.equals(val))
						        {
						        ret = true;
						        break;
						        }
						    }
	
						if (ret)
						    {
						    removeFields.addElement(""+f);
						    }
						}
					}
				}
			}
		// Prunes columns matched by the last row, which the prune at the top of the loop never
		// reaches.
		if (!removeFields.isEmpty())
			{
			matchFields.removeAll(removeFields);
			removeFields.clear();
			}
		// Passes only when every required column found at least one matching row.
		if (matchFields.isEmpty())
			return true;
		else
			return false;
		}

	/**
	 * Returns null for an id with no title.
	 */
	public String customColumnHeading (UserProfile up, int id)
		{
		return (String)mTitles.get(new Integer(id));
		}
	
	public String customColumnValue(Request req, Object val, int id, BugStruct bs)
		{
		// Produces one line per stored row, each followed by <br>; rows "Regulation" and "Policies
		// or Program" give "Regulation<br>Policies or Program<br>".
		Vector data = getGeneralDataRowSets(val);
		StringBuffer ret =  new StringBuffer();
		Integer field = new Integer(id);
		for (int r=1; r <= data.size(); r++)
			{
			Hashtable rowData = (Hashtable)data.elementAt(r-1);
			String actionNum = ""+(r);
			Object s = getActionValue(rowData, field);
			if (isDate(id))
				{
				UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
				s = ModifyBug.fixDate((Date)s, up);
				} 
			if (isNumber(id))
				{
				// A missing or non-numeric value keeps d at 0.0 and prints as "$0.00".
				double d = 0.0;
				try {
				d = Double.parseDouble((String)s);
					} catch (Exception ex) {}				
				s = CURRENCY_FORMAT.format(d);
				}
			else if (!isDate(id))
				{
				// Escaped so that <, &, and quotes in stored text display literally.
				s = escapeHtml(s == null ? null : s.toString());
				}
			String row = "["+actionNum+"] ";
			ret.append(s+"<br>");
			}
		return ret.toString();
		}
	
	public String convertSpaces(String fieldName)
		{
		// Replaces every space with an underscore, e.g. "Subject Matter" becomes "Subject_Matter".
		return CheckMailSearch.substitute(fieldName, " ", "_");
		}

    /**
     * Creates the HTML for a proper filter row. Adds to arguments so can be used in both the regular filter and the quick filter
     * @param req Request object
     * @param sb StringBuffer that will be appended to with the select row
     * @param field the custom field field index number
     * @param filterVal The filter information that we should fill the row out with
     */
    public void getFilterRow (Request req, StringBuffer sb, Integer field, Object filterVal)
        {
        // The row id joins field id and column, e.g. customRow7.1 for mId 7 and Categories.
        sb.append("\n<tr id=\"customRow"+me.mId+"."+field+"\">");

        int type = getType(field);
        String fieldName = (String)mFilterName.get(field);

        Hashtable cusHash = null;
        try {
            cusHash = (Hashtable)filterVal;
            }
        catch (Exception ex)
            {
            }

        String icons = "";
        String toAdd = "";
        // Base name for this column's inputs, e.g. "mCustomUF7_Categories". A stored _Op of "2"
        // marks key mCustomUF7_Categories_Op2 as selected in req.mCurrent; without one, option 3
        // is marked.
        String internal = "mCustomUF" + me.mId +"_"+mFilterName.get(field);
        
        //these operators are set for every type but only used by the number and date filters
        if (cusHash != null && cusHash.get(""+fieldName+"_Op") != null)
            req.mCurrent.put(internal+"_Op"+cusHash.get(""+fieldName+"_Op"), "selected");
        else
            req.mCurrent.put(internal+"_Op"+3, "selected");
        if (cusHash != null && cusHash.get(""+fieldName+"_2Op") != null)
            req.mCurrent.put(internal+"_2Op"+cusHash.get(""+fieldName+"_2Op"), "selected");
        else
            req.mCurrent.put(internal+"_2Op"+3, "selected");
        // The and/or choice has no default, so nothing is marked when the filter lacks it.
        if (cusHash != null && cusHash.get(""+fieldName+"_AndOr") != null)
            req.mCurrent.put(internal+"_AndOr"+cusHash.get(""+fieldName+"_AndOr"), "selected");
    
		
        // Types 1 and 3 both render a single-line input prefilled with the escaped filter text,
        // since both are matched by substring.
        if (type == 1)
            {
            String str = "";
            if (cusHash != null && cusHash.get(""+fieldName) != null)
                str = escapeHtml((String)cusHash.get(""+fieldName));
            icons += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sFullTextSearch>\" alt=\"<SUB sFullTextSearch>\" border=0>";
            toAdd = "<td class=input valign=top><input name=\""+internal+"\" value=\""+str+"\"></td>";
            }
        else if (type == 3)
            {
            String str = "";
            if (cusHash != null && cusHash.get(""+fieldName) != null)
                str = escapeHtml((String)cusHash.get(""+fieldName));
            icons += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sFullTextSearch>\" alt=\"<SUB sFullTextSearch>\" border=0>";
            toAdd = "<td class=input valign=top><input name=\""+internal+"\" value=\""+str+"\"></td>";
            }
        else if (type == 5)
            {
            //we pass the value to the form item
            UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
            
            // Stored bounds are turned back into form text: a relative formula is shown as
            // written, and an absolute date is formatted with the user's input date format. A
            // missing profile is replaced by one built for this context.
            if (cusHash != null && cusHash.get(""+fieldName) != null)
                {
                if (up == null)
                    up = new UserProfile(mContextId);
                RelativeDate rel1 = null;
                RelativeDate rel2 = null;
				try
					{
					try {
                        rel1 = new RelativeDate(Long.parseLong(cusHash.get(""+fieldName).toString()));
                        } catch (Exception e1) {rel1 = new RelativeDate(up, cusHash.get(""+fieldName).toString());}
						
					try {
                        rel2 = new RelativeDate(Long.parseLong(cusHash.get(""+fieldName+"_2").toString()));
                        } catch (Exception e2) {rel2 = new RelativeDate(up, cusHash.get(""+fieldName+"_2").toString());}
					}
					catch (Exception ex) {/*can't convert just leave blank*/}
                
				SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
				String val = "";
				
				if (rel1.relFormula != null)
                    {
                    val = rel1.relFormula;
                    }
				else
					{
					val = sdf.format(rel1.getDate(up));
					}
					
				req.mCurrent.put(internal, val);
				if (rel2 != null)
					{
					if (rel2.relFormula != null)
						{
						val = rel2.relFormula;
						}
					else
						{
						val = sdf.format(rel2.getDate(up));
						}
					
					req.mCurrent.put(internal+"_2", val);
					}
                }
            icons += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form."+internal+"','<SUB calendarDateFormat>');\">";
            // The hidden _RelativeDate input is posted with the date inputs under the same base
            // name.
            String dateTag = "<input type=hidden name=\""+internal+"_RelativeDate\" value=\"true\">";
            String calendarString = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form."+internal+"_2','<SUB calendarDateFormat>');\">";
            String onblur1 = " onblur=\"javascript:checkDate(event,this);\"";
            String onblur2 = " onblur=\"javascript:checkDate(event,this);\"";
            
            // We allow relative dates
            toAdd = getFilterOps(internal, onblur1, onblur2, calendarString, dateTag) + "</SELECT>";
            
            }
        else if (type == 4)
            {
            // Both numeric bounds go into req.mCurrent under internal and internal+"_2" for the
            // operator inputs built by getFilterOps.
            if (cusHash != null && cusHash.get(""+fieldName) != null)
                req.mCurrent.put(internal, cusHash.get(""+fieldName));
                
            if (cusHash != null && cusHash.get(""+fieldName+"_2") != null)
                req.mCurrent.put(internal+"_2", cusHash.get(""+fieldName+"_2"));

            toAdd = getFilterOps(internal, "", "", "", "") + "</tr>";
            }
        else if (type == 2)
            {
            icons += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sMultipleSelectNotes>\" alt=\"<SUB sMultipleSelectNotes>\" border=0>";
            // The category list comes from LIST_FIELDS as filled by setupTitles. Earlier choices,
            // single or from the INTERNALV: vector, are handed to getDropdown; with no filter
            // hashtable, vals stays null.
            DropdownHashtable dh = LIST_FIELDS[field.intValue()];
            String str = "";
            Vector vals = null;
            if (cusHash != null)
                {
                if (cusHash.containsKey("INTERNALV:"+fieldName))
                    {
                    vals = (Vector)cusHash.get("INTERNALV:"+fieldName);
                    }
                else
                    {
                    vals = new Vector();
                    vals.addElement(cusHash.get(""+fieldName));
                    }
                }
            toAdd = "<td class=input valign=top><SELECT class=formInput NAME=\""+internal+"\" MULTIPLE SIZE=4>"+dh.getDropdown("", vals, null) + "</SELECT></td>";
            }
        else if (type == 8)
            {
            String val = "";
            String selectedNONE = "";
            String selectedON = "";
            String selectedOFF = "";
            if (val == null || val.equals(""))
                selectedNONE = "SELECTED";
            else
                if (val.equals("on"))
                    selectedON = "SELECTED";
                else
                    selectedOFF = "SELECTED";                   

            toAdd =
                    "<TD><select name=\"" + internal + "\">"
                    + "<option value=\"\" " + selectedNONE + "></option>"
                    + "<option value=on " + selectedON + "><SUB sCheckboxChecked>"
                    + "<option value=off " + selectedOFF + "><SUB sCheckboxUnchecked>"
                    + "</select></TD></TR>";
            }
        
        // Icons sit in a right-aligned nested table inside the label cell.
        icons = "<td id=field"+mId+"Icons>"+icons+"</td>";
        icons = "<table align=right cellpadding=0 cellspacing=0><tr>"+icons+"</tr></table>";
        
        // The leading select, named mSp-field plus 100+mId, e.g. mSp-field107.1, offers blank,
        // non-blank, changed and unchanged tests alongside the typed value.
        sb.append("<td valign=top width=\"10%\">"+
                    "<select name=mSp-field" + (100 + me.mId) + "." + field + "><option value=\"\">"+
                    "<option value=\"Null\" >Blank Value"+
                    "<option value=\"NotNull\" >Non Blank Value"+
                    "<option value=\"FieldChanged\" >Field Changed"+
                    "<option value=\"FieldUnchanged\" >Field Unchanged"+
                    "</select>"+
                 "</td>"+
                    "<TD class=fitlabel>" + icons + mTitles.get(field) + ":</TD>" + toAdd);
        sb.append("</tr>");
        }
    
	
	public void customForFilter(Request req, boolean readonly, boolean newBug, Object val, int span, String fieldPrefix,
		UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
		{
        // One filter row per column, in column order, both reading the same filter hashtable.
        getFilterRow(req, sb, CATEGORIES, val);
        getFilterRow(req, sb, DESCRIPTION, val);
        }
        
	
    /**
     * Custom Fields do not know how to handle a filter when written out for a user preference
     * Therefore they can't handle this themselves
     * @param req Request object
     * @param settings Hashtable the settings for this field
     */
	public void customSetupFilterValues(Request req, Hashtable settings)
        {
        for (int i=1; i < TYPES.length; i++)
            {
            if (settings.get(""+i) != null)
                {
                }
            }
        }

    /**
     * Custom Fields do not know how to handle a filter when written out for a user preference
     * Therefore they can't handle this themselves
     * @param req Request object
     * @param settings Hashtable the settings for this field
     */
	public void customSetupFilterOps(Request req, Hashtable settings)
        {
        }

	public String getFilterLabel (Request req, Integer index)
		{
		// Uses the display title, which setupTitles sets equal to the filter name.
		return (String)mTitles.get(index);	
		}
	
	public String getCustomRow(Request req, BugStruct bs, Integer fieldId, int row, String val, boolean newBug, boolean hidden)
		{
		StringBuffer sb = new StringBuffer();
		int type = getType(fieldId);
		// A null value is treated as empty, so the input shows nothing.
		if (val == null)
			val = "";
		String display = escapeHtml(val);
			
		// Date values are stored as epoch milliseconds and are shown in the user's input date
		// format.
		if (type == 5 && val.length() > 0)
			{
			UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
			Date date = new Date(new Long(val.toString()).longValue());
			val = ModifyBug.fixDateInput(date, up)+"&nbsp;";
			display = val;
			}
		
		// Cell name shared with cellAdjustments and with clearCustomRow in customFormatting; row 3
		// column 2 gives customPrefix+"Row3Cell2".
		String fieldName = customPrefix+"Row"+row+"Cell"+fieldId;
		String input = "<INPUT class=fullLine value=\""+display+"\""+
						"NAME=\""+fieldName+"\" ID=\""+fieldName+"\">";

		String icons = "<table align=left id="+fieldName+"Icons cellpadding=0 cellspacing=0><tr><td>";
		String width = "";
		// The description becomes a resizable textarea taking 60% width, with an expand/collapse
		// icon.
		if (type == 3)
			{
			width = " width=60%";
			icons += "<img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" title=\"<SUB sExpCol>\" alt=\"<SUB sExpCol>\" border=0 onLoad=\"initTA('"+fieldName+"');\" "+
					"onclick=\"expColTA(event,'"+fieldName+"');\">";
			input =	"<TEXTAREA class=fullLine rows=5 onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" cols=\"<SUB TextAreaCols>\" NAME=\""+fieldName+"\" "+
					"ID=\""+fieldName+"\">"+display+"</textarea>";
			}
		
		icons+="</td></tr></table>";
		
		// Dropdown cells take their choices from the user-tags config (type 6) or from LIST_FIELDS
		// (type 2). For a user-list field the choices are limited to users of the request's
		// groups, with sortByElements set when the showUserTagsFirst property exists.
		if (type == 2 || type == 6)
			{
			DropdownHashtable dh;
			if (type == 6)
				dh = ContextManager.getConfigInfo(req).mUserTagsDropdownHashtable;
			else
				dh = LIST_FIELDS[fieldId.intValue()];
			Vector groupNames = (Vector)req.mLongTerm.get("group");
			Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
			Vector uSet = null;
			boolean sortByElements = false;
			if (mType == USER_LIST_TYPE)
				{
				uSet = Group.getUserSetForGroups(groups, req);
				sortByElements = (ContextManager.getGlobalProperties(mContextId).get("showUserTagsFirst") != null);
				}
			
			input = "<SELECT class=formInput NAME=\""+fieldName+"\" ID=\""+fieldName+"\">";
			input += dh.getDropdown(val, null, uSet, true, sortByElements);
			input += "</SELECT>";
			}
		
		sb.append("<TD"+width+" valign=top class=input>"+icons+input+"</TD>");
		
		return sb.toString();
		}
	
	public String getCustomRowReadonly(Request req, BugStruct bs, Integer fieldId, int row, String val, boolean hidden)
		{
		StringBuffer sb = new StringBuffer();
		int type = getType(fieldId);
		int colspan = 1;
		// Long text spans the extra columns reported by getExtraSpan.
		if (type == 3)
			colspan = BugManager.getExtraSpan(req);
		String origVal = val;
		if (val == null)
			val = "";
		// Date and checkbox text is produced below from known labels, so only other types are
		// escaped.
		if (type != 5 && type != 8)
			val = escapeHtml(val);
			
		if (type == 5 && val.length() > 0)
			{
			UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
			Date date = new Date(new Long(val.toString()).longValue());
			val = ModifyBug.fixDate(date, up);
			} 
		
		if (type == 8)
		{
			String checked = "<SUB sCheckboxUnchecked>";
			// Only "on" shows as checked; anything else, including empty, shows as unchecked.
			if ("on".equals(val))
				checked = "<SUB sCheckboxChecked>";	
			val = checked;
		}

		String fieldName = customPrefix+"Row"+row+"Cell"+fieldId;
		String styleClass = NewBug.getFieldCSSClass (req, colspan, "in");

		sb.append("");

		sb.append(
				"<TD class=fitlabel>"+mTitles.get(fieldId)+":</TD>" +
				"<TD valign=top class="+styleClass+" colspan="+colspan+">"+
				"<DIV name="+fieldName+" id="+fieldName+" class=in>"+val+"&nbsp;</DIV>"+
				"</TD>"
				);
		return sb.toString();
		}

	public String customQuickFormat(Hashtable titles, Request req, Object val, UserProfile up)
		{
		StringBuffer sb = new StringBuffer();
		Vector rows = getGeneralDataRowSets(val);
		// The header row appears only when titles are given and there is at least one row, so no
		// rows yields an empty table.
		sb.append("<FORCE_HTML><table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; empty-cells: show;\">");
		if (titles != null && rows.size() > 0)
			{
			sb.append("<tr>");
			// The header uses titles.size(), while row cells use mTitles.size(); both assume keys
			// numbered from 1 with no gaps.
			for (int t=1; t <= titles.size(); t++)
				{
				sb.append("<th>"+titles.get(new Integer(t))+"</th>");
				}
			sb.append("</tr>");
			}
		
		for (int r=1; r <= rows.size(); r++)
			{
			Hashtable h = (Hashtable)rows.elementAt(r-1);
			sb.append("<tr>");
			for (int c=1; c <= mTitles.size(); c++)
				{
				// Missing cells render empty; date cells are converted from milliseconds after
				// escaping.
				String cell = h.get(""+c) == null ? "" : escapeHtml((String)h.get(""+c));
				if (isDate(c) && cell.length() > 0)
					{
					Date date = new Date(new Long(cell.toString()).longValue());
					cell = ModifyBug.fixDateInput(date, up)+"&nbsp;";
					}
				sb.append("<td>"+cell+"</td>");
				}
			sb.append("</tr>");
			}
		sb.append("</table></FORCE_HTML>");
		return sb.toString();
		}

	public Object getActionValue(Hashtable action, Integer field)
		{
		// A missing value gives "". Date columns give a Date, or null when the text is not a
		// millisecond count.
		String val = (String)action.get(""+field);
		if (val == null)
			return "";
		if (isDate(field))
			{
			try {
				return new Date(new Long(val.toString()).longValue());
			} catch (Exception ex)
			{
			return null;
			}
			}
		return val;
		}

	/**
	 * Escapes five characters: He said "a<b" becomes He said &quot;a&lt;b&quot;. A null input
	 * gives "".
	 */
	private static String escapeHtml(String s)
		{
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i=0; i < s.length(); i++)
			{
			char ch = s.charAt(i);
			switch (ch)
				{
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

	public String getValOrBlank (Hashtable h, Object key)
		{
		// A null table or a missing key both give "".
		if (h == null)
			return "";
		Object val = h.get(key);
		if (val == null)
			return "";
		else
			return (String)val;
		}

	public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter, Object val, int span,
		String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer out, StringBuffer sbTextOnly)
		{
		StringBuffer sb = new StringBuffer();
		// The cell spans the extra columns plus the label column.
		sb.append("<TD colspan="+(BugManager.getExtraSpan(req)+1)+"><P>\n");

		sb.append("<style type=\"text/css\">\n"+
			  "table.subjectMatter th { text-decoration: underline; text-align: left; white-space: nowrap;}\n"+
			  "table.subjectMatter td {text-align: left;}\n"+
			  "</style>");

		sb.append("<table class=subjectMatter border=0 cellspacing=0 cellpadding=5 style=\"border: 1px solid black; width: 100%;\">\n");
		//Print headers
		sb.append("<tr><th width=50></th><th>"+mTitles.get(CATEGORIES)+"</th><th width=60%>"+mTitles.get(DESCRIPTION)+"</th><th>"+
							  "</tr>");

		Vector data = getGeneralDataRowSets(val);
		int count = 1;
		int lastVisibleRow = 1;

		boolean exportToWord = req.mCurrent.get("exportBugDetailsToWord")!=null;
		// Hidden field to get the actual count
		sb.append("<input type=hidden name=field"+me.mId+" value="+data.size()+">");
		sb.append("<input type=hidden id="+customPrefix+"RowCount value="+(data.size() == 0 ? 1 : data.size())+">");
		sb.append("<input type=hidden id="+customPrefix+"RowMax value="+MAX_ITEMS+">");
		boolean empty = true;
		// Every one of MAX_ITEMS rows is written, with rows lacking data given display: none, so
		// cells exist for rows 1 to MAX_ITEMS.
		for (int r=1; r <= MAX_ITEMS; r++)
			{
			Hashtable rowData = null;
			if (data != null && !data.isEmpty())
				{
				// Once r exceeds the stored rows, elementAt throws; the exception is swallowed and
				// the row renders empty.
				try {
					rowData = (Hashtable)data.elementAt(r-1);
					} catch (Exception ex) {};
				}
			if (rowData == null)
				rowData = new Hashtable();
			
			// A row is visible if it has data, or if it is row 1 in edit mode. Read-only rows
			// alternate classes: r=1 gives menurow1 and r=2 gives menurow2.
			if ((r <= 1 && !readonly) || !rowData.isEmpty())
				{
				empty = false;
				String trClass = "";
				if (readonly) trClass = " class=menurow"+(((r + 1)%2)+1);
				sb.append("<tr"+trClass+" id="+customPrefix+"Row"+r+">");
				}
			else sb.append("<tr id="+customPrefix+"Row"+r+" style=\"display: none;\">");
			if (readonly)
				{
				sb.append("<td>&nbsp;</td>");
				
				// The category is escaped, while the description goes through
				// ModifyBug.fixDescription instead.
				sb.append("<td valign=top>"+
						  "<DIV name="+customPrefix+"Row"+r+"Cell"+CATEGORIES+">"+escapeHtml(getValOrBlank(rowData, ""+CATEGORIES))+"</DIV>"+
						  "</td>\n");
				sb.append("<td width=60%>"+
						  "<DIV name="+customPrefix+"Row"+r+"Cell"+DESCRIPTION+">"+ModifyBug.fixDescription(getValOrBlank(rowData, ""+DESCRIPTION))+"</DIV>"+
						  "</td>\n");
				}
			else
				{
				// The remove icon passes the prefix, the column count from mTitles and the row
				// number to clearCustomRow.
				sb.append("<td valign=top><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" onclick=\"javascript:clearCustomRow('"+customPrefix+"',"+mTitles.size()+","+r+");\"></td>\n");
				sb.append(getCustomRow(req, bs, CATEGORIES, r, (String)rowData.get(""+CATEGORIES), newBug, false));
				sb.append(getCustomRow(req, bs, DESCRIPTION, r, (String)rowData.get(""+DESCRIPTION), newBug, false));
				}
			sb.append("</tr>");
			}
		if (!readonly)
			{
			String addPrompt = "";
			if (!readonly)
				{
				addPrompt = "<img style=\"cursor: pointer;\" id="+customPrefix+"AddImage src=\"<SUB REVISIONPREFIX>com/other/add.gif\" onclick=\"javascript:addCustomRow('"+customPrefix+"');\"> Add"	;
				}
			sb.append("<tr><td colspan=9><HR width=100%></td></tr>");
			sb.append("<tr id="+customPrefix+"Totals>"+
					"<td>"+addPrompt+"</td>"+
					"<td colspan=2>&nbsp;&nbsp;</td>"+
					"</tr>");
			}
        sb.append("</TABLE>\n");
        sb.append("</TD>\n");
        
        // The table is written only if some row was visible: read-only with no rows writes
        // nothing, while edit mode always writes it because row 1 shows.
        if (!empty)
        	out.append(sb.toString());
		}
	
	public Hashtable innerTitles()
		{
		// Built once and cached statically, so later title changes are not picked up.
		if (mInnerTitles != null)
			return mInnerTitles;

		mInnerTitles = new Hashtable();

		for (int c=1; c <= mTitles.size(); c++)
			{
			Integer i = new Integer(c);
			// Inner titles are the display titles with spaces replaced by underscores.
			mInnerTitles.put(i, convertSpaces(""+mTitles.get(i)));
			}

		return mInnerTitles;
		}
	
	public boolean showSeparateFieldsForColumnPrefs()
		{
		return true;
		}
	}
