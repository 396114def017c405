/*
 * Produces a histogram report of the current bug set for the report framework.
 * populateReportStruct saves the histogram options from the request into the report's attributes,
 * and populateRequest copies the non-empty ones back. populateRequestForSelect marks the saved
 * choices in the form. runReport counts bugs by a header field value, by a stack field value, and
 * by each header value broken down by stack value. It stores those counts in a chart hash and
 * returns HTML whose image URL asks the chart page to draw them. It also appends hidden inputs
 * that carry the options into the next submission.
 */
package com.other.reports;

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
import com.other.UserProfile;
import com.other.Util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

public class DateEnteredHistogramReport implements ReportAction {

  /**
   * Creates the attribute table if it is absent. The header and stack fields are always copied;
   * the other options are copied only when non-empty, so an empty option leaves any earlier saved
   * value in place.
   */
  public void populateReportStruct (Request req, ReportStruct rs) {
    if (rs.mAttributes == null) rs.mAttributes = new Hashtable();
    
    rs.mAttributes.put("headerFieldHistogram", req.getAttribute("headerFieldHistogram"));
    rs.mAttributes.put("stackFieldHistogram", req.getAttribute("stackFieldHistogram"));

    if (req.getAttribute("colorSetHistogram").length() > 0) {
        rs.mAttributes.put("colorSetHistogram", req.getAttribute("colorSetHistogram"));
    }
    
    if (req.getAttribute("gradientHistogram").length() > 0) {
        rs.mAttributes.put("gradientHistogram", req.getAttribute("gradientHistogram"));
    }

    if (req.getAttribute("colorSetHistogram").length() > 0) {
        rs.mAttributes.put("colorSetHistogram", req.getAttribute("colorSet"));
    }
    
    if (req.getAttribute("headerGroupTypeHistogram").length() > 0) {
        rs.mAttributes.put("headerGroupTypeHistogram", req.getAttribute("headerGroupTypeHistogram"));
    }    
           
    if (req.getAttribute("orderByHistogram").length() > 0) {
        rs.mAttributes.put("orderByHistogram", req.getAttribute("orderByHistogram"));
    }    
  } // end populateReportStruct

  /**
   * Works in the opposite direction: only non-null, non-empty saved strings are put into
   * req.mCurrent, so options that were never saved keep whatever the request already holds.
   */
  public void populateRequest (Request req, ReportStruct rs) {
    String headerFieldValue = (String) rs.mAttributes.get("headerFieldHistogram");
    
    if ((headerFieldValue != null) && (headerFieldValue.length() > 0)) {
       req.mCurrent.put("headerFieldHistogram", headerFieldValue);
    }
    
    if (rs.mAttributes.get("stackFieldHistogram") != null && ((String) rs.mAttributes.get("stackFieldHistogram")).length() > 0) {
        req.mCurrent.put("stackFieldHistogram", rs.mAttributes.get("stackFieldHistogram"));
    }

    if (rs.mAttributes.get("colorSetHistogram") != null && ((String) rs.mAttributes.get("colorSetHistogram")).length() > 0) {
        req.mCurrent.put("colorSetHistogram", rs.mAttributes.get("colorSetHistogram"));
    }
    
    if (rs.mAttributes.get("gradientHistogram") != null && ((String) rs.mAttributes.get("gradientHistogram")).length() > 0) {
        req.mCurrent.put("gradientHistogram", rs.mAttributes.get("gradientHistogram"));
    }

    if (rs.mAttributes.get("headerGroupTypeHistogram") != null && ((String) rs.mAttributes.get("headerGroupTypeHistogram")).length() > 0) {
        req.mCurrent.put("headerGroupTypeHistogram", rs.mAttributes.get("headerGroupTypeHistogram"));
    }    

    if (rs.mAttributes.get("orderByHistogram") != null && ((String) rs.mAttributes.get("orderByHistogram")).length() > 0) {
        req.mCurrent.put("orderByHistogram", rs.mAttributes.get("orderByHistogram"));
    }   
  }

