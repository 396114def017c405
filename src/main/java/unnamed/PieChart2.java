/*
 * Paints a pie data series inside the chart's x, y, width and height box, as a flat pie or, in
 * doughnut mode, a squashed disc with stacked side layers. paintSeries turns each value into a
 * one-decimal percentage and an integer arc, then orders slices by the sines of their edge angles.
 * It then makes three passes: the back half, the front half, and finally outlines, one polygon per
 * slice in s.polygons, and labels. drawLabel places each label and records its box in labelBounds,
 * which paintSeries clears at the start of every call.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Vector;

public class PieChart2 extends Chart
{
	/**
	 * When non-null, a line is drawn from each slice's edge to its label.
	 */
	public StrokeStyle leaderLine = null;
	/** scale of pie chart between 0 and 1. */
	public double scale = 1;
	public StrokeStyle outline = new StrokeStyle(.2f, Color.black, 1);

	/**
	 * Draws a line from the centre to each slice's end angle; it has no effect in doughnut mode.
	 */
	public boolean drawRadii = false;
	/**
	 * When true, the disc is half as tall as it is wide, and its side layers are 15% of the size
	 * deep.
	 */
	public boolean doughnut = false;
	/**
	 * When non-empty, this replaces the default label, with the first #PERCENTAGE#, #VALUE# and
	 * #LABEL# in it substituted.
	 */
	public String labelFormat = "";
	/**
	 * Pixels that a slice whose explodes entry is false is pushed out along its mid-angle.
	 */
	public int labelOffset = 20;
	public PieChart2()
	{
		super();
		visible = false;
		lineWidth = 0;
	}
	/**
	 * Replaces only the first occurrence, so "#V# of #V#" with "5" gives "5 of #V#"; input without
	 * the token comes back unchanged.
	 */
	private String replaceToken(String in,String token,String with)
	{
		int start = in.indexOf(token);
		if(start >= 0)
		{
			in = new StringBuffer(in.substring(0, start)).append(with).append(in.substring(start + token.length())).toString();
		}
		return in;
	}
	/**
	 * Boxes of labels already drawn in the current paintSeries call, used to push later labels
	 * clear of them.
	 */
	public Vector labelBounds = new Vector(10);
	private boolean overlaps(Rectangle r1,Rectangle r2)
	{
		if(r1.intersects(r2)) return true;
		return false;
	}
	/**
	 * Starts the box at (x, y), sized by string width and font height. Whenever it meets a
	 * recorded box, it moves to just below that box and the scan starts over, so the final box
	 * clears every earlier one before it is recorded and drawn.
	 */
	private void drawLabel(Graphics g,String label,int x,int y)
	{
		int h = g.getFontMetrics().getHeight();
		int w = g.getFontMetrics().stringWidth(label);
		Rectangle myrect = new Rectangle(x,y, w, h);
		for(int i =0; i < labelBounds.size();i++)
		{
			Rectangle other = (Rectangle)labelBounds.elementAt(i);
			if(overlaps(other,myrect))
			{
				myrect = new Rectangle(myrect.x,other.y+other.height,w,h);
				// restart the scan from the first label after the increment
				i = -1;
			}
		}
		labelBounds.addElement(myrect);
		g.drawString(label, myrect.x, myrect.y);
	}
	
	/**
	 * Only a PieDataset is drawn; any other series just has its label boxes and polygons cleared.
	 */
	public void paintSeries(Graphics g,DataSeries s,int current)
	{
		labelBounds.removeAllElements();
		s.polygons.removeAllElements();
		if(s instanceof PieDataset)
		{
			PieDataset pie = (PieDataset)s;
			int n = s.values.size();
			double[] maxes = new double[n];
			double[] mins = new double[n];
			int[] maxOrder = new int[n];
			int[] minOrder = new int[n];
			int[] degrees = new int[n];
			int[] lengths = new int[n];
			double[] accum = new double[n];
			double[] values = new double[n];
			int offset = 0;
			double total = 0;
			for(int i = 0; i < n; i++)
			{
				//TODO:values are all invalid if total == 0
				double value = (double)((int)(((Double)pie.getValue(i)).doubleValue()*100/(double)pie.total*10))/10;
				// The percentage is truncated to one decimal: value 1 of total 3 gives 333.33,
				// then 333, then 33.3, and an arc of (int)(33.3*3.6) = 119 degrees.
				int length = (int)(value*3.6);
				// The last slice takes whatever is left of 360, so the arcs always sum to exactly
				// 360 despite truncation.
				if(i == n-1)
				{
					length = 360 - offset;
				}
				values[i] = (value);
				lengths[i] = length;
				accum[i] = total;
				degrees[i] = offset;
				// 0.01745277777777778 converts degrees to radians
				double min = Math.sin(0.01745277777777778 * (offset));
				// mins and maxes hold the lowest and highest sine at the slice's start and end
				// angles, widened to -1 or 1 by the checks below; they only decide the drawing
				// order.
				mins[i] = 1*min;
				maxes[i] = 1*min;
				double offset2 = Math.sin(0.01745277777777778 * (offset + length));
				offset2 = 1*offset2;
				if(offset2 > maxes[i])
				{
					maxes[i] = offset2;
				}
				if(offset2 < mins[i])
				{
					
					mins[i] = offset2;
				}
				
				if(offset <= 270 && length >= 270)
				{
					mins[i] = -1;
				}
				if(offset <= 90 && length >= 90)
				{
					maxes[i] = 1;
				}
				offset += length;
				total += value;
				// One polygon per slice, so the s.polygons index matches the slice index; its
				// points are added in pass 2.
				Polygon poly = new Polygon();
				s.polygons.addElement(poly);
			}
			// Selection sort: each round picks the largest remaining maxes and mins entries and
			// overwrites them with -2, which is below any sine, so they are not picked again; both
			// arrays end up all -2.
			for(int i = 0; i < n; i++)
			{
				double max = -2;
				double min = -2;
				int maxpos = 0;
				int minpos = 0;
				for(int j = 0; j < n; j++)
				{
					
					if(maxes[j] > max)
					{
						max = maxes[j];
						maxpos = j;
					}
					if(mins[j] > min)
					{
						min = mins[j];
						minpos = j;
					}
				}
				maxOrder[i] = maxpos;
				minOrder[i] = minpos;
				mins[minpos] = -2;
				maxes[maxpos] = -2;
			}
			//order slice indices by descending sine extents for the drawing passes
			
			StrokeStyle st2;
			int offx = 0;
			int offy = 0;
			// The pie diameter is the smaller of width and height, times scale.
			int size = height;
			int deltay = 1;
			if(width < size) size = width;
			size = (int)(((double)size)*scale);
			// The x offset centres using width and the y offset using height.
			offx = (int)((width - size) / 2);
			offy = (int)((height - size) / 2);
			int hsize = size;
            // Doughnut mode halves the height and gives the side a depth of 15% of size; otherwise
            // deltay stays 1, so only layer 0 is painted.
            if(doughnut)
            {
                hsize = (int)( size * .5 );
                deltay = (int)( size * .15 );
            } 
			// Centre of the flat pie; in doughnut mode the ellipse centre is offy+y+hsize/2
			// instead, which is what the polygon and label code uses.
			int midx = offx+x+size/2;
			int midy = offy+y+size/2;
			
			// Pass 0 paints the back half in maxOrder, pass 1 the front half in minOrder, and pass
			// 2 does outlines, polygons and labels in minOrder.
			for(int a = 0; a < 3; a++)
			{
				// Layers are painted from the deepest, lowest on screen, up to the top face at b =
				// 0, so each later layer covers the one below it.
				for(int b = deltay-1; b >= 0; b--)
				{
					// Pass 2 runs only once, on the first layer value.
					if(a == 2 && b != deltay-1) break;
					
					for(int i = 0; i < n; i++)
					{
						int idx;
						if(a == 0) idx=maxOrder[i];
						else idx=minOrder[i];
						boolean explode = true;
						// A slice with no explodes entry counts as exploded.
						if(pie.explodes.size() > idx)
						{
							explode = ((Boolean)pie.explodes.elementAt(idx)).booleanValue();
						}
						StrokeStyle sliceOutline = outline;
						if(!explode)
						{
							// Outlines are skipped for a slice that is not exploded.
							sliceOutline = null;
						}
						int offx2 = 0;
						int offy2 = 0;
						
						double value = ((Double)pie.getValue(idx)).doubleValue();
						ShapeFill paint = (ShapeFill)pie.paints.elementAt(idx);
						if(paint == null) paint = new ShapeFill(Color.white);
						
						// The edge stroke uses the slice colour darkened once, taken before the
						// fill itself may be darkened below.
						st2 =  new StrokeStyle(.2f, paint.color.darker(), 1);
						// Side layers deeper than 2 pixels are filled two shades darker, while
						// layers 0 to 2 keep the slice colour.
						if(b > 2)
						{
							paint = new ShapeFill(paint.color.darker().darker());
						}
						// A non-exploded slice is shifted labelOffset pixels along its mid-angle.
						// y is negated because screen y grows downward, and halved in doughnut
						// mode to match the half-height disc.
						if(!explode)
						{
							double sin = Math.sin(0.01745277777777778 * (degrees[idx] + lengths[idx]/2));
							double cos = Math.cos(0.01745277777777778 * (degrees[idx] + lengths[idx]/2));
							offx2 = (int)(cos*labelOffset);
							offy2 = (int)(sin*labelOffset);
							offy2 *= -1;
							if(doughnut) offy2 /=2;
						}
						
						if(a == 0 || a == 1) {
							boolean draw = false;
							// Angles 0 to 180 map above the centre (the back), painted in pass 0;
							// 180 to 360 are the front, painted over them in pass 1.
							int start = degrees[idx];
							int extent = lengths[idx];
							//THIS PART HELPS US TO APPEAR SPHERICAL
							if(a == 0 && (degrees[idx] + lengths[idx]) <= 180)
							{
								draw = true;
							}
							if(a == 1 && degrees[idx] >= 180 && (degrees[idx] + lengths[idx]) >= 180)
							{
								draw = true;
							}
							// A slice crossing 180 is split: start 150 with extent 60 is painted
							// as 150 to 180 in pass 0 and 180 to 210 in pass 1.
							if(a == 1 && degrees[idx] <= 180 && (degrees[idx] + lengths[idx]) >= 180)
							{
								draw = true;
								extent = (extent + start) - 180;
								start = 180;
								
							}
							if(a == 0 && degrees[idx] < 180 && (degrees[idx] + lengths[idx]) > 180)
							{
								draw = true;
								extent = 180 - start;
							}
							if(draw)
							{
								paint.paintArc(g, offx+x+offx2, offy+offy2+y+b, size, hsize, start, extent);
								// The edge arc is drawn on the side layers only, not on the top
								// face.
								if(b > 0) st2.drawArcStyled(g, offx+x+offx2, offy+offy2+y+b, size, hsize, start, extent);
							}
						}
						if(sliceOutline != null)
						{
							if(a==2)
							{
								outline.drawArcStyled(g, offx+x, offy+y, size, hsize, degrees[idx], lengths[idx]);
								// A doughnut also gets its lower front rim and the two vertical
								// side edges at the left and right of the disc.
								if(doughnut)
								{
									outline.drawArcStyled(g, offx+x, offy+y+deltay-1, size, hsize, 180, 180);
                                    outline.drawColoredLine(g, offx+x, offy+y+hsize/2, offx+x, offy+y+hsize/2+deltay);
                                    outline.drawColoredLine(g, offx+x+size, offy+y+hsize/2, offx+x+size, offy+y+hsize/2+deltay);
								}
								double sin = Math.sin(0.01745277777777778 * (degrees[idx]+lengths[idx]));
								double cos = Math.cos(0.01745277777777778 * (degrees[idx]+lengths[idx]));
								int ypos = (int)(sin*(size/2));
								int xpos = (int)(cos*(size/2));
								ypos *= -1;
								if(drawRadii && !doughnut) outline.drawColoredLine(g,midx, midy, midx+xpos, midy+ypos);
							}
						}
						if(a==2)
						{
							b = deltay-1;
							// A polygon approximating the top face: the centre, then points on the
							// ellipse at the end, 2/3, 1/3 and start of the arc, including any
							// exploded offset.
							Polygon poly = (Polygon)s.polygons.elementAt(idx);
							poly.addPoint(midx+offx2,offy+y+hsize/2+offy2);
							
							int signx = 1;
							int signy = -1;
							double sin = Math.sin(0.01745277777777778 * (degrees[idx]+lengths[idx]));
							double cos = Math.cos(0.01745277777777778 * (degrees[idx]+lengths[idx]));
							int ypos = (int)(sin*(hsize/2));
							int xpos = (int)(cos*(size/2));
							ypos *= signy;
							xpos *= signx;
							poly.addPoint(midx+xpos+offx2,offy+y+hsize/2+ypos+offy2);
							
							
							signx = 1;
							signy = -1;
							sin = Math.sin(0.01745277777777778 * (degrees[idx]+lengths[idx]*2/3));
							cos = Math.cos(0.01745277777777778 * (degrees[idx]+lengths[idx]*2/3));
							ypos = (int)(sin*(hsize/2));
							xpos = (int)(cos*(size/2));
							ypos *= signy;
							xpos *= signx;
							poly.addPoint(midx+xpos+offx2,offy+y+hsize/2+ypos+offy2);
							
							signx = 1;
							signy = -1;
							sin = Math.sin(0.01745277777777778 * (degrees[idx]+lengths[idx]/3));
							cos = Math.cos(0.01745277777777778 * (degrees[idx]+lengths[idx]/3));
							ypos = (int)(sin*(hsize/2));
							xpos = (int)(cos*(size/2));
							ypos *= signy;
							xpos *= signx;
							poly.addPoint(midx+xpos+offx2,offy+y+hsize/2+ypos+offy2);
							
							signx = 1;
							signy = -1;
							sin = Math.sin(0.01745277777777778 * (degrees[idx]));
							cos = Math.cos(0.01745277777777778 * (degrees[idx]));
							ypos = (int)(sin*(hsize/2));
							xpos = (int)(cos*(size/2));
							ypos *= signy;
							xpos *= signx;
							poly.addPoint(midx+xpos+offx2,offy+y+hsize/2+ypos+offy2);
						}
						if(pie.labelFont != null && a == 2)
						{
							g.setColor(pie.labelColor);
							g.setFont(pie.labelFont);
							
							String aStr = pie.formatLabel(new Double(values[idx]));
							// An empty formatted value is shown as 0.
							if(aStr.compareTo("") == 0) aStr = "0";
							aStr += " %";
							
							String aStr2 = aStr;
							String vStr = pie.formatLabel(new Double(value));
							if(vStr.compareTo("") == 0) vStr = "0";
							
							String label = aStr;
							// The default label is the percentage, or the raw value when
							// showPercent is false.
							if(!pie.showPercent)
							{
								label = vStr;
							}
							if(labelFormat.length() > 0)
							{
								label = labelFormat;
								label = replaceToken(label, "#PERCENTAGE#", aStr2);
								label = replaceToken(label, "#VALUE#", vStr);
								// #LABEL# is replaced only when the slice has a labels entry.
								if(pie.labels.size() > idx)
								{
									label = replaceToken(label, "#LABEL#", (String)pie.labels.elementAt(idx));
								}
							}
							
							int signx = 1;
							int signy = -1;
							int where = degrees[idx]+lengths[idx]/2;
							double sin = Math.sin(0.01745277777777778 * (where));
							double cos = Math.cos(0.01745277777777778 * (where));
							
							// The label anchor lies on the mid-angle, labelScale times the ellipse
							// radii away from the centre.
							int ypos = (int)(sin*(hsize/2)*pie.labelScale);
							int xpos = (int)(cos*(size/2)*pie.labelScale);
							
							ypos *= signy;
							xpos *= signx;
							int offx2__ = 5;
							// Left-half labels end 5 pixels left of the anchor; right-half labels
							// start 5 pixels to its right.
							if(cos < 0)
							{
								offx2__ = -1*(5+g.getFontMetrics().stringWidth(label));
							}
							
							int myOffy = 5 + g.getFontMetrics().getHeight();
							
							// Upper-half labels sit 5 pixels above the anchor; lower-half labels
							// drop one line height plus 5 below it.
							if(sin > 0)
							{
								myOffy = -5;
							} 
							
							int labelx;
							int labely;
							// Only the doughnut position follows the exploded offset; the flat pie
							// uses midy, which equals the ellipse centre there because hsize
							// equals size.
							if(doughnut)
							{
								labelx = midx+offx2+xpos+offx2__;
								labely = offy+y+hsize/2+offy2+ypos+myOffy;
							} else {
								labelx = midx+xpos+offx2__;
								labely = midy+ypos+myOffy;
							}
							
							//Calculate the edge of the pie
							ypos = (int)(sin*(hsize/2));
							xpos = (int)(cos*(size/2));
							ypos *= signy;
							xpos *= signx;
							// The leader line ends at the slice's outer edge, at its mid-angle.
							int centerx = midx+xpos+offx2;
							int centery = offy+y+hsize/2+ypos+offy2;
							
							//Draw Line from edge of pie to label
							if(leaderLine != null)
							{
								int x1 = labelx;
								int y1 = labely;
								int x2 = labelx;
								int y2 = labely;
								int sw = g.getFontMetrics().stringWidth(label);
								int fh = g.getFontMetrics().getHeight();
								
								// The attach point depends on the mid-angle: the text's left end
								// for the right side, below the text for the top, its right end
								// for the left side, and above it for the bottom. On a boundary
								// such as 45, the later test wins.
								if(degrees[idx] + lengths[idx]/2 <=45 || degrees[idx] + lengths[idx]/2 >= 315)
								{
									x1 = labelx-10;
									y1 = labely;
									x2 = labelx-1;
									y2 = labely;
								}
								if(degrees[idx] + lengths[idx]/2 >=45 && degrees[idx] + lengths[idx]/2 <= 135)
								{
									x1 = labelx+sw/2;
									y1 = labely+10;
									x2 = labelx+sw/2;
									y2 = labely+2;
								}
								if(degrees[idx] + lengths[idx]/2 <=225 && degrees[idx] + lengths[idx]/2 >= 135)
								{
									x1 = labelx+sw+10;
									y1 = labely;
									x2 = labelx+sw;
									y2 = labely;
								}
								if(degrees[idx] + lengths[idx]/2 >=225 && degrees[idx] + lengths[idx]/2 <= 315)
								{
									x1 = labelx+sw/2;
									y1 = labely-fh-10;
									x2 = labelx+sw/2;
									y2 = labely-fh-2;
								}
								
								
								leaderLine.drawColoredLine(g, x1, y1, centerx, centery);
								// Draws a line from the pie edge to the attach point, then a short
								// tick toward the text.
								leaderLine.drawColoredLine(g, x1, y1, x2, y2);
							}
							// drawLabel may move the label below earlier ones, while the leader
							// line above uses the unshifted position.
							drawLabel(g,label,labelx,labely);
						}
					}
				}
			}
		}
	}
}
