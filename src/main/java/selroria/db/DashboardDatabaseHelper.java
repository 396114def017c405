/*
 * Persists user dashboards as encoded text in FBT_DASHBOARD, one row per dashboard id with the
 * owner's login id alongside, and reloads them into DashboardManager at startup. One static
 * instance, built with the BugManager of context 0, serves every caller. initData clears the
 * manager, loads template data, then feeds each table row through loadDashboard. loadDashboard
 * decodes the info column into a new DashboardStruct and falls back to DashboardFileHelper for ids
 * the table lacks.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ContextManager;
import com.other.DashboardFileHelper;
import com.other.DashboardManager;
import com.other.DashboardStruct;
import com.other.ExceptionHandler;
import com.other.IDashboardStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

public class DashboardDatabaseHelper extends DatabaseHelper implements IDashboardStorageHelper
{
  private static DashboardDatabaseHelper mInstance = null;
  public DatabaseAccessMethods mDashboardTable;

  private DashboardDatabaseHelper()
  {
    super(ContextManager.getBugManager(0));
    // Row positions: 0 is the dashboard id, 1 the login id, and 2 the encoded info that
    // loadDashboard decodes.
    String[] rsNames = 
    { 
      "FBT_DASHBOARD_ID",
      "FBT_LOGINID",
      "FBT_DASHBOARD_INFO",
    };
    mDashboardTable = new DatabaseAccessMethods("FBT_DASHBOARD", rsNames);    
  }

  public static DashboardDatabaseHelper getInstance(BugManager bm)
  {
    if (mInstance == null)
    {
      // The bm argument is ignored; the instance always uses context 0's BugManager.
      mInstance = new DashboardDatabaseHelper();
      initProps();
    }

    return mInstance;
  }
  
  public void setTableConnections(Connection conn) throws Exception
  {
    mDashboardTable.setConnection(conn);
  }
    
  /**
   * This method fills in the cache with data from the template and/or the 
   * Saved data. If you want to allow component components to override
   * how the init works for this component just override this method.
   */
  public void initData() throws Exception
  {
    //--------- Reset dashboards
    
    DashboardManager.getInstance().resetDashboards();
    
    // LOAD DATA FROM TEMPLATE, IF NECESSARY

    readDataFromTemplate(DashboardFileHelper.getInstance(mBugManager));
    
    // LOAD FROM DATABASE
    
    Connection conn = null;
    
    try
    {
      conn = getConnection();
      
      Vector v = mDashboardTable.multiSelectAll(conn);
           
      for (int c = 0; c < v.size(); c++)
      {
        // Each row has its own try, so one undecodable dashboard is reported and the loop
        // continues with the next row.
        try
        {
          Object[] out = (Object[])v.get(c);

          long id = ((Number)out[0]).longValue();
          
          // Passing the row already read avoids a second select for the same id.
          DashboardStruct ds = loadDashboard(id, out);
          
          DashboardManager.getInstance().addDashboard(ds);
        }
        catch (Exception e)
        {
          ExceptionHandler.handleException(e);
        }
      }
    }
  
    finally
    {
      DatabaseHelper.closeConnection(conn);
    }
  }
  
  public DashboardStruct loadDashboard(long id) throws SelroriaDataAccessException
  {
    return loadDashboard(id, null);
  }
  
  public DashboardStruct loadDashboard(long id, Object[] out) throws SelroriaDataAccessException
  {
    Connection conn = null;
  
    try
    {
      conn = getConnection();

      mDashboardTable.setConnection(conn);
      
      // A row is selected by id only when the caller did not supply one.
      if (out == null)
        out = mDashboardTable.select(conn, "FBT_DASHBOARD_ID", new Long(id));
      
      //------- If we're not in DB try the file helper

      if (out == null)
        return DashboardFileHelper.getInstance(mBugManager).loadDashboard(id);
        
      String info = getNullableString(out[2]);

      DashboardStruct ds = new DashboardStruct();

      BufferedReader br = new BufferedReader(new StringReader(info));
      
      ds.decodeInfo(br);

      // The id is assigned after decoding, so the row key is the id the struct ends up with.
      ds.mId = id;
      
      return ds;
    }

    catch (SQLException e)
    {
      // SQL and other failures both end in a null result rather than an exception.
      handleSqlException(e);
      return null;
    }
      
    catch (Exception e)
    {
      ExceptionHandler.handleException(e);
      return null;
    }
    
    finally
    { 
      DatabaseHelper.closeConnection(conn);
    }  
  }
  
  public void storeDashboard(DashboardStruct ds) throws SelroriaDataAccessException
  {
    try
    {
      // ds.mLoginId is passed as the extra value, where the component helper passes null. The
      // returned id replaces ds.mId.
      ds.mId = genericStoreNoContext("FBT_DASHBOARD_ID", mDashboardTable, ds.mId, ds.encodeInfo(), ds.mLoginId);
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException(e);
      // Any failure is reported, then rethrown as a data access exception that names the dashboard
      // id.
      throw new SelroriaDataAccessException("Store " + ds.mId + ": Dashboard Data Access Exception");
    }
  }
  
  public void delete(long id) throws Exception
  {
    genericDelete(mDashboardTable, "FBT_DASHBOARD_ID", id);
  }  
    
  /**
   * Deletes all Dashboard data.
   */
  public void deleteDashboardData() throws Exception
  {
    Connection conn = null;

    try
    {
      conn = getConnection();                 
      conn.setAutoCommit(false);                  
      
      setTableConnections(conn);
      
      // Empties the whole dashboard table for every user and context in one committed transaction.
      mDashboardTable.deleteAllDataNoContext(conn);
      
      conn.commit();
    }
  
    finally
    {
      DatabaseHelper.closeConnection(conn);
    }
  }
  
}
