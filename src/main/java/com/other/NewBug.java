/*
 * Builds the new-issue entry form by filling request-scoped template values (req.mCurrent) with
 * HTML snippets, dropdowns and script fragments. process is the entry point: it checks read-only
 * and permission flags, optionally copies fields from another bug, then resolves a workflow and
 * renders each built-in field. Every field's access level comes from controlVal, which checks
 * workflow overrides first and then the per-group field-control table via getFieldControl. That
 * level picks one of three renderers: an editable input (getTextField, getDropdown, getTextArea),
 * a read-only display (builtinFieldReadOnly), or nothing. getLabel, getIconTable and isLabelAbove
 * are shared by all renderers, and getLabel also accumulates the mandFields and mandFieldLabels
 * lists in mCurrent, so the order of rendering calls is the order of those lists.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds no instance state; process is the only instance method, so other pages can call the static
 * renderers directly, but the static projectColSpan further down is shared by every caller.
 */
public class NewBug implements Action {
    /**
     * Unboxing overload for callers that hold the field number as an Integer, such as the MainMenu
     * field constants; a null fld fails on intValue before any lookup.
     */
    public static String controlVal(Request req, Integer fld, Vector groups, Hashtable fieldControl,
            WorkflowStruct wf, boolean mand) {
        return controlVal(req, fld.intValue(), groups, fieldControl, wf, mand);
    }

    /**
     * Returns the access or mandatory setting for one field: the workflow's own table wins when it
     * has a non-empty entry, otherwise the user's groups decide through getFieldControl. mand
     * picks which kind of setting is read, the mandatory table or the control table, so callers
     * call this twice per field, once for visibility and once for the mandatory flag.
     */
    public static String controlVal(Request req, int fld, Vector groups, Hashtable fieldControl,
            WorkflowStruct wf, boolean mand) {
        String keyName = "";

        if (wf != null) {
            Object obj = null;

            if (mand) {
                // An absent or empty workflow table is skipped entirely, so obj stays null and the
                // group settings decide.
                if (wf.wfMandatory != null && wf.wfMandatory.size() > 0) {
                    // Keys are built from the field number; for example field 7 gives
                    // "mandatory-7" here and "control-7" in the access branch below.
                    keyName = "mandatory-" + fld;
                    obj = wf.wfMandatory.get(keyName);
                }
            } else if (wf.wfControl != null && wf.wfControl.size() > 0) {
                keyName = "control-" + fld;
                obj = wf.wfControl.get(keyName);
            }

            // Only a non-empty workflow value overrides; an empty string falls through to the
            // group lookup exactly like a missing entry.
            if (obj != null && obj.toString().length() > 0) {
                return obj.toString();
            }
        }

        // The field number is passed as text because the group keys in getFieldControl are built
        // by string concatenation.
        return getFieldControl(req, "" + fld, mand, groups, fieldControl);
    }

    /**
     * Under the PASSIT build, field control is evaluated as if the user belonged only to the
     * master group, except on the page whose marker names AdminFieldControl, where the real groups
     * are kept.
     */
    public static Vector passitGroupFix(Request req, Vector groups) {
        Vector groupfix = new Vector();

        // A null req skips the page check and also leads to the master-group substitution.
        if (req != null && AdminFieldControl.class.getName().equals(req.mCurrent.get("pageForPassitGroupFix"))) {
            return groups;
        }

        groupfix.addElement(Group.getMasterGroup());
        return groupfix;
    }

    /**
     * Combines the field-control settings of all the user's groups into one value. It walks the
     * groups, looks up each group's numeric setting for the field, and keeps the smallest number
     * seen. A null result means "not configured", and the renderers in this class treat that like
     * read/write.
     */
    public static String getFieldControl(Request req, String fld, boolean mand, Vector groups,
            Hashtable fieldControl) {
        // The swap happens before the null check, so under PASSIT the Vector returned by
        // passitGroupFix is what gets examined, even if the caller passed null.
        if (ServerConstants.PASSIT) {
            groups = passitGroupFix(req, groups);
        }

        if (groups == null) {
            return null;
        }

        int max = -1;
        boolean acFound = false;
        Enumeration e = groups.elements();

        while (e.hasMoreElements()) {
            Group g = (Group) e.nextElement();
            String keyName = "";

            // A group with the WFSHOWID id ends the scan at once with read/write, whatever more
            // restrictive settings earlier groups had.
            if (g.mGroupId == Group.WFSHOWID) {
                return AdminFieldControl.READWRITE;
            }

            // Key format is "<groupId>-<fld>"; for example group 12 and field "5" give "12-5". The
            // default group uses the fixed "-1-" prefix, giving "-1-5". Mandatory lookups append
            // "Mand", giving "12-5Mand".
            if (g.mGroupId != Group.DEFAULTID) {
                keyName = "" + g.mGroupId + "-" + fld;
            } else {
                keyName = "-1-" + fld;
            }

            if (mand) {
                keyName += "Mand";
            }

            String val = (String) fieldControl.get(keyName);

            // A single unconfigured group makes the whole answer null, regardless of what the
            // other groups hold.
            if (val == null) {
                return null; // a group has not been set up
            }

            // during cloning treat AC as read/write
            if (AdminFieldControl.AC.equals(val) && req != null && req.mCurrent.get("cloneBugSetup") != null) {
                // Only the value used from here on changes; the AC check below then does not fire
                // for this group, because the value is no longer AC.
                val = AdminFieldControl.READWRITE;
            }

            int intVal = -1;

            try {
                // A non-numeric setting leaves intVal at -1.
                intVal = Integer.parseInt(val);
            } catch (Exception ex) {
            }

            // AC is matched against the re-formatted integer, so a stored value that fails to
            // parse, for example because of surrounding spaces, never counts as AC.
            if (AdminFieldControl.AC.equals("" + intVal)) {
                acFound = true;
            }

            // Despite its name, max tracks the minimum. For settings "2", "1" and "3" across three
            // groups it becomes 2, then 1, then stays 1, so "1" is returned.
            if (max != -1) {
                if (intVal < max) // keep the smallest value; parse errors give -1
                {
                    max = intVal;
                }
            } else {
                max = intVal;
            }
        }

        // -1 here means no usable numeric value remained, and callers receive null.
        if (max == -1) {
            return null;
        }

        // When any group held AC and the most restrictive result is HIDDEN or READONLY, AC is
        // returned instead. The new-bug renderers here show AC as editable. All other combinations
        // return the minimum as text.
        if (acFound && (AdminFieldControl.HIDDEN.equals("" + max) || AdminFieldControl.READONLY.equals("" + max))) {
            return AdminFieldControl.AC;
        }

        return "" + max;
    }

    /**
     * Same workflow-then-groups lookup as controlVal, but the field is identified by a string
     * instead of an int, so the workflow keys become "mandatory-" or "control-" followed by that
     * text. A missing or empty workflow value falls back to getFieldControl, and its null result
     * is returned unchanged.
     */
    public static String controlValSpecial(Request req, String fldStr, Vector groups, Hashtable fieldControl,
            WorkflowStruct wf, boolean mand) {
        String keyName = "";
        String val = "";

        Object obj = null;

        if (wf != null) {
            if (mand) {
                if (wf.wfMandatory != null && wf.wfMandatory.size() > 0) {
                    keyName = "mandatory-" + fldStr;
                    obj = wf.wfMandatory.get(keyName);
                }
            } else if (wf.wfControl != null && wf.wfControl.size() > 0) {
                keyName = "control-" + fldStr;
                obj = wf.wfControl.get(keyName);
            }

            if (obj != null) {
                val = obj.toString();
            }
        }

        if ("".equals(val)) {
            val = getFieldControl(req, fldStr, mand, groups, fieldControl);
        }

        return val;
    }

