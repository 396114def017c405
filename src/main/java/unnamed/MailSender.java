/*
 * Builds issue notification e-mails and sends them from one background thread. sendBugNotification
 * gathers recipients from the given recipient, the issue's notify list and the owners of e-mail
 * filters the issue passes. notifyRecipients then turns user names into addresses, renders a body
 * for each address and enqueues a MailItem. The run loop takes items off the shared queue one at a
 * time and sends them over SMTP, re-reading the settings from the default configuration for every
 * item. Every queued address is also collected in a static table, which drainNotifiedAddresses
 * returns and then clears.
 */
package unnamed;

import com.other.AdminMailServer;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.CheckMail;
import com.other.ConfigInfo;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.Group;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;
import com.other.UserProfile;
import com.other.ViewBug;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * Runs as the sending thread, while the static helpers build messages and hand them to the single
 * instance through enqueue.
 */
public class MailSender extends Thread {

    /**
     * Set only by createInstance. getInstance reads it without locking, so the second check inside
     * the synchronized createInstance keeps two threads from each starting a sender.
     */
    public static MailSender instance = null;
    /**
     * FIFO of MailItems, touched only through the synchronized enqueue and dequeue, which both
     * lock this instance.
     */
    public Vector queue = new Vector();
	/**
	 * Each character is a StringTokenizer delimiter, so "a;b\tc" yields a, b and c. A space is not
	 * a delimiter and stays inside the token.
	 */
	public static String separators = "\t,\r\n;";	// each separator is char by char
	/**
	 * Maps each queued address to itself, so repeats collapse. It keeps growing across calls until
	 * drainNotifiedAddresses replaces it.
	 */
	public static Hashtable notifiedAddresses = new Hashtable();

    private MailSender(){
    }

    /**
     * The thread is started before it is stored, so any instance returned is already running.
     */
    synchronized private static MailSender createInstance(){
        if (instance != null) return instance; //another thread created the instance while waiting
        MailSender ms = new MailSender();
        ms.start();
        instance = ms;
        return instance;
    }

    public static MailSender getInstance(){
        if (instance == null) instance = createInstance();
        return instance;
    }

