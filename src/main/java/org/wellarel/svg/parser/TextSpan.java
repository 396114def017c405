/*
 * Reads a text span's position, offsets, colours, stroke and font settings from element
 * attributes, taking the font size from the inherited graphics state when none is given.
 */
package org.wellarel.svg.parser;

import java.awt.Color;

public class TextSpan {
		
	public Float  x, y, dx = new Float(0), dy = new Float(0);
	public Color  fill, stroke;
	public Float  strokeWidth;
	String fontFamily, fontWeight, fontStyle, textAnchor;
	Float  fontSize;
	
	public TextSpan(){}
	
	public TextSpan(StyleAttributes atts, GraphicsState style){
		x  = atts.getFloat("x");
		y  = atts.getFloat("y");
		dx = atts.getFloatOrDefault("dx", new Float(0));
		dy = atts.getFloatOrDefault("dy", new Float(0));
		fill = atts.getColor("fill", style);
		stroke = atts.getColor("stroke", style);
		strokeWidth = atts.getFloat("stroke-width");
		// a stroke without width gets width 1; a positive width without stroke colour uses the fill or black
		if (strokeWidth == null && stroke != null) strokeWidth = new Float(1);
		// For example, stroke-width 2 with a red fill and no stroke gives a red stroke, while
		// width 0 leaves the stroke null.
		if (stroke == null && strokeWidth != null && strokeWidth > 0){
			if (fill != null) stroke = fill;
			else              stroke = Color.BLACK;
		}
		fontFamily = atts.getString("font-family");
		fontSize   = atts.getFloatOrDefault("font-size", style == null ? null : style.fontSize);
		fontWeight = atts.getString("font-weight");
		fontStyle  = atts.getString("font-style");
		textAnchor = atts.getString("text-anchor");
	}
	
	/**
	 * Copies only styling: x and y stay null, and dx and dy go back to their zero defaults.
	 */
	public TextSpan copy(){
		TextSpan copy = new TextSpan();
		copy.fill    = fill;
		copy.stroke  = stroke;
		copy.strokeWidth = strokeWidth;
		copy.fontFamily  = fontFamily;
		copy.fontSize    = fontSize;
		copy.fontWeight  = fontWeight;
		copy.fontStyle   = fontStyle;
		copy.textAnchor  = textAnchor;
		return copy;
	}
	
}
