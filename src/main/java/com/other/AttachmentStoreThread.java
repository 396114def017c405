/*
 * Stores one attachment's content on its own thread through the storage helper. It then
 * unregisters itself from MyByteArrayOutputStream under the descriptor's client file id, even when
 * the store throws an exception.
 */
package com.other;

public class AttachmentStoreThread extends Thread {
	private IAttachmentStorageHelper mAttachmentStorageHelper;
	private AttachmentDescriptor mAttachmentDescriptor;
	private Object mContent;
	
	public AttachmentStoreThread(IAttachmentStorageHelper helper, AttachmentDescriptor ad, Object contents) {
		mAttachmentStorageHelper = helper;
		mAttachmentDescriptor = ad;
		mContent = contents;
	}
	
	@Override
	public void run() {
		try {
			mAttachmentStorageHelper.storeAttachment(mAttachmentDescriptor, mContent, true);
		}
		catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		MyByteArrayOutputStream.removeAttachmentStoreThread(mAttachmentDescriptor.mClientStructFileId);	
	}
}
