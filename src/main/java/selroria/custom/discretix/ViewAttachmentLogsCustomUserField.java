/*
 * Custom field that stores a notify list and shows it as tagged names joined by commas. Filtering
 * keeps an entry only when its stored text contains the typed selection. Read-only display adds a
 * link to the attachment view log for the issue. Editing renders a notify list picker, seeded from
 * the workflow default on new entries or from the stored list otherwise. customPopulateText reads
 * the picker's request parameter back and merges the result with the NotifyAttendees and
 * OneTimeNotifyAttendees values that earlier fields put in req.mCurrent, writing a trace note for
 * each.
 */
package selroria.custom.discretix;

import com.other.BugComparer;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.FilterStruct;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.NewBug;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.util.Hashtable;

public class ViewAttachmentLogsCustomUserField extends CustomUserField
{
	public static Integer SELECTION = new Integer(1);

	@Override public void setupTitles()
	{
		mTitles.put(SELECTION, "Selection");
		mFilterName.put(SELECTION, "Selection");
	}

	public ViewAttachmentLogsCustomUserField(UserField uf)
	{
		super(uf, "viewAttachmentLogging");
		me = uf;
	}

	@Override public String customQuickFormat(Request req, Object val, UserProfile up)
	{
		return customQuickFormat(mTitles, req, val, up);
	}

	@Override public int customCompare(BugStruct bs1, BugStruct bs2, double sortType)
	{
		// Sorts by the raw stored string, not the tagged display form.
		String s1 = (String)bs1.getUserField(me.mId);
		String s2 = (String)bs2.getUserField(me.mId);
		return BugComparer.compareString(s1, s2);
	}

