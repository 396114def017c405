/*
 * Draws each PlotSeries as a pseudo-3D ribbon. Every segment between consecutive points becomes a
 * quadrilateral pushed up and to the right by a depth, and lower series indices sit further back.
 * paintSeries makes three passes over the same points, and each pass paints over the one before.
 * The first pass draws faces and back edges, the second the fill area, markers and front edges,
 * and the third the labels. clipPolyline can trim point lists to the vertical axis limits before
 * they become pixels, and nothing is drawn unless the static requiredMode equals
 * ChartCanvas.getAxisCount().
 */
package unnamed;

import java.awt.Graphics;
import java.awt.Polygon;

/**
 * Creates a chart in which each series is drawn as a band shifted in depth according to its index.
 *
 */
public class ArrowPanel extends Chart {

	/**
	 * When true, the fill outline and the line data are clipped to the vertical axis limits, and
	 * null y values no longer cause segments to be skipped.
	 */
	public boolean clipValues = false;
	/**
	 * Stroke for the ribbon edges; when null, paintSeries builds one from the series color
	 * brightened.
	 */
	public StrokeStyle barStyle = null;	
	public int gapWidth = 0;
	/**
	 * Shared by all instances; paintSeries draws only when this equals ChartCanvas.getAxisCount().
	 */
	public static int requiredMode = 1;
	/** Clips the polyline to the range between the two limits and returns it with the intersection points added.
	 */
	public double[][] clipPolyline(double[][] points, double limA, double limB) {
		int side1 = 0;
		int side2 = 0;
		// Each input segment adds at most two points, so twice the input length is enough; the
		// unused tail is trimmed at the end.
		double[][] output = new double[2][points[0].length*2];		
		int outCount = 0;
		// An empty list is returned as the same array.
		if (points[0].length ==0) return points;
		// Classes: 0 inside, 1 below limB, 2 above limA; the second test runs last, so class 2
		// wins when both hold. side2 keeps the class of the previous point.
		if (points[1][0] < limB) side2 = 1;
		if (points[1][0] > limA) side2 = 2;
		// The first point is kept only if it is inside.
		if (side2 == 0) {			 
			output[0][outCount] = points[0][0];
			output[1][outCount++] = points[1][0];			 			 			 
		}
		for (int p=1; p<points[0].length; p++) {
			side1 = 0;
			if (points[1][p] < limB) side1 = 1;
			if (points[1][p] > limA) side1 = 2;
			 
			 if ((side1 == 0) && (side2 == 0)) {
				 output[0][outCount] = points[0][p];
				 output[1][outCount++] = points[1][p];			 
			 }
			 // Exactly one end is inside, so the crossing with the limit broken by the outside end
			 // is added.
			 if ((side1 != side2) && ((side1==0) || (side2 == 0))) {
				 double limClip = limB;			//which limit , max or min, do we need to hit by extending the line?			 
				 if ((side1 == 2) || (side2 == 2)) limClip = limA;				 
				 // The slope is dx/dy, so x3 is the x where the segment reaches limClip. Example:
				 // limA 5, previous point (0,2) inside, current (10,12) above gives slope 1 and x3
				 // = 0+1*(5-2) = 3, adding (3,5).
				 double slope = (points[0][p] - points[0][p-1])/ (points[1][p] - points[1][p-1]);				 
				 double x3 = points[0][p-1] + slope* (limClip - points[1][p-1]);	
				 double interX = points[0][p];
				 // An inside current point is added before or after the crossing so the output
				 // stays ordered by x.
				 if ((side1 == 0)&& (interX < x3)) {
					 output[0][outCount] = interX;
					 output[1][outCount++] = points[1][p];
				 }
				 output[0][outCount] = x3;
				 output[1][outCount++] = limClip;
				 if ((side1 == 0)&& (interX >= x3)) {
					 output[0][outCount] = interX;
					 output[1][outCount++] = points[1][p];
				 }
			 }			 
			 // Both ends are outside on opposite sides, so the segment crosses both limits and
			 // adds two points in the order it meets them.
			 if ((side1 != side2) && (side1!=0) && (side2 != 0 )) {			 
				 double slope1 = (points[0][p] - points[0][p-1])/ (points[1][p] - points[1][p-1]);				 
				 double x31 = points[0][p-1] + slope1* (limA - points[1][p-1]);
				 double x32 = points[0][p-1] + slope1* (limB - points[1][p-1]);
				 if (side1 == 2) {
					 output[0][outCount] = x32;
					 output[1][outCount++] = limB;
					 output[0][outCount] = x31;
					 output[1][outCount++] = limA;						 
				 }
				 else {
					 output[0][outCount] = x31;
					 output[1][outCount++] = limA;						 
					 output[0][outCount] = x32;
					 output[1][outCount++] = limB;
				 }
			 }
			 side2 = side1;
		}
		// Copies only the filled part, so callers get exactly outCount points.
		double[][] output2 = new double[2][outCount];
		for (int p=0; p<outCount; p++) {
			output2[0][p] = output[0][p];
			output2[1][p] = output[1][p];			 
		}
		return output2;
	}
	
