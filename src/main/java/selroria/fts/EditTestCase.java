/*
 * Creates and edits test cases and test steps. updateTestCase does the save. It takes a suffix so
 * a caller can save one of several forms sent in one request: every request key it reads gets the
 * suffix, and attachment fields get the suffix plus "_". process calls it with an empty suffix and
 * forwards to DetailRedirector; without "save" it fills the form for an existing id or sets the
 * header for a new item under parentId.
 */
package selroria.fts;

import com.other.Action;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserProfile;

import java.util.Date;

public class EditTestCase implements Action
{
	/**
	 * Returns null when the attachment prompt check fails, or when reading attachments fails,
	 * which also selects the error page. Custom field errors are thrown to the caller.
	 */
	public static TestCase updateTestCase(Request req, String append) throws Exception
	{
		int prompts = 0;
	
		String postFix="";
		// For example, append "2" gives postFix "2_" and reads "id2", "longDescription2" and
		// "expectedResult2".
		if (append.length()!=0)
			postFix = append + "_";	
	
		try{
			prompts = SubmitBug.checkAttachmentPrompts(req, ContextManager.getGlobalProperties(req), postFix);
		}
		catch (Exception ex)
		{
			//attachment prompt check failed, nothing is saved
			return null;
		}
	
		TestCaseManager tcm = TestCaseManager.getInstance(req);
		TestCase rootTestCase = new TestCase();
		//This is an edit, so update the test case object
		if ((req.mCurrent.get("id"+append) != null) && (req.mCurrent.get("id"+append).toString().length() > 0))
			rootTestCase = tcm.getTestCase(Integer.parseInt(req.getAttribute("id"+append)));
		TestCase tc = new TestCase();
		tc.mLongDesc = (String)req.mCurrent.get("longDescription"+append);
		tc.mExpectedResult = (String)req.mCurrent.get("expectedResult"+append);
		tc.mCreatedBy = req.getAttribute("login");
		tc.mCreateDate = new Date();
	
		// With append "2" the custom fields are read from names built on "tc2field". The prefix is
		// removed right after, so later reads in the same request use the default names.
		if (append.length() > 0)
			req.mCurrent.put(ConfigInfo.FIELD_PREFIX, "tc" + append +"field");
		CustomField.getCustomFieldsFromRequest(req, rootTestCase, tc);
		req.mCurrent.remove(ConfigInfo.FIELD_PREFIX);
		rootTestCase.update(req, tc);
	
		// A new test case draws its id from the shared "FTSCount" counter.
		if (rootTestCase.mId < 0)
		{ 
			rootTestCase.mId = (int)TestCaseManager.getInstance(req).getGenericId("FTSCount");
			// A module parent makes the item a test case, and a test case parent makes it a step;
			// modules are checked first. If parentId matches neither, the item is stored without a
			// parent link.
			int parentId = Integer.parseInt((String) req.mCurrent.get("parentId"));
			rootTestCase.mParentId = parentId;
			tcm.addTestCase(rootTestCase);
	
			//add this test case to the parent module or TestCase...
			if (tcm.getModule(parentId) != null)
			{
				Module mod = tcm.getModule(parentId);
				mod.addTestCase(rootTestCase);
				tcm.storeObject(mod);
			}
			else if (tcm.getTestCase(parentId) != null)
			{
				TestCase parentTc = tcm.getTestCase(parentId);
				parentTc.addTestCase(rootTestCase);
				tcm.storeObject(parentTc);
			}
		}
		tcm.storeObject(rootTestCase);
	
		String errorMessage = "";
		try {
			EditModule.populateAttachments(req, tcm, rootTestCase.mId, prompts,errorMessage, postFix);
		} catch (Exception ex){
			ExceptionHandler.handleException(ex);
			req.mCurrent.put("errorMessage", ex.getMessage());
			req.mCurrent.put("page", "com.other.error");
			return null;
		}
		return rootTestCase;
	}
	
	public void process(Request req)
	{
		if (TestCaseManager.checkNoAccess(req, true))
			return;
		
		if (req.mCurrent.get("save") != null)
		{
			try {
				TestCase rootTestCase = updateTestCase(req, "");
				// A null result means any error page has already been set.
				if (rootTestCase == null)
					return;
				
				req.mCurrent.put("id", ""+rootTestCase.mId);
				req.mCurrent.put("page", "selroria.fts.DetailRedirector");
				HttpHandler.getInstance().processChain(req);
			} catch (Exception e)
			{
				ExceptionHandler.handleException(e);
				req.mCurrent.put("errorMessage", e.getMessage());
				req.mCurrent.put("page", "com.other.error");
				return;
			}
		}
		else if (req.mCurrent.get("id") != null)
		{
			int tcid = Integer.parseInt((String) req.mCurrent.get("id"));
			TestCase tc = TestCaseManager.getInstance(req).getTestCase(tcid);
			String type = "Case";
	
			if (tc != null)
			{
				HttpHandler.populateObject(req.mCurrent, "tc.", tc, null);
				// A step switches the header and breadcrumb key to the "Step" form, for example
				// sFTSEditTestStep.
				if (tc.isTestStep())
					type = "Step";
			}
			req.mLongTerm.put("breadCrumb", Util.getBread(tcid, req, "&gt; <SUB sFTSEditTest" + type + ">"));
			req.mCurrent.put("pageHeader", "<SUB sFTSEditTest" + type + ">");
	
			req.mCurrent.put("customFields", CustomField.getCustomRows(req, tc, false, null));
			EditModule.getAttachmentsHtml(req, tc, false);
		}
		else
		{
			String type = "Case";
			// A new item under a module is a test case; under any other parent it is a step.
			int parentId = Integer.parseInt((String) req.mCurrent.get("parentId"));
			Module test = TestCaseManager.getInstance(req).getModule(parentId);
			if (test == null)
				type = "Step";
	
			req.mLongTerm.put("breadCrumb", Util.getBread(parentId, req));
			req.mCurrent.put("pageHeader", "<SUB sFTSNewTest" + type + ">");	
		}
		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
		req.mCurrent.put("calendarDateFormat",ModifyBug.getDateFormatInput(up).toPattern());
		
		TestCaseManager tcm = TestCaseManager.getInstance(req);
		tcm.populateRtfDefaultFieldJs(req);
		return;
	}
	
}
