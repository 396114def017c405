/*
 * Sends debug messages to a file or to standard output, gated by a global switch and a filter read
 * from global properties. Messages can also be copied to the exception log, and the class can
 * write whole log files under a logs directory.
 */
package com.other;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

public class Debug {

	public static boolean mDebugFlag = false;

	/**
	 * Destination for debug lines; while null, println writes to standard output instead.
	 */
	public static DataOutputStream mOutFile = null;

	public static final String PRINTLN = "println";
	public static final String ASSIGNED_DROPDOWN = "ASSIGNED_DROPDOWN";
	public static final String SUBMIT_PROCESS_TIMES = "SUBMIT_PROCESS_TIMES";
	public static final String VIEW_PROCESS_TIMES = "VIEW_PROCESS_TIMES";
	public static final String DB_STORE_PROCESS_TIMES = "DB_STORE_PROCESS_TIMES";
	public static final String GROUPS_CHANGES_NOT_SAVED = "GROUPS_CHANGES_NOT_SAVED";
	public static final String STRIPOLDINFO = "STRIPOLDINFO";
	public static final String CLIENTTHREAD = "CLIENTTHREAD";
	public static final String WRITEWORKER = "WRITEWORKER";
	public static final String STARTUP = "STARTUP";
	public static final String LDAP_NAMENOTFOUND = "LDAP_NAMENOTFOUND";
	public static final String BUGTABLE = "BUGTABLE";
	public static final String LOGINTRACKS = "LOGINTRACKS";
	public static final String WF_FINDITEM = "WF_FINDITEM";
	public static final String SAML = "SAML";
	public static final String SIMPLESSO = "SIMPLESSO";
	public static final String LRT_TIMEINFO = "LRT_TIMEINFO";
	
	public Debug() {
	}

	public static void setOutFile(String filename) {
		try {
			// The name "println" leaves the current destination unchanged, so output goes to
			// standard output unless a file was set earlier.
			if (PRINTLN.equals(filename)) {
				return;
			}
			mOutFile = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
			
			ExceptionHandler.addMessage("DEBUG file set : " + filename);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}


	public static void println(String out) {
		println(null, out);
	}
	/**
	 * Outputs a Debug message if the global debug switch is set to true
	 * Note that filter still needs to be set correctly.
	 * 
	 * @param filter
	 * @param out
	 */
	public static void println(String filter, String out) {
		try {
			if (mDebugFlag) {
				Properties props = BugTrack.getGlobalPropertiesX();
				String setFilter = (String) props.get("debugFilter");

				// A null debugFilter or one containing "ALL" lets every message through. Otherwise
				// the message's filter must appear as a substring, so with "SAML,STARTUP" a "SAML"
				// message is printed and a null filter is not.
				if ((setFilter == null) || setFilter.toString().indexOf("ALL") >= 0 ||
					(filter != null && setFilter.toString().indexOf(filter) >= 0)) {

					if (filter == null) filter = "Debug";

					if (mOutFile != null) {
						mOutFile.writeBytes("[" + new Date() + "] - " + filter + ": " + out + "\n");
						// Flushing after each line makes messages appear at once even though the
						// stream is buffered.
						mOutFile.flush();
					} else {
						System.out.println("[" + new Date() + "] - " + filter + ": " + out);
					}
					// With debugToExceptLog set to "1" the message also goes to ExceptionHandler,
					// whichever destination was used.
					if ("1".equals(props.get("debugToExceptLog"))) {
						ExceptionHandler.addMessage(filter + ": " + out);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}


	public static void printStackTrace() {
		printStackTrace("");
	}


	public static void printStackTrace(String mess) {
		// Wraps the text in a new Exception and hands it to ExceptionHandler, which records the
		// current call stack there.
		ExceptionHandler.handleException(new Exception(mess));
	}

	
	public static void createLog(Request req, String filename, String content) {
		try {
			// The logs directory is resolved against the process working directory and created if
			// absent.
			File logDir = new File("logs");
			if (!logDir.exists()) {
				logDir.mkdir();
			}
			File fNL = new File(logDir, filename);
			// PrintWriter truncates any existing file of that name, and the content is written
			// with leading and trailing whitespace trimmed.
			PrintWriter pw = new PrintWriter(fNL);
			pw.print(content.trim());
			pw.close();
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

}
