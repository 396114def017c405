/*
 * Defines a custom user field with a single column, the CI name, stored under the prefix ciName.
 * The constructor passes that prefix and TYPES to BaseCustomUserField, then sets a 1000-row limit
 * and turns icons off. setupTitles gives column 1 its display title and filter name.
 */
package selroria.custom.adobe;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.UserField;

public class CiNameCustomUserField extends BaseCustomUserField {

	public static Integer NAME = new Integer(1);

	private static String mCustomPrefix = "ciName";

	/**
	 * Index 0 holds -1 and column NAME (1) sits at index 1, so NUM_FIELDS is 2, one more than the
	 * number of columns.
	 */
	public static int[] TYPES = new int[] { -1,

	1, };

	public static int NUM_FIELDS = TYPES.length;

	@Override
	public void setupTitles() {

		mTitles.put(NAME, "CI Name");

		mFilterName.put(NAME, "CI Name");

	}

	public CiNameCustomUserField(UserField uf) {
		super(uf, mCustomPrefix, TYPES);
		me = uf;

		rowMax = 1000;
		noicons = true;
	}

	/**
	 * Maps each option string to itself, then sets the LOAD sort order.
	 */
	private static DropdownHashtable populateOptions(String[] options) {
		DropdownHashtable ret = new DropdownHashtable();

		for (int i = 0; i < options.length; i++) {
			ret.put(options[i], options[i]);
		}

		ret.setSortOrder(DropdownHashtable.LOAD);

		return ret;
	}

	/**
	 * The == comparison unboxes each element, so a null element or a null array throws; the catch
	 * turns that into false.
	 */
	public boolean arrayContains(Integer[] a, int x) {
		try {
			for (int i = 0; i < a.length; i++) {
				if (a[i] == x)
					return true;
			}
		} catch (Exception ex) {
			return false;
		}
		return false;
	}

}
