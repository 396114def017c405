/*
 * Reads and writes canned return messages as files named "rm<id>.ret", keeping one helper per
 * context id in a static table. getInstance refreshes the cached helper's BugManager, which the
 * other methods use for the message list, the id counter and the bug directory. doReset and doLoad
 * clear and refill the manager's return-message list through loadRet. storeRet encodes a message
 * and writes it, taking an id from the "RMCount" counter when the message has none.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.util.Hashtable;

public class RetFileHelper extends FileHelper implements IRetStorageHelper {
		
	private static Hashtable mInstanceTable = new Hashtable();

	// Constructor
	private	RetFileHelper(BugManager bm) {
		super(bm, ".ret", "rm");
	}
	
	public static RetFileHelper getInstance(BugManager bm) {
		Integer i = new Integer(bm.mContextId);
		if (mInstanceTable.get(i) == null) {
			RetFileHelper instance = new RetFileHelper(bm);
			mInstanceTable.put(i, instance);
		}
		RetFileHelper ret = (RetFileHelper) mInstanceTable.get(i);
		// Reassigned on each call, so a cached helper works against the BugManager last passed for
		// that context id.
		ret.mBugManager = bm;
		return ret;
	}
	

	public void doReset() {
		mBugManager.resetReturnMessageList();
	}
	
	public void doLoad(long id, boolean fromTemplate) throws SelroriaDataAccessException{
		ReturnMessage rm = loadRet(id);			
		mBugManager.addReturnMessage(rm);
	}
	
	public ReturnMessage loadRet(long id) throws SelroriaDataAccessException {
		try {
			boolean checkCharset = false;
			BufferedReader br = getBufferedReader("rm" + id + mExtension);
			String firstLine = br.readLine();
			br.close();
			// A first line starting with 'c' turns on the charset check for the second read;
			// storeRet passes 'c' to getByteArray when writing.
			if (firstLine.charAt(0) == 'c') {
				checkCharset = true;
			}
			br = getBufferedReader("rm" + id + mExtension, checkCharset, false);
			ReturnMessage rm = new ReturnMessage();
			rm.mFilename = "rm" + id + ".ret";
			rm.decodeRetInfo(br);
			br.close();
			return rm;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException ("Load " + id + ": Ret Data Access Exception");
		}
	}

	public void storeRet(ReturnMessage rm) throws SelroriaDataAccessException{
		storeRet(rm, null);
	}
	
	public void storeRet(ReturnMessage rm, String bugDir) throws SelroriaDataAccessException{
		try{
			// A negative id, the default of a new ReturnMessage, means the message has not been
			// given an id yet.
			if (rm.mId < 0) {
				long mId  = mBugManager.getGenericId("RMCount");
				rm.mId = (int)mId;
			}
			rm.mFilename = "rm" + rm.mId + ".ret";
			String dir = mBugManager.getBugDirectory();
			if (bugDir != null) {
				dir = bugDir;
			}
			byte[] byteArray = AttachmentDescriptor.getByteArray(rm.encodeRetInfo(), true, 'c');
			storeFile(dir, rm.mFilename, byteArray);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Store " + rm.mId + ": Ret Data Access Exception");
		}
	}
	
	public void deleteRetData() throws Exception {
		deleteExtensionData();
		File mf = new File(mBugManager.mBugDir, "RMCount");
		mf.delete();
	}

};
