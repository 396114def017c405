/*
 * Keeps hierarchy entries in FBT_HS_DEF rows keyed by child id, one helper per context id.
 * initData resets the manager's hierarchy list, reads template data through the file helper, then
 * decodes every row of this context and adds each result to the manager. loadHs builds a
 * HierarchyStruct from a row's encoded info or falls back to the file helper when no row matches;
 * storeHs writes the encoded info and stores the returned id as the child id.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.HierarchyStruct;
import com.other.HsFileHelper;
import com.other.IHsStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class HsDatabaseHelper extends DatabaseHelper
implements IHsStorageHelper
{
  private static Hashtable mInstanceTable = new Hashtable();
  public DatabaseAccessMethods mHsTable;

  private HsDatabaseHelper( BugManager bm )
  {
    super( bm );
    // With three columns, a row holds the child id at index 1 and the encoded info at index 2.
    String[] hsNames = new String[]
      {
        "CONTEXT_ID",
        "FBT_HS_CHILD_ID",
        "FBT_HS_INFO"
      };

    mHsTable = new DatabaseAccessMethods( "FBT_HS_DEF", hsNames );
  }

  /**
   * Returns the cached helper for the manager's context, building it and running initProps only on
   * the first request.
   */
  public static HsDatabaseHelper getInstance( BugManager bm )
  {
    Integer i = new Integer( bm.mContextId );
    if( mInstanceTable.get( i ) == null )
    {
      HsDatabaseHelper instance = new HsDatabaseHelper( bm );
      mInstanceTable.put( i, instance );

      initProps();
    }

    return( (HsDatabaseHelper) mInstanceTable.get( i ) );
  }

  public void setTableConnections( Connection conn )
  throws Exception
  {
    mHsTable.setConnection( conn );
  }

  public void initData() throws Exception
  {
    mBugManager.resetHsList();
    readDataFromTemplate( HsFileHelper.getInstance( mBugManager ) );

    Connection conn = null;

    try
    {
      conn = getConnection();

      Vector v = mHsTable.multiSelect( conn, "CONTEXT_ID", new Integer( mBugManager.mContextId ) );
      // Each row is handled in its own try, so a failed decode is logged and later rows still
      // load.
      for( int c = 0; c < v.size(); c++ )
      {
        try
        {
          Object[]        out = (Object[]) v.get( c );
          long            id = ((Number) out[ 1 ]).longValue();
          HierarchyStruct hs = loadHs( id, out );

          mBugManager.addHierarchyStruct( hs );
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

  public HierarchyStruct loadHs( long id ) throws SelroriaDataAccessException
  {
    return( loadHs( id, null ) );
  }

  public HierarchyStruct loadHs( long id, Object[] out ) throws SelroriaDataAccessException
  {
    Connection conn = null;

    try
    {
      conn = getConnection();
      mHsTable.setConnection( conn );

      if( out == null )
      {
        // The lookup key pairs the child id with this context's id, so the same child id in
        // another context is not matched.
        out = mHsTable.select( conn,
          "FBT_HS_CHILD_ID", new Long( id ),
          "CONTEXT_ID", new Integer( mBugManager.mContextId ) );
      }

      if( out == null )
      {
        // No row in the database; fall back to the file-based storage.
        return( HsFileHelper.getInstance( mBugManager ).loadHs( id ) );
      }

      String          info = getNullableString( out[ 2 ] );
      // The struct is built without a context id; its child id is set after decoding from the row
      // key.
      HierarchyStruct hs = new HierarchyStruct();

      BufferedReader br = new BufferedReader( new StringReader( info ) );
      hs.decodeHsInfo( br );
      hs.mChildId = (int) id;
      return( hs );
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

  public void storeHs( HierarchyStruct hs ) throws SelroriaDataAccessException
  {
    Connection conn = null;

    try
    {
      // Null is given for the name and counter-key arguments; the returned id, narrowed to int,
      // becomes the child id.
      hs.mChildId = (int) genericStore( "FBT_HS_CHILD_ID", mHsTable, hs.mChildId, hs.encodeHsInfo(), null, null );
    }
    catch( Exception ex )
    {
      ExceptionHandler.handleException(ex);
      // The logged failure is rethrown with the child id as it was before the call.
      throw new SelroriaDataAccessException("Store " + hs.mChildId + ": Hs Data Access Exception");
    }
  }

  public void deleteHs( long id ) throws Exception
  {
    genericDelete( mHsTable, "FBT_HS_CHILD_ID", id );
  }

  public void deleteHsData() throws Exception
  {
    Connection conn = null;

    try
    {
      conn = getConnection();
      // Auto-commit is switched off so the removal of this context's rows is committed once, after
      // deleteAllData succeeds; finally still closes the connection.
      conn.setAutoCommit( false );
      setTableConnections( conn );

      mHsTable.deleteAllData( conn, mContextId );
      conn.commit();
    }
    finally
    {
      closeConnection( conn );
    }
  }
}
