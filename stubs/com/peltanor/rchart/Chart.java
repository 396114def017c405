package com.peltanor.rchart;

import com.peltanor.rchart.gc.ChartColor;
import com.peltanor.rchart.gc.ChartGraphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.Hashtable;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.LineRenderer3D;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

/*
 * Stand-in for the com.peltanor.rchart charting library: a chart built by ChartLoader. paint
 * hands the drawing to JFreeChart: a pie for SERIE_TYPE_1 PIE, otherwise bars (BAR, BAR3D,
 * stacked with BARCHART_CUMULATIVE, horizontal with BARCHART_VERTICAL false) or lines (LINE,
 * LINE3D), one series per SERIE_DATA_n. Values and labels are "|" separated; "\n" in a label
 * starts a new line. Colours are ChartColor names or numbers (0xB00000), lines and borders
 * "width|colour|LINE or DASHED", fonts "name|PLAIN, BOLD, ITALIC or BOLDITALIC|size"; margins
 * are fractions of the chart size.
 */
public class Chart
{
	Hashtable mParameters;
	int mWidth = 500;
	int mHeight = 500;

	Chart(Hashtable parameters)
	{
		mParameters = parameters;
	}

	public void setSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}

	public void paint(ChartGraphics graphics)
	{
		Plot plot = "PIE".equals(get("SERIE_TYPE_1")) ? createPiePlot() : createCategoryPlot();
		Font titleFont = font(get("TITLE_FONT"));
		JFreeChart chart = new JFreeChart(get("TITLECHART"), titleFont == null ? JFreeChart.DEFAULT_TITLE_FONT : titleFont, plot, isTrue("LEGEND"));
		Color fill = color(get("CHART_FILL"));
		if (fill != null)
		{
			chart.setBackgroundPaint(fill);
			plot.setBackgroundPaint(fill);
		}
		if (get("CHART_BORDER") != null)
		{
			chart.setBorderVisible(true);
			chart.setBorderStroke(stroke(get("CHART_BORDER")));
			chart.setBorderPaint(lineColor(get("CHART_BORDER")));
		}
		LegendTitle legend = chart.getLegend();
		if (legend != null)
		{
			String position = get("LEGEND_POSITION");
			if ("TOP".equals(position))
				legend.setPosition(RectangleEdge.TOP);
			else if ("BOTTOM".equals(position))
				legend.setPosition(RectangleEdge.BOTTOM);
			else if ("LEFT".equals(position))
				legend.setPosition(RectangleEdge.LEFT);
			else
				legend.setPosition(RectangleEdge.RIGHT);
			if (get("LEGEND_FILL") != null)
				legend.setBackgroundPaint(color(get("LEGEND_FILL")));
			if (get("LEGEND_BORDER") != null)
				legend.setFrame(new LineBorder(lineColor(get("LEGEND_BORDER")), stroke(get("LEGEND_BORDER")), new RectangleInsets(1, 1, 1, 1)));
		}
		chart.draw(graphics.getGraphics2D(), new Rectangle2D.Double(0, 0, mWidth, mHeight));
	}

	Plot createPiePlot()
	{
		String[] data = split(get("SERIE_DATA_1"));
		String[] labels = split(get("SERIE_LABELS_1"));
		DefaultPieDataset dataset = new DefaultPieDataset();
		PiePlot plot = isTrue("PIECHART_3D") ? new PiePlot3D(dataset) : new PiePlot(dataset);
		for (int i = 0; i < data.length; i++)
		{
			String name = get("PIE_NAME_" + (i + 1));
			if (name == null)
				name = i < labels.length ? labels[i] : "" + (i + 1);
			Double value = number(data[i]);
			if (value == null)
				continue;
			dataset.setValue(name, value);
			Color color = color(get("PIE_STYLE_" + (i + 1)));
			if (color != null)
				plot.setSectionPaint(name, color);
		}
		String format = get("PIE_LABEL_FORMAT");
		if (format != null)
			plot.setLabelGenerator(new StandardPieSectionLabelGenerator(format.replace("#LABEL#", "{0}").replace("#VALUE#", "{1}").replace("#PERCENTAGE#", "{2}")));
		if ("NULL".equals(get("SERIE_FONT_1")))
			plot.setLabelGenerator(null);
		else if (font(get("SERIE_FONT_1")) != null)
			plot.setLabelFont(font(get("SERIE_FONT_1")));
		double radius = number("PIECHART_RADIUS", 0);
		if (radius > 0)
			plot.setInteriorGap(Math.max(0, Math.min(0.4, (1 - radius) / 2)));
		plot.setInsets(new RectangleInsets(number("TOP_MARGIN", 0.1) * mHeight, number("LEFT_MARGIN", 0.1) * mWidth, number("BOTTOM_MARGIN", 0.1) * mHeight, number("RIGHT_MARGIN", 0.1) * mWidth));
		return plot;
	}

	Plot createCategoryPlot()
	{
		boolean vertical = !"false".equalsIgnoreCase(get("BARCHART_VERTICAL"));
		// The axis the values are measured on, and the axis the categories stand on.
		String valueAxis = vertical ? "Y" : "X";
		String categoryAxis = vertical ? "X" : "Y";
		String type = get("SERIE_TYPE_1") == null ? "BAR" : get("SERIE_TYPE_1");
		boolean threeD = type.endsWith("3D");

		AbstractCategoryItemRenderer renderer;
		if (type.startsWith("LINE"))
		{
			LineAndShapeRenderer lines = threeD ? new LineRenderer3D() : new LineAndShapeRenderer(true, false);
			if (threeD && get("LINECHART3D_DEPTH") != null)
			{
				((LineRenderer3D) lines).setXOffset(number("LINECHART3D_DEPTH", 12));
				((LineRenderer3D) lines).setYOffset(number("LINECHART3D_DEPTH", 8));
			}
			renderer = lines;
		}
		else
		{
			BarRenderer bars;
			if (isTrue("BARCHART_CUMULATIVE"))
				bars = threeD ? new StackedBarRenderer3D() : new StackedBarRenderer();
			else
				bars = threeD ? new BarRenderer3D() : new BarRenderer();
			// RAISED keeps JFreeChart's shaded bars; other bars are flat.
			if (!"RAISED".equals(get("SERIE_BORDER_TYPE_1")))
				bars.setBarPainter(new StandardBarPainter());
			bars.setShadowVisible(false);
			renderer = bars;
		}

		String[] labels = split(get(categoryAxis + "AXIS_LABELS"));
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (int n = 1; get("SERIE_DATA_" + n) != null; n++)
		{
			String name = get("SERIE_" + n) == null ? "" + n : get("SERIE_" + n);
			String[] data = split(get("SERIE_DATA_" + n));
			for (int i = 0; i < data.length; i++)
			{
				Double value = number(data[i]);
				if (value != null)
					dataset.addValue(value, name, i < labels.length ? labels[i] : "" + (i + 1));
			}
			String style = get("SERIE_STYLE_" + n);
			if (style != null && style.indexOf('|') >= 0)
			{
				renderer.setSeriesStroke(n - 1, stroke(style));
				renderer.setSeriesPaint(n - 1, lineColor(style));
			}
			else if (style != null)
				renderer.setSeriesPaint(n - 1, color(style));
			if (get("SERIE_COLOR_" + n) != null)
				renderer.setSeriesPaint(n - 1, color(get("SERIE_COLOR_" + n)));
			if (isTrue("SERIE_POINT_" + n) && renderer instanceof LineAndShapeRenderer)
				((LineAndShapeRenderer) renderer).setSeriesShapesVisible(n - 1, true);
			Font font = font(get("SERIE_FONT_" + n));
			if (font != null)
			{
				renderer.setSeriesItemLabelGenerator(n - 1, new StandardCategoryItemLabelGenerator());
				renderer.setSeriesItemLabelFont(n - 1, font);
				renderer.setSeriesItemLabelsVisible(n - 1, true);
			}
		}

		CategoryAxis categories = new CategoryAxis(get(categoryAxis + "LABEL"));
		categories.setMaximumCategoryLabelLines(2);
		NumberAxis values = new NumberAxis(get(valueAxis + "LABEL"));
		values.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		double min = number(valueAxis + "SCALE_MIN", 0);
		double max = number(valueAxis + "SCALE_MAX", 0);
		if (max > min)
			values.setRange(min, max);
		// Values are labelled at every big tick, which is BIG_TICK_INTERVAL small ticks apart.
		double tick = number("TICK_INTERVAL" + valueAxis, 0);
		int bigTick = (int) number("BIG_TICK_INTERVAL" + valueAxis, 1);
		if (tick > 0 && bigTick > 0)
		{
			values.setTickUnit(new NumberTickUnit(tick * bigTick, NumberFormat.getNumberInstance(), bigTick));
			values.setMinorTickMarksVisible(bigTick > 1);
		}

		CategoryPlot plot = new CategoryPlot(dataset, categories, values, renderer);
		plot.setOrientation(vertical ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL);
		plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
		String grid = get(valueAxis + "AXIS_GRID");
		plot.setRangeGridlinesVisible(grid != null);
		if (grid != null)
		{
			plot.setRangeGridlineStroke(stroke(grid));
			plot.setRangeGridlinePaint(lineColor(grid));
		}
		grid = get(categoryAxis + "AXIS_GRID");
		plot.setDomainGridlinesVisible(grid != null);
		if (grid != null)
		{
			plot.setDomainGridlineStroke(stroke(grid));
			plot.setDomainGridlinePaint(lineColor(grid));
		}
		// The margins hold the axes: the plotting area starts that far inside the plot.
		AxisSpace space = new AxisSpace();
		space.setTop(number("TOP_MARGIN", 0.1) * mHeight);
		space.setBottom(number("BOTTOM_MARGIN", 0.1) * mHeight);
		space.setLeft(number("LEFT_MARGIN", 0.1) * mWidth);
		space.setRight(number("RIGHT_MARGIN", 0.1) * mWidth);
		plot.setFixedDomainAxisSpace(space);
		plot.setFixedRangeAxisSpace(space);
		return plot;
	}

	String get(String key)
	{
		return (String) mParameters.get(key);
	}

	boolean isTrue(String key)
	{
		return "true".equalsIgnoreCase(get(key));
	}

	double number(String key, double defaultValue)
	{
		Double value = number(get(key));
		return value == null ? defaultValue : value.doubleValue();
	}

	static Double number(String text)
	{
		try
		{
			return Double.valueOf(text.trim());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	static String[] split(String list)
	{
		if (list == null)
			return new String[0];
		String[] items = list.split("\\|");
		for (int i = 0; i < items.length; i++)
			items[i] = items[i].replace("\\n", "\n");
		return items;
	}

	/** A ChartColor name (RED, LIGHTGRAY) or a number (0xB00000); null if it is neither. */
	static Color color(String name)
	{
		if (name == null)
			return null;
		try
		{
			return new Color(Integer.decode(name.trim()).intValue());
		}
		catch (NumberFormatException e)
		{
		}
		try
		{
			return new Color(ChartColor.class.getField(name.trim().toUpperCase()).getInt(null));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** "width|colour|LINE" or "width|colour|DASHED". */
	static Stroke stroke(String style)
	{
		String[] parts = split(style);
		Double width = number(parts[0]);
		float[] dash = parts.length > 2 && "DASHED".equals(parts[2]) ? new float[] { 4f, 4f } : null;
		// Widths under one (0.2, 0.5) are drawn one pixel wide, so thin lines still show.
		return new BasicStroke(width == null ? 1f : Math.max(1f, width.floatValue()), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
	}

	static Color lineColor(String style)
	{
		String[] parts = split(style);
		Color color = parts.length > 1 ? color(parts[1]) : null;
		return color == null ? Color.BLACK : color;
	}

	/** "name|style|size", such as "ARIAL|BOLD|16"; null for none or "NULL". */
	static Font font(String description)
	{
		String[] parts = split(description);
		if (parts.length < 3)
			return null;
		String style = parts[1].toUpperCase();
		int fontStyle = Font.PLAIN;
		if (style.indexOf("BOLD") >= 0)
			fontStyle |= Font.BOLD;
		if (style.indexOf("ITALIC") >= 0)
			fontStyle |= Font.ITALIC;
		Double size = number(parts[2]);
		return new Font(parts[0], fontStyle, size == null ? 12 : size.intValue());
	}
}
