/*
 * Builds the text of one field of a bug, either escaped plain text or raw HTML, and puts it in
 * req.mCurrent as descriptionText together with a page title. process loads the full bug through
 * the bug manager, then either walks the bug's history entries to pick one entry or all of them,
 * or reads the field straight from the bug. fixEntry prepares each text, and showLinks adds a link
 * that switches between the HTML and plain views of the same page. Field ids above 100 name user
 * fields (id minus 100); lower ids are looked up in MainMenu.mFieldNameTable and read by
 * reflection.
 */
package com.other;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;

/**
 * HtmlDescription.java
 *
 * Returns the description of a bug record with different formatting,
 * such as HTML or plain
 *
 */

public class HtmlDescription implements com.other.Action
{
    /**
     * In plain mode, a description containing this marker is flagged RTF: the marker is stripped
     * and fixDescription is skipped.
     */
    public static String FIT_TINY = "<!-- FIT_TINY -->";

    /**
     * Returns an empty string when dBugId is empty or print is "true". Otherwise it links back to
     * this page with the same bug, entry and field: to the HTML view when html is false, to the
     * plain view when it is true, and no link at all when global property OLRT is "1".
     */
    public static String showLinks(Request req, boolean html)
    {
        Properties props0;
        String links = "";
        String url;

        // Setup the link to the html version of the page

        if (req.getAttribute("dBugId").length() > 0)
        {
            if (!"true".equals(req.getAttribute("print")))
            {
                url = "<SUB URLADD>&page=com.other.HtmlDescription" +
                    "&dBugId=" + encodeParam(req.getAttribute("dBugId")) +
                    "&dBugEntry=" + encodeParam(req.getAttribute("dBugEntry")) +
                    "&dFieldId=" + encodeParam(req.getAttribute("dFieldId"));

                links = "&nbsp;&nbsp;<a href=\"" + url + "&dHTML=true\">" +
                    "[<SUB sViewHTML>]</a>";

                props0 = ContextManager.getGlobalProperties(0);

				if ("1".equals(props0.get("OLRT")))
					links = "";
				else if (html)
					links = "&nbsp;&nbsp;<a href=\"" + url + "\">" +
						"[<SUB sViewPlain>]</a>";
			}
        }

        return links;
    }

    private static String encodeParam(String value)
    {
        try
        {
            // String.valueOf turns a null attribute into the text "null" before encoding. UTF-8 is
            // a charset every Java platform must support, so the empty fallback should not be
            // reached.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            return "";
        }
    }

    public static String formatSeparator(String in)
    {
        return "<span style='font-weight: bold'>" + in + "</span>";
    }

    /**
     * fixEntry escapes the text unless it's HTML and fixes up the description
     *
     * @param req            current Request
     * @param desc           input text
     * @param html           whether the text is shown as HTML
     * @return              cooked text
     */

    public static String fixEntry(Request req, String desc, boolean html)
    {
        boolean rtf = false;

        if (!html)
        {
            if (desc.indexOf(FIT_TINY) >= 0)
            {
                rtf = true;
                desc = Util.replaceString(desc, FIT_TINY, "");
            }

            desc = ModifyBug.escapeHTML(desc, req, true);
        }

        // In HTML mode rtf stays false, so fixDescription always runs; in plain mode it runs only
        // when no marker was found. Example: plain text containing the marker loses the marker, is
        // escaped, and comes back without fixDescription.
        if (!rtf)
            desc = ModifyBug.fixDescription(desc);

        return desc;
    }

