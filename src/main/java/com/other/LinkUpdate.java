/*
 * Builds the bulk link-update page. It first runs the request chain with the page set to the main
 * menu, so that handler's output lands in the shared mCurrent map. It then points the page back at
 * this class and stores an HTML table of checkbox-guarded field rows under CHECKLIST. The SUB
 * tokens in those rows are left in place for substitution after this method returns.
 */
package com.other;

public class LinkUpdate implements Action
{
    public void process(Request h)
    {
        // Build the CHECKLIST string
        h.mCurrent.put("BULK","BULK");
        h.mCurrent.put("LINK","LINK");
        h.mCurrent.put("page","com.other.MainMenu");
        HttpHandler.getInstance().processChain(h);
        h.mCurrent.put("page","com.other.LinkUpdate");
        // The archive button is added only for a registered license; otherwise ARCHIVEBUTTON is
        // never set by this method.
        if (License.getInstance().isRegistered())
        {
            h.mCurrent.put("ARCHIVEBUTTON","<input type=\"submit\" name=\"ARCHIVE\" value=\"Archive\">");
        }

        UserProfile secUser = (UserProfile) h.mLongTerm.get("userProfile");
        // The struct is tied to the current context id and filled by populateDropdowns. The same
        // struct is later handed to getCustomRows, so both see the same context.
        BugStruct dropdownStruct = new BugStruct(ContextManager.getContextId(h));
        ModifyBug.populateDropdowns(h,dropdownStruct);

        // String constructs all the checkbox items for bulk updating
        String checklist = "";
        // Each row pairs a checkbox, named check plus a number, with an input or select for one
        // field. The checkbox numbers do not follow display order, so each row keeps its own
        // pairing.
        checklist +=
"\n<tr><td class=label><INPUT NAME=\"check5\" type=checkbox><SUB sNewStatus>:</td>"+
                "<td><select name=\"mNewStatus\"><SUB statusDropdown></select></td></tr>";
        checklist +=
"\n<tr><td class=label><INPUT NAME=\"check3\" type=checkbox><SUB sColumnAssignedTo>:</td>"+
                "<td><select name=\"mAssignedTo\"><SUB userDropdown></select></td></tr>";
        checklist +=
"\n<tr><td class=label><INPUT NAME=\"check22\" type=checkbox><SUB sDescription>:</td>"+
                "<td><textarea name=\"mDescription\" rows=5 cols=\"60\" wrap=\"soft\"></TEXTAREA></td></tr>";
        checklist +=
"\n<tr><td class=label><INPUT NAME=\"check6\" type=checkbox><SUB sColumnPriority>:</td>"+
                "<td><select name=\"mPriority\"><SUB priDropdown></select></td></tr>";
        checklist +=
"\n<tr><td class=label><INPUT NAME=\"check9\" type=checkbox><SUB sColumnProject>:</td>"+
                "<td><select name=\"mProject\"><SUB projectDropdown></select></td></tr>";
            checklist +=
"\n<tr><td class=label><INPUT NAME=\"check10\" type=checkbox><SUB sColumnArea>:</td>"+
                "<td><select name=\"mArea\"><SUB areaDropdown></select></td></tr>";
        checklist +=
"\n<tr><td class=label><INPUT NAME=\"check12\" type=checkbox><SUB sColumnEnvironment>:</td>"+
                "<td><select name=\"mEnvironment\"><SUB envDropdown></select></td></tr>";
        checklist +=
"\n<tr><td class=label><INPUT NAME=\"check11\" type=checkbox><SUB sColumnVersion>:</td>"+
                "<td><input name=\"mVersion\" value=\"\" size=20></td></tr>";
	checklist += 
"\n<tr><td class=label><INPUT NAME=\"check25\" type=checkbox><SUB sColumnNotifyList>:</td>"+
                "<td><textarea name=\"mNotifyList\" cols=\"40\" rows=3 wrap=\"off\"></TEXTAREA></td></tr>";
        // Custom-field rows from UserField are spliced in here, between the notify-list row and
        // the date rows, so they appear in that position on the page.
        checklist += UserField.getCustomRows(false,h,dropdownStruct,false,false,true,false,secUser,false,null);

        checklist += 
"\n<tr><td class=label><INPUT NAME=\"check13\" type=checkbox><SUB sColumnRequestedDueDate>:</td>"+
                "<td><input name=\"mRequestedDueDate\" value=\"\" size=20></td></tr>";
        checklist += 
"\n<tr><td class=label><INPUT NAME=\"check14\" type=checkbox><SUB sColumnActualCompletionDate>:</td>"+
                "<td><input name=\"mActualCompletionDate\" value=\"\" size=20></td></tr>";
        checklist += 
"\n<tr><td class=label><INPUT NAME=\"check17\" type=checkbox><SUB sColumnPercentComplete>:</td>"+
                "<td><input name=\"mPercentComplete\" value=\"\" size=20></td></tr>";
        checklist += 
"\n<tr><td class=label><INPUT NAME=\"check15\" type=checkbox><SUB sColumnEstimatedHours>:</td>"+
                "<td><input name=\"mEstimatedHours\" value=\"\" size=20></td></tr>";
        checklist += 
"\n<tr><td class=label><INPUT NAME=\"check16\" type=checkbox><SUB sColumnActualHours>:</td>"+
                "<td><input name=\"mActualHours\" value=\"\" size=20></td></tr>";
        checklist += 
"\n<tr><td class=label><INPUT NAME=\"check18\" type=checkbox><SUB sColumnParent>:</td>"+
                "<td><input name=\"mParent\" value=\"\" size=20></td></tr>";

        h.mCurrent.put("CHECKLIST",checklist);
    }
}
