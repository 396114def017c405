/*
 * Declares storage for FilterStruct records by long id: availability and connection state, setup,
 * loading, storing, deleting one filter, and removing all filter data.
 */
package com.other;

/**
 * IFltStorageHelper.java
 *
 * Interface for saved searches
 *
 */

public interface IFltStorageHelper
{
    abstract public String getDataAccessError();
    abstract public boolean checkDataConnection();
    abstract public boolean isDataAvailable();
    abstract public void setDataAvailable(boolean value);
    abstract public void init() throws Exception;

    abstract public FilterStruct loadFlt(long id)
        throws SelroriaDataAccessException;

    abstract public void storeFlt(FilterStruct f)
        throws SelroriaDataAccessException;

    /**
     * deleteFlt declares the general Exception, unlike load and store.
     */
    abstract public void deleteFlt(long id)
        throws Exception;

    abstract public void deleteFltData()
        throws Exception;
}
