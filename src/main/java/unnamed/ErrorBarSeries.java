package unnamed;

import java.awt.Color;
import java.util.Vector;

/**
 * Contains one data series to be displayed as error bars on a plot.
 * Each point has high and low values for error bars.
 * @see Chart
 * @see Axis
 */
public class ErrorBarSeries extends PlotSeries {
	
	/**
	 * lowValues and highValues are index-parallel with each other but not tied in length to
	 * xValues or midValues.
	 */
	public Vector lowValues = new Vector(0, 5);
	/**
	 * One of the two component data vectors.
	 * The data is stored as two Vectors of Numbers for low and high values respectively.
	 */
	public Vector highValues = new Vector(0, 5);
	/** 
	 * Contains the middle values of the nodes.
	 */
	public Vector midValues = new Vector(0, 5);
	/**
	 * Indicates that lines will be drawn between the high and low values of a series.
	 */
	public boolean drawConnectors = true;		
	/** Contains color, width and transparency details for drawing the lines that connect high and low values. */
	public StrokeStyle connectorStyle = new StrokeStyle(0.2f, Color.black, 1);
	/**
	 * Indicates that a filled bar chart will be displayed instead of a line plot.
	 */
	public boolean showBars = false;
	/**
	 * Indicates that line plot is allowed.
	 */
	public boolean showLines = true;
	public Color backgroundColor = Color.white;
	public Color highlightColor = Color.red;
			
	public int barWidth = 7;
	
	/**
	 * Creates a series from an array of y values with no errorbars.
	 * The x values of each point are equal to its index in the array.
	 * @param points The array of y values.
	 */
	public ErrorBarSeries(Double[] points, StrokeStyle strokeSet) {
		super (points, strokeSet);
	}
	/**
	 * Creates a series from an array of values with corresponding error bar values.
	 * The x values of each point are equal to its index in the array.
	 * @param points The array of y values.
	 * @param midPoints The array of middle values, one for each point in points array.
	 * @param lowPoints The array of low error bar values, one for each point in points array.
	 * @param highPoints The array of high error bar values, one for each point in points array.
	 */
	public ErrorBarSeries(Double[] points, double[] midPoints, double[] lowPoints, double[] highPoints, StrokeStyle strokeSet) {
		// All three arrays are read up to points.length. Longer arrays are partly ignored; a
		// shorter one throws ArrayIndexOutOfBoundsException.
		super (points, strokeSet);
		for (int i=0; i< points.length; i++) {
			lowValues.addElement(new Double(lowPoints[i]));
			highValues.addElement(new Double(highPoints[i]));
			midValues.addElement(new Double(midPoints[i]));
		}
	}
	/**
	 * Adds low and high values of a node in the series.
	 * @param low Low value of the node.
	 * @param high High value of the node. 
	 */
	public void appendPoint(Object low, Object high) {		
		// midValues is not extended here, so it can end up shorter than lowValues and highValues.
		lowValues.addElement(low);
		highValues.addElement(high);
	}
	/**
	 * Extends the series by pairs of low, high values.
	 * @param low The low values.
	 * @param high The high values, or null.
	 */
	public void setPoints(double low[], double high[]) {
		for (int i = 0; i< low.length; i++) {
			// With high null, every appended high entry is null. Otherwise high must be at least
			// as long as low.
			if (high != null) appendPoint(new Double(low[i]), new Double(high[i]));
			else appendPoint(new Double(low[i]), null);
		}
	}
	
	
}
