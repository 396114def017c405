/*
 * Stores each bug as a text file named "b<id>.bug" in the bug directory and parses such files back
 * into BugStruct objects. save writes struct.toString() as bytes. load reads "Name: value" lines,
 * bracketed history entries and length-prefixed text blocks. loadAll loads every such file into a
 * table keyed by id, after clearing each bug's entry text. A single shared instance is returned by
 * getInstance.
 */
package unnamed;

import com.other.AttachmentDescriptor;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ExceptionHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

/**
 * Stores bugs as files in the bug directory and reads
 * them back.
 */
public class StorageFactory implements StorageHelper
{
    public static StorageFactory instance = null;
    
    private StorageFactory() {}
    
    public static StorageFactory getInstance()
    {
        if (instance == null)
            instance = new StorageFactory();
       
        return instance;
    }
    
    public void save(BugStruct struct) throws java.io.IOException
    {
	    // A negative id marks a bug that has never been saved, so it takes the next value of the
	    // "BugCount" counter before its file name is built.
	    if (struct.mId < 0)
	        struct.mId = BugManager.getId("BugCount");
	       
	    // Write the bug to a file as a byte array
	    
	    byte[] buffer = AttachmentDescriptor.getByteArray(struct.toString());
	    
	    // Id 42 gives "b42.bug". load and loadAll rely on this naming pattern.
	    File f = new File(BugManager.getBugDirectory(),"b" + Long.toString(struct.mId) + ".bug");
	    
	    FilterOutputStream fos = new DataOutputStream(new FileOutputStream(f));
	    fos.write(buffer);
     
	    fos.close();
    }

    public void loadAll(Hashtable hashtable) throws IOException
    {	    
	    // Read all of the bugs in the directory
	    
	    File directory = new File(BugManager.getBugDirectory());
	    // list returns null when the path is not a directory or cannot be read. In that case an
	    // error is printed and the table is left untouched.
	    String filelist[] = directory.list();
	    
	    if (filelist == null)
	    {
	        System.err.println("ERROR: There has been an error initializing FastBugTrack" +
	            ".  The directory \"" + directory + "\" is not a directory, or is not readable." +
	            "  Please check your configuration file and restart.");
	        
	        return;
	    }
	        
        for (int i = 0; i < filelist.length; i++)
        {
           
            // Each file name is logged only when DebugLog is enabled.
            DebugLog.log("D001:" + filelist[i]);
            
            int index;
            
            // ".bug" must occur after the first character. The id is the text between the first
            // character and ".bug": for "b42.bug", index is 3 and substring(1, 3) is "42".
            if ((index = filelist[i].indexOf(".bug")) > 0)
            {
                try
                {
                    BugStruct st = load(Long.parseLong(filelist[i].substring(1,index)));
                    
	                // Strip out the text of the bug entries
	                st.clearBugEntries();
	                // The key is the id read from the file's contents, not the id in the file
	                // name.
	                hashtable.put(new Long(st.mId), st);
                }
                catch (Exception e)
                {
                    // Incorrectly formatted file... Report it and go on...
                    System.err.println ("Here's filelist: " + filelist[i]);
                    // A file that fails to parse is reported, and the loop goes on to the next
                    // file.
                    ExceptionHandler.handleException(e);
                }
            }
        }
    }
    
