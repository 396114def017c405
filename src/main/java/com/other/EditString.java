/*
 * Looks up the configured text for the request's "key" in the base-language string table and
 * stores it as "val", with each double quote replaced by an HTML quot entity.
 */
package com.other;


public class EditString implements Action
{

    public String escapeQuotes( String in )
    {
        String out = "";

        for ( int i = 0; i < in.length(); i++)
        {
            char c = in.charAt(i);
            if ( c == '\"' )
            {
                out += "&" + "quot;";
            }
            else
            {
                out += c + "";
            }
        }
        
        return out;
    }
    
    public void process( Request req)
    {
        String key = (String)req.mCurrent.get("key");
        // The table name joins the STRINGS prefix with the base language.
        String val = (String)ContextManager.getConfigInfo(req).getHashtable( ConfigInfo.STRINGS + ConfigInfo.baseLanguage ).get(key);
        req.mCurrent.put("val", escapeQuotes(val) );
    }
}
