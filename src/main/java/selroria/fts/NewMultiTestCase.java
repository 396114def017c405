/*
 * Handles the form for entering several new test cases or steps under a parent. Without a save
 * parameter it renders ten entry blocks, only the first visible, each with its own custom fields
 * and attachments. With save it creates one item per non-empty numbered action field, then
 * redirects to the parent through DetailRedirector. The test case limit is checked up front and
 * again before each creation; when it is hit, the error page is shown.
 */
package selroria.fts;

import com.other.Action;
import com.other.ConfigInfo;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;
import com.other.UserProfile;

public class NewMultiTestCase implements Action
{
	public void process(Request req)
	{
		if (TestCaseManager.checkNoAccess(req, true))
			return;
			
		if (TestCaseManager.getInstance(req).testCaseLimitHit()) 
		{
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB fFTSDemoMessage>");
			HttpHandler.getInstance().processChain(req);
			return;
		}
		
		if (req.mCurrent.get("save") != null)
		{
			boolean done = false;
			// Numbering starts at 1, and the loop stops at the first missing longDescriptionN. An
			// empty one is skipped without ending the loop, so with blocks 1 and 3 filled and 2
			// blank, both 1 and 3 are saved.
			int count = 1;
			do 
			{
				if (req.mCurrent.get("longDescription" + count) == null)
					done = true;
				else if (req.mCurrent.get("longDescription" + count).toString().length() > 0)
				{
					if (TestCaseManager.getInstance(req).testCaseLimitHit()) 
					{
						req.mCurrent.put("page", "com.other.error");
						req.mCurrent.put("errorMessage", "<SUB fFTSDemoMessage>");
						HttpHandler.getInstance().processChain(req);
						return;
					}
					// A failure on one entry is logged and later entries are still saved.
					try { EditTestCase.updateTestCase(req, "" + count); } catch (Exception ex) { ExceptionHandler.handleException(ex); }
				}
				++count;
			}
			while (! done);
			req.mCurrent.put("page", "selroria.fts.DetailRedirector");
			req.mCurrent.put("id", "" + req.mCurrent.get("parentId"));
			HttpHandler.getInstance().processChain(req);
		}
		else
		{
			String caseString = "Step";
			int parent = Integer.parseInt(req.getAttribute("parentId"));
			// A parent found as a module gets test cases; any other parent gets test steps.
			if (TestCaseManager.getInstance(req).getModule(parent) != null)
				caseString = "Case";
				
			req.mCurrent.put("breadCrumb", Util.getBread(parent,req, "&gt; <SUB sFTSNewTest" + caseString + ">" ));
			StringBuffer sb = new StringBuffer("");
			TestCase dummy = new TestCase();
			for (int i=1; i <= 10; ++i)
			{
				String showRow = "";
				String showButton = " style=\"visibility: hidden;\"";
				// Blocks after the first start hidden, and only the first shows its add button.
				if (i > 1)
					showRow = " style=\"display: none;\"";
				if (i == 1)
					showButton = "";
					
				sb.append("<table" + showRow + " id=testCaseTitle" + i + " class=ftsTitle><tr><td><SUB sFTSNewTest" + caseString + "></td></tr></table><table" + showRow + " id=testCase" + i + " class=info>");
				sb.append("<tr><td class=fitlabel><SUB sFTSAction>:</td><td class=input colspan=3><textarea class=formInput name=\"longDescription" + i + "\" cols=80 rows=3></textarea></td></tr>");
				sb.append("<tr><td class=fitlabel><SUB sFTSExpectedResult>:</td><td class=input colspan=3><textarea class=formInput name=\"expectedResult" + i + "\" cols=80 rows=3></textarea></td></tr>\n");
				sb.append("\n<SUB customFields" + i + ">");
				sb.append("\n<SUB attachments" + i + ">");
				
				sb.append("<tr><td class=fitlabel colspan=4><span " + showButton + " id=\"addTestCaseImage" + i + "\"><img src=\"com/other/add.gif\" onclick=\"addTestCase();\"> <SUB sFTSAddTest" + caseString + "></span></td></tr>\n");
				sb.append("</table>");
			
				// Custom Fields
				req.mCurrent.put(ConfigInfo.FIELD_PREFIX, "tc" + i + "field");
				// FIELD_PREFIX is set per block so each block's custom fields get tc<i>field
				// names. It is removed after each block so the prefix does not carry past the
				// loop.
				req.mCurrent.put("customFields" + i, CustomField.getCustomRows(req, dummy, false, null));
				
				EditModule.getAttachmentsHtml(req, null, false, i);
				
				req.mCurrent.remove(ConfigInfo.FIELD_PREFIX);
			}
			req.mCurrent.put("testCaseTable", sb.toString());
			
			UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
			// Passes the user's date input pattern on for the calendar fields.
			req.mCurrent.put("calendarDateFormat", ModifyBug.getDateFormatInput(up).toPattern());
		}
		
		// Script for the default RTF fields
		TestCaseManager.getInstance(req).populateRtfDefaultFieldJs(req);
	}
}