    public BugStruct load(long id)
        throws IOException
    {
        BufferedReader r = BugManager.getProperBufferedReader(new FileInputStream(new File(BugManager.getBugDirectory(),"b" + id + ".bug")));
        
        BugStruct st = new BugStruct();
        try {

	    String v = null;
	    
	    // For backwards compatibility
	    
	    double version = 1.0;
	    
	    // Each line is matched by a prefix at position 0, and unrecognized lines are ignored. The
	    // loop ends at end of file, and any parse exception passes to the caller after the reader
	    // is closed.
	    do
        {
            v = r.readLine();
	        if (v == null)
	            break;
	            
	        // Each substring offset equals the length of its prefix: "Id: " has 4 characters, so
	        // "Id: 42" gives "42".
	        if (v.indexOf("Id: ") == 0)
	            st.mId = Long.parseLong(v.substring(4));
	        else if (v.indexOf("Subject: ") == 0)
	            st.mSubject = v.substring(9);
	        else if (v.indexOf("Priority: ") == 0)
	            st.mPriority = Integer.parseInt(v.substring(10));
	        else if (v.indexOf("Project: ") == 0)
	            st.mProject = v.substring(9);
			else if (v.indexOf("Area: ") == 0)
	            st.mArea = v.substring(6);
	        else if (v.indexOf("Environment: ") == 0)
	            st.mEnvironment = v.substring(13);
				else if (v.indexOf("Version: ") == 0)
	            st.mVersion = v.substring(9);
	        else if (v.indexOf("EnteredBy: ") == 0)
	            st.mEnteredBy = v.substring(11);
	        else if (v.indexOf("NotifyList: ") == 0)
	            st.mNotifyList = v.substring(12);
	        else if (v.indexOf("Parent: ") == 0)
	            st.mParent = Integer.parseInt(v.substring(8));
	        else if (v.indexOf("RequestedDueDate: ") == 0)
	            st.mRequestedDueDate = new Date(Long.parseLong(v.substring(18)));
	        else if (v.indexOf("ActualCompletionDate: ") == 0)
	            st.mActualCompletionDate = new Date(Long.parseLong(v.substring(22)));
	        else if (v.indexOf("EstimatedHours: ") == 0)
	            st.mEstimatedHours = Double.valueOf(v.substring(16));
	        else if (v.indexOf("ActualHours: ") == 0)
	            st.mActualHours = Double.valueOf(v.substring(13));
	        else if (v.indexOf("PercentComplete: ") == 0)
	            st.mPercentComplete = Double.valueOf(v.substring(17));
			else if (v.indexOf("[") == 0)
	        {
				String s = null;
				
				// After a "[" line, the next line may be the "v1.1" marker. If it is, the line
				// after it becomes the entry's first argument; otherwise that first line is used
				// directly.
				if ((s = r.readLine()).equals("v1.1"))
				{
					version = 1.1;
					s = r.readLine();
				}
				
	            // The rest of the entry is: the entry time in milliseconds, the user, the user
	            // list, and the length-prefixed text.
	            Date dateEntered = new Date(Long.parseLong(r.readLine()));
	            String user = r.readLine();
	            String userList = r.readLine();
	            String bugText = readString(r);
	            	            
	            BugEntry entry = new BugEntry(s, user, userList, bugText, dateEntered);
	            
	            // Read in the user fields if there are any
				String line = r.readLine();
            
				// Skip a single blank line, if any.
				
				if (line != null && line.length() == 0)
					line = r.readLine();
            
	            // A USERFIELDS block has a count line, then for each field an id line followed by
	            // a length-prefixed value.
	            if (line.indexOf("USERFIELDS:") == 0)
	            {
	                int i = 0;
	                int size = 0;
                
	                s = r.readLine();
	                size = Integer.parseInt(s);
                
	                for (i = 0; i < size; i++)
	                {
	                    s = r.readLine();
	                    bugText = readString(r);
                    
	                    entry.setUserField(new Integer(s), bugText);
	                }
	            }
            
	            st.addBugEntry(entry);
	        }
	        else if (v.indexOf("USERFIELDS:") == 0)
	        {
	            int i = 0;
	            int size = 0;
                
	            // Bug-level user fields use the same layout as entry-level ones but are stored on
	            // the bug itself.
	            String s = r.readLine();
	            size = Integer.parseInt(s);
                
	            for (i = 0; i < size; i++)
	            {
	                s = r.readLine();
	                v = readString(r);
                    
	                st.setUserField(new Integer(s), v);
	            }
	        }
	        else
	        {
	            // Ignore unrecognized fields
	        }
        }
        while (v != null);
        } finally {
            // The reader is closed whether parsing succeeds or throws.
            r.close();
        }
    
        // The entry date is the date the first bug entry was entered
    
        st.mDateEntered = ((BugEntry)st.mBugHistory.elementAt(0)).mWhen;
        st.mElapsedTime = BugManager.getElapsedTime(st);
        
        return st;
	}
	
	/**
	 * Reads a decimal length line, then exactly that many characters, calling read repeatedly
	 * because one call may return fewer. For example, "5" followed by "hello" gives "hello". The
	 * newline after the text is left unread, so load skips one blank line after entry text.
	 */
	private static String readString(BufferedReader st)
		throws IOException
	{	
		String countString = st.readLine();
		
		int count = Integer.parseInt(countString);
	
		// Read in the given number of characters
	
		char[] buffer = new char[count];
	   
		int n = count;
		int index = 0;
	
		while ((n > 0) && (index >= 0))
		{
			// The offset count - n is the number of characters already read, so each read
			// continues where the last one stopped.
			index = st.read(buffer, (count - n), n);
			n -= index;
		}
	   
		// Return the string thus constructed.
	   
		return new String(buffer);
	}
}