    /**
     * Writes a script fragment under unselectAllSubTabs that calls unSelectSubTab for every tab
     * index from 0 up to and including NUMTABS. For example, NUMTABS "2" yields calls for TAB0,
     * TAB1 and TAB2.
     */
    public static void setUnselectAllSubtabs(Request req) {
        try {
            ConfigInfo ci = ContextManager.getConfigInfo(req);
            Hashtable h_fieldOrder = ci.getHashtable(ConfigInfo.FIELDORDER);

            // Without a NUMTABS entry in the field-order table, nothing is stored.
            if (h_fieldOrder.get("NUMTABS") == null) {
                return;
            }

            int count = Integer.parseInt((String) h_fieldOrder.get("NUMTABS"));
            StringBuffer sb = new StringBuffer();

            for (int c = 0; c <= count; c++) {
                sb.append("  unSelectSubTab('TAB" + c + "');\n");
            }

            req.mCurrent.put("unselectAllSubTabs", sb.toString());
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void process(Request req) {
        String readonly = req.getAttribute("READONLY");

        // A READONLY request attribute of "1" routes straight to the error page before any other
        // value is set.
        if (readonly != null && readonly.equals("1")) {
            req.mCurrent.put("page", "com.other.error");

            String mess = "<SUB sErrorNoPermission>";

            if (ServerConstants.PASSIT) {
                mess += "<br>You can not modify data unless you are looking at current data.   Make sure you are looking at today's data.";
            }

            req.mCurrent.put("errorMessage", mess);
            return;
        }

        // Mobile clients get an extra script block that loads the editor, its plugin and the small
        // editor configuration page.
        if (MainMenu.detectMobile(req)) {
            req.mCurrent
                    .put("sTinyMCEConfig",
                            "<script type=\"text/javascript\" src=\"<SUB REVISIONPREFIX>tiny_mce/tiny_mce.js\"><script language=\"javascript\" type=\"text/javascript\" src=\"<SUB REVISIONPREFIX>tiny_mce/plugins/atd/editor_plugin.js\"></script></script><script type=\"text/javascript\" src=\"<SUB URLADD>&page=com.other.TinyMceConfigSm\"></script>");
        }

        Properties props0 = ContextManager.getGlobalProperties(0);

        // When rich text is disabled, DISABLETINYINIT is set to "//"; otherwise the key stays
        // unset.
        if (BugTrack.disableAllRtf(props0, req)) {
            req.mCurrent.put("DISABLETINYINIT", "//");
        }

        // The form target is set before the permission check, so it is present on both the form
        // and the error branch.
        req.mCurrent.put("targetPage", "com.other.SubmitBug");
        Debug.println(req.mLongTerm.get("login") + ": process New Bug A");
        MainMenu.setCurrentTab(req, "CURRENT_NEWBUG");

        // The form is built only when the session has no long-term READONLY flag and one of its
        // groups may create issues; otherwise the no-permission error page is used.
        if (req.mLongTerm.get("READONLY") == null && Group.groupsCanCreateNewIssues(req, (Vector) req.mLongTerm.get("group"))) {
            ConfigInfo ci = ContextManager.getConfigInfo(req);

            boolean mobile = false;

            if (req.mLongTerm.get("MOBILE") != null) {
                mobile = true;
            }

            // The ajaxFieldHierarchy global property switches on a script variable for the page;
            // it is read from the properties of the current configuration's context.
            if (ContextManager.getGlobalProperties(ci.mContextId).get("ajaxFieldHierarchy") != null) {
                req.mCurrent.put("ajaxFieldHierarchy", "ajaxFieldHierarchy = true;");
            }

            // Copies the chosen fields of another bug into mCurrent before any field below is
            // rendered.
            cloneFieldsFromTrack(req);

            HookupManager.getInstance().callHookup(ModifyBug.class.getName() + ".populateLinksOverride", req, req);
            // Stamps the form with the current time in milliseconds under singleSubmitCheck.
            req.mCurrent.put("singleSubmitCheck", "" + System.currentTimeMillis());
            // The top and bottom suppression boxes both call synchronizeSuppress and share the
            // suppressChecked placeholder, which is filled further down from defaultSuppression or
            // a reload.
            req.mCurrent
                    .put("suppressionCheckbox",
                            "<div class='form-group' style='display:inline;'><div class='checkbox' style='display:inline;'><input id=\"suppress\" name=\"suppress\" type=\"checkbox\" onclick=\"synchronizeSuppress(this)\"<SUB suppressChecked> >&nbsp;&nbsp;<label for=\"suppress\"><SUB sSuppressNotification></label></div></div><span style='padding-right:30px;' class='hidden-xs'>&nbsp;</span>");
            req.mCurrent
                    .put("suppressionBottomCheckbox",
                            "<div class='form-group' style='display:inline;'><div class='checkbox' style='display:inline;'><input id=\"bottomSuppress\" name=\"bottomSuppress\" type=\"checkbox\" onclick=\"synchronizeSuppress(this)\"<SUB suppressChecked> >&nbsp;&nbsp;<label for=\"bottomSuppress\"><SUB sSuppressNotification></label></div></div><span style='padding-right:30px;' class='hidden-xs'>&nbsp;</span>");
            // Both submit buttons run controlSubmits on click, and their caption comes from the
            // sSubmitBug string.
            req.mCurrent
                    .put("topSubmitButton",
                            "<input class='btn btn-default' type=\"submit\" name=\"topSave\" id=\"topSave\" onclick=\"javascript:return controlSubmits(this);\" value=\"<SUB sSubmitBug>\">");
            req.mCurrent
                    .put("bottomSubmitButton",
                            "<input class='btn btn-default' type=\"submit\" name=\"bottomSave\" id=\"bottomSave\" onclick=\"javascript:return controlSubmits(this);\" value=\"<SUB sSubmitBug>\">");

            Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);

            req.mCurrent.put("CACHE", "1");

            Vector groupNames = (Vector) req.mLongTerm.get("group");
            // Session group names are resolved to Group objects once here and reused by every
            // controlVal call in this method; the helpers resolve them again on their own.
            Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
            Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);

            Debug.println(req.mLongTerm.get("login") + ": process New Bug B");

            // Starts from an empty bug of the current context, so fields such as the id and
            // history are those of an unsaved issue.
            BugStruct bs = new BugStruct(ci.mContextId);
            UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
            String defStatus = HttpHandler.subst("<SUB sDefaultStatus>", req, null);

            // Population failures are ignored so that a blank form can still be shown; bs then
            // holds whatever was filled in before the failure.
            try {
                // populate with the request values
                SubmitBug.populateBugStruct(bs, req, defStatus, false, new Vector<>(), new Vector<>());
            } catch (Exception ex) {
            }

            // on a workflow error reload, rebuild the bug from the submitted values
            long wfErrorStaleData = -1;
            // On a workflow-error reload the bug is rebuilt with the submitted status. The last
            // history entry is turned into bug fields and then removed, which assumes
            // populateBugStruct left at least one entry; any failure is swallowed so the form
            // still renders.
            if (req.mCurrent.get("WF_ERROR_RELOAD") != null) {
                try {
                    bs = new BugStruct(ci.mContextId);
                    SubmitBug.populateBugStruct(bs, req, req.getAttribute("mStatus"), false, new Vector<>(), new Vector<>());
                    EditHistoryEntry.getBugRepresentingBugEntry(req, bs, (BugEntry) bs.mBugHistory.lastElement(), bs.mBugHistory.size() - 1);
                    bs.mBugHistory.remove(bs.mBugHistory.size() - 1);
                    ModifyBug.setupBugDetailTable(bs, req);
                } catch (Exception ex) {
                }
            }

            Debug.println(req.mLongTerm.get("login") + ": process New Bug C");

            // Set before matchNewEntryWf, which receives bs and so sees the creator's login.
            bs.mEnteredBy = req.getAttribute("login");

            // wf may be null; every later helper accepts that, and controlVal then falls straight
            // back to group settings.
            WorkflowStruct wf = WorkflowStruct.matchNewEntryWf(req, bs, null, true);

            Debug.println(req.mLongTerm.get("login") + ": process New Bug D");

            // Each dropdown is preselected with the workflow default for its field and limited to
            // the workflow's allowed values; for project the group project set is passed as the
            // starting set.
            req.mCurrent.put("areaDropdown",
                    ci.getDropdown(req, ConfigInfo.AREA, WorkflowStruct.getDefault(req, up, wf, MainMenu.AREA), null, ModifyBug.getFlowSet("mArea", wf, null), true)); // generate
                                                                                                                                                                   // area
                                                                                                                                                                   // dropdown
            req.mCurrent.put("projectDropdown",
                    ci.getDropdown(req, ConfigInfo.PROJECT, WorkflowStruct.getDefault(req, up, wf, MainMenu.PROJECT), null, ModifyBug.getFlowSet("mProject", wf, Group
                            .getProjectSetForGroups(groups)), true)); // generate project
                                                                      // dropdown

            Vector assignedUserSet = Group.getUserSetForGroups(groups, req);
            // The assignable users are those of the user's groups, narrowed further by any
            // workflow flow set for mAssignedTo.
            Vector assignedFlowSet = ModifyBug.getFlowSet(req, "mAssignedTo", wf, assignedUserSet);

            Debug.println("ASSIGNED_DROPDOWN", "New - Assigned To - user set: " + assignedUserSet);
            Debug.println("ASSIGNED_DROPDOWN", "New - Assigned To - flow set: " + assignedFlowSet);

            req.mCurrent.put("userDropdown",
                    ci.getDropdown(req, ConfigInfo.USERS, WorkflowStruct.getDefault(req, up, wf, MainMenu.ASSIGNEDTO), null, assignedFlowSet, true)); // generate
                                                                                                                                                      // Users
                                                                                                                                                      // dropdown
            req.mCurrent.put("envDropdown",
                    ci.getDropdown(req, ConfigInfo.ENV, WorkflowStruct.getDefault(req, up, wf, MainMenu.ENVIRONMENT), null, ModifyBug.getFlowSet("mEnvironment", wf, null), true)); // generate
                                                                                                                                                                                        // environment
                                                                                                                                                                                        // dropdown
            String sPri = controlVal(req, MainMenu.PRIORITY, groups, fieldControl, wf, true);
            // A field counts as mandatory when its setting is anything but "0"; a null setting (an
            // unconfigured group) counts as optional.
            boolean priMand = sPri != null && !sPri.equals("0");
            DropdownHashtable dh = (DropdownHashtable) ci.getHashtable(ConfigInfo.PRIORITY);
            String priorityDefault = HttpHandler.subst("<SUB sDefaultPriority>", req, strings);

            // if there is a wf default, use it
            if (priMand) {
                // A mandatory priority gets no preselected value, so the dropdown starts on its
                // select-mandatory prompt; otherwise a non-empty workflow default replaces the
                // sDefaultPriority string.
                priorityDefault = "";
            } else {
                String wfPriDefault = WorkflowStruct.getDefault(req, up, wf, MainMenu.PRIORITY);

                if (wfPriDefault.length() > 0) {
                    priorityDefault = wfPriDefault;
                }
            }

            req.mCurrent.put("priDropdown", ci.getDropdown(req, ConfigInfo.PRIORITY, priorityDefault, null, ModifyBug.getFlowSet("mPriority", wf, null), true));

            // Reaching the license bug limit sets the error page and message but does not return,
            // so the rest of the form is still built.
            if (License.getInstance().bugLimitHit(ContextManager.getBugManager(req).mContextId)) {
                req.mCurrent.put("errorMessage", "<SUB fDemoMessage>");
                req.mCurrent.put("page", "com.other.error");
            }

            Debug.println(req.mLongTerm.get("login") + ": process New Bug E");

            Properties props = ContextManager.getGlobalProperties(req);
            // Custom field rows are rendered for this new bug with the matched workflow; the
            // boolean flags are passed through to getCustomRows.
            req.mCurrent.put("customFields",
                    UserField.getCustomRows(true, req, bs, false, false, false, true, up, false, wf));
            req.mCurrent.put("calendarDateFormat", ModifyBug.getDateFormatInput(up).toPattern());
            // Script variables for the field hierarchy are derived from the groups, the partly
            // filled bug and the workflow.
            req.mCurrent.put("jsInitVar", FieldHierarchyTable.getJsVars(req, groups, bs, wf));

            Debug.println(req.mLongTerm.get("login") + ": process New Bug F");

            String subjVal = controlVal(req, MainMenu.SUBJECT, groups, fieldControl, wf, false);
            String subjM = controlVal(req, MainMenu.SUBJECT, groups, fieldControl, wf, true);
            boolean subjMand = subjM != null && !subjM.equals("0");
            String defSub = WorkflowStruct.getDefault(req, up, wf, MainMenu.SUBJECT);
            // The subject normally spans the extra columns; the smallSubjectField property shrinks
            // it to a single column.
            int cols = BugManager.getExtraSpan(req);

            if (props.get("smallSubjectField") != null) {
                cols = 1;
            }

            // A null setting, READWRITE, AC or HIDDENHISTORY gives an editable subject prefilled
            // with the workflow default; READONLY shows that default as text; any other value
            // stores no builtin2 entry at all.
            if (subjVal == null || subjVal.equals(AdminFieldControl.READWRITE) || subjVal.equals(AdminFieldControl.AC)
                    || subjVal.equals(AdminFieldControl.HIDDENHISTORY)) {
                String fieldName = "mSubject";
                req.mCurrent.put("builtin2", getLabel(req, fieldName, "sColumnSubject", false, subjMand, false, null)
                        + getTextField(req, fieldName, cols, 80, "fullLine", false, defSub));
            } else if (subjVal.equals(AdminFieldControl.READONLY)) {
                String fieldName = "mSubject";
                req.mCurrent.put("builtin2", getLabel(req, fieldName, "sColumnSubject", true, subjMand, false, null)
                        + getTextFieldReadOnly(req, defSub, cols));
            }

            Debug.println(req.mLongTerm.get("login") + ": process New Bug G");

            String statusVal = controlVal(req, MainMenu.STATUS, groups, fieldControl, wf, false);
            String statusM = controlVal(req, MainMenu.STATUS, groups, fieldControl, wf, true);
            boolean statusMand = statusM != null && !statusM.equals("0");

            // A status setting of "2" leaves the status cell unset here; any other value,
            // including null, renders it.
            if (!"2".equals(statusVal)) {
                // A non-empty workflow default status replaces the sDefaultStatus string computed
                // at the top.
                String defaultStatusString = WorkflowStruct.getDefault(req, up, wf, MainMenu.STATUS);

                if (defaultStatusString.length() > 0) {
                    defStatus = defaultStatusString;
                }

                // Status is only offered as a dropdown under the PASSIT build or with
                // allowEditingOfNewBugStatus; otherwise it is shown as fixed text below.
                if (ServerConstants.PASSIT || props.getProperty("allowEditingOfNewBugStatus") != null) {
                    // A mandatory status that the user can edit starts blank so a choice must be
                    // made.
                    if (statusMand && !AdminFieldControl.READONLY.equals(statusVal)) {
                        defStatus = "";
                    }

                    Vector flowSet = ModifyBug.getFlowSet("mStatus", wf, null);

                    // If the workflow restricts statuses and the default is not among them, the
                    // first allowed status is used; for example, a flow set [Open, Review] with
                    // default New picks Open.
                    if (flowSet != null && !flowSet.isEmpty() && !flowSet.contains(defStatus)) {
                        defStatus = (String) flowSet.elementAt(0);
                    }

                    // The chosen status is stored under modifiedDefaultStatus, and the key name
                    // rather than the value is passed to builtinDropdown, so a read-only rendering
                    // shows <SUB modifiedDefaultStatus>.
                    req.mCurrent.put("modifiedDefaultStatus", defStatus);
                    defaultStatusString = "modifiedDefaultStatus";

                    req.mCurrent.put("statusDropdown", ci.getDropdown(req, "status", defStatus, null, flowSet, true));
                    builtinDropdown(bs, true, req, MainMenu.STATUS, "sColumnStatus", "mStatus", "statusDropdown", defaultStatusString, fieldControl, wf);
                } else {
                    String td = "";

                    // Without editing, status is fixed to defStatus: a hidden mStatus input
                    // submits it and a DIV shows it. The label-above layout puts both in one cell
                    // spanning two columns.
                    if (!isLabelAbove(req, null)) {
                        req.mCurrent.put("builtin" + MainMenu.STATUS,
                                "<td class=fitlabel ><SUB sColumnStatus>:</td><td valign=top class=in><input type=hidden name=mStatus value=\""
                                        + defStatus + "\">" + "<DIV class=in>" + defStatus + "</DIV></td>");
                    } else {
                        req.mCurrent.put("builtin" + MainMenu.STATUS,
                                "<td class=fitlabel colspan=2><div style='padding:4px;'><SUB sColumnStatus>:</div><input type=hidden name=mStatus value=\""
                                        + defStatus + "\">" + "<DIV class=in>" + defStatus + "</DIV></td>");
                    }
                }
            }

            // These dropdowns are passed a null value, so a read-only or AC setting makes
            // builtinDropdown work out the shown value itself from user sets, defaults and flow
            // sets.
            builtinDropdown(bs, true, req, MainMenu.ASSIGNEDTO, "sColumnAssignedTo", "mAssignedTo", "userDropdown", null, fieldControl, wf);
            builtinDropdown(bs, true, req, MainMenu.PROJECT, "sColumnProject", "mProject", "projectDropdown", null, fieldControl, wf);
            builtinDropdown(bs, true, req, MainMenu.PRIORITY, "sColumnPriority", "mPriority", "priDropdown", null, fieldControl, wf);
            builtinDropdown(bs, true, req, MainMenu.ENVIRONMENT, "sColumnEnvironment", "mEnvironment", "envDropdown", null, fieldControl,
                    wf);
            builtinDropdown(bs, true, req, MainMenu.AREA, "sColumnArea", "mArea", "areaDropdown", null, fieldControl, wf);

            // Description follows the subject rules, except that the read-only branch matches the
            // literal "1" and shows an empty box instead of a default.
            String descVal = controlVal(req, MainMenu.DESCRIPTION, groups, fieldControl, wf, false);
            String descM = controlVal(req, MainMenu.DESCRIPTION, groups, fieldControl, wf, true);
            boolean descMand = descM != null && !descM.equals("0");
            String fieldName = "mDescription";

            if (descVal == null || descVal.equals(AdminFieldControl.READWRITE) || descVal.equals(AdminFieldControl.AC)
                    || descVal.equals(AdminFieldControl.HIDDENHISTORY)) {
                // The editable description is prefilled with the workflow default and passes
                // through getTextArea, which may split very long lines.
                String defDesc = WorkflowStruct.getDefault(req, up, wf, MainMenu.DESCRIPTION);
                req.mCurrent.put("builtin" + MainMenu.DESCRIPTION, getLabel(req, fieldName, "sDescription", false, descMand, false, null)
                        + getTextArea(req, fieldName, defDesc));
            } else if (descVal.equals("1")) {
                req.mCurrent.put("builtin" + MainMenu.DESCRIPTION, getLabel(req, fieldName, "sDescription", true, descMand, false, null)
                        + getTextAreaReadOnly(req, ""));
            }

            Debug.println(req.mLongTerm.get("login") + ": process New Bug H");

            // Each value is the workflow default for the field. The two date fields pass dateType
            // true, which adds the calendar icon in getLabel and the checkDate handler in
            // getTextField.
            builtinTextField(bs, true, req, MainMenu.VERSION, "sColumnVersion", "mVersion", WorkflowStruct.getDefault(req, up, wf, MainMenu.VERSION), 1,
                    20, false, fieldControl, wf);
            builtinTextField(bs, true, req, MainMenu.REQUESTEDDUEDATE, "sColumnRequestedDueDate", "mRequestedDueDate", WorkflowStruct.getDefault(req,
                    up, wf, MainMenu.REQUESTEDDUEDATE), 1, 20, true, fieldControl, wf);
            builtinTextField(bs, true, req, MainMenu.ESTIMATEDHOURS, "sColumnEstimatedHours", "mEstimatedHours", WorkflowStruct.getDefault(req, up,
                    wf, MainMenu.ESTIMATEDHOURS), 1, 20, false, fieldControl, wf);
            builtinTextField(bs, true, req, MainMenu.ACTUALCOMPLETIONDATE, "sColumnActualCompletionDate", "mActualCompletionDate", WorkflowStruct
                    .getDefault(req, up, wf, MainMenu.ACTUALCOMPLETIONDATE), 1, 20, true, fieldControl, wf);
            builtinTextField(bs, true, req, MainMenu.ACTUALHOURS, "sColumnActualHours", "mActualHours", WorkflowStruct.getDefault(req, up, wf,
                    MainMenu.ACTUALHOURS), 1, 20, false, fieldControl, wf);
            builtinTextField(bs, true, req, MainMenu.PERCENTCOMPLETE, "sColumnPercentComplete", "mPercentComplete", WorkflowStruct.getDefault(req, up,
                    wf, MainMenu.PERCENTCOMPLETE), 1, 20, false, fieldControl, wf);

            // Without a workflow default, the placeholder "bs.mParent" is used, and getTextField
            // turns it into value="<SUB bs.mParent>".
            String parentDefault = WorkflowStruct.getDefault(req, up, wf, MainMenu.PARENT);

            if (parentDefault == null || parentDefault.length() == 0) {
                parentDefault = "bs.mParent";
            }

            int parentSpan = 1;

            // The parent picker needs the full row, so enableParentPicker widens the field to the
            // extra span.
            if (props.get("enableParentPicker") != null) {
                parentSpan = BugManager.getExtraSpan(req);
            }

            builtinTextField(bs, true, req, MainMenu.PARENT, "sColumnParent", "mParent", parentDefault, parentSpan, 20, false, fieldControl,
                    wf);

            String notifyVal = controlVal(req, MainMenu.NOTIFYLIST, groups, fieldControl, wf, false);
            String notifyM = controlVal(req, MainMenu.NOTIFYLIST, groups, fieldControl, wf, true);
            boolean notifyMand = notifyM != null && !notifyM.equals("0");

            if (notifyVal == null || notifyVal.equals(AdminFieldControl.READWRITE) || notifyVal.equals(AdminFieldControl.AC)
                    || notifyVal.equals(AdminFieldControl.HIDDENHISTORY)) {
                String defNotify = WorkflowStruct.getDefault(req, up, wf, MainMenu.NOTIFYLIST);

                // With addCreatorToNL, the creator's login is appended after a comma; for example,
                // default "team" becomes "team,<login>". With showUserTagsFirst, the inverted user
                // tag is appended instead of the plain login.
                if (props.getProperty("addCreatorToNL") != null && up != null && up.mLoginId != null) {
                    String acNotify = up.mLoginId;

                    if (props.getProperty("showUserTagsFirst") != null) {
                        acNotify = ci.getInvertedUserTag(acNotify);
                    }

                    if (defNotify.length() > 0) {
                        defNotify += ",";
                    }

                    defNotify += acNotify;
                }

                // An empty suffix is passed, so the generated element names are the plain
                // mNotifyList, notifySelect, notifySearch and so on.
                req.mCurrent.put("builtin" + MainMenu.NOTIFYLIST, getNotifyList(req, defNotify, "<SUB sColumnNotifyList>:", ""));
            } else if (notifyVal.equals(AdminFieldControl.READONLY)) {
                fieldName = "mNotifyList";
                req.mCurrent.put("builtin" + MainMenu.NOTIFYLIST, getLabel(req, fieldName, "sColumnNotifyList", true, notifyMand, false, null)
                        + getTextFieldReadOnly(req, "", BugManager.getExtraSpan(req)));
            }

            String suppressString = "";

            // defaultSuppression makes the suppression checkboxes start checked on a fresh form.
            if (props.get("defaultSuppression") != null) {
                suppressString = "CHECKED";
            }

            req.mCurrent.put("suppressChecked", suppressString);

            Debug.println(req.mLongTerm.get("login") + ": process New Bug I");

            // keep suppression checked when reloading after a workflow error
            if (req.mCurrent.get("WF_ERROR_RELOAD") != null
                    && (req.mCurrent.get("suppress") != null || req.mCurrent.get("bottomSuppress") != null)) {
                // On a reload after a workflow error, a checked top or bottom box from the
                // submitted form keeps the boxes checked even when defaultSuppression is off.
                req.mCurrent.put("suppressChecked", "CHECKED");
            }

            // The number of attachment input prompts comes from ModifyBug using the global
            // properties.
            int prompts = ModifyBug.getAttachmentPrompts(req, props);

            String attachVal = controlVal(req, MainMenu.ATTACHMENTS, groups, fieldControl, wf, false);

            if (attachVal == null || attachVal.equals(AdminFieldControl.READWRITE) || attachVal.equals(AdminFieldControl.AC)
                    || attachVal.equals(AdminFieldControl.HIDDENHISTORY)) {
                String currentAttachments = ModifyBug.getAttachTable(req, "" + bs.mId, ci.mContextId, true, up);

                // Mobile clients get the simpler attachment inputs. Desktop inputs also receive
                // the bug manager and the unsaved bug's id.
                if (mobile) {
                    // The existing-attachments table sits in its own full-width row with colspan 1
                    // plus the extra span; for example, an extra span of 3 gives colspan 4.
                    req.mCurrent.put("builtin" + MainMenu.ATTACHMENTS,
                            "<tr><td colspan=" + (1 + BugManager.getExtraSpan(req)) + ">" + currentAttachments
                                    + "</td></tr>"
                                    + ModifyBug.getAttachmentInputsMobile(prompts, req));
                } else {
                    req.mCurrent.put("builtin" + MainMenu.ATTACHMENTS,
                            "<tr><td colspan=" + (1 + BugManager.getExtraSpan(req)) + ">" + currentAttachments
                                    + "</td></tr>"
                                    + ModifyBug.getAttachmentInputs(ContextManager.getBugManager(req), bs.mId, prompts, req));
                }
            } else if (attachVal.equals("1")) {
                // A read-only attachment setting ("1") shows only the label and an empty display
                // cell, with no inputs.
                req.mCurrent.put("builtin" + MainMenu.ATTACHMENTS, getLabel(req, "", "sAddAttachment", false, false, false, null)
                        + getTextFieldReadOnly(req, "", BugManager.getExtraSpan(req)));
            }

            Debug.println(req.mLongTerm.get("login") + ": process New Bug J");

            // generate field order
            req.mCurrent.put("FIELDORDER", AdminFieldOrder.getFieldOrder(req, bs, "NEWBUG", wf));

            // Runs after the field order is stored, using the NUMTABS entry of the field-order
            // configuration.
            setUnselectAllSubtabs(req);

            Debug.println(req.mLongTerm.get("login") + ": process New Bug K");

            // showNewBugPlaceholders adds read-only cells for values that only exist after saving;
            // each is still hidden when its field-control setting is HIDDEN.
            if (props.get("showNewBugPlaceholders") != null) {
                builtinFieldReadOnly(bs, req, MainMenu.ID, "sColumnBugId", "bs.mUniqueProjectId", fieldControl, wf);
                builtinFieldReadOnly(bs, req, MainMenu.ELAPSEDTIME, "sColumnElapsedTime", "bs.mElapsedTime", "", fieldControl, wf);
                builtinFieldReadOnly(bs, req, MainMenu.RANK, "sColumnRank", "bs.mRankCache", "", 1, fieldControl, wf);
                builtinFieldReadOnly(bs, req, MainMenu.ENTEREDBY, "sColumnEnteredBy", "bs.mEnteredBy", fieldControl, wf);
                builtinFieldReadOnly(bs, req, MainMenu.ENTEREDDATE, "sColumnDateEntered", "bs.mDateEntered", fieldControl, wf);
                builtinFieldReadOnly(bs, req, MainMenu.LASTMODIFIEDBY, "sColumnLastModifiedBy", "bs.mLastModifiedBy", fieldControl, wf);
                builtinFieldReadOnly(bs, req, MainMenu.DATELASTMODIFIED, "sColumnDateLastModified", "bs.mDateLastModified", fieldControl, wf);
            }

            // Adds the save-and-clone button values for the form.
            ModifyBug.addSaveAndCloneButton(req);
        } else {
            // Reached when the session is read-only or no group may create issues.
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
        }
    }

