package com.other;

import java.io.IOException;

/**
 * Interface to define methods for user data access.
 */
public interface IUserStorageHelper 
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
     * Sets the next available user id to be used for a new user
     */
    public void setUserId ( long val ) throws IOException;
    /**
     * Returns the next available user id, WARNING: must be a non-incrementing call.
     */
    public long getUserIdNoIncrement() throws IOException;
    /**
     * Initializes the data source for access
     */
    public void init ( ) throws Exception;
    /**
     * Retrieves the user specified by the id
     */
    public UserProfile loadUser ( long id ) throws SelroriaDataAccessException;
    /**
     * Stores all data related to the given UserProfile
     */
    public void storeUser ( UserProfile u ) throws SelroriaDataAccessException;
    /**
     * Moves the UserProfile data to the trash
     */
    public void trashUser ( int area, long oldbugid ) throws Exception;
    /**
     * Deletes the user with the given id from the data source
     */
    public void deleteUser ( long id ) throws Exception;
    /**
     * Erases all user data from the data source
     */
    public void deleteUserData ( ) throws Exception;
}
