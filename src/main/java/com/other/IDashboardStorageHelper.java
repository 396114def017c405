/*
 * Declares storage for DashboardStruct records by long id: availability and connection state,
 * setup, loading, storing, deleting one dashboard, and removing all dashboard data.
 */
package com.other;

/**
 * IDashboardStorageHelper.java
 *
 * Interface for user-defined dashboards
 *
 */

public interface IDashboardStorageHelper
{
    abstract public String getDataAccessError();
    abstract public boolean checkDataConnection();
    abstract public boolean isDataAvailable();
    abstract public void setDataAvailable(boolean value);
    abstract public void init() throws Exception;

    abstract public DashboardStruct loadDashboard(long id)
        throws SelroriaDataAccessException;

    abstract public void storeDashboard(DashboardStruct d)
        throws SelroriaDataAccessException;

    /**
     * delete declares the general Exception, while load and store declare
     * SelroriaDataAccessException.
     */
    abstract public void delete(long id)
        throws Exception;

    abstract public void deleteDashboardData()
        throws Exception;
}
