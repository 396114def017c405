/*
 * Lays out and paints one or more charts that share axes on an AWT canvas, and turns pointer
 * positions back into axis values. Each paint first checks the plotter and axis setup. When
 * autoLayout is on, it then runs one of three layouts chosen by layoutMode: each turns the ratio
 * fields and the component size into pixel bounds, reserves the headSize inset, and copies the
 * first plotter's bounds to the rest. Drawing goes to up to three Graphics targets: the final one
 * (an off-screen buffer when double buffered), a plot layer and a background layer. With useLayers
 * set, the two layers are cached images that scrolling reuses until needsRepaint is set. Static
 * helpers draw vertical text by writing it into the shared scratch image and rotating its pixels.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Vector;

/**
 * Registers itself as a mouse motion listener in the constructor, so pointer movement refreshes
 * the hover fields below.
 */
public class ChartCanvas extends Canvas implements MouseMotionListener {
	/**
	 * Turns on the shape hit test in mouseMoved that fills tooltip and hoverIndex.
	 */
	public boolean hasTooltips = false;

	/**
	 * mouseX and mouseY hold the last pointer position inside the plot body, or 0,0 once it
	 * leaves. valueX, valueY and valueY2 are that position mapped through the axis scales, and 0.0
	 * outside.
	 */
	public int mouseX;
	public int mouseY;
	public double valueX;
	public double valueY;
	public double valueY2;

	public VerticalLabel topLegend;
	public VerticalLabel bottomLegend;
	public CenteredLabel legend;
	public ChartLegend gridLines;
	public AxisRenderer xAxis;
	public AxisRenderer yAxis;
	public AxisRenderer y2Axis;
	public TextLabel header;
	/**
	 * Ratios are fractions of the component's current width or height; for example, leftRatio
	 * 0.125 on a 400-pixel-wide canvas puts the plot's left edge at x = 50. Which ratios apply to
	 * which region depends on layoutMode.
	 */
	public double bottomRatio = 0.125;
	public double topRatio = 0.125;
	public double shiftRatio = 0.0;
	public double leftRatio = 0.125;
	public double rightRatio = 0.125;
	public double legendRatio = 0.2;
	/**
	 * Trims each axis scale offset in paint to length * (1 - shrinkRatio), so a 300-pixel axis
	 * gets an offset of 281.
	 */
	public double shrinkRatio = 0.0625;
	public boolean autoLayout = true;

	/**
	 * Holds at most ten plotters, and plotterCount tells how many are in use. Entry 0 drives the
	 * layout and owns the axis scales.
	 */
	public Chart plotters[] = new Chart[10];
	public int plotterCount = 0;
	/**
	 * 0 selects layoutDefault, 1 layoutCompact and 2 layoutWide; any other value leaves all bounds
	 * as they were.
	 */
	public int layoutMode = 0;

	public ShapeFill background = null;
	public StrokeStyle selectionBox = null;

	/**
	 * Offsets into the content area of size canvasWidth by canvasHeight. They are added to pointer
	 * positions and to the source rectangles used when cached layers are copied out.
	 */
	public int scrollX = 0;
	public int scrollY = 0;
	/**
	 * Component size seen at the previous paint; a change sets needsRepaint.
	 */
	public int lastWidth = -1;
	public int lastHeight = -1;
	public String tooltip = "";
	public int hoverIndex = -1;
	// Scratch image used to render text before it is rotated
	public static Image scratchImage = null;
	/**
	 * Tiled over the whole content area when set.
	 */
	public Image backgroundImage;
	/**
	 * layerImage1 caches the plot layer and layerImage2 the background layer while useLayers is
	 * set. bufferImage is the component-sized off-screen target used when doubleBuffered.
	 */
	public Image layerImage1 = null;
	public Image bufferImage = null;
	public Image layerImage2 = null;

	public boolean doubleBuffered = true;
	/**
	 * Content size. Each layout raises it to at least the component size, so it can exceed the
	 * visible area and be scrolled.
	 */
	public int canvasWidth = 0;
	public int canvasHeight = 0;
	/**
	 * Content size captured at the first paint. Without layers, every paint restores it before
	 * running the layout.
	 */
	public int initialWidth = -1;
	public int initialHeight = -1;
	public boolean useLayers = false;
	/**
	 * needsRepaint means the layers and axes must be drawn again rather than reused from cache.
	 * fullRepaint sets it on every paint, and paint forces fullRepaint on while useLayers is off.
	 */
	public boolean needsRepaint = true;
	public boolean fullRepaint = true;
	public GaugeOverlay overlay;
	public boolean zoomed = false;
	/**
	 * Component that creates the off-screen images; defaults to this canvas.
	 */
	public Component host = this;

	/**
	 * Hands each given axis's scale to the first plotter and points the axis back at that plotter,
	 * so axis and plotter hold the same scale object. A null header becomes an empty label, which
	 * lets paint call header.paint without a check.
	 */
	public ChartCanvas(TextLabel header, Chart chart, AxisRenderer xAxis, AxisRenderer yAxis) {
		this.plotters[0] = chart;
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		if (this.xAxis != null) {
			this.plotters[0].xAxis = this.xAxis.scale;
			this.xAxis.plotArea = this.plotters[0];
		}
		if (this.yAxis != null) {
			this.plotters[0].yAxis = this.yAxis.scale;
			this.yAxis.plotArea = this.plotters[0];
		}
		this.header = header;
		if (this.header == null) {
			this.header = new TextLabel("");
		}
		this.plotterCount = 1;
		addMouseMotionListener(this);
	}

	/**
	 * Always 1, so the check in paint never creates a default gridLines legend by itself.
	 */
	public static int getAxisCount() {
		return 1;
	}

	public void setOverlay(GaugeOverlay overlay) {
		this.overlay = overlay;
	}

