package com.other;

/**
 *  The StatusRecord class maintains a record of the current status of
 *  a task in the system.
 *
 */
public class StatusRecord { 

	/**
	 * Values meant for the flags field.
	 */
	public final static int TYPE_NORMAL  = 1; 
	public final static int TYPE_SPECIAL = 2; 
	String name; 
	String value; 
	long   timestamp; 
	int    flags; 
	/**
	 * Package-private, so records are built only within com.other.
	 */
	StatusRecord(String initialName, String initialValue, long initialTimestamp, int initialFlags) { 
		name = initialName; 
		value = initialValue; 
		timestamp = initialTimestamp; 
		flags = initialFlags; 
	} 
}