  /**
   * Picks the histogram panel and builds both field lists, preselecting the saved header and stack
   * fields or nothing when none is saved. Selection flags use keys made from the saved value plus
   * a suffix. Example: a saved orderByHistogram of "desc" gives the key
   * "descOrderByHistogramSELECTED".
   */
  public void populateRequestForSelect (Request req, ReportStruct rs) {
    req.mCurrent.put("activeCustomReportPanel", "otherHistogramPanel");
    String hf = "";

    if (rs.mAttributes.get("headerFieldHistogram") != null) {
        hf = (String) rs.mAttributes.get("headerFieldHistogram");
    }

    req.mCurrent.put("fieldsForSelectHF", AdminChart.getFieldsForSelect(req, hf, true));

    String sf = "";

    if (rs.mAttributes.get("stackFieldHistogram") != null) {
        sf = (String) rs.mAttributes.get("stackFieldHistogram");
    }

    req.mCurrent.put("fieldsForSelectSF", AdminChart.getFieldsForSelect(req, sf, true));
    
    // colorSetHistogram
    req.mCurrent.put(rs.mAttributes.get("colorSetHistogram") + "ColorSetHistogramSELECTED",  "SELECTED");
    req.mCurrent.put(rs.mAttributes.get("headerGroupType") + "ColorSetHistogramSELECTED",  "SELECTED");

    // Checked only for the exact value "on", the same value runReport puts in the chart URL.
    if ("on".equals(rs.mAttributes.get("gradientHistogram"))) {
        req.mCurrent.put("gradientHistogramCHECKED",  "CHECKED");
    }
    
    // headerGroupTypeHistogram
    req.mCurrent.put(rs.mAttributes.get("headerGroupTypeHistogram") + "HeaderGroupTypeHistogramSELECTED",  "SELECTED");

    // orderByHistogram
    req.mCurrent.put(rs.mAttributes.get("orderByHistogram") + "OrderByHistogramSELECTED",  "SELECTED");
  }
    
  /**
   * This report has no defaults to set.
   */
  public void setDefaults (Request req) {
  }

