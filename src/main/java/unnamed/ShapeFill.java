/*
 * Paints filled shapes in one color or as a two-color gradient. paintArc and paintPolygon always
 * use the solid color, while paintRect switches to a gradient image when gradientMode is not
 * SOLID.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

public class ShapeFill
{
	/**
	 * Values for gradientMode.
	 */
	static public int SOLID = 0;
	static public int HORIZONTAL = 1;
	static public int VERTICAL = 2;
	public Color color;
	public Object paint = null;
	public Color startColor = Color.red;
	public Color endColor = Color.white;
	public int gradientMode = SOLID;
	public boolean filled = false;
	
	public ShapeFill(Color c) {
		color = c;
	}

	private void drawGradient(Graphics g, int sx, int sy, int width, int height)
	{
		// Builds a width-by-height pixel array and blends startColor into endColor down the rows
		// (VERTICAL) or across the columns (HORIZONTAL).
		int[] pixels = new int[width * height];
		int i = 0;

		int colorR = startColor.getRed();
		int colorB = startColor.getBlue();
		int colorG = startColor.getGreen();

		int colorR2 = endColor.getRed();
		int colorB2 = endColor.getBlue();
		int colorG2 = endColor.getGreen();

		int colorR3 = 0, colorG3=0, colorB3=0;

		int difR = colorR2 - colorR;
		int difG = colorG2 - colorG;
		int difB = colorB2 - colorB;

		int x, y;

		for (y = 0; y < height; y++) {
			if (gradientMode == VERTICAL) {
				// Example: red to white over 100 rows gives green (int)(0 + 255/100 * 50) = 127 at
				// row 50; the end color itself is never reached.
				colorR3 = (int)(colorR + (double)difR/(double)height * y);
				colorB3 = (int)(colorB + (double)difB/(double)height * y);
				colorG3 = (int)(colorG + (double)difG/(double)height * y);
			}

			for (x = 0; x < width; x++) {
				if (gradientMode == HORIZONTAL) {
					colorR3 = (int)(colorR + (double)difR/(double)width * x);
					colorB3 = (int)(colorB + (double)difB/(double)width * x);
					colorG3 = (int)(colorG + (double)difG/(double)width * x);
				}

				pixels[i++] = (new Color(colorR3, colorG3, colorB3)).getRGB();
			}
		}

		// The pixel array becomes an AWT image that is drawn with its top-left corner at (sx, sy).
		Image img = Toolkit.getDefaultToolkit().createImage(new
		MemoryImageSource( width, height, pixels, 0, width ));
		img.getWidth(null);
		img.getHeight(null);
		g.drawImage(img, sx, sy, null);
	}

	private void drawBorder(Graphics g, int x, int y, int w, int h)
	{
	}

	public void paintArc(Graphics g, int x, int y, int width, int height, int arc1, int arc2)
	{
		g.setColor(color);
		drawBorder(g, x, y, width, height);
		g.fillArc(x, y, width, height, arc1, arc2);
	}

	public void paintPolygon(Graphics g, int[] xPoints, int[] yPoints, int nPoints)
	{
		g.setColor(color);
		drawBorder(g, xPoints[0], yPoints[0], Math.abs(xPoints[0] - xPoints[1]), Math.abs(yPoints[0] - yPoints[1]));
		g.fillPolygon(xPoints, yPoints, nPoints);
	}

	public void paintRect(Graphics g, int sx, int sy, int ex, int ey)
	{
		g.setColor(color);

		System.getProperty("java.version");

		// The arguments are two corners, so width and height are ex - sx and ey - sy.
		if (gradientMode != SOLID)
			drawGradient(g, sx, sy, ex - sx, ey - sy);
		else
			g.fillRect(sx, sy, ex - sx, ey - sy);
	}

}
