/*
 * Builds a risk heat map from the bugs of the report's set. For each bug it reads the values of
 * three chosen fields and turns each into a number with RiskMatrixReport.riskNameToNum. Their
 * product sorts the bug into one of five bands, and the point (threat, asset*vulnerability) and
 * the bug id are recorded for that band. The band data is put into req.mCurrent as text, then the
 * apex and/or canvas templates chosen by rhmType are loaded and substituted against the request.
 * The populate methods copy the four settings between the ReportStruct attributes and the request.
 */
package com.other.reports;

import com.other.AdminChart;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.Report;
import com.other.ReportAction;
import com.other.ReportStruct;
import com.other.Request;
import com.other.SetDefinition;
import com.other.UserProfile;
import com.other.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

public class RiskHeatMapReport implements ReportAction
{
	public void populateRequest(Request req, ReportStruct rs)
	{
		// Each setting is copied into the request only when it has been saved; otherwise the form
		// field stays unset.
		String rhmField1 = "";
		if ((rs.mAttributes != null) && (rs.mAttributes.get("rhmField1") != null)) {
			rhmField1 = (String)rs.mAttributes.get("rhmField1");
			req.mCurrent.put("rhmField1", rhmField1);
		}
		String rhmField2 = "";
		if ((rs.mAttributes != null) && (rs.mAttributes.get("rhmField2") != null)) {
			rhmField2 = (String)rs.mAttributes.get("rhmField2");
			req.mCurrent.put("rhmField2", rhmField2);
		}
		String rhmField3 = "";
		if ((rs.mAttributes != null) && (rs.mAttributes.get("rhmField3") != null)) {
			rhmField3 = (String)rs.mAttributes.get("rhmField3");
			req.mCurrent.put("rhmField3", rhmField3);
		}
		String rhmType = "";
		if ((rs.mAttributes != null) && (rs.mAttributes.get("rhmType") != null)) {
			rhmType = (String)rs.mAttributes.get("rhmType");
			req.mCurrent.put("rhmType", rhmType);
		}
	}

	public void populateRequestForSelect(Request req, ReportStruct rs)
	{
		// The panel key selects which custom-report form section is shown.
		req.mCurrent.put("activeCustomReportPanel", "customRiskHeatMapPanel");
		String rhmField1 = "";
		if ((rs.mAttributes != null) && (rs.mAttributes.get("rhmField1") != null)) {
			rhmField1 = (String)rs.mAttributes.get("rhmField1");
			req.mCurrent.put("rhmField1", rhmField1);
		}
		req.mCurrent.put("rhmField1_fieldsForSelect", AdminChart.getFieldsForSelect(req, rhmField1, true));
		String rhmField2 = "";
		if ((rs.mAttributes != null) && (rs.mAttributes.get("rhmField2") != null)) {
			rhmField2 = (String)rs.mAttributes.get("rhmField2");
			req.mCurrent.put("rhmField2", rhmField2);
		}
		req.mCurrent.put("rhmField2_fieldsForSelect", AdminChart.getFieldsForSelect(req, rhmField2, true));
		String rhmField3 = "";
		if ((rs.mAttributes != null) && (rs.mAttributes.get("rhmField3") != null)) {
			rhmField3 = (String)rs.mAttributes.get("rhmField3");
			req.mCurrent.put("rhmField3", rhmField3);
		}
		req.mCurrent.put("rhmField3_fieldsForSelect", AdminChart.getFieldsForSelect(req, rhmField3, true));
		String rhmType = "";
		if ((rs.mAttributes != null) && (rs.mAttributes.get("rhmType") != null)) {
			rhmType = (String)rs.mAttributes.get("rhmType");
			// The chart type is marked as a key such as "apexSELECTED" instead of being stored
			// under "rhmType", so the matching option renders as selected.
			req.mCurrent.put(rhmType + "SELECTED", "SELECTED");
		}
	}


	public void populateReportStruct(Request req, ReportStruct rs)
	{
		if (rs.mAttributes == null)
			rs.mAttributes = new Hashtable();
	
		// Missing or empty inputs leave previously saved values untouched, so a setting cannot be
		// cleared through this path.
		String rhmField1 = (String)req.mCurrent.get("rhmField1");
		if ((rhmField1 != null) && (rhmField1.length() > 0))
			rs.mAttributes.put("rhmField1", rhmField1);
		String rhmField2 = (String)req.mCurrent.get("rhmField2");
		if ((rhmField2 != null) && (rhmField2.length() > 0))
			rs.mAttributes.put("rhmField2", rhmField2);
		String rhmField3 = (String)req.mCurrent.get("rhmField3");
		if ((rhmField3 != null) && (rhmField3.length() > 0))
			rs.mAttributes.put("rhmField3", rhmField3);

		String rhmType = (String)req.mCurrent.get("rhmType");
		if ((rhmType != null) && (rhmType.length() > 0))
			rs.mAttributes.put("rhmType", rhmType);

	}


