/*
 * process reads the image size, fetches the report's stored hash and passes it to createChart.
 * createChart picks how to build the dataset from chartType and the hash's contents, and drawChart
 * encodes the result and stores it on the request. The static helpers turn missing or non-numeric
 * counts into zero and clean up labels.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Draws a report's chart as a PNG image: the data the report stored under chartId
 * (Report.putChartHash) drawn as chartType, one of pie, bar, pareto, stacked and line.
 * chartData1/chartData2 hold the counts by the first/second heading's values, chartDataMixed the
 * counts by first and then second value, trendData a trend report's counts by effective date.
 * Options: reverse (the second heading instead of the first, or the stack turned over),
 * showPercent, showValue, HIDETITLE, chartWidth and chartHeight. The image is answered as the
 * page (RAW) and left as bytes in RAWBYTES for PDF output.
 */
public class JFreeReportChart implements Action
{
	public void process(Request req)
	{
		// Defaults used when chartWidth or chartHeight is missing or not a number.
		int width = 400;
		int height = 300;
		try { width = Integer.parseInt(req.getAttribute("chartWidth")); } catch (Exception ex) {}
		try { height = Integer.parseInt(req.getAttribute("chartHeight")); } catch (Exception ex) {}

		try
		{
			// Any failure is only logged, so no RAW answer is set for this request.
			drawChart(req, createChart(req, Report.getChartHash(req, req.getAttribute("chartId")), req.getAttribute("chartType")), width, height);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	public static void drawChart(Request req, JFreeChart chart, int width, int height) throws Exception
	{
		byte[] png = ChartUtilities.encodeAsPNG(chart.createBufferedImage(width, height));
		req.mCurrent.put("RAWBYTES", png);
		// ISO-8859-1 maps each byte 0-255 to one char, so the body string keeps png.length
		// characters and matches Content-Length.
		req.mCurrent.put("RAW", HttpHandler.HTTP_OK + "Content-Type: image/png\r\n" + "Content-Length: " + png.length + "\r\n"
				+ HttpHandler.getHttpHeaders(req) + "\r\n" + new String(png, "ISO-8859-1"));
	}

	static JFreeChart createChart(Request req, Hashtable h, String chartType)
	{
		// An expired or unknown chartId gives an empty pie with an explanatory title instead of an
		// error.
		if (h == null)
			return ChartFactory.createPieChart("No chart data (the report has expired)", new DefaultPieDataset(), false, false, false);

		// Any non-empty value switches a flag on, even "0".
		boolean reverse = req.getAttribute("reverse").length() > 0;
		boolean showPercent = req.getAttribute("showPercent").length() > 0;
		boolean showValue = req.getAttribute("showValue").length() > 0;

		String heading = label(h.get(reverse ? "chartHeading2" : "chartHeading1"));
		Hashtable data = (Hashtable) h.get(reverse ? "chartData2" : "chartData1");
		if (data == null)
			data = new Hashtable();
		// With HIDETITLE the title stays null, and the stacked branch keeps it null because of its
		// own null check.
		String title = (req.getAttribute("HIDETITLE").length() > 0) ? null : HttpHandler.subst(heading, req, null);

		JFreeChart chart;
		if ("pie".equals(chartType))
		{
			DefaultPieDataset dataset = new DefaultPieDataset();
			Vector keys = sortedKeys(data);
			for (int c = 0; c < keys.size(); c++)
				dataset.setValue(label(keys.elementAt(c)), number(data.get(keys.elementAt(c))));
			chart = ChartFactory.createPieChart(title, dataset, true, false, false);
			// With both flags the format is "{0} = {1} ({2})": key, value and percentage.
			String format = "{0}";
			if (showValue)
				format += " = {1}";
			if (showPercent)
				format += " ({2})";
			((PiePlot) chart.getPlot()).setLabelGenerator(new StandardPieSectionLabelGenerator(format));
			// Pie returns before the showValue step at the end, whose CategoryPlot cast fits only
			// the category charts.
			return chart;
		}

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		if ("stacked".equals(chartType))
		{
			Hashtable mixed = (Hashtable) h.get("chartDataMixed");
			if (mixed == null)
				mixed = new Hashtable();
			Vector outer = sortedKeys(mixed);
			for (int c = 0; c < outer.size(); c++)
			{
				Object inner = mixed.get(outer.elementAt(c));
				// Only nested tables are plotted; any other value in chartDataMixed is skipped.
				if (!(inner instanceof Hashtable))
					continue; // the summary report also keeps its first and last dates there
				Vector innerKeys = sortedKeys((Hashtable) inner);
				for (int d = 0; d < innerKeys.size(); d++)
				{
					Number n = number(((Hashtable) inner).get(innerKeys.elementAt(d)));
					// Normally the inner keys are the series and the outer keys the bars; reverse
					// swaps them, so {A:{x:2}} gives bar A with segment x=2, or bar x with segment
					// A=2.
					if (reverse)
						dataset.addValue(n, label(outer.elementAt(c)), label(innerKeys.elementAt(d)));
					else
						dataset.addValue(n, label(innerKeys.elementAt(d)), label(outer.elementAt(c)));
				}
			}
			// When shown, the title names both headings joined by " / ".
			if (title != null)
				title = HttpHandler.subst(label(h.get("chartHeading1")) + " / " + label(h.get("chartHeading2")), req, null);
			chart = ChartFactory.createStackedBarChart(title, null, null, dataset, PlotOrientation.VERTICAL, true, false, false);
		}
		else if (h.get("trendData") != null)
		{
			Hashtable trend = (Hashtable) h.get("trendData");
			// Indexes start at 1 and the loop stops at the first missing effectiveDate entry, so a
			// gap ends the chart there.
			for (int i = 1; trend.get("effectiveDate" + i) != null; i++)
			{
				Hashtable counts = (Hashtable) trend.get("effectiveDate" + i);
				Vector keys = sortedKeys(counts);
				for (int c = 0; c < keys.size(); c++)
					dataset.addValue(number(counts.get(keys.elementAt(c))), label(keys.elementAt(c)), label(trend.get("Category" + i)));
			}
			chart = ChartFactory.createBarChart(title, null, null, dataset, PlotOrientation.VERTICAL, true, false, false);
		}
		else
		{
			Vector keys = sortedKeys(data);
			if ("pareto".equals(chartType))
			{
				// largest first, with the running share of the whole on a second axis
				final Hashtable counts = data;
				keys = new SortedEnumeration(keys.elements(), new Comparer() {
					public int compare(Object o1, Object o2)
					{
						return Double.compare(number(counts.get(o2)).doubleValue(), number(counts.get(o1)).doubleValue());
					}
				}).getAsVector();
			}
			// Every value goes into one series named after the heading.
			for (int c = 0; c < keys.size(); c++)
				dataset.addValue(number(data.get(keys.elementAt(c))), heading, label(keys.elementAt(c)));

			if ("line".equals(chartType))
				chart = ChartFactory.createLineChart(title, null, null, dataset, PlotOrientation.VERTICAL, false, false, false);
			else
				chart = ChartFactory.createBarChart(title, null, null, dataset, PlotOrientation.VERTICAL, false, false, false);

			if ("pareto".equals(chartType))
			{
				// Running share example: counts 5, 3 and 2 sum to 10, so the line reads 50, 80 and
				// 100 percent.
				double total = 0;
				for (int c = 0; c < keys.size(); c++)
					total += number(data.get(keys.elementAt(c))).doubleValue();
				DefaultCategoryDataset cumulative = new DefaultCategoryDataset();
				double sum = 0;
				for (int c = 0; c < keys.size(); c++)
				{
					sum += number(data.get(keys.elementAt(c))).doubleValue();
					// A zero total draws the line at 0 rather than dividing by zero.
					cumulative.addValue((total > 0) ? (sum * 100.0 / total) : 0, "%", label(keys.elementAt(c)));
				}
				CategoryPlot plot = (CategoryPlot) chart.getPlot();
				NumberAxis percentAxis = new NumberAxis("%");
				percentAxis.setRange(0.0, 100.0);
				// The percentages get their own 0-100 axis as dataset 1 with a line renderer,
				// while the counts stay as bars on axis 0.
				plot.setRangeAxis(1, percentAxis);
				plot.setDataset(1, cumulative);
				plot.mapDatasetToRangeAxis(1, 1);
				plot.setRenderer(1, new LineAndShapeRenderer());
			}
		}

		if (showValue)
		{
			CategoryPlot plot = (CategoryPlot) chart.getPlot();
			// Only the primary renderer gets value labels, so the pareto percentage line shows
			// none.
			plot.getRenderer().setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
			plot.getRenderer().setBaseItemLabelsVisible(true);
		}
		return chart;
	}

	private static Vector sortedKeys(Hashtable h)
	{
		Vector keys = new Vector();
		for (Enumeration e = new SortedEnumeration(h.keys()); e.hasMoreElements();)
			keys.addElement(e.nextElement());
		return keys;
	}

	private static Number number(Object value)
	{
		// Null or non-numeric counts are drawn as 0.
		return (value instanceof Number) ? (Number) value : new Double(0);
	}

	// A value as the chart shows it; the summary report's remainder row loses its sort prefix.
	private static String label(Object value)
	{
		String s = "" + value;
		// For example, REMAINDER_PREFIX followed by a name is shown as just the name.
		if (s.startsWith(Report.REMAINDER_PREFIX))
			s = s.substring(Report.REMAINDER_PREFIX.length());
		return s;
	}
}
