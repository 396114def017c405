/*
 * Counts punch items from the current set's bug list and shows the counts as HTML, CSV, Word or
 * Excel output, or passes them to the chart builder. generateMonthReport groups items by month row
 * and generatePunchReport by the value of a user field. Both fill a Hashtable of four-slot count
 * arrays through incrementKey, in COLUMN_HEADERS order (issued, open, closed, late). createTable
 * then walks a fixed or generated list of row keys and prints each row's counts, while with chart
 * set the same map goes to buildChart. process joins the three sections into one page or export
 * and adds the chart links.
 */
package com.other;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class MerckSeronoPunchReport implements Action{
	
	/**
	 * Each value serves both as a user-field number passed to getUserField and as the fieldSide
	 * mode that createTable and the chart branch check to pick the row labels and header.
	 */
	public static int PUNCHRAISED = 3;
	public static int PROJECTAREA = 30;
	
	/**
	 * User field read as a Long holding milliseconds; an open item counts as late only if this is
	 * positive and earlier than the current time.
	 */
	public static int DUEDATE = 11;

	/**
	 * Four column names whose order matches the four slots that incrementKey fills.
	 */
	public static String [] COLUMN_HEADERS = new String [] {"Total Punch Issued", "Current Punch Open", "Total Punch Closed-Out", "Total Punch Late"};
	
	/**
	 * Row keys for the PUNCHRAISED grouping. Field values must match these strings exactly to
	 * appear in a row; other values are counted but never printed.
	 */
	public static String [] STAGES = new String [] {"Phase 0", "Phase A", "Phase B", "Phase C", "Phase D", "Phase E", "Phase F"};
	
	public static String [] PROJECTAREA_VALS = new String [] {"USP", "DSP", "TecFac", "NEW BUILD"};
	
	
	public void process (Request req)
	{
		StringBuffer sb = new StringBuffer();
  
	    
	    // The export display returns CSV of all three sections, separated by blank lines, with no
	    // HTML around it.
	    if ("export".equals(req.mCurrent.get("display"))){
	       	
	    sb.append (MerckSeronoReport.writeHeaderCSV());
	    	
	    sb.append (generateMonthReport (req, true, false));
	    sb.append ("\n\n" + generatePunchReport (req, PUNCHRAISED, true, false));
	    sb.append ("\n\n" + generatePunchReport (req, PROJECTAREA, true, false));
	  
	    req.mCurrent.put("RAW", sb.toString());
	    return;
	    
	    }
	   
	   
	    sb.append ("<table border=1 style=\"border-style: none;\" width=60%>");

	    sb.append (generateMonthReport (req, false, false));
	    
	    
	    
	    // Each link passes the report number the chart class maps to the same generator (3 month,
	    // 4 phase, 5 project area) and the PUNCH type, whose count arrays carry no total slot.
	    sb.append ("<tr height=40><td style=\"border-style: none;\" colspan=5><a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=3&type=" + MerckSeronoChart.PUNCH + "\">View Chart</a></td></tr>");
	    
	    
    	sb.append (generatePunchReport (req, PUNCHRAISED, false, false));
    	
    	sb.append ("<tr height=40><td style=\"border-style: none;\" colspan=5><a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=4&type=" + MerckSeronoChart.PUNCH + "\">View Chart</a></td></tr>");
    	
    	sb.append (generatePunchReport (req, PROJECTAREA, false, false));
    	
    	sb.append ("<tr height=40><td style=\"border-style: none;\" colspan=5><a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=5&type=" + MerckSeronoChart.PUNCH + "\">View Chart</a></td></tr>");                               
		
    	sb.append ("</tr></table>");

	  	    
	    String sDisplay = (String) req.mCurrent.get("display");
	    
	    Properties props = ContextManager.getGlobalProperties(req);
	    
	    String css = (String)props.get("styleName");
		    
	    String cssContents = new String();
	    
	    // Inline CSS is fetched only for the excel, word and noheader displays.
	    if(((sDisplay!=null)&&((sDisplay.compareTo("excel")==0)||(sDisplay.compareTo("word")==0)))||
	    		(sDisplay!=null)&&(sDisplay.compareTo("noheader")==0))
	      	    	cssContents = Report.getInlineCss(req, css);
	    
	    if((sDisplay!=null)&&(sDisplay.compareTo("word")==0))
	    {
	    	
	    	//Add data to raw for output
	    	String content = cssContents.toString()+sb.toString();
	        
	    	// Word and Excel output is the inline CSS followed by the HTML table, sent as an
	    	// attachment; Content-Length is the string's char count.
	    	String data = HttpHandler.HTTP_OK + "Content-Type: application/msword\r\nContent-Disposition: attachment; filename=report.doc\r\nContent-Length: "+content.length()+"\r\n\r\n"+content.toString();
			req.mCurrent.put("RAW", data.toString());
		    
	    	return;
	    }
	    
	 	else if((sDisplay!=null)&&(sDisplay.compareTo("excel")==0))
	 	{

	    	//Add data to raw for output
	    	String content = cssContents.toString()+sb.toString();
		    String data = HttpHandler.HTTP_OK + "Content-Type: application/vnd.ms-excel\r\nContent-Disposition: attachment; filename=report.xls\r\nContent-Length: "+content.length()+"\r\n\r\n"+content.toString();
			req.mCurrent.put("RAW", data.toString());
			return;
	
	
	 	}
	 	else if ("noheader".equals (req.mCurrent.get("display")))
	 	{
	 		// noheader switches to the report-only page; the table is still stored in TABLE as in
	 		// the normal view.
	 		req.mCurrent.put ("page", "com.other.MerckReportOnly");
	 	}
	 	
	    
	    req.mCurrent.put("TABLE", sb.toString());
	    
	    return;
	}
	
	
	/**
	 * Creates a four-slot array the first time a key is seen, so pos must be 0 to 3.
	 */
	public static void incrementKey (Hashtable h, String key, int pos)
	{
		if (h.get(key) == null)
			h.put (key, new int [4]);
		
		int [] totals = (int []) h.get(key);
		
		totals[pos]++;
		
		h.put (key, totals);
		
	}
	
	/**
	 * Returns 0 for a null table or a missing key; stored values must be Integer objects.
	 */
	public static int getKey (Hashtable h, String key)
	{
		if (h == null || h.get (key) == null) return 0;
		Integer i = (Integer) h.get (key);
		
		return i.intValue();
	}
	
	/**
	 * Linear search using equals on each element; an empty array gives false.
	 */
	public static boolean inArray (String [] vals, String val)
	{
		for (int i = 0; i < vals.length; i++)
			if (vals[i].equals (val))
				return true;
		return false;
			
	}
	
	public static Object generateMonthReport (Request req, boolean csv, boolean chart){

		
		BugManager bm = ContextManager.getBugManager(req);
		ContextManager.getConfigInfo (req);
		SetDefinition sd = MainMenu.getSetDefinition (req);
			
		// The sort settings are applied to the object returned by clone(), and a filter is created
		// on it when it has none, before the list is fetched.
		try {
		SetDefinition sd2 = (SetDefinition) sd.clone();
		if (sd2.mFilterStruct == null)
		    sd2.mFilterStruct = new FilterStruct (bm.mContextId, false);
				
		sd2.mBugComparer.setType (7.0);
		sd2.mBugComparer.setSortOrder (true);
		
		Hashtable fieldValues = new Hashtable();
		String fieldValue;
		
		
		String [] columnHeaders = COLUMN_HEADERS;
		
		// The first counted item's year becomes the start year, and row 1 is its January. Each
		// change of year adds 12 rows, and each change of month adds the month difference, which
		// may be negative. E.g. March of the first year is row 3, and February of the next year is
		// 3 + 12 + (2 - 3) = 14. Rows follow calendar months only when items arrive in entry-date
		// order.
		int currentMonth = 1;
		int currentYear = -1;
		int currentRow = 1;
		
		Vector buglist = bm.getBugList (sd2, req);
			
	    for (int c = 0; c < buglist.size(); c++){
	    BugStruct bs = (BugStruct) buglist.elementAt(c);
		
		
	    int month = bs.mDateEntered.getMonth() + 1;
	    int year = bs.mDateEntered.getYear();
	    
	    // Items whose getYear value is below 109 are skipped and leave the row numbers unchanged.
	    if (year < 109)
	    	continue;
	    
	    if (currentYear == -1)
	    	currentYear = year;
	    
	    if (month != currentMonth || year != currentYear)
	    {
	    	if (year != currentYear)
	    	{
	    		currentRow += 12;
	    		currentYear = year;
	    	}
	    	
	    	currentRow += month - currentMonth;
	    	
	    	currentMonth = month;
	    	
	    }
	    fieldValue = ""+ currentRow;
	    
	    long dueDate = -1;
		
		// If the field is missing or not a Long, the exception is ignored and dueDate stays -1, so
		// the item is never late.
		try {
		dueDate = ((Long) bs.getUserField (DUEDATE)).longValue();	
		}catch (Exception ex){}
		
		incrementKey (fieldValues, fieldValue, 0);
	    
	    boolean closed = bs.mCurrentStatus.equals ("Closed");
	    
	    // An open item still counts as closed when user fields 15, 17, 20 and 29 are all filled
	    // in.
	    if (!closed && !bs.userFieldIsBlank(15) && !bs.userFieldIsBlank (17) && !bs.userFieldIsBlank (20)  && !bs.userFieldIsBlank(29))
	    	closed = true;
	    
	    if (closed)
	    	incrementKey (fieldValues, fieldValue, 2);
	    else 
	    	incrementKey (fieldValues, fieldValue, 1);
	    	
	    if (!closed && dueDate > 0 && dueDate < System.currentTimeMillis())
	    	incrementKey (fieldValues, fieldValue, 3);
	    
	    }
	    
	    // The last row number is stored under a marker key, so createTable and the chart can
	    // rebuild the row list "1" to total. E.g. a last row of 14 gives rows "1" to "14", and
	    // months with no items print zeros. With no counted items the total stays 1.
	    fieldValues.put ("###TOTAL###", new Integer (currentRow));

	    
	    // With chart set the result is a ChartLoader, otherwise table text; callers cast it to
	    // match.
	    if (chart){
	    	int total = ((Integer) fieldValues.get ("###TOTAL###")).intValue();
	    	
	    	String[] sideValues = new String [total];
	    	
	    	for (int c = 0; c < total; c++)
	    		sideValues[c] = "" + (c+1);
	    	return MerckSeronoChart.buildChart (req, fieldValues,  sideValues, total, COLUMN_HEADERS);
	    }
	    
		return createTable (req, -1, fieldValues, csv);
				
		}catch (Exception ex) {
			// Any failure goes to ExceptionHandler and the method returns an empty string.
			ExceptionHandler.handleException (ex);
		}
		
		return "";
	}
	
	
	public static Object generatePunchReport (Request req, int fieldSide, boolean csv, boolean chart) {
		BugManager bm = ContextManager.getBugManager(req);
		ContextManager.getConfigInfo (req);
		SetDefinition sd = MainMenu.getSetDefinition (req);
			
		try {
		SetDefinition sd2 = (SetDefinition) sd.clone();
		if (sd2.mFilterStruct == null)
		    sd2.mFilterStruct = new FilterStruct (bm.mContextId, false);
		
		Vector buglist = null;

		Hashtable fieldValues = new Hashtable();
		
		String fieldValue = null;
		
				
		buglist = bm.getBugList (sd2,req);
	    for (int c = 0; c < buglist.size(); c++){
	    BugStruct bs = (BugStruct) buglist.elementAt(c);
	 
	    // Items are grouped by the string value of user field fieldSide; items without it are
	    // skipped entirely.
	    fieldValue = (String) bs.getUserField (fieldSide);
	    
	    if (fieldValue == null)
	    	continue;
	    
	    long dueDate = -1;
		
		try {
		dueDate = ((Long) bs.getUserField (DUEDATE)).longValue();	
		}catch (Exception ex){}
		
		incrementKey (fieldValues, fieldValue, 0);
	    boolean closed = bs.mCurrentStatus.equals ("Closed");
	    
	    // Here only user fields 15 and 17 need to be filled in for an open item to count as
	    // closed.
	    if (!closed && !bs.userFieldIsBlank(15) && !bs.userFieldIsBlank (17))
	    	closed = true;
	    
	    if (closed)
	    	incrementKey (fieldValues, fieldValue, 2);
	    else 
	    	incrementKey (fieldValues, fieldValue, 1);
	    	
	    if (!closed && dueDate > 0 && dueDate < System.currentTimeMillis())
	    	incrementKey (fieldValues, fieldValue, 3);
	    
	  
	    }
	    
	
	   // The chart rows are STAGES for PUNCHRAISED and PROJECTAREA_VALS for any other field.
	   if (chart)    {
		    String [] sideValues = PROJECTAREA_VALS;
		    if (fieldSide == PUNCHRAISED)
		    	sideValues = STAGES;
		    return MerckSeronoChart.buildChart (req, fieldValues,  sideValues, sideValues.length, COLUMN_HEADERS);
	    
	   }
	    
	    return createTable (req, fieldSide, fieldValues, csv);
		
		}catch (Exception ex) {
			ExceptionHandler.handleException (ex);
		}
		
		return "";
	}
	
	/**
	 * Builds a header row plus one row per side value, as HTML table rows or CSV lines. fieldSide
	 * picks the rows and first header: STAGES with "Phase" for PUNCHRAISED, the numbered rows
	 * under the marker key with "Month" for negative values, and PROJECTAREA_VALS otherwise.
	 */
	public static String  createTable (Request req, int fieldSide, Hashtable fieldValues, boolean csv)
	{
	
    try {	
    	StringBuffer sb = new StringBuffer();
    	
    	String header = "Month";
	    if (fieldSide == PUNCHRAISED)
	    	header = "Phase";
	    else if (fieldSide == PROJECTAREA)
	    	header = "Project Area";
	    	
	    
	    // In CSV the header line has no leading newline, while each data row below starts with
	    // one, so lines follow without blank lines.
	    if (!csv) sb.append ("<tr><td valign=bottom width=15%><b>" + header + "</b></td>");
	    else sb.append (header);
	    
	    for (int i = 0; i < COLUMN_HEADERS.length; i++){
	    if (!csv)	sb.append ("<td align=center><b>" + COLUMN_HEADERS[i] + "</b></td>");
	    else sb.append ("," + MerckSeronoReport.writeValueCSV(req, COLUMN_HEADERS[i]));
	    }
	    
	    if (!csv) sb.append ("</tr>");
	    
	    String [] sideValues = PROJECTAREA_VALS;
	    if (fieldSide == PUNCHRAISED)
	    	sideValues = STAGES;
	    else if (fieldSide < 0){
	    	int total = ((Integer) fieldValues.get ("###TOTAL###")).intValue();
	    	
	    	sideValues = new String [total];
	    	
	    	for (int c = 0; c < total; c++)
	    		sideValues[c] = "" + (c+1);
	    }
	    	
		for (int i = 0; i < sideValues.length; i++) {
			String value = sideValues[i];
			// Keys with no counted items get an all-zero row.
			int[] columnValues = (int []) fieldValues.get (value);
			if (columnValues == null)
				columnValues = new int[4];
		
			
			if (!csv)	sb.append ("<tr>");
			else sb.append ("\n");
			// "Phase A" is printed as "A"; the lookup above still used the full key.
			if (value.indexOf ("Phase ") == 0)
				value = value.substring ("Phase ".length());
			
			if (!csv) sb.append ("<td align=center>" + value + "</td>");
			else sb.append (MerckSeronoReport.writeValueCSV(req, "" + value));
			
			for (int j = 0; j < columnValues.length; j++) {
				
					if (!csv)  sb.append ("<td align=center>" + columnValues[j] + "</td>");
					else sb.append ("," + MerckSeronoReport.writeValueCSV (req, "" + columnValues[j]));
			
			
			}
			
			if (!csv)  sb.append ("</tr>");
			
			}
		 if (!csv)  sb.append ("</tr>");
	
		return sb.toString();
    }catch (Exception ex) {
    	// On failure the exception goes to ExceptionHandler and an empty string is returned.
    	ExceptionHandler.handleException (ex);
    }
    
    return "";
	}
	
	

}
