package com.other.auth;

import com.other.Action;
import com.other.ContextManager;
import com.other.Request;
import com.other.UserProfile;

import java.util.Properties;

public class TotpAuthenticatorSetup implements Action
  {
	@Override
	public void process(Request r)
	  {
		UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
		// Sets the setup text and, when manageable, the server and user status for the setup page.
	    if(  r.mLongTerm.get("TotpAuthValid")==null && TotpAuthenticator.enabled(r) )  // Actually Mandatory.
          {
	        // Setup is forced when TOTP is enabled and this session has no TotpAuthValid entry
	        // yet.
	        r.mCurrent.put("totpSetupText","<SUB mandatoryTotpAuthenticationSetup>");
	      }
	    else
	      {
	        // Not really mandatory, but manageable.
	        r.mCurrent.put("totpSetupText","<SUB editProfileTotpAuthenticationSetup>");
	        // Server Status
	        r.mCurrent.put("totpAuthServerStatus","Disabled");
	        
	        Properties props = ContextManager.getGlobalProperties(0);
            // Any value under this key counts as enabled, whatever its text.
            if( props.get("totpAuthenticationEnabled")!=null)
              r.mCurrent.put("totpAuthServerStatus","Enabled");
            
            // User status
	        r.mCurrent.put("totpAuthSecretStatus","Unset");
	        r.mCurrent.put("totpButtonText","Generate QR Code");
	        // A stored secret switches the status to Set and the button to resetting.
	        if(up.mTotpAuthSecret != null)
	          {
	            r.mCurrent.put("totpAuthSecretStatus","Set");
	            r.mCurrent.put("totpButtonText","Reset QR Code");
	          }
	      } 
	  }
  }
