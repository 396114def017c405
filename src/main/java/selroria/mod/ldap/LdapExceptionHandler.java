/*
 * Appends timestamped messages and exception stack traces to logs/ldap.log, but only while
 * Ldap.debugMode() is true. The static helpers go through one lazily created instance, whose
 * synchronized methods keep concurrent writers from interleaving. Each write creates the logs
 * directory if it is absent, opens the file in append mode and closes it. After an exception is
 * recorded, the file is handed to ExceptionHandler.shrinkLogFile.
 */
package selroria.mod.ldap;

import com.other.ExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

public class LdapExceptionHandler
{
  private static LdapExceptionHandler mInstance = null;

  public static LdapExceptionHandler getInstance()
  {
    if ( mInstance == null )
    {
      mInstance = new LdapExceptionHandler();
    }
    return mInstance;
  }

  synchronized public void handleAddMessage( String message )
  {
    if ( Ldap.debugMode() )
    {
      try
      {
        createLogsDir();
        // The true flag appends, so earlier entries are kept.
        FileOutputStream fos = new FileOutputStream("logs/ldap.log", true);
        PrintWriter pw = new PrintWriter(fos);

        pw.write( "[" + new Date() + "] - Message: " );
        pw.write( message + "\n" );

        pw.close();
      }
      catch ( Exception e )
      {
        // A write failure goes to standard error rather than to the caller.
        e.printStackTrace();
      }
    }
  }


  public static File createLogsDir()
  {
    File dir = new File("logs");
    if ( !dir.exists() )
    {
      // mkdir creates only this one directory, and its result is ignored.
      dir.mkdir();
    }
    return dir;
  }


  synchronized public void recordException( Throwable t )
  {
    if ( Ldap.debugMode() )
    {
      try
      {
        createLogsDir();
        FileOutputStream fos = new FileOutputStream("logs/ldap.log", true);
        PrintWriter pw = new PrintWriter(fos);

        pw.write( "[" + new Date() + "] - Exception: \n" );
        t.printStackTrace( pw );
        pw.write( "\n" );

        pw.close();
      }
      catch ( Exception e )
      {
        e.printStackTrace();
      }

      // Runs only after exception entries, not after plain messages.
      ExceptionHandler.shrinkLogFile( "logs/ldap.log" );
    }
  }


  /**
   * Each element is cast to Exception, so any other element type throws ClassCastException and
   * stops the loop.
   */
  public static void handleExceptions( Vector v )
  {
    for ( int i = 0; i < v.size(); i++ )
    {
      handleException( (Exception)v.elementAt( i ) );
    }
  }


  public static void handleException( Throwable t )
  {
    LdapExceptionHandler.getInstance().recordException( t );
  }


  public static void addMessage( String message )
  {
    LdapExceptionHandler.getInstance().handleAddMessage( message );
  }
}
