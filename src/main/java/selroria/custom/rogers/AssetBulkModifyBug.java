/*
 * Builds the bulk-update page for the current bug set. process selects the bulk tab and loads the
 * bugs that match the user's set definition. It renders them as a table and fills request values
 * such as CHECKLIST, the archive button and, when cloning is allowed, a clone options table.
 * populateChecklist returns HTML table rows, one per standard field, each pairing a check-prefixed
 * checkbox with an input. A row is added only when the field's control for the user's groups is
 * null or read-write, and server properties can drop the version, area and project-management
 * rows.
 */
package selroria.custom.rogers;

import com.other.Action;
import com.other.AdminFieldControl;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.BugTrack;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.Group;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.NewBug;
import com.other.Request;
import com.other.SetDefinition;
import com.other.SimpleViewBug;
import com.other.UserField;
import com.other.UserProfile;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
This action lists the current bug set and allows
the user to archive bugs from the list.
*/
public class AssetBulkModifyBug implements Action {
	
	/**
	 * An offset parameter, when present, is copied into mLongTerm under OFFSET; without one,
	 * whatever OFFSET was stored before is left untouched.
	 */
	public void process(Request req) {
		
		MainMenu.setCurrentTab(req, "CURRENT_BULKUPDATE");
		req.mCurrent.put("BULK", "BULK");
		SetDefinition sd = MainMenu.getSetDefinition(req);
		BugManager bm = ContextManager.getBugManager(req);
		Vector buglist = bm.getBugList(sd, req);
		if (req.mCurrent.get("offset") != null) {
			req.mLongTerm.put("OFFSET", req.mCurrent.get("offset"));
		}
		// The table starts at row 0 of buglist and names com.other.BulkModifyBug, as a plain
		// string, as the action for its rows.
		req.mCurrent.put("BUGTABLE", MainMenu.generateBugTable(0, buglist, "com.other.BulkModifyBug", req));
        req.mCurrent.put("ARCHIVEBUTTON","<input type=\"submit\" name=\"ARCHIVE\" value=\"<SUB sArchive>\">");

		// The checklist comes from AssetSignOut.populateChecklist, so this page shows the
		// Location, Last Borrower and Days Needed rows rather than the rows built by
		// populateChecklist below.
		String checklist = AssetSignOut.populateChecklist(req);
		req.mCurrent.put("CHECKLIST", checklist);
		req.mCurrent.put("MAINMENUSUMMARY", "<p>");
		
		// maybe should do this for regular view too?  seems harmless.
		SimpleViewBug.clearHeader(req);
		// These slots are set to a single space so they render as blanks, and the header is taken
		// from the sHead string.
		req.mCurrent.put("sOptionBulkClone", " ");
		req.mCurrent.put("MENUGROUPS", " ");
		req.mCurrent.put("HEADER1", "<SUB sHead>");
		                                                                                
		// Clone options appear only when NO_CLONE is unset for this request and the user's groups
		// may create new issues; otherwise cloneTable is never set by this method.
		if (
			req.mCurrent.get(ConfigInfo.NO_CLONE)==null &&
			Group.groupsCanCreateNewIssues(
				req, (Vector) req.mLongTerm.get("group")
			)
		) {
			// History clearing starts checked and cloning history starts unchecked, so a plain
			// clone clears the originals' history unless the user unticks it.
			req.mCurrent.put("cloneTable", "\n<TD>\n" +
			"<TABLE border=1 cellspacing=0 cellpadding=10 align=right>\n" +
			"<TR>\n<TD>\n" +
			"<!-- names are capital so that select All/None do not interfere -->" +
			"<input type=checkbox name=cloneBugFlag>" +
			"<SUB sCloneSelectedBugs><BR>" +
			"- &nbsp;&nbsp;&nbsp;&nbsp;<input type=checkbox name=clearOriginalHistory CHECKED>" +	
			"<SUB sClearOriginalHistory><BR>" +
			"- &nbsp;&nbsp;&nbsp;&nbsp;<input type=checkbox name=recordCloningHistory>" +
			"<SUB sRecordCloningHistory></TD>");		
		}

	}
	

