/*
 * Base for loaders that keep one file per record in a data directory, named prefix, numeric id,
 * then extension. init lists the directory, calls the subclass's doReset, then passes every parsed
 * id to doLoad. Template entries from the context's zip are loaded first, then the directory's
 * files. Reads look in the directory first and fall back to the context's zip reader. Writes go
 * through a temp file that is renamed over the target. Removals either move files to a "trash"
 * subdirectory or delete them, and tell the context in both cases. Counter files hold the next id
 * as decimal text.
 */
package com.other;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;

public abstract class FileHelper {
	protected BugManager mBugManager = null;
	protected String mDir = "";
	protected int mContextId;
	/**
	 * Static, so one flag is shared by every FileHelper in the process; setDataAvailable on any
	 * instance changes it for all.
	 */
	protected static boolean bDataAvailable = true;
	/**
	 * Default used by processFileList when no constructor supplies an extension; with prefix "A",
	 * the name "A42.XXX" yields id 42.
	 */
	protected String mExtension = ".XXX";
	protected String mPrefix = "A";
	

	
	public final static String TEMPFILE = "out.tmp";
	public int mLoadCount = 0;
	
	public final static char NO_CS_PREFIX = 'x';
	public final static char CS_PREFIX = 'c';
	public final static char ALT_CS_PREFIX = ',';
	
	
	FileHelper(String dir, int contextId) {
		mDir = dir;
		mContextId = contextId;
	}

	FileHelper(String dir, int contextId, String extension, String prefix) {
		this(dir, contextId);
		this.mExtension = extension;
		this.mPrefix = prefix;
	}

	/**
	 * Only this constructor and the one chained from it set mBugManager. The counter methods that
	 * read mBugManager.mBugDir depend on it, while instances built from a plain directory leave it
	 * null.
	 */
	public FileHelper(BugManager bm, String extension) {
		this(bm.getBugDirectory(), bm.getContextId() );	
		mBugManager = bm;
		mExtension = extension;
	}
	
	FileHelper(BugManager bm, String extension, String prefix) {
		this(bm, extension);	
		mPrefix = prefix;
	}

	
	
	
	public String getDataAccessError() {
		return "<B>Data Access Error</B><P>";
	}

	
	@SuppressWarnings("javadoc")
	public boolean checkDataConnection() {
		return isDataAvailable();
	}

	@SuppressWarnings("javadoc")
	public boolean isDataAvailable() {
		return bDataAvailable;
	}

	@SuppressWarnings("javadoc")
	public void setDataAvailable(boolean value) {
		bDataAvailable = value;
		if (value)
			System.out.println("Fld Data Access working");
		else
			System.out.println("Fld Data Access NOT working");
	}

	public abstract void doLoad(long id, boolean fromTemplate) 	throws SelroriaDataAccessException, IOException;
	public abstract void doReset();


	/**
	 * The prefix is skipped by its length, not compared, and the id ends at the first occurrence
	 * of the extension. Names not ending in the extension are ignored. A parse error or doLoad
	 * failure is reported with the context and file name and does not stop the remaining files.
	 */
	public void processFileList(String[] fileList, boolean fromTemplate) {
		int offset = mPrefix.length();
		for (int c = 0; c < fileList.length; c++) {

			if (fileList[c].endsWith(mExtension)) {
				try {
					int end = fileList[c].indexOf(mExtension);
					long id = Long.parseLong(fileList[c].substring(offset, end));
					doLoad(id, fromTemplate);
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
					ExceptionHandler.addMessage("Context: " + mContextId + " FileList: " + fileList[c]);
				}
			}
		}
	}
	
	
	
	
	public BufferedReader getBufferedReader(String filename)  throws IOException {
		return getBufferedReader(filename, false, false);
	}
	
