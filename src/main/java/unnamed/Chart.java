/*
 * Holds a chart's axes, its list of data series and its background, and keeps the axis ranges wide
 * enough for the data. Callers add series through addSeries or putSeries, which stores the series
 * and then widens xAxis and yAxis (or y2Axis) point by point. Whether the range is padded, snapped
 * to ticks or left alone depends on the runtime subclass and its flags. paintAll then walks the
 * stored series in order and hands each to paintSeries, which subclasses override. For every chart
 * except PieChart, xAxis and yAxis must be set before a series with points is added.
 */
package unnamed;

import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

public class Chart extends PlotArea
{
	// Chart layout parameters
	public int lineWidth = 2;
	public boolean visible = true;

	public Axis xAxis;
	public Axis yAxis;
	public Axis y2Axis;

	public ShapeFill fill = null;
	public Image image;

	/**
	 * Used only to build the six-point arrow outline in paintBackground.
	 */
	public int bodyWidth = 0;
	public int bodyHeight = 0;
	public int headSize = 0;

	// Chart series
	public Vector series = new Vector(0,1);

	public int getLineWidth() { return lineWidth; }
	public boolean isVisible() { return visible; }

	/*
	* Paint the background fill and the centered image of this chart.
	*/
	public void paintBackground(Graphics g, int w, int h, int autoAdjX, int autoAdjY)
	{
		if (fill != null) {
			int arrowPanel = 0;
			if (this instanceof ArrowChart) arrowPanel = 1;
			if (this instanceof ArrowPanel) arrowPanel = 1;

			// Arrow charts and panels get an arrow-shaped fill instead of a rectangle.
			if (arrowPanel != 0) {
				int xList[] = new int[6];
				int yList[] = new int[6];
				// Example with x = y = 0, no adjustment, headSize 10, bodyWidth 100, bodyHeight
				// 50: (0,0), (10,-10), (100,-10), (100,30), (90,40), (0,40).
				xList[0] = super.x + autoAdjX;
				yList[0] = super.y + autoAdjY;
				xList[1] = super.x + autoAdjX + headSize;
				yList[1] = super.y + autoAdjY - headSize;
				xList[2] = super.x + autoAdjX + bodyWidth;
				yList[2] = super.y + autoAdjY - headSize;
				xList[3] = super.x + autoAdjX + bodyWidth;
				yList[3] = super.y + autoAdjY + bodyHeight - headSize - headSize;
				xList[4] = super.x + autoAdjX + bodyWidth - headSize;
				yList[4] = super.y + autoAdjY + bodyHeight - headSize;
				xList[5] = super.x + autoAdjX;
				yList[5] = super.y + autoAdjY + bodyHeight - headSize;
				fill.paintPolygon(g, xList, yList, 6);
			} else {
				// paintRect takes two corners, not a width and height, so the far corner is offset
				// by w and h.
				fill.paintRect(g, super.x, super.y, super.x + w, super.y + h);
			}
		}

		if (image != null) {
			int iWidth = image.getWidth(null);
			int iHeight = image.getHeight(null);

			// AWT reports -1 while an image's size is not yet known; the image is skipped until
			// then.
			if (iWidth > -1 && iHeight > -1) {
				// Center the image in the middle of this area.
				int adjX = (w - iWidth) / 2;
				if (adjX < 0) adjX = 0;
				int adjY = (h - iHeight) / 2;
				if (adjY < 0) adjY = 0;

				g.drawImage(image, adjX + super.x, super.y + adjY, null);
			}
		}
	}

	/*
	* Loop through the chart series, and plot them onto the plot
	* area of this Chart.
	*/
	public void paintAll(Graphics g)
	{
		for (int i=0; i < series.size(); i++)
		{
			paintSeries(g, (DataSeries)series.elementAt(i), i);
		}
	}

	/**
	 * Does nothing here; subclasses such as SeriesPlot supply the drawing.
	 */
	public void paintSeries(Graphics g, DataSeries serie, int seriesIndex)
	{
	}

	/*
	* Add a series to this chart
	*/
	public void addSeries(DataSeries serie)
	{
		// An index of -1 means append at the end.
		putSeries(-1, serie);
	}

