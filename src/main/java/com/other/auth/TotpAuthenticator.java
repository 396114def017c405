/*
 * Checks logins with time-based one-time passwords built from a per-user Base32 secret. process
 * dispatches on request attributes in a fixed order: authConfirm stores a secret, authClear
 * removes it, authSetup generates one and writes its QR image, testSecret checks a code without
 * logging in, and authCode performs the login check. setupTotpAuth saves the request and its page,
 * then routes the user to code entry, or to setup when the user has no secret. testAuthCode
 * compares the submitted code with getTOTPCode, and a successful check sets TotpAuthValid.
 */
package com.other.auth;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.other.Action;
import com.other.BugManager;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Login;
import com.other.Request;
import com.other.ServerConstants;
import com.other.SessionTable;
import com.other.UserProfile;
import com.other.Util;
import de.taimos.totp.TOTP;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Properties;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;

public class TotpAuthenticator implements Action 
  {
   // Base32 Encode (see:  RFC3548).
   // [A-Z][2-7]
   private static final byte[] base32Chars = new byte[] {
       0x41,0x42,0x43,0x44,0x45,0x46,0x47,0x48, /*ABCDEFGH*/
       0x49,0x4a,0x4b,0x4c,0x4d,0x4e,0x4f,0x50, /*IJKLMNOP*/
       0x51,0x52,0x53,0x54,0x55,0x56,0x57,0x58, /*QRSTUVWX*/
       0x59,0x5a,0x32,0x33,0x34,0x35,0x36,0x37/*YZ234567*/,

     };
	
    /**
     * Picks each of the 32 characters on its own from base32Chars using SecureRandom; the result
     * is the secret that getTOTPCode later Base32-decodes.
     */
    public String randomSecret()
      {
        SecureRandom random = new SecureRandom();
    	String ret = "";
        for(int i=0; i<32; i++ )
          {
            ret+=((char)base32Chars[random.nextInt(base32Chars.length)]);
          }
        return ret;
      }
	@Override
	public void process(Request r)
	  {
		UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
		// authConfirm stores the secret sent by the client as the user's TOTP secret and answers
		// with JSON in RAW instead of rendering a page.
		if( "1".equals(r.getAttribute("authConfirm")) )
		  {
			// An existing secret can be replaced only when the check is off for this user or the
			// session has already passed TOTP, so a password-only session cannot swap it.
			if(up.mTotpAuthSecret !=null && up.mTotpAuthSecret.length() > 0 && enabled(r)  && r.mLongTerm.get("TotpAuthValid")==null)
			  {
			    r.mCurrent.put("RAW","{ \"result\": \"Error\", \"message\": \"For security reasons, you must clear your TOTP code before it can be reset, once it is enabled.\" }");
			    return;
			  }
            String secret = r.getAttribute("authSecret");
			up.updateTotpAuthSecret(up.mLoginId,secret);
            r.mCurrent.put("RAW","{ \"result\": \"OK\" }");
		    return;
		  }
		if( "1".equals(r.getAttribute("authClear")) )
		  {
			if(up.mTotpAuthSecret !=null && up.mTotpAuthSecret.length() > 0 && enabled(r)  && r.mLongTerm.get("TotpAuthValid")==null)
			  {
			    r.mCurrent.put("RAW","{ \"result\": \"Error\", \"message\": \"For security reasons, you must pass TOTP authentication before your TOTP code can be cleared, once it is enabled.\" }");
			    return;
			  }
			// Clears the stored secret by passing null, under the same guard as a replacement.
			up.updateTotpAuthSecret(up.mLoginId, null);
		    r.mCurrent.put("RAW","{ \"result\": \"OK\" }");
		    return;
		  }
		// authSetup only generates and returns a secret and does not store it; storing happens
		// through the authConfirm branch.
		if( "1".equals(r.getAttribute("authSetup")) )
		  {
		    String secretKey = randomSecret();
		    String email = up.mLoginId;
		    String companyName = "Tracker";
		    String urlprefix = HttpHandler.subst("<SUB sURLPREFIX>",null,null);
		    if( urlprefix.length() > 0 )
		      {
		    	urlprefix = Util.replaceString(urlprefix,"https://","");
		    	urlprefix = Util.replaceString(urlprefix,"http://","");
		        int dot = urlprefix.indexOf(".");
		        if( dot>0 )
		          {
		        	urlprefix = urlprefix.substring(0,dot);
		          }
		    	companyName += (" " + urlprefix);
		      }
		    else
		      {
		        InetAddress address = null;
		        Properties props = ContextManager.getGlobalProperties(0);
                String ipOverride = (String)props.get("BugTrack.ip");
                boolean override =ipOverride !=null && ipOverride.length() > 0; 
		        try
                  {
                    if (!override)
                        address = InetAddress.getLocalHost();
                    else
                    {
                        address = InetAddress.getByName(ipOverride);
                    }
                  }
                catch (UnknownHostException e)
                  {
                    // Just use "Tracker"
                  }
		        if( address!=null )
		          {
		            companyName +=  (  " " + address.getHostAddress() );
		          }
		      }
		    String barCodeUrl = getTotpAuthenticatorBarCode(secretKey,email,companyName);
		    // The QR image goes to a fixed file name relative to the working directory. Any error
		    // is only passed to ExceptionHandler, and the secret is returned anyway.
		    String tempQRFileName = "tempQRCode.png";
		    try
			  {
				createQRCode(barCodeUrl, tempQRFileName, 400, 400);
			  } catch (Exception ex)
			  {
			    ExceptionHandler.handleException(ex);
			  }

		    // The JSON reply carries the raw secret alongside the QR file.
		    String response = "{ \"result\": \"OK\", \"secret\": \"" + secretKey + "\" }";
		    r.mCurrent.put("RAW",response);
		  }
		else
		  if( r.getAttribute("testSecret").length()>0 )
		    {
			  // Check authCode  Normally used to test new QR code by scanning it and testing.
			  if(testAuthCode(r))
			    {
				  // This test branch only shows a message on an empty page; it sets no session
				  // flag and does not log out on a wrong code.
				  r.mCurrent.put("page","com.other.empty");
		          r.mCurrent.put("Message","Correct code given for authentication");
			    }
			  else
			    {
			      r.mCurrent.put("page","com.other.empty");
			      r.mCurrent.put("Message","Incorrect or old code given for authentication");
			    }
			  return;
		    }
		  else
		    if(  r.getAttribute("authCode").length()>0 )
		      {
			    // On success, the request saved by setupTotpAuth is pointed back at its original
			    // page and redoProcessChain is set, unless that page names an Authenticator. On
			    // failure, the session is logged out.
			    if(testAuthCode(r))
			      {
			        // Set session variable to indicate authenticator success
			        Login.setInAllTracks(r.mLongTerm,"TotpAuthValid", "1");
			        Login.updateMfaOrigin(r,"TotpAuthValid");
			    
				    r.mCurrent.put("page", ServerConstants.MAINPAGE);

					if( up != null && up.mLastRequest != null )
				      {
				        String origPage = up.mLastRequest.getAttribute("pageAfterTotpAuth");
				        if( origPage !=null &&origPage.length()>0 && origPage.indexOf("Authenticator")<0)
				          {
				            // set original request so we don't again prompt for authenticator.
				            up.mLastRequest.mCurrent.put("page",up.mLastRequest.getAttribute("pageAfterTotpAuth"));
				        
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
				    r.mCurrent.put("ERROR","Incorrect code given for TOTP authentication");
				    return;
			      }
		      }
		
	  }

	/**
	 * Performs the same check and flags as the authCode branch of process, but does no routing;
	 * when debugTOTP is present it also prints that the flag was set.
	 */
	public static boolean checkAhead( Request r )
	  {
		if(testAuthCode(r))
		  {
		    // Set session variable to indicate authenticator success
		    Login.setInAllTracks(r.mLongTerm,"TotpAuthValid", "1");
			Login.updateMfaOrigin(r,"TotpAuthValid");
			Properties props = ContextManager.getGlobalProperties(0);
            if( props.get("debugTOTP")!=null )
              System.out.println("set TotpAuthValid ***");
			return true;
		  }
		return false;
	  }
	public static boolean testAuthCode( Request r )
    {
		// Uses the session profile, or loads one by login when the session has none. Only the
		// single value getTOTPCode gives at call time matches, so a code from an earlier time step
		// fails.
		String login = r.getAttribute("login");
		String codeIn = r.getAttribute("authCode");
		BugManager bm = ContextManager.getBugManager(r);
		UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");
		if( up == null )
		  {
			up = bm.getUserProfile(login);
		  }
		if(  up.mTotpAuthSecret!=null && codeIn.equals(getTOTPCode(up.mTotpAuthSecret)))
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
        // The mere presence of mandTotpAuth, whatever its value, forces the check for every user;
        // otherwise the profile's mTotpAuthEnabled flag decides.
        Properties props = ContextManager.getGlobalProperties(0);
        if( props.get("mandTotpAuth")!=null)
            return true;
        
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		if( up == null )
		  {
			up = ContextManager.getBugManager(req).getUserProfile(req.getAttribute("login"));
		  }

		if(up != null && up.mTotpAuthEnabled )
          return true;
		
		return false;
    }
	
    
	public  static void setupTotpAuth( Request req )
	{
	    UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        if( up != null )
          {
            up.mLastRequest = req;
          }

	    // Save the page to return to after authentication
        req.mLongTerm.put("pageAfterTotpAuth",req.getAttribute("page"));

	    // set default page to enter TOTP code.
        req.mCurrent.put("page", "com.other.auth.TotpAuthenticator");
        
	    // Test lack of secret
        if( up != null )
          {
            // If no Secret code set up, shuffle user off to a page to set it up.
            if( up.mTotpAuthSecret==null || up.mTotpAuthSecret.length()==0 )
              {
                // A user without a secret is sent to setup with the mandatory setup text and the
                // login header.
                req.mCurrent.put("page", "com.other.auth.TotpAuthenticatorSetup");
                req.mCurrent.put("totpSetupText","<SUB mandatoryTotpAuthenticationSetup>");
                req.mCurrent.put("TotpHeader","<SUB LOGINHEADER>");
              }
            // totpDebug loads the profile again from the login held in the long-term map instead
            // of using up.
            totpDebug(req);
          }
	} // end setupTotpAuth()

	public static String totpDebug( Request req )
	{
		String login = (String)req.mLongTerm.get("login");
		BugManager bm = ContextManager.getBugManager(req);
		UserProfile up = bm.getUserProfile(login);
		String debugTotpCode = "";
        Properties props = ContextManager.getGlobalProperties(0);
        // Only when debugTOTP is present is the current code computed, printed and exposed as
        // debugTotpCode; otherwise an empty string is returned.
        if( up!=null && props.get("debugTOTP")!=null )
        {
            debugTotpCode = getTOTPCode( up.mTotpAuthSecret );
            System.out.println( "getTOTPCode: " + debugTotpCode );
            req.mCurrent.put("debugTotpCode",debugTotpCode);
        }
        return debugTotpCode;
	}
	/**
	 * TOTP.getOTP takes its key as hex, so the Base32 secret is decoded to bytes and hex-encoded
	 * first. Each 8 Base32 characters give 5 bytes, so a 32-character secret from randomSecret
	 * becomes 20 bytes, or 40 hex digits.
	 */
	public static String getTOTPCode(String secretKey)
	  {
        Base32 base32 = new Base32();
        byte[] bytes = base32.decode(secretKey);
        String hexKey = Hex.encodeHexString(bytes);
        return TOTP.getOTP(hexKey);
	  }
	
    public static String getTotpAuthenticatorBarCode(String secretKey, String account, String issuer){
        try {
          return "otpauth://totp/"
              + URLEncoder.encode(issuer + ":" + account, "UTF-8").replace("+", "%20")
              + "?secret=" + URLEncoder.encode(secretKey, "UTF-8").replace("+", "%20")
              + "&issuer=" + URLEncoder.encode(issuer, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
          // Java requires every runtime to support UTF-8, so this branch is not expected to run.
          throw new IllegalStateException(e);
        }
      }
	
    /**
     * The parameters arrive as height then width but are passed to encode as width then height.
     * The matrix is written as PNG, and try-with-resources closes the stream even if writing
     * fails.
     */
    public static void createQRCode(String barCodeData, String filePath, int height, int width)
        throws WriterException, IOException {

      BitMatrix matrix = new MultiFormatWriter().encode(barCodeData,
          BarcodeFormat.QR_CODE, width, height);
      try (FileOutputStream out = new FileOutputStream(filePath)) {
        MatrixToImageWriter.writeToStream(matrix, "png", out);
      }
    }
    
    
	/**
	 * Prints the otpauth URI built from the three literal values below, without writing a QR
	 * image.
	 */
	public static void main(String[] args)
	  {
		    String secretKey = "YOUR_BASE32_SECRET";
	        String email =  "test@mail.example";
	        String companyName = "My Awesome Company";
	        String barCodeUrl = getTotpAuthenticatorBarCode(secretKey, email, companyName);
	        System.out.println(barCodeUrl);
	  }
  }
