/*
 * Builds an executive dashboard: pie charts that count values over the bugs in the current set
 * definition, followed by a standard report. process sets the chart list to field ids 5 and 109,
 * calls chartFields, then fills req.mCurrent with report settings and runs Report.runReport
 * against instance 1. chartFields counts each listed field's display value for every bug. It also
 * counts, for the fixed id 127, the current status of each related issue found in BugManager
 * instance 2. It stores all counts and headings in one table through Report.putChartHash and
 * embeds the returned id in chart image URLs. process2 is a separate path that runs the main menu
 * chain first, then shows one chart and a saved report in a frame.
 */
package selroria.custom.ottawapolice;

import com.other.Action;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.Report;
import com.other.ReportStruct;
import com.other.Request;
import com.other.SetDefinition;
import com.other.UserField;
import com.other.UserProfile;
import com.other.Util;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

public class ExecutiveDashboard implements Action
{
    
    public ExecutiveDashboard()
    {
    }
    
    /**
     * Every element of fields must be a Double, because each one is cast to Double. Ids below 100
     * use the main menu title and field tables. Ids of 100 or more name the user field at id minus
     * 100.
     */
    public void chartFields(Request req, Vector fields)
    {
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        BugManager bm = ContextManager.getBugManager(req);
        
        SetDefinition sd = MainMenu.getSetDefinition(req);
        UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        
        // Only bugs that match the current set definition are counted.
        Vector/*<BugStruct>*/ buglist = bm.getBugList(sd, req);
        Hashtable pri =  ci.getHashtable(ConfigInfo.PRIORITY);
        
        //Build up the table for all the charts
        Hashtable chartInfo = new Hashtable();
        for (int f=0; f<fields.size(); f++)
        {
            Double d = (Double)fields.elementAt(f);
            // Each field gets two keys in chartInfo: "chartValues" plus the id holds its
            // value-to-count table, and "chartHeading" plus the id holds its title. The same id is
            // passed as fieldId in that field's image URL below.
            Hashtable/*<String(StatusName), Integer(number)>*/ chartValues = new Hashtable();
            chartInfo.put("chartValues"+d.intValue(), chartValues);
            if(d.intValue()<100)
            {
                String heading = (String ) MainMenu.mTitleTable.get(new Integer(d.intValue()));
                heading = HttpHandler.subst(heading, req, null);
                chartInfo.put("chartHeading"+d.intValue(), heading);
            }
            else
            {
                // Example: id 109 maps to bm.getField(9). This is the same field whose name later
                // replaces heading 109.
                UserField uf = bm.getField(d.intValue()-100);
                chartInfo.put("chartHeading"+d.intValue(), uf.mName);
            }
        }
        // The issues chart is not in fields, so its table and heading are added here by hand. Its
        // image is also appended separately after the loop over fields.
        int issuesFldNo = 127;
        chartInfo.put("chartValues"+issuesFldNo, new Hashtable());
        chartInfo.put("chartHeading"+issuesFldNo, "Project Issues Breakdown");
        //The special hard-coded one: counting for in-progress projects in the status field
        int inProgressCount = 0;
        
        for (int c=0; c<buglist.size(); c++)
        {
            BugStruct bs = (BugStruct)buglist.elementAt(c);
            for (int f=0; f<fields.size(); f++)
            {
                Double d = (Double)fields.elementAt(f);
                
                //Special quick & dirty hardcoded for the in progress from the status field
                if (d.intValue()==109)
                {
                    // For id 109, a bug that is not "In Progress" is skipped for this field only;
                    // the other fields still count it. Each bug that passes adds one to
                    // inProgressCount.
                    if(!"In Progress".equals(bs.mCurrentStatus))
                    {
                        continue;
                    }
                    inProgressCount++;
                }
                Hashtable/*<String(StatusName), Integer(number)>*/ chartValues = (Hashtable)chartInfo.get("chartValues"+d.intValue());
                
                Field hField = null;
                if (d.intValue() < 100)
                {
                    // A reflection Field is looked up only for ids below 100. For user fields,
                    // hField stays null and d is the only field identification passed to
                    // getFieldValue.
                    hField = (Field) MainMenu.mFieldTable.get(new Integer(d.intValue()));
                }
                String val = Report.getFieldValue(req, bm, up, pri, hField, d, false, bs);
                // Example: three bugs whose field-5 values read High, High and Low leave
                // chartValues5 as {High=2, Low=1}.
                Integer i = (Integer)chartValues.get(val);
                if (i==null)
                {
                    chartValues.put(val, new Integer(1));
                }
                else
                {
                    chartValues.put(val, new Integer(i.intValue()+1));
                }
                chartInfo.put("chartValues"+d.intValue(), chartValues);
                
            }
            Hashtable/*<String(StatusName), Integer(number)>*/ chartValues = (Hashtable)chartInfo.get("chartValues"+issuesFldNo);
            Field hField = null;
            // The value for id 127 is read as a list of related issue ids and split by
            // Util.string2Vector. val is reused below to hold each related issue's status.
            String val, ids = Report.getFieldValue(req, bm, up, pri, hField, issuesFldNo, false, bs);
            Vector <String> relatedIssues = Util.string2Vector(ids);
            for(int r = 0; r< relatedIssues.size(); r++)
            {
                // Related ids that do not parse as a long, or that are missing from the instance 2
                // bug table, are skipped.
                BugStruct rBs;
                try
                {
                    // Each related issue is fetched from BugManager instance 2 and counted by its
                    // own current status. One bug can therefore add several entries to the issues
                    // chart.
                    rBs = BugManager.getInstance(2).getBugFromBugTable(Long.parseLong(relatedIssues.elementAt(r)));
                }
                catch (NumberFormatException e)
                {
                    continue;
                }
                if (rBs == null)
                {
                    continue;
                }
                val = rBs.mCurrentStatus;
                Integer i = (Integer)chartValues.get(val);
                if (i==null)
                {
                    chartValues.put(val, new Integer(1));
                }
                else
                {
                    chartValues.put(val, new Integer(i.intValue()+1));
                }
                chartInfo.put("chartValues"+issuesFldNo, chartValues);
            }
        }
        //Set the projectstatus in progress value
        UserField uf = bm.getField(9.0);
        // This runs after all bugs are counted and replaces heading 109 set in the first loop.
        // Example: four in-progress bugs and a field named Status give "Status (4 In Progress)".
        chartInfo.put("chartHeading109", uf.mName + " ("+inProgressCount+" In Progress)");
        
        //Store the chart data and get the id it is kept under
        String chartId =Report.putChartHash(req, chartInfo);
        
        
        StringBuffer html = new StringBuffer();
        // One table row holds a pie image for each listed field and a last one for the issues
        // chart. Each URL carries the stored chartId plus the fieldId that selects its entries in
        // chartInfo.
        html.append("<table align=center cellspacing=20 border=0 style='xbackground-color: #cccccc ; padding: 40px; xborder: 1px solid black;'><tr>");
        for (int f=0; f<fields.size(); f++)
        {
            Double d = (Double)fields.elementAt(f);
            html.append("<td style=\"padding: 5px 5px;\">");
        
            html.append("<IMG id=summaryChartImage SRC=\"<SUB URLADD>");
            html.append("&page=com.other.JFreeReportChart&chartId=");
            html.append(chartId);
            html.append("&chartType=pie");
            html.append("&fieldId=");
            html.append(d.intValue());
            html.append("\" ALT=\"Chart Image\"></td>");
        }
        html.append("<td style=\"padding: 5px 5px;\">");
        html.append("<IMG id=summaryChartImage SRC=\"<SUB URLADD>");
        html.append("&page=com.other.JFreeReportChart&chartId=");
        html.append(chartId);
        html.append("&chartType=pie");
        html.append("&fieldId=");
        html.append(issuesFldNo);
        html.append("\" ALT=\"Chart Image\"></td>");
        html.append("</tr></table>");
        // A StringBuffer is stored here, whereas process2 stores a String under the same key.
        req.mCurrent.put("EXECUTIVEDASHCHARTS", html);
    }
    
