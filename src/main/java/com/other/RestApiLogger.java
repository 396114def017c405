/*
 * Keeps REST API debug messages for each context, with a single instance per context id held in a
 * static table. An instance reads its on/off flag from the context's global properties when it is
 * built, and setEnabled changes both the flag and the saved property. While enabled, each message
 * is appended to a log file for the context. The message is also kept in memory with its date, up
 * to a fixed number, for getStackTrace to print. clear empties only the in-memory copy.
 */
package com.other;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is responsible storing restApi debugging info.
 * Each context has its own instance of this class.
 */

public class RestApiLogger
{

    public int mContextId = -1;
    /**
     * Maps each Integer context id to its RestApiLogger; entries are added on first request and
     * never removed.
     */
    private static Hashtable mInstanceTable = new Hashtable();
    /**
     * This cached flag is set only by the constructor and setEnabled; calling getEnabled rereads
     * the property but does not update it.
     */
    private boolean mEnabled = false;
    /**
     * When this count is exceeded, the oldest message is dropped.
     */
    private static int MAX_KEEP_MESSAGES = 100;
    /**
     * mRecords and mDates run in parallel: the date at index i belongs to the message at index i.
     * Both are always added to and trimmed together.
     */
    private Vector mRecords = new Vector();
    private Vector mDates = new Vector();

    public static RestApiLogger getInstance( int contextId )
    {

        // The context id is checked before any lookup, so an invalid id never gets an instance.
        ContextManager.invalidContextCheck( contextId );
        Integer i = new Integer( contextId );

        if ( mInstanceTable.get( i ) == null )
        {
            RestApiLogger instance = new RestApiLogger( contextId );
            mInstanceTable.put( i, instance );
        }

        return ( RestApiLogger ) mInstanceTable.get( i );
    }

    /**
     * Per-context singleton constructor.
     */
    private RestApiLogger( int contextId )
    {
        mContextId = contextId;
        mEnabled = getEnabled();
    }

    public boolean getEnabled()
    {
        Properties props = ContextManager.getGlobalProperties( mContextId );
        // Any value for the key counts as enabled; only its absence disables logging.
        return props.get( "enableRestApiLogging" ) != null;

    }

    public void setEnabled( boolean on )
    {
        Properties props = ContextManager.getGlobalProperties( mContextId );

        if ( on )
        {
            mEnabled = true;
            props.put( "enableRestApiLogging", "1"  );
        }
        else
        {
            mEnabled = false;
            props.remove( "enableRestApiLogging" );
        }
        try
        {
            // The changed properties are saved to the server configuration; if saving fails, the
            // error is logged, but the in-memory flag and properties stay changed.
            ContextManager.getConfigInfo( mContextId ).updateHashtable( ConfigInfo.SERVER, props );
        }
        catch ( Exception ex )
        {
            ExceptionHandler.handleException( ex );
        }
    }

    public synchronized void handleAddMessage( String message )
    {

        // While disabled, a message is neither written to the file nor kept in memory.
        if ( mEnabled == true )
        {
            try
            {
                createLogsDir();
                // Opened in append mode with a path relative to the working directory, one file
                // per context, such as logs/restApi3.log for context 3.
                FileOutputStream fos = new FileOutputStream( "logs/restApi" + mContextId + ".log", true );
                PrintWriter pw = new PrintWriter( fos );
                pw.write( "[" + new Date() + "] - " );
                pw.write(message + "\n");
                pw.close();
                // The log file is passed to shrinkLogFile after each write, so every message gives
                // it a chance to trim the file.
                ExceptionHandler.shrinkLogFile( "logs/restApi" + mContextId + ".log" );

            }
            catch ( Exception e )
            {
                // A file error is printed but does not stop the message from being kept in memory
                // below.
                e.printStackTrace();
            }

            mRecords.addElement( message );
            mDates.addElement( new Date() );

            // When the 101st message arrives, the entry at index 0 in both vectors is removed, so
            // 100 remain.
            if ( mRecords.size() > MAX_KEEP_MESSAGES )
            {
                mRecords.removeElementAt( 0 );
                mDates.removeElementAt( 0 );
            }
        }

    }

    public static File createLogsDir()
    {

        // The path is relative to the working directory; the directory is returned whether it
        // existed or was just made.
        File dir = new File( "logs" );
        if ( !dir.exists() )
            dir.mkdir();
        return dir;
    }

    public static void addMessage( Request req, String message )
    {
        addMessage( message, ContextManager.getContextId( req ) );

    }

    public static void addMessage( String message, int contextId )
    {
        getInstance( contextId ).handleAddMessage( message );
    }

    /**
     * Builds one line per kept message, oldest first, each prefixed with its stored date.
     */
    public synchronized String getStackTrace()
    {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter( sw );

        for ( int c = 0; c < mRecords.size(); c++ )
        {

            Object obj = mRecords.elementAt( c );
            pw.print( "[" + mDates.elementAt( c ) + "] - " + obj + "\n" );
        }

        pw.close();
        return sw.toString();
    }

    public synchronized void clear()
    {
        // Only the in-memory copies are emptied; the log file is left as it is.
        mRecords.setSize( 0 );
        mDates.setSize( 0 );
    }
}
