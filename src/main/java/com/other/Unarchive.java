/*
 * Serves the admin page for archived bugs: it restores or deletes selected archived bugs, manages
 * named archive repositories stored as subdirectories of the bug directory's "archived" folder,
 * moves bugs between repositories, and lists a repository's archived bugs as a filterable, sorted
 * table. A repository is passed to BugManager as a path fragment, empty for BASE and
 * "/archived/<name>/" otherwise. Each request runs the unarchive/delete step first if asked, then
 * at most one of add, remove, move or show, and finally rebuilds the repository chooser through
 * showRepositories unless an earlier branch returned.
 */
package com.other;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class Unarchive implements Action
{
	public void process(Request req) 
	{
		String unarchivedString = "";
		AdminMenu.getAdminSelectMenu(req);
		BugManager bm = ContextManager.getBugManager(req);
		// The delete button reuses the unarchive loop; only the BugManager call and the message
		// prefix differ.
		boolean delete = req.mCurrent.get("delete") != null;
		
		Properties props0 = ContextManager.getGlobalProperties(0);
		if(req.mCurrent.get("unarchive")!= null || delete)
		{
			unarchivedString = "<SUB sUnarchivedBugs>: ";
			if(delete)
			{
				unarchivedString = "<SUB sDeletedBugs>: ";
			}
			boolean changed = false;
			boolean comma = false;
			Enumeration e =  req.mCurrent.keys();
			try
			{
				String repository = "";
				String currentRepository = (String)req.mCurrent.get("CURRENTREPOSITORY");
				if(!currentRepository.equals("BASE"))
				{
					if(!isArchiveRepository(bm, currentRepository))
						throw new Exception("Repository does not exist: "+currentRepository);
					repository = "/archived/"+currentRepository+"/";
				}
				
				// Selected bugs arrive as request keys "bug<id>", so "bug42" becomes id 42; an
				// exception stops the loop, and the message lists only bugs handled before it.
				while(e.hasMoreElements())
				{
					String bugId = e.nextElement().toString();
					if(bugId.indexOf("bug") == 0)
					{
						BugStruct bs = null;
						if(delete)
						{
							bs = bm.deleteArchivedBug(req, Long.parseLong(bugId.substring(3)), repository);
						}
						else
						{
							bs = bm.unarchiveBug(req, Long.parseLong(bugId.substring(3)), repository);
						}
						changed = true;
						if(comma)
							unarchivedString += ", ";
						unarchivedString += "<SUB sBug> " +Project.getUniqueProjectId(bs);
						comma = true;
					}
				}
			}
			catch(SelroriaDataAccessException adae)
			{
				ExceptionHandler.handleException( adae);
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleException( ex);
			}
			// The message ends with "None." when no bug was processed, including when the first
			// one failed.
			if(!changed)
			{
				unarchivedString += "None.<br><br>";
			}
			else
			{
				unarchivedString += ".<br><br>";
			}
			req.mCurrent.put("unarchivedString", unarchivedString);
		}
		if(req.mCurrent.get("addNewRepository") != null)
		{
			File archiveDir = new File(bm.getBugDirectory()+"/archived");
			if(!archiveDir.exists())
				archiveDir.mkdir();
			String newRepository = (String)req.mCurrent.get("newRepository");
			File repositoryDir = new File(bm.getBugDirectory()+"/archived/"+newRepository);
			// BASE is reserved because it denotes the bug directory itself rather than a folder
			// under "archived".
			if(newRepository.equals("BASE") || repositoryDir.exists())
			{
				req.mCurrent.put("errorMessage", "Repository already Exists: "+escapeHtml(newRepository));
			}
			else if(!isArchiveRepository(bm, newRepository))
			{
				req.mCurrent.put("errorMessage", "Invalid repository name: "+escapeHtml(newRepository));
			}
			else
			{
				repositoryDir.mkdir();
				req.mCurrent.put("errorMessage", "Created Repository: "+escapeHtml(newRepository));
			}
		}
		else if(req.mCurrent.get("removeRepository") != null)
		{
			String repositorySelection = (String)req.mCurrent.get("repositorySelection");
			if(repositorySelection.equals("BASE"))
				req.mCurrent.put("errorMessage", "Can not remove BASE repository");
			File repositoryDir = new File(bm.getBugDirectory()+"/archived/"+repositorySelection);
			// A repository is removed only when it exists, passes the name check and contains no
			// files.
			if(!isArchiveRepository(bm, repositorySelection) || !repositoryDir.exists())
			{
				req.mCurrent.put("errorMessage", "Error: Repository does not exist : "+escapeHtml(repositorySelection));
			}
			else
			{
				String[] children = repositoryDir.list();
				if(children.length == 0)
				{
					repositoryDir.delete();
					req.mCurrent.put("errorMessage", "Removed Repository: "+escapeHtml(repositorySelection));
				}
				else
				{
					req.mCurrent.put("errorMessage", "Repository is not empty: "+escapeHtml(repositorySelection));
				}
			}
		}
		else if(req.mCurrent.get("moveToRepository") != null)
		{
			String toRepository = "";
			String repositorySelection = (String)req.mCurrent.get("repositorySelection");
			// Source and target fragments are built separately, so bugs can move from BASE to a
			// named repository, back, or between two named ones.
			if(!repositorySelection.equals("BASE"))
			{
				toRepository = "/archived/"+repositorySelection+"/";
			}
			String fromRepository = "";
			String currentRepository = (String)req.mCurrent.get("CURRENTREPOSITORY");
			if(!currentRepository.equals("BASE"))
			{
				fromRepository = "/archived/"+currentRepository+"/";
			}
			try
			{
				if(!repositorySelection.equals("BASE") && !isArchiveRepository(bm, repositorySelection))
					throw new Exception("Repository does not exist: "+repositorySelection);
				if(!currentRepository.equals("BASE") && !isArchiveRepository(bm, currentRepository))
					throw new Exception("Repository does not exist: "+currentRepository);
				Enumeration e =  req.mCurrent.keys();
				while(e.hasMoreElements())
				{
					String bugId = e.nextElement().toString();
					if(bugId.indexOf("bug") == 0)
					{
						bm.moveToRepository(req, Long.parseLong(bugId.substring(3)), fromRepository, toRepository);
					}
				}

			}
			catch(SelroriaDataAccessException adae)
			{
				ExceptionHandler.handleException( adae);
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleException( ex);
			}
		}
		else if("1".equals(props0.getProperty("EnableDB")) || req.mCurrent.get("showRepository") != null)
		{
			String repository = "";
			String repositorySelection = (String)req.mCurrent.get("repositorySelection");
			if(repositorySelection != null && !repositorySelection.equals("BASE"))
			{
				if(!isArchiveRepository(bm, repositorySelection))
				{
					req.mCurrent.put("errorMessage", "missing Repository: "+escapeHtml(repositorySelection));
					return;
				}
				repository = "/archived/"+repositorySelection+"/";
			}
			File repositoryDir = new File(bm.getBugDirectory()+repository);
			if(!repositoryDir.exists())
			{
				req.mCurrent.put("errorMessage", "missing Repository: "+escapeHtml(repositorySelection));
				return;
			}
			String idFilter = (String)req.mCurrent.get("idFilter");
			Vector archived = bm.getArchivedBugs(repository, idFilter);
			if( archived == null || archived.isEmpty())
			{
				req.mCurrent.put("BUGTABLE", "<SUB sNoArchived> : "+escapeHtml(repositorySelection));
				showRepositories(req);
				return;
			}
			SetDefinition sd = MainMenu.getSetDefinition(req);
			
			// Archived bugs go through the current set definition's filter, then its secondary
			// filter when present, then are sorted with its comparer.
			Hashtable bugHash = sd.mFilterStruct.filterBugs(archived.elements(), req, null);
			if(sd.mSecFilterVector != null)
			{
				bugHash = FilterStruct.filterBugs(sd, bugHash, req);
			}
			SortedEnumeration se = new SortedEnumeration(bugHash.elements(), sd.mBugComparer);
			Vector v = se.getAsVector();
			// Keeping the offset in long-term storage lets later requests page through the same
			// table.
			if(req.mCurrent.get("offset") != null)
				req.mLongTerm.put("U-OFFSET", req.mCurrent.get("offset"));
			req.mCurrent.put("UNARCHIVE", "1");
			String moveOption = "";
			String title =  "";
			// Without EnableDB the table also offers the move button and names the displayed
			// repository.
			if(props0.getProperty("EnableDB") == null)
			{
				moveOption = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"submit\" name=\"moveToRepository\" value=\"Move To Selected Repository\"> ";
				title =  "<p>Repository now displayed : "+escapeHtml(repositorySelection);
			}
			req.mCurrent.put("BUGTABLE", title+"<input type=hidden name=CURRENTREPOSITORY value='"+escapeHtml(repositorySelection)+"'>"+
				MainMenu.generateBugTable(0, v, "com.other.Unarchive", req)+
				"<br><input type=\"submit\" name=\"unarchive\" value=\"<SUB sUnarchive>\"> "+
				"<input type=\"submit\" name=\"delete\" value=\"<SUB sDelete>\">"+moveOption);
		}
		else
		{
			req.mCurrent.put("BUGTABLE", "<SUB sNoRepositoryIsCurrentlySelected>");
		}
		showRepositories(req);
	}
	/**
	 * Builds the repository chooser: BASE with its archived-bug count first, then, without
	 * EnableDB, each subdirectory of "archived" with its entry count, plus the show, filter and
	 * repository management controls.
	 */
	public static void showRepositories(Request req)
	{
		BugManager bm = ContextManager.getBugManager(req);
		File archivedDir = new File(bm.getBugDirectory()+"/archived");
		if(!archivedDir.exists())
		{
			if(!archivedDir.mkdir())
			{
				req.mCurrent.put("errorMessage", "Unable to create archived directory");
				return;
			}
		}
		String[] children = archivedDir.list();
		Vector directories = new Vector();
		StringBuffer dirSelect = new StringBuffer("<table class=subTabInfo width=70% cellspacing=50><tr><td>");
		dirSelect.append("<table cellspacing=10 style='white-space:nowrap' width='50%' bgcolor='#cccccc'>");
		dirSelect.append("<tr><td align=left><u>Repository</u></td><td><u>Archived <SUB sBug>s</u></td>");
		dirSelect.append("<tr><td align=left>");

		// BASE counts only files named like "b17.old"; "b17.dat" or "x17.old" are not counted.
		int count = 0;
		File bugDir = new File(bm.getBugDirectory());
		String fileList[] = bugDir.list();
		for(int c = 0; c < fileList.length; c++)
		{
			if(isArchivedBug(fileList[c]))
				count++;
		}
		req.mCurrent.put("BASECOUNT", ""+count);
		// Each radio's onclick stores its repository's count in document.idFilterCount, which the
		// show button's idFilterCheck script reads on the client.
		dirSelect.append("<input onclick='document.idFilterCount="+count+";' type=radio CHECKED name=repositorySelection value=\"BASE\">BASE *");
		dirSelect.append("</td><td>"+count+"</td></tr>");
		Properties props0 = ContextManager.getGlobalProperties(0);
		if(props0.getProperty("EnableDB") == null)
		{
			for (int i=0; i<children.length; i++)
			{
				File f = new File(archivedDir,children[i]);
				if(f.isDirectory())
				{
					directories.addElement(f);
					dirSelect.append("<tr><td align=left>");
					dirSelect.append("<input onclick='document.idFilterCount="+f.list().length+";' type=radio name=repositorySelection value=\""+escapeHtml(f.getName())+"\">" + escapeHtml(f.getName()));
					
					dirSelect.append("</td><td>");
					dirSelect.append(f.list().length);
					dirSelect.append("</td></tr>\n");
				}
			}
		}
		dirSelect.append("</table>");
		dirSelect.append("</td><td align=left><b><u>Options:</u></b><p>");
		dirSelect.append("<input type=submit onclick=\"return idFilterCheck();\" name=\"showRepository\" value=\"Show Repository\">");
		dirSelect.append("&nbsp;&nbsp;Id Filter: <input id=idFilter name=idFilter>  (* overrides system filter)<p>");
		if(props0.getProperty("EnableDB") == null)
		{
			dirSelect.append("<p><input type=submit name=addNewRepository value=\"Add Repository\">&nbsp;&nbsp;Name: <input name=newRepository>");
			dirSelect.append("<p><input type=submit name=\"removeRepository\" value=\"Remove Repository\">");
		}
		dirSelect.append("</td></tr></table>");
		req.mCurrent.put("ARCHIVE_REPOSITORIES", dirSelect.toString());
	}
	/**
	 * Accepts a name only if its canonical path is a direct child of the "archived" folder; "a/b"
	 * resolves to a grandchild and ".." to the bug directory, so both are rejected, as are null
	 * and empty names.
	 */
	private static boolean isArchiveRepository(BugManager bm, String name)
	{
		if(name == null || name.length() == 0)
			return false;
		try
		{
			File archiveDir = new File(bm.getBugDirectory()+"/archived").getCanonicalFile();
			File dir = new File(archiveDir, name).getCanonicalFile();
			return archiveDir.equals(dir.getParentFile());
		}
		catch(IOException ex)
		{
			return false;
		}
	}
	private static String escapeHtml(String s)
	{
		// Ampersands are replaced first so the entities added by the later replacements are not
		// escaped again; a null input becomes the text "null".
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	public static boolean isArchivedBug(String filename)
	{
		return CheckMailSearch.find(filename, "^b\\d+\\.old$");
		
	}
}
