/*
 * Declares storage for HierarchyStruct records by long id; HsFileHelper implements it with files
 * named "<id>.hs". It covers availability and connection state, setup, loading, storing, deleting
 * one record, and removing all of them.
 */
package com.other;

/**
 * IHsStorageHelper.java
 * <p>
 * Interface for storage helper.
 */

public interface IHsStorageHelper
{
    public String getDataAccessError();

    public boolean checkDataConnection();


    public boolean isDataAvailable();

    public void setDataAvailable(boolean value);

    public void init() throws Exception;

    /**
     * In HsFileHelper a failed load throws instead of returning null.
     */
    public HierarchyStruct loadHs(long id)
        throws SelroriaDataAccessException;

    public void storeHs(HierarchyStruct bugHs)
        throws SelroriaDataAccessException;

    public void deleteHs(long id)
        throws Exception;

    public void deleteHsData()
        throws Exception;

}
