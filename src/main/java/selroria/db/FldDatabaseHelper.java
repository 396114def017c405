/*
 * Keeps user field definitions in FBT_FLD_DEF rows, with one helper per context id. initData
 * resets the manager's field list, reads template data through the file helper, then decodes each
 * row of this context and registers only fields whose name appears in the context's configured
 * FIELDS table. loadFld builds a UserField from a row's encoded info text or falls back to the
 * file helper when no row matches; storeFld writes the encoded text and narrows the returned id to
 * int.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.FldFileHelper;
import com.other.IFldStorageHelper;
import com.other.UserField;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class FldDatabaseHelper extends DatabaseHelper
implements IFldStorageHelper
{
  private static Hashtable mInstanceTable = new Hashtable();
  public DatabaseAccessMethods mFldTable;

  private FldDatabaseHelper( BugManager bm )
  {
    super( bm );
    // Row positions follow this order: index 1 holds the field id, index 3 the encoded info.
    String[] fldNames = new String[]
      {
        "CONTEXT_ID",
        "FBT_FLD_ID",
        "FBT_FLD_NAME",
        "FBT_FLD_INFO"
      };

    mFldTable = new DatabaseAccessMethods( "FBT_FLD_DEF", fldNames );
  }

  /**
   * One helper per context id, cached in mInstanceTable; initProps runs only when the first helper
   * for a context is created.
   */
  public static FldDatabaseHelper getInstance( BugManager bm )
  {
    Integer i = new Integer( bm.mContextId );
    if( mInstanceTable.get( i ) == null )
    {
      FldDatabaseHelper instance = new FldDatabaseHelper( bm );
      mInstanceTable.put( i, instance );

      initProps();
    }

    return( (FldDatabaseHelper) mInstanceTable.get( i ) );
  }

  public void setTableConnections( Connection conn )
  throws Exception
  {
    mFldTable.setConnection( conn );
  }

  public void initData() throws Exception
  {
    mBugManager.resetFldList();
    readDataFromTemplate( FldFileHelper.getInstance( mBugManager ) );

    // Check config info to ensure that this field is in use
    ConfigInfo ci = ContextManager.getConfigInfo( mBugManager.mContextId );
    // Field names are looked up as keys here; a decoded field whose name is absent is loaded but
    // never added to the manager.
    Hashtable fHash = ci.getHashtable( ConfigInfo.FIELDS );

    Connection conn = null;

    try
    {
      conn = getConnection();
      Vector v = mFldTable.multiSelect( conn, "CONTEXT_ID", new Integer( mBugManager.mContextId ) );
      for( int c = 0; c < v.size(); c++ )
      {
        // Decode failures are logged per row so one bad field does not stop the rest from loading.
        try
        {
          Object[]  out = (Object[]) v.get( c );
          long      id = ((Number) out[ 1 ]).longValue();
          UserField uf = loadFld( id, out );

          if( fHash.get( uf.mName ) != null )
          {
            mBugManager.addField( uf );
          }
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

  public UserField loadFld( long id ) throws SelroriaDataAccessException
  {
    return( loadFld( id, null ) );
  }

  public UserField loadFld( long id, Object[] out ) throws SelroriaDataAccessException
  {
    Connection conn = null;

    try
    {
      conn = getConnection();
      mFldTable.setConnection( conn );

      // A null out means a direct lookup by id and context; initData supplies the row and skips
      // this select.
      if( out == null )
      {
        out = mFldTable.select( conn,
          "FBT_FLD_ID", new Long( id ),
          "CONTEXT_ID", new Integer( mBugManager.mContextId ) );
      }

      if( out == null )
      {
        // No row in the database; fall back to the file-based storage.
        return( FldFileHelper.getInstance( mBugManager ).loadFld( id ) );
      }

      String   info = getNullableString( out[ 3 ] );
      UserField uf = new UserField( mBugManager.mContextId );

      BufferedReader br = new BufferedReader( new StringReader( info ) );
      uf.decodeFldInfo( br );
      // Assigned after decoding, so the struct carries the row's key whatever the info text held.
      uf.mId = (int) id;
      return( uf );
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
      // SQL errors and other failures are both logged and turned into a null result rather than
      // thrown.
      ExceptionHandler.handleException(ex);
      return( null );
    }
    finally
    {
      closeConnection( conn );
    }
  }

  public void storeFld( UserField uf ) throws SelroriaDataAccessException
  {
    try
    {
      uf.mId = (int) genericStore( "FBT_FLD_ID", mFldTable, uf.mId, uf.encodeFldInfo(), uf.mName, "FCount" );
    }
    catch( Exception ex )
    {
      ExceptionHandler.handleException(ex);
      // The exception is logged, then rethrown as a data-access error naming the id the field had
      // before the call.
      throw new SelroriaDataAccessException("Store " + uf.mId + ": Fld Data Access Exception");
    }
  }

  public void trashFld( int contextId, long id ) throws Exception
  {
  }

  public void deleteFld( long id ) throws Exception
  {
    genericDelete( mFldTable, "FBT_FLD_ID", id );
  }

  public void deleteFldData() throws Exception
  {
    Connection conn = null;

    try
    {
      conn = getConnection();
      // Auto-commit is off so all of this context's field rows go in one commit; if deleteAllData
      // throws, commit is not reached and the finally block still closes the connection.
      conn.setAutoCommit( false );
      setTableConnections( conn );

      mFldTable.deleteAllData( conn, mContextId );
      conn.commit();
    }
    finally
    {
      closeConnection( conn );
    }
  }
}
