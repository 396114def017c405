package com.other;

import java.util.Hashtable;


/**
 * Removes the string named by the "key" attribute from the base-language table and writes the
 * table back.
 */
public class ResetString implements Action
{
	public ResetString(){}

	public void process(Request theRequest)
	{
		// what string does it want reset?
		try
		{
			String				lKey			= theRequest.getAttribute("key");

			// fetch the current external config strings table
			Hashtable			lExtStringTable	= ContextManager.getConfigInfo(theRequest).getHashtable(ConfigInfo.LANG + ConfigInfo.baseLanguage);

			// remove the element from this table
			lExtStringTable.remove(lKey);

			// and put it back in to have it updated
			ContextManager.getConfigInfo(theRequest).updateHashtable(ConfigInfo.LANG + ConfigInfo.baseLanguage, lExtStringTable );
		}

		catch(Exception e)
		{
			theRequest.mCurrent.put("error", "An error occured: " + e.getMessage());
		}

		// Set even after an error, so the user always returns to the update page.
		theRequest.mCurrent.put("page", "com.other.StringUpdate");

		// return the user to that page
		(HttpHandler.getInstance()).processChain(theRequest);
	}
}
