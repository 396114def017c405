/*
 * Keeps one manager per context id that caches the tracker's bugs, attachments, user profiles,
 * groups, projects, filters, reports, charts, workflows, colour codes and other configuration in
 * Hashtables, and hands every read and write of persisted data to a storage helper for each kind
 * of record. getInstance creates and registers an instance, then init1 points it at the context's
 * bug directory, gathers stylesheet names, reads the cache and layout settings and runs init. init
 * picks each helper with getGenericStorageHelper (a database class loaded through ZipReader when
 * EnableDB is set, a file class otherwise) and calls the helper's init. Later writes go to a
 * helper first and then update the matching table. Bugs live in two tables, all cached bugs and
 * the non-hidden subset, and getBugList hands out a per-login snapshot instead while a stop date
 * is active.
 */
package com.other;

import selroria.mod.suggest.CornerSuggest;

import com.other.lucene.LuceneSearch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;

/**
 * This struct manages any file locking/synchronized
 * disk access for the ContextManager.
 * 
 */
public class BugManager implements AttachmentManager
{
	/**
	 * Maps an Integer context id to its BugManager. getInstance fills it, reset replaces it
	 * wholesale, and the static refresh methods walk it.
	 */
	private static Hashtable mInstanceTable = new Hashtable();
	
	/**
	 * Set once by the private constructor; every cache and helper of this instance belongs to this
	 * context.
	 */
	public int mContextId = -1;
	
	/** the directory where the bugs, users, etc are to be stored */
	public String mBaseDir = ".";
	
	/** the directory where the bugs are to be stored */
	public String mBugDir = mBaseDir;

	/** the public area  */
	public static String UPLOAD_DIR = "public";

	/** the directory where the attachments are to be stored */
	public String mAttachmentVersionDir = "./Attachment";
	/**
	 * Starts from mAttachmentVersionDir's initial value, so both begin as "./Attachment".
	 * getAttachmentFolderFile and backup build their paths from it.
	 */
	public String mAttachmentFolderDir = mAttachmentVersionDir;

	/**
	 * 24 hours in milliseconds, 86,400,000. getElapsedTime divides elapsed milliseconds by it to
	 * get whole days.
	 */
	private static long MillsPerDay = 24 * 60 * 60 * 1000;
	
	/**
	 * the file name for the bugid number file
	 */
	public static final String ATTACH_FILE = "ACount";
	/**
	 * Names of the counter files handed to setGenericId, getGenericId and getGenericIdNoIncrement,
	 * one per kind of record. The attachment ones are also returned by the get...CountFile
	 * methods.
	 */
	public static final String ATTACHVERSION_FILE = "AVCount";
	public static final String ATTACHFOLDER_FILE = "AFCount";
	public static final String BUGID_FILE = "BugCount";
	public static final String CHART_FILE = "ChartCount";
	public static final String COLORCODE_FILE = "ColorCodeCount";
	public static final String EVENT_FILE = "EventCount";
	public static final String FIELD_FILE = "FCount";
	public static final String FILTER_FILE = "FSCount";
	public static final String GROUP_FILE = "GCount";
	public static final String MAILRULE_FILE = "MRuleCount";
	public static final String PROJECT_FILE = "PCount";
	public static final String REPORT_FILE = "RepCount";
	public static final String RETURN_FILE = "RMCount";
	public static final String UID_FILE = "UCount";
	public static final String WORKFLOW_FILE = "WFCount";

	/**
	 * Overrides the EnableDB property inside getGenericStorageHelper. Null follows the property,
	 * TRUE forces the database helpers and FALSE forces the file helpers. enableEntireDB and
	 * disableEntireDB set it only while resetStorage runs.
	 */
	public Boolean mTempEnableDb = null;
	/**
	 * Upper bound on BugStruct.getBugSize() for a loaded bug to be kept in the cache.
	 * loadCacheSize may replace it with the cacheSize property.
	 */
	public int mBugCacheSize = 100000;
	/**
	 * Column count for the bug layout, replaced by loadNumColumns from the numColumns property.
	 * getExtraSpan derives mNumColumns * 2 - 1 from it.
	 */
	public int mNumColumns = 2;
	
	/**
	 * Static auto-archive flags shared by every context. init sets mAutoArchiveTest from the
	 * autoArchiveTest property and holds mAutoArchiveComplete false during an extra helper init
	 * pass. After that pass it sets the flag true and clears mAutoArchiveList.
	 */
	public static boolean mAutoArchiveTest = false;
	public static boolean mAutoArchiveComplete = false;
	public static Hashtable mAutoArchiveList = null;

	/**
	 * the internal structure holding buglist, ID, etc
	 */
	private Hashtable mBugTable = new Hashtable();
	/**
	 * mAllBugTable holds every cached bug by Long id, while mBugTable holds only the bugs
	 * mBugHelper does not report as hidden. addBug and storeBug keep the two in step, and
	 * getBugList(sd, req) can search the smaller one when the filter hides closed bugs.
	 */
	private Hashtable mAllBugTable = new Hashtable();
	/**
	 * Used only to test whether a bug is hidden, with a throwaway request carrying just this
	 * context id.
	 */
	private BugHelper mBugHelper = new BugHelper();
	
	/**
	 * mAttachmentTable maps a Long bug id to a Vector of its descriptors. mAttachmentFileTable
	 * maps a file name to its descriptor, and mAttachmentIdTable maps a Long attachment id to its
	 * descriptor. The two version tables are keyed by the parent attachment's Long id.
	 */
	private Hashtable mAttachmentTable = new Hashtable();
	private Hashtable mAttachmentFileTable = new Hashtable();
	private Hashtable mAttachmentVersionTable = new Hashtable();
	private Hashtable mAttachmentVersionFileTable = new Hashtable();
	private Hashtable mAttachmentIdTable = new Hashtable();
	/**
	 * Created lazily by markAttachmentAsUploading. While it is null, isAttachmentUploading answers
	 * false for every id.
	 */
	private Vector mAttachmentsCurrentlyUploading = null;
	
	/** userprofile cache */
	private Hashtable mUserProfileTable = new Hashtable();

	/** suspended user profile cache */
	private Hashtable mSuspendedUserProfileTable = new Hashtable();

	
	/** Profile Group List */
	private Hashtable mGroupTable = new Hashtable();
	
	/** Hierarchy Structure List */
	private Hashtable mHierarchyStructTable = new Hashtable();
	
	/** Project List */
	private Hashtable mProjectTable = new Hashtable();

	/** Email RulesList */
	private Hashtable mRuleTable = new Hashtable();
	
	/** Return Message List */
	private Hashtable mReturnTable = new Hashtable();
	
	/** Event List */
	private Hashtable mEventTable = new Hashtable();
	
	/** Report List */
	private Hashtable mReportTable = new Hashtable();
	/**
	 * Second index over the same reports, keyed "owner.name". System reports use
	 * FilterStruct.SYSTEM as the owner part.
	 */
	private Hashtable mOwnerNameReportTable = new Hashtable();

	/** Chart List */
	private Hashtable mChartTable = new Hashtable();
	/**
	 * The same "owner.name" indexing as the report table, applied to charts.
	 */
	private Hashtable mOwnerNameChartTable = new Hashtable();

	/** Workflow List */
	private Hashtable mWfTable = new Hashtable();

	/** ColorCode List */
	private Hashtable mColorCodeTable = new Hashtable();
	public Hashtable mColorCodeCache = new Hashtable();
	    
	/** User-Defined Field List */
	private Hashtable mFieldTable = new Hashtable();
	/**
	 * Holds the same user fields as mFieldTable, keyed by a Double of the field id, which is the
	 * form getField(double) looks up.
	 */
	private Hashtable mIdFieldTable = new Hashtable();
	
	/** Filter List */
	private Hashtable mFilterTable = new Hashtable();
	/**
	 * "owner.name" index over filters, with FilterStruct.SYSTEM as the owner part for system
	 * filters.
	 */
	private Hashtable mOwnerNameFilterTable = new Hashtable();

	/**
	 * Stylesheet names, each keyed by itself. getCssOption removes each name as it emits it, and
	 * checkCssFiles rebuilds the table before every getStyleList.
	 */
	private DropdownHashtable mCssTable = new DropdownHashtable();

    // holds a reference to the specific helper class
    // for each set of hashtables
    public IBugStorageHelper mBugStorageHelper = null;
    /**
     * Each helper is assigned by getGenericStorageHelper in init or resetStorage (the bug and
     * attachment ones also directly in init) and stays null until then.
     */
    public IAttachmentStorageHelper mAttachmentStorageHelper = null;
    public IFldStorageHelper mFldStorageHelper = null;
    public IProjectStorageHelper mProjectStorageHelper = null;
    public IFltStorageHelper mFltStorageHelper = null;
    public IGroupStorageHelper mGroupStorageHelper = null;
    public IHsStorageHelper mHsStorageHelper = null;
    public IMailRuleStorageHelper mMailRuleStorageHelper = null;
    public IRetStorageHelper mRetStorageHelper = null;
    public IEventStorageHelper mEventStorageHelper = null;
    public IRepStorageHelper mRepStorageHelper = null;
    public IChartStorageHelper mChartStorageHelper = null;
    public IUserStorageHelper mUserStorageHelper = null;
    public IWfStorageHelper mWfStorageHelper = null;
    public IColorCodeStorageHelper mColorCodeStorageHelper = null;
    
	public Hashtable mFieldHierarchyCheck = null;

    public Vector mCustomReports = new Vector();

    /**
     * Set by init when any cached user field has a parent-track, child-track or parent-track-link
     * type.
     */
    public boolean mBuildLuceneIndexAfter = false;
	
    /**
     * Keyed by Long bug id. storeBug removes a bug's entry only at the end of a store that did not
     * throw.
     */
    public Hashtable specialStaleMarker = new Hashtable();
	
	/**
	 * default constructor
	 */
	private BugManager(int contextId)
	{
		// The constructor is private, so every instance comes from getInstance and is registered
		// in mInstanceTable.
		mContextId = contextId;
	}
	
	/**
	 * sets up the bug directory, stylesheets and storage helpers
	 */
	public void init1(){
		Debug.println("STARTUP", "setupBugDir");
		// The directory must be set before init, which lists mBugDir and gives up with every
		// helper still null when the directory cannot be read.
		setupBugDir();
		
		try{
    		// Stylesheets packaged in the zip are registered here too, each passing through
    		// addCss's exclusions. A zip read failure is logged and start-up continues.
    		Enumeration e = ZipReader.getInstance().getAllZipEntries();
    		while (e.hasMoreElements())
    		{
    	        ZipEntry ze = (ZipEntry) e.nextElement();
    	        String name = ze.getName();
    	        if (name.indexOf(".css")>=0)
    	        {
                    addCss(name);
    	        }
    		}
		} catch (Exception e){
		    ExceptionHandler.handleException(e);
		}

		// Both settings keep their field defaults when the property is absent or not a number.
		loadCacheSize();
		loadNumColumns();
                
		ConfigInfo.getInstance(mContextId);

                // ensureMRuleCount reads mRuleTable, so it runs after init, which has run the mail
                // rule helper's init.
                init();
                ensureMRuleCount();
                
		
		Debug.println("STARTUP", "Suggest.init");
		CornerSuggest.init();
		
		Debug.println("STARTUP", "doLibraryConversions");
		BugTrack.doLibraryConversions();		
	}
	
	public static BugManager getInstance(int contextId)
	{
		ContextManager.invalidContextCheck(contextId); 
		
		Integer i = new Integer(contextId);
		// The instance is created on first use. An inactive context gets null and nothing is
		// registered, so later calls test activity again.
		if (mInstanceTable.get(i) == null)
		{
			if (BugTrack.isInactiveContext(contextId))
			{
				return null;
			}
			BugManager instance = new BugManager(contextId);
			// The instance is registered before init1 runs, so the getInstance call made inside
			// init returns this same instance instead of building a second one.
			mInstanceTable.put(i, instance);
			// With DUPLICATECHECK set, the instance is registered but never initialised, and all
			// of its storage helpers stay null.
			if (!ServerConstants.DUPLICATECHECK) {
				instance.init1();
			}
		}
		return (BugManager) mInstanceTable.get(i);
	}
    
    /**
     * Drops every registered manager. The next getInstance for each context builds and initialises
     * a fresh one.
     */
    public static void reset() {
        mInstanceTable = new Hashtable();
    }

    public IBugStorageHelper getStorageHelper()
    {
        return mBugStorageHelper;
    }

    public IAttachmentStorageHelper getAttachmentStorageHelper()
    {
        return mAttachmentStorageHelper;
    }
    /**
     * Versions share the main attachment helper, and the descriptor argument is not consulted.
     */
    public IAttachmentStorageHelper getAttachmentVersionStorageHelper(AttachmentDescriptor ad)
    {
    	return mAttachmentStorageHelper;
    }
    
    /**
     * Forces database helpers for one resetStorage pass, then returns to selection by property. If
     * resetStorage throws, mTempEnableDb stays TRUE.
     */
    public void enableEntireDB() throws Exception
    {
       	mTempEnableDb = Boolean.TRUE;
    	resetStorage();
    	mTempEnableDb = null;
    }

    /**
     * Rebuilds every storage helper under the current EnableDB or mTempEnableDb choice. For each
     * kind, the helper is created, its cache table emptied, and its init run, so init starts from
     * an empty table. The order is fields, projects, attachments, bugs, configuration, charts,
     * colour codes, events, filters, groups, hierarchy structures, mail rules, reports, return
     * messages, users and workflows. A throwing init stops the sequence partway, leaving later
     * helpers unchanged.
     */
    public void resetStorage() throws Exception
    {
		ExceptionHandler.addMessage(" fld");
		mFldStorageHelper = (IFldStorageHelper)
		    getGenericStorageHelper("selroria.db.FldDatabaseHelper",
                        		    "com.other.FldFileHelper");
    	resetFldList();
    	mFldStorageHelper.init();
    	
		ExceptionHandler.addMessage(" prj");
    	mProjectStorageHelper = (IProjectStorageHelper)
    	    getGenericStorageHelper("selroria.db.ProjectDatabaseHelper",
                        		    "com.other.ProjectFileHelper");
    	resetProjectList();
    	mProjectStorageHelper.init();
    	
		ExceptionHandler.addMessage(" attachments...");
        mAttachmentStorageHelper = (IAttachmentStorageHelper)
			getGenericStorageHelper("selroria.db.AttachmentDatabaseHelper",
									"com.other.AttachmentFileHelper");
    	resetAttachmentList();
    	mAttachmentStorageHelper.init();        

		ExceptionHandler.addMessage(" bugs...");
        mBugStorageHelper = (IBugStorageHelper) 
			getGenericStorageHelper("selroria.db.BugDatabaseHelper",
									"com.other.BugFileHelper");
        resetBugList();
    	mBugStorageHelper.init();
    	
		ExceptionHandler.addMessage(" cfg");
        // The configuration store is switched to the database after bugs and before charts.
        ContextManager.getConfigInfo(mContextId).enableDB();
    	
		ExceptionHandler.addMessage(" cs");
    	mChartStorageHelper = (IChartStorageHelper) 
		    getGenericStorageHelper("selroria.db.ChartDatabaseHelper",
                        		    "com.other.ChartFileHelper");
        resetChartList();
    	mChartStorageHelper.init();

		ExceptionHandler.addMessage(" ccs");
    	mColorCodeStorageHelper = (IColorCodeStorageHelper) 
            getGenericStorageHelper("selroria.db.ColorCodeDatabaseHelper",
                                    "com.other.ColorCodeFileHelper");
    	resetColorCodeList();
    	mColorCodeStorageHelper.init();

		ExceptionHandler.addMessage(" es");
    	mEventStorageHelper = (IEventStorageHelper) 
    	    getGenericStorageHelper("selroria.db.EventDatabaseHelper",
                        		    "com.other.EventFileHelper");
    	resetEventList();
    	mEventStorageHelper.init();

		ExceptionHandler.addMessage(" flt");
    	mFltStorageHelper = (IFltStorageHelper)
    	    getGenericStorageHelper("selroria.db.FltDatabaseHelper",
                        		    "com.other.FltFileHelper");
    	resetFltList();
    	mFltStorageHelper.init();

		ExceptionHandler.addMessage(" grp");
    	mGroupStorageHelper = (IGroupStorageHelper)
    	getGenericStorageHelper("selroria.db.GroupDatabaseHelper",
                        		"com.other.GroupFileHelper");
    	resetGroupList();
    	mGroupStorageHelper.init();

		ExceptionHandler.addMessage(" hs");
    	mHsStorageHelper = (IHsStorageHelper)
    	    getGenericStorageHelper("selroria.db.HsDatabaseHelper",
                        		    "com.other.HsFileHelper");
    	resetHsList();
    	mHsStorageHelper.init();

		ExceptionHandler.addMessage(" rul");
    	mMailRuleStorageHelper = (IMailRuleStorageHelper)
    	   getGenericStorageHelper("selroria.db.MailRuleDatabaseHelper",
                        		   "com.other.MailRuleFileHelper");
    	resetMailRuleList();
    	mMailRuleStorageHelper.init();

		ExceptionHandler.addMessage(" rs");
    	mRepStorageHelper = (IRepStorageHelper)
        	getGenericStorageHelper("selroria.db.RepDatabaseHelper",
                        		    "com.other.RepFileHelper");
    	resetReportList();
    	mRepStorageHelper.init();
    
		ExceptionHandler.addMessage(" ret");
        mRetStorageHelper = (IRetStorageHelper)
        	getGenericStorageHelper("selroria.db.RetDatabaseHelper",
                        		    "com.other.RetFileHelper");
	        resetReturnMessageList();
    	mRetStorageHelper.init();

		ExceptionHandler.addMessage(" use");
        mUserStorageHelper = (IUserStorageHelper)
        	getGenericStorageHelper("selroria.db.UserDatabaseHelper",
                        		    "com.other.UserFileHelper");
		resetUserProfileList();
    	mUserStorageHelper.init();
    	
    	ExceptionHandler.addMessage(" wf");
    	mWfStorageHelper = (IWfStorageHelper) 
	    	getGenericStorageHelper("selroria.db.WfDatabaseHelper", 
                            		"com.other.WfFileHelper");
    	resetWfList();
    	mWfStorageHelper.init();
    	
    	// Only context 0 also resets the dashboard storage. User tags are rebuilt last, after all
    	// helpers have run init.
    	if (mContextId == 0){
    		DashboardManager.getInstance().resetStorage();
    	}    	
    	ContextManager.getConfigInfo(mContextId).initializeUserTagsHash();
    }
    
