/*
 * Declares storage for UserField records by long id: availability and connection state, setup,
 * loading, storing, and removing all field data.
 */
package com.other;

/**
 * IFldStorageHelper.java
 *
 * Interface for user field storage
 *
 */

public interface IFldStorageHelper
{
    abstract public String getDataAccessError();
    abstract public boolean checkDataConnection();
    abstract public boolean isDataAvailable();
    abstract public void setDataAvailable(boolean value);
    abstract public void init() throws Exception;

    abstract public UserField loadFld(long id)
        throws SelroriaDataAccessException;

    abstract public void storeFld(UserField f)
        throws SelroriaDataAccessException;

    /**
     * This interface has no per-id delete; only the bulk removal is declared.
     */
    abstract public void deleteFldData()
        throws Exception;
}
