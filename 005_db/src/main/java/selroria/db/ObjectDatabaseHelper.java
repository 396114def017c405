/*
 * Persists arbitrary application objects as serialized text rows in the FIT_OBJECT table, with one
 * cached helper per combination of system type and bug-manager context. initData fills the
 * attached IObjectManager: it resets it, reads the template through ObjectFileHelper, then loads
 * every non-archived row through loadObject. storeObject replaces a row inside one transaction,
 * archiveObject hides a row from later initData runs by flagging it, and the delete methods remove
 * rows. setObjectManager must be called before initData or getObjects, because mObjectManager
 * starts as null.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.IObjectManager;
import com.other.IObjectStorageHelper;
import com.other.ObjectFileHelper;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class ObjectDatabaseHelper extends DatabaseHelper implements IObjectStorageHelper
{
	//##########   Instance Variables        ###############
	private static Hashtable mInstanceTable = new Hashtable();

	private int mSystemId = -1;
	public IObjectManager mObjectManager = null;
	public DatabaseAccessMethods mObjectTable;
	/**
	 * Index 4 matches the position of OBJECT_DATA in the fieldNames array built in the
	 * constructor.
	 */
	private static int OBJECT_DATA_COLUMN = 4;
	//##########   Constructors and Factory Methods ###############
	private ObjectDatabaseHelper(BugManager bm, int systemId)
	{
		super(bm);
		mSystemId = systemId;
		String[] fieldNames = {"CONTEXT_ID", "SYSTEM_ID", "FIT_OBJECT_ID", "CLASSNAME", "OBJECT_DATA", "FIT_ARCHIVED"};
		mObjectTable = new DatabaseAccessMethods("FIT_OBJECT", fieldNames);
	}

	public static ObjectDatabaseHelper getInstance(BugManager bm, int systemType)
	{
		// Packs both values into one key: systemType 3 with context 42 gives 30042.
		int uid = (systemType * 10000) + bm.mContextId;
		Integer key = new Integer(uid);
		if (null == mInstanceTable.get(key))
		{
			ObjectDatabaseHelper ret = new ObjectDatabaseHelper(bm, systemType);
			mInstanceTable.put(key, ret);
		}
		ObjectDatabaseHelper ret = (ObjectDatabaseHelper) mInstanceTable.get(key);
		// The cached helper is reused, but it is rebound to the caller's BugManager on every call.
		ret.mBugManager = bm;
		return ret;
	}

	//##########   Methods          ###############
	public void setTableConnections(Connection conn) throws Exception
	{

		mObjectTable.setConnection(conn);
	}
	public void initData() throws Exception
	{
		mObjectManager.reset(mSystemId);
		readDataFromTemplate(ObjectFileHelper.getInstance(mBugManager, mSystemId));
		// Only rows flagged FIT_ARCHIVED = 0 for this context and system are loaded, so archived
		// objects stay out of the manager.
		Vector ids = mObjectTable.multiSelectSingleColumn("FIT_OBJECT_ID", "CONTEXT_ID", new Integer(mBugManager.mContextId), "SYSTEM_ID", new Integer(mSystemId), "FIT_ARCHIVED", new Integer(0));
		for (int c = 0; c < ids.size(); c++)
		{
			try
			{
				Number obj = (Number) ids.elementAt(c);
				long id = obj.longValue();
				Object object = loadObject(id);
				mObjectManager.addObject(object);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}

	public Object loadObject(long id) throws Exception, SelroriaDataAccessException
	{
		try
		{
			mObjectTable.setConnection(getConnection());
			Object out[] = mObjectTable.select("FIT_OBJECT_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId), "SYSTEM_ID", new Integer(mSystemId));
			// With no database row for the id, the object comes from the file-based helper
			// instead.
			if (out == null)
				return ObjectFileHelper.getInstance(mBugManager, mSystemId).loadObject(id);
			String info = getNullableString(out[OBJECT_DATA_COLUMN]);
			java.io.BufferedReader br = new java.io.BufferedReader(new java.io.StringReader(info));
			Object obj = ObjectFileHelper.loadObject(br, mBugManager.mContextId);
			return obj;
		}
		catch (SQLException sqlException)
		{
			handleSqlException(sqlException);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		return null;
	}

	public Vector getObjects() throws Exception, SelroriaDataAccessException {
		return mObjectManager.getObjects(mSystemId);
	}

	public long getMaxId(String countFile) throws Exception, SelroriaDataAccessException {
		return mObjectTable.selectMax("FIT_OBJECT_ID", new Integer(mContextId), countFile);
	}

	public int getNextId() throws Exception, SelroriaDataAccessException
	{
		try
		{
			mObjectTable.setConnection(getConnection());

			// Next id is the current maximum plus one within this system: a maximum of 17 gives
			// 18.
			int idCheck = mObjectTable.selectMax("FIT_OBJECT_ID", new Integer(mContextId), null, "SYSTEM_ID", new Integer(mSystemId));
			idCheck++;
			return idCheck;
		}
		catch (java.sql.SQLException sqlEx)
		{
			handleSqlException(sqlEx);
		}
		// Reached only if handleSqlException returns instead of throwing.
		throw new Exception("Encountered problem getting next object ID.");
	}
	/**
	 * Errors are reported through ExceptionHandler and then thrown as SelroriaDataAccessException.
	 */
	public void storeObject(Object obj) throws SelroriaDataAccessException
	{
		try
		{
			Connection conn = null;
			try
			{
				conn = getConnection();
				conn.setAutoCommit(false);
				setTableConnections(conn);
				int archived = 0;
				Integer contextId = new Integer(mBugManager.mContextId);

				Class cls = obj.getClass();
				// The object must have a public field mId holding an Integer, or the cast below
				// fails and the store is rolled back.
				Field f = cls.getField("mId");
				Object id = f.get(obj);
				int idCheck = ((Integer) id).intValue();
				// A negative id means a new object: it gets max+1 and the new id is written back
				// into the object itself.
				if(idCheck < 0)
				{
					idCheck = mObjectTable.selectMax("FIT_OBJECT_ID", contextId, null, "SYSTEM_ID", new Integer(mSystemId));
						idCheck++;
						id = new Integer(idCheck);
						f.set(obj,id);
				}
				String objectData = ObjectFileHelper.getObjectAsString(obj);
				Object out[] = mObjectTable.select("FIT_OBJECT_ID", id);
				// Any existing row is deleted and a fresh one inserted, inside the same
				// uncommitted transaction, so together they act as a replace.
				if (out != null)
					mObjectTable.deleteFieldData("FIT_OBJECT_ID", id, "CONTEXT_ID", contextId, "SYSTEM_ID", new Long(mSystemId));
				// Values must follow the order of fieldNames from the constructor, and every
				// stored object starts unarchived.
				Object fieldValues[] = new Object[mObjectTable.getFieldNames().length];
				fieldValues[0] = contextId;
				fieldValues[1] = new Long(mSystemId);
				fieldValues[2] = id;
				fieldValues[3] = cls.getName();
				fieldValues[4] = objectData;
				fieldValues[5] = new Long(archived);
				mObjectTable.insert(mDriver, fieldValues);
				conn.commit();
			}
			catch (SQLException sqlException)
			{
				try { if (conn != null) conn.rollback(); } catch (Exception rollbackEx) { }
				handleSqlException(sqlException);
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
				try { if (conn != null) conn.rollback(); } catch (Exception rollbackEx) { }
				throw new SelroriaDataAccessException("Store: Object Data Access Exception");
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			throw new SelroriaDataAccessException("Store: Object Data Access Exception");
		}
	}
	public void archiveObject(long id) throws Exception, SelroriaDataAccessException
	{
		Connection conn = null;
		try
		{
			mObjectTable.setConnection(getConnection());
			conn = getConnection();
			conn.setAutoCommit(false);
			// Setting FIT_ARCHIVED to 1 keeps the row but excludes it from initData's select.
			mObjectTable.update("FIT_ARCHIVED", new Integer(1), "FIT_OBJECT_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId), "SYSTEM_ID", new Long(mSystemId));
			conn.commit();
		}
		catch (SQLException sqlException)
		{
			ExceptionHandler.handleException(sqlException);
			throw new SelroriaDataAccessException("Archive: Connection Down");
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	public void deleteObject(long id) throws Exception
	{
		genericDelete(mObjectTable, "FIT_OBJECT_ID", id);
	}

	public void deleteObjectData() throws Exception
	{
		Connection conn = getConnection();
		conn.setAutoCommit(false);
		setTableConnections(conn);
		// Removes every object row for this helper's context in one committed transaction.
		mObjectTable.deleteAllData(mContextId);
		conn.commit();
	}
	public void setObjectManager(IObjectManager manager)
	{
		mObjectManager = manager;
	}
}
