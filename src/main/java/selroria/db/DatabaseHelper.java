/*
 * Manages JDBC access for the application. It keeps the database settings in static fields shared
 * by every helper. It hands out connections either from a HikariCP pool or from three cached
 * driver connections, and it offers value conversion plus generic store and delete helpers. The
 * pool is used unless the global property disableHikari is set; then getConnection takes a pooled
 * connection and records the calling class and method in mOpenConnections, and closeConnection
 * called from that same method undoes the count. Without the pool, getConnection(boolean, int)
 * reuses the connection cached in CONNECTIONS, reopening it through forceReconnectIfRequired and
 * retrying on failure. Settings come from initProps or setProps, and init builds the pool, runs
 * the subclass hooks setTableConnections and initData, then closes its connection.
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
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Class which contains helper methods for dealing with the database.
 */
public class DatabaseHelper
{
  /**
   * flag if data is available.
   */
  private static boolean bDataAvailableFlag = false;
  /**
   * static database params.
   */
  public static String mDriver;
  /**
   * Settings are static, so every helper instance reads and overwrites the same values; initProps
   * and setProps fill them.
   */
  protected static String mUrl;
  protected static String mUser;
  protected static String mPassword;
  public static boolean mOracleUTF = false;
  /**
   * Counts successful getConnection(boolean, int) calls since the last reconnect;
   * forceReconnectIfRequired compares it with mRecycleCount.
   */
  protected static int mConnectionCount = 0;
  /**
   * When above zero, a cached connection is closed and reopened once mConnectionCount exceeds it;
   * zero disables recycling.
   */
  protected static int mRecycleCount = 0;
  /**
   * Cleared to null whenever setDataAvailable(false) runs, and returned by getConnection(boolean,
   * int) when that method gives up.
   */
  public static Connection mConnection = null;
  /**
   * True only while init runs initData, so subclasses can tell start-up loading from later calls.
   */
  public boolean mInInit = false;
  protected BugManager mBugManager = null;
  /**
   * Copied from the BugManager and used to look up the Context and to fill the CONTEXT_ID column
   * in generic stores.
   */
  protected int mContextId;

  /**
   * Ensures initProps logs the driver, classpath, url and user only once per JVM.
   */
  static boolean mOutputDbInfo = false;
  /**
   * Ensures the "trying indefinitely" retry message is logged once per failure streak; cleared
   * when a limited retry loop gives up.
   */
  static boolean mOutputReconnectInfo = false;

  public static Connection mSmallAttConnection = null;
  public static Connection mBigAttConnection = null;
  /**
   * Guarded by the synchronized get and release methods so only one caller holds the big
   * attachment connection at a time.
   */
  private static boolean mBigAttConnInUse = false;

  /**
   * Indexes into CONNECTIONS for the main, small attachment and big attachment connections.
   */
  public static int CONNECTION = 0;
  public static int S_CONNECTION = 1;
  public static int B_CONNECTION = 2;

  /**
   * The array holds the field values at class load, so its slots are separate from mConnection and
   * the two attachment fields; writing one does not change the other.
   */
  public static Connection[] CONNECTIONS =
  {
      mConnection, mSmallAttConnection, mBigAttConnection
  };

  /**
   * Maps "class-method" of each caller to the number of pooled connections it has open; a key is
   * removed when its count returns to zero.
   */
  public static Hashtable mOpenConnections = new Hashtable();
  public static int mCloseConnectCount = 0;

  /**
   * Runs the no-arg constructor first, so building a helper this way also blanks the shared
   * settings.
   */
  public DatabaseHelper( BugManager bm )
  {
    this();
    mBugManager = bm;
    mContextId = bm.getContextId();
  }

  /**
   * The settings are static, so constructing any helper clears the driver, url, user and password
   * for all helpers until initProps or setProps runs again.
   */
  public DatabaseHelper()
  {
    mDriver = "";
    mUrl = "";
    mUser = "";
    mPassword = "";
  }

  /**
   * Returns null for null input, unlike getNullableString, which returns an empty string.
   */
  public String getStringAllowNull( Object obj )
  {
    if ( obj != null )
    {
      return obj.toString();
    }
    return null;
  }

  /**
   * Does nothing unless the context has a zip reader and a non-empty file list; the files are then
   * handed to the FileHelper with the flag set to true.
   */
  public void readDataFromTemplate( FileHelper bfh )
  {
    Context context = ContextManager.getInstance().getContext( mContextId );
    if ( context.mZipReader != null )
    {
      String[] fileList = context.getFileList();
      if ( fileList != null && fileList.length > 0 )
      {
        bfh.processFileList( fileList, true );
      }
    }
  }

  public String getNullableString( Object obj )
  {
    if ( obj != null )
    {
      return obj.toString();
    }
    else
    {
      return "";
    }
  }

