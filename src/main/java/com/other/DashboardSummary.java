/*
 * Renders a dashboard tile with a two-way summary report of the component's bug set, using one
 * field across the top and one down the left. The two field numbers are set through config from
 * the fieldListX and fieldListY selects built by getComponentConfigFields. They are saved as
 * FieldX and FieldY lines by encodeInfo and read back by decodeInfo. Rendering puts them into the
 * request as topheading and leftheading, then hands a clone of the set definition to
 * Report.renderSummaryReport.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class DashboardSummary extends DashboardComponent {
    /**
     * Prefixes for the serialized lines; decodeInfo matches each one at position 0.
     */
    private static String FIELDX = "FieldX:";

    private static String FIELDY = "FieldY:";

    /**
     * Field numbers for the top and left headings; they start at 5 and 3 until configured or
     * decoded.
     */
    public int mFieldX = 5;

    public int mFieldY = 3;

    public DashboardSummary(int uid) {
        super(uid);
    }

    public DashboardSummary() {
        super();
    }

    public DashboardSummary(Request r) throws Exception {
        super(r);
    }

    public String getComponentDetails(Request r, SetDefinition sd) {
        ConfigInfo ci = ContextManager.getConfigInfo(r);
        Vector buglist = ContextManager.getBugManager(r).getBugList(sd, r);
        Hashtable headings = new Hashtable();
        Hashtable assign = new Hashtable();
        Hashtable timeAssign = new Hashtable();
        for (int c = 0; c < buglist.size(); c++) {
            MainMenu.updateSummaryTables((BugStruct) buglist.elementAt(c),
                    headings,
                    assign,
                    timeAssign);
        }
        r.mCurrent.put("COMPONENTHEAD", "<style type=\"text/css\">#dash" + mId + "-contents TABLE tr.summaryheader th {"
                + Dashboard.getBackgroundDef(ci.mContextId) + "}</style>\n");

        StringBuffer ret = new StringBuffer();
        ret.append(
                "<DIV class=\"dashboardObjectList\" style=\"width: 100%; margin: 0px; padding: 0px;\">");
        // The headings go to the report through the request rather than as arguments, so they must
        // be set before renderSummaryReport runs.
        r.mCurrent.put("topheading", "" + mFieldX);
        r.mCurrent.put("leftheading", "" + mFieldY);
        try {
            // The report receives a clone rather than the caller's set definition itself.
            SetDefinition sd2 = (SetDefinition) sd.clone();
            String report = Report.renderSummaryReport(r, sd2, new StringBuffer());
            // Removes every occurrence of menu_bgcolor from the rendered markup.
            report = Util.replaceString(report, "menu_bgcolor", "");
            ret.append(report);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
            ret.append("Error while generating summary - see Exception Log for details");
        }
        ret.append("</DIV>");
        return (ret.toString());
    }

    /**
     * Builds two selects from AdminChart.getFieldsForSelect, each with its current field
     * preselected and both given the same list vector holding 2 and 6.
     */
    public String getComponentConfigFields(Request r) {
        Vector listFields = new Vector();
        listFields.addElement("2");
        listFields.addElement("6");
        Vector selectedX = new Vector();
        Vector selectedY = new Vector();
        selectedX.addElement("" + mFieldX);
        selectedY.addElement("" + mFieldY);
        String fieldListX =
                AdminChart.getFieldsForSelect(r, selectedX, false, null, false, false, listFields);
        String fieldListY =
                AdminChart.getFieldsForSelect(r, selectedY, false, null, false, false, listFields);
        String ret =
                "<TR><TD class=dashlabel>Top Heading:</TD><TD><SELECT id=\""
                        + mId + "fieldListX\" name=\"fieldListX\">" + fieldListX
                        + "</SELECT></TD></TR>"
                        +
                        "<TR><TD class=dashlabel>Left Heading:</TD><TD><SELECT id=\""
                        + mId
                        + "fieldListY\" name=\"fieldListY\">"
                        + fieldListY
                        + "</SELECT></TD></TR>";
        return (ret);
    }

    /**
     * Each field is parsed on its own; a missing or non-numeric value is logged and leaves that
     * field unchanged.
     */
    public void config(Request r) {
        super.config(r);
        try {
            mFieldX = Integer.parseInt((String) r.mCurrent.get("fieldListX"));
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        try {
            mFieldY = Integer.parseInt((String) r.mCurrent.get("fieldListY"));
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    public String getConfigParameters(Request r) {
        return ("fieldListX,fieldListY");
    }

    public String getComponentType() {
        return ("Summary");
    }

    /**
     * Return an object's details as a block of text for serialization.
     */

    public String encodeInfo() {
        // Appends the two field lines after the base class's encoded fields.
        StringBuffer sb = new StringBuffer(super.encodeInfo());
        sb.append(FIELDX + mFieldX + "\n");
        sb.append(FIELDY + mFieldY + "\n");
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
        // Reads the base fields, then scans the reader's remaining lines. Other lines are skipped,
        // and a non-numeric value is logged while the previous field value is kept.
        super.decodeInfo(br);
        String line;
        while ((line = br.readLine()) != null) {
            if (line.indexOf(FIELDX) == 0) {
                try {
                    mFieldX = Integer.parseInt(line.substring(FIELDX.length()));
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            } else if (line.indexOf(FIELDY) == 0) {
                try {
                    mFieldY = Integer.parseInt(line.substring(FIELDY.length()));
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        }
    }
}
