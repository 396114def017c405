/*
 * Loads and stores project records as "P<id>.prj" files for a BugManager context, with one helper
 * per context id kept in a static table. doLoad reads a file and trashes it when its name is gone
 * from the context's configured project list. Otherwise doLoad registers the project with the
 * BugManager, and when two files share a name it keeps the higher id together with the larger
 * count. storeProject gives an unnumbered project a new id from the "PCount" generic counter, then
 * writes its encoded record.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class ProjectFileHelper extends FileHelper implements IProjectStorageHelper
{
	
	/**
	 * Keyed by context id as an Integer.
	 */
	private static Hashtable mInstanceTable = new Hashtable();
	private ProjectFileHelper(BugManager bm)
	{
		super(bm,".prj");
	}
	static public  ProjectFileHelper getInstance(BugManager bm)
	{
		Integer i = new Integer(bm.mContextId);
		if(mInstanceTable.get(i) == null)
		{
			ProjectFileHelper instance = new ProjectFileHelper(bm);
			mInstanceTable.put(i,instance);		
		}
		ProjectFileHelper ret =(ProjectFileHelper)mInstanceTable.get(i);
		// The cached helper is pointed at the BugManager passed in most recently for that context.
		ret.mBugManager = bm;
		return(ret);
	}	
	public void doReset()
	{
		mBugManager.resetProjectList();
	}
	public void doLoad(long id, boolean fromTemplate)
		throws SelroriaDataAccessException
	{
		Project project = loadProject(id);
		Hashtable pHash = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.PROJECT);
		// The configured project table is looked up by project name.
		if(pHash.get(project.mName) == null)
		{
	    	System.out.println("Track : " + project.mContextId + " Removing Deleted Project File : " + project.mId + " - Name : " + project.mName);
			try
			{
				if(pHash.size() != 0) // never trash files while the configured project list is empty
				{
					trashProject(project.mContextId,project.mId);	
				}			
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
		else
		{
			Project existingProject = mBugManager.getProject(project.mName);
			// The same name with the same id means this file is already registered.
			if(existingProject != null && existingProject.mId == project.mId)
			{
				return; // already loaded
			}
			
			if(existingProject != null)
			{
				String incorrectOrder = "";
				Project duplicate = existingProject;
				if(existingProject.mId > project.mId) // keep the one with the higher id, trash the other
				{
					// For example, with an existing id 5 and a loaded id 3, project 3's file is
					// trashed and project 5 is kept.
					duplicate = project;
					project = existingProject;
					incorrectOrder = " (incorrect order)";
				}
				// The kept project takes the larger count, so its counter never drops below one
				// the trashed file had reached.
				if(duplicate.mCount > project.mCount)
				{
	    			System.out.println("Track : " + duplicate.mContextId + " Changing count because duplicate count " + duplicate.mCount + " > " + project.mCount);
					project.mCount = duplicate.mCount;
				}
	    		
				try
				{
	    			System.out.println("Track : " + duplicate.mContextId + " Removing Duplicate Project File : " + duplicate.mId + " - Name : " + duplicate.mName + incorrectOrder);	    		
					trashProject(duplicate.mContextId,duplicate.mId);
				}
				catch(Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
			mBugManager.addProject(project);
		}
	}
	

	public Project loadProject(long id)
		throws SelroriaDataAccessException
	{
		
		try
		{
			BufferedReader br = getBufferedReader("P" + id + ".prj",true,false);
			Project project = new Project();
			project.mContextId = mBugManager.mContextId;
			// The record stores no context, so the context is set from this helper's BugManager.
			project.decodeProjectInfo(br);
			br.close();	
			return(project);
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
			// Any read or decode failure is logged and then rethrown as a data access exception.
			throw new SelroriaDataAccessException("Load " + id + ": Project Data Access Exception");		
		}
	}	

	public void storeProject(Project project)
		throws SelroriaDataAccessException
	{
		storeProject(project,null);
	}
	public void storeProject(Project project, String bugDir)
		throws SelroriaDataAccessException
	{
		try
		{
			// A negative id marks a project that was never stored; it receives the next "PCount"
			// value, narrowed to int.
			if(project.mId < 0)
			{
				long projectId = mBugManager.getGenericId("PCount");
				project.mId = (int)projectId;
			}
			
			String filename = "P" + project.mId + ".prj";
			String dir = mBugManager.getBugDirectory();
			// A non-null bugDir overrides the BugManager's bug directory.
			if(bugDir != null)
			{
				dir = bugDir;
			}
			
			byte[] byteArray = AttachmentDescriptor.getByteArray(project.encodeProjectInfo(),true,'c');			
			storeFile(dir,filename,byteArray);
	
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Store " + project.mId + ": Project Data Access Exception");		
		}
	}	
	/**
	 * Refresh does nothing for file storage.
	 */
	public void refresh()
		throws java.io.IOException
	{
	}

	/**
	 * Takes an explicit context, whereas deleteProject uses this helper's own context.
	 */
	public void trashProject(int contextId, long id)
		throws Exception
	{
		String filename = "P" + id + ".prj";
		trashFile(contextId,filename);
	}
	public void deleteProject(long id)
		throws Exception
	{
		String filename = "P" + id + ".prj";
		trashFile(mContextId,filename);
	}
	/**
	 * Also deletes the "GCount" file from the bug directory.
	 */
	public void deleteProjectData()
		throws Exception
	{
		deleteExtensionData();
		File gf = new File(mBugManager.mBugDir, "GCount");
		gf.delete();
	}
}
