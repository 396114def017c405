/*
 * Keeps one instance per context id, which feeds live main-menu changes to browsers over Ajax.
 * Each session's long-term table holds a per-context "mainMenuUpdateList" of
 * AjaxMainMenuUpdateStruct entries, one per open main menu, keyed by a random id. A bug change
 * enters through processMmUpdates, either directly or after being queued on LiveUpdateThread. It
 * appends JavaScript remove and add calls to every matching struct's instructions.
 * refreshWorkingLists copies shared working and info lists into every struct at a throttled
 * interval. The browser's poll reaches processInstance, which returns the pending instructions
 * plus any changed lists and then clears the instructions.
 */
package com.other;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class AjaxMainMenuUpdate implements Action
{
	//fields for singleton class
	//standard stuff
	private static Hashtable mInstanceTable = new Hashtable(); 
	/**
	 * Stays -1 on instances built with the no-argument constructor; process forwards those calls
	 * to the per-context instance.
	 */
	private int mContextId = -1;  

	public AjaxMainMenuUpdate(){}

	public AjaxMainMenuUpdate(int contextId){
		mContextId = contextId;
	}

	/**
	 * Returns the cached instance for this context, creating and storing it on first use.
	 */
	public static AjaxMainMenuUpdate getInstance(int contextId)
	{
		Integer ContextId = new Integer(contextId);

		//check for instance of this type
		AjaxMainMenuUpdate ret = (AjaxMainMenuUpdate) mInstanceTable.get(ContextId);

		//if not found, create one and add it to the table.
		if(ret == null)
		{
			ret = new AjaxMainMenuUpdate(contextId);
			mInstanceTable.put(ContextId, ret);
		}

		return ret; 
	}
	//end stuff for singleton pattern
	
	public void pauseLiveUpdate(boolean value)
	{
		// The flag lives in the context's global properties, so pausing affects every session of
		// this context; mmAjaxEnabled reads it back.
		Properties props = ContextManager.getGlobalProperties(mContextId);
		
		if(value) {
			props.put("pauseLiveUpdate", "1");
		}
		else {
			props.remove("pauseLiveUpdate");
		}
	}		

	/**
	 * Appends a raw script fragment to every update struct of every session in this context; each
	 * struct delivers it on its next poll.
	 */
	public void pushAjaxInSessions(String message)
	{
		Integer contextInt = new Integer(mContextId);
		Iterator e;
		
		Map sessionTable = SessionTable.getInstance().mSessionTable;
        e = sessionTable.keySet().iterator();
		while(e.hasNext())
		{
			Object id = e.next();
			Map longTerm = (Map)sessionTable.get(id);
			Map allLongTerm = (Map)longTerm.get("longTermTable");
			if(allLongTerm == null)
				//this session may have not finished loading.  we'll skip it.
				continue;
			Map ourLongTerm = (Map)allLongTerm.get(contextInt);
			if(ourLongTerm == null) //this thread isn't in contextInt or is expired.
				continue;
			if(ourLongTerm.get("mainMenuUpdateList") == null) //no ajax updates in this one.
				continue;
			Map updateList = (Map)ourLongTerm.get("mainMenuUpdateList");
			Iterator eList = updateList.values().iterator();
			while(eList.hasNext())
			{
				AjaxMainMenuUpdateStruct mmus = (AjaxMainMenuUpdateStruct) eList.next();
				mmus.instructions = (mmus.instructions + message);
				updateList.put(mmus.randId, mmus);
			}
		}
		return;
	}

	/**
	 * Either disableMainMenuAjax or pauseLiveUpdate equal to "1" turns updates off; any other
	 * value, or no entry at all, leaves them on.
	 */
	public boolean mmAjaxEnabled() {
		Properties props = ContextManager.getGlobalProperties(mContextId);
		
		String disableMainMenuAjax = (String)props.get("disableMainMenuAjax");
		if((disableMainMenuAjax != null) && (disableMainMenuAjax.equals("1"))) {
			return false; 
		}
		
		String pauseLiveUpdate = (String)props.get("pauseLiveUpdate");
		if((pauseLiveUpdate != null) && (pauseLiveUpdate.equals("1"))) {
			return false;
		}

		return true;
	}
	
	public void enableAjaxMainMenuScript(Request req, int contextId) {
		// Set on every call, using the offset computed by the most recent refreshWorkingLists;
		// only when Ajax is enabled is the script tag added and a struct registered for this page.
		req.mCurrent.put("HEAVY_USE_OFFSET", heavyUseOffset+"");
		if(mmAjaxEnabled())
		{
			req.mCurrent.put("MainMenuAjax", "<script type=\"text/javascript\" src=\"<SUB REVISIONPREFIX>com/other/AjaxMainMenu.js\"></script>");
			AjaxMainMenuUpdateStruct.addMMUS(req, contextId);
		}
	}

	public void process(Request req)
	{
		BugManager bm = ContextManager.getBugManager(req);
		// Uses the per-context instance so that all polls share one mLastCleanTime throttle.
		getInstance(bm.mContextId).processInstance(req);
	}

	public void processInstance(Request req)
	{
		// Refreshing first lets the lists compared below reflect the current state, unless the
		// throttle skips the refresh.
		refreshWorkingLists();
		AjaxMainMenuUpdateStruct mmus = getMMUS(req);
		// With no update list or no entry under mmRand, for example after expiry, the browser is
		// told to run unknownMMUS().
		if(mmus == null)
		{
			req.mCurrent.put("instructions", "unknownMMUS();");
			return;
		}

		String instructions = mmus.instructions;
		// A list is appended only when it differs from what this struct last sent, or on its first
		// poll.
		if(mmus.workingListChanged())
		{
			instructions += mmus.getWorkingList();
		}
		if(mmus.infoListChanged())
		{
			instructions += mmus.getInfoList();
		}
		// Records the poll time; processMmUpdateList drops structs not polled for over 600000 ms.
		mmus.refresh = System.currentTimeMillis();

		//as part of having read the lists, the mainMenuUpdateList is changed.
		req.mCurrent.put("instructions", instructions);
		// Instructions are handed out once and then emptied, while the lists persist and their
		// last-sent values are tracked in lastWorking and lastInfo.
		mmus.clearInstructions();
	}

	public AjaxMainMenuUpdateStruct getMMUS(Request req)
	{
		String mmRand = req.getAttribute("mmRand");
		Hashtable updateList = (Hashtable) req.mLongTerm.get("mainMenuUpdateList");
		if(updateList != null)
			return (AjaxMainMenuUpdateStruct)updateList.get(mmRand);
		return null;
	}
	
	/**
	 * The refresh interval is BASIC_CLEAN_TIME plus 20 ms per session, with the session share
	 * capped at HEAVYMAX. For example, 150 sessions give 3000 + 1000 = 4000 ms, and 500 sessions
	 * give min(10000, 8000) + 1000 = 9000 ms.
	 */
	public static long BASIC_CLEAN_TIME =  1000; 
	public static long SESSION_OFFSET = 20; //20 milliseconds per session
	public static long HEAVYMAX = 8000;
	/**
	 * Static, so it holds whichever context last computed it.
	 */
	public static long heavyUseOffset = SESSION_OFFSET;
	/**
	 * Kept per instance, so each context is throttled separately.
	 */
	public long mLastCleanTime = 0; //time of the last working list refresh
	public void refreshWorkingLists()
	{
		Iterator e;

		Map sessionTable = SessionTable.getInstance().mSessionTable;

		//adjust for heavy use. 
		heavyUseOffset = SESSION_OFFSET * sessionTable.size();
		if(heavyUseOffset > HEAVYMAX)
			heavyUseOffset = HEAVYMAX;
		long cleanTime = BASIC_CLEAN_TIME + heavyUseOffset;
		//end adjust for heavy use

		long currentMillis = System.currentTimeMillis();
		// Returns without any work if less than the interval has passed since the last refresh.
		if(currentMillis - mLastCleanTime < cleanTime)
		{
			//the lists have just been cleaned.
			return;
		}
		//otherwise, go ahead and reset the clock...
		mLastCleanTime = currentMillis;

		//update the working lists.
		AjaxWhoWhatUpdate wwu = AjaxWhoWhatUpdate.getInstance(mContextId);
		// The clock has already been advanced, so a disabled who/what feature also waits a full
		// interval before it is checked again.
		if(!wwu.wwAjaxEnabled())
		{
			//no ajax, so we don't really care about the lists you see.
			return;
		}

		wwu.clearWwusLists(currentMillis);
		StringBuffer workingList = new StringBuffer();
		StringBuffer infoList = new StringBuffer();
		// Both lists are built once per refresh, and the same strings are given to every struct in
		// the context.
		wwu.createLists(workingList, infoList);
		String workingListString = workingList.toString();
		String infoListString = infoList.toString();

		Integer contextInt = new Integer(mContextId);

		//loop through every session and update all mmus's for this context
        e = sessionTable.keySet().iterator();
		while(e.hasNext())
		{
			Object id = e.next();
			Map longTerm = (Map)sessionTable.get(id);

			Map allLongTerm = (Map)longTerm.get("longTermTable");
			if(allLongTerm == null)
				//this session may have not finished loading.  we'll skip it.
				continue;
			Map ourLongTerm = (Map)allLongTerm.get(contextInt);
			if(ourLongTerm == null) //this thread isn't in contextInt or is expired.
				continue;
			if(ourLongTerm.get("mainMenuUpdateList") == null) //no ajax updates in this one.
				continue;
			Map updateList = (Map)ourLongTerm.get("mainMenuUpdateList");
			Iterator eList = updateList.values().iterator();
			while(eList.hasNext())
			{
				AjaxMainMenuUpdateStruct mmus = (AjaxMainMenuUpdateStruct) eList.next();
				// The strings are only stored here; each struct's changed check decides whether to
				// send them.
				mmus.workingList = workingListString;
				mmus.infoList = infoListString;
			}
		}
		return;
	}
	
	public void processMmUpdates(BugStruct bs)
	{
		processMmUpdates(bs, false);
	}
	
	public void processMmUpdates(BugStruct bs, boolean fromQueue) {
		if(!mmAjaxEnabled())
			return;
		
		// With the thread enabled, a direct call only queues the bug; the session walk runs when
		// called with fromQueue true or when the thread is off.
		if (!fromQueue && LiveUpdateThread.mUseThread) {
			LiveUpdateThread.push(bs);
		}
		else {
			Integer contextInt = new Integer(bs.mContextId);
			Map sessionTable = SessionTable.getInstance().mSessionTable;
			if (LiveUpdateThread.mUseThread)
				sessionTable = (Hashtable)SessionTable.getInstance().mSessionTable.clone();
			Iterator e = sessionTable.keySet().iterator();
	
			while(e.hasNext()) {
				Object id = e.next();
				Map longTerm = (Map)sessionTable.get(id);
	
				Map allLongTerm = (Map)longTerm.get("longTermTable");
				if(allLongTerm == null)
					//this session may have not finished loading.  we'll skip it.
					continue;
				
				// The cast to Hashtable matches the parameter type of processMmUpdateList.
				Hashtable ourLongTerm = (Hashtable)allLongTerm.get(contextInt);
				if(ourLongTerm == null) //this thread isn't in contextInt or is expired.
					continue;
				
				if(ourLongTerm.get("mainMenuUpdateList") == null) //no ajax updates in this one.
					continue;
				
				// A failure in one session is reported, and the loop moves on to the next session.
				try {		
					processMmUpdateList(bs, ourLongTerm);
				}
				catch(Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
		}
	}
	
	/**
	 * Returns the index of the last match, or -1 if there is none; for {5,7,5} and 5 it returns 2,
	 * whereas arrayListIndexOf returns 0.
	 */
	private int getPosition(long[] v, long val)
	{
		int oldPos = -1;
		for(int c = 0; c < v.length; c++)
		{
			if(val == v[c])
				oldPos = c;
		}
		return oldPos;
	}
	
	/**
	 * Adds id, then its direct children in the set's sort order that pass the security filters or
	 * the bypass. Each kept child maps its row id to a "-CHILD" id numbered from 1; for example,
	 * the first kept child 42 of bug 10 in context 3 maps "C3b42" to "C3b10-CHILD1". Only one
	 * level is added.
	 */
	public void addTreeToList(Request req, BugManager bm, List newListOfLongs, Hashtable equivalents, long id) {
		newListOfLongs.add(new Long(id));
		Vector children = bm.getChildren(id);
		if((children != null) && (children.size() > 0)) {
			int c = 1;
			SetDefinition sd = MainMenu.getSetDefinition(req);
			boolean empty = true;
			Enumeration sortedChildren = new SortedEnumeration(children.elements(), sd.mBugComparer);
			while(sortedChildren.hasMoreElements()) {
				BugStruct cbs = (BugStruct)sortedChildren.nextElement();
				if(FilterStruct.bugPassesFilters(sd.mSecFilterVector, cbs, req) || FilterStruct.checkSecurityBypass(req, cbs)) {
					newListOfLongs.add(new Long(cbs.mId));
					equivalents.put("C" + bm.mContextId + "b" + cbs.mId, "C" + bm.mContextId + "b" + id + "-CHILD" + c);
					c++;
				}
			}
		}
	}
	
	/**
	 * Linear search for the first index, or -1 if the value is absent.
	 */
	private int arrayListIndexOf(long[] array, long val) {
		for(int c = 0; c < array.length; c++) {
			if(array[c] == val)
				return c;
		}
		return -1;
	}
	
	private boolean arrayListContains(long[] array, long val) {
		return (arrayListIndexOf(array, val) != -1);
	}
	
	/**
	 * For one changed bug and one session, decides for each open menu whether its row must be
	 * removed, or moved or inserted, and appends the matching JavaScript calls to that menu's
	 * instructions.
	 */
	private void processMmUpdateList(BugStruct bs, Hashtable ourLongTerm) {
		BugManager bm = BugManager.getInstance(bs.mContextId);
		Map updateList = (Map)ourLongTerm.get("mainMenuUpdateList");
		long now = System.currentTimeMillis();
		BugStruct origBs = bs;
		Iterator eList = updateList.values().iterator();
		
		while(eList.hasNext()) {
			AjaxMainMenuUpdateStruct mmus = (AjaxMainMenuUpdateStruct) eList.next();
			// Reset on each pass because the show-children branch may swap bs for its parent.
			bs = origBs;
			// Menus not polled for more than ten minutes are removed through the iterator.
			if(now - mmus.refresh > 600000)
			{
				///expire them from the list.
				eList.remove();
				continue;
			}
			
			//find of the old position of bugId in its buglist.
			int oldPos = getPosition(mmus.buglist, bs.mId);
			
			// Wraps the session's long-term table so the filter and rendering helpers see that
			// session's user and settings.
			Request tempReq = new Request();
			tempReq.mLongTerm = ourLongTerm;
			boolean newFound = false;
			if(mmus.sd.mFilterStruct.bugPass(bs, tempReq, null)) {
				// The bug counts as in the list if it passes the set's filter and then has no
				// security filters, is bypassed, or passes them.
				if((mmus.sd.mSecFilterVector == null) || FilterStruct.checkSecurityBypass(tempReq, bs) || FilterStruct.bugPassesFilters(mmus.sd.mSecFilterVector, bs, tempReq)) {
					newFound = true;
				}
			}

			// The bug was not in the list and is still not in it, so this menu needs nothing.
			if((oldPos == -1) && (!newFound))
				continue;
			
			// Recalculates the list and also stores it in the struct as its new baseline.
			long[] listOfLongs = mmus.calculateBuglist(bm,tempReq);
			UserProfile up = (UserProfile) ourLongTerm.get("userProfile"); 

			//find the new position of it.
			int level = 0;
			Hashtable equivalents = new Hashtable();
			Hashtable moveParentEquivalentsToFirstChildren = new Hashtable();
			int count = 0;
			try {
				// With children shown, a bug whose parent is listed is rendered through its
				// parent's row instead. The list is rebuilt so each top-level bug, and each child
				// whose parent is not listed, is followed by its visible children.
				if((up != null) && (up.mShowChildren != null) && (up.mShowChildren)) {
					if((bs.mParent > 0) && (arrayListContains(listOfLongs, bs.mParent))) {
						try {
							bs = bm.getBugFromBugTable(bs.mParent);
						}
						catch(Exception ex) {
							ExceptionHandler.handleException(ex);
						}
					}
					
					//build a new list
					ArrayList newListOfLongs = new ArrayList();
					for(int l = 0; l < listOfLongs.length; l++) {
						long lbsid = listOfLongs[l];
						BugStruct lbs = bm.getBugFromBugTable(lbsid);
						if(lbs.mParent > 0) {
							int parentIndex = arrayListIndexOf(listOfLongs, lbs.mParent);
							if(parentIndex < 0) {
								addTreeToList(tempReq, bm, newListOfLongs, equivalents, lbsid);
							}
						}
						else {
							addTreeToList(tempReq, bm, newListOfLongs, equivalents, lbsid);
						}
					}
					
					listOfLongs = new long[newListOfLongs.size()];
					for(int c = 0; c < newListOfLongs.size(); c++)
						listOfLongs[c] = ((Long)newListOfLongs.get(c)).longValue();
				}
			}
			catch(Exception ex) {
				ExceptionHandler.handleException(ex);
			}
			
			// Row ids follow "C<context>b<bugId>", for example "C3b42".
			String idString = "C" + bm.mContextId + "b" + bs.mId;
			
			// The bug left the list or is archived, so its row is removed with a highlight.
			if(((oldPos > -1) && (!newFound)) || (bs.mArchived == 1))
			{
				//delete from old position
				mmus.instructions = (mmus.instructions + "goRemove('" + idString + "');");				
				updateList.put(mmus.randId, mmus);
				mmus.calculateBuglist(bm, tempReq);
				continue;
			}
			else
			{
				//delete from old position
				mmus.instructions = (mmus.instructions + "goRemoveNoHighlight('" + idString + "');");
				
				//insert into new position
				ConfigInfo ci = ContextManager.getConfigInfo(mContextId);
				SimpleDateFormat sdf_d = ModifyBug.getShortDateFormat(up);
				SimpleDateFormat sdf_dt = ModifyBug.getShortDateTimeFormat(up);

				Vector columns = MainMenu.getColumns(ci, tempReq);
				
				Hashtable attr = MainMenu.getAttr(tempReq);
				Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);
				
				boolean readOnly = false;
				if(MainMenu.isReadOnly(tempReq))
					readOnly = true;
					
				Vector allColumns = ViewBug.calcAllColumns(ci, tempReq, columns, attr);
				int colspan = ViewBug.getColumnSpan(allColumns, attr);
				boolean disableColorCodes = up.mDisableColorCodes; 
				boolean readOnlyGroup = Group.memberOfReadonlyGroup(MainMenu.getSetDefinition(tempReq));
				
				String bugrow = MainMenu.generateBugRow(level, tempReq, bs, colspan, allColumns, columns, attr, pri, sdf_d, sdf_dt, count, false, readOnly, readOnlyGroup, "com.other.ViewBug", false, disableColorCodes);
				bugrow = ModifyBug.escapeForJavascript(bugrow);

				//okay, we're inserting this new row.  we need to know if it has the 
				//first row or not.
				int newPos = getPosition(listOfLongs, bs.mId);
				// A bug not found itself, such as a child folded under its parent, falls back to
				// its parent's index.
				if(newPos < 0)
					newPos = getPosition(listOfLongs, bs.mParent);
				//now consider the offset in position necessitated by the top row	
				int jump = 1;
				if((up != null) && (up.mShowChildren != null) && (up.mShowChildren)) {
					int childrows = -1, next = 0, index = 0;
					while(next >= 0) {
						next = bugrow.substring(index).indexOf("<tr FITCHILD");
						index += next + 1;
						childrows ++;	
					}						
					jump = jump + childrows;
				}
				
				// If the row group ends the list, it is added before the menu footer; for example,
				// length 10, newPos 9 and jump 1. Otherwise it goes before the entry jump places
				// later, using that entry's child-row id when it has one.
				if(newPos == (listOfLongs.length - jump)) {
					mmus.instructions = (mmus.instructions + "goAdd('menuFooter','" + idString + "','" + bugrow + "');");
				} else {
					long latter = listOfLongs[newPos +jump];
					String sLatter = "C" + bm.mContextId + "b" + latter;
					if(equivalents.get(sLatter) != null) {
						sLatter = (String)equivalents.get(sLatter);
					}
					mmus.instructions = (mmus.instructions + "goAdd('" + sLatter + "','" + idString + "','" + bugrow + "');");
				}
				updateList.put(mmus.randId, mmus);
			}
		}
	}
}
