/*
 * Ends the install: removes install.cfg from the current directory, offers a link to this server,
 * bolds step 6 and sets the client thread exit flag.
 */
package com.other;

import java.io.File;
import java.net.InetAddress;

public class InstallFinal implements Action
{
    public void process( Request r )
    {
        try
        {
            // A failed delete is ignored.
            File f = new File("install.cfg");
            f.delete();
        }
        catch( Exception e )   {  }
        try
        {
            InetAddress address = InetAddress.getLocalHost();
            String port = ContextManager.getGlobalProperties(0).getProperty("BugTrack.port");
            // The timestamp makes each link differ.
            String rand = ""+System.currentTimeMillis();
            r.mCurrent.put ( "ClickHereLink", "http://"+address.getHostAddress()+":"+port+"?rand=" + rand );
        }
        catch( Exception e )
        {
            r.mCurrent.put ( "ClickHereLink", "<SUB URL>" );
        }
        r.mCurrent.put("STEP6","<b>");
        r.mCurrent.put("STEP6END","</b>");
        ClientThread.setExitFlag(true);
    }
}
