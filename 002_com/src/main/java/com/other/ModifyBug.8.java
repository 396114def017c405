package com.other;

import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ModifyBug implements Action {

    @Override
    public void process(Request req) {

        MainMenu.setCurrentTab(req, "");

        String isReadOnly = (String) req.getAttribute("READONLY");
        if (isReadOnly != null && isReadOnly.equals("1")) {
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }

        Properties props = ContextManager.getGlobalProperties(0);
        if (BugTrack.disableAllRtf(props, req) == true) {
            req.mCurrent.put("DISABLETINYINIT", "//");
        }

        String bugId = null;
        BugManager bm = ContextManager.getBugManager(req);
        Properties props2 = ContextManager.getGlobalProperties(bm.mContextId);
        if (props2.get("ajaxFieldHierarchy") != null) {
            req.mCurrent.put("ajaxFieldHierarchy", "ajaxFieldHierarchy = true;");
        }

        try {
            BugStruct bs;
            req.mCurrent.put("CACHE", "1");
            bugId = req.getAttribute("bugId");

            bs = bm.getFullBug(Long.parseLong(bugId));
            req.mCurrent.put("numHistoryEntries", "" + bs.mBugHistory.size());

            long wfErrorStaleData = -1;
            if (req.mCurrent.get("WF_ERROR_RELOAD") != null) {
                try {
                    bs = bm.getFullBug(bs.mId, false);
                    req.mCurrent.put("WF_ERROR_STALEDATA", "" + bs.mDateLastModified.getTime());
                    SubmitBug.populateBugStruct(bs, req, (String) req.getAttribute("mStatus"), false, new Vector(), new Vector());
                    EditHistoryEntry.getBugRepresentingBugEntry(req, bs, (BugEntry) bs.mBugHistory.lastElement(), bs.mBugHistory.size() - 1);
                    bs.mBugHistory.remove(bs.mBugHistory.size() - 1);
                } catch (Exception ex) {
                    // Ignored; the editor is shown with the data loaded so far
                }
            }

            HookupManager.getInstance().callHookup("com.other.ModifyBug.changeBs", req, bs);

            HookupManager.getInstance().callHookup("com.other.ModifyBug.populateLinksOverride", req, req);

            req.mCurrent.put("suppressionCheckbox", "<div class='form-group' style='display:inline;'><div class='checkbox' style='display:inline;'>" +
                    "<input id=\"suppress\" name=\"suppress\" type=\"checkbox\" onclick=\"synchronizeSuppress(this)\"<SUB suppressChecked> >" +
                    " &nbsp;&nbsp;<label for=\"suppress\"><SUB sSuppressNotification></label></div></div><span style='padding-right:30px;' class='hidden-xs'>&nbsp;</span>");
            req.mCurrent.put("suppressionBottomCheckbox", "<div class='form-group' style='display:inline;'><div class='checkbox' style='display:inline;'>" +
                    "<input id=\"bottomSuppress\" name=\"bottomSuppress\" type=\"checkbox\" onclick=\"synchronizeSuppress(this)\"<SUB suppressChecked> >" +
                    " &nbsp;&nbsp;<label for=\"bottomSuppress\"><SUB sSuppressNotification></label></div></div><span style='padding-right:30px;' class='hidden-xs'>&nbsp;</span>");

            req.mCurrent.put("topSubmitButton", "<input class='btn btn-default' type=\"submit\" id=\"topSave\" name=\"topSave\" " +
                    "onclick=\"javascript:return controlSubmits(this);\" value=\"<SUB sSave>\">");
            req.mCurrent.put("bottomSubmitButton", "<input class='btn btn-default' style=\"margin: 5\" id=\"bottomSave\" name=\"bottomSave\" " +
                    "type=submit onclick=\"javascript:return controlSubmits(this);\" value=\"<SUB sSave>\">");

            req.mCurrent.put("bs", bs);

            String currentEditInfo = AjaxWhoWhatUpdate.getInstance(bs.mContextId).getEditInfoCheck(req, bs.mId);
            Properties props3 = ContextManager.getGlobalProperties(req);
            req.mCurrent.put("currentEditInfo", currentEditInfo);
            if (currentEditInfo.length() > 0 && props3.get("editLock") != null) {
                req.mCurrent.put("page", "com.other.ViewBug");
                req.mCurrent.put("errorMessage", "<p><center><b><span style='color: red'>This <SUB sBug> is locked!</span>  " + currentEditInfo + "</b></center></p>");
                HttpHandler.getInstance().processChain(req);
                return;
            }

            setupBugDetailTable(bs, req);
            addArchiveButton(req, bs);

            addSaveAndCloneButton(req);

            AjaxWhoWhatUpdate.getInstance(bm.mContextId).enableAjaxWhoWhatScript(req, "Edit");
            String onIssueTitle = ContextManager.getInstance().getContext(req).getLanguageStringConverted("sTitleOnIssue", req);
            if (onIssueTitle != null && onIssueTitle.length() > 0) {
                req.mCurrent.put("sTitle", onIssueTitle);
            }
            NewBug.setUnselectAllSubtabs(req);
        } catch (SelroriaDataAccessException adae) {
            ExceptionHandler.handleException(adae);
            req.mCurrent.put("errorMessage", bm.getDataAccessError());
            req.mCurrent.put("page", "com.other.error");
        } catch (FileNotFoundException fnfe) {
            ExceptionHandler.handleException(fnfe);
            req.mCurrent.put("errorMessage", "<SUB sErrorCannotFindBug>: " + bugId);
            req.mCurrent.put("page", "com.other.error");

        } catch (NumberFormatException nfe) {
            req.mCurrent.put("errorMessage", "Invalid id");
            req.mCurrent.put("page", "com.other.error");
        } catch (Exception e) {
            req.mCurrent.put("errorMessage", "<SUB sErrorCannotFindBug>: " + bugId);
            req.mCurrent.put("page", "com.other.error");
            ExceptionHandler.handleException(e);
        }

    }

    /**
     * Escape a string so that special characters are shown literally instead of
     * being read as HTML.
     * <p/>
     * <ul><li>&amp; to &amp;amp;</li>
     * <li>&quot; to &amp;quot;</li>
     * <li>&gt; to &amp;gt;</li>
     * <li>&lt; to &amp;lt;</li>
     * </ul>
     */
    static public String escapeHTML(String in, Request req, boolean disableUrlLinks) throws RuntimeException {
        return escapeHTML(in, req, disableUrlLinks, false);
    }

    static public String escapeHTML(String in, Request req, boolean disableUrlLinks, boolean showHtml) throws RuntimeException {
        if (req == null) {
            throw new RuntimeException("Request can't be null!!!");
        }
        return escapeHTML(in, req, ContextManager.getContextId(req), disableUrlLinks, showHtml);
    }

    static public String escapeHTML(String in, Request req, int contextId, boolean disableUrlLinks) {

        return escapeHTML(in, req, contextId, disableUrlLinks, false);
    }

    static public String escapeHTML(String in, Request req, int contextId, boolean disableUrlLinks, boolean showHtml) {

        if (in == null) {
            return ("");
        }

        Properties props = ContextManager.getGlobalProperties(contextId);
        Properties props0 = ContextManager.getGlobalProperties(0);
        if (showHtml && !BugTrack.disableAllRtf(props0, req) && props0.get("htmlDefaultsToText") == null && in.indexOf(HtmlDescription.FIT_TINY) >= 0) {
            String trimmed = Util.replaceString(in, HtmlDescription.FIT_TINY, "");
            trimmed = trimmed.trim();
            if (trimmed.length() <= 0) {
                return "";
            }
            if (req == null || !HtmlDescription.class.getName().equals(req.mCurrent.get("page"))) {
                String ret2 = in.toString();
                if (props.getProperty("disableUrlLinks") == null && disableUrlLinks == false) {
                    ret2 = addLinks(ret2, req);
                }
                return "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\"><tr><td class=fitTinyText style='border-bottom:none;<SUB emailLayoutFix>'>" + ret2 +
                        "</td></tr></table>";
            }
        }

        StringBuffer ret = new StringBuffer("");
        int forcehtml = 0;
        for (int c = 0; c < in.length(); c++) {
            char ch = in.charAt(c);
            if (ch == '&' && forcehtml == 0) {
                if (in.length() > (c + 5)) {
                    String temp = "";
                    try {
                        temp = in.substring(c, c + 5);
                    } catch (Exception e) {
                        //already initialized to ""
                    }
                    if (temp.equals("&amp;") || temp.equals("&nbsp")) {
                        ret.append(ch);
                    } else {
                        if (in.charAt(c + 1) == '#' &&
                                in.charAt(c + 2) >= '0' &&
                                in.charAt(c + 2) <= '9') {
                            ret.append(ch);
                        } else {
                            ret.append("&amp;");
                        }
                    }
                } else {
                    ret.append("&amp;");
                }
            } else if (ch == '"' && forcehtml == 0) {
                ret.append("&quot;");
            } else if (ch == '>' && forcehtml == 0) {
                ret.append("&gt;");
            } else if (ch == '<') {
                if (in.indexOf("<FORCE_HTML>", c) == c) {
                    forcehtml++;
                    c += 11;
                    ret.append("<FORCE_HTML>");
                } else if (in.indexOf("</FORCE_HTML>", c) == c) {
                    forcehtml--;
                    c += 12;
                    ret.append("</FORCE_HTML>");
                } else if (forcehtml == 0) {
                    ret.append("&lt;");
                } else {
                    ret.append(ch);
                }
            } else {
                if (forcehtml > 0 && ch == '>' && ret.toString().endsWith("<script")) {
                    ret.append("STOPPED");
                }
                ret.append(ch);
            }
        }
        String ret2 = ret.toString();
        if (props.getProperty("disableUrlLinks") == null && disableUrlLinks == false) {
            ret2 = addLinks(ret2, req);
        }
        return ret2;
    }

    public static String breakupLongLink(String link) {
        if (link.length() < 50) {
            return link;
        }

        int maxLength = 150;
        try {
            maxLength = Integer.parseInt("" + ContextManager.getGlobalProperties(0).get("breakupLongLinksMaxChars"));
        } catch (Exception ex) {
        }
        if (maxLength < 50) {
            maxLength = 150;
        }

        if (link.length() < maxLength) {
            return link;
        }

        StringBuffer newlink = new StringBuffer();
        for (int index = 0; index < link.length(); index += maxLength) {
            if ((index + maxLength) >= link.length()) {
                newlink.append(link.substring(index));
                break;
            }
            newlink.append(link.substring(index, index + maxLength) + "&#8203;");
        }

        return newlink.toString();
    }

    public static String addWebLinks(String input) {
        String lowercase = input.toLowerCase();

        int linkIndex;

        String prefix = "";
        String ret = "";
        String rest = "";
        while (true) {
            linkIndex = -1;

            int checkIndex = -1;
            checkIndex = lowercase.indexOf("http://");
            if (linkIndex == -1 || (checkIndex != -1 && checkIndex < linkIndex)) {
                linkIndex = checkIndex;
                prefix = "http://";
            }
            checkIndex = lowercase.indexOf("https://");
            if (linkIndex == -1 || (checkIndex != -1 && checkIndex < linkIndex)) {
                linkIndex = checkIndex;
                prefix = "https://";
            }
            checkIndex = lowercase.indexOf("notes://");
            if (linkIndex == -1 || (checkIndex != -1 && checkIndex < linkIndex)) {
                linkIndex = checkIndex;
                prefix = "notes://";
            }
            checkIndex = lowercase.indexOf("www.");
            if (linkIndex == -1 || (checkIndex != -1 && checkIndex < linkIndex)) {
                linkIndex = checkIndex;
                prefix = "www.";
            }
            checkIndex = lowercase.indexOf("file://");
            if (linkIndex == -1 || (checkIndex != -1 && checkIndex < linkIndex)) {
                linkIndex = checkIndex;
                prefix = "file://";
            }
            checkIndex = lowercase.indexOf("ftp://");
            if (linkIndex == -1 || (checkIndex != -1 && checkIndex < linkIndex)) {
                linkIndex = checkIndex;
                prefix = "ftp://";
            }

            if (linkIndex == -1) {
                rest = input;
                break;
            }

            // Skip links that already sit inside an anchor tag
            int startIndex = lowercase.indexOf("<a");
            int endIndex = lowercase.indexOf("/a>", linkIndex);
            if (startIndex > 0 && startIndex < linkIndex && linkIndex < endIndex) {
                ret += input.substring(0, endIndex + 2);
                rest = input.substring(endIndex + 2);
                input = rest;
                lowercase = input.toLowerCase();
                continue;
            }

            //Is this link part of an image tag?
            if (linkIndex > 4) {
                String preceding5 = lowercase.substring(linkIndex - 5, linkIndex);
                if (preceding5.indexOf("src=") >= 0) {
                    int endTag = input.indexOf("/>");
                    if (endTag > 0) {
                        linkIndex = endTag;
                    } else {
                        linkIndex += prefix.length();
                    }
                    ret += input.substring(0, linkIndex + 2);
                    rest = input.substring(linkIndex + 2);
                    input = rest;
                    lowercase = input.toLowerCase();
                    continue;
                }
            }

            Hashtable info = getAddress(input, linkIndex + prefix.length());

            if ("www.".equals(prefix)) {
                prefix = "http://www.";
            }

            String address = (String) info.get("address");
            int end = ((Integer) info.get("end")).intValue();

            String displayAddress = input.substring(linkIndex, end);
            ret += input.substring(0, linkIndex) + "<a href=\"" + prefix + address + "\" target=\"_blank\">" + breakupLongLink(displayAddress) + "</a>";
            rest = "";
            try {
                rest = input.substring(end);
                input = rest;
                lowercase = input.toLowerCase();
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
                break;
            }

            if (rest.length() < 1) {
                break;
            }
        }
        ret += rest;
        return ret;
    }

    public static String addEmbeddedAttachments(Request req, String input) {
        String attString = "[[image:";
        String lowercase = input.toLowerCase();
        int attIndex = lowercase.indexOf(attString);
        if (attIndex < 0) {
            return input;
        }

        String rest = "";
        String ret = "";
        String number = "";
        while (attIndex != -1) {
            int i = attIndex + attString.length();
            char c;
            try {
                c = input.charAt(i);
                number = "";
            } catch (Exception e) {
                ret += input.substring(0, i - 1);
                input = input.substring(i - 1);
                rest = input;
                attIndex = input.indexOf(attString);
                continue;
            }

            while (c != ']') {
                number += c;
                i++;
                try {
                    c = input.charAt(i);
                } catch (Exception e) {
                    break;
                }
            }

            long attId = -1;
            try {
                attId = Long.parseLong(number);
            } catch (Exception ex) {
            }

            boolean tagEnded = false;
            try {
                tagEnded = input.substring(i, i + 2).equals("]]");
            } catch (Exception ex) {
            }

            long bugId = -1;
            try {
                bugId = Long.parseLong((String) req.mCurrent.get("bugId"));
            } catch (Exception ex) {
            }
            try {
                bugId = Long.parseLong((String) req.mCurrent.get("rowBugId"));
            } catch (Exception ex) {
            }
            if (bugId == -1) {
                tagEnded = false;
            }

            if (tagEnded) {
                i += 2;
                BugManager bm = ContextManager.getBugManager(ContextManager.getContextId(req));
                Vector atts = bm.getAttachments(bugId);
                AttachmentDescriptor ad = null;
                for (int index = 0; atts != null && index < atts.size(); index++) {
                    if (((AttachmentDescriptor) atts.get(index)).mAttachmentId == attId) {
                        ad = (AttachmentDescriptor) atts.get(index);
                    }
                }
                if (ad == null) {
                    ret += input.substring(0, i - 1);
                    input = input.substring(i - 1);
                    rest = input;
                    attIndex = input.indexOf(attString);
                    continue;
                }
                String address = "<SUB URLADD>&page=com.other.ViewAttachment&CONTEXT=" + bm.mContextId + "&attachment=A" + attId + ".jpg";
                if (req.mLongTerm.get("FOR_NOTIFICATION") != null) {
                    address = "cid:ViewAttachmentCONTEXT=" + bm.mContextId + "attachment=A" + attId + ".att";
                }
                String imgAttributes = "xwidth: 100%; max-width: 100%; xheight: 100%; max-height: 80vh;";
                if (req.getAttribute("page").equals("com.other.MainMenu")) {
                    imgAttributes = "width: 100%; xmax-width: 30%; height: 100%; max-height: 50vh;";
                }
                String alt = ad.mOriginalFilename == null ? null : ad.mOriginalFilename.replace("\"", "&quot;");
                ret += input.substring(0, attIndex) +
                        "<FORCE_HTML>" +
                        "<a style=\"xwidth: auto; xmax-width: 100%;\" href=\"" + address + "\" data-imagelightbox=\"fitAttImg\">" +
                        "<img style=\"" + imgAttributes + "\" src=\"" + address + "\" alt=\"" + alt + "\" title=\"" + alt + "\">" +
                        "</a>" +
                        "</FORCE_HTML>";
                rest = "";
                try {
                    rest = input.substring(i);
                } catch (Exception e) {
                    rest = "";
                }
                if (rest.length() < 1) {
                    break;
                }
                input = rest;
                lowercase = input.toLowerCase();
                attIndex = lowercase.indexOf(attString);
            } else {
                ret += input.substring(0, i - 1);
                input = input.substring(i - 1);
                rest = input;
                attIndex = input.indexOf(attString);
            }
        }
        input = ret + rest;
        return input;
    }

    public static String addLinks(String input, Request req) {
        return tightAddLinks(input, req);
    }

    public static String tightAddLinks(String input, Request req) {
        int index = 0;
        if ((index = input.indexOf("<FBTNOSUB>")) >= 0) {
            String after = "";
            String before = input.substring(0, index);
            String nosub = input.substring(index + "<FBTNOSUB>".length());
            int index2 = nosub.indexOf("</FBTNOSUB>");
            if (index2 == 0) {
                after = nosub.substring("</FBTNOSUB>".length());
                nosub = "";
            } else if (index2 > 0) {
                after = nosub.substring(index2 + "</FBTNOSUB>".length());
                nosub = nosub.substring(0, index2);
            }
            return tightAddLinks(before, req) + nosub + tightAddLinks(after, req);
        }

        input = addWebLinks(input);
        input = addEmbeddedAttachments(req, input);

        if (req == null) {
            return input;
        }

        Hashtable strike = new Hashtable();
        Hashtable strings = ConfigInfo.getInstance(ContextManager.getContextId(req)).getHashtable(ConfigInfo.STRINGS);
        String strikeComp = HttpHandler.subst("<SUB sStrikeoutComparison>", null, strings);
        StringTokenizer st = new StringTokenizer(strikeComp, ",");
        while (st.hasMoreTokens()) {
            strike.put(st.nextToken(), "1");
        }

        Vector contextList = ContextManager.getAccessibleContextList(req);
        if (contextList.isEmpty() && req.mLongTerm.get(ConfigInfo.FOR_NOTIFICATION) != null) {
            contextList = ContextManager.getInstance().getContextsForUser((String) req.mLongTerm.get(ConfigInfo.FOR_NOTIFICATION));
        }

        for (int d = 0; d < contextList.size(); d++) {
            int contextId = ((Integer) contextList.elementAt(d)).intValue();
            Context context = ContextManager.getInstance().getContext(contextId);
            String bugString = context.getBugString();

            bugString = bugString.toLowerCase() + " ";
            String lowercase = input.toLowerCase();
            int bugIndex;
            bugIndex = lowercase.indexOf(bugString);
            if (bugString.trim().length() <= 0 || bugIndex < 0) {
                continue;
            }

            String rest = "";
            String ret = "";
            String number = "";
            while (bugIndex != -1) {
                char b = ' ';
                if (bugIndex > 0) {
                    b = input.charAt(bugIndex - 1);
                }
                if (!isBugLinkTerminator(b)) {
                    bugIndex = lowercase.indexOf(bugString, bugIndex + bugString.length());
                    if (bugIndex < 0) {
                        rest = input.toString();
                    }
                    continue;
                }

                int i = bugIndex + bugString.length();
                char c;
                try {
                    c = input.charAt(i);
                    number = "";
                } catch (Exception e) {
                    ret += input.substring(0, i - 1);
                    input = input.substring(i - 1);
                    bugIndex = input.indexOf(bugString);
                    continue;
                }

                l3:
                while (true) {
                    if (!isBugLinkTerminator(c)) {
                        if (c == '.') {
                            String toAdd = ".";
                            int j = i;
                            boolean terminate = false;
                            if (input.length() <= j + 1) {
                                terminate = true;
                            }
                            for (; input.length() > (j + 1); j++) {
                                char test = input.charAt(j + 1);
                                if (test == '.') {
                                    toAdd = toAdd + test;
                                } else {
                                    terminate = isBugLinkTerminator(test);
                                    break;
                                }
                            }
                            if (terminate) {
                                break l3;
                            }
                            i = j;
                            number = number + toAdd;
                        } else {
                            number += c;
                        }

                        i++;
                        try {
                            c = input.charAt(i);
                            continue;
                        } catch (Exception e) {
                        }
                    }
                    break;
                }

                boolean exists = false;
                try {
                    Long.parseLong(number);
                } catch (Exception e) {
                    number = getIdByUniqueId(number, contextId);
                }
                BugStruct bs = null;
                try {
                    BugManager bm = ContextManager.getBugManager(contextId);
                    bs = (BugStruct) bm.getBugList().get(new Long(number));
                    if (bs != null) {
                        exists = true;
                    } else {

                        String oldNumber = number;
                        number = getIdByUniqueId(number, contextId);
                        if (!number.equals(oldNumber)) {
                            bs = (BugStruct) bm.getBugList().get(new Long(number));
                            if (bs != null) {
                                exists = true;
                            }
                        }
                    }
                } catch (Exception e) {
                }

                if (exists) {
                    String preStrike = "";
                    String postStrike = "";
                    if (strike.get(bs.mCurrentStatus) != null) {
                        preStrike = "<s>";
                        postStrike = "</s>";
                    }
                    String address = "<SUB URLADD>&page=com.other.ViewBug&CONTEXT=" + contextId + "&bugId=" + number;
                    ret += input.substring(0, bugIndex) + "<FORCE_HTML><a href=\"" + address + "\">" + preStrike + input.substring(bugIndex, i) + postStrike + "</a></FORCE_HTML>";
                } else {
                    ret += input.substring(0, i);
                }
                rest = "";
                try {
                    rest = input.substring(i);
                } catch (Exception e) {
                    rest = "";
                }
                if (rest.length() < 1) {
                    break;
                }
                input = rest;
                lowercase = input.toLowerCase();
                bugIndex = lowercase.indexOf(bugString);
            }
            input = ret + rest;
        }

        return input;
    }

}