    /**
     * Besides returning the rows as one string, this stores calendarDateFormat, suppressChecked
     * and suppression in mCurrent. The result can be empty when every control check fails and
     * getCustomRows adds nothing.
     */
    public static String populateChecklist(Request req) {
	    UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
	    Vector groupNames = (Vector)req.mLongTerm.get("group");
	    Vector groups = ContextManager.getBugManager(req).getGroups(groupNames); 

		ConfigInfo ci = ContextManager.getConfigInfo(req);
        // bs is a blank record used only to carry defaults into populateDropdowns and
        // getCustomRows; it is never saved here.
        BugStruct bs = new BugStruct(ci.mContextId);
        Hashtable fieldControl = ci.getHashtable( ConfigInfo.FIELDCONTROL );
		String val;
		Properties server = ContextManager.getGlobalProperties(req);

		//popularize the format of the calendars correctly according to the 
		//user prefference
		req.mCurrent.put("calendarDateFormat", 
			ModifyBug.getDateFormatInput(up).toPattern() );
		
		String checklist = "";

		// initialize some defaults in bs
		Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
		String priorityDefault = HttpHandler.subst(
            "<SUB sDefaultPriority>", req, strings
        );
        // sDefaultPriority is a configured string; if it is not a number, parseInt throws, the
        // exception is swallowed, and mPriority keeps the BugStruct default.
        try {
            bs.mPriority = Integer.parseInt(priorityDefault);
        } catch (Exception ex) {}

        bs.mCurrentStatus = HttpHandler.subst(
            "<SUB sDefaultStatus>", req, strings
        );

        // The dropdown rows below emit only placeholders such as statusDropdown and priDropdown
        // rather than options, and this call runs first with the defaulted bs and the user's
        // groups.
        ModifyBug.populateDropdowns(req, groups, bs, fieldControl, null);

		String suppressString = "";
		// The box is pre-checked unless the server property noBulkDefaultSuppression exists at
		// all; its value is never read.
		if (server.get("noBulkDefaultSuppression") == null) {
			suppressString = "CHECKED";
		}
		req.mCurrent.put("suppressChecked", suppressString);
		// The suppressChecked placeholder inside the tag is substituted later with the value
		// stored just above, either CHECKED or an empty string.
		req.mCurrent.put("suppression", "<input id=\"suppress\" " +
			"name=\"bulkSuppress\" type=\"checkbox\" <SUB suppressChecked>>" +
			"<SUB sSuppressNotification>&nbsp;&nbsp;&nbsp;&nbsp;");

        // status
        val = NewBug.controlVal(
            req, MainMenu.STATUS, groups, fieldControl, null, false
        );
        // controlVal gives the field's access for the user's groups; a null result counts the same
        // as read-write, and any other value leaves the row out. Each later field uses this same
        // test.
        if ((val == null) || (val.equals(AdminFieldControl.READWRITE))) {
	        checklist += "\n<tr>";
			// The checkbox is named check followed by the field's constant, the pattern every row
			// in this method follows.
			checklist = checklist +  "<td class=fitlabel><INPUT NAME=\"check" + 
				MainMenu.STATUS + "\" type=checkbox>" +
				"<SUB sColumnStatus>:</td>";
            checklist = checklist +  
                "<td><select class=formInput name=\"mNewStatus\">" +
                "<SUB statusDropdown></select></td>";
			checklist +=  "</tr>\n";
        }

        //assigned to
        val = NewBug.controlVal(
            req, MainMenu.ASSIGNEDTO, groups, fieldControl, null, false
        );
        if ((val == null) || (val.equals(AdminFieldControl.READWRITE))) {
	        checklist += "<tr>";
			checklist =  checklist +  "<td class=fitlabel><INPUT NAME=\"check" +
				MainMenu.ASSIGNEDTO + "\" type=checkbox>" +
				 "<SUB sColumnAssignedTo>:</td>";
			checklist =  checklist +
				 "<td><select class=formInput name=\"mAssignedTo\">" +
                 "<SUB userDropdown></select></td>";
			checklist +=  "</tr>";
        }

        // description
        val = NewBug.controlVal(
            req, MainMenu.DESCRIPTION, groups, fieldControl, null, false
        );
        if ((val == null) || (val.equals(AdminFieldControl.READWRITE))) { 
	        checklist += "<tr>\n";
			// The rich-text check reads global properties for context 0, not the per-request
			// server properties fetched above.
			Properties globalProps = ContextManager.getGlobalProperties(0);
			String imgs="";
			// The expand and collapse image is added only when the request is not in accessible
			// mode.
			if (!ContextManager.isAccessible(req)) {
				imgs += "<img id=taImg " +
					 "src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" " +
				 "alt=\"<SUB sExpCol>\" title=\"<SUB sExpCol>\" border=0 " +
				 "onLoad=\"initTA('mDescription');\" " +
				 "onclick=\"expColTA(event,'mDescription');\">";
			}
			// The WYSIWYG toggle image is added unless rich text is disabled everywhere.
			if (BugTrack.disableAllRtf(globalProps, req) == false) {
				imgs +=  "<img src=\"<SUB REVISIONPREFIX>com/other/format.gif\" " +
					 "title=\"<SUB sWYSIWYG>\" alt=\"<SUB sWYSIWYG>\" border=0 " +
					 "onclick=\"toggleEditor('mDescription');\">";
			}
			checklist =  checklist +
				"<td class=fitlabel>" +
				"<table align=right cellpadding=0 cellspacing=0><tr><td>" +
				 imgs + "</td></tr></table>" +
				"<INPUT NAME=\"check" + MainMenu.DESCRIPTION + "\" " +
				 "type=checkbox><SUB sDescription>:</td>";
			// The textarea id and name are both mDescription, matching the initTA, expColTA and
			// toggleEditor calls in the images above.
			checklist =  checklist +
				 "<td><textarea class=fullLine id=\"mDescription\" " +
				 "name=\"mDescription\" rows=5 onkeyup=\"resizeTA" + 
				 "(event,this);\" onfocus=\"resizeTA(event,this);\" " +
				 "cols=\"60\" wrap=\"soft\">"+
				 "<SUB tr.mDescription></TEXTAREA></td>";
			checklist = checklist + "</tr><tr>\n";
        }

        // priority
        val = NewBug.controlVal(
            req, MainMenu.PRIORITY, groups, fieldControl, null, false
        );
        if ((val == null) || (val.equals(AdminFieldControl.READWRITE))) {
	        checklist += "<tr>\n";
			checklist =  checklist +  "<td class=fitlabel>" +
				 "<INPUT NAME=\"check" + MainMenu.PRIORITY +
				 "\" type=checkbox><SUB sColumnPriority>:</td>";
			checklist =  checklist +
				 "<td><select class=formInput name=\"mPriority\">" +
                 "<SUB priDropdown></select></td>";
			checklist +=  "</tr>";
        }

        // project
        val = NewBug.controlVal(
            req, MainMenu.PROJECT, groups, fieldControl, null, false
        );
        if ((val == null) || (val.equals(AdminFieldControl.READWRITE))) {
	        checklist += "<tr>\n";
			checklist =  checklist +  "<td class=fitlabel>" +
				"<INPUT NAME=\"check" + MainMenu.PROJECT +
				"\" type=checkbox><SUB sColumnProject>:</td>";
			checklist =  checklist +
				 "<td><select class=formInput name=\"mProject\">" +
                 "<SUB projectDropdown></select></td>";
			checklist +=  "</tr>\n";
        }

		// version
        if (server.get("disableVer") == null) {
			val = NewBug.controlVal(
				req, MainMenu.ENVIRONMENT, groups, fieldControl, null, false
			);
			if ((val == null) || (val.equals(AdminFieldControl.READWRITE))) {
				checklist +=  "\n<tr><td class=fitlabel>" +
					 "<INPUT NAME=\"check" + MainMenu.ENVIRONMENT + 
					 "\" type=checkbox><SUB sColumnEnvironment>:</td>" +
					 "<td><select class=formInput name=\"mEnvironment\">" +
					 "<SUB envDropdown></select></td></tr>";
			}

			val = NewBug.controlVal(
				req, MainMenu.VERSION, groups, fieldControl, null, false
			);
			if ((val == null) || (val.equals(AdminFieldControl.READWRITE))) {
				checklist +=  "\n<tr><td class=fitlabel>" +
					 "<INPUT NAME=\"check" + MainMenu.VERSION + 
					 "\" type=checkbox><SUB sColumnVersion>:</td>" +
					 "<td><input class=formInput name=\"mVersion\" value=\"\" " +
					 "size=20></td></tr>";
			}
		}

        // area
        if( server.get( "disableArea" ) == null ){
			val = NewBug.controlVal(
				req, MainMenu.AREA, groups, fieldControl, null, false
			);
			if ((val == null) || (val.equals(AdminFieldControl.READWRITE))) {
				checklist +=  "\n<tr><td class=fitlabel>" +
					 "<INPUT NAME=\"check" + MainMenu.AREA + 
					 "\" type=checkbox><SUB sColumnArea>:</td>" +
					 "<td><select class=formInput name=\"mArea\">" +
					 "<SUB areaDropdown></select></td></tr>";
			}
		}

		// notify list
		val = NewBug.controlVal(
			req, MainMenu.NOTIFYLIST, groups, fieldControl, null, false
		);
		if ((val == null) || (val.equals(AdminFieldControl.READWRITE))) {
			// getNotifyList builds this row itself from the notifyUserList placeholder, with the
			// checkbox and label passed in as its caption.
			checklist += "\n" + NewBug.getNotifyList (
				req, "<SUB notifyUserList>", 
				"<INPUT NAME=\"check" +
				MainMenu.NOTIFYLIST + "\" type=checkbox>" +
				"<SUB sColumnNotifyList>:", ""
			);
		}

		// custom fields
		checklist += UserField.getCustomRows(
			false, req, bs, false, false,
			true, false, up, false, null
		);
				
		// Setting disablepm drops every row from requested due date through parent.
		if (server.get("disablepm") == null) {
			// requested due date
			val = NewBug.controlVal(
				req, MainMenu.REQUESTEDDUEDATE,
				groups, fieldControl, null, false
			);
			if ((val == null) || (val.equals(AdminFieldControl.READWRITE))) {
				// The calendar image calls cal_show on BulkForm.mRequestedDueDate using
				// calendarDateFormat, which is why that value is stored at the start of this
				// method.
				checklist +=  "\n<tr><td class=fitlabel>" +
				    "<table align=right cellpadding=0 cellspacing=0><tr><td>" +
				     "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" " +
				     "title=\"<SUB sDateFormat><SUB sShowCalendar>\" " +
				     "alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 " +
				     "onclick=\"javascript:cal_show(event,'BulkForm." +
				     "mRequestedDueDate" +
				     "','<SUB calendarDateFormat>');\">" +
				    "</td></tr></table>" +
					 "<INPUT NAME=\"check" + MainMenu.REQUESTEDDUEDATE + 
					 "\" type=checkbox><SUB sColumnRequestedDueDate>:&nbsp;" +
					 "&nbsp;&nbsp;&nbsp;</td><td><input class=formInput " +
					 "name=\"" + "mRequestedDueDate"  + "\" size=20 " +
					 " onblur=\"javascript:checkDate(event,this);\">" +
					 "</td></tr>";
			}

			// actual completion date
			val = NewBug.controlVal(
				req, MainMenu.ACTUALCOMPLETIONDATE,
				groups, fieldControl, null, false
			);
			if ((val == null) || (val.equals(AdminFieldControl.READWRITE))) {
				// Same layout as the requested due date row, but aimed at
				// BulkForm.mActualCompletionDate.
				checklist +=  "\n<tr><td class=fitlabel>" +
				    "<table align=right cellpadding=0 cellspacing=0><tr><td>" +
				     "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" " +
				     "title=\"<SUB sDateFormat><SUB sShowCalendar>\" " +
				     "alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 " +
				     "onclick=\"javascript:cal_show(event,'BulkForm." +
				     "mActualCompletionDate" + 
				     "','<SUB calendarDateFormat>');\">" +
				    "</td></tr></table>" +
					 "<INPUT NAME=\"check" + MainMenu.ACTUALCOMPLETIONDATE + 
					 "\" type=checkbox><SUB sColumnActualCompletionDate>:" +
					 "&nbsp;&nbsp;&nbsp;&nbsp;</td><td><input class=formInput " +
					 "name=\"" + "mActualCompletionDate"  + "\" size=20 " +
					 " onblur=\"javascript:checkDate(event,this);\">" +
					 "</td></tr>";
			}

			//percent complete
			val = NewBug.controlVal(
				req, MainMenu.PERCENTCOMPLETE, groups, fieldControl, null, false
			);
			if ((val == null) || (val.equals(AdminFieldControl.READWRITE))) {
				checklist +=  "\n<tr><td class=fitlabel>" +
					 "<INPUT NAME=\"check" + MainMenu.PERCENTCOMPLETE + 
					 "\" type=checkbox><SUB sColumnPercentComplete>:</td>" +
					 "<td><input class=formInput name=\"mPercentComplete\" " +
					 "value=\"\" size=20></td></tr>";
			}

			// estimated hours
			val = NewBug.controlVal(
				req, MainMenu.ESTIMATEDHOURS, groups, fieldControl, null, false
			);
			if ((val == null) || (val.equals(AdminFieldControl.READWRITE))) {
				checklist +=  "\n<tr><td class=fitlabel>" +
					 "<INPUT NAME=\"check" + MainMenu.ESTIMATEDHOURS + 
					 "\" type=checkbox><SUB sColumnEstimatedHours>:</td>" +
					 "<td><input class=formInput name=\"mEstimatedHours\" " +
					 "value=\"\" size=20></td></tr>";
			}

			// actual hours
			val = NewBug.controlVal(
				req, MainMenu.ACTUALHOURS, groups, fieldControl, null, false
			);
			if ((val == null) || (val.equals(AdminFieldControl.READWRITE))) {
				checklist +=  "\n<tr><td class=fitlabel>" +
					 "<INPUT NAME=\"check" + MainMenu.ACTUALHOURS + 
					 "\" type=checkbox><SUB sColumnActualHours>:</td>" +
					 "<td><input class=formInput name=\"mActualHours\" value=\"\" " +
					 "size=20></td></tr>";
			}

			// parent
			val = NewBug.controlVal(
				req, MainMenu.PARENT, groups, fieldControl, null, false
			);
			if ((val == null) || (val.equals(AdminFieldControl.READWRITE))) {
				checklist +=  "\n<tr><td class=fitlabel>" +
					 "<INPUT NAME=\"check" + MainMenu.PARENT + 
					 "\" type=checkbox><SUB sColumnParent>:</td>" +
					 "<td><input class=formInput name=\"mParent\" value=\"\" " +
					 "size=20></td></tr>";
			}
		}// end pm


		// Rows are returned in a fixed order: status, assigned to, description, priority, project,
		// environment, version, area, notify list, custom fields, then the project-management
		// fields.
		return checklist;
	}

}
