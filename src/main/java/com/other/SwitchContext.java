/*
 * Switches a session to another context (track) when a CONTEXT parameter names one, then shows the
 * main menu. The session's long-term table holds one long-term table per context the user may
 * enter. A switch replaces the request's long-term state with the chosen context's table.
 */
package com.other;

import java.util.Hashtable;

public class SwitchContext implements Action 
{
    public static void switchContext(Request req)
    {
		try
		{
			String context = (String)req.mCurrent.get("CONTEXT");
			// Nothing changes when no CONTEXT is given or the session has no per-context table.
			if ((context != null) && (context.trim().length() > 0) && 
					req.mLongTerm != null	
			     && req.mLongTerm.get("longTermTable") != null)
			{
				// A non-numeric CONTEXT throws here. The exception is logged and the current
				// context stays in place.
				Integer i = Integer.valueOf(context);
				// Check for access rights to this longterm table
				Hashtable longTermTable = (Hashtable)req.mLongTerm.get("longTermTable");
				// If no permission put context back to what it was
				Hashtable contextLongTerm = (Hashtable) longTermTable.get(i);
				// An unknown context is refused by restoring the current context value and setting
				// an error page.
				if (contextLongTerm == null) 
				{
				    req.mCurrent.put("CONTEXT", req.mLongTerm.get("CONTEXT"));
				    req.mCurrent.put("page", "com.other.error");
				    req.mCurrent.put("sError", "No Permission");
				    req.mCurrent.put("errorMessage", "Sorry, you do not have permission to access the specified track!");
				}
				else
				{
					// The chosen table becomes the request's long-term state and records its own
					// context ID.
					req.mLongTerm = contextLongTerm; 
					req.mLongTerm.put("CONTEXT",i);
				}				
				
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
    }

	public void process(Request req) 
	{
		switchContext(req);
		req.mCurrent.put("page", "com.other.MainMenu");
		HttpHandler.getInstance().processChain(req);
	}
}
