/*
 * Holds the shared logging logic: a subclass sets the context, file name and setting name.
 * addMessage appends to the file and keeps a bounded in-memory copy, getStackTrace renders that
 * copy and clear empties it. mEnabled caches the switch, and setEnabled changes it together with
 * the stored setting.
 */
package com.other;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The common part of the loggers: a log per instance, written to logs/<mLogFileName><context>.log
 * when enabled, with the newest messages kept in memory for the admin pages.
 */
public class BaseLogger {

	public static final String NL = System.getProperty("line.separator");

	/**
	 * Shared by every subclass, so each one prefixes its keys, as in "soap3" and
	 * "eventScheduling3".
	 */
	protected static Hashtable mInstanceTable = new Hashtable();
	private static int MAX_KEEP_MESSAGES = 1000;

	public int mContextId = -1;
	protected String mLogFileName = "log";
	protected String mSettingName = null;
	protected boolean mEnabled = false;
	private Vector mRecords = new Vector();
	private Vector mDates = new Vector();

	/**
	 * Reads the stored setting, where only its presence counts; addMessage checks the cached
	 * mEnabled instead.
	 */
	public boolean getEnabled() {
		return mSettingName != null && ContextManager.getGlobalProperties(mContextId).get(mSettingName) != null;
	}

	public void setEnabled(boolean on) {
		mEnabled = on;
		Properties props = ContextManager.getGlobalProperties(mContextId);
		if (on) {
			props.put(mSettingName, "1");
		} else {
			props.remove(mSettingName);
		}
		try {
			// If saving fails the error is logged, but mEnabled and the in-memory properties have
			// already changed.
			ContextManager.getConfigInfo(mContextId).updateHashtable(ConfigInfo.SERVER, props);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	public synchronized void addMessage(String message) {
		if (!mEnabled) return;
		// For example, mLogFileName "soap" in context 2 gives logs/soap2.log, which is opened for
		// appending.
		String fileName = "logs/" + mLogFileName + mContextId + ".log";
		try {
			MailServerLogger.createLogsDir();
			PrintWriter pw = new PrintWriter(new FileOutputStream(fileName, true));
			pw.write("[" + new Date() + "] - " + message + NL);
			pw.close();
			ExceptionHandler.shrinkLogFile(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mRecords.addElement(message);
		mDates.addElement(new Date());
		// mRecords and mDates stay parallel; past 1000 entries the oldest pair is dropped, and
		// messages are kept even when the file write failed.
		if (mRecords.size() > MAX_KEEP_MESSAGES) {
			mRecords.removeElementAt(0);
			mDates.removeElementAt(0);
		}
	}

	public synchronized String getStackTrace() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		for (int c = 0; c < mRecords.size(); c++) {
			pw.print("[" + mDates.elementAt(c) + "] - " + mRecords.elementAt(c) + "\n");
		}
		pw.close();
		return sw.toString();
	}

	public synchronized void clear() {
		mRecords.setSize(0);
		mDates.setSize(0);
	}
}