	/**
	 * Copies the axis scales from plotters[0] at call time, so set the Y2 axis first if added
	 * plotters need it. An eleventh call runs past the array and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void addPlotter(Chart prm_Plotter) {
		this.plotters[this.plotterCount] = prm_Plotter;
		((Chart) this.plotters[this.plotterCount]).xAxis = ((Chart) this.plotters[0]).xAxis;
		((Chart) this.plotters[this.plotterCount]).yAxis = ((Chart) this.plotters[0]).yAxis;
		((Chart) this.plotters[this.plotterCount]).y2Axis = ((Chart) this.plotters[0]).y2Axis;
		this.plotterCount += 1;
	}

	/**
	 * Only one branch can match, since layoutMode holds a single value.
	 */
	private void updateLayout() {
		if (this.layoutMode == 0) {
			layoutDefault();
		}
		if (this.layoutMode == 1) {
			layoutCompact();
		}
		if (this.layoutMode == 2) {
			layoutWide();
		}
	}

	/**
	 * These overrides only delegate. Layout happens at paint time, which reads getSize afresh.
	 */
	public void setSize(int prm_Width, int prm_Height) {
		super.setSize(prm_Width, prm_Height);
	}

	public void setSize(Dimension prm_Dimension) {
		super.setSize(prm_Dimension);
	}

	public void setBounds(int prm_Left, int prm_Top, int prm_Width, int prm_Height) {
		super.setBounds(prm_Left, prm_Top, prm_Width, prm_Height);
	}

	/**
	 * Marks the renderer inverted and makes its scale the first plotter's y2Axis. The layouts then
	 * narrow the plot body and place this axis at its right edge.
	 */
	public void setY2Axis(AxisRenderer pRenderer) {
		((Chart) this.plotters[0]).y2Axis = pRenderer.scale;
		this.y2Axis = pRenderer;
		this.y2Axis.inverted = true;
		this.y2Axis.plotArea = this.plotters[0];
	}

	// Copies the bounds of the first plotter to all the others
	private void syncPlotters() {
		// Copies only left, top, width and height; bodyWidth, bodyHeight and headSize stay per
		// plotter. It runs after applyInsets, so the other plotters receive the inset bounds.
		for (int b = 1; b < this.plotterCount; b++) {
			((PlotArea) this.plotters[b]).left = ((PlotArea) this.plotters[0]).left;
			((PlotArea) this.plotters[b]).top = ((PlotArea) this.plotters[0]).top;
			((PlotArea) this.plotters[b]).width = ((PlotArea) this.plotters[0]).width;
			((PlotArea) this.plotters[b]).height = ((PlotArea) this.plotters[0]).height;
		}
	}

	/**
	 * Compact layout stacks, from the top: the header, a band of legendRatio height for gridLines,
	 * the plot, then the X axis and legend. With AH 300, topRatio 0.125 and legendRatio 0.2, the
	 * plot top is 97 and bodyHeight is 300 * 0.55 = 165.
	 */
	private void layoutCompact() {
		int AH = getSize().height;
		int AW = getSize().width;
		if (this.canvasWidth < AW) {
			this.canvasWidth = AW;
		}
		// Content never shrinks below the component. Plot width and height below are computed as
		// content size minus the visible margins: they equal bodyWidth and bodyHeight when the two
		// sizes match, and grow by any extra content.
		if (this.canvasHeight < AH) {
			this.canvasHeight = AH;
		}
		((Chart) this.plotters[0]).bodyWidth = ((int) (AW * (1 - (this.leftRatio + this.rightRatio))));
		((Chart) this.plotters[0]).bodyHeight = ((int) (AH * (1 - (this.topRatio + this.legendRatio + this.bottomRatio))));
		((PlotArea) this.plotters[0]).left = ((int) (AW * this.leftRatio));
		((PlotArea) this.plotters[0]).top = ((int) (AH * (this.topRatio + this.legendRatio)));
		((PlotArea) this.plotters[0]).width = (this.canvasWidth - (AW - ((Chart) this.plotters[0]).bodyWidth));
		((PlotArea) this.plotters[0]).height = (this.canvasHeight - (AH - ((Chart) this.plotters[0]).bodyHeight));
		((PlotArea) this.header).left = 0;
		((PlotArea) this.header).top = 0;
		((PlotArea) this.header).height = ((int) (AH * this.topRatio));
		((PlotArea) this.header).width = AW;
		// The X axis box sits bottomRatio above the bottom of the content, but axisPosition is
		// measured from the visible height. The two differ when canvasHeight exceeds AH.
		if (this.xAxis != null) {
			((PlotArea) this.xAxis).left = ((int) (AW * this.leftRatio));
			((PlotArea) this.xAxis).top = (this.canvasHeight - (int) (AH * this.bottomRatio));
			this.xAxis.axisPosition = ((int) (AH * (1 - this.bottomRatio)));
			((PlotArea) this.xAxis).height = ((int) (AH * (this.bottomRatio / 2)));
			this.xAxis.length = ((int) (AW * (1 - (this.leftRatio + this.rightRatio))));
			((PlotArea) this.xAxis).width = (this.canvasWidth - (AW - this.xAxis.length));
		}
		// The Y axis fills the left half of the left margin, and its line is drawn at that box's
		// left edge.
		if (this.yAxis != null) {
			((PlotArea) this.yAxis).left = ((int) (AW * (this.leftRatio / 2)));
			this.yAxis.axisPosition = ((PlotArea) this.yAxis).left;
			((PlotArea) this.yAxis).top = ((int) (AH * (this.topRatio + this.legendRatio)));
			this.yAxis.length = ((int) (AH * (1 - (this.topRatio + this.bottomRatio + this.legendRatio))));
			((PlotArea) this.yAxis).width = ((int) (AW * (this.leftRatio / 2)));
			((PlotArea) this.yAxis).height = (this.canvasHeight - (AH - this.yAxis.length));
		}
		if (this.legend != null) {
			((PlotArea) this.legend).left = ((int) (AW * this.leftRatio));
			((PlotArea) this.legend).top = ((int) (AH * (1 - this.bottomRatio / 2)));
			((PlotArea) this.legend).height = ((int) (AH * (this.bottomRatio / 2)));
			((PlotArea) this.legend).width = ((int) (AW * (1 - (this.leftRatio + this.leftRatio))));
		}
		if (this.topLegend != null) {
			((PlotArea) this.topLegend).left = 0;
			((PlotArea) this.topLegend).top = ((int) (AH * (this.topRatio + this.legendRatio)));
			((PlotArea) this.topLegend).height = ((int) (AH * (1 - (this.topRatio + this.bottomRatio + this.legendRatio))));
			((PlotArea) this.topLegend).width = ((int) (AW * (this.leftRatio / 2)));
		}
		// y2Axis and bottomLegend each take AW * shiftRatio / 2 off the plot width; with the
		// default shiftRatio of 0 nothing changes.
		if (this.y2Axis != null) {
			((PlotArea) this.plotters[0]).width = ((int) (((PlotArea) this.plotters[0]).width - AW * this.shiftRatio / 2));
		}
		if (this.bottomLegend != null) {
			((PlotArea) this.plotters[0]).width = ((int) (((PlotArea) this.plotters[0]).width - AW * this.shiftRatio / 2));
		}
		// The Y2 box starts where the possibly narrowed plot ends, while its line is drawn at left
		// + bodyWidth, the edge of the un-narrowed body.
		if (this.y2Axis != null) {
			((PlotArea) this.y2Axis).left = (((PlotArea) this.plotters[0]).left + ((PlotArea) this.plotters[0]).width);
			this.y2Axis.axisPosition = (((PlotArea) this.plotters[0]).left + ((Chart) this.plotters[0]).bodyWidth);
			((PlotArea) this.y2Axis).top = ((int) (AH * (this.topRatio + this.legendRatio)));
			this.y2Axis.length = ((int) (AH * (1 - (this.topRatio + this.bottomRatio + this.legendRatio))));
			((PlotArea) this.y2Axis).width = ((int) (AW * this.rightRatio / 2));
			((PlotArea) this.y2Axis).height = (this.canvasHeight - (AH - this.y2Axis.length));
		}
		// Placed half a rightRatio past the body edge, beside the Y2 axis box, at the same height
		// as the plot.
		if (this.bottomLegend != null) {
			((PlotArea) this.bottomLegend).left = (((PlotArea) this.plotters[0]).left + ((Chart) this.plotters[0]).bodyWidth + (int) (AW * this.rightRatio / 2));
			((PlotArea) this.bottomLegend).top = ((int) (AH * (this.topRatio + this.legendRatio)));
			((PlotArea) this.bottomLegend).height = ((int) (AH * (1 - (this.topRatio + this.bottomRatio + this.legendRatio))));
			((PlotArea) this.bottomLegend).width = ((int) (AW * this.rightRatio / 2));
		}
		// Fills the legend band between the header and the plot.
		if (this.gridLines != null) {
			((PlotArea) this.gridLines).left = ((int) (AW * this.leftRatio));
			((PlotArea) this.gridLines).width = ((int) (AW * (1 - (this.leftRatio + this.rightRatio))));
			((PlotArea) this.gridLines).top = ((int) (AH * this.topRatio));
			((PlotArea) this.gridLines).height = ((int) (AH * this.legendRatio));
		}
		// Insets must come after the main bounds are set and before syncPlotters copies them.
		applyInsets();
		syncPlotters();
	}

