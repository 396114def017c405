/*
 * Routes an id to the detail page of whichever object it names, checking project, module, test
 * case and test run in that order.
 */
package selroria.fts;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

public class DetailRedirector implements Action {

	public void process(Request req) {
		int id = -1;
		try {
			id = Integer.parseInt((String) req.mCurrent.get("id"));
		} catch (Exception ex) {
			// An absent or non-numeric id falls back to the project list.
			req.mCurrent.put("page", "selroria.fts.ProjectList");
			HttpHandler.getInstance().processChain(req);
			return;
		}
		TestCaseManager tcm = TestCaseManager.getInstance(req);
		if (tcm.getProject(id) != null)
			req.mCurrent.put("page", "selroria.fts.ProjectDetail");
		else if (tcm.getModule(id) != null)
			req.mCurrent.put("page", "selroria.fts.ModuleDetail");
		else if (tcm.getTestCase(id) != null)
			req.mCurrent.put("page", "selroria.fts.TestCaseDetail");
		else if (tcm.getTestRun(id) != null)
			req.mCurrent.put("page", "selroria.fts.TestRunDetail");

		// If no lookup matches, the page value is left as it was before the chain runs.
		HttpHandler.getInstance().processChain(req);
	}
}
