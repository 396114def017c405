/*
 * Builds a chart page from the current bug set. Each bug is classified by a header field and a
 * stack field, and the counts go into three tables. Those tables are registered through
 * Report.putChartHash, and an HTML fragment whose image URL carries the returned chart id is put
 * into req.mCurrent under HISTOGRAM. A header field of "0" sends the user back to the selection
 * form instead, and a stack field of "0" switches from a stacked chart to a plain bar chart.
 */
package com.other.reports.old;

import com.other.Action;
import com.other.AdminChart;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.MainMenu;
import com.other.Report;
import com.other.Request;
import com.other.SetDefinition;
import com.other.UserProfile;
import com.other.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * DateEnteredHistogram to show counts of bugs grouped by a header field, stacked by a second field.
 */
public class DateEnteredHistogram implements Action {
	public void process(Request req) {
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		BugManager bm = ContextManager.getBugManager(req);

		SetDefinition sd = MainMenu.getSetDefinition(req);
		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
		Vector buglist = bm.getBugList(sd, req);

		Util.getSimpleDateFormat("MMM dd yyyy");
		Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);

		Hashtable headings = new Hashtable();
		Hashtable headings2 = new Hashtable();
		Hashtable areas = new Hashtable();

		// A header field of "0" shows the form page again with the field list and a warning, and
		// no chart is built.
		if ("0".equals(req.getAttribute("headerField"))) {
			req.mCurrent.put("fieldsForSelect", AdminChart.getFieldsForSelect(req, "", true));
			req.mCurrent.put("page", "com.other.reports.DateEnteredHistogramForm");
			req.mCurrent.put("errorMessage", "Warning: Missing variable   [headerField]");
			return;
		}

		// ids of 100 and above are not in the field table
		Integer headerField = new Integer(req.getAttribute("headerField"));
		java.lang.reflect.Field hField = null;
		// For ids of 100 and above the Field stays null, so Report.getFieldValue works from the
		// numeric id alone, passed as a double.
		if (headerField.intValue() < 100) {
			hField = (java.lang.reflect.Field) MainMenu.mFieldTable.get(headerField);
		}

		Integer stackField = new Integer(req.getAttribute("stackField"));
		java.lang.reflect.Field sField = null;
		if (stackField.intValue() < 100) {
			sField = (java.lang.reflect.Field) MainMenu.mFieldTable.get(stackField);
		}

		// Each bug adds to three tallies: headings by header value, headings2 by stack value, and
		// areas, which maps a header value to its own table of stack counts. For header values A,
		// A, B with stack values X, Y, X this gives headings {A:2, B:1}, headings2 {X:2, Y:1} and
		// areas {A:{X:1, Y:1}, B:{X:1}}.
		for (int c = 0; c < buglist.size(); c++) {
			BugStruct bs = (BugStruct) buglist.elementAt(c);
			String val = Report.getFieldValue(req, bm, up, pri, hField, headerField.doubleValue(), false, bs);
			String stackVal = Report.getFieldValue(req, bm, up, pri, sField, stackField.doubleValue(), false, bs);
			Double i = (Double) headings.get(val);
			if (i == null) {
				headings.put(val, new Double(1));
			} else {
				// Counts are kept as Double but incremented through intValue(), so they stay whole
				// numbers.
				headings.put(val, new Double(i.intValue() + 1));
			}

			i = (Double) headings2.get(stackVal);
			if (i == null) {
				headings2.put(stackVal, new Double(1));
			} else {
				headings2.put(stackVal, new Double(i.intValue() + 1));
			}

			if (areas.get(val) != null) {
				Hashtable temp = (Hashtable) areas.get(val);
				i = (Double) temp.get(stackVal);
				if (i == null) {
					temp.put(stackVal, new Double(1));
				} else {
					temp.put(stackVal, new Double(i.intValue() + 1));
				}
			} else {
				Hashtable temp = new Hashtable();
				temp.put(stackVal, new Double(1));
				areas.put(val, temp);
			}
		}

		Hashtable h = new Hashtable();
		h.put("chartData1", headings);
		h.put("chartData2", headings2);
		h.put("chartHeading1", bm.getFieldName(headerField));
		 
		String chartType = "stacked";
		// A stack field of "0" is still tallied above; only the chart type changes, and
		// chartHeading2 is left out.
		if ("0".equals(req.getAttribute("stackField"))) {
			chartType = "bar";
			req.mCurrent.put("errorMessage",
					"Warning: Defaulting to bar chart due to missing stackField variable.");
		} else {
			 h.put("chartHeading2", bm.getFieldName(stackField));
		}
		
		h.put("chartDataMixed", areas);
		// The returned id is the only link between the stored tables and the chart image request
		// built below.
		String chartId = Report.putChartHash(req, h);
	
		String extras = "";
		// Each option is appended only when non-empty, and values are URL-encoded so characters
		// such as & or = stay inside their own parameter.
		if (req.getAttribute("gradient").length() > 0) {
			extras += "&gradient=on";
		}
		if (req.getAttribute("colorSet").length() > 0) {
			extras += "&colorSet=" + encodeParam(req.getAttribute("colorSet"));
		}
		if (req.getAttribute("headerField").length() > 0) {
			extras += "&headerField=" + encodeParam(req.getAttribute("headerField"));
		}
		if (req.getAttribute("orderBy").length() > 0) {
			extras += "&orderBy=" + encodeParam(req.getAttribute("orderBy"));
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("<table xalign=right style=\"border: 1px solid black;\">");

		sb.append("<tr><td>");

		sb.append("<IMG SRC=\"<SUB URLADD>&chartWidth=600&chartHeight=600&page=com.other.JFreeReportChart&chartId="
				+ chartId + "&chartType=" + chartType + extras
				+ "\" ALT=\"Chart Image\">");
		sb.append("</td></tr></table>");
		req.mCurrent.put("HISTOGRAM", sb.toString());
	}

	private static String encodeParam(String value) {
		try {
			// Every Java platform must support UTF-8, so the empty-string fallback is not reached
			// in practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
