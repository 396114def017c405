/*
 * Builds report pages from the session's filtered item list. process routes on request flags:
 * quick-filter edit, running a saved report, email, export, column-preference changes, and edit,
 * delete or dashboard of a report; anything else goes to runReport. runReport settles the columns
 * and filter, may save the definition, then picks one renderer: map, a ReportAction class, a
 * summary cross-table, or the grouped quick report. The renderers read options from req.mCurrent
 * and add hidden inputs to reportVariables so the options form can submit the same report again.
 * They also put substitution values such as headings, totals and chart markup back into the
 * request. Chart data goes into a static LRU cache under a per-request id for the chart page to
 * fetch.
 */
package com.other;

import selroria.custom.anritsu.DashboardOrders;

import com.other.pdf.GeneratePDF;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

public class Report implements Action
{

	/**
	 * Reflection fields looked up once when the class loads; getFieldValue compares a heading's
	 * field against these to choose special formatting for priority, parent, id, elapsed time,
	 * rank and the three user fields.
	 */
	public static Field PRIFIELD = (Field)MainMenu.mFieldTable.get(MainMenu.PRIORITY);
	public static Field PARENTFIELD = (Field)MainMenu.mFieldTable.get(MainMenu.PARENT);
	public static Field IDFIELD = (Field)MainMenu.mFieldTable.get(MainMenu.ID);
	public static Field ELAPSEDFIELD = (Field)MainMenu.mFieldTable.get(MainMenu.ELAPSEDTIME);
	public static Field RANK = (Field)MainMenu.mFieldTable.get(MainMenu.RANK);
	public static Field ASSIGNEDTO = (Field)MainMenu.mFieldTable.get(MainMenu.ASSIGNEDTO);
	public static Field ENTEREDBY = (Field)MainMenu.mFieldTable.get(MainMenu.ENTEREDBY);
	public static Field LASTMODIFIEDBY = (Field)MainMenu.mFieldTable.get(MainMenu.LASTMODIFIEDBY);
	
	/**
	 * Appended to a heading title when that heading groups users by their group instead of by
	 * user.
	 */
	public static final String BY_GROUP = " (By Group)";

	private static final Integer TEMP_TOTAL = new Integer(1); 
	/**
	 * Prefix of the key renderSummaryReport uses for its combined remainder row.
	 */
	public static final String REMAINDER_PREFIX = "zzzz";
	
	/**
	 * Long-term session key under which runReport stores the ReportStruct just run; process reads
	 * it back when the quick filter is edited.
	 */
	public static final String LAST_REPORT_RUN = "LAST_REPORT_RUN";

	
	/**
	 * Zeroes hours, minutes and seconds in the default time zone; milliseconds are left as they
	 * were.
	 */
	private static void trimDate(Date d) {
		d.setHours(0);
		d.setMinutes(0);
		d.setSeconds(0);
	}
	
	private static String escapeHtml(String s)
	{
		if (s == null)
		{
			return s;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Returns true, meaning "different", unless both values are dates. Two dates count as equal
	 * when they fall on the same day. The milliseconds survive trimDate, hence the 1000 ms
	 * tolerance: 10:15:30.250 and 18:00:00.900 on one day trim to 00:00:00.250 and 00:00:00.900, a
	 * gap of 650 ms, so they are equal.
	 */
	private static boolean maybeDateNotEqual(Object o1, Object o2) {
	   if (o1==null || o2==null || !(o1 instanceof Date) || !(o2 instanceof Date))
        {
            return true;
        }
        else
        {
			Date d1 = new Date(((Date) o1).getTime());
			Date d2 = new Date(((Date) o2).getTime());
			trimDate(d1);
			trimDate(d2);
			return ((Math.abs(d1.getTime() - d2.getTime())) >= 1000);
		}
	}

	/**
	 * Joins the first d+1 counters with '-': set [2,0,5] with d=1 gives "2-0". The result names
	 * the ReportTotal_s placeholder for one header section.
	 */
	public static String setVar(int[] set, int d)
    {
        String ret = "";
        for (int i=0; i<set.length && i<=d; i++)
        {
            if (ret.length()>0)
            {
                ret += "-";
            }
            ret += set[i];
        }
        return ret;
    }

	// The set a report plug-in lists: the session's, which runReport has given the report's filter.
	public static SetDefinition getReportSetDefinition(Request req)
	{
		return MainMenu.getSetDefinition(req);
	}

	/**
	 * Creates the totals table only when it is null: each field id in totalFields, parsed from its
	 * string form, maps to 0.0. An existing table is returned as it is, so the totals it holds are
	 * kept.
	 */
	public static Hashtable checkTotalInit(Hashtable hTotal, Vector totalFields)
    {
        if (hTotal == null)
        {
	        hTotal = new Hashtable();
    	    Enumeration e = totalFields.elements();
        	while (e.hasMoreElements())
        	{
				Integer k = new Integer((String) e.nextElement());
				hTotal.put(k, new Double(0.0));
			}
        }
		return hTotal;
    }
    
    /**
     * Adds each item's value to every total in the table. Function 2 keeps the maximum; any other
     * function sums, including 1 (average), whose division happens where the total row is built.
     */
    public static void incrementTotals(Hashtable hTotal, BugStruct bs, int function)
    {
        double increment = 0.0;
		Enumeration e = hTotal.keys();
       	while (e.hasMoreElements())
       	{
			Integer k = (Integer) e.nextElement();
			double total = ((Double) hTotal.get(k)).doubleValue();

            increment = getIncrement(k, bs);

            // function 2 keeps the maximum, otherwise values are summed
            if (function == 2)
            {
                total = total > increment ? total : increment;
            }
            else
            {
                // Equal to total plus increment, worked with both values scaled by 1000 and scaled
                // back.
                total = ((total*1000.0) + (increment*1000.0))/1000.0;
            }
			hTotal.put(k, new Double(total));
		}
    }

    /**
     * The amount one item adds to a total for field k: ID adds 1 (a count), hours and rank add the
     * item's values, and ids above 100 are user fields numbered k-100. Their value has non-numeric
     * characters removed and is parsed. A null or unparsable value, or any other built-in id, adds
     * 0.
     */
    public static double getIncrement(Integer k, BugStruct bs)
    {
        double increment = 0.0;
    	if (k.equals(MainMenu.ID))
    	{
    		increment = 1;
    	}
    	else if (k.equals(MainMenu.ACTUALHOURS))
    	{
    		increment = bs.mActualHours;
    	}
    	else if (k.equals(MainMenu.ESTIMATEDHOURS))
    	{
    		increment = bs.mEstimatedHours;
    	}
    	else if (k.equals(MainMenu.RANK))
    	{
    		increment = bs.getRank();
    	}
    	else if (k.intValue() > 100)
    	{
    		Object obj = bs.getUserField(k.intValue()-100);
			try
			{
				// A null user-field value throws on toString and falls into the catch, adding 0.
				increment = new Double(Util.removeNonNumeric(obj.toString())).doubleValue();
			}
			catch (Exception ex)
			{
				increment = 0.0;
			}
    	}
    	return increment;

    }
    
    /**
     * Publishes the totals of every header level that has some, each under the key ReportTotal_s
     * plus setVar(set,level). These keys match the <SUB ReportTotal_s...> placeholders written
     * into the header divs by renderQuickReport.
     */
    public static void buildHeaderTotals(Request req, Hashtable[] headerTotals, Vector totalFields, int[] set, int len)
    {
	   	for (int tt=0; tt<len; tt++)
	   	{
	   		if (headerTotals[tt] != null)
	   		{
	   			req.mCurrent.put("ReportTotal_s"+setVar(set,tt), buildHeaderTotal(req, headerTotals[tt], totalFields));
	   		}
	   	}
    }
    
    /**
     * Formats totals as "( Name: value, Name: value )" in totalFields order. Built-in ids below
     * 100 take their title from MainMenu, and the ID total, a count, prints as an integer. User
     * fields print with the field's decimal places. A null table shows 0.0 for every field.
     */
    public static String buildHeaderTotal(Request req, Hashtable hTotals, Vector totalFields)
    {
		String listOfTotals = "&nbsp;&nbsp;<font class=reportTotal>( ";
		int comma = 0;
		Enumeration e = totalFields.elements();
		while (e.hasMoreElements())
		{
			Integer k = new Integer((String) e.nextElement());
			Double tot = new Double(0);
			if (hTotals != null)
			{
				tot = (Double) hTotals.get(k);
			}
			String name = "";
			String sTot = ""+tot;
			if (k.intValue() < 100)
			{
				name = (String) MainMenu.mTitleTable.get(k);
				if (k.equals(MainMenu.ID))
				{
					sTot = ""+tot.intValue();
				}
			}
			else
			{
				UserField uf = ContextManager.getBugManager(req).getField(k.intValue()-100);
				if (uf != null)
				{
					name = uf.mName;
					sTot = ModifyBug.fixDecimalPlaces(tot.toString(), uf.mDecimalPlaces);
				}
			}
			if (comma > 0)
			{
				listOfTotals += ", ";
			}
			listOfTotals += name+": "+sTot;
			comma++;
		}
		listOfTotals += " )</font>";
		return listOfTotals;
    }

    /**
     * Reads a stylesheet, trying the zip resources first and then the file system. The text is
     * stored under cssContents and also returned wrapped in a HEAD and STYLE block followed by
     * skin, color-code and extra CSS placeholders. Any failure is logged and an empty string is
     * returned.
     */
    public static String getInlineCss(Request req, String css)
    {
        String cssContents = new String();
	    try
	    {
	        InputStream is = null;
			is = ZipReader.getInstance("").readFile(css);

			if (is == null)
			{
				is = new FileInputStream(css);
			}
			if (is != null)
			{
   			    is = new BufferedInputStream(is);
			}

            // At most 63000 bytes are read; once the buffer is full, read is asked for zero bytes,
            // returns 0, and the loop stops.
            byte[] buffer = new byte[63000];
            int bytesRead = 0;
            int offset = 0;
            do
            {
                bytesRead = is.read(buffer, offset, buffer.length - offset);
                if (bytesRead > 0)
                {
                    offset += bytesRead;
                }
            }
            while (bytesRead > 0);
            req.mCurrent.put("cssContents", new String(buffer, 0, offset));
            cssContents = "<HEAD>\n<STYLE type=\"text/css\">\n"+new String(buffer, 0, offset) +"\n</STYLE><SUB SKINS_CSS><SUB COLORCODE_CSS><SUB ADDITIONAL_CSS>\n</HEAD>\n";
			is.close();
		}
		catch (Exception ex2)
		{
			ExceptionHandler.handleException(ex2);
		}
		return cssContents;
    }
    
    /**
     * Moves a date to the start of its group when headerGroupType is week, month or year: the
     * Monday of its week, day 1 of its month or day 1 of its year. The time of day is kept. Which
     * Monday is picked follows the default locale's first day of the week. Other group types
     * return the date unchanged.
     */
    public static Date getHistogramDate(Request req, Date date)
    {
		if ("week".equals(req.mCurrent.get("headerGroupType")))
		{
			//set it to this week
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			return cal.getTime();
		}
		else if ("month".equals(req.mCurrent.get("headerGroupType")))
		{
			//set it to this month
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.DATE, 1);
			return cal.getTime();
		}
		else if ("year".equals(req.mCurrent.get("headerGroupType")))
		{
			//set it to this year
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.DAY_OF_YEAR,1);
			return cal.getTime();
		}
		else
		{
			return date;
		}

    }
    
