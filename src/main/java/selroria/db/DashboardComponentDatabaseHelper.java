/*
 * Persists dashboard components as encoded text in FBT_DASHBOARD_COMPONENT, keyed only by id with
 * no context column, and rebuilds them into DashboardManager at startup. One static instance,
 * built with the BugManager of context 0, serves every caller. initData clears the manager, loads
 * template data, then reads every row and turns each into a component through loadComponent. The
 * first line of the stored text names the component class, which is instantiated by reflection and
 * decodes the remaining lines itself. Ids missing from the table are looked up through
 * DashboardComponentFileHelper.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ContextManager;
import com.other.DashboardComponent;
import com.other.DashboardComponentFileHelper;
import com.other.DashboardManager;
import com.other.ExceptionHandler;
import com.other.IDashboardComponentStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

public class DashboardComponentDatabaseHelper extends DatabaseHelper implements IDashboardComponentStorageHelper
{
  private static DashboardComponentDatabaseHelper mInstance = null;
  public DatabaseAccessMethods mDashboardComponentTable;

  private DashboardComponentDatabaseHelper()
  {
    super(ContextManager.getBugManager(0));
    // Row positions: 0 is the component id and 1 is the encoded info text read by loadComponent.
    String[] rsNames = 
    { 
      "FBT_DASHBOARD_COMPONENT_ID",
      "FBT_COMPONENT_INFO",
    };
    mDashboardComponentTable = new DatabaseAccessMethods("FBT_DASHBOARD_COMPONENT", rsNames);    
  }

  public static DashboardComponentDatabaseHelper getInstance(BugManager bm)
  {
    if (mInstance == null)
    {
      // The bm argument is ignored; the instance always uses context 0's BugManager.
      mInstance = new DashboardComponentDatabaseHelper();
      initProps();
    }

    return mInstance;
  }
  
  public void setTableConnections(Connection conn) throws Exception
  {
    mDashboardComponentTable.setConnection(conn);
  }
    
  /**
   * This method fills in the cache with data from the template and/or the 
   * Saved data. If you want to allow component components to override
   * how the init works for this component just override this method.
   */
  public void initData() throws Exception
  {
    //--------- Reset dashboard components
    
    DashboardManager.getInstance().resetDashboardComponents();
    
    // LOAD DATA FROM TEMPLATE, IF NECESSARY

    readDataFromTemplate(DashboardComponentFileHelper.getInstance(mBugManager));
    
    // LOAD FROM DATABASE
    
    if (ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null)
      ExceptionHandler.addMessage("Initializing Dashboard");
    
    Connection conn = null;
    
    try
    {
      conn = getConnection();
      
      // Reads every row in the table regardless of context, since this table has no context
      // column.
      Vector v = mDashboardComponentTable.multiSelectAll(conn);
           
      for (int c = 0; c < v.size(); c++)
      {
        // Each row has its own try, so a row that fails to load is reported and skipped while the
        // rest still load.
        try
        {
          Object[] out = (Object[])v.get(c);

          long id = ((Number)out[0]).longValue();
          
          // Passing the row already read avoids a second select for the same id.
          DashboardComponent dc = loadComponent(id, out);
          
          if (dc != null)
            DashboardManager.getInstance().addDashboardComponent(dc);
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
  
  public DashboardComponent loadComponent(long id) throws SelroriaDataAccessException
  {
    return loadComponent(id, null);
  }
  
  /**
   * out is a row already fetched, or null to select it by id here.
   */
  public DashboardComponent loadComponent(long id, Object[] out) throws SelroriaDataAccessException
  {
    Connection conn = null;
  
    try
    {
      conn = getConnection();

      mDashboardComponentTable.setConnection(conn);
      
      if (out == null)
        out = mDashboardComponentTable.select(conn, "FBT_DASHBOARD_COMPONENT_ID", new Long(id));
      
      //------- If we're not in DB try the file helper

      if (out == null)
        return DashboardComponentFileHelper.getInstance(mBugManager).loadComponent(id);
        
      String info = getNullableString(out[1]);

      // The stored text is the class name on its first line followed by the component's own
      // encoded fields. The class must be loadable and have a public no-argument constructor for
      // newInstance.
      BufferedReader br = new BufferedReader(new StringReader(info));
      
      // DECODE CLASS NAME
      
      String className = br.readLine();
        
      // CREATE COMPONENT
        
      Class clz = Class.forName(className);
           
      DashboardComponent dc = (DashboardComponent)clz.newInstance();
      dc.mId = id;
    
      dc.decodeInfo(br);
    
      br.close();

      // A component whose context id is not a valid context is reported and null is returned, so
      // initData does not add it.
      if (dc != null && ContextManager.getInstance().isContextValid(dc.mContextId))
      {
        return dc;
      }
      else
      {
        ExceptionHandler.addMessage("Problem with Dashboard Component: C:" + dc.mContextId + " dc:" + dc.mId);
        return null;
      }
    }

    catch (SQLException e)
    {
      // Failures are handled here and turned into a null result instead of propagating.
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
  
  public void storeComponent(DashboardComponent dc) throws SelroriaDataAccessException
  {
    try
    {
      // The result of genericStoreNoContext replaces dc.mId. Null is passed as the last value,
      // where the dashboard helper passes a login id.
      dc.mId = genericStoreNoContext("FBT_DASHBOARD_COMPONENT_ID", mDashboardComponentTable, dc.mId, dc.encodeInfo(), null);
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException(e);
      // Any failure is reported, then rethrown as a data access exception that names the component
      // id.
      throw new SelroriaDataAccessException("Store " + dc.mId + ": DashboardComponent Data Access Exception");
    }
  }
  
  public void delete(long id) throws Exception
  {
    genericDelete(mDashboardComponentTable, "FBT_DASHBOARD_COMPONENT_ID", id);
  }  
    
  /**
   * Deletes all Dashboard Component data.
   */
  public void deleteComponentData() throws Exception
  {
    Connection conn = null;

    try
    {
      conn = getConnection();                 
      conn.setAutoCommit(false);                  
      
      setTableConnections(conn);
      
      // Empties the whole table across all contexts, committed as one transaction.
      mDashboardComponentTable.deleteAllDataNoContext(conn);
      
      conn.commit();
    }
  
    finally
    {
      DatabaseHelper.closeConnection(conn);
    }
  }
  
}
