/*
 * Orders attachment descriptors by the number in their stored file name, higher numbers first, and
 * reports 1 for equal numbers. attNum cuts off the manager's attachment prefix and parses the
 * digits before the first dot, e.g. prefix "att" and "att42.dat" give 42.
 */
package com.other;

/**
 * TODO: handle exceptions
 *
 */
public class AttachmentComparer
    implements Comparer {

    private AttachmentManager mAttachmentManager;

    public AttachmentComparer(AttachmentManager am) {
        mAttachmentManager = am;
    }

    private int attNum(Object o) {
        AttachmentDescriptor descriptor = (AttachmentDescriptor) o;
        String s = descriptor.mAttachmentFilename;
        s = s.substring(mAttachmentManager.getAttachmentPrefix().length());

        int index = s.indexOf('.');
        s = s.substring(0, index);

        return Integer.parseInt(s);
    }

    public int compare(Object o1, Object o2) {
        int i1 = attNum(o1);
        int i2 = attNum(o2);

        if (i1 > i2) {
            return -1;
        }
        else {
            return 1;
        }
    }
}
