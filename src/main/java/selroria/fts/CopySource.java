/*
 * Prepares the source step of a copy or move. It resets earlier selection and tree-expansion
 * state, decides whether modules or test cases are being copied, and renders the children of the
 * chosen parent as a selectable list. The parent id and copy type stay in the long-term map for
 * CopyDestination to read.
 */
package selroria.fts;

import com.other.Action;
import com.other.ExceptionHandler;
import com.other.Request;

public class CopySource implements Action {
	public static final String CHECKED_VALUES = "COPY_CHECKED_VALUES";
	public static final String OPERATION = "copyOperation";
	public static final String COPY_STEPS = "COPY_STEPS";
	public static final String COPY = "<SUB sFTSCopy>";
	public static final String MOVE = "<SUB sFTSMove>";
	/**
	 * Process the chain to the functionality of this action.
	 * <br>Valid input for the request is:<ul>
	 * <li>parentId
	 * </ul>
	 * <br>The output for the response is:<ul>
	 * <li>list
	 * <li>breadCrumb
	 * <li>copyType (string)
	 * <li>copyParentId
	 * <li>errorMessage
	 * </ul>
	 *@param req	The request data required for this functionality.
	 */
	public void process(Request req) {
		if (TestCaseManager.checkNoAccess(req, true))
			return;

		// Returning with cancel keeps the previously checked items; any other entry starts with an
		// empty selection.
		if (req.mCurrent.get("cancel") == null)
			req.mLongTerm.remove(CHECKED_VALUES);

		req.mLongTerm.remove("TS_COPY_FROM");

		int id = -1;
		try {
			id = Integer.parseInt((String) req.mCurrent.get("parentId"));
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			req.mCurrent.put("errorMessage", "Error: Invalid id.  See Exception Log for details.");
			req.mCurrent.put("page", "com.other.error");
			return;
		}

		String type = "testcase";
		// Only changes the label in test-case mode, where a step request names the items as test
		// steps.
		if (req.mCurrent.get("step") != null)
			type = "teststep";

		// When neither mode flag is sent, the mode stored by an earlier request is reused, so the
		// copy type carries over between requests.
		if (req.mCurrent.get("copyModule") == null && req.mCurrent.get("copyTestCase") == null) {
			String checkType = (String) req.mLongTerm.get("copyType");
			if ("module".equals(checkType))
				req.mCurrent.put("copyModule", "1");
			else if ("testcase".equals(checkType))
				req.mCurrent.put("copyTestCase", "1");
		}

		String list = "";
		if (req.mCurrent.get("copyModule") != null) {
			req.mLongTerm.put("copyType", "module");
			req.mLongTerm.put("copyTypeString", "<SUB "+TestCaseManager.getStringForObjectType("module")+">");
		} else if (req.mCurrent.get("copyTestCase") != null) {
			req.mLongTerm.put("copyType", "testcase");
			req.mLongTerm.put("copyTypeString", "<SUB "+TestCaseManager.getStringForObjectType(type)+">");
			list += "<table class=ftsTitle><tr><td><SUB sFTSTestCaseList></td></tr></table>";
		}

		// The id is tried as a project, then a module, then a test case. A module parent lists its
		// submodules when copying modules and its test cases otherwise.
		TestCaseManager tcm = TestCaseManager.getInstance(req);
		TestSpecObject parent = tcm.getProject(id);
		if (parent != null)
			list += ProjectDetail.getModTable(req, id, tcm.getModules(((Project)parent).getModules()), true);
		else {
			parent = tcm.getModule(id);
			if (parent != null) {
				String copyType = (String) req.mLongTerm.get("copyType");
				
				if ("module".equals(copyType))
					list += ProjectDetail.getModTable(req, id, tcm.getModules(((Module)parent).getModules()), true);
				else 
					list += ModuleDetail.getTestCaseTable(req, id, tcm.getTestCases( ((Module)parent).mSubTestCases), true, true);
			} else {
				parent = tcm.getTestCase(id);
				// An id that matches none of the three lookups fails here and leads to the
				// invalid-id error page.
				try {
					list += ModuleDetail.getTestCaseTable(req, id, tcm.getTestCases( ((TestCase)parent).mSubTestCases), false, true);
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
					req.mCurrent.put("errorMessage", "Error: Invalid id.  See Exception Log for details.");
					req.mCurrent.put("page", "com.other.error");
					return;
				}
			}
		}

		req.mCurrent.put("list", list);

		// Kept as a string because CopyDestination reads it back with Integer.parseInt.
		req.mLongTerm.put("copyParentId", "" + id);
		req.mLongTerm.put("breadCrumb", Util.getBread(id, req, " > <SUB sFTSCopy> <SUB copyTypeString>"));
	}
}
