package com.other;

/**
 * Interface to manage access to the workflow data source.
 */
public interface IWfStorageHelper 
{
    /**
     * Returns the error string of the most recent data access attempt
     */
    public String getDataAccessError();
    /**
     * Checks availability and accessibility of the physical data source
     */
    public boolean checkDataConnection ( );
    /**
     * True if the data source is available
     */
    public boolean isDataAvailable ( );
    /**
     * Sets whether the data source is available
     */
    public void setDataAvailable ( boolean val );
    /**
     * This is used to set up the data source
     */
    public void init ( ) throws Exception;
    /**
     * Retrieves the specified workflow from the data source
     */
    public WorkflowStruct loadWf ( long handle ) throws SelroriaDataAccessException;
    /**
     * Stores the given WorkflowStruct to the data source
     */
    public void storeWf ( WorkflowStruct wf) throws SelroriaDataAccessException;
    /**
     * Deletes the specified workflow from the data source
     */
    public void deleteWf ( long handle ) throws Exception;
    /**
     * Erases all WorkflowStruct data from the source
     */
    public void deleteWfData ( ) throws Exception;
}