  /**
   * Closes the main connection and every cached slot before storing the new settings, so no
   * connection made with the old ones is reused.
   */
  public void setProps( String driver, String url, String user, String password, String recycleCount )
  {
    if ( mConnection != null )
    {
      try
      {
        if ( !mConnection.isClosed() )
        {
          mConnection.close();
        }
      }
      catch ( Exception e )
      {
      }
    }
    mConnection = null;
    for ( int i = 0; i < CONNECTIONS.length; i++ )
    {
      try
      {
        if ( CONNECTIONS[i] != null && !CONNECTIONS[i].isClosed() )
        {
          CONNECTIONS[i].close();
        }
      }
      catch ( Exception e )
      {
      }
      CONNECTIONS[i] = null;
    }
    // new settings: the pool is built again from them on the next connection
    if ( mHikariDs != null )
    {
      // getHikariConnection sees mHikariInitComplete false and rebuilds the pool from the new url,
      // user and password.
      mHikariDs.close();
    }
    mHikariInitComplete = false;
    mDriver = driver;
    mUrl = url;
    mUser = user;
    mPassword = password;
    try
    {
      // A null or non-numeric recycleCount falls into the catch and becomes 0, which turns
      // recycling off.
      mRecycleCount = new Integer( recycleCount ).intValue();
    }
    catch ( Exception e )
    {
      mRecycleCount = 0;
    }
  }

  /**
   * Returns a text report of database and driver metadata; test mode makes getConnection throw the
   * first failure instead of retrying.
   */
  public String test() throws Exception
  {
    StringBuffer sb = new StringBuffer( "" );
    Connection conn = null;
    // The global disableHikari property switches this and every later connection request to the
    // cached driver connections.
    if ( ContextManager.getGlobalProperties( 0 ).get( "disableHikari" ) != null )
    {
      mEnableHikari = false;
    }
    try
    {
      conn = getConnection( true );
      if ( conn == null )
      {
        sb.append( "View Admin Menu->Exception Log for details..." );
        return sb.toString();
      }

      DatabaseMetaData dbm = conn.getMetaData();
      sb.append( "OK:\n" );
      sb.append( "Product Name: " + dbm.getDatabaseProductName() + "\n" );
      sb.append( "Product Version: " + dbm.getDatabaseProductVersion() + "\n" );
      sb.append( "Driver: " + dbm.getDriverMajorVersion() + "." + dbm.getDriverMinorVersion() + "\n" );
      sb.append( "DriverName: " + dbm.getDriverName() + "\n" );
      sb.append( "DriverVersion: " + dbm.getDriverVersion() + "\n" );
    }
    finally
    {
      if ( conn != null )
      {
        conn.close();
      }
    }
    return sb.toString();
  }

  /**
   * Converts a date for storage; getYear counts from 1900, so a value below -200 means a year
   * before 1700, e.g. 1650 gives -250.
   */
  protected Timestamp getSqlDate( Date in, int slotOrId, BugStruct bs )
  {
    //dates before 1700 are dropped for sql server.
    if ( in == null )
    {
      return null;
    }
    // indexOf must be above 0, so the driver class name has to contain "sqlserver" after its first
    // character.
    if ( in.getYear() < -200 && mDriver.indexOf( "sqlserver" ) > 0 )
    {
      ExceptionHandler.addMessage( "\nRemoving invalid date '" + in + "' [slotOrId : " + slotOrId + "] in Issue Id :" + bs.mId + "\n" );
      // For slot or id 4 the rejected date is replaced by the current time; any other slot stores
      // null.
      if ( slotOrId == 4 )
      {
        return new Timestamp( new Date().getTime() );

      }
      else
      {
        return null;
      }
    }
    return new Timestamp( in.getTime() );
  }

  public String getDataAccessError()
  {
    return "<B>Data Access Error.  Database connection lost</B><P>";
  }

  /**
   * Tries to connect only when the shared flag says data is unavailable, and then reports the flag
   * as it stands afterward.
   */
  public boolean checkDataConnection()
  {
    Connection conn = null;
    try
    {
      if ( !isDataAvailable() )
      {
        if ( mEnableHikari )
        {
          // With the pool, getConnectionById sets the flag itself from whether the pool handed out
          // a connection; that connection is closed again in finally.
          conn = getConnectionById( 0 );
        }
        else
        {
          // Without the pool, the retrying getConnection caches the connection in slot CONNECTION
          // and sets the flag through forceReconnectIfRequired.
          getConnection( false, CONNECTION );
        }
      }
    }
    catch ( Exception ignore )
    {
      ExceptionHandler.handleException( ignore );
    }
    finally
    {
      if ( conn != null )
      {
        try
        {
          conn.close();
        }
        catch ( Exception ex )
        {
          ExceptionHandler.handleException( ex );
        }
      }
    }

    return isDataAvailable();
  }

  /**
   * Returns true if data is available.  False otherwise.
   */
  public boolean isDataAvailable()
  {
    // The flag is static, so it reports the state seen by all helpers.
    return bDataAvailableFlag;
  }

