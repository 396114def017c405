package com.other;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Base class for custom user fields that store rows of cells in a text value.
 *
 */
public class CustomUserField extends UserField
{
  public Hashtable mTitles = new Hashtable();
  public Hashtable mFilterName = new Hashtable();
  public static String TD = "|TD|";
  public static String TR = "|TR|";
  public int rowMax = 12;
  public String customPrefix;
  public int numCells;
  protected UserField me;

  public CustomUserField(UserField uField, String prefix)
  {
  	super(uField.mContextId);
  	me = uField;
  	// Prefix "X" with field id 7 gives "XF7", so request attributes are named like "XF7Row1Cell2".
  	customPrefix = prefix + "F" + me.mId;
  	// This runs inside the constructor, so an override of setupTitles cannot rely on subclass
  	// instance fields, which are not yet initialized. numCells is the number of titles it leaves.
  	setupTitles();
  	numCells = mTitles.size();
  }
  
  public void setRowMax(int max)
  {
      rowMax = max;
  }

	public void setupTitles()
	{
		mTitles.put(new Integer(1),"No Titles Defined");
		mFilterName.put(new Integer(1),"No Fields Defined");
	}

	public String[] split(String str, String regex)
	{
	  
    Vector v = CheckMailSearch.splitter(str, regex); 
	  String[] ret = new String[v.size()];
	  for (int i = 0; i < v.size(); i++)
	    ret[i] = v.elementAt(i).toString();
	  return ret;
	}
	
	//turns the text field into an array of data loaded into a hashtable
  public static Vector getGeneralDataRowSets(Object val)
  {
  	Vector v = new Vector();
  	
  	if (val == null)
  	{
      return v;
  	}
    
  	// String.split drops trailing empty strings, so a final "|TR|" adds no empty row.
  	String[] rows = val.toString().split("\\|TR\\|");
  	
  	// Loop through the rows.
  	for (int r = 0; r < rows.length; r++)
  	{
   		// Put the fields into a hash table and get sizes.
  		Hashtable h = new Hashtable();
  		String[] cells = rows[r].toString().split("\\|TD\\|");

      // Loop through the cells.
      for (int c = 0; c < cells.length; c++)
      {
        // Split the cell at the first colon into key and value.
        int index = cells[c].indexOf(":");
        // The split is at the first colon, so values may contain colons. A cell with no key before
        // its colon is ignored, and a row with no valid cell is dropped.
        if (index > 0)
          h.put(cells[c].substring(0,index),cells[c].substring(index+1));
      }
    
      // Add if it contains data.
      if (h.size() > 0)
        v.addElement(h);
  	}
  	
  	return v;
  }
  
  //used for import to determine which fields shouldn't be filled
  public boolean checkForData(int colCnt, String val)
  {    
    if (val.length() > 0)
      return true;
      
    return false;
  }
  
  //adjustments that happen before concat in import
  public String cellAdjustments(Request req, int colCnt, String val, int row) throws Exception
  {
    return val;
  }
  
  public String cellAdjustments(int colCnt, String val) throws Exception
  {
    return cellAdjustments(null, colCnt, val, -1);
  }
  
  /**
   * method used by import to get the field value that needs to be inserted;
   * the rows built from the request are appended to the current value
   */  
  public String customGetImportValue (Request req, BugStruct bs, BugEntry be) throws Exception
  {
    return customPopulateText(req, bs, be, true);
  }
  
  @Override
  public String customPopulateText(Request req, BugStruct b, BugEntry be) throws Exception
  {
    return customPopulateText(req, b, be, false);  
  }
  
