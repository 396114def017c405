/*
 * Declares storage for DashboardComponent records by long id: availability and connection state,
 * setup, loading, storing, deleting one component, and removing all component data.
 */
package com.other;

/**
 * IDashboardComponentStorageHelper.java
 *
 * Interface for dashboard components
 *
 */

public interface IDashboardComponentStorageHelper
{
    abstract public String getDataAccessError();
    abstract public boolean checkDataConnection();
    abstract public boolean isDataAvailable();
    abstract public void setDataAvailable(boolean value);
    abstract public void init() throws Exception;

    abstract public DashboardComponent loadComponent(long id)
        throws SelroriaDataAccessException;

    abstract public void storeComponent(DashboardComponent c)
        throws SelroriaDataAccessException;

    /**
     * delete declares the general Exception, while load and store declare
     * SelroriaDataAccessException.
     */
    abstract public void delete(long id)
        throws Exception;

    abstract public void deleteComponentData()
        throws Exception;
}
