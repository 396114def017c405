/*
 * Runs BugTrack.restart on its own thread.
 */
package com.other;

public class StartupThread extends Thread 
{
	public void run() 
	{
		BugTrack.restart();
	}
}
