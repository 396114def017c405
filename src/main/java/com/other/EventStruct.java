/*
 * Holds one scheduled event's settings and carries out the event when the scheduler fires it.
 * decodeEventInfo fills the fields from "Key: value" text, and toString writes the same layout
 * back. catchUp replays missed runs to find the next date; getNextExecutionDate,
 * calculateNextExecutionDate and getNextRepetition then compute it from mLastExecutionDate and
 * mRepetitionsRemaining. execute updates those two fields, then sends email, runs CSV export and
 * import, a backup, workflow rules and a hookup, in that order. sendEmail expands the notify list
 * into users and addresses and builds each message from getEventReport, getEventFilter and
 * getEventChart.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Cloneable allows Object.clone to copy an event field by field, so Vector and Hashtable fields
 * would be shared by the original and the copy.
 */
public class EventStruct implements Cloneable {

	/**
	 * Values of mRepeatRadio: NONE runs once at the start date, REPEATEVERY steps by mRepeatEvery
	 * units of mRepeatEveryType, and REPEAT steps by one unit of mRepeatType. NONE is also the
	 * constructor's default for mEndRadio, and because it equals ENDAFTERREPS, a fresh event
	 * counts as ending after repetitions.
	 */
	public static int NONE = 0;
	public static int REPEATEVERY = 1;
	public static int REPEAT = 2;
	/**
	 * Values of mEndRadio, checked in calculateNextExecutionDate before any repeat step is
	 * computed.
	 */
	public static int ENDAFTERREPS = 0;
	public static int ENDAFTERDATE = 1;
	public static int ENDNEVER = 2;
	/**
	 * Units for mRepeatEveryType, multiplied by mRepeatEvery in getNextRepetition.
	 */
	public static int MINUTES = 0;
	public static int HOURS = 1;
	public static int DAYS = 2;
	public static int WEEKS = 3;
	public static int MONTHS = 4;
	/**
	 * Units for mRepeatType, always stepped by one. getNextRepetition handles HOURLY like HOURS,
	 * DAILY like DAYS, WEEKLY like WEEKS and MONTHLY like MONTHS. DAILYMONFRI has no counterpart
	 * and skips weekends.
	 */
	public static int HOURLY = 5;
	public static int DAILYMONFRI = 6;
	public static int DAILY = 7;
	public static int WEEKLY = 8;
	public static int MONTHLY = 9;

	/**
	 * getEventFilter returns a table holding only this key when filterNonEmpty is set and no items
	 * match; both send paths skip the message when they see it.
	 */
	public static String FILTER_EMPTY = "FILTER_EMPTY";
	/**
	 * Read from the request after the report runs; together with mFilterNonEmpty it makes
	 * getEventReport return null.
	 */
	public static String REPORT_EMPTY = "REPORT_EMPTY";
	/**
	 * Workflow validation puts this key in the request when it creates an item; executeWorkflow
	 * counts it and removes it before the next item.
	 */
	public static String CREATED_NEW_ITEM = "CREATED_NEW_ITEM";
	/**
	 * Put in the email request only when the event has a message, so that text appears above the
	 * report content.
	 */
	public static String CONTENT_ABOVE = "CONTENT_ABOVE";

	/**
	 * Stays -1 until decodeEventInfo reads the Id line.
	 */
	public long mId;
	public int mContextId = -1;
	public String mEventName;
	public String mEventOwner;
	/**
	 * Set to null in the constructor and not read in this class.
	 */
	public String mFilename;

	// report and chart
	public long mReportId; // -1 default as no report
	/**
	 * -1 means no filter. -2 selects the built-in "All" filter, which sendEmail creates instead of
	 * looking it up.
	 */
	public long mFilterId; // -1 as no filter
	/**
	 * The constructor does not set this field, so it starts at 0. sendEmail treats only -1 as
	 * meaning no chart.
	 */
	public long mChartId;

	// date settings
	public Date mStartDate;
	/**
	 * One of ENDAFTERREPS, ENDAFTERDATE or ENDNEVER.
	 */
	public Integer mEndRadio;
	/**
	 * Read only when mEndRadio is ENDAFTERDATE, and it must not be null then.
	 */
	public Date mEndDate;
	/**
	 * Configured repetition count. catchUp copies it into mRepetitionsRemaining, and a null value
	 * becomes 0 there.
	 */
	public Integer mEndAfterRepetitions;
	/**
	 * Runtime countdown set by catchUp and decremented by execute and catchUp. toString does not
	 * write it, so it is rebuilt after decoding.
	 */
	public Integer mRepetitionsRemaining;
	public Integer mRepeatRadio;
	public Integer mRepeatEvery;
	public Integer mRepeatEveryType;
	public Integer mRepeatType;

	// email settings
	public boolean mEmailChecked;
	/**
	 * Raw list of user names, group names and email addresses, split by
	 * SystemMessage.stripEmailList.
	 */
	public String mNotifyList;
	public String mSubject;
	public String mMessage;
	/**
	 * When set, an empty filter or empty report suppresses the email for that recipient.
	 */
	public boolean mFilterNonEmpty;
	/**
	 * Drops the filter description from the report heading.
	 */
	public boolean mNoFilterDefInReport;
	/**
	 * Runs the report in CSV mode and attaches the file as report.csv.
	 */
	public boolean mSendReportAsCsv;
	/**
	 * Writes the report as a CSV file during execute instead of mailing it.
	 */
	public boolean mExportReportAsCsv;
	/**
	 * Imports a CSV file named after the event, if one exists, during execute.
	 */
	public boolean mImportFromCsvFile;

	// email reminder settings
	public boolean mRemindAssignedToChecked;
	public boolean mRemindCreatorChecked;
	public boolean mRemindNotifyListChecked;
	/**
	 * Names passed to MailManager as eventRemindUserFields; a non-empty vector alone is enough to
	 * switch reminders on.
	 */
	public Vector mRemindUserFields = null;

	// workflow rules
	public boolean mWorkflowChecked;
	/**
	 * Workflow names looked up with bm.getWorkflow in executeWorkflow. Names that are unknown or
	 * belong to disabled workflows are skipped.
	 */
	public Vector mWorkflowRules;

	// backup settings
	public boolean mBackupChecked;
	/**
	 * 0 backs up only this event's track (context); any other value leaves the track list unset.
	 */
	public Integer mBackupRadio;

	// system trackers
	public Date mLastExecutionDate;

	// hookup settings; executes class specified, passes in context Id
	public String mHookup = null;
	
	// field mapping files for CSV export and import
	public String mExportCsvFieldNameMappingFile = null;
	/**
	 * Cached export mapping from a CSV column name to an output name, replaced when the mapping
	 * file is reloaded.
	 */
	public Hashtable mExportCsvFieldNameMapping = new Hashtable();
	/**
	 * Time of the last successful load. -1 makes the first call load the file.
	 */
	public long mExportCsvFieldNameMappingLoaded = -1;

	public String mImportCsvFieldNameMappingFile = null;
	public Hashtable mImportCsvFieldNameMapping = new Hashtable();
	public long mImportCsvFieldNameMappingLoaded = -1;

	/**
	 * Fields left null here, such as mRepeatType and mRepeatEveryType, are only dereferenced when
	 * the matching radio value selects them. Call catchUp before scheduling so that
	 * mRepetitionsRemaining gets a value.
	 */
	public EventStruct(int mContextId) {
		this.mContextId = mContextId;
		mId = -1;
		mEventName = "";
		mEventOwner = null;
		mReportId = -1;
		mFilterId = -1;

		mStartDate = null;
		mEndRadio = new Integer(NONE);
		mEndDate = null;
		mEndAfterRepetitions = null;
		mRepetitionsRemaining = null;
		mRepeatRadio = new Integer(NONE);
		mRepeatEvery = null;
		mRepeatEveryType = null;
		mRepeatType = null;

		mEmailChecked = false;
		mRemindAssignedToChecked = false;
		mRemindCreatorChecked = false;
		mRemindNotifyListChecked = false;
		mNotifyList = "";
		mSubject = "";
		mMessage = "";

		mBackupChecked = false;
		mBackupRadio = new Integer(0);
		mLastExecutionDate = null;
		mFilename = null;

		mWorkflowRules = new Vector();
		mWorkflowChecked = false;
	}

