/*
 * Renders a read-only bug list for anonymous users from the SetDefinition stored by an earlier
 * step, governed by the anonymous settings table. It shows an error page when bug queries are off
 * or the session has no SetDefinition. Otherwise it marks the session read-only, points quick
 * views at the anonymous view page, builds the column list and display attributes from the
 * settings, stores them in long-term state, and then generates the bug table.
 */
package com.other;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* AnonMainMenu an anonymous view of the FIT main menu.
* 
*/
public class AnonMainMenu implements Action, SecurityOverride
{
	public void process(Request req)
	{
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		// h holds the anonymous settings. ENABLEBUGQUERY enables queries if it is present with any
		// value.
		Hashtable h = ci.getHashtable(ConfigInfo.ANON);
		if (h.get("ENABLEBUGQUERY") == null)
		{
			req.mCurrent.put("page", "com.other.error");
	        req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
	        return;
		}
		req.mLongTerm.put("sQuickViewPage", "com.other.AnonViewBug");
		req.mLongTerm.put("READONLY", "1");
		req.mCurrent.put("AnonPageTitle", "<SUB sAnonQuery>");

		// AnonQuery stores this before chaining here, so a session that never passed through it is
		// refused.
		SetDefinition sd = (SetDefinition)req.mLongTerm.get("SetDefinition");
		if (sd == null)
		{
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}	
		
		// Search for allowable Fields to Display
		Vector vMenu = new Vector();
		Hashtable hAtt = new Hashtable(); 
		// Columns are whitespace-separated, so "1 5 7" gives three Menu entries. Menu is stored
		// only when RESULTSETLIST is present. Row columns are added to the same vector and flagged
		// as RowCheck<item> attributes.
		if (h.get("RESULTSETLIST") != null)
		{
			StringTokenizer toke = new StringTokenizer((String)h.get("RESULTSETLIST"));
			while (toke.hasMoreElements())
			{
				String item = (String)toke.nextElement();
				vMenu.addElement(item);
			}
			req.mLongTerm.put("Menu", vMenu);
		}
		if (h.get("RowRESULTSETLIST") != null)
		{
			StringTokenizer toke = new StringTokenizer((String)h.get("RowRESULTSETLIST"));
			while (toke.hasMoreElements())
			{
				String item = (String)toke.nextElement();
				hAtt.put("RowCheck" + item, item);
				vMenu.addElement(item);
			}
		}
		// Now let's check for any attributes
		if (h.get("ATTRIBUTES") != null)
		{
			String attributes = h.get("ATTRIBUTES").toString();
			// Attributes are space-separated key=value pairs, so "a=1 b=2" maps a to 1. An item
			// without "=" makes substring throw.
			StringTokenizer st = new StringTokenizer(attributes, " ");
			while (st.hasMoreElements())
			{
				String item = st.nextToken();
				int index = item.indexOf("=");
				hAtt.put(item.substring(0,index), item.substring(index+1));
			}
		}
		String offset = (String)req.mCurrent.get("offset");
		if (offset != null)
			req.mLongTerm.put("OFFSET",offset);

    	if (req.mCurrent.get("toggleClosed") != null
    		&& sd.mFilterStruct.toggleClosed() == false)
    	{
    	}
		
		BugManager bm = ContextManager.getBugManager(req);
		Vector buglist = bm.getBugList(sd, req);
	
		// Let's check if we have a logged in user
		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
		// The subject and description length limits, stored as "ml-<field>", apply only when no
		// user profile is logged in.
		if (up == null)
		{
			if (h.get("MAXSUBJECTLENGTH") != null)
	        {                                       
	            hAtt.put("ml-" + MainMenu.SUBJECT,(String)h.get("MAXSUBJECTLENGTH"));
	        }
	        if (h.get("MAXDESCLENGTH") != null)
	        {                                           
	            hAtt.put("ml-" + MainMenu.DESCRIPTION,(String)h.get("MAXDESCLENGTH"));
	        }
		}
		// WRAP marks every column in the working order as wrapped.
		if (h.get("WRAP") != null)
		{
			Vector co = EditColumn.getWorkingColumnOrder(req,false);
			for (int c = 0; c < co.size(); c++)
				hAtt.put("WrapCheck" + co.elementAt(c) + "checked", "CHECKED");
		}
		req.mLongTerm.put("attributes", hAtt);

		req.mCurrent.put("filterMessage", sd.mFilterStruct.toHtmlString(req));
		boolean disableColorCodes = false;
		
		// Color codes are off whenever DISABLECOLORCODES is present, whatever its value.
		if (h.get("DISABLECOLORCODES") != null)
		{
		disableColorCodes = true;
		}
		req.mCurrent.put("BUGTABLE", 
						 MainMenu.generateBugTable(0, 
								buglist, 
								"com.other.AnonMainMenu", 
								req,
								"com.other.AnonViewBug", 
								false, 
								false,
								disableColorCodes));
	}
}
