/*
 * Wraps a ChartCanvas in a BorderLayout panel with scrollbars and an optional zoom strip holding a
 * percentage label and minus and plus buttons. Zooming steps zoomPercent between minZoom and
 * maxZoom and rescales the chart's virtual size from the base size captured at construction.
 * Scrollbar events write the chart's scroll offsets, and resizes re-apply the zoomed size. Every
 * handler marks the chart for relayout or repaint, calls updateScrollbars, then paints the panel
 * and the chart synchronously.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * This class is used to put scrollbars and/or a zoom button on a ChartCanvas.
 */
public class ZoomScrollPanel extends Panel
		implements AdjustmentListener, ActionListener, ComponentListener {

	public Scrollbar horizontalBar = new Scrollbar(Scrollbar.HORIZONTAL);
	public Scrollbar verticalBar = new Scrollbar(Scrollbar.VERTICAL);
	public ChartCanvas chart = null;

	// Zoom...
	public boolean zoomable = true;
	/**
	 * Plus from 275 with step 25 lands on 300, which is not below maxZoom, so it is capped at 300.
	 * Minus from 75 is capped at 50 the same way.
	 */
	public int maxZoom = 300, minZoom = 50, zoomPercent = 100, zoomStep = 25;
	public Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
	public Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	/**
	 * Captured from the chart's virtual size at construction. Only a positive base is rescaled, so
	 * -1 or 0 leaves that dimension alone.
	 */
	public int baseWidth = -1,
	    baseHeight = -1;

	/**
	 * Static, so it is shared across instances and reset to 1 by each constructor. It is compared
	 * with ChartCanvas.getVersion() to decide whether the chart is embedded at all.
	 */
	public static int expectedVersion = 1;

	/**
	 * Pixel data consumed in 14-pixel rows by ZoomButton through MemoryImageSource.
	 */
	public int[] plusIconPixels = {
		0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0,
		0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff,
		0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
		0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000080,
		0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000080, 0xffffffff, 0xffffffff,
		0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xff000080, 0xff000080, 0xff000080,
		0xff000080, 0xff000080, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000080,
		0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000080, 0xffffffff, 0xffffffff,
		0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
		0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff,
		0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
		0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0,
		0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
		0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
		0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0,
		0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
		0xc0c0c0, 0xff000000, 0xc0c0c0
	};
	public int[] minusIconPixels = {
		0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0,
		0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff,
		0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
		0xffffffff, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
		0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
		0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xff000080, 0xff000080, 0xff000080, 0xff000080,
		0xff000080, 0xffffffff, 0xffffffff, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
		0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000,
		0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000,
		0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000,
		0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
		0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0,
		0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
		0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
		0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xff000000, 0xff000000, 0xff000000, 0xc0c0c0, 0xc0c0c0,
		0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0,
		0xff000000, 0xc0c0c0
	};

	/**
	 * Instance initializers run in textual order, so the pixel arrays above are already assigned
	 * when these buttons are built; moving these lines above them would pass null.
	 */
	public ZoomButton plusButton = new ZoomButton(this, plusIconPixels);
	public ZoomButton minusButton = new ZoomButton(this, minusIconPixels);
	public Label zoomLabel = new Label("100%");
	public Panel southPanel;


	/**
	 * @param mychart       the chart canvas to embed.
	 * @param zoomable      whether the zoom buttons are shown.
	 */
	public ZoomScrollPanel(ChartCanvas mychart, boolean zoomable) {
		// The resize listener is what later sizes the scrollbars and the zoom strip, since both
		// depend on the panel's actual size.
		addComponentListener(this);
		this.zoomable = zoomable;
		expectedVersion = 1;
		baseWidth = mychart.virtualWidth;
		baseHeight = mychart.virtualHeight;
		setLayout(new BorderLayout(0, 0));
		// Buffering is switched off on the embedded chart, since the panel repaints it directly
		// after every change.
		mychart.useBuffer = false;
		// A positive virtualWidth adds the East scrollbar.
		if (mychart.virtualWidth > 0) {
			add("East", verticalBar);
			verticalBar.doLayout();
			verticalBar.addAdjustmentListener(this);
		}
		if (mychart.virtualHeight > 0 || this.zoomable) {
			if (this.zoomable) {
			  // The strip reports a fixed 15-pixel height so BorderLayout gives it a thin band at
			  // the bottom.
			  southPanel = new Panel() {
			    public int panelHeight = 15;
			    public Dimension getMinimumSize() {
			      return new Dimension(0, panelHeight);
			    }
			    public Dimension getPreferredSize() {
			      return new Dimension(0, panelHeight);
			    }
			  };
				add("South", southPanel);
				// Laying out now gives the strip a size before its children are placed with a null
				// layout. These bounds are set again in updateScrollbars on every resize, using
				// the strip's size at that moment.
				doLayout();

				southPanel.setLayout(null);
				zoomLabel.setBounds(2, 0, 30, southPanel.getSize().height);
				minusButton.setBounds(35, 0, 20, southPanel.getSize().height);
				minusButton.addActionListener(this);
				minusButton.setActionCommand("MINUS");
				plusButton.setBounds(55, 0, 20, southPanel.getSize().height);
				plusButton.addActionListener(this);
				plusButton.setActionCommand("PLUS");
				horizontalBar.setBounds(76, 0, southPanel.getSize().width - 76, southPanel.getSize().height);
				southPanel.add(zoomLabel);
				southPanel.add(minusButton);
				southPanel.add(plusButton);
				// In the zoom strip the scrollbar starts 76 pixels in, to the right of the
				// buttons, and is added only when the chart scrolls that way.
				if (mychart.virtualHeight > 0) {
					southPanel.add(horizontalBar);
				}
			} else {
				add("South", horizontalBar);
			}
			// The same listener serves the horizontal bar whether it sits in the strip or directly
			// in the South slot.
			horizontalBar.addAdjustmentListener(this);
		}
		// On a version mismatch a text label takes the chart's place, but the chart is still
		// stored below and used by the handlers.
		if (ChartCanvas.getVersion() == expectedVersion) {
			add("Center", mychart);
		} else {
			add("Center", new Label("Interactive version of RChart not available"));
		}
		chart = mychart;
	}

	public void componentHidden(ComponentEvent ce) {
	}

	public void componentMoved(ComponentEvent ce) {
	}

	public void componentShown(ComponentEvent ce) {
	}

	public int lastWidth = -1, lastHeight = -1;

	/**
	 * Acts only when the size really changes; the -1 starting values make the first call always
	 * count.
	 */
	public void componentResized(ComponentEvent ce) {
		int newwidth = getSize().width, newheight = getSize().height;
		if (lastWidth != newwidth || lastHeight != newheight) {
			lastWidth = newwidth;
			lastHeight = newheight;
			chart.relayoutNeeded = true;
			if (baseWidth > 0)
				chart.virtualWidth = (baseWidth * zoomPercent) / 100;
			if (baseHeight > 0)
				chart.virtualHeight = (baseHeight * zoomPercent) / 100;
			updateScrollbars();
			paint(getGraphics());
			chart.paint(chart.getGraphics());
		}
	}

	/**
	 * Call this after making a size adjustment to the embedded ChartCanvas, to update the layout of the panel.
	 */
	public void updateLayout() {
		// Resets the scroll position, then lets updateScrollbars clamp it into the new range.
		doLayout();
		chart.doLayout();
		chart.scrollX = 0;
		if (chart.virtualWidth > 0)
			chart.scrollY = (chart.virtualWidth - chart.getSize().height);
		else
			chart.scrollY = 0;
		updateScrollbars();
	}

	/**
	 * Each bar's range runs from 0 to the chart's virtual extent, with the chart's current size as
	 * the visible amount. The scroll offset is clamped so view plus offset fits: extent 1000 with
	 * view 400 turns 700 into 600. When the extent is smaller than the view, the limit is negative
	 * and the offset ends up at 0 after all three checks.
	 */
	private void updateScrollbars() {
		if (chart.virtualHeight > 0) {
			int visibleAmount = chart.getSize().width;
			horizontalBar.setMinimum(0);
			horizontalBar.setMaximum(chart.virtualHeight);
			horizontalBar.setVisibleAmount(visibleAmount);
			horizontalBar.setUnitIncrement((int) (chart.getSize().width * 0.2));
			horizontalBar.setBlockIncrement((int) (chart.getSize().width * 0.75));
			horizontalBar.setVisible(true);
			if (chart.scrollX > chart.virtualHeight - (visibleAmount))
				chart.scrollX = chart.virtualHeight - (visibleAmount);
			if (chart.scrollX < 0)
				chart.scrollX = 0;
			if (chart.scrollX > chart.virtualHeight - (visibleAmount))
				chart.scrollX = 0;
			horizontalBar.setValue(chart.scrollX);
			chart.repaintNeeded = true;
		}
		if (chart.virtualWidth > 0) {
			int visibleAmount = chart.getSize().height;
			verticalBar.setMinimum(0);
			verticalBar.setMaximum(chart.virtualWidth);
			verticalBar.setVisibleAmount(visibleAmount);
			verticalBar.setUnitIncrement((int) (chart.getSize().height * 0.2));
			verticalBar.setBlockIncrement((int) (chart.getSize().height * 0.75));
			verticalBar.setVisible(true);
			if (chart.scrollY > chart.virtualWidth - (visibleAmount))
				chart.scrollY = chart.virtualWidth - (visibleAmount);
			if (chart.scrollY < 0)
				chart.scrollY = 0;
			if (chart.scrollY > chart.virtualWidth - (visibleAmount))
				chart.scrollY = 0;
			verticalBar.setValue(chart.scrollY);
			chart.repaintNeeded = true;
		}
		// Re-lays the zoom strip because the panel width may have changed since construction.
		if (zoomable) {
			zoomLabel.setBounds(2, 0, 30, southPanel.getSize().height);
			minusButton.setBounds(35, 0, 20, southPanel.getSize().height);
			plusButton.setBounds(55, 0, 20, southPanel.getSize().height);
			int newwidth = getSize().width;
			horizontalBar.setBounds(76, 0, newwidth - 76, southPanel.getSize().height);
		}
	}


	public void actionPerformed(ActionEvent ae) {
		// The PLUS and MINUS commands are set on the buttons in the constructor.
		String s = ae.getActionCommand();
		if (s.compareTo("PLUS") == 0) {
			if (zoomPercent + zoomStep < maxZoom) {
				zoomPercent += zoomStep;
			} else {
				zoomPercent = maxZoom;
			}
			zoomLabel.setText("" + new StringBuffer("").append(zoomPercent).append("%"));
			if (baseWidth > 0)
				chart.virtualWidth = (baseWidth * zoomPercent) / 100;
			if (baseHeight > 0)
				chart.virtualHeight = (baseHeight * zoomPercent) / 100;
			chart.relayoutNeeded = true;
			updateScrollbars();
			// The wait cursor stays up only for the synchronous repaint of the panel and the chart
			// that follows.
			setCursor(waitCursor);
			paint(getGraphics());
			chart.paint(chart.getGraphics());
			setCursor(defaultCursor);
		}
		if (s.compareTo("MINUS") == 0) {
			if (zoomPercent - zoomStep > minZoom) {
				zoomPercent -= zoomStep;
			} else {
				zoomPercent = minZoom;
			}
			zoomLabel.setText("" + new StringBuffer("").append(zoomPercent).append("%"));
			if (baseWidth > 0)
				chart.virtualWidth = (baseWidth * zoomPercent) / 100;
			if (baseHeight > 0)
				chart.virtualHeight = (baseHeight * zoomPercent) / 100;
			chart.relayoutNeeded = true;
			updateScrollbars();
			setCursor(waitCursor);
			paint(getGraphics());
			chart.paint(chart.getGraphics());
			setCursor(defaultCursor);
		}
	}

	/**
	 * Clamps the new position so position plus visible amount never exceeds the virtual extent,
	 * and never goes below 0; extent 1000 with view 400 turns 700 into 600.
	 */
	public void adjustmentValueChanged(AdjustmentEvent ae) {
		if (ae.getSource() == verticalBar) {
			// Vertical...
			int newValue = 0;
			if (ae.getValue() + (verticalBar.getVisibleAmount()) < chart.virtualWidth) {
				newValue = ae.getValue();
			} else {
				newValue = (chart.virtualWidth - verticalBar.getVisibleAmount());
			}
			if (newValue < 0)
				newValue = 0;
			verticalBar.setValue(newValue);
			chart.scrollY = newValue;
			// Arrow charts need a full relayout when scrolled, while other chart types only
			// repaint. This reads the first entry of the chart's charts array, so that entry must
			// exist.
			if (chart.charts[0] instanceof ArrowChart) {
				chart.relayoutNeeded = true;
			}
			if (chart.charts[0] instanceof ArrowPanel) {
				chart.relayoutNeeded = true;
			}
			paint(getGraphics());
			chart.paint(chart.getGraphics());
		}
		if (ae.getSource() == horizontalBar) {
			// Horizontal...
			int newValue = 0;
			if (ae.getValue() + (horizontalBar.getVisibleAmount()) < chart.virtualHeight) {
				newValue = ae.getValue();
			} else {
				newValue = (chart.virtualHeight - horizontalBar.getVisibleAmount());
			}
			if (newValue < 0)
				newValue = 0;
			horizontalBar.setValue(newValue);
			chart.scrollX = newValue;
			if (chart.charts[0] instanceof ArrowPanel) {
				chart.relayoutNeeded = true;
			}
			if (chart.charts[0] instanceof ArrowChart) {
				chart.relayoutNeeded = true;
			}
			paint(getGraphics());
			chart.paint(chart.getGraphics());
		}
	}


}