	public void reportCustomSave(Request req) {
	}

	public void setDefaults(Request req) {}

	/**
	Report that creates an html/javascript/svg report.
	*/
	public String runReport(Request req, StringBuffer reportVariables)
	{
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		BugManager bm = ContextManager.getBugManager(req);
		SetDefinition sd = Report.getReportSetDefinition(req);
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		Util.getSimpleDateFormat("MMM dd yyyy");
		Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);
		Properties globalProps = ContextManager.getGlobalProperties(0);
		
		//Iterate through bug list and generate data series
		Vector buglist = ContextManager.getBugManager(req).getBugList(sd, req);

		List<Integer[]> seriesVeryHigh = new ArrayList<Integer[]>();
		List<Integer[]> risksVeryHigh = new ArrayList<Integer[]>();
		StringBuffer sbVeryHigh = new StringBuffer();

		List<Integer[]> seriesHigh = new ArrayList<Integer[]>();
		List<Integer[]> risksHigh = new ArrayList<Integer[]>();
		StringBuffer sbHigh = new StringBuffer();

		List<Integer[]> seriesMedium = new ArrayList<Integer[]>();
		List<Integer[]> risksMedium = new ArrayList<Integer[]>();
		StringBuffer sbMedium = new StringBuffer();

		List<Integer[]> seriesLow = new ArrayList<Integer[]>();
		List<Integer[]> risksLow = new ArrayList<Integer[]>();
		StringBuffer sbLow = new StringBuffer();

		List<Integer[]> seriesVeryLow = new ArrayList<Integer[]>();
		List<Integer[]> risksVeryLow = new ArrayList<Integer[]>();
		StringBuffer sbVeryLow = new StringBuffer();

		Random random = new Random();

		// All three field attributes must hold numeric field ids. A missing or non-numeric value
		// throws NumberFormatException here, before any bug is read.
		String fieldId1 = req.getAttribute("rhmField1");
		Integer fieldNum1 = new Integer(fieldId1);
		Field field1 = (Field)MainMenu.mFieldTable.get(fieldNum1);
		String field1Name = "field" + fieldId1;
		String field1Display = bm.getFieldName(fieldNum1);
	
		String fieldId2 = req.getAttribute("rhmField2");
		Integer fieldNum2 = new Integer(fieldId2);
		Field field2 = (Field)MainMenu.mFieldTable.get(fieldNum2);
		String field2Name = "field" + fieldId2;
		String field2Display = bm.getFieldName(fieldNum2);

		String fieldId3 = req.getAttribute("rhmField3");
		Integer fieldNum3 = new Integer(fieldId3);
		Field field3 = (Field)MainMenu.mFieldTable.get(fieldNum3);
		String field3Name = "field" + fieldId3;
		String field3Display = bm.getFieldName(fieldNum3);

		for (int idx = 0; idx < buglist.size(); idx++) {
			BugStruct bs = (BugStruct)buglist.elementAt(idx);

			int asset = 0;
			int vulnerability = 0;
			int threat = 0;
			int rating = 0;
			try {
				String field1Val = "";
				String field2Val = "";
				String field3Val = "";
				try {
					field1Val = Report.getFieldValue(req, bm, up, pri, field1, fieldNum1.intValue(), false, bs);
					field2Val = Report.getFieldValue(req, bm, up, pri, field2, fieldNum2.intValue(), false, bs);
					field3Val = Report.getFieldValue(req, bm, up, pri, field3, fieldNum3.intValue(), false, bs);

					asset = RiskMatrixReport.riskNameToNum(RiskMatrixReport.riskNames, field1Val);
					vulnerability = RiskMatrixReport.riskNameToNum(RiskMatrixReport.riskNames, field2Val);
					threat = RiskMatrixReport.riskNameToNum(RiskMatrixReport.riskNames, field3Val);
					// The rating bands are above 80 for very high, 61 to 80 for high, 41 to 60 for
					// medium, 21 to 40 for low, and 20 or below for very low. For example, asset
					// 3, vulnerability 4 and threat 5 give 60, which falls in medium with the
					// point x=5, y=12.
					rating = asset * vulnerability * threat;
					if (rating > 80) {
						updateSeries(bs, seriesVeryHigh, risksVeryHigh, sbVeryHigh, asset, vulnerability, threat);
					} else if (rating > 60) {
						updateSeries(bs, seriesHigh, risksHigh, sbHigh, asset, vulnerability, threat);
					} else if (rating > 40) {
						updateSeries(bs, seriesMedium, risksMedium, sbMedium, asset, vulnerability, threat);
					} else if (rating > 20) {
						updateSeries(bs, seriesLow, risksLow, sbLow, asset, vulnerability, threat);
					} else {
						updateSeries(bs, seriesVeryLow, risksVeryLow, sbVeryLow, asset, vulnerability, threat);
					}
				} catch (Exception ex) {
					if (globalProps.get("skipZeroRiskScores") != null) {
						continue;
					}
				}
			} catch (Exception ex) {
			}
		}

