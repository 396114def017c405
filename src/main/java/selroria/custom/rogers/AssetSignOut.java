/*
 * Builds the asset sign-out page. process loads the current set's bug list, stores the paging
 * offset and checklist, offers clone options when allowed, and adds an ASSETPICK pick list.
 * populateChecklist renders the custom fields named Location, Last Borrower and Days Needed, in
 * that order.
 */
package selroria.custom.rogers;

import com.other.Action;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.Group;
import com.other.MainMenu;
import com.other.PickLocalTrack;
import com.other.Request;
import com.other.SetDefinition;
import com.other.SimpleViewBug;
import com.other.UserField;
import com.other.UserProfile;

import java.util.Hashtable;
import java.util.Vector;

/**
This action lists the current bug set and allows
the user to update them.
*/
public class AssetSignOut implements Action {
	
	/**
	 * The profile's group size is set to 10 while the list and checklist are built and restored
	 * afterwards; an exception before the restore would leave 10 in the profile.
	 */
	public void process(Request req) {
		// temporarily override the main menu group size; restored below
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		int sz = up.mMainMenuGroupSize;
		up.mMainMenuGroupSize = 10;
		MainMenu.setCurrentTab(req, "CURRENT_BULKUPDATE");
		req.mCurrent.put("BULK", "BULK");
		SetDefinition sd = MainMenu.getSetDefinition(req);
		BugManager bm = ContextManager.getBugManager(req);
		bm.getBugList(sd, req);
		if (req.mCurrent.get("offset") != null) {
			req.mLongTerm.put("OFFSET", req.mCurrent.get("offset"));
		}
        req.mCurrent.put("ARCHIVEBUTTON","<input type=\"submit\" name=\"ARCHIVE\" value=\"<SUB sArchive>\">");

		String checklist = populateChecklist(req);
		req.mCurrent.put("CHECKLIST", checklist);
				
		if (
			req.mCurrent.get(ConfigInfo.NO_CLONE)==null &&
			Group.groupsCanCreateNewIssues(
				req, (Vector) req.mLongTerm.get("group")
			)
		) {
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
		
		up.mMainMenuGroupSize = sz;		
SimpleViewBug.clearHeader(req);
req.mCurrent.put("sOptionBulkClone", " ");
		req.mCurrent.put("MENUGROUPS", " ");
		req.mCurrent.put("HEADER1", "<SUB sHead>");
		String val=" ";
		// The pick list is drawn with a single-space value and an empty final argument, followed
		// by a paragraph break.
		req.mCurrent.put("ASSETPICKLIST", 
			PickLocalTrack.displayPickList(
				req, "ASSETPICK", val, false,"") + "<p>");
	}
	

    /**
     * Rows come only from three named custom fields, not from the standard fields used on the
     * bulk-modify page.
     */
    public static String populateChecklist(Request req) {
	    UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		BugManager bm = ContextManager.getBugManager(req);
		ci.getHashtable (ConfigInfo.FIELDS);
		Hashtable fieldStruct = bm.getFieldTable();
		new BugStruct (ci.mContextId);

		UserField uf;
		String checklist = "";
		// A one-element array lets getRow update the count in place; the same array is passed to
		// all three calls.
		int[] count = { 0 };

		// Fields are looked up by their display name in the bug manager's field table.
		uf = (UserField) fieldStruct.get ("Location");
		checklist += uf.getRow (
			false, req, null, null, false, count,
			false, true, false, null, up, null
		);
		uf = (UserField) fieldStruct.get ("Last Borrower");
		checklist += uf.getRow (
			false, req, null, null, false, count,
			false, true, false, null, up, null
		);

		uf = (UserField) fieldStruct.get ("Days Needed");
		checklist += uf.getRow (
			false, req, null, null, false, count,
			false, true, false, null, up, null
		);

		return checklist;
    }
}
