package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

// A bar/histogram chart
public class HistogramChart extends Chart
	{
	// Properties
	public boolean verticalBars = true; // Vertical or horizontal bars
	public int barWidth = 0; // 0 means automatic
	public int fixedBarWidth = -1; // FOR -USE- BY -CHART-
	public int barGap = 0; // Gap between bars in series
	public double spacingRatio = 0.1; // Proportion of category range to allocate to spacing between bars
	public boolean stacked = false; // Is this a stacked histogram?
	public boolean showValues = true; // Label stacked bars with their cumulative value?
	public boolean labelsRelative = false; // Should labels be offset by the "baseline" value?
	public double baseline = 0.0; // The zero value to which histograms are drawn
	public boolean ignoreLaterStacks = false; // Don't add the values of later series when stacked?
	public boolean anchorAtStart = false; // Are histograms anchored at the start of each category?
	public int[] labelYs = null; // Last painted vertical position of label for each bar
	
	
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
		int j, category, count, barX, b, barXOffset, categoryPixel, xPixel, yPixel, barEnd, labelOffset, labelY;
		new StrokeStyle (0.2f, Color.black, 1);
		StrokeStyle white = new StrokeStyle (0.2f, Color.white, 1);
		StrokeStyle gray = new StrokeStyle (0.2f, Color.darkGray, 1);
		StrokeStyle outline, highlight;
		ShapeFill f;
		// index is reset to 0 below, so originalIndex keeps the real series position for stacking
		// and label placement.
		int categoryCount = series.size(), originalIndex = index;
		double xValue, yValue, base, tmp;
		Axis shiftAxis, measureAxis;
		boolean negative;
		int[] x, y, rx, ry;

		// Stacked bars and relative labels use one bar per category
		if (stacked || labelsRelative)
			{
			categoryCount = 1;
			index = 0;
			// This overwrites the barGap field itself, so it stays 0 on later paints.
			barGap = 0;
			}
		
		// Find the axis along which the series are to be offset
		if (verticalBars) shiftAxis = xAxis;
		else
			{
			shiftAxis = yAxis;
			if (s.enabled && y2Axis != null) shiftAxis = y2Axis;
			}

		// Clear stored shapes
		s.pointShapes.removeAllElements ();
		if (s instanceof BarItem)
			{
			a = (BarItem)s;

			// Start a new set of label positions...
			if (originalIndex == 0)
				{
				// Label positions restart with the first series and are sized by its value count.
				// Later use checks the length.
				labelYs = new int[s.size()];
				}

			// Compute within-category offsets etc. etc.
			barX = shiftAxis.valueToPixel (shiftAxis.maxValue+1) - shiftAxis.valueToPixel (shiftAxis.maxValue);
			if (barX < 0)
				{
				barX *= -1;
				}
			if (fixedBarWidth == -1) fixedBarWidth = barWidth;
			barWidth = fixedBarWidth;
			// For example, with barX=100, spacingRatio 0.1, 2 bars and no gap: (int)90/2 = 45.
			if (barWidth == 0) barWidth = (int)(barX * (1-spacingRatio))/categoryCount - barGap;
			b = (barX - (barWidth+barGap) * categoryCount) / 2;
			if (b < 0) b = 0;
			// Stacked and relative modes place every series at slot 0, so the bars overlap.
			barXOffset = (barWidth + barGap) * index + b - barX/2;
			if (!verticalBars) barXOffset *= -1;

			// For each category...
			count = a.size();

			// Find the axis along which measurements are to be taken
			measureAxis = yAxis;
			if (s.enabled && y2Axis != null) measureAxis = y2Axis;

			// Bar and bounding box coordinates
			x = new int[4];
			y = new int[4];
			rx = new int[4];
			ry = new int[4];

			// Draw all of its pillars...
			for (category = 0; category < count; category++)
				{
				// Read x value and y value
				xValue = ((Double)(a.getX(category))).doubleValue();
				yValue = ((Double)(a.getY(category))).doubleValue();

				// If stacked, add the values of the later series
				if (stacked && !ignoreLaterStacks)
					{
					// Each stacked bar covers its own value plus every later series, and is drawn
					// from the base. For example, values 2, 3, 4 give heights 9, 7 and 4. Later
					// series paint over earlier ones and leave each earlier top visible. Later
					// series must have a value at this category.
					for (j = originalIndex+1; j < series.size(); j++)
						{
						yValue += ((Double)(((BarItem)(series.elementAt (j))).getY (category))).doubleValue();
						}
					}

				// Position of the category
				categoryPixel = shiftAxis.valueToPixel (xValue+1);
				if (anchorAtStart) categoryPixel = shiftAxis.valueToPixel (xValue);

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

				// Compute baseline value for this particular bar
				base = baseline;
				// A per-category offset replaces the shared baseline.
				if (a.offsets.size() > category)
					{
					base = ((Double)(a.offsets.elementAt(category))).doubleValue();
					}

				// Determine shape to be painted for this bar
				// (can be modified by property of dataset)
				f = a.fill;
				negative = false;

				// Set up bar geometry
				if (verticalBars)
					{
					barEnd = yPixel;
					// Start at top-left and go clockwise
					x[0] = categoryPixel+barXOffset;
					y[0] = measureAxis.valueToPixel (base);
					x[1] = categoryPixel+barXOffset+barWidth;
					y[1] = measureAxis.valueToPixel (base);
					x[2] = categoryPixel+barXOffset+barWidth;
					y[2] = barEnd;
					x[3] = categoryPixel+barXOffset;
					y[3] = barEnd;
					// If the value is negative...
					if (yValue < 0)
						{
						// Paint in different color
						if (a.negativeFill != null) f = a.negativeFill;
						negative = true;
						}
					}
				else
					{
					barEnd = xPixel;
					// Start at top-left and go anticlockwise
					y[0] = categoryPixel+barXOffset;
					x[0] = xAxis.valueToPixel (base);
					y[3] = categoryPixel+barXOffset-barWidth;
					x[3] = xAxis.valueToPixel (base);
					y[2] = categoryPixel+barXOffset-barWidth;
					x[2] = barEnd;
					y[1] = categoryPixel+barXOffset;
					x[1] = barEnd;
					// If the value is negative...
					if (xValue < 0)
						{
						// Paint in different color
						if (a.negativeFill != null) f = a.negativeFill;
						negative = true;
						}
					}
				// Per-bar fills override the others
				if (a.fills != null && a.fills.length > category)
					{
					f = a.fills[category];
					}

				// Save position
				Polygon pointShape = new Polygon ();
				pointShape.addPoint (x[0], y[0]);
				pointShape.addPoint (x[1], y[1]);
				pointShape.addPoint (x[2], y[2]);
				pointShape.addPoint (x[3], y[3]);
				s.pointShapes.addElement (pointShape);

				// Layer paint
				f.paintPolygon (grafix, x, y, 4);

				// Decide on line colours
				outline = gray;
				highlight = white;
				if (a.outline != null) outline = a.outline;
				if (a.highlight != null) highlight = a.highlight;
				if (negative && a.negativeHighlight != null)
					{
					highlight = a.negativeHighlight;
					}
				if (negative && a.negativeOutline != null)
					{
					outline = a.negativeOutline;
					}

				// Draw the bar's outline(s)
				if (outline != null && a.shadowMode == 0)
					{
					outline.drawPolygon (grafix, x, y, 4);
					}

				// Compute bounding box
				computeBounds (x, y, rx, ry);

				// Highlight on top and left, outline on bottom and right
				if (a.shadowMode == 2)
					{
					if (highlight != null)
						{
						highlight.drawColoredLine (grafix, rx[2], ry[2], rx[3], ry[3]);
						highlight.drawColoredLine (grafix, rx[3], ry[3], rx[0], ry[0]);
						}
					if (outline != null)
						{
						outline.drawColoredLine (grafix, rx[0], ry[0], rx[1], ry[1]);
						outline.drawColoredLine (grafix, rx[1], ry[1], rx[2], ry[2]);
						}
					}
				
				// Highlight on bottom and right, outline on top and left
				if (a.shadowMode == 1)
					{
					if (outline != null)
						{
						highlight.drawColoredLine (grafix, rx[0], ry[0], rx[1], ry[1]);
						highlight.drawColoredLine (grafix, rx[1], ry[1], rx[2], ry[2]);
						}
					if (highlight != null)
						{
						outline.drawColoredLine (grafix, rx[2], ry[2], rx[3], ry[3]);
						outline.drawColoredLine (grafix, rx[3], ry[3], rx[0], ry[0]);
						}
					}
				
				// Print value
				if (a.labelFont != null)
					{
					grafix.setColor (a.labelColor);
					grafix.setFont (a.labelFont);
					if (verticalBars)
						{
						// Compute contents of label
						if (!showValues) yValue = ((Double)(a.getY(category))).doubleValue();
						String l = a.formatValue (new Double (yValue));
						if (yValue == (int)yValue) l = (new Integer ((int)yValue)).toString();
						// Zero segments of a stack get no label, so nothing is drawn over the
						// segment below.
						if (stacked && ((Double)(a.getY(category))).doubleValue() == 0) l = "";
						if (a.labels != null && a.labels.length > category)
							{
							l = a.labels[category];
							}
						labelOffset = (barWidth - (grafix.getFontMetrics()).stringWidth (l))/2;
						if (labelOffset < 0) labelOffset = 0;

						// Where is label placed?
						if (!negative)
							{
							// Better not paint label too close to previous piece of same histogram
							labelY = barEnd-4;
							if (labelYs.length > category && stacked)
								{
								// A later series' label that would land within one font height of
								// the previous label is pushed down. For example, a previous y of
								// 100, height 12 and a new y of 105 give 105-12 = 93 < 100, so the
								// label moves to 112.
								if (originalIndex > 0 && labelY-(grafix.getFontMetrics()).getHeight() < labelYs[category])
									{
									labelY = labelYs[category] + (grafix.getFontMetrics()).getHeight();
									}
								// Only non-empty labels record a position, so hidden zero labels
								// do not push later ones.
								if (l.trim().length() > 0) labelYs[category] = labelY;
								}
							grafix.drawString (l, categoryPixel+barXOffset+labelOffset, labelY);
							}
						else
							{
							grafix.drawString (l, categoryPixel+barXOffset+labelOffset, barEnd+4+(grafix.getFontMetrics()).getHeight());
							}
						}
					else
						{
						labelOffset = (Math.abs(barWidth) - (grafix.getFontMetrics()).getHeight())/2;
						// Compute contents of label
						if (!showValues) xValue = ((Double)(a.getY(category))).doubleValue();
						String l = a.formatValue (new Double (xValue));
						if (labelsRelative)
							{
							l = a.formatValue (new Double (xValue - base));
							if (xValue - base == (int)(xValue - base)) l = (new Integer ((int)(xValue - base))).toString();
							}
						else if (xValue == (int)xValue) l = (new Integer ((int)xValue)).toString();
						if (stacked && ((Double)(a.getY(category))).doubleValue() == 0) l = "";
						if (a.labels != null && a.labels.length > category)
							{
							l = a.labels[category];
							}
						if (labelOffset < 0) labelOffset = 0;

						// Where is label placed?
						if (labelsRelative)
							{
							grafix.drawString (l, barEnd-4-(grafix.getFontMetrics()).stringWidth (l), categoryPixel-barXOffset-4);
							}
						else if (!negative)
							{
							grafix.drawString (l, barEnd+4, categoryPixel+barXOffset-labelOffset);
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

	
	
	// Add a series - ensure it gets drawn using the correct axis
	public void addSeries (DataSeries s)
		{
		Axis a = yAxis;
		double d;
		if (s.enabled && y2Axis != null) a = y2Axis;
		if (ChartCanvas.getAxisCount() != 1 && s.size() > 8) return;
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
