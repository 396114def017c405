package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The current class is the base class for a long running thread
 * extending this class would entail the following tasks for the 
 * developer to implement
 * 
 * - 	the constructor for the thread, which takes an ID should override the
 * 			constructor
 * 
 * - 	the executeOperation method, which does the actual long running task
 * 			should be implemented/overridden. Any exceptions thrown by it will be
 * 			all bundled together by the base class and will be made available in
 * 			the resultant response Hashtable with key EXCEPTION
 * 
 * For communicating with the mainthread, the following can be done :
 * 
 * - 	set values in the response hashtable under key RESPONSE
 * -		if the long running thread needs to provide additional responses
 * 			from time to time without ending its execution then the following 
 * 			needs to be done
 * 			-	property mAdditionalResponsesEnabled should be set to true in the subclass
 * 				(default is false)
 * 			- 	the subclass should make a call to the addAdditionalResponse with the 
 * 				appropriate key
 * 			-	NOTE: any object that is set in the response maps is shared with
 * 				the main thread, therefore it is the subclasses' duty to ensure
 * 				thread safety  
 * 			- to communicate to the mainthread that all Additional responses have been 
 * 				completed (the completed state), the subclass should call 
 * 				setAdditionalResponsesCompleted
 * 		* pretty much anything goes into the Hashtable, it does not need to follow 
 * 			the exact pattern as specified above. However using the provided keys for 
 * 			ADDITIONAL_RESPONSES, RESPONSE and EXCEPTION is recommended.
 * 		
 *
 */
public abstract class LongRunningThread
	implements Runnable
	{
	// final statics
	public static final String RESPONSE = "RESPONSE";
	public static final String ADDITIONAL_RESPONSES = "ADDITIONAL_RESPONSES";
	public static final String DONE = "DONE";
	public static final String EXCEPTION = "EXCEPTION";
	/**
	 * Stored in place of a null additional response, because a Hashtable cannot hold null values.
	 */
	public static final String NULL_RESPONSE = "###LRT_NULL_RESPONSE###";
	
	// private variables
	// storage object that stores the response
	private Hashtable mResponse = null; 
	// storage object stores all exceptions i.e. if any
	private Vector mExceptions = null;
	
	// public variable
	// each user thread should have a unique id, default this is null
	public String mId = null;
	// if additional responses are enabled, default is false
	public boolean mAdditionalResponsesEnabled = false;
	// whether additional responses have been completed
	public boolean mAdditionalResponsesCompleted = false;
	
	public LongRunningThread(String id)
		{
		mId = id;
		}
	
	/**
	 * 
	 * The executeOperation needs to be overridden by the subclasses
	 * any code needed to be executed on a LongRunningThread can be 
	 * placed and implemented in this method. This method wraps the
	 * actual operation that needs to be executed and hence could 
	 * also be called from a jsp/view that is not executed on a 
	 * separate thread. 
	 * 
	 * The method makes no distinction whether it is being called 
	 * from within a separately executing thread or not.  
	 * 
	 * Any exception thrown ends the operation and is collected
	 * by run().
	 * 
	 * 
	 * @throws Exception
	 */
	protected abstract void executeOperation() throws Exception;
	
  public void run()
  	{
  	// An exception from executeOperation is recorded rather than thrown, so run always returns
  	// normally.
  	try
  		{
  		executeOperation();
  		}
  	catch(Exception ex)
  		{ 
  		setException(ex);
  		}
		// Runs after both success and failure, so the response map always exists once run returns.
		// EXCEPTION is present only if something was thrown.
		populateResponseWithExceptions();
  	}
  
	/**
	 * Method set Response in the Hashtable under the key RESPONSE
	 * 
	 * @param response Object which needs to be set in the Hashtable
	 * 
	 */
	public synchronized void setResponse(Object response)
		{
		// The map is created lazily. Any setter, or run, may be the first to touch it.
		if(mResponse == null) mResponse = new Hashtable();
		mResponse.put(RESPONSE,response);
	  }

	/**
	 * Method sets DONE in the Hashtable under the key ADDITIONAL_RESPONSES
	 */
	public void setAdditionalResponsesCompleted()
		{
		if(mResponse == null) mResponse = new Hashtable();
		mResponse.put(ADDITIONAL_RESPONSES,DONE);
	  }
	
	/**
	 * Any key that has a value returns true, not only additional responses.
	 */
	public boolean additionalResponseAdded(String id)
		{
		if(mResponse==null) return false;
		if(mResponse.get(id)==null) return false;
		return true;
		}
	
	/**
	 * Set response as the value under the key id
	 * Additional responses may overwrite previous responses
	 * if used under the same key. It is the users responsibility
	 * to handle this.
	 *  
	 * @param id String key
	 * @param response Object response
	 */
	public void addAdditionalResponse(String id,Object response)
		{
		if(mResponse==null) mResponse = new Hashtable();
		// Each additional response is wrapped in its own map under RESPONSE, so readers use the
		// same key as for the main response.
		Hashtable additionalResponse = new Hashtable();
		if(response == null)
			additionalResponse.put(RESPONSE,NULL_RESPONSE);
		else 
			additionalResponse.put(RESPONSE,response);
		mResponse.put(id,additionalResponse);
		}
	
	/**
	 * Exceptions thrown by the thread are kept in an internal
	 * Vector
	 * 
	 * @param ex Exception to be handled
	 */
	public synchronized void setException(Exception ex)
		{
		if(mExceptions == null) mExceptions = new Vector();
		mExceptions.addElement(ex);
	  }

	/**
	 * Take the list of exceptions in the internal storage object
	 * and populate it within the Hashtable under the Key EXCEPTION
	 * 
	 */
	public synchronized void populateResponseWithExceptions()
		{
		if(mResponse == null) mResponse = new Hashtable();
		if(mExceptions != null)
			mResponse.put(EXCEPTION,mExceptions);
	  }
	
	/**
	 * get Response from the Hashtable
	 * 
	 * @return Hashtable containing all responses, else null is no response is 
	 * 		available
	 * 
	 */
	public synchronized Hashtable getResponse()
		{
		// Null until a response is set or run finishes.
		if(mResponse==null) return null;
		return mResponse;
	  }
	
	public static Vector getExceptions(Hashtable response)
		{ 
		if(response == null) return null;
		// Null when there is no response or nothing was thrown.
		return (Vector)response.get(EXCEPTION); 
		}

	public static void handleExceptions(Vector exceptions)
		{ 
		// A null Vector is accepted and does nothing.
		if(exceptions != null)
			{
			Enumeration e = exceptions.elements();
			while(e.hasMoreElements())
				{
				Exception ex = (Exception)e.nextElement();
				ExceptionHandler.handleException(ex);
				}
			}
		}
	}
