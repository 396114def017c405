/*
 * Defines a "medications" user field with three columns (medication name, strength and frequency),
 * supplying their titles and filter labels and handing a per-column type table to the base class.
 */
package selroria.custom;

import com.other.BaseCustomUserField;
import com.other.UserField;

public class MedicationsCustomUserField extends BaseCustomUserField
{
	public static Integer NAME = new Integer( 1 );
	public static Integer STRENGTH = new Integer( 2 );
	public static Integer HOWOFTEN = new Integer( 3 );

	/**
	 * Index 0 holds -1 so that entries line up with column keys 1 to 3.
	 */
	public static int[] TYPES = {	-1,
					1,
					1,
					1 };
	
	public void setupTitles()
	{
		mTitles.put( NAME, "Name of Medication or Vitamin/Supplement" );
		mTitles.put( STRENGTH, "Strength" );
		mTitles.put( HOWOFTEN, "How often is it taken?" );
		
		mFilterName.put( NAME, "Name of Medication or Vitamin/Supplement" );
		mFilterName.put( STRENGTH, "Strength" );
		mFilterName.put( HOWOFTEN, "How often is it taken?" );
	}
	
	public MedicationsCustomUserField( UserField uf )
	{
		super( uf, "medications", TYPES );
		me = uf;
		// The row limit is taken from the inherited MAX_ITEMS.
		rowMax = MAX_ITEMS;
	}
}
