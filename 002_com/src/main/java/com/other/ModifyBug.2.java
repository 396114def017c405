package com.other;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Action that renders a bug's history section as HTML and as plain text, and escapes attribute
 * values for that markup.
 */
public class ModifyBug
    implements
        Action
{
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
        // Returns the HTML. The plain-text copy is stored in req.mCurrent under
        // "bugHistoryTextOnly", together with the latest-entry strings and CHANGED_FIELDS_LIST. A
        // null elementList allows every field, and a null up skips the profile settings and the
        // group permission lookup.
        StringBuffer history = new StringBuffer("");
        StringBuffer historyTextOnly = new StringBuffer("");
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        BugManager bm = ContextManager.getBugManager(req);
        
        //
        // Determine how to display history
        //
        boolean detailReversed = false;
        // The display type comes from the per-request global properties and falls back to
        // "Traceback" when the property is absent.
        String historyType = ContextManager.getGlobalProperties(req).getProperty("defaultNotifyHistoryType");
        if (historyType == null)
            historyType = "Traceback";
            
        // A profile replaces both the direction and the display type, even when the property above
        // was set.
        if (up != null) {
            detailReversed = up.mDetailReversed;
            historyType = up.mHistoryType;
        }

        // props0 holds the global properties of context 0. They are kept apart from the
        // per-request props used for editing and for section lookups.
        Properties props0 = ContextManager.getGlobalProperties(0);
        Properties props = ContextManager.getGlobalProperties(req);
        // Editing needs the property to be present and an empty READONLY attribute. The attribute
        // is expected to be non-null here, because its length is read directly.
        boolean editHistory =
            props.get("allowEditingOfHistoricalEntries") != null && req.getAttribute("READONLY").length() == 0;

        //
        // Allow re-setting via form
        //
        String sHistoryDetails = req.getAttribute("historyDetails");
        // A non-empty form choice wins over both the property and the profile. It is also written
        // back onto the profile object.
        if (sHistoryDetails != null && sHistoryDetails.length() > 0) {
            historyType = sHistoryDetails;
            if (up != null)
                up.mHistoryType = historyType;
        }
        
        // Only the exact string "true" turns newest-first on. Any other non-empty value turns it
        // off, and an empty or missing value leaves the earlier setting in place.
        String sDetailReversed = req.getAttribute("DetailReversed");
        if (sDetailReversed != null && sDetailReversed.length() > 0) {
            if (sDetailReversed.compareTo("true") == 0)
                detailReversed = true;
            else
                detailReversed = false;
        }
        
        // PASSIT forces newest-first whatever the profile or the form says.
        if (ServerConstants.PASSIT)
            detailReversed = true;
        
        //
        // What permission do we have?
        //
        Hashtable permissionHash = ci.getHashtable(ConfigInfo.FIELDCONTROL);
        String secVal = "";

        // The group permission is worked out only when a permission table exists and a user
        // profile is given. Otherwise secVal stays "" unless a workflow control sets it below.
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
                // Ranking is HIDDEN < CLOSED < OPEN, and the best group wins. For example, groups
                // giving HIDDEN and CLOSED yield CLOSED, and any OPEN yields OPEN. A user with no
                // groups keeps HIDDEN.
                for (Enumeration e = groups.elements(); e.hasMoreElements();) {
                    Group g = (Group) e.nextElement();
                    // Keys have the form groupId + "-HISTORY". A group without an entry gives
                    // null, which falls through to the open branch.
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
                // This runs only when a profile was given, so secVal ends as the best level over
                // all groups, not the last group's value.
                secVal = bestCase;
            }
        }

        // A workflow control replaces the group result completely, even when it has no
        // "section-HISTORY" entry and yields null.
        if (wf != null && wf.wfControl != null)
            secVal = (String) wf.wfControl.get("section-HISTORY");

        boolean historyHidden = false;
        // Only HIDDEN suppresses output, and that happens at the very end. The request attributes
        // set during the loop are still written.
        if (AdminWorkflowControl.SECTION_HIDDEN.equals(secVal)) {
            historyHidden = true;
        }

        // CLOSED starts the section collapsed with a right-pointing icon. Any other value,
        // including null or "", shows it open.
        String display = "block";
        String icon = "fa-chevron-circle-down";
        if (AdminWorkflowControl.SECTION_CLOSED.equals(secVal)) {
            display = "none";
            icon = "fa-chevron-circle-right";
        }
        
        String ifIMG = "";

        // HideLinks set to "true" marks output meant for e-mail. It drops the toggle icon, the
        // form controls and the edit image.
        String sHideLinks = req.getAttribute("HideLinks");
        boolean isEmail = false;
        if (sHideLinks != null && sHideLinks.length() != 0 && sHideLinks.compareTo("true") == 0)
            isEmail = true;

        // E-mail output has no toggle icon and cannot run the toggle script, so the section is
        // always shown expanded there.
        if (!isEmail)
            ifIMG = "<td width=20><i id=HISTORY_ICON class=\"fa " + icon + " xfa-lg\" style=\"cursor:pointer;padding:4px;\" "
                + "onclick=\"toggleInnerSection('HISTORY');\"></TD>";
        else
            display = "block";

        // <SUB name> tokens are left in the markup for later substitution, the same mechanism
        // HttpHandler.subst applies further down.
        history.append("<DIV id=HISTORY style=\"display: block;clear:both;\">\n");

        history.append("<A id=\"HISTORY_TOP\"></A>\n<P></P>");

        history
            .append("<TABLE class=\"title menu_bgcolor rounded-corners-top rounded-corners-padding\" cellpadding=0 cellspacing=4>\n");
        // The form posts back to this page and the fragment returns the view to the HISTORY_TOP
        // anchor.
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
            // The page value is escaped because it comes from the request and sits inside a
            // double-quoted attribute.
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

        StringBuffer latestHistoryEntry = new StringBuffer();

        StringBuffer latestHistoryEntryTextOnly = new StringBuffer();

        // This flag is read from the context-0 global properties, not from the per-request ones.
        boolean merck = ContextManager.getGlobalProperties(0).get("merckWordNoHistory") != null;

        //
        //Process history entries
        //
        for (int c = 0; c < bs.mBugHistory.size(); c++) {
            // With more than 100 entries and no showAllEntries value, entry 0 is replaced by a
            // notice and c jumps forward. For example, 250 entries set c to 150 and produce "First
            // 150 entries have been skipped".
            if (c == 0 && bs.mBugHistory.size() > 100 && req.mCurrent.get("showAllEntries") == null) {
                //too many entries!
                c = bs.mBugHistory.size() - 100;

                // In newest-first mode the notice is inserted at the entry offset before any
                // entry. Later inserts push it down, so it ends up below all shown entries.
                String cutTextOnly = "First " + c + " entries have been skipped";
                String cut = cutTextOnly
                    + " [<a href=\"<SUB URLADD>&page=com.other.ViewBug&bugId=" + bs.mId
                    + "&showAllEntries=1\">Show</a>]";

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
                    // The entry buffers are rebuilt for every entry. The latest-entry buffers
                    // therefore only ever hold the entry being processed.
                    sEntry = new StringBuffer();
    
                    sEntryTextOnly = new StringBuffer();
    
                    latestHistoryEntry = new StringBuffer();
                    latestHistoryEntryTextOnly = new StringBuffer();

                    BugEntry be = ((BugEntry) bs.mBugHistory.elementAt(c));
    
                    // Rows alternate their style by index: even entries get history2 and odd
                    // entries get history1.
                    String name = "history1";
                    if (c % 2 == 0)
                        name = "history2";
                    sEntry.append("<table class=" + name + " border=0 cellpadding=0 cellspacing=4>\n");
    
                    //
                    // Header row with date and author, except for quick and normal displays
                    //
                    if (!historyType.startsWith("quick") && !historyType.startsWith("normal")) {
    
                        // Reached by every type not starting with "quick" or "normal", such as
                        // "Traceback" and "detailedTraceback". "quickTraceback" also starts with
                        // "quick", so it gets no header here.
                        sEntry.append("<tr>");
    
                        sEntry.append("<A id=\"HISTORY_" + c + "\"></A>");
    
                        // Entry numbers are shown 1-based, so index 0 appears as [1].
                        sEntryTextOnly.append("----[" + (c + 1) + "]\n");
    
                        if (isNotHidden(req, MainMenu.ENTEREDDATE, fieldControl, wf)
                            && (elementList == null || elementList.contains(MainMenu.ENTEREDDATE))) {
                            sEntry.append("<td class=fitlabel>");
                            if (!isEmail) {
                                if (ContextManager.isAccessible(req))
                                    sEntry
                                        .append("<div class=\"hiddenAccessibleLabel\"><label for=\"historyCheck"
                                            + c + "\">History checkbox</label></div>");
    
                                // The checkbox is rendered hidden. Its id and name carry the entry
                                // index, for example historyCheck3.
                                sEntry.append("<input style=\"display: none;\" type=checkbox id=historyCheck"
                                    + c + " name=historyCheck" + c + " onclick=\"toggleHistoryCheckbox(" + c
                                    + ")\">");
                            }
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
    
                        // The header is followed by the start of a nested table inside a row. The
                        // closing tags are added when LatestHistoryEntry is stored.
                        latestHistoryEntry
                            .append(sEntry.toString()
                                + "<tr class=history2><td class=in colspan=4><table class=\"view rounded-corners rounded-corners-padding\">\n");
    
                        latestHistoryEntryTextOnly.append(sEntryTextOnly.toString());
                    }
    
                    //
                    //If showing all updates, then show them in columns
                    //
                    if (historyType.equals("default")) {
                        // The "default" type lists the selected fields of this entry in columns,
                        // two half-width cells to a row.
                        sEntry.append("<A id=\"HISTORY_" + c + "\"></A>");
    
                        try {
    
                            // Any exception while laying out the columns is reported. The entry
                            // keeps whatever had been appended up to that point.
                            Hashtable h = ci.getHashtable(ConfigInfo.FIELDORDER);
                            int count = 0;
                            StringBuffer sNext = new StringBuffer();
                            StringBuffer sNextTextOnly = new StringBuffer();
    
                            for (Enumeration e = h.keys(); e.hasMoreElements();) {
                                int span = 1;
    
                                String key = (String) e.nextElement();
    
                                Integer iField = null;
                                try {
                                    // Keys that are not numbers, such as section markers, are
                                    // skipped in this layout.
                                    iField = new Integer(key);
                                } catch (Exception eee) {
                                    continue;
                                }
    
                                // Keys below 100 are built-in fields. Keys from 100 up are user
                                // fields whose id is the key minus 100, so key "105" means user
                                // field 5.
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
                                        // The HTML cell shows the stored status, while the
                                        // text-only line shows its translation.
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
    
                                        // The description is escaped first, then passed through
                                        // fixDescription, then line breaks are turned into markup
                                        // for notifications.
                                        String formatted = fixDescription(escapeHTML(be.mDescription, req, false, true));
                                        
                                        formatted = NewBug.separateTextForNotifications(req, formatted);
                                        // Format tags carry the entry index, so entry 4 gives
                                        // "TF_DEFAULT22_H4" and tags stay unique per entry.
                                        String tfFormat = "TF_DEFAULT22_H" + c;
                                        sNext.append("<td class='fitlabel aligntop'><SUB " + tfFormat + ">" + "<SUB sDescription>:</td><td class=in colspan=3>" 
                                            + "<DIV class=in>" 
                                            + formatted);
                                        
                                        sNextTextOnly.append("<SUB sDescription>: " + be.mDescription + "\n");
                                        
                                        if (htmlTest(be.mDescription)) {
                                            String bugInfo = "&dBugId=" + bs.mId + "&dBugEntry=" + be.mWhen.getTime();
                                            addTextFormatLinks(req, 22, tfFormat, bugInfo);
                                        }
    
                                        sNext.append("&nbsp;</DIV></td>\n");
                                        // The description spans three columns. Any half-filled row
                                        // is closed first, and the column count restarts from
                                        // zero.
                                        if (count > 0)
                                            sNext.append("</tr>");
                                        count = 0;
                                    }
                                } else {
                                    // Only user fields flagged mHistory are listed. A missing
                                    // field definition skips the key.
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
                                                // Carry forward: a non-cumulative field with no
                                                // value in this entry shows the value it had in the
                                                // latest earlier entry, or "" if there was none.
                                                obj = latestValues.get(iField);
                                                if (obj == null)
                                                    obj = ""; //curval of a new UF is null
                                            }
                                        }
    
                                        // Values are stored as strings under the Integer key. The
                                        // next entry's fallback reads them from here.
                                        latestValues.put(iField, obj.toString());
    
                                        if (obj != null
                                            && (elementList == null || elementList.contains(new Integer(uf.mId + 100)))) {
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
                                                
                                                // For example, user field 5 in entry 3 gets the tag
                                                // "TF_CUSTOM5_H3".
                                                String tfFormat = "TF_CUSTOM" + uf.mId + "_H" + c;
                                                String labelClass = "fitlabel";
                                                if (uf.mType == 3 || uf.mType == 9
                                                    || uf.mType == 10 || uf.mMultiSelect) {
                                                    labelClass = labelClass + " aligntop";
                                                }
                                                
                                                sNext.append("<td class='" + labelClass + "'><SUB " + tfFormat + ">" 
                                                    + label + ":</td><td class=in colspan=" + span + ">"
                                                    + "<DIV class=in>");
                                                String val = convertUserField(req, up, uf, obj);
                                                sNextTextOnly.append(label + ": " + val + "\n");
    
                                                String links = "";
                                                if (uf.mType == 3) {
                                                    String bugInfo = "&dBugId=" + bs.mId + "&dBugEntry=" + be.mWhen.getTime() + "&dFieldId=" + (100+uf.mId);
    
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
    
                                // count holds the number of half-width cells in the current row. A
                                // full-line field has reset it to 0 and forces a row of its own.
                                if (sNext.length() > 0) {
                                    // A new row starts unless this is the second half cell. The
                                    // sequence half, half gives one row of two cells, while half,
                                    // full, half gives three rows.
                                    if (count < 2)
                                        sEntry.append("<tr class=" + name + ">");
                                    sEntry.append(sNext.toString());
                                    sEntryTextOnly.append(sNextTextOnly.toString());
    
                                    // A row with one half cell stays open for a partner, except
                                    // after the last key, where it is closed.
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
                        // The "normal" type shows two fixed rows: assigned-to with modified-by,
                        // then status with date. Selected user fields and the description follow.
                        sEntry.append("<tr class=" + name + ">");
                        sEntry.append("<A id=\"HISTORY_" + c + "\"></A>");
    
                        if (isNotHidden(req, MainMenu.ASSIGNEDTO, fieldControl, wf)
                            && (elementList == null || elementList.contains(MainMenu.ASSIGNEDTO))) {
                            sEntry.append("<td class=fitlabel><SUB sColumnAssignedTo>:</td><td class=in><DIV class=in>"
                                + UserProfile.getTagString(be.mAssignedTo, bm.mContextId) + "</DIV></td>");
                            // The text-only line shows the raw assigned-to value, while the HTML
                            // uses the tag string.
                            sEntryTextOnly.append("<SUB sColumnAssignedTo>: " + be.mAssignedTo + "\n");
                        }
    
                        if (isNotHidden(req, MainMenu.ENTEREDBY, fieldControl, wf)
                            && (elementList == null || elementList.contains(MainMenu.ENTEREDBY))) {
                            sEntry.append("<td class=fitlabel><SUB sModifiedBy>:</td><td class=in><DIV class=in>"
                                + UserProfile.getTagString(be.mWho, bm.mContextId) + "</DIV></td>");
                            sEntryTextOnly.append("<SUB sModifiedBy>: "
                                + UserProfile.getTagString(be.mWho, bm.mContextId) + "\n");
                        }
    
                        // Ends the first fixed row and opens the second. The second row is closed
                        // even when neither of its cells is shown.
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
    
                        Hashtable fieldList = ci.getHashtable(ConfigInfo.FIELDS);
                        Hashtable fieldStruct = bm.getFieldTable();
    
                        if (fieldStruct != null || fieldList != null) {
                            int count = 0;
                            for (Enumeration e = fieldList.keys(); e.hasMoreElements();) {
                                int span = 1;
    
                                String fname = (String) e.nextElement();
                                UserField uf = (UserField) fieldStruct.get(fname);
    
                                if (uf != null
                                    && uf.mHistory
                                    && isNotHidden(req, new Integer(uf.mId + 100), fieldControl, wf)) {
                                    // Unlike the "default" layout, a missing value here falls back
                                    // to the bug's current value, not to an earlier entry's value.
                                    Object obj = (Object) be.getUserField(bs, uf.mId);
                                    if (obj == null && uf.mHistory) {
                                        if (uf.mCumulative)
                                            obj = "";
                                        else
                                            obj = (Object) bs.getUserField(uf.mId);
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
    
                                            // The same two-per-row rule as in the default layout:
                                            // a row opens for the first half cell or for a
                                            // full-line cell.
                                            if (count < 2)
                                                sEntry.append("<tr class=" + name + ">");
                                            String label = UserField.getNameTranslation(req, uf);
                                            if (uf.mCumulative)
                                                label = label + "<SUB sCumEntry>";
                                            String labelClass = "fitlabel";
                                            if (uf.mType == 3 || uf.mType == 9
                                                || uf.mType == 10 || uf.mMultiSelect) {
                                                labelClass = labelClass + " aligntop";
                                            }
                                            sEntry.append("<td class='" + labelClass + "'>" + label
                                                + ":</td><td class=in colspan=" + span + ">"
                                                + "<DIV class=in>");
    
                                            String val = convertUserField(req, up, uf, obj);
                                            sEntryTextOnly.append(label + ": " + val + "\n");
                                            if (uf.mType == 3) {
                                                val = fixDescription(escapeHTML(val, req, false, true));
                                                // turn new lines into break lines for notifications
                                                val = NewBug.separateTextForNotifications(req, val);
                                            }
                                            sEntry.append(val + "&nbsp;</DIV></td>");
    
                                            // After one half cell, the row stays open for the next
                                            // field unless this was the last key.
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
                        // mWho and mAssignedTo must be non-null here, since new String rejects
                        // null.
                        String who = new String(be.mWho);
                        int index = who.indexOf("@");
                        // Everything from the first '@' on is shortened to "@..". An '@' at index
                        // 0 leaves the value unchanged.
                        if (index > 0)
                            who = who.substring(0, index) + "@..";
                        // Values still longer than 15 characters keep their first 13 characters
                        // plus "..", which gives 15 characters.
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
    
                        String sArrow = "<SUB sTraceAssignedTo>";
                        // E-mail output uses the translated arrow text instead of an image.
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
                            sEntry.append("<td valign=top align=right NOWRAP>"
                                + "<a href=\"<SUB URLADD>&page=com.other.EditHistoryEntry&id=" + bs.mId
                                + "&entry=" + c + "\"><SUB sEdit></a></td>");
                        }
                        sEntry.append("</tr></TABLE>");
                        sEntry.append("</td></tr>\n");
                    }
    
                    // The trace pass runs for every display type, not just tracebacks. It feeds
                    // latestTraceValues, the latest-entry strings and CHANGED_FIELDS_LIST, so
                    // comparisons stay correct across entries.
                    StringBuffer traceString = new StringBuffer();
                    StringBuffer traceStringTextOnly = new StringBuffer();
                    String val = "";
                    Vector latestEntryChangedFields = new Vector(); //last entry!
    
                    try {
                        // Built-in field values are read by reflection through the public field
                        // names listed in MainMenu.mFieldNameTable.
                        Class cls = Class.forName("com.other.BugEntry");
    
                        Hashtable h = ci.getHashtable(ConfigInfo.FIELDORDER);
    
                        // The notes key is added to the shared FIELDORDER table just for this
                        // pass. It is taken out again after the loop.
                        h.put("" + MainMenu.NOTES, ""); //make sure notes get displayed
    
                        // Once a hidden section marker is met, the numeric fields after it are
                        // skipped until the next section marker. Notes are exempt.
                        boolean skipSection = false;
                        for (Enumeration e = h.keys(); e.hasMoreElements();) {
                            String key = (String) e.nextElement();
                            
                            Integer iField = null;
                            try {
    
                                iField = new Integer(key);
                                //Notes are shown even inside hidden sections
                                if (!iField.equals(MainMenu.NOTES) && skipSection)
                                    continue;
                            } catch (Exception eee) {
                                //string - process section
                                if (key.indexOf("SECTION") == 0) {
                                    // Each section marker starts out visible.
                                    // AdminFieldOrder.getSection decides whether it is hidden.
                                    skipSection = false;
    
                                    FieldOrderStruct fos = new FieldOrderStruct();
    
                                    fos.mWf = wf;
                                    fos.mCi = ci;
                                    fos.mFieldControl = fieldControl;
                                    fos.mBs = bs;
                                    fos.mBm = bm;
                                    fos.mSectionHidden = false;
                                    fos.mProps = props;
                                    fos.mNumColumns = bm.mNumColumns;
    
                                    AdminFieldOrder.getSection(req, fos, key, "none");
                                    if (fos.mSectionHidden)
                                        skipSection = true;
                                }
    
                                // Marker keys never produce a row themselves. They only switch
                                // skipSection.
                                continue;
                            }
    
                            //SKIP THESE - ENTERED BY AND ON SHOWN ELSEWHERE
                            if (MainMenu.ENTEREDDATE.equals(iField)
                                || MainMenu.ENTEREDBY.equals(iField))
                                continue;
    
                            boolean textarea = false;
    
                            //
                            //Hardcoded fields
                            //
                            if (iField.intValue() < 100) {
                                if (MainMenu.mFieldNameTable.get(iField) != null) {
                                    // Fields 20, 21 and 22 are escaped in text-area mode.
                                    if (iField.intValue() == 22
                                        || iField.intValue() == 20
                                        || iField.intValue() == 21)
                                        textarea = true;
    
                                    // A name that is not a public field of BugEntry throws. That
                                    // ends the trace pass for this entry through the catch below.
                                    Field fld = cls.getField((String) MainMenu.mFieldNameTable.get(iField));
                                    Object obj = null;
    
                                    obj = fld.get(be);
    
                                    // The notify list is shown with user tags, joined with ", ".
                                    if (obj != null && iField.equals(MainMenu.NOTIFYLIST)) {
                                        //Handle special case for NotifyList
                                        obj = BugStruct.notifyListWithTags(bs.mContextId, obj.toString(), ", ");
                                    }
    
                                    // Date fields go on even when their value is null, so that a
                                    // cleared date can still show up as a change to "".
                                    boolean dateClass = fld.getType().equals(Class.forName("java.util.Date"));
    
                                    //First entry without a value: look the field up on BugStruct
                                    if (obj == null && c == 0 && MainMenu.mFieldTable.get(iField) != null) {
                                        Class bs_cls = Class.forName("com.other.BugStruct");
                                        fld = bs_cls.getField((String) MainMenu.mFieldNameTable.get(iField));
                                    }
    
                                    // Other fields with a null value in this entry are skipped and
                                    // leave their previous trace value untouched.
                                    if (obj != null || dateClass) {
    
                                        if (isNotHidden(req, iField, fieldControl, wf)
                                            && (elementList == null || elementList.contains(iField))) {
                                            if (dateClass) {
                                                if (obj == null)
                                                    val = "";
                                                else
                                                    val = fixHistoryDate((java.util.Date) obj, up);
                                            } else if (MainMenu.PRIORITY.equals(iField)) {
                                                // A priority that does not parse as an integer is
                                                // shown as its raw text.
                                                try {
                                                    Integer i = new Integer(obj.toString());
                                                    val = priorityText(req, i);
                                                } catch (Exception pE) {
                                                    val = obj.toString();
                                                }
                                            } else if (MainMenu.PARENT.equals(iField)) {
                                                // The parent value must be a Long. Any other type
                                                // throws and ends the pass for this entry.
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
    
                                            // A field counts as changed the first time it has a
                                            // non-empty value, or whenever its text differs from
                                            // the last recorded one. For example, null then ""
                                            // shows nothing, while "A" then "B" shows a row.
                                            if ((latest == null && val.length() > 0)
                                                || (latest != null && !latest.equals(val + ""))) {
                                                String sFormatId = "";
                                                // For example, field 5 in entry 2 gets
                                                // "TF_DEFAULT5_H2".
                                                String tfFormat = "TF_DEFAULT" + iField.intValue() + "_H" + c;
                                                if (!MainMenu.DESCRIPTION.equals(iField)
                                                    && !MainMenu.ATTACHMENTS.equals(iField)
                                                    && !MainMenu.NOTES.equals(iField)) {
                                                    sFormatId = "&dBugEntry=" + be.mWhen.getTime() + "&dFieldId=" + iField.intValue();
                                                    // Only "detailedTraceback" shows the old value,
                                                    // greyed, before the arrow. The other trace types
                                                    // show just the new value.
                                                    if (historyType.equals("detailedTraceback")) //detail
                                                    {
                                                        // The font tags are left out in accessible mode.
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
                                                    // An empty description, attachment or note in this
                                                    // entry adds no row. The continue also skips storing
                                                    // its trace value.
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
                                                String formatted = fixDescription(text);
    
                                                // turn new lines into break lines for notifications
                                                formatted = NewBug.separateTextForNotifications(req, formatted);
    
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
    
                                                // Only the last entry's changed fields are
                                                // collected. The final put below therefore reflects
                                                // that entry.
                                                if (c == (bs.mBugHistory.size() - 1))
                                                    latestEntryChangedFields.addElement("" + iField);
    
                                                //Changes to these fields are not kept for comparison
                                                if (MainMenu.DESCRIPTION.equals(iField)
                                                    || MainMenu.ATTACHMENTS.equals(iField)
                                                    || MainMenu.NOTES.equals(iField))
                                                    val = "";
                                            }
                                            // Description, attachments and notes are stored as "".
                                            // A later entry with the same non-empty text therefore
                                            // shows again.
                                            latestTraceValues.put(iField, val);
                                        }
                                    }
                                }
                            }
                            //
                            //Custom fields
                            //
                            else {
                                // Entries without user field values skip all custom fields. Their
                                // last trace values stay as they were.
                                if (be.mUserFields != null) {
                                    Object obj = be.mUserFields.get(new Integer(iField.intValue() - 100));
    
                                    UserField uf = bm.getField(iField.intValue() - 100);
    
                                    if (uf != null
                                        && obj != null
                                        && (isNotHidden(req, new Integer(uf.mId + 100), fieldControl, wf))) {
                                        if (uf.mType == 3)
                                            textarea = true;
    
                                        String latest = (String) latestTraceValues.get(new Integer(uf.mId + 100));
                                        val = convertUserField(req, up, uf, obj);
    
                                        // Type 8 values show as checked only when the stored value
                                        // is "on".
                                        if (uf.mType == 8) {
                                            if (obj.toString().equals("on"))
                                                val = "<SUB sCheckboxChecked>";
                                            else {
                                                //unchecked
                                                if (c == 0) {
                                                    // An unchecked type 8 value in the first entry sets
                                                    // both sides to "". That counts as no change, so no
                                                    // row appears.
                                                    val = "";
                                                    latest = "";
                                                } else
                                                    val = "<SUB sCheckboxUnchecked>";
                                            }
    
                                            // The checkbox text is itself a <SUB> token, so it is
                                            // substituted here before being compared and stored.
                                            val = HttpHandler.subst(val, req, null); //checkbox may contain other things
                                        }
    
                                        String text = ""; //last text
    
                                        String tfFormat = "TF_CUSTOM" + uf.mId + "_H" + c;
                                        String bugInfo = "&dBugId=" + bs.mId + "&dBugEntry=" + be.mWhen.getTime() + "&dFieldId=" + (100+uf.mId);
                                        
                                        // Comment and cumulative fields are never compared. Any
                                        // non-empty value gets a row.
                                        if (!uf.mCommentField && !uf.mCumulative) {
                                            // On a field's first appearance, the value "[]" of a
                                            // type 2 multi-select does not count. Type 12 values
                                            // always get a row.
                                            if ((latest == null && val.length() > 0
                                                    && (!"[]".equals(val) || uf.mType != 2 || !uf.mMultiSelect))
                                                || (latest != null && !latest.equals(val + ""))
                                                || uf.mType == 12) {
                                                if (historyType.equals("detailedTraceback")
                                                    && uf.mType != 12) //detailed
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
    
                                                    if (uf.mType != 9
                                                        && uf.mType != 10)
                                                        text = text + escapeHTML(val, req, false, textarea);
                                                    else
                                                        text = text + val;
    
                                                    if (!ContextManager.isAccessible(req))
                                                        text = text + "</font>";
    
                                                }
    
                                                // Type 11 values never get format links.
                                                if (uf.mType != 11 && bugInfo != null) {
                                                    if (htmlTest(val.toString()))
                                                        addTextFormatLinks(req, uf.mId, tfFormat, bugInfo);
                                                }
    
                                                String labelClass = "fitlabel";
                                                if (uf.mType == 3 || uf.mType == 9
                                                    || uf.mType == 10 
                                                    || uf.mType == 11 || uf.mMultiSelect) {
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
                                            if (val.length() == 0)
                                                continue;
    
                                            if (ContextManager.isAccessible(req))
                                                text = text + escapeHTML(val, req, false, textarea);
                                            else
                                                text = text + "<font color=black>"
                                                    + escapeHTML(val, req, false, textarea) + "</font>";
    
                                            String labelClass = "fitlabel";
                                            if (uf.mType == 3 || uf.mType == 9
                                                || uf.mType == 10 || uf.mMultiSelect) {
                                                labelClass = labelClass + " aligntop";
                                            }
    
                                            traceString.append("<tr><td class='" + labelClass + "'><SUB " + tfFormat + ">" 
                                                + UserField.getNameTranslation(req, uf) 
                                                + ": </td><td class=remainder valign=top>");
                                            String formatted = fixDescription(text);
                                            if (uf.mType != 11) {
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
                                        // The key matches the numeric FIELDORDER key (id + 100).
                                        // The stored text is the rendered one, including the
                                        // checkbox substitution.
                                        latestTraceValues.put(new Integer(uf.mId + 100), val);
                                    }
                                }
                            }
                        } //for each from h
                        // Restores the shared FIELDORDER table so that the notes key does not stay
                        // in the configuration.
                        h.remove("" + MainMenu.NOTES);
                    } //try
                    catch (Exception e) {
                        ExceptionHandler.handleException(e);
                    }
                    // Written for every entry, so the vector from the last processed entry is the
                    // one left in the request.
                    req.mCurrent.put("CHANGED_FIELDS_LIST", latestEntryChangedFields);
    
                    //
                    //Add traceback to history here
                    //
                    if (historyType.indexOf("raceback") >= 0) {
                        // The trace rows are added for every type that contains "raceback":
                        // "Traceback", "quickTraceback" and "detailedTraceback". quickTraceback
                        // puts a line break after its one-line summary only when trace lines
                        // follow.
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
    
                    // Only the last entry fills the latest-entry buffers.
                    if (c == (bs.mBugHistory.size() - 1)) {
                        // For "quick", the latest entry is the whole summary row followed by the
                        // trace rows. For the header types, it is the header followed by the trace
                        // rows.
                        if (historyType.equals("quick")) {
                            latestHistoryEntry.append(sEntry.toString());
                            latestHistoryEntryTextOnly.append(sEntryTextOnly.toString());
                        } else if (historyType.equals("quickTraceback")) {
                            // For quickTraceback, sEntry already contains the trace rows. Swapping
                            // it in stops them from being appended twice.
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
                        // The quick type already has its edit link inside the row, so it is
                        // excluded here to avoid a second link.
                        sEntry
                            .append("<tr><td width=100% colspan=4 style='text-align:right;padding-right: 10px;'>"
                                + "<a href=\"<SUB URLADD>&page=com.other.EditHistoryEntry&id="
                                + bs.mId + "&entry=" + c + "\"><SUB sEdit></a></td></tr>");
                    }
    
                    sEntry.append("</table>\n");
    
                    // A bug with at most one history entry and the context-0 property set gets a
                    // single space for the notification values. LatestHistoryEntry is then not
                    // written at all.
                    if (bs.mBugHistory.size() <= 1 && props0.get("hideNewBugLatestHistoryEntry") != null) {
                        req.mCurrent.put("sNotificationLatestEntry", " ");
                        req.mCurrent.put("sNotificationHeaderTextOnly", " ");
                    } else {
                        // The closing tags match the nested table opened after the header. Each
                        // entry overwrites the previous value, so the last entry's value remains.
                        req.mCurrent.put("LatestHistoryEntry", "\n" + latestHistoryEntry.toString()
                            + "</table></td></tr></table>");
                        req.mCurrent.put("LatestHistoryEntryTextOnly", "\n" + latestHistoryEntryTextOnly.toString());
                    }
    
                    // Inserting at the fixed offset puts entries newest first. Appending keeps
                    // them oldest first.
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
    
        // Closes HISTORY_INNER and then HISTORY.
        history.append("</DIV>\n</DIV>\n");
    
        // A hidden section still goes through the whole build. Only the returned HTML and the text
        // copy are emptied.
        if (historyHidden) {
            history = new StringBuffer();
            historyTextOnly = new StringBuffer();
        }
    
        // The HTML is returned, while the plain-text copy is handed over only through the request.
        req.mCurrent.put("bugHistoryTextOnly", historyTextOnly.toString());
        return history.toString();
    }

    /**
     * Escapes the five characters that are special inside a quoted HTML attribute. For example,
     * a"b<c becomes a&quot;b&lt;c.
     */
    private static String encodeAttributeValue(String s)
    {
        // A null value becomes the text "null", the same as plain string concatenation gives.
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
}