	/**
	 * Wide layout stacks the header, the plot, the X axis and legend, and last a legendRatio band
	 * for gridLines. Unlike compact, the plot starts right under the header at AH * topRatio, and
	 * the axis and legend are lifted by legendRatio.
	 */
	private void layoutWide() {
		int AH = getSize().height;
		int AW = getSize().width;
		if (this.canvasWidth < AW) {
			this.canvasWidth = AW;
		}
		if (this.canvasHeight < AH) {
			this.canvasHeight = AH;
		}
		((Chart) this.plotters[0]).bodyWidth = ((int) (AW * (1 - (this.leftRatio + this.rightRatio))));
		((Chart) this.plotters[0]).bodyHeight = ((int) (AH * (1 - (this.topRatio + this.bottomRatio + this.legendRatio))));
		((PlotArea) this.plotters[0]).left = ((int) (AW * this.leftRatio));
		((PlotArea) this.plotters[0]).top = ((int) (AH * this.topRatio));
		((PlotArea) this.plotters[0]).width = (this.canvasWidth - (AW - ((Chart) this.plotters[0]).bodyWidth));
		((PlotArea) this.plotters[0]).height = (this.canvasHeight - (AH - ((Chart) this.plotters[0]).bodyHeight));
		((PlotArea) this.header).left = 0;
		((PlotArea) this.header).top = 0;
		((PlotArea) this.header).height = ((int) (AH * this.topRatio));
		((PlotArea) this.header).width = AW;

		// With AH 300, bottomRatio 0.125 and legendRatio 0.2, axisPosition is 300 * 0.675 = 202.
		if (this.xAxis != null) {
			((PlotArea) this.xAxis).left = ((int) (AW * this.leftRatio));
			((PlotArea) this.xAxis).top = (this.canvasHeight - (int) (AH * (this.bottomRatio + this.legendRatio)));
			this.xAxis.axisPosition = ((int) (AH * (1 - this.bottomRatio - this.legendRatio)));
			((PlotArea) this.xAxis).height = ((int) (AH * (this.bottomRatio / 2)));
			this.xAxis.length = ((int) (AW * (1 - (this.leftRatio + this.rightRatio))));
			((PlotArea) this.xAxis).width = (this.canvasWidth - (AW - this.xAxis.length));
		}
		if (this.yAxis != null) {
			((PlotArea) this.yAxis).left = ((int) (AW * (this.leftRatio / 2)));
			this.yAxis.axisPosition = ((PlotArea) this.yAxis).left;
			((PlotArea) this.yAxis).top = ((int) (AH * this.topRatio));
			this.yAxis.length = ((int) (AH * (1 - (this.topRatio + this.bottomRatio + this.legendRatio))));
			((PlotArea) this.yAxis).width = ((int) (AW * (this.leftRatio / 2)));
			((PlotArea) this.yAxis).height = (this.canvasHeight - (AH - this.yAxis.length));
		}
		if (this.legend != null) {
			((PlotArea) this.legend).left = ((int) (AW * this.leftRatio));
			((PlotArea) this.legend).top = ((int) (AH * (1 - this.bottomRatio / 2 - this.legendRatio)));
			((PlotArea) this.legend).height = ((int) (AH * (this.bottomRatio / 2)));
			((PlotArea) this.legend).width = ((int) (AW * (1 - (this.leftRatio + this.leftRatio))));
		}
		if (this.topLegend != null) {
			((PlotArea) this.topLegend).left = 0;
			((PlotArea) this.topLegend).top = ((int) (AH * this.topRatio));
			((PlotArea) this.topLegend).height = ((int) (AH * (1 - (this.topRatio + this.bottomRatio + this.legendRatio))));
			((PlotArea) this.topLegend).width = ((int) (AW * (this.leftRatio / 2)));
		}
		if (this.y2Axis != null) {
			((PlotArea) this.plotters[0]).width = ((int) (((PlotArea) this.plotters[0]).width - AW * this.shiftRatio / 2));
		}
		if (this.bottomLegend != null) {
			((PlotArea) this.plotters[0]).width = ((int) (((PlotArea) this.plotters[0]).width - AW * this.shiftRatio / 2));
		}
		if (this.y2Axis != null) {
			((PlotArea) this.y2Axis).left = (((PlotArea) this.plotters[0]).left + ((PlotArea) this.plotters[0]).width);
			this.y2Axis.axisPosition = (((PlotArea) this.plotters[0]).left + ((Chart) this.plotters[0]).bodyWidth);
			((PlotArea) this.y2Axis).top = ((int) (AH * this.topRatio));
			this.y2Axis.length = ((int) (AH * (1 - (this.topRatio + this.bottomRatio + this.legendRatio))));
			((PlotArea) this.y2Axis).width = ((int) (AW * this.rightRatio / 2));
			((PlotArea) this.y2Axis).height = (this.canvasHeight - (AH - this.y2Axis.length));
		}
		if (this.bottomLegend != null) {
			((PlotArea) this.bottomLegend).left = (((PlotArea) this.plotters[0]).left + ((Chart) this.plotters[0]).bodyWidth + (int) (AW * this.rightRatio / 2));
			((PlotArea) this.bottomLegend).top = ((int) (AH * this.topRatio));
			((PlotArea) this.bottomLegend).height = ((int) (AH * (1 - (this.topRatio + this.bottomRatio + this.legendRatio))));
			((PlotArea) this.bottomLegend).width = ((int) (AW * this.rightRatio / 2));
		}
		// Spans the bottom band, starting at AH * (1 - legendRatio).
		if (this.gridLines != null) {
			((PlotArea) this.gridLines).left = ((int) (AW * this.leftRatio));
			((PlotArea) this.gridLines).width = ((int) (AW * (1 - (this.leftRatio + this.leftRatio))));
			((PlotArea) this.gridLines).top = ((int) (AH * (1 - this.legendRatio)));
			((PlotArea) this.gridLines).height = ((int) (AH * this.legendRatio));
		}
		applyInsets();
		syncPlotters();
	}

