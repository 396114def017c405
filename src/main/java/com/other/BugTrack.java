package com.other;

import selroria.custom.anritsu.ValidationData;
import selroria.internal.launcher.TrialGeneralThread;
import selroria.mobile.MobileController;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;

/**
 * Starts the server, its worker threads and the socket listener that accepts
 * browser connections.
 */
public class BugTrack
{
    /**
     * The version of the Server.
     */
	public static String mVersion = "10.02 [rev. 2]";
	/**
	 * Cached prefix built from the version and a unique revision.
	 */
	public static String revPrefix = null;
	/**
	 * A command line port override, if present.
	 */
	private static int portOverride = -1;
	/**
	 * The main socket the server uses to communicate to browsers.
	 */
    private ServerSocket mServer = null;
    /**
     * The thread that communicates with the browser clients.
     */
    private ClientThread mClientThread = null;
    /**
     * The live update thread.
     */
    private static LiveUpdateThread mLiveUpdateThread = null;
    /**
     * The port of the server.  This determines how the server can be reached.
     */
    private static int mServerPort = 10000;
    /**
     * The global properties, which is a cache of items in the server.cfg file.
     */
	private static Properties mGlobalProperties = new Properties();
	/**
	 * Set to true when server initialization is done.
	 */
	public static boolean mInitComplete = false;
	/**
	 * Set to true if SAML security is enabled.
	 */
	public static boolean mSamlEnabled = false;
	/**
	 * A fixed creation date.
	 */
	public static Date mCreationDate = new Date( 115, 7, 1, 0, 0, 0 );
	/**
	 * The timeout value when waiting for a client request in milliseconds.
	 */
	public static int SOCKET_TIMEOUT = 5000;
	/**
	 * Indicates if it is not possible to run the Server in its normal manner,
	 * so that it is necessary to go through an install procedure instead.
	 */
	public static boolean mInstallMode = false;
	/**
	 * The singleton instance.
	 */
	public static BugTrack mInstance = null;
	/**
	 * Indicates that the server should be terminated.
	 */
	public static boolean mExitFlag = false;
	/**
	 * Boolean to indicate if we want automatic launch of the browser.  This is
	 * set to false if the server is started as a service.
	 */
	public static boolean mBrowserLaunch = true;
	/**
	 * Set to true to have the database connection pool rebuilt on its next use.
	 */
	public static boolean mResetHikari = false;
	
    
    /**
     * Constructor for the class.
     *
     * @param ct thread for the server
     * @exception IOException
     */
    public BugTrack( ClientThread ct ) throws IOException
    {
        // Publishes this instance and clears the exit flag before the socket is bound, so a
        // previous run's exit request does not stop the new accept loop at once.
        mInstance = this;
        mExitFlag = false;

        // Both values come from the global properties, so they must be loaded before this
        // constructor runs; a missing or non-numeric port leaves mServerPort at its previous value
        // (10000 by default).
        String propPort = mGlobalProperties.getProperty("BugTrack.port");
        String propIP   = mGlobalProperties.getProperty("BugTrack.ip");
        try
        {
            mServerPort = Integer.parseInt(propPort);
        }
        catch(Exception ex)
        {
            // do nothing
        }

        // A port given on the command line or through -DPORT wins over the BugTrack.port property;
        // zero or negative values are ignored.
        if ( portOverride > 0 )
        {
            mServerPort = portOverride;
        }

        try
        {
            // If BugTrack.ip is empty or not set, bind to all addresses.
            if ( propIP != null && propIP.length() > 0 )
            {
                // The second argument is the backlog: at most 20 pending connections are queued
                // before further ones are refused.
                mServer = new ServerSocket( mServerPort, 20 ,
                                            InetAddress.getByName( propIP ) );
            }
            else
            {
                // With no BugTrack.ip the socket listens on every local address.
                mServer = new ServerSocket( mServerPort, 20 );
            }
        }
        catch (Exception e)
        {
        	//If this particular server socket creation fails, try to create a
        	//different one without an InetAddress
            mServer = new ServerSocket( mServerPort, 20 );
            e.printStackTrace();
        }
        mClientThread = ct;
    }

    /**
     * Get a prefix built from the version and a unique revision.
     *
     * @return String prefix for file name.
     */
	public static String getRevisionPrefix()
      {
		// Built once and cached; later changes to mVersion do not change the prefix.
		if ( revPrefix == null )
		{
			// strip all non-letter/digit characters from the version
			revPrefix = Util.onlyLettersAndDigits( mVersion ) + Util.getUniqueRevision();
		}

		return revPrefix;
      }

