/*
 * Defines a custom user field with six columns (name, second name, location, type, IP and other),
 * stored under the prefix LegacyConfigItem. The constructor passes the prefix and TYPES to
 * BaseCustomUserField and then sets a 1000-row limit with icons off. setupTitles maps each of the
 * six column keys to one label, which is used for both its title and its filter name.
 */
package selroria.custom.adobe;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.UserField;

public class LegacyConfigurationItemCustomUserField extends BaseCustomUserField {

	public static Integer NAME = new Integer(1);

	public static Integer NAME2 = new Integer(2);

	public static Integer LOCATION = new Integer(3);

	public static Integer TYPE = new Integer(4);

	public static Integer IP = new Integer(5);

	public static Integer OTHER = new Integer(6);

	private static String mCustomPrefix = "LegacyConfigItem";

	/**
	 * Keys 1 to 6 index this array, and index 0 holds -1, so NUM_FIELDS is 7 for six columns.
	 */
	public static int[] TYPES = new int[] { -1,

	1, 1, 1, 1, 1, 1 };

	public static int NUM_FIELDS = TYPES.length;

	public void setupTitles() {

		mTitles.put(NAME, "Name");
		mTitles.put(NAME2, "Name 2");
		mTitles.put(LOCATION, "Location");
		mTitles.put(TYPE, "Type");
		mTitles.put(IP, "IP");
		mTitles.put(OTHER, "Other");

		mFilterName.put(NAME, "Name");
		mFilterName.put(NAME2, "Name 2");
		mFilterName.put(LOCATION, "Location");
		mFilterName.put(TYPE, "Type");
		mFilterName.put(IP, "IP");
		mFilterName.put(OTHER, "Other");
	}

	public LegacyConfigurationItemCustomUserField(UserField uf) {
		super(uf, mCustomPrefix, TYPES);
		me = uf;

		rowMax = 1000;
		noicons = true;

	}

	/**
	 * Returns a dropdown in which every option string maps to itself, with the LOAD sort order
	 * set.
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
	 * Comparing an Integer to an int unboxes it; a null element or a null array throws, and the
	 * catch returns false.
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
