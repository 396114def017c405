package unnamed;

import java.awt.Graphics;

/**
 * This interface allows external code to draw onto a ChartCanvas.
 */

public interface GaugeOverlay {
	public void drawOverlay(ChartCanvas parentcanvas, Graphics g);
}
