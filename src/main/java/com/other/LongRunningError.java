/*
 * Extends Error so that catch(Exception) blocks let it pass while it carries a long-running task.
 */
package com.other;

public class LongRunningError
	extends Error
	{
	public LongRunningThread mLongRunningThread = null;	

	public LongRunningError(LongRunningThread lrt)
		{
		mLongRunningThread = lrt;
		}	
	}
