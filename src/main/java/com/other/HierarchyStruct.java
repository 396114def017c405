package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * HierarchyStruct.java
 * <p>
 * Implements the storage and retrieval methods for linking together stored
 * objects; HS's keep track of child-parent linkages for various objects such
 * as BugStructs, Groups, Projects, etc.
 */

public class HierarchyStruct
{
	public int                  mChildId;           // child obj
	public int                  mParentId;          // parent obj
	public boolean              mActive;            // struct is active
	public Hashtable            mFlags;             // flag table
	public boolean				mGroupBased = false;// Is this HS group-based?
	public int 					mContextId = -1;

	public HierarchyStruct()
	{
		this(0, 0);
	}

	public HierarchyStruct(int child, int parent)
	{
		mChildId = child;
		mParentId = parent;
		mActive = true;
		mFlags = new Hashtable();  // set up flags 
	}

	/**
	 * Reads the text written by encodeHsInfo; the first line must be "mChildId: <n>" and its value
	 * is taken after the colon and a space.
	 */
	public void decodeHsInfo(BufferedReader br) throws IOException
	{
		String line = null;
		boolean inFlags = false;

		// Starts from an empty flag table and inactive, so only the lines present in the input
		// turn these on.
		mFlags = new Hashtable();
		mActive = false;

		line = br.readLine();

		if (line != null)
			mChildId = Integer.parseInt(line.substring(line.indexOf(":") + 2));

		while ((line = br.readLine()) != null) 
		{
			// Blank lines are skipped everywhere, including inside the flag list.
			if (line.trim().length() == 0)
				continue;
			else if (inFlags)
			{
				mFlags.put(line, "1");
				continue;
			}

			// Offsets 10 and 11 skip "mChildId: " and "mParentId: ", which is the exact prefix
			// encodeHsInfo writes.
			if (line.indexOf("mChildId") == 0)
				mChildId = Integer.parseInt(line.substring(10));
			else if (line.indexOf("mParentId") == 0)
				mParentId = Integer.parseInt(line.substring(11));
			else if (line.indexOf("mActive") == 0)
				mActive = true;
			else if (line.indexOf("mGroupBased") == 0)
				mGroupBased = true;
			else if (line.indexOf("mFlags") == 0)
				inFlags = true;
		}
	}
	/**
	 * Writes CRLF lines in the order decodeHsInfo expects, with the flag keys last; flag values
	 * are not written.
	 */
	public String encodeHsInfo() throws IOException
	{
		StringBuffer buf = new StringBuffer();

		buf.append("mChildId: " + mChildId + "\r\n");
		buf.append("mParentId: " + mParentId + "\r\n");

		if (mActive)
			buf.append("mActive: " + "\r\n");

		if (mGroupBased)
			buf.append("mGroupBased: true\r\n");

		buf.append("mFlags:" + "\r\n");

		Enumeration e = mFlags.keys();

		while (e.hasMoreElements())
			buf.append(e.nextElement() + "\r\n");

		return buf.toString();
	}

	public String toString()
	{
		return "HS " + mParentId + " - " + mChildId;
	}
}
