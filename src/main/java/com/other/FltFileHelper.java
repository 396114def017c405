/*
 * Loads, stores and deletes saved filters kept as "F<id>.flt" files through the FileHelper base
 * class, with one cached instance per context id. Each getInstance call rebinds that instance to
 * the given BugManager. Loading first reads the file's opening line to decide how to read the
 * whole file, then decodes it into a FilterStruct. New filters get ids from the "FSCount" generic
 * counter when they are stored.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/** 
 *	The FltFileHelper handles management of flt files
*/

public class FltFileHelper extends FileHelper implements IFltStorageHelper
{
    private static Hashtable mInstanceTable = new Hashtable ();

    private FltFileHelper (BugManager bm)
    {
        super (bm, ".flt");
    }

    /**
     * Creates the context's helper on first use and always replaces its mBugManager with the one
     * passed in.
     */
    public static FltFileHelper getInstance (BugManager bm)
    {
        Integer i = new Integer (bm.mContextId);
        
         
        if (mInstanceTable.get (i) == null) {
            FltFileHelper instance = new FltFileHelper (bm);
            mInstanceTable.put (i, instance);
        }
        
         
        FltFileHelper ret = (FltFileHelper)mInstanceTable.get (i);
        
         
        ret.mBugManager = bm;
        
         
        return (ret);
    }
    
    /** Loads a filter and adds it to the BugManager */
    @Override
    public void doLoad (long id, boolean fromTemplate)
        throws IOException
    {
        FilterStruct fs = loadFlt (id);
        
        // Unlike field loading, every loaded filter is added to the BugManager without any check.
        mBugManager.addFilter (fs);
    }
    
    /** Resets the filter information */
    @Override
    public void doReset ()
    {
        mBugManager.resetFltList ();
    }
    
    /** Retrieves a filter given the filter id */
    @Override
    public FilterStruct loadFlt (long id)
        throws SelroriaDataAccessException
    {
        FilterStruct fs = null;
        
         
        try {
            
            boolean checkCharset = false;
            // The file is opened once only to read its first line, then reopened from the start
            // for decoding.
            BufferedReader br = getBufferedReader ("F" + id + mExtension);
            String firstLine = br.readLine ();
            br.close ();        
             
            // A first line starting with 'c' turns on the charset check when the file is reopened.
            // An empty file (null line) or an empty first line throws here, which is caught and
            // rethrown as SelroriaDataAccessException.
            if (firstLine.charAt (0) == 'c') checkCharset = true;
             
            br = getBufferedReader ("F" + id + mExtension, checkCharset, false);
           
         
            fs = new FilterStruct (mBugManager.mContextId);
            
             
            fs.decodeFltInfo (br);
            
             
            br.close ();
            
             
            return (fs);
        }
        catch(Exception e) {
            ExceptionHandler.handleException (e);
            throw new SelroriaDataAccessException ("Load " + id + ": Flt Data Access Exception");
        }
    }
    
    /** Stores a filter */
    @Override
    public void storeFlt (FilterStruct fs)
        throws SelroriaDataAccessException
    {
        storeFlt (fs, null);
    }
    
    /** Stores a filter */
    public void storeFlt (FilterStruct fs, String bugDir)
        throws SelroriaDataAccessException
    {
        try {
            // A negative id marks a new filter; it takes the next "FSCount" value, kept as a long
            // with no cast.
            if (fs.mFilterId < 0) {
                //  get the next in the id sequence
                
                long gnum = mBugManager.getGenericId ("FSCount");
                fs.mFilterId = gnum;
            }
            
            String filename = "F" + fs.mFilterId + ".flt";
            
            String dir = mBugManager.getBugDirectory ();
            
            // An explicit bugDir overrides the BugManager's directory.
            if (bugDir != null)
                dir = bugDir;
            
             
                
            byte byteArray[] = AttachmentDescriptor.getByteArray (fs.encodeFltInfo (),true, 'c');
                
            storeFile (dir, filename, byteArray);
        }
        catch (Exception e) {
            ExceptionHandler.handleException (e);
            throw new SelroriaDataAccessException ("Store " + fs.mFilterId + ": Flt Data Access Exception");
        }
    }
    
    /** Deletes the filter from disk */
    @Override
    public void deleteFlt (long id)
        throws Exception
    {
        String filename = "F" + id + ".flt";
        
         
        // Passes the file to trashFile using the helper's mContextId rather than the BugManager's.
        trashFile (mContextId, filename);
    }
    
    /** Deletes all the filter data */
    @Override
    public void deleteFltData ()
        throws Exception
    {
        // Removes the .flt files, then the FSCount counter file; a failed delete is not reported.
        deleteExtensionData ();
        
         
        // let's remove FSCount
        
         
        File ff = new File (mBugManager.mBugDir, "FSCount");
        
         
        ff.delete ();
    }

} // end of FltFileHelper
