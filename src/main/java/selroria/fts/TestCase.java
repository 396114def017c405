/*
 * Represents one node in a test specification tree, holding a description, an expected result,
 * custom fields and an edit history, and keeping its children as string ids that are looked up
 * through the TestCaseManager for its context. Whether a node counts as a test case or a test step
 * depends only on whether its parent id resolves to a Module. Pass status and result counts
 * recurse through the children down to leaves, whose results come from a TestRun.
 * getTestResultString seeds those counts from the configured result names, loads them into a fresh
 * Request and substitutes them into a summary template.
 */
package selroria.fts;

import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a test case, which can consist of either sub-test
 * cases or TestSteps.
 */
public class TestCase implements TestSpecObject, Cloneable
{
    /**
     * Starts at -1 until setId assigns an id.
     */
    public int mId = -1;

    /**
     * The context that this TestCase belongs in.
     */
    public int mContextId = 0;

    /**
     * Long description.
     */
    public String mLongDesc;

    /**
     * The expected result of the test step.
     */
    public String mExpectedResult;

    /**
     * The sub test cases of this test case.
     */
    public Vector mSubTestCases = new Vector();

    public String mCreatedBy;

    public String mLastModifiedBy;

    /**
     * Set only once, by the first update call that finds it still null.
     */
    public Date mCreateDate;

    public Date mLastModifiedDate;

    /**
     * Receives, by reference, every TestCase passed to update, oldest first.
     */
    public Vector mHistory = new Vector();

    /**
     * Keyed by Integer field id, which is how both getCustomField overloads look values up.
     */
    public Hashtable mUserFields = new Hashtable();

    /**
     * Resolved through the manager, and a Module parent makes this a test case rather than a step.
     */
    public int mParentId;

    /**
     * Returns the live vector of child ids stored as Strings, not TestCase objects, so changes to
     * it change this node.
     */
    public Vector getTestCases()
    {
        return mSubTestCases;
    }

    /**
     * The child's id is stored as a string, and a child that is already present is not added
     * again.
     */
    public void addTestCase(TestCase tc)
    {
        String idString = "" + tc.mId;
        if (!mSubTestCases.contains(idString))
            mSubTestCases.addElement(idString);
    }

