/*
 * Turns bug-tracker events into email and sends it on one background thread. The sendMail
 * overloads collect EmailStruct entries from the assignee, notify-selected user fields, the bug's
 * notify list, one-time and attendee lists, workflow and filters. sendMail then drains that list
 * through sendNotification, which expands groups and profiles, applies the do-not-send,
 * suspension, domain and security checks, and renders each MailMessage with buildMessage before
 * pushing it onto the singleton's FIFO queue. run() pops each message and hands it to
 * sendEmailFromRun, which maps context properties onto a JavaMail Session, builds the MIME
 * structure (alternative, related with cid images, or mixed with attachments) and sends it. Static
 * state is shared across calls: lastNotified and lastSkipped collect results until read, and
 * mOneEmailToExternal holds messages that merge several recipients under a ONE_EMAIL_ID until
 * pushOneEmailToExternal queues them.
 */
package com.other;

import com.sun.mail.smtp.SMTPSSLTransport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Extends Thread so that one running instance drains mQueue in run(). Obtain it only through
 * getInstance(), which creates it lazily and replaces it if the thread has stopped.
 */
public class MailManager extends Thread {
	/**
	 * The current worker. getInstance replaces it when its thread is no longer alive, and
	 * clearInstance sets it to null.
	 */
	private static MailManager mInstance = null;
	/**
	 * FIFO of MailMessage objects, filled by push and drained by pop. When getInstance replaces a
	 * dead worker, the new worker takes over this same Vector, so queued mail is kept.
	 */
	private Vector mQueue = new Vector();

	/**
	 * Delimiters for every StringTokenizer address split in this class: tab, comma, CR, LF and
	 * semicolon. A space is not a delimiter, so "a@x b@y" stays one token.
	 */
	public static String ADDRESSTOKE = "\t,\r\n;";

	/**
	 * When true, run() discards popped messages without sending, and sendEmailFromRun builds a
	 * message but skips the transport step.
	 */
	public static boolean mTestFlag = false;

	/**
	 * Overwritten by setupMsg on every message from the context-0 property testEmailAddress. While
	 * it is non-null, it replaces the TO list of each outgoing message.
	 */
	public static String mTestEmailAddress = null;

	/**
	 * Byte budget for file attachments in one message. handleAttachments skips any attachment that
	 * would push the running total past it.
	 */
	public static int ATTACHMENTS_LIMIT = 48000000;

	/**
	 * Request key through which buildMessage cancels delivery for one recipient. sendNotification
	 * reads the key, removes it and logs the reason.
	 */
	public static String DONOTSEND_REASON = "DONOTSEND_REASON";

	/**
	 * Request key under which buildMessage makes getSecurityString available to the Response
	 * template.
	 */
	public static String SECURITY_STRING = "SECURITY_STRING";
	
	// Mapping of one emails to external users, ONE_EMAIL_ID to MailMessage
	public static Vector mOneEmailToExternal = new Vector();
	/**
	 * Request key holding the per-sendMail millisecond id. A MailMessage in mOneEmailToExternal
	 * whose mId equals this id collects recipients for one combined email.
	 */
	public static final String ONE_EMAIL_ID = "ONE_EMAIL_ID";

	/**
	 * Private, so instances are created only by init and getInstance.
	 */
	private MailManager() {
	}

	/**
	 * Synchronized, so that callers racing past the null check in getInstance get the instance the
	 * first caller created. The thread is started before the instance is published.
	 */
	private static synchronized MailManager init() {
		if (mInstance != null) {
			return mInstance;
		}

		MailManager inst = new MailManager();
		inst.start();

		mInstance = inst;

		return mInstance;
	}

	/**
	 * A finished Thread cannot be started again, so a dead worker is replaced by a new object that
	 * inherits the old queue. This method itself is not synchronized; only the first creation goes
	 * through init.
	 */
	public static MailManager getInstance() {
		if (mInstance == null) {
			mInstance = init();
		} else if (!mInstance.isAlive()) {
			ExceptionHandler.addMessage("MailManager quit?  Restarting now.");
			MailManager newInstance = new MailManager();
			newInstance.mQueue = mInstance.mQueue;
			mInstance = newInstance;

			mInstance.start();
		}
		return mInstance;
	}

	/**
	 * Uses a fixed width of 968 characters per wrapped segment.
	 */
	protected static String wordWrap(String text) {
		return wordWrap(text, 968);
	}

	/**
	 * Splits the text into segments, each ending at a newline or at one of the line-break tags
	 * (matched case-insensitively). A segment that ends in a tag gets a '\n' after the tag. A
	 * segment longer than maxWidth is re-wrapped by wordWrapJon instead. Example with width 968:
	 * "a<br>b" becomes "a<br>\nb\n".
	 */
	protected static String wordWrap(String text, int maxWidth) {
		StringBuffer ret = new StringBuffer();
		StringBuffer nextLine = new StringBuffer();

		String[] nlTokens = { "<br>", "</p>", "</table>", "</tr>" };

		// Only a token flushes nextLine, so the appended newline makes sure the last segment is
		// emitted. The result therefore ends with '\n'.
		text = text + "\n"; // For loop assistance

		nextLine = new StringBuffer();
		for (int index = 0; index < text.length();) {
			char c = text.charAt(index);

			if (c == '<' || c == '\n') {
				int howMany = 1;
				// The listed tokens cannot be prefixes of one another, so at most one matches;
				// howMany becomes its length.
				for (int n = 0; n < nlTokens.length; n++) {
					if (text.regionMatches(true, index, nlTokens[n], 0,
							nlTokens[n].length())) {
						howMany = nlTokens[n].length();
					}
				}

				// A '<' that does not start a listed token falls through and is copied like any
				// other character.
				if (howMany > 1 || c == '\n') {
					// Newline token found

					nextLine.append(text.substring(index, index + howMany)); // Append
																				// the
																				// token

					if (nextLine.length() > maxWidth) {
						// Wrap...
						nextLine = new StringBuffer(wordWrapJon(nextLine.toString(),
								maxWidth));
					} else if (c != '\n') {
						// Reached only for short segments that end in a tag. Over-long segments
						// get their breaks from wordWrapJon, and segments ending in '\n' already
						// have one.
						nextLine.append('\n'); // Write out newline if encountered
					}

					// Flush...
					ret.append(nextLine.toString());
					// Each segment starts empty, so the width test above measures only the current
					// segment.
					nextLine = new StringBuffer();

					// Skips the whole token, which was already copied into the segment.
					index += howMany;
					continue;
				}
			}

			// Else
			nextLine.append(c);
			index++;
		}

		return ret.toString();
	}

	/**
	 * Greedy wrapping. The tokenizer also returns the delimiters (space, hyphen, comma, newline)
	 * as tokens, so they are copied through. Before a token that would pass maxLineLength, a '\n'
	 * is inserted and lineLen resets. lineLen resets only on breaks this method inserts, so '\n'
	 * tokens from the input are counted like other characters. Example, width 10: "hello world
	 * foo" gives "hello \nworld foo".
	 */
	protected static String wordWrapJon(String input, int maxLineLength) {
		StringTokenizer tok = new StringTokenizer(input, " -,\n", true);
		StringBuilder output = new StringBuilder(input.length());

		// Handle the tokens...
		int lineLen = 0;
		while (tok.hasMoreTokens()) {
			String word = tok.nextToken();

			// The output-length test keeps a break from being inserted before the very first
			// token.
			if (lineLen + word.length() > maxLineLength && output.length() != 0) {
				// Newline
				output.append("\n");
				lineLen = 0;
			}

			// Handle long words
			while (word.length() > maxLineLength) {
				String next = word.substring(0, maxLineLength);
				output.append(next + "\n");
				// lineLen already 0
				word = word.substring(maxLineLength);
			}

			output.append(word);
			lineLen += word.length();
		}

		return output.toString();
	}

	/**
	 * Puts a CRLF before each '<' so that every tag starts a line. The regex then takes successive
	 * runs of up to maxWidth non-newline characters that end on a non-space character, optionally
	 * followed by a hyphen, a space or the end of a line. Each run is emitted as one line ending
	 * in CRLF.
	 */
	protected static StringBuffer wordWrapKev(String text, int maxWidth) {
		// Add newlines before any opening tag.  The intent is that each of these tags
		// starts a new line.  This isn't perfect, but it'l do for now.
		text = CheckMailSearch.substitute(text, "<", "\r\n<");

		StringBuffer wrapped = new StringBuffer();

		// \\G matches region w/end of previous match if there was one, else start
		// Allows us to continue the match on successive lines
		Pattern wrapRE = Pattern.compile("(?:^|\\G)[^\\n]{0," + (maxWidth - 1)
				+ "}\\S(?:-| |$)?", Pattern.MULTILINE);
		// \G makes each find continue where the previous match ended, so a long line is consumed
		// in consecutive chunks.
		Matcher m = wrapRE.matcher(text);
		while (m.find()) {
			wrapped.append(m.group());
			if (!m.group().endsWith("\n")) {
				wrapped.append("\r\n");
			}
		}

		return wrapped;
	}

