/*
 * Draws a stacked bar chart of risk exposure from values that an earlier step stored in the
 * long-term request map under "waterfallHash", then hands the chart to JFreeReportChart for
 * output. The first column is the base risk, shown at its full EMV. Each response plan in the
 * comma-separated plans string adds a column that stacks residual EMV plus plan cost under that
 * plan's risk saving. Values are looked up with EsaRiskWaterfall constants, with the plan name
 * appended, so the hash needs a Double for every constant and plan pair.
 */
package selroria.custom.esa.reports;

import com.other.Action;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.JFreeReportChart;
import com.other.Request;
import com.other.Util;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Vector;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class EsaRiskWaterfallBarChart implements Action {

	/** Process
	 * 
	 * RISK_SAVING	- Risk saving if Response Plan, 0 if not
	 * EMVRPRPC	- Expected Monetary Value Residual Plus Response Plan cost, 
	 * 			  full EMV (base risk) or EMVR + RPC if Response Plan
	 * 
	 */
	
	@Override
	public void process(Request req) {
		String riskUniqueProjectId = "";
		
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();


		DropdownHashtable waterfallHash = (DropdownHashtable)req.mLongTerm.get("waterfallHash");
		// The leading space makes the first category read as the EMV key, a space, then the id,
		// for example "EMV R12" if the id is "R12".
		riskUniqueProjectId = " " + (String)waterfallHash.get("riskUniqueProjectId");
		
		// A missing key yields null here, and unboxing it throws NullPointerException before any
		// chart is drawn.
		double expectedMonetaryValue = ((Double)waterfallHash.get(EsaRiskWaterfall.EMV)).doubleValue();
		String sPlans = (String)waterfallHash.get(EsaRiskWaterfall.RESPONSE_PLANS);
		Vector plans = Util.string2Vector(sPlans, ",");

		// Base Risk = full expectedMonetaryValue
		dataset.setValue(expectedMonetaryValue, EsaRiskWaterfall.EMVRPRPC, EsaRiskWaterfall.EMV + riskUniqueProjectId);
		
		// Base Risk saving is obviously 0
		dataset.setValue(0.0, EsaRiskWaterfall.RISK_SAVING, EsaRiskWaterfall.EMV + riskUniqueProjectId);

		// Each plan becomes a category "Plan <name>". If two plans share a name, setValue
		// overwrites that one column. For example, EMVR 3000 and RPC 500 give a 3500 bar with the
		// plan's saving stacked above it.
		for (Enumeration e=plans.elements(); e.hasMoreElements(); ) {
			String nextPlan = (String)e.nextElement();
			
			double expectedMonetaryValueResidual = ((Double)waterfallHash.get(EsaRiskWaterfall.EMVR + nextPlan)).doubleValue();
			double rpc = ((Double)waterfallHash.get(EsaRiskWaterfall.RESPONSE_PLAN_COST + nextPlan)).doubleValue();
			double risksaving = ((Double)waterfallHash.get(EsaRiskWaterfall.RISK_SAVING + nextPlan)).doubleValue();
			dataset.setValue(expectedMonetaryValueResidual + rpc, EsaRiskWaterfall.EMVRPRPC, "Plan " + nextPlan);
			dataset.setValue(risksaving, EsaRiskWaterfall.RISK_SAVING, "Plan " + nextPlan);
		}
		
		// The three flags are legend on, tooltips off and URLs off.
		JFreeChart chart = ChartFactory.createStackedBarChart ("Risk Saving Chart  ( \u20AC )", "", "", 
											dataset, PlotOrientation.VERTICAL, true, false, false);

		CategoryPlot plot = chart.getCategoryPlot();
		plot.getRangeAxis().setLabel("Euros");
		
		BarRenderer barrenderer = (BarRenderer) plot.getRenderer();
		barrenderer.setDrawBarOutline(false);
		barrenderer.setBaseItemLabelsVisible(true);
		// This later call overrides the false set two lines above, so bar outlines are drawn.
		barrenderer.setDrawBarOutline(true);
		barrenderer.setShadowVisible(true);
		// The number pattern is the request's substituted sCurrencyFormat, and "{2}" labels each
		// bar segment with its value.
		DecimalFormat decimalFormat = new DecimalFormat(HttpHandler.subst("<SUB sCurrencyFormat>", req, null));
		barrenderer.setItemLabelGenerator(new StandardCategoryItemLabelGenerator("{2}", decimalFormat));
		barrenderer.setItemLabelsVisible(true);
		
		GradientPaint gradientpaint = new GradientPaint(0.0F, 0.0F, Color.blue, 0.0F, 0.0F, 
			Color.lightGray);
		GradientPaint gradientpaint1 = new GradientPaint(0.0F, 0.0F, Color.red, 0.0F, 0.0F, 
			Color.lightGray);
		// Series indices follow row insertion order, so 0 is EMVRPRPC (added first) and 1 is
		// RISK_SAVING.
		barrenderer.setSeriesPaint(0, gradientpaint);
		barrenderer.setSeriesPaint(1, gradientpaint1);
		plot.setRenderer(barrenderer);
		CategoryAxis caxis = plot.getDomainAxis();
		caxis.setLabelFont(new Font("Sans-serif", Font.BOLD, 18));
		ValueAxis vaxis = plot.getRangeAxis();
		vaxis.setLabelFont(new Font("Sans-serif", Font.BOLD, 18));
		Paint p[] = ChartColor.createDefaultPaintArray();
		for(int column = 0; column < dataset.getColumnCount(); column++) {
			GradientPaint gradientpaint2 = new GradientPaint(0.0F, 0.0F, (Color)p[
				column % p.length], 0.0F, 0.0F, new Color(0, 0, 64));
		}
		// Long category labels such as "Plan <name>" may wrap onto up to four lines.
		caxis.setMaximumCategoryLabelLines(4);
		
		int width = 800;
		try {
			try {
				// A missing or non-numeric chartWidth throws inside this inner try, which leaves
				// the width at 800.
				width = Integer.parseInt((String)req.mCurrent.get("chartWidth"));
			}
			catch(Exception ex) {
				// ignore ...
			}
			int height = 400;
			JFreeReportChart.drawChart(req, chart, width, height);
		}
		catch(Exception ex) {
			// A drawing failure is passed to ExceptionHandler and not rethrown, so the action
			// returns normally.
			ExceptionHandler.handleException(ex);
		}
	}

}
