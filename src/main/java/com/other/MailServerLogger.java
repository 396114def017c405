/*
 * Records mail server messages per context, both in a log file and in a bounded in-memory list.
 * getInstance keeps one logger per context id. The enabled flag is read from the global properties
 * when the logger is created, and setEnabled changes it and saves the properties. While enabled,
 * each message is appended to logs/mailServer<context>.log and to the list that getStackTrace
 * renders and clear empties.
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
 * logger of mail server
 */
public class MailServerLogger {



  public int mContextId = -1;
  private static Hashtable mInstanceTable = new Hashtable();

  /**
   * Read once in the constructor, so later edits to the property made outside setEnabled are not
   * seen by an existing instance.
   */
  private boolean mEnabled = false;

  private static int MAX_KEEP_MESSAGES = 1000;
  /**
   * Parallel lists: the entry at an index in mDates is the time of the message at the same index
   * in mRecords.
   */
  private Vector mRecords = new Vector();
  private Vector mDates = new Vector();

  public static MailServerLogger getInstance( int contextId ) {
    ContextManager.invalidContextCheck( contextId );

    Integer i = new Integer( contextId );

    if ( mInstanceTable.get( i ) == null ) {
      MailServerLogger instance = new MailServerLogger( contextId );
      mInstanceTable.put( i, instance );
    }

    return (MailServerLogger) mInstanceTable.get( i );
  }

  private MailServerLogger( int contextId ) {
    mContextId = contextId;
    mEnabled = getEnabled();
  }

  public boolean getEnabled() {
    Properties props = ContextManager.getGlobalProperties( mContextId );
    return props.get( "enableMailServerLoggerLogging" ) != null;
  }

  public void setEnabled( boolean on ) {
    Properties props = ContextManager.getGlobalProperties( mContextId );

    if ( on ) {
      mEnabled = true;
      props.put( "enableMailServerLoggerLogging", "1" );
    } else {
      mEnabled = false;
      props.remove( "enableMailServerLoggerLogging" );
    }

    try {
      ContextManager.getConfigInfo( mContextId ).updateHashtable( ConfigInfo.SERVER, props );
    } catch ( Exception ex ) {
      ExceptionHandler.handleException( ex );
    }
  }

  public synchronized void handleAddMessage( String message ) {
    if ( mEnabled ) {
      try {
        createLogsDir();
        FileOutputStream fos = new FileOutputStream( "logs/mailServer" + mContextId + ".log", true );
        PrintWriter pw = new PrintWriter( fos );
        pw.write( "[" + new Date() + "] - " );
        // Messages longer than 500 characters are cut to their first 500, and the cut text is also
        // what the in-memory list keeps.
        if ( message.length()>500 ) {
          message = message.substring( 0, 500 );
        }
        pw.write( message + "\n" );
        pw.close();
        ExceptionHandler.shrinkLogFile("logs/mailServer" + mContextId + ".log");
      } catch ( Exception e ) {
        e.printStackTrace();
      }
      // The memory record is added even when the file write failed. When the list passes 1000
      // items the oldest pair is dropped, so at most 1000 remain.
      mRecords.addElement( message );
      mDates.addElement( new java.util.Date() );
      if ( mRecords.size() >MAX_KEEP_MESSAGES ) {
        mRecords.removeElementAt( 0 );
        mDates.removeElementAt( 0 );
      }
    }
  }

  /**
   * Creates the logs directory under the working directory when it is absent.
   */
  public static File createLogsDir(){
    File dir = new File( "logs" );
    if ( ! dir.exists() ) {
        dir.mkdir();
    }
    return dir;
  }

  public static void addMessage( Request req, String message ) {
    addMessage( message, ContextManager.getContextId( req ) );
  }

  public static void addMessage( String message, int contextId ) {
    getInstance( contextId ).handleAddMessage( message );
  }

  public synchronized String getStackTrace() {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter( sw );
    Object obj = null;
    for ( int c = 0; c < mRecords.size(); c++ ) {
      obj = mRecords.elementAt( c );
      pw.print( "[" + mDates.elementAt( c ) + "] - " + obj + "\n" );
    }
    pw.close();
    return sw.toString();
  }

  public synchronized void clear() {
    mRecords.setSize( 0 );
    mDates.setSize( 0 );
  }
}
