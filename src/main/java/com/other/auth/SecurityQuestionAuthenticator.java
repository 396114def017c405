package com.other.auth;

import com.other.Action;
import com.other.ContextManager;
import com.other.HttpHandler;
import com.other.Login;
import com.other.Request;
import com.other.ServerConstants;
import com.other.SessionTable;
import com.other.UserProfile;

import java.util.Properties;

public class SecurityQuestionAuthenticator implements Action 
  {
	@Override
	public void process(Request r)
	  {
		// Handle code entry
		UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
		if( ! "1".equals(r.getAttribute("authConfirm")) && r.getAttribute("authCode").length()>0 )
		  {
			if(testAuthCode(r))
			  {
			    // Set session variable to indicate authenticator success
			    Login.setInAllTracks(r.mLongTerm,"SecurityQuestionAuthValid", "1");
				Login.updateMfaOrigin(r, "SecurityQuestionAuthValid");
				r.mCurrent.put("page", ServerConstants.MAINPAGE);

				if( up != null && up.mLastRequest != null )
				  {
				    String origPage = up.mLastRequest.getAttribute("pageAfterSecurityQuestionAuth");
				    if( origPage !=null &&origPage.length()>0 && origPage.indexOf("Authenticator")<0)
				      {
				        // set original request so we don't again prompt for authenticator.
				        up.mLastRequest.mCurrent.put("page",up.mLastRequest.getAttribute("pageAfterSecurityQuestionAuth"));
				        
				        // Set flag to show we should redo the process chain.
				        r.mCurrent.put("redoProcessChain","1");
				      }
				  }
				return;
			  }
			else
			  {
				SessionTable.logout(r);
				r.mCurrent.put("page",HttpHandler.mDefault);
				r.mCurrent.put("ERROR","Incorrect answer given for authentication");
				return;
			  }
		  }
		
	  }

	public static boolean checkAhead( Request r )
	  {
		if(testAuthCode(r))
		  {
		    // Set session variable to indicate authenticator success
		    Login.setInAllTracks(r.mLongTerm,"SecurityQuestionAuthValid", "1");
			Login.updateMfaOrigin(r, "SecurityQuestionAuthValid");
		
			return true;
		  }
		return false;
	  }
	/** The answer as setup stores it: letters, digits and whitespace only, trimmed. */
	static String cleanAnswer( String answer )
    {
        return answer.replaceAll("[^a-zA-Z0-9\\s]","").trim();
    }
	public static boolean testAuthCode( Request r )
    {
        String codeIn = cleanAnswer(r.getSafeAttribute("authCode"));
        UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
        if( codeIn.equals(up.mSecurityAnswer))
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
        Properties props = ContextManager.getGlobalProperties(0);
        if( props.get("mandSecurityQuestionAuth")!=null)
            return true;
        
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		if( up == null )
		  {
			up = ContextManager.getBugManager(req).getUserProfile(req.getAttribute("login"));
		  }

		if(up != null && up.mSecurityQuestionEnabled )
          return true;
		
		return false;
    }
	
    
	public  static void setupSecurityQuestionAuth( Request r )
	{
	    UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
        if( up != null )
          {
            up.mLastRequest = r;
          }

	    // Save the page to return to after authentication
        r.mLongTerm.put("pageAfterSecurityQuestionAuth",r.getAttribute("page"));

	    // Redirect to this authentication entry
	    r.mCurrent.put("page", "com.other.auth.SecurityQuestionAuthenticator");
	    
	    if( up.mSecurityQuestion != null )
	        r.mCurrent.put("secQuestion",up.mSecurityQuestion);
	    
	    // If no security answer set up, shuffle user off to a page to set it up.
	    if( up.mSecurityAnswer==null || up.mSecurityAnswer.length()==0 )
	        r.mCurrent.put("page", "com.other.auth.SecurityQuestionAuthenticatorSetup");
	    
	} // end setupSecurityQuestionAuth()
  }
