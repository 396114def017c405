package com.other;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One log object per context id, created on first use and cached for the life of the class.
 * Messages are appended to a per-context file and also held in a bounded in-memory list.
 */
public class EventSchedulingLog {
    
    // Default Context Id is an invalid value.
    public int contextId = -1;

    /**
     * Maps an Integer context id to its EventSchedulingLog. Entries are never removed.
     */
    private static Hashtable instances = new Hashtable();
    
    /* Get the instance of the log for a given context. */
    public static EventSchedulingLog getInstance(int contextId) {
        // The context id is checked before any instance is created or cached for it.
        ContextManager.invalidContextCheck(contextId);
        
        Integer contextIdInteger = new Integer(contextId);
        // This check-then-put is not synchronized. Two threads asking for a new context at once
        // can each build an instance, and the second put replaces the first.
        if (EventSchedulingLog.instances.get(contextIdInteger) == null) {
            EventSchedulingLog instance = new EventSchedulingLog(contextId);
            instances.put(contextIdInteger, instance);
        }
        return (EventSchedulingLog) instances.get(contextIdInteger);
    }

    /**
     * Constructor for use internally - use getInstance for logging being used.
     * @param contextId
     */
    private EventSchedulingLog(int contextId) {
        this.contextId = contextId;
        // The enabled flag is read once from the global properties here. Later direct edits to
        // that property are not seen until setLoggingEnabled is called.
        this.loggingEnabled = isLoggingEnabled();
    }

    /**
     *  Is logging to this log enabled.
     *
     * @return    boolean value whether logging on.
     */
    public boolean isLoggingEnabled() {
        Hashtable ht = ContextManager.getGlobalProperties(contextId);
        // Only the presence of the key counts. Any value, including "0", turns logging on.
        if (ht.get("enableEventSchedulingLogging") != null) 
            return true;
        else 
            return false;    
    }


    /**
     *  Enable/Disable logging.
     *
     * @param  set boolean value whether to log or not.
     */
    public void setLoggingEnabled(boolean set) {
        Hashtable ht = ContextManager.getGlobalProperties(contextId);
        if (set) {
            loggingEnabled = true;
            // The cached flag and the global property are updated together, so this instance and
            // later reads of isLoggingEnabled agree.
            ht.put("enableEventSchedulingLogging", "1");
        }
        else {
            loggingEnabled = false;
            ht.remove("enableEventSchedulingLogging");
        }
        try {
            ConfigInfo cfg = ContextManager.getConfigInfo(contextId);
            // The changed properties are written back into the SERVER config. A failure is passed
            // to the handler, and the in-memory setting stays changed.
            cfg.updateHashtable(ConfigInfo.SERVER, ht);
        } 
        catch (Exception e) {
               ExceptionHandler.handleException(e);
        }
    }


    /**
     * Adds a message to the EventSchedulingLog.
     *
     * @param s  The message to add to the log.
     */
    public synchronized void log(String s) {

        if (loggingEnabled) {
        	
        	try {
        		// get the file output stream and write it in there too
        		File logDirectory = getLogDirectory();
        		// The file is opened in append mode on every call, using a path relative to the
        		// working directory. getLogDirectory is called first so that "logs" exists.
        		FileOutputStream fos = new FileOutputStream("logs/eventScheduling" + contextId + ".log",true);
        		
        		PrintWriter writer = new PrintWriter(fos);
        		Date d = new Date();
        		writer.write("[" + d + "] - ");
        		writer.write(s+"\n");
        		writer.close();
        		
				// After each append the file is handed to shrinkLogFile, which keeps its size in
				// check.
				ExceptionHandler.shrinkLogFile("logs/eventScheduling" + contextId + ".log");
				
        			
        	} catch (Exception e) {e.printStackTrace();}
            // The in-memory copy is kept even if the file write failed.
            messages.addElement(s);
            timestamps.addElement(new java.util.Date());
            // The message and timestamp lists shift together, so index i in one always matches
            // index i in the other. At most maxEntries (1000) are kept, oldest first out.
            if (messages.size() > maxEntries) {
                messages.removeElementAt(0);
                timestamps.removeElementAt(0);
            }
        }
    }
    
    public static File getLogDirectory() {
		File logDirectory = new File("logs");
		if (!(logDirectory.exists())) {
			// The result of mkdir is ignored. If it fails, the file open in log throws and that
			// exception is caught there.
			logDirectory.mkdir();
		}
		return logDirectory;
    }

    /**
     * Adds a message to the log.
     *
     * @param  r  The request object to extract the context from.
     * @param  s  The message to log.
     */
     public static void log(Request r, String s) {
        int contextId = ContextManager.getContextId(r);
        log(s, contextId);
     }
     
    /**
     * Always uses the context specified in the string.
     *
     * @param  s  The message to log.
     * @param  contextId The context to log to.
     */
     public static void log(String s, int contextId) {
        getInstance(contextId).log(s);    
     }

    /**
     * Dumps the error log for viewing.
     *
     * @return    A string showing the contents of the log.
     */
    public synchronized String dump() {
        // Make a buffer to hold output
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        // Display each error
        for (int i = 0; i < messages.size(); i++) {
            Object o = messages.elementAt(i);
            pw.print("[" + timestamps.elementAt(i) + "] - "+o+"\n");
        }

        // Flush the writers
        pw.close();

        // Each line reads "[timestamp] - message", in the order the messages were logged.
        return sw.toString();
    }


     /**
     * Clears the log
     *
     */
    public synchronized void clear() {
        // Both lists are cleared together to keep their indexes aligned.
        messages.setSize(0);
        timestamps.setSize(0);
        return;
    }    

    private boolean loggingEnabled = false;     
    private Vector messages = new Vector();
    private Vector timestamps = new Vector();
    private static int maxEntries = 1000;
}
