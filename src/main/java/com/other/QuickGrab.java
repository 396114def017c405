/*
 * Assigns a bug to the current login in one step. If the bug is already assigned to that login, it
 * shows an info message instead. Otherwise it fills in the assignee and an optional description,
 * then runs SubmitBug through the handler chain.
 */
package com.other;

public class QuickGrab implements Action
{
	/**
	 * Blanks the page chrome and routes the request to the info page, which shows the message.
	 */
	static public void setMessage(Request req, String message)
	{
		req.mCurrent.put("HEADER1","<P><style> BODY { margin: 25px; background-color: lightgrey; } </style> ");
		req.mCurrent.put("HEADER2"," ");
		req.mCurrent.put("FOOTER"," ");
		req.mCurrent.put("infoMessage", message);
		req.mCurrent.put("page", "com.other.info");
	}
	public void process(Request req)
	{
		String login = (String)req.mLongTerm.get("login");
		try
		{
			String id = req.getAttribute("mId");
			BugManager bm = ContextManager.getBugManager(req);
			BugStruct bs = bm.getFullBug(Long.parseLong(id),false);
			if(bs.mCurrentAssignedTo.equals(login))
			{
				setMessage(req, "<SUB sAlreadyOwned>");		
				return;
			}
		}
		catch(Exception ex)
		{
			// A bad mId or a failed load ends the request with nothing submitted.
			ExceptionHandler.handleException(ex);
			return;
		}
		req.mCurrent.put("mAssignedTo", login);
		String grabDesc = HttpHandler.subst("<SUB sGrabDescription>", req, null);
		// The description is set only when the substitution produces text.
		if(grabDesc.length() > 0)
		{
			req.mCurrent.put("mDescription", grabDesc);
		}
		req.mCurrent.put("quickFunction", "QuickGrab");
		req.mCurrent.put("page", "com.other.SubmitBug");
	    HttpHandler.getInstance().processChain(req);				
	}
}
