/*
 * Checks an uploaded import file before it is applied, for admins only: non-admins and missing
 * uploads go to the error page, and the upload's name and text are kept in long-term state.
 * Non-empty contents are read, their headers checked against project titles and custom fields, and
 * an HTML summary built.
 */
package selroria.fts;

import com.other.Action;
import com.other.ImportCheck;
import com.other.ListActionBase;
import com.other.Request;

import java.util.Vector;

public class TSAdminImportCheck extends ImportCheck implements Action {

	public void process(Request req) {
        if (req.mLongTerm.get("ADMIN") == null) {
		    req.mCurrent.put("page", "com.other.error");
		    req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
		// Reset on each call so rows and messages from an earlier check do not carry over.
		mRows          = new Vector<>();
		mCheckString   = new StringBuffer("");
		mErrorString   = new StringBuffer("");

		Object uploadInput = req.mCurrent.get("upload");
		if (uploadInput == null) {
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "Empty file ??");
			return;
		}

		String importContents = getUploadContents(req);
		String filename = req.getAttribute("uploadFilename");

		// Stored even when the contents are empty or null.
		req.mLongTerm.put("IMPORT_FILENAME", filename);
		req.mLongTerm.put("IMPORT_CONTENTS", importContents);

			// only check the import when the upload has contents

		if (importContents != null && importContents.length() > 0) {

			readImportFile(importContents);
			createValidHeaderList(req, ProjectList.mTitleTable.elements(),
			  TestCaseManager.getInstance(req).getCustomFields().keys());
			checkHeaders(req);

			setImportInfo(req);

			if (mErrorString.length() > 0) {
				mErrorString.insert(0, "<SUB sErrorsFollow> : <BR>\n");
				mCheckString.append(mErrorString.toString());
			}

			// Both inserts go at position 0, so the filename line ends up first, then the counts,
			// then the check text and errors.
			mCheckString.insert(0, "<SUB sConfirmLines> [" + mLineCount + "] , <SUB sConfirmFields> ["
								+ mHeaderCount + "]<BR>\n");
			mCheckString.insert(0, "ReadImportFile --> " + ListActionBase.escapeHtml(filename) + "<BR>\n");
			req.mCurrent.put("checkString", mCheckString.toString());
		} else {
			// An empty upload returns to the import page rather than the error page.
			req.mCurrent.put("errorMessage", "<B>Invalid File / URL </B>");
			req.mCurrent.put("page",         "selroria.fts.TSAdminImport");
		}
	}
}
