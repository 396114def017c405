package com.peltanor.rchart.gc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

/*
 * Stand-in for the com.peltanor.rchart charting library: gives the chart surface for an AWT
 * Graphics, and the colour of a ChartColor constant.
 */
public class GraphicsProvider
{
	public static ChartGraphics getGraphics(Graphics graphics)
	{
		return new ChartGraphics((Graphics2D) graphics);
	}

	public static Color getColor(int rgb)
	{
		return new Color(rgb);
	}
}
