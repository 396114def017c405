/*
 * Admin-only action that rewrites the timestamps of every stored bug with random values, then
 * stores each bug. For each bug, the first history entry is pushed back from now by up to 89 days,
 * 4 hours and 59 minutes, and that time also becomes the entry date. Each later entry moves
 * forward from the previous entry's time by up to 2 days, 23 hours and 59 minutes, carried between
 * entries in mDateLastModified. With customFields set, the date-type user fields get times shortly
 * after the last entry. Without ok, the request goes to the import page.
 */
package com.other;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class RandomizeAllDataConfirm implements Action {

	public void process(Request req) {
		
		// Only a session holding ADMIN may rewrite data; anyone else gets the no-permission error
		// page.
		if (req.mLongTerm.get("ADMIN") == null) {
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		BugManager bm = ContextManager.getBugManager(req);
		boolean doCustomFields = req.mCurrent.get("customFields") != null;
		
		// The rewrite runs only on confirmation; the else branch hands the request back to the
		// admin import page.
		if (req.mCurrent.get("ok") != null) {
			try {
				
				Hashtable userFields = bm.getFieldTable();
				Vector dateFields = new Vector();
				
				// Collects the date-type user fields once, so the last entry of every bug can
				// reuse the list.
				Enumeration e = userFields.elements();
				while (e.hasMoreElements()) {
					UserField uf = (UserField)e.nextElement();
					// type 5: date fields
					if (uf.mType == UserField.DATE_TYPE) {
						dateFields.add(uf);
					}
				}
				
				Thread.sleep(1);
				Random generator = new Random();
				generator.setSeed(System.currentTimeMillis());
				
				Hashtable list = bm.getBugList();
				Enumeration e1 = list.keys();
				while (e1.hasMoreElements()) {
					Long id = (Long)e1.nextElement();
					BugStruct bs = bm.getFullBug(id.longValue());
					
					for (int i = 0; i < bs.mBugHistory.size(); i++) {
						BugEntry be = (BugEntry)bs.mBugHistory.elementAt(i);
						int dayOffset;
						int hourOffset;
						int minuteOffset;

						Calendar cal = Calendar.getInstance();
						Date d;
					
						// Entry 0 anchors the chain; each later entry reads the previous entry's
						// time, which the bottom of this loop saves in mDateLastModified.
						if (i > 0) {
							cal.setTime(bs.mDateLastModified);
							dayOffset = generator.nextInt(3);
							hourOffset = generator.nextInt(24);
							minuteOffset = generator.nextInt(60);
						
							cal.add(Calendar.DAY_OF_YEAR, dayOffset);
							cal.add(Calendar.HOUR, hourOffset);
							cal.add(Calendar.MINUTE, minuteOffset);
							
							// Keep the time at or before now, not off in the future
							Date now = new Date();
							// A long history can walk past the current time, and every such entry
							// gets exactly now, so trailing entries may share one time.
							if (cal.getTime().before(now)) {
								d = cal.getTime();
							}
							else {
								d = now;
							}
							
							be.mWhen = d;
						}
						else {
							dayOffset = generator.nextInt(90) * -1;
							hourOffset = generator.nextInt(5) * -1;
							minuteOffset = generator.nextInt(60) * -1;
							
							cal.add(Calendar.DAY_OF_YEAR, dayOffset);
							cal.add(Calendar.HOUR, hourOffset);
							cal.add(Calendar.MINUTE, minuteOffset);

							d = cal.getTime();
							be.mWhen = d;
							bs.mDateEntered = d;
						}

						if (doCustomFields) {
							// Each date field gets its own offset of 0-4 days, 0-23 hours and 0-59
							// minutes from a clone of cal, so cal itself is untouched. The result
							// is stored as a millisecond string on both the entry and the bug.
							if (i == (bs.mBugHistory.size() - 1)) { // do custom fields for the last entry
								for (int c = 0; c < dateFields.size(); c++) {
									UserField uf = (UserField)dateFields.get(c);
								
									dayOffset = generator.nextInt(5);
									hourOffset = generator.nextInt(24);
									minuteOffset = generator.nextInt(60);
									
									Calendar cal2 = (Calendar)cal.clone();
									cal2.add(Calendar.DAY_OF_YEAR, dayOffset);
									cal2.add(Calendar.HOUR, hourOffset);
									cal2.add(Calendar.MINUTE, minuteOffset);

									d = cal2.getTime();
									be.setUserField(uf, "" + d.getTime());
									bs.setUserField(uf, "" + d.getTime());
								}
							}
						}
						
						bs.mDateLastModified = d; // Remember the last modified for next
					}
					// Each bug is stored as soon as it is rewritten, so an exception stops the
					// loop with earlier bugs already changed and no done page set.
					bm.storeBug(bs);
				}
				
				req.mCurrent.put("page", "com.other.info");
				req.mCurrent.put("infoMessage", "done");
				
			}
			catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
		else {
			req.mCurrent.put("page", "com.other.AdminDataImport");
			HttpHandler.getInstance().processChain(req);
		}
	}
}
