/*
 * Declares the operations a bug storage backend provides: availability and connection state, named
 * long ids and the bug id, loading and storing BugStruct records, archive handling, backups,
 * refresh, and removal of all bug data. Archive methods name a bug and an archive file, and
 * moveToRepository also takes a directory.
 */
package com.other;

import java.io.IOException;
import java.util.Vector;

/**
 * IBugStorageHelper.java
 * <p>
 * Interface for bug storage helper.
 */


public interface IBugStorageHelper
{
    public abstract String getDataAccessError();

    public abstract boolean checkDataConnection();

    public abstract boolean isDataAvailable();

    public abstract void setDataAvailable(boolean value);

    /**
     * Named id values and the bug id each have a setter and a getter, both declaring IOException.
     */
    public abstract void setGenericId(String name, long value)
        throws IOException;

    public abstract long getGenericIdNoIncrement(String sname)
        throws IOException;

    public abstract void setBugId(long value)
        throws IOException;

    public abstract long getBugIdNoIncrement()
        throws IOException;

    public abstract BugStruct loadBug(
        long bugId)
        throws Exception, SelroriaDataAccessException;

    /**
     * The archive methods take a bugFile name that selects the archive, and getArchivedBugs also
     * takes a directory.
     */
    public Vector getArchivedBugs(String bugDir, String bugFile)
        throws SelroriaDataAccessException;

    public BugStruct getArchivedBug(long BugId, String bugFile)
        throws SelroriaDataAccessException;

    public boolean checkForArchive(long bugid)
        throws SelroriaDataAccessException;

    public void archiveBug(long bugId)
        throws SelroriaDataAccessException;

    public void unarchiveBug(long bugId, String bugFile)
        throws SelroriaDataAccessException;

    public void moveToRepository(long bugId, String bugDir, String bugFile)
        throws SelroriaDataAccessException;

    public void deleteArchivedBug(long bugId, String bugFile)
        throws SelroriaDataAccessException;

    public void storeBug(BugStruct bug)
        throws SelroriaDataAccessException;


    public void init()
        throws IOException;

    /**
     * Both backups write to a directory for a request; backupFilter is the second variant.
     */
    public void backupAll(String dir, Request req)
        throws Exception;


    public void backupFilter(String dir, Request req)
        throws Exception;

    public void refresh()
        throws IOException;

    public void deleteBugData()
        throws Exception;

}
