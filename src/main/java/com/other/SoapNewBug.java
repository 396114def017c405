/*
 * Creates a bug from a SOAP call and writes either a SOAP success envelope or a SOAP error message
 * into the request under "SOAP". It first runs two permission gates, then maps the caller's login
 * onto the entered-by user and loads that user's profile and groups into the long-term state. It
 * then fills in defaults for missing fields and hands the request to SubmitBug. Whether the call
 * succeeded is judged by the errorMessage that SubmitBug leaves behind.
 */
package com.other;

import java.util.Properties;
import java.util.Vector;

/**
 * SOAP_UPDATE is set to "1" in the request so that code run later can tell a SOAP-driven submit
 * from a form submit.
 */
public class SoapNewBug implements Action
{
	public static final String SOAP_UPDATE = "SOAP UPDATE";
	public void process(Request req)
	{
		// Check permission at top.
		String readonly = req.getAttribute("READONLY");
		if ((readonly != null) && (readonly.equals("1")))
		{
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sWarnNoPermission>");
			req.mCurrent.put("SOAP", SoapHandler.
					getErrorMessage(HttpHandler.subst("<SUB sWarnNoPermission>",req, null)));
			req.mCurrent.put("page", "com.other.error");
			return;
		}
		Properties props = ContextManager.getGlobalProperties(req);
		// When restrictSOAPLogin is set, the caller is refused if the session is read-only or none
		// of its groups may create issues. This check runs on the session's groups before the
		// entered-by profile replaces them further down.
		if ((props.get("restrictSOAPLogin") != null) && 
			 ((req.mLongTerm.get("READONLY") != null) || 
			   (!Group.groupsCanCreateNewIssues(req,(Vector)req.mLongTerm.get("group")))))
		{
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			req.mCurrent.put("SOAP", SoapHandler.
					getErrorMessage(HttpHandler.subst("<SUB sWarnNoPermission>",req, null)));
			req.mCurrent.put("page", "com.other.error");
			return;
		}
		BugManager bm = ContextManager.getBugManager(req);
		SoapLogger.addMessage("SOAP function: newBug",bm.mContextId);
		// A supplied loginid takes priority over any mEnteredBy sent in the call.
		if (req.mCurrent.get("loginid") != null)
			req.mCurrent.put("mEnteredBy",req.mCurrent.get("loginid"));
		if (req.mCurrent.get("mEnteredBy") != null)
		{
			String login = (String)req.mCurrent.get("mEnteredBy");
			req.mCurrent.put("login", login);
			UserProfile up = bm.getUserProfile(login);
			// An unknown login still gets a fresh profile, so group and preference lookups in
			// SubmitBug always find a userProfile when an entered-by name was given.
			if (up == null)
			{
				up = new UserProfile(bm.mContextId);
				up.init(login);
			}
			up.updatePreferenceStrings(req);
			req.mLongTerm.put("group",up.getGroups());
			req.mLongTerm.put("userProfile",up);
		}
		else req.mCurrent.put("login", "SOAP Request");
		
		// Custom field names must be converted to their numeric form before SubmitBug reads the
		// fields.
		SoapHandler.userfieldNamesToInts(req);

		// mCurrentStatus and mCurrentAssignedTo override mStatus and mAssignedTo. For example, a
		// call sending only mSubject="X" is submitted with mPriority "0" and mAssignedTo
		// "unassigned".
		if (req.mCurrent.get("mCurrentStatus") != null) 
			req.mCurrent.put("mStatus",req.mCurrent.get("mCurrentStatus"));
		if (req.mCurrent.get("mCurrentAssignedTo") != null) 
			req.mCurrent.put("mAssignedTo",req.mCurrent.get("mCurrentAssignedTo"));
		if (req.mCurrent.get("mPriority") == null) req.mCurrent.put("mPriority","0");
		if (req.mCurrent.get("mSubject") == null) req.mCurrent.put("mSubject","Bug entered by SOAP call");
		if (req.mCurrent.get("mAssignedTo") == null) req.mCurrent.put("mAssignedTo","unassigned");
		// Set SOAP process parameter to indicate this is a SOAP update
		req.mCurrent.put(SOAP_UPDATE,"1");
			
		// Create new bug
			SubmitBug sb = new SubmitBug();
		sb.process(req);
		String errorMessage = (String)req.mCurrent.get("errorMessage");
		// SubmitBug reports success through errorMessage as well, so any message containing
		// "CreatedBug" counts as success. Only other messages are turned into a SOAP fault.
		if ((errorMessage != null) && (errorMessage.indexOf("CreatedBug") < 0))
			req.mCurrent.put("SOAP", SoapHandler.getErrorMessage(HttpHandler.subst((String)req.mCurrent.get("errorMessage"),req, null)));
		else
		{
			String soapResponse = SoapHandler.getSoapEnvelope(SoapHandler.getResponseForCall("newBug","<message xsi:type=\"xsd:string\">Bug " + req.mCurrent.get("bugId") + " has been created.</message>\r\n"));
			req.mCurrent.put("SOAP",soapResponse);
		}
	}
}