    public void process(Request req)
    {
        long bugId = Long.parseLong(req.getAttribute("dBugId"));
        String beTimeString = req.getAttribute("dBugEntry");
        String ufIdString = req.getAttribute("dFieldId");
        BugManager bm = ContextManager.getBugManager(req);
        // Only the exact value "true" selects HTML; an absent or other value means plain text.
        boolean html =
            ((req.getAttribute("dHTML") != null) &&
                req.getAttribute("dHTML").equals("true"));
        boolean showLargeEntry =
            ((req.getAttribute("showLargeEntry") != null) &&
                req.getAttribute("showLargeEntry").equals("true"));
        long beTime;
        int count;
        BugStruct bs;
        String desc = null;
        String eol;
        StringBuffer fieldHistory = new StringBuffer();
        BugEntry be;
        Enumeration e;
        Integer i, ufId;
        String fldName;
        Field fld;
        SimpleDateFormat sdf;
        UserProfile up;

        try
        {
            // show large entries for descriptions...they can be big.

            if (showLargeEntry)
                BugFileHelper.skipLargeEntries = false;

            // Get the full bug

            bs = bm.getFullBug(bugId);

            // The static flag is set back right after the fetch, so showLargeEntry affects only
            // this getFullBug call.
            BugFileHelper.skipLargeEntries = true;
            
            // If a BugEntry time is indicated, look up that entry

            if ((beTimeString != null) && (beTimeString.length() > 0))
            {
                beTime = Long.parseLong(beTimeString);
                count = 0;
                up = (UserProfile)req.mLongTerm.get("userProfile");
                sdf = ModifyBug.getShortDateTimeFormat(up);

                // Look for the proper description entry

                e = bs.mBugHistory.elements();

                // An entry matches when beTime is its 1-based position, when beTime is negative
                // (every entry), or when it equals the entry's timestamp in milliseconds. Example:
                // beTime 3 matches the third entry, where count is 2.
                while (e.hasMoreElements())
                {
                    be = (BugEntry)e.nextElement();

                    // If this is the proper entry,
                    // look for this field

                    if ((beTime - 1 == count) ||
                        (beTime < 0) ||
                        (be.mWhen.getTime() == beTime))
                    {
                        // See if it's a user field
                        // or a BugEntry field

                        if (ufIdString.length() > 0)
                        {
                            try
                            {
                                // A failed parse or field lookup is swallowed, leaving desc as it
                                // was.
                                i = new Integer(ufIdString);

                                if (i.intValue() > 100)
                                {
                                    desc = be.getUserField(bs, i.intValue() - 100).toString();
                                }
                                else
                                {
                                    fldName = (String)MainMenu.mFieldNameTable.get(i);
                                    fld = be.getClass().getField((String)MainMenu.mFieldNameTable.get(i));
                                    desc = fld.get(be).toString();
                                }
                            }
                            catch (Exception ex) { }
                        }
                        else
                        {
                            desc = be.mDescription;
                        }
                    }

                    // If this is the field, output it here...

                    if (desc != null)
                    {
                        boolean rtf = false;
                        String separator;

                        if (!html && (desc.indexOf(FIT_TINY) >= 0))
                            rtf = true;

                        // Example: the third entry gets "[3]", plus "[RTF] " for marked plain
                        // text, then the date separator from MainMenu.getDescSep followed by the
                        // view link and a line break.
                        separator = "[" + (count + 1) + "]";
                        eol = "<br>";

                        if (rtf)
                            separator += "[RTF] ";

                        separator += MainMenu.getDescSep(sdf, be, showLinks(req, html) + eol);
                        separator = formatSeparator(separator);
                        desc = fixEntry(req, desc, html);

                        // For "-1" only non-empty texts are collected, in history order, or each
                        // one is put in front of the earlier ones when "reverse" is set.
                        if ("-1".equals(beTimeString) &&
                            (desc.length() > 0))
                        {
                            desc = separator + desc + eol;

                            // -1 means all entries; prepend instead
                            // when reverse is set

                            if (req.mCurrent.get("reverse") == null)
                                fieldHistory.append(desc);
                            else
                                fieldHistory.insert(0, desc);
                        }
                        else if (desc != null)
                        {
                            // For a single entry the loop stops at the first match, so desc holds
                            // the separator and text of that entry only.
                            desc = separator + desc;

                            // If we're specifying all the fields,
                            // look some more

                            if ((beTimeString == null) || !beTimeString.equals("-1"))
                                break;
                        }
                    }

                    // Counts every entry, matched or not, so the 1-based position test stays
                    // aligned with the history.
                    count++;
                }
            }
            else
            {
                // Just get whatever the field is

                i = new Integer(ufIdString);

                // Same numbering as the entry branch: 105 reads user field 5 from the bug's
                // mUserFields, and 5 reads the bug field named in MainMenu.mFieldNameTable.
                if (i.intValue() > 100)
                {
                    ufId = new Integer(i.intValue() - 100);
                    desc = (String)bs.mUserFields.get(ufId);
                }
                else
                {
                    fldName = (String)MainMenu.mFieldNameTable.get(i);
                    fld = bs.getClass().getField(fldName);
                    desc = fld.get(bs).toString();
                }

                desc = fixEntry(req, desc, html);
            }
        }
        catch (SelroriaDataAccessException adae)
        {
            ExceptionHandler.handleException(adae);
            // Data-access failures send the request to the error page with the manager's error
            // text.
            req.mCurrent.put
                ("errorMessage", bm.getDataAccessError());
            req.mCurrent.put("page", "com.other.error");
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

        // In all-entries mode the collected text replaces desc even if nothing was collected, so
        // the result is an empty string rather than "No description.".
        if ("-1".equals(beTimeString))
            desc = fieldHistory.toString();

        if (desc != null)
        {
            if (html)
                desc = "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td class=fitTinyText>\n" +
                    desc + "\n</td></tr></table>";

            req.mCurrent.put("descriptionText", desc);
        }
        else
        {
            req.mCurrent.put("descriptionText", "No description.");
        }

        // Print mode outranks the HTML/plain choice when the title is picked.
        if ("true".equals(req.getAttribute("print")))
            req.mCurrent.put("sTitle", "Print Format");
        else if (html)
            req.mCurrent.put("sTitle", "HTML Format");
        else
            req.mCurrent.put("sTitle", "Plain Text Format");
    }
}
