/*
 * Keeps one shared registry of numbered contexts, each created on first lookup, and resolves which
 * context a request, record or login belongs to. Per-context properties are cached by id: context
 * 0 and negative ids use the application-wide set from BugTrack, and positive ids use a
 * configuration source, a data<id>/server.cfg file or the context's zip. setGlobalProperties
 * clears that cache. Parent/child links between tracks are held in two mirrored maps. They are
 * loaded lazily from the global "TrackParentChild" property and written back to it when they
 * change. Most static helpers go through the singleton that getInstance creates.
 */
package com.other;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ContextManager
{
    /**
     * Single shared instance, created lazily by getInstance and dropped by reset.
     */
    private static ContextManager mInstance = null;
    /**
     * Context id (Integer) to Context; getContext(Integer) adds an entry on the first lookup of an
     * id.
     */
    private Hashtable mContextTable = new Hashtable();
    /**
     * Per-context Properties cache keyed by context id, filled by getProperties and replaced
     * wholesale by setGlobalProperties.
     */
    private Hashtable mGlobalProperties = new Hashtable();
    
    /**
     * Parent id to Vector of child ids; stays null until initParentChild first runs.
     */
    private Hashtable mParentChild = null;
    /**
     * Mirror of mParentChild: child id to Vector of parent ids, kept in step by relateTracks and
     * unrelateTracks.
     */
    private Hashtable mChildParent = null;
    
    private ContextManager()
    {
    }
    
    /**
     * Returns a number above every registered context id and above every numeric suffix of a
     * "data<n>" directory in the working directory. For example, keys {0, 2} give 3, and a data5
     * directory then raises the result to 6.
     */
    public int getNextContextNumber()
    {
    	int max = 0;
    	Enumeration e = this.mContextTable.keys();
    	while(e.hasMoreElements())
    	{
    		Integer contextId = (Integer)e.nextElement();   	
    		if (contextId.intValue() > max)
    			max = contextId;
    	}
    	
    	max++;
    	
    	CustomFileFilter dataFilter = new CustomFileFilter();
        dataFilter.addString("data");
        dataFilter.setStartsWith(true);
        File f = new File(".");       
        
        // Lists working-directory entries that the filter accepts; only directories are examined
        // below.
        String[] dataFiles = f.list(dataFilter);
        for (int i=0; i<dataFiles.length; i++)
        {
            f = new File(dataFiles[i]);

            if (f.isDirectory())
            {
            	try
            	{
            		// substring(4) drops the four-character "data" prefix. A suffix that is not a
            		// number throws and the entry is skipped.
            		int context = Integer.parseInt(dataFiles[i].substring(4));
            		if (context >= max)
            			max = context + 1;
            	}
            	catch(Exception ex)
            	{
            		// fine, not a real context
            	}
            }
        }
        
        return max;
    	
    }
    
    /**
     * Reports 1 before the singleton exists, otherwise the number of registered contexts.
     */
    public static int getContextCount()
    {
    	if (mInstance == null)
    		return 1;
    	
    	return (mInstance.mContextTable.size());
    }
    
    public static Enumeration getContextList()
    {
    	if (mInstance == null)
    		return null;
    	
    	return (mInstance.mContextTable.keys());
    }

    public static Enumeration getContextObjectList()
    {
    	if (mInstance == null)
    		return null;
    	
    	return (mInstance.mContextTable.elements());
    }
    
    public void deleteContext(int contextId)
    {    	
    	mContextTable.remove(new Integer(contextId));
    }

    public static ContextManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new ContextManager();
        }
        
        return(mInstance);
    }
    
    public Context getContext(int id)
    {
        return(getContext(new Integer(id)));
    }
    
    public boolean isContextValid(int id)
    {
    	if (mContextTable.get(new Integer(id)) != null)
    		return true;
    	return false;
    }
    
    /**
     * Never returns null: an unknown id gets a new Context stamped with that id and registered, so
     * a plain lookup also adds the id to the context list.
     */
    public Context getContext(Integer i)
    {
    	invalidContextCheck(i.intValue());
    	
    	Context ret = (Context)mContextTable.get(i);
    	if (ret == null)
    	{
    		ret = new Context();
            ret.mContextId = i.intValue();
            mContextTable.put(i, ret);
    	}
    	
    	return(ret);
    }
        
    /**
     * The first context whose BugManager has a profile for the login decides the result. That
     * profile's default context is returned when it is zero or more, otherwise -1. A null login,
     * no match or any exception gives -1.
     */
    public static int getDefaultContextId(String login)
    {
    	int ret = -1;
    	
    	if (login != null)
    	{
    		try
    		{
		    	Enumeration e = ContextManager.getContextList();
		    	
		    	while(e.hasMoreElements())
		    	{
		    		Integer context = (Integer)e.nextElement();
		    		
		    		BugManager bm = getBugManager(context.intValue());
		    		UserProfile up = bm.getUserProfile(login);
		    		
		    		if (up != null)
		    		{
		    			if (up.mDefaultContextId >= 0)
		    				return up.mDefaultContextId;
		    			else
		    				return ret;
		    		}
		    	}
		    }
    		catch(Exception ex)
    		{
    			// ignore
    		}
    	}
    	
		return ret;
    }
    
    public static int getDefaultContextId()
    {
    	int def = 0;
    	def = getDefaultContextId(def);
    	    	
    	return def;
    }
    
    /**
     * Reads "defaultContext" from the application-wide properties; a missing or non-numeric value
     * leaves def unchanged.
     */
    public static int getDefaultContextId(int def)
    {
    	Properties globalProps = getGlobalProperties(0);
    	try{    		
    		def = Integer.parseInt(globalProps.getProperty("defaultContext")); 
    	}
    	catch(Exception ex)
    	{    		
    	}
    	
    	return (def);
    }    
    
    public Context getContext(Request req)
    {
    	Integer contextId = req.getAttributeAsInteger("CONTEXT");
    	if (contextId == null)
    	{
    		contextId = new Integer(getDefaultContextId());
    	}
    	
    	return (getContext(contextId));
    }
    
    /**
     * A malformed CONTEXT attribute is treated like an absent one and falls back to the configured
     * default context.
     */
    public static int getContextId(Request req)
    {
    	Integer contextId = null;
    	try
    	{
    		contextId = req.getAttributeAsInteger("CONTEXT");
    	}
    	catch(NumberFormatException nfe)
    	{
    		// already null
    	}
    	if (contextId == null)
    		return (getDefaultContextId());
    	else
    		return (contextId.intValue());
    }
    

    public void setContext(int id, Context context)
    {
    	mContextTable.put(new Integer(id), context);
    }
    
    /**
     * A record's own context wins over the request. A blank attribute falls through to the
     * default. A null attribute fails on trim and also falls through. Any other failure is logged
     * before using the default.
     */
    public static int getContextId(BugStruct bs, Request req)
    {
	if (bs != null)
	    return bs.mContextId;
    	
    	try
    	{
    		String context = req.getAttribute("CONTEXT");
    		if (context.trim().length() > 0)
    			return req.getAttributeAsInteger("CONTEXT");
    	}
    	catch(NullPointerException ex)
    	{
    		// we have no context
    	}
    	catch(Exception ex)
    	{
    		ExceptionHandler.handleException(ex);
    	}

    	return getDefaultContextId();
    }
    
    /**
     * Resolves through getContext, so an unknown id gets a new, registered Context.
     */
    public static BugManager getBugManager(Integer contextId)
    {
        Context ctx = mInstance.getContext(contextId);
    	if (ctx != null)
        {
            return (ctx.mBugManager);
        }
        else
        {
            return (null);
        }
    }
    
    /**
     * Counts reports made by invalidContextCheck; nothing resets it, so at most three negative ids
     * are ever reported.
     */
    static int invalidContextHit = 0;
    public static void invalidContextCheck(int i)
    {
    	// this is only meant to find a bug in the system
    	if (i < 0 && invalidContextHit < 3)
    	{
    		try{
    			invalidContextHit++;
    			// The exception is thrown and caught at once so that ExceptionHandler records a
    			// stack trace showing the caller.
    			throw new Exception("INVALID TRACK PROBLEM!");
    		}
    		catch(Exception ex)
    		{
    			ExceptionHandler.handleException(ex);
    		}
    	}
    }
    
    public static BugManager getBugManager(Request req)
    {
    	return BugManager.getInstance(getContextId(null, req));
    }
    
    public static BugManager getBugManager(int contextId)
    {
    	return BugManager.getInstance(contextId);
    }
    
    public static ConfigInfo getConfigInfo(Request req)
    {
    	int contextId = getContextId(null, req);
    	
    	return (ConfigInfo.getInstance(contextId));
    }
    
    public Properties getProperties(int contextId)
    {
    	return getProperties(contextId, false);
    }
    
    /**
     * Cached per id; forceReload rebuilds the cached entry. Configuration-source loading applies
     * only to positive ids, and only when the global properties contain an "EnableDB" key,
     * whatever its value. Otherwise data<id>/server.cfg is read relative to the working directory.
     */
    public Properties getProperties(int contextId, boolean forceReload)
    {
    	Integer i = new Integer(contextId);
        Properties props = (Properties)mGlobalProperties.get(i);
        
        if ((props == null) || (forceReload))
        {    
        	boolean enableDb = false;
        	
        	if (contextId > 0)
        	{
        		Properties globalProps = getGlobalProperties(0);
        		if (globalProps != null && globalProps.getProperty("EnableDB") != null)
        		{
        			enableDb = true;
        		}
        	}
        	
            props = new Properties();
            
            try
            {
            	boolean found = false;
            	
            	
            	if (enableDb)
            	{
            		ConfigInfo ci = ConfigInfo.getInstance(contextId);
        			ci.loadCfg(ConfigInfo.SERVER, props);
        			found = true;
            	}
            	else
            	{
            		File f = new File("data" + contextId + "/server.cfg");
            		if (f.exists())
            		{
            			FileInputStream fis = new FileInputStream(f);
            			props.load(fis);
            			fis.close();
            			found = true;
            		}
            	}
            	
            	// Applied to whatever was loaded so far, before the zip fallback below.
            	props = BugTrack.stylesheetCorrection(props);
            	
            	if (found == false)
            	{
            		// Only reached when neither source supplied settings. getContext registers the
            		// context if it is new, and its zip reader may still provide server.cfg.
            		Context context = getContext(contextId);
            		
            		if (context.mZipReader != null)
            		{
            			if (context.mZipReader.getZipEntry("server.cfg") != null)
            			{
            				props.load(context.mZipReader.readFile("server.cfg"));
            			}
            		}	
            	}            	
                // An IOException skips this step, yet the partly filled props are still cached
                // below.
                props = BugTrack.fixProperties(props);
            }
            catch(IOException e) { ExceptionHandler.handleException(e); }
            
            mGlobalProperties.put(i, props);
        }

        return(props);
    }
    
    public static Properties getGlobalProperties(Request req)
    {
    	int contextId = getContextId(req);
    	if (contextId > 0)
    	{
    		return getInstance().getProperties(contextId);
    	}
    	else
    	{
    		return (BugTrack.getGlobalPropertiesX());
    	}
    }
    
    
    /**
     * Serialises every link as "parent:child " pairs, e.g. {1=[2,3]} gives "1:2 1:3 ".
     * initParentChild parses this format back.
     */
    private String getParentChildAsString()
    {
    	StringBuffer sb = new StringBuffer("");
    	
    	int c = 0;
    	Enumeration e = mParentChild.keys();
    	while(e.hasMoreElements())
    	{
    		Integer key = (Integer)e.nextElement();
    		Vector value = (Vector)mParentChild.get(key);
    		for (int d=0; d<value.size(); d++)
    		{
    			Integer child = (Integer)value.elementAt(d);
    			sb.append(key + ":" + child + " ");
    		}
    		c++;
    	}
    	
    	return sb.toString();
    	
    }
    
    /**
     * Runs its body once, while mParentChild is null. Both maps are assigned before parsing, so
     * the nested relateTracks calls see them and do not start loading again.
     */
    public void initParentChild()
    {
    	if (mParentChild == null)
    	{
    		mParentChild = new Hashtable();
        	mChildParent = new Hashtable();
        	
        	// read stuff in
        	Properties props = getGlobalProperties(0);
        	
        	String current = (String)props.get("TrackParentChild");
        	if (current != null && current.length() > 0)
        	{
        		// Default whitespace delimiters; each token is "parent:child" and is split at its
        		// first colon.
        		StringTokenizer st = new StringTokenizer(current);
        		
        		while (st.hasMoreElements())
        		{
        			String token = st.nextToken();
        			int colon = token.indexOf(':');
        			int parent = Integer.parseInt(token.substring(0, colon));
        			int child = Integer.parseInt(token.substring(colon+1));
        			try {
        				// write=false, because the links are being read from the stored property
        				// and need not be written back.
        				relateTracks(parent, child, false);
        			}
        			catch(Exception ex)
        			{
        				ExceptionHandler.handleException(ex);
        			}
        		}
        	}
    	}
    	
    }
    
    /**
     * Adds a link to both maps; repeating a link appends a duplicate entry. With write=true the
     * whole link set is stored in the global "TrackParentChild" property, the server configuration
     * is updated and every cached properties set is dropped.
     */
    public void  relateTracks(int parentId, int childId, boolean write)
    throws IOException
    {
    	initParentChild();
    	
    	Integer parent = new Integer(parentId);
    	Integer child = new Integer(childId);
    	
    	Vector list = (Vector)mParentChild.get(parent);
    	if (list == null)
    		list = new Vector();
    	
    	list.addElement(child);
    	mParentChild.put(parent, list);
    	
    	if (write)
    	{
        	Properties props = getGlobalProperties(0);
    		props.put("TrackParentChild", getParentChildAsString());
            ConfigInfo.getInstance(0).updateHashtable(ConfigInfo.SERVER, props);
            ContextManager.getInstance().setGlobalProperties();
    	}
    	
    	Vector parentList = (Vector)mChildParent.get(child);
    	if (parentList == null)
    		parentList = new Vector();
    	
    	parentList.addElement(parent);
    	mChildParent.put(child, parentList);
    }
    
    /**
     * removeElement takes out only the first matching entry, and empty vectors stay in the maps.
     * The link set is always written back, even when nothing was removed.
     */
    public void unrelateTracks(int parentId, int childId) throws IOException
    {  
    	initParentChild();
    	
    	Integer parent = new Integer(parentId);
    	Integer child = new Integer(childId);
    	
    	Vector list = (Vector)mParentChild.get(parent);
    	if (list != null)
    		list.removeElement(child);
    	    	
    	Properties props = getGlobalProperties(0);
		props.put("TrackParentChild", getParentChildAsString());
        ConfigInfo.getInstance(0).updateHashtable(ConfigInfo.SERVER, props);
        ContextManager.getInstance().setGlobalProperties();
		
    	Vector parentList = (Vector)mChildParent.get(child);
    	if (parentList != null)
    		parentList.removeElement(parent);
    	
    }
    
    public Hashtable getParentChild()
    {
    	initParentChild();
    	
    	return mParentChild;
    }
    
    public Vector getParentList(int child)
    {
    	initParentChild();
    	
    	return(Vector)mChildParent.get(new Integer(child));
    }
    
    /**
     * Refuses self-links and any link whose child is already an ancestor of the parent, which
     * would form a cycle. It recurses up through each parent of parentId. Example: with 1 a parent
     * of 2, canRelate(2, 1) finds 1 among 2's parents and returns false.
     */
    public boolean canRelate(int parentId, int childId)
    {
    	initParentChild();
    	
    	if (parentId == childId)
    		return false;
    	
    	Vector ret = getParentList(parentId);
    	if (ret != null && ret.size() != 0)
    	{
    		boolean allowed = true;
    		
    		for (int c=0; c<ret.size(); c++)
    		{
    			Integer grandParent = (Integer)ret.elementAt(c);
    			// A track listed as its own parent is skipped, so the recursion does not loop on
    			// it.
    			if (grandParent.intValue() != parentId)
    			{
    				if (grandParent.intValue() == childId)
    				{
    					return false;
    				}
    				else
    				{
    					allowed = canRelate(grandParent.intValue(), childId);
    					if (allowed == false)
    						return false;
    					
    				}
    			}
    		}
    		
    		return true;
    	}
    	else
    	{
    		return true;
    	}
    }

    
    /**
     * Only positive ids are per-context; 0 and negative ids all share the BugTrack-wide set.
     */
    public static Properties getGlobalProperties(int contextId)
    {
        if (contextId > 0)
        {
            return (getInstance().getProperties(contextId));
        }
        else
        {
            return (BugTrack.getGlobalPropertiesX());
        }
    }
    
    /**
     * Drops every cached per-context set, so the next getProperties call for any id reloads it.
     */
    public void setGlobalProperties()
    {
        mGlobalProperties = new Hashtable();
        BugTrack.setGlobalPropertiesX();
    }
    
    public static ConfigInfo getConfigInfo(int i)
    {
    	return (ConfigInfo.getInstance(i));
    }
    
    /**
     * The next getInstance starts with empty context, property and link tables.
     */
    public static void reset()
    {
    	mInstance = null;
    }
    
    /**
     * Lists the Integer keys of the session's "longTermTable", once each; the result is empty
     * without a request, session map or table.
     */
    public static Vector getAccessibleContextList(Request req)
    {    	
    	Vector ret = new Vector();
    	
    	if (req == null || req.mLongTerm == null)
    		return ret;
    	
    	Hashtable longtermTable = (Hashtable)req.mLongTerm.get("longTermTable");

    	if (longtermTable == null){
    		return ret;
        }    	
    	
    	Enumeration e = longtermTable.keys();
    	while(e.hasMoreElements())
    	{
    		Integer key = (Integer)e.nextElement();

    		if (!ret.contains(key))
    			ret.addElement(key);    		
    	}    	    	
    	    	
    	return ret;
    }
    
    public int getActiveContextCount()
    {
    	return mContextTable.size();
    }
    
    public String getActiveContextsAsOptions()
    {
    	return getActiveContextsAsOptions(-1);
    }
    
    /**
     * Builds HTML OPTION tags in sorted id order, using the context title or, when it is empty,
     * its bug string. An entry is selected when it matches contextId, or for every entry when
     * "changesToAllContexts" is set globally. The matching entry is also marked with " *". The
     * default of -1 matches no context.
     */
    public String getActiveContextsAsOptions(int contextId)
    {
    	StringBuffer sb = new StringBuffer();    	
	SortedEnumeration se = new SortedEnumeration(mContextTable.keys());
    	
    	while (se.hasMoreElements())
    	{
    		Integer key = (Integer)se.nextElement();
    		Context ctx = (Context)mContextTable.get(key);
    		String title = ctx.mContextTitle;
    		
    		if (title == null || title.length() == 0)
    			title = ctx.getBugString();

    		String selected = "";
    		Properties globalProps = ContextManager.getGlobalProperties(0);
    		if (ctx.mContextId == contextId || globalProps.get("changesToAllContexts") != null)
    			selected = " selected";

    		sb.append("<OPTION value=\"" + key + "\"" + selected + ">" + title);
    		if (ctx.mContextId == contextId)
    			sb.append(" *");
    	}
    	
    	return sb.toString();    	
    }
    
    public boolean hasMultipleContexts()
    {
    	if (mContextTable.size() > 1)
    		return true;
    	else
    		return false;
    }
     
    public Vector getContextsForUser(String login)
    {
    	Vector v = new Vector();
    	Enumeration e = this.mContextTable.keys();

    	while (e.hasMoreElements())
    	{
    		try
    		{
	    		Integer key = (Integer)e.nextElement();
    			Context context = (Context)mContextTable.get(key);
	    		// Membership means the login is a key in the context's USERS table. A failing
	    		// context is logged and the loop moves on to the next one.
	    		Hashtable users = context.mConfigInfo.getHashtable(ConfigInfo.USERS);
	    		if (users.get(login) != null)
	    		{
	    			v.addElement(key);
	    		}
    		}
    		catch(Exception ex)
    		{
    			ExceptionHandler.handleException(ex);
    		}
    	}
    	
    	return v;
    }
 
    /**
     * The base is "BugTrack.bugdir" or "."; positive ids append "/data<id>", e.g. id 3 gives base
     * + "/data3". Other ids use the base alone.
     */
    public static String getBugDir(int contextId)
    {
		Properties globalProps = ContextManager.getGlobalProperties(0);
		String dir = ".";

		if (globalProps != null && globalProps.getProperty("BugTrack.bugdir") != null)
			dir = globalProps.getProperty("BugTrack.bugdir");
    	
    	if (contextId > 0)
    		dir += "/data" + contextId;
    	
    	return dir;
    }
 
    /**
     * The global "makeAccessible" key turns accessibility on for everyone; otherwise the session's
     * user profile decides.
     */
    public static boolean isAccessible(Request req)
    {
	Properties props = getGlobalProperties(0);
	
	if (props.get("makeAccessible") != null)
	    return true;
	else if (req != null)
	    {
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		if (up != null && up.mAccessible)
		    return true;
	    }
	
	return false;
    }
}
