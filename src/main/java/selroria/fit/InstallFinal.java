/*
 * Finishes the install: removes install.cfg, builds a link back to the server, bolds step four and
 * sets the client exit flag.
 */
package selroria.fit;

import com.other.Action;
import com.other.ClientThread;
import com.other.ContextManager;
import com.other.Request;

import java.net.InetAddress;

public class InstallFinal implements Action
{
	public void process(Request r)
	{
		try
		{
			java.io.File f = new java.io.File("install.cfg");
			// Deletion failures are ignored, so the remaining steps still run.
			f.delete();
		}
		catch(Exception e){ }

		try
		{
			InetAddress address = InetAddress.getLocalHost();

			String port = ContextManager.getGlobalProperties(0).getProperty("BugTrack.port");
			// The millisecond timestamp makes each generated link differ.
			String rand = ""+ System.currentTimeMillis();
			r.mCurrent.put("ClickHereLink", "http://" + address.getHostAddress() + ":" + port + "?rand=" + rand);
		}
		catch(Exception e)
		{
			// Used when the host lookup or the port read throws.
			r.mCurrent.put("ClickHereLink", "<SUB URL>");
		}

		r.mCurrent.put("STEP4", "<b>");
		r.mCurrent.put("STEP4END", "</b>");
		ClientThread.setExitFlag(true);
	}
}
