/*
 * Stores report definitions for each context in the FBT_REPORT_DEF table, with one instance per
 * context id handed out by getInstance. initData resets the manager's report list, loads the
 * template defaults, then loads each database row for the context through loadRep. loadRep falls
 * back to the report file helper when no row exists for the id. storeRep, delete and
 * deleteReportData write to the same table.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.IRepStorageHelper;
import com.other.RepFileHelper;
import com.other.ReportStruct;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
        The database implementation of RepDatabaseHelper.
        This class follows the instance-per-context singleton
        pattern.<p>
*/

public class RepDatabaseHelper extends DatabaseHelper
	implements IRepStorageHelper
{
	/***************************************************************************
				Instance Members.
    ***************************************************************************/

	private static Hashtable		 mInstanceTable = new Hashtable();
	/**
	 * Column order fixes the layout of a selected row, with FBT_REPORT_INFO at index 3.
	 */
	public DatabaseAccessMethods mReportTable;

	/***************************************************************************
				Private constructor.
    ***************************************************************************/

   private RepDatabaseHelper(BugManager bm)
    {
		super(bm);
		String rsNames[] = {
    		"CONTEXT_ID",
    		"FBT_REPORT_ID",
    		"FBT_REPORT_NAME",
    		"FBT_REPORT_INFO"
    		};
		mReportTable = new DatabaseAccessMethods(
			"FBT_REPORT_DEF", rsNames);
    }

   /***************************************************************************
			Singleton pattern function.
    ***************************************************************************/

	public static RepDatabaseHelper getInstance(BugManager bm)
   {
   	// Instances are keyed by context id. Later calls for the same context return the first
   	// instance whatever manager they pass.
   	Integer i = new Integer(bm.mContextId);
      if (mInstanceTable.get(i) == null)
      {
 			RepDatabaseHelper instance = new RepDatabaseHelper(bm);
			mInstanceTable.put(i, instance);
			initProps();
      }
      return (RepDatabaseHelper) mInstanceTable.get(i);
   }

	/***************************************************************************
				Set all Table connections.
    ***************************************************************************/

	public void setTableConnections(java.sql.Connection conn)
			throws Exception
	{
		mReportTable.setConnection(conn);
	}

	/***************************************************************************
				Read in data from the template, then load the
				data stored in the DB.
    ***************************************************************************/

	public void initData()
	throws Exception
	{
		// The reset comes before the template and database loads, so the list is rebuilt from both
		// sources on each call.
		mBugManager.resetReportList();

		// 1. Read the fr file for defaults.

		readDataFromTemplate(RepFileHelper.getInstance(mBugManager));

		// 2. Load the contents of the DB table. (i.e. subsequent reports)

        	Connection conn = getConnection();
        	// Only report ids are fetched here. Each report is then read by its own loadRep call
        	// with a separate connection.
        	Vector v = mReportTable.multiSelectSingleColumn(conn,
        								"FBT_REPORT_ID",
        								"CONTEXT_ID",
        								new Integer(mBugManager.mContextId));
        	closeConnection(conn);
		for(int c=0; c<v.size(); c++)
		{
			// A report that fails to load is reported and skipped, and the loop continues with the
			// next id.
			try {
				Number obj = (Number) v.elementAt(c);
				long id = obj.longValue();
				ReportStruct rs = loadRep(id);
				mBugManager.addReport(rs);
			} catch(Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	/***************************************************************************
				Load one report by id.
    ***************************************************************************/

	public ReportStruct loadRep(long id)
	throws SelroriaDataAccessException
	{
		Connection conn = null;
		try
		{
			conn = getConnection();
			mReportTable.setConnection(conn);
    	 	Object[] out = mReportTable.select(conn,
    			"FBT_REPORT_ID", new Long(id),
    			"CONTEXT_ID", new Integer(mBugManager.mContextId));

			// Unable to find in DB.  Let's try the fr file.

			if (out == null)
			{
				// When no row matches the id and context, the report file helper supplies the
				// report instead.
				return RepFileHelper.getInstance(mBugManager).loadRep(id);
			}

       	// Index 3 is FBT_REPORT_INFO, by the constructor's column order.
       	String info = getNullableString(out[3]);

			ReportStruct rs = new ReportStruct(mBugManager.mContextId);
			// The file name is derived from the id: id 12 gives "r12.rs".
			rs.mFilename = "r" + id + ".rs";
    		BufferedReader br = new BufferedReader(
    						new StringReader(info));
    		rs.decodeRepInfo(br);
    		// The id is assigned after decoding, so the row id overrides anything the decode step
    		// sets.
    		rs.mReportId = id;
    		return rs;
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
				Store one report for the given report id.
    ***************************************************************************/

	public void storeRep(ReportStruct rs)
	throws SelroriaDataAccessException
	{
		try
		{
			// The id that genericStore returns replaces the report's id, and no cast is needed
			// because mReportId takes the long.
			rs.mReportId = genericStore(
							"FBT_REPORT_ID", mReportTable, rs.mReportId,
							rs.encodeRepInfo(), rs.mReportName,
							"RepCount");
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			// The cause is reported first, then a data access exception naming the report id is
			// thrown.
			throw new SelroriaDataAccessException("Store " + rs.mReportId + ": Report Data Access Exception");
		}
	}

	/***************************************************************************
				Delete one report for the given report id.
    ***************************************************************************/

	public void delete(long id)
	throws Exception
	{
		genericDelete(mReportTable, "FBT_REPORT_ID", id);
	}

    	/***************************************************************************
    			Delete all report data from the DB if any exist.
    		***************************************************************************/

    public void deleteReportData()
    	throws Exception
    {
    	Connection conn = getConnection();
    	// With auto-commit off, all rows for the context are removed in one transaction that the
    	// commit below ends.
    	conn.setAutoCommit(false);
    	setTableConnections(conn);

    	mReportTable.deleteAllData(conn, mContextId);

    	conn.commit();
    	closeConnection(conn);
    }
 }
