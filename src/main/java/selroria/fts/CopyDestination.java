/*
 * Handles the destination step of a copy or move of selected test objects. It gathers the checked
 * items and records whether the user chose copy or move. Once a destination id arrives, it hands
 * the items to TestCaseManager. The checked set, operation, copy type and source parent id sit in
 * the long-term session map, where this class and CopySource put them. After a copy the
 * destination tree is redrawn; after a move control passes to DetailRedirector for the
 * destination.
 */
package selroria.fts;

import com.other.Action;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;

import java.util.Enumeration;
import java.util.Hashtable;

public class CopyDestination implements Action {
	public static final String COPY_TO = "copyTo";
	/**
	 * Process the chain to the functionality of this action.
	 * <br>Valid input for the request is:<ul>
	 * <li>copyParentId
	 * </ul>
	 * <br>The output for the response is:<ul>
	 * <li>breadCrumb
	 * <li>parentId
	 * <li>errorMessage
	 * </ul>
	 *@param req	The request data required for this functionality.
	 */
	public void process(Request req) {
		if (TestCaseManager.checkNoAccess(req, true))
			return;

		// Runs before the emptiness check so newly checked boxes are stored; when none are
		// submitted, a set kept from an earlier request stays in place.
		populateCheckedHash(req);

		// No checked items at all: the user is sent back to the source page of the same parent
		// with a selection error.
		if (req.mLongTerm.get("COPY_CHECKED_VALUES") == null) {
			req.mCurrent.put("page", "selroria.fts.CopySource");
			req.mCurrent.put("parentId", req.mLongTerm.get("copyParentId"));
			req.mCurrent.put("errorMessage", "<SUB sFTSCopySelectError><p>");
			HttpHandler.getInstance().processChain(req);
			return;
		}
		if (req.mCurrent.get("copy") != null)
			req.mLongTerm.put("copyOperation", CopySource.COPY);
		if (req.mCurrent.get("move") != null)
			req.mLongTerm.put("copyOperation", CopySource.MOVE);

		if (req.mCurrent.get(COPY_TO) != null) {
			Hashtable toCopy = (Hashtable) req.mLongTerm.get(CopySource.CHECKED_VALUES);
			int copyTo = Integer.parseInt((String) req.mCurrent.get(COPY_TO));
			int parentId = Integer.parseInt((String) req.mLongTerm.get("copyParentId"));

			// A move where isChildOf(copyTo, parentId) holds is refused and shown as an error page
			// without running the chain.
			if (CopySource.MOVE.equals(req.mLongTerm.get(CopySource.OPERATION)) &&
				TestCaseManager.getInstance(req).isChildOf(copyTo, parentId)) {
					req.mCurrent.remove(COPY_TO);
					req.mCurrent.put("page", "com.other.error");
					req.mCurrent.put("errorMessage", "<b>Cannot move source object to one of its children.<br>Use copy instead, or press the BACK button and choose a different destination.</b><br><br>");
					return;
			}
			try {
				TestCaseManager.getInstance(req).copyOrMoveObjects(toCopy, parentId, copyTo,
					(String) req.mLongTerm.get(CopySource.OPERATION), 
					(String) req.mLongTerm.get("copyType"));
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
				req.mCurrent.put("errorMessage", "Error: Copy operation failed.  See Exception Log for details.");
				req.mCurrent.put("page", "com.other.error");
				return;
			}
			if (req.mLongTerm.get(CopySource.OPERATION).equals(CopySource.MOVE)) {
				req.mCurrent.put("page", "selroria.fts.DetailRedirector");
				req.mCurrent.put("id", ""+copyTo);
				req.mCurrent.put("errorMessage", "<center><b><SUB sFTSCopySuccessful></b></center><br>");
				HttpHandler.getInstance().processChain(req);
				return;
			} else {
				// Dropping COPY_TO and falling through redraws the destination tree, so another
				// destination can be chosen for the same checked set.
				req.mCurrent.remove(COPY_TO);	
				req.mCurrent.put("errorMessage", "<b><SUB sFTSCopySuccessful> <SUB sFTSCopyChooseAnother>:</b><br><br>");
			}
		}

		try {
			Expander.handleExpandCollapse(req, "TS_COPY_FROM");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			req.mCurrent.put("errorMessage", "Error: Invalid id or function.  See Exception Log for details.");
			req.mCurrent.put("page", "com.other.error");
			return;
		}
		Hashtable expanded = Expander.getExpanded(req, "TS_COPY_FROM");

		ProjectList.generateProjectList(req, expanded, Expander.getHtmlFunction(req), "");
		req.mLongTerm.put("breadCrumb", Util.getBread(Integer.parseInt(req.getAttribute("copyParentId")), req, " > <SUB sFTSCopy> <SUB copyTypeString>"));
	}

	/**
	 * Collects each current-request key that starts with "check" into a table mapping it to "1".
	 * For example, keys check12, check15 and page give two entries. The table is stored only if at
	 * least one key matched.
	 */
	public static void populateCheckedHash(Request req) {
		Hashtable checked = new Hashtable();
		for (Enumeration e = req.mCurrent.keys(); e.hasMoreElements(); ) {
			Object obj = e.nextElement();
			if (obj.toString().indexOf("check") == 0)
				checked.put(obj, "1");
		}

		if (!checked.isEmpty())
			req.mLongTerm.put("COPY_CHECKED_VALUES", checked);
	}
}
