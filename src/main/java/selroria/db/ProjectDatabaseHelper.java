/*
 * Stores project definitions for each context in the FBT_PROJECT_DEF table, with one instance per
 * context id handed out by getInstance. initData resets the manager's project list and loads the
 * template defaults first. It then reads every row id for the context and loads each one through
 * loadProject, which falls back to the project file helper when a row is missing. storeProject,
 * deleteProject and deleteProjectData write to the same table. refresh calls initData again when
 * the row count has grown since the last load.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.IProjectStorageHelper;
import com.other.Project;
import com.other.ProjectFileHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
        The database implementation of ProjectDatabaseHelper.
        This class follows the instance-per-context singleton
        pattern.<p>
*/

public class ProjectDatabaseHelper extends DatabaseHelper
	implements IProjectStorageHelper
{
	/***************************************************************************
				Instance Members.
    ***************************************************************************/

	private static Hashtable		 mInstanceTable = new Hashtable();
	/**
	 * Column order fixes the layout of a selected row: index 0 is CONTEXT_ID, 1 the id, 2 the name
	 * and 3 FBT_PROJECT_INFO.
	 */
	public DatabaseAccessMethods mProjectTable;
	/**
	 * Number of rows that the last initData found. refresh compares the current count with it to
	 * decide whether to reload. It starts at 0, so any stored row triggers a reload if refresh
	 * runs before initData.
	 */
	private int								 mLastNumProjects = 0;

	/***************************************************************************
				Private constructor.
    ***************************************************************************/

   private ProjectDatabaseHelper(BugManager bm)
    {
		super(bm);
		String projectNames[] = {
    		"CONTEXT_ID",
    		"FBT_PROJECT_ID",
    		"FBT_PROJECT_NAME",
    		"FBT_PROJECT_INFO"
    		};
		mProjectTable = new DatabaseAccessMethods(
			"FBT_PROJECT_DEF", projectNames);
    }

   /***************************************************************************
			Singleton pattern function.
    ***************************************************************************/

	public static ProjectDatabaseHelper getInstance(BugManager bm)
   {
   	// Instances are keyed by context id. A later call with a different BugManager of the same
   	// context gets the first instance, which was built with the first manager.
   	Integer i = new Integer(bm.mContextId);
      if (mInstanceTable.get(i) == null)
      {
 			ProjectDatabaseHelper instance = new ProjectDatabaseHelper(bm);
			mInstanceTable.put(i, instance);
			// initProps runs only when a new instance is created for a context id.
			initProps();
      }
      return (ProjectDatabaseHelper) mInstanceTable.get(i);
   }

	/***************************************************************************
				Set all Table connections.
    ***************************************************************************/

	public void setTableConnections(java.sql.Connection conn)
			throws Exception
	{
		mProjectTable.setConnection(conn);
	}

	/***************************************************************************
				Read in data from the template, then load the
				data stored in the DB.
    ***************************************************************************/

	public void initData()
	throws Exception
	{
		// The reset runs before both load steps, because refresh calls initData again on the same
		// manager.
		mBugManager.resetProjectList();

		// 1. Read the fr file for defaults.

		readDataFromTemplate(ProjectFileHelper.getInstance(mBugManager));

		// 2. Load the contents of the DB table. (i.e. subsequent projects)

        	Connection conn = getConnection();
        	// Only the id column is fetched here. Each project's data is read by a separate
        	// loadProject call, and each call opens its own connection.
        	Vector v = mProjectTable.multiSelectSingleColumn(conn,
        								"FBT_PROJECT_ID",
        								"CONTEXT_ID",
        								new Integer(mBugManager.mContextId));
        	closeConnection(conn);
        	// The count is recorded before any project is loaded, so the baseline is the number of
        	// rows found even when some of them fail to load below.
        	mLastNumProjects = v.size();
		for(int c=0; c<v.size(); c++)
		{
			// Each row has its own try block, so a failing row is reported and skipped while the
			// remaining rows still load.
			try {
				Number obj = (Number) v.elementAt(c);
				long id = obj.longValue();
				Project project = loadProject(id);
				mBugManager.addProject(project);
			} catch(Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	/***************************************************************************
				Load one project by id.
    ***************************************************************************/

	public Project loadProject(long id)
	throws SelroriaDataAccessException
	{
		Connection conn = null;
		try
		{
			conn = getConnection();
			mProjectTable.setConnection(conn);
    	 	Object[] out = mProjectTable.select(conn,
    			"FBT_PROJECT_ID", new Long(id),
    			"CONTEXT_ID", new Integer(mBugManager.mContextId));

			// Unable to find in DB.  Let's try the fr file.

			if (out == null)
			{
				// A missing row is not treated as an error: the project file helper is asked for
				// the same id, and its result is returned as is.
				return ProjectFileHelper.getInstance(mBugManager).loadProject(id);
			}

        	     	// Index 3 is FBT_PROJECT_INFO, by the column order given in the constructor.
        	     	String info = getNullableString(out[3]);

    			Project project = new Project();
    			BufferedReader br = new BufferedReader(
    							new StringReader(info));
    			// The context id is set before decoding, so the decode step sees it. mId is set
    			// after decoding, so the row id overrides anything the decode step assigns.
    			project.mContextId = mBugManager.mContextId;
    			project.decodeProjectInfo(br);
    			project.mId = (int) id;
    			return project;
      }
      catch(SQLException sqlException)
      {
        	// Both catch branches only report the error. Control then falls through to return null
        	// once finally has closed the connection.
        	handleSqlException(sqlException);
      }
      catch(Exception ex)
      {
        	ExceptionHandler.handleException(ex);
      }
      finally
      {
        	// This also runs on the early return through the project file helper.
        	closeConnection(conn);
      }
      return null;
	}

	/***************************************************************************
				Store one project for the given project id.
    ***************************************************************************/

	public void storeProject(Project project)
	throws SelroriaDataAccessException
	{
		try
		{
			// The long that genericStore returns is cast to int to fit mId, and it replaces the
			// project's id.
			project.mId = (int) genericStore(
							"FBT_PROJECT_ID", mProjectTable, project.mId,
							project.encodeProjectInfo(), project.mName,
							"PCount");
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			// The cause is reported first. Then a data access exception naming the project id is
			// thrown, so callers still see the failure.
			throw new SelroriaDataAccessException("Store " + project.mId + ": Project Data Access Exception");
		}
	}

	/***************************************************************************
				Trashcan is not supported here; does nothing.
    ***************************************************************************/

	public void trashProject(int contextId, long id)
	throws Exception
	{}

	/***************************************************************************
				Delete one project for the given project id.
    ***************************************************************************/

	public void deleteProject(long id)
	throws Exception
	{
		genericDelete(mProjectTable, "FBT_PROJECT_ID", id);
	}

    	/***************************************************************************
    			Delete all project data from the DB if any exist.
    		***************************************************************************/

    public void deleteProjectData()
    	throws Exception
    {
    	Connection conn = getConnection();
    	// With auto-commit off, removing every row for the context happens in one transaction that
    	// the commit below ends.
    	conn.setAutoCommit(false);
    	// The table object is pointed at this connection before the delete uses it.
    	setTableConnections(conn);

    	mProjectTable.deleteAllData(conn, mContextId);

    	conn.commit();
    	closeConnection(conn);
    }

    /***************************************************************************
		    Keep the list refreshed.
    	***************************************************************************/

    public void refresh()
    	throws IOException
    {
		try
		{
    		// Refreshing is opt-in. Without a dbRefreshProjects entry in the global properties
    		// nothing is queried, and any non-null value enables it.
    		Properties props = ContextManager.getGlobalProperties(0);
    		Object object = props.get("dbRefreshProjects");
    		if (object == null)
    		{
    			return;
    		}

    		Connection conn = getConnection();
	    	// Only growth in the row count triggers a reload. For example, a last count of 3 and a
	    	// current count of 5 reloads, while a current count of 3 or 2 does not, so edits and
	    	// deletions are not picked up here.
	    	int currentNumProjects = mProjectTable.countRows(conn,
    			"FBT_PROJECT_ID",
    			new Integer(mContextId));
	    	closeConnection(conn);
	    	if (currentNumProjects > mLastNumProjects)
	    	{
			// initData also sets mLastNumProjects to the new count, so the next refresh compares
			// against it.
			initData();

   	        Hashtable projects = mBugManager.getProjectList();
   	        // Any loaded project name missing from the context's configured project table is added
   	        // to it, with the name as both key and value.
   	        Hashtable projectList = ContextManager.getConfigInfo(mContextId)
        		  .getHashtable(ConfigInfo.PROJECT);
	        boolean updated = false;

	        for (Enumeration e = projects.elements();
	        		e.hasMoreElements();)
	        {
	        	Project p = (Project) e.nextElement();

          	if (projectList.get(p.mName) == null)
     		{
     			projectList.put(p.mName, p.mName);
 				updated = true;
     		}
     		}
     		// The config table is written back only when at least one name was added.
     		if (updated)
     		{
     			ContextManager.getConfigInfo(mContextId).updateHashtable(
     	 			ConfigInfo.PROJECT, projectList);
			}
	    	}
		}
		catch (Exception ex)
		{
			// Every step sits inside this try block, so errors are reported here rather than
			// thrown to the caller.
			ExceptionHandler.handleException(ex);
		}
    }
 }
