/*
 * Paints text centered in its box, split into at most three lines at each literal backslash-n
 * pair.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

public class TextLabel extends PlotArea {
	public String text;
	public Font font = new Font("Arial", Font.BOLD, 14);
	public Color color = Color.black;

	public TextLabel(String text) {
		this.text = text;
	}

	public void paint(Graphics g) {
		g.setColor(color);
		g.setFont(font);
		String[] s = new String[3];
		s[0] = text;
		if (s[0].indexOf("\\n") > -1) {
			// The +2 skips both characters of the backslash-n marker; anything after a third
			// marker stays in s[2].
			s[1] = s[0].substring(s[0].indexOf("\\n") + 2, s[0].length());
			s[0] = s[0].substring(0, s[0].indexOf("\\n"));
			if (s[1].indexOf("\\n") > -1) {
				s[2] = s[1].substring(s[1].indexOf("\\n") + 2, s[1].length());
				s[1] = s[1].substring(0, s[1].indexOf("\\n"));

			}
		}

		for (int i = 0; i < 3; i++) {
			if (s[i] != null) {
				int hc = (width - g.getFontMetrics().stringWidth(s[i])) / 2;
				if (hc < 0)
					hc = 0;
				// The vertical offset centers a single line, and each later line drops one font
				// height lower, so multi-line text extends downward from the center.
				int vc = (height - g.getFontMetrics().getHeight()) / 2;
				if (vc < 0)
					vc = 0;
				g.drawString(s[i], left + hc, top + vc
						+ g.getFontMetrics().getHeight() * (i + 1));
			}
		}

	}

}
