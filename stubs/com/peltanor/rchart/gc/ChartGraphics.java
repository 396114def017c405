package com.peltanor.rchart.gc;

import java.awt.Color;
import java.awt.Graphics2D;

/*
 * Stand-in for the com.peltanor.rchart charting library: the surface a chart is painted on,
 * over a java.awt.Graphics2D.
 */
public class ChartGraphics
{
	Graphics2D mGraphics;

	public ChartGraphics(Graphics2D graphics)
	{
		mGraphics = graphics;
	}

	public Graphics2D getGraphics2D()
	{
		return mGraphics;
	}

	public void setColor(Color color)
	{
		mGraphics.setColor(color);
	}

	public void drawString(String text, int x, int y)
	{
		mGraphics.drawString(text, x, y);
	}

	public void dispose()
	{
		mGraphics.dispose();
	}
}
