package com.other;

/**
 * Manages ReturnMessage storage to/from some source's data stream
 */
public interface IRetStorageHelper 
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
     * Prepares the data source for storage/retrieval
     */
    public void init ( ) throws Exception;
    /**
     * Load an existing ReturnMessage from the stream/source
     */
    public ReturnMessage loadRet ( long userId ) throws SelroriaDataAccessException;
    /**
     * Store the given ReturnMessage to the stream
     */
    public void storeRet ( ReturnMessage u ) throws SelroriaDataAccessException;
    /**
     * Erase all ReturnMessage data
     */
    public void deleteRetData ( ) throws Exception;
  
}
