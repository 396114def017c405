/*
 * Saves an admin's edit to one customizable language string. process requires ADMIN in the
 * long-term session and reads language, languageString and val from the current request. It skips
 * the save when context 0's global properties already define that key, and it test-parses the
 * value of sDateFormatInput. changeString then writes the value into the ConfigInfo language
 * tables, for one language, for every language, or repeated for each track where the session is
 * admin. Every path except a rejected date format ends by forwarding to the AdminLanguage edit
 * page through processChain.
 */
package com.other;

import com.other.riskmgr.ImpactSelectCustomUserField;
import com.other.riskmgr.LikelihoodSelectCustomUserField;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class AdminLanguageChangeString implements Action
{
    /**
     * Collapses each run of CR and LF characters into a single "<SUB NL>" marker, so the stored
     * value has no line breaks; "a\r\nb" and "a\n\n\nb" both become "a<SUB NL>b".
     * AdminLanguageEditString.safeVal turns the marker back into a newline. A null val throws at
     * val.length().
     */
    public static String safeVal(String val)
    {
        String convertedVal = "";
        // True while the previous character was a line break, so only the first break of a run
        // emits the marker; any other character resets it.
        boolean spaceLast = false;
        for (int i = 0; i < val.length(); i++)
        {
            char c = val.charAt(i);
            if (c == '\r' || c == '\n')
            {
                if (!spaceLast)
                {
                    convertedVal += "<SUB NL>";
                    spaceLast = true;
                }
            }
            else
            {
                convertedVal += "" + c;
                spaceLast = false;
            }
        }
        return convertedVal;
    }

    /**
     * Writes to the given language in the given track only.
     */
    public static void changeString(Request req, ConfigInfo ci, String language, String languageString, String val) throws IOException{
        changeString(req, ci, language, languageString, val, false, false);
    }
    public static void changeString(Request req, ConfigInfo ci, String language, String languageString, String val, boolean allLangs, boolean allTracks) throws IOException
    {
        // In the all-tracks branch the passed ci is not used. The method recurses once per track
        // with allTracks false, so the recursion stops after one level while allLangs is passed
        // through unchanged.
        if(allTracks){
            Hashtable longTermTable = (Hashtable) req.mLongTerm.get ("longTermTable");
            Enumeration tracks = ContextManager.getContextList();
            while (tracks.hasMoreElements())
            {
                Integer i = (Integer) tracks.nextElement();
                Hashtable contextLongTerm = (Hashtable) longTermTable.get (i);
                // A track is skipped silently when this session has no long-term table for it or
                // has no ADMIN entry in that table.
                if (contextLongTerm != null && contextLongTerm.get ("ADMIN") != null) {
                    ConfigInfo otherCi = ContextManager.getConfigInfo(i.intValue());
                    changeString(req, otherCi, language, languageString, val, allLangs, false);
                }
            }
            return;
        }
        if(!allLangs){
            // The table is read, changed and written back with updateHashtable; a put alone would
            // not be followed by the update call.
            Hashtable langHash = ci.getHashtable(ConfigInfo.LANG+language);
            langHash.put(languageString, safeVal(val));
            ci.updateHashtable(ConfigInfo.LANG+language, langHash);
        } else {
            // Every key of the LANGUAGES table is treated as a language name and gets the same
            // converted value.
            Hashtable langs = ci.getHashtable(ConfigInfo.LANGUAGES);
            Enumeration eLangs = langs.keys();
            while(eLangs.hasMoreElements()){
                String langName = (String)eLangs.nextElement();
                Hashtable langHash = ci.getHashtable(ConfigInfo.LANG+langName);
                langHash.put(languageString, safeVal(val));
                ci.updateHashtable(ConfigInfo.LANG+langName, langHash);
            }
        }
        
        // After the write, the likelihood and impact risk fields reload their strings for this
        // context whenever the key starts with "sRisk".
        if (languageString.startsWith ("sRisk"))
        {
            LikelihoodSelectCustomUserField.setLanguageStrings (ci.mContextId);
            ImpactSelectCustomUserField.setLanguageStrings (ci.mContextId);
        }
    }
    public void process(Request req)
    {
        // language starts as "" so the final redirect still has a key if reading the request
        // fails.
        String language = "";
        String languageString = null,val=null;
        boolean skip = false;
        try {
            if(req.mLongTerm.get("ADMIN") == null){
                req.mCurrent.put("page", "com.other.error");
                req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
                return;
            }
            language = (String)req.mCurrent.get("language");
            languageString = (String)req.mCurrent.get("languageString");
            val = (String)req.mCurrent.get("val");

            //test overrides
            Properties props = ContextManager.getGlobalProperties(0);
            // A key defined in server properties takes precedence, so saving it would have no
            // visible effect; the save is skipped but the redirect still happens.
            if(props != null && props.getProperty(languageString) != null){
                req.mCurrent.put("errorString", languageString+" ERROR: "+"[server.cfg] currently overrides this string!  Remove that first since this has no effect.");
                skip = true;
            }

            // Validate date format
            if (languageString.equals("sDateFormatInput")){
                try {
                    // The pattern counts as invalid when getSimpleDateFormat throws; the admin is
                    // sent back to the edit form with the error instead of to the language list.
                    Util.getSimpleDateFormat(val);
                } catch (Exception e) {
                    req.mCurrent.put("errorMessage", "Invalid Date Format : " + val);
                    req.mCurrent.put("page", "com.other.AdminLanguageEditString");
                    req.mCurrent.put("key", language);
                    req.mCurrent.put("action", "edit");
                    HttpHandler.getInstance().processChain(req);
                    // This return stops the second processChain call at the end of the method.
                    return;
                }
            }
            
            if(!skip){
                boolean allLangs = false;
                boolean allTracks = false;
                // Only the presence of the checkbox parameter matters, not its value.
                if(req.mCurrent.get("allLangs") != null){
                    allLangs = true;
                }
                if(req.mCurrent.get("allTracks") != null){
                    allTracks = true;
                }
                ConfigInfo ci = ContextManager.getConfigInfo(req);
                changeString(req, ci, language, languageString, val, allLangs, allTracks);
                AdminLogger.addMessage(req,AdminLogger.STRING,
                        "Customize Strings - "+languageString+" edited"+(allLangs?" (all languages)":"")+(allTracks?" (all tracks)":"")); 
            }
        } catch(Exception e){
            // The exception is logged and its message shown, and control still falls through to
            // the redirect below.
            ExceptionHandler.handleException(e);
            req.mCurrent.put("errorString", e.getMessage());
        }

        req.mCurrent.put("page", "com.other.AdminLanguage");
        req.mCurrent.put("key", language);
        req.mCurrent.put("action", "edit");
        HttpHandler.getInstance().processChain(req);
    }
}
