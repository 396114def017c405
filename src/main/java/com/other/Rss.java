/*
 * Serves an RSS 2.0 feed of bugs as a raw HTTP response. process logs in with rssuser and
 * rsspassword when a user id is given; otherwise, or when login fails, it continues anonymously,
 * which requires ENABLEBUGQUERY in the anonymous settings. getFilterFromRequest builds the query
 * from a saved filter or from request parameters, a security filter narrows it, and each bug up to
 * the sRssMax limit becomes an item titled and described by the sRssSubject and sRssBody strings.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class Rss implements Action, SecurityOverride {
    public static final String RSS_AUTHENTICATE = "RSS_AUTHENTICATE";

    public static SetDefinition getFilterFromRequest(Request r, BugManager bm) {
        FilterStruct fs = null;

        SetDefinition sd = MainMenu.getSetDefinition(r);
        sd.mBugComparer = new BugComparer(bm.mContextId);
        sd.mFilterStruct = new FilterStruct(bm.mContextId);
        // Stored before its filter is set; the later assignments to sd's fields show through this
        // same object.
        r.mLongTerm.put("SetDefinition", sd);

        boolean foundFilter = false;
        if (r.getAttribute("fs").length() > 0) {
            try {
                fs = bm.getFilter(Long.parseLong((String) r.mCurrent.get("fs")));
                if (fs != null) {
                    sd.mFilterStruct = bm.cloneFilter(fs);
                    foundFilter = true;
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }

        // Reached when "fs" is empty, is not a number or names no filter; the filter is then built
        // from the request parameters.
        if (!foundFilter) {
            fs = FilterStruct.populateFilterStruct(r);
            sd.mFilterStruct = fs;
        }

        return (sd);
    }

    public void process(Request r) {
        // Skip when called while an RSS login is in progress.
        if (r.mCurrent.get(RSS_AUTHENTICATE) != null)
            return;

        boolean anonymous = false;
        String userid = r.getAttribute("rssuser");
        String password = r.getAttribute("rsspassword");

        UserProfile up = null;
        int contextId = ContextManager.getContextId(r);
        BugManager bm = ContextManager.getBugManager(contextId);

        // Check user if entered a user id for anything else we just continue as anonymous
        if (userid.length() == 0) {
            anonymous = true;
        } else {
            // While this flag is set, process returns at its start; it is removed once the login
            // attempt ends.
            r.mCurrent.put(RSS_AUTHENTICATE, "1");
            r.mCurrent.put("TEMPSESSION", "1");
            if (Login.login(userid, password, r)) {
                SessionTable.getSession(r);
                HttpHandler.setBuiltInVariables(r);
            } else
                anonymous = true;
            r.mCurrent.remove(RSS_AUTHENTICATE);
        }

        ConfigInfo ci = ContextManager.getConfigInfo(r);
        Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
        Hashtable h = ci.getHashtable(ConfigInfo.ANON);

        if (anonymous) {
            // Anonymous access without ENABLEBUGQUERY turns the request into the error page
            // instead of a feed.
            if (h.get("ENABLEBUGQUERY") == null) {
                r.mCurrent.put("page", "com.other.error");
                r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
                return;
            }
        }

        StringBuffer ret = new StringBuffer("");
        // The status line and headers go first because the whole response text, blank line
        // included, is stored under RAW at the end.
        ret.append(HttpHandler.HTTP_OK + "Content-Type: text/xml\r\n\r\n");
        String charset = MyByteArrayOutputStream.getSystemCharset();
        if (charset != null && charset.length() > 0) {
            ret.append("<?xml version=\"1.0\" encoding=\"");
            ret.append(charset);
            ret.append("\"?>\n");
        } else
            ret.append("<?xml version=\"1.0\"?>\n");
        ret.append("<rss version=\"2.0\">");
        ret.append("<channel><title>" + ServerConstants.PRODNAME + "</title>");
        ret.append("<link>http://www.tracker.example/</link><description></description>");

        SetDefinition sd = getFilterFromRequest(r, bm);

        if (anonymous) {
            // Anonymous readers get the configured anonymous security filter; logged-in users get
            // the one held in their session under SECFILTER.
            FilterStruct fs = AnonQuery.getSecFilter(ci);
            if (fs != null) {
                sd.mSecFilterVector = new Vector();
                sd.mSecFilterVector.addElement(fs);
            }
        } else
            sd.mSecFilterVector = (Vector) r.mLongTerm.get("SECFILTER");

        Vector buglist = ContextManager.getBugManager(r).getBugList(sd, r);

        String hostUrl = MailManager.getHostUrl();

        // max bugs returned defaults to 15
        int maxBugs = 15;
        try {
            // A non-numeric value keeps 15 through the empty catch and a negative one is reset to
            // 15; 0 yields a feed with no items. Example: "20" caps the feed at 20 bugs.
            maxBugs = Integer.parseInt(HttpHandler.subst("<SUB sRssMax>", r, null));
            if (maxBugs < 0)
                maxBugs = 15;
        } catch (Exception ex) {
        }

        if (anonymous)
            MailManager.populateStandardsForEmail(r);

        String page = HttpHandler.subst("<SUB sRssPage>", r, null);
        String hiddenParms = HttpHandler.subst("<SUB HIDDENPARMS>", r, null);
        for (int c = 0; c < buglist.size() && c < maxBugs; c++) {
            try {
                BugStruct bs = (BugStruct) buglist.elementAt(c);
                bs = QuickSearch.getFullBugStruct(bs);
                ret.append("<item><title>");
                // Bug fields go into r.mCurrent under the "bs." prefix so the sRssSubject and
                // sRssBody strings can substitute them; the results are XML-escaped before
                // insertion.
                HttpHandler.populateObject(r.mCurrent, "bs.", (Object) bs, up);
                r.mCurrent.put("bs.mLastDescription", bs.lastDescription(up));
                r.mCurrent.put("bs.mFirstDescription", bs.firstDescription(up));
                String itemSubject = HttpHandler.subst("<SUB sRssSubject>", r, strings);
                String itemBody = HttpHandler.subst("<SUB sRssBody>", r, strings);
                ret.append(Export.fixValueXML(itemSubject));
                ret.append("</title><link>");
                // Anonymous links open AnonViewBug; others carry the hidden parameters and the
                // page named by sRssPage.
                if (anonymous)
                    ret.append(Export.fixValueXML(hostUrl + "/?page=com.other.AnonViewBug&bugId=" + bs.mId));
                else
                    ret.append(Export.fixValueXML(hostUrl + "/?" + hiddenParms + "&page=com." + "other." + page + "&bugId=" + bs.mId));
                ret.append("</link>");
                ret.append("<description>");
                ret.append(Export.fixValueXML(itemBody));
                ret.append("</description></item>");
            } catch (Exception e) {
                // handles the issue with strange/problematic bugs
                ExceptionHandler.handleException(e);
            }
        }

        ret.append("</channel></rss>");

        r.mCurrent.put("RAW", ret.toString());
    }
}
