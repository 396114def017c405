package com.other;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * The LongRunningThreadTestPage is the (ugly) page used to enable debugging 
 * LongRunningErrors and its functionalities.
 */
public class LongRunningThreadTestPage
implements Action, SecurityOverride
	{
  public void process(Request req)
    {
    int waitTime = 30000;
		try
			{
			// A missing or non-numeric waitTime keeps the 30-second default.
			waitTime = Integer.parseInt(req.getAttribute("waitTime"));
			}
		catch(Exception ex)
			{
			// ignore this attribute
			}
		
    // The thread's response is looked up under the same id given to the thread,
    // LongRunningThreadTest.TEST.
    Hashtable response = (Hashtable)req.mCurrent.get(LongRunningThreadTest.TEST);
    // LRT has been executed and has a response
    if(response != null)
    		{
    		Vector exceptions = LongRunningThread.getExceptions(response);
    		if(exceptions != null)
					LongRunningThread.handleExceptions(exceptions);
    		// Null when the operation threw, since RESPONSE is set only after the sleep completes.
    		String ret = (String)response.get(LongRunningThread.RESPONSE);
        req.mCurrent.put("page","com.other.error");
        req.mCurrent.put("errorMessage",ret);
    		return;
    		}
    // Thread has not yet responded or has not yet been executed
    // "LRT_TEST" is the id of the thread that is passed onto a throw LongRunningError
    LongRunningThreadTest longrun = new LongRunningThreadTest(LongRunningThreadTest.TEST,waitTime);
    // An Error rather than an Exception, so ordinary catch(Exception) blocks do not stop it. The
    // thread travels with it.
    throw new LongRunningError(longrun);
    }	
  }
