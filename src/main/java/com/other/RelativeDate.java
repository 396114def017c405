/*
 * Date value that is either absolute or a relative formula such as "today -3d", whose
 * whitespace-separated tokens are parsed into per-unit deltas. getDate adds those deltas, largest
 * unit first, to absoluteDate or, when that is null, to the current time in the user's time zone.
 * The anchors MONTHSTART, MONTHEND, WEEKSTART and WEEKEND become day deltas measured from the
 * evaluation day, so getDate re-parses formulas containing them on each call. A string that fails
 * to parse as a formula falls back to an absolute date.
 */
package com.other;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

		/* The String is as follows.
			[today][now][yesterday]
			Expression
			Expression
		 	 			
		 	Expression=(+|-)(###)([xxx])
		 	xxx=YEARS | YEAR | Y 
			  | MONTHS | MONTH | M
        | DAYS | DAY | D
        | WEEKS | WEEK | W
        | HOURS | HOUR | H
        | MINUTES | MINUTE | MIN
        | SECONDS | SECOND | S
        MONTHSTART
        MONTHEND
        WEEKSTART
        WEEKEND
        TODAY | NOW
*/

public class RelativeDate implements Cloneable {
	/**
	 * Non-null marks the value as relative; fixDateInput, encodeVal and toString then return it
	 * unchanged.
	 */
	public String relFormula = null;
	/**
	 * Base for the deltas; it stays null for a parsed formula, and evaluation then starts from the
	 * current time.
	 */
	public java.util.Date absoluteDate = null;
	
	public final static String MONTHSTART = "MONTHSTART";
	public final static String MONTHEND = "MONTHEND";
	public final static String WEEKSTART = "WEEKSTART";
	public final static String WEEK_END = "WEEKEND";

	/**
	 * Signed totals per unit, reset and re-summed by every calculateDeltas call; repeated tokens
	 * add up, so "+1d +2d" gives deltaDays 3.
	 */
	public int deltaSeconds = 0;
	public int deltaMinutes = 0;
	public int deltaHours = 0;
	public int deltaDays = 0;
	public int deltaWeeks = 0;
	public int deltaMonths  = 0;
	public int deltaYears = 0;
	
	public RelativeDate() {
	}
	
	/**
	 * relFormula is set before parsing because anchor handling calls getDate, which applies deltas
	 * only while relFormula is non-null. If parsing fails, the string goes to the Date(String)
	 * parser, which throws IllegalArgumentException for text it cannot read.
	 */
	public RelativeDate(UserProfile up, String val) {
		relFormula = new String(val);
		try {
			calculateDeltas(up, val);
		}
		catch (Exception e) {
			// If the above throws, it's not a relative date string, 
			// or invalid/malformed
			relFormula = null;
			absoluteDate = new Date(val);
		}
	}

	public RelativeDate(long val) {
		absoluteDate = new Date(val);
	}

