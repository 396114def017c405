/*
 * Sets up the data import page's admin menu for ADMIN users or import admin groups; anyone else
 * gets the no-permission error page.
 */
package com.other;

import java.util.Vector;

/**
* The class to setup the data import page 
*
*/
public class AdminDataImport implements Action
{
	public AdminDataImport()
	{
	}

	public void process(Request r)
	{
		Vector adminGroups = AdminListFieldMenu.checkSpecialAdminPermission(r,"importAdminGroups");
		if (r.mLongTerm.get("ADMIN")==null && adminGroups.isEmpty())
		{
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		AdminMenu.getAdminSelectMenu(r);
	}
}