	/**
	 * The first line is read as the id whatever its key is. Each later line is matched by prefix,
	 * and unknown lines are ignored. Lines for values that toString leaves out simply keep the
	 * current field values. Flag lines carry no value, and their presence alone sets the flag. The
	 * reader is closed at the end, and WorkflowRules and RemindUserFields blocks are read from it
	 * by ReportStruct.readVector.
	 */
	public void decodeEventInfo(BufferedReader br) throws IOException {
		String line = br.readLine();
		if (line != null) {
			// The number starts two characters after the first colon: "Id: 42" gives indexOf(":")
			// = 2 and substring(4) = "42".
			mId = new Long(line.substring(line.indexOf(":") + 2)).longValue();
		}

		while ((line = br.readLine()) != null) {
			// Blank lines are skipped, including the one that toString writes after BackupRadio.
			if (line.trim().length() == 0) {

			} else if (line.indexOf("EventName: ") == 0) {
				mEventName = line.substring(11);
			} else if (line.indexOf("EventOwner: ") == 0) {
				mEventOwner = line.substring(12);
			} else if (line.indexOf("StartDate: ") == 0) {
				mStartDate = new Date(Long.parseLong(line.substring(11)));
			} else if (line.indexOf("EndRadio: ") == 0) {
				mEndRadio = new Integer(line.substring(10));
			} else if (line.indexOf("EndDate: ") == 0) {
				mEndDate = new Date(Long.parseLong(line.substring(9)));
			} else if (line.indexOf("EndAfterRepetitions: ") == 0) {
				mEndAfterRepetitions = new Integer(line.substring(21));
			} else if (line.indexOf("RepeatRadio: ") == 0) {
				mRepeatRadio = new Integer(line.substring(13));
			} else if (line.indexOf("RepeatEvery: ") == 0) {
				mRepeatEvery = new Integer(line.substring(13));
			} else if (line.indexOf("RepeatEveryType: ") == 0) {
				mRepeatEveryType = new Integer(line.substring(17));
			} else if (line.indexOf("RepeatType: ") == 0) {
				mRepeatType = new Integer(line.substring(12));
			} else if (line.indexOf("EmailChecked: ") == 0) {
				mEmailChecked = new Boolean(line.substring(14)).booleanValue();
			} else if (line.indexOf("FilterNonEmpty") == 0) {
				mFilterNonEmpty = true;
			} else if (line.indexOf("NoFilterDefInReport") == 0) {
				mNoFilterDefInReport = true;
			} else if (line.indexOf("SendReportAsCsv") == 0) {
				mSendReportAsCsv = true;
			} else if (line.indexOf("ExportReportAsCsv") == 0) {
				mExportReportAsCsv = true;
			} else if (line.indexOf("ImportFromCsvFile") == 0) {
				mImportFromCsvFile = true;
			} else if (line.indexOf("RemindAssignedToChecked: ") == 0) {
				mRemindAssignedToChecked = new Boolean(line.substring(25)).booleanValue();
			} else if (line.indexOf("RemindCreatorChecked: ") == 0) {
				mRemindCreatorChecked = new Boolean(line.substring(22)).booleanValue();
			} else if (line.indexOf("RemindNotifyListChecked: ") == 0) {
				mRemindNotifyListChecked = new Boolean(line.substring(25)).booleanValue();
			} else if (line.indexOf("NotifyList: ") == 0) {
				String val = line.substring(12);
				mNotifyList = val;
			} else if (line.indexOf("ReportId: ") == 0) {
				mReportId = Long.parseLong(line.substring(10));
			} else if (line.indexOf("FilterId: ") == 0) {
				mFilterId = Long.parseLong(line.substring(10));
			} else if (line.indexOf("ChartId: ") == 0) {
				mChartId = Long.parseLong(line.substring(9));
			} else if (line.indexOf("Subject: ") == 0) {
				mSubject = line.substring(9);
			} else if (line.indexOf("Hookup: ") == 0) {
				mHookup = line.substring(8);
			} else if (line.indexOf("ExportCsvFieldNameMappingFile: ") == 0) {
				mExportCsvFieldNameMappingFile = line.substring("ExportCsvFieldNameMappingFile: ".length());
			} else if (line.indexOf("ImportCsvFieldNameMappingFile: ") == 0) {
				mImportCsvFieldNameMappingFile = line.substring("ImportCsvFieldNameMappingFile: ".length());
			} else if (line.indexOf("Message: ") == 0) {
				// Skips the "[" line that toString writes after "Message: ".
				br.readLine();
				StringBuffer buffer = new StringBuffer();
				String mline = br.readLine();
				// Joins the lines up to "]" with "\n" and adds no trailing newline. For lines "a",
				// "b", "]": "a" is appended, "b" is read and is not "]", so "\n" is added; then
				// "b" is appended, "]" is read, and the loop ends with "a\nb".
				while (mline != null && !mline.equals("]")) {
					buffer.append(mline);
					mline = br.readLine();
					if (!mline.trim().equals("]")) {
						buffer.append("\n");
					}
				}
				mMessage = buffer.toString();
			} else if (line.indexOf("BackupRadio: ") == 0) {
				mBackupRadio = new Integer(line.substring(13));
			} else if (line.indexOf("BackupChecked: ") == 0) {
				mBackupChecked = new Boolean(line.substring(15)).booleanValue();
			} else if (line.indexOf("WorkflowChecked: ") == 0) {
				mWorkflowChecked = new Boolean(line.substring(17)).booleanValue();
			} else if (line.indexOf("WorkflowRules:") == 0) {
				// readVector consumes the lines of the block that follows from the same reader.
				mWorkflowRules = ReportStruct.readVector(br);
			} else if (line.indexOf("RemindUserFields:") == 0) {
				mRemindUserFields = ReportStruct.readVector(br);
			}

		}
		// Closes the caller's reader, so it cannot be read after decoding.
		br.close();
	}

	/**
	 * The stored form is the toString text, which decodeEventInfo reads back.
	 */
	public String encodeEventInfo() throws IOException {
		return toString();
	}

	/**
	 * Writes the layout that decodeEventInfo reads. Null or empty optional values and false flags
	 * are left out, so decoding keeps their defaults. mRepetitionsRemaining and mLastExecutionDate
	 * are not written.
	 */
	public String toString() {
		StringBuffer ret = new StringBuffer();
		// Id must come first because the decoder reads the first line as the id without checking
		// its key.
		ret.append("Id: "
				+ mId
				+ "\n"
				+ "EventName: "
				+ mEventName
				+ "\n"
				+ "EventOwner: " + mEventOwner);
		// Dates are written as epoch milliseconds, which decodeEventInfo passes to new Date(long).
		if (mStartDate != null) {
			ret.append("\nStartDate: " + mStartDate.getTime());
		}
		ret.append("\nEndRadio: " + mEndRadio);
		if (mEndDate != null) {
			ret.append("\nEndDate: " + mEndDate.getTime());
		}
		if (mEndAfterRepetitions != null) {
			ret.append("\nEndAfterRepetitions: " + mEndAfterRepetitions);
		}
		ret.append("\nRepeatRadio: " + mRepeatRadio);

		if (mRepeatEvery != null) {
			ret.append("\nRepeatEvery: " + mRepeatEvery);
		}
		if (mRepeatEveryType != null) {
			ret.append("\nRepeatEveryType: " + mRepeatEveryType);
		}
		if (mRepeatType != null) {
			ret.append("\nRepeatType: " + mRepeatType);
		}
		ret.append("\nEmailChecked: " + mEmailChecked);
		if (mFilterNonEmpty) {
			ret.append("\nFilterNonEmpty");
		}
		if (mNoFilterDefInReport) {
			ret.append("\nNoFilterDefInReport");
		}
		if (mSendReportAsCsv) {
			ret.append("\nSendReportAsCsv");
		}
		if (mExportReportAsCsv) {
			ret.append("\nExportReportAsCsv");
		}

		if (mImportFromCsvFile) {
			ret.append("\nImportFromCsvFile");
		}
		ret.append("\nRemindAssignedToChecked: " + mRemindAssignedToChecked);
		ret.append("\nRemindCreatorChecked: " + mRemindCreatorChecked);
		ret.append("\nRemindNotifyListChecked: " + mRemindNotifyListChecked);
		if (mNotifyList != null && mNotifyList.length() > 0) {
			ret.append("\nNotifyList: " + mNotifyList);
		}
		if (mSubject != null && mSubject.length() > 0) {
			ret.append("\nSubject: " + mSubject);
		}
		if (mHookup != null && mHookup.length() > 0) {
			ret.append("\nHookup: " + mHookup);
		}

		if (mExportCsvFieldNameMappingFile != null && mExportCsvFieldNameMappingFile.length() > 0) {
			ret.append("\nExportCsvFieldNameMappingFile: " + mExportCsvFieldNameMappingFile);
		}
		if (mImportCsvFieldNameMappingFile != null && mImportCsvFieldNameMappingFile.length() > 0) {
			ret.append("\nImportCsvFieldNameMappingFile: " + mImportCsvFieldNameMappingFile);
		}

		ret.append("\nReportId: "
				+ mReportId
				+ "\n"
				+ "FilterId: "
				+ mFilterId
				+ "\n"
				+ "ChartId: "
				+ mChartId);
		if (mMessage != null && mMessage.length() > 0) {
			// Brackets the message on separate lines so that a multi-line message can be read back
			// until the "]" line.
			ret.append("\nMessage: \n[\n" + mMessage + "\n]");
		}
		ret.append("\nBackupChecked: " + mBackupChecked);
		// The extra "\n" leaves a blank line, which the decoder skips.
		ret.append("\nBackupRadio: " + mBackupRadio + "\n");
		ret.append("\nWorkflowChecked: " + mWorkflowChecked);
		if (mWorkflowRules != null && mWorkflowRules.size() > 0) {
			// writeVector writes the header line and the items that readVector reads back.
			ret.append(ReportStruct.writeVector("WorkflowRules:", mWorkflowRules));
		}
		if (mRemindUserFields != null && mRemindUserFields.size() > 0) {
			ret.append(ReportStruct.writeVector("RemindUserFields:", mRemindUserFields));
		}
		return ret.toString();
	}

	public void processEmailStruct(String check, EmailStruct es, Vector recipients, Hashtable users, Vector addresses) {
		if (es.recipient != null && es.recipient.length() > 0) {
			Vector subEmails = new Vector();
			SystemMessage.stripEmailList(subEmails, new Vector(), es.recipient);
			if (subEmails.size() == 1) {
				Vector userAddresses = (Vector) users.get(check);
				if (userAddresses == null) {
					userAddresses = new Vector();
				}
				// Stores es.recipient itself, not the entry parsed from it.
				userAddresses.addElement(es.recipient);
				users.put(check, userAddresses);
			} else {
				Enumeration e = subEmails.elements();
				while (e.hasMoreElements()) {
					String addy = (String) e.nextElement();
					if (addy.indexOf('@') > 0) {
						addresses.addElement(addy.trim());
					} else {
						recipients.addElement(addy);
					}
				}
			}
		}
	}

