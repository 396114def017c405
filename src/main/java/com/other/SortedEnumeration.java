/*
 * Drains an Enumeration into a list, sorts it once in the constructor and then hands the elements
 * back in that order. A supplied Comparer decides the order when given. Otherwise the type of the
 * first argument picks the rule: Dates, Strings and Numbers are handled, and any other type
 * compares equal.
 */
package com.other;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class SortedEnumeration implements Enumeration, Comparator
{
	private boolean mReverse = false;
	private Comparer mComparer = null;
	private ArrayList mArray = null;
	/**
	 * This is the index of the next element to return and only moves forward, so each instance can
	 * be enumerated once.
	 */
	private int mPtr = 0;
	
	private boolean mIgnoreCase = false;
	
	public SortedEnumeration(Enumeration e)
	{
		this(e,null,false);
	}
	public SortedEnumeration(Enumeration e,boolean rev)
	{
		this(e,null,rev);
	}
	public SortedEnumeration(Enumeration e,Comparer c)
	{
		this(e,c,false);
	}
	
	public SortedEnumeration(Enumeration e,Comparer c,boolean rev)
	{
		mReverse = rev;
		mComparer = c;
		mArray = Collections.list(e);
		Collections.sort(mArray,this);		
	}
	public int compare(Object o,Object o2) 
	{
		// A custom Comparer ignores the reverse flag.
		if (mComparer != null) return (mComparer.compare(o,o2));
		if (o instanceof Date)
		{
			int ret = 0;
			// Do dates
			if (((Date)o).before((Date)o2)) ret = 1;
			else if (((Date)o).after((Date)o2)) ret = -1;
			if (mReverse) ret = -1 * ret;
			return (ret);
		}
		else if (o instanceof String)
		{
			if (!mReverse)
			{
				// When mIgnoreCase is true the strings are compared as they are. Otherwise both
				// are lowercased first.
				if (mIgnoreCase) return (o.toString().compareTo(o2.toString()));
			    return (o.toString().toLowerCase().compareTo(o2.toString().toLowerCase()));
			}
			else
			{
				if (mIgnoreCase) return (o2.toString().compareTo(o.toString()));
				return (o2.toString().toLowerCase().compareTo(o.toString().toLowerCase()));
			}
		}
		else if (o instanceof Number)
		{
			// Numbers are compared as doubles, ascending unless reversed. For example, 3 and 7
			// give -1, or 1 when reversed.
			double n1 = ((Number)o).doubleValue();
			double n2 = ((Number)o2).doubleValue();
			int ret = 0;
			if (n1 < n2) ret = -1;
			else if (n1 == n2) ret = 0;
			else ret = 1;
			if (mReverse) ret = -1 * ret;
			return (ret);
		}
		// No idea... return EQUAL
		return 0;
	}
    public boolean hasMoreElements()
    {
    	if (mPtr < mArray.size()) return true;
    	return false;
    }
	/**
	 * Returns the whole sorted list, whatever has already been enumerated.
	 */
	public Vector getAsVector()
	{
		Vector v = new Vector();
		int sz = mArray.size();
		for (int c = 0; c < sz; c++)
		{
			v.addElement(mArray.get(c));
		}
		return (v);
	}
    public Object nextElement()
    {
    	return (mArray.get(mPtr++));
    }
    public void setIgnoreCase(boolean b)
    {
    	mIgnoreCase = b;
    }
}
