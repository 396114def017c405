/*
 * Saves a user's security question and answer from a submitted form, then sends the request back
 * to the security-question entry page. An empty field clears its value; too-short input keeps the
 * old value and adds an error message.
 */
package com.other.auth;

import com.other.Action;
import com.other.BugManager;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Request;
import com.other.UserProfile;
import com.other.Util;

public class SecurityQuestionAuthenticatorSetup implements Action 
  {
	@Override
	public void process( Request r )
	  {
		BugManager bm = ContextManager.getBugManager(r);
		UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");

		// Runs only when the save flag has at least two characters.
		if (r.getAttribute("saveSecurityQuestionAuth").length() > 1)
          {
            if (r.getAttribute("securityQuestion").length() > 0 )
              {
                String ques = r.getSafeAttributeNoQuotes("securityQuestion");
                if( ques.length()>5 )
                  up.mSecurityQuestion = ques;
                else
                  Util.addErrorMessage(r, "Security Question Unchanged:  Not long enough");
              }
            else
              up.mSecurityQuestion = null;

            if (r.getAttribute("securityAnswer").length() > 0 )
              {
                // Keep only letters, digits and whitespace in the answer
                String answ = SecurityQuestionAuthenticator.cleanAnswer(r.getSafeAttribute("securityAnswer"));
                // Cleaning matches what testAuthCode applies at login, so "Blue Dog!" is stored as
                // "Blue Dog" (8 characters, accepted).
                if( answ.length()>5 )
                  up.mSecurityAnswer = answ;
                else
                  Util.addErrorMessage(r, "Security Answer Unchanged:  Not long enough");
              }
            else
              up.mSecurityAnswer = null;

            try
            {
                // Storage failures go to the handler, and the page change below still happens.
                bm.storeUser(up);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }

            // Returns to the entry page, which shows the saved question.
            r.mCurrent.put("page","com.other.auth.SecurityQuestionAuthenticator" );  
            if( up.mSecurityQuestion != null )
              r.mCurrent.put("secQuestion",up.mSecurityQuestion);
          }
	  }
  }
