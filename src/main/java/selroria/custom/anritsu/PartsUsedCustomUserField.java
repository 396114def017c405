/*
 * Defines a parts-used field made of rows with five numbered columns. It passes the key
 * "partsUsed" and the per-column type codes to the base class. It also stores each column's title
 * and filter name under that column's number.
 */
package selroria.custom.anritsu;

import com.other.BaseCustomUserField;
import com.other.UserField;

public class PartsUsedCustomUserField extends BaseCustomUserField  
{
	public static Integer QTY = new Integer(1);
	public static Integer PN = new Integer(2);
	public static Integer DESC = new Integer(3);
	public static Integer LOCATION = new Integer(4);
	public static Integer PRICE = new Integer(5);


	
	/**
	 * This array is indexed by column number, so slot 0 is a placeholder and column n reads
	 * TYPES[n].
	 */
	public static int[] TYPES = {
		-1, //not used
		4,//qty
		1,//partnum
		1,//desc
		1,//location
		4,//price
	};
	
	public void setupTitles()
	{
		mTitles.put(QTY,"QTY");
		mTitles.put(PN,"P/N");
		mTitles.put(DESC,"Description/SN");
		mTitles.put(LOCATION,"Location");
		mTitles.put(PRICE,"Customer Price");
		
		mFilterName.put(QTY,"quantity");
		mFilterName.put(PN,"partnum");
		mFilterName.put(DESC,"desc");
		mFilterName.put(LOCATION,"location");
		mFilterName.put(PRICE,"price");

	}
	
	public PartsUsedCustomUserField(UserField uf)
	{
		super(uf,"partsUsed",TYPES);
		me = uf;
		rowMax = MAX_ITEMS;
	}

}
