package com.other;

/**
 * 
 * The LongRunningThreadTest class extends the functionality
 * provided by the base class LongRunningThread for debugging
 * purposes
 * 
 * The class will just wait for the given time in milliseconds
 * and will return with the response OK. A negative wait time
 * makes the sleep throw, which can be used to test exception
 * handling.
 * 
 */
public class LongRunningThreadTest
	extends LongRunningThread
	{
	// final static
	public static final String TEST = "LRT_TEST";
	
	/**
	 * 30 seconds. The constructor always replaces this value.
	 */
	private int mWaitTime = 30000;
	
	public LongRunningThreadTest(String id,int waitTime)
		{
		super(id);
		mWaitTime = waitTime;
		}
	
	protected void executeOperation()
		throws Exception
		{
		// wait 
		Thread.sleep(mWaitTime);
		// Reached only if the sleep completes. A negative wait throws first, leaving RESPONSE
		// unset and the exception under EXCEPTION.
		setResponse("OK");
		}
	}
