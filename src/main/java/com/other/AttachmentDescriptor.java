/*
 * Holds the metadata of one file attachment and works out its size for display. getFileSize
 * reports FILE_UPLOADING while the bug manager says the upload is running. Otherwise it returns a
 * known size, or asks the manager's storage helper, or, when the manager has no storage helper,
 * asks AttachmentFileHelper. The static helpers turn strings into bytes, either in the bug charset
 * with an optional charset header line or as ISO-8859-1, and write such bytes to a file.
 */
package com.other;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * This class encapsulates attribute data about a
 * File Attachment.
 *
 */
public class AttachmentDescriptor {

    /**
     * Starts at -1; getFileSize passes it to the bug manager to ask whether an upload is still
     * running.
     */
    public long mAttachmentId = -1;
    public long mBugId;
    public int mArchived;
    public String mOriginalFilename;
    public String mContentType;
    public String mComment;
    public Date mAttachmentDate;
    /**
     * Selects the BugManager instance that getFileSize consults.
     */
    public int mContextId = -1;
    public String mCreatedBy = null; // person who uploaded
    public String mAttachmentFilename; // name file was stored as in target directory
    public String mParentFilename = null;
    public AttachmentManager mAttachmentManager;
    public String mVersion = "1.0"; // content version number - default to 1.0
    public long mFolderId = -1;
    public long mVersionId = -1;
    /**
     * A non-negative value is returned by getFileSize without asking storage; the default of -1
     * means the size must be looked up.
     */
    public long mFileSize = -1;
    /**
     * Size reported while uploading; it equals the default mFileSize, but getFileSize returns a
     * stored size only when it is at least 0.
     */
    public static long FILE_UPLOADING = -1;
    public String mClientStructFileId = null;
    public boolean mWaitingForScan = false; // the file scanner has not passed the file yet

    public AttachmentDescriptor(AttachmentManager am) {
        super();
        mArchived = 0;
        mAttachmentManager = am;
    }

    /**
     * returns filesize in bytes, or FILE_UPLOADING while the upload is in progress
     */
    public long getFileSize() {

        // check if file is still uploading to server.
        if (BugManager.getInstance(this.mContextId).isAttachmentUploading(mAttachmentId)) {
            return FILE_UPLOADING;
        }

        if (mFileSize >= 0) {
            return mFileSize;
        }

        // The storage helper is asked for the size directly; if that throws, the length of the
        // full content is used instead, and 0 when that also fails.
        if (this.mAttachmentManager.getAttachmentStorageHelper() != null) {
            try {
                return this.mAttachmentManager.getAttachmentStorageHelper().getContentSize(this);
            } catch (Exception ex) {
                // fall back to reading the whole content
                ex.printStackTrace();
                try {
                    return this.mAttachmentManager.getAttachmentStorageHelper().getContent(this).length();
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
                return 0;
            }
        } else {
        // Without a storage helper, the size comes from the file-based helper.
        return com.other.AttachmentFileHelper.getInstance(this.mAttachmentManager).getFileSize(this);
        }
    }

    /**
     * return a string representing file size suitable for presentation on screen
     */
    public String getPresentationFileSize() {
        // Sizes of 1024 bytes or more are shown in whole KB, rounded down, e.g. 2047 gives "1KB"
        // and 500 gives "500B"; any other negative size keeps "?KB".
        String size = "?KB";
        long fsize = getFileSize();
        if (fsize == FILE_UPLOADING) {
            size = "Uploading";
        } else if (fsize >= 1024) {
            size = (fsize / 1024) + "KB";
        }
        else if (fsize >= 0) {
            size = fsize + "B";
        }
        return size;
    }

    /**
     * TODO: rename to getStringAsBytes()
     */
    public static byte[] getByteArray(String contents) {
        // With useCharset false the bytes are ISO-8859-1 and the prefix character is ignored.
        return getByteArray(contents, false, 'x');
    }

    public static byte[] getByteArray(String contents, boolean useCharset,
                                      char charsetPrefix) {
        byte[] byteArray = null;

        try {
            if (useCharset) {

                // The header line is added only for a prefix other than 'x' and when the bug
                // charset differs from the default, e.g. prefix '#' and a bug charset of UTF-8 put
                // "#UTF-8\n" before the text.
                if (charsetPrefix != 'x' &&
                    !MyByteArrayOutputStream.defaultCharset.equals(MyByteArrayOutputStream.getBugCharset())) {
                    // Add metadata to the beginning of the file specifying the
                    // character encoding so we know not to forcibly change it.
                    contents = charsetPrefix +
                        MyByteArrayOutputStream.getBugCharset() + "\n" + contents;
                }
                byteArray = contents.getBytes(MyByteArrayOutputStream.getBugCharset());
            }
            else {
                byteArray = contents.getBytes("ISO-8859-1");
            }
        }
        catch (Exception e1) {
            // If encoding fails, ISO8859_1 and then LATIN1 are tried as alternative charset names;
            // if all of them fail, the method returns null.
            ExceptionHandler.handleException(e1);
            try {
                byteArray = contents.getBytes("ISO8859_1");
            }
            catch (Exception e2) {
                ExceptionHandler.handleException(e2);
                try {
                    byteArray = contents.getBytes("LATIN1");
                }
                catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        }

        return byteArray;
    }

    /**
     * A null or empty version becomes "1.0", a folder id of zero or below is stored as -1, and
     * mAttachmentDate is set to the time of construction.
     */
    public AttachmentDescriptor(long bugId,
                                String originalName,
                                String contentType,
                                String comment,
                                String who,
                                String version,
                                long folderId, AttachmentManager am
                                ) throws IOException {

        mBugId = bugId;
        mArchived = 0;
        mOriginalFilename = originalName;
        mContentType = contentType;
        mComment = comment;
        mAttachmentDate = new Date();
        mCreatedBy = who;
        if (version == null || version.length() == 0) {
            this.mVersion = "1.0";
        }
        else {
            this.mVersion = version;
        }

        if (folderId > 0) {
            this.mFolderId = folderId;
        }
        else {
            this.mFolderId = -1;
        }

        this.mAttachmentManager = am;

    }

    /**
     * Write a String directly to disk as
     * ISO-8859-1 bytes.
     */
    public static void writeString(String filename, String data) {
        // The file is overwritten rather than appended to, and errors are logged instead of
        // thrown.
        try {
            byte[] byteArray = getByteArray(data);
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(
                filename, false));
            dos.write(byteArray);
            dos.close();
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    public String toString() {
        return "Attachment " + mAttachmentId + ", " + mOriginalFilename;
    }

}
