/*
 * Stores named configuration blocks as text in the FBT_CFG_DEF table, one row per name and context
 * id, and falls back to the file store of CfgFileHelper when the table has no such row. One helper
 * per context id is kept in a static table, and each helper filters every query by that context
 * id. Each public operation opens its own connection, points mCfgTable at it, and closes it in
 * finally. The server config of context 0 is read only from the file; on store it is written to
 * the file and also to the table with the duplicate flag set.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.CfgFileHelper;
import com.other.ConfigInfo;
import com.other.ExceptionHandler;
import com.other.ICfgStorageHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

public class CfgDatabaseHelper extends DatabaseHelper implements ICfgStorageHelper
{
  /**
   * Maps an Integer context id to the helper for that context and is filled lazily by getInstance.
   */
  private static Hashtable mInstanceTable = new Hashtable();
  public DatabaseAccessMethods mCfgTable;

  private CfgDatabaseHelper(BugManager bm)
  {
    super(bm);
    // Column order fixes the positions in every row array: 0 context id, 1 cfg id, 2 name, 3 info
    // text, 4 duplicate flag. loadCfg reads index 3 and storeCfg fills all five by position.
    String[] userNames = { "CONTEXT_ID",
                           "FBT_CFG_ID",
                           "FBT_CFG_NAME",
                           "FBT_CFG_INFO",
                           "FBT_CFG_DUPLICATE" };


    mCfgTable = new DatabaseAccessMethods("FBT_CFG_DEF",
                                          userNames);
  }

  public static CfgDatabaseHelper getInstance(BugManager bm)
  {
    Integer i = new Integer(bm.mContextId);
    // A helper is built only the first time a context id is seen. Later calls with the same id
    // return the stored helper even if bm is a different object, and initProps runs only after a
    // new helper is registered.
    if (mInstanceTable.get(i) == null)
    {
      CfgDatabaseHelper instance = new CfgDatabaseHelper(bm);
      mInstanceTable.put(i, instance);
      initProps();
    }
    return (CfgDatabaseHelper)mInstanceTable.get(i);
  }

  public void setTableConnections(Connection conn) throws Exception
  {
    mCfgTable.setConnection(conn);
  }

  public void initData() throws Exception
  {
    CfgFileHelper.getInstance(mBugManager).init();
  }

  /**
   * Returns a propery object from the cfg db.
   */
  public Hashtable loadCfg(String name, Hashtable hash) throws SelroriaDataAccessException
  {

    Connection conn = null;

    try
    {
      // For context 0 the server config is taken from the file, so the copy that storeCfg writes
      // to the table for it is never read here.
      if (name.equals(ConfigInfo.SERVER) && mBugManager.mContextId == 0)
      {
        CfgFileHelper cfh = CfgFileHelper.getInstance(mBugManager);
        return (cfh.loadCfg(name, hash));
      }

      conn = getConnection();

      mCfgTable.setConnection(conn);

      // The result is the matching row as an array, or null when no row has this name in this
      // context.
      Object[] out = mCfgTable.select(conn, "FBT_CFG_NAME", name,
                                      "CONTEXT_ID",
                                      new Integer(mBugManager.mContextId));
      if (out != null)
      {
        String info = getNullableString(out[3]);
        if (info != null)
        {
          // Server config loaded into a Properties is parsed in properties format; anything else
          // is decoded line by line into hash. If the info column is null, hash comes back
          // unchanged.
          if (name.equals(ConfigInfo.SERVER) && hash instanceof Properties)
          {
            Properties props = (Properties)hash;
            props.load(new java.io.StringBufferInputStream(info));
            return hash;
          }
          else
          {
            BufferedReader br = new BufferedReader(new StringReader(info));
            ConfigInfo.decodeCfgInfo(br, hash);
          }
        }

        return hash;
      }

      // No record found in cfg table. Look in cfg file.

      try
      {
        // A missing file is not an error: the caller's hash is returned as it was passed in.
        CfgFileHelper cfg = CfgFileHelper.getInstance(mBugManager);
        return (cfg.loadCfg(name, hash));
      }
      catch (FileNotFoundException e)
      {
        return hash;
      }
    }

    catch (SQLException e)
    {
      SQLException sqlException = e;
      // Walks the chain of linked SQL exceptions so each one is logged and handled, not only the
      // first.
      do
      {
        System.err.println("Caught sql exception: " + sqlException.getErrorCode()
                           + ":" + sqlException.getSQLState());
        ExceptionHandler.handleException(sqlException);
        sqlException = sqlException.getNextException();
      }
      while (sqlException != null);
      try
      {
        // The shared connection is dropped and data is marked unavailable before throwing, so
        // callers see an outage rather than an empty config.
        mConnection.close();
      }
      catch (Exception ex2)
      {
        ExceptionHandler.handleException(ex2);
      }
      mConnection = null;
      setDataAvailable(false);
      throw new SelroriaDataAccessException("Cfg Load: Connection Down");
    }

    catch (Exception e)
    {
      ExceptionHandler.handleException(e);
    }
    finally
    {
      DatabaseHelper.closeConnection(conn);
    }

    // Reached only after a non-SQL exception, so null signals failure, which is distinct from a
    // hash returned with no entries added.
    return null;
  }

  /**
   * Stores a propery object in the cfg db.
   */
  public void storeCfg(String name, Hashtable hash, char sep) throws SelroriaDataAccessException
  {
    // Stays 0 for ordinary rows and becomes 1 only when the row mirrors the server config file.
    int duplicate = 0;

    // If storing the Config Server cfg then it must be a Duplicate

    if (name.equals(ConfigInfo.SERVER) && mBugManager.mContextId == 0)
    {
      duplicate = 1;
      CfgFileHelper cfh = CfgFileHelper.getInstance(mBugManager);
      // The file is written before the database transaction starts, so a later database failure
      // still leaves the file updated.
      cfh.storeCfg(name, hash, sep);
    }
    Connection conn = null;

    try
    {
      conn = getConnection();
      // Auto-commit is off so that deleting the old row and inserting the new one become visible
      // together at commit.
      conn.setAutoCommit(false);
      setTableConnections(conn);

      Object[] fieldvalues_in = new Object[mCfgTable.getFieldNames().length];

      //-------- Get Cfg ID

      Object obj = mCfgTable.selectSingleColumn(conn, "FBT_CFG_ID",
                                                "FBT_CFG_NAME", name,
                                                "CONTEXT_ID",
                                                new Integer(mBugManager.mContextId),
                                                false);

      //-------- Set Context Id

      fieldvalues_in[0] = new Integer(mBugManager.mContextId);

      // With no existing row, the new id is one above the current maximum, so a maximum of 7 gives
      // 8. Otherwise the old row is deleted and its id reused, so a name keeps its id across
      // stores.
      if (obj == null)
      {
        int id = mCfgTable.selectMax(conn, "FBT_CFG_ID",
                                     new Integer(mBugManager.mContextId),
                                     null);
        id++;

        //-------- Set Cfg ID

        fieldvalues_in[1] = new Long(id);
      }
      else
      {
        mCfgTable.deleteFieldData(conn, "FBT_CFG_ID", new Long(obj.toString()),
                                  "CONTEXT_ID",
                                  new Integer(mBugManager.mContextId));
        fieldvalues_in[1] = new Long(obj.toString());
      }

      // CFG NAME

      fieldvalues_in[2] = name;

      // The whole hash is flattened into one string using sep as the separator and stored in the
      // info column.
      String buffer = ConfigInfo.getHashBuffer(hash, "" + sep, false);
      fieldvalues_in[3] = buffer;

      // DUPLICATE FLAG

      fieldvalues_in[4] = new Integer(duplicate);

      mCfgTable.insert(conn, mDriver, fieldvalues_in);

      conn.commit();
    }

    catch (SQLException e)
    {
      handleSqlException(e, true, true);
    }

    catch (Exception e)
    {
      ExceptionHandler.handleException(e);
    }
    finally
    {
      DatabaseHelper.closeConnection(conn);
    }
  }

  /**
   * Removes a propery object from the cfg db.
   */
  public boolean deleteCfg(String name) throws Exception
  {
    Connection conn = null;
    try
    {
      conn = getConnection();
      conn.setAutoCommit(false);

      setTableConnections(conn);

      // Removes every row with this name in the current context. It returns true whenever no
      // exception is thrown, and exceptions propagate to the caller.
      mCfgTable.deleteFieldData(conn, "FBT_CFG_NAME", name,
                                "CONTEXT_ID",
                                new Integer(mBugManager.mContextId));
      conn.commit();
    }
    finally
    {
      DatabaseHelper.closeConnection(conn);
    }
    return true;
  }

  public void deleteCfgData() throws Exception
  {
    Connection conn = null;
    try
    {
      conn = getConnection();
      conn.setAutoCommit(false);

      setTableConnections(conn);

      // Clears every row for this helper's context id in one committed transaction.
      mCfgTable.deleteAllData(conn, mContextId);

      conn.commit();
    }
    finally
    {
      DatabaseHelper.closeConnection(conn);
    }
  }

  /**
   * Returns the CFG String for a CFG in the CFG table.
   */
  public String getCfgInfo(String cfgname) throws SelroriaDataAccessException
  {
    // The empty string is returned when no row matches or when a non-SQL exception is reported.
    String info = "";
    Connection conn = null;
    try
    {
      conn = getConnection();

      mCfgTable.setConnection(conn);

      Object[] out = mCfgTable.select(conn, "FBT_CFG_NAME", cfgname,
                                      "CONTEXT_ID",
                                      new Integer(mBugManager.mContextId));
      if (out != null)
        info = getNullableString(out[3]);
    }

    catch (SQLException e)
    {
      handleSqlException(e, true, true);
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException(e);
    }
    finally
    {
      DatabaseHelper.closeConnection(conn);
    }

    return (info);
  }

  /**
   * Sets the CFG String for a CFG in the CFG table.
   */
  public void setCfgInfo(String cfgname, String val) throws SelroriaDataAccessException
  {
    Connection conn = null;
    try
    {
      conn = getConnection();

      setTableConnections(conn);

      // Changes only the info column of the row matched by name and context; the id and duplicate
      // flag stay as they were.
      mCfgTable.update(conn, "FBT_CFG_INFO", val,
                       "FBT_CFG_NAME", cfgname,
                       "CONTEXT_ID", new Integer(mBugManager.mContextId));
      conn.commit();
    }

    catch (SQLException e)
    {
      handleSqlException(e, true, true);
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException(e);
    }
    finally
    {
      DatabaseHelper.closeConnection(conn);
    }
  }
}
