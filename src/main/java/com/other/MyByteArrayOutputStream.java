/*
 * Collects bytes written to it in memory and, once 100000 bytes are reached, copies the whole
 * content into a temporary file named after a numeric id and keeps appending there, so size,
 * search and decoding methods span both stores. Searches such as indexOf, lastIndexOf and
 * regionMatches look at the in-memory buffer first and fall back to the file, while the toString
 * variants decode with either the bug charset or the system charset. Static tables shared by all
 * instances track which ids are taken, how many attachment-store threads still use each file,
 * which ids have a deferred close, and which upload structures wait for cleanup. A file handle is
 * closed and its id released only once no thread count and no waiting mark remain for it. ready
 * uses the searches to tell whether a buffered HTTP POST has received its full body.
 */
package com.other;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class MyByteArrayOutputStream extends ByteArrayOutputStream
{
    /**
     * Number of bytes kept in the in-memory buffer; the write that would pass it moves all content
     * into the temporary file.
     */
    private static int FILESWITCH = 100000;
    /**
     * Size of each block read from the temporary file when indexOf scans it.
     */
    private static int CHUNKSIZE = 30000;

    /**
     * Ids handed out by getUniqueFileName and not yet released; an id leaves only when its handle
     * is closed in cleanup or setFileHandleNotWaiting.
     */
    private static Vector mFileHandlesInUse = new Vector();
    /**
     * Ids whose close is deferred; while an id is listed here, cleanup only parks its handle in
     * mOpenTempFiles.
     */
    private static Vector mFileHandlesWaiting = new Vector();
    /**
     * Stays null while the content fits in memory.
     */
    private RandomAccessFile mTemporaryFile = null;
    /**
     * Length of the temporary file's content, which starts with a copy of the in-memory buffer, so
     * once a file exists this is the full stream length.
     */
    private int mBytesWritten = 0;
    private String mFileId = null;
    /**
     * Reusable 1000-byte window for the backwards file search in lastIndexOf.
     */
    private byte[] mLastIndexOfBuffer = new byte[1000];
    /**
     * Maps a file id to an Integer count of attachment-store threads using it; a key is present
     * only while the count is at least one.
     */
    private static Hashtable mAttachmentThreads = new Hashtable();
    /**
     * Maps an upload structure to its file id until doCleanup finds no thread left on that id.
     */
    private static Hashtable mWaitingForCleanup = new Hashtable();
    /**
     * Handles parked for a deferred close, keyed by file id, so a later cleanup or
     * setFileHandleNotWaiting call can close them without the stream object.
     */
    private static Hashtable mOpenTempFiles = new Hashtable();
    /**
     * When set, cleanup copies the content into the LOGS directory.
     */
    public boolean mMoveToLogsOnCleanup = false;
    /**
     * Set by cleanup so that repeated calls, including the one from finalize, do nothing.
     */
    public boolean mCleanedUp = false;

    public MyByteArrayOutputStream()
    {
        super();
    }

    public MyByteArrayOutputStream(String filename) throws FileNotFoundException
    {
        // Opens an existing file read-only as the backing store and registers it under a fresh id
        // so the static cleanup methods can close it; no bytes are loaded into memory.
        mTemporaryFile = new RandomAccessFile(filename,"r");
        mFileId = getUniqueFileName();
        mOpenTempFiles.put(mFileId,mTemporaryFile);
    }

    public byte[] getInternalBuffer()
    {
        // Returns the live internal array, not a copy; only the first getCount() bytes are
        // content, and after a spill it holds only the first FILESWITCH bytes.
        return buf;
    }

    public int getCount()
    {
        return count;
    }

    public int length()
    {
        // Once a temporary file exists it holds every byte written, so its count is used instead
        // of the capped in-memory count.
        if (mTemporaryFile != null)
        {
            return mBytesWritten;
        }
        else
        {
            return count;
        }
    }

    public static String defaultCharset = "ISO-8859-1";
    private static String systemCharset = defaultCharset;
    /**
     * Only UTF-8, in any letter case, is accepted; any other name or null resets to ISO-8859-1,
     * and the charset now in effect is returned. For example "utf-8" gives "UTF-8" while "UTF8"
     * gives "ISO-8859-1".
     */
    public static String setSystemCharset(String charset)
    {
        systemCharset = defaultCharset;
        if (charset != null)
        {
            charset = charset.toUpperCase();
            if (charset.equals("UTF-8"))
            {
                systemCharset = charset;
            }
        }
        return systemCharset;
    }
    public static String getSystemCharset()
    {
        return systemCharset;
    }

    private static String bugCharset = defaultCharset;
    /**
     * Same rule as setSystemCharset; this charset is used by substring and by default in the
     * toString methods.
     */
    public static String setBugCharset(String charset)
    {
        bugCharset = defaultCharset;
        if (charset != null)
        {
            charset = charset.toUpperCase();
            if (charset.equals("UTF-8"))
            {
                bugCharset = charset;
            }
        }
        return bugCharset;
    }
    public static String getBugCharset()
    {
        return bugCharset;
    }

    /**
     * Returns the lowest decimal id not in use, so ids are reused after release. Calls are
     * serialized, so two threads calling this at once receive different ids.
     */
    private static synchronized String getUniqueFileName()
    {
        int counter = 0;
        while (true)
        {
            // Ids are decimal strings, so with "0" and "2" in use the loop returns "1"; the id
            // also names the temporary file as <id>.tmp in write.
            if (!(mFileHandlesInUse.contains(""+counter)))
            {
                mFileHandlesInUse.addElement(""+counter);
                return ""+counter;
            }
            counter++;
        }
    }

    public static void addWaitingForCleanup(BackgroundFileUpload.FileStruct fs,String fileId)
    {
        // A null id means no temporary file is involved, so the structure is cleaned at once
        // instead of waiting for threads.
        if (fileId != null)
        {
            mWaitingForCleanup.put(fs,fileId);
        }
        else
        {
            fs.cleanup();
        }
    }

    public static void doCleanup()
    {
        // Each pending structure is cleaned and dropped once no attachment-store thread is
        // registered for its id; the rest stay for a later call. Removal goes through the iterator
        // so the map can change during the loop.
        Iterator i = mWaitingForCleanup.keySet().iterator();
        while (i.hasNext())
        {
            BackgroundFileUpload.FileStruct fs = (BackgroundFileUpload.FileStruct)i.next();
            String fileId = (String)mWaitingForCleanup.get(fs);
            if (!anyAttachmentStoreThreadsForFile(fileId))
            {
                fs.cleanup();
                i.remove();
            }
        }
    }

    public static synchronized boolean anyAttachmentStoreThreadsForFile(String fileId)
    {
        // A key exists exactly while at least one thread is registered, since
        // removeAttachmentStoreThread deletes it instead of storing zero.
        return (mAttachmentThreads.get(fileId) != null);
    }
    public static synchronized void addAttachmentStoreThread(String fileId)
    {
        int current = 0;
        try
        {
            // For an unknown id get returns null, unboxing throws, and the catch leaves current at
            // 0, so the first registration stores 1.
            current = (Integer)mAttachmentThreads.get(fileId);
        } catch (Exception ex) {}
        mAttachmentThreads.put(fileId,new Integer(current+1));
    }

    public static synchronized void removeAttachmentStoreThread(String fileId)
    {
        int current = 0;
        try
        {
            current = (Integer)mAttachmentThreads.get(""+fileId);
        } catch (Exception ex) {}
        // Counts above one are decremented, so 2 becomes 1; at one or for an unknown id the key is
        // removed and cleanup closes the handle parked in mOpenTempFiles, unless the id is still
        // marked waiting.
        if (current > 1)
        {
            mAttachmentThreads.put(fileId,new Integer(current-1));
        }
        else
        {
            mAttachmentThreads.remove(fileId);
            cleanup(fileId, null);
        }
    }

    public String getFileId()
    {
        return mFileId;
    }

    /**
     * Closes without moving the request into the logs.
     */
    public static void cleanup(String fileId,RandomAccessFile f)
    {
        cleanup(fileId,f,false);
    }

    public static void cleanup(String fileId,RandomAccessFile f, boolean logRequest)
    {
        // Order matters: a file still used by attachment threads or marked waiting is only parked
        // in mOpenTempFiles for a later close by removeAttachmentStoreThread or
        // setFileHandleNotWaiting; only after both checks is the handle closed and its id released
        // for reuse.
        if (mAttachmentThreads.get(fileId) != null)
        {
            mOpenTempFiles.put(fileId,f);
            return;
        }

        if (mFileHandlesWaiting.contains(fileId))
        {
            if (f != null)
            {
                mOpenTempFiles.put(fileId,f);
            }
            return;
        }

        if (f == null)
        {
            // With no handle given, the one parked earlier for this id is used; if none was parked
            // nothing is closed and the id stays taken.
            f = (RandomAccessFile)mOpenTempFiles.get(fileId);
        }
        if (f != null)
        {
            mFileHandlesInUse.removeElement(fileId);
            try
            {
                f.close();
                if (logRequest)
                {
                    String LOGDIR = "LOGS";
                    File logdir = new File(LOGDIR);
                    if (!(logdir.exists()))
                    {
                        logdir.mkdir();
                    }
                    // The spill file is named after the id; if it exists it is renamed into LOGS
                    // as requestLog followed by day, hour and minute, a dash and the epoch
                    // milliseconds.
                    File tmpFile = new File(fileId+".tmp");
                    if (tmpFile.exists())
                    {
                        long time = System.currentTimeMillis();
                        tmpFile.renameTo(new File("LOGS/requestLog"+(new SimpleDateFormat("ddHHmm")).format(new Date(time))+"-"+time+".log"));

                        ExceptionHandler.addMessage("Logged .tmp request: "+tmpFile);
                    }
                }
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    public static void setFileHandleToWaiting(String fileId)
    {
        // Marks the id so cleanup defers closing; Vector allows duplicates and remove drops only
        // one occurrence, so each call needs its own setFileHandleNotWaiting to clear the mark.
        mFileHandlesWaiting.add(fileId);
    }

    /**
     * Releases the id and closes the handle. While attachment threads are still registered, the
     * last of them closes it through cleanup.
     */
    public static synchronized void setFileHandleNotWaiting(String fileId)
    {
        mFileHandlesWaiting.remove(fileId);
        if (anyAttachmentStoreThreadsForFile(fileId))
        {
            return;
        }
        // Only a handle that cleanup parked while the id was waiting or in use is found here; if
        // none was parked the id is not released.
        RandomAccessFile f = (RandomAccessFile)mOpenTempFiles.get(fileId);
        if (f != null)
        {
            mFileHandlesInUse.removeElement(fileId);
            try
            {
                f.close();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    public void cleanup()
    {
        if (mCleanedUp)
        {
            return;
        }
        // With a temporary file the static cleanup decides whether to close now or defer;
        // mCleanedUp is set either way, so this object never retries.
        if (mTemporaryFile != null)
        {
            cleanup(mFileId,mTemporaryFile,mMoveToLogsOnCleanup);
        }
        else if (mMoveToLogsOnCleanup)
        {
            //Write the in-memory buffer to a log file
            try
            {
                String LOGDIR = "LOGS";
                File logdir = new File(LOGDIR);
                if (!(logdir.exists()))
                {
                    logdir.mkdir();
                }
                long time = System.currentTimeMillis();
                String bufferFile = "requestLog"+(new SimpleDateFormat("ddHHmm")).format(new Date(time))+"-"+time+".log";
                ExceptionHandler.addMessage("Logged request: "+bufferFile);
                DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(LOGDIR,bufferFile)));
                // The content is decoded with the bug charset by toString and re-encoded with the
                // platform default charset; failures while logging are ignored.
                dos.write(toString().getBytes());
                dos.close();
            }
            catch (Exception ex) {}
        }
        mCleanedUp = true;
    }

    public void finalize() throws Throwable
    {
        super.finalize();
        // Lets garbage collection release the temporary file if cleanup was never called.
        cleanup();
    }

    public String substring(int start)
    {
        // buf.length is never below count and is cut down to count in the called method, so this
        // reads from start to the end of the in-memory content.
        return substring(start,buf.length);
    }

    public String substring(int start,int end)
    {
        String s = null;
        try
        {
            // Only the in-memory buffer is read, so positions past FILESWITCH are not reachable
            // here; on a bad range or charset the error is reported and null returned. For example
            // with count 50, substring(10) decodes 40 bytes.
            if (count < end)
            {
                end = count;
            }
            s = new String(buf,start,end-start,bugCharset);
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
        return s;
    }

    public String toString()
    {
        return toString(0);
    }

    public void write(byte[] buffer,int offset,int len)
    {
        try
        {
            // Example: with count 99990 and len 30, newLen becomes 10, the buffer fills to 100000,
            // the file receives those 100000 bytes and then the other 20, and mBytesWritten is
            // 100020; later writes take the else branch since count stays at 100000.
            if (count < FILESWITCH)
            {
                int newLen = len;
                if (count+newLen > FILESWITCH)
                {
                    newLen = FILESWITCH-count;
                }
                super.write(buffer,offset,newLen);
                if (newLen != len)
                {
                    mFileId = getUniqueFileName();
                    mTemporaryFile = new RandomAccessFile(mFileId+".tmp","rw");
                    // Opening with "rw" does not truncate an existing file, so setLength(0) clears
                    // leftovers from an earlier use of the same id before the whole buffer is
                    // copied in.
                    mTemporaryFile.setLength(0);
                    mTemporaryFile.write(buf,0,count);
                    mTemporaryFile.write(buffer,offset+newLen,len-newLen);
                    mBytesWritten = count + (len-newLen);
                }
            }
            else
            {
                // Reached when an earlier write ended exactly at FILESWITCH, leaving the buffer
                // full without a file; this write spills the buffer first.
                if (mTemporaryFile == null)
                {
                    mFileId = getUniqueFileName();
                    mTemporaryFile = new RandomAccessFile(mFileId+".tmp","rw");
                    mTemporaryFile.setLength(0);
                    mTemporaryFile.write(buf,0,count);
                    mBytesWritten = count;
                }
                // The searches and toString move the file pointer, so it is set back to the end
                // before appending.
                mTemporaryFile.seek(mBytesWritten);
                mTemporaryFile.write(buffer,offset,len);
                mBytesWritten += len;
            }
        }
        catch (IOException ex)
        {
            // I/O errors are reported through ExceptionHandler and not rethrown to the caller.
            ExceptionHandler.handleException(ex);
        }
    }

    public boolean regionMatches(String s,int offset)
    {
        // The memory check compares case-insensitively and yields false instead of throwing when
        // the range runs past the array; only then is the file read, which also holds the
        // in-memory prefix.
        if (regionMatchesInMemory(s,offset))
        {
            return true;
        }
        if (mTemporaryFile != null)
        {
            boolean match = true;
            byte[] buffer = new byte[s.length()];
            try
            {
                mTemporaryFile.seek(offset);
                int readLen = mTemporaryFile.read(buffer);
                // A short read means the stream ends before the region does.
                if (readLen != s.length())
                {
                    return false;
                }
                //Byte-wise, case-insensitive comparison; multi-byte characters
                //will not match.
                for (int c = 0 ; c < buffer.length && match ; c++)
                {
                    if (Character.toLowerCase((char)(buffer[c])) !=
                        Character.toLowerCase(s.charAt(c)))
                    {
                        match = false;
                    }
                }
                return match;
            }
            catch (IOException e)
            {
                ExceptionHandler.handleException(e);
            }
        }
        return false;
    }

    private boolean regionMatchesInMemory(String s,int offset)
    {
        try
        {
            boolean match = true;
            for (int c = offset ; c < offset+s.length() ; c++)
            {
                if (Character.toLowerCase((char)(buf[c])) !=
                    Character.toLowerCase(s.charAt(c-offset)))
                {
                    match = false;
                }
            }
            return match;
        }
        catch (Exception e)
        {
            // An index past the array ends the check with false instead of an exception.
            return false;
        }
    }

    public int indexOf(String s)
    {
        return indexOf(s,0);
    }

    public int lastIndexOf(String s,int offset)
    {
        // When offset lies beyond the in-memory content and a file exists, the file is searched
        // backwards, case-sensitively, in windows of up to 1000 bytes read into
        // mLastIndexOfBuffer, each scanned from its end.
        if (offset > count && mTemporaryFile != null)
        {
            int fileOffset = offset;
            try
            {
                do
                {
                    fileOffset -= 1000;
                    if (fileOffset < 0)
                    {
                        fileOffset = 0;
                    }
                    mTemporaryFile.seek(fileOffset);
                    int start = mTemporaryFile.read(mLastIndexOfBuffer);
                    if (start > fileOffset+offset)
                    {
                        start = fileOffset+offset;
                    }
                    int sLen = s.length();
                    for (int c = start-sLen ; c >= 0; c--)
                    {
                        if (mLastIndexOfBuffer[c] == s.charAt(0))
                        {
                            boolean match = true;
                            for (int d = 1 ; d < sLen && match ; d++)
                            {
                                if (mLastIndexOfBuffer[c+d] != s.charAt(d))
                                {
                                    match = false;
                                }
                            }
                            if (match)
                            {
                                return fileOffset+c;
                            }
                        }
                    }
                    // Stepping back 1000 and then forward by s.length() makes consecutive windows
                    // overlap by s.length() bytes, so a match across a window boundary is still
                    // seen; the loop ends after the window starting at 0.
                    if (fileOffset > 0)
                    {
                        fileOffset += s.length();
                    }
                } while(fileOffset > 0);
            }
            catch (IOException e)
            {
                ExceptionHandler.handleException(e);
            }
            return -1;
        }

        // Exact, case-sensitive backward scan starting so the match ends at or before offset; for
        // example with "abcabc", offset 6 and "bc" it checks position 4 first and returns 4.
        for (int c = offset-s.length() ; c >= 0 ; c--)
        {
            if (buf[c] == s.charAt(0))
            {
                boolean match = true;
                for (int d = 1 ; d < s.length() && match ; d++)
                {
                    if (buf[c+d] != s.charAt(d))
                    {
                        match = false;
                    }
                }
                if (match)
                {
                    return c;
                }
            }
        }
        return -1;
    }

    public int indexOf(String s,int offset)
    {
        // Memory is searched first; the file starts with a copy of the buffer, so file positions
        // equal stream positions and the file scan repeats from offset.
        int ret = indexOfInMemory(s,offset);
        if (ret >= 0)
        {
            return ret;
        }

        if (mTemporaryFile != null)
        {
            try
            {
                int fileStart = 0;
                byte[] buffer = new byte[CHUNKSIZE];
                int fileOffset = offset;
                int readLen = 0;
                // The pattern is lowered once; each byte is tested against both cases of the first
                // character before the rest is compared case-insensitively.
                s = s.toLowerCase();
                do
                {
                    mTemporaryFile.seek(fileOffset);
                    readLen = mTemporaryFile.read(buffer);
                    int max = readLen - s.length();
                    char firstCharLower = Character.toLowerCase(s.charAt(0));
                    char firstCharUpper = Character.toUpperCase(s.charAt(0));
                    for (int c = 0 ; c <= max ; c++)
                    {
                        if (firstCharLower == buffer[c]
                            || firstCharUpper == buffer[c])
                        {
                            boolean match = true;
                            for (int d = 1 ; d < s.length() && match ; d++)
                            {
                                if (Character.toLowerCase((char)(buffer[c+d])) !=
                                    Character.toLowerCase(s.charAt(d)))
                                {
                                    match = false;
                                }

                            }
                            if (match)
                            {
                                return fileOffset+c;
                            }
                        }
                    }

                    // The next chunk starts s.length() bytes before the end of this one so a match
                    // across the boundary is found; a 30000-byte read with a 4-character pattern
                    // moves fileOffset forward by 29996. A short read means end of file and stops
                    // the loop.
                    fileOffset += readLen-s.length();
                } while (readLen == CHUNKSIZE);
            }
            catch (IOException e)
            {
                ExceptionHandler.handleException(e);
            }
            return -1;
        }

        return ret;
    }

    public int indexOfInMemory(String s,int offset)
    {
        int index = -1;
        try
        {
            // Case-insensitive forward scan from offset up to count; if comparing the tail runs
            // past the array, the exception ends the search with -1.
            for (int c = offset ; c < count ; c++)
            {
                if (Character.toLowerCase((char)(buf[c])) ==
                    Character.toLowerCase(s.charAt(0)))
                {
                    boolean match = true;
                    for (int d = 1 ; d < s.length() && match ; d++)
                    {
                        if (Character.toLowerCase((char)(buf[c+d])) !=
                            Character.toLowerCase(s.charAt(d)))
                        {
                            match = false;
                        }
                    }
                    if (match)
                    {
                        return c;
                    }
                }
            }
        }
        catch (Exception e) {}
        return index;
    }

    public String toString(int hibyte,int offset,int len) throws IOException
    {
        return toString(hibyte,offset,len,true);
    }
    public String toString(int hibyte,int offset,int len,boolean useBugCharset) throws IOException
    {
        String charset = bugCharset;
        if (!useBugCharset)
        {
            charset = systemCharset;
        }
        // hibyte is only logged when nonzero and does not change decoding.
        if (hibyte != 0)
        {
            ExceptionHandler.addMessage("hibyte is : "+hibyte);
        }
        if (mTemporaryFile == null)
        {
            return new String(buf,offset,len,charset);
        }
        else
        {
            byte[] memory = new byte[len];
            // With a temporary file the range is read from the file, which also covers bytes
            // beyond FILESWITCH; offset is a whole-stream position.
            mTemporaryFile.seek(offset);
            mTemporaryFile.read(memory,0,len);
            return new String(memory,0,len,charset);
        }
    }

    public String toString(int hibyte,int offset) throws IOException
    {
        // Decodes from offset to the end of the content, taking the end from count or from the
        // file length depending on where the content lives.
        if (mTemporaryFile == null)
        {
            return toString(hibyte,offset,count-offset);
        }
        else
        {
            return toString(hibyte,offset,mBytesWritten-offset);
        }
    }

    public String toString(int hibyte)
    {
        return toString(hibyte,true);
    }

    public String toString(int hibyte,boolean useBugCharset)
    {
        String charset = bugCharset;
        if (!useBugCharset)
        {
            charset = systemCharset;
        }

        if (hibyte != 0)
        {
            ExceptionHandler.addMessage("hibyte is : "+hibyte);
        }
        // Without a file the inherited decoding is used; an unsupported charset name falls back to
        // the platform default.
        if (mTemporaryFile == null)
        {
            try
            {
                return super.toString(charset);
            }
            catch (UnsupportedEncodingException e)
            {
                ExceptionHandler.addMessage(e.getMessage());
                return super.toString();
            }
        }

        // With a file the whole content is read back into one array of mBytesWritten bytes.
        byte[] memory = new byte[mBytesWritten];
        try
        {
            mTemporaryFile.seek(0);
            mTemporaryFile.read(memory,0,mBytesWritten);
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
        try
        {
            return new String(memory,0,mBytesWritten,charset);
        }
        catch (UnsupportedEncodingException e)
        {
            ExceptionHandler.addMessage(e.getMessage());
            return new String(memory,0,mBytesWritten);
        }
    }
    public boolean ready() throws Exception
    {
        int leni = 0;
        try
        {
            //Non-POST requests are treated as ready
            if (!regionMatches("POST",0))
            {
                return true;
            }

            // The header search is case-insensitive; 16 is the length of "Content-Length: ", so
            // the value runs from there to the next CRLF. The value is cut from buf, so the header
            // must lie within the in-memory part.
            int contentInd = indexOf("Content-Length: ");
            int contentIndEnd = indexOf("\r\n",contentInd);
            int headerEnd = indexOf("\r\n\r\n");
            String len = new String(buf,contentInd+16,contentIndEnd-(contentInd+16));
            leni = Integer.parseInt(len.trim());
            // Example: headerEnd 100 and Content-Length 50 put the body at 104; with 140 bytes in
            // total only 36 have arrived, so the request is not ready.
            int length = length();
            //See if the difference is less than len
            if (length - (headerEnd+4) < leni)
            {
                return false;
            }
            return true;
        }
        catch (StringIndexOutOfBoundsException expected)
        {
            // A missing or malformed header ends in an exception, and every failure path reports
            // the request as ready.
            return true;
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
            return true;
        }
    }
}
