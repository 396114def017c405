/*
 * Declares storage for Project records by long id: availability and connection state, setup,
 * loading, storing, trashing by an int type and id, deleting by id, removing all project data, and
 * refresh.
 */
package com.other;

import java.io.IOException;

/**
 * IProjectStorageHelper.java
 * <p>
 * Interface for Project manager storage helper.
 */

public interface IProjectStorageHelper
{

    public abstract String getDataAccessError();

    public abstract boolean checkDataConnection();


    public abstract boolean isDataAvailable();

    public abstract void setDataAvailable(boolean value);

    public abstract void init() throws Exception;

    public abstract Project loadProject(long id)
        throws SelroriaDataAccessException;

    public abstract void storeProject(Project p)
        throws SelroriaDataAccessException;

    /**
     * As in the group helper, trashing takes an int type besides the id, while deleting takes only
     * the id.
     */
    public abstract void trashProject(int type, long id)
        throws Exception;

    public abstract void deleteProject(long id)
        throws Exception;

    public abstract void deleteProjectData()
        throws Exception;

    /**
     * refresh declares IOException, as it does in the bug helper.
     */
    public abstract void refresh()
        throws IOException;

}
