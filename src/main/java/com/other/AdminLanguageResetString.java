/*
 * Removes one language string key from the stored language tables. It does this for the current
 * track and language only or, when ResetAll is "1", for every language of every track where this
 * session is admin. As in the change action, a key overridden in server properties is left alone
 * and reported. It logs the reset and always forwards back to the AdminLanguage edit page.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class AdminLanguageResetString implements Action
{
    public void process(Request r)
    {
        String curLanguage = "";
        String languageString = null;
        boolean skip = false;
        try {
            // Parameters are read through getAttribute here, while the change action reads
            // mCurrent directly.
            curLanguage = r.getAttribute("language");
            languageString = r.getAttribute("languageString");

            //test overrides
            Properties props = ContextManager.getGlobalProperties(0);
            // An overridden key is reported and skipped, since resetting it would have no visible
            // effect.
            if(props != null && props.getProperty(languageString) != null){
                r.mCurrent.put("errorString", languageString+" ERROR: "+"[server.cfg] currently overrides this string!  Remove that first since this has no effect.");
                skip = true;
            }

            if(!skip){
                int curContext = ContextManager.getContextId(r);
                Enumeration e = ContextManager.getContextList();
                Hashtable longTermTable = (Hashtable)r.mLongTerm.get("longTermTable");

                while (e.hasMoreElements())
                {
                    Integer I = (Integer)e.nextElement();
                    ConfigInfo ci = ContextManager.getConfigInfo(I.intValue());
                    Hashtable languagesHash = ci.getHashtable(ConfigInfo.LANGUAGES);
                    Enumeration l = languagesHash.keys();

                    while(l.hasMoreElements())
                    {
                        String language = (String)l.nextElement();
                        //reset if this is the current context and language, or if request says 'reset all' (all tracks)
                        if((curContext == I.intValue() && curLanguage.equals(language)) || "1".equals(r.mCurrent.get("ResetAll"))){
                            Hashtable contextLongTerm = (Hashtable)longTermTable.get(I);
                            // The current track also needs an ADMIN entry in its long-term table,
                            // because no other permission check runs before this loop.
                            if(contextLongTerm != null && contextLongTerm.get("ADMIN") != null){
                                Hashtable langHash = ci.getHashtable(ConfigInfo.LANG + language);
                                langHash.remove(languageString);
                                ci.updateHashtable(ConfigInfo.LANG + language, langHash);
                            }
                        }
                    }
                }
                AdminLogger.addMessage(r,AdminLogger.STRING,
                    "Customize Strings - "+languageString+" reset"+("1".equals(r.mCurrent.get("ResetAll"))?" (all tracks)":"")); 
            }
        } catch(Exception e){
            // Unlike the change action, the exception is only shown to the user and not passed to
            // ExceptionHandler.
            r.mCurrent.put("errorString", "An error occurred: "+e.getMessage());
        }

        r.mCurrent.put("page", "com.other.AdminLanguage");
        r.mCurrent.put("key", curLanguage);
        r.mCurrent.put("action", "edit");
        HttpHandler.getInstance().processChain(r);
    }
}