	@Override public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs)
	{
		String s = (String)bs.getUserField(me.mId);
		if (s == null)
			s = "";

		// The Selection value is a plain substring test: stored "alice, bob" with selection "bob"
		// passes, and with "carol" fails. A missing selection passes every entry, and a null field
		// counts as empty text.
		Hashtable cusHash = (Hashtable)fs.mUserFields.get(me.mId + "_CustomUF");
		if (cusHash.get(mFilterName.get(SELECTION)) != null && s.indexOf((String)cusHash.get(mFilterName.get(SELECTION))) < 0)
			return false;

		return true;
	}

	@Override public String customColumnHeading(UserProfile up, int id)
	{
		return me.mName;
	}

	@Override public String customColumnValue(Request req, Object val, int id, BugStruct bs)
	{
		if (val == null)
			return "";

		val = BugStruct.notifyListWithTags(bs.mContextId, val.toString(), ", ");
		return val.toString();
	}

	@Override public void customForFilter(Request req, boolean readonly, boolean newBug, Object val, int span,
	  String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
	{
		sb.append("<tr id=\"customRow" + me.mId + ".1\">");

		sb.append("<td class=fitlabel>" + me.mName + ":</td>");
		sb.append("<td class=input valign=top><input name=\"mCustomUF" + me.mId + "_" + mFilterName.get(SELECTION) + "\" value=\"\"></td>");
		sb.append("<td class=fitlabel><!-- options --></td>");

		sb.append("</tr>");
	}

	@Override public String customQuickFormat(Hashtable titles, Request req, Object val, UserProfile up)
	{
		StringBuffer sb = new StringBuffer();

		if (val == null)
			val = "";

		// Uses the viewer's context id because no entry is passed here.
		val = BugStruct.notifyListWithTags(up.mContextId, val.toString(), ", ");
		sb.append(val);

		return sb.toString();
	}

	@Override public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug,
	  boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf,
	  StringBuffer sb, StringBuffer sbTextOnly)
	{
		ContextManager.getGlobalProperties(req);
		ConfigInfo ci = ContextManager.getConfigInfo(req);

		if (readonly)
		{
			sb.append("<td class=fitlabel>");
			sb.append(me.mName + ":");
			sbTextOnly.append(me.mName + ": ");
			sb.append("</td>");

			BugManager bm = ContextManager.getBugManager(req);
			// Only a non-null value is tagged; null is passed through unchanged to the read-only
			// renderer.
			if (val != null)
				val = BugStruct.notifyListWithTags(bs.mContextId, val.toString(), ", ");
			getCustomFieldReadOnly(req, bm, ci, newBug, forFilter, val, span, fieldPrefix, up, bs, wf, sb, sbTextOnly);

			sb.append("<div style='text-align:right;'><a target=new href='<SUB URLADD>&page=com.other.LogAttachmentViews&bugId=<SUB bs.mId>&logSearch=1'>Show Attachment Views for this issue</a></div>");
		}
		else
		// editing
		{
			sb.append("<td colspan=" + (BugManager.getExtraSpan(req) + 1) + ">\n");
			sb.append("<input type=hidden name=field" + me.mId + " value=1>");

			if (newBug)
			{
				// Workflow defaults for this field are keyed by 100 plus the field id, so field 12
				// reads default 112.
				String defNotify = WorkflowStruct.getDefault(req, up, wf, new Integer(100 + me.mId));
				sb.append(NewBug.getNotifyList(req, defNotify, me.mName, "_UF" + me.mId));
			}
			else
			{
				if (val == null)
					val = "";
				// The stored list is re-tagged one name per line and put in req.mCurrent under
				// notifyUserList_UF<id>, which is the key named by the placeholder passed to
				// getNotifyList. StopNotifyOnce is set only for the duration of that call.
				String notifyUserList = BugStruct.notifyListWithTags(bs.mContextId, val.toString(), "\n");
				req.mCurrent.put("notifyUserList_UF" + me.mId, notifyUserList);
				req.mCurrent.put("StopNotifyOnce", "1");
				sb
				  .append(NewBug.getNotifyList(req, "<SUB notifyUserList_UF" + me.mId + ">", me.mName + ":", "_UF" + me.mId));
				req.mCurrent.remove("StopNotifyOnce");
			}
			sb.append("</td>\n");
		}
	} /* customFormatting */

	/**
	 *This gets called when extracting parameters from the request object. Leading & trailing spaces
	 * have been trimmed from the arguments. Do what you need to do to get the field ready for
	 * updating the database; e.g.; build a notify list; build a list of selected keywords; etc.
	 * This method should return the result. This should also add entries to bug trace if desired.
	 */
	@Override public String customPopulateText(Request req, BugStruct bs, BugEntry be) throws Exception
	{
		String currOnetime = req.mCurrent.get("OneTimeNotifyAttendees") == null ? "" : (String)(req.mCurrent.get("OneTimeNotifyAttendees"));
		String currNotifyList = req.mCurrent.get("NotifyAttendees") == null ? "" : (String)(req.mCurrent.get("NotifyAttendees"));
		// The one-element array is the out parameter through which extractNotifyElements returns
		// the one-time list, read below as oneTime[0].
		String[] oneTime = new String[1];
		String notifyList = BugStruct.extractNotifyElements(req, bs.mContextId, req.getAttribute("mNotifyList_UF"
		  + me.mId), oneTime);
		if (notifyList.length() > 0)
		{
			// Lists from earlier fields in the same request come first: existing "a" and new "b"
			// give "a,b", which is stored back for the next field.
			if (currNotifyList.length() > 0)
				notifyList = currNotifyList + "," + notifyList;

			be.setTraceField(bs.mContextId, MainMenu.NOTES, HttpHandler.subst(me.mName + ": <SUB sNotified> ", null, null)
			  + notifyList);
			req.mCurrent.put("NotifyAttendees", notifyList);
		}
		// The one-time list gets the same merge and trace note, kept under its own key.
		if (oneTime[0].length() > 0)
		{
			if (currOnetime.length() > 0)
				oneTime[0] = currOnetime + "," + oneTime[0];

			be.setTraceField(bs.mContextId, MainMenu.NOTES, HttpHandler.subst(me.mName + ": <SUB sNotified> ", null, null)
			  + oneTime[0]);
			req.mCurrent.put("OneTimeNotifyAttendees", oneTime[0]);
		}

		// Returns the merged list when new names were found, otherwise the empty extracted list;
		// one-time names are never part of it.
		return notifyList;
	}
}
