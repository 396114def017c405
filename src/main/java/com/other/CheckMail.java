package com.other;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

public class CheckMail extends Thread {

	public static String mailCountLabel = "MailCount";
	private static Hashtable mInstanceTable = new Hashtable();
	public int mContextId = -1;
	public long lastCheckTime;
	private long mInterval = 60000;
	private boolean mStopped = false;

	private CheckMail(int contextId) {
		mContextId = contextId;
		setInterval();
	}

	/**
	 * One instance per context: lazily created, and its polling thread started, on the first call.
	 */
	public static synchronized CheckMail getInstance(int contextId) {
		Integer i = new Integer(contextId);
		if (mInstanceTable.get(i) == null) {
			CheckMail instance = new CheckMail(contextId);
			mInstanceTable.put(i, instance);
			instance.start();
		}
		return (CheckMail) mInstanceTable.get(i);
	}

	/**
	 * Called from the server's main loop: turns the mail each context's thread has queued into
	 * issues.
	 */
	public static void processAll() {
		Enumeration e = ContextManager.getContextList();
		while (e != null && e.hasMoreElements()) {
			try {
				getInstance(((Integer) e.nextElement()).intValue()).process();
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
	}

	/**
	 * At shutdown: ends the polling threads and forgets the instances.
	 */
	public static synchronized void clearInstances() {
		Enumeration e = mInstanceTable.elements();
		while (e.hasMoreElements()) {
			((CheckMail) e.nextElement()).mStopped = true;
		}
		mInstanceTable.clear();
	}

	/**
	 * Reads the check interval in minutes (mailServerInterval, set on AdminMailServer); one
	 * minute when unset.
	 */
	public void setInterval() {
		mInterval = 60000;
		try {
			String minutes = (String) ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.MAIL_SERVER).get("mailServerInterval");
			if (minutes != null) {
				mInterval = Long.parseLong(minutes) * 60000;
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	// Checks the mail server at most once an interval
	public boolean hook() {
		long diff = 0;
		String errorStr = null;
		boolean errorOccured = false;

		// If lastCheckTime is not initialized, no check has been done yet.
		if (lastCheckTime == 0) {
			errorStr = go(true);
			if (errorStr != null && errorStr.length() > 0) {
				errorOccured = true;
			}
		} else {
			// If time since last check is greater than the interval, then
			// check again.
			diff = System.currentTimeMillis() - lastCheckTime;
			if (diff > mInterval) {
				errorStr = go(true);
				if (errorStr != null && errorStr.length() > 0) {
					errorOccured = true;
				}
			}
		}
		return errorOccured;
	}

	public void process() {
		Vector messageDataArray = MailMessageQueue.getInstance(mContextId).process();
		if (null == messageDataArray) {
			return;
		}
		StringBuffer buyer = new StringBuffer();
		for ( int i = 0 ; i < messageDataArray.size() ; i++ ) {
			newBug((MessageData) messageDataArray.elementAt(i), buyer, mContextId);
		}
	}
	
	/**
	 * Builds a MessageData even when parts of the message fail to read; later fields stay at their
	 * defaults once an exception is caught.
	 */
	public static MessageData convertToMessageData(Message message, int contextId) {
		MessageData data = new MessageData(contextId);
		try {
			data.mMessageParts = (Multipart) message.getContent();
		} catch ( Exception e ) {
			// Content that is not a Multipart (a ClassCastException, for example) is treated as a
			// single-part message.
			data.mMultipart = false;
		}
		try {
			data.mSubject = message.getSubject();
			if (data.mSubject == null) {
				data.mSubject = "";
			}
			data.mEntered = ((InternetAddress) message.getFrom()[0]).getAddress();
			data.mTo = ((InternetAddress) message.getAllRecipients()[0]).getAddress();

			// Extract BugID
			ConfigInfo ci = ContextManager.getConfigInfo(contextId);
			String prefix = HttpHandler.subst("<SUB sBUGID>", null, ci.getHashtable(ConfigInfo.STRINGS));
			// For a subject tag such as "[PFX-12-345]", the bug id is "12" and the seed is "345";
			// with no tag, the bug id is empty and the message counts as new.
			data.mBugId = CheckMailSearch.findGroup(data.mSubject, "\\[" + prefix + "-(\\d+)-\\d+]");
			data.mSeed = CheckMailSearch.findGroup(data.mSubject, "\\[" + prefix + "-\\d+-(\\d+)]");
			data.mUpdate = !(data.mBugId.equals(""));

			data.mHeader = "Subject: " + data.mSubject + "\r\nTo: " + data.mTo + "\r\nFrom: " + data.mEntered + "\r\n\r\n";
			if (ci.getHashtable(ConfigInfo.MAIL_SERVER).get("disableAddHeader") == null) {
				data.mContent.append(data.mHeader);
			}

			if (data.mMultipart) {
				// Skips part 0 for multipart/alternative messages and reads every part otherwise.
				int start = 1;

				if (((MimeMessage) message).getContentType().indexOf("multipart/alternative") == -1) {
					start = 0;
				}
				for (int m = start; m < data.mMessageParts.getCount(); m++) {
					try {
						getAttachments(data.mMessageParts.getBodyPart(m), data.mAttachments, data.mContent);
					} catch (Exception e) {
						ExceptionHandler.handleException(e);
					}
				}
			} else {
				if (message.isMimeType("text/plain")) {
					data.mContent.append("\n" + readAll(message.getInputStream()));
				} else if (message.isMimeType("text/html")) {
					data.mContent.append("\n" + strip(readAll(message.getInputStream())));
				} else {
					data.mContent.append("\n*** format " + message.getContentType() + " not supported yet ***");
				}
			}
			data.mReplyTo = message.getReplyTo()[0].toString();
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}		
		return data;
	}
	
	/**
	 * Records the check time before anything can fail, so a failing server is retried no more than
	 * once an interval.
	 */
	public String go(boolean queue) {
		lastCheckTime = System.currentTimeMillis();
		StringBuffer errorStr = new StringBuffer("");
		String host = null, user = null, password = null;
		Session session = null;
		Folder folder = null;
		Message message[] = null;
		Hashtable serverInfo;
		Store store = null;
		String protocol = "pop3";

		try {
			serverInfo = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.MAIL_SERVER);
			if (serverInfo == null) {
				// A missing mail-server entry, or any failure while reading it, yields an empty
				// report.
				return "";
			}
			host = (String) serverInfo.get("hostname");
			user = (String) serverInfo.get("username");
			password = AdminMailServer.getIntegerPassword((String) serverInfo.get("password"));
			Properties props = new Properties(System.getProperties());
			if (serverInfo.get("useSSL") != null) {
				protocol = "pop3s";
				if (serverInfo.get("tlsVersion") != null) {
					props.put("mail.pop3s.ssl.protocols", serverInfo.get("tlsVersion"));
				}
			}
			session = Session.getInstance(props, null);
		} catch (Exception e) {
			return "";
		}

		// if the password is missing, assume email is decomissioned.
		if (password == null) {
			return (errorStr.toString());
		}

		// if username, hostname or password is empty then go no further.
		if (user == null || user.length() == 0 || host == null || host.length() == 0 || password == null || password.length() == 0) {
			// Unlike the other early exits, an empty setting returns null, which hook() also
			// treats as no error.
			return null;
		}

		// a mailbox read through Microsoft Graph (AdminMailServer's protocol msgraph)
		if ("msgraph".equals(serverInfo.get("protocol"))) {
			return CheckMailMsGraph.msGraphGo(mContextId, errorStr).toString();
		}

		try {
			store = session.getStore(protocol);
			store.connect(host, user, password);

			errorStr.append("Connected to: " + host + " as " + user + "<br>");
			folder = store.getFolder("INBOX");
			folder.open(Folder.READ_WRITE);

			message = folder.getMessages();
			errorStr.append("Read: " + message.length + "<br>");

			for (int i = 0, n = message.length; i < n; i++) {
				// Reads the content before headers and flags are touched.
				message[i].getContent();

				// check X-Server-Vendor
				String[] vendor = message[i].getHeader("X-Server-Vendor");
				// Messages carrying this vendor header are skipped and not deleted, so they stay
				// in the inbox.
				if (vendor != null && vendor.length > 0 && "ExampleVendor".equals(vendor[0])) {
					errorStr.append("Ignoring message originally sent from FBT<br>");
				} else {
					if (queue) {
						MailMessageQueue.getInstance(mContextId).addMessage(convertToMessageData(message[i], mContextId));
					} else {
						newBug(convertToMessageData(message[i], mContextId), errorStr, mContextId);
					}
					// Mark message for deletion
					message[i].setFlag(Flags.Flag.DELETED, true);
				}
			}
			// Closing with expunge set to true removes the messages flagged as deleted; if an
			// exception occurs first, the folder is closed the same way below.
			folder.close(true);
			store.close();
		} catch (Exception e) {
			errorStr.append("Unexpected exception: " + e.getMessage() + "<br>");
			ExceptionHandler.handleException(e);
			try {
				if (folder != null && folder.isOpen()) {
					folder.close(true);
				}
			} catch (Exception ce) {
				ExceptionHandler.handleException(ce);
			}
			try {
				if (store != null && store.isConnected()) {
					store.close();
				}
			} catch (Exception ce) {
				ExceptionHandler.handleException(ce);
			}
		}

		return errorStr.toString();
	}

	private static boolean isPlainText(String mtype) {
		if (mtype == null) {
			return false;
		}
		mtype = mtype.toLowerCase();
		if (mtype.indexOf("text/plain") >= 0) {
			return true;
		}
		return false;
	}

	private static boolean isHtml(String mtype) {
		if (mtype == null) {
			return false;
		}
		mtype = mtype.toLowerCase();
		if (mtype.indexOf("text/html") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * As below, for the parts of a mail read through Microsoft Graph as well: its body
	 * (MessageDataPart) and its file attachments.
	 */
	public static void getAttachments(Object content, Vector attVectHash, StringBuffer bodyBuffer, int contextId, boolean update) throws MessagingException, IOException {
		if (content instanceof MessageDataPart) {
			MessageDataPart mdp = (MessageDataPart) content;
			bodyBuffer.append(mdp.mContentType == 0 ? strip(mdp.mContent) : mdp.mContent);
		} else if (content instanceof com.microsoft.graph.models.FileAttachment) {
			com.microsoft.graph.models.FileAttachment fa = (com.microsoft.graph.models.FileAttachment) content;
			getBinaryAttachment(contextId, attVectHash, fa.contentId, fa.contentType, fa.name, new java.io.ByteArrayInputStream(fa.contentBytes), fa.contentBytes.length);
		} else {
			getAttachments(content, attVectHash, bodyBuffer);
		}
	}

	/**
	 * Adds an attachment read from a stream, as a map holding name, type and content.
	 */
	public static void getBinaryAttachment(int contextId, Vector attVectHash, String contentId, String contentType, String name, InputStream in, int size) {
		String attType = contentType == null ? "" : contentType;
		int cloc = attType.indexOf(";");
		if (cloc > 0) {
			attType = attType.substring(0, cloc);
		}
		Hashtable atth = new Hashtable();
		atth.put("name", name != null ? name : "ATT");
		atth.put("type", attType);
		try {
			atth.put("content", readAll(in));
			attVectHash.addElement(atth);
		} catch (IOException e) {
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Walks the MIME tree recursively. Text and HTML parts are added to the body, and every other
	 * leaf becomes an attachment map holding name, type and content.
	 */
	public static void getAttachments(Object content, Vector attVectHash, StringBuffer bodyBuffer) throws MessagingException, IOException {
		if (content instanceof Multipart) {
			Multipart mp = (Multipart) content;

			for (int i = 0; i < mp.getCount(); i++) {
				getAttachments(mp.getBodyPart(i), attVectHash, bodyBuffer);
			}
		} else if (content instanceof MimeBodyPart) {
			MimeBodyPart mbp = (MimeBodyPart) content;
			String mimeType = mbp.getContentType();

			if (mimeType == null) {
				mimeType = "";
			}

			if ( mimeType.toLowerCase().indexOf("message/rfc822") >= 0 ) {
				System.err.println("getContent3(): " + ((MimePart) content).getContent());
				getAttachments(((MimePart) content).getContent(), attVectHash, bodyBuffer);
			} else if (isPlainText(mimeType)) {
				bodyBuffer.append(readAll(mbp.getInputStream()));
			} else if (isHtml(mimeType)) {
				bodyBuffer.append(strip(readAll(mbp.getInputStream())));
			} else {
				DataInputStream in = new DataInputStream(mbp.getInputStream());
				byte[] buffer = new byte[1000];
				int count = 0;
				ByteArrayOutputStream attOut = new ByteArrayOutputStream();

				do {
					count = in.read(buffer, 0, 1000);
					if (count > 0) {
						attOut.write(buffer, 0, count);
					}
				} while (count >= 0);
				in.close();

				String attType = mimeType;
				// Keeps only the media type, so "image/png; name=x" becomes "image/png".
				int cloc = attType.indexOf(";");
				if (cloc > 0) {
					attType = attType.substring(0, cloc);
				}

				Hashtable atth = new Hashtable();
				
				if (mbp.getFileName() != null) {
					atth.put("name", mbp.getFileName());
				}
				else {
					atth.put("name", "ATT");
				}
				atth.put("type", attType);
				// toString(0) sets each char's high byte to 0, so bytes map one-to-one to chars
				// with no charset decoding.
				atth.put("content", attOut.toString(0));
				attVectHash.addElement(atth);
			}
		} else if (content instanceof MimePart) {
			getAttachments(((MimePart) content).getContent(), attVectHash, bodyBuffer);
		} else {
			System.err.println("Unknown: " + content.getClass() + " " + content);
		}
	}

	/**
	 * Reads until end of stream, then closes it and returns the bytes as chars with the high byte
	 * set to 0.
	 */
	private static String readAll(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] buffer = new byte[1000];
		int count = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		do {
			count = din.read(buffer, 0, 1000);
			if (count > 0) {
				out.write(buffer, 0, count);
			}
		} while (count >= 0);
		din.close();
		return out.toString(0);
	}

	/**
	 * New messages are matched against the track's mail rules in the order the rules table lists
	 * them, and the first match wins; a rule that finds an issue by a field value turns the
	 * message into an update of it. Messages whose subject holds an issue tag update that issue
	 * once its seed checks out.
	 */
	public static void newBug(MessageData data, StringBuffer errorStr, int contextId) {
		ConfigInfo conf = ContextManager.getConfigInfo(contextId);
		BugManager bm = ContextManager.getBugManager(contextId);
		Hashtable strings = conf.getHashtable(ConfigInfo.STRINGS);
		String prefix = HttpHandler.subst("<SUB sBUGID>", null, strings);

		if (!data.mUpdate) {
			Enumeration ruleEnum = conf.getHashtable(ConfigInfo.RULES).keys();
			MailRule rule = null;
			String result = null;

			errorStr.append("Trying to match the following content:<BR>\n---start<BR>\n" + escapeHtml(data.mContent.toString()) + "\n<BR>end----" + "<br>\n");

			while (ruleEnum.hasMoreElements()) {
				rule = bm.getMailRule((String) ruleEnum.nextElement());
				if (rule == null) {
					continue;
				}
				data = rule.checkUpdateByFieldValue(data);
				if (data.mUpdate) {
					errorStr.append("Matched rule: " + rule.mRuleName + " (update by field value)<br>\n");
					break;
				}
				result = rule.instructions(data);
				if (result != null) {
					errorStr.append("Matched rule: " + rule.mRuleName + "<br>\n");
					break;
				}
				errorStr.append("Did not match rule: " + rule.mRuleName + "<br>\n");
			}

			if (data.mUpdate) {
				// handled below, as an update
			} else if (MailRule.IGNORED.equals(result)) {
				errorStr.append("Message ignored by rule: " + rule.mRuleName + "<br>\n");
			} else if (result != null && (result.startsWith("UPDATEERROR") || result.startsWith("WFERROR"))) {
				errorStr.append("Could not create [" + prefix + "]: " + escapeHtml(result) + "<br>\n");
			} else if (result != null) {
				errorStr.append("Creating [" + prefix + ": " + escapeHtml(result) + "]<br>");
				// rule is the last rule tried, which is the matching one because the loop breaks
				// on a match.
				ReturnMessage rm = bm.getReturnMessage(rule.mReturnMessage);

				if (rm != null) {
					sendVerificationEmail(data, rm, result, contextId);
				}
			} else {
				// A reply is sent for unmatched mail unless the server settings contain
				// ignoreUnmatched.
				if (conf.getHashtable(ConfigInfo.MAIL_SERVER).get("ignoreUnmatched") == null) {
					errorStr.append("Did not match any rules, sending generic return message" + "<br>\n");
					ReturnMessage rm = new ReturnMessage();
					String defaultBody = HttpHandler.subst("<SUB sGenericReturnMessage>", null, strings);
					String body = defaultBody + "\n\n" + "-----Original Message-----\nFrom: " + data.mEntered + "\n" + data.mContent.toString();

					rm.mMessage = body;
					sendVerificationEmail(data, rm, "noBugId", contextId);
				} else {
					errorStr.append("Message did not match rule: " + "<pre>" + escapeHtml(data.mEntered) + "\n" + escapeHtml(data.mSubject) + "\n" + escapeHtml(String.valueOf(data.mContent)) + "</pre>" + "<br>");
				}
			}
		}
		if (data.mUpdate) {
			// modifyBug checks the seed, updates the issue and mails the sender any error
			String result = MailModifyBug.modifyBug(contextId, data);
			if ("OK".equals(result)) {
				errorStr.append("Updating [" + prefix + ": " + escapeHtml(data.mBugId) + "]" + "<br>");
			} else {
				errorStr.append("Update Error [" + prefix + ": " + escapeHtml(data.mBugId) + "] - " + escapeHtml(result) + "<br>");
			}
		}
	}

	public void run() {
		while (!mStopped) {
			try {
				hook();
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
			try {
				Thread.sleep(5 * 1000); // every five seconds
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	/**
	 * Answers the sender with the return message. bugId is "id-seed" of the new issue, or
	 * "noBugId" for the generic answer, which takes rm's text as it is.
	 */
	public static void sendVerificationEmail(MessageData data, ReturnMessage rm, String bugId, int contextId) {
		String reSymbol = "";
		MailMessage mm;

		try {
			// Subjects shorter than four characters never receive a "Re: " prefix.
			if (data.mSubject.length() >= 4 && !data.mSubject.substring(0, 4).equals("Re: ")) {
				reSymbol = "Re: ";
			}

			mm = new MailMessage(contextId);
			mm.mTo = data.mReplyTo;

			// "noBugId" is a sentinel: it skips the issue lookup and the subject tag.
			if (!bugId.equals("noBugId")) {
				// Throws if bugId has no "-"; the exception is caught below and no mail is sent.
				BugStruct bs = ContextManager.getBugManager(contextId).getFullBug(Long.parseLong(bugId.substring(0, bugId.indexOf("-"))));
				mm.mBugId = bs.mId;

				// A return message without a subject answers with the sender's subject and the tag
				// a reply needs to update the issue.
				if (rm.mSubject == null || rm.mSubject.length() == 0) {
					mm.mSubject = reSymbol + data.mSubject + " " + MailManager.getSecurityString(bs);
				} else {
					mm.mSubject = rm.getReturnMessageSubject(bs);
				}

				Request req = new Request();
				req.mLongTerm.put("CONTEXT", new Integer(contextId));
				req.mCurrent.put("bugId", "" + bs.mId);
				if (!rm.populateMailMessageContent(req, mm)) {
					mm.mMessageText = parseRMCode(rm.mMessage, "" + bs.mId, contextId);
				}
			} else {
				mm.mSubject = reSymbol + data.mSubject;

				mm.mMessageText = rm.mMessage;
			}
			MailManager.sendMail(mm);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	private static String escapeHtml(String s) {
		String text = String.valueOf(s);
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Puts the issue id in place of the #FBT-ID code of a return or secure message.
	 */
	public static String parseRMCode(String body, String bugId, int contextId) {
		return TextUtils.replace(body, "#FBT-ID", bugId);
	}

	/**
	 * Drops the "Subject:/To:/From:" lines that retrieval puts before a mail's text (see
	 * convertToMessageData), leaving the text as the sender wrote it.
	 */
	public static String stripRetrievalJunk(String content) {
		if (content == null || !content.startsWith("Subject: ")) {
			return content;
		}
		int from = content.indexOf("\r\nFrom: ");
		if (from < 0) {
			return content;
		}
		int end = content.indexOf("\r\n\r\n", from);
		if (end < 0) {
			return "";
		}
		return content.substring(end + 4);
	}

	/**
	 * Replaces the punctuation Microsoft programs put in text (curly quotes, dashes, the ellipsis),
	 * whether it arrives as Unicode or as the Windows-1252 codes 0x80-0x9F read as Latin-1, with
	 * plain ASCII, so any storage and any mail reader can show it.
	 */
	public static String convertMicrosoftExtendedChars(String in) {
		if (in == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(in.length());
		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i);
			switch (c) {
			case '\u0082': case '\u201A': out.append(','); break;
			case '\u0084': case '\u201E': out.append("\""); break;
			case '\u0085': case '\u2026': out.append("..."); break;
			case '\u0091': case '\u2018': case '\u0092': case '\u2019': out.append('\''); break;
			case '\u0093': case '\u201C': case '\u0094': case '\u201D': out.append('"'); break;
			case '\u0095': case '\u2022': out.append('*'); break;
			case '\u0096': case '\u2013': out.append('-'); break;
			case '\u0097': case '\u2014': out.append("--"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * First drops everything from '<' through the next '>', then decodes only &nbsp;, &lt; and
	 * &gt;; any other entity text is kept literally. Example: "<b>a&lt;b</b>" becomes "a<b".
	 */
	public static String strip(String strip) {
		StringBuffer out = new StringBuffer(100);
		boolean tagging = false;
		for (int i = 0; i < strip.length(); i++) {
			char c = strip.charAt(i);

			if (c == '<' && tagging == false) {
				tagging = true;
			}
			if (c == '>' && tagging == true) {
				tagging = false;
				continue;
			}
			if (!tagging) {
				out.append(c);
			}

		}
		// next do encoded
		String untagged = out.toString();
		StringBuffer newText = new StringBuffer(untagged.length());
		StringBuffer tmp = new StringBuffer();
		boolean trash = false;
		boolean ampFound = false;

		for (int i = 0; i < untagged.length(); i++) {
			char c = untagged.charAt(i);

			if (c == '&' && ampFound) {
				trash = true;
			}
			if (c == '&' && !ampFound) {
				ampFound = true;
			}
			if (!ampFound) {
				newText.append(c);
			} else {
				if (trash) {
					newText.append(tmp);
					tmp = new StringBuffer();
					trash = false;
				}
				tmp.append(c);
				if (tmp.toString().equals("&nbsp;")) {
					newText.append(' ');
					trash = true;
				}
				if (tmp.toString().equals("&lt;")) {
					newText.append('<');
					trash = true;
				}
				if (tmp.toString().equals("&gt;")) {
					newText.append('>');
					trash = true;
				}
				if (trash) {
					tmp = new StringBuffer();
					ampFound = false;
					trash = false;
				}
			}
		}
		// Flushes a trailing partial entity, such as "amp", so it is not lost.
		newText.append(tmp);
		return newText.toString().trim();
	}
}
