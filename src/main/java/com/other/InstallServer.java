/*
 * Applies the server settings from the first install form: it prepares the work directory, copies
 * default config files into it, writes the install marker, stores port, mail server and sender,
 * and moves on to the users step. Any failure returns to the install page with the error message.
 */
package com.other;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Hashtable;

public class InstallServer implements Action,SecurityOverride
{
    public void process( Request req )
    {
        // The session is marked valid and admin before any of the steps below, so it keeps both
        // flags even when they fail.
        req.mLongTerm.put("VALIDSESSION","1");
        req.mLongTerm.put("ADMIN","1");
        ConfigInfo ci = ContextManager.getConfigInfo( req );
        String workdir = ci.getWorkDir();
        String port = req.getAttribute("port");
        String smtpServer = req.getAttribute("smtpServer");
        String from = req.getAttribute("from");
        File f = null;
        try
        {
            f = new File ( workdir );
            if ( !f.isDirectory() )
            {
                // mkdir creates only the last directory, so the parent must already exist.
                if ( f.mkdir() == false )
                {
                    throw new Exception("Could not find directory \"" + f + "\" and could not create");
                }
            }
            if ( f.canWrite() == false )
            {
                throw new Exception("Cannot write to directory \"" + f + "\"");
            }
            File statcfg = new File( workdir + "/status.cfg" );
            File pricfg = new File( workdir + "/pri.cfg" );
            // Status and priority files are copied only when missing, keeping existing ones; the
            // assign files below are always overwritten.
            if ( statcfg.exists() == false )
            {
                Util.writeFile( ZipReader.getInstance("").readFile("bugs.orig/status.cfg"),workdir+"/status.cfg" );
            }
            if ( pricfg.exists() == false )
            {
                Util.writeFile( ZipReader.getInstance("").readFile("bugs.orig/pri.cfg"),workdir+"/pri.cfg" );
            }
            Util.writeFile( ZipReader.getInstance("").readFile("bugs.orig/assignComplex.cfg"),workdir+"/assignComplex.cfg" );
            Util.writeFile( ZipReader.getInstance("").readFile("bugs.orig/assignSimple.cfg"),workdir+"/assignSimple.cfg" );
            String output = "InProgress";
            Util.writeFile( new ByteArrayInputStream( output.getBytes() ), workdir+"/install.cfg" );
            Hashtable h = new Hashtable();
            h.put( "BugTrack.port",port );
            h.put( "BugTrack.bugdir",workdir );
            h.put( "smtpserver",smtpServer );
            h.put( "from", from );
            ci.updateHashtable(ConfigInfo.SERVER,h);
            // The port is also set as a global property, apart from the stored server settings.
            BugTrack.setGlobalProperty("BugTrack.port",port);
            req.mCurrent.put("page","com.other.InstallUsers");
            // On success the chain renders the users step within this same request.
            HttpHandler.getInstance().processChain(req);
        }
        catch ( Exception e )
        {
            req.mCurrent.put("ERROR","<b>ERROR :" + e.getMessage() + "</b><BR>" );
            req.mCurrent.put("page","com.other.Install");
            ExceptionHandler.handleException(e);
        }
    }
}