	/**
	 * Drains recipients as a work queue, each time taking the head and removing it after handling.
	 * Groups append their members, and profiles may append names, so the queue can grow while it
	 * is walked. A name already handled is dropped, so each name is resolved only once.
	 */
	public void processRecipients(BugManager bm, Vector recipients, Hashtable users, Vector addresses) {

		// Names already handled, so a group that lists itself or a profile that points back to a
		// name cannot loop forever.
		Vector seen = new Vector();
		while (recipients.size() > 0) {
			String check = (String) recipients.elementAt(0);
			check = check.trim();
			if (seen.contains(check)) {
				recipients.removeElementAt(0);
				continue;
			}
			seen.addElement(check);

			// A name that is both a profile and a group is handled as a user, because the profile
			// is checked first.
			UserProfile upCheck = bm.getUserProfile(check);
			Group grp = bm.getGroup(check);

			if (upCheck != null) {
				processEmailStruct(check, upCheck.es1, recipients, users, addresses);
				processEmailStruct(check, upCheck.es2, recipients, users, addresses);
			} else if (grp != null) {
				Vector groupUsers = grp.getUsers();
				for (int i = 0; i < groupUsers.size(); i++) {
					recipients.addElement((String) groupUsers.elementAt(i));
				}
			} else if (check.indexOf('@') > 0) {
				addresses.addElement(check);
			}
			// The head is removed only after handling it, because names added while handling it go
			// on the tail.
			recipients.removeElementAt(0);
		}
	}

	/**
	 * Mails each address stored for username in users, which must hold an entry for that name.
	 * When the name has no profile, the event owner's profile is used for building the content.
	 */
	public void sendEmailForUser(
			Request req,
			BugManager bm,
			String username,
			Hashtable users,
			ReportStruct rs,
			ChartStruct cs,
			FilterStruct fs,
			String css,
			String message,
			String endHTML) {

		UserProfile up = bm.getUserProfile(username);
		if (up == null) {
			up = bm.getUserProfile(mEventOwner);
		}
		Vector addresses = (Vector) users.get(username);
		for (int i = 0; i < addresses.size(); i++) {
			sendEmailForUser(req, bm, up, (String) addresses.elementAt(i), rs, cs, fs, css, message, endHTML);
		}
	}

	/**
	 * Builds one HTML message from the CSS header and the event message, followed by the report,
	 * filter list, chart and closing tags, and sends it to recipient. It returns without sending
	 * when the report is missing or the filter is empty. Up to two attachments, a chart and a CSV
	 * file, turn the message into a multipart mail with the word-wrapped HTML as its first part.
	 */
	public void sendEmailForUser(
			Request req,
			BugManager bm,
			UserProfile up,
			String recipient,
			ReportStruct rs,
			ChartStruct cs,
			FilterStruct fs,
			String css,
			String message,
			String endHTML) {

		MimeBodyPart chart = null;
		MimeBodyPart reportCsv = null;
		MailMessage mm = new MailMessage(bm.mContextId);

		if (mSubject == null) {
			mm.mSubject = "";
		} else {
			mm.mSubject = mSubject;
		}
		mm.mTo = recipient;
		mm.mContentType = "text/html";

		StringBuffer content = new StringBuffer(css + message);

		if (rs != null) {
			// Passing up and recipient lets getEventReport replace the report with a plain-text
			// notice for recipients whose email setting has type 2.
			Hashtable h = getEventReport(rs, up, recipient, mEventOwner, bm.mContextId);
			String report = null;
			if (h != null) {
				report = (String) h.get("report");
			}
			// getEventReport returns null when mFilterNonEmpty is set and the report is empty.
			if (report == null) {
				EventSchedulingLogger.addMessage("Event [" + mEventName + "] report empty, skipping email", mContextId);
				return;
			}
			content.append(report);

			// The CSV part is attached alongside any chart.
			if (mSendReportAsCsv && h.get("RAW") != null) {
				// RAW holds the CSV file text read after the report ran. For users it is attached
				// alongside the HTML report.
				reportCsv = attachReportCsv((String) h.get("RAW"));
			}
		}

		if (fs != null) {
			// The user's profile is passed so that a filter using CURRENT_USER or CURRENT_GROUP is
			// resolved for this user and not omitted.
			Hashtable bugs = getEventFilter(fs, up, recipient, mEventOwner, bm.mContextId, false, mFilterNonEmpty);
			if (bugs.get(FILTER_EMPTY) != null) {
				EventSchedulingLogger.addMessage("Event [" + mEventName + "] filter empty, skipping email", mContextId);
				return;
			}

			String filterString = (String) bugs.get("string");
			content.append(filterString);
		}

		if (cs != null) {
			Hashtable h = getEventChart(cs, up, mEventOwner, bm.mContextId);
			content.append((String) h.get("string"));
			// An "attach" value of "0" marks a chart omitted for lack of a login; only real chart
			// data becomes an attachment.
			if (!h.get("attach").toString().equals("0")) {
				chart = attachChart((String) h.get("attach"));
			}
		}
		content.append(endHTML);
		String finalContent = content.toString();

		// perform substitutions including css
		AdminColorCode.addComboCss(req);
		finalContent = HttpHandler.subst(finalContent, req, null);
		finalContent = CssInliner.inlineCss(finalContent);

		if (chart == null && reportCsv == null) {
			mm.mContent = finalContent;
		} else {
			try {
				Multipart mp = new MimeMultipart();
				MimeBodyPart mbp = new MimeBodyPart();
				mbp.setContent(MailManager.wordWrap(finalContent), mm.mContentType);
				mp.addBodyPart(mbp);
				if (chart != null) {
					mp.addBodyPart(chart);
				}
				if (reportCsv != null) {
					mp.addBodyPart(reportCsv);
				}
				// The multipart carries its own part types, so the message-level type is cleared.
				mm.mContentType = null;
				mm.mContent = mp;
			} catch (Exception x) {
				ExceptionHandler.handleException(x);
				// If building the multipart fails, the plain HTML is sent without attachments.
				mm.mContent = finalContent;
			}
		}

		MailManager.sendMail(mm);
	}

