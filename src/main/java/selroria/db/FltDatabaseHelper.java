/*
 * Keeps saved filters in the FBT_FLT_DEF table, one helper per context id, and falls back to the
 * file helper for any filter id that has no row. initData resets the manager's filter list, reads
 * template data through the file helper, then selects every row of the context. It hands each row
 * to loadFlt, which decodes the info column instead of selecting it again. storeFlt and deleteFlt
 * go through the inherited genericStore and genericDelete with the id column, and deleteFltData
 * removes the context's rows under one commit.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.FltFileHelper;
import com.other.IFltStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Database-backed storage for saved filters (FBT_FLT_DEF), one instance per context id.
 */
public class FltDatabaseHelper extends DatabaseHelper
implements IFltStorageHelper
{
  private static Hashtable mInstanceTable = new Hashtable();
  public DatabaseAccessMethods mFltTable;

  private FltDatabaseHelper( BugManager bm )
  {
    super( bm );
    // Column order matters: initData and loadFlt read the id at index 1 and the encoded filter at
    // index 3.
    String[] fltNames = new String[]
      {
        "CONTEXT_ID",
        "FBT_FLT_ID",
        "FBT_FLT_NAME",
        "FBT_FLT_INFO"
      };

    mFltTable = new DatabaseAccessMethods( "FBT_FLT_DEF", fltNames );
  }

  public static FltDatabaseHelper getInstance( BugManager bm )
  {
    Integer i = new Integer( bm.mContextId );
    if( mInstanceTable.get( i ) == null )
    {
      FltDatabaseHelper instance = new FltDatabaseHelper( bm );
      mInstanceTable.put( i, instance );
      // initProps runs only when a new helper is created, after that helper is cached.
      initProps();
    }

    return( (FltDatabaseHelper) mInstanceTable.get( i ) );
  }

  public void setTableConnections( Connection conn )
  throws Exception
  {
    mFltTable.setConnection( conn );
  }

  public void initData() throws Exception
  {
    mBugManager.resetFltList();
    readDataFromTemplate( FltFileHelper.getInstance( mBugManager ) );

    Connection conn = null;

    try
    {
      conn = getConnection();
      Vector v = mFltTable.multiSelect( conn, "CONTEXT_ID", new Integer( mBugManager.mContextId ) );
      for( int c = 0; c < v.size(); c++ )
      {
        // A row that fails to load is reported and skipped, so the other filters still load.
        try
        {
          Object[]     out = (Object[]) v.get( c );
          // The id is cast through Number because the driver may return any numeric type for the
          // id column.
          long         id = ((Number) out[ 1 ]).longValue();
          mBugManager.addFilter( loadFlt( id, out ) );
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

  public FilterStruct loadFlt( long id ) throws SelroriaDataAccessException
  {
    return( loadFlt( id, null ) );
  }

  public FilterStruct loadFlt( long id, Object[] out ) throws SelroriaDataAccessException
  {
    Connection conn = null;

    try
    {
      conn = getConnection();

      if( out == null )
      {
        out = mFltTable.select( conn,
          "FBT_FLT_ID", new Long( id ),
          "CONTEXT_ID", new Integer( mBugManager.mContextId ) );
      }

      if( out == null )
      {
        // No row in the database; fall back to the file-based storage.
        return( FltFileHelper.getInstance( mBugManager ).loadFlt( id ) );
      }

      FilterStruct fs = new FilterStruct( mBugManager.mContextId );
      // The struct is decoded line by line from the FBT_FLT_INFO text, and the id is set
      // afterwards, so the struct holds the id that was asked for.
      fs.decodeFltInfo( new BufferedReader( new StringReader( getNullableString( out[ 3 ] ) ) ) );
      fs.mFilterId = id;
      return( fs );
    }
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

  public void storeFlt( FilterStruct fs ) throws SelroriaDataAccessException
  {
    try
    {
      // The id that genericStore returns replaces the struct's id; "FSCount" is the counter name
      // handed to it.
      fs.mFilterId = genericStore( "FBT_FLT_ID", mFltTable, fs.mFilterId, fs.encodeFltInfo(), fs.mFilterName, "FSCount" );
    }
    catch( Exception ex )
    {
      ExceptionHandler.handleException(ex);
      throw new SelroriaDataAccessException( "Store " + fs.mFilterId + ": Flt Data Access Exception" );
    }
  }

  public void deleteFlt( long id ) throws Exception
  {
    genericDelete( mFltTable, "FBT_FLT_ID", id );
  }

  public void deleteFltData() throws Exception
  {
    Connection conn = null;

    try
    {
      conn = getConnection();
      // With auto-commit off, nothing is committed if deleteAllData throws, because commit is then
      // skipped.
      conn.setAutoCommit( false );
      setTableConnections( conn );

      mFltTable.deleteAllData( conn, mContextId );
      conn.commit();
    }
    finally
    {
      closeConnection( conn );
    }
  }
}
