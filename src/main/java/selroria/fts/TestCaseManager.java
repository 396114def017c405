/*
 * Keeps one manager per context that holds in-memory tables of test-spec projects, modules, test
 * cases, test runs, custom fields and attachment descriptors, and hands persistence to pluggable
 * storage helpers. getInstance creates the manager lazily for a context id; construction registers
 * static hookups, and init clears the tables, picks database or file helpers from the EnableDB
 * global property or a temporary override, initialises them and loads the config files. Tree
 * operations such as public numbering, copy or move, and date changes walk the string id vectors
 * held on each object and resolve every id through getObject. Static helpers work out the user's
 * test-spec permission type, which is cached in the request's long-term map, and build the menu
 * and project dropdown HTML from it.
 */
package selroria.fts;

import com.other.AdminFieldOrder;
import com.other.SelroriaDataAccessException;
import com.other.AttachmentDescriptor;
import com.other.AttachmentFolder;
import com.other.BugManager;
import com.other.ContextManager;
import com.other.DropdownHashtable;
import com.other.Group;
import com.other.HookupManager;
import com.other.IAttachmentStorageHelper;
import com.other.IObjectStorageHelper;
import com.other.Login;
import com.other.Request;
import com.other.SortedEnumeration;
import com.other.UserField;
import com.other.UserProfile;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class TestCaseManager implements com.other.IObjectManager, com.other.AttachmentManager
{
	/**
	 * Count-file names passed to getGenericId; in database mode IDCOUNT selects the object
	 * helper's counter, and any other name selects the custom-field helper's counter.
	 */
	public static final String IDCOUNT		= "FTSCount";
	public static final String CFCOUNT		= "TsCfCount";
	public static final String ATTCOUNT		= "TsAttCount";
	public static final String ATTVERCOUNT	= "TsAttVerCount";
	public static final String ATTFOLCOUNT	= "TsAttFolCount";
	public static final String ATTVERDIR	= "Attachment";

	public int							mContextId = 0;
	/**
	 * Relative directory built from ATTVERDIR; version paths append the attachment filename to it,
	 * and folder files live in the same directory by default.
	 */
	public String						mAttachmentVersionDir = "./" + TestCaseManager.ATTVERDIR;
	public String						mAttachmentFolderDir = mAttachmentVersionDir;
	/**
	 * Maps an attachment id (Long) to the Vector of its version descriptors, in the order they
	 * were added.
	 */
	private	Hashtable					mAttachmentVersionTable = new Hashtable(); 
	/**
	 * Maps an attachment id (Long) to a Hashtable of version filename to version descriptor;
	 * getAttachmentVersionList reads from this table.
	 */
	private	Hashtable					mAttachmentVersionFileTable = new Hashtable();

	/**
	 * Maps an Integer context id to its manager; fullReset replaces the whole map so the next
	 * getInstance call builds a fresh manager.
	 */
	private static Hashtable			mInstanceTable	= new Hashtable();

	/**
	 * The three helpers are assigned by init and are null until it runs; every store, delete and
	 * content call goes straight to them.
	 */
	public IObjectStorageHelper			mObjectStorageHelper = null;
	public IObjectStorageHelper			mCustomFieldStorageHelper = null;
	public IAttachmentStorageHelper		mAttachmentStorageHelper = null;

	public static final int OBJ_SYS_ID = 0;
	public static final int CF_SYS_ID = 2;
	public static final int ATT_SYS_ID = 3;

	public static final String PROJECT = "project";
	public static final String MODULE = "module";
	public static final String TESTCASE = "testcase";
	public static final String TESTSTEP = "teststep";
	public static final String TESTRUN = "testrun";
	
	public static final String RESULT = "results";
	public static final String CUSTOMFIELD = "customfield";

	/**
	 * Object tables keyed by Integer id; mProjectTable is rebuilt as a DropdownHashtable by reset.
	 */
	private	Hashtable					mProjectTable;
	private	Hashtable					mModuleTable;
	private Hashtable					mTestCaseTable;
	private Hashtable					mTestRunTable;
	/**
	 * Custom fields are indexed twice, by name here and by Integer id in mCustomFieldIdTable;
	 * addCustomField fills both.
	 */
	private Hashtable					mCustomFieldTable;
	private Hashtable					mCustomFieldIdTable;

	/**
	 * Attachment descriptors grouped by owning object id (Long to Vector) and indexed by filename.
	 */
	private Hashtable				mAttachmentTable;
	private Hashtable				mAttachmentFileTable;

	/**
	 * Null means follow the EnableDB property; TRUE or FALSE forces database or file helpers for a
	 * single init call.
	 */
	public Boolean				mTempEnableDb = null;

	// test spec permissions
	public static final String ADMIN = "admin";
	public static final String NORMAL = "normal";
	public static final String TESTER = "tester";
	public static final String NOACCESS = "noaccess";

	/**
	 * Operation code handled by the performOperationOn*Tree methods; it is the only operation they
	 * act on.
	 */
	public static final int CHANGE_DATES = 0;

	/**
	 * Private, so managers come only from getInstance; each hookup maps a public name to one of
	 * the static methods below.
	 */
	private TestCaseManager(int contextId)
	{
		mContextId = contextId;
		HookupManager hm = HookupManager.getInstance();
		hm.addHookup("selroria.fts.TestCaseManager.isTestSpecPresent", TestCaseManager.class, "isTestSpecPresent");
		hm.addHookup("selroria.fts.TestCaseManager.getTestSpecType", TestCaseManager.class, "getTestSpecType");
		hm.addHookup("selroria.fts.TestCaseManager.getTestSpecTypeForUser", TestCaseManager.class, "getTestSpecTypeForUser");
		hm.addHookup("selroria.fts.TestCaseManager.getTestSpecDefaultType", TestCaseManager.class, "getTestSpecDefaultType");
		hm.addHookup("selroria.fts.TestCaseManager.setupTestSpecMenu", TestCaseManager.class, "setupTestSpecMenu");
		hm.addHookup("selroria.fts.TestCaseManager.getProjectDropdown", TestCaseManager.class, "getProjectDropdown");

		init();
	}

	/**
	 * Counts projects, modules and test cases; test runs and custom fields are not included.
	 */
	public int getObjectSize()
	{
		return (mProjectTable.size() + mModuleTable.size() + mTestCaseTable.size());
	}

	/**
	 * Loads the database helper class through ZipReader and reflectively calls its static
	 * getInstance(BugManager, int). Any failure is reported and null is returned.
	 */
	public Object getDatabaseHelper(BugManager bm, int sysId) 
	{
		try
		{
			Class cls = com.other.ZipReader.getInstance().loadClass("selroria.db.ObjectDatabaseHelper");
			Object[] args = new Object[2];
			Class[] argClasses = new Class[2];
			argClasses[0] = com.other.BugManager.class;
			argClasses[1] = Integer.TYPE;
			args[0] = bm;
			args[1] = new Integer(sysId);
			Method m = cls.getDeclaredMethod("getInstance", argClasses);
			return m.invoke(null, args);
		}
		catch (java.lang.ClassFormatError err)
		{
			com.other.ExceptionHandler.handleException(err);
		}
		catch (Exception ex)		
		{
			com.other.ExceptionHandler.handleException(ex);
		}
		return null;
	}

	/**
	 * && binds tighter than ||, so the database class is tried when EnableDB is set with no
	 * override, or when the override is TRUE. If loading or invoking it fails, the code falls
	 * through and builds the file class through Class.forName; both are created by a static
	 * getInstance(TestCaseManager).
	 */
	public Object getGenericStorageHelper(String dbClassName, String fileClassName) 
	{
		Properties props = com.other.ContextManager.getGlobalProperties(0);
		if (props != null && props.getProperty("EnableDB") != null && mTempEnableDb == null || (mTempEnableDb != null && mTempEnableDb.equals(Boolean.TRUE))) 
		{
			try
			{
				Class cls = com.other.ZipReader.getInstance().loadClass(dbClassName);
				Object[] args = new Object[1];
				Class[] argClasses = new Class[1];
				argClasses[0] = TestCaseManager.class;
				args[0] = this;
				Method m = cls.getDeclaredMethod("getInstance", argClasses);
				return m.invoke(null, args);
			}
			catch (java.lang.ClassFormatError err)
			{
				com.other.ExceptionHandler.handleException(err);
			}
			catch (Exception ex)		
			{
				com.other.ExceptionHandler.handleException(ex);
			}
		}	

		try
		{
			Class cls = Class.forName(fileClassName);
			Object[] args = new Object[1];
			Class[] argClasses = new Class[1];
			argClasses[0] = TestCaseManager.class;
			args[0] = this;
			Method m = cls.getDeclaredMethod("getInstance", argClasses);
			return m.invoke(null, args);
		}
		catch (Exception ex)
		{
			com.other.ExceptionHandler.handleException(ex);
		}

		return null;
	}

	/**
	 * Builds a dotted position number from list indexes plus one. A module under a project gets
	 * its index in the project's mModules list, and nested items prefix their parent's number.
	 * Returns an empty string for projects, unknown ids, and items missing from their parent's
	 * list.
	 */
	public String getPublicId(int internalId)
	{
		String ret = "";

		if (getModule(internalId) != null)
		{
			Module mod = getModule(internalId);

			Project proj = getProject(mod.mProjectId);
			if (proj != null)
			{
				for (int c = 0; c < proj.mModules.size(); c++)
				{
					String id = (String)proj.mModules.elementAt(c);
					if (id.equals("" + internalId))
					{
						return ("" + (c+1));
					}
				}
			}
			
			else
			{
				// No project has this id, so mProjectId is treated as the id of a parent module.
				Module pMod = getModule(mod.mProjectId);

				for (int c = 0; c < pMod.mModules.size(); c++)
				{
					String id = (String)pMod.mModules.elementAt(c);
					if (id.equals("" + internalId))
					{
						return (getPublicId(pMod.mId) + "." + (c+1));
					}
				}
			}
		}
		else if (getTestCase(internalId) != null)
		{
			TestCase tc = getTestCase(internalId);

			if (getTestCase(tc.mParentId) != null)
			{
				TestCase parentTc = getTestCase(tc.mParentId);

				for (int c = 0; c < parentTc.mSubTestCases.size(); c++)
				{
					String id = (String)parentTc.mSubTestCases.elementAt(c);
					if (id.equals("" + internalId))
					{
						return (getPublicId(parentTc.mId) + "." + (c+1));
					}
				}
			}
			else
			{
				Module mod = getModule(tc.mParentId);
				for (int c = 0; c < mod.mSubTestCases.size(); c++)
				{
					String id = (String)mod.mSubTestCases.elementAt(c);
					if (id.equals("" + internalId))
					{
						// Test cases under a module are numbered after its sub-modules: with 2
						// sub-modules, the test case at index 0 under module "1" becomes "1.3".
						return (getPublicId(mod.mId) + "." + (c+1+mod.mModules.size()));
					}
				}


			}
		}

		return ret;
	}
	
	public void storeObject(Object obj) throws SelroriaDataAccessException
	{
		mObjectStorageHelper.storeObject(obj);
	}

	/**
	 * The object is archived through the helper rather than removed from the in-memory tables.
	 */
	public void deleteObject(long id) throws com.other.SelroriaDataAccessException, Exception
	{
		mObjectStorageHelper.archiveObject(id);
	}

	/**
	 * Tables are searched in the order project, module, test case, test run, and the first match
	 * wins; returns null if the id is in none of them.
	 */
	public TestSpecObject getObject(int id)
	{
		if (getProject(id) != null)
		{
			return getProject(id);
		}
		if (getModule(id) != null)
		{
			return getModule(id);
		}
		if (getTestCase(id) != null)
		{
			return getTestCase(id);
		}
		if (getTestRun(id) != null)
		{
			return getTestRun(id);
		}

		return null;
	}

	/**
	 * Climbs parent ids from the child until parentId is reached, an id of zero or less is met, or
	 * an id resolves to no object. Starting from the child's parent means an id is never its own
	 * child.
	 */
	public boolean isChildOf(int childId, int parentId)
	{
		TestSpecObject child = getObject(childId);
		if (!(child instanceof TestSpecObject)) { return false; }

		childId = child.getParentId();

		while (childId > 0)
		{
			if (childId == parentId) { return true; }
			else
			{
				child = getObject(childId);

				if (child instanceof TestSpecObject)
				{
					childId = child.getParentId();
				}
				else { return false; }
			}
		}
		return false;
	}

	/**
	 * checked holds "check<id>" keys for the selected children of parentId. A move re-parents each
	 * selected child of the given type into copyToId; any other operation deep-copies the
	 * selection.
	 */
	public void copyOrMoveObjects(Hashtable checked, int parentId, int copyToId, String operation, String type) throws Exception
	{
		TestSpecObject parent = getObject(parentId);
		TestSpecObject newParent = getObject(copyToId);

		// The list is cloned because detachChild below changes the parent's own child list while
		// it is being read.
		Vector children = (Vector)parent.getChildIds(type).clone();

		if (operation.equals("<SUB sFTSMove>"))
		{
			for (int i = 0; i < children.size(); i++)
			{
				int id = Integer.parseInt((String)children.elementAt(i));
				if (checked.get("check"+id) != null)
				{
					if (copyToId == id)
					{
						// Moving an object into itself is dropped, and removing its check key
						// keeps the detach loop from unlinking it.
						checked.remove("check"+id);
					}
					else
					{
						TestSpecObject child = getObject(id);

						if (copyToId == id)
						{
							checked.remove("check"+id);
						}
						else
						{
							child.setParentId(copyToId);
							storeObject(child);
							newParent.addChild(id+"", type);
						}
					}
				}
			}
			// The new parent is saved with its added children before the old parent detaches them;
			// a detach failure is reported and the old parent is not saved.
			storeObject(newParent);
			try
			{
				for (int i = 0; i < children.size(); i++)
				{
					String id = (String)children.elementAt(i);
					if (checked.get("check"+id) != null)
					{
						parent.detachChild((String)children.elementAt(i), type);
					}
				}
				storeObject(parent);
			}
			catch (Exception ex)
			{
				com.other.ExceptionHandler.handleException(ex);
			}
		}
		else
		{
			// copyObjects reads "origParent" to tell the top level of the copy from deeper levels.
			checked.put("origParent", parent);
			copyTree(parent, newParent, checked);
		}
	}

	/**
	 * Modules are copied before test cases. newParent is saved last, once copyObjects has filled
	 * its child lists.
	 */
	public void copyTree(TestSpecObject oldParent, TestSpecObject newParent, Hashtable checked) throws Exception
	{
		copyObjects(oldParent, newParent, TestCaseManager.MODULE, checked);
		copyObjects(oldParent, newParent, TestCaseManager.TESTCASE, checked);
		storeObject(newParent);
	}

	/**
	 * At the top level, where a child's parent is origParent, only checked children are copied;
	 * below that, every child is copied. The copy gets a fresh id, the new parent and empty child
	 * lists, then it is recursed into so its own children are copied under it.
	 */
	public void copyObjects(TestSpecObject oldParent, TestSpecObject newParent, String type, Hashtable checked) throws Exception
	{
		Vector childIds = oldParent.getChildIds(type);

		if (childIds != null && !childIds.isEmpty())
		{
			for (Enumeration e = childIds.elements(); e.hasMoreElements();)
			{
				int id = Integer.parseInt((String)e.nextElement());

				TestSpecObject origParent = (TestSpecObject)checked.get("origParent");
				TestSpecObject origChild = getObject(id);

				// "stop<id>" marks copies made at the top level. For example, if checked modules 5
				// and 7 are children of project 1 and 5 is copied into 7 as 20, copying 7 later
				// reaches 20 as a child of 7, and the marker keeps 20 from being copied again.
				if ((origChild.getParentId() != origParent.getId() || checked.get("check"+id) != null) && checked.get("stop"+id) == null)
				{
					TestSpecObject copyChild = origChild.getCopy();

					long newId = getGenericId(TestCaseManager.IDCOUNT);
					if (origChild.getParentId() == origParent.getId())
					{
						checked.put("stop"+newId, "1");
					}
					copyChild.setId(newId);
					copyChild.setParentId(newParent.getId());
					copyChild.clearChildren();

					newParent.addChild(newId+"", type);
					addObject(copyChild);
					storeObject(copyChild);
					copyTree(origChild, copyChild, checked);
				}
			}
		}
	}
	
	/**
	 * The new date is read from req.mCurrent under TS_NEW_DATE and applied to the object and its
	 * whole subtree.
	 */
	public void changeDateEntered(Request req, int id) throws Exception
	{
		performOperationOnTree(req, id, TestCaseManager.CHANGE_DATES);
	}

	public void performOperationOnTree(Request req, int id, int operation) throws Exception
	{
		TestSpecObject tco = getObject(id);

		// getType is compared by reference, so this dispatch matches only when it returns these
		// same constant instances; test runs and other types are left alone.
		if(tco.getType() == TestCaseManager.PROJECT)
		{
			performOperationOnProjectTree(req, id, operation);
		}
		else if(tco.getType() == TestCaseManager.MODULE)
		{
			performOperationOnModuleTree(req, id, operation);
		}
		else if(tco.getType() == TestCaseManager.TESTCASE)
		{
			performOperationOnTestCaseTree(req, id, operation);
		}
	}

	/**
	 * Sub test cases are handled before the test case itself; re-adding puts the object back in
	 * its table and sets its context id before it is stored.
	 */
	public void performOperationOnTestCaseTree(Request req, int id, int operation) throws Exception
	{
		TestCase tc = getTestCase(id);

		if (tc != null)
		{
			for (int i=0; (tc.mSubTestCases != null) && (i < tc.mSubTestCases.size()); i++) 
			{
				int tcId = Integer.parseInt((String)tc.mSubTestCases.elementAt(i));
				performOperationOnTestCaseTree(req, tcId, operation);
			}

			if (operation == TestCaseManager.CHANGE_DATES) 
			{
				Date d = (Date)req.mCurrent.get("TS_NEW_DATE");
				tc.mCreateDate = d;

				addTestCase(tc);
				storeObject(tc);
			}
		}
	}

	public void performOperationOnModuleTree(Request req, int id, int operation) 
	{
		try
		{
			// The module is looked up through the manager for the request's context rather than
			// this one; exceptions are printed and the walk stops.
			TestCaseManager tcm = TestCaseManager.getInstance(req);

			Module m = tcm.getModule(id);
			if (m != null)
			{
				// Test cases come before sub-modules, and the module itself is updated last.
				for (int i=0; (m.mSubTestCases != null) && (i < m.mSubTestCases.size()); i++) 
				{
					int tcId = Integer.parseInt((String)m.mSubTestCases.elementAt(i));
					performOperationOnTestCaseTree(req, tcId, operation);
				}

				for (int i=0; (m.mModules != null) && (i < m.mModules.size()); i++) 
				{
					int modId = Integer.parseInt((String)m.mModules.elementAt(i));
					performOperationOnModuleTree(req, modId, operation);
				}

				if (operation == TestCaseManager.CHANGE_DATES) 
				{
					Date d = (Date)req.mCurrent.get("TS_NEW_DATE");
					m.mCreateDate = d;
					
					try
					{
						addModule(m);
						storeObject(m);
					}
					catch (Exception ex)
					{
						com.other.ExceptionHandler.handleException(ex);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Only modules listed in mModules are walked; each one updates its own subtree before the
	 * project date is changed.
	 */
	public void performOperationOnProjectTree(Request req, int id, int operation) 
	{
		try
		{
			Project p = getProject(id);
			if (p != null)
			{
				for (int i=0; (p.mModules != null) && (i < p.mModules.size()); i++) 
				{
					int modId = Integer.parseInt((String)p.mModules.elementAt(i));
					performOperationOnModuleTree(req, modId, operation);
				}

				if (operation == TestCaseManager.CHANGE_DATES) 
				{
					Date d = (Date)req.mCurrent.get("TS_NEW_DATE");
					p.mCreateDate = d;
					
					try
					{
						addProject(p);
						storeObject(p);
					}
					catch (Exception ex)
					{
						com.other.ExceptionHandler.handleException(ex);
					}
				}
			}
		}
		catch (Exception ex)
		{
			com.other.ExceptionHandler.handleException(ex);
		}
	}

	public void storeCustomField(CustomField cf) throws SelroriaDataAccessException
	{
		mCustomFieldStorageHelper.storeObject(cf);
	}
	
	public void deleteCustomField(long id) throws com.other.SelroriaDataAccessException, Exception
	{
		mCustomFieldStorageHelper.archiveObject(id);
	}

	/**
	 * In database mode the next id comes from the object helper for IDCOUNT and from the
	 * custom-field helper otherwise. Any error is rethrown as an IOException that keeps the
	 * message and stack trace. Without EnableDB the BugManager counter named by countFile is used;
	 * mTempEnableDb is not consulted here.
	 */
	public long getGenericId(String countFile) throws java.io.IOException
	{
		Properties props = com.other.ContextManager.getGlobalProperties(0);
		if (props != null && props.getProperty("EnableDB") != null)
		{

			try
			{
				if (IDCOUNT.equals(countFile))
				{
					return (mObjectStorageHelper.getNextId());
				}
				else
				{
					return (mCustomFieldStorageHelper.getNextId());
				}	
			}

			catch (Exception ex)
			{
				java.io.IOException ioEx = new java.io.IOException(ex.getMessage());
				ioEx.setStackTrace(ex.getStackTrace());
				throw ioEx;
			}
		}
		else
		{
			com.other.BugManager bm = com.other.ContextManager.getBugManager(mContextId);
			return (bm.getGenericId(countFile));
		}
	}

	//AttachmentManager Interface methods
	public int getContextId()
	{
		return (mContextId);	
	}

	public String getAttachmentCountFile()
	{
		return (ATTCOUNT);
	}

	public String getAttachmentVersionCountFile()
	{
		return (ATTVERCOUNT);
	}

	public String getAttachmentFolderCountFile()
	{
		return (ATTFOLCOUNT);
	}

	public String getAttachmentExtension()
	{
		return (".tsa");	
	}
	
	public String getAttachmentPrefix()
	{
		return ("tsA");	
	}
	
	/**
	 * Attachments are kept in the context's bug directory.
	 */
	public String getAttachmentDirectory()
	{
		return (com.other.ContextManager.getBugDir(mContextId));
	}
	
	public String getAttachmentVersionDirectory(AttachmentDescriptor ad)
	{
		return (mAttachmentVersionDir + "/" + ad.mAttachmentFilename);
	}
	
	public String getAttachmentFolderDirectory()
	{
		return (mAttachmentFolderDir);
	}
	
	public String getAttachmentFolderPrefix()
	{
		return ("F");
	}

	public String getAttachmentFolderExtension()
	{
		return (".fol");
	}

	/**
	 * For id 12 with the default directory this gives "./Attachment/F12.fol".
	 */
	public String getAttachmentFolderFile(long id)
	{
		return (mAttachmentFolderDir + "/" + getAttachmentFolderPrefix() + id + getAttachmentFolderExtension());
	}

	public String getViewAttachmentPage()
	{
		return ("selroria.fts.TestSpecViewAttachment");	
	}

	public String getEditAttachmentPage()
	{
		return ("selroria.fts.TestSpecEditAttachment");	
	}

	public IAttachmentStorageHelper getAttachmentStorageHelper()
	{
		return(mAttachmentStorageHelper);
	}

	/**
	 * Groups the descriptor by its owner id (mBugId) and indexes it by filename. A repeated
	 * filename replaces the filename entry, but the owner's vector keeps both descriptors.
	 */
	public void addAttachment(AttachmentDescriptor ad)
	{
		Long i = new Long(ad.mBugId);
		java.util.Vector v = (java.util.Vector)mAttachmentTable.get(i);

		if (v == null)
		{
			v = new java.util.Vector();
			mAttachmentTable.put(i, v);
		}

		v.addElement(ad);
		mAttachmentFileTable.put(ad.mAttachmentFilename, ad);
	}
	
	/**
	 * The version is appended to the attachment's vector and added to its per-attachment filename
	 * table; both are created on first use.
	 */
	public void addAttachmentVersion(AttachmentDescriptor ad_version)
	{
		Long i = new Long(ad_version.mAttachmentId);
		java.util.Vector v = (java.util.Vector)mAttachmentVersionTable.get(i);

		if (v == null)
		{
			v = new java.util.Vector();
			mAttachmentVersionTable.put(i, v);
		}

		v.addElement(ad_version);
		Hashtable h = (Hashtable)mAttachmentVersionFileTable.get(i);

		if (h == null)
		{
			h = new Hashtable();
			mAttachmentVersionFileTable.put(i, h);
		}

		h.put(ad_version.mAttachmentFilename, ad_version);
		mAttachmentVersionFileTable.put(i, h);
	}
	
	public synchronized void storeAttachment(AttachmentDescriptor ad, Object contents) throws java.io.IOException, SelroriaDataAccessException
	{
		mAttachmentStorageHelper.storeAttachment(ad, contents);
	}

	public synchronized void storeAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version, Object contents) throws java.io.IOException, SelroriaDataAccessException
	{
		mAttachmentStorageHelper.storeAttachmentVersion(ad, ad_version, contents);
	}

	public synchronized void storeAttachmentFolder(AttachmentFolder folder) throws java.io.IOException, SelroriaDataAccessException
	{
		mAttachmentStorageHelper.storeAttachmentFolder(folder);
	}

	public synchronized void swapAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version, Object contents) throws java.io.IOException, SelroriaDataAccessException
	{
		mAttachmentStorageHelper.swapAttachmentVersion(ad, ad_version, contents);
	}
	
	public synchronized void updateAttachment(AttachmentDescriptor ad) throws java.io.IOException, SelroriaDataAccessException
	{
		mAttachmentStorageHelper.updateAttachment(ad);
	}
	
	/**
	 * The helper runs first, so if it throws, the in-memory tables are left unchanged; on success
	 * the descriptor leaves both the owner vector and the filename index.
	 */
	public synchronized void archiveAttachment(AttachmentDescriptor ad) throws java.io.IOException, SelroriaDataAccessException
	{
		mAttachmentStorageHelper.archiveAttachment(ad);

		java.lang.Long bugId = new java.lang.Long(ad.mBugId);
		java.util.Vector v = (java.util.Vector)mAttachmentTable.get(bugId);

		if (v != null)
		{
			v.removeElement(ad);
		}

		mAttachmentFileTable.remove(ad.mAttachmentFilename);
	}

	public synchronized void deleteAttachment(AttachmentDescriptor ad) throws java.io.IOException, SelroriaDataAccessException
	{
		mAttachmentStorageHelper.deleteAttachment(ad);

		java.lang.Long bugId = new java.lang.Long(ad.mBugId);
		java.util.Vector v = (java.util.Vector)mAttachmentTable.get(bugId);

		if (v != null)
		{
			v.removeElement(ad);
		}

		mAttachmentFileTable.remove(ad.mAttachmentFilename);
	}
	
	public synchronized void deleteAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws java.io.IOException, SelroriaDataAccessException
	{
		mAttachmentStorageHelper.deleteAttachmentVersion(ad, ad_version);
	}
	
	public synchronized void deleteAttachmentFolder(AttachmentFolder folder) throws java.io.IOException, SelroriaDataAccessException
	{
		mAttachmentStorageHelper.deleteAttachmentFolder(folder);
	}
	
	/**
	 * Returns the live filename table, not a copy, so changes made by callers affect this manager.
	 */
	public Hashtable getAttachmentList()
	{
		return (mAttachmentFileTable);	
	}

	/**
	 * Attachments without versions get a new empty table, which is not stored.
	 */
	public Hashtable getAttachmentVersionList(AttachmentDescriptor ad)
	{
		Long i = new Long(ad.mAttachmentId);
		Hashtable list = (Hashtable)mAttachmentVersionFileTable.get(i);

		if (list == null)
		{ 
			return (new Hashtable()); 
		}
	
		return (list);
	}

	/**
	 * Returns the folder from the folderList cache or loads it, then climbs its ancestors. Each
	 * missing ancestor is loaded, cached and linked above the previous one, stopping at a cached
	 * ancestor, an id of zero or less, or a lookup that returns folderDefault. A folder that loads
	 * as folderDefault is returned without being cached.
	 */
	public AttachmentFolder addAttachmentFolder(long fId, Hashtable folderList, AttachmentFolder folder, AttachmentFolder folderDefault) throws java.io.IOException, SelroriaDataAccessException
	{
		Long folderId = new Long(fId);
		if (folderList.containsKey(folderId))
		{ 
			folder = (AttachmentFolder)folderList.get(folderId); 
		}
		else
		{ 
			folder = getAttachmentFolder(fId, null, folderDefault);
			if (folder != folderDefault)
			{
				folderList.put(new Long(fId), folder);
				AttachmentFolder folderChild = folder;
				AttachmentFolder folderParent = folderDefault;
				Long parent_id = new Long(folder.mParentFolderId);
				while (parent_id != null && parent_id > 0)
				{
					if (folderList.containsKey(parent_id))
					{
						folderParent = (AttachmentFolder)folderList.get(parent_id);
						parent_id = null;
					}
					else
					{
						folderParent = getAttachmentFolder(parent_id, null, folderDefault);
						if (folderParent != folderDefault)
						{
							folderParent.addFolder(folderChild);
							folderChild = folderParent;
							folderList.put(parent_id, folderParent);
							parent_id = new Long(folderParent.mParentFolderId);
						}
						else
						{
							parent_id = null;
						}
					}
				}
				// Equal only when the last ancestor loaded had no further parent; for example,
				// with folder 9 under folder 4 under id 0, 4 gets 9 and the root gets 4.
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
		return (folder);
	}

	/**
	 * Builds a folder tree rooted at a new folder for id: attachments with a folder id above zero
	 * go into their folder, others into the root. The cache of folders and the root are then
	 * passed to the storage helper.
	 */
	public AttachmentFolder getAttachmentFolderRoot(long id, Vector attachments) throws java.io.IOException, SelroriaDataAccessException
	{
		AttachmentFolder folder;
		AttachmentDescriptor ad;
		Hashtable folderList = new Hashtable();
		AttachmentFolder folderDefault = new AttachmentFolder(id);
		folderDefault.mContextId = mContextId;
		
		for (int i=0; attachments != null && i<attachments.size(); i++)
		{ 
			ad = (AttachmentDescriptor)attachments.get(i); 
			folder = folderDefault;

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
		return (folderDefault);
	}

	/**
	 * With a root, the tree is searched recursively and folderDefault means not found; without
	 * one, the storage helper resolves the id.
	 */
	public AttachmentFolder getAttachmentFolder(long folderId, AttachmentFolder folderRoot, AttachmentFolder folderDefault) throws java.io.IOException, SelroriaDataAccessException
	{
		if (folderRoot != null)
		{
			AttachmentFolder folder = folderDefault;
			if (folderId == folderRoot.mFolderId)
			{ 
				folder = folderRoot; 
			}
			else if (folderRoot.mFolderList != null)
			{
				for (int i=0; folder == folderDefault && i < folderRoot.mFolderList.size(); i++)
				{ 
					if (getAttachmentFolder(folderId, (AttachmentFolder)folderRoot.mFolderList.get(i), folderDefault) != folderDefault)
					{ 
						folder = (AttachmentFolder)folderRoot.mFolderList.get(i); 
					} 
				}
			}
			return (folder);
		}
		else { return (mAttachmentStorageHelper.getAttachmentFolder(folderId, folderDefault)); }
	}

	/**
	 * Replaces only the owner and filename tables; version tables are kept.
	 */
	public void resetAttachmentList()
	{
		mAttachmentTable = new Hashtable();
		mAttachmentFileTable = new Hashtable();
	}
	
	/**
	 * Returns null when the object has no attachments.
	 */
	public Vector getAttachments(long id)
	{
		return ((Vector)mAttachmentTable.get(new Long(id)));
	}

	public AttachmentDescriptor getAttachment(String filename)
	{
		return ((AttachmentDescriptor)mAttachmentFileTable.get(filename));
	}
	
	public synchronized String getAttachmentContent(AttachmentDescriptor ad) throws java.io.IOException, SelroriaDataAccessException
	{
		return mAttachmentStorageHelper.getContent(ad);
	}
	
	public synchronized String getAttachmentVersionContent(AttachmentDescriptor ad, AttachmentDescriptor adVersion) throws java.io.IOException, SelroriaDataAccessException
	{
		return mAttachmentStorageHelper.getVersionContent(ad, adVersion);
	}

	public synchronized java.io.InputStream getAttachmentContentAsStream(AttachmentDescriptor ad) throws java.io.IOException, SelroriaDataAccessException
	{
		return mAttachmentStorageHelper.getContentAsStream(ad);
	}

	public synchronized java.io.InputStream getAttachmentVersionContentAsStream(AttachmentDescriptor ad, AttachmentDescriptor adVersion) throws java.io.IOException, SelroriaDataAccessException
	{
		return mAttachmentStorageHelper.getVersionContentAsStream(ad, adVersion);
	}
	//end Attachment Manager methods

	public String getDataAccessError()
	{
		com.other.BugManager bm = com.other.ContextManager.getBugManager(mContextId);
		return bm.getDataAccessError();	
	}

	/**
	 * Bug ids from all results for the test case, in newest-result order; an id linked to several
	 * results appears several times.
	 */
	public Vector getBugsForTestCase(int tcid)
	{
		Vector bugIds = new Vector();
		Vector otherTestResults = getTestResultsForTestCase(tcid);

		for (int c = 0; c < otherTestResults.size(); c++)
		{
			TestResult othertr = (TestResult)otherTestResults.elementAt(c);
			if (othertr.mBugIds != null && othertr.mBugIds.size() > 0)
			{
				for (int d = 0; d < othertr.mBugIds.size(); d++)
				{
					bugIds.addElement(othertr.mBugIds.elementAt(d));
				}
			}	
		}
	
		return bugIds;
	}

	/**
	 * Collects the test case's result from every run and inserts it in order, newest creation date
	 * first. Insertion stops at the first result that is not newer, so among equal dates the
	 * result found later is placed first.
	 */
	public Vector getTestResultsForTestCase(int id)
	{
		Vector ret = new Vector();
		Vector testRuns = getTestRuns();
		
		for (int c = 0; c < testRuns.size(); c++)
		{
			TestRun run = (TestRun)testRuns.elementAt(c);	
			TestResult result = run.getTestResult(id);
			if (result != null)
			{
				if (ret.size() == 0)
				{
					ret.addElement(result);
				}
				else
				{
					int d = 0;

					// newest results first
					while ((d < ret.size()) && (((TestResult)ret.elementAt(d)).mCreateDate.after(result.mCreateDate)))
					{
						d++;
					}
					ret.insertElementAt(result, d);
				}
			}
		}

		return ret;
	}

	/**
	 * Parses the testSpecDateFixer property as yyyy/MM/dd; if it is missing or unparseable the
	 * exception is caught and the current time is returned.
	 */
	public Date correctFutureDates()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String newDate = com.other.ContextManager.getGlobalProperties(0).getProperty("testSpecDateFixer");

		try
		{
			return sdf.parse(newDate);
		}
		catch (Exception ex)
		{
			return (new Date());
		}
	}

	/**
	 * Files a loaded object into its table by type; custom fields go through addCustomField.
	 * Projects, modules and test cases with a creation date in the future get a replacement date,
	 * and the last-modified date is reset to match only in that case. Unlike addProject and the
	 * other add methods, this does not set mContextId.
	 */
	public void addObject(Object obj)
	{
        long now = System.currentTimeMillis();
        
		if (obj != null)
		{
			if (obj instanceof Project)
			{
				Project p = (Project)obj;

                //Reset dates that lie in the future
                if (p.mCreateDate.getTime() > now)
                {
                    p.mCreateDate = correctFutureDates();

                    if (p.mLastModifiedDate.getTime() > now)
                    {
                        p.mLastModifiedDate = (Date)p.mCreateDate.clone();
                    }
                }

				mProjectTable.put(new Integer(p.mId), p);
			}
			else if (obj instanceof Module)
			{
				Module m = (Module)obj;

                //Reset dates that lie in the future
                if (m.mCreateDate.getTime() > now)
                {
                    m.mCreateDate = correctFutureDates();

                    if (m.mLastModifiedDate.getTime() > now)
                    {
                        m.mLastModifiedDate = (Date)m.mCreateDate.clone();
                    }
                }

				mModuleTable.put(new Integer(m.mId), m);
			}
			else if (obj instanceof TestCase)
			{
				TestCase tc = (TestCase)obj;

                //Reset dates that lie in the future
                if (tc.mCreateDate.getTime() > now)
                {
                    tc.mCreateDate = correctFutureDates();

                    if (tc.mLastModifiedDate.getTime() > now)
                    {
                        tc.mLastModifiedDate = (Date)tc.mCreateDate.clone();
                    }
                }

				mTestCaseTable.put(new Integer(tc.mId), tc);
			}
			else if (obj instanceof TestRun)
			{
				TestRun tr = (TestRun)obj;
				mTestRunTable.put(new Integer(tr.mId), tr);
			}
			else if (obj instanceof CustomField)
			{
				addCustomField((CustomField)obj);
			}
		}
	}

	/**
	 * Names of the config files that init loads through the context's ConfigInfo.
	 */
	public Vector getConfigFiles()
	{
		Vector defConfigs = new Vector();
		defConfigs.addElement(RESULT);
		defConfigs.addElement(CUSTOMFIELD);
		return (defConfigs); 
	}

	// Re-initialise with database storage temporarily forced on or off.
	public void enableDB()
	{
		// The flag is cleared after init, so later init calls follow the property again, while the
		// helpers chosen here stay in place.
		mTempEnableDb = Boolean.TRUE;
		init();
		mTempEnableDb = null;
	}

	public void disableDB()
	{
		mTempEnableDb = Boolean.FALSE;
		init();
		mTempEnableDb = null;
	}

	/**
	 * Clears every table before helpers are chosen. setObjectManager is called on each helper
	 * before its init, and a failure in any helper init is reported while config loading still
	 * goes ahead.
	 */
	public void init()
	{
		reset();
		BugManager bm = ContextManager.getBugManager(mContextId);
		Properties props = com.other.ContextManager.getGlobalProperties(0);
		if (props != null && props.getProperty("EnableDB") != null && mTempEnableDb == null || (mTempEnableDb != null && mTempEnableDb.equals(Boolean.TRUE))) 
		{
			mObjectStorageHelper = (IObjectStorageHelper)getDatabaseHelper(bm, OBJ_SYS_ID);
			mCustomFieldStorageHelper = (IObjectStorageHelper)getDatabaseHelper(bm, CF_SYS_ID);
		}
		else 
		{
			mObjectStorageHelper = com.other.ObjectFileHelper.getInstance(bm, OBJ_SYS_ID);
			mCustomFieldStorageHelper = com.other.ObjectFileHelper.getInstance(bm, CF_SYS_ID);
		}

		mObjectStorageHelper.setObjectManager(this);
		mCustomFieldStorageHelper.setObjectManager(this);
		mAttachmentStorageHelper = (IAttachmentStorageHelper)getGenericStorageHelper("selroria.db.TestSpecAttachmentDatabaseHelper", "selroria.fts.TestSpecAttachmentFileHelper");

		try
		{
			mObjectStorageHelper.init();
			mCustomFieldStorageHelper.init();
			mAttachmentStorageHelper.init();
		}
		catch (Exception ex)
		{
			com.other.ExceptionHandler.handleException(ex);
		}
	
		Vector defConfigs = getConfigFiles(); 
		com.other.ConfigInfo ci = com.other.ContextManager.getConfigInfo(mContextId);
		for (java.util.Enumeration e = defConfigs.elements(); e.hasMoreElements();)
		{
			String name = (String)e.nextElement();
			ci.loadOneConfigFile(name);
		}
	}
	
	public void reset() 
	{
		reset(-1);
	}

	/**
	 * -1 clears everything; OBJ_SYS_ID clears the four object tables and CF_SYS_ID the
	 * custom-field tables. The owner and filename attachment tables are cleared on every call.
	 */
	public void reset(int systemId) 
	{
		if (systemId == OBJ_SYS_ID || systemId == -1)
		{
			mProjectTable = new DropdownHashtable();
			mModuleTable = new Hashtable();
			mTestCaseTable = new Hashtable();
			mTestRunTable = new Hashtable();
		}
		if (systemId == CF_SYS_ID || systemId == -1)
		{
			mCustomFieldTable = new Hashtable();
			mCustomFieldIdTable = new Hashtable();
		}
		mAttachmentTable = new Hashtable();
		mAttachmentFileTable = new Hashtable();
	}

	/**
	 * ids holds test-case ids as strings. Matching results are first replaced by a shared sentinel
	 * Integer(-1) so indexes do not shift during the scan; removeAll then drops every sentinel in
	 * one pass, and only runs that changed get their lookup rebuilt and are stored.
	 */
	public void deleteTestCaseResults(Vector ids)
	{
		Vector runs = getTestRuns();
		Integer toDel = new Integer(-1);
		Vector toDelList = new Vector();
		toDelList.addElement(toDel);

		for (int i=0; i<runs.size(); i++)
		{
			TestRun tr = (TestRun)runs.elementAt(i);
			boolean found = false;

			for (int c = 0; c < tr.mTestResults.size(); c++)
			{
				TestResult result = (TestResult)tr.mTestResults.elementAt(c);
				if (ids.contains(result.mTestCaseId+""))
				{ 
					tr.mTestResults.setElementAt(toDel, c);
					found = true;
				}
			}

			if (found)
			{
				tr.mTestResults.removeAll(toDelList);
				tr.generateLookup();

				try
				{
					mObjectStorageHelper.storeObject(tr);
				}
				catch (Exception ex)
				{
					com.other.ExceptionHandler.handleException(ex);
				}
			}
		}
	}

	public static void fullReset()
	{
		mInstanceTable = new Hashtable();
	}

	public static TestCaseManager getInstance(Request req)
	{
		return (getInstance(com.other.ContextManager.getContextId(null, req)));
	}

	/**
	 * The new manager is put in the table before init runs, so an init failure still leaves it
	 * registered for its context id.
	 */
	public static TestCaseManager getInstance(int contextId)
	{
		Integer i = new Integer(contextId);
		if (mInstanceTable.get(i) == null)
		{
			TestCaseManager instance = new TestCaseManager(contextId);
			mInstanceTable.put(i, instance);
			try
			{
				instance.init();
			}
			catch (Exception ex)
			{
				com.other.ExceptionHandler.handleException(ex);
			}
		}

		return (TestCaseManager)mInstanceTable.get(i);
	}

	/**
	 * Snapshot of the table's values in Hashtable order; adding to the returned Vector does not
	 * change the table.
	 */
	public Vector getProjects()
	{
		Vector ret = new Vector();

		Enumeration e = mProjectTable.elements();

		while (e.hasMoreElements())
		{
			ret.addElement(e.nextElement());
		}

		return ret;
	}
	
	/**
	 * Keyed by project name, so projects sharing a name collapse to one entry.
	 */
	public Hashtable getProjectHash()
	{
		Hashtable ret = new Hashtable();

		Enumeration e = mProjectTable.elements();

		while (e.hasMoreElements())
		{
            Project p = (Project)e.nextElement();
			ret.put(p.mProjectName, p);
		}

		return ret;
	}

	/**
	 * OBJ_SYS_ID returns projects, modules, test cases and test runs; CF_SYS_ID returns custom
	 * fields from the id table; any other id returns null.
	 */
	public Vector getObjects(int systemId)
	{
		Vector ret = null;
		if (systemId == OBJ_SYS_ID) 
		{
			ret = getProjects();

			Enumeration e = mModuleTable.elements();

			while (e.hasMoreElements())
			{
				ret.addElement(e.nextElement());
			}

			e = mTestCaseTable.elements();

			while (e.hasMoreElements())
			{
				ret.addElement(e.nextElement());
			}

			e = mTestRunTable.elements();

			while (e.hasMoreElements())
			{
				ret.addElement(e.nextElement());
			}
		}
		
		if (systemId == CF_SYS_ID)
		{
			ret = new Vector();
			
			Enumeration e = mCustomFieldIdTable.elements();

			while (e.hasMoreElements())
			{
				ret.addElement(e.nextElement());
			}

		}
		return ret;
	}

	public Vector getTestRuns()
	{
		Vector ret = new Vector();
	
		Enumeration e = mTestRunTable.elements();

		while (e.hasMoreElements())
		{
			ret.addElement(e.nextElement());
		}

		return ret;
	}

	public void addProject(Project project)
	{
		project.mContextId = mContextId;
		mProjectTable.put(new Integer(project.mId), project);
	}

	public void removeModule(int id)
	{
		mModuleTable.remove(new Integer(id));	
	}

	public void removeProject(int id)
	{
		mProjectTable.remove(new Integer(id));
	}

	public Project getProject(int id)
	{
		return ((Project)mProjectTable.get(new Integer(id)));	
	}

	public void addTestCase(TestCase tc)
	{
		tc.mContextId = mContextId;
		mTestCaseTable.put(new Integer(tc.mId), tc);
	}
	
	public void addModule(Module mod)
	{
		mod.mContextId = mContextId;
		mModuleTable.put(new Integer(mod.mId), mod);
	}

	public Module getModule(int id)
	{
		return ((Module)mModuleTable.get(new Integer(id)));	
	}

	/**
	 * Ids are numeric strings; ids with no test case are skipped, and an id that is not a number
	 * throws NumberFormatException.
	 */
	public Vector getTestCases(Vector idList)
	{
		Vector ret = new Vector();

		if (idList == null || idList.size() == 0)
		{
			return ret;
		}
		for (int c = 0; c < idList.size(); c++)
		{
			String str = (String)idList.elementAt(c);
			int i = Integer.parseInt(str);

			TestCase tc = getTestCase(i);
			if (tc != null)
			{
				ret.addElement(tc);	
			}
		}

		return ret;
	}

	public Vector getModules(Vector idList)
	{
		Vector ret = new Vector();

		if (idList == null || idList.size() == 0)
		{
			return ret;
		}
		for (int c = 0; c < idList.size(); c++)
		{
			String str = (String)idList.elementAt(c);
			int i = Integer.parseInt(str);

			Module tp = getModule(i);
			if (tp != null)
			{
				ret.addElement(tp);	
			}
		}

		return ret;
	}

	public TestCase getTestCase(int id)
	{
		return ((TestCase)mTestCaseTable.get(new Integer(id)));	
	}

	public TestRun getTestRun(int id)
	{
		return ((TestRun)mTestRunTable.get(new Integer(id)));	
	}

	public void addTestRun(TestRun tr)
	{
		tr.mContextId = mContextId;
		mTestRunTable.put(new Integer(tr.mId), tr);
	}

	public void removeTestRun(int id)
	{
		mTestRunTable.remove(new Integer(id));	
	}

	public void removeTestCase(int id)
	{
		mTestCaseTable.remove(new Integer(id));
	}

	/**
	 * The field is registered under both its name and its Integer id, so both getCustomField
	 * overloads can find it.
	 */
	public void addCustomField(CustomField cf)
	{
		cf.mContextId = mContextId;
		mCustomFieldTable.put(cf.mName, cf);
		mCustomFieldIdTable.put(new Integer(cf.mId), cf);
	}

	public Hashtable getCustomFields()
	{
		return (mCustomFieldTable);
	}

	public CustomField getCustomField(String name)
	{
		return ((CustomField)mCustomFieldTable.get(name));
	}

	public CustomField getCustomField(int i)
	{
		return ((CustomField)mCustomFieldIdTable.get(new Integer(i)));
	}

	public void removeCustomField(String name)
	{
		mCustomFieldTable.remove(name);
	}

	// Testing only.

	public static void main(String[] argv)
	{
		try
		{
			TestCaseManager tcm = TestCaseManager.getInstance(0);
			Project proj = new Project();
			proj.mId = 1;
			proj.mProjectName = "Hello World";

			tcm.mObjectStorageHelper.storeObject(proj);
			tcm.mObjectStorageHelper.loadObject(1L);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * True once there are 25 or more test cases and the license has no FTS extra setting.
	 */
	public boolean testCaseLimitHit()
	{
		if (mTestCaseTable.size() >= 25 && com.other.License.getInstance().checkExtraSetting("FTS") == null)
		{
			return true;
		}
		return false;
	}

	// Utility methods.

	public static Object isTestSpecPresent(Request req, Object dummy)
	{
		int contextId = com.other.ContextManager.getContextId(req);
		com.other.Context context = com.other.ContextManager.getInstance().getContext(contextId);
		if (context != null && "ftstemplate.jar".equals(context.mContextTemplate))
		{
			return ("1");
		}
		return(null);
	}

	/**
	 * Emits sorted option tags for the projects the user's groups (long-term "group") can access.
	 * Names are HTML-escaped for both value and text, while the selected test uses the raw name.
	 */
	public static String getProjectDropdown(Request req, Object selectedVector)
	{
		Hashtable h = getInstance(req).getProjectHash();
		if (h != null)
		{
			Vector groupNames = (Vector)req.mLongTerm.get("group");
			Vector groups = Group.getGroupsFromGroupNames(req, groupNames);
			Vector selected = (Vector)selectedVector;
			StringBuffer ret = new StringBuffer("");

			Enumeration e = new SortedEnumeration(h.elements());
			while(e.hasMoreElements())
			{
				Project p = (Project)e.nextElement();

				if (p.groupHasAccess(groups))
				{
					String name = escapeHtml(p.mProjectName);
					ret.append("<option value=\"" + name + "\"");
					if(selected != null && selected.contains(p.mProjectName)) 
					{
						ret.append(" selected");
					}
					ret.append(">" + name + "</option>\n");
				}
			}
			return(ret.toString());
		}
		
		return "";
	}

	/**
	 * null becomes the text "null"; for example a"b becomes a&quot;b.
	 */
	private static String escapeHtml(String value)
	{
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Runs are checked only when enableTestRunProject is set and the run names a project; a
	 * project name with no entry in projectNames is allowed.
	 */
	public boolean canAccessTestRun(Request req, Hashtable projectNames, Vector groups, TestRun tr)
	{
		Properties baseprops = com.other.ContextManager.getGlobalProperties(0);
		if (baseprops.get("enableTestRunProject") != null && tr.mProject != null)
		{
			Project p = (Project)projectNames.get(tr.mProject);
			if (p != null && !p.groupHasAccess(groups))
			{
				return false;
			}
		}
		return true;
	}
		
	public static String getTestSpecType(Request req)
	{
		return (String)getTestSpecType(req, null);
	}

	/**
	 * The type is cached in mLongTerm under TESTSPEC_TYPE; the first call picks ADMIN for admin
	 * sessions and the configured default otherwise, and later calls return the cached value.
	 */
	public static Object getTestSpecType(Request req, Object dummy)
	{
		String type = (String)req.mLongTerm.get("TESTSPEC_TYPE");
		if (type == null)
		{
			if (req.mLongTerm.get("ADMIN") != null)  
			{
				type = "ADMIN";
			}
			else
			{
				type = getTestSpecDefaultType(req);
			}
			req.mLongTerm.put("TESTSPEC_TYPE", type);
		}
		return type;
	}


	/**
	 * An explicit type on the profile wins, then ADMIN for users whose login type is the admin
	 * string; otherwise the default. A null profile gets the default.
	 */
	public static Object getTestSpecTypeForUser(Request req, Object upObject)
	{
		String type = getTestSpecDefaultType(req);
		UserProfile up = (UserProfile)upObject;

		if (up == null)
		{
			return type;
		}

		if (up.mTestSpecType != null) 
		{
			return up.mTestSpecType;
		}

		int contextId = com.other.ContextManager.getContextId(req);
		String newType = Login.getUserType(req, up.mLoginId, contextId);
		if (newType.equals(Login.ADMINSTRING)) 
		{
			return "ADMIN";
		}
		return type;
	}

	public static String getTestSpecDefaultType(Request req)
	{
		return (String)getTestSpecDefaultType(req, null);
	}

	/**
	 * Defaults to READONLY unless testSpecDefaultType is set.
	 */
	public static Object getTestSpecDefaultType(Request req, Object dummy)
	{
		String type = "READONLY";
		Properties props = com.other.ContextManager.getGlobalProperties(req);
		if (props.get("testSpecDefaultType") != null) 
		{
			type = (String)props.get("testSpecDefaultType");
		}
		return type;
	}

	/**
	 * Sets FTSMENU: a blank when test spec is absent or the type is NOACCESS, a populate tag for
	 * ADMIN, and otherwise a link table. The project list and reports links are always included;
	 * new project appears only for NORMAL, and new test run for every type but READONLY.
	 */
	public static Object setupTestSpecMenu(Request req, Object dummy)
	{
		String type = getTestSpecType(req);

		if (isTestSpecPresent(req, null) == null || "NOACCESS".equals(type))
		{
			req.mLongTerm.put("FTSMENU", " ");
		}
		else if ("ADMIN".equals(type))
		{
			req.mLongTerm.put("FTSMENU", "<SUB FTSMENU_POPULATE>");
		}
		else 
		{
			String menu = "<SUB FTSSCRIPT><TABLE class=\"ftsMenuOff rounded-corners\" border=0 cellspacing=0 cellpadding=0><SUB NL><TR>" +
			"<TD> <span class=labelspace> <A class=ftsMenuOff HREF=\"<SUB URLADD>&page=selroria.fts.ProjectList\"><SUB sFTSTestSpec></A> </span>";

			if ("NORMAL".equals(type)) 
			{

				menu += "<SUB NL>     <span class=labelspace><A class=ftsMenuOff HREF=\"<SUB URLADD>&page=selroria.fts.NewProject\"><SUB sFTSNewProject></A></span>";
			}

			if (!"READONLY".equals(type))
			{
				menu += " <SUB NL>      <span class=labelspace> <A class=ftsMenuOff HREF=\"<SUB URLADD>&page=selroria.fts.EditTestRun\"><SUB sFTSNewTestRun></A></span>";
			}

			menu += " <SUB NL>     <span class=labelspace> <A class=ftsMenuOff HREF=\"<SUB URLADD>&page=selroria.fts.SelectReport\"><SUB sFTSReports></A> <SUB NL>   </td> " +
                "<SUB NL><td style=\"text-align:right; white-space: nowrap;\">    <nobr><SUB NL>     <DIV style=\"font-weight: bold; XXfont-size: 80%; XXfont-family: Arial;\"><SUB NL>   <span class=labelspace>  <SUB sFTSBugTrackControl> </span> <SUB NL>     <img src=\"com/other/orange_<SUB FTS_FBTCONTROL>.gif\" name=FBT_TOGGLE hspace=0 vspace=0 onclick=\"toggleFBTcall();\"><SUB NL>     </DIV><SUB NL>   </td></tr><SUB NL>   </table><SUB NL> ";
			req.mLongTerm.put("FTSMENU", menu);
		}

		return null;
	}

	public static boolean checkNoAccess(Request req)
	{
		return checkNoAccess(req, false);
	}

	/**
	 * NOACCESS is always refused. With edit set, READONLY is refused, and TESTER is refused except
	 * on the EditTestRun page. On refusal the request is redirected to the error page and true is
	 * returned.
	 */
	public static boolean checkNoAccess(Request req, boolean edit)
	{
		String type = getTestSpecType(req);

		if ("NOACCESS".equals(type) || (edit && ("READONLY".equals(type) || ("TESTER".equals(type) && !"selroria.fts.EditTestRun".equals(req.mCurrent.get("page") )))))
		{
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return true;
		}
		
		return false;
	}

	/**
	 * Maps an object type constant to its string key; unknown types give an empty string.
	 */
	public static String getStringForObjectType(String type)
	{
		if (PROJECT.equals(type))
		{
			return ("sFTSProject");
		}
		else if (MODULE.equals(type))
		{
			return ("sFTSModule");
		}
		else if (TESTCASE.equals(type))
		{
			return ("sFTSTestCase");
		}
		else if (TESTSTEP.equals(type))
		{
			return ("sFTSTestStep");
		}
		else if (TESTRUN.equals(type))
		{
			return ("sFTSTestRun");
		}
		return ("");
	}

	/**
	 * Each custom-field value is cast to UserField; fields with mDefaultAsRtf are passed as id to
	 * "field<id>" pairs for the generated script array.
	 */
	public void populateRtfDefaultFieldJs(Request req)
	{
		Hashtable fields = getCustomFields();
		Hashtable rtfs = new Hashtable();
		Enumeration e = fields.elements();

		while(e.hasMoreElements())
		{
			UserField uf = (UserField)e.nextElement();
			if (uf.mDefaultAsRtf)
			{
		    	rtfs.put(uf.mId+"", "field" + uf.mId);
			}
		}

		String js = AdminFieldOrder.getRtfDefaultFieldsJs(rtfs, req);
		req.mCurrent.put("rtfDefaultFields", "<script type=\"text/javascript\">var rtfDefaultFields=[" + js + "];</script>");
	}
}