  /**
   * Set flag to indicate data is available.  Clearing it also drops the shared connection.
   */
  public void setDataAvailable( boolean value )
  {
    bDataAvailableFlag = value;
    if ( value == false )
    {
      System.out.println( this+" Database Connection NOT available" );
      mConnection = null;
    }
  }

  //hook for subclasses to attach their tables to the connection.
  public void setTableConnections( Connection conn ) throws Exception
  {

  }

  /**
   * Returns a usable connection, reusing conn when it is still valid. Example with mRecycleCount
   * 100: once mConnectionCount reaches 101 the connection is closed and a new one is opened.
   */
  private Connection forceReconnectIfRequired( Connection conn ) throws Exception
  {
    if ( mRecycleCount > 0 && mConnectionCount > mRecycleCount && conn != null )
    {
      mConnectionCount = 0;
      Debug.println( "CLOSING!" );
      if ( !conn.isClosed() )
      {
        conn.close();
      }
      conn = null;
    }
    boolean valid = false;
    if ( conn != null )
    {
      try
      {
        // Waits at most 5 seconds for the driver's check; if the driver throws or lacks isValid,
        // valid stays false and a new connection is opened.
        valid = conn.isValid( 5 );
      }
      catch ( AbstractMethodError | Exception e )
      { //older driver does not suport isValid

      }
    }
    if ( conn == null || conn.isClosed() || !valid )
    {
      mConnectionCount = 0;
      if ( conn != null )
      {
        Debug.println( "mConnection CLOSED! - Trying to reconnect..." );
      }
      Debug.println( "Getting a new connection for helper: " + this.getClass().getName() );
      // Loads the driver class named in mDriver before asking DriverManager for a connection with
      // it.
      Class.forName( mDriver );
      java.util.Properties properties = new java.util.Properties();
      properties.put( "user", mUser );
      properties.put( "password", mPassword );
      //optional oracle driver setting, applied on the initial connection.
      if ( ContextManager.getGlobalProperties( 0 ).get( "RetainV9LongBindBehavior" ) != null )
      {
        properties.put( "oracle.jdbc.RetainV9LongBindBehavior", "true" );
      }
      conn = DriverManager.getConnection( mUrl, properties );
      // The first connection after data was unavailable runs the setTableConnections hook and then
      // sets the shared flag.
      if ( !isDataAvailable() )
      {
        setTableConnections( conn );
        if ( !mInInit )
        {
        }
        setDataAvailable( true );
      }
    }
    return conn;
  }

  public static boolean mEnableHikari = true;

  /**
   * With the pool the id is ignored and a new pooled connection is returned, null if the pool
   * fails; otherwise the cached connection in that slot, which may be null.
   */
  private Connection getConnectionById( int id )
  {
    if ( mEnableHikari )
    {
      try
      {
        Connection conn = getHikariConnection();
        setDataAvailable( true );
        return conn;
      }
      catch ( Exception ex )
      {
        setDataAvailable( false );
        return null;
      }
    }
    else
    {
      return CONNECTIONS[id];
    }
  }

  /**
   * Caches conn in the given slot and returns it, so callers can store and return in one step.
   */
  private Connection setConnectionById( int id, Connection conn )
  {
    CONNECTIONS[id] = conn;
    return conn;

  }

  /**
   * The caller's frame is index 2 in the stack trace, after getStackTrace and this method, so a
   * call from load in class X counts under "X-load".
   */
  public Connection getConnection() throws Exception
  {
    if ( mEnableHikari )
    {
      Connection ret = getHikariConnection();
      if ( ret != null )
      {
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        String methodName = stacktrace[2].getMethodName();
        String className = stacktrace[2].getClassName();
        String key = className + "-" + methodName;
        updateOpenConnections( key, 1 );
      }
      return ret;
    }
    else
    {
      // Without the pool this returns the cached main connection, which later calls share.
      return getConnection( false, this.CONNECTION );
    }
  }

  public Connection getSmallAttConnection() throws Exception
  {
    return getConnection( false, S_CONNECTION );
  }

  /**
   * Returns null while another caller holds this connection; a caller that gets a connection must
   * call releaseBigAttConnection when done.
   */
  public synchronized Connection getBigAttConnection() throws Exception
  {
    if ( mBigAttConnInUse )
    {
      return null;
    }
    mBigAttConnInUse = true;
    try
    {
      return getConnection( false, B_CONNECTION );
    }
    catch ( Exception e )
    {
      // Clears the in-use mark when the request fails, so a later caller is not locked out.
      mBigAttConnInUse = false;
      throw e;
    }
  }

  public synchronized void releaseBigAttConnection()
  {
    mBigAttConnInUse = false;
  }

  public Connection getConnection( boolean testMode ) throws Exception
  {
    return getConnection( testMode, this.CONNECTION );
  }

