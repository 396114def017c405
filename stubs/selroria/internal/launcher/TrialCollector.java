/*
 * Stand-in for the launcher's trial collector, which is not part of this repository. Its one
 * member called here (SoapSender, when sending to the vendor's own tracker fails) reports the
 * problem; the report goes to the server's log.
 */
package selroria.internal.launcher;

import com.other.ExceptionHandler;
import com.other.Request;

public class TrialCollector {

	public static void notifySelroria(Request req, String message) {
		ExceptionHandler.addMessage("Trial: " + message + " (login " + req.getAttribute("login") + ")");
	}
}
