/*
 * Declares storage for MailRule records by long id: availability and connection state, setup,
 * loading, storing, and removing all mail-rule data.
 */
package com.other;

// Interface for mail rule storage
public interface IMailRuleStorageHelper
{
    abstract public String getDataAccessError();
    abstract public boolean checkDataConnection();
    abstract public boolean isDataAvailable();
    abstract public void setDataAvailable(boolean value);
    abstract public void init() throws Exception;

    abstract public MailRule loadMailRule(long id)
        throws SelroriaDataAccessException;

    abstract public void storeMailRule(MailRule mr)
        throws SelroriaDataAccessException;

    /**
     * Only bulk removal is declared; there is no per-id delete.
     */
    abstract public void deleteMailRuleData()
        throws Exception;
}
