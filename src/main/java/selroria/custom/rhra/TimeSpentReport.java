/*
 * Builds an HTML report of logged time spent, bucketed by day, week or month over a user-chosen
 * date range. process validates the form's dates and period, calls calculateReportData once to
 * walk every bug's history, then calls generateTimeSpentReport three times to render tables for
 * the referral source, the engineer and the priority. calculateReportData returns three two-level
 * tables keyed by row value and then by date-heading string. generateTimeSpentReport rebuilds the
 * same heading strings to look up cells, so both methods must format and bucket dates identically.
 */
package selroria.custom.rhra;

import com.other.Action;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.QuickSearch;
import com.other.RelativeDate;
import com.other.Request;
import com.other.SetDefinition;
import com.other.SortedEnumeration;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class TimeSpentReport implements Action {
	/**
	 * Field ids above 100 name user fields offset by 100; getHeader maps 131 to user field 31, the
	 * same field calculateReportData reads as time spent.
	 */
	public static final int TIMESPENT = 131;
	public static final Integer ENGINEER = MainMenu.ENTEREDBY;
	public static final Integer REFERRALSOURCE = new Integer(110);
	public static final Integer PRIORITY = MainMenu.PRIORITY;

	public static final int DAY = 0;
	public static final int WEEK = 1;
	public static final int MONTH = 2;

	/**
	 * Moves the date forward twelve hours, so a date parsed at 00:00 becomes 12:00 the same day
	 * before it is compared or formatted.
	 */
	public static Date adjustDate(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.add(Calendar.HOUR, 12);

		return cal.getTime();
	}

	/**
	 * Publishes results through req.mCurrent: reportTitle always, errorMessage on bad input, and
	 * TABLE plus the echoed form values after a successful submit.
	 */
	public void process(Request req) {

		StringBuffer sb = new StringBuffer();

		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
		SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);

		Date startDate = null;
		Date endDate = null;

		int period = DAY;

		req.mCurrent.put("reportTitle",
		        getHeader(req, new Integer(TIMESPENT)) + " Report");

		// On first visit to this page, or if "submit" is not present,
		// do not generate any report!
		if (req.mCurrent.get("submit") == null) {
			// do nothing if no submit
		} else {

			// Get the start date
			try {
				startDate = adjustDate(SubmitBug.getDate(req, "startDate",
				        "Start Date", up, ""));
			} catch (Exception e) {
				// Returning here leaves startDate null, so the form is not refilled, and no period
				// radio is marked checked.
				req.mCurrent.put("errorMessage", "Invalid Start Date!<br>");
				return;
			}

			// Get the end date
			try {
				endDate = adjustDate(SubmitBug.getDate(req, "endDate",
				        "End Date", up, ""));
			} catch (Exception e) {
				req.mCurrent.put("errorMessage", "Invalid End Date!<br>");
				return;
			}

			// Ensure that the start and end dates are valid.
			if (endDate.before(startDate)) {
				// Equal dates pass this check and produce a one-day range.
				req.mCurrent.put("errorMessage",
				        "Start Date must come before End Date!<br>");
				return;
			}

			// Read period
			try {
				// A missing or non-numeric period leaves the default DAY.
				period = new Integer(req.getAttribute("period")).intValue();
			} catch (Exception ex) {
			}

			// All errors checked for!
			// Find the time spent for all bug entries
			Hashtable reportData = calculateReportData(req, startDate, endDate,
			        period);

			// Display the three reports
			sb.append("<hr><table class=\"summary rounded-corners-top\" "
			        + "border=0 style=\"border-style: none;\" width=100%>");

			// Report for referral source
			sb.append(generateTimeSpentReport(req, reportData, REFERRALSOURCE,
			        startDate, endDate, period));

			// Spacer row
			sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;"
			        + "</td></tr>");

			// Report for engineer
			sb.append(generateTimeSpentReport(req, reportData, ENGINEER,
			        startDate, endDate, period));

			// Spacer row
			sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;"
			        + "</td></tr>");

			// Report for priorities
			sb.append(generateTimeSpentReport(req, reportData, PRIORITY,
			        startDate, endDate, period));

			// A null reportData from a failed calculation makes each table call fail inside its
			// own try and return an empty string, so the wrapper is still emitted.
			sb.append("</table>");

			req.mCurrent.put("TABLE", sb.toString());
		}

		// Fill in the GUI with defaulted date values
		if (startDate != null) {
			req.mCurrent.put("startDate", sdf.format(startDate));
		}
		if (endDate != null) {
			req.mCurrent.put("endDate", sdf.format(endDate));
		}
		// Produces keys such as period0checked, period1checked or period2checked, which mark the
		// matching period radio button on the form.
		req.mCurrent.put("period" + period + "checked", "CHECKED");

	}

	/**
	 * Adds value into a two-level table h[key][subkey], creating the inner table on first use. The
	 * value is parsed from its toString, so adding "1.5" and then "2" to the same cell stores 3.5;
	 * a non-numeric string throws NumberFormatException.
	 */
	public static void incrementKey(Hashtable h, Object key, Object subkey,
	        Object value) {
		if (h.get(key) == null) {
			Hashtable subHash = new Hashtable();
			h.put(key, subHash);
		}
		Hashtable subHash = (Hashtable) h.get(key);

		if (subHash.get(subkey) == null) {
			subHash.put(subkey, new Double(value.toString()));
		} else {
			double subValue = ((Double) subHash.get(subkey)).doubleValue();
			subValue += Double.parseDouble(value.toString());
			subHash.put(subkey, new Double(subValue));
		}

	}

	/**
	 * Reads h[key][subkey] and yields 0 when the table, the key or the subkey is absent.
	 */
	public static double getKey(Hashtable h, String key, String subkey) {
		if (h == null || h.get(key) == null) {
			return 0;
		} else {
			Hashtable subHash = (Hashtable) h.get(key);
			if (subHash.get(subkey) == null) {
				return 0;
			} else {
				Double d = (Double) subHash.get(subkey);
				return d.doubleValue();
			}

		}
	}

	/**
	 * The pattern is "MMM" for MONTH and "MMM d" otherwise, with " yyyy" added when the range
	 * spans two calendar years; a weekly report across a year boundary therefore uses "MMM d
	 * yyyy".
	 */
	public static SimpleDateFormat getHeadingFormat(Date startDate,
	        Date endDate, int period) {
		boolean sameYear = startDate.getYear() == endDate.getYear();

		String df = "MMM";
		if (period != MONTH) {
			df += " d";
		}
		if (!sameYear) {
			df += " yyyy";
		}

		return new SimpleDateFormat(df);

	}

	/**
	 * Returns a table with keys REFERRALSOURCE, ENGINEER and PRIORITY, each mapping a row value to
	 * date heading to summed hours. Returns null after passing any exception to ExceptionHandler.
	 */
	public static Hashtable calculateReportData(Request req, Date startDate,
	        Date endDate, int reportType) {
		BugManager bm = ContextManager.getBugManager(req);
		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

		Hashtable reportData = null;
		Hashtable engineerValues = new Hashtable();
		Hashtable companyValues = new Hashtable();
		Hashtable priorityValues = new Hashtable();

		SetDefinition sd = MainMenu.getSetDefinition(req);
		try {
			// Works on a clone so that the filter fields set below do not change the set
			// definition obtained from MainMenu.
			SetDefinition sd2 = (SetDefinition) sd.clone();

			if (sd2.mFilterStruct == null) {
				sd2.mFilterStruct = new FilterStruct(bm.mContextId, false);
			}

			Vector buglist = bm.getBugList(sd2, req);

			// Get the user's timezone
			SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
			TimeZone tz = null;
			if (sdf != null) {
				tz = sdf.getTimeZone();
			} else {
				tz = ModifyBug.getTimeZone(null);
			}

			// Uses the user's time zone so that snapping to the first day of a week or month, and
			// same-day comparisons, follow the user's calendar.
			Calendar cal = Calendar.getInstance(tz);

			// Find field IDs
			UserField timeSpentField = bm.getField(31.0);

			SimpleDateFormat headingFormat = getHeadingFormat(startDate,
			        endDate, reportType);

			// Create filter to search through all bugs where time spent is
			// non-zero
			sd2.mFilterStruct.mDateEntered = new RelativeDate(endDate);
			sd2.mFilterStruct.mDateEnteredOp = 2;
			sd2.mFilterStruct.mDateLastModified = new RelativeDate(startDate);
			sd2.mFilterStruct.mDateLastModifiedOp = 4;
			Vector temp = new Vector();
			temp.addElement("1");
			sd2.mFilterStruct.setUserField(timeSpentField, temp);
			sd2.mFilterStruct.mUserFields.put("field"
			        + timeSpentField.mId + "_Op", new Integer(4));

			// Iterate through the list of bugs
			for (int c = 0; c < buglist.size(); c++) {
				BugStruct bs = (BugStruct) buglist.elementAt(c);

				// Ensure a full load of the BugStruct for this bug

				if (bs.mBugHistory == null) {
					// History is loaded only when missing, because the loop below reads every
					// entry of mBugHistory.
					bs = QuickSearch.getFullBugStruct(bs);
				}

				// Iterate through the entries in this bug. We may find one or
				// more entries which have valid time spent in the selected
				// report date range.
				// The company and priority carry forward the most recent
				// value seen so far in the history.
				Object company = null;
				// Unlike company and priority, engineer is replaced on every entry, so time is
				// credited to whoever wrote that entry.
				Object engineer = null;
				Object priority = null;

				for (int i = 0; i < bs.mBugHistory.size(); i++) {
					BugEntry be = (BugEntry) bs.mBugHistory.elementAt(i);

					// Check company and priority value in all bug entries
					if (be.getUserField(bs, REFERRALSOURCE.intValue() - 100) != null) {
						company = be
						        .getUserField(bs, REFERRALSOURCE.intValue() - 100);
					}

					if (be.getTraceField(PRIORITY) != null) {
						priority = be.getTraceField(PRIORITY).toString();
					}

					engineer = be.mWho;

					Object timeSpent = be.getUserField(timeSpentField);

					// The range test is inclusive by calendar day: an entry timed before the
					// noon-adjusted start date still counts if it falls on the same day in the
					// user's time zone, and likewise at the end date.
					if (timeSpent != null && timeSpent.toString().length() > 0
					        && ((!be.mWhen.before(startDate)) || FilterStruct
					                .dateSameDay(be.mWhen, startDate, tz))
					        && ((!be.mWhen.after(endDate)) || FilterStruct
					                .dateSameDay(be.mWhen, endDate, tz))) {

						String dateHeading = "";

						// DAY
						if (reportType == DAY) {
							dateHeading = headingFormat.format(be.mWhen);
						} else {
							cal.setTime(be.mWhen);
							// WEEK
							if (reportType == WEEK) {
								// Snaps to the locale's first day of the week, matching the column
								// start computed in generateTimeSpentReport, so both produce the
								// same heading string.
								cal.set(Calendar.DAY_OF_WEEK,
								        cal.getFirstDayOfWeek());
							} else {
								// MONTH
								cal.set(Calendar.DATE, 1);
							}
							dateHeading = headingFormat.format(cal.getTime());
						}

						// If no company now set, get it from the bug
						if (company == null) {
							// Falls back to the bug's current referral source only when no earlier
							// history entry set one, and then to "None".
							company = bs
							        .getUserField(REFERRALSOURCE.intValue() - 100);

							if (company == null) {
								company = "None";
							}
						}

						// If no priority set, get it from the bug
						if (priority == null) {
							priority = "" + bs.mPriority;
						}

						// Each qualifying entry adds its time to all three tables under the same
						// date heading, so the three reports share one grand total.
						incrementKey(companyValues, company, dateHeading,
						        timeSpent);
						incrementKey(priorityValues, priority, dateHeading,
						        timeSpent);
						incrementKey(engineerValues, engineer, dateHeading,
						        timeSpent);
					}
				}
			}

			reportData = new Hashtable();
			reportData.put(REFERRALSOURCE, companyValues);
			reportData.put(ENGINEER, engineerValues);
			reportData.put(PRIORITY, priorityValues);

			return reportData;
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}

		return null;
	}

	/**
	 * Replaces the five HTML-special characters with entities; a null input yields the text
	 * "null", the same text string concatenation would give.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "null";
		}
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * A field id above 100 resolves to the name of user field id minus 100, and any lookup failure
	 * yields "Source". ENGINEER is labelled "Entered By", and other ids are looked up in
	 * MainMenu.mTitleTable.
	 */
	public static String getHeader(Request req, Integer field) {
		try {
			if (field.intValue() > 100) {
				UserField uf = ContextManager.getBugManager(req).getField(
				        field.intValue() - 100);
				return uf.mName;
			}
		} catch (Exception ex) {
			return "Source";
		}
		if (field.equals(ENGINEER)) {
			return "Entered By";
		} else {
			return (String) MainMenu.mTitleTable.get(field);
		}

	}

	/**
	 * Renders table rows, not a whole table, so that process can stack the three reports inside
	 * one table element.
	 */
	public static String generateTimeSpentReport(Request req,
	        Hashtable reportData, Integer field, Date startDate, Date endDate,
	        int reportType) {
		try {
			String header = getHeader(req, field);

			StringBuffer sb = new StringBuffer();

			// Blank corner cell above the row labels
			sb
			        .append("<tr class=summaryrow1><td style='text-align: left; white-space: nowrap'><b>"
			                + "</b></td>");

			// Get the user's timezone
			UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
			SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
			TimeZone tz = null;
			if (sdf != null) {
				tz = sdf.getTimeZone();
			} else {
				tz = ModifyBug.getTimeZone(null);
			}

			Calendar cal = Calendar.getInstance(tz);
			// The first column starts at the beginning of the period that contains startDate, so a
			// mid-week start still gets a full week column.
			cal.setTime(startDate);
			if (reportType == WEEK) {
				cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			} else if (reportType == MONTH) {
				cal.set(Calendar.DAY_OF_MONTH, 1);
			}

			SimpleDateFormat headingFormat = getHeadingFormat(startDate,
			        endDate, reportType);

			Vector dateHeadings = new Vector();
			int numCols = 0;
			// Emits one column per period up to and including the period whose start is on or
			// before endDate; for example, a seven-day range in DAY mode gives seven columns.
			while (cal.getTime().before(endDate)
			        || FilterStruct.dateSameDay(cal.getTime(), endDate, tz)) {
				Date d = cal.getTime();

				dateHeadings.addElement(headingFormat.format(d));

				sb.append("<td style='white-space: nowrap'><b>"
				        + headingFormat.format(d) + "</b></td>");

				numCols++;

				if (reportType == DAY) {
					cal.add(Calendar.DATE, 1);
				} else if (reportType == WEEK) {
					cal.add(Calendar.DATE, 7);
				} else {
					// MONTH
					cal.add(Calendar.MONTH, 1);
				}

			}

			sb.append("<td><b>Total</b></td></tr>");

			double[] dateTotals = new double[dateHeadings.size()];

			Hashtable fieldData = (Hashtable) reportData.get(field);

			// When nothing matched, a single message row spans every date column plus the Total
			// column.
			if (fieldData.isEmpty()) {
				return "<tr><td colspan=" + (numCols + 1) + ">" + header
				        + " report empty!</td></tr>";
			}

			int count = 1;
			// Rows are emitted in the order given by SortedEnumeration; the keys are cast to
			// String, which matches the strings stored for company, engineer and priority.
			SortedEnumeration se = new SortedEnumeration(fieldData.keys());

			// Loop through the set of companies, engineers, or priorities (as
			// keys) we have for this report
			while (se.hasMoreElements()) {
				String key = (String) se.nextElement();

				if (field.equals(PRIORITY)) {
					// Priority keys are the stored priority strings, so the row label is fetched
					// from the configured priority names.
					sb
					        .append("<tr class=summaryrow"
					                + (1 + (count % 2))
					                + "><td style=\"text-align: left;\"><b>"
					                + ContextManager.getConfigInfo(req)
					                        .getHashtable(ConfigInfo.PRIORITY)
					                        .get(key) + "</b></td>");
				} else {
					sb
					        .append("<tr class=summaryrow"
					                + (1 + (count % 2))
					                + "><td style=\"text-align: left;\"><b>"
					                + escapeHtml(key) + "</b></td>");
				}

				// Retrieve sub-hashtable which internally uses date as key
				Hashtable subhash = (Hashtable) fieldData.get(key);

				// Loop through the date headings for 1 row
				double rowTotal = 0;
				for (int i = 0; i < dateHeadings.size(); i++) {
					String dateHeading = (String) dateHeadings.elementAt(i);
					String value = "0";

					Double subvalue = (Double) subhash.get(dateHeading);

					if (subvalue != null) {
						// Cells show the Double's default text, so 2.5 hours appears as "2.5" and
						// whole hours as, for example, "3.0"; empty cells show "0".
						value = "" + subvalue;
					}

					double val = Double.parseDouble(value);
					rowTotal += val;

					// Increment date total
					dateTotals[i] += val;

					sb.append("<td>" + value + "</td>");
				}

				sb.append("<td><b>" + rowTotal + "</b></td></tr>");

				count++;
			}

			// Create the total row
			sb
			        .append("<tr class=summaryrow"
			                + (1 + (count % 2))
			                + "><td style=\"text-align: left;\"><b>Total</b></td>");

			double finalTotal = 0;
			for (int i = 0; i < dateTotals.length; i++) {
				finalTotal += dateTotals[i];
				sb.append("<td><b>" + dateTotals[i] + "</b></td>");
			}

			sb.append("<td><b>" + finalTotal + "</b></td></tr>");

			// The caption row is built last because it needs numCols, then prepended so that it
			// renders above the column headings.
			String timeSpentHeader = "<tr class=\"summaryheader menu_bgcolor\"><td>"
			        + header
			        + "</td><td colspan="
			        + (numCols + 1)
			        + "><b>"
			        + getHeader(req, new Integer(TIMESPENT))
			        + "</b></td></tr>";
			return timeSpentHeader + sb.toString();
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}

		return "";
	}

}
