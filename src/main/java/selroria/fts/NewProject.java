/*
 * Handles creating or editing a project through one form. A request carrying "save" saves the
 * form: it loads the project named by "id" or starts a new one, copies the submitted name, creator
 * and custom fields into it, and stores and registers it. It then attaches uploaded files and
 * hands control to the detail page. Any other request renders the form, prefilled when "id" names
 * an existing project.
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

public class NewProject implements Action
{
	public void process(Request req)
	{
		if (TestCaseManager.checkNoAccess(req, true))
			return;

		// The presence of "save" separates a form submission from a request to show the form.
		if (req.mCurrent.get("save") != null)
		{
			try
			{
				int prompts = 0;
				try
				{
					// If counting attachment prompts throws, the method returns before anything is
					// stored, so no page, date format or script is set.
					prompts = SubmitBug.checkAttachmentPrompts(req, ContextManager.getGlobalProperties(req));
				} catch (Exception ex)
				{
					return;
				}

				TestCaseManager tcm = TestCaseManager.getInstance(req);
				Project root = new Project();
				// An empty or missing id means a new project; otherwise the stored project is
				// loaded and edited through the same save path.
				if (req.mCurrent.get("id") != null && req.mCurrent.get("id").toString().length() > 0)
				{
					root = tcm.getProject(Integer.parseInt(req.getAttribute("id")));
				}

				Project newProject = new Project();
				newProject.mProjectName = (String) req.mCurrent.get("projectName");
				newProject.mCreateDate = new Date();
				newProject.mCreatedBy = (String) req.mLongTerm.get("login");

				CustomField.getCustomFieldsFromRequest(req, root, newProject);

				// a new project has no id yet
				if (root.mId < 0)
				{
					// The id comes from the generic counter "FTSCount" only when root has none, so
					// an edited project keeps its id.
					root.mId = (int) TestCaseManager.getInstance(req).getGenericId("FTSCount");
				}

				root.update(req, newProject);

				tcm.storeObject(root);
				tcm.addProject(root);

				String errorMessage = "";
				try
				{
					// Attachments are keyed by root.mId, so they must be populated after the id is
					// assigned and the project is stored.
					EditModule.populateAttachments(req, tcm, root.mId, prompts, errorMessage);
				} catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
					req.mCurrent.put("errorMessage", ex.getMessage());
					req.mCurrent.put("page", "com.other.error");

					return;
				}

				// On success the request switches to the detail page for this id and runs the
				// chain; the date format and script set below still run afterwards.
				req.mCurrent.put("page", "selroria.fts.ProjectDetail");
				req.mCurrent.put("id", "" + root.mId);
				HttpHandler.getInstance().processChain(req);
			} catch (Exception e)
			{
				// Any other failure is only logged, and the page stays unchanged.
				ExceptionHandler.handleException(e);
			}
		} else
		{
			req.mCurrent.put("pageHeader", "<SUB sFTSNewProject>");
			req.mCurrent.put("crumbLocation", "&gt; <SUB sFTSNewProject>");
			Project p = new Project();

			req.mCurrent.put("breadCrumb", Util.getBread(-1, req, "&gt; <SUB sFTSNewProject>"));

			// A supplied id turns the form into an edit form, and its header and breadcrumb
			// replace the "new" ones.
			if (req.mCurrent.get("id") != null)
			{
				req.mCurrent.put("crumbLocation", "&gt; <SUB sFTSEditProject>");
				req.mCurrent.put("pageHeader", "<SUB sFTSEditProject>");
				int id = Integer.parseInt((String) req.mCurrent.get("id"));
				p = TestCaseManager.getInstance(req).getProject(id);

				req.mCurrent.put("breadCrumb", Util.getBread(p != null ? p.mId : -1, req, "&gt; <SUB sFTSEditProject>"));

				if (p != null)
				{
					// Copies the project's fields under the "proj." prefix so the form fields can
					// be prefilled.
					HttpHandler.populateObject(req.mCurrent, "proj.", p, null);
				}
			}

			req.mCurrent.put("customFields", CustomField.getCustomRows(req, p, false, null));

			EditModule.getAttachmentsHtml(req, p, false);
		}

		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
		req.mCurrent.put("calendarDateFormat", ModifyBug.getDateFormatInput(up).toPattern());

		TestCaseManager.getInstance(req).populateRtfDefaultFieldJs(req);
	}
}
