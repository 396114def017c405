/*
 * Stores user profiles as encoded text rows in the FBT_USER_DEF table, with one cached helper per
 * bug-manager context. initData clears the BugManager's profile list, reads the template through
 * UserFileHelper, then loads each user row for the context through loadUser and adds it back.
 * storeUser writes through genericStore and refreshes the profile in the BugManager, while the
 * delete methods remove one user or all users of the context.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.IUserStorageHelper;
import com.other.UserFileHelper;
import com.other.UserProfile;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class UserDatabaseHelper extends DatabaseHelper implements IUserStorageHelper
{
	private static Hashtable mInstanceTable = new Hashtable();

	public DatabaseAccessMethods mUserTable;

	private UserDatabaseHelper(BugManager bm)
	{
		super(bm);
		String userNames[] = {"CONTEXT_ID", "FBT_USER_ID", "FBT_LOGINID", "FBT_USER_INFO"};
		mUserTable = new DatabaseAccessMethods("FBT_USER_DEF", userNames);
	}

	/**
	 * Keyed by context id alone; unlike the object helper, later calls keep the BugManager passed
	 * on first creation.
	 */
	public static UserDatabaseHelper getInstance(BugManager bm) {
		Integer key = new Integer(bm.mContextId);
		if (mInstanceTable.get(key) == null) {
			UserDatabaseHelper instance = new UserDatabaseHelper(bm);
			mInstanceTable.put(key, instance);
			// initProps runs only when a new context's helper is first created.
			initProps();
		}
		return (UserDatabaseHelper) mInstanceTable.get(key);
	}

	public void setTableConnections(Connection conn) throws Exception
	{
		mUserTable.setConnection(conn);
	}
	public void initData() throws Exception
	{
		mBugManager.resetUserProfileList();

		readDataFromTemplate(UserFileHelper.getInstance(mBugManager));
		// All user ids for the context are loaded, and a failing id is reported and skipped.
		Vector ids = mUserTable.multiSelectSingleColumn("FBT_USER_ID", "CONTEXT_ID", new Integer(mBugManager.mContextId));
		for (int c = 0; c < ids.size(); c++)
		{
			try
			{
				Number obj = (Number) ids.elementAt(c);
				long id = obj.longValue();
				UserProfile up = loadUser(id);
				mBugManager.addUserProfile(up);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}

	public UserProfile loadUser(long id) throws SelroriaDataAccessException
	{
		try
		{
			mUserTable.setConnection(getConnection());
			Object out[] = mUserTable.select("FBT_USER_ID", new Long(id), "CONTEXT_ID", new Integer(mBugManager.mContextId));
			// Users missing from the database are read from the file-based helper instead.
			if (out == null) return UserFileHelper.getInstance(mBugManager).loadUser(id);
			// Column 3 is FBT_USER_INFO in the constructor's field list.
			String info = getNullableString(out[3]);
			UserProfile up = new UserProfile(mBugManager.mContextId);
			java.io.BufferedReader br = new java.io.BufferedReader(new java.io.StringReader(info));
			up.decodeUserInfo(br, id);
			// The id is set after decoding, so the requested id replaces whatever decodeUserInfo
			// left in mUid.
			up.mUid = id;
			return up;

		}
		catch (SQLException sqlException)
		{
			handleSqlException(sqlException);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		// Reached after a reported error, so callers must handle a null profile.
		return null;
	}

	public void setUserId(long id) throws IOException {
		System.out.println("WARNING setUserId: This has not been setup yet.   Not needed as of yet");
	}

	public long getUserIdNoIncrement() throws IOException {
		System.out.println("WARNING getUserIdNoIncrement: This has not been setup yet.   Not needed as of yet");
		return -99;
	}
	public void storeUser(UserProfile up) throws SelroriaDataAccessException
	{
		try
		{
			// genericStore returns the id used for the row, which is written back so a new user
			// keeps its assigned id.
			up.mUid = genericStore("FBT_USER_ID", mUserTable, up.mUid, up.encodeUserInfo(), up.mLoginId, "UCount");

			mBugManager.addUserProfile(up);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			// The message carries the user's id as it was after any id written back by
			// genericStore.
			throw new SelroriaDataAccessException("Store "+up.mUid+": User Data Access Exception");
		}
	}
	public void trashUser(int contextId, long id) throws Exception { }
	public void deleteUser(long id) throws Exception
	{
		genericDelete(mUserTable, "FBT_USER_ID", id);
	}
	public void deleteUserData() throws Exception
	{
		Connection conn = getConnection();
		conn.setAutoCommit(false);
		setTableConnections(conn);
		mUserTable.deleteAllData(mContextId);
		conn.commit();
	}
}
