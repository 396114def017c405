/*
 * Renders the read-only view page for one issue. `process` resolves the requested id, which may be
 * shifted by previous/next jump parameters, then loads the full record and applies the security
 * filters and permission checks. It then fills `req.mCurrent` with template values for each
 * built-in field, custom fields, descriptions, discussion, attachments, the notify list,
 * navigation links, the email respond/forward forms and a child-issue table. The static helpers
 * write their output into `req.mCurrent` rather than returning it, so call order matters: the
 * resolved `bugId` must be in `mCurrent` before `populateLinks` runs, and the description builtin
 * must exist before `showDiscussion` appends to it. After the page values are set, `process` can
 * replace the response with a Word or PDF download stored under "RAW".
 */
package com.other;

import com.other.pdf.GeneratePDF;

import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Action whose `process` handles one view request; the public static helpers are also called from
 * elsewhere with a `Request` that already holds the needed `mCurrent` and `mLongTerm` entries.
 */
public class ViewBug implements Action
{	
	/**
	 * Key in `req.mCurrent`. When it is present, `populateLinks` builds the edit link without the
	 * `addStateInfo` onClick handler.
	 */
	public static final String FOR_NOTIFICATION = "FOR_NOTIFICATION";

	// resolves goPrevious/goNext jump requests against the current bug list
	public static long getPrevOrNextId(Request req, long bugId) {
		// Starting value, returned unchanged when no jump is requested, the bug is not in the
		// list, or the requested direction has no neighbour.
		long ret = bugId;
		int goPrev = -1;
		int goNext = -1;
		try {
			// A missing parameter becomes the string "null", which `parseInt` rejects, so absent
			// and unparsable values both leave -1.
			goPrev = Integer.parseInt("" + req.mCurrent.get("goPrevious"));
		}
		catch (Exception ex)
		{	
		}
		try {
			goNext = Integer.parseInt("" + req.mCurrent.get("goNext"));
		}
		catch (Exception ex)
		{	
		}
		// With neither parameter set, return at once so the bug list is not loaded.
		if (goPrev == -1 && goNext == -1) {
			return ret;
		}
			
		SetDefinition sd = MainMenu.getSetDefinition(req);
		BugManager bm = ContextManager.getBugManager(req);
		BugStruct viewBug = null;

		BugStruct current = null;
		BugStruct previous = null;
		BugStruct next = null;				
		Vector previousVector = new Vector();
		boolean found = false;

		// The list is reversed before walking, and the same walk is used in `populateLinks`, so
		// "previous" here and there mean the same neighbour. Example: reversed list [A,B,C,D,E]
		// with `bugId` C gives previous B, `previousVector` [A,B] and next D.
		Vector buglist = bm.getBugList(sd, req);
		Collections.reverse(buglist);
		Enumeration e = buglist.elements();
		while (e.hasMoreElements()) {
			current = (BugStruct) e.nextElement();
			// Ids are compared as strings.
			if ((current.mId + "").equals("" + bugId)) {
				found = true;
				break;
			}
			else {
				previous = current;
				previousVector.addElement(previous);
			}	
		}
		// The enumeration resumes right after the match, so `nextElement` yields the following
		// bug. If the match was last, `NoSuchElementException` is swallowed and next stays null.
		if (found && next == null) {
			try {
				next = (BugStruct) e.nextElement();
			}
			catch (Exception ex) {}
		}
		

			// A value of 1 means the immediate neighbour; previous is checked before next, so if
			// both parameters are 1 the previous bug wins.
			if (previous != null && goPrev == 1) {
				return previous.mId;
			}
			else if (next != null && goNext == 1) {
				return next.mId;
			}

			Properties props = ContextManager.getGlobalProperties(req);
			boolean jumpLinks = props.getProperty("enableJumpLinks") != null;

			BugStruct temp = null;
			// Jump back by converting the distance into an index from the start of
			// `previousVector`, clamped at 0. Example: 15 predecessors and `goPrevious`=10 give
			// index 5, ten places back; 4 predecessors give -6, clamped to 0, the first bug.
			if (previous != null && goPrev > 1) {
				goPrev = previousVector.size() - goPrev;
				if (goPrev < 0) {
					goPrev = 0;
				}
				temp = (BugStruct) previousVector.elementAt(goPrev);
				return temp.mId;
			}
			else if (next != null && goNext > 1) {
				// Jump forward: next is already one step ahead, so `goNext`-1 more reads are
				// needed. Example: `goNext`=10 gives count 9, and the ninth read after next is ten
				// places after the bug. If the list ends early, the last bug read is returned.
				int count = goNext - 1;
				while (e.hasMoreElements()) {
					count--;
					temp = (BugStruct) e.nextElement();
					if (count <= 0) {
						return temp.mId;
					}
				}
				return temp.mId;
			}
			
		return ret;
	}
	
	/**
	 * Puts the view, edit, previous/next and jump link markup into `req.mCurrent`. The `<SUB ...>`
	 * placeholders are left for the later template substitution, and each "plain" variant is a
	 * text form for non-HTML output.
	 */
	public static void populateLinks(Request req) {
		int contextId = ContextManager.getContextId(req);

		// The view link carries the CONTEXT id so it opens in the same context; the previous/next
		// links below do not add it.
		req.mCurrent.put("viewString", "<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&CONTEXT=" + contextId + "&bugId=<SUB bugId>\">[<SUB sViewBug>]</A>");
		req.mCurrent.put("plainViewString", "[<SUB sViewBug>]: <SUB URLADD>&page=com.other.ViewBug&CONTEXT=" + contextId + "&bugId=<SUB bugId>");

		Vector groupNames = (Vector) req.mLongTerm.get("group");
		Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);

		// The new-bug and main-menu links are only added when the caller sets `addExtraLinks`.
		if (req.mCurrent.get("addExtraLinks") != null) {
			req.mCurrent.put("newString", "<A HREF=\"<SUB URLADD>&page=com.other.NewBug\">[<SUB sNewBug>]</A>");
			req.mCurrent.put("plainNewString", "[<SUB sNewBug>]: <SUB URLADD>&page=com.other.NewBug");

			req.mCurrent.put("mainmenuString", "<A HREF=\"<SUB URLADD>&page=com.other.MainMenu\">[<SUB sMainMenu>]</A>");
			req.mCurrent.put("plainMainmenuString", "[<SUB sMainMenu>]: <SUB URLADD>&page=com.other.MainMenu");
		}

		SetDefinition sd = MainMenu.getSetDefinition(req);
		BugManager bm = ContextManager.getBugManager(req);

		// A user who is not globally read-only but belongs to a read-only group loses the edit
		// link for this bug when it fails the security filters checked with the extra true flag. A
		// missing or bad `bugId`, or a lookup error, leaves `readonly` as it was.
		boolean readOnlyGroup = Group.memberOfReadonlyGroup(groups);
		boolean readonly = MainMenu.isReadOnly(req);
		if (!readonly && readOnlyGroup) {
			BugStruct viewBug = null;
			
			long bugId = -1;
			try {
				bugId = Long.parseLong("" + req.mCurrent.get("bugId"));
				viewBug = bm.getFullBug(bugId);
				if (!FilterStruct.bugPassesFilters(sd.mSecFilterVector, viewBug, req, true)) {
					readonly = true;
				}
			}
			catch (Exception ex)
			{	
			}
		}
		// The edit link is set to an empty string when read-only so the template placeholder
		// renders nothing.
		if (!readonly) {
			String addStateJS = "";
			if (req.mCurrent.get(FOR_NOTIFICATION) == null) {
				addStateJS = " onClick=\"return addStateInfo(this);\"";
			}	
			req.mCurrent.put("editString", "<A HREF=\"<SUB URLADD>&page=com.other.ModifyBug&CONTEXT=" + contextId + "&bugId=<SUB bugId>\"" + addStateJS + "><span class=editLink>[<SUB sEditBug>]</span></A> &nbsp;&nbsp;&nbsp;&nbsp;");
			req.mCurrent.put("plainEditString", "[<SUB sEditBug>]: <SUB URLADD>&page=com.other.ModifyBug&CONTEXT=" + contextId + "&bugId=<SUB bugId>");
		}
		else {
			req.mCurrent.put("editString", "");
		}

