/*
 * Declares the storage of ChartStruct charts by long id, with a check of the data connection, an
 * availability flag and an init step.
 */
package com.other;

/**
 * IChartStorageHelper.java
 *
 * Interface for user-defined charts
 *
 */

public interface IChartStorageHelper
{
    abstract public String getDataAccessError();
    abstract public boolean checkDataConnection();
    abstract public boolean isDataAvailable();
    abstract public void setDataAvailable(boolean value);
    abstract public void init() throws Exception;

    /**
     * Loading and storing throw SelroriaDataAccessException, while init and the deletes may throw
     * any Exception.
     */
    abstract public ChartStruct loadChart(long id)
        throws SelroriaDataAccessException;

    abstract public void storeChart(ChartStruct cs)
        throws SelroriaDataAccessException;

    /**
     * Removes a single chart.
     */
    abstract public void delete(long id)
        throws Exception;

    abstract public void deleteChartData()
        throws Exception;
}