  /**
   * Returns a connection for the slot after checking it with auto-commit calls, retrying on
   * failure. Callers of CfgDatabaseHelper retry without end, and others stop after three failures.
   */
  public Connection getConnection( boolean testMode, int connId ) throws Exception
  {
    Debug.println( "getConnection: " + testMode );
    Exception lastException = null;
    Connection conn = null;

    if ( !mEnableHikari )
    {
      conn = getConnectionById( connId );
    }
    else
    {
      // With the pool enabled, getConnection() takes a new pooled connection and logs it under
      // this class's getConnection key.
      conn = getConnection();
    }

    try
    {
      int reconnectCount = 0;
      boolean forceIndefiniteRetry = false;
      // Matches any class whose name contains CfgDatabaseHelper, including subclasses so named.
      if ( this.getClass().getName().indexOf( "CfgDatabaseHelper" ) >= 0 )
      {
        forceIndefiniteRetry = true;
      }
      while ( true )
      {
        try
        {
          Debug.println( "forceReconnect... " );
          conn = forceReconnectIfRequired( conn );

          //toggling auto-commit checks that the connection is usable.
          Debug.println( "setAuto... " );
          conn.setAutoCommit( true );
          Debug.println( "setAuto(1)" );
          conn.setAutoCommit( false );

          Debug.println( "setAuto... passed... " + mConnectionCount );
          // Each success counts toward the recycle limit checked in forceReconnectIfRequired.
          mConnectionCount++;
          return setConnectionById( connId, conn );
        }
        catch ( Exception ex )
        {
          Debug.println( "caughtException: " );
          if ( testMode )
          {
            throw ex;
          }
          lastException = ex;
          if ( ex instanceof SQLException )
          {
            // Both branches report the exception chain and drop the cached main connection without
            // throwing or clearing the data flag.
            if ( reconnectCount == 0 )
            {
              handleSqlException( ( SQLException ) ex, false, false );
            }
            else
            {
              handleSqlException( ( SQLException ) ex, false );
            }
          }
          else
          {
            ExceptionHandler.handleException( ex );
          }
          try
          {
            Debug.println( "sleeping..." );
            // The count exceeds 3 only for the endlessly retrying helper, since others stop after
            // three failures.
            if ( reconnectCount > 3 && !mOutputReconnectInfo )
            {
              ExceptionHandler.addMessage( "Problems connecting to DB on startup... Trying indefinitely... retry: " + reconnectCount );
              mOutputReconnectInfo = true;
            }
            // Waits 0, 2, 4 and then 6 seconds on each later failure, as the wait grows by 2000 ms
            // per retry up to a cap of 6000 ms.
            Thread.sleep( Math.min( 6000, 2000 * reconnectCount ) );
            Debug.println( "forceAgain..." );
            // Its returned connection is not kept; conn only changes when the loop's next pass
            // calls forceReconnectIfRequired.
            forceReconnectIfRequired( conn );
          }
          catch ( Exception secondEx )
          {
            lastException = secondEx;
          }
          reconnectCount++;
          Debug.println( "reconnectionCount: " + reconnectCount + " " + mInInit );
          // After three failures, e.g. waits of 0, 2 and 4 seconds, the last exception is thrown
          // if no connection exists; otherwise the unchecked connection is cached and returned.
          if ( !forceIndefiniteRetry && reconnectCount >= 3 )
          {
            if ( conn == null && lastException != null )
            {
              throw lastException;
            }
            //hit so reset for next try
            mOutputReconnectInfo = false;
            //break outta loop..
            return setConnectionById( connId, conn );
          }
        }
      }
    }
    catch ( Exception e )
    {
      // setDataAvailable(false) sets mConnection to null, so this path returns null after logging.
      setDataAvailable( false );
      ExceptionHandler.handleException( e );
      return mConnection;
    }
  }

  /**
   * Timestamp and sql Date must be tested before java.util.Date, since both extend it; each
   * becomes a new Date with the same milliseconds.
   */
  protected java.util.Date getUtilDate( Object obj )
  {
    if ( obj == null )
    {
      return null;
    }
    if ( obj instanceof java.sql.Date )
    {
      java.sql.Date src = ( java.sql.Date ) obj;
      java.util.Date ret = new java.util.Date();
      ret.setTime( src.getTime() );
      return ret;
    }
    else if ( obj instanceof java.sql.Timestamp )
    {
      java.sql.Timestamp src = ( java.sql.Timestamp ) obj;
      java.util.Date ret = new java.util.Date();
      ret.setTime( src.getTime() );
      return ret;
    }
    else if ( obj instanceof java.util.Date )
    {
      // A plain java.util.Date is returned as is, not copied.
      return ( Date ) obj;
    }
    else
    {
      // Any other type, such as a String holding a date, gives null.
      return null;
    }
  }

  /**
   * Non-Number values such as the String "5" give null, not a parsed number.
   */
  protected Double getDoubleAllowNull( Object obj )
  {
    if ( obj != null && obj instanceof Number )
    {
      Number n = ( Number ) obj;
      return new Double( n.doubleValue() );
    }
    return null;
  }

