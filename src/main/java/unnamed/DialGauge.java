/*
 * Draws a dial gauge: a filled face sized to the smaller of width and height, optional colored
 * bands, ticks and labels from up to two axes, and one needle per series value drawn out from a
 * hub at the center. paintSeries sizes and centers the dial, clears the hit polygons and hands off
 * to paintSegments. paintSegments stores centerX, centerY and sweepAngle in fields that
 * valueToAngle and paintTicks read afterwards, so those helpers depend on it running first.
 * Optional low and high sub gauges are smaller DialGauges drawn inside this one, and each shows
 * one of the last series values.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.text.DecimalFormat;
import java.util.Vector;

/**
 * DialGauge can display a speedometer-style chart with a variable value pointer.
 */
public class DialGauge extends Chart {

	/**
	 * Hub circle diameter as a percent of the dial size; with 8 and a 300-pixel dial the hub is 24
	 * pixels wide.
	 */
	public int dotPercent = 8;
	/**
	 * Multiplies the smaller of width and height to give the dial size, so 0.5 draws a dial half
	 * as wide, still centered.
	 */
	public double scaleFactor = 1.0;
	public StrokeStyle ringPen = new StrokeStyle(2.0F, Color.black, 1);

	public Vector items = new Vector(10);

	public int innerLabelOffset = 10;
	public int startAngleOffset = -20;
	public int outerLabelRadius = 40;
	public int innerLabelRadius = 5;

	public AxisRenderer axis;

	public AxisRenderer secondAxis;

	public ShapeFill valueArc = new ShapeFill(Color.red);
	public int innerInset = 50;
	public int arcInset = 5;
	/**
	 * Each band is drawn only when its value is greater than zero, so the default -1 turns it off.
	 */
	public double lowValue = -1;
	public ShapeFill highArc = new ShapeFill(Color.green);

	public double highValue = -1;
	/**
	 * Degrees counterclockwise from the positive x axis. The defaults span 220 degrees, and
	 * because 200 exceeds 180 they give a full-circle face.
	 */
	public int startAngle = -20, endAngle = 200;

	public ShapeFill baseArc = new ShapeFill(Color.blue);
	/**
	 * Recomputed on every paintSegments call; a sub gauge keeps its own copies, so drawing one
	 * does not disturb the parent's needle geometry.
	 */
	public int sweepAngle = 0, centerX = 0, centerY = 0;

	public DialGauge lowSubGauge = null;

	public DialGauge highSubGauge = null;

	/**
	 * Set by the parent just before it paints this gauge as a sub gauge, and read to choose which
	 * series value this gauge shows.
	 */
	public DialGauge parentGauge = null;

	/**
	 * Sub gauge size as a percent of this gauge's size.
	 */
	public int subGaugeScale = 30;

	public DialGauge() {
		visible = false;
		lineWidth = 0;
	}

	public void paintSeries(Graphics g, DataSeries seriesData,
			int seriesCount) {
		int x = 0,
		y = 0;
		int theSize = width;
		if (height < theSize)
			theSize = height;
		theSize = (int) (theSize * scaleFactor);
		// Needle and tick angles all come from the axis, so without one only an error message is
		// drawn.
		if (axis == null) {
			g.setColor(Color.red);
			g.drawString("Error: No axis/scale has been defined", 30, 30);
			return;
		}
		x = (width - theSize) / 2;
		y = (height - theSize) / 2;
		// Hit polygons are rebuilt on each paint, so the old ones are dropped before paintSegments
		// adds the new ones.
		seriesData.polygons.removeAllElements();
		paintSegments(g, seriesData, seriesCount, x, y, theSize, false);
	}

