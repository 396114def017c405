/*
 * Abstract base for admin pages that edit a DropdownHashtable list. handleSort either hands the
 * request's action to subclass hooks for add, edit, copy and clear or does delete and move
 * handling itself, then shows details of any object a hook returned. Delete asks for confirmation
 * first unless that is disabled, and runs handleDelete per context before removing the key.
 * generateExisting renders the rows and lets subclasses add description, title, style and extra
 * cells per row.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public abstract class GenericAdminList {

    public static final String ADD = "add";
    public static final String EDIT = "edit";
    public static final String COPY   = "copy";
    public static final String CLEAR  = "clear";
    public static final String DELETE = "delete";
    public static final String DELETEALL = "deleteAll";
    public static final String MOVEUP = "moveup";
    public static final String MOVEDOWN = "movedown";
    public static final String MOVETOP = "movetop";
    public static final String MOVEBOTTOM = "movebottom";

    /**
     * Hooks called from handleSort: the add, edit, copy and clear hooks return the object later
     * passed to showDetailInfo, and handleDelete returns whether the key should be removed from
     * the given context's table.
     */
    abstract Object handleAdd(Request r, DropdownHashtable h, String hashName);
    abstract Object handleEdit(Request r, DropdownHashtable h, String hashName);
    abstract Object handleCopy(Request r, DropdownHashtable h, String hashName);
    abstract Object handleClear(Request r, DropdownHashtable h, String hashName);
    abstract boolean handleDelete(Request r, DropdownHashtable h, String hashName);
    /**
     * Row hooks for generateExisting: getDescription goes into the first cell after the label and
     * getExtras just before the row closes; i is the caller's value passed through unchanged.
     */
    abstract String getDescription(Request r, String key, int i);
    abstract String getExtras(String key, int i);
    abstract void showDetailInfo(Request r, Object o);

    /**
     * Default adds nothing after an item's label; overrides return markup appended right after the
     * escaped key.
     */
    public String titleTag(String key, int mContextId) {
        return "";
    }

    /**
     * Replaces an empty name with "no name" and always passes the text through
     * CheckMailSearch.commaReplacer; s must not be null.
     */
    public static String safeAdminText(String s) {
        if (s.length()==0) s+="no name";
        s = CheckMailSearch.commaReplacer(s);
        return s;
    }

    /**
     * Escapes double quote, greater-than, less-than and ampersand and copies all other characters,
     * so Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
     */
    public static String convertHtmlReserved(String args) {
        StringBuffer ret = new StringBuffer("");
        for (int i=0; i<args.length(); i++) {
            char ch = args.charAt(i);
            if (ch == '\"') {
                ret.append("&quot;");
            }
            else if (ch == '>') {
                ret.append("&gt;");
            }
            else if (ch == '<') {
                    ret.append("&lt;");
            }
            else if (ch == '&') {
                    ret.append("&amp;");
            }
            else {
                ret.append(ch);
            }
        }
        return ret.toString();
    }

    /**
     * Returns the object produced by an add, edit, copy or clear hook, or null for any other
     * action, for a SORTORDER update or when an exception was caught.
     */
    public Object handleSort(Request r, DropdownHashtable h, String hashName) {
        Object obj = null;
        ConfigInfo ci = ContextManager.getConfigInfo(r);
        try {
            String sortOrderUpdate = r.getAttribute("SORTORDERUPDATE");
            // A non-empty SORTORDERUPDATE stores the SORTORDER value in the table under that same
            // key and skips the action.
            if (sortOrderUpdate!=null && sortOrderUpdate.length()>0) {
                h.put("SORTORDER", r.getAttribute("SORTORDER"));
                ci.updateHashtable(hashName, h);
            }
            else {
                String key = r.getAttribute("key");
                String action = r.getAttribute("action");
                if (ADD.equals(action)) {
                    obj = handleAdd(r, h, hashName);
                }
                else if (EDIT.equals(action)) {
                    obj = handleEdit(r, h, hashName);
                }
                else if (COPY.equals(action)) {
                    // Copying a key that is not in the table is treated as an add.
                    if (h.get(key)==null) {
                        obj = handleAdd(r, h, hashName);
                    }
                    else {
                        obj = handleCopy(r, h, hashName);
                    }
                }
                else if (CLEAR.equals(action)) {
                    obj = handleClear(r, h, hashName);
                }
                else if (DELETE.equals(action)) {

                    Properties props = ContextManager.getGlobalProperties(r);
                    boolean confirmDelete = props.getProperty("disableConfirmDelete")==null;
                    // Confirmation runs only when disableConfirmDelete is unset and mCurrent has
                    // neither confirmed-delete nor configsequence; a deleteAll request is recorded
                    // in mLongTerm as CD-deleteAll along with the page, key and category.
                    if (confirmDelete && r.mCurrent.get("confirmed-delete")==null && r.mCurrent.get("configsequence")==null) {
                        if (r.mCurrent.get("deleteAll")!=null) r.mLongTerm.put("CD-deleteAll", "1");
                        r.mLongTerm.put("CD-forwardpage", r.mCurrent.get("page"));
                        if (r.mLongTerm.get("CD-otherForwardPage")!=null) r.mCurrent.put("page", r.mLongTerm.get("CD-otherForwardPage"));
                        r.mLongTerm.put("CD-key", key);
                        if (r.mCurrent.get("category")!=null) {
                            r.mLongTerm.put("CD-category", r.mCurrent.get("category"));
                        }
                        r.mCurrent.put("page", "com.other.ConfirmDelete");
                        HttpHandler.getInstance().processChain(r);
                    }
                    else {
                        ContextManager.getInstance();
                        // Every context from getContextList is visited, but only the current one
                        // is processed unless deleteAll is present; with contexts 1, 2 and 3 and
                        // current context 2, a plain delete touches only 2 while deleteAll touches
                        // all three.
                        Enumeration e = ContextManager.getContextList();
                        Integer next; ConfigInfo nextCi; DropdownHashtable hNext;
                        while (e.hasMoreElements()) {
                            next = (Integer) e.nextElement();

                            if (next.intValue()==ContextManager.getContextId(r) || r.mCurrent.get("deleteAll")!=null) {
                        	nextCi = ContextManager.getConfigInfo(next.intValue());
                        	hNext = (DropdownHashtable) nextCi.getHashtable(hashName);
                        	// CONTEXT is pointed at the context being processed while handleDelete
                        	// runs and set back to the current context's id afterwards.
                        	r.mCurrent.put("CONTEXT", next);
                        	// The key is removed and the table updated only when handleDelete
                        	// returns true, so a subclass can refuse the delete for that context.
                        	if (handleDelete(r, hNext, hashName)) {
                                    hNext.remove(key);
                                    // use the next ci
                                    nextCi.updateHashtable(hashName, hNext);
                                }
                        	r.mCurrent.put("CONTEXT", ci.mContextId);
                            }
                        }
                    }

                }
                else if (MOVEUP.equals(action)) {
                    // h is already declared a DropdownHashtable, so this test only skips the move
                    // when h is null.
                    if (h instanceof DropdownHashtable) {
                        DropdownHashtable dh = h;
                        dh.moveup(key);
                        ci.updateHashtable(hashName, h);
                    }
                }
                else if (MOVEDOWN.equals(action)) {
                    if (h instanceof DropdownHashtable) {
                        DropdownHashtable dh = h;
                        dh.movedown(key);
                        ci.updateHashtable(hashName, h);
                    }
                }
                else if (MOVETOP.equals(action)) {
                    if (h instanceof DropdownHashtable) {
                        DropdownHashtable dh = h;
                        dh.movetop(key);
                        ci.updateHashtable(hashName, h);
                    }

                }
                else if (MOVEBOTTOM.equals(action)) {
                    if (h instanceof DropdownHashtable) {
                        DropdownHashtable dh = h;
                        dh.movebottom(key);
                        ci.updateHashtable(hashName, h);
                    }
                } else if ("reorder".equals(action)) {
                    // The new order arrives as URL-encoded row ids in THELIST[]; decoding undoes
                    // the encoding generateExisting applies to each row id.
                    String[] vals = r.getAttributes("THELIST[]");
                    for (int i=0;i<vals.length;i++) vals[i] = LocalUrlDecoder.decode(vals[i]);
                    if (h instanceof DropdownHashtable) {
                        DropdownHashtable dh = h;
                        dh.reorder(vals);
                        ci.updateHashtable(hashName, h);
                    }
                }

            }
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e);
        }

        // Only a non-null hook result is shown, after the try block has finished all table
        // updates.
        if (obj != null) showDetailInfo(r, obj);
        return obj;
    }

    public String generateExisting(Request r, Hashtable h, String hashName, int i) {

        return generateExisting(r, h, hashName, null, null, false, i);

    }

    public String generateExisting(Request r, Hashtable h, String hashName, String other, String desc, int i) {

        return generateExisting(r, h, hashName, other, desc, false, i);

    }

    /**
     * Default style for both cells of a row; for the first cell the result directly follows "<td",
     * so a non-empty override should begin with a space.
     */
    public String getSpecialCellStyle(String key, int i) {
        return "";
    }

    /**
     * Builds only a tbody with id THELIST, every row having move arrows and the handle class, in
     * the order h.keys() yields; h must not be null.
     */
    public String generateExisting(Request r, Hashtable h, String hashName, String other, String desc, boolean displayValue, int i) {

        StringBuffer existing = new StringBuffer("<tbody id=\"THELIST\">");
        Enumeration e = h.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = h.get(key);
            String item = key.toString();

            String cellStyle = getSpecialCellStyle(item, i);

            if (!"SORTORDER".equals(item)) {
                existing.append("<tr id=\"" + UrlEncoder.encode(item) + "\">");
                existing.append("<td" + cellStyle + "><NOBR>");
                existing.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=moveup&key=" + UrlEncoder.encode(item) + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/up_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveUp>\" ALT=\"<SUB sImgMoveUp>\"></a>");
                existing.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=movedown&key=" + UrlEncoder.encode(item) + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/down_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveDown>\" ALT=\"<SUB sImgMoveDown>\"></a>");
                existing.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=movetop&key=" + UrlEncoder.encode(item) + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/top_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveTop>\" ALT=\"<SUB sImgMoveTop>\"></a>");
                existing.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=movebottom&key=" + UrlEncoder.encode(item) + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/bottom_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveBottom>\" ALT=\"<SUB sImgMoveBottom>\"></a>");
                if (other!=null) {
                    Object check = ContextManager.getGlobalProperties(0).get("com.other.HttpHandler.default");
                    if (check==null || !check.equals("com.other.Install")) {
                        existing.append(" [ <A id=\"Edit-" + UrlEncoder.encode(item) + "\" HREF=\"<SUB URLADD>&page=" + other + "&category=" + hashName + "&key=" + UrlEncoder.encode(item) + "\">" + desc + "</a> ]");
                    }
                }

                existing.append("&nbsp;&nbsp;");
                existing.append("<SPAN class=handle>");
                // Only the users table shows its value instead of the key, and titleTag is added
                // only for other tables.
                if (hashName.equals(ConfigInfo.USERS)) {
                    existing.append(convertHtmlReserved((String)value));
                }
                else {
                    existing.append(convertHtmlReserved(item));
                    existing.append(titleTag(item, i));
                }
                if (displayValue) existing.append("=" + convertHtmlReserved(String.valueOf(value)));
                existing.append("</SPAN>");
                existing.append("</NOBR>");

                existing.append(getDescription(r, key.toString(), i));

                existing.append("</td>");


                existing.append("<td " + cellStyle + " valign=top><NOBR>");
                existing.append(" [ <A id=\"Delete-" + UrlEncoder.encode(item) + "\" HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=delete&key=" + UrlEncoder.encode(item) + "\"><SUB sDelete></a> ");
                // AdminLanguage rows get a second delete link with deleteAll=1, which handleSort's
                // delete branch looks for in mCurrent to delete the key in every context.
                if (this instanceof AdminLanguage) {
                    existing.append(" <A id=\"Delete-" + UrlEncoder.encode(item) + "\" HREF=\"<SUB URLADD>&page=<SUB page>&category=" + hashName + "&action=delete&deleteAll=1&key=" + UrlEncoder.encode(item) + "\" title=\"<SUB sDeleteAll>\"><SUB sAll></a> ");
                }
                existing.append("]</NOBR></td>");


                // getExtras output follows the delete cell, so any cells it emits appear after the
                // delete column.
                existing.append(getExtras(key.toString(), i));

                existing.append("</tr>\n");
            }
        }
        existing.append("</tbody>");
        return existing.toString();

    }

}
