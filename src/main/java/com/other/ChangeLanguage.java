/*
 * Switches the user's language. process stores the "lang" parameter in the session and in a
 * cookie. setLanguage saves it to the user's profile in each of their contexts, rebuilds the
 * language links and replays the last request. setChangeLanguageString builds the links to the
 * other languages, and setDefaultLanguage falls back to the cookie when no Language is posted.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ChangeLanguage implements Action, SecurityOverride {

	public void process(Request r) {

		Properties props = ContextManager.getGlobalProperties(r);
		
		// This only warns; the change still goes ahead.
		if ( props.get("enableLanguageLinks")==null )
			r.mCurrent.put("warning","Language links must be enabled by administrator in server configuration.");

		String lang = (String)r.mCurrent.get("lang");
		// With no lang, the hint is shown only on this page itself and only when fewer than two
		// languages exist.
		if ( lang == null ) {
			String page = r.getAttribute("page");
		
			ConfigInfo ci = ContextManager.getConfigInfo(r);
			Hashtable langs = ci.getHashtable(ci.LANGUAGES);
			if ( langs.size()<2 && "com.other.ChangeLanguage".equals(page) ) 
				r.mLongTerm.put("languageOptions", "<p>Additional languages are added in the Admin->Customize Strings menu</p>");
			return;
		}
		
		r.mLongTerm.put("Language", lang);
	
		setLanguage(r, lang);
		
		// The help-menu marker is set for any non-empty language other than the literal "lang",
		// and removed otherwise.
		if ( !"lang".equals(lang) && lang.length()!=0 ) 
			r.mLongTerm.put("SKIN15DEFAULTHELPMENU", " ");
		else
			r.mLongTerm.remove("SKIN15DEFAULTHELPMENU");
		
		Login.setUpLoginPage(r);
		
		r.mCookies.put("DefaultLanguage", lang);
		// line breaks would split the header
		r.mHttpHeaders.addElement("Set-Cookie: DefaultLanguage="+lang.replace("\r", "").replace("\n", "")+"; Path=/; Version=1;");
		
	}

	/** Sets the new language given 
	 * @param r
	 * @param lang
	 */
	public static void setLanguage(Request r, String lang) {

		// Runs once per request, since processChain below may pass through here again.
		if( r.mCurrent.get("alreadySetLanguage")!=null) 
			return;
		
	r.mCurrent.put("alreadySetLanguage", "1");

	UserProfile up = (UserProfile) r.mLongTerm.get("userProfile");

	if ( up != null ) {
		
		String login = up.mLoginId;
		Vector v =  ContextManager.getInstance().getContextsForUser(login);
		// store the language in every context of the user
		for ( int c = 0 ; c<v.size(); c++ ) {
			Integer otherContextId = (Integer) v.elementAt(c);
			BugManager otherBm = ContextManager.getBugManager(otherContextId);
			UserProfile otherUp = otherBm.getUserProfile(login);
				// An empty language is never saved, and a profile is written only when its
				// language differs.
				if ( otherUp != null )
					if ( lang.length()>0 && !otherUp.mLanguage.equals(lang) ) {
						
						otherUp.mLanguage 	= lang;
						try {
							otherBm.storeUser(otherUp);
						} catch (Exception ex) { ExceptionHandler.handleException(ex);}

					}
					
			}
			
		String token = (String) r.mLongTerm.get("SimpleBiToken");
		// Session data is rebuilt after the profiles are updated.
		Login.resetLongTermStuff(r, login, v, token);		
			
		}

		setChangeLanguageString(r);
		
		// missing page is last attempted page
		String missingPage = (String)r.mCurrent.get("page");

		if (up != null && up.mLastRequest != null) {
	
			// The last request's parameters replace the current ones so that page is redisplayed.
			r.mCurrent = up.mLastRequest.mCurrent;
	
			// if current request has no page or came from the login page, drop its raw data
			if ( missingPage == null || missingPage.endsWith("Login") ) {
				r.mCurrent.remove("RAW");
				r.mCurrent.remove("origPage");
			}
	
			String page = (String)r.mCurrent.get("page");
			// pages that cannot be redisplayed go to the main menu
			if ( page.startsWith("com.other.Simple") || page.endsWith("MainMenuSummary")  ) {
				r.mCurrent.put("page", "com.other.MainMenu");
				r.mCurrent.remove("HEADER1");
				r.mCurrent.remove("HEADERONLOAD1");
				r.mCurrent.remove("HEADER2");
				r.mCurrent.remove("OPTIONS_STYLE");
			}
			
			// A last page of ChangeLanguage or Dashboard is not replayed.
			if ( !page.equals((new ChangeLanguage()).getClass().getName()) &&
					!page.equals((new Dashboard()).getClass().getName()) )
			HttpHandler.getInstance().processChain(r);
		} else if ( null == r.mLongTerm.get("VALIDSESSION") ) {
			r.mCurrent.put("page", HttpHandler.getInstance().mDefault);
		} else if ( up != null && up.mDefReportId > 0 ) {
			Login.tryDefaultReport( r );
			
		} else {
			r.mCurrent.put("page", ServerConstants.MAINPAGE);
		}
	}

	/** Builds the links to the other available languages
	 */
	public static void setChangeLanguageString(Request req) {
		
		// Uses the request's language, falling back to the profile's.
		String lang = ConfigInfo.getLanguage(req);
		if ( lang == null ) {
			UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
			if ( up != null )
				lang = up.mLanguage;
		}
    	
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		
		String cl = "";
		Hashtable langs = ci.getHashtable(ci.LANGUAGES);
		Enumeration eLangs = langs.keys();
		while (eLangs.hasMoreElements()) {
			String langName = (String)eLangs.nextElement();
			String val=(String)langs.get(langName);
			
			Properties props0 = ContextManager.getGlobalProperties(0);			
			// onlyShowFrench limits the links to french.
			if ( props0.get("onlyShowFrench") != null 
									&& !"french".equals(langName) ) continue;
			
			// Languages with empty display names and the current language get no link; links are
			// separated by " | ".
			if ( val!=null && val.length()>0 && !langName.equals(lang) ) {
				if ( cl.length() > 0 )
					cl += " | ";
				
				cl += "<a href='<SUB URLADD>&page=com.other.ChangeLanguage&lang="+langName+"'>" +GenericAdmin.convertHtmlReserved(val)+ "</a>";
			}
		}		

		// For an anonymous user on this page, a hidden Language field carries the escaped current
		// language.
		if ( req.mLongTerm.get("userProfile") == null && 
					 "com.other.ChangeLanguage".equals(req.mCurrent.get("page")) )
		cl += "<input type=hidden name=Language value=\""+String.valueOf(lang).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")+"\">";
		req.mLongTerm.put("languageOptions", cl);
	}
	
	public static void setDefaultLanguage( Request req ) { 

		String lang = req.getAttribute("Language");
		
		// The cookie is used only when no Language was posted.
		if ( lang.length()==0 ) {		
			String defaultLanguageCookie = (String) req.mCookies.get("DefaultLanguage");
			if(defaultLanguageCookie != null ) {
				req.mLongTerm.put("Language", defaultLanguageCookie);
				setChangeLanguageString(req);			
			}
		}
	}	
}