	/**
	 * getRecipientList is used only to decide whether to send at all; the recipient queue is then
	 * rebuilt from mNotifyList by stripEmailList. Users get personalised content through
	 * sendEmailForUser, and bare addresses get content built with the owner's profile. With
	 * reminder set, each item in the filter also gets reminder mail.
	 */
	public void sendEmail(BugManager bm, boolean reminder) {
		Request req = new Request();
		req.mCurrent.put("mNotifyList", mNotifyList);
		req.mLongTerm.put("CONTEXT", new Integer(mContextId));
		Vector recipients;

		recipients = SystemMessage.getRecipientList(req, mNotifyList);

		// A reminder event proceeds even with an empty notify list, because reminders go to item
		// fields rather than to the list.
		if (!recipients.isEmpty() || reminder) {
			String message = "";
			if (mMessage != null && mMessage.length() > 0) {
				// Turns message line breaks into HTML breaks; the added "\n" gives the last line a
				// break too.
				message = CheckMailSearch.substitute(mMessage + "\n", "\n", "<br>\n");
				req.mCurrent.put(CONTENT_ABOVE, "1");
			}
			ReportStruct rs = null;
			FilterStruct fs = null;
			ChartStruct cs = null;

			boolean dynamicFilter = false;

			// this request is used for setting up css colors
			Request temp = new Request();
			temp.mLongTerm.put("CONTEXT", new Integer(mContextId));
			MailManager.populateCSS(temp);

			AdminColorCode.setupColorCodesByPriority(temp);

			Hashtable additionalCSS = ConfigInfo.getInstance(ContextManager.getContextId(req)).getHashtable(ConfigInfo.ADDITIONAL_CSS);
			if (additionalCSS.get("css") == null) {
				temp.mLongTerm.put("ADDITIONAL_CSS", "");
			} else {
				temp.mLongTerm.put("ADDITIONAL_CSS", AdminCSS.wrapAdditionalCSS(additionalCSS.get("css") + ""));
			}

			temp.mLongTerm.put("SKINS_CSS", AdminCSS.wrapAdditionalCSS(Dashboard.getSkinColorsCss()));
			// get the css info
			String css = "<HTML>\n" + "<HEAD>\n" + "<SUB sCssOutlookFix>\n" + "<STYLE>\n" + (String) temp.mCurrent.get("cssContents") + "\n" + "</STYLE>\n" + "<SUB SKINS_CSS>\n" + (String) temp.mLongTerm.get("COLORCODE_CSS") + "<SUB ADDITIONAL_CSS></HEAD>\n" + "<br><BODY>\n";

			String endHTML = "\n</BODY>\n</HTML>\n";

			// we want to check for dynamic stuff first
			if (mReportId != -1) {
				rs = bm.getReport(mReportId);
			}
			// -2 creates an empty "All" filter. getEventFilter swaps it for an empty FilterStruct
			// and labels the list "All".
			if (mFilterId != -1 && mFilterId != -2) {
				fs = bm.getFilter(mFilterId);
			} else if (mFilterId == -2) {
				fs = new FilterStruct(mContextId);
				fs.mFilterId = -2;
				fs.mFilterName = "All";
			}
			if (mChartId != -1) {
				cs = bm.getChart(mChartId);
			}
			dynamicFilter = isDynamic(fs) || rs != null && isDynamic(rs.mFilter) || cs != null && isDynamic(cs.mFilter);

			recipients = new Vector();
			Vector addresses = new Vector();
			Hashtable users = new Hashtable();
			// Rebuilds the queue from the raw list so processRecipients can resolve profiles and
			// groups itself.
			SystemMessage.stripEmailList(recipients, new Vector(), mNotifyList);

			processRecipients(bm, recipients, users, addresses);

			// now that we have arrays for users and addresses, we'll want to
			// check for overlap, and
			// remove the addresses if the user has the same
			Enumeration e = users.elements();
			while (e.hasMoreElements()) {
				Vector userAddresses = (Vector) e.nextElement();

				for (int i = 0; i < userAddresses.size(); i++) {
					String address = (String) userAddresses.elementAt(i);
					while (addresses.removeElement(address)) {
					};
				}
			}

			// send emails for all of the users
			e = users.keys();
			while (e.hasMoreElements()) {
				String username = (String) e.nextElement();
				sendEmailForUser(temp, bm, username, users, rs, cs, fs, css, message, endHTML);
			}

			// send emails for all of the addresses
			e = addresses.elements();
			while (e.hasMoreElements()) {

				String address = (String) e.nextElement();

				MailMessage mm = new MailMessage(bm.mContextId);

				MimeBodyPart chart = null;
				MimeBodyPart reportCsv = null;

				if (mSubject == null) {
					mm.mSubject = "";
				} else {
					mm.mSubject = mSubject;
				}
				mm.mTo = address;
				mm.mContentType = "text/html";

				StringBuffer content = new StringBuffer(css + message);

				if (rs != null) {
					Hashtable h = getEventReport(rs, mEventOwner, bm.mContextId);
					String report = null;
					if (h != null) {
						report = (String) h.get("report");
					}

					// When a CSV is attached, the HTML report is left out of this message.
					if (mSendReportAsCsv && h != null && h.get("RAW") != null) {
						reportCsv = attachReportCsv((String) h.get("RAW"));
					} else {
						if (report == null) {
							EventSchedulingLogger.addMessage("Event [" + mEventName + "] report empty, skipping email", mContextId);
							// An empty report skips only this address, as an empty filter does.
							continue;
						}
						content.append(report);
					}
				}
				if (fs != null) {
					// With no profile and no recipient, the filter runs as the owner (see
					// checkUserProfile), and dynamic filters show the omitted notice.
					Hashtable bugs = getEventFilter(fs, null, null, mEventOwner, bm.mContextId, false, mFilterNonEmpty);
					if (bugs.get(FILTER_EMPTY) != null) {
						EventSchedulingLogger.addMessage("Event [" + mEventName + "] filter empty, skipping email", mContextId);
						continue;
					}

					String filterString = (String) bugs.get("string");
					content.append(filterString);
				}
				if (cs != null) {
					Hashtable h = getEventChart(cs, mEventOwner, bm.mContextId);
					content.append((String) h.get("string"));
					if (!h.get("attach").toString().equals("0")) {
						chart = attachChart((String) h.get("attach"));
					}
				}

				String finalContent = content.toString();

				AdminColorCode.addComboCss(temp);
				finalContent = HttpHandler.subst(finalContent, temp, null);
				// Global property disableInlineCss (context 0) leaves the styles in the header
				// instead of inlining them for address mail.
				if (ContextManager.getGlobalProperties(0).get("disableInlineCss") == null) {
					finalContent = CssInliner.inlineCss(finalContent);
				}
				if (chart != null || reportCsv != null) {
					try {
						Multipart mp = new MimeMultipart();
						MimeBodyPart mbp = new MimeBodyPart();
						mbp.setContent(finalContent, mm.mContentType);
						mp.addBodyPart(mbp);
						if (chart != null) {
							mp.addBodyPart(chart);
						}
						if (reportCsv != null) {
							mp.addBodyPart(reportCsv);
						}
						mm.mContentType = null;
						mm.mContent = mp;
					} catch (Exception x) {
						ExceptionHandler.handleException(x);
						mm.mContent = finalContent;
					}
				} else {
					mm.mContent = finalContent;
				}

				MailManager.sendMail(mm);
			}

			// Reminders run the filter again with filterNonEmpty false, so every matching item is
			// handled. Each item gets one mail per enabled target: assigned-to, creator, notify
			// list and user fields.
			if (reminder && fs != null) {
				Hashtable eventDetails = new Hashtable();
				Hashtable strings = ContextManager.getConfigInfo(bm.mContextId).getHashtable(ConfigInfo.STRINGS);
				Hashtable bugs = getEventFilter(fs, null, null, mEventOwner, bm.mContextId, false, false);
				Vector buglist = (Vector) bugs.get("vector");
				Vector alreadyNotified = new Vector();
				if (buglist != null) {
					e = buglist.elements();
					while (e.hasMoreElements()) {
						BugStruct bs = (BugStruct) e.nextElement();
						try {
							// If loading the full item fails, the error is logged and the item
							// from the list is used.
							bs = bm.getFullBug(bs.mId);
						} catch (Exception ex) {
							ExceptionHandler.handleException(ex);
						}
						HttpHandler.getInstance();
						// The subject is the sEventReminder string followed by the event subject
						// and a space.
						String subject = HttpHandler.subst("<SUB sEventReminder>", null, strings);
						if (mSubject != null) {
							subject = subject + mSubject + " ";
						}
						String messagePrefix = "";
						if (mMessage != null && mMessage.length() > 0) {
							messagePrefix = "<br>\n" + mMessage;
						}
						String eventMessage = "<br>\n" + "<SUB sEventReason> \"" + mEventName + "\":" + messagePrefix + "<br>\n<br>\n";
						// eventDetails and alreadyNotified are reused for every item and cleared
						// at the start of each one. The same alreadyNotified vector goes to every
						// send for one item.
						eventDetails.clear();
						eventDetails.put("eventMessage", eventMessage);
						eventDetails.put("eventReminder", "1");
						alreadyNotified.clear();
						eventDetails.put("reminderAlreadyNotified", alreadyNotified);

						String sendTo = null;

						if (mRemindAssignedToChecked) {
							sendTo = bs.mCurrentAssignedTo;

							eventDetails.put("event", "\"" + mEventName + "\" -> Assigned To");

							MailManager.sendMail(sendTo, bs, subject, null, eventDetails);
						}
						if (mRemindCreatorChecked) {
							sendTo = bs.mEnteredBy;
							eventDetails.put("event", "\"" + mEventName + "\" -> Entered By");

							MailManager.sendMail(sendTo, bs, subject, null, eventDetails);
						}
						if (mRemindNotifyListChecked) {
							eventDetails.put("eventNotify", "1");
							eventDetails.put("event", mEventName);
							MailManager.sendMail(null, bs, subject, null, eventDetails);
							// Removed so that the user-field send that follows is not marked as a
							// notify-list send.
							eventDetails.remove("eventNotify");
						}
						if (mRemindUserFields != null && !mRemindUserFields.isEmpty()) {
							eventDetails.put("eventRemindUserFields", mRemindUserFields);
							eventDetails.put("event", mEventName);
							MailManager.sendMail(null, bs, subject, null, eventDetails);
						}

						MailManager.lastSkipped();
						MailManager.lastNotified();
					}
				}
			}
		}
	}

