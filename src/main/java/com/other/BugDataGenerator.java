/*
 * Command-line loader that fills the bug store with generated test bugs. It initializes the zip
 * reader, then the global properties, then the contexts, and only then reads configuration. From
 * context 0 it copies the user, status and project ids into vectors. It then builds args[0] bugs,
 * each with a random submitter, project, priority, status and second user, and stores each through
 * the bug manager.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Simple class to load test bug data into the db...
 */
public class BugDataGenerator {

   public static void main (String args[]) {
    try {
            Random r = new Random();
            ZipReader.getInstance ("fit.jar"); // Init the zipreader
            BugTrack.setGlobalPropertiesX();               // server.cfg: the tracks and their templates
            BugTrack.initializeContexts();                 // Init the config tree
            ConfigInfo ci = ConfigInfo.getInstance(0);
            Hashtable ht = ci.getHashtable(ConfigInfo.USERS);
            Vector vuserIds = new Vector();
            Enumeration e = ht.keys();
            while (e.hasMoreElements()) {
               Object k = e.nextElement();            
               vuserIds.addElement(k);
            }
            e = null; ht=null;
            ht = ci.getHashtable(ConfigInfo.STATUS);
            Vector statusIds = new Vector();
            e = ht.keys();
            while (e.hasMoreElements()) {
               Object k = e.nextElement();            
               statusIds.addElement(k);
            }
            e = null; ht=null;
            ht = ci.getHashtable(ConfigInfo.PROJECT);
            Vector projectIds = new Vector();
            e = ht.keys();
            while (e.hasMoreElements()) {
               Object k = e.nextElement();            
               projectIds.addElement(k);
            }
            e = null; ht=null;

            // args[0] is parsed again on each pass. A missing or non-numeric argument throws,
            // which ends in the catch and prints the stack trace.
            for (int i=0; i < Integer.parseInt(args[0]); i++) {
               // Prints progress to stderr every tenth bug: 0, 10, 20 and so on.
               if (i%10 == 0)
                  System.err.println( "" + i);
               BugStruct bs = new BugStruct(ci.mContextId);
               bs.mSubject = "Test Bug #" + i;
               // The index is a random int reduced modulo the vector size. An empty users table
               // makes the size 0, so the modulus throws ArithmeticException.
               bs.mEnteredBy = (String)vuserIds.elementAt(Math.abs(r.nextInt())%vuserIds.size());
               bs.mProject = (String)projectIds.elementAt(Math.abs(r.nextInt())%projectIds.size());
               bs.mArea    = "Area";
               bs.mEnvironment = "Env";
               bs.mVersion     = "1.23";
               // A remainder of 0..4 plus one gives a priority from 1 to 5.
               bs.mPriority = (Math.abs(r.nextInt())%5)+1;

               // The entry reuses the bug's submitter as its first argument, then draws a status
               // and a user at random, independently of the bug's own picks.
               BugEntry be = new BugEntry(bs.mEnteredBy, 
                                          (String)statusIds.elementAt(Math.abs(r.nextInt())%statusIds.size()),
                                          (String)vuserIds.elementAt(Math.abs(r.nextInt())%vuserIds.size()),
                                          "This is a test... Only a test... Weeee..... What fun... I think that there is a problem here " + i);
               bs.addBugEntry(be);
               BugManager.getInstance(0).storeBug(bs);
            }
   } catch (Exception er) { er.printStackTrace(); }
   }
}
