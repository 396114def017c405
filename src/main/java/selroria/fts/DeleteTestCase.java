/*
 * Deletes a test case, module, project or test run in two requests, with a confirmation step
 * between them. On the first request, process reads id and type from the request and confirmDelete
 * stores them in long-term state under "FTSdelete", then forwards to a confirm page. On the next
 * request, process reads that stored table back and either redirects to the object's detail page
 * or performs the delete. The recursive helpers remove children depth-first, collect deleted test
 * case ids so their results are purged in one call, and archive attachments, before the chain
 * moves on to a detail page or the project list.
 */
package selroria.fts;

import com.other.Action;
import com.other.SelroriaDataAccessException;
import com.other.AttachmentDescriptor;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class DeleteTestCase implements Action {
	/**
	 * Process the chain to the functionality of this action.
	 * <br>Valid input for the request is:<ul>
	 * <li>id
	 * <li>type
	 * <li>action
	 * <li>confirmed-delete
	 * <li>FTSdelete
	 * </ul>
	 * <br>The output for the response is:<ul>
	 * <li>page
	 * <li>id
	 * </ul>
	 *@param req	The request data required for this functionality.
	 */
	public void process(Request req) {
		// Starts at -1; every path below either assigns a parsed id or returns before it is used.
		int id = -1;
		String type = (String) req.mCurrent.get("type");
		// A stored "FTSdelete" table means confirmation was already asked. Without
		// "confirmed-delete" the user declined, so the table is dropped and the user is sent back
		// to that object's detail page.
		if (req.mLongTerm.get("FTSdelete") != null) {
			Hashtable h = (Hashtable) req.mLongTerm.get("FTSdelete");
			if (req.mCurrent.get("confirmed-delete") == null) {
				req.mCurrent.put("page", "selroria.fts.DetailRedirector");
				req.mCurrent.put("id", h.get("id"));
				req.mLongTerm.remove("FTSdelete");
				HttpHandler.getInstance().processChain(req);
				return;
			}
			// On a confirmed delete the stored id and type replace the request's, and the table is
			// removed so it is applied only once.
			id = Integer.parseInt((String)h.get("id"));
			type = (String)h.get("type");
			req.mLongTerm.remove("FTSdelete");
		} else {
			try {
				// A missing or non-numeric id ends in an error page unless the action is "delete".
				id = Integer.parseInt(req.getAttribute("id"));
			} catch (Exception ex) {
				if (!"delete".equals(req.mCurrent.get("action"))) {
					ExceptionHandler.handleException(new Exception("Could not delete.  Id missing."));
					return;
				}

				try {
					Hashtable h = (Hashtable) req.mLongTerm.get("FTSdelete");
					id = Integer.parseInt((String)h.get("id"));
				} catch (Exception ex2) {
					ExceptionHandler.handleException(new Exception("Could not delete.  Id missing."));
					return;
				}
			}

			// Type is resolved like the id: an error is raised unless the action is "delete", and
			// then a stored table is tried.
			if (type == null) {
				if (!"delete".equals(req.mCurrent.get("action"))) {
					ExceptionHandler.handleException(new Exception("Could not delete.  Type missing."));
					return;
				}
				try {
					Hashtable h = (Hashtable) req.mLongTerm.get("FTSdelete");
					type = (String)h.get("type");
					req.mLongTerm.remove("FTSdelete");
				} catch (Exception ex) {
					ExceptionHandler.handleException(new Exception("Could not delete.  Type missing."));
					return;
				}
			}
		}
		
		// On the first pass confirmDelete has already forwarded to the confirm page, so process
		// must stop here or the object would be deleted unconfirmed.
		if (!confirmDelete(id, type, req))
			return;

		// Logging is enabled only when the global property "testSpecLogDelete" is present; the
		// message is built before anything is deleted.
		boolean doLog = (ContextManager.getGlobalProperties(0).get("testSpecLogDelete") != null);
		String log = "";
		if (doLog)
			log = "TestSpec delete "+id+"("+TestCaseManager.getInstance(req).getObject(id)+") at "+ModifyBug.getShortDateTimeFormat(null).format(new Date());
		
		// The recursive helpers fill this vector with test case ids as strings, so results can be
		// purged in one call afterwards.
		Vector deletedTestCases = new Vector();
		String targetId = null;

		// The id is passed as both origId and id so only the top object is unlinked from its
		// parent. Project, testrun and unknown types leave targetId null, which leads to the
		// project list.
		if (type.equals("testcase"))
			targetId = deleteTestCase(req, id, id, deletedTestCases);
		else if (type.equals("module"))
			targetId = deleteModule(req, id, id, deletedTestCases);
		else if (type.equals("project"))
			deleteProject(req, id, id, deletedTestCases);
		else if (type.equals("testrun"))
			deleteTestRun(id, req);

		if (deletedTestCases.size() > 0) {
			TestCaseManager tcm = TestCaseManager.getInstance(req);
			tcm.deleteTestCaseResults(deletedTestCases);
		}
		if (doLog)
			ExceptionHandler.addMessage(log+", finished at "+ModifyBug.getShortDateTimeFormat(null).format(new Date()));
		// targetId is the parent id returned by a helper: deleting test case 12 under module 5
		// yields "5", so the detail page for 5 is shown.
		if (targetId != null) {
			req.mCurrent.put("page", "selroria.fts.DetailRedirector");
			req.mCurrent.put("id", ""+targetId);
			HttpHandler.getInstance().processChain(req);
			return;
		}

		req.mCurrent.put("page", "selroria.fts.ProjectList");
		HttpHandler.getInstance().processChain(req);
	}

	/**
	 * Returns the parent id as a string, or null when the test case is not found or any step
	 * throws.
	 */
	public static String deleteTestCase(Request req, int origId, int id, Vector deletedTestCases) {
		try {
			TestCaseManager tcm = TestCaseManager.getInstance(req);
			TestCase tc = tcm.getTestCase(id);
			if (tc == null)
				return null;

			// Each pass reads element 0, so the loop ends only when the list shrinks; when a child
			// delete returns null, its id is removed here so the loop can move on.
			while (tc.mSubTestCases.size() > 0) {
				int tcId = Integer.parseInt((String)tc.mSubTestCases.elementAt(0));
				String deleted = deleteTestCase(req, origId, tcId, deletedTestCases);
				if (deleted == null)
					tc.removeTestCase(tcId);
			}
			deletedTestCases.addElement(""+id);
			tcm.deleteObject(id);
			tcm.removeTestCase(id);
			// Only the object the user chose is unlinked from its parent, since the parents of its
			// descendants are being deleted too. The parent is looked up first as a test case,
			// then as a module.
			if (origId == id) {
				TestCase tcParent = tcm.getTestCase(tc.mParentId);
				if (tcParent != null) {
					tcParent.removeTestCase(tc.mId);
					tcm.storeObject(tcParent);
				} else {
					Module tpParent = tcm.getModule(tc.mParentId);
					tpParent.removeTestCase(tc.mId);
					tcm.storeObject(tpParent);
				}
			}
			// Attachments are archived after the records are removed, using the object still held
			// in memory.
			archiveAttachments(req, tc);
			return ""+tc.mParentId;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Deletes child test cases first, then submodules recursively. mProjectId holds the parent,
	 * which may be a project or a module.
	 */
	public static String deleteModule(Request req, int origId, int id, Vector deletedTestCases) {
		try {
			TestCaseManager tcm = TestCaseManager.getInstance(req);
			Module m = tcm.getModule(id);
			if (m == null)
				return null;
			while (m.mSubTestCases.size() > 0) {
				int tcId = Integer.parseInt((String)m.mSubTestCases.elementAt(0));
				String deleted = deleteTestCase(req, origId, tcId, deletedTestCases);
				if (deleted == null)
					m.removeTestCase(tcId);
			}

			while (m.mModules.size() > 0) {
				int modId = Integer.parseInt((String)m.mModules.elementAt(0));
				String deleted = deleteModule(req, origId, modId, deletedTestCases);
				if (deleted == null)
					m.removeModule(modId);
			}

			tcm.deleteObject(id);
			tcm.removeModule(id);
			if (origId == id) {
				Project parent = tcm.getProject(m.mProjectId);
				if (parent != null) {
					parent.removeModule(id);
					tcm.storeObject(parent);
				} else {
					Module parentMod = tcm.getModule(m.mProjectId);
					if (parentMod != null) {
						parentMod.removeModule(id);
						tcm.storeObject(parentMod);
					}
				}
			}
			archiveAttachments(req, m);
			return ""+m.mProjectId;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Removes each module through deleteModule, then the project itself. A project has no parent
	 * to unlink, so nothing is returned.
	 */
	public static void deleteProject(Request req, int origId, int id, Vector deletedTestCases) {
		try {
			TestCaseManager tcm = TestCaseManager.getInstance(req);
			Project p = tcm.getProject(id);
			if (p != null){
				while (p.mModules.size() > 0) {
					int modId = Integer.parseInt((String)p.mModules.elementAt(0));
					String deleted = deleteModule(req, origId, modId, deletedTestCases);
					if (deleted == null)
						p.removeModule(modId);
				}
				tcm.deleteObject(id);
				TestCaseManager.getInstance(req).removeProject(id);
				archiveAttachments(req, p);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void deleteTestRun(int id, Request req) {
		try {
			TestCaseManager tcm = TestCaseManager.getInstance(req);
			TestRun tr = tcm.getTestRun(id);
			if (tr != null) {
				// only the deleted run leaves the session; the page is shown once, by process
				TestRun active = (TestRun) req.mLongTerm.get("testrun");
				if (active != null && active.mId == id) {
					req.mLongTerm.remove("testRunContext");
					req.mLongTerm.remove("testrun");
					req.mLongTerm.remove("testrun-testset");
				}
				tcm.deleteObject(id);
				TestCaseManager.getInstance(req).removeTestRun(id);
				archiveAttachments(req, tr);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Determine if the user really wants to delete this object.
	 *@param id The id for the object about to be deleted.
	 *@param type The type of the object about to be deleted.
	 *@param req	The request data required for this functionality.
	 *@return true if ready to delete, or false if not.
	 */
	public static boolean confirmDelete(int id, String type, Request req) {
		// Only the first pass lacks "confirmed-delete". The raw request id and type are saved so
		// the confirmed pass can recover them.
		if (req.mCurrent.get("confirmed-delete") == null) {
			Hashtable h = new Hashtable();
			h.put("id", req.getAttribute("id"));
			h.put("type", req.getAttribute("type"));
			String key = null;

			TestCaseManager tcm = TestCaseManager.getInstance(req);
			if (type.equals("testcase")) {
				TestCase tc = tcm.getTestCase(id);
				if (tc != null)
					key = tc.getLabelAndId();
			} else if (type.equals("module")) {
				Module m = tcm.getModule(id);
				if (m != null)
					key = m.mShortDesc;
			} else if (type.equals("project")) {
				Project p = tcm.getProject(id);
				if (p != null)
					key = p.mProjectName;
			} else if (type.equals("testrun")) {
				TestRun tr = tcm.getTestRun(id);
				if (tr != null)
					key = tr.mName;
			}

			// An id that matches no object has no label to show, so deletion proceeds unconfirmed
			// and the helpers find nothing to remove.
			if (key == null)
				return true;

			// The confirm page reads the return page and label from these keys.
			req.mLongTerm.put("CD-forwardpage", req.mCurrent.get("page"));
			req.mLongTerm.put("CD-key", key);
			req.mCurrent.put("key", key);

			req.mLongTerm.put("FTSdelete", h);

			req.mCurrent.put("page", "com.other.ConfirmDelete");
			HttpHandler.getInstance().processChain(req);

			return false;
		}
		
		// On the confirmed pass this returns true without touching session state.
		return true;
	}

	public static void archiveAttachments(Request req, TestSpecObject obj) throws IOException, SelroriaDataAccessException {
		TestCaseManager tcm = TestCaseManager.getInstance(req);
		Vector attachments = tcm.getAttachments(obj.getId());
		if (attachments != null) {
			// Walks the vector from its last element to its first. Errors propagate to the delete
			// helpers, which catch and print them.
			for (int i = attachments.size()-1; i >= 0; i--) {
				AttachmentDescriptor ad = (AttachmentDescriptor) attachments.elementAt(i);
				tcm.archiveAttachment(ad);
			}
		}
	}
}