	/**
	 * Runs the event once. Order matters: the counter update and last-run time come first, so a
	 * failing step cannot make the event run again. The outer catch logs any exception and skips
	 * the remaining steps.
	 */
	public void execute(Date d) {
		try {
			int radio = mRepeatRadio.intValue();
			int endRadio = mEndRadio.intValue();

			// first off, update the repeat counter
			// so it won't always execute
			if (endRadio == ENDAFTERREPS || radio == NONE) {

				// if user changed dates ahead, as long as this
				// event has executed once already,
				// we don't want to just keep the remaining reps the same
				if (mLastExecutionDate != null) {
					mRepetitionsRemaining = new Integer(mRepetitionsRemaining.intValue() - 1);
				}
			}
			// A null d leaves the last-run time unchanged.
			if (d != null) {
				mLastExecutionDate = d;
			}

			boolean reminder = mRemindAssignedToChecked || mRemindNotifyListChecked || mRemindCreatorChecked || mRemindUserFields != null && !mRemindUserFields.isEmpty();
			BugManager bm = ContextManager.getBugManager(mContextId);

			if (mEmailChecked && (mNotifyList != null || reminder)) {
				EventSchedulingLogger.addMessage(
						"Event [" + mEventName + "] is sending email",
						mContextId);
				sendEmail(bm, reminder);
			}
			if (mImportFromCsvFile || mExportReportAsCsv) {
				Request req = new Request();
				req.mLongTerm.put("VALIDSESSION", "1");
				req.mCurrent.put("TEMPSESSION", "1");
				req.mLongTerm.put("CONTEXT", new Integer(mContextId));
				// checkUserProfile never returns null, so the owner's groups can be read directly.
				UserProfile up = checkUserProfile(null, mEventOwner, mContextId);

				SessionTable.getSession(req);
				Vector groupNames = up.getGroups();
				req.mLongTerm.put("group", groupNames);
				// form the setdefinition for this report
				if (mExportReportAsCsv && mReportId != -1) {

					// Runs the report in CSV export mode. FROM_EVENT names the output file after
					// the event's letters and digits; "Daily Export" becomes "DailyExport.csv".
					// The event itself goes into the request under eventExportCsvFieldMapping.
					ReportStruct rs = bm.getReport(mReportId);
					SetDefinition sd = new SetDefinition();

					sd.mBugComparer = new BugComparer(mContextId);
					String filterString = "";
					if (rs.mFilter == null) {
						sd.mFilterStruct = new FilterStruct(mContextId);
					} else {
						sd.mFilterStruct = rs.mFilter;
						if (!rs.mFilter.mClear) {
							filterString = rs.mFilter.toHtmlString(req);
						}
					}

					// A fresh request holds SECFILTER only if getSession added it; otherwise the
					// owner's group security filters are applied when any exist.
					if (req.mLongTerm.get("SECFILTER") != null) {
						sd.mSecFilterVector = (Vector) req.mLongTerm.get("SECFILTER");
					} else {
						Vector secFilters = Login.getSecFiltersForGroups(req, up.getGroups());
						if (!secFilters.isEmpty()) {
							req.mLongTerm.put("SECFILTER", secFilters);
							sd.mSecFilterVector = secFilters;
						}
					}

					req.mLongTerm.put("SetDefinition", sd);
					try {
						req.mLongTerm.put("userProfile", up);
						req.mLongTerm.put("login", up.mLoginId);
					} catch (Exception x) {
					}
					// now perform the request
					Report rep = new Report();
					rs.populateRequest(req);
					// SPECIFIC CSV CODE
					if (ContextManager.getGlobalProperties(0).get("eventExportEmailAddressNotUid") != null) {
						req.mCurrent.put("exportEmailAddressNotUid", "1");
					}
					req.mCurrent.put("display", "exportCSV");
					req.mCurrent.put("eventExportCsvFieldMapping", this);
					req.mCurrent.put("FROM_EVENT", Util.onlyLettersAndDigits(mEventName) + ".csv");

					rep.process(req);
					// SPECIFIC CSV CODE END

				}
				if (mImportFromCsvFile) {
					// The import file lives in the working directory and is named the same way as
					// the export file, for example "Nightly Load" gives "NightlyLoad.csv".
					String filename = Util.onlyLettersAndDigits(mEventName) + ".csv";
					File f = new File(".", filename);

					if (f.exists()) {
						String contents = Util.readInFileAsString(".", filename);

						// SPECIFIC CSV CODE
						req.mCurrent.put("eventImportCsvFieldMapping", this);
						req.mCurrent.put("IMPORT_CONTENTS", contents);
						// SPECIFIC CSV CODE END
						req.mCurrent.put("IMPORT_FILENAME", filename);
						req.mCurrent.put("login", mEventOwner);
						req.mLongTerm.put("ADMIN", "1");

						ImportConfirm importer = new ImportConfirm();
						importer.process(req);
						// After the import, the file is renamed with the day, month and four-digit
						// year appended in ddMMyyyy form.
						SimpleDateFormat fileSdf = new SimpleDateFormat("ddMMyyyy");
						String dateString = fileSdf.format(new Date());

						f.renameTo(new File(Util.onlyLettersAndDigits(mEventName) + dateString + ".csv"));
						f.delete();
					}
				}
			}
			Properties props = ContextManager.getGlobalProperties(0);
			// The global property hostedSystem (context 0) turns scheduled backups off.
			if (mBackupChecked && props.get("hostedSystem") == null) {
				String backupSubDir = (String) props.get("backupSubDir");
				if (backupSubDir == null) {
					backupSubDir = "";
				}
				// Asks bm.uniqueDir for a directory named from the "Backup-" prefix under the
				// optional backupSubDir setting.
				File backupDir = bm.uniqueDir("Backup-", backupSubDir);
				Request req = new Request();
				req.mLongTerm.put("ADMIN", "1");
				req.mLongTerm.put("VALIDSESSION", "1");
				req.mCurrent.put("TEMPSESSION", "1");
				SessionTable.getSession(req);
				EventSchedulingLogger.addMessage("Event [" + mEventName + "] is creating a backup", mContextId);
				if (mBackupRadio.intValue() == 0) {
					// "this track": the backup takes only the tracks listed in backupTracks
					Vector backupTracks = new Vector();
					backupTracks.addElement(new Integer(mContextId));
					req.mCurrent.put("backupTracks", backupTracks);
				}
				try {
					// A failed backup is logged, and the workflow and hookup steps still run.
					bm.backupAll(backupDir.getAbsolutePath(), req);
				} catch (Exception e) {
					System.err.println("Error: Scheduled backup failed.");
					ExceptionHandler.handleException(e);
				}
			}
			if (mWorkflowChecked) {
				executeWorkflow();
			}
			if (mHookup != null) {
				try {
					// The hookup receives only the context id; its failure is logged and does not
					// affect earlier steps.
					HookupManager.getInstance().callHookup(mHookup, null, new Integer(mContextId));
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Runs each named rule that exists and is enabled. A createMe rule creates one new item and
	 * then applies any matching new-entry workflow to it. Any other rule queries items with its
	 * filter and validates each one: it stores and notifies on changes, processes new items, and
	 * archives when the rule says so. A failure on one item is logged, and the loop moves on to
	 * the next item.
	 */
	public void executeWorkflow() {
		BugManager bm = ContextManager.getBugManager(mContextId);

		for (int c = 0; c < mWorkflowRules.size(); c++) {
			String wfname = (String) mWorkflowRules.elementAt(c);
			WorkflowStruct wf = bm.getWorkflow(wfname);

			if (wf != null && !wf.wfDisabled) {
				if ("createMe".equals(wf.wfActionType)) {
					// if the createMe type, just create a new item
					Request req = new Request();
					req.mLongTerm.put("VALIDSESSION", "1");
					req.mLongTerm.put("login", "auto");
					req.mLongTerm.put("CONTEXT", new Integer(mContextId));

					try {
						BugStruct newBs = wf.createNewItem(req, null, null, false);
						BugStruct bs = bm.getFullBug(newBs.mId, false);

						// now if we have a rule, we need to process the rule here
						WorkflowStruct matchedWf = WorkflowStruct.matchNewEntryWf(req, bs, null, true);

						if (matchedWf != null) {
							matchedWf.processNewItems(req, bs, null, null, false);
						}
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
					}
				} else {

					// not createMe, form filters and run a query
					SetDefinition sd = new SetDefinition();
					sd.mFilterStruct = wf.wfDef;

					Request req = null;
					// Rules with a custom filter class get a request carrying the rule itself. For
					// other rules, getBugList receives a null request.
					if (wf.wfDef.mCustomClass != null) {
						req = new Request();
						req.mCurrent.put("WORKFLOW_RULE", wf);
					}
					Vector buglist = bm.getBugList(sd, req);

					// now we should cycle through the list.
					// Keep a counter of how many new items
					// have been created. If the counter hits the number of new items the rule
					// allows, then stop processing
					int newItemCount = 0;
					int archiveCount = 0;
					int archiveMax = -1;
					try {
						// maxEventArchive (global, context 0) caps archived items per rule. When
						// the property is unset, parsing null throws and archiveMax stays -1.
						// archiveCount starts at 0 and only grows, so it never equals -1 and there
						// is no cap.
						archiveMax = Integer.parseInt((String) ContextManager.getGlobalProperties(0).get("maxEventArchive"));
					} catch (Exception x) {
						// default of maxEventArchive = -1 will be used
					}
					// Stops at the end of the list, when new items reach wfActionNewItemLimit, or
					// when archives reach archiveMax. A limit of 0 means no item is processed.
					for (int d = 0; d < buglist.size() && newItemCount < wf.wfActionNewItemLimit && archiveCount != archiveMax; d++) {
						BugStruct bs = (BugStruct) buglist.elementAt(d);

						try {
							bs = QuickSearch.getFullBugStruct(bs);
							req = new Request();
							req.mLongTerm.put("VALIDSESSION", "1");
							req.mLongTerm.put("login", "auto");
							req.mLongTerm.put("CONTEXT", new Integer(mContextId));

							BugStruct preBs = bm.getFullBug(bs.mId, false);
							UserProfile up = null;

							int oldSize = bs.mBugHistory.size();
							boolean oldAutoChange = wf.wfAutoChangeAsSeparateEntry;
							// Recording automatic changes as a separate history entry is forced
							// for this validation only; the rule's own setting is restored
							// afterwards.
							wf.wfAutoChangeAsSeparateEntry = true;
							wf.validateWorkflow(req, bs, preBs, up, false);
							wf.wfAutoChangeAsSeparateEntry = oldAutoChange;

							if (req.mCurrent.get(CREATED_NEW_ITEM) != null) {
								newItemCount++;
								req.mCurrent.remove(CREATED_NEW_ITEM);
							}
							int newSize = bs.mBugHistory.size();
							// Only a change in history length counts as a change. The item is then
							// stored, reloaded and notified under the "auto" login.
							if (newSize != oldSize) {
								bm.storeBug(bs);
								bs = bm.getFullBug(bs.mId);
								SubmitBug.sendNotifications(req, bs, up, wf, "auto");

								bs.clearBugEntries();
							}
							// process new items if necessary
							if (wf != null) {
								wf.processNewItems(req, bs, preBs, up, false);
							}
							// An archive rule marks the item archived, updates the main menu, and
							// archives it for every item it processes.
							if (wf.wfArchive) {
								archiveCount++;
								// archive bug here
								bs.mArchived = 1;
								AjaxMainMenuUpdate.getInstance(bs.mContextId).processMmUpdates(bs);
								bm.archiveBug(bs.mId);
							}
							bs.clearBugEntries();
						} catch (Exception ex) {
							ExceptionHandler.handleException(ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Corrects the raw next date so that day-based and longer schedules keep the start date's
	 * hour. Only the hour is replaced; minutes are left as calculated. Example: start at 09:30 and
	 * raw next 10:30 gives 09:30. Hourly REPEAT and minute or hour REPEATEVERY keep the raw time.
	 * Because || short-circuits, mRepeatType is read only for REPEAT and mRepeatEveryType only for
	 * REPEATEVERY.
	 */
	public Date getNextExecutionDate(Date now) {
		Date nextExecution = calculateNextExecutionDate(now);

		if (nextExecution == null) {
			;
		} else if (mRepeatRadio.intValue() != REPEAT || mRepeatType.intValue() != HOURLY) {
			if (mRepeatRadio.intValue() != REPEATEVERY || mRepeatEveryType.intValue() != MINUTES && mRepeatEveryType.intValue() != HOURS) {

				Calendar cal = Calendar.getInstance();
				cal.setTime(nextExecution);

				Calendar calStart = Calendar.getInstance();
				calStart.setTime(mStartDate);

				if (cal.get(Calendar.HOUR_OF_DAY) != calStart.get(Calendar.HOUR_OF_DAY)) {
					cal.set(Calendar.HOUR_OF_DAY, calStart.get(Calendar.HOUR_OF_DAY));
					nextExecution = cal.getTime();
				}

			}
		}

		return nextExecution;
	}

	/**
	 * End checks come first. ENDAFTERREPS stops once the counter is missing or at most 0 and the
	 * event has already run; before the first run, the start date is always returned. ENDAFTERDATE
	 * stops once mEndDate is before now. After that, NONE gives the start date once, REPEAT steps
	 * one unit from the last run, and other radio values give null.
	 */
	public Date calculateNextExecutionDate(Date now) {
		int radio = mRepeatRadio.intValue();
		int endRadio = mEndRadio.intValue();

		if (endRadio == ENDAFTERREPS) {
			if ((mRepetitionsRemaining == null || mRepetitionsRemaining.intValue() <= 0) && mLastExecutionDate != null) {
				return null;
			} else {
				;
			}
		}
		// if we passed the end date, don't continue
		else if (endRadio == ENDAFTERDATE) {
			if (mEndDate.before(now)) {
				return null;
			}
		}

		if (radio == NONE) {
			// if we have not executed, do it
			if (mLastExecutionDate != null) {
				return null;
			}
			return mStartDate;
		} else if (radio == REPEATEVERY) {
			int repeatEvery = 0;
			// A missing count is stored as 0 on the event itself, so later calls see a value.
			if (mRepeatEvery == null) {
				mRepeatEvery = new Integer(0);
			}
			repeatEvery = mRepeatEvery.intValue();

			// With a count of 0, REPEATEVERY behaves like NONE: it runs at the start date and then
			// never again.
			if (mLastExecutionDate != null && repeatEvery > 0) {
				return getNextRepetition(mRepeatEveryType, mRepeatEvery);
			} else if (mLastExecutionDate != null) {
				return null;
			}
			return mStartDate;
		} else if (radio == REPEAT) {
			if (mLastExecutionDate == null) {
				return mStartDate;
			} else {
				return getNextRepetition(mRepeatType, 1);
			}
		} else {
			return null;
		}
	}

	/**
	 * Adds the step to the last run time, not to now, so skipped periods are not jumped over;
	 * catchUp replays them. DAILYMONFRI ignores repeatEvery and moves to the next weekday, so from
	 * a Friday it passes Saturday and Sunday and returns Monday. Unknown types give null.
	 */
	private Date getNextRepetition(int type, int repeatEvery) {

		long last = mLastExecutionDate.getTime();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(last);

		if (type == MINUTES) {
			cal.add(Calendar.MINUTE, repeatEvery);
			return cal.getTime();
		} else if (type == HOURS || type == HOURLY) {
			cal.add(Calendar.HOUR, repeatEvery);
			return cal.getTime();
		} else if (type == DAYS || type == DAILY) {
			cal.add(Calendar.DATE, repeatEvery);
			return cal.getTime();
		} else if (type == DAILYMONFRI) {

			do {
				cal.add(Calendar.DATE, 1);
			} while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY);

			return cal.getTime();
		} else if (type == WEEKS || type == WEEKLY) {
			cal.add(Calendar.DATE, repeatEvery * 7);
			return cal.getTime();
		} else if (type == MONTHS || type == MONTHLY) {
			// Calendar.add clamps the day to the end of a short month; the loop then moves forward
			// toward the start date's day. Example with a start on the 31st: after a run on the
			// 30th of a 30-day month, the add lands on the 30th and one step gives the 31st. After
			// a run on the 31st before a 28-day month, the add gives the 28th; stepping reaches
			// day 1 of the following month, so one day back returns the 28th.
			Calendar start = Calendar.getInstance();
			start.setTime(mStartDate);
			cal.add(Calendar.MONTH, repeatEvery);
			while (cal.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH)) {
				cal.add(Calendar.DATE, 1);
				if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
					cal.add(Calendar.DATE, -1);
					break;
				}
			}
			return cal.getTime();
		}
		return null;
	}

	/**
	 * Rebuilds the scheduling state: clears the last run, resets the counter from the settings,
	 * then replays past occurrences without running them. Example: daily, 5 repetitions, start two
	 * and a half days ago. Start, +1 day and +2 days are replayed and the counter goes 5, 4, 3, so
	 * the next date is start +3 days. A start date not before now replays nothing and leaves the
	 * start date as the next run.
	 */
	public void catchUp(Date now) {
		mLastExecutionDate = null;

		Date temp = null;
		int radio = mRepeatRadio.intValue();
		boolean noReps = false;
		int endradio = mEndRadio.intValue();

		// first just fix repeat related things
		// FIRST save number of repetitions
		if (radio == NONE) {
			// A one-off event needs no count; a last-run time alone ends it.
			mRepetitionsRemaining = new Integer(0);
		}
		// if have reps show up but not checked
		else if (endradio == ENDAFTERREPS) {
			// A missing configured count throws here, and the catch turns it into 0.
			try {
				mRepetitionsRemaining = new Integer(mEndAfterRepetitions.intValue());
			} catch (Exception x) {
				mRepetitionsRemaining = new Integer(0);
			}
		} else {// if we are never ending, we dont need to worry about reps
			// Any other end mode keeps no countdown, so mRepetitionsRemaining is left unchanged.
			noReps = true;
		}

		// then catch up to the current time as long as the event is valid.
		// also, if start is in future, we don't need to catch up.
		if (mStartDate.before(now)) {
			boolean executedOnce = false;

			// Loops until the next date is not before now, or nothing remains; each pass moves
			// mLastExecutionDate forward, so getNextExecutionDate always advances. A date exactly
			// equal to now is not recorded and is left for the scheduler to run.
			while ((temp = getNextExecutionDate(now)) != null && !temp.after(now)) {

				if (temp.before(now)) {
					mLastExecutionDate = temp;

					// if we set to never end or just started, no need to worry
					// since we didn't reduce the reps count
					// if we might end because of no reps first time, doesn't
					// count either
					// after that, though, reduce the count.
					if (noReps || !executedOnce) {
						executedOnce = true;
					} else {
						mRepetitionsRemaining = new Integer(mRepetitionsRemaining.intValue() - 1);
					}

					// if we've been counting down and have no repetitions
					// left, no reason to carry on.
					if (noReps || mRepetitionsRemaining.intValue() != 0) {
						;
					} else {
						break;
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * A filter is dynamic when its assigned-to, last-modified-by or entered-by criteria contain
	 * the CURRENT_USER or CURRENT_GROUP token, since its result then depends on who reads it. null
	 * and the built-in "All" filter (-2) are never dynamic.
	 */
	public static boolean isDynamic(FilterStruct fs) {
		if (fs == null) {
			return false;
		}
		if (fs.mFilterId == -2) {
			return false;
		}
		String currentUser = "CURRENT_USER";
		String currentGroup = "CURRENT_GROUP";

		if (fs.mAssignedTo != null && (fs.mAssignedTo.contains(currentUser) || fs.mAssignedTo.contains(currentGroup))) {
			return true;
		} else if (fs.mLastModifiedBy != null && (fs.mLastModifiedBy.contains(currentUser) || fs.mLastModifiedBy.contains(currentGroup))) {
			return true;
		} else if (fs.mEnteredBy != null && (fs.mEnteredBy.contains(currentUser) || fs.mEnteredBy.contains(currentGroup))) {
			return true;
		}

		return false;
	}

	/**
	 * Builds the report without a profile or recipient, so it runs as the owner and dynamic
	 * filters are omitted.
	 */
	public Hashtable getEventReport(ReportStruct rs, String owner, int contextId) {
		return getEventReport(rs, null, null, owner, contextId);
	}

	/**
	 * Returns a table with "report" HTML and, in CSV mode, "RAW" file text. It returns null when
	 * mFilterNonEmpty is set and the report is empty. When up is given, recipient must not be
	 * null. A recipient whose email setting has type 2 gets a plain notice, and a dynamic filter
	 * without a login gets an omitted notice.
	 */
	public Hashtable getEventReport(ReportStruct rs, UserProfile up, String recipient, String owner, int contextId) {

		Hashtable retHash = new Hashtable();

		if (up != null && (recipient.equals(up.es1.recipient) && up.es1.type == 2 || recipient.equals(up.es2.recipient) && up.es2.type == 2)) {
			retHash.put("report", HttpHandler.subst("<br><SUB sEmailReportNoHTML><br>", null, null));
			return retHash;
		}

		Hashtable strings = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.STRINGS);
		Request req = new Request();
		req.mLongTerm.put("VALIDSESSION", "1");
		req.mCurrent.put("TEMPSESSION", "1");
		req.mLongTerm.put("CONTEXT", new Integer(contextId));
		// From here on up is not null; it falls back to the owner or a placeholder profile.
		up = checkUserProfile(up, owner, contextId);

		SessionTable.getSession(req);
		Vector groupNames = up.getGroups();
		req.mLongTerm.put("group", groupNames);

		// form the setdefinition for this report
		SetDefinition sd = new SetDefinition();
		sd.mBugComparer = new BugComparer(contextId);

		String filterString = "";
		if (rs.mFilter == null) {
			sd.mFilterStruct = new FilterStruct(contextId);
		} else {
			sd.mFilterStruct = rs.mFilter;
			if (!rs.mFilter.mClear) {
				filterString = rs.mFilter.toHtmlString(req);
			}

			if (isDynamic(rs.mFilter) && (up == null || up.mLoginId == null)) {
				retHash.put("report", HttpHandler.subst("\n\n<br><br><DIV class=reportHeader1>" + "<SUB sEventReport>:</DIV>" + "<b><SUB sEventOmitted></b><br>\n", null, strings));
				return retHash;
			}
		}

		if (req.mLongTerm.get("SECFILTER") != null) {
			sd.mSecFilterVector = (Vector) req.mLongTerm.get("SECFILTER");
		} else {
			Vector secFilters = Login.getSecFiltersForGroups(req, up.getGroups());
			if (!secFilters.isEmpty()) {
				req.mLongTerm.put("SECFILTER", secFilters);
				sd.mSecFilterVector = secFilters;
			}
		}

		req.mLongTerm.put("SetDefinition", sd);
		try {
			req.mLongTerm.put("userProfile", up);
			req.mLongTerm.put("login", up.mLoginId);
		} catch (Exception x) {
		}
		// now perform the request
		Report rep = new Report();
		rs.populateRequest(req);

		// SPECIFIC CSV CODE
		if (mSendReportAsCsv) {
			if (ContextManager.getGlobalProperties(0).get("eventExportEmailAddressNotUid") != null) {
				req.mCurrent.put("exportEmailAddressNotUid", "1");
			}
			req.mCurrent.put("display", "exportCSV");
			req.mCurrent.put("eventExportCsvFieldMapping", this);
			req.mCurrent.put("FROM_EVENT", Util.onlyLettersAndDigits(mEventName) + ".csv");
		}

		// SPECIFIC CSV CODE END

		rep.process(req);

		if (mSendReportAsCsv) {
			// The file is read back from the working directory under the FROM_EVENT name.
			retHash.put("RAW", Util.readInFileAsString(".", req.mCurrent.get("FROM_EVENT") + ""));
		}

		if (mFilterNonEmpty && req.mCurrent.get(REPORT_EMPTY) != null) {
			return null;
		}

		// now get the contents from the request
		String ret = (String) req.mCurrent.get("BUGTABLE");

		// generate the title of the report
		String title = "\n\n<br><hr>" + "<br><DIV class=reportHeader1>" + "<u><SUB sEventReport></u>: ";

		BugManager bm = ContextManager.getBugManager(contextId);
		// Heading values up to the size of mTitleTable name built-in columns. Larger values name
		// user fields at value minus 100, so 105 names field 5.
		if (rs.mHeading1.intValue() != 0) {
			if (rs.mHeading1.intValue() <= MainMenu.mTitleTable.size()) {
				title = title + MainMenu.mTitleTable.get(rs.mHeading1);
			} else {
				UserField uf = bm.getField(rs.mHeading1.intValue() - 100);
				title = title + uf.mName;
			}
		}
		if (rs.mHeading2.intValue() != 0) {
			if (rs.mHeading2.intValue() <= MainMenu.mTitleTable.size()) {
				title = title + " / " + MainMenu.mTitleTable.get(rs.mHeading2);
			} else {
				UserField uf = bm.getField(rs.mHeading2.intValue() - 100);
				title = title + " / " + uf.mName;
			}
		}
		if (rs.mHeading3.intValue() != 0) {
			if (rs.mHeading3.intValue() <= MainMenu.mTitleTable.size()) {
				title = title + " / " + MainMenu.mTitleTable.get(rs.mHeading3);
			} else {
				UserField uf = bm.getField(rs.mHeading3.intValue() - 100);
				title = title + " / " + uf.mName;
			}
		}

		String preFilter = "";
		String postFilter = "";
		// The filter description is wrapped in a table only when it has visible text.
		if (filterString.trim().length() > 0) {
			preFilter = "<table width=100%><tr><td class=fitLowerMenuOff>";
			postFilter = "</td></tr></table>";
		}
		String filterInfo = preFilter + filterString + postFilter + "<br>\n";
		if (mNoFilterDefInReport) {
			filterInfo = "";
		}
		title = title + "</DIV>" + filterInfo;

		// Link placeholders must be in the request before subst resolves the report HTML.
		populateLinks(req);
		retHash.put("report", HttpHandler.subst(title + ret, req, strings));
		return retHash;
	}

	/**
	 * Never returns null: a given profile is returned unchanged. Otherwise it tries the owner's
	 * profile, then the profile named by the plainEmailProfile property, then a new empty
	 * UserProfile.
	 */
	public static UserProfile checkUserProfile(UserProfile up, String owner, int contextId) {

		if (up == null) {
			up = ContextManager.getBugManager(contextId).getUserProfile(owner);
			if (up == null) {
				// check for a plain email profile
				String plainEmailProfile = ContextManager.getGlobalProperties(contextId).getProperty("plainEmailProfile");
				if (up == null && plainEmailProfile != null) {
					up = ContextManager.getBugManager(contextId).getUserProfile(plainEmailProfile);
				}
				if (up == null) {
					up = new UserProfile(contextId);
				}
			}
		}
		return up;
	}

	/**
	 * Returns "string" HTML and "vector" with the matching items. A table holding only
	 * FILTER_EMPTY means filterNonEmpty is set and nothing matched. The omitted and type-2 notice
	 * tables have no "vector", and callers must handle that. The empty check runs before the
	 * type-2 check, so plain-text recipients are skipped on an empty filter as well. isMobile
	 * selects the mobile table renderer.
	 */
	public static Hashtable getEventFilter(FilterStruct fs, UserProfile up, String recipient, String owner, int contextId, boolean isMobile,
			boolean filterNonEmpty) {

		Hashtable strings = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.STRINGS);

		if (isDynamic(fs) && (up == null || up.mLoginId == null)) {
			Hashtable temp = new Hashtable();
			temp.put("string", HttpHandler.subst("\n\n<br><br><DIV class=reportHeader1>" + "<SUB sEventBugList>:</DIV>" + "<b><SUB sEventOmitted></b><br>\n", null, strings));
			return temp;
		}

		Request req = new Request();
		req.mLongTerm.put("VALIDSESSION", "1");
		req.mCurrent.put("TEMPSESSION", "1");
		req.mLongTerm.put("CONTEXT", new Integer(contextId));
		if (isMobile) {
			req.mLongTerm.put("MOBILE", "1");
		}

		up = checkUserProfile(up, owner, contextId);
		try {
			req.mLongTerm.put("login", up.mLoginId);
			req.mLongTerm.put("userProfile", up);
			req.mLongTerm.put("group", up.getGroups());
		} catch (Exception x) {
		}

		SetDefinition sd = new SetDefinition();
		sd.mBugComparer = new BugComparer(contextId);
		// A filter with its own sorting replaces the default comparator.
		if (fs.mUseSorting) {
			sd.mBugComparer = fs.getBugComparer();
		}
		// This changes the passed filter itself, so mHideClosed stays false for later users of the
		// same object.
		if (FilterBugs.checkIfDisplayClosed(fs, req)) {
			fs.mHideClosed = false;
		}

		sd.mFilterStruct = fs;
		if (req.mLongTerm.get("SECFILTER") != null) {
			sd.mSecFilterVector = (Vector) req.mLongTerm.get("SECFILTER");
		} else {
			Vector secFilters = Login.getSecFiltersForGroups(req, up.getGroups());
			if (!secFilters.isEmpty()) {
				req.mLongTerm.put("SECFILTER", secFilters);
				sd.mSecFilterVector = secFilters;
			}
		}
		req.mLongTerm.put("SetDefinition", sd);

		String filterString = null;

		if (up == null) {
			filterString = fs.toString();
		} else {
			try {
				req.mCurrent.put("login", up.mLoginId);
			} catch (Exception x) {
			}
			req.mLongTerm.put("userProfile", up);
			filterString = fs.toHtmlString("", req);
		}
		// The description is built first; for "All", the query then runs with an empty filter and
		// the label is replaced.
		if (fs.mFilterId == -2) {
			sd.mFilterStruct = new FilterStruct(contextId);
			filterString = "<u>All</u>";
		}

		Vector buglist = ContextManager.getBugManager(contextId).getBugList(sd, req);
		if (filterNonEmpty && buglist.size() == 0) {
			Hashtable temp = new Hashtable();
			temp.put(FILTER_EMPTY, "1");
			return temp;
		}

		if (recipient != null && up != null && (recipient.equals(up.es1.recipient) && up.es1.type == 2 || recipient.equals(up.es2.recipient) && up.es2.type == 2)) {
			Hashtable temp = new Hashtable();
			temp.put("string", HttpHandler.subst("<br><SUB sEmailFilterNoHTML><br>", null, null));
			return temp;
		}

		populateLinks(req);
		// Marks the table as generated for an event.
		req.mCurrent.put("FromEvent", "1");

		String ret;
		if (isMobile) {
			ret = MainMenu.generateBugTable(0, buglist, "selroria.mobile.MobileMainMenu", req, "selroria.mobile.MobileViewBug", true);
		} else {
			ret = MainMenu.generateBugTable(0, buglist, "com.other.MainMenu", req);
		}

		String title = "\n\n<br><hr>" + "<br><DIV class=reportHeader1>" + "<u><SUB sBug>" + " <SUB sEventListFor>" + " <SUB sFilter></u>:</DIV>\n" + "<DIV class=fitSubMenuOff>" + filterString + "</DIV>" + "<br><br>\n";

		Hashtable retHash = new Hashtable();
		retHash.put("string", HttpHandler.subst(title + ret, req, strings));
		retHash.put("vector", buglist);
		return retHash;
	}

	/**
	 * Builds the chart without a profile, so it runs as the owner and dynamic filters are omitted.
	 */
	public static Hashtable getEventChart(ChartStruct cs, String owner, int contextId) {
		return getEventChart(cs, null, owner, contextId);
	}

	/**
	 * Draws the chart with the Chart handler and returns "string" heading HTML plus "attach" chart
	 * data. The data is taken from the first "GIF89" marker, the start of a GIF image, in the
	 * handler's RAW output. When the chart's filter is dynamic and there is no login, "attach" is
	 * "0" and the heading is an omitted notice.
	 */
	public static Hashtable getEventChart(ChartStruct cs, UserProfile up, String owner, int contextId) {

		Hashtable strings = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.STRINGS);

		Request req = new Request();
		req.mLongTerm.put("VALIDSESSION", "1");
		req.mCurrent.put("TEMPSESSION", "1");
		req.mLongTerm.put("CONTEXT", new Integer(contextId));

		up = checkUserProfile(up, owner, contextId);

		SessionTable.getSession(req);

		Chart drawer = new Chart();

		// form the setdefinition for this report
		SetDefinition sd = new SetDefinition();
		sd.mBugComparer = new BugComparer(contextId);

		String filterString = "";
		if (cs.mFilter == null) {
			sd.mFilterStruct = new FilterStruct(contextId);
		} else {
			sd.mFilterStruct = cs.mFilter;
			if (!cs.mFilter.mClear) {
				filterString = cs.mFilter.toString();
			}

			if (isDynamic(cs.mFilter) && (up == null || up.mLoginId == null)) {
				Hashtable h = new Hashtable();
				HttpHandler.getInstance();
				h.put("string", HttpHandler.subst("\n\n<br><br><DIV class=reportHeader1>" + "<SUB sEventChart>:</DIV>" + "<b><SUB sEventOmitted></b><br>\n", null, strings));
				h.put("attach", "0");
				return h;
			}
		}
		if (req.mLongTerm.get("SECFILTER") != null) {
			sd.mSecFilterVector = (Vector) req.mLongTerm.get("SECFILTER");
		} else {
			Vector secFilters = Login.getSecFiltersForGroups(req, up.getGroups());
			if (!secFilters.isEmpty()) {
				req.mLongTerm.put("SECFILTER", secFilters);
				sd.mSecFilterVector = secFilters;
			}
		}

		try {
			req.mLongTerm.put("login", up.mLoginId);
		} catch (Exception x) {
		}
		cs.populateRequest(req);

		if (up != null) {
			req.mLongTerm.put("userProfile", up);
		}
		req.mCurrent.put("action", Chart.DRAWIMAGE);
		req.mLongTerm.put("SetDefinition", sd);

		drawer.process(req);

		String ret = (String) req.mCurrent.get("RAW");

		String title = "\n\n<br><hr>" + "<br><DIV class=reportHeader1>" + "<u><SUB sEventChart></u>: ";

		if (cs.mField1.intValue() != 0) {
			title = title + MainMenu.mTitleTable.get(cs.mField1);
		}
		if (cs.mField2.intValue() != 0) {
			title = title + " / " + MainMenu.mTitleTable.get(cs.mField2);
		}

		// mChartType indexes Chart.CHARTS directly to name the chart type.
		title = title + " " + Chart.CHARTS[cs.mChartType.intValue()];

		title = title + "</DIV>" + filterString + "<br>\n" + "<br>\n" + "<SUB sEventChartSeeAttachment><br>\n\n";

		Hashtable h = new Hashtable();
		h.put("attach", ret.substring(ret.indexOf("GIF89")));
		h.put("string", HttpHandler.subst(title, req, strings));

		return h;
	}

	public static void populateLinks(Request req) {
		int contextId = ContextManager.getContextId(req);
		String hostname = MailManager.getHostUrl();
		String rand = "" + System.currentTimeMillis();
		String sessionId = "" + req.mSessionId;

		req.mCurrent.put("externalUrl", hostname);

		String urlprefix = HttpHandler.subst("<SUB sURLPREFIX>", null, null);

		if (urlprefix != null && !urlprefix.startsWith("http://") && !urlprefix.startsWith("https://")) {
			urlprefix = hostname + urlprefix;
		}
		String urlprefixFile = HttpHandler.subst("<SUB sURLPREFIXFILE>", null, null);
		if (urlprefixFile == null) {
			urlprefixFile = "";
		}

		req.mCurrent.put("SESSION", "");
		req.mCurrent.put("SHORTURL", urlprefix + "/" + urlprefixFile);
		req.mCurrent.put("RANDOM", "&rand=" + rand);
		req.mCurrent.put("URLADD", urlprefix + "/" + urlprefixFile + "?rand=" + rand + "&CONTEXT=" + contextId);
	}

	/**
	 * Wraps chart data as an image/gif part named chart.gif. It returns null on failure, which
	 * callers treat as no attachment.
	 */
	public static MimeBodyPart attachChart(String chart) {
		try {
			MimeBodyPart mbp = new MimeBodyPart();

			String type = "image/gif";
			ByteArrayDataSource bads = new ByteArrayDataSource(chart, type);
			mbp.setDataHandler(new DataHandler(bads));
			mbp.setFileName("chart.gif");

			return mbp;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		return null;
	}

	/**
	 * Wraps CSV text as a text/x-csv part named report.csv; on failure it returns null, like
	 * attachChart.
	 */
	public static MimeBodyPart attachReportCsv(String report) {
		try {
			MimeBodyPart mbp = new MimeBodyPart();

			String type = "text/x-csv";
			ByteArrayDataSource bads = new ByteArrayDataSource(report, type);
			mbp.setDataHandler(new DataHandler(bads));
			mbp.setFileName("report.csv");

			return mbp;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		return null;
	}

	// the following section of code allows for export of CSV data at the field
	// level
	// and import of CSV data by scheduled events
	public String mapExportedCsvFieldName(Request req, String name) {
		HttpHandler.getInstance();
		name = HttpHandler.subst(name, req, null);

		Hashtable mapping = getExportCsvFieldNameMapping();
		if (mapping.get(name) != null) {
			name = (String) mapping.get(name);
		}
		return name;
	}

	/**
	 * A set mapping file is passed with the last load time to
	 * SkinManager.loadConfigFileIfModified. A non-null result replaces the cache and records the
	 * time taken before the call; null keeps the cached table.
	 */
	public Hashtable getExportCsvFieldNameMapping() {
		if (mExportCsvFieldNameMappingFile != null) {
			// has the file been updated since the last load?
			long now = System.currentTimeMillis();
			Hashtable loaded = SkinManager.loadConfigFileIfModified(mExportCsvFieldNameMappingFile, mExportCsvFieldNameMappingLoaded);
			if (loaded != null) {
				mExportCsvFieldNameMapping = loaded;
				mExportCsvFieldNameMappingLoaded = now;
				ExceptionHandler.addMessage("Event loaded field mapping: " + loaded);
			}
		}
		return mExportCsvFieldNameMapping;
	}

	/**
	 * Same steps as mapExportedCsvFieldName, using the import table.
	 */
	public String mapImportedCsvFieldName(Request req, String name) {
		HttpHandler.getInstance();
		name = HttpHandler.subst(name, req, null);

		Hashtable mapping = getImportCsvFieldNameMapping();
		if (mapping.get(name) != null) {
			name = (String) mapping.get(name);
		}
		return name;
	}

	/**
	 * Same reload rule as the export mapping, using the import file and its own load time.
	 */
	public Hashtable getImportCsvFieldNameMapping() {
		if (mImportCsvFieldNameMappingFile != null) {
			// has the file been updated since the last load?
			long now = System.currentTimeMillis();
			Hashtable loaded = SkinManager.loadConfigFileIfModified(mImportCsvFieldNameMappingFile, mImportCsvFieldNameMappingLoaded);
			if (loaded != null) {
				mImportCsvFieldNameMapping = loaded;
				mImportCsvFieldNameMappingLoaded = now;
				ExceptionHandler.addMessage("Event loaded field mapping: " + loaded);
			}
		}
		return mImportCsvFieldNameMapping;
	}
}
