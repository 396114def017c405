/*
 * Describes a six-column trading partner entry for a user field, built on BaseCustomUserField like
 * the mailbox field. Column numbers key the titles, filter names, TYPES and LIST_FIELDS slots. The
 * constructor fills the comms-type and message-format columns with fixed dropdown choices.
 * checkForData counts a cell as data only in the trading partner column.
 */
package selroria.custom.advancefirst;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.Request;
import com.other.UserField;

public class TradingPartnerCustomUserField extends BaseCustomUserField {
	public static Integer	TRADINGPARTNER	= new Integer(1);
	public static Integer	COMMSTYPE		= new Integer(2);
	public static Integer	MESSAGEFORMAT	= new Integer(3);
	public static Integer	SUPPLIERCODE	= new Integer(4);
	public static Integer	ACCOUNTCODE		= new Integer(5);
	public static Integer	OTHER			= new Integer(6);
	
	/**
	 * Indexed by column number, so entry 0 matches no column and entries 1 to 6 belong to
	 * TRADINGPARTNER through OTHER.
	 */
	public static int[] TYPES 	= new int[] {-1, 1, 2, 2, 1, 1, 3};
	
	public static String[] COMMS_OPTIONS = {"", "AS1", "AS2", "VAN", "Tradanet", "EDI Express", "FTP", "FTPS", "Email", "HTTP"};
	public static String[] MESSAGEFORMAT_OPTIONS = {"", "XML", "EDI", "HTML", "CSV", "Flat File"};
	
	public void setupTitles() {
		mTitles.put(TRADINGPARTNER, "Trading Partner");
		mTitles.put(COMMSTYPE, "VAN/Comms Type");
		mTitles.put(MESSAGEFORMAT, "Message Format");
		mTitles.put(SUPPLIERCODE, "Supplier Code");
		mTitles.put(ACCOUNTCODE, "Account Code");
		mTitles.put(OTHER, "Other Trading Partner Details");

		mFilterName.put(TRADINGPARTNER, "Trading Partner");
		mFilterName.put(COMMSTYPE, "Mailbox ID");
		mFilterName.put(MESSAGEFORMAT, "Mailbox Password");
		mFilterName.put(SUPPLIERCODE, "Supplier Code");
		mFilterName.put(ACCOUNTCODE, "Account Code");
		mFilterName.put(OTHER, "Other Trading Partner Details");

		
		}
		
	private static DropdownHashtable populateOptions(String[] options) {
		DropdownHashtable ret = new DropdownHashtable();
		// Each option string is stored as both key and value, taken in array order.
		for (int i=0; i<options.length; i++) {
			ret.put(options[i], options[i]);
			}
		ret.setSortOrder(DropdownHashtable.LOAD);
		return ret;
		}

	public TradingPartnerCustomUserField(UserField uf) {
		super(uf,"tradingpartner", TYPES);
		me = uf;
		rowMax = MAX_ITEMS;
		// LIST_FIELDS uses the same column numbers as TYPES, so slots 2 and 3 receive the comms
		// and message-format choices.
		LIST_FIELDS[COMMSTYPE.intValue()] = populateOptions(COMMS_OPTIONS);
		LIST_FIELDS[MESSAGEFORMAT.intValue()] = populateOptions(MESSAGEFORMAT_OPTIONS);
		}

	public String getColumnWidth(Request req, int field, String current) {
		if (field == OTHER.intValue())
			return "30%";
		// Five columns at 13% plus OTHER at 30% total 95%; any other field number also gets 13%.
		return "13%";
		}
		
	/* see BaseCustomUserField for more info on these methods */
	public boolean checkForData(int col, String str) {
		// str must not be null, since trim is called on it.
		if ("".equals(str.trim()))									return false;
		// Non-blank text counts only under TRADINGPARTNER, so "X1" under SUPPLIERCODE returns
		// false.
		if (col == TRADINGPARTNER.intValue())						return true;
		return false;
		}
	}
