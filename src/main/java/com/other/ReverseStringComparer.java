package com.other;

/**
 * Compares objects that are strings in the opposite direction from normal
 * string comparison.
 */
public class ReverseStringComparer implements Comparer {
	
	/**
	 * Compare objects as strings but in the reverse direction.
	 * 
	 * @param	pObj1
	 * The object to  be compared
	 * @param	pObj2
	 * The object to compare first to
	 */
	public int compare(Object pObj1, Object pObj2) {
		String obj1 = (String) pObj1;
		String obj2 = (String) pObj2;
		// The arguments are swapped to invert natural order. compare("a","b") is positive, so
		// sorting gives descending order. Non-String arguments throw ClassCastException.
		return obj2.compareTo(obj1);
	}
}
