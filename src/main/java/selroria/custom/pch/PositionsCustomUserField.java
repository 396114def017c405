/*
 * Defines a custom "positions" user field with five columns: title, number, location, group and
 * level. The constructor hands the type codes to the base class, then fills the group and level
 * slots with fixed dropdowns. Titles are registered by setupTitles before the filter names are
 * matched. A row counts as holding data only when its title or number is non-blank.
 */
package selroria.custom.pch;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.Request;
import com.other.UserField;

public class PositionsCustomUserField extends BaseCustomUserField
{



	public static Integer TITLE = new Integer(1);
	public static Integer NUMBER = new Integer(2);
	public static Integer LOCATION = new Integer(3);
	public static Integer GROUP = new Integer(4);
	public static Integer LEVEL = new Integer(5);
	

	

	
	// field type code for each column
	public static int[] TYPES ={-1,
		1,
		1,
		1,
		2,
		2,
		};

	public void setupTitles()
	{
		mTitles.put(TITLE,"Title");
		mTitles.put(NUMBER,"Number");
		mTitles.put(LOCATION,"Location");
		mTitles.put(GROUP,"Group");
		mTitles.put(LEVEL,"Level");

		matchFilterNames();
	}

	public static String[] GROUP_OPTIONS = {
		"AS",
		"CO",
		"CR",
		"CS",
		"DM",
		"EC",
		"ED-EDS",
		"EG",
		"EL",
		"EN-ENG",
		"EX",
		"FI",
		"GL-COI",
		"GL-MAM",
		"GS-SST",
		"GT",
		"IS",
		"LS",
		"PC",
		"PE",
		"PG",
		"PM" };
	public static String[] LEVEL_OPTIONS = { 
		"01",
		"02",
		"03",
		"04",
		"05",
		"06",
		"07",
		"08",
		"09",
		"10",
		"11",
		"12"};
	public PositionsCustomUserField(UserField uf)
	{
		super(uf,"positions",TYPES);

		// Slots 4 and 5 are filled by index, so they must match GROUP and LEVEL. Each option is
		// stored with its own text as both key and value.
		LIST_FIELDS[GROUP.intValue()] =
			populateOptions(GROUP_OPTIONS);
		LIST_FIELDS[LEVEL.intValue()] =
			populateOptions(LEVEL_OPTIONS);
	}

	private static DropdownHashtable populateOptions(String[] options) {
		DropdownHashtable ret = new DropdownHashtable();
		for (int i=0; i<options.length; i++) ret.put(options[i],options[i]);
		ret.setSortOrder(DropdownHashtable.LOAD);
		return ret;
	}






	public boolean showCloseIconLast()
	{
		return true;
	}



	public String getColumnWidth(Request req, int field, String current)
	{
		// No entry in TYPES is 8, so every column here gets 20%.
		if (TYPES[field] == 8) return "4%";
		return "20%";
	}





	public boolean checkForData(int col, String str)
	{


		
		// Whitespace-only text such as "  " yields false, and text in location, group or level
		// never counts. str must be non-null because it is trimmed.
		if (
				(col == TITLE.intValue() && !"".equals(str.trim())) ||
				(col == NUMBER.intValue() && !"".equals(str.trim()))
		   )

			return true;
		return false;
	}



	public int XgetAltOrder(Request req, int index)
	{
		return index;
	}
}
