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

/**
 * 
 * A FileHelper is meant to keep track of an additional array of information about
 * bugs, and keep it synchronized.  For example, Ages (time in state), file attachment
 * name/time, or a default sort value for a bug.
 */
public abstract class FileHelper {

    protected BugManager mBugManager = null;
    protected String mDir = "";
    protected int mContextId;
    /**
     * Static, so marking data unavailable on any helper affects every helper in every context.
     */
    protected static boolean bDataAvailable = true;
    protected String mExtension = ".XXX";
    protected String mPrefix = "A";

    /** Temporary filename for storing files.  */
    public static final String TEMPFILE = "out.tmp";

    /**
     * A generic counter.
     */
    public int mLoadCount = 0;

    // for reading in attachment file names
    public static final char NO_CS_PREFIX = 'x';
    public static final char CS_PREFIX = 'c';
    public static final char ALT_CS_PREFIX = ',';

    /**
     * mBugManager stays null with these constructors, so getGenericId and the instance
     * setGenericId would fail with a NullPointerException.
     */
    FileHelper(String dir, int contextId) {
        mDir = dir;
        mContextId = contextId;
    }

    FileHelper(String dir, int contextId, String extension, String prefix) {
        this(dir, contextId);
        mExtension = extension;
        mPrefix = prefix;
    }

