/*
 * Describes a four-column mailbox entry for a user field. The column numbers below key the titles,
 * filter names and TYPES entries that are handed to BaseCustomUserField. The other methods set a
 * width for each column and decide which cells count as data.
 */
package selroria.custom.advancefirst;

import com.other.BaseCustomUserField;
import com.other.Request;
import com.other.UserField;

public class MailboxCustomUserField extends BaseCustomUserField {
	public static Integer	DETAILS		= new Integer(1);
	public static Integer	USERID		= new Integer(2);
	public static Integer	PASSWORD	= new Integer(3);
	public static Integer	OTHER		= new Integer(4);
	
	/**
	 * Indexed by column number, so entry 0 matches no column and entries 1 to 4 belong to DETAILS
	 * through OTHER.
	 */
	public static int[] TYPES 	= new int[] {-1, 3, 1, 1, 3};
	
	public void setupTitles() {
		mTitles.put(DETAILS, "Mailbox Details");
		mTitles.put(USERID, "Mailbox ID");
		mTitles.put(PASSWORD, "Mailbox Password");
		mTitles.put(OTHER, "Other Mailbox Details");

		mFilterName.put(DETAILS, "Mailbox Details");
		mFilterName.put(USERID, "Mailbox ID");
		mFilterName.put(PASSWORD, "Mailbox Password");
		mFilterName.put(OTHER, "Other Mailbox Details");

		
		}
		
	public MailboxCustomUserField(UserField uf) {
		super(uf,"mailbox", TYPES);
		me = uf;
		rowMax = MAX_ITEMS;
		}

	public String getColumnWidth(Request req, int field, String current) {
		if (field == USERID.intValue() || field == PASSWORD.intValue())
			return "15%";
		return "30%";
		}
		
	/* see BaseCustomUserField for more info on these methods */
	public boolean checkForData(int col, String str) {
		// str must not be null, since trim is called on it; text such as "  " under USERID returns
		// false, and OTHER never counts even when filled.
		if ("".equals(str.trim()))									return false;
		if (col == OTHER.intValue())									return false;
		return true;
		}
	}
