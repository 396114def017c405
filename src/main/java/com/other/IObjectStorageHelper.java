/*
 * Declares storage for generic objects by long id: availability and connection state, loading,
 * storing, setup, archiving, the next id, and a link to an IObjectManager. That manager's
 * addObject, getObjects and reset work by int object type.
 */
package com.other;

import java.io.IOException;

/**
 * IObjectStorageHelper.java
 * <p>
 * Interface for object storage helper.
 */


public interface IObjectStorageHelper
{
    public abstract String getDataAccessError();

    public abstract boolean checkDataConnection();


    public abstract boolean isDataAvailable();

    public abstract void setDataAvailable(boolean value);

    public abstract Object loadObject(
        long bugId)
        throws Exception, SelroriaDataAccessException;

    public abstract void storeObject(Object obj)
        throws SelroriaDataAccessException;

    public abstract void init()
        throws IOException;

    public abstract void archiveObject(long objId)
        throws Exception, SelroriaDataAccessException;

    /**
     * getNextId returns an int, while loadObject and archiveObject take long ids.
     */
    public abstract int getNextId()
        throws Exception, SelroriaDataAccessException;

    public abstract void setObjectManager(IObjectManager iom);

	/**
	 * Interface fields are implicitly public static final, so implementers share these two values.
	 */
	public static final int TESTSPEC = 0;
	public static final int TESTSPEC_CF = 2;
}