	/** 
	 * Paints one series on the canvas. Should be used internally only. 
	 */	 
	public void paintSeries(Graphics g, DataSeries PlotData, int seriesIndex) { 
		int i=0;
		// top splits headSize into one depth slice per series.
		int top = series.size();
		if (requiredMode != ChartCanvas.getAxisCount()) return; //aktuální strategie neodpovídá režimu osy
		// Marker shapes are rebuilt on every paint so hit testing sees only the current positions.
		PlotData.pointShapes.removeAllElements();
		  int p =0;	
		  if (PlotData instanceof PlotSeries ) {
			  PlotSeries p1 = (PlotSeries) PlotData;			  
				int pSize = p1.size();			
				int startX = 0, startY = 0, endX =0, endY=0, lastBar = -1, prevBar = -1;
				int spaces = 0;			  			  
				
				StrokeStyle localStroke =barStyle;
				int labelXOffset = headSize/top;
				// Example: headSize 30 and three series give depth 10; series 0 shifts 20 pixels
				// right and up, series 2 shifts 0.
				int sectionOffset = (labelXOffset*(top-(seriesIndex+1)));
				// sectionOffset is already fixed, so the gap narrows each ribbon without moving
				// series. It is subtracted only when smaller than the depth, so gapWidth 4 makes
				// depth 6.
				if (gapWidth < labelXOffset) labelXOffset -= gapWidth;
				ShapeFill dataColor = new ShapeFill(p1.lineStyle.color);
				ShapeFill highlightColor = new ShapeFill(dataColor.color.darker());
				if (localStroke == null) localStroke = new StrokeStyle(0.2f, dataColor.color.brighter(), 1);
				ShapeFill headFill = new ShapeFill(dataColor.color.darker().darker());
				Axis vAxis = super.yAxis;
				// Series with enabled set are measured against the second axis when one exists.
				if ((PlotData.enabled) && (super.y2Axis != null)) vAxis = super.y2Axis;
				double [][]data = new double[2][pSize];
				boolean []badPoint = new boolean[pSize];
				for (int dataMode = 0; dataMode < 3; dataMode++) { 					
					data = new double[2][pSize];
					// The fill area is drawn only in pass 1 and only with at least two points.
					if ((p1.fillArea != null)&&(pSize>1)&&(dataMode==1)) {
						// The outline repeats the first and last x at vAxis.maxValue to close the
						// area; a null y counts as 0.
						double [][]tempPoints = new double[2][pSize+2];						
						double value1 = 0.0;
						for (p=0; p<pSize; p++) {
							// x and non-null y values must be Double, or the cast throws
							// ClassCastException.
							value1 = (Double) p1.getX(p);
							double value2=0.0;
							if (p1.getY(p) == null) value2 = 0.0;
							else value2 = (Double) p1.getY(p);
							if (p==0) {
								tempPoints[0][0] = value1;
								tempPoints[1][0] = vAxis.maxValue;
							}
							tempPoints[0][p+1] = value1;
							tempPoints[1][p+1] = value2;
						}
						tempPoints[0][pSize+1] = value1;
						tempPoints[1][pSize+1] = vAxis.maxValue;
						if (clipValues == true) tempPoints = clipPolyline(tempPoints, vAxis.minValue, vAxis.maxValue);
						
						int[][] tempIntPoints = new int[2][tempPoints[0].length];
						for (p=0; p<tempIntPoints[0].length; p++) {
							// Adding sectionOffset moves right, and subtracting it from pixel y
							// moves up.
							tempIntPoints[0][p] = xAxis.valueToPixel(tempPoints[0][p]) + sectionOffset;
							tempIntPoints[1][p] = vAxis.valueToPixel(tempPoints[1][p]) - sectionOffset;
						}	
						highlightColor.paintPolygon(g, tempIntPoints[0], tempIntPoints[1], tempIntPoints[0].length);
						int q[] = new int[4];
						int r[] = new int[4];
						// The head quad pushes the last outline edge back by the ribbon depth.
						q[0] = tempIntPoints[0][tempIntPoints[0].length-1];
						r[0] = tempIntPoints[1][tempIntPoints[0].length-1];			
						q[1] = tempIntPoints[0][tempIntPoints[0].length-1] + labelXOffset;
						r[1] = tempIntPoints[1][tempIntPoints[0].length-1] - labelXOffset;
						q[2] = tempIntPoints[0][tempIntPoints[0].length-2] + labelXOffset;
						r[2] = tempIntPoints[1][tempIntPoints[0].length-2] - labelXOffset;
						q[3] = tempIntPoints[0][tempIntPoints[0].length-2];
						r[3] = tempIntPoints[1][tempIntPoints[0].length-2];
						headFill.paintPolygon(g, q, r, 4);
					}
	for (i=0; i<pSize; i++) {		  
		double x = (Double) p1.getX(i);
		double y=0;
		boolean missingData = false;	
		if (p1.getY(i) == null) {
			missingData = true;
		}
		else 
			y = (Double) p1.getY(i);
		// With a fill area, a null y is drawn as 0 instead of being skipped.
		if (p1.fillArea != null) 
			missingData = false;
		badPoint[i] = missingData;
		int z = super.xAxis.valueToPixel(x);
		int z1 = vAxis.valueToPixel(y);
		if ((p1.lineStyle != null) &&((dataMode == 0) ||(dataMode ==1))) {
			data[0][i] = x;
			data[1][i] = y;
		}
				
		if ((p1.showPoints) && (dataMode == 1) && (!missingData))
			if (!((y > vAxis.minValue) || (y < vAxis.maxValue)))				
				 {
					// draw point
					g.setColor(p1.pointColor);
					// A 6x6 square centered on the point, or the image offset by 4; the matching
					// square is stored in pointShapes.
					if (p1.pointImage == null) g.fillRect(z-3, z1-3, 6, 6);
					else
						g.drawImage (p1.pointImage, z-4, z1-4, null);
				    Polygon r = new Polygon();
			    	r.addPoint(z-3, z1-3);
			    	r.addPoint(z-3, z1+3);
			    	r.addPoint(z+3, z1+3);
			    	r.addPoint(z+3, z1-3);
			    	PlotData.pointShapes.addElement(r);
				}	
		if (p1.labelFont != null) 
			if ((dataMode == 2) &&(!missingData)) {
				if (!((y > vAxis.minValue) || (y < vAxis.maxValue))) 		
				{						
				g.setColor(p1.labelColor);
				g.setFont(p1.labelFont);
				Double yClone = new Double(y);
				String number = p1.formatValue(yClone);
				// Whole numbers print without decimals, so 3.0 prints as 3; labels[i] replaces
				// either form when present.
				if (y == (int)y) number = (new Integer((int)y)).toString();
				if (p1.labels != null) 
					if (p1.labels.length > i) {
						number = p1.labels[i];
					}
				// The label sits past the back edge, shifted by sectionOffset plus depth and then
				// 4 pixels right and up.
				g.drawString(number, z + 4 + sectionOffset + labelXOffset, z1 - 4 - sectionOffset - labelXOffset);
			}
		}
	}	
	if ((dataMode == 0) ||(dataMode ==1))
		if (p1.lineStyle != null) {
			// Clipping can change the point count, so badPoint, indexed by original point, is not
			// consulted when clipValues is set.
			if (clipValues == true) data = clipPolyline(data, vAxis.minValue, vAxis.maxValue);
			int[][] intData = new int[2][data[0].length];
			for (p=0; p<data[0].length; p++) {
				boolean draw = true;
				// Without clipping, missing points stay at pixel 0 and every segment touching them
				// is skipped below.
				if (!clipValues) if (badPoint[p]) draw = false;
				if (draw) {
					intData[0][p] = xAxis.valueToPixel(data[0][p]);
					intData[1][p] = vAxis.valueToPixel(data[1][p]);
				}
				}
			ShapeFill currentFill = dataColor;
			// Each pair of points makes a quad: corners 0 and 1 are the front edge, and corners 2
			// and 3 are the same edge pushed back by the depth.
			for (p=1; p<data[0].length; p++) {
				boolean draw = true;
				if (!clipValues) if ((badPoint[p] ) || (badPoint[p-1])) draw = false;
				if (draw) {
					boolean drawLine = true;	
					// After clipping, a segment lying along a limit (both ends at min or both at
					// max) is not drawn.
					if (clipValues) { 
						if (data[1][p-1] == vAxis.minValue)
							if (data[1][p] == vAxis.minValue) drawLine = false;
						if (data[1][p-1] == vAxis.maxValue)
							if (data[1][p] == vAxis.maxValue) drawLine = false;
					}
					if (drawLine) {
							int q[] = new int[4];
							int r[] = new int[4];
							q[0] = intData[0][p-1] + sectionOffset;
							r[0] = intData[1][p-1] - sectionOffset;			
							q[1] = intData[0][p] + sectionOffset;
							r[1] = intData[1][p] - sectionOffset;
							q[3] = intData[0][p-1] + sectionOffset + labelXOffset;
							r[3] = intData[1][p-1] - sectionOffset - labelXOffset;
							q[2] = intData[0][p] + sectionOffset + labelXOffset;
							r[2] = intData[1][p] - sectionOffset - labelXOffset;
							dataColor = currentFill;
							boolean needLine = false;
							// Pixel steepness |dy/dx|; a vertical segment gives an infinite or NaN
							// double rather than an exception.
							double gradient = Math.abs((double)(r[0]-r[1])/(double)(q[1]-q[0]));
							if ((dataMode == 0)&& (needLine)) localStroke.drawColoredLine(g, q[2], r[2], q[3], r[3]);
							// A segment rising on screen and steeper than 45 degrees gets the
							// darker face and loses its side edge in pass 1. Example: (0,50) to
							// (10,30) gives gradient 2.
							if  ((r[0]>=r[1]) && (gradient>1)){
								dataColor = highlightColor;
								needLine = true;
							}
							// Pass 0 fills the face, then the back edge; pass 1 draws the front
							// edge and the side edge.
							if (dataMode == 0) dataColor.paintPolygon(g, q, r, 4);
							if (dataMode == 0) localStroke.drawColoredLine(g, q[2], r[2], q[3], r[3]);						
							if (dataMode == 1) localStroke.drawColoredLine(g, q[0], r[0], q[1], r[1]);
							if (dataMode == 1) if (!needLine) localStroke.drawColoredLine(g, q[3], r[3], q[0], r[0]);							
					}					
				}
				// Restores the series color for the next segment.
				dataColor = currentFill;
			}			
		}
	}
   }
}	
}