	/**
	 * A file in the directory takes precedence over a zip entry of the same name, and the zip is
	 * searched by bare file name only; when neither exists, FileNotFoundException is thrown.
	 */
	public BufferedReader getBufferedReader(String filename, boolean checkCharset, boolean altCharsetPrefix)  throws IOException {
		BufferedReader br = null;
		File f = new File(mDir, filename);
		if (f.exists()) {
			br = BugManager.getProperBufferedReader(new FileInputStream(f), checkCharset, altCharsetPrefix);
		} else {
			Context context = ContextManager.getInstance().getContext(mContextId);
			if( context.mZipReader != null && 
					context.mZipReader.getZipEntry(f.getName()) != null ) {
				br = BugManager.getProperBufferedReader(context.mZipReader.readFile(f.getName()), checkCharset, altCharsetPrefix);
			} else {
				throw new FileNotFoundException("Could not find: " + filename);
			}
		}
		return br;
	}

	/**
	 * Same lookup order as getBufferedReader but returns the raw stream, which the caller must
	 * close.
	 */
	public InputStream getBufferedInputStream(String filename)  throws IOException {
		File f = new File(mDir, filename);
		if (f.exists()) {
			return new FileInputStream(f);
		} else {
			Context context = ContextManager.getInstance().getContext(mContextId);
			if (context.mZipReader != null && 
					context.mZipReader.getZipEntry(f.getName()) != null) {
				return context.mZipReader.readFile(f.getName());
			} else {
				throw new FileNotFoundException("Could not find: " + filename);
			}
		}
	}

	@SuppressWarnings("javadoc")
	public void init() throws IOException {
		File bugDir = new File(mDir);
		String[] fileList = bugDir.list();
		// list returns null when the path is not a readable directory; then nothing is reset or
		// loaded.
		if (fileList == null) {
			System.err.println("FLDFH ERROR: There has been an error initializing FastBugTrack.  " + "The directory \"" + bugDir + "\" is not a directory, or is not readable.  " + "Please check your configuration file and restart.");
			return;
		}
		// Resetting first means both load passes start from empty state. Because directory files
		// are processed after templates, a directory file with the same id is loaded second.
		doReset();
		// template files from the zip are loaded first

		Context context = ContextManager.getInstance().getContext(mContextId);
		if (context.mZipReader != null) {
			String[] templateList = context.getFileList();
			processFileList(templateList, true);
		}
		processFileList(fileList, false);
	}

	@SuppressWarnings("javadoc")
	public void deleteExtensionData() throws Exception {
		File bugDir = new File(mDir);
		String[] fileList = bugDir.list();
		if (fileList == null) {
			throw new Exception(mExtension + " ERROR: mBugDir is unavailable ??");
		}

		for (int c = 0; c < fileList.length; c++) {
			Debug.println("deleteFldData:" + fileList[c]);
			// Matches the extension anywhere in the name, so "A1.XXX.bak" is deleted as well as
			// "A1.XXX".
			if (fileList[c].indexOf(mExtension) >= 0) {
				File f = new File(mDir, fileList[c]);
				if (!f.delete()) {
					System.out.println("Unable to remove : " + fileList[c]);
				}
			}
		}
	}
	
	
	/**
	 * Writes to a temp file and then renames it over the target, so the target is replaced only
	 * after the whole array is written. The temp name carries the writing thread's id, so
	 * concurrent stores in one directory use separate temp files.
	 */
	public void storeFile(String directory, String filename, byte[] byteArray) throws IOException {
		// The thread id in the temp name keeps threads storing into the same directory from
		// writing one temp file.
		String tmpName = FileHelper.TEMPFILE + "." + Thread.currentThread().getId();
		DataOutputStream dos = new DataOutputStream(new FileOutputStream( new File( directory, tmpName ) ) );

		try {
			dos.write(byteArray);
		} catch (IOException ex) {
			// Closes before rethrowing; the target file is left untouched when the write fails.
			dos.close();
			throw ex;
		}

		dos.close();

		File f = new File( directory, tmpName );
		if (f.exists()) {
			File fnew = new File( directory, filename );
			// How renameTo treats an existing target depends on the platform, so the old file is
			// removed first.
			if( fnew.exists() ) {
				fnew.delete();
			}
			f.renameTo(fnew);
		}
		
		
	}
	
	

	
	/**
	 * If the trash directory cannot be created, this falls back to deleteFile, which also notifies
	 * the context. If a same-named file is already in the trash, the move is retried with the
	 * current time in milliseconds appended. If that also fails, only a message is recorded.
	 */
	public void trashFile(int contextId, String filename) throws SelroriaDataAccessException, IOException {
		File f = new File(mDir, filename);
			
			File trash = new File(mDir, "trash");
			if (!trash.exists()) {
				if (!trash.mkdir()) {
					// couldn't create the trash dir, try regular delete:
					ExceptionHandler.addMessage("unable to create " + mDir + "/trash directory for : " + f);
					deleteFile(filename);
					return;
				}
			}
			// check to see if the move to the trash succeeded
			if (f.exists() && !f.renameTo(new File(trash, f.getName()))) {
				// couldn't move the file. maybe it got moved before?
				// try moving and timestamping the name:
				if (!f.renameTo(new File(trash, f.getName() + new Date().getTime()))) {
					// still couldn't move the file. 
					// give up, and report the error
					ExceptionHandler.addMessage("unable to move file to trash : " + f);
				}
			}
		// The context is told of the removal even when the move to trash failed.
		ContextManager.getInstance().getContext(mContextId).deleteFile(filename);
	}


	
		
