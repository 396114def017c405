package com.other;

public class ImportRandom100Check implements Action
{

    public ImportRandom100Check()
    {
    }

    /**
     * Only checks for admin permission; no further checks are made.
     */
    public void process(Request req)
    {
        // Without ADMIN in the long-term session, the request goes to the error page.
        if( req.mLongTerm.get("ADMIN") == null )
        {
            req.mCurrent.put("page","com.other.error");
            req.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
            return;
        }
    }
}
