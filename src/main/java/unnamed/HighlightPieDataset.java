/*
 * Builds a pie dataset with one slice per value, each paired with the paint at the same index.
 */
package unnamed;

import java.awt.Color;

public class HighlightPieDataset extends PieDataset
{
	public StrokeStyle highlightStroke = new StrokeStyle(4f,Color.black,1);
	public int explodePercent = 80;
	public HighlightPieDataset(double[] vals,ShapeFill[] mpaints)
	{
		super();
		int i; for(i =0;i < vals.length; i++)
		{
			addSlice(vals[i],mpaints[i]);
		}
	}

}
