/*
 * Processes an admin request that resets the entered date on a chosen tree, then redraws the
 * expandable project list. It stops at once when the access check fails and publishes the user's
 * date input pattern for the calendar. If a changeDates id was posted, it parses the new date,
 * stores it in the request under TS_NEW_DATE and calls changeDateEntered with that id.
 */
package selroria.fts;

import com.other.Action;
import com.other.BugManager;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserProfile;

import java.util.Date;
import java.util.Hashtable;

public class TSAdminChangeDates implements Action {
	public static final String CHANGE_DATES = "changeDates";
	public static final String NEW_DATE = "TS_NEW_DATE";

	public void process(Request req) {
		if (TestCaseManager.checkNoAccess(req, true))
			return;

		BugManager bm = ContextManager.getBugManager(req);

		String login = req.getAttribute("login");
		UserProfile up = bm.getUserProfile(login);

		req.mCurrent.put("calendarDateFormat", ModifyBug.getDateFormatInput(up).toPattern());

		if (req.mCurrent.get(CHANGE_DATES) != null) {
			Date d = null;
			try {
				d = SubmitBug.getDate(req, "newDateEntered", "New Date Entered", up, "");
			} catch (Exception e) {
				req.mCurrent.put("errorMessage", "<b>Error: The date you entered was invalid.  Please correct it and try again.");
				return;
			}
			// The id is parsed outside both try blocks, so a non-numeric value is not turned into
			// an error message here.
			int changeDates = Integer.parseInt((String) req.mCurrent.get(CHANGE_DATES));
			try {
				// The date travels in the request map rather than as an argument, so it must be
				// stored before changeDateEntered runs.
				req.mCurrent.put(NEW_DATE, d);
				TestCaseManager.getInstance(req).changeDateEntered(req, changeDates);
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
				req.mCurrent.put("errorMessage", "Error: Change Date Entered operation failed.  See Exception Log for details.");
				req.mCurrent.put("page", "com.other.error");
				return;
			}
			// Dropping the id after success leaves only the confirmation message for this pass.
			req.mCurrent.remove(CHANGE_DATES);
			req.mCurrent.put("errorMessage", "<b>Date Entered changed for tree.  Choose another tree below if desired:</b><br><br>");
		}

		try {
			Expander.handleExpandCollapse(req, "html_change_dates");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			req.mCurrent.put("errorMessage", "Error: Invalid id or function.  See Exception Log for details.");
			req.mCurrent.put("page", "com.other.error");
			return;
		}

		Hashtable expanded = Expander.getExpanded(req, "html_change_dates");
		ProjectList.generateProjectList(req, expanded, Expander.getHtmlFunction(req),"");
	}

}
