/*
 * Draws a 14 by 14 icon from a packed-pixel array over an empty-labelled AWT button, inset 2,1
 * pixels; the panel argument is not stored.
 */
package unnamed;

import java.awt.Button;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

public class ZoomButton extends Button {
    public Image image = null;
    public ZoomButton(ZoomScrollPanel myzoompanel, int[] pixels) {
	super("");
	image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(14, 14, pixels, 0, 14));
    }
    public void paint(Graphics g) {
	super.paint(g);
	g.drawImage(image, 2, 1, null);
    }
}
