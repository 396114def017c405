package com.other;

public class MainMenuSummary implements Action
{
	public void process (Request req)
      {
        ContextManager.getConfigInfo (req);
      
      	// Integrate MainMenu functionality
        req.mCurrent.put ("page", "com.other.MainMenu");
        HttpHandler.getInstance ().processChain (req);
        req.mCurrent.put ("page", "com.other.MainMenuSummary");
        
        req.mCurrent.remove ("M_CUST");
        req.mCurrent.remove ("MENUOPTIONS");
        req.mCurrent.remove ("MENUGROUPS");
      
        req.mCurrent.put ("sSummary", "<SPAN class=\"menutitle\"><SUB sMainMenuSummary></SPAN>");

  		String chartId = "" + Report.getChartId(req);
  		
  		// print chart in html
  		String bgCss = "";
  		StringBuffer summaryTable = new StringBuffer("<p><center><table cellpadding=0 cellspacing=0 style='" +
  						bgCss + "; padding: 5px;'><tr><td>");

  		summaryTable.append("<tr><td style=\"padding: 5px; \">");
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
