/*
 * Extends DataSeries with drawing settings: line and shadow strokes, a point image and color,
 * label font and color, an optional fill, and a curve type selector. Both constructors build the
 * base series and then set the line stroke.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

public class PlotSeries extends DataSeries {
	public StrokeStyle lineStyle = null;
	public StrokeStyle shadowStyle = null;
	public Image pointImage = null;
	public Color labelColor = Color.black;
	public Font labelFont = null;		
	public boolean showPoints = false;
	public Color pointColor = Color.black;	
	public ShapeFill fillArea = null;
	/** 0: no curve, 1: cubic spline, 2: B-spline, 3: linear fit. */
	public int curveType = 0;
	public PlotSeries(Double[] points, StrokeStyle strokeSet) {
		super(points);
		lineStyle = strokeSet;
	}
	public PlotSeries(double[] points, StrokeStyle strokeSet) {
		super(points);
		lineStyle = strokeSet;
	}
}
