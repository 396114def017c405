/*
 * Defines a custom user field with four columns (CI name, URL, location and IP), stored under the
 * prefix configItem. The constructor hands the prefix and TYPES to BaseCustomUserField, then
 * allows up to 1000 rows and disables icons. setupTitles registers the same text as both the title
 * and the filter name for each column key.
 */
package selroria.custom.adobe;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.UserField;

public class ConfigurationItemCustomUserField extends BaseCustomUserField {

	public static Integer NAME = new Integer(1);

	public static Integer NAME2 = new Integer(2);

	public static Integer LOCATION = new Integer(3);

	public static Integer IP = new Integer(4);

	private static String mCustomPrefix = "configItem";

	/**
	 * Column keys 1 to 4 index this array directly, with -1 filling index 0, so NUM_FIELDS is 5
	 * for four columns.
	 */
	public static int[] TYPES = new int[] { -1,

	1, 1, 1, 1 };

	public static int NUM_FIELDS = TYPES.length;

	public void setupTitles() {

		mTitles.put(NAME, "CI Name");
		mTitles.put(NAME2, "URL");
		mTitles.put(LOCATION, "Location");
		mTitles.put(IP, "IP");

		mFilterName.put(NAME, "CI Name");
		mFilterName.put(NAME2, "URL");
		mFilterName.put(LOCATION, "Location");
		mFilterName.put(IP, "IP");
	}

	public ConfigurationItemCustomUserField(UserField uf) {
		super(uf, mCustomPrefix, TYPES);
		me = uf;

		rowMax = 1000;
		noicons = true;

	}

	/**
	 * Each option becomes both key and value, and the LOAD sort order is set afterwards.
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
	 * A null array, or a null element reached before a match, throws during unboxing and yields
	 * false.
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
