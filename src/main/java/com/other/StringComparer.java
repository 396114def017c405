package com.other;

/**
 * Compares objects that are strings in normal string order.
 */
public class StringComparer implements Comparer {

	public int compare(Object pObj1, Object pObj2) {
		// Both arguments must be non-null strings, or a runtime exception is thrown.
		return ((String) pObj1).compareTo((String) pObj2);
	}
}
