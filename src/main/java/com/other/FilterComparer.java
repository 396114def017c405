/*
 * Orders FilterStruct objects by filter name, ignoring case, by comparing upper-cased names; a
 * null name would throw.
 */
package com.other;

/*
 Compares filters by name, ignoring case.
*/

public class FilterComparer implements Comparer, Cloneable 
{
	@Override
	public int compare (Object o1, Object o2)
	{
        FilterStruct fs1 = (FilterStruct) o1;
		FilterStruct fs2 = (FilterStruct) o2;

		return (fs1.mFilterName.toUpperCase().compareTo (fs2.mFilterName.toUpperCase()));
	}
}
