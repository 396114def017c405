/*
 * Orders attachment folders by ascending folder id.
 */
package com.other;

public class AttachmentFolderComparator implements Comparer {
	private AttachmentManager attachmentManager;

	public AttachmentFolderComparator(AttachmentManager attachmentManager) {
		this.attachmentManager = attachmentManager;
	}

	/**
	 * Throws ClassCastException if either argument is not an AttachmentFolder.
	 */
	private long getFolderId(Object o) {
		AttachmentFolder folder = (AttachmentFolder) o;
		return folder.mFolderId;
	}

	public int compare(Object o1, Object o2) {
		long id1 = getFolderId(o1);
		long id2 = getFolderId(o2);
		// Comparing explicitly avoids the overflow that subtracting two long ids and casting to
		// int could cause.
		if (id1 > id2)
			return 1;
		else if (id1 == id2)
			return 0;
		else
			return -1;
	}

}
