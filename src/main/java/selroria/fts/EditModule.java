/*
 * Builds the create and edit page for a test module and saves it. Without "save", process fills
 * the request's current map with a header, a breadcrumb, the existing module's fields under "tp.",
 * custom field rows and attachment HTML. With "save", it merges the posted fields into a new or
 * stored module, gives a new module an id, links it to its parent project or module, stores it,
 * reads uploaded attachments, and forwards to the module detail page. populateAttachments and
 * getAttachmentsHtml are static helpers that EditTestCase also calls.
 */
package selroria.fts;

import com.other.Action;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserProfile;

import java.util.Date;
import java.util.Properties;

public class EditModule implements Action
{

	public EditModule ()
	{
	}
	/**
	 * Same as the six-argument version with an empty postFix, so attachment fields are read
	 * without a set prefix.
	 */
	public static void populateAttachments (Request req, TestCaseManager tcm, int objId,int prompts, String errorMessage) throws Exception
	{
		populateAttachments (req, tcm, objId, prompts, errorMessage ,"");
	}
	public static void populateAttachments (Request req, TestCaseManager tcm, int objId,int prompts, String errorMessage, String postFix) throws Exception
		{
			// maxSizeLimit stays -1 when "attachmentMaxFileSize" is missing or not numeric,
			// because the parse error is swallowed; a missing value becomes the string "null",
			// which fails to parse.
			Properties baseProps = ContextManager.getGlobalProperties(0);
			double maxSizeLimit = -1;
			try {
				maxSizeLimit = new Double("" + baseProps.get("attachmentMaxFileSize")).doubleValue();
			}catch (Exception ex){};
			
			long bugId = -1;
			String id = req.getAttribute("id");
			boolean overMaxSizeLimit = false;
			String overMaxSizeLimitErrorMessage = "";
			// A non-empty "id" attribute on the request takes priority over objId; objId covers an
			// object saved in this request that had no id yet. A result of 0 or less skips
			// attachment reading.
			if ((id != null) && id.length() > 0)
				bugId = Long.parseLong(id);
			else if (objId > 0)
				bugId = objId;
			
			if (bugId > 0)
			{
				SubmitBug.readAttachmentFolders(req, null, bugId, tcm, errorMessage, prompts, null);
				SubmitBug.readAttachments(req, null, bugId, tcm, errorMessage, prompts, postFix, null, maxSizeLimit, overMaxSizeLimit, overMaxSizeLimitErrorMessage);
			}
		}