	/**
	 * Fills the From, To, CC and BCC headers, the importance headers, the date and the subject,
	 * then re-wraps the bodies in place on mm. The importance block runs before setSubject because
	 * it prefixes mm.mSubject. The cid rewrite runs before wrapping so that addExtraImages later
	 * finds the image references.
	 */
	public void setupMsg(Properties props, MailMessage mm, MimeMessage msg,
			String charset) throws AddressException, MessagingException,
			UnsupportedEncodingException {
		String from = (String) props.get("from");

		if (from == null || from.length() == 0) {
			from = "FastBugTrack";
		}

		// A sender on the message overrides the configured one. Without either, a built-in default
		// name is used, so from is never empty when the address is built.
		if (mm.mFrom != null && mm.mFrom.length() > 0) {
			from = mm.mFrom;
		}

		// fromName may be null; the address is then built without a personal name.
		String fromName = (String) props.get("fromName");

		if (from != null && from.length() != 0) {
			msg.setFrom(new InternetAddress(from, fromName));
		} else {
			msg.setFrom(new InternetAddress(from));
		}

		String to = mm.mTo;

		// Read from the context-0 properties on every message. When set, only the TO list is
		// redirected; CC and BCC are still taken from mm.
		mTestEmailAddress = ContextManager.getGlobalProperties(0).getProperty(
				"testEmailAddress");

		if (mTestEmailAddress != null) {
			ExceptionHandler
					.addMessage("TESTING - Redirecting notification to "
							+ mTestEmailAddress);

			to = mTestEmailAddress;
		}

		// parse accepts a comma-separated list, which is how merged messages carry several
		// recipients in mTo. A malformed address throws AddressException, which run() logs before
		// dropping the message.
		InternetAddress[] address = InternetAddress.parse(to);
		msg.setRecipients(Message.RecipientType.TO, address);

		if (mm.mCC != null && mm.mCC.length() > 0) {
			InternetAddress[] ccAddress = InternetAddress.parse(mm.mCC);
			msg.setRecipients(Message.RecipientType.CC, ccAddress);
		}

		if (mm.mBCC != null && mm.mBCC.length() > 0) {
			InternetAddress[] bccAddress = InternetAddress.parse(mm.mBCC);
			msg.setRecipients(Message.RecipientType.BCC, bccAddress);
		}

		{
			// mailImportanceValue is a numeric threshold. Example with threshold "2": a message of
			// priority 1 or 2 gets the subject prefix, "Importance: High" and X-Priority set to
			// its priority; priority 3 gets none of these. A non-numeric threshold is logged and
			// the message is sent unmarked.
			String importance = props.getProperty("mailImportanceValue");
			if (importance != null && importance.length() > 0) {
				try {
					int value = Integer.parseInt(importance.trim());

					if (mm.mPriority <= value) {
						try {
							mm.mSubject = HttpHandler.subst(
									"<SUB sMailImportanceSubjectPrefix>", null, null)
									+ mm.mSubject;
							msg.setHeader("Importance", "High");
							msg.setHeader("X-Priority", "" + mm.mPriority);
						} catch (Exception ex) {
							ExceptionHandler.handleException(ex);
						}
					}
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
		}

		msg.setSentDate(new Date());

		// With a charset, MimeUtility.encodeText turns non-ASCII subjects into an RFC 2047 encoded
		// word; plain ASCII is returned as is.
		if (charset != null && charset.length() > 0) {
			String enc_s = MimeUtility.encodeText(
					mm.mSubject, charset, null);

			msg.setSubject(enc_s);
		} else {
			msg.setSubject(mm.mSubject);
		}

		// Emoticon image paths become cid: references so that addExtraImages embeds the images
		// instead of linking to the server. The toString call also turns the content into a
		// String.
		if (mm.mContentType != null && mm.mContent != null) {
			mm.mContent = TextUtils.replace(mm.mContent.toString(),
					"tiny_mce/plugins/emotions/img/", "cid:");
		}

		String content = null;

		// A Multipart body is left untouched. A String body is wrapped only when a content type is
		// set.
		if (!(mm.mContent instanceof Multipart)) {
			content = (String) mm.mContent;
			if (mm.mContentType != null && content != null) {
				mm.mContent = wordWrap(content);
			}
		}

		// The alternate body is cast to String and, when present, always wrapped.
		content = (String) mm.mAlternateContent;
		if (content != null) {
			mm.mAlternateContent = wordWrap(content);
		}
	}

	// Guess the content type from the file name, or else use application/octet-stream
	public static String tryToGetContentType(String fileName) {
		// MimetypesFileTypeMap looks only at the file name's extension, so the file does not have
		// to exist. Example: "report.zzz" with no mapping yields application/octet-stream.
		String type = "";

		File file = new File(fileName);

		String fileType = new MimetypesFileTypeMap()
				.getContentType(file);
		if (fileType == null || fileType.length() == 0) {
			type = "application/octet-stream";
		} else {
			type = fileType;
		}

		return type;
	}

	// Whether the name resolves to a location below the given folder
	private static boolean isInsideFolder(String folder, String name) {
		// Canonical paths resolve "." and "..", so a name such as "../x" resolves outside base and
		// yields false. The separator suffix requires the target to lie strictly below the folder,
		// so a name resolving to the folder itself also yields false. Relative folders are
		// resolved against the working directory, and an IOException yields false.
		try {
			File base = new File(folder).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}

	// Gets the images referenced by cid: and embeds them in the message.
	private void addExtraImages(MailMessage mm, MimeMessage msg, Multipart mp)
			throws MessagingException {
		// Scans the HTML for src="cid:NAME" and adds each distinct NAME once to mp, as a part
		// whose Content-ID is <NAME>. Lookup order: a ViewAttachment reference resolves to a bug
		// attachment; otherwise com/other (ZipReader, then the file system), then the working
		// directory, then the emoticon folder. A name that none of these resolve is skipped
		// without a part.
		if (mm == null) {
			return;
		}

		if (!"text/html".equals(mm.mContentType)) {
			return;
		}

		Hashtable cid = new Hashtable();

		int index = 0;
		// The cast is valid because only text/html content reaches this point and the body was
		// converted to a String in setupMsg.
		String mContent = (String) mm.mContent;
		while ((index = mContent.indexOf("src=\"cid:", index)) >= 0) {
			// 9 is the length of the prefix src="cid:. Moving index past it also guarantees the
			// next indexOf finds a later occurrence.
			index += 9; // Length of src="cid:

			int end = mContent.indexOf('"', index);
			// index has already moved past the prefix, so continuing still advances; the loop ends
			// when no further prefix exists.
			if (end < 0) {
				continue;
			}

			String filename = mContent.substring(index, end);

			AttachmentDescriptor ad = null;
			BugManager bm = null;

			// The cid table makes an image referenced several times become a single part.
			if (filename != null && filename.length() > 0 && !cid.containsKey(filename)) {
				cid.put(filename, true);

				// Example: "ViewAttachment?CONTEXT=3&attachment=A12" gives context 3 and
				// attachment 12. A failed parse or lookup is logged and leaves ad null, so the
				// file lookups below are tried instead.
				if (filename.startsWith("ViewAttachment")) {
					try {
						int contextId = Integer.parseInt(BugStruct.regexFindGroup(
								"[\\s\\S]*CONTEXT=(\\d+)[\\s\\S]*", filename));
						int attId = Integer.parseInt(BugStruct.regexFindGroup(
								"[\\s\\S]*attachment=A(\\d+)[\\s\\S]*", filename));
						bm = ContextManager.getBugManager(contextId);
						ad = bm.getAttachmentById(attId);
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
					}
				}

				// The type is guessed from the text after the first '.'. "smile.jpg" gives
				// image/jpeg, "x.png" gives image/png, a name without a dot gives image/gif, and
				// "a.b.png" gives image/b.png. Only file-based images use this type; attachments
				// use their own.
				String ext = "gif";
				String contentType = "image/gif";
				int extIndex = filename.indexOf('.');
				if (extIndex >= 0) {
					ext = filename.substring(extIndex + 1).toLowerCase();
					if ("jpg".equals(ext)) {
						contentType = "image/jpeg";
					} else {
						contentType = "image/" + ext;
					}
				}

				try {
					MimeBodyPart mbp = new MimeBodyPart();

					// Both containment checks run before any read, so a name resolving outside a
					// folder is never read from that folder.
					boolean inOther = isInsideFolder("com/other", filename);
					boolean inImg = isInsideFolder(
							"tiny_mce/plugins/emotions/img", filename);

					InputStream is = null;
					if (inOther) {
						is = ZipReader.getInstance("").readFile(
								"com/other/" + filename);
					}

					// A resolved bug attachment takes precedence over any file source for the same
					// name.
					if (ad != null) {
						String attachment = bm.getAttachmentContent(ad);

						// A bare "jpeg" type is rewritten on the descriptor itself, so the change
						// remains on ad after this call.
						if ("jpeg".equals(ad.mContentType)) {
							ad.mContentType = "image/jpeg";
						}

						String type = ad.mContentType;
						if (type == null || type.length() == 0) {
							type = tryToGetContentType(ad.mOriginalFilename);
						}

						ByteArrayDataSource bads = new ByteArrayDataSource(
								attachment, type);
						mbp.setDataHandler(new DataHandler(bads));
						mbp.setFileName(filename);
						mbp.setHeader("Content-ID", "<" + filename + ">");

						mp.addBodyPart(mbp);
						// Skips the file-based handling below for this name.
						continue;
					}

					// The empty catch leaves is null when the file is missing, so the later
					// sources are still tried.
					if (is == null && inOther) {
						try {
							is = new FileInputStream("com/other/" + filename);
						} catch (Exception ex) {
						}
					}

					// Files in the working directory are read only when the name resolves inside
					// it and exists.
					if (is == null && isInsideFolder(".", filename)) {
						File f = new File(filename);
						if (f.exists()) {
							is = new FileInputStream(filename);
						}
					}

					// If neither the archive nor the file system has the emoticon, FileInputStream
					// throws; the outer catch logs it and moves on to the next name.
					if (is == null && inImg) {
						is = ZipReader.getInstance("").readFile(
								"tiny_mce/plugins/emotions/img/" + filename);

						if (is == null) {
							is = new FileInputStream("tiny_mce/plugins/emotions/img/"
									+ filename);
						}
					}

					if (is != null) {
						// The buffer is sized from available() and filled with a single read call.
						int fileSize = is.available();
						byte[] imageContents = new byte[fileSize];
						is.read(imageContents, 0, fileSize);
						is.close();

						ByteArrayDataSource bads = new ByteArrayDataSource(
								imageContents, contentType);
						mbp.setDataHandler(new DataHandler(bads));
						mbp.setFileName(filename);
						// The angle brackets in Content-ID match how src="cid:NAME" refers to the
						// part.
						mbp.setHeader("Content-ID", "<" + filename + ">");

						mp.addBodyPart(mbp);
					}
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
		}
	}

	private void handleAttachments(MailMessage mm, MimeMessage msg,
			String charset, BugManager bm, Vector attachments)
			throws MessagingException {
		// Builds the body as a "related" multipart holding the content and its inline images. If
		// any bug attachment qualifies, that multipart is wrapped as the first part of a "mixed"
		// multipart followed by the attachments; otherwise the related multipart is the whole
		// message.
		Multipart mp = new MimeMultipart("related");
		if (mm.mContent != null) {
			if (mm.mContentType != null) {
				MimeBodyPart mbp = new MimeBodyPart();
				String contentType = mm.mContentType;
				// With a charset, the part is declared as text/html with that charset and
				// format=flowed, whatever mContentType said.
				if (charset != null && charset.length() > 0) {
					mbp.setHeader("Content-Transfer-Encoding", "8bit");

					contentType = "text/html;charset=\"" + charset
							+ "\";format=flowed";

					mbp.setHeader("Content-Type", contentType);
				}

				mbp.setContent(mm.mContent, contentType);

				mp.addBodyPart(mbp);
			} else {
				// Content without a type is taken to be a ready Multipart and used as the base.
				// Inline images are then appended to it.
				mp = (Multipart) mm.mContent;
			}
		} else {
			MimeBodyPart mbp = new MimeBodyPart();
			// Without rich content, the plain mMessageText becomes the only body part.
			mbp.setText(mm.mMessageText);

			if (charset != null && charset.length() > 0) {
				mbp.setHeader("Content-Transfer-Encoding", "8bit");

				mbp.setHeader("Content-Type", "text/plain;charset=\"" + charset
						+ "\";format=flowed");
			}

			mp.addBodyPart(mbp);
		}

		if (mm.mContent != null) {
			// addExtraImages itself returns unless the type is exactly text/html.
			addExtraImages(mm, msg, mp);
		}

		int total = 0;
		Multipart att_mp = new MimeMultipart("mixed");
		boolean foundAtts = false;
		if (attachments == null)
			attachments = new Vector();

		Properties props = ContextManager.getGlobalProperties(mm.mContextId);
		// enableAttachments controls whether attachments of the latest entry are added
		// automatically.
		boolean includeEntryAtts = props.get("enableAttachments") != null;

		for (Enumeration e = attachments.elements(); e.hasMoreElements();) {
			AttachmentDescriptor ad = (AttachmentDescriptor) e.nextElement();

			boolean addAttachment = false;

			// An attachment dated at or after the latest entry (mEntryDate not -1) is included
			// only when enableAttachments is set. Otherwise it is included only if its id is in
			// mMailAttIds. Example: entry at time 1000, attachment at 1500 → follows the setting;
			// attachment at 500 → only if selected. The explicit list is checked only for
			// attachments that are not from the latest entry.
			if (mm.mEntryDate != -1 && ad.mAttachmentDate != null && mm.mEntryDate <= ad.mAttachmentDate.getTime()) {
				addAttachment = includeEntryAtts;
			} else if (mm.mMailAttIds != null
					&& mm.mMailAttIds.contains("" + ad.mAttachmentId)) {
				addAttachment = true;
			}

			if (addAttachment) {
				// The body wrapper is added on the first qualifying attachment, so it is the first
				// part of the mixed multipart. It is added even if that attachment is then skipped
				// for size.
				if (!foundAtts) {
					foundAtts = true;
					MimeBodyPart wrap = new MimeBodyPart();
					wrap.setContent(mp);
					att_mp.addBodyPart(wrap);
				}

				long f_size = ad.getFileSize();

				// Example with a 48,000,000 limit: files of 30M, 20M and 10M → 30M is added, 20M
				// is skipped (50M would exceed), 10M is added (40M total).
				if (total + f_size > ATTACHMENTS_LIMIT) {
					continue;
				}

				total += f_size;

				try {
					MimeBodyPart mbp = new MimeBodyPart();

					// bm must be non-null here. If reading fails, the error is logged and the
					// attachment is left out, but its size is already counted in total.
					String attachment = bm.getAttachmentContent(ad);

					if ("jpeg".equals(ad.mContentType)) {
						ad.mContentType = "image/jpeg";
					}

					String type = ad.mContentType;
					if (type == null || type.length() == 0) {
						type = tryToGetContentType(ad.mOriginalFilename);
					}

					ByteArrayDataSource bads = new ByteArrayDataSource(attachment,
							type);
					mbp.setDataHandler(new DataHandler(bads));
					mbp.setFileName(ad.mOriginalFilename);

					att_mp.addBodyPart(mbp);
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
		}

		if (foundAtts) {
			msg.setContent(att_mp);
		} else {
			msg.setContent(mp);
		}
	}

	/**
	 * A null contentType means content must be a Multipart; any other object fails the cast.
	 */
	private BodyPart getMimeBodyPart(Object content, String contentType)
			throws MessagingException {
		BodyPart bp1 = new MimeBodyPart();

		if (contentType != null) {
			bp1.setContent(content, contentType);
		} else {
			bp1.setContent((Multipart) content);
		}
		return bp1;
	}

	/**
	 * Runs on the worker thread for one popped message. It checks the do-not-send list, resolves
	 * SMTP settings, builds a Session and a MIME message, lets setupMsg fill the headers and
	 * choose the body structure, saves the headers, then sends and pauses. Exceptions propagate to
	 * run(), which logs them and drops the message.
	 */
	public void sendEmailFromRun(MailMessage mm) throws Exception {
		BugManager bm = ContextManager.getBugManager(mm.mContextId);
		// mTo is compared as one string, so a merged "a,b" recipient list matches only if the
		// whole string equals a listed entry or resolves to a listed profile.
		if (doNotSend(bm, mm.mTo)) {
			ExceptionHandler.addMessage("Not sending mail (" + mm.mSubject
					+ ") to " + mm.mTo + ", on do not send list!");
			return;
		}

		Properties props = ContextManager.getGlobalProperties(mm.mContextId);

		// Copy over the Global SMTP Settings if no others have been set
		if (props.get("copiedSMTPFromBase") == null) {
			AdminSMTP.mirrorPropsFromBase(props);
		}

		String smtp = (String) props.get("smtpserver");
		String smtpPortOverride = props.getProperty("smtpPortOverride");

		// Port selection: 25 by default, 465 with SSL, 587 with TLS (TLS wins if both are set). A
		// numeric smtpPortOverride then replaces the result. Example: SSL with override "2525"
		// uses port 2525. A null or non-numeric override throws inside the try and keeps the
		// default.
		int smtpport = 25;
		boolean smtpUseSSL = props.get("smtpUseSSL") != null;
		if (smtpUseSSL) {
			smtpport = 465;
		}

		boolean smtpUseTLS = props.get("smtpUseTLS") != null;
		if (smtpUseTLS) {
			smtpport = 587;
		}

		try {
			smtpport = new Integer(smtpPortOverride);
		} catch (Exception ex) {
		}

		String smtpuser = props.getProperty("smtpusername");
		String smtppass = props.getProperty("smtppassword");

		String charset = MyByteArrayOutputStream.getBugCharset();

		if (smtppass != null) {
			// The stored password is converted by AdminMailServer.getIntegerPassword before use.
			smtppass = AdminMailServer.getIntegerPassword(smtppass);
		}
		// the settings page stores an empty user when none is given: then no login is tried
		if (smtpuser != null && smtpuser.length() == 0) {
			// Clearing both values also keeps mail.smtp.auth off below. On port 25, sending then
			// goes through Transport.send.
			smtpuser = smtppass = null;
		}

		Properties p = new Properties();
		p.put("mail.smtp.host", smtp);
		// Connection and read timeouts of 60 seconds keep a stalled server from holding the worker
		// indefinitely.
		p.put("mail.smtp.connectiontimeout", "60000");
		p.put("mail.smtp.timeout", "60000");
		// Notification over STARTTLS
		if (smtpUseTLS) {
			// STARTTLS applies only to the plain "smtp" transport. SSL is handled by the "smtps"
			// transport chosen later.
			p.put("mail.smtp.starttls.enable", "true");
		}

		if (smtpuser != null && smtpuser.length() > 0) {
			p.put("mail.smtp.auth", "true");
		}

		// A new session is created for each message with no authenticator; the credentials are
		// passed to connect instead.
		Session session = Session.getInstance(p, null);

		MimeMessage msg = new SelroriaMimeMessage(session);

		setupMsg(props, mm, msg, charset);

		Vector attachments = null;

		bm = ContextManager.getBugManager(mm.mContextId);

		try {
			// Attachments are looked up only for real bug ids. A failure leaves the list null, so
			// the message still goes out.
			if (mm.mBugId > 0) {
				attachments = bm.getAttachments(mm.mBugId);
			}
		} catch (Exception ex) {
		}

		boolean cidAtts = false;

		// Any cid: reference forces the handleAttachments path, which embeds the images.
		if (mm.mContent != null && mm.mContent.toString().indexOf("cid:") >= 0) {
			cidAtts = true;
		}

		// The direct path applies only when there are no cid images, no explicitly chosen
		// attachments, and either no bug attachments or enableAttachments unset. Everything else
		// goes through handleAttachments.
		if (!cidAtts && mm.mMailAttIds == null
				&& (attachments == null
						|| props.get("enableAttachments") == null || attachments.size() <= 0)) {
			if (mm.mContent != null) {
				if (mm.mAlternateContent != null) {
					// In a multipart/alternative, clients prefer the last part, so the alternate
					// body is added first and the main body last.
					Multipart mp = new MimeMultipart("alternative");

					// create the first part of the email
					BodyPart bp1 = getMimeBodyPart(mm.mContent, mm.mContentType);
					// create the second part of the email
					BodyPart bp2 = getMimeBodyPart(mm.mAlternateContent,
							mm.mAlternateContentType);

					// As these are alternative, the main content must come last
					mp.addBodyPart(bp2);
					mp.addBodyPart(bp1);

					msg.setContent(mp);
				} else if (mm.mContentType != null) {
					String contentType = mm.mContentType;

					if (mm.mContentType.indexOf("text/html") >= 0) {
						// HTML goes into a related multipart so that addExtraImages can add image
						// parts beside it.
						Multipart mp = new MimeMultipart("related");
						MimeBodyPart mbp = new MimeBodyPart();
						if (charset != null && charset.length() > 0) {
							contentType = "text/html;charset=\"" + charset
									+ "\";format=flowed";

							mbp.setHeader("Content-Transfer-Encoding", "8bit");

							mbp.setHeader("Content-Type", contentType);
						}

						mbp.setContent(mm.mContent, contentType);
						mp.addBodyPart(mbp);

						addExtraImages(mm, msg, mp);

						msg.setContent(mp, contentType);
					} else {
						// Headers are set before the body. Note that with a charset they declare
						// text/html even when mContentType is something else.
						if (charset != null && charset.length() > 0) {
							contentType = "text/html;charset=\"" + charset
									+ "\";format=flowed";

							msg.setHeader("Content-Transfer-Encoding", "8bit");

							msg.setHeader("Content-Type", contentType);
						}

						msg.setContent(mm.mContent, mm.mContentType);
					}
				} else {
					// Content without a type must be a Multipart here.
					msg.setContent((Multipart) mm.mContent);
				}
			} else {
				// Plain text from mMessageText in the configured charset; with a charset,
				// format=flowed headers are added.
				msg.setText(mm.mMessageText, charset);

				if (charset != null && charset.length() > 0) {
					msg.setHeader("Content-Transfer-Encoding", "8bit");

					msg.setHeader("Content-Type", "text/plain;charset=\""
							+ charset + "\";format=flowed");
				}
			}
		} else {
			handleAttachments(mm, msg, charset, bm, attachments);
		}

		// Update the message headers
		msg.saveChanges();

		if (!mTestFlag) {
			// Not really testing, so send mail

			if (((smtpuser != null && smtpuser.length() > 0) || smtpport != 25)) {
				if (!smtpUseSSL) {
					Transport trans = session.getTransport("smtp");
					try {
						trans.connect(smtp, smtpport, smtpuser, smtppass);
						trans.sendMessage(msg, msg.getAllRecipients());
					} finally {
						// The transport is closed even when sending fails; the exception still
						// reaches run().
						trans.close();
					}
				} else {
                    SMTPSSLTransport transport = (SMTPSSLTransport) session.getTransport("smtps");
					try {
						transport.connect(smtp, smtpport, smtpuser, smtppass);
						transport.sendMessage(msg, msg.getAllRecipients());
					} finally {
						transport.close();
					}
				}
			} else {
				Transport.send(msg);
			}

			// A two-second pause after each real send throttles the queue.
			Thread.sleep(2000);
		}
	}

    /**
     * Loops until BugTrack.mExitFlag is set, sleeping five seconds whenever the queue is empty. A
     * message is sent only when not testing and when canSendEmail allows its context. A failure is
     * logged with the recipient and subject, and the message is not re-queued.
     */
    public void run() {
        while (!BugTrack.mExitFlag) {
            try {
                MailMessage mm = pop();
                if (mm == null) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                } else {
                    if (!mTestFlag) {
                        try {
                            if (canSendEmail(mm.mContextId)) {
                                sendEmailFromRun(mm);
                            }
                        } catch (Exception ex) {
                            ExceptionHandler.addMessage("Error occurred when sending mail to ["
                                    + mm.mTo + "]\nSubject: " + mm.mSubject);
                            ExceptionHandler.handleException(ex);
                        }
                    }
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

	/**
	 * Appends at the tail; pop takes from the head, so mail goes out in push order.
	 */
	public synchronized void push(MailMessage mm) {
		mQueue.addElement(mm);
	}

	/**
	 * Returns null on an empty queue, which run() treats as the signal to sleep.
	 */
	public synchronized MailMessage pop() {
		if (mQueue.size() == 0) {
			return null;
		}

		MailMessage ret = (MailMessage) mQueue.elementAt(0);
		mQueue.removeElementAt(0);

		return ret;
	}

	public static String getHostUrl() {
		Properties props = ContextManager.getGlobalProperties(0);
		String hostname = (String) props.get("externalHostname");
		String urlprefix = HttpHandler.subst("<SUB sURLPREFIX>", null, null);

		try {
			if (hostname == null || "".equals(hostname)) {
				InetAddress address = InetAddress.getLocalHost();
				hostname = "" + address.getHostAddress();
			}

			if (urlprefix != null
					&& (urlprefix.startsWith("https://") || urlprefix
							.startsWith("http://"))) {
				hostname = urlprefix;
			} else {
				hostname = "http://" + hostname + ":"
						+ props.get("BugTrack.port");
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			if (urlprefix != null && urlprefix.startsWith("https://")) {
				hostname = "https://localhost:" + props.get("BugTrack.port");
			} else {
				hostname = "http://localhost:" + props.get("BugTrack.port");
			}
		}

		return hostname;
	}

	public static void populateStandardsForEmail(Request r) {
		int contextId = ContextManager.getContextId(r);

		String hostname = getHostUrl();
		String rand = "" + System.currentTimeMillis();

		r.mCurrent.put("externalUrl", hostname);

		String urlprefix = HttpHandler.subst("<SUB sURLPREFIX>", null, null);
		if (urlprefix != null && !urlprefix.startsWith("http://")
				&& !urlprefix.startsWith("https://")) {
			urlprefix = hostname + urlprefix;
		}

		String urlprefixFile = HttpHandler.subst("<SUB sURLPREFIXFILE>", null,
				null);
		if (urlprefixFile == null) {
			urlprefixFile = "";
		}

		r.mCurrent.put("URLADD", urlprefix + "/" + urlprefixFile + "?rand="
				+ rand + "&CONTEXT=" + contextId);
		r.mCurrent.put("SESSION", "");
		r.mCurrent.put("SHORTURL", urlprefix + "/" + urlprefixFile);

		r.mCurrent.put("RANDOM", "&rand=" + rand);

		// Layout style string exposed to the mail templates.
		r.mCurrent.put("emailLayoutFix", "width:100%;background:lightgrey;");
	}

	/**
	 * Marks the request as rendering a notification and asks ViewBug to add its links. Errors are
	 * logged, not thrown, so a mail can still be built without links.
	 */
	public static void populateNotificationLinks(BugStruct bs, Request r) {
		try {
			MailManager.populateStandardsForEmail(r);

			if (bs != null) {
				r.mCurrent.put("bugId", "" + bs.mId);
			}

			r.mCurrent.put("addExtraLinks", "1");

			r.mCurrent.put("FOR_NOTIFICATION", "1");

			ViewBug.populateLinks(r);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	public static void populateCSS(Request r) {
		// Reads the stylesheet named by styleName, from the archive first and then the file
		// system, and stores it in cssContents wrapped in HTML comment markers.
		Properties props = ContextManager.getGlobalProperties(r);
		String css = (String) props.get("styleName");

		try {
			InputStream is = null;
			is = ZipReader.getInstance("").readFile(css);

			if (is == null) {
				is = new FileInputStream(css);
			}

			if (is != null) {
				is = new BufferedInputStream(is);
			}

			// Reading stops once 63000 bytes are in the buffer: the next read asks for zero bytes,
			// returns 0 and ends the loop, so anything beyond is left out. The bytes are decoded
			// with the platform default charset.
			byte buffer[] = new byte[63000];

			int bytesRead = 0;
			int offset = 0;
			do {
				bytesRead = is.read(buffer, offset, 63000 - offset);
				if (bytesRead > 0) {
					offset += bytesRead;
				}
			} while (bytesRead > 0);

			r.mCurrent.put("cssContents", "<!-- "
					+ new String(buffer, 0, offset) + " -->");

			is.close();
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Prepares links, CSS and optional settings, then runs the request through the ViewBug page
	 * chain in notification mode. The templates then use the values this leaves in r.mCurrent. bs
	 * must be non-null here; otherwise the failure is logged.
	 */
	public static void populateNotification(BugStruct bs, Request r) {
		populateNotificationLinks(bs, r);
		populateCSS(r);

		Login.verifyOptionalSettings(r);

		try {
			r.mCurrent.put("bugId", "" + bs.mId);
			r.mCurrent.put("page", "com.other.ViewBug");
			r.mCurrent.put("populatingNotification", "1");
			if (r.mLongTerm.get("userProfile") == null) {
				// A session without a user profile gets the detail view reversed.
				r.mCurrent.put("DetailReversed", "true");
			}

			r.mCurrent.put("HideLinks", "true");

			HttpHandler.getInstance().processChain(r);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Returns the context-0 SMTP server unchanged. It only prints a warning when the value is
	 * missing, empty, or contains the literal tested below after its first character.
	 */
	public static String canSendEmailString() {
		Hashtable props = ContextManager.getGlobalProperties(0);
		String smtp = (String) props.get("smtpserver");

		if (smtp == null || smtp.length() == 0 || smtp.indexOf("xyz") > 0) {
			System.err.println("canSendEmailString FALSE: " + smtp);
		}

		return smtp;
	}

	public static boolean canSendEmail() {
		return canSendEmail(0);
	}

	/**
	 * Mirrors the base SMTP settings into this context first, as sendEmailFromRun does. Returns
	 * false for a missing or empty server, or one containing the tested literal at a position
	 * above 0. Example: "xyz.host" (position 0) passes and "mail.xyz" fails.
	 */
	public static boolean canSendEmail(int context) {
		Properties props = ContextManager.getGlobalProperties(context);

		// Copy over the Global SMTP Settings if no others have been set
		if (props.get("copiedSMTPFromBase") == null) {
			AdminSMTP.mirrorPropsFromBase(props);
		}

		String smtp = (String) props.get("smtpserver");

		if (smtp == null || smtp.length() == 0 || smtp.indexOf("xyz") > 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * For each filter that mails its owner or has a notify list, checks whether the bug passes. If
	 * it does, a hookup runs and each address that okToSendToUser accepts is added, with the
	 * filter name in the reason and the owner appended for non-system filters. An exception in one
	 * filter is logged and the remaining filters are still checked.
	 */
	private static void checkFilters(BugManager bm, BugStruct bs,
			Vector mailStructList, Request req) {
		Enumeration e = bm.getAllFilters();

		while (e.hasMoreElements()) {
			try {
				FilterStruct fs = (FilterStruct) e.nextElement();

				// && binds tighter than ||, so this reads: the email flag is set, or the notify
				// list is non-empty.
				if (fs.mEmailFlag || fs.mNotifyList != null
						&& fs.mNotifyList.length() > 0) {
					String addresses = fs.mNotifyList;
					String owner = fs.mFilterOwner;

					// With the email flag set, only the owner is notified, not the notify list.
					if (fs.mEmailFlag && owner != null) {
						addresses = owner;
					}

					if (fs.bugPass(bs, req)) {
						HookupManager.getInstance().callHookup(
								"com.other.MailManager.checkFilters", req, fs);

						StringTokenizer toke = new StringTokenizer(addresses,
								ADDRESSTOKE);

						while (toke.hasMoreElements()) {
							String notifyMe = (String) toke.nextElement();

							boolean okToSend = okToSendToUser(notifyMe, bm, bs);

							if (okToSend) {
								String ownedBy = "";

								if (!fs.mSystemFilter) {
									ownedBy = " (<SUB sFilterOwnedBy> "
											+ fs.mFilterOwner + ")";
								}

								EmailStruct es = new EmailStruct(notifyMe,
										"<SUB sFilterNotifyList> : "
												+ fs.mFilterName + ownedBy);

								mailStructList.addElement(es);
							}
						}
					}
				}
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
	}

	public static boolean doNotSend(BugManager bm, String notifyMe) {
		Properties props = ContextManager.getGlobalProperties(bm.mContextId);
		String doNotSendList = (String) props.get("doNotSendList");

		if (doNotSendList == null || doNotSendList.trim().length() == 0) {
			return false;
		}

		// Find their alternative email also for the matching.
		// If you have an email address, I can't send you email, but if you have a login set up
		// with 2 email addresses, I may still be able to send to the other email...
		UserProfile upCheck = bm.getUserProfile(notifyMe);

		String altNotify = null;
		if (upCheck != null) {
			notifyMe = upCheck.es1.recipient;
			altNotify = upCheck.es2.recipient;
		}

		StringTokenizer st = new StringTokenizer(doNotSendList, ADDRESSTOKE);
		while (st.hasMoreElements()) {
			String next = st.nextToken();
			if (next.equals(notifyMe) || next.equals(altNotify)) {
				return true;
			}
		}

		return false;
	}

	public static boolean okToSendToUser(String notifyMe, BugManager bm,
			BugStruct bs) {
		// Blocks a do-not-send address, lets every recipient through for a new bug (negative id),
		// and otherwise checks a profile's group security filters. A recipient without a profile
		// is allowed.
		if (doNotSend(bm, notifyMe)) {
			return false;
		}

		if (bs.mId < 0) {
			// New bug, short circuit
			return true;
		}

		UserProfile upCheck = bm.getUserProfile(notifyMe);

		// if there is a userprofile
		boolean okToSend = true;
		if (upCheck != null) {
			// Everyone can see the bug if they haven't been assigned a filter
			Vector groups = upCheck.getGroups();

			// Collect the security filters of the user's groups
			Vector secFilters = new Vector();

			// The temporary request acts as the recipient's session, so the filters are evaluated
			// as that user. The previous value of reqGettingFilter is saved and restored at the
			// end.
			Request temp = new Request();
			temp.mLongTerm.put("CONTEXT", new Integer(bm.mContextId));
			temp.mLongTerm.put("login", upCheck.mLoginId);
			temp.mLongTerm.put("group", groups);
			Request before = FilterStruct.reqGettingFilter.get();

			for (Enumeration groupsEnum = groups.elements(); groupsEnum
					.hasMoreElements();) {
				String groupName = (String) groupsEnum.nextElement();
				Group g = bm.getGroup(groupName);

				if (g == null) {
					continue;
				}

				FilterStruct secFilter = g.getFilter();

				// A group without a filter leaves the user unrestricted. Filters collected so far
				// are discarded and the search stops.
				if (secFilter == null) {
					secFilters = new Vector();
					break;
				} else {
					// Don't include the hardcoded condition
					secFilter.mHideClosed = false;
					// Set inside the loop so that filter code run later with this request sees the
					// recipient's session.
					FilterStruct.reqGettingFilter.set(temp);
					secFilters.addElement(secFilter);
				}
			}

			// A bug that fails the filters can still be sent if checkSecurityBypass allows it for
			// this request.
			if (!secFilters.isEmpty()) {
				// The user has been assigned to the filters, so check this bug
				// Does the bug pass the user's security filters?
				if (!FilterStruct.bugPassesFilters(secFilters, bs, temp)) {
					// Is this bug a response (so the submitter can be notified)?
					if (!FilterStruct.checkSecurityBypass(temp, bs)) {
						okToSend = false;
					}
				}
			}
			// Restores the request that was active before this check.
			FilterStruct.reqGettingFilter.set(before);
		}

		return okToSend;
	}

	// add the message to the queue for sending
	public static boolean sendMail(MailMessage mm) {
		// Returns false without queuing when the message's context has no usable SMTP server.
		if (!canSendEmail(mm.mContextId)) {
			return false;
		}

		MailManager.getInstance().push(mm);
		return true;
	}

	// End result: calls sendMail(String, BugStruct, String, WorkflowStruct, Hashtable, Request)
	public static boolean sendMail(String login, BugStruct bs, String subject) {
		// Passes a null workflow; the next overload builds the request.
		return sendMail(login, bs, subject, null);
	}

	public static boolean sendMail(String login, BugStruct bs, String subject,
			WorkflowStruct wf) {
		// A minimal request marked as a valid session in the bug's context stands in for a real
		// web request.
		Request req = new Request();
		req.mLongTerm.put("VALIDSESSION", "1");
		req.mLongTerm.put("CONTEXT", new Integer(bs.mContextId));
		return sendMail(login, bs, subject, wf, null, req);
	}

	public static boolean sendMail(String login, BugStruct bs, String subject,
			WorkflowStruct wf, Hashtable other) {
		Request req = new Request();
		req.mLongTerm.put("VALIDSESSION", "1");
		req.mLongTerm.put("CONTEXT", new Integer(bs.mContextId));
		return sendMail(login, bs, subject, wf, other, req);
	}

	public static boolean sendMail(String login, BugStruct bs, String subject,
			WorkflowStruct wf, Request req) {
		return sendMail(login, bs, subject, wf, null, req);
	}

	//***** Actual main send routine
	/*
	 * "other" holds additional parameters for event notifications
	 * (SLA / Deadline / Reminder).  A null "other" is a legitimate value.
	 */
	public static boolean sendMail(String assTo, BugStruct bs, String subject,
			WorkflowStruct wf, Hashtable other, Request req) {
		// Builds the recipient list, then lets sendNotification consume it one entry at a time.
		// Entries are added in this order: assignee, notify-selected user fields, the bug notify
		// list, reminder user fields, one-time and attendee lists, workflow recipients, then
		// filter matches. The submitter is pre-marked as processed unless redundant sending
		// applies. The request's page is hidden during sending and then restored. Returns false
		// only when the context cannot send email.
		int contextId = ContextManager.getContextId(bs, req);

		if (!canSendEmail(contextId)) {
			return false;
		}

		BugManager bm = ContextManager.getBugManager(contextId);

		boolean event = false; // Can be a reminder or an SLA
		boolean eventReminder = false; // Event is a reminder
		Vector reminderAlreadyNotified = null; // Reminder already sent
		
		String preText = ""; // Allows for event reason to be added to
								// notification
		if (other != null) {
			// "other" marks the call as an event, optionally a reminder. For reminders,
			// reminderAlreadyNotified is the caller's Vector and is updated in place, so later
			// reminders skip people already reminded.
			event = (other.get("event") != null);
			eventReminder = (other.get("eventReminder") != null);

			if (eventReminder) {
				reminderAlreadyNotified = (Vector) other
						.get("reminderAlreadyNotified");
			}

			if (other.get("eventMessage") != null) {
				preText = (String) other.get("eventMessage");
			}
		}

		Vector esList = new Vector();

		String assignedTo = "Assigned To";

		// For escalations the reason would be something like "SLA
		// Escalation" or "Deadline Escalation", not simply "Assigned To"
		if (event && assTo != null) {
			assignedTo = "<SUB sEventReason> " + other.get("event");
		}

		// Notify Assigned To
		if (!(assTo == null || (eventReminder && reminderAlreadyNotified
				.contains(assTo)))) {
			// The assignee is skipped when null or, for reminders, already reminded.
			EmailStruct es = new EmailStruct(assTo, assignedTo);
			esList.addElement(es);

			if (eventReminder) {
				reminderAlreadyNotified.add(assTo);
			}
		}

		// Notify the users selected in user fields marked to notify
		if (!eventReminder) {
			// Skipped for reminders. Each user or group list field flagged to notify adds its
			// value: a Vector adds one entry per element, any other value one entry.
			if (bs.mUserFields != null && bs.mUserFields.size() > 0) {
				Enumeration e = bs.mUserFields.keys();
				while (e.hasMoreElements()) {
					Integer iField = (Integer) e.nextElement();
					UserField uf = bm.getField(iField.intValue());

					// Only notify users marked as notify (user and multi user fields)
					if ((uf.mType == UserField.USER_LIST_TYPE || uf.mType == UserField.GROUP_LIST_TYPE)
							&& uf.mNotifySelected) {
						Object obj = bs.getUserField(uf.mId);

						if (obj instanceof Vector) {
							Vector v = (Vector) obj;
							for (int i = 0; i < v.size(); i++) {
								EmailStruct es = new EmailStruct((String) v
										.elementAt(i),
										"<SUB sNotifySelectedUser>");
								esList.addElement(es);
							}
						} else {
							EmailStruct es = new EmailStruct((String) obj,
									"<SUB sNotifySelectedUser>");
							esList.addElement(es);
						}
					}
				}
			}
		}

		// Notify by BugStruct notify list
		String eventNotifyList = "";

		// Prefix for event reasons. Example: event "SLA" gives the reason `<SUB sEventReason>
		// "SLA" -> <SUB sBugNotifyList>`.
		if (event) {
			eventNotifyList = "<SUB sEventReason> \"" + other.get("event")
					+ "\" -> ";
		}

		StringTokenizer st = new StringTokenizer(bs.mNotifyList, ADDRESSTOKE);
		// For events, the bug's notify list is used only when eventNotify is set; otherwise it is
		// always used.
		if (!event || other.get("eventNotify") != null) {
			while (st.hasMoreElements()) {
				String notifyMe = (String) st.nextElement();
				if (eventReminder && reminderAlreadyNotified.contains(notifyMe)) {
					continue;
				}

				EmailStruct es = new EmailStruct(notifyMe, eventNotifyList
						+ "<SUB sBugNotifyList>");
				esList.addElement(es);

				if (eventReminder) {
					reminderAlreadyNotified.add(notifyMe);
				}
			}
		}

		// Send a reminder to certain user fields (which could also have
		// multiple users in them)
		Vector remindUserFields = null;

		if (other != null) {
			remindUserFields = (Vector) other.get("eventRemindUserFields");
		}

		if (remindUserFields != null) {
			for (int i = 0; i < remindUserFields.size(); i++) {
				Vector vals = new Vector();

				Object userListVal = null;
				UserField uf = null;
				try {
					// Each entry is a numeric string reduced by 100 to get the field id; for
					// example "105" selects field 5. A lookup failure is logged and the entry is
					// skipped.
					uf = BugManager.getInstance(bs.mContextId).getField(
							Integer.parseInt((String) remindUserFields
									.elementAt(i)) - 100);
					userListVal = bs.getUserField(uf.mId);
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}

				if (uf != null && userListVal != null) {
					try {
						// A value that is not a Vector fails the cast and is added as a single
						// value if it is not blank.
						vals = (Vector) userListVal;
					} catch (Exception ex) {
						if (userListVal.toString().trim().length() > 0) {
							vals.add(userListVal);
						}
					}

					for (int j = 0; j < vals.size(); j++) {
						String notifyMe = (String) vals.get(j);

						if (notifyMe.trim().length() == 0) {
							continue;
						}

						if (eventReminder
								&& reminderAlreadyNotified.contains(notifyMe)) {
							continue;
						}

						EmailStruct es = new EmailStruct(notifyMe,
								eventNotifyList + uf.mName);
						esList.addElement(es);

						if (eventReminder) {
							reminderAlreadyNotified.add(notifyMe);
						}
					}
				}
			}
		}

		// One-time addresses from the current request. Their reason ends with '*', and they are
		// not checked against the reminder list.
		String oneTimeNotify = (String) req.mCurrent.get("OneTimeNotify");
		if (oneTimeNotify != null && oneTimeNotify.length() > 0) {
			StringTokenizer stOneTime = new StringTokenizer(oneTimeNotify,
					ADDRESSTOKE);
			if (!event || other.get("eventNotify") != null) {
				while (stOneTime.hasMoreElements()) {
					String notifyMe = (String) stOneTime.nextElement();



					EmailStruct es = new EmailStruct(notifyMe, eventNotifyList
							+ "<SUB sBugNotifyList>*");
					esList.addElement(es);
				}
			}
		}

		String oneTimeNotifyAttendee = (String) req.mCurrent
				.get("OneTimeNotifyAttendees");
		if (oneTimeNotifyAttendee != null && oneTimeNotifyAttendee.length() > 0) {
			StringTokenizer stOneTime = new StringTokenizer(
					oneTimeNotifyAttendee, ADDRESSTOKE);
			if (!event || other.get("eventNotify") != null) {
				while (stOneTime.hasMoreElements()) {
					String notifyMe = (String) stOneTime.nextElement();



					EmailStruct es = new EmailStruct(notifyMe,
							eventNotifyList + "<SUB sBugAttendeeList>*");
					esList.addElement(es);
				}
			}
		}

		// Regular attendee notifications use the attendee reason without the '*' mark.
		String notifyAttendee = (String) req.mCurrent.get("NotifyAttendees");
		if (notifyAttendee != null && notifyAttendee.length() > 0) {
			StringTokenizer stOneTime = new StringTokenizer(notifyAttendee,
					ADDRESSTOKE);
			if (!event || other.get("eventNotify") != null) {
				while (stOneTime.hasMoreElements()) {
					String notifyMe = (String) stOneTime.nextElement();



					EmailStruct es = new EmailStruct(notifyMe,
							eventNotifyList + "<SUB sBugAttendeeList>");
					esList.addElement(es);
				}
			}
		}

		if ((wf != null) && (wf.wfNotify != null) && (wf.wfNotify.length() > 0)) {
			// Check whether the "One email to all"-setting is enabled
			boolean oneEmailToAll = ContextManager.getGlobalProperties(0).get(
					"oneEmailToAll") != null;
			String[] wfCc = new String[1];
			// extractNotifyElements returns the TO list and places the CC list in wfCc[0]. Both
			// are joined into one comma list.
			String wfNotifyList = BugStruct.extractNotifyElements(req,
					bs.mContextId, wf.wfNotify, wfCc);

			// For the oneEmailToAll functionality, a list containing the "Cc:"
			// notification recipients is needed:
			String[] wfCcArray = wfCc[0].split(",");
			// Append the "Cc:" notification recipients to the list
			if (wfCc[0].length() > 0) {
				wfNotifyList = wfNotifyList + "," + wfCc[0];
			}

			String[] wfNotifyListArray = wfNotifyList.split(",");

			for (int i = 0; i < wfNotifyListArray.length; i++) {
				String notifyMe = wfNotifyListArray[i];
				EmailStruct es = new EmailStruct(notifyMe,
						"<SUB sWorkflowNotifyList> : " + wf.wfName);

				if (wf.wfNotifyReturnMessage != null) {
					es.returnMessage = wf.wfNotifyReturnMessage;
				}

				// One email to all: Set a flag for "cc" notification
				// recipients (for faster value retrieval when
				// generating the email address header list)
				if (oneEmailToAll && (i > (wfNotifyListArray.length)
						- (wfCcArray.length) - 1)) {
					es.mCC = true;
				}
				esList.addElement(es);
			}
		}

		// With the for-all option, the return message's subject and body are stored on the
		// request. buildMessage then uses them for every recipient instead of the templates.
		if (wf != null && wf.wfNotifyRetMessageForAll == true) {
			ReturnMessage rm = bm
					.getReturnMessage(wf.wfNotifyReturnMessage);
			if (rm != null) {
				req.mCurrent.put("wfRetMessForAll", "1");
				req
						.mCurrent.put("wfRetMessSubject", rm
								.getReturnMessageSubject(bs));
				req.mCurrent.put("wfRetMessBody", rm.getReturnMessageBody());
			} else {
				ExceptionHandler.addMessage("wfRetMess not found for all : "
						+ wf.wfNotifyReturnMessage);
			}
		}

		// Filter-based recipients are added only for ordinary updates.
		if (!event) {
			// Filter notifications (skipped for events)
			checkFilters(bm, bs, esList, req);
		}

		// Shared across the whole drain loop. It holds raw recipients, lowercase addresses and
		// logins already handled, so each is mailed at most once per call.
		Vector alreadyProcessed = new Vector();

		String loggedIn = req.getAttribute("login");
		boolean bAnonSubmit = req.mCurrent.get("ANONSUBMIT") != null;

		// - if the properties flag "Send Redundant Emails" is set, then the
		// logged in user will get notified, so long as the same address is not
		// repeatedly sent to
		boolean sendRedundant = false;
		// Redundant sending comes from the mail-server config for mail-rule updates. The SOAP
		// setting applies only when both the SOAP and REST update markers are present.
		if (req.mCurrent.get("FROMMAILRULE") != null) {
			String hashName = ConfigInfo.MAIL_SERVER;

			// Check setting
			Hashtable h = ConfigInfo.getInstance(contextId).getHashtable(
					hashName);
			if (h.get("sendRedundant") != null) {
				sendRedundant = true;
			}
		}

		Properties props = ContextManager.getGlobalProperties(req);
		if ((props.get("soapSendRedundant") != null)) {
			if ((req.mCurrent.get("SOAP UPDATE") != null)
					&& req.mCurrent.get("RESTAPI UPDATE") != null)  {
				sendRedundant = true;
			}
		}

		if (!bAnonSubmit && !sendRedundant) {
			// log the user in alreadyProcessed if they don't want to be notified, so that no mail gets sent
			if (loggedIn != null && loggedIn.length() > 0) {
				String skipString = loggedIn;

				UserProfile up = bm.getUserProfile(loggedIn);
				boolean skipNotification1 = true;
				boolean skipNotification2 = true;

				if (up != null) {
					skipNotification1 = up.mDisableSkipSubmitter ? false : true;
					String address = "";
					if (skipNotification1 && up.es1.recipient != null
							&& up.es1.recipient.trim().length() > 0) {
						address += up.es1.recipient;
					}

					skipNotification2 = up.mDisableSkipSubmitter ? false : true;
					if (skipNotification2 && up.es2.recipient != null
							&& up.es2.recipient.trim().length() > 0) {
						if (address.length() > 0) {
							address += ",";
						}

						address += up.es2.recipient;
					}

					if (address.length() == 0) {
						skipString += "(<SUB sNoEmailSet>)";
					} else {
						skipString += "(" + address + ")";
					}
				}

				if (skipNotification1 || skipNotification2) {
					alreadyProcessed.addElement(loggedIn);
					MailManager.lastSkipped.addElement(skipString);
				}
			}
		}

		// Hide the page while sending the notifications, it is restored afterwards
		String page = (String) req.mCurrent.get("page");
		// Hiding the page steers sendNotification to buildMessage rather than its email-page
		// branch, which runs only when page is present.
		req.mCurrent.remove("page");
		
		// Create the one Email ID to be used for tracking the ONE_EMAIL_TO_EXTERNAL...
		String oneEmailId = "" + new Date().getTime();
		req.mCurrent.put(ONE_EMAIL_ID, oneEmailId);
		
		// Each call removes the head entry and may append entries for group members or profile
		// logins, so the loop runs until expansion stops.
		while (esList.size() > 0) {
			sendNotification(req, subject, bs, esList, alreadyProcessed,
					preText);
		}
		
		// Queues the combined email, if one was collected, after every recipient has been added to
		// it.
		pushOneEmailToExternal(oneEmailId);

		if (page != null) {
			req.mCurrent.put("page", page);
		}

		return true;
	}

	
	/**
	 * Queues the first collected message whose mId matches and removes it from the list. The
	 * immediate break means removing it cannot skip an entry.
	 */
	public static void pushOneEmailToExternal(String messageId) {
		for (int i = 0; i < mOneEmailToExternal.size(); i++) {
			MailMessage mm = (MailMessage) mOneEmailToExternal.elementAt(i);
			if (messageId.equals(mm.mId)) {
				
				// This one is the entry we're looking for, so push the message,
				// and remove the entry from the Vector.
				MailManager.getInstance().push(mm);
				mOneEmailToExternal.remove(mm);
				
				// Done "hunting" for the one email
				break;
			}
		}
	}
	
	public static Vector lastNotified = new Vector();

	/**
	 * Joins the recorded addresses with ", " and starts a new Vector. Example: ["a","b"] gives "a,
	 * b", and the next call returns "" until more are added.
	 */
	public static String lastNotified() {
		String ret = "";
		Enumeration e = lastNotified.elements();
		while (e.hasMoreElements()) {
			ret += (String) e.nextElement();
			if (e.hasMoreElements()) {
				ret += ", ";
			}
		}

		lastNotified = new Vector();
		return ret;
	}

	public static Vector lastSkipped = new Vector();

	/**
	 * Same join-and-reset behaviour as lastNotified(), for skipped recipients and their reasons.
	 */
	public static String lastSkipped() {
		String ret = "";
		Enumeration e = lastSkipped.elements();
		while (e.hasMoreElements()) {
			ret += (String) e.nextElement();
			if (e.hasMoreElements()) {
				ret += ", ";
			}
		}

		lastSkipped = new Vector();
		return ret;
	}

	public static String buildTextOnlyTemplate() {
		// Plain-text layout: header, event message, edit link, fields, history, notify reason and
		// footer, each filled later by HttpHandler.subst.
		return "<SUB sNotificationHeaderTextOnly>\n<SUB eventMessage>\n<SUB plainEditString>\n<SUB TEXTONLYFIELDORDER>\n<SUB bugHistoryTextOnly>\n<SUB sNotifyReason>: <SUB notifyReason>\n<SUB sNotificationTextOnlyFooter>";
	}

	public static void buildMessage(Request req, MailMessage mm,
			BugManager bm, EmailStruct es, BugStruct bs, String preText,
			boolean secure, boolean hideLinks, Hashtable strings) {
		// Builds a temporary session request for the recipient and renders the bug page for it. It
		// then fills mm's subject, plain text and, for HTML recipients (es.type 1), its HTML. Path
		// order: a workflow return message for all recipients, secure mode, plain text (type 2),
		// then the custom, response or standard template. The visible-change check can set
		// DONOTSEND_REASON on req and return early.
		Request sessReq = new Request();
		sessReq.mLongTerm.put("VALIDSESSION", "1");
		sessReq.mCurrent.put("TEMPSESSION", "1");
		sessReq.mLongTerm.put("CONTEXT", new Integer(bm.mContextId));

        Hashtable additionalCSS = ConfigInfo.getInstance(bm.mContextId).getHashtable(ConfigInfo.ADDITIONAL_CSS);
        if (additionalCSS.get("css") == null) {
            sessReq.mLongTerm.put("ADDITIONAL_CSS", "");
        } else {
        	sessReq.mLongTerm.put("ADDITIONAL_CSS", AdminCSS.wrapAdditionalCSS("" + additionalCSS.get("css")));
        }
		
		UserProfile up = es.up;

		// Update the signature
		try {
			// The signature comes from the author of the latest history entry. Missing history or
			// a missing profile leaves it unset.
			UserProfile whoUpdated = bm
					.getUserProfile(((BugEntry) bs.mBugHistory.lastElement()).mWho);
			sessReq.mLongTerm.put("signature", whoUpdated.mSignature);
		} catch (Exception ex) {
		}

		// Restore the context - replace with the real userprofile
		if (up != null) {
			sessReq.mLongTerm.put("login", up.mLoginId);
		}

		if (up != null) {
			sessReq.mLongTerm.put("group", up.getGroups());
		}

		if (up != null) {
			sessReq.mLongTerm.put("userProfile", up);

			up.updatePreferenceStrings(sessReq);
		} else {
			// Recipients without a profile render without a user profile in the session.
			sessReq.mLongTerm.remove("userProfile"); // Now this is a
														// notification for
														// someone besides
														// bugassignedto
		}

		sessReq.mLongTerm.put("notifyReason", es.reason);

		// Carry over the filter mask area
		if (req.mLongTerm.get("FilterMask_Area") != null) {
			sessReq.mLongTerm.put("FilterMask_Area", req.mLongTerm
					.get("FilterMask_Area"));
		}

		SessionTable.getSession(sessReq);
		sessReq.mCurrent.put("eventMessage", preText);

		// Escape the subject...
		sessReq.mCurrent.put("bs.mSubject", ModifyBug.escapeHTML(bs.mSubject,
				sessReq, false));

		String text = "";
		String html = "";

		// Records which login, or raw address, the rendering is for.
		if (es.up != null) {
			sessReq.mLongTerm.put(ConfigInfo.FOR_NOTIFICATION, es.up.mLoginId);
		} else {
			sessReq.mLongTerm.put(ConfigInfo.FOR_NOTIFICATION, es.recipient);
		}

		MailManager.populateNotification(bs, sessReq);

		Properties props = ContextManager.getGlobalProperties(0);

		// This path substitutes with the caller's request, not sessReq, and returns early. It
		// skips the secure, template and visibility handling, and the plain text is the stripped
		// HTML.
		if ((req.mCurrent.get("wfRetMessForAll") != null)
				&& (req.mCurrent.get("wfRetMessSubject") != null)) {
			try {
				mm.mSubject = HttpHandler.subst((String) req
						.mCurrent.get("wfRetMessSubject"), req, null);

				mm.mContentType = "text/html";

				html = HttpHandler.subst((String) req
						.mCurrent.get("wfRetMessBody"), req, null);

				mm.mContent = html;
				mm.mMessageText = CheckMail.strip(HttpHandler.subst(html, req,
						strings));

			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}

			return;
		}

		// Substituted with the recipient's session, so tags in the subject resolve per recipient.
		mm.mSubject = HttpHandler.subst(mm.mSubject, sessReq, null);

		// Substitute any tags in the pre text
		preText = HttpHandler.subst(preText, sessReq, null);

		// Secure mode sends no bug details. Without hidden links, only the edit link text (plus
		// top links for HTML) is sent; with hidden links, the secure message with its RM code
		// parsed. The visibility and display options below apply only outside secure mode.
		if (secure) {
			// Secure message either as HTML or TEXT

			if (!hideLinks) {
				MailManager.populateNotificationLinks(bs, sessReq);

				if (es.type == 2) {
					text = "<SUB plainEditString>\n";
				} else {
					// Use either the edit/detail links (which will usually
					// bring up the login page).
					text = "<SUB plainEditString>\n";
					html = "<p style=\"margin: 10; padding: 10;\"><SUB sNotificationTopLinks></p>";
				}
			} else {
				// Use the secure message
				String sm = HttpHandler.subst("<SUB sSecureMessage>", sessReq,
						strings);

				// Parse out the RM[] code, if it's there.
				text = html = CheckMail.parseRMCode(sm, bs.mId + "",
						bm.mContextId);
			}
		} else { // ELSE - not secure
			if (es.type == 2) {
				// Plain-text recipients get the text-only template after any event text. The tag
				// line is added only when a mail-server hostname is configured.
				text = preText + MailManager.buildTextOnlyTemplate();

				// Only tag the plain text if a mail server hostname is set
				Hashtable hMail = ContextManager.getConfigInfo(bs.mContextId)
						.getHashtable(ConfigInfo.MAIL_SERVER);
				if (hMail.get("hostname") != null) {
					text = "-- FITNOTIFICATION_TAG --\n" + text;
				}
			} else {
				boolean customTemplate = ContextManager.getGlobalProperties(
						bs.mContextId).get("customEmailTemplate") != null;

				// find out if custom template should be used for external
				// emails only
				boolean customTemplateExternalOnly = ContextManager
						.getGlobalProperties(bs.mContextId).get(
								"customEmailTemplatePlainEmailOnly") != null;

				// The custom template is used when enabled, unless it is limited to plain-email
				// recipients and this recipient has a real profile (uid 0 or above). Example:
				// limit set, profile uid 5 → standard template; no profile → custom.
				if (customTemplate
						&& (!customTemplateExternalOnly || up == null || up.mUid < 0)) {
					// get the config info
					Properties props1 = ContextManager
							.getGlobalProperties(bm.mContextId);

					// should we use the checkboxes that selected the bug
					// history entires
					boolean emailIssueChooseHistoryEntries = (props1
							.get("emailIssueChooseHistoryEntries") != null);

					// are we on the ViewBug page
					boolean viewbug = (req != null && req.getAttribute("page")
							.equals("com.other.ViewBug"));

					// for the email page collect the comment and checkbox
					// selections
					if (emailIssueChooseHistoryEntries && req != null
							&& viewbug) {
						sessReq.mCurrent.put("eventMessage", req
								.getAttribute("emailPageComment"));
						sessReq.mCurrent.put("forwardComment", req
								.getAttribute("emailPageComment"));
					}

					// The history checkbox selection is copied whether or not the email-page
					// condition above held.
					sessReq.mCurrent.put("checkedHistoryCheckboxes", req
							.getAttribute("checkedHistoryCheckboxes"));

					// if on the ViewBug page get the forwarding template
					// instead of the custom template
					if (viewbug) {
						String forwardPlainTemplate = HttpHandler
								.subst(
										"<SUB sCustomNotificationForwardPlainTemplate>",
										sessReq, null);

						// The forward template replaces the custom one only when its substitution
						// is non-empty.
						if (forwardPlainTemplate.length() > 0) {
							sessReq
									.mCurrent
									.put("sCustomNotificationTemplate",
											"<SUB sCustomNotificationForwardPlainTemplate>");
						}
					}

					// load the template
					html = HttpHandler.loadTemplate("com.other.CustomEmailTemplate");
				} else {
					// Properly work with return messages
					ReturnMessage rm = null;
					// A workflow return message switches to the Response template, exposes its
					// body and the security string, and replaces the subject.
					if (es.returnMessage != null) {
						rm = bm.getReturnMessage(es.returnMessage);
					}

					if (rm != null) {
						sessReq.mCurrent.put("RESPONSE", rm.getReturnMessageBody());
						
						// Make the security string available to the template
						sessReq.mCurrent.put(SECURITY_STRING,
								getSecurityString(bs));
						html = HttpHandler.loadTemplate("com.other.Response");

						mm.mSubject = HttpHandler.subst(rm
								.getReturnMessageSubject(bs), sessReq, null);
					} else {
						html = HttpHandler.loadTemplate("com.other.EmailTemplate");
					}
				}
			}

			// Sends only if some changed field is outside the whitespace-separated ignore list; a
			// missing change list means send. Example: changes [Status, Notes] with "Notes"
			// ignored → send; [Notes] → cancelled. The ignore entries are Strings, so changed
			// entries match only if they are equal Strings.
			if (ContextManager.getGlobalProperties(bm.mContextId).get(
					"onlyNotifyIfChangeIsVisible") != null) {
				Vector changedFields = (Vector) sessReq.mCurrent
						.get("CHANGED_FIELDS_LIST");

				boolean send = false;
				if (changedFields != null) {
					String ignoreFieldsString = (String) ContextManager
							.getGlobalProperties(bm.mContextId).get(
									"onlyNotifyIfChangeIsVisibleIgnoreFields");

					if (ignoreFieldsString == null) {
						ignoreFieldsString = "";
					}

					StringTokenizer st = new StringTokenizer(ignoreFieldsString);
					Vector ignoreFields = new Vector();

					while (st.hasMoreTokens()) {
						ignoreFields.addElement(st.nextToken());
					}

					for (int i = 0; i < changedFields.size(); i++) {
						Object fieldId = changedFields.elementAt(i);

						if (ignoreFields.contains(fieldId)) {
							continue;
						} else {
							send = true;
							break;
						}
					}

					if (!send) {
						// Set on the caller's req because sendNotification reads the reason there
						// after this returns.
						req.mCurrent.put(DONOTSEND_REASON,
								"<SUB sNotificationNoVisibleChanges>");
						return;
					}
				}
			}

			if (!es.showHeader) {
				// Per-recipient display options replace the template strings with a single space,
				// or remove the field and history blocks.
				sessReq.mCurrent.put("sNotificationLatestEntry", " ");

				sessReq.mCurrent.put("sNotificationLatestEntryTextOnly", " ");
			}

			if (hideLinks || !es.showLinks) {
				sessReq.mCurrent.put("sNotificationLinksRightAtTop", " ");
				sessReq.mCurrent.put("sNotificationTopLinks", " ");
				sessReq.mCurrent.put("sNotificationBottomLinks", " ");
				sessReq.mCurrent.put("plainEditString", " ");
			}

			if (!es.showDetails) {
				sessReq.mCurrent.remove("FIELDORDER");
				sessReq.mCurrent.remove("TEXTONLYFIELDORDER");
			}

			if (!es.showHistory) {
				sessReq.mCurrent.remove("bugHistory");
				sessReq.mCurrent.remove("bugHistoryTextOnly");
			}
		}

		// Tags are substituted and markup stripped to get the plain text. On the standard HTML
		// path text is still "", so the text part is empty.
		mm.mMessageText = CheckMail.strip(HttpHandler.subst(text, sessReq,
				strings));

		if (es.type == 1) {
			// inlineCssNotify blanks the stylesheet and rewrites the class-based table and cell
			// tags below into inline style attributes.
			mm.mContentType = "text/html";

			props = ContextManager.getGlobalProperties(0);

			if (props.get("inlineCssNotify") != null) {
				// Remove the CSS stuff
				sessReq.mCurrent.put("cssContents", "<!--nothing-->");
			}

			html = HttpHandler.subst(html, sessReq, strings);

			if (props.get("inlineCssNotify") != null) {
				// Add in the inline CSS stuff...
				String titleColor = "gray";

				if (props.get("inlineCssColor") != null) {
					titleColor = (String) props.get("inlineCssColor");
				}

				// Example: "<TABLE class=title" becomes "<TABLE width=100% style='background:
				// gray; …' ". The colour is gray unless inlineCssColor is set.
				html = Util
						.replaceString(
								html,
								"<TABLE class=title",
								"<TABLE width=100% style='"
										+ "background: "
										+ titleColor
										+ "; "
										+ "border: 1px solid black; "
										+ "padding: 0px 2px; "
										+ "width: 100%; "
										+ "color: white; "
										+ "font-weight: bold;' "
						);
				html = Util.replaceString(html, "<table class=info",
						"<table width=100% style='"
								+ "background: lightgrey"
								+ "; "
								+ "border: 1px solid black; "
								+ "xborder-top-width: 0px; "
								+ "width: 100%;' "
						);
				html = Util.replaceString(html, "<table class=view",
						"<table width=100% style='"
								+ "background: lightgrey"
								+ "; "
								+ "border: 1px solid black; "
								+ "width: 100%; "
								+ "padding: 0px 5px;' "
						);
				html = Util.replaceString(html, "<table class=history",
						"<table width=100% style='"
								+ "background: #EAE8D5"
								+ "; "
								+ "border: 1px solid black; "
								+ "width: 100%;' "
						);

				html = Util
						.replaceString(
								html,
								"<td class=fitlabel",
								"<td width=18% style='padding: 2px 0px 0px 5px; font-weight: bold; text-align: left; vertical-align:  top; width: 18%; white-space: nowrap;' ");

				html = Util
						.replaceString(
								html,
								"<td class=remainder",
								"<td width=68% xclass=remainder  style='width: 68%; text-align: left;' ");
				html = Util
						.replaceString(
								html,
								"<td class=in ",
								"<td width=25% xclass=in style='width: 25%; text-align: left;' ");
				html = Util
						.replaceString(
								html,
								"<td class=in>",
								"<td width=25% xclass=in style='width: 25%; text-align: left;' ");
			}

			mm.mContent = html;

			// Unless disableInlineCss is set in context 0, CssInliner moves the stylesheet rules
			// onto the elements.
			if (ContextManager.getGlobalProperties(0).get("disableInlineCss") == null) {
				mm.mContent = CssInliner.inlineCss(html, true);
			}
		}
	}

	// Expands the addresses of a user profile entry into email addresses, users and groups
	private static void updatesListWithUserProfile(EmailStruct esParent, EmailStruct esEmailAddress, Vector esList, Vector associatedEmailList, Vector alreadyProcessed, BugManager bm) {
		// Splits one of a profile's address fields. An unknown token containing '@' after its
		// first character becomes a direct address in associatedEmailList. A known login not yet
		// processed is queued in esList and handled later as a user. A group queues each member.
		// Anything else is recorded as skipped.
		String recipients = esEmailAddress.recipient;
		StringTokenizer st = new StringTokenizer(recipients, ADDRESSTOKE);
		if (recipients != null && recipients.length() > 0 && st != null) {
			while (st.hasMoreElements()) {
				String current = ((String) st.nextElement()).trim();
				UserProfile currentProfile = bm.getUserProfile(current);

				// Try and send to the same user if they're either an email address not associated with a login account
				// or the current user is associated with a login account that has been deleted
				if ((currentProfile == null) && (current.indexOf("@") > 0)) {

					try {
						EmailStruct esCurrent = (EmailStruct) esEmailAddress.clone();

						esCurrent.recipient = current;
						esCurrent.reason = esParent.reason + " -> " + current;
						esCurrent.up = esParent.up;

						esCurrent.returnMessage = esParent.returnMessage;

						associatedEmailList.addElement(esCurrent);
					} catch (Exception e) {
						ExceptionHandler.handleException(e);
					}
				} else {
					if (currentProfile != null
							&& !alreadyProcessed.contains(current)) {
						EmailStruct esCurrent = new EmailStruct(current,
								esParent.reason + " -> " + current);

						// Logins that look like email addresses are marked as such
						if (current.indexOf("@") > 0
								&& current.indexOf(".") > 0) {
							esCurrent.loginIsEmailFormat = true;
							esParent.loginIsEmailFormat = true;
						}

						esList.addElement(esCurrent);
					} else {
						Group grp = bm.getGroup(current);
						if (grp != null) {
							Vector users = grp.getUsers();

							Enumeration u = users.elements();
							while (u.hasMoreElements()) {
								String user = (String) u.nextElement();

								try {
									EmailStruct esNew = (EmailStruct) esParent
											.clone();
									esNew.recipient = user;
									esNew.reason = esParent.reason + " -> "
											+ current;
									esNew.up = null;

									// Each expansion adds " -> name" to the reason, so group
									// nesting grows it; past 1000 characters the member is dropped
									// and a loop warning is logged.
									if (esNew.reason.length() > 1000) {
										ExceptionHandler
												.addMessage("Looks like a possible Notification Loop: "
														+ esNew.reason);
										continue;
									}

									esList.addElement(esNew);
								} catch (Exception ex) {
									ExceptionHandler.handleException(ex);
								}
							}
						} else {
							lastSkipped.addElement(current);
						}
					}
				}
			}
		}
	}
	
	public static boolean notificationSentAlready(String recipient, Vector alreadyProcessed)
	{
		boolean sent = false;
		
		// Check literal string matching
		if (alreadyProcessed.contains(recipient)) {
			sent = true;
		}
		
		// If we have an email address and haven't already found a match,
		// compare the parsed InternetAddresses
		if (!sent && recipient.contains("@")) {			
			try {
				// One parse failure, for the recipient or any stored entry, ends the whole
				// comparison with whatever was found so far.
				InternetAddress emailAddress = new InternetAddress(recipient, true);
				
				for (int i = 0; !sent && i < alreadyProcessed.size(); i++) {
					String emailString = (String) alreadyProcessed.get(i);
					
					// Only bother with InternetAddress if it's an emailAddress
					if (emailString.contains("@")) {
						InternetAddress emailAlready = new InternetAddress(emailString, true);
						
						if (emailAddress.equals(emailAlready)) {
							sent = true;
						}
					}
				}
			}
			catch (AddressException ae) {				
				// Can't parse the email address, ignore
			}
		}		
		
		return sent;
	}
	
	public static void sendNotification(Request req, String subject,
			BugStruct bs, Vector esList, Vector alreadyProcessed) {
		// Same as the full version with no text before the bug details.
		sendNotification(req, subject, bs, esList, alreadyProcessed, "");
	}

	/**
	 * @param preText
	 *            a String to be included in the output message before the bug
	 *            detail
	 */
	public static void sendNotification(Request req, String subject,
			BugStruct bs, Vector esList, Vector alreadyProcessed, String preText) {
		// Consumes exactly the head of esList. It resolves the entry to a profile, group or raw
		// address, applies the suspension, domain and security checks, expands profile addresses,
		// then builds and queues one MailMessage per resulting address. Every early return still
		// leaves the entry removed, so sendMail's loop always progresses.
		if (req == null) {
			req = new Request();
		}

		EmailStruct es = (EmailStruct) esList.elementAt(0);
		esList.removeElementAt(0);

		if (es.recipient == null || es.recipient.length() == 0) {
			return;
		}
		
		// Check for literal matches and also if potentially matching email address already processed
		if (notificationSentAlready(es.recipient, alreadyProcessed)) {
			return;
		}

		int contextId = ContextManager.getContextId(bs, null);

		BugManager bm = ContextManager.getBugManager(contextId);
		ConfigInfo ci = ContextManager.getConfigInfo(contextId);

		Vector associatedEmailList = new Vector();

		es.recipient = es.recipient.trim();

		// A recipient containing a SUB tag after its first character is resolved with the caller's
		// request before lookup.
		if (es.recipient.indexOf("SUB") > 0) {
			if (req == null) {
				req = new Request();
				HttpHandler.populateObject(req.mCurrent, "bs.", bs, null);
			}

			es.recipient = HttpHandler.subst(es.recipient, req, null);
		}

		// Check for both a user and an email address
		UserProfile up = bm.getUserProfile(es.recipient);

		// A blank recipient after substitution is dropped.
		if (up == null && es.recipient.trim().length() == 0) {
			// Some people's user profiles seem to have a blank or null email
			// address
			// which leads to funnies later on...
			return;
		}

		// If the notification entry is a group, add all the people in that group
		if (up == null) {
			// A group queues its members with the group in the reason and returns. Each member is
			// later deduplicated through alreadyProcessed.
			Group grp = bm.getGroup(es.recipient);
			if (grp != null) {
				Vector users = grp.getUsers();

				Enumeration u = users.elements();
				while (u.hasMoreElements()) {
					String user = (String) u.nextElement();

					try {
						EmailStruct esNew = (EmailStruct) es.clone();
						esNew.recipient = user;
						esNew.reason = es.reason + " -> " + es.recipient;
						esNew.up = es.up;

						if (esNew.reason.length() > 1000) {
							ExceptionHandler
									.addMessage("Looks like a possible Notification Loop: "
											+ esNew.reason);
							return;
						}

						esList.addElement(esNew);
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
					}
				}

				associatedEmailList.addElement(es.recipient);
				return;
			}
		}

		// Do we use the catch-all email address profile if no email/login profile is found
		Properties props = ContextManager.getGlobalProperties(bm.mContextId);
		String plainEmailProfile = props.getProperty("plainEmailProfile");

		// For an unknown address, plainEmailProfile's profile is cloned as a template: login and
		// es1 become the address, es2 is cleared, and uid -1 marks it as a plain email profile for
		// the later external checks.
		if (up == null && plainEmailProfile != null) {
			up = bm.getUserProfile(plainEmailProfile);
			if (up != null) {
				try {
					up = (UserProfile) up.clone();
					up.mLoginId = es.recipient;
					up.mUid = -1; // Marks a plain email profile
					up.es1.recipient = es.recipient;
					up.es2.recipient = null;
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
					up = null;
				}
			}
		}

		es.up = up;
		
		// Don't send notification to suspended users
		if (up != null
				&& ConfigInfo.getInstance(up.mContextId).getHashtable(
						ConfigInfo.USERS).get(up.mLoginId) == null
				&& ConfigInfo.getInstance(up.mContextId).getHashtable(
						ConfigInfo.SUSPENDED_USERS).get(up.mLoginId) != null) {
			// Suspended means absent from USERS and present in SUSPENDED_USERS.
			lastSkipped.addElement(up.mLoginId + " (user suspended)");
			return;
		}

		// Only send notifications to emails from a specific domain
		String domainCheck = ((String) ContextManager.getGlobalProperties(
				contextId).get("emailToDomainOnly"));

		if (domainCheck != null) {
			domainCheck = "@" + domainCheck.toLowerCase();

			boolean skip = false;

			// Check the address itself, or the addresses of the user profile
			if (es.up == null) {
				if (!es.recipient.toLowerCase().endsWith(domainCheck)) {
					skip = true;
				}

			} else if (!es.up.es1.recipient.toLowerCase().endsWith(domainCheck)
					|| (es.up.es2.recipient != null && es.up.es2.recipient.length() > 0
							&& !es.up.es2.recipient.toLowerCase().endsWith(domainCheck))) {
				skip = true;
			}

			if (skip) {
				alreadyProcessed.addElement(es.recipient);
				lastSkipped.addElement(es.recipient
						+ " (email to this domain is not permitted)");
			}
		}

		// Ignore users that do not have security to view the bug
		if (up != null && !okToSendToUser(up.mLoginId, bm, bs)) {
			// An entry from an email-format login is not recorded, so another entry for the same
			// address can still be evaluated.
			if (!es.loginIsEmailFormat) {
				alreadyProcessed.addElement(es.recipient);
				lastSkipped.addElement(es.recipient + " (<SUB sErrorNoPermission>)");
			}

			return;
		}

		if (up != null && !okToSendToUser(up.mLoginId, bm, bs)) {
			if (!es.loginIsEmailFormat) {
				alreadyProcessed.addElement(es.recipient);
				lastSkipped.addElement(es.recipient + " (<SUB sErrorNoPermission>)");
			}
			
			return;
		}

		// Multiple email addresses that aren't a login user
		// would interfere with the Notify reason and to whom the email was actually sent...
		boolean skipReason = false;
		// For plain email profiles, a recipient holding several addresses, such as "a@x;b@y",
		// keeps its reason unchanged.
		if ((es.up != null) && (es.up.mUid == -1)) {
			StringTokenizer st = new StringTokenizer(es.recipient,
					ADDRESSTOKE);
			if (st.countTokens() > 1) {
				skipReason = true;
			}
		}

		if (!skipReason) {
			es.reason += " -> " + es.recipient;
		}

		// If the person being notified has filled out their user profile, correct it to use the email addresses they want
		if (up != null && !es.loginIsEmailFormat) {
			// If we've already notified this user, skip to the next user
			if (alreadyProcessed.contains(up.mLoginId)) {
				// The profile's login was already handled in this drain.
				return;
			}

			// Direct addresses from es1 and es2 go into associatedEmailList; logins and groups
			// found there are queued back onto esList.
			boolean bothBlank = true;

			if (up.es1.recipient != null && up.es1.recipient.length() > 0) {
				updatesListWithUserProfile(es, up.es1, esList, associatedEmailList, alreadyProcessed, bm);				
				bothBlank = false;
			}

			if (up.es2.recipient != null && up.es2.recipient.length() > 0) {
				updatesListWithUserProfile(es, up.es2, esList, associatedEmailList, alreadyProcessed, bm);
				
				bothBlank = false;
			}

			if (bothBlank) {
				lastSkipped.addElement(es.recipient + "("
						+ "<SUB sNoEmailSet>)");
			}
		} else {
			// Without a profile, the recipient must contain '@' after its first character to be
			// mailed.
			if (es.recipient.indexOf('@') > 0) {
				associatedEmailList.addElement(es);
			} else {
				lastSkipped.addElement(es.recipient);
			}
		}

		// Nothing to send; the entry is recorded unless it came from an email-format login.
		if (associatedEmailList.size() == 0) {
			if (!es.loginIsEmailFormat) {
				alreadyProcessed.addElement(es.recipient);
			}
			return;
		}

		Properties trackServer = ContextManager.getGlobalProperties(contextId);
		Properties baseProps = ContextManager.getGlobalProperties(0);

		// Secure mode and the external merge option come from this context; merging all recipients
		// is a context-0 setting.
		boolean secure = trackServer.get("secureNotification") != null;
		boolean hideLinks = trackServer.get("secureNotificationLinks") != null;

		// Collect the external recipients into one email
		boolean oneEmailToExternal = trackServer.get("oneEmailToExternal") != null;
		
		// Collect all the recipients into one email
		boolean oneEmailToAll = baseProps.get("oneEmailToAll") != null;
		
		for (int c = 0; c < associatedEmailList.size(); c++) {
			EmailStruct esAssociated = (EmailStruct) associatedEmailList
					.elementAt(c);

			String currentEmailLower = esAssociated.recipient.toLowerCase();

			// Addresses are deduplicated in lowercase.
			if (alreadyProcessed.contains(currentEmailLower)) {
				continue;
			}

			Request sessReq = null;

			MailMessage mm = new MailMessage(bm.mContextId);
			
			// Add anything that should be sent as an attachment
			if (req != null) {
				Enumeration e = req.mCurrent.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					if (key.indexOf("mailAtt") == 0) {
						if (mm.mMailAttIds == null) {
							mm.mMailAttIds = new Vector();
						}

						try {
							mm.mMailAttIds.addElement(key.substring("mailAtt".length()));
						} catch (Exception ex) {
						}
					}
				}
			}

			// Collect the recipients into the one email for this ID
			if (((oneEmailToExternal && (up == null || up.mUid == -1)) || oneEmailToAll)
					&& (req.mCurrent.get(ONE_EMAIL_ID) != null)) {
				// For external recipients (no profile, or uid -1) with oneEmailToExternal, or for
				// everyone with oneEmailToAll, the first recipient's message is registered under
				// the id and filled in below. Later recipients are only appended to its mTo, or to
				// its mCC when the workflow flagged the entry; their own messages are not queued.
				// Example: a then b → mTo "a,b".
				String id = (String) req.mCurrent.get(ONE_EMAIL_ID);
				MailMessage check = null;
				boolean found = false;
				
				for (int i = 0; i < mOneEmailToExternal.size(); i++) {
					check = (MailMessage) mOneEmailToExternal.elementAt(i);
					if (check.mId.equals(id)) {
						found = true;
						// Found the match, so update the recipient list
						if (oneEmailToAll && es.mCC) {
							if (check.mCC != null
									&& check.mCC.length() != 0) {
								check.mCC += ",";
							} else {
								check.mCC = "";
							}
				
							check.mCC += esAssociated.recipient;
						} else {
							check.mTo += ("," + esAssociated.recipient);
						}
					}
				}
				
				// Not found, so create the new one
				if (!found) {
					mm.mId = id;
					mOneEmailToExternal.addElement(mm);
				}
			}
			
			mm.mPriority = bs.mPriority; // Used for importance header / subject
											// prefix
			mm.mBugId = bs.mId; // Used for attachment checking when sending and
								// filtering out previous entries
			if (bs.mId > 0 && bs.mBugHistory.size() > 0) {
				// The latest entry time lets handleAttachments include attachments added with this
				// update.
				mm.mEntryDate = ((BugEntry) bs.mBugHistory.lastElement()).mWhen
						.getTime();
			}

			Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);

			// The security string is appended to the subject; the email-page paths below replace
			// it with the raw subject.
			mm.mSubject = MailManager.addSecurityString(bs, subject);

			mm.mTo = esAssociated.recipient;

			// should we use the checkboxes that selected the bug history
			// entires
			boolean emailIssueChooseHistoryEntries = (props
					.get("emailIssueChooseHistoryEntries") != null);

			// are we on the ViewBug page
			boolean viewbug = (req != null && req.getAttribute("page").equals(
					"com.other.ViewBug"));

			// If we are on the ViewBug page used the subject entered on the
			// Email page
			if (emailIssueChooseHistoryEntries && req != null && viewbug) {
				mm.mSubject = subject;
			}

			// Don't include the entry's attachments automatically
			if (viewbug) {
				// -1 turns off automatic attachment of the latest entry, so only explicitly chosen
				// attachments are sent.
				mm.mEntryDate = -1;
			}

			// This branch is for callers that keep the page set; sendMail removes the page, so its
			// messages are built by buildMessage.
			if (req != null && req.mCurrent.get("page") != null
					&& (!viewbug || !emailIssueChooseHistoryEntries)) {
				mm.mSubject = subject;

				if (secure && hideLinks) {
					// Use the secure message
					String sm = HttpHandler.subst("<SUB sSecureMessage>",
							sessReq, strings);

					mm.mMessageText = CheckMail.parseRMCode(sm, bs.mId + "",
							bs.mContextId);
				}

				// The plain text is taken from the email page's EmailPageText field.
				mm.mMessageText = (String) req
						.mCurrent.get("EmailPageText");

				// HTML is used for HTML recipients, or when the page text is the marker
				// "USE_HTML".
				if (esAssociated.type == 1
						|| "USE_HTML".equals(req.mCurrent.get("EmailPageText"))) {
					mm.mContentType = "text/html";
					mm.mContent = (String) req
							.mCurrent.get("EmailPageHtml");

					if (ContextManager.getGlobalProperties(0).get(
							"disableInlineCss") == null
							&& mm.mContent != null) {
						mm.mContent = CssInliner.inlineCss(mm.mContent
								.toString(), true);
					}
				}
			} else {
				buildMessage(req, mm, bm, esAssociated, bs, preText, secure,
						hideLinks, strings);
			}

			// A cancellation from buildMessage ends this whole call, so the entry's later
			// addresses are not processed either.
			String reason = (String) req
					.mCurrent.get(DONOTSEND_REASON);
			
			if (reason != null) {
				req.mCurrent.remove(DONOTSEND_REASON);
				// Don't skip external users
				if (!es.loginIsEmailFormat) {
					alreadyProcessed.addElement(es.recipient);
					lastSkipped.addElement(es.recipient + "(" + reason + ")");
				}
				
				return;
			}

			// Collected messages are pushed later by pushOneEmailToExternal()
			if (!((oneEmailToExternal && (up == null || up.mUid == -1)) || oneEmailToAll)
					|| (req.mCurrent.get(ONE_EMAIL_ID) == null)) {
				// Merged messages are not pushed here; pushOneEmailToExternal queues them once
				// sendMail finishes.
				MailManager.getInstance().push(mm);
			}
			
			// The lowercase form is stored for the dedup check above; lastNotified keeps the
			// address as written.
			alreadyProcessed.addElement(currentEmailLower);

			lastNotified.addElement(esAssociated.recipient);

			if (sessReq != null) {
				sessReq.mLongTerm.remove("VALIDSESSION");
			}
		}

		// The profile attached to es.up earlier is cleared once the entry is done.
		alreadyProcessed.addElement(es.recipient);

		es.up = null;
	}

	public static String getSecurityString(BugStruct bs) {
		// Example: an sBUGID value of "P", bug 42 and entry time 1000 ms give "[P-42-1000]".
		String idString = HttpHandler.subst("<SUB sBUGID>", null, null);

		return "[" + idString + "-" + "" + bs.mId + "-" + ""
				+ bs.mDateEntered.getTime() + "]";
	}

	public static String addSecurityString(BugStruct bs, String addTo) {
		Properties props = ContextManager.getGlobalProperties(bs.mContextId);
		// Appended with no separator, so "Update" becomes "Update[P-42-1000]";
		// disableSecurityString leaves the subject unchanged.
		if (props.getProperty("disableSecurityString") == null) {
			addTo += getSecurityString(bs);
		}

		return addTo;
	}

	// Send a basic email to each of the recipients
	public static void sendBasicEmail(Request req, BugStruct bs,
			String recipients, String subject, String body) {
		BugManager bm = ContextManager.getBugManager(req);

		StringTokenizer st = new StringTokenizer(recipients, ADDRESSTOKE);

		Properties server = ContextManager.getGlobalProperties(0);
		boolean addLinks = (server.get("basicResponseLinks") != null);

		String htmlBody = null;
		if (addLinks && bs != null) {
			MailManager.populateNotificationLinks(bs, req);
			htmlBody = "<SUB viewString> <SUB editString> <SUB newString> <SUB mainmenuString><p>"
					+ CheckMailSearch.substitute(body, "\n", "<br>");
			htmlBody = HttpHandler.subst(htmlBody, req, null);
		}

		while (st.hasMoreElements()) {
			String safeRecipient = "";

			String notifyMe = (String) st.nextElement();

			if (notifyMe.indexOf('@') > 0) {
				// Email address
				safeRecipient = notifyMe;
			} else {
				UserProfile up = bm.getUserProfile(notifyMe);

				// Try and extract the email address
				if (up != null) {
					if (up.es1 != null && up.es1.recipient != null) {
						safeRecipient = up.es1.recipient;
					}

					if (up.es2 != null && up.es2.recipient != null) {
						if (safeRecipient.length() > 0) {
							safeRecipient += ",";
						}

						safeRecipient += up.es2.recipient;
					}
				}
			}

			// A login without a profile or addresses produces no message.
			if (safeRecipient.length() > 0) {
				MailMessage mm = new MailMessage(bm.mContextId);
				mm.mSubject = subject;
				mm.mTo = safeRecipient;
				mm.mMessageText = body;

				if (addLinks && bs != null) {
					mm.mContentType = "text/html";
					mm.mContent = htmlBody;
				}

				MailManager.lastNotified.addElement(mm.mTo);
				MailManager.getInstance().push(mm);
			}
		}
	}

	public static void main(String args[]) {
// Prints wordWrap output for two sample inputs; nothing is queued or sent.
String testWordWrap = "XY Support Manager [XY Support Manager], XY Support - Member A [issuesupport2], XY Support - Member B [issuesupport3], XY Support - Member C [issuesupport], XY Support - Member D [issuesupport1], XY Project Team [xyproject], XY Product Team [xyproduct], XY Management [manager], XY Issue Manager [issuemanager], XY Engineering Team [xyengineering], user01@company-a.example, user02@company-a.example, user03@company-a.example, user04@company-b.example, user05@company-b.example, user06@company-b.example, user07@company-c.example, user08@company-c.example, user09@company-c.example, user10@company-d.example, user11@company-d.example, user12@company-e.example, user13@company-f.example, user14@company-f.example, user15@company-g.example, user16@company-g.example, user17@company-h.example, user18@company-h.example, user19@company-h.example, user20@company-i.example, user21@company-i.example, user22@company-i.example, user23@company-i.example, user24@company-j.example, user25@company-j.example, user26@company-j.example, user27@company-k.example, user28@company-k.example, user29@company-k.example, user30@company-k.example, user31@company-l.example, user32@company-l.example, user33@company-m.example, user34@company-m.example, user35@company-n.example, user36@company-o.example, user37@company-o.example, user38@company-p.example, user39@company-p.example, user40@company-p.example, user41@company-p.example&nbsp;";
System.out.println(wordWrap(testWordWrap));
		
String htmlSample = "<tr><td class=fitlabel><table align=right style=\"display: inline;\" cellpadding=0 cellspacing=0><tr><td id=field22Icons style='padding:0px;'><A target=\"_blank\" href=\"https://tasklist.example//?rand=1295292212863&CONTEXT=1&page=com.other.HtmlDescription&dHTML=true&dBugId=3703&dBugEntry=1295292212737\"><img width=12 height=12 src=\"cid:H.gif\" title=\"View HTML\" alt=\"View HTML\" border=0></A><A target=\"_blank\" href=\"http://tasklist2.example//?rand=1295292212863&CONTEXT=1&page=com.other.HtmlDescription&dHTML=false&dBugId=3703&dBugEntry=1295292212737\"><img width=12 height=12 src=\"cid:T.gif\" title=\"View Plain Text\" alt=\"View Plain Text\" border=0></A><img width=12 height=12 src=\"cid:trans16.gif\" alt=\"Transparent Image\" border=0></td></tr></table>Comment:</td><td class=remainder valign=top><font color=black><FORCE_HTML><a href=\"http://tasklist2.example//?rand=1295292212863&CONTEXT=1&page=com.other.ViewBug&CONTEXT=1&bugId=3703\"><s>bug 3703</s></a></FORCE_HTML> - reverting changes asdkjfgskdjf lodsjkf df df";
System.out.println("ORIG:" + htmlSample);
System.out.println("WRAPPED:" + wordWrap(htmlSample));
	}

	public static void clearInstance() {
		// Only drops the reference. The old thread keeps running until BugTrack.mExitFlag is set,
		// and the next getInstance starts a new worker with a new, empty queue.
		mInstance = null;
	}
}