    /**
     * Loop until the exit flag is set and wait for clients that connect to the server.
     * Each connected client is handed to the client thread for later processing.
     */
    public void getClients()
    {
        // Listen for client connections
        while ( mExitFlag == false )
        {
            // Runs until mExitFlag is set; the socket is closed only after the loop ends.
            try
            {
            	//By doing this, the server socket will throw a SocketTimeoutException
            	//after this number of milliseconds every time .accept() gets called
            	//for the amount of time that there is no client connection request
            	//being received. This makes it possible to cleanly exit from
            	//the following while loop, which listens for client connections.
                mServer.setSoTimeout( SOCKET_TIMEOUT );

                Socket s = mServer.accept();
                ClientStruct clientStruct = new ClientStruct(s);
                mClientThread.addClient(clientStruct);
            }
            catch( SocketTimeoutException stex)
            {
            	//Do nothing. Just a tick of the while loop
            }
            catch ( Exception ex )
            {
                // Any other accept or hand-off error is reported and the loop keeps listening.
                ExceptionHandler.handleException(ex);
            }
        }
        try
        {
        	mServer.close();
        }
        catch ( Exception ex )
        {
        	ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Return the global server properties.
     *
     * @return Properties of the Server being managed
     */
    public static Properties getGlobalPropertiesX()
    {
		return getGlobalProperties();
    }
    
    /**
     * Simply return the current list of server administration properties.
     */
    private static Properties getGlobalProperties()
    {
    	return mGlobalProperties;
    }

    /**
     * Fills out some default properties if they aren't already set.
     *
     * @param in the unclean list of raw properties in the server's global area.
     *
     * @return Properties filled with needed default values
     */
	public static Properties fixProperties( Properties in )
    {
    	//make sure that the properties listed below are defined
     	if ( in != null && in.get("styleName") == null )
        {
    		//default stylesheet if none is set
        	in.put("styleName", "stylesheets/hyper/main.css" );
        }
    	// Each default is applied only when the key is absent, so values already in server.cfg are
    	// kept; a null input is returned as null.
    	if ( in != null && in.get("attachmentPrompts") == null )
        {
        	in.put("attachmentPrompts", "1" );
        }
     	if ( in != null && in.get("leadingZeros") == null )
        {
        	in.put("leadingZeros", "0" );
        }
      	if ( in != null && in.get("lockoutAttempts") == null )
        {
        	in.put("lockoutAttempts", "0" );
        }
      	if ( in != null && in.get("daysBeforePasswordChange") == null )
        {
        	in.put("daysBeforePasswordChange", "0" );
        }
      	if ( in != null && in.get("sessionTimeout") == null )
        {
        	in.put("sessionTimeout", "24" );
        }
      	if ( in != null && in.get("defaultNotifyHistoryType") == null )
        {
        	in.put("defaultNotifyHistoryType", "traceback" );
        }
      	if ( in != null && in.get("viewAllGroupSize") == null )
        {
        	in.put("viewAllGroupSize", "50" );
        }
  	    if ( in != null && in.get("PRODNAME") == null )
        {
        	in.put("PRODNAME", ServerConstants.PRODNAME );
        }
      	// The template default is added only when CHOOSETEMPLATE is non-empty.
      	if ( ServerConstants.CHOOSETEMPLATE.length() > 0 && in != null && in.get("Context0TemplateFile") == null )
        {
        	in.put("Context0TemplateFile", ServerConstants.CHOOSETEMPLATE );
        }

      	// The old keys are converted and then removed; when both are present, rowFieldTightLabel
      	// is handled last and its labelAbove wins.
      	if ( in != null && in.get("disableWholeRowLabels") != null )
        {
        	// convert setting to rowFieldFormat option
        	in.put("rowFieldFormat", "noLabel" );
        	in.remove("disableWholeRowLabels");
        }
      	if ( in != null && in.get("rowFieldTightLabel") != null )
        {
        	// convert setting to rowFieldFormat option
        	in.put("rowFieldFormat", "labelAbove" );
        	in.remove("rowFieldTightLabel");
        }

      	return in;
    }

    /**
     * Doubles every backslash in the given String.
     *
     * @param in the String that needs to be checked
     *
     * @return String the given String with escaped characters
     */
    public static String escapeSlashes( String in )
    {
    	// Builds the result by repeated concatenation; a null input returns an empty string.
    	// Example: a\b becomes a\\b.
    	String ret = "";

    	for (int i = 0; in != null && i < in.length(); i++)
    	{
    		char c = in.charAt( i );
    		if ( c == '\\' )
    		{
    			ret = ret + c;  // double it
    		}
    		ret = ret + c;
    	}

    	return ret;
    }
    
    /**
     * Converts an old stylesheet entry in the given properties into the
     * per-directory stylesheet path.
     *
     * @param props the server's set of global properties to check
     *
     * @return Properties the same as the input list, but with corrected values.
     */
    public static Properties stylesheetCorrection( Properties props )
    {
    	String styleName = BugTrack.stylesheetCorrection( props.getProperty("styleName") );
    	// When styleName is absent the properties are left unchanged.
    	if ( styleName != null )
    	{
    		props.setProperty( "styleName", styleName );
    	}

        return props;
    }
    
    /**
     * Converts an old stylesheet name into the per-directory stylesheet path.
     *
     * @param styleName the current value of the stylesheet property (which may be old)
     *
     * @return String that is the converted value or the unchanged value for use with newer stylesheets.
     */
     public static String stylesheetCorrection( String styleName )
     {
     	String ret = styleName;

     	if ( styleName != null )
		{
			// The match is case-sensitive, but the part after "prototype" is lowercased, e.g.
			// "prototypeBlue.css" becomes "stylesheets/blackCurve/blue.css".
			if ( styleName.startsWith("prototype") )
			{
    		    // styleName is reassigned here, so the conversion message below shows the
    		    // lowercased name rather than the stored value.
    		    styleName = styleName.toLowerCase();
				ret = "stylesheets/blackCurve/" + styleName.toLowerCase().substring( "prototype".length() );
			}
			else if ( styleName.startsWith("fit") )
    		{
				ret = "stylesheets/dropdown/" + styleName;
    		}
			else if ( styleName.startsWith("tab") )
    		{
    			ret = "stylesheets/tab/" + styleName;
    		}
			else if ( styleName.startsWith("black.css") || styleName.startsWith("blue.css") ||
					  styleName.startsWith("crimson.css") || styleName.startsWith("gray.css") ||
					  styleName.startsWith("main.css") )
    		{
    			ret = "stylesheets/hyper/" + styleName;
    		}
			else if ( styleName.startsWith("olrt.css") )
    		{
    			ret = "stylesheets/olrt/" + styleName;
    		}
			else if ( styleName.startsWith("leftMenu.css") || styleName.startsWith("passit.css") ||
					  styleName.startsWith("print.css") || styleName.startsWith("wideBlueCells.css") )
    		{
    			ret = "stylesheets/other/" + styleName;
    		}
		}

		// Names with no known prefix, including paths that already start with "stylesheets", are
		// returned unchanged and are not logged.
		if ( styleName != null && !styleName.equals(ret) && ret.startsWith("stylesheets") )
		{
			Debug.println( "Converted old stylesheet path : " + styleName );
		}

		return( ret );
    }

    /**
     * Reloads the global properties from the standard server configuration file.
     *
     * @return Properties of the server globals
     */
    public static Properties setGlobalPropertiesX()
    {
        try
        {
          // The old values are cleared first, so if server.cfg cannot be read only the defaults
          // from fixProperties remain.
          mGlobalProperties.clear();
          FileInputStream fis = new FileInputStream( "server.cfg" );
          mGlobalProperties.load( fis );

          mGlobalProperties = stylesheetCorrection( mGlobalProperties );
         
          MyByteArrayOutputStream.setBugCharset( mGlobalProperties.getProperty("bugcharset") );

          fis.close();
        }
        catch ( Exception e )
        {
          e.printStackTrace();
        }

        // Runs even if loading failed, so the defaults are always present.
        fixProperties( mGlobalProperties );

        return( mGlobalProperties );
    }
    
    /**
     * Sets a value for a property of the global properties, and then
     * performs the same fix methods on the list as are done on the list when it
     * is first loaded.
     * 
     * @param prop the name of the property being set.
     * @param value to be used for the property value.
     */
    public static void setGlobalProperty( String prop, String value )
    {
        mGlobalProperties.put( prop, value );
        // Defaults are re-applied so that removing or overwriting a key never leaves a required
        // setting missing.
        fixProperties( mGlobalProperties );
    }
    
    /**
     * Remove a property from the server's set of properties.
     * 
     * @param prop the name to remove from the global system properties.
     */
    public static void removeGlobalProperty( String prop )
    {
    	mGlobalProperties.remove( prop );
        fixProperties( mGlobalProperties );
    }

    public static Vector inactiveList = null;

    /**
     * Simple check to determine if a context is listed as being inactive.
     * 
     * @param contextId the id of the context.
     * 
     * @return true if the context is inactive, false otherwise.
     */
	public static boolean isInactiveContext( int contextId )
    {
    	// Context ids are stored as strings, so the int is converted before the lookup.
    	if ( inactiveList != null && inactiveList.contains("" + contextId) )
		{
			return( true );
		}

    	return( false );
    }

	/**
	 * Get the list of contexts that are installed on this server.  Without a
	 * "ContextList" property, context 0 and every existing directory data1 to
	 * data200 that is not listed as inactive are returned.
	 * 
     * @return Vector of String values of context IDs.
     */
    public static Vector getContextList()
    {
    	Vector contextList = new Vector();
    	String list;
    	Properties serverProps;

        // Rebuilt on every call; isInactiveContext reflects only the most recent call of this
        // method.
        inactiveList  = new Vector();

        serverProps = getGlobalProperties();

        // collect the inactive contexts, dropping duplicates
        if ( serverProps.get("InactiveContext") != null )
        {
        	StringTokenizer tokenizer = new StringTokenizer( serverProps.getProperty("InactiveContext"), " " );

        	while ( tokenizer.hasMoreElements() )
        	{
        		String next = (String)tokenizer.nextElement();

        		if ( !inactiveList.contains(next) )
        		{
        			inactiveList.addElement( next );
        		}
        	}

            // The property is written back without duplicates.
            serverProps.setProperty( "InactiveContext", Util.vector2String( inactiveList ) );
        }

        // An explicit ContextList replaces the directory scan, and context 0 is added only if it
        // is listed.
        if ( serverProps.get("ContextList") != null )
        {
        	// if present, use the ContextList entries as contexts, otherwise
			// look in the 1-200 range for the valid context directories.
			list = (String)serverProps.get("ContextList");
			StringTokenizer tokenizer = new StringTokenizer( list, " " );

			while ( tokenizer.hasMoreElements() )
			{
				String element = tokenizer.nextToken();

				if ( !inactiveList.contains(element) )
				{
					contextList.addElement( element );
				}
			}
        }
        else
        {
            // look for up to 200 tracks
        	contextList.addElement( "0" ); // default context

			// Only directories data1 to data200 are checked; higher numbers are never found by the
			// scan.
			for ( int c = 1; c <= 200; c++ )
			{
				File file = new File( "data" + c );
				if ( file.exists() && file.isDirectory() && !inactiveList.contains("" + c) )
				{
					contextList.addElement( "" + c );
				}
			}
        }

        return( contextList );
    }

	/**
	 * Sets up the locale and initializes each context with its template and title.
	 */
    public static void initializeContexts()
    {
    	String contextString;
    	Context context;
    	String localeLanguage;
    	String localeCountry;
    	Properties serverProps;

		serverProps = getGlobalProperties();

		// Locale settings apply only when tryLocale is set; both language and country must be
		// non-empty to replace the default.
		if ( serverProps.get("tryLocale") != null )
		{
			if ( serverProps.get("ShowEnglishDateLocale") != null )
			{
				Locale.setDefault( Locale.US );
			}

			localeLanguage = (String)serverProps.get("LocaleLanguage");
			localeCountry = (String)serverProps.get("LocaleCountry");

			if ( localeLanguage != null && localeLanguage.length() > 0 &&
				 localeCountry != null && localeCountry.length() > 0 )
			{
				Locale locale = new Locale( localeLanguage, localeCountry );
				Locale.setDefault( locale );
			}
		}

		Vector contextList = getContextList();

        // Fill out the contexts with their template and title from the
        // server properties, using issuetracktemplate.jar as default template.
		for ( int c = 0; c < contextList.size(); c++ )
		{
			contextString = (String)contextList.elementAt(c);
			// A non-numeric context id throws here and stops initialization of the remaining
			// contexts.
			int contextId = Integer.parseInt(contextString);
			
			context = ContextManager.getInstance().getContext( contextId );
			//make sure the contextId is set on the context object
			context.mContextId = contextId;

    		if ( serverProps.get("Context" + contextId + "TemplateFile") != null )
    		{
        	    context.mContextTemplate = (String)serverProps.get("Context" + contextId + "TemplateFile");
    		}
        	else
        	{
        	    context.mContextTemplate = "issuetracktemplate.jar";
        	}
					
    		if ( serverProps.get("Context" + contextId + "Title") != null )
    		{
    			context.mContextTitle = (String)serverProps.get("Context" + contextId + "Title");
    		}

    		// The template must be registered first, because context.init() reads through the
    		// reader set up here.
    		addContextToGlobalClassloader( context );
                
            // must occur after addContextToGlobalClassloader
            context.init();
		}
		
		//find and refresh all of the context's skin variables
		initializeContextSkinVariables();
	    
    }
    
    /**
     * Refreshes the skin variables of all contexts.
     */
    public static void initializeContextSkinVariables()
    {
    	String contextString;
    	
		Vector contextList = getContextList();
		
		for ( int c = 0; c < contextList.size(); c++ )
        {
		    // read in context specific stylesheet variables.
    		contextString = (String)contextList.elementAt(c);
			int contextId = Integer.parseInt(contextString);
			
			Context context = ContextManager.getInstance().getContext( contextId );
			
			context.mConfigInfo.setSkinVariables();
		}
	}
    
    /**
     * Adds the template of the context to the global classloader and gives the
     * context a private reader for its template.
     *
     * @param context the context that is being added
     */
    public static void addContextToGlobalClassloader( Context context )
    {
        try
        {
        	// private ZipReader for the context
            context.mZipReader = ZipReader.getPrivateZipReader( "templates/" + context.mContextTemplate );

			// global ZipReader
			ZipReader.getInstance().addJar("templates/" + context.mContextTemplate );

        }
        catch( IOException ex )
        {
            ExceptionHandler.addMessage("Error adding Track. Template: "+ context.mContextTemplate + ", Track: "+context.mContextId );

            File file = new File( "templates/" + context.mContextTemplate );
			if ( !file.exists() )
			{
				ExceptionHandler.addMessage( "Template " + context.mContextTemplate + " does not exist?" );
			}

            ExceptionHandler.handleException( ex );
            // On failure the template and reader are cleared, so the context continues with no
            // template.
            context.mContextTemplate = null;
            context.mZipReader = null;
        }

    }

    /**
     * Attempt to open the server's page in a browser, unless disabled.
     *
     * @param props the current server properties
     * @param address the address of the server
     * @param port the port of the server
     */
    public static void tryBrowserConnect( Properties props, InetAddress address, int port )
    {
        try
        {
            // Skipped when running as a service, or when disableBrowserLaunch is set to a
            // non-empty value.
            if (mBrowserLaunch &&
                ((props.getProperty("disableBrowserLaunch") == null) ||
                 props.getProperty("disableBrowserLaunch").equals("")) )
            {
            	// The timestamp makes each URL different, which keeps the browser from showing a
            	// cached page.
            	String rand = ""+System.currentTimeMillis();
                BrowserLauncher.openURL("http://" + address.getHostAddress() +":"+port+"?rand="+rand );
            }
        }
        catch ( Exception e )
        {
            System.out.println( "Note: Automatic Browser Launch disabled." );
        }
    }

    public static synchronized int clientCount()
    {
     	// Throws if restart() has not yet created clientThread.
     	return( clientThread.mClientVector.size() );
    }

    static ClientThread clientThread = null;

    /**
     * When the Server starts up or is restarted, a lot of things need to be initialized
     * or started back up...
     */
    public static void restart()
    {
      InetAddress address = null;
      Properties serverProps = null;

	  try
	  {
		// Contexts must be initialized before the demo and opportunity tracks are added and before
		// afterInit builds indexes.
		initializeContexts();

	    Debug.println("STARTUP", "addOpportunityTracks");
		addOpportunityTracks();
	    Debug.println("STARTUP", "addTicketDemo");
		addTicketDemo();
		
		Debug.println("STARTUP", "afterInit");
		afterInit();

	    StringBuffer startMessage = new StringBuffer();
	    startMessage.append( "" );
	    startMessage.append( new Date() + "\n" );
	    startMessage.append( "Starting " + ServerConstants.PRODNAME + " (version " +
				    		 mVersion + ")\n" );
	    
	    License.getInstance().checkUserLimits();
	    if(License.mOverUserLimits)
	    {
	    	startMessage.append("WARNING: Your FIT system has more users than your license allows. FIT will be placed into trial mode until the number of users is reduced in order to comply with the user limits. User limits can be seen on the Admin Menu->Advanced->System Info page.");
	    }
	    
	    if ( License.getInstance().getBugLimit() > 100 )
	    {
	    	startMessage.append( "This software is registered to: " + License.getInstance().getString() + "\n" );
	    }
	    else
	    {
	    	startMessage.append( License.getInstance().getString() + "\n" );
	    }

	    // Marks initialization complete before the listener threads start.
	    mInitComplete = true;
	    
	    //Start the live update thread
	    mLiveUpdateThread = new LiveUpdateThread();
	    mLiveUpdateThread.mUseThread =
	    						(ContextManager.getGlobalProperties(0 ).get("enableLiveUpdateThread") != null );
	    Thread lut = new Thread( mLiveUpdateThread );
	    lut.start();

	    //Receive messages on a different thread
	    ClientThread.mExitFlag = false;//reset this flag
	    // The client thread's exit state is reset so that a restart after a shutdown does not exit
	    // at once.
	    ClientThread.mExitCount = 0;
	    clientThread = new ClientThread();
	    lut = new Thread( clientThread );
	    lut.start();

        serverProps = getGlobalProperties();

        // Use BugTrack.ip if set, otherwise the local host address
		String ipOverride = (String)serverProps.get("BugTrack.ip");
		boolean override = ((ipOverride != null) && (ipOverride.length() > 0));

        try
        {
        	if ( ! override )
        	{
			    address = InetAddress.getLocalHost();
			}
        	else
        	{
        		address = InetAddress.getByName( ipOverride );
        	}
        }
        catch (UnknownHostException uhe )
        {
            // do nothing
        }

        // Binding happens here; a busy port throws BindException, which ends the restart in the
        // handler below.
        BugTrack bugTrack = new BugTrack( clientThread );

		startMessage.append( ServerConstants.PRODNAME + " running \n" );

		if ( address != null )
		{
			startMessage.append("                   at: http://" +
							address.getHostAddress() + ":" + mServerPort + "/\n");
		}

        startMessage.append("          and at other locations depends on server and network configuration\n");
        startMessage.append( "\nUsing a web browser, go to one of the addresses above to use " + ServerConstants.PRODNAME + ". It  is  important to include \"http://\" in the url that you use.\n" );
		String osName = System.getProperty("os.name");
		if ( osName.startsWith("Windows") )
		{
        	startMessage.append( "\nNOTE: Closing this window will cause the " + ServerConstants.PRODNAME + " server to exit.\n" );
        	startMessage.append( "As an alternative, see our FAQ for information on how to run as a service.\n" );
        	startMessage.append( ServerConstants.SUPPORTURL + "\n\n" );
		}

		// to have this message land in the exception.log, it has to be
		// explicitly added.
		ExceptionHandler.addMessage( startMessage.toString() );

        tryBrowserConnect( serverProps, address, mServerPort );

		if ( serverProps.get("projectColSpan") != null )
		{
			// adjust it for the new column
            NewBug.projectColSpan = 3;
		}

		boolean limitSet = false;

		// check for a valid attachment size limit
		if ( serverProps.get("attachmentMaxFileSize") != null )
		{
			try
			{
				// A value that does not parse, or is zero or negative, falls back to the 100
				// default below.
				double limit = new Double("" + serverProps.get("attachmentMaxFileSize"));
				if ( limit > 0 )
				{
					limitSet = true;
				}
			}
			catch ( Exception ex )
			{
				ExceptionHandler.handleException( ex );
			}
		}

		// default to 100 megabyte limit
		if ( !limitSet )
		{
			serverProps.put("attachmentMaxFileSize","100");
		}

		try
		{
			// load control file, if present, and instantiate each class listed in it
			Properties controlProps = new Properties();
			// The control file is optional; a missing file is ignored without a message.
			controlProps.load( new FileInputStream( "control.cfg" ) );
			Enumeration e = controlProps.keys();
			while ( e.hasMoreElements() )
			{
				String className = (String)e.nextElement();
				Class cls = ZipReader.getInstance().loadClass( className );
				cls.newInstance();
			}
		}
		catch ( FileNotFoundException fnfe ) { }
		catch ( Exception ex )
		{
			ExceptionHandler.handleException( ex );
	    }

		// Blocks in the accept loop until the exit flag is set.
		bugTrack.getClients();
      }
      catch (BindException e)
      {
          e.printStackTrace();
          String message = "Fit is terminating : Port " + mServerPort + " is already in use!\r\n";
          System.out.println( message );

          ExceptionHandler.addMessage( message );
          ExceptionHandler.handleException( e );
          if ( clientThread != null )
          {
              ClientThread.setExitFlag( true );
          }

		  // The browser is still opened when the port is taken, since another running server may
		  // already answer there.
		  if ( address != null && serverProps != null )
		  {
              tryBrowserConnect( serverProps, address, mServerPort );
		  }
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
    }

	/**
     * Load the active modules and instantiate their startup classes.
     */
	public static void initializeModules()
	{
		Hashtable moduleConfig;
		String className;

		try
		{
			MobileController.getInstance();
		}
		catch ( Exception ex )
		{
			ExceptionHandler.handleException( ex );
		}

		String vals = (String)mGlobalProperties.get("ActiveModules");
		// MobileController is created even when no modules are active.
		if ( vals == null || vals.length() == 0 )
		{
			return;
		}

		ExceptionHandler.addMessage("Active Modules: " + vals.toString() );
		StringTokenizer tokenizer = new StringTokenizer(vals);

		while ( tokenizer.hasMoreElements() )
		{
			String val = tokenizer.nextToken();

			try
			{
				ZipReader tempReader;

				try
				{
					// add to the global zip reader, and get a private reader
					// for the module itself
					ZipReader.getInstance().addJar("modules/" + val + ".jar" );
					tempReader = ZipReader.getPrivateZipReader("modules/" + val + ".jar" );
				}
				catch ( IOException ex )
				{
					ExceptionHandler.addMessage("Warning: " + val + ".jar not found in modules directory.\n");
					// A missing module jar is skipped and the rest continue to load.
					continue;
				}

				moduleConfig = CfgFileHelper.readJarStream( tempReader, "Module.cfg" );

				if ( moduleConfig.get("startupClass" ) != null )
				{
					className = (String)moduleConfig.get("startupClass");
					Class cls = ZipReader.getInstance().loadClass( className );
					cls.newInstance();
				}
			}
			catch ( NoClassDefFoundError noClass )
			{
				ExceptionHandler.addMessage( "Warning: Loading of " + val + " module failed. You may need to upgrade to a newer version of Java. Please contact support@vendor.example if you require assistance.\n" );
				ExceptionHandler.handleException( noClass );
	        }
			catch ( Exception ex )
			{
				ExceptionHandler.handleException( ex );
	        }

			// for this module, switch to the corresponding product name
			if ( "bill139".equals( val ) )
			{
				ServerConstants.PRODNAME = "Bill 139 Tracker";
				ServerConstants.PRODVERSION = "<font size=-3><A class=fbtlink href=\"http://www.vendor.example/\">" +
                                      ServerConstants.PRODNAME + " <SUB sVersion>: <SUB VERSION></A></font>";
			}
		}
	}

	/**
     * Export built-in templates and modules to the filesystem.
     */
	public static void extractTemplatesAndModules()
	{
		Enumeration e;
		ZipEntry entry;

		try
		{
			File file;

			file = new File( "templates" );

			// make sure the directory for the templates exists
			if ( !file.exists() )
			{
				file.mkdir();
			}

			file = new File( "modules" );

			// make sure the directory for the modules exists
			if ( !file.exists() )
			{
				file.mkdir();
			}

			e = ZipReader.getInstance().getAllZipEntries();

			while ( e.hasMoreElements() )
			{
				entry = (ZipEntry)e.nextElement();

			   	// write templates, modules, and special files to the file system
				if ( entry.getName().indexOf("templates/") == 0 && entry.getName().indexOf(".jar") > 0 )
				{
					// write any files that are templates to the file system
					Util.writeFile( ZipReader.getInstance().readFile(entry.getName()), entry.getName() );
				}
				else if ( entry.getName().indexOf("modules/") == 0 && entry.getName().indexOf(".jar") > 0 )
				{
					// write any files that are modules to the file system
					Util.writeFile( ZipReader.getInstance().readFile(entry.getName()), entry.getName() );
				}
				else if ( entry.getName().equals("tiny_mce.jar") )
				{
					// load the TinyMCE library, if present
					Util.writeFile( ZipReader.getInstance().readFile( entry.getName() ), entry.getName() );
					ZipReader.getInstance().addJar( entry.getName() );
				}
				else if ( entry.getName().equals("jquery.jar") )
				{
					Util.writeFile( ZipReader.getInstance().readFile(entry.getName()), entry.getName() );
					ZipReader.getInstance().addJar( entry.getName() );
				}
				else if ( entry.getName().equals("scriptaculous.jar") )
				{
					Util.writeFile( ZipReader.getInstance().readFile(entry.getName()), entry.getName() );
					ZipReader.getInstance().addJar( entry.getName() );
				}
				else if ( entry.getName().equals("lightbox.jar") )
				{
					Util.writeFile( ZipReader.getInstance().readFile(entry.getName()), entry.getName() );
					ZipReader.getInstance().addJar( entry.getName() );
				}
			}
		}
		catch ( Exception ex )
		{
			ExceptionHandler.handleException( ex );
		}
	}

	static String conversionsDir = "libraryConversions";
	public static void doLibraryConversions()
	{
		try
		{
			File file = new File( conversionsDir );
			if ( !file.exists() )
			{
				file.mkdir();
			}
			
			doLibConversion("jquery/MegaNavbar/assets/plugins/bootstrap/css/bootstrap.css", "bootstrap.css");
			doLibConversion("jquery/MegaNavbar/assets/plugins/font-awesome/css/font-awesome.css", "font-awesome.css");
		}
		catch ( Exception ex )
		{
			ExceptionHandler.handleException( ex );
		}
	}
	
	/**
	 * Rewrites the font URLs of a bundled library file to use the server's URL
	 * prefix and writes the result into the conversions directory.
	 */
	public static void doLibConversion(String filename, String convertedname)
	{
		StringBuilder content = new StringBuilder();
		
		try
		{
			InputStream input = ZipReader.getInstance().readFile(filename);
			
			char []buf = new char[2048];
            Reader reader = new InputStreamReader( input, "UTF-8" );
            
            while(true){
            	int count = reader.read( buf );
            	// read() returns -1 at end of stream, which ends the copy.
            	if ( count < 0 )
                {
                    break;
                }
            	content.append( buf, 0, count );
            }
            
            String prefix = HttpHandler.subst("<SUB sURLPREFIX>", null, null);            
            String converted = Util.replaceString(content.toString(), "url('../fonts/fontawes", "url('" + prefix + "/jquery/MegaNavbar/assets/plugins/font-awesome/fonts/fontawes");
            converted = Util.replaceString(converted, "url('../fonts/glyphicons-halflings", "url('" + prefix + "/jquery/MegaNavbar/assets/plugins/bootstrap-rtl/fonts/glyphicons-halflings");
            // Source map references are disabled by renaming the keyword.
            converted = Util.replaceString(converted, "sourceMappingURL", "REMOVE-sourceMappingULR");
            
            File convertedF = new File(conversionsDir, convertedname);
            if ( !convertedF.exists() )
            {
            	convertedF.createNewFile();
            }
            
            // FileWriter uses the platform default charset, although the input was decoded as
            // UTF-8.
            FileWriter fw = new FileWriter(convertedF.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(converted.toString());
            bw.close();
            
		}
		catch ( Exception ex )
		{
			ExceptionHandler.handleException( ex );
		}
	}

    /**
     *
     * Main driver for the Bug Tracking service.
     *
     * If the server.cfg file is not found, the installation process is invoked.
     *
     * The templates will be extracted from the jar file and written to the filesystem.
     *
     * In addition, any active modules will be initialized.
     */
    public static void main( String argv[] )
    {
      boolean found = false;
      String  charset = "UTF-8";
      String  debugFile;
      String  key;

  	  try
      {
		  Vector argList = new Vector();
	  	  argList.addElement( "ext.jar" );
	  	  argList.addElement( "server.jar" );
	  	  argList.addElement( ServerConstants.JARFILENAME );

	  	  ZipReader.getInstance( argList );
	  }
      catch (Exception e)
      {
        ExceptionHandler.addMessage( "Could not find " + ServerConstants.JARFILENAME +
                    	 			 ".  Must be in the current directory" );
        System.exit(1);
      }

	  extractTemplatesAndModules();

      // Arguments are handled in order; "-p" consumes the following argument as the port, and any
      // unrecognised argument is tried as a properties file.
      if ( (argv.length > 0) )
      {
        // get parameters file from argument list
        for ( int i=0; i < argv.length; i++ )
        {
          if ( "FIT Service".equals(argv[i]) )
		  {
          	  // if the string "FIT Service" is present, then the
			  // server doesn't automatically launch the browser
			  mBrowserLaunch = false;
		  }
		  else if ( "-p".equals(argv[i]) )
		  {
			// parse the command-line port override if present
			try
			{
			  // The index is advanced before parsing, so a trailing "-p" with no value throws, is
			  // reported, and ends the loop.
			  i++;
              portOverride = Integer.parseInt( argv[i] );
			}
			catch ( Exception ex )
			{
			  System.out.println( "-p problem: " + ex.getMessage() );
			}
		  }
		  else if ( "DEBUG".equals(argv[i]) )
		  {
          	Debug.setOutFile( "debug.out" );
          	Debug.mDebugFlag = true;
		  }
		  else
		  {
        	// get the properties out of the file
        	try
        	{
       	      // Each later properties file is loaded on top of the earlier ones; keys repeated in
       	      // a later file replace earlier values.
       	      FileInputStream fis = new FileInputStream(argv[i]);
	          mGlobalProperties.load( fis );
	          mGlobalProperties = stylesheetCorrection( mGlobalProperties );

           	  MyByteArrayOutputStream.setBugCharset( mGlobalProperties.getProperty("bugcharset") );

	          found = true;

              debugFile = (String)mGlobalProperties.get("debugFile");
              if ( debugFile != null && debugFile.length() > 0 )
              {
	          	Debug.setOutFile( debugFile );
    		    Debug.mDebugFlag = true;
              }

	          fis.close();
	        }
	        catch ( Exception e )
	        {
	          e.printStackTrace();
	        }

	        // if no properties file could be loaded yet, use the argument as the default page
            if (!found)
            {
              // Only an argument that is not a loadable file, and that comes before any file that
              // did load, becomes the default page.
              ExceptionHandler.addMessage( "Changing Default to ARGV: [" + argv[i] + "]" );
              mGlobalProperties.put( "com.other.HttpHandler.default", argv[i] );
            }
          }
        }
      }
      // server.cfg is read only when no properties file was loaded from the command line.
      if (!found) // bug tracker defaults
      {
        // get the properties out of the file
        try
        {
          FileInputStream fis = new FileInputStream( "server.cfg" );

          mGlobalProperties.load( fis );

	      for (Enumeration e = mGlobalProperties.keys(); e.hasMoreElements() ;)
	      {
	      	key = (String)e.nextElement();

	      	// truncate long context titles
            if ( key.startsWith("Context") && key.endsWith("Title") )
            {
            	String value = (String)mGlobalProperties.get( key );

            	// Titles longer than 50 characters are cut to 49, e.g. a 60 character title keeps
            	// characters 0 to 48.
            	if ( value.length() > 50 )
            	{
            	  value = value.substring( 0, 49 );
            	}

            	mGlobalProperties.put( key, value );
            }
	      }

	      mGlobalProperties = stylesheetCorrection( mGlobalProperties );

	      mGlobalProperties = fixProperties( mGlobalProperties );

	      MyByteArrayOutputStream.setBugCharset( mGlobalProperties.getProperty("bugcharset") );

          debugFile = (String)mGlobalProperties.get("debugFile");
          if ( debugFile != null && debugFile.length() > 0 )
          {
          	  Debug.setOutFile( debugFile );
    		  Debug.mDebugFlag = true;
          }

          // Old restrictClose setting is converted to restrictStatus=1.
          if ( mGlobalProperties.get("restrictClose") != null )
          {
        	  mGlobalProperties.remove("restrictClose");
        	  mGlobalProperties.put("restrictStatus", "1");
          }

		  if ( mGlobalProperties.get("loginToDashboard") != null )
		  {
			  ServerConstants.MAINPAGE = "com.other.Dashboard";
		  }

		  // an existing install.cfg forces install mode
		  File file = new File( "install.cfg" );
		  if ( file.exists() )
		  {
		  	// Throwing here reuses the catch below, so an existing install.cfg leads to install
		  	// mode just as a missing server.cfg does.
		  	throw new Exception("install.cfg");
          }

		  fis.close();
        }
        catch ( Exception e )
        {
          //server.cfg cannot be loaded or install.cfg exists
          mInstallMode = true;

          // In install mode every request defaults to the install page and the charset is forced
          // to UTF-8.
          mGlobalProperties.put( "com.other.HttpHandler.default",
          						 ServerConstants.INSTALLPAGE);
          mGlobalProperties.put( "bugcharset", charset );
          MyByteArrayOutputStream.setBugCharset( charset );
        }
      }

      try
      {
      	  // first look for a -DDEBUG version, then for DEBUG in the server properties
          key = System.getProperty("DEBUG");
          if ( key == null )
	      {
	      	key = (String)mGlobalProperties.get( "DEBUG" );
	      }

          if ( key != null )
          {
          	  // work around lack of a filename option
          	  if ( key.equals("1") )
          	  {
          	  	key = "debug.out";
          	  }

          	  Debug.setOutFile( key );
    		  Debug.mDebugFlag = true;
          }
      }
      catch ( Exception ex )
      {
          ExceptionHandler.handleException( ex );
      }

      if ( mGlobalProperties.get("debugToExceptLog") != null )
      {
         Debug.mDebugFlag = true;
      }

      try
      {
      	  // look for a -DPORT=X version
          key = System.getProperty("PORT");
          if ( key != null )
	      {
	        // -DPORT is read after the arguments, so it replaces a "-p" value.
	        portOverride = Integer.parseInt( key );
          }
      }
      catch ( Exception ex )
      {
          ExceptionHandler.handleException( ex );
      }

      if ( mGlobalProperties.get("ActiveModules") != null )
      {
		initializeModules();
	  }

      if ( ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null )
      {
      	// Put the memory information out to the exception.log
        String mem = SysInfo.getMemoryInfo( new StringBuffer(), false );
        if ( mem.length() > 0 )
        {
            ExceptionHandler.addMessage( mem );
        }
      }

      // the rest of the startup is done on another thread
      new StartupThread().start();

	  String directory = System.getProperty("Name");

	  // start the trial thread when launched via PRODLAUNCHER
	  if ( "PRODLAUNCHER".equals( directory ) )
	  {
		new TrialGeneralThread().start();
	  }
    }

    /**
     * Creates the Ticket Demo Track if the server.cfg calls for it.
     */
    public static void addTicketDemo()
	{
		boolean exists;
		int contextId;
		String contextString;
		Request request;

		Properties serverProps = getGlobalProperties();

		// After the first time it is run, this option is removed from server.cfg
		// so that tracks are not regenerated when the Server is restarted.
		if ( "1".equals( serverProps.getProperty("addTicketDemoTrack") ))
		{
			Vector contextList = getContextList();
			exists = false;
			for ( int c = 0; c < contextList.size(); c++ )
			{
				contextString = (String)contextList.elementAt(c);
				contextId = Integer.parseInt(contextString);
				// The name compared here differs from the file names used when creating the track,
				// so this check may never find an existing demo track.
				if ( "ticketdemoTemplate".equals( serverProps.get("Context" + contextId + "TemplateFile") ) )
				{
					exists = true;
				}
			}

			if ( !exists )
			{
				request = new Request();
				request.mCurrent.put("contextTitle", "Ticket Demo");
				request.mCurrent.put("template", "ticketdemotemplate.jar");
				request.mCurrent.put("contextForUsers", "0");
				request.mCurrent.put("users", "2");

				AdminContext.createContext( request );

				// make the demo track the default
				serverProps.put("defaultContext", "" + (ContextManager.getInstance().getNextContextNumber() - 1) );
			}
		}

		serverProps.remove("addTicketDemoTrack");
        try
        {
 		  ContextManager.getConfigInfo(0).updateHashtable( ConfigInfo.SERVER, serverProps);
 		}
 		catch ( Exception ex )
 		{
 			ExceptionHandler.handleException( ex );
        }
	}

    /**
     * Creates the opportunity tracks if the server.cfg calls for it.
     */
    public static void addOpportunityTracks()
	{
		boolean exists;
		int contextId;
		String contextString;
		Request request;

		Properties serverProps = getGlobalProperties();

		// After the first time it is run, this option is removed from server.cfg
		// so that tracks are not regenerated when the Server is restarted.
		if ( "1".equals( serverProps.getProperty("addOpportunityTracks") ))
		{
			Vector contextList = getContextList();
			exists = false;
			for ( int c = 0; c < contextList.size(); c++ )
			{
				contextString = (String)contextList.elementAt(c);
				contextId = Integer.parseInt(contextString);
				// Existence is judged only by the Security Clearance template, the second of the
				// three tracks created.
				if ( "oppSecurityClearanceTemplate".equals( serverProps.get("Context" + contextId + "TemplateFile") ) )
				{
					exists = true;
				}
			}

			if ( !exists )
			{
				// Prospect comes in as 4
				request = new Request();
				request.mCurrent.put("contextTitle", "Prospect");
				request.mCurrent.put("template", "oppProspectTemplate.jar");
				request.mCurrent.put("contextForUsers", "0");
				request.mCurrent.put("users", "2");
				// The request object is reused, so every field is set again before each create.
				request.mCurrent.put("ExactContextNumber", "4");

				AdminContext.createContext( request );

				// Security Clearance comes in as 5
				request.mCurrent.put("contextTitle", "Security Clearance");
				request.mCurrent.put("template", "oppSecurityClearanceTemplate.jar");
				request.mCurrent.put("contextForUsers", "0");
				request.mCurrent.put("users", "2");
				request.mCurrent.put("ExactContextNumber", "5");

				AdminContext.createContext( request );

				// Clients comes in as 7
				request.mCurrent.put("contextTitle", "Clients");
				request.mCurrent.put("template", "oppClientsTemplate.jar");
				request.mCurrent.put("contextForUsers", "0");
				request.mCurrent.put("users", "2");
				request.mCurrent.put("ExactContextNumber", "7");

				AdminContext.createContext( request );
			}
		}

		serverProps.remove("addOpportunityTracks");
        try
        {
 		  ContextManager.getConfigInfo(0).updateHashtable( ConfigInfo.SERVER, serverProps);
 		}
 		catch ( Exception ex )
 		{
 			ExceptionHandler.handleException( ex );
        }
	}
	
	/**
	 * Initializes validation data, SAML and pending Lucene index builds.
	 */
	public static void afterInit()
	{
		if ( ContextManager.getGlobalProperties(0 ).get("anritsuValidationTrack") != null )
	    {
			    ValidationData.getInstance();
		}
		
		// SAML is only initialized if there is a saml.cfg file
		Debug.println("STARTUP", "Checking SAML\n");
		File file = new File("saml.cfg");
		if (file.exists())
	    {
			SamlHandler.init();
	    }
		
		// build the Lucene indexes of the tracks that ask for it
		Debug.println("STARTUP", "Build Lucene\n");
		Vector contextList = getContextList();

		for ( int c = 0; c < contextList.size(); c++ )
		{
			String contextString = (String)contextList.elementAt(c);
			int contextId = Integer.parseInt(contextString);

			BugManager bugManager = BugManager.getInstance( contextId );

			// Only tracks flagged for a rebuild are indexed, one after another, on this thread.
			if ( bugManager.mBuildLuceneIndexAfter )
			{
				ExceptionHandler.addMessage( "Building Lucene index for track " + contextId );
				bugManager.buildLuceneIndex();
			}
	    }
	}

    /**
     * The server configuration file allows for conditionally disabling the use
     * of RTF in the Server.
     *
     * @param props default properties of the installation
     * @param req with specific context number
     *
     * @return true if RTF is disabled by the property or the request is accessible
     */
    public static boolean disableAllRtf( Properties props, Request req )
	{
    	// Returns false only when the property is absent and the request is not accessible.
    	if ( props.get("disableAllRtf") == null && !ContextManager.isAccessible( req ) )
    	{
    		return( false );
		}

		return( true );
    }
    
    /**
     * Check to see if the installation is currently running in trial mode or not.
     * To do this, we check to see if the external hostname follows the pattern
     * for trial systems.
     * 
     * @return true if the current server properties show that it is running is trial mode.
     */
    public static boolean isTrial()
    {
    	Properties props = ContextManager.getGlobalProperties(0 );
    	String regString = (String)props.get("externalHostname");
		// Trial mode is judged only from the externalHostname suffix.
		if ( regString != null &&
		   ( regString.endsWith(".trial.vendor.example") || regString.endsWith(".trial.vendor-alt.example") ) )
		{
			return( true );
		}
		
		return( false );
    }
   
}