    /**
     * Walks every registered manager and refreshes its project helper. Managers whose bug helper
     * was never created, such as those registered under DUPLICATECHECK, are skipped.
     */
    public static void refreshAllProjects() throws Exception{
    	// iterate over all bugmanagers
    	// call refresh if mBugStorageHelper != null
    	Object key = null;
    	for(Enumeration e = mInstanceTable.keys();e.hasMoreElements();){
    		key = e.nextElement();
    		BugManager bm = (BugManager) mInstanceTable.get(key);
    		if(bm.mBugStorageHelper != null){
    			bm.mProjectStorageHelper.refresh();
    		}
    	}
    }
    
    /**
     * The same walk as refreshAllProjects, refreshing each manager's bug helper instead.
     */
    public static void refreshAllDirtyBugs() throws Exception{
    	Object key = null;
    	for(Enumeration e = mInstanceTable.keys();e.hasMoreElements();){
    		key = e.nextElement();
    		BugManager bm = (BugManager) mInstanceTable.get(key);
    		if(bm.mBugStorageHelper != null){
    			bm.mBugStorageHelper.refresh();
    		}
    	}
    }

    
    /**
     * Mirror of enableEntireDB that forces file helpers for one resetStorage pass.
     */
    public void disableEntireDB() throws Exception
    {
      	mTempEnableDb = Boolean.FALSE;
    	resetStorage();
      	mTempEnableDb = null;
    }
    
	/**
	 * set the bug directory
	 * @param dir
	 */
	public synchronized void setBugDirectory(String dir)
	{
		mBugDir = dir;
	}

        /**
         * return the bug directory
         */
        public String getBugDirectory()
        {
                return mBugDir;
        }

    /**
     * Ignores the id and returns a new empty Vector.
     */
    public static Vector getGroupUsers(int groupId){
        return new Vector();
    }

	/**
	 * Returns the names of groups that see the project, where a group with an empty project list
	 * sees every project. Example: group A with no projects and group B with ["X"] give [A, B] for
	 * "X" and only [A] for "Y".
	 */
	public Vector projectIsVisibleTo(String proj)
	{
		Hashtable groups = getGroupList();
		Enumeration e = null;
		Group g = null;
		Vector ret = new Vector();
		for (e = groups.elements(); e.hasMoreElements(); )
		{
			g = (Group) e.nextElement();
			if (g.mProjectList.isEmpty() || g.mProjectList.contains(proj))
			{
				ret.addElement (g.mGroupName);
			}
			
		}
		return ret;
	}

	public Vector groupIsVisibleTo(String groupName)
	{
		Hashtable groups = getGroupList();
		Enumeration e = null;
		Group g = null;
		Vector ret = new Vector();
		// The result always starts with the master group and the given name, followed by each
		// group whose mGroupList contains that name. A group that lists itself therefore appears
		// twice.
		ret.addElement(Group.MASTERGROUP);
		ret.addElement(groupName);
		for (e = groups.elements(); e.hasMoreElements(); )
		{
			g = (Group) e.nextElement();
			if (g.mGroupList!=null)
			{
				if (g.mGroupList.contains(groupName))
				{
					ret.addElement (g.mGroupName);
				}
			}
		}
		return ret;
	}

	/**
	 * reset the list of fields
	 */
	public synchronized void resetFldList()
	{
		// Only the by-name table is replaced. mIdFieldTable keeps its entries until addField
		// overwrites them.
		mFieldTable = new Hashtable();
	}
	
	/**
	 * return the current list of user-defined fields
	 */
	public Hashtable getFldList()
	{
		return mFieldTable;
	}

	public Hashtable getIntFldList()
	{
		// Keyed by Double field id and filled only by addField.
		return mIdFieldTable;
	}

	
	/**
	 * reset the list of filters
	 */
	public synchronized void resetFltList()
	{
		mFilterTable = new Hashtable();
	}
	
	/**
	 * return the current list of user-defined filters
	 */
	public Hashtable getFltList()
	{
		return mFilterTable;
	}
	
	/**
	 * reset the list of groups
	 */
	public synchronized void resetGroupList()
	{
		// After emptying, the master group is re-added with id -1, so a reset table is never
		// empty.
		mGroupTable = new Hashtable();
		
		Group master = new Group();
		master.mContextId = mContextId;
		master.mGroupId = -1;
		master.mGroupName = Group.MASTERGROUP;
		addGroup(master);		
	}
	
	/**
	 * return the current list of groups
	 */
	public Hashtable getGroupList()
	{
		return mGroupTable;
	}

	/**
	 * reset the list of hierarchy structures
	 */
	public synchronized void resetHsList()
	{
		mHierarchyStructTable = new Hashtable();
	}
	
	/**
	 * return the current list of hierarchy structures
	 */
	public Hashtable getHsList()
	{
		return mHierarchyStructTable;
	}

	/**
	 * reset the list of projects
	 */
	public synchronized void resetProjectList()
	{
		mProjectTable = new Hashtable();
	}
	
	/**
	 * return the current list of projects
	 */
	public Hashtable getProjectList()
	{
		return mProjectTable;
	}

	/**
	 * reset the list of rules
	 */
	public synchronized void resetMailRuleList()
	{
		mRuleTable = new Hashtable();
	}

	
	/**
	 * return the current list of Rules
	 */
	public Hashtable getMailRuleList()
	{
		return mRuleTable;
	}

	/**
	 * reset the list of Return Message
	 */
	public synchronized void resetReturnMessageList()
	{
		mReturnTable = new Hashtable();
	}

	/**
	 * return the current list of return message
	 */
	public Hashtable getReturnMessageList()
	{
		return mReturnTable;
	}
	
	/**
	 * reset the list of Event
	 */
	public synchronized void resetEventList()
	{
		mEventTable = new Hashtable();
	}

	/**
	 * return the current list of event
	 */
	public Hashtable getEventList()
	{
		return mEventTable;
	}

	/**
	 * reset the list of Report
	 */
	public synchronized void resetReportList()
	{
		mReportTable = new Hashtable();
	}

	/**
	 * return the current list of report
	 */
	public Hashtable getReportList()
	{
		return mReportTable;
	}
	
	/**
	 * reset the list of ColorCode
	 */
	public synchronized void resetColorCodeList()
	{
		mColorCodeTable = new Hashtable();
	}

	/**
	 * return the current list of ColorCode
	 */
	public Hashtable getColorCodeList()
	{
		return mColorCodeTable;
	}
	
	/**
	 * reset the list of Chart
	 */
	public synchronized void resetChartList()
	{
		mChartTable = new Hashtable();
	}

	/**
	 * return the current list of chart
	 */
	public Hashtable getChartList()
	{
		return mChartTable;
	}
	
	/**
	 * reset the list of UserProfile
	 */
	public synchronized void resetUserProfileList()
	{
		mUserProfileTable = new Hashtable();
	}

	/**
	 * return the current list of UserProfile
	 */
	public Hashtable getUserProfileList()
	{
	return mUserProfileTable;
	}

	
	/**
	 * reset the list of Suspended UserProfile
	 */
	public synchronized void resetSuspendedUserProfileList()
	{
		mSuspendedUserProfileTable = new Hashtable();
	}
	
	/**
	 * return the current list of Suspended UserProfile
	 */
	public Hashtable getSuspendedUserProfileList()
	{
		return mSuspendedUserProfileTable;
	}

	
	public String getFieldName(Integer id)
	{
		// "???" is returned when the user field id has no cached field.
		String ret = "???";
		// Ids above 100 denote user fields offset by 100, so 105 looks up user field 5. Ids up to
		// 100 are built-in columns titled from MainMenu.mTitleTable, which gives null for an
		// unknown id.
		if (id.intValue()>100)
		{
			UserField uf = getField(id.doubleValue()-100);
			if (uf!=null)
			{
				ret = uf.mName;
			}
		}
		else
		{
			ret = (String) MainMenu.mTitleTable.get(id);
		}
		return ret;
	}
		
	/**
	 * return the corresponding UserField object
	 * based off the id of the field
	 * @param d
	 * @return UserField
	 */
	public UserField getField(double d)
	{
		// The id is truncated to int and boxed as a Double to match addField's key, so 5.7 looks
		// up 5.0.
		return (UserField) mIdFieldTable.get(new Double((int)d));
	}
	
	/**
	 * return the corresponding UserField object
	 * based off the name of the field
	 * @param name
	 * @return UserField
	 */
	public UserField getField(String name)
	{
		return (UserField) mFieldTable.get(name);
	}
	
	/**
	 * add a user-defined field, keyed by name and by id
	 * @param f
	 */
	public void addField(UserField f)
	{
		// Both indexes are written together because getField by name and getField by id read
		// different tables.
		mFieldTable.put(f.mName, f);
		mIdFieldTable.put(new Double(f.mId), f);
	}
	