	/**
	 * Same Monday rule as the week case of getHistogramDate, without looking at the request.
	 */
	public static Date getFirstDateInWeek(Date d)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return c.getTime();
	}


	/**
	 * Shortcut for display of a single field: takes the profile and priority table from the
	 * session and config, and passes the id both as the built-in field lookup key and as the
	 * user-field number.
	 */
	public static String getAnyFieldValue(Request req, BugManager bm, int fld, BugStruct bs)
	{
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		Hashtable pri = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.PRIORITY);
		return getFieldValue(req, bm, up, pri, (Field)MainMenu.mFieldTable.get(new Integer(fld)), (double)fld, false, bs);
	}

	/**
	 * Returns an item's value for one field as display text, used both for group headings and for
	 * summary cells. A null hField means custField names a user field (id minus 100). Otherwise
	 * the built-in field is matched against the static fields and the status, environment and area
	 * entries for translation or special handling. sortByGroup swaps user ids for their group
	 * names. The result is never null.
	 */
	public static String getFieldValue(Request req, BugManager bm, UserProfile up, Hashtable pri, Field hField, double custField, boolean sortByGroup, BugStruct bs)
	{
		String newVal = null;
		if (hField == null)
			{
				//try to get user field with correct # here
				UserField uf = bm.getField((int)custField-100);
				if (uf == null)
				{
					// A user-field number with no matching field shows "N/A".
					return "N/A";
				}
				Object obj = bs.getUserField(req,uf,false);
				if (obj != null)
				{
					// date field
					if (uf.mType == UserField.DATE_TYPE)
					{
						try
						{
							// Date user fields hold epoch milliseconds as text; the date is
							// snapped to its histogram group and then formatted, with
							// headerDateFormat overriding the user's format when present. Text
							// that is not a number is shown raw.
							Date date = new Date(new Long(obj.toString()).longValue());
							date = getHistogramDate(req, date);
							newVal = ModifyBug.fixDate(date, up);
							if (req.mCurrent.get("headerDateFormat") != null)
							{
								try
								{
									SimpleDateFormat sdf = (SimpleDateFormat) req.mCurrent.get("headerDateFormat");
									newVal = sdf.format(date);
								}
								catch (Exception ex)
								{
									ExceptionHandler.handleException(ex);
								}
							}
						}
						catch (Exception e)
						{
							newVal = obj.toString();
						}
					}
					// user field
					else if (uf.mType == UserField.USER_LIST_TYPE)
					{
						if (sortByGroup)
						{
							// Grouping by group replaces the user id with the name of the group
							// that user belongs to in this context.
							newVal = UserProfile.getGroupForUserId(obj.toString(), bm.mContextId);
						}
						else
						{
							newVal = obj.toString();
						}
					}
					else if (uf.mType == UserField.GROUP_LIST_TYPE)
					{
						newVal = obj.toString();
					}
					else if (uf.mType == UserField.CUSTOM_TYPE)
					{
						try
						{
							String sCol = ""+custField;
							// Custom fields carry a column number in the fractional part of
							// custField: 105.3 becomes "105.3", giving column 3 of user field 5. A
							// whole number such as 105.0 gives column 0.
							int id = Integer.parseInt(sCol.substring(sCol.indexOf(".")+1));
							newVal = uf.customColumnValue(req,obj,id,bs);
							if (req.mCurrent.get("headerDateFormat") != null)
							{
								try
								{
									// With headerDateFormat set, the custom field's date for this
									// item replaces the column text.
									Date d = uf.getCustomUserField().getDate(bs,0,0);
									SimpleDateFormat sdf = (SimpleDateFormat) req.mCurrent.get("headerDateFormat");
									newVal = sdf.format(d);
								}
								catch (Exception ex)
								{
									ExceptionHandler.handleException(ex);
								}
							}

						}
						catch (Exception e)
						{
							ExceptionHandler.handleException(e);
						}
					}
					else if (uf.mType == UserField.PARENTTRACK_TYPE)
					{
                        try
                        {
                            newVal = uf.getParentTrackColumnValue(req, bs, (UserProfile) req.mLongTerm.get("userProfile"));
                        }
                        catch (Exception ex)
                        {
                            ExceptionHandler.handleException(ex);
                        }
					}
					else if (uf.mType == UserField.USER_LIST_TYPE)
					{
					   try
					   {
						   newVal = UserField.getValueTranslation(req, uf, obj.toString());
					   }
					   catch (Exception ex)
					   {
						   ExceptionHandler.handleException(ex);
					   }
					}
					else
					{
						newVal = obj.toString();
					}
				}
				else
				{
				    // A missing value shows as empty. A parent-track link field is still computed
				    // from the parent item, because its own stored value is null.
				    newVal = "";
                    if (uf.mType == UserField.PARENTTRACKFIELDLINK_TYPE)
                    {
                        try
                        {
                            newVal = uf.getParentTrackFieldValue(req, bs, true);
                        }
                        catch (Exception ex)
                        {
                            ExceptionHandler.handleException(ex);
                        }
                    }
				}
			}
			else if (hField.equals(PRIFIELD))
			{
				try
				{
					// Priorities are stored as numbers and shown through their configured text.
					newVal = ModifyBug.priorityText(req, (Integer) hField.get(bs));
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
			else if (hField == MainMenu.mFieldTable.get(MainMenu.STATUS))
			{
				try
				{
					// Status, environment and area values go through their default-value
					// translations for display.
					newVal = AdminDefaultTranslations.getDefaultValueTranslation(req, ConfigInfo.STATUS, (String) hField.get(bs));
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
			else if (hField == MainMenu.mFieldTable.get(MainMenu.ENVIRONMENT))
			{
				try
				{
					newVal = AdminDefaultTranslations.getDefaultValueTranslation(req, ConfigInfo.ENV, (String)hField.get(bs));
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
			else if (hField == MainMenu.mFieldTable.get(MainMenu.AREA))
			{
				try
				{
					newVal = AdminDefaultTranslations.getDefaultValueTranslation(req, ConfigInfo.AREA, (String)hField.get(bs));
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
			else if (hField.equals(PARENTFIELD))
			{
				// Parent and ID use the unique, prefixed forms rather than the raw numbers.
				newVal = bs.getUniqueParentId();
			}
			else if (hField.equals(IDFIELD))
			{
				newVal = Project.getUniqueProjectId(bs);
			}
			else if (hField.equals(ELAPSEDFIELD))
			{
				//check for weeks
				if ("weeks".equals(req.mCurrent.get("headerGroupType")))
				{
					// Elapsed time is bucketed by headerGroupType and truncated by the int cast:
					// 200000 seconds in "days" gives 200000/86400 = 2.31, shown as 2.
					newVal = ""+(int)(BugManager.getElapsedTimeSeconds(bs)/60/60/24/7);
				}
				else if ("days".equals(req.mCurrent.get("headerGroupType")))
				{
					newVal = ""+(int)(BugManager.getElapsedTimeSeconds(bs)/60/60/24);
				}
				else if ("hours".equals(req.mCurrent.get("headerGroupType")))
				{
					newVal = ""+(int)(BugManager.getElapsedTimeSeconds(bs)/60/60);
				}
				else if ("minutes".equals(req.mCurrent.get("headerGroupType")))
				{
					newVal = ""+(int)(BugManager.getElapsedTimeSeconds(bs)/60);
				}
				else if ("seconds".equals(req.mCurrent.get("headerGroupType")))
				{
					newVal = ""+(int)(BugManager.getElapsedTimeSeconds(bs));
				}
				else
				{
					newVal = ""+BugManager.getElapsedTime(bs);
				}
			}
			else if (hField.equals(RANK))
			{
				newVal = ""+bs.getRank();
			}
			else if (hField.equals(ASSIGNEDTO))
			{
				if (sortByGroup)
				{
					// Entered by, assigned to and last modified by show the user's group when
					// grouping by group.
					newVal = UserProfile.getGroupForUserId(bs.mCurrentAssignedTo,bm.mContextId);
				}
				else
				{
					newVal = bs.mCurrentAssignedTo;
				}
			}
			else if (hField.equals(ENTEREDBY))
			{
				if (sortByGroup)
				{
					newVal = UserProfile.getGroupForUserId(bs.mEnteredBy,bm.mContextId);
				}
				else
				{
					newVal = bs.mEnteredBy;
				}
			}
			else if (hField.equals(LASTMODIFIEDBY))
			{
				if (sortByGroup)
				{
					newVal = UserProfile.getGroupForUserId(bs.mLastModifiedBy,bm.mContextId);
				}
				else
				{
					newVal = bs.mLastModifiedBy;
				}
			}
			else
			{
				try
				{
					Object val = hField.get(bs);
					if (val == null)
					{
						newVal = "";
					}
					else if (val instanceof Date)
					{
						// Any other date field is snapped to its histogram group and formatted
						// like a date user field.
						val = getHistogramDate(req, (Date) val);
						newVal = ModifyBug.fixDate((Date) val, up);
						if (req.mCurrent.get("headerDateFormat") != null)
						{
							try
							{
								SimpleDateFormat sdf = (SimpleDateFormat) req.mCurrent.get("headerDateFormat");
								newVal = sdf.format((Date) val);
							}
							catch (Exception ex)
							{
								ExceptionHandler.handleException(ex);
							}
						}
					}
					else
					{
						newVal = val.toString();
					}
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
			
			if (newVal == null)
			{
				// Null, from an empty branch or a logged exception, becomes an empty string, so
				// callers may call equals on the result.
				newVal = new String("");
			}
			
			return newVal;
	}
	
	/**
	 * Renders the grouped report with link column 0.
	 */
	public static String renderQuickReport(Request req, BugManager bm,
			ConfigInfo ci, UserProfile up, StringBuffer reportVariables,
			Vector selectedColumns, Hashtable selectedAttributes,
			SetDefinition sd2) {
		return renderQuickReport(req, bm, ci, up, reportVariables, selectedColumns, selectedAttributes, sd2, 0);
	}
	/**
	 * Builds the grouped report HTML. Up to three heading fields (heading1..3) nest item groups.
	 * Each change of a heading value closes the open table, writes a header div with a totals
	 * placeholder, and opens a new table at the innermost level. Per-group counts, subtotal rows,
	 * total rows, sections ordered by a chosen total, and chart counts are gathered along the way.
	 * Every option read is echoed into reportVariables as a hidden input.
	 */
	public static String renderQuickReport(Request req, BugManager bm,
			ConfigInfo ci, UserProfile up, StringBuffer reportVariables,
			Vector selectedColumns, Hashtable selectedAttributes,
			SetDefinition sd2, int linkColumn) {
		StringBuffer sb = new StringBuffer();
        SimpleDateFormat sdf_d = ModifyBug.getShortDateFormat(up);
        SimpleDateFormat sdf_dt = ModifyBug.getShortDateTimeFormat(up);
		Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);

		Vector columns = new Vector();
		if (selectedColumns != null)
		{
			columns = selectedColumns;
		}
		Hashtable attr = new Hashtable();
		if (selectedColumns != null)
		{
			attr = selectedAttributes;
		}

		int totalFunction = 0;
        try
        {
            // totalFunction: 1 is average (see below), 2 is maximum (see incrementTotals),
            // anything else, including a missing or bad value, sums.
            totalFunction = req.getAttributeAsInteger("totalFunction").intValue();
        }
        catch (Exception ex) {}
        
		Vector allColumns = ViewBug.calcAllColumns(ci,req,columns, attr);
		int colspan = ViewBug.getColumnSpan(allColumns,attr);
	
		String columnOrder = "";
		// Each selected column is echoed as Check<id> and in columnOrder, so a resubmitted form
		// gets the same columns in the same order.
		for (int c=0; c<columns.size(); c++)
		{
			String col = (String) columns.elementAt(c);
			reportVariables.append("<input type=hidden name=Check"+col+" value=on>\n");
			if (columnOrder.length() > 0)
			{
				columnOrder += ",";
            }
            columnOrder += col;
		}
		reportVariables.append("<input type=hidden name=columnOrder value=\""+columnOrder+"\">\n");
		if (req.getAttribute("showChildren").equals("on"))
		{
			reportVariables.append("<input type=hidden name=showChildren value=on>\n");
		}
		if (req.getAttribute("showSpacer").equals("on"))
		{
			reportVariables.append("<input type=hidden name=showSpacer value=on>\n");
		}
		if (req.getAttribute("removeFullWidth").equals("on"))
		{
			reportVariables.append("<input type=hidden name=removeFullWidth value=on>\n");
		}
		if (selectedAttributes != null && selectedAttributes.size()>0)
		{
			Enumeration e = selectedAttributes.keys();
			while (e.hasMoreElements())
			{
				String key = (String) e.nextElement();
				String val = (String) selectedAttributes.get(key);
				// Attribute keys containing "Check" after the first character are sent as checked
				// boxes; other keys carry their value.
				if (key.indexOf("Check")>0)
				{
					reportVariables.append("<input type=hidden name="+key+" value=on>\n");
				}
				else
				{
					reportVariables.append("<input type=hidden name="+key+" value="+val+">\n");
				}
			}
		}

		// htemp holds the heading field ids, hsort their sort orders, and byGroup the per-level
		// "on" flags. byGroup is filled with five empty strings first so that setElementAt(c-1)
		// works for headings 1 to 3.
		Vector htemp = new Vector();
		Vector hsort = new Vector();
		Vector byGroup = new Vector();
		for (int i=0; i<5; i++)
			{
				byGroup.addElement("");
			}

		Hashtable chartData1 = new Hashtable();
		Hashtable chartData2 = new Hashtable();
		Hashtable chartDataMixed = new Hashtable();
		Integer choice1 = req.getAttributeAsInteger("heading1");
		Integer choice2 = req.getAttributeAsInteger("heading2");
		StringBuffer reportHeadings = null;
		// A missing or non-numeric heading parameter throws NumberFormatException and that heading
		// is skipped with no message.
		for (int c=1; c<4; c++)
		{
			try
			{
			   Integer i = new Integer((String) req.mCurrent.get("heading"+c));
			   if (i.intValue() > 0)
			   {
				   htemp.addElement(i);
				   hsort.addElement(req.getAttribute("sortorder"+c));
				   reportVariables.append("<input type=hidden name=sortorder"+c+" value=\""+escapeHtml(req.getAttribute("sortorder"+c))
				   							+"\">\n");
				   String heading;
				   
				   // Ids up to the size of the title table are built-in fields; larger ids are
				   // user fields, fetched as id minus 100.
				   if (i.intValue() <= MainMenu.mTitleTable.size())
				   {
					   heading = (String) MainMenu.mTitleTable.get(i);
					   if (MainMenu.ASSIGNEDTO.equals(i) || MainMenu.ENTEREDBY.equals(i) ||
					       MainMenu.LASTMODIFIEDBY.equals(i))
					   {
					   		byGroup.setElementAt(req.getAttribute("sortByGroup"+c),c-1);
							if ("on".equals(byGroup.elementAt(c-1)))
							{
								heading += BY_GROUP;
							}
					   
					   }
				   }
				   else
				   {
					   UserField uf = bm.getField(i.intValue()-100);
					   heading = uf.mName;
					   // user field
					   if (uf.mType == UserField.USER_LIST_TYPE)
					   {
							byGroup.setElementAt(req.getAttribute("sortByGroup"+c),c-1);
							if ("on".equals(byGroup.elementAt(c-1)))
							{
								heading += BY_GROUP;
							}
					   }
					   else
					   {
					   		byGroup.addElement("");
					   }
				   }
				   if (reportHeadings == null)
				   {
				   	reportHeadings = new StringBuffer(""+heading);
				   }
				   else
				   {
				   	reportHeadings.append(" / "+heading);
				   }
			   }
               // A heading's column is taken out of the table because the header div already shows
               // its value; grouping by group keeps it, since the header then shows the group and
               // not the user.
               if (!"on".equals(byGroup.elementAt(c-1)))
               {
               		columns.removeElement(""+i);
                    allColumns.removeElement(""+i);
               }
	   		   reportVariables.append("<input type=hidden name=heading"+c+" value="+i.intValue()+">\n");
			}
			catch (NumberFormatException nfe)
			{
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
		if (reportHeadings != null)
		{
			req.mCurrent.put("reportHeadings", reportHeadings.toString());
		}
		
		int len = htemp.size();
		Field[] hField = new Field[len];
		int[] custField = new int[len];
		Object[] newVal = new Object[len];
		Object[] current = new Object[len];
  		Hashtable[] headerTotals = new Hashtable[len];
  		
  		// set holds one counter per heading level; setVar turns the counters into the key of each
  		// section's totals placeholder.
  		int[] set = new int[len];
  		
		for (int c=0; c<len; c++)
		{
			// Headings that are not built-in fields keep their id in custField for getFieldValue.
			hField[c] = (Field)MainMenu.mFieldTable.get(htemp.elementAt(c));
			if (hField[c] == null)
			{
				custField[c] = ((Integer) htemp.elementAt(c)).intValue();
			}
			current[c] = null;
	  		headerTotals[c] = null;
	  		set[c] = 0;
		}

  		Hashtable completeTotals = null;
		
		// Extra sort keys sort5 down to sort0 are applied first; sort c takes its order from
		// sortorder c+3. Bad or missing entries are skipped by the empty catch.
		for (int c=5; c>=0; c--)
		{
			try
			{
				Integer i = new Integer((String) req.mCurrent.get("sort"+c));
				if (i.intValue() > 0)
				{
					sd2.mBugComparer.setType(i.intValue());
					sd2.mBugComparer.setSortOrder(req.getAttribute("sortorder"+(c+3)).equals("0"));
				}
				reportVariables.append("<input type=hidden name=sort"+c+" value="+i.intValue()+">\n");
				reportVariables.append("<input type=hidden name=sortorder"+(c+3)+" value=\""+escapeHtml(req.getAttribute("sortorder"+(c+3)))+"\">\n");
			}
			catch (Exception e)
			{
			}
		}

        if (req.getAttribute("pageBreaks") != null)
        {
    		reportVariables.append("<input type=hidden name=pageBreaks value="+req.getAttribute("pageBreaks")+">\n");
    	}
    	boolean disableColorCodes = false;
        if (req.getAttribute("disableColorCodes") != null && 
            req.getAttribute("disableColorCodes").equals("on"))
        {
    		reportVariables.append("<input type=hidden name=disableColorCodes value=on>\n");
            disableColorCodes = true;
        }
        if (!disableColorCodes)
        {
            // Color codes are set up unless the request or the user profile turns them off.
            if (req != null && (up == null || !up.mDisableColorCodes))
            {
                AdminColorCode.setupColorCodesByPriority(req);
    	    }
        }

        boolean totalsOnBottom = false;
        if (req.getAttribute("totalsOnBottom") != null && 
            req.getAttribute("totalsOnBottom").equals("on"))
        {
    		reportVariables.append("<input type=hidden name=totalsOnBottom value=on>\n");
            totalsOnBottom = true;
        }
        
        boolean totalsByHeader = false;
        if (req.getAttribute("totalsByHeader") != null && 
            req.getAttribute("totalsByHeader").equals("on"))
        {
    		reportVariables.append("<input type=hidden name=totalsByHeader value=on>\n");
            totalsByHeader = true;
        }

        // sortByHeaderTotals is the id of the total field that orders the report's sections; it is
        // -1 when absent or not a number.
        int sortByHeaderTotals = -1;
        try
        {    
            sortByHeaderTotals = Integer.parseInt(req.getAttribute("sortByHeaderTotals"));
    		reportVariables.append("<input type=hidden name=sortByHeaderTotals value=\""+sortByHeaderTotals+"\">\n");
        }
        catch (Exception ex) { /* ignore */ }

        // The first subTotalCols displayed columns act as subtotal break columns, in display
        // order.
        int subTotalCols = 0;
        if (req.getAttribute("subTotals") != null && !req.getAttribute("subTotals").equals("0"))
        {
            subTotalCols = req.getAttributeAsInt("subTotals",0);
            if (subTotalCols>0)
            {
        		reportVariables.append("<input type=hidden name=subTotals value="+subTotalCols+">\n");
            }
        }
        
        Hashtable subTotals = null;
        Object[] newValSubTotal = new Object[subTotalCols];
		Object[] currentSubTotal = new Object[subTotalCols];
		Field[] hFieldSubTotal = new Field[subTotalCols];
		int[] custFieldSubTotal = new int[subTotalCols];
		for (int c=0; c<subTotalCols; c++)
		{
			// A column with no built-in field keeps its number; a negative number marks a column
			// whose value comes from a RenderValueInterface in the loop below.
			hFieldSubTotal[c] = (Field)MainMenu.mFieldTable.get(new Integer((String)columns.elementAt(c)));
			if (hFieldSubTotal[c] == null)
			{
				custFieldSubTotal[c] = Integer.parseInt((String)columns.elementAt(c));
			}
			currentSubTotal[c] = null;
		}
		
        Vector totalFields = FilterStruct.getCriteriaVector(req, "totalFields");
   		
        for (int c=0; c<totalFields.size(); c++)
        {
        	reportVariables.append("<input type=hidden name=totalFields value='"+totalFields.elementAt(c)+"'>");
        }
        
		// Headings are given to the comparer in reverse, so heading1 is set last, after the sort
		// keys set above.
		for (int c=len-1; c>=0; c--)
		{
			sd2.mBugComparer.setType(((Integer)htemp.elementAt(c)).intValue());
			sd2.mBugComparer.setSortOrder(((String)hsort.elementAt(c)).equals("0"));
			sd2.mBugComparer.setSortByGroup("on".equals(byGroup.elementAt(c)));
		}

		String extraTableStyle = "";
		if (req.getAttribute("removeFullWidth").length() > 0)
		{
			extraTableStyle = "style='width: 50px !important;'";
		}

        String urlappend = (String) req.mCurrent.get("urlappend");
        boolean forDashboard = (req.mCurrent.get("DASHBOARD") != null);
        boolean componentScroll = (req.mCurrent.get("COMPONENTSCROLL") != null);
		// Without headings, a single table and column header are opened here; with headings,
		// tables are opened per innermost group inside the loop.
		if (len == 0)
		{
			sb.append("<table "+extraTableStyle+" class=\"reports skinBackground"+bm.mContextId+" rounded-corners-top\" border=0 cellspacing=0>\n");
			String header = MainMenu.generateBugHeader(req,allColumns,attr,urlappend,sd2, true);
			sb.append(header);
			sb.append("\n");
		}
		Vector buglist = bm.getBugList(sd2, req);

		Properties props0 = ContextManager.getGlobalProperties(0);
		// More than 10000 items aborts with a message unless ignoreReportMax is present in the
		// global properties. The check runs before any reportlist override below.
		if (props0.get("ignoreReportMax")==null && buglist.size()>10000)
		{
			return "Too many items (>10000) for this kind of report.    <p>(note: you can set ignoreReportMax=1 in server.cfg to override.";
		}
		
		// A list already placed in the request under reportlist replaces the filtered list.
		if (req.mCurrent.get("reportlist") != null)
		{
		    buglist = (Vector) req.mCurrent.get("reportlist");
		}
		
		if (buglist.size() == 0)
		{
		    req.mCurrent.put(EventStruct.REPORT_EMPTY,"1");
		}
		
  		// sbTotalHash files each finished section's HTML under a total value, so sections can be
  		// printed ordered by that total when sortByHeaderTotals is set.
  		Hashtable sbTotalHash = new Hashtable();
  		Double currentTotal = new Double(0.0);
  		
		int count = 0;
		int subcount = 0;
  		// D is the level whose value changed at the latest break.
  		int D = len-1;
        
        int averageIgnoreField = -1;
        int averageIgnoreFieldDiff = 0;
        Hashtable averageIgnoreFieldHash = null;
        // total function 1 is the average
        if (totalFunction == 1)
        {
            try
            {
                // For averages, the averageIgnoreField global property names a field. A hookup is
                // registered, and a hash holding that field and a running diff is placed in the
                // request, where code reading averageIgnoreFieldHash can adjust the count. A
                // missing property ends this step in the catch.
                averageIgnoreField = Integer.parseInt((String)ContextManager.getGlobalProperties(bm.mContextId).get("averageIgnoreField"));
                HookupManager.getInstance().addHookup("com.other.Report.averageIgnoreField", DashboardOrders.class, "averageIgnoreField");
                averageIgnoreFieldHash = new Hashtable();
                averageIgnoreFieldHash.put("field", new Integer(averageIgnoreField));
                averageIgnoreFieldHash.put("diff", new Integer(averageIgnoreFieldDiff));
                req.mCurrent.put("averageIgnoreFieldHash", averageIgnoreFieldHash);
            }
            catch (Exception ex) { /* ignore */ }
        
        }
        
		int c = 0;
		int max = -1;
		// topTen stops the loop after the first 10 items of the sorted list.
		if (req.getAttribute("topTen").length()>0)
		{
			max = 10;
			reportVariables.append("<input type=hidden name=topTen value=on>\n");
		}
		while (c<buglist.size() && (max<=0 || c<max))
		{
            BugStruct bs = (BugStruct) buglist.elementAt(c);

			for (int d=0; d<len; d++)
			{   
                // Heading values for this item, one per level, compared below with the open
                // group's values.
                newVal[d] = getFieldValue(req, bm, up, pri, hField[d], (double)custField[d], "on".equals(byGroup.elementAt(d)), bs);
				
				// Chart counting runs only when a first chart type is chosen. chartData1 counts
				// items per value of the heading equal to choice1, and chartData2 per value of
				// choice2.
				if (req.getAttribute("chart1Type").length() > 0)
				{
					//Keep track of this for the chart
					if (htemp.elementAt(d).equals(choice1))
					{
						Double cd1 = (Double)chartData1.get(newVal[d]);
						if (cd1 == null)
						{
							chartData1.put(newVal[d], new Double(1));
						}
						else
						{
							chartData1.put(newVal[d], new Double(cd1.doubleValue()+1));
						}
					}
					else if (htemp.elementAt(d).equals(choice2))
					{
						Double cd2 = (Double)chartData2.get(newVal[d]);
						if (cd2 == null)
						{
							chartData2.put(newVal[d], new Double(1));
						}
						else
						{
							chartData2.put(newVal[d], new Double(cd2.doubleValue()+1));
						}
						
						
						//Now for multicolor graphs
						String c1 = newVal[d].toString(); //choice2
						// The mixed chart nests counts as first heading value, then second heading
						// value. Items (Open,High), (Open,Low), (Open,High) give {Open: {High: 2,
						// Low: 1}}.
						String c2 = getFieldValue(req, bm, up, pri, hField[0], custField[0], "on".equals(byGroup.elementAt(0)), bs) ;//choice1
						if (chartDataMixed.get(c2)!=null)
						{
							Hashtable temp = (Hashtable)chartDataMixed.get(c2);
							Double i = (Double)temp.get(c1);
							if (i == null)
							{
								temp.put(c1, new Double(1));
							}
							else
							{
								temp.put(c1, new Double(i.doubleValue() + 1));
							}
						}
						else
						{
							Hashtable temp = new Hashtable();
							temp.put(c1, new Double(1));
							chartDataMixed.put(c2, temp);
						}
					}
				}
			}
            for (int d=0; d<subTotalCols; d++)
    		{   
    		    // A negative column number with no built-in field takes its value from a
    		    // RenderValueInterface in the request, or "&nbsp;" when there is none.
    		    if (hFieldSubTotal[d] == null && custFieldSubTotal[d] < 0)
    		    {
                    // we have a color attachment here - (doesnt actually matter what number, but using this for now)
                    RenderValueInterface rvi = (RenderValueInterface) req.getAttributeOrDefaultAsObject("RenderValueInterface",null);
        		    if (rvi != null)
        		    {
        			    newValSubTotal[d] = rvi.getValue(0,req,bs,colspan,allColumns,columns,attr,pri,null,count,false,false,null,false, disableColorCodes,d);
                    }
                    else
                    {
                        newValSubTotal[d] = "&nbsp;";
                    }
    		    }
    		    else
    		    {
    		        newValSubTotal[d] = getFieldValue(req, bm, up, pri, hFieldSubTotal[d], 
        					custFieldSubTotal[d], "on".equals(byGroup.elementAt(d)), bs);
    		    }
			}
			
			currentTotal = new Double(0);

			for (int d=0; d<len; d++)
			{
				// A level starts a new group when its value differs and is not a date on the same
				// day as the current one. The loop runs from the outermost level inward.
				if (!newVal[d].equals(current[d]) && maybeDateNotEqual(newVal[d],current[d]))
				{
					String sTotal = "<SUB ReportTotal_s"+Report.setVar(set,d)+">";
					// Only a group that is already open (not the first item, and current value not
					// null) is closed. Inner levels nulled by an outer break open a new group
					// without closing again.
					if (c != 0 && current[d] != null)
					{
						if (totalsOnBottom || totalsByHeader)
						{
							// With totals at the bottom, the innermost group's total row is
							// written before its table closes. Its total for the sort field is
							// kept as currentTotal to file the section.
							if (headerTotals[len-1] != null && totalsOnBottom)
							{
								currentTotal = (Double)headerTotals[len-1].get(new Integer(sortByHeaderTotals));
								sb.append(MainMenu.generateTotalRow(req,attr,allColumns,headerTotals[len-1], totalFunction, subcount));
								sb.append("\n");
							}
							// D is the changed level, used below to decide which header totals and
							// counters to reset.
							D = d;
							if (totalsByHeader)
							{
								// Totals are published before the counters change, so the groups
								// just finished fill the placeholders written under their old
								// keys.
								buildHeaderTotals(req, headerTotals, totalFields, set, len);
							}
							// Levels from D inward drop their totals, and counters deeper than D
							// go back to 0. D's counter then rises. With two levels and set [0,0],
							// a change at level 1 gives [0,1] ("0-1"). A later change at level 0
							// gives [1,0], so the header at level 0 gets "1" and the new inner
							// header "1-0".
							for (int tt=0; tt<len; tt++)
							{
								if (tt>=D)
								{
									if (tt > 0 && tt>D)
									{
										set[tt] = 0;
									}
									headerTotals[tt] = null;
								}
							}
							if (D>=0)
							{
								set[D]++;
							}
							else
							{
								set[D+1]++;
							}
							// The placeholder is rebuilt with the new counters for the header
							// written below.
							sTotal = "<SUB ReportTotal_s"+Report.setVar(set,d)+">";
						}
						sb.append("</table>\n");
						String orientation = "portrait";
						if ("2".equals(req.getAttribute("orientation")))
						{
							orientation = "landscape";
						}
						// In print format, pageBreaks 2 breaks the page before every new header,
						// and 1 only when the innermost heading changes.
						if ("on".equals(req.getAttribute("printFormat")) &&
							( "2".equals(req.getAttribute("pageBreaks")) ||
							  ("1".equals(req.getAttribute("pageBreaks")) && d == len-1)))
						{
							sb.append("<div class=\"no-print\"><HR></div>");
							sb.append("<br clear=\"all\" style=\"page-break-before: always\" />");
							sb.append("<div class=\"print-header\">\n<SUB reportHeader>\n</div>\n");
							sb.append("<div class=\"print-footer-"+orientation+"\">\n<SUB reportFooter>\n</div>\n");
						}
						// The finished section is filed under currentTotal, which is the group's
						// total when totals on bottom set it and 0.0 otherwise. Sections with
						// equal totals are joined in one entry.
						if (sortByHeaderTotals>0)
						{
							String prevSection = (String) sbTotalHash.get(currentTotal);
							sbTotalHash.put(currentTotal, prevSection == null ? sb.toString() : prevSection + sb.toString());
						}
					}
					if (sortByHeaderTotals > 0)
					{
						// Each section gets its own buffer, so it can be filed and reordered
						// separately.
						sb = new StringBuffer();
					}
					// Deeper levels are cleared so that their headers are written again under the
					// new outer value, even when their own values repeat.
					current[d] = newVal[d];
					//reset all others
					for (int e=d+1; e<len; e++)
					{
						current[e] = null;
					}
					
					if (newVal[d] instanceof Date)
					{
						sb.append("<DIV class=reportheader" + (d+1) + ">" + sdf_d.format(newVal[d]) + sTotal + "</DIV>\n");
					}
					else
					{
						String toTrans = newVal[d].toString();
						// Priority headings reverse-look up the priority table to turn the shown
						// text back into its key before translation.
						if (((Integer)htemp.elementAt(d)).equals(MainMenu.PRIORITY))
						{
							// Priority is special - we want to have it be translated from number to text...
							Enumeration e = pri.keys();
							while (e.hasMoreElements())
							{
								Object priKey = e.nextElement();
								if (pri.get(priKey).equals(toTrans))
								{
									toTrans = priKey.toString();
									break;
								}
							}
						}
						String trans = bm.translate(req,(Integer)htemp.elementAt(d), toTrans);
						sb.append("<DIV class=reportheader" + (d+1) + ">" + trans + sTotal + "</DIV>\n");
					}
					// Only the innermost level opens a table with the column header; dashboards
					// use their own table ids and styles.
					if (d == len-1)
					{
					   if (forDashboard)
					   {
						attr.put("DASHBOARD", "true");
						if (!componentScroll)
						{
						    sb.append("<TABLE class=\"dashWideTable\" id=\"dashReport\" border=0 cellspacing=0>");
						}
						else
						{
						    sb.append("<TABLE id=\"dashReport\" border=0 cellspacing=0>");
						}
					    }
						else
						{
							sb.append("<table class=\"reports skinBackground"+bm.mContextId+" rounded-corners-top\" "+extraTableStyle+" border=0 cellspacing=0>\n");
						}
						String header = MainMenu.generateBugHeader(req,allColumns,attr,null,sd2, true);
						sb.append(header);
						sb.append("\n");
					}
					// Row counters, including the average ignore diff, restart with every group.
					count = 0;
					subcount = 0;
					averageIgnoreFieldDiff = 0;
                    if (averageIgnoreField>0)
                    {
                        averageIgnoreFieldHash.put("diff", new Integer(averageIgnoreFieldDiff));
                    }
				}
			}
            for (int d=0; d<subTotalCols; d++)
    		{
				// When an earlier subtotal column changes, the later ones are set to null, so they
				// also count as changed. The subtotal row is therefore written when any break
				// column changes, once the last one is reached.
				if (!newValSubTotal[d].equals(currentSubTotal[d]) && maybeDateNotEqual(newValSubTotal[d],currentSubTotal[d]))
				{
					currentSubTotal[d] = newValSubTotal[d];
					for (int e=d+1; e<subTotalCols; e++)
					{
						currentSubTotal[e] = null;
					}
					
					if (c>0 && d==subTotalCols-1)
					{
						sb.append(MainMenu.generateSubTotalRow(req,attr,allColumns,subTotals,colspan,count,subcount));
						sb.append("\n");
						if (subcount<=1)
						{
							count++;
						}
						subTotals = null;
						subcount = 0;
					}
				}
            
            }
            if (subTotalCols > 0)
            {
                // The item is added after any subtotal row is written, so it counts toward the new
                // group.
                subTotals = Report.checkTotalInit(subTotals, totalFields);
                incrementTotals(subTotals, bs, totalFunction);
            }
			// When a history row field is shown, each item is rendered once per history entry,
			// with EntryId selecting the entry: entry 0 here and entries 1 and up in the loop
			// below.
			if ("1".equals(req.mCurrent.get("AtLeastOneHistoryRowField")))
			{
			    req.mCurrent.put("EntryId", "0");
			}
			sb.append(MainMenu.generateBugRow(0,req,bs,colspan,allColumns,columns,attr,pri,sdf_d,sdf_dt,count++,false,true,false,"com.other.ViewBug", true, disableColorCodes, linkColumn));
			if ("1".equals(req.mCurrent.get("AtLeastOneHistoryRowField")))
			{
                for (int e=1; e<bs.mBugHistory.size(); e++)
                {
                    req.mCurrent.put("EntryId", ""+e);
                    sb.append(MainMenu.generateBugRow(0,req,bs,colspan,allColumns,columns,attr,pri,sdf_d,sdf_dt,count,false,true,false,"com.other.ViewBug", true, disableColorCodes, linkColumn));
                }
			}
			count++;                     
			
            if (totalFunction == 1)
            {
                // An item the hookup returns non-null for is left out of the average by lowering
                // the diff kept in the request's hash.
                if (HookupManager.getInstance().callHookup("com.other.Report.averageIgnoreField", req, bs) != null)
                {
                    averageIgnoreFieldDiff--;
                    averageIgnoreFieldHash.put("diff", new Integer(averageIgnoreFieldDiff));
                }
            }
            
			subcount++;
			// The last item writes the final subtotal row, since no later break will.
			if (subTotalCols>0 && c==buglist.size()-1 && subTotals != null)
			{
				sb.append(MainMenu.generateSubTotalRow(req,attr,allColumns,subTotals,colspan,count,subcount));
				sb.append("\n");
			}
            // Whole-report totals and the totals of every open level take each item.
            if (totalsOnBottom || totalsByHeader)
            {
                completeTotals = Report.checkTotalInit(completeTotals, totalFields);
                incrementTotals(completeTotals, bs, totalFunction);
               	for (int tt=0; tt<len; tt++)
               	{
                    headerTotals[tt] = Report.checkTotalInit(headerTotals[tt], totalFields);
                    incrementTotals(headerTotals[tt], bs, totalFunction);
          		}
            }
			c++;
		}
		if (totalsOnBottom)
		{
			// The last innermost group's total row is written here. With no headings, the
			// whole-report totals are written instead.
			if (len>0 && headerTotals[len-1] != null && totalsOnBottom)
			{
				sb.append(MainMenu.generateTotalRow(req,attr,allColumns,headerTotals[len-1], totalFunction, subcount));
				sb.append("\n");
			}
			else if (len==0 && completeTotals != null)
			{
				sb.append(MainMenu.generateTotalRow(req,attr,allColumns,completeTotals, totalFunction, subcount));
				sb.append("\n");
			}
		}

		if (totalsByHeader)
		{
			// Final publish for the groups still open, plus the whole-report totals under
			// CompleteTotals.
			buildHeaderTotals(req, headerTotals, totalFields, set, len);
			req.mCurrent.put("CompleteTotals", buildHeaderTotal(req, completeTotals, totalFields));
	    }

		sb.append("</table>");
		if (sortByHeaderTotals > 0)
		{
			try
			{
  				// The last section is filed under the last group's total. With no headings or no
  				// totals, the lookup throws and the catch leaves sb as it is.
  				Object lastTotal = headerTotals[len-1].get(new Integer(sortByHeaderTotals));
  				String prevSection = (String) sbTotalHash.get(lastTotal);
  				sbTotalHash.put(lastTotal, prevSection == null ? sb.toString() : prevSection + sb.toString());
				sb = new StringBuffer();
			}
			catch (Exception ex)
			{
				// ignore
			}
		}
		if (sortByHeaderTotals > 0)
		{
			// Sections are written in the order SortedEnumeration gives their total values.
			SortedEnumeration se = new SortedEnumeration(sbTotalHash.keys());
			while (se.hasMoreElements())
			{
				Double d = (Double) se.nextElement();
				String v = (String) sbTotalHash.get(d);
				sb.append(v);
			}
		}
		if (req != null)
		{
		    AdminColorCode.addComboCss(req);
		}
		
		String chartErrors = "";
		
		if (req.getAttribute("chart1Type").length() > 0)
		{
			// Charts need at least one heading to count by; otherwise a warning replaces the
			// chart.
			if (htemp.size() == 0)
			{
				chartErrors += "<p>Warning: Chart 1 ("+escapeHtml(req.getAttribute("chart1Type"))+") requires at least one header";
				req.mCurrent.put("reportChart", "**Warning: Charts require at least one header");
			}
			else
			{
			
				String mc = req.getAttribute("MetricCount");
		    	Hashtable h = new Hashtable();
		    	// Chart keys carry the MetricCount prefix so that several metrics in one request
		    	// keep their data apart.
		    	h.put(mc+"chartData1", chartData1);
		    	h.put(mc+"chartData2", chartData2);
				h.put(mc+"chartHeading1", bm.getFieldName((Integer) htemp.elementAt(0)));
				if (htemp.size()>1)
				{
					h.put(mc+"chartHeading2", bm.getFieldName((Integer) htemp.elementAt(1)));
					h.put(mc+"chartDataMixed", chartDataMixed);
				}
				else
				{
					// With a single heading, stacked charts and reversed axes cannot be drawn, so
					// each such chart adds a warning and no chart is built.
					for (int i=1; i<ReportStruct.ChartMax; i++)
					{
						if ("stacked".equals(req.getAttribute("chart"+i+"Type")))
						{					
							chartErrors += "<p>**Warning: Chart " + i + " ("+req.getAttribute("chart"+i+"Type")+") requires a second header";
						}
						if (!"none".equals(req.getAttribute("chart"+i+"Type")) && "on".equals(req.getAttribute("chart"+i+"ReverseAxes")))
						{
							chartErrors += "<p>**Warning: Chart " + i + " Reverse Axes requires a second header";
						}
					}
				}
				if (chartErrors.length() > 0)
				{
            		req.mCurrent.put("reportChart", "<div style='text-align:center;'>" + chartErrors + "</div>");
				}
				else
				{
					req.mCurrent.put("reportChart", getChartTable(req, reportVariables, h));
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Caches the chart data and builds one image tag per chosen chart type. Each tag points at the
	 * chart page with the cache id and options, and each option is also echoed as a hidden input.
	 * For PDF display the chart is rendered in-process and embedded, because the PDF generator
	 * cannot call back into the session.
	 */
	public static String getChartTable(Request req, StringBuffer reportVariables,Hashtable h)
	{
        String chartId = putChartHash(req, h);
		
		StringBuffer html = new StringBuffer();
		String dimensions = "";
		if (req.mCurrent.get("DASHBOARD_CHARTWIDTH") != null)
		{
			dimensions = "&chartWidth="+(String)req.mCurrent.get("DASHBOARD_CHARTWIDTH");
		}
		if (req.mCurrent.get("DASHBOARD_CHARTHEIGHT") != null)
		{
			dimensions += "&chartHeight="+(String)req.mCurrent.get("DASHBOARD_CHARTHEIGHT");			
		}
		if (req.mCurrent.get("HIDETITLE") != null)
		{
			dimensions += "&HIDETITLE=1";
		}
		html.append("<table cellspacing=0 border=0 style=' padding: 40px; margin:auto; '><tr><td>");
		for (int c=1; c<=ReportStruct.ChartMax; c++)
		{
			String options = "";
            String type = (String)req.mCurrent.get("chart"+c+"Type");
			if (type != null && type.length() > 0 && !"none".equals(type))
			{
				
				reportVariables.append("<input type=hidden name=chart"+c+"Type value="+type+">\n");
				// These per-chart flags need at least two characters, such as "on", to count;
				// alreadyPercent and alreadyValue need only one.
				if (req.getAttribute("chart"+c+"ReverseAxes").length() > 1)
				{
					options += "&reverse=1";
					reportVariables.append("<input type=hidden name=chart"+c+"ReverseAxes value=on>\n");					
				}
				if (req.getAttribute("chart"+c+"ShowPercent").length() > 1)
				{
					options += "&showPercent=1";
					reportVariables.append("<input type=hidden name=chart"+c+"ShowPercent value=on>\n");
				}
				if (req.getAttribute("alreadyPercent").length() > 0)
				{
					options += "&alreadyPercent=1";
					reportVariables.append("<input type=hidden name=alreadyPercent value=on>\n");
				}
				if (req.getAttribute("chart"+c+"ShowValue").length() > 1)
				{
					options += "&showValue=1";
					reportVariables.append("<input type=hidden name=chart"+c+"ShowValue value=on>\n");
				}
				if (req.getAttribute("alreadyValue").length() > 0)
				{
					options += "&alreadyValue=1";
					reportVariables.append("<input type=hidden name=alreadyValue value=on>\n");
				}
				if (req.getAttribute("chart"+c+"HideTitle").length() > 1)
				{
					options += "&HIDETITLE=1";
					reportVariables.append("<input type=hidden name=chart"+c+"HideTitle value=on>\n");
				}
				if (req.getAttribute("chart"+c+"Width").length() > 1)
				{
					options += "&chartWidth="+ req.getAttribute("chart"+c+"Width");
					reportVariables.append("<input type=hidden name=chart"+c+"Width value="+ req.getAttribute("chart"+c+"Width")+">\n");
				}
				if (req.getAttribute("chart"+c+"Height").length() > 1)
				{
					options += "&chartHeight="+ req.getAttribute("chart"+c+"Height");
					reportVariables.append("<input type=hidden name=chart"+c+"Height value="+ req.getAttribute("chart"+c+"Height")+">\n");
				}
				String img = "<img style='padding:10px;' id=reportChartImage SRC=\"<SUB URLADD>&page=com.other.JFreeReportChart&chartId="+chartId+"&chartType="+type+dimensions+options+"\" ALT=\"Chart Image\">";
				if ("pdf".equals(req.getAttribute("display")))
				{
					try
					{
						JFreeReportChart jrc = new JFreeReportChart(); 
						req.mCurrent.put("chartId",chartId);
						req.mCurrent.put("chartType",type);

						if (req.getAttribute("chart"+c+"Width").length() > 1)
						{
							req.mCurrent.put("chartWidth",req.getAttribute("chart"+c+"Width"));
						}
						if (req.getAttribute("chart"+c+"Height").length() > 1)
						{
							req.mCurrent.put("chartHeight",req.getAttribute("chart"+c+"Height"));
						}
						jrc.process(req);

                        Properties props0 = ContextManager.getGlobalProperties(0);
                        if ("wkhtml".equals(props0.get("pdfExport")))
                        {
                            // With the wkhtml exporter the image is written to PDF/chartN.jpg
                            // under the working directory and referenced by the relative name
                            // chartN.jpg.
                            img = "<img style='padding:10px;' id=reportChartImage SRC=\"chart" + c + ".jpg\" ALT=\"Chart Image\">";
        					File f = new File("PDF/chart"+c+".jpg");
        					FileUtils.writeByteArrayToFile(f, (byte[]) req.mCurrent.get("RAWBYTES")); 
                        }
                        else
                        {
							// Otherwise the rendered bytes are embedded as a base64 data URI.
							img = "data:image/png;base64,";
							img += Base64.encodeBase64String((byte[]) req.mCurrent.get("RAWBYTES"));
							img = "<img style='padding:10px;' id=reportChartImage SRC=\"" + img + "\" ALT=\"Chart Image\">";
    				    }
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}				
				}
                req.mCurrent.put("reportIMG", img);
                html.append(img);
                // A dashboard component naming one chart stops after that chart is added.
                if (("" + c).equals(req.getAttribute("dashChartSelection")))
                {
                    // only one chart was actually selected for this dashboard component
                    break;
                }
		    }
		}
		html.append("</td></tr></table>");
		return html.toString();
	}
  
	/**
	 * Replaces each selected summary value with its entry in the priority table, turned into text;
	 * a key not in the table becomes "null".
	 */
	private static void fixPriority(Hashtable pri, Vector list)
	{
		if (list == null || list.size() == 0)
		{
			return;
		}
		else
		{
			for (int c=0; c<list.size(); c++)
			{
				list.setElementAt(""+pri.get(list.elementAt(c)),c);
			}
		}
	}
	
	/**
	 * Returns the values one item adds to a summary axis. Built-in fields and single-select user
	 * fields give just val. A multi-select user field gives each selected entry, and an empty
	 * selection gives a single "".
	 */
	public static String[] getSummaryValues(Field f, String val,int fieldId, BugStruct bs)
	{
		String[] ret = {val};
		BugManager bm = ContextManager.getBugManager(bs.mContextId);
		if (f == null)
		{
			UserField uf = bm.getField(fieldId-100);
			if (uf != null && uf.mMultiSelect)
			{		
				try
				{
					Vector v = null;
					try
					{
						v = (Vector)bs.getUserField(fieldId-100);
					}
					catch (Exception ex)
					{
						// A value that is not a Vector throws ClassCastException and is treated as
						// a single selection.
						v = new Vector();
						v.addElement(""+bs.getUserField(fieldId-100));
					}
					if (v == null || v.isEmpty())
					{
						ret[0] = "";
					}
					else
					{
						ret = new String[v.size()];
						for (int i=0; i<v.size(); i++)
						{
							ret[i] = (String)v.elementAt(i);
						}
					}
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		}
		return ret;
	}

	public static boolean isFieldDateType(Request req, int fieldId)
	{
		// User fields are date fields when their type matches code "5"; the built-in date fields
		// are ids 4, 7, 13 and 14.
		if (fieldId > 100)
		{
			Vector v = new Vector();
			v.add("5");
			UserField uf = ContextManager.getBugManager(req).getField(fieldId-100);
			return UserField.matchesFieldType(v,uf);
		}
		// built-in date fields
		else if (fieldId == 7 ||
			 fieldId == 4 ||
		 	 fieldId == 13 ||
			 fieldId == 14)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * For each heading, sums the numbers of its inner table into one total; tot is an int, so each
	 * addition is narrowed to a whole number.
	 */
	public static Hashtable getSecondaryHeadings(Hashtable assign)
	{
		Hashtable hRet = new Hashtable();
		Enumeration e = assign.keys();
		while (e.hasMoreElements())
		{
			String heading = (String) e.nextElement();
			Hashtable h = (Hashtable) assign.get(heading);
			int tot = 0;
			Enumeration e2 = h.keys();
			while (e2.hasMoreElements())
			{
				String key = (String)e2.nextElement();
				Double val = (Double)h.get(key);
				tot += val.doubleValue();
			}
			hRet.put(heading, new Double(tot));
		}
		return hRet;
	}	
    
    /**
     * Writes map script for items whose GPS user field holds "latitude,longitude" (comma or
     * semicolon). Each item gets a marker plus an info window showing its header and row HTML. The
     * mean position of items within the longitude range becomes mapFocus, and the script goes
     * under markers for the map template returned.
     */
    public static String renderMapReport(Request req, UserProfile up,
                                         Vector selectedColumns, Hashtable selectedAttributes, SetDefinition sd2,
                                         StringBuffer reportVariables)
    {
        reportVariables.append("<input type=hidden name=mapReport value=on>\n");
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        SimpleDateFormat sdf_d = ModifyBug.getShortDateFormat(up);
        SimpleDateFormat sdf_dt = ModifyBug.getShortDateTimeFormat(up);
        Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);
        boolean disableColorCodes = false;
        if (req.getAttribute("disableColorCodes") != null && 
            req.getAttribute("disableColorCodes").equals("on"))
        {
    		reportVariables.append("<input type=hidden name=disableColorCodes value=on>\n");
            disableColorCodes = true;
        }

        Vector columns = new Vector();
        if (selectedColumns != null)
        {
            columns = selectedColumns;
        }
        Hashtable attr = new Hashtable();
        if (selectedColumns != null)
        {
            attr = selectedAttributes;
        }

        int totalFunction = 0;
        try
        {
            totalFunction = req.getAttributeAsInteger("totalFunction").intValue();
        }
        catch (Exception ex) {}

        Vector allColumns = ViewBug.calcAllColumns(ci, req, columns, attr);
        int colspan = ViewBug.getColumnSpan(allColumns, attr);

        StringBuilder sb = new StringBuilder();
        sb.append("");
        double averageLat = 0.0d;
        double averageLong = 0.0d;
        double longMin = -180d;
        double longMax = 180d;
        try
        {
            // Longitude limits come from the substitution string as "min,max"; anything missing or
            // unparsable leaves the full range -180 to 180.
            String [] longMinMax = HttpHandler.subst("<SUB sMapReportLongMinMax>", req, null).split(",");
            longMin = Double.parseDouble(longMinMax[0]);
            longMax= Double.parseDouble(longMinMax[1]);
            
        }
        catch (Exception ex) {}
        int count = 0;
        int averageCount = 0;
        BugManager bm = ContextManager.getBugManager(req);
        Vector buglist = bm.getBugList(sd2, req);
        double gpsField = -1;
        try
        {
            // gpsField is the user-field number from the global properties; a missing value leaves
            // -1, so the loop below does not run and no markers are made.
            gpsField = Double.parseDouble("" + ContextManager.getGlobalProperties(req).get("gpsField"));
        }
        catch (Exception ex)
        {
        
        }
        String urlappend = (String) req.mCurrent.get("urlappend");
		String header = "<div style=\"width: 1000px;\"><table class=\"menu skinBackground"+bm.mContextId+" rounded-corners-top\" style=\"margin-right: 100px;\" id=mainMenuTable border=0 cellspacing=0><tbody>" + MainMenu.generateBugHeader(req,columns,attr,urlappend,sd2, true);
		// Quotes are escaped and line breaks removed because the HTML is placed inside a
		// single-quoted script string.
		header = CheckMailSearch.substitute(header, "'", "\\'");
		header = CheckMailSearch.substitute(header, "\n", "");
		for (int c=0; gpsField>0 && c<buglist.size(); c++)
        {
            BugStruct bs = (BugStruct) buglist.elementAt(c);
            try
            {
                String gps = (String) bs.getUserField(gpsField);
                if (gps != null && gps.length() != 0)
                {
                    StringTokenizer st = null;
                    st = new StringTokenizer(gps, ",;");
                    double gpsLat = 0.0d;
                    double gpsLong = 0.0d;
                    try
                    {
                        gpsLat = Double.parseDouble(st.nextToken());
                        gpsLong = Double.parseDouble(st.nextToken());
                    }
                    catch (Exception ex)
                    {
                        // An item whose value lacks two numbers is skipped without a marker.
                        continue; // skip bad items
                    }
                    // Points outside the range still get a marker but do not move the center. With
                    // (10,20) and (12,200), only the first is averaged, giving mapFocus 10.0;20.0.
                    if (longMin <= gpsLong &&  gpsLong <= longMax)
                    {
                        averageLat+=gpsLat;
                        averageLong+=gpsLong;
                        averageCount++;
                    }
    				count++;
    				sb.append("\nvar marker"+count+" = new google.maps.Marker({"+
    					 "\nposition: new google.maps.LatLng(\""+gpsLat+"\",\""+gpsLong+"\"),"+
    					 "\nmap: map"+
    				"});");

					String content = MainMenu.generateBugRow(0,req,bs,colspan,allColumns,allColumns,attr,pri,sdf_d,sdf_dt,count,false,true,false,"com.other.ViewBug", true, disableColorCodes, 0).trim();
					content = CheckMailSearch.substitute(content, "'", "\\'");
					content = CheckMailSearch.substitute(content, "\n", "");

    				sb.append("\ncontentString = '"+header + content+"</tbody></table></div>';");
                    sb.append("\nvar infowindow"+count+" = new google.maps.InfoWindow({"+
                         "\nmaxWidth: 1000"
			    	+"\n});");
    				sb.append("\ninfowindow"+count+".setContent(contentString);");
                    sb.append("\nmarker"+count+".addListener('click', function() {"+
                    		"\ninfowindow"+count+".open(map,marker"+count+");"+
			           "\n});");                    
                }
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
        averageLat /= averageCount;
        averageLong /= averageCount;
        req.mCurrent.put("mapFocus",averageLat+";"+averageLong);
        req.mCurrent.put("markers",sb.toString());

        return "<SUB sTempMapReport>";
    }
    
    /**
     * Builds a cross-table of the left heading (rows) against the top heading (columns). tops and
     * lefts hold each axis value's total, and groupings maps left value to top value to amount. An
     * item adds 1, or the value of summaryBaseField when that is set. Multi-select fields add to
     * each selected value, and the topSummaryValues and leftSummaryValues lists, when given,
     * restrict which values appear.
     */
    public static String renderSummaryReport(Request req, SetDefinition sd2, StringBuffer reportVariables)
    {
		Hashtable tops = new Hashtable();
		Hashtable lefts = new Hashtable();
		Hashtable groupings = new Hashtable();		
		Integer choice1 = req.getAttributeAsInteger("topheading");
		Integer choice2 = req.getAttributeAsInteger("leftheading");
		Field f1 = (Field)MainMenu.mFieldTable.get(choice1);
		Field f2 = (Field)MainMenu.mFieldTable.get(choice2);
		ConfigInfo ci =  ContextManager.getConfigInfo(req);
		Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);
		BugManager bm = ContextManager.getBugManager(req);
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		Vector buglist = bm.getBugList(sd2,req);
		int maxItems = -1;
		Hashtable rowsTotals = new Hashtable();

		Hashtable headingsTotals = new Hashtable();
		
		// The period picks how date rows are labelled: month "MMM-yy" by default, week
		// "dd-MMM-yy", year "yyyy".
		SimpleDateFormat leftValDateFormat = new SimpleDateFormat("MMM-yy");
		int type = Chart.MONTH;
		try
		{
			type = Integer.parseInt(req.getAttribute("summaryReportDatePeriod"));
		}
		catch (Exception ex) {}
		if (type == Chart.WEEK)
		{
			leftValDateFormat = new SimpleDateFormat("dd-MMM-yy");
		}
		else if (type == Chart.YEAR)
		{
			leftValDateFormat = new SimpleDateFormat("yyyy");
		}
		
		boolean leftValIsDateType = isFieldDateType(req,choice2);
		Date leftValFirstDate = null;
		Date leftValLastDate = null;
		// For a date row field, getFieldValue snaps dates to month or week starts and formats them
		// with the label format, so each row is one period.
		if (leftValIsDateType)
	    {
			req.mCurrent.put("headerGroupType", "month");
			if (type == Chart.WEEK)
			{
				req.mCurrent.put("headerGroupType", "week");
			}
	    	req.mCurrent.put("headerDateFormat", leftValDateFormat);
		}
	    reportVariables.append("<input type=\"hidden\" name=\"topheading\" value=\"" + choice1 + "\">");
    	reportVariables.append("<input type=\"hidden\" name=\"leftheading\" value=\"" + choice2 + "\">");
    	
    	Vector topSummaryValues = FilterStruct.getCriteriaVector(req, "topSummaryValues");
    	for (int c=0; c<topSummaryValues.size(); c++)
    	{
    		reportVariables.append("<input type=hidden name=topSummaryValues value='"+topSummaryValues.elementAt(c)+"'>");
    	}

    	Vector leftSummaryValues = FilterStruct.getCriteriaVector(req, "leftSummaryValues");
    	for (int c=0; c<leftSummaryValues.size(); c++)
    	{
    		reportVariables.append("<input type=hidden name=leftSummaryValues value='"+leftSummaryValues.elementAt(c)+"'>");
    	}

		// fix priorities
		if (choice1.equals(MainMenu.PRIORITY))
		{
			// Selected priority values are changed into the form held in the priority table, so
			// they can be compared with the values read from items.
			fixPriority(pri, topSummaryValues);
		}
		if (choice2.equals(MainMenu.PRIORITY))
		{
			fixPriority(pri, leftSummaryValues);
		}
		
		Integer summaryBaseField = MainMenu.ID;
		try
		{
		    Integer temp = req.getAttributeAsInteger("summaryBaseField");
		    if (temp != null)
		    {
		        summaryBaseField = temp;
		    }
		}
		catch (Exception ex) {}
		
		for (int c=0; c<buglist.size(); c++)
		{
			BugStruct bs = (BugStruct)buglist.elementAt(c);
			
			try
			{
				if (leftValIsDateType)
				{
					// The earliest and latest row dates are tracked and handed to the table
					// builder as firstDate and lastDate.
					Date d = bs.getDateField(choice2.intValue());
					if (d != null && (leftValFirstDate == null || leftValFirstDate.after(d)))
					{
						leftValFirstDate = d;
					}
					if (d != null && (leftValLastDate == null || leftValLastDate.before(d)))
					{
						leftValLastDate = d;
					}
				}
				
				String topval = getFieldValue(req, bm, up, pri, f1, (double) choice1.intValue(), false, bs);
				String leftval = getFieldValue(req, bm, up, pri, f2, (double) choice2.intValue(), false, bs);
				
				//handle multi-select
				String[] topMultiSelectValues = getSummaryValues(f1, topval,choice1,bs);
				String[] leftMultiSelectValues = getSummaryValues(f2, leftval,choice2,bs);
				
				// A date item with no date goes into a "No Date" row.
				if (leftValIsDateType && leftMultiSelectValues[0].equals(""))
				{
					leftMultiSelectValues[0] = "No Date";
				}
				
				for (int tIndex=0; tIndex<topMultiSelectValues.length; tIndex++)
				{
					topval = topMultiSelectValues[tIndex];
					if (topSummaryValues != null && topSummaryValues.size()>0 &&
						!topSummaryValues.contains(topval))
					{
						continue;
					}
					
				// The amount each item adds: 1 counts items; otherwise the base field's value,
				// shown with one decimal by default.
				double increment = 1.0d;
				DecimalFormat df = null;
		
				if (!MainMenu.ID.equals(summaryBaseField))
				{
				    increment = getIncrement(summaryBaseField, bs);
                    df = new DecimalFormat("0.0");
				    
				    if (summaryBaseField.intValue() > 100)
                    {
				        try
				        {
    				        UserField uf = bm.getField(summaryBaseField.intValue()-100);
        				    // A user-field base builds its own pattern: a currency field with 2
        				    // decimal places goes "0", then "$0", "$0.0", and ends as "$0.00".
        				    String format = "0";
        				    if (uf.mCurrency)
                            {
                                format = "$" + format;
                            }
        				    boolean addedDecimal = false;
        				    for (int i=0; i<uf.mDecimalPlaces; i++)
        				    {
        				        if (!addedDecimal)
        				        {
        				            format += ".";
        				            addedDecimal = true;
        				        }
        				        format += '0';
        				    }
        				    df.applyPattern(format);
    				    }
    				    catch (Exception ex) {}
                    }
				    // The table builder reads this format from the request to print the cell
				    // amounts.
				    req.mCurrent.put("SUMMARY_DECIMALFORMAT",df);
				}

				Double t = (Double)tops.get(topval);
				if (t == null)
				{
					tops.put(topval, new Double(increment));
				}
				else
				{
					tops.put(topval, new Double(t.doubleValue() + increment));
				}
				
                // lefts is keyed by the whole field text before the multi-select split, while the
                // rows below use each selected value.
                Double l = (Double)lefts.get(leftval);
				if (l == null)
				{
					lefts.put(leftval, new Double(increment));
				}
				else
				{
					lefts.put(leftval, new Double(l.doubleValue() + increment));
				}
				
				for (int lIndex=0; lIndex<leftMultiSelectValues.length; lIndex++)
				{					
					leftval = leftMultiSelectValues[lIndex];

					if (leftSummaryValues != null && leftSummaryValues.size()>0 &&
						!leftSummaryValues.contains(leftval))
					{
						continue;
					}

					if (groupings.get(leftval) != null)
					{
						Hashtable temp = (Hashtable)groupings.get(leftval);
						t = (Double)temp.get(topval);
						if (t == null)
						{
							temp.put(topval, new Double(increment));
						}
						else
						{
							temp.put(topval, new Double(t.doubleValue() + increment));
						}
					}
					else
					{
						Hashtable temp = new Hashtable();
						temp.put(topval, new Double(increment));
						groupings.put(leftval, temp);
					}

					// Column and row totals take the same amount as the cell, so the margins equal
					// the sums of their cells.
					Util.incrementInHashtable(headingsTotals, topval, increment);    
					Util.incrementInHashtable(rowsTotals, leftval, increment);    
                }
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}

		if (maxItems > 0 && rowsTotals.size() > maxItems)
		{
			SortedEnumeration se = new SortedEnumeration(rowsTotals.elements(), true);
			Object elem = null;
			for (int i=0; i<maxItems; i++)
			{
				elem = se.nextElement();
			}
			int min = ((Integer) elem).intValue();
			try
			{
				elem = se.nextElement();
				int next = ((Integer) elem).intValue();
				if (next == min)
				{
					min++;
				}
			}
			catch (Exception ex) {}
			
			Hashtable remainder = new Hashtable();
			Enumeration e = rowsTotals.keys();
			while (e.hasMoreElements())
			{
				Object key = e.nextElement();
				Integer i = (Integer) rowsTotals.get(key);
				if (i.intValue() < min)
				{
					Hashtable rowData = (Hashtable) groupings.get(key);
					Vector remainingKeys = new Vector();
					Enumeration he = rowData.keys();
					while (he.hasMoreElements())
					{
						Object hkey = he.nextElement();
						try
						{
							int x = ((Integer) rowData.get(hkey)).intValue();
							Util.incrementIntegerInHashtable(remainder, hkey, x);
						}
						catch (Exception ex) {}
					}
					groupings.remove(key);
				}
			}
			groupings.put(REMAINDER_PREFIX+"Remainder",remainder);
		}
		
	    req.mCurrent.put("reportHeadings", "Summary Report");
		String heading1 = (String) MainMenu.mTitleTable.get(choice1);
		// A heading id with no built-in title is a user field, named by its field name.
		if (heading1 == null)
		{
		    UserField uf = bm.getField(choice1.intValue()-100);
		    heading1 = uf.mName;
		}
		String heading2 = (String) MainMenu.mTitleTable.get(choice2);
		if (heading2 == null)
		{
		    UserField uf = bm.getField(choice2.intValue()-100);
		    heading2 = uf.mName;
		}

		String chart1 = req.getAttribute("chart1Type");
		if (chart1 != null && chart1.length() > 0)
		{
            Hashtable h = new Hashtable();
			// For the chart, column totals become chartData2, row totals chartData1, and the
			// cross-table the mixed data.
			h.put("chartData2", tops);
			h.put("chartData1", lefts);
			h.put("chartHeading1", heading1);
			h.put("chartHeading2", heading2);
			h.put("chartDataMixed", groupings);
			
			if (leftValIsDateType)
			{
				h.put("chartDateFormat",leftValDateFormat);
			}
            req.mCurrent.put("reportChart", getChartTable(req, reportVariables, h));
		}
		
		if (leftValIsDateType)
		{
			if (leftValFirstDate != null)
			{
				groupings.put("firstDate",leftValFirstDate);
			}
			if (leftValLastDate != null)
			{
				groupings.put("lastDate",leftValLastDate);
			}
		}
		
	    // The corner label reads "left \ top"; the doubled backslash is one character.
	    return MainMenu.generateSummaryTable(req, heading2 + " \\ " + heading1, ci, choice1.intValue(), choice2.intValue(), 
	    									 tops,groupings, topSummaryValues, leftSummaryValues);	    	
    }
    
    /**
     * Echoes the report name, show flags, title, header and footer as hidden inputs. The text
     * fields are expanded with substitution and their quotes fixed first, so they survive inside
     * the quoted value attributes.
     */
    public static StringBuffer basicReportVariables(Request req, StringBuffer reportVariables)
	{
		String reportName = req.getAttribute("reportName");
		reportVariables.append("<input type=hidden name=reportName value=\"" + escapeHtml(reportName) + "\">\n");
    	if ("on".equals(req.mCurrent.get("showReportDate")))
		{
			reportVariables.append("<input type=hidden name=showReportDate value=\"on\">\n");
		}
        if ("on".equals(req.mCurrent.get("showReportTitle")))
		{
			reportVariables.append("<input type=hidden name=showReportTitle value=\"on\">\n");
		}
		if ("on".equals(req.mCurrent.get("showReportHeadings")))
		{
			reportVariables.append("<input type=hidden name=showReportHeadings value=\"on\">\n");
		}
		String repTitle = req.getAttribute("repTitle");
		reportVariables.append("<input type=hidden name=repTitle value=\"" +
								MainMenu.fixQuotes(HttpHandler.subst(repTitle,req,null)) + "\">\n");
		String reportHeader = req.getAttribute("reportHeader");
		reportVariables.append("<input type=hidden name=reportHeader value=\"" +
								MainMenu.fixQuotes(HttpHandler.subst(reportHeader,req,null)) + "\">\n");
		String reportFooter = req.getAttribute("reportFooter");
		reportVariables.append("<input type=hidden name=reportFooter value=\"" +
								MainMenu.fixQuotes(HttpHandler.subst(reportFooter,req,null)) + "\">\n");
		return reportVariables;
	}
    
    
    /**
     * Runs a report, either ad hoc (rs null) or from a saved ReportStruct. It prepares columns,
     * attributes and the session filter, may save the definition, renders through one renderer,
     * and then wraps the result as a Word, Excel or PDF download or as page substitutions. The
     * user's report attributes are put back afterwards, and the ReportStruct run is kept as the
     * last report run.
     */
    public static void runReport(Request req, BugManager bm, ConfigInfo ci, UserProfile up, ReportStruct rs)
    {
		// The profile's report attributes are saved here and restored at the end, so changes made
		// during rendering do not stay on the profile.
		Hashtable saveAttributes = up.mRepAttributes;
	  	Vector selectedColumns = null;
    	Hashtable selectedAttributes = null;
	    if (rs == null)
	    {
			req.mCurrent.put("key", req.mLongTerm.get("login"));
	
	        Hashtable sets = EditColumn.getAttributeSets(req,false);
            // Columns and attributes from the request win; otherwise the user's saved report
            // column sets are used.
            selectedColumns = (Vector) req.mCurrent.get("selectedColumns");
            if (selectedColumns == null)
                selectedColumns = (Vector)sets.get("checkedVector");
            selectedAttributes = (Hashtable) req.mCurrent.get("selectedAttributes");
            if (selectedAttributes == null)
                selectedAttributes = (Hashtable)sets.get("attributes");
        SetDefinition sd = MainMenu.getSetDefinition(req);
		long filterId = -2;
		try
		{
			// event_sys_fs picks the filter: -2 (also the value when absent) and -3 keep the
			// session filter, -1 starts an empty one, and any other number clones that saved
			// filter.
			filterId = Long.parseLong(req.getAttribute("event_sys_fs"));
		}
		catch (Exception ex) {}
		if (!(filterId == -2 || filterId == -3))
		{
			if (filterId == -1)
			{
				sd.mFilterStruct = new FilterStruct(bm.mContextId);
			}
			else
			{
				try
				{
					sd.mFilterStruct = bm.cloneFilter(bm.getFilter(filterId));
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
            // Closed items are shown when checkIfDisplayClosed says the filter needs them.
            if (FilterBugs.checkIfDisplayClosed(sd.mFilterStruct, req))
            {
                sd.mFilterStruct.mHideClosed = false;
            }
		}
	    }
	    else
	    {
	        // A saved report lends copies of its column and attribute lists.
	        selectedColumns = (Vector) rs.mSelectColumns.clone();
	        selectedAttributes = (Hashtable) rs.mAttributes.clone();
	        SelectReport.populateSortByGroup(req, rs.mSortByGroup);
	        if (rs.mRemoveFullWidth)
	        {
	            req.mCurrent.put("removeFullWidth","true");
	        }
	    }
	    req.mCurrent.put("editCurrent", "1");
		// Filter runs with editCurrent set, before the session's set definition is read below.
		new Filter().process(req);

		String rName = req.getAttribute("reportName");
		if (rName != null)
		{
			rName = CheckMailSearch.commaReplacer(rName);
		}
        try
        {
			// Saving needs a non-empty name and the SaveReport flag. A report with the same name
			// (system or user) lends its id and filename, so it is overwritten rather than
			// duplicated.
			if (rName!=null && rName.length()>0 && req.mCurrent.get("SaveReport") != null)
			{
				rs = ReportStruct.populateReportStruct(req,selectedColumns,selectedAttributes);
				ReportStruct temp = null;
				if (req.mCurrent.get("SystemReport") != null)
				{
					temp = bm.getSystemReport(up.mLoginId, rName);
				}
				else
				{
					temp = bm.getReport(up.mLoginId,rName);
				}
				if (temp!=null)
				{
				    rs.mReportId = temp.mReportId;
				    rs.mFilename = temp.mFilename;
				}
				bm.storeRep(rs);
				bm.addReport(rs);
				MainMenu.getReportMenu(req);
			}
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }
	    StringBuffer reportVariables = new StringBuffer();
	    try {
			SetDefinition sd = MainMenu.getSetDefinition(req);
    		FilterStruct fs = sd.mFilterStruct;
			if (fs != null)
			{
				// The filter's description, without links, is placed for the report page.
				req.mCurrent.put("M_FILTERDEF",fs.toHtmlString("NOLINK",req));
				req.mCurrent.put("filterDefinition", req.mCurrent.get("M_FILTERDEF"));
			}

            // Options limiting which history entries rows show; a missing or unparsable option is
            // left unset.
            RelativeDate displayEntriesAfter = null;
            Vector displayEntriesMadeByUser = null;
            int displayLastEntries = -1;
            
            try
            {
                displayEntriesAfter = SubmitBug.getRelativeDate(req, "displayEntriesAfter", up);
                req.mCurrent.put("reportDisplayEntriesAfter", displayEntriesAfter);
            }
            catch (Exception ex) {}
            try
            {
                displayEntriesMadeByUser = FilterStruct.getCriteriaVector(req, "displayEntriesMadeByUser");
                req.mCurrent.put("reportDisplayEntriesMadeByUser", displayEntriesMadeByUser);
            }
            catch (Exception ex) {}
            try
            {
                displayLastEntries = Integer.parseInt((String)req.mCurrent.get("displayLastEntries"));
                req.mCurrent.put("reportDisplayLastEntries", ""+displayLastEntries);
            }
            catch (Exception ex) {}
            String printFormatOption = "";
            String printFormatExtra = "";
            // The print-format choice is offered only when not already in print format; print
            // format drops color-code CSS and adds a rule.
            if (req.mCurrent.get("printFormat")==null)
            {
            	printFormatOption = "<option value=printFormat><SUB sShowReportPrintFormat></option>";
            }
            else
            {
                req.mCurrent.put("COLORCODE_CSS", " ");
                printFormatExtra = "<BR clear=all>\n<HR>\n";
            }
			// The options form posts back to this page with the hidden ReportVariables, so the
			// same report runs again with the chosen display.
			String mainHeaders =
			  "<SUB HEADERONLOAD1>\n"
			+ "<SUB HEADER2>\n"
			+ "         <DIV style='display: inline-block;float:right'>\n"
			+ "            <FORM id=reportDropOptions target=\"_blank\" action=\"<SUB URL>\" method=\"POST\" ENCTYPE=\"multipart/form-data\" style='padding:10px;'>\n"
			+ "            <SUB HIDDENVAR>\n"
			+ "            <input type=hidden name=page value=com.other.Report>\n"
            + "            <input type=hidden name=staleEmailPageCheck value=\"<SUB staleEmailPageCheck>\">\n"
			+ "            <SUB ReportVariables>\n"
			;
		
			if (ContextManager.isAccessible(req))
			{
			mainHeaders += "<label for=\"display\">Display</label>:";
			}
			
	        ContextManager.getGlobalProperties(0);
		
			mainHeaders += "            <SELECT name=display id=display>\n"
			+ "            <option value=noheader><SUB sViewReportWithoutHeader></option>\n"
            + printFormatOption
			+ "            <option value=email><SUB sSendReportAsEmail></option>\n";
            mainHeaders +=
							   "            <option value=export><SUB sExportReportAsCSV></option>\n"
			+ "            <option value=exportXML><SUB sExportReportAsXML></option>\n"
			+ "            <option value=exportExcel><SUB sExportReportAsCSVForExcel></option>\n"
			+ "            <option value=pdf><SUB sViewReportAsPdf></option>\n"
			+ "            <option value=excel><SUB sViewReportInExcel></option>\n"
			+ "            <option value=word><SUB sViewReportInWord></option>\n"
			+ "            </SELECT>\n"
			+ "            <input type=<SUB FORM_SUBMIT_TYPE> src=\"<SUB optionsRightImg>\" border=0 onclick='return reportTargetControl();' <SUB FORM_SUBMIT_ALT>=\"go\" style='vertical-align:bottom;'>\n"
			+ "            </FORM>\n"
			+ "       </div>\n"
			+ printFormatExtra
			;
	
		String sDisplay = (String) req.mCurrent.get("display");
		// Any display other than noheader shows the options form and quick filter; noheader keeps
		// only the basic header.
		if (sDisplay == null || sDisplay.compareTo("noheader") != 0)
		{
		    req.mCurrent.put("MAINHEADERS", mainHeaders);
			String quickFilterHtml = HttpHandler.loadTemplate("com.other.ReportQuickFilter");
			req.mCurrent.put("quickFilterHtml", quickFilterHtml);
		}
		else
		{
			req.mCurrent.put("sHead", " ");
			req.mCurrent.put("MAINHEADERS", "<SUB HEADER1>");
		}
         
        // Renderers receive the clone sd2 rather than the session's set definition.
        SetDefinition sd2 = (SetDefinition)sd.clone();
        	req.mCurrent.put("reportHeadings", "Reports");  
	        String results = "";

	    	Integer summaryHeading1 = req.getAttributeAsInteger("topheading");
	    	Integer summaryHeading2 = req.getAttributeAsInteger("leftheading");
    	
    		boolean mapReport = req.mCurrent.get("mapReport")!=null;
    		
    		String customReport = (String) req.mCurrent.get("customReport");
    		if ("none".equals(customReport))
    		{
    			customReport = null;
    		}
    		
    		// Renderer choice, in order: map, a named ReportAction class, the metric branch (which
    		// prints only a line), a summary when both headings are non-zero, else the grouped
    		// quick report.
    		if (mapReport)
    		{
                results = renderMapReport(req, up, selectedColumns, selectedAttributes, sd2, reportVariables);
    		}
        	else if (customReport != null && customReport.length()>0 && req.mCurrent.get("customReportStopLooping") == null)
        	{
        		reportVariables.append("<input type=hidden name=customReport value="+req.mCurrent.get("customReport")+">\n");
	    		try
	    		{
	    			// The flag is set before the class is loaded, so a custom report that comes
	    			// back through runReport is not started again.
	    			req.mCurrent.put("customReportStopLooping", "1");
	    			// The class is loaded without initializing it and must be a ReportAction
	    			// subclass; otherwise the failure is logged and results stay empty.
	    			Class clz = Class.forName(customReport, false, Report.class.getClassLoader()).asSubclass(ReportAction.class);
					ReportAction ract = (ReportAction)clz.newInstance();
					ract.setDefaults(req);
					if (rs != null)
					{
						ract.populateRequest(req,rs);
					}
					results = ract.runReport(req,reportVariables);
	    		}
	    		catch (Exception ex)
	    		{
	    			ExceptionHandler.handleException(ex);
	    		}
        	}
        	else if (req.getAttribute("metricEffectiveDate1").length()>0)
        	{
    		    System.out.println("should no longer get here");
    		}
	    	else if ((summaryHeading1 != null && summaryHeading1.intValue() != 0) &&
    		    (summaryHeading2 != null && summaryHeading2.intValue() != 0))
    		{
                results = renderSummaryReport(req, sd2, reportVariables);
    		}
			else
			{
		   		if (selectedColumns == null || selectedColumns.size()==0)
		   		{
        			req.mCurrent.put("errorMessage", "Warning: You have no columns selected to display!");
	    			// Without columns, the method returns at once with a warning; the attribute
	    			// restore and the last-report record at the end are skipped.
	    			return;
				}
	
                results = renderQuickReport(req, bm, ci, up, reportVariables, selectedColumns, selectedAttributes, sd2);
			}
		String reportTitle = " ";
		// Title choice: default or empty uses the report name, custom text uses repTitle as text,
		// and custom HTML uses repTitle with line breaks turned into NL placeholders.
		String option = req.getAttribute("repTitleSelect");
		if (option.length()==0 || ReportStruct.TITLE_DEFAULT.equals(option))
		{
			reportTitle = "<SUB sRepTitleDefault>";
			req.mCurrent.put("reportTitleText", req.getAttribute("reportName"));
		}
		else if (ReportStruct.TITLE_CUSTOM_TEXT.equals(option))
		{
			reportTitle = "<SUB sRepTitleDefault>";
			req.mCurrent.put("reportTitleText", req.getAttribute("repTitle"));
		}
		else if (ReportStruct.TITLE_CUSTOM_HTML.equals(option))
		{
			reportTitle = req.getAttribute("repTitle");
			reportTitle = ModifyBug.fixDescription(reportTitle,"<SUB NL>");
		}
		req.mCurrent.put("reportTitle",reportTitle);
		if (!"on".equals(req.mCurrent.get("showReportDate")))
		{
			req.mCurrent.put("sRepShowDate", " ");
		}
        if (!"on".equals(req.mCurrent.get("showReportTitle")))
		{
			req.mCurrent.put("reportTitle", " ");
		}
		// With report headings on, the headings are added in brackets after the title text when
		// there is a name.
		if ("on".equals(req.mCurrent.get("showReportHeadings")))
		{
		    String name = req.getAttribute("reportTitleText");
			String headings = req.getAttribute("reportHeadings");
			if (name.length()>0)
			{
				headings = " ["+headings+"]";
			}
			req.mCurrent.put("reportTitleText", name + headings);
		}
		Date now = new Date();
		SimpleDateFormat sdf = ModifyBug.getShortDateTimeFormat(up);
		req.mCurrent.put("reportDate",sdf.format(now));
        SimpleDateFormat sdf2 = ModifyBug.getShortDateFormat(up);
        req.mCurrent.put("reportDateOnly",sdf2.format(now));
		
		Properties props = ContextManager.getGlobalProperties(req);
		String css= (String) props.get("styleName");
		// Print format swaps the style sheet for printCSS, which defaults to
		// stylesheets/other/print.css.
		String printcss = (String) props.get("printCSS");
		if (printcss==null || printcss.length()==0)
		{
			printcss = "stylesheets/other/print.css";
		}
		req.mCurrent.put("printStyleSheet",printcss);
		if (req.mCurrent.get("printFormat")!=null)
		{
			req.mCurrent.put("sHEADERTOP", " ");
			req.mCurrent.put("page","com.other.ReportPrintFormat");
			reportVariables.append("<input type=hidden name=printFormat value=on>\n");
			css=printcss;
		}
		
    	String cssContents = new String();
    	// Downloadable and headerless outputs get the CSS inlined, since they cannot load the
    	// site's style sheets.
    	if (sDisplay != null && 
    	    (sDisplay.compareTo("excel")==0 || sDisplay.compareTo("word")==0 ||
    		 sDisplay.compareTo("pdf")==0 || sDisplay.compareTo("noheader")==0))
    	{
    		cssContents = getInlineCss(req, css);
    	}
		reportVariables = basicReportVariables(req, reportVariables);
      	if (sDisplay != null && sDisplay.compareTo("word")==0)
    	{
	    	// Word and Excel downloads are HTML with a UTF-8 byte order mark, inline styles and a
	    	// raw HTTP response placed in RAW.
	    	String UTF8_BOM = "\uFEFF";
			String content = "<SUB sHEADERTOP><SUB sCssOutlookFix>"+cssContents.toString()+"<SUB SKINS_CSS><SUB COLORCODE_CSS><SUB ADDITIONAL_CSS>"
    					+"<SUB sReportHead><SUB reportTitle>" 
    					+results
    					+"<SUB sReportFoot><SUB HTMLFOOTER>";
    		Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
    		MailManager.populateNotificationLinks(null, req);
			content = HttpHandler.subst(content,req, strings);

			content = UTF8_BOM+ CssInliner.inlineCss(content);        
    		
	    	String data = HttpHandler.HTTP_OK + "Content-Type: application/msword; charset=utf-8;\r\nContent-Disposition: attachment; filename=report.doc\r\nContent-Length: "+content.length()+"\r\n\r\n"+content.toString();
			req.mCurrent.put("RAW", data.toString());
    	}
        else if (sDisplay != null && sDisplay.compareTo("excel")==0)
        {
			String content = "<SUB sHEADERTOP><SUB sCssOutlookFix>"+cssContents.toString()+"<SUB SKINS_CSS><SUB COLORCODE_CSS><SUB ADDITIONAL_CSS>"
    					+"<SUB sReportHead><SUB reportTitle>" 
    					+results
    					+"<SUB sReportFoot><SUB HTMLFOOTER>";
    		Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
    		MailManager.populateNotificationLinks(null, req);
			content = HttpHandler.subst(content,req, strings);
        	String UTF8_BOM = "\uFEFF";
			content = UTF8_BOM+ CssInliner.inlineCss(content);        
			
	    	String data = HttpHandler.HTTP_OK + "Content-Type: application/vnd.ms-excel; charset=utf-8;\r\nContent-Disposition: attachment; filename=report.xls\r\nContent-Length: "+content.length()+"\r\n\r\n"+content.toString();
			req.mCurrent.put("RAW", data.toString());
        }
    	else if (sDisplay != null && sDisplay.compareTo("pdf")==0)
    	{
            String content = "<SUB sHEADERTOP>"+cssContents.toString()
    		 +"<SUB SKINS_CSS><SUB COLORCODE_CSS><SUB ADDITIONAL_CSS><SUB reportMetrics><SUB reportChart><p>"
    		 +"<SUB sReportHead><SUB reportTitle>"
    		 +results
    		 +"<SUB sReportFoot><SUB HTMLFOOTER>";

    		Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
    		MailManager.populateNotificationLinks(null, req);
			content = HttpHandler.subst(content,req, strings);
			// ISO-8859-1 maps each byte to one character, so the PDF bytes pass through the RAW
			// string unchanged.
			byte[] bytes = GeneratePDF.generate(content.toString());
    		req.mCurrent.put("RAW", HttpHandler.HTTP_OK + "Content-Type: application/pdf;\r\nContent-Disposition: attachment; filename=report.pdf\r\nContent-Length: "+bytes.length+"\r\n\r\n"+new String(bytes, "ISO-8859-1"));
        }
        else
        {
		    // Normal display places the report HTML and hidden inputs for the page template.
		    if (results != null)
		    {
                req.mCurrent.put("BUGTABLE", results);
            }
			req.mCurrent.put("ReportVariables", reportVariables.toString());
        }
	} catch (Exception e) {
		ExceptionHandler.handleException(e);
			}
		up.mRepAttributes = saveAttributes;
		req.mLongTerm.put("userProfile",up);
		// An ad hoc run builds a ReportStruct from the request, so the quick filter can rebuild
		// the same report later.
		if (rs == null)
		{
			rs = ReportStruct.populateReportStruct(req,selectedColumns,selectedAttributes);
		}
		req.mLongTerm.put(LAST_REPORT_RUN,rs);
	}
	
	/**
	 * Saves the chosen report columns, attributes, column order and the children, spacer and
	 * full-width flags to the profile and stores the user. With backToSelectReport the request
	 * goes to the report columns tab; without it the caller carries on and runs the report.
	 */
	public void changeReportColumns(Request req, BugManager bm, UserProfile up, boolean backToSelectReport)
	{
        Hashtable sets = EditColumn.getAttributeSets(req,false);
		up.mRepMenu = (Vector)sets.get("checkedVector");
		up.mRepAttributes = (Hashtable)sets.get("attributes");
		up.mRepColumnOrder = (Vector) sets.get("columnOrder");
		if ("on".equals(req.mCurrent.get("showChildren")))
		{
			up.mShowReportChildren = new Boolean(true);
		}
		else
		{
			up.mShowReportChildren = new Boolean(false);
		}
		if ("on".equals(req.mCurrent.get("showSpacer")))
		{
			up.mShowReportSpacer = new Boolean(true);
		}
		else
		{
			up.mShowReportSpacer = new Boolean(false);
		}
		if ("on".equals(req.mCurrent.get("removeFullWidth")))
		{
			up.mRemoveReportFullWidth = new Boolean(true);
		}
		else
		{
			up.mRemoveReportFullWidth = new Boolean(false);
		}

		try {
			bm.storeUser(up);
		}
		catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		req.mCurrent.put("errorMessage","<SUB sColumnPreferencesUpdated>");
		if (backToSelectReport)
		{			
			req.mCurrent.put("page","com.other.SelectReport");
			req.mCurrent.put("initialTab", "reportColumns");
			HttpHandler.getInstance().processChain(req);
		}
	}
	
	/**
	 * Resets the report columns to the defaults, clears the column order, turns on children and
	 * returns to the report columns tab.
	 */
	public void defaultReportColumns(Request req, BugManager bm, UserProfile up)
	{
		up.resetRepMenu();
        up.mRepColumnOrder = null;
		up.mShowReportChildren = new Boolean(true);

		try {
			bm.storeUser(up);
		}
		catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		req.mCurrent.put("errorMessage","<SUB sColumnPreferencesDefaulted>");
		req.mCurrent.put("page","com.other.SelectReport");
		req.mCurrent.put("initialTab", "reportColumns");
		HttpHandler.getInstance().processChain(req);
	}

	/**
	 * Copies the main menu's column choices and flags into the report settings; main menu flags
	 * that are null leave the report flags as they were.
	 */
	public void copyMainMenuDefaults(Request req, BugManager bm, UserProfile up)
	{
		up.mRepMenu = (Vector)up.mMenu.clone();
		up.mRepAttributes = (Hashtable)up.mAttributes.clone();
		if (up.mColumnOrder != null)
		{
		    up.mRepColumnOrder = (Vector) up.mColumnOrder.clone();
        }
		if (up.mShowChildren != null)
		{
			up.mShowReportChildren = up.mShowChildren;
		}
		if (up.mShowSpacer != null)
		{
			up.mShowReportSpacer = up.mShowSpacer;
		}
		if (up.mRemoveFullWidth != null)
		{
			up.mRemoveReportFullWidth = up.mRemoveFullWidth;
		}

		try {
			bm.storeUser(up);
		}
		catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		req.mCurrent.put("errorMessage","<SUB sColumnPreferencesDefaulted>");
		req.mCurrent.put("page","com.other.SelectReport");
		req.mCurrent.put("initialTab", "reportColumns");
		HttpHandler.getInstance().processChain(req);
	}

    /**
     * Routes a report request. First it fills the request from the last report run (quick filter),
     * from header and footer choices (no run), or from a saved report (run or sys_run). Then the
     * display choice may divert to email setup or export. Column-preference, edit, delete and
     * dashboard actions are handled before any run, and anything left runs the report.
     */
    public void process(Request req)
    {
    	ReportStruct rs = null;
	    UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
		boolean runButton = false;
		BugManager bm = ContextManager.getBugManager(req);
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        
		if (req.mCurrent.get("reportQuickFilter") != null)
		{
			try
			{
                // edit current filter
				rs = (ReportStruct)req.mLongTerm.get(LAST_REPORT_RUN);
				// The session filter is put back after populateRequest, so the report's stored
				// settings are applied again while the filter being edited is kept.
				SetDefinition sd = MainMenu.getSetDefinition(req);
				FilterStruct currentFilter = sd.mFilterStruct;
				rs.populateRequest(req);
				sd.mFilterStruct = currentFilter;
			}
			catch (Exception ex)
			{
			    ExceptionHandler.handleException(ex);
				req.mCurrent.put("page", "com.other.error");
				req.mCurrent.put("errorMessage", "Report quick filter failed - please send except.log file to support@helpdesk.example");
				return;
			}
		}
		else if (req.mCurrent.get("run")==null && req.mCurrent.get("sys_run")==null)
		{
			String reportHeader;
			// Header and footer choices: default uses the template string, none is empty, and
			// custom text has line breaks turned into NL placeholders.
			if ("default".equals(req.mCurrent.get("reportHeaderSelect")))
			{
				reportHeader = "<SUB sRepHeaderDefault>";
            }
            else if ("none".equals(req.mCurrent.get("reportHeaderSelect")))
            {
            	reportHeader = "";
            }
			else
			{
				reportHeader = req.getAttribute("reportHeader");
				reportHeader = ModifyBug.fixDescription(reportHeader,"<SUB NL>");
            }
            req.mCurrent.put("reportHeader", reportHeader);
            
			String reportFooter;
			if ("default".equals(req.mCurrent.get("reportFooterSelect")))
			{
				reportFooter = "<SUB sRepFooterDefault>";
            }
            else if ("none".equals(req.mCurrent.get("reportFooterSelect")))
            {
            	reportFooter = "";
            }
			else
			{
				reportFooter = req.getAttribute("reportFooter");
				reportFooter = ModifyBug.fixDescription(reportFooter,"<SUB NL>");
            }
            req.mCurrent.put("reportFooter", reportFooter);
		}
		else
		{
			if (req.mCurrent.get("sys_run")!=null)
			{
				// sys_ variants copy sys_rs into rs, so the same saved-report code serves both.
				req.mCurrent.put("rs",req.mCurrent.get("sys_rs"));
			}
		    rs = bm.getReport(Long.parseLong((String)req.mCurrent.get("rs")));
			if (rs == null)
			{
				req.mCurrent.put("page","com.other.error");
				req.mCurrent.put("errorMessage", "Could not select report");
				return;
			}			
			rs.populateRequest(req);
			runButton = true;
		}

        String display = (String) req.mCurrent.get("display");
        // Print format is shown as a headerless page with print styles.
        if (display != null && display.equals("printFormat"))
        {
        	req.mCurrent.put("printFormat", "on");
        	req.mCurrent.put("display", "noheader");
        }
        else if (display != null && display.equals("email"))
        {
			req.mCurrent.put("page","com.other.EmailPageSetup");
			HttpHandler.getInstance().processChain(req);
			return;
        }
        else if (display != null && display.startsWith("export"))
        {
        	// Export variants differ only in format and Excel conversion; headings are on for all
        	// of them.
        	if (display.equals("exportExcel"))
        	{
        		req.mCurrent.put("convertForExcel", "on");
        	}
        	req.mCurrent.put("page", "com.other.Export");
        	if (display.equals("exportXML"))
        	{
        	    req.mCurrent.put("format", "xml");
        	}
        	else
        	{
        	    req.mCurrent.put("format", "csv");
        	}
        	req.mCurrent.put("headings", "on");
			HttpHandler.getInstance().processChain(req);
        	return;
        }

        // Saving the columns as defaults goes on to run the report, while changeReportColumns
        // returns to the selection page.
        if (req.getAttribute("saveAsReportColDefaults").length() > 0)
        {
            changeReportColumns(req, bm, up, false);
    	}
        if (req.getAttribute("changeReportColumns").length() > 0)
        {
            changeReportColumns(req, bm, up, true);
            return;
    	}
		else if (req.mCurrent.get("defaultReportColumns") != null)
		{
			defaultReportColumns(req, bm, up);
            return;
		}
		else if (req.mCurrent.get("copyMainMenuDefaults") != null)
		{
			copyMainMenuDefaults(req, bm, up);
            return;
		}
    	else if (req.mCurrent.get("edit")!=null || req.mCurrent.get("sys_edit")!=null)
		{
			// edit rs
			if (req.mCurrent.get("sys_edit")!=null)
			{
				req.mCurrent.put("rs",req.mCurrent.get("sys_rs"));
			}
			req.mCurrent.put("page","com.other.SelectReport");
			HttpHandler.getInstance().processChain(req);
		}
		else if (req.mCurrent.get("delete")!=null || req.mCurrent.get("sys_delete")!=null)
		{
			String sys = "";
			if (req.mCurrent.get("sys_delete")!=null)
			{
				req.mCurrent.put("rs",req.mCurrent.get("sys_rs"));
				sys = " sys";
			}
			ExceptionHandler.addMessage(""+req.getAttribute("login")+" is deleting"+sys+" report "+req.mCurrent.get("rs"));
			try
			{
	            // delete rs
				bm.deleteReport(Integer.parseInt(req.getAttribute("rs")));
    			MainMenu.getReportMenu(req);
			}
			catch (Exception e)
			{
                ExceptionHandler.handleException(e);
			}

			req.mCurrent.put("page","com.other.SelectReport");
			HttpHandler.getInstance().processChain(req);
		} 
		else if (req.mCurrent.get("dashboard") != null || req.mCurrent.get("sys_dashboard") != null)
		{
			req.mCurrent.put(Dashboard.ACTION, Dashboard.ADDREPORT);
			if (req.mCurrent.get("sys_dashboard")!=null)
			{
				req.mCurrent.put("rs",req.mCurrent.get("sys_rs"));
			}
			req.mCurrent.put("page", "com.other.Dashboard");
			HttpHandler.getInstance().processChain(req);
		}
		else
		{
    		runReport(req, bm, ci, up, rs);
		}
	}
	
    /**
     * Chart data shared between the report and the chart image page, built with a capacity of 2000
     * entries.
     */
    private static LruCache<String, Hashtable> charts = new LruCache<String, Hashtable>(2000);
	
	/**
	 * Stores the chart data under the request's chart id and also records the id inside the table;
	 * a null id leaves nothing cached and returns null.
	 */
	public static String putChartHash(Request req,Hashtable chartHash)
	{
	    String chartId = getChartId(req);
	    if (chartId != null)
	    {
            chartHash.put("chartId", chartId);
	        charts.put(chartId, chartHash);
	    }
	    return chartId;
	}
	
	/**
	 * Fetches chart data by id for the chart page; errors are logged and give null.
	 */
	public static Hashtable getChartHash(Request req, String chartId)
    {
        Hashtable chartHash = null;
        try
        {
            chartHash = charts.get(chartId);
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }
        return chartHash;
    }

	/**
	 * The chart id is the request's rand value, prefixed with the dashboard chart id when there is
	 * one: "7" and "123" give "7-123".
	 */
	public static String getChartId(Request req)
	{
		String ret = (String) req.mCurrent.get("rand");
	    String dashChartId = (String) req.mCurrent.get("DASHBOARD_CHARTID");
		if (dashChartId != null)
		{
		    ret = dashChartId + "-" + ret;
		}
		return ret;
	}
}
