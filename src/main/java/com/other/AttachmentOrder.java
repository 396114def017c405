/*
 * Orders attachment descriptors by the integer in each filename between the manager's attachment
 * prefix and the first dot.
 */
package com.other;

public class AttachmentOrder implements Comparer {

	private AttachmentManager manager;
	public AttachmentOrder(AttachmentManager m) {
		manager = m;
	}
	private int attachmentNumber(Object o){
		AttachmentDescriptor d=(AttachmentDescriptor)o;
		String s =d.mAttachmentFilename.substring(manager.getAttachmentPrefix().length());
		int dot = s.indexOf('.');
		return Integer.parseInt(s.substring(0,dot));
	}
	public int compare(Object arg0, Object arg1) {
		int i = attachmentNumber(arg0);
		int j = attachmentNumber(arg1);
        // Equal numbers also give -1, so compare never returns 0.
        if (i>j) return 1;
		else return -1;
	}

}
