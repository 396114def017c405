/*
 * Builds the SetDefinition for an anonymous query from the request's filter parameters, checks the
 * query password, then stores the definition and chains to AnonMainMenu. The security filter
 * starts with the project list from getSecFilter and is narrowed according to the QUERYRESTRICTION
 * setting.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

/**
* AnonQuery checks password and does a check for appropriate access
* before sending one to AnonMainMenu
* 
*/
public class AnonQuery implements Action, SecurityOverride
{
	public void process(Request req)
	{
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		Hashtable h = ci.getHashtable(ConfigInfo.ANON);
		
		if (h.get("ENABLEBUGQUERY") == null)
		{
			req.mCurrent.put("page", "com.other.error");
	        req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
	        return;
		}

		FilterStruct fs = null;
        // The FilterStruct built here is replaced by the populateFilterStruct result below.
        SetDefinition sd = new SetDefinition();
		sd.mBugComparer = new BugComparer(ci.mContextId);
		sd.mFilterStruct = new FilterStruct(ci.mContextId);

        fs = FilterStruct.populateFilterStruct(req);
        // Closed bugs are included in anonymous results.
        fs.mHideClosed = false;
        sd.mFilterStruct = fs;
        
        FilterStruct secFilter = getSecFilter(ci);

		String queryRestriction = (String)h.get("QUERYRESTRICTION");
		// emailAddressOnly requires an mFrom value containing "@" and limits the results to bugs
		// entered by that address.
		if ("emailAddressOnly".equals(queryRestriction))
		{
			String from = (String)req.mCurrent.get("mFrom");
			if (from == null
				|| from.indexOf("@") < 0)
			{
				req.mCurrent.put("page", "com.other.error");
		        req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission> without mFrom");
		        return;
			}
			if (secFilter == null)
				secFilter = new FilterStruct(ci.mContextId);
			secFilter.mEnteredBy = new Vector();
			secFilter.mEnteredBy.addElement(from);
		}
		else if ("allAnonOnly".equals(queryRestriction))
		{
			if (secFilter == null)
				secFilter = new FilterStruct(ci.mContextId);
			// allAnonOnly searches the entered-by field for "@".
			secFilter.mSearchField = new Vector();
			secFilter.mSearchField.addElement("" + MainMenu.ENTEREDBY);
			secFilter.mSearchString= "@";
		}

		// Now we validate the password
		String pass = (String)req.mCurrent.get("mPassword");
		// The password is checked only after the restrictions are built. On failure nothing is
		// stored in the session.
		if (!AnonSubmit.correctPassword(pass, h, "querypassword"))
		{
			req.mCurrent.put("errorMessage", "Incorrect password");
			req.mCurrent.put("page", "com.other.error");
			return;
		}
		
		// A null vector means no security filter is applied.
		if (secFilter != null)
		{
			sd.mSecFilterVector = new Vector();
			sd.mSecFilterVector.addElement(secFilter);
		}
		else
		    sd.mSecFilterVector = null;
		
		req.mLongTerm.put("SetDefinition", sd);
		req.mCurrent.put("page", "com.other.AnonMainMenu");
		// Runs the AnonMainMenu page at once on this same request.
		HttpHandler.getInstance().processChain(req);
	}
	
	/**
	 * Builds a secondary filter from the anonymous settings that
	 * restricts the results to the configured project list.
	 * 
	 * @return null if no project list is configured.
	 */
	public static FilterStruct getSecFilter(ConfigInfo ci)
	{
	    FilterStruct secFilter = null;
	    
        Hashtable h = ci.getHashtable(ConfigInfo.ANON);
		if (h != null 
			&& (h.get("PROJECTLENGTH") != null))
		{
			try
			{
				// With PROJECTLENGTH 3 and PROJECTLIST1 missing, the project list is PROJECTLIST0
				// and PROJECTLIST2. A value of 0 gives an empty project list, and a non-numeric
				// value is logged and returns null.
				int i = Integer.parseInt((String)h.get("PROJECTLENGTH"));
				Vector v = new Vector();
				for (int c=0; c<i; c++)
				{
					String str = (String)h.get("PROJECTLIST" + c);
					if (str != null)
						v.addElement(str);
				}
				if (secFilter == null)
				    secFilter = new FilterStruct(ci.mContextId);
				secFilter.mProject = v;
				secFilter.mHideClosed = false;
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
		return secFilter;
	}
}
