/*
 * Stores each user's dashboard as a file named by id plus ".dash" in the dashboard subdirectory.
 * It works like the component helper: an id comes from the DashCount counter when needed, and the
 * encoded text is written through AttachmentDescriptor. Loading peeks at the second line to decide
 * the charset handling, then decodes into a new DashboardStruct. doLoad passes each loaded
 * dashboard to DashboardManager, which keys it by login id.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

public class DashboardFileHelper extends FileHelper implements IDashboardStorageHelper {

	public static String DASHCOUNT_FILE = "DashCount";
	private static String EXTENSION = ".dash";
	private static DashboardFileHelper mInstance = null;

	private DashboardFileHelper() {
		super(ContextManager.getBugManager(0),EXTENSION,"");
		mDir+=DashboardManager.DASHBOARD_DIRECTORY;
	}

	/**
	 * The bm argument is ignored; one lazily created instance is shared.
	 */
	public static DashboardFileHelper getInstance(BugManager bm) {
		if (mInstance==null)
			mInstance = new DashboardFileHelper();

		return mInstance;
	}
	/**
	 * loadDashboard either returns a dashboard or throws, so no null check is needed here.
	 */
	public void doLoad(long id, boolean fromTemplate) throws SelroriaDataAccessException, IOException {
		DashboardStruct d = loadDashboard(id);
		DashboardManager.getInstance().addDashboard(d);
	}

	public void doReset() {
		DashboardManager.getInstance().resetDashboards();
	}

	public void storeDashboard(DashboardStruct d) throws SelroriaDataAccessException {
		storeDashboard(d,null);
	}
	/**
	 * A negative mId means the dashboard is unsaved, so it draws a new id first. The bugDir
	 * argument overrides the default directory, and failures are reported and rethrown wrapped.
	 */
	public void storeDashboard(DashboardStruct d,String bugDir) throws SelroriaDataAccessException {
		try {
			if (d.mId<0) {
				d.mId = mBugManager.getGenericId(DASHCOUNT_FILE);
			}
			String dir = mBugManager.getBugDirectory()+DashboardManager.DASHBOARD_DIRECTORY;
			if (bugDir != null)
				dir = bugDir;

			byte[] byteArray = AttachmentDescriptor.getByteArray(d.encodeInfo(),true,'c');
			storeFile(dir,d.mId+EXTENSION,byteArray);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Store "+d.mId+": Dashboard Data Access Exception");
		}

	}

	/**
	 * Only the second line is examined: if it starts with the LOGIN prefix, the file is reread
	 * with charset checking on. A file with fewer than two lines makes secondLine null, and the
	 * resulting exception is wrapped.
	 */
	public DashboardStruct loadDashboard(long id) throws SelroriaDataAccessException {
		try {
			boolean checkCharset = false;
			BufferedReader br =getBufferedReader(id+EXTENSION);
			br.readLine();
			String secondLine = br.readLine();
			br.close();

			if (secondLine.startsWith(DashboardStruct.LOGIN)) {
				checkCharset=true;
			}

			br =getBufferedReader(id+EXTENSION,checkCharset, false);
			DashboardStruct d = new DashboardStruct();
			d.mId = id;
			d.decodeInfo(br);
			br.close();

			return d;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Load "+id+": Dashboard Data Access Exception");
		}
	}

	/**
	 * Clears the ".dash" files and the DashCount counter file.
	 */
	public void deleteDashboardData() throws Exception {
		deleteExtensionData();
		File rf = new File(mBugManager.mBugDir,DASHCOUNT_FILE);
		rf.delete();
	}

	/**
	 * Unlike component deletion, this deletes the file directly instead of trashing it.
	 */
	public void delete(long id) throws Exception {
		this.deleteFile(id+EXTENSION);
	}
}
