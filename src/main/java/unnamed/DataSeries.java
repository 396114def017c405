package unnamed;

import java.text.DecimalFormat;
import java.util.Vector;

/**
 * Stores one data series to be displayed in a chart. 
 * The data is stored as two Vectors of Numbers for X and Y axis values respectively.
 * @see Chart
 */
public class DataSeries {
		
	/**
	 * xValues and yValues are kept index-parallel. addPoint grows both by one. Each Vector starts
	 * empty and grows by 5.
	 */
	public Vector xValues = new Vector(0, 5);
	/**
	 * One of the two component data vectors.
	 * The data is stored as two Vectors of Numbers for X and Y axis values respectively.
	 */
	public Vector yValues = new Vector(0, 5);
	/**
	 * Stores geometric shapes that are useful to check user clicks.
	 */
	public Vector pointShapes = new Vector(0, 5);
	/**
	 * Optional labels for each point.
	 */
	public String [] labels;
	/**
	 * The unit attached to the values in this series.
	 */
	public String unit = "";
	/**
	 * The pattern used to display the y value in labels.
	 * See DecimalFormat for details.
	 * @see java.text.DecimalFormat
	 */
	public String numberFormatPattern = "######.##";
	/** Marks that this series should be assigned the second y axis.*/
	public boolean enabled = false;
	/**
	 * Marks that y value -9 indicates missing data for this series.
	 */
	public double nullValue = -9;
	
	/**
	 * Creates an empty series.
	 */
	public DataSeries() {}
	/**
     * Creates a series from an array of y values.
     * The x values of each point are equal to its index in the array.
     * @param points The array containing the values for the y axis.
     */
	public DataSeries(double[] points) {		
		   // x is the index boxed as a Double. ArrowPanel casts getX to Double, so x values added
		   // elsewhere must also be Double.
		   for (int i=0; i< points.length; i++)
			   addPoint(new Double(i), new Double(points[i]));
		}
		
	/**
     * Creates a series from an array of y values.
     * The x values of each point are equal to its index in the array.
     * @param points The array containing the values for the y axis.
     */
	public DataSeries(Double[] points) {		
		   // A null element becomes a null y, which ArrowPanel treats as missing data.
		   for (int i=0; i< points.length; i++)
			   addPoint(new Double (i), points[i]);
		}

	/**
	 * Adds one point to this series.
	 * @param x The x value of the point.
	 * @param y The y value of the point.
	 */
	public void addPoint(Object x, Object y) {
		xValues.addElement(x);
		yValues.addElement(y);
	}
	/**
	 * Returns the number of values in this series.
	 * @return The number of values in the series.
	 */
	public int size() {
		// Counts x values only, so it relies on both vectors having equal length.
		return xValues.size();
	}
	/**
	 * Changes the set of values along the X axis used in this series.
	 * The y values are retained for each index
	 * @param newValues An array of values to be used a x axis values.
	 */
	public void setXValues(double newValues[]) {
		// Only existing indexes are overwritten. Extra new values are ignored, and a shorter array
		// leaves the remaining x values unchanged.
		for (int i = 0; i< newValues.length; i++) {
			if (i < xValues.size()) xValues.setElementAt(new Double(newValues[i]),i);
		}
	}
	/**
	 * Returns the x value of data point that has the specified index in this series.
	 * @param index Index of the data point whose x value we want.
	 * @return X value of the point.
	 */
	public Object getX(int index) {
		return xValues.elementAt(index);
	}
	/**
	 * Returns the y value of data point that has the specified index in this series.
	 * @param index Index of the data point whose y value we want.
	 * @return Y value of the point.
	 */
	public Object getY(int index) {
		return yValues.elementAt(index);
	}
	/* Takes a value and converts it into a string, according to the number format in this series.
	 * @param value The value to format
	 * @return String representation of the value.
	 *
	 */
	public String formatValue(Double value) {
		// An empty pattern falls back to Double.toString. With the default pattern, 3.14159 prints
		// "3.14" and 2.0 prints "2".
		if (numberFormatPattern.compareTo("") == 0) {			
			return value.toString();			
		}
		// A new DecimalFormat is built on every call.
		DecimalFormat formatter = new DecimalFormat(numberFormatPattern);		
		return formatter.format(value.doubleValue());
	}
}
