/*
 * Per-page snapshot of a bug list, keyed by a millisecond timestamp. register builds one from the
 * SetDefinition in the request's long-term table, caches its bug ids, runs the who/what update and
 * files the snapshot under that timestamp in mainMenuUpdateList. Change tracking pairs each
 * current list with the last one sent. The INITIAL value makes the first check report a change,
 * and the script methods record the current list as sent.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class SavedBugList {
	public static final String INITIAL = "INIT";
	public static final int MODE_FIRST = 1;
	public static final int MODE_SECOND = 2;
	
	String key;
	Vector bugIds;
	String workingList;
	String lastWorkingList;
	String lastInfoList;
	String pending;
	String currentWorkingList;
	String currentInfoList;
	long timestamp;
	SetDefinition setDefinition;
	/**
	 * The set definition is cloned so later edits to the caller's copy leave this snapshot
	 * unchanged. If cloning fails, the stack trace is printed and setDefinition stays null.
	 */
	SavedBugList(String key,long timestamp,SetDefinition setDefinition) {
		this.key = key;
		this.workingList= INITIAL;
		this.lastWorkingList = INITIAL;
		this.lastInfoList = INITIAL;
		this.pending = "";
		this.currentWorkingList="";
		this.currentInfoList="";
		this.timestamp=timestamp;
		try{
			this.setDefinition=(SetDefinition)setDefinition.clone();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public Vector loadBugIds(int context,Request request) {
		BugManager bm = BugManager.getInstance(context);
		return loadBugIds(bm,request);
	}
	/**
	 * Stores the manager's list, converted to a Vector of Longs, in bugIds and returns it.
	 */
	public Vector loadBugIds(BugManager bm,Request request) {
		bugIds=bm.getBugList(setDefinition,request);
		Vector newBugIds=MainMenu.buglistAsVectorOfLongs(bugIds); 
		bugIds=newBugIds;
		return bugIds;
	}
	
	/**
	 * The same timestamp string goes into r.mCurrent as RAND_SET_EARLIER and serves as the key in
	 * mainMenuUpdateList, which links the page to its snapshot.
	 */
	public static void register(Request r,int context){

		Long timestamp=new Long(System.currentTimeMillis());
		r.mCurrent.put("RAND_SET_EARLIER",timestamp.toString());
		SetDefinition setDefinition=(SetDefinition)r.mLongTerm.get("SetDefinition");
		SavedBugList u=new SavedBugList(timestamp.toString(),timestamp.longValue(),setDefinition);
		
		u.loadBugIds(context,r);
		// do the first update AFTER caching buglist
		AjaxWhoWhatUpdate bu=AjaxWhoWhatUpdate.getInstance(context);
		bu.update(r);
		Hashtable h=(Hashtable)r.mLongTerm.get("mainMenuUpdateList");
		if (h==null){
			h=new Hashtable();
			r.mLongTerm.put("mainMenuUpdateList",h);
		}
			
		h.put(timestamp.toString(),u);
	}
	
	/**
	 * True whenever the current list differs from the last one sent or nothing has been sent yet.
	 */
	public boolean workingListChanged(){
		return (!(this.currentWorkingList.equals(this.lastWorkingList)) || (this.lastWorkingList.equals(SavedBugList.INITIAL)));
	}
	public boolean infoListChanged(){
		return (!(this.currentInfoList.equals(this.lastInfoList)) || (this.lastInfoList.equals(SavedBugList.INITIAL)));
	}
	
	public String workingListScript(){
		this.lastWorkingList=this.currentWorkingList;
		return "updateWorkingList('"+this.currentWorkingList+"');";
	}
	public String infoListScript(){
		this.lastInfoList=this.currentInfoList;
		// Single quotes become backticks so the value cannot end the quoted script string early.
		String encodedInfoList=this.currentInfoList.replace('\'','`');
		return "updateInfoLists('"+encodedInfoList+"');";
	}
	public void clearPending(){
		this.pending="";
	}
}
