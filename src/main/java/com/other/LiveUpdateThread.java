/*
 * Background worker that hands queued issues, oldest first, to the main-menu update processor for
 * each issue's context. When the queue is empty it sleeps two seconds, and it stops once the
 * global exit flag is set.
 */
package com.other;

import java.util.Vector;

public class LiveUpdateThread
	extends Thread
{
	private static Vector<BugStruct> mQueue;
	public static boolean mUseThread = false;
	
	public LiveUpdateThread()
	{
		mQueue = new Vector<BugStruct>();
	}
	
	public void run()
	{
		while(!BugTrack.mExitFlag)
		{
			try
			{
				// Each exception is logged and the loop goes on, so one bad entry does not stop
				// the thread.
				BugStruct bs = pop();
				if(bs == null)
				{
					try
					{
						Thread.sleep(2000);
					}
					catch(Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}
					continue;
				}
				try
				{
					AjaxMainMenuUpdate.getInstance(bs.mContextId).processMmUpdates(bs,true);
				}
				catch(Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	}

	public synchronized static void push(BugStruct bs)
	{
		mQueue.add(bs);
	}

	/**
	 * Synchronized with push, so the size check and the removal cannot interleave with another
	 * call.
	 */
	public synchronized static BugStruct pop()
	{
		if(mQueue.size() == 0) return null;
		BugStruct bs = mQueue.elementAt(0);
		mQueue.removeElementAt(0);
		return bs;
	}
	
	public static void main(String[] args)
	{
	}
}
