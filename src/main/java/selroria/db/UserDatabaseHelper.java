/*
 * Keeps one user-storage helper per track context, backed by the FBT_USER_DEF table, whose rows
 * hold the context id, user id, login id and an encoded user info text. initData clears the bug
 * manager's user lists, reads template data through the user file helper, then decodes every row
 * of the context into a UserProfile. Each profile is filed as suspended or active by its login id.
 * loadUser falls back to the file helper when no row exists, storeUser writes through
 * genericStore, and each method opens its own connection and closes it in a finally block.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.IUserStorageHelper;
import com.other.UserFileHelper;
import com.other.UserProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class UserDatabaseHelper extends DatabaseHelper implements
		IUserStorageHelper {
	/**
	 * Cache keyed by the BugManager's context id, so getInstance builds at most one helper per
	 * context.
	 */
	private static Hashtable mInstanceTable = new Hashtable();
	public DatabaseAccessMethods mUserTable;

	private UserDatabaseHelper(BugManager bm) {
		super(bm);
		// Column order matters: loadUser and initData read index 1 as the user id and index 3 as
		// the info text.
		String[] userNames = { "CONTEXT_ID", "FBT_USER_ID", "FBT_LOGINID",
				"FBT_USER_INFO" };
		mUserTable = new DatabaseAccessMethods("FBT_USER_DEF", userNames);
	}

	public static UserDatabaseHelper getInstance(BugManager bm) {
		// Later calls for the same context return the cached helper, which keeps the BugManager it
		// was first built with.
		Integer i = new Integer(bm.mContextId);
		if (mInstanceTable.get(i) == null) {
			UserDatabaseHelper instance = new UserDatabaseHelper(bm);
			mInstanceTable.put(i, instance);
			UserDatabaseHelper.initProps();
		}
		return (UserDatabaseHelper) mInstanceTable.get(i);
	}

	@Override
	public void setTableConnections(Connection conn) throws Exception {
		mUserTable.setConnection(conn);
	}

	/*
	 * Main purpose: resets the user profile lists, reads the user file
	 * template, then loads all users of the track from the database, adding
	 * suspended users to the suspended user profile list and all others to
	 * the user profile list
	 */
	@Override
	public void initData() throws Exception {
		// A user counts as suspended when its login id is a key in this config table.
		Hashtable suHash = ContextManager.getConfigInfo(mContextId).getHashtable(
				ConfigInfo.SUSPENDED_USERS);
		mBugManager.resetUserProfileList();
		readDataFromTemplate(UserFileHelper.getInstance(mBugManager));
		Connection conn = null;

		try {
			conn = getConnection();
			Vector v = mUserTable.multiSelect(conn, "CONTEXT_ID", new Integer(
					mBugManager.mContextId));
			// A failure on one row is logged and skipped, so the remaining users still load.
			for (int c = 0; c < v.size(); c++) {
				try {
					Object[] out = (Object[]) v.get(c);
					long id = ((Number) out[1]).longValue();
					UserProfile up = loadUser(id, out);
					if (suHash.get(up.mLoginId) != null) {
						mBugManager.addSuspendedUserProfile(up);
					} else {
						mBugManager.addUserProfile(up);
					}
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
			}
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}

	public UserProfile loadUser(long id)
			throws SelroriaDataAccessException {
		return loadUser(id, null);
	}

	/**
	 * When initData passes a row it already fetched, no second select is run; a null row means a
	 * lookup by id within this context.
	 */
	public UserProfile loadUser(long id, Object[] out) throws SelroriaDataAccessException {
		Connection conn = null;

		try {
			conn = getConnection();
			if (out == null) {
				out = mUserTable.select(conn, "FBT_USER_ID", new Long(id),
						"CONTEXT_ID", new Integer(mBugManager.mContextId));
			}
			// No database row for this id, so the user is read from the file helper instead.
			if (out == null) {
				return UserFileHelper.getInstance(mBugManager).loadUser(id);
			}
			String info = getNullableString(out[3]);
			UserProfile up = new UserProfile(mBugManager.mContextId);
			BufferedReader br = new BufferedReader(new StringReader(info));
			up.decodeUserInfo(br, id);
			// The profile's uid is set from the id argument after decoding.
			up.mUid = id;
			return up;
		} catch (SQLException sqlException) {
			handleSqlException(sqlException);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		// Reached only after a caught exception that was not rethrown, so callers can get null.
		return null;
	}

	public void setUserId(long id) throws IOException {
		System.out
				.println("WARNING setUserId: This has not been setup yet.   Not needed as of yet");
	}

	public long getUserIdNoIncrement() throws IOException {
		System.out
				.println("WARNING getUserIdNoIncrement: This has not been setup yet.   Not needed as of yet");
		return -99;
	}

	/*
	 * Main purpose: reports a context id mismatch and then calls generic store
	 * function to automate user information storage in database - adds user
	 * profile once complete.
	 */
	public void storeUser(UserProfile up) throws SelroriaDataAccessException {
		try {
			/*
			 * if the user profile's context id does not equal the database
			 * helper's context id
			 */
			if (up.mContextId != mContextId) {
				// A context mismatch is only logged; the store still goes ahead.
				ExceptionHandler.handleException(new Exception("Storing profile for "
						+ up.mLoginId + ":" + up.mContextId + " in track "
						+ mContextId + "???"));
			}

			// genericStore returns the id it used, written back so a new profile keeps its
			// assigned id.
			up.mUid = genericStore("FBT_USER_ID", mUserTable, up.mUid, up
					.encodeUserInfo(), up.mLoginId, "UCount");
			mBugManager.addUserProfile(up);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			throw new SelroriaDataAccessException("Store " + up.mUid + ": User Data Access Exception");
		}
	}

	public void trashUser(int contextId, long id) throws Exception {
	}

	public void deleteUser(long id) throws Exception {
		genericDelete(mUserTable, "FBT_USER_ID", id);
	}

	/**
	 * Removes all rows of this context in one transaction, committed only if deleteAllData returns
	 * normally.
	 */
	public void deleteUserData() throws Exception {
		Connection conn = null;
		try {
			conn = getConnection();
			conn.setAutoCommit(false);
			setTableConnections(conn);
			mUserTable.deleteAllData(conn, mContextId);
			conn.commit();
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
	}
}
