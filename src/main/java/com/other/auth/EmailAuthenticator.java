/*
 * Verifies a login with a code sent by email. setupEmailAuth saves the current request on the user
 * profile, stores the requested page and redirects to this action. It then creates a code with
 * EmailPassword.randomNum(6), stores it in the long-term session map under emailAuthLastSent and
 * mails it to each resolved recipient. On a later request, process and checkAhead compare the
 * submitted authCode with that stored code and set EmailAuthValid on a match. setupEmailAuth must
 * run first, because no code exists to match until it does.
 */
package com.other.auth;

import com.other.Action;
import com.other.ContextManager;
import com.other.EmailPassword;
import com.other.HttpHandler;
import com.other.Login;
import com.other.MailManager;
import com.other.MailMessage;
import com.other.Request;
import com.other.ServerConstants;
import com.other.SessionTable;
import com.other.SystemMessage;
import com.other.UserProfile;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class EmailAuthenticator implements Action 
  {
	@Override
	public void process(Request r)
	  {
		// Handle code entry
		UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
		// Only code submissions are handled; a request with authConfirm set to "1" or with an
		// empty authCode falls through and leaves the page unchanged.
		if( ! "1".equals(r.getAttribute("authConfirm")) && r.getAttribute("authCode").length()>0 )
		  {
			if(testAuthCode(r))
			  {
			    // Set session variable to indicate authenticator success
			    Login.setInAllTracks(r.mLongTerm,"EmailAuthValid", "1");
				Login.updateMfaOrigin(r, "EmailAuthValid");
				r.mCurrent.put("page", ServerConstants.MAINPAGE);

				// If setupEmailAuth saved the earlier request, that request is pointed back at the
				// page first asked for and redoProcessChain is set so it is processed again. A
				// saved page naming an Authenticator is skipped so the user is not routed back
				// into authentication.
				if( up != null && up.mLastRequest != null )
				  {
				    String origPage = up.mLastRequest.getAttribute("pageAfterEmailAuth");
				    if( origPage !=null &&origPage.length()>0 && origPage.indexOf("Authenticator")<0)
				      {
				        // set original request so we don't again prompt for authenticator.
				        up.mLastRequest.mCurrent.put("page",up.mLastRequest.getAttribute("pageAfterEmailAuth"));
				        
				        // Set flag to show we should redo the process chain.
				        r.mCurrent.put("redoProcessChain","1");
				      }
				  }
				return;
			  }
			else
			  {
				// A wrong code ends the whole session, so the user must log in again rather than
				// retry.
				SessionTable.logout(r);
				r.mCurrent.put("page",HttpHandler.mDefault);
				r.mCurrent.put("ERROR","Incorrect code given for email authentication");
				return;
			  }
		  }
		
	  }

	/**
	 * Runs the same match and sets the same success flags as process, but leaves page routing to
	 * the caller.
	 */
	public static boolean checkAhead( Request r )
	  {
		if(testAuthCode(r))
		  {
		    // Set session variable to indicate authenticator success
		    Login.setInAllTracks(r.mLongTerm,"EmailAuthValid", "1");
			Login.updateMfaOrigin(r, "EmailAuthValid");
		
			return true;
		  }
		return false;
	  }
	public static boolean testAuthCode( Request r )
    {
        String codeIn = r.getAttribute("authCode");
        // Exact string match against the last code sent; each setupEmailAuth call replaces it, so
        // an older code stops matching.
        if( codeIn.equals(r.mLongTerm.get("emailAuthLastSent")))
          return true;
        return false;
    }

	/*****************************************************************************
	 *  Test if Authenticator enabled for user.
	 *  @param req Request session long term object holding userProfile object.
	 *  @return true if authenticator enabled.
	 *****************************************************************************
	 */
	public static boolean enabled( Request req )
    {
        // The mere presence of mandEmailAuth, whatever its value, turns the check on for every
        // user; otherwise the profile flag decides, loading the profile by login when the session
        // has none yet.
        Properties props = ContextManager.getGlobalProperties(0);
        if( props.get("mandEmailAuth")!=null)
            return true;
        
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		if( up == null )
		  {
			up = ContextManager.getBugManager(req).getUserProfile(req.getAttribute("login"));
		  }

		if(up != null && up.mEmailAuthEnabled )
          return true;
		
		return false;
    }
	
    
	public  static void setupEmailAuth( Request r )
	{
	    UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
        if( up != null )
          {
            up.mLastRequest = r;
          }

	    // Save the page to return to after authentication
        r.mLongTerm.put("pageAfterEmailAuth",r.getAttribute("page"));

	    // Redirect to this authentication entry
	    r.mCurrent.put("page", "com.other.auth.EmailAuthenticator");

	    r.getAttribute("login");
	    String code = EmailPassword.randomNum(6);
	    String list = new String();
	    // The two profile recipients are joined with a comma, for example "a" and "b" give "a,b";
	    // a blank entry is skipped so no empty element appears.
	    if (up.es1.recipient != null && up.es1.recipient.trim().length() > 0)
	      list = list + up.es1.recipient;
	    if (up.es2.recipient != null && up.es2.recipient.trim().length() > 0)
	      {
            if (list.length() > 0)
              list = list + ",";
            list = list + up.es2.recipient;
	      }  
	    Vector recipientVector = SystemMessage.getRecipientList(r, list);
	    // The code is stored before the recipient and server checks, so those failures only set
	    // errorMessage and do not stop it being kept.
	    r.mLongTerm.put("emailAuthLastSent",code);

	    if( recipientVector.size() == 0 )
          r.mCurrent.put("errorMessage","<SUB sNoValidEmail>");

	    Properties props = ContextManager.getGlobalProperties(0);
	    if( props.get("smtpserver")==null || props.get("smtpserver").toString().length() == 0)
          r.mCurrent.put("errorMessage","No email server set!");

	    String emailsForAuth = new String();
	    HttpHandler.setBuiltInVariables(r);
	    Enumeration recips = recipientVector.elements();
	    recips = recipientVector.elements();
	    while(recips.hasMoreElements())
	    {
	        MailMessage mm = new MailMessage(ContextManager.getContextId(r));
            mm.mSubject = HttpHandler.subst("<SUB sEmailAuthenticationSubject>", r, null);
            mm.mTo = (String)recips.nextElement();
            mm.mContentType = "text/html";
            mm.mMessageText = HttpHandler.subst("<SUB sEmailAuthenticationBody>\"" + code + "\"" , r, null);
            mm.mContent = mm.mMessageText;
            MailManager.sendMail(mm);

            if (emailsForAuth.length() > 0)
              emailsForAuth = emailsForAuth + ';';
            
            // Mask each address, keeping the first three characters of the name and of the domain
            int i, x;
            for (x = i = 0; i < mm.mTo.length(); i++, x++)
              {
                char c = mm.mTo.charAt(i);
                if (c == '@')
                  x = 0;
                if (x <= 2)
                  emailsForAuth = emailsForAuth + c;
                else
                  emailsForAuth = emailsForAuth + 'x';
              }
	    }

	    System.out.println("Email auth code sent to " + emailsForAuth);

	    // The masked addresses are joined with ';' so the entry page can show where the code went
	    // without showing full addresses.
	    r.mCurrent.put("emailsForAuth", emailsForAuth);
	} // end setupEmailAuth()
  }
