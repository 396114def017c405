/*
 * Renders the edit page for an existing record and supplies static helpers that the view and
 * notification pages also call. process loads the bug, turns away read-only sessions and
 * edit-locked records, then calls setupBugDetailTable. That method fills req.mCurrent with HTML
 * fragments for built-in fields, dropdowns, attachments and history, and a template expands them
 * through its <SUB name> placeholders. bugHistoryTable renders every history entry as HTML and as
 * plain text, comparing each entry with earlier values to show what changed; getAttachTable
 * renders the attachment folder tree, detail tables and client-side script through recursive
 * helpers that append into shared buffers. The other helpers format dates in the user's or
 * server's time zone, escape text for HTML and JavaScript, and turn URLs, bug references and
 * [[image:N]] tags into links; req.mCurrent is the main channel between all these methods, so the
 * order in which keys are written matters.
 */
package com.other;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class ModifyBug implements Action {
  /**
   * Attribute fragment with a space on both sides, so it can be concatenated straight into a tag
   * without extra spacing.
   */
  static String mBgString = " bgcolor=\"#D0D0D0\" ";

  /**
   * Upper bound on attachment prompts; getAttachmentPrompts and getAttachmentInputs write the same
   * bound as the literal 15, so changing only this constant does not change their behaviour.
   */
  public static final int MAX_PROMPTS = 15;

  /**
   * Name of the req.mCurrent key where bugHistoryTable stores a Vector of field-number strings
   * changed in the last history entry; bugHistoryTable writes the key as a literal string, so the
   * two must stay equal.
   */
  public static final String CHANGED_FIELDS_LIST = "CHANGED_FIELDS_LIST";
  public static final String EXTRA_STEPS_ON_QUICKVIEW_CLOSE = "extraStepsOnQuickViewClose";

/* -------------------------------- *
 *    V I E W    S E C T I O N
 * -------------------------------- */

/* --------------------------------*
 *   H T M L   O U T P U T   C O D E
 * --------------------------------*/

  public static String fixDescription(String in) {
    // Text carrying the HtmlDescription.FIT_TINY marker is rich text and is returned untouched so
    // its markup keeps its own line structure; everything else, including null, goes to the
    // two-argument version, which turns line breaks into <br> and null into "".
    if (in != null && in.indexOf(HtmlDescription.FIT_TINY) >= 0)
      return in;
    else
      return fixDescription(in, "<br>");
  }

  /**
   * Replaces each line break with replace while copying all other characters. A CR always produces
   * one replacement; an LF produces one only when it does not directly follow a CR, so CRLF, lone
   * CR and lone LF each count as one break. Example with "<br>": "a\r\nb\nc\rd" becomes
   * "a<br>b<br>c<br>d". Null input yields an empty string.
   */
  public static String fixDescription(String in, String replace) {
    if (in == null)
      return "";
    // The start value only needs to differ from '\r', so an LF at position 0 is still replaced.
    char lastCh = '0';
    StringBuffer ret = new StringBuffer("");
    for (int c = 0; c < in.length(); c++) {
      char ch = in.charAt(c);
      if (ch == '\r')
        ret.append(replace);
      else if (ch == '\n' && lastCh != '\r')
        ret.append(replace);
      else
        ret.append(ch);
      // Remembering the previous character is what lets the LF of a CRLF pair be dropped after the
      // CR already produced the replacement.
      lastCh = ch;
    }
    return ret.toString();
  }

  /**
   * Prepares text for a JavaScript string literal delimited by single or double quotes: a CR
   * becomes a space, an LF becomes the two characters backslash-n, and both quote kinds and the
   * backslash get a preceding backslash. Example: it's "x" becomes it\'s \"x\". Null yields an
   * empty string.
   */
  public static String escapeForJavascript(String in) {
    if (in == null)
      return "";
    StringBuffer ret = new StringBuffer("");
    for (int c = 0; c < in.length(); c++) {
      char ch = in.charAt(c);
      if (ch == '\r')
        ret.append(" ");
      else if (ch == '\n')
        ret.append("\\n");
      else if (ch == '\'')
        ret.append("\\\'");
      else if (ch == '\"')
        ret.append("\\\"");
      else if (ch == '\\')
        ret.append("\\\\");
      else
        ret.append(ch);
    }
    return ret.toString();
  }

  /**
   * Turns one stored custom-field value into display text according to the field's type. obj must
   * be non-null, since toString is called on it in every branch; the history code guarantees that
   * by substituting "" first. Dates are stored as millisecond counts in text, numbers are rounded
   * or formatted as currency, user lists are converted to tag strings, custom types delegate to
   * the field itself, and parent or child tracking fields render as nothing.
   */
  public static String convertUserField(Request req, UserProfile up, UserField uf, Object obj) {
    if (uf.mType == UserField.TEXTAREA_TYPE) {
      return obj.toString();
    } else if (uf.mType == UserField.DATE_TYPE) {
      try { 
        // The stored text must parse as a long count of milliseconds; any failure, including a
        // non-numeric value, leaves obj unchanged so the raw text is shown instead of an error.
        Date date = new Date(new Long(obj.toString()).longValue());
        obj = fixHistoryDate(date, up);
      } catch (Exception ex) { 
        /* Show raw value */
      }
      // Reached both after a successful conversion, where obj now holds the formatted date string,
      // and after a failed one, where it still holds the raw value.
      return obj.toString();
    } else if (uf.mType == UserField.NUMBER_TYPE) {
      fixDecimalPlaces(obj.toString(), uf.mDecimalPlaces);
      // Currency fields are formatted by UserField from the raw object; other numbers are rounded
      // to the field's decimal places, for example "2.345" with 2 places gives "2.35". Text that
      // is not a number makes fixDecimalPlaces throw NumberFormatException, which leaves this
      // method.
      if (uf.mCurrency) 
        return UserField.formatCurrencyValue(req, obj);
      else 
        return fixDecimalPlaces(obj.toString(), uf.mDecimalPlaces);
    } else if (uf.mType == UserField.USER_LIST_TYPE || uf.mType == UserField.GROUP_LIST_TYPE) {
      String text = obj.toString();
      // Only user lists are turned into tag strings for the request's context; group lists are
      // shown exactly as stored.
      if (uf.mType == UserField.USER_LIST_TYPE) {
        int contextId = ContextManager.getContextId(req);
        text = UserProfile.getTagString(text, contextId);
      }
      return text;
    } else if (uf.mType == UserField.CUSTOM_TYPE) {
      // Custom field types supply their own history rendering, given the request and the viewer's
      // profile.
      return uf.customHistoryFormat(req, obj, up);
    } else if (uf.mType == UserField.PARENTTRACK_TYPE || uf.mType == UserField.CHILDTRACK_TYPE) {
      // Parent and child tracking fields contribute an empty string, so their history cells are
      // blank.
      return "";
    } else
      return obj.toString();
  }

  /**
   * Builds the small icon links that open an entry in the HtmlDescription popup as HTML, plain
   * text or print view, and stores them in req.mCurrent under key instead of returning them. The
   * caller puts a <SUB key> placeholder in the label cell so the icons appear when the template is
   * expanded. bugInfo is appended to each URL as-is and must therefore begin with "&".
   */
  public static void addTextFormatLinks(Request req, int id, String key, String bugInfo) {
    String imgPath = "<SUB REVISIONPREFIX>com/other/", sHideLinks = req.getAttribute("HideLinks");
    String onClickHTML = " onclick=\"popup = window.open('<SUB URLADD>&page=com.other.HtmlDescription&dHTML=true"+bugInfo+"', 'Description', 'location=no,height=300,width=580,scrollbars=yes,resizable=yes'); return false;\"";
    String onClickPlain = " onclick=\"popup = window.open('<SUB URLADD>&page=com.other.HtmlDescription&dHTML=false"+bugInfo+"', 'Description', 'location=no,height=300,width=580,scrollbars=yes,resizable=yes'); return false;\"";
    String onClickPrint = " onclick=\"popup = window.open('<SUB URLADD>&page=com.other.HtmlDescription&print=true&dHTML=true"+bugInfo+"', 'Description', 'menubar=yes,location=no,height=300,width=580,scrollbars=yes,resizable=yes'); return false;\"";
    // When HideLinks is exactly "true" the output is for e-mail: images are referenced as cid:
    // inline parts and the onclick popup handlers are dropped, leaving plain target=_blank links
    // with no script.
    if (sHideLinks != null && sHideLinks.length() != 0 && sHideLinks.compareTo("true")==0) { 
      imgPath = "cid:";
      onClickHTML = "";
      onClickPlain = "";
      onClickPrint = "";
    }
    // The href repeats the same URL as the onclick handler, so the link still opens the page in a
    // new window when the handler is absent, as in e-mail.
    String hImg = "<A target=\"_blank\" href=\"<SUB URLADD>&page=com.other.HtmlDescription&dHTML=true"+bugInfo+"\">" + "<img width=12 height=12 src=\""+imgPath+"H.gif\" title=\"<SUB sViewHTML>\" alt=\"<SUB sViewHTML>\" border=0"+ onClickHTML+ "></A>";
    String tImg = "<A target=\"_blank\" href=\"<SUB URLADD>&page=com.other.HtmlDescription&dHTML=false"+bugInfo+"\">" + "<img width=12 height=12 src=\""+imgPath+"T.gif\" title=\"<SUB sViewPlain>\" alt=\"<SUB sViewPlain>\" border=0" + onClickPlain + "></A>";
    
    String pImg ="";
    Properties props0 = ContextManager.getGlobalProperties(0);
    // With the global property OLRT equal to "1" only the printer icon is emitted; the HTML and
    // plain-text icons are blanked.
    if ("1".equals(props0.get("OLRT"))) {
      pImg = "<A target=\"_blank\" href=\"<SUB URLADD>&page=com.other.HtmlDescription&print=true&dHTML=true"+bugInfo+"\">" + 
             "<img width=16 height=16 src=\""+imgPath+"Printer.png\" title=\"<SUB sViewPrint>\" alt=\"<SUB sViewPrint>\" border=0" + onClickPrint + "></A>";
      tImg = "";
      hImg = "";
    }
    String imgs = pImg+tImg+hImg;
    // History keys such as TF_DEFAULT22_H3 contain "_H" after position 0 and get an extra
    // transparent spacer image after the icons; a key that starts with "_H" does not.
    if (key.indexOf("_H")>0) {
      imgs += "<img width=12 height=12 src=\""+imgPath+"trans16.gif\" border=0 alt=\"Transparent Image\">";
    }

    // The id is built from the field number passed in, for example 22 for the description, not
    // from key.
    String sIm = "<td id=field"+id+"Icons style='padding:0px;'>"+imgs+"</td>";
    String iconTable = "<table class=labelIcons align=right style=\"display: inline;\" cellpadding=0 cellspacing=0><tr>"+sIm+"</tr></table>";
    // A later call with the same key replaces the stored markup, so each key holds only the icons
    // from its most recent call.
    req.mCurrent.put(key, iconTable);
  }

    //
    // Builds the bug history section, both as HTML and as plain text.
    //
    public static String bugHistoryTable(Request req,
                                         BugStruct bs,
                                         Vector elementList,
                                         Hashtable fieldControl,
                                         WorkflowStruct wf,
                                         UserProfile up
                                         )
    {
        // Besides returning the HTML, this stores the plain-text rendering under
        // bugHistoryTextOnly, the last entry's rendering under LatestHistoryEntry and
        // LatestHistoryEntryTextOnly (or blank notification keys), the list of fields changed by
        // the last entry, and a TF_ icon entry for every cell whose value looks like HTML.
        // elementList limits which fields appear, with null meaning all; fieldControl and wf
        // decide visibility per field and for the whole section.
        StringBuffer history = new StringBuffer("");
        StringBuffer historyTextOnly = new StringBuffer("");
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        BugManager bm = ContextManager.getBugManager(req);
        
        //
        // Determine how to display history
        //
        boolean detailReversed = false;
        // Default history style comes from the defaultNotifyHistoryType property and falls back to
        // "Traceback"; when a profile is given, its history type and reversed flag replace both
        // defaults.
        String historyType = ContextManager.getGlobalProperties(req).getProperty("defaultNotifyHistoryType");
        if (historyType == null)
            historyType = "Traceback";
            
        if (up != null) {
            detailReversed = up.mDetailReversed;
            historyType = up.mHistoryType;
        }

        Properties props0 = ContextManager.getGlobalProperties(0);
        Properties props = ContextManager.getGlobalProperties(req);
        // Editing old entries needs the allowEditingOfHistoricalEntries property and an empty
        // READONLY attribute; length() is called on that attribute, so this line expects
        // getAttribute to return a non-null value.
        boolean editHistory =
            props.get("allowEditingOfHistoricalEntries") != null && req.getAttribute("READONLY").length() == 0;

        //
        // Allow re-setting via form
        //
        String sHistoryDetails = req.getAttribute("historyDetails");
        // A non-empty historyDetails attribute, posted by the history-type select rendered below,
        // overrides the style for this rendering and is written into the profile object as well.
        if (sHistoryDetails != null && sHistoryDetails.length() > 0) {
            historyType = sHistoryDetails;
            if (up != null)
                up.mHistoryType = historyType;
        }
        
        String sDetailReversed = req.getAttribute("DetailReversed");
        // Exactly "true" shows newest entries first; any other non-empty value shows oldest first;
        // an absent or empty attribute keeps the profile's choice.
        if (sDetailReversed != null && sDetailReversed.length() > 0) {
            if (sDetailReversed.compareTo("true") == 0)
                detailReversed = true;
            else
                detailReversed = false;
        }
        
        // PASSIT mode forces newest-first regardless of profile or form input.
        if (ServerConstants.PASSIT)
            detailReversed = true;
        
        //
        // What permission do we have?
        //
        Hashtable permissionHash = ci.getHashtable(ConfigInfo.FIELDCONTROL);
        String secVal = "";

        // Group permissions start at hidden and are raised to the best value any group grants:
        // open beats closed beats hidden. Example: groups giving hidden and closed yield closed. A
        // group with no "-HISTORY" entry returns null, which is neither hidden nor closed and so
        // counts as open. Without a profile the value stays "", which also displays as open.
        if (permissionHash != null) {
            Vector groups = new Vector();

            if (up != null) {
                Vector groupNames = up.getGroups();
                groups = ContextManager.getBugManager(req).getGroups(groupNames);
                if (ServerConstants.PASSIT)
                    groups = NewBug.passitGroupFix(req, groups);

                //
                // Start from the least permission and raise it to the best
                // that any of the groups allows.
                //
                String bestCase = AdminWorkflowControl.SECTION_HIDDEN;
                // Each group is looked up with its id plus the suffix "-HISTORY" in the
                // field-control table.
                for (Enumeration e = groups.elements(); e.hasMoreElements();) {
                    Group g = (Group) e.nextElement();
                    secVal = (String) permissionHash.get(g.mGroupId + "-HISTORY");
                    if (AdminWorkflowControl.SECTION_HIDDEN.equals(secVal)) {
                        continue;
                    } else if (AdminWorkflowControl.SECTION_CLOSED.equals(secVal)) {
                        if (bestCase.equals(AdminWorkflowControl.SECTION_HIDDEN))
                            bestCase = AdminWorkflowControl.SECTION_CLOSED;
                    } else {
                        //open, the best
                        bestCase = AdminWorkflowControl.SECTION_OPEN;
                    }
                }
                secVal = bestCase;
            }
        }

        // A workflow section setting replaces the group result entirely, even when it is less
        // permissive; a workflow without a section-HISTORY entry yields null, which displays as
        // open.
        if (wf != null && wf.wfControl != null)
            secVal = (String) wf.wfControl.get("section-HISTORY");

        boolean historyHidden = false;
        if (AdminWorkflowControl.SECTION_HIDDEN.equals(secVal)) {
            historyHidden = true;
        }

        String display = "block";
        String icon = "fa-chevron-circle-down";
        // Closed renders the section collapsed with a right-pointing chevron but still sends it;
        // only hidden discards the output, which happens after the loop.
        if (AdminWorkflowControl.SECTION_CLOSED.equals(secVal)) {
            display = "none";
            icon = "fa-chevron-circle-right";
        }
        
        String ifIMG = "";

        String sHideLinks = req.getAttribute("HideLinks");
        boolean isEmail = false;
        if (sHideLinks != null && sHideLinks.length() != 0 && sHideLinks.compareTo("true") == 0)
            isEmail = true;

        // E-mail gets no toggle icon and always shows the section expanded, since a collapsed
        // section could not be opened there.
        if (!isEmail)
            ifIMG = "<td width=20><i id=HISTORY_ICON class=\"fa " + icon + " xfa-lg\" style=\"cursor:pointer;padding:4px;\" "
                + "onclick=\"toggleInnerSection('HISTORY');\"></TD>";
        else
            display = "block";

        history.append("<DIV id=HISTORY style=\"display: block;clear:both;\">\n");

        history.append("<A id=\"HISTORY_TOP\"></A>\n<P></P>");

        history
            .append("<TABLE class=\"title menu_bgcolor rounded-corners-top rounded-corners-padding\" cellpadding=0 cellspacing=4>\n");
        // The form posts back to the same URL with the HISTORY_TOP anchor so the reloaded page
        // returns to the history block; page and bugId travel as hidden inputs.
        history
            .append("<tr><FORM ACTION=\"<SUB URL>#HISTORY_TOP\" NAME=history_form METHOD=POST ENCTYPE=\"multipart/form-data\">");
        history.append(ifIMG + "<td align=left>");
        if (detailReversed) {
            history.append("<SUB sHistoryNewest>");
            historyTextOnly.append("---- <SUB sHistoryNewest>\n");
        } else {
            history.append("<SUB sHistoryOldest>");
            historyTextOnly.append("---- <SUB sHistoryOldest>\n");
        }

        history.append("</td><td class=input align=right>");

        String page = req.getAttribute("page");
        if (!isEmail) {
            if (ContextManager.isAccessible(req))
                history.append("<label for=\"historyDetails\"><SUB sChangeHistory></label>");

            history.append("<SUB HIDDENVAR>");
            // The page attribute is echoed inside a quoted attribute, so it is escaped; a null
            // page becomes the text null.
            history.append("<input type=hidden name=page value=\"" + encodeAttributeValue(page) + "\">");
            history.append("<input type=hidden name=bugId value=\"" + bs.mId + "\">");
            history
                .append("<select class=formInput name=\"historyDetails\" onchange<SUB ACC_OVERRIDE>=\"changeHistory();\" id=\"historyDetails\">");
            history.append(EditColumn.getHistoryTypeOptions(up, req));
            history.append("</select></td>");

            //
            // Add in the image button
            //
            history
                .append("<td width=10><input type=\"image\" src=\"<SUB optionsRightImg>\" border=0 name=\"changeHistory\" alt=\"<SUB sChangeHistory>\">");
        }    // if !isEmail
        history.append("</td></FORM></tr></TABLE>\n\n");

        history.append("<DIV id=HISTORY_INNER style=\"display: " + display + ";\">\n");

        //Work at getting all previous values so comparisons can be made
        Hashtable latestValues = new Hashtable();    //Used by "default" for user fields only

        Hashtable latestTraceValues = new Hashtable();    //Used by Tracebacks. all fields.

        //
        // Save the start position for inserting reversed entries
        //
        int reverseEntryStart = history.length();
        int reverseEntryStartTextOnly = historyTextOnly.length();

        StringBuffer sEntry = new StringBuffer();

        StringBuffer sEntryTextOnly = new StringBuffer();

        // Holds only the entry being rendered; it is recreated for every entry, and its contents
        // are published for notifications when the last entry is reached.
        StringBuffer latestHistoryEntry = new StringBuffer();

        StringBuffer latestHistoryEntryTextOnly = new StringBuffer();

        // When this global flag is set the entry at index 0 is left out of the output; see the
        // check inside the loop.
        boolean merck = ContextManager.getGlobalProperties(0).get("merckWordNoHistory") != null;

        //
        //Process history entries
        //
        for (int c = 0; c < bs.mBugHistory.size(); c++) {
            // With more than 100 entries and no showAllEntries key in req.mCurrent, c jumps
            // forward so only the most recent entries are rendered, and the skipped count c is
            // reported with a Show link that reloads with showAllEntries=1. Example: 250 entries
            // set c to 150 and print "First 150 entries have been skipped". This iteration renders
            // only the message; the loop's increment moves on to the next index.
            if (c == 0 && bs.mBugHistory.size() > 100 && req.mCurrent.get("showAllEntries") == null) {
                //too many entries!
                c = bs.mBugHistory.size() - 100;

                String cutTextOnly = "First " + c + " entries have been skipped";
                String cut = cutTextOnly
                    + " [<a href=\"<SUB URLADD>&page=com.other.ViewBug&bugId=" + bs.mId
                    + "&showAllEntries=1\">Show</a>]";

                // In reversed mode the message goes in at the insertion point before any entry,
                // and every later insertion at the same offset lands ahead of it, so it ends up at
                // the bottom next to the oldest shown entry.
                if (detailReversed) {
                    history.insert(reverseEntryStart, cut);
                    historyTextOnly.insert(reverseEntryStartTextOnly, cutTextOnly + "\n");
                } else {
                    history.append(cut);
                    historyTextOnly.append(cutTextOnly + "\n");
                }
            } else {
                //
                // The first entry is skipped when merckWordNoHistory is set.
                //
                if (!(c == 0 && merck)) {
                    // All four entry buffers are recreated for each entry, so nothing from the
                    // previous entry leaks into this one.
                    sEntry = new StringBuffer();
    
                    sEntryTextOnly = new StringBuffer();
    
                    latestHistoryEntry = new StringBuffer();
                    latestHistoryEntryTextOnly = new StringBuffer();

                    BugEntry be = ((BugEntry) bs.mBugHistory.elementAt(c));
    
                    String name = "history1";
                    // Alternating classes stripe the entries: even indexes get history2, odd ones
                    // history1.
                    if (c % 2 == 0)
                        name = "history2";
                    sEntry.append("<table class=" + name + " border=0 cellpadding=0 cellspacing=4>\n");
    
                    //
                    // Header row with date and author, except for quick and normal displays
                    //
                    if (!historyType.startsWith("quick") && !historyType.startsWith("normal")) {
    
                        // Traceback-style displays start each entry with an anchor, the date and
                        // the author; the quick and normal layouts build their own rows below. The
                        // plain text marks each entry with its 1-based number.
                        sEntry.append("<tr>");
    
                        sEntry.append("<A id=\"HISTORY_" + c + "\"></A>");
    
                        // The plain-text separator uses the 1-based entry number, matching the [n]
                        // label in the HTML.
                        sEntryTextOnly.append("----[" + (c + 1) + "]\n");
    
                        if (isNotHidden(req, MainMenu.ENTEREDDATE, fieldControl, wf)
                            && (elementList == null || elementList.contains(MainMenu.ENTEREDDATE))) {
                            sEntry.append("<td class=fitlabel>");
                            if (!isEmail) {
                                if (ContextManager.isAccessible(req))
                                    sEntry
                                        .append("<div class=\"hiddenAccessibleLabel\"><label for=\"historyCheck"
                                            + c + "\">History checkbox</label></div>");
    
                                // A hidden checkbox per entry, driven by the page's
                                // toggleHistoryCheckbox script; it is left out of e-mail, where no
                                // script runs.
                                sEntry.append("<input style=\"display: none;\" type=checkbox id=historyCheck"
                                    + c + " name=historyCheck" + c + " onclick=\"toggleHistoryCheckbox(" + c
                                    + ")\">");
                            }
                            // Entry numbers are shown 1-based, so index 0 appears as [1].
                            sEntry.append("<span class=\"historyIdNum\">[" + (c + 1)
                                + "]</span>&nbsp;<SUB sDateModified>:</td><td class=in><div class=in style='Xdisplay:inline;'>"
                                + fixHistoryDate(be.mWhen, up) + "</div></td>");
                            sEntryTextOnly.append("<SUB sDateModified>: " + fixHistoryDate(be.mWhen, up)
                                + "\n");
                        }
    
                        if (isNotHidden(req, MainMenu.ENTEREDBY, fieldControl, wf)
                            && (elementList == null || elementList.contains(MainMenu.ENTEREDBY))) {
                            sEntry.append("<td class=fitlabel><SUB sModifiedBy>:</td><td class=in><DIV class=in>"
                                + UserProfile.getTagString(be.mWho, bm.mContextId) + "</DIV></td>");
                            sEntryTextOnly.append("<SUB sModifiedBy>: "
                                + UserProfile.getTagString(be.mWho, bm.mContextId) + "\n");
                        }
    
                        sEntry.append("</tr>\n");
    
                        // The latest-entry copy opens a nested row and table after the header; the
                        // matching closing tags are appended when the copy is published near the
                        // end of the loop body.
                        latestHistoryEntry
                            .append(sEntry.toString()
                                + "<tr class=history2><td class=in colspan=4><table class=\"view rounded-corners rounded-corners-padding\">\n");
    
                        latestHistoryEntryTextOnly.append(sEntryTextOnly.toString());
                    }
    
                    //
                    //If showing all updates, then show them in columns
                    //
                    if (historyType.equals("default")) {
                        // The default layout walks the configured field order: numeric keys below
                        // 100 are built-in fields, of which only assigned-to, status and
                        // description are shown here, and keys from 100 up are custom fields whose
                        // id is the key minus 100. Non-numeric keys such as section markers fail
                        // to parse and are skipped.
                        sEntry.append("<A id=\"HISTORY_" + c + "\"></A>");
    
                        try {
    
                            // count is the number of half-width cells on the current row, two per
                            // row; sNext collects the cells produced by one key before they are
                            // moved into the entry.
                            Hashtable h = ci.getHashtable(ConfigInfo.FIELDORDER);
                            int count = 0;
                            StringBuffer sNext = new StringBuffer();
                            StringBuffer sNextTextOnly = new StringBuffer();
    
                            for (Enumeration e = h.keys(); e.hasMoreElements();) {
                                int span = 1;
    
                                String key = (String) e.nextElement();
    
                                Integer iField = null;
                                try {
                                    iField = new Integer(key);
                                } catch (Exception eee) {
                                    continue;
                                }
    
                                // Built-in fields each need both a visibility check and, when
                                // elementList is given, membership in it.
                                if (iField.intValue() < 100) {
                                    if (iField.equals(MainMenu.ASSIGNEDTO)
                                        && isNotHidden(req, MainMenu.ASSIGNEDTO, fieldControl, wf)
                                        && (elementList == null || elementList.contains(MainMenu.ASSIGNEDTO))) {
                                        sNext
                                            .append("<td class=fitlabel><SUB sColumnAssignedTo>:</td><td class=in><DIV class=in>"
                                                + UserProfile.getTagString(be.mAssignedTo, bm.mContextId)
                                                + "</DIV></td>");
                                        sNextTextOnly.append("<SUB sColumnAssignedTo>: "
                                            + UserProfile.getTagString(be.mAssignedTo, bm.mContextId) + "\n");
                                        count++;
                                    }
    
                                    if (iField.equals(MainMenu.STATUS)
                                        && isNotHidden(req, MainMenu.STATUS, fieldControl, wf)
                                        && (elementList == null || elementList.contains(MainMenu.STATUS))) {
                                        sNext.append("<td class=fitlabel><SUB sColumnStatus>:</td><td class=in><DIV class=in>"
                                            + be.mStatus
                                            + "</DIV></td>");
                                        sNextTextOnly.append("<SUB sColumnStatus>: "
                                            + AdminDefaultTranslations.getDefaultValueTranslation(req,
                                            ConfigInfo.STATUS, be.mStatus) + "\n");
    
                                        count++;
                                    }
                                    if (iField.equals(MainMenu.DESCRIPTION)
                                        && isNotHidden(req, MainMenu.DESCRIPTION, fieldControl, wf)
                                        && (elementList == null || elementList.contains(MainMenu.FIRSTDESCRIPTION))) {
    
                                        // The description is escaped with showHtml true, so rich
                                        // text keeps its markup, and then its line breaks become
                                        // <br>. The label cell carries a <SUB TF_DEFAULT22_Hc>
                                        // placeholder that addTextFormatLinks fills only when the
                                        // text looks like HTML; otherwise it stays empty. The
                                        // plain-text copy uses the unescaped description.
                                        String formatted = fixDescription(escapeHTML(be.mDescription, req, false, true));
                                        
                                        formatted = NewBug.separateTextForNotifications(req, formatted);
                                        String tfFormat = "TF_DEFAULT22_H" + c;
                                        sNext.append("<td class='fitlabel aligntop'><SUB " + tfFormat + ">" + "<SUB sDescription>:</td><td class=in colspan=3>" 
                                            + "<DIV class=in>" 
                                            + formatted);
                                        
                                        sNextTextOnly.append("<SUB sDescription>: " + be.mDescription + "\n");
                                        
                                        // bugInfo identifies the entry by its timestamp in
                                        // milliseconds, so the popup can find this exact version
                                        // of the description.
                                        if (htmlTest(be.mDescription)) {
                                            String bugInfo = "&dBugId=" + bs.mId + "&dBugEntry=" + be.mWhen.getTime();
                                            addTextFormatLinks(req, 22, tfFormat, bugInfo);
                                        }
    
                                        sNext.append("&nbsp;</DIV></td>\n");
                                        if (count > 0)
                                            sNext.append("</tr>");
                                        count = 0;
                                    }
                                } else {
                                    UserField uf = bm.getField(iField.intValue() - 100);
                                    if (uf != null
                                        && uf.mHistory
                                        && isNotHidden(req, new Integer(uf.mId + 100), fieldControl, wf)) {
                                        Object obj = null;
                                        if (be.mUserFields != null)
                                            obj = be.mUserFields.get(new Integer(iField.intValue() - 100));
    
                                        //No value in this entry: empty for cumulative fields, else the previous value
                                        if (obj == null) {
                                            if (uf.mCumulative)
                                                obj = "";
                                            else {
                                                // Non-cumulative fields without a value in this
                                                // entry carry the last value shown forward, so every
                                                // entry displays the full state at that time;
                                                // cumulative fields show nothing for entries that
                                                // did not add to them. A field that has never had a
                                                // value shows "".
                                                obj = latestValues.get(iField);
                                                if (obj == null)
                                                    obj = ""; //curval of a new UF is null
                                            }
                                        }
    
                                        // The carried-forward value is recorded even when it did
                                        // not change, so the next entry can reuse it.
                                        latestValues.put(iField, obj.toString());
    
                                        if (obj != null
                                            && (elementList == null || elementList.contains(new Integer(uf.mId + 100)))) {
                                                // Full-line fields close any half-filled row, reset
                                                // count and span three columns; other fields take
                                                // one half of a row.
                                                if (uf.mFullLine) {
                                                    if (count > 0)
                                                        sNext.append("</tr>");
                                                    count = 0;
                                                    span = 3;
                                                } else
                                                    count++;
    
                                                String label = UserField.getNameTranslation(req, uf);
                                                if (uf.mCumulative)
                                                    label = label + "<SUB sCumEntry>";
                                                
                                                // The placeholder key combines field id and entry
                                                // index, for example TF_CUSTOM7_H3, so every cell
                                                // has its own icon slot.
                                                String tfFormat = "TF_CUSTOM" + uf.mId + "_H" + c;
                                                String labelClass = "fitlabel";
                                                if (uf.mType == UserField.TEXTAREA_TYPE || uf.mType == UserField.PARENTTRACK_TYPE
                                                    || uf.mType == UserField.CHILDTRACK_TYPE || uf.mMultiSelect) {
                                                    labelClass = labelClass + " aligntop";
                                                }
                                                
                                                sNext.append("<td class='" + labelClass + "'><SUB " + tfFormat + ">" 
                                                    + label + ":</td><td class=in colspan=" + span + ">"
                                                    + "<DIV class=in>");
                                                // The plain text records the converted value before
                                                // any HTML escaping or line-break conversion.
                                                String val = convertUserField(req, up, uf, obj);
                                                sNextTextOnly.append(label + ": " + val + "\n");
    
                                                String links = "";
                                                if (uf.mType == UserField.TEXTAREA_TYPE) {
                                                    String bugInfo = "&dBugId=" + bs.mId + "&dBugEntry=" + be.mWhen.getTime() + "&dFieldId=" + (100+uf.mId);
    
                                                    // Text areas get format icons when their value looks
                                                    // like HTML, then are escaped with showHtml true and
                                                    // have their line breaks turned into <br>.
                                                    if (bugInfo != null && htmlTest(val))
                                                        addTextFormatLinks(req, uf.mId, tfFormat, bugInfo);
                                                    val = fixDescription(escapeHTML(val, req, false, true));
                                                    // turn new lines into break lines for notifications
                                                    val = NewBug.separateTextForNotifications(req, val);
                                                }
    
                                                sNext.append(val + links + "&nbsp;</DIV></td>");
                                            }
                                    }
                                }
    
                                // Row handling for the cells just produced: a row is opened when
                                // count is 0 or 1, and closed unless exactly one half cell is
                                // waiting and more keys follow. Example: two half-width fields
                                // give count 1 (row opened, kept open) then count 2 (no new row,
                                // row closed, count reset); a full-line field opens and closes its
                                // own row.
                                if (sNext.length() > 0) {
                                    if (count < 2)
                                        sEntry.append("<tr class=" + name + ">");
                                    sEntry.append(sNext.toString());
                                    sEntryTextOnly.append(sNextTextOnly.toString());
    
                                    // Checking hasMoreElements closes a half-filled row when the
                                    // last key has been processed.
                                    if (count != 1 || !e.hasMoreElements()) {
                                        sEntry.append("</tr>");
                                        count = 0;
                                    }
    
                                    sNext = new StringBuffer();
                                    sNextTextOnly = new StringBuffer();
                                }
                            }
    
                        } catch (Exception e) {
                            ExceptionHandler.handleException(e);
                        }
                    } else if (historyType.equals("normal")) {
                        // The normal layout uses two fixed rows, assigned-to with modified-by and
                        // status with modification date, then custom fields, then the description
                        // on a full-width row. Unlike the default layout, a missing custom value
                        // falls back to the bug's current value, not to the previous entry's.
                        sEntry.append("<tr class=" + name + ">");
                        sEntry.append("<A id=\"HISTORY_" + c + "\"></A>");
    
                        if (isNotHidden(req, MainMenu.ASSIGNEDTO, fieldControl, wf)
                            && (elementList == null || elementList.contains(MainMenu.ASSIGNEDTO))) {
                            sEntry.append("<td class=fitlabel><SUB sColumnAssignedTo>:</td><td class=in><DIV class=in>"
                                + UserProfile.getTagString(be.mAssignedTo, bm.mContextId) + "</DIV></td>");
                            sEntryTextOnly.append("<SUB sColumnAssignedTo>: " + be.mAssignedTo + "\n");
                        }
    
                        if (isNotHidden(req, MainMenu.ENTEREDBY, fieldControl, wf)
                            && (elementList == null || elementList.contains(MainMenu.ENTEREDBY))) {
                            sEntry.append("<td class=fitlabel><SUB sModifiedBy>:</td><td class=in><DIV class=in>"
                                + UserProfile.getTagString(be.mWho, bm.mContextId) + "</DIV></td>");
                            sEntryTextOnly.append("<SUB sModifiedBy>: "
                                + UserProfile.getTagString(be.mWho, bm.mContextId) + "\n");
                        }
    
                        sEntry.append("</tr><tr class=" + name + ">");
    
                        if (isNotHidden(req, MainMenu.STATUS, fieldControl, wf)
                            && (elementList == null || elementList.contains(MainMenu.STATUS))) {
                            sEntry.append("<td class=fitlabel><SUB sColumnStatus>:</td><td class=in><DIV class=in>"
                                + be.mStatus + "</DIV></td>");
                            sEntryTextOnly.append("<SUB sColumnStatus>: "
                                + AdminDefaultTranslations.getDefaultValueTranslation(req, ConfigInfo.STATUS,
                                be.mStatus) + "\n");
                        }
    
                        if (isNotHidden(req, MainMenu.ENTEREDDATE, fieldControl, wf)
                            && (elementList == null || elementList.contains(MainMenu.ENTEREDDATE))) {
                            sEntry.append("<td class=fitlabel><SUB sDateModified>:</td><td class=in><DIV class=in>"
                                + fixHistoryDate(be.mWhen, up) + "</DIV></td>");
                            sEntryTextOnly.append("<SUB sDateModified>: " + fixHistoryDate(be.mWhen, up) + "\n");
                        }
    
                        //NORMAL - cont table
    
                        sEntry.append("</tr>");
    
                        // Custom fields are listed by name here, from the FIELDS configuration
                        // table, and resolved through the bug manager's field table.
                        Hashtable fieldList = ci.getHashtable(ConfigInfo.FIELDS);
                        Hashtable fieldStruct = bm.getFieldTable();
    
                        if (fieldStruct != null || fieldList != null) {
                            int count = 0;
                            for (Enumeration e = fieldList.keys(); e.hasMoreElements();) {
                                int span = 1;
    
                                String fname = (String) e.nextElement();
                                // The field table is keyed by the same name strings that the
                                // FIELDS table enumerates.
                                UserField uf = (UserField) fieldStruct.get(fname);
    
                                if (uf != null
                                    && uf.mHistory
                                    && isNotHidden(req, new Integer(uf.mId + 100), fieldControl, wf)) {
                                    // The entry's own value is tried first; cumulative fields show
                                    // "" without one, and others show the bug's current value.
                                    Object obj = be.getUserField(bs, uf.mId);
                                    if (obj == null && uf.mHistory) {
                                        if (uf.mCumulative)
                                            obj = "";
                                        else
                                            obj = bs.getUserField(uf.mId);
                                    }
                                    if (obj != null
                                        && (elementList == null || elementList.contains(new Integer(uf.mId + 100)))) {
                                            if (uf.mFullLine) {
                                                if (count > 0)
                                                    sEntry.append("</tr>");
                                                count = 0;
                                                span = 3;
                                            } else
                                                count++;
    
                                            // Row handling is done inline here: a row opens when
                                            // count is 0 or 1, a single half cell with more keys
                                            // to come leaves the row open through continue, and
                                            // everything else closes it and resets count.
                                            if (count < 2)
                                                sEntry.append("<tr class=" + name + ">");
                                            String label = UserField.getNameTranslation(req, uf);
                                            if (uf.mCumulative)
                                                label = label + "<SUB sCumEntry>";
                                            String labelClass = "fitlabel";
                                            if (uf.mType == UserField.TEXTAREA_TYPE || uf.mType == UserField.PARENTTRACK_TYPE
                                                || uf.mType == UserField.CHILDTRACK_TYPE || uf.mMultiSelect) {
                                                labelClass = labelClass + " aligntop";
                                            }
                                            sEntry.append("<td class='" + labelClass + "'>" + label
                                                + ":</td><td class=in colspan=" + span + ">"
                                                + "<DIV class=in>");
    
                                            String val = convertUserField(req, up, uf, obj);
                                            sEntryTextOnly.append(label + ": " + val + "\n");
                                            if (uf.mType == UserField.TEXTAREA_TYPE) {
                                                val = fixDescription(escapeHTML(val, req, false, true));
                                                // turn new lines into break lines for notifications
                                                val = NewBug.separateTextForNotifications(req, val);
                                            }
                                            sEntry.append(val + "&nbsp;</DIV></td>");
    
                                            // The continue skips the row close so the next
                                            // half-width field shares this row.
                                            if (count == 1 && e.hasMoreElements())
                                                continue;
    
                                            sEntry.append("</tr>");
                                            count = 0;
                                        }
                                }
                            }
                        }
    
                        //normal - Description
                        if (isNotHidden(req, MainMenu.DESCRIPTION, fieldControl, wf)
                            && (elementList == null || elementList.contains(MainMenu.FIRSTDESCRIPTION))) {
    
                            String formatted = fixDescription(escapeHTML(be.mDescription, req, false, true));
                            
                            formatted = NewBug.separateTextForNotifications(req, formatted);
                            String tfFormat = "TF_DEFAULT22_H" + c;
                            sEntry.append("<tr class=" + name + "><td class='fitlabel aligntop'><SUB " + tfFormat + ">" + "<SUB sDescription>:</td><td class=in colspan=3>" 
                                + "<DIV class=fullLine>&nbsp;" 
                                + formatted);
                            
                            sEntryTextOnly.append("<SUB sDescription>: " + be.mDescription + "\n");
                            
                            if (htmlTest(be.mDescription)) {
                                String bugInfo = "&dBugId=" + bs.mId + "&dBugEntry=" + be.mWhen.getTime();
                                addTextFormatLinks(req, 22, tfFormat, bugInfo);
                            }
    
                            sEntry.append("</DIV></td></tr>\n");
                        }
    
                    } else if (historyType.equals("quick") || historyType.equals("quickTraceback")) {
                        // The quick layouts show one compact row per entry. Names are shortened by
                        // replacing everything from the first "@" with "@.." and, if still longer
                        // than 15 characters, keeping 13 and adding "..". Example:
                        // "developer.team@host" becomes "developer.team@.." (17 characters) and
                        // then "developer.tea..". An "@" at position 0 is left alone. mWho and
                        // mAssignedTo must be non-null, because new String(null) throws.
                        String who = new String(be.mWho);
                        int index = who.indexOf("@");
                        if (index > 0)
                            who = who.substring(0, index) + "@..";
                        // The length limit applies after the "@" replacement, so the added "@.."
                        // counts toward the 15 characters.
                        if (who.length() > 15)
                            who = who.substring(0, 13) + "..";
    
                        String assTo = new String(be.mAssignedTo);
                        index = assTo.indexOf("@");
                        if (index > 0)
                            assTo = assTo.substring(0, index) + "@..";
                        if (assTo.length() > 15)
                            assTo = assTo.substring(0, 13) + "..";
    
                        sEntry.append("<tr>");
                        sEntry.append("<A id=\"HISTORY_" + c + "\"></A>");
                        sEntry.append("<td class=fitlabel><span class=\"historyIdNum\">[" + (c + 1)
                            + "]</span>&nbsp;&nbsp;</td>");
                        sEntryTextOnly.append("[" + (c + 1) + "]    ");
                        sEntry.append("<td class=remainder colspan=3><TABLE width=100%><tr>");
    
                        if (isNotHidden(req, MainMenu.ENTEREDBY, fieldControl, wf)
                            && (elementList == null || elementList.contains(MainMenu.ENTEREDBY))) {
                            sEntry.append("<td valign=top width=15%><B>" + who + "</td>");
                            sEntryTextOnly.append(who);
                        }
    
                        // E-mail gets the translated text placeholder; pages get the arrow image
                        // with that text as its alt text.
                        String sArrow = "<SUB sTraceAssignedTo>";
                        if (!isEmail)
                            sArrow = "<IMG src=\"<SUB REVISIONPREFIX>com/other/right_arrow.gif\" border=0 alt=\"<SUB sTraceAssignedTo>\">";
                        sEntry.append("<td class=fitlabel style='width: 5%;'><nobr> " + sArrow + " </nobr></td>");
                        sEntryTextOnly.append("  ->  ");
    
                        if (isNotHidden(req, MainMenu.ASSIGNEDTO, fieldControl, wf)
                            && (elementList == null || elementList.contains(MainMenu.ASSIGNEDTO))) {
                            sEntry.append("<td valign=top width=15%><B>" + assTo + "</td>");
                            sEntryTextOnly.append(assTo);
                        }
    
                        if (isNotHidden(req, MainMenu.STATUS, fieldControl, wf)
                            && (elementList == null || elementList.contains(MainMenu.STATUS))) {
                            String status = AdminDefaultTranslations.getDefaultValueTranslation(req,
                                ConfigInfo.STATUS, be.mStatus);
    
                            sEntry.append("<td valign=top width=15%><B>" + status + "</td>");
                            sEntryTextOnly.append("    " + status);
                        }
    
                        if (isNotHidden(req, MainMenu.ENTEREDDATE, fieldControl, wf)
                            && (elementList == null || elementList.contains(MainMenu.ENTEREDDATE))) {
                            sEntry.append("<td colspan=3 valign=top NOWRAP><B>" + fixHistoryDate(be.mWhen, up)
                                + "</td>");
                            sEntryTextOnly.append("    " + fixHistoryDate(be.mWhen, up));
                        }
    
                        //
                        // Edit link inside the row, for quick display only
                        //
                        if (editHistory && historyType.equals("quick")) {
                            // Only the plain quick style puts the edit link inside the summary
                            // row; every other style appends it after the entry further down.
                            sEntry.append("<td valign=top align=right NOWRAP>"
                                + "<a href=\"<SUB URLADD>&page=com.other.EditHistoryEntry&id=" + bs.mId
                                + "&entry=" + c + "\"><SUB sEdit></a></td>");
                        }
                        sEntry.append("</tr></TABLE>");
                        sEntry.append("</td></tr>\n");
                    }
    
                    // This pass runs for every history style, not only traceback ones, because it
                    // also records the fields changed by the last entry and builds the
                    // latest-entry text for notifications; its rows are added to the entry only
                    // for styles containing "raceback".
                    StringBuffer traceString = new StringBuffer();
                    StringBuffer traceStringTextOnly = new StringBuffer();
                    String val = "";
                    Vector latestEntryChangedFields = new Vector(); //last entry!
    
                    try {
                        // Built-in values are read by reflection: MainMenu.mFieldNameTable maps a
                        // field number to a public field name of BugEntry. A name with no matching
                        // public field makes getField throw, which ends this entry's trace at the
                        // catch below.
                        Class cls = Class.forName("com.other.BugEntry");
    
                        Hashtable h = ci.getHashtable(ConfigInfo.FIELDORDER);
    
                        // This writes into the configuration's own FIELDORDER table so notes are
                        // always visited; the removal at the end of the try undoes it, so the two
                        // must stay paired.
                        h.put("" + MainMenu.NOTES, ""); //make sure notes get displayed
    
                        boolean skipSection = false;
                        for (Enumeration e = h.keys(); e.hasMoreElements();) {
                            String key = (String) e.nextElement();
                            
                            Integer iField = null;
                            try {
    
                                // Numeric keys are fields. Inside a hidden section only notes are
                                // still processed; non-numeric keys throw and are handled as
                                // section markers in the catch.
                                iField = new Integer(key);
                                //Notes are shown even inside hidden sections
                                if (!iField.equals(MainMenu.NOTES) && skipSection)
                                    continue;
                            } catch (Exception eee) {
                                //string - process section
                                if (key.indexOf("SECTION") == 0) {
                                    skipSection = false;
    
                                    // The structure passed to AdminFieldOrder.getSection describes
                                    // this bug and its workflow, and only mSectionHidden is read
                                    // back; a hidden section suppresses every following field
                                    // until the next "SECTION" key.
                                    FieldOrderStruct fos = new FieldOrderStruct();
    
                                    fos.mWf = wf;
                                    fos.mCi = ci;
                                    fos.mFieldControl = fieldControl;
                                    fos.mBs = bs;
                                    fos.mBm = bm;
                                    fos.mSectionHidden = false;
                                    fos.mProps = props;
                                    fos.mNumColumns = bm.mNumColumns;
    
                                    // Keys that are neither numeric nor section markers are
                                    // skipped without changing skipSection.
                                    AdminFieldOrder.getSection(req, fos, key, "none");
                                    if (fos.mSectionHidden)
                                        skipSection = true;
                                }
    
                                continue;
                            }
    
                            //SKIP THESE - ENTERED BY AND ON SHOWN ELSEWHERE
                            if (MainMenu.ENTEREDDATE.equals(iField)
                                || MainMenu.ENTEREDBY.equals(iField))
                                continue;
    
                            // textarea selects the escaping mode that escapeHTML uses for this
                            // value.
                            boolean textarea = false;
    
                            //
                            //Hardcoded fields
                            //
                            if (iField.intValue() < 100) {
                                if (MainMenu.mFieldNameTable.get(iField) != null) {
                                    // Field numbers 20, 21 and 22 are escaped as text areas.
                                    if (iField.intValue() == 22
                                        || iField.intValue() == 20
                                        || iField.intValue() == 21)
                                        textarea = true;
    
                                    // The field's value is read from this entry through the public
                                    // field named in mFieldNameTable.
                                    Field fld = cls.getField((String) MainMenu.mFieldNameTable.get(iField));
                                    Object obj = null;
    
                                    obj = fld.get(be);
    
                                    // The notify list is converted to tag form, joined with ", ".
                                    if (obj != null && iField.equals(MainMenu.NOTIFYLIST)) {
                                        //Handle special case for NotifyList
                                        obj = BugStruct.notifyListWithTags(bs.mContextId, obj.toString(), ", ");
                                    }
    
                                    // Date-typed fields are processed even when the value is null,
                                    // so a date that was cleared still shows up as a change to "".
                                    boolean dateClass = fld.getType().equals(Class.forName("java.util.Date"));
    
                                    //First entry without a value: look the field up on BugStruct
                                    if (obj == null && c == 0 && MainMenu.mFieldTable.get(iField) != null) {
                                        Class bs_cls = Class.forName("com.other.BugStruct");
                                        fld = bs_cls.getField((String) MainMenu.mFieldNameTable.get(iField));
                                    }
    
                                    // Other null values are skipped entirely, so latestTraceValues
                                    // keeps the last non-null value for those fields.
                                    if (obj != null || dateClass) {
    
                                        if (isNotHidden(req, iField, fieldControl, wf)
                                            && (elementList == null || elementList.contains(iField))) {
                                            if (dateClass) {
                                                if (obj == null)
                                                    val = "";
                                                else
                                                    val = fixHistoryDate((java.util.Date) obj, up);
                                            } else if (MainMenu.PRIORITY.equals(iField)) {
                                                // A numeric priority is translated through
                                                // priorityText; anything that does not parse is
                                                // shown as stored.
                                                try {
                                                    Integer i = new Integer(obj.toString());
                                                    val = priorityText(req, i);
                                                } catch (Exception pE) {
                                                    val = obj.toString();
                                                }
                                            } else if (MainMenu.PARENT.equals(iField)) {
                                                // The parent is stored as a Long bug id and shown as
                                                // its project-unique id; this cast expects a Long.
                                                val = Project.getUniqueProjectId(((Long) obj).longValue(), bm.mContextId);
                                            } else {
                                                val = obj.toString();
                                            }
    
                                            //
                                            // compare against last value - if not different do not
                                            // add to entry.
                                            //
    
                                            String latest = (String) latestTraceValues.get(iField);
                                            String text = "";
    
                                            // A value is shown when it is the first non-empty one
                                            // or differs from the last value recorded for the
                                            // field. Example: status Open at entry 0 is shown,
                                            // Open again at entry 1 is skipped, Closed at entry 2
                                            // is shown.
                                            if ((latest == null && val.length() > 0)
                                                || (latest != null && !latest.equals(val + ""))) {
                                                String sFormatId = "";
                                                String tfFormat = "TF_DEFAULT" + iField.intValue() + "_H" + c;
                                                // Ordinary fields show the new value, and in the
                                                // detailed style the old one too; description,
                                                // attachments and notes are per-entry content and
                                                // appear whenever they are non-empty.
                                                if (!MainMenu.DESCRIPTION.equals(iField)
                                                    && !MainMenu.ATTACHMENTS.equals(iField)
                                                    && !MainMenu.NOTES.equals(iField)) {
                                                    sFormatId = "&dBugEntry=" + be.mWhen.getTime() + "&dFieldId=" + iField.intValue();
                                                    // The detailed style shows the previous value in
                                                    // gray, an arrow, and then the new value; accessible
                                                    // mode leaves out the font tags.
                                                    if (historyType.equals("detailedTraceback")) //detail
                                                    {
                                                        if (!ContextManager.isAccessible(req))
                                                            text = text + "<font color=gray>";
                                                        if (latest != null && latest.length() != 0)
                                                            text = text
                                                            + fixDescription(escapeHTML(latest, req, false,
                                                                textarea));
                                                        else
                                                            text = text + "\"\"";
                                                        if (!ContextManager.isAccessible(req))
                                                            text = text + "</font>";
    
                                                        String sArrow = "<SUB sTraceChangedTo>";
                                                        if (sArrow.length() == 0)
                                                            sArrow = "<IMG src=\"<SUB REVISIONPREFIX>com/other/right_arrow.gif\" border=0 alt=\"<SUB sTraceChangedTo>\">";
    
                                                        text = text + "&nbsp;&nbsp;" + sArrow + "&nbsp;&nbsp;";
                                                    }
    
                                                    // An empty new value is shown as a pair of quotes so
                                                    // a cleared field is still visible.
                                                    if (val.length() == 0)
                                                        text = text + "\"\"";
                                                    else {
                                                        if (!ContextManager.isAccessible(req))
                                                            text = text + "<font color=black>";
                                                        text = text
                                                            + fixDescription(escapeHTML(val, req, false, textarea));
                                                        if (!ContextManager.isAccessible(req))
                                                            text = text + "</font>";
                                                    }
    
                                                    if (htmlTest(val.toString())) {
                                                        String bugInfo = sFormatId + "&dBugId=" + bs.mId + "&dBugEntry="
                                                            + be.mWhen.getTime();
                                                        addTextFormatLinks(req, iField, tfFormat, bugInfo);
                                                    }
    
                                                } else //desc, attachments or notes
                                                {
                                                    if (val.length() == 0)
                                                        continue;
    
                                                    if (ContextManager.isAccessible(req))
                                                        text = text + escapeHTML(val, req, false, textarea);
                                                    else
                                                        text = text + "<font color=black>"
                                                            + escapeHTML(val, req, false, textarea) + "</font>";
    
                                                    if (htmlTest(val.toString())) {
                                                        String bugInfo = "&dBugId=" + bs.mId + "&dBugEntry=" + be.mWhen.getTime();
                                                        addTextFormatLinks(req, 22, tfFormat, bugInfo);
                                                    }
    
                                                }
                                                // The assembled cell still goes through
                                                // fixDescription, which turns any remaining CR or LF
                                                // characters into <br>.
                                                String formatted = fixDescription(text);
    
                                                // turn new lines into break lines for notifications
                                                formatted = NewBug.separateTextForNotifications(req, formatted);
    
                                                // The label comes from MainMenu.mTitleTable, keyed
                                                // by field number.
                                                String label = (String)MainMenu.mTitleTable.get(iField);
                                                if (MainMenu.ENTEREDDATE.equals(iField))
                                                    label = (String)MainMenu.mTitleTable.get(MainMenu.DATELASTMODIFIED);
                                                
                                                String labelClass = "fitlabel";
                                                if (MainMenu.DESCRIPTION.equals(iField))
                                                    labelClass = labelClass + " aligntop";
                                                
                                                traceString.append("<tr><td class='" + labelClass + "'><SUB " + tfFormat + ">" + label 
                                                    + ":</td><td class=remainder valign=top>");
                                                traceString.append(formatted+ "</td></tr>\r\n");
                                                
                                                traceStringTextOnly.append(label + ": " + val + "\n");
    
                                                // Only changes in the last entry are collected; the
                                                // list is stored in req.mCurrent after every entry,
                                                // so the last entry's list is what remains.
                                                if (c == (bs.mBugHistory.size() - 1))
                                                    latestEntryChangedFields.addElement("" + iField);
    
                                                //Changes to these fields are not kept for comparison
                                                if (MainMenu.DESCRIPTION.equals(iField)
                                                    || MainMenu.ATTACHMENTS.equals(iField)
                                                    || MainMenu.NOTES.equals(iField))
                                                    val = "";
                                            }
                                            // The comparison value is stored for every processed
                                            // field, even when unchanged. For description,
                                            // attachments and notes val was cleared to "" just
                                            // above, so repeated identical text in a later entry
                                            // still differs from the stored value and is shown
                                            // again.
                                            latestTraceValues.put(iField, val);
                                        }
                                    }
                                }
                            }
                            //
                            //Custom fields
                            //
                            else {
                                // Custom fields are traced only when this entry stores a value for
                                // them.
                                if (be.mUserFields != null) {
                                    Object obj = be.mUserFields.get(new Integer(iField.intValue() - 100));
    
                                    UserField uf = bm.getField(iField.intValue() - 100);
    
                                    // The field must still exist, have a value in this entry and
                                    // be visible to the viewer.
                                    if (uf != null
                                        && obj != null
                                        && (isNotHidden(req, new Integer(uf.mId + 100), fieldControl, wf))) {
                                        if (uf.mType == UserField.TEXTAREA_TYPE)
                                            textarea = true;
    
                                        String latest = (String) latestTraceValues.get(new Integer(uf.mId + 100));
                                        val = convertUserField(req, up, uf, obj);
    
                                        // A checkbox value of "on" shows the checked label;
                                        // anything else shows the unchecked label, except at entry
                                        // 0, where both the value and the comparison base become
                                        // "" so an initially unchecked box is not reported as a
                                        // change. The labels are substituted immediately so the
                                        // comparison uses the final text.
                                        if (uf.mType == UserField.CHECKBOX_TYPE) {
                                            if (obj.toString().equals("on"))
                                                val = "<SUB sCheckboxChecked>";
                                            else {
                                                //unchecked
                                                if (c == 0) {
                                                    val = "";
                                                    latest = "";
                                                } else
                                                    val = "<SUB sCheckboxUnchecked>";
                                            }
    
                                            val = HttpHandler.subst(val, req, null); //checkbox may contain other things
                                        }
    
                                        String text = ""; //last text
    
                                        String tfFormat = "TF_CUSTOM" + uf.mId + "_H" + c;
                                        String bugInfo = "&dBugId=" + bs.mId + "&dBugEntry=" + be.mWhen.getTime() + "&dFieldId=" + (100+uf.mId);
                                        
                                        // Comment and cumulative fields are per-entry content and
                                        // appear whenever non-empty; others go through change
                                        // detection. A first value is shown unless it is the empty
                                        // multi-select list "[]", a changed value is always shown,
                                        // and priority-ladder fields appear in every entry.
                                        if (!uf.mCommentField && !uf.mCumulative) {
                                            if ((latest == null && val.length() > 0
                                                    && (!"[]".equals(val) || uf.mType != UserField.LIST_TYPE || !uf.mMultiSelect))
                                                || (latest != null && !latest.equals(val + ""))
                                                || uf.mType == UserField.PRIORITY_LADDER) {
                                                // Priority-ladder fields never show the old value
                                                // with an arrow, even in the detailed style.
                                                if (historyType.equals("detailedTraceback")
                                                    && uf.mType != UserField.PRIORITY_LADDER) //detailed
                                                {
                                                    if (!ContextManager.isAccessible(req))
                                                        text = text + "<font color=gray>";
    
                                                    if (latest != null && latest.length() != 0)
                                                        text = text + escapeHTML(latest, req, false, textarea);
                                                    else
                                                        text = text + "\"\"";
                                                    if (!ContextManager.isAccessible(req))
                                                        text = text + "</font>";
    
                                                    String sArrow = "<SUB sTraceChangedTo>";
                                                    if (sArrow.length() == 0)
                                                        sArrow = "<IMG src=\"<SUB REVISIONPREFIX>com/other/right_arrow.gif\" border=0 alt=\"<SUB sTraceChangedTo>\">";
    
                                                    text = text + "&nbsp;&nbsp;" + sArrow + "&nbsp;&nbsp;";
                                                }
    
                                                if (val.length() == 0)
                                                    text = text + "\"\"";
                                                else {
                                                    if (!ContextManager.isAccessible(req))
                                                        text = text + "<font color=black>";
    
                                                    // Parent and child tracking values are inserted
                                                    // without HTML escaping; every other value is
                                                    // escaped.
                                                    if (uf.mType != UserField.PARENTTRACK_TYPE
                                                        && uf.mType != UserField.CHILDTRACK_TYPE)
                                                        text = text + escapeHTML(val, req, false, textarea);
                                                    else
                                                        text = text + val;
    
                                                    if (!ContextManager.isAccessible(req))
                                                        text = text + "</font>";
    
                                                }
    
                                                // Fields of the custom type never get format icons.
                                                if (uf.mType != UserField.CUSTOM_TYPE && bugInfo != null) {
                                                    if (htmlTest(val.toString()))
                                                        addTextFormatLinks(req, uf.mId, tfFormat, bugInfo);
                                                }
    
                                                String labelClass = "fitlabel";
                                                if (uf.mType == UserField.TEXTAREA_TYPE || uf.mType == UserField.PARENTTRACK_TYPE
                                                    || uf.mType == UserField.CHILDTRACK_TYPE 
                                                    || uf.mType == UserField.CUSTOM_TYPE || uf.mMultiSelect) {
                                                    labelClass = labelClass + " aligntop";
                                                }
    
                                                traceString.append("<tr><td class='" + labelClass + "'><SUB "  + tfFormat + ">" + UserField.getNameTranslation(req, uf)
                                                    + ":</td><td class=remainder valign=top>");
                                                String formatted = fixDescription(text);
                                                formatted = NewBug.separateTextForNotifications(req, formatted);
                                                
                                                traceString.append(formatted+ "</td></tr>\r\n");
                                                
                                                traceStringTextOnly.append(UserField.getNameTranslation(req, uf) + ": " + val	+ "\n");
    
                                                if (c == (bs.mBugHistory.size() - 1))
                                                    latestEntryChangedFields.addElement("" + iField);
                                            }
                                        } else {
                                            // Per-entry content that is empty is skipped, and its
                                            // comparison value is left unchanged.
                                            if (val.length() == 0)
                                                continue;
    
                                            if (ContextManager.isAccessible(req))
                                                text = text + escapeHTML(val, req, false, textarea);
                                            else
                                                text = text + "<font color=black>"
                                                    + escapeHTML(val, req, false, textarea) + "</font>";
    
                                            String labelClass = "fitlabel";
                                            if (uf.mType == UserField.TEXTAREA_TYPE || uf.mType == UserField.PARENTTRACK_TYPE
                                                || uf.mType == UserField.CHILDTRACK_TYPE || uf.mMultiSelect) {
                                                labelClass = labelClass + " aligntop";
                                            }
    
                                            traceString.append("<tr><td class='" + labelClass + "'><SUB " + tfFormat + ">" 
                                                + UserField.getNameTranslation(req, uf) 
                                                + ": </td><td class=remainder valign=top>");
                                            String formatted = fixDescription(text);
                                            if (uf.mType != UserField.CUSTOM_TYPE) {
                                                if (htmlTest(val.toString()))
                                                    addTextFormatLinks(req, uf.mId, tfFormat, bugInfo);
                                            }
                                            formatted = NewBug.separateTextForNotifications(req, formatted);
                                            
                                            traceString.append(formatted+ "</td></tr>\r\n");
                                            traceStringTextOnly.append(UserField.getNameTranslation(req, uf) + ": " + val
                                                + "\n");
    
                                            if (c == (bs.mBugHistory.size() - 1))
                                                latestEntryChangedFields.addElement("" + iField);
                                        }
                                        // Custom values are recorded under the field id plus 100,
                                        // the same key the field order uses, after conversion, so
                                        // comparisons use display text.
                                        latestTraceValues.put(new Integer(uf.mId + 100), val);
                                    }
                                }
                            }
                        } //for each from h
                        // Removes the notes key added before the loop and restores the
                        // configuration table.
                        h.remove("" + MainMenu.NOTES);
                    } //try
                    catch (Exception e) {
                        ExceptionHandler.handleException(e);
                    }
                    // Published after every entry, so the final value is the last entry's list;
                    // the list holds field numbers as strings.
                    req.mCurrent.put("CHANGED_FIELDS_LIST", latestEntryChangedFields);
    
                    //
                    //Add traceback to history here
                    //
                    if (historyType.indexOf("raceback") >= 0) {
                        // The enclosing test matches Traceback, quickTraceback and
                        // detailedTraceback. Only quickTraceback adds a blank line before the
                        // trace text, separating it from the one-line summary.
                        if (historyType.equals("quickTraceback") && traceStringTextOnly.toString().length() > 0)
                            sEntryTextOnly.append("\n");
    
                        sEntry.append("<tr class=" + name + ">" 
                            + "<td id=historyDetails style='width:100%;' class=in colspan=4><div class=in>" 
                            + "<table class='view rounded-corners rounded-corners-padding' style='border: none;' cellspacing=0 cellpadding=0 >" 
                            + traceString.toString()
                            + "</table>" 
                            + "</div></td></tr>\n");
    
                        sEntryTextOnly.append(traceStringTextOnly.toString());
                    }
    
                    // For the last entry the notification copy is completed: the quick style
                    // appends its summary row and then the trace, quickTraceback reuses the whole
                    // entry (which already contains the trace), and the other styles append the
                    // trace to the header written earlier.
                    if (c == (bs.mBugHistory.size() - 1)) {
                        if (historyType.equals("quick")) {
                            latestHistoryEntry.append(sEntry.toString());
                            latestHistoryEntryTextOnly.append(sEntryTextOnly.toString());
                        } else if (historyType.equals("quickTraceback")) {
                            // From here traceString refers to the entry buffer, so the append
                            // below copies the full quickTraceback entry.
                            traceString = sEntry;
                            traceStringTextOnly = sEntryTextOnly;
                        }
    
                        latestHistoryEntry.append(traceString.toString());
                        latestHistoryEntryTextOnly.append(traceStringTextOnly.toString());
                    }
    
                    //
                    // Add edit offer
                    //
                    if (editHistory && !historyType.equals("quick")) {
                        // Non-quick styles offer the edit link on a row of its own at the end of
                        // the entry.
                        sEntry
                            .append("<tr><td width=100% colspan=4 style='text-align:right;padding-right: 10px;'>"
                                + "<a href=\"<SUB URLADD>&page=com.other.EditHistoryEntry&id="
                                + bs.mId + "&entry=" + c + "\"><SUB sEdit></a></td></tr>");
                    }
    
                    sEntry.append("</table>\n");
    
                    // A bug with at most one history entry and hideNewBugLatestHistoryEntry set
                    // gets single spaces for the notification keys instead of the latest entry.
                    // Otherwise the latest-entry copy is stored with the closing tags that match
                    // the table opened in its header. This runs after each entry, so the last
                    // entry's values remain.
                    if (bs.mBugHistory.size() <= 1 && props0.get("hideNewBugLatestHistoryEntry") != null) {
                        req.mCurrent.put("sNotificationLatestEntry", " ");
                        req.mCurrent.put("sNotificationHeaderTextOnly", " ");
                    } else {
                        req.mCurrent.put("LatestHistoryEntry", "\n" + latestHistoryEntry.toString()
                            + "</table></td></tr></table>");
                        req.mCurrent.put("LatestHistoryEntryTextOnly", "\n" + latestHistoryEntryTextOnly.toString());
                    }
    
                    // Reversed mode inserts at the fixed start offset; normal mode appends,
                    // keeping chronological order.
                    if (detailReversed) {
                        history.insert(reverseEntryStart, sEntry.toString());
                        historyTextOnly.insert(reverseEntryStartTextOnly, sEntryTextOnly.toString() + "\n");
                    } else {
                        history.append(sEntry.toString());
                        historyTextOnly.append(sEntryTextOnly.toString() + "\n");
                    }
                }
            }
        } //for
    
        history.append("</DIV>\n</DIV>\n");
    
        // A hidden section is discarded only here, after all entries were processed, so the
        // latest-entry keys, the changed-field list and the icon keys stay set in req.mCurrent
        // even though no history is shown.
        if (historyHidden) {
            history = new StringBuffer();
            historyTextOnly = new StringBuffer();
        }
    
        // The plain-text rendering goes to req.mCurrent while the HTML is returned.
        req.mCurrent.put("bugHistoryTextOnly", historyTextOnly.toString());
        return history.toString();
    }

    /**
     * Escapes the five characters that are special inside a quoted HTML attribute. For example,
     * a"b<c becomes a&quot;b&lt;c.
     */
    private static String encodeAttributeValue(String s)
    {
        // Null yields the four-letter text null, as String.valueOf would, not an empty value.
        if (s == null)
            return "null";
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Builds a 100x100 preview of the first attachment, in AttachmentComparer order, that has a
     * non-empty original name, plus a select listing every named attachment whose onchange script
     * swaps the preview. bsId must parse as a long. The select is added only when the attachment
     * list holds more than one descriptor.
     */
    public static String getAttachmentThumbnail(String bsId, int contextId) {
        String thumbnailJS = " onchange<SUB ACC_OVERRIDE>=\"changeThumbnailImage(" + bsId + ");\"";
        StringBuffer attachTextString = new StringBuffer();
        BugManager bm = ContextManager.getBugManager(contextId);
        Vector attachments = bm.getAttachments(Long.parseLong(bsId));
        if(attachments != null && attachments.size() > 0) {
            StringBuffer options = new StringBuffer( "<select id=thumbnailSelect" + bsId + thumbnailJS + ">");
            // Attachments are visited in the order defined by AttachmentComparer, and that order
            // decides which one becomes the preview.
            Enumeration e = new SortedEnumeration(attachments.elements(), new AttachmentComparer(bm));
            while (e.hasMoreElements()) {
                AttachmentDescriptor ad = (AttachmentDescriptor) e.nextElement();
                if (ad.mOriginalFilename.length() == 0) {
                    continue;
                }
                String shortName = getAttachShortName(ad.mOriginalFilename);
                String link = "<SUB SHORTURL>?page=com.other.ViewAttachment&CONTEXT=" +
                    contextId + "&attachment=" + ad.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>";
                // Only the first listed attachment supplies the image; later ones only add
                // options.
                if (attachTextString.length() == 0) {
                    attachTextString.append("<img id=thumbnailImg" + bsId  + " width=100 height=100 vspace=2 hspace=2 align=left src=\"" + link + "\"><br clear=all>");
                }

                // Option labels keep 12 characters and add "..", so "quarterly-report.pdf" becomes
                // "quarterly-re..".
                if(shortName.length() > 12) {
                    shortName = shortName.substring(0,12) + "..";
                }

                options.append("<option value=\"" + link + "\">" + escapeHtml(shortName) );
            }
            options.append("</select>");

            // The size check counts every descriptor, including those skipped for an empty name.
            if(attachments.size() > 1) {
                attachTextString.append(options.toString());
            }
        }

        return attachTextString.toString();
    }

    /**
     * Plain list without links.
     */
    public static String getAttachText(String bugId, int contextId) {
        return getAttachText(bugId, contextId, false);
    }

    /**
     * Produces one CRLF-terminated line per named attachment, giving the file's path in an export
     * folder. Context 0 uses no prefix and other contexts prefix "data<contextId>/". Example:
     * context 3 gives "data3/exportedAttachments/<unique id>/report.pdf". With
     * exportAttachmentComment set, a non-blank comment is appended after " - ".
     */
    public static String exportAttachText(long bugId, int contextId, boolean includeDir)
    {
        StringBuffer attachTextString = new StringBuffer();
        BugManager bm = ContextManager.getBugManager(contextId);
        Vector attachments = bm.getAttachments(bugId);
        if(attachments != null && attachments.size() > 0) {
            Enumeration e = new SortedEnumeration(attachments.elements(), new AttachmentComparer(bm));
            while (e.hasMoreElements()) {
                AttachmentDescriptor ad = (AttachmentDescriptor) e.nextElement();
                if (ad.mOriginalFilename.length() == 0) {
                    continue;
                }
                String basedir = "";
                // Only contexts above 0 get their own data folder prefix.
                if(bm.mContextId > 0) {
                    basedir = "data" + bm.mContextId + "/";
                }
                String dir = basedir + "exportedAttachments/" + Project.getUniqueProjectId(ad.mBugId, bm.mContextId);
                String shortName = getAttachShortName(ad.mOriginalFilename);
                // Blank comments are left out even when the property is set.
                if(ad.mComment != null && ad.mComment.trim().length() > 0
                   && ContextManager.getGlobalProperties(contextId).get("exportAttachmentComment") != null) {
                    shortName = shortName + " - " + ad.mComment;
                }
                attachTextString.append( dir + "/" + shortName + "\r\n");
            }
        }

        return attachTextString.toString();
    }

    /**
     * Lists the named attachments as HTML lines, each ending in <br>; names are escaped, and with
     * links true each name becomes a link to ViewAttachment in a new window.
     */
    public static String getAttachText(String bugId, int contextId, boolean links)
    {
        StringBuffer attachTextString = new StringBuffer();
        BugManager bm = ContextManager.getBugManager(contextId);
        Vector attachments = bm.getAttachments(Long.parseLong(bugId));
        if(attachments != null && attachments.size() > 0) {
            Enumeration e = new SortedEnumeration(attachments.elements(), new AttachmentComparer(bm));
            while (e.hasMoreElements()) {
                AttachmentDescriptor ad = (AttachmentDescriptor) e.nextElement();
                if (ad.mOriginalFilename.length() == 0) {
                    continue;
                }
                String shortName = getAttachShortName(ad.mOriginalFilename);
                String preLink = "", postLink = "";
                // The link carries <SUB SESSION><SUB RANDOM> placeholders, filled in when the
                // template is expanded.
                if(links) {
                    preLink = "<A HREF=\"<SUB SHORTURL>?page=com.other.ViewAttachment&CONTEXT=" +
                        contextId + "&attachment=" + ad.mAttachmentFilename +
                        "<SUB SESSION><SUB RANDOM>\" target=\"_blank\">";
                    postLink = "</A>\r\n";
                }
                attachTextString.append( preLink + escapeHtml(shortName) + postLink + "<br>\r\n");
            }
        }
        return attachTextString.toString();
    }

    /**
     * Strips the directory part: the last "/" is used if present, otherwise the last backslash.
     * Example: "C:\docs\a.txt" gives "a.txt", and "dir/" gives "". Because "/" is checked first,
     * "a/b\c" gives "b\c".
     */
    public static String getAttachShortName(String fullName) {
        int fnIndex = fullName.lastIndexOf("/");
        if(fnIndex == -1) {
            fnIndex = fullName.lastIndexOf("\\");
        }

        // The length test always passes when a separator was found; the cut keeps what follows the
        // separator.
        if(fnIndex != -1 && fullName.length() > fnIndex) {
            fullName = fullName.substring(fnIndex + 1);
        }

        // With removeAttNameSpaces set, every space is removed, so "my file.txt" becomes
        // "myfile.txt".
        if(ContextManager.getGlobalProperties(0).get("removeAttNameSpaces") != null) {
            fullName = CheckMailSearch.substitute(fullName, " ", "");
        }


        return fullName;
    }

    /**
     * Read-write entry point without the anonymous view page.
     */
    public static String getAttachTable(Request req, String bugId, int contextId, boolean editFlag, UserProfile up) {
        return getAttachTable(req, bugId, contextId, editFlag, false, up);
    }

    /**
     * The BugManager is passed where an AttachmentManager is expected, so the bug manager serves
     * as the attachment source.
     */
    public static String getAttachTable(Request req, String bugId, int contextId, boolean editFlag, boolean anonymous, UserProfile up) {
        BugManager bm = ContextManager.getBugManager(contextId);
        return getAttachTable(req, bugId, bm, editFlag, anonymous, up);
    }

    /**
     * Picks one of three renderings: the old flat model when oldAttachmentModel is set, an
     * accessible list when the session is accessible, and otherwise the folder-tree layout with
     * its script. Only the folder-tree path writes TEXTONLYATTACHMENTLIST at the end; the old
     * model writes it itself, and the accessible path leaves it unset.
     */
    public static String getAttachTable(Request req, String bugId, AttachmentManager am, boolean editFlag, boolean anonymous, UserProfile up) {

        // Timing checkpoints are logged through Util.logTimeToProcess; the collected log is
        // printed under VIEW_PROCESS_TIMES only when the last checkpoint reports it took too long.
        long submitStart = System.currentTimeMillis(), submitNext = 0, submitLast = submitStart;
        StringBuffer submitLog = new StringBuffer();
        int submitCount = 0;
        String submitPrefix = "getAttachTable id:" + bugId;
        Properties baseProps = ContextManager.getGlobalProperties(0);
        // The old model returns before any timing is logged.
        if(baseProps.getProperty("oldAttachmentModel") != null) {
            return getAttachTableOld(req, bugId, am, editFlag, anonymous, up);
        }
        Properties props = ContextManager.getGlobalProperties(req);
        boolean hideComment = false;
        // A hide flag counts as set only when the property exists, is non-empty and is not "0".
        if(props.getProperty("attachmentHideComment") != null &&
           !"".equals(props.getProperty("attachmentHideComment")) &&
           !"0".equals(props.getProperty("attachmentHideComment"))) hideComment = true;

        boolean hideVersion = false;
        if(props.getProperty("attachmentHideVersion") != null &&
           !"".equals(props.getProperty("attachmentHideVersion")) &&
           !"0".equals(props.getProperty("attachmentHideVersion"))) hideVersion = true;

        StringBuffer finalAttachString = new StringBuffer();
        StringBuffer finalAttachStringTextOnly = new StringBuffer();
        submitNext = System.currentTimeMillis();Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext); submitLast = submitNext;
        Vector attachments = am.getAttachments(Long.parseLong(bugId));
        submitNext = System.currentTimeMillis();Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext); submitLast = submitNext;

        // The accessible rendering receives the attachments as loaded, which may be null.
        if(ContextManager.isAccessible(req)) {
            return getAttachTableAccessible(req, bugId, am, editFlag, anonymous, up, attachments);
        }

        // A null list is replaced by an empty one so the code below can size and sort it.
        if (attachments == null) {
            attachments = new Vector();
        }
        // The table is rendered even without attachments when editing or in PASSIT mode, so
        // folders and uploads can still be managed.
        if((attachments != null && attachments.size() > 0) || editFlag || ServerConstants.PASSIT) {
            SortedEnumeration se = new SortedEnumeration(attachments.elements(), new AttachmentComparer(am));
            attachments = se.getAsVector();
            Hashtable attachmentId = new Hashtable();
            int attId = 1;
            submitNext = System.currentTimeMillis();Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext); submitLast = submitNext;
            // Maps each descriptor to its 1-based position in sorted order. These numbers become
            // DOM ids and form-field suffixes such as attachFile3 and editedAttach3, so they only
            // hold for this one rendering; lookups rely on the descriptor's own equals and
            // hashCode.
            for (attId = 1; attId <= attachments.size(); attId++) {
                attachmentId.put(attachments.get(attId - 1), new Long(attId));
            }
            // One formatter with the user's time zone is shared by all dates in the table.
            SimpleDateFormat sdf = getShortDateTimeFormat(up);
            String sHideLinks = req.getAttribute("HideLinks");
            boolean isEmail = false;
            if(sHideLinks != null && sHideLinks.length() != 0 && sHideLinks.compareTo("true") == 0) {
                isEmail = true;
            }
            finalAttachString.append("<div id=updatedAttach style=\"color:red;display:none;width:100%;text-align:center;\"><SUB sAttachmentUpdated></div>");
            finalAttachString.append("<div id=AttachmentManager>\r\n");
            finalAttachString.append("<table class=\"attachmentHolder\" frame=\"hsides\" rules=\"groups\">\r\n");
            finalAttachString.append("<colgroup align=\"left\" width=\"33%\"><colgroup align=\"left\">\r\n");
            finalAttachString.append("<tr><td><table class=\"attachment\" cellpadding=0 cellspacing=0>\r\n");
            finalAttachString.append("<thead><tr><th style=\"border-right:none\"><a name=\"AttachmentManager\"></a>");
            // Interactive mode (not e-mail, no clone setup, no VAB_INDEX) gets icons to show or
            // hide files in the folder tree, the folder edit menu and the script; the other modes
            // get a flat table with fixed columns instead.
            if(!isEmail && req.mCurrent.get("cloneBugSetup") == null && req.mCurrent.get("VAB_INDEX") == null) {
                finalAttachString.append("<img id=showAttachImg src=\"<SUB REVISIONPREFIX>com/other/text.gif\" style=\"float:right;\" onclick=\"showAttachInFolder();\" title=\"Click to show attachment files in the folder list below\">" +
                                         "<img id=hideAttachImg src=\"<SUB REVISIONPREFIX>com/other/folder.gif\" style=\"float:right;display:none;\" onclick=\"hideAttachInFolder();\" title=\"Click to hide attachment files in the folder list below\">" );
            }
            finalAttachString.append("Folders</th>");
            // Flat modes label their fixed columns here; clone setup adds a clone column first.
            if(isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
                finalAttachString.append("<th style=\"border-left:1px solid black;\">");
                if(req.mCurrent.get("cloneBugSetup") != null) {
                    finalAttachString.append("<SUB sClone></th><th>");
                }
                String sVer = hideVersion ? "" : "<th><SUB sAttachmentVersion></th>";
                finalAttachString.append("<SUB sAttachmentComment></th><th><SUB sAttachmentSize></th>" +
                                         sVer +
                                         "<th><SUB sAttachmentUploadedBy></th><th style=\"border-right:none\"><SUB sAttachmentDateUploaded></th>");
            }

            finalAttachString.append("</tr></thead>\r\n");
            finalAttachString.append("<tbody>");

            //////////////////////////////////////////////////////////////////////////////////
            //Folder edit menu
            if(!isEmail && req.mCurrent.get("cloneBugSetup") == null && req.mCurrent.get("VAB_INDEX") == null) {
                // One shared, absolutely positioned menu serves every folder; the script stores
                // the current folder id on it, which the handlers read from
                // this.parentNode.folderId.
                finalAttachString.append("<tr><td style=\"padding:0pt;white-space:nowrap;\">\r\n");
                finalAttachString.append("<div id=attachFolderEditMenu style=\"display:none;position:absolute;background:white;\">");
                finalAttachString.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder><tr id=editFolderCreate onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"createSubFolder();\"><td><SUB sAttachmentCreateSubFolder></td></tr></table></div>");
                finalAttachString.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder style=\"border-top:none;\"><tr id=editFolderRename onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"renameFolder();\"><td><SUB sAttachmentRenameFolder></td></tr></table></div>");
                finalAttachString.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder style=\"border-top:none;border-bottom:none;\"><tr id=EditFolderDelete onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"deleteFolder();\"><td><SUB sAttachmentDeleteFolder></td></tr></table></div>");
                finalAttachString.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder><tr id=EditFolderGlobal onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"globalFolder();\"><td><SUB sAttachmentFolderGlobal></td></tr></table></div>");
                finalAttachString.append("</div>");
            }
            StringBuffer attachHtml = new StringBuffer();
            StringBuffer editAttachHtml = new StringBuffer();
            StringBuffer javaScriptHtml = new StringBuffer();

            /////////////////////////////////////////////////////////////////////////////////////////////
            //Set all Attachment manager options
            javaScriptHtml.append("<script language=JavaScript>var am=new AttachmentManager();var attachment;");
            if(ContextManager.getGlobalProperties(req).get("enableMailAtt") != null) {
                javaScriptHtml.append("enableMailAtt = 1;");
            }
            javaScriptHtml.append("var am=new AttachmentManager();var attachment;");
            // When editing, attachments are editable; folders are too, unless
            // attachmentFolderEditAdminOnly is non-empty, not "0", and the user is not an admin;
            // only admins may mark folders global.
            if (editFlag) {
                javaScriptHtml.append("am.setAttachmentsEditable(true);");
                String foldersEditable = "true";
                if(props.getProperty("attachmentFolderEditAdminOnly") != null) {
                    String s = props.getProperty("attachmentFolderEditAdminOnly");
                    // The check needs a non-empty value other than "0" and no ADMIN entry in the
                    // session.
                    if(s.length() > 0 && !"0".equals(s) && req.mLongTerm.get("ADMIN") == null) {
                        foldersEditable = "false";
                    }
                }
                javaScriptHtml.append("am.setFoldersEditable(" + foldersEditable + ");");
                if(req.mLongTerm.get("ADMIN") != null) {
                    javaScriptHtml.append("am.setGlobalEditable(true);");
                }
            }
            // For non-admins, attachmentChangesOnlyByAdmin turns editing, deletion and global
            // editing off; these calls come after the ones above so they take effect last.
            if(props.getProperty("attachmentChangesOnlyByAdmin") != null && req.mLongTerm.get("ADMIN") == null) {
                javaScriptHtml.append("am.setAttachmentsEditable(false);");
                javaScriptHtml.append("am.setAllowDelete(false);");
                javaScriptHtml.append("am.setGlobalEditable(false);");
            }
            if(hideComment) {
                javaScriptHtml.append("am.setHideComments(true);");
            }
            if(hideVersion) {
                javaScriptHtml.append("am.setHideVersion(true);");
            }



            submitNext = System.currentTimeMillis();Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext); submitLast = submitNext;
            // One traversal fills all four buffers: the folder tree into finalAttachString, the
            // info rows into attachHtml, the detail and edit tables into editAttachHtml, and
            // script calls into javaScriptHtml. It returns the number of folders rendered.
            int folderId = getFolderTable(Long.parseLong(bugId), req, attachments,
                                          attachmentId, am, sdf, editFlag, anonymous,
                                          finalAttachString, finalAttachStringTextOnly, attachHtml, editAttachHtml, javaScriptHtml, isEmail);
            javaScriptHtml.append("am.refreshHtml();</script>");
            submitNext = System.currentTimeMillis();Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext); submitLast = submitNext;
            if(!isEmail && req.mCurrent.get("cloneBugSetup") == null && req.mCurrent.get("VAB_INDEX") == null) {
                finalAttachString.append("</td></tr>");
            }
            finalAttachString.append("</tbody></table></td>\r\n");
            if(!isEmail && req.mCurrent.get("cloneBugSetup") == null && req.mCurrent.get("VAB_INDEX") == null) {
                finalAttachString.append("<td><table class=\"attachment\" id=\"attachmentInfoTable\" cellspacing=0 cellpadding=0>");
                finalAttachString.append("<thead><tr><th>Name</th><th><SUB sAttachmentSize></th>");
                if(!hideVersion) finalAttachString.append("<th><SUB sAttachmentVersion></th>");
                finalAttachString.append("<th><SUB sAttachmentUploadedBy></th><th style=\"border-right:none\"><SUB sAttachmentDateUploaded></th></tr></thead>\r\n");
                finalAttachString.append("<tbody>\r\n");
                int attachColSpan = 5;
                if(hideVersion) attachColSpan--;
                finalAttachString.append("<tr id=\"attachFolderEmpty\" style=\"display:none\"><td colspan=" + attachColSpan + "><SUB sAttachmentFolderEmpty></td></tr>\r\n");
                finalAttachString.append(attachHtml);
                finalAttachString.append("</tbody></table>\r\n");
                finalAttachString.append(editAttachHtml);
                finalAttachString.append("</td>");
            }
            finalAttachString.append("</tr></table>\r\n");
            // Selects the first folder when the page loads; attachFolder1 is the root, because the
            // folder counter starts at 1 with the root.
            javaScriptHtml.append("<script language=\"JavaScript\">if (document.createElement) {  // unit test cases fail calling onclick without this \n  document.getElementById('attachFolder1').onclick();\n}\n</script>\r\n");
            // The count includes descriptors with an empty name, which are not rendered.
            finalAttachString.append("<input name=numAttach type=hidden value=" + attachments.size() + ">");
            // The folder count lets the form handler know how many editedFolder and deletedFolder
            // fields to read.
            finalAttachString.append("<input name=numFolder type=hidden value=" + folderId + ">");
            finalAttachString.append("</div>\r\n");
            if (!editFlag && ServerConstants.PASSIT) {
                finalAttachString.append("<br><a href=\"<SUB URLADD>&page=com.other.ModifyBug&bugId=" + bugId + "#AttachmentManager\">Add</a>\r\n");
            }

            if(baseProps.getProperty("oldAttachmentModel") == null) {
                finalAttachString.append("<div style='text-align:right'><a href='<SUB URLADD>&page=com.other.AttachmentArchive&BugId=" + bugId + "'><SUB sDownloadAttachmentArchive></a></div>");

            }
            // The script is only useful in interactive mode and is left out of e-mail, clone and
            // VAB output.
            if(!isEmail && req.mCurrent.get("cloneBugSetup") == null && req.mCurrent.get("VAB_INDEX") == null) {
                finalAttachString.append(javaScriptHtml);
            }
        }

        submitNext = System.currentTimeMillis(); boolean submitTooLong = Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext); submitLast = submitNext;
        if(submitTooLong) Debug.println("VIEW_PROCESS_TIMES", submitLog.toString());

        req.mCurrent.put("TEXTONLYATTACHMENTLIST", finalAttachStringTextOnly.toString());
        return finalAttachString.toString();
    }

    /**
     * Renders a flat, accessible list grouped by folder. An empty or null list yields "".
     */
    public static String getAttachTableAccessible(Request req, String bugId, AttachmentManager am, boolean editFlag, boolean anonymous, UserProfile up, Vector attachments) {
        if (attachments == null || attachments.size() == 0) {
            return "";
        }
        StringBuffer finalAttachString = new StringBuffer();
        // A one-element array serves as a counter shared across the recursive calls; it starts at
        // 1 and ends one past the last attachment, so the decrement leaves the number rendered.
        // Example: three attachments leave 4, which becomes 3.
        int attachmentCount[] = new int [1];
        attachmentCount[0] = 1;
        try {
            AttachmentFolder af = am.getAttachmentFolderRoot(Long.parseLong(bugId), attachments);
            getAccessibleAttachmentTable(req, am,anonymous, af, "", finalAttachString, attachmentCount);
            // The decremented count is posted as numAttach so the form handler knows how many
            // indexed fields to read.
            attachmentCount[0]--;
            finalAttachString.append("<input type=hidden name=numAttach value=\"" + attachmentCount[0] + "\">");
        }catch(Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        return finalAttachString.toString();
    }

    /**
     * Walks the folder tree depth-first, writing a folder cell that spans its attachments' rows,
     * followed by one row per attachment. folderPrefix builds a path such as "Root/Sub/" for
     * nested folders. Each attachment gets hidden inputs suffixed with the running counter, view
     * and save links, and a Delete link that sets deletedAttach<n> to 1 in entry_form.
     */
    public static void getAccessibleAttachmentTable(Request req, AttachmentManager am, boolean anonymous, AttachmentFolder af, String folderPrefix, StringBuffer finalAttachString, int attachmentCount[]) {
        Vector folderAttachments = af.getAttachmentList();
        String page = am.getViewAttachmentPage();
        // Anonymous viewers always use the AnonViewAttach page.
        if(anonymous) page = "com.other.AnonViewAttach";
        // A folder without attachments writes no row but is still descended into below.
        if(folderAttachments.size() > 0) {
            finalAttachString.append("<tr><td rowspan=\"" + folderAttachments.size() + "\" valign=\"top\">" + escapeHtml(folderPrefix + af.mFolderName) + "</td>");
        }
        for (int c = 0; folderAttachments != null && c < folderAttachments.size(); c++) {
            AttachmentDescriptor ad = (AttachmentDescriptor) folderAttachments.elementAt(c);
            String shortName = getAttachShortName(ad.mOriginalFilename);
            // The first attachment shares the row opened with the folder cell; later ones open
            // their own rows under the rowspan.
            if(c > 0) {
               finalAttachString.append("<tr>");
            }


            finalAttachString.append("<td colspan=" + BugManager.getExtraSpan(req) + ">");
            // The inputs are named with the running counter, not an attachment id, so their
            // numbering follows the traversal order.
            finalAttachString.append("<input name=editedAttach" + attachmentCount[0] + " type=hidden value=\"\">" +
                                     "<input name=deletedAttach" + attachmentCount[0] + " type=hidden value=\"\">" +
                                     "<input name=swappedAttach" + attachmentCount[0] + " type=hidden value=\"\">" +
                                     "<input name=deletedVersion" + attachmentCount[0] + " type=hidden value=\"\">" +
                                     "<input name=attId" + attachmentCount[0] + " type=hidden value=\"" + ad.mAttachmentFilename + "\">");

            finalAttachString.append("\r\n<A HREF=\"<SUB SHORTURL>?page=" + page +
                                     "&CONTEXT=" + am.getContextId() + "&attachment=" + ad.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>\" target=\"_blank\">" + escapeHtml(shortName) + "</A> ");
            finalAttachString.append("\r\n<A HREF=\"<SUB SHORTURL>?page=" + page +
                                     "&CONTEXT=" + am.getContextId() + "&attachment=" + ad.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>&BINARY=1\" target=\"_blank\">[Save]</a>");
            // The span wrapper lets displaySection hide the link once the deletion is marked.
            finalAttachString.append( "\r\n<span id=\"deleteAttachLink" + attachmentCount[0] + "\">") //to align links
                 .append("<A HREF=\"javascript:document.entry_form.deletedAttach" + attachmentCount[0] + ".value='1';") //set deletedAttach
                 .append("displaySection('deleteAttachLink" + attachmentCount[0] + "',false);\">[Delete]</A></span>"); //change links


            finalAttachString.append( " Size: " + ad.getPresentationFileSize() + " Comment: " + escapeHtml(ad.mComment) + " Version:" + escapeHtml(String.valueOf(ad.mVersion)) + " Uploaded by: " + escapeHtml(String.valueOf(ad.mCreatedBy)) + "</td></tr>");
            // Advancing the shared counter here keeps numbering continuous across folders and
            // recursion levels.
            attachmentCount[0]++;
        }
        // Subfolders come after the folder's own attachments, in the order getFolderList returns
        // them.
        Vector subFolders = af.getFolderList();
        for(int c = 0; c < subFolders.size(); c++) {
            AttachmentFolder subFolder = (AttachmentFolder) subFolders.elementAt(c);
            getAccessibleAttachmentTable(req, am, anonymous, subFolder, folderPrefix + af.mFolderName + "/", finalAttachString, attachmentCount);
        }
    }

	/**
	 * Flat layout used when oldAttachmentModel is set. Each named attachment builds its own row
	 * block, which is put in front of the rows built so far, so the output lists attachments in
	 * reverse of comparer order. The text-only list is built the same way and stored under
	 * TEXTONLYATTACHMENTLIST.
	 */
	public static String getAttachTableOld(Request req, String bugId, AttachmentManager am, boolean editFlag, boolean anonymous, UserProfile up) {
		StringBuffer finalAttachString = new StringBuffer();
		StringBuffer finalAttachStringTextOnly = new StringBuffer();
		Vector attachments = am.getAttachments(Long.parseLong(bugId));
		// attId counts every descriptor, including skipped ones, and suffixes the clone inputs.
		int attId = 1;
		if (attachments != null && attachments.size() > 0) {
			SimpleDateFormat sdf = getShortDateTimeFormat(up);
			Enumeration e = new SortedEnumeration(attachments.elements(), new AttachmentComparer(am));
			while (e.hasMoreElements()) {
				StringBuffer attachString = new StringBuffer();
				StringBuffer attachStringTextOnly = new StringBuffer();
				AttachmentDescriptor ad = (AttachmentDescriptor) e.nextElement();
				// Descriptors with an empty original name are skipped but still advance attId.
				if (ad.mOriginalFilename.length() != 0) {
					String shortName = getAttachShortName(ad.mOriginalFilename);
					attachStringTextOnly.append(shortName);
					attachString.append("<tr>");
					attachString.append("<td nowrap valign=top>");
					if (ad.mAttachmentDate != null) {
						attachString.append(" " + sdf.format(ad.mAttachmentDate) + " ");
					}        
					String page = am.getViewAttachmentPage();
					if (anonymous)
						page = "com.other.AnonViewAttach";
					attachString.append("</td>");           
					// mailAtt
					if (ContextManager.getGlobalProperties(req).get("enableMailAtt") != null) {
						// With enableMailAtt, each attachment gets a checkbox named with its
						// attachment id to send it with the notification.
						attachString.append("\r\n<td nowrap valign=top><td>");
						if (ContextManager.isAccessible(req))
							attachString.append("<label for=\"mailAtt" + ad.mAttachmentId + "\">Attach to Notification</label>");
						else
							attachString.append("<img src=\"<SUB REVISIONPREFIX>com/other/mailAtt.png\" border=0 alt=\"Attach to Notification\" title=\"Attach to Notification\">");
						attachString.append("<input name=mailAtt" + ad.mAttachmentId + " id=mailAtt" + ad.mAttachmentId + " type=checkbox></td>");
					}
					attachString.append("\r\n<td nowrap valign=top>");
					attachString.append("\r\n<A HREF=\"<SUB SHORTURL>?page=" + page + "&CONTEXT=" + am.getContextId() + "&" + "attachment=" + ad.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>\" target=\"_blank\">" + escapeHtml(shortName) + "</A> ");
					attachString.append("\r\n<A HREF=\"<SUB SHORTURL>?page=" + page + "&CONTEXT=" + am.getContextId() + "&" + "attachment=" + ad.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>&BINARY=1\" target=\"_blank\">" + "[Save]" + "</a>");
					String size = ad.getPresentationFileSize();
					attachString.append("(" + size + ")");
					if (ad.mCreatedBy != null)
						attachString.append(" [" + escapeHtml(ad.mCreatedBy) + "] ");
					attachString.append("</td>");
					// In edit mode a popup edit link is offered; during clone setup a clone
					// checkbox takes its place.
					if (editFlag) {
						String editPage = am.getEditAttachmentPage();
						if (req.mCurrent.get("cloneBugSetup") == null) { 
							String editUrl = "<SUB SHORTURL>?page=" + editPage + "&CONTEXT=" + am.getContextId() + "&" + "attId=" + ad.mAttachmentFilename + "<SUB SESSION>";
							attachString.append("\r\n<td align=right>[<A target=\"_blank\" HREF=\"" + editUrl + "\" " + "onclick=\"window.open('" + editUrl + "','_blank','scrollbars=no,width=640,height=200,left='+((screen.width-640)/2)+',top='+((screen.height-200)/2));return false;\"" + "><SUB sEdit></A>]</td>");
						}
						else {
							attachString.append("<td align=left><input type=checkbox name=cloneAttachment" + attId + " value=\"" + ad.mAttachmentFilename + "\"><B><SUB sClone>:</B> " + escapeHtml(shortName) + "</td>");
						}
					}
					attachString.append("</tr>");
					// A comment row appears only for non-empty comments; during clone setup it
					// holds a prefilled comment input.
					if (ad.mComment != null && ad.mComment.length() > 0) {
						attachString.append("<tr>");
						attachString.append("<td></td>");
						if (ad.mComment != null) {
							attachString.append("\r\n<td>" + escapeHtml(ad.mComment) + "</td>");
							attachStringTextOnly.append("-" + ad.mComment);
						}
						else 
							attachString.append("\r\n<td></td>");            
						if (editFlag) {
							if (req.mCurrent.get("cloneBugSetup") != null)
								attachString.append("\r\n<td align=left>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "<strong><label for=\"cloneAttComment" + attId + "\"><SUB sAttachmentComment></label>: </strong><input type=text id=\"cloneAttComment" + attId + "\" name=\"cloneAttComment" + attId + "\" value=\"" + "" + escapeHtml(ad.mComment) + "\"></td>");
							else
								attachString.append("<td></td>");
						}
						attachString.append("</tr>");            
					}
					else if (req.mCurrent.get("cloneBugSetup") != null) {
						attachString.append("<td></td>");
						attachString.append("<td></td>");
						attachString.append("<td align=left>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "<strong><label for=\"cloneAttComment" + attId + "\"><SUB sAttachmentComment></label>: </strong><input type=text id=\"cloneAttComment" + attId + "\" name=\"cloneAttComment" + attId + "\"></td>");
					}         
					attachStringTextOnly.append("\n");
					// Prepending here reverses the comparer order in the final output.
					finalAttachString = attachString.append(finalAttachString.toString());
					finalAttachStringTextOnly = attachStringTextOnly.append(finalAttachStringTextOnly.toString());
				}
				attId++;
			}
			// The wrapping table is added only when attachments exist; otherwise the result is "".
			finalAttachString.insert(0, "<table class=\"view rounded-corners rounded-corners-padding\">");
			finalAttachString.append("</table>");
		}
		// The text-only list is stored even when empty.
		req.mCurrent.put("TEXTONLYATTACHMENTLIST", finalAttachStringTextOnly.toString());
		return finalAttachString.toString();  
	}

	/**
	 * Entry point for the folder tree: loads the root folder for the bug and renders from it with
	 * the counter at 0 and indent 0. If the root cannot be loaded, nothing is rendered and 0 is
	 * returned.
	 */
	public static int getFolderTable(long bugId, Request req, Vector attachments, Hashtable attachmentId, AttachmentManager am, SimpleDateFormat sdf, boolean editFlag, boolean anonymous, StringBuffer finalAttachString, StringBuffer finalAttachStringTextOnly, StringBuffer attachHtml, StringBuffer editAttachHtml, StringBuffer javaScriptHtml, boolean isEmail) {
		int folderId = 0;
		AttachmentFolder folderRoot = null;
		// Any failure while loading the folder tree is treated as having no folders.
		try {
			folderRoot = am.getAttachmentFolderRoot(bugId, attachments);
		} catch (Exception e) {
			folderRoot = null;
		}
		if (folderRoot != null) {
			folderId = getFolderTableHtml(req, attachments, attachmentId, am, sdf, editFlag, anonymous, finalAttachString, finalAttachStringTextOnly, attachHtml, editAttachHtml, javaScriptHtml, folderRoot, folderRoot, folderId, 0, isEmail);
		}
		return folderId;
	}

	/**
	 * Renders one folder, then its subfolders recursively, then its files, in pre-order. folderId
	 * is a running count of folders rendered across the whole tree; it is passed in and returned
	 * so sibling subtrees continue the numbering. Example: a root with child A (which has one
	 * child) and child B numbers them 1, 2, 3, 4 and returns 4. The numbers name DOM elements and
	 * form fields; the script registration uses the folder's own stored id.
	 */
	public static int getFolderTableHtml(Request req, Vector attachments, Hashtable attachmentId, AttachmentManager am, SimpleDateFormat sdf, boolean editFlag, boolean anonymous, StringBuffer finalAttachString, StringBuffer finalAttachStringTextOnly, StringBuffer attachHtml, StringBuffer editAttachHtml, StringBuffer javaScriptHtml, AttachmentFolder folderRoot, AttachmentFolder folder, int folderId, int indent, boolean isEmail) {
		SortedEnumeration se = new SortedEnumeration(folder.getFolderList().elements(), new AttachmentFolderComparer(am));
		Vector subFolderList = se.getAsVector();

		StringBuffer indentString = new StringBuffer();
		StringBuffer indentStringTextOnly = new StringBuffer();
		
		// Every folder is registered with the script, with its stored id, escaped name, parent id
		// and global flag.
		javaScriptHtml.append("am.addFolder(new Folder(" + folder.mFolderId + ",\"" + escapeJs(folder.mFolderName) + "\"," + folder.mParentFolderId + (folder.mGlobal ? ",true" : ",false") + "));\r\n");

		// Indentation uses invisible images the width of the toggle icon, one per level.
		for (int i = 0; i < indent; ++i) {
			indentString.append("<img src=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" style=\"visibility:hidden;\"> ");
			indentStringTextOnly.append("       ");
		}
		// The counter is advanced before use, so the root gets 1.
		folderId++;

		// Flat modes put each folder on a table row of its own; interactive mode posts the
		// folder's stored id under its counter number.
		if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
			finalAttachString.append("<tr><td style=\"vertical-align:top;white-space:nowrap;\">");
		}
		else {
			finalAttachString.append("<input name=folderId" + folderId + " type=hidden value=\"" + folder.mFolderId + "\">\r\n");
		}
		
		Vector attachmentList = folder.getAttachmentList();
		
		finalAttachString.append("<div id=\"attachFolder" + folderId + "\" ");

		if (req.mCurrent.get("cloneBugSetup") == null) {
			// Clicking a folder passes the position ids of the files directly inside it, from the
			// attachmentId map, to selectFolder.
			finalAttachString.append("onClick=\"selectFolder(" + folderId + ",[");
			for (int j = 0; j < attachmentList.size(); j++) {
				AttachmentDescriptor ad = (AttachmentDescriptor)attachmentList.get(j);
				Long id = (Long)attachmentId.get(ad);
				finalAttachString.append(id);
				if (j < attachmentList.size() - 1) {
					finalAttachString.append(",");
				}
			}
			finalAttachString.append("]);\" ");
		}
		finalAttachString.append("style=\"padding:0px 8px 0px 8px;cursor:pointer;position:relative;\">");

		finalAttachString.append(indentString);
		finalAttachStringTextOnly.append(indentStringTextOnly);

		if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
			// Do nothing for Cloning (this ensures there is never a toggle box for a folder)
		}
		else {
			String visibility = "";
			// Empty folders keep an invisible toggle so names stay aligned; the root starts
			// expanded with a minus icon and display block, and deeper folders start collapsed.
			if (subFolderList.size() == 0 && attachmentList.size() == 0) {
				visibility = " style=\"visibility:hidden\"";
			}
			finalAttachString.append("<img name=toggleFolder" + folderId + "_IMG" + " src=\"<SUB REVISIONPREFIX>com/other/");
			if (indent == 0) {
				finalAttachString.append("minus_black.gif");
			}
			else {
				finalAttachString.append("plus_black.gif");
			}
			finalAttachString.append("\" onClick=\"toggleInnerSection('toggleFolder" + folderId + "');\"" + visibility + "> ");
		}

		finalAttachString.append("<img src=\"");
		// Non-anonymous e-mail uses the inline cid: image; anonymous e-mail and pages use the
		// normal image path.
		if (isEmail && !anonymous) {
				finalAttachString.append("cid:folder.gif");
		}
		else {
			finalAttachString.append("<SUB REVISIONPREFIX>com/other/folder.gif");
		}
		finalAttachString.append("\"> " + escapeHtml(folder.mFolderName));

		// The text-only tree marks folders with "[FLDR]", indented seven spaces per level.
		finalAttachStringTextOnly.append("[FLDR] " + folder.mFolderName + "\n");

		// The folder edit trigger appears only when editing outside clone setup.
		if (editFlag && req.mCurrent.get("cloneBugSetup") == null) {
			finalAttachString.append("<div style=\"display:inline;text-align:right;position:absolute;top:0pt;right:0pt;\"" + " onmouseover=\"showEditFolderMenu(" + folderId + ");\" onmouseout=\"hideEditFolder(" + folderId + ");\">");
			finalAttachString.append("Edit</div>\r\n");
		}
		finalAttachString.append("</div>");
		
		if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
			finalAttachString.append("</td><td colspan=5></td></tr>\r\n");
		}
		else {
			finalAttachString.append("<div id=toggleFolder" + folderId + "_INNER" + " style=\"display:");
			if (indent == 0) {
				finalAttachString.append("block");
			}
			else {
				finalAttachString.append("none");
			}
			finalAttachString.append("\">");
		}
		
		// Each folder gets hidden edited and deleted fields, suffixed with its counter number, for
		// the form handler.
		editAttachHtml.append("<input name=editedFolder" + folderId + " type=hidden value=\"\">");
		editAttachHtml.append("<input name=deletedFolder" + folderId + " type=hidden value=\"\">");

		// Subfolders are rendered before this folder's files, so nested folders appear above its
		// files inside its collapsible block.
		for (int i = 0; i < subFolderList.size(); i++) {
			AttachmentFolder subfolder = (AttachmentFolder)subFolderList.get(i);
            folderId = getFolderTableHtml(req, attachments, attachmentId, am, sdf, editFlag, anonymous, finalAttachString, finalAttachStringTextOnly, attachHtml, editAttachHtml, javaScriptHtml, folderRoot, subfolder, folderId, indent + 1, isEmail);
		}
		
		// Files are indented one level deeper than their folder.
		getAttachTableHtml(req, folder.getAttachmentList(), attachmentId, am, sdf, editFlag, anonymous, finalAttachString, finalAttachStringTextOnly, attachHtml, editAttachHtml, javaScriptHtml, folderRoot, folder, (indent + 1), isEmail);

		if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
			// Do nothing for Cloning
		}
		else {
			finalAttachString.append("</div>\r\n");
		}
		
		return folderId;
	}

	
	/**
	 * Builds the destination options for a move, recursing with folderRoot as the current node and
	 * folder as the item being moved. When a folder is moved (moveAttach false), the folder and
	 * its whole subtree are left out, so it cannot be moved into itself. The preselected option is
	 * the folder's current parent for a folder move, or the attachment's folder for an attachment
	 * move.
	 */
	public static String getFolderMoveHtml(AttachmentFolder folderRoot, AttachmentFolder folder, String selectName, int indent, boolean moveAttach) {
		StringBuffer html = new StringBuffer();
		
		String indentString = "";
		
		// Only the outermost call wraps the options in a select; recursive calls pass the literal
		// "" and so add no select tags.
		if (indent == 0) {
			if (selectName!="") {
				html.append("<select class=formInput "+Filter.getNameAndId(selectName)+">");
			}
		}

		for (int i = 0; i < indent; ++i) {
			indentString = indentString.concat("&nbsp;&nbsp;");
		}

		// Each level adds two non-breaking spaces before the name.
		if (folderRoot != folder || moveAttach) {
			html.append("<option value=\"" + folderRoot.mFolderId + "\"");
			// Also preselects a root-level option when both the moved folder's parent id and the
			// node id are 0 or below.
			if ((!moveAttach && folder.mParentFolderId > 0 && folder.mParentFolderId == folderRoot.mFolderId) || (folder.mParentFolderId <= 0 && folderRoot.mFolderId <= 0) ||
			   (moveAttach && folder == folderRoot)) {
				html.append(" selected");
			}
			html.append(">" + indentString + escapeHtml(folderRoot.mFolderName));
	
			SortedEnumeration se = new SortedEnumeration(folderRoot.getFolderList().elements(), new AttachmentFolderComparer(null));
			Vector subFolderList = se.getAsVector();
	
			for (int i = 0; i < subFolderList.size(); i++) {
				AttachmentFolder subFolder = (AttachmentFolder)subFolderList.get(i);
	            html.append(getFolderMoveHtml(subFolder, folder, "", indent + 1, moveAttach));
			}
		}

		if (indent == 0) {
			if (selectName!="") {
				html.append("</select>");
			}
		}
		return html.toString();
	}

	
	/**
	 * Renders the files of one folder: folder-tree entries into finalAttachString, info rows into
	 * attachHtml, text-only lines, then the detail tables and script through getAttachShowTable.
	 * Files are visited from the end of the sorted list to its start.
	 */
	public static int getAttachTableHtml(Request req, Vector attachments, Hashtable attachmentId, AttachmentManager am, SimpleDateFormat sdf, boolean editFlag, boolean anonymous, StringBuffer finalAttachString, StringBuffer finalAttachStringTextOnly, StringBuffer attachHtml, StringBuffer editAttachHtml, StringBuffer javaScriptHtml, AttachmentFolder folderRoot, AttachmentFolder folder, int indent, boolean isEmail) {
		int numAttachments = 1;

		// The files are sorted with the same comparer that produced the position ids.
		SortedEnumeration se = new SortedEnumeration(attachments.elements(), new AttachmentComparer(am));
		Vector attachList = se.getAsVector();

		StringBuffer indentString = new StringBuffer();
		StringBuffer indentStringTextOnly = new StringBuffer();

		// Non-anonymous e-mail indents with spaces instead of invisible images.
		for (int i = 0; i < indent; ++i) {
			if (isEmail && !anonymous) {
				indentString.append("&nbsp;&nbsp;&nbsp;&nbsp;");
			}
			else {
				indentString.append("<img src=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" style=\"visibility:hidden;\"> ");
			}
			indentStringTextOnly.append("       ");
		}
		
		if (attachList.size() > 0) {
			Properties props = ContextManager.getGlobalProperties(req);
			boolean hideComment = props.getProperty("attachmentHideComment") != null && !"".equals(props.getProperty("attachmentHideComment")) && !"0".equals(props.getProperty("attachmentHideComment"));
			boolean hideVersion = props.getProperty("attachmentHideVersion") != null && !"".equals(props.getProperty("attachmentHideVersion")) && !"0".equals(props.getProperty("attachmentHideVersion"));
			
			// Walking backward lists files in reverse of comparer order.
			for (int i = attachList.size()-1; i >= 0; --i) {
	        	AttachmentDescriptor ad = (AttachmentDescriptor) attachList.get(i);
	        	if (ad.mOriginalFilename.length() != 0) {
					// Flat modes put each file on a table row of its own.
					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
						finalAttachString.append("<tr><td style=\"vertical-align:top;white-space:nowrap;\">");
					}

					// The position id from the attachmentId map links this entry, its info row and
					// its detail table.
					Long id = (Long)attachmentId.get(ad);
					// mComment must be non-null here, because new String(null) throws
					// NullPointerException. Double quotes are removed outright, not turned into
					// &quot;, and the rest is then escaped. The result goes into alt and title
					// attribute values and into table cells.
					String comment = new String(ad.mComment);
					comment = comment.replaceAll("\"","");
					comment = escapeHtml(comment);
  
					finalAttachString.append("<div id=\"attachFile" + id + "\" ");

	        		if (req.mCurrent.get("cloneBugSetup") == null) {
		        		finalAttachString.append("onClick=\"selectFile(" + id + ");\" ");
	        		}
	        		
					finalAttachString.append("style=\"padding:0px 8px 0px 8px;cursor:pointer;");
		
					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
						// Do nothing for Cloning
					}
					else {
						// In interactive mode file entries start hidden; the script shows them
						// when their folder is selected.
						finalAttachString.append("display:none;");
					}
		
					finalAttachString.append("\">");
		
					finalAttachString.append(indentString);

					String text_gif;
					// Non-anonymous e-mail references the inline cid: image.
					if (isEmail && !anonymous) {
					    text_gif = "cid:text.gif";
					}
					else {
					    text_gif = "<SUB REVISIONPREFIX>com/other/text.gif";
					}

					String page = am.getViewAttachmentPage();
					if (anonymous)
						page = "com.other.AnonViewAttach";
					
					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
					    finalAttachString.append("<a href=\"<SUB SHORTURL>?page=" + page + "&CONTEXT=" + am.getContextId() + "&" + "attachment=" + ad.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>\" " + "style=\"{color:black;font-weight:normal;text-decoration:none}\">");
					}
					else {
					    finalAttachString.append("<img src=\"" + text_gif + "\" style=\"visibility:hidden\"> ");
					}
					finalAttachString.append("<img src=\"" + text_gif + "\" alt=\"" + comment + "\" title=\"" + comment + "\" border=0> " + escapeHtml(ad.mOriginalFilename));
					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
						finalAttachString.append("</a>");
					}
					finalAttachString.append("</div>");

					// The text-only line is "[FILE] name", followed by " : comment" and "
					// (version)" when those are shown and non-empty.
					finalAttachStringTextOnly.append(indentStringTextOnly + "[FILE] " + ad.mOriginalFilename);

					if (!hideComment) {
						if (ad.mComment != null && ad.mComment.length() > 0) {
							finalAttachStringTextOnly.append(" : " + ad.mComment);
						}
					}

					if (!hideVersion) {
						if (ad.mVersion != null && ad.mVersion.length() > 0) {
						    finalAttachStringTextOnly.append(" (" + ad.mVersion + ")");
						}
					}

					finalAttachStringTextOnly.append("\n");

					// The info row starts hidden in interactive mode and selects the attachment
					// when clicked.
					attachHtml.append("<tr id=showAttachFile" + id + " style=\"");

					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
						// Do nothing for Cloning
					}
					else {
						attachHtml.append("display:none;");
					}

					attachHtml.append("cursor:pointer;\" onClick=\"selectAttach(" + id + ");\">");
					attachHtml.append("<td valign=top>");

					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
						attachHtml.append("<a href=\"<SUB SHORTURL>?page=" + am.getViewAttachmentPage() + "&CONTEXT=" + am.getContextId() + "&" + "attachment=" + ad.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>\" " + "style=\"{color:black;font-weight:normal;text-decoration:none}\">");
					}
						
					// The comment icon's alt and title show the comment with double quotes removed
					// and the rest escaped.
					if (!hideComment) {
					    attachHtml.append("<img src=\"com/other/comment.gif\" alt=\"" + comment + "\" title=\"" + comment + "\" border=0 onclick=\"showComment(event,"+id+");\"> ");
					}
					attachHtml.append("<img src=\"" + text_gif + "\" alt=\"" + comment + "\" title=\"" + comment + "\" border=0>" + escapeHtml(ad.mOriginalFilename));

					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
						attachHtml.append("</a>\r\n");
					}
					attachHtml.append("</td><td>");
					String size = ad.getPresentationFileSize();
					attachHtml.append(size + "</td>");
					if (!hideVersion) {
					    attachHtml.append("<td>" + escapeHtml(ad.mVersion) + "</td>");
					}
					attachHtml.append("<td>" + escapeHtml(ad.mCreatedBy) + "</td>");
					attachHtml.append("<td>");
					String date;
					if (ad.mAttachmentDate != null) {
				    	date = sdf.format(ad.mAttachmentDate);
					} else {
				    	date = "Unknown";
					}
					attachHtml.append(date + "</td>");
					attachHtml.append("</tr>\r\n");

					// Flat modes add the detail cells directly: clone checkbox and comment input
					// during clone setup, otherwise the comment, then size, version, uploader and
					// date.
					if (isEmail || req.mCurrent.get("cloneBugSetup") != null || req.mCurrent.get("VAB_INDEX") != null) {
						finalAttachString.append("</td>");
						if (req.mCurrent.get("cloneBugSetup") != null) {
							finalAttachString.append("<td style=\"vertical-align:bottom;\"><input name=cloneAttachment"+id+" type=checkbox value=\"" + ad.mAttachmentFilename + "\"></td>");
							if (!hideComment) {
								finalAttachString.append("<td style=\"vertical-align:bottom;\"><input name=cloneAttComment"+id+" type=textfield value=\"" + comment + "\"></td>");
							}
						}
						else {
							if (!hideComment) {
								finalAttachString.append("<td style=\"vertical-align:bottom;\">" + comment + "</td>");
							}
						}
						finalAttachString.append("<td style=\"vertical-align:bottom;\">" + size + "</td>");
						if (!hideVersion) {
						    finalAttachString.append("<td style=\"vertical-align:bottom;\">" + escapeHtml(ad.mVersion) + "</td>");
						}
						finalAttachString.append("<td style=\"vertical-align:bottom;\">" + escapeHtml(ad.mCreatedBy) + "</td>");
						finalAttachString.append("<td style=\"vertical-align:bottom;\">" + date + "</td></tr>\r\n");
					}
				}
			}
			// Detail tables and script objects are generated for the whole sorted list of this
			// folder.
			getAttachShowTable(req, attachList, attachmentId, am, sdf, editFlag, anonymous, editAttachHtml, javaScriptHtml, finalAttachStringTextOnly, folderRoot, folder);
		}
		return numAttachments;
	}

	 
  
	/**
	 * Gets the HTML for the attachment editing links (edit, delete, restore)
	 */
	public static String getEditAttachmentLinks(Long attId){
		// Returns three link blocks for one attachment: Edit is visible, while Delete and Restore
		// start hidden for the page script to switch; each element id ends with attId.
		StringBuffer attachString = new StringBuffer();
		
		// Edit link
		attachString.append("<div id=editAttachLink"+attId+" style=\"display:inline\">");
		attachString.append("\r\n[<a href=\"javascript:editAttach("+attId+");\"><SUB sEdit></a>]");
		attachString.append("</div>");
		
		// Delete link
		attachString.append("<div id=deleteAttachLink"+attId+" style=\"display:none\">");
		attachString.append("\r\n[<a href=\"javascript:deleteAttach("+attId+");\"><SUB sAttachmentDeleteLink></a>]");
		attachString.append("</div>");
		
		// Restore link
		attachString.append("<div id=restoreAttachLink"+attId+" style=\"display:none\">");
		attachString.append("\r\n[<a href=\"javascript:restoreAttach("+attId+");\"><SUB sAttachmentRestoreLink></a>]");
		attachString.append("</div>");
		
		return attachString.toString();
	}

	
	/**
	 * Build HTML for an attachment table.
	 * (Table contains attachment information and view/edit table)
	 * @param	req						The current request
	 * @param	attachments			The vector of AttachmentDescriptor objects to include
	 * @param	am						The attachment manager to use
	 * @param	sdf					A simple date formatter for formatting created dates
	 * @param	editFlag				If true, show editing controls
	 * @param	anonymous			If true, always show attachments as the anonymous view attach page
	 * @param	finalAttachString	Receives the HTML for the attachments
	 * @param	javaScriptHtml		The stringBuffer containing the javascript html for the page
	 * @param	folderRoot			Root of the folder tree to which attachments are being added
	 * @param	folder				Folder to which attachments are being added
	 */
	public static void getAttachShowTable(
				Request req,
				Vector attachments,
				Hashtable attachmentId,
				AttachmentManager am,
				SimpleDateFormat sdf,
				boolean editFlag,
				boolean anonymous,
				StringBuffer finalAttachString,
				StringBuffer javaScriptHtml,
				StringBuffer finalAttachStringTextOnly,
				AttachmentFolder folderRoot,
				AttachmentFolder folder
			) {
		// Builds a hidden detail table per named attachment, from last to first in the given
		// order, with a version toggle, name link, size, show and edit tables, view, download and
		// edit links, and its version rows. For each one it also emits a script statement that
		// creates an Attachment object, registers it, and then adds its versions.
		Properties props = ContextManager.getGlobalProperties(req);
		boolean hideComment = (props.getProperty("attachmentHideComment") != null && !"".equals(props.getProperty("attachmentHideComment")) && !"0".equals(props.getProperty("attachmentHideComment")));
		boolean hideVersion = (props.getProperty("attachmentHideVersion") != null && !"".equals(props.getProperty("attachmentHideVersion")) && !"0".equals(props.getProperty("attachmentHideVersion")));
		// Put each attachment in reverse order
		// Build table for each attachment

		for(int i = attachments.size()-1; i >= 0; i--) {
			// A fresh buffer per attachment; it is appended to the output only after the whole
			// table is built.
			StringBuffer attachString = new StringBuffer();
			AttachmentDescriptor ad = (AttachmentDescriptor)attachments.get(i);
			// The position id from the map names the table, its links and its form fields.
			Long attId = (Long)attachmentId.get(ad);
			if(ad.mOriginalFilename.length() == 0) {
				continue;
			}
			String shortName=getAttachShortName(ad.mOriginalFilename);
			String page = am.getViewAttachmentPage();
			if(anonymous) {
				page = "com.other.AnonViewAttach";
			}
			
			// Extract version information for this attachment
			long atsStart = System.currentTimeMillis();	
			// Versions are loaded here and reused for both the toggle image and the version rows.
			Hashtable vList = am.getAttachmentVersionList(ad);
			double time = (System.currentTimeMillis()-atsStart)/1000.0;
			atsStart = System.currentTimeMillis();
			long f_size = ad.getFileSize();
			boolean uploading = (f_size == AttachmentDescriptor.FILE_UPLOADING);
			
			attachString.append("<table class=attachment id=rowAttach"+attId+" style=\"display:none\"><tr>");
			attachString.append("<td style=\"vertical-align:top;white-space:nowrap;\">");
			
			// If we have versions, build a link to display them
			if(vList.size()>0){
				// The plus icon toggles the versionAttach<id>_INNER block written by
				// getAttachmentVersionTable.
				attachString.append("<img name=versionAttach"+attId+"_IMG"+" src=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" onClick=\"toggleInnerSection('versionAttach"+attId+"');\">");
			}

			// The name link opens the attachment in a new window; anonymous viewers get the
			// anonymous page.
			attachString.append("\r\n<A HREF=\"<SUB SHORTURL>?page="+page+"&CONTEXT="+am.getContextId()+"&attachment="+ad.mAttachmentFilename+"<SUB SESSION><SUB RANDOM>\" target=\"_blank\">"+escapeHtml(shortName)+"</A> ");
			
			// File size
			String size = ad.getPresentationFileSize();
			attachString.append("("+size+") </td>");
			attachString.append("\r\n<td style=\"text-align:left;\">");
			
			// The show and edit tables for this attachment sit in the middle cell.
			attachString.append(getAttachEditTable(req, ad,sdf,editFlag,attId,folderRoot,folder));


			attachString.append("</td>");
			
			// One URL serves both the View link and, with BINARY=1 added, the download link.
			StringBuffer downloadUrl = new StringBuffer();
			downloadUrl.append("<SUB SHORTURL>?page="+page+"&CONTEXT="+am.getContextId()+"&attachment="+ad.mAttachmentFilename+"<SUB SESSION><SUB RANDOM>");
			
			attachString.append("\r\n\r\n<td style=\"text-align:right;vertical-align:top;white-space:nowrap;\">");
			
			attachString.append("<div id=viewAttachLink"+attId+" style=\"display:inline\">");
			attachString.append("\r\n[<A HREF=\""+downloadUrl+"\" target=\"_blank\">View<SUB sAttachmentViewLink></a>]");
			
			// Download link
			attachString.append("<div id=downloadAttachLink"+attId+" style=\"display:inline\">");
			attachString.append("\r\n[<A HREF=\""+downloadUrl+"&BINARY=1\" target=\"_blank\"><SUB sAttachmentDownloadLink></a>]");
			attachString.append("</div>\r\n");
			// Edit, delete, restore links
			if(editFlag && req.mCurrent.get("cloneBugSetup") == null){
				// Edit controls are left out during clone setup.
				attachString.append(getEditAttachmentLinks(attId));
			}
			
			attachString.append("\r\n</td>");
			attachString.append("</tr>\r\n");

			// Hidden comments are passed to the script as an empty string.
			String comment = "";
			if (!hideComment) {
				comment = new String(ad.mComment);
				comment.replaceAll("\"", "");
			}
			// Javascript to create new attachment
			javaScriptHtml.append("attachment=new Attachment("+ad.mAttachmentId+","+ad.mFolderId+",\""+escapeJs(ad.mOriginalFilename)+"\",\""+size+"\",\""+downloadUrl+"\",\""+escapeJs(comment)+"\",\""+escapeJs(ad.mVersion)+"\",\""+escapeJs(ad.mCreatedBy)+"\",\""+(ad.mAttachmentDate != null ? sdf.format(ad.mAttachmentDate) : "Unknown")+"\");\r\n");
			// Registers the attachment before its versions are added to it.
			javaScriptHtml.append("am.addAttachment(attachment);\r\n");
			// Adds the version rows and the script statements that attach them to the object
			// created above.
			attachString.append(getAttachmentVersionTable(req, ad,am, sdf,editFlag,attId,vList, javaScriptHtml));
			attachString.append("</table>\r\n");
			finalAttachString.append(attachString);
		}
	}

	
	/**
	 * Gets the HTML for the show/edit attachment table
	 */
	public static String getAttachEditTable(Request req, AttachmentDescriptor ad,SimpleDateFormat sdf,boolean editFlag,Long attId, AttachmentFolder folderRoot, AttachmentFolder folder){
		// Returns a visible show table and a hidden edit table for one attachment, followed by
		// hidden fields that record pending edits, deletes, swaps and version deletes. Every form
		// name ends with attId, the position id, and the hidden attId<n> field maps that number
		// back to the stored file name.
		StringBuffer htmlString = new StringBuffer();
		// Properties
		Properties props = ContextManager.getGlobalProperties(req);
		boolean hideComment = (props.getProperty("attachmentHideComment") != null && !"".equals(props.getProperty("attachmentHideComment")) && !"0".equals(props.getProperty("attachmentHideComment")));
		boolean hideVersion = (props.getProperty("attachmentHideVersion") != null && !"".equals(props.getProperty("attachmentHideVersion")) && !"0".equals(props.getProperty("attachmentHideVersion")));

		
		// Show/Edit tables
		
		// Show table
		htmlString.append("<div id=showAttachTable"+attId+" style=\"display:block\">\r\n");
		htmlString.append("<table>\r\n");
		htmlString.append("<tr>\r\n");
		String size="?";
		// The show table uses the raw file size from getFileSize, not the formatted size used in
		// the other tables.
		size = ""+ad.getFileSize();
		htmlString.append("<td><SUB sAttachmentSize>:</td><td>"+size+"</td>\r\n");
		htmlString.append("</tr>\r\n");
		if (!hideVersion){
			htmlString.append("<tr>\r\n");
			htmlString.append("<td><SUB sAttachmentVersion>:</td><td>"+escapeHtml(ad.mVersion)+"</td>\r\n");
			htmlString.append("</tr>\r\n");
		}
		htmlString.append("<tr>\r\n");
		if(ad.mCreatedBy!=null) {
			htmlString.append("<td valign=\"top\" nowrap><SUB sAttachmentUploadedBy>:</td><td>"+escapeHtml(ad.mCreatedBy));
			if (ad.mAttachmentDate != null){
				htmlString.append(" ("+sdf.format(ad.mAttachmentDate)+")");
			}
			htmlString.append("</td>\r\n");
		}
		htmlString.append("</tr>\r\n");
		htmlString.append("<tr>\r\n");
		htmlString.append("<td><SUB sAttachmentUploadedBy>:</td><td>"+escapeHtml(ad.mCreatedBy)+"</td>\r\n");
		htmlString.append("</tr>\r\n");
		// During clone setup a comment input is added so the clone can carry a changed comment.
		if (!hideComment){
			htmlString.append("<tr><td><SUB sAttachmentComment>:</td><td>\r\n");
			if(ad.mComment != null && ad.mComment.length() > 0) {
				htmlString.append(escapeHtml(ad.mComment));
				if(editFlag && req.mCurrent.get("cloneBugSetup") != null){
					htmlString.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B><SUB sAttachmentComment>: </B><input type=text name=cloneAttComment"+attId+" value=\""+escapeHtml(ad.mComment)+"\">");
				}
			}else if(req.mCurrent.get("cloneBugSetup") != null) {
				htmlString.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B><SUB sAttachmentComment>: </B><input type=text name=cloneAttComment"+attId+">");
			}			
			htmlString.append("</td></tr>\r\n");
		}
		htmlString.append("</table>\r\n");
		htmlString.append("</div>\r\n");
		
		// Edit table (inside hidden div (until edit button is clicked))
		htmlString.append("<div id=editAttachTable"+attId+" style=\"display:none\">\r\n");
		// Maps the position number back to the stored attachment file name for the form handler.
		htmlString.append("<input name=\"attId"+attId+"\" type=hidden value=\""+ad.mAttachmentFilename+"\">");
		htmlString.append("<table>\r\n");
		// Currently modifiable :
		// Comment, version, file, folder
		if (!hideComment){
			htmlString.append("<tr><td><SUB sAttachmentComment>:</td>");
			htmlString.append("<td><input name=editAttachComment"+attId+" size=40 type=text "+
							"value=\""+escapeHtml(ad.mComment)+"\"></td></tr>\r\n");
		}
		if (!hideVersion){
			htmlString.append("<tr><td><SUB sAttachmentVersion>:</td><td><input name=editAttachVersion"+attId+" size=10 type=text "+
							"value=\""+escapeHtml(ad.mVersion)+"\"></td></tr>\r\n");
		}
		// A file input for uploading a replacement of this attachment.
		htmlString.append("<tr><td><SUB sAttachmentUpdate>:</td>");
		htmlString.append("<td><input name=updateAttach"+attId+" type=file></td></tr>\r\n");
		// The move select preselects the folder the attachment is in, because moveAttach is true.
		htmlString.append("<tr><td><SUB sAttachmentMove>:</td><td>"+getFolderMoveHtml(folderRoot,folder,"moveAttach"+attId,0,true)+"</td></tr>\r\n");
		htmlString.append("</table>\r\n");
		htmlString.append("</div>\r\n");
		// input fields needed to process transactions
		// editedAttach, deletedAttach, swappedAttach, deletedVersion record the changes made to the attachment
		
		htmlString.append("<input name=editedAttach"+attId+" type=hidden value=\"\">");
		// These hidden fields start empty; the page script fills them to record what the user
		// changed before submitting.
		htmlString.append("<input name=deletedAttach"+attId+" type=hidden value=\"\">");
		htmlString.append("<input name=swappedAttach"+attId+" type=hidden value=\"\">");
		htmlString.append("<input name=deletedVersion"+attId+" type=hidden value=\"\">");
		
		return htmlString.toString();
	}

	
	/**
	 * Builds a hidden block listing each named version with its uploader and date and, when
	 * editing, swap, delete and restore links, plus a script statement adding each version to the
	 * current attachment object. vId counts every version in sorted order, including skipped ones,
	 * so link ids keep their positions.
	 */
	public static String getAttachmentVersionTable(Request req, AttachmentDescriptor ad_parent, AttachmentManager am, SimpleDateFormat sdf,boolean editFlag,Long attId, Hashtable vList, StringBuffer javaScriptHtml) {
		StringBuffer htmlString = new StringBuffer();
		// Properties
		Properties props = ContextManager.getGlobalProperties(req);
		boolean hideComment = (props.getProperty("attachmentHideComment") != null && !"".equals(props.getProperty("attachmentHideComment")) && !"0".equals(props.getProperty("attachmentHideComment")));
		boolean hideVersion = (props.getProperty("attachmentHideVersion") != null && !"".equals(props.getProperty("attachmentHideVersion")) && !"0".equals(props.getProperty("attachmentHideVersion")));

		// Version numbers start at 1 for each attachment.
		int vId = 1;
		if(vList.size() > 0) {
			// This block is what the plus icon in getAttachShowTable toggles.
			htmlString.append("<tr><td></td><td colspan=2><div id=versionAttach"+attId+"_INNER style=\"display:none\"><table cellpadding=0 cellspacing=0 width=\"100%\">");
			Enumeration e = new SortedEnumeration(vList.elements(), new AttachmentComparer(am));
			while(e.hasMoreElements()) {
				StringBuffer attachString = new StringBuffer();
				AttachmentDescriptor ad = (AttachmentDescriptor)e.nextElement();
				// A skipped version still consumes a number.
				if(ad.mOriginalFilename.length() == 0) {
					vId++;
					continue;
				}
	
				attachString.append("<tr><td colspan=2><hr size=1></td></tr>\r\n");
				attachString.append("<tr><td><div id=versionList"+attId+"_"+vId+" style=\"display:block\">");
				attachString.append("<table cellpadding=0 cellspacing=0 width=\"100%\">");
				//Version row starts here
				if (!hideVersion){
					attachString.append("<tr>\r\n");
					attachString.append("<td><SUB sAttachmentVersion>:</td><td>"+escapeHtml(ad.mVersion)+"</td>\r\n");
					attachString.append("</tr>\r\n");
				}
				attachString.append("<tr>\r\n");
				if(ad.mCreatedBy!=null) {
					attachString.append("<td style=\"vertical-align:top;white-space:nowrap;\"><SUB sAttachmentUploadedBy>:</td><td>"+escapeHtml(ad.mCreatedBy));
					if (ad.mAttachmentDate != null){
						attachString.append(" ("+sdf.format(ad.mAttachmentDate)+")");
					}
					attachString.append("</td>\r\n");
				}
				attachString.append("</tr></table></div></td>\r\n");
				attachString.append("<td style=\"text-align:right;vertical-align:top;white-space:nowrap;\">");
				// The links pass the attachment position, the version number and the version's
				// stored file name to the page script.
				if(editFlag) {
					// Swap link
					attachString.append("<div id=swapVersionLink"+attId+"_"+vId+" style=\"display:inline\">");
					attachString.append("[<a href=\"javascript:swapVersion("+attId+","+vId+",'"+ad.mAttachmentFilename+"');\">");
					attachString.append("<SUB sAttachmentSwapLink>]</a>");
					attachString.append("</div>\r\n");
					// Delete link
					attachString.append("<div id=deleteVersionLink"+attId+"_"+vId+" style=\"display:inline\">");
					attachString.append("[<a href=\"javascript:deleteVersion("+attId+","+vId+",'"+ad.mAttachmentFilename+"');\">");
					attachString.append("<SUB sAttachmentDeleteLink>]</a>");
					attachString.append("</div>\r\n");
					
					// Restore link
					attachString.append("<div id=restoreVersionLink"+attId+"_"+vId+" style=\"display:none\">");
					attachString.append("[<a href=\"javascript:restoreVersion("+attId+","+vId+",'"+ad.mAttachmentFilename+"');\">");
					attachString.append("<SUB sAttachmentRestoreLink>]</a>");
					attachString.append("</div>\r\n");
				}
				attachString.append("</td>\r\n");
				//Row ends
				attachString.append("</tr>\r\n");
				htmlString.append(attachString);
				String size = ad.getPresentationFileSize();
				String page = am.getViewAttachmentPage();
				StringBuffer downloadUrl = new StringBuffer();
				// A version is downloaded through its parent attachment's file name plus the
				// version's own file name.
				downloadUrl.append("<SUB SHORTURL>?page="+page+"&CONTEXT="+am.getContextId()+"&attachment="+ad_parent.mAttachmentFilename+"&version="+ad.mAttachmentFilename+"<SUB SESSION><SUB RANDOM>");
				String comment = "";
				if (!hideComment){
					comment = new String(ad.mComment);
					comment = comment.replaceAll("\"", "");
				}
				// Javascript to add the version to the attachment
				javaScriptHtml.append("attachment.addVersion(new AttachmentVersion("+ad.mVersionId+","+ad.mAttachmentId+",\""+size+"\",\""+downloadUrl+"\",\""+escapeJs(comment)+"\",\""+escapeJs(ad.mVersion)+"\",\""+escapeJs(ad.mCreatedBy)+"\",\""+(ad.mAttachmentDate != null ? sdf.format(ad.mAttachmentDate) : "Unknown")+"\"));\r\n");				
				// The statement uses the shared attachment variable, so it must follow the
				// Attachment creation for the same parent.
				vId++;
			}
			// Closes the container opened before the loop.
			htmlString.append("</table></td></div></td></tr>\r\n");
		}
		
		return htmlString.toString();
	}

	
	/**
	 * Escapes the five characters special in HTML text and quoted attributes. Any object is
	 * accepted; null becomes the text null, as String.valueOf produces. Example: O'Neil <a>
	 * becomes O&#39;Neil &lt;a&gt;.
	 */
	private static String escapeHtml(Object value) {
		String in = String.valueOf(value);
		StringBuffer out = new StringBuffer(in.length());
		for(int c = 0; c < in.length(); c++) {
			char ch = in.charAt(c);
			switch(ch) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}

	private static String escapeJs(Object value) {
		String in = String.valueOf(value);
		StringBuffer out = new StringBuffer(in.length());
		for(int c = 0; c < in.length(); c++) {
			char ch = in.charAt(c);
			switch(ch) {
				case '\\': out.append("\\\\"); break;
				case '"': out.append("\\\""); break;
				case '\'': out.append("\\'"); break;
				case '\r': out.append("\\r"); break;
				case '\n': out.append("\\n"); break;
				case '<': out.append("\\u003c"); break;
				case '>': out.append("\\u003e"); break;
				case '&': out.append("\\u0026"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}

	public static String getCurrentVal(Request req, Vector groups, Integer fieldNo, String current, Hashtable fieldControl, WorkflowStruct wf) {
		String mand = NewBug.controlVal(req, fieldNo, groups, fieldControl, wf, true);
		// When the field control value read with the last argument true is "2", the dropdown gets
		// no current value and so nothing is preselected.
		if("2".equals(mand)) {
			return "";
		} else {
			return current;
		}
	}

	
	/**
	 * Fix the string to display quotes.
	 *
	 * @param in  String to fix.
	 * @return the fixed up string.
	 */
	public static String fixQuotes(String in) {
		// Replaces only double quotes, with &quot;; the input must be non-null.
		StringBuffer out = new StringBuffer("");
		for(int c = 0; c < in.length(); c++) {
			char ch = in.charAt(c);
			if(ch == '"') {
				out.append("&quot;");
			} else {
				out.append(ch);
			}
		}
		return out.toString();
	}

	
	/**
	 * Fix a string to limit the number of decimal places
	 *
	 * @param in The string number to fix
	 * @param dp The number of decimal places to keep
	 * @return The new string
	 */
	public static String fixDecimalPlaces(String in, int dp){
		// Rounds a number held in text to dp decimal places, rounding halves up. Example: "1.005"
		// with 2 gives "1.01", "7" with 2 gives "7.00". Null or empty input yields "", and text
		// that is not a number makes the BigDecimal constructor throw NumberFormatException.
		String ret="";
		if(in!=null && in.length()>0){
			BigDecimal bd = new BigDecimal(in);
			bd = bd.setScale(dp, BigDecimal.ROUND_HALF_UP);
			// toPlainString avoids exponent notation, so "1E+3" with 0 places gives "1000".
			return bd.toPlainString();
		}
		return ret;
	}

	/**
	 * Timezone setting helper function
	 */
	public static void setTimeZone(SimpleDateFormat sdf, UserProfile up) {
		// Applies the zone chosen by getTimeZone, which prefers the user's adjustment.
		sdf.setTimeZone(getTimeZone(up));
	}

	/**
	 * Get the system's default time zone
	 *
	 */
	public static TimeZone getSystemTimeZone(int contextId){
		// Uses the serverTimeZone property of the given context and otherwise the JVM default;
		// TimeZone.getTimeZone returns GMT for an unknown id.
		Properties props = ContextManager.getGlobalProperties(contextId);
		String tz = (String)props.get("serverTimeZone");
		if(tz != null && tz.length()>0){
			return TimeZone.getTimeZone(tz);
		}else{
			return TimeZone.getDefault();
		}
	}

	
	/**
	 * Timezone setting helper function
	 */
	public static TimeZone getTimeZone(UserProfile up) {
		// Precedence: the user's own adjustment, then serverTimeZone of the user's context
		// (context 0 without a profile), then the JVM default.
		int contextId = 0;
		if(up != null){
			contextId = up.mContextId;
		}
		Properties props = ContextManager.getGlobalProperties(contextId);
		String tz = (String)props.get("serverTimeZone");
		
		// A blank adjustment counts as none.
		if(up != null && up.mTimeZoneAdjustment != null && up.mTimeZoneAdjustment.length()>0){
			tz = up.mTimeZoneAdjustment;
		}
		
		if(tz != null && tz.length()>0){
			return TimeZone.getTimeZone(tz);
		}else{
			return TimeZone.getDefault();
		}
	}

	
	/**
	 * Builds the short date-time formatter from the sShortDateTimeFormat string of context 0, in
	 * the user's zone. A pattern that cannot be built or used falls back to "MMM dd yyyy", which
	 * gets no time zone set.
	 */
	public static SimpleDateFormat getShortDateTimeFormat(UserProfile up) {
		SimpleDateFormat sdf = null;
		ConfigInfo ci = ContextManager.getConfigInfo(0);
		try {
			Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
			// The pattern comes from substituting the string placeholder against the context 0
			// string table.
			String format = HttpHandler.subst("<SUB sShortDateTimeFormat>", null, strings, up);
			
			sdf = Util.getSimpleDateFormat(format);
			setTimeZone(sdf, up);
			
			// Test here and fall back to default on exception
			sdf.format(new Date());
		}
		catch (Exception e) {
			ExceptionHandler.handleException(e);
			// The fallback keeps pages working when the configured pattern is invalid.
			sdf = Util.getSimpleDateFormat("MMM dd yyyy");
		}
		return sdf;
	}

	
	/**
	 * Same as getShortDateTimeFormat, using the sShortDateFormat string.
	 */
	public static SimpleDateFormat getShortDateFormat(UserProfile up) { 
		SimpleDateFormat sdf = null;
		try
	  {
			ConfigInfo ci = ContextManager.getConfigInfo(0);
			Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
			String format = HttpHandler.subst("<SUB sShortDateFormat>", null, strings, up);
			
			sdf = Util.getSimpleDateFormat(format);
			setTimeZone(sdf, up);
			
			// Test here and fall back to default on exception
			sdf.format(new Date());
		}
		catch (Exception e) {
			ExceptionHandler.handleException(e);
			sdf = Util.getSimpleDateFormat("MMM dd yyyy");
		}
		return sdf;
	}

    
  public static String fixDate(Date d, UserProfile up) {
        return fixDate(d, up, false);
    }

  
    /**
     * Formats a date with the short date pattern, or the short date-time pattern when includeTime
     * is true; null yields "". The time zone depends on whether the value is midnight, see below.
     */
    public static String fixDate(Date d, UserProfile up, boolean includeTime) {
    	if (d == null)
    		return "";
    	
    	ConfigInfo ci = ContextManager.getConfigInfo(0);
			Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
			
			// The pattern is chosen as a placeholder and resolved against the context 0 string
			// table.
			String format = "<SUB sShortDateFormat>";
			
			if(includeTime){
				format = "<SUB sShortDateTimeFormat>";
			}

			
		  // The midnight test reads the hours, minutes and seconds in the JVM's default zone, and
		  // only the literal "HH" in the pattern counts as showing a time.
		  SimpleDateFormat sdf = Util.getSimpleDateFormat(HttpHandler.subst(format, null, strings, up));
			
			//Dates at midnight shown without a time are formatted in the server time zone,
			//so the user's time zone does not shift them to another day.
		 	if(d.getSeconds() == 0 &&
		 			     d.getMinutes() == 0 &&
		 			     d.getHours() == 0 &&
		 			     sdf.toPattern().indexOf("HH")==-1){
		 				// A null profile makes getTimeZone use the serverTimeZone of context 0 or
		 				// the JVM default.
		 				setTimeZone(sdf, null);
		 	}else{
		 		setTimeZone(sdf, up);
		 	}
					
    	return sdf.format(d);
    }

    
    
    public static SimpleDateFormat getDateFormatInput(UserProfile up) {
    	return getDateFormatInput(up,false);
    }

    
    /**
     * Builds the formatter for date entry fields from sDateFormatInput, or from
     * sDateFormatTimeInput when time is true. A blank or unusable time pattern falls back to the
     * date-only formatter; a failure there gives "yyyy/MM/dd" with no zone set.
     */
    public static SimpleDateFormat getDateFormatInput(UserProfile up,boolean time) {
		SimpleDateFormat sdf = null;
		String dateFormat = "sDateFormatInput";
		if(time){
			dateFormat = "sDateFormatTimeInput";
		}
    	try
    	{
			// The context comes from the profile, or 0 without one.
			int context = 0;
			if (up != null)
				context = up.mContextId;
			
    		// A temporary request carries the context so the placeholder resolves to that
    		// context's string.
    		Request tempReq= new Request();
    		tempReq.mCurrent.put("CONTEXT", "" + context);
    		
    		String format = HttpHandler.subst("<SUB " + dateFormat + ">", tempReq, null, up);
    		
    		// A blank pattern is treated as an error, so the fallback applies.
    		if (format.trim().length() == 0)
    		{
    			throw new Exception(dateFormat + " string is blank!");
    		}
    		
    		sdf = Util.getSimpleDateFormat(format);
    		
    		// Date-only patterns use a zone from a UserProfile built from the context id instead
    		// of up; with a null up the access throws, is caught, and leaves tempUp null, so
    		// context 0 settings apply.
    		if(format.indexOf("HH")==-1){
    			UserProfile tempUp = null;
    			try {
    				tempUp = new UserProfile(up.mContextId);
    			} catch(Exception ex) {}
    			setTimeZone(sdf, tempUp);
    		}else{
    			setTimeZone(sdf, up);
    		}
    		
    		// Test here and fall back to default on exception
    		sdf.format(new Date());
    	}
    	catch (Exception e)
    	{
    		// The time variant retries once without time; the date-only call does not recurse, so
    		// this cannot loop.
    		if(time){
    			return getDateFormatInput(up);
    		}else{
    			ExceptionHandler.handleException(e);
    			sdf = Util.getSimpleDateFormat("yyyy/MM/dd");
    		}
    	}
    	return sdf;
    }

    
    /**
     * Input fields always use the date-time input format; null yields "".
     */
    public static String fixDateInput(Date d, UserProfile up) {
    	if (d == null)
    		return "";
    	
    	SimpleDateFormat sdf = getDateFormatInput(up,true); 
    	
    	return sdf.format(d);
    }

    
    /**
     * Formats a history date with sHistoryDateFormat from the context 0 strings in the user's
     * zone; null yields "".
     */
    public static String fixHistoryDate(Date d, UserProfile up) {
    	if (d == null)
    		return "";
    	
    	ConfigInfo ci = ContextManager.getConfigInfo(0);
		Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
		
		SimpleDateFormat sdf = Util.getSimpleDateFormat(HttpHandler.subst("<SUB sHistoryDateFormat>", null, strings, up));
		
		setTimeZone(sdf, up);
		return sdf.format(d);
    }

    /**
     * Return the text version of a priority code.
     *
     *@param req       The current request.
     *@param priority  The priority code.
     *@return   the priority text.
     */
    public static String priorityText(Request req, int priority) {
				// Returns the translated priority text, or "" when no translation exists or the
				// lookup throws.
				String priorityText = "";

				try {
							// The priority number is looked up as its decimal text.
							String pString = AdminDefaultTranslations.getDefaultValueTranslation(req, ConfigInfo.PRIORITY,Integer.toString(priority));
							if (pString == null) return priorityText;
							return pString;
				} catch (Exception e) {
							ExceptionHandler.handleException(e);
				}

				return priorityText;
    }

    public static void tweakBug(Request req, String prepend, BugStruct bs)
    {
        // Must run after populateObject has written the "bs." keys, because it overwrites some of
        // them with display-friendly values; the priority text always goes under
        // "bs.mPriorityText" whatever prepend is.
        UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");

        // Set the hourly fields to a nicer appearance.
        if (bs.mEstimatedHours == 0.0)
            req.mCurrent.put(prepend + "mEstimatedHours", "");
        // Zero hours and a zero percentage are shown as empty fields instead of 0.0.
        if (bs.mActualHours == 0.0)
            req.mCurrent.put(prepend + "mActualHours", "");
        if (bs.mPercentComplete == 0.0)
            req.mCurrent.put(prepend + "mPercentComplete", "");
        // A parent of 0 means none and is shown as empty; otherwise mParentUniqueId receives the
        // raw parent id.
        if (bs.mParent == 0)
            req.mCurrent.put(prepend + "mParent", "");
        else
            req.mCurrent.put(prepend + "mParentUniqueId", bs.mParent);

        // Massage subject for display.
        req.mCurrent.put(prepend + "mSubject", fixQuotes(bs.mSubject));

        // Dates should be in proper format for updating.
        try {
        // Dates are formatted for display here; setupBugDetailTable replaces them again with the
        // input format for the edit fields.
        req.mCurrent.put(prepend + "mActualCompletionDate", fixDate(bs.mActualCompletionDate, up));
        req.mCurrent.put(prepend + "mRequestedDueDate", fixDate(bs.mRequestedDueDate, up));
        } catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        req.mCurrent.put("bs.mPriorityText", priorityText(req, bs.mPriority));
    }

    /**
     * Overload without a request; the group-based additions below need a request and are skipped
     * for mAssignedTo when it is null.
     */
    public static Vector getFlowSet(String fieldName, WorkflowStruct wf, Vector unionSet) { return getFlowSet(null, fieldName, wf, unionSet); }

    /**
     * Returns the values a workflow allows for a field, limited to unionSet. Names starting with
     * "m" are read by reflection from the workflow's flow object, with mPriority read from
     * mPriorityFlow; other names are custom field ids. A null value or an Integer means no
     * restriction; a Vector is copied so the workflow's list is not changed. With no restriction,
     * unionSet itself is returned, and it may be null.
     */
    public static Vector getFlowSet(Request req, String fieldName, WorkflowStruct wf, Vector unionSet)
    {
        Vector flowSet = null;
        if (wf != null && wf.wfFlow != null)
            try
            {
                // Reflection requires the flow object to have a public field with this name.
                Class cls = wf.wfFlow.getClass();
                // Special Case - mPriority is stored in mPriorityFlow
                if (fieldName.equals("mPriority"))
                    fieldName = "mPriorityFlow";
                // The first character decides between a built-in field read by name and a custom
                // field keyed by number.
                if (fieldName.charAt(0) == 'm')
                {
                    Field f = cls.getField(fieldName);
                    Object obj = f.get(wf.wfFlow);
                    if (obj == null
                        ||
                        obj.getClass().equals(Class.forName("java.lang.Integer")))
                        ;
                    else if (obj.getClass().equals(Class.forName("java.util.Vector")))
                    {
                        flowSet = (Vector)f.get(wf.wfFlow);
                        // The clone keeps the additions and removals below away from the
                        // workflow's own list.
                        flowSet = (Vector)flowSet.clone();
                    }
                    else
                        ExceptionHandler.addMessage("**** getFlowSet not working for : " + fieldName);

                    // Add "mAssignedToGroup"
                    if (req != null && fieldName.equals("mAssignedTo")
                        && wf.wfFlow.mAssignedToGroup != null)
                    {
                        // Users of every group in mAssignedToGroup are added without duplicates,
                        // even when the workflow lists no individual users.
                        if (flowSet == null)
                            flowSet = new Vector();
                        for (Enumeration e = wf.wfFlow.mAssignedToGroup.elements();
                             e.hasMoreElements(); )
                        {
                            // Each group name is resolved through the bug manager; the users come
                            // from the group.
                            Group g = ContextManager.getBugManager(req).getGroup((String)e.nextElement());
                            {
                                Vector vGroup = g.getUsers();
                                for (int i = 0; vGroup != null && i < vGroup.size(); i++)
                                {
                                    if (!flowSet.contains(vGroup.elementAt(i)))
                                        flowSet.addElement(vGroup.elementAt(i));
                                }
                            }
                        }
                    }
                }
                else
                if (wf.wfFlow.mUserFields != null)
                {
                    // A non-numeric name makes new Integer throw; the catch below logs it and the
                    // result falls back to unionSet.
                    Object obj = wf.wfFlow.mUserFields.get(new Integer(fieldName));
                    if (obj != null &&
                        obj.getClass().equals(Class.forName("java.util.Vector")))
                        flowSet = (Vector)((Vector)obj).clone();
                    // Also process fields with name = name + "Group" for list of groups.
                    Object objGroup = wf.wfFlow.mUserFields.get(fieldName + "Group");
                    // A companion entry named with the field id plus "Group" lists groups whose
                    // users are added without duplicates.
                    if (objGroup != null &&
                        objGroup.getClass().equals(Class.forName("java.util.Vector")))
                    {
                        if (flowSet == null)
                            flowSet = new Vector();
                        Vector grpVec = (Vector)objGroup;
                        for (Enumeration e = grpVec.elements();
                             e.hasMoreElements(); )
                        {
                            Group g = ContextManager.getBugManager(req).getGroup((String)e.nextElement());
                            {
                                Vector vGroup = g.getUsers();
                                for (int i = 0; vGroup != null && i < vGroup.size(); i++)
                                {
                                    if (!flowSet.contains(vGroup.elementAt(i)))
                                        flowSet.addElement(vGroup.elementAt(i));
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }

        // If flowSet is empty, just leave the currentUnion.
        if (flowSet == null || flowSet.size() == 0)
        {
            // An empty or missing workflow list means no restriction, so the caller's set is used
            // unchanged.
            flowSet = unionSet;
        }
        else
        // Return flowSet intersection currentUnion
        // If not in union and not CURRENT_USER, remove from set.
        if (flowSet != null && unionSet != null)
        {
            // The intersection keeps values present in unionSet plus the special CURRENT_USER
            // entry. Example: a flow of [a, b, CURRENT_USER] with a union of [b, c] gives [b,
            // CURRENT_USER]. With a null unionSet the flow list is returned unfiltered.
            Object obj = null;
            // Walk a copy so removals do not skip elements.
            for (Enumeration e = ((Vector)flowSet.clone()).elements(); e.hasMoreElements(); )
            {
                obj = e.nextElement();
                // Removal works on flowSet while the loop walks a clone, so every element is
                // checked.
                if (!obj.equals("CURRENT_USER")
                    && !unionSet.contains(obj))
                    flowSet.removeElement(obj);
            }
        }

        return flowSet;
    }

    /**
     * Convenience form using the session's groups, the configured field control and no workflow.
     */
    public static void populateDropdowns(Request req, BugStruct bs)
    {
        // Group names come from the session's "group" entry.
        populateDropdowns(req, ContextManager.getBugManager(req).getGroups((Vector)req.mLongTerm.get("group")), bs,
                          ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.FIELDCONTROL), null);
    }

    /**
     * Builds the six built-in dropdowns and the field hierarchy script into req.mCurrent. Each
     * gets the current value (blanked when field control says so) and the allowed values: workflow
     * lists alone for area, environment and priority, workflow lists limited by the groups' users,
     * projects or permitted statuses for the others.
     */
    public static void populateDropdowns(Request req, Vector groups, BugStruct bs,
                Hashtable fieldControl, WorkflowStruct wf)
    {
        // Configuration properties.
        ConfigInfo ci = ContextManager.getConfigInfo(req);

        // Area has no group-based limit, so only the workflow list restricts it.
        req.mCurrent.put("areaDropdown",
                         ci.getDropdown(req, ConfigInfo.AREA,
                                        getCurrentVal(req, groups, MainMenu.AREA, bs.mArea, fieldControl, wf), null,
                                        getFlowSet("mArea", wf, null), true));

        // Assigned To and Assigned To Group have union properties
        // Calculate set and put it.
        Vector assignedUserSet = Group.getUserSetForGroups(groups, req);
        // Assigned-to options are the workflow's users limited to users of the viewer's groups,
        // with CURRENT_USER kept.
        Vector assignedFlowSet = getFlowSet(req, "mAssignedTo", wf, assignedUserSet);
        Debug.println("ASSIGNED_DROPDOWN", "Edit - Assigned To - user set: " + assignedUserSet);
        Debug.println("ASSIGNED_DROPDOWN", "Edit - Assigned To - flow set: " + assignedFlowSet);

        // The stored keys, such as userDropdown, are what NewBug.builtinDropdown is later told to
        // use.
        req.mCurrent.put("userDropdown",
                         ci.getDropdown(req, ConfigInfo.USERS,
                                        getCurrentVal(req, groups, MainMenu.ASSIGNEDTO, bs.mCurrentAssignedTo, fieldControl, wf), null,
                                        assignedFlowSet, true));

        req.mCurrent.put("envDropdown",
                         ci.getDropdown(req, ConfigInfo.ENV,
                                        getCurrentVal(req, groups, MainMenu.ENVIRONMENT, bs.mEnvironment, fieldControl, wf), null,
                                        getFlowSet("mEnvironment", wf, null), true));

        // Priority is stored as an int and passed as its decimal text.
        req.mCurrent.put("priDropdown",
                         ci.getDropdown(req, ConfigInfo.PRIORITY,
                                        getCurrentVal(req, groups, MainMenu.PRIORITY, Integer.toString(bs.mPriority), fieldControl, wf), null,
                                        getFlowSet("mPriority", wf, null), true));

        // Projects are limited to those the viewer's groups may use.
        req.mCurrent.put("projectDropdown",
                         ci.getDropdown(req, ConfigInfo.PROJECT,
                                        getCurrentVal(req, groups, MainMenu.PROJECT, bs.mProject, fieldControl, wf), null,
                                        getFlowSet("mProject", wf, Group.getProjectSetForGroups(groups)), true));

        // Statuses are limited by workflow and by getStatusSet's creator rule.
        req.mCurrent.put("statusDropdown",
                         ci.getDropdown(req, ConfigInfo.STATUS,
                                        getCurrentVal(req, groups, MainMenu.STATUS, bs.mCurrentStatus, fieldControl, wf), null,
                                        getFlowSet("mStatus", wf, getStatusSet(req, bs)), true));

        // The field hierarchy script depends on the same groups, bug and workflow.
        req.mCurrent.put("jsInitVar", FieldHierarchyTable.getJsVars(req, groups, bs, wf));
    }

    /**
     * Returns the statuses the viewer may choose. With restrictStatus set, a non-admin who did not
     * enter the bug loses every status named in sRestrictStatusValue, except the bug's current
     * one. Example: with "Closed,Verified" as the restriction, a non-creator on an Open bug cannot
     * choose Closed or Verified.
     */
    public static Vector getStatusSet(Request req, BugStruct bs)
    {
        // Configuration properties.
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);

        // Status dropdown, allow entry into dropdown based on if the current
        // logged-in user is the one who entered the bug.  If not the owner
        // of the bug for permission, removed option from list.
        Hashtable h = ci.getHashtable(ConfigInfo.STATUS);
        // Null means no restriction; admins, the creator, and bugs with no recorded creator stay
        // unrestricted.
        String restrictVal = null;
        Properties props = ContextManager.getGlobalProperties(req);
        if (props.getProperty("restrictStatus") != null
            && req.mLongTerm.get("ADMIN") == null)
        {
            String loggedIn = (String)req.mLongTerm.get("login");
            // Only a non-null creator different from the logged-in user triggers the restriction.
            if (bs.mEnteredBy != null && !bs.mEnteredBy.equals(loggedIn))
            {
                restrictVal = HttpHandler.subst("<SUB sRestrictStatusValue>", req, strings);
            }
        }
        Vector statusVector = new Vector();
        // Enumeration follows the STATUS table's keys, so the order is that table's iteration
        // order.
        for (Enumeration e = h.keys(); e.hasMoreElements(); )
        {
            String stat = (String)e.nextElement();
            // The current status is always kept, so the bug can stay where it is.
            if (bs.mCurrentStatus.equals(stat)
                || restrictVal == null
                || restrictVal.indexOf(stat) < 0)
                statusVector.addElement(stat);
        }

        return statusVector;
    }

    /**
     * Reads the number of attachment prompts to show initially from attachmentPrompts, defaulting
     * to 1; unparseable text is logged and leaves 1. The count and the limit 15 are also stored
     * for the template.
     */
    public static int getAttachmentPrompts(Request req, Properties props)
    {
        int prompts = 1;
        // Only a present property is parsed; an absent one keeps the default without logging.
        if (props.getProperty("attachmentPrompts") != null)
        {
            try
            {
                String s = props.getProperty("attachmentPrompts");
                prompts = Integer.parseInt(s);
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
        // Stored as text for template substitution.
        req.mCurrent.put("promptCount", "" + prompts);
        req.mCurrent.put("promptMax", "15");
        return prompts;
    }

    /**
     * Mobile variant: one file input and one comment box per prompt, numbered from 1, with every
     * prompt visible.
     */
    public static String getAttachmentInputsMobile(int prompts, Request req)
    {
        StringBuffer attachmentLines = new StringBuffer();
        // Input names upload<p> and comment<p> start at 1, matching the desktop naming.
        for (int p = 1; p <= prompts; p++)
        {
            attachmentLines.append("<tr><td colspan=\"2\">");
            if (ContextManager.isAccessible(req))
                attachmentLines.append("<label for=\"upload"
                    + p
                    + "\"><SUB sAttachmentUploadNewFile></label>:");
            attachmentLines.append("<input class=formInput type=\"file\" id=\"upload"
                 + p
                 + "\" name=\"upload"
                 + p
                 + "\" value=\"<SUB uploadValue" + p + ">\"> </td></tr>");
            attachmentLines.append("<tr><td width=\"10%\" style=\"border-bottom: solid\">" +
                    "<input class=\"formInput\" id=\"comment" + p +"\" name=\"comment" + p +"\" /></td>" +
                            "<td align=\"left\" style=\"border-bottom: solid\"><strong><label for=\"comment" + p +
                            "\"><SUB sAttachmentComment><label></strong></td></tr>");


        }
        return attachmentLines.toString();
    }

    public static String getAttachmentInputs(AttachmentManager am, long bugId,
                                             int prompts, Request req) {
        // -1 means no set, leave alone.
        return getAttachmentInputs(am, bugId, prompts, -1, req);
    }

    /**
     * Returns the end of a prompt row (the folder cell and the row close) and then an advanced row
     * holding the comment and version inputs. postFixAndP suffixes every input name, for example
     * "2_3" or the template marker "XX". sDisplay is copied into the advanced row so it is hidden
     * along with its prompt.
     */
    public static String getRestOfAttachmentInput(Request req,
    		boolean oldAttachmentModel, AttachmentFolder folderRoot, String postFixAndP, String sDisplay,
    		boolean hideComment, boolean hideVersion)
    {
        UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        Properties baseProps = ContextManager.getGlobalProperties(0);
        StringBuffer attachmentLines = new StringBuffer();

        // The old model keeps empty placeholder cells so the row keeps its column count.
        String folderInput = "<td class=fitlabel></td><td class=input></td>";
        // Outside the non-background and accessible modes the folder select is not rendered here
        // and the literal text FOLDERLISTXX is left in its place.
        String folders = "FOLDERLISTXX";
        if (baseProps.get("disableBackgroundAttachments") != null
            || (up != null && up.mAccessible))
            folders
            =
              getFolderMoveHtml(folderRoot, folderRoot, "uploadfolder"+postFixAndP, 0, true);
        // The new model shows a folder chooser, preselecting the root.
        if (!oldAttachmentModel)
            folderInput = (
                  "      <td class=fitlabel style=\"font-weight:bold;text-align:right;\"> <label for=\"uploadfolder"+postFixAndP+"\"><SUB sAttachmentFolder></label>: </td>"
                  + "      <td class=input> "
                  + folders
                  + " </td>");
        attachmentLines.append(folderInput + "</tr>");

        // Version display
        int versionColspan = hideComment ? BugManager.getExtraSpan(req) : 1;
        // When the comment is hidden, the version input widens to fill the row, and the comment
        // widens the same way when the version is hidden.
        String versionInput =  "";
        if (!hideVersion)
        {
	        versionInput =  "<td class=fitlabel></td><td class=input colspan="+versionColspan+"></td>";
        if (!oldAttachmentModel)
            versionInput = (
               		  "      <td class=fitlabel style=\"font-weight:bold;text-align:right;\"> <label for=\"attachversion"+postFixAndP+"\"><SUB sAttachmentVersion></label>: </td>"
                      + "      <td class=input style=\"padding-right: 6px;\" colspan="+versionColspan+"> <input class=formInput "
                          + Filter.getNameAndId("attachversion"+postFixAndP)
                          + "> </td>");
        }
        // The advanced row copies the prompt's display style, so hidden prompts hide it too.
        attachmentLines.append(
                "<tr id=attachAdvanced"
                    + postFixAndP
                    + sDisplay
                    + ">");
        // The comment cell is left out entirely when comments are hidden.
        if (!hideComment)
        {
            // Widens to the extra span when no version cell follows.
            int commentColspan = hideVersion ? BugManager.getExtraSpan(req) : 1;
            attachmentLines.append(
                  "      <td class=fitlabel style=\"font-weight:bold;text-align:right;\"> <label for=\"comment"+postFixAndP+"\"><SUB sAttachmentComment></label>: </td>"
                  + "      <td class=input style=\"padding-right: 6px;\" colspan="+commentColspan+"> <input class=formInput "
                      + Filter.getNameAndId("comment"+postFixAndP)
                      + "> </td>");
        }
        // Version information
        attachmentLines.append(versionInput
               + "</tr>");

        return attachmentLines.toString();
    }

    /**
     * Setnum is used for one off prompts.
     * @param setNum - is -1 to leave prompt alone, set values to (1,2,3) because
     *                 default prompt is "1" always.
     */
    public static String getAttachmentInputs(AttachmentManager am, long bugId,
    		                                 int prompts, int setNum, Request req) {
        // Renders upload inputs in one of two modes. When background attachments are disabled or
        // the user is accessible, it renders a fixed set of prompts: max(15, prompts) rows, those
        // beyond prompts hidden, each with a file input and its folder, comment and version
        // inputs. Otherwise it renders one multi-file input plus a row template for the upload
        // script. setNum, when 0 or more, prefixes every name with "<setNum>_" so several
        // independent prompt sets can share a form.
        UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        StringBuffer attachmentLines = new StringBuffer();
        
        // More prompts than 15 raise the number of rows rendered so none is lost.
        int max = 15; 

        // scale up
        if (prompts > 15)
        	max = prompts;           	
        
        Properties baseProps = ContextManager.getGlobalProperties(0);
        
        // postFix goes into names and ids; setNumInsert goes into the addPrompt call so the script
        // knows which set to extend.
        String postFix = "";
        String setNumInsert = "";
        if (setNum > -1) {
        	postFix = setNum + "_";
        	setNumInsert = "" + setNum;
        }

        // Hide flags default to false and stay so if the folder root cannot be loaded.
        boolean hideComment = false;
        boolean hideVersion = false;
        AttachmentFolder folderRoot;
        try
        {
        	// An empty vector is passed, so only the folder structure is needed here.
        	folderRoot = am.getAttachmentFolderRoot(bugId, new Vector());
            Properties props = ContextManager.getGlobalProperties(am.getContextId());
            hideComment = props.getProperty("attachmentHideComment") != null
                    && !"".equals(props.getProperty("attachmentHideComment"))
                    && !"0".equals(props.getProperty("attachmentHideComment"));
            hideVersion = props.getProperty("attachmentHideVersion") != null
                    && !"".equals(props.getProperty("attachmentHideVersion"))
                    && !"0".equals(props.getProperty("attachmentHideVersion"));
        }
        catch (Exception e)
        {
           folderRoot = null;
        }

        // The old model has no folders or versions; getRestOfAttachmentInput renders placeholder
        // cells for it.
        boolean oldAttachmentModel = (baseProps.getProperty("oldAttachmentModel") != null);

        // Fixed prompts are used when background uploads are turned off or the user is accessible.
        if (baseProps.get("disableBackgroundAttachments") != null
            || (up != null && up.mAccessible))
        {
            // Rows are numbered from 1.
            for (int p = 1; p <= max; p++)
            {
                String sDisplay = "";
                // Prompts beyond the requested count are rendered hidden so addPrompt can reveal
                // them without a round trip.
                if (p > prompts)
                    sDisplay = " style=\"display: none;\"";
                String sVis = "";
                // The add icon is visible only on the last initially shown prompt, and on none
                // when prompts exceeds 15. Example: prompts 3 hides it on rows 1 and 2, shows it
                // on row 3, and rows 4 to 15 are hidden entirely.
                if (p < prompts || prompts > 15)
                    sVis = " style=\"visibility: hidden;\"";
                // Every prompt after the first starts with a separator row that shares the
                // prompt's display style.
                if (p > 1)
                    attachmentLines.append(
                          "<tr id=attachSep"
                          + postFix
                          + p
                          + sDisplay
                          + "><td colspan="
                          + (BugManager.getExtraSpan(req) + 1)
                          + "><HR></td></tr>");
                // The prompt row id, prompt<postFix><p>, is what addPrompt looks up to reveal the
                // next row.
                attachmentLines.append(
                      "<tr id=prompt"
                      + postFix
                      + p
                      + sDisplay
                      + "><td class=fitlabel> <table align=right cellpadding=0 cellspacing=0><tr><td>");
                // Non-accessible pages use an image to add a prompt; accessible pages get a button
                // on a row of its own below.
                if (!ContextManager.isAccessible(req))
                {
                    attachmentLines.append("<img "
                            + sVis
                            + " id=\"uploadImage"+postFix+p+"\""
                            + " src=\"<SUB REVISIONPREFIX>com/other/add.gif\""
                            + " onclick=\"addPrompt(" + setNumInsert + ");\""
                            + " alt=\"Add another attachment\">");
                }

                // The file input's value carries a per-prompt placeholder so the template can fill
                // it in.
                attachmentLines.append("</td></tr></table> <label for=\"upload"+postFix+p+"\"><SUB sAddAttachment></label>: </td>"
                     + "<td class=input> <input class=formInput type=\"file\" "+Filter.getNameAndId("upload"+postFix+p)+" value=\"<SUB uploadValue" + postFix + p + ">\"> </td>");
                // Folder/Comment/Version information
                attachmentLines.append(getRestOfAttachmentInput(req, oldAttachmentModel, folderRoot, postFix+p, sDisplay, hideComment, hideVersion));
                // The accessible add button sits on a separate row that shares the prompt's
                // display style.
                if (ContextManager.isAccessible(req))
                {
                    attachmentLines.append(
                        "<tr id=attachAdvancedAdd"
                        + postFix
                        + p
                        + sDisplay
                        + ">");
                    attachmentLines.append(
                          "<td><div id=\"uploadImage"+postFix+p+"\">"
                          + "<input type=\"button\" onclick=\"addPrompt(" + setNumInsert + ");\" value=\"Add another attachment\"></div></td>");
                    attachmentLines.append(
                        "</tr>");
                }
            }
        }
        else
        {
            // Do Background attachments.
            // These will be uploaded dynamically via javascript.
             String attachmentTemplate = getRestOfAttachmentInput(req, oldAttachmentModel, folderRoot, "XX", "", hideComment, hideVersion);
             // The row template built with the marker "XX" is placed inside a single-quoted script
             // string, so it must contain no single quote or line break; getRestOfAttachmentInput
             // uses only double quotes in its markup.
             attachmentLines.append("\r\n"
                    + "<tr id='fileuploadInfo'>"
                    + "<td colspan=" + (BugManager.getExtraSpan(req) + 1)
                    + " style=' background-color: beige; border:1px solid lightgrey; padding: 8px;'>"
                    + "<table style='width:100%;'>"
                    +     "<tr>"
                    +       "<td style='text-align: left; '>"
                    +         "<span id='backgroundInstructions'>"
                    +           "<SUB sUploadToChoose>"
                    +         "</span>"
                    +          ":&nbsp;&nbsp;<input id=\"fileupload\" type=\"file\" style=\"color:transparent;\" name=\"files[]\" data-url=\"<SUB URL>&page=com.other.BackgroundFileUpload\" NOT-data-url=\"server/php/\" multiple>&nbsp;&nbsp;"
                    +       "</td>"
                    +       "<td style='text-align: right' colspan='2'>"
                    +         "<div id='progressAll'></div>"
                    +       "</td>"
                    +     "</tr>"
                    +   "</table>"
                    + "</td>"
                    + "</tr>"
                    + "<script>\r\n var ATTACHMENT_TEMPLATE='"
                    +   attachmentTemplate + "'"
                    + ";\r\n</script>\r\n"
                    + "<script src=\"<SUB REVISIONPREFIX>jQuery-File-Upload-jquery-ui/js/fit.fileupload.js\"></script>"
                    + " "
                    );
                // The scripts the upload control depends on are stored separately so the page can
                // load them in its head.
                req.mCurrent.put("sJSQUERYUPLOAD", "<script src=\"<SUB REVISIONPREFIX>jquery/jquery.min.js\"></script><script src=\"<SUB REVISIONPREFIX>jQuery-File-Upload-jquery-ui/js/vendor/jquery.ui.widget.js\"></script><script src=\"<SUB REVISIONPREFIX>jQuery-File-Upload-jquery-ui/js/jquery.iframe-transport.js\"></script><script src=\"<SUB REVISIONPREFIX>jQuery-File-Upload-jquery-ui/js/jquery.fileupload.js\"></script>\r\n");
        }

        return attachmentLines.toString();
    }

    
    /**
     * A simple test for HTML content: true when the text contains both "</" and ">" anywhere.
     * Example: "a</b>" is true, "<b>bold" is false because no closing tag appears. The text must
     * be non-null.
     */
    public static boolean htmlTest(String text) {

       // Empty text never counts as HTML.
       if (text.length() > 0)
        {
            // The two markers are found independently; their order is not checked.
            int idx = text.indexOf("</");
            int idx2 = text.indexOf(">");
            if (idx >= 0 && idx2 >= 0)
            {
               return true;
            }
        }
       return false;
    }

	/**
	 * Fills req.mCurrent for the edit form in a fixed order: permission and lock checks first,
	 * then the bug's raw values, tweaks and date inputs, dropdowns and built-in fields, custom
	 * fields, descriptions, notify list, child table, attachments, history and field order. Each
	 * check that fails sets the error page and returns early; a locked workflow hands over to
	 * ViewBug. The bug's history entries are cleared at the end, so nothing after this call can
	 * rely on them.
	 */
	public static void setupBugDetailTable(BugStruct bs, Request req)
	{
		WorkflowStruct wf = null;
		Hashtable fieldControl = null;
		
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		BugManager bm = ContextManager.getBugManager(req);
		Properties props = ContextManager.getGlobalProperties(req);
		boolean mobile = false;
		
		// The session's MOBILE flag switches the attachment inputs to the simpler mobile form.
		if (req.mLongTerm.get("MOBILE") != null)
			mobile = true;
		
		// Detected mobile clients get the smaller rich-text editor configuration.
		if (MainMenu.detectMobile(req))
		{
			req.mCurrent.put("sTinyMCEConfig", "<script type=\"text/javascript\" src=\"<SUB REVISIONPREFIX>tiny_mce/tiny_mce.js\"><script language=\"javascript\" type=\"text/javascript\" src=\"<SUB REVISIONPREFIX>tiny_mce/plugins/atd/editor_plugin.js\"></script></script><script type=\"text/javascript\" src=\"<SUB URLADD>&page=com.other.TinyMceConfigSm\"></script>");			
		}

		// check readonly
		String readonly = req.getAttribute("READONLY");
		// READONLY "1" shows the no-permission error.
		if (readonly != null && readonly.equals("1"))
		{
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		// The date picker uses the same pattern as the input fields, without time.
		req.mCurrent.put("calendarDateFormat", getDateFormatInput(up).toPattern());

		Vector groupNames = (Vector)req.mLongTerm.get("group");		
		Vector groups = bm.getGroups(groupNames);
		
		// The stale-data token is the bug's last-modified time in milliseconds, presumably
		// compared by the save handler; on a workflow-error reload it is replaced below by the
		// time captured when the failed submission was reloaded.
		req.mCurrent.put("staleDataCheck", "" + bs.mDateLastModified.getTime());
		
		// reload stale data check and suppress checkbox
		if (req.mCurrent.get("WF_ERROR_RELOAD") != null)
		{
			// During a workflow-error reload the earlier suppression choice is carried over as
			// well.
			req.mCurrent.put("staleDataCheck", req.getAttribute("WF_ERROR_STALEDATA"));
			
			if (req.mCurrent.get("suppress") != null || req.mCurrent.get("bottomSuppress") != null)
			{
				req.mCurrent.put("suppressChecked", " CHECKED");
			}			
		}
		
		// check for single submittal
		req.mCurrent.put("singleSubmitCheck", "" + System.currentTimeMillis());
		
		// check for filter violation
		Vector secFilters = (Vector)req.mLongTerm.get("SECFILTER");
		// Bugs outside the session's security filters are refused unless a bypass applies, and the
		// grouping permission check below can refuse them too.
		if (secFilters != null && !FilterStruct.checkSecurityBypass(req, bs) && !FilterStruct.bugPassesFilters(secFilters, bs, req, true))
		{
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			req.mCurrent.put("page", "com.other.error");
			return;			
		}		
		else if (!CardiganGroupings.checkCardiganPermissions(req, bs))
		{
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			req.mCurrent.put("page", "com.other.error");
			return;						
		}
		
		// check if clone is permitted
		if (req.mCurrent.get(ConfigInfo.NO_CLONE) == null && Group.groupsCanCreateNewIssues(req, (Vector)req.mLongTerm.get("group")))
		{
			// Outside clone setup the page offers a link that restarts it in clone mode; in clone
			// mode it shows the clone options instead.
			if (req.mCurrent.get("cloneBugSetup") == null)
				req.mCurrent.put("cloneBugInfo", "<A id=createCloneLink HREF=\"<SUB URLADD>&page=com.other.ModifyBug&cloneBugSetup=1&bugId=<SUB bs.mId><SUB sCloneLinkParameters>\">" +
					"<SUB sCreateClone></A>");
			else
			{
				// Clearing the original history is preselected unless uncheckCloningHistory is
				// set.
				String clearHistory = "CHECKED";
				
				if (props.get("uncheckCloningHistory") != null)
					clearHistory = "";
				
				if (req.mCurrent.get("recordCloningHistory") != null)
					req.mCurrent.put("recordCloningHistoryChecked", "CHECKED");
				
				String esaCloneAll = "";						
				Properties props0 = ContextManager.getGlobalProperties(0);
				// The extra clone option appears only when the global CardiganGroup property is
				// "1".
				if ("1".equals(props0.get("CardiganGroup")))
					esaCloneAll += "<br><input type=\"checkbox\" name=esaCloneAll> Clone Risk / Plans and Actions \n";				
							
				// The hidden cloneBugFlag marks the submission as a clone.
				req.mCurrent.put("cloneBugInfo", "<u><b><SUB sCloneBug></b></u><div style='display:inline-block;margin-left:20px;padding:4px;border:1px solid;'>\n" +
						"<input type=\"hidden\" name=cloneBugFlag value=\"true\">\n" +
						"<input type=\"checkbox\" name=clearOriginalHistory " + clearHistory + "> <SUB sClearOriginalHistory><br>\n" +
						"<input type=\"checkbox\" name=recordCloningHistory <SUB recordCloningHistoryChecked>> <SUB sRecordCloningHistory>\n" +
						esaCloneAll +						
						"</div>\n");
			}
		}

		if (req.mCurrent.get(ConfigInfo.NO_WORKFLOW) == null)
		{
			// process workflow
			boolean newBug = bs.mId == -1;
			// A bug id of -1 marks a new bug for workflow matching.
			wf = WorkflowStruct.matchNewEntryWf(req, bs, null, newBug);
		}
		
		// A locked workflow redirects to the view page with the lock message, or LOCKED when none
		// is set, and processes that page at once.
		if (wf != null && wf.wfLockBug == 1)
		{ 			
			req.mCurrent.put("page", "com.other.ViewBug"); 			
			String lockMessage = "LOCKED";
 			
 			if (wf.wfLockMessage != null && wf.wfLockMessage.length() > 0)
 				lockMessage = wf.wfLockMessage;
 							
			req.mCurrent.put("errorMessage", "<p><center><b><span style='color: red'>" + lockMessage + "</span></b></center></p>");
			
			// processChain renders the view page within this request; returning afterwards stops
			// the edit setup.
			HttpHandler.getInstance().processChain(req);
			return;
		}
		
		// check if we should override field control settings
		if (req.mCurrent.get(ConfigInfo.ALT_FIELD_CONTROL) == null)
		{
			// An alternate field control supplied in req.mCurrent replaces the configured table
			// for this page.
			fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
		} 
		else 
		{
			fieldControl = (Hashtable)req.mCurrent.get(ConfigInfo.ALT_FIELD_CONTROL);
		}
		
		// Writes every bug value under a "bs." key, which the next two steps partly overwrite.
		HttpHandler.populateObject(req.mCurrent, "bs.", bs, up);
		
		// Must follow populateObject, whose keys it overwrites.
		tweakBug(req, "bs.", bs);
		
		// fix date formatting		
		if (!bm.isParent(bs.mId) || "1".equals(props.getProperty("regularFieldsForPM")))
		{
			// Date fields get the input format only when they are editable below, that is, when
			// the bug is not a parent or regularFieldsForPM is "1".
			try 
			{
				req.mCurrent.put("bs.mActualCompletionDate", fixDateInput(bs.mActualCompletionDate, up));
				req.mCurrent.put("bs.mRequestedDueDate", fixDateInput(bs.mRequestedDueDate, up));									
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}

							
		// do field control on built-ins

		populateDropdowns(req, groups, bs, fieldControl, wf);		
		
		// Identifiers, elapsed time, rank and the entered and modified fields are always read-only
		// on this page.
		NewBug.builtinFieldReadOnly(bs, req, MainMenu.ID, "sColumnBugId", "bs.mUniqueProjectId", 
				fieldControl, wf);
		NewBug.builtinFieldReadOnly(bs, req, MainMenu.ELAPSEDTIME, "sColumnElapsedTime", "bs.mElapsedTime", "", 
				fieldControl, wf);
		NewBug.builtinFieldReadOnly(bs, req, MainMenu.RANK, "sColumnRank", "bs.mRankCache", "", 1,  
				fieldControl, wf);				
		NewBug.builtinFieldReadOnly(bs, req, MainMenu.ENTEREDBY, "sColumnEnteredBy", "bs.mEnteredBy", 
				fieldControl, wf);
		NewBug.builtinFieldReadOnly(bs, req, MainMenu.ENTEREDDATE, "sColumnDateEntered", "bs.mDateEntered", 
				fieldControl, wf);
		NewBug.builtinFieldReadOnly(bs, req, MainMenu.LASTMODIFIEDBY, "sColumnLastModifiedBy", "bs.mLastModifiedBy", 
				fieldControl, wf);
		NewBug.builtinFieldReadOnly(bs, req, MainMenu.DATELASTMODIFIED, "sColumnDateLastModified", "bs.mDateLastModified", 
				fieldControl, wf);
		
		// Parent records show their scheduling fields read-only unless regularFieldsForPM is "1".
		if (!(bm.isParent(bs.mId) && !"1".equals(props.getProperty("regularFieldsForPM"))))
		{						
			NewBug.builtinTextField(bs, false, req, MainMenu.REQUESTEDDUEDATE, "sColumnRequestedDueDate", "mRequestedDueDate", "bs.mRequestedDueDate", 1, 20, 
					true, fieldControl, wf);
			NewBug.builtinTextField(bs, false, req, MainMenu.ESTIMATEDHOURS, "sColumnEstimatedHours", "mEstimatedHours", "bs.mEstimatedHours", 1, 20, 
					false, fieldControl, wf);
			NewBug.builtinTextField(bs, false, req, MainMenu.ACTUALCOMPLETIONDATE, "sColumnActualCompletionDate", "mActualCompletionDate", "bs.mActualCompletionDate", 1, 20, 
					true, fieldControl, wf);
			NewBug.builtinTextField(bs, false, req, MainMenu.ACTUALHOURS, "sColumnActualHours", "mActualHours", "bs.mActualHours", 1, 20, 
					false, fieldControl, wf);
			NewBug.builtinTextField(bs, false, req, MainMenu.PERCENTCOMPLETE, "sColumnPercentComplete", "mPercentComplete", "bs.mPercentComplete", 1, 20, 
					false, fieldControl, wf);
			
			// With enableParentPicker the parent field widens to the extra span.
			int parentSpan = 1;
			
			if (props.get("enableParentPicker") != null)
			{				
				parentSpan = BugManager.getExtraSpan(req);
			}						
			
			NewBug.builtinTextField(bs, false, req, MainMenu.PARENT, "sColumnParent", "mParent", "bs.mParent", parentSpan, 20, 
					false, fieldControl, wf);
			
		} else {
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.REQUESTEDDUEDATE, "sColumnRequestedDueDate", "bs.mRequestedDueDate", 
					fieldControl, wf);
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.ESTIMATEDHOURS, "sColumnEstimatedHours", "bs.mEstimatedHours", 
					fieldControl, wf);
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.ACTUALCOMPLETIONDATE, "sColumnActualCompletionDate", "bs.mActualCompletionDate", 
					fieldControl, wf);
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.ACTUALHOURS, "sColumnActualHours", "bs.mActualHours", 
					fieldControl, wf);
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.PERCENTCOMPLETE, "sColumnPercentComplete", "bs.mPercentComplete", 
					fieldControl, wf);
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.PERCENTCOMPLETE, "sColumnPercentComplete", "bs.mPercentComplete", 
					fieldControl, wf);		
		}
		
		// The parent field is built again here with span 1, after either branch above.
		NewBug.builtinTextField(bs, false, req, MainMenu.PARENT, "sColumnParent", "mParent", "bs.mParent", 1, 20, 
				false, fieldControl, wf);
		
		// text fields
		
		String val = NewBug.controlVal(req, MainMenu.SUBJECT, groups, fieldControl, wf, false);
		// The control value read with true gives the mandatory setting; anything non-null other
		// than "0" marks the field as required.
		String mand = NewBug.controlVal(req, MainMenu.SUBJECT, groups, fieldControl, wf, true);
		boolean isMandatory = ((mand != null) && !mand.equals("0"));
		
		// By default the subject spans the extra columns at full width.
		int cols = BugManager.getExtraSpan(req);
		
		String str = "<td class=remainder style=\"padding-right: 6px;\" colspan=" + cols + "><input class=fullLine name=\"mSubject\" id=\"mSubject\" value=\"<SUB bs.mSubject>\" size=80></td>";
		
		// smallSubjectField shrinks the subject to one ordinary input column.
		if (props.get("smallSubjectField") != null)
		{			
			cols = 1;
			
			str ="<td class=input style=\"padding-right: 6px;\" colspan=" + cols + "><input class=formInput name=\"mSubject\" id=\"mSubject\" value=\"<SUB bs.mSubject>\"></td>";
		}
		
		// Read-write, hidden-from-history and unset controls give an editable input; read-only and
		// AC give read-only text; any other control value stores nothing, so the field does not
		// appear.
		if (val == null || AdminFieldControl.READWRITE.equals(val) || AdminFieldControl.HIDDENHISTORY.equals(val))
		{			
			req.mCurrent.put("builtin" + MainMenu.SUBJECT, NewBug.getLabel(req, "mSubject", "sColumnSubject", false, isMandatory, false, null) +
				str);
		} else if (AdminFieldControl.READONLY.equals(val) || AdminFieldControl.AC.equals(val))
		{
			// The read-only subject keeps the same column span as the editable one.
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.SUBJECT, "sColumnSubject", "bs.mSubject", "", cols, 
					fieldControl, wf);
		}
		
		// Version follows the same control rules as the subject.
		val = NewBug.controlVal(req, MainMenu.VERSION, groups, fieldControl, wf, false);
		mand = NewBug.controlVal(req, MainMenu.VERSION, groups, fieldControl, wf, true);		
		isMandatory = ((mand != null) && !mand.equals("0"));
		
		if (val == null || AdminFieldControl.READWRITE.equals(val) || AdminFieldControl.HIDDENHISTORY.equals(val))
		{
			req.mCurrent.put("builtin" + MainMenu.VERSION, NewBug.getLabel(req, "mVersion", "sColumnVersion", false, isMandatory, false, null) +
				"<td class=input style=\"padding-right: 6px;\"><input class=formInput name=\"mVersion\" value=\"<SUB bs.mVersion>\" size=20></td>");
		} else if (AdminFieldControl.READONLY.equals(val) || AdminFieldControl.AC.equals(val))
		{	
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.VERSION, "sColumnVersion", "bs.mVersion", fieldControl, 
					wf);
		}

		
		// With showRejectedCount set, the rejected count is offered for display.
		if (props.getProperty("showRejectedCount") != null)
			req.mCurrent.put("rejectedCount", " (<SUB sColumnRejectedCount>=" + bs.mRejectedCount + ")"); 			
			
		
		// dropdowns
		NewBug.builtinDropdown(bs, false, req, MainMenu.ASSIGNEDTO, "sColumnAssignedTo", "mAssignedTo", "userDropdown", "bs.mCurrentAssignedTo", 
				fieldControl, wf);
		
		// Only the status dropdown is told whether the bug is new.
		boolean newBug = bs.mId == -1;
		// The dropdown markup comes from the keys populateDropdowns stored, such as
		// statusDropdown.
		NewBug.builtinDropdown(bs, newBug, req, MainMenu.STATUS, "sColumnStatus", "mStatus", "statusDropdown", "bs.mCurrentStatus", 
				fieldControl, wf);
		NewBug.builtinDropdown(bs, false, req, MainMenu.PROJECT, "sColumnProject", "mProject", "projectDropdown", "bs.mProject", 
				fieldControl, wf);
		NewBug.builtinDropdown(bs, false, req, MainMenu.ENVIRONMENT, "sColumnEnvironment", "mEnvironment", "envDropdown", "bs.mEnvironment", 
				fieldControl, wf);
		NewBug.builtinDropdown(bs, false, req, MainMenu.AREA, "sColumnArea", "mArea", "areaDropdown", "bs.mArea", 
				fieldControl, wf);
		NewBug.builtinDropdown(bs, false, req, MainMenu.PRIORITY, "sColumnPriority", "mPriority", "priDropdown", "bs.mPriority", 
				fieldControl, wf);
		


		// Custom field rows are built with the viewer's profile and workflow.
		req.mCurrent.put("customFields", UserField.getCustomRows(false, req, bs, false, false, false, false,up, false, wf));
 		
		String firstDesc = "";
		
		// The first and last descriptions are escaped with rich text kept and have their line
		// breaks converted; a bug without history shows empty text.
		if (bs.mBugHistory != null && bs.mBugHistory.size() > 0)
		{
			// firstDescription takes the profile, so its choice may depend on the viewer.
			firstDesc = fixDescription(escapeHTML(bs.firstDescription(up), req, false, true));
			firstDesc = NewBug.separateTextForNotifications(req, firstDesc);
		}
			
		req.mCurrent.put("bs.FirstDescription", firstDesc);
		
		String lastDesc = "";
		
		if (bs.mBugHistory != null && bs.mBugHistory.size() > 0)
		{
			lastDesc = fixDescription(escapeHTML(bs.lastDescription(up), req, false, true));
			lastDesc = NewBug.separateTextForNotifications(req, lastDesc);
		}
		
		// With enableLastDescOnlyIfClosed, bugs whose status does not appear in sClosedComparison
		// set VIEWBUGLASTDESCFIELD to a single space.
		if (props.getProperty("enableLastDescOnlyIfClosed") != null)
		{
			Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
			
			// The comparison string is substituted per request so it can be localised.
			String closedComp = HttpHandler.subst("<SUB sClosedComparison>", req, strings);
			
			// Membership is tested by substring search in the comparison text.
			if (closedComp == null || closedComp.indexOf(bs.mCurrentStatus) < 0)
				req.mCurrent.put("VIEWBUGLASTDESCFIELD", " ");			
		}
		
		// The last description is stored regardless of the closed check.
		req.mCurrent.put("bs.LastDescription", lastDesc);
				
		// Both descriptions are shown read-only across the extra span.
		NewBug.builtinFieldReadOnly(bs, req, MainMenu.FIRSTDESCRIPTION, "sFirstDescription", "bs.FirstDescription", "", 
				BugManager.getExtraSpan(req), fieldControl, wf);
		NewBug.builtinFieldReadOnly(bs, req, MainMenu.LASTDESCRIPTION, "sLastDescription", "bs.LastDescription", "", 
				BugManager.getExtraSpan(req), fieldControl, wf);

		// textareas
		val = NewBug.controlVal(req, MainMenu.DESCRIPTION, groups, fieldControl, wf, false);
		// The description gets an editable text area only for read-write, hidden-from-history or
		// unset control values.
		mand = NewBug.controlVal(req, MainMenu.DESCRIPTION, groups, fieldControl, wf, true);		
		isMandatory = ((mand != null) && !mand.equals("0"));
		
		// The text area starts with the prepopulateDescription placeholder as its content.
		if (val == null || AdminFieldControl.READWRITE.equals(val) || AdminFieldControl.HIDDENHISTORY.equals(val))
		{
			req.mCurrent.put("builtin" + MainMenu.DESCRIPTION, NewBug.getLabel(req, "mDescription", "sDescription", false, isMandatory, false, null) + 
					NewBug.getTextArea(req, "mDescription", "<SUB prepopulateDescription>"));
		}		
						
		// The discussion section is rendered in its edit form.
		ViewBug.showDiscussion(req, bs, up, wf, true);


		
		// notify list		
		val = NewBug.controlVal(req, MainMenu.NOTIFYLIST, groups, fieldControl, wf, false);
		
		// The notify list is shown one tagged entry per line in the text area.
		String notifyUserList = BugStruct.notifyListWithTags(bs.mContextId, bs.mNotifyList, "\n");		
		req.mCurrent.put("notifyUserList", notifyUserList);
		
		// Editable when allowed; otherwise ViewBug renders a read-only version.
		if (val == null || AdminFieldControl.READWRITE.equals(val) || AdminFieldControl.HIDDENHISTORY.equals(val))
		{
			req.mCurrent.put("builtin" + MainMenu.NOTIFYLIST, NewBug.getNotifyList(req, "<SUB notifyUserList>", "<SUB sColumnNotifyList>:", ""));
		} else {
			ViewBug.getNotifyListReadOnly(req, groups, fieldControl, wf);
		}		
		
		// notification suppression
		String suppressString = "";
		
		// defaultSuppression preselects the suppress checkbox.
		if (props.get("defaultSuppression") != null)
			suppressString = "CHECKED";
			
		// This replaces any value set during the earlier reload check, so the reload check below
		// must come after it.
		req.mCurrent.put("suppressChecked", suppressString);
		
		// reload suppress check
		if (req.mCurrent.get("WF_ERROR_RELOAD") != null)
		{
			// A workflow-error reload keeps the user's own suppression choice over the default.
			if (req.mCurrent.get("suppress") != null || req.mCurrent.get("bottomSuppress") != null)
			{
				req.mCurrent.put("suppressChecked", " CHECKED");
			}			
		}		
		
		// children
		Hashtable attr = MainMenu.getAttr(req);
		// Child table columns are computed as on the view page.
		Vector allColumns = MainMenu.getColumns(ci, req);
		allColumns = ViewBug.calcAllColumns(ci, req, allColumns, attr);
		
		boolean disableColorCodes = false;
		
		if (up != null && up.mDisableColorCodes)
			disableColorCodes = true;
						
		// The flag exists only for the duration of this generateChildTable call and is removed
		// right after.
		req.mCurrent.put("GENERATECHILDTABLE_0", "1");
		req.mCurrent.put("CHILDTABLE", ViewBug.generateChildTable(0, req, allColumns, attr, bs, up, false, true, false, true, disableColorCodes));		
		req.mCurrent.remove("GENERATECHILDTABLE_0");
		
		// attachments
		val = NewBug.controlVal(req, MainMenu.ATTACHMENTS, groups, fieldControl, wf, false);
		
		// Called even when attachments are read-only, so promptCount and promptMax are always set.
		int prompts = getAttachmentPrompts(req, props);
		
		// Editable attachments show the existing table with editing enabled, followed by upload
		// inputs.
		if (val == null || AdminFieldControl.READWRITE.equals(val) || AdminFieldControl.HIDDENHISTORY.equals(val))
		{
			String attachmentLines = "";
			// add existing attachments
			String currentAttachments = getAttachTable(req, "" + bs.mId, bm.mContextId, true, up);
			
			// Mobile uses the simpler inputs; both layouts put existing attachments on a
			// full-width row first.
			if (mobile)
			{				
				if (currentAttachments.length() > 0)
					attachmentLines += "<tr><td colspan=" + (BugManager.getExtraSpan(req) + 1) + ">" + currentAttachments + "</td></tr>";
				
				attachmentLines += getAttachmentInputsMobile(prompts, req);
			} else {
				if (currentAttachments.length() > 0)
					attachmentLines += "<tr><td colspan=" + (BugManager.getExtraSpan(req) + 1) + ">" + currentAttachments + " </td></tr>";
				
				// The bug manager serves as the attachment manager for the upload inputs.
				attachmentLines += getAttachmentInputs(bm, bs.mId, prompts, req);
			}

			req.mCurrent.put("builtin" + MainMenu.ATTACHMENTS, attachmentLines);
		} else {			
			// Without edit rights the attachments are listed read-only through ViewBug.
			ViewBug.getAttachmentListReadOnly(req, groups, fieldControl, "" + bs.mId, up, wf);
		}			

		// bug history
		req.mCurrent.put("bugHistory", bugHistoryTable(req, bs, null, fieldControl, wf, up));
		
		// field order string
		String forPage = "MODIFYBUG";
		
		// FOR_PAGE lets another page reuse this setup with its own field order; MODIFYBUG is the
		// default.
		if (req.mCurrent.get("FOR_PAGE") != null)
			forPage = (String)req.mCurrent.get("FOR_PAGE");
						
		// The field order is computed last, after every built-in and custom field key exists.
		req.mCurrent.put("FIELDORDER", AdminFieldOrder.getFieldOrder(req, bs, forPage, wf));		
		
		// The history was only needed for the history table, so the entries are cleared after it
		// is built.
		bs.clearBugEntries();
	}

    /**
     * Handles the edit request: refuses read-only sessions, loads the bug named by bugId,
     * optionally restores the values from a failed workflow submission, refuses records being
     * edited by someone else when editLock is set, and then runs the setup and button helpers. Any
     * failure shows the error page with a message matching the exception type.
     */
    @Override
    public void process(Request req) {

        // No main tab is highlighted on the edit page.
        MainMenu.setCurrentTab(req, "");

        // READONLY "1" stops before anything is loaded.
        String isReadOnly = req.getAttribute("READONLY");
        if (isReadOnly != null && isReadOnly.equals("1")) {
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }

        // Rich-text settings are read from the global context 0 properties.
        Properties props = ContextManager.getGlobalProperties(0);
        // With all rich text disabled, DISABLETINYINIT is set to "//".
        if (BugTrack.disableAllRtf(props, req) == true) {
            req.mCurrent.put("DISABLETINYINIT", "//");
        }

        String bugId = null;
        // The bug manager for the request's context serves loading, lock checks and the error
        // text.
        BugManager bm = ContextManager.getBugManager(req);
        Properties props2 = ContextManager.getGlobalProperties(bm.mContextId);
        // ajaxFieldHierarchy stores a script statement that switches the client to the ajax field
        // hierarchy.
        if (props2.get("ajaxFieldHierarchy") != null) {
            req.mCurrent.put("ajaxFieldHierarchy", "ajaxFieldHierarchy = true;");
        }

        // Exceptions from loading or rendering are mapped to error pages in the catches below.
        try {
            BugStruct bs;
            // CACHE "1" is stored before loading.
            req.mCurrent.put("CACHE", "1");
            // A missing or non-numeric bugId makes parseLong throw NumberFormatException, reported
            // as "Invalid id".
            bugId = req.getAttribute("bugId");

            // The full bug, including its history, is needed for the history table.
            bs = bm.getFullBug(Long.parseLong(bugId));
            // The number of history entries is stored before any reload trims the list.
            req.mCurrent.put("numHistoryEntries", "" + bs.mBugHistory.size());

            // The stale-data value is recorded only when a reload happens, in req.mCurrent.
            long wfErrorStaleData = -1;
            // After a workflow rejected a save, the bug is reloaded and refilled from the
            // submitted form so the user sees their input again. The reloaded last-modified time
            // is kept as the stale-data token, the last history entry is used to rebuild the bug's
            // values and is then removed. Any failure leaves the bug as loaded so far.
            if (req.mCurrent.get("WF_ERROR_RELOAD") != null) {
                try {
                    // The second argument false changes how the bug is fetched for this reload.
                    bs = bm.getFullBug(bs.mId, false);
                    req.mCurrent.put("WF_ERROR_STALEDATA", "" + bs.mDateLastModified.getTime());
                    // The form's status is passed so the bug reflects the submitted values.
                    SubmitBug.populateBugStruct(bs, req, req.getAttribute("mStatus"), false, new Vector(), new Vector());
                    // The last history entry is passed with its index.
                    EditHistoryEntry.getBugRepresentingBugEntry(req, bs, (BugEntry) bs.mBugHistory.lastElement(), bs.mBugHistory.size() - 1);
                    // The temporary last entry is removed so the history table does not show it.
                    bs.mBugHistory.remove(bs.mBugHistory.size() - 1);
                } catch (Exception ex) {
                    // Ignored; the editor is shown with the data loaded so far
                }
            }

            // A named hookup may change the bug before anything is rendered.
            HookupManager.getInstance().callHookup("com.other.ModifyBug.changeBs", req, bs);

            HookupManager.getInstance().callHookup("com.other.ModifyBug.populateLinksOverride", req, req);

            // Both suppression checkboxes share the suppressChecked placeholder and a
            // synchronizeSuppress handler that keeps them in step.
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

            // The bug object itself is stored for the template.
            req.mCurrent.put("bs", bs);

            // currentEditInfo describes who else is editing this record; it is empty when nobody
            // is.
            String currentEditInfo = AjaxWhoWhatUpdate.getInstance(bs.mContextId).getEditInfoCheck(req, bs.mId);
            Properties props3 = ContextManager.getGlobalProperties(req);
            req.mCurrent.put("currentEditInfo", currentEditInfo);
            // With editLock set, a record being edited elsewhere opens in the view page with a
            // lock message instead of the editor.
            if (currentEditInfo.length() > 0 && props3.get("editLock") != null) {
                req.mCurrent.put("page", "com.other.ViewBug");
                req.mCurrent.put("errorMessage", "<p><center><b><span style='color: red'>This <SUB sBug> is locked!</span>  " + currentEditInfo + "</b></center></p>");
                HttpHandler.getInstance().processChain(req);
                return;
            }

            // The order matters: the setup may stop early with an error page, and the buttons
            // below are added in any case.
            setupBugDetailTable(bs, req);
            // The archive button appears only for admins, or for the creator when allowed.
            addArchiveButton(req, bs);

            addSaveAndCloneButton(req);

            // Adds the script that reports who is editing, under the label Edit.
            AjaxWhoWhatUpdate.getInstance(bm.mContextId).enableAjaxWhoWhatScript(req, "Edit");
            // A non-empty translated sTitleOnIssue replaces the page title.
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
            // Non-numeric ids get a short message and are not logged.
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
        // The three-argument form never keeps rich text (showHtml false) and requires a non-null
        // request.
        return escapeHTML(in, req, disableUrlLinks, false);
    }

    /**
     * Request-free form: context 0, no link conversion and rich text kept; the passed 0 selects
     * the int overload.
     */
    static public String escapeHTML(String in) {
        return escapeHTML(in, null, 0, true);
    }

    /**
     * This overload rejects a null request with a RuntimeException before looking up its context.
     */
    static public String escapeHTML(String in, Request req, boolean disableUrlLinks, boolean showHtml) throws RuntimeException {
        if (req == null) {
            throw new RuntimeException("Request can't be null!!!");
        }
        // The context comes from the request.
        return escapeHTML(in, req, ContextManager.getContextId(req), disableUrlLinks, showHtml);
    }

    static public String escapeHTML(String in, Request req, int contextId, boolean disableUrlLinks) {

        return escapeHTML(in, req, contextId, disableUrlLinks, false);
    }

    /**
     * Escapes text for display and then adds links. Rich text carrying FIT_TINY is returned
     * unescaped inside a fitTinyText table when showHtml is true, rich text is enabled and
     * htmlDefaultsToText is unset, except on the HtmlDescription page, where it is escaped like
     * plain text. Plain text gets & (apart from a few existing entities), double quotes, > and <
     * escaped; regions between <FORCE_HTML> and </FORCE_HTML> pass through unescaped. Null yields
     * "".
     */
    static public String escapeHTML(String in, Request req, int contextId, boolean disableUrlLinks, boolean showHtml) {

        // Null text renders as nothing.
        if (in == null) {
            return ("");
        }

        // Link settings come from the given context; rich-text settings from context 0.
        Properties props = ContextManager.getGlobalProperties(contextId);
        Properties props0 = ContextManager.getGlobalProperties(0);
        // All four conditions must hold for the rich-text path.
        if (showHtml && !BugTrack.disableAllRtf(props0, req) && props0.get("htmlDefaultsToText") == null && in.indexOf(HtmlDescription.FIT_TINY) >= 0) {
            // Text that is only the marker and whitespace yields "".
            String trimmed = Util.replaceString(in, HtmlDescription.FIT_TINY, "");
            trimmed = trimmed.trim();
            if (trimmed.length() <= 0) {
                return "";
            }
            // On the HtmlDescription page the rich-text path is skipped so the text is escaped
            // below.
            if (req == null || !HtmlDescription.class.getName().equals(req.mCurrent.get("page"))) {
                String ret2 = in.toString();
                // Rich text also gets link conversion unless it is turned off by property or
                // argument.
                if (props.getProperty("disableUrlLinks") == null && disableUrlLinks == false) {
                    ret2 = addLinks(ret2, req);
                }
                return "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\"><tr><td class=fitTinyText style='border-bottom:none;<SUB emailLayoutFix>'>" + ret2 +
                        "</td></tr></table>";
            }
        }

        // ret is the escaped output; forcehtml counts open FORCE_HTML regions, so nested regions
        // stay unescaped until all are closed.
        StringBuffer ret = new StringBuffer("");
        // Zero means outside every forced region.
        int forcehtml = 0;
        for (int c = 0; c < in.length(); c++) {
            char ch = in.charAt(c);
            // An ampersand is kept as-is when it starts "&amp;" or "&nbsp", or "&#" followed by a
            // digit, so existing entities are not escaped twice; this check runs only when more
            // than five characters follow the ampersand's position, and otherwise it is escaped.
            if (ch == '&' && forcehtml == 0) {
                // substring(c, c + 5) needs five characters from c, which this bound ensures.
                if (in.length() > (c + 5)) {
                    String temp = "";
                    try {
                        temp = in.substring(c, c + 5);
                    } catch (Exception e) {
                        //already initialized to ""
                    }
                    // Only these five-character prefixes are treated as existing entities.
                    if (temp.equals("&amp;") || temp.equals("&nbsp")) {
                        ret.append(ch);
                    } else {
                        // Numeric character references such as &#39; are kept.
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
                // Single quotes are not escaped by this method.
                ret.append("&quot;");
            } else if (ch == '>' && forcehtml == 0) {
                ret.append("&gt;");
            } else if (ch == '<') {
                // FORCE_HTML markers are copied through and adjust the nesting count; c jumps to
                // the marker's last character because the loop increment moves past it.
                if (in.indexOf("<FORCE_HTML>", c) == c) {
                    forcehtml++;
                    // "<FORCE_HTML>" has 12 characters, so 11 more are skipped.
                    c += 11;
                    ret.append("<FORCE_HTML>");
                } else if (in.indexOf("</FORCE_HTML>", c) == c) {
                    forcehtml--;
                    // "</FORCE_HTML>" has 13 characters, so 12 more are skipped.
                    c += 12;
                    ret.append("</FORCE_HTML>");
                } else if (forcehtml == 0) {
                    // Outside forced regions every other < is escaped.
                    ret.append("&lt;");
                } else {
                    ret.append(ch);
                }
            } else {
                // Inside forced regions, a > that closes "<script" gets STOPPED inserted before
                // it, so a script tag comes out as <scriptSTOPPED>. The test is case-sensitive.
                if (forcehtml > 0 && ch == '>' && ret.toString().endsWith("<script")) {
                    ret.append("STOPPED");
                }
                ret.append(ch);
            }
        }
        // Links are added after escaping, so URL and bug detection work on escaped text.
        String ret2 = ret.toString();
        // The disableUrlLinks property of the context and the argument can each turn links off.
        if (props.getProperty("disableUrlLinks") == null && disableUrlLinks == false) {
            ret2 = addLinks(ret2, req);
        }
        return ret2;
    }

    /**
     * Inserts zero-width spaces (&#8203;) into long link text so browsers can wrap it. Text under
     * 50 characters, or under the limit, is unchanged. The limit comes from
     * breakupLongLinksMaxChars; a missing or unparseable value, or one below 50, gives 150.
     */
    public static String breakupLongLink(String link) {
        if (link.length() < 50) {
            return link;
        }

        // The default limit when the property is missing or invalid.
        int maxLength = 150;
        try {
            maxLength = Integer.parseInt("" + ContextManager.getGlobalProperties(0).get("breakupLongLinksMaxChars"));
        } catch (Exception ex) {
        }
        // Limits below 50 are not allowed, so the 50-character early exit above stays consistent.
        if (maxLength < 50) {
            maxLength = 150;
        }

        if (link.length() < maxLength) {
            return link;
        }

        StringBuffer newlink = new StringBuffer();
        // Example with limit 150: a 320-character link becomes 150 characters, a zero-width space,
        // 150 characters, a zero-width space, and the last 20.
        for (int index = 0; index < link.length(); index += maxLength) {
            if ((index + maxLength) >= link.length()) {
                newlink.append(link.substring(index));
                break;
            }
            // Full chunks get a break after them; the final partial chunk is added without one.
            newlink.append(link.substring(index, index + maxLength) + "&#8203;");
        }

        return newlink.toString();
    }

    public static String addWebLinks(String input) {
        // Searching a lowercase copy makes prefixes match regardless of case, and the indexes
        // match the original text.
        String lowercase = input.toLowerCase();

        int linkIndex;

        String prefix = "";
        String ret = "";
        String rest = "";
        while (true) {
            // linkIndex starts unset, so the first prefix found is taken, and any later prefix
            // found earlier in the text replaces it.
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

            // No prefix left: the remaining text is appended unchanged and the loop ends.
            if (linkIndex == -1) {
                rest = input;
                break;
            }

            // Skip links that already sit inside an anchor tag
            int startIndex = lowercase.indexOf("<a");
            // The closing tag is searched after the link, while the opening tag is the first one
            // anywhere in the remaining text.
            int endIndex = lowercase.indexOf("/a>", linkIndex);
            // A link between an earlier opening tag and its closing tag is copied through
            // unchanged and scanning continues after the tag.
            if (startIndex > 0 && startIndex < linkIndex && linkIndex < endIndex) {
                ret += input.substring(0, endIndex + 2);
                rest = input.substring(endIndex + 2);
                input = rest;
                lowercase = input.toLowerCase();
                continue;
            }

            //Is this link part of an image tag?
            if (linkIndex > 4) {
                // The five characters before the match are checked for "src=", which marks an
                // image source.
                String preceding5 = lowercase.substring(linkIndex - 5, linkIndex);
                // Image sources are copied through up to the first "/>", or just past the prefix
                // when there is none, so image URLs are not wrapped.
                if (preceding5.indexOf("src=") >= 0) {
                    // The first "/>" in the remaining text marks the end of the image tag.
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

            // The address is read starting right after the prefix; getAddress returns the URL text
            // and the index where it ended.
            Hashtable info = getAddress(input, linkIndex + prefix.length());

            if ("www.".equals(prefix)) {
                prefix = "http://www.";
            }

            String address = (String) info.get("address");
            int end = ((Integer) info.get("end")).intValue();

            // The visible text is the original matched text, prefix included, broken up for
            // wrapping.
            String displayAddress = input.substring(linkIndex, end);
            ret += input.substring(0, linkIndex) + "<a href=\"" + prefix + address + "\" target=\"_blank\">" + breakupLongLink(displayAddress) + "</a>";
            rest = "";
            // Scanning continues on the text after the URL; when that is empty the loop ends
            // below.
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

    /**
     * Replaces [[image:N]] tags, found case-insensitively, with a lightbox link and image for
     * attachment N of the current bug. The bug comes from rowBugId in req.mCurrent, or bugId when
     * rowBugId is not a number. Tags that are unterminated, name no attachment of that bug, or
     * appear when no bug id is known stay as written. The output is wrapped in FORCE_HTML markers,
     * which escapeHTML leaves unescaped when this text is escaped again.
     */
    public static String addEmbeddedAttachments(Request req, String input) {
        // The tag prefix is lowercase because it is matched against a lowercase copy of the text.
        String attString = "[[image:";
        String lowercase = input.toLowerCase();
        // Text without any tag is returned as-is.
        int attIndex = lowercase.indexOf(attString);
        if (attIndex < 0) {
            return input;
        }

        String rest = "";
        String ret = "";
        String number = "";
        // Each pass handles one tag and moves on to the text after it.
        while (attIndex != -1) {
            // i points to the first character after "[[image:".
            int i = attIndex + attString.length();
            char c;
            // A tag cut off at the end of the text is copied through unchanged.
            try {
                c = input.charAt(i);
                number = "";
            } catch (Exception e) {
                // The text is kept up to one character before i and the search continues from
                // there.
                ret += input.substring(0, i - 1);
                input = input.substring(i - 1);
                rest = input;
                attIndex = input.indexOf(attString);
                continue;
            }

            // Collects characters up to the first "]" as the number; running out of text stops
            // collection.
            while (c != ']') {
                number += c;
                i++;
                try {
                    c = input.charAt(i);
                } catch (Exception e) {
                    break;
                }
            }

            // A number that does not parse stays -1 and matches no attachment.
            long attId = -1;
            try {
                attId = Long.parseLong(number);
            } catch (Exception ex) {
            }

            // The tag counts only when "]]" directly follows the number.
            boolean tagEnded = false;
            try {
                tagEnded = input.substring(i, i + 2).equals("]]");
            } catch (Exception ex) {
            }

            // bugId is tried first and then rowBugId, so a valid rowBugId wins.
            long bugId = -1;
            try {
                bugId = Long.parseLong((String) req.mCurrent.get("bugId"));
            } catch (Exception ex) {
            }
            try {
                bugId = Long.parseLong((String) req.mCurrent.get("rowBugId"));
            } catch (Exception ex) {
            }
            // Without a bug id the tag cannot be resolved and stays as written.
            if (bugId == -1) {
                tagEnded = false;
            }

            // A matching attachment of this bug is needed; the last match in the list is used.
            if (tagEnded) {
                i += 2;
                BugManager bm = ContextManager.getBugManager(ContextManager.getContextId(req));
                Vector atts = bm.getAttachments(bugId);
                AttachmentDescriptor ad = null;
                // Attachments are matched by their numeric attachment id.
                for (int index = 0; atts != null && index < atts.size(); index++) {
                    if (((AttachmentDescriptor) atts.get(index)).mAttachmentId == attId) {
                        ad = (AttachmentDescriptor) atts.get(index);
                    }
                }
                // An unknown id leaves the tag unchanged and continues after its start.
                if (ad == null) {
                    ret += input.substring(0, i - 1);
                    input = input.substring(i - 1);
                    rest = input;
                    attIndex = input.indexOf(attString);
                    continue;
                }
                // The viewer URL names the attachment as A<id>.jpg.
                String address = "<SUB URLADD>&page=com.other.ViewAttachment&CONTEXT=" + bm.mContextId + "&attachment=A" + attId + ".jpg";
                // Notifications reference the image as an inline cid: part instead.
                if (req.mLongTerm.get("FOR_NOTIFICATION") != null) {
                    address = "cid:ViewAttachmentCONTEXT=" + bm.mContextId + "attachment=A" + attId + ".att";
                }
                // Default sizing limits images to the container width and 80% of the viewport
                // height.
                String imgAttributes = "xwidth: 100%; max-width: 100%; xheight: 100%; max-height: 80vh;";
                // The main menu page uses its own sizing and requires a page attribute, since
                // equals is called on it.
                if (req.getAttribute("page").equals("com.other.MainMenu")) {
                    imgAttributes = "width: 100%; xmax-width: 30%; height: 100%; max-height: 50vh;";
                }
                // Double quotes in the file name become &quot; for the alt and title attributes; a
                // null name yields null.
                String alt = ad.mOriginalFilename == null ? null : ad.mOriginalFilename.replace("\"", "&quot;");
                // The tag is replaced by a FORCE_HTML-wrapped anchor and image for the lightbox
                // named fitAttImg.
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
                // Nothing left after the tag ends the scan.
                if (rest.length() < 1) {
                    break;
                }
                input = rest;
                lowercase = input.toLowerCase();
                attIndex = lowercase.indexOf(attString);
            } else {
                // An unresolved tag is copied through to one character before i, and scanning
                // resumes from there.
                ret += input.substring(0, i - 1);
                input = input.substring(i - 1);
                rest = input;
                attIndex = input.indexOf(attString);
            }
        }
        input = ret + rest;
        return input;
    }

    /**
     * Public entry point used by escapeHTML; delegates to tightAddLinks.
     */
    public static String addLinks(String input, Request req) {
        return tightAddLinks(input, req);
    }

    /**
     * Converts URLs, embedded images and bug references into links. Text between <FBTNOSUB> and
     * </FBTNOSUB> is excluded: the parts before and after are processed recursively and the middle
     * is kept as-is, markers removed. Bug references are searched in every context the request may
     * see, or, for notifications without one, in the notified user's contexts.
     */
    public static String tightAddLinks(String input, Request req) {
        int index = 0;
        // Only the first excluded region is split here; any later one is handled by the recursive
        // call on the text after it.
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
            // The markers are dropped from the output; an unclosed region leaves the rest after
            // the start marker as-is.
            return tightAddLinks(before, req) + nosub + tightAddLinks(after, req);
        }

        // URLs are linked before bug references, so a bug reference is looked for in text that
        // already contains anchors.
        input = addWebLinks(input);
        // Embedded images use the request's bug id.
        input = addEmbeddedAttachments(req, input);

        // Without a request, bug references are not processed.
        if (req == null) {
            return input;
        }

        // Statuses listed, comma-separated, in sStrikeoutComparison are drawn struck through in
        // bug links.
        Hashtable strike = new Hashtable();
        Hashtable strings = ConfigInfo.getInstance(ContextManager.getContextId(req)).getHashtable(ConfigInfo.STRINGS);
        String strikeComp = HttpHandler.subst("<SUB sStrikeoutComparison>", null, strings);
        StringTokenizer st = new StringTokenizer(strikeComp, ",");
        while (st.hasMoreTokens()) {
            strike.put(st.nextToken(), "1");
        }

        // Contexts the request may access; for notifications with none, the contexts of the
        // notified user are used.
        Vector contextList = ContextManager.getAccessibleContextList(req);
        // The FOR_NOTIFICATION entry holds the notified user's login.
        if (contextList.isEmpty() && req.mLongTerm.get(ConfigInfo.FOR_NOTIFICATION) != null) {
            contextList = ContextManager.getInstance().getContextsForUser((String) req.mLongTerm.get(ConfigInfo.FOR_NOTIFICATION));
        }

        // Each context applies its own bug term and bug list, so a reference can become a link in
        // more than one context.
        for (int d = 0; d < contextList.size(); d++) {
            int contextId = ((Integer) contextList.elementAt(d)).intValue();
            Context context = ContextManager.getInstance().getContext(contextId);
            String bugString = context.getBugString();

            // The term must be followed by a space; its case is ignored. Example: with term "Bug"
            // the text "see bug 12" matches.
            bugString = bugString.toLowerCase() + " ";
            String lowercase = input.toLowerCase();
            int bugIndex;
            bugIndex = lowercase.indexOf(bugString);
            // Contexts with a blank term, or whose term does not occur, are skipped.
            if (bugString.trim().length() <= 0 || bugIndex < 0) {
                continue;
            }

            String rest = "";
            String ret = "";
            String number = "";
            // Each pass handles one match and continues on the rest of the text.
            while (bugIndex != -1) {
                char b = ' ';
                // The term must start the text or follow a terminator; "debug 5" does not match
                // "bug ", because 'e' precedes it.
                if (bugIndex > 0) {
                    b = input.charAt(bugIndex - 1);
                }
                // A rejected match moves the search past this occurrence; if none remains, the
                // whole text becomes the remainder.
                if (!isBugLinkTerminator(b)) {
                    bugIndex = lowercase.indexOf(bugString, bugIndex + bugString.length());
                    if (bugIndex < 0) {
                        rest = input.toString();
                    }
                    continue;
                }

                // i points to the first character of the number.
                int i = bugIndex + bugString.length();
                char c;
                // A term at the very end of the text has no number and is copied through.
                try {
                    c = input.charAt(i);
                    number = "";
                } catch (Exception e) {
                    // The text is kept up to one character before i and the search continues from
                    // there.
                    ret += input.substring(0, i - 1);
                    input = input.substring(i - 1);
                    bugIndex = input.indexOf(bugString);
                    continue;
                }

                // Collects the number up to a terminator. A run of dots is part of the number only
                // when followed by a non-terminator, so "bug 12." yields "12" and "bug 1.2" yields
                // "1.2".
                l3:
                while (true) {
                    if (!isBugLinkTerminator(c)) {
                        // A dot run is looked ahead to see whether the number continues after it.
                        if (c == '.') {
                            String toAdd = ".";
                            int j = i;
                            boolean terminate = false;
                            // A dot at the very end of the text ends the number.
                            if (input.length() <= j + 1) {
                                terminate = true;
                            }
                            // j moves over the whole run of dots; terminate is decided by the
                            // first character after them.
                            for (; input.length() > (j + 1); j++) {
                                char test = input.charAt(j + 1);
                                if (test == '.') {
                                    toAdd = toAdd + test;
                                } else {
                                    terminate = isBugLinkTerminator(test);
                                    break;
                                }
                            }
                            // A trailing dot run is left in the text after the link.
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

                // exists becomes true only when the number, as read or converted from a unique id,
                // names a bug in this context.
                boolean exists = false;
                // Non-numeric numbers are treated as project-unique ids and converted to bug ids
                // where possible.
                try {
                    Long.parseLong(number);
                } catch (Exception e) {
                    // An unresolved id is returned unchanged and then fails the lookup below.
                    number = getIdByUniqueId(number, contextId);
                }
                BugStruct bs = null;
                // Any parse or lookup failure leaves exists false and the text unlinked.
                try {
                    BugManager bm = ContextManager.getBugManager(contextId);
                    bs = (BugStruct) bm.getBugList().get(new Long(number));
                    if (bs != null) {
                        exists = true;
                    } else {

                        // A numeric value that is not a bug id is also tried as a unique id, for
                        // projects whose ids are plain numbers with affixes.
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

                // The link keeps the text as written, term included, and is wrapped in FORCE_HTML.
                if (exists) {
                    String preStrike = "";
                    String postStrike = "";
                    // Bugs whose current status is in the strikeout set are struck through.
                    if (strike.get(bs.mCurrentStatus) != null) {
                        preStrike = "<s>";
                        postStrike = "</s>";
                    }
                    // The link targets the bug's context, so references to other contexts open
                    // there.
                    String address = "<SUB URLADD>&page=com.other.ViewBug&CONTEXT=" + contextId + "&bugId=" + number;
                    ret += input.substring(0, bugIndex) + "<FORCE_HTML><a href=\"" + address + "\">" + preStrike + input.substring(bugIndex, i) + postStrike + "</a></FORCE_HTML>";
                } else {
                    // An unknown reference is copied through unchanged up to the end of the
                    // number.
                    ret += input.substring(0, i);
                }
                // Scanning continues after the number; nothing left ends the loop.
                rest = "";
                try {
                    rest = input.substring(i);
                } catch (Exception e) {
                    rest = "";
                }
                // The loop ends when no text is left after the number.
                if (rest.length() < 1) {
                    break;
                }
                input = rest;
                lowercase = input.toLowerCase();
                bugIndex = lowercase.indexOf(bugString);
            }
            // The linked output of this context becomes the input for the next context.
            input = ret + rest;
        }

        return input;
    }

	/**
	 * Get the link associated to a bug number. If the bug does not exist in the database, then returns the original input.
	 * @param input The bug number as a string.
	 * @param contextId The requester's context id.
	 * @param strike The current interface strikeout items.
	 * @return The bug number as a link, with strikethrough tags if the current bug status matches a strikeout status item.
	 */
	public static String getBugLink(String input, int contextId, Hashtable strike) {
		// Same lookup and strikeout rule as tightAddLinks, applied to a bare id string; unique ids
		// are converted first.
		String number = input;
		boolean exists = false;
		// A non-numeric input is converted through project prefixes and suffixes.
		try {
			Long.parseLong(number);
		} catch (Exception e) {
			number = getIdByUniqueId(number, contextId);
		}
		BugStruct bs = null;
		try {
			BugManager bm = ContextManager.getBugManager(contextId);
			bs = (BugStruct)bm.getBugList().get(new Long(number));
			if (bs != null) {
				exists = true;
			}
		} catch (Exception e) {
		}
		// The visible text is the input as given, not the converted number.
		if (exists) {
			String preStrike = "";
			String postStrike = "";
			if (strike.get(bs.mCurrentStatus) != null) {
				preStrike = "<s>";
				postStrike = "</s>";
			}
			String address = "<SUB URLADD>&page=com.other.ViewBug&CONTEXT=" + contextId + "&bugId=" + number;
			return "<FORCE_HTML><a href=\"" + address + "\">" + preStrike + input + postStrike + "</a></FORCE_HTML>";
		} else {
			return input;
		}
	}

	/**
	 * Process the raw bug number list and replace the bug numbers with a link.
	 * @param list The comma delimited list of bug numbers.
	 * @param req The requester's context.
	 * @return A string of links, which is the comma delimited list of bug numbers replaced by the appropriate comma delimited links.
	 */
	public static String processIdList(String list, Request req) {
		// Example: "12, PR-5" yields the link for 12, a comma, then the link for PR-5 when that
		// resolves; unknown ids stay as plain text.
		StringBuffer ret = new StringBuffer();
		Hashtable strike = new Hashtable();
		Hashtable strings = ConfigInfo.getInstance(ContextManager.getContextId(req)).getHashtable(ConfigInfo.STRINGS);
		String strikeComp = HttpHandler.subst("<SUB sStrikeoutComparison>", null, strings);
		StringTokenizer st = new StringTokenizer(strikeComp, ",");
		while (st.hasMoreTokens()) {
			strike.put(st.nextToken(), "1");
		}
		// Tokens are split on commas and trimmed, and the output is rejoined with commas without
		// spaces.
		st = new StringTokenizer(list, ",");
		while (st.hasMoreElements()) {
			// A comma is added before every token after the first.
			if (ret.toString().length() != 0) {
				ret.append(",");
			}
			// Surrounding spaces are removed before lookup.
			String id = st.nextToken().trim();
			ret.append(getBugLink(id, ContextManager.getContextId(req), strike));
		}
		return ret.toString();
	}

	/**
	 * Function used in getAddress. Determines if the current character in a URL is a valid part of a URL.
	 * @param c The current character in the URL.
	 * @return True if the character is a valid part of a URL.
	 */
	private static boolean isValidURLChar(char c) {
		// Without the following text an ampersand is never accepted.
		return isValidURLChar(c, null);
	}

	/**
	 * Function used in getAddress. Determines if the current character in a URL is a valid part of a URL.
	 * @param c The current character in the URL.
	 * @param next The input starting at the current character.
	 * @return True if the character is a valid part of a URL.
	 */
	private static boolean isValidURLChar(char c, String next) {
		// An ampersand belongs to the URL unless it starts a &quot; or &gt; entity
		if(((c == '&') && (next != null))) {
			// next must start at the ampersand, so a match at index 0 means it begins an entity.
			if(next.indexOf("&quot;") != 0 &&
			   next.indexOf("&gt;") != 0) {
				return true;
			} else {
				return false;
			}
		}
		// Letters, digits and these symbols continue a URL; '?', '.', ';' and ',' are decided by
		// getAddress from the character after them.
		return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '\\' || c == '%' || c == '/' || c == '=' || c == '~' || c == '#' || c == ':' || c == '\'' || c == '+' || c == '@';
	}

	/**
	 * Get a bug id by unique id string.
	 * @param uniqueId The unique id string.
	 * @param contextId The requester's context id.
	 * @return The numerical bug id.
	 */
	public static String getIdByUniqueId(String uniqueId, int contextId) {
		// Converts a project-unique id such as a prefix, number and optional suffix into a bug id
		// string, ignoring case. For each project with a matching suffix (when it has one) and
		// prefix, the number is offset by the project id times Project.UNIQUE_ID_MODULUS when the
		// project uses unique ids. That bug is returned if it exists; otherwise the plain number
		// is returned only if that bug's unique id equals the input. No match returns the original
		// string.
		BugManager bm = ContextManager.getBugManager(contextId);
		String orig = uniqueId;
		// Matching is case-insensitive; the original is kept for the no-match result.
		uniqueId = uniqueId.toLowerCase();
		Hashtable projects = bm.getProjectList();
		Enumeration e = projects.elements();
		while (e.hasMoreElements()) {
			Project p = (Project)e.nextElement();
			// Each project starts again from the full lowercase id, undoing the suffix cut of the
			// previous project.
			uniqueId = orig.toLowerCase();
			// A project with a suffix is considered only if the id ends with it; the suffix is
			// then removed.
			if ((p.mSuffix != null) && (uniqueId.endsWith(p.mSuffix.toLowerCase()))) {
				uniqueId = uniqueId.substring(0, uniqueId.length() - p.mSuffix.length());
			} else if (p.mSuffix != null) {
				continue;
			}
			// The prefix must begin the remaining id; projects without a prefix are not matched.
			if ((p.mPrefix != null) && (uniqueId.indexOf(p.mPrefix.toLowerCase()) == 0)) {
				String temp = "";
				try {
					temp = uniqueId.substring(p.mPrefix.length());
				} catch (Exception x) {
				}
				// A prefix with nothing after it cannot name a bug.
				if (temp.length() > 0) {
					try {
						long id = Long.parseLong(temp);
						// Example: project 3 using unique ids turns "42" into 42 + 3 *
						// UNIQUE_ID_MODULUS.
						if (p.mUniqueId) {
							id += p.mId * Project.UNIQUE_ID_MODULUS;
						}
						// The first project whose offset id names a bug wins.
						if (bm.getBugList().get(new Long(id)) != null) {
							// there is a bug with this id
							return id + "";
						} else {
							// The offset is removed again to try the plain number.
							id -= p.mId * Project.UNIQUE_ID_MODULUS;
							BugStruct bs = (BugStruct)bm.getBugList().get(new Long(id));
							// The plain number is accepted only when its bug's unique id equals
							// the lowercase input, so another project's bug with the same number
							// is not returned.
							if ((bs != null) && (Project.getUniqueProjectId(bs).toLowerCase().equals(uniqueId))) {
								return id + "";
							} else {
								continue;
							}
						}
					} catch (Exception x) {
					}
				}
			}
		}
		// Unmatched ids come back unchanged, so callers can tell nothing was converted.
		return orig;
	}

	/**
	 * Determines if the current character of a bug number string is a valid terminator.
	 * @param c The character to check.
	 * @return True if the character is a valid terminator.
	 */
	public static boolean isBugLinkTerminator(char c) {
		// Characters that end a bug reference or may precede one; '.' is absent because dots are
		// decided by look-ahead.
		return c == ' ' || c == ',' || c == '\n' || c == '\r' || c == '(' || c == ')' || c == '!' || c == '?' || c == '[' || c == ']' || c == '{' || c == '}' || c == '"' || c == ':' || c == ';' || c == '+' || c == '<' || c == '>';
	}

	/**
	 * Get a URL address from a String.
	 * @param input The string to parse.
	 * @param start The starting position to begin parsing the string.
	 * @return A hashtable with the following keys:
	 *		address - The URL that was found.
	 * 		end - The ending position in the input String that was the end of the URL.
	 */
	private static Hashtable getAddress(String input, int start) {
		// Scans from start and stops at the first character that cannot continue a URL. '?', ';'
		// and ',' are kept only when followed by a valid URL character, and a run of dots only
		// when followed by one. The returned end is the index just past the URL. Example: in
		// "x.org/a?b=1, next" the address is "x.org/a?b=1", because the comma is followed by a
		// space; a sentence-final dot as in "see x.org." is left out.
		String address = "";
		// i ends as the index of the first character not included.
		int i = start;
		while (true) {
			char c;
			try {
				c = input.charAt(i);
			} catch (Exception e) {
				break;
			}
			// A window of up to six characters, clamped at the end of input, is exactly long
			// enough to recognise "&quot;".
			String next = input.substring(i, (i + 6 > input.length() ? input.length() : i + 6));
			// An ampersand starting &quot; or &gt; ends the URL, so escaped quotes or brackets
			// after a link stay outside it.
			if (isValidURLChar(c, next)) {
				address += c;
			} else if (c == '?') {
				// A question mark at the end of the text ends the URL.
				char test;
				try {
					test = input.charAt(i+1);
				} catch (Exception e) {
					break;
				}
				if (isValidURLChar(test)) {
					address += c;
				} else {
					break;
				}
			} else if (c == '.') {
				// A run of dots is collected; the character after the run decides whether the URL
				// continues.
				String toAdd = ".";
				int j = i;
				boolean terminate = false;
				for (; input.length() > j + 1; j++) {
					char test = input.charAt(j + 1);
					if (test != '.') {
						terminate = ! isValidURLChar(test);
						break;
					}
					toAdd += test;
				}
				// A dot run ending the text or followed by an invalid character stays outside the
				// URL.
				if (terminate) {
					break;
				} else {
					i = j;
					address += toAdd;
				}
			} else if (c == ';') {
				// A semicolon is kept only if a valid URL character follows.
				char test;
				try {
					test = input.charAt(i+1);
				} catch (Exception e) {
					break;
				}
				if (isValidURLChar(test)) {
					address += c;
				} else {
					break;
				}
			} else if (c == ',') {
				// Same rule for commas, so a comma followed by a space ends the URL.
				char test;
				try {
					test = input.charAt(i+1);
				} catch (Exception e) {
					break;
				}
				if (isValidURLChar(test)) {
					address += c;
				} else {
					break;
				}
			} else		break;
			i++;
		}
		// The address and end index are returned together in a table under the keys address and
		// end.
		Hashtable ret = new Hashtable();
		ret.put("address", address);
		ret.put("end", new Integer(i));
		return ret;
	}

	/**
	 * Determines if a field is anonymous, based on the ANONFIELDS record.
	 * If no ANONFIELDS record exists, then all fields are considered anonymous.
	 * @param req The requester's context which has the ANONFIELDS record.
	 * @param fieldNumber The field key number.
	 * @return True if the field should be anonymous.
	 */
	public static boolean anonCheck(Request req, Integer fieldNumber) {
		// Without an ANONFIELDS list every field counts as allowed; with one, only listed field
		// numbers do.
		Vector anonFields = (Vector)req.mCurrent.get("ANONFIELDS");
		// A list that exists but lacks the field hides it.
		if ((anonFields != null) && (! anonFields.contains(fieldNumber))) {
			return false;
		}
		return true;
	}

	/**
	 * Determines if the field is hidden, based on groups and field control.
	 * @param req The requester's context.
	 * @param fieldNumber The field key number.
	 * @param fieldControl Which groups are allowed to access which fields.
	 * @param wf The bug's workflow status.
	 * @return True if the field should be shown.
	 */
	public static boolean isNotHidden(Request req, Integer fieldNumber, Hashtable fieldControl, WorkflowStruct wf) {
		// Anonymous sessions without groups are judged by anonCheck alone. For others, field
		// control values HIDDEN and HIDDENHISTORY hide the field; then disablepm hides field
		// numbers 13 through 18, disableVer hides environment and version, and disableArea hides
		// area; fields passing all of these still go through anonCheck.
		Vector groupNames = (Vector)req.mLongTerm.get("group");
		BugManager bm = ContextManager.getBugManager(req);
		Vector groups = bm.getGroups(groupNames);
		// The group lookup runs before this check, so it also runs for anonymous sessions.
		if (groupNames == null) {
			return anonCheck(req, fieldNumber);
		}
		// The control value is read without the mandatory flag, giving the visibility setting.
		String val = NewBug.controlVal(req, fieldNumber, groups, fieldControl, wf, false);
		// HIDDENHISTORY hides the field here as well, though it stays editable on the form.
		if (AdminFieldControl.HIDDEN.equals(val) || AdminFieldControl.HIDDENHISTORY.equals(val)) {
			return false;
		}
		Properties props = ContextManager.getGlobalProperties(bm.mContextId);
		// The range check is inclusive at both ends.
		if (props.get("disablepm") != null && ((13 <= fieldNumber.intValue()) && (18 >= fieldNumber.intValue()))) {
			return false;
		}
		// disableVer hides both environment and version.
		if (props.get("disableVer") != null &&
				(MainMenu.ENVIRONMENT.equals(fieldNumber) ||
				MainMenu.VERSION.equals(fieldNumber))) {
			return false;
		}
		// disableArea hides only the area field.
		if (props.get("disableArea") != null && MainMenu.AREA.equals(fieldNumber)) {
			return false;
		}
		return anonCheck(req, fieldNumber);
	}

	/**
	 * Add the archive buttons to the template.
	 *
	 * @param req HTTP request object.
	 * @param bs Record being viewed.
	 * @return True if the archive button was added.
	 */
	public static boolean addArchiveButton(Request req, BugStruct bs) {

		// Admins always get the archive buttons; a non-admin gets them only when
		// allowCreatorToArchive is set and they entered the bug. Without the buttons nothing is
		// stored, so the template placeholders stay empty.
		boolean shown = true;

		Properties props = ContextManager.getGlobalProperties(req);

		String login = (String)req.mLongTerm.get("login");

		// The session's ADMIN entry takes precedence over the creator rule.
		if (req.mLongTerm.get("ADMIN") != null) {
			shown = true;
		} else if ((props.get("allowCreatorToArchive") != null) && (bs.mEnteredBy.equals(login))) {
			shown = true;
		} else {
			shown = false;
		}

		// Both top and bottom buttons ask for confirmation through archiveWarning.
		if (shown) {
			req.mCurrent.put("archiveButton", "<input class='btn btn-default' type=\"submit\" name=\"archive\" onclick=\"javascript:return archiveWarning();\" value=\"<SUB sArchive>\">");
			req.mCurrent.put("bottomArchiveButton", "<input class='btn btn-default' type=\"submit\" xstyle=\"margin: 5\" name=\"archive\" onclick=\"javascript:return archiveWarning();\" value=\"<SUB sArchive>\">");
		}

		return shown;
	}

	/**
	 * Add the save and partial clone buttons to the template.
	 *
	 * @param req HTTP request object.
	 */
	public static void addSaveAndCloneButton(Request req) {
		// Adds save-and-partial-clone buttons when partialCloneFields is set; otherwise nothing is
		// stored.
		Properties props = ContextManager.getGlobalProperties(req);
		// The property's value is not read here, only its presence.
		if(props.get("partialCloneFields") != null) {
			String login = (String)req.mLongTerm.get("login");

				req.mCurrent.put("topSaveAndPartialCloneButton", "<input class='btn btn-default' type=\"submit\" xstyle=\"margin: 5\" name=\"saveAndPartialClone\" value=\"<SUB sSaveAndPartialClone>\">");
				req.mCurrent.put("bottomSaveAndPartialCloneButton", "<input class='btn btn-default' type=\"submit\" xstyle=\"margin: 5\" name=\"saveAndPartialClone\" value=\"<SUB sSaveAndPartialClone>\">");

		}
	}

}
