/*
 * Declares storage for ReportStruct records by long id: availability and connection state, setup,
 * loading, storing, deleting one report, and removing all report data.
 */
package com.other;

/**
 * IRepStorageHelper.java
 *
 * Interface for user-defined reports
 *
 */

public interface IRepStorageHelper
{
    abstract public String getDataAccessError();
    abstract public boolean checkDataConnection();
    abstract public boolean isDataAvailable();
    abstract public void setDataAvailable(boolean value);
    abstract public void init() throws Exception;

    abstract public ReportStruct loadRep(long id)
        throws SelroriaDataAccessException;

    abstract public void storeRep(ReportStruct r)
        throws SelroriaDataAccessException;

    /**
     * delete declares the general Exception, while load and store declare
     * SelroriaDataAccessException.
     */
    abstract public void delete(long id)
        throws Exception;

    abstract public void deleteReportData()
        throws Exception;
}
