/*
 * Resets a user's password and emails the new one. process checks that the emailPassword global
 * property is set, that a loginId was given, that a profile exists for it, that mail can be sent
 * for the profile's context, and that the profile's recipients yield at least one valid address.
 * Each failed check sets the error page and message and stops. Only after all checks pass does
 * generateNewPassword write a fresh 8-character password to every context of the user, and one
 * plain-text message is then mailed to each recipient.
 */
package com.other;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

public class EmailPassword implements Action
{
	static final String AB = "0123456789abcdefghijklmnopABCDEFGHIJKLMNOPQRSTUVWXYZ";
	static Random rnd = new SecureRandom();
	
	/**
	 * Each of the len characters is drawn independently with rnd.nextInt(AB.length()), so every
	 * character of AB is equally likely; len 0 gives an empty string.
	 */
	String randomString( int len ) 
	{
	   StringBuilder sb = new StringBuilder( len );
	   for( int i = 0; i < len; i++ ) 
	      sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
	   return sb.toString();
	}
	
	/**
	 * Uses the SecureRandom class to generate session IDs.
	 */
	public final class SessionIdentifierGenerator 
	{
	  private SecureRandom random = new SecureRandom();
	
	  public String nextSessionId()
	  {
	    // A non-negative random integer of up to 130 bits written in base 8, so at most 44 octal
	    // digits.
	    return new BigInteger(130, random).toString(8);
	  }
	}
	
	/**
	 * The length is chosen by rand within lo..hi, and each letter within 'a'..'z'; new String(b,
	 * 0) uses 0 as the high byte, so each byte becomes the character of the same code.
	 */
	public static String randomstring(int lo, int hi) {
		int n = rand(lo, hi);
		byte b[] = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) rand('a', 'z');
		return new String(b, 0);
	}
	
	/**
	 * Maps nextInt into lo..hi inclusive: for 'a'..'z', n is 26, the remainder in -25..25 is made
	 * non-negative, and the result is 'a' plus 0..25.
	 */
	private static int rand(int lo, int hi) {
		java.util.Random rn = new java.util.Random();
		int n = hi - lo + 1;
		int i = rn.nextInt() % n;
		if (i < 0)
			i = -i;
		return lo + i;
	}
	
	public String generateNewPassword(Request req, UserProfile up)
	{
		String newPassword = randomString( 8 );
		
		// Every context the user belongs to gets the same password; an exception in one context is
		// reported and the loop goes on with the rest.
		Vector contextList = ContextManager.getInstance().getContextsForUser(up.mLoginId);
		for(int c = 0; c<contextList.size(); c++){
			Integer contextId = (Integer)contextList.elementAt(c);
			try{
				ChangePasswordResult.updateUserPassword(req, contextId, up.mLoginId, newPassword);
			}catch(Exception e){
				ExceptionHandler.addMessage("Context: " + up.mContextId);
				ExceptionHandler.handleException(e);
			}
		}
		return newPassword;
	}
	
	public void process(Request req)
	{
		Properties props = ContextManager.getGlobalProperties(req);
		if (props.get("emailPassword") == null)
		{
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB page> : This Feature is not turned on!  ");
			 return;
		}
		String loginId = (String)req.mCurrent.get("loginId");
		if (loginId == null || loginId.length() <= 0) return;
		
		BugManager bm = ContextManager.getBugManager(req);
		UserProfile up = bm.getUserProfile(loginId);
		if (up == null)
		{
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sEmailUserDNE> : " + loginId);
			return;
		}
		else
		{
			
			boolean noMail = !MailManager.canSendEmail(up.mContextId);
			if (noMail == true)
			{
				req.mCurrent.put("page", "com.other.error");
				req.mCurrent.put("errorMessage", "<SUB sEmailServerNotSetUp>  ");
				return;
			}
			
			// Joins the two configured recipients with a comma, skipping any that are null or
			// blank.
			String list = new String();
			if (up.es1.recipient != null && up.es1.recipient.trim().length() > 0)
			{
				list += up.es1.recipient;
			}
			if (up.es2.recipient != null && up.es2.recipient.trim().length() > 0)
			{
				if (list.length() > 0)  list += ",";
				list += up.es2.recipient;
			}
			Vector recipientVector = SystemMessage.getRecipientList(req, list);
			if (recipientVector.size() == 0)
			{
				req.mCurrent.put("page", "com.other.error");
				req.mCurrent.put("errorMessage", "No valid email set up for this user.");
				return;
			}
			// the password is changed only when there is an address to send the new one to
			String newPassword = generateNewPassword(req, up);
			String recipientList = new String();
			for(Enumeration recips = recipientVector.elements(); recips.hasMoreElements();)
			{
				if (recipientList.length() > 0)  recipientList += ",";
				recipientList += (String)recips.nextElement();
			}
			// These are stored before the mail loop, which builds the subject and body from req
			// through HttpHandler.subst.
			req.mCurrent.put("passwordChangedFor", loginId);
			req.mCurrent.put("passwordChangedTo", newPassword);
			req.mCurrent.put("passwordSentTo", recipientList);
			for(Enumeration recips = recipientVector.elements(); recips.hasMoreElements();)
			{
				// Sends one message per recipient, each tagged with the request's context id.
				MailMessage mm = new MailMessage(ContextManager.getContextId(req));
				mm.mSubject = HttpHandler.subst("<SUB sEmailPasswordSubject>", req, null);
				mm.mTo = (String)recips.nextElement();
				mm.mContentType = "text/plain";
				mm.mContent = CheckMail.strip(HttpHandler.subst("<SUB sEmailPasswordChanged>", req, null));
				MailManager.sendMail(mm);
			}
			// On success the default page is shown and the login page is prepared, with a notice
			// in ERROR.
			req.mCurrent.put("page", HttpHandler.getInstance().mDefault);
			Login.setUpLoginPage(req);
			req.mCurrent.put("ERROR", "New Password Being Sent By Email");
		}
	}
}
