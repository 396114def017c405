/*
 * Charts how often each of six impact categories is filled in across the current filtered risk
 * list. setDefaults seeds the columns, totals and sort order, then reruns the standard report page
 * chain. runReport computes each category's share with processImpactHeadings and stores it via
 * Report.putChartHash. It then places an image tag pointing at the JFreeReportChart page into
 * "reportChart", so its returned body is empty.
 */
package selroria.custom.esa.reports;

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

import java.util.Hashtable;
import java.util.Vector;

/**
 * A report about the impacts of the risks
 */
public class ImpactReport implements ReportAction {

    /**
     * Not used
     */
    public void populateReportStruct(Request req, ReportStruct rs) {
    }

    /**
     * Not used
     */
    public void populateRequest(Request req, ReportStruct rs) {
    }

    /**
     * Not used
     */
    public void populateRequestForSelect(Request req, ReportStruct rs) {
    }

    /**
     * Set some defaults.
     */
    public void setDefaults(Request req) {

        req.mCurrent.put("heading1", "9");
        req.mCurrent.put("totalsOnBottom", "on");
        // totalFields is stored twice, as a raw string and as a parsed Vector under the INTERNALV:
        // key.
        req.mCurrent.put("totalFields", "1 109");
        req.mCurrent.put("INTERNALV:totalFields", Util.string2Vector("1 109"));
        req.mCurrent.put("selectedColumns", Util.string2Vector("1 2 5 105 109"));
        SetDefinition sd = MainMenu.getSetDefinition(req);
        // This changes the shared set definition's comparer, so the report chain run below sorts
        // by column 105 with the sort order flag set to false.
        sd.mBugComparer.setType(105.0);
        sd.mBugComparer.setSortOrder(false);

        // The page is set before processChain so the chain dispatches to the generic report page
        // with these defaults.
        req.mCurrent.put("page", "com.other.Report");
        HttpHandler.getInstance().processChain(req);
    }

    /**
     * Run the report.
     */
    public String runReport(Request req, StringBuffer reportVariables) {
        BugManager bm = ContextManager.getBugManager(req);

        SetDefinition sd = MainMenu.getSetDefinition(req);

        Vector buglist = bm.getBugList(sd, req);

        Hashtable h = new Hashtable();

        h.put("chartData1", processImpactHeadings(req, buglist));
        h.put("chartHeading1", "Impact");

        // The heading just added is removed, so the stored chart hash holds only the data.
        h.remove("chartHeading1");

        String chartId = Report.putChartHash(req, h);

        String extras = "&alreadyPercent=1";
        StringBuffer sb = new StringBuffer();

        sb.append("<br clear=all><h4>Evolution of Proportion of Open Risks</h4>");
        sb.append("<table xalign=right style=\"xborder: 1px solid black;margin:20px;\">");
        sb.append("<tr><td>");
        // The <SUB URLADD> tag is left for later template substitution, and chartId ties the image
        // request to the hash stored above.
        sb.append("<IMG SRC=\"<SUB URLADD>&chartWidth=600&chartHeight=600&page=com.other.JFreeReportChart&chartId=" +
                chartId + "&chartType=bar" +
                extras + "\" ALT=\"Chart Image\">");
        sb.append("</td></tr></table>");
        req.mCurrent.put("reportChart", sb.toString());

        return "";
    }

    /**
     * Returns a map from impact name to that impact's share of all filled impact fields across
     * buglist, with the values as fractions of 1.
     */
    public static Hashtable processImpactHeadings(Request req, Vector buglist) {

        BugManager bm = ContextManager.getBugManager(req);
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        Util.getSimpleDateFormat("MMM dd yyyy");
        Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);
        // The ids and names are paired by index. Field ids are offset by 100 when passed to
        // getFieldValue below.
        int impactIds[] = new int[]{49,48,47,43,45,44};
        String impactNames[] = new String[]{"Cost", "Schedule", "Technical", "Governance", "Legal", "Image"};

        int impactCounts[] = new int[]{0,0,0,0,0,0};

        // max stays -1, so the break below never fires and every risk in the list is scanned.
        int max = -1;
        int totalImpacts = 0;
        for (int c = 0; c < buglist.size(); c++) {
            if (max > 0 && c > max) {
                break;
            }
            else {
                BugStruct bs = (BugStruct)buglist.elementAt(c);
                for (int imp = 0; imp < impactIds.length; imp++) {
                    String val = Report.getFieldValue(req, bm, up, pri, null,
                            100 + impactIds[imp], false, bs);
                    // One risk can count toward several impacts, and totalImpacts counts fields
                    // rather than risks.
                    if (val != null && val.length() != 0) {
                        impactCounts[imp]++;
                        totalImpacts++;
                    }
                }
            }
        }
        Hashtable headings = new Hashtable();
        for (int imp = 0; imp < impactIds.length; imp++) {
            // For counts 3 and 1 with a total of 4, the shares are 0.75 and 0.25. With no filled
            // fields at all, 0/0 in double arithmetic gives NaN for each name.
            headings.put(impactNames[imp], new Double((double)impactCounts[imp]/totalImpacts));
        }
        return headings;
    }


}
