/*
 * Declares storage for EventStruct records by long id: availability and connection state, setup,
 * loading, storing, deleting one event, and removing all event data.
 */
package com.other;

/**
 * IEventStorageHelper.java
 *
 * Interface for event storage
 *
 */

public interface IEventStorageHelper
{
    abstract public String getDataAccessError();
    abstract public boolean checkDataConnection();
    abstract public boolean isDataAvailable();
    abstract public void setDataAvailable(boolean value);
    abstract public void init() throws Exception;

    abstract public EventStruct loadEvent(long id)
        throws SelroriaDataAccessException;

    abstract public void storeEvent(EventStruct e)
        throws SelroriaDataAccessException;

    /**
     * delete declares the general Exception; load and store declare SelroriaDataAccessException.
     */
    abstract public void delete(long id)
        throws Exception;

    abstract public void deleteEventData()
        throws Exception;
}
