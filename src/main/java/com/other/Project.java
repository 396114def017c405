/*
 * Holds one project's settings and its own id counter, and converts them to and from a text record
 * of "Key: value" lines. The static helpers build the displayed bug id: the project prefix, then
 * the bug id reduced modulo UNIQUE_ID_MODULUS and zero-padded per the context's leadingZeros
 * property, then the suffix. getNextId hands out mId times UNIQUE_ID_MODULUS plus mCount, so the
 * modulus step recovers the count. It then advances mCount and persists the project through the
 * BugManager's storage helper. The instance methods that touch the counter are synchronized on the
 * project.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Properties;

public class Project
{
	public int mId = -1;
	public int mContextId = 0;
	public String mName = null;
	public String mPrefix = null;
	public String mSuffix = null;
	public boolean mUniqueId = false;
	public long mCount = -1;
	public boolean mRestartDaily = false;
	public String mAssociatedString1 = null;
	public String mAssociatedString2 = null;
	public String mProjectParent = null;

	
	/**
	 * The factor is 10^14, so project 3 with count 7 issues 300000000000007, which reduces back to
	 * 7.
	 */
	public static long UNIQUE_ID_MODULUS = 100000000000000L; 
	public static String modUniqueId(BugStruct bs)
	{
		DecimalFormat df = getLeadingZeros(bs.mContextId);
		return(df.format(bs.mId % UNIQUE_ID_MODULUS));
	}	
	public static long modUniqueId(long id)
	{	
		return(id % UNIQUE_ID_MODULUS);
	}
	/**
	 * A missing property becomes the string "null", fails to parse, and gives zeros 0, which is
	 * the same single-digit pattern as "0". A value of 5 yields pattern "000000", so id 42 prints
	 * as "000042".
	 */
	public static DecimalFormat getLeadingZeros(int contextId)
	{
		
		Properties props = ContextManager.getGlobalProperties(contextId);
		String leadingZeros = "" + props.get("leadingZeros");
		if(leadingZeros.equals("0"))
		{
			return(new DecimalFormat("0"));
		}
		else
		{
			int zeros = 0;
			try
			{
				zeros = Integer.parseInt(leadingZeros);
			}
			catch(Exception ex)
			{
		
			}
			return(getLeadingZeroDecimalFormat(zeros));
		}
	}
	public static DecimalFormat getLeadingZeroDecimalFormat(int zeros)
	{
		// Clamps the count to 0..50 before building the pattern; the pattern always has one digit
		// more than the count.
		if(zeros < 0)
		{
			zeros = 0;
		}
		else if(zeros > 50)
		{
			zeros = 50;
		}
		String pattern = "0";
		for(int i=0; i < zeros; i++)
		{
			pattern += "0";
		}
		return(new DecimalFormat(pattern));
	}


	
	public static String getUniqueProjectId(BugStruct bs)
	{
		BugManager bm = ContextManager.getBugManager(bs.mContextId);
		String prefix = "";
		Project proj = bm.getProject(bs.mProject);
		if(proj != null && proj.mPrefix != null)
		{
			prefix = proj.mPrefix;
		}
		// A child bug is shown by its parent's reduced id, which is not zero-padded here. For
		// example, prefix "AB", parent 300000000000012 and child position 2 give "AB12-2" when
		// addChildToIdPrefix is set, or "AB12" when it is not.
		if(bs.mParent > 0 && bs.mChildPosition > 0)
		{
			prefix += modUniqueId(bs.mParent); 
			// The addChildToIdPrefix switch is read from context 0's properties, not from the
			// bug's own context.
			Properties props = ContextManager.getGlobalProperties(0);
			if(props.get("addChildToIdPrefix") != null)
			{
				prefix += "-" + bs.mChildPosition;
			}
		}
		else
		{
			prefix += modUniqueId(bs);
		}
		if(proj != null && proj.mSuffix != null)
		{
			prefix += proj.mSuffix;
		}
		return(prefix);
	}
	/**
	 * Falls back to the raw id when the bug is not in the table or the lookup throws.
	 */
	public static String getUniqueProjectId(long id,int contextId)
	{
		try
		{
			BugManager bm = ContextManager.getBugManager(contextId);
			BugStruct bs = bm.getBugFromBugTable(id);
			if(bs == null)
			{
				return(id+"");
			}
			return(getUniqueProjectId(bs));
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}
		return(id+"");	
	}
	
	public synchronized long getNextIdNoIncrement()
	{
		return(mId * UNIQUE_ID_MODULUS + mCount);
	}
	/**
	 * The id is taken before the increment. If storing throws, the id is still returned and mCount
	 * stays advanced in memory.
	 */
	public synchronized long getNextId()
	{
		long id = -1;
		try
		{
			id = getNextIdNoIncrement();
			mCount++;
			storeProject();
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}
		return(id);
	}
	/**
	 * Unique-id projects report their own counter; other projects report the context-wide bug id
	 * counter.
	 */
	public synchronized long getCount()
		throws Exception
	{
		if(mUniqueId)
		{
			return(mCount);
		}
		else
		{
			return(ContextManager.getBugManager(mContextId).getBugIdNoIncrement());
		}
	}	
	
	/**
	 * Writes the record and then registers this object with the BugManager again.
	 */
	public synchronized void storeProject()
		throws java.io.IOException, SelroriaDataAccessException
	{
		BugManager bm = ContextManager.getBugManager(mContextId);
		bm.mProjectStorageHelper.storeProject(this);
		bm.addProject(this);
	}
	/**
	 * The first line is always read as the id, whatever its key. Later lines override fields by
	 * key, blank and unknown lines are skipped, and any parse error is handled here, which can
	 * leave the fields partly set.
	 */
	public void decodeProjectInfo(java.io.BufferedReader br)
		throws java.io.IOException
	{
		try
		{
			String line = null;
			line = br.readLine();
			if(line != null)
			{
				// Skips the colon and the single space after it, so "Id: 12" yields 12.
				mId = (new Integer(line.substring(line.indexOf(":") + 2))).intValue(); 
			}
			while(true)
			{
				line = br.readLine();
				if(line == null)
				{
					break;
				}

				else if(line.trim().length() == 0) 
				{
					continue;
				}
				else if(line.indexOf("Id: ") == 0)
				{
					mId =(new Integer(line.substring(4))).intValue();
					continue;
				}										
				else if(line.indexOf("Name: ") == 0)
				{
					mName = line.substring(6);
					continue;
				}
				else if(line.indexOf("ProjectParent: ") == 0)
				{
					mProjectParent = line.substring(15);
					continue;
				}
				else if(line.indexOf("Prefix: ") == 0)
				{
					mPrefix = line.substring(8);
					continue;
				}
				else if(line.indexOf("Suffix: ") == 0)
				{
					mSuffix = line.substring(8);
					continue;
				}
				else if(line.startsWith("UniqueId: "))
				{
					// Presence alone sets the flag, which matches encodeProjectInfo writing the
					// UniqueId and RestartDaily lines only when they are true.
					mUniqueId = true;
					continue;
				}
				else if(line.indexOf("Count: ") == 0)
				{
					mCount = Long.parseLong(line.substring(7));
					continue;
				}
				else if(line.startsWith("RestartDaily: "))
				{
					mRestartDaily = true;;
					continue;
				}										
				else if(line.indexOf("AssociatedString1: ") == 0)
				{
					mAssociatedString1 = line.substring(19);
					continue;
				}
				else if(line.indexOf("AssociatedString2: ") == 0)
				{
					mAssociatedString2 = line.substring(19);
					continue;
				}
			}
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}
	/**
	 * Builds CRLF-terminated lines that decodeProjectInfo reads back. Id, Name and Count are
	 * always written, so a null name is written as "null".
	 */
	public String encodeProjectInfo()
		throws java.io.IOException
	{
		String buffer = "";
		buffer += "Id: " + mId + "\r\n";
		buffer += "Name: " + mName + "\r\n";
		if(mProjectParent != null)
		{
			buffer += "ProjectParent: " + mProjectParent + "\r\n";
		}
		if(mPrefix != null)
		{
			buffer += "Prefix: " + mPrefix + "\r\n";
		}
		if(mSuffix != null)
		{
			buffer += "Suffix: " + mSuffix + "\r\n";
		}
		if(mUniqueId)
		{
			buffer += "UniqueId: " + mUniqueId + "\r\n";
		}		
		buffer += "Count: " + mCount  + "\r\n";
		if(mRestartDaily)
		{
			buffer += "RestartDaily: " + mRestartDaily  + "\r\n";
		}
		if(mAssociatedString1 != null)
		{
			buffer += "AssociatedString1: " + mAssociatedString1 + "\r\n";
		}	
		if(mAssociatedString2 != null)
		{
			buffer += "AssociatedString2: " + mAssociatedString2 + "\r\n";
		}	
		return(buffer);
	}

	/**
	 * Optional parts appear only when they are non-null and non-empty.
	 */
	public String toString()
	{
		String temp = "Project " + mId + ": " + mName;
		if(mPrefix != null && mPrefix.length() > 0)
		{
			temp += ", Prefix: " + mPrefix;
		}
		if(mSuffix != null && mSuffix.length() > 0)
		{
			temp += ", Suffix: " + mSuffix;
		}
		if(mAssociatedString1 != null && mAssociatedString1.length() > 0)
		{
			temp += ", AssociatedString1: " + mAssociatedString1;
		}	
		if(mAssociatedString2 != null && mAssociatedString2.length() > 0)
		{
			temp += ", AssociatedString2: " + mAssociatedString2;
		}
		return(temp);
	}
}