    /**
     * Copies selected field values of an existing bug, possibly from another context, into
     * mCurrent. Each request key "mapField<n>" with a numeric value names source field n. The
     * value is stored under "bs.<name>" for numbers below 100, or under "field<n-100>" for 100 and
     * up. Does nothing unless fieldsFromId is present.
     */
    public static void cloneFieldsFromTrack(Request req) {
        if (req.mCurrent.get("fieldsFromId") != null) {
            long id = -1;

            try {
                // A non-numeric fieldsFromId is reported and ends cloning with nothing copied.
                id = Long.parseLong((String) req.mCurrent.get("fieldsFromId"));
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
                return;
            }

            // The source context defaults to the current one; fieldsFromTrack can choose another,
            // and a bad value is reported while the current context is kept.
            int context = ContextManager.getContextId(req);

            if (req.mCurrent.get("fieldsFromTrack") != null) {
                try {
                    context = Integer.parseInt((String) req.mCurrent.get("fieldsFromTrack"));
                } catch (Exception ex) {
                    // keep the current context
                    ExceptionHandler.handleException(ex);
                }
            }

            BugStruct otherBs = null;
            try {
                BugManager otherBm = ContextManager.getBugManager(context);
                // A failure loading the source bug is reported and nothing is copied.
                otherBs = otherBm.getFullBug(id);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
                return;
            }

            // For a partial clone, the partialCloneFields property lists field numbers separated
            // by commas. Each becomes a mapField entry mapping the number to itself, alongside any
            // mapField entries already in the request.
            if (req.mCurrent.get("partialClone") != null) {
                Properties props = ContextManager.getGlobalProperties(req);
                Vector v = Util.string2Vector((String) props.get("partialCloneFields"), ",");

                for (int i = 0; i < v.size(); i++) {
                    String val = (String) v.elementAt(i);
                    req.mCurrent.put("mapField" + val, val);
                }

                String errorMessage = "Trying to create clone of " + id;

                if (otherBs != null) {
                    // The message builds on any errorMessage already present, so a null one
                    // appears as the text "null" in the paragraph.
                    errorMessage = "<p>" + req.mCurrent.get("errorMessage") + "<br>" + "Now Creating partial clone of <SUB sBug> "
                            + otherBs.mUniqueProjectId + "</p>";
                }

                req.mCurrent.put("errorMessage", errorMessage);
            }

            // Matches are gathered in toAdd and written after the loop, so mCurrent is not
            // modified while its keys are being enumerated.
            Hashtable toAdd = new Hashtable();
            Enumeration e = req.mCurrent.keys();

            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();

                if (key.startsWith("mapField")) {
                    try {
                        // The key suffix gives the source field number, and the entry's value must
                        // also parse as an integer; otherwise the exception is reported and this
                        // key is skipped.
                        int field = Integer.parseInt(key.substring("mapField".length()));
                        Integer.parseInt((String) req.mCurrent.get(key));

                        // Numbers of 100 and up map to "field" plus the number minus 100; for
                        // example, 103 gives "field3". Below 100 the name comes from
                        // MainMenu.mFieldNameTable with a "bs." prefix.
                        String popKey = "field" + (field - 100);

                        if (field < 100) {
                            popKey = "bs." + MainMenu.mFieldNameTable.get(new Integer(field));
                        }

                        // The value is read from the source bug. If otherBs is null, this throws
                        // for each key and is reported, so nothing is copied.
                        toAdd.put(popKey, otherBs.getColumnValue(req, field));
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                }
            }
            req.mCurrent.putAll(toAdd);
        }
    }

