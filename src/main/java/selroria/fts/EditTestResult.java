/*
 * Edits one test result in the test run kept in the long-term map under "testrun". With "save", it
 * copies the chosen status, the comment and the modifier into the result. It then either hands off
 * to SetTestResults to update linked bugs or create a bug, or stores the run and forwards to the
 * parent's detail page. Otherwise, and also after a save that threw, it fills the edit form from
 * the result and lists bugs linked through the test case's results.
 */
package selroria.fts;

import com.other.Action;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EditTestResult implements Action
{
	public void process(Request req)
	{

		TestRun tr= (TestRun)req.mLongTerm.get("testrun");
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		if (req.mCurrent.get("save") != null) {
			try {
				TestCaseManager tcm = TestCaseManager.getInstance(req);
				int tcId = Integer.parseInt((String) req.mCurrent.get("id"));
				TestResult result = tr.getTestResult(tcId);

				// Each configured result key is checked for a "RESULT_<key>" field. If several are
				// present, the last one in the hashtable's enumeration order wins; if none is
				// present, the status is unchanged.
				Hashtable h = ci.getHashtable("results");
				Enumeration e = h.keys(); 
				while (e.hasMoreElements())
				{
					String status = (String)req.mCurrent.get("RESULT_" + e.nextElement());
					if (status != null)
					{
						result.mStatus =  status;
					}
				}
				result.mComments = req.getAttribute("comment");
				result.mModifiedBy = req.getAttribute("login");
				result.mModifyDate = new Date(System.currentTimeMillis());

				String resultAction  = req.getAttribute("resultAction");
				// "update" with no linked bugs falls through to a plain save, as does any other
				// value besides "create".
				if (resultAction.equals("update")){
					Vector bugIds = TestCaseManager.getInstance(req).getBugsForTestCase(tcId);
					if ( bugIds != null && bugIds.size() > 0 ){
						req.mCurrent.put("fromId", req.getAttribute("parentId"));
						// In both the update and create hand-offs, SetTestResults takes over and
						// this method returns without storing the run itself.
						new SetTestResults().updateBugs(bugIds, req, tr, result);
						return;
					}
				} else if (resultAction.equals("create")){
					req.mCurrent.put("fromId", req.getAttribute("parentId"));
					Hashtable fieldControl = EditTestRun.getAltFieldControl(req);
					req.mCurrent.put("ALT_FIELD_CONTROL", fieldControl);
					new SetTestResults().createBug(tcId, req, tr, result);
					return;
				}

				tr.editTestResult(result);
				tcm.storeObject(tr);

				String parentType = req.getAttribute("parentType");
				// When parentType is missing or unknown, it is derived: a test case's parent is a
				// module, and anything else has a test case as parent.
				if (!"Module".equals(parentType) && !"TestCase".equals(parentType))
				{
					TestCase tc = tcm.getTestCase(tcId);
					parentType = (tc != null && tc.isTestCase()) ? "Module" : "TestCase";
				}
				req.mCurrent.put("id", ""+ req.getAttribute("parentId"));
				req.mCurrent.put("page", "selroria.fts."+ parentType+"Detail");
				HttpHandler.getInstance().processChain(req);

				return;
			} catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}

		// Reached on non-save requests and after a save attempt that threw.
		try {
			int tcId = Integer.parseInt((String) req.mCurrent.get("id"));
			TestResult result = tr.getTestResult(tcId);
			// A result that was never modified shows its creator as the last modifier.
			if (result.mModifyDate == null)
			{
				result.mModifyDate = result.mCreateDate;
				result.mModifiedBy = result.mCreatedBy;
			}

			HttpHandler.populateObject(req.mCurrent, "tr.", result, null);
			TestCase tc = TestCaseManager.getInstance(req).getTestCase(tcId);
			req.mCurrent.put("parentId", ""+ tc.mParentId);
			req.mCurrent.put("id", ""+ tcId);

			String bugIds = "";
			// The bug list is joined from every result recorded for this test case.
			Vector v = TestCaseManager.getInstance(req).getTestResultsForTestCase(tc.mId);
			if ((v!=null) && (v.size()>0)){
				for(int d = 0; d < v.size(); d++)
				{
					bugIds += TestRunDetail.getBugList((TestResult)(v.elementAt(d)));
				}
			}
			boolean update= false;
			if (!bugIds.equals("")){
				req.mCurrent.put("bugIdRow", "<tr><td class=fitlabel>Associated Bug(s): </td><td class=remainder colspan=3>" +
						"<div class=in>" + bugIds + "</div></td></tr>");
				update = true;
			}
			// Passes whether any associated bugs were found, so the dropdown can reflect that.
			req.mCurrent.put("resultActionDropdown",SetTestResults.getResultActionDropdown("", update, true));
			req.mCurrent.put("resultButtons",AdminResult.getResultButtons(-1,ci.mContextId));
			if (tc.isTestCase())
				req.mCurrent.put("parentType","Module");
			else
				req.mCurrent.put("parentType","TestCase");
		} catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

}
