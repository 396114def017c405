/*
 * Draws a stacked bar chart comparing each plan's risk score with its remainder up to the base
 * score, both read from the waterfall table kept in the session. createDataset turns that table
 * into a category dataset, and process wraps the dataset in a chart, switches it to percentage
 * stacks with value labels and hands it to JFreeReportChart for output.
 */
package com.other.reports;

import com.other.Action;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.JFreeReportChart;
import com.other.Request;

import java.text.NumberFormat;
import java.util.Enumeration;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class RiskWaterfallStackChart implements Action {

	public void process( Request req ) {
		// The trailing flags turn on the legend and tooltips and turn off URLs.
		JFreeChart chart = ChartFactory.createStackedBarChart(
				"Stacked Score/Residual Chart",
				"Plan",
				"Risk Score",
				createDataset(req),
				PlotOrientation.VERTICAL,
				true,
				true,
				false
			); 
		
		CategoryPlot plot = (CategoryPlot)chart.getPlot();
		NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        rangeAxis.setNumberFormatOverride(NumberFormat.getPercentInstance());
        StackedBarRenderer renderer = (StackedBarRenderer)plot.getRenderer();
        // Each bar is scaled to its own total, so with base 20 and score 15 the bar shows 75%
        // Score over 25% Residual; the range axis above is formatted as a percentage to match.
        renderer.setRenderAsPercentages(true);
        renderer.setDrawBarOutline(false);

        renderer.setBaseItemLabelsVisible(true);
        // Prints each segment's value on the bar.
        renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
        
		try {
			int width = 400;
			try {
				// A missing or non-numeric chartWidth leaves the width at 400; the height is
				// always 400.
				width = Integer.parseInt( (String)req.mCurrent.get( "chartWidth" ) );
			} catch ( Exception ex ) {}
			int height = 400;
			
			JFreeReportChart.drawChart( req, chart, width, height );
		} catch ( Exception e ) {
			ExceptionHandler.handleException( e );			
		}
	}

    /**
     * Builds the score/residual dataset from the waterfall table in the session.
     *
     * @return The dataset.
     */
    private static CategoryDataset createDataset(Request req) {

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Expects a waterfallHash in the request's long-term map that holds Double values,
        // including one under SCORE + BASE.
        DropdownHashtable waterfallHash = (DropdownHashtable)req.mLongTerm.get( "waterfallHash" );
        
        double baseScore = ( (Double)waterfallHash.get( RiskWaterfall.SCORE + RiskWaterfall.BASE ) ).doubleValue();
        
        // create the dataset...
        for ( Enumeration e = waterfallHash.keys(); e.hasMoreElements(); ) {
        	String id = (String)e.nextElement();
        	// Only keys with the SCORE prefix become bars, and the base entry itself is skipped
        	// because every other bar is measured against it.
        	if ( !id.startsWith( RiskWaterfall.SCORE ) || id.equals( RiskWaterfall.SCORE + RiskWaterfall.BASE ) ) {
        		continue;
        	}
        	double score = ( (Double)waterfallHash.get( id ) ).doubleValue();
        	
            dataset.addValue( score, "Score", id );
            // Score and Residual always add up to the base score, so every stack has the same raw
            // height.
            dataset.addValue( (baseScore - score), "Residual", id );            
        }
        
        return dataset;
  
    }

	public static void xmain( String args[] ) {
	}
}
