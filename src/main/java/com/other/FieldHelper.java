/*
 * Holds a shared static table and flag, plus a per-instance BugManager reference.
 */
package com.other;

import java.util.Hashtable;

public class FieldHelper {
	protected static Hashtable mInstanceTable = new Hashtable();
	protected BugManager mBugManager = null;
	protected static boolean bDataAvailable = true;
} // end-class
