/*
 * Sets the sort order for the current bug set, unless a PROCESS table is present, and then
 * continues the request chain at nextPage. The set's comparer is created on first use and stored
 * on the set definition, so the order persists across later requests.
 */
package com.other;

import java.util.Hashtable;

public class SortBugs implements Action,SecurityOverride 
{
	public void process(Request r) 
	{
		SetDefinition sd = MainMenu.getSetDefinition(r);
		BugComparer bc = sd.mBugComparer;
		if (bc == null)
		{
			bc = new BugComparer(ContextManager.getContextId(r));
			sd.mBugComparer = bc;
		}
		
		Hashtable response = (Hashtable)r.mCurrent.get("PROCESS");
		if (response == null)
		{
			// sortType must be a numeric string, because it is parsed as a double and passed
			// straight to the comparer.
			double sort = Double.parseDouble(r.getAttribute("sortType"));
			bc.setType(sort);
		}
		String page = r.getAttribute("nextPage");
		r.mCurrent.put("page",page);
		HttpHandler.getInstance().processChain(r);
	}

}
