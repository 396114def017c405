/*
 * Hides configured strings from users outside allowed groups, one instance per context. Each
 * instance reads stringaccess.cfg from its context's bug directory and maps every key to a Vector
 * of the group names listed after it.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Allows fields to be made available dependent on permission
 *
 */
public class StringAccess 
{
	private int mContextId = -1;
	/**
	 * This table maps a context ID to its instance. The instance is created on the first
	 * getInstance call for that context.
	 */
	private static Hashtable mInstanceTable = new Hashtable();
	private Hashtable mStrings = new Hashtable();
	
	private long mLastModified = 0;
	
	public StringAccess(int contextId)
	{
		mContextId = contextId;
		init();
	}
	
	public static StringAccess getInstance(Request req)
	{
		Integer i = new Integer(ContextManager.getContextId(req));
		if (mInstanceTable.get(i) == null)
		{
			StringAccess instance = new StringAccess(i.intValue());
			mInstanceTable.put(i,instance);
		}
		StringAccess ret = ((StringAccess)mInstanceTable.get(i));
		return (ret);
	}
	
	/**
	 * Returns null when the file is missing, not newer than lastModified, cannot be opened or
	 * fails to parse. For example, a line sSecret=admin,dev becomes the key sSecret with the value
	 * [admin, dev].
	 */
	public Hashtable loadConfigFileIfModified(String name, long lastModified)
	{
		File f = new File(ContextManager.getBugDir(mContextId),name);
		if ((f.exists()) && (f.lastModified() > lastModified))
		{
			BufferedReader br = null;
			boolean found = false;
			try { br = BugManager.getProperBufferedReader(new FileInputStream(f),false,false); found = true; }
    		catch (Exception ex) {}
    		if (found)
    		{
				try
				{
					Hashtable ret = new Hashtable();
					ret = ConfigInfo.decodeCfgInfo(br,ret);
					br.close();
					Enumeration e = ret.keys();
					while (e.hasMoreElements())
					{
						Vector v = new Vector();
						String key = (String)e.nextElement();
						StringTokenizer st = new StringTokenizer((String)ret.get(key),",");
						while (st.hasMoreElements()) v.addElement(st.nextToken());
						ret.put(key, v);
					}
					return (ret);
				}
				catch (Exception ex)
				{
					ExceptionHandler.appendMessage("Error loading config file " + name + ":\n");
					ExceptionHandler.handleException(ex);
				}
    		}
		}
		return (null);
	}

	public void init()
	{
		// The time is taken before loading, and it is recorded only when a file was actually read,
		// so an unchanged file keeps the old strings.
		long now = System.currentTimeMillis();
		Hashtable check = loadConfigFileIfModified("stringaccess.cfg",mLastModified);
		if (check != null)
		{
			mStrings = check;
			mLastModified = now;
		}
	}
	/**
	 * The session must hold a group Vector. For each configured string, a user sharing no group
	 * with its list gets the string's long-term value replaced by " ". With the entry
	 * sSecret=[admin, dev], a user in [dev] keeps it and a user in [guest] has it blanked.
	 */
	public void checkStringAccess(Request req)
	{
		Vector groupNames = (Vector)req.mLongTerm.get("group");
		Enumeration e = mStrings.keys();
		nextString:
		while (e.hasMoreElements())
		{
			String stringName = (String)e.nextElement();
			Vector groupAccess = (Vector)mStrings.get(stringName);
			for (int i = 0; i < groupAccess.size(); i++)
			{
				Object groupName = groupAccess.elementAt(i);
				if (groupNames.contains(groupName))
				{
					continue nextString; // Group has access, so move on to the next string
				}
			}
			req.mLongTerm.put(stringName," ");  // Hide the string
		}
		return;
	}

}
