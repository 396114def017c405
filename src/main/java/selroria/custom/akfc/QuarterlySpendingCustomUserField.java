package selroria.custom.akfc;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.UserField;

/**
 * This class extends BaseCustomUserField in order to create a customized field
 * recording quarterly spending: quarter, year, actual and forecast amounts.
 */
public class QuarterlySpendingCustomUserField extends BaseCustomUserField {
	public static Integer QUARTER = new Integer(1);
	public static Integer YEAR = new Integer(2);
	public static Integer ACTUAL = new Integer(3);
	public static Integer FORECAST = new Integer(4);
	/**
	 * TYPES is indexed by the column constants above, so entry 0 is only a placeholder and the
	 * array must stay one longer than the highest column number.
	 */
	public static int[] TYPES = {-1, 2, 4, 4, 4};
	
    // values for dropdowns
    public static String[] QUARTER_OPTIONS = {"Jan-Mar", "Apr-June", "July-Sept", "Oct-Dec"};
    
    /***********************************
	 * Sets the titles for the columns.
	 ***********************************/
	@Override
	public void setupTitles() {
		mTitles.put(QUARTER, "Quarter");
		mTitles.put(YEAR, "Year");
		mTitles.put(ACTUAL, "Actual");
		mTitles.put(FORECAST, "Forecast");

		// set up names for filters
		mFilterName.put(QUARTER, "Quarter");
		mFilterName.put(YEAR, "Year");
		mFilterName.put(ACTUAL, "Actual");
		mFilterName.put(FORECAST, "Forecast");
	}
	
	/**
	 * creates a new CustomUserField
	 */
	public QuarterlySpendingCustomUserField(UserField userField) {
		super(userField, "quarterlySpending", TYPES);
		me = userField;
		rowMax = MAX_ITEMS;
		// Sized like TYPES so a column constant can index it directly; only the quarter column
		// gets a dropdown.
		LIST_FIELDS = new DropdownHashtable[TYPES.length];

		LIST_FIELDS[QUARTER.intValue()] = populateOptions(QUARTER_OPTIONS);
	}
	
	/**
	 * Each option is used as both the stored value and the shown label.
	 */
	private static DropdownHashtable populateOptions(String[] options) {
		DropdownHashtable ret = new DropdownHashtable();
		for (int i=0;i<options.length; i++)
		{
			ret.put(options[i], options[i]);
		}
		ret.setSortOrder(DropdownHashtable.LOAD);
		return ret;
	}
}
