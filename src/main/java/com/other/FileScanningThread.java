/*
 * Background thread that polls each context's scan folder and runs an external scanner on
 * attachments marked as waiting. Every pass reads the global properties, and the work only runs
 * when FILESCANNING is "1". A "N.waiting" marker is matched to attachment "N.att", whose file path
 * is put into the configured command. The scanner's standard output decides whether a ".result" or
 * ".error" file is written next to the marker. run repeats checkFiles with a 5 second pause until
 * BugTrack.mExitFlag is set.
 */
package com.other;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;

public class FileScanningThread extends Thread {
	/**
	 * Milliseconds slept when scanning is disabled and after each failed scan, on top of the 5
	 * second pause in run.
	 */
	public static final int FULL_TIMEOUT = 60000;

	public static final String SCANWAITING = ".waiting";
	public static final String SCANRESULT = ".result";
	public static final String SCANERROR = ".error";
	public static final String SCANDIR = "SCANDIR";
	public static final String SCANQUARANTINE = "QUARANTINE";

	public void checkFiles() {
		try {
			Properties props = ContextManager.getGlobalProperties(0);
			String running = (String) props.get("FILESCANNING");
			if (!"1".equals(props.get("FILESCANNING"))) {
				//File scanning is not enabled
				Thread.sleep(FULL_TIMEOUT);
				return;
			}
			String scanningCommand = (String) props
					.get("sFileScanningCommand");
			String scanningConfirmText = (String) props
					.get("sFileScanningConfirmText");

			Enumeration e = ContextManager.getContextList();
			while (e.hasMoreElements()) {
				Integer contextNo = (Integer) e.nextElement();
				BugManager bm = BugManager.getInstance(contextNo);
				File scanFolder = new File(bm.mBugDir, SCANDIR);

				File[] listOfFiles = scanFolder.listFiles();
				for (int i = 0; (listOfFiles != null) && (i < listOfFiles.length); i++) {
					if (listOfFiles[i].isFile()) {
						if (listOfFiles[i].getName().endsWith(SCANWAITING)) {
							//We have found a file waiting to be processed
							String filename = FilenameUtils
									.getName(listOfFiles[i].getPath());

							//Skip files whose scan has already failed
							File errorFile = new File(scanFolder, Util
									.replaceString(filename,
											FileScanningThread.SCANWAITING,
											FileScanningThread.SCANERROR));
							// An existing "N.error" file means this marker already failed, so it
							// is skipped on every later pass until that file is removed.
							if (errorFile.exists()) {
								//Do not continue processing this file
								continue;
							}
							
							AttachmentDescriptor ad = bm.getAttachment(Util
									.replaceString(filename,
											FileScanningThread.SCANWAITING,
											".att"));
							File attFile = new File(bm.mBugDir,
									ad.mAttachmentFilename);
							//Start up the task
							String cmd = scanningCommand;
							String results = "scanningCommand: " + cmd + "\r\n";
							cmd = Util.replaceString(scanningCommand,
									"INFILE", attFile.getPath());
							results += "INFILE scanningCommand: " + cmd + "\r\n";
							cmd = Util
									.replaceString(
											cmd,
											"FITQUARANTINE",
											bm.mBugDir + File.separator
													+ SCANDIR + File.separator
													+ SCANQUARANTINE);
							results += "QUARANTINE scanningCommand: " + cmd + "\r\n";
							Process child = Runtime.getRuntime().exec(cmd);
							InputStream in = child.getInputStream();
							String result = new String();
							int c;
							// Reads standard output to end of stream one character at a time, so
							// the pass waits until the scanner closes its output.
							while ((c = in.read()) != -1) {
								result = result + (char) c;
							}
							in.close();
							boolean complete = false;
							if (result.indexOf(scanningConfirmText) >= 0) {
								// Success writes the scanner output over the "N.waiting" marker
								// and then renames it to "N.result", so the marker is not seen
								// again.
								File fOut = new File(scanFolder, filename);
								PrintWriter writer = new PrintWriter(fOut);
								writer.write(result);
								writer.close();
								fOut.renameTo(new File(scanFolder, Util
										.replaceString(filename,
												FileScanningThread.SCANWAITING,
												FileScanningThread.SCANRESULT)));
								ad.mWaitingForScan = false;
							} else {
								System.out.println(results);
								System.out.println("Scanning Result: "
										+ scanningConfirmText
										+ " not found in :/n" + result);
								File fOut = new File(scanFolder, Util
										.replaceString(filename,
												FileScanningThread.SCANWAITING,
												FileScanningThread.SCANERROR));
								PrintWriter writer = new PrintWriter(fOut);
								writer.write(result);
								writer.close();
								ExceptionHandler.addMessage("FileScanning Problem: see:" +fOut.getPath());
								// Failure pauses this pass for a full minute, and the written
								// "N.error" file keeps the marker from being retried.
								Thread.sleep(FULL_TIMEOUT);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}

	}

	public void run() {
		while (!BugTrack.mExitFlag) {
			checkFiles();
			try {
				sleep(5000);
			}
			catch(Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
	}

	/**
	 * Only prints a start line; it does not start the thread.
	 */
	public static void main(String[] argv) {
		System.out.println("Starting: CheckFileScanning");
	}
}
