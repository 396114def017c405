/*
 * Keeps user profiles as one "U<uid>.use" file per user through the FileHelper base, with one
 * helper cached per context id. getInstance returns the cached helper for a BugManager's context
 * and rebinds it to that manager on each call. doLoad reads a profile file, checks it against the
 * context's USERS and SUSPENDED_USERS tables, trashes files for removed logins or for a duplicate
 * login with the lower uid, and registers the surviving profile with the BugManager. The "UCount"
 * file holds the user id counter.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class UserFileHelper extends FileHelper implements IUserStorageHelper {
	
	/**
	 * Keyed by the context id boxed as an Integer, so each context shares one helper.
	 */
	private static Hashtable mInstanceTable = new Hashtable();
	private int mContextId;
	
	//----------------------------------------------------------------------
	//-----------------------Singleton Implementation-----------------------
	//----------------------------------------------------------------------
	
	private UserFileHelper(BugManager bugManager) {
		super(bugManager, ".use");
		mContextId = bugManager.mContextId;
	}
	public static UserFileHelper getInstance(BugManager bugManager) {
		Integer key = new Integer(bugManager.mContextId);
		if (mInstanceTable.get(key) == null)
		{
			UserFileHelper instance = new UserFileHelper(bugManager);
			mInstanceTable.put(key, instance);
		}
		UserFileHelper helper = (UserFileHelper)mInstanceTable.get(key);
		// A later call from another BugManager of the same context replaces the manager used by
		// every holder of this helper.
		helper.mBugManager = bugManager;	//Reset the bug manager; 
		return helper;
	}
	//----------------------------------------------------------------------
	//----------------------------------------------------------------------
	
	
	
	//----------------------------------------------------------------------
	//------------------------Interface: FileHelper-------------------------
	//----------------------------------------------------------------------
	
	@Override
	public void doReset(){
		mBugManager.resetUserProfileList();
	}
	
	@Override
	public void doLoad(long uid, boolean isRemote) throws IOException {
		// Load the user profile.
		UserProfile userProfile = loadUser(uid);
		// Get hash tables of users.
		Hashtable users = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.USERS);
		Hashtable suspendedUsers = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.SUSPENDED_USERS);
		// Add loaded profile to the suspended list.
		boolean isSuspended = false;
		// A suspended login goes on the suspended list even when it is missing from USERS, and
		// being suspended also keeps its file from being trashed below.
		if (suspendedUsers.get(userProfile.mLoginId) != null) {
			mBugManager.addSuspendedUserProfile(userProfile);
			isSuspended = true;
		}
		// If the user profile is not in the user's hash table, it was probably deleted.
		if (users.get(userProfile.mLoginId) == null) {
			try{
				// With an empty USERS table nothing is trashed, so an unloaded configuration
				// cannot wipe every user file.
				if (!isSuspended && users.size() != 0) {
					System.out.println("Track : " + userProfile.mContextId + " Removing Deleted User File : "+userProfile.mUid+" - Name : "+userProfile.mLoginId);
					trashUser(userProfile.mContextId, userProfile.mUid);
				}
			}
			catch (Exception e){
				ExceptionHandler.handleException(e);
			}
			// Profiles not in USERS are never added as active users, whether trashed or only
			// suspended.
			return;
		}
		// The user profile is valid.
		UserProfile curUser = mBugManager.getUserProfile(userProfile.mLoginId);
		// The same file loaded again needs no change.
		if (curUser != null && curUser.mUid == userProfile.mUid)
			return;
		
		// Keep the profile with the higher uid and trash the other one.
		if (curUser != null) {
			UserProfile oldProfile = curUser;
			String extraMessage="";
			// If the current profile has uid 7 and the loaded one uid 5, they swap: U5.use is
			// trashed with "(incorrect order)" and profile 7 is re-added; a loaded uid 9 instead
			// trashes U7.use and adds 9.
			if (curUser.mUid > userProfile.mUid) {
				oldProfile = userProfile;
				userProfile = curUser;
				extraMessage=" (incorrect order)";
			}
			try{
				System.out.println("Track : " + oldProfile.mContextId + " Removing Duplicate User File : "+oldProfile.mUid+" - Name : "+oldProfile.mLoginId+extraMessage);
				trashUser(oldProfile.mContextId, oldProfile.mUid);
			} catch (Exception ex){
				ExceptionHandler.handleException(ex);
			}
		}
		// Either the profile is new or newer than the current version.
		mBugManager.addUserProfile(userProfile);
	}
	
	@Override
	public synchronized void setUserId(long uCount) throws IOException{
		String fname = "UCount";
		// The counter lives in the "UCount" file of the BugManager's bug directory.
		setGenericId(fname, uCount, mBugManager.mBugDir);
	} 
	
	@Override
	public synchronized long getUserIdNoIncrement() throws IOException{
		return getGenericIdNoIncrement("UCount");
	}
	
	
	@Override
	public UserProfile loadUser(long uid) throws SelroriaDataAccessException{
		try{
			// The file is opened twice: the first pass only peeks at the line after the signature,
			// and a line starting with "LoginId:" sets the flag passed when reopening it for
			// decoding.
			boolean encode=false;
			BufferedReader br = getBufferedReader("U"+uid+".use");
			br.readLine(); //Signature
			String tempLine = br.readLine(); //Login id
			br.close();
			if (tempLine.startsWith("LoginId:")){
				encode=true;
			}
			
			br = getBufferedReader("U"+uid+".use",encode,false);
			UserProfile uProfile = new UserProfile(mContextId);
			uProfile.decodeUserInfo(br, (int)uid);
			br.close();
			return uProfile;
		}
		catch (Exception ex){
			ExceptionHandler.handleException(ex);
		}
		// Reached only when reading failed; the original exception goes to ExceptionHandler and
		// this one replaces it for the caller.
		throw new SelroriaDataAccessException("Load "+uid+": User Data Access Exception");
	}
	
	@Override
	public void storeUser(UserProfile user) throws SelroriaDataAccessException{
		storeUser(user, null);
	}
	
	public void storeUser(UserProfile user, String sPath) throws SelroriaDataAccessException{
		try{
			// A negative uid marks a user never stored; it takes the next id from the BugManager,
			// narrowed to int, before the file name is built.
			if (user.mUid < 0)
			{
				long newUid = mBugManager.getUserId();
				user.mUid = (int) newUid;
			}
			
			String fName = "U"+user.mUid+".use";
			
			String fullName = mBugManager.getBugDirectory();
			// A given sPath replaces the bug directory as the target folder.
			if (sPath != null) {
				fullName = sPath;
			}
			
			File file = new File(fullName, fName);
			boolean bEncode=true;
			byte[] array = AttachmentDescriptor.getByteArray(user.encodeUserInfo(),bEncode,'c');
			
			storeFile(fullName, fName, array);
			return;
		}
		catch (Exception ex){
			ExceptionHandler.handleException(ex);
		}
		throw new SelroriaDataAccessException("Store "+user.mUid+": User Data Access Exception");
	}
	
	@Override
	public void trashUser(int contextID, long lUid) throws Exception {
		String theDir = "U" + lUid + ".use";
		trashFile(contextID, theDir);
	}
	
	@Override
	public void deleteUser(long lUid) throws Exception {
		// Unlike trashUser, the context is always this helper's own.
		String theDir = "U" + lUid + ".use";
		trashFile(mContextId, theDir);
	}
	
	@Override
	public void deleteUserData() throws Exception {
		// Delete user data.
		deleteExtensionData();
		// Delete the users index file.
		File file = new File(mBugManager.mBugDir, "UCount");
		// The boolean result is ignored, so a missing counter file raises no error.
		file.delete();
	}
}
