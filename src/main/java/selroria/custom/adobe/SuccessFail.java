/*
 * Keeps per-version success and fail reports for a bug as plain-text log files in logDir, one file
 * per bug id and whole-number version, plus in-memory counts of those reports. The process action
 * dispatches "success", "fail" and "view" requests; the first two append to the log, bump the
 * count and answer through an AJAX snippet, and "view" renders the log as an info page.
 * parseSuccessFailInfo rebuilds the counts from a log file, and the add methods only increment
 * what is already in memory, so counts for a version are right only once it has been parsed. The
 * count tables are also read directly by SuccessFailCustomUserField.
 */
package selroria.custom.adobe;

import com.other.Action;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Request;
import com.other.Util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Records success, fail, revision and approval reports for a bug version in a log file
 * and keeps the success and fail counts per version.
 *
 */

public class SuccessFail implements Action {
	
	/**
	 * Maps a log id such as "15-2" (bug id, dash, version truncated to an int) to an Integer
	 * count; an absent key means zero. It is shared with the custom user field, which reads it
	 * without going through the getters.
	 */
	static Hashtable successInfo = new Hashtable();
	static Hashtable failInfo = new Hashtable();
	/**
	 * A relative path, so the folder is resolved against the process working directory.
	 */
	public static String logDir = "successFailLogs";
	static {
		// parseSuccessFailInfo makes the folder only for issues loaded at start; a new install has none
		new File(logDir).mkdir();
	}
	
	public static int getSuccessCount(BugStruct bs) {
		int version = 0;
		if (bs.mVersion.length() > 0) {
			// The version is parsed as a double and truncated, so "2.7" and "2" both give 2 and
			// share the key "15-2" for bug 15; an empty version maps to 0.
			version = (int)Double.parseDouble(bs.mVersion);
		}
		String logId = bs.mId+"-"+version;
		int count = 0;
		if (successInfo.get(logId) != null) {
			count = (Integer)successInfo.get(logId);
		}
		return count;
	}
	
	public static int getFailCount(BugStruct bs) {
		int version = 0;
		if (bs.mVersion.length() > 0) {
			version = (int)Double.parseDouble(bs.mVersion);
		}
		String logId = bs.mId+"-"+version;
		int count = 0;
		if (failInfo.get(logId) != null) {
			count = (Integer)failInfo.get(logId);
		}
		return count;
	}

	/**
	 * Replaces any in-memory counts for this version with counts taken from its log file, or with
	 * zero for both when no file exists yet.
	 */
	public static void parseSuccessFailInfo(BugStruct bs) {
		File dir = new File(logDir);
		if (!dir.exists()) {
			dir.mkdir();
		}
		int version = 0;
		String logId = bs.mId+"-"+version;
		// A version that fails to parse throws before anything is stored, so the tables keep no
		// entry for this bug.
		try {
			if (bs.mVersion.length() > 0) {
				version = (int)Double.parseDouble(bs.mVersion);
				logId = bs.mId+"-"+version;
			}
			int success = 0;
			int fail = 0;
			File f = new File(logDir,logId);
			if (f.exists()) {
				List lines = FileUtils.readLines(f);
				for (String l : (List<String>)lines) {	
					// Only the text before the first ": " is compared, so "Login", "Reason", "New
					// Revision" and "Revision Approved" lines are not counted.
					String[] parts = l.split(": ",2);
					if (parts[0].equals("Success")) {
						success++;
					} else if (parts[0].equals("Fail")) {
						fail++;
					}
				}
			}
			successInfo.put(logId,success);
			failInfo.put(logId,fail);
		} catch (Exception ex) {
			ExceptionHandler.addMessage("bs Id : "+bs.mId);
			ExceptionHandler.handleException(ex);
		}
	}
	