	/**
	 * Default layout puts the legend band on the right. Body width is AW * (1 - legendRatio -
	 * leftRatio), less rightRatio when a Y2 axis exists: 270 or 220 for AW 400. Body height is AH
	 * * (1 - topRatio - bottomRatio), which is 225 for AH 300.
	 */
	private void layoutDefault() {
		int AH = getSize().height;
		int AW = getSize().width;
		if (this.canvasWidth < AW) {
			this.canvasWidth = AW;
		}
		if (this.canvasHeight < AH) {
			this.canvasHeight = AH;
		}
		((Chart) this.plotters[0]).bodyWidth = ((int) (AW * (1 - (this.legendRatio + this.leftRatio))));
		if (this.y2Axis != null) {
			((Chart) this.plotters[0]).bodyWidth = ((int) (AW * (1 - (this.legendRatio + this.rightRatio + this.leftRatio))));
		}
		((Chart) this.plotters[0]).bodyHeight = ((int) (AH * (1 - (this.topRatio + this.bottomRatio))));
		((PlotArea) this.plotters[0]).left = ((int) (AW * this.leftRatio));
		((PlotArea) this.plotters[0]).top = ((int) (AH * this.topRatio));
		((PlotArea) this.plotters[0]).width = (this.canvasWidth - (AW - ((Chart) this.plotters[0]).bodyWidth));
		((PlotArea) this.plotters[0]).height = (this.canvasHeight - (AH - ((Chart) this.plotters[0]).bodyHeight));
		((PlotArea) this.header).left = 0;
		((PlotArea) this.header).top = 0;
		((PlotArea) this.header).height = ((int) (AH * this.topRatio));
		((PlotArea) this.header).width = AW;
		if (this.xAxis != null) {
			((PlotArea) this.xAxis).left = ((int) (AW * this.leftRatio));
			((PlotArea) this.xAxis).top = (this.canvasHeight - (int) (AH * this.bottomRatio));
			this.xAxis.axisPosition = ((int) (AH * (1 - this.bottomRatio)));
			((PlotArea) this.xAxis).height = ((int) (AH * (this.bottomRatio / 2)));
			// The X axis length follows bodyWidth here, so it also shrinks when a Y2 axis is
			// present.
			this.xAxis.length = ((Chart) this.plotters[0]).bodyWidth;
			((PlotArea) this.xAxis).width = (this.canvasWidth - (AW - this.xAxis.length));
		}
		if (this.yAxis != null) {

			((PlotArea) this.yAxis).left = ((int) (AW * (this.leftRatio / 2)));
			this.yAxis.axisPosition = ((PlotArea) this.yAxis).left;
			((PlotArea) this.yAxis).top = ((int) (AH * this.topRatio));
			this.yAxis.length = ((int) (AH * (1 - (this.topRatio + this.bottomRatio))));
			((PlotArea) this.yAxis).width = ((int) (AW * (this.leftRatio / 2)));
			((PlotArea) this.yAxis).height = (this.canvasHeight - (AH - this.yAxis.length));
		}
		if (this.legend != null) {
			((PlotArea) this.legend).left = ((int) (AW * this.leftRatio));
			((PlotArea) this.legend).top = ((int) (AH * (1 - this.bottomRatio / 2)));
			((PlotArea) this.legend).height = ((int) (AH * (this.bottomRatio / 2)));
			((PlotArea) this.legend).width = ((int) (AW * (1 - (this.legendRatio + this.leftRatio))));
		}
		if (this.topLegend != null) {
			((PlotArea) this.topLegend).left = 0;
			((PlotArea) this.topLegend).top = ((int) (AH * this.topRatio));
			((PlotArea) this.topLegend).height = ((int) (AH * (1 - (this.topRatio + this.bottomRatio))));
			((PlotArea) this.topLegend).width = ((int) (AW * (this.leftRatio / 2)));
		}
		if (this.y2Axis != null) {
			((PlotArea) this.plotters[0]).width = ((int) (((PlotArea) this.plotters[0]).width - AW * this.shiftRatio / 2));
		}
		if (this.bottomLegend != null) {
			((PlotArea) this.plotters[0]).width = ((int) (((PlotArea) this.plotters[0]).width - AW * this.shiftRatio / 2));
		}
		if (this.y2Axis != null) {
			((PlotArea) this.y2Axis).left = (((PlotArea) this.plotters[0]).left + ((PlotArea) this.plotters[0]).width);
			this.y2Axis.axisPosition = (((PlotArea) this.plotters[0]).left + ((Chart) this.plotters[0]).bodyWidth);
			((PlotArea) this.y2Axis).top = ((int) (AH * this.topRatio));
			this.y2Axis.length = ((int) (AH * (1 - (this.topRatio + this.bottomRatio))));
			((PlotArea) this.y2Axis).width = ((int) (AW * this.rightRatio / 2));
			((PlotArea) this.y2Axis).height = (this.canvasHeight - (AH - this.y2Axis.length));
		}
		if (this.bottomLegend != null) {
			((PlotArea) this.bottomLegend).left = (((PlotArea) this.plotters[0]).left + ((Chart) this.plotters[0]).bodyWidth + (int) (AW * this.rightRatio / 2));
			((PlotArea) this.bottomLegend).top = ((int) (AH * this.topRatio));
			((PlotArea) this.bottomLegend).height = ((int) (AH * (1 - (this.topRatio + this.bottomRatio))));
			((PlotArea) this.bottomLegend).width = ((int) (AW * this.rightRatio / 2));
		}
		// Takes the right-hand band from AW * (1 - legendRatio), for half the component height.
		if (this.gridLines != null) {
			((PlotArea) this.gridLines).left = ((int) (AW * (1 - this.legendRatio)));
			((PlotArea) this.gridLines).width = ((int) (AW * this.legendRatio));
			((PlotArea) this.gridLines).top = ((int) (AH * this.topRatio));
			((PlotArea) this.gridLines).height = ((int) (AH * 0.5D));
		}
		applyInsets();
		syncPlotters();
	}

