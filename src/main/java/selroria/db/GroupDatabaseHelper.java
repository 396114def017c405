/*
 * Keeps groups in the FBT_GROUP_DEF table, one helper per context id, and falls back to the file
 * helper for any group id that has no row. initData resets the manager's group list, reads
 * template data through the file helper, then loads every row of the context. It adds a group only
 * when its name is a key of the context's GROUPS configuration. The master group is never written:
 * storeGroup adds it to the manager and returns. Other stores and deletes go through the inherited
 * genericStore and genericDelete, and group ids are held as int.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Group;
import com.other.GroupFileHelper;
import com.other.IGroupStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Database-backed storage for groups (FBT_GROUP_DEF), one instance per context id. Like the file
 * helper, the master group is never stored, and only groups named in the configuration are loaded.
 */
public class GroupDatabaseHelper extends DatabaseHelper
implements IGroupStorageHelper
{
  private static Hashtable mInstanceTable = new Hashtable();
  public DatabaseAccessMethods mGroupTable;

  private GroupDatabaseHelper( BugManager bm )
  {
    super( bm );
    // Index 1 holds the id and index 3 the encoded group, which is how initData and loadGroup read
    // them.
    String[] groupNames = new String[]
      {
        "CONTEXT_ID",
        "FBT_GROUP_ID",
        "FBT_GROUP_NAME",
        "FBT_GROUP_INFO"
      };

    mGroupTable = new DatabaseAccessMethods( "FBT_GROUP_DEF", groupNames );
  }

  public static GroupDatabaseHelper getInstance( BugManager bm )
  {
    Integer i = new Integer( bm.mContextId );
    if( mInstanceTable.get( i ) == null )
    {
      GroupDatabaseHelper instance = new GroupDatabaseHelper( bm );
      mInstanceTable.put( i, instance );
      initProps();
    }

    return( (GroupDatabaseHelper) mInstanceTable.get( i ) );
  }

  public void setTableConnections( Connection conn )
  throws Exception
  {
    mGroupTable.setConnection( conn );
  }

  public void initData() throws Exception
  {
    mBugManager.resetGroupList();
    readDataFromTemplate( GroupFileHelper.getInstance( mBugManager ) );

    // This table is read once, before the rows; a group whose name is not a key here is loaded but
    // not added.
    Hashtable gHash = ContextManager.getConfigInfo( mBugManager.mContextId ).getHashtable( ConfigInfo.GROUPS );

    Connection conn = null;

    try
    {
      conn = getConnection();
      Vector v = mGroupTable.multiSelect( conn, "CONTEXT_ID", new Integer( mBugManager.mContextId ) );
      for( int c = 0; c < v.size(); c++ )
      {
        // A failing row is reported and skipped, and the remaining rows still load.
        try
        {
          Object[] out = (Object[]) v.get( c );
          long     id = ((Number) out[ 1 ]).longValue();
          Group    group = loadGroup( id, out );

          if( gHash.get( group.mGroupName ) != null )
          {
            mBugManager.addGroup( group );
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

  public Group loadGroup( long id ) throws SelroriaDataAccessException
  {
    return( loadGroup( id, null ) );
  }

  public Group loadGroup( long id, Object[] out ) throws SelroriaDataAccessException
  {
    Connection conn = null;

    try
    {
      conn = getConnection();

      if( out == null )
      {
        out = mGroupTable.select( conn,
          "FBT_GROUP_ID", new Long( id ),
          "CONTEXT_ID", new Integer( mBugManager.mContextId ) );
      }

      if( out == null )
      {
        // No row in the database; fall back to the file-based storage.
        return( GroupFileHelper.getInstance( mBugManager ).loadGroup( id ) );
      }

      Group group = new Group();
      group.mContextId = mBugManager.mContextId;
      // The context id is set before decoding and the id after it, so the group holds the id that
      // was asked for.
      group.decodeGroupInfo( new BufferedReader( new StringReader( getNullableString( out[ 3 ] ) ) ) );
      group.mGroupId = (int) id;
      return( group );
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

  public void storeGroup( Group group ) throws SelroriaDataAccessException
  {
    // The master group bypasses the database: it is only added to the manager, and its id is left
    // as it was.
    if( group.mGroupName.equals( Group.MASTERGROUP ) )
    {
      mBugManager.addGroup( group );
      return;
    }
    try
    {
      // genericStore returns a long, which is narrowed to int for the group id; "GCount" is the
      // counter name it is given.
      group.mGroupId = (int) genericStore( "FBT_GROUP_ID", mGroupTable, group.mGroupId, group.encodeGroupInfo(), group.mGroupName, "GCount" );
    }
    catch( Exception ex )
    {
      ExceptionHandler.handleException(ex);
      throw new SelroriaDataAccessException( "Store " + group.mGroupId + ": Group Data Access Exception" );
    }
  }

  public void trashGroup( int contextId, long id ) throws Exception
  {
  }

  public void deleteGroup( long id ) throws Exception
  {
    genericDelete( mGroupTable, "FBT_GROUP_ID", id );
  }

  public void deleteGroupData() throws Exception
  {
    Connection conn = null;

    try
    {
      conn = getConnection();
      conn.setAutoCommit( false );
      setTableConnections( conn );

      // Rows are removed for the helper's own mContextId and committed only if deleteAllData
      // returns.
      mGroupTable.deleteAllData( conn, mContextId );
      conn.commit();
    }
    finally
    {
      closeConnection( conn );
    }
  }
}
