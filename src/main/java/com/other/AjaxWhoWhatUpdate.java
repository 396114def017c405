/*
 * Tracks which users have each bug open for editing or viewing, one instance per context, and
 * turns that into request fields for pages and AJAX polling. getInstance keeps the instances in a
 * static table keyed by context id, and process sends a polling request to the instance for the
 * request's bug manager context. update records or refreshes one entry per bug id and per random
 * window id, in either the edit table or the view table. clearWwusLists drops entries older than
 * WWUS_TIMEOUT, and it runs on every edit update. The getEditInfo, getViewInfo and createLists
 * methods read both nested tables to build "edited by" and "viewed by" text and a working list of
 * tagged bug ids.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class AjaxWhoWhatUpdate implements Action
{
    /**
     * Maps an Integer context id to its instance and is shared by every request. Entries are
     * created lazily and never removed.
     */
    private static Hashtable mInstanceTable = new Hashtable();
    private int mContextId = -1;

    /**
     * Maps a Long bug id to a Hashtable of random window id to AjaxWhoWhatUpdateStruct for edit
     * windows. mBugIdToViewWin has the same shape for view windows.
     */
    public Hashtable mBugIdToEditWin = new Hashtable();
    public Hashtable mBugIdToViewWin = new Hashtable();

    public AjaxWhoWhatUpdate() {}
    public AjaxWhoWhatUpdate(int contextId)
    {
        mContextId = contextId;
    }
    public static AjaxWhoWhatUpdate getInstance(int contextId)
    {
        Integer ContextId = new Integer(contextId);
        
        AjaxWhoWhatUpdate ret = (AjaxWhoWhatUpdate)mInstanceTable.get(ContextId);
        if (ret == null)
        {
            ret = new AjaxWhoWhatUpdate(contextId);
            mInstanceTable.put(ContextId, ret);
        }
        
        return ret;
    
    }
    /**
     * Returns false only when the global property disableWhoWhatAjax is exactly "1". A missing
     * property or any other value leaves the feature on.
     */
    public boolean wwAjaxEnabled()
    {
        Properties props = ContextManager.getGlobalProperties(mContextId);
        String disableWhoWhatAjax = (String) props.get("disableWhoWhatAjax");
        if (disableWhoWhatAjax != null 
            && disableWhoWhatAjax.equals("1"))
            return false;
        
        return true;
        
    }
    public void enableAjaxWhoWhatScript(Request req, String type)
    {
        // Set even when the feature is off. It is half of AjaxMainMenuUpdate.heavyUseOffset with
        // long division, so 30001 gives "15000".
        req.mCurrent.put("HEAVY_USE_UPDATE_OFFSET", 
                            "" + (AjaxMainMenuUpdate.heavyUseOffset/2L));
        
        if (wwAjaxEnabled())
        {
            req.mCurrent.put("wwType", type);
            req.mCurrent.put("WhoWhatAjax", "<script type=\"text/javascript\" " + 
                "src=\"<SUB REVISIONPREFIX>com/other/AjaxWhoWhat.js\"></script>");
        }
    }
    public void process(Request req)
    {
        // The instance is chosen by the bug manager's context id, not by the object that process
        // was called on.
        BugManager bm = ContextManager.getBugManager(req);
        getInstance(bm.mContextId).processInstance(req);
    }
    public void processInstance(Request req)
    {
    	// wwBugId must parse as a long. A missing or non-numeric value throws
    	// NumberFormatException.
    	long bugId = new Long(req.getAttribute("wwBugId"));
    	update(req, bugId, req.getAttribute("wwRandId"), 
			req.getAttribute("wwType"));
    }
    public void update(Request req, long bugid, String randId, String wwType) 
    {
		// Any type other than exactly "Edit" counts as a view (2). A null wwType throws.
		int type = 2;
		if (wwType.equals("Edit"))
			type = 1;
		
		update(req, bugid, randId, type);
    }
    public void update(Request req, long bugid, String randId, int wwType) 
    {
    	if (!wwAjaxEnabled())
    		return;
    	
    	Hashtable updateHash;
    	if (wwType == AjaxWhoWhatUpdateStruct.EDIT)
    	{
    		// Stale entries in both tables are pruned only here, on edit updates.
    		clearWwusLists(System.currentTimeMillis());
    		updateHash = mBugIdToEditWin;
    	}
    	else 
    	{
    		// A view update removes the same window's edit entry for this bug, so a window that
    		// goes from editing to viewing drops off the edit list.
    		Hashtable editHash = (Hashtable) mBugIdToEditWin.get(new Long(bugid));
    		if (editHash != null)
    			editHash.remove(randId);
    		updateHash = mBugIdToViewWin;
    	}
    	
        Long Bugid = new Long(bugid);
        Hashtable idHash = (Hashtable) updateHash.get(Bugid);
        // A new inner table is stored by the put below only after the entry has been added.
        if (idHash == null)
        	idHash = new Hashtable();
        
        AjaxWhoWhatUpdateStruct wwus = 
				(AjaxWhoWhatUpdateStruct) idHash.get(randId);
        String login = req.getAttribute("login");

        // The first call from a window creates its entry. Later calls only move refresh forward,
        // which keeps the entry alive past WWUS_TIMEOUT.
        if (wwus == null)
        {
        	wwus = new AjaxWhoWhatUpdateStruct(randId, login, 
									System.currentTimeMillis(), wwType);
        	idHash.put(wwus.randId, wwus);
        }
        else
        	wwus.refresh = System.currentTimeMillis();
        
        updateHash.put(Bugid, idHash);

        // On edits, joins the logins of other users editing the same bug, such as "u2, u3", and
        // sets MultipleUsers and an instructions script that shows the multiple-editors message.
        // Nothing is collected when the request has no login.
        if (wwType == AjaxWhoWhatUpdateStruct.EDIT) 
        {
        	String multipleUsers = "";
        	Enumeration e = idHash.elements();
	        while (e.hasMoreElements())
	        {
	        	wwus = (AjaxWhoWhatUpdateStruct) e.nextElement();
	        	if (login != null
					&& !wwus.login.equals(login)
	        		&& wwus.type == AjaxWhoWhatUpdateStruct.EDIT)
	        	{
	            	if (multipleUsers.length() > 0)
	            		multipleUsers = multipleUsers + ", ";
	            	multipleUsers = multipleUsers + wwus.login;
	        	}
	        }
        
	        if (multipleUsers.length() > 0)
	        {
	            req.mCurrent.put("MultipleUsers", multipleUsers);
	            req.mCurrent.put("instructions", 
						HttpHandler.subst("showErrorMessage('<SUB sMultipleUsersEditing>');", req, null));
	        }
        }
    }
    // Removes every edit and view entry belonging to the given user.
    public void clearMainMenuUser(UserProfile up)
    {
		// Hashtable enumerations, unlike its iterators, do not throw
		// ConcurrentModificationException when entries are removed mid-walk. Inner tables left
		// empty here stay in place until clearWwusList removes them.
		if (up != null)
        {
    		Enumeration eEditIds = mBugIdToEditWin.keys();
    		while (eEditIds.hasMoreElements())
    		{
           		Long BugId = (Long) eEditIds.nextElement();
           		Hashtable wwusHash = (Hashtable) mBugIdToEditWin.get(BugId);
       			Enumeration wwusEnum = wwusHash.elements();
       			while (wwusEnum.hasMoreElements())
       			{
       				AjaxWhoWhatUpdateStruct wwus = 
       						(AjaxWhoWhatUpdateStruct) wwusEnum.nextElement();
       				if (wwus.login.equals(up.mLoginId))
       					wwusHash.remove(wwus.randId);
       			}
    		}

    		Enumeration eViewIds = mBugIdToViewWin.keys();
    		while (eViewIds.hasMoreElements())
    		{
           		Long BugId = (Long) eViewIds.nextElement();
           		Hashtable wwusHash = (Hashtable) mBugIdToViewWin.get(BugId);
       			Enumeration wwusEnum = wwusHash.elements();
       			while (wwusEnum.hasMoreElements())
       			{
       				AjaxWhoWhatUpdateStruct wwus = 
       						(AjaxWhoWhatUpdateStruct) wwusEnum.nextElement();
       				if (wwus.login.equals(up.mLoginId))
           				wwusHash.remove(wwus.randId);
       			}
    		}
    	} 
    }
    /**
     * With editors u1 and u2 this returns "Currently edited by : u1, u2". It returns "" when the
     * bug has no table or an empty one.
     */
    public String getEditInfo(long bugId)
    {
       	StringBuffer editInfo = new StringBuffer();
       	
       	Long BugId = new Long(bugId);       	
        Hashtable hash = (Hashtable) mBugIdToEditWin.get(BugId);
        
      	if (hash == null)
      		return "";
      	
      	Enumeration e = hash.elements();
      	while(e.hasMoreElements())
      	{
      		AjaxWhoWhatUpdateStruct wwus = 
      					(AjaxWhoWhatUpdateStruct) e.nextElement();
      		
      		if (editInfo.length() > 0)
      			editInfo.append(", ");
      		else
      			editInfo.append("Currently edited by : ");
      		
      		editInfo.append(wwus.login);
      	}
        return editInfo.toString();
    }
    /**
     * Unlike getEditInfo, this skips the requesting user and renders each login through
     * UserProfile.getTagString. It returns "" when no one else is editing.
     */
    public String getEditInfoCheck(Request req, long bugId)
    {
       	StringBuffer editInfo = new StringBuffer();
       	
       	Long BugId = new Long(bugId);       	
        Hashtable hash = (Hashtable) mBugIdToEditWin.get(BugId);
        
      	if (hash == null)
      		return "";
      	
      	Enumeration e = hash.elements();
      	while(e.hasMoreElements())
      	{
      		AjaxWhoWhatUpdateStruct wwus = 
      				(AjaxWhoWhatUpdateStruct) e.nextElement();
      		
      		if (editInfo.length() > 0)
      			editInfo.append(", ");
      		
      		if (!req.getAttribute("login").equals(wwus.login))
      			editInfo.append(UserProfile.getTagString(wwus.login, 
      					ContextManager.getContextId(req)));
      	}
      	
      	if (editInfo.length() == 0)
      		return "";
      	
        return "Currently edited by : " + editInfo.toString();
    }
    /**
     * With viewers u1 and u2 this returns "Currently viewed by: u1, u2", and "" when there are
     * none.
     */
    public String getViewInfo(long bugId)
    {
       	StringBuffer viewInfo = new StringBuffer();
       	
       	Long BugId = new Long(bugId);       	
        Hashtable hash = (Hashtable) mBugIdToViewWin.get(BugId);
        
      	if (hash == null)
      		return "";
      	
      	Enumeration e = hash.elements();
      	while(e.hasMoreElements())
      	{
      		AjaxWhoWhatUpdateStruct wwus = 
      			(AjaxWhoWhatUpdateStruct) e.nextElement();
      		
      		if (viewInfo.length() > 0)
      			viewInfo.append(", ");
      		else
      			viewInfo.append("Currently viewed by: ");

      		viewInfo.append(wwus.login);
      	}
      	
        return viewInfo.toString();
    }
    /**
     * Edit entries go first so that createViewLists can skip bugs that are already listed as
     * edited.
     */
    public void createLists(
				StringBuffer workingList, 
				StringBuffer infoList) 
	{
	    createEditLists(workingList, infoList);
	    createViewLists(workingList, infoList);
	}
    public void createEditLists(
    			StringBuffer workingList, 
    			StringBuffer infoList) 
    {
		Enumeration eEditIds = mBugIdToEditWin.keys();
		while (eEditIds.hasMoreElements())
		{
			Long bugId = (Long) eEditIds.nextElement();
			Hashtable hash = (Hashtable) mBugIdToEditWin.get(bugId);
			
			if ((hash != null) && (hash.size() > 0))
			{
			    if (workingList.length() > 0)
			    	workingList.append(", ");
			    
			    // For context 3 and bug 42, this adds "EC3-42" to the working list and
			    // "42:Currently edited by : u1" to the info list, which uses "|,|" between
			    // entries.
			    workingList.append("EC" + mContextId + "-" 
									+ bugId.toString());
			    
			    if (infoList.length() > 0)
			    	infoList.append("|,|");
			    
			    infoList.append(bugId.toString() + ":" 
								+ getEditInfo(bugId.longValue()));
			}
		}
	}
    public void createViewLists(
    			StringBuffer workingList, 
    			StringBuffer infoList) 
    {
    	// Takes a snapshot of the working list before any view entries are appended.
    	String priorEditList = workingList.toString();
		Enumeration eViewIds = mBugIdToViewWin.keys();
		while (eViewIds.hasMoreElements())
		{
		    Long bugId = (Long) eViewIds.nextElement();
		    Hashtable hash = (Hashtable) mBugIdToViewWin.get(bugId);
		    
		    if ((hash != null) && (hash.size() > 0))
		    {
    			// Skips the VC entry when the snapshot contains "EC<ctx>-<bug>, " or is exactly
    			// "EC<ctx>-<bug>". The info entry below is still added either way.
    			if ((priorEditList.indexOf("EC" + mContextId 
    										+ "-" + bugId + ", ") < 0) 
    				&& (!priorEditList.equals("EC" + mContextId + "-" + bugId)))
    			{
    				if (workingList.length() > 0)
    					workingList.append(", ");
    				
    				workingList.append("VC" + mContextId + "-" + bugId);
    			}
    			
    			if (infoList.length() > 0)
    				infoList.append("|,|");
    			
    			infoList.append(bugId + ":" + getViewInfo(bugId.longValue()));
		    }
		}
    }
    /**
     * Publishes both lists as WorkingList and InfoList for the polling page.
     */
    public void getWorkingList(Request req )
    {
        StringBuffer workingList = new StringBuffer();
        StringBuffer infoList = new StringBuffer();

        createLists(workingList, infoList);
		
        req.mCurrent.put("WorkingList", workingList.toString());
        req.mCurrent.put("InfoList", infoList.toString());
    }
    
    /**
     * The lifetime in milliseconds since an entry's last refresh, which is 10 seconds.
     */
    public static long WWUS_TIMEOUT = 10000L;
    public void clearWwusLists(long currentMillis)
    {
    	clearWwusList(mBugIdToEditWin, currentMillis);
    	clearWwusList(mBugIdToViewWin, currentMillis);
    }
    /**
     * An entry refreshed at 1000 is removed at 11001, because the gap of 10001 exceeds 10000, but
     * it is kept at 11000. A bug whose inner table ends up empty is removed from the list.
     */
    public static void clearWwusList(Hashtable list, long currentMillis)
    {
    	Enumeration eIdHash = list.keys();
    	while (eIdHash.hasMoreElements())
    	{
			Long bugid = (Long) eIdHash.nextElement();    			
			Hashtable wwusHash = (Hashtable) list.get(bugid);

	    	Enumeration eStruct = wwusHash.keys();
	    	while (eStruct.hasMoreElements())
	    	{
	    		String wwRand = (String) eStruct.nextElement();
	    		AjaxWhoWhatUpdateStruct wwus = 
				(AjaxWhoWhatUpdateStruct) wwusHash.get(wwRand);
		        if (currentMillis - wwus.refresh > WWUS_TIMEOUT)
		        	wwusHash.remove(wwRand);
	    	}

	    	if (wwusHash.size() == 0)
	    		list.remove(bugid);
    	}
    	
    }
}
