/*
 * Describes a bug list view as a primary filter, secondary filters, a sort comparer and a filter
 * screen, and lets callers compare, hash, copy and test bugs against it. Equality and hashing look
 * only at the first three fields, so the two methods agree with each other and both ignore the
 * screen. Cloning copies each non-null field through its own clone and leaves null fields null.
 * The main method builds a sample definition, clones it and prints equality before and after
 * changing the copy's assignee list.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds a primary filter, a vector of secondary filters, a sort comparer and a filter screen (the
 * projects the user narrowed the lists to, ChangeFilterScreen). Any of them may be null.
 */
public class SetDefinition implements java.lang.Cloneable
{
    public FilterStruct mFilterStruct = null;
    public Vector mSecFilterVector = null;
    public BugComparer mBugComparer = null;
    public FilterStruct mFilterScreen = null;

    /**
     * Each pair of fields matches when both are null or the left one's equals accepts the right; a
     * null argument fails the instanceof test and yields false.
     */
    public boolean equals(Object o)
    {
	if (!(o instanceof SetDefinition))
	    return false;
	
	SetDefinition sd = (SetDefinition)o;
	
	if ((mFilterStruct != null && mFilterStruct.equals(sd.mFilterStruct)) ||
	    (mFilterStruct == null && sd.mFilterStruct == null)) {
	    
	    if ((mSecFilterVector != null &&
		 mSecFilterVector.equals(sd.mSecFilterVector)) ||
		(mSecFilterVector == null && sd.mSecFilterVector == null)) {
		if ((mBugComparer != null &&
		     mBugComparer.equals(sd.mBugComparer)) ||
		    (mBugComparer == null && sd.mBugComparer == null)) {
		    return true;
		}
	    }
	}
	
	return false;
    }

    public Object clone() throws CloneNotSupportedException
    {
	SetDefinition sd = new SetDefinition();
	if (mFilterStruct != null) {
	    sd.mFilterStruct = (FilterStruct)mFilterStruct.clone();
	}
	if (mSecFilterVector != null) {
	    // Vector.clone makes a new list but shares its elements with the original, so the
	    // secondary filters themselves are not copied.
	    sd.mSecFilterVector = (Vector)mSecFilterVector.clone();
	}
	if (mBugComparer != null) {
	    sd.mBugComparer = (BugComparer)mBugComparer.clone();
	}
	if (mFilterScreen != null) {
	    sd.mFilterScreen = (FilterStruct)mFilterScreen.clone();
	}

	return sd;
    }

    public boolean secFilterPass(BugStruct bs)
    {
	// The vector is passed as it stands, even when it is null.
	return FilterStruct.bugPassesFilters(mSecFilterVector, bs);
    }

    public int hashCode()
    {
	// Null fields add nothing, and the int sum may wrap on overflow while still giving a stable
	// value.
	int x = 0;

	if (mFilterStruct != null) {
	    x += mFilterStruct.hashCode();
	}

	if (mSecFilterVector != null) {
	    x += mSecFilterVector.hashCode();
	}

	if (mBugComparer != null) {
	    x += mBugComparer.hashCode();
	}

	return x;
    }

    
    public static void main(String[] args)
    {
	try {
	    SetDefinition sd = new SetDefinition();
	    sd.mFilterStruct = new FilterStruct(0);
	    sd.mBugComparer = new BugComparer(0);
	    sd.mBugComparer.setSortOrder(false);
	    sd.mBugComparer.setType(1);
	    sd.mBugComparer.setType(2);
	    sd.mBugComparer.setType(3);
	    sd.mBugComparer.setType(4);

	    sd.mFilterStruct.mClear = false;
	    sd.mFilterStruct.mAssignedTo.addElement("jdoe");

	    // Both prints compare the copy with the original; the second comes after only the copy's
	    // assignee vector was replaced.
	    SetDefinition sd2 = (SetDefinition)sd.clone();

	    System.err.println("SD: " + sd + " " + sd2 + " " + sd.equals(sd2));
	    
	    sd2.mFilterStruct.mAssignedTo = new Vector();
	    sd2.mFilterStruct.mAssignedTo.addElement("bob");

	    System.err.println("SD: " + sd + " " + sd2 + " " + sd.equals(sd2));
	    
	    Hashtable h = new Hashtable();
	    h.put("test", null);
	}
	catch (Exception e) {
	    ExceptionHandler.handleException(e);
	}
    }

    public String toString()
    {
	return "[SD: FS:" + mFilterStruct + " SECFS: " + mSecFilterVector + " BC: " + mBugComparer + "]";
    }
} // end of class
