package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

// A data series with a running total and, for each value, a fill,
// a flag and a label
public class PieDataset extends DataSeries
	{
	// Properties
	public double total = 0;
	public Color color = Color.black;
	public Font font = new Font ("Arial", Font.BOLD, 10);
	public double width = 1;
	public boolean visible = true;
	public Vector fills = new Vector (0, 2);
	public Vector includeInTotal = new Vector (0, 2); // One Boolean per value
	public Vector labels2 = new Vector (0, 2);


	// Constructors
	public PieDataset()
		{
		}
	public PieDataset (double[] valueSet, ShapeFill[] fills2, boolean[] includeInTotal2, String[] labels3)
		{
		// fills2 is indexed without a length check, so it must hold at least valueSet.length
		// entries. Missing labels default to "" and missing flags to true.
		String label = "";
		int i = 1;

		// For each value...
		for (i = 0; i < valueSet.length; i++)
			{
			// Determine flag and label
			label = "";
			boolean b = true;
			if (labels3 != null && labels3.length > i) label = labels3[i];
			if (includeInTotal2 != null && includeInTotal2.length > i)
				{
				b = includeInTotal2[i];
				}

			// Add to set
			addLabelledValue (valueSet[i], fills2[i], b, label);
			}
		}


	// Add a value
	public void addValue (double d, ShapeFill f)
		{
		super.values.addElement (new Double (d));
		// total adds every value whatever its includeInTotal flag.
		total += d;
		fills.addElement (f);
		// addValue always marks the value as included and adds no entry to labels2.
		includeInTotal.addElement (new Boolean (true));
		}
	
	
	// Add a value with its fill, flag and label
	public void addLabelledValue (double d, ShapeFill f, boolean b, String k)
		{
		super.values.addElement (new Double (d));
		total += d;
		fills.addElement (f);
		includeInTotal.addElement (new Boolean (b));
		// A null label is stored as "", so labels2 keeps one entry per value added this way.
		if (k != null) labels2.addElement (k);
		else labels2.addElement ("");
		}

		
	}
