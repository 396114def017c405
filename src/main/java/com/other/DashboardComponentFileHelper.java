/*
 * Stores dashboard components as one file each, named by id plus ".dc", under the dashboard
 * subdirectory of context 0's bug directory. Storing gives an unsaved component an id from a
 * counter, encodes it to text and writes the converted bytes. Loading first peeks at the header to
 * check the context and pick charset handling. It then creates the class named on the file's first
 * line and lets that object decode the rest. doLoad hands each loaded component to the
 * DashboardManager singleton, and getInstance lazily creates the one shared helper.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

public class DashboardComponentFileHelper extends FileHelper implements IDashboardComponentStorageHelper  {
	public static String DCCOUNT_FILE = "DCCount";
	private static String EXTENSION = ".dc";
	private static DashboardComponentFileHelper mInstance = null;

	/**
	 * The bug manager is always context 0's, and mDir is extended with the dashboard subdirectory
	 * so that files are read from there.
	 */
	private DashboardComponentFileHelper() {
		super(ContextManager.getBugManager(0),EXTENSION,"");
		mDir+=DashboardManager.DASHBOARD_DIRECTORY;
	}

	/**
	 * The bm argument is not used; the first call creates the instance and every later call
	 * returns it.
	 */
	public static DashboardComponentFileHelper getInstance(BugManager bm) {
		if (mInstance==null)
			mInstance = new DashboardComponentFileHelper();

		return mInstance;
	}
	/**
	 * A null result means the component's context was invalid, and such components are not
	 * registered.
	 */
	public void doLoad(long id, boolean fromTemplate) throws SelroriaDataAccessException, IOException {
		DashboardComponent dc = loadComponent(id);
		if (dc != null)
			DashboardManager.getInstance().addDashboardComponent(dc);
	}

	public void doReset() {
		DashboardManager.getInstance().resetDashboardComponents();
	}
	public void storeComponent(DashboardComponent dc) throws SelroriaDataAccessException {
		storeComponent(dc,null);
	}

	/**
	 * A negative mId marks a component that has never been stored, so it takes the next id from
	 * the DCCount counter; id 7 is then written as "7.dc". A non-null bugDir replaces the default
	 * directory. Any failure is reported and rethrown as SelroriaDataAccessException.
	 */
	public void storeComponent(DashboardComponent dc, String bugDir) throws SelroriaDataAccessException {
		try {
			if (dc.mId<0) {
				dc.mId = mBugManager.getGenericId(DCCOUNT_FILE);
			}

			String dir = mBugManager.getBugDirectory()+DashboardManager.DASHBOARD_DIRECTORY;
			if (bugDir != null)
				dir = bugDir;

			byte[] byteArray = AttachmentDescriptor.getByteArray(dc.encodeInfo(),true,'c');
			storeFile(dir,dc.mId+EXTENSION,byteArray);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Store "+dc.mId+": DashboardComponent Data Access Exception");
		}

	}

	/**
	 * Reads exactly four header lines, so a shorter file gives a null line and the resulting
	 * exception is wrapped. The class named on the first line must have a public no-argument
	 * constructor for newInstance to work.
	 */
	public DashboardComponent loadComponent(long id) throws SelroriaDataAccessException {
		try {
			boolean checkCharset = false;
			// peek at the header lines for the context and the charset marker
			BufferedReader br =getBufferedReader(id+EXTENSION);
			int context = -1;
			for (int i=0;i<4;i++) {
				String line = br.readLine();

				if (i==2) {
					if (line.startsWith(DashboardComponent.TITLE)) {
						checkCharset=true;
					}

				}

				if (line.startsWith(DashboardComponent.CONTEXT))
					context = Integer.parseInt(line.substring(DashboardComponent.CONTEXT.length()));
			}
			br.close();

			if (!ContextManager.getInstance().isContextValid(context)) {
				ExceptionHandler.appendMessage("Problem with Dashboard Component: "+id+"\n");
				return null;
			}
			br =getBufferedReader(id+EXTENSION, checkCharset, false);
			String className = br.readLine();
			Class clz = Class.forName(className);
			DashboardComponent dc = (DashboardComponent) clz.newInstance();
			dc.mId = id;
			dc.decodeInfo(br);
			br.close();

			return dc;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Load "+id+": DashboardComponent Data Access Exception");
		}
	}

	/**
	 * Moves the file to the trash for this helper's context rather than deleting it outright.
	 */
	public void delete(long id) throws Exception {
		this.trashFile(mContextId,id+EXTENSION);
	}

	/**
	 * Besides the ".dc" files, removes the DCCount counter file from the bug directory.
	 */
	public void deleteComponentData() throws Exception {
		deleteExtensionData();
		File rf = new File(mBugManager.mBugDir,DCCOUNT_FILE);
		rf.delete();
	}
}
