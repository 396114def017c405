/*
 * Declares the contract for keeping attachments: storing, updating, versioning, reading back as
 * text or as a stream, listing and deleting them, and arranging them in a folder tree.
 * Implementations also expose their naming settings and a storage helper. Content is passed as a
 * plain Object, and most operations that touch storage declare both IOException and
 * SelroriaDataAccessException.
 */
package com.other;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public interface AttachmentManager {
	/**
	 * The getters from here through getAttachmentFolderExtension expose the names, extensions,
	 * directories and pages an implementation uses; only the version directory and the folder file
	 * depend on an argument.
	 */
	public int getContextId();
	public String getAttachmentExtension();
	public String getAttachmentPrefix();
	public String getAttachmentCountFile();
	public String getAttachmentVersionCountFile();
	public String getAttachmentFolderCountFile();
	public String getAttachmentDirectory();
	public String getViewAttachmentPage();
	public String getEditAttachmentPage();
	public String getAttachmentVersionDirectory(AttachmentDescriptor spec);
	public String getAttachmentFolderFile(long folderId);
	public String getAttachmentFolderDirectory();
	public String getAttachmentFolderPrefix();
	public String getAttachmentFolderExtension();
	public IAttachmentStorageHelper getAttachmentStorageHelper();
	public long getGenericId(String pathToBaseFileInResources) throws IOException;
	/**
	 * Content is typed as Object, so one call can accept more than one content form; IO and
	 * data-access failures both reach the caller as checked exceptions.
	 */
	public void storeAttachment(AttachmentDescriptor spec, Object fileContents) throws IOException, SelroriaDataAccessException;
	public void updateAttachment(AttachmentDescriptor spec) throws IOException, SelroriaDataAccessException;
	public void addAttachment(AttachmentDescriptor spec);
	public void addAttachmentVersion(AttachmentDescriptor spec);
	public void deleteAttachment(AttachmentDescriptor spec) throws IOException, SelroriaDataAccessException;
	public AttachmentDescriptor getAttachment(String folderIdAndFileId);
	public Vector getAttachments(long folderId);
	public String getAttachmentContent(AttachmentDescriptor spec) throws IOException, SelroriaDataAccessException;
	/**
	 * Version operations take the owning descriptor as well as the version descriptor, so the
	 * version is always addressed together with its parent attachment.
	 */
	public String getAttachmentVersionContent(AttachmentDescriptor spec, AttachmentDescriptor version) throws IOException, SelroriaDataAccessException;
	public InputStream getAttachmentContentAsStream(AttachmentDescriptor spec) throws IOException, SelroriaDataAccessException;
	public InputStream getAttachmentVersionContentAsStream(AttachmentDescriptor spec, AttachmentDescriptor version) throws IOException, SelroriaDataAccessException;
	public Hashtable getAttachmentList();
	public void resetAttachmentList();
	public void deleteAttachmentVersion(AttachmentDescriptor spec, AttachmentDescriptor version) throws IOException, SelroriaDataAccessException;
	public Hashtable getAttachmentVersionList(AttachmentDescriptor spec);
	public void swapAttachmentVersion(AttachmentDescriptor spec, AttachmentDescriptor version, Object fileContents) throws IOException, SelroriaDataAccessException;
	public void storeAttachmentVersion(AttachmentDescriptor spec, AttachmentDescriptor version, Object contents) throws IOException, SelroriaDataAccessException;
	// Directory Methods
	public AttachmentFolder getAttachmentFolderRoot(long id, Vector dirPathForiegnKeyFetch) throws IOException, SelroriaDataAccessException;
	public void deleteAttachmentFolder(AttachmentFolder aFile) throws IOException, SelroriaDataAccessException;
	public void storeAttachmentFolder(AttachmentFolder af) throws IOException, SelroriaDataAccessException;
	/**
	 * Folder creation and lookup take both the parent and the root folder, so a caller must
	 * already hold the tree's root, such as the one returned by getAttachmentFolderRoot.
	 */
	public AttachmentFolder addAttachmentFolder(long id,
			Hashtable attributeList,
			AttachmentFolder parent,
			AttachmentFolder root) throws IOException, SelroriaDataAccessException;
	public AttachmentFolder getAttachmentFolder(long folderId, AttachmentFolder root, AttachmentFolder parent) throws IOException, SelroriaDataAccessException;
}
