package com.peltanor.rchart.gc;

/*
 * Stand-in for the com.peltanor.rchart charting library: the named colours, as RGB values. The
 * colour names used in chart parameters (RED, LIGHTGRAY, ...) are these constants' names.
 */
public class ChartColor
{
	public static final int BLACK = 0x000000;
	public static final int WHITE = 0xFFFFFF;
	public static final int RED = 0xFF0000;
	public static final int GREEN = 0x00FF00;
	public static final int BLUE = 0x0000FF;
	public static final int CYAN = 0x00FFFF;
	public static final int MAGENTA = 0xFF00FF;
	public static final int YELLOW = 0xFFFF00;
	public static final int ORANGE = 0xFFC800;
	public static final int PINK = 0xFFAFAF;
	public static final int LIGHTGRAY = 0xC0C0C0;
	public static final int GRAY = 0x808080;
	public static final int DARKGRAY = 0x404040;
}
