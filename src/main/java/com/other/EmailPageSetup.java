package com.other;

/**
 * Only fills EmailPageOptions; it sets no page or error.
 */
public class EmailPageSetup implements Action
{
	public void process(Request req)
	{
		// Build the notification list options and place in request
		String list = NewBug.getNotifyList(req, "<SUB notifyUserList>", null, "");
		req.mCurrent.put("EmailPageOptions", list);
	}
}