  /**
   * Null or non-Number input gives 0.0, so a missing value cannot be told apart from a stored
   * zero.
   */
  protected double getDouble( Object obj )
  {
    if ( obj != null && obj instanceof Number )
    {
      Number n = ( Number ) obj;
      return n.doubleValue( );
    }
    return 0d;
  }

  /**
   * intValue truncates decimals, so a BigDecimal 3.9 becomes 3.
   */
  protected Integer getIntegerAllowNull( Object obj )
  {
    if ( obj != null && obj instanceof Number )
    {
      Number n = ( Number ) obj;
      return new Integer( n.intValue() );
    }
    return null;
  }

  /**
   * Gives 0 for null or non-Number input and truncates decimals the same way.
   */
  protected int getInt( Object obj )
  {
    if ( obj != null && obj instanceof Number )
    {
      Number n = ( Number ) obj;
      return n.intValue( );
    }
    return 0;
  }

  /**
   * Gives null for null or non-Number input.
   */
  protected Long getLongAllowNull( Object obj )
  {
    if ( obj != null && obj instanceof Number )
    {
      Number n = ( Number ) obj;
      return new Long( n.longValue() );
    }
    return null;
  }

  /**
   * Gives 0 for null or non-Number input.
   */
  protected long getLong( Object obj )
  {
    if ( obj != null && obj instanceof Number )
    {
      Number n = ( Number ) obj;
      return n.longValue( );
    }
    return 0;
  }

  /**
   * Loads the static settings from global properties; dbDriver defaults to an empty string, while
   * a missing dbUrl, dbUser or dbPassword becomes null.
   */
  public static void initProps()
  {
    Properties props = ContextManager.getGlobalProperties( 0 );
    //too early in boot up sometimes
    if ( props != null )
    {
      mDriver = props.getProperty( "dbDriver", "" );
      mUrl = ( String ) props.get( "dbUrl" );
      mUser = ( String ) props.get( "dbUser" );
      mPassword = ( String ) props.get( "dbPassword" );
      mOracleUTF = props.get( "dbOracleUTF" ) != null;
      if ( !mOutputDbInfo )
      {
        Properties p = System.getProperties();
        ExceptionHandler.addMessage(
            "\nFIT version: " + BugTrack.mVersion +
            "\nDB Driver: " + mDriver +
            "\nClasspath: " + p.getProperty( "java.class.path" ) +
            "\nDB Url: " + mUrl +
            "\nDB User: " + mUser
            );
        mOutputDbInfo = true;
      }
      // A blank dbRecycleCount silently becomes 0; any other value that is not a number is logged
      // and also becomes 0.
      if ( props.get( "dbRecycleCount" ) != null )
      {
        try
        {
          mRecycleCount = Integer.parseInt( props.get( "dbRecycleCount" ).toString() );
        }
        catch ( Exception ex )
        {
          if ( !props.get( "dbRecycleCount" ).toString().equals( "" ) )
          {
            ExceptionHandler.handleException( ex );
          }
          mRecycleCount = 0;
        }
      }
    }
    else
    {
      System.out.println( "too early for props for database" );
    }
  }

  /**
   * Hook for subclasses to load their data; init runs it with mInInit set.
   */
  public void initData() throws Exception
  {

  }

  /**
   * Order matters: settings are loaded before the pool is built, the pool before the connection,
   * and table hooks before initData; the connection is always closed in finally.
   */
  public void init() throws IOException
  {
    Connection conn = null;
    try
    {
      initProps();

      if ( ContextManager.getGlobalProperties( 0 ).get( "disableHikari" ) != null )
      {
        mEnableHikari = false;
      }

      // The pool is built here once. Later, getHikariConnection rebuilds it when a reset is
      // requested or setProps has dropped it for new settings.
      if ( !mHikariInitComplete && mEnableHikari )
      {
        initHikari();
      }

      // With the pool this is a pooled connection counted under this class's init key, which
      // closeConnection in the same method later removes.
      conn = getConnection();
      if ( conn != null )
      {
        setTableConnections( conn );
        try
        {
          // Reset in finally, so a failing initData leaves mInInit false.
          mInInit = true;
          initData();

        }
        finally
        {
          mInInit = false;
        }
      }
    }
    catch ( Exception e )
    {
      setDataAvailable( false );
      ExceptionHandler.handleException( e );
    }
    finally
    {
      closeConnection( conn );
    }
  }

  /**
   * Unexpected sql exception.  Logs the exception chain, drops the shared connection
   * and, if requested, marks data unavailable and throws.
   */
  public void handleSqlException( SQLException sqlException ) throws SelroriaDataAccessException
  {
    handleSqlException( sqlException, true );
  }

  public void handleSqlException( SQLException sqlException, boolean throwNewException ) throws SelroriaDataAccessException
  {
    handleSqlException( sqlException, throwNewException, false );
  }

