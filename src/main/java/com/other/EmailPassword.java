/*
 * Resets a user's password and emails the new one. process tries each context whose global
 * properties allow emailing passwords, or every context when context 0 allows it for any. For each
 * one it sets CONTEXT on the request and calls checkTrack, and it stops at the first success.
 * checkTrack finds the user by login id, or by email address if that option is on, and confirms
 * mail can be sent. It then builds the recipients, has generateNewPassword set the new password in
 * every context the user belongs to, and mails it. Results and errors are passed back through
 * req.mCurrent keys such as page and errorMessage.
 */
package com.other;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class EmailPassword implements Action {
	
	/**
	 * Pool of characters that randomString draws from; each character is picked uniformly by
	 * index.
	 */
	static final String AB = "0123456789abcdefghijklmnopABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Shared by randomString and randomNum, so both draw from one SecureRandom.
	 */
	static Random rnd = new SecureRandom();
	
    /**
     * Builds len characters, each chosen independently from AB; len 8 gives an 8-character string
     * and len 0 an empty one.
     */
    String randomString( int len ) 
    {
       StringBuilder sb = new StringBuilder( len );
       for( int i = 0; i < len; i++ ) 
          sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
       return sb.toString();
    }

    /**
     * Appends len decimal digits, so randomNum(4) can yield "0371", with leading zeros kept.
     */
    public static String randomNum( int len ) 
    {
       StringBuilder sb = new StringBuilder( len );
       for( int i = 0; i < len; i++ ) 
          sb.append( rnd.nextInt(10) );
       return sb.toString();
    }
    
    
	public final class SessionIdentifierGenerator {
		private SecureRandom random = new SecureRandom();

		public String nextSessionId() {
			// 130 random bits printed in base 8 give at most 44 octal digits, and fewer when the
			// top bits are zero.
			return new BigInteger(130, random).toString(8);
		}
	}
	
	/**
	 * The length is drawn from lo..hi inclusive through rand, and each byte is a letter code from
	 * 'a' to 'z'.
	 */
	public static String randomstring(int lo, int hi){
	  int n = rand(lo,hi);   
	  byte b[] = new byte[n];
	  for(int i = 0; i< n; i++){
		  b[i] = (byte)rand('a', 'z');
	  }
	  
	  // The String(byte[], int hibyte) constructor with hibyte 0 maps each byte to the char of the
	  // same value.
	  return new String(b,0);
	}
	private static int rand(int lo, int hi){
		  Random rn = new Random();
		  
		  // n is the count of values in lo..hi. The remainder of nextInt by n lies in -(n-1)..n-1,
		  // and negating negatives folds it into 0..n-1. For example, lo 3, hi 5 and nextInt -7
		  // give n 3 and remainder -1, which folds to 1, for a result of 4.
		  int n = hi - lo + 1;
		  int i = rn.nextInt() % n;
		  if(i< 0){
			  i = -i;
		  }
		   	  return lo + i;
	}
		
	/**
	 * The same password is set in each context from getContextsForUser. A failure in one context
	 * is reported and the loop goes on with the rest.
	 */
	public String generateNewPassword(Request req, UserProfile up){
		String newPassword = randomString(8);
		Vector contextList = ContextManager.getInstance().getContextsForUser(up.mLoginId);
		for (int c = 0; c < contextList.size(); c++) {
			Integer contextId = (Integer) contextList.elementAt(c);
			try {
				ChangePasswordResult.updateUserPassword(req, contextId, up.mLoginId, newPassword);
			} catch (Exception e) {
				ExceptionHandler.addMessage("Context: "+up.mContextId);
				ExceptionHandler.handleException(e);
			}
		}
		
		return newPassword;
	}
	
	public void process(Request req) {
		
		// Nothing happens unless a loginId was submitted.
		if(req.mCurrent.get("loginId") != null){
			Properties props0 = ContextManager.getGlobalProperties(0);
			Enumeration e = ContextManager.getInstance().getContextList();
			while (e.hasMoreElements()) {
				Integer contextId = (Integer) e.nextElement();
				Properties props = ContextManager.getGlobalProperties(contextId);
				if ((props.get("emailPassword") != null ||
					 props0.get("emailPasswordAnyTrack") != null)) {
					// checkTrack reads the current context from this key, so it is set before each
					// call.
					req.mCurrent.put("CONTEXT", ""+contextId);
					//This method checks to see if this login matches a user in the specified context.  If so, the
					//method will do the email and return true.  The process if will end when the email is done.
					if (checkTrack(req)) {
						return;
					}
				}
			}
			// Keeps any more specific error checkTrack already stored, such as multiple matches or
			// no mail server.
			if (req.mCurrent.get("errorMessage") == null) {
				req.mCurrent.put("page", "com.other.error");
				req.mCurrent.put("errorMessage", "<SUB sEmailPasswordError>");
			}
		}
	}
	
	/**
	 * This method checks to see if this login matches a user in the specified context.  If so, the
	 * method will do the email and return true.  The process if will end when the email is done.
	 */
	public boolean checkTrack(Request req) {
		String loginId = (String) req.mCurrent.get("loginId");
		boolean checkEmailAddress = ContextManager.getGlobalProperties(0).get("emailPasswordCheckEmailAddress") != null;
		if (loginId != null && loginId.length() > 0) {
			BugManager bm = ContextManager.getBugManager(req);
			UserProfile up = bm.getUserProfile(loginId);
			if (up == null) {
				// When the login id is not a known user, it is tried as an email address. This
				// needs the context 0 option, at least 5 characters, and an '@' after the first
				// character.
				if (checkEmailAddress && loginId.length() >= 5 && loginId.indexOf('@') > 0) {
					String checkEmail = loginId.toLowerCase().trim();
					Vector foundUpsMatchingEmail = new Vector();
					String upsList = "";
					Enumeration notified = bm.getUserProfileList().elements();
					while (notified.hasMoreElements()) {
						UserProfile checkUp = (UserProfile) notified.nextElement();
						String email = checkUp.es1.recipient == null ? "" : checkUp.es1.recipient.toLowerCase();
						if (email.indexOf(checkEmail) != -1) {
							StringTokenizer st = new StringTokenizer(email, ";, ");
							while (st.hasMoreTokens()) {
								email = st.nextToken();
								if (email.trim().toLowerCase().equals(checkEmail)) {
									//email found.
									up = checkUp;
									foundUpsMatchingEmail.add(checkUp);
									upsList += (up.mLoginId + "<br>");
									// Stops scanning this profile's tokens, so each profile is
									// added at most once.
									break;
								}
							}
						}
					}
					// Exactly one match falls through with up set to that profile.
					if (foundUpsMatchingEmail.size() > 1) {
						//found multiple user ids with that email address.
						req.mCurrent.put("page", "com.other.error");
						req.mCurrent.put("errorMessage", "There were multiple user IDs found that were associated with that email address: <br><br>"+upsList+"<br> Please enter your user ID to reset your password.");
						return false;
					} else if (foundUpsMatchingEmail.size() == 0) {
						return false;
					}
				} else {
					return false;
				}
			}
			// This is checked before any password change, so the old password stays if mail cannot
			// be sent.
			boolean emailPasswordFailed = !MailManager.canSendEmail(up.mContextId);
			if (emailPasswordFailed) {
				req.mCurrent.put("page", "com.other.error");
				req.mCurrent.put("errorMessage", "<SUB sEmailServerNotSetUp>  ");
				return false;
			}
			{
				String list = new String();
				// Joins the non-blank es1 and es2 recipients with a comma for getRecipientList to
				// resolve.
				if (up.es1.recipient != null && up.es1.recipient.trim().length() > 0) {
					list += up.es1.recipient;
				}
				if (up.es2.recipient != null && up.es2.recipient.trim().length() > 0) {
					if (list.length() > 0) {
						list += ",";
					}
					list += up.es2.recipient;
				}
				
				Vector recipientVector = SystemMessage.getRecipientList(req, list);
				if (recipientVector.size() > 0) {
					// the password is changed only when there is an address to send the new one to
					String newPassword = generateNewPassword(req, up);
					String recipientList = new String();
					Enumeration recips = recipientVector.elements();
					while (recips.hasMoreElements()) {
						if (recipientList.length() > 0) {
							recipientList += ",";
						}
						recipientList += (String) recips.nextElement();
					}
					// These values are stored on the request before the mails are built from it.
					req.mCurrent.put("passwordChangedFor", loginId);
					req.mCurrent.put("passwordChangedTo", newPassword);
					req.mCurrent.put("passwordSentTo", recipientList);
					recips = recipientVector.elements();
					while (recips.hasMoreElements()) {
						// Each recipient gets a separate message with the same subject and
						// plain-text body.
						MailMessage mm = new MailMessage(ContextManager.getContextId(req));
						mm.mSubject = HttpHandler.subst("<SUB sEmailPasswordSubject>", req, null);
						mm.mTo = (String) recips.nextElement();
						mm.mContentType = "text/plain";
						mm.mContent = CheckMail.strip(HttpHandler.subst("<SUB sEmailPasswordChanged>", req, null));
						MailManager.sendMail(mm);
					}
				} else {
					req.mCurrent.put("page", "com.other.error");
					req.mCurrent.put("errorMessage", "No valid email set up for this user.");
					return false;
				}
			}
			// On success the user lands on the default page, set up as a login page with a notice.
			req.mCurrent.put("page", HttpHandler.getInstance().mDefault);
			Login.setUpLoginPage(req);
			req.mCurrent.put("ERROR", "New Password Being Sent By Email");
			return true;
		}
		return false;
	}
}
