/*
 * Holds the settings for a bug search in package-level fields with defaults such as
 * case-insensitive matching, closed items hidden, an id prefix of "FO-" and a limit of zero.
 */
package com.other;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class BugSearchOptions {
	
	boolean sendNotification = false;
	
	boolean isNew = false;
	
	boolean showClosed = false;
	
	boolean caseSensitive = false;
	
	boolean filterEnabled = false;
	
	BugStruct bugTemplate = null;
	
	StringBuffer plainBuffer = new StringBuffer("");
	
	StringBuffer detailBuffer = new StringBuffer("");
	
	Properties settings = null;
	
	ConfigInfo config = null;
	
	String titleField = "title";
	
	String idPrefix = "FO-";
	
	String suffix = "";
	
	Vector rows = new Vector();
	
	Hashtable lookup = null;
	
	WorkflowStruct workflow = null;
	
	BugManager bugManager = null;
	
	boolean skipEmpty = false;
	
	boolean verbose = false;

	int limit = 0;
}
