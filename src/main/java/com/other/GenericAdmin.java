/*
 * Handles admin edits to a named list held in a Hashtable and renders that list as HTML.
 * handleSort reads the key and action from the request, then deletes, moves or reorders items or
 * stores a sort order. Each changed table is handed back to the ConfigInfo of the current context,
 * or of every accessible context for deleteAll. Deletes first detour to a confirmation page unless
 * that is disabled or the request is already confirmed. generateExisting builds rows whose links
 * carry the same category, action and key parameters that handleSort reads.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class GenericAdmin {

    public static final String ADD = "add";
    public static final String DELETE = "delete";
    public static final String DELETEALL = "deleteAll";
    public static final String MOVEUP = "moveup";
    public static final String MOVEDOWN = "movedown";
    public static final String MOVETOP = "movetop";
    public static final String MOVEBOTTOM = "movebottom";
    public static final String MOVEPOS = "movePos";
    public static final String REORDER = "reorder";


    /**
     * Empty hook called with the key just before a confirmed single delete removes it; a subclass
     * can override it to act on the item first, and deleteAllConfirmationCallback plays the same
     * role once before a confirmed deleteAll.
     */
    public void deleteConfirmationCallback(Request r, String key) {
    }

    public void deleteAllConfirmationCallback(Request r, String key) {
    }

    public static String safeAdminText(String s) {
        return safeAdminText(s, false);
    }

    /**
     * s must not be null, since length() is called on it; an empty name is replaced by "no name",
     * and commas go through CheckMailSearch.commaReplacer unless allowCommas is true.
     */
    public static String safeAdminText(String s, boolean allowCommas) {
        if (s.length() == 0) s += "no name";
        if (!allowCommas) s = CheckMailSearch.commaReplacer(s);
        return s;
    }

    /**
     * Escapes only double quote, greater-than, less-than and ampersand and copies every other
     * character, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    public static String convertHtmlReserved(String args) {
        StringBuffer ret = new StringBuffer("");
        for (int i = 0; i < args.length(); i++) {
            char ch = args.charAt(i);
            if (ch == '\"') {
                ret.append("&quot;");
            } else if (ch == '>') {
                ret.append("&gt;");
            } else if (ch == '<') {
                ret.append("&lt;");
            } else if (ch == '&') {
                ret.append("&amp;");
            } else {
                ret.append(ch);
            }
        }
        return ret.toString();
    }

    /**
     * Applies one admin action from the request to table h named hashName; any exception,
     * including a bad pos number, goes to ExceptionHandler instead of reaching the caller.
     */
    public void handleSort(Request r, Hashtable h, String hashName) {
        ConfigInfo ci = ContextManager.getConfigInfo(r);
        try {
            // A non-empty SORTORDERUPDATE takes priority over any action and stores the request's
            // SORTORDER value in the table itself; if that attribute is absent, Hashtable.put
            // throws NullPointerException, which the catch below handles.
            String sortOrderUpdate = r.getAttribute("SORTORDERUPDATE");
            if (sortOrderUpdate != null && sortOrderUpdate.length() > 0) {
                h.put("SORTORDER", r.getAttribute("SORTORDER"));
                ci.updateHashtable(hashName, h);
            } else {
                String key = r.getAttribute("key");
                String action = r.getAttribute("action");
                if (DELETE.equals(action)) {

                    Properties props = ContextManager.getGlobalProperties(r);
                    boolean confirmDelete = props.getProperty("disableConfirmDelete") == null;
                    // The detour runs only when disableConfirmDelete is unset and mCurrent holds
                    // neither confirmed-delete nor configsequence; page, optional
                    // otherForwardPage, key and category are saved in mLongTerm under CD- names,
                    // then processChain runs with the page switched to ConfirmDelete.
                    if (confirmDelete && r.mCurrent.get("confirmed-delete") == null && r.mCurrent.get("configsequence") == null) {
                        r.mLongTerm.put("CD-forwardpage", r.mCurrent.get("page"));
                        if (r.mCurrent.get("otherForwardPage") != null) {
                            r.mLongTerm.put("CD-otherForwardPage", r.mCurrent.get("otherForwardPage"));
                        }
                        r.mLongTerm.put("CD-key", key);
                        if (r.mCurrent.get("category") != null) {
                            r.mLongTerm.put("CD-category", r.mCurrent.get("category"));
                        }
                        r.mCurrent.put("page", "com.other.ConfirmDelete");
                        HttpHandler.getInstance().processChain(r);
                    } else {
                        deleteConfirmationCallback(r, key);

                        h.remove(key);
                        // use the current ci
                        ci.updateHashtable(hashName, h);
                    }

                } else if (DELETEALL.equals(action)) {
                    Properties props = ContextManager.getGlobalProperties(r);
                    // Same rule as single delete, but governed by disableConfirmDeleteAll and
                    // confirmed-deleteAll and forwarding to ConfirmDeleteAll.
                    boolean confirmDeleteAll = props.getProperty("disableConfirmDeleteAll") == null;
                    if (confirmDeleteAll && r.mCurrent.get("confirmed-deleteAll") == null && r.mCurrent.get("configsequence") == null) {
                        r.mLongTerm.put("CD-forwardpage", r.mCurrent.get("page"));
                        if (r.mCurrent.get("otherForwardPage") != null) {
                            r.mLongTerm.put("CD-otherForwardPage", r.mCurrent.get("otherForwardPage"));
                        }
                        r.mLongTerm.put("CD-key", key);
                        if (r.mCurrent.get("category") != null) {
                            r.mLongTerm.put("CD-category", r.mCurrent.get("category"));
                        }
                        r.mCurrent.put("page", "com.other.ConfirmDeleteAll");
                        HttpHandler.getInstance().processChain(r);
                    } else {
                        deleteAllConfirmationCallback(r, key);

                        // The key is removed from the hashName table of each context returned for
                        // this request, each table fetched from and given back to its own
                        // ConfigInfo rather than through h.
                        Vector contextList = ContextManager.getAccessibleContextList(r);
                        Vector v = new Vector();
                        int next; ConfigInfo nextCi; Hashtable nextH;
                        String category = "";
                        for (int d=0;d<contextList.size();d++) {
                            next = (Integer)contextList.elementAt(d);
                            nextCi = ContextManager.getConfigInfo(next);
                            nextH = nextCi.getHashtable(hashName);
                            nextH.remove(key);
                            // use the next ci
                            nextCi.updateHashtable(hashName, nextH);
                        }

                    }
                } else if (MOVEUP.equals(action)) {
                    // Move actions change h only when it is a DropdownHashtable; for a plain
                    // Hashtable nothing is moved or updated.
                    if (h instanceof DropdownHashtable) {
                        DropdownHashtable dh = (DropdownHashtable) h;
                        dh.moveup(key);
                        ci.updateHashtable(hashName, h);
                    }
                } else if (MOVEDOWN.equals(action)) {
                    if (h instanceof DropdownHashtable) {
                        DropdownHashtable dh = (DropdownHashtable) h;
                        dh.movedown(key);
                        ci.updateHashtable(hashName, h);
                    }
                } else if (MOVETOP.equals(action)) {
                    if (h instanceof DropdownHashtable) {
                        DropdownHashtable dh = (DropdownHashtable) h;
                        dh.movetop(key);
                        ci.updateHashtable(hashName, h);
                    }
                } else if (MOVEBOTTOM.equals(action)) {
                    if (h instanceof DropdownHashtable) {
                        DropdownHashtable dh = (DropdownHashtable) h;
                        dh.movebottom(key);
                        ci.updateHashtable(hashName, h);
                    }
                } else if (MOVEPOS.equals(action)) {
                    // pos is parsed before the type check, so a missing or non-numeric pos throws
                    // even for a plain Hashtable; pos=3 reaches movepos as 2.
                    int pos = Integer.parseInt(r.getAttribute("pos"));
                    if (h instanceof DropdownHashtable) {
                        DropdownHashtable dh = (DropdownHashtable) h;
                        dh.movepos(key, pos - 1);
                        ci.updateHashtable(hashName, h);
                    }
                } else if (REORDER.equals(action)) {
                    // THELIST[] carries the keys in their new order; decoding in place undoes the
                    // URL encoding that generateExisting applies to each row id.
                    String[] vals = r.getAttributes("THELIST[]");
                    for (int i=0;i<vals.length;i++) vals[i] = LocalUrlDecoder.decode(vals[i]);
                    if (h instanceof DropdownHashtable) {
                        DropdownHashtable dh = (DropdownHashtable) h;
                        dh.reorder(vals);
                        ci.updateHashtable(hashName, h);
                    }
                }

            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    public String generateExisting(Hashtable h, String hashName) {
        return generateExisting(h, hashName, null, null, false, null);
    }

    public String generateExisting(Hashtable h, String hashName, String other, String desc) {
        return generateExisting(h, hashName, other, desc, false, null);
    }

    /**
     * Returns an empty string for a null table; otherwise one row per key except SORTORDER, with
     * move arrows only for manually ordered lists, an optional link to page other labelled desc,
     * the label, delete links and an optional extra cell.
     */
    public String generateExisting(Hashtable h, String hashName, String other, String desc, boolean displayValue, Vector additionalColumn) {
        if (h == null) return "";

        boolean alphabetical = false;
        String enableTbodyDragClass = "id=\"THELIST\"";
        String enableSpanDragClass = "class=handle";
        Enumeration e;
        if (h instanceof DropdownHashtable) {
            DropdownHashtable dh = (DropdownHashtable) h;
            e = dh.getKeysForList(null);
            // A DropdownHashtable whose sort order is not LOAD is shown sorted, so the arrows, the
            // THELIST id and the handle class used for dragging are left out; other tables keep
            // them and follow the order h.keys() yields.
            if (dh.getSortOrder() != DropdownHashtable.LOAD) {
                alphabetical = true;
                enableTbodyDragClass = "";
                enableSpanDragClass = "";
            }
        } else {
            e = h.keys();
        }

        StringBuffer existing = new StringBuffer("\n<table cellspacing=0 cellpadding=0><tbody " + enableTbodyDragClass + ">");
        int count = 0;

        // The users list labels its delete link with the suspend placeholder, and the deleteAll
        // label is that placeholder followed by All.
        String deleteString = "<SUB sDelete>";
        if (hashName.equals("users")) deleteString = "<SUB sSuspend>";
        String deleteAllString = deleteString + " All";

        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = h.get(key);
            String project = key.toString();
            // SORTORDER is a setting that handleSort stores in the same table, not an item, so it
            // gets no row.
            if (!"SORTORDER".equals(project)) {
                existing.append("\n<tr id=\"" + UrlEncoder.encode(project) + "\"><td><NOBR> &#8226; ");
                if (!alphabetical) {
                    existing.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=moveup&key=" + UrlEncoder.encode(project) + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/up_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveUp>\" ALT=\"<SUB sImgMoveUp>\"></a>");
                    existing.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=movedown&key=" + UrlEncoder.encode(project) + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/down_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveDown>\" ALT=\"<SUB sImgMoveDown>\"></a>");
                    existing.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=movetop&key=" + UrlEncoder.encode(project) + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/top_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveTop>\" ALT=\"<SUB sImgMoveTop>\"></a>");
                    existing.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=movebottom&key=" + UrlEncoder.encode(project) + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/bottom_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveBottom>\" ALT=\"<SUB sImgMoveBottom>\"></a> ");
                }
                if (other != null) {
                    // The extra link is omitted while context 0's default handler property is
                    // com.other.Install.
                    Object check = ContextManager.getGlobalProperties(0).get("com.other.HttpHandler.default");
                    if (check == null || !check.equals("com.other.Install")) {
                        existing.append(" [ <A HREF=\"<SUB URLADD>&page=" + other + "&category=" + hashName + "&key=" + UrlEncoder.encode(project) + "\">" + desc + "</a> ] ");
                        // A restore page also gets an all variant by appending All to the page
                        // value: other X&action=restore gives page=X&action=restoreAll.
                        if (other.endsWith("action=restore")) {
                            existing.append(" [ <A HREF=\"<SUB URLADD>&page=" + other + "All&category=" + hashName + "&key=" + UrlEncoder.encode(project) + "\">" + desc + " All</a> ] ");
                        }
                    }
                }
                existing.append("<SPAN " + enableSpanDragClass + ">");
                // For the two user tables the value, cast to String, is shown instead of the key,
                // while the links still use the key.
                if (hashName.equals(ConfigInfo.USERS) || hashName.equals(ConfigInfo.SUSPENDED_USERS)) {
                    existing.append(convertHtmlReserved((String) value));
                } else {
                    existing.append(convertHtmlReserved(project));
                }
                if (displayValue) {
                    existing.append("=" + convertHtmlReserved(String.valueOf(value)));
                }
                existing.append("</SPAN>");
                existing.append(" [ <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=delete&key=" + UrlEncoder.encode(project) + "\">" + deleteString + "</a> ]");
                existing.append(" [ <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=deleteAll&key=" + UrlEncoder.encode(project) + "\">" + deleteAllString + "</a> ]");
                existing.append("</NOBR></td>");
                // additionalColumn is indexed by count, which counts only rendered rows, so its
                // elements must follow the key order and be at least as many as the rows, or
                // elementAt throws ArrayIndexOutOfBoundsException.
                if (additionalColumn != null && !additionalColumn.isEmpty()) {
                    Object extraInfo = additionalColumn.elementAt(count);
                    existing.append("<td width=10> </td><td><NOBR>" + extraInfo + "</NOBR></td>");
                }

                existing.append("</tr>");
                count++;
            }
        }
        existing.append("\n</tbody></table><p></p>");
        return existing.toString();
    }
}
