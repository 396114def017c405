/*
 * Moves an article between the request's context and a revision context, and back to a base
 * context on approval. process starts a revision. It refuses if the revision context already has
 * an entry with the same id whose status is not Approved. Otherwise it copies the source article's
 * fields into a new or reused revision entry, records the revision through SuccessFail, moves the
 * attachments, and then either answers an ajax call or opens the edit page in the revision
 * context. approveRevision does the reverse: it writes the revision's fields into the existing
 * base article with its version raised by one, moves the attachments back and records the
 * approval.
 */
package selroria.custom.adobe;

import com.other.Action;
import com.other.SelroriaDataAccessException;
import com.other.AttachmentDescriptor;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserProfile;

import java.util.Vector;

public class CreateRevision implements Action {

	/**
	 * These context ids select BugManagers: process always writes into REVCONTEXT, and
	 * approveRevision always writes into BASECONTEXT.
	 */
	public static int BASECONTEXT = 0;
	public static int REVCONTEXT = 2;

	public void process(Request req) {

		// The target manager is fixed to REVCONTEXT, while the source comes from whatever context
		// the request names.
		BugManager bmRev = ContextManager.getBugManager(REVCONTEXT);
		BugManager bm = ContextManager.getBugManager(req);

		String bugId = req.getAttribute("bugId");

		try {
			// A missing or non-numeric bugId makes parseLong throw; the outer catch only logs it
			// and sets no page.
			BugStruct bsRev = bmRev.getBugFromBugTable(Long.parseLong(bugId));

			// The bug table lookup only tests whether the entry exists. The full bug is loaded
			// only in that case, and null means a new revision entry is built further down.
			if (bsRev != null) {

				bsRev = bmRev.getFullBug(Long.parseLong(bugId));
			}

			// a revision that is not yet approved is still in process
			if (bsRev != null
					&& !"Approved"
							.equals(bsRev.mCurrentStatus)) {

				String mess = "Operation could not be performed because this article already has a revision in process.&nbsp;&nbsp;<a href='<SUB URLADDWITHOUTCONTEXT>&CONTEXT="
						+ REVCONTEXT
						+ "&page=com.other.ViewBug&bugId="
						+ bugId + "'>View</a>";

				// Ajax callers receive a script call to setCreateRevisionNote. The message uses
				// only single quotes and a bugId that already parsed as a long, so it fits inside
				// the double-quoted argument.
				if ("1".equals(req.mCurrent.get("ajax"))) {

					req.mCurrent.put("page", "com.other.AjaxUtil");
					req.mCurrent.put("AJAX_UTIL_RESPONSE",
							"setCreateRevisionNote(\"" + mess + "\");");

				} else {

					req.mCurrent.put("errorMessage", "Warning: " + mess);
					req.mCurrent.put("page", "com.other.error");
				}

				return;
			}

			BugStruct bs = bm.getFullBug(Long.parseLong(bugId));

			// create request, store bug in opposite context and populate with
			// appropriate values
			Request reqRev = new Request();
			UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

			// The source bug's fields are written into reqRev's parameter map, which
			// populateBugStruct then reads to fill bsRev.
			HttpHandler.populateObject(reqRev.mCurrent, "", bs, up);
			reqRev.mCurrent.put("CONTEXT", REVCONTEXT);

			// A new revision reuses the source id, so both entries share one bugId; the duplicate
			// check and the View links rely on this.
			if (bsRev == null) {
				bsRev = new BugStruct(bmRev.mContextId);
				bsRev.mEnteredBy = req.getAttribute("login");
				bsRev.mId = bs.mId;
			}

			// The history is cleared because an existing revision that was already approved
			// reaches this point and is reused.
			bsRev.mBugHistory = new Vector<>();
			Vector addOtherTrackList = new Vector();
			Vector removeOtherTrackList = new Vector();
			SubmitBug.populateBugStruct(bsRev, reqRev,
					"New Revision", false, addOtherTrackList,
					removeOtherTrackList);
			bmRev.storeBug(bsRev);
			bsRev.updateCalculatedFields();

			SuccessFail.addRevision(req, bs);

			// move attachments to new bug!
			Vector attachments = bm.getAttachments(bs.mId);

			if (attachments != null) {
				// store attachments of descriptors
				int initialAttachmentSize = attachments.size();
				// Each pass takes firstElement, so this works as a move only if deleteAttachment
				// removes that descriptor from this vector. The size is captured first because the
				// vector shrinks as items are removed.
				for (int a = 1; a <= initialAttachmentSize; a++) {
					try {
						AttachmentDescriptor ad = (AttachmentDescriptor) (attachments
								.firstElement());

						AttachmentDescriptor adRev = new AttachmentDescriptor(
								bsRev.mId, // bugid
								ad.mOriginalFilename, // filename
								ad.mContentType, // content type
								ad.mComment, req.getAttribute("login"),
								ad.mVersion, ad.mFolderId, bmRev);
						adRev.mContextId = bmRev.mContextId;

						// The content is stored in the target before the source descriptor is
						// deleted, so a failure in between leaves the original in place.
						bmRev.storeAttachment(adRev, bm
								.getAttachmentContent(ad));

						bmRev.addAttachment(adRev);
						// delete old one
						bm.deleteAttachment(ad);
					} catch (SelroriaDataAccessException adae) {

						// A data access error stops the copy partway and shows the error page;
						// attachments already moved stay where they are.
						ExceptionHandler.handleException(adae);

						req.mCurrent.put("errorMessage", bmRev
								.getDataAccessError()
								+ adae.getMessage());
						req.mCurrent.put("page", "com.other.error");
						return;
					} catch (Exception e) {
						// Any other failure sets an error message, but the loop continues.
						ExceptionHandler.handleException(e);

						req.mCurrent.put("errorMessage", "Internal Error");
					}

				}

			}

			if ("1".equals(req.mCurrent.get("ajax"))) {

				String mess = "Revision started : <a href='<SUB URLADDWITHOUTCONTEXT>&CONTEXT="
						+ REVCONTEXT
						+ "&page=com.other.ViewBug&bugId="
						+ bugId + "'>View</a>";

				req.mCurrent.put("page", "com.other.AjaxUtil");
				req.mCurrent.put("AJAX_UTIL_RESPONSE",
						"setCreateRevisionNote(\"" + mess + "\");");

			} else {

				// For non-ajax requests, the page and context are switched and the chain is run
				// again, so the user lands on the edit form in the revision context.
				req.mCurrent.put("page", "com.other.ModifyBug");

				// switch to the revision context
				req.mCurrent.put("CONTEXT", CreateRevision.REVCONTEXT);

				HttpHandler.getInstance().processChain(req);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Copies the current revisioned article to the base article.
	 */
	public static void approveRevision(Request req) {

		// The roles swap here: the target is fixed to BASECONTEXT, and the source revision comes
		// from the request's context.
		BugManager bmBase = ContextManager.getBugManager(BASECONTEXT);
		BugManager bmRev = ContextManager.getBugManager(req);

		String bugId = req.getAttribute("bugId");

		try {
			BugStruct bsBase = bmBase.getBugFromBugTable(Long.parseLong(bugId));

			if (bsBase != null) {

				bsBase = bmBase.getFullBug(Long.parseLong(bugId));
			}

			// create request, store bug in opposite context and populate with
			// appropriate values
			BugStruct bsRev = bmRev.getFullBug(Long.parseLong(bugId));
			Request reqBase = new Request();
			UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

			HttpHandler.populateObject(reqBase.mCurrent, "", bsRev, up);
			reqBase.mCurrent.put("CONTEXT", BASECONTEXT);

			// The base article must already exist, because approval, unlike process, never creates
			// one.
			if (bsBase == null) {

				req.mCurrent.put("errorMessage",
						"Error : Base article is missing ??");
				req.mCurrent.put("page", "com.other.error");
				return;
			}

			// Example: a revision version "2.0" becomes 3.0, and a null or empty version becomes
			// 1.0. A non-numeric value is logged and leaves version at 0, in which case no
			// mVersion is put into reqBase.
			double version = 0D;
			try {

				if (bsRev.mVersion != null && bsRev.mVersion.length() > 0) {
					version = Double.parseDouble(bsRev.mVersion.trim());
				}

				version += 1D;
				reqBase.mCurrent.put("mVersion", version);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}

			// The approver's description is extended with the success and fail counts of the
			// revision and the new version number.
			String comment = (String) req.mCurrent.get("mDescription");
			comment += "Clearing counts: Successful "
					+ SuccessFail.getSuccessCount(bsRev) + " / Unsuccessful: "
					+ SuccessFail.getFailCount(bsRev) + "\n";
			comment += "Version updated to : " + version + "\n";

			reqBase.mCurrent.put("mDescription", comment);

			Vector addOtherTrackList = new Vector();
			Vector removeOtherTrackList = new Vector();
			// The resulting status is taken from the approving request, not from the revision.
			SubmitBug.populateBugStruct(bsBase, reqBase, (String) req.mCurrent
					.get("mStatus"), false, addOtherTrackList,
					removeOtherTrackList);
			bmBase.storeBug(bsBase);

			// move attachments to new bug!
			Vector attachments = bmRev.getAttachments(bsRev.mId);

			if (attachments != null) {
				// store attachments of descriptors
				int initialAttachmentSize = attachments.size();
				for (int a = 1; a <= initialAttachmentSize; a++) {
					try {
						AttachmentDescriptor adRev = (AttachmentDescriptor) (attachments
								.firstElement());

						AttachmentDescriptor adBase = new AttachmentDescriptor(
								bsBase.mId, // bugid
								adRev.mOriginalFilename, // filename
								adRev.mContentType, // content type
								adRev.mComment, req.getAttribute("login"),
								adRev.mVersion, adRev.mFolderId, bmBase);
						adBase.mContextId = bmBase.mContextId;

						bmBase.storeAttachment(adBase, bmRev
								.getAttachmentContent(adRev));

						bmBase.addAttachment(adBase);
						// delete old one
						bmRev.deleteAttachment(adRev);
					} catch (SelroriaDataAccessException adae) {

						ExceptionHandler.handleException(adae);

						req.mCurrent.put("errorMessage", bmBase
								.getDataAccessError()
								+ adae.getMessage());
						req.mCurrent.put("page", "com.other.error");
						return;
					} catch (Exception e) {
						ExceptionHandler.handleException(e);

						req.mCurrent.put("errorMessage", "Internal Error");
					}

				}

			}
			// The approval is recorded only after the attachment loop; a data access error inside
			// it returns before this line.
			SuccessFail.addApproval(req, bsBase);

		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}

	}

}
