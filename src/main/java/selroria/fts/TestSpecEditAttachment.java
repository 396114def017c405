/*
 * Handles the attachment edit page for test specs. It looks up the attachment by the attId
 * attribute and shows an error page if the attachment is gone. Otherwise it renders the shared
 * edit template, with its target set back to this action. A submit saves the new comment and a
 * delete removes the attachment; the comment, file name and bug id are then put into the page.
 */
package selroria.fts;

import com.other.Action;
import com.other.AttachmentDescriptor;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;
import com.other.SelroriaDataAccessException;

/**
 * Edits the comment of a test spec attachment or deletes it; shown with the issue attachment
 * editor's template, posting back to this page.
 */
public class TestSpecEditAttachment implements Action
{
	public void process(Request r)
	{
		if (TestCaseManager.checkNoAccess(r, true))
			return;

		TestCaseManager tcm = TestCaseManager.getInstance(r);
		String attFilename = r.getAttribute("attId");
		AttachmentDescriptor ad = tcm.getAttachment(attFilename);

		// A missing attachment shows the error page through the handler chain, with the headers
		// and footer blanked.
		if (ad == null)
		{
			r.mCurrent.put("page",      "com.other.error");
			r.mCurrent.put("HEADER1",   "");
			r.mCurrent.put("HEADER2",   "");
			r.mCurrent.put("FOOTER",    "");
			r.mCurrent.put("errorMessage", "The attachment you are trying to access has been deleted.");
			HttpHandler.getInstance().processChain(r);
			return;
		}

		r.mCurrent.put("page", "com.other.EditAttachment");
		r.mCurrent.put("targetPage", "selroria.fts.TestSpecEditAttachment");

		if (r.mCurrent.get("submit") != null)
		{
			try
			{
				ad.mComment = r.getAttribute("comment");
				tcm.updateAttachment(ad);
				r.mCurrent.put("errorMessage", "<SUB sCommentUpdated>");
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
				r.mCurrent.put("errorMessage", "<SUB ErrorSavingAttachment>");
			}
		}
		else if (r.mCurrent.get("delete") != null)
		{
			try
			{
				tcm.deleteAttachment(ad);
				r.mCurrent.put("errorMessage", "<SUB sDetachNote> " + ad.mOriginalFilename);
				// After a delete, this return skips filling in the page fields, so only the
				// message is set.
				return;
			}
			catch (SelroriaDataAccessException adae)
			{
				ExceptionHandler.handleException(adae);
				r.mCurrent.put("errorMessage", tcm.getDataAccessError());
				// A data access failure switches to the error page and shows the manager's
				// message.
				r.mCurrent.put("page", "com.other.error");
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
				r.mCurrent.put("errorMessage", "<SUB ErrorDeletingAttachment>");
			}
		}

		if (ad.mComment != null)
		{
			r.mCurrent.put("COMMENT", ad.mComment);
		}

		if (ad.mOriginalFilename != null)
		{
			r.mCurrent.put("filename", ad.mOriginalFilename);
		}

		r.mCurrent.put("bugId", "" + ad.mBugId);
	}
}
