package com.other;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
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

import unnamed.AssigneeList;
import unnamed.MailItem;
import unnamed.MailSender;
import unnamed.ReturnMessage;
import unnamed.SecurityCheck;
import unnamed.TextUtils;

public class CheckMail extends Thread {

	public static String mailCountLabel = "MailCount";
	public static CheckMail instance = null;
	public static long lastCheckTime;
	private CheckMail() {
		// Empty Body
	}

	/**
	 * Lazily creates the singleton and starts its polling thread on the first call.
	 */
	public static CheckMail getInstance() {
		if (instance == null) {
			instance = new CheckMail();
			instance.start();
		}
		return instance;
	}

	// Checks the mail server at most once a minute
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
			// If time since last check is greater than one minute, then
			// check again.
			diff = System.currentTimeMillis() - lastCheckTime;
			if (diff > 60000) {
				errorStr = go(true);
				if (errorStr != null && errorStr.length() > 0) {
					errorOccured = true;
				}
			}
		}
		return errorOccured;
	}

	public void process() {
		Vector messageDataArray = MailMessageQueue.getInstance().process();
		if (null == messageDataArray) {
			return;
		}
		StringBuffer buyer = new StringBuffer();
		for ( int i = 0 ; i < messageDataArray.size() ; i++ ) {
			newBug((MessageData) messageDataArray.elementAt(i), buyer);
		}
	}
	
	/**
	 * Builds a MessageData even when parts of the message fail to read; later fields stay at their
	 * defaults once an exception is caught.
	 */
	public static MessageData convertToMessageData(Message message) {
		MessageData data = new MessageData();
		try {
			data.mMessageParts = (Multipart) message.getContent();
		} catch ( Exception e ) {
			// Content that is not a Multipart (a ClassCastException, for example) is treated as a
			// single-part message.
			data.mMultipart = false;
		}
		try {
			data.mSubject = message.getSubject();
			data.mEntered = ((InternetAddress) message.getFrom()[0]).getAddress();
			data.mTo = ((InternetAddress) message.getAllRecipients()[0]).getAddress();

			// Extract BugID
			String prefix = (String) ConfigInfo.getInstance().getHashtable(ConfigInfo.ORIG_EXTERNAL_CONFIG_STRINGS).get("sBUGID");
			if (prefix == null) {
				prefix = (String) ConfigInfo.getInstance().getHashtable(ConfigInfo.ORIG_CONFIG_STRINGS).get("sBUGID");
			}
			// For a subject tag such as "[PFX-12-345]", the bug id is "12" and the seed is "345";
			// with no tag, the bug id is empty and the message counts as new.
			data.mBugId = TextUtils.extractGroup(data.mSubject, "\\[" + prefix + "-(\\d+)-\\d+]");
			data.mSeed = TextUtils.extractGroup(data.mSubject, "\\[" + prefix + "-\\d+-(\\d+)]");
			data.mUpdate = !(data.mBugId.equals(""));

			data.mContent.append("Subject: " + data.mSubject + "\r\n");
			data.mContent.append("To: " + data.mTo + "\r\n");
			data.mContent.append("From: " + data.mEntered + "\r\n");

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
	 * once a minute.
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

		try {
			serverInfo = ConfigInfo.getInstance().getHashtable(ConfigInfo.MAIL_SERVER);
			if (serverInfo == null) {
				// A missing mail-server entry, or any failure while reading it, yields an empty
				// report.
				return "";
			}
			host = (String) serverInfo.get("hostname");
			user = (String) serverInfo.get("username");
			password = AdminMailServer.decrypt((String) serverInfo.get("password"));
			session = Session.getDefaultInstance(System.getProperties(), null);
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

		try {
			store = session.getStore("pop3");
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
				if (vendor != null && vendor.length > 0 && "Selroria".equals(vendor[0])) {
					errorStr.append("Ignoring message originally sent from FBT<br>");
				} else {
					if (queue) {
						MailMessageQueue.getInstance().addMessage(convertToMessageData(message[i]));
					} else {
						newBug(convertToMessageData(message[i]), errorStr);
					}
					// Mark message for deletion
					message[i].setFlag(Flags.Flag.DELETED, true);
				}
			}
			// Closing with expunge set to true removes the messages flagged as deleted; if an
			// exception occurs first, nothing is expunged.
			folder.close(true);
			store.close();
		} catch (Exception e) {
			errorStr.append("Unexpected exception: " + e.getMessage() + "<br>");
			ExceptionHandler.handleException(e);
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
	 * New messages are matched against rules in Hashtable key order, which is unspecified, and the
	 * first match wins. Messages whose subject holds a bug tag go through the security check
	 * instead.
	 */
	public static void newBug(MessageData data, StringBuffer errorStr) {
		Hashtable defaults = ConfigInfo.getInstance().getHashtable(ConfigInfo.ORIG_EXTERNAL_CONFIG_STRINGS);
		String prefix = (String) defaults.get("sBUGID");

		if (prefix == null) {
			defaults = ConfigInfo.getInstance().getHashtable(ConfigInfo.ORIG_CONFIG_STRINGS);
			prefix = (String) defaults.get("sBUGID");
		}

		if (!data.mUpdate) {
			ConfigInfo conf = ConfigInfo.getInstance();
			Hashtable rules = conf.getHashtable(ConfigInfo.RULES);
			Enumeration ruleEnum = rules.keys();
			AssigneeList rule = null;

			errorStr.append("Trying to match the following content:<BR>\n---start<BR>\n" + escapeHtml(data.mContent.toString()) + "\n<BR>end----" + "<br>\n");

			while (ruleEnum.hasMoreElements()) {
				rule = BugManager.getMailRule((String) ruleEnum.nextElement());
				data.mBugId = rule.match(data.mEntered, data.mSubject, data.mContent.toString(), data.mAttachments);
				if (data.mBugId != null) {
					errorStr.append("Matched rule: " + rule.getName() + "<br>\n");
					break;
				}
				errorStr.append("Did not match rule: " + rule.getName() + "<br>\n");
			}

			if (data.mBugId != null) {
				errorStr.append("Creating [" + prefix + ": " + escapeHtml(data.mBugId) + "]<br>");
				ReturnMessage rm = null;
				// rule is the last rule tried, which is the matching one because the loop breaks
				// on a match.
				if (rule != null) {
					rm = BugManager.getReturnMessage(rule.returnMessageId);
				}

				if (rm != null) {
					sendVerificationEmail(data, rm, data.mBugId);
				}
			} else {
				// A reply is sent for unmatched mail unless the server settings contain
				// ignoreUnmatched.
				if (conf.getHashtable(ConfigInfo.MAIL_SERVER).get("ignoreUnmatched") == null) {
					errorStr.append("Did not match any rules, sending generic return message" + "<br>\n");
					ReturnMessage rm = new ReturnMessage();
					String defaultBody = (String) defaults.get("sGenericReturnMessage");
					String body = defaultBody + "\n\n" + "-----Original Message-----\nFrom: " + data.mEntered + "\n" + data.mContent.toString();

					rm.body = body;
					sendVerificationEmail(data, rm, "noBugId");
				} else {
					errorStr.append("Message did not match rule: " + "<pre>" + escapeHtml(data.mEntered) + "\n" + escapeHtml(data.mSubject) + "\n" + escapeHtml(String.valueOf(data.mContent)) + "</pre>" + "<br>");
				}
			}
		} else {
			if (SecurityCheck.validate(data.mBugId, data.mSeed, data.mEntered, data.mSubject, data.mContent.toString(), data.mAttachments)) {
				errorStr.append("Updating [" + prefix + ": " + escapeHtml(data.mBugId) + "]" + "<br>");
			} else {
				errorStr.append("Update Error [" + prefix + ": " + escapeHtml(data.mBugId) + "] - Invalid Security ID" + "<br>");
			}
		}
	}

	public void run() {
		while (true) {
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

	public static void sendVerificationEmail(MessageData data, ReturnMessage rm, String bugId) {
		String suffix = null;
		String prefix = null;
		String reSymbol = "";
		MailItem mi;

		try {
			// "noBugId" is a sentinel: it skips the prefix lookup and the subject tag.
			if (!bugId.equals("noBugId")) {
				// Throws if bugId has no "-"; the exception is caught below and no mail is sent.
				prefix = bugId.substring(0, bugId.indexOf("-"));
				suffix = (String) ConfigInfo.getInstance().getHashtable(ConfigInfo.ORIG_EXTERNAL_CONFIG_STRINGS).get("sBUGID");

				if (suffix == null) {
					suffix = (String) ConfigInfo.getInstance().getHashtable(ConfigInfo.ORIG_CONFIG_STRINGS).get("sBUGID");
				}
			}

			// Subjects shorter than four characters never receive a "Re: " prefix.
			if (data.mSubject.length() >= 4 && !data.mSubject.substring(0, 4).equals("Re: ")) {
				reSymbol = "Re: ";
			}

			mi = new MailItem();
			mi.to = data.mReplyTo;

			if (!bugId.equals("noBugId")) {
				mi.subject = reSymbol + data.mSubject + " [" + suffix + "-" + bugId + "]";

				mi.body = parseRMCode(rm.body, prefix);
			} else {
				mi.subject = reSymbol + data.mSubject;

				mi.body = rm.body;
			}
			MailSender.queueMessage(mi);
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

	public static String parseRMCode(String body, String bugId) {
		String newTxt = TextUtils.replacePlaceholder(body, "#FBT-ID", bugId);

		return newTxt;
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
		String delete = out.toString();
		StringBuffer newText = new StringBuffer(delete.length());
		StringBuffer tmp = new StringBuffer();
		boolean trash = false;
		boolean ampFound = false;

		for (int i = 0; i < delete.length(); i++) {
			char c = delete.charAt(i);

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
				if (c != '&') {
					tmp.append(c);
				}
				if (tmp.toString().equals("nbsp;")) {
					newText.append(' ');
					trash = true;
				}
				if (tmp.toString().equals("lt;")) {
					newText.append('<');
					trash = true;
				}
				if (tmp.toString().equals("gt;")) {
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
