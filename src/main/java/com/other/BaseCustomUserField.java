package com.other;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class BaseCustomUserField extends CustomUserField {

  // you can override this to change the max number of records per db column
  public static int MAX_ITEMS = 30;

  /** currency format */
  public static final DecimalFormat CURRENCY_FORMAT = new DecimalFormat("$#,##0.00");

  /** This defines the type of the fields in each column where we
   * index from 1 to TYPES.length, i.e. TYPES[0] is always empty */
  public int[] TYPES;

  /** This is the dropdown list of options by column where the index is
   * the column number (from 1 to TYPES.length). An empty list is valid */
  public DropdownHashtable[] LIST_FIELDS;

  // config options
  public boolean formatWithRows = false;
  public boolean noicons = false; // don't show tiny icons at right of field
  public boolean noHistory = false; // no quick format output for this field
  public int fieldsPerLine = -1;
  public int visibleRows = 1; // number of rows visible by default on create
  public boolean numberRows = false; // give each row a prefixed number
  public String[] checkboxLabels = null; // alternate labels to override defaults for checkboxes in input
  public boolean showspacer = true;
  
  public static String[] EXPECTED_OPTIONS = {"No", "Yes"};

  
  /**
   * Table heading separator.  By default, adds a blank &lt;th&gt;
   * which helps fill in the gaps between user fields
   */
  private static final String SEP_TH = "<th style='width: 4px;'></th>";
    
  /**
   * Cell separator.  By default, adds a blank &lt;td&gt;
   * which helps fill in the gaps between user fields
   */
  private static final String SEP_TD = "<td></td>";

  // cached titles with spaces converted to underscores, built by innerTitles()
  public static Hashtable mInnerTitles = null;

  // per-instance cache of the converted titles
  private volatile Hashtable innerTitlesCache = null;

  public UserField me = null;

  // codes for getDate and getNumber
  public static final int RETURN_NULL = 0;
  public static final int RETURN_CURRENT = 1;
  public static final int RETURN_TOTAL = 2;
  public static final int RETURN_COUNT = 3;

  public BaseCustomUserField(UserField uf, String customName, int[] types){
    super(uf, customName);
    me = uf;
    rowMax = MAX_ITEMS;

    this.TYPES = types;
  
    LIST_FIELDS =  new DropdownHashtable[TYPES.length];
  }

  /** 
   * Fills mFilterName with the titles, spaces replaced by underscores
   */
  public void matchFilterNames(){
    Enumeration e = mTitles.keys();
    while (e.hasMoreElements()) {
      Integer key = (Integer)e.nextElement();
      String title = (String)mTitles.get(key);
      if (title != null && title.length() > 0)
        mFilterName.put(key, convertSpaces(title));
    }
  }

  @Override
  public String customQuickFormat(Request req, Object val, UserProfile up) {
    return customQuickFormat(mTitles, req, val, up);
  }
  
  public boolean isDate(int col){
    return this.TYPES[col] == 5;
  }

  public boolean isNumber(int col){
    return this.TYPES[col] == 4;
  }

  public int getType(Integer field){
    return this.TYPES[field.intValue()];
  }
  
  @Override
  public String cellAdjustments(Request req, int col, String str, int row) throws Exception {
    
    // store dates as milliseconds
    if (isDate(col) && str.length() > 0){
      UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
      Date date = SubmitBug.getDate(req, customPrefix + "Row" + row + "Cell" + col, mTitles.get(new Integer(col))+"", up, "");
      if (date != null) {
        str = "" + date.getTime();
      }
    }
    return str;
  }

  @Override
  public boolean checkForData(int col, String str){
    if (LIST_FIELDS[col] == null && str.length() > 0){
      return true;
    }
    return false;
  }

  /**
   * Checks the rows of this field against the current filter settings.
   * Relies on mUserFields having an internal field with the name mId per UserField
   * @param req current request, may be null
   * @param bsValObj Object to filter in
   * @param fs current filter settings
   * @param bs current bug or null
   * @return true if every filtered column matched in some row
   */
  @Override
  public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs){

    // The filter settings for this field live under the field id plus "_CustomUF"; a missing entry
    // leaves cusHash null and the lookups below throw.
    Hashtable cusHash = (Hashtable)fs.mUserFields.get(me.mId +"_CustomUF");

    // get the userprofile from the request or setup default in contexts timezone
    UserProfile up = new UserProfile(this.mContextId);
    if (req != null)
      up = (UserProfile)req.mLongTerm.get("userProfile");

   // Each element is one record, a Hashtable keyed by the column number as a string ("1", "2",
   // ...).
   Vector data = getGeneralDataRowSets(bsValObj);

   // the dynamic list of fields to check at any given time is "matchFields"
   // removeFields will move from one to the other
   Vector matchFields = new Vector();

   // add the indexes to the vector
   for (int f = 1; f < TYPES.length; f++){
     // assume 0 is blank
     if (cusHash.get(mFilterName.get(new Integer(f))) != null)
      matchFields.add("" + f);
   }

   Vector removeFields = new Vector();

   // this time zone should be used for the dates
   SimpleDateFormat sdf = ModifyBug.getShortDateFormat(fs.mUserProfile);
   TimeZone tz = null;
   if (sdf != null)
     tz = sdf.getTimeZone();
   else
     tz = ModifyBug.getTimeZone(null);

    for (int r = 0; r < data.size(); r++) {

      Hashtable rowData = (Hashtable)data.elementAt(r);

      // Matched columns are removed at the start of the next row rather than inside the inner
      // loop, so the loop indexes over matchFields stay valid while iterating.
      if (!removeFields.isEmpty()){
        matchFields.removeAll(removeFields);
        removeFields.clear();
      }
      
      // iterate over the ones remaining
      for (int i = 0; i < matchFields.size(); i++){

        // Column indexes are stored as strings so removeAll compares them by equals.
        int f = Integer.parseInt((String)matchFields.elementAt(i)); // this is the actual col index in the db

        // we need to check each filter for every col of every row
        String fname = (String)this.mFilterName.get(new Integer(f));
  
        // process a complex field with operators
        if (cusHash.get(fname + "_Op") != null){
  
          String val1 = (String)cusHash.get(fname);
          String val2 = (String)cusHash.get(fname + "_2");
  
          // An operator with no first value means no condition for this column; it stays in
          // matchFields and so cannot be satisfied by this path.
          if (val1 == null || val1.length() == 0)
            continue;
           
          if (val2 == null)
            val2 = "";
  
          int op = -1;
          int op2 = -1;
          int andOr = -1;
  
          // op2 and andOr may be absent; their parse failure is tolerated as long as op was
          // parsed, leaving them at -1.
          try {
            op = Integer.parseInt((String)cusHash.get(fname + "_Op"));
            op2 = Integer.parseInt((String)cusHash.get(fname + "_2Op"));
            andOr = Integer.parseInt((String)cusHash.get(fname + "_AndOr"));
          }
          catch(Exception e){
            if (op == -1) continue;
          }
  
          // date
          if (TYPES[f] == 5){
            RelativeDate field1 = null;
            RelativeDate field2 = null;
  
            Date val = null;
            try {
              // A missing or non-numeric stored value leaves val null, which skips this row for
              // the column below when a first bound exists.
              val = new Date(new Long(rowData.get("" + f).toString()).longValue());
            } catch (Exception e) {
            }
  
            try {
  
              // A filter value is first read as epoch milliseconds, otherwise as a date text or
              // relative formula for the user's profile.
              try {
                field1 = new RelativeDate(Long.parseLong(val1));
              } catch (Exception e) {
                field1 = new RelativeDate(up, val1);
              }
  
              try {
                field2 = new RelativeDate(Long.parseLong(val2));
              } catch (Exception e) {
                field2 = new RelativeDate(up, val2);
              }
            } catch (Exception e){
              // A bad second value is tolerated once field1 was built; field2 then stays null.
              if (field1 == null) continue;
            }
  
            // if there is no date, we can't check this row; later rows may still match
            if (field1 != null && val == null)
              continue;
            
            FilterStruct.checkDate(up, field1, field2, op, op2, andOr, val, tz);
  
            // The check is evaluated a second time here; only this result decides the match.
            if (FilterStruct.checkDate(up, field1, field2, op, op2, andOr, val, tz)) {
              removeFields.addElement("" + f);
            }
  
          }
          // number or currency
          else if (TYPES[f] == 4 ||
                   TYPES[f] == 12) {
  
            Double field1 = null;
            Double field2 = null;
  
            double val = -1;
            // Rows whose cell is missing or not numeric are skipped for this column, not failed.
            try {
              val = new Double(rowData.get("" + f).toString());
            } catch (Exception e) {
              continue;
            }
  
            // If val2 does not parse, field2 stays null while field1 is still used.
            try {
              field1 = new Double(val1);
              field2 = new Double(val2);
            } catch (Exception e) {
              if (field1 == null) continue;
            }
  
            if (FilterStruct.complexFieldDoublePass(val, field1, op, field2, op2, andOr)) {
              removeFields.addElement("" + f);
            }
          }
  
        }
        else {
  
          // text and textarea use a case insensitive substring match
          if (TYPES[f] == 1 ||
              TYPES[f] == 3){
            // A missing filter value becomes the text "null" through concatenation and is then
            // searched for literally.
            String toMatch = "" + cusHash.get(fname);
  
            String val = (String)rowData.get("" + f);
            if(val != null && val.toUpperCase().indexOf(toMatch.toUpperCase()) >= 0 )
              removeFields.addElement("" + f);
          }
          else {
            
            // we now have potential for multiple matches like an "in" structure
            // where we match on ANY of the values
  
            // the operations are implicit in the number of vector elements we have
            // single elements works as before, more than one is an "or"
            Vector vals = null;
  
            // An "INTERNALV:" entry holds a Vector of alternatives for a multi-select; otherwise
            // the single value is wrapped so both cases share the loop.
            if (cusHash.containsKey("INTERNALV:"+fname)){
              vals = (Vector)cusHash.get("INTERNALV:"+fname);
            }
            else {
              vals = new Vector();
              vals.addElement(cusHash.get("" + fname));
            }
  
            // we do an "or" on all values as "in" struct
            boolean ret = false;
            String toMatch = (String)rowData.get("" + f);
            for (int d = 0; d < vals.size(); d++){
              String val = (String)vals.elementAt(d);
              
              // user fields may filter on the current login
              if (TYPES[f] == 6){
                if (val.equals("CURRENT_USER")) {
                  if (FilterStruct.reqGettingFilter.get() != null)
                    val = FilterStruct.reqGettingFilter.get().getAttribute("login");
                  else if (req != null)
                    val = req.getAttribute("login");
                }
              }
  
              // Exact, case-sensitive match; a null alternative throws here.
              if (val.equals(toMatch)){
                ret = true;
                break;
              }
            }
            if (ret)
              removeFields.addElement("" + f);
          }
        }
      } // end for matchfield = f
    } // end for row = r

    // Flush removals from the final row, since the in-loop flush only runs before the next row.
    if (!removeFields.isEmpty()){
      matchFields.removeAll(removeFields);
      removeFields.clear();
    }
    
    // if anything left then it did not match
    if (!matchFields.isEmpty())
      return false;

    return true;
  }

  @Override
  public String customColumnHeading(UserProfile up, int id){
    return (String)mTitles.get(new Integer(id));
  }

  @Override
  public String customColumnValue(Request req, Object val, int id, BugStruct bs) {
    Vector data = getGeneralDataRowSets(val);
    StringBuffer ret = new StringBuffer();

    Integer field = new Integer(id);
    boolean emptydata = true;

    // Rows are numbered from 1; element r-1 is the record.
    for (int r = 1; r <= data.size(); r++) {

        Hashtable rowData = (Hashtable) data.elementAt(r - 1);

        String actionNum = "" + r;

        Object s = getActionValue(rowData, field);
        if (s instanceof String)
            s = escapeHtml((String) s);

        try {

            // Only date values survive this cast; any other value throws and is kept as the
            // escaped string. A null request also falls through here, leaving the Date
            // unformatted.
            Date d = (Date) s;

            UserProfile up = (UserProfile) req.mLongTerm.get(Login.REQ_USERPROFILE);

            s = ModifyBug.fixDate(d, up);
        } catch (Exception ex) {
        }

        String row = "[" + actionNum + "] ";

        ret.append(s + "<br>");

        if (s != null && s.toString().trim().length() > 0)
            emptydata = false;
    }

    // A record set whose cells are all blank yields "", not a run of <br> tags.
    if (emptydata)
        return "";

    return ret.toString();
}

  @Override
  public Date getDate(Object val, int col, int code){

    Date ret = null;

    Vector data = getGeneralDataRowSets(val);
    StringBuffer sb = new StringBuffer();

    Integer field = new Integer(col);

    for (int r = 1; r <= data.size(); r++){

      Hashtable rowData = (Hashtable)data.elementAt(r-1);

      // rows without a valid date are skipped
      Object actionVal = getActionValue(rowData, field);
      // Empty cells come back as "" and unparseable dates as null, so both are skipped.
      if (!(actionVal instanceof Date))
        continue;

      // we always look at the latest
      Date d = (Date)actionVal;

      if (ret == null || ret.before(d))
        ret = d;
    }

    // Only RETURN_CURRENT substitutes the current time; RETURN_NULL and other codes may return
    // null.
    if (ret == null && code == RETURN_CURRENT)
      ret = new Date();

    return ret;
  }

  @Override
  public double getNumber(BugStruct bs, int fieldId, int col, int code){
    return getNumber(bs, fieldId, col, code, null);
  }
  @Override
  public double getNumber(BugStruct bs, int fieldId, int col, int code, String filter){

    Object val = bs.getUserField(fieldId);

    double ret = 0;

    Vector data = getGeneralDataRowSets(val);
    StringBuffer sb = new StringBuffer();

    Integer field = new Integer(col);

    for (int r = 1; r <= data.size(); r++){

      Hashtable rowData = (Hashtable)data.elementAt(r-1);

      // RETURN_COUNT counts rows, or with a filter only rows whose comma-stripped text contains
      // it; a date column would throw on the String cast.
      if (code == RETURN_COUNT){
        if (filter != null && filter.length() > 0){
          String fieldVal = (String)getActionValue(rowData, field);
          // Commas are stripped so "1,234" matches and parses as 1234.
          fieldVal = fieldVal.replaceAll(",", "");

          if (fieldVal.indexOf(filter) >= 0)
            ret += 1;
        }
        else {
          ret += 1;
        }
      }
      else {

        try {

          double d = 0;
          try {

            d = Double.parseDouble(((String) getActionValue(rowData, field)).replaceAll(",", ""));

          } catch (Exception ex) {
          }

          // RETURN_TOTAL sums; other codes keep the maximum, starting from 0, so all-negative
          // columns give 0. Unparseable cells count as 0.
          if (code == RETURN_TOTAL)
            ret += d;
          else if (d > ret)
            ret = d;

        } catch (Exception ex) {
        }
      }
    }

    return ret;
  }


  @Override
  public int customCompare(BugStruct bs1, BugStruct bs2, double sortType){

    // sortType encodes 100 + field id in its integer part, e.g. 105.3 reads field 5.
    Object val1 = bs1.getUserField((int)sortType-100);
    Object val2 = bs2.getUserField((int)sortType-100);

    // The tenths digit is the column: for sortType 105.3 and mId 5, 1053 - 1000 - 50 = 3. Floating
    // point may round this product down by one.
    int field = (int)(((sortType * 10) - 1000) - (me.mId*10));

    int type = getType(new Integer(field));

    // date
    if (type == 5){

      Date d1 = getDate(val1, field, RETURN_NULL);
      Date d2 = getDate(val2, field, RETURN_NULL);

      return BugComparer.compareDate(d1, d2);
    }
    else{

      // Non-date columns compare as rendered text; with a null request any date formatting step is
      // skipped.
      return BugComparer.compareString(customColumnValue(null, val1, field, bs1), customColumnValue(null, val2, field, bs2));
    }
  }

  public String convertSpaces(String fieldName){
    return CheckMailSearch.substitute(fieldName, " ", "_");
  }

  // encodes plain text for output inside html content or attribute values
  private static String escapeHtml(String s) {
    if (s == null)
      return null;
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

  public void getFilterRow(Request req, StringBuffer sb, Integer field, Object filterVal) {

    // Hidden columns produce no filter row.
    if (field == null || this.fieldHidden(req, field) != null) return;

    sb.append("\n<tr id=\"customRow"+me.mId+"."+field+"\">");

      int type = getType(field);

      String fieldName = (String)mFilterName.get(field);

      Hashtable cusHash = null;
      try {
        cusHash = (Hashtable)filterVal;
      }
      catch(Exception ex) {
      }

      String icons = "";
      String toAdd = "";

      String filterName = (String)mFilterName.get(field);
      String internal = "mCustomUF" + me.mId + "_" + filterName;

      // figure out what is selected for the previous filter values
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

      // text and textarea fields
      if (type == 1 ||
          type == 3){

        String str = "";
        if (cusHash != null && cusHash.get("" + fieldName) != null)
          str = (String)cusHash.get("" + fieldName);

        icons += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sFullTextSearch>\" alt=\"<SUB sFullTextSearch>\" border=0>";
        toAdd = "<td class=input valign=top><input name=\"" + internal+"\" value=\""+ModifyBug.fixQuotes(str)+"\"></td>";
      }
      // date
      else if (type == 5){

        UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

        // Previous date bounds are shown back to the user as their formula or formatted in the
        // input date format.
        if (cusHash != null && cusHash.get("" + fieldName) != null) {
          if (up == null)
            up = new UserProfile(mContextId);

          RelativeDate rel1 = null;
          RelativeDate rel2 = null;

          try {
            try {
              rel1 = new RelativeDate(Long.parseLong(cusHash.get("" + fieldName).toString()));
            } catch (Exception e) {
              rel1 = new RelativeDate(up, cusHash.get("" + fieldName).toString());
            }

            try {
              rel2 = new RelativeDate(Long.parseLong(cusHash.get("" + fieldName + "_2").toString()));
            } catch (Exception e) { rel2 = new RelativeDate(up, cusHash.get("" + fieldName + "_2").toString()); }
          } catch (Exception ex) {
          }

          SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);

          String val = "";
          // If the first value could not be built at all, rel1 is null and the value is empty.
          if (rel1 == null)
            val = "";
          else if (rel1.relFormula != null)
            val = rel1.relFormula;
          else
            val = sdf.format(rel1.getDate(up));

          req.mCurrent.put(internal, val);

          if (rel2 != null) {
            if (rel2.relFormula != null)
              val = rel2.relFormula;
            else
              val = sdf.format(rel2.getDate(up));

            req.mCurrent.put(internal + "_2", val);
          }
        }

        // put the calendar controls in..
        icons += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + internal + "','<SUB calendarDateFormat>');\">";

        String dateTag = "<input type=hidden name=\"" + internal + "_RelativeDate\" value=\"true\">";

        String calendarString = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + internal + "_2','<SUB calendarDateFormat>');\">";

        String onblur1 = " onblur=\"javascript:checkDate(event,this);\"";
        String onblur2 = " onblur=\"javascript:checkDate(event,this);\"";

        // same as a num type plus the date parts
        toAdd = getFilterOps(internal, onblur1, onblur2, calendarString, dateTag);

        toAdd += "</SELECT>";
      }
      // number
      else if (type == 4){

        if (cusHash != null && cusHash.get("" + fieldName) != null)
          req.mCurrent.put(internal, cusHash.get("" + fieldName));

        if (cusHash != null && cusHash.get("" + fieldName + "_2") != null)
          req.mCurrent.put(internal + "_2", cusHash.get("" + fieldName + "_2"));

        // The number branch closes the row here and the caller appends another </tr>.
        toAdd = getFilterOps(internal, "", "", "", "") + "</tr>";
      }
      // list
      else if (type == 2) {

        icons += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sMultipleSelectNotes>\" alt=\"<SUB sMultipleSelectNotes>\" border=0>";

        DropdownHashtable dh = this.getListField(field);

        String str = "";
        Vector vals = null;
        if (cusHash != null) {
          // preference for internal sets of values, otherwise
          // we just take the single value if present
          if (cusHash.containsKey("INTERNALV:" + fieldName)) {
            vals = (Vector) cusHash.get("INTERNALV:" + fieldName);
          } else {
            vals = new Vector();
            vals.addElement(cusHash.get("" + fieldName));
          }
        }

        // Multi-select list; all previously chosen values are preselected.
        toAdd = "<td class=input valign=top><SELECT class=formInput NAME=\"" + internal + "\" MULTIPLE SIZE=4>" + dh.getDropdown("", vals, null) + "</SELECT></td>";

      }
      // checkbox
      else if (type == 8) {

        // val is always empty here, so the blank search option is always the one selected.
        String val = "";

        String selectedNONE = "";
        String selectedON  = "";
        String selectedOFF  = "";

        // an 'empty' state for searching
        if (val == null || val.equals("")) {
           selectedNONE = "SELECTED";
        }
        else if (val.equals("on")) {
          selectedON = "SELECTED";
        }
        else
          selectedOFF = "SELECTED";

        toAdd = "<TD><select name=\"" + internal + "\">" +
                "<option value=\"\" " + selectedNONE + "></option>" +
                "<option value=on "+selectedON+"><SUB sCheckboxChecked>" +
                "<option value=off "+selectedOFF+"><SUB sCheckboxUnchecked>" +
        "</select></TD></TR>";
      }

    icons = "<td id=field" + mId + "Icons>" + icons + "</td>";

    // icons get wrapped inside a container because their label can be multiline
    icons = "<table align=right cellpadding=0 cellspacing=0><tr>" + icons + "</tr></table>";

    // The leading select offers blank, non-blank and change tests; its name is 100 plus the field
    // id, matching the sort code encoding.
    sb.append("<td valign=top width=\"10%\"><select name=mSp-field"+(100+me.mId)+"."+field+"><option value=\"\">"+
      "<option value=\"Null\" >Blank Value"+
      "<option value=\"NotNull\" >Non Blank Value"+
      "<option value=\"FieldChanged\" >Field Changed"+
      "<option value=\"FieldUnchanged\" >Field Unchanged"+
      "</select></td><TD class=fitlabel>" + icons + mTitles.get(field) + ":</TD>" + toAdd);


    sb.append("</tr>");
  }

  @Override
  public void customForFilter(Request req, boolean readonly, boolean newBug, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly){

    for (int i = 1; i < TYPES.length; i++){
      getFilterRow(req, sb, new Integer(i), val);
    }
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
  public String getFilterLabel(Request req, Integer index){
    if (index == null || fieldHidden(req, index) != null) return null;

    // Falls back to the raw title when the index is beyond the filter names; the comparison counts
    // entries, not keys.
    if (mFilterName.size() < index.intValue())
      return (String)mTitles.get(index);
    else
      return (String)mFilterName.get(index);
  }

  public String getCustomRow(Request req, BugStruct bs, Integer fieldId, int row, String val, boolean newBug, boolean hidden) {

    // Input names follow prefix + "Row" + row + "Cell" + column, the same pattern cellAdjustments
    // and populateRequest read back.
    String fieldName = this.customPrefix + "Row" + row + "Cell" + fieldId;

    String fieldHidden = fieldHidden(req, fieldId);
    // A hidden column still posts its value, defaulting to the hidden default, so saving keeps it.
    if (fieldHidden != null) {
      if (val == null || val.length() == 0) {
        val = fieldHidden;
      }

      return getSepTd() + "<TD width=1px><input id=" + fieldName + " name=" + fieldName + " type=hidden value=\"" + ModifyBug.fixQuotes(val) + "\"></TD>";
    }

    StringBuffer sb = new StringBuffer();

    // determine here if this is a text area
    int type = getType(fieldId);

    int colspan = 1;

    String origVal = val;
    if (val == null)
      val = "";

    // show dates in the user's input format
    if (type == 5 && val.length() > 0) {
      UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

      try {
        // Stored dates are epoch milliseconds; a bad value is reported and shown as stored.
        Date date = new Date(new Long(val.toString()).longValue());
        val = ModifyBug.fixDateInput(date, up) + "&nbsp;";
      } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
      }
    }

    String preInput = this.getPreInput(req, fieldName);
    String inputParams = this.getInputParams(req, fieldName, fieldId);
    String inputWidth = getInputWidth(req, fieldId);

    String input = "<div style=\"width=100%; zoverflow:hidden; white-space: nowrap;\">" + preInput + "<INPUT style=\"" + inputWidth + "\" value=\"" + (val == null ? "" : ModifyBug.fixQuotes(val)) + "\" NAME=\"" + fieldName + "\" ID=\"" + fieldName + "\" " + inputParams + "></div>";

    String icons = "<table valign=top align=right id=" + fieldName + "Icons cellpadding=0 cellspacing=0><tr><td>";

    // textarea
    if (type == 3){
      // the input is a text area of 5 rows
      icons += "<img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" title=\"<SUB sExpCol>\" alt=\"<SUB sExpCol>\" border=0 onLoad=\"initTA('" + fieldName + "');\" " +
            "onclick=\"expColTA(event,'" + fieldName + "');\">";
      input = "<TEXTAREA class=fullLine rows=5 onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" cols=\"<SUB TextAreaCols>\" NAME=\"" + fieldName + "\" " + "ID=\"" + fieldName + "\">" + (val == null ? "" : escapeHtml(val)) + "</textarea>";
    // checkbox
    } else if (type == 8) {

      String checked = "";
      if ("on".equals(val))
        checked = "checked";
      input = "<input type=checkbox  NAME=\"" + fieldName + "\" " + "ID=\"" + fieldName + "\" " + checked + ">";

      // use labels in checkbox when supplied
      if (this.checkboxLabels != null && checkboxLabels.length >= row)
        input += this.checkboxLabels[row-1];


    // date
    } else if (type == 5) {
      icons += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + fieldName + "','<SUB calendarDateFormat>');\">";
    // list, user, group or project
    } else if ((type == 2) ||
               (type == 6) ||
               (type == 14) ||
               (type == 15)) {

      UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

      Vector groupNames = (Vector)req.mLongTerm.get("group");
      Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);

      DropdownHashtable dh;
      if (type == 6) {
        dh = ContextManager.getConfigInfo(req).mUserTagsDropdownHashtable;
      } else if (type == 14) {
        dh = up.getGroupsHash();
      } else if (type == 15) {
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        dh = up.getProjectsHash(ci, groups);
      } else {
        dh = this.getListField(fieldId);
      }

      Vector uSet = null;

      boolean sortByElements = false;

      // The option set is chosen by this field's mType, not by the column's type, so column-level
      // user, group or project lists get no restriction unless the field itself has that type.
      if (mType == USER_LIST_TYPE) {
        uSet = Group.getUserSetForGroups(groups, req);
        sortByElements = ContextManager.getGlobalProperties(mContextId).get("showUserTagsFirst") != null;
      }
      else if (mType == GROUP_LIST_TYPE)
          uSet = up.getGroups();
      else if (mType == PROJECT_LIST_TYPE)
          uSet = Group.getProjectSetForGroups(groups);

      input = "<SELECT class=formInput NAME=\"" + fieldName + "\" ID=\"" + fieldName + "\">";

      input += dh.getDropdown(val, null, uSet, true, sortByElements);

      input += "</SELECT>";
    }

    icons += "</td></tr></table>";

    if (!noicons) {
        String textAreaDefault = "50%";
        boolean customWidth = getColumnWidth(req, fieldId, "").length() > 0;
        
      // Width is applied only to text areas or columns with a configured width.
      String width = (TYPES[fieldId.intValue()] != 3 && !customWidth) ?
        "" : " width=" + getColumnWidth(req, fieldId.intValue(), textAreaDefault);

      sb.append("<TD width=1% style='white-space: nowrap; vertical-align: top;'>" + icons + "</TD><TD" + width + " valign=top colspan=" + colspan + ">" + input + "</TD>");
    } else {
        sb.append("<TD style='width: 50px;' valign=top colspan=" + colspan + ">" + input + "</TD>");
    }

    return sb.toString();

  }

  // protected so subclasses can override it
  protected String getSepTh() {
    if (noicons)
        return "";
    return SEP_TH;
  }

  protected String getSepTd() {
    if (noicons)
        return "";
    return SEP_TD;
  }

  public String getCustomRowReadonly(Request req, BugStruct bs, Integer fieldId, int row, String val, boolean hidden) {

    StringBuffer sb = new StringBuffer();

    // determine here if this is a text area
    int type = getType(fieldId);

    int colspan = 1;

    if (type == 3)
       colspan = BugManager.getExtraSpan(req);

    String origVal = val;
    if (val == null)
       val = "";

    // Escaping happens before date parsing; digits are unaffected so dates still parse.
    val = escapeHtml(val);

    // show dates in the user's format
    if (type == 5 && val.length() > 0)  {
       UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

       // A non-numeric stored date throws out of this method.
       Date date = new Date(new Long(val.toString()).longValue());
       val = ModifyBug.fixDate(date, up);
    }

    if (type == 8) {
       String checked = "<SUB sCheckboxUnchecked>";
       if ("on".equals(val))
         checked = "<SUB sCheckboxChecked>";
       val = checked;
    }

    String fieldName = this.customPrefix + "Row" + row + "Cell" + fieldId;

    String styleClass = NewBug.getFieldCSSClass(req, colspan, "in");

    sb.append("");
    sb.append("<TD class=fitlabel>" + this.mTitles.get(fieldId) + ":</TD>");
    sb.append("<TD valign=top class=" +styleClass+ " colspan=" + colspan + ">"+
              "<DIV name=" + fieldName + " id=" + fieldName + " class=in>" + val + "&nbsp;</DIV></TD>");

    return sb.toString();
}