    /**
     * Polls rather than waits: an empty queue costs a 10 second sleep, while a non-empty queue is
     * drained back to back. A failed item is reported and not retried.
     */
    public void run(){
        for(;;){
            MailItem mi = dequeue();
            if (mi == null) {
                try {
                    Thread.sleep(10000);
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            } else {
                try {
            		// SMTP settings are read per item, so configuration changes apply to the next
            		// message without restarting the thread.
            		Hashtable cfgHash = BugTrack.defaultConfig();
            		String smtpserver = (String)cfgHash.get("smtpserver");
        			// An unset server, or one whose name contains "xyz" after its first character,
        			// counts as not configured. The item already removed by dequeue is then not
        			// sent, and the loop goes straight to the next item.
        			if (smtpserver == null || smtpserver.length() == 0 || smtpserver.indexOf("xyz") > 0) {
        			    // TODO:  put into queue in this case instead of failing...
        			    continue;
        			}
        			String username = BugTrack.defaultConfig().getProperty("smtpusername");
        			String password = BugTrack.defaultConfig().getProperty("smtppassword");
        			String charset = BugTrack.defaultConfig().getProperty("smtpcharset");
        			if (password != null) password = AdminMailServer.decodePassword(password);
        			Properties props = new Properties();
        			props.put("mail.smtp.host", smtpserver);
        			// Authentication is requested only when a user name is set, and the same test
        			// later picks the explicit-connect send path.
        			if (username != null && username.length() > 0) {
        			    props.put("mail.smtp.auth", "true");
        			}
            		Session session = Session.getInstance(props, null);
                    MimeMessage msg = new MailMessage(session);
                    String from = (String)cfgHash.get("from");
                    if (from == null || from.length() == 0) {
                        from = "FastBugTrack";
                    }
                    msg.setFrom(new InternetAddress(from));
                    // mi.to may hold a comma-separated list. A malformed address throws into the
                    // outer catch, so that item is not sent.
                    InternetAddress[] addrs = InternetAddress.parse(mi.to);
                    msg.setRecipients(javax.mail.Message.RecipientType.TO, addrs);
                    msg.setSentDate(new Date());
                    if (charset != null  && charset.length() > 0) {
                        // encodeText returns the subject unchanged when it needs no encoding, and
                        // the loop below then finds nothing to replace.
                        String chk = MimeUtility.encodeText(mi.subject);

                        // replace the default Java charset name in the encoded subject with the configured charset
                        int pos = 0;
                        String curr = MimeUtility.getDefaultJavaCharset();
                        String s1, s2;

                        // Each match is cut out and the configured name put in its place, then the
                        // search resumes after the inserted name. For example, with curr "A1" and
                        // charset "B22", "=?A1?Q?x?=" matches at index 2 and becomes
                        // "=?B22?Q?x?=", and the next search starts at 5. A match at index 0 is
                        // not replaced because the test is > 0.
                        while ((pos = chk.indexOf(curr, pos)) > 0 && pos < chk.length()) {
                            s1 = chk.substring(0, pos);
                            s2 = chk.substring(pos+curr.length());
                            chk = new StringBuffer(s1).append(charset).append(s2).toString();
                            pos += charset.length();
                        }
                        msg.setSubject(chk);
                    } else {
                        msg.setSubject(mi.subject);
                    }
                    // Three body forms: a content object with its own type, a Multipart when no
                    // type is given, or plain text taken from body.
                    if (mi.htmlContent != null) {
                        if (mi.contentType != null) {
                            msg.setContent(mi.htmlContent, mi.contentType);
                            msg.setHeader("Content-Transfer-Encoding", "8bit");
                            // The charset header overwrites whatever setContent set; with no
                            // configured charset the type from setContent is kept.
                            if (charset != null  && charset.length() > 0) {
                                msg.setHeader("Content-Type", new StringBuffer("text/html;charset=\"").append(charset).append("\";format=flowed").toString());
                            }
                        } else {
                            // With no contentType, htmlContent must be a Multipart; anything else
                            // throws ClassCastException into the outer catch.
                            msg.setContent((Multipart)mi.htmlContent);
                        }
                    } else {
                        // Plain text: with a configured charset the type header is replaced as for
                        // HTML, otherwise setText's default type is kept.
                        if (charset != null  && charset.length() > 0) {
                            msg.setText(mi.body);
                            msg.setHeader("Content-Transfer-Encoding", "8bit");
                            msg.setHeader("Content-Type", new StringBuffer("text/plain;charset=\"").append(charset).append("\";format=flowed").toString());
                        } else {
                            msg.setText(mi.body);
                        }
                    }
                    // sendMessage on an explicit transport does not call saveChanges itself,
                    // unlike Transport.send, so the headers are brought up to date here for both
                    // paths.
                    msg.saveChanges();
                    // With credentials, the transport is connected explicitly and closed in
                    // finally even if sending fails. Without them, the static send uses the
                    // session's host setting.
                    if (username != null && username.length() > 0) {
                        Transport trans = session.getTransport("smtp");
                        try {
                            trans.connect(smtpserver, username, password);
                            trans.sendMessage(msg, msg.getAllRecipients());
                        } finally {
                            trans.close();
                        }
                    } else {
                        Transport.send(msg);
                    }
                } catch (Exception e1) {
                    ExceptionHandler.handleException(e1);
                    e1.printStackTrace();
                }
            }
        }
    }

    synchronized public void enqueue(MailItem mi){
        queue.addElement(mi);
    }

    /**
     * Removes from the head, so items go out in the order they were enqueued. Returns null on an
     * empty queue, which run takes as the signal to sleep.
     */
    synchronized public MailItem dequeue(){
        if (queue.size() == 0) return null;
        MailItem tmp = (MailItem)queue.elementAt(0);
        queue.removeElementAt(0);
        return tmp;
    }

    public static String getBaseUrl() {
        Hashtable pr = BugTrack.defaultConfig();
    	String externalHostname = (String)pr.get("externalHostname");
    	String rv = null;
    	try {
			if (externalHostname == null || "".equals(externalHostname)) {
				externalHostname = String.valueOf(InetAddress.getLocalHost().getHostAddress());
			}
			rv = new StringBuffer("http://").append(externalHostname).append(":").append(pr.get("BugTrack.port")).toString();
		} catch (Exception e) {
            ExceptionHandler.handleException(e);
            rv = new StringBuffer("http://localhost:").append(pr.get("BugTrack.port")).toString();
		}
    	return rv;
    }
    
    /**
     * Prepares a request for views used in issue notifications
     */
    public static void prepareRequestUrls(BugStruct bug, Request req) {
	    try {
			String baseUrl = getBaseUrl();
			
			// The current time in milliseconds serves as the random value, so each call produces
			// distinct URLs.
			String randomString = String.valueOf(System.currentTimeMillis());
			String.valueOf(req.mSessionId);
			
			req.mCurrent.put("externalUrl", baseUrl);

			String urlPrefix = (String)ConfigInfo.getInstance().getHashtable(ConfigInfo.STRINGS).get("sURLPREFIX");
			// A relative prefix is made absolute with the base URL. A missing sURLPREFIX is null
			// here and throws; the catch below reports it, and the later keys are left unset.
			if (!urlPrefix.startsWith("http://")) {
				urlPrefix = new StringBuffer(String.valueOf(baseUrl)).append(urlPrefix).toString();
			}
			String urlPrefixFile = (String)ConfigInfo.getInstance().getHashtable(ConfigInfo.STRINGS).get("sURLPREFIXFILE");
			if (urlPrefixFile == null){
			    urlPrefixFile = "";
			}
			req.mCurrent.put("URLADD", new StringBuffer(String.valueOf(urlPrefix)).append("/").append(urlPrefixFile).append("?rand=").append(randomString).toString());
			// SESSION is empty, so the generated links carry no session from the current request.
			req.mCurrent.put("SESSION", "");
			req.mCurrent.put("SHORTURL", new StringBuffer(String.valueOf(urlPrefix)).append("/").append(urlPrefixFile).toString());
			req.mCurrent.put("RANDOM", new StringBuffer("&random=").append(randomString).toString());
			req.mCurrent.put("bugId", String.valueOf(bug.mId));
			ViewBug.putViewLinks(req);
	    } catch(Exception e) {
	        ExceptionHandler.handleException(e);
	    }
	}
	    
    /**
     * Reads the configured stylesheet into cssContents, first through ResourceLoader and then as a
     * file path if that returns null.
     */
    public static void loadStyleSheet(Request req) {
        String fn = (String)BugTrack.defaultConfig().get("styleName");
        try {
            InputStream is = null;
            is = ResourceLoader.forName("").open(fn);
            if (is == null) {
                is = new FileInputStream(fn);
            }
            if (is != null) {
                is = new BufferedInputStream(is);
            }
            // At most 63000 bytes are read. Once the buffer is full the requested length is 0,
            // read returns 0 and the loop stops, so a longer stylesheet is cut off at that size.
            byte[] csp = new byte[63000];
            int bytesRead = 0;
            int offset = 0;
            do {
                bytesRead = is.read(csp, offset, 63000 - offset);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            } while (bytesRead > 0);
            // The bytes are decoded with the platform default charset.
            req.mCurrent.put("cssContents", new String(csp, 0, offset));
        } catch (Exception e) { 
            ExceptionHandler.handleException(e);
        }        
    }

	/**
	 * Fills the request with URLs and CSS, then renders the ViewBug page through the handler chain
	 * with full history and links hidden. The reversed detail order is set only for a request
	 * without a userProfile.
	 */
	public static void renderBugDetail(BugStruct bug, Request req) {
        prepareRequestUrls(bug, req);
        loadStyleSheet(req);
	    try {
            req.mCurrent.put("page", "com.other.ViewBug");
            if (req.mLongTerm.get("userProfile") == null) {
                req.mCurrent.put("DetailReversed", "true");
            }
            req.mCurrent.put("HistDetail", "full");
            req.mCurrent.put("HideLinks", "true");
    	    HttpHandler.getInstance().processChain(req);
        } catch(Exception e) {
            ExceptionHandler.handleException(e);
        }
	}
	
	/**
	 * Builds a fresh request marked as a valid session with no login, so no author is excluded
	 * from the recipients.
	 */
	public static boolean sendBugNotification(String recipient, BugStruct bs, String subject) {
	    Request req = new Request();
	    req.mLongTerm.put("VALIDSESSION", "1");
	    return sendBugNotification(recipient, bs, subject, req);
	}
	
	/**
	 * Returns false without sending anything when SMTP is not configured, using the same test as
	 * run. Otherwise it returns true, even if individual recipients fail.
	 */
	public static boolean sendBugNotification(String recipient, BugStruct bs, String subject, Request req) {
        HttpHandler hh = null;
		String smtpserver = (String)BugTrack.defaultConfig().get("smtpserver");
		if (smtpserver == null || smtpserver.length() == 0 || smtpserver.indexOf("xyz") > 0) {
		    // TODO:  put into queue in this case instead of failing...
		    return false;
		}		
		Vector rcpList = new Vector();
		rcpList.addElement(recipient);
		StringTokenizer st = new StringTokenizer(bs.mNotifyList, separators);
		while (st.hasMoreElements()) {
			rcpList.addElement((String)st.nextElement());
		}
		{
			Enumeration e = BugManager.getAllFilters();
			while (e.hasMoreElements()) {
				try {
					FilterStruct fs = (FilterStruct)e.nextElement();
					// Only e-mail-enabled, non-system filters that the issue passes add their
					// owner.
					if (fs.mEmailFlag && !fs.mSystemFilter && fs.bugPass(bs)) {
						boolean wouldAppear = true;
						String fo = fs.mFilterOwner;
						{
							// The owner is kept only if the issue would also pass their group's
							// filter. That filter object first has mHideClosed set to false, so a
							// closed issue is not hidden by it. With no profile, group or filter,
							// the owner is kept.
							UserProfile up = BugManager.getUserProfile(fo);
							if (up != null) {
								Group grp = BugManager.getGroup(up.mGroupName);
								if (grp != null) {
									FilterStruct filter = grp.getFilter();
									if (filter != null) {
									    filter.mHideClosed = false;
									    wouldAppear = filter.bugPass(bs);
									}
								}
							}
						}
						if (wouldAppear) rcpList.addElement(fo);
					}
				} catch (Exception ex) {
				    ExceptionHandler.handleException(ex);
				}
			}
		}
		Vector alreadySent = new Vector();
		// the current author gets no notification:
		{
			String curAuthor = req.getAttribute("login");
			if (curAuthor != null && curAuthor.length() > 0) {
				alreadySent.addElement(curAuthor);
			}
		}
		// Each call removes one entry and may append more, because a user's e-mail field can name
		// other users. alreadySent stops a user or address from being handled twice, so the loop
		// ends.
		while (rcpList.size() > 0) {
			notifyRecipients(subject, bs, rcpList, alreadySent);
		}
		return true;
	}
	
	/**
	 * Joins the queued addresses with ", " in the table's enumeration order (two entries give "a,
	 * b"), then starts a new empty table. Returns "" when nothing was queued.
	 */
	public static String drainNotifiedAddresses() {
	    String rv = "";
	    Enumeration e = notifiedAddresses.elements();
	    while (e.hasMoreElements()) {
	        rv = new StringBuffer(String.valueOf(rv)).append((String)e.nextElement()).toString();
	        if (e.hasMoreElements()) {
	            rv = new StringBuffer(String.valueOf(rv)).append(", ").toString();
	        }
	    }
		notifiedAddresses = new Hashtable();
	    return rv;
	}
	
	/**
	 * Takes the head of rcpList. A name with no profile is used directly as an address. A
	 * profile's e-mail field is split on separators: tokens that are user names go back onto
	 * rcpList and the rest become addresses. Each new address, compared in lower case, gets its
	 * own MailItem.
	 */
	public static void notifyRecipients(String subject, BugStruct bs, Vector rcpList, Vector alreadySent) {
		String first = (String)rcpList.elementAt(0);
		rcpList.removeElementAt(0);
		if (first == null || first.length() == 0) return;
		if (alreadySent.contains(first)) return;
	
		Vector Sl = new Vector();
		UserProfile up = BugManager.getUserProfile(first);

		if (up == null) {
		    Sl.addElement(first);
		} else if (up.mEmailAddress != null) {
		    String em = up.mEmailAddress;
			StringTokenizer st = new StringTokenizer(em, separators);
			if (st != null) {
				while (st.hasMoreElements()) {
				    String currToken = (String)st.nextElement();
				    UserProfile tmp = BugManager.getUserProfile(currToken);
					if (tmp == null) {
					    Sl.addElement(currToken);
					} else if (tmp != null && !alreadySent.contains(currToken)) {
					    rcpList.addElement(currToken);
					}
				}
			}
		}
		// Nothing mailable, for example a profile without an e-mail address, so the name is only
		// marked as handled.
		if (Sl.size() == 0) {
		    alreadySent.addElement(first);
		    return;
		} else {
        	// When secureNotification is set to any value, every mail gets the configured secure
        	// message instead of the issue details.
        	boolean secWarn = BugTrack.defaultConfig().get("secureNotification") != null;
    	    for (int i=0; i<Sl.size(); i++) {
    	        String rcpString = (String)Sl.elementAt(i);
    	        // Lower-casing makes "A@x" and "a@x" one recipient within this run, while the
    	        // original spelling is still used as the To address.
    	        String rcpTestString = rcpString.toLowerCase();
    	        
    	        if (!alreadySent.contains(rcpTestString)) {
        	        Request req = null;
        	        MailItem mi = new MailItem();
                    mi.subject = subject;
                    mi.to = rcpString;
    	            if (secWarn) {
    	                String secureMessageText = (String)ConfigInfo.getInstance().getHashtable(ConfigInfo.ORIG_EXTERNAL_CONFIG_STRINGS).get("sSecureMessage");
    	                if (secureMessageText == null) {
    	                   secureMessageText = (String)ConfigInfo.getInstance().getHashtable(ConfigInfo.ORIG_CONFIG_STRINGS).get("sSecureMessage");
    	                }
                        mi.body = CheckMail.parseRMCode(secureMessageText, String.valueOf(bs.mId));
    	            } else {
    	    	        // up is the profile of the head entry, so its plain-text and group
    	    	        // settings apply to every address taken from its e-mail field.
    	    	        if (up != null && up.mPlainText) {
                        	// TODO:  get this to render as plain-text
                       	    req = new Request();
                       	    req.mLongTerm.put("VALIDSESSION", "1");
                            RequestDefaults.applyDefaults(req);
                            prepareRequestUrls(bs, req);
                            // Plain-text users get only the text body; htmlContent stays null, so
                            // run sends it as text.
                            mi.body = bs.getTextForMessage(req);
    	    	        } else {
    	    		        req = new Request();
    	    		        req.mLongTerm.put("VALIDSESSION", "1");
    	    			    // Users without a profile or group render with the master group's
    	    			    // settings.
    	    			    if (up != null && BugManager.getGroup(up.mGroupName) != null) {
    	    				    req.mLongTerm.put("group", BugManager.getGroup(up.mGroupName));
    	    			    } else {
    	    				    req.mLongTerm.put("group", BugManager.getGroup(Group.MASTERGROUP));
    	    			    }
    	    			    if (up != null) {
    	    				    req.mLongTerm.put("userProfile", up);
    	    				    up.updatePreferenceStrings(req);
    	    			    } else {
    	    				    req.mLongTerm.remove("userProfile");
    	    			    }
    	    			    RequestDefaults.applyDefaults(req);
    	    		        renderBugDetail(bs, req);
    	    		        mi.body = bs.getTextForMessage(req);
    	    		        try {
    	    		            // The e-mail template is filled from the rendered request. If this
    	    		            // throws, the item keeps only the text body and goes out as plain
    	    		            // text.
    	    		            String emailTemplate = HttpHandler.loadTemplate("com.other.EmailTemplate");
    	    		            Hashtable lc = ConfigInfo.getInstance().getHashtable(ConfigInfo.STRINGS);
                                req.mCurrent.put("bs.mSubject", ModifyBug.escapeHTML(bs.mSubject));
    	    		            String output = HttpHandler.subst(emailTemplate, req, lc);
                                mi.contentType = "text/html";
                                mi.htmlContent = output;
    	    		        } catch (Exception e2) {
    	    		            ExceptionHandler.handleException(e2);
    	    		        }
    	    	        }
    	            }
                    // Queued, not sent: delivery happens later on the sender thread.
                    getInstance().enqueue(mi);
        	        alreadySent.addElement(rcpTestString);
        	        notifiedAddresses.put(rcpString, rcpString);
        	        if (req != null) {
        	            req.mLongTerm.remove("VALIDSESSION");
        	        }
    	        }
	        }
	        // The head name is recorded so that a later reference to the same user is skipped.
	        alreadySent.addElement(first);
	        return;
		}
	}
	
	/**
	 * Queues a ready-made item only when SMTP is configured, using the same test as run. Otherwise
	 * it returns false and does not keep the item.
	 */
	public static boolean queueMessage(MailItem mi) {
        String smtpserver = (String)BugTrack.defaultConfig().get("smtpserver");
        if (smtpserver == null || smtpserver.length() == 0 || smtpserver.indexOf("xyz") > 0) {
            return false;
        }
	    getInstance().enqueue(mi);
	    return true;
	}

}