  /**
   * Walks the whole chained exception list, logging each link, before dropping the main
   * connection.
   */
  public void handleSqlException( SQLException sqlException, boolean throwNewException, boolean logFlag ) throws SelroriaDataAccessException
  {
    do
    {
      System.err.println( "Caught sql exception: " + sqlException.getErrorCode() + ":" + sqlException.getSQLState() );
      ExceptionHandler.handleException( sqlException );
      sqlException = sqlException.getNextException();
    }
    while ( sqlException != null );

    // Without the pool, the cached main connection is closed; with it, each caller closes its own.
    try
    {
      if ( !mEnableHikari && CONNECTIONS[CONNECTION] != null && !CONNECTIONS[CONNECTION].isClosed() )
      {
        CONNECTIONS[CONNECTION].close();
      }
    }
    catch ( Exception ex1 )
    {
      ExceptionHandler.handleException( ex1 );
    }
    // Clears the main slot even when the pool is enabled; the next non-pool request then opens a
    // new connection.
    CONNECTIONS[CONNECTION] = null;
    if ( throwNewException )
    {
      setDataAvailable( false );
      setDataAvailable( false );
      // The thrown exception carries the same message whatever operation failed.
      throw new SelroriaDataAccessException( "Attachment Load: Connection Down" );
    }
  }

  /**
   * Stores a row without a context column; a negative id gets the table's highest id plus one,
   * e.g. max 41 gives 42, and an existing id is replaced by delete then insert.
   */
  public long genericStoreNoContext( String idCol, DatabaseAccessMethods table, long id, String buffer, Object name ) throws SelroriaDataAccessException
  {

    Connection conn = null;
    try
    {
      conn = getConnection();
      conn.setAutoCommit( false );
      setTableConnections( conn );
      int archived = 0;
      //need to delete existing id if present
      if ( id < 0 )
      {
        id = table.selectMax( conn, idCol, null, null );
        id++;
      }
      else
      {
        Object[] out = table.select( conn, idCol, new Long( id ) );
        if ( out != null )
        {
          table.deleteFieldData( conn, idCol, new Long( id ), null, null );
        }
      }

      // Column layout follows the table: with two fields the row is id then buffer, otherwise id,
      // name, buffer, and fields after the third stay null.
      Object[] fieldvalues_in = new Object[table.getFieldNames().length];
      fieldvalues_in[0] = new Long( id );
      if ( fieldvalues_in.length == 2 )
      {
        fieldvalues_in[1] = buffer;
      }
      else
      {
        fieldvalues_in[1] = name;
        fieldvalues_in[2] = buffer;
      }

      // The driver name is passed so the table can format the insert for that database.
      table.insert( conn, mDriver, fieldvalues_in );

      conn.commit();
    }
    catch ( SQLException sqlException )
    {
      // handleSqlException throws SelroriaDataAccessException here, so the id below is returned only
      // when there is no SQL error.
      handleSqlException( sqlException );
    }
    catch ( Exception ex )
    {
      ExceptionHandler.handleException( ex );
      // Non-SQL failures are logged and wrapped, so callers only see SelroriaDataAccessException.
      throw new SelroriaDataAccessException( "Store failed: " + ex );
    }
    finally
    {
      closeConnection( conn );
    }
    return id;
  }

  /**
   * Prints a warning and stores nothing.
   */
  public void setGenericId( String countFile, long id ) throws IOException
  {
    System.out.println( "WARNING getGenericIdNoIncrement: This has not been setup yet.   Not needed as of yet" );
  }

  /**
   * Prints a warning and always returns -99.
   */
  public long getGenericIdNoIncrement( String countFile ) throws IOException
  {
    System.out.println( "WARNING getGenericIdNoIncrement: This has not been setup yet.   Not needed as of yet" );
    return -99;
  }

  /**
   * Like genericStoreNoContext but scoped to this helper's context: the next id comes from
   * selectMax with the context id and countFile, and deletes match CONTEXT_ID.
   */
  public long genericStore( String idCol, DatabaseAccessMethods table, long id, String buffer, Object name, String countFile ) throws SelroriaDataAccessException
  {
    Connection conn = null;
    try
    {
      conn = getConnection();
      conn.setAutoCommit( false );
      setTableConnections( conn );
      int archived = 0;
      Integer contextId = new Integer( mContextId );
      //need to delete existing id if present
      if ( id < 0 )
      {
        id = table.selectMax( conn, idCol, contextId, countFile );
        id++;
      }
      else
      {
        Object[] out = table.select( conn, idCol, new Long( id ) );
        if ( out != null )
        {
          table.deleteFieldData( conn, idCol, new Long( id ), "CONTEXT_ID", contextId );
        }
      }

      // With three fields the row is context id, id, buffer; otherwise context id, id, name,
      // buffer.
      Object[] fieldvalues_in = new Object[table.getFieldNames().length];
      fieldvalues_in[0] = contextId;
      fieldvalues_in[1] = new Long( id );
      if ( fieldvalues_in.length == 3 )
      {
        fieldvalues_in[2] = buffer;
      }
      else
      {
        fieldvalues_in[2] = name;
        fieldvalues_in[3] = buffer;
      }

      table.insert( conn, mDriver, fieldvalues_in );

      conn.commit();
    }
    catch ( SQLException sqlException )
    {
      // Throws SelroriaDataAccessException after logging, so the id is returned only when the
      // store succeeded.
      handleSqlException( sqlException );
    }
    catch ( Exception ex )
    {
      ExceptionHandler.handleException( ex );
      throw new SelroriaDataAccessException( "Store failed: " + ex );
    }
    finally
    {
      closeConnection( conn );
    }
    return id;
  }