	public void paintSegments(Graphics g, DataSeries seriesData,
			int seriesCount, int x, int y, int theSize, boolean isSmall) {
		boolean fullCircle = false;
		// An angle past 180 means the scale wraps below the horizontal, so the face is drawn as a
		// whole circle instead of a half.
		if (startAngle > 180 || endAngle > 180) {
			fullCircle = true;
		}
		if (!(seriesData instanceof HighlightPieDataset)) {
			return;
		}
		HighlightPieDataset dataset = (HighlightPieDataset) seriesData;
		int arcSize = 180;
		if (fullCircle)
			arcSize = 360;
		int radius = theSize / 2;
		// A half dial uses only the top half of its square, so it is pushed down a quarter of the
		// size to center it vertically; a 200-pixel dial moves down 50.
		if (!fullCircle)
			y += theSize / 4;
		centerX = x + super.offsetX + radius;
		centerY = y + super.offsetY + radius;
		sweepAngle = startAngle - endAngle;
		sweepAngle = Math.abs(sweepAngle);
		if (axis != null) {
			// These scale settings are written before any valueToAngle call below reads the scale.
			axis.scale.offset = 0;
			axis.scale.length = 100;
			axis.scale.size = 100;
			axis.scale.clipped = false;
		}
		if (secondAxis != null) {
			secondAxis.scale.offset = 0;
			secondAxis.scale.length = 100;
			secondAxis.scale.size = 100;
			secondAxis.scale.clipped = false;
		}
		baseArc.paintArc(g, x + super.offsetX, y + super.offsetY, theSize,
				theSize, 0, arcSize);
		// The valueArc wedge covers lowValue to the scale maximum, then a smaller baseArc wedge is
		// painted over its middle, leaving only a colored band along the rim.
		if (lowValue > 0 && axis != null) {
			int lowAngle = valueToAngle(axis, lowValue);
			int maxAngle = valueToAngle(axis, axis.scale.max);
			valueArc.paintArc(g, x + super.offsetX + arcInset, y +
					super.offsetY + arcInset, theSize - arcInset * 2,
					theSize - arcInset * 2, lowAngle, maxAngle - lowAngle);
			// With startAngle below endAngle the gap is -5, so the covering wedge starts 5 degrees
			// earlier and runs 10 degrees longer, hiding the band's radial edges.
			int gap = -5;
			if (startAngle > endAngle)
				gap = 5;
			baseArc.paintArc(g, x + super.offsetX + (innerInset + arcInset),
					y + super.offsetY + (innerInset + arcInset), theSize -
							(innerInset + arcInset) * 2, theSize -
							(innerInset + arcInset) * 2, lowAngle + gap,
					maxAngle - lowAngle - gap * 2);
		}
		if (highValue > 0 && axis != null) {
			int highAngle = valueToAngle(axis, highValue);
			int minAngle = valueToAngle(axis, axis.scale.min);
			highArc.paintArc(g, x + super.offsetX + arcInset, y +
					super.offsetY + arcInset, theSize - arcInset * 2,
					theSize - arcInset * 2, minAngle, highAngle - minAngle);
			int gap = -5;
			if (startAngle > endAngle)
				gap = 5;
			baseArc.paintArc(g, x + super.offsetX + (innerInset + arcInset),
					y + super.offsetY + (innerInset + arcInset), theSize -
							(innerInset + arcInset) * 2, theSize -
							(innerInset + arcInset) * 2, minAngle + gap,
					highAngle - minAngle - gap * 2);
		}
		// The second axis is inset by outerLabelRadius and the main axis by innerLabelRadius, so
		// the two scales can sit on different radii.
		if (secondAxis != null)
			paintTicks(g, secondAxis, outerLabelRadius, theSize, startAngleOffset);
		if (axis != null)
			paintTicks(g, axis, innerLabelRadius, theSize, innerLabelOffset);
		if (ringPen != null) {
			ringPen.drawArcStyled(g, x + super.offsetX, y +
					super.offsetY, theSize, theSize, 0, arcSize);
		}
		// Only a half dial gets the straight baseline across its diameter.
		if (!fullCircle && ringPen != null)
			ringPen.drawColoredLine(g, x + super.offsetX, y +
					super.offsetY + (theSize / 2), x + super.offsetX +
							theSize, y + super.offsetY + (theSize / 2));
		// The low sub gauge is centered a quarter of the way down; with theSize 300 and scale 30
		// it is 90 wide at x+105, y+30. Passing isSmall true stops sub gauges from nesting
		// further.
		if (!isSmall && lowSubGauge != null) {
			double subSize = (double) theSize * subGaugeScale / 100;
			int subX = (int) ((x + theSize / 2) - subSize / 2D);
			int subY = (int) ((y + theSize / 4) - subSize / 2D);
			lowSubGauge.offsetX = super.offsetX;
			lowSubGauge.offsetY = super.offsetY;
			lowSubGauge.parentGauge = this;
			lowSubGauge.paintSegments(g, seriesData, seriesCount, subX, subY,
					(int) subSize, true);
		}
		if (!isSmall && highSubGauge != null) {
			double subSize = (double) theSize * subGaugeScale / 100;
			int subX = (int) ((x + theSize / 2) - subSize / 2D);
			int subY = (int) ((y + theSize / 2) + theSize / 4 -
					subSize / 2D);
			highSubGauge.offsetX = super.offsetX;
			highSubGauge.offsetY = super.offsetY;
			highSubGauge.parentGauge = this;
			highSubGauge.paintSegments(g, seriesData, seriesCount, subX, subY,
					(int) subSize, true);
		}
		// the last values of the series belong to the sub gauges
		int subCount = 0;
		// With four values and both sub gauges, this gauge draws indices 0 and 1, the low sub
		// gauge index 2 and the high one index 3.
		int firstIndex = 0;
		if (!isSmall) {
			if (lowSubGauge != null)
				subCount++;
			if (highSubGauge != null)
				subCount++;
		} else {
			firstIndex = ((DataSeries) (dataset)).values.size() - 1;
			if (parentGauge.lowSubGauge == this && parentGauge.highSubGauge != null)
				firstIndex = ((DataSeries) (dataset)).values.size() - 2;
		}
		int endIndex = ((DataSeries) (dataset)).values.size() - subCount;
		int ring = 0;
		for (int index = firstIndex; index < endIndex; index++) {
			ShapeFill fill = null;
			// A value without its own fill falls back to the highlight stroke color.
			if (dataset.fills.size() > index)
				fill = (ShapeFill) dataset.fills.elementAt(index);
			if (fill == null)
				fill = new ShapeFill(dataset.highlightStroke.color);
			StrokeStyle pen = new StrokeStyle(
					dataset.highlightStroke.getWidth
							(), fill.color, dataset
					.highlightStroke.getStyle());
			// Integer division happens before the double conversion: theSize 300 and dotPercent 8
			// give a 24-pixel hub starting 138 in, so it is centered at 150.
			double circleSize = (theSize * dotPercent) / 100;
			double circleStart = (theSize / 2 * (100 - dotPercent)) /
					100;
			fill.paintArc(g, x + ring * 3 + super.offsetX + (int) circleStart,
					y + ring * 3 + super.offsetY + (int) circleStart, (int) circleSize - ring * 6,
					(int) circleSize - ring * 6, 0, 360);
			// On the main gauge each later hub is 6 pixels smaller and shifted 3 pixels, so the
			// hubs nest concentrically.
			if (!isSmall) {
				ring++;
			}
			// The needle's length is explodePercent of the radius, pointing at the value's angle
			// on the main axis.
			double percent = ((Double) dataset.valueAt(index)).doubleValue();
			int angle = valueToAngle(axis, percent);
			Point point = polarPoint(angle, (int) ((double) (theSize / 2) *
					dataset.explodePercent / 100D));
			pen.drawColoredLine(g, centerX + point.x, centerY +
					point.y, centerX, centerY);
			// Only the first value of the main gauge gets a text label, centered just below the
			// hub.
			if (dataset.labelFont != null && index == firstIndex && !isSmall) {
				g.setFont(dataset.labelFont);
				g.setColor(((PieDataset) dataset).labelColor);
				String label = "".concat((String.valueOf(percent)));
				int labelHeight = g.getFontMetrics().getHeight();
				int labelWidth = g.getFontMetrics().stringWidth(label);
				labelWidth /= 2;
				g.drawString(label, centerX - labelWidth, centerY + labelHeight + 5 +
						(theSize / 2) * (dotPercent / 100));
			}
			// A sub gauge draws exactly one needle and adds no hit polygon.
			if (isSmall) {
				break;
			}
			{
				if (isSmall) {
					continue;
				}
				Polygon polygon = new Polygon();
				polygon.addPoint(centerX + point.x, centerY +
						point.y);
				polygon.addPoint(centerX, centerY);
				// The hit area is a 5-pixel-thick quadrilateral along the needle, thickened
				// downward when the tip's y offset is at most 20 and sideways otherwise.
				if (point.y <= 20) {
					polygon.addPoint(centerX, centerY + 5);
					polygon.addPoint(centerX + point.x, centerY + point.y + 5);
				} else {
					polygon.addPoint(centerX + 5, centerY);
					polygon.addPoint(centerX + point.x + 5, centerY + point.y);
				}
				seriesData.polygons.addElement(polygon);
			}
		}

	}

