/*
 * Imports pasted text as child test cases of the module or test case given by parentId. process
 * reads the text line by line in one of three formats and calls createTestCase for each entry. It
 * stops with an error page once the test case limit is reached. After the loop any pending text is
 * flushed, and control passes to the parent's detail page. Without a save it only sets up the
 * headings and breadcrumb for the import form.
 */
package selroria.fts;

import com.other.Action;
import com.other.Request;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Date;

/**
	Automatically creates a test case for each entry of the imported text.
*/
public class AutoImport implements Action
{
	/**
	 * Returns true only when the limit is hit, so callers stop. A blank description creates
	 * nothing and returns false.
	 */
	public boolean createTestCase(Request req, String longDesc, String expected) throws Exception
	{
		if(longDesc.trim().length() == 0)
			return false;

		if(TestCaseManager.getInstance(req).testCaseLimitHit())
			return true;

		int parentId = Integer.parseInt((String)req.mCurrent.get("parentId"));
		TestCaseManager tcm = TestCaseManager.getInstance(req);
		TestCase rootTestCase=new TestCase();

		TestCase tc = new TestCase();
		tc.mLongDesc = longDesc;

		if(expected != null && expected.length() > 0)
			tc.mExpectedResult = expected;
		else
			tc.mExpectedResult = "";

		tc.mCreatedBy = req.getAttribute("login");
		tc.mCreateDate = new Date();

		rootTestCase.update(req, tc);
		// The id comes from the FTSCount counter, and the parent link is set before the case is
		// registered with the manager.
		rootTestCase.mId=(int)TestCaseManager.getInstance(req).getGenericId("FTSCount");
		rootTestCase.mParentId=parentId;
		tcm.addTestCase(rootTestCase);

		// A module parent is checked first, then a test case parent. Either way the parent is
		// stored again with its new child.
		if(tcm.getModule(parentId) != null)
		{
			Module mod = tcm.getModule(parentId);
			mod.addTestCase(rootTestCase);
			tcm.storeObject(mod);
		}
		else if(tcm.getTestCase(parentId) != null)
		{
			TestCase parentTc = tcm.getTestCase(parentId);
			parentTc.addTestCase(rootTestCase);
			tcm.storeObject(parentTc);
		}
		tcm.storeObject(rootTestCase);

		return false;
	}

	/**
	 * Values of the dataFormat field: one case per line, cases separated by blank lines, or
	 * alternating description and expected-result lines.
	 */
	private static int DESC_CR = 1;
	private static int DESC_BLANK = 2;
	private static int DESC_EXP_CR = 3;

	public void process(Request req)
	{
		if(TestCaseManager.checkNoAccess(req, true))
			return;

		if(TestCaseManager.getInstance(req).testCaseLimitHit())
		{
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB fFTSDemoMessage>");
			com.other.HttpHandler.getInstance().processChain(req);

			return;
		}

		if(req.mCurrent.get("save") != null)
		{
			try
			{
				int dataFormat = Integer.parseInt(req.getAttribute("dataFormat"));

				String text = (String) req.mCurrent.get("text");
				BufferedReader reader = new BufferedReader(new StringReader(text));
				String tcText = "";
				String tcExpText = "";
				String line = "";

				while((line = reader.readLine()) != null)
				{
					if(dataFormat == DESC_CR)
					{
						if(createTestCase(req, line, null))
						{
							req.mCurrent.put("page", "com.other.error");
							req.mCurrent.put("errorMessage", "<SUB fFTSDemoMessage>");
							com.other.HttpHandler.getInstance().processChain(req);
							return;
						}
					}
					else if(dataFormat == DESC_BLANK)
					{
						// Lines of one case are joined with no separator, and a blank line ends
						// the case.
						if(line.trim().length() == 0)
						{
							if(createTestCase(req, tcText, null))
							{
								req.mCurrent.put("page", "com.other.error");
								req.mCurrent.put("errorMessage", "<SUB fFTSDemoMessage>");
								com.other.HttpHandler.getInstance().processChain(req);
								return;
							}
							tcText = "";
						}
						else
							tcText += line;
					}
					else if(dataFormat == DESC_EXP_CR)
					{
						// With lines Open, Opens, Close, the first is held and the second becomes
						// its expected result. Close is left for the flush after the loop.
						if(tcText.length() > 0)
						{
							if(createTestCase(req, tcText, line))
							{
								req.mCurrent.put("page", "com.other.error");
								req.mCurrent.put("errorMessage", "<SUB fFTSDemoMessage>");
								com.other.HttpHandler.getInstance().processChain(req);
								return;
							}
							tcText = "";
						}
						else
							tcText = line;
					}
				}

				// Flushes the last entry: text without a closing blank line, or a description with
				// no expected line. In one-per-line mode tcText is empty, so nothing is created.
				createTestCase(req, tcText, null);

				req.mCurrent.put("page", "selroria.fts.DetailRedirector");
				req.mCurrent.put("id", req.getAttribute("parentId"));
				com.other.HttpHandler.getInstance().processChain(req);

			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			String caseString = "Step";

			// Labels read Case when the parent is a module and Step otherwise.
			if(TestCaseManager.getInstance(req).getModule(Integer.parseInt(req.getAttribute("parentId"))) != null)
				caseString = "Case";

			req.mCurrent.put("pageHeader", "<SUB sFTSAutoImportTest" + caseString + "s>");
			req.mCurrent.put("caseOrStep", "<SUB sFTSTest" + caseString + ">");

			req.mLongTerm.put(
				"breadCrumb",
				Util.getBread(
					Integer.parseInt(req.getAttribute("parentId")),
					req,
					"&gt; <SUB sFTSAutoImportTest" + caseString + "s>"));
		}
	}
}
