/*
 * Stores and loads color code records as files named "cc<id>.ccs" in a BugManager's bug directory,
 * with one helper cached per context id. getInstance hands out the cached helper and rebinds it to
 * the BugManager passed in. doLoad reads one file through loadColorCode and adds the result to
 * that BugManager. storeColorCode gives a record with a negative id a fresh id from the
 * "ColorCodeCount" counter before it encodes and writes the file. Load and store failures are
 * logged, then rethrown as SelroriaDataAccessException.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.util.Hashtable;

public class ColorCodeFileHelper extends FileHelper implements IColorCodeStorageHelper
	{
	/**
	 * Maps an Integer context id to the single ColorCodeFileHelper created for that context.
	 */
	private static Hashtable mInstanceTable = new Hashtable();
	
	private ColorCodeFileHelper(BugManager bm)
		{
		super(bm, ".ccs", "cc");
		}
	
	/**
	 * getInstance returns a ColorCodeFileHelper for the specific BugManager.
	 */
	public static ColorCodeFileHelper getInstance(BugManager bm)
		{
		Integer i = new Integer(bm.mContextId);
		if(mInstanceTable.get(i) == null)
			{
			ColorCodeFileHelper instance = new ColorCodeFileHelper(bm);
			mInstanceTable.put(i, instance);
			}
		ColorCodeFileHelper ret = 
			((ColorCodeFileHelper)mInstanceTable.get(i));
		// Rebinding on every call means the cached helper works against the BugManager most
		// recently passed for its context, not the one it was built with.
		ret.mBugManager = bm;
		return ret;
		}
	
    @Override
    public void doReset()
        {
        mBugManager.resetColorCodeList();
        }
    
    @Override
    public void doLoad(long id, boolean fromTemplate) throws SelroriaDataAccessException
        {
        ColorCodeStruct ctl = loadColorCode(id);
        mBugManager.addColorCode(ctl);
        }
    
    /**
     * Load a single color code file.
     */
	@Override
	public ColorCodeStruct loadColorCode(long id)
	    throws SelroriaDataAccessException
		{
		BufferedReader br;
		try
			{
			// The file name must match the "cc"+id+".ccs" pattern that storeColorCode writes.
			br = getBufferedReader("cc"+id+".ccs", true, false);

            ColorCodeStruct ccs = new ColorCodeStruct();
            ccs.mFilename = "cc"+id+".ccs";

            ccs.mContextId = mBugManager.mContextId;
            ccs.decodeColorCodeInfo(br);

			br.close();
			return(ccs);
			}
		catch(Exception e)
			{
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Load " + id +
			    ": ColorCode Data Access Exception");
			}
		}
	
	
    /**
     * Write a color code file to disk.
     */
	@Override
	public void storeColorCode(ColorCodeStruct ccs)
	    throws SelroriaDataAccessException
		{
		storeColorCode(ccs, null);
		}
	
	/**
	 * The same as storeColorCode(ccs), but you also give the path.
	 * You can pass null to default to the BugManager's bug directory.
     */
    public void storeColorCode(ColorCodeStruct ccs, String bugDir)
        throws SelroriaDataAccessException
        {
        try
            {
            // A negative id marks a record that has never been stored. For example, if
            // getGenericId returns 7, the record gets id 7 and is written as "cc7.ccs".
            if(ccs.mColorCodeId < 0)
                {
                long mId = mBugManager.getGenericId("ColorCodeCount");
                ccs.mColorCodeId = (int)mId;
                }
            
            ccs.mFilename = "cc"+ccs.mColorCodeId+".ccs";
            
            String dir = mBugManager.getBugDirectory();
            // A non-null bugDir overrides the default directory only for this write, and the file
            // name stays the same.
            if(bugDir != null)
                {
                dir = bugDir;
                }
            
            byte bs[] = AttachmentDescriptor.getByteArray(ccs.encodeColorCodeInfo(), true, 'c');
            storeFile(dir,ccs.mFilename, bs);
            }
        catch(Exception e)
            {
            ExceptionHandler.handleException(e);
            throw new SelroriaDataAccessException("Store " + ccs.mColorCodeId + 
                ": ColorCode Data Access Exception");
            }
        }

    /**
     * Delete a particular color code file.
     */
    @Override
    public void delete(long id)
        throws Exception
        {
        trashFile(mContextId, "cc"+id+".ccs");
        }

    /**
     * delete the extension data if it exists.  Include the identifier count
     * file ("ColorCodeCount").
     */
    @Override
    public void deleteColorCodeData()
        throws Exception
        {
        deleteExtensionData();
        
        // Also removes the counter file that storeColorCode draws new ids from.
        File rf = new File(mBugManager.mBugDir, "ColorCodeCount");
        rf.delete();
        }
	}
