/*
 * Command-line generator of test bugs: it loads the context 0 configuration, collects user, status
 * and project keys, then stores argv[0] bugs built from random picks among them. Progress prints
 * to stderr every tenth bug.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class TestCreate
{
    public static void main( String argv[] )
    {
        try
        {
            Random r = new Random();
            ZipReader.getInstance( "fit.jar" );
            BugTrack.setGlobalPropertiesX();
            BugTrack.initializeContexts();
            ConfigInfo ci = ConfigInfo.getInstance( 0 );

            Hashtable users = ci.getHashtable( ci.USERS );
            Vector uv = new Vector();
            for ( Enumeration e = users.keys() ; e.hasMoreElements() ; )
            {
                uv.addElement( e.nextElement() );
            }

            Hashtable stat = ci.getHashtable( ci.STATUS );
            Vector sv = new Vector();
            for ( Enumeration e = stat.keys() ; e.hasMoreElements() ; )
            {
                sv.addElement( e.nextElement() );
            }

            Hashtable proj = ci.getHashtable( ci.PROJECT );
            Vector pv = new Vector();
            for ( Enumeration e = proj.keys() ; e.hasMoreElements() ; )
            {
                pv.addElement( e.nextElement() );
            }

            // Any failure ends the run in the outer catch with a stack trace, such as a missing or
            // non-numeric argv[0], or an empty user, status or project table that makes the modulo
            // divide by zero.
            for ( int c = 0; c < Integer.parseInt( argv[0] ) ; c++ )
            {
                if ( ( c % 10 ) == 0 )
                {
                    System.err.println( "" + c );
                }
                BugStruct bs = new BugStruct( ci.mContextId );
                bs.mSubject = "Test Bug #" + c;
                bs.mEnteredBy = (String)uv.elementAt( Math.abs( r.nextInt() ) % uv.size() );
                bs.mProject = (String)pv.elementAt( Math.abs( r.nextInt() ) % pv.size() );

                bs.mArea = "Area";
                bs.mEnvironment = "Env";
                bs.mVersion = "1.23";
                // Priority is uniform from 1 to 5: a remainder of 0 to 4, plus 1.
                bs.mPriority = ( Math.abs( r.nextInt() ) % 5 ) + 1;

                // The single entry uses the bug's submitter, a random status key and a random user
                // key.
                BugEntry be = new BugEntry(bs.mEnteredBy ,(String)sv.elementAt( Math.abs( r.nextInt() ) % sv.size() ) , (String)uv.elementAt( Math.abs( r.nextInt() ) % uv.size() ), "This is a test... Only a test... Weeee..... What fun... I think that there is a problem here " + c );
                bs.addBugEntry( be );
                BugManager.getInstance( 0 ).storeBug( bs );
            }
        } catch ( Exception e ) { e.printStackTrace(); }
    }
}