  /**
   * a general method that builds the string format recognized by getGeneralDataRowSets 
   * which is used by customQuickFormat to break down the custom structure
   * if the adobe import setting is on, this method will read the
   * cells of every row
   */
  public String customPopulateText(Request req, BugStruct bs, BugEntry be, boolean forImport) throws Exception
  {
  	StringBuffer rows = new StringBuffer();
  	
    // Loop through the rows from 1-numRows
    for (int r=1; r <= rowMax; r++) 
    {
      Properties props0 = ContextManager.getGlobalProperties(0);
    	//on a non-adobe import, exit loop after one row
      if (!"1".equals(props0.get("ADOBE_IMPORT")) && r > 1 && forImport)
        break;
      
      StringBuffer line = new StringBuffer();
      boolean lineData = false;
      
      //loop from 1-numCells
      for (int c=1; c <= numCells; c++) 
      {
      	String cell = "";
      	String attName = customPrefix + "Row" + r + "Cell" + c;
            
      	if (forImport && !"1".equals(props0.get("ADOBE_IMPORT")))
      	{
            attName = customColumnHeading(null, c);
      	}
            
      	cell = req.getAttribute(attName);
            
      	//skip values containing the row or cell delimiters
      	if (cell.length() > 0 && (!cell.contains(TD) && !cell.contains(TR)))
      	{
      		//allows container to adjust and modify this value
      	  cell = cellAdjustments(req, c, cell, r);
      			
          // Empty cells are skipped but numbering keeps positions: cells "a", "", "b" give
          // "1:a|TD|3:b|TD|".
          line.append(c + ":" + cell + TD);
          
          //adjustable method used by import to determine which fields shouldn't be filled
      	  if (checkForData(c, cell))
            lineData = true;
      	}
      } 
  	
      if (lineData)
  	    rows.append(line.toString() + TR);
    } 
    
    //concatenate the string if this is an import and return it
    if (forImport)
    {
        // Imports append the new rows to the stored value instead of replacing it.
        String current = (String)bs.getUserField(me.mId);
        if (current == null)
            current = "";
    	return current + rows.toString();
    }
    
  	return rows.toString(); //just return what it built up to
  }
  

  public String customQuickFormat(Request req, Object val, UserProfile up)
  {
    return customQuickFormat(null, req, val, up);
  }

	public String customQuickFormat(Hashtable titles, Request req, Object val, UserProfile up)
	{
    StringBuffer sb = new StringBuffer();
	  Vector rows = getGeneralDataRowSets(val);
  	sb.append("<FORCE_HTML><table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; empty-cells: show;\">");
  	// The title row appears only when titles are given and there is at least one row.
  	if (titles != null && rows.size() > 0)
  	{
  		sb.append("<tr>");
	    for (int t = 1; t <= titles.size(); t++)
		    sb.append("<th>" + titles.get(new Integer(t)) + "</th>");
		  sb.append("</tr>");
  	}

  	// Loop through the rows.
	  for (int r=1; r <= rows.size(); r++)
	  {
	  	// Get the fields of this row.
  		Hashtable h = (Hashtable)rows.elementAt(r-1);

      // Deal with this line.
      sb.append("<tr>");
        
      // Loop through the data.
      for (int c=1; c <= Math.max(numCells, h.size()+1); c++)
      {
      	String cell = (h.get(c+"") == null) ? "" : (String)h.get(c+"");
        sb.append("<td>" + escapeCell(cell) + "</td>");
      }
				
      sb.append("</tr>");
  	} 

  	sb.append("</table></FORCE_HTML>");
  	return sb.toString();
	}

	/**
	 * Escapes the five HTML-special characters so stored cell text cannot alter the table markup.
	 */
	private static String escapeCell(String s)
	{
	  StringBuffer out = new StringBuffer(s.length());
	  for (int i = 0; i < s.length(); i++)
	  {
	    char ch = s.charAt(i);
	    switch (ch)
	    {
	      case '&': out.append("&amp;"); break;
	      case '<': out.append("&lt;"); break;
	      case '>': out.append("&gt;"); break;
	      case '"': out.append("&quot;"); break;
	      case '\'': out.append("&#39;"); break;
	      default: out.append(ch);
	    }
	  }
	  return out.toString();
	}
	
	/**
	 * An empty or missing first value means no filter, so the check passes. If only the second
	 * number fails to parse, num2 stays null and the check goes on.
	 */
	public boolean checkComplexNum(Hashtable custHash, String fieldName, Double bsVal)
	{
    String num1Str = (String)custHash.get(fieldName);
    String num2Str = (String)custHash.get(fieldName+"_2");
    if (num1Str == null || num1Str.length() == 0)
    	return true;
    if (num2Str == null)
    	num2Str = "";
    Double num1 = null;
    Double num2 = null;
    try {
      num1 = new Double(num1Str);
      num2 = new Double(num2Str);
    } catch (Exception e) {
      if (num1 == null)
      	return true;
    }
    
		//indicates custom filters
    int op = -1;
    int op2 = -1;
    int andOr = -1;
    
    // Ops stay -1 when missing or unparseable. Parsing stops at the first failure, so later ops
    // keep -1 too.
    try {
      op = Integer.parseInt((String)custHash.get(fieldName+"_Op"));
      op2 = Integer.parseInt((String)custHash.get(fieldName+"_2Op"));
      andOr = Integer.parseInt((String)custHash.get(fieldName+"_AndOr"));
    } catch (Exception e) { }
      
		if (!FilterStruct.complexFieldDoublePass(bsVal.doubleValue(), num1, op, num2, op2, andOr))
		{
			return false;
		}
			return true;
	}
	
