/*
 * Renders a dashboard tile that runs one saved report and shows either its table or one of its
 * charts, with a drop-down for switching between them. Settings arrive through config from the
 * form fields listed by getConfigParameters and are shown back to the user by
 * getComponentConfigFields. They are saved as labelled lines by encodeInfo and read back by
 * decodeInfo. Rendering resolves the chart choice from a per-login cache or the default, writes
 * flags into the request's current map, runs the report and then fills a template. rerender
 * appends script that reapplies the stretch width.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;

public class DashboardReport extends DashboardComponent {
    /**
     * Line prefixes for the serialized form; decodeInfo matches each one at position 0 and parses
     * the rest of the line.
     */
    private static String REPORTID = "ReportId:";

    private static String DEFAULTCHART = "DefaultChart:";

    private static String CHARTWIDTH = "ChartWidth:";

    private static String CHARTHEIGHT = "ChartHeight:";

    private static String CHARTSTRETCH = "ChartStretch:";

    /**
     * -1 means no report has been chosen; getComponentDetails treats any id below 1 as invalid and
     * renders only an error message.
     */
    public int mReportId = -1;

    /**
     * 0 means show the report table; a value i from 1 to ReportStruct.ChartMax picks the chart
     * whose attributes are keyed chart{i}Type.
     */
    public int mDefaultChart = 0;

    /**
     * Maps a login value to that user's last submitted chart choice, kept as the submitted object,
     * so different users can see different charts; filled in config and read in
     * getComponentDetails.
     */
    public Hashtable mDashSelectionCache = new Hashtable();

    /**
     * Pixel width kept as text; encodeInfo clamps it to the range 200 to 800 and falls back to 400
     * when it is not an integer.
     */
    public String mChartWidth = "400";

    /**
     * When null or empty, no chart height is put into the request.
     */
    public String mChartHeight = null;

    /**
     * Percentage width for the chart image, applied only while mDefaultChart is above 0.
     */
    public String mChartStretch = null;

    boolean mDrawChart = false;

    public DashboardReport(int uid) {
        super(uid);
    }

    public DashboardReport() {
        super();
    }

    /**
     * Reads the report id from rs and titles the tile with the report's name. Any failure while
     * parsing or looking up the report is swallowed, so mReportId keeps whatever was assigned
     * before the failure (-1 if parsing failed).
     */
    public DashboardReport(Request r) throws Exception {
        super(r);

        try {
            mReportId = Integer.parseInt((String) r.mCurrent.get("rs"));
            mTitle = "<SUB sBug>: " + ContextManager.getBugManager(r).getReport(mReportId).mReportName;
        } catch (Exception ex) {
        }
    }

    /**
     * Produces the tile's HTML and returns early with a message when the id is below 1 or the
     * report no longer exists. Otherwise it runs the report with header and title suppressed and
     * wraps the output in a template that shows either the table or the chart image.
     */
    public String getComponentDetails(Request r, SetDefinition sd) {
        int chartSelection = mDefaultChart;
        try {
            // A missing login or a non-numeric cached value falls back silently to mDefaultChart.
            String dashSelectionForUser = (String) mDashSelectionCache.get(r.mLongTerm.get("login"));
            if (dashSelectionForUser != null) {
                chartSelection = Integer.parseInt(dashSelectionForUser);
            }
        } catch (Exception ex) {
        }
        // Later steps that read dashChartSelection from the request see the resolved choice.
        r.mCurrent.put("dashChartSelection", chartSelection);
        mDrawChart = false;
        ConfigInfo ci = ContextManager.getConfigInfo(r);

        r.mCurrent.put("DASHBOARD", "1");
        // Removing the flag rather than leaving it alone keeps a value set earlier on the same
        // request from carrying over.
        if (mScroll) {
            r.mCurrent.put("COMPONENTSCROLL", "1");
        } else {
            r.mCurrent.remove("COMPONENTSCROLL");
        }
        r.mCurrent.put("DASHBOARD_CHARTWIDTH", mChartWidth);
        if ((mChartHeight != null) && mChartHeight.length() > 0) {
            r.mCurrent.put("DASHBOARD_CHARTHEIGHT", mChartHeight);
        }
        // Scopes the summary header background to this component's contents element through its
        // id.
        r.mCurrent.put("COMPONENTHEAD", "<style type=\"text/css\">#dash" + mId + "-contents TABLE tr.summaryheader th {"
                + Dashboard.getBackgroundDef(ci.mContextId) + "}</style>\n");

        StringBuffer ret = new StringBuffer();
        ret.append(
                "<DIV class=\"dashboardObjectList\" style=\"width: 100%; margin: 0px; padding: 0px;\">");

        // Ids below 1, including the -1 default, mean no report is configured.
        if (mReportId < 1) {
            ret.append("Invalid report ID!");
            ret.append("</DIV>");
            return ret.toString();
        }

        BugManager bm = ContextManager.getBugManager(r);
        UserProfile up = (UserProfile) r.mLongTerm.get(Login.REQ_USERPROFILE);
        ReportStruct rs = bm.getReport(mReportId);
        if (rs == null) {
            ret.append("Report ID " + mReportId + " no longer exists?");
            ret.append("</DIV>");
            return ret.toString();
        }

        // These request entries are set before Report.runReport so they are in place when it runs.
        r.mCurrent.put("display", "noheader");
        rs.populateRequest(r);
        // DASHBOARD_CHARTID is set only when the report defines a first chart and a chart rather
        // than the table is selected; the template below makes the same test.
        if ((rs.mChartAttributes.get("chart1Type") != null) && (chartSelection > 0)) {
            r.mCurrent.put("DASHBOARD_CHARTID", "" + mId);
        }
        r.mCurrent.put("HIDETITLE", "1");
        Report.runReport(r, bm, ContextManager.getConfigInfo(r), up, rs);

        // By default the template shows the bug table. For a chart choice it becomes a div with id
        // dash_{mId}-report wrapping the report image, and rerender looks up that id.
        String template = "<SUB BUGTABLE>";
        if ((rs.mChartAttributes.get("chart1Type") != null) && (chartSelection > 0)) {
            template =
                    "<div id='dash_" + mId
                            + "-report' style=\"border: 0px solid black; text-align: center; margin: 5px; size: 100%;\">"
                            + "<SUB reportIMG>" + "</div>";
        }
        // Placeholders in the template are resolved against the request here, after the report has
        // run.
        template = HttpHandler.subst(template, r, null);
        // Stretch is keyed to mDefaultChart, not the user's current selection, and every <img gets
        // the style. For example, a stretch of 80 turns <img into <img style='width:80%'.
        if ((mDefaultChart > 0) && (mChartStretch != null)) {
            template =
                    Util.replaceString(template, "<img", "<img style='width:" + escapeHtml(mChartStretch)
                            + "%'");
        }
        ret.append(template);

        // The chooser appears whenever the report has a first chart, even while the table is
        // shown. Option 0 is the table, and each chart i with a non-empty type gets option i. Its
        // change handler passes this component's id to updateDashboard.
        if (rs.mChartAttributes.get("chart1Type") != null) {
            ret.append(
                    "<div style=\"text-align: center; margin: 5px; size: 100%;\">");
            ret.append("<select id=\"" + mId
                    + "dashChartSelection\" onchange=\"updateDashboard(" + mId
                    + ",'dashChartSelection');\">");
            ret.append("<option value=0><SUB sReport></option>");
            for (int i = 1; i <= ReportStruct.ChartMax; i++) {
                String type = (String) rs.mChartAttributes.get("chart" + i + "Type");
                if ((type != null) && (type.length() > 0)) {
                    ret.append("<option value=" + i + " "
                            + ((("" + i).equals(r.getAttribute("dashChartSelection"))) ? "selected"
                                    : "") + ">" + "<SUB sChart>"
                            + i
                            + "</option>");
                }
            }
            ret.append("</select>");
            ret.append("</div>");
        }
        ret.append("</DIV>");
        return (ret.toString());
    }

    /**
     * Builds the configuration rows: a report picker, a default-view select listing the table and
     * each defined chart, and text inputs for width, height and stretch with their escaped current
     * values. The field names match those read in config.
     */
    public String getComponentConfigFields(Request r) {
        // A fresh request is marked JUST_OPTIONS and carries only the login and this component's
        // context. It is passed to getSystemReports, and the option markup is then read from its
        // systemReportMenu entry.
        Request tempRequest = new Request();
        tempRequest.mCurrent.put("JUST_OPTIONS", "1");
        tempRequest.mLongTerm.put("login", r.mLongTerm.get("login"));
        tempRequest.mLongTerm.put("CONTEXT", "" + mContextId);
        AdminEvent.getSystemReports(tempRequest, "" + mReportId);
        String ret =
                "<TR><TD class=dashlabel><SUB sDashReportName>:</TD><TD><SELECT id=\"" + mId
                        + "selectReport\" name=\"selectReport\">"
                        + tempRequest.mLongTerm.get("systemReportMenu")
                        + "</SELECT></TD></TR>"
                        +
                        "<TR><TD class=dashlabel><SUB sDashReportDefault>:</TD><TD><SELECT id=\""
                        + mId
                        + "defaultChart\" name=\"defaultChart\">"
                        + "<option value=0 "
                        + ((mDefaultChart == 0) ? "SELECTED" : "") + "><SUB sReport></option>";
        // Chart options are added only if the report still exists; otherwise the select offers
        // just the table.
        BugManager bm = ContextManager.getBugManager(mContextId);
        ReportStruct rs = bm.getReport(mReportId);
        if (rs != null) {
            for (int i = 1; i <= ReportStruct.ChartMax; i++) {
                String type = (String) rs.mChartAttributes.get("chart" + i + "Type");
                if ((type != null) && (type.length() > 0)) {
                    ret =
                            ret
                                    + "<option value="
                                    + i
                                    + " "
                                    + ((i == mDefaultChart) ? "SELECTED" : "") + ">"
                                    + "<SUB sChart>" + i + "</option>";
                }
            }
        }
        ret =
                ret
                        + "</TD></TR>"
                        + "<TR><TD class=dashlabel><SUB sDashReportWidth>:</TD><TD><input id=\""
                        + mId
                        + "chartWidth\" name=\"chartWidth\" value=\""
                        + ((mChartWidth == null) ? "" : escapeHtml(mChartWidth)) + "\"> px</TD></TR>"
                        + "<TR><TD class=dashlabel><SUB sDashReportHeight>:</TD><TD><input id=\""
                        + mId
                        + "chartHeight\" name=\"chartHeight\" value=\""
                        + ((mChartHeight == null) ? "" : escapeHtml(mChartHeight)) + "\"> px</TD></TR>"
                        + "<TR><TD class=dashlabel><SUB sDashReportStretch>:</TD><TD><input id=\""
                        + mId
                        + "chartStretch\" name=\"chartStretch\" value=\""
                        + ((mChartStretch == null) ? "" : escapeHtml(mChartStretch)) + "\"> %</TD></TR>";
        return (ret);
    }

    /**
     * Replaces the five HTML-special characters with entities so a value can sit inside attribute
     * quotes of either kind; for example 50"> becomes 50&quot;&gt;.
     */
    private static String escapeHtml(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return (sb.toString());
    }

    private static String escapeJs(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' || ch == '\'' || ch == '"' || ch == '<' || ch == '>' || ch == '&' || ch < 0x20) {
                String hex = Integer.toHexString(ch);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(ch);
            }
        }
        return (sb.toString());
    }

    /**
     * Applies the submitted fields. A missing or non-numeric report id or default chart keeps the
     * old value, and a missing width keeps the old width, but a missing height or stretch resets
     * it to null. The chart choice is cached for the login only when the request carries
     * dashChartSelection.
     */
    public void config(Request r) {
        super.config(r);
        try {
            mReportId = Integer.parseInt((String) r.mCurrent.get("selectReport"));
        } catch (Exception ex) {
        }
        try {
            Object defaultSelection = r.mCurrent.get("defaultChart");
            if (defaultSelection != null) {
                mDefaultChart = Integer.parseInt(defaultSelection.toString());
            }
        } catch (Exception ex) {
        }
        try {
            mChartWidth = r.mCurrent.get("chartWidth").toString();
        } catch (Exception ex) {
        }
        try {
            mChartHeight = r.mCurrent.get("chartHeight").toString();
        } catch (Exception ex) {
            mChartHeight = null;
        }
        try {
            mChartStretch = r.mCurrent.get("chartStretch").toString();
        } catch (Exception ex) {
            mChartStretch = null;
        }
        try {
            if (r.mCurrent.get("dashChartSelection") != null) {
                mDashSelectionCache.put(r.mLongTerm.get("login"), r
                        .mCurrent
                        .get("dashChartSelection"));
            }
        } catch (Exception ex) {
        }
        mDrawChart = (r.mCurrent.get("drawChart") != null);
    }

    /**
     * When a chart is the default and a stretch is set, appends to the base script a step that
     * finds the dash_{mId}-report div written by getComponentDetails and sets its first child's
     * width as a percentage.
     */
    public String rerender(Request req, DashboardStruct dash) {
        String ret = super.rerender(req, dash);
        if ((mDefaultChart > 0) && (mChartStretch != null)) {
            ret += "var dcReport = document.getElementById('dash_" + mId + "-report');\n";
            ret += "dcReport.children[0].style.width='" + escapeJs(mChartStretch) + "%';";
        }
        return (ret);
    }

    /**
     * Must match the form field names written in getComponentConfigFields and read in config.
     */
    public String getConfigParameters(Request r) {
        return ("selectReport,defaultChart,chartWidth,chartHeight,chartStretch");
    }

    public String getComponentType() {
        return ("Report");
    }

    /**
     * Return an object's details as a block of text for serialization.
     */

    public String encodeInfo() {
        // Appends this class's fields after the base fields, one prefixed line each. Height and
        // stretch lines are left out when null, so decodeInfo leaves those fields null.
        StringBuffer sb = new StringBuffer(super.encodeInfo());
        sb.append(REPORTID + mReportId + "\n");
        sb.append(DEFAULTCHART + mDefaultChart + "\n");
        try {
            // Normalizes the stored width as a side effect: 150 becomes 200, 1000 becomes 800, and
            // a non-numeric value such as abc becomes 400.
            int width = Integer.parseInt(mChartWidth);
            if (width < 200) {
                width = 200;
            }
            if (width > 800) {
                width = 800;
            }
            mChartWidth = "" + width;
        } catch (Exception ex) {
            mChartWidth = "400";
        }
        sb.append(CHARTWIDTH + mChartWidth + "\n");
        if (mChartHeight != null) {
            sb.append(CHARTHEIGHT + mChartHeight + "\n");
        }
        if (mChartStretch != null) {
            sb.append(CHARTSTRETCH + mChartStretch + "\n");
        }
        return (sb.toString());
    }

    /**
     * Set an object's details from serialized text.
     * 
     * @param br BufferedReader to read data from.
     *            <p>
     * @throws java.io.IOException May be thrown by BufferedReader.readLine().
     */
    public void decodeInfo(BufferedReader br) throws IOException {
        // Reads the base fields first, then scans the lines left in the reader. Unrecognised lines
        // are ignored, and a bad value is logged without stopping the scan.
        super.decodeInfo(br);
        String line;
        while ((line = br.readLine()) != null) {
            if (line.indexOf(REPORTID) == 0) {
                try {
                    mReportId = Integer.parseInt(line.substring(REPORTID.length()));
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            } else if (line.indexOf(DEFAULTCHART) == 0) {
                try {
                    String val = line.substring(DEFAULTCHART.length());
                    // Also accepts a boolean value: true maps to chart 1, or to chart 3 if the
                    // report has a second heading, and false keeps the current value. The lookup
                    // uses mReportId, so it depends on the ReportId line coming first, as
                    // encodeInfo writes it.
                    if ("true".equals(val)) {
                        mDefaultChart = 1;
                        // If we're dealing with a category chart, they might want to see
                        // the second chart
                        BugManager bm = ContextManager.getBugManager(mContextId);
                        ReportStruct rs = bm.getReport(mReportId);
                        if (rs.mHeading2 != null) {
                            mDefaultChart = 3;
                        }
                    } else if ("false".equals(val)) {
                        // do nothing
                    } else {
                        mDefaultChart = Integer.parseInt(val);
                    }
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            } else if (line.indexOf(CHARTWIDTH) == 0) {
                try {
                    mChartWidth = line.substring(CHARTWIDTH.length());
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            } else if (line.indexOf(CHARTHEIGHT) == 0) {
                try {
                    mChartHeight = line.substring(CHARTHEIGHT.length());
                } catch (Exception ex) {
                    mChartHeight = null;
                    ExceptionHandler.handleException(ex);
                }
            } else if (line.indexOf(CHARTSTRETCH) == 0) {
                try {
                    mChartStretch = line.substring(CHARTSTRETCH.length());
                } catch (Exception ex) {
                    mChartStretch = null;
                    ExceptionHandler.handleException(ex);
                }
            }
        }
    }
}