  /**
   * Builds the chart HTML, stores it under HISTOGRAM and returns it. It returns null instead when
   * no header field was chosen.
   */
  public String runReport (Request req, StringBuffer reportVariables) {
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

    // "0" means no header field was selected. The form page is shown again with a warning, and no
    // report HTML is produced.
    if ("0".equals(req.getAttribute("headerFieldHistogram"))) {
        req.mCurrent.put("fieldsForSelect", AdminChart.getFieldsForSelect(req, "", true));
        req.mCurrent.put("page", "com.other.reports.DateEnteredHistogramForm");
        req.mCurrent.put("errorMessage", "Warning: Missing variable   [headerFieldHistogram]");
            
        return null;
    }

    // The attribute is parsed as an integer, so non-numeric input throws out of runReport. Numbers
    // below 100 look up a Field in MainMenu.mFieldTable; other numbers leave hField null and only
    // the number reaches getFieldValue.
    Integer headerField = new Integer(req.getAttribute("headerFieldHistogram"));
    Field hField = null;

    if (headerField.intValue() < 100) {
        hField = (Field) MainMenu.mFieldTable.get(headerField);
    }

    Integer stackField = new Integer(req.getAttribute("stackFieldHistogram"));
    Field sField = null;

    if (stackField.intValue() < 100) {
        sField = (Field) MainMenu.mFieldTable.get(stackField);
    }

    for (int c = 0; c < buglist.size(); ++c) {
        BugStruct bs = (BugStruct) buglist.elementAt(c);
        String val = Report.getFieldValue(req, bm, up, pri, hField, headerField.doubleValue(), false, bs);
        String stackVal = Report.getFieldValue(req, bm, up, pri, sField, stackField.doubleValue(), false, bs);
        // Example: three bugs with header values A, A and B leave headings as {A=2.0, B=1.0};
        // headings2 counts stack values the same way.
        Double count = (Double) headings.get(val); // count bugs per key

        if (count == null) {
            headings.put(val, new Double(1));
        }
        else {
            headings.put(val, new Double(count.intValue() + 1));
        }

        count = (Double) headings2.get(stackVal);

        if (count == null) {
            headings2.put(stackVal, new Double(1));
        }
        else {
            headings2.put(stackVal, new Double(count.intValue() + 1));
        }

        // areas maps each header value to its own table of stack value counts. Example: bugs under
        // header A with stack values X, Y and X give {A={X=2.0, Y=1.0}}.
        if (areas.get(val) != null) {
            Hashtable temp = (Hashtable) areas.get(val);
            count = (Double) temp.get(stackVal);

            if (count == null) {
                temp.put(stackVal, new Double(1));
            }
            else {
                temp.put(stackVal, new Double(count.intValue() + 1));
            }
        }
        else {
            Hashtable temp = new Hashtable();

            temp.put(stackVal, new Double(1));
            areas.put(val, temp);
        }
    } // end for all bugs

    // These keys are read later by the chart action, which finds them through the chart id.
    Hashtable chartParams = new Hashtable();

    chartParams.put("chartData1", headings);
    chartParams.put("chartData2", headings2);
    chartParams.put("chartHeading1", bm.getFieldName(headerField));

    String chartType = "stacked";

    // A stack field of "0" switches to a plain bar chart and leaves out chartHeading2, though the
    // counts are still computed.
    if ("0".equals(req.getAttribute("stackFieldHistogram"))) {
        chartType = "bar";
        req.mCurrent.put("errorMessage", "Warning: Defaulting to bar chart due to missing stackFieldHistogram variable.");
    }
    else {
        chartParams.put("chartHeading2", bm.getFieldName(stackField));
    }

    chartParams.put("chartDataMixed", areas);

    // The stored parameters are fetched by id when the image URL is requested.
    // CustomFileResourceProvider uses the same "chartId" marker to render the chart into a PDF.
    String chartId = Report.putChartHash(req, chartParams);
    String extras = "";

    // URL-encoded display options are appended so the chart request sees the same settings as the
    // report.
    if (req.getAttribute("gradientHistogram").length() > 0) {
        extras += "&gradientHistogram=on";
    }

    if (req.getAttribute("colorSet").length() > 0) {
        extras += "&colorSetHistogram=" + urlParam(req.getAttribute("colorSetHistogram"));
    }

    if (req.getAttribute("headerFieldHistogram").length() > 0) {
        extras += "&headerFieldHistogram=" + urlParam(req.getAttribute("headerFieldHistogram"));
    }    
           
    if (req.getAttribute("orderByHistogram").length() > 0) {
        extras += "&orderByHistogram=" + urlParam(req.getAttribute("orderByHistogram"));
    } 

    StringBuffer sb = new StringBuffer();

    sb.append("<table xalign=right style=\"border: 1px solid black;\">");
    sb.append("<tr><td>");
    // The chart is always requested at 600 by 600 pixels.
    sb.append("<IMG SRC=\"<SUB URLADD>&chartWidth=600&chartHeight=600&page=com.other.JFreeReportChart&chartId=" 
               + chartId + "&chartType=" + chartType + extras + "\" ALT=\"Chart Image\">");
    sb.append("</td></tr></table>");
    req.mCurrent.put("HISTOGRAM", sb.toString());

    // These hidden inputs are HTML-escaped and resubmit every option, so the report can run again
    // with the same settings.
    reportVariables.append("<input type=hidden name=headerFieldHistogram value=\"" + htmlAttr(String.valueOf(headerField)) + "\">\n");
    reportVariables.append("<input type=hidden name=stackFieldHistogram value=\"" + htmlAttr(String.valueOf(stackField)) + "\">\n");
    reportVariables.append("<input type=hidden name=colorSetHistogram value=\"" + htmlAttr(req.getAttribute("colorSetHistogram")) + "\">\n");
    reportVariables.append("<input type=hidden name=gradientHistogram value=\"" + htmlAttr(req.getAttribute("gradientHistogram")) + "\">\n");
    reportVariables.append("<input type=hidden name=headerGroupTypeHistogram value=\"" + htmlAttr(req.getAttribute("headerGroupTypeHistogram")) + "\">\n");
    reportVariables.append("<input type=hidden name=orderByHistogram value=\"" + htmlAttr(req.getAttribute("orderByHistogram")) + "\">\n");

    return sb.toString();
  } // end runReport

  /**
   * Returns an empty string for null and otherwise UTF-8 URL-encodes the value, e.g. "a b&c"
   * becomes "a+b%26c". Java requires every platform to support UTF-8, so the catch branch does not
   * run in practice.
   */
  private static String urlParam (String value) {
    if (value == null) return "";
    try {
        return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
        return "";
    }
  }

  /**
   * Returns an empty string for null and escapes the five characters that could end or break an
   * attribute value. Example: 5"<x becomes 5&quot;&lt;x.
   */
  private static String htmlAttr (String value) {
    if (value == null) return "";
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); ++i) {
        char ch = value.charAt(i);
        switch (ch) {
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
}