	// Reserves space above the plot body for bar and point series
	private void applyInsets() {
		// Bar and point series get a headSize of 20 when none is set, while other plotters keep
		// theirs, which may be 0. The inset comes off the plot's width and height and is added to
		// its top: with headSize 20, top 37 and height 225 become 57 and 205.
		boolean enableInset = false;
		if ((this.plotters[0] instanceof BarSeries)) {
			enableInset = true;
		}
		if ((this.plotters[0] instanceof PointSeries)) {
			enableInset = true;
		}
		if ((enableInset) && (((Chart) this.plotters[0]).headSize == 0)) {
			((Chart) this.plotters[0]).headSize = 20;
		}
		((PlotArea) this.plotters[0]).width = (((PlotArea) this.plotters[0]).width - ((Chart) this.plotters[0]).headSize);
		((PlotArea) this.plotters[0]).height = (((PlotArea) this.plotters[0]).height - ((Chart) this.plotters[0]).headSize);
		((PlotArea) this.plotters[0]).top = (((PlotArea) this.plotters[0]).top + ((Chart) this.plotters[0]).headSize);
		// The Y and Y2 axes lose headSize from their length and box height, but only the Y axis
		// box moves down. The X axis loses it from both its length and its width.
		if (this.y2Axis != null) {
			this.y2Axis.length = (this.y2Axis.length - ((Chart) this.plotters[0]).headSize);
			((PlotArea) this.y2Axis).top = (((PlotArea) this.y2Axis).top);
			((PlotArea) this.y2Axis).height = (((PlotArea) this.y2Axis).height - ((Chart) this.plotters[0]).headSize);
		}
		if (this.yAxis != null) {
			this.yAxis.length = (this.yAxis.length - ((Chart) this.plotters[0]).headSize);
			((PlotArea) this.yAxis).top = (((PlotArea) this.yAxis).top + ((Chart) this.plotters[0]).headSize);
			((PlotArea) this.yAxis).height = (((PlotArea) this.yAxis).height - ((Chart) this.plotters[0]).headSize);
		}
		if (this.xAxis != null) {
			this.xAxis.length = (this.xAxis.length - ((Chart) this.plotters[0]).headSize);
			((PlotArea) this.xAxis).width = (((PlotArea) this.xAxis).width - ((Chart) this.plotters[0]).headSize);
		}
	}

	private void drawTiledBackground(Graphics g) {
		// Steps by the image's own size until the content area is covered. While the image size is
		// still unknown (getWidth or getHeight give -1), nothing is drawn on this paint.
		int xMax = this.backgroundImage.getWidth(null);
		int yMax = this.backgroundImage.getHeight(null);
		if ((xMax == -1) || (yMax == -1)) {
			return;
		}
		for (int a = 0; a < this.canvasWidth; a += xMax) {
			for (int b = 0; b < this.canvasHeight; b += yMax) {
				g.drawImage(this.backgroundImage, a, b, null);
			}
		}
	}

