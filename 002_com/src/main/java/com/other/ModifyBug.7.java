package com.other;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ModifyBug implements Action
{

	/**
	 * Fills req.mCurrent with values and HTML fragments for the edit page's SUB tags. A read-only
	 * request, a failed security filter or a failed grouping check sets page to com.other.error
	 * and returns early.
	 */
	public static void setupBugDetailTable(BugStruct bs, Request req)
	{
		WorkflowStruct wf = null;
		Hashtable fieldControl = null;
		
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		BugManager bm = ContextManager.getBugManager(req);
		Properties props = ContextManager.getGlobalProperties(req);
		boolean mobile = false;
		
		// The session MOBILE flag chooses only the attachment inputs. detectMobile below chooses
		// the editor script separately.
		if (req.mLongTerm.get("MOBILE") != null)
			mobile = true;
		
		if (MainMenu.detectMobile(req))
		{
			req.mCurrent.put("sTinyMCEConfig", "<script type=\"text/javascript\" src=\"<SUB REVISIONPREFIX>tiny_mce/tiny_mce.js\"><script language=\"javascript\" type=\"text/javascript\" src=\"<SUB REVISIONPREFIX>tiny_mce/plugins/atd/editor_plugin.js\"></script></script><script type=\"text/javascript\" src=\"<SUB URLADD>&page=com.other.TinyMceConfigSm\"></script>");			
		}

		// check readonly
		String readonly = req.getAttribute("READONLY");
		if (readonly != null && readonly.equals("1"))
		{
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		req.mCurrent.put("calendarDateFormat", getDateFormatInput(up).toPattern());

		Vector groupNames = (Vector)req.mLongTerm.get("group");		
		Vector groups = bm.getGroups(groupNames);
		
		// The form carries the record's last-modified time in milliseconds as staleDataCheck. On a
		// workflow-error reload, the value from the first submission replaces it.
		req.mCurrent.put("staleDataCheck", "" + bs.mDateLastModified.getTime());
		
		// reload stale data check and suppress checkbox
		if (req.mCurrent.get("WF_ERROR_RELOAD") != null)
		{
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
		// When no SECFILTER list is present, only the grouping permission check below applies.
		// checkSecurityBypass is tested before the filters.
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
			if (req.mCurrent.get("cloneBugSetup") == null)
				req.mCurrent.put("cloneBugInfo", "<A id=createCloneLink HREF=\"<SUB URLADD>&page=com.other.CloneBug&bugId=<SUB bs.mId><SUB sCloneLinkParameters>\">" +
					"<SUB sCreateClone></A>");
			else
			{
				String clearHistory = "CHECKED";
				
				// Clearing the original history is checked by default unless uncheckCloningHistory
				// is set.
				if (props.get("uncheckCloningHistory") != null)
					clearHistory = "";
				
				if (req.mCurrent.get("recordCloningHistory") != null)
					req.mCurrent.put("recordCloningHistoryChecked", "CHECKED");
				
				String esaCloneAll = "";						
				// CardiganGroup is read from the global properties of context 0, not from the
				// request's context.
				Properties props0 = ContextManager.getGlobalProperties(0);
				if ("1".equals(props0.get("CardiganGroup")))
					esaCloneAll += "<br><input type=\"checkbox\" name=esaCloneAll> Clone Risk / Plans and Actions \n";				
							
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
			wf = WorkflowStruct.matchNewEntryWf(req, bs, null, newBug);
		}
		
		// A workflow lock sends the request to com.other.ViewBug with the lock message and
		// re-dispatches it through processChain. The return is needed so that no editable fields
		// are built for a locked record. The message falls back to LOCKED when wfLockMessage is
		// null or empty.
		if (wf != null && wf.wfLockBug == 1)
		{ 			
			req.mCurrent.put("page", "com.other.ViewBug"); 			
			String lockMessage = "LOCKED";
 			
 			if (wf.wfLockMessage != null && wf.wfLockMessage.length() > 0)
 				lockMessage = wf.wfLockMessage;
 							
			req.mCurrent.put("errorMessage", "<p><center><b><span style='color: red'>" + lockMessage + "</span></b></center></p>");
			
			HttpHandler.getInstance().processChain(req);
			return;
		}
		
		// check if we should override field control settings
		if (req.mCurrent.get(ConfigInfo.ALT_FIELD_CONTROL) == null)
		{
			// An ALT_FIELD_CONTROL table in the request replaces the configured field control
			// entirely.
			fieldControl = (Hashtable)ci.getHashtable(ConfigInfo.FIELDCONTROL);
		} 
		else 
		{
			fieldControl = (Hashtable)req.mCurrent.get(ConfigInfo.ALT_FIELD_CONTROL);
		}
		
		HttpHandler.populateObject(req.mCurrent, "bs.", bs, up);
		
		tweakBug(req, "bs.", bs);
		
		// fix date formatting		
		if (!bm.isParent(bs.mId) || "1".equals(props.getProperty("regularFieldsForPM")))
		{
			try 
			{
				// A later put under the same key replaces the earlier value, so these date puts
				// must stay after populateObject.
				req.mCurrent.put("bs.mActualCompletionDate", fixDateInput(bs.mActualCompletionDate, up));
				req.mCurrent.put("bs.mRequestedDueDate", fixDateInput(bs.mRequestedDueDate, up));									
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}

							
		// do field control on built-ins

		populateDropdowns(req, groups, bs, fieldControl, wf);		
		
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
			
			int parentSpan = 1;
			
			// The parent field spans one column unless enableParentPicker is set.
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
		
		NewBug.builtinTextField(bs, false, req, MainMenu.PARENT, "sColumnParent", "mParent", "bs.mParent", 1, 20, 
				false, fieldControl, wf);
		
		// text fields
		
		String val = NewBug.controlVal(req, MainMenu.SUBJECT, groups, fieldControl, wf, false);
		String mand = NewBug.controlVal(req, MainMenu.SUBJECT, groups, fieldControl, wf, true);
		// A field is mandatory when its control value is present and is not "0".
		boolean isMandatory = ((mand != null) && !mand.equals("0"));
		
		int cols = BugManager.getExtraSpan(req);
		
		String str = "<td class=remainder style=\"padding-right: 6px;\" colspan=" + cols + "><input class=fullLine name=\"mSubject\" id=\"mSubject\" value=\"<SUB bs.mSubject>\" size=80></td>";
		
		// smallSubjectField narrows the subject to one column. The read-only rendering below then
		// uses that same width.
		if (props.get("smallSubjectField") != null)
		{			
			cols = 1;
			
			str ="<td class=input style=\"padding-right: 6px;\" colspan=" + cols + "><input class=formInput name=\"mSubject\" id=\"mSubject\" value=\"<SUB bs.mSubject>\"></td>";
		}
		
		// A null control value means no rule applies, so the field is editable. READONLY or AC
		// renders it read-only. Any other value sets no builtin entry here.
		if (val == null || AdminFieldControl.READWRITE.equals(val) || AdminFieldControl.HIDDENHISTORY.equals(val))
		{			
			req.mCurrent.put("builtin" + MainMenu.SUBJECT, NewBug.getLabel(req, "mSubject", "sColumnSubject", false, isMandatory, false, null) +
				str);
		} else if (AdminFieldControl.READONLY.equals(val) || AdminFieldControl.AC.equals(val))
		{
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.SUBJECT, "sColumnSubject", "bs.mSubject", "", cols, 
					fieldControl, wf);
		}
		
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

		
		if (props.getProperty("showRejectedCount") != null)
			req.mCurrent.put("rejectedCount", " (<SUB sColumnRejectedCount>=" + bs.mRejectedCount + ")"); 			
			
		
		// dropdowns
		NewBug.builtinDropdown(bs, false, req, MainMenu.ASSIGNEDTO, "sColumnAssignedTo", "mAssignedTo", "userDropdown", "bs.mCurrentAssignedTo", 
				fieldControl, wf);
		
		// Only the status dropdown is told whether the record is new.
		boolean newBug = bs.mId == -1;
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
		


		req.mCurrent.put("customFields", UserField.getCustomRows(false, req, bs, false, false, false, false,up, false, wf));
 		
		String firstDesc = "";
		
		// With no history, both descriptions stay empty strings. Text is HTML-escaped before
		// fixDescription runs.
		if (bs.mBugHistory != null && bs.mBugHistory.size() > 0)
		{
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
		
		if (props.getProperty("enableLastDescOnlyIfClosed") != null)
		{
			Hashtable strings = (Hashtable)ci.getHashtable(ConfigInfo.STRINGS);
			
			String closedComp = (String)HttpHandler.subst("<SUB sClosedComparison>", req, strings);
			
			// The status is matched as a substring of the sClosedComparison text. For example,
			// with "Closed,Resolved", a status of "Closed" is found and "Open" is not, so only the
			// latter blanks VIEWBUGLASTDESCFIELD.
			if (closedComp == null || closedComp.indexOf(bs.mCurrentStatus) < 0)
				req.mCurrent.put("VIEWBUGLASTDESCFIELD", " ");			
		}
		
		req.mCurrent.put("bs.LastDescription", lastDesc);
				
		NewBug.builtinFieldReadOnly(bs, req, MainMenu.FIRSTDESCRIPTION, "sFirstDescription", "bs.FirstDescription", "", 
				BugManager.getExtraSpan(req), fieldControl, wf);
		NewBug.builtinFieldReadOnly(bs, req, MainMenu.LASTDESCRIPTION, "sLastDescription", "bs.LastDescription", "", 
				BugManager.getExtraSpan(req), fieldControl, wf);

		// textareas
		val = NewBug.controlVal(req, MainMenu.DESCRIPTION, groups, fieldControl, wf, false);
		mand = NewBug.controlVal(req, MainMenu.DESCRIPTION, groups, fieldControl, wf, true);		
		isMandatory = ((mand != null) && !mand.equals("0"));
		
		if (val == null || AdminFieldControl.READWRITE.equals(val) || AdminFieldControl.HIDDENHISTORY.equals(val))
		{
			req.mCurrent.put("builtin" + MainMenu.DESCRIPTION, NewBug.getLabel(req, "mDescription", "sDescription", false, isMandatory, false, null) + 
					NewBug.getTextArea(req, "mDescription", "<SUB prepopulateDescription>"));
		}		
						
		ViewBug.showDiscussion(req, bs, up, wf, true);


		
		// notify list		
		val = NewBug.controlVal(req, MainMenu.NOTIFYLIST, groups, fieldControl, wf, false);
		
		String notifyUserList = BugStruct.notifyListWithTags(bs.mContextId, bs.mNotifyList, "\n");		
		req.mCurrent.put("notifyUserList", notifyUserList);
		
		if (val == null || AdminFieldControl.READWRITE.equals(val) || AdminFieldControl.HIDDENHISTORY.equals(val))
		{
			req.mCurrent.put("builtin" + MainMenu.NOTIFYLIST, NewBug.getNotifyList(req, "<SUB notifyUserList>", "<SUB sColumnNotifyList>:", ""));
		} else {
			ViewBug.getNotifyListReadOnly(req, groups, fieldControl, wf);
		}		
		
		// notification suppression
		String suppressString = "";
		
		if (props.get("defaultSuppression") != null)
			suppressString = "CHECKED";
			
		// This put overwrites any suppressChecked value set during the earlier reload check. That
		// is why the reload check is repeated just below.
		req.mCurrent.put("suppressChecked", suppressString);
		
		// reload suppress check
		if (req.mCurrent.get("WF_ERROR_RELOAD") != null)
		{
			if (req.mCurrent.get("suppress") != null || req.mCurrent.get("bottomSuppress") != null)
			{
				req.mCurrent.put("suppressChecked", " CHECKED");
			}			
		}		
		
		// children
		Hashtable attr = MainMenu.getAttr(req);
		Vector allColumns = MainMenu.getColumns(ci, req);
		allColumns = ViewBug.calcAllColumns(ci, req, allColumns, attr);
		
		boolean disableColorCodes = false;
		
		if (up != null && up.mDisableColorCodes)
			disableColorCodes = true;
						
		// GENERATECHILDTABLE_0 is set only for the duration of this call and removed afterwards,
		// so later substitution does not see it.
		req.mCurrent.put("GENERATECHILDTABLE_0", "1");
		req.mCurrent.put("CHILDTABLE", ViewBug.generateChildTable(0, req, allColumns, attr, bs, up, false, true, false, true, disableColorCodes));		
		req.mCurrent.remove("GENERATECHILDTABLE_0");
		
		// attachments
		val = NewBug.controlVal(req, MainMenu.ATTACHMENTS, groups, fieldControl, wf, false);
		
		// The prompt count is computed even when attachments end up read-only.
		int prompts = getAttachmentPrompts(req, props);
		
		if (val == null || AdminFieldControl.READWRITE.equals(val) || AdminFieldControl.HIDDENHISTORY.equals(val))
		{
			String attachmentLines = "";
			// add existing attachments
			String currentAttachments = getAttachTable(req, "" + bs.mId, bm.mContextId, true, up);
			
			if (mobile)
			{				
				if (currentAttachments.length() > 0)
					attachmentLines += "<tr><td colspan=" + (BugManager.getExtraSpan(req) + 1) + ">" + currentAttachments + "</td></tr>";
				
				attachmentLines += getAttachmentInputsMobile(prompts, req);
			} else {
				if (currentAttachments.length() > 0)
					attachmentLines += "<tr><td colspan=" + (BugManager.getExtraSpan(req) + 1) + ">" + currentAttachments + " </td></tr>";
				
				attachmentLines += getAttachmentInputs(bm, bs.mId, prompts, req);
			}

			req.mCurrent.put("builtin" + MainMenu.ATTACHMENTS, attachmentLines);
		} else {			
			ViewBug.getAttachmentListReadOnly(req, groups, fieldControl, "" + bs.mId, up, wf);
		}			

		// bug history
		req.mCurrent.put("bugHistory", bugHistoryTable(req, bs, null, fieldControl, wf, up));
		
		// field order string
		String forPage = "MODIFYBUG";
		
		// FOR_PAGE overrides the page key used for field order, which defaults to MODIFYBUG.
		if (req.mCurrent.get("FOR_PAGE") != null)
			forPage = (String)req.mCurrent.get("FOR_PAGE");
						
		req.mCurrent.put("FIELDORDER", AdminFieldOrder.getFieldOrder(req, bs, forPage, wf));		
		
		// This must run last, because the history table and field order above still read the
		// record's entries.
		bs.clearBugEntries();
	}
}
