package selroria.fts;

import java.util.Date;
import java.util.Vector;

/**
 * The result of one test case in one test run. It is stored inside its TestRun by
 * ObjectFileHelper, which reads and writes the public fields by reflection, so it keeps a public
 * no-argument constructor and only field types that helper handles.
 */
public class TestResult
{
	/**
	 * The ids default to -1 and the context to 0; TestRun.addTestResult always replaces mContextId
	 * with the run's own context id.
	 */
	public int mId = -1;
	public int mTestRunId = -1;
	public int mTestCaseId = -1;
	public int mContextId = 0;
	public String mStatus;
	public String mComments;
	public String mCreatedBy;
	public String mModifiedBy;
	public Date mCreateDate;
	public Date mModifyDate;
	/** Issue ids (as strings) linked to this result; null until the first one is added. */
	public Vector mBugIds;

	public TestResult()
	{
	}
}