	public void putSeries(int index, DataSeries serie)
	{
		// An index past the end is ignored, while -1 always passes this check.
		if (index >= series.size()) return;
		// Outside ChartCanvas mode 1 a series longer than 8 points is refused, and so is any new
		// series once 4 are already stored.
		if (ChartCanvas.getMode() != 1) {
			if (serie.size() > 8) return;
		}
		if (ChartCanvas.getMode() != 1) {
			if (series.size() > 3) return;
		}

		if (index == -1) series.addElement(serie); else
			series.setElementAt(serie, index);

		// Expand axis range to fit the data series.
		boolean clipMode = false;
		boolean stackMode = false;

		if (this instanceof SeriesPlot) {
			clipMode = ((SeriesPlot) this).clipToRange;
		}

		if (this instanceof HistogramChart) {
			if (((HistogramChart) this).stacked && !((HistogramChart)this).outlined)
				stackMode = true;
		}
		if (this instanceof ArrowChart) {
			if (((ArrowChart) this).stacked)
				stackMode = true;
		}

		if (!(this instanceof PieChart)) {
			for (int x=0; x < serie.size(); x++)
			{
				if (serie.getY(x) != null)
				{
					double dx = ((Double)serie.getX(x)).doubleValue();
					double dy = ((Double)serie.getY(x)).doubleValue();

					// In stack mode the axis must fit the stacked total at this index, summed over
					// every stored series including this one, e.g. 3 and 4 give 7.
					if (stackMode) {
						dy = 0;
						for (int scan = 0; scan < series.size(); scan++) {
							DataSeries sc = (DataSeries)series.elementAt(scan);
							if (sc.size() > x && sc.getY(x) != null)
								dy += ((Double)sc.getY(x)).doubleValue();
						}
					}

					// Histogram and arrow charts set max to the value plus one (integer bins use
					// the value itself) instead of snapping to ticks.
					if (dx >= xAxis.max) {
						// Histogram and arrow charts pad the X range by one instead of snapping to ticks.
						if (this instanceof HistogramChart || this instanceof ArrowChart) {
							xAxis.max = dx+1;
							if (this instanceof HistogramChart && ((HistogramChart)this).integerBins) xAxis.max = dx;
						}
						else {
							expandMax(xAxis, dx);
						}
					}

					if (dx < xAxis.min)
						expandMin(xAxis, dx);

					// With clipToRange set the Y axes keep their range and out-of-range points are
					// clipped when painted.
					if (!clipMode) {
						if (serie.useSecondAxis && y2Axis!=null) {
							if (dy > y2Axis.max)
								expandMax(y2Axis, dy);
							if (dy < y2Axis.min)
								expandMin(y2Axis, dy);
						} else {
							if (dy > yAxis.max)
								expandMax(yAxis, dy);
							if (dy < yAxis.min)
								expandMin(yAxis, dy);
						}
					}
				}
			}
		}
	}

	/**
	 * Without snapping the max becomes the value; with snapping it takes the first tick in array
	 * order that is at least the value, and stays unchanged if no tick qualifies or there are
	 * none.
	 */
	private void expandMax (Axis scan, double inVal) {
		if (!scan.snapMax) {
			scan.max = inVal;
			return;
		}
		if (scan.ticks != null && scan.ticks.length > 0) {
			for (int i=0; i < scan.ticks.length; i++) {
				if (scan.ticks[i] >= inVal) {
					scan.max = scan.ticks[i];
					return;
				}
			}
		}
	}

	/**
	 * Mirror of expandMax: with snapping it scans ticks from the end and takes the first one at or
	 * below the value.
	 */
	private void expandMin (Axis scan, double inVal) {
		if (!scan.snapMin) {
			scan.min = inVal;
			return;
		}
		if (scan.ticks != null && scan.ticks.length > 0) {
			for (int i=scan.ticks.length-1; i >= 0; i--) {
				if (scan.ticks[i] <= inVal) {
					scan.min = scan.ticks[i];
					return;
				}
			}
		}
	}
}