    public void process(Request req)
    {
        
        // The ids are wrapped as Double because chartFields casts every element to Double.
        Vector charts = new Vector();
        charts.addElement(new Double("5"));
        charts.addElement(new Double("109"));
        chartFields(req, charts);
        
        // All report settings are written into req.mCurrent before Report.runReport is called with
        // that request.
        req.mCurrent.put("reportName","Executive Dashboard");
        req.mCurrent.put("reportTitle","<SUB sRepTitleDefault>");
        req.mCurrent.put("Heading1","5");
        req.mCurrent.put("SortBy1","5");
        
        Hashtable attr = new Hashtable();
        attr.put("ml-2", "50");
        attr.put("RowCheck22", "22");
        req.mCurrent.put("selectedAttributes", attr);
        
        Vector columns = new Vector();
        columns.add("1");
        columns.add("112");
        columns.add("2");
        columns.add("113");
        columns.add("130");
        columns.add("110");
        columns.add("138");
        columns.add("3");
        columns.add("139");
        columns.add("4");
        columns.add("140");
        columns.add("116");
        columns.add("141");
                
        req.mCurrent.put("selectedColumns",columns);
        req.mCurrent.put("AlwaysUseCurrentFilter", "true");
        
        // The report uses the fixed instance 1 bug manager and config, whereas chartFields takes
        // its managers from ContextManager for the request.
        BugManager bm = BugManager.getInstance(1);
        ConfigInfo ci = ConfigInfo.getInstance(1);
        UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        Report.runReport(req, bm, ci, up, null);
    }
    
    
    public void process2(Request req)
    {
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        //Just load up the main menu so that all the values are loaded
        //in the req.current table as if the real main menu was run.
        req.mCurrent.put("page", "com.other.MainMenu");
        HttpHandler.getInstance().processChain(req);
        
        // Once the chain has filled req.mCurrent, the page switches to the summary and the three
        // menu keys are removed, so the summary template is rendered without those values.
        req.mCurrent.put("page", "com.other.MainMenuSummary");
        //Special hack to not change the template
        req.mCurrent.remove("M_CUST");
        req.mCurrent.remove("MENUOPTIONS");
        req.mCurrent.remove("MENUGROUPS");
        req.mCurrent.put("sSummary", "<SPAN class=\"menutitle\"><SUB sMainMenuSummary></SPAN>");
        
        // This path takes its chart id from Report.getChartId and puts no chart data of its own,
        // and its image URL has no fieldId.
        String chartId = ""+Report.getChartId(req);
        
        String bgCss = "";
        StringBuffer summaryTable = new StringBuffer(
                "<p><center><table cellpadding=0 cellspacing=0" +
                " style='"+bgCss+"; padding: 5px;'><tr><td>");
        
        summaryTable.append("<tr><td style=\"padding: 5px; \">");
        
        summaryTable.append("<IMG id=reportChartImage SRC=\"<SUB URLADD>");
        summaryTable.append("&page=com.other.JFreeReportChart&chartId=");
        summaryTable.append(chartId);
        summaryTable.append("&chartType=pie");
        summaryTable.append("\"></td></tr></table>");
        summaryTable.append("<style> ");
        summaryTable.append(" xbody { background-color: #cccccc } ");
        summaryTable.append(" </style>");
        req.mCurrent.put("EXECUTIVEDASHCHARTS", summaryTable.toString());
        
        // Saved report 5 from instance 1 fills the request, and the iframe points at the same
        // report id through sys_rs.
        ReportStruct rs = BugManager.getInstance(1).getReport(5L);
        rs.populateRequest(req);
        String report = "<iframe src=\"<SUB URLADD>&page=com.other.Report&sys_rs=5\"></iframe>";
        req.mCurrent.put("EXECUTIVEDASHREPORT",report);

    }
    
    
    
}
