/*
 * Draws line and scatter series: an optional filled area, a line, markers, drop lines, error bars
 * or bubbles, and value labels. paintSeries converts data to pixels through the X axis and the
 * series' chosen Y axis, and can first pass point lists through clipSeries so lines and fills stop
 * at the Y bounds. Points whose Y is null are treated as gaps that break the line and get no
 * marker, unless the series is filled. Each marker's outline is stored in the series' polygons
 * list, so that list reflects only the most recent paint.
 */
package unnamed;

import java.awt.Graphics;
import java.awt.Polygon;

public class SeriesPlot extends Chart
{

	public boolean hideZeroLabels = false;
	/**
	 * When set, point lists are clipped to the Y range before drawing, and Chart.putSeries stops
	 * widening the Y axes.
	 */
	public boolean clipToRange = false;
	/**
	 * endpoints[0] holds X pixels and endpoints[1] Y pixels of the first and last vertex of the
	 * most recent filled outline.
	 */
	public int[][] endpoints = new int[2][2];

	/**
	 * Only for error-bar series: 1 adds side ticks at the Y value and mid value, 2 draws a colored
	 * box between them.
	 */
	public int barMode = 0;
	public int markerSize = 6;

	/**
	 * Returns a new [x][y] list in which each point is classed as inside (0), below yBounceMin (1)
	 * or above yBounceMax (2). Inside points are kept, and wherever a segment crosses a bound the
	 * crossing point is added, found by linear interpolation of X. Outside runs are dropped. The
	 * scratch buffer of twice the input length is enough because each step adds at most two
	 * points.
	 */
	public double[][] clipSeries (double serie[][], double yBounceMax, double yBounceMin) {
		double scanSerie[][] = new double[2][serie[0].length*2];
		int scanCnt = 0;

		// clip state of the first point
		int clipLast = 0;
		// An empty list is returned as is.
		if (serie[0].length == 0) return serie;
		if (serie[1][0] < yBounceMin)
			clipLast = 1;
		if (serie[1][0] > yBounceMax)
			clipLast = 2;
		if (clipLast == 0) {
			scanSerie[0][scanCnt] = serie[0][0];
			scanSerie[1][scanCnt] = serie[1][0];
			scanCnt++;
		}

		for (int x = 1; x < serie[0].length; x++) {
			int clipNow = 0;
			if (serie[1][x] < yBounceMin)
				clipNow = 1;
			if (serie[1][x] > yBounceMax)
				clipNow = 2;

			if (clipNow == 0 && clipLast == 0) {
				scanSerie[0][scanCnt] = serie[0][x];
				scanSerie[1][scanCnt] = serie[1][x];
				scanCnt++;
			}

			// Example: (0,5) then (10,15) with max 10 gives gradient 1 and adds (5,10); if the
			// second point is the inside one it is added as well.
			if (clipNow != clipLast && (clipNow == 0 || clipLast == 0)) {
				double bounce = yBounceMin;
				if (clipNow == 2 || clipLast == 2) bounce = yBounceMax;

				double gradient = (serie[0][x] - serie[0][x-1]) / (serie[1][x] - serie[1][x-1]);
				double bouncePos = serie[0][x-1] + (gradient * (bounce - serie[1][x-1]));
				double here = serie[0][x];

				// Keeps the output in ascending X order whether the crossing lies before or after
				// the current point.
				if (clipNow == 0 && here < bouncePos) {
					scanSerie[0][scanCnt] = here;
					scanSerie[1][scanCnt] = serie[1][x];
					scanCnt++;
				}

				scanSerie[0][scanCnt] = bouncePos;
				scanSerie[1][scanCnt] = bounce;
				scanCnt++;

				if (clipNow == 0 && here >= bouncePos) {
					scanSerie[0][scanCnt] = here;
					scanSerie[1][scanCnt] = serie[1][x];
					scanCnt++;
				}
			}

			// A segment jumping straight from below to above (or back) adds both crossings, lower
			// bound first when rising.
			if (clipNow != clipLast && clipNow != 0 && clipLast != 0) {
				double gradient = (serie[0][x] - serie[0][x-1]) / (serie[1][x] - serie[1][x-1]);
				double bouncePos1 = serie[0][x-1] + (gradient * (yBounceMax - serie[1][x-1]));
				double bouncePos2 = serie[0][x-1] + (gradient * (yBounceMin - serie[1][x-1]));

				if (clipNow == 2) {
					scanSerie[0][scanCnt] = bouncePos2;
					scanSerie[1][scanCnt] = yBounceMin;
					scanCnt++;
					scanSerie[0][scanCnt] = bouncePos1;
					scanSerie[1][scanCnt] = yBounceMax;
					scanCnt++;
				} else {
					scanSerie[0][scanCnt] = bouncePos1;
					scanSerie[1][scanCnt] = yBounceMax;
					scanCnt++;
					scanSerie[0][scanCnt] = bouncePos2;
					scanSerie[1][scanCnt] = yBounceMin;
					scanCnt++;
				}
			}

			clipLast = clipNow;
		}

		// Trims the buffer to the points actually written.
		double outSerie[][] = new double[2][scanCnt];
		for (int i = 0; i< scanCnt; i++) {
			outSerie[0][i] = scanSerie[0][i];
			outSerie[1][i] = scanSerie[1][i];
		}
		return outSerie;
	}

