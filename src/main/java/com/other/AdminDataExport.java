/*
 * Prepares the data export page after a permission check that requires ADMIN or an export admin
 * group. It then sets up column tables, the admin menu, an optional extra checkbox and the
 * description-separator check.
 */
package com.other;

import java.util.Properties;
import java.util.Vector;

/**
* The action for the data export page
*
*/
public class AdminDataExport implements Action
{
	public AdminDataExport()
	{
	}

	public void process(Request r)
	{
		Vector adminGroups = AdminListFieldMenu.checkSpecialAdminPermission(r,"exportAdminGroups");
		if (r.mLongTerm.get("ADMIN")==null && adminGroups.isEmpty())
		{
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		//Mark the page as using the special admin permission
		if (!adminGroups.isEmpty())
		{
			// Recorded only when the access comes through a special group rather than through
			// ADMIN alone.
			r.mCurrent.put("SPECIALADMINPERMISSION", "exportAdminGroups");
		}
		EditColumn.setupColumnTables(r,false,false);
		AdminMenu.getAdminSelectMenu(r);
		r.mCurrent.put("page", "com.other.AdminDataExport");
		Properties props = ContextManager.getGlobalProperties(r);
		if (props.getProperty("specialBondUsFeature")!=null)
		{
			r.mCurrent.put("specialBondUsFeature", 
			"<input type=checkbox <SUB specialBondUsChecked> name=specialBondUs> <SUB sHistoryUseTodayValue> <BR>");
		}
		UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
		if (up!=null)
		{
			// The box is pre-checked only when the profile has the description-separator
			// attribute.
			if (up.mAttributes.get("SepCheck" + MainMenu.DESCRIPTION)!=null)
			{
				r.mCurrent.put("descSepChecked","CHECKED");
			}
		}
	}
}
