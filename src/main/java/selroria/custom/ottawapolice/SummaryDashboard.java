/*
 * Counts how often each value occurs in a chosen set of fields across the bugs of the current set
 * definition, and shows each field's counts as a pie chart. process supplies a fixed list of field
 * ids to chartFields, which tallies the values, registers them with Report.putChartHash and writes
 * an HTML grid of chart images into req.mCurrent under MAINMENUSUMMARYJFREE. Ids below 100 name
 * built-in fields; ids of 100 and up name user fields offset by 100.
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
import com.other.Request;
import com.other.SetDefinition;
import com.other.UserField;
import com.other.UserProfile;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

public class SummaryDashboard implements Action
{

	public SummaryDashboard()
	{
	}

	/**
	 * Expects Double field ids; each id gets a chartValues<id> map from value string to count and
	 * a chartHeading<id> label, both keyed by the id's integer part.
	 */
	public void chartFields(Request req, Vector fields)
	{
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		BugManager bm = ContextManager.getBugManager(req);
		SetDefinition sd = MainMenu.getSetDefinition(req);
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		Vector<BugStruct> buglist = bm.getBugList(sd, req);

		Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);

		Hashtable chartInfo = new Hashtable();

		for (int f = 0; f < fields.size(); f++)
		{
			Double d = (Double)fields.elementAt(f);
			Hashtable chartValues = new Hashtable();
			chartInfo.put("chartValues"+d.intValue(), chartValues);

			// Built-in headings come from the main menu title table expanded by HttpHandler.subst;
			// user fields use the field name at id minus 100, so 106 reads user field 6.
			if (d.intValue()<100)
			{
				String heading = (String)MainMenu.mTitleTable.get(
					new Integer(d.intValue()));
				heading = HttpHandler.subst(heading, req, null);
				chartInfo.put("chartHeading"+d.intValue(), heading);
			}
			else
			{
				UserField uf = bm.getField(d.intValue()-100);
				chartInfo.put("chartHeading"+d.intValue(), uf.mName);
			}
		}

		for (int c = 0; c < buglist.size(); c++)
		{
			BugStruct bs = buglist.elementAt(c);

			for (int f = 0; f < fields.size(); f++)
			{
				Double d = (Double)fields.elementAt(f);
				Hashtable chartValues = (Hashtable)chartInfo.get("chartValues"+d.intValue());
						
				// User fields leave hField null, so getFieldValue resolves them from d alone.
				Field hField = null;
				if (d.intValue()<100)
				{
					hField = (Field)MainMenu.mFieldTable.get(new Integer(d.intValue()));
				} 

				String val = Report.getFieldValue(req, bm, up, pri, hField, d, false, bs);
				// A value's first sighting stores 1; later ones store the old count plus one.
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
		}

		// JFreeReportChart fetches the tallies by this chartId, with fieldId choosing which map to
		// draw.
		String chartId = Report.putChartHash(req, chartInfo);

		StringBuffer html = new StringBuffer();
		html.append("<table align=center cellspacing=20 border=0 style='xbackground-color: #cccccc ; padding: 40px; xborder: 1px solid black;'><tr>");
		for (int f = 0; f < fields.size(); f++)
		{
			Double d = (Double)fields.elementAt(f);
			html.append("<td style=\"padding: 5px 5px;\">");
			html.append("<IMG id=summaryChartImage SRC=\"<SUB URLADD>&page=com.other.JFreeReportChart&chartId="+chartId+"&chartType=pie&fieldId="+d.intValue()+"\" ALT=\"Chart Image\"></td>");	
			// A row closes after each odd index, so charts go two per row: indices 0 and 1, then 2
			// and 3.
			if (f>0 && f%2 == 1)
				html.append("</tr><tr>");
		}
		html.append("</tr></table>");
		
		req.mCurrent.put("MAINMENUSUMMARYJFREE", html);
		
	}

	@Override
	public void process(Request req)
	{
		Vector v = new Vector();
		v.addElement(new Double("106"));
		v.addElement(new Double("108"));

		v.addElement(new Double("107"));
		v.addElement(new Double("109"));

		v.addElement(new Double("5"));
		v.addElement(new Double("110"));
		chartFields(req, v);
	}	

	/**
	 * Runs the main menu chain first, then repoints page to the summary view and drops the menu
	 * keys before adding one chart.
	 */
	public void process2(Request req)
	{
		ContextManager.getConfigInfo(req);
		req.mCurrent.put("page", "com.other.MainMenu");
		HttpHandler.getInstance().processChain(req);

		req.mCurrent.put("page", "com.other.MainMenuSummary");
		req.mCurrent.remove("M_CUST");
		req.mCurrent.remove("MENUOPTIONS");
		req.mCurrent.remove("MENUGROUPS");

		req.mCurrent.put("sSummary", "<SPAN class=\"menutitle\"><SUB sMainMenuSummary></SPAN>");

		String chartId = "" + Report.getChartId(req);
		StringBuffer summaryTable = null;

		String bgCss = "";
		summaryTable = new StringBuffer("<p><center><table cellpadding=0 cellspacing=0 style='"+bgCss+"; padding: 5px;'><tr><td>");
		summaryTable.append("<tr><td style=\"padding: 5px; \">");
		summaryTable.append("<IMG id=reportChartImage SRC=\"<SUB URLADD>&page=com.other.JFreeReportChart&chartId="+chartId+"&chartType=pie\">");
		summaryTable.append("</td></tr></table>");
		summaryTable.append("<style>  xbody { background-color: #cccccc }  </style>");
		
		req.mCurrent.put("MAINMENUSUMMARYJFREE", summaryTable.toString());

	}
}