    /**
     * Same as the five-argument form with events false, so the full label layout is used.
     */
    public static String getNotifyList(Request req, String def, String label, String specific) {
        return getNotifyList(req, def, label, specific, false);
    }

    /**
     * Renders the notify-list row and returns it as a string. The options list is built from
     * free-text entries, the groups' users shown by inverted tags, and visible groups, ordered by
     * showUsersInNL. The row is then wrapped in one of three layouts: accessible, mobile or full
     * picker widget. specific is appended to every element id and script argument, so several
     * notify lists can share one page.
     */
    public static String getNotifyList(Request req, String def, String label, String specific, boolean events) {
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        Vector groupNames = (Vector) req.mLongTerm.get("group");
        BugManager bm = ContextManager.getBugManager(req);
        Vector groups = bm.getGroups(groupNames);
        String allNotifyOptions = "";

        Hashtable hNL = ci.getHashtable(ConfigInfo.NOTIFY_LIST);
        // notifyListText is a comma list of extra entries, each emitted as an option whose value
        // and label are the same token.
        String notifyListText = (String) hNL.get("notifyListText");

        if (notifyListText != null) {
            StringTokenizer st = new StringTokenizer(notifyListText, ",");

            while (st.hasMoreTokens()) {
                String next = st.nextToken();
                allNotifyOptions += "<option value=\"" + next + "\">" + next + "</option>";
            }
        }

        // User options are limited to the users of the caller's groups; getInvertedTagDropdown may
        // add entries to that set while it renders.
        String userOptions = getInvertedTagDropdown(Group.getUserSetForGroups(groups, req), ci.mContextId);
        Vector visibleGroupNames = Group.getVisibleGroupNames(req);
        String groupOptions = ci.getDropdown(req, ConfigInfo.GROUPS, "", null, visibleGroupNames, true);
        // javascript array of the visible group names
        StringBuffer notifyGroupArray = new StringBuffer("notifyGroupArray" + specific + "=[");

        // Visible group names become a script array; for example, groups A and B with suffix "2"
        // give notifyGroupArray2=['A','B']; with names escaped for JavaScript.
        for (int i = 0; i < visibleGroupNames.size(); i++) {
            if (i > 0) {
                notifyGroupArray.append(",");
            }

            notifyGroupArray.append("'");
            notifyGroupArray.append(ModifyBug.escapeForJavascript((String) visibleGroupNames.elementAt(i)));
            notifyGroupArray.append("'");
        }

        notifyGroupArray.append("];");

        String showUsersInNL = (String) hNL.get("showUsersInNL");

        // A missing setting or usersAtTopNL puts groups, then users, before the free-text entries.
        // usersAtBottomNL puts them after. Any other value leaves only the free-text entries.
        if (showUsersInNL == null || "usersAtTopNL".equals(showUsersInNL)) {
            allNotifyOptions = groupOptions + userOptions + allNotifyOptions;
        } else if ("usersAtBottomNL".equals(showUsersInNL)) {
            allNotifyOptions += groupOptions + userOptions;
        }

        // An unset showUserTagsFirst property becomes the text "null" in the script, because of
        // string concatenation.
        String showUsersFirst = "tagsFirst = \"" + ContextManager.getGlobalProperties(req).get("showUserTagsFirst") +
                "\";\n" +
                "if (document.createElement) {  // unit test cases fail without this \n" +
                "  updateMenu('" + specific + "',document.getElementById('notifySelect" + specific + "'),helperArray,document.getElementById('notifySearch"
                + specific + "'),document.getElementById('notifySelectEmpty" + specific + "'));\n" +
                "} \n";

        String ret = "<tr>";

        // A null label produces no label cell at all; events selects a simpler two-cell label used
        // without icons.
        if (label != null) {
            if (!events) {
                String labelWithIcons = "<label for=\"mNotifyList" + specific + "\">" + label + "</label>";

                // Outside accessible mode the label gains the expand/collapse icon that calls
                // expColNotify for this suffix.
                if (!ContextManager.isAccessible(req)) {
                    labelWithIcons = getLabelWithIcons(
                            req,
                            "mNotifyList" + specific,
                            "<img style='vertical-align:top;' src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" title=\"<SUB sExpCol>\" border=0 onclick=\"expColNotify(true,'"
                                    + specific + "');\">", label);
                }

                String iconTableInline = "";

                // The label-above layout opens a wide cell and a bold div for the label.
                if (isLabelAbove(req, null)) {
                    ret += " <td class=fitlabel colspan=20>";
                    ret += "<div style=\"font-weight: bold; text-align:left; padding: 4px; width:100%;\">";
                } else {
                    ret += " <td class='fitlabel aligntop' colspan=1>";
                }

                ret += labelWithIcons;

                if (!isLabelAbove(req, null)) {
                    ret += "</td>";
                }
            } else {
                ret += "<td></td><td><label for=\"mNotifyList" + specific + "\">" + label + "</label></td>";
            }
        }

        // The notify-once option is removed on the view, event, email setup and workflow action
        // pages, or when StopNotifyOnce is "1".
        String notifyOnce = "         <option value=\"notifyOnce\" <SUB sNotifyOnceAsDefault>><SUB sNotifyOnce></option>";

        // notify once is not offered on these pages
        if ("com.other.ViewBug".equals(req.getAttribute("page")) || "com.other.AdminEvent".equals(req.getAttribute("page"))
                || "com.other.EmailPageSetup".equals(req.getAttribute("page"))
                || "1".equals(req.mCurrent.get("StopNotifyOnce"))
                || "com.other.AdminWorkflowAction".equals(req.getAttribute("page"))) {
            notifyOnce = "";
        }

        // Accessible mode gets a plain textarea, mobile gets a plain textarea with the notifyList
        // class, and everyone else gets the full picker widget.
        if (ContextManager.isAccessible(req)) {
            String td = "";

            if (!isLabelAbove(req, null)) {
                td += "<td colspan=" + BugManager.getExtraSpan(req) + " style=\"padding-right: 6px;\">";
            }

            ret += td + "<textarea class=fullLine id=\"mNotifyList" + specific + "\" name=\"mNotifyList" + specific
                    + "\" rows=\"3\""
                    + " onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\""
                    + " width=\"100%\" wrap=soft>" + def + "</textarea></td>" + "</tr>";
        } else if (req.mLongTerm.get("MOBILE") != null) {
            String td = "";

            if (!isLabelAbove(req, null)) {
                td = "<td>";
            }

            ret += td + "<textarea class=notifyList id=\"mNotifyList" + specific + "\" name=\"mNotifyList"
                    + specific
                    + "\" rows=\"3\""
                    + " width=\"100%\" wrap=soft>" + def + "</textarea></td>" + "</tr>";
        } else {
            int colspan = BugManager.getExtraSpan(req);

            // Bulk modify keeps the widget to one column instead of the extra span.
            if ("com.other.BulkModifyBug".equals(req.mCurrent.get("page"))) {
                colspan = 1;
            }

            String td = "";

            if (!isLabelAbove(req, null)) {
                td += " <td class=remainder colspan=" + colspan + ">\n";
            }

            // In the widget, the left textarea holds the list. The middle arrow calls addNotify
            // with the chosen operation. The search box and filter call updateMenu over
            // helperArray. The select lists allNotifyOptions and starts filtered to users. The
            // group array and the initial updateMenu call follow in a script block.
            ret += td + "   <div onmousedown=\"javascript:expColNotify(false,'" + specific + "');\">\n"
                    + "   <table border=0 class=\"notifyTable rounded-corners rounded-corners-padding\" style=\"background: lightgrey;\" cellpadding=0 cellspacing=0 width=100%>"
                    + "   <tr>\n"
                    + "     <td width=\"36%\" style=\"padding-left: 4px; padding-right: 6px;\">\n"
                    + "       <textarea style='height:150px;' class=formInput name=\"mNotifyList"
                    + specific
                    + "\" rows=5 cols=40 wrap=soft>"
                    + def
                    + "</textarea>\n"
                    + "     </td>\n"
                    + "     <td width=\"28%\" valign=top align=center style=\"xborder-left: 1px solid black; xborder-right: 1px solid black;\">\n"
                    + "       <br><br>\n"
                    + "       <img src=\"<SUB REVISIONPREFIX>com/other/peteLeft20.gif\" onclick=\"addNotify('"
                    + specific
                    + "');\" vspace=1 title=\"Add To Notify List\" alt=\"Add To Notify List\" style=\"vertical-align: bottom\" >\n"
                    + "       <select style=\"vertical-align: bottom\" name=notifyOperation"
                    + specific
                    + ">"
                    + "         <option value=\"notifyAlways\"><SUB sNotifyAdd></option>"
                    + notifyOnce
                    + "         <option value=\"notifyClear\"><SUB sNotifyClearAll></option>"
                    + "       </select>"
                    + "     </td>\n"
                    + "     <td align=right>\n"
                    + "       <table border=0 cellpadding=4 cellspacing=4 width=100% style=\"border-collapse:separate; border-spacing:2px;\">"
                    + "       <tr>"
                    + "         <td style='width:5%;padding:2px 2px;' valign=\"top\">"
                    + "           <img src=\"com/other/view3.gif\" title=\"Search\" alt=\"Search\">"
                    + "         </td>"
                    + "         <td style='width:45%;' valign=\"top\">\n"
                    + "           <input class=formInput name=notifySearch" + specific + " autocomplete=off id=notifySearch"
                    + specific + " onkeyup=\"updateMenu('" + specific + "',this.form.notifySelect"
                    + specific + ",helperArray,this,document.getElementById('notifySelectEmpty" + specific + "'));\"> "
                    + "         </td>"
                    + "         <td style='width:50%;' valign=\"top\">"
                    + "         <select class=formInput name=notifyFilter" + specific + " id=notifyFilter"
                    + specific + " onchange<SUB ACC_OVERRIDE>=\"updateMenu('" + specific + "',this.form.notifySelect"
                    + specific + ",helperArray,this.form.notifySearch" + specific + ",document.getElementById('notifySelectEmpty" + specific + "'));\">"
                    + "           <option value=\"showAll\"><SUB sNotifyShowAll></option>"
                    + "           <option value=\"showGroups\"><SUB sNotifyShowGroups></option>"
                    + "          <option value=\"showUsers\" SELECTED><SUB sNotifyShowUsers></option>"
                    + "         </select>"
                    + "         </td>"
                    + "       </tr>"
                    + "       <tr>"
                    + "         <td colspan=3 valign=\"top\">"
                    + "         <div id=\"notifySelectEmpty" + specific + "\" style=\"display:none\"><SUB sNotifySelectEmpty></div> "
                    + "         </td>"
                    + "       </tr>  "
                    + "       <tr>"
                    + "         <td colspan=3 valign=\"top\">"
                    + "         <select style='height:120px;' class=formInput size=3 multiple name=notifySelect" + specific + " id=notifySelect" + specific + " ondblclick=\"addNotify('"
                    + specific + "');\">"
                    + allNotifyOptions
                    + "         </select> "
                    + "         </td>"
                    + "       </tr></table>  "
                    + "     </td>\n"
                    + "   </tr>  </table>  <SUB sNotifyListExtras></div> </td></tr>\n"
                    + "<SCRIPT language=\"JavaScript\">\n"
                    + notifyGroupArray + "\n"
                    + showUsersFirst
                    + "</script>\n";
        }
        return ret;
    }