	public void addNewValuesToField(int fieldId, Vector newValues, boolean removeOldValues, boolean trimValues)
	{
		
		// Ids above 100 target user field fieldId - 100, which must exist and be a list type;
		// otherwise the error is logged and nothing changes. Lower ids 5, 10 and 12 target
		// ConfigInfo's status, area and environment tables.
		if (fieldId > 100)
		{
			fieldId = fieldId - 100;
			UserField uf = getField(fieldId);
			if (uf == null) 
			{
				ExceptionHandler.handleException(new Exception( "Trying to add imported field hierarchy values but field "+fieldId+" does not exist?"));				
				return;
			}
			if (uf.mType != UserField.LIST_TYPE) 
			{
				ExceptionHandler.handleException(new Exception( "Trying to add imported field hierarchy values but field  "+fieldId+" is not List type?"));						
				return;
			}
			if (removeOldValues)
			{
				// With removeOldValues, the list is emptied first, so it ends up holding only the
				// new values.
				uf.mList.clear();
			}
			for (int i=0; i<newValues.size(); i++)
			{
				String value = (String) newValues.get(i);
				if(trimValues) {
				    value = value.trim();
				}
				// Values already present are kept as they are, and duplicates within newValues are
				// added once.
				if (uf.mList.get(value)==null)
				{					
					uf.mList.put(value, value);
				}
			}			
			try {
				// The field is persisted first and only then re-registered in both field tables. A
				// storage failure is logged, while the in-memory list already holds the new
				// values.
				mFldStorageHelper.storeFld(uf);
				addField(uf); 
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
		else
		{
			
			ConfigInfo ci = ContextManager.getConfigInfo(mContextId);
			String hashname=null;
			// Any built-in id other than 5, 10 or 12 leaves hashname null.
			if (fieldId == 5)
			{
				hashname = ci.STATUS;
			}
			else if (fieldId == 10)
			{
				hashname = ci.AREA;
			}
			else if (fieldId == 12)
			{
				hashname = ci.ENV;
			}
			Hashtable h = ci.getHashtable(hashname);
			for (int i=0; i<newValues.size(); i++)
			{
				String value = (String) newValues.get(i);
				// Empty strings are skipped in this branch, and values are not trimmed here.
				if (value.length() == 0) continue;
				if (h.get(value)==null)
				{
					h.put(value,value);
				}
			}	
			
			try
			{
				// The merged table is written back through ConfigInfo. A failure is logged, and h
				// already holds the additions in memory.
				ci.updateHashtable(hashname, h);
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}		
		}
	}
	
	/**
	 * Registers a stylesheet name for the style dropdown unless a rule below excludes it. Excluded
	 * are passit.css without ServerConstants.PASSIT, names containing the listed library or theme
	 * strings, accessible.css, and olrt names unless the jarOverride system property is set or the
	 * global OLRT property is "1". Print, editor, menu, lightbox and upload-widget sheets are also
	 * excluded.
	 */
	public void addCss(String css)
	{
		
		if (css.endsWith("passit.css") && !ServerConstants.PASSIT)
		{
			return;
		}
    	if(css.contains("jquery-ui") || css.contains("Aristo")) {	
    		return;
    	}
    	if (css.endsWith("accessible.css")) {
    		return;
    	}
    	Properties props0 = ContextManager.getGlobalProperties(0);
    	// The test is indexOf > 0, so a name that starts with "olrt" is not excluded by it.
    	if ( css.indexOf("olrt") > 0 && (System.getProperty("jarOverride")==null) && !"1".equals(props0.get("OLRT")))
    	{
    		return;
    	}
    	if(!css.endsWith("print.css") && !css.endsWith("TinyMce.css") 
    			&& !css.startsWith("blueMega.css") && !css.startsWith("megamenu") && !css.startsWith("jquery/") 
    			&& !css.startsWith("lightbox/") && !css.endsWith("TinyMce.css") && !css.startsWith("tiny_mce/") && !css.startsWith("jQuery-File")) 			
		{
			mCssTable.put(css, css);
		}
	}	


	/**
	 * Returns one option tag, marked SELECTED when entry equals def, or "" when entry is no longer
	 * in mCssTable. Because the entry is removed, each stylesheet is emitted at most once across
	 * all groupings.
	 */
	public String getCssOption(String entry, String def)
	{
		String ret = "";
		String selected = "";
		if (entry.equals(def)) selected = "SELECTED";
		if (mCssTable.remove(entry)!=null)
		{
			ret += "<option value=\""+entry+"\" "+selected+">"+entry+"</option>\n";
		}
		return ret;
	}

	/**
	 * Emits a disabled blank option and a disabled heading, then an option for each remaining name
	 * containing common. Matched names leave mCssTable even if the caller discards the returned
	 * text.
	 */
	public String getCssGrouping(String heading, String common, String def)
	{
		StringBuffer sb = new StringBuffer("<option disabled></option>\n");
		sb.append("<option disabled>&nbsp;&nbsp;"+heading+"</option>\n");
		Enumeration e = mCssTable.elements();
		String next=null;
		while (e.hasMoreElements())
		{
			next = (String) e.nextElement();
			if (next.indexOf(common)>=0)
			{
				sb.append(getCssOption(next, def));
			}
		}
		return sb.toString();
	}


	/**
	 * Builds the stylesheet select options for a style code. checkCssFiles first refills
	 * mCssTable. Every grouping is computed whether or not it is shown, so its names are consumed
	 * either way, and only names matching no grouping reach the trailing dropdown.
	 */
	public String getStyleList(String def, String style)
	{
		checkCssFiles();
		
		StringBuffer styleList = new StringBuffer();

		String set = getCssGrouping("[ FIT Dropdown ])", "stylesheets/dropdown/", def);
		// The dropdown group is shown for no style or for styles "6" and "7".
		if ((style==null) || style.equals("6") || style.equals("7"))
		{
			styleList.append(set);
		}

		// passit.css is always consumed from the table, but it is only shown when
		// ServerConstants.PASSIT is set.
		set = getCssOption("stylesheets/other/passit.css", def);
		if (ServerConstants.PASSIT)
		{
			styleList.append(set);
		}

		Properties baseProps = ContextManager.getGlobalProperties(0);

		set = getCssGrouping("[ Mega Navbar ])", "stylesheets/megaNav/", def);
		if ((style==null) || style.equals("15"))
		{
			styleList.append(set);
		}
		set = getCssGrouping("[ Black Curve (rounded edges) ])", "stylesheets/blackCurve/", def);
		// The black-curve group is shown when style is null, "11" or "13".
		if ((style!=null) && !style.equals("11"))
		{
			if ((style==null) || style.equals("13"))
				styleList.append(set);
		}
		else
		{
			styleList.append(set);
		}
		
		set = getCssGrouping("[ Wide Blue (both) ]", "stylesheets/other/wideBlue", def);
		if ((style==null) || style.equals("2") || style.equals("4"))
		{
			styleList.append(set);
		}

		set = getCssGrouping("[ OLRT Wide Blue (both)]", "stylesheets/other/olrt" , def);
		// The olrt group depends only on the global OLRT property, not on the style code.
		if ("1".equals(baseProps.get("OLRT")))
		{
			styleList.append(set);
		}
		
		set = getCssGrouping("[ HyperLink ]", "stylesheets/hyper", def);
		if ((style==null) || style.equals("1"))
		{
			styleList.append(set);
		}

		set = getCssGrouping("[ Tabbed) ]", "stylesheets/tab", def);
		if ((style==null) || style.equals("5"))
		{
			styleList.append(set);
		}
		{
			set = getCssGrouping("[ Left Menu ]", "stylesheets/other/left", def);
			if ((style==null) || style.equals("3"))
			{
				styleList.append(set);
			}

		}
		
		// Only names containing the marker text are listed under the custom heading. The names
		// left over follow in the dropdown appended below.
		styleList.append(getCssGrouping("[ Custom ]", "xxxxAllOthersxxxx", def));
		
		String ret = styleList.toString();
		// If a grouped option is already selected, def is blanked so the trailing dropdown does
		// not mark a second option.
		if (ret.indexOf(" SELECTED")>0)
		{
			def="";
		}
		ret += mCssTable.getDropdown(def, null, null);
		return ret;
	}
	
	public void addFilter(FilterStruct fs) throws IOException
	{
		// Indexes the filter by Long id and by "owner.name". A system filter named "Open" is keyed
		// FilterStruct.SYSTEM + ".Open" whatever its owner. Only memory changes here; storeFlt
		// persists.
		String owner = fs.mFilterOwner;
		if (fs.mSystemFilter)
		{
			owner = FilterStruct.SYSTEM;
		}
		mFilterTable.put(new Long(fs.mFilterId), fs);
		mOwnerNameFilterTable.put(owner+"."+fs.mFilterName, fs);
	}

	public FilterStruct cloneFilter(FilterStruct fs)
	{
		FilterStruct ret = null;
		try
		{
			
			// Returns null when clone throws, after logging the exception.
			ret = (FilterStruct) fs.clone();
			
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		return ret;
	}
	
	public FilterStruct getFilter(long id)
	{
		return (FilterStruct) mFilterTable.get (new Long(id));
	}
	
	public FilterStruct getFilter(String owner, String name)
	{
		return (FilterStruct) mOwnerNameFilterTable.get (owner+"."+name);
	}

	public FilterStruct getSystemFilter(String owner, String name)
	{
		// A system entry with the name wins over the owner's own entry. The owner's key is used
		// only when no system entry exists.
		if (mOwnerNameFilterTable.get(FilterStruct.SYSTEM+"." + name) != null)
		{
		    return (FilterStruct) mOwnerNameFilterTable.get (FilterStruct.SYSTEM+"." + name);	
		}
		return (FilterStruct) mOwnerNameFilterTable.get (owner+"."+name);
	}
	
	
	public Enumeration getAllFilters()
	{
		return mFilterTable.elements();
	}

	
	public void deleteFilter(long id) throws IOException
	{
		// Removes the filter from both indexes, then from storage, building the name key from
		// mFilterOwner. Storage errors are logged, not thrown.
		FilterStruct fs = (FilterStruct) mFilterTable.get(new Long(id));
		
		if (fs != null)
		{
			mFilterTable.remove(new Long(id));
			mOwnerNameFilterTable.remove(fs.mFilterOwner+"."+fs.mFilterName);
			try {
			    mFltStorageHelper.deleteFlt(new Long(id));
			} catch (Exception e) {
			    ExceptionHandler.handleException(e);
			}
		}
	}
	
	/**
	 * Returns only the owner's personal filters; system filters with that owner are left out.
	 */
	public Vector getFiltersForUser(String owner)
	{
		Enumeration e = null;
		Vector v = new Vector();
		FilterStruct fs = null;
		e = mFilterTable.keys();
		while (e.hasMoreElements())
		{
			fs = (FilterStruct) mFilterTable.get(e.nextElement());
			if (owner.equals(fs.mFilterOwner))
			{
				if (!fs.mSystemFilter)
				{
					v.addElement(fs);
				}
			}
		}
		return v;
	}

	public Vector getSystemFilters()
	{
		Enumeration e = null;
		Vector v = new Vector();
		FilterStruct fs = null;
		e = mFilterTable.keys();
		while (e.hasMoreElements())
		{
			fs = (FilterStruct) mFilterTable.get(e.nextElement());
			if (fs.mSystemFilter)
			{
				v.addElement(fs);
			}
		}
		return v;
	}

	public void addReport(ReportStruct rs) throws IOException
	{
	    // Uses the same double indexing as addFilter, with FilterStruct.SYSTEM as the owner part
	    // for system reports. Persisting is separate, through storeRep.
	    String owner = rs.mReportOwner;
		if (rs.mSystemReport)
		{
			owner = FilterStruct.SYSTEM;
		}
	    mReportTable.put(new Long(rs.mReportId), rs);
		mOwnerNameReportTable.put(owner+"."+rs.mReportName, rs);
	}

	public ReportStruct getReport(long id) {
	    return (ReportStruct) mReportTable.get(new Long(id));
	}
	
	public ReportStruct getReport(String owner, String name) {
	    return (ReportStruct) mOwnerNameReportTable.get(owner+"."+name);
    }

	public ReportStruct getSystemReport(String owner, String name)
	{
		// As in getSystemFilter, a system report with the name takes precedence over the owner's.
		if (mOwnerNameReportTable.get(FilterStruct.SYSTEM+"." + name) != null)
		{
		    return (ReportStruct) mOwnerNameReportTable.get(FilterStruct.SYSTEM+"." + name);	
		}
		return (ReportStruct) mOwnerNameReportTable.get(owner+"."+name);
	}

	
	public Enumeration getAllReports()
	{
	    return mReportTable.elements();
	}
	
    public void deleteReport(long id) throws IOException
    {
		// Memory is cleared first, then storage. A storage failure is logged, and the report is
		// then gone from memory only.
		ReportStruct rs = (ReportStruct) mReportTable.get(new Long(id));
		if (rs != null)
		{
			mReportTable.remove(new Long(id));
			if (mReportTable.get(new Long(id))==null) {}
			mOwnerNameReportTable.remove(rs.mReportOwner+"."+rs.mReportName);
			if (mOwnerNameReportTable.get(rs.mReportOwner+"."+rs.mReportName)==null) {}
		   try {
			    mRepStorageHelper.delete(new Long(id));
			} catch (Exception e) {
			    ExceptionHandler.handleException(e);
			}
		}
	}

	public Vector getReportsForUser(String owner)
	{
		Enumeration e = null;
		Vector v = new Vector();
		ReportStruct rs = null;
		e = mReportTable.keys();
		while (e.hasMoreElements())
		{
			rs = (ReportStruct) mReportTable.get(e.nextElement());
			if (owner.equals(rs.mReportOwner))
			{
				if (!rs.mSystemReport)
				{
					v.addElement(rs);
				}
			}
		}
		return v;
	}

	public Vector getSystemReports()
	{
		Enumeration e = null;
		Vector v = new Vector();
		ReportStruct rs = null;
		e = mReportTable.keys();
		while (e.hasMoreElements())
		{
			rs = (ReportStruct) mReportTable.get(e.nextElement());
			if (rs.mSystemReport)
			{
				v.addElement(rs);
			}
		}
		return v;
	}
	
	
	public void addChart(ChartStruct cs) throws IOException
	{
	    // Uses the same double indexing as addFilter for charts. storeChart persists separately.
	    String owner = cs.mChartOwner;
		if (cs.mSystemChart)
		{
			owner = FilterStruct.SYSTEM;
		}
	    mChartTable.put(new Long(cs.mChartId), cs);
		mOwnerNameChartTable.put(owner+"."+cs.mChartName, cs);
	}

	public ChartStruct getChart(long id) {
	    return (ChartStruct) mChartTable.get(new Long(id));
	}
	
	public ChartStruct getChart(String owner, String name) {
	    return (ChartStruct) mOwnerNameChartTable.get(owner+"."+name);
    }
		
	public ChartStruct getSystemChart(String owner, String name)
	{
		// A system chart with the name takes precedence over the owner's.
		if (mOwnerNameChartTable.get(FilterStruct.SYSTEM+"." + name) != null)
		{
		    return (ChartStruct) mOwnerNameChartTable.get(FilterStruct.SYSTEM+"." + name);	
		}
		return (ChartStruct) mOwnerNameChartTable.get(owner+"."+name);
	}
	
	
	public Enumeration getAllCharts()
	{
	    return mChartTable.elements();
	}
	
    public void deleteChart(long id) throws IOException
    {
		// Memory first, then storage, with storage errors only logged.
		ChartStruct cs = (ChartStruct) mChartTable.get(new Long(id));
		if (cs != null)
		{
			mChartTable.remove(new Long(id));
			mOwnerNameChartTable.remove(cs.mChartOwner+"."+cs.mChartName);
		    try {
			    mChartStorageHelper.delete(new Long(id));
			} catch (Exception e) {
			    ExceptionHandler.handleException(e);
			}
		}
	}

	public Vector getChartsForUser(String owner)
	{
		Enumeration e = null;
		Vector v = new Vector();
		ChartStruct cs = null;
		e = mChartTable.keys();
		while (e.hasMoreElements())
		{
			cs = (ChartStruct) mChartTable.get(e.nextElement());
			if (owner.equals(cs.mChartOwner))
			{
				if (!cs.mSystemChart)
				{
					v.addElement(cs);
				}
			}
		}
		return v;
	}

	public Vector getSystemCharts()
	{
		Enumeration e = null;
		Vector v = new Vector();
		ChartStruct cs = null;
		e = mChartTable.keys();
		while (e.hasMoreElements())
		{
			cs = (ChartStruct) mChartTable.get(e.nextElement());
			if (cs.mSystemChart)
			{
				v.addElement(cs);
			}
		}
		return v;
	}
	
	public Hashtable getFieldTable()
	{
		return mFieldTable;
	}
	
	/**
	 * throw the file in the archive directory
	 * @param id
	 * @throws IOException
	 */
	public synchronized void archiveBug(long id) throws IOException
	{
		// Storage archives the bug first, so if it throws the caches are left untouched. The bug
		// is removed from getBugList(), which is the stop-date snapshot rather than mAllBugTable
		// while a snapshot is active.
		mBugStorageHelper.archiveBug(id);
		getBugList().remove(new Long(id));
		mBugTable.remove(new Long(id));

		// archive any attachments
		Vector attachments = getAttachments(id);
		AttachmentDescriptor ad = null;
		if (attachments != null)
		{
			// Iterates backwards because archiveAttachment removes each descriptor from this same
			// Vector held in mAttachmentTable. A forward walk would skip every other entry.
			for(int i=attachments.size()-1; i>=0; i--)
			{
				ad = (AttachmentDescriptor) attachments.elementAt(i);
				archiveAttachment(ad);
			}
		}
	}

	/**
	 * take the file from the archive directory
	 * @param req
	 * @param id
	 * @return Bug
	 * @throws Exception
	 */
	public synchronized BugStruct unarchiveBug(Request req, long id) throws Exception, IOException, SelroriaDataAccessException
	{
		// An empty repository name selects the default repository of the storage helper.
		return unarchiveBug(req, id, "");		
	}
	
	/**
	 * take the file from the archive directory
	 * @param req
	 * @param id
	 * @param repository
	 * @return Bug
	 * @throws Exception
	 */
	public synchronized BugStruct unarchiveBug(Request req, long id, String repository) throws Exception, IOException, SelroriaDataAccessException
	{
		// After storage restores it, loadBug reads the bug back and caches it. A notes trace entry
		// records the unarchive under the request's login, and storeBug persists and indexes that
		// entry before clearing it.
		mBugStorageHelper.unarchiveBug(id, repository);
		BugStruct bs = loadBug(id);
		BugEntry be = new BugEntry(req.getAttribute("login"),
							bs.mCurrentStatus,
							bs.mCurrentAssignedTo, "");
		Hashtable strings = ConfigInfo.getInstance(mContextId).getHashtable(ConfigInfo.STRINGS);
		be.setTraceField(bs.mContextId, MainMenu.NOTES,
				HttpHandler.subst("<SUB sBugUnarchived>", null, strings));
		bs.addBugEntry(be);
		storeBug(bs);

		// unarchive any attachments
		unarchiveAttachment(id);

        return bs;
	}

	/**
	 * moves the bug from 1 repository to another
	 * @param req
	 * @param id
	 * @param fromRepository
	 * @param toRepository
	 * @throws Exception
	 * @throws IOException
	 * @throws SelroriaDataAccessException
	 */
	public synchronized void moveToRepository(Request req, long id, String fromRepository, String toRepository) throws Exception, IOException, SelroriaDataAccessException
	{
		mBugStorageHelper.moveToRepository(id, fromRepository, toRepository);		
	}
	
	/**
	 * delete the file from the archive directory
	 * @param req
	 * @param id
	 * @return the bug is deleted. this is returned in case any actions need to be taken based on what the bug contained
	 * @throws Exception
	 */
	public synchronized BugStruct deleteArchivedBug(Request req, long id) throws 
        Exception, IOException, SelroriaDataAccessException
	{
	    return deleteArchivedBug(req, id, "");
	}

	/**
	 * delete the file from the archive directory
	 * @param req
	 * @param id
	 * @param repository
	 * @return the bug is deleted. this is returned in case any actions need to be taken based on what the bug contained
	 * @throws Exception
	 */
	public synchronized BugStruct deleteArchivedBug(Request req, long id, String repository) throws 
        Exception, IOException, SelroriaDataAccessException
	{
        // The archived bug is read before anything is deleted so it can be returned. Its
        // attachments are deleted before the bug itself.
        BugStruct bs = mBugStorageHelper.getArchivedBug(id, repository);
		
		mAttachmentStorageHelper.deleteArchivedAttachments(id);
		mBugStorageHelper.deleteArchivedBug(id, repository);
		
		getBugList().remove(new Long(id));

        return bs;
	}	
    	
	/**
	 * throw the file in the Attachment archive directory
	 * @param ad
	 * @throws IOException
	 */
	public synchronized void archiveAttachment(AttachmentDescriptor ad) 
                throws IOException, SelroriaDataAccessException
	{
		// Storage goes first, then the descriptor leaves its bug's Vector and the file-name index.
		// mAttachmentIdTable still holds it afterwards.
		mAttachmentStorageHelper.archiveAttachment(ad);
		Long id = new Long(ad.mBugId);
		Vector v = (Vector) mAttachmentTable.get(id);
		if (v != null)
		{
			v.removeElement(ad);
		}
		mAttachmentFileTable.remove(ad.mAttachmentFilename);
	}

	public synchronized void unarchiveAttachment(long id) 
			throws IOException, SelroriaDataAccessException
	{
		// Each descriptor that storage restores is re-registered in all three attachment indexes
		// through addAttachment.
		Vector attachments = mAttachmentStorageHelper.unarchiveAttachment(id);
		
		AttachmentDescriptor ad = null;
		for (Enumeration e = attachments.elements(); e.hasMoreElements();)
		{
			ad = (AttachmentDescriptor) e.nextElement();
			addAttachment(ad);
		}
	}
	
	public synchronized void deleteArchivedAttachments(long id)
					throws IOException, SelroriaDataAccessException
	{
		mAttachmentStorageHelper.deleteArchivedAttachments(id);
	}

	/**
	 * delete attachment 
	 * @throws IOException
	 * @throws SelroriaDataAccessException
	 */
	public synchronized void deleteAttachment(AttachmentDescriptor ad) 
            throws IOException, SelroriaDataAccessException
	{
		// The same cache cleanup as archiveAttachment, done after the storage delete.
		mAttachmentStorageHelper.deleteAttachment(ad);
		
		Long id = new Long(ad.mBugId);
		Vector v = (Vector) mAttachmentTable.get(id);
		if (v!=null)
			v.removeElement(ad);
		mAttachmentFileTable.remove(ad.mAttachmentFilename);
	}    	

	/**
	 * delete version attachment
	 * @throws IOException
	 * @throws SelroriaDataAccessException
	 */
	public synchronized void deleteAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws IOException, SelroriaDataAccessException
	{
		mAttachmentStorageHelper.deleteAttachmentVersion(ad, ad_version);
	}
	
	/**
	 * delete folder attachment
	 * @param folder
	 * @throws IOException
	 * @throws SelroriaDataAccessException
	 */
	public synchronized void deleteAttachmentFolder(AttachmentFolder folder) throws IOException, SelroriaDataAccessException
	{
		mAttachmentStorageHelper.deleteAttachmentFolder(folder);
	}
	
	public String getDataAccessError()
	{
		return mBugStorageHelper.getDataAccessError();
	}

	
	public synchronized void storeAttachment(AttachmentDescriptor ad, Object contents) 
                throws IOException, SelroriaDataAccessException
	{
            mAttachmentStorageHelper.storeAttachment(ad, contents);
	}

	public synchronized void storeAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version, Object contents) throws IOException, SelroriaDataAccessException
	{
		mAttachmentStorageHelper.storeAttachmentVersion(ad, ad_version, contents);
	}	

	public synchronized void storeAttachmentFolder(AttachmentFolder folder) throws IOException, SelroriaDataAccessException
	{
		mAttachmentStorageHelper.storeAttachmentFolder(folder);
	}	

	public synchronized void swapAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version, Object contents) throws IOException, SelroriaDataAccessException
	{
		mAttachmentStorageHelper.swapAttachmentVersion(ad, ad_version, contents);
	}

	
        /**
         * updates the stored attachment
         * @param ad
         * @throws IOException
         */
        public synchronized void updateAttachment(AttachmentDescriptor ad) 
                throws IOException, SelroriaDataAccessException
        {
                mAttachmentStorageHelper.updateAttachment(ad);
        }
	
        /**
         * returns the attachment content
         * @param ad
         * @return String
         * @throws IOException 
         * @throws SelroriaDataAccessException 
         */
        public synchronized String getAttachmentContent(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException
        {
            return mAttachmentStorageHelper.getContent(ad);
        }

        public synchronized String getAttachmentVersionContent(AttachmentDescriptor ad, AttachmentDescriptor adVersion)
		throws IOException, SelroriaDataAccessException
	{
		return mAttachmentStorageHelper.getVersionContent(ad, adVersion);
	}       
        
        public synchronized InputStream getAttachmentContentAsStream(AttachmentDescriptor ad)
                throws IOException, SelroriaDataAccessException
        {
                return mAttachmentStorageHelper.getContentAsStream(ad);
        }

        public synchronized InputStream getAttachmentVersionContentAsStream(AttachmentDescriptor ad, AttachmentDescriptor adVersion)
    		throws IOException, SelroriaDataAccessException
    	{
        	return mAttachmentStorageHelper.getVersionContentAsStream(ad, adVersion);
    	}

        /**
         * Records an attachment id as mid-upload. Marking the same id twice stores it once, so a
         * single unmark clears it.
         */
        public synchronized void markAttachmentAsUploading(long id)
		{
			if (mAttachmentsCurrentlyUploading == null)
			{
				mAttachmentsCurrentlyUploading = new Vector();
			}
			if (!mAttachmentsCurrentlyUploading.contains(new Long(id)))
			{
				mAttachmentsCurrentlyUploading.addElement(new Long(id));
			}
		}

        public synchronized void unmarkAttachmentAsUploading(long id)
		{
			if (mAttachmentsCurrentlyUploading != null)
			{
				mAttachmentsCurrentlyUploading.removeElement(new Long(id));
			}
		}

        public synchronized boolean isAttachmentUploading(long id)
		{
			if (mAttachmentsCurrentlyUploading != null)
			{
				return mAttachmentsCurrentlyUploading.contains(new Long(id));
			}
			return false;
		}
        
    	/**
    	 * read the bug from the disk, storing
    	 * the bug information into the In-Memory
    	 * data structure
    	 * @param id
    	 * @throws IOException
    	 */
    	public synchronized BugStruct loadBug(long id) 
                throws Exception, IOException, SelroriaDataAccessException 
    	{
    	    return loadBug(id, true);
    	}

    	public synchronized BugStruct loadBug(long id, boolean bAdd) 
                throws Exception, IOException, SelroriaDataAccessException 
    	{
    		// Always reads from storage, never from the cache. While a stop date is active, the
    		// bug's history is cut to that date before anything else sees it.
    		BugStruct bs = mBugStorageHelper.loadBug(id);
			if (mStopDate != null){
				bs = PriorDataSet.onlyRelevantHistory(mStopDate, bs);
			}
    		
    		ContextManager.getBugManager(bs.mContextId);
    	    // The bug is cached only when bAdd is set and its size is below mBugCacheSize. With
    	    // the default 100000, a bug of size 100000 is returned but not cached.
    	    if(bAdd && bs.getBugSize() < mBugCacheSize){
    	    	addBug(bs);    		
    		}else if(bs.getBugSize() >= mBugCacheSize){
    		}
    		
    		return bs;
    	}
    	
    	/**
    	 * store the bug
    	 * @param bs
    	 * @throws IOException
    	 * @throws CloneNotSupportedException
    	 */
    	public synchronized void storeBug(BugStruct bs) throws IOException, CloneNotSupportedException
    	{
    		storeBug(bs, 0);
    	}
    	
    	public synchronized void storeBug(BugStruct bs, int depth) throws IOException
    	{
		// Each step below is timed into submitLog. The log is printed only when logTimeToProcess
		// reports that the whole submit ran too long.
		long submitStart = System.currentTimeMillis();
		long submitNext = 0;
		long submitLast = submitStart;
		StringBuffer submitLog = new StringBuffer();
		int submitCount = 0;
		String submitPrefix = "Submit->storeBug " + bs.mUniqueProjectId;
		    	    	
		// Persisting comes first; if it throws, neither the search index nor the caches see the
		// new state.
		mBugStorageHelper.storeBug(bs);

		submitNext = System.currentTimeMillis();
		Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
		submitLast = submitNext;

		// The search index is updated before the entries are cleared, so it indexes the new
		// entries.
		LuceneSearch.getInstance(bs.mContextId).updateBugStruct(bs);
		submitNext = System.currentTimeMillis();
		Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
		submitLast = submitNext;

		// mAllBugTable always takes the stored bug. mBugTable takes it only while mBugHelper does
		// not report it hidden, and otherwise loses it, as in addBug.
		bs.clearBugEntries(); // we clear bugentries after storing it
		mAllBugTable.put(new Long(bs.mId), bs);
		Request tempReq = new Request();
		tempReq.mLongTerm.put("CONTEXT", ""+mContextId);
		Long id = new Long(bs.mId);
		if(!mBugHelper.isHidden(bs, tempReq)){
			mBugTable.put(id, bs);
			Debug.println("BUGTABLE", "storebug bs "+id+" not closed, goes to small bugTable");
		}else{
			Object found = mBugTable.remove(id);
			if (found != null)
			{
				Debug.println("BUGTABLE", "storebug bs "+id+" closed, goes to big bugTable");
			}
		}
		
		submitNext = System.currentTimeMillis();
		Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
		submitLast = submitNext;

		// Main-menu live updates are processed after the caches are current.
		AjaxMainMenuUpdate.getInstance(bs.mContextId).processMmUpdates(bs);
		submitNext = System.currentTimeMillis();
		boolean submitTooLong = Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
		submitLast = submitNext;

		if (submitTooLong) {
		    Debug.println("SUBMIT_PROCESS_TIMES", submitLog.toString());
		}

		// A child's store recalculates its parent through getFullBug and stores the parent when
		// recalcPM reports a change, which can climb further. Depth stops the climb after five
		// ancestors. A parent that cannot be loaded is only warned about.
		if (bs.mParent>0 && depth<5)
    	    {
			BugStruct parent = null;
			try
			{
				parent = getFullBug(bs.mParent);
				if (parent!=null && parent.recalcPM())
				{
					storeBug(parent, depth+1);
				}
				else if (parent!=null)
				{
					parent.clearBugEntries(); // we clear bugentries after doing recalcpm
				}
			}
			catch (Exception e)
			{
				System.err.println ("Warning: Bug "+bs.mId+" points to nonexistent parent: "+bs.mParent);
			}
    	    }
	    	    
    		// The stale marker for this bug is cleared only after everything above completed
    		// without throwing.
    		specialStaleMarker.remove(Long.valueOf(bs.mId));
    	}

    	public boolean isParent(long id)
    	{
    	    // True when getChildren finds at least one child. The test covers both its null and
    	    // its empty result.
    	    Vector v = getChildren(id);
    	    if ( v == null || v.size() == 0 ) return false;
    	    return true;
    	}
    	
    	/**
	 * This will return a vector of the bugs whose
	 * parent is the given bug, or null if there are none
	 */
	public Vector getChildren(long parentId)
	{
		Vector ret = null;
		
		// Scans every bug in getBugList(), so only cached bugs, or those in the stop-date
		// snapshot, can be found. Returns null rather than an empty Vector when nothing matches.
		for (Enumeration e = getBugList().elements(); e.hasMoreElements();)
		{
			BugStruct bs = (BugStruct) e.nextElement();
		    if (bs.mParent == parentId)
			{
			    if (ret == null) ret = new Vector();
			    ret.addElement(bs);
			}
		}
		return ret;
	}

	/**
	 * add user profile to the cache
	 * @param up
	 */
	public void addUserProfile(UserProfile up)
	{
		mUserProfileTable.put(up.mLoginId, up);
	}

	/**
	 * add suspended user profile to the cache
	 * @param up
	 */
	public void addSuspendedUserProfile(UserProfile up)
	{
		mSuspendedUserProfileTable.put(up.mLoginId, up);
	}

	/*
	 * Method to fetch the user profile based on the passed Uid
	 */
	public UserProfile getUserProfileWithUid(int i)
	{
		UserProfile ret = null;
		UserProfile up = null;
		Enumeration e = null;
		// Linear scan that returns the first profile with that uid in Hashtable order, or null.
		for (e = mUserProfileTable.elements(); e.hasMoreElements();)
		{
			up = (UserProfile) e.nextElement();
			if (up.mUid == i)
			{
			    ret = up;
			    return ret;
			}
		}
		return ret;
	}

	/**
	 * return the cached user profile, also matching "Name [login]"
	 * forms and ignoring case
	 * @param userId
	 */
	public UserProfile getUserProfile(String userId)
	{
		// Tries three lookups in turn: the exact key, then the login inside the last "[...]" pair,
		// then a case-insensitive match on the keys. Example: "Some User [abc]" retries as "abc",
		// which on that recursive call can match key "ABC" through its own case-insensitive step.
		// Null input gives null.
		if(userId == null){
			return null;
		}
		UserProfile ret = (UserProfile) mUserProfileTable.get(userId);
		if ( ret == null)
		{
			try
			{
				// A "]" before the "[" makes substring throw. That exception is swallowed so the
				// case-insensitive scan still runs.
				int start = userId.lastIndexOf('[');
                int end = userId.lastIndexOf(']');
                if ( start >=0 && end >=0 )
                {
                    String user = userId.substring(start + 1, end);
					ret = getUserProfile(user);
                }
			}
			catch(Exception ex) {
			}
		}
		
		if ( ret == null )
		{
			String lowerUserId = userId.toLowerCase();
			Enumeration e = mUserProfileTable.keys();
			while(e.hasMoreElements() && ret == null)
			{
			    String id = (String) e.nextElement();
			    String lowerId = id.toLowerCase();
			    if(lowerId.equals(lowerUserId))
			    {
					ret = (UserProfile) mUserProfileTable.get(id);
			    }
			}
		}
		
		return ret;
	}
        
        
    public UserProfile removeFieldFromProfiles(String fieldName, UserProfile current)
    {    	
        // Menu codes for user fields are the field id plus 100 as a string: field 7 is removed as
        // "107" from each profile's menu and report menu. Every profile is stored and re-cached,
        // and a failure on one profile is logged while the loop goes on.
        UserField uf = getField(fieldName);
        Hashtable h = getUserProfileList();
        for (Enumeration e = h.elements(); e.hasMoreElements();)
        {
            try
            {
                UserProfile up = (UserProfile) e.nextElement();
                up.mMenu.removeElement(""+(100+uf.mId));
                up.mRepMenu.removeElement(""+(100+uf.mId));
                mUserStorageHelper.storeUser(up);
				addUserProfile(up);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
		// Returns current's profile as it now stands in the cache.
		return getUserProfile(current.mLoginId);		
	}

    public Vector getUsersNotInGroup(Vector in)
    {
        Vector out = new Vector();
                
        // Returns ids from ConfigInfo's USERS table that are not in `in`; a null `in` returns
        // every user.
        for (Enumeration e = ConfigInfo.getInstance(mContextId).getHashtable(ConfigInfo.USERS).keys(); e.hasMoreElements();)
        {
            String id = (String) e.nextElement();            
            if(in !=null && in.contains(id)) continue;
            out.addElement(id);
                
        }
        return out;
    }
	public Vector getUsersInGroup(Group g)
	{
		UserProfile up = null;
		boolean def = false;
		// For a null or default group, users without a profile or with the master group are taken.
		// For any group, users whose profile lists its name are taken too. The continue keeps each
		// id to at most one entry.
		if (g == null || g.mGroupId == Group.DEFAULTID)
		{
			def = true;
		}
		
		Vector v = new Vector();
		for (Enumeration e = ConfigInfo.getInstance(mContextId).getHashtable(ConfigInfo.USERS).keys(); e.hasMoreElements();)
		{
			String id = (String) e.nextElement();			
                up= (UserProfile) mUserProfileTable.get(id);
			if(def)
			{			    
				if( up ==null || up.getGroups().contains(Group.MASTERGROUP))
				{
					v.addElement(id);
					continue;
				}				
            		}
			
			if ((up !=null) && (g != null) && up.getGroups().contains(g.mGroupName))
			{
				v.addElement(id);
			}			
			
		}
		return v;
	}
	
	/**
	 * Adds to v, creating it when null, the users that group g reaches. Ids already present and
	 * users without a cached profile are skipped. The default group takes everyone, and
	 * master-group members are always taken. Direct members are taken only when g.mCanSeeInternal
	 * is set, and other users are taken when they belong to any group named in g.mGroupList.
	 */
	public Vector getUsersForGroup(Group g, Vector v)
	{
		UserProfile up = null;
		
		for (Enumeration e = ConfigInfo.getInstance(mContextId).getHashtable(ConfigInfo.USERS).keys(); e.hasMoreElements();)
		{
			String id = (String) e.nextElement();
			up = (UserProfile) mUserProfileTable.get(id);
            
            if (v==null)
			{
				v=new Vector();
			}
            
			if ((v.contains(id)) || (up==null))
			{
			    continue;
			}

			if (g.mGroupId == Group.DEFAULTID)
			{
				v.addElement(id);
				continue;
			}
			
			if (up.getGroups().contains(Group.MASTERGROUP))
			{
				v.addElement(id);
				continue;
			}

			// Direct members are settled here and never reach the mGroupList test, even when
			// mCanSeeInternal is false.
			if (up.getGroups().contains(g.mGroupName))
			{
				if (g.mCanSeeInternal)
				{
					v.addElement(up.mLoginId);
				}
				continue;
			}
			
			// A user in several groups named by g.mGroupList is added once for each matching
			// group.
			for (Enumeration e1 = up.getGroups().elements(); e1.hasMoreElements();)
			{
				if (g.mGroupList.contains(e1.nextElement()))
				{
					v.addElement(up.mLoginId);
				}
			}			
		}

		return v;
	}

	public Vector getUsersForGroups(Vector groups)
	{
		Vector v = new Vector();
		
		// Stops early once v holds as many ids as there are cached profiles.
		int max = getUserProfileList().size();
		
		Group g = null;
		for (Enumeration e = groups.elements(); e.hasMoreElements();)
		{
			g = (Group) e.nextElement();
			getUsersForGroup(g, v);
			if (v.size() == max)
			{
				return v;
			}
		}
		
		return v;
	}
	
	/**
	 * add Group
	 * @param g
	 */
	public void addGroup(Group g)
	{
		mGroupTable.put(g.mGroupName, g);
	}
	
		
	/**
	 * return the group
	 * @param groupname
	 * @return Group
	 */
	public Group getGroup(String groupname)
	{
		if (groupname == null)
		{
			return null;
		}		
		return (Group) mGroupTable.get(groupname);
	}
	
	public Vector getGroups(Vector groupNames)
	{
		Vector ret = new Vector();
		if (groupNames == null)
		{
			return ret;
		}
		
		for (Enumeration e = groupNames.elements(); e.hasMoreElements();)
		{
			Object groupname = e.nextElement();
			// The master and no-group names map to shared objects from Group rather than table
			// entries. Unknown names are skipped, so the result can be shorter than the input.
			if (groupname.equals(Group.MASTERGROUP))
			{
				ret.addElement(Group.getMasterGroup());
			}
			else if (groupname.equals(Group.NOGROUP))
			{
				ret.addElement(Group.getNoGroup());
			}
			else
			{			    
				Object grp = mGroupTable.get(groupname);
			    if(grp != null){
				ret.addElement(grp);
				}
				
			}
		}

		return ret;
	}


	/**
	 * add hierarchy struct
	 * @param hs
	 */
	public void addHierarchyStruct(HierarchyStruct hs)
	{
		// Keyed by Integer child id, so each child has at most one structure and adding another
		// replaces it.
		mHierarchyStructTable.put(new Integer(hs.mChildId), hs);
	}
	
	/**
	 * return the Hierarchy Structure with the given child id
	 * @param i
	 * @return HierarchyStruct
	 */
	public HierarchyStruct getHierarchyStruct(int i)
	{
		return (HierarchyStruct) mHierarchyStructTable.get(new Integer(i));		
	}

	/**
	 * return the Hierarchy Structure with the given child id
	 * @param i
	 * @return HierarchyStruct
	 */
	public HierarchyStruct getHierarchyStruct(Integer i)
	{
		return (HierarchyStruct) mHierarchyStructTable.get(i);		
	}	

	/**
	 * remove a Hierarchy Structure with the given child id
	 */
    public void removeHierarchyStruct(Integer i)
    {
        try {
            // Deleted from storage first. If that throws, the table keeps the entry and the error
            // is logged.
            mHsStorageHelper.deleteHs(i.intValue());
            mHierarchyStructTable.remove(i);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
	}
	
	public Hashtable getHierarchyStructTable()
	{
		return mHierarchyStructTable;
	}
	
	/**
	 * add project
	 * @param proj
	 */
	public void addProject(Project proj)
	{
		mProjectTable.put(proj.mName, proj);
	}

	/**
	 * return the project with the given name
	 * @param name
	 * @return Project
	 */
	public Project getProject(String name)
	{
		if ((name == null))
		{
			return null;
		}		
		return (Project) mProjectTable.get(name);				
		
	}

	/**
	 * add Rule
	 * @param mr
	 */
	public void addMailRule(MailRule mr)
	{
		mRuleTable.put(mr.mRuleName, mr);
	}
	
	/**
	 * return the rule
	 * @param rulename
	 * @return MailRule
	 */    
	public MailRule getMailRule(String rulename)
	{
		if (rulename == null)
		{
			return null;
		}				
		return (MailRule) mRuleTable.get(rulename);				
	}

	/**
	 * add ReturnMessage
	 * @param rm
	 */
	public void addReturnMessage(ReturnMessage rm)
	{
		mReturnTable.put(rm.mName, rm);		
	}
	
	/**
	 * return the return message
	 * @param messageName
	 * @return ReturnMessage
	 */    
	public ReturnMessage getReturnMessage(String messageName)
	{
		if (messageName == null)
		{
			return null;
		}				
		return (ReturnMessage) mReturnTable.get(messageName);				
	}
	
	/**
	 * add EventStruct
	 * @param es
	 */
	public void addEvent(EventStruct es)
	{
		mEventTable.put(es.mEventName, es);		
	}
	
	/**
	 * return the event
	 * @param eventname
	 * @return EventStruct
	 */
	public EventStruct getEvent(String eventname)
	{
		if (eventname == null)
		{
			return null;
		}				
		return (EventStruct) mEventTable.get(eventname);				
		
	}

        public int getContextId()
        {
                return mContextId;
        }


	public String getAttachmentCountFile()
        {
                return ATTACH_FILE;
        }

	public String getAttachmentVersionCountFile()
	{
		return ATTACHVERSION_FILE;
	}

	public String getAttachmentFolderCountFile()
	{
		return ATTACHFOLDER_FILE;
	}
    	
    public String getAttachmentExtension()
    {
        return ".att";
    }
    
    public String getAttachmentPrefix(){
        return "A";
    }
    
    /**
     * Attachments share the bug directory.
     */
    public String getAttachmentDirectory(){
    	return getBugDirectory();
    }

    public String getAttachmentVersionDirectory(AttachmentDescriptor ad)
    {
    	// Each attachment's versions sit in their own directory, named after the attachment's file
    	// name under mAttachmentVersionDir.
    	return mAttachmentVersionDir + "/" + ad.mAttachmentFilename;
    }
    
    public String getAttachmentFolderDirectory()
	{
    	return mAttachmentFolderDir;
	}

    public String getAttachmentFolderPrefix()
	{
        return "F";
    }
    
    public String getAttachmentFolderExtension()
	{
        return ".fol";
    }

    public String getAttachmentFolderFile(long id)
	{
    	// With the default folder directory, id 12 gives "./Attachment/F12.fol".
    	return getAttachmentFolderDirectory() + "/" + getAttachmentFolderPrefix() + id + getAttachmentFolderExtension();
	}

    public String getViewAttachmentPage(){
	return "com.other.ViewAttachment";
    }
    
    public String getEditAttachmentPage(){
	return "com.other.EditAttachment";
    }
    
	public void addAttachment(AttachmentDescriptor ad)
	{
		// Registers the descriptor in all three indexes. A descriptor added twice appears twice in
		// its bug's Vector.
		Long i = new Long(ad.mBugId);
		Vector v = (Vector) mAttachmentTable.get(i);
		if (v==null)
		{
			v = new Vector();
			mAttachmentTable.put(i, v);
		}
		v.addElement(ad);
		mAttachmentFileTable.put(ad.mAttachmentFilename, ad);
		mAttachmentIdTable.put(new Long(ad.mAttachmentId), ad);
	}

	public void addAttachmentVersion(AttachmentDescriptor ad_version)
	{
		// Versions are grouped under the parent attachment's id, both as a Vector in the order
		// they were added and as a table by version file name.
		Long i = new Long(ad_version.mAttachmentId);
		Vector v = (Vector) mAttachmentVersionTable.get(i);
		if (v == null)
		{
			v = new Vector();
			mAttachmentVersionTable.put(i, v);
		}
		v.addElement(ad_version);
		Hashtable h = (Hashtable) mAttachmentVersionFileTable.get(i);
		if (h == null)
		{
			h = new Hashtable();
			mAttachmentVersionFileTable.put(i, h);
		}
		h.put(ad_version.mAttachmentFilename, ad_version);
		mAttachmentVersionFileTable.put(i, h);
	}
	
	public Hashtable getAttachmentList()
	{
		return mAttachmentFileTable;
	}

	public Hashtable getAttachmentVersionList(AttachmentDescriptor ad)
	{
		Long i = new Long(ad.mAttachmentId);
		// When no versions are registered, a new empty table is returned without being stored, so
		// entries put into it are not registered.
		Hashtable list = (Hashtable) mAttachmentVersionFileTable.get(i);
		if (list == null)
		{
			return new Hashtable();
		}
		return list;
	}
	
	public AttachmentFolder addAttachmentFolder(long fId, Hashtable folderList, AttachmentFolder folder, AttachmentFolder folderDefault) throws IOException, SelroriaDataAccessException
	{
		// Resolves a folder into folderList and links it into the tree under folderDefault. A
		// folder already in folderList is returned as it is. A folder that storage cannot find
		// comes back as folderDefault and is not linked.
		Long folderId = new Long(fId);
		if (folderList.containsKey(folderId))
		{
			folder = (AttachmentFolder) folderList.get(folderId);
		}
		else
		{
			folder = getAttachmentFolder(fId, null, folderDefault);
			if (folder != folderDefault)
			{
				folderList.put(new Long(fId), folder);
				
				AttachmentFolder folderChild = folder;
				AttachmentFolder folderParent = folderDefault;
				
				// Walks up the parent chain, loading each parent not yet in folderList and adding
				// the child to it. The walk stops at an id of 0 or below, at a parent already in
				// folderList, or at a parent storage cannot find.
				Long parent_id = new Long(folder.mParentFolderId);
				while ((parent_id != null) && (parent_id.longValue() > 0))
				{
					if (folderList.containsKey(parent_id))
					{
						folderParent = (AttachmentFolder) folderList.get(parent_id);
						parent_id = null;
					}
					else
					{
						folderParent = getAttachmentFolder(parent_id.longValue(), null, folderDefault);
						if (folderParent == folderDefault)
						{
							parent_id = null;
						}
						else
						{
							folderParent.addFolder(folderChild);
							folderChild = folderParent;
							folderList.put(parent_id, folderParent);
							parent_id = new Long(folderParent.mParentFolderId);
						}
					}
				}
				// parent equals child only when the walk ended after loading a top-level ancestor,
				// which then goes under the root. Example: folder 7 with parent 3, whose parent is
				// 0: 3 gets 7, then the root gets 3. If 3 had already been listed, 3 would get 7
				// directly.
				if (folderParent == folderChild)
				{
					folderDefault.addFolder(folderParent);
				}
				else
				{
					folderParent.addFolder(folderChild);
				}
			}
		}
		return folder;
	}
    
    public AttachmentFolder getAttachmentFolderRoot(long id, Vector attachments) throws IOException, SelroriaDataAccessException
	{
    	// Builds an in-memory folder tree for a bug. Attachments with a folder id above 0 are
    	// placed in their folder, built through addAttachmentFolder, and the rest go in the root.
    	// The storage helper then adds the other folders. A null attachments Vector gives just the
    	// root plus what the helper adds.
    	Hashtable folderList = new Hashtable();
    	AttachmentFolder folderDefault = new AttachmentFolder(id);
        folderDefault.mContextId = mContextId;
        
        for(int i = 0; (attachments != null) && (i < attachments.size()); i++)
        { 
        	AttachmentDescriptor ad = (AttachmentDescriptor) attachments.get(i);
            AttachmentFolder folder = folderDefault;
        	if (ad.mFolderId > 0)
        	{
        		folder = addAttachmentFolder(ad.mFolderId, folderList, folder, folderDefault);
        	}
            if (folder != null)
            {
            	folder.addAttachment(ad);
            }
        }
    	mAttachmentStorageHelper.getAttachmentFolders(folderList, folderDefault);

    	return folderDefault;
	}

    public AttachmentFolder getAttachmentFolder(long folderId, AttachmentFolder folderRoot, 
    		AttachmentFolder folderDefault) throws IOException, SelroriaDataAccessException
	{
    	// With a root, the in-memory tree is searched depth first, returning folderDefault when
    	// nothing matches. The loop stops at the first subtree that finds the folder. Without a
    	// root, storage is asked.
    	if (folderRoot != null)
    	{
    		AttachmentFolder folder = folderDefault;
    		if (folderId == folderRoot.mFolderId)
        	{
        		folder = folderRoot;
        	}
    		else if (folderRoot.mFolderList != null)
    		{
    			for(int i = 0; (folder == folderDefault) && (i < folderRoot.mFolderList.size()); i++)
            	{
    				AttachmentFolder folderTest = getAttachmentFolder(folderId, (AttachmentFolder) folderRoot.mFolderList.get(i), folderDefault);
            		if (folderTest != folderDefault)
            		{
            			folder = folderTest;
            		}
            	}
    		}
    		return folder;
    	}
    	else
    	{
    		return mAttachmentStorageHelper.getAttachmentFolder(folderId, folderDefault);
    	}
	}

    public void resetAttachmentList()
	{
		// Only the per-bug and file-name indexes are replaced. The id and version tables keep
		// their entries.
		mAttachmentTable = new Hashtable();
		mAttachmentFileTable = new Hashtable();
	}
    
		
	public Vector getAttachments(long bugId)
	{
		// Null when the bug has no registered attachments. The Vector returned is the cached one,
		// so changing it changes the cache.
		return (Vector) mAttachmentTable.get(new Long(bugId));
	}

	public AttachmentDescriptor getAttachment(String filename)
	{
		return (AttachmentDescriptor) mAttachmentFileTable.get(filename);
	}
	

	public AttachmentDescriptor getAttachmentById(long id)
	{
		return (AttachmentDescriptor) mAttachmentIdTable.get(new Long(id));
	}

	/**
	 * add WorkflowStruct
	 * @param wf
	 */
	public void addWorkflow(WorkflowStruct wf)
	{
		mWfTable.put(wf.wfName, wf);
	}
	
	/**
	 * return the workflow
	 * @param name
	 * @return WorkflowStruct
	 */    
	public WorkflowStruct getWorkflow(String name)
	{
		if (name == null)
		{
			return null;
		}				
		return (WorkflowStruct) mWfTable.get(name);				
	}
	
	
	/**
	 * remove a Workflow Structure 
	 */
	public void removeWorkflowStruct(WorkflowStruct wf)
	{
		try {
		    // Deleted from storage first. The table keeps the workflow if that throws.
		    mWfStorageHelper.deleteWf(wf.wfId);
		    mWfTable.remove(wf.wfName);
		} catch (Exception e) {
		    ExceptionHandler.handleException(e);
		}
	}
	
	/**
	 * reset the list of Workflows
	 */
	public synchronized void resetWfList()
	{
		mWfTable = new Hashtable();
	}
	
	/**
	 * return the current list of user-defined workflows
	 */
	public Hashtable getWfList()
	{
		return mWfTable;
	}
	
	/**
	 * add ColorCodeStruct
	 * @param ccs
	 */
	public void addColorCode(ColorCodeStruct ccs)
	{
		// Keyed by the field, an Integer as getColorCode shows, so each field has one colour code.
		mColorCodeTable.put(ccs.mField, ccs);
	}
	
	/**
	 * return the ColorCode
	 * @param field
	 * @return ColorCode
	 */    
	public ColorCodeStruct getColorCode(Integer field)
	{
		if (field == null)
		{
			return null;
		}				
		return (ColorCodeStruct) mColorCodeTable.get(field);				
	}
	
	public void deleteColorCode(long id) throws IOException
	{
		// The long id is narrowed to an int to form the field key. Storage is deleted by the
		// struct's own mColorCodeId, not by that key.
		ColorCodeStruct ccs = (ColorCodeStruct) mColorCodeTable.get(new Integer((int) id));

		if (ccs != null)
		{
			mColorCodeTable.remove(new Integer((int) id));
			try
			{
				mColorCodeStorageHelper.delete(ccs.mColorCodeId);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}
	
	public void resetColorCodes() throws IOException{
		ColorCodeStruct ccs = null;
		// Empties the codes of every colour code and stores each one. An exception from
		// storeColorCode ends the loop partway.
		for(Enumeration e = mColorCodeTable.elements(); e.hasMoreElements(); ){
			ccs = (ColorCodeStruct)e.nextElement();
			ccs.mCodes = new Vector();
			storeColorCode(ccs);
			addColorCode(ccs);
		}
	}
	
	
	public BugComparer loadBugComparer(long id) throws IOException {
		// Reads b<id>.bc from the bug directory. A line "sort: N" sets the comparer type to N, and
		// any line starting "reverse: " turns on reverse order. Example: "sort: 3" and "reverse:
		// yes" give type 3, reversed. A file that does not exist throws.
		BufferedReader br = getProperBufferedReader(
				new FileInputStream(new File(mBugDir, "b" + id + ".bc")));                                                                  
		String line = null;
		BugComparer ret = new BugComparer(mContextId);
		while((line = br.readLine())!=null){
			if (line.indexOf("sort: ") == 0){
				int i = Integer.parseInt(line.substring(6));
				ret.setType(i);
			}
			if (line.indexOf("reverse: ")==0){
				ret.setSortOrder(true);
			}
		}
		br.close();
		return ret;
	}
	
	public static BufferedReader getProperBufferedReader( InputStream is ) throws IOException{
		return getProperBufferedReader( is, false, false );
	}
	
	/**
	 * Picks the decoding for a stream. With checkCharset, the first character is a marker: 'c', or
	 * ',' when altCharsetPrefix is set, means the rest of that first line names the charset. Any
	 * other first character is consumed and not returned, and ISO-8859-1 is used. If building the
	 * reader throws, the alias names ISO8859_1 and then LATIN1 are tried, and null is returned if
	 * both fail.
	 */
	public static BufferedReader getProperBufferedReader( InputStream is, boolean checkCharset, boolean altCharsetPrefix ) throws IOException{
        BufferedReader br = null;
        try{
            if ( checkCharset ) {
                char c = (char)is.read();
				if ( ( !altCharsetPrefix && c == 'c' ) || ( altCharsetPrefix && c == ',') ) {
                    StringBuffer csBuffer = new StringBuffer(15);
                    c = (char)is.read();
                    while ( c != '\n' ) {
                        csBuffer.append( c );
                        c = (char)is.read();
                    }
                    String charset = csBuffer.toString().trim();
                    // A name equal to the bug charset reuses that name. Any other name is passed
                    // on as given, and an unsupported one throws into the fallback below.
                    if ( MyByteArrayOutputStream.getBugCharset().equals(charset) ) {
                        br = new BufferedReader( new InputStreamReader( is, MyByteArrayOutputStream.getBugCharset() ) );
                    }
                    else {
                        br = new BufferedReader( new InputStreamReader( is, charset ) );
                    }
                }
                else {
                    br = new BufferedReader( new InputStreamReader( is, "ISO-8859-1" ) );
                }
            } 
            else {
                br = new BufferedReader( new InputStreamReader( is, "ISO-8859-1" ) );
            }
        } 
        catch(Exception e) {
	    try {
		br = new BufferedReader (new InputStreamReader (is, "ISO8859_1"));
	    } catch (Exception ex2) {
			try {
				br = new BufferedReader (new InputStreamReader (is, "LATIN1"));
			} catch (Exception ex3) {
				ExceptionHandler.handleException(ex3);
			}
	    }
        }
        return br;
    }

	public static synchronized String getElapsedTimeString(BugStruct bs)
	{
		// Recomputes the seconds first, then reports the largest unit reached: seconds below 60,
		// minutes below 60, hours below 24, otherwise days. Example: 7200 seconds gives 120
		// minutes, which is 2 hours, so "2 <SUB sElapsedTimeHours>".
		getElapsedTimeSeconds(bs);
		
		if (bs.mElapsedTimeSeconds < 60)
		{
			return bs.mElapsedTimeSeconds+" <SUB sElapsedTimeSeconds>";
		}
		
		double temp = bs.mElapsedTimeSeconds/60;
		String ret = "";
		if (temp < 60)
		{
			ret = (long)temp+" <SUB sElapsedTimeMinutes>";
			return ret;
		}
		temp = temp / 60;
		if (temp < 24)
		{
			ret = (long)temp+" <SUB sElapsedTimeHours>";
			return ret;
		}
		temp = temp / 24;
		ret = (long)temp+" <SUB sElapsedTimeDays>";
		
		return ret;
	}

	/** id of the user field holding an elapsed time offset; 0 = not looked up yet, -1 = none configured */
	public int mElapsedTimeOffsetField = 0;
	/**
	 * Function name passed to the offset field's custom implementation to turn the field's value
	 * into a millisecond offset.
	 */
	public static final String FN_ELAPSED_TIME_OFFSET = "FN_ELAPSED_TIME_OFFSET";
	public static String netLogin = null; // This is not secure or threadsafe

	public static synchronized long getElapsedTimeSeconds(BugStruct bs)
	{
		// subtracts entered date from current date..

		Date now = new Date();
		// Elapsed milliseconds run from mDateEntered to now, plus the offset field's value when
		// one is configured. Without that field, a bug with mClosedDate counts only up to its
		// closing. The result is also saved in bs.mElapsedTimeSeconds. The method is static
		// synchronized, so all contexts share one lock.
		long et = now.getTime() - bs.mDateEntered.getTime();
		BugManager bm = ContextManager.getBugManager(bs.mContextId);
		// The property is read once per manager: a number sets the field id, and absence sets -1.
		// A non-number is logged and leaves the value at 0, so it is parsed again on the next
		// call.
		if ( bm.mElapsedTimeOffsetField == 0) // see if we have set it completely yet
		{
			Properties props = ContextManager.getGlobalProperties(bs.mContextId);
			if (props.get("elapsedTimeOffsetField") != null)
			{
				try
				{
					bm.mElapsedTimeOffsetField = Integer.parseInt((String)props.get("elapsedTimeOffsetField"));
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
			else
			{
				bm.mElapsedTimeOffsetField = -1;
			}
		}
		
		if (bm.mElapsedTimeOffsetField > 0)
		{
			UserField uf = bm.getField(bm.mElapsedTimeOffsetField);
			String val = (String) bs.getUserField(uf);
			// An empty value or a null result adds nothing. Any failure in the evaluation or the
			// Long cast is logged and the offset is skipped.
			if (val != null && val.length() > 0) try
			{	// we have to evaluate this string using the uf's customuserfield implementation
				Object offsetVal = uf.getCustomUserField().function(FN_ELAPSED_TIME_OFFSET, val);
				
				if (offsetVal != null)
				{
					et += (Long) offsetVal;
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
		else if (bs.mClosedDate != null)
		{
			// If time offset field is not set, give value based on Date Closed-Date Entered
			et = bs.mClosedDate.getTime() - bs.mDateEntered.getTime();
		}

		// but also saves this bugstruct value so we can sort and display without computing?
		bs.mElapsedTimeSeconds = et/1000;
		return bs.mElapsedTimeSeconds;
	}
	
	public static synchronized int getElapsedTime(BugStruct bs)
	{
		// Returns whole days, truncated, and stores them in bs.mElapsedTime. Example: 200,000
		// seconds is 200,000,000 ms, which divided by 86,400,000 gives 2.
		long et = getElapsedTimeSeconds(bs) * 1000;
	    long et_days = et/MillsPerDay;
		bs.mElapsedTime = (new Long(et_days)).intValue();
		return bs.mElapsedTime;
	}

	/**
	 * Builds the filtered, sorted bug list for a set definition. The request is published in
	 * FilterStruct.reqGettingFilter, for this thread, for the duration and cleared on return; if
	 * filtering throws, it is left set. A null set definition is replaced by the request's default.
	 */
	public synchronized Vector getBugList(SetDefinition sd, Request req)
	{
        FilterStruct.reqGettingFilter.set(req);
		Vector v = null;
		Hashtable bugHash = null;
		if (sd == null)
		{
			sd = MainMenu.initSetDefinition(req);			
		}
		// v and bugHash are always null at this point, so both blocks always run.
		if (v == null)
		{
			v = new Vector();
			if (bugHash == null)
			{
				Hashtable h = getBugList();
				// With the global separateClosedHash property and a filter that hides closed bugs,
				// the smaller mBugTable is the base. Otherwise the base is getBugList(), which may
				// be the stop-date snapshot.
				if(sd.mFilterStruct.mHideClosed && ContextManager.getGlobalProperties(0).get("separateClosedHash")!=null){
					h = mBugTable;
				}
				Debug.println ("BUGTABLE", "getBugList size "+h.size()+"/"+mAllBugTable.size());
				boolean secFiltersFirst = false;
				// With a search string, the mSecFilterVector filters run first on the base and the
				// main filter runs on their result. Without one, they run last, after the main
				// filter and the screen. CHECK_BYPASS is set on the request only around those
				// calls.
				if(sd.mFilterStruct.mSearchString != null && sd.mFilterStruct.mSearchString.length() > 0){
					secFiltersFirst = true;
					if (sd.mSecFilterVector != null){
						if (req != null){
							req.mCurrent.put("CHECK_BYPASS", "1"); // this key is reset in filterbugs
						}
						bugHash = FilterStruct.filterBugs(sd, h, req);
						if (req != null){
							req.mCurrent.remove("CHECK_BYPASS");
						}
					}else{
						bugHash = h;
					}
				}else{
					bugHash = h;
				}
				bugHash = sd.mFilterStruct.filterBugs(bugHash.elements(), req, null);

				// The optional screen keeps only bugs its bugPass accepts, rebuilding the table
				// keyed by bug id.
				if(sd.mFilterScreen != null){
					Hashtable oldBugHash = bugHash;
					bugHash = new Hashtable();
					BugStruct bs = null;
					for (Enumeration eScreen = oldBugHash.elements(); eScreen.hasMoreElements();){
						bs = (BugStruct)eScreen.nextElement();
    					if (sd.mFilterScreen.bugPass(bs, req)){
    						bugHash.put(bs.mId, bs);    				
    					}		
		    		}
				}

				if(!secFiltersFirst && sd.mSecFilterVector != null){
					if (req != null){
						req.mCurrent.put("CHECK_BYPASS", "1");
						// this key is reset in filterbugs
					}

					bugHash = FilterStruct.filterBugs(sd, bugHash, req);
					if (req != null){
						req.mCurrent.remove("CHECK_BYPASS");
					}
				}
			}

			// The surviving bugs are sorted with the set's comparer into the returned Vector.
			SortedEnumeration se = new SortedEnumeration(bugHash.elements(), sd.mBugComparer);
			v = se.getAsVector();
		}

		FilterStruct.reqGettingFilter.set(null);
		return v;
	}
	
	public synchronized void resetBugList()
	{
		// Replaces both live bug tables; mTempBugTable is left as it is.
		mBugTable = new Hashtable();
		mAllBugTable = new Hashtable();
	}
	
	public synchronized void addBug(BugStruct bs)
	{
		// Every bug goes into mAllBugTable. mBugTable then gains or loses it depending on
		// mBugHelper.isHidden, so a bug that has become hidden drops out of the smaller table.
		mAllBugTable.put(new Long(bs.mId), bs);
		Request tempReq = new Request();
		tempReq.mLongTerm.put("CONTEXT", ""+mContextId);
		Long id = new Long(bs.mId);
		if(!mBugHelper.isHidden(bs, tempReq)){
			mBugTable.put(id, bs);
			Debug.println ("BUGTABLE", "addBug bs "+bs.mId+" goes to small bugtable");
		}else {
			mBugTable.remove(id);
			Debug.println ("BUGTABLE", "addBug bs "+bs.mId+" goes to big bugtable");
		}
	}


	/**
	 * Static, so one stop date applies to every context and every request at once. loadBug trims
	 * history to it, and setTempBugList sets or clears it.
	 */
	private static Date mStopDate = null;
	private Hashtable mTempBugTable = null;
	/**
	 * Stop date per login, shared across contexts.
	 */
	public static Hashtable mStopDateStore = new Hashtable();
	/**
	 * Snapshot bug table per login, held by each context's manager.
	 */
	public Hashtable mTempBugTableStore = new Hashtable();

	public static synchronized void setTempBugList(String login, Request req)
	{
		netLogin = login; // lets other places in the com.other package see who logged in
		// With no stop date stored for the login, an active stop date is cleared in every context
		// and the request's banner removed. With one, each context's mTempBugTable becomes that
		// login's stored table, and null there leaves getBugList on mAllBugTable. The static stop
		// date is then set and the request marked READONLY.
		Date d = (Date) mStopDateStore.get(login);
		if (d == null)
		{
			if  (mStopDate != null)
			{
				Vector contextList = BugTrack.getContextList();
				for ( int c=0; c<contextList.size(); c++)
				{
					String contextString = (String) contextList.elementAt(c);
					int contextId = Integer.parseInt(contextString);
					BugManager bm = BugManager.getInstance(contextId);
					bm.mTempBugTable = null;
				}

				mStopDate = null;
				req.mCurrent.remove("StopDate");
			}
		} 
		else
		{			
			Vector contextList = BugTrack.getContextList();
			for ( int c=0; c<contextList.size(); c++)
			{
				String contextString = (String) contextList.elementAt(c);
				int contextId = Integer.parseInt(contextString);
				BugManager bm = BugManager.getInstance(contextId);
				bm.mTempBugTable = (Hashtable)bm.mTempBugTableStore.get(login);
			}

			mStopDate = d;
            req.mCurrent.put("READONLY", "1");
            // The banner looks the stop date up again by the login held in the request's long-term
            // data, not by the login argument.
            Date stopDate = (Date) mStopDateStore.get(req.mLongTerm.get("login"));
 	           if(stopDate != null){
				req.mCurrent.put("StopDate", "<nobr><BR><B>Stop Date Set : "+PriorDataSet.printDateFormat(stopDate)+"</B><BR></nobr>");
            }
		}
	}


	public synchronized Hashtable getBugList()
	{
		// While set, the snapshot replaces the live table for every caller of getBugList.
		if (mTempBugTable != null) return mTempBugTable;
		return mAllBugTable;
	}

	public BugStruct getBugFromBugTable(long id)
	{
		return (BugStruct) getBugList().get(new Long(id));
	}
	
	public BugStruct getFullBug(long id) throws 
        Exception, IOException, SelroriaDataAccessException
	{
        return getFullBug(id, true);
    }

	public BugStruct getFullBug(long id, boolean add) throws 
        Exception, IOException, SelroriaDataAccessException
	{
		BugStruct bs = null;
		// With add false, the cache is not consulted and the loaded bug is not cached. Otherwise a
		// cached bug with a null or empty history is reloaded from storage, and loadBug replaces
		// the cached entry when the bug fits mBugCacheSize.
		if(add){
			bs = getBugFromBugTable(id);			
		}
		// reload the bug when it is not cached or has no history loaded
		if((bs == null) || (bs.mBugHistory == null) || (bs.mBugHistory.isEmpty())) {
		    bs = loadBug(id, add);
		}
		return bs;
	}

	public void logStartupMessage(String message) {
		// Setting the global disableStartupMessages property suppresses these messages.
		if (ContextManager.getGlobalProperties(0).get("disableStartupMessages") == null) {
			ExceptionHandler.addMessage(message);
		}
	}


	public synchronized BugStruct getBug(long id) throws 
        Exception,IOException, SelroriaDataAccessException
	{
		// Always reads storage through loadBug and caches the result; the cached copy is never
		// returned as it is.
		return loadBug(id);
	}

	/**
	 * point the bug directory at this context's directory
	 */
        public synchronized void setupBugDir()
        {
            String dir = ContextManager.getBugDir(mContextId);
            setBugDirectory(dir);
        }

	public void checkCssFiles()
	{
		// Rebuilds mCssTable from scratch from the base directory, its public subdirectory and the
		// zip entries, with each name passing through addCss's exclusions. File names use indexOf
		// > 0, so a file whose name starts with ".css" is skipped, while zip entries use >= 0.
		mCssTable = new DropdownHashtable(); 

		String [] checkDirs = new String[2];
		checkDirs[0] = mBaseDir;
		checkDirs[1] = mBaseDir+"/public";
			
		for ( int d=0; d<checkDirs.length; d++)
		{
			File bugDir = new File(checkDirs[d]);
			String [] fileList = bugDir.list();
			for (int c=0; fileList != null && c<fileList.length; c++)
			{
		  	  if (fileList[c].indexOf(".css")>0)
			  {
				try
				{
					String css = fileList[c];
					addCss(css);
				}
				catch (Exception e)
				{
					// should not happen
					ExceptionHandler.handleException(e);
				}
			  }
			}
		}

		try
		{
    		Enumeration e = ZipReader.getInstance().getAllZipEntries();
    		while (e.hasMoreElements())
    		{
    	        ZipEntry ze = (ZipEntry) e.nextElement();
    	        String name = ze.getName();
    	        if (name.indexOf(".css")>=0)
    	        {
    	        	addCss(name);
    	        }
    		}
		} 
		catch (Exception e)
		{
		    ExceptionHandler.handleException(e);
		}
	}
	public void loadCacheSize()
	{
		// Replaces mBugCacheSize only with a parsable cacheSize property. A bad value is logged,
		// and the previous size stays.
		Properties props = ContextManager.getGlobalProperties(mContextId);
		if (props.get("cacheSize")!=null)
		{
		try
		{
			int cacheSize = Integer.parseInt((String)props.get("cacheSize"));
			mBugCacheSize = cacheSize;
		}
		catch (Exception ex)
		{
		        ExceptionHandler.handleException(ex);
		}
		}
	}
	
	public void loadNumColumns()
	{
		// The same rule as loadCacheSize, for the numColumns property.
		Properties props = ContextManager.getGlobalProperties(mContextId);
		if (props.get("numColumns")!=null)
		{
		try
		{
			int numColumns = Integer.parseInt((String)props.get("numColumns"));
			mNumColumns = numColumns;
		}
		catch (Exception ex)
		{
		        ExceptionHandler.handleException (ex);
		}
		}
	}
	
    
	/**
	 * This will load all the bug data from the
	 * disk into memory.
	 */
	public synchronized void init()
	{
		// Listing the bug directory doubles as an existence check. An unreadable directory stops
		// init with every helper still null.
		File bugDir = new File(mBugDir);
		String [] fileList = bugDir.list();
		if(fileList==null)
		{
			System.err.println("ERROR: There has been an error initializing FastBugTrack.  The directory \"" +
				bugDir + "\" is not a directory, or is not readable.  Please check your configuration file and restart.");	
			return;
		}
                Properties props = ContextManager.getGlobalProperties(0);
		if (props!=null && props.getProperty("EnableDB")!=null)
		{
                  try
		  {
			  
	  	    	  // With EnableDB set, a missing enterprise licence ends the process before any
	  	    	  // helper is loaded.
	  	    	  if(!License.getInstance().isEnterpriseLicensed()){
			   ExceptionHandler.addMessage("ERROR: The Database module is enabled, but you do not have a license key to use this module.  Please contact support@helpdesk.example for assistance.");
				  System.exit(-1);
			   
		    	  }
		    // Loads the database bug helper reflectively through its static
		    // getInstance(BugManager). A ClassFormatError is only logged, while any other failure
		    // ends the process.
		    Class cls = ZipReader.getInstance().loadClass("selroria.db.BugDatabaseHelper");
		    Object[] args = new Object[1];
		    Class[] argClasses = new Class[1];
		    argClasses[0] = com.other.BugManager.class;
		    args[0] = this;
		    Method m = cls.getDeclaredMethod("getInstance", argClasses);
		    mBugStorageHelper = (IBugStorageHelper) m.invoke(null, args);
		    if (mContextId == 0)
		    {
				ExceptionHandler.addMessage("Database Enabled");
		    }
		  }
		  catch(java.lang.ClassFormatError err)
		  {
			  ExceptionHandler.handleException(err);
		  }
	      catch (Exception ex)
	      {
		  ExceptionHandler.handleException(ex);
		  System.out.println("Exiting because EnableDB is set, but Database version is not present????");
		  System.exit(-1);
	      }
	      try
		  {
              // The database attachment helper is optional: a failure is logged, and the file
              // helper below takes its place.
              Class cls = ZipReader.getInstance().loadClass("selroria.db.AttachmentDatabaseHelper");
              Object[] args = new Object[1];
              Class[] argClasses = new Class[1];
              argClasses[0] = com.other.BugManager.class;
              args[0] = this;
              Method m = cls.getDeclaredMethod("getInstance", argClasses);
              mAttachmentStorageHelper = (IAttachmentStorageHelper) m.invoke(null, args);
		  }
		  catch(java.lang.ClassFormatError err)
		  {
			  ExceptionHandler.handleException(err);
		  }
	      catch (Exception ex)
	      {
		  ExceptionHandler.handleException(ex);
	      }
	}
	// Without a database helper, the file helpers are the default for bugs and attachments.
	if (mBugStorageHelper == null)
	{
	    // default to file storage
	    mBugStorageHelper = BugFileHelper.getInstance(this);
	}
    if (mAttachmentStorageHelper == null)
    {
    	mAttachmentStorageHelper = AttachmentFileHelper.getInstance(this);
    }		    
		
	// Stylesheets lying in the bug directory join the list.
	for ( int c=0; c<fileList.length; c++)
	{
          if (fileList[c].indexOf(".css")>=0)
		  {
			try
			{
				String css = fileList[c];
				addCss(css);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		  }
	}
        try
        {

			// The search index is initialised before any helper init runs.
			LuceneSearch lSearch = LuceneSearch.getInstance(mContextId);
			lSearch.init();
			
		mFldStorageHelper = (IFldStorageHelper)
		    getGenericStorageHelper("selroria.db.FldDatabaseHelper",
                        		    "com.other.FldFileHelper");
	    mFldStorageHelper.init();
	    // Scans the fields that the field helper's init left in mFieldTable.
	    for(Enumeration e = mFieldTable.elements(); e.hasMoreElements();){
	    	UserField uf = (UserField)e.nextElement();
	    	if(uf.mType == UserField.PARENTTRACK_TYPE || uf.mType == UserField.CHILDTRACK_TYPE || uf.mType == UserField.PARENTTRACKFIELDLINK_TYPE){
	    		mBuildLuceneIndexAfter = true;
	    	}
	    }
	    
    	    mProjectStorageHelper = (IProjectStorageHelper)
    	    	getGenericStorageHelper("selroria.db.ProjectDatabaseHelper",
		                        	    "com.other.ProjectFileHelper");
	    mProjectStorageHelper.init();

		
        // Either auto-archive property triggers an extra init pass of the bug and attachment
        // helpers with mAutoArchiveComplete false. The flag is then set true and mAutoArchiveList
        // cleared before the normal pass that follows.
        mAutoArchiveTest = props.get("autoArchiveTest") != null;
		if(props.get("autoArchiveBugsByDateEntered") != null || mAutoArchiveTest) {
			mAutoArchiveComplete = false;
			mBugStorageHelper.init();
			mAttachmentStorageHelper.init();
			mAutoArchiveComplete = true;
			mAutoArchiveList = null;
		}
		
		mBugStorageHelper.init();
		mAttachmentStorageHelper.init();
	    
		Debug.println("STARTUP", "mFltStorageHelper");
		mFltStorageHelper = (IFltStorageHelper) 
		    getGenericStorageHelper("selroria.db.FltDatabaseHelper",
                        		    "com.other.FltFileHelper");
	    mFltStorageHelper.init();
	    	    
		Debug.println("STARTUP", "mGroupStorageHelper");
	    mGroupStorageHelper = (IGroupStorageHelper) 
	    	getGenericStorageHelper("selroria.db.GroupDatabaseHelper",
                            		"com.other.GroupFileHelper");
	    mGroupStorageHelper.init();

		Debug.println("STARTUP", "mHsStorageHelper");
	    mHsStorageHelper = (IHsStorageHelper) 
	    	getGenericStorageHelper("selroria.db.HsDatabaseHelper",
	    			                "com.other.HsFileHelper");
	    mHsStorageHelper.init();
	    
		Debug.println("STARTUP", "mMailRuleStorageHelper");
	    mMailRuleStorageHelper = (IMailRuleStorageHelper) 
	    	getGenericStorageHelper("selroria.db.MailRuleDatabaseHelper",
                            		"com.other.MailRuleFileHelper");
	    mMailRuleStorageHelper.init();

		Debug.println("STARTUP", "mRetStorageHelper");
	    mRetStorageHelper = (IRetStorageHelper) 
	    	getGenericStorageHelper("selroria.db.RetDatabaseHelper",
                            		"com.other.RetFileHelper");
	    mRetStorageHelper.init();

		Debug.println("STARTUP", "mEventStorageHelper");
	    mEventStorageHelper = (IEventStorageHelper) 
	    	getGenericStorageHelper("selroria.db.EventDatabaseHelper",
                            		"com.other.EventFileHelper");
	    mEventStorageHelper.init();

		Debug.println("STARTUP", "mRepStorageHelper");
		mRepStorageHelper = (IRepStorageHelper)
			getGenericStorageHelper("selroria.db.RepDatabaseHelper",
									"com.other.RepFileHelper");
	    mRepStorageHelper.init();

		Debug.println("STARTUP", "mChartStorageHelper");
	    mChartStorageHelper = (IChartStorageHelper) 
	    	getGenericStorageHelper("selroria.db.ChartDatabaseHelper",
                            		"com.other.ChartFileHelper");
	    mChartStorageHelper.init();

		Debug.println("STARTUP", "mUserStorageHelper");
	    mUserStorageHelper = (IUserStorageHelper) 
	    	getGenericStorageHelper("selroria.db.UserDatabaseHelper",
                            		"com.other.UserFileHelper");
	    mUserStorageHelper.init();
	    
	    // getInstance returns this same instance, because it was registered before init1. Each
	    // configured user with no cached profile after the user helper's init is removed from
	    // ConfigInfo's USERS table.
	    BugManager bm = BugManager.getInstance(mContextId);
	    Hashtable userprofiles = bm.getUserProfileList();
	    Hashtable users = ConfigInfo.getInstance(mContextId).getHashtable(ConfigInfo.USERS);
	    for (Enumeration e = users.keys(); e.hasMoreElements();){
	    	String id = (String) e.nextElement();
	    	UserProfile up = (UserProfile)userprofiles.get(id);
	    	if(up == null){
	    		Debug.println("No profile for user ["+id+"] : Removing from user set");
	    		users.remove(id);
	    	}
	    }
	    

		
		Debug.println("STARTUP", "mWfStorageHelper");
	    mWfStorageHelper = (IWfStorageHelper) 
	    	getGenericStorageHelper("selroria.db.WfDatabaseHelper",
                            		"com.other.WfFileHelper");
	    mWfStorageHelper.init();
	    
		Debug.println("STARTUP", "mColorCodeStorageHelper");
	    mColorCodeStorageHelper = (IColorCodeStorageHelper) 
	    	getGenericStorageHelper("selroria.db.ColorCodeDatabaseHelper",
                            		"com.other.ColorCodeFileHelper");
	    mColorCodeStorageHelper.init();
        }
            catch (Exception ex)
            {
                // Any helper failure in the block is logged and skips the helpers after it.
                ExceptionHandler.handleException(ex);
            }
            // User tags are rebuilt even when a helper above failed.
            ContextManager.getConfigInfo(mContextId).initializeUserTagsHash();

            // With this global property set, every bug in getBugList() goes through an owner-field
            // update.
            if (props.get("merckFieldCheck")!=null)
            {
                Hashtable bugs = getBugList();
                BugStruct bs = null;
                for (Enumeration e = bugs.elements(); e.hasMoreElements();)
                {
                    bs = (BugStruct) e.nextElement();
                    MerckSeronoReport.updateOwnerFieldsIfNeeded(bs);
                }
            }
	}

	public void buildLuceneIndex(){
		BugStruct bs = null;
		// Adds every bug in getBugList() to this context's search index, so the snapshot is used
		// when one is active.
		for(Enumeration e = getBugList().elements(); e.hasMoreElements();){
			bs = (BugStruct)e.nextElement();
			LuceneSearch.getInstance(mContextId).addBugStruct(bs);			
		}
	}
	
		public Object getGenericStorageHelper(String dbClassName, String fileClassName)
	{
		// Returns a helper from either class, created through its static getInstance(BugManager).
		// The database class is tried when EnableDB is set and mTempEnableDb is null, or when
		// mTempEnableDb is TRUE; FALSE skips it. A failed database load falls back to the file
		// class, and null comes back if that fails too. Example: EnableDB set with mTempEnableDb
		// FALSE gives the file helper.
		Object ret = null;
		
		Properties props = ContextManager.getGlobalProperties(0);
		if ((props!=null && props.getProperty("EnableDB")!=null && mTempEnableDb==null) ||
			(mTempEnableDb!=null && mTempEnableDb.equals(Boolean.TRUE)))
		{
			 try
			 {
				    Class cls = ZipReader.getInstance().loadClass(dbClassName);
				    Object[] args = new Object[1];
				    Class[] argClasses = new Class[1];
				    argClasses[0] = com.other.BugManager.class;
				    args[0] = this;
				    Method m = cls.getDeclaredMethod("getInstance", argClasses);
				    ret = m.invoke(null, args);
				    return ret;
			 }
			  catch(java.lang.ClassFormatError err)
			  {
				  ExceptionHandler.handleException(err);
			  }
		      catch (Exception ex)
		      {
			  ExceptionHandler.handleException(ex);
		      }
		}
		try
		{
		    Class cls = Class.forName(fileClassName);
		    Object[] args = new Object[1];
		    Class[] argClasses = new Class[1];
		    argClasses[0] = com.other.BugManager.class;
		    args[0] = this;
		    Method m = cls.getDeclaredMethod("getInstance", argClasses);
		    ret = m.invoke(null, args);
		}
		catch (Exception ex)
		{
		    ExceptionHandler.handleException(ex);
		}
		return ret;
		    
	}
	
	public synchronized long nextBugId(BugStruct bs) throws IOException
	{
		long id;
		
		// Peeks at the next id without reserving it. A project with mUniqueId uses its own
		// counter; any other bug, including one with an unknown project name, uses the global
		// counter.
		Project proj = getProject(bs.mProject);
		if (proj != null && proj.mUniqueId)
		{
			id = proj.getNextIdNoIncrement();
		}
		else
		{
			id = getBugIdNoIncrement();
		}
		return id;
	}
        
    /**
     * Sets the bug id stored on the disk to the id provided
     * @param mId the id to set
     * @throws IOException
     */
    public synchronized void setBugId(long mId) throws IOException {
    	mBugStorageHelper.setBugId(mId);
    }
    
    /**
     * Returns and iterated ID number from the disk
     * @return
     * @throws IOException
     */
    public synchronized long getBugId() throws IOException
    {
    	// Reserves the id by writing it back as the stored bug id.
    	long id = getBugIdNoIncrement();
    	setBugId(id);
    	return id;
    }
    
    /**
     * returns the next id that is not used by a bug in the bug list,
     * without storing it
     * @return the next id
     * @throws IOException
     */
    public synchronized long getBugIdNoIncrement() throws IOException
    {
        // Starts from storage's next id and skips ids already in getBugList(). Example: storage
        // gives 42 while bugs 42 and 43 are cached, so 44 is returned.
        long id = mBugStorageHelper.getBugIdNoIncrement();
        
        while (true) 
        { 
            if (getBugList().get(new Long(id)) == null)
            {
                break;
            }
            id++;
        }
        
        return id;
    }
    
    /**
     * Sets the user id stored on the disk to the id provided
     * @param mID the id to set
     * @throws IOException
     */
    public synchronized void setUserId(long mID) throws IOException {
    	mUserStorageHelper.setUserId(mID);
    }
    
    /**
     * Returns and iterated ID number from the disk
     * @return
     * @throws IOException
     */
    public synchronized long getUserId() throws IOException
    {
    	long id = getUserIdNoIncrement();
    	// Reserves the id by writing it back through the user helper.
    	mUserStorageHelper.setUserId(id);
    	return id;
    }
    
    /**
     * returns the next uid that is not used by a cached user profile,
     * without storing it
     * @return the next id
     * @throws IOException
     */
    public synchronized long getUserIdNoIncrement() throws IOException
    {
        // The same collision skip over cached profiles by uid, with the id narrowed to int for the
        // comparison.
        long id = mUserStorageHelper.getUserIdNoIncrement();
        
        while (true) 
        { 
            if (getUserProfileWithUid((int)id) == null)
            {
                break;
            }
            id++;
        }
        
        return id;
    }
		
    public synchronized void setGenericId(String countFile, long mID) throws IOException {
	    mBugStorageHelper.setGenericId(countFile, mID);
    }
    
    public synchronized long getGenericId(String countFile) throws IOException	{
    // Generic counters have no collision check, unlike bug and user ids.
    long id = getGenericIdNoIncrement(countFile);
    mBugStorageHelper.setGenericId(countFile, id);
    return id;
    }   
    
    public synchronized long getGenericIdNoIncrement(String countFile) throws IOException
    {
	return mBugStorageHelper.getGenericIdNoIncrement(countFile);
    }
    
    
	public void addFieldOrderDefault(boolean reset){
		// With reset, the stored fieldorder configuration is deleted first, and a failure there is
		// logged. The default is rebuilt either way.
		if(reset){
			try{
			ConfigInfo.getInstance(mContextId).mCfgStorageHelper.deleteCfg("fieldorder");
			}catch(Exception e){
				ExceptionHandler.handleException(e);
			}
		}
		addFieldOrderDefault();
	}
	
	public void addFieldOrderDefault(){
	    // Builds the default field layout. A DropdownHashtable in LOAD order keeps insertion
	    // order, so the sequence of puts is the layout: four sections, built-in field codes, user
	    // fields as id plus 100, the custom marker, description fields, attachments and
	    // project-management fields. The result is saved to FIELDORDER, with errors logged.
	    DropdownHashtable fieldOrder = new DropdownHashtable();
		fieldOrder.setSortOrder(DropdownHashtable.LOAD);
	    fieldOrder.put("NUMSECTIONS", "4");
	    fieldOrder.put("NUMBLANKS", "1");

	    fieldOrder.put("SECTION1", "<SUB sInfoTitle>");
	    fieldOrder.put(""+MainMenu.ID, "");
        fieldOrder.put(""+MainMenu.ELAPSEDTIME, "");	    
	    fieldOrder.put("BLANK1", "<SUB sBlankField>");
	    fieldOrder.put(""+MainMenu.RANK, "");
	    fieldOrder.put(""+MainMenu.ENTEREDBY, "");
	    fieldOrder.put(""+MainMenu.ENTEREDDATE, "");
	    fieldOrder.put(""+MainMenu.LASTMODIFIEDBY, "");
	    fieldOrder.put(""+MainMenu.DATELASTMODIFIED, "");	    

	    fieldOrder.put("SECTION2", "<SUB sDetailsTitle>");
	    fieldOrder.put(""+MainMenu.SUBJECT, "");
	    fieldOrder.put(""+MainMenu.ASSIGNEDTO, "");
	    fieldOrder.put(""+MainMenu.PROJECT, "");
	    fieldOrder.put(""+MainMenu.STATUS, "");
	    fieldOrder.put(""+MainMenu.PRIORITY, "");
	    fieldOrder.put(""+MainMenu.ENVIRONMENT, "");
	    fieldOrder.put(""+MainMenu.VERSION, "");
	    fieldOrder.put(""+MainMenu.AREA, "");
	    		    
	    Hashtable fieldList = ConfigInfo.getInstance(mContextId).getHashtable(ConfigInfo.FIELDS);
	    Hashtable fieldStruct = getFieldTable();
	    // With both tables present, user fields follow the key order of ConfigInfo's FIELDS table,
	    // skipping names with no cached field. Otherwise the active user fields are added in
	    // reverse list order.
	    if(fieldList != null && fieldStruct !=null){
		    for (Enumeration e = fieldList.keys(); e.hasMoreElements();)
		    {
		        String fname = (String) e.nextElement();
		        UserField uf = (UserField) fieldStruct.get(fname);
		        
		        if(uf != null){		        
		        	fieldOrder.put(""+(uf.mId+100), "");
		        }
		    }
		}
		else
		{
			Vector userFields = UserField.getActiveUserFields(mContextId);
			UserField uf =  null;
			for ( int c = userFields.size()-1; c>=0; c--)
			{
		  	uf = (UserField) userFields.elementAt(c);
			if (uf != null)
			{
		      	fieldOrder.put(""+(uf.mId+100), "");
			    }
			}
		}
	    fieldOrder.put("CUSTOM", "<SUB sCustomFieldMarker>");
	    fieldOrder.put(""+MainMenu.FIRSTDESCRIPTION, "");
	    fieldOrder.put(""+MainMenu.LASTDESCRIPTION, "");
	    fieldOrder.put(""+MainMenu.DESCRIPTION, "");
	    fieldOrder.put(""+MainMenu.NOTIFYLIST, "");
		fieldOrder.put("CB", "<SUB sChildBugs>"); // this is the blank field from the childbug dropdown

	    fieldOrder.put("SECTION3", "<SUB sAttachments>");
	    fieldOrder.put(""+MainMenu.ATTACHMENTS, "");

	    fieldOrder.put("SECTION4", "<SUB sProjMgmtTitle>");
	    fieldOrder.put(""+MainMenu.REQUESTEDDUEDATE, "");
	    fieldOrder.put(""+MainMenu.ESTIMATEDHOURS, ""); 	    
	    fieldOrder.put(""+MainMenu.ACTUALCOMPLETIONDATE, ""); 	    
	    fieldOrder.put(""+MainMenu.ACTUALHOURS, "");
	    fieldOrder.put(""+MainMenu.PERCENTCOMPLETE, "");
	    fieldOrder.put(""+MainMenu.PARENT, "");
	    
	    try
	    {	
	    	ConfigInfo.getInstance(mContextId).updateHashtable(ConfigInfo.FIELDORDER, fieldOrder);
	    }
	    catch (Exception e)
	    {
	    	ExceptionHandler.handleException(e);
	    }
	}
	
	public void addAdditionalCSSDefaults(boolean init){
		Hashtable h = new Hashtable();
		AdminCSS.updateAdditionalCSS("<SUB sAdditionalCSSDefault>", h, init, mContextId);
	}

	
	/**
	 * Writes the default field order only when the track's folder holds no fieldorder.cfg and the
	 * stored order is empty.
	 */
	public void checkForFieldOrderDefault(){
		try
		{
		// The file test uses this context's bug directory. Any error along the way is logged and
		// nothing is written.
		File f = new File(ContextManager.getBugDir(mContextId), "fieldorder.cfg");
			if (!f.exists())
			{
			ConfigInfo ci = ConfigInfo.getInstance(mContextId);
			String hashName = ci.FIELDORDER;
			Hashtable h = ci.getHashtable(hashName);
			if (h == null || h.isEmpty())
			{
		    		addFieldOrderDefault ();
			}
		    }
	    }
	    catch (Exception e)
	    {
	    	ExceptionHandler.handleException(e);
	    }
	}
	

        public void ensureMRuleCount() {
	    try
	    {
		// Creates MRuleCount in the working directory, not in mBugDir, and only when it does not
		// exist. It holds one more than the highest cached mail rule id, or 1 with no rules.
		// Example: ids 3 and 7 write "8".
		int highestId = 1;
		File f = new File("MRuleCount");
		if (!f.exists()) {
		    // go thru all rules
		    Enumeration e = mRuleTable.elements();
		    while ( e.hasMoreElements() ) {
			MailRule mr = (MailRule)e.nextElement();
			if ( mr.mId >= highestId ) {
			    highestId = mr.mId + 1;
			}
		    }
		    BufferedWriter bw = new BufferedWriter(new FileWriter(f));
		    bw.write(""+highestId);
		    bw.close();
		}
	    }
	    catch (Exception e)
	    {
	    	ExceptionHandler.handleException(e);
	    }
        }
	
	/**
	 * write a backup to disk with the given
	 * name
	 * @param dirname
	 * @throws Exception
	 */
	public void backupAll(String dirname, Request req) throws Exception	{
		mBugStorageHelper.backupAll(dirname, req);
	}
	
	public void backupFilter(String dirname, Request req) throws Exception {
		mBugStorageHelper.backupFilter(dirname, req);
	}
	
	public void backupDir(File backupDir, File dir) throws Exception {
		// Mirrors dir's path under backupDir and copies it recursively: subdirectories recurse,
		// and files go through backupFile. An unlistable dir copies nothing.
		File subDir = new File(backupDir.toString(), dir.toString());

		subDir.mkdirs();
		if (subDir.isDirectory()) {
			String[] fileList = dir.list();
			if (fileList != null) {
				File entry;
				String dirName = dir.toString();

				for ( int c = 0; c < fileList.length; c++) {
					entry = new File(dirName, fileList[c]);
					if (entry.isDirectory()) {
						backupDir(backupDir, entry);
					} else {
						backupFile(subDir, entry);
					}
				}
			}
		}
	}

	public void backup(String dirname, Vector ignoredFiles) throws Exception {
	    backup(dirname, ignoredFiles, null);
	}
	
	private boolean backupFilePassesFilter(FilterStruct fs, String filename) {
			boolean ret = false;
			// Only ".bug" files are filtered, and only when fs is given; every other file passes.
			// The id is the text between the first character and the first dot, so "b123.bug"
			// gives 123, which is looked up in fs's context and tested with bugPass. A parse or
			// lookup failure is logged and the file is left out.
			if (fs != null && filename.endsWith(".bug")) {
				try {
					long id = Long.parseLong(filename.substring(1, filename.indexOf('.')));
					BugStruct bs = ContextManager.getBugManager(fs.mContextId).getBugFromBugTable(id);
					ret = fs.bugPass(bs, null);
				}
				catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			} else {
				ret = true;
			}
			return ret;
	}

	public void backup(String dirname, Vector ignoredFiles, FilterStruct fs) throws Exception{
		// Copies the bug directory's plain files, except ignoredFiles and those the filter
		// rejects, into dirname. When mBugDir is not ".", the copies go in a subdirectory named by
		// mBugDir. The attachment folder directory, resolved against mBugDir, is then copied
		// recursively. An unlistable bug directory throws.
		File backupDir = new File(dirname);
		backupDir.mkdir();

		File bugDir = new File(mBugDir);
		if (!mBugDir.equals(".")) {
		    backupDir = new File(backupDir, mBugDir);
		    backupDir.mkdir();
		}
		String [] fileList = bugDir.list();
		if (fileList == null) {
			System.err.println("ERROR: mBugDir is unavailable ??");
			throw new Exception( "ERROR: mBugDir is unavailable ??" );
		}
		for ( int c=0; c<fileList.length; c++){
			File f = new File(mBugDir, fileList[c]);
			if ( f.isFile() && !ignoredFiles.contains(fileList[c]) &&
			backupFilePassesFilter(fs, fileList[c])){
				backupFile(backupDir, f);
			}
		}

		String folderDir = getAttachmentFolderDirectory();
		if ( folderDir == null || folderDir.length( ) <= 0 ) return;

		File dir =  new File(mBugDir, folderDir);
		if (dir.isDirectory()) {
			backupDir(backupDir, dir);
		}

	}
	
	public void backupFile(File backupDir, File f) throws Exception{
	    File fBack = null;
	    if (!mBugDir.equals(".")) {
	    }
	    // Copies byte by byte through buffered streams into backupDir under the same name,
	    // replacing any file already there.
	    fBack = new File(backupDir, f.getName());
	    FileInputStream in = new FileInputStream(f);
	    BufferedInputStream bin = new BufferedInputStream(in);
	    FileOutputStream out = new FileOutputStream(fBack);
	    BufferedOutputStream bout = new BufferedOutputStream(out);
	    int i;
	    while ((i = bin.read()) != -1) {
		bout.write(i);
	    }
	    bout.close();
	    bin.close();
	    out.close();
	    in.close();
	}	
	public File uniqueDir(String basename) throws Exception{
	    return uniqueDir(basename, "");
	}
	
	public File uniqueDir(String basename, String subDirectory) throws Exception{
		Date now = new Date();
		File ret = null;

		// A blank subDirectory becomes null, so the name resolves against the working directory. A
		// non-blank one is created when it does not exist.
		File backupSubDir = new File(subDirectory);

		if (!subDirectory.trim().equals("")){

			if (!backupSubDir.exists()){
			  backupSubDir.mkdir();
              }
		} else {
			subDirectory = null;
		}

		// getMonth is zero-based and indexes AdminBackup.MONTHS, and getYear counts from 1900. The
		// name is basename, month name, day and four-digit year joined by dashes.
		String backupName = basename + AdminBackup.MONTHS[now.getMonth()] + "-" + now.getDate() + "-" + (now.getYear() + 1900);

		// if all is successful, ret will be set 
		// if not, we will throw an exception
		ret = incrementFilename( subDirectory, backupName, "");

		return ret;
	}
	
		public static File incrementFilename(String subDirectory, String prefix, String postfix) throws Exception{
		// Tries prefix-001 through prefix-999 in order, never 000, and returns the first name that
		// does not exist, without creating it. Example: with -001 and -002 present, -003 is
		// returned. If all are taken, it throws.
		File ret = null;
	    int n1 = 0;
		int n2 = 0;
		int n3 = 1;

	    while (n1<=9) {
	    	while (n2<=9) { 
	    		for ( ; n3<=9; n3++) { 
	    			ret = new File(subDirectory, prefix+ "-" + n1+n2+n3 + postfix);
		    		if (!ret.exists()) {
					return ret;
		    		}
	    		}
	    		n2++;
	    		n3 = 0;
	    	}
	    	n1++;
	    	n2 = 0;
	    }
		throw new Exception( "Could not create file: " + prefix + postfix );
	}

	/**
	 * check to see if bug is archived
	 * @param id
	 * @return boolean
	 */
	public boolean checkForArchive(long id)
	{
		try
		{
			// A storage error is logged and the bug counts as not archived.
			return mBugStorageHelper.checkForArchive(id);
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
			return false;
		}
	}

    
	/**
	 * return all the present archives
	 * @return Vector
	 */
	public Vector getArchivedBugs(String repository, String idFilter)
	{
		Vector ret = null;
		try
		{
		   // Returns null on a storage error, after logging it.
		   ret = mBugStorageHelper.getArchivedBugs(repository, idFilter);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
		return ret;
	}

    public void storeUser(UserProfile up) throws SelroriaDataAccessException {
        // Persists, then caches. storeRep, storeWf, storeColorCode, storeChart and storeFlt only
        // persist, so callers update the tables with the matching add methods.
        mUserStorageHelper.storeUser(up);
		addUserProfile(up);
    }
    
    public void storeRep(ReportStruct rs) throws SelroriaDataAccessException {
        mRepStorageHelper.storeRep(rs);
    }

    public void storeGroup(Group g)
    throws SelroriaDataAccessException {
        mGroupStorageHelper.storeGroup(g);
        addGroup(g);
    }
    
    public void storeWf(WorkflowStruct wf) 
    throws SelroriaDataAccessException {
        mWfStorageHelper.storeWf(wf);
    }

    public WorkflowStruct loadWf(long wfId) 
    throws SelroriaDataAccessException {
        return mWfStorageHelper.loadWf(wfId);
    }

    public void storeColorCode(ColorCodeStruct ccs)
    throws SelroriaDataAccessException {
        mColorCodeStorageHelper.storeColorCode(ccs);
    }

    public void storeChart(ChartStruct cs) 
    throws SelroriaDataAccessException {
        mChartStorageHelper.storeChart(cs);
    }

    /*
     * Pass in the event id to delete the event
     */
    public void deleteEvent(long id) throws Exception{
		mEventStorageHelper.delete(id);    
    }
    
    
    public void storeEvent(EventStruct es) 
    throws SelroriaDataAccessException {
    	// Events are caught up to the present before persisting, then cached and queued for this
    	// context.
    	Date now = new Date();
    	es.catchUp(now);
    	mEventStorageHelper.storeEvent(es);
    	addEvent(es);
    	EventQueue.getInstance(mContextId).addEvent(es);
    }

    public void storeHs(HierarchyStruct hs)
    throws SelroriaDataAccessException {
    	mHsStorageHelper.storeHs(hs);
    	addHierarchyStruct(hs);
    }

    public void storeFlt(FilterStruct fs)
    throws SelroriaDataAccessException {
        mFltStorageHelper.storeFlt(fs);    
    }

    public void storeMailRule(MailRule mr)
    throws SelroriaDataAccessException {
        mMailRuleStorageHelper.storeMailRule(mr);
        addMailRule(mr);
    }
    
    public void storeRet(ReturnMessage rm)
    throws SelroriaDataAccessException {
        mRetStorageHelper.storeRet(rm);
        addReturnMessage(rm);
    }

    public static File getUploadFile(String filename) {
        // Prefers the file under UPLOAD_DIR and falls back to the bare name, relative to the
        // working directory, when that file does not exist.
        File f = new File(BugManager.UPLOAD_DIR,filename);        
        if(!f.exists()) {
            return new File(filename);
        } 
        return f;
    }
    
    public String translate(Request req, Integer field, String in) {
        // For a translated user list field, a value is mapped by position: its index in the
        // field's load order picks the entry at the same index in the user's language list, so the
        // third value becomes the third translated entry. A value not found stays as it is.
        // Built-in fields go through their category's default translations, and ids without a
        // category return in unchanged. A userProfile must be in the request's long-term data.
        String ret = in;
        if ( field.intValue() > 100 ) {
            UserField uf = getField(field.intValue()-100);
            if ( uf.mType == UserField.LIST_TYPE && uf.mTranslated ) {
                UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
                DropdownHashtable hLang = AdminFieldListTranslations.getTranslationHash( uf, up.mLanguage );
                if ( hLang != null ) {
                    int index = ((DropdownHashtable)uf.mList).getLoadOrder().indexOf(in);
                    if ( index >= 0 ) {
                        ret = (String)hLang.getLoadOrder().elementAt(index);
                    }
                }
            }
        }
        else {
            String category = (String)ConfigInfo.mFieldLookup.get( field );
            if ( category != null ) {            
                ret = AdminDefaultTranslations.getDefaultValueTranslation(req, category, in);
            }
        }
        return ret;
    }
    
    public String getCacheInfo ()
    {
    	// A bug counts as cached when its history is loaded. Example: 200 bugs of which 50 have no
    	// history give "(150 cached = 75.0%)".
    	int numBugs = mAllBugTable.size();
    	int numCached = numBugs;
    	
    	for ( Enumeration en = mAllBugTable.elements(); en.hasMoreElements(); )
    	{
    		BugStruct bs = (BugStruct)en.nextElement();
    		if (bs.mBugHistory == null)
    		{
    			--numCached;
    		}
    	}
    	
    	return "(" + numCached + " cached = " + new DecimalFormat("0.0").format((double)numCached / numBugs * 100.0) + "%)";
    }
    
    public int getExtraSpan ()
    {
    	// With the default two columns this gives 3.
    	return mNumColumns * 2 - 1;
    }

    public static int getExtraSpan (Request req)
	{
    	BugManager bm = ContextManager.getBugManager(req);
    	return bm.getExtraSpan();
	}

    public void updateColumnCss (Request req)
    {
		// Publishes this context's additional CSS, wrapped by AdminCSS, into the request's
		// long-term data, or an empty string when none is set.
		ConfigInfo ci = ContextManager.getConfigInfo(mContextId);
		Hashtable additionalCSS = ci.getHashtable(ConfigInfo.ADDITIONAL_CSS);
		if (additionalCSS.get("css") == null) {
			req.mLongTerm.put("ADDITIONAL_CSS","");
		} else {
			req.mLongTerm.put("ADDITIONAL_CSS",AdminCSS.wrapAdditionalCSS(""+additionalCSS.get("css")));
		}
    }
    
    public String toString()
    {
    	return "BugManager C:" + mContextId;
    }    
}
