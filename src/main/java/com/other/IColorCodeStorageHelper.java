/*
 * Declares storage for ColorCodeStruct records by long id: availability and connection state,
 * setup, loading, storing, deleting one record, and removing all color-code data.
 */
package com.other;

/**
 * IColorCodeStorageHelper.java
 *
 * Interface for user-defined color codes
 *
 */

public interface IColorCodeStorageHelper
{
    abstract public String getDataAccessError();
    abstract public boolean checkDataConnection();
    abstract public boolean isDataAvailable();
    abstract public void setDataAvailable(boolean value);
    abstract public void init() throws Exception;

    abstract public ColorCodeStruct loadColorCode(long id)
        throws SelroriaDataAccessException;

    abstract public void storeColorCode(ColorCodeStruct cc)
        throws SelroriaDataAccessException;

    /**
     * delete declares the general Exception, while load and store declare only
     * SelroriaDataAccessException.
     */
    abstract public void delete(long id)
        throws Exception;

    abstract public void deleteColorCodeData()
        throws Exception;
}
