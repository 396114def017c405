/*
 * Declares storage for configuration tables keyed by a string id: load into or from a Hashtable,
 * store with a char mode, delete one, or delete all.
 */
package com.other;

import java.io.FileNotFoundException;
import java.util.Hashtable;

/**
 * ICfgStorageHelper.java
 * <p>
 * Interface for CFG storage helper.
 */

public interface ICfgStorageHelper
{
    abstract public String getDataAccessError();

    abstract public boolean checkDataConnection();

    abstract public boolean isDataAvailable();

    abstract public void setDataAvailable(boolean value);

    abstract public void init()
        throws Exception;

    /**
     * Loading may also report a missing file through FileNotFoundException, separately from
     * data-access errors.
     */
    abstract public Hashtable loadCfg(
        String id, Hashtable cfg)
        throws SelroriaDataAccessException, FileNotFoundException;

    abstract public void storeCfg(
        String id, Hashtable cfg, char mode)
        throws SelroriaDataAccessException;

    /**
     * Deleting a single config returns a boolean.
     */
    abstract public boolean deleteCfg(String id)
        throws Exception;

    abstract public void deleteCfgData()
        throws Exception;
}