  /**
   * Each date is epoch milliseconds or, failing that, text parsed relative to the user's profile.
   * If the second fails, date2 stays null.
   */
  public boolean checkComplexDate(Request req, Hashtable custHash, String fieldName, Date bsDate)
  {   
    UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
    String date1Str = (String)custHash.get(fieldName);
    String date2Str = (String)custHash.get(fieldName+"_2");
    if (date1Str == null || date1Str.length() == 0)
      return true;
    if (date2Str == null)
      date2Str = "";
      
    //indicates custom filters
    int op = -1, op2 = -1, andOr = -1;
    
    try {
      op = Integer.parseInt((String)custHash.get(fieldName+"_Op"));
      op2 = Integer.parseInt((String)custHash.get(fieldName+"_2Op"));
      andOr = Integer.parseInt((String)custHash.get(fieldName+"_AndOr"));
    } catch (Exception e) { }
    
    RelativeDate date1 = null, date2 = null;
    Date val = null;
    
    // Try to get date1 and date2
    try {
      val = bsDate;
    	try {
        date1 = new RelativeDate(Long.parseLong(date1Str));
      } catch (Exception e) {
        date1 = new RelativeDate(up, date1Str);
      }
      try {
        date2 = new RelativeDate(Long.parseLong(date2Str));
      } catch (Exception e) {
        date2 = new RelativeDate(up, date2Str);
      } 
    } catch (Exception e) {
      if (date1 == null)
        return true;
    }
    
    // A bug with no date fails any filter that sets a first date.
    if (date1 != null && val == null)
      return false;  // bug state date is null and user has entered a date1 filter
    
    SimpleDateFormat dateTimeFormatter =  ModifyBug.getShortDateTimeFormat(up);
	  // Dates are compared in the time zone of the user's short date-time format, falling back to
	  // ModifyBug.getTimeZone(null).
	  TimeZone timeZone = null;
	  if (dateTimeFormatter != null)
	    timeZone = dateTimeFormatter.getTimeZone();
	  else
      timeZone = ModifyBug.getTimeZone(null);
    
    if (!FilterStruct.checkDate(up, date1, date2, op, op2, andOr, val, timeZone))
    {
      return false;
    } else  /// pass 
      return true;
	}

  //////////////////////////////////////////////////////////
  // Overridable methods for customization
  //////////////////////////////////////////////////////////
  
  @Override
  public boolean customBugPass(Request req, Object bsVal, FilterStruct fs, BugStruct bs)
  {
    // The defaults below filter nothing, give every column the field name and sort all bugs as
    // equal.
    return true;
  }  

  @Override
  public String customColumnHeading(UserProfile up, int columnHeading)
  {
    return mName;
  }

  @Override
  public String customColumnValue(Request req, Object val, int preceedingSpaces,
                                  BugStruct bs)
  {
    return null;
  }

  @Override
  public void customForFilter(Request req, boolean top, boolean bottom, Object val, int noOfColumns,
                              String inputPrefix, UserProfile up, String bugFormString,
                              WorkflowStruct nextWorkflow, StringBuffer htmlStringBuffer, StringBuffer textStringBuffer)
  {
  	htmlStringBuffer.append("<td>Field " + me.mId + ": No Custom Class Defined</td>");
  }

  public void customSetupFilterValues(Request req, FilterStruct fs, UserProfile up) 
  {
  }
  public void customSetUserFieldOps(Request req, FilterStruct customFS)
  {
  }
  @Override
  public int customCompare(BugStruct b1,BugStruct b2, double sortOrder)
  {
    return 0;
  }
  

