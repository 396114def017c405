/*
 * Project step of the install: it requires at least one user of type admin, then shows the project
 * configuration through AdminOne and bolds step 3.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

public class InstallProjects implements Action
{
    public void process( Request r )
    {

        BugManager bm = ContextManager.getBugManager( r );
        Hashtable users = bm.getUserProfileList();
        boolean adminFound = false;
        Enumeration e = users.elements();
        // Stops at the first user whose type is admin; null entries are skipped.
        while( e.hasMoreElements() )
        {
            UserProfile up = (UserProfile)e.nextElement();
            if ( up != null )
            {
                String type = Login.getUserType( r, up.mLoginId, bm.mContextId );
                if( "admin".equals( type ) )
                {
                    adminFound = true;
                    break;
                }
            }
        }

        if( !adminFound )
        {   // do not install projects if no admin user is found
            // Without an admin, the users step is shown again with an error, and the project
            // configuration is not run.
            r.mCurrent.put("page","com.other.InstallUsers");
            r.mCurrent.put("errorString","<SUB sNoAdminUsersError>");
            HttpHandler.getInstance().processChain( r );
            return;
        }

        r.mCurrent.put("page", "com.other.AdminOne");
        r.mCurrent.put("category","project");
        r.mCurrent.put("configsequence","1");
        HttpHandler.getInstance().processChain(r);
        // Set back after the chain ran AdminOne, so this page is the one rendered.
        r.mCurrent.put("page","com.other.InstallProjects");
        r.mCurrent.put("STEP3","<b>");
        r.mCurrent.put("STEP3END","</b>");
    }
}
