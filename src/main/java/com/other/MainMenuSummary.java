/*
 * Builds the main-menu summary page by first running the MainMenu page through the handler chain
 * on the same request, then switching "page" back to this class. It counts the bugs in the current
 * set by assignee here, and by status and the mixed table through MainMenu.updateSummaryTables. It
 * stores those tables under a numeric chart id with Report.putChartHash. It then writes an HTML
 * table of six chart images (pie, pareto and stacked, each plain and with reverse=1) into
 * MAINMENUSUMMARYJFREE.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class MainMenuSummary implements Action
{
	public void process (Request req)
      {
        ContextManager.getConfigInfo (req);
      
      	// Integrate MainMenu functionality
        req.mCurrent.put ("page", "com.other.MainMenu");
        // The MainMenu pass runs on this same request; resetting "page" afterwards makes the
        // request name the summary page again for whatever reads it later.
        HttpHandler.getInstance ().processChain (req);
        req.mCurrent.put ("page", "com.other.MainMenuSummary");
        
        // Removes the M_CUST, MENUOPTIONS and MENUGROUPS entries from the current request after
        // the MainMenu pass.
        req.mCurrent.remove ("M_CUST");
        req.mCurrent.remove ("MENUOPTIONS");
        req.mCurrent.remove ("MENUGROUPS");
      
        req.mCurrent.put ("sSummary", "<SPAN class=\"menutitle\"><SUB sMainMenuSummary></SPAN>");

  		// the summary table's counts (assigned to by status), stored for the charts under chartId
  		Hashtable byStatus = new Hashtable(), byAssignee = new Hashtable(), mixed = new Hashtable(), times = new Hashtable();
  		// The bug list comes from the same set definition MainMenu uses, so the charts cover the
  		// bugs the menu would list.
  		Vector list = ContextManager.getBugManager(req).getBugList(MainMenu.getSetDefinition(req), req);
  		for (int i = 0; i < list.size(); i++)
  		{
  			BugStruct bug = (BugStruct) list.elementAt(i);
  			MainMenu.updateSummaryTables(bug, byStatus, mixed, times);
  			// Counts start at 1 on first sight of an assignee and grow by one per bug, e.g. three
  			// bugs assigned to the same user give that key the value 3.
  			Integer n = (Integer) byAssignee.get(bug.mCurrentAssignedTo);
  			byAssignee.put(bug.mCurrentAssignedTo, new Integer(n == null ? 1 : n.intValue() + 1));
  		}
  		Hashtable h = new Hashtable();
  		h.put("chartHeading1", MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO));
  		h.put("chartData1", byAssignee);
  		h.put("chartHeading2", MainMenu.mTitleTable.get(MainMenu.STATUS));
  		h.put("chartData2", byStatus);
  		h.put("chartDataMixed", mixed);
  		// The id returned by putChartHash is passed in every image URL below so the chart page can
  		// fetch these tables again.
  		String chartId = "" + Report.putChartHash(req, h);
  		
  		// print chart in html
  		String bgCss = "";
  		StringBuffer summaryTable = new StringBuffer("<p><center><table cellpadding=0 cellspacing=0 style='" +
  						bgCss + "; padding: 5px;'><tr><td>");

  		summaryTable.append("<tr><td style=\"padding: 5px; \">");
  		// Each pair of images uses the same chart type, and the second adds reverse=1.
  		summaryTable.append("<IMG id=reportChartImage SRC=\"<SUB URLADD>&page=com.other.JFreeReportChart" + 
          		"&chartId=" + chartId + 
          		"&chartType=pie" +
          		"\">");
  		summaryTable.append("</td><td style=\"padding: 5px; \">");	 
  		summaryTable.append("<IMG id=reportChartImage SRC=\"<SUB URLADD>&page=com.other.JFreeReportChart" + 
          		"&chartId=" + chartId + 
          		"&chartType=pie&reverse=1" +
          		"\">");
  		summaryTable.append("</td></tr>");
  		
  		summaryTable.append("<tr><td style=\"padding: 5px;\">");	  		
  		summaryTable.append("<IMG id=reportChartImage SRC=\"<SUB URLADD>&page=com.other.JFreeReportChart" + 
          		"&chartId=" + chartId + 
          		"&chartType=pareto" +
          		"\" ALT=\"Chart Image\">");	  		
  		summaryTable.append("</td><td style=\"padding: 5px; \">");
  		summaryTable.append("<IMG id=reportChartImage SRC=\"<SUB URLADD>&page=com.other.JFreeReportChart" + 
          		"&chartId=" + chartId + 
          		"&chartType=pareto&reverse=1" +
          		"\" ALT=\"Chart Image\">");
  		summaryTable.append("</td></tr>");
  		
  		summaryTable.append("<tr><td style=\"padding: 5px;\">");	  		
  		summaryTable.append("<IMG id=reportChartImage SRC=\"<SUB URLADD>&page=com.other.JFreeReportChart" + 
          		"&chartId=" + chartId + 
          		"&chartType=stacked" +
          		"\" ALT=\"Chart Image\">");	  		
  		summaryTable.append("</td><td style=\"padding: 5px; \">");	
  		summaryTable.append("<IMG id=reportChartImage SRC=\"<SUB URLADD>&page=com.other.JFreeReportChart" + 
          		"&chartId=" + chartId + 
          		"&chartType=stacked&reverse=1" +
          		"\">");

  		summaryTable.append("</td></tr>");
  		summaryTable.append("</table>");

  		summaryTable.append("<style>  xbody { background-color: #cccccc }  </style>");

  		req.mCurrent.put ("MAINMENUSUMMARYJFREE", summaryTable.toString());
      }
      
}
