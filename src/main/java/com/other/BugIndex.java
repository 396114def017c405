/*
 * Files each added bug into a Vector stored under a key built from a field name and its value.
 */
package com.other;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class BugIndex {

	public Hashtable lookupByName = new Hashtable();
	public Hashtable lookupById = new Hashtable();

	public Hashtable bugsByKey = new Hashtable();

	public Date startDate = null;
	public Date endDate = null;

	public BugIndex() {
	}

	public void addBug(BugStruct bs, String fieldName, String fieldValue) {
		// For example, field "status" with value "open" gives the key "status::open", and a
		// repeated key appends to the same list.
		String key = fieldName + "::" + fieldValue;

		Vector v = (Vector) bugsByKey.get(key);
		if (v == null) {
			v = new Vector();
		}
		v.addElement(bs);
		bugsByKey.put(key, v);
	}

}