    /**
     * Renders one built-in text field under "builtin<fieldNumber>", based on its controlVal
     * settings. Editable settings produce a label and an input prefilled with fieldVal, or the
     * parent picker for the parent field. HIDDEN produces nothing. Any other setting delegates to
     * builtinFieldReadOnly when a value is available.
     */
    public static void builtinTextField(BugStruct bs, boolean newBug, Request req, Integer fieldNumber, String labelName, String fieldName,
            String fieldVal, int colSpan, int fieldLen,
            boolean dateType, Hashtable fieldControl, WorkflowStruct wf) {
        Vector groupNames = (Vector) req.mLongTerm.get("group");
        Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        Properties props = ContextManager.getGlobalProperties(ci.mContextId);

        String val = controlVal(req, fieldNumber, groups, fieldControl, wf, false);
        String mand = controlVal(req, fieldNumber, groups, fieldControl, wf, true);
        boolean isMandatory = mand != null && !mand.equals("0");

        // AC counts as editable only while creating a new bug; on other pages it falls through to
        // the read-only branch.
        if (val == null || val.equals(AdminFieldControl.READWRITE) || (newBug && val.equals(AdminFieldControl.AC))
                || val.equals(AdminFieldControl.HIDDENHISTORY)) {
            if (fieldNumber.equals(MainMenu.PARENT)) {
                Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
                // The parent's unique id is resolved through substitution, then looked up. On
                // success bs.mParent in mCurrent is replaced with the project-unique id; a
                // non-numeric id or a failed lookup is ignored and keeps the earlier value.
                String id = HttpHandler.subst("<SUB bs.mParentUniqueId>", req, strings);

                try {
                    BugStruct temp = ContextManager.getBugManager(req).getBugFromBugTable(new Long(id));
                    String parent = Project.getUniqueProjectId(temp);

                    req.mCurrent.put("bs.mParent", parent);
                } catch (Exception e) {
                }

                // With the parent picker enabled, the cell is replaced by the picker and the
                // method returns, so no text input is written.
                if (props.get("enableParentPicker") != null) {
                    req.mCurrent.put("builtin" + fieldNumber, getLabel(req, null, labelName, true, isMandatory, false, null) +
                            "<td valign=top class=in colspan=" + BugManager.getExtraSpan(req) + ">" +
                            "<SUB PARENTPICKER></td>");
                    req.mCurrent.put("PARENTPICKER", PickLocalTrack.displayPickList(req,
                            (String) MainMenu.mFieldNameTable.get(MainMenu.PARENT), id, false, ""));
                    return;
                }
            }

            req.mCurrent.put("builtin" + fieldNumber, getLabel(req, fieldName, labelName, false, isMandatory, dateType, null) +
                    getTextField(req, fieldName, colSpan, fieldLen, "formInput", dateType, fieldVal));
        } else if (!AdminFieldControl.HIDDEN.equals(val)) {
            if (fieldVal != null) {
                builtinFieldReadOnly(bs, req, fieldNumber, labelName, fieldVal, fieldControl, wf);
            }
        }
    }

    /**
     * Defaults the appended text to empty.
     */
    public static void builtinFieldReadOnly(BugStruct bs, Request req, Integer fieldNumber, String labelName, String fieldVal,
            Hashtable fieldControl, WorkflowStruct wf) {
        builtinFieldReadOnly(bs, req, fieldNumber, labelName, fieldVal, "", fieldControl, wf);
    }

    /**
     * Defaults the column span to 1.
     */
    public static void builtinFieldReadOnly(BugStruct bs, Request req, Integer fieldNumber, String labelName, String fieldVal,
            String app, Hashtable fieldControl, WorkflowStruct wf) {
        builtinFieldReadOnly(bs, req, fieldNumber, labelName, fieldVal, app, 1, fieldControl, wf);
    }

    /**
     * Uses the request's page attribute as the page, which decides whether hidden inputs are
     * emitted.
     */
    public static void builtinFieldReadOnly(BugStruct bs, Request req, Integer fieldNumber, String labelName, String fieldVal,
            String app, int colspan, Hashtable fieldControl, WorkflowStruct wf) {
        builtinFieldReadOnly(bs, req, fieldNumber, labelName, fieldVal, app, colspan, fieldControl, wf, req.getAttribute("page"));
    }

