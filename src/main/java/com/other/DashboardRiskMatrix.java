/*
 * Renders a dashboard tile that fetches the bug list for the component's set definition and shows
 * it as a risk matrix table inside the standard dashboard wrapper div. It has no configuration
 * fields.
 */
package com.other;

import com.other.riskmgr.RiskCustomUserField;

import java.util.Hashtable;
import java.util.Vector;

public class DashboardRiskMatrix extends DashboardComponent {
    public DashboardRiskMatrix(int uid) {
        super(uid);
    }

    public DashboardRiskMatrix() {
        super();
    }

    public DashboardRiskMatrix(Request r) throws Exception {
        super(r);
    }

    /**
     * Each bug is passed through MainMenu.updateSummaryTables before the matrix table is generated
     * from the same list.
     */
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
        // Scopes the header background style to this component's contents element through its id.
        r.mCurrent.put("COMPONENTHEAD", "<style type=\"text/css\">#dash" + mId + "-contents TABLE tr.summaryheader th {"
                + Dashboard.getBackgroundDef(ci.mContextId) + "}</style>\n");

        StringBuffer ret = new StringBuffer();
        ret.append(
                "<DIV class=\"dashboardObjectList\" style=\"width: 100%; margin: 0px; padding: 0px;\">");
        ret.append(RiskCustomUserField.generateRiskMatrixTable(r, buglist));
        ret.append("</DIV>");
        return (ret.toString());
    }

    public String getComponentConfigFields(Request r) {
        return ("");
    }

    public String getComponentType() {
        return ("Matrix");
    }
}
