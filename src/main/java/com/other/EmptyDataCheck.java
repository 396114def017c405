/*
 * An admin-only step before wiping data. Non-admins are sent to the error page. Otherwise it sets
 * extraRemovalWarning, with a stronger text when the database is enabled.
 */
package com.other;

import java.util.Properties;

public class EmptyDataCheck implements Action
{
	public EmptyDataCheck()
	{
	}
	
	public void process(Request req)
	{
		if (req.mLongTerm.get("ADMIN") == null)
		{
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		String extraRemovalWarning = "";
		Properties props = ContextManager.getGlobalProperties(0);
		// Context 0's properties are used, and only whether EnableDB is present decides, not its
		// value.
		if (props != null && props.getProperty("EnableDB") != null)
		{
				extraRemovalWarning = "Your system is currently using a database.  All data will be removed by this operation!  As a safety precaution, it may be a good idea to migrateBack the data to the file system and then create a backup?";
		}
		else
		{
			extraRemovalWarning = "All data will be removed by this operation!  As a safety precaution, you may want to first create a backup.";
		}
		req.mCurrent.put("extraRemovalWarning", extraRemovalWarning);
	}
}
