/*
 * Defines a repeating payment table of up to 20 rows with amount, date and method columns, built
 * on BaseCustomUserField with one type code per column in TYPES. The constructor fills the method
 * column's dropdown. cellAdjustments normalizes each submitted cell: dates become epoch
 * milliseconds and amounts get two decimal places.
 */
package selroria.custom.event;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;

import java.text.DecimalFormat;
import java.util.Date;

public class PaymentCustomUserField extends BaseCustomUserField
{

	public static Integer AMOUNT = new Integer(1);
	public static Integer DATE = new Integer(2);
	public static Integer METHOD = new Integer(3);

	public static final DecimalFormat AMOUNT_FORMAT = new DecimalFormat("0.00");

	/**
	 * One type code per column number, with index 0 unused, matching AMOUNT, DATE and METHOD.
	 */
	public static int[] TYPES = {
		-1,
		4,
		5,
		2
	};

	public static String[] METHOD_OPTIONS = {
		"E-Transfer",
		"Cash",
		"Cheque",
		"Visa",
		"MasterCard"
	};

	public void setupTitles()
	{
		mTitles.put(AMOUNT, "Payment Amount ($)");
		mTitles.put(DATE, "Payment Date");
		mTitles.put(METHOD, "Payment Method");

		mFilterName.put(AMOUNT, "amount");
		mFilterName.put(DATE, "date");
		mFilterName.put(METHOD, "method");
	}

	public PaymentCustomUserField(UserField uf)
	{
		super(uf, "payment", TYPES);
		me = uf;
		rowMax = 20;

		LIST_FIELDS[METHOD.intValue()] = populateOptions(METHOD_OPTIONS);
	}

	/**
	 * A row counts as filled only when the amount or the date is non-empty; a method alone does
	 * not count.
	 */
	public boolean checkForData(int col, String str)
	{
		if(col == AMOUNT.intValue() && str.length() > 0)
		{
			return true;
		}
		else if(col == DATE.intValue() && str.length() > 0)
		{
			return true;
		}
		return false;
	}

	private static DropdownHashtable populateOptions(String[] options)
	{
		DropdownHashtable ret = new DropdownHashtable();
		for(int i = 0; i < options.length; i++)
		{
			// Each option uses its label as both key and value.
			ret.put(options[i], options[i]);
		}
		ret.setSortOrder(DropdownHashtable.LOAD);
		return ret;
	}

	public String cellAdjustments(Request req, int col, String str, int row) throws Exception
	{
		if(isDate(col) && str.length() > 0)
		{
			UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
			// Reads the date from the request parameter <prefix>Row<row>Cell<col>; if no date
			// results, the typed text is kept.
			Date date =
				SubmitBug.getDate(
					req,
					customPrefix + "Row" + row + "Cell" + col,
					"" + mTitles.get(new Integer(col)),
					up,
					"");
			if(date != null)
			{
				str = "" + date.getTime();
			}
		}

		if(col == AMOUNT.intValue())
		{
			try
			{
				double d = Double.parseDouble(str);
				// DecimalFormat is not thread-safe and this instance is shared, hence the lock.
				// For example, "12.5" becomes "12.50", while non-numeric text is left as typed.
				synchronized(AMOUNT_FORMAT)
				{
					str = AMOUNT_FORMAT.format(d);
				}
			}
			catch(Exception ex)
			{
			}
		}
		return str;
	}

	public boolean readonlyTableCellAlignRight()
	{
		return true;
	}
}