	/**
	 * Walks the scale from min to max in tickStep increments and draws a minor tick at each step.
	 * Every labelEvery-th step gets a longer major tick and a label placed labelOffset pixels out
	 * along the same angle.
	 */
	private void paintTicks(Graphics g, AxisRenderer axisToPaint,
			int radiusInset, int theSize, int labelOffset) {
		int radius = theSize / 2;
		int labelCount = 0;
		int tickCount = 0;
		// Preloading the counter to labelEvery-1 makes the very first tick a major, labeled one;
		// for labelEvery 5, the count reaches 5 on the first step.
		if (axisToPaint.skipFirst) {
			tickCount = (axisToPaint.labelEvery - 1);
		}
		for (double value = axisToPaint.scale.min; value <= axisToPaint.scale.max; value += axisToPaint.tickStep) {
			tickCount++;
			int angle = valueToAngle(axisToPaint, value);
			Point adjust1 = polarPoint(angle, radius - radiusInset);
			int outerY = adjust1.y;
			int outerX = adjust1.x;
			Point adjust2 = polarPoint(angle, radius - axisToPaint.minorTickLength -
					radiusInset);
			int innerY = adjust2.y;
			int innerX = adjust2.x;
			if (tickCount == axisToPaint.labelEvery) {
				adjust2 = polarPoint(angle, (radius - axisToPaint.majorTickLength) -
						radiusInset);
				innerY = adjust2.y;
				innerX = adjust2.x;
			}
			axisToPaint.axisPen.drawColoredLine(g, centerX + innerX,
					centerY + innerY, centerX + outerX, centerY + outerY);
			if (tickCount == axisToPaint.labelEvery) {
				tickCount = 0;
				labelCount++;
				if (axisToPaint.labelFont != null) {
					g.setFont(axisToPaint.labelFont);
					g.setColor(axisToPaint.labelColor);
					String label = (new Double(value)).toString();
					// Later rules win: a non-empty number format replaces the plain double text,
					// integer labels replace that, and custom labels replace everything.
					if (axisToPaint.numberFormat.length() > 0) {
						DecimalFormat df =
								new DecimalFormat(axisToPaint.numberFormat);
						label = df.format(new Double(value));
					}
					if (axisToPaint.useIntegerLabels) {
						label = (new Integer((int) value)).toString();
					}
					if (axisToPaint.customLabels != null) {
						// Once the custom labels run out, the remaining majors get a blank label.
						if (axisToPaint.customLabels.length >= labelCount) {
							label = axisToPaint.customLabels[labelCount - 1];
						} else {
							label = " ";
						}
					}
					Point adjust3 = polarPoint(angle, radius - radiusInset + labelOffset);
					g.getFontMetrics().getHeight();
					int labelWidth = g.getFontMetrics().stringWidth(label);
					Point adjust4 = polarPoint(angle, radius - radiusInset);
					if (innerLabelOffset > 0) {
						// When the label would start left of the tick end and run across it, it is
						// right-aligned to end there so it does not overlap the tick.
						if (adjust3.x + labelWidth > adjust4.x && adjust3.x < adjust4.x) {
							g.drawString(label, centerX + adjust3.x - labelWidth, centerY + adjust3.y);
						} else {
							g.drawString(label, centerX + adjust3.x, centerY + adjust3.y);
						}
					} else {
						if (adjust3.x + labelWidth > adjust4.x && adjust3.x < adjust4.x) {
							g.drawString(label, centerX + adjust3.x - labelWidth, centerY + adjust3.y);
						} else {
							g.drawString(label, centerX + adjust3.x, centerY + adjust3.y);
						}
					}
				}
			}
		}
	}

	/**
	 * Maps a value to degrees on the dial. Either branch sends the scale minimum to startAngle and
	 * the maximum to endAngle; with the defaults (-20 to 200, sweep 220), a value at 50 percent
	 * gives offset 110 and angle 90, straight up.
	 */
	private int valueToAngle(AxisRenderer axisToPaint, double value) {
		int offset = (int) (((axisToPaint.scale.percentOf(value) * (double) sweepAngle) / 100D));
		if (startAngle > endAngle) {
			int remaining = sweepAngle - offset;
			return endAngle + remaining;
		} else {
			return startAngle + offset;
		}
	}

	/**
	 * Converts degrees to radians, then returns the offset from the center. y is negated because
	 * screen y grows downward, so positive angles point up.
	 */
	private Point polarPoint(int angleDeg, int radius) {
		double angleRad = 0.01745277777777778 * angleDeg;
		double sinA = Math.sin(angleRad);
		double cosA = Math.cos(angleRad);
		return new Point((int) (cosA * (double) radius),
				(int) (sinA * (double) radius * -1D));
	}

}
