/*
 * Fills the edit form for one language string. process looks up the language's display name and
 * the string's current value through AdminLanguage.getLanguage. safeVal converts stored "<SUB NL>"
 * markers back to newlines and escapes quotes and angle brackets before the value goes into the
 * form. process sets the text area height, adds an all-tracks checkbox when there are several
 * active contexts, and adds instructions for a few special keys. Four date keys switch the page to
 * a separate date editor.
 */
package com.other;

import java.util.Hashtable;

public class AdminLanguageEditString implements Action
{
    /**
     * Reverses the newline collapsing done when the string is saved and escapes only the double
     * quote, < and > characters, so entities the user wrote are kept as typed. For example, 'a<SUB
     * NL><b>' becomes "a\n&lt;b&gt;". If val is null after the replacement, the loop does not run
     * and "" is returned.
     */
    public static String safeVal(String val)
    {
        String convertedVal = "";
        //not really encoding, since we want to maintain the user's ability to write html.
        val = Util.replaceString (val, "<SUB NL>", "\n");
        for (int i = 0; val != null && i < val.length(); i++)
        {
            char c = val.charAt(i);
            // Escaping the quote keeps the value from closing an HTML attribute, and escaping the
            // angle brackets makes stored markup show as literal text in the form.
            if (c == '"') convertedVal += "&quot;";
            else if (c == '<') convertedVal += "&lt;";
            else if (c == '>') convertedVal += "&gt;";
            else convertedVal += "" + c;
        }
        return convertedVal;
    }
    public void process(Request req)
    {
        String language = (String)req.mCurrent.get("language");
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        Hashtable languagesHash = ci.getHashtable(ConfigInfo.LANGUAGES);
        // The display name is HTML-escaped; a language missing from the table shows as "null"
        // because of String.valueOf.
        req.mCurrent.put("CurrentLanguage", "<SUB sEditLanguage>: <FONT color=red><i>"+GenericAdmin.convertHtmlReserved(String.valueOf(languagesHash.get(language)))+"</i></font>");
        String languageString = (String)req.mCurrent.get("languageString");
        Hashtable langHash = AdminLanguage.getLanguage(ci, language);
        String val = (String)langHash.get(languageString);
        req.mCurrent.put("val", "<FBTNOSUB>"+safeVal(val)+"</FBTNOSUB>");
        // Twenty rows is the default; the URL and date keys below reduce it to two.
        req.mCurrent.put("NUMROWS", "20");
        // The all-tracks checkbox is only offered when more than one context is active.
        if( ContextManager.getInstance().getActiveContextCount() > 1 )
           req.mCurrent.put("allTracksRow", "<tr>\n<td width=50><nobr><b><SUB sLanguageAllTracks>: </b></nobr></td>\n<td style=\"padding-left: 10px;\" align=left><input type=\"checkbox\" name=\"allTracks\"></td></tr>");
        
        // A null languageString throws here.
        if (languageString.equals ("sURLPREFIX"))
        {
            req.mCurrent.put ("NUMROWS", "2");
            req.mCurrent.put ("specialInstructions", "<B>Note:</B> You can override this string setting by a \"sURLPREFIX=your_url\" line in your server.cfg (best solution).<BR>Otherwise this string must be set in each track and can be problematic if set incorrectly.");
        }
        else if (languageString.equals ("quickAssignDefined"))
        {
            // For the quick-assign layout, the current field order and the default layout are both
            // printed as key=value lines so the admin can copy them.
            Hashtable h = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.FIELDORDER);
            req.mCurrent.put ("specialInstructions", "<h2>Special Instructions: </h2><p><b>This string will override the default (Status/AssignedTo/Comment) quick change layout (when blank).  <br>Each line represents a variable, field or section header.   The field order uses this ordering to build the page. <br>The complete layout from your current fieldorder follows if you would like cut and paste : </b><p>"+Util.hash2String(h,"=","<br>")+"<p><b>By contrast, the default setup is :</b><p>"+Util.hash2String(AdminFieldOrder.defaultQuickAssignHash(),"=","<br>"));
        }
        else if (languageString.equals ("sDateFormat"))
        {
            req.mCurrent.put ("NUMROWS", "2");
            req.mCurrent.put ("specialInstructions", "<B>Note:</B> This string is strictly cosmetic.  It is shown to the user in place of sDateFormatInput, which is a case sensitive input formula for date conversion.<BR>Proper syntax uses \"MM\" for months, \"dd\" for day, and \"yy\" or \"yyyy\" for year.<BR>The format should match sDateFormatInput.   The recommended settings are :<BR><center><table width=50%><tr><td><PRE>    \"MM/DD/YYYY\"   or   \"YYYY/DD/MM\"\n    \"MM-DD-YYYY\"   or   \"YYYY-DD-MM\"\n    \"MM.DD.YYYY\"   or   \"YYYY-DD-MM\"\n</PRE></td></tr></table></center>");
        }
        else if (languageString.equals ("sDateFormatInput"))
        {
            req.mCurrent.put ("NUMROWS", "2");
            req.mCurrent.put ("specialInstructions", "<B>Note:</B><BR>This string is the base formula for interpreting dates from the user.  It is case sensitive and if set incorrectly, dates will not be read properly!<BR>Proper syntax uses \"MM\" for months, \"dd\" for day, and \"yy\" or \"yyyy\" for year.<BR>The recommended settings are :<BR><center><table width=50%><tr><td><PRE>    \"MM/dd/yyyy\"   or   \"yyyy/dd/MM\"\n    \"MM-dd-yyyy\"   or   \"yyyy-dd-MM\"\n    \"MM.dd.yyyy\"   or   \"yyyy-dd-MM\"\n</PRE></td></tr></table></center>");
        }
        else if (languageString.equals ("sDateFormatTimeInput"))
        {
            req.mCurrent.put ("NUMROWS", "2");
            req.mCurrent.put ("specialInstructions", "<B>Note:</B><BR>This string is the base formula for interpreting dates (with time) from the user.  It is case sensitive and if set incorrectly, dates will not be read properly!<BR>Proper syntax uses \"MM\" for months, \"dd\" for day, \"yy\" or \"yyyy\" for year, \"hh\" for hour, \"mm\" for minute, and \"ss\" for seconds.  You should make it match sDateFormatInput. <BR>The recommended settings are :<BR><center><table width=50%><tr><td><PRE>    \"MM/dd/yyyy (hh:mm:ss)\"   or   \"yyyy/dd/MM (hh:mm:ss)\"\n    \"MM-dd-yyyy (hh:mm:ss)\"   or   \"yyyy-dd-MM (hh:mm:ss)\"\n    \"MM.dd.yyyy (hh:mm:ss)\"   or   \"yyyy-dd-MM (hh:mm:ss)\"\n</PRE></td></tr></table></center>");
        }
        
        // sDateFormatTimeInput gets both the instructions above and the separate date page, while
        // sDateFormatInput stays on the normal page.
        if ( languageString.equals("sDateFormatTimeInput") || languageString.equals("sShortDateFormat") ||
             languageString.equals("sShortDateTimeFormat") || languageString.equals("sHistoryDateFormat") )
            req.mCurrent.put("page", "com.other.AdminLanguageEditDateString");
    }
}