    /**
     * Writes a read-only display of one built-in field under "builtin<fieldNumber>", plus a
     * plain-text line under "textOnlyBuiltin<fieldNumber>". fieldVal is usually a substitution key
     * such as "bs.mPriority", not the displayed value. Priority, parent and the remaining fields
     * each use their own markup, and a hidden input is added except on the view page.
     */
    public static void builtinFieldReadOnly(BugStruct bs, Request req, Integer fieldNumber, String labelName, String fieldVal,
            String app, int colspan, Hashtable fieldControl, WorkflowStruct wf, String page) {
        Vector groupNames = (Vector) req.mLongTerm.get("group");
        Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        boolean isMandatory = false;

        // The hidden and mandatory settings are only consulted when groups resolved or the user is
        // in the master group; otherwise the field is shown and marked optional.
        if (groups != null || groupNames.contains(Group.MASTERGROUP)) {
            String val = controlVal(req, fieldNumber, groups, fieldControl, wf, false);
            String mand = controlVal(req, fieldNumber, groups, fieldControl, wf, true);

            isMandatory = mand != null && !mand.equals("0");

            if (AdminFieldControl.HIDDEN.equals(val)) {
                // do not display
                return;
            }
        }

        // For priority, fieldVal "bs.mPriority" gives a hidden value of <SUB bs.mPriority> and a
        // displayed <SUB bs.mPriorityText>. The hidden input is left out on the view page.
        if (fieldNumber.equals(MainMenu.PRIORITY)) {
            String forHierarchy = "";

            if (!page.equals(ViewBug.class.getName())) {
                forHierarchy = "<input type=hidden name=mPriority value=\"<SUB " + fieldVal + ">\">";
            }

            String td = "";

            if (!isLabelAbove(req, null)) {
                td += "<td valign=top class=in colspan=" + colspan + ">";
            }

            req.mCurrent.put("builtin" + fieldNumber,
                    getLabel(req, null, labelName, true, isMandatory, false, null) + td
                            + forHierarchy + "<DIV name=mPriority id=mPriority class=in><SUB " + fieldVal + "Text>&nbsp;" + app + "</DIV></td>");
            // The text-only variant is one "label: value" line, ending in a newline, for
            // plain-text output.
            req.mCurrent.put("textOnlyBuiltin" + fieldNumber, "<SUB " + labelName + ">: <SUB " + fieldVal + "Text>\n");

        } else if (fieldNumber.equals(MainMenu.PARENT)) {
            Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
            // The parent id comes from substituting bs.mParent, and the link uses bs.mParent from
            // the struct. An empty id drops the link tags.
            String id = HttpHandler.subst("<SUB bs.mParent>", req, strings);
            String preLink = "<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId=" + bs.mParent + "\">";
            String postLink = "</A>";

            if (id == null || id.length() == 0) {
                preLink = "";
                postLink = "";
            }
            
            try {
                BugManager bm = ContextManager.getBugManager(req);
                // new Long(id) throws on an empty or non-numeric id, which sends rendering to the
                // catch branch; that branch shows the raw placeholder without a link.
                BugStruct temp = bm.getBugFromBugTable(new Long(id));
                String parent = Project.getUniqueProjectId(temp);

                req.mCurrent.put("bs.mParent", parent);
                String td = "";

                if (!isLabelAbove(req, null)) {
                    td += "<td valign=top class=in colspan=" + colspan + ">";
                }

                req.mCurrent.put("builtin" + fieldNumber,
                        getLabel(req, null, labelName, true, isMandatory, false, null) + td + "<DIV name=mParent id=mParent class=in>"
                                + preLink + parent + postLink + "&nbsp;" + app + "</DIV></td>");
                req.mCurrent.put("textOnlyBuiltin" + fieldNumber, "<SUB " + labelName + ">: " + parent + "\n");

            } catch (Exception e) {
                preLink = "";
                postLink = "";
                String td = "";

                if (!isLabelAbove(req, null)) {
                    td += "<td valign=top class=in colspan=" + colspan + ">";
                }

                req.mCurrent.put("builtin" + fieldNumber,
                        getLabel(req, null, labelName, true, isMandatory, false, null) + td + "<DIV name=mParent id=mParent class=in>"
                                + preLink + "<SUB " + fieldVal + ">" + postLink + "&nbsp;" + app + "</DIV></td>");
                req.mCurrent.put("textOnlyBuiltin" + fieldNumber, "<SUB " + labelName + ">: <SUB " + fieldVal + ">\n");
            }

            Properties props = ContextManager.getGlobalProperties(ci.mContextId);

            // With the picker enabled and a positive parent, the cell written above is replaced by
            // the local-track table for that id.
            if (fieldNumber.equals(MainMenu.PARENT) && props.get("enableParentPicker") != null && bs.mParent > 0) {
                String td = "";

                if (isLabelAbove(req, null)) {
                    td += "</div>";
                } else {
                    td += "<td valign=top class=in colspan=" + BugManager.getExtraSpan(req) + ">";
                }

                req.mCurrent.put("builtin" + fieldNumber,
                        getLabel(req, null, labelName, true, isMandatory, false, null) + td + "<SUB PARENTPICKER></td>");
                req.mCurrent.put("PARENTPICKER", PickLocalTrack.getLocalTable(req, id,
                        (String) MainMenu.mFieldNameTable.get(MainMenu.PARENT), true));
            }
        } else {
            // fieldname names the hidden input for the hierarchy script; it stays empty for fields
            // not listed here.
            String fieldname = "";

            if (fieldNumber.equals(MainMenu.ASSIGNEDTO)) {
                fieldname = "mAssignedTo";
            } else if (fieldNumber.equals(MainMenu.STATUS)) {
                fieldname = "mStatus";
            } else if (fieldNumber.equals(MainMenu.PRIORITY)) {
                fieldname = "mPriority";
            } else if (fieldNumber.equals(MainMenu.PROJECT)) {
                fieldname = "mProject";

                // The static projectColSpan widens project only when it is above 1;
                // extendAreaField widens area to the extra span; the two description fields always
                // span 3.
                if (projectColSpan > 1) {
                    colspan = projectColSpan;
                }
            } else if (fieldNumber.equals(MainMenu.AREA)) {
                fieldname = "mArea";

                Properties baseProps = ContextManager.getGlobalProperties(0);

                if (MainMenu.AREA.equals(fieldNumber) && baseProps.get("extendAreaField") != null) {
                    colspan = BugManager.getExtraSpan(req);
                }
            } else if (fieldNumber.equals(MainMenu.ENVIRONMENT)) {
                fieldname = "mEnvironment";
            } else if (fieldNumber.equals(MainMenu.FIRSTDESCRIPTION)) {
                fieldname = "firstDesc";
                colspan = 3;
            } else if (fieldNumber.equals(MainMenu.LASTDESCRIPTION)) {
                fieldname = "lastDesc";
                colspan = 3;
            }

            String forHierarchy = "";

            // The hidden input's value is the request attribute named by fieldVal, passed through
            // fixQuotes. It is skipped for an empty fieldVal and on the view page.
            if (!fieldVal.equals("") && !page.equals(ViewBug.class.getName())) {
                forHierarchy = "<input type=hidden name=\"" + fieldname + "\" value=\"" + ModifyBug.fixQuotes(req.getAttribute(fieldVal)) + "\">";
            }

            String val = "<SUB " + fieldVal + ">";

            // User fields show the user's tag string instead of the placeholder, when a bug is
            // available.
            if (fieldNumber.equals(MainMenu.ASSIGNEDTO) && bs != null) {
                val = UserProfile.getTagString(bs.mCurrentAssignedTo, ci.mContextId);
            } else if (fieldNumber.equals(MainMenu.ENTEREDBY) && bs != null) {
                val = UserProfile.getTagString(bs.mEnteredBy, ci.mContextId);
            } else if (fieldNumber.equals(MainMenu.LASTMODIFIEDBY) && bs != null) {
                val = UserProfile.getTagString(bs.mLastModifiedBy, ci.mContextId);
            }

            String desc = "";
            String tfFormat = "";
            String bugInfo = "";

            // The first and last description fields never carry a hidden input. bugInfo points at
            // history entry 1 or at the history size; for example, 4 entries give "&dBugEntry=4".
            if (fieldNumber.equals(MainMenu.FIRSTDESCRIPTION)) {
                if (bs.mBugHistory != null && bs.mBugHistory.size() > 0) {
                    desc = ((BugEntry) bs.mBugHistory.firstElement()).mDescription;
                }

                tfFormat = "TF_DEFAULT20";
                bugInfo = "&dBugId=" + bs.mId + "&dBugEntry=1";
                forHierarchy = "";
            } else if (fieldNumber.equals(MainMenu.LASTDESCRIPTION)) {
                if (bs.mBugHistory != null && bs.mBugHistory.size() > 0) {
                    desc = ((BugEntry) bs.mBugHistory.lastElement()).mDescription;
                }

                tfFormat = "TF_DEFAULT21";
                bugInfo = "&dBugId=" + bs.mId + "&dBugEntry=" + bs.mBugHistory.size();
                forHierarchy = "";
            }

            // Text-format links are added only when the description looks like HTML, that is, when
            // it contains both "</" and ">".
            if (desc.length() > 0 && desc.indexOf("</") >= 0 && desc.indexOf('>') >= 0) {
                ModifyBug.addTextFormatLinks(req, 22, tfFormat, bugInfo);
            }

            // A cell spanning exactly the extra span gets the remainder class.
            String styleClass = getFieldCSSClass(req, colspan, "in");

            String fieldName = (String) MainMenu.mFieldNameTable.get(fieldNumber);
            // Fields without an entry in the name table get a DIV with no name or id.
            String idInfo = fieldName == null ? "" : "name=\"" + fieldName + "\" id=\"" + fieldName + "\"";

            String td = "";

            if (!isLabelAbove(req, null)) {
                td += "<td valign=top colspan=" + colspan + " class=" + styleClass + ">";
            }

            req.mCurrent.put("builtin" + fieldNumber,
                    getLabel(req, null, labelName, true, isMandatory, false, tfFormat) + td + forHierarchy + "<DIV " + idInfo + " class=in>" + val
                            + "&nbsp;" + app + "</DIV></td>");
            req.mCurrent.put("textOnlyBuiltin" + fieldNumber, "<SUB " + labelName + ">: " + val + "\n");
        }

    }

    /**
     * Returns "remainder" when colspan equals the extra span; for example, with an extra span of
     * 3, colspan 3 gives remainder and colspan 1 keeps origClass.
     */
    public static String getFieldCSSClass(Request req, int colspan, String origClass) {
        if (colspan == BugManager.getExtraSpan(req)) {
            return "remainder";
        }

        return origClass;
    }

