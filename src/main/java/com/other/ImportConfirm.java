/*
 * Turns the rows of an uploaded import file into tracked items, each with a history entry per row
 * or per Entry ID. process checks permission, resets the shared buffers and runs the inherited
 * parsing and header checks, then calls addInfo. addInfo walks mRows and, for each data row, calls
 * populateRequest to copy cell values into req.mCurrent under their header names. It then calls
 * populateImportedBugStruct, which reads those values back through getSearchKey, then
 * populateAttachments. Every step writes to confirmString, which process hands to the page as the
 * confirmation text.
 */
package com.other;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Keeps per-import state in instance fields that several methods read and write, so calls on one
 * instance depend on order; process recreates the buffers at the start of each run.
 */
public class ImportConfirm extends ImportCheck implements Action {
	/**
	 * Holds the column label most recently looked up. When a NumberFormatException escapes a row,
	 * addInfo uses it to name the column in the error message.
	 */
	String sWorkingKey = "";
	/**
	 * Collects the confirmation text, with substitution tags and <BR> line ends. process creates
	 * it, and populateRequest and addInfo append to it without a null check, so process must run
	 * first.
	 */
	StringBuffer confirmString;
	/**
	 * Parent and child track references gathered by populateImportedBugStruct for one item.
	 * addInfo passes them to SubmitBug.processReverseRelationships and sets the list back to null
	 * before each row and after each use.
	 */
	public Vector mAddOtherTrackList = null;

