/*
 * Stores workflow definitions for each context in the FBT_WF_DEF table, with one instance per
 * context id handed out by getInstance. initData resets the manager's workflow list, loads the
 * template defaults, then loads each database row for the context through loadWf. loadWf falls
 * back to the workflow file helper when no row exists for the id. storeWf, deleteWf and
 * deleteWfData write to the same table.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.IWfStorageHelper;
import com.other.WfFileHelper;
import com.other.WorkflowStruct;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
        The database implementation of WfDatabaseHelper.
        This class follows the instance-per-context singleton
        pattern.<p>
*/

public class WfDatabaseHelper extends DatabaseHelper
	implements IWfStorageHelper
{
	/***************************************************************************
				Instance Members.
    ***************************************************************************/

	private static Hashtable		 mInstanceTable = new Hashtable();
	/**
	 * Column order fixes the layout of a selected row, with FBT_WF_INFO at index 3.
	 */
	public DatabaseAccessMethods mWfTable;

	/***************************************************************************
				Private constructor.
    ***************************************************************************/

   private WfDatabaseHelper(BugManager bm)
    {
		super(bm);
		String fltNames[] = {
    		"CONTEXT_ID",
    		"FBT_WF_ID",
    		"FBT_WF_NAME",
    		"FBT_WF_INFO"
    		};
		mWfTable = new DatabaseAccessMethods(
			"FBT_WF_DEF", fltNames);
    }

   /***************************************************************************
			Singleton pattern function.
    ***************************************************************************/

	public static WfDatabaseHelper getInstance(BugManager bm)
   {
   	// Instances are keyed by context id. Later calls for the same context return the first
   	// instance whatever manager they pass.
   	Integer i = new Integer(bm.mContextId);
      if (mInstanceTable.get(i) == null)
      {
 			WfDatabaseHelper instance = new WfDatabaseHelper(bm);
			mInstanceTable.put(i, instance);
			initProps();
      }
      return (WfDatabaseHelper) mInstanceTable.get(i);
   }

	/***************************************************************************
				Set all Table connections.
    ***************************************************************************/

	public void setTableConnections(java.sql.Connection conn)
			throws Exception
	{
		mWfTable.setConnection(conn);
	}

	/***************************************************************************
				Read in data from the template, then load the
				data stored in the DB.
    ***************************************************************************/

	public void initData()
	throws Exception
	{
		// The reset comes before the template and database loads, so each call rebuilds the
		// workflow list from both sources.
		mBugManager.resetWfList();

		// 1. Read the fr file for defaults.

		readDataFromTemplate(WfFileHelper.getInstance(mBugManager));

		// 2. Load the contents of the DB table. (i.e. subsequent wfs)

        	Connection conn = getConnection();
        	// Only workflow ids are fetched here. Each workflow is then read by its own loadWf
        	// call with a separate connection.
        	Vector v = mWfTable.multiSelectSingleColumn(conn,
        								"FBT_WF_ID",
        								"CONTEXT_ID",
        								new Integer(mBugManager.mContextId));
        	closeConnection(conn);
		for(int c=0; c<v.size(); c++)
		{
			// A workflow that fails to load is reported and skipped, and the loop moves on to the
			// next id.
			try {
				Number obj = (Number) v.elementAt(c);
				long id = obj.longValue();
				WorkflowStruct wf = loadWf(id);
				mBugManager.addWorkflow(wf);
			} catch(Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	/***************************************************************************
				Load one wf by id.
    ***************************************************************************/

	public WorkflowStruct loadWf(long id)
	throws SelroriaDataAccessException
	{
		Connection conn = null;
		try
		{
			conn = getConnection();
			mWfTable.setConnection(conn);
    	 	Object[] out = mWfTable.select(conn, "FBT_WF_ID", new Long(id),
    			"CONTEXT_ID",
    					new Integer(mBugManager.mContextId));

			// Unable to find in DB.  Let's try the fr file.

			if (out == null)
			{
				// When no row matches the id and context, the workflow file helper supplies the
				// workflow instead.
				return WfFileHelper.getInstance(mBugManager).loadWf(id);
			}

        	// Index 3 is FBT_WF_INFO, by the constructor's column order.
        	String info = getNullableString(out[3]);

			// The context id is given at construction, before decoding. wfId is set after
			// decoding, so the row id overrides anything decoding assigns.
			WorkflowStruct wf = new WorkflowStruct(mBugManager.mContextId);
    		BufferedReader br = new BufferedReader(new StringReader(info));
    		wf.decodeWfInfo(br);
    		wf.wfId = id;
    		return wf;
      }
      catch(SQLException sqlException)
      {
        	// Both handlers only report the error. The method then returns null once finally has
        	// closed the connection.
        	handleSqlException(sqlException);
      }
      catch(Exception ex)
      {
        	ExceptionHandler.handleException(ex);
      }
      finally
      {
        	closeConnection(conn);
      }
      return null;
	}

	/***************************************************************************
				Store one wf for the given wf id.
    ***************************************************************************/

	public void storeWf(WorkflowStruct wf)
	throws SelroriaDataAccessException
	{
		try
		{
			// The id that genericStore returns replaces the workflow's id.
			wf.wfId = genericStore(
					"FBT_WF_ID", mWfTable, wf.wfId,
					wf.encodeWfInfo(), wf.wfName,
					"WFCount");
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			// The cause is reported first, then a data access exception naming the workflow id is
			// thrown.
			throw new SelroriaDataAccessException("Store " + wf.wfId + ": Wf Data Access Exception");
		}
	}

	/***************************************************************************
				Delete one wf for the given wf id.
    ***************************************************************************/

	public void deleteWf(long id)
	throws Exception
	{
		genericDelete(mWfTable, "FBT_WF_ID", id);
	}

    	/***************************************************************************
    			Delete all wf data from the DB if any exist.
    		***************************************************************************/

    public void deleteWfData()
    	throws Exception
    {
    	Connection conn = getConnection();
    	// With auto-commit off, all rows for the context are removed in one transaction that the
    	// commit below ends.
    	conn.setAutoCommit(false);
    	setTableConnections(conn);

    	mWfTable.deleteAllData(conn, mContextId);

    	conn.commit();
    	closeConnection(conn);
    }
 }
