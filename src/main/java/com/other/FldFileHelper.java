/*
 * Loads, stores and deletes user-field definitions kept as "F<id>.fld" files through the
 * FileHelper base class. Instances are cached one per context id, and each lookup rebinds the
 * instance to the given BugManager. Loaded fields go into the BugManager only when their name is
 * in the context's FIELDS configuration. New fields get ids from the "FCount" generic counter when
 * they are first stored.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.util.Hashtable;

/** 
 *	The FldFileHelper handles management of fld files
*/

public class FldFileHelper extends FileHelper implements IFldStorageHelper
{
    /**
     * Maps a context id (Integer) to that context's single helper.
     */
    private static Hashtable mInstanceTable = new Hashtable ();

    private FldFileHelper (BugManager bm)
    {
        super (bm, ".fld");
    }



    /**
     * The constructor is private, so this is the only way to get an instance. The cached helper's
     * mBugManager is replaced on every call, so it always points at the most recent BugManager
     * passed for that context.
     */
    public static FldFileHelper getInstance (BugManager bm)
    {
        Integer i = new Integer (bm.mContextId);
        
         
        if (mInstanceTable.get (i) == null) {
            FldFileHelper instance = new FldFileHelper (bm);
            mInstanceTable.put (i, instance);
        }
        
         
        FldFileHelper ret = (FldFileHelper)mInstanceTable.get (i);
        
         
        ret.mBugManager = bm;
        
         
        return (ret);
    }
    
    /** Loads in all the Fld information and puts it in BugManager */
    @Override
    public void doLoad (long id, boolean fromTemplate)
        throws SelroriaDataAccessException
    {
        UserField uf = loadFld (id);
        
         
        ConfigInfo ci = ContextManager.getConfigInfo (mBugManager.mContextId);
        
         
        Hashtable fHash = ci.getHashtable (ConfigInfo.FIELDS);
        
         
        // A field whose name is not in the FIELDS configuration is read but silently dropped.
        if (fHash.get (uf.mName) != null) {
            mBugManager.addField (uf);
        }
    }
    
    /** Resets the field information */
    @Override
    public void doReset ()
    {
        mBugManager.resetFldList ();
    }
    
    /** Retrieves a field given the field id */
    @Override
    public UserField loadFld (long id)
        throws SelroriaDataAccessException
    {
        try {
            BufferedReader br = getBufferedReader ("F" + id + ".fld", true, false);
            
            UserField uf = new UserField (mBugManager.mContextId);
            
            uf.decodeFldInfo (br);
            
             
            br.close ();
            
             
            return (uf);
        }
        catch(Exception e) {
            ExceptionHandler.handleException (e);
            // Any read or decode failure is logged and rethrown as SelroriaDataAccessException
            // carrying the id.
            throw new SelroriaDataAccessException ("Load " + id + ": Fld Data Access Exception");
        }
    }
    
    /** Store a field */
    @Override
    public void storeFld (UserField uf)
        throws SelroriaDataAccessException
    {
        storeFld (uf, null);
    }
    
    /** Store a field */
    public void storeFld (UserField uf, String bugDir)
        throws SelroriaDataAccessException
    {
        try {
            // A negative id means the field is new. It takes the next "FCount" value, cast to int;
            // for example, a counter value of 12 gives F12.fld.
            if (uf.mId < 0) {
                //  get the next in the id sequence
                
                long gnum = mBugManager.getGenericId ("FCount");
                uf.mId = (int) gnum;
            }
            
            String filename = "F" + uf.mId + ".fld";
            
            String dir = mBugManager.getBugDirectory ();
            
            // An explicit bugDir overrides the BugManager's directory, and the id is still
            // assigned first.
            if (bugDir != null)
                dir = bugDir;
            
             
                
            byte byteArray[] = AttachmentDescriptor.getByteArray (uf.encodeFldInfo (), true, 'c');
                
            storeFile (dir, filename, byteArray);
        }
        catch (Exception e) {
            ExceptionHandler.handleException (e);
            throw new SelroriaDataAccessException ("Store " + uf.mId + ": Fld Data Access Exception");
        }
    }
    
    /** Deletes all the field data */ 
    @Override
    public void deleteFldData ()
        throws Exception
    {
        // Removes the .fld files, then the FCount file named after the counter storeFld uses; the
        // result of delete is ignored.
        deleteExtensionData ();
        
         
        //let's remove FCount
        
         
        File ff = new File (mBugManager.mBugDir, "FCount");
        
         
        ff.delete ();
    }

} // end of FldFileHelper
