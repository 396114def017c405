/*
 * Appends one timestamped line per requested page to TrialTracker.txt, only while the application
 * runs as a trial and only for pages not ignored by HttpHandler; the output stream is opened
 * lazily on first use and kept in a static field.
 */
package com.other;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Date;

public class TrialTracker
{
	public static DataOutputStream mTrackerFile = null;

	/**
	 * Opens TrialTracker.txt in the working directory, truncating any earlier contents; on failure
	 * the error is reported and the field keeps its previous value.
	 */
	public static DataOutputStream setTrackerFile()
	{
		try
		{
			mTrackerFile = new DataOutputStream(new BufferedOutputStream(new FileOutputStream("TrialTracker.txt")));
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException( e);
		}
		
		return mTrackerFile;
	}

	public static void println(Request req, String page)
	{
		try
		{
			if(BugTrack.isTrial() && !HttpHandler.ignorePage(page))
			{
				if(mTrackerFile == null)
					mTrackerFile = setTrackerFile();
				
				// Flushing after each line pushes the entry through the buffer right away.
				mTrackerFile.writeBytes(new Date(System.currentTimeMillis())+" Requested page : "+page+"\n");
				mTrackerFile.flush();
			}
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException( e);
		}
	}
}