		// Fast mode uses global properties of context 0. The links only carry
		// `goPrevious`/`goNext`, and `getPrevOrNextId` resolves them on the next request, so the
		// bug list is not walked here.
		if (ContextManager.getGlobalProperties(0).get("fasterNextPrevLinks") != null) {
			req.mCurrent.put("previousString", "<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId=<SUB bugId>&goPrevious=1\">[<SUB sPreviousBug>]</A>");
			req.mCurrent.put("nextString", "<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId=<SUB bugId>&goNext=1\">[<SUB sNextBug>]</A>");
			Properties props = ContextManager.getGlobalProperties(0);
			if (props.getProperty("enableJumpLinks") != null) {
				req.mCurrent.put("prev10String", "<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId=<SUB bugId>&goPrevious=10\">[<SUB sPrevious10>]</A>");
				req.mCurrent.put("next10String", "<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId=<SUB bugId>&goNext=10\">[<SUB sNext10>]</A>");
			}
		}
		else if (sd != null) {

			// Otherwise the neighbour ids are computed now by walking the same reversed bug list
			// as `getPrevOrNextId`.
			BugStruct viewBug = null;
			
			long bugId = -1;
			try {
				bugId = Long.parseLong("" + req.mCurrent.get("bugId"));
				viewBug = bm.getFullBug(bugId);
			}
			catch (Exception ex)
			{	
			}

			BugStruct current = null;
			BugStruct previous = null;
			BugStruct next = null;				
			Vector previousVector = new Vector();
			boolean found = false;
	
			Vector buglist = bm.getBugList(sd, req);
			Collections.reverse(buglist);
			Enumeration e = buglist.elements();
			while (e.hasMoreElements()) {
				current = (BugStruct) e.nextElement();
				// Matches against the `bugId` string in `mCurrent`, which `process` sets to the
				// already resolved id before calling this method.
				if ((current.mId + "").equals(req.mCurrent.get("bugId"))) {
					found = true;
					break;
				}
				else {
					previous = current;
					previousVector.addElement(previous);
				}	
			}
			if (found) {
				try {
					next = (BugStruct) e.nextElement();
				}
				catch (Exception ex) {}
			}
	
			Properties props = ContextManager.getGlobalProperties(req);
			boolean jumpLinks = props.getProperty("enableJumpLinks") != null;
	
			if (previous != null) {
				req.mCurrent.put("previousString", "<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId=" + previous.mId + "\">[<SUB sPreviousBug>]</A>");
				if (jumpLinks) {
					BugStruct temp = null;
					// With at least 10 predecessors, the jump link points ten back (index
					// size-10). With 2 to 9 it points to the first bug, labelled `sJumpFirst`.
					// With exactly 1, no jump link is made because the previous link already
					// reaches it.
					if (previousVector.size() >= 10) {
						temp = (BugStruct) previousVector.elementAt(previousVector.size() - 10);
						req.mCurrent.put("prev10String", "<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId=" + temp.mId + "\">[<SUB sPrevious10>]</A>");
					}
					else if (previousVector.size() > 1) {
						temp = (BugStruct) previousVector.firstElement();
						req.mCurrent.put("prev10String", "<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId=" + temp.mId + "\">[<SUB sJumpFirst>]</A>");
					}
				}	
			}
			if (next != null) {
				req.mCurrent.put("nextString", "<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId=" + next.mId + "\">[<SUB sNextBug>]</A>");
				if (jumpLinks) {
					// Reads up to nine bugs past next; the ninth is ten places after the current
					// bug. The counter drops before each read, so the loop stops after nine tries
					// even when the list runs out.
					int count = 9;
					BugStruct temp = null;
					while (count != 0) {
						try {
							count--;
							temp = (BugStruct) e.nextElement();
							// The full `sNext10` link is set only when all nine reads succeed.
							if (count == 0) {
								req.mCurrent.put("next10String", "<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId=" + temp.mId + "\">[<SUB sNext10>]</A>");
							}
						}
						catch (Exception ex) {
							// An exhausted enumeration throws on `nextElement`. The last bug read
							// so far gets an `sJumpLast` link, and later failed tries set the same
							// value again. If nothing followed next, temp is null and no jump link
							// is set.
							if (temp != null) {
								req.mCurrent.put("next10String", "<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId=" + temp.mId+ "\">[<SUB sJumpLast>]</A>");
							}
						}
					}
				}
			}
		}
		// Called last so a registered hookup sees, and can replace, every link value set above.
		HookupManager.getInstance().callHookup("com.other.ModifyBug.populateLinksOverride", req, req);
	}

	/**
	 * Adds the notify-list row in HTML and text-only forms unless field control marks the field
	 * HIDDEN. The list itself comes from the `notifyUserList` placeholder that `process` sets.
	 */
	public static void getNotifyListReadOnly(Request req, Vector groups, Hashtable fieldControl, WorkflowStruct wf) {
		String val = NewBug.controlVal(req, MainMenu.NOTIFYLIST, groups, fieldControl, wf, false);

		if (!AdminFieldControl.HIDDEN.equals(val)) {

			req.mCurrent.put("builtin" + MainMenu.NOTIFYLIST, "<tr><td class='fitlabel aligntop' colspan=1><SUB sColumnNotifyList>:</td>" +
									  "<td class=remainder colspan=" + BugManager.getExtraSpan(req) + "><DIV class=\"fullLine rounded-corners rounded-corners-padding\"><SUB notifyUserList>&nbsp;</DIV></td>" + 
									  "</tr>");

			req.mCurrent.put("textOnlyBuiltin" + MainMenu.NOTIFYLIST, "<SUB sColumnNotifyList> : <SUB notifyUserList>\n");		
		}
	}
	
	public static void getAttachmentListReadOnly(Request req, Vector groups, Hashtable fieldControl, String bugId, UserProfile up, WorkflowStruct wf)
	{	
		String val = NewBug.controlVal(req, MainMenu.ATTACHMENTS, groups, fieldControl, wf, false);
		// Cleared first so a hidden field or an empty attachment table leaves no row from an
		// earlier call on the same request.
		req.mCurrent.remove("builtin" + MainMenu.ATTACHMENTS);
		// The `AnonLinks` flag is passed on to the attachment table builder.
		boolean anonymous = (req.mCurrent.get("AnonLinks") != null);
		if (!AdminFieldControl.HIDDEN.equals(val)) {
			String currentAttachments = ModifyBug.getAttachTable(req, bugId, ContextManager.getContextId(req), false, anonymous, up);
		
			// The row is added only when the table has content; the row spans the label column
			// plus the extra span.
			if (currentAttachments != null && currentAttachments.length() > 0) {
				req.mCurrent.put("builtin" + MainMenu.ATTACHMENTS, 
					"<tr><td colspan=" + (BugManager.getExtraSpan(req) + 1) + ">" + currentAttachments + " </td></tr>");
				req.mCurrent.put("textOnlyBuiltin" + MainMenu.ATTACHMENTS, "<SUB TEXTONLYATTACHMENTLIST>\n");
			}	
		}
		
				
	}

	/**
	 * Builds the discussion HTML from the history entries, newest index first. It returns null
	 * when there is no history, and callers treat that as empty. On an exception the error is
	 * logged and the text built so far is returned.
	 */
	public static StringBuffer getDiscussion(Request req, BugStruct bs, UserProfile up)
	{
		if (bs.mBugHistory == null || bs.mBugHistory.size() == 0) {
			return null;
		}

		Properties props = ContextManager.getGlobalProperties(req);
		boolean discussionOutlookFormat = props.get("discussionOutlookFormat") != null;
		boolean discussionOutlookFormatAllEntries = props.get("discussionOutlookFormatAllEntries") != null;

		SimpleDateFormat outlookDate = new SimpleDateFormat("dd MMMMMMMMM yyyy HH:mm");
		StringBuffer fieldHistory = new StringBuffer();
		
		// Space-separated history indexes posted from the forward form's hidden
		// `checkedHistoryCheckboxes` field; missing tokens give an empty vector.
		StringTokenizer st = new StringTokenizer(req.getAttribute("checkedHistoryCheckboxes"));
		Vector checkedHistoryBoxes = new Vector();
		while (st.hasMoreElements()) {
			checkedHistoryBoxes.addElement(st.nextToken());
		}					

		try {			
			// The history is read from the full struct returned here, not the one passed in.
			bs = QuickSearch.getFullBugStruct(bs);
			// Walks from the highest index down, so the output lists entries in reverse index
			// order.
			for (int h = bs.mBugHistory.size() - 1; h >= 0; h--) {
				// With `discussionOutlookFormatAllEntries`, every entry except the highest index
				// is shown. Otherwise, without outlook format, all entries are shown. With outlook
				// format, only indexes in the checked list are shown: the extra condition adds
				// nothing, because containing an index already means the list is not empty.
				// Example: 5 entries with checked "1 3" gives entry 3 and then entry 1.
				if (discussionOutlookFormatAllEntries ? h!=bs.mBugHistory.size()-1 : 
						(!discussionOutlookFormat || ((h!=bs.mBugHistory.size()-1 || !checkedHistoryBoxes.isEmpty()) && checkedHistoryBoxes.contains(""+h)))) {
					BugEntry be = (BugEntry) bs.mBugHistory.elementAt(h);				
					String sValue = be.mDescription;

					// When PASSIT is set, entries whose text starts with a mass-update or
					// import/auto prefix are left out.
					if (ServerConstants.PASSIT && 
							(sValue.startsWith("Mass Update") || sValue.startsWith("MassUpdate") || sValue.startsWith("import") || sValue.startsWith("manual import") || sValue.startsWith("auto"))) {
						continue;
					}
					else if (sValue != null && sValue.equals("<!-- FIT_TINY -->")) {
						continue;
					}	
					else if (sValue != null && sValue.length() > 0) {
						SimpleDateFormat sdf = ModifyBug.getShortDateTimeFormat(up);

						// The separator numbers entries from 1: index 0 is shown as "[1]",
						// followed by the date/author line from `MainMenu`.
						String separator = "[" + (h + 1) + "]" + 
											MainMenu.getDescSep(sdf, be, "<br>");
														
						Properties props0 = ContextManager.getGlobalProperties( 0 );
						// When this context-0 property is "1", the separator is rebuilt with a
						// date-only format and carries no "[n]" number.
						if( "1".equals(props0.get("ESARISKMGR")) ) {
							sdf = ModifyBug.getShortDateFormat(up);
							separator = MainMenu.getEsaDescSep(sdf, be);
						}
						separator = HtmlDescription.formatSeparator(separator);

						sValue = HtmlDescription.fixEntry(req, sValue, true);

						// Outlook format puts an email-style From/Sent/To/Subject block above each
						// entry instead of the numbered separator.
						if (discussionOutlookFormat) {
							// Falls back to the raw author value when no user tag is found for it.
							String from = UserProfile.getTagOnly(be.mWho, bs.mContextId);
							if (from.length() == 0) {
								from = be.mWho;
							}

							String to = bs.mEnteredBy;
							if (from.indexOf("@") > 0) {
								to = props.getProperty("from");
							}
							
							String header = "<br><br><div style='border:none;border-top:solid #B5C4DF 1.0pt;padding:3.0pt 0cm =0cm 0cm'><B>From:</b> " + from + "<br>" +
											"<b>Sent:</b> " + outlookDate.format(be.mWhen) + "<br>" +
											"<b>To:</b> " + bs.mEnteredBy + "<br>" +
											"<b>Subject:</b> " + ModifyBug.escapeHTML(bs.mSubject, req, false) + "<br><br>";

							fieldHistory.append(header + sValue + "<br>");
						}
						else {
							fieldHistory.append(separator + sValue + "<br>");
						}
					}	
				}	
			}	 
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		return fieldHistory;
	}

	/**
	 * Adds the discussion text when either history property is set. `commentFieldHistoryInRequest`
	 * stores the raw HTML under the description builtin key plus "discussion" and stops there,
	 * unless `commentFieldHistory` is also set.
	 */
	public static void showDiscussion(Request req, BugStruct bs, UserProfile up, WorkflowStruct wf, boolean editing)
	{	
		Properties props = ContextManager.getGlobalProperties(req);	
		if (props.getProperty("commentFieldHistory") != null || props.getProperty("commentFieldHistoryInRequest") != null) {
			StringBuffer fieldHistory = getDiscussion(req, bs, up);	
			if (fieldHistory == null) {
				fieldHistory = new StringBuffer();
			}
			if (props.getProperty("commentFieldHistoryInRequest") != null) {
				req.mCurrent.put("builtin" + MainMenu.DESCRIPTION + "discussion", fieldHistory.toString());
				if (props.getProperty("commentFieldHistory") == null) {
					return;
				}
			}
			String tfFormat = "TF_DEFAULT22";
			// The read-only textarea is added when there is any history text, and always when
			// PASSIT is set.
			if (fieldHistory.length() > 0 || ServerConstants.PASSIT) {
				// The text-format links for slot 22 point at this bug, with entry -1 and the
				// reverse flag.
				String bugInfo = "&reverse=1&dBugId=" + bs.mId + "&dBugEntry=-1";
				ModifyBug.addTextFormatLinks(req, 22, tfFormat, bugInfo);					
				// Appends to the description builtin already in `mCurrent`; a leading `<tr>` is
				// added only when that builtin has content, so the textarea starts its own row.
				String comment = (String) req.mCurrent.get("builtin" + MainMenu.DESCRIPTION);
				if (comment != null && comment.length() > 0) {
					comment = comment + "<tr>";
				}	
				else {
					comment = "";
				}	
				String label = "<td class='fitlabel aligntop'><SUB " + tfFormat + "></td>";
				// The view page uses the standard description label; the editing path keeps the
				// plain label cell for the text-format placeholder.
				if (!editing) {
					label = NewBug.getLabel(req, "mDescription", "sDescription", true, false, false, tfFormat);
				}	
				req.mCurrent.put("builtin" + MainMenu.DESCRIPTION, 
							comment + label + NewBug.getTextAreaReadOnly(req, ModifyBug.fixDescription(fieldHistory.toString()), "overflow:auto; max-height: 100px; max-width: 1200px;"));
			}
		}				
	}

	/**
	 * Handles a view request. Each stage's elapsed time goes into `submitLog`; the log is printed
	 * only when the last timing call reports that the request took too long.
	 */
	public void process(Request req) {
		long submitStart = System.currentTimeMillis();
		long submitNext = 0;
		long submitLast = submitStart;
		StringBuffer submitLog = new StringBuffer();
		int submitCount = 0;
		String submitPrefix = "View " + req.getAttribute("mId");
		DecimalFormat df = new DecimalFormat("0.00");

		// The context switch happens first, because every later lookup depends on the current
		// context.
		SwitchContext.switchContext(req);

		String bugId = null;
		WorkflowStruct wf = null;
		MainMenu.setCurrentTab(req, "");
		BugStruct bs = null;

		BugManager bm = ContextManager.getBugManager(req);
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		
		Properties props0 = ContextManager.getGlobalProperties(0);
		// When this context-0 flag is "1" and the configuration in use is context 0, a styled link
		// to the risk waterfall report is added.
		if( "1".equals(props0.get("CardiganGroup")) && ci.mContextId==0 ) {
			int contextId = ContextManager.getContextId(req);			

			String css = "<style>div.waterfall { display:inline;padding:4px;vertical-align:right;}.waterfall a:hover { text-decoration:underline; } </style>";
			String url = css+"&nbsp;&nbsp;&nbsp;&nbsp;<div class=waterfall><a href='<SUB URLADD>&riskId=<SUB bs.mId>&page=com.other.reports.RiskWaterfall'>Risk Saving Analysis</a></div>";
			req.mCurrent.put("WATERFALL_LINK",url);			
		}

		try
		{
			bugId = req.getAttribute("bugId");
			// A missing `bugId` throws here and falls to the generic catch, which shows the
			// cannot-find error page.
			bugId = bugId.trim();
			
			submitNext = System.currentTimeMillis();
			Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
			submitLast = submitNext;

			try {
				// An id that does not parse is logged together with the originating context and
				// page. It then fails again when the bug is loaded, which goes to the generic
				// catch.
				bugId = getPrevOrNextId(req, Long.parseLong(bugId)) + "";
				// `populateLinks` later reads this resolved id from `mCurrent`.
				req.mCurrent.put("bugId", bugId + "");
			}
			catch (Exception ex) {
				ExceptionHandler.appendMessage("Original context/page : " + req.getAttribute("origContext") + "/" + req.getAttribute("origPage"));
				ExceptionHandler.handleException(ex);
			}

			submitNext = System.currentTimeMillis();
			Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
			submitLast = submitNext;

			bs = bm.getFullBug(Long.parseLong(bugId));
			AdminLogger.addMessage(req, "userSessions", "Viewed ID " + bs.mUniqueProjectId + " -");

			submitNext = System.currentTimeMillis();
			Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
			submitLast = submitNext;
			
			// The formula field caches are dropped before the values are copied into the page.
			bs.mFormulaFieldCacheTimes = null;
			bs.mFormulaFieldValues = null;

			req.mCurrent.put("numHistoryEntries", "" + bs.mBugHistory.size());

			Vector secFilters = (Vector)req.mLongTerm.get("SECFILTER");

			// The bug is shown when there are no security filters, a bypass applies, or the
			// filters pass. Right after submitting this same bug, a failed filter gives only a
			// warning and the page is still shown. Any other failure goes to the error page and
			// returns.
			if ((secFilters == null) || FilterStruct.checkSecurityBypass(req, bs) || FilterStruct.bugPassesFilters(secFilters, bs, req)) {
				//nothing - behave as normal
			}
			else if ("com.other.SubmitBug".equals(req.getAttribute("origPage")) && req.getAttribute("mId").equals("" + bs.mId)) {
				req.mCurrent.put("errorMessage", "<SUB sWarnNoPermission>");
			}
			else {
				req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
				req.mCurrent.put("page", "com.other.error");	
				return;
			}

			// The group permission check runs in addition to the security filters and also ends on
			// the error page.
			if (!CardiganGroupings.checkCardiganPermissions(req, bs)) {
				req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
				req.mCurrent.put("page", "com.other.error");	
				return;
			}

			// Word and PDF exports hide the navigation links.
			if (req.mCurrent.get("exportBugDetailsToWord") != null || "1".equals(req.mCurrent.get("viewBugDetailsAsPdf"))) {
				req.mCurrent.put("HideLinks", "true");		
			}
			
			wf = WorkflowStruct.matchWf(req, bs, null);
		
			Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
			Vector groupNames = (Vector) req.mLongTerm.get("group");
			Vector groups = bm.getGroups(groupNames);

			UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
			// Copies the bug's fields into `mCurrent` under the "bs." prefix. Subject and version
			// are then overwritten with HTML-escaped values.
			HttpHandler.populateObject(req.mCurrent, "bs.", bs, up);

			submitNext = System.currentTimeMillis();
			Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
			submitLast = submitNext;

			ModifyBug.tweakBug(req, "bs.", bs);

			req.mCurrent.put("areaDropdown", ci.getDropdown(req, "area", bs.mArea));
			req.mCurrent.put("projectDropdown", ci.getDropdown(req, "project", bs.mProject));
			req.mCurrent.put("userDropdown", ci.getDropdown(req, "users", bs.mCurrentAssignedTo));
			req.mCurrent.put("envDropdown", ci.getDropdown(req, "env", bs.mEnvironment));
			req.mCurrent.put("priDropdown", ci.getDropdown(req, "pri", Integer.toString(bs.mPriority)));
			req.mCurrent.put("statusDropdown", ci.getDropdown(req, "status", ""));
			req.mCurrent.put("bs.mSubject", ModifyBug.escapeHTML(bs.mSubject, req, false));
			req.mCurrent.put("bs.mVersion", ModifyBug.escapeHTML(bs.mVersion, req, false));
			req.mCurrent.put("notifyUserList", BugStruct.notifyListWithTags(bs.mContextId, bs.mNotifyList, ", "));
			
			// Must run after the resolved `bugId` has been put into `mCurrent`.
			populateLinks(req);
			try
			{
				// Errors while building the email forms are ignored so the view page still
				// renders.
				populateForwardScript(req, bs);
			}
			catch (Exception ex) {}

			
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.ID, "sColumnBugId", "bs.mUniqueProjectId", fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.ELAPSEDTIME, "sColumnElapsedTime", "bs.mElapsedTime", "", fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.RANK, "sColumnRank", "bs.mRankCache", "", 1, fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.ENTEREDBY, "sColumnEnteredBy", "bs.mEnteredBy", fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.ENTEREDDATE, "sColumnDateEntered", "bs.mDateEntered", fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.LASTMODIFIEDBY, "sColumnLastModifiedBy", "bs.mLastModifiedBy", fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.DATELASTMODIFIED, "sColumnDateLastModified", "bs.mDateLastModified", fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.ASSIGNEDTO, "sColumnAssignedTo", "bs.mCurrentAssignedTo", fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.PROJECT, "sColumnProject", "bs.mProject", fieldControl, wf);				

			Properties props = ContextManager.getGlobalProperties(req);
			if( props.getProperty("showRejectedCount") != null )
			  req.mCurrent.put("rejectedCount", " (<SUB sColumnRejectedCount>=" + bs.mRejectedCount +")");			

			NewBug.builtinFieldReadOnly(bs, req, MainMenu.STATUS, "sColumnStatus", "bs.mCurrentStatus", fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.PRIORITY, "sColumnPriority", "bs.mPriority", fieldControl, wf);				

			int cols = BugManager.getExtraSpan(req);
			// With `smallSubjectField`, the subject spans one column instead of the full extra
			// span.
			if( props.get("smallSubjectField") != null ) {
				cols = 1;
			}
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.SUBJECT, "sColumnSubject", "bs.mSubject", "", cols, fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.ENVIRONMENT, "sColumnEnvironment", "bs.mEnvironment", fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.VERSION, "sColumnVersion", "bs.mVersion", fieldControl, wf);				


			NewBug.builtinFieldReadOnly(bs, req, MainMenu.AREA, "sColumnArea", "bs.mArea", fieldControl, wf);				
			req.mCurrent.put("customFields", UserField.getCustomRows(false, req, bs, true, false, false, false, up, false, wf));

			String firstDesc = ModifyBug.fixDescription(ModifyBug.escapeHTML(bs.firstDescription(up), req, false, true));
			firstDesc = NewBug.separateTextForNotifications(req, firstDesc);
			req.mCurrent.put("bs.FirstDescription", firstDesc);

			String lastDesc = ModifyBug.fixDescription(ModifyBug.escapeHTML(bs.lastDescription(up), req, false, true));
			// When `enableLastDescOnlyIfClosed` is set, the last-description slot is blanked
			// unless the status appears as a substring of the `sClosedComparison` string. Example:
			// comparison "Closed,Fixed" and status "Open" gives a blank.
			if (props.getProperty("enableLastDescOnlyIfClosed") != null) {
				Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
				String closedComp = HttpHandler.subst("<SUB sClosedComparison>", req, strings);
				if (closedComp == null || closedComp.indexOf(bs.mCurrentStatus) < 0) {
					req.mCurrent.put("VIEWBUGLASTDESCFIELD", " ");
				}
			}
			lastDesc = NewBug.separateTextForNotifications(req, lastDesc);
			req.mCurrent.put("bs.LastDescription", lastDesc);

			NewBug.builtinFieldReadOnly(bs, req, MainMenu.FIRSTDESCRIPTION, "sFirstDescription", "bs.FirstDescription", "", BugManager.getExtraSpan(req), fieldControl, wf, "com.other.ViewBug");				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.LASTDESCRIPTION, "sLastDescription", "bs.LastDescription", "", BugManager.getExtraSpan(req), fieldControl, wf, "com.other.ViewBug");				

			// Runs after the first/last description builtins are set; false selects the view-page
			// label.
			showDiscussion(req, bs, up, wf, false);

			getNotifyListReadOnly(req, groups, fieldControl, wf);

			submitNext = System.currentTimeMillis();
			Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
			submitLast = submitNext;

			getAttachmentListReadOnly(req, groups, fieldControl, bugId, up, wf);

			submitNext = System.currentTimeMillis();
			Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
			submitLast = submitNext;

			NewBug.builtinFieldReadOnly(bs, req, MainMenu.REQUESTEDDUEDATE, "sColumnRequestedDueDate", "bs.mRequestedDueDate", fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.ESTIMATEDHOURS, "sColumnEstimatedHours", "bs.mEstimatedHours", fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.ACTUALCOMPLETIONDATE, "sColumnActualCompletionDate", "bs.mActualCompletionDate", fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.ACTUALHOURS, "sColumnActualHours", "bs.mActualHours", fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.PERCENTCOMPLETE, "sColumnPercentComplete", "bs.mPercentComplete", fieldControl, wf);				
			NewBug.builtinFieldReadOnly(bs, req, MainMenu.PARENT, "sColumnParent", "bs.mParent", fieldControl, wf);				

			submitNext = System.currentTimeMillis();
			Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
			submitLast = submitNext;
			
			// Single-tab export replaces the page header with a data-export title and skips the
			// history table.
			if (req.getAttribute("ONLYTAB").length() > 0) {
			
				SimpleViewBug.clearHeader(req);
				
				req.mCurrent.put("sViewBug", "<TABLE class='menutitle' <SUB OPTIONS_STYLE>><TR>" + 
				  "  <TD><SPAN class='menutitle'><SUB sDataExport><SUB sColumnBugId>: <SUB bs.mId></SPAN></TD></TR></TABLE>");
				
			}
			else {
				req.mCurrent.put("bugHistory", ModifyBug.bugHistoryTable(req, bs, null, fieldControl, wf, up));
			}

			submitNext = System.currentTimeMillis();
			Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
			submitLast = submitNext;
			
			long endOfProcess = System.currentTimeMillis();
			Properties globalProps = ContextManager.getGlobalProperties(0);
			int longRequestSeconds = 0;
			try
			{
			  longRequestSeconds = Integer.parseInt((String) globalProps.get("logLongRequests"));
			}
			catch (Exception ex) {}

			submitNext = System.currentTimeMillis();
			// Only this final timing call's result decides whether the collected log is printed.
			boolean submitTooLong = Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
			submitLast = submitNext;
			
			if (submitTooLong) {
				Debug.println("VIEW_PROCESS_TIMES", submitLog.toString());
			}				

			Hashtable attr = MainMenu.getAttr(req);
			Vector allColumns = MainMenu.getColumns(ci, req);
			
			// Adds child-only columns and drops columns the user may not see.
			allColumns = calcAllColumns(ci, req, allColumns, attr);			
			boolean disableColorCodes = false;
			if( up != null && up.mDisableColorCodes ) {
				disableColorCodes = true;
			}
			// Level 0 is flagged around the top-level call because, with details true,
			// `generateChildTable` does not set that flag itself.
			req.mCurrent.put("GENERATECHILDTABLE_0", "1");
			req.mCurrent.put("CHILDTABLE", generateChildTable(0, req, allColumns, attr, bs, up, false, true, false, true, disableColorCodes));
			req.mCurrent.remove("GENERATECHILDTABLE_0");

			AjaxWhoWhatUpdate.getInstance(bm.mContextId).enableAjaxWhoWhatScript(req, "View");

			if(req.mCurrent.get("EmailPage") != null) {
				req.mCurrent.put("EmailPageText", bs.getTextForMessage(req, false, true));
			}

		}
		catch (FileNotFoundException fnfe)
		{
			ExceptionHandler.handleException(fnfe);
			req.mCurrent.put("errorMessage", "<SUB sErrorCannotFindBug>: " + bugId);
			req.mCurrent.put("page", "com.other.error");
		}	
		catch (SelroriaDataAccessException adae)
		{
			ExceptionHandler.handleException(adae);
			req.mCurrent.put("errorMessage", adae.getMessage());
			req.mCurrent.put("page", "com.other.error");
		}	
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			req.mCurrent.put("errorMessage", "<SUB sErrorCannotFindBug>: " + bugId);
			req.mCurrent.put("page", "com.other.error");
		}

		// Runs after the try, including its error paths, so `bs` and `wf` may be null here; the
		// permission early returns skip it.
		req.mCurrent.put("FIELDORDER", AdminFieldOrder.getFieldOrder(req, bs, "VIEWBUG", wf));		

		String onIssueTitle = ContextManager.getInstance().getContext(req).getLanguageStringConverted("sTitleOnIssue", req);
		if (onIssueTitle != null && onIssueTitle.length() > 0) {
			req.mCurrent.put("sTitle", onIssueTitle);
		}
		
		// Word export builds a complete HTTP response with inline CSS and stores it under "RAW".
		if (req.mCurrent.get("exportBugDetailsToWord") != null) {
			Properties props = ContextManager.getGlobalProperties(req);
			String css = (String) props.get("styleName");				
			String cssContents = Report.getInlineCss(req, css);
			
			String bugHistory = req.getAttribute("bugHistory");
			// The history table is left out when this global property is set or when exporting all
			// details.
			if (ContextManager.getGlobalProperties(0).get("merckWordNoHistory") != null || req.mCurrent.get("exportAllDetailsToWord") != null) {
				bugHistory = "";
			}

			// For all-details export, each call appends its content to any existing "RAW" value,
			// separated by a page-break block, with no HTTP header. It then returns early,
			// skipping the cleanup at the end.
			if (req.mCurrent.get("exportAllDetailsToWord") != null) {
				String content = "<SUB sHEADERTOP><SUB sExportBugDetailsHead><P>\n" + req.mCurrent.get("FIELDORDER") + "<P>\n" 
							+ bugHistory + "<P><SUB sExportBugDetailsFoot><SUB HTMLFOOTER>";

				Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);

				MailManager.populateNotificationLinks(null, req);

				content = HttpHandler.subst(content, req, strings);

				String previous = (String) req.mCurrent.get("RAW");
				if (previous == null) {
					previous = "";
				}
				else {
					previous = previous + "<div style=\"height: 50px\"><br clear=\"all\" style=\"page-break-before:always\" /><div>";	
				}
				req.mCurrent.put("RAW", (previous == null ? "" : previous) + content);
				return;
			}

			String content = "<SUB sHEADERTOP>" + cssContents.toString() + "<SUB sExportBugDetailsHead><P>\n" + req.mCurrent.get("FIELDORDER") + "<P>\n" 
						+ bugHistory + "<P><SUB sExportBugDetailsFoot><SUB HTMLFOOTER>";

			Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);

			MailManager.populateNotificationLinks(null, req);

			content = HttpHandler.subst(content, req, strings);

			// The status line, headers and body are joined into one string; the file name is
			// "detail" plus the bug id.
			String data = HttpHandler.HTTP_OK +  
                        "Content-Type: application/msword\r\n" +
                        "Content-Disposition: attachment; filename=detail" + bs.mId + ".doc\r\n" +
						"Content-Length: " + content.length() + "\r\n" +
                        "\r\n" + content.toString();					
				
			req.mCurrent.put("RAW", data.toString());				
		}
		else if (req.mCurrent.get("viewBugDetailsAsPdf") != null) {
		
			Properties props = ContextManager.getGlobalProperties(req);
			String css = (String) props.get("styleName");				
			String cssContents = Report.getInlineCss(req, css);

			String bugHistory = req.getAttribute("bugHistory");
			if (ContextManager.getGlobalProperties(0).get("merckWordNoHistory") != null || req.mCurrent.get("exportAllDetailsToWord") != null) {
				bugHistory = "";
			}

			try{
				String content = "<SUB sHEADERTOP>" + cssContents.toString() + "<SUB sExportBugDetailsHead><body><P>\n" + req.mCurrent.get("FIELDORDER") + "<P>\n" 
							+ bugHistory + "<P><SUB sExportBugDetailsFoot><SUB HTMLFOOTER>";
	
				Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
	
				MailManager.populateNotificationLinks(null, req);
	
				content = HttpHandler.subst(content, req, strings);
	
				byte[] bytes = GeneratePDF.generate(content.toString());
				// The PDF bytes are turned into a string with ISO-8859-1, which maps each byte to
				// one char so the binary body survives. Content-Length is the byte count.
				req.mCurrent.put("RAW", HttpHandler.HTTP_OK +  
							 "Content-Type: application/pdf\r\n" +  
							 "Content-Disposition: attachment; filename=detail" + bs.mId + ".pdf\r\n" +
							 "Content-Length: " + bytes.length + "\r\n" +
	                         "\r\n" + new String(bytes, "ISO-8859-1"));
	
			}catch(Exception e){
				// A PDF generation failure is logged and no "RAW" value is set.
				ExceptionHandler.handleException(e);
			}

		}
		// The history entries are cleared once rendering is done; the early returns above skip
		// this.
		NewBug.setUnselectAllSubtabs(req);
		if (bs != null) {
			bs.clearBugEntries();
		}

		ModifyBug.addSaveAndCloneButton(req);
	}
	/**
	 * Counts the columns that have no "RowCheck" marker in attr; a null attr counts every column.
	 * Example: [a,b,c] with "RowCheckb" set gives 2.
	 */
	public static int getColumnSpan(Vector allColumns, Hashtable attr)
	{
		int colspan = 0;
		for (int c = 0; c < allColumns.size(); c++)
		{
			String sCol = (String)allColumns.elementAt(c);
			if (attr == null || (attr.get("RowCheck" + sCol) == null))
				colspan++;
		}
		return colspan;
	}
	public static Vector calcAllColumns(ConfigInfo ci, Request req, Vector columns, Hashtable attr) {
		
		// Cloned so the caller's column vector is not changed.
		Vector allColumns = (Vector)columns.clone();
		
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		boolean childCols = up != null && up.mShowChildren != null && up.mShowChildren.booleanValue();

		Vector childOnlyVec = new Vector();
		// Attribute keys are visited in sorted order, so child-only columns are appended in key
		// order.
		SortedEnumeration e = new SortedEnumeration(attr.keys());				
		while (e.hasMoreElements()) {
			String next = (String) e.nextElement();
			// Only users whose profile shows children get child columns; `substring(10)` strips
			// the 10-character "ChildCheck" prefix, so "ChildCheck7" adds "7".
			if (childCols && next.startsWith("ChildCheck")) {
				String id = next.substring(10); 						
				if (!allColumns.contains(id)) {
					allColumns.addElement(id);
					childOnlyVec.addElement(id);
				}	
			}
		}
		// The columns that exist only for child rows are published for the row builders.
		req.mCurrent.put("childOnlyVec", childOnlyVec);
		
		Vector groupNames = (Vector) req.mLongTerm.get("group");
		Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);

		Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
		allColumns = MainMenu.checkColumnPermissions(req, FilterStruct.getVectorCopy(allColumns), groups, fieldControl);
		return allColumns;
	}
	/**
	 * Returns table rows for the visible children of `bs`, or "" when it has none or none are
	 * visible. Past level 10 it returns a single warning row, which stops a parent/child cycle
	 * from recursing without end.
	 */
	public static String generateChildTable(int level, Request req, Vector allColumns, Hashtable attr, BugStruct bs, UserProfile up, boolean bulk, boolean details, boolean report, boolean readonly, boolean disableColorCodes) {
		
		BugManager bm = ContextManager.getBugManager(req);
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		
		Vector children = bm.getChildren(bs.mId);
		
		StringBuffer childTable = new StringBuffer();

		if (level > 10) {
			String mess = bs.mId + " looks like it is in a cyclical parent/child loop.  Please rectify!";
			ExceptionHandler.addMessage("** Warning: Id: " + mess);
			return "<TR><td colspan=5><SUB sBug> : " + mess + "</td></TR>";
		}
		else if (children != null && children.size() > 0) {
			
			if (!details) {
				// Outside the details view, this level is flagged in `mCurrent` while its rows are
				// built; the flag is removed at the end.
				req.mCurrent.put("GENERATECHILDTABLE_" + level, "1");
			}	
			// Parent ids combine context and bug id, e.g. context 2 and bug 15 give "C2b15".
			// PARENTPATH joins nested ids with "-", newest first.
			String parentId = "C" + bm.mContextId + "b" + bs.mId;
			req.mCurrent.put("PARENTID", parentId);

			String parentPath = parentId;
			if (req.mCurrent.get("PARENTPATH") != null) {
				parentPath = (String) req.mCurrent.get("PARENTPATH") + "-" + parentPath;
			}
			req.mCurrent.put("PARENTPATH", parentPath);
						
			SimpleDateFormat sdf_d  = ModifyBug.getShortDateFormat(up);
			SimpleDateFormat sdf_dt = ModifyBug.getShortDateTimeFormat(up);

			int colspan = getColumnSpan(allColumns,attr);
			Vector childColumns = new Vector();
			Enumeration<String> e = allColumns.elements();
			while( e.hasMoreElements() ) {
				String next = e.nextElement();
				if( attr.get("ChildCheck"+next) != null ) {
					childColumns.addElement(attr.get("ChildCheck"+next)+"");
				}	
			}
			// With no "ChildCheck" columns set, columns 1 and 2 are used, and the defaults are
			// also written into the caller's attr table.
			if (childColumns.size() == 0) {
				childColumns.addElement("1");
				attr.put("ChildCheck1", 1);
				childColumns.addElement("2");
				attr.put("ChildCheck2", 2);
			}

			// The details view wraps the rows in a labelled nested table with its own header.
			if (details) {
				childTable.append("\n<tr><td class='fitlabel aligntop'><SUB sChildBugs>:</td>");
				childTable.append("<td class=in colspan=" + BugManager.getExtraSpan(req) + "><table class=\"menu menu_bgcolor rounded-corners\" cellspacing=0 cellpadding=2 width=100%>");
				childTable.append(MainMenu.generateBugHeader( req, childColumns, attr, null, null, report ));
			}
			Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);

			if (req != null) {
				AdminColorCode.setupColorCodesByPriority(req);
			}

			SetDefinition sd = MainMenu.getSetDefinition(req);
			
			boolean empty = true;
			boolean readOnlyGroup = Group.memberOfReadonlyGroup(sd);

			// Children are sorted with the current set definition's comparer.
			Enumeration sortedChildren = new SortedEnumeration(children.elements(), sd.mBugComparer);

			int c = 0;
			while( sortedChildren.hasMoreElements() ) {
				BugStruct cbs = (BugStruct) sortedChildren.nextElement();

	                        // A child is shown when it passes the security filters or a bypass
	                        // applies. `CHILD_DULLED` is cleared first so each row starts
	                        // undimmed.
	                        if( FilterStruct.bugPassesFilters(sd.mSecFilterVector, cbs, req) || FilterStruct.checkSecurityBypass(req, cbs) ) {
	                                req.mCurrent.remove("CHILD_DULLED");
					// Outside details, with children shown, a child that fails the current set
					// filter is dimmed. It is skipped entirely when `showChildrenMustMatchFilter`
					// is set for its context.
					if( !details && (up !=null ) && (up.mShowChildren !=null) && up.mShowChildren.booleanValue() && !sd.mFilterStruct.bugPass(cbs, req) ) {
						req.mCurrent.put("CHILD_DULLED", "1");
						if( ContextManager.getGlobalProperties(cbs.mContextId).get("showChildrenMustMatchFilter") != null ) {
							continue; 
						}
					}
                                        // `c` counts only rows actually added and drives the
                                        // alternating row class, including the select/clear row.
                                        childTable.append( MainMenu.generateBugRow( level, req, cbs, colspan, allColumns, childColumns, attr, pri, sdf_d, sdf_dt, c, 
					bulk, readonly, readOnlyGroup, "com.other.ViewBug", report, disableColorCodes) );
                                        empty = false;
					c++;
                                }
			}	
			if (req.mCurrent.get("cloneBugSetup") != null) {
				childTable.append("<tr class=menurowchild" + (c % 2 + 1) + "><td colspan=" + colspan + "><input type=button onclick=\"return selectAllChildren();\") value=\"Select All\"><input type=button onclick=\"return clearAllChildren();\") value=\"Clear All\"></td></tr>");
			}

			if (details) {
				childTable.append("</table></td></tr>\n");
			}
			// The level flag and the parent keys are removed outright, not restored to any earlier
			// values.
			req.mCurrent.remove("GENERATECHILDTABLE_" + level);
			req.mCurrent.remove("PARENTID");
			req.mCurrent.remove("PARENTPATH");

			// When every child was filtered out, nothing is returned, so no header-only table
			// appears.
			if (empty) {
				return "";
			}	
		}
		
		return childTable.toString();
	}	

	/**
	 * Builds the "email response" and "email issue" forms and their JavaScript, and stores them as
	 * RESPONDHTML, FORWARDHTML and FORWARDSCRIPT in `mCurrent`.
	 */
	public void populateForwardScript(Request req, BugStruct bs) {

		// The displayed notify list is taken out of `mCurrent` while the two form notify lists
		// (suffixes `_RS` and `_FW`) are built, then put back.
		Object temp = req.mCurrent.remove("notifyUserList");
		String respondNL = NewBug.getNotifyList(req, "", "<SUB sColumnNotifyList>:", "_RS");
		String forwardNL = NewBug.getNotifyList(req, "", "<SUB sColumnNotifyList>:", "_FW");
		if (temp != null) {
			req.mCurrent.put("notifyUserList", temp);
		}				
		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

		Properties props = ContextManager.getGlobalProperties(req);		
		String secSubject = bs.mSubject;
		// A security string is added to the response subject unless `disableBrespSecurityString`
		// is set.
		if (props.get("disableBrespSecurityString") == null) {
			secSubject = MailManager.addSecurityString(bs, secSubject);
		}				
		String ecJS = "";
		String rtfCom = "";
		String rtfSig = "";
		String rtfForward = "";
		// The expand/collapse icons and auto-resize handlers are added only when the accessible
		// mode is off; otherwise these strings stay empty.
		if (!ContextManager.isAccessible(req)) {
			rtfCom = "<table align=right cellpadding=0 cellspacing=0>" + 
					  "<tr> <td><img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" alt=\"<SUB sExpCol>\" title=\"<SUB sExpCol>\" border=0 " + 
					  "onLoad=\"initTA('responseComment');\" " + 
					  "onclick=\"expColTA(event,'responseComment');\"></td> </tr>" + 
					  "</table>";
			rtfSig = "<table align=right cellpadding=0 cellspacing=0>" + 
					  "<tr> <td><img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" alt=\"<SUB sExpCol>\" title=\"<SUB sExpCol>\" border=0 " + 
					  "onLoad=\"initTA('responseSignature');\" " + 
					  "onclick=\"expColTA(event,'responseSignature');\"></td> </tr>" + 
					  "</table>";
			rtfForward = "<table align=right cellpadding=0 cellspacing=0>" + 
					  "<tr> <td><img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" alt=\"<SUB sExpCol>\" title=\"<SUB sExpCol>\" border=0 " + 
					  "onLoad=\"initTA('forwardComment');\" " + 
					  "onclick=\"expColTA(event,'forwardComment');\"></td> </tr>" + 
					  "</table>";
			ecJS = " onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\"";
		}

		int extraSpan = BugManager.getExtraSpan(req);
		
		Properties props0 = ContextManager.getGlobalProperties(0);
		// When this context-0 property is "1", the do-not-add-to-history box starts checked.
		if ("1".equals(props0.get("doNotAddToHistoryCHECKED"))) {
			req.mCurrent.put("doNotAddToHistoryCHECKED","CHECKED");
		}

		// The response form keeps `<SUB>` placeholders for the suppress checkbox and attachments.
		// Those values are put into `mCurrent` after this string is built, which works because
		// substitution happens later.
		String respondHtml =
			  "\n<table class=\"title menu_bgcolor rounded-corners-top rounded-corners-padding\"><tr><td><SUB sOptionEmailResponse></td></tr></table>\n" + 
			  "<table class=info>\n" +
			  "<tr><td class=fitlabel></td><td class=in colspan=" + extraSpan + "><SUB sEmailResponseNotes></td></tr>" +
			  
			  "\n<tr><td class=fitlabel><label for=\"responseSubject\"><SUB sEventSubject></label>:</td><td class=input colspan=" + extraSpan + ">" +
			  				  "<input style=\"width: 100%;\" class=formInput id=\"responseSubject\" name=\"responseSubject\" value=\"<SUB sSimpleResponsePrefix>" + ModifyBug.escapeHTML(secSubject, req, false) + "\">" +
			  				  "</td>" +
			  
			  "\n<tr><td class=fitlabel>" + rtfCom + "<label for=\"responseComment\"><SUB sComment></label>:</td><td class=input colspan=" + extraSpan + ">" +
			                    "<TEXTAREA class=fullLine name=\"responseComment\" id=\"responseComment\"" + ecJS + " cols=60 rows=2 wrap=soft></TEXTAREA></td></tr>" + 
			    "<tr><td class='fitlabel aligntop'></td><td colspan=" + extraSpan + "><input type=checkbox name=\"doNotAddToHistory\" id=\"doNotAddToHistory\" <SUB doNotAddToHistoryCHECKED>>&nbsp;<label for=\"doNotAddToHistory\"><SUB sDoNotAddToHistory></label></td></tr>" +
			  respondNL +
			  
			  "\n<tr><td class=fitlabel></td><td colspan=" + extraSpan + "><input type=checkbox name=\"responseSuppress\" id=\"responseSuppress\" <SUB responseSuppressCHECKED>>&nbsp;<label for=\"responseSuppress\"><SUB sResponseSuppressNotification></label></td></tr>" +

 		  	  "<SUB responseAttachments>" +
			  
			  
			  "<tr><td class=fitlabel>" + rtfSig + "<label for=\"responseSignature\"><SUB sSignature></label>:</td>" + 
							   "<td class=input colspan=" + extraSpan + "><TEXTAREA class=fullLine id=\"responseSignature\" name=\"responseSignature\"" + ecJS + " cols=60 rows=5 wrap=soft>" +
							   ModifyBug.escapeHTML(up.mSignature, req, true) +
							   "</TEXTAREA><br><label for=\"saveSignature\"><SUB sSaveSignature></label>&nbsp;<INPUT type=checkbox id=\"saveSignature\" name=\"saveSignature\"></td></tr>" +
			  
			  "\n<tr><td colspan=" + (extraSpan + 1) + " align=right>" + 
			        "\n<span class=emailButton><input type=submit name=\"respondSubmit\" value=\"<SUB sEventSendEmail>\" onclick=\"return check_response_fields();\"></span>" +
			        "\n<span class=emailButton><input type=button name=\"respondCancel\" value=\"<SUB sCancel>\" onclick=\"javascript:hide_email_option('respondDiv');\"></span>" +
			        "</td></tr>" + 
			  "</table>";
			  
		req.mCurrent.put("RESPONDHTML", respondHtml);

		// The number of attachment inputs comes from the context properties and is shared by the
		// response and forward forms.
		int prompts = ModifyBug.getAttachmentPrompts(req, ContextManager.getGlobalProperties(req));
		if (ContextManager.getGlobalProperties(req).get("defaultResponseSuppress") != null) {
			req.mCurrent.put("responseSuppressCHECKED", "CHECKED");	
		}
		if (ContextManager.getGlobalProperties(req).get("enableResponseAttachments") != null) {
			BugManager bm = ContextManager.getBugManager(req);
			req.mCurrent.put("responseAttachments", ModifyBug.getAttachmentInputs(bm, bs.mId, prompts, req));
		}	
		if (ContextManager.getGlobalProperties(req).get("enableEmailIssueAttachments") != null) {
			BugManager bm = ContextManager.getBugManager(req);
			req.mCurrent.put("forwardAttachments", ModifyBug.getAttachmentInputs(bm, bs.mId, prompts, 1, req));
		}	

		String showHistoryCheckboxes = "";
		String hideHistoryCheckboxes = "";
		if (ContextManager.getGlobalProperties(0).get("emailIssueChooseHistoryEntries") != null) {
		}
		
		// The forward form includes the hidden `checkedHistoryCheckboxes` field that
		// `getDiscussion` reads back.
		String forwardHtml = "\n<table class=\"title menu_bgcolor rounded-corners-top rounded-corners-padding\"><tr><td><SUB sOptionEmailIssue></td></tr></table>\n" + 
				  "<table class=info>\n" +
				  "<tr><td class=fitlabel></td><td class=in colspan=" + extraSpan + "><SUB sEmailDetailsNotes></td></tr>\n" +
				  
				  "<tr><td class=fitlabel><label for=\"forwardSubject\"><SUB sEventSubject></label>:</td><td class=input colspan=" + extraSpan + ">\n" + 
				  		     "<input style=\"width: 100%;\" class=formInput id=\"forwardSubject\" name=\"forwardSubject\" value=\"" + ModifyBug.escapeHTML(bs.mSubject, req, false) + "\">\n" + 
				  		     "</td>\n" +
				  
				  "<tr><td class=fitlabel>" + rtfForward + "<label for=\"forwardComment\"><SUB sComment></label>:</td><td class=input colspan=" + extraSpan + ">" +
				                    "<TEXTAREA class=fullLine id=\"forwardComment\" name=\"forwardComment\"" + ecJS + " cols=60 rows=2 wrap=soft></TEXTAREA></td></tr>\n" + 
				  forwardNL + "\n" +
		 		  "<SUB forwardAttachments>\n" + 
				  "<tr><td colspan=" + (extraSpan + 1) + " align=right>\n" + 
				        "<input type=hidden name=checkedHistoryCheckboxes id=checkedHistoryCheckboxes value=\"\">" +
				         "<span class=emailButton><input type=submit name=\"forwardSubmit\" value=\"<SUB sEventSendEmail>\"></span>\n" +
				         "<span class=emailButton><input type=button name=\"forwardCancel\" value=\"<SUB sCancel>\" onclick=\"javascript:hide_email_option('forwardDiv');\"></span>\n" +
				         "</td></tr>\n" +
				  "</table>\n";

		req.mCurrent.put("FORWARDHTML", forwardHtml);

		// Blocks the response submit while the response notify list is empty.
		String checkResponseScript = "function check_response_fields() {\n" +
									 "  var notifyField_RS = document.entry_form.mNotifyList_RS;\n" +
									 "  if (notifyField_RS.value==\"\") {\n" +
									 "    alert(\"Notify List is empty\");\n" +
									 "    return false;\n" +
									 "   }\n" +
									 "  return true;\n" +
									 "}\n";

		// Showing one form hides both first and then sets the form's page field, so the submit
		// goes to `EmailResponse` or `EmailPage` depending on the open form.
		String optionsScript = "function show_email_option(id) {\n" +
							   "  hide_email_option('respondDiv');\n" +
							   "  hide_email_option('forwardDiv');\n" +
							   hideHistoryCheckboxes +
							   "  if (id=='respondDiv') { \n" +
							   "    document.entry_form.page.value = 'com.other.EmailResponse';\n" +
							   "  } else { \n" +
							   showHistoryCheckboxes +  
							   "    document.entry_form.page.value = 'com.other.EmailPage';\n" +
							   "  } \n" +
							   "  var div = document.getElementById(id);\n" +
							   "  if (div!=undefined) {\n" +
							   "  div.style.display= 'block';\n" +
							   "  }\n" +
							   "}\n" +
							   "function hide_email_option(id) {\n" +
							   "  //empty div\n" +
							   "  var div = document.getElementById(id);\n" +
							   "  if (div!=undefined) {\n" +
							   "  div.style.display= 'none';\n" +
							   "  }\n" +
							   "}\n";

		String script = "<SCRIPT LANGUAGE='JavaScript'>\n<!--\n" +
							   checkResponseScript + 
							   optionsScript + 	
							   "//-->\n" + 
						"</SCRIPT>\n";

		req.mCurrent.put("FORWARDSCRIPT", script);
	}
}