  /**
   * Deletes rows whose column matches id within this helper's context and commits; exceptions pass
   * to the caller after the connection is closed.
   */
  public void genericDelete( DatabaseAccessMethods table, String col, long id ) throws Exception
  {
    Connection conn = null;
    try
    {
      conn = getConnection();
      conn.setAutoCommit( false );
      setTableConnections( conn );

      String contextIdKey = "CONTEXT_ID";
      Integer contextIdVal = new Integer( mContextId );
      //dashboard has no contextId.
      if ( "FBT_DASHBOARD_COMPONENT".equals( table.getTableName() ) )
      {
        contextIdKey = null;
        contextIdVal = null;
      }
      table.deleteFieldData( conn, col, new Long( id ), contextIdKey, contextIdVal );
      conn.commit();
    }
    finally
    {
      closeConnection( conn );
    }
  }

  /***************** HIKARI CONNECTION POOLING ************/
  private static HikariConfig mHikariConfig = new HikariConfig();
  /**
   * Shared by all helpers; built by initHikari and replaced when a reset is requested.
   */
  private static HikariDataSource mHikariDs;
  private static boolean mHikariInitComplete = false;
  /**
   * Counts pooled connections handed out minus those closed through closeConnection; compared with
   * mMaxHikariConnections to trigger a single pool doubling.
   */
  private static int mHikariConnectionCalls = 0;
  private static boolean mHikariConnectionCallsBackToZero = true;

  /**
   * On a requested reset the existing pool is closed and rebuilt from the configuration already
   * held; the full setup below runs only when there is no pool yet or that rebuild fails.
   */
  public static void initHikari()
  {
    if ( BugTrack.mResetHikari && mHikariDs != null )
    {
      BugTrack.mResetHikari = false;
      try
      {
        mHikariDs.close();
      }
      catch ( Exception e )
      {
      }
      try
      {
        mHikariDs = new HikariDataSource( mHikariConfig );
        return;
      }
      catch ( Exception e )
      {
      }
    }

    mHikariConfig.setJdbcUrl( mUrl );
    mHikariConfig.setUsername( mUser );
    mHikariConfig.setPassword( mPassword );
    mHikariConfig.setMaximumPoolSize( 30 );
    // like getConnection without the pool: callers commit their own work
    mHikariConfig.setAutoCommit( false );

    try
    {
      // A missing property becomes the text "null", fails to parse and leaves the size at 30;
      // parsed values are clamped to 10..10000, e.g. 5 becomes 10.
      int max = Integer.parseInt( "" + ContextManager.getGlobalProperties( 0 ).get( "hikariMaximumPoolSize" ) );
      if ( max < 10 )
      {
        max = 10;
      }
      else if ( max > 10000 )
      {
        max = 10000;
      }
      mMaxHikariConnections = max;
      mHikariConfig.setMaximumPoolSize( max );
    }
    catch ( Exception e )
    {
    }

    mHikariConfig.addDataSourceProperty( "cachePrepStmts", "true" );
    mHikariConfig.addDataSourceProperty( "prepStmtCacheSize", "250" );
    mHikariConfig.addDataSourceProperty( "prepStmtCacheSqlLimit", "2048" );

    int prefetch = 500;
    try
    {
      // dbStartupChunkSize sets the prefetch, but dbDefaultRowPrefetch, when present and numeric,
      // overrides it; both missing leaves 500.
      prefetch = Integer.parseInt( ( String ) ContextManager.getGlobalProperties( 0 ).get( "dbStartupChunkSize" ) );
    }
    catch ( Exception e )
    {
    }
    try
    {
      prefetch = Integer.parseInt( ( String ) ContextManager.getGlobalProperties( 0 ).get( "dbDefaultRowPrefetch" ) );
    }
    catch ( Exception e )
    {
    }

    mHikariConfig.addDataSourceProperty( "defaultRowPrefetch", "" + prefetch );

    // mHikariInitComplete is set only after the data source is built, so a failure here leaves the
    // next request to try again.
    mHikariDs = new HikariDataSource( mHikariConfig );
    mHikariInitComplete = true;
  }

  public static int mMaxHikariConnections = 30;
  public static boolean mDoubledMaxHikariConnections = false;

