/*
 * Keeps shared JDBC connections for a database-backed store, reopening or recycling them as
 * needed, and offers helpers that convert column values and store or delete rows through a
 * DatabaseAccessMethods table. Settings come from global properties via initProps or from
 * setProps, and all instances share them, the connection slots, the availability flag and the use
 * counter as static state. getConnection is the entry point: under a class-wide lock it asks
 * forceReconnectIfRequired for a live connection, retries on failure, stores the result in its
 * slot and returns it with auto-commit off. init reads settings before asking for a connection,
 * and the store methods commit their own work while a SQL failure closes the main slot and marks
 * data unavailable.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.BugTrack;
import com.other.Context;
import com.other.ContextManager;
import com.other.Debug;
import com.other.ExceptionHandler;
import com.other.FileHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

public class DatabaseHelper
{
  /**
   * Shared by every instance: set true when a connection is opened while it was false, and cleared
   * by any path that calls setDataAvailable(false).
   */
  private static boolean bDataAvailableFlag = false;


  public static String mDriver;
  protected static String mUrl;
  protected static String mUser;
  protected static String mPassword;
  public static boolean mOracleUTF = false;
  /**
   * Counts successful getConnection calls across all slots since the last reconnect;
   * forceReconnectIfRequired compares it with mRecycleCount and resets it to 0 whenever it opens a
   * connection.
   */
  protected static int mConnectionCount = 0;
  /**
   * Zero or less disables recycling; with 100, the call made once the counter has passed 100
   * closes the connection, so 101 calls are served before a fresh one is opened.
   */
  protected static int mRecycleCount = 0;


  public static  Connection mConnection = null;


  /**
   * True only while init runs initData, and reset in a finally block so a failing initData cannot
   * leave it set.
   */
  public boolean mInInit = false;
  protected BugManager mBugManager = null;
  protected int mContextId;
 
  static boolean mOutputDbInfo = false;
  /**
   * Set once the 'trying indefinitely' message has been logged so the retry loop logs it only
   * once; cleared when the loop gives up.
   */
  static boolean mOutputReconnectInfo = false;


  public static Connection mSmallAttConnection = null;
  public static Connection mBigAttConnection = null;
  private static boolean mBigAttConnInUse = false;


  /**
   * Slot indices into CONNECTIONS for getConnection(boolean, int); CONNECTION is also the only
   * slot handleSqlException closes.
   */
  public static int CONNECTION = 0;
  public static int S_CONNECTION = 1;
  public static int B_CONNECTION = 2;


  /**
   * Holds the live connection for each slot; it captures the named fields' values when the class
   * loads, and getConnection writes new connections into this array rather than into the three
   * named fields.
   */
  public static Connection [] CONNECTIONS = {mConnection, mSmallAttConnection, mBigAttConnection };


  /**
   * Binds the helper to the manager's context id, which readDataFromTemplate and the
   * context-scoped store and delete methods use.
   */
  public DatabaseHelper(BugManager bm)
  {
    this();
    mBugManager = bm;
    mContextId = bm.getContextId();
  }


  /**
   * Replaces null settings with empty strings so string calls such as mDriver.indexOf in
   * getSqlDate do not meet null; values already set by another instance are kept.
   */
  public DatabaseHelper()
  {
    if(mDriver == null) mDriver = "";
    if(mUrl == null) mUrl = "";
    if(mUser == null) mUser = "";
    if(mPassword == null) mPassword = "";
  }


  /**
   * Null stays null and anything else becomes its toString text, unlike getNullableString, which
   * maps null to an empty string.
   */
  public String getStringAllowNull(Object obj)
  {
    if(obj != null)
    {
      return obj.toString();
    }

    return null;
  }


  /**
   * Hands the context's file list to the helper with the true flag only when the context has a zip
   * reader and the list is non-empty; otherwise nothing happens.
   */
  public void readDataFromTemplate(FileHelper bfh)
  {
    Context context = ContextManager.getInstance().getContext(mContextId);
    if(context.mZipReader != null)
    {
      String[] fileList = context.getFileList();
      if(fileList != null && fileList.length > 0)
      {
        bfh.processFileList(fileList, true);
      }
    }
  }


  public String getNullableString(Object obj)
  {
    if(obj != null)
    {
      return obj.toString();
    }

    return "";
  }




  /**
   * Closes the main and every slotted connection before installing the new settings, so the next
   * getConnection opens a fresh one with them; close errors are ignored.
   */
  public void setProps(String driver, String url, String user, String password, String recycleCount)
  {
    if(mConnection != null)
    {
      try { if(!mConnection.isClosed()) mConnection.close(); } catch(Exception ex) {}
    }
    mConnection = null;
    for(int i = 0; i < CONNECTIONS.length; i++)
    {
      try { if(CONNECTIONS[i] != null && !CONNECTIONS[i].isClosed()) CONNECTIONS[i].close(); } catch(Exception ex) {}
      CONNECTIONS[i] = null;
    }

    mDriver = driver;
    mUrl = url;
    mUser = user;
    mPassword = password;

    try
    {
      // A null, empty or non-numeric count throws here and falls back to 0, which disables
      // recycling.
      mRecycleCount = (new Integer(recycleCount)).intValue();
    }
    catch(Exception e)
    {
      mRecycleCount = 0;
    }
  }


  /**
   * Uses test mode, in which the first failure is not retried; getConnection's outer handler then
   * logs it, marks data unavailable and returns null, so the hint text is returned instead of
   * metadata.
   */
  public String test() throws Exception
  {
    StringBuffer sb = new StringBuffer("");
    Connection conn = getConnection(true);
    if(conn == null)
    {
      sb.append("View Admin Menu->Exception Log for details...");
      return sb.toString();
    }

    DatabaseMetaData dbm = conn.getMetaData();

    sb.append("OK:\n");
    sb.append("Product Name: " + dbm.getDatabaseProductName() + "\n");
    sb.append("Product Version: " + dbm.getDatabaseProductVersion() + "\n");
    sb.append("Driver: " + dbm.getDriverMajorVersion() + "." + dbm.getDriverMinorVersion() + "\n");
    sb.append("DriverName: " + dbm.getDriverName() + "\n");
    sb.append("DriverVersion: " + dbm.getDriverVersion() + "\n");

    return sb.toString();
  }


  protected Timestamp getSqlDate(Date in, int slotOrId, BugStruct bs)
  {
    if(in == null)
    {
      return null;
    }

    /*
      With a sqlserver driver, very old dates are dropped (or, for
      slot 4, replaced by the current time) instead of being stored.
    */
    if(in.getYear() < -200 && mDriver.indexOf("sqlserver") > 0) // ex: Dec 22, 1699
    {
      // Date.getYear is the year minus 1900, so the -200 limit means years before 1700, and Dec
      // 22, 1699 gives -201; the driver test matches only when 'sqlserver' appears after the first
      // character of the driver name.
      ExceptionHandler.addMessage("\nRemoving invalid date '" + in + "' [slotOrId : " + slotOrId + "] in Issue Id :" + bs.mId + "\n");

      if(slotOrId == 4)
      {
        return new Timestamp((new Date()).getTime());
      }

      return null;
    }

    return new Timestamp(in.getTime());
  }


  public String getDataAccessError()
  {
    return "<B>Data Access Error.  Database connection lost</B><P>";
  }



  /**
   * Tries one getConnection only while data is flagged unavailable; that call sets the flag when
   * it opens a connection, so the result shows whether the attempt worked. Exceptions are logged,
   * not thrown.
   */
  public boolean checkDataConnection()
  {
    try
    {
      if(!isDataAvailable())
      {
         getConnection();
      }
    }
    catch(Exception ignore)
    {
      ExceptionHandler.handleException(ignore);
    }

    return isDataAvailable();
  }



  public boolean isDataAvailable()
  {
    return bDataAvailableFlag;
  }


  /**
   * Clearing the flag also drops the mConnection reference without closing it; connections held in
   * CONNECTIONS are left as they are.
   */
  public void setDataAvailable(boolean value)
  {
    bDataAvailableFlag = value;
    if(bDataAvailableFlag == false)
    {
      System.out.println(this + " Database Connection NOT available");
      mConnection = null;
    }
  }


  /**
   * Empty here; called with the connection used by init and the store and delete methods, and when
   * a connection is opened while data is flagged unavailable, so an override sees each of those
   * connections.
   */
  public void setTableConnections(Connection conn) throws Exception
  {
  }


  /**
   * Returns a usable connection, either the one given or a newly opened one; with recycling on and
   * the counter past the limit it closes the old one first.
   */
  private Connection forceReconnectIfRequired(Connection conn) throws Exception
  {
    if(mRecycleCount > 0)
    {
      if(mConnectionCount > mRecycleCount && conn != null)
      {
        mConnectionCount = 0;
        Debug.println("CLOSING!");
        if(!conn.isClosed()) conn.close();
        conn = null;
      }
    }

    boolean valid = false;

    if(conn != null)
    {
      // isValid waits at most 5 seconds; a driver too old to implement it throws
      // AbstractMethodError, and any error leaves valid false so the connection is replaced.
      for(int i = 0; i < 1; i++)
      {
        try
        {
          valid = conn.isValid(5);
        }
        catch(AbstractMethodError ame)
        {
        }
        catch(Exception ex)
        {
        }
      }
    }

    if(conn == null || conn.isClosed() || valid == false)
    {
      mConnectionCount = 0;

      /* reset connection */
      if(conn != null)
      {
        Debug.println("mConnection CLOSED! - Trying to reconnect...");
        try { if(!conn.isClosed()) conn.close(); } catch(Exception ex) {}
      }

      Debug.println("Getting a new connection for helper: "+getClass().getName());
      // Loads the driver class named in the settings before DriverManager is asked for the URL;
      // user and password go in as connection properties.
      Class.forName(mDriver);
      Properties properties = new Properties();
      properties.put("user", mUser);
      properties.put("password", mPassword);
      // Only the presence of RetainV9LongBindBehavior in global properties matters, not its value;
      // it passes the matching Oracle driver property through.
      if(ContextManager.getGlobalProperties(0).get("RetainV9LongBindBehavior") != null)
      {
        properties.put("oracle.jdbc.RetainV9LongBindBehavior", "true");
      }


      conn = DriverManager.getConnection(mUrl, properties);

      // Only a connection opened while data is flagged unavailable runs the table hook and sets
      // the flag, so later reconnects while available skip both.
      if(isDataAvailable() == false)
      {
        setTableConnections(conn);

        if(mInInit == false)
        {
        }
        setDataAvailable(true);
      }
    }

    return conn;
  }


  private Connection getConnectionById(int id)
  {
    return CONNECTIONS[id];
  }


  private Connection setConnectionById(int id, Connection conn)
  {
    CONNECTIONS[id] = conn;
    return conn;
  }


  public Connection getConnection() throws Exception
  {
    return getConnection(false, CONNECTION);
  }


  public Connection getSmallAttConnection() throws Exception
  {
    return getConnection(false, S_CONNECTION);
  }


  /**
   * Only one caller may hold the big-attachment connection at a time, and other callers get null.
   * The flag is set before connecting and cleared again when no connection is returned, so every
   * non-null result must be paired with releaseBigAttConnection.
   */
  public synchronized Connection getBigAttConnection() throws Exception
  {
    if(mBigAttConnInUse)
    {
      return null;
    }

    mBigAttConnInUse = true;
    Connection conn = getConnection(false, B_CONNECTION);
    if(conn == null) mBigAttConnInUse = false;
    return conn;
  }


  public synchronized void releaseBigAttConnection()
  {
    mBigAttConnInUse = false;
  }


  public Connection getConnection(boolean testMode) throws Exception
  {
    return getConnection(testMode, CONNECTION);
  }


  /*
      Returns the connection stored under connId, reconnecting if needed.
      Gives up after 3 retries unless this is a CfgDatabaseHelper.
  */
  public Connection getConnection(boolean testMode, int connId) throws Exception
  {
    // The class-wide lock serializes every fetch across all helpers and slots, since they share
    // the static counter and slot array.
    synchronized(DatabaseHelper.class)
    {
    Debug.println("getConnection: " + testMode);
    Exception lastException = null;
    Connection conn = getConnectionById(connId);

    try
    {
      int reconnectCount = 0;
      boolean forceIndefiniteRetry = false;

      // Matches on the runtime class name, so any class whose name contains that text retries
      // without limit.
      if(this.getClass().getName().indexOf("CfgDatabaseHelper") >= 0)
      {
        forceIndefiniteRetry = true;
      }

      while(true)
      {
        try
        {
          Debug.println("forceReconnect... ");
          conn = forceReconnectIfRequired(conn);

          Debug.println("setAuto... ");

          /* throws exception for connection and all other properties */
          conn.setAutoCommit(true);
          Debug.println("setAuto(1)");
          // Auto-commit is left off, so callers must commit; the store and delete methods do so.
          conn.setAutoCommit(false);

          Debug.println("setAuto... passed... " + mConnectionCount);
          mConnectionCount++;
          return setConnectionById(connId, conn);
        }
        catch(Exception ex)
        {
          Debug.println("caughtException: ");
          // In test mode the failure skips logging and retrying and goes straight to the outer
          // handler.
          if(testMode == true)
          {
            throw ex;
          }
          lastException = ex;

          if(ex instanceof SQLException)
          {
            // Both branches log the SQLException chain and close the CONNECTION slot without
            // throwing.
            if(reconnectCount == 0)
            {
              handleSqlException((SQLException)ex, false, false);
            }
            else
            {
              handleSqlException((SQLException)ex, false);
            }
          }
          else
          {
            ExceptionHandler.handleException(ex);
          }

          try
          {
            Debug.println("sleeping...");

            if(reconnectCount > 3 && mOutputReconnectInfo == false)
            {
              ExceptionHandler.addMessage("Problems connecting to DB on startup... Trying indefinitely... retry: " + reconnectCount);
              mOutputReconnectInfo = true;
            }

            // Back-off grows with the attempt number: 0 ms after the first failure, then 2000 and
            // 4000 ms, and 6000 ms from the fourth on.
            Thread.sleep(Math.min(6000, 2000 * reconnectCount));
            Debug.println("forceAgain...");
            // Any exception from this second attempt only replaces lastException.
            forceReconnectIfRequired(conn);
          }
          catch(Exception ex2)
          {
            lastException = ex2;
          }
        }

        reconnectCount++;
        Debug.println("reconnectionCount: " + reconnectCount + " " + mInInit);

        // Without indefinite retry, three failed passes end the loop: with no connection the last
        // exception goes to the outer handler, otherwise whatever conn holds is stored and
        // returned.
        if(!forceIndefiniteRetry && reconnectCount >= 3)
        {
          if(conn == null && lastException != null)
          {
            throw lastException;
          }

          mOutputReconnectInfo = false;
          return setConnectionById(connId, conn);
        }
      }
    }
    catch(Exception e)
    {
      // setDataAvailable(false) nulls mConnection, so this returns null.
      setDataAvailable(false);
      ExceptionHandler.handleException(e);
      return mConnection;
    }
    }
  }


  /**
   * Both SQL types extend java.util.Date, so they are tested before the plain Date branch and
   * copied into a new Date at the same millisecond; a plain Date is returned as the same object,
   * and other types give null.
   */
  protected Date getUtilDate(Object obj)
  {
    if(obj == null)
    {
      return null;
    }

    if(obj instanceof java.sql.Date)
    {
      java.sql.Date src = (java.sql.Date)obj;

      Date ret = new Date();
      ret.setTime(src.getTime());

      return ret;
    }
    else if(obj instanceof Timestamp)
    {
      Timestamp src = (Timestamp)obj;

      Date ret = new Date();
      ret.setTime(src.getTime());

      return ret;
    }
    else if(obj instanceof Date)
    {
      return (Date)obj;
    }

    return null;
  }


  /**
   * Only Number values convert; any other type, such as the String "5", yields null here and 0.0
   * in getDouble.
   */
  protected Double getDoubleAllowNull(Object obj)
  {
    if(obj != null && obj instanceof Number)
    {
      Number n = (Number)obj;
      return new Double(n.doubleValue());
    }

    return null;
  }


  protected double getDouble(Object obj)
  {
    if(obj != null && obj instanceof Number)
    {
      Number n = (Number)obj;
      return n.doubleValue();
    }

    return 0.0;
  }


  /**
   * intValue narrows without a check: a Long of 3000000000 wraps to -1294967296 and a Double of
   * 2.9 becomes 2.
   */
  protected Integer getIntegerAllowNull(Object obj)
  {
    if(obj != null && obj instanceof Number)
    {
      Number n = (Number)obj;
      return new Integer(n.intValue());
    }

    return null;
  }


  protected int getInt(Object obj)
  {
    if(obj != null && obj instanceof Number)
    {
      Number n = (Number)obj;
      return n.intValue();
    }

    return 0;
  }


  protected Long getLongAllowNull(Object obj)
  {
    if(obj != null && obj instanceof Number)
    {
      Number n = (Number)obj;
      return new Long(n.longValue());
    }

    return null;
  }


  protected long getLong(Object obj)
  {
    if(obj != null && obj instanceof Number)
    {
      Number n = (Number)obj;
      return n.longValue();
    }

    return 0;
  }


  /**
   * Reads settings from global property set 0, where a missing key sets its field to null over the
   * constructor's empty string; logs them once per class load and changes nothing if the
   * properties are not loaded yet.
   */
  public static void initProps()
  {
    Properties props = ContextManager.getGlobalProperties(0);
    if(props != null)
    {
      mDriver = (String)props.get("dbDriver");
      mUrl = (String)props.get("dbUrl");
      mUser = (String)props.get("dbUser");
      mPassword = (String)props.get("dbPassword");
      mOracleUTF = (props.get("dbOracleUTF") != null);

      if(mOutputDbInfo == false)
      {
        Properties p = System.getProperties();

        ExceptionHandler.addMessage("\nFIT version: " + BugTrack.mVersion + "\nDB Driver: " + mDriver + "\nClasspath: " + p.getProperty("java.class.path") + "\nDB Url: " + mUrl + "\nDB User: " + mUser);
        mOutputDbInfo = true;
      }

      // A missing dbRecycleCount keeps the current count; an empty one quietly becomes 0, while
      // other unparsable text is logged and also becomes 0.
      if(props.get("dbRecycleCount") != null)
      {
        try
        {
          mRecycleCount = Integer.parseInt(props.get("dbRecycleCount").toString());
        }
        catch(Exception ex)
        {
          if(!props.get("dbRecycleCount").toString().equals(""))
          {
            ExceptionHandler.handleException(ex);
          }
          mRecycleCount = 0;
        }
      }
    }
    else
    {
      System.out.println("too early for props for database");
    }
  }



  public void initData() throws Exception
  {
  }


  /**
   * Settings are loaded before the connection is opened, and initData runs only when a connection
   * came back; failures mark data unavailable and are logged, not thrown.
   */
  public void init() throws IOException
  {
    try
    {
      initProps();

      Connection conn = getConnection();
      if(conn != null)
      {
        setTableConnections(conn);
        try
        {
          mInInit = true;
          initData();
        }
        finally
        {
          mInInit = false;
        }
      }
    }
    catch(Exception e)
    {
      setDataAvailable(false);
      ExceptionHandler.handleException(e);
    }
  }


  public void handleSqlException(SQLException sqlException) throws SelroriaDataAccessException
  {
    handleSqlException(sqlException, true);
  }


  public void handleSqlException(SQLException sqlException, boolean throwNewException) throws SelroriaDataAccessException
  {
    handleSqlException(sqlException, throwNewException, false);
  }


  /**
   * Logs each exception along the getNextException chain, then closes and clears only the
   * CONNECTION slot; with throwNewException it also marks data unavailable and throws, so the
   * caller's following code does not run.
   */
  public void handleSqlException(SQLException sqlException, boolean throwNewException, boolean logFlag) throws SelroriaDataAccessException
  {
    do
    {
      System.err.println("Caught sql exception: " + sqlException.getErrorCode() + ":" + sqlException.getSQLState());

      ExceptionHandler.handleException(sqlException);

      sqlException = sqlException.getNextException();
    }
    while(sqlException != null);

    try { if(CONNECTIONS[CONNECTION] != null && !CONNECTIONS[CONNECTION].isClosed()) CONNECTIONS[CONNECTION].close(); } catch(Exception ex2) { ExceptionHandler.handleException(ex2); }
    CONNECTIONS[CONNECTION] = null;

    if(throwNewException)
    {
      setDataAvailable(false);
      setDataAvailable(false);
      throw new SelroriaDataAccessException("Attachment Load: Connection Down");
    }
  }



  /**
   * Upsert without a context column in one commit: a negative id takes the table's highest id plus
   * one, while an existing row with the given id is deleted before reinsertion. With a max of 41
   * and id -1, the row is stored as 42 and 42 is returned.
   */
  public long genericStoreNoContext(String idCol, DatabaseAccessMethods table, long id, String buffer, Object name) throws SelroriaDataAccessException
  {
    Connection conn = null;
    try
    {
      conn = getConnection();
      conn.setAutoCommit(false);
      setTableConnections(conn);

      int archived = 0;

      if(id < 0)
      {
        id = table.selectMax(idCol, null, null) + 1;
      }
      else
      {
        Object [] out = table.select(idCol, new Long(id));

        if(out != null)
        {
          table.deleteFieldData(idCol, new Long(id), null, null);
        }
      }

      // Layout depends on table width: two fields get [id, buffer]; wider tables get [id, name,
      // buffer] with any further fields left null.
      Object [] fieldvalues_in = new Object[table.getFieldNames().length];

      fieldvalues_in[0] = new Long(id);

      if(fieldvalues_in.length == 2)
      {
        fieldvalues_in[1] = buffer;
      }
      else
      {
        fieldvalues_in[1] = name;
        fieldvalues_in[2] = buffer;
      }

      table.insert(mDriver, fieldvalues_in);

      conn.commit();
    }
    catch(SQLException sqlException)
    {
      // A SQL error closes the main connection and rethrows as SelroriaDataAccessException. Other
      // errors are logged and rethrown as SelroriaDataAccessException.
      try { if(conn != null) conn.rollback(); } catch(Exception ex2) {}
      handleSqlException(sqlException);
    }
    catch(Exception ex)
    {
      ExceptionHandler.handleException(ex);
      try { if(conn != null) conn.rollback(); } catch(Exception ex2) {}
      throw new SelroriaDataAccessException("Generic Store: " + ex);
    }

    return id;
  }


  public void setGenericId(String countFile, long id) throws IOException
  {
    System.out.println("WARNING getGenericIdNoIncrement: This has not been setup yet.   Not needed as of yet");
    return;
  }


  public long getGenericIdNoIncrement(String countFile) throws IOException
  {
    System.out.println("WARNING getGenericIdNoIncrement: This has not been setup yet.   Not needed as of yet");
    return -99;
  }


  /**
   * Same upsert as genericStoreNoContext but scoped to this helper's context: the max lookup gets
   * the context id and countFile and the delete is limited to CONTEXT_ID, while the existence
   * check uses the id alone.
   */
  public long genericStore(String idCol, DatabaseAccessMethods table, long id, String buffer, Object name, String countFile) throws SelroriaDataAccessException
  {
    Connection conn = null;
    try
    {
      conn = getConnection();
      conn.setAutoCommit(false);
      setTableConnections(conn);

      int archived = 0;
      Integer contextId = new Integer(mContextId);

      if(id < 0)
      {
        id = table.selectMax(idCol, contextId, countFile) + 1;
      }
      else
      {
        Object [] out = table.select(idCol, new Long(id));

        if(out != null)
        {
          table.deleteFieldData(idCol, new Long(id), "CONTEXT_ID", contextId);
        }
      }

      // Context id comes first: three fields give [context, id, buffer], wider tables [context,
      // id, name, buffer] with the rest null.
      Object [] fieldvalues_in = new Object[table.getFieldNames().length];

      fieldvalues_in[0] = contextId;
      fieldvalues_in[1] = new Long(id);

      if(fieldvalues_in.length == 3)
      {
        fieldvalues_in[2] = buffer;
      }
      else
      {
        fieldvalues_in[2] = name;
        fieldvalues_in[3] = buffer;
      }

      table.insert(mDriver, fieldvalues_in);

      conn.commit();
    }
    catch(SQLException sqlException)
    {
      // Rollback runs first because handleSqlException closes this same main-slot connection and
      // then throws.
      try { if(conn != null) conn.rollback(); } catch(Exception ex2) {}
      handleSqlException(sqlException);
    }
    catch(Exception ex)
    {
      ExceptionHandler.handleException(ex);
      try { if(conn != null) conn.rollback(); } catch(Exception ex2) {}
      throw new SelroriaDataAccessException("Generic Store: " + ex);
    }

    return id;
  }


  /**
   * Deletes rows in this context whose col equals id and commits; errors are not caught, so
   * nothing is rolled back here and the exception reaches the caller.
   */
  public void genericDelete(DatabaseAccessMethods table, String col, long id) throws Exception
  {
    Connection conn = getConnection();
    conn.setAutoCommit(false);
    setTableConnections(conn);

    table.deleteFieldData(col, new Long(id), "CONTEXT_ID", new Integer(mContextId));

    conn.commit();
  }
}
