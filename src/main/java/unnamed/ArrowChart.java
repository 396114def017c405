package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

// A bar chart whose bars are drawn with a shaded side and a shaded end
public class ArrowChart extends Chart
	{
	// Properties
	public boolean verticalBars = true; // Vertical or horizontal bars
	public int barWidth = 0; // 0 means automatic
	public int fixedBarWidth = -1; // FOR -USE- BY -CHART-
	public int barGap = 0; // Gap between bars in series
	public double spacingRatio = 0.1; // Proportion of category range to allocate to spacing between bars
	public boolean stacked = false; // Is this a stacked histogram?
	public double stackOffset = 0; // Value from which the bars are drawn
	public boolean clipToLimit = false; // Take the size of the shaded side from the chart's head size?
	public boolean showTotals = true; // Show the total value at the top of stacked bars?
	//
	// This field is static, and must be accessed as such
	// (ie. ArrowChart.requiredMode)
	// Series are only painted while it equals ChartCanvas.getAxisCount()
	public static int requiredMode = 1;


	// Compute the rectangle that bounds a quadrilateral
	private void computeBounds (int[] x, int[] y, int[] rx, int[] ry)
		{
		int i, xMin, xMax, yMin, yMax;
		xMin = x[0];
		xMax = x[0];
		yMax = y[0];
		yMin = y[0];
		for (i = 1; i < 4; i++)
			{
			if (x[i] < xMin) xMin = x[i];
			if (y[i] < yMin) yMin = y[i];
			if (x[i] > xMax) xMax = x[i];
			if (y[i] > yMax) yMax = y[i];
			}
		// Corners come out as (xMin,yMax), (xMax,yMax), (xMax,yMin), (xMin,yMin). With pixel y
		// growing downward, that is bottom-left, bottom-right, top-right, top-left. All four
		// arrays must have at least four elements.
		rx[0] = xMin;
		ry[0] = yMax;
		rx[1] = xMax;
		ry[1] = yMax;
		rx[2] = xMax;
		ry[2] = yMin;
		rx[3] = xMin;
		ry[3] = yMin;
		}



	// Paint a series
	public void paintSeries (Graphics grafix, DataSeries s, int index)
		{
		BarItem a;
		int i, j, category, barIndex, count, start, end, step, pass, barX, b, barXOffset, arrowHeadSize;
		int categoryPixel, xPixel, yPixel, barEnd, labelOffset;
		new StrokeStyle (0.2f, Color.black, 1);
		new StrokeStyle (0.2f, Color.white, 1);
		StrokeStyle gray = new StrokeStyle (0.2f, Color.darkGray, 1);
		StrokeStyle black, white;
		ShapeFill f, f2, f3, fn2, fn3;
		// This is the number of bars sharing one category slot. Stacked mode sets it to 1.
		int categoryCount = series.size();
		double xValue, yValue, value, total, tmp, stackBase = stackOffset, posStackOffset, negStackOffset;
		Axis shiftAxis, measureAxis;
		boolean firstSeries = false, negative;
		int[] x, y, rx, ry, xe1, ye1, xe2, ye2;

		// Only paint while the axis count matches
		if (ArrowChart.requiredMode != ChartCanvas.getAxisCount ()) return;

		// Handle this event?
		if (index != 0) return;

		// Is the series even the right sort of data to plot?
		if (!(s instanceof BarItem)) return;

		// Only index 0 gets past the checks above, so this one call paints every series. The
		// category loop runs over the value count of s.
		count = ((BarItem)s).size();
		start = 0;
		end = count;
		step = 1;

		// Pass 0 paints the bars, pass 1 paints their labels
		for (pass = 0; pass < 2; pass++)
			{
			// For each category...
			for (category = start; category != end; category += step)
				{
				posStackOffset = 0;
				negStackOffset = 0;

				// For each series...
				for (i = 0; i < series.size(); i++)
					{
					barIndex = i;
					a = (BarItem)(series.elementAt (i));

					// Clear stored shapes
					if (pass == 0 && category == start) a.pointShapes.removeAllElements ();

					if (a.values.size() > category)
						{
						if (barIndex == 0) firstSeries = true;

						// If set to stacked histogram, only one bar per category is needed
						if (stacked)
							{
							// This overwrites the barGap field itself, so it stays 0 on later
							// paints.
							categoryCount = 1;
							barIndex = 0;
							barGap = 0;
							stackBase = stackOffset;
							}

						// Find the axis along which the series are to be offset
						if (verticalBars) shiftAxis = xAxis;
						else
							{
							shiftAxis = yAxis;
							if (s.enabled && y2Axis != null) shiftAxis = y2Axis;
							}

						// Compute within-category offsets etc. etc.
						barX = shiftAxis.valueToPixel (shiftAxis.maxValue+1) - shiftAxis.valueToPixel (shiftAxis.maxValue);
						if (barX < 0)
							{
							barX *= -1;
							}
						// fixedBarWidth keeps the configured barWidth on first paint, with -1
						// meaning not yet captured. barWidth is overwritten just below, so without
						// this a computed width would be kept after the axis scale changes.
						if (fixedBarWidth == -1) fixedBarWidth = barWidth;
						barWidth = fixedBarWidth;
						// For example, with barX=100, spacingRatio 0.1, 3 bars and barGap 2:
						// (int)90/3 - 2 = 28.
						if (barWidth == 0) barWidth = (int)(barX * (1-spacingRatio))/categoryCount - barGap;
						// This splits the unused width evenly on both sides: (100 - 30*3)/2 = 5.
						b = (barX - (barWidth+barGap) * categoryCount) / 2;
						arrowHeadSize = 0;
						// The shaded side depth comes from headSize when clipToLimit is set,
						// otherwise from half the bar width (28 gives 14). It is capped at
						// headSize when headSize is positive.
						if (clipToLimit) arrowHeadSize = headSize;
						if (arrowHeadSize == 0) arrowHeadSize = barWidth / 2;
						if (arrowHeadSize > headSize && headSize > 0) arrowHeadSize = headSize;
						if (b < 0) b = 0;
						// This is the offset from the category pixel. For example, bar 1 gives
						// 30*1 + 5 - 50 = -15. It is negated for horizontal bars, whose shift axis
						// runs the other way.
						barXOffset = (barWidth + barGap) * barIndex + b - barX/2;
						if (!verticalBars) barXOffset *= -1;

						// Find the axis along which measurements are to be taken
						measureAxis = yAxis;
						if (a.enabled && y2Axis != null) measureAxis = y2Axis;

						// Bar, side, end and bounding box coordinates
						x = new int[4];
						y = new int[4];
						rx = new int[4];
						ry = new int[4];
						xe1 = new int[4];
						ye1 = new int[4];
						xe2 = new int[4];
						ye2 = new int[4];

						// Determine fill to be painted for this bar
						// (can be modified by property of dataset)
						f = a.fill;
						if (a.fills != null && a.fills.length > category)
							{
							f = a.fills[category];
							}

						// Create default shadow colors for this fill
						f2 = new ShapeFill (f.color.darker().darker());
						if (a.negativeFill == null) fn3 = f2;
						else fn3 = new ShapeFill (a.negativeFill.color.darker().darker());
						f3 = new ShapeFill (f.color.darker());
						if (a.negativeFill == null) fn2 = f3;
						else fn2 = new ShapeFill (a.negativeFill.color.darker());

						// Read x value and y value
						xValue = ((Double)(a.getX(category))).doubleValue();
						yValue = ((Double)(a.getY(category))).doubleValue();
						value = yValue;

						// Adjust stuff if stacked: fix y coordinate of bar
						// and adjust stack offset
						if (stacked)
							{
							// Positive value...
							if (value >= 0)
								{
								yValue += posStackOffset;
								stackBase = posStackOffset;
								posStackOffset += value;
								}
							// Negative value...
							if (value < 0)
								{
								yValue += negStackOffset;
								stackBase = negStackOffset;
								negStackOffset += value;
								}
							}

						// Swap x and y values for histogram, if appropriate
						if (!verticalBars)
							{
							tmp = xValue;
							xValue = yValue;
							yValue = tmp;
							}

						// Convert values to pixels
						xPixel = xAxis.valueToPixel (xValue);
						yPixel = measureAxis.valueToPixel (yValue);
						// Category c is placed at the axis value c+1.
						categoryPixel = shiftAxis.valueToPixel (category+1);
						negative = false;

						// Set up bar geometry
						if (verticalBars)
							{
							barEnd = yPixel;
							// Start at top-left and go clockwise
							x[0] = categoryPixel+barXOffset;
							y[0] = measureAxis.valueToPixel (stackBase);
							x[1] = categoryPixel+barXOffset+barWidth;
							y[1] = measureAxis.valueToPixel (stackBase);
							x[2] = categoryPixel+barXOffset+barWidth;
							y[2] = barEnd;
							x[3] = categoryPixel+barXOffset;
							y[3] = barEnd;
							// Cover right side
							xe1[1] = x[1];
							ye1[1] = y[1];
							xe1[2] = x[2];
							ye1[2] = y[2];
							xe1[0] = xe1[1]+arrowHeadSize;
							ye1[0] = ye1[1]-arrowHeadSize;
							xe1[3] = xe1[0];
							ye1[3] = ye1[2]-arrowHeadSize;
							// Cover end
							xe2[2] = x[2];
							ye2[2] = y[2];
							xe2[3] = x[3];
							ye2[3] = y[3];
							xe2[1] = xe1[3];
							ye2[1] = ye1[3];
							xe2[0] = xe2[3]+arrowHeadSize;
							ye2[0] = ye1[3];
							// If the value is negative...
							if (yValue < 0)
								{
								// Paint in different color
								if (a.negativeFill != null)
									{
									f = a.negativeFill;
									f2 = fn3;
									f3 = fn2;
									}
								negative = true;
								// Move the end to the other side
								xe2[2] = x[1];
								ye2[2] = y[1];
								xe2[3] = x[0];
								ye2[3] = y[0];
								xe2[1] = xe1[0];
								ye2[1] = ye1[0];
								xe2[0] = xe2[3]+arrowHeadSize;
								ye2[0] = ye1[0];
								}
							}
						else
							{
							barEnd = xPixel;
							y[0] = categoryPixel+barXOffset;
							x[0] = xAxis.valueToPixel (stackBase);
							y[3] = categoryPixel+barXOffset-barWidth;
							x[3] = xAxis.valueToPixel (stackBase);
							y[2] = categoryPixel+barXOffset-barWidth;
							x[2] = barEnd;
							y[1] = categoryPixel+barXOffset;
							x[1] = barEnd;
							xe1[1] = x[1];
							ye1[1] = y[1];
							xe1[2] = x[2];
							ye1[2] = y[2];
							xe1[0] = xe1[1]+arrowHeadSize;
							ye1[0] = ye1[1]-arrowHeadSize;
							xe1[3] = xe1[0];
							ye1[3] = ye1[2]-arrowHeadSize;
							xe2[2] = x[2];
							ye2[2] = y[2];
							xe2[3] = x[3];
							ye2[3] = y[3];
							xe2[1] = xe1[3];
							ye2[1] = ye1[3];
							xe2[0] = xe2[3]+arrowHeadSize;
							ye2[0] = ye1[3];
							// If the value is negative...
							if (xValue < 0)
								{
								// Paint in different color
								if (a.negativeFill != null)
									{
									f = a.negativeFill;
									f2 = fn3;
									f3 = fn2;
									}
								// Move the side to the other end
								xe1[1] = x[0];
								ye1[1] = y[0];
								xe1[2] = x[3];
								ye1[2] = y[3];
								xe1[0] = xe1[1] + arrowHeadSize;
								ye1[0] = ye1[1]-arrowHeadSize;
								xe1[3] = xe1[0];
								ye1[3] = ye1[2]-arrowHeadSize;
								negative = true;
								}
							}

						// Shapes are stored and painted only in pass 0, so labels drawn in pass 1
						// sit on top of every bar.
						if (pass == 0)
							{
							Polygon pointShape = new Polygon ();
							pointShape.addPoint (x[0], y[0]);
							pointShape.addPoint (x[1], y[1]);
							pointShape.addPoint (x[2], y[2]);
							pointShape.addPoint (x[3], y[3]);
							a.pointShapes.addElement (pointShape);
							f.paintPolygon (grafix, x, y, 4);
							if (!stacked || firstSeries || !verticalBars)
								{
								f3.paintPolygon (grafix, xe2, ye2, 4);
								}
							if (!stacked || firstSeries || verticalBars)
								{
								f2.paintPolygon (grafix, xe1, ye1, 4);
								}

							// Decide on line colours
							black = gray;
							// By default the highlight is a brighter version of the bar's own
							// fill.
							white = new StrokeStyle (0.2f, f.color.brighter(), 1);
							if (a.outline != null) black = a.outline;
							if (a.highlight != null) white = a.highlight;
							if (negative && a.negativeHighlight != null)
								{
								white = a.negativeHighlight;
								}
							if (negative && a.negativeOutline != null)
								{
								black = a.negativeOutline;
								}

							// Draw the bar's outline(s)
							if (black != null && a.shadowMode == 0)
								{
								black.drawPolygon (grafix, x, y, 4);
								black.drawPolygon (grafix, xe1, ye1, 4);
								black.drawPolygon (grafix, xe2, ye2, 4);
								}

							// Compute bounding box
							computeBounds (x, y, rx, ry);

							// Draw bevelled edge on the top and left
							if ((a.shadowMode == 1 || a.shadowMode == 2) && white != null)
								{
								// The bevel follows the top and left edges of the bounding box.
								white.drawColoredLine (grafix, rx[2]-1, ry[2], rx[3], ry[3]);
								white.drawColoredLine (grafix, rx[3], ry[3], rx[0], ry[0]-1);
								}
							}

						// Print value
						if (a.labelFont != null && pass == 1)
							{
							grafix.setColor (a.labelColor);
							grafix.setFont (a.labelFont);
							// When totals are shown, the label of series i is the sum of series
							// 0..i for this category, negative values included.
							total = value;
							// Show totals for stacked histograms?
							if (showTotals && stacked)
								{
								total = 0;
								for (j = i; j >= 0; j--)
									{
									total += ((Double)(((BarItem)(series.elementAt (j))).getY(category))).doubleValue();
									}
								}
							if (verticalBars)
								{
								// Format number
								String l = a.formatValue (new Double (total));
								// Integer-valued numbers print without decimals, so 5.0 gives "5".
								if (total == (int)total) l = (new Integer ((int)total)).toString();
								// Explicit per-category labels replace the number.
								if (a.labels != null && a.labels.length > category)
									{
									l = a.labels[category];
									}
								// This centres the label across the bar, clamped to 0 when the
								// text is wider than the bar.
								labelOffset = (barWidth - (grafix.getFontMetrics()).stringWidth (l))/2;
								if (labelOffset < 0) labelOffset = 0;
								if (!negative)
									{
									// Positive labels sit above the end, shifted by half the arrow
									// head to clear the slanted end.
									grafix.drawString (l, categoryPixel+barXOffset+labelOffset+arrowHeadSize/2, barEnd-arrowHeadSize/2-4);
									}
								else
									{
									grafix.drawString (l, categoryPixel+barXOffset+labelOffset, barEnd+4+(grafix.getFontMetrics()).getHeight());
									}
								}
							else
								{
								// Horizontal labels are centred on the bar using the font height.
								labelOffset = (Math.abs(barWidth) - (grafix.getFontMetrics()).getHeight())/2;
								// Format number
								String l = a.formatValue (new Double (total));
								if (total == (int)total) l = (new Integer ((int)total)).toString();
								if (a.labels != null && a.labels.length > category)
									{
									l = a.labels[category];
									}
								if (labelOffset < 0) labelOffset = 0;
								if (!negative)
									{
									grafix.drawString (l, barEnd+4+arrowHeadSize, categoryPixel+barXOffset-labelOffset);
									}
								else
									{
									grafix.drawString (l, barEnd-4-(grafix.getFontMetrics()).stringWidth (l), categoryPixel+barXOffset-labelOffset);
									}
								}
							}
						}
					}
				}
			}
		}



	// Add a series - ensure it gets drawn using the correct axis
	public void addSeries (DataSeries s)
		{
		Axis a = yAxis;
		double d;
		if (s.enabled && y2Axis != null) a = y2Axis;
		// Series with more than 8 values are rejected unless exactly one axis is in use.
		if (ChartCanvas.getAxisCount() != 1 && s.size() > 8) return;
		// For horizontal bars, the x axis and measure axis ranges are swapped, so super.addSeries
		// works on them in vertical orientation. The swap after it must exactly undo this one.
		if (!verticalBars)
			{
			d = xAxis.minValue;
			xAxis.minValue = a.minValue;
			a.minValue = d;
			d = xAxis.maxValue;
			xAxis.maxValue = a.maxValue;
			a.maxValue = d;
			}
		super.addSeries (s);
		if (!verticalBars)
			{
			d = xAxis.minValue;
			xAxis.minValue = a.minValue;
			a.minValue = d;
			d = xAxis.maxValue;
			xAxis.maxValue = a.maxValue;
			a.maxValue = d;
			}
		}



	}
