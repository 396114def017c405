package com.other;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ModifyBug
implements Action
{

    public static void tweakBug(Request req, String prepend, BugStruct bs)
    {
        UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");

        // Set the hourly fields to a nicer appearance.
        if (bs.mEstimatedHours == 0.0)
            req.mCurrent.put(prepend + "mEstimatedHours", "");
        if (bs.mActualHours == 0.0)
            req.mCurrent.put(prepend + "mActualHours", "");
        if (bs.mPercentComplete == 0.0)
            req.mCurrent.put(prepend + "mPercentComplete", "");
        // A nonzero parent is published under mParentUniqueId, and mParent is left untouched.
        if (bs.mParent == 0)
            req.mCurrent.put(prepend + "mParent", "");
        else
            req.mCurrent.put(prepend + "mParentUniqueId", bs.mParent);

        // Massage subject for display.
        req.mCurrent.put(prepend + "mSubject", fixQuotes(bs.mSubject));

        // Dates should be in proper format for updating.
        try {
        req.mCurrent.put(prepend + "mActualCompletionDate", fixDate(bs.mActualCompletionDate, up));
        req.mCurrent.put(prepend + "mRequestedDueDate", fixDate(bs.mRequestedDueDate, up));
        } catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        // This key is written without the prepend prefix.
        req.mCurrent.put("bs.mPriorityText", priorityText(req, bs.mPriority));
    }

    public static Vector getFlowSet(String fieldName, WorkflowStruct wf, Vector unionSet) { return getFlowSet(null, fieldName, wf, unionSet); }

    /**
     * Three field kinds are handled. "mPriority" is read from the public field mPriorityFlow.
     * Other names starting with 'm' are read by reflection from a public field of the same name.
     * Any other name must parse as an integer key into mUserFields. A non-numeric name throws, is
     * logged, and the result falls back to unionSet.
     */
    public static Vector getFlowSet(Request req, String fieldName, WorkflowStruct wf, Vector unionSet)
    {
        Vector flowSet = null;
        if (wf != null && wf.wfFlow != null)
            try
            {
                Class cls = wf.wfFlow.getClass();
                // Special Case - mPriority is stored in mPriorityFlow
                if (fieldName.equals("mPriority"))
                    fieldName = "mPriorityFlow";
                if (fieldName.charAt(0) == 'm')
                {
                    Field f = cls.getField(fieldName);
                    Object obj = f.get(wf.wfFlow);
                    // A null or Integer value means this field has no flow list, so flowSet stays
                    // null.
                    if (obj == null
                        ||
                        obj.getClass().equals(Class.forName("java.lang.Integer")))
                        ;
                    else if (obj.getClass().equals(Class.forName("java.util.Vector")))
                    {
                        flowSet = (Vector)f.get(wf.wfFlow);
                        // Clone so later additions and removals never change the Vector stored on
                        // the workflow.
                        flowSet = (Vector)flowSet.clone();
                    }
                    else
                        ExceptionHandler.addMessage("**** getFlowSet not working for : " + fieldName);

                    // Add "mAssignedToGroup"
                    if (req != null && fieldName.equals("mAssignedTo")
                        && wf.wfFlow.mAssignedToGroup != null)
                    {
                        if (flowSet == null)
                            flowSet = new Vector();
                        for (Enumeration e = wf.wfFlow.mAssignedToGroup.elements();
                             e.hasMoreElements(); )
                        {
                            Group g = ContextManager.getBugManager(req).getGroup((String)e.nextElement());
                            {
                                Vector vGroup = g.getUsers();
                                for (int i = 0; vGroup != null && i < vGroup.size(); i++)
                                {
                                    // Members already present are skipped, so a user in several
                                    // groups appears once.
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
                    Object obj = wf.wfFlow.mUserFields.get(new Integer(fieldName));
                    if (obj != null &&
                        obj.getClass().equals(Class.forName("java.util.Vector")))
                        flowSet = (Vector)((Vector)obj).clone();
                    // Also process fields with name = name + "Group" for list of groups.
                    Object objGroup = wf.wfFlow.mUserFields.get(fieldName + "Group");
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
            flowSet = unionSet;
        }
        else
        // Return flowSet intersection currentUnion
        // If not in union and not CURRENT_USER, remove from set.
        if (flowSet != null && unionSet != null)
        {
            Object obj = null;
            // Walk a copy so removals do not skip elements.
            for (Enumeration e = ((Vector)flowSet.clone()).elements(); e.hasMoreElements(); )
            {
                obj = e.nextElement();
                if (!obj.equals("CURRENT_USER")
                    && !unionSet.contains(obj))
                    flowSet.removeElement(obj);
            }
        }

        return flowSet;
    }

    public static void populateDropdowns(Request req, Vector groups, BugStruct bs,
                Hashtable fieldControl, WorkflowStruct wf)
    {
        // Configuration properties.
        ConfigInfo ci = ContextManager.getConfigInfo(req);

        // Area, environment and priority pass a null union, so their flow set is used
        // unrestricted, or null when none is configured.
        req.mCurrent.put("areaDropdown",
                         ci.getDropdown(req, ConfigInfo.AREA,
                                        getCurrentVal(req, groups, MainMenu.AREA, bs.mArea, fieldControl, wf), null,
                                        getFlowSet("mArea", wf, null), true));

        // Assigned To and Assigned To Group have union properties
        // Calculate set and put it.
        Vector assignedUserSet = Group.getUserSetForGroups(groups, req);
        Vector assignedFlowSet = getFlowSet(req, "mAssignedTo", wf, assignedUserSet);
        Debug.println("ASSIGNED_DROPDOWN", "Edit - Assigned To - user set: " + assignedUserSet);
        Debug.println("ASSIGNED_DROPDOWN", "Edit - Assigned To - flow set: " + assignedFlowSet);

        req.mCurrent.put("userDropdown",
                         ci.getDropdown(req, ConfigInfo.USERS,
                                        getCurrentVal(req, groups, MainMenu.ASSIGNEDTO, bs.mCurrentAssignedTo, fieldControl, wf), null,
                                        assignedFlowSet, true));

        req.mCurrent.put("envDropdown",
                         ci.getDropdown(req, ConfigInfo.ENV,
                                        getCurrentVal(req, groups, MainMenu.ENVIRONMENT, bs.mEnvironment, fieldControl, wf), null,
                                        getFlowSet("mEnvironment", wf, null), true));

        req.mCurrent.put("priDropdown",
                         ci.getDropdown(req, ConfigInfo.PRIORITY,
                                        getCurrentVal(req, groups, MainMenu.PRIORITY, Integer.toString(bs.mPriority), fieldControl, wf), null,
                                        getFlowSet("mPriority", wf, null), true));

        req.mCurrent.put("projectDropdown",
                         ci.getDropdown(req, ConfigInfo.PROJECT,
                                        getCurrentVal(req, groups, MainMenu.PROJECT, bs.mProject, fieldControl, wf), null,
                                        getFlowSet("mProject", wf, Group.getProjectSetForGroups(groups)), true));

        req.mCurrent.put("statusDropdown",
                         ci.getDropdown(req, ConfigInfo.STATUS,
                                        getCurrentVal(req, groups, MainMenu.STATUS, bs.mCurrentStatus, fieldControl, wf), null,
                                        getFlowSet("mStatus", wf, getStatusSet(req, bs)), true));

        req.mCurrent.put("jsInitVar", FieldHierarchyTable.getJsVars(req, groups, bs, wf));
    }

    public static Vector getStatusSet(Request req, BugStruct bs)
    {
        // Configuration properties.
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);

        // Status dropdown, allow entry into dropdown based on if the current
        // logged-in user is the one who entered the bug.  If not the owner
        // of the bug for permission, removed option from list.
        Hashtable h = ci.getHashtable(ConfigInfo.STATUS);
        String restrictVal = null;
        Properties props = ContextManager.getGlobalProperties(req);
        // Restriction applies only when restrictStatus is set, the user is not ADMIN, and someone
        // else entered the bug. A bug with a null mEnteredBy is never restricted.
        if (props.getProperty("restrictStatus") != null
            && req.mLongTerm.get("ADMIN") == null)
        {
            String loggedIn = (String)req.mLongTerm.get("login");
            if (bs.mEnteredBy != null && !bs.mEnteredBy.equals(loggedIn))
            {
                restrictVal = HttpHandler.subst("<SUB sRestrictStatusValue>", req, strings);
            }
        }
        Vector statusVector = new Vector();
        // The order follows Hashtable key order, which is unspecified.
        for (Enumeration e = h.keys(); e.hasMoreElements(); )
        {
            String stat = (String)e.nextElement();
            // The bug's current status is always kept, even when restricted, so the dropdown can
            // still show the existing value. Restriction is a substring test. With restrictVal
            // "Closed,Verified", both "Closed" and "Close" are dropped.
            if (bs.mCurrentStatus.equals(stat)
                || restrictVal == null
                || restrictVal.indexOf(stat) < 0)
                statusVector.addElement(stat);
        }

        return statusVector;
    }

    public static int getAttachmentPrompts(Request req, Properties props)
    {
        // Defaults to 1 prompt. An unparsable value is logged and 1 is kept. Zero or negative
        // values are accepted as given.
        int prompts = 1;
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
        req.mCurrent.put("promptCount", "" + prompts);
        // The ceiling matches the 15 rows prebuilt by getAttachmentInputs.
        req.mCurrent.put("promptMax", "15");
        return prompts;
    }

    public static String getAttachmentInputsMobile(int prompts, Request req)
    {
        StringBuffer attachmentLines = new StringBuffer();
        // Inputs are numbered from 1. A prompt count of 0 or less yields an empty string.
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


    public static String getRestOfAttachmentInput(Request req,
    		boolean oldAttachmentModel, AttachmentFolder folderRoot, String postFixAndP, String sDisplay,
    		boolean hideComment, boolean hideVersion)
    {
        UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        Properties baseProps = ContextManager.getGlobalProperties(0);
        StringBuffer attachmentLines = new StringBuffer();

        String folderInput = "<td class=fitlabel></td><td class=input></td>";
        String folders = "FOLDERLISTXX";
        // The real folder list is rendered only in per-row mode. The background template keeps the
        // placeholder for the script to replace.
        if (baseProps.get("disableBackgroundAttachments") != null
            || (up != null && up.mAccessible))
            folders
            =
              getFolderMoveHtml(folderRoot, folderRoot, "uploadfolder"+postFixAndP, 0, true);
        // The old attachment model emits empty cells, so column counts stay aligned.
        if (!oldAttachmentModel)
            folderInput = (
                  "      <td class=fitlabel style=\"font-weight:bold;text-align:right;\"> <label for=\"uploadfolder"+postFixAndP+"\"><SUB sAttachmentFolder></label>: </td>"
                  + "      <td class=input> "
                  + folders
                  + " </td>");
        // This closes the row the caller opened for the file input.
        attachmentLines.append(folderInput + "</tr>");

        // Version display
        int versionColspan = hideComment ? BugManager.getExtraSpan(req) : 1;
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
        attachmentLines.append(
                "<tr id=attachAdvanced"
                    + postFixAndP
                    + sDisplay
                    + ">");
        if (!hideComment)
        {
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
        UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        StringBuffer attachmentLines = new StringBuffer();
        
        // At least 15 rows are always emitted. Rows past the requested count are hidden so
        // addPrompt can reveal them later. A request above 15 raises the row count to match.
        int max = 15; 

        // scale up
        if (prompts > 15)
        	max = prompts;           	
        
        Properties baseProps = ContextManager.getGlobalProperties(0);
        
        String postFix = "";
        String setNumInsert = "";
        // With setNum -1, names stay plain, as in upload1. With setNum 2, they become upload2_1,
        // and addPrompt(2) is called.
        if (setNum > -1) {
        	postFix = setNum + "_";
        	setNumInsert = "" + setNum;
        }

        boolean hideComment = false;
        boolean hideVersion = false;
        AttachmentFolder folderRoot;
        try
        {
        	folderRoot = am.getAttachmentFolderRoot(bugId, new Vector());
            Properties props = ContextManager.getGlobalProperties(am.getContextId());
            // A hide flag is true for any value other than an empty string or "0".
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

        boolean oldAttachmentModel = (baseProps.getProperty("oldAttachmentModel") != null);

        // Per-row inputs are used when background uploads are disabled or the profile is
        // accessible. Otherwise a single multi-file input is used.
        if (baseProps.get("disableBackgroundAttachments") != null
            || (up != null && up.mAccessible))
        {
            for (int p = 1; p <= max; p++)
            {
                String sDisplay = "";
                // Example, with prompts = 3. Rows 1 and 2 hide their add image. Row 3 shows it.
                // Rows 4 to 15 are not displayed but keep a visible image for when they are
                // revealed.
                if (p > prompts)
                    sDisplay = " style=\"display: none;\"";
                String sVis = "";
                // When prompts exceeds 15, no hidden rows remain to reveal, so every add image is
                // hidden.
                if (p < prompts || prompts > 15)
                    sVis = " style=\"visibility: hidden;\"";
                // A separator goes only between rows. Its colspan covers the label cell plus the
                // extra span.
                if (p > 1)
                    attachmentLines.append(
                          "<tr id=attachSep"
                          + postFix
                          + p
                          + sDisplay
                          + "><td colspan="
                          + (BugManager.getExtraSpan(req) + 1)
                          + "><HR></td></tr>");
                attachmentLines.append(
                      "<tr id=prompt"
                      + postFix
                      + p
                      + sDisplay
                      + "><td class=fitlabel> <table align=right cellpadding=0 cellspacing=0><tr><td>");
                if (!ContextManager.isAccessible(req))
                {
                    attachmentLines.append("<img "
                            + sVis
                            + " id=\"uploadImage"+postFix+p+"\""
                            + " src=\"<SUB REVISIONPREFIX>com/other/add.gif\""
                            + " onclick=\"addPrompt(" + setNumInsert + ");\""
                            + " alt=\"Add another attachment\">");
                }

                attachmentLines.append("</td></tr></table> <label for=\"upload"+postFix+p+"\"><SUB sAddAttachment></label>: </td>"
                     + "<td class=input> <input class=formInput type=\"file\" "+Filter.getNameAndId("upload"+postFix+p)+" value=\"<SUB uploadValue" + postFix + p + ">\"> </td>");
                // Folder/Comment/Version information
                attachmentLines.append(getRestOfAttachmentInput(req, oldAttachmentModel, folderRoot, postFix+p, sDisplay, hideComment, hideVersion));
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
                // The upload libraries are published separately, so the page template can place
                // them.
                req.mCurrent.put("sJSQUERYUPLOAD", "<script src=\"<SUB REVISIONPREFIX>jQuery-File-Upload-jquery-ui/js/vendor/jquery.ui.widget.js\"></script><script src=\"<SUB REVISIONPREFIX>jQuery-File-Upload-jquery-ui/js/jquery.iframe-transport.js\"></script><script src=\"<SUB REVISIONPREFIX>jQuery-File-Upload-jquery-ui/js/jquery.fileupload.js\"></script>\r\n");
        }

        return attachmentLines.toString();
    }
    
    /**
     * This returns true when the text contains both "</" and ">" anywhere, in any order. Empty
     * text gives false.
     */
    public static boolean htmlTest(String text) {

       if (text.length() > 0)
        {
            int idx = text.indexOf("</");
            int idx2 = text.indexOf(">");
            if (idx >= 0 && idx2 >= 0)
            {
               return true;
            }
        }
       return false;
    }



}