    /**
     * Renders one built-in dropdown under "builtin<fieldNumber>". Editable settings produce a
     * label and a select filled from the named dropdown placeholder. READONLY or AC on an existing
     * bug produce read-only text. That text comes from fieldVal when given; otherwise it is worked
     * out from user sets, the default priority, flow sets and workflow defaults.
     */
    public static void builtinDropdown(BugStruct bs, boolean newBug, Request req, Integer fieldNumber, String labelName, String fieldName,
            String dropdown, String fieldVal,
            Hashtable fieldControl, WorkflowStruct wf) {
        Vector groupNames = (Vector) req.mLongTerm.get("group");
        Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
        String val = controlVal(req, fieldNumber, groups, fieldControl, wf, false);
        String mand = controlVal(req, fieldNumber, groups, fieldControl, wf, true);
        boolean isMandatory = mand != null && !mand.equals("0");
        // The BLANK_DROPDOWNS request flag adds an empty option to the select.
        boolean addBlanks = req.mCurrent.get(ConfigInfo.BLANK_DROPDOWNS) != null;
        BugManager bm = ContextManager.getBugManager(req);
        ConfigInfo ci = ContextManager.getConfigInfo(req);

        // On a new bug, status is read-only unless allowEditingOfNewBugStatus is set, whatever the
        // field-control tables say.
        if (fieldNumber.equals(MainMenu.STATUS) && newBug && ContextManager.getGlobalProperties(req).getProperty("allowEditingOfNewBugStatus") == null) {
            val = AdminFieldControl.READONLY;
        }

        // A null setting, READWRITE, or AC while creating a new bug gives the editable select.
        if (val == null || val.equals(AdminFieldControl.READWRITE) || (newBug && val.equals(AdminFieldControl.AC))) {
            req.mCurrent.put("builtin" + fieldNumber, getLabel(req, fieldName, labelName, false, isMandatory, false, null) + getDropdown(req, fieldName, dropdown, isMandatory, addBlanks));
        } else if (AdminFieldControl.READONLY.equals(val) || AdminFieldControl.AC.equals(val)) {
            if (fieldVal != null) {
                builtinFieldReadOnly(bs, req, fieldNumber, labelName, fieldVal, fieldControl, wf);
            } else {
                String hashname = "";
                String forHierarchy = "";
                String field = "";
                Vector set = null;

                if (fieldNumber.equals(MainMenu.ASSIGNEDTO)) {
                    hashname = ConfigInfo.USERS;

                    // The group users are sorted before use, so the first element below is the
                    // alphabetically first user.
                    Vector v = bm.getUsersForGroups(groups);

                    // first sort the Users Vector before calling the
                    // DropdownHashtable's getList() method
                    if (v != null && v.size() > 0) {
                        Vector sorted = new Vector(v.size());
                        SortedEnumeration se = new SortedEnumeration(v.elements());

                        while (se.hasMoreElements()) {
                            sorted.add(se.nextElement());
                        }

                        v = sorted;
                    }

                    field = "mAssignedTo";

                    // A non-empty workflow flow set for mAssignedTo replaces the group users
                    // entirely.
                    if (wf != null) {
                        Vector flowSet = ModifyBug.getFlowSet(field, wf, null);
                        if (flowSet != null && !flowSet.isEmpty()) {
                            v = flowSet;
                        }
                    }

                    // An empty or null list throws here, and the value becomes "Unassigned".
                    try {
                        fieldVal = (String) v.elementAt(0);
                    } catch (Exception e) {
                        fieldVal = "Unassigned";
                    }

                    // if group information is available; use it to choose the assigned to field
                    if (groups != null && !groupNames.contains(Group.MASTERGROUP)) {
                        set = Group.getUserSetForGroups(groups, req);
                    }
                } else if (fieldNumber.equals(MainMenu.PRIORITY)) {
                    hashname = ConfigInfo.PRIORITY;

                    Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);

                    // The default priority text is mapped through the priority table; a text that
                    // is not a key yields null, and the first list entry is then chosen below.
                    fieldVal = HttpHandler.subst("<SUB sDefaultPriority>", req, strings); // use the default value as current
                                                                                          // is not set.
                    forHierarchy = "<input type=hidden name=mPriority value=\"" + fieldVal + "\">";

                    Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);
                    try {
                        fieldVal = (String) pri.get(fieldVal);
                    } catch (Exception e) {
                    }

                    field = "mPriority";
                } else if (fieldNumber.equals(MainMenu.PROJECT)) {
                    hashname = ConfigInfo.PROJECT;
                    field = "mProject";

                    // if group information is available; use it to choose the project field
                    if (groups != null && !groupNames.contains(Group.MASTERGROUP)) {
                        set = Group.getProjectSetForGroups(groups);
                    }
                } else if (fieldNumber.equals(MainMenu.AREA)) {
                    hashname = ConfigInfo.AREA;
                    field = "mArea";
                } else if (fieldNumber.equals(MainMenu.ENVIRONMENT)) {
                    hashname = ConfigInfo.ENV;
                    field = "mEnvironment";
                }

                // The flow set narrows the chosen set, or supplies one when set is still null.
                set = ModifyBug.getFlowSet(field, wf, set);

                // The workflow default is looked up on every pass through this branch and replaces
                // the value chosen above whenever it is non-empty.
                newBug = true;
                if (newBug) {
                    UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
                    String def = WorkflowStruct.getDefault(req, up, wf, fieldNumber);
                    if (def != null && def.length() > 0) {
                        fieldVal = def;
                    }
                }

                // Fields with no dropdown table here, such as status, end with no builtin entry
                // written.
                if (!hashname.equals("")) {
                    DropdownHashtable dh = (DropdownHashtable) ci.getHashtable(hashname);

                    // With no value yet, the first entry of the filtered list is used; an empty
                    // list leaves the empty string.
                    if (fieldVal == null) // not set yet
                    {
                        fieldVal = ""; // set default

                        try {
                            // choose the first entry as a default
                            fieldVal = (String) dh.getList(set).nextElement();
                        } catch (Exception e) // no values - do not fail
                        {
                        }
                    }

                    String fieldValOutput = fieldVal;

                    // The assignee is displayed as its tag string, while the hidden input keeps
                    // the raw value.
                    if (fieldNumber.equals(MainMenu.ASSIGNEDTO)) {
                        fieldValOutput = UserProfile.getTagString(fieldVal, ContextManager.getContextId(req));
                    }

                    forHierarchy = "<input type=hidden name=\"" + field + "\" value=\"" + fieldVal + "\">";

                    // Read-only labels here are never marked mandatory, and the value cell always
                    // spans one column.
                    req.mCurrent.put("builtin" + fieldNumber,
                            getLabel(req, null, labelName, true, false, false, null) +
                                    "<td class=in colspan=" + 1 + ">" + forHierarchy
                                    + "<DIV class=in>" + fieldValOutput + "&nbsp;" + "</DIV></td>" + "\n");

                }
            }
        }
    }

    /**
     * Label for an editable, optional, non-date field with no text-format link.
     */
    public static String getLabel(Request req, String fieldName, String fieldLabel) {
        return getLabel(req, fieldName, fieldLabel, false, false, false, null);
    }

    /**
     * Builds the label cell for a field and returns it as a string. It also has a side effect:
     * mandatory fields with a name are appended to the mandFields and mandFieldLabels lists in
     * mCurrent. Layout follows isLabelAbove, accessibility and mobile flags. Editable labels get
     * an icon set: mandatory marker, calendar, editor toggles, hint and combobox.
     */
    public static String getLabel(Request req, String fieldName, String fieldLabel, boolean readonly, boolean mandatory, boolean dateType, String tfFormat) {
        boolean specialAccessibleLabel = false;

        // In accessible mode a mandatory non-date field gets a separate hidden label spelling out
        // that it is mandatory, instead of the normal label element.
        if (ContextManager.isAccessible(req) && !dateType) {
            if (mandatory) {
                specialAccessibleLabel = true;

            }
        }

        boolean mobile = false;

        if (req.mLongTerm.get("MOBILE") != null) {
            mobile = true;
        }

        // field name can be null if a non-editable builtin field
        if (mandatory && fieldName != null) {
            // List in order of when they occur on the screen
            String mandFields = (String) req.mCurrent.get("mandFields");

            // Calls accumulate in rendering order; for example, mSubject then mDescription give
            // mandFields "\"mSubject\",\"mDescription\"", with matching quoted label placeholders.
            if (mandFields == null) {
                mandFields = "";
            }

            if (mandFields.length() > 0) {
                mandFields += ",";
            }

            mandFields += "\"" + fieldName + "\"";
            req.mCurrent.put("mandFields", mandFields);

            String mandFieldLabels = (String) req.mCurrent.get("mandFieldLabels"); // list of labels of the mandatory fields

            if (mandFieldLabels == null) {
                mandFieldLabels = "";
            }

            if (mandFieldLabels.length() > 0) {
                mandFieldLabels += ",";
            }

            mandFieldLabels += "\"<SUB " + fieldLabel + ">\"";
            req.mCurrent.put("mandFieldLabels", mandFieldLabels);
        }

        String label = "";
        Properties props = ContextManager.getGlobalProperties(req);

        // The side-by-side layout uses a fitlabel cell, aligned to the top for the multi-line
        // fields listed.
        if (!isLabelAbove(req, null)) {
            String labelClass = "fitlabel";
            if ("sDescription".equals(fieldLabel) ||
                    "sColumnNotifyList".equals(fieldLabel) ||
                    "sColumnNotes".equals(fieldLabel) ||
                    "sLastDescription".equals(fieldLabel) ||
                    "sFirstDescription".equals(fieldLabel)) {
                labelClass += " aligntop";
            }

            label = "<td class='" + labelClass + "'>";
        } else {
            int colspan = 2;
            String style = "";
            BugManager bm = ContextManager.getBugManager(req);

            // In the label-above layout each label takes an equal share of the width; for example,
            // 3 columns give "width: 33%".
            if (bm.mNumColumns >= 2) {
                style = "style='width: " + (100 / bm.mNumColumns) + "%;'";
            }

            // Subject (unless smallSubjectField), description, notify list and the two history
            // descriptions span the whole row, that is, two cells per column.
            if (("mSubject".equals(fieldName) && props.get("smallSubjectField") == null) ||
                    "mDescription".equals(fieldName) || "mNotifyList".equals(fieldName) ||
                    "mLastDescription".equals(fieldName) || "mFirstDescription".equals(fieldName)) {
                colspan = (bm.mNumColumns * 2);
                style = "";
            }

            label = "<td class=fitlabel " + style + " colspan=" + colspan + "><div style=\"font-weight: bold; text-align:left; padding: 4px; width:100%;\">";
        }

        // Read-only labels can carry a text-format placeholder before the label text.
        if (readonly && tfFormat != null && tfFormat.length() > 0) {
            label += "<SUB " + tfFormat + ">";
        }

        String iconTableInline = "";

        // Icons are only added for editable, non-mobile labels, and fieldName must be non-null
        // here because it is compared with equals.
        if (!readonly && !mobile) {
            String imgs = "";
            String mandLabelPostfix = (String) ContextManager.getGlobalProperties(0).get("mandatoryLabelPostfix");

            // A configured mandatoryLabelPostfix replaces the mandatory icon; the postfix is added
            // after the label text below.
            if (mandatory && mandLabelPostfix == null) {
                imgs += "<SUB sMandatoryIcon>";
            }

            if (dateType) {
                imgs += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0"
                        +
                        " onclick=\"javascript:cal_show(event,'entry_form."
                        + fieldName + "','<SUB calendarDateFormat>');\">";
            }

            if (fieldName.equals("mDescription")) {
                Properties props0 = ContextManager.getGlobalProperties(0);

                if (!ContextManager.isAccessible(req)) {
                    imgs += "<img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" alt=\"<SUB sExpCol>\" title=\"<SUB sExpCol>\" border=0"
                            + " onLoad=\"initTA('" + fieldName + "');\" onclick=\"expColTA(event,'" + fieldName + "');\">";
                }
                if (!BugTrack.disableAllRtf(props0, req)) {
                    imgs += "<img src=\"<SUB REVISIONPREFIX>com/other/format.gif\" title=\"<SUB sWYSIWYG>\" alt=\"<SUB sWYSIWYG>\" border=0"
                            + " onclick=\"toggleEditor('" + fieldName + "');\">";
                }
            }

            // hint text for the field
            String name = fieldName;
            // The first character is dropped to form the hint key; for example, "mSubject" looks
            // up sDefHintSubject.
            if (name.length() > 0) {
                name = name.substring(1); // take out the "m";
            }

            String hint = HttpHandler.subst("<SUB sDefHint" + name + ">", req, null);

            // The hint is placed inside a single-quoted onclick holding a double-quoted script
            // string, so double quotes are backslash-escaped, apostrophes become entities, and
            // line breaks are removed.
            if (hint != null && hint.length() > 0) {
                // Replace \" with JavaScript escaped quotes \\\"
                hint = Util.replaceString(hint, "\"", "\\\"");
                // escape apostrophes
                hint = Util.replaceString(hint, "'", "&#39;");

                // Get rid of newlines
                hint = Util.replaceString(hint, "\r", "");
                hint = Util.replaceString(hint, "\n", "");
                imgs += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" onclick='fitInfo(event,\"" + hint + "\");'>";
            }

            if (fieldName.equals("mAssignedTo")) {
                Properties props0 = ContextManager.getGlobalProperties(0);

                if (props0.get("enableUserComboBox") != null) {
                    imgs += "<img src=\"<SUB REVISIONPREFIX>com/other/view3.gif\" onclick=\"toggleCombobox(event,'" + fieldName + "');\">";
                }
            }

            // Accessible labels take the icons inline. The label-above layout places the icon
            // table after the colon. The side-by-side layout puts it before the label text.
            if (ContextManager.isAccessible(req) && imgs.length() > 0) {
                label += imgs;
            } else if (isLabelAbove(req, null)) {
                iconTableInline = getIconTable(req, fieldName, imgs);
            } else {
                label += getIconTable(req, fieldName, imgs);
            }
        }

        String labelStart = "";
        String labelEnd = "";

        if (ContextManager.isAccessible(req)) {
            labelStart = "<label for=\"" + fieldName + "\">";
            labelEnd = "</label>";
        }

        // The label element wraps the text only for named fields that do not use the special
        // accessible label.
        if (fieldName != null && !specialAccessibleLabel) {
            label += labelStart;
        }

        String mandLabelPostfix = (String) ContextManager.getGlobalProperties(0).get("mandatoryLabelPostfix");
        // With a postfix configured, a mandatory field gets it right after its label text inside
        // the no-wrap span.
        label += "<span class=labelnowrap><SUB " + fieldLabel + ">" + ((mandLabelPostfix != null && mandatory) ? mandLabelPostfix : "") + "</span>";

        if (fieldName != null && !specialAccessibleLabel) {
            label += labelEnd;
        }

        // The status label always carries the rejectedCount placeholder.
        if ("sColumnStatus".equals(fieldLabel)) {
            label += "<SUB rejectedCount>";
        }

        // Mobile shows the mandatory icon after the label text, because the icon block above was
        // skipped.
        if (!readonly && mobile && mandatory && mandLabelPostfix == null) {
            label += "<SUB sMandatoryIcon>";
        }

        // Mobile labels have no trailing colon and no inline icon table.
        if (!mobile) {
            label += ":" + iconTableInline;
        }

        // Mandatory fields in accessible mode get the hidden "mandatory field" label here.
        if (specialAccessibleLabel && !readonly) {
            label += "<div class=\"hiddenAccessibleLabel\">" + labelStart + "<SUB sMandatoryField>: <SUB " + fieldLabel + ">" + labelEnd + "</div>";
        }

        // The closing tag must match the layout opened above: a cell side by side, or the bold div
        // when labels are above.
        if (!isLabelAbove(req, null)) {
            label += "</td>";
        } else {
            label += "</div>";
        }

        return label;
    }

    /**
     * Wraps the label in a label element and appends an icon table whose cell id is the field name
     * plus "Icons"; for example, "mNotifyListIcons". iconTableInline "1" makes the table inline
     * with top-aligned images; otherwise it floats right.
     */
    public static String getLabelWithIcons(Request req, String fieldName, String imgs, String label) {
        String ret = "<label for=\"" + fieldName + "\">" + label + "</label>";

        Properties props = ContextManager.getGlobalProperties(req);

        if ("1".equals(props.get("iconTableInline"))) {
            imgs = Util.replaceString(imgs, "<img", "<img style='vertical-align:top;'");

            ret += "<table style='display:inline-block;padding-left:20px;max-height:16px;' cellpadding=0 cellspacing=0 name=\"dynamicMand\"><tr><td id=\""
                    + fieldName + "Icons\">" + imgs + "</td></tr></table>";
        } else {
            ret += "<table align=right cellpadding=0 cellspacing=0 name=\"dynamicMand\"><tr><td id=\"" + fieldName + "Icons\">" + imgs + "</td></tr></table>";
        }

        return ret;
    }

    /**
     * Same icon table as getLabelWithIcons without the label. The table is named dynamicMand and
     * its cell id is fieldName plus "Icons".
     */
    public static String getIconTable(Request req, String fieldName, String imgs) {
        String style = "align=right";

        Properties props = ContextManager.getGlobalProperties(req);

        if ("1".equals(props.get("iconTableInline"))) {
            style = "style='display:inline-block;padding-left:20px;max-height:16px;'";
            imgs = Util.replaceString(imgs, "<img", "<img style='vertical-align:top;'");
        }

        return "<table " + style + " cellpadding=0 cellspacing=0 name=\"dynamicMand\"><tr><td id=\"" + fieldName + "Icons" + "\">" + imgs + "</td></tr></table>";
    }

    /**
     * Select without the extra blank option.
     */
    public static String getDropdown(Request req, String inString, String dropName, boolean mandatory) {
        return getDropdown(req, inString, dropName, mandatory, false);
    }

    /**
     * Static, so one value applies to every request; it starts at 1 and is read by getDropdown and
     * builtinFieldReadOnly to widen the project cell.
     */
    public static int projectColSpan = 1;
    /**
     * Line length, in characters, above which separateTextForNotifications inserts line breaks.
     */
    static final int SPACER = 970;

    /**
     * Returns a select whose options come from the dropName placeholder, wrapped in a cell unless
     * labels are above. Project uses projectColSpan, and area uses the extra span when
     * extendAreaField is set.
     */
    public static String getDropdown(Request req, String inString, String dropName, boolean mandatory, boolean addBlank) {
        int colSpan = 1;

        if (inString.equals("mProject")) {
            colSpan = projectColSpan;
        }

        Properties baseProps = ContextManager.getGlobalProperties(0);

        if (inString.equals("mArea") && baseProps.get("extendAreaField") != null) {
            colSpan = BugManager.getExtraSpan(req);
        }

        String td = "";
        if (!isLabelAbove(req, null)) {
            td += "<td valign=top class=input colspan=" + colSpan + ">";
        }

        String ret = td +
                "<select class=formInput id=\"" + inString + "\" name=\"" + inString + "\" onChange=\"javascript:changeField(this);\">";

        // A mandatory field gets an empty-valued prompt option first, then the optional blank
        // option, before the substituted options.
        if (mandatory) {
            ret += "<option value=\"\"><SUB sSelectMandatory>";
        }

        if (addBlank) {
            ret += "<option value=\"\"> ";
        }

        ret += "<SUB " + dropName + "></select></td>";

        return ret;
    }

    /**
     * Read-only text in a remainder cell spanning col columns, preceded by a non-breaking space.
     */
    public static String getTextFieldReadOnly(Request req, String defText, int col) {
        String td = "";
        if (!isLabelAbove(req, null)) {
            td = "<td class=remainder colspan=" + col + " align=center>";
        }
        return td + "<DIV class=in>&nbsp;" + defText + "</DIV></td>";
    }

    public static String getTextField(Request req, String inString, int col, int size, boolean dateType) {
        return getTextField(req, inString, col, size, "formInput", dateType, null);
    }

    /**
     * Returns an input cell. A value starting with "bs." becomes a substitution placeholder; any
     * other value is inserted as given. Date fields get the checkDate blur handler.
     */
    public static String getTextField(Request req, String inString, int col, int size, String htmlClass, boolean dateType, String fieldVal) {
        StringBuffer sb = new StringBuffer("");
        String styleClass = getFieldCSSClass(req, col, "input");
        String styleCorrection = " style=\"padding-right: 6px;\"";

        if (!isLabelAbove(req, null)) {
            sb.append("<td class=" + styleClass + styleCorrection + " colspan=" + col + ">");
        }

        sb.append("<input id=\"" + inString + "\" name=\"" + inString + "\" size=" + size);

        if (dateType) {
            sb.append(" onblur=\"javascript:checkDate(event,this);\"");
        }

        // && binds tighter than ||, so a null value always adds the class, while a value of 40 or
        // more characters gets no class attribute; for example, a 45-character default renders
        // without one.
        if (fieldVal == null || (fieldVal.length() < 40) && htmlClass != null && htmlClass.length() > 0) {
            sb.append(" class=" + htmlClass);
        }

        if (fieldVal != null) {
            if (fieldVal.startsWith("bs.")) {
                sb.append(" value=\"<SUB " + fieldVal + ">\" ");
            } else {
                sb.append(" value=\"" + fieldVal + "\" ");
            }
        }

        sb.append(">");

        sb.append("</td>");

        return sb.toString();
    }

    /**
     * Read-only text spanning the extra columns.
     */
    public static String getTextAreaReadOnly(Request req, String defText) {
        String td = "";
        if (!isLabelAbove(req, null)) {
            td = "<td class=remainder colspan=" + BugManager.getExtraSpan(req) + " align=center>";
        }
        return td + "<DIV class=in>&nbsp;" + defText + "</DIV></td>";
    }

    /**
     * With a div style, the text is shown in a rounded grey box, and text containing the FIT_TINY
     * marker adds the fitTinyText class. Without a style, this falls back to the plain read-only
     * area.
     */
    public static String getTextAreaReadOnly(Request req, String defText, String divStyle) {
        if (divStyle != null && divStyle.length() > 0) {
            String className = "";

            if (defText.indexOf(HtmlDescription.FIT_TINY) >= 0) {
                className = " fitTinyText";
            }

            String td = "";
            if (!isLabelAbove(req, null)) {
                td = "<td class='remainder" + className + "' colspan=" + BugManager.getExtraSpan(req) + " align=center>";
            }
            return td + "<DIV class='in rounded-corners' style=\"" + divStyle + "\">"
                    +
                    "<table style='background:lightgrey;width:100%;' cellpadding=0 cellspacing=0><tr><td class=in>"
                    +
                    defText + "</td></tr></table>" +
                    "</DIV></td>";
        }

        return getTextAreaReadOnly(req, defText);
    }

    // when populating notifications, break very long lines that have no line breaks
    public static String separateTextForNotifications(Request req, String str) {
        // Text is only changed while a notification is being populated and the whole string is at
        // least SPACER characters long; otherwise it is returned unchanged.
        if (req.mCurrent.get("populatingNotification") != null && str.length() >= SPACER) {
            StringBuffer sb = new StringBuffer();
            // Line breaks are returned as tokens, so the original breaks are kept and only
            // individual long lines are split.
            StringTokenizer st = new StringTokenizer(str, "\r\n", true);

            while (st.hasMoreTokens()) {
                String token = st.nextToken();

                // Each piece is cut at the last space within the first 970 characters, keeping the
                // space before the added newline. Without a space, it is cut hard at 970; for
                // example, a 2000-character line with no spaces becomes 970, 970 and 60
                // characters.
                while (token.length() > SPACER) {
                    String toBreak = token.substring(0, SPACER);
                    // insert a split at a space
                    int lastSpace = toBreak.lastIndexOf(' ');

                    if (lastSpace != -1) {
                        sb.append(toBreak.substring(0, lastSpace + 1) + '\n');
                        token = token.substring(lastSpace + 1);
                    } else {
                        sb.append(toBreak + '\n');
                        token = token.substring(SPACER);
                    }
                }
                // put the final
                sb.append(token);
            }

            return sb.toString();
        }

        return str;
    }

    /**
     * True when the given user field asks for it, or when the allLabelsAbove global property is
     * exactly "1".
     */
    public static boolean isLabelAbove(Request req, UserField uf) {
        if (uf != null && uf.mLabelAbove) {
            return true;
        }

        Properties props = ContextManager.getGlobalProperties(req);

        if ("1".equals(props.get("allLabelsAbove"))) {
            return true;
        }

        return false;
    }

    /**
     * Long lines are split first when populating a notification, then the text goes into a
     * resizable textarea spanning the extra columns.
     */
    public static String getTextArea(Request req, String inString, String defText) {
        defText = separateTextForNotifications(req, defText);
        String ret = "";
        if (!isLabelAbove(req, null)) {
            ret += "<td class=remainder style=\"padding-right: 6px;\" colspan=" + BugManager.getExtraSpan(req) + " align=center>";
        }

        ret += "<textarea class=fullLine id=\"" + inString + "\" name=\"" + inString + "\""
                +
                " rows=5 onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" cols=\"<SUB TextAreaCols>\" wrap=\"soft\">"
                + defText
                + "</textarea></td>";

        return ret;
    }

    /**
     * Renders user options from the user-tags dropdown table, in load order or sorted by value.
     * Entries whose key and value differ are rendered under the value. A non-null set filters
     * entries by key, and any value rendered is added to the caller's set.
     */
    public static String getInvertedTagDropdown(Vector set, int contextId) {
        StringBuffer ret = new StringBuffer("");
        DropdownHashtable dh = ContextManager.getConfigInfo(contextId).mUserTagsDropdownHashtable;

        if (dh.getSortOrder() == DropdownHashtable.LOAD) {
            Enumeration e = dh.getLoadOrder().elements();

            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                Object value = dh.get(key);

                // Plain entries are kept only when the set is null or contains the key.
                if (value.equals(key)) {
                    if (set != null && !set.contains(key)) {
                        continue;
                    }

                    ret.append(dh.getString(key, key, "", null, set));
                } else {
                    if (set != null && !set.contains(key)) {
                        continue;
                    }
                    
                    // The tag value is added to the caller's set so getString accepts it; the set
                    // therefore grows with each tagged entry rendered.
                    if (set != null)
                        set.addElement( value ); // add it for populating the listbox, but don't make it a default
                    ret.append(dh.getString(value, value, "", null, set));
                }
            }
        } else {
            // Sorted mode walks the values in order and has to recover each key by scanning the
            // table.
            Enumeration e = new SortedEnumeration(dh.elements());

            while (e.hasMoreElements()) {
                Object val = e.nextElement();
                Object key = null;
                // The first key with a matching value is used, so duplicate values all resolve to
                // that one key.
                Enumeration k = dh.keys(); // not very efficient
                while (k.hasMoreElements()) {
                    Object tempKey = k.nextElement();
                    if (dh.get(tempKey).equals(val)) {
                        key = tempKey;
                        break;

                    }
                }

                if (val.equals(key)) {
                    if (set != null && !set.contains(key)) {
                        continue;
                    }

                    ret.append(dh.getString(key, key, "", null, set));
                } else {
                    if (set != null && !set.contains(key)) {
                        continue;
                    }
                    
                    if (set != null)
                        set.addElement( val ); // add it for populating the listbox, but don't make it a default
                    ret.append(dh.getString(val, val, "", null, set));
                }
            }
        }

        return ret.toString();
    }
}