		// Each series is text such as "[5, 12],[2, 3]", one bracketed pair per bug in list order.
		req.mCurrent.put("VeryHighDataSeries", seriesString(seriesVeryHigh));
		req.mCurrent.put("HighDataSeries", seriesString(seriesHigh));
		req.mCurrent.put("MediumDataSeries", seriesString(seriesMedium));
		req.mCurrent.put("LowDataSeries", seriesString(seriesLow));
		req.mCurrent.put("VeryLowDataSeries", seriesString(seriesVeryLow));

		// The risk lists hold one-element arrays, so these come out as "[17],[42]", aligned index
		// for index with the data series above.
		req.mCurrent.put("VeryHighDataRisks", seriesString(risksVeryHigh));
		req.mCurrent.put("HighDataRisks", seriesString(risksHigh));
		req.mCurrent.put("MediumDataRisks", seriesString(risksMedium));
		req.mCurrent.put("LowDataRisks", seriesString(risksLow));
		req.mCurrent.put("VeryLowDataRisks", seriesString(risksVeryLow));

		// The buffers are stored as they are and already hold comma-separated object literals of
		// the form "{ x:5, y:12, risk:17}".
		req.mCurrent.put("VeryHighData", sbVeryHigh);
		req.mCurrent.put("HighData", sbHigh);
		req.mCurrent.put("MediumData", sbMedium);
		req.mCurrent.put("LowData", sbLow);
		req.mCurrent.put("VeryLowData", sbVeryLow);

		// rhmType must be "apex", "canvas" or "both"; any other value loads neither template and
		// yields an empty page.
		String rhmType = req.getAttribute("rhmType");;
		String html = "";
		if (rhmType.equals("apex") || rhmType.equals("both")) {
			// When the first load gives null or an empty string, it is retried with the second
			// argument true.
			html = HttpHandler.loadTemplate("com.other.reports.RiskHeatMapApexReport", false, false);
			if ((html == null) || (html.length() == 0))
				html = HttpHandler.loadTemplate("com.other.reports.RiskHeatMapApexReport", true, false);
		}
		String html2 = "";
		if (rhmType.equals("canvas") || rhmType.equals("both")) {
			html2 = HttpHandler.loadTemplate("com.other.reports.RiskHeatMapCanvasReport", false, false);
			if ((html2 == null) || (html2.length() == 0))
				html2 = HttpHandler.loadTemplate("com.other.reports.RiskHeatMapCanvasReport", true, false);
		}
		// With "both", the apex template comes first, then the canvas one, and the combined text
		// is substituted in a single pass.
		html = HttpHandler.subst(html + html2, req, null);

		return html;
	}

	/**
	 * Likelihood is asset times vulnerability and forms the y axis, with threat as the x axis. The
	 * same point goes into the pair list and the text buffer, and the bug id goes into riskList at
	 * the same index.
	 */
	public void updateSeries(BugStruct bs, List<Integer[]> list, List<Integer[]> riskList, StringBuffer buffer, int asset, int vulnerability, int threat) {
		int likelihood = asset * vulnerability; 
		Integer[] next = {threat, likelihood};
		list.add(next);
		Integer[] nextRisk = {(int)bs.mId};
		riskList.add(nextRisk);

		// A comma is only written between entries, so an empty band leaves the buffer empty.
		if (buffer.length() > 0)
			buffer.append(",");
		buffer.append("{ x:" + threat + ", y:" + likelihood + ", risk:" + bs.mId + "}");
	}
	
	/**
	 * Joins the Arrays.toString form of each array with commas and returns "" for an empty list.
	 */
	public String seriesString(List<Integer[]> series) {
		String result = "";
		for (Integer[] pair : series) {
			if (result.length() > 0)
				result += ",";
			result += Arrays.toString(pair);
		}
		return result;
	}
}