	public void paint(Graphics g) {
		// Setup errors are drawn as red text at (30,30) in place of the chart, and the method
		// returns before touching any cached image.
		if ((this.plotters[0] == null) || (this.plotterCount <= 0)) {
			g.setColor(Color.red);
			g.drawString("Error: No plotters/series have been defined", 30, 30);
			return;
		}

		for (int b = 0; b < this.plotterCount; b++) {
			// A plotter whose getLineWidth exceeds 0 needs an X axis, and one that exceeds 1 also
			// needs a Y axis. With several plotters, each must report isVisible.
			if ((this.plotters[b].getLineWidth() > 0) && (this.xAxis == null)) {
				g.setColor(Color.red);
				g.drawString("Error: No X axis have been defined", 30, 30);
				return;
			}
			if ((this.plotters[b].getLineWidth() > 1) && (this.yAxis == null)) {
				g.setColor(Color.red);
				g.drawString("Error: No Y axis have been defined", 30, 30);
				return;
			}
			if ((this.plotterCount > 1) && (!this.plotters[b].isVisible())) {
				g.setColor(Color.red);
				g.drawString("Error: These plotters cannot be combined", 30, 30);
				return;
			}
		}

		// c is the final target, b the plot layer and a the background layer. All three start as
		// the screen Graphics and are redirected to the buffer and layer images below.
		Graphics c = g;
		Graphics b = g;
		Graphics a = g;
		if ((this.lastWidth != getSize().width) || (this.lastHeight != getSize().height)) {
			this.needsRepaint = true;
			this.lastWidth = getSize().width;
			this.lastHeight = getSize().height;
		}

		// The first paint records the content size; if canvasWidth was never set, that is 0, and
		// the layout then grows the content to the component size.
		if (this.initialHeight == -1) {
			this.initialHeight = this.canvasHeight;
		}
		if (this.initialWidth == -1) {
			this.initialWidth = this.canvasWidth;
		}
		if (!this.useLayers) {
			this.fullRepaint = true;
		}
		if (this.fullRepaint) {
			this.needsRepaint = true;
		}
		// Without layers, the content size is reset so the layout recomputes it from the current
		// component. With layers, a larger content size is kept for scrolling.
		if (this.autoLayout) {
			if (!this.useLayers) {
				this.canvasHeight = this.initialHeight;
				this.canvasWidth = this.initialWidth;
			}
			updateLayout();
		}
		try {
			// A new buffer is made whenever layers are redrawn, so its size follows resizes. Any
			// exception from createImage is swallowed, and the earlier buffer, or none, is used.
			if ((this.doubleBuffered) && ((this.needsRepaint) || (this.bufferImage == null))) {
				this.bufferImage = this.host.createImage(getSize().width, getSize().height);
			}

		} catch (Exception e) {
		}
		if (this.bufferImage != null) {
			c = this.bufferImage.getGraphics();
			b = c;
			a = c;
		}
		// The layers are sized to the content, not the component, so scrolled views can be cut
		// from them.
		if (this.useLayers) {
			if ((this.needsRepaint) || (this.layerImage1 == null)) {
				this.layerImage1 = this.host.createImage(this.canvasWidth, this.canvasHeight);
			}
			b = this.layerImage1.getGraphics();
			if ((this.needsRepaint) || (this.layerImage2 == null)) {
				this.layerImage2 = this.host.createImage(this.canvasWidth, this.canvasHeight);
			}
			a = this.layerImage2.getGraphics();
		}
		// The background goes to layer a, which is the same target as the plot when layers are
		// off.
		if (this.needsRepaint) {
			if (this.background != null) {
				this.background.paintRect(a, 0, 0, this.canvasWidth, this.canvasHeight);
			}
			if (this.backgroundImage != null) {
				drawTiledBackground(a);
			}
		}
		// On repaint, the background layer is copied into the plot layer. On every paint, the
		// visible window at scrollX, scrollY is copied to the final target.
		if ((this.useLayers) && ((this.backgroundImage != null) || (this.background != null))) {
			if (this.needsRepaint) {
				b.drawImage(this.layerImage2, 0, 0, this.canvasWidth, this.canvasHeight, 0, 0, this.canvasWidth, this.canvasHeight, null);
			}
			c.drawImage(this.layerImage2, 0, 0, getSize().width, getSize().height, this.scrollX, this.scrollY, getSize().width + this.scrollX, getSize().height + this.scrollY, null);
		}
		// Tells the scale its pixel range: length is the plot's right edge and pixelMin its left.
		// Left 50 and width 250 give length 300 and offset 281; when zoomed, the offset is the
		// full length.
		if (((Chart) this.plotters[0]).xAxis != null) {
			((Chart) this.plotters[0]).xAxis.length = (((PlotArea) this.plotters[0]).left + ((PlotArea) this.plotters[0]).width);
			((Chart) this.plotters[0]).xAxis.offset = ((int) (((Chart) this.plotters[0]).xAxis.length * (1 - this.shrinkRatio)));
			if (this.zoomed) {
				((Chart) this.plotters[0]).xAxis.offset = ((Chart) this.plotters[0]).xAxis.length;
			}
			((Chart) this.plotters[0]).xAxis.pixelMin = (int) ((PlotArea) this.plotters[0]).left;
		}
		if (((Chart) this.plotters[0]).yAxis != null) {
			((Chart) this.plotters[0]).yAxis.length = (((PlotArea) this.plotters[0]).top + ((PlotArea) this.plotters[0]).height);
			((Chart) this.plotters[0]).yAxis.offset = ((int) (((Chart) this.plotters[0]).yAxis.length * (1 - this.shrinkRatio)));
			((Chart) this.plotters[0]).yAxis.pixelMin = (int) ((PlotArea) this.plotters[0]).top;
		}
		// The Y2 scale range starts headSize above the plot top, which undoes the shift
		// applyInsets gave the plot.
		if (((Chart) this.plotters[0]).y2Axis != null) {
			((Chart) this.plotters[0]).y2Axis.length = (((PlotArea) this.plotters[0]).top + ((PlotArea) this.plotters[0]).height - ((Chart) this.plotters[0]).headSize);
			((Chart) this.plotters[0]).y2Axis.offset = ((int) (((Chart) this.plotters[0]).y2Axis.length * (1 - this.shrinkRatio)));
			((Chart) this.plotters[0]).y2Axis.pixelMin = (((PlotArea) this.plotters[0]).top - ((Chart) this.plotters[0]).headSize);
		}

		// The plot background takes its size from the axis boxes when they exist, otherwise from
		// the plot bounds.
		if (this.needsRepaint) {
			int eW = ((PlotArea) this.plotters[0]).width;
			int eH = ((PlotArea) this.plotters[0]).height;
			if (this.xAxis != null) {
				eW = (int) ((PlotArea) this.xAxis).width;
			}
			if (this.yAxis != null) {
				eH = (int) ((PlotArea) this.yAxis).height;
			}
			this.plotters[0].paintBackground(b, eW, eH, this.scrollX, this.scrollY);
		}
		this.header.paint(c);
		// Axis offsets are set to the scroll position before ticks are drawn on the plot layer.
		// The same is done again before the grid lines further down.
		if (this.needsRepaint) {
			if (this.xAxis != null) {
				this.xAxis.offset = this.scrollX;
			}
			if (this.yAxis != null) {
				this.yAxis.offset = this.scrollY;
			}
			if (this.y2Axis != null) {
				this.y2Axis.offset = this.scrollY;
			}
			if (this.xAxis != null) {
				this.xAxis.paintTicks(b, this.yAxis);
			}
			if (this.yAxis != null) {
				this.yAxis.paintTicks(b, this.xAxis);
			}
			if (this.y2Axis != null) {
				this.y2Axis.paintTicks(b, this.xAxis);
			}
		}
		if ((getAxisCount() != 1) && (this.gridLines == null)) {
			this.gridLines = new ChartLegend();
		}
		if (this.gridLines != null) {
			this.gridLines.paint(c);
		}
		if (this.legend != null) {
			this.legend.paint(c);
		}
		if (this.topLegend != null) {
			this.topLegend.paint(c);
		}
		if (this.bottomLegend != null) {
			this.bottomLegend.paint(c);
		}
		// Series are drawn only when needsRepaint is set; otherwise the cached plot layer is
		// reused as it is.
		if (this.needsRepaint) {
			for (int j = 0; j < this.plotterCount; j++) {
				this.plotters[j].paintAll(b);
			}
		}
		if (this.selectionBox != null) {
			this.selectionBox.drawRect(c, 0, 0, getSize().width - 1, getSize().height - 1);
		}
		// Copies only the plot body from the plot layer. The source rectangle is the destination
		// moved by scrollX and scrollY, and it starts headSize above top so the inset area is
		// included.
		if (this.layerImage1 != null) {
			int qX0 = (int) ((PlotArea) this.plotters[0]).left;
			int qX1 = (int) (((PlotArea) this.plotters[0]).left + ((Chart) this.plotters[0]).bodyWidth);
			int qY0 = (int) (((PlotArea) this.plotters[0]).top - ((Chart) this.plotters[0]).headSize);
			int qY1 = (int) (((PlotArea) this.plotters[0]).top - ((Chart) this.plotters[0]).headSize + ((Chart) this.plotters[0]).bodyHeight);
			c.drawImage(this.layerImage1, qX0, qY0, qX1, qY1, qX0 + this.scrollX, qY0 + this.scrollY, qX1 + this.scrollX, qY1 + this.scrollY, null);
		}
		// The overlay is drawn over the plot and under the grid lines.
		if (this.overlay != null) {
			this.overlay.drawOverlay(this, c);
		}
		if (this.xAxis != null) {
			this.xAxis.offset = this.scrollX;
			this.xAxis.paintGrid(c, this.yAxis);
		}
		if (this.yAxis != null) {
			this.yAxis.offset = this.scrollY;
			this.yAxis.paintGrid(c, this.xAxis);
		}
		if (this.y2Axis != null) {
			this.y2Axis.offset = this.scrollY;
			this.y2Axis.paintGrid(c, this.xAxis);
		}
		// The buffer reaches the screen last, copied one pixel short of the full size in each
		// direction.
		if (this.bufferImage != null) {
			g.drawImage(this.bufferImage, 0, 0, getSize().width - 1, getSize().height - 1, 0, 0, getSize().width - 1, getSize().height - 1, null);
		}
		// Clearing the flag lets the next paint reuse the cached layers until a resize or
		// fullRepaint sets it again.
		this.needsRepaint = false;
	}