	public static void getAttachmentsHtml(Request req, TestSpecObject obj,  boolean readonly)
	{
		getAttachmentsHtml(req, obj, readonly, -1);
	}
	/**
	 * A setNum of -1 marks a single form on the page, and only then is promptCount set; for
	 * example, setNum 2 stores the HTML under "attachments2" instead of "attachments".
	 */
	public static void getAttachmentsHtml(Request req, TestSpecObject obj,  boolean readonly, int setNum)
	{
		int prompts = ModifyBug.getAttachmentPrompts(req, ContextManager.getGlobalProperties(req));

		String postFix = "";
		if (setNum >= 0)
			postFix = setNum + "_";		
		else
			req.mCurrent.put("promptCount", ""+prompts);
		// promptMax is fixed at 15 whatever the prompt count is.
		req.mCurrent.put("promptMax", "15");//put a cap on it
		
		String attachmentLines = "";
		
		if (obj != null)
		{
			TestCaseManager tcm = TestCaseManager.getInstance(req);
			UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
			
			// Existing attachments are shown as editable only when not read-only.
			String currentAttachments = ModifyBug.getAttachTable(req, "" + obj.getId(), tcm, (!readonly),  false, up);
			if (currentAttachments.length()>0)
				attachmentLines += "<tr><td colspan=7>" + currentAttachments + " </td></tr>";
		}
		// In edit mode the input rows are appended without a wrapper; in read-only mode existing
		// rows are wrapped in a titled table, and an empty list stays an empty string.
		if (!readonly)
		{ 
			// A null object gets id 0, so inputs are built for an object that is not yet stored.
			long bugId = 0;
			if (obj != null)
				bugId = obj.getId();
			attachmentLines += ModifyBug.getAttachmentInputs(TestCaseManager.getInstance(req), bugId, prompts, setNum,req);
		} else if (attachmentLines.length() > 0)
				attachmentLines = "\n<table class=ftsTitle cellpadding=2 cellspacing=0><tr><td align=left><SUB sAttachments></td></tr></table><table  class=info border=0 cellpadding=0 cellspacing=4>"+attachmentLines + "</table>" ;
		
		String s = "attachments";
		if (setNum > -1)
			s += setNum;
		req.mCurrent.put(s, attachmentLines);
	}
	public void process(Request req)
	{
		// An empty result means access was refused, so nothing else is placed on the page.
		if (TestCaseManager.checkNoAccess(req, true))
			return;
		
		if (req.mCurrent.get("save") != null)
		{
			try {
				int prompts = 0;
				try{
					// A failed prompt check returns before anything is stored and without choosing
					// an error page.
					prompts = SubmitBug.checkAttachmentPrompts(req, ContextManager.getGlobalProperties(req));
				}
				catch (Exception ex)
				{
					//attachment prompt check failed, nothing is saved
					return;
				}

				TestCaseManager tcm = TestCaseManager.getInstance(req);
				// A fresh Module stands for a create; when the form carries an id, the stored
				// module is loaded and edited in place.
				Module rootModule = new Module();
				//This is an edit, so update the module object
				if ((req.mCurrent.get("id") != null) && (req.mCurrent.get("id").toString().length() > 0))
					rootModule = tcm.getModule(Integer.parseInt(req.getAttribute("id")));
				// tp holds only the submitted values; update merges them into rootModule.
				Module tp = new Module();
				tp.mShortDesc = (String)req.mCurrent.get("shortDescription");
				tp.mCreatedBy = req.getAttribute("login");
				tp.mCreateDate = new Date();
				try{
					// A custom field error shows the error page before anything is stored.
					CustomField.getCustomFieldsFromRequest(req, rootModule, tp);
				} catch (Exception ex){
					req.mCurrent.put("page", "com.other.error");
					req.mCurrent.put("errorMessage","<center>"+ex.getMessage()+"</center>");
					ExceptionHandler.handleException(ex);
					return;
				}
				rootModule.update(req, tp);

				// A negative mId is treated as not yet stored; the id comes from the "FTSCount"
				// counter that EditTestCase also draws on, so modules and test cases share one id
				// sequence.
				if (rootModule.mId < 0)
				{ 
					rootModule.mId = (int)TestCaseManager.getInstance(req).getGenericId("FTSCount");
					// projectId names either a project or, when no project matches, a parent
					// module, which must exist for the save to continue.
					int projectId = Integer.parseInt((String) req.mCurrent.get("projectId"));
					rootModule.mProjectId = projectId;
					//if root, get the parent project and add to its modules
					Project proj = tcm.getProject(projectId);
					if (proj != null)
					{
						proj.addModule(rootModule);
						tcm.addModule(rootModule);
						tcm.storeObject(proj);
					}
					else//add this module to the parent module...
					{
						Module parentMod = tcm.getModule(projectId);
						parentMod.addModule(rootModule);
						tcm.addModule(rootModule);
						tcm.storeObject(parentMod);
					}
				}
				tcm.storeObject(rootModule);
				String errorMessage = "";
				try {
					// Attachments are read after the module is stored, so a new module's id is
					// known.
					populateAttachments(req, tcm, rootModule.mId, prompts,errorMessage);
				} catch (Exception ex){
					ExceptionHandler.handleException(ex);
					req.mCurrent.put("errorMessage", ex.getMessage());
					req.mCurrent.put("page", "com.other.error");
					return;
				}
				String type = "Module";

				// The id is overwritten so the detail page shows the saved module, including a
				// newly created one.
				req.mCurrent.put("id", ""+ rootModule.mId);
				req.mCurrent.put("page", "selroria.fts." + type + "Detail");
				HttpHandler.getInstance().processChain(req);
			} catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
		else
		{
			req.mCurrent.put("pageHeader", "<SUB sFTSNewModule>");//DEFAULT

			Module tp = new Module();
			// The breadcrumb is best-effort; a missing or non-numeric projectId leaves none.
			try {
				int projectId = Integer.parseInt((String) req.mCurrent.get("projectId"));
				req.mCurrent.put("breadCrumb", Util.getBread(projectId, req, "&gt; <SUB sFTSNewModule>"));
			} catch (Exception ex)
			{}
			if (req.mCurrent.get("id") != null)
			{
				req.mCurrent.put("pageHeader", "<SUB sFTSEditModule>");

				int tpid = Integer.parseInt((String) req.mCurrent.get("id"));
				// An unknown id leaves tp null, and getAttachmentsHtml then shows only the input
				// rows with id 0.
				tp = TestCaseManager.getInstance(req).getModule(tpid);

				if (tp != null)
					req.mCurrent.put("breadCrumb", Util.getBread(tp.mProjectId, req, "&gt; <SUB sFTSEditModule>"));
				
				if (tp != null)
					HttpHandler.populateObject(req.mCurrent, "tp.", tp, null);
			}
	
			req.mCurrent.put("customFields", CustomField.getCustomRows(req, tp, false, null));
			EditModule.getAttachmentsHtml(req, tp, false);
		}
		// Runs after both branches, including after the save chain returns, but not after the
		// early returns.
		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
		req.mCurrent.put("calendarDateFormat",ModifyBug.getDateFormatInput(up).toPattern());

		TestCaseManager.getInstance(req).populateRtfDefaultFieldJs(req);
		return;
	}
}
