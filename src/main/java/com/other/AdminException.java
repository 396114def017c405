/*
 * Shows recorded exceptions to administrators: requests without an ADMIN long-term entry get the
 * error page, otherwise the admin menu is built and the stored stack traces are published.
 */
package com.other;

public class AdminException implements Action
{
    public void process(Request aRequest)
    {
        if (aRequest.mLongTerm.get("ADMIN") == null) {
            aRequest.mCurrent.put("page", "com.other.error");
            aRequest.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
    
        AdminMenu.getAdminSelectMenu( aRequest );

        // Clearing runs before the read, so a request carrying clear displays the handler's state
        // just after clearing.
        if ( aRequest.mCurrent.get( "clear" ) != null )
        {
            ExceptionHandler.getInstance().clear();
        }
        
        aRequest.mCurrent.put( "exceptions", ExceptionHandler.getInstance().getStackTrace() );
    }
}