	public void paintSeries(Graphics g, DataSeries _dserie, int seriesIndex)
	{
		// Cleared so the marker outlines match only this paint.
		_dserie.polygons.removeAllElements();

		if (!(_dserie instanceof PlotSeries)) return;
		PlotSeries serie = (PlotSeries)_dserie;

		int count = serie.size();
		int lastX = 0, lastY = 0, endX = 0, endY = 0;
		int x=-1, y=-1;
		Axis yAxis = super.yAxis;
		if (_dserie.useSecondAxis && super.y2Axis!=null) yAxis = super.y2Axis;

		// Draw filled area
		if (serie.fill != null && count > 1)
		{
			double points[][] = new double[2][count + 2];
			double dx=0;

			for (int i=0; i < count; i++)
			{
				dx = ((Double)serie.getX(i)).doubleValue();
				double dy;
				if (serie.getY(i) == null) dy = 0; else
					dy = ((Double)serie.getY(i)).doubleValue();
				if (i==0) {
					points[0][0] = dx;
					points[1][0] = yAxis.min;
				}

				points[0][i+1] = dx;
				points[1][i+1] = dy;
			}
			points[0][count+1] = dx;
			points[1][count+1] = yAxis.min;

			if (clipToRange) {
				points = clipSeries(points, yAxis.max, yAxis.min);
			}

			int[][] pixels = new int[2][points[0].length];
			for (int i = 0; i< points[0].length; i++) {
				pixels[0][i] = super.xAxis.toPixel(points[0][i]);
				pixels[1][i] = yAxis.toPixel(points[1][i]);
			}
			// remember the first and last pixel of the filled outline
			endpoints[0][0] = pixels[0][0];
			endpoints[1][0] = pixels[1][0];
			endpoints[0][1] = pixels[0][pixels[0].length - 1];
			endpoints[1][1] = pixels[1][pixels[0].length - 1];

			// With a nonzero lineMode the fill polygon is computed but not painted here.
			if (serie.lineMode == 0) serie.fill.paintPolygon(g, pixels[0], pixels[1], pixels[0].length);
		}

		// Collect line points and draw markers, error bars and labels
		double points[][] = new double[2][count];
		// scan[i] is true where point i is a gap (null Y) in an unfilled series.
		boolean scan[] = new boolean[count];

		// Pass 0 collects line points, draws error bars and then the line; pass 1 draws drop
		// lines, markers and labels on top.
		for (int lines=0; lines < 2; lines++) {
			for (int i=0; i < count; i++) {
				double dx = ((Double)serie.getX(i)).doubleValue();
				boolean draw = false;
				double dy = 0;
				if (serie.getY(i) == null) {
					draw=true;
				} else {
					dy = ((Double)serie.getY(i)).doubleValue();
				}

				// A filled series has no gaps; its null points sit at 0.
				if (serie.fill != null) {
					draw = false;
				}

				lastX = super.xAxis.toPixel(dx);
				lastY = yAxis.toPixel(dy);

				scan[i] = draw;
				if (serie.lineStyle != null && lines == 0) {
					points[0][i] = dx;
					points[1][i] = dy;
				}

				if (serie.dropStyle != null && lines == 1) {
					serie.dropStyle.drawDashedLine(g, lastX, yAxis.toPixel(yAxis.min), lastX, lastY);
				}

				// Error bar from high to low at the point's X, with 3-pixel caps on each end when
				// capped.
				if (serie instanceof ErrorBarSeries && lines == 0 && !((ErrorBarSeries)serie).bubbleMode && draw == false) {
					ErrorBarSeries bar = (ErrorBarSeries) serie;
					double h = ((Double)bar.highs.elementAt(i)).doubleValue();
					double l = ((Double)bar.lows.elementAt(i)).doubleValue();
					int plotH = yAxis.toPixel(h);
					int plotL = yAxis.toPixel(l);
					bar.errorStyle.drawColoredLine(g, lastX, plotH, lastX, plotL);
					if (bar.capped) bar.errorStyle.drawColoredLine(g, lastX - 3, plotH, lastX + 3, plotH);
					if (bar.capped) bar.errorStyle.drawColoredLine(g, lastX - 3, plotL, lastX + 3, plotL);

					// A left tick at the Y value and a right tick at the mid value; lastY is moved
					// to the mid value.
					if (barMode == 1) {
						int plotY = yAxis.toPixel(((Double)bar.getY(i)).doubleValue());
						bar.errorStyle.drawColoredLine(g, lastX - bar.capWidth, plotY, lastX, plotY);
						dy = ((Double)bar.mids.elementAt(i)).doubleValue();
						lastY = yAxis.toPixel(dy);
						bar.errorStyle.drawColoredLine(g, lastX + bar.capWidth, lastY, lastX, lastY);
					}
					if (barMode == 2) {
						int dup = yAxis.toPixel(((Double)bar.getY(i)).doubleValue());
						int ddn = yAxis.toPixel(((Double)bar.mids.elementAt(i)).doubleValue());
						ShapeFill paint = new ShapeFill(bar.lowColor);
						// If the mid value maps to the larger pixel Y the box uses highColor and
						// the two ends are swapped, so ddn is always the smaller pixel.
						if (ddn > dup) {
							paint = new ShapeFill(bar.highColor);
							int interpDup = dup;
							dup = ddn;
							ddn = interpDup;
						}
						paint.paintRect(g, lastX - bar.capWidth/2, ddn, lastX + bar.capWidth/2, dup);
						bar.errorStyle.drawRect(g, lastX + bar.capWidth/2, dup, lastX - bar.capWidth/2, ddn);
					}
				}

				// Markers are drawn only for non-gap points whose Y lies within the axis range.
				if (serie.showMarkers && lines == 1 && !draw && dy <= yAxis.max && dy >= yAxis.min) {
					g.setColor(serie.markerColor);
					Polygon poly = new Polygon();

					if (serie.markerImage == null) {
						g.fillRect(lastX-markerSize/2, lastY-markerSize/2, markerSize, markerSize);
						poly.addPoint(lastX-markerSize/2, lastY-markerSize/2);
						poly.addPoint(lastX-markerSize/2, lastY+markerSize/2);
						poly.addPoint(lastX+markerSize/2, lastY+markerSize/2);
						poly.addPoint(lastX+markerSize/2, lastY-markerSize/2);
					} else {
						// Image markers are offset by a fixed 4 pixels, and their recorded outline
						// uses the image's own size.
						g.drawImage(serie.markerImage, lastX - 4, lastY - 4, null);
						poly.addPoint(lastX - 4, lastY - 4);
						poly.addPoint(lastX - 4, lastY - 4 + serie.markerImage.getHeight(null));
						poly.addPoint(lastX - 4 + serie.markerImage.getWidth(null), lastY - 4 + serie.markerImage.getHeight(null));
						poly.addPoint(lastX - 4 + serie.markerImage.getWidth(null), lastY - 4);
					}

					_dserie.polygons.addElement(poly);
				}

				if (serie instanceof ErrorBarSeries && ((ErrorBarSeries)serie).bubbleMode) {
					if (!draw) {
						g.setColor(serie.markerColor);
						double errVal = 0;
						if (((ErrorBarSeries)serie).lows.size() > i)
							errVal = ((Double)
							((ErrorBarSeries)serie).lows.elementAt(i)).doubleValue();
						// The radius is the pixel distance between the value and the value plus
						// lows[i]; a radius of 0 draws nothing.
						int rad = yAxis.toPixel(errVal + dy) - lastY;
						if (rad < 0) rad = -1*rad;
						if (rad > 0) {
							if (((ErrorBarSeries)serie).filledBubbles)
								g.fillArc(lastX - rad, lastY - rad, rad*2, rad*2, 0, 360);
							else
								g.drawArc(lastX - rad, lastY - rad, rad*2, rad*2, 0, 360);
						}
					}
				}

				if (serie.labelFont != null && lines == 1 && !draw && dy <= yAxis.max && dy >= yAxis.min)
				{
					g.setColor(serie.labelColor);
					g.setFont(serie.labelFont);
					String label = serie.formatLabel(new Double(dy));
					// Whole values print without decimals, e.g. 3.0 becomes "3".
					int iy = (int)dy;
					if (dy == iy) label = (new Integer(iy)).toString();
					if (hideZeroLabels && label.compareTo("0") == 0) label = "";
					// An explicit label for this index replaces the formatted one, even when a
					// zero label was hidden.
					if (_dserie.labels != null && _dserie.labels.length > i)
						label = _dserie.labels[i];
					g.drawString(label, lastX + 4, lastY - 4);
				}
			}
			if (lines == 0 && serie.lineStyle != null) {
				if (clipToRange) {
					points = clipSeries(points, yAxis.max, yAxis.min);
				}

				int[][] pixels = new int[2][points[0].length];
				for (int i = 0; i< points[0].length; i++) {
					boolean draw = false;
					// Gap flags index the unclipped points, so they are only applied when no
					// clipping has happened.
					if (!clipToRange && scan[i])
						draw = true;
					if (!draw) {
						double dx = points[0][i];
						double dy = points[1][i];
						pixels[0][i] = super.xAxis.toPixel(dx);
						pixels[1][i] = yAxis.toPixel(dy);
					}
				}

				if (serie.lineMode != 0) {
					paintLines(g, pixels, serie);
				} else {
					for (int i = 1; i< points[0].length; i++) {
						boolean draw = false;
						// A segment touching a gap is skipped, which leaves a break in the line.
						if (!clipToRange && (scan[i] || scan[i-1])) 
							draw = true;
						if (!draw) {
							boolean crossLine = true;
							// A segment lying along a bound is a clipped-away run outside the
							// range and is not drawn.
							if (clipToRange && points[1][i-1] == yAxis.max && points[1][i] == yAxis.max)
								crossLine = false;
							if (clipToRange && points[1][i-1] == yAxis.min && points[1][i] == yAxis.min)
								crossLine = false;

							if (crossLine)
								serie.lineStyle.drawColoredLine(g, pixels[0][i-1], pixels[1][i-1], pixels[0][i], pixels[1][i]);
						}
					}
				}
			}
		}
	}

	public void paintLines(Graphics g, int[][] pixels, PlotSeries serie) {
	}
}
