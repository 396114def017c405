/*
 * Admin-only deletion of all issue and attachment data once "ok" is submitted. Without "ok",
 * control passes to the data import page.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

public class EmptyDataConfirm implements Action
{
	public void process(Request req)
	{
		if (req.mLongTerm.get("ADMIN") == null)
		{
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		BugManager bm = ContextManager.getBugManager(req);
		if (req.mCurrent.get("ok") != null)
		{
			try
			{
				// Stored issue data is deleted before the in-memory list is reset. Attachments
				// follow the same order below.
				bm.getStorageHelper().deleteBugData();
				bm.resetBugList();
				Hashtable projHash = bm.getProjectList();
				//we must also loop through each project and reset count;
				
				for(Enumeration e = projHash.elements(); e.hasMoreElements(); )
				{
					Project proj = (Project)e.nextElement();
					// Projects with a count above zero go back to 1 so numbering restarts.
					// Projects at zero are left as they are.
					if (proj.mCount > 0)
					{
						proj.mCount=1;
						proj.storeProject();
					}
				}
				
				bm.getAttachmentStorageHelper().deleteAttachmentData();
				bm.resetAttachmentList(); 
				req.mCurrent.put("page", "com.other.info");
				req.mCurrent.put("infoMessage", "done");
			}catch(Exception ex) 
			{
				ExceptionHandler.handleException(ex);
			}
		}
		else
		{
			req.mCurrent.put("page", "com.other.AdminDataImport");
			HttpHandler.getInstance().processChain(req);
		}
	}
}
