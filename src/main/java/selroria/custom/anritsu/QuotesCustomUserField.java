/*
 * Defines a two-column quotes field under the key "quotes", capped at ten rows, with titles and
 * filter names stored by column number.
 */
package selroria.custom.anritsu;

import com.other.BaseCustomUserField;
import com.other.UserField;

public class QuotesCustomUserField extends BaseCustomUserField  
{
	public static Integer QUOTE_NUM = new Integer(1);
	public static Integer QUOTE_VAL = new Integer(2);
	
	/**
	 * Slot 0 is a placeholder, so the column constants index this array directly.
	 */
	public static int[] TYPES = {
		-1, //not used
		1,//quote num
		1,//value
		};
	
	public void setupTitles()
	{
		mTitles.put(QUOTE_NUM,"Quote Number");
		mTitles.put(QUOTE_VAL,"Value");
		
		
		mFilterName.put(QUOTE_NUM,"quantity");
		mFilterName.put(QUOTE_VAL,"partnum");
	}
	
	public QuotesCustomUserField(UserField uf)
	{
		super(uf,"quotes",TYPES);
		me = uf;
		rowMax = 10;
	}

}
