package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.IRetStorageHelper;
import com.other.RetFileHelper;
import com.other.ReturnMessage;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the return-message definitions of one track in FBT_RET_DEF, with one cached instance per
 * context id.
 */
public class RetDatabaseHelper extends DatabaseHelper implements
		IRetStorageHelper {
	private static Hashtable mInstanceTable = new Hashtable();
	public DatabaseAccessMethods mRetTable;

	private RetDatabaseHelper(BugManager bm) {
		super(bm);

		/* array of field names */
		String[] retNames = { "CONTEXT_ID", "FBT_RET_ID", "FBT_RET_NAME",
				"FBT_RET_INFO" };

		/* creates the DatabaseAccessMethods object for the FBT_RET_DEF table */
		mRetTable = new DatabaseAccessMethods("FBT_RET_DEF", retNames);
	}

	public static RetDatabaseHelper getInstance(BugManager bm) {
		Integer i = new Integer(bm.mContextId);
		if (mInstanceTable.get(i) == null) {
			RetDatabaseHelper instance = new RetDatabaseHelper(bm);
			mInstanceTable.put(i, instance);
			RetDatabaseHelper.initProps();
		}
		// Unlike the object helper, an existing instance keeps the BugManager it was first created
		// with.
		return (RetDatabaseHelper) mInstanceTable.get(i);
	}

	@Override
	public void setTableConnections(Connection conn) throws Exception {
		mRetTable.setConnection(conn);
	}

	@Override
	public void initData() throws Exception {
		/* resets returnMessageList from BugMgr */
		mBugManager.resetReturnMessageList();

		/* reads data from the ret file (RetFileHelper instances) */
		readDataFromTemplate(RetFileHelper.getInstance(mBugManager));

		Connection conn = null;

		try {
			/* conn connecting to database connection established */
			conn = getConnection();

			/*
			 * v gathers data for multiple rows from passed multiselect method
			 * run against the mRetTable
			 */
			Vector v = mRetTable.multiSelect(conn, "CONTEXT_ID", new Integer(
					mBugManager.mContextId));

			/*
			 * iterates through the rows, loads each return message and adds it
			 * to mBugManager
			 */
			for (int c = 0; c < v.size(); c++) {
				// One bad row is reported and skipped, so the rest of the messages still load.
				try {
					Object[] out = (Object[]) v.get(c);
					// Column 1 is FBT_RET_ID in the order of retNames.
					long id = ((Number) out[1]).longValue();
					ReturnMessage ret = loadRet(id, out);
					mBugManager.addReturnMessage(ret);
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
			}
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}

	public ReturnMessage loadRet(long id) throws SelroriaDataAccessException {
		return loadRet(id, null);
	}

	/**
	 * Passing a row that was already fetched avoids a second select. When out is null, the row is
	 * looked up by id.
	 */
	public ReturnMessage loadRet(long id, Object[] out)
			throws SelroriaDataAccessException {
		Connection conn = null;

		try {
			conn = getConnection();

			if (out == null) {
				/*
				 * sets out to what is returned from the select statement
				 * pertaining to the mRetTable
				 */
				out = mRetTable.select(conn, "FBT_RET_ID", new Long(id),
						"CONTEXT_ID", new Integer(mBugManager.mContextId));
			}

			// When no database row exists, the message is read from the ret file.
			if (out == null) {
				return RetFileHelper.getInstance(mBugManager).loadRet(id);
			}

			/* gets return message info based on id */
			String info = getNullableString(out[3]);

			/* creates new return message obj */
			ReturnMessage ret = new ReturnMessage();

			/* decodes the stored info into the return message */
			BufferedReader br = new BufferedReader(new StringReader(info));
			// FBT_RET_INFO is column 3. getNullableString is used so that a null column can be
			// decoded.
			ret.decodeRetInfo(br);

			/* sets the return message id to the id from db */
			ret.mId = (int) id;

			return ret;
		} catch (SQLException sqlException) {
			handleSqlException(sqlException);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		// Reached only after an exception has been handled.
		return null;
	}

	public void storeRet(ReturnMessage ret) throws SelroriaDataAccessException {
		try {
			// genericStore returns the id that was used, and it is written back so a new message
			// keeps the id it was given.
			ret.mId = (int) genericStore("FBT_RET_ID", mRetTable, ret.mId, ret
					.encodeRetInfo(), ret.mName, "RMCount");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			throw new SelroriaDataAccessException("Store " + ret.mId + ": Ret Data Access Exception");
		}
	}

	public void deleteRetData() throws Exception {
		Connection conn = null;
		try {
			conn = getConnection();
			conn.setAutoCommit(false);
			setTableConnections(conn);
			mRetTable.deleteAllData(conn, mContextId);
			conn.commit();
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}
}
