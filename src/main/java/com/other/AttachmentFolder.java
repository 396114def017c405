package com.other;

import java.util.Date;
import java.util.Vector;

/**
 * A folder is a way to categorize attachments for a bug.
 * A folder has an id, a parent folder id, a bug id, a name,
 * 0 or more sub folders, 0 or more attachment descriptors.
 */
public class AttachmentFolder {

    /**
     * This is an instance field, so each folder holds its own copy of the root name.
     */
    public String ROOTFOLDERNAME = "Main Folder";

    public int mContextId = -1;
    public int mArchived = 0;
    public long mFolderId = -1;
    public long mParentFolderId = -1;
    public long mBugId = -1;
    public boolean mGlobal = false;
    public String mFolderName = null;
    public String mCreatedBy = null;
    public Date mCreatedDate = null;

    /**
     * Starts empty in every constructor. The getters hand out this same vector, so callers'
     * changes alter the folder.
     */
    public Vector mAttachmentList = new Vector(); //holds AttachmentDescriptor objects
    public Vector mFolderList = new Vector(); //holds AttachmentFolder objects

    /**
     * Constructor for the Root folder
     */
    public AttachmentFolder() {
        // The root folder always has id 0. Its parent and bug ids keep their default of -1.
        mFolderId = 0;
        mFolderName = ROOTFOLDERNAME;
    }

    /**
     * Constructor for the Root folder of a given bug
     */
    public AttachmentFolder(long bug_id) {
        mFolderId = 0;
        mFolderName = ROOTFOLDERNAME;
        mBugId = bug_id;
    }

    /**
     * Constructor for a folder with all attributes given
     */
    public AttachmentFolder(long id, long parent_id, long bug_id, boolean is_global,
                            String folder_name, String creator,
                            Date create_date) {

        mFolderId = id;
        mParentFolderId = parent_id;
        mBugId = bug_id;
        mGlobal = is_global;
        mFolderName = folder_name;
        mCreatedBy = creator;
        mCreatedDate = create_date;
        
    }

    public void addAttachment(AttachmentDescriptor ad) {
        mAttachmentList.add(ad);
    }

    /**
     * This returns the live list, not a copy.
     */
    public Vector getAttachmentList() {
        return mAttachmentList;
    }

    public void addFolder(AttachmentFolder folder) {
        mFolderList.add(folder);
    }

    public Vector getFolderList() {
        return mFolderList;
    }

}