	// *****************************************************************************
	/**
	 * If the import column header equals the 'priority' label, it removes
	 * anything like a non-digit from the field value
	 *
	 * @param sHeader
	 *            the import column header
	 * @param sValue
	 *            the import column value that needs to be scanned
	 * @return the value parsed
	 */
	public static String checkFieldValue(Request req, String sHeader, String sValue)
	{
		String priority = HttpHandler.subst("<SUB sColumnPriority>", req, null);
		// The priority column also matches with the "[H]" historical prefix. Only digits are kept,
		// so "P2 - high" becomes "2", and a value with no digits becomes an empty string.
		if (sHeader.equals(priority) || sHeader.equals("[H]"+priority)) {
			String sPri = new String("");
			for (int i = 0; i < sValue.length(); i++) {
				char c = sValue.charAt(i);
				if (java.lang.Character.isDigit(c)) {
					sPri += c;
				}
			}
			return sPri;
		}
		return sValue;
	}
	// *****************************************************************************
	/**
	 * Get field name that is in the imported file header from the Request
	 * parameter list
	 *
	 * @param req
	 *            the Request object that holds all for this request
	 * @param key
	 *            the global field key to retrieve the proper field name
	 *            translation
	 * @return the field name from the import file
	 */
	public static String getSearchKey(Request req, Integer key) {
		// The key picks a title template, and substituting it for this request gives the column
		// label the import header must use.
		String s = (String) MainMenu.mTitleTable.get(key);
		return HttpHandler.subst(s, req, null);
	}
	// *****************************************************************************
	public static String convertToUniqueId(String uniqueId, int contextId) {
		// Turns a displayed id such as "BUG-42" into a numeric id by trying each project's prefix
		// and suffix, in the Hashtable's unordered enumeration order. The first project that
		// yields a usable result wins.
		BugManager bm = ContextManager.getBugManager(contextId);
		Hashtable projects = bm.getProjectList();
		Enumeration e = projects.elements();
		while (e.hasMoreElements()) {
			Project p = (Project) e.nextElement();
			String temp = "";
			if ((p.mSuffix != null) && (p.mSuffix.trim().length() > 0)) {
				// A suffix match sets temp to the text before the last occurrence of the suffix.
				if (uniqueId.endsWith(p.mSuffix)) {
					temp = uniqueId.substring(0,
							uniqueId.lastIndexOf(p.mSuffix));
				}
			}
			if ((p.mPrefix != null) && (p.mPrefix.trim().length() > 0)) {
				// A prefix match is cut from the full input, not from the suffix result, so when
				// both match only the prefix is removed.
				if (uniqueId.indexOf(p.mPrefix) == 0) {
					try {
						temp = uniqueId.substring(p.mPrefix.length());
					} catch (Exception x) {
					}
				}
			}
			if (temp.length() > 0) {
				// Projects without unique ids get the stripped text back as is, even if it is not
				// a number.
				if (!p.mUniqueId) {
					return temp;
				}
				if (temp.length() > 0) {
					try {
						// Example: prefix "BUG-", input "BUG-42", project mId 3 gives 42 + 3 ×
						// Project.UNIQUE_ID_MODULUS. Non-numeric text falls through to the next
						// project.
						long id = Long.parseLong(temp);
						id += p.mId * Project.UNIQUE_ID_MODULUS;
						return "" + id;
					} catch (Exception ex) {
					}
				}
			}
		}
		// With no project match, the input comes back unchanged.
		return uniqueId;
	}
	// *****************************************************************************
	public String getContent(String dir, String filename) throws SelroriaDataAccessException, java.io.IOException
	{
		// Reads the whole file at dir/filename into memory in chunks of 1000 bytes.
		java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.FileInputStream(new java.io.File(dir,filename)));
		byte[] buffer = new byte[1000];
		int len = 0;
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		do {
			// read returns -1 only at end of file, so the loop ends there. A zero-length read just
			// repeats.
			len = dis.read(buffer,0,1000);
			if (len > 0)
				baos.write(buffer,0,len);
		}
		while (len >= 0);
		dis.close();
		// The deprecated toString(int) puts each byte into the low half of one char, with the high
		// half set to the given zero. Byte values 0–255 therefore map one-to-one to chars.
		String ret = baos.toString(0);
		baos.close();
		return ret;
	}
	// *****************************************************************************
	public void populateAttachments(BugStruct bs, Request req) throws Exception
	{
		Properties baseProps = ContextManager.getGlobalProperties(0);
		double maxSizeLimit = -1;
		boolean overMaxSizeLimit = false;
		String overMaxSizeLimitErrorMessage = "";
		try {
			maxSizeLimit = (new Double(""+baseProps.get("attachmentMaxFileSize"))).doubleValue();
		} catch (Exception xx) {
		}

		BugManager bm = ContextManager.getBugManager(req);
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
		sWorkingKey = getSearchKey(req, MainMenu.ATTACHMENTS);
		// The attachments column holds one file path per line.
		String attachmentList = req.getAttribute(sWorkingKey);
		Properties props0 = ContextManager.getGlobalProperties(0);
		// When the ADOBE_IMPORT global flag is "1", every file in importedAttachments/<unique
		// project id> is added to the list as well.
		if ("1".equals(props0.get("ADOBE_IMPORT")))
		{
			java.io.File dir = new java.io.File("importedAttachments/"+bs.mUniqueProjectId);
			if (dir.exists())
			{
				java.io.File[] list = dir.listFiles();
				for (int f=0;f<list.length;f++)
				{
					attachmentList += list[f]+"\n";
				}
			}
		}
		// Both CR and LF are delimiters, so CRLF, LF and blank lines all split cleanly, and empty
		// tokens are dropped.
		StringTokenizer st = new StringTokenizer(attachmentList,"\r\n");
		while (st.hasMoreTokens())
		{
			String path = st.nextToken();
			try {
				String dir = "";
				String filename = "";
				// Splits at the last '/', or at the last '\' when there is no '/'. The part before
				// becomes the directory and the part after becomes the file name.
				int fnIndex = path.lastIndexOf("/");
				if (fnIndex == -1)
					fnIndex = path.lastIndexOf("\\");
				if (path.length() > fnIndex)
				{
					dir = path.substring(0,fnIndex);
					filename = path.substring(fnIndex+1);
				}
				AttachmentDescriptor ad = null;
				// The file content is passed on as a String built by getContent.
				Object contents = getContent(dir,filename);
				ad = SubmitBug.populateAttachmentDescriptor(req, "", filename, bs.mId, "","1.0",-1L, bm);
				bm.storeAttachment(ad, contents);
				bm.addAttachment(ad);
				// Reloads the stored item so the newest history entry can be tagged with the
				// attachment note, then stores it again. This is repeated for each path.
				bs = bm.getFullBug(bs.mId);
				BugEntry be = (BugEntry) bs.mBugHistory.elementAt(bs.mBugHistory.size()-1);
				String sAtt = "";
				sAtt +=  "<SUB sAttachNote> "+ SubmitBug.stripPathFromFilename(filename);
				sAtt = HttpHandler.subst(sAtt, null, strings);
				be.setTraceField(bs.mContextId, MainMenu.ATTACHMENTS, sAtt);
				bm.storeBug(bs);
			}
			catch (Exception e) {
				// A failing path is logged with the item id, and the loop goes on with the next
				// path.
				ExceptionHandler.addMessage("Bug: "+bs.mId+" - Trouble Importing Attachment: "+path);
				ExceptionHandler.handleException(e);
			}
		}
	}
	// *****************************************************************************
	public static String setTraceField(int contextId, BugEntry be, Integer field, String val, String oldval) {
		// Records a history trace only for a non-empty value that differs from the old one. It
		// returns the value recorded, or null when nothing changed, and callers copy the value
		// onto the item only when it is non-null.
		if ((val.length() > 0) && !val.equals(oldval)) {
			// "[CLEARED]" is the import marker for emptying a field. It is traced and returned as
			// "", so callers blank the field.
			if (val.equals("[CLEARED]")) {
				val = "";
			}
			be.setTraceField(contextId, field, val);
			return val;
		}
		return null;
	}
	// *****************************************************************************
	// * Generates a random date for importing
	// * @param in the passed in random parameters.  Restrictions based on last modified
	// */
	public static java.util.Date getRandomDate(String in, java.util.Date mustBeAfter, boolean addingEntry) throws Exception {
		java.util.Date now = new java.util.Date();
		java.util.Date retDate = null;
		// The 1 ms pause keeps two calls in a row from seeding with the same millisecond and
		// returning the same date.
		Thread.sleep(1);
		Random generator = new java.util.Random();
		generator.setSeed(System.currentTimeMillis());
		java.util.Calendar cal = java.util.Calendar.getInstance();
		int randomPlus = 0;
		// "Random+N" forces the after-a-date branch, starting from now, and adds up to N-1 extra
		// days. Without N the extra is below 20.
		if (in.startsWith("Random+")) {
			addingEntry = true;
			if (in.length() > 7) {
				randomPlus = generator.nextInt(Integer.parseInt(in.substring(7)));
			}
			else {
				randomPlus = generator.nextInt(20);
			}
			mustBeAfter = now;
		}
		// The result lies after mustBeAfter by 0 to 2+randomPlus days, 0–23 hours and 0–59
		// minutes. Example: "Random+10" with a draw of 4 gives up to 6 days past now.
		if (addingEntry && (mustBeAfter != null)) {
			cal.setTime(mustBeAfter);
			int dayOffset = generator.nextInt(3 + randomPlus);
			int hourOffset = generator.nextInt(24);
			int minuteOffset = generator.nextInt(60);
			cal.add(java.util.Calendar.DAY_OF_YEAR, dayOffset);
			cal.add(java.util.Calendar.HOUR, hourOffset);
			cal.add(java.util.Calendar.MINUTE, minuteOffset);
		}
		else {  // section for bug creation
			// Creation dates go back from now, by default up to 89 days. "Random-30" narrows that
			// to 29. An unparsable N is logged and the default kept.
			int randomMinus = 90;
			if (in.startsWith("Random-") && (in.length() > 7)) {
				try {
					randomMinus = Integer.parseInt(in.substring(7));
				}
				catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
			// Offsets are whole days in (-N,0], hours in (-5,0] and minutes in (-60,0].
			int dayOffset = generator.nextInt(randomMinus) * -1;
			int hourOffset = generator.nextInt(5) * -1;
			int minuteOffset = generator.nextInt(60) * -1;
			cal.add(java.util.Calendar.DAY_OF_YEAR, dayOffset);
			cal.add(java.util.Calendar.HOUR, hourOffset);
			cal.add(java.util.Calendar.MINUTE, minuteOffset);
		}
		// Without a "Random+" extra, a result that is not before now is clamped to now. With
		// addingEntry, for example, a last-modified date plus offsets that lands in the future
		// becomes the current time.
		if ((randomPlus <= 0) && !cal.getTime().before(now)) {
			retDate = now;
		}
		else {
			retDate = cal.getTime();
		}
		return retDate;
	}
	// *****************************************************************************
	public boolean populateImportedBugStruct(BugStruct bs, Request req, int row) throws Exception{
		long mId = -1;
		String project = null;
		// An empty project is replaced by the first configured project, so the item always has
		// one.
		if ("".equals(bs.mProject)) {  // force correct project
			Enumeration set = ContextManager.getConfigInfo(req).getList(ConfigInfo.PROJECT, null);
			if ((set != null) && set.hasMoreElements()) {
				bs.mProject = (String) set.nextElement();
			}
		}
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		BugManager bm = ContextManager.getBugManager(req);
		sWorkingKey = getSearchKey(req, MainMenu.ID);
		boolean addingEntry = false;
		// Overwrite is on only when the "overwrite" parameter is a non-empty string.
		boolean overwrite = (req.mCurrent.get("overwrite") != null) && ((((String) (req.mCurrent.get("overwrite"))).length()) > 0);
		if (bs.mId == -1) {
			try {
				String id = req.getAttribute(sWorkingKey);
				if (id.length() > 0) {
					// A displayed id is turned into a number first. A parse failure is logged, and
					// the row then becomes a new item.
					id = ImportConfirm.convertToUniqueId(id, bm.mContextId);
					mId = Long.parseLong(id);
					// An id above the modulus carries the project number in its high part.
					// Example: 3 × modulus + 42 gives num 3, and the project whose mId is 3 is
					// chosen.
					if (mId > Project.UNIQUE_ID_MODULUS) {
						int num = (int) (mId / Project.UNIQUE_ID_MODULUS);
						Enumeration e = ci.getList(ConfigInfo.PROJECT, null);
						while (e.hasMoreElements()) {
							String name = (String) e.nextElement();
							Project proj = bm.getProject(name);
							if ((proj != null) && (proj.mId == num)) {
								bs.mProject = proj.mName;
							}
						}
					}
				}
			}
			catch (Exception ex) {
				System.out.println("Trouble with : "+req.getAttribute(sWorkingKey));
				ExceptionHandler.handleException(ex);
			}
			if (mId > 0) {
				bs.mId = mId;
				try {
					BugStruct existingBs = bm.getBugFromBugTable(bs.mId);
					if (existingBs != null) {
						// Without overwrite, the row becomes a new entry on the loaded item, so
						// its earlier history is kept.
						if (!overwrite) {  // not overwriting an existing bug, so it must be adding entries to an existing bug
							addingEntry = true;
							bs = bm.getFullBug(bs.mId);
						}
						else {  // overwriting data
							// With overwrite, bs stays the new struct carrying the existing id, so
							// the stored item is replaced.
							confirmString.append(
// <SUB sConfirmWARNING>: ID [12345] has been overwritten<BR>
								"<SUB sConfirmWARNING>: ID ["
								+bs.mId
								+"] has been overwritten<BR>\n");
						}
					}
				}
				catch (Exception e) {}
			}
		}
		else {
			// An id set by the caller means an item matched earlier or a later Entry ID row, so
			// the full item is loaded.
			addingEntry = true;
			bs = bm.getFullBug(bs.mId);
		}
		UserProfile up = (UserProfile) (req.mLongTerm.get("userProfile"));
		sWorkingKey = getSearchKey(req, MainMenu.ENTEREDBY);
		String mEnteredBy = req.getAttribute(sWorkingKey);
		// A missing submitter falls back to the importing user's login.
		if ((mEnteredBy == null) || (mEnteredBy.length() <= 0)) {
			mEnteredBy = req.getAttribute("login");
		}
		bs.mEnteredBy = mEnteredBy;
		sWorkingKey = getSearchKey(req, MainMenu.STATUS);
		String mStatus = req.getAttribute(sWorkingKey);
		if ((mStatus == null) || (mStatus.length() <= 0)) {
			// A missing status keeps the item's current status, or uses the default status label
			// for a new item.
			if ((bs.mCurrentStatus != null) && (bs.mCurrentStatus.length() > 0)) {
				mStatus = bs.mCurrentStatus;
			}
			else {
				mStatus = HttpHandler.subst("<SUB sDefaultStatus>", req, null);
			}
		}
		sWorkingKey = getSearchKey(req, MainMenu.ASSIGNEDTO);
		String mCurrentAssignedTo = req.getAttribute(sWorkingKey);
		if ((mCurrentAssignedTo == null) || (mCurrentAssignedTo.length() <= 0)) {
			// A missing assignee means the importer for a new item, or the item's current assignee
			// when adding an entry.
			if (!addingEntry) {
				mCurrentAssignedTo = req.getAttribute("login");
			}
			else {
				mCurrentAssignedTo = bs.mCurrentAssignedTo;
			}
		}
		sWorkingKey = (HttpHandler.subst("<SUB sDescription>", req, null));
		String mDescription = req.getAttribute(sWorkingKey);
		// The LF conversion runs when either the request or the global properties carry
		// "importFixLF".
		if (req.mCurrent.get("importFixLF") != null
			|| ContextManager.getGlobalProperties(0).get("importFixLF") != null) {
			mDescription = mDescription.replaceAll("\n", "\r\n");
		}
		if (bs.mDateEntered == null) {
			bs.mDateEntered = new java.util.Date();
		}
		String ed = "";
		String md = "";
		java.util.Date dateLastModified = null;
		boolean dateSet = false;
		// The entry date comes from the entered-date column, else from the last-modified column,
		// else from the current time.
		java.util.Date toSet = bs.mDateEntered;
		try {
			sWorkingKey = getSearchKey(req, MainMenu.ENTEREDDATE);
			ed = req.getAttribute(sWorkingKey);
			sWorkingKey = getSearchKey(req, MainMenu.DATELASTMODIFIED);
			md = req.getAttribute(sWorkingKey);
 			if ((ed != null) && (ed.length() > 0)) {
				SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
				// "Random..." values use mDateLastModified as the lower bound when an entry is
				// being added.
				if (ed.startsWith("Random")) {
					toSet = getRandomDate(ed, bs.mDateLastModified, addingEntry);
				}
				else {
					toSet = sdf.parse(ed);
				}
				dateSet = true;
			}
 			if ((md != null) && (md.length() > 0)) {
				SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
				java.util.Date d;
				if (md.startsWith("Random")) {
					d = getRandomDate(md, bs.mDateLastModified, addingEntry);
				}
				else {
					d = sdf.parse(md);
				}
				// With no entered date, the last-modified column dates the entry itself.
				if (!dateSet) {
					toSet = d;
					dateSet = true;
				}
				else {
					// When both columns are given and last-modified differs from the item's
					// entered date, it is kept to date an extra empty entry for new items.
					if (!bs.mDateEntered.equals(d)) {
						dateLastModified = d;
					}
				}
			}
		}
		catch (Exception e) {
			System.out.println(sWorkingKey +" - "+ed);
			ExceptionHandler.handleException(e);
		}
		// A parse failure in either column also ends here, so the entry is stamped with the
		// current time.
		if (!dateSet) {
			toSet = new java.util.Date();
		}
		BugEntry be = new BugEntry(
			mEnteredBy,
			mStatus,
			mCurrentAssignedTo,
			mDescription,
			toSet);
		String traceValue = null;
		java.util.Date traceDate = null;
		double traceDouble = -1;
		sWorkingKey = getSearchKey(req, MainMenu.SUBJECT);
		traceValue = req.getAttribute(sWorkingKey);
		// Each of these fields is traced and copied onto the item only when the cell is non-empty
		// and differs from the current value.
		traceValue = setTraceField(bs.mContextId, be, MainMenu.SUBJECT, traceValue, bs.mSubject);
		if (traceValue != null) {
			bs.mSubject = traceValue;
		}
		sWorkingKey = getSearchKey(req, MainMenu.PROJECT);
		traceValue = req.getAttribute(sWorkingKey);
		traceValue = setTraceField(bs.mContextId, be, MainMenu.PROJECT, traceValue, bs.mProject);
		if (traceValue != null) {
			bs.mProject = traceValue;
		}
		sWorkingKey = getSearchKey(req, MainMenu.AREA);
		traceValue = req.getAttribute(sWorkingKey);
		traceValue = setTraceField(bs.mContextId, be, MainMenu.AREA, traceValue, bs.mArea);
		if (traceValue != null) {
			bs.mArea = traceValue;
		}
		sWorkingKey = getSearchKey(req, MainMenu.ENVIRONMENT);
		traceValue = req.getAttribute(sWorkingKey);
		traceValue = setTraceField(bs.mContextId, be, MainMenu.ENVIRONMENT, traceValue, bs.mEnvironment);
		if (traceValue != null) {
			bs.mEnvironment = traceValue;
		}
		sWorkingKey = getSearchKey(req, MainMenu.VERSION);
		traceValue = req.getAttribute(sWorkingKey);
		traceValue = setTraceField(bs.mContextId, be, MainMenu.VERSION, traceValue, bs.mVersion);
		if (traceValue != null) {
			bs.mVersion = traceValue;
		}
		sWorkingKey = getSearchKey(req, MainMenu.PRIORITY);
		String pri = req.getAttribute(sWorkingKey);
		// A non-numeric or empty priority throws and is ignored, so the priority stays unchanged.
		try {
			int temp = Integer.parseInt(pri);
			if (temp != bs.mPriority) {
				bs.mPriority = temp;
				be.setTraceField(bs.mContextId, MainMenu.PRIORITY, ""+bs.mPriority);
			}
		}
		catch (Exception e) { }
		sWorkingKey = getSearchKey(req, MainMenu.NOTIFYLIST);
		traceValue = req.getAttribute(sWorkingKey);
		traceValue = setTraceField(bs.mContextId, be, MainMenu.NOTIFYLIST, traceValue, bs.mNotifyList);
		if (traceValue != null) {
			// The new notify list goes through BugStruct.validateNotifyList before it is stored on
			// the item.
			bs.mNotifyList = BugStruct.validateNotifyList(bs.mContextId, traceValue);
		}
		sWorkingKey = getSearchKey(req, MainMenu.REQUESTEDDUEDATE);
		traceValue = req.getAttribute(sWorkingKey);
		// An empty cell leaves the date alone. A bare "Random" here has a null lower bound and so
		// always gives a past date, even when adding an entry.
		if (traceValue.length() > 0) {
			if (traceValue.startsWith("Random")) {
				traceDate = getRandomDate(traceValue, null, addingEntry);
			}
			else {
				traceDate = SubmitBug.getDate(req, sWorkingKey, up);
			}
			if (traceDate != null) {
				bs.mRequestedDueDate = (java.util.Date) traceDate.clone();
				// Dates are traced as epoch milliseconds. An unreadable date clears the field and
				// traces null.
				be.setTraceField(bs.mContextId, MainMenu.REQUESTEDDUEDATE, ""+bs.mRequestedDueDate.getTime());
			}
			else {
				bs.mRequestedDueDate = null;
				be.setTraceField(bs.mContextId, MainMenu.REQUESTEDDUEDATE, null);
			}
		}
		sWorkingKey = getSearchKey(req,MainMenu.ACTUALCOMPLETIONDATE);
		traceValue = req.getAttribute(sWorkingKey);
		if (traceValue.length() > 0) {
			if (traceValue.startsWith("Random")) {
				traceDate = getRandomDate(traceValue, null, addingEntry);
			}
			else {
				traceDate = SubmitBug.getDate(req,sWorkingKey, up);
			}
			if (traceDate != null) {
				bs.mActualCompletionDate = (java.util.Date) traceDate.clone();
				be.setTraceField(bs.mContextId, MainMenu.ACTUALCOMPLETIONDATE, ""+bs.mActualCompletionDate.getTime());
			}
			else {
				bs.mActualCompletionDate = null;
				be.setTraceField(bs.mContextId, MainMenu.ACTUALCOMPLETIONDATE, null);
			}
		}
		sWorkingKey = getSearchKey(req,MainMenu.ESTIMATEDHOURS);
		traceValue = req.getAttribute(sWorkingKey);
		if (traceValue.length() > 0) {
			// Hour and percent fields are traced only when the parsed double differs from the
			// stored one.
			traceDouble = SubmitBug.getDouble(req, sWorkingKey);
			if (traceDouble != bs.mEstimatedHours) {
				bs.mEstimatedHours = traceDouble;
				be.setTraceField(bs.mContextId, MainMenu.ESTIMATEDHOURS, ""+bs.mEstimatedHours);
			}
		}
		sWorkingKey = getSearchKey(req,MainMenu.ACTUALHOURS);
		traceValue = req.getAttribute(sWorkingKey);
		if (traceValue.length() > 0) {
			traceDouble = SubmitBug.getDouble(req,sWorkingKey);
			if (traceDouble != bs.mActualHours) {
				bs.mActualHours = traceDouble;
				be.setTraceField(bs.mContextId, MainMenu.ACTUALHOURS, ""+bs.mActualHours);
			}
		}
		sWorkingKey = getSearchKey(req,MainMenu.PERCENTCOMPLETE);
		traceValue = req.getAttribute(sWorkingKey);
		if (traceValue.length() > 0) {
			traceDouble = SubmitBug.getDouble(req,sWorkingKey);
			if (traceDouble != bs.mPercentComplete) {
				bs.mPercentComplete = traceDouble;
				be.setTraceField(bs.mContextId, MainMenu.PERCENTCOMPLETE, ""+bs.mPercentComplete);
			}
		}
		long oldParent = bs.mParent;
		sWorkingKey = getSearchKey(req, MainMenu.PARENT);
		// The parent column may hold a number or a displayed unique id, and a change is traced.
		long newParent = SubmitBug.getLongOrUniqueId(req, sWorkingKey, "<SUB sColumnParent>");
		if (newParent != oldParent) {
			bs.mParent = newParent;
			be.setTraceField(bs.mContextId, MainMenu.PARENT, ""+bs.mParent);
		}
		if ((oldParent > 0) &&
			(oldParent != bs.mParent)) {
			// handle setting parent here?
		}
		sWorkingKey = getSearchKey(req, MainMenu.ATTACHMENTS);
		traceValue = req.getAttribute(sWorkingKey);
		// Passing "--" as the old value makes any non-empty attachments or notes cell, other than
		// "--", appear in the entry trace.
		traceValue = setTraceField(bs.mContextId, be, MainMenu.ATTACHMENTS, traceValue, "--");
		sWorkingKey = getSearchKey(req, MainMenu.NOTES);
		traceValue = req.getAttribute(sWorkingKey);
		traceValue = setTraceField(bs.mContextId, be, MainMenu.NOTES, traceValue, "--");
		ci.getHashtable(ConfigInfo.FIELDS);
		Hashtable mFields = bm.getFieldTable();

/***  USER FIELDS   ***/
		Enumeration eFieldValues = mFields.elements();
		while (eFieldValues.hasMoreElements()) {
			UserField uf = (UserField) eFieldValues.nextElement();
			String value = (String)req.mCurrent.get(uf.mName);
			// Custom fields compute their own import value. When ADOBE_IMPORT is "1", fields 15
			// and 16 use the row-based handlers instead, and other custom fields get null and are
			// skipped.
			if (uf.mType == UserField.CUSTOM_TYPE) {
				Properties props0 = ContextManager.getGlobalProperties(0);
				if ("1".equals(props0.get("ADOBE_IMPORT"))) {
					if (uf.mId == 15)
						value = adobeSpecialImport15(uf, req, row);
					else if (uf.mId == 16)
						value = adobeSpecialImport16(uf, req, row);
				}
				else
					value = uf.getCustomUserField().customGetImportValue(req, bs, be);
			}
			// A field with no column in this row is left untouched.
			if (value == null) {
				continue;
			}

			// Date fields are stored as epoch milliseconds. An unreadable date keeps the raw text.
			if ((uf.mType == UserField.DATE_TYPE) && !"[CLEARED]".equals(value)) {
				java.util.Date date = null;
				if (value.startsWith("Random")) {
					date = getRandomDate(value, null, addingEntry);
				}
				else {
					date = SubmitBug.getDate(req, uf.mName, uf.mName, up, "");
				}
				if (date != null) {
					value = "" + date.getTime();
				}
			}
			// Parent and child track cells hold whitespace-separated ids. Each id is queued in
			// mAddOtherTrackList with the field's other track and field, to be linked after
			// storing.
			if (((uf.mType == UserField.PARENTTRACK_TYPE) || (uf.mType == UserField.CHILDTRACK_TYPE))
				&& (value != null) && (value.trim().length() > 0)
				&& !"[CLEARED]".equals(value)) {
				if (mAddOtherTrackList == null) {
					mAddOtherTrackList = new Vector();
				}
				StringTokenizer st = new StringTokenizer(value);
				while (st.hasMoreElements()) {
					String nextId = st.nextToken();
					mAddOtherTrackList.addElement(new OtherTrackItemStruct(uf.mOtherTrack, uf.mOtherTrackField, nextId));
				}
			}
			if ((uf.mType == UserField.TEXTAREA_TYPE)
				&& ((req.mCurrent.get("importFixLF") != null)
					|| (ContextManager.getGlobalProperties(0).get("importFixLF") != null))) {
				value = value.replaceAll("\n", "\r\n");
			}
			// With "importAppend" set, textarea values are added below the item's current text,
			// joined by CRLF.
			if ((uf.mType == UserField.TEXTAREA_TYPE)
				&& (ContextManager.getGlobalProperties(0).get("importAppend") != null)) {
				String oldvalue = (String) bs.getUserField(uf);
				if ((oldvalue != null) && (oldvalue.length() != 0)) {
					value = oldvalue + "\r\n" + value;
				}
			}
			if ((uf.mType == UserField.TEXTAREA_TYPE)
				&& (ContextManager.getGlobalProperties(0).get("importAnritsuTextarea") != null)) {
				// turn runs of spaces into line breaks, at most one blank line in a row
				value = value.replaceAll(" {2,}", "\r\n");
				value = value.replaceAll("(\r\n){3,}", "\r\n\r\n");
			}
			// Only non-empty values are set on the entry. "[CLEARED]" is set as an empty string,
			// which blanks the field.
			if (value != null && value.length() > 0) {
				if (value.equals("[CLEARED]")) {
					value = "";
				}
				be.setUserField(uf, value);
			}
		}
		// With "importUniqueEntryDate" set, the entry time moves to at least one second after
		// mDateLastModified, which must not be null. Example: last modified 10:00:00.000 and entry
		// 09:59 gives 10:00:01.000, while entry 10:00:00.400 gives 10:00:01.400.
		boolean whenBeforeDLM = be.mWhen.before(bs.mDateLastModified);
		if ((ContextManager.getGlobalProperties(0).get("importUniqueEntryDate") != null)
			&& (whenBeforeDLM || (be.mWhen.getTime() - bs.mDateLastModified.getTime() < 1000))) {
			// keep the entry date at least one second after the last modified date
			if (whenBeforeDLM) {
				be.mWhen = new java.util.Date(bs.mDateLastModified.getTime());
			}
			be.mWhen.setTime(be.mWhen.getTime() + 1000);
		}
		bs.addBugEntry(be);
		if (!addingEntry && (dateLastModified != null)) { //we did not have the bug yet
			//we will add an empty bug entry so that the dateLastModified is set correctly after the import to the DB
			BugEntry be2 = new BugEntry(
				mEnteredBy,
				mStatus,
				mCurrentAssignedTo,
				"", dateLastModified);
			bs.addBugEntry(be2);
		}
		// Stores the item first and then recalculates its derived fields.
		bm.storeBug(bs);
		bs.updateCalculatedFields();
		return (project != null);
	}
	// *****************************************************************************
	public Vector stripHistoricalPrefix(Vector headers) {
		// Returns a new vector and leaves the input unchanged. Example: "[H]Status" becomes
		// "Status", and other headers are copied as they are.
		Vector ret = new Vector();
		for (int i = 0; i < headers.size(); i++) {
			String h = (String) headers.elementAt(i);
			if (h.indexOf("[H]") == 0) {
				h = h.substring("[H]".length());
			}
			ret.addElement(h);
		}
		return ret;
	}
	// *****************************************************************************
	/*
	 * populateRequest Function - strips required data from request and stores it in mCurrent for manipulation later
	 */
	public void populateRequest(Request req, Vector vHeaderRow, Vector vRow, boolean entry) {
		String sHeader = null;
		String sValue = null;
		// req.mCurrent is not cleared between rows, so a header missing from one row's handling
		// keeps the value from an earlier row.
		for (int h = 0; h < vHeaderRow.size(); h++) {
			sHeader = (String)(vHeaderRow.elementAt(h));
			if (h < vRow.size()) {
				sValue = (String) (vRow.elementAt(h));
				sValue = checkFieldValue(req, sHeader, sValue);
				// "NULL" removes the field only on a first entry row, or when there is no Entry ID
				// column. On later entry rows the earlier value carries over.
				if ("NULL".equals(sValue)) {
					int entryColumn = vHeaderRow.indexOf("Entry ID");
					if ((entryColumn < 0)
						|| ((entryColumn < vRow.size()) && "1".equals(vRow.elementAt(entryColumn)))) {
						req.mCurrent.remove(sHeader);
					}
				}
				else if (mPossibleHeaderValues.contains(sHeader)
					|| "Entry ID".equals(sHeader)) {
					// Only headers listed in mPossibleHeaderValues, plus "Entry ID", are stored.
					// Any other column is skipped with a warning.
					req.mCurrent.put(sHeader, sValue);
				}
				else {
					confirmString.append(
// <SUB sConfirmWARNING>: [SPECIAL] <SUB sColumnSkipped><BR>
						"<SUB sConfirmWARNING>: ["
						+sHeader
						+"] <SUB sColumnSkipped><BR>\n");
				}
			}
			else {
				// A row shorter than the header clears the values for its missing trailing
				// columns.
				req.mCurrent.remove(sHeader);
			}
		}
	}
	// *****************************************************************************
	/**
	 * Main function for creating and storing tracks
	 */
	public void addInfo(Request req) {
		// Row 0 of mRows is the header, and data rows run from 1 to mLineCount-1.
		String sHeader = "";
		String sValue = "";
		Vector vHeaderRow = (Vector) (mRows.elementAt(0));
		Vector vRow;
		vHeaderRow = stripHistoricalPrefix(vHeaderRow);
		// Entry ID groups several rows into one item. The rows are listed with falling entry
		// numbers, and entry 1 creates the item.
		int entryId = vHeaderRow.indexOf("Entry ID");

		/*
		 * check for field that causes submit of bug to be ignored if not unique
		 */
		BugManager bm = ContextManager.getBugManager(req);
		UserField skipDuplicatesField = null;
		int updateOnlyIfFieldMatches = -1;
		UserField updateOnlyIfFieldMatchesUf = null;
		try {
			// A value above 100 names a user field by id minus 100, so 105 selects field 5. A
			// missing or unparsable property leaves the value at -1, which disables the match.
			updateOnlyIfFieldMatches = Integer.parseInt((String) (ContextManager.getGlobalProperties(0).get("importUpdateOnlyIfFieldMatches")));
			if (updateOnlyIfFieldMatches > 100) {
				updateOnlyIfFieldMatchesUf = bm.getField(updateOnlyIfFieldMatches - 100);
			}
		}
		catch (Exception ex) {}

		for (int row = 1; row < mLineCount; row++) {
			// Cleared per row so track links never leak into the next item.
			mAddOtherTrackList = null;
			vRow = (Vector) (mRows.elementAt(row));
			if (vRow.size() == 0) { // skip blank entries
				continue;
			}
			// deal with slot for entry ID
			int origRow = -1;
			int numEntries = -1;
			// Example: rows 4, 5 and 6 with Entry IDs 3, 2 and 1. At row 4, origRow becomes 4 and
			// row moves ahead to 6, whose entry 1 creates the item.
			if (entryId >= 0) // if we've got an entryId column
			{
				try {
					numEntries = Integer.parseInt((String) vRow.elementAt(entryId));
					if (numEntries > 1) {
						origRow = row;
						// skip ahead to the row holding Entry 1
						int currentEntry = numEntries;
						while (currentEntry > 1) {
							row++;
							vRow = (Vector) (mRows.elementAt(row));
							currentEntry = Integer.parseInt((String) vRow.elementAt(entryId));
							// A rising entry number means the rows are out of order. The whole
							// import stops, and earlier rows stay stored.
							if (currentEntry > numEntries) {
								confirmString.append(
// Error: Entry ID column of import file out of order on line 123?
									"Error: Entry ID column of import file out of order on line "
									+row
									+"?");
								return;
							}
						}
					}
				}
				catch (Exception ex) {
					// A non-numeric Entry ID, or running past the last row, also stops the whole
					// import.
					confirmString.append(
// Error reading Entry ID import file on line 123!  Check Exception Log for details.
						"Error reading Entry ID import file on line "
						+row
						+"!  Check Exception Log for details.");
					ExceptionHandler.handleException(ex);
					return;
				}
			}

			Properties props0 = ContextManager.getGlobalProperties(0);
			// second row of adobe import file is field names
			if ("1".equals(props0.get("ADOBE_IMPORT")) && (row == 1))
				continue;
			else
				populateRequest(req, vHeaderRow, vRow, false);

			// This line opens the confirmation for the row. The matching close line below adds the
			// resulting id.
			confirmString.append(
// <SUB sAddingRow> [123]<BR>
				"<SUB sAddingRow> ["
				+row
				+"]<BR>\n");

			// Starts a new item. The branches below may replace it with an existing item, or skip
			// the row.
			BugStruct bs = new BugStruct(bm.mContextId);

			/*
			 * contact import only
			 */
    	    String yonaLoveImportContactFieldName = (String) ContextManager.getGlobalProperties(0).get("yonaLoveImport");
    	    String yonaLoveImportLinkedFieldName = (String) ContextManager.getGlobalProperties(0).get("yonaLoveImportLinked");
    	    // Contact-import mode: with the property set, the named field in context 2 is looked
    	    // up once and kept for all later rows.
    	    if (yonaLoveImportContactFieldName != null) {
    	    	if (skipDuplicatesField == null) {
    	    		skipDuplicatesField = BugManager.getInstance(2).getField(yonaLoveImportContactFieldName);
    	    	}
    			if (skipDuplicatesField != null) {
    				String contact = (String) req.mCurrent.get(skipDuplicatesField.mName);
    				// The contact name is normalized and written back so the stored value matches
    				// the search.
    				contact = getYonaLoveContactName(contact);
    				req.mCurrent.put(yonaLoveImportContactFieldName, contact);
    				FilterStruct fs = new FilterStruct(2);
    				Vector v = new Vector(1);
    				v.add(contact);
    				fs.setUserField(skipDuplicatesField, v);
    				// Searches every item in context 2 whose field equals the normalized name.
    				Hashtable passed = fs.filterBugs(ContextManager.getBugManager(2).getBugList().elements(), req, null);
    				if (yonaLoveImportLinkedFieldName != null) {
    					if (passed.isEmpty()) {
    						confirmString.append(
// Row [123]: No link for <SUB sBug> - "Contact Name" does not exist?<BR>
    							"Row ["
    							+row
    							+"]: No link for <SUB sBug> - \""
    							+contact
    							+"\" does not exist?<BR>\n");
    					}
    					else {
    						// select the exact name match among the passed bugs, else the last one
    						Enumeration e = passed.elements();
    						// Walks the matches and stops at the first exact name match. If none
    						// matches exactly, the last one enumerated is used.
    						BugStruct linkedBs = (BugStruct) e.nextElement();
    						while (e.hasMoreElements()) {
    							if (contact.equals(linkedBs.getUserField(skipDuplicatesField))) {
    								break;
    							}
    							linkedBs = (BugStruct) e.nextElement();
    						}
    						req.mCurrent.put(yonaLoveImportLinkedFieldName, ""+linkedBs.mId);
    						String temp = req.getAttribute("Street Address");
    						int c = 2;
    						// Uses the first non-empty address among "Street Address" and "Address
    						// 2" to "Address 5", and warns when all are empty.
    						while ((temp.length() == 0) && (c <= 5)) {
    							temp = req.getAttribute("Address "+(c++));
    						}
    						if (temp.length() == 0) {
    							confirmString.append(
    // Row [123]: no address found for <SUB sBug>?<BR>
    								"Row ["
    								+row
    								+"]: no address found for <SUB sBug>?<BR>\n");
    						}
    						req.mCurrent.put("Street Address", temp);
    					}
    				}
    				else if (!passed.isEmpty()) {
						// Without the linked property, an existing contact means the row is a
						// duplicate and is skipped.
						confirmString.append(
							// Contact exists, so skip this line
							// Skipped row [123]: <SUB sBug> record for "Contact Name" already exists<BR>
							"Skipped row ["
							+row
							+"]: <SUB sBug> record for \""
							+contact
							+"\" already exists<BR>\n");
						continue;
    				}
    			}
    		}

    		// Update-only mode: the row changes the single existing item whose field equals the
    		// cell, closed items included.
    		if (updateOnlyIfFieldMatches > 0) {
    			FilterStruct fs = new FilterStruct(bm.mContextId);
    			fs.mHideClosed = false;

    			// contact details field match to custom user field
    			if ((updateOnlyIfFieldMatches >= 100) && (updateOnlyIfFieldMatchesUf != null)) {
    				String ufValue = (String) req.mCurrent.get(updateOnlyIfFieldMatchesUf.mName);
    				// An empty or missing cell skips the lookup, so a new item is created.
    				if ((ufValue != null) && (ufValue.length() > 0)) {
    					java.util.Vector v = new Vector();
    					v.add(ufValue);
    					fs.setUserField(updateOnlyIfFieldMatchesUf, v);
    					Hashtable passed = fs.filterBugs(bm.getBugList().elements(), req, null);
    					// With several filter hits, exactly one exact match must remain. Two exact
    					// matches or none skip the row.
    					if (passed.size() > 1) {
    						BugStruct found = null;
    						Enumeration e = passed.elements();
    						while (e.hasMoreElements()) {
    							BugStruct test = (BugStruct) e.nextElement();
    							if (ufValue.equals(test.getUserField(updateOnlyIfFieldMatchesUf))) {
    								if (found != null) {
    									found = null;
    									break;
    								}
    								else {
    									found = test;
    								}
    							}
    						}
    						if (found == null) {
    							confirmString.append(
    //  Skipped row [123]: multiple <SUB sBug>s match "This is a unique value"<BR>
    								"Skipped row ["
    								+row
    								+"]: multiple <SUB sBug>s match \""
    								+ufValue
    								+"\"<BR>\n");
    							continue;
    						}
    						passed.clear();
    						passed.put(found.mId, found);
    					}
    					if (passed.size() == 0) {
    						confirmString.append(
    //  Skipped row [123]: no existing <SUB sBug> match for "This is a non matching value"<BR>
    							"Skipped row ["
    							+row
    							+"]: no existing <SUB sBug> match for \""
    							+ufValue
    							+"\"<BR>\n");
    						continue;
    					}
    					// The single match is loaded in full and then updated by the shared code
    					// below.
    					BugStruct matchedBs = (BugStruct) passed.elements().nextElement();
    					try {
    						bs = bm.getFullBug(matchedBs.mId);
    					} catch (Exception ex) {
    						ExceptionHandler.handleException(ex);
    						continue;
    					}
    				}
    			}
    		}
    		/*
    		 * done sorting out if submit bug should happen and/or what to submit (bs)
    		 */
			try {
				// The item and its attachments are stored first, then reverse track links are
				// added.
				boolean unique = populateImportedBugStruct(bs, req, row);
				populateAttachments(bs, req);
				if (mAddOtherTrackList != null) {
					SubmitBug.processReverseRelationships(req, bm, bs, mAddOtherTrackList, new Vector());
					mAddOtherTrackList = null;
				}
				// Keeps the id counter ahead of imported ids, so the next normal id does not
				// collide with one just imported.
				Project proj = bm.getProject(bs.mProject);
				if ((proj != null) && proj.mUniqueId) {
					long nextBugCount = proj.getNextIdNoIncrement();
					if ((!unique) && (bs.mId >= nextBugCount)) {
						// Unique-id projects store the counter without the project part of the id,
						// so modUniqueId(bs.mId) + 1 is saved.
						proj.mCount = Project.modUniqueId(bs.mId) + 1;
						proj.storeProject();
					}
				}
				else
				{
					long nextBugCount = bm.getBugIdNoIncrement();
					if ((! unique) && (bs.mId >= nextBugCount))
					{
						bm.setBugId(bs.mId + 1);
					}
				}
			}
    		catch (SelroriaDataAccessException adae) {
    			// A storage failure stops the whole import, and the storage error text is added to
    			// the confirmation.
    			ExceptionHandler.handleException(adae);
    			confirmString.append(bm.getDataAccessError());
    			return;
			}
			catch (NumberFormatException nfe) {

				// sWorkingKey holds the last column looked up, which names the column that failed
				// to parse.
				confirmString.append(
// Error - nfe : column [column header]<BR>
					"Error - "
					+nfe
					+" : column ["
					+sWorkingKey
					+"]<BR>\n");
			}
			catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
			// close confirmation display message
			confirmString.append(
// <SUB sAddingRow> [123] -> 12355<BR>
				"<SUB sAddingRow> ["
				+row
				+"] -> "
				+bs.mId
				+"<BR>\n");
			// deal with running through rows for each entry
			int currentRow = row;
			// Goes back up from the entry-1 row to origRow and adds entries 2, 3 and so on to the
			// same item. In the example, rows 5 and 4 follow row 6.
			if (origRow >= 0)
			{
				while (row > origRow)
				{
					row--;
					vRow = (Vector) (mRows.elementAt(row));
					// Values not overwritten by this row carry over from the rows already handled.
					populateRequest(req, vHeaderRow, vRow, true);
					try {
						populateImportedBugStruct(bs, req, row);
						if (mAddOtherTrackList != null) {
							SubmitBug.processReverseRelationships(req, bm, bs, mAddOtherTrackList, new Vector());
							mAddOtherTrackList = null;
						}
					}
		    		catch (SelroriaDataAccessException adae) {
		    			ExceptionHandler.handleException(adae);
		    			confirmString.append(bm.getDataAccessError());
		    			return;
					}
					catch (NumberFormatException nfe) {
						confirmString.append(
// Error - nfe : column [column header]<BR>
							"Error - "
							+nfe
							+" : column ["
							+sWorkingKey
							+"]<BR>\n");					}

					catch (Exception e) {
						ExceptionHandler.handleException(e);
					}
					// close confirmation display message
					confirmString.append(
// <SUB sAddingRow> [123] -> 12355<BR>
						"<SUB sAddingRow> ["
						+row
						+"] -> "
						+bs.mId
						+" ("
						+"Entry ID"
						+" "
						+vRow.elementAt(entryId)
						+")<BR>\n");
				}
			}
			// Returns to the entry-1 row so the loop goes on after it. In the example the next row
			// handled is 7.
			row = currentRow;
		}
	}
	// *****************************************************************************
	/**
	 * Main process routine and page builder
	 */
	@Override
	public void process(Request req) {
		// Only admins, or users in the groups named by "importAdminGroups", may import. Others are
		// sent to the error page.
		Vector adminGroups = AdminListFieldMenu.checkSpecialAdminPermission(req, "importAdminGroups");
		if ((req.mLongTerm.get("ADMIN") == null)
			&& adminGroups.isEmpty()) {
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		// Clears every buffer and row list, so the rows addInfo walks come only from the calls
		// that follow.
		mRows = new Vector();
		mCheckString = new StringBuffer("");
		mErrorString = new StringBuffer("");
		confirmString = new StringBuffer("");
		String contents = req.getAttribute("IMPORT_CONTENTS");
		String filename = req.getAttribute("IMPORT_FILENAME");
		BugManager bm = ContextManager.getBugManager(req);
		// Stops before reading anything if storage is unreachable, and shows the storage error
		// instead.
		if (!bm.mBugStorageHelper.checkDataConnection()) {
			req.mCurrent.put("BUGTABLE", bm.getDataAccessError());
			return;
		}
		if (contents != null && contents.length() > 0) {
			/*
			 * analyze imported file for content and header info
			 */
			readImportFile(contents);
			createUnknownFields(req);
			createValidHeaderList(req);
			/*
			 * import file tested for data and headers no errors found
			 */
			checkHeaders(req);
			AjaxMainMenuUpdate ammu = AjaxMainMenuUpdate.getInstance(ContextManager.getContextId(req));
			// Live update is paused only for files with more than two rows, that is, more than one
			// data row after the header.
			if (mRows.size() > 2)
			{
				ammu.pauseLiveUpdate(true);
				ammu.pushAjaxInSessions("showErrorMessage('Import now starting.  Live Update will no longer be accurate!');");
			}
			addInfo(req);
			if (mRows.size() > 2)
			{
				ammu.pauseLiveUpdate(false);
				ammu.pushAjaxInSessions("stopLiveUpdate('<SUB sStopLiveUpdateImport>');");
			}
			// Both lines are inserted at position 0, so the file name line inserted second ends up
			// first.
			confirmString.insert(0,
// Lines [123] , Fields [123]<BR>
				"<SUB sConfirmLines> ["
				+mLineCount
				+"] , <SUB sConfirmFields> ["
				+mHeaderCount
				+"]<BR>\n");
			confirmString.insert(0,
// ReadImportFile --> filename<BR>
				"ReadImportFile --> "
				+filename
				+"<BR>\n");
			req.mCurrent.put("confirmString", confirmString.toString());
			String overwrite = " (No Overwrite)";
			if (req.mCurrent.get("overwrite") != null) {
				overwrite = " (Overwrite)";
			}
			AdminLogger.addMessage(req, "import", "Data imported from [" + filename + "]" + overwrite);
			// Drops the uploaded contents from the long-term session once they are processed.
			req.mLongTerm.remove("IMPORT_CONTENTS");
		}
		else {
			req.mCurrent.put("confirmString", "Invalid URL/filename");
		}
	}
	// *****************************************************************************
	/**
	 * Build the list of unknown fields based on the import file
	 *
	 * @param req - the Request object that holds all data for this request
	 */
	public void createUnknownFields(Request req){
		// Creates a string field for every header column, with a textarea for "Description". It
		// runs only when "createUnknownFieldsOnImport" is "1" and no fields are defined at all.
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		BugManager bm = ContextManager.getBugManager(req);
		Hashtable hCurrent = ci.getHashtable(ConfigInfo.FIELDS);
		// allows all unknown fields to be created at import
		Properties props0 = ContextManager.getGlobalProperties(0);
		if ("1".equals(props0.get("createUnknownFieldsOnImport")) && (hCurrent.size() <= 0)) {  //create the unknown field if necessary
			Vector vRow0 = (Vector) (mRows.elementAt(0));
			Enumeration e = vRow0.elements();
			while (e.hasMoreElements()) {
				String next = (String) e.nextElement();
				// The header text is converted by AdminField.safeAdminText and used as both the
				// field name and the lookup key.
				String key = AdminField.safeAdminText(next);
				if (hCurrent.get(key) == null) {
					UserField uf = new UserField(bm.mContextId);
					uf.mName = key;
					uf.mType = UserField.STRING_TYPE;
					if (key.equals("Description")) {
						uf.mType = UserField.TEXTAREA_TYPE;
					}
					uf.mHistory = false;
					uf.mFullLine = false;
					uf.mLabelWrap = false;
					uf.mRightAlign = false;
					uf.mAddHint = false;
					uf.mCommentFieldHistory = false;
					try {
						// Each field is stored as it is created. A failure is logged, and the
						// remaining columns are still tried.
						AdminField.storeUserFieldAndSetup(bm, uf, "", key);  // don't send list since we're in a loop
					}
					catch (Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}
				}
			}
		}
		else {
			return;
		}
	}
	// *****************************************************************************
	public static String getYonaLoveContactName(String imported) {
		// Cuts at the first '(' and removes spaces around the first ','. Example: "Smith , John
		// (Sales)" becomes "Smith,John". A '(' or ',' at position 0 is ignored.
		String ret = imported;
		if (ret.indexOf('(') > 0) {
			ret = imported.substring(0, imported.indexOf('('));
		}
		if (ret.indexOf(',') > 0) {
			ret = ret.substring(0, ret.indexOf(',')).trim() + ','
				+ ret.substring(ret.indexOf(',')+1).trim();
		}
		// Changed names are printed to standard output, showing the raw name and the result.
		if (ret.length() != imported.length()) {
			System.out.println("YONA: "+imported+" | "+ret);
		}
		return ret;
	}
	// *****************************************************************************
	/**
	 * Special field handler: Custom field 15
	 *
	 * @param uf - the User Field that needs to be special processed
	 * @param req - the Request object that holds all data for this request
	 * @param row - the current row being processed from the import file
	 * @return the parsed special defined value
	 */
	public String adobeSpecialImport15(UserField uf, Request req, int row){
		// Builds the table value for custom field 15 from the CINAME columns of the current row.
		// Header names are read from the second header row.
		Vector vHeaderRow = (Vector) (mRows.elementAt(0));
		Vector vRow = (Vector) (mRows.elementAt(row));
		String sHeader = null;
		String sValue = null;
		String[] ciNamesArray = new String[41]; // 40 is the maximum number that can be imported
		vHeaderRow = (Vector) (mRows.elementAt(1)); //Header row from the second row if there are two header rows
		for (int h = 0; h < vHeaderRow.size(); h++) {
			sHeader = (String)(vHeaderRow.elementAt(h));
			if (h < vRow.size()) {
				sValue = (String)(vRow.elementAt(h));
				sValue = checkFieldValue(req, sHeader, sValue);  //checks for non-digits if header = priority
				if (sHeader.startsWith("CINAME") && !("NULL".equals(sValue))) {
					int index = -1;
					try {
						// The number after "CINAME" is the array index. 0 to 40 fit, and anything
						// else is logged and skipped.
						index = Integer.parseInt(sHeader.substring(6));
						ciNamesArray[index] = sValue;
					} catch (Exception ex) {ExceptionHandler.handleException(ex);}
				}
			}
			else
				req.mCurrent.remove(sHeader);
		}
		String ciNames = new String();
		// Entries 1 to 40 become one-cell rows. Example: CINAME2="A" and CINAME5="B" give
		// "1:A|TD||TR|1:B|TD||TR|".
		for (int tr = 1; tr < ciNamesArray.length; tr++) {
			if (ciNamesArray[tr] != null) {
				ciNames += "1:" + ciNamesArray[tr] + "|TD|";
				if (ciNames.length() > 0)
					ciNames += "|TR|";
			}
		}
		return ciNames;
	}
	// *****************************************************************************

	public String adobeSpecialImport16(UserField uf, Request req, int row) {
		// Builds the table value for custom field 16. Columns IS_T, IS_SG, IS_CON and IS_GC
		// numbered 1 to 5 fill cells 1 to 4 of table rows 1 to 5.
		String str = "";
		Vector vHeaderRow = (Vector) (mRows.elementAt(0));
		Vector vRow = (Vector) (mRows.elementAt(row)); //current row
		String sHeader = null;
		String sValue = null;
		String[] supportTime = new String[5]; // column numbers start at 1 not 0
		String[] supportGroup = new String[5];
		String[] supportContact = new String[5];
		String[] supportGC = new String[5];
		vHeaderRow = (Vector) (mRows.elementAt(1)); //Header row from the second row if there are two header rows
		for (int h = 0; h < vHeaderRow.size(); h++) {
			sHeader = (String)(vHeaderRow.elementAt(h));
			if (h < vRow.size()) {
				sValue = (String)(vRow.elementAt(h));
				sValue = checkFieldValue(req, sHeader, sValue);  //checks for non-digits if header = priority
				try {
					if (sHeader.startsWith("IS_T") && !("NULL".equals(sValue))) {
						int index = Integer.parseInt(sHeader.substring(4));
						// Column numbers start at 1, so IS_T1 goes to slot 0. Numbers outside 1 to
						// 5 are logged and skipped.
						supportTime[index - 1] = sValue;
					}
					if (sHeader.startsWith("IS_SG") && !("NULL".equals(sValue))) {
						int index = Integer.parseInt(sHeader.substring(5));
						supportGroup[index - 1] = sValue;
					}
					if (sHeader.startsWith("IS_CON") && !("NULL".equals(sValue))) {
						int index = Integer.parseInt(sHeader.substring(6));
						supportContact[index - 1] = sValue;
					}
					if (sHeader.startsWith("IS_GC") && !("NULL".equals(sValue))) {
						int index = Integer.parseInt(sHeader.substring(5));
						supportGC[index - 1] = sValue;
					}
				}
				catch (Exception ex) {ExceptionHandler.handleException(ex);}
			}
			else {
				req.mCurrent.remove(sHeader);
			}
		}
		// Each table row lists only its filled cells, and rows with no cells add nothing. Example:
		// IS_T1="2h" and IS_SG1="Ops" give "1:2h|TD|2:Ops|TD||TR|".
		for (int tr=0; tr < supportTime.length; tr++) {
			String next = "";
			if (supportTime[tr] != null)
				next += "1:" + supportTime[tr] + "|TD|";
			if (supportGroup[tr] != null)
				next += "2:" + supportGroup[tr] + "|TD|";
			if (supportContact[tr] != null)
				next += "3:" + supportContact[tr] + "|TD|";
			if (supportGC[tr] != null)
				next += "4:" + supportGC[tr] + "|TD|";
			if (next.length() > 0)
				next += "|TR|";
			str += next;
		}
		return str;
	}

	// *****************************************************************************
	/**
	 * Special field handler: Custom field 15
	 *
	 * @param req - the Request object that holds all data for this request
	 * @param vHeaderRow - the current header column values
	 * @param vRow - the current row values
	 * @param entry - boolean flag to determine to display an entry row to be imported
	 */
	public void populateRequestSpecial(Request req, Vector vHeaderRow, Vector vRow, boolean entry) {
		// Like the field-15 handler, but it writes into req.mCurrent, both per cell and as the
		// "Configuration Items" value, instead of returning the text.
		String sHeader = null;
		String sValue = null;
		String[] ciNamesArray = new String[40]; // 40 is the maximum number that can be imported
		vHeaderRow = (Vector) (mRows.elementAt(1)); //Header row from the second row if there are two header rows
		for (int h = 0; h < vHeaderRow.size(); h++) {
			sHeader = (String)(vHeaderRow.elementAt(h));
			if (h < vRow.size()) {
				sValue = (String)(vRow.elementAt(h));
				sValue = checkFieldValue(req, sHeader, sValue);  //checks for non-digits if header = priority
				if (sHeader.startsWith("CINAME") && !("NULL".equals(sValue))) {
					int index = -1;
					try {
						index = Integer.parseInt(sHeader.substring(6));
						ciNamesArray[index] = sValue;
						// Each item is also stored under its own per-row cell key, built from the
						// CINAME number.
						req.mCurrent.put("LegacyConfigItemF15Row" + index + "Cell1", sValue);
					} catch (Exception ex) {ExceptionHandler.handleException(ex);}
				}
			}
			else
				req.mCurrent.remove(sHeader);
		}
		String ciNames = new String();
		for (int tr = 0; tr < 40; tr++) {
			if (ciNamesArray[tr] != null) {
				// Slot numbers print one higher than the CINAME number. Example: CINAME3="Server"
				// gives "4:Server|TD||TR|".
				ciNames += (tr + 1) + ":" + ciNamesArray[tr] + "|TD|";
				if (ciNames.length() > 0)
					ciNames += "|TR|";
			}
		}
		req.mCurrent.put("Configuration Items", ciNames);

	}
}
