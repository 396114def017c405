/*
 * Stand-in for the launcher's trial thread. The launcher program that keeps a trial's time is not
 * part of this repository, so a trial cannot be verified: when the server is started as if by the
 * launcher (-DName=PRODLAUNCHER), this thread refuses the start, logs why and stops the server.
 */
package selroria.internal.launcher;

import com.other.ClientThread;
import com.other.ExceptionHandler;

public class TrialGeneralThread extends Thread {

	public void run() {
		ExceptionHandler.addMessage("The trial launcher is not present: the trial cannot be verified, the server stops.");
		ClientThread.setExitFlag(true);
	}
}
