/*
 * Keeps event definitions in FBT_EVENT_DEF rows, with one helper per context id. initData resets
 * the manager's event list, reads template data through the file helper, then decodes every row of
 * this context and gives each event to both the manager and the context's event queue. loadEvent
 * turns a row's encoded info text into an EventStruct, falling back to the file helper when no row
 * matches; storeEvent writes the encoded text and takes back the id it returns.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.EventFileHelper;
import com.other.EventQueue;
import com.other.EventStruct;
import com.other.ExceptionHandler;
import com.other.IEventStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class EventDatabaseHelper extends DatabaseHelper
implements IEventStorageHelper
{
  private static Hashtable mInstanceTable = new Hashtable();
  public DatabaseAccessMethods mEventTable;

  private EventDatabaseHelper( BugManager bm )
  {
    super( bm );
    // Column order sets the row positions read below: index 1 is the event id and index 3 the
    // encoded info.
    String[] esNames = new String[]
      {
        "CONTEXT_ID",
        "FBT_EVENT_ID",
        "FBT_EVENT_NAME",
        "FBT_EVENT_INFO"
      };

    mEventTable = new DatabaseAccessMethods( "FBT_EVENT_DEF", esNames );
  }

  /**
   * Returns the helper cached under the manager's context id, creating it on first request;
   * initProps runs only when a new instance is made.
   */
  public static EventDatabaseHelper getInstance( BugManager bm )
  {
    Integer i = new Integer( bm.mContextId );
    if( mInstanceTable.get( i ) == null )
    {
      EventDatabaseHelper instance = new EventDatabaseHelper( bm );
      mInstanceTable.put( i, instance );

      initProps();
    }

    return( (EventDatabaseHelper) mInstanceTable.get( i ) );
  }

  public void setTableConnections( Connection conn )
  throws Exception
  {
    mEventTable.setConnection( conn );
  }

  /**
   * The list is reset before loading so template events and rows are not added on top of an
   * earlier load.
   */
  public void initData() throws Exception
  {
    mBugManager.resetEventList();
    readDataFromTemplate( EventFileHelper.getInstance( mBugManager ) );

    Connection conn = null;

    try
    {
      conn = getConnection();

      Vector v = mEventTable.multiSelect( conn, "CONTEXT_ID", new Integer( mBugManager.mContextId ) );
      for( int c = 0; c < v.size(); c++ )
      {
        // A row that fails to decode is logged and skipped; the loop goes on with the next row.
        try
        {
          Object[]    out = (Object[]) v.get( c );
          long        id = ((Number) out[ 1 ]).longValue();
          EventStruct es = loadEvent( id, out );

          Date        now = new Date();
          // Brings the event up to the current time before it is queued.
          es.catchUp( now );

          mBugManager.addEvent( es );
          EventQueue.getInstance( mBugManager.mContextId ).addEvent( es );
        }
        catch( Exception e )
        {
          ExceptionHandler.handleException(e);
        }
      }
    }
    finally
    {
      closeConnection( conn );
    }
  }

  public EventStruct loadEvent( long id ) throws SelroriaDataAccessException
  {
    return( loadEvent( id, null ) );
  }

  public EventStruct loadEvent( long id, Object[] out ) throws SelroriaDataAccessException
  {
    Connection conn = null;

    try
    {
      conn = getConnection();
      mEventTable.setConnection( conn );

      // out is null when called through loadEvent(id); initData passes the row it already fetched,
      // so no second select runs for it.
      if( out == null )
      {
        out = mEventTable.select( conn,
          "FBT_EVENT_ID", new Long( id ),
          "CONTEXT_ID", new Integer( mBugManager.mContextId ) );
      }

      if( out == null )
      {
        // No row in the database; fall back to the file-based storage.
        return( EventFileHelper.getInstance( mBugManager ).loadEvent( id ) );
      }

      String      info = getNullableString( out[ 3 ] );
      EventStruct es = new EventStruct( mBugManager.mContextId );

      // The filename follows from the id, e.g. id 42 gives e42.es.
      es.mFilename = "e" + id + ".es";

      BufferedReader br = new BufferedReader( new StringReader( info ) );
      es.decodeEventInfo( br );

      es.mId = id;
      return( es );
    }
    // Returning null is very dangerous programming practice... plus we loose the
    // implicit documentation of expected exceptions. Pedant people say Empty Collection
    // should always be returned instead of null whenever possible.
    catch( SQLException sqlException )
    {
      handleSqlException( sqlException );
      return( null );
    }
    catch( Exception ex )
    {
      ExceptionHandler.handleException(ex);
      return( null );
    }
    finally
    {
      closeConnection( conn );
    }
  }

  public void storeEvent( EventStruct es ) throws SelroriaDataAccessException
  {
    try
    {
      // The stored id is written back to the struct, so a new event gets its assigned id here.
      es.mId = genericStore( "FBT_EVENT_ID", mEventTable, es.mId, es.encodeEventInfo(), es.mEventName, "EventCount" );
    }
    catch( Exception ex )
    {
      ExceptionHandler.handleException(ex);
      // The message shows the id as it was before the call, since the failed store never assigned
      // it.
      throw new SelroriaDataAccessException("Store " + es.mId + ": Event Data Access Exception");
    }
  }

  public void delete( long id ) throws Exception
  {
    genericDelete( mEventTable, "FBT_EVENT_ID", id );
  }

  public void deleteEventData() throws Exception
  {
    Connection conn = null;

    try
    {
      conn = getConnection();
      // With auto-commit off, the delete of this context's rows only takes effect at commit, which
      // is skipped if deleteAllData throws; the connection is closed either way.
      conn.setAutoCommit( false );
      setTableConnections( conn );

      mEventTable.deleteAllData( conn, mContextId );
      conn.commit();
    }
    finally
    {
      closeConnection( conn );
    }
  }
}