  @Override
  public void customFormatting(Request req, BugStruct bs, boolean dispChange, boolean top, boolean bottom, boolean isPrint, Object val, int noOfColumns,
                               String inputPrefix, UserProfile up, String bugFormString, WorkflowStruct nextWorkflow, StringBuffer htmlStringBuffer,
                               StringBuffer textStringBuffer)
  {
  	htmlStringBuffer.append("<td>Field " + me.mId + ": No Custom Class Defined</td>");
  }

  @Override
  public void populateRequest(Request req, Object value) 
  {
      req.mCurrent.put("field" + me.mId, value);
  }

  
  /*
   * Method to allow the userfield to toString itself
   */
  public boolean toStringUserField(StringBuffer ret, UserProfile up, Object val, Integer inner, boolean commaNeeded)
  {
    int op = -1, op2 = -1, andOr = -1;
    String field1 = "";
    String field2 = "";

  	Hashtable hash = (Hashtable)val;
  	if (inner != null)
  	{
  	  String title = (String)mFilterName.get(inner);
	    try {
	      field1 = (String)hash.get(title);
	      op = Integer.parseInt((String)hash.get(title+"_Op"));
	      op2 = Integer.parseInt((String)hash.get(title+"_2Op"));
	      andOr = Integer.parseInt((String)hash.get(title+"_AndOr"));
	      field2 = (String)hash.get(title+"_2");
	    } catch (Exception e) { }

	    if (field1 == null || field1.length() == 0)
	      return commaNeeded;
	    if (field1.length() > 0)
	    {
        if (commaNeeded)
          ret.append(", ");
        commaNeeded = true;
        boolean isDate = false;
        if (hash.get(title+"_RelativeDate") != null)
        {
          // A throwaway profile gives relative dates a context to parse against.
          if (up == null)
            up = new UserProfile(mContextId);
          RelativeDate date1 = null, date2 = null;
          isDate = true;
          try {
            try {
              date1 = new RelativeDate(Long.parseLong(field1));
            } catch (Exception e1) {
              date1 = new RelativeDate(up, field1);
            }
            try {
              date2 = new RelativeDate(Long.parseLong(field2));
            } catch (Exception e2) {
              date2 = new RelativeDate(up, field2);
            }
          } catch (Exception e) { }
          if (date1 == null)
            return commaNeeded;

          SimpleDateFormat format;
          // A non-zero same-day offset shows the time as well as the date.
          if (date1.sameDayOffset() != 0)
            format = ModifyBug.getShortDateTimeFormat(up);
          else
            format = ModifyBug.getShortDateFormat(up);

          field1 = format.format(date1.getDate(up));
          if (date2 != null)
            field2 = format.format(date2.getDate(up));
        }

	      // A stored list replaces the value with its toString, like "[a, b]".
	      Vector vals = (Vector)hash.get("INTERNALV:"+title);
	      if (vals != null)
	      	field1 = vals.toString();
	      ret.append(customColumnHeading(up, inner.intValue()) + " " + FilterStruct.opstring(op,isDate) + " " + field1);
	      if (field2.length() > 0)
	        ret.append(" " + FilterStruct.andOrString(andOr) + " " + FilterStruct.opstring(op2,isDate) + " " + field2);
	    }
  	}
  	return commaNeeded;
  }

  public Hashtable innerFilterNames()
  {
  	return mFilterName;
  }

	public String getFilterLabel(Request req, Integer inner)
	{
		return UserField.getNameTranslation(req, me);
	}

	@Override
	public String toString()
	{
		return "CustomUserField " + me.mId + ": " + me.mName;
	}

	public boolean showSeparateFieldsForColumnPrefs()
	{
		return false;
	}

  public int getColorCodeType()
  {
    return(me.mType);
  }
  
  /**
   * generic entry point for calling named functions
   */
  public Object function(String functionName, Object params)
  {
	  return(null);
  }
  
  /**
   * is this a calculated field
   */
  public boolean isCalculatedField()
  {
	  return(false);
  }

  public double getNumber(BugStruct bugStruct, int cellOffset, int cellId, int uId)
  {
	  return(0.0);
  }

  public double getNumber(BugStruct bugStruct, int cellOffset, int cellId, int uId, String text)
  {
	  return(0.0);
  }
  
  public Date getDate(Object bsVal, int cellId, int uId)
  {
    return(null);
  }
}
