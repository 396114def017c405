/*
 * Builds a custom user field with 27 numbered columns. setupTitles gives each key from 1 to 27 a
 * display title, then derives that key's filter name from the title through
 * Util.onlyLettersAndDigits, and marks every column with type 1 in the static TYPES array. The
 * constructor hands TYPES and the key "gilmore" to the base class.
 */
package selroria.custom.gilmore;

import com.other.BaseCustomUserField;
import com.other.UserField;
import com.other.Util;

public class GilmoreCustomUserField extends BaseCustomUserField {

	public static Integer NAME         = new Integer(1);
	public static Integer DATE_PLACED  = new Integer(2);
	public static Integer DATE_END     = new Integer(3);
	
	/**
	 * Static and shared by every instance; sized 28 so that the indexes line up with the title
	 * keys 1 to 27.
	 */
	public static int[] TYPES = new int[28];

	public void setupTitles() {
	
		// Index 0 has no title and is marked -1.
		TYPES[0] = -1;
		
		for (int x = 1; x < 28; x++) {
			TYPES[x] = 1;
		}	
		
		mTitles.put(new Integer(1), "Media type");
		mTitles.put(new Integer(2), "SK subtype");
		mTitles.put(new Integer(3), "Lowes Item Code (LOW#)");
		mTitles.put(new Integer(4), "Kit's LOW#");
		mTitles.put(new Integer(5), "Component Description");
		mTitles.put(new Integer(6), "Component Type & location in Lowe's store");
		mTitles.put(new Integer(7), "Width");
		mTitles.put(new Integer(8), "Height");
		mTitles.put(new Integer(9), "Material (substrate / stock)");
		mTitles.put(new Integer(10), "Sides");
		mTitles.put(new Integer(11), "Finishing");
		mTitles.put(new Integer(12), "Colors");
		mTitles.put(new Integer(13), "File handoff date");
		mTitles.put(new Integer(14), "File location");
		mTitles.put(new Integer(15), "Required Hardware");
		mTitles.put(new Integer(16), "Unit of Measure");
		mTitles.put(new Integer(17), "Weight");
		mTitles.put(new Integer(18), "Qty Per Store");
		mTitles.put(new Integer(19), "Number of Stores");
		mTitles.put(new Integer(20), "Quantity for inventory");
		mTitles.put(new Integer(21), "Northwind Quote Number");
		mTitles.put(new Integer(22), "Supplier Name");
		mTitles.put(new Integer(23), "Northwind Cost per Unit");
		mTitles.put(new Integer(24), "Northwind Total Cost");
		mTitles.put(new Integer(25), "Northwind Resale Price per Unit");
		mTitles.put(new Integer(26), "Additional charges");
		mTitles.put(new Integer(27), "Northwind Total Resale Price");

		// This loop must follow the puts above, since each filter name is computed from the title
		// already stored under the same key.
		for (int x = 1; x < 28; x++) {
			Integer key = new Integer(x);
			String title = (String) mTitles.get(key);
			mFilterName.put(key, Util.onlyLettersAndDigits(title));
		}

	}

	/**
	 * TYPES is passed to the base class as it stands when the constructor runs; the row limit and
	 * the two flags are set afterwards.
	 */
	public GilmoreCustomUserField(UserField me) {
		super(me, "gilmore", TYPES);
		this.me = me;
		rowMax = MAX_ITEMS;
		formatWithRows = true;
		noHistory = true;
	}
}
