/*
 * Holds the state of one open main menu: its random id, a cloned set definition, the last computed
 * bug list, pending JavaScript instructions, and the current and last-sent working and info lists.
 * addMMUS creates one and registers it in the session's mainMenuUpdateList. AjaxMainMenuUpdate
 * fills it, and a poll reads it through the changed and get methods, which record what was sent.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class AjaxMainMenuUpdateStruct
{
	String randId;
	long[] buglist;
	String lastInst;
	String lastWorking;
	String lastInfo;

	/**
	 * A sentinel that makes the first changed check report true even for an empty list.
	 */
	public static final String INIT = "INIT";	

	String instructions;
	String workingList;
	String infoList;
	
	public static final int EDIT = 1, VIEW = 2;
	
	long refresh;
	
	SetDefinition sd;
	
	/**
	 * The set definition is cloned so later changes to the session's copy do not alter this menu;
	 * if cloning throws, sd stays null.
	 */
	AjaxMainMenuUpdateStruct(String rand, long refresh, SetDefinition sd)
	{
		randId = rand;
		lastInst = INIT;
		lastWorking = INIT;
		lastInfo = INIT;
		
		instructions = "";
		workingList = "";
		infoList = "";

		this.refresh = refresh;
		
		try { this.sd = (SetDefinition) sd.clone(); } catch(Exception e) { e.printStackTrace(); }
	}
	
	public long[] calculateBuglist(int contextId, Request req) {
		BugManager bm = BugManager.getInstance(contextId);
		return calculateBuglist(bm, req);
	}
	
	public long[] calculateBuglist(BugManager bm, Request req)
	{
		Vector buglist = bm.getBugList(sd, req);
		this.buglist = MainMenu.buglistAsArrayOfLongs(buglist);
		return this.buglist;
	}	

	public static void addMMUS(Request req, int contextId)
	{
		//get the rand and buglist and context and... 
		Long rand = new Long(System.currentTimeMillis());
		
		// Placed on the page so the browser can send it back as mmRand.
		req.mCurrent.put("RAND_SET_EARLIER", rand.toString());
		SetDefinition sd = (SetDefinition)req.mLongTerm.get("SetDefinition");
		AjaxMainMenuUpdateStruct mmus  = new AjaxMainMenuUpdateStruct(rand.toString(), rand.longValue(), sd);

		//fill in buglist.
		mmus.calculateBuglist(contextId, req);

		//assume that the workingList will change.  this will reset it.
		AjaxWhoWhatUpdate wwu = AjaxWhoWhatUpdate.getInstance(contextId);
		wwu.getWorkingList(req);
		
		//add it to the longterms.
		Hashtable list = (Hashtable)req.mLongTerm.get("mainMenuUpdateList");			
		if(list == null)
		{
			list = new Hashtable();
			req.mLongTerm.put("mainMenuUpdateList", list);
		}
		list.put(rand.toString(), mmus);

	}

	public boolean workingListChanged()
	{
		// For example, with workingList "" and lastWorking INIT this returns true; after
		// getWorkingList sets lastWorking to "", it returns false until the list changes.
		if( (workingList.equals(lastWorking)) && (!lastWorking.equals(INIT)))
			return false;
		return true;
	}

	public boolean infoListChanged()
	{
		if( (infoList.equals(lastInfo)) && (!lastInfo.equals(INIT)))
			return false;
		return true;
	}
	
	public String getWorkingList()
	{
		// Marks the list as sent; the working list is inserted into the JavaScript string literal
		// as it stands.
		lastWorking = workingList;
		return "updateWorkingList('" + workingList + "');";
	}

	public String getInfoList()
	{
		lastInfo = infoList;
		//convert single-quotes to backtics to not break the javascript.
		Character apostrophe = new Character('\'');
		Character backtic = new Character('`');
		// For example, "Bob's" becomes "Bob`s".
		String infoConverted = infoList.replace(apostrophe.charValue(), backtic.charValue());
		return "updateInfoLists('" + infoConverted + "');";
	}

	public void clearInstructions() 
	{
		instructions = "";
	}
}