	/**
	 * Synchronized on the class, so concurrent calls cannot draw into the shared scratch image at
	 * once. Until scratchImage is set, it returns false and draws nothing.
	 */
	public static synchronized boolean drawVerticalText(Graphics prm_GC, Font prm_Font, Color prm_BG, String prm_String, int prm_X, int prm_Y, boolean prm_Center) {
		Color col = Color.white;
		// The fill colour contrasts with prm_BG: black when prm_BG is white, white otherwise.
		// rotateImage later turns that fill transparent, leaving only the text drawn in prm_BG.
		if (prm_BG.equals(col)) {
			col = Color.black;
		}

		if (scratchImage == null) {
			return false;
		}

		Graphics g2 = scratchImage.getGraphics();
		g2.setColor(col);
		g2.setFont(prm_Font);

		int w = g2.getFontMetrics().getHeight();
		int h = g2.getFontMetrics().stringWidth(prm_String);

		// w and h are the rotated image's width and height: the font height becomes the width and
		// the string width the height. A 60-pixel string at (100,200) with a 12-pixel font and
		// prm_Center gives l = 94 and t = 170.
		int l = prm_X - w / 2;
		int t = prm_Y;
		if (prm_Center) {
			t = prm_Y - h / 2;
		}
		g2.fillRect(0, 0, h, w);
		g2.setColor(prm_BG);
		// The baseline is at the bottom of the filled box.
		g2.drawString(prm_String, 0, w);

		// A 90-degree turn makes the text read from bottom to top.
		prm_GC.drawImage(rotateImage(scratchImage, 90, h, w, col), l, t, null);
		return true;
	}

