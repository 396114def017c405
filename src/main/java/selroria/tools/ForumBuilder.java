/*
 * Exports the tickets of the current set definition as static HTML under helpdeskHistory: one page
 * per ticket named <id>.html, then a list.html index linking to them. Each page is made by putting
 * FORUMTITLE and PAGECONTENTS into the request's current values and substituting them into the
 * forumTemplate template. Every ticket therefore overwrites the previous ticket's values, and the
 * index sets its own last. Everything runs in one try, so an exception on any ticket skips the
 * remaining pages and the index.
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

/**
 * This "tool" looks at the listed tickets and puts out the discussion as a directory full of static HTML pages, to create a forum.
 *
 */
public class ForumBuilder implements Action
{


	@Override
	public void process(Request req)
		{


	        SetDefinition sd=MainMenu.getSetDefinition(req);
	        BugManager bm=ContextManager.getBugManager(req);
	        Vector blist=bm.getBugList(sd,req);

	        try
	        	{
	        		File forumDir=createForumDir();
	        		
	        		String indexContent="<table><tr><td width=150><u><b>Ticket Id</b></u></td><td><u><b>Subject</b></u></td></tr>\n";
	        		Enumeration e=blist.elements();

					while(e.hasMoreElements())
						{
							BugStruct bs=(BugStruct)e.nextElement();
							// Only the subject is HTML-escaped here. Problem and solution go
							// through ModifyBug.fixDescription, and the discussion is inserted as
							// returned.
							String subject=escapeHtml(bs.mSubject);

							// Index rows show the project-specific id and link by the internal id,
							// which matches the file name written below.
							indexContent+="<tr><td><b>"+bs.mUniqueProjectId+"</b></td><td><a href='"+bs.mId+".html"+"'>"+subject+"</a></td></tr>";

							req.mCurrent.put("FORUMTITLE","<table align=right width=300><tr><td align=right><a href='http://helpdesk.example'>New Ticket</a>&nbsp;|&nbsp;<a href='list.html'>Back to index</a></td></tr></table><h1>Acme - Helpdesk History</h1>"+"<table width=70%><tr><td><b>Ticket ID:</b> </td><td><a href='http://helpdesk.example?page=com.other.ViewBug&bugId="+bs.mId+"'>"+bs.mUniqueProjectId+"</a></td></tr>\n"+
								"<tr><td><b>Date Entered:</b> </td><td>"+bs.mDateEntered+"</td></tr>\n"+
								"<tr><td><b>Subject:</b> </td><td>"+subject+"</td></tr>\n"+
	        					"</table>");


							// User fields 1 and 2 hold problem and solution, and an absent field
							// gives an empty cell.
							String problem=(bs.getUserField(1)==null)?"":bs.getUserField(1).toString();
							String solution=(bs.getUserField(2)==null)?"":bs.getUserField(2).toString();
							StringBuffer discussionBuf=ViewBug.getDiscussion(req,bs,null);
							String discussion=(discussionBuf==null)?"":discussionBuf.toString();

							String contents="<table cellspacing=10 cellpadding=10 >\n"+
								"<tr><td valign=top><b>Problem:</b></td><td>"+ModifyBug.fixDescription(problem)+"</td></tr>\n"+
								"<tr><td valign=top><b>Solution:</b></td><td>"+ModifyBug.fixDescription(solution)+"</td></tr>\n"+
								"<tr><td valign=top><b>Discussion:</b></td><td>"+discussion+"</td></tr>\n"+
								"</table>\n";

							req.mCurrent.put("PAGECONTENTS",contents);


							String tmpl=HttpHandler.loadTemplate("selroria.tools.forumTemplate");
							// Substitution runs per ticket because FORUMTITLE and PAGECONTENTS
							// change on every pass.
							tmpl=HttpHandler.subst(tmpl,req,null);

							File fNext=new File(forumDir,bs.mId+".html");

							// An existing page with the same name is overwritten.
							FileOutputStream fos=new FileOutputStream(fNext);
							PrintWriter pw=new PrintWriter(fos);

							pw.write(tmpl);
							pw.flush();


							fos.close();
	        			}

					indexContent+="</table>";

					req.mCurrent.put("FORUMTITLE","<table align=right width=300><tr><td align=right><a href='http://helpdesk.example'>New Ticket</a></td></tr></table><h1>Acme - Helpdesk History</h1>");
					req.mCurrent.put("PAGECONTENTS",indexContent);


					String tmpl=HttpHandler.loadTemplate("selroria.tools.forumTemplate");
					tmpl=HttpHandler.subst(tmpl,req,null);

					File fIndex=new File(forumDir,"list.html");

					FileOutputStream fosIndex=new FileOutputStream(fIndex);
					PrintWriter pwIndex=new PrintWriter(fosIndex);

					pwIndex.write(tmpl);
					pwIndex.flush();


					fosIndex.close();

	        	}
	        catch(Exception ex)
	        	{
	        		ExceptionHandler.handleException(ex);
	        	}




		}


	private static String escapeHtml(String s)
		{
			// Null passes through, so a missing subject appears as the text null once
			// concatenated.
			if(s==null)
				return null;
			StringBuffer sb=new StringBuffer();
			for(int i=0;i<s.length();i++)
				{
					char ch=s.charAt(i);
					switch(ch)
						{
							case '&': sb.append("&amp;"); break;
							case '<': sb.append("&lt;"); break;
							case '>': sb.append("&gt;"); break;
							case '"': sb.append("&quot;"); break;
							// Example: Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;.
							case '\'': sb.append("&#39;"); break;
							default: sb.append(ch);
						}
				}
			return sb.toString();
		}


	public static File createForumDir()
		{
			File dir=new File("helpdeskHistory");



			// The directory is relative to the working directory and is created only when absent,
			// so pages from earlier runs stay unless overwritten.
			if(!dir.exists())
				dir.mkdir();


			return dir;
		}
}
