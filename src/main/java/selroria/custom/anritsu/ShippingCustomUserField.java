/*
 * Defines a shipping field with courier, shipped and tracking-number columns. The constructor
 * gives the courier column a fixed dropdown. checkForData reports data only when the shipped
 * column has a non-empty value.
 */
package selroria.custom.anritsu;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.UserField;

public class ShippingCustomUserField extends BaseCustomUserField  
{
	public static Integer COURIER = new Integer(1);
	public static Integer SHIPPED = new Integer(2);
	public static Integer TRACKINGNUM = new Integer(3);
	
	public static int[] TYPES = {
		-1, //not used
		2,//courier
		5,//shipped
		1,//tracking num
	};
	
	/**
	 * The leading empty string gives the dropdown a blank choice.
	 */
	public static String[] COURIER_OPTIONS = 
		{
		"",
		"DHL",
		"EXPEDITORS",
		"FEDEX",
		"FREIGHT",
		"HAND CARRY",
		"PUROLATOR",
		"UPS",
		"USPS",
		};
		
	public void setupTitles()
	{
		mTitles.put(COURIER,"Outbound Courier");
		mTitles.put(SHIPPED,"Shipped/Closed");
		mTitles.put(TRACKINGNUM,"Tracking Number");
		
		
		mFilterName.put(COURIER,"courier");
		mFilterName.put(SHIPPED,"shipped");
		mFilterName.put(TRACKINGNUM,"trackingnum");
	}
	
	public ShippingCustomUserField(UserField uf)
	{
		super(uf,"shipping",TYPES);
		me = uf;
		rowMax = MAX_ITEMS;
		// The array is sized by TYPES so every column number is a valid index, but only the
		// courier slot is filled.
		LIST_FIELDS = new DropdownHashtable[TYPES.length];
		LIST_FIELDS[COURIER.intValue()] = populateOptions(COURIER_OPTIONS);
	}
	
	private static DropdownHashtable populateOptions(String[] options)
	{
		DropdownHashtable ret = new DropdownHashtable();
		for(int i = 0; i < options.length; i++)
		{
			// Each option maps to itself, so the stored key and the displayed text are the same
			// string.
			ret.put(options[i], options[i]);
		}
		ret.setSortOrder(DropdownHashtable.LOAD);
		return ret;		
	}
	
	/**
	 * Only the shipped column counts. For example, column 2 with "x" returns true, while column 3
	 * with any text returns false.
	 */
	public boolean checkForData(int col,String str)
	{
		if(col == SHIPPED.intValue() && str.length() > 0)
		{
			return true;
		}
		return false;
	}

}
