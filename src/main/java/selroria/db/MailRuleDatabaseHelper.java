/*
 * Keeps mail rules in FBT_MAILRULE_DEF rows, one helper per context id. initData resets the
 * manager's mail rule list, reads template data through the file helper, then decodes each row of
 * this context and adds the rule to the manager. loadMailRule builds a MailRule from a row's
 * encoded info, or asks the file helper when no row matches; storeMailRule writes the encoded info
 * under the rule name and keeps the returned id.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.IMailRuleStorageHelper;
import com.other.MailRule;
import com.other.MailRuleFileHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class MailRuleDatabaseHelper extends DatabaseHelper
implements IMailRuleStorageHelper
{
  private static Hashtable mInstanceTable = new Hashtable();
  public DatabaseAccessMethods mMailRuleTable;

  private MailRuleDatabaseHelper( BugManager bm )
  {
    super( bm );
    // Positions in a fetched row follow this order: id at index 1, encoded info at index 3.
    String[] mrNames = new String[]
      {
        "CONTEXT_ID",
        "FBT_MAILRULE_ID",
        "FBT_MAILRULE_NAME",
        "FBT_MAILRULE_INFO"
      };

    mMailRuleTable = new DatabaseAccessMethods( "FBT_MAILRULE_DEF", mrNames );
  }

  /**
   * Caches one helper per boxed context id; initProps is called only when a context's helper is
   * first created.
   */
  public static MailRuleDatabaseHelper getInstance( BugManager bm )
  {
    Integer i = new Integer( bm.mContextId );
    if( mInstanceTable.get( i ) == null )
    {
      MailRuleDatabaseHelper instance = new MailRuleDatabaseHelper( bm );
      mInstanceTable.put( i, instance );

      initProps();
    }

    return( (MailRuleDatabaseHelper) mInstanceTable.get( i ) );
  }

  public void setTableConnections( Connection conn )
  throws Exception
  {
    mMailRuleTable.setConnection( conn );
  }

  public void initData() throws Exception
  {
    mBugManager.resetMailRuleList();
    readDataFromTemplate( MailRuleFileHelper.getInstance( mBugManager ) );

    Connection conn = null;

    try
    {
      conn = getConnection();

      Vector v = mMailRuleTable.multiSelect( conn, "CONTEXT_ID", new Integer( mBugManager.mContextId ) );
      // A rule whose row fails to decode is logged and left out; the rest still load.
      for( int c = 0; c < v.size(); c++ )
      {
        try
        {
          Object[]  out = (Object[]) v.get( c );
          long      id = ((Number) out[ 1 ]).longValue();
          MailRule  mr = loadMailRule( id, out );

          mBugManager.addMailRule( mr );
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

  public MailRule loadMailRule( long id ) throws SelroriaDataAccessException
  {
    return( loadMailRule( id, null ) );
  }

  public MailRule loadMailRule( long id, Object[] out ) throws SelroriaDataAccessException
  {
    Connection conn = null;

    try
    {
      conn = getConnection();
      mMailRuleTable.setConnection( conn );

      if( out == null )
      {
        // Runs when no row was passed in, as with loadMailRule(id); initData passes rows it
        // already selected.
        out = mMailRuleTable.select( conn,
          "FBT_MAILRULE_ID", new Long( id ),
          "CONTEXT_ID", new Integer( mBugManager.mContextId ) );
      }

      if( out == null )
      {
        // No matching row: the rule is read from file storage instead.
        return( MailRuleFileHelper.getInstance( mBugManager ).loadMailRule( id ) );
      }

      String   info = getNullableString( out[ 3 ] );
      MailRule mr = new MailRule( mBugManager.mContextId );

      BufferedReader br = new BufferedReader( new StringReader( info ) );
      mr.decodeMailRuleInfo( br );
      mr.mId = (int) id;
      // The context id is set after decoding, so the rule always reports this helper's context
      // whatever the info text held.
      mr.mContextId = mBugManager.mContextId;
      return( mr );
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
      // Non-SQL failures are logged and yield null just like SQL errors.
      ExceptionHandler.handleException(ex);
      return( null );
    }
    finally
    {
      closeConnection( conn );
    }
  }

  public void storeMailRule( MailRule mr ) throws SelroriaDataAccessException
  {
    try
    {
      // The possibly newly assigned id is narrowed to int and written back to the rule.
      mr.mId = (int) genericStore( "FBT_MAILRULE_ID", mMailRuleTable, mr.mId, mr.encodeMailRuleInfo(), mr.mRuleName, "MRuleCount" );
    }
    catch( Exception ex )
    {
      ExceptionHandler.handleException( ex );
      // The message uses the rule id from before the call, because a failed store leaves it
      // unchanged.
      throw new SelroriaDataAccessException( "Store " + mr.mId + ": MailRule Data Access Exception" );
    }
  }

  public void deleteMailRuleData() throws Exception
  {
    Connection conn = null;

    try
    {
      conn = getConnection();
      // One commit covers the removal of all this context's rules; if deleteAllData throws, commit
      // is skipped and the connection is still closed.
      conn.setAutoCommit( false );
      setTableConnections( conn );

      mMailRuleTable.deleteAllData( conn, mContextId );
      conn.commit();
    }
    finally
    {
      closeConnection( conn );
    }
  }
}
