/*
 * Groups the bugs of the report's set by the month they were entered, then by the display value of
 * a chosen grouping field, and renders an HTML table. Each row shows the ticket count, how many
 * are not "Closed", and the average time from entry to the status changes "Acknowledged" and
 * "Assigned". The populate methods move the "srGroupingField" choice between the saved
 * ReportStruct attributes and the request's current map, and runReport reads it back through
 * req.getAttribute.
 */
package com.other.reports;

import com.other.AdminBackup;
import com.other.AdminChart;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.MainMenu;
import com.other.Report;
import com.other.ReportAction;
import com.other.ReportStruct;
import com.other.Request;
import com.other.SetDefinition;
import com.other.SortedEnumeration;
import com.other.UserProfile;
import com.other.Util;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PhishingStatusReport implements ReportAction
{
	public void populateRequest(Request req, ReportStruct rs)
	{
		// The project field is the default, but it is only written into the request when a saved
		// value exists.
		String srGroupingField = "" + MainMenu.PROJECT;
		if ((rs.mAttributes != null) && (rs.mAttributes.get("srGroupingField") != null)) {
			srGroupingField = (String)rs.mAttributes.get("srGroupingField");
			req.mCurrent.put("srGroupingField", srGroupingField);
		}
	}
	public void populateRequestForSelect(Request req, ReportStruct rs)
	{
		req.mCurrent.put("activeCustomReportPanel", "serviceReviewPanel");
		String srGroupingField = "" + MainMenu.PROJECT;
		if ((rs.mAttributes != null) && (rs.mAttributes.get("srGroupingField") != null)) {
			srGroupingField = (String)rs.mAttributes.get("srGroupingField");
			req.mCurrent.put("srGroupingField", srGroupingField);
		}
		// The select list is built around the current choice so the saved field comes back
		// preselected.
		req.mCurrent.put("srgrouping_fieldsForSelect", AdminChart.getFieldsForSelect(req, srGroupingField, true));
	}


	public void populateReportStruct(Request req, ReportStruct rs) {
		if (rs.mAttributes == null)
			rs.mAttributes = new Hashtable();

		// A missing or empty value leaves any earlier saved grouping field in place rather than
		// clearing it.
		String srGroupingField = (String)req.mCurrent.get("srGroupingField");
		if ((srGroupingField != null) && (srGroupingField.length() > 0))
			rs.mAttributes.put("srGroupingField", srGroupingField);
	}

	public void reportCustomSave(Request req) {}

	public void setDefaults(Request req) {}

	public String runReport(Request req, StringBuffer reportVariables)
	{
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		BugManager bm = ContextManager.getBugManager(req);
		SetDefinition sd = Report.getReportSetDefinition(req);
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		Util.getSimpleDateFormat("MMM dd yyyy");
		Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);

		Integer groupingField = MainMenu.PROJECT;
		try {
			// A missing or non-numeric attribute makes the constructor throw, and the catch keeps
			// the project field as the grouping.
			groupingField = new Integer(req.getAttribute("srGroupingField"));
		} catch (Exception ex) {}
		Field field = null;
		// Only ids below 100 are looked up in mFieldTable; for larger ids a null Field is passed
		// and getFieldValue has only the numeric id to work from.
		if (groupingField.intValue() < 100)
			field = (Field)MainMenu.mFieldTable.get(groupingField);

		Calendar cal = Calendar.getInstance();
		Vector buglist = bm.getBugList(sd, req);
		Hashtable byMonth = new Hashtable();
		for (Enumeration bugEnum = buglist.elements(); bugEnum.hasMoreElements(); ) {
			BugStruct next = (BugStruct)bugEnum.nextElement();
			cal.setTime(next.mDateEntered);
			// Calendar.MONTH is zero-based, so a bug entered in March 2023 gets the key "2023-2".
			// That index is later used directly into AdminBackup.MONTHS.
			String monthKey = "" + cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.MONTH);
			Hashtable byGrouping = (Hashtable)byMonth.get(monthKey);
			if (byGrouping == null)
				byGrouping = new Hashtable();

			// The grouping value is read as the display value of the chosen srGroupingField
			// (MainMenu.PROJECT when none is given) and must come back as a String for the cast.
			String key = Report.getFieldValue(req, bm, up, pri, field, groupingField.doubleValue(), false, next);
			Vector v = (Vector)byGrouping.get(key);
			if (v == null)
				v = new Vector();
			v.addElement(next);
			byGrouping.put(key, v);
			// The month table is put back each time because a new grouping table may have been
			// created just above.
			byMonth.put(monthKey, byGrouping);
		}
		String table = new String("<style>tr.menurow1, tr.menurow1 td {background: #EAE8D5;} td.red { color: red; }</style> <table cellpadding=0 cellspacing=0 class=reports>");
		table += "<tr class=menuheader><th>Month</th><th></th><th>Number of Tickets</th><th>Number of Unresolved Tickets</th><th>Acknowledgement Time</th><th>Response Time</th><th>Comments</th></tr>";
		SortedEnumeration monthEnum = new SortedEnumeration(byMonth.keys());
		while (monthEnum.hasMoreElements()) {
	    // These totals are reset for each month and feed the "Monthly Averages" row.
	    int totalTickets = 0;
	    int totalUnresolved = 0;
			String monthKey = (String)monthEnum.nextElement();
			String keys[] = monthKey.split("-");
			table += "<tr class=menurow1>" + 
							 "<td>" + AdminBackup.MONTHS[Integer.parseInt(keys[1])] + " " + keys[0] + "</td>" +
							 "<td colspan=6></td>" +
							 "</tr>";

			Hashtable byGrouping = (Hashtable)byMonth.get(monthKey);
			long ackTimeTotal = 0;
			long respTimeTotal = 0;
			for (Enumeration e = byGrouping.keys(); e.hasMoreElements(); ) {
				String grouping = (String)e.nextElement();
				Vector v = (Vector)byGrouping.get(grouping);
				int unresolved = 0;
				long ackTimeGroup = 0;
				long respTimeGroup = 0;
				for (Enumeration bugInGroupEnum = v.elements(); bugInGroupEnum.hasMoreElements(); ) {
					BugStruct bs = (BugStruct)bugInGroupEnum.nextElement();

					// Any status other than exactly "Closed" counts as unresolved, including a
					// null status.
					if (!"Closed".equals(bs.mCurrentStatus)) {
						unresolved++;
						totalUnresolved++;
					}
					totalTickets++;

					long ackTime = 0;
					long respTime = 0;
					// A bug without an "Acknowledged" change adds 0 but still counts in the
					// divisor. For example, one bug acknowledged after 2 hours and one never
					// acknowledged average to 1 hour.
					Date ackD = bs.dateChangedTo(MainMenu.STATUS.intValue(), "Acknowledged");
					if (ackD != null) {
						ackTime = ackD.getTime() - bs.mDateEntered.getTime();
						ackTimeGroup += ackTime;
						ackTimeTotal += ackTime;
					}
					Date respD = bs.dateChangedTo(MainMenu.STATUS.intValue(), "Assigned");
					if (respD != null) {
						respTime = respD.getTime() - bs.mDateEntered.getTime();
						respTimeGroup += respTime;
						respTimeTotal += respTime;
					}
				}
				// v.size() is at least 1, because a group only exists once a bug has been added to
				// it. The grouping text is escaped because it comes from bug data.
				table += "<tr class=menurow2>" + 
									 "<td></td>" +
									 "<td>" + escapeHtml(grouping) + "</td>" + 
									 "<td>" + v.size() + "</td>" +
									 "<td>" + unresolved + "</td>" + 
									 "<td>" + showTime(ackTimeGroup / v.size()) + "</td>" +
									 "<td>" + showTime(respTimeGroup / v.size()) + "</td>" +
									 "<td>Not Sure Here</td>" +
									 "</tr>";
			}
			// totalTickets is at least 1 here, because a month key only exists after a bug was
			// filed under it.
			table += "<tr class=menurow2>" + 
							 "<td class=red style='text-align: center;'>Monthly Averages</td>" +
							 "<td></td>" + 
							 "<td class=red>" + totalTickets + "</td>" +
							 "<td class=red>" + totalUnresolved + "</td>" + 
							 "<td>" + showTime(ackTimeTotal / totalTickets) + "</td>" +
							 "<td>" + showTime(respTimeTotal / totalTickets) + "</td>" +
							 "<td></td>" +
							 "</tr>";
		}
		return table + "</table>";
	}

	/**
	 * Replaces the five HTML-special characters with entities so field values cannot break the
	 * table markup; null becomes an empty cell.
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Left-pads with zeros up to len characters, e.g. padd(2, 7) gives "07". Longer numbers and
	 * strings already at length, such as "-5", are returned unchanged.
	 */
	public static String padd(int len, int num) {
		String text = "" + num;
		while (text.length() < len)
			text = "0" + text;
		return text;
	}

	/**
	 * Formats a duration as "DD HH:MM:SS" with days not wrapped. For example, 90061000 ms is 1
	 * day, 1 hour, 1 minute and 1 second, giving "01 01:01:01".
	 */
	public String showTime(long milliseconds) {
		String ret = "";
		int seconds = (int) (milliseconds / 1000) % 60 ;
		int minutes = (int) ((milliseconds / (1000 * 60)) % 60);
		int hours   = (int) ((milliseconds / (1000 * 60 * 60)) % 24);
		int days    = (int) ((milliseconds / (1000 * 60 * 60 * 24)));

		return "" + padd(2, days) + " " + padd(2, hours) + ":" + padd(2, minutes) + ":" + padd(2, seconds);
	}

}
