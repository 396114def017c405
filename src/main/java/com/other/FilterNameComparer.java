/*
 * Stateless Comparer over FilterStruct objects; compare passes its arguments in swapped order,
 * which makes names run from Z toward A.
 */
package com.other;

public class FilterNameComparer implements Comparer, Cloneable {

	public FilterNameComparer() {
	}
	/** 
	 * Orders filters by name, descending, ignoring case.
	 */
	public int compare(Object f1, Object f2) {
		FilterStruct ff1=(FilterStruct)f1;
		FilterStruct ff2=(FilterStruct)f2;		
		return ff2.mFilterName.toUpperCase().compareTo(ff1.mFilterName.toUpperCase());
	}


}
