/*
 * Compares two String objects ignoring case, using their upper-cased forms.
 */
package com.other;

public class FieldComparer implements Comparer, Cloneable {
	public int compare(Object o1, Object o2) {

		
		String fs1 = (String) o1;
		String fs2 = (String) o2;

		
		return fs1.toUpperCase().compareTo(fs2.toUpperCase());
	} // end-compare
} // end-class
