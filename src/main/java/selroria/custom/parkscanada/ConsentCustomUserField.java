/*
 * Defines a five-column consent field on top of BaseCustomUserField. Each column has an Integer
 * key from 1 to 5, a type code at the same index of TYPES, and one title that setupTitles stores
 * under that key in both mTitles and mFilterName. The constructor passes the string "consent" and
 * TYPES to the superclass. It also shows five numbered rows and supplies five checkbox labels.
 */
package selroria.custom.parkscanada;

import com.other.BaseCustomUserField;
import com.other.UserField;

public class ConsentCustomUserField extends BaseCustomUserField {
	public static int MAX_ITEMS = 5;

	// ENUM to index titles and titles mapping
	public static Integer CHECKS = new Integer(1);
	public static Integer INITIALS = new Integer(2);
	public static Integer OFFICIALSNAME = new Integer(3);
	public static Integer OFFICIALSINITIALS = new Integer(4);
	public static Integer OFFICIALSPHONE = new Integer(5);

	/**
	 * Position 0 holds -1 only as filler, so TYPES[k] belongs to the column whose key constant is
	 * k, and the array length (6) is one more than the column count.
	 */
	public static int[] TYPES = new int[] {
		-1, // just to start index at 1
		8,
		1,
		1,
		1,
		1,
	};

	@Override
	public void setupTitles() {
		mTitles.put(CHECKS, "Checks Required (See Instructions)");
		mTitles.put(INITIALS, "Applicant's Initials");
		mTitles.put(OFFICIALSNAME, "Name of official (print)");
		mTitles.put(OFFICIALSINITIALS, "Official's Initials");
		mTitles.put(OFFICIALSPHONE, "Official's Telephone number");

		mFilterName.put(CHECKS, "Checks Required (See Instructions)");
		mFilterName.put(INITIALS, "Applicant's Initials");
		mFilterName.put(OFFICIALSNAME, "Name of official (print)");
		mFilterName.put(OFFICIALSINITIALS, "Official's Initials");
		mFilterName.put(OFFICIALSPHONE, "Official's Telephone number");

	}

	public ConsentCustomUserField(UserField uf) {
		super(uf, "consent", TYPES);
		visibleRows = 5;
		numberRows = true;

		String[] myCheckboxLabels = {
			"Date of birth, address, education, professional qualifications, employment history, personal character references",
			"Criminal record check",
			"Credit check (financial assessment, including credit records check)",
			"Loyalty (security assessment only)",
			"Other (specify, see instructions)"
		};
		this.checkboxLabels = myCheckboxLabels;
	}
}
