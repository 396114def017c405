/*
 * Draws the risk score waterfall as a line chart from the waterfallHash that RiskWaterfall leaves
 * in the long-term request data, so that action must have run earlier. createDataset puts the base
 * score in the first column and then one column per plan score entry. process then styles the plot
 * with coloured score bands and hands it to JFreeReportChart.drawChart at the requested width.
 */
package com.other.reports;

import com.other.Action;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.JFreeReportChart;
import com.other.Request;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.text.NumberFormat;
import java.util.Enumeration;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class RiskWaterfallLineChart implements Action {
  public void process(Request req) {
     
    JFreeChart chart = ChartFactory.createLineChart(
      "Score Chart",			// chart title
      "Plan",					// domain axis label
      "Risk Score",			// range axis label
      createDataset(req),		// data
      PlotOrientation.VERTICAL,
      true,					// include legend
      true,					// tooltips
      false          		// urls
    );  
    
    CategoryPlot plot = (CategoryPlot) chart.getPlot();
    plot.setRangePannable(true);
    plot.setRangeGridlinesVisible(false);
    NumberAxis axis2 = new NumberAxis("Percent");
    axis2.setNumberFormatOverride(NumberFormat.getPercentInstance());
    plot.setRangeAxis(1, axis2);

    
    
    // Horizontal markers at every whole score form bands: 15 to 25 red, 5 to 14 yellow, 1 to 4
    // green, matching the products of two 1-to-5 ratings.
    for (int i=15; i<=25; i++) {
      ValueMarker markerRed = new ValueMarker(i);   
      markerRed.setPaint(Color.red);      
      plot.addRangeMarker(markerRed);
    }
    
    for (int i=5; i<15; i++) {
      ValueMarker markerOrange = new ValueMarker(i);   
      markerOrange.setPaint(Color.yellow);
      plot.addRangeMarker(markerOrange);      
    }

    for (int i=1; i<=4; i++) {
      ValueMarker markerGreen = new ValueMarker(i);   
      markerGreen.setPaint(Color.green);      
      plot.addRangeMarker(markerGreen);      
    }
    
    NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
    // Integer tick units keep the score axis on whole numbers.
    rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
      
    ChartUtilities.applyCurrentTheme(chart);
 
    // customise the renderer...
    LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
    // These renderer settings are made after the theme is applied, so they are the ones that last.
    // Series 0, the only Score series, gets a thick line and hollow 10-pixel circles centred on
    // each point.
    renderer.setBaseShapesVisible(true);
    renderer.setDrawOutlines(true);    
    renderer.setUseFillPaint(true);
    renderer.setBaseFillPaint(Color.white);    
    renderer.setSeriesStroke(0, new BasicStroke(3.0f));
    renderer.setSeriesOutlineStroke(0, new BasicStroke(2.0f));    
    renderer.setSeriesShape(0, new Ellipse2D.Double(-5.0, -5.0, 10.0, 10.0));    

 
    try {
      int width = 400;
      // chartWidth comes from the request and falls back to 400 if it is missing or not a number;
      // the height stays 400.
      try { width = Integer.parseInt((String)req.mCurrent.get("chartWidth")); } catch (Exception ex) {}
      int height = 400;
      JFreeReportChart.drawChart(req, chart, width, height);
    } catch (Exception e) {
    	ExceptionHandler.handleException(e);
    }
  }
  
  private static CategoryDataset createDataset(Request req) {
    
    DefaultCategoryDataset dataset = new DefaultCategoryDataset();

    DropdownHashtable waterfallHash = (DropdownHashtable)req.mLongTerm.get("waterfallHash");
    // The base entry must be present and hold a Double, since it is read and cast without a null
    // check.
    double baseScore = ((Double)waterfallHash.get(RiskWaterfall.SCORE+RiskWaterfall.BASE)).doubleValue();
    dataset.addValue(baseScore, RiskWaterfall.SCORE, RiskWaterfall.BASE);
    Enumeration e = waterfallHash.keys();
    while(e.hasMoreElements()) {
      String id = (String)e.nextElement();
      // Only keys with the SCORE prefix other than the base become columns, so the monetary EMV,
      // EMVR and RESPONSE_PLAN entries are left out.
      if (!id.startsWith(RiskWaterfall.SCORE) ||
            id.equals(RiskWaterfall.SCORE+RiskWaterfall.BASE))
        continue;

      double score = ((Double)waterfallHash.get(id)).doubleValue();
      // The column label is the key with the prefix removed, e.g. "Score42" becomes "42"; the
      // columns after the base follow the order keys() returns.
      dataset.addValue(score, RiskWaterfall.SCORE, id.substring(RiskWaterfall.SCORE.length()));
    }
    return dataset;
    
  }
  
  public static void xmain(String args[]) {
  }

  
}