public void customQuickFormatHeader(StringBuffer sb) {
    // this is when there is an extra heading above the table in quick details...
}

  @Override
  public String customQuickFormat(Hashtable titles, Request req, Object val, UserProfile up) {

    if (noHistory)
      return "";

    StringBuffer sb = new StringBuffer();

    Vector rows = getGeneralDataRowSets(val);

    sb.append("<FORCE_HTML><table border=1 style=\"border-collapse: collapse; empty-cells: show;\">");

    customQuickFormatHeader(sb);

    // The header row is emitted only when there are records, so an empty set gives an empty table.
    if (titles != null && rows.size() > 0){
      sb.append("<tr>");

      for (int t = 1; t <= titles.size(); t++) {

        int fieldIndex = getAltOrder(req, t);

        if (this.fieldHidden(req, fieldIndex) == null) {
          sb.append("<th style=\"padding: 5px;\">"+titles.get(new Integer(fieldIndex))+"</th>");
        }
      }

      sb.append("</tr>");
    }

    for (int r = 1; r <= rows.size(); r++){

      Hashtable h = (Hashtable)rows.elementAt(r-1);

      sb.append("<tr style=\"" + getRowStyleParams(req, h) + "\">");

      // Columns come from mTitles while the header uses the titles argument; both should have the
      // same count.
      for (int c = 1; c <= mTitles.size(); c++){

        int fieldIndex = getAltOrder(req, c);

        if (this.fieldHidden(req, fieldIndex) != null)
          continue;

        String cell = h.get("" + fieldIndex) == null ? "" : (String) h.get("" + fieldIndex);
        cell = escapeHtml(cell);

        // show dates in the user's input format
        if (isDate(fieldIndex) && cell.length() > 0) {

          // A non-numeric stored date throws out of this method.
          Date date = new Date(new Long(cell.toString()).longValue());
          cell = ModifyBug.fixDateInput(date,up) + "&nbsp;";
        }

        sb.append("<td style=\"padding: 5px;\">" + cell + "</td>");
      }

      sb.append("</tr>");
    }

    sb.append("</table></FORCE_HTML>");

    return sb.toString();
  }

  public Object getActionValue(Hashtable action, Integer field){

    // Missing cells give "", unparseable dates give null, valid dates give a Date.
    String val = (String)action.get("" + field);

    if(val == null) return "";

    if (isDate(field)){
      try {
        return new Date(new Long(val.toString()).longValue());
      } catch(Exception ex){
        return null;
      }
    }

    return val;
  }

  public String getValOrBlank(Hashtable h, Object key) {
    return getValOrBlank(null, h, key);
  }
  public String getValOrBlank(Request req, Hashtable h, Object key) {
    if (h == null)
        return "";

    Object val = h.get(key);

    if (val == null)
        return "";

    if (val instanceof String)
        val = escapeHtml((String) val);

    // show dates in the user's format
    if (this.TYPES[Integer.parseInt(""+key)] == 5) {

       try {

           // With a null request this throws and the escaped raw milliseconds are returned.
           UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

           Date date = new Date(new Long(val.toString()).longValue());
           val = ModifyBug.fixDate(date, up);
       } catch (Exception ex) {

       }
    }

    // checkboxes show the checked/unchecked labels
    if (TYPES[Integer.parseInt("" + key)] == 8) {
      String checked = "<SUB sCheckboxUnchecked>";
      if ("on".equals(val))
        checked = "<SUB sCheckboxChecked>";

      val = checked;
    }

    return (String)val;
  }

  @Override
  public void populateRequest(Request req, Object val) {

    Vector data = getGeneralDataRowSets(val);

    for (int i=0; i < data.size(); i++) {

       Hashtable rowData = (Hashtable)data.elementAt(i);

       // needed to show row correctly
       req.mCurrent.put("field" + me.mId, data.size());

       for (int t = 1; t < TYPES.length; t++) {

           String fVal = (String) rowData.get("" + t);

           int type = getType(t);

           // show dates in the user's input format
           if (type == 5 &&
               fVal != null && fVal.length() > 0) {
               UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

               try {
                   Date date = new Date(new Long(fVal.toString()).longValue());
                   fVal = ModifyBug.fixDateInput(date, up) + "&nbsp;";
               } catch (Exception ex) {
                   ExceptionHandler.handleException(ex);
               }
           }

           if (req != null && fVal != null) {
               // Rows are stored 1-based to match the input names from getCustomRow.
               req.mCurrent.put(this.customPrefix + "Row" + (i + 1) + "Cell" + t, fVal);
           }
       }
    }
  }

  /**
   * Main method to call the table formatting for this UserField.
   * The input cells come from getCustomRow.
   */
  @Override
  public void customFormatting(Request req, BugStruct bs,
        boolean mandatory, boolean readonly, boolean newBug, boolean forFilter, 
        Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, 
        WorkflowStruct wf, StringBuffer out, StringBuffer sbTextOnly) {

      // Subclass configuration must load before formatWithRows and other options are read.
      loadConfig();

      if (this.formatWithRows) {
          customFormattingWithRows(req, bs, mandatory, readonly, newBug,
              forFilter, val, span, fieldPrefix, up, bugInfo, wf, out, sbTextOnly);
          return;
      }

      StringBuffer sb = new StringBuffer();

    sb.append("<TD colspan=" + (BugManager.getExtraSpan(req) + 1) + " width=100%><P>\n");

    sb.append("<style type=\"text/css\">\n" +
      "table." + customPrefix + " th { text-decoration: underline; text-align: left; white-space: nowrap;}\n" +
      "table." + customPrefix + " td {text-align: left;}\n" +
      "</style>");

    sb.append("<table border=0 cellspacing=0 cellpadding=0 class=" + customPrefix + " style=\"border-spacing:0px; border: 1px solid black; width: 100%;\">\n" +
    "<tr>");

    boolean closeIconLast  = this.showCloseIconLast();
    boolean showCloseIcon  = this.showCloseIcon();

    String closeHeader = "<th style='width: 10px'></th>";
    if (showCloseIcon && !closeIconLast) {
        sb.append(closeHeader);
    }

    String thStyle = this.getHeaderStyle(req);
    thStyle = thStyle + "padding-right:4px;";

    if (this.numberRows) {
      sb.append("<th></th>");
    }

    // column titles in display order
    for (int t = 1; t < TYPES.length; t++) {

      int fieldIndex = getAltOrder(req, t);

      String title = (String) mTitles.get(new Integer(fieldIndex));
      title = this.getAltTitle(req, fieldIndex, title);

      String width = "100px";
      if (t == TYPES.length - 1){
      }

      width = this.getColumnWidth(req, fieldIndex, width);

      // hidden fields keep a narrow empty heading
      if (fieldHidden(req, fieldIndex) != null) {
        title = "";
        width = "1px";
      }

        sb.append(getSepTh() +
                  "<th style='width: " + width+";"+thStyle + "'>" + title + "</th>");

    }

    // this might show up some extra totals on the right side
    sb.append(this.getTotalsHeader(req));

    if (showCloseIcon && closeIconLast) {
        sb.append(closeHeader);

    }

    sb.append("</tr>");

    Vector data = getGeneralDataRowSets(val);

    if (!readonly) {
      sb.append("<input type=hidden name=field" + me.mId + " value=" + data.size() + ">");
    }

    // At least one row is reported to the page, so an empty set still shows one input row.
    sb.append("<input type=hidden id=" + customPrefix + "RowCount value=" + (data.size() == 0 ? 1 : data.size()) + ">");
    sb.append("<input type=hidden id=" + customPrefix + "RowMax value=" + this.rowMax + ">");


    boolean empty = true;

    // All rowMax rows are emitted, extra ones hidden, so client script can reveal them without a
    // server trip.
    for (int r = 1; r <= rowMax; r++) {

      Hashtable rowData = null;
      boolean rowEmpty = false;

      if (data == null || data.isEmpty())
        rowData = null;
      else {
        try {
          // Rows past the data size throw here and are treated as empty.
          rowData = (Hashtable) data.elementAt(r - 1);
        } catch (Exception ex) {
        }
      }

            if (rowData == null)
              rowEmpty = true;

            if (rowData == null)
              rowData = new Hashtable();

            // rows beyond visibleRows stay hidden until they have data
            if ((r <= this.visibleRows && !readonly) || !rowData.isEmpty()) {
              empty = false;

              String trClass = "";
              if (readonly) {
                // Alternates menurow2 and menurow1 by row parity.
                trClass = " class=menurow" + ((r + 1) % 2 + 1);
              }

          String params = this.getRowStyleParams(req, rowData);
          String otherParams = this.getRowOtherParams(req, rowData);

              sb.append("\n<tr" + trClass + " style=\"" + params + "\" " + otherParams + " id=" + customPrefix + "Row" + r + ">");
            } else
              sb.append("\n<tr id=" + customPrefix + "Row" + r + " style=\"display: none;\">");

      String closeCol = "<td valign=top><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" title=\"Remove Row\" alt=\"Remove Row\" onclick=\"javascript:clearCustomRow('" + customPrefix + "'," + mTitles.size() + "," + r + ");\"></td>\n";

      if (readonly) {

        if (!closeIconLast)
            sb.append("<td>&nbsp;</td>");

      } else {
        if (showCloseIcon && !closeIconLast) {
            sb.append(closeCol);
        }
      }

      if (numberRows) {
        sb.append("<td valign=top>" + r + "</td>");
      }

      for (int t = 1; t < TYPES.length; t++) {

        if (readonly) {

            int fieldIndex = getAltOrder(req, t);

          // hidden fields are not displayed
          if (readonly && fieldHidden(req, fieldIndex) != null) {
            sb.append(getSepTd() + "<td></td>");
            continue;
          }

          String tdStyle = "padding-right:4px;";
          if (this.readonlyTableCellAlignRight())
            tdStyle = tdStyle + "text-align: right;";

          sb.append(getSepTd() +
                    "<td style='width: " + tdStyle + "'><DIV style=\"xtext-align: center; white-space: nowrap;\" " +
                    "name=" + customPrefix + "Row" + r + "Cell" + fieldIndex + ">" +
                    getValOrBlank(req, rowData, "" + fieldIndex) +
                    "</DIV></td>\n");
        } else {

            int fieldIndex = getAltOrder(req, t);

          // show this as a readonly any time it is present
          String readonlyDefault = this.fieldReadonly(req, fieldIndex, rowData);
          if (readonlyDefault != null) {

              String name = this.customPrefix + "Row" + r + "Cell" + fieldIndex;
              String fieldVal = getValOrBlank(req, rowData, "" + fieldIndex);
              // Empty rows show the readonly default instead of a blank.
              if (rowEmpty)
                  fieldVal = readonlyDefault;

            // display the value and hold it in a hidden input
            sb.append(getSepTd() + "<td><DIV style=\"white-space: nowrap;\" class=in " +
                      "name=" + name +
                      ">" +fieldVal + "&nbsp;</DIV>" +
                      "<input type=hidden id=" + name + " name=" + name + " value=\"" + fieldVal + "\"></td>\n");

          } else {

            // The cell value is read by the display-order index so reordered columns stay aligned.
            sb.append(getCustomRow(req, bs, new Integer(this.getAltOrder(req,t)), r, (String) rowData.get("" + fieldIndex), newBug, false));
          }
        }
      }

      if (readonly) {

        if (closeIconLast)
            sb.append("<td>&nbsp;</td>");

      } else {
        if (showCloseIcon && closeIconLast) {
            sb.append(closeCol);
        }
      }

      // this might show up some extra totals on the right side
      sb.append(this.getTotalsColumn(r, data));


      sb.append("</tr>");
    }

    // terminate this section with a bar
    sb.append(showSpacer(req, bs, data, readonly));

    if (!readonly) {

        String addPrompt = "";
        String extraButtons = "";

        if (!readonly) {
            addPrompt = "<img style=\"cursor: pointer;\" id=" + customPrefix + "AddImage src=\"<SUB REVISIONPREFIX>com/other/add.gif\" onclick=\"javascript:addCustomRow('" + customPrefix + "');\"> Add";
            
            extraButtons = this.getExtraButtons(req);
        }

        sb.append(getTotalsRow(addPrompt, extraButtons));
        
    }
    else{

        // print out totals
        sb.append(this.getReadonlyTotalsRow(data));
    }

    sb.append("</TABLE>\n");
    sb.append("</TD>\n");

   this.customFormattingExtras(req);

   // When nothing is visible (readonly with no data) the whole section is omitted.
   if (!empty)
      out.append(sb.toString());
  }

    // by default we don't show any totals header..
    public String getTotalsHeader(Request req) {
        return "";
    }
    
    public String getTotalsColumn(int row, Vector data) {
        return "";
    }
    
    public String getReadonlyTotalsRow(Vector data) {
        return "";
    }

    // the row holding the add prompt and any extra buttons
    public String getTotalsRow(String addPrompt, String extraButtons) {
        return "<tr id=" + customPrefix + "Totals style='white-space: nowrap'><td>" + addPrompt + extraButtons + "</td><td width=100% colspan=99>&nbsp;&nbsp;</td></tr>";

    }

    public String showSpacer(Request req, BugStruct bs, Vector data, boolean readonly){
        
        String spacer = "";
        if (this.showspacer)
            spacer = "<tr><td colspan=" + (this.TYPES.length*2) + "><HR width=100%></td></tr>";
    
        return spacer;
    }

    // displays each record as its own block of label/value rows
    public void customFormattingWithRows(Request req, BugStruct bs, 
                                         boolean mandatory, boolean readonly, boolean newBug, 
                                         boolean forFilter, Object val, int span, String fieldPrefix, 
                                         UserProfile up, String bugInfo, WorkflowStruct wf, 
                                         StringBuffer out, StringBuffer sbTextOnly) 
    {

      StringBuffer sb = new StringBuffer();

      sb.append("<TD colspan=" + (BugManager.getExtraSpan(req) + 1) + "><P>\n");

      sb.append("<style type=\"text/css\">\n" +
                "table." + customPrefix + " th { text-decoration: underline; text-align: left; white-space: nowrap;}\n" +
                "table." + customPrefix + " td {text-align: left;}\n" +
                "</style>");

      sb.append("<table border=0 class=" + customPrefix + " cellspacing=0 cellpadding=0 style=\"border: 1px solid black; width: 100%;\">\n");

      Vector data = getGeneralDataRowSets(val);
      sb.append("<input type=hidden name=field" + me.mId + " value=" + data.size() + ">");
      sb.append("<input type=hidden id=" + customPrefix + "RowCount value=" + (data.size() == 0 ? 1 : data.size()) + ">");
      sb.append("<input type=hidden id=" + customPrefix + "RowMax value=" + this.rowMax + ">");

      boolean empty = true;
      for (int r = 1; r <= rowMax; r++) {

        Hashtable rowData = null;
        if (data != null && !data.isEmpty())
          try {
            rowData = (Hashtable) data.elementAt(r - 1);
          } catch (Exception ex) {
          }

        if (rowData == null)
          rowData = new Hashtable();

        // only the first row shows when editing, other rows show when they have data
        if ((r <= 1 && !readonly) || !rowData.isEmpty()) {

          empty = false;

          String trClass = "";
          if (readonly) {
            trClass = " class=menurow" + ((r + 1) % 2 + 1);
          }

          sb.append("\n<tr" + trClass + " id=" + customPrefix + "Row" + r + ">");
        } else {
          sb.append("\n<tr id=" + customPrefix + "Row" + r + " style=\"display: none;\">");
        }

        sb.append("<td>\n");
        sb.append("<table border=0 width=100% cellspacing=0 cellpadding=5>\n");

        sb.append("<tr>\n");

        for (int t = 1; t < TYPES.length; t++) {

          sb.append("<td class='label'>" + mTitles.get(new Integer(t)) + ":</td>");
          if (readonly) sb.append("<td class=in><DIV name=" + customPrefix + "Row" + r + "Cell" + t + ">" + getValOrBlank(req, rowData, "" + t) + "</DIV></td>\n");
          else {
            sb.append(getCustomRow(req, bs, new Integer(t), r, (String) rowData.get("" + t), newBug, false));
          }

          // two fields per line
          if ((t % 2) == 0 && t < (TYPES.length - 1))
            sb.append("</tr><tr>");
        }

        sb.append("</tr>");

        if (!readonly) {
          sb.append("<tr>");
          sb.append("<td colspan=99><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" onclick=\"javascript:clearCustomRow('" + customPrefix + "'," + mTitles.size() + "," + r + ");\">&nbsp;&nbsp;<hr><hr></td>\n");
          sb.append("</tr>");
        }

        sb.append("</table>");
        sb.append("</td>");
        sb.append("</tr>\n");
      }

      if (!readonly) {

        String addPrompt = "";
        if (!readonly) {
          addPrompt = "<img style=\"cursor: pointer;\" id=" + customPrefix + "AddImage src=\"<SUB REVISIONPREFIX>com/other/add.gif\" onclick=\"javascript:addCustomRow('" + customPrefix + "');\"> Add";
        }

        sb.append("<tr id=" + customPrefix + "Totals><td>" + addPrompt + "</td></tr>\n");
      }

      sb.append("</TABLE>\n");
      sb.append("</TD>\n");

      if (!empty) {
        out.append(sb.toString());
      }
    }

  public Hashtable innerTitles(){

    // Cached per instance, so each field gets its own converted titles.
    if (innerTitlesCache != null)
      return innerTitlesCache;

    Hashtable titles = new Hashtable();

    for (int c = 1; c <= mTitles.size(); c++){
      Integer i = new Integer(c);
      titles.put(i, convertSpaces("" + mTitles.get(i)));
    }

    innerTitlesCache = titles;
    mInnerTitles = titles;
    return titles;
  }

  @Override
  public boolean showSeparateFieldsForColumnPrefs(){
    return true;
  }

  // do the config we need...
  public void loadConfig(){}

  // return a default value string if the field is hidden, otherwise null
  public String fieldHidden(Request req, int field){
    return null;
  }

  // return a default value string if the field is readonly, otherwise null
  public String fieldReadonly(Request req, int field){
    return fieldReadonly(req, field, null);
  }

    // return a default value string if the field is readonly for this row, otherwise null
    public String fieldReadonly(Request req, int field, Hashtable rowValues) {
        return null;
    }

  // overridable so subclasses can change the column order
  public int getAltOrder(Request req, int index) {
    return index;
  }

    public String getAltTitle(Request req, int index, String title) {
        return title;
    }

    // this is the subclasses chance to put some text before the input
    public String getPreInput(Request req, String fieldName) {
        return "";
    }

    // this is the subclasses chance to add style to a row
    public String getRowStyleParams(Request req, Hashtable rowData) {
        return "";
    }

    // this is the subclasses chance to add other attributes to a row
    public String getRowOtherParams(Request req, Hashtable rowData) {
        return "";
    }

    // this is the subclasses chance to put some misc stuff in the input tag
    public String getInputParams(Request req, String fieldName, Integer fieldId) {
        return "";
    }

    public String getInputWidth(Request req, Integer fieldId) {
        return "width: 95%;";
    }
    
    public String getExtraButtons(Request req) {
      return "";
    }

    // whether the close icon goes at the end of the row instead of the start
    public boolean showCloseIconLast() {
      return false;
    }

    // whether the close icon is shown on each row
    public boolean showCloseIcon() {
      return true;
    }

    public String getHeaderStyle(Request req) {
      return "";
    }

    public String getColumnWidth(Request req, int field, String current){
      return current;
    }

    public void customFormattingExtras(Request req) {

    }

    // need to overwrite this for multiple lists per object type
    public DropdownHashtable getListField(int field){

        // Returns null for columns without a dropdown list; checkForData treats those as
        // data-bearing.
        return this.LIST_FIELDS[field];
    }

    public boolean readonlyTableCellAlignRight() {
        return false;
    }
}
