/*
 * Draws a chart legend. addEntry appends a label and its marker to two parallel vectors, and paint
 * lays the entries out centered in the inherited box, either stacked one per row or in a single
 * row. Each layout first measures the widest label and the largest marker. It then paints the
 * optional background and frame around that block, then every label, then every marker. A marker
 * may be an Image, a LineStyle or a ShapeFill; any other object, including null, takes no space
 * and draws nothing.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;

public class ChartLegend extends PlotArea {
	// data for the legend
	// images, colors, linestyles, fillstyles
	public Vector markers = new Vector(10, 10);
	/**
	 * Parallel to markers: entry i pairs labels.elementAt(i) with markers.elementAt(i). Both paint
	 * loops index markers up to labels.size(), so the two vectors must stay the same length.
	 */
	public Vector labels = new Vector(10, 10);
	/**
	 * Pixels by which the background and frame extend beyond the measured entry block on every
	 * side.
	 */
	public int padding = 8;
	public ShapeFill background;
	public LineStyle frame;

	public String title = null;
	public Color textColor = Color.black;
	public Font font = new Font("Arial", Font.PLAIN, 10);
	public boolean horizontal = true;

	public ChartLegend() {
		// demo entry unless the license check returns 1
		if (ChartCanvas.getLicenseType() != 1)
			addEntry("RChart demo", null);
		else if (title != null)
			addEntry(title, null);
	}

	// add entry for a single element
	public void addEntry(String label, Object marker) {
		// Appending to both vectors in one call keeps them aligned; a null marker is allowed and
		// leaves the entry as text only.
		markers.addElement(marker);
		labels.addElement(label);

	}

	public void paint(Graphics g) {

		if (horizontal)
			paintVertical(g);
		else
			paintHorizontal(g);
	}

	public void paintHorizontal(Graphics g) {

		g.setFont(font);
		// compute width of labels
		int maxw = 0;

		int maxmarkerw = 0;
		int maxmarkerh = 0;
		int markerh = 0;
		int markerw = 0;

		int fh = g.getFontMetrics().getHeight();
		int margin = 3;
		int margin2 = 5;

		int w = 0;

		Enumeration labelEnum = labels.elements();
		while (labelEnum.hasMoreElements()) {
			String label = (String) labelEnum.nextElement();
			w = (int) (g.getFontMetrics().stringWidth(label));
			if (w > maxw)
				maxw = w;
		}
		// Every label slot is the widest label plus margin2, whatever its own length, so entries
		// are evenly spaced; for example, three labels with maxw 40 give (40+5)*3 = 135.
		w = (maxw + margin2) * labels.size();

		Enumeration markerEnum = markers.elements();
		while (markerEnum.hasMoreElements()) {
			Object o = markerEnum.nextElement();
			markerw = 0;
			markerh = 0;

			if (o instanceof LineStyle) {
				markerw = 10;
				markerh = 10;
			}
			if (o instanceof ShapeFill) {
				markerw = 10;
				markerh = 10;
			}
			if (o instanceof Image) {
				// Image.getWidth(null) returns -1 while the size is not yet known, which never
				// exceeds the running maximum, so an image that has not loaded adds no width.
				markerw = ((Image) o).getWidth(null);
				markerh = ((Image) o).getHeight(null);

			}
			if (markerw > maxmarkerw)
				maxmarkerw = markerw;
			if (markerh > maxmarkerh)
				maxmarkerh = markerh;

		}
		// Adds a marker column to each slot. Continuing the example with maxmarkerw 10 and margin
		// 3 adds 39, so w = 174, and a width of 200 gives hc = (200-174)/2 = 13.
		w += (maxmarkerw + margin) * labels.size();
		int h = fh;

		// if space is 24 wide and the
		// element is 10 wide, then the element has 14
		// extra pixels.
		int hc = 0;
		int vc = 0;

		// compute [fh][surplus][maxh]

		if (maxmarkerh > h)
			h = maxmarkerh;

		// center the labels
		// center the graphics.......
		hc = (width - w) / 2;
		vc = (height - h) / 2;
		// stop them from being cut off
		if (vc < 0)
			vc = 0;
		if (hc < 0)
			hc = 0;
		int left = this.left + hc;
		int top = this.top + vc;
		int right = this.left + hc + w;
		int bottom = this.top + vc + h;

		if (this.background != null)
			background.paintRect(g, left - padding, top - padding, right
					+ padding, bottom + padding);

		if (this.frame != null)
			frame.drawRect(g, left - padding, top - padding, right + padding,
					bottom + padding);

		// draw each string; to draw label, give it as much space as it needs
		w = 0;
		for (int i = 1; i <= labels.size(); i++) {
			g.setColor(textColor);
			// The text baseline sits at the bottom of the row height h, after the marker column.
			// Stepping w by the same slot width as the marker loop keeps each label and its marker
			// in one slot.
			g.drawString((String) labels.elementAt(i - 1), hc + w + maxmarkerw
					+ margin + this.left, vc + this.top + h);
			w += maxmarkerw + margin + maxw + margin2;
		}
		// draw each object
		w = 0;
		for (int i = 1; i <= labels.size(); i++) {
			Object o = markers.elementAt(i - 1);
			if (o instanceof Image) {
				g.drawImage((Image) o, hc + this.left + w, vc + this.top, null);
			}
			if (o instanceof LineStyle) {
				((LineStyle) o).drawColoredLine(g, hc + this.left + w, vc
						+ this.top + (maxmarkerh / 2), hc + this.left
						+ maxmarkerw - 2 + w, vc + this.top + (maxmarkerh / 2));
			}
			if (o instanceof ShapeFill) {
				// A ShapeFill marker is drawn as a square half as wide as the marker column,
				// aligned with the top of the row.
				int d = maxmarkerw / 2;
				((ShapeFill) o).paintRect(g, hc + this.left + w, vc + this.top,
						hc + this.left + w + d, vc + this.top + d);
			}
			w += maxmarkerw + margin + maxw + margin2;
		}
	}

	public void paintVertical(Graphics g) {

		g.setFont(font);
		// compute width of labels
		int maxw = 0;

		int maxmarkerw = 0;
		int maxmarkerh = 0;
		int markerh = 0;
		int markerw = 0;

		int fh = g.getFontMetrics().getHeight();
		int margin = 0;
		int w = 0;

		// width of longest label
		Enumeration e = labels.elements();
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			w = (int) (g.getFontMetrics().stringWidth(s));
			if (w > maxw)
				maxw = w;
		}

		Enumeration markerEnum = markers.elements();
		while (markerEnum.hasMoreElements()) {
			Object o = markerEnum.nextElement();
			markerw = 0;
			markerh = 0;

			if (o instanceof LineStyle) {
				markerw = 10;
				markerh = 10;
			}
			if (o instanceof ShapeFill) {
				markerw = 10;
				markerh = 10;
			}
			if (o instanceof Image) {
				markerw = ((Image) o).getWidth(null);
				markerh = ((Image) o).getHeight(null);

			}
			if (markerw > maxmarkerw)
				maxmarkerw = markerw;
			if (markerh > maxmarkerh)
				maxmarkerh = markerh;

		}

		int h = fh;

		if (maxmarkerh > h)
			h = maxmarkerh;

		// center the graphics.......
		int hc = (width - (maxw + maxmarkerw)) / 2;
		// Every row has height h, the larger of the font height and the tallest marker; for
		// example, fh 12, three entries and a height of 60 give vc = (60-36)/2 = 12.
		int vc = (height - (labels.size() * h)) / 2;
		// stop them from being cut off
		if (vc < 0)
			vc = 0;
		if (hc < 0)
			hc = 0;

		int left = this.left + hc;
		int top = this.top + vc;
		int right = this.left + hc + maxmarkerw + maxw;
		int bottom = this.top + vc + labels.size() * h;

		if (this.background != null)
			background.paintRect(g, left - padding, top - padding, right
					+ padding, bottom + padding);

		if (this.frame != null)
			frame.drawRect(g, left - padding, top - padding, right + padding,
					bottom + padding);

		for (int i = 1; i <= labels.size(); i++) {
			g.setColor(textColor);
			// A baseline at i*h puts label i at the bottom of row i, which spans (i-1)*h to i*h,
			// while the markers below start at the top of the row.
			g.drawString((String) labels.elementAt(i - 1), hc + maxmarkerw
					+ this.left, vc + this.top + (i * h));

		}

		for (int i = 1; i <= labels.size(); i++) {
			Object o = markers.elementAt(i - 1);
			if (o instanceof Image) {
				g.drawImage((Image) o, hc + this.left,
						vc + this.top + ((i - 1) * h), null);
			}
			if (o instanceof LineStyle) {
				((LineStyle) o).drawColoredLine(g, hc + this.left, vc
						+ this.top + (maxmarkerh / 2) + ((i - 1) * h), hc
						+ this.left + maxmarkerw - 2, vc + this.top
						+ (maxmarkerh / 2) + ((i - 1) * h));
			}
			if (o instanceof ShapeFill) {
				// Unlike in the single-row layout, the square starts half a row down from the top
				// of its row.
				int d = maxmarkerw / 2;
				((ShapeFill) o).paintRect(g, hc + this.left, vc + this.top
						+ (h / 2) + ((i - 1) * h), hc + this.left + d, vc
						+ this.top + (h / 2) + ((i - 1) * h) + d);
			}

		}
	}
}
