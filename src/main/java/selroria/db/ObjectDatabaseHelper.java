package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.IObjectManager;
import com.other.IObjectStorageHelper;
import com.other.ObjectFileHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the FIT_OBJECT rows of one track and one system type and loads them into the object
 * manager. Each track and system pair has exactly one instance, which is reused across calls.
 */
public class ObjectDatabaseHelper extends DatabaseHelper implements
		IObjectStorageHelper {

	private static Hashtable mInstanceTable = new Hashtable();
	private int mSystemId = -1;
	public IObjectManager mObjectManager = null;
	public DatabaseAccessMethods mObjectTable;

	/**
	 * OBJECT_DATA_COLUMN is the index of OBJECT_DATA within fieldNames, so the two must stay in
	 * sync.
	 */
	private static int OBJECT_DATA_COLUMN = 4;

	private ObjectDatabaseHelper(BugManager bm, int systemId) {
		super(bm);
		mSystemId = systemId;

		/* array of field names */
		String[] fieldNames = { "CONTEXT_ID", "SYSTEM_ID", "FIT_OBJECT_ID",
				"CLASSNAME", "OBJECT_DATA", "FIT_ARCHIVED" };

		/* creates the DatabaseAccessMethods object for the FIT_OBJECT table */
		mObjectTable = new DatabaseAccessMethods("FIT_OBJECT", fieldNames);
	}

	public static ObjectDatabaseHelper getInstance(BugManager bm, int systemType) {
		// The cache key packs the system type and the context id into a single int. For example,
		// type 2 with context 37 gives 20037. Two different pairs share a key once a context id
		// reaches 10000.
		int uid = (10000 * systemType) + bm.mContextId;
		Integer i = new Integer(uid);
		if (mInstanceTable.get(i) == null) {
			ObjectDatabaseHelper ret = new ObjectDatabaseHelper(bm, systemType);
			mInstanceTable.put(i, ret);
			// initProps runs only when a new instance is created, not on later lookups.
			ObjectDatabaseHelper.initProps();
		}
		ObjectDatabaseHelper ret = (ObjectDatabaseHelper) mInstanceTable.get(i);
		// A cached instance always takes the latest BugManager passed in, so later calls see that
		// manager and not the one the instance was built with.
		ret.mBugManager = bm;
		return ret;
	}

	@Override
	public void setTableConnections(Connection conn) throws Exception {
		mObjectTable.setConnection(conn);
	}

	/*
	 * Main purpose: resets the object manager for this system, reads the
	 * object file template, then loads all non-archived objects of the track
	 * from the database into mObjectManager
	 */
	@Override
	public void initData() throws Exception {
		// mObjectManager must be set through setObjectManager before initData runs. Template
		// objects are read in first, and database rows are then added after them.
		mObjectManager.reset(mSystemId);
		readDataFromTemplate(ObjectFileHelper.getInstance(mBugManager,
				mSystemId));
		Connection conn = null;
		try {
			/*
			 * selects the ids of all non-archived objects matching the given
			 * track id and system id
			 */
			conn = getConnection();
			// Archived rows (FIT_ARCHIVED = 1) are skipped. Only the id column is fetched, so each
			// object is read again by loadObject.
			Vector v = mObjectTable.multiSelectSingleColumn(conn,
					"FIT_OBJECT_ID", "CONTEXT_ID", new Integer(
							mBugManager.mContextId), "SYSTEM_ID", new Integer(
							mSystemId), "FIT_ARCHIVED", new Integer(0));
			for (int c = 0; c < v.size(); c++) {
				// If one object fails to load, it is reported and skipped and the rest still load.
				try {
					Number obj = (Number) v.elementAt(c);
					long id = obj.longValue();
					Object object = loadObject(id);
					mObjectManager.addObject(object);
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
			}
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}

	public Object loadObject(long id) throws Exception,
			SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			mObjectTable.setConnection(conn);
			Object[] out = mObjectTable.select(conn, "FIT_OBJECT_ID", new Long(
					id), "CONTEXT_ID", new Integer(mBugManager.mContextId),
					"SYSTEM_ID", new Integer(mSystemId));
			// When no row matches this id, track and system, the object comes from the object file
			// instead.
			if (out == null) {
				/* If it's not in the database, it's fine to read it from File */
				return ObjectFileHelper.getInstance(mBugManager, mSystemId)
						.loadObject(id);
			}
			String info = getNullableString(out[OBJECT_DATA_COLUMN]);
			BufferedReader br = new BufferedReader(new StringReader(info));
			return ObjectFileHelper.loadObject(br, mBugManager.mContextId);
		} catch (SQLException sqlException) {
			handleSqlException(sqlException);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		// Reached only after an exception has been handled, so callers must expect null.
		return null;
	}

	public Vector getObjects() throws Exception, SelroriaDataAccessException {
		return mObjectManager.getObjects(mSystemId);
	}

	public long getMaxId(String countFile) throws Exception,
			SelroriaDataAccessException {
		Connection conn = null;
		try {
			conn = getConnection();
			// Unlike getNextId, this max is not limited by SYSTEM_ID and also uses the countFile
			// argument.
			return mObjectTable.selectMax(conn, "FIT_OBJECT_ID", new Integer(
					mContextId), countFile);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}

	/**
	 * Returns the correct FIT_OBJECT_ID value for use as the "mId" for the
	 * next new object in the database.
	 * 
	 * @return the current max FIT_OBJECT_ID for this track and system plus one
	 * */
	public int getNextId() throws Exception, SelroriaDataAccessException {

		/* declares connection object variable to store obj */
		Connection conn = null;
		try {
			/* sets conn to an established database connection */
			conn = getConnection();
			/* gives mObjectTable the same database connection */
			mObjectTable.setConnection(conn);
			/*
			 * gets the current max object id for the given context/track and
			 * system id
			 */
			int idCheck = mObjectTable.selectMax(conn, "FIT_OBJECT_ID",
					new Integer(mContextId), null, "SYSTEM_ID", new Integer(
							mSystemId));
			/* the next id is one past the max id */
			idCheck++;
			/* assigns incremented max object id to return value */
			return idCheck;
		} catch (SQLException sqlEx) {
			handleSqlException(sqlEx);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		// Reached only when handleSqlException returns without throwing.
		throw new Exception("Encountered problem getting next object ID.");
	}

	@Override
	public void storeObject(Object obj) throws SelroriaDataAccessException {
		Connection conn = null;
		try {
			try {
				conn = getConnection();
				conn.setAutoCommit(false);
				setTableConnections(conn);

				int archived = 0;

				Integer contextId = new Integer(mBugManager.mContextId);
				// The object's class must declare a public Integer field named mId. Otherwise
				// getField or the cast fails, and the error is logged and thrown below without
				// storing anything.
				Class cls = obj.getClass();

				/* looks up the object's public mId field */
				Field idField = cls.getField("mId");

				/* reads the object's current id */
				Object id = idField.get(obj);

				/* casts value to an int for proper evaluation */
				int idCheck = ((Integer) id).intValue();

				// A negative mId marks an object that is not stored yet. It gets max id plus one,
				// read on the same transactional connection, and the new id is written back into
				// the object.
				if (idCheck < 0) {

					/*
					 * gets the current max object id for the given context/
					 * track and system id
					 */
					idCheck = mObjectTable.selectMax(conn, "FIT_OBJECT_ID",
							contextId, null, "SYSTEM_ID", new Integer(mSystemId));

					/* the new id is one past the max id */
					idCheck++;

					/* boxes the new id */
					id = new Integer(idCheck);

					/* changes ID to max id + 1 */
					idField.set(obj, id);
				}

				String objectData = ObjectFileHelper.getObjectAsString(obj);

				/* looks up an existing row with this object id */
				Object[] out = mObjectTable.select(conn, "FIT_OBJECT_ID", id);

				// An existing row is removed before the insert, so a store acts as a replace. The
				// new row always has FIT_ARCHIVED set to 0, which also clears any earlier
				// archiving.
				if (out != null) {

					/* deletes field data */
					mObjectTable.deleteFieldData(conn, "FIT_OBJECT_ID", id,
							"CONTEXT_ID", contextId, "SYSTEM_ID", new Long(
									mSystemId));
				}

				// The order of these values must match fieldNames given in the constructor.
				Object[] fieldvalues_in = new Object[mObjectTable
						.getFieldNames().length];

				fieldvalues_in[0] = contextId;
				fieldvalues_in[1] = new Long(mSystemId);
				fieldvalues_in[2] = id;
				fieldvalues_in[3] = cls.getName();
				fieldvalues_in[4] = objectData;
				fieldvalues_in[5] = new Long(0);

				mObjectTable.insert(conn, mDriver, fieldvalues_in);

				// Delete and insert are committed together because auto-commit is off. On an
				// exception nothing is committed here.
				conn.commit();
			} catch (SQLException sqlException) {
				handleSqlException(sqlException);
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
				throw new SelroriaDataAccessException("Store: Object Data Access Exception");
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			throw new SelroriaDataAccessException("Store: Object Data Access Exception");
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}

	public void archiveObject(long id) throws Exception,
			SelroriaDataAccessException {
		Connection conn = null;

		try {

			conn = getConnection();

			mObjectTable.setConnection(conn);
			conn.setAutoCommit(false);

			mObjectTable.update(conn, "FIT_ARCHIVED", new Integer(1),
					"FIT_OBJECT_ID", new Long(id), "CONTEXT_ID", new Integer(
							mBugManager.mContextId), "SYSTEM_ID", new Long(
							mSystemId));

			conn.commit();
		} catch (SQLException sqlException) {
			ExceptionHandler.handleException(sqlException);
			// Only SQL failures are rethrown, as an SelroriaDataAccessException. Other failures are
			// handled and swallowed.
			throw new SelroriaDataAccessException("Archive: Connection Down");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}

	public void deleteObject(long id) throws Exception {
		genericDelete(mObjectTable, "FIT_OBJECT_ID", id);
	}

	public void deleteObjectData() throws Exception {
		Connection conn = null;
		try {
			conn = getConnection();
			conn.setAutoCommit(false);
			setTableConnections(conn);
			// Removes every FIT_OBJECT row of this context, not just those of this system.
			mObjectTable.deleteAllData(conn, mContextId);
			conn.commit();
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}

	public void setObjectManager(IObjectManager manager) {
		mObjectManager = manager;
	}
}
