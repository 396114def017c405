/*
 * File-backed storage for event records, with one cached instance per context and each event kept
 * as "e<id>.es". Loading decodes a file into an EventStruct, brings it up to the current time, and
 * registers it with the context's event queue and the bug manager. Storing gives a negative id a
 * new one from the "EventCount" counter and writes the encoded bytes. Failures are logged and
 * rethrown as SelroriaDataAccessException.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.util.Date;
import java.util.Hashtable;

/**
 * This is private not a public.  We are not going to provide a sub-class.  
 * 
 */

public class EventFileHelper extends FileHelper implements IEventStorageHelper
{
	private static Hashtable mInstanceTable = new Hashtable();

	private EventFileHelper(BugManager bm)
	{
		super(bm, ".es");
	}
	
	/**
	 * Every call replaces the cached instance's bug manager with the caller's, so later operations
	 * use the most recent one.
	 */
	public static EventFileHelper getInstance(BugManager bm) 
	{
		Integer i = new Integer(bm.mContextId);
		if (mInstanceTable.get(i) == null)
		{
			EventFileHelper instance = new EventFileHelper(bm);	
			mInstanceTable.put(i, instance);		
		}
		EventFileHelper ret = (EventFileHelper)mInstanceTable.get(i);
		ret.mBugManager = bm;
		return ret;
	}
	
	public void doReset()
	{
		mBugManager.resetEventList();
	}
	
	public void doLoad(long id, boolean fromTemplate) throws SelroriaDataAccessException
	{
		EventStruct es = loadEvent(id);
		Date now = new Date();
		// The event is brought up to now before it is queued.
		es.catchUp(now);
		EventQueue.getInstance(mBugManager.mContextId).addEvent(es);
		mBugManager.addEvent(es);
	}
	
	public EventStruct loadEvent(long id) throws SelroriaDataAccessException
	{
		try
		{
			BufferedReader br = getBufferedReader("e"+id+".es", true, false);
			EventStruct es = new EventStruct(mBugManager.mContextId);
			es.mFilename = "e" + id + ".es";
			es.decodeEventInfo(br);
			br.close();
			return es;
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException(
				"Load " + id + ": Event Data Access Exception");
		}
	}
	
	public void storeEvent(EventStruct es) throws SelroriaDataAccessException
	{
		storeEvent(es, null);
	}
	
	public void storeEvent(EventStruct es, String bugDir) throws SelroriaDataAccessException
	{
		try
		{
			if (es.mId < 0)
			{
				long mId = mBugManager.getGenericId("EventCount");
				// The generic id is narrowed to int.
				es.mId = (int)mId;
			}
			
			es.mFilename = "e"+es.mId+".es";
			String dir = mBugManager.getBugDirectory();
			// A non-null bugDir overrides the bug manager's directory.
			if (bugDir != null) dir = bugDir;
			byte[] byteArray = AttachmentDescriptor.getByteArray(es.encodeEventInfo(), true, 'c');
			storeFile(dir, es.mFilename, byteArray);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Store " + es.mId + ": Event Data Access Exception");
		}
	}
	
	public void delete(long id) throws Exception
	{
		// Uses the context id held by FileHelper rather than the bug manager's.
		trashFile(mContextId, "e"+id+".es");
	}
	
	public void deleteEventData() throws Exception 
	{
		deleteExtensionData();
		// Removes the EventCount file in the bug directory, the same name under which new event
		// ids are requested.
		File ef = new File(mBugManager.mBugDir, "EventCount");
		ef.delete();
	}
}