	public static void addSuccess(Request req, BugStruct bs) {
		try {
			int version = 0;
			if (bs.mVersion.length() > 0) {
				version = (int)Double.parseDouble(bs.mVersion);
			}
			String logId = bs.mId+"-"+version;
			File fOut = new File(logDir,logId);
			// Opens the log in append mode, creating it on first use; the PrintWriter flushes on
			// each println, so closing the underlying stream afterwards loses nothing.
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(fOut,true));
			PrintWriter pw = new PrintWriter(dos,true);
			pw.println("Success: "+new Date());
			pw.println("Login: "+req.getAttribute("login"));
			dos.close();
		
			// The count is taken from memory, not re-read from the file; if the write above
			// throws, this is skipped and no AJAX response is set.
			int success = 0;
			if (successInfo.get(logId) != null) {
				success = (Integer)successInfo.get(logId);
			}
			success++;
			successInfo.put(logId,success);
			req.mCurrent.put("page","com.other.AjaxUtil");
			// The reply is a script call carrying the new total, for example "setSuccessValue(3);"
			// after the third success.
			req.mCurrent.put("AJAX_UTIL_RESPONSE","setSuccessValue("+success+");");
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	public static void addFail(Request req, BugStruct bs, String reason) {
		try {
			int version = 0;
			if (bs.mVersion.length() > 0) {
				version = (int)Double.parseDouble(bs.mVersion);
			}
			String logId = bs.mId+"-"+version;
			File fOut = new File(logDir,logId);
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(fOut,true));
			PrintWriter pw = new PrintWriter(dos,true);
			pw.println("Fail: "+new Date());
			pw.println("Login: "+req.getAttribute("login"));
			// the log is later shown as HTML, so the user text is escaped
			reason = Util.replaceString(reason,"&","&amp;");
			reason = Util.replaceString(reason,"<","&lt;");
			reason = Util.replaceString(reason,">","&gt;");
			reason = Util.replaceString(reason,"\r","");
			// Keeping the reason on one line stops a reason line that begins "Fail: " or "Success:
			// " from being counted by parseSuccessFailInfo; the view action turns the marker back
			// into a newline.
			reason = Util.replaceString(reason,"\n","<SUB NL>");
			pw.println("Reason: "+reason);
			dos.close();
		
			int fail = 0;
			if (failInfo.get(logId) != null) {
				fail = (Integer)failInfo.get(logId);
			}
			fail++;
			failInfo.put(logId,fail);
			req.mCurrent.put("page","com.other.AjaxUtil");
			req.mCurrent.put("AJAX_UTIL_RESPONSE","setFailValue("+fail+");");
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	public static void addRevision(Request req, BugStruct bs) {
		try {
			int version = 0;
			if (bs.mVersion.length() > 0) {
				version = (int)Double.parseDouble(bs.mVersion);
			}
			String logId = bs.mId+"-"+version;
			File fOut = new File(logDir,logId);
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(fOut,true));
			PrintWriter pw = new PrintWriter(dos,true);
			// Revision and approval entries record the full version string, and their headings are
			// not ones the counters look for.
			pw.println("New Revision: "+new Date());
			pw.println("Version: "+bs.mVersion);
			pw.println("Login: "+req.getAttribute("login"));
			dos.close();
		} catch (Exception ex) { ex.printStackTrace(); }
	}
		
	public static void addApproval(Request req, BugStruct bs) {
		try {
			int version = 0;
			if (bs.mVersion.length() > 0) {
				version = (int)Double.parseDouble(bs.mVersion);
			}
			String logId = bs.mId+"-"+version;
			File fOut = new File(logDir,logId);
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(fOut,true));
			PrintWriter pw = new PrintWriter(dos,true);
			pw.println("Revision Approved: "+new Date());
			pw.println("Version: "+bs.mVersion);
			pw.println("Login: "+req.getAttribute("login"));
			dos.close();
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	public static String ACTION = "action";
	public static String AJAXRESPONSE = "AJAXRESPONSE";
	
	/**
	 * Any action other than the three handled here leaves the request unchanged.
	 */
	public void process(Request req) {
		String action = req.getAttribute(ACTION);
		BugManager bm = ContextManager.getBugManager(req);
		String bugId = req.getAttribute("bugId");
		if ("success".equals(action)) {
			try {
				BugStruct bs = bm.getFullBug(Long.parseLong(bugId));
				addSuccess(req,bs);
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		} else if ("fail".equals(action)) {
			try {
				BugStruct bs = bm.getFullBug(Long.parseLong(bugId));
				String reason = req.getAttribute("failReason");
				addFail(req,bs,reason);
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		} else if ("view".equals(action)) {
			// Stays "trying" when the bug or its log cannot be read, and that text is then shown
			// as the page body.
			String log = "trying";
			try {
				BugStruct bs = bm.getFullBug(Long.parseLong(bugId));
				int version = 0;
				if (bs.mVersion.length() > 0) {
					version = (int)Double.parseDouble(bs.mVersion);
				}
				String logId = bs.mId+"-"+version;
				log = FileUtils.readFileToString(new File(logDir,logId));
				log = "Link to Success/Fail reporting <a href='<SUB URLADD>&page=selroria.custom.adobe.SuccessFailForm&action=view&bugId="+bs.mId+"'>here</a>. Log follows: <p><pre>"+log+"</pre>";
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
			log = Util.replaceString(log,"\r","");
			log = Util.replaceString(log,"<SUB NL>","\n");
			req.mCurrent.put("infoMessage",log);
			// The page chrome entries are set to a single space so the info page shows only the
			// log.
			req.mCurrent.put("HEADER1"," ");
			req.mCurrent.put("HEADER2"," ");
			req.mCurrent.put("FOOTER"," ");
			req.mCurrent.put("HTMLFOOTER"," ");
			req.mCurrent.put("page","com.other.info");
		}
	}
}
