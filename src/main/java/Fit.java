/**
 * Starts the FIT server. main first writes the product name, jar name, install and default page
 * class names, links and version markup into the static ServerConstants fields, and only then
 * passes the arguments to BugTrack.main. It then polls BugTrack.mExitFlag every five seconds and
 * logs completion once the flag is true. stop logs a message and calls
 * ClientThread.setExitFlag(true).
 */
public class Fit {

	public static void main(String[] argv) {

		System.out.println("Starting FIT...");

		// These values are assigned before BugTrack.main runs, so they are already in place when
		// the server starts.
		com.other.ServerConstants.JARFILENAME = "fit.jar";
		com.other.ServerConstants.INSTALLPAGE = "com.other.FitInstall";
		com.other.ServerConstants.DEFAULTPAGE = "com.other.Default";
		com.other.ServerConstants.PRODNAME = "FIT";
		com.other.ServerConstants.PRODURL = "http://www.tracker-vendor.example";
		com.other.ServerConstants.PRODVERSION = "<font size=-3><A class=fbtlink href=\"http://www.tracker-vendor.example/\">FIT <SUB sVersion>: <SUB VERSION></A></font>";
		com.other.ServerConstants.BUGS = "issues";
		com.other.ServerConstants.SUPPORTURL = "http://www.tracker-vendor.example/support/faq.html";

		com.other.BugTrack.main(argv);

		// wait until the server signals shutdown
		while (!com.other.BugTrack.mExitFlag) {
			try {
				// An interrupted sleep is ignored and the loop checks the flag again.
				Thread.sleep(5000);
			} catch (Exception e) {
			}
		}

		com.other.ExceptionHandler.addMessage("FIT shutdown complete");
	}

	public static void stop() {

		com.other.ExceptionHandler.addMessage("FIT Service instructed to stop running...");
		com.other.ClientThread.setExitFlag(true);
	}

}
