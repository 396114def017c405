/*
 * Handles a picker search: it reads the field id, search text and closed-items toggle from the
 * request, filters the field's linked track, fetches matches through that track's manager, and
 * returns the rendered picker list as the response.
 */
package com.other;

import java.util.Vector;

/**
 * Searches all the fields in the target track for the search string.
 *
 */
public class PickSearchAll implements Action
{
	/** Called by the framework*/
	public void process(Request req)
	{
		// A missing or non-numeric field attribute leaves -1 here.
		int fieldId = -1;
		try
		{
			fieldId = Integer.parseInt(req.getAttribute("field"));
		}
		catch (Exception ex)
		{

		}
		String search = req.getAttribute("search");
		boolean clear = req.mCurrent.get("clear")!= null;
		// Closed items stay hidden unless showClosed is exactly "on".
		boolean hideClosed = ! req.getAttribute("showClosed").equals("on");

		BugManager bm = ContextManager.getBugManager(req);
		UserField uf = bm.getField(fieldId);
		if (uf == null)
		{
			req.mCurrent.put("RESPONSE","OK");
			req.mCurrent.put("page","com.other.Response");
			return;
		}

		// we get a dangling new request so we can pull the appropriate menu
		Request tempRequest = DashboardComponent.getTempRequestForContext(req,uf.mOtherTrack);
		FilterStruct fs = new FilterStruct(uf.mOtherTrack);
		fs.mHideClosed = hideClosed;

		if (! clear)
		{
			// When clear is set no search string is applied, so only the closed-items setting
			// filters the list.
			fs.mSearchString = FilterStruct.userSearchString(req, search);
		}
		SetDefinition sd = MainMenu.initSetDefinition(tempRequest);
		sd.mFilterStruct = fs;
		BugManager otherBugManager = ContextManager.getBugManager(uf.mOtherTrack);

		if (ServerConstants.PASSIT)
		{
			if (uf.mOtherTrack == 25)
				sd.mBugComparer.setType(101.0);
			else if (uf.mOtherTrack == 26)
				sd.mBugComparer.setType(2.0);
			else if (uf.mOtherTrack == 27)
				sd.mBugComparer.setType(103.0);
		}

		UserProfile up = (UserProfile)req.mLongTerm.get(Login.REQ_USERPROFILE);
		sd.mFilterStruct.mUserProfile = up;
		// The caller's profile is put on the temporary request so getBugList runs for the same
		// user.
		tempRequest.mLongTerm.put (Login.REQ_USERPROFILE,up);
		Vector buglist = otherBugManager.getBugList(sd,tempRequest);

		String subjectString = "";
		// The subject is added to the message only for a single match.
		if (buglist.size() == 1)
		{
			subjectString = " [" + ( (BugStruct)buglist.elementAt(0)).mSubject + "]";
		}
		ExceptionHandler.addMessage("Picker search all for \"" + search + "\" - " + buglist.size() + " results" + subjectString);
		String ret = uf.getParentPickerList(req,buglist,new Vector(),new Vector(),false,up,clear ? null : search);
		// Non-breaking space entities become the literal U+00A0 character.
		ret=ret.replaceAll("&nbsp;","\u00a0");
		req.mCurrent.put("RESPONSE",ret);
		req.mCurrent.put("page","com.other.Response");
	}

 }
