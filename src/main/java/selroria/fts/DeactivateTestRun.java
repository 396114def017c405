package selroria.fts;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

public class DeactivateTestRun implements Action {

	/**
	 * Process the chain to the functionality of this action.
	 * <br>Valid input for the request is:<ul>
	 * <li>testrun-testset
	 * <li>testrun
	 * </ul>
	 * <br>The output for the response is:<ul>
	 * <li>testRunContext
	 * <li>deactivated
	 * </ul>
	 *@param req	The request data required for this functionality.
	 */
	public void process(Request req) {
		deactivateTestRun(req);
	}

	/**
	 * Clears the session's active test run and re-dispatches to ProjectList. The notice goes in
	 * mCurrent so that page shows it.
	 */
	public static void deactivateTestRun(Request req) {
		TestRun tr = (TestRun) req.mLongTerm.get("testrun");
		if (tr != null) {
			req.mCurrent.put("testRunContext", 
				"<br><SUB sFTSTestRun> Deactivated: <A HREF=\"<SUB URLADD>&page=selroria.fts.TestRunDetail&id="+tr.mId+"\">"+tr+"</A><br><br>");
			req.mCurrent.put("page", "selroria.fts.ProjectList");
			// These removals happen before processChain, so the project list renders without the
			// run context.
			req.mLongTerm.remove("testRunContext");

			req.mLongTerm.remove("testrun");
			req.mLongTerm.remove("testrun-testset");

			HttpHandler.getInstance().processChain(req);
		} else
			req.mCurrent.put("deactivated", "No Test Run Deactivated");
	}
}
