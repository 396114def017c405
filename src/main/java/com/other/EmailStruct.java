/*
 * Settings for one outgoing email: recipient, reason, HTML or text format, and which sections to
 * show. The defaults are HTML with every section shown.
 */
package com.other;

public class EmailStruct implements Cloneable
{
	public static final int HTML = 1;
	public static final int TEXT = 2;
	
	public int type = HTML;
	public String recipient = null;
	public boolean showHeader = true;
	public boolean showLinks = true;
	public boolean showDetails = true;
	public boolean showHistory = true;
	
	public UserProfile up = null;
	public String reason = null;
	public boolean loginIsEmailFormat = false;
	boolean mCC = false;
	String returnMessage = null;
	
	public EmailStruct(){}
	public EmailStruct(String to, String reason)
	{
		recipient = to;
		this.reason = reason;
	}
	public EmailStruct(int type, String to, boolean header, boolean links, boolean details, boolean history, String reason)
	{
		this.type = type;
		recipient = to;
		showHeader = header;
		showLinks = links;
		showDetails = details;
		showHistory = history;
		this.reason = reason;
	}
	
	 /**
	  * Gives "login/recipient" when a profile is attached, otherwise just the recipient.
	  */
	 public String toString()
	 {
		 String ret="";
		 if (up != null) ret = up.mLoginId + "/";
		 return ret + recipient;
	 }
	 
	 /**
	  * Object.clone makes a shallow copy, so copies share the same UserProfile.
	  */
	 public Object clone() throws CloneNotSupportedException
     {
        return super.clone();
     }
}
