/*
 * Defines a six-column conviction record field on top of BaseCustomUserField. Keys CHARGE to
 * CONVICTIONDATE run from 1 to 6, TYPES holds each column's type code at the same index, and
 * setupTitles stores one title per key in both mTitles and mFilterName. The constructor only
 * passes the string "conviction" and TYPES to the superclass.
 */
package selroria.custom.parkscanada;

import com.other.BaseCustomUserField;
import com.other.UserField;

public class ConvictionCustomUserField extends BaseCustomUserField {
	public static int MAX_ITEMS = 5;

	// ENUM to index titles and titles mapping
	public static Integer CHARGE = new Integer(1);
	public static Integer FORCE = new Integer(2);
	public static Integer CITY = new Integer(3);
	public static Integer PROVINCE = new Integer(4);
	public static Integer COUNTRY = new Integer(5);
	public static Integer CONVICTIONDATE = new Integer(6);

	/**
	 * The filler at index 0 keeps TYPES[6] aligned with CONVICTIONDATE.
	 */
	public static int[] TYPES = new int[] {
		-1, // just to start index at 1
		1,
		1,
		1,
		1,
		1,
		5
	};

	@Override
	public void setupTitles() {
		mTitles.put(CHARGE, "Charge(s)");
		mTitles.put(FORCE, "Name of police force");
		mTitles.put(CITY, "City");
		mTitles.put(PROVINCE, "Province");
		mTitles.put(COUNTRY, "Country");
		mTitles.put(CONVICTIONDATE, "Date of conviction");

		mFilterName.put(CHARGE, "Charge(s)");
		mFilterName.put(FORCE, "Name of police force");
		mFilterName.put(CITY, "City");
		mFilterName.put(PROVINCE, "Province");
		mFilterName.put(COUNTRY, "Country");
		mFilterName.put(CONVICTIONDATE, "Date of conviction");
	}

	public ConvictionCustomUserField(UserField uf) {
		super(uf, "conviction", TYPES);
	}
}