  /**
   * Doubles the size once, only when the open count equals the current maximum, e.g. 30 open with
   * a maximum of 30 raises it to 60 in the shared configuration.
   */
  public static synchronized void doubleHikariMaxConnections()
  {
    if ( mHikariConnectionCalls == mMaxHikariConnections && !mDoubledMaxHikariConnections )
    {

      mMaxHikariConnections = mMaxHikariConnections * 2;
      ExceptionHandler.addMessage( "Connection pool size increased." );
      mHikariConfig.setMaximumPoolSize( mMaxHikariConnections );
      mDoubledMaxHikariConnections = true;
      return;
    }
    return;
  }

  /**
   * Builds the pool first if needed or if a reset was requested, then counts this request before
   * asking the pool.
   */
  public static Connection getHikariConnection() throws SQLException
  {
    if ( !mHikariInitComplete || BugTrack.mResetHikari )
    {
      initHikari();
    }
    mHikariConnectionCalls++;
    if ( mHikariConnectionCalls == mMaxHikariConnections && !mDoubledMaxHikariConnections )
    {
      doubleHikariMaxConnections();
    }

    // Once more than three are open, the flag stays false until closeHikariConnection brings the
    // count back to zero.
    if ( mHikariConnectionCalls > 3 )
    {
      mHikariConnectionCallsBackToZero = false;
    }
    if ( !mHikariConnectionCallsBackToZero )
    {
    }
    Connection conn = null;
    //if timed out.
    int waitCount = 0;
    while ( conn == null )
    {
      try
      {
        // Loops until the pool hands out a connection. A timeout is logged on every pass; after
        // the sixth the exception is reported and thrown to the caller.
        conn = mHikariDs.getConnection();
      }
      catch ( SQLTransientConnectionException noConnectionsAvailableEx )
      {
        // The message includes the open-connection map, showing which caller methods hold
        // connections.
        ExceptionHandler.addMessage( "Timed out while waiting for database connection... trying again: " + getOpenConnectionString() );
        if ( waitCount++ > 4 )
        {
          ExceptionHandler.addMessage( "Timed out while waiting for database connection" );
          ExceptionHandler.handleException( noConnectionsAvailableEx );
          throw noConnectionsAvailableEx;
        }
      }
      catch ( Exception ex )
      {
        ExceptionHandler.handleException( ex );
        // Non-timeout failures are logged and rethrown at once, wrapped in SQLException.
        throw new SQLException( ex );
      }
    }
    return conn;
  }

  /**
   * Undoes one increment from getHikariConnection; closeConnection calls it for each pooled
   * connection it closes.
   */
  public static void closeHikariConnection()
  {
    mHikariConnectionCalls--;
    if ( !mHikariConnectionCallsBackToZero )
    {
    }
    if ( mHikariConnectionCalls == 0 )
    {
      mHikariConnectionCallsBackToZero = true;
    }
  }

  public static String getOpenConnectionString()
  {
    return "OpenConnections: " + mOpenConnections.toString() + ", " + mHikariConnectionCalls;
  }

  /**
   * Adds amount to the caller's count, e.g. two opens from "X-load" give 2 and two closes remove
   * the key; a decrement for an unknown key is logged and ignored.
   */
  public static synchronized void updateOpenConnections( String key, int amount )
  {
    Integer num = ( Integer ) mOpenConnections.get( key );
    //not in hash but DECREMENT!?
    if ( num == null && amount == -1 )
    {
      ExceptionHandler.handleException( new Exception( "Tried to close connection but was not found? " + key ) );
      return;
    }
    int newNum = amount;
    if ( num != null )
    {
      newNum = num.intValue() + amount;
    }
    if ( newNum == 0 )
    {
      mOpenConnections.remove( key );
    }
    else
    {
      mOpenConnections.put( key, new Integer( newNum ) );
    }
  }

  /**
   * Acts only when the pool is enabled; cached non-pool connections stay open for reuse. It must
   * be called from the method that opened the connection so the stack key matches.
   */
  public static void closeConnection( Connection conn )
  {
    //nothing to close when the connection could not be created
    if ( conn == null )
    {
      return;
    }
    if ( mEnableHikari )
    {
      closeHikariConnection();
      StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
      // Index 2 is the caller of closeConnection, matching the key built in getConnection for the
      // same method.
      String methodName = stacktrace[2].getMethodName();
      String className = stacktrace[2].getClassName();
      String key = className + "-" + methodName;
      updateOpenConnections( key, -1 );
      mCloseConnectCount++;
      // Wraps the close counter back to 0 after every tenth close.
      if ( mCloseConnectCount == 10 )
      {
        mCloseConnectCount = 0;
      }
      try
      {
        // Closing a pooled connection hands it back to the pool; errors are logged, not thrown.
        conn.close();
      }
      catch ( Exception ex )
      {
        ExceptionHandler.handleException( ex );
      }
    }
  }

}
