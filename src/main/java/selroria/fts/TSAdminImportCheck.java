/*
 * Checks an uploaded import file for an admin and reports what was found. The upload text and
 * filename are saved in the long-term map for a later step. The contents are then parsed, headers
 * are checked against built-in titles and custom field names, and a summary is built for the next
 * page.
 */
package selroria.fts;

import com.other.Action;
import com.other.ImportCheck;
import com.other.Request;

import java.util.Vector;

public class TSAdminImportCheck extends ImportCheck implements Action {

	public void process(Request req) {

		if (req.mLongTerm.get("ADMIN") == null) {
 			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
 			return;
 		}

		
		// These inherited buffers are reset on every request so results from an earlier check do
		// not carry over.
		mRows = new Vector();
		mCheckString = new StringBuffer("");
		mErrorString = new StringBuffer("");
				
		Object obj = req.mCurrent.get("upload");

		if (obj == null) {
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "Empty file ??");
			return;
		}

		String contents = getUploadContents(req);
		String filename = req.getAttribute("uploadFilename");
		// Saved even when the contents turn out to be empty.
		req.mLongTerm.put("IMPORT_FILENAME", filename);
		req.mLongTerm.put("IMPORT_CONTENTS", contents);
		
		if (contents == null || contents.length() <= 0) {
			req.mCurrent.put("errorMessage", "<B>Invalid File / URL </B>");
			// Empty contents send the user back to the import page instead of the check page.
			req.mCurrent.put("page", "selroria.fts.TSAdminImport");
		} else {

			readImportFile(contents);

			createValidHeaderList(req, ProjectList.mTitleTable.elements(), TestCaseManager.getInstance(req).getCustomFields().keys());

			checkHeaders(req);

			setImportInfo(req);

			if (mErrorString.length() > 0) {
				mErrorString.insert(0, "<SUB sErrorsFollow> : <BR>\n");
				mCheckString.append(mErrorString.toString());
			}
			
			// Both lines are inserted at position 0, so the filename line ends up first, then the
			// line and field counts, then the check text and any errors.
			mCheckString.insert(0, "<SUB sConfirmLines> [" + mLineCount + "] , " + "<SUB sConfirmFields> [" + mHeaderCount + "]<BR>\n");
			mCheckString.insert(0, "ReadImportFile --> " + escapeHtml(filename) + "<BR>\n");		
	
			// Values for the next page
			req.mCurrent.put("checkString", mCheckString.toString());
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities so a filename shows as text; null
	 * passes through unchanged.
	 */
	static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}


	
}
