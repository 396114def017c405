/*
 * Declares storage for Group records by long id: availability and connection state, setup,
 * loading, storing, trashing by an int type and id, deleting by id, and removing all group data.
 */
package com.other;

/**
 * IGroupStorageHelper.java
 * <p>
 * Interface for Group storage helper
 */

public interface IGroupStorageHelper
{
    // Standard methods
    abstract public String getDataAccessError();

    abstract public boolean checkDataConnection();


    abstract public boolean isDataAvailable();

    abstract public void setDataAvailable(boolean value);

    abstract public void init() throws Exception;

    abstract public Group loadGroup(long id)
        throws SelroriaDataAccessException;

    abstract public void storeGroup(Group g)
        throws SelroriaDataAccessException;

    /**
     * Trashing takes an int type besides the id; deleteGroup takes only the id.
     */
    abstract public void trashGroup(int type, long id)
        throws Exception;

    abstract public void deleteGroup(long id)
        throws Exception;

    abstract public void deleteGroupData()
        throws Exception;
}
