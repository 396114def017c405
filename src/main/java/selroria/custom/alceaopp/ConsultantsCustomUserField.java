package selroria.custom.alceaopp;

import com.other.BaseCustomUserField;
import com.other.UserField;

/**
 * This class extends BaseCustomUserField in order to create a customized field
 * recording consultants with their placement and contract end dates.
 */
public class ConsultantsCustomUserField extends BaseCustomUserField {
	public static Integer NAME = new Integer(1);
	public static Integer DATE_PLACED = new Integer(2);
	public static Integer DATE_END = new Integer(3);

	/**
	 * Indexed by the column constants with entry 0 unused, so a new column needs both a constant
	 * and a TYPES entry at that index.
	 */
	public static int[] TYPES = {-1, 1, 5, 5};

	/***********************************
	 * Sets the titles for the columns.
	 ***********************************/
	@Override
	public void setupTitles() {
		mTitles.put(NAME, "Consultant Name");
		mTitles.put(DATE_PLACED, "Date Placed");
		mTitles.put(DATE_END, "Contract End Date");

		// set up names for filters
		mFilterName.put(NAME, "ConsultantName");
		mFilterName.put(DATE_PLACED, "DatePlaced");
		mFilterName.put(DATE_END, "ContractEndDate");
	}
	
	/**
	 * creates a new CustomUserField
	 */
	public ConsultantsCustomUserField(UserField userField) {
		// The field name and TYPES are handed to the base class, which sets up the columns from
		// them.
		super(userField, "consultants", TYPES);
		me = userField;
		rowMax = MAX_ITEMS;
	}
}
