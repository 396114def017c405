/*
 * Exports the current bug list as static HTML: one page per bug showing its problem, solution and
 * discussion, then an index page linking to every page. process gets the list from the request's
 * set definition and bug manager. For each page it puts FORUMTITLE and PAGECONTENTS into the
 * request's current map, then loads and substitutes the shared template. Both keys are overwritten
 * before every render. Any exception goes to the exception handler, and pages not yet written are
 * skipped.
 */
package selroria.tools;

import com.other.Action;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SetDefinition;
import com.other.ViewBug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class ForumBuilder implements Action {
	public void process(Request req) {
		
		SetDefinition sd = MainMenu.getSetDefinition(req);
		BugManager bm = ContextManager.getBugManager (req);
		Vector blist = bm.getBugList (sd, req);
		try {
			File forumDir = createForumDir();
			// Rows are added inside the loop and the table is closed after it, so the index page
			// is written last.
			String indexContent = "<table><tr><td width=150><u><b>Ticket Id</b></u></td><td><u><b>Subject</b></u></td></tr>\n";
			Enumeration e = blist.elements();
			while (e.hasMoreElements()) {
				BugStruct bs = (BugStruct) e.nextElement();
				// The escaped subject is used in both the index row and the page header. A null
				// subject stays null and is concatenated as the text "null".
				String subject = escapeHtml (bs.mSubject);
				indexContent+="<tr><td><b>" + bs.mUniqueProjectId + "</b></td><td><a href='"+bs.mId+".html'>"+subject+"</a></td></tr>";
				req.mCurrent.put("FORUMTITLE","<table align=right width=300><tr><td align=right><a href='http://tickets.example'>New Ticket</a>&nbsp;|&nbsp;<a href='list.html'>Back to index</a></td></tr></table><h1>Acme - Helpdesk History</h1><table width=70%><tr><td><b>Ticket ID:</b> </td><td><a href='http://tickets.example?page=com.other.ViewBug&bugId="+bs.mId+"'>"+bs.mUniqueProjectId+"</a></td></tr>\n" +
				"<tr><td><b>Date Entered:</b> </td><td>" + bs.mDateEntered + "</td></tr>\n" +
				"<tr><td><b>Subject:</b> </td><td>"+subject+"</td></tr>\n" +
				"</table>");
				// User fields 1 and 2 supply the problem and solution text. A missing field
				// becomes empty text before fixDescription is applied.
				String problem = (bs.getUserField (1) == null)?"":bs.getUserField (1).toString();
				String solution = (bs.getUserField (2) == null)?"":bs.getUserField (2).toString();
				String discussion = ViewBug.getDiscussion(req, bs, null).toString();
				
				String contents = "<table cellspacing=10 cellpadding=10 >\n<tr><td valign=top><b>Problem:</b></td><td>"+
				ModifyBug.fixDescription (problem) + "</td></tr>\n<tr><td valign=top><b>Solution:</b></td><td>"+
				ModifyBug.fixDescription (solution) + "</td></tr>\n<tr><td valign=top><b>Discussion:</b></td><td>"+
				discussion + "</td></tr>\n</table>\n";
				req.mCurrent.put("PAGECONTENTS",contents);
				String tmpl = HttpHandler.loadTemplate ("selroria.tools.forumTemplate");
				tmpl = HttpHandler.subst (tmpl, req, null);
				// The file name uses mId, matching the href in the index row. An existing page
				// with that name is overwritten.
				File fNext = new File (forumDir, bs.mId+".html");
				FileOutputStream fos = new FileOutputStream (fNext);
				PrintWriter pw = new PrintWriter (fos);
				pw.write (tmpl);
				pw.flush();
				fos.close();
			}
			indexContent+= "</table>";
			req.mCurrent.put("FORUMTITLE","<table align=right width=300><tr><td align=right><a href='http://tickets.example'>New Ticket</a></td></tr></table><h1>Acme - Helpdesk History</h1>");
			req.mCurrent.put("PAGECONTENTS",indexContent);
			String tmpl = HttpHandler.loadTemplate ("selroria.tools.forumTemplate");
			tmpl = HttpHandler.subst (tmpl, req, null);
			File fIndex = new File (forumDir, "list.html");
			FileOutputStream fosIndex = new FileOutputStream (fIndex);
			PrintWriter pwIndex = new PrintWriter (fosIndex);
			pwIndex.write (tmpl);
			pwIndex.flush();
			fosIndex.close();

		} catch (Exception ex) {
			ExceptionHandler.handleException (ex);
		}
	}

	/**
	 * The path is relative to the working directory. If the directory can't be created, the later
	 * file open throws and ends up in process's handler.
	 */
	public static File createForumDir() {
		File dir = new File ("helpdeskHistory");
		if (!dir.exists())
			dir.mkdir();
		return dir;
	}

	/**
	 * Replaces the five HTML-special characters with entities. For example, a<b & 'c' becomes
	 * a&lt;b &amp; &#39;c&#39;. Null input returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