	/**
	 * Handles only 90, 180 and 270 degrees; any other angle returns null, as does an interrupted
	 * or aborted pixel grab. Width and height are clamped to the source, so only the top-left
	 * prm_Width by prm_Height region is used. The result is built with the colour model the
	 * grabber reported.
	 */
	public static Image rotateImage(Image prm_Bitmap, int prm_Degree, int prm_Width, int prm_Height, Color prm_BG) {
		int width = prm_Bitmap.getWidth(null);
		int height = prm_Bitmap.getHeight(null);
		if (prm_Width > width) {
			prm_Width = width;
		}
		if (prm_Height > height) {
			prm_Height = height;
		}

		ColorModel model = null;

		int[] pixels = new int[width * height];
		int[] imagePixels = new int[prm_Width * prm_Height];
		// A scan size of width means pixels[y * width + x] is the source pixel at (x, y).
		PixelGrabber grabber = new PixelGrabber(prm_Bitmap, 0, 0, width, height, pixels, 0, width);
		model = grabber.getColorModel();
		DirectColorModel DCModel = null;
		IndexColorModel ICModel = null;
		if ((model instanceof DirectColorModel)) {
			DCModel = (DirectColorModel) model;
		}
		if ((model instanceof IndexColorModel)) {
			ICModel = (IndexColorModel) model;
		}
		try {
			grabber.grabPixels();
		} catch (InterruptedException localInterruptedException) {
			System.err.println("interrupted waiting for pixels!");
			return null;
		}
		// 0x80 is the ABORT bit of the ImageObserver status flags.
		if ((grabber.getStatus() & 0x80) != 0) {
			System.err.println("image fetch aborted or errored");
			return null;
		}
		int rgb;
		// Turns counter-clockwise: source column x becomes row prm_Width - 1 - x and row y becomes
		// column y, in an image prm_Height wide. For a 3-by-2 region, source (0,1) lands at index
		// 2 * 2 + 1 = 5, which is row 2, column 1.
		if (prm_Degree == 90) {
			for (int x = 0; x < prm_Width; x++) {
				for (int y = 0; y < prm_Height; y++) {
					boolean isRetained = false;
					rgb = 0;
					int pixel = pixels[(y * width + x)];

					rgb = 0;
					rgb = DCModel.getAlpha(pixel);
					// Pixels in the background colour become transparent
					Color col = new Color(pixel);
					// new Color(pixel) compares only the RGB bits. A match keeps only its colour
					// bits, so a direct model gives it alpha 0, while an index model uses its
					// transparent index.
					if (col.equals(prm_BG)) {
						if (ICModel != null) {
							pixel = ICModel.getTransparentPixel();
						}
						if (DCModel != null) {
							pixel &= DCModel.getBlueMask() | DCModel.getRedMask() | DCModel.getGreenMask();
						}
					}
					imagePixels[(prm_Height * (prm_Width - (x + 1)) + y)] = pixel;
				}
			}
			model.finalize();
			return Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(prm_Height, prm_Width, model, imagePixels, 0, prm_Height));
		}
		int pixel;
		// Pixel (x, y) moves to (prm_Width - 1 - x, prm_Height - 1 - y), keeping the same
		// dimensions.
		if (prm_Degree == 180) {
			for (int x = 0; x < prm_Width; x++) {
				for (int y = 0; y < prm_Height; y++) {
					pixel = pixels[(y * width + x)];
					imagePixels[((prm_Height - (y + 1)) * prm_Width + (prm_Width - (x + 1)))] = pixel;
				}
			}
			Image img = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(prm_Width, prm_Height, model, imagePixels, 0, prm_Width));
			return img;
		}
		// Turns clockwise: source (x, y) goes to row x, column prm_Height - 1 - y.
		if (prm_Degree == 270) {
			for (int x = 0; x < prm_Width; x++) {
				for (int y = 0; y < prm_Height; y++) {
					pixel = pixels[(y * width + x)];
					imagePixels[(x * prm_Height + (prm_Height - (y + 1)))] = pixel;
				}
			}
			Image img = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(prm_Height, prm_Width, model, imagePixels, 0, prm_Height));
			return img;
		}
		return null;
	}

	public void mouseMoved(MouseEvent prm_Event) {
		if (this.plotters[0] == null) {
			return;
		}
		this.valueX = 0.0D;
		this.valueY = 0.0D;
		this.valueY2 = 0.0D;
		this.mouseX = prm_Event.getX();
		this.mouseY = prm_Event.getY();
		this.tooltip = "";
		// The pointer counts as inside only within left to left + bodyWidth and top to top +
		// bodyHeight. Outside that, the values and tooltip stay cleared and the position becomes
		// 0,0.
		if ((this.mouseX < ((PlotArea) this.plotters[0]).left) || (this.mouseY < ((PlotArea) this.plotters[0]).top) || (this.mouseX > ((Chart) this.plotters[0]).bodyWidth + ((PlotArea) this.plotters[0]).left) || (this.mouseY > ((Chart) this.plotters[0]).bodyHeight + ((PlotArea) this.plotters[0]).top)) {
			this.mouseY = (this.mouseX = 0);
			return;
		}
		if (this.xAxis != null) {
			// Adds the scroll offsets so the pixel is in content coordinates, the same frame paint
			// gave the scales.
			this.valueX = this.xAxis.scale.pixelToValue(this.mouseX + this.scrollX);
		}
		if (this.yAxis != null) {
			this.valueY = this.yAxis.scale.pixelToValue(this.mouseY + this.scrollY);
			// valueY2 is computed only when a Y axis exists as well.
			if (this.y2Axis != null) {
				this.valueY2 = this.y2Axis.scale.pixelToValue(this.mouseY + this.scrollY);
			}
		}
		if (this.hasTooltips) {
			// The scan stops at the first empty plotter slot. Every point shape is tested, and the
			// last one containing the pointer sets tooltip to its series unit and hoverIndex to
			// its index. With no match, hoverIndex keeps its earlier value.
			for (int p = 0; (p < this.plotters.length) && (this.plotters[p] != null); p++) {
				Vector pSeries = ((Chart) this.plotters[p]).series;
				for (int s = 0; s < pSeries.size(); s++) {
					DataSeries ds = (DataSeries) pSeries.elementAt(s);
					for (int j = 0; j < ds.pointShapes.size(); j++) {
						Polygon shape = (Polygon) ds.pointShapes.elementAt(j);
						if (shape.contains(this.mouseX + this.scrollX, this.mouseY + this.scrollY)) {
							this.tooltip = ds.unit;
							this.hoverIndex = j;
						}
					}
				}
			}
		}
	}

	/**
	 * Dragging is ignored; only plain movement updates the hover state.
	 */
	public void mouseDragged(MouseEvent prm_Event) {
	}
}