    /**
     * Compares string forms, removes only the first match and does nothing if the id is absent.
     */
    public void removeTestCase(int id)
    {
        int size = mSubTestCases.size();
        for (int i = 0; i < size; i++)
        {
            String key = (String) mSubTestCases.elementAt(i);
            if (key.equals("" + id))
            {
                mSubTestCases.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * The argument is treated as an edit record: its creator and date become this node's last
     * modifier and date, and they fill the creation fields only when none exist yet.
     */
    public void update(Request request, TestCase tc)
    {
        mLongDesc = tc.mLongDesc;
        mExpectedResult = tc.mExpectedResult;
        mLastModifiedBy = tc.mCreatedBy;
        mLastModifiedDate = tc.mCreateDate;
        if (mCreateDate == null)
        {
            mCreatedBy = tc.mCreatedBy;
            mCreateDate = tc.mCreateDate;
        }

        CustomField.updateCustomFields(request, mUserFields, tc.mUserFields);

        mHistory.addElement(tc);
    }

    /**
     * Is this a leaf node?
     */
    public boolean isLeaf()
    {
        // A node is a leaf when it has no children, whatever its parent is.
        int size = mSubTestCases.size();
        if (size == 0)
            return true;
        return false;
    }

    public int getChildCount()
    {
        return mSubTestCases.size();
    }

    public String toString()
    {
        return "HERE";
    }

    public String toString(final Request request)
    {
        // Builds the short label, then the public id, then the escaped description.
        return getLabelShort() + TestCaseManager.getInstance(mContextId).getPublicId(mId) + " "
                + ModifyBug.fixDescription(ModifyBug.escapeHTML(mLongDesc, request, false));
    }

    /**
     * A null description is treated as empty. For example, maxLength 10 with a 15-character text
     * gives its first 7 characters plus "...", 10 in all.
     */
    public String getTruncatedDesc(final int maxLength)
    {
        String longDesc = mLongDesc;
        if (longDesc == null)
            longDesc = "";

        if (longDesc.length() > maxLength)
            longDesc = longDesc.substring(0, maxLength - 3) + "...";

        return longDesc;
    }

    /**
     * Returns whether or not the test passed for the current testRun.
     */
    public boolean pass(TestRun run)
    {
        // A leaf passes only if the run holds a result whose status is exactly "Pass", and a
        // missing result counts as not passing.
        if (isLeaf())
        {
            TestResult tr = run.getTestResult(mId);
            if (tr != null)
                if (tr.mStatus.equals("Pass"))
                    return true;
            return false;
        }
        else
        {
            // A parent passes only if every child passes, and it stops at the first child that
            // fails.
            int size = mSubTestCases.size();
            for (int i = 0; i < size; i++)
            {
                String key = (String) mSubTestCases.elementAt(i);
                int id = Integer.parseInt(key);
                TestCase child = TestCaseManager.getInstance(mContextId).getTestCase(id);
                if (!child.pass(run))
                    return false;
            }
            return true;
        }
    }

    /**
     * Counts only the leaves below this node, not the node itself, and accumulates into the cs
     * that is passed in. Two leaf children, one passed and one with no result, add 2 to count and
     * 1 to "Pass".
     */
    public CountStruct getCountStruct(TestRun run, CountStruct cs)
    {
        int size = mSubTestCases.size();
        for (int i = 0; i < size; i++)
        {
            String key = (String) mSubTestCases.elementAt(i);
            int id = Integer.parseInt(key);
            TestCase child = TestCaseManager.getInstance(mContextId).getTestCase(id);
            if (child.isLeaf())
            {
                cs.count++;
                TestResult tr = run.getTestResult(child.mId);
                if (tr != null)
                {
                    // A status that was not pre-seeded starts at 1 when it is first seen.
                    if (cs.statusCounts.get(tr.mStatus) == null)
                        cs.statusCounts.put(tr.mStatus, new Integer(1));
                    else
                    {
                        Integer ct = (Integer) cs.statusCounts.get(tr.mStatus);
                        cs.statusCounts.put(tr.mStatus, new Integer(ct.intValue() + 1));
                    }
                }
            }
            else
                child.getCountStruct(run, cs);
        }
        return cs;
    }

    public boolean isTestCase()
    {
        // The node is a test case exactly when its parent id resolves to a Module in this
        // context's manager.
        Module m = TestCaseManager.getInstance(mContextId).getModule(mParentId);
        if (m != null)
            return true;
        else
            return false;
    }

    /**
     * If this TestCase is a child of another test case, return true.
     */
    public boolean isTestStep()
    {
        return !(isTestCase());
    }

    /**
     * Returns the label (Test Step or Test Case) for this object.
     */
    public String getLabel()
    {
        // Returns a SUB token rather than text, in the same form that getTestResultString later
        // resolves through HttpHandler.subst.
        if (isTestCase())
            return "<SUB sFTSTestCase>";
        else
            return "<SUB sFTSTestStep>";
    }

    /**
     * Returns the label (Test Step or Test Case) for this object.
     */
    public String getLabelShort()
    {
        if (isTestCase())
            return "<SUB sFTSTestCaseShort>";
        else
            return "<SUB sFTSTestStepShort>";
    }

    /**
     * Returns the project this test case or step belongs to, found by walking up its parents;
     * null if the chain is broken.
     */
    public Project getProject()
    {
        // Climbs the tree through getParentId until it reaches a Project or a lookup returns null.
        TestCaseManager tcm = TestCaseManager.getInstance(mContextId);
        TestSpecObject parent = tcm.getObject(mParentId);
        while (parent != null && !(parent instanceof Project))
            parent = tcm.getObject(parent.getParentId());
        return (Project) parent;
    }

    /**
     * Returns the label (Test Step or Test Case) with the publicId appended for
     * this object.
     */
    public String getLabelAndId()
    {
        String id = TestCaseManager.getInstance(mContextId).getPublicId(this.mId);

        return getLabelShort() + " " + id;
    }

    public String getTestResultString(TestRun run, final int contextId)
    {
        // Every configured result name is seeded with 0, so statuses that no leaf has reached
        // still appear in the summary as TR_ values of 0.
        CountStruct cs = new CountStruct();

        ConfigInfo ci = ContextManager.getConfigInfo(contextId);
        Hashtable testResults = ci.getHashtable("results");

        Enumeration enum1 = testResults.keys();
        while (enum1.hasMoreElements())
        {
            cs.statusCounts.put(enum1.nextElement(), new Integer(0));
        }

        cs = getCountStruct(run, cs);
        // The fresh Request carries only what the template needs: CONTEXT, one TR_<status> entry
        // per status and TRTotal.
        Request nr = new Request();
        nr.mCurrent.put("CONTEXT", "" + mContextId);
        enum1 = cs.statusCounts.keys();
        while (enum1.hasMoreElements())
        {
            Object key = enum1.nextElement();
            String newKey = "TR_" + key;
            nr.mCurrent.put(newKey, cs.statusCounts.get(key));
        }
        // TRTotal is the number of leaves, including leaves that have no result in this run.
        nr.mCurrent.put("TRTotal", "" + cs.count);
        Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
        return HttpHandler.getInstance().subst("<SUB sFTSObjectSummaryForTestRun>", nr, strings);
    }

    public Object getCustomField(CustomField field)
    {
        if (mUserFields == null)
            return null;
        return mUserFields.get(new Integer(field.mId));
    }

    public Object getCustomField(int fieldId)
    {
        if (mUserFields == null)
            return null;
        return mUserFields.get(new Integer(fieldId));
    }

    public void setCustomField(CustomField field, String value)
    {
        if (mId == -1)
        {
            BugStruct.setUserField(mUserFields, field, value);
        }
        else
        {
            BugStruct.setUserField(mUserFields, field, value);
        }
    }

    public Vector getHistory()
    {
        return mHistory;
    }

    public Hashtable getCustomFields()
    {
        return mUserFields;
    }

    /**
     * Reports the creation date; mLastModifiedDate is not used here.
     */
    public Date getModified()
    {
        return mCreateDate;
    }

    public String getModifiedBy()
    {
        return mCreatedBy;
    }

    /**
     * Maps the ProjectList action key to the long description and the expected-result key to
     * mExpectedResult, and returns null for any other key.
     */
    public String getDefaultField(Integer key)
    {
        if (ProjectList.TCACTION.equals(key))
        {
            return this.mLongDesc;
        }
        else if (ProjectList.TCEXPECTEDRESULT.equals(key))
        {
            return this.mExpectedResult;
        }
        return null;
    }

    public String getType()
    {
        return "testcase";
    }

    public int getId()
    {
        return mId;
    }

    @Override
    public void detachChild(String childRef, String childType)
    {
        // Removes the first entry equal to childRef and ignores childType.
        mSubTestCases.removeElement(childRef);
    }

    @Override
    public void addChild(String childRef, String childType)
    {
        // Uses the same duplicate check as addTestCase and ignores childType.
        if (!mSubTestCases.contains(childRef))
            mSubTestCases.addElement(childRef);
    }

    @Override
    public void setParentId(int parentId)
    {
        mParentId = parentId;
    }

    @Override
    public int getParentId()
    {
        return mParentId;
    }

    @Override
    public void setId(long id)
    {
        // Narrows the long to int, so values outside the int range wrap.
        mId = (int) id;
    }

    @Override
    public Vector getChildIds(String childType)
    {
        // Only "testcase" yields the live child vector and any other type gives null.
        if (childType.equals("testcase"))
            return mSubTestCases;
        return null;
    }

    @Override
    public TestSpecObject getCopy() throws Exception
    {
        return (TestSpecObject) clone();
    }

    public Object clone() throws CloneNotSupportedException
    {
        // The three containers are cloned shallowly, so the copy's lists and map can change on
        // their own while the history TestCase objects and the field values stay shared.
        TestCase tc = (TestCase) super.clone();
        if (mSubTestCases != null)
            tc.mSubTestCases = (Vector) mSubTestCases.clone();
        if (mHistory != null)
            tc.mHistory = (Vector) mHistory.clone();
        if (mUserFields != null)
            tc.mUserFields = (Hashtable) mUserFields.clone();
        return tc;
    }

    public void clearChildren()
    {
        // Replaces the vector instead of emptying it, so a vector handed out earlier by
        // getTestCases or getChildIds keeps its old ids.
        this.mSubTestCases = new Vector();
    }
}
