/*
 * Starts the application's HTTP server. main loads helper jars, reads the command line and a
 * properties file into the shared static config, and falls back to an install handler when that
 * configuration is missing. start2 then starts the HttpConnectionQueue thread, binds the listening
 * socket through the constructor, tries to open a browser and instantiates startup classes. It
 * finally blocks in serve, which hands each accepted socket to the queue. The static config and
 * port are read by all of these, so values set in main must be in place before start2 runs.
 */
package unnamed;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class BugTrack
{
    public ServerSocket serverSocket;
    public HttpConnectionQueue handler;



    /**
     * Default port; -p on the command line replaces it, and a parseable BugTrack.port in config
     * replaces that in turn.
     */
    public static int port=10000;
    public static Properties config=new Properties();
    public static String version="4.14";
    public static Date releaseDate=new Date(103,10,1,0,0,0);
    /**
     * Read timeout in milliseconds applied to each accepted socket.
     */
    public static int socketTimeout=5000;
    /**
     * Set when the server config can't be loaded or install.cfg exists.
     */
    public static boolean installMode=false;


    public BugTrack(HttpConnectionQueue handler) throws IOException
    {
        // A parseable BugTrack.port overrides the static port, even one set by -p; a missing or
        // bad value keeps the current port.
        String portstr=(String)config.getProperty("BugTrack.port");
        String host=(String)config.getProperty("BugTrack.ip");
        try
        {
            BugTrack.port=Integer.parseInt(portstr);
        }
        catch(Exception e){}

            // Binds with a backlog of 20 on the configured address; if that fails it retries on
            // all interfaces, and an IOException from the retry propagates to start2.
            try
            {
                if ((host!=null)&&(host.length()>0))
                {
                    this.serverSocket=new ServerSocket(BugTrack.port,20,InetAddress.getByName(host));
                }
                else
                {
                    this.serverSocket=new ServerSocket(BugTrack.port,20);
                }
            }
            catch(Exception e)
            {
                this.serverSocket=new ServerSocket(BugTrack.port,20);
                e.printStackTrace();
            }


        this.handler=handler;

    }

    /**
     * Runs forever on the calling thread; an exception while accepting one connection is printed
     * and the loop continues.
     */
    public void serve()
    {
        while (true)
        {
            try
            {
                Socket socket=serverSocket.accept();
                ClientConnection conn=new ClientConnection(socket);
                handler.addConnection(conn);
                socket.setSoTimeout(BugTrack.socketTimeout);


            }

            catch (Exception e)
            {
                e.printStackTrace();
            }


        }

    }

    /**
     * Adds styleName and attachmentPrompts only where absent, so loaded values win, and returns
     * the same shared config object.
     */
    public static java.util.Properties defaultConfig()
    {
        if ((config != null) && (config.get("styleName") == null))
        {
        config.put("styleName", "main.css");
        }
        if ((config!=null)&&(config.get("attachmentPrompts")==null))
        {
            config.put("attachmentPrompts","2");
        }
        return config;
    }
    /**
     * Merges server.cfg into the existing config; on failure the error is printed and the config
     * is returned as it was.
     */
    public static Properties loadConfig()
    {
        try
        {
            config.load(new FileInputStream("server.cfg"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return config;
    }
    public static void setSetting(String setting,String value)
    {
        config.put(setting,value);
    }

    /**
     * The queue thread starts before the socket is bound, so it is running by the time connections
     * arrive; if binding fails, the outer catch prints the error and nothing is served.
     */
    public static void start2()
    {
        try
        {
            System.err.println("");
            System.err.println("Starting Brightwater Fast BugTrack (version "+BugTrack.version+")");
            if(License.getInstance().getLicenseNumber()>100)
                System.err.println("This software is registered to: "+License.getInstance().getRegistrationText());
            else
                System.err.println(License.getInstance().getRegistrationText());
            HttpConnectionQueue handler=new HttpConnectionQueue();
            new Thread(handler).start();
            BugTrack server=new BugTrack(handler);

            InetAddress myhost=InetAddress.getLocalHost();

            System.err.println("Fast BugTrack running at: http://"+myhost.getHostAddress()+":"+port+"/");
            System.err.println("                   at: http://"+myhost.getHostName()+":"+port+"/");
            System.err.println("                   at: http://localhost:"+port+"/");
            System.err.println("          and at other locations depends on server and network configuration");
            System.err.println("\nUsing a web browser, go to one of the addresses above to use Fast BugTrack. It  is  important to include \"http://\" in the url that you use.");
            String os=System.getProperty("os.name");

            if(os.startsWith("Windows"))
            {
                System.err.println("\nNOTE: Closing this window will cause the Fast BugTrack server to exit.");
            }
            try
            {
                if(BugTrack.defaultConfig().getProperty("disableBrowserLaunch")==null)
                {
                    // The time value makes each launch URL distinct. Setting disableBrowserLaunch
                    // to any value skips the launch, and failures while opening the browser are
                    // ignored.
                    String s = String.valueOf( System.currentTimeMillis() );
                    BrowserLauncher.openURL("http://"+myhost.getHostAddress()+":"+port+"?rand="+s);
                }
            }
            catch(Exception e)
            {

            }
            try
            {
                // every key in control.cfg names a class to instantiate at startup
                Properties props=new Properties();
                // A missing file or a class that fails to load or instantiate silently stops the
                // rest of the list; each class needs an accessible no-argument constructor.
                props.load(new FileInputStream("control.cfg"));
                for(Enumeration keys = props.keys(); keys.hasMoreElements();)
                {
                    Class.forName((String)keys.nextElement()).newInstance();
                }

            }
            catch(Exception e)
            {

            }
            server.serve();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    public static void main(String[] args)
    {
        try
        {
            // If the jars cannot be loaded, the process exits with status 1.
            Vector v=new Vector();
            v.addElement("ext.jar");
            v.addElement("server.jar");
            v.addElement("bugserver.jar");
            ResourceLoader.loadJars(v);
        }
        catch(Exception e)
        {
            System.err.println("Could not find bugserver.jar.  Must be in the current directory");
            System.exit(1);
        }
        boolean loaded=false;
        // Only args[0] is read, and args[1] as well for -p; "-p 8080" sets the port, and a missing
        // or bad number is ignored.
        if(args.length>0)
        {
            if("-p".equals(args[0]))
            {
                try
                {
                    BugTrack.port=Integer.parseInt(args[1]);
                }
                catch(Exception e)
                {
                    e.getMessage();
                }

            }
            else if("DEBUG".equals(args[0]))
            {
                DebugLog.openLog("debug.out");
                DebugLog.enabled=true;
            }
            else
            {
                // Any other first argument is tried as a config file; if it can't be read, it is
                // stored as the default handler class name instead.
                try
                {
                    config.load(new FileInputStream(args[0]));
                    loaded=true;
                    String df=(String)config.get("debugFile");
                    if((df!=null)&&(df.length()>0))
                    {
                        DebugLog.openLog(df);
                        DebugLog.enabled=true;

                    }

                }
                catch(Exception e)
                {

                }
                if(!loaded)
                {
                    config.put("com.other.HttpHandler.default",args[0]);
                }
            }

        }

        // Runs with -p, DEBUG or a handler name still read server.cfg here.
        if(!loaded)
        {
            try
            {
                config.load(new FileInputStream("server.cfg"));
                String df=(String)config.get("debugFile");
                if((df!=null)&&(df.length()>0))
                {
                    DebugLog.openLog(df);
                    DebugLog.enabled=true;

                }
                // restrictClose is replaced by restrictStatus with the value 1.
                if(config.get("restrictClose")!=null)
                {
                    config.remove("restrictClose");
                    config.put("restrictStatus","1");
                }
                File install=new File("install.cfg");
                if(install.exists())
                {
                    // Throwing reaches the same catch as a failed load, so an existing install.cfg
                    // forces install mode with com.other.Install as the default handler.
                    throw new Exception("install.cfg");
                }
            }
            catch(Exception e)
            {
                installMode=true;
                config.put("com.other.HttpHandler.default","com.other.Install");
            }
        }
        start2();
    }
}
