/*
 * Static instance table and enabled flag shared by every subclass, plus one BugManager reference
 * per object.
 */
package com.other;

import java.util.Hashtable;

public class BugManagerBase {

	protected static Hashtable instances = new Hashtable();
	protected BugManager bugManager=null;
	protected static boolean enabled=true;
	
}
