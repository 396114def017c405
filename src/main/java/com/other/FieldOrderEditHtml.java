/*
 * Lets an admin attach custom HTML to one FIELDORDER entry, chosen by the key request value, and
 * shows it for editing. On submit the HTML is encoded into one stored value with an optional
 * whole-row marker and the table is persisted; any stored HTML is then decoded back into the edit
 * box.
 */
package com.other;

public class FieldOrderEditHtml
    implements
        com.other.Action {
    @Override
    public void process(Request req) {
        if(req.mLongTerm.get("ADMIN") == null) {
            req.mCurrent.put("page","com.other.error");
            req.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
            return;
        }
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        DropdownHashtable h = (DropdownHashtable)
                              (ci.getHashtable(ConfigInfo.FIELDORDER));
        String key = (String) (req.mCurrent.get("key"));
        // value is read before a submit and then overwritten by it, so the display below shows
        // what was just saved.
        String value = (String) (h.get(key));
        if(req.mCurrent.get("submit") != null) {
            String html = (String) (req.mCurrent.get("editHtml"));
            if(html == null)
                html = "";
            String wholeRow = "";
            // A checked wholeRow box prefixes the value with #WHOLEROW, which the display step
            // looks for at position 0.
            if(("on").equals((String)
                             (req.mCurrent.get("wholeRow")))) {
                wholeRow = "#WHOLEROW";
            }
            req.mCurrent.put("existingHtml",AdminLanguage.escapeSubs(html));
            // CRLF pairs are replaced before lone LF and CR so each pair becomes one <SUB NL>
            // token, not two. Example: "a,b" CRLF "c" is stored as #HTML:a<SUB COMMA>b<SUB NL>c.
            html =
                    CheckMailSearch.substitute(html,"\r\n",
                                               "<SUB NL>");  // All line endings to <SUB NL>
            html = CheckMailSearch.substitute(html,"\n","<SUB NL>");
            html = CheckMailSearch.substitute(html,"\r","<SUB NL>");
            html =
                    CheckMailSearch.substitute(html,",",
                                               "<SUB COMMA>");   // Commas to <SUB COMMA>
            value = wholeRow + "#HTML:" + html;
            h.put(key,value);
            // A failed save is only reported; the updated message is still shown.
            try {
                ci.updateHashtable(ConfigInfo.FIELDORDER,h);
                AdminLogger.addMessage(req,"fieldOrder",
                                       "Field Order - blank [" + key +
                                       "] HTML edited");
            } catch(Exception ex) {
                ExceptionHandler.handleException(ex);
            }
            req.
            mCurrent.
            put("updateMessage",
                "<SUB sFieldOrderHtmlUpdated>");
        }
        if(value != null && value.indexOf("#HTML:") != -1) {
            if(value.indexOf("#WHOLEROW") == 0) {
                req.mCurrent.put("WHOLEROWCHECKED","CHECKED");
            }
            String html;
            try {
                // 6 is the length of #HTML:, so the substring starts at the HTML itself and also
                // drops any #WHOLEROW prefix.
                html = value.substring(value.indexOf("#HTML:") +
                                       6);  // Remove "#HTML:"
                // The first substitution turns every <SUB NL> back into CRLF, and commas are
                // restored last.
                html = CheckMailSearch.substitute(html,"<SUB NL>","\r\n");
                html = CheckMailSearch.substitute(html,"<SUB NL>",
                                                  "\n");
                html = CheckMailSearch.substitute(html,"<SUB NL>","\r");
                html =
                        CheckMailSearch.substitute(html,"<SUB COMMA>",
                                                   ",");     // Restore the commas
                req.mCurrent.put("existingHtml",AdminLanguage.escapeSubs(html));
            } catch(Exception ex) {}
        }
    }
}
