/*
 * Handles the respond and forward forms for an issue. It builds a history note with the
 * recipients, subject and comment, can save a changed signature, and stores the note on the issue.
 * It reads attachments when they are enabled, renders the issue view and emails the recipients.
 * The respond or forward recipient field is chosen by whichever submit button is present. When
 * forEmailIssue is set, the forward subject and comment replace the response ones and no basic
 * email is sent from here. Any failure shows the error page, using the exception text unless an
 * errorMessage is already set.
 */
package com.other;

import java.util.Date;
import java.util.Properties;

public class EmailResponse implements Action
{
	public EmailResponse()
	{
	}
	
	public void process(Request r)
	{
		BugManager bm = ContextManager.getBugManager(r);
		UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
		
		String subject = r.getAttribute("responseSubject");
		String comment = r.getAttribute("responseComment");
		String signature = r.getAttribute("responseSignature");
		
		// The signature is stored only when it differs and the saveSignature box is on. A storage
		// failure is logged and the response still goes ahead.
		if (!signature.equals(up.mSignature))
		{
			try
			{
				if ("on".equals(r.getAttribute("saveSignature")))
				{
					up.mSignature = signature;
					bm.storeUser(up);	
				}
			}catch(Exception e)
			{
				ExceptionHandler.handleException(e);	
			}
		}
		// The signature is appended even when it is not saved. The forward path replaces comment
		// below, so the signature is dropped there.
		comment += "\r\n" + signature;
		
		String notify="";
		if (r.mCurrent.get("respondSubmit") != null)
		{
			notify = r.getAttribute("mNotifyList_RS");
		}
		else if (r.mCurrent.get("forwardSubmit") != null)
		{
			notify = r.getAttribute("mNotifyList_FW");
		}
		
		String notifyElements = BugStruct.extractNotifyElements(r, bm.mContextId, notify, new String[1]);
		boolean forEmailIssue = r.mCurrent.get("forEmailIssue") != null;
		
		String response = "<SUB sOptionEmailResponse>: " + notifyElements + "\r\n--\r\n";
		if (forEmailIssue)
		{
			response = "<SUB sOptionEmailIssue>: " + notifyElements + "\r\n--\r\n";
			comment = r.getAttribute("forwardComment");
			subject = r.getAttribute("forwardSubject");
		}
		response += subject + "\r\n";
		response += comment + "\r\n";
		
		// Expands the <SUB ...> tokens before the text is stored as history.
		response = HttpHandler.subst(response, r, null);
		Properties props = ContextManager.getGlobalProperties(r);
		
		String id;
		try
		{
			id = r.getAttribute("mId");
			BugStruct bs = bm.getFullBug(Long.parseLong(id));
			WorkflowStruct wf = WorkflowStruct.matchWf(r, bs, null);
			boolean doNotAddToHistory = "on".equals(r.getAttribute("doNotAddToHistory"));
			// doNotAddToHistory skips storing the entry and also sending notifications further
			// down.
			if (!doNotAddToHistory)
			{
				BugEntry be = new BugEntry(r.getAttribute("login"),bs.mCurrentStatus,bs.mCurrentAssignedTo,response, new Date());
				// With responseSuppress, the recipients are kept in the request and a notes trace
				// records that notification was suppressed.
				if (r.mCurrent.get("responseSuppress") != null)
				{
					r.mCurrent.put("responseRecipients", notifyElements);
					be.setTraceField(bs.mContextId, MainMenu.NOTES, HttpHandler.subst("<SUB sResponseNotificationSuppressed>", r, null));
				}
				bs.addBugEntry(be);
				bm.storeBug(bs);
			}
			if (props.get("enableResponseAttachments") != null || 
				( (props.get("enableEmailIssueAttachments") != null) && forEmailIssue) )
			{//attachment handling
				Properties baseProps = ContextManager.getGlobalProperties(0);
				String errorMessage="";
				String postFix = "";
				// Forwarded attachments read their form fields with the "1_" prefix.
				if (forEmailIssue) postFix = "1_";
				int prompts = SubmitBug.checkAttachmentPrompts(r, props, postFix);
				
				// The limit stays -1 when the property is missing or isn't a number.
				double maxSizeLimit = -1;
				boolean overMaxSizeLimit = false;
				String overMaxSizeLimitErrorMessage="";
				try {maxSizeLimit = new Double(""+baseProps.get("attachmentMaxFileSize"));
				}catch(Exception ex){}
				SubmitBug.readAttachments(r, bs, errorMessage, prompts, postFix, null, maxSizeLimit, overMaxSizeLimit, overMaxSizeLimitErrorMessage);
			}
			// Reloads the issue so the view and the email include any attachments just read.
			bs = bm.getFullBug(bs.mId);
			r.mCurrent.put("bugId", ""+bs.mId);
			r.mCurrent.put("page", "com.other.ViewBug");
			HttpHandler.getInstance().processChain(r);
			if (!forEmailIssue)
				MailManager.sendBasicEmail(r, bs, notifyElements, subject, comment);
			
			r.mCurrent.put("basicResponseMess", "<SUB sOptionEmailResponse>: " + BugStruct.notifyListWithTags(bm.mContextId, notifyElements, ", ") + "<BR>");
			
			if (r.mCurrent.get("responseSuppress") == null && !doNotAddToHistory)
			{
				SubmitBug.sendNotifications(r, bs, up, wf, r.getAttribute("login"));
			}
		}catch(Exception e)
		{
			ExceptionHandler.handleException(e);
			if (r.getAttribute("errorMessage").length() == 0)
				r.mCurrent.put("errorMessage", e.toString());
			r.mCurrent.put("page", "com.other.error");
			HttpHandler.getInstance().processChain(r);
		}
	}
}