    public FileHelper(BugManager bm, String extension) {
        this(bm.getBugDirectory(), bm.getContextId());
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

    public boolean checkDataConnection() {
        return (isDataAvailable());
    }

    public boolean isDataAvailable() {
        return (bDataAvailable);
    }

    public void setDataAvailable(boolean value) {
        bDataAvailable = value;
        if (value)
            System.out.println("Fld Data Access working");
        else
            System.out.println("Fld Data Access NOT working");
    }
    
    /**
     * Initialize the specified bug id
     * @param id
     * @param fromTemplate
     * @throws SelroriaDataAccessException
     * @throws IOException 
     */
    public abstract void doLoad(long id, boolean fromTemplate) throws SelroriaDataAccessException, IOException;

    /** clear data in memory */
    public abstract void doReset();

    /**
     * Initialize the FileHelper with bug data from the list of files.
     * @param fileList
     * @param fromTemplate
     */
    public void processFileList(String[] fileList, boolean fromTemplate) {
        // File names are taken as prefix + id + extension, for example "A123.XXX" gives id 123.
        // The prefix is assumed, not checked.
        int offset = mPrefix.length();
        for (int c = 0; c < fileList.length; c++) {
            if (fileList[c].endsWith(mExtension)) {
                try {
                    // indexOf finds the first match, so a name that has the extension earlier in
                    // it gives a bad id; the parse error is reported and the loop carries on.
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
    
    public BufferedReader getBufferedReader(String filename) throws IOException {
        return getBufferedReader(filename, false, false);
    }

    /**
     * Returns a buffered reader for the specified attachment file name.
     * @param filename
     * @return
     * @throws IOException
     */
    public BufferedReader getBufferedReader(String filename, boolean checkCharset, boolean altCharsetPrefix) throws IOException {
        BufferedReader br = null;

        File f = new File(mDir, filename);
        // A file in the directory takes precedence over the template zip entry of the same name.
        if (f.exists()) {
            br = BugManager.getProperBufferedReader(new FileInputStream(f),checkCharset, altCharsetPrefix);
        } else {
            Context context = ContextManager.getInstance().getContext(mContextId);
            // Only the last part of the name is looked up in the zip, so paths inside the zip are
            // ignored.
            if (context.mZipReader == null || context.mZipReader.getZipEntry(f.getName()) == null)
                throw new FileNotFoundException("Could not find: " + filename);

            br = BugManager.getProperBufferedReader(context.mZipReader.readFile(f.getName()),checkCharset, altCharsetPrefix);
        }

        return br;
    }

    /**
     * Opens the named file, falling back to the context's template zip.
     *
     * @param filename
     * @return InputStream
     * @throws IOException
     */
    public InputStream getBufferedInputStream(String filename) throws IOException
    {
        File f = new File(mDir, filename);
        if (f.exists())
            return new FileInputStream(f);
        
        Context context = ContextManager.getInstance().getContext(mContextId);
        if (context.mZipReader == null || context.mZipReader.getZipEntry(f.getName()) == null)
            throw new FileNotFoundException("Could not find: " + filename);

        return context.mZipReader.readFile(f.getName());
    }

    /**
     * Initialization.  Loads the data from the template zip and the directory.
     *
     * @exception IOException  on file read error
     */
    public void init() throws IOException {
        File bugDir = new File(mDir);
        String[] fileList = bugDir.list();
        // list() returns null when the path is missing or not a directory; init then returns with
        // the existing data left unchanged.
        if (fileList == null) {
            System.err.println("FLDFH ERROR: There has been an error initializing FastBugTrack." +
                               "  The directory \"" + bugDir +
                               "\" is not a directory, or is not readable.  Please check your configuration " +
                               "file and restart.");
            return;
        }
        
        // Zip templates load first, flagged fromTemplate, and directory files load after them, so
        // directory data can override template data for the same id.
        doReset();
        
        Context context = ContextManager.getInstance().getContext(mContextId);
        if(context.mZipReader != null) {
            String[] templateList = context.getFileList();
            processFileList(templateList, true);
        }

        processFileList(fileList, false);
    }

    /**
     * Removes all files carrying this helper's extension from the directory.
     *
     * @exception Exception
     */
    public void deleteExtensionData() throws Exception {
        File bugDir = new File(mDir);
        String[] fileList = bugDir.list();
        if (fileList == null) {
            throw new Exception(mExtension + " ERROR: mBugDir is unavailable ??");
        }
        for (int c = 0; c < fileList.length; c++) {
            Debug.println("deleteFldData:" + fileList[c]);
            // Matches the extension anywhere in the name, not only at the end, unlike
            // processFileList.
            if (fileList[c].indexOf(mExtension) >= 0) {
                File f = new File(mDir, fileList[c]);
                if (!f.delete()) {
                    System.out.println("Unable to remove : " + fileList[c]);
                }
            }
        }
    }

    // writes to a temp file first, then renames it into place
    public void storeFile(String directory, String filename, byte[] byteArray) throws IOException {
        // Every call uses the same out.tmp name, so two stores running at once in one directory
        // can clash.
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(directory, TEMPFILE)));

        try {
            dos.write(byteArray);
        }
        catch (IOException ex) {
            // The stream is closed on failure and the target file is left as it was.
            dos.close();
            throw ex;
        }
        dos.close();

        File f = new File(directory, TEMPFILE);
        if (f.exists()) {
            File fnew = new File(directory, filename);
            if (fnew.exists()) {
                // Deleted first because renameTo may fail when the target exists on some
                // platforms; the result of the rename is not checked.
                fnew.delete();
            }
            f.renameTo(fnew);
        }
    }

    /**
     * moves attachment/file to the trash directory and marks it as deleted in the context.
     * @param contextId
     * @param filename
     * @throws SelroriaDataAccessException
     * @throws IOException
     */
    public void trashFile(int contextId, String filename) throws SelroriaDataAccessException, IOException {

        File f = new File(mDir, filename);
        
		File trash = new File( mDir, "trash");
		if( !trash.exists() )
		{
			// If the trash folder cannot be created, the file is deleted outright.
			if( !trash.mkdir() )
			{
		        ExceptionHandler.addMessage("unable to create " + mDir + "/trash directory for : " + f );
		        deleteFile( filename );
		        return;
			}
		}

		if( f.exists() )
			if( !f.renameTo( new File(trash, f.getName()) ) )
				ExceptionHandler.addMessage("unable to move file to trash : " + f );
		
		// The context is told the file is deleted even when the move into trash failed.
		ContextManager.getInstance().getContext(mContextId).deleteFile(filename);
    }

    /**
     * delete the file and mark it as deleted in the context
     * @param filename
     * @throws SelroriaDataAccessException
     * @throws IOException
     */
    public void deleteFile(String filename) throws SelroriaDataAccessException, IOException {

        File f = new File(mDir, filename);
		if( f.exists() )
			if( !f.delete() )
				ExceptionHandler.addMessage("delete unable to remove: " + f );
		
		ContextManager.getInstance().getContext(mContextId).deleteFile(filename);
    }

    /**
     * Increments the stored counter in the given count file.
     *
     * @exception IOException on cant access file
     */
    public void getGenericId(String countFile) throws IOException {
        // Reads the stored value N and writes N + 1; nothing is returned, so callers read the
        // value again afterwards.
        long id = getGenericIdNoIncrement(countFile);
        setGenericId(countFile, id, mBugManager.mBugDir);
    }

    public void setGenericId(String countFile, long id) throws IOException {
        setGenericId(countFile, id, mBugManager.mBugDir);
    }

    /**
     * The stored value is always id + 1, for example an id of 41 writes "42".
     */
    public static void setGenericId(String countFile, long id, String directory) throws IOException {
        File f = new File(directory, countFile);
        PrintWriter pw = new PrintWriter(new FileWriter(f));
        pw.print(Long.toString(id + 1));
        pw.close();
    }

    public synchronized long getGenericIdNoIncrement(String countFile) throws IOException {
        return getGenericIdNoIncrement(countFile, mBugManager.mBugDir, mContextId);
    }

    /**
     * Returns 1 when there is no file and no zip entry. The static lock does not cover
     * setGenericId, so a read followed by a write is not atomic.
     */
    public static synchronized long getGenericIdNoIncrement(String countFile, String dir, int contextId) throws IOException {
        long ret = 1;
        File f = new File(dir, countFile);
        if (f.exists()) {
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line = br.readLine();
            // An empty file gives a null line and parseLong throws, which is passed on to the
            // caller; in the zip branch below the same error is only logged.
            ret = Long.parseLong(line);
            br.close();
        } else {
            try {
                Context context = ContextManager.getInstance().getContext(contextId);
                if (context.mZipReader != null && context.mZipReader.getZipEntry(countFile) != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(context.mZipReader.readFile(countFile)));
                    String line = br.readLine();
                    ret = Long.parseLong(line);
                    br.close();
                }
            }catch( Exception ex )
            {
                ExceptionHandler.handleException(ex);
            }
        }
        return (ret);
    }

}
