/*
 * Sorts attachment folders by ascending folder id, returning -1, 0 or 1; the stored attachment
 * manager plays no part in the comparison.
 */
package com.other;

public class AttachmentFolderComparer
    implements Comparer {

    private AttachmentManager mAttachmentManager;

    public AttachmentFolderComparer(AttachmentManager am) {
        mAttachmentManager = am;
    }

    private long orderNum(Object o) {
        AttachmentFolder folder = (AttachmentFolder) o;

        return folder.mFolderId;
    }

    public int compare(Object o1, Object o2) {
        long i1 = orderNum(o1);
        long i2 = orderNum(o2);

        if (i1 > i2) {
            return 1;
        }
        else if (i1 == i2)
            return 0;
        else {
            return -1;
        }
    }
}