	/**
	 * A file that does not exist is not an error; the context is still notified.
	 */
	public void deleteFile(String filename) throws SelroriaDataAccessException, IOException {
		File f = new File(mDir, filename);
		// check to see if the file exists before trying to delete it.
		if (f.exists()) {
			if (!f.delete()) {
				ExceptionHandler.addMessage("delete unable to remove: " + f);
			}
		}
		ContextManager.getInstance().getContext(mContextId).deleteFile(filename);
	}
	


	/**
	 * Reads the stored next id and writes it back plus one, e.g. a file holding "7" then holds
	 * "8"; the value read is not returned.
	 */
	public void getGenericId(String countFile) throws IOException {
		long id = getGenericIdNoIncrement(countFile);
		
		setGenericId(countFile, id, mBugManager.mBugDir);
	}
	
	public void setGenericId(String countFile, long id) throws IOException {
		setGenericId(countFile, id, mBugManager.mBugDir);
	}
	
	/**
	 * Stores id + 1, not id: setGenericId(f, 7, dir) writes "8", which the next
	 * getGenericIdNoIncrement returns.
	 */
	public static void setGenericId(String countFile, long id, String directory) throws IOException {
		File f = new File(directory, countFile);
		PrintWriter pw = new PrintWriter(new FileWriter(f));
		pw.print(Long.toString(id + 1));
		pw.close();

	}
	

	public synchronized long getGenericIdNoIncrement(String countFile) throws IOException  {
		return getGenericIdNoIncrement( countFile, mBugManager.mBugDir, mContextId);
	}

	/**
	 * A missing counter file falls back to the zip entry, and otherwise to 1. Zip read errors are
	 * handled here and also yield 1, but an empty or non-numeric file in the directory throws
	 * NumberFormatException to the caller. The static form locks the class, so calls through the
	 * instance method are serialized too.
	 */
	public synchronized static long getGenericIdNoIncrement(String countFile, String dir, int contextId) throws IOException  {
		long ret = 1;
		File f = new File(dir, countFile);
		
		if (f.exists()) {

			BufferedReader br = new BufferedReader(new FileReader(f));
			String line = br.readLine();
			ret = Long.parseLong(line);
			br.close();
		} else {
			try {
				Context context = ContextManager.getInstance().getContext(contextId);
				if( context.mZipReader != null &&
						context.mZipReader.getZipEntry(countFile) != null ) {
					BufferedReader br = new BufferedReader(new InputStreamReader(context.mZipReader.readFile(countFile)));
					String line = br.readLine();
					ret = Long.parseLong(line);
					br.close();
				} 
			} catch( Exception ex ) {
				ExceptionHandler.handleException(ex);
			}
		}
		return ret;
	}

}
