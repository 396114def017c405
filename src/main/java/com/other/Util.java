/*
 * Static helpers for a larger application: string cleanup and locale-aware number text, tokenizing
 * strings into Vectors, arrays and Hashtables and joining them back, multi-pass image downscaling,
 * day and business-hour counts between dates, small Hashtable counters, and file and stream I/O.
 * Most methods are independent and keep no state. Two static fields cache values on first use: the
 * log-time threshold and the unique revision. Global properties from ContextManager and BugTrack
 * control the business hours, the log threshold and the date-format locale. The calendar counting
 * uses the context's system time zone from ModifyBug and the holiday test in BugStruct.
 */
package com.other;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util
{
	/**
	 * A whitespace-only string such as " " is not blank here; only null or zero length returns
	 * true.
	 */
	public static boolean blank(String in)
	{
		if (in == null || in.length() == 0)
		{
			return true;
		}
		return false;
	}

	public InputStream openFile(String file)
	{
		return null; 

	}
	
	/**
	 * Copies the stream into the file in chunks of up to 1000 bytes until read reports no more
	 * data. FileOutputStream creates or truncates outfile. The input stream is left open for the
	 * caller.
	 */
	public static void writeFile(InputStream in, String outfile) throws IOException
	{
		BufferedInputStream bis  = new BufferedInputStream(in);
		FileOutputStream fos = new FileOutputStream(outfile);

		byte[] buffer = new byte[1000];
		int readLen = 0;

		while((readLen = bis.read(buffer, 0, buffer.length)) > 0)
		{
			fos.write(buffer, 0, readLen);
		}
		fos.close();
	}
	
	/**
	 * Filters twice: first keeps letters and digits, then URL-encodes that text and filters again,
	 * so any non-alphanumeric characters the encoding emits are dropped. A null input gives an
	 * empty string from the first pass.
	 */
	public static String onlyLettersAndDigits(String in)
	{
		String toCheck = "";
		for (int i = 0; in != null && i < in.length(); i++)
		{
			char c = in.charAt(i);
			if (Character.isLetterOrDigit(c))
			{
				toCheck = toCheck + c;
			}
		}
		in = UrlEncoder.encode(toCheck);
		toCheck = "";
		for (int i = 0; in != null && i < in.length(); i++)
		{
			char c = in.charAt(i);
			if (Character.isLetterOrDigit(c))
			{
				toCheck = toCheck + c;
			}
		}
		return toCheck;
	}
	
	/**
	 * Keeps only digits and dots, e.g. "$1,234.50" becomes "1234.50"; a null input throws
	 * NullPointerException.
	 */
	public static String removeNonNumeric(String in)
    {
    	return in.replaceAll("[^\\d.]","");
    }
    /**
     * extras is pasted raw inside the regex character class, so it must be valid class content;
     * with extras "-", "-12.5x" becomes "-12.5".
     */
    public static String removeNonNumericPlus(String in, String extras)
    {
    	return in.replaceAll("[^\\d." + extras + "]","");
    }
    
    /**
     * Reads the separator from a default DecimalFormat, so it follows the JVM's default locale.
     */
    public static char getDecimalSeparator() {
    	DecimalFormat format = new DecimalFormat();
    	DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();  
    	return symbols.getDecimalSeparator();
    }
    /**
     * Normalizes to a dot decimal with no grouping: under a comma locale "1.234,5" becomes
     * "1234,5" and then "1234.5"; under a dot locale "1,234.5" becomes "1234.5". Any other
     * separator leaves the text unchanged.
     */
    public static String convertNumberFromLocale(String val) {
    	char sep = getDecimalSeparator();
    	if (sep == ',') {
			val = replaceString(val, ".", "");
			val = replaceString(val, ",", ".");			
		}
		else if (sep == '.') {
			val = replaceString(val, ",", "");
		}
    	return val;
    }
	
    /**
     * Walks left to right, appending the text before each match plus replaceWith and jumping past
     * the match; when no match remains the tail is appended. For example, replaceString("a.b.c",
     * ".", "-") gives "a-b-c". A null replaceWith acts as an empty string.
     */
    public static String replaceString(String in, String toReplace, String replaceWith)
    {
    	if (in == null) return null;
    	if (replaceWith == null) replaceWith = "";
    	StringBuffer ret = new StringBuffer("");
    	int index = 0;
    	while(index < in.length())
    	{
    		if (in.indexOf(toReplace, index) < 0)
       		{
       			ret.append(in.substring(index));
       			break;
       		}
       		ret.append(in.substring(index, in.indexOf(toReplace, index)) + replaceWith );
       		index = in.indexOf(toReplace, index) + toReplace.length();
    	}
    	while (in.indexOf(toReplace, index) >= 0)
    	{
       		ret.append(in.substring(index, in.indexOf(toReplace)) + replaceWith );
    		index = in.indexOf(toReplace) + toReplace.length();
    	}
    	return ret.toString();
    } 
    
    // check if a list of elements separated by delimit contains element contains 
    public static boolean listContains(String list, String contains, String delimit)
    {
    	if (list != null && contains != null && delimit != null)
    	{
    		// delimit is a set of single delimiter characters, not a whole string; tokens are
    		// trimmed and compared ignoring case, so ("a, B ,c", "b", ",") returns true.
    		StringTokenizer st = new StringTokenizer(list, delimit);
    		while (st.hasMoreElements())
    		{
    			String token = st.nextToken().trim();
    			if (token.toLowerCase().equals(contains.toLowerCase()))
    			{
    				return true; 
    			}
    		}
    		return false;     				
    	}
    	return false;
    }
    
    
    // Utility: Convert a BufferedImage to the desired size
    public static BufferedImage getScaledInstance(BufferedImage img,
                                           int targetWidth,
                                           int targetHeight)
    {
        // Because higherQuality is true, the multi-step branch runs: the working size starts at
        // the source size, raised to the target on any axis where the source is smaller.
        boolean higherQuality = true;
        Object hint = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
        // Opaque sources get an RGB buffer, others ARGB, so the alpha channel survives each pass.
        int type = (img.getTransparency() == Transparency.OPAQUE) ?
            BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        BufferedImage ret = img;
        int w, h;
        if (higherQuality) {
            // Use multi-step technique: start with original size, then
            // scale down in multiple passes with drawImage()
            // until the target size is reached
            w = img.getWidth();
            if (w < targetWidth) w = targetWidth;
            h = img.getHeight();
            if (h < targetHeight) h = targetHeight;
        } else {
            // Use one-step technique: scale directly from original
            // size to target size with a single drawImage() call
            w = targetWidth;
            h = targetHeight;
        }
        
        // Each pass halves any axis still above target, clamping at target, and redraws the
        // previous result bilinearly. Scaling 1000x400 to 300x300 gives 500x300 on the first pass
        // and 300x300 on the second. A 100x100 source aimed at 200x200 is drawn once at 200x200.
        do
        {
	        if (higherQuality && w > targetWidth) {
	            w /= 2;
	            if (w < targetWidth) {
	                w = targetWidth;
	            }
	        }
	
	        if (higherQuality && h > targetHeight) {
	            h /= 2;
	            if (h < targetHeight) {
	                h = targetHeight;
	            }
	        }
	
	        BufferedImage tmp = new BufferedImage(w, h, type);
	        Graphics2D g2 = tmp.createGraphics();
	        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
	        g2.drawImage(ret, 0, 0, w, h, null);
	        g2.dispose();
	
	        ret = tmp;
        } while (w != targetWidth || h != targetHeight);
        return ret;
    }


	/**
	 * One hour is added before the truncating division, so a gap up to an hour short of a whole
	 * number of days still counts as that number. Any exception, such as a null date, yields -1,
	 * and an end date before the start gives a negative count.
	 */
	public static long daysBetween(Date earlierDate, Date laterDate) {
		try {
			long duration = laterDate.getTime() - earlierDate.getTime();
			long nDays = (duration + ONE_HOUR) / RelativeDate.MILLIS_PER_DAY;
			return nDays;
		}
		catch (Exception ex) {
			return -1;
		}
	}
	public static long calendarDaysBetween(Date startDate, Date endDate, int context) {
		// Plain day count: holidays and weekends are not skipped.
		return calendarDaysBetween(startDate, endDate, false, false, context);
	}
	public static long calendarDaysBetween(Date startDate, Date endDate, boolean skipHolidays, boolean skipWeekends, int context) {
		// The cast truncates the double day count returned in days mode.
		return (long)calendarDaysBetween(startDate, endDate, skipHolidays, skipWeekends, true, context);
	}
	public static double calendarHoursBetween(Date startDate, Date endDate, boolean skipHolidays, boolean skipWeekends, int context) {
		// Hours mode: returnDays false makes the shared routine apply business hours and return
		// hours.
		return calendarDaysBetween(startDate, endDate, skipHolidays, skipWeekends, false, context);
	}
	/**
	 * Counts whole days or business hours from start to end, stepping one calendar day at a time.
	 * Days landing on skipped weekends or holidays add nothing.
	 */
	public static double calendarDaysBetween(Date startDate, Date endDate, boolean skipHolidays, boolean skipWeekends, boolean returnDays, int context)
	{
		Properties trackProps = null;
		int businessStartHour = 0;
		int businessStartMin = 0;
		int businessEndHour = 24;
		int businessEndMin = 60;
		double businessDayIncrementHours;
		boolean businessHours = false;
		
		
		// Returns 0 for null dates, a start after the end, or getYear() values outside 0 to 500,
		// which are years since 1900.
		if (startDate == null || endDate == null || startDate.after(endDate) || startDate.getYear() < 0 || endDate.getYear() > 500) return 0;
		Calendar date = Calendar.getInstance();	
    	// Both calendars use the context's time zone so their day boundaries agree.
    	date.setTimeZone(ModifyBug.getSystemTimeZone(context));
		date.setTime(startDate);
		Calendar end = Calendar.getInstance();
    	end.setTimeZone(ModifyBug.getSystemTimeZone(context));
		end.setTime(endDate);
		double ret = 0;
		// The end day is recognized by equal DAY_OF_YEAR with sameYear true; sameYear is updated
		// in the loop when the walk crosses into the end year.
		boolean sameYear = (date.get(Calendar.YEAR) == end.get(Calendar.YEAR));
		int currentDate = date.get(Calendar.DAY_OF_MONTH);
		int skippedWeekendDays = 0;
		int skippedHolidayDays = 0;
		boolean skipFirstDay = false;
		
		// Next if statement assumes that only one (or zero) day can have hours between start and end date
		if (skipWeekends&&(date.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY||date.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY))
		{
			// With skipFirstDay set, the loop ignores the first working day it reaches, so with
			// weekends skipped a Saturday-to-Wednesday count gives 2, the same as Monday to
			// Wednesday.
			skipFirstDay = true;
		}
		if ( ! skipFirstDay && skipHolidays && BugStruct.holiday(date.get(Calendar.DAY_OF_MONTH),date.get(Calendar.MONTH),date.get(Calendar.YEAR)))
		{
			skipFirstDay = true;
		}

		// Missing properties parse as the text "null" and throw, so the defaults of 0 to 24 stand.
		// If either hour fails, both hours are reset and businessHours stays false, so the minute
		// properties are not read.
		trackProps = ContextManager.getGlobalProperties(context);
		if (!returnDays) {		// business hours only apply when counting hours
			try		{
				businessStartHour = Integer.parseInt(""+(trackProps.get( "businessStartHour")));
				businessEndHour = Integer.parseInt(""+(trackProps.get("businessEndHour")));
				businessHours = true;
			}
			catch(Exception ex){    // if either are not parsed then ignore all hours from day (as default).
				businessStartHour = 0;
				businessEndHour = 24;
			}
			if (businessHours) {
				try{
					businessStartMin = Integer.parseInt(""+(trackProps.get("businessStartMin")));
				}
				catch(Exception ex){
					// businessStartMin = 0, so no need to assign.
				}
				try{
					businessEndMin = Integer.parseInt(""+(trackProps.get("businessEndMin")));
				}
				catch(Exception ex){
					// businessEndMin = 60, so no need to assign.
				}
			}
		}
		
		// Assign initial time - assuming same day
		businessDayIncrementHours = businessEndHour - businessStartHour;
		// A minute value of 60 marks the top of the end hour and counts as 0. With hours 9 to 17
		// and start minute 30, a full day is 8 - 0.5 + 0 = 7.5 hours; equal start and end hours
		// mean a 24-hour day.
		if (businessDayIncrementHours != 0) {    // if start hour and end hour are the same (e.g. both zero), then it's the whole day
			businessDayIncrementHours -= ((double)businessStartMin) / 60;
			businessDayIncrementHours += ((double)(businessEndMin == 60 ? 0 : businessEndMin)) / 60;
		}
		else {    // no business hours, so just use whole day
			businessDayIncrementHours = 24;
		}
		// Clamps the start into business hours: with hours 9:00 to 17:00, a 7:15 start becomes
		// 9:00, and a 19:00 start becomes 17:00, so the start day adds nothing.
		int startHour = date.get(Calendar.HOUR_OF_DAY);
		int startMin = date.get(Calendar.MINUTE);
		// clamp the start time into business hours
		if (startHour < businessStartHour) {
			startHour = businessStartHour;
			startMin = businessStartMin;
		}
		else if (startHour == businessStartHour && startMin < businessStartMin) {
			startMin = businessStartMin;
		}
		if (startHour > businessEndHour) {
			startMin = businessEndMin == 60 ? 0 : businessEndMin;
			startHour = businessEndHour;
		}
		else if (startHour == businessEndHour && startMin > (businessEndMin == 60 ? 0 : businessEndMin)) {
			startMin = businessEndMin;
		}
		boolean datesSameDay = true; // for easier handling for same day cases.
		// do end date now as well... make sure it's after the start date.
		if (date.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR) && sameYear) {
			// For a same-day range in hours mode, the business end moves down to the end time, so
			// the start-day addition covers exactly start to end. For 10:00 to 13:20 it adds 3 +
			// 20/60, about 3.33, and the loop then returns at once.
			if (!returnDays) {
				int endHour = end.get(Calendar.HOUR_OF_DAY);
				int endMin = end.get(Calendar.MINUTE);
				if (endHour == businessEndHour && endMin < businessEndMin) {
					businessEndMin = endMin;
				}
				if (endHour < businessEndHour) {
					businessEndHour = endHour;
					businessEndMin = endMin;
				}
			}
		}
		else {
			// For different days, the end day's part is added in the loop's end-day branch.
			datesSameDay = false;
		}
		// Add the hours to day for start day
		if (!skipFirstDay && !returnDays && (startHour < businessEndHour || (startHour == businessEndHour && startMin < businessEndMin))) {
			if ((!skipWeekends||(date.get(Calendar.DAY_OF_WEEK)!=Calendar.SATURDAY&&date.get(Calendar.DAY_OF_WEEK)!=Calendar.SUNDAY))
					&&(!skipHolidays||!BugStruct.holiday(date.get(Calendar.DAY_OF_MONTH),date.get(Calendar.MONTH),date.get(Calendar.YEAR)))) {

				// re-assign businessEndMin to correct value for maths.
				int actualEndMin = (businessEndMin == 60 ? 0 : businessEndMin);
				// Adds the hours from the clamped start to the business end; for a 10:45 start and
				// a 17:00 end, that is 7 + (0 - 45)/60 = 6.25.
				ret += (businessEndHour - startHour);
				ret += (actualEndMin - startMin) / 60.0;
			}
		}

		
		// move on to the next day
		if (!returnDays)
		{
			// In hours mode the start day was counted above, so the loop's first working-day step
			// adds nothing. Monday 10:00 to Wednesday 12:00 with hours 9 to 17 gives 7 + 8 + 3 =
			// 18: the step onto Tuesday is skipped, and the step onto Wednesday adds a full day.
			skipFirstDay = true; 
		}
		
		// Ends only through the end-day branch; because the start is never after the end, the
		// stepping date reaches it.
		while(true) {
			if (date.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR) && sameYear) {
				// In days mode each step onto a counted day has already added 1, so Monday to
				// Wednesday returns 2.
				if (returnDays)    {    // no hours
					return ret;
				}
				// An end day falling on a skipped weekend or holiday adds no partial hours.
				if (skipWeekends&&(end.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY||end.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY))
				{
					return ret;
				}
				if (skipHolidays&&BugStruct.holiday(end.get(Calendar.DAY_OF_MONTH),end.get(Calendar.MONTH),end.get(Calendar.YEAR)))
				{
					return ret;
				}
				// The same-day hours were already added before the loop.
				if (datesSameDay) {
					return ret;
				}
				int endHour = end.get(Calendar.HOUR_OF_DAY);
				int endMin = end.get(Calendar.MINUTE);

				// Turns the 60 marker into 0 before the end time is clamped to the business end.
				if (businessEndMin == 60) {
					businessEndMin = 0;
				}
				// With hours 9 to 17, an 18:30 end is treated as 17:00, so the branch below adds 8
				// hours.
				if (endHour > businessEndHour) {
					endHour = businessEndHour;
					endMin = businessEndMin;
				}
				else if (endHour == businessEndHour && endMin > businessEndMin) {
					endMin = businessEndMin;
				}
				if (!returnDays &&   // if returnDays is true, then this section not done (0 added).
						(endHour > businessStartHour || (endHour == businessStartHour && endMin > businessStartMin))
						&&(!skipWeekends||(end.get(Calendar.DAY_OF_WEEK)!=Calendar.SATURDAY&&end.get(Calendar.DAY_OF_WEEK)!=Calendar.SUNDAY))
						&&(!skipHolidays||!BugStruct.holiday(date.get(Calendar.DAY_OF_MONTH),date.get(Calendar.MONTH),date.get(Calendar.YEAR)))) {
					// Adds hours from the business start to the clamped end time. At this point
					// date is the end day, so the holiday test applies to it.
					ret += (endHour - businessStartHour);
					ret += (endMin - businessStartMin) / 60.0;
				}
				return ret;
			}

			// set the date up 1 day at a time until it equals the end date's day of the year...
			date.add(Calendar.DAY_OF_MONTH, 1);
			currentDate = date.get(Calendar.DAY_OF_MONTH);
			// Weekend days are checked before holidays, so a holiday on a weekend counts only as a
			// skipped weekend day.
			if ((skipWeekends)&&(date.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY||date.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY))
				skippedWeekendDays++;
			else if (skipHolidays&&BugStruct.holiday(date.get(Calendar.DAY_OF_MONTH),date.get(Calendar.MONTH),date.get(Calendar.YEAR)))
			{
				skippedHolidayDays++;
			}
			else {
				// Uses up the one-time skip set for the start day.
				if (skipFirstDay) {    // is skipFirstDay true?
					skipFirstDay = false;
				}
				else if (returnDays) {
					ret++;    // no hours, so add 1 day
				}
				else {
					// A full working day adds the business-day length computed earlier, such as
					// 7.5 hours.
					ret += businessDayIncrementHours;
				}
			}

			// Once the walk enters the end year, comparing DAY_OF_YEAR is enough to find the end
			// day.
			if (sameYear == false && date.get(Calendar.YEAR) == end.get(Calendar.YEAR)) {
				sameYear = true;
			}
		}
    }
	/**
	 * Formats as "{k1=v1, k2=v2}" in the Hashtable's enumeration order; a null table gives "{}".
	 */
	public static String printHash(Hashtable h)
	{
		Vector v = new Vector();
		return printHash(h, v);
	}
	public static String printHash(Hashtable h, String keyToSkip)
	{
		Vector v = new Vector();
		v.addElement(keyToSkip);
		return printHash(h, v);
	}
	public static String printHash(Hashtable h, Vector keysToSkip)
	{
		StringBuffer sb = new StringBuffer("{");
		if (h == null) return "{}";
		boolean first = true; 
		for (Enumeration e = h.keys(); e.hasMoreElements(); )
		{
			// Keys must be Strings, or the cast throws ClassCastException.
			String key = (String) e.nextElement(); 
			if (keysToSkip != null && keysToSkip.contains(key)) continue;
			if (first )
			{
				first = false; 	
			}
			else 
			{
				sb.append(", ");
			}
			sb.append(key+ "=" + h.get(key));
		}
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * 3,600,000 milliseconds; added in daysBetween before dividing.
	 */
	public static final long ONE_HOUR = 60 * 60 * 1000L;
	
	public static void main(String argv[])
	{
	}
	
	
	
	public static Vector string2Vector(String val) {
		return string2Vector(val, " ");
	}
	/**
	 * sep is a set of delimiter characters; runs of delimiters produce no empty tokens, and a null
	 * value gives an empty Vector.
	 */
	public static Vector string2Vector(String val, String sep) {
		Vector ret = new Vector();
		if (val != null)
		{
			StringTokenizer st = new StringTokenizer(val, sep);				
			while(st.hasMoreTokens())
			{
				String toke = st.nextToken();
				ret.addElement(toke);	
			}
		}
		return ret;
	}
	
	public static Vector string2IntVector(String val) {
		return string2IntVector(val, " ");
	}
	/**
	 * Tokens that fail to parse are passed to ExceptionHandler and skipped, so "1 x 3" gives [1,
	 * 3].
	 */
	public static Vector string2IntVector(String val, String sep) {
		Vector ret = new Vector();
		if (val != null)
		{
			StringTokenizer st = new StringTokenizer(val, sep);				
			while(st.hasMoreTokens())
			{
				String toke = st.nextToken();
				try {
					int i = Integer.parseInt(toke);
					ret.addElement(new Integer(i));
				}
				catch(Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
		}
		return ret;
	}
	
	public static String [] string2Array(String val)
	{
		// These are the same whitespace characters StringTokenizer uses by default.
		return string2Array(val, " \t\n\r\f");
	}

	public static String [] string2Array(String val, String delim)
	{
		Vector ret = new Vector();
		if (val != null)
		{
			StringTokenizer st = new StringTokenizer(val, delim);				
			while(st.hasMoreTokens())
			{
				String toke = st.nextToken();
				ret.addElement(toke);	
			}
		}
		String array[] = new String[0];
		// Passing a zero-length array makes toArray allocate a String array of the right size.
		array = (String[]) ret.toArray(array); 
		return array; 			
	}
	
	
	
	 
	
	
	public static String vector2String(Vector v) 
	{
		return vector2String(v, " ");
	}
	
	/**
	 * A null separator becomes a single space; elements are joined through string concatenation,
	 * so a null element appears as "null". For example, [a, b] with "," gives "a,b", and an empty
	 * list gives "".
	 */
	public static String vector2String(List v, String separator) 
	{
		StringBuffer valueString = new StringBuffer("");
		if (v.size() > 0)
		{
			if (separator == null) separator = " ";				
			String sep = "";
			for (int i = 0; i < v.size(); i++)
			{
			   valueString.append(sep + v.get(i));
			   sep = separator; 
			}
		}		
		return valueString.toString();
	}
	

	
	
	public static String hash2String(Hashtable h) 
	{
		return hash2String(h, "=", " ");
	}

	/**
	 * Produces key, divider and value for each entry, joined by separator in enumeration order,
	 * e.g. "a=1 b=2". Keys must be Strings.
	 */
	public static String hash2String(Hashtable h, String divider, String separator) 
	{
		StringBuffer valueString = new StringBuffer("");
		if (h.size() > 0)
		{
			if (separator == null) separator = " ";				
			String sep = "";
			for (Enumeration e = h.keys(); e.hasMoreElements(); )
			{
				String key = (String) e.nextElement(); 
				valueString.append(sep + key + divider + h.get(key));
				sep = separator; 
			}
		}		
		return valueString.toString();
	}
	
	public static Hashtable string2hash(String s) {
		return string2hash(s, "=", " ", false);
	}
	/**
	 * Each token is split at the first divider; tokens with no divider or one at position 0 are
	 * dropped, and later duplicate keys overwrite earlier ones. The value starts one character
	 * after the divider begins, so "a=1 b=2=3" gives a to "1" and b to "2=3".
	 */
	public static Hashtable string2hash(String s, String divider, String separator, boolean keyTrim)
	{
		Hashtable h = new Hashtable();
		if (s != null)
		{
			StringTokenizer toke = new StringTokenizer(s, separator);
			while (toke.hasMoreTokens())
			{
				String item = toke.nextToken();
				int index = item.indexOf(divider);
				if (index > 0)
				{
					String key = item.substring(0, index);
					if (keyTrim) key = key.trim();
					String value = item.substring(index + 1);
					h.put(key, value);
				}
			}	
		}
		return h;
	}
	
	// complex keys (containing '=') cannot be put into an html dropdown, so they are wrapped in a dropdown friendly hashtable class.
	public static DropdownHashtable string2DropdownHash(String s, String separator)
	{
		DropdownHashtable h = new DropdownHashtable();
		if (s != null)
		{
			StringTokenizer toke = new StringTokenizer(s, separator);
			while (toke.hasMoreTokens())
			{
				String item = toke.nextToken();
				// A token with no '=' gives index -1 and makes substring throw
				// StringIndexOutOfBoundsException; "=x" gives an empty key.
				int index = item.indexOf("=");
				String key = item.substring(0, index);					
				String value = item.substring(index + 1);
				h.put(key, value);
			}	
		}
		return h;
	}
	
	/**
	 * -1 means not loaded yet; the first logTimeToProcess call sets it.
	 */
	static int mLogTimeToProcessThreshold = -1;
	/**
	 * Appends "prefix count: total s/since-last s" and returns true when the total seconds exceed
	 * the threshold. The threshold is read once from context 0's global properties and falls back
	 * to 10. With start 0, last 10000 and now 12500, it logs "12.5s/2.5s" and returns true.
	 */
	public static boolean logTimeToProcess(StringBuffer log, String prefix, int count, long start, long last, long now)
	{
		if(mLogTimeToProcessThreshold == -1)
		{
			try
			{
				mLogTimeToProcessThreshold = Integer.parseInt("" + (ContextManager.getGlobalProperties(0).get("logTimeToProcessThreshold")));
			}catch(Exception ex){
				mLogTimeToProcessThreshold = 10;
			}
		}
		
		double timeTotal = ((double)(now-start))/1000;
		double timeSinceLast = ((double)(now-last))/1000;
		log.append("\n" + prefix + " " + count + ": " + timeTotal + "s/" + timeSinceLast + "s");
		if(timeTotal > mLogTimeToProcessThreshold)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * This function works just like Vector.contains()
	 * @param array
	 * @param element
	 * @return true if an entry of array equals element
	 */
	public static boolean arraycontains(Object[] array, Object element)
	{
		for ( int i = 0; i<array.length; i++ )
	    {
	      // equals is called on each entry, so every entry of the array must be non-null.
	      if ( array[i].equals( element ) ) return true ;
	    }
	    return false;
	}
	public static void incrementIntegerInHashtable(Hashtable h, Object key, int x)
	{
		// Seeding an Integer 0 makes the entry stay an Integer, so x = 2 stores 2.
		if (h != null && h.get(key) == null) h.put(key, new Integer(0));
		incrementInHashtable(h, key, x);
	}
	public static void incrementInHashtable(Hashtable h, Object key, double x)
	{
		if (h == null) return;
		Object i = h.get(key);
		Object toPut = null;
		// The stored type follows the stored value's type, whatever the key. A new entry starts
		// at x as a Double (incrementIntegerInHashtable first stores an Integer 0).
		if (i == null)
		{
			// no entry yet
			toPut = new Double(x);
		}
		else
		{
			if (i instanceof Integer)
			{
				// The increment is truncated: adding 2.7 to an Integer 5 stores 7. Values of other
				// types leave toPut null and the entry unchanged.
				toPut = new Integer(((Integer) i).intValue() + (int) x);		
			}
			else if (i instanceof Double)
			{
				toPut = new Double(((Double) i).doubleValue() + x);
			}
		}
		// now put new value in hashtable
		if (toPut != null)
		{
			h.put(key, toPut); 
		}
		
	}
	
	
	/**
	 *  Increments the value in a hashtable.
	 * 
	 *	If the <code>key</code> is absent, puts <code>incr</code>
	 *  as a new value
	 *  If the <code>key</code> is there, increments the value by <code>incr</code> .
	 * 
	 * @param h
	 * @param key
	 * @param incr
	 * @return <code>total</code> - current value of the key
	 * */
	public static double totalIncrement(Hashtable h, String key, double incr)
	{
		// Stored values must be Double or absent; any other type makes the cast throw
		// ClassCastException.
		Double current = (Double)h.get(key);
		if(current == null)
		{
			current = new Double(0);
		}
		Double total = new Double(current.doubleValue() + incr);
		h.put(key, total);
		return total;
	}
	
	public static String []splitUsingTokenizer(String Subject)
	{
		return splitUsingTokenizer(Subject, false);
	}
	public static String [] splitUsingTokenizer(String Subject,boolean reverse)
	{
	      // Splits on default whitespace. The list is sized to the text length, which is an upper
	      // bound on the token count.
	      StringTokenizer StrTkn = new StringTokenizer(Subject);
	      ArrayList<String>  ArrLis=new ArrayList<String>(Subject.length());
	      while(StrTkn.hasMoreTokens())
	      {
	    	  // Inserting each token at the front reverses the order: "a b c" gives [c, b, a].
	    	  if(reverse)
	    		  ArrLis.add(0, StrTkn.nextToken());
	    	  else
	    		  ArrLis.add(StrTkn.nextToken());
	      }
	      return (ArrLis.toArray(new String[0]));
	}
	
	public static String lineStartingWith(String text, String startsWith)
	{
		// Multiline mode lets ^ and $ match at line breaks, so the first whole line starting with
		// "Referer: " is returned, or "" when there is none.
		Pattern p = Pattern.compile("(?m)^Referer: .*$");
		Matcher m = p.matcher(text); //get a matcher object
		String ret = "";
		if(m.find()) {
			ret = m.group();
		}
		return ret;
	}

	/**
	   * Appends an error message to the errorMessage attribute of a given request
	   * 
	   * @param r
	   *            the request
	   * @param mess
	   *            message to add
	   */
	  public static void addErrorMessage(Request r, String mess) {
	    String existing;
	    existing = r.getAttribute("errorMessage");
	    // Appends to any existing message with a "<p>" prefix, so an existing "A" plus "B" stores
	    // "A<p>B".
	    r.mCurrent.put("errorMessage", (existing == null ? "" : existing) + "<p>" + mess);
	  }
	  
	  // Get the current revision of the system. Every time monitor is restarted, a new
	  // revision will be assigned.
	  public static long uniqueRevision = -1;
	  public static long getUniqueRevision() {
		  Properties props = BugTrack.getGlobalPropertiesX();
		  // Set once, to the current time in milliseconds, only when the uniqueRevision property
		  // is present; otherwise the method keeps returning -1.
		  if ((props.get("uniqueRevision")!= null )  && uniqueRevision<0 ) {
			  uniqueRevision = System.currentTimeMillis();
		  }
		  return uniqueRevision;
	  }
	  public static SimpleDateFormat getSimpleDateFormat(String format) {
		  Properties props = BugTrack.getGlobalPropertiesX();
		  // Any value for ShowEnglishDateLocale selects English; otherwise the JVM default locale
		  // is used. A new formatter is built on each call.
		  if (props.get("ShowEnglishDateLocale")!= null  ) {
			  return new SimpleDateFormat(format, Locale.ENGLISH);		  
		  }
		  else {
			  return new SimpleDateFormat(format);
			  
		  }
	  }
	  
    public static String readInFileAsString(String dir, String file) {	   
	  BufferedReader br = null;
      try {
          File f = new File(dir, file);
          br = new BufferedReader(new FileReader(f));
          StringBuilder sb = new StringBuilder();
          // A '\n' is added after every line, so line endings come back as '\n' and non-empty
          // content ends with one. Read errors are passed to ExceptionHandler and give null.
          String line = br.readLine();
          while (line != null) {
              sb.append(line);
              sb.append('\n');
              line = br.readLine();
          }
          return sb.toString();         
      }
      catch (Exception ex) {
    	  ExceptionHandler.handleException(ex);
      }
      finally {
    	  try {
    		  // If the file could not be opened, br is null; the resulting exception is caught and
    		  // ignored here.
    		  br.close();  
    	  }
    	  catch(Exception ex){}
    		  
          
      }
      return null;
    }
}
