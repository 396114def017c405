/*
 * Declares the operations an attachment storage backend provides: availability and connection
 * state, loading, storing, updating, deleting and archiving attachments, reading content as a
 * string, as a size or as a stream, and handling versions and folders. Version methods take an
 * owning attachment together with the version's own descriptor. Folder methods take a group or
 * parent AttachmentFolder. Most operations declare IOException and SelroriaDataAccessException.
 */
package com.other;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * IAttachmentStorageHelper.java
 * <p>
 * Interface for attachment storage helper.
 */

public interface IAttachmentStorageHelper
{
    /**
     * The first four methods match the error, connection and availability methods that the other
     * storage helper interfaces here declare.
     */
    public abstract String getDataAccessError();

    public abstract boolean checkDataConnection();


        public abstract boolean isDataAvailable();

    public abstract void setDataAvailable(boolean value);

    /**
     * Looks an attachment up by its long id.
     */
    public abstract AttachmentDescriptor loadAttachment(long attachId)
        throws SelroriaDataAccessException, IOException;

    public abstract void archiveAttachment(AttachmentDescriptor ad)
        throws IOException, SelroriaDataAccessException;

    /**
     * Unlike archiveAttachment, this takes only an id and returns a Vector.
     */
    public abstract Vector unarchiveAttachment(long attachId)
        throws IOException, SelroriaDataAccessException;

    public abstract void deleteAttachment(AttachmentDescriptor ad)
        throws IOException, SelroriaDataAccessException;

    public abstract void deleteArchivedAttachments(long BugId)
        throws IOException, SelroriaDataAccessException;

    public abstract void updateAttachment(AttachmentDescriptor attachment)
        throws SelroriaDataAccessException, IOException;

    /**
     * There are two overloads: this one carries an isEvent flag, and the next one omits it.
     */
    public abstract void storeAttachment(AttachmentDescriptor attachment,
        Object content, boolean isEvent)
        throws SelroriaDataAccessException, IOException;
public abstract void storeAttachment(AttachmentDescriptor attachment,
                                         Object content)
            throws SelroriaDataAccessException, IOException;

    public abstract void init()
        throws IOException;

    public abstract String getContent(AttachmentDescriptor attachment)
        throws IOException, SelroriaDataAccessException;

    public abstract long getContentSize(AttachmentDescriptor attachment)
        throws IOException, SelroriaDataAccessException;

    public abstract InputStream getContentAsStream(AttachmentDescriptor attachment)
        throws IOException, SelroriaDataAccessException;

    public abstract void deleteAttachmentData()
        throws Exception;

    /**
     * Takes a versions table along with the attachment and returns a Hashtable.
     */
    public abstract Hashtable getAttachmentVersionList(
        Hashtable versions, AttachmentDescriptor attachment);

    /**
     * The four version-changing methods share one shape: an owner, a version descriptor, and
     * content for store and swap.
     */
    public abstract void deleteAttachmentVersion
        (
        AttachmentDescriptor owner,
        AttachmentDescriptor attachment)
        throws IOException, SelroriaDataAccessException;
    public abstract void updateAttachmentVersion
        (
       AttachmentDescriptor owner,
        AttachmentDescriptor attachment)
       throws IOException, SelroriaDataAccessException;
    public abstract void storeAttachmentVersion
        (
        AttachmentDescriptor owner,
        AttachmentDescriptor attachment, Object content)
        throws SelroriaDataAccessException, IOException;
    public abstract void swapAttachmentVersion
          (
              AttachmentDescriptor owner,
              AttachmentDescriptor attachment, Object content)
          throws IOException, SelroriaDataAccessException;

    /**
     * There are three version readers, matching the three content readers: text, size and stream.
     */
    public abstract String getVersionContent(
        AttachmentDescriptor owner,
        AttachmentDescriptor version)
        throws IOException, SelroriaDataAccessException;

    public abstract long getVersionContentSize(
        AttachmentDescriptor owner,
        AttachmentDescriptor version)
        throws IOException, SelroriaDataAccessException;

    public abstract InputStream getVersionContentAsStream(
        AttachmentDescriptor owner,
        AttachmentDescriptor version)
        throws IOException, SelroriaDataAccessException;

    /**
     * Takes a table of root folders and a parent folder and returns an AttachmentFolder.
     */
    public abstract AttachmentFolder getAttachmentFolders(
        Hashtable rootFolders, AttachmentFolder parentFolder)
        throws IOException, SelroriaDataAccessException;

    public abstract void storeAttachmentFolder(AttachmentFolder groupFolder)
        throws IOException, SelroriaDataAccessException;

    public abstract void deleteAttachmentFolder(AttachmentFolder groupFolder)
        throws IOException, SelroriaDataAccessException;

    /**
     * Finds a folder by id within a given group folder.
     */
    public abstract AttachmentFolder getAttachmentFolder(long folderId,
        AttachmentFolder groupFolder)
        throws IOException, SelroriaDataAccessException;
}
