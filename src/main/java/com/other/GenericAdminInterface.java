package com.other;

/**
 * An admin page built on GenericAdmin that is told before a confirmed delete or delete-all
 * removes an entry.
 */
public interface GenericAdminInterface {

	/**
	 * Runs before removal, so the entry can still be read.
	 */
	public void deleteConfirmationCallback(Request r, String key);

	public void deleteAllConfirmationCallback(Request r, String key);
}
