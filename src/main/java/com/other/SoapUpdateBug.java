/*
 * Updates an existing bug from a SOAP call and writes either a SOAP success envelope or a fault
 * under "SOAP". It first resolves the bug ID, which may be numeric or a unique ID, and loads the
 * stored bug. It then applies the read-only, security-filter and grouping permission checks, which
 * need that loaded bug. After that it builds a separate Request holding the stored bug's values
 * overlaid with the call's fields and submits that copy through SubmitBug, so any field the call
 * omits keeps its stored value.
 */
package com.other;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class SoapUpdateBug implements Action
{
	public void process(Request req)
	{
		if (req.mCurrent.get("loginid") != null)
			req.mCurrent.put("mEnteredBy",req.mCurrent.get("loginid"));
		if (req.mCurrent.get("mEnteredBy") != null) req.mCurrent.put("login",req.mCurrent.get("mEnteredBy"));
		else req.mCurrent.put("login", "SOAP Request");

		SoapHandler.userfieldNamesToInts(req);
		
		if (req.mCurrent.get("mCurrentStatus") != null) 
			req.mCurrent.put("mStatus",req.mCurrent.get("mCurrentStatus"));
		if (req.mCurrent.get("mCurrentAssignedTo") != null) 
			req.mCurrent.put("mAssignedTo",req.mCurrent.get("mCurrentAssignedTo"));

		BugManager bm = ContextManager.getBugManager(req);
		SoapLogger.addMessage("SOAP function: updateBug",bm.mContextId);
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		
		// A missing or empty mId ends the call with a fault before anything is loaded.
		if ((req.mCurrent.get("mId") == null) || (req.mCurrent.get("mId").toString().length() == 0))
		{
			req.mCurrent.put("SOAP", SoapHandler.getErrorMessage("Command updateBug requires a Bug ID."));
			return;
		}
		// Make sure we're updating an existing bug
		String id = req.mCurrent.get("mId").toString();
		try 
		{ 
			// A non-numeric ID is treated as a unique ID and mapped to the numeric ID.
			Long.parseLong(id); 
		}
		catch (Exception ex) 
		{ 
			String newId = ModifyBug.getIdByUniqueId(id,bm.mContextId);
			if (!newId.equals(id)) id = newId; 
		}
		BugStruct bs = null;
		// A data access failure is reported as such. Any other failure, including a resolved ID
		// that still isn't numeric, is reported as a bug that does not exist.
		try { bs = bm.getFullBug(Long.parseLong(id)); }
		catch (SelroriaDataAccessException adae)
		{
			ExceptionHandler.handleException(adae);
			req.mCurrent.put("SOAP",bm.getDataAccessError());
			req.mCurrent.put("errorMessage",bm.getDataAccessError());
			req.mCurrent.put("page","com.other.error");
			return;
		}
		catch (Exception e)
		{
			req.mCurrent.put("SOAP", SoapHandler.getErrorMessage("Bug ID " + req.mCurrent.get("mId") + " does not exist."));
			return;
		}
		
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
		if (props.get("restrictSOAPLogin") != null)
		{
			Vector secFilters = (Vector)req.mLongTerm.get("SECFILTER");
			if ((secFilters != null) && 
					(!FilterStruct.checkSecurityBypass(req,bs)) && 
					(!FilterStruct.bugPassesFilters(secFilters,bs,req)))
			{
				// When the request came from SubmitBug for this same bug, the softer warning text
				// is used instead of the error text.
				if ((SubmitBug.class.getName().equals(req.getAttribute("origPage"))) && 
					   (req.getAttribute("mId").equals("" + bs.mId)))
				{
					req.mCurrent.put("errorMessage", "<SUB sWarnNoPermission>");
					req.mCurrent.put("SOAP", SoapHandler.
							getErrorMessage(HttpHandler.subst("<SUB sWarnNoPermission>",req, null)));
					req.mCurrent.put("page", "com.other.error");
					return;
				}
				req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
				req.mCurrent.put("SOAP", SoapHandler.
						getErrorMessage(HttpHandler.subst("<SUB sErrorNoPermission>",req, null)));
				req.mCurrent.put("page", "com.other.error");
				return;
			}
		}
		if (!CardiganGroupings.checkCardiganPermissions(req,bs))
		{
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			req.mCurrent.put("SOAP", SoapHandler.
		            		getErrorMessage(HttpHandler.subst("<SUB sErrorNoPermission>",req, null)));
			req.mCurrent.put("page", "com.other.error");
			return;
		}
		
		// oldDetails gets the bug's context so that populateObject and tweakBug work against the
		// right track.
		Request oldDetails = new Request();
		oldDetails.mLongTerm.put("CONTEXT", new Integer(bm.mContextId));
		HttpHandler.populateObject(oldDetails.mCurrent,"",bs,up);
		ModifyBug.tweakBug(oldDetails,"",bs);
		oldDetails.mCurrent.put("mSubject",bs.mSubject);
		// Every field from the call overwrites the stored value with the same key.
		Enumeration e = req.mCurrent.keys();
		while (e.hasMoreElements())
		{
			Object o2 = e.nextElement();
			oldDetails.mCurrent.put(o2.toString(), req.mCurrent.get(o2));
		}
		// The resolved numeric ID replaces whatever form of ID the caller sent.
		oldDetails.mCurrent.put("mId", id);
		// The submit runs under a new profile for the entered-by name (or "SOAP request"), not
		// under the session's profile.
		UserProfile new_up = new UserProfile(bm.mContextId);
		if (req.mCurrent.get("mEnteredBy") != null) new_up.init((String)req.mCurrent.get("mEnteredBy"));
		else new_up.init("SOAP request");
		oldDetails.mLongTerm.put("userProfile", new_up);
		oldDetails.mLongTerm.put("SOAP","SOAP call");
		oldDetails.mCurrent.put(SoapNewBug.SOAP_UPDATE, "1");
		SubmitBug sb = new SubmitBug();
		sb.process(oldDetails);
		String errorMessage = (String)oldDetails.mCurrent.get("errorMessage");
		// As with creation, an errorMessage containing "UpdatedBugs" counts as success. The
		// success text echoes the caller's original mId.
		if ((errorMessage != null) && (errorMessage.indexOf("UpdatedBugs") < 0))
			req.mCurrent.put("SOAP", SoapHandler.getErrorMessage((String)oldDetails.mCurrent.get("errorMessage")));
		else
		{
			String soapResponse = SoapHandler.getSoapEnvelope(SoapHandler.getResponseForCall("updateBug","<message xsi:type=\"xsd:string\">Bug " + req.mCurrent.get("mId") + " has been updated.</message>\r\n"));
			req.mCurrent.put("SOAP",soapResponse);
		}
	}
}
