package com.other;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

/**
 * This class provides debugging functionality.
 */
public class Debug {

	public static boolean mDebugFlag = false;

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

	/**
	 * Sets the output file. The value "println" keeps output on the console.
	 * @param filename the name (with path) of the output file
	 */
	public static void setOutFile(String filename) {
		try {
			// "println" leaves mOutFile unchanged, so output stays wherever it already went.
			if ("println".equals(filename)) {
				return;
			}
			// FileOutputStream truncates an existing file.
			mOutFile = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
            ExceptionHandler.addMessage("DEBUG file set : " + filename);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
	    }
	}

	/**
	 * Prints the string to the output file or terminal in a formatted and standard manner. (if mDebugFlag is true)
	 * @param out the string to print out
	 */
	public static void println(String out) {
		println(null, out);
	}

	/**
	 * Prints the filter + string to the output file or terminal in a formatted and standard manner. (if mDebugFlag is true)
	 * @param filter omly show this filter type.  This type is preceded to the output.
	 * @param out the string to print out
	 */
	public static void println(String filter, String out) {
		try
		{
			if (mDebugFlag) {
				Properties props = BugTrack.getGlobalPropertiesX();
				String setFilter = (String)props.get("debugFilter");
				// Filters match by substring, so a debugFilter containing the name (or "ALL")
				// passes it. With no debugFilter everything prints; unfiltered messages print only
				// then or with "ALL".
				if ((setFilter == null) ||
					(setFilter.toString().indexOf("ALL") >= 0) ||
					(((filter != null) &&
					  (setFilter.toString().indexOf(filter) >= 0)))) {
					// This default is applied after the filter test, so "Debug" in debugFilter
					// does not select unfiltered messages.
					if (filter == null) {
						filter = "Debug";
					}
					if (mOutFile != null) {
						// writeBytes keeps only the low eight bits of each char, one byte per
						// character.
						mOutFile.writeBytes("[" + new Date() + "] - " + filter + ": " + out + "\n");
						// The buffered stream is flushed per line so entries reach the file
						// without a close.
						mOutFile.flush();
					}else {
						System.out.println("[" + new Date() + "] - " + filter + ": " + out);
					}
					if ("1".equals(props.get("debugToExceptLog"))) {
						ExceptionHandler.addMessage(filter + ": " + out);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Reports the current stack trace through the exception handler
	 */
	public static void printStackTrace() {
		printStackTrace("");
	}

	/**
	 * Reports the current stack trace through the exception handler with the given message
	 * @param mess the message of the reported exception
	 */
	public static void printStackTrace(String mess) {
		// The exception is built here so its stack trace shows the caller.
		ExceptionHandler.handleException(new Exception(mess));
	}

	/**
	 * Use to make a log file in the "logs" directory
	 * @param req the client's request
	 * @param filename name of the log file NOTE: keep it simple make in .txt
	 * @param content the content or what you want added to the file
	 */
	public static void createLog(Request req, String filename, String content) {
		try {
			File logDir = new File("logs");
			if(!logDir.exists()){
				logDir.mkdir();
			}
			File fNL = new File(logDir, filename);
			// The file is overwritten, not appended to, on each call.
			PrintWriter pw = new PrintWriter(fNL);
			pw.print(content.trim());
			pw.close();
		} catch(Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

}
