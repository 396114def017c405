/*
 * Holds the text, color and font that label subclasses paint within the inherited PlotArea box.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;

public class Label extends PlotArea {
	public String text;
	public Color color;
	public Font font = new Font("Arial", Font.PLAIN, 14);
	public boolean wrapText = false;

	public Label(String text, Color color, Font font) {
		this.color = color;
		this.text = text;
		this.font = font;

	}

}
