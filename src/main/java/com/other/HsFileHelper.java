/*
 * Keeps one file-backed hierarchy-struct helper per context id and moves HierarchyStruct records
 * between "<id>.hs" files and the bug manager. getInstance returns the cached helper for a bug
 * manager's mContextId and rebinds it to that manager each time, so later calls use the newest
 * manager. loadHs reads and decodes a file, doLoad hands the decoded struct to the bug manager,
 * and storeHs encodes a struct and writes it under the manager's bug directory or a given one.
 * Load and store failures are logged and then raised as SelroriaDataAccessException rather than
 * returned as null.
 */
package com.other;

import java.io.BufferedReader;
import java.util.Hashtable;

/**
 * HsFileHelper.java
 * <p>
 * Implements the HS storage interface for file-based storage.
 */

public class HsFileHelper extends FileHelper implements IHsStorageHelper

{
    /**
     * Maps boxed context ids to their helper; this class adds entries and never removes them.
     */
    private static Hashtable mInstanceTable = new Hashtable();

    private HsFileHelper(BugManager bm)
    {
        super(bm, ".hs", "");
    }

    public static HsFileHelper getInstance(BugManager bm)
    {
        HsFileHelper ret = null;
        HsFileHelper instance;
        Integer i = new Integer(bm.mContextId);

        if (mInstanceTable.get(i) == null)
        {
            instance = new HsFileHelper(bm);
            mInstanceTable.put(i, instance);
        }

        ret = (HsFileHelper)mInstanceTable.get(i);
        // The cached helper is pointed at the caller's manager on every call, so managers sharing
        // a context id share one helper bound to whichever asked last.
        ret.mBugManager = bm;

        return ret;
    }

    public void doReset()
    {
        mBugManager.resetHsList();
    }

    public void doLoad(long id, boolean fromTemplate)
        throws SelroriaDataAccessException
    {
        mBugManager.addHierarchyStruct(loadHs(id));
    }

    /**
     * Reads "<id>.hs" and decodes it; any failure is logged and then reported as
     * SelroriaDataAccessException instead of returning null.
     */
    public HierarchyStruct loadHs(long id)
        throws SelroriaDataAccessException
    {
        try
        {
            BufferedReader br = getBufferedReader(id + ".hs", true, false);
            HierarchyStruct hs = new HierarchyStruct();

            hs.decodeHsInfo(br);

            br.close();

            return hs;
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        // Reached only when the try block failed, since success returns inside it.
        throw new SelroriaDataAccessException("Load " + id + ": Hs Data Access Exception");
    }

    public void storeHs(HierarchyStruct hs)
        throws SelroriaDataAccessException
    {
        storeHs(hs, null);
    }

    public void storeHs(HierarchyStruct hs, String bugDir)
        throws SelroriaDataAccessException
    {
        try
        {
            // The file is named by the child id, so loadHs(childId) finds it again.
            String filename = hs.mChildId + ".hs";
            String dir = mBugManager.getBugDirectory();

            // Use the given directory instead of the bug manager's, if provided

            if (bugDir != null)
                dir = bugDir;

            byte[] byteArray = AttachmentDescriptor.getByteArray
                (hs.encodeHsInfo(), true, 'c');

            storeFile(dir, filename, byteArray);
            return;
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        // As in loadHs, this is reached only after a logged failure.
        throw new SelroriaDataAccessException("Store " + hs.mChildId + ": Hs Data Access Exception");
    }

    public void deleteHs(long id)
        throws Exception
    {
        trashFile(mContextId, id + ".hs");
    }

    public void deleteHsData()
        throws Exception
    {
        super.deleteExtensionData();
    }
}
