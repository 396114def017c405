/*
 * Builds the bulk-update page after a permission check by loading the current set's bugs into a
 * table and putting HTML fragments into the request's current map for a template to substitute.
 * These fragments are a field checklist, an archive button, a notification-suppression checkbox, a
 * clone limit and, when allowed, cloning options. process calls populateChecklist, which reads the
 * user profile and group names from the long-term map. It adds one table row per field whose
 * control value is null or read-write. Each row's checkbox is named "check" plus the field's
 * MainMenu identifier. Several fragments hold <SUB name> placeholders that other mCurrent entries,
 * such as suppressChecked, calendarDateFormat and the dropdowns filled by
 * ModifyBug.populateDropdowns, supply.
 */
package com.other;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class BulkModifyBug implements Action {

    public void process(Request req) {
        // A user without the ADMIN long-term entry passes only if Group.groupsNormalBulkUpdate
        // accepts their groups. Otherwise the page becomes the error page with the no-permission
        // message, and the method returns before the tab, table or checklist is set.
        if (req.mLongTerm.get("ADMIN") == null &&
                !Group.groupsNormalBulkUpdate(req,
                                              (Vector) req.mLongTerm.get("group"))) {
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }

        MainMenu.setCurrentTab(req, "CURRENT_BULKUPDATE");
        req.mCurrent.put("BULK", "BULK");
        // The set definition picked for the current tab selects which bugs getBugList returns for
        // the table below.
        SetDefinition sd = MainMenu.getSetDefinition(req);

        BugManager bm = ContextManager.getBugManager(req);

        Vector buglist = bm.getBugList(sd, req);
        // A submitted offset is copied into the long-term map as OFFSET, so it outlives this
        // request. This is done before the bug table is generated.
        if (req.mCurrent.get("offset") != null)
            req.mLongTerm.put("OFFSET", req.mCurrent.get("offset"));

        req.mCurrent.put("BUGTABLE",
                         MainMenu.generateBugTable(0, buglist,
                "com.other.BulkModifyBug", req));

        req.mCurrent.put("ARCHIVEBUTTON",
                         "<input type=\"submit\" name=\"ARCHIVE\" value=\"<SUB sArchive>\">");

        String checklist = populateChecklist(req);
        req.mCurrent.put("CHECKLIST", checklist);

        // The limit defaults to 10 and keeps it on any parse failure. For example, a missing
        // maxCloneMultiplier property makes parseInt(null) throw NumberFormatException, and so
        // does text like "abc". A value of "25" gives 25. No range check is applied, so "0" or
        // "-3" pass through as is.
        int maxClones = 10;
        try {
            maxClones = Integer.parseInt( (String)
                                         ContextManager.
                                         getGlobalProperties(req).get(
                    "maxCloneMultiplier"));
        }
        catch (Exception ex) {}
        // Stored as a string because the current map feeds template substitution.
        req.mCurrent.put("maxClones", "" + maxClones);
        // Cloning options appear only when the NO_CLONE entry is absent from the current map and
        // the user's groups may create new issues. The fragment holds checkboxes for cloning the
        // selected bugs, clearing original history (checked by default), recording cloning history
        // and cloning attachments. It also holds a multiplier input that starts at 1.
        if (req.mCurrent.get(ConfigInfo.NO_CLONE)==null &&
            Group.groupsCanCreateNewIssues(req,
                                           (Vector) req.mLongTerm.get("group")))
            req.mCurrent.put("cloneTable",
                             "\n<TD>\n<TABLE border=1 cellspacing=0 cellpadding=10 align=right>\n<TR>\n<TD style='padding:10px;'>\n<!-- names are capital so that select All/None do not interfere --><input type=checkbox name=cloneBugFlag> <SUB sCloneSelectedBugs><BR>"
                             + "- &nbsp;&nbsp;&nbsp;&nbsp;<input type=checkbox name=clearOriginalHistory CHECKED> <SUB sClearOriginalHistory><BR>"
                             +
                             "- &nbsp;&nbsp;&nbsp;&nbsp;<input type=checkbox name=recordCloningHistory> <SUB sRecordCloningHistory><br>"
                             + "- &nbsp;&nbsp;&nbsp;&nbsp;<input type=checkbox name=bulkCloneAttachments> <SUB sCloneAttachments><br>"
                             +
                             "- &nbsp;&nbsp;&nbsp;&nbsp;<input size=2 name=cloneMultiplier value=1> <SUB sCloneMultiplier></TD>");

    }

    /**
     * Returns the checklist rows as one HTML string. It also writes calendarDateFormat,
     * suppressChecked and suppression into the current map, and fills the dropdowns through
     * ModifyBug.populateDropdowns, so the caller's page gets those entries too.
     */
    public static String populateChecklist(Request req) {
        UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
        Vector groupNames = (Vector) req.mLongTerm.get("group");

        BugManager bm = ContextManager.getBugManager(req);
        Vector groups = bm.getGroups(groupNames);

        ConfigInfo ci = ContextManager.getConfigInfo(req);
        // A blank bug built for this context carries the default priority and status. It is passed
        // to populateDropdowns and getCustomRows rather than any real bug.
        BugStruct bs = new BugStruct(ci.mContextId);
        Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);

        Properties server = ContextManager.getGlobalProperties(req);

        String val;

        // The user's date pattern is stored so the calendar popups on the two date rows can use it
        // through <SUB calendarDateFormat>.
        req.mCurrent.put("calendarDateFormat",
                         ModifyBug.getDateFormatInput(up).toPattern());

        String checklist = "";
        Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
        // The default priority comes from the localized sDefaultPriority string. If it is not an
        // integer, the NumberFormatException is swallowed and bs keeps the priority its
        // constructor set.
        String priorityDefault = HttpHandler.subst("<SUB sDefaultPriority>",
                                                   req,
                                                   strings);
        try {
            bs.mPriority = Integer.parseInt(priorityDefault);
        }
        catch (Exception ex1) {}
        // The default status is taken from sDefaultStatus as is, without any check.
        bs.mCurrentStatus = HttpHandler.subst("<SUB sDefaultStatus>", req,
                                              strings);

        //populate dropdowns
        ModifyBug.populateDropdowns(req, groups, bs, fieldControl, null);

        String suppressString = "";
        // The suppression box starts checked unless the server property noBulkDefaultSuppression
        // exists. Any value, even "false", counts, because only its presence is tested.
        if (server.get("noBulkDefaultSuppression") == null)
            suppressString = "CHECKED";
        req.mCurrent.put("suppressChecked", suppressString);
        req.mCurrent.put("suppression",
                         "<input id=\"suppress\" name=\"bulkSuppress\" type=\"checkbox\" <SUB suppressChecked>><SUB sSuppressNotification>&nbsp;&nbsp;&nbsp;&nbsp;");

        // Each field follows the same pattern: ask NewBug.controlVal for the field's control
        // value. Add the row only when no control is configured (null) or the value equals
        // READWRITE, and omit it for any other value. varName is reused for every field and also
        // forms the checkbox name.
        Integer varName = MainMenu.SUBJECT;
        val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
        if (val == null || val.equals(AdminFieldControl.READWRITE)) {
            checklist += "\n<tr>";
            checklist += "<td class=fitlabel><INPUT NAME=\"check" + varName +
                "\" type=checkbox> "
                + "<SUB sColumnSubject>:</td>";
            // Subject, like the other text inputs, starts empty, since bulk edits do not prefill a
            // value.
            checklist += "<td><input class=formInput name=\"mSubject\" value=\"" +
                "\"></td></tr>";
            checklist += "</tr>\n";
        }

        varName = MainMenu.STATUS;
        val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
        if (val == null || val.equals(AdminFieldControl.READWRITE)) {
            checklist += "\n<tr>";
            checklist += "<td class=fitlabel><INPUT NAME=\"check" + varName +
                "\" type=checkbox> "
                + "<SUB sColumnStatus>:</td>";
            // The select's options come from the statusDropdown entry, which populateDropdowns
            // sets earlier from bs and the groups.
            checklist +=
                    "<td><select class=formInput name=\"mNewStatus\"><SUB statusDropdown></select></td>";
            checklist += "</tr>\n";

        }

        varName = MainMenu.ASSIGNEDTO;
        val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
        if (val == null || val.equals(AdminFieldControl.READWRITE)) {
            checklist += "<tr>";
            checklist += "<td class=fitlabel><INPUT NAME=\"check" + varName +
                "\" type=checkbox> "
                + "<SUB sColumnAssignedTo>:</td>";
            // Assignee options come from userDropdown, filled by the same earlier
            // populateDropdowns call.
            checklist +=
                    "<td><select class=formInput name=\"mAssignedTo\"><SUB userDropdown></select></td>";
            checklist += "</tr>";
        }

        varName = MainMenu.DESCRIPTION;
        val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
        if (val == null || val.equals(AdminFieldControl.READWRITE)) {
            checklist += "<tr>\n";
            String imgs = "";
            // The RTF decision reads the global properties of context 0, not of the request's
            // context.
            Properties props = ContextManager.getGlobalProperties(0);
            // The expand/collapse image is added only outside accessible mode. Its onLoad handler
            // initialises the mDescription textarea.
            if (!ContextManager.isAccessible(req))
                imgs +=
                        "<img id=taImg src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" alt=\"<SUB sExpCol>\" title=\"<SUB sExpCol>\" border=0 onLoad=\"initTA('mDescription');\" onclick=\"expColTA(event,'mDescription');\">";
            // The WYSIWYG toggle image is added unless BugTrack.disableAllRtf is true for these
            // properties and this request.
            if (!BugTrack.disableAllRtf(props,req))
                imgs +=
                        "<img src=\"<SUB REVISIONPREFIX>com/other/format.gif\" title=\"<SUB sWYSIWYG>\" alt=\"<SUB sWYSIWYG>\" border=0 onclick=\"toggleEditor('mDescription');\">";
            checklist +=
                    "<td class=fitlabel><table align=right cellpadding=0 cellspacing=0><tr><td>" +
                    imgs +
                    "</td></tr></table><INPUT NAME=\"check" + varName +
                    "\" type=checkbox> "
                    + "<SUB sDescription>:</td>";
            // The textarea body is the tr.mDescription placeholder, so whatever that entry holds
            // at substitution time prefills the description.
            checklist += "<td><textarea class=fullLine id=\"mDescription\" name=\"mDescription\" rows=5 onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" cols=\"60\" wrap=\"soft\"><SUB tr.mDescription></TEXTAREA></td>";
            checklist += "</tr><tr>\n";
        }

        varName = MainMenu.PRIORITY;
        val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
        if (val == null || val.equals(AdminFieldControl.READWRITE)) {
            checklist += "<tr>\n";
            checklist += "<td class=fitlabel><INPUT NAME=\"check" + varName +
                "\" type=checkbox> "
                + "<SUB sColumnPriority>:</td>";
            // Priority options come from priDropdown, whose default selection follows the
            // bs.mPriority value set above.
            checklist +=
                    "<td><select class=formInput name=\"mPriority\"><SUB priDropdown></select></td>";
            checklist += "</tr>";
        }

        varName = MainMenu.PROJECT;
        val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
        if (val == null || val.equals(AdminFieldControl.READWRITE)) {
            checklist += "<tr>\n";
            checklist += "<td class=fitlabel><INPUT NAME=\"check" + varName +
                "\" type=checkbox> "
                + "<SUB sColumnProject>:</td>";
            checklist +=
                    "<td><select class=formInput name=\"mProject\"><SUB projectDropdown></select></td>";
            checklist += "</tr>\n";
        }

        // Disable version here if you do not need it.
        if (server.get("disableVer") == null) {
            // Environment and version rows appear only when the server property disableVer is
            // absent; any value hides both.
            varName = MainMenu.ENVIRONMENT;
            val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
            if (val == null || val.equals(AdminFieldControl.READWRITE)) {
                checklist +=
                        "\n<tr><td class=fitlabel><INPUT NAME=\"check" +
                        varName + "\" type=checkbox> "
                        + "<SUB sColumnEnvironment>:</td>";
                checklist +=
                        "<td><select class=formInput name=\"mEnvironment\"><SUB envDropdown></select></td></tr>";
            }

            varName = MainMenu.VERSION;
            val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
            if (val == null || val.equals(AdminFieldControl.READWRITE)) {
                checklist +=
                        "\n<tr><td class=fitlabel><INPUT NAME=\"check" +
                        varName + "\" type=checkbox> "
                        + "<SUB sColumnVersion>:</td>";
                checklist +=
                        "<td><input class=formInput name=\"mVersion\" value=\"" +
                        "\" size=20></td></tr>";
            }
        }

        // The area row is likewise dropped whenever disableArea exists, whatever its value.
        if (server.get("disableArea") == null) {
            varName = MainMenu.AREA;
            val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
            if (val == null || val.equals(AdminFieldControl.READWRITE)) {
                checklist +=
                        "\n<tr><td class=fitlabel><INPUT NAME=\"check" +
                        varName + "\" type=checkbox> "
                        + "<SUB sColumnArea>:</td>";
                checklist +=
                        "<td><select class=formInput name=\"mArea\"><SUB areaDropdown></select></td></tr>";
            }
        }

        varName = MainMenu.NOTIFYLIST;
        val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
        // The notify-list row is built by NewBug.getNotifyList from the notifyUserList
        // placeholder. The check checkbox sits inside the label argument instead of in its own
        // cell.
        if (val == null || val.equals(AdminFieldControl.READWRITE))
            checklist += "\n" +
                NewBug.getNotifyList(req,
                                     "<SUB notifyUserList>",
                                     "<INPUT NAME=\"check" + varName +"\" type=checkbox> "
                                         + "<SUB sColumnNotifyList>:",
                                     "");

        // Custom field rows are appended after the built-in fields. They use the same default bug
        // and profile, with the flag values shown.
        checklist += UserField.getCustomRows(false, req, bs, false, false,true,false,up,false,null);


        // Six project-management rows depend on the absence of the disablepm property: requested
        // due date, actual completion date, percent complete, estimated hours, actual hours and
        // parent.
        if (server.get("disablepm") == null) {
            varName = MainMenu.REQUESTEDDUEDATE;
            val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
            if (val == null || val.equals(AdminFieldControl.READWRITE)) {
                // The calendar image opens a popup bound to BulkForm.mRequestedDueDate in the
                // user's date pattern. checkDate runs when the input loses focus.
                checklist +=
                        "\n<tr><td class=fitlabel><table align=right cellpadding=0 cellspacing=0><tr><td><img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'BulkForm.mRequestedDueDate','<SUB calendarDateFormat>');\"></td></tr></table><INPUT NAME=\"check" +
                        varName + "\" type=checkbox> "
                        +
                        "<SUB sColumnRequestedDueDate>:&nbsp;&nbsp;&nbsp;&nbsp;</td>";
                checklist +=
                        "<td><input class=formInput name=\"mRequestedDueDate\" size=20 " +
                        " onblur=\"javascript:checkDate(event,this);\"></td></tr>";
            }

            varName = MainMenu.ACTUALCOMPLETIONDATE;
            val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
            if (val == null || val.equals(AdminFieldControl.READWRITE)) {
                // Same calendar and date check as the due date, aimed at
                // BulkForm.mActualCompletionDate.
                checklist +=
                        "\n<tr><td class=fitlabel><table align=right cellpadding=0 cellspacing=0><tr><td><img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'BulkForm.mActualCompletionDate','<SUB calendarDateFormat>');\"></td></tr></table><INPUT NAME=\"check" +
                        varName + "\" type=checkbox> "
                        +
                        "<SUB sColumnActualCompletionDate>:&nbsp;&nbsp;&nbsp;&nbsp;</td>";
                checklist +=
                        "<td><input class=formInput name=\"mActualCompletionDate\" size=20 " +
                        " onblur=\"javascript:checkDate(event,this);\"></td></tr>";
            }

            varName = MainMenu.PERCENTCOMPLETE;
            val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
            if (val == null || val.equals(AdminFieldControl.READWRITE)) {
                checklist +=
                        "\n<tr><td class=fitlabel><INPUT NAME=\"check" +
                        varName + "\" type=checkbox> "
                        + "<SUB sColumnPercentComplete>:</td>";
                checklist +=
                        "<td><input class=formInput name=\"mPercentComplete\" value=\"" +
                        "\" size=20></td></tr>";
            }

            varName = MainMenu.ESTIMATEDHOURS;
            val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
            if (val == null || val.equals(AdminFieldControl.READWRITE)) {
                checklist +=
                        "\n<tr><td class=fitlabel><INPUT NAME=\"check" +
                        varName + "\" type=checkbox> "
                        + "<SUB sColumnEstimatedHours>:</td>";
                checklist +=
                        "<td><input class=formInput name=\"mEstimatedHours\" value=\"" +
                        "\" size=20></td></tr>";
            }

            varName = MainMenu.ACTUALHOURS;
            val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
            if (val == null || val.equals(AdminFieldControl.READWRITE)) {
                checklist +=
                        "\n<tr><td class=fitlabel><INPUT NAME=\"check" +
                        varName + "\" type=checkbox> "
                        + "<SUB sColumnActualHours>:</td>";
                checklist +=
                        "<td><input class=formInput name=\"mActualHours\" value=\"" +
                        "\" size=20></td></tr>";
            }

            varName = MainMenu.PARENT;
            val = NewBug.controlVal(req, varName, groups, fieldControl, null,false);
            if (val == null || val.equals(AdminFieldControl.READWRITE)) {
                checklist +=
                        "\n<tr><td class=fitlabel><INPUT NAME=\"check" +
                        varName + "\" type=checkbox> "
                        + "<SUB sColumnParent>:</td>";
                checklist +=
                        "<td><input class=formInput name=\"mParent\" value=\"" +
                        "\" size=20></td></tr>";
            }
        }

        // The result can be empty when no field qualifies and getCustomRows adds nothing. process
        // stores it as CHECKLIST either way.
        return checklist;
    }
}
