/*
 * Defines a custom user field for support groups with four columns: time, group, contact and team
 * calendar. It is stored under the prefix supportGroup. The constructor passes the prefix and
 * TYPES to BaseCustomUserField, and setupTitles uses one label per column as both its title and
 * its filter name. Unlike the other fields of this kind shown here, it limits rows to 5.
 */
package selroria.custom.adobe;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.UserField;

public class LegacySupportGroupCustomUserField extends BaseCustomUserField {

	public static Integer SUPPORT_TIME = new Integer(1);

	public static Integer SUPPORT_GROUPNAME = new Integer(2);

	public static Integer SUPPORT_CONTACT = new Integer(3);
	
	public static Integer SUPPORT_TEAM_CALENDAR  = new Integer(4);

	private static String mCustomPrefix = "supportGroup";

	/**
	 * Index 0 holds -1 and keys 1 to 4 follow, so NUM_FIELDS is 5, one more than the four columns.
	 */
	public static int[] TYPES = new int[] { -1,

	1, 1, 1, 1 };

	public static int NUM_FIELDS = TYPES.length;

	public void setupTitles() {

		mTitles.put(SUPPORT_TIME, "Time PST");
		mTitles.put(SUPPORT_GROUPNAME, "Group");
		mTitles.put(SUPPORT_CONTACT, "Contact");
		mTitles.put(SUPPORT_TEAM_CALENDAR, "GC Calendar");
		
		mFilterName.put(SUPPORT_TIME, "Time PST");
		mFilterName.put(SUPPORT_GROUPNAME, "Group");
		mFilterName.put(SUPPORT_CONTACT, "Contact");
		mFilterName.put(SUPPORT_TEAM_CALENDAR, "GC Calendar");
	}

	public LegacySupportGroupCustomUserField(UserField uf) {
		super(uf, mCustomPrefix, TYPES);
		me = uf;

		// Caps this field at 5 rows, far below the 1000 used by the configuration item fields.
		rowMax = 5;
		noicons = true;

	}

	/**
	 * Each option string is stored as both key and value, and the LOAD sort order is set before
	 * returning.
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
	 * A null array, or a null element met before a match, makes unboxing throw, and the method
	 * then returns false.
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
