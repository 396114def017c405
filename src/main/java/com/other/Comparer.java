package com.other;

/**
 * This is generic interface.
 * Objects that need to sort themselves have to implement it.
*/

public interface Comparer
{
	/**
	 * A function, which compares two objects.
	 * @param obj1 object to be sorted.
	 * @param obj2 object to be sorted.
	 * @return negative int if obj1 < obj2, 0 if they're equal, positive otherwise
	 */

	public int compare(Object obj1, Object obj2);


}
