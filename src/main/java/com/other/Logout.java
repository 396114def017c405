/*
 * Ends a user session by clearing the profile's last request, preparing the login page, logging
 * the logout and removing the session and cached menu entries. It also expires the login cookie
 * and, when an alternate login address is configured, redirects there with a raw 303 response.
 */
package com.other;

import java.util.Properties;

public class Logout
implements Action
  {
  public void process(Request req)
    {
    UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
    if (up != null)
      up.mLastRequest = null;
    Login.setUpLoginPage(req);
    AdminLogger.addMessage(req,"userSessions","Logged out -");
    SessionTable.logout(req);
    req.mLongTerm.remove("sJS_MEGANAVBAR");
    req.mLongTerm.remove("MENUGROUPSDIV");
    req.mCurrent.put("page",HttpHandler.getInstance().mDefault);
    // Expire the cookie
    if(req.mCookies.get("Login") != null)
      req.mHttpHeaders.addElement("Set-Cookie: Login=; Path=/; Version=1; Expires=Mon, 01-Jan-2001 01:01:01 GMT");      
    // Get the redirect to page, "http://" will be prepended if not present
    Properties props = ContextManager.getGlobalProperties(req);
    String redirect = (String)props.get("alternateLogin");
    populateRedirect(redirect,req);
    }
    
  public static boolean populateRedirect(String redirect, Request req)
  	{
    if(redirect != null && redirect.length() > 0)
    	{
      if(!redirect.startsWith("http://") && !redirect.startsWith("https://")) 
        redirect = "http://"+redirect;
      // The raw value is sent as the whole response header block, ending in a blank line. The
      // method returns true only when it set it.
      req.mCurrent.put("RAW","HTTP/1.1 303\r\nLocation: " + redirect + "\r\n\r\n");
      return true;
    	}
    return false;
  	}
  }
