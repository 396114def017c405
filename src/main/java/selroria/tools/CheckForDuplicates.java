/*
 * Reports records that share a name within each context. For every context id from
 * BugTrack.getContextList, main runs the group, project and user checks in that order. Each check
 * lists the context's data directory and reads the name from every file with its extension. It
 * keeps a Hashtable from each name to the first file id seen and prints a line for every later
 * file whose name is already there. The static quick flag is set by main before any check runs and
 * only affects the user check.
 */
package selroria.tools;

import com.other.BugManager;
import com.other.BugTrack;
import com.other.Context;
import com.other.ContextManager;
import com.other.ExceptionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class CheckForDuplicates
{

	public static void checkGroupContext(int contextId)
		{
			Hashtable h=new Hashtable();


	    	Context context=ContextManager.getInstance().getContext(contextId);

			context.mContextId=contextId;
			
			// Context 0 reads the working directory itself and a positive id reads ./data<id>,
			// e.g. 3 gives ./data3.
			String d="."+((contextId>0)?"/data"+contextId:"");

			File bugDir=new File(d);
			String[] fileList=bugDir.list();

			String prefix="G";
			String extension=".grp";

			for(int c=0;c<fileList.length;c++)
				{
					// Only the suffix is checked. The id is the text between the one-letter prefix
					// and .grp, so G12.grp gives 12, and a non-numeric id ends in the catch.
					if(fileList[c].endsWith(extension))
						{
							try
								{
									File f=new File(d,fileList[c]);
									BufferedReader br=BugManager.getProperBufferedReader(new FileInputStream(f));
									
									long id=Long.parseLong(fileList[c].substring(prefix.length(),fileList[c].indexOf(extension)));
	
									br.readLine();
									// The group name is the second line. A file with fewer lines
									// gives null, which Hashtable rejects as a key, so that file
									// also ends in the catch.
									String groupName=br.readLine();
	
	
									br.close();
	
									if(h.containsKey(groupName))
										{
											// Prints the id of the file just read, then the id
											// stored for the first file with this name, e.g. (C0)
											// [15:12] Duplicate Groups: Admins.
											System.out.println("(C"+contextId+") ["+id+":"+h.get(groupName)+"]"+" Duplicate Groups: "+groupName);
										}
									else
										h.put(groupName,""+id);
								}
							catch(Exception e)
								{
									ExceptionHandler.handleException(e);
								}
						}
				}

		}

	public static void checkProjectContext(int contextId)
		{
			Hashtable h=new Hashtable();

			
	    	Context context=ContextManager.getInstance().getContext(contextId);

	    	context.mContextId=contextId;

			String d="."+((contextId>0)?"/data"+contextId:"");
			
			File bugDir=new File(d);
			String[] fileList=bugDir.list();

			String prefix="P";
			String extension=".prj";

	
			for(int c=0;c<fileList.length;c++)
				{
					if(fileList[c].endsWith(extension))
						{
							try
								{
									File f=new File(d,fileList[c]);
									BufferedReader br=BugManager.getProperBufferedReader(new FileInputStream(f));

									long id=Long.parseLong(fileList[c].substring(prefix.length(),fileList[c].indexOf(extension)));
	
									br.readLine();
									// Same rule as for groups: the name is the second line, and
									// ids come from P<id>.prj.
									String projectName=br.readLine();
	
	
									br.close();
	
									if(h.containsKey(projectName))
										{
											System.out.println("(C"+contextId+") ["+id+":"+h.get(projectName)+"]"+" Duplicate Projects: "+projectName);
										}
									else
										h.put(projectName,""+id);
								}
							catch(Exception e)
								{
									ExceptionHandler.handleException(e);
								}
						}
				}

		}


    public static void checkUserContext(int contextId)
    	{
    		Hashtable h=new Hashtable();

        	Context context=ContextManager.getInstance().getContext(contextId);
			context.mContextId=contextId;
			
			String d="."+((contextId>0)?"/data"+contextId:"");

			File bugDir=new File(d);
			String[] fileList=bugDir.list();

			String prefix="U";
			String extension=".use";


			for(int c=0;c<fileList.length;c++)
				{
					if(fileList[c].endsWith(extension))
						{
							try
								{
									File f=new File(d,fileList[c]);
									BufferedReader br=BugManager.getProperBufferedReader(new FileInputStream(f));


									long id=Long.parseLong(fileList[c].substring(prefix.length(),fileList[c].indexOf(extension)));

									// Unlike groups and projects, the user name is on the first
									// line after the encoding line, as UserFileHelper.loadUser
									// and UserProfile.decodeUserInfo read it.
									br.readLine();
									String tempLine=br.readLine();
									br.close();
									// The reader is reopened with a flag telling whether the
									// second raw line starts with LoginId:. Its first line is
									// taken as the name, minus a leading LoginId: and space.
									br=BugManager.getProperBufferedReader(new FileInputStream(f),tempLine!=null&&tempLine.startsWith("LoginId:"),false);
									String userName=br.readLine();
									if(userName.startsWith("LoginId: "))
										userName=userName.substring("LoginId: ".length());

									br.close();

									if(h.containsKey(userName))
										{
											System.out.println("(C"+contextId+") ["+id+":"+h.get(userName)+"]"+" Duplicate Users: "+userName);
											
											if(!quick)
												{
													// fExisting is the file just read and fDuplicate is
													// the one first seen with this name. Both paths and
													// modification times are printed, with a diff
													// command to compare them.
													File fExisting=new File(bugDir,prefix+id+extension);
													Date dExisting=new Date(fExisting.lastModified());

													
													System.out.println("  "+fExisting.getAbsolutePath()+" last changed: "+(dExisting));
														
													
													File fDuplicate=new File(bugDir,prefix+""+h.get(userName)+extension);
													Date dDuplicate=new Date(fDuplicate.lastModified());

													System.out.println("  "+fDuplicate.getAbsolutePath()+" last changed: "+(dDuplicate));

													System.out.println("  Try [diff "+fExisting.getAbsolutePath()+" "+fDuplicate.getAbsolutePath()+"]");
												}
										}
									else
										{
											h.put(userName,""+id);
										}

								}
							catch(Exception e)
								{
									ExceptionHandler.handleException(e);
								}
						}
				}

    	}


    static boolean quick=false;

    public static void main(String[] argv)
        {
        	Vector contextList=BugTrack.getContextList();

        	
        	if(argv.length>0)
        		{
        			for(int i=0;i<argv.length;i++)
        				{
        					// Any argument equal to quick sets the flag, and other arguments are
        					// ignored.
        					if("quick".equals(argv[i]))
        						{
        							quick=true;
        						}	
        				}
        		}
        		
        	for(int c=0;c<contextList.size();c++)
        		{
        			String contextString=(String)contextList.elementAt(c);
        			// Context entries are id strings, and a non-numeric one throws here and stops
        			// the run.
        			int contextId=Integer.parseInt(contextString);

					checkGroupContext(contextId);
					checkProjectContext(contextId);
					checkUserContext(contextId);
        		}
			

        }
}