	public RelativeDate(Date date) {
		absoluteDate = date;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public String fixDateInput(UserProfile up) {
		if (relFormula != null) {
			return(relFormula);
		}
		return(ModifyBug.fixDateInput(absoluteDate, up));
	}

	/**
	 * Absolute values encode as epoch milliseconds in decimal, so a date one second after the
	 * epoch encodes as "1000".
	 */
	public String encodeVal() {
		if (relFormula != null) {
			return(relFormula);
		}
		return("" + absoluteDate.getTime());
	}
	
	public Date getDate(UserProfile up) {
		return getDate(up, true);
	}

	public Date getDate(UserProfile up, boolean recalculate) {
		if (relFormula != null) {
			String upper = relFormula.toUpperCase();
			// Only anchor formulas are re-parsed, since their day delta depends on the current
			// date; a failed re-parse keeps whatever deltas it had set before throwing.
			if (recalculate == true
			    && (upper.contains(MONTHSTART)
			        || upper.contains(MONTHEND)
			        || upper.contains(WEEK_END)
				      || upper.contains(WEEKSTART))) {

				try {
					calculateDeltas(up, relFormula);
				}
				catch (Exception ex) {
					// Ignored; the date is built from the current deltas
				}
			}
			Calendar cal = Calendar.getInstance(ModifyBug.getTimeZone(up));
			
			// A today, or other set, will leave the absolute value null
			if (absoluteDate != null) {
				cal.setTime(absoluteDate);
			}
			
			// Order matters: months are added before days, so a month added from the 31st first
			// clamps to the end of a shorter month, and the day delta counts from there.
			if (deltaYears != 0) {
				cal.add(Calendar.YEAR, deltaYears);
			}
			if (deltaMonths != 0) {
				cal.add(Calendar.MONTH, deltaMonths);
			}
			if (deltaWeeks != 0) {
				cal.add(Calendar.WEEK_OF_YEAR, deltaWeeks);
			}
			if (deltaDays != 0) {
				cal.add(Calendar.DAY_OF_YEAR, deltaDays);
			}
			if (deltaHours != 0) {
				cal.add(Calendar.HOUR, deltaHours);
			}
			if (deltaMinutes != 0) {
				cal.add(Calendar.MINUTE, deltaMinutes);
			}
			if (deltaSeconds != 0) {
				cal.add(Calendar.SECOND, deltaSeconds);
			}
			return(cal.getTime());
		}
		else {
			return(absoluteDate);
		}
	}
	
	public long getTime(UserProfile up) {
		return(getDate(up).getTime());
	}
	
	/**
	 * These comparisons evaluate the value afresh through getTime, so a relative value can compare
	 * differently from one call to the next.
	 */
	public boolean equals(UserProfile up, Date date) {
		long time = getTime(up);
		if (time == date.getTime()) {
			return(true);
		}
		return(false);
	}

	public boolean before(UserProfile up, Date date) {
		long time = getTime(up);
		if (time < date.getTime()) {
			return(true);
		}
		return(false);
	}

	public boolean after(UserProfile up, Date date) {
		long time = getTime(up);
		if (time > date.getTime()) {
			return(true);
		}
		return(false);
	}

	/**
	 * Tokens are upper-cased, so units are case-insensitive. Anchors are only flagged here and
	 * applied after all tokens, so "+1M MONTHSTART" snaps to the first of next month.
	 */
	public void calculateDeltas(UserProfile up, String val) throws Exception {
		String tok = "";
		String unit = "";
		if (val == null || val.trim().length() == 0) {
			throw new Exception("Invalid Relative Date: " + tok + " " + unit);
		}
		
		boolean monthStart = false;
		boolean monthEnd = false;
		boolean weekStart = false;
		boolean weekEnd = false;
		
		// Reset so a re-parse from getDate does not add onto the previous result.
		deltaSeconds = 0;
		deltaMinutes = 0;
		deltaHours = 0;
		deltaDays = 0;
		deltaWeeks = 0;
		deltaMonths  = 0;
		deltaYears = 0;

		try {
			StringTokenizer st = new StringTokenizer(val);
			while (st.hasMoreTokens()) {
				tok = st.nextToken().toUpperCase();
				unit = null;
				
				int num = 0;
				int sign = 1;
				
				if (tok.equals("TODAY") || tok.equals("NOW")) {
					continue;
				}

				if (tok.equals("YESTERDAY")) {
					deltaDays -= 1;
					continue;
				}

				if (tok.equals(MONTHSTART)) {
					monthStart = true;
					continue;
				}
				
				if (tok.equals(MONTHEND)) {
					monthEnd = true;
					continue;
				}

				if (tok.equals(WEEKSTART)) {
					weekStart = true;
					continue;
				}
				
				if (tok.equals(WEEK_END)) {
					weekEnd = true;
					continue;
				}

				if (tok.charAt(0) == '+' || tok.charAt(0) == '-') {
					if (tok.charAt(0) == '-') {
						sign = -1;
					}
					tok = tok.substring(1);
				}
				
				// Splits at the first character above '9': "-3DAYS" leaves tok "3" and unit
				// "DAYS", and the shortened tok then ends the loop. Any other stray character
				// stays in tok and makes parseInt fail.
				for (int i = 0; i < tok.length(); i++) {
					if (tok.charAt(i) > '9') {
						unit = tok.substring(i);
						tok = tok.substring(0,i);
					}
				}
				
				// With "+2 w" the unit is the next token; if none is left, nextToken throws and
				// the formula is rejected.
				if (unit == null) {	// unit given as a separate token
					unit = st.nextToken().toUpperCase();
				}
				
				// Get rid of the 'S'
				if (unit.length() > 1 && unit.endsWith("S")) {
					// The length check keeps a bare "S" as seconds, while "MINS" becomes "MIN" and
					// "MS" becomes months.
					unit = unit.substring(0, unit.length() - 1);
				}

				if (unit.equals("Y") || unit.equals("YEAR")) {
					num = Integer.parseInt(tok);
					deltaYears += (sign * num);
				}
				else if (unit.equals("M") || unit.equals("MONTH")) {
					num = Integer.parseInt(tok);
					deltaMonths += (sign * num);
				}
				else if (unit.equals("W") || unit.equals("WEEK")) {
					num = Integer.parseInt(tok);
					deltaWeeks += (sign * num);
				}
				else if (unit.equals("D") || unit.equals("DAY")) {
					num = Integer.parseInt(tok);
					deltaDays += (sign * num);
				}
				else if (unit.equals("H") || unit.equals("HOUR")) {
					num = Integer.parseInt(tok);
					deltaHours += (sign * num);
				}
				else if (unit.equals("MIN") || unit.equals("MINUTE")) {
					num = Integer.parseInt(tok);
					deltaMinutes += (sign * num);
				}
				else if (unit.equals("S") || unit.equals("SECOND")) {
					num = Integer.parseInt(tok);
					deltaSeconds += (sign * num);
				}
				else {
				 throw new Exception("Invalid Relative Date: " + tok + " " + unit);
				}
			}
			if (monthStart == true) {
				relFormula = val;
				
				Calendar cal = Calendar.getInstance(ModifyBug.getTimeZone(up));
				// The base is the current time plus the deltas parsed so far; passing false keeps
				// getDate from re-entering this method.
				if (absoluteDate == null) {
					cal.setTime(getDate(up, false));
				}
				else {
					cal.setTime(absoluteDate);
				}

				int currentDate = cal.get(Calendar.DATE);
				
				// On the 17th this adds -16, landing on day 1 with the time of day unchanged.
				deltaDays += -(currentDate - 1);
			}
			if (monthEnd == true) {
				relFormula = val;

				Calendar cal = Calendar.getInstance(ModifyBug.getTimeZone(up));
				if (absoluteDate == null) {
					cal.setTime(getDate(up, false));
				}
				else {
					cal.setTime(absoluteDate);
				}
			
				int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				int currentDate = cal.get(Calendar.DATE);
				
				// In a 30-day month on the 17th this adds 13, landing on the 30th.
				deltaDays += days - currentDate;
			}
			// Month anchors are already in deltaDays, so "MONTHSTART WEEKSTART" gives the Monday
			// on or before the first of the month.
			if (weekStart == true) {
				relFormula = val;
				
				Calendar cal = Calendar.getInstance(ModifyBug.getTimeZone(up));
				if (absoluteDate == null) {
					cal.setTime(getDate(up, false));
				}
				else {
					cal.setTime(absoluteDate);
				}
				
				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so weeks start on Monday.
				// Wednesday gives 2 and moves back two days; Sunday gives -1, wraps to 6 and moves
				// back six.
				int dayDiff = cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY
				              + 0; // 1 for sunday = start
				
				if (dayDiff < 0) {
					dayDiff = 7 + dayDiff;
				}
				if (dayDiff > 0) {
					deltaDays -= dayDiff;
				}
			}
			if (weekEnd == true) {
				relFormula = val;

				Calendar cal = Calendar.getInstance(ModifyBug.getTimeZone(up));
				if (absoluteDate == null) {
					cal.setTime(getDate(up, false));
				}
				else {
					cal.setTime(absoluteDate);
				}
			
				// Weeks end on Sunday: Sunday gives 0 and stays, Wednesday gives 3 and moves ahead
				// four days, and Saturday gives 6 and moves ahead one.
				int dayDiff = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
				              + 0;  // 1 for sat = end
				
				if (dayDiff > 0) {
					deltaDays += (7 - dayDiff);
				}
			}
		}
		catch (Exception e) {
			// Every failure, including tokenizer and number errors, is rethrown with the last
			// token and unit; the constructor relies on this to fall back to an absolute date.
			throw new Exception("Invalid Relative Date: " + tok + " " + unit);
		}
	}
	
	public static long MILLIS_PER_SECOND = 1000;
	public static long MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60;
	public static long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;
	public static long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;
	
	// Only covers hours, minutes and seconds; larger deltas are ignored.
	public long sameDayOffset() {
		long rMillis = 0;
		
		if (deltaHours != 0) {
			// The int deltas are widened to long here, so -2 hours plus 30 minutes gives
			// -5,400,000.
			rMillis += deltaHours * MILLIS_PER_HOUR;
		}

		if (deltaMinutes != 0) {
			rMillis += deltaMinutes * MILLIS_PER_MINUTE;
		}

		if (deltaSeconds != 0) {
			rMillis += deltaSeconds * MILLIS_PER_SECOND;
		}

		return rMillis;
	}

	public String toRelativeString() {
		// Diagnostic form listing the formula, the seven deltas from years down to seconds, and
		// the absolute date; a null field prints as null.
		return  "[" + relFormula + ", (" +
			deltaYears + "," +
			deltaMonths + "," +
			deltaWeeks + "," +
			deltaDays + "," +
			deltaHours + "," +
			deltaMinutes + "," +
			deltaSeconds + ",)," +
			absoluteDate + "]"
			;
	}
	
	public String toString() {
		if (relFormula != null) {
			return(relFormula);
		}
		// Absolute dates use Date.toString, which formats in the JVM default time zone rather than
		// the user's.
		return(absoluteDate.toString());
	}
}
