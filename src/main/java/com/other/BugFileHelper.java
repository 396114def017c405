/*
 * Reads and writes bug records as text files named "b<id>.bug" for active bugs and "b<id>.old" for
 * archived ones, and handles archive moves, the global id counter, bulk deletion and backups. A
 * static table keeps one helper per context id, and getInstance rebinds it to the latest
 * BugManager. storeBug assigns or reconciles the id, then writes bs.toString() through storeFile.
 * loadBug reads the same layout back: an id header, "Name: value" lines mapped through LOOKUP,
 * USERFIELDS blocks, and history entries introduced by lines starting with "[". doLoad wraps
 * loadBug for startup loading; init sets mInInit so that doLoad also feeds the search index while
 * loading.
 */
package com.other;

import selroria.custom.adobe.SuccessFail;

import com.other.lucene.LuceneSearch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;

/** Handles File I/O for BugStructs
 *  see com.other.BugManager
 */
public class BugFileHelper
    extends FileHelper
    implements IBugStorageHelper
{
    /**
     * Maps an Integer context id to its helper; it is shared by all BugManagers and filled lazily
     * by getInstance.
     */
    private static Hashtable mInstanceTable = new Hashtable();
    /**
     * Copied from the manager once, at construction; used in log messages, the search index lookup
     * and the testing-system check in loadBug.
     */
    private int mContextId = -1;
    /**
     * Counts bugs whose entries doLoad dropped from memory because the bug reached the manager's
     * cache size.
     */
    public int mClearCount = 0;
    /**
     * True only while init runs; the finally block resets it even when loading throws, so later
     * doLoad calls stop feeding the index.
     */
    private boolean mInInit = false;
    /**
     * Maps the name before the colon in a bug file line to a field id; AssignedTo and Status map
     * to -1 so loadBug recognises them and does not report them as unknown names.
     */
    public static Hashtable LOOKUP = new Hashtable();

    static {
        // maps the field names in a bug file to their field ids
        LOOKUP.put("Subject", new Integer(MainMenu.SUBJECT));
        LOOKUP.put("Priority", new Integer(MainMenu.PRIORITY));
        LOOKUP.put("Project", new Integer(MainMenu.PROJECT));
        LOOKUP.put("Area", new Integer(MainMenu.AREA));
        LOOKUP.put("Environment", new Integer(MainMenu.ENVIRONMENT));
        LOOKUP.put("Version", new Integer(MainMenu.VERSION));
        LOOKUP.put("EnteredBy", new Integer(MainMenu.ENTEREDBY));
        LOOKUP.put("NotifyList", new Integer(MainMenu.NOTIFYLIST));
        LOOKUP.put("Parent", new Integer(MainMenu.PARENT));
        LOOKUP.put("RequestedDueDate", new Integer(MainMenu.REQUESTEDDUEDATE));
        LOOKUP.put("ActualCompletionDate", new Integer(MainMenu.ACTUALCOMPLETIONDATE));
        LOOKUP.put("EstimatedHours", new Integer(MainMenu.ESTIMATEDHOURS));
        LOOKUP.put("ActualHours", new Integer(MainMenu.ACTUALHOURS));
        LOOKUP.put("PercentComplete", new Integer(MainMenu.PERCENTCOMPLETE));
        LOOKUP.put("AssignedTo", new Integer(-1));
        LOOKUP.put("Status", new Integer(-1));
    }

    public static boolean skipLargeEntries = true;

    /**
     * Passes the suffix and prefix that every bug file name in this class follows, as in b42.bug.
     */
    public BugFileHelper(BugManager bm) {
        super(bm, ".bug", "b");
        mContextId = mBugManager.mContextId;
    }

    /**
     * Wraps the superclass load in startup log messages; the final count is the size of the
     * manager's bug list after loading.
     */
    public void init() throws IOException {
        try {
            mInInit = true;
            mBugManager.logStartupMessage("Track "+mContextId+" loading bugs...");
            super.init();
            mBugManager.logStartupMessage("Track "+mContextId+" finished loading "+mBugManager.getBugList().size() + " bugs");
        } finally {
            mInInit = false;
        }
    }

    /**
     * The first call for a context creates the helper; every call, later ones included, points it
     * at the given manager, while mContextId keeps the value taken at construction.
     */
    public static BugFileHelper getInstance(BugManager bm) {
        Integer i = new Integer(bm.mContextId);
        if (mInstanceTable.get(i) == null) {
            BugFileHelper instance = new BugFileHelper(bm);
            mInstanceTable.put(i, instance);
        }
        BugFileHelper ret = (BugFileHelper) mInstanceTable.get(i);
        ret.mBugManager = bm;
        return ret;
    }

    /**
     * Lists the bug directory, or the repository subdirectory, and loads each name
     * Unarchive.isArchivedBug accepts and that contains idFilter as a substring; null or empty
     * idFilter keeps all, and "12" keeps both b12.old and b312.old.
     */
    public Vector getArchivedBugs(String repository, String idFilter) throws SelroriaDataAccessException
    {
        Vector archived = new Vector();
        try {
            String dir = mBugManager.mBugDir;
            if (repository.length() > 0) dir += "/" + repository;
            File bugDir = new File(dir);
            // If the directory does not exist, list is null and the loop throws, which the outer
            // catch turns into a SelroriaDataAccessException.
            String list[] = bugDir.list();
    
            for (int c=0; c<list.length; c++) {
                if (Unarchive.isArchivedBug(list[c]) && (idFilter==null||idFilter.length()<=0||list[c].indexOf(idFilter)>=0)) {
                    try {
                        // Id -1 makes loadBug take the id from the file header; a file that fails
                        // to load is skipped silently, so the result may be shorter than the
                        // matching file list.
                        BugStruct bs = loadBug(-1, repository+list[c]);
                        archived.addElement(bs);
                    } catch (Exception ex) {
                    }
                }
            }
            return archived;
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw new SelroriaDataAccessException("Retrieve Archived Bugs: Data Access Exception");
        }
    }

    /**
     * The repository text is prefixed directly to "b<id>.old"; any failure, including a missing
     * file, is logged and rethrown as a SelroriaDataAccessException.
     */
    public BugStruct getArchivedBug(long id, String repository) throws SelroriaDataAccessException
    {
        try {
            return loadBug(-1, repository + "b" + id + ".old");
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw new SelroriaDataAccessException("Retrieve Archived Bugs: Data Access Exception");
        }
    }

    /**
     * Renames b<id>.bug to b<id>.old in the main bug directory, replacing an existing .old file,
     * then calls deleteFile for the .bug name whether or not a rename happened.
     */
    public void archiveBug(long id) throws SelroriaDataAccessException {
        try {
            File f = new File(mBugManager.mBugDir, "b"  + id +".bug");
            if (f.exists()) {
                File fnew =new File(mBugManager.mBugDir, "b"  + id +".old");
                if (fnew.exists())
                    fnew.delete();
                f.renameTo(fnew);
            }
            deleteFile("b" + id + ".bug");
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw new SelroriaDataAccessException("Archive: Data Access Exception");
        }
    }

    /**
     * Looks only in the main bug directory, not in repository subdirectories.
     */
    public boolean checkForArchive(long id) throws SelroriaDataAccessException {
        File f = new File(mBugManager.mBugDir, "b"  + id +".old");
        if (f.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Moves b<id>.old from the repository directory (the main directory when the name is empty)
     * back into the main directory as b<id>.bug, first removing any existing .bug file there.
     */
    public void unarchiveBug(long id, String repository) throws SelroriaDataAccessException {
        try {
            String dir = mBugManager.mBugDir;
            if (repository.length() > 0) dir += "/" + repository;
            File f = new File(dir, "b"  + id +".old");
            File fnew =new File(mBugManager.mBugDir, "b"  + id +".bug");
            if (fnew.exists())
                fnew.delete();
            f.renameTo(fnew);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw new SelroriaDataAccessException("Unarchive: Data Access Exception");
        }
    }

    /**
     * Moves an archived file between two directories below the bug directory; an empty name stands
     * for the bug directory itself, so moving from "" to "old" goes from mBugDir to mBugDir/old.
     */
    public void moveToRepository(long id, String fromRepository, String toRepository) throws SelroriaDataAccessException {
        try {
            String dirFrom = mBugManager.mBugDir;
            if (fromRepository.length() > 0) dirFrom += "/" + fromRepository;
            String dirTo = mBugManager.mBugDir;
            if (toRepository.length() > 0) dirTo+= "/" + toRepository;
            File f = new File(dirFrom, "b"  + id +".old");
            File fnew =new File(dirTo, "b"  + id +".old");
            if (fnew.exists()) fnew.delete();
            f.renameTo(fnew);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw new SelroriaDataAccessException("Unarchive: Data Access Exception");
        }
    }

    /**
     * Deletes b<id>.old from the repository directory if it exists; an absent file is not an
     * error.
     */
    public void deleteArchivedBug(long id, String repository) throws SelroriaDataAccessException {
        try {
            String dir = mBugManager.mBugDir;
            if (repository.length() > 0) dir += "/" + repository;
            File f = new File(dir, "b"  + id +".old");
            if (f.exists())
                f.delete();
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw new SelroriaDataAccessException("Unarchive: Data Access Exception");
        }
    }

    /**
     * Persists the given value as the "BugCount" counter in the bug directory.
     */
    public synchronized void setBugId(long id) throws IOException
    {
        setGenericId("BugCount", id, mBugManager.mBugDir);
    }

    /**
     * Returns the stored counter; when reading it throws, derives a value from the highest id
     * among loaded and archived bugs instead.
     */
    public synchronized long getBugIdNoIncrement() throws IOException{
        try {
            return getGenericIdNoIncrement("BugCount");
        } catch (Exception ex) {
            // no stored count: derive it from the highest known bug id
            long id = 1;
            
            // see if one of the existing bugs has an id greater than 'id'
            Enumeration e = mBugManager.getBugList().keys();
            while (e.hasMoreElements()) {
                long check = ((Long)e.nextElement()).longValue();
                // Only ids below Project.UNIQUE_ID_MODULUS take part; larger ids are ignored in
                // this count.
                if (check<Project.UNIQUE_ID_MODULUS&&check > id)
                    id = check;
            }

            File bugDir = new File(mBugManager.mBugDir);
            String list[] = bugDir.list();

            for (int c=0; c<list.length; c++) {
                if (Unarchive.isArchivedBug(list[c])) {
                    try {
                        // Takes the digits between the leading 'b' and the first '.', so "b57.old"
                        // gives 57; names that do not parse are ignored.
                        long archivedId = Long.parseLong(list[c].substring(1, list[c].indexOf('.')));
                        if (archivedId<Project.UNIQUE_ID_MODULUS&&archivedId > id)
                            id = archivedId;
                    } catch (Exception ex3) {
                    }
                }
            }
            // With loaded bugs 3 and 8 and an archived b12.old this returns 13; with no bugs at
            // all id stays 1 and it returns 2.
            return id + 1;
        }
    }

    /**
     * Stores into the manager's bug directory.
     */
    public void storeBug(BugStruct bs)
        throws SelroriaDataAccessException
    {
        storeBug(bs,mBugManager.getBugDirectory());
    }

    /**
     * Gives a new bug its id, keeps the id counters ahead of any stored id, serialises the bug and
     * writes it, timing each of those steps.
     */
    public void storeBug(BugStruct bs, String directory)
        throws SelroriaDataAccessException
    {

        long submitStart = System.currentTimeMillis();
        long submitNext = 0;
        long submitLast = submitStart;
        StringBuffer submitLog = new StringBuffer();
        int submitCount = 0;
        String submitPrefix = "BugFileHelper->storeBug "+bs.mUniqueProjectId;

        try {
            // A negative id marks a new bug; it takes the next id from its project when the
            // project keeps unique ids, otherwise from the manager's global counter.
            if (bs.mId < 0) {
                Project proj = mBugManager.getProject(bs.mProject);
                if (proj!=null&&proj.mUniqueId)
                    bs.mId = proj.getNextId();
                else
                    bs.mId = mBugManager.getBugId();
                bs.updateCalculatedFields();
            } else {

                Project proj = mBugManager.getProject(bs.mProject);
                if (proj!=null&&proj.mUniqueId) {
                    long id = proj.getNextIdNoIncrement();
                    // Storing bug 15 while the project's next id is 10 sets mCount to 16 and saves
                    // the project, so the project will not hand out 15 again.
                    if (bs.mId >= id) {
                        proj.mCount = bs.mId + 1;
                        proj.storeProject();
                    }
                } else {
                    long id = mBugManager.getBugIdNoIncrement();
                    // The same reconciliation for the global counter: storing bug 15 while the
                    // counter reads 10 calls setBugId(15).
                    if (bs.mId >= id) {
                        setBugId(bs.mId);
                    }
                }
            }

            submitNext = System.currentTimeMillis();
            // Each call appends the time of one step to submitLog; only the last call's result
            // decides whether the whole log is printed.
            Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
            submitLast = submitNext;
            
            String filename = "b" + bs.mId + ".bug";
            // An archived bug keeps its .old name, so storing it does not unarchive it.
            if (bs.mArchived > 0)
                filename = "b" + bs.mId + ".old";

            // The text comes from bs.toString(); loadBug parses that same layout back.
            byte bytes[] = AttachmentDescriptor.getByteArray(bs.toString(), true, 'c');

            submitNext = System.currentTimeMillis();
            Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
            submitLast = submitNext;
            storeFile(directory, filename, bytes);

            submitNext = System.currentTimeMillis();
            boolean submitTooLong = Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
            submitLast = submitNext;
            if (submitTooLong) {
                Debug.println("SUBMIT_PROCESS_TIMES",submitLog.toString());
            }

        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw new SelroriaDataAccessException("Store " + bs.mId + ": Bug Data Access Exception");
        }
    }

    /**
     * Empties the manager's bug list.
     */
    public void doReset()
    {
        mBugManager.resetBugList();
    }

    /**
     * Loads one bug by id and registers it with the manager; a null result, as from the
     * testing-system limit in loadBug, is skipped without counting.
     */
    public void doLoad(long id, boolean fromTemplate)
        throws SelroriaDataAccessException, IOException
    {
        BugStruct bs = loadBug(id);
        if (bs == null) return;
        // During init the index is built bug by bug, unless the manager asks for it to be built
        // after loading.
        if (mInInit&&!mBugManager.mBuildLuceneIndexAfter)
            LuceneSearch.getInstance(mContextId).addBugStruct(bs);
        mLoadCount++;
        // Logs progress every 1000 bugs, at 1000, 2000 and so on.
        if (mLoadCount % 1000 == 0) {
            mBugManager.logStartupMessage("Loaded " + mLoadCount + " bugs");
        }
        // A bug whose size reaches mBugCacheSize has its entries dropped from memory before it is
        // added.
        if (bs.getBugSize() >= mBugManager.mBugCacheSize) {
            bs.clearBugEntries();
            mClearCount++;
        }
        mBugManager.addBug(bs);
        // Only for context-0 bugs and only when the global property AdobeSuccessFail is "1".
        Properties props0 = ContextManager.getGlobalProperties(0);
        if ("1".equals(props0.get("AdobeSuccessFail"))&&bs.mContextId == 0)
            SuccessFail.parseSuccessFailInfo(bs);
    }

    /**
     * Reads one history entry in the oldest layout: a time in milliseconds, the status, the
     * assignee and a length-prefixed description, then an optional blank line and an optional
     * USERFIELDS block of count followed by id and value pairs.
     */
    public void loadBugEntry_V10(BugStruct bs, BufferedReader br, String who)
        throws Exception, SelroriaDataAccessException
    {
        Date when = new Date(Long.parseLong(br.readLine()));
        String status = br.readLine();
        String assignedTo = br.readLine();
        String desc = readVarString(br, bs);

        BugEntry be = new BugEntry(who, status, assignedTo, desc, when);
        String line = br.readLine();
        if (line != null && line.length() == 0)
            line = br.readLine();

        if (line != null &&
            line.indexOf("USERFIELDS:") == 0) {
            int count = Integer.parseInt(br.readLine());
            for (int c=0; c<count; c++) {
                Integer i = new Integer(br.readLine());
                String value = readVarString(br, bs);
                be.setUserField(i, value, mBugManager.mContextId);
            }
        }
        bs.addBugEntry(be);
    }

    /**
     * The v1.1 layout differs from v1.0 only by a leading line naming who made the entry.
     */
    public void loadBugEntry_V11(BugStruct bs, BufferedReader br)
        throws Exception, SelroriaDataAccessException
    {
        String who = br.readLine();
        loadBugEntry_V10(bs, br, who);
    }

    /**
     * Reads a v1.2 entry: a count and that many trace field id and value pairs, then a line that
     * may start a USERFIELDS block.
     */
    public void loadBugEntry_V12(BugStruct bs, BufferedReader br)
        throws Exception, SelroriaDataAccessException
    {
        BugEntry be = new BugEntry();

        String line = "";
        int count = Integer.parseInt(br.readLine());
        for (int c=0; c<count; c++) {
            Integer i = new Integer(br.readLine());
            String value = readVarString(br, bs);
            be.setTraceField(bs.mContextId, i, value);
        }
        line = br.readLine();
        if (line.indexOf("USERFIELDS:") == 0) {
            count = Integer.parseInt(br.readLine());
            for (int c=0; c<count; c++) {

                String idLine = br.readLine();
                Integer i;
                try {
                    i = new Integer(idLine);
                } catch (Exception ex) {
                    StringTokenizer st = new StringTokenizer(idLine, ",");
                    st.nextToken();
                    i = new Integer(st.nextToken());
                    int len = new Integer(st.nextToken()).intValue();
                    Vector values = new Vector();
                    for (int j=0; j<len; j++) {
                        values.addElement(br.readLine());
                    }                
                    be.setUserField(i, values, mBugManager.mContextId);
                    continue;
                }
                String value = readVarString(br, bs);
                be.setUserField(i, value, mBugManager.mContextId);
            }
        }
        bs.addBugEntry(be);
    }

    /**
     * Loads an active bug from its standard file name.
     */
    public BugStruct loadBug(long id) throws SelroriaDataAccessException, IOException
    {
        String filename = "b" + id + ".bug";
        return loadBug(id, filename);
    }

    public BugStruct loadBug(long id, String filename) throws SelroriaDataAccessException, IOException
    {
        return loadBug(id, filename, false);
    }

    /**
     * With skipHistory true, parsing stops at the first history entry, so no entries and no lines
     * after it are read.
     */
    public BugStruct loadBug(long id, String filename, boolean skipHistory) throws SelroriaDataAccessException, IOException
    {
        BufferedReader br = null;
        String line = null;
        
        // On a testing system, ids more than 1000 below the counter are not loaded: with the
        // counter at 5000, id 3999 gives 1001 and returns null; id -1 is skipped too once the
        // counter reaches 1000.
        if (ContextManager.getGlobalProperties(0).get("testingSystem")!=null
            && ContextManager.getBugManager(mContextId).getBugIdNoIncrement()-id
            > 1000
            ) {
            // on a testing system only the most recent bugs are loaded
            return null;
        }
        
        try {
            br = getBufferedReader(filename, true, false);


            line = br.readLine();
            long readId;
            try {
                // Takes the text after the first colon and the character following it, so "Id: 42"
                // would yield 42; a header that does not parse closes the reader and fails the
                // load.
                line = line.substring(line.indexOf(':')+2);
                readId =  Long.parseLong(line);
            } catch (Exception ex) {
                try {
                    br.close();
                } catch (Exception ex2) {
                }
                throw new SelroriaDataAccessException("Could not load file: " + filename);
            }
            BugStruct bs = new BugStruct(mBugManager.mContextId);
            // The id comes from the file, which is why archive loads can pass -1.
            bs.mId = readId;

            while ((line = br.readLine()) != null) {
                // Lines not starting with "[" are header fields; a "[" line begins a history
                // entry.
                if (line.indexOf("[") != 0) {
                    if (line.indexOf("USERFIELDS:") == 0) {
                        int count = Integer.parseInt(br.readLine());
                        for (int c=0; c<count; c++) {
                            String idLine = br.readLine();
                            Integer i = null;
                            try {
                                i = new Integer(idLine);
                            } catch (Exception ex) {
                                StringTokenizer st = new StringTokenizer(idLine, ",");
                                st.nextToken();
                                i = new Integer(st.nextToken());
                                int len = new Integer(st.nextToken()).intValue();
                                Vector values = new Vector();
                                for (int j=0; j<len; j++) {
                                    values.addElement(br.readLine());
                                }                
                                bs.setUserField(i, values);
                                continue;
                            }
                            String value = readVarString(br, bs);
                            bs.setUserField(i, value);
                            
                        }
                    } else if (line.startsWith("ChildList: ")) {
                        // Skips the 11 characters of "ChildList: " and appends each
                        // space-separated id, creating the list on first use.
                        String value = line.substring(11);
                        StringTokenizer st = new StringTokenizer(value);
                        if (bs.mChildList == null) bs.mChildList = new Vector();
                        while (st.hasMoreTokens()) {
                            String next = st.nextToken();
                            bs.mChildList.addElement(new Long(next));
                        }
                    } else if (line.startsWith("ChildPosition: ")) {
                        String value = line.substring(15);
                        bs.mChildPosition=Integer.valueOf(value);

                    } else {

                        int index = line.indexOf(':');
                        // Requires a name of at least two characters; lines with no colon or a
                        // colon at position 0 or 1 are ignored.
                        if (index > 1) {
                            String name = line.substring(0, index);
                            Integer fieldId = (Integer)LOOKUP.get(name);
                            if (fieldId == null) {
                                // Unknown names are reported on stderr and skipped, so new fields
                                // do not stop the load.
                                System.err.println("WAH: " + name);
                                continue;
                            }
                            // The value starts after the colon and one following character.
                            String value = line.substring(index + 2);
                            switch (fieldId.intValue()) {
                                case MainMenu.SUBJECTi:
                                    bs.mSubject = value;
                                    break;
                                case MainMenu.ENTEREDBYi:
                                    bs.mEnteredBy = value;
                                    break;
                                case MainMenu.PRIORITYi:
                                    bs.mPriority = Integer.parseInt(value);
                                    break;
                                case MainMenu.AREAi:
                                    bs.mArea = value;
                                    break;
                                case MainMenu.PROJECTi:
                                    bs.mProject = value;
                                    break;
                                case MainMenu.ENVIRONMENTi:
                                    bs.mEnvironment = value;
                                    break;
                                case MainMenu.VERSIONi:
                                    bs.mVersion = value;
                                    break;
                                case MainMenu.REQUESTEDDUEDATEi:
                                    // Dates are stored as milliseconds since the epoch.
                                    bs.mRequestedDueDate = new Date(Long.parseLong(value));
                                    break;
                                case MainMenu.ACTUALCOMPLETIONDATEi:
                                    bs.mActualCompletionDate = new Date(Long.parseLong(value));
                                    break;
                                case MainMenu.ESTIMATEDHOURSi:
                                    bs.mEstimatedHours = Double.valueOf(value);
                                    break;
                                case MainMenu.ACTUALHOURSi:
                                    bs.mActualHours = Double.valueOf(value);
                                    break;
                                case MainMenu.PERCENTCOMPLETEi:
                                    bs.mPercentComplete = Double.valueOf(value);
                                    break;
                                case MainMenu.PARENTi:
                                    bs.mParent = Long.parseLong(value);
                                    break;
                                case MainMenu.NOTIFYLISTi:
                                    bs.mNotifyList = value;
                                    break;
                            }
                        }
                    }
                } else {
                    if (skipHistory) break;
                    // The line after "[" is a version marker, "v1.2" or "v1.1"; any other text is
                    // the author of a v1.0 entry.
                    String firstLine = br.readLine();
                    if (firstLine.equals("v1.2")) {
                        loadBugEntry_V12(bs, br);
                    } else if (firstLine.equals("v1.1")) {
                        loadBugEntry_V11(bs, br);
                    } else {
                        loadBugEntry_V10(bs, br, firstLine);
                    }
                    try {
                        // Runs only right after the first entry is read; an entry date earlier
                        // than mDateEntered moves the entered date back, and any exception here is
                        // logged without stopping the load.
                        if (bs.mBugHistory.size()==1) {
                            Date firstEntryDate = ((BugEntry)bs.mBugHistory.elementAt(0)).mWhen;
                            if (firstEntryDate.before(bs.mDateEntered)) {
                                bs.mDateEntered = firstEntryDate;
                            }
                        }
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                }
            }
            // Derived fields are computed only after every line has been read.
            bs.updateCalculatedFields();
            br.close();
            return bs;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (SelroriaDataAccessException e) {
            ExceptionHandler.handleException(e);
            throw e;
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            // The message carries the last line read, to show where parsing failed.
            throw new SelroriaDataAccessException("Load " + id + ": Bug Data Access Exception on line: " + line);
        }
    }

    /**
     * Reads a value stored as a line holding its length followed by that many characters.
     */
    public static String readVarString(BufferedReader br, BugStruct bs)
        throws IOException
    {
        String line = br.readLine();
        return readVarString(br, line, 0, bs);
    }

    public static String readVarString(BufferedReader br, String last, int index, BugStruct bs)
        throws IOException
    {
        // index skips a prefix of the given line before the length is parsed; "12" then reads
        // exactly 12 characters, which may span line breaks.
        String line = last.substring(index);
        int descLen = Integer.parseInt(line);
        char buffer[] = new char[descLen];

        // read until descLen chars have arrived or the stream ends
        int toRead = descLen;
        int len = 0;
        // If the stream ends early, read returns -1 and the loop stops, leaving the unfilled end
        // of the buffer as zero characters.
        while (toRead > 0 &&len >= 0) {
            len = br.read(buffer, descLen - toRead, toRead);
            toRead = toRead - len;
        }
        
        return new String(buffer);
    }
    
    /**
     * Deletes every file passing isBugName in the bug directory and in the context's zip archive,
     * then the BugCount counter; a missing directory throws before anything is deleted.
     */
    public void deleteBugData() throws Exception {
	File bugDir = new File(mBugManager.mBugDir);
	String list[] = bugDir.list();
	if (list == null) {
		System.err.println("BFH ERROR: mBugDir is unavailable ??");
		throw new Exception("BFH ERROR: mBugDir is unavailable ??");
	}

        Context context = ContextManager.getInstance().getContext(mBugManager.mContextId);
        
	for (int c=0;c<list.length;c++) {
		Debug.println("deleteBugData:"+list[c]);
		if (isBugName(list[c])) {
			deleteFile(list[c]);
		}
	}
        if (context.mZipReader != null) {
            Enumeration e = context.mZipReader.getAllZipEntries();
            while (e.hasMoreElements()) {
                ZipEntry ze = (ZipEntry)e.nextElement();
                if (isBugName(ze.getName()))
                    deleteFile(ze.getName());
            }
        }
        
        // delete count
        deleteFile("BugCount");
        
    }

    /**
     * True for a name starting with lower-case 'b' that contains ".bug" or ".old" anywhere, so
     * "b12.bug" passes and "BugCount" does not; an empty name throws.
     */
    public static boolean isBugName(String name) {
        return (name.charAt(0)=='b'&&(name.indexOf(".bug") >= 0 || name.indexOf(".old")>=0));
    }
    
    /**
     * Nothing to refresh; the method is empty.
     */
    public void refresh() throws IOException {
    }
    
    /**
     * Backs up the request's track using the filter of its current set definition, creating one if
     * none exists; only context 0 leaves out the program files.
     */
    public void backupFilter(String dirname, Request req) throws Exception {
		SetDefinition sd = MainMenu.getSetDefinition(req);
		if (sd==null) sd = MainMenu.initSetDefinition(req);
		FilterStruct fs = sd.mFilterStruct;
		int context = ContextManager.getContextId(req);
                Vector skip = new Vector();
                if (context==0) skip = getIgnoredBackupFiles();
		ContextManager.getBugManager(context).backup(dirname, skip, fs);
    }

    /**
     * Names of program files left out of the context-0 backup.
     */
    public Vector getIgnoredBackupFiles() {
        Vector v = new Vector();
        v.addElement(ServerConstants.JARFILENAME);
        v.addElement("FastBugTrack.exe");
        v.addElement("FastBugTrack");
        v.addElement("Fit.exe");
        v.addElement("Fit");
        v.addElement("FastBugTrack.ico");
        v.addElement("FastBugTrack.lax");
        v.addElement("Fit.lax");
        v.addElement("lax.jar");
        v.addElement("License.txt");
        return v;
    }

    /** calls backup to back up every track in the system, or only the tracks of the
     * request's backupTracks (a Vector of Integer track ids), as the database backup does
    */
    public void backupAll(String dirname, Request req) throws Exception {
        // backupTracks, when present, limits the backup to those tracks; otherwise context 0 and
        // then every other context are backed up.
        Vector backupTracks = (Vector) req.mCurrent.get("backupTracks");
        if (backupTracks != null) {
            for (int i = 0; i < backupTracks.size(); i++) {
                int context = ((Integer) backupTracks.elementAt(i)).intValue();
                // Only context 0 passes the list of program files to skip.
                ContextManager.getBugManager(context).backup(dirname, context == 0 ? getIgnoredBackupFiles() : new Vector());
            }
            return;
        }
        ContextManager.getBugManager(0).backup(dirname, getIgnoredBackupFiles());
        backupOtherContexts(dirname, req);
    }

    /**
     * Context ids come from ContextManager.getContextList as Integer values.
     */
    public void backupOtherContexts(String dirname, Request req) throws Exception {
        Enumeration e = ContextManager.getContextList();
        while (e.hasMoreElements()) {
            BugManager track = ContextManager.getBugManager(((Integer)e.nextElement()).intValue());
            // context 0 is backed up separately
            if (track.mContextId != 0) track.backup(dirname, new Vector());
        }
    }
  
    
}
