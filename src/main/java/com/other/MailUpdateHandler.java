package com.other;

import org.apache.oro.text.regex.MatchResult;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class MailUpdateHandler
{
	public static final String mNotificationTag = "FITNOTIFICATION_TAG";

	public static Hashtable mColumnFieldMap = null;
	public static Hashtable mUserFieldMap = null;

	public static String truncateAtMarkers(String message, int context)
	{
		// When the tag is absent this is -1, and since no marker position is below -1, no marker
		// is applied either.
		int index = message.indexOf(mNotificationTag);

		// Parse the message to remove everything after the markers
		Context contextEntry = ContextManager.getInstance().getContext(context);
		String strings = contextEntry.getLanguageStringConverted("sOriginalMessageComparison", null);
		StringTokenizer markers = new StringTokenizer(strings, ",");
		while (markers.hasMoreTokens())
		{
			String marker = markers.nextToken();
			if (marker != null && marker.length() > 0)
			{
				int test = message.indexOf(marker);
				// A marker at position 0 is not used. Otherwise the earliest marker found before
				// the tag wins.
				if (test > 0 && test < index)
					index = test;
			}
		}

		// Remove everything after the marker
		strings = contextEntry.getLanguageStringConverted("sStripFromRetrieval", null);
		if (strings != null && strings.length() > 0)
		{
			// This string is searched as one whole value and is not split on commas.
			int test = message.indexOf(strings);
			if (test > 0 && test < index)
				index = test;
		}

		// If there is a marker
		if (index > 0)
		{
			// Remove the marker
			message = message.substring(0, index);

			// Remove the most recent line
			// (i.e., presume that it is split across lines and remove both)
			index = message.lastIndexOf("\n");
			if (index > 0)
				message = message.substring(0, index);
		}

		return message;
	}

	/**
	 * Updates a bug from the text of a mail message matched by a rule.
	 *
	 * @param destination        bug
	 * @throws Exception
	 */
	public static String updateBugFromMail(Request ruleContextRequest,
	                                       BugStruct destination,
	                                       MailRule rule,
	                                       String subject,
	                                       String logName,
	                                       String email,
	                                       String status,
	                                       String text) throws Exception
	{
		// If there is a marker, remove everything after the marker
		text = truncateAtMarkers(text, destination.mContextId);

		// Must run before parseMailHeaders, which consumes the maps.
		initMappings(destination.mContextId);

		Request request = new Request();

		request.mCurrent.put("mStatus", status);
    request.mCurrent.put("mAssignedTo", email);
    request.mLongTerm.put("login", logName);
    request.mCurrent.put("mDescription", text);
    request.mLongTerm.put("CONTEXT", new Integer(destination.mContextId));

		// Parse the headers
		parseMailHeaders(request, text);

		if (rule.mUpdateByFieldValue > 0)
		{
			String value = PatternUtil.firstMatch(text, rule.mExpression);

			if (!"".equals(value))
			{
				// For example a setting of 105 writes the captured value to field5, in both this
				// request and the caller's.
				request.mCurrent.put("field" + (rule.mUpdateByFieldValue - 100), value);
				ruleContextRequest.mCurrent.put("field" + (rule.mUpdateByFieldValue - 100), value);
			}
		}

		parseMailHeaders(request, text);

		if (rule.mUpdateByFieldValue > 0)
		{
			String value = PatternUtil.firstMatch(text, rule.mExpression);

			if (!"".equals(value))
			{
				request.mCurrent.put("field" + (rule.mUpdateByFieldValue - 100), value);
				ruleContextRequest.mCurrent.put("field" + (rule.mUpdateByFieldValue - 100), value);
			}
		}

		SubmitBug.populateBugStruct(destination, request, status, false, null, null);

		String errorMsg = (String)request.mCurrent.get("errorMessage");

		if (errorMsg == null)
			return "OK";
		else
		{
			// Trim the type notes off the error message
			int index = errorMsg.indexOf("<SUB sInvalidTypeNotes>");
			if (index != -1)
				errorMsg = errorMsg.substring(0,index - 1);

			Hashtable strings = ContextManager.getConfigInfo(destination.mContextId).getHashtable(ConfigInfo.STRINGS);
			sendErrorMail(CheckMail.strip(HttpHandler.subst(errorMsg, null, strings)),
			              subject, logName, text, destination.mContextId);

			return HttpHandler.subst("<SUB sMailModifyUserError>", null, strings);
		}
	}

	/**
	 * Updates an existing bug from an incoming mail message.
	 *
	 * @param id             bug ID
	 * @param contextId      context of the bug
	 * @param createdDateStr creation timestamp of the bug
	 * @param login          sender
	 * @param subject        mail subject
	 * @param description    mail text
	 * @param attachmentList attached files
	 */
	public static String modifyBugFromMail(String id,
																				 int contextId,
																				 String createdDateStr,
																				 String login,
																				 String subject,
																				 String description,
																				 Vector attachmentList)
	{
		// If there is a marker, remove everything after the marker
		description = truncateAtMarkers(description, contextId);

		// Setup some state and mappings
		initMappings(contextId);
    Request request = new Request();
		request.mLongTerm.put("VALIDSESSION", "1");
		request.mLongTerm.put("CONTEXT", new Integer(contextId));
    request.mLongTerm.put("login", login);

		// Read the string table
		Hashtable strings = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.STRINGS);
		
		// Parse the description for fields
		ConfigInfo configInfo = ContextManager.getConfigInfo(contextId);
		// Any value for the key disables the parse, whatever it is.
		boolean disableMailFieldUpdates = configInfo.getHashtable(ConfigInfo.MAIL_SERVER).get("disableMailFieldUpdates") != null;
		if (!disableMailFieldUpdates)
		{
	    parseMailHeaders(request, description);
		}

		// Parse the subject for fields
		if (ContextManager.getGlobalProperties(0).get("mailUpdatesSubject") != null)
		{
			request.mCurrent.put("mSubject", subject);
		}

		// Trim the affixes from the bug ID
		id = ImportConfirm.stripProjectAffixes(id, contextId);
		request.mLongTerm.put("mId", id);

		BugStruct struct = null;

		// Attempt to load the bug
		try
		{
	    // Any failure, including a non-numeric id, is reported as bug not found.
	    struct = ContextManager.getBugManager(contextId).getBug(Long.parseLong(id));
		}
		catch (Exception ex)
		{
			String errorMsg = HttpHandler.subst("<SUB sMailModifyNotFound>", null, strings);
			sendErrorMail(errorMsg, subject, login, description, contextId);
			return errorMsg;
		}

		// Bypass the timestamp check if there is an alternate security override
		boolean skipSecurityCheck = false;
		String altOverride = (String) configInfo.getHashtable(ConfigInfo.MAIL_SERVER).get("alternateSecurityString");
		// Any non-blank value skips the timestamp check. The value itself is not compared here.
		if (altOverride != null && altOverride.trim().length() > 0)
			skipSecurityCheck = true;
		
		// Check that the creation timestamp matches the bug
		if (skipSecurityCheck ||
		    Long.valueOf(createdDateStr).longValue() == struct.mDateEntered.getTime())
		{
			// Attachments
			Vector descriptors = new Vector();
			Vector contents = new Vector();

			// For each
			for (Enumeration e = attachmentList.elements(); e.hasMoreElements(); )
			{
				Hashtable item = (Hashtable) e.nextElement();
				
				// Try to create a descriptor with the necessary properties
				try
				{
					AttachmentDescriptor descriptor = new AttachmentDescriptor(struct.mId,
				                                                            (String) item.get("name"),
				                                                            (String) item.get("type"),
				                                                            "", //desc
				                                                            login,
				                                                            "1.0",
				                                                            0L,
					                                                    ContextManager.getBugManager(contextId));
					descriptor.mContextId = contextId;					
					descriptors.addElement(descriptor);
					contents.addElement(item.get("content"));
				}
			  catch (Exception ex)
			  {
				  ExceptionHandler.handleException(ex);
			  }
			}

			// Provide the descriptors and message text
			request.mCurrent.put("mailDescriptors", descriptors);
			request.mCurrent.put("mailContents", contents);
			request.mLongTerm.put("mDescription", description);
			request.mCurrent.put("FROMMAILRULE", "1");

			// Run the submit bug action to add the data
			SubmitBug bugMail = new SubmitBug();
			bugMail.process(request);

			String errorMsg = (String)request.mCurrent.get("errorMessage");
			// Success is detected by the updated-bugs summary text. A null errorMessage counts as
			// failure here, unlike in updateBugFromMail.
			if (errorMsg != null && errorMsg.indexOf("<CENTER><B><SUB sUpdatedBugs>:</B>") >= 0)
			{
				return "OK";
			}
			else
			{
				if (errorMsg == null)
					errorMsg = "";

				// Trim the type notes off the error message
				int index = errorMsg.indexOf("<SUB sInvalidTypeNotes>");
				if (index != -1)
					errorMsg = errorMsg.substring(0,index - 1);

				sendErrorMail(CheckMail.strip(HttpHandler.subst(errorMsg, null, strings)), subject, login, description, contextId);
			}

			return HttpHandler.subst("<SUB sMailModifyUserError>", null, strings);
		}
    else
		{
			String errorMsg = HttpHandler.subst("<SUB sMailModifyInvalidID>", null, strings);
			sendErrorMail(errorMsg, subject, login, description, contextId);
			return errorMsg;
		}
	}

	/**
	 * Removes the line that starts with the given text from the mail message
	 * when the "stripRetrievalFieldUpdates" property is set to "1".
	 */
	public static String removeFieldLine(String message, String line)
	{
		String result = message;

		String strippingEnabled = (String)ContextManager.getGlobalProperties(0).getProperty("stripRetrievalFieldUpdates");
		if ("1".equals(strippingEnabled))
		{
			// Only a line that follows a CRLF is found, so the first line of the message is never
			// removed. For example "a\r\nfield5: x\r\nb" becomes "a\r\n\r\nb", and a last line
			// with no CRLF after it is kept.
			int index = result.indexOf("\r\n" + line);

			if (index >= 0)
			{
				result = message;

				int start = index + 2;

				int end = result.indexOf("\r\n", start);

				if (end > 0)
				{
					result = result.substring(0, start) + result.substring(end);
				}
			}
		}

		return result;
	}

	public static String parseMailHeaders(Request request, String messageText)
	{
		// Find the headers
		MatchResult header = null;

		// Skip past headers from other email threads
		int startIndex = 0;
		for (int i = 0; i < 3; i++)
		{
			int index = messageText.indexOf("From:");
			if (index < 0)
				break;
			String temp = messageText.substring(index);
			// With no newline after "From:", end is 0 and parsing starts at the "From:" line
			// itself.
			int end = temp.indexOf("\n") + 1;
			startIndex = index + end;
		}

		do
		{
			header = PatternUtil.findMatch(messageText.substring(startIndex), "^(.+?): *(.+)$");

			if (header != null)
			{
				String fieldName = header.group(1).trim();
				String fieldValue = header.group(2).trim();

				if (mColumnFieldMap.get(fieldName) != null)
				{
					request.mCurrent.put(mColumnFieldMap.get(fieldName), fieldValue);
					mColumnFieldMap.remove(fieldName);

					// Remove the field match line from the message text
					messageText = removeFieldLine(messageText, (String) mColumnFieldMap.get(fieldName));
				}
				else if (mUserFieldMap.get(fieldName) != null)
				{
					UserField userField = (UserField) mUserFieldMap.get(fieldName);

					request.mCurrent.put("field" + userField.mId, fieldValue);
					mUserFieldMap.remove(fieldName);

					// Remove the field match line from the message text
					messageText = removeFieldLine(messageText, "field" + userField.mId);
				}

				// Match offsets are relative to the substring, so adding moves past this value.
				// The loop ends when no further "name: value" line is found.
				startIndex += header.endOffset(2);
			}
		}
		while (header != null);

		// Return it
		return messageText;
	}

	/**
	 * The parse removes each map entry it uses, so each field name is applied at most once until
	 * the maps are rebuilt here. The maps are static and shared by all callers.
	 */
	public static void initMappings(int contextId)
	{
		// Initialize the column map and field map
		mColumnFieldMap = buildLanguageMap(contextId);
		mUserFieldMap = copyFieldList(contextId);
	}

	/**
	 * Maps each localized column title, in every configured language, to its field name. When two
	 * languages share a title, the later one overwrites the earlier.
	 */
	public static Hashtable buildLanguageMap(int contextId)
	{
		Hashtable result = new Hashtable();

		// Get the configuration
		ConfigInfo config = ContextManager.getConfigInfo(contextId);

		// For each language code
		for (Enumeration e = config.getHashtable(ConfigInfo.LANGUAGES).keys(); e.hasMoreElements(); )
		{
			// Get the string hashtable
			Object o = e.nextElement();
			addColumnTitles(result, AdminLanguage.getStringTable(config, (String) o), (String) o, contextId);
		}

		return result;
	}

	public static void addColumnTitles(Hashtable table, Hashtable strings, String language, int contextId)
	{
		Request container = new Request();
		container.mLongTerm.put("Language", language);
		container.mLongTerm.put("CONTEXT", new Integer(contextId));

		table.put(HttpHandler.subst("<SUB sColumnAssignedTo>", container, strings), "mAssignedTo");
		table.put(HttpHandler.subst("<SUB sColumnStatus>", container, strings), "mStatus");
		table.put(HttpHandler.subst("<SUB sColumnArea>", container, strings), "mArea");
		table.put(HttpHandler.subst("<SUB sColumnEnvironment>", container, strings), "mEnvironment");
		table.put(HttpHandler.subst("<SUB sColumnVersion>", container, strings), "mVersion");
		table.put(HttpHandler.subst("<SUB sColumnPriority>", container, strings), "mPriority");
		table.put(HttpHandler.subst("<SUB sColumnProject>", container, strings), "mProject");
		table.put(HttpHandler.subst("<SUB sColumnNotifyList>", container, strings), "mNotifyList");

		table.put(HttpHandler.subst("<SUB sColumnRequestedDueDate>", container, strings), "mRequestedDueDate");
		table.put(HttpHandler.subst("<SUB sColumnActualCompletionDate>", container, strings), "mActualCompletionDate");

		table.put(HttpHandler.subst("<SUB sColumnEstimatedHours>", container, strings), "mEstimatedHours");
		table.put(HttpHandler.subst("<SUB sColumnActualHours>", container, strings), "mActualHours");
		table.put(HttpHandler.subst("<SUB sColumnPercentComplete>", container, strings), "mPercentComplete");

		table.put(HttpHandler.subst("<SUB sColumnParent>", container, strings), "mParent");
		table.put(HttpHandler.subst("Suppress", container, strings), "mSuppress");
	}

	public static Hashtable copyFieldList(int contextId)
	{
		// The clone lets parseMailHeaders remove entries without changing the bug manager's list.
		// Hashtable.clone is shallow, so the UserField objects are shared.
		return (Hashtable)ContextManager.getBugManager(contextId).getFldList().clone();
	}

	/**
	 * Sends an error message to the user.
	 */
	public static void sendErrorMail(String errorMsg, String origSubject, String userTo, String body, int contextId)
	{
		Hashtable strings = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.STRINGS);

		String subject = HttpHandler.subst("<SUB sMailModifyUpdateError> ", null, strings) + origSubject;
		MailMessage message = new MailMessage(contextId);
		message.mTo = userTo;
		message.mSubject = subject;
		message.mMessageText = HttpHandler.subst("<SUB sMailModifyErrorMessage>\n\n", null, strings) +
													 errorMsg + "\n\n" +
													 HttpHandler.subst("<SUB sMailModifyYourMessage>", null, strings) + "\n\n" +
													 body;
		MailManager.sendMail(message);
	}
}
