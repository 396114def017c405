/*
 * Collects exceptions and text messages for the application. Each one can be echoed to standard
 * output, appended to a log file, and kept in memory as one of the latest 1000 records with its
 * timestamp. A single lazily created instance holds the two parallel lists of records and dates,
 * and static helpers route calls to it. Repeated identical messages are folded into the previous
 * record as "+" marks, and the default log is trimmed to its tail once it grows past five million
 * bytes. The in-memory records can be dumped as text or, for tests, turned into a thrown
 * exception.
 */
package com.other;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Vector;

public class ExceptionHandler {
	public static String DEFAULTLOG = "except.log";

	public static String OGNLLOG = "ognl.log";

	private static ExceptionHandler mInstance = null;

	private static int MAX_KEEP_EXCEPTIONS = 1000;

	/**
	 * mRecords and mDates stay index-aligned, because every add or trim touches both, so
	 * getStackTrace can pair each record with its date.
	 */
	Vector mRecords = new Vector();
	Vector mDates = new Vector();
	
	boolean mWriteFlag = true;
	boolean mPrintFlag = true;
	
	public synchronized void setWrite(boolean flag) {
		mWriteFlag = flag;
	}
	
	public synchronized void setPrint(boolean flag) {
		mPrintFlag = flag;
	}
	
	public static ExceptionHandler getInstance() {
		if (mInstance == null) {
			mInstance = new ExceptionHandler();
		}
		return mInstance;
	}

	public synchronized void clear() {
		mRecords.setSize(0);
		mDates.setSize(0);
	}

	/**
	 * Text is concatenated onto the last record when that record is a String; if the list is empty
	 * or ends with an exception, a new timestamped message record is started instead.
	 */
	public synchronized void handleAppendMessage(String message) {
		if (mPrintFlag) System.out.print(message);
		if (mWriteFlag) {
			try {
				FileOutputStream fos = new FileOutputStream("except.log", true);
	
				PrintWriter pw = new PrintWriter(fos);
				pw.write(message);
				pw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Object obj = null;
		if (mRecords.size() > 0) obj = mRecords.lastElement();

		if (obj instanceof String) {
			String oldmessage = (String) obj;
			message = oldmessage + message;

			if (oldmessage != null)
				mRecords.setElementAt(message, mRecords.size() - 1);
		} else {
			handleAddMessage(message);
		}
	}
	
	public synchronized void handleAddMessage(String message) {
		if (mPrintFlag) System.out.println("[" + new Date() + "] - Message: " + message);

		if (mWriteFlag) {
			try {
				FileOutputStream fos = new FileOutputStream("except.log", true);
	
				PrintWriter pw = new PrintWriter(fos);
				pw.write(BaseLogger.NL + "[" + new Date() + "] - Message: ");
				pw.write(message);
				pw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mRecords.addElement(message);
		mDates.addElement(new Date());
		// Once the list exceeds 1000 entries the oldest record and date are dropped, keeping the
		// most recent 1000.
		if (mRecords.size() > MAX_KEEP_EXCEPTIONS) {
			mRecords.removeElementAt(0);
			mDates.removeElementAt(0);
		}
	}

	public synchronized void recordException(String fn, Throwable t) {
		if (mPrintFlag) t.printStackTrace();

		if (mWriteFlag) {
			try {
				FileOutputStream fos = new FileOutputStream(fn, true);
	
				PrintWriter pw = new PrintWriter(fos);
				Date d = new Date();
				pw.write(BaseLogger.NL + "[" + d + "] - Exception: ");
				System.out.println(d);
				t.printStackTrace(pw);
	
				pw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The size check always runs against except.log, whichever file fn named.
			shrinkLogFile("except.log");
		}
		mRecords.addElement(t);
		mDates.addElement(new Date());
		if (mRecords.size() > MAX_KEEP_EXCEPTIONS) {
			mRecords.removeElementAt(0);
			mDates.removeElementAt(0);
		}
	}

	public static synchronized void shrinkLogFile(String file) {
		try {

			File log = new File(file);
			// Above 5,000,000 bytes the log is cut to roughly its last 1,000,000 bytes. The reader
			// skips to the cut point and reads the rest of the partial line there, and the byte
			// copy then starts past that line's length so the kept text begins after it.
			if (log.length() > (5 * 1000000)) {
				BufferedReader br = new BufferedReader(new FileReader(log));
				long toSkip = log.length() - (1000000);
				br.skip(toSkip);
				String partialLine = br.readLine();
				br.close();

				FileInputStream fis = new FileInputStream(log);
				BufferedInputStream bis = new BufferedInputStream(fis);
				bis.skip(toSkip + partialLine.length());
				File newLog = new File("except-temp.log");
				FileOutputStream fos = new FileOutputStream(newLog);
				int readLen = 0;
				byte[] buffer = new byte[1000];
				while ((readLen = bis.read(buffer, 0, buffer.length)) > 0) {
					fos.write(buffer, 0, readLen);
				}

				fos.close();
				bis.close();
				fis.close();
				// The trimmed copy is written to except-temp.log first and then renamed over the
				// original.
				log.delete();
				newLog.renameTo(log);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized String getStackTrace() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		int c;
		for (c = 0; c < mRecords.size(); c++) {
			Object obj = mRecords.elementAt(c);
			if (obj instanceof Throwable) {
				pw.print("[" + mDates.elementAt(c) + "] - Exception\n");
				Throwable t = (Throwable) obj;
				t.printStackTrace(pw);
			} else if (obj instanceof String) {
				pw.print("[" + mDates.elementAt(c) + "] - Message\n");
				String message = (String) obj;
				pw.print(message + "\n");
			} else {
				pw.print("[" + mDates.elementAt(c) + "] -- unknown\n");
				pw.print(obj);
			}
		}
		pw.close();
		return sw.toString();
	}

	public static synchronized void handleException(Throwable t) {
		ExceptionHandler.getInstance();
		handleException(DEFAULTLOG, t);
	}

	public static void handleException(String fn, Throwable t) {
		ExceptionHandler eh = ExceptionHandler.getInstance();
		eh.recordException(fn, t);
	}

	static String lastMessage = "";
	public static void addMessage(String message) {
		
		// Identical consecutive messages are collapsed: sending "disk full" three times stores one
		// record "disk full++" and writes the extra marks to the log without new timestamps.
		if (!message.equals(lastMessage)) {
			getInstance().handleAddMessage(message);
		} else {
			ExceptionHandler.getInstance().appendMessage("+");
		}
		lastMessage = message;
	}

	public static void appendMessage(String message) {
		ExceptionHandler.getInstance().handleAppendMessage(message);
	}

	/**
	 * Throw an exception if there is anything in the exception handler
	 */
	public static void junitHook() throws Exception {
		ExceptionHandler eh = ExceptionHandler.getInstance();
		String ehOut = eh.getStackTrace();
		// Any stored record, whether message or exception, makes this throw, with the full dump as
		// the exception text.
		if (ehOut.length() > 0) {
			throw new Exception(ehOut);
		}
	}

	public static void handleExceptions(Vector v) {
		for (int i = 0; i < v.size(); i++) {
			// Each element is cast to Exception, so the vector must hold only Exception instances.
			handleException((Exception) v.elementAt(i));
		}
	}

}
