/*
 * Builds, for one login, a copy of every bug as it stood at a chosen date and publishes it through
 * the BugManager stores. loadPriorDataSet walks each context's data directory and turns each
 * ".bug" file name into an id for loadBug. loadBug keeps only bugs entered before the date and
 * uses onlyRelevantHistory to drop history entries later than that date. The resulting tables go
 * into each BugManager's mTempBugTableStore under the login, and the date goes into
 * mStopDateStore. clearPriorDataSet removes those same entries, and both paths finish with
 * setTempBugList and a hookup call.
 */
package com.other;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class PriorDataSet
{
	
	public static PriorDataSet mInstance = null;
	static public PriorDataSet getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new PriorDataSet();
		}
		return(mInstance);
	}
	


	
	/**
	 * Returns a history-free clone of the bug that holds only the entries dated on or before
	 * relevantDate. Each entry is a clone, so bs_in is left unchanged. If anything throws, the
	 * exception is handled here and null is returned.
	 */
	static public BugStruct onlyRelevantHistory(Date relevantDate, BugStruct bs_in)
	{
		BugStruct bs_out = null;
		try
		{
			// A bug without history is reloaded in full so the loop below has entries to filter.
			if(bs_in.mBugHistory == null)
			{
				// need a complete copy
				BugManager bm = ContextManager.getBugManager(bs_in.mContextId);
				bs_in = bm.getFullBug(bs_in.mId);
			}
			bs_out = (BugStruct)bs_in.cloneNoHistory();
			// clone should not do user fields but just to be on the safe side.
			bs_out.mUserFields = null;
			for(int i=0; i < bs_in.mBugHistory.size(); i++)
			{
				BugEntry be_in = (BugEntry)bs_in.mBugHistory.elementAt(i);
				BugEntry be_out = (BugEntry)be_in.clone();
				// Using "not after" keeps entries whose mWhen equals relevantDate, as well as
				// earlier ones.
				if(!be_out.mWhen.after(relevantDate))
				{
					
					bs_out.addBugEntry(be_out);
				}
				
			}
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		return(bs_out);
	}
	
	/**
	 * Bugs entered on or after relevantDate never reach bugList, so the snapshot has only bugs
	 * that already existed at that date.
	 */
	static public void loadBug(Date relevantDate, 
		Hashtable bugList, BugManager bm, long id)
		throws SelroriaDataAccessException,IOException
	{
		
		BugStruct bs = 
			BugFileHelper.getInstance(bm).loadBug(id);
		if(bs.mDateEntered.before(relevantDate))
		{
			bs = PriorDataSet.onlyRelevantHistory(relevantDate,bs);
			// A filtered bug whose size still reaches the cache limit stays in the list, but with
			// its history entries cleared.
			if(bs.getBugSize() >= bm.mBugCacheSize)
			{
				bs.clearBugEntries();
			}
			bugList.put(new Long(bs.mId), bs);
		}
	}
	

	
	public void clearPriorDataSet(Request req)
	{
		String login = (String)req.mLongTerm.get("login");	
		Vector contextList = BugTrack.getContextList();
		for(int c=0; c < contextList.size(); c++)
		{
			String contextString = (String)contextList.elementAt(c);	
			int contextId = Integer.parseInt(contextString);	
			BugManager bm = ContextManager.getBugManager(contextId);
			bm.mTempBugTableStore.remove(login);
		}
		BugManager.mStopDateStore.remove(login);
		BugManager.setTempBugList(login,req);
		HookupManager.getInstance().callHookup("com.other.PriorDataSet.removeTempHash",  req, null);
	}
	
	public void loadPriorDataSet(Request req, Date relevantDate)
	{
		String login = (String)req.mLongTerm.get("login");	
		Vector contextList = BugTrack.getContextList();
		// Every context gets its own bugList; a failure inside one file only skips that file.
		for(int c=0; c < contextList.size(); c++)
		{
			String contextString = (String)contextList.elementAt(c);	
			int contextId = Integer.parseInt(contextString);	
			BugManager bm = ContextManager.getBugManager(contextId);
			Hashtable bugList = new Hashtable();
			String dataDir = ".";
			// Context 0 reads the working directory, and any other context reads "./data" plus its
			// id, so context 3 reads "./data3".
			if(contextId > 0)
			{
				dataDir += "/data" + contextId;
			}
		
			File bugDir = new File(dataDir);
			String[] fileList = bugDir.list();
			if(fileList == null)
			{
				System.err.println("SelectDataSet ERROR: Something wrong with \"" +
					bugDir + "\".  ");
				// This returns from the whole method, so later contexts are not loaded and no stop
				// date or hookup is set.
				return;
			}
			
			String mPrefix = "b";
			String mExtension = ".bug";
							
			// Skips the "b" prefix: for "b42.bug", substring(1, 3) gives "42".
			int offset = mPrefix.length();
			for(int f=0; f < fileList.length; f++)
			{
				// The test is on the directory's total entry count, so a directory with more than
				// 10000 entries loads none of its bugs and adds one error message.
				if(fileList.length > 10000)
				{
					Util.addErrorMessage(req,"Files skipped : Too many files to load in track: " + contextId);
					break;
				}
				
				if(fileList[f].endsWith(mExtension))
				{
					try
					{
						int end = fileList[f].indexOf(mExtension);
						long id = Long.parseLong(
							fileList[f].substring(offset,end));
						loadBug(relevantDate, bugList, bm, id);
					}
					catch(Exception e)
					{
						ExceptionHandler.handleException(e);
						ExceptionHandler.addMessage("FileList: " + fileList[f]);
					}
				}
			}
			// Replaces this login's table for the context, even when no file matched.
			bm.mTempBugTableStore.put(login, bugList);
		}	
		BugManager.mStopDateStore.put(login, relevantDate);
		BugManager.setTempBugList(login,req);
		HookupManager.getInstance().callHookup("com.other.PriorDataSet.setTempHash", req, null);		
	}	
	
	
	
	
	/**
	 * Moves the date back one month before formatting it, so a date in March prints as the full
	 * name of February with its year.
	 */
	static public String printDateFormat(Date date)
	{
	
		Calendar cal = Calendar.getInstance();
		cal.setTime( date );
		cal.add( Calendar.MONTH, -1 );
		date = cal.getTime();
		SimpleDateFormat sdf = 
			Util.getSimpleDateFormat("MMMMM - yyyy");
		return(sdf.format(date));
	}	


}
