/*
 * Tests a file name against configured strings, held in a Vector or as Hashtable keys; a match
 * returns the inverse of the reject flag and no match returns the flag itself, so one list serves
 * to allow or to deny.
 */
package com.other;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * File name filter matching names against a list of strings:
 * extensions (starting with '.'), prefixes or exact names.
 */
public class CustomFileFilter implements FilenameFilter {

  public boolean mReject = false;
  public boolean mStartsWith = false;
  public Vector mStringsVector;
  public Hashtable mStringsHash;

  public boolean accept(String name)
  {
  	return accept(null,name);
  }

  @Override
  public boolean accept(File dir,String name) {
  	// The Vector wins when both are set; with neither, every name is refused whatever the reject
  	// flag says.
  	Enumeration e = null;
  	if (mStringsVector != null)
  	  e = mStringsVector.elements();
  	else if (mStringsHash != null)
  	  e = mStringsHash.keys();
  	else
  	  return false;

  	while (e.hasMoreElements())
  	{
  	  String s = (String)e.nextElement();
  	  // A string starting with '.' that is not a suffix of the name still gets the prefix or exact
  	  // test below.
  	  if (s.charAt(0) == '.' && name.endsWith(s)) // are we checking for an extension
  	  {
  	    if (mReject)
  	      return false;
  	    else
  	      return true;
  	  }
  	  else
  	  {
	  	  if (mStartsWith)
	  	  {
	  	    if (name.startsWith(s))
	  	    {
	  	      if (mReject)
	  	        return false;
	  	      else
	  	        return true;
	  	    }
	  	  }
	  	  else if (name.equals(s))
	  	  {
	  	    if (mReject)
	  	      return false;
	  	    else
	  	      return true;
	  	  }
  	  }
  	}

  	// No string matched: for example, with reject on and ".tmp" listed, "a.txt" is accepted.
  	return mReject;
  }

  public void addString(String string)
  {
  	// Once a Hashtable is set, new strings go only there and duplicates collapse into one key.
  	if (mStringsHash != null)
  	  mStringsHash.put(string,"1");
  	else
  	{
  	  if (mStringsVector == null)
  	    mStringsVector = new Vector();

  	  mStringsVector.addElement(string);
  	}
  }

  public void setStrings(Vector strings)
  {
  	mStringsVector = strings;
  }

  public void setStrings(Hashtable strings)
  {
  	mStringsHash = strings;
  }

  public void setReject(boolean reject)
  {
  	mReject = reject;
  }

  public void setStartsWith(boolean startsWith)
  {
  	mStartsWith = startsWith;
  }

}
