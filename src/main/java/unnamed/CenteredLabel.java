/*
 * Paints its text centered horizontally and vertically in the inherited box, starting at the left
 * or top edge when the text is wider or taller than the box.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

public class CenteredLabel extends Label {
	public CenteredLabel(String text, Color color, Font font) {
		super(text, color, font);
	}

	public void paint(Graphics g) {
		g.setColor(color);
		g.setFont(font);
		int hc = 0;

		hc = g.getFontMetrics().stringWidth(text);

		if (hc < width) {
			// For example, a width of 100 and text 40 pixels wide give hc = 30.
			hc = (width - hc) / 2;
		} else
			hc = 0;

		int vc = g.getFontMetrics().getHeight();
		if (vc < height)
			vc = (height - vc) / 2;
		else
			vc = 0;
		g.drawString(text, left + hc, top + vc
				+ g.getFontMetrics().getHeight());
	}
}
