/*
 * Holds one test run: its results, its metadata and change history, and a test set that marks
 * which test-spec objects the run covers. Membership comes from two id lists, mTestSet and
 * mExcludeFromTestSet, read by walking parent chains through TestCaseManager, where the nearest
 * listed ancestor decides. Results live in mTestResults, with a Hashtable keyed by test case id
 * that is built lazily and rebuilt after edits. mFields holds values copied from a BugStruct and
 * fed back into new bugs through EditTestRun.populateFields. As a TestSpecObject the run is a leaf
 * with no parent or children, and its summaries are rendered by HttpHandler substitution against
 * the context's string table.
 */
package selroria.fts;

import com.other.BugEntry;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TestRun implements Cloneable, TestSpecObject {
    /**
     * Stays -1 until setId assigns it; setId narrows a long id to int.
     */
    public int mId = -1;
    /**
     * Selects the context whose config supplies result names, strings and fields, and is copied
     * onto every result passed to addTestResult.
     */
    public int mContextId = 0;
    public String mName;
    /**
     * Field name to value, with keys such as "mArea" or "field" plus a custom field id; null until
     * populateFields or autopopulateBug creates it.
     */
    public Hashtable mFields;

    public String mCreatedBy;
    public Date mCreateDate = null;
    public String mLastModifiedBy;
    public Date mLastModifiedDate = null;
    public static final String TS_ORIGPAGE = "tsorigpage";

    public String mProject = null;

    /**
     * When non-null, objects modified after this date count as outside the test set unless
     * recorded in mObjectsAddedToTestSetWhileActive.
     */
    public Date mLastActivationDate = null;
    public Vector mObjectsAddedToTestSetWhileActive = new Vector();

    public Hashtable mUserFields = new Hashtable();
    public Vector mHistory = new Vector();

    public Vector mTestResults = new Vector();
    /**
     * Ids are stored as decimal strings; an id listed here includes that object and every
     * descendant that is not listed in mExcludeFromTestSet.
     */
    public Vector mTestSet = new Vector();
    public Vector mExcludeFromTestSet = new Vector();

    /**
     * Null means not built yet; getTestResult builds it on first use.
     */
    private Hashtable mTestResultLookup = null;

    /**
     * Does not check for duplicates: a second result for the same test case is appended, so counts
     * include both, while the lookup maps the id to the newer one.
     */
    public void addTestResult(TestResult tr) {
        tr.mContextId = mContextId;
        mTestResults.addElement(tr);
        if (mTestResultLookup != null) {
            mTestResultLookup.put(new Integer(tr.mTestCaseId), tr);
        }
    }

    /* Test set stuff */
    public void addToTestSet(Request req, int id) {
        // Includes id explicitly, then climbs through ancestors that are not yet covered,
        // including each one and excluding its other children so that only this branch is added.
        // Example: parent P outside the set with children A and B; adding A puts A and P in
        // mTestSet and B in mExcludeFromTestSet.
        TestCaseManager tcm = TestCaseManager.getInstance(req);
        TestSpecObject tco = tcm.getObject(id);
        // During an active run, an object changed after activation is recorded; if the set already
        // covers it, the lists are left as they are.
        if (mLastActivationDate != null
                && tco.getModified().after(mLastActivationDate)) {
            mObjectsAddedToTestSetWhileActive.addElement("" + id);
            if (belongsToTestSet(req, id)) {
                return;
            }
        }

        // Clears stale entries in the subtree first, so that no include or exclude beneath id
        // outranks the new include.
        clearTestSetTree(req, id);
        mTestSet.addElement("" + id);
        int parentId = tco.getParentId();

        // The climb stops at the first ancestor the set already covers, or at the root, where the
        // parent id is -1.
        while (parentId != -1 && !belongsToTestSet(req, parentId)) {
            mTestSet.addElement("" + parentId);

            tco = tcm.getObject(parentId);

            Vector childIds = tco.getChildIds("module");
            int childId;
            if (childIds != null) {
                for (int i = 0; i < childIds.size(); i++) {
                    // Child ids that do not parse as integers are skipped.
                    try {
                        childId = Integer.parseInt((String) childIds
                                .elementAt(i));
                        // Only the starting id is spared. Higher up, the ancestor added in the
                        // previous pass is also excluded, yet it stays included because
                        // belongsToTestSet reads mTestSet before mExcludeFromTestSet.
                        if (childId != id) {
                            mExcludeFromTestSet.addElement("" + childId);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            childIds = tco.getChildIds("testcase");
            if (childIds != null) {
                for (int i = 0; i < childIds.size(); i++) {
                    try {
                        childId = Integer.parseInt((String) childIds
                                .elementAt(i));
                        if (childId != id) {
                            mExcludeFromTestSet.addElement("" + childId);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            parentId = tco.getParentId();
        }
    }

    /**
     * An id recorded as added while active only loses that record and returns; the lists are left
     * untouched, so its membership again depends on the activation-date check.
     */
    public void excludeFromTestSet(Request req, int id) {
        if (mObjectsAddedToTestSetWhileActive.contains("" + id)) {
            mObjectsAddedToTestSetWhileActive.removeElement("" + id);
            return;
        }
        clearTestSetTree(req, id);
        mExcludeFromTestSet.addElement("" + id);
    }

    /**
     * Recursively removes id and all of its descendant modules and test cases from both lists, so
     * that a later include or exclude on id governs the whole subtree. Vector.removeElement drops
     * only the first occurrence.
     */
    public void clearTestSetTree(Request req, int id) {
        mTestSet.removeElement("" + id);
        mExcludeFromTestSet.removeElement("" + id);
        TestCaseManager tcm = TestCaseManager.getInstance(req);
        TestSpecObject tco = tcm.getObject(id);
        Vector childIds = tco.getChildIds("module");
        int childId;
        if (childIds != null) {
            for (int i = 0; i < childIds.size(); i++) {
                try {
                    childId = Integer.parseInt((String) childIds.elementAt(i));
                    clearTestSetTree(req, childId);
                } catch (Exception e) {
                }
            }
        }

        childIds = tco.getChildIds("testcase");
        if (childIds != null) {
            for (int i = 0; i < childIds.size(); i++) {
                try {
                    childId = Integer.parseInt((String) childIds.elementAt(i));
                    clearTestSetTree(req, childId);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Entries for id itself win, include before exclude; otherwise the walk goes up through
     * parents and the first ancestor found in either list decides. Example: mTestSet {P}, exclude
     * {B}: B is false at once, and A under P is true through P. Reaching the root gives false.
     */
    public boolean belongsToTestSet(Request req, int id) {
        if (mTestSet.contains("" + id)) {
            return true;
        }

        if (mExcludeFromTestSet.contains("" + id)) {
            return false;
        }

        TestCaseManager tcm = TestCaseManager.getInstance(req);

        while (id != -1) {
            TestSpecObject tco = tcm.getObject(id);

            // A missing object is reported and treated as outside the set.
            if (tco == null) {
                ExceptionHandler.handleException(new Exception("TestSpec object "
                        + id + " is null?"));
                return false;
            }

            id = tco.getParentId();

            if (mTestSet.contains("" + id)) {
                return true;
            }

            if (mExcludeFromTestSet.contains("" + id)) {
                return false;
            }
        }

        return false;
    }

    /**
     * True when id or any of its ancestors was recorded as added while the run was active.
     */
    public boolean addedWhileActive(Request req, int id) {
        TestCaseManager tcm = TestCaseManager.getInstance(req);
        while (id != -1) {
            if (mObjectsAddedToTestSetWhileActive.contains("" + id)) {
                return true;
            }
            TestSpecObject tco = tcm.getObject(id);
            if (tco == null) {
                ExceptionHandler.handleException(new Exception("TestSpec object "
                        + id + " is null?"));
                return false;
            } else {
                id = tco.getParentId();
            }
        }

        return false;
    }

    /**
     * Takes the current TestRun from the session's long-term map under "testrun"; without one it
     * returns and leaves "testSetOptions" unset.
     */
    public static void populateTestSetOptions(Request req, int id, String type) {
        TestRun tr = (TestRun) req.mLongTerm.get("testrun");
        if (tr == null) {
            return;
        }

        boolean excluded = false;
        String ret = "";
        // An object in the set that was modified after activation, and not added while active, is
        // shown as not in the set, with an add link.
        if (tr.belongsToTestSet(req, id)) {
            TestSpecObject tso = TestCaseManager.getInstance(req).getObject(id);
            if (tr.mLastActivationDate != null
                    && tso.getModified().after(tr.mLastActivationDate)
                    && !tr.addedWhileActive(req, id)) {
                excluded = true;
            } else {
                // The SUB placeholders are filled in later by template substitution; TS_ORIGPAGE
                // carries the current page so that TestSetOptions can return to it.
                String link = "<a href=\"<SUB URLADD>?page=selroria.fts.TestSetOptions&option=remove&id="
                        + id + "&" + TS_ORIGPAGE + "=<SUB page>\"><SUB sFTSTestSetRemove></a>";
                ret = "<br>This <SUB " + type
                        + "> is in the <SUB sFTSTestSet>. (" + link + ")";
            }
        } else {
            excluded = true;
        }

        if (excluded) {
            String link = "<a href=\"<SUB URLADD>?page=selroria.fts.TestSetOptions&option=add&id="
                    + id + "&" + TS_ORIGPAGE + "=<SUB page>\"><SUB sFTSTestSetAdd></a>";
            ret = "<br>This <SUB " + type
                    + "> is not in the <SUB sFTSTestSet>. (" + link + ")";

            if (TestSetOptions.showingTestSet(req)) {
                TestSetOptions.showAll(req);
            }
        }

        req.mCurrent.put("testSetOptions", ret);
    }

    public void editTestResult(TestResult tr) {
        editTestResult(tr, false);
    }

    /**
     * Replaces or removes only the first result whose test case id matches; with no match the
     * vector is unchanged, but the lookup is rebuilt in either case.
     */
    public void editTestResult(TestResult tr, boolean delete) {
        for (int i = 0; i < mTestResults.size(); i++) {
            TestResult check = (TestResult) mTestResults.elementAt(i);
            if (check.mTestCaseId == tr.mTestCaseId) {
                if (delete) {
                    mTestResults.removeElementAt(i);
                } else {
                    mTestResults.setElementAt(tr, i);
                }
                break;
            }
        }

        generateLookup();
    }

    /**
     * Only mTestCaseId is compared during matching, so a blank result carrying just the id is
     * enough to find the entry to delete.
     */
    public void deleteTestResult(int testCaseId) {
        TestResult dummy = new TestResult();
        dummy.mTestCaseId = testCaseId;
        editTestResult(dummy, true);
    }

    /**
     * With duplicate ids the lookup holds the last matching entry in the vector.
     */
    public TestResult getTestResult(int testCaseId) {
        if (mTestResultLookup == null) {
            generateLookup();
        }

        return (TestResult) mTestResultLookup.get(new Integer(testCaseId));
    }

    /**
     * Later vector entries overwrite earlier ones that share a test case id.
     */
    public void generateLookup() {
        mTestResultLookup = new Hashtable();

        for (int c = 0; c < mTestResults.size(); c++) {
            TestResult tr = (TestResult) mTestResults.elementAt(c);
            mTestResultLookup.put(new Integer(tr.mTestCaseId), tr);
        }
    }

    /**
     * Returns the live vector; any change made through it leaves the lookup stale until
     * generateLookup runs.
     */
    public Vector getTestResults() {
        return mTestResults;
    }

    /**
     * Status is compared without regard to case, and a null status is not counted.
     */
    public int getPassCount() {
        TestResult result;
        int ret = 0;
        for (int c = 0; c < mTestResults.size(); c++) {
            result = (TestResult) mTestResults.elementAt(c);
            if ("Pass".equalsIgnoreCase(result.mStatus)) {
                ret++;
            }
        }
        return ret;
    }

    public int getTotalCount() {
        return mTestResults.size();
    }

    /* TestSpecObject implementation */
    public Vector getHistory() {
        return mHistory;
    }

    public Hashtable getCustomFields() {
        return mUserFields;
    }

    /**
     * A run keeps no separate modified date, so its creation date serves as both the modified date
     * and the modifier.
     */
    public Date getModified() {
        return mCreateDate;
    }

    public String getModifiedBy() {
        return mCreatedBy;
    }

    /**
     * Only the test-run name field is answered; every other id gives null.
     */
    public String getDefaultField(Integer i) {
        if (ProjectList.TESTRUNNAME.equals(i)) {
            return mName;
        }
        return null;
    }

    /**
     * mCurrent is mFields itself, so the "LOADING" marker stays in mFields afterwards. If
     * population fails, the exception is reported and the incoming bs is returned.
     */
    public BugStruct autopopulateBug(BugStruct bs) {
        Request temp = new Request();

        if (mFields == null) {
            mFields = new Hashtable();
        }

        temp.mCurrent = mFields;
        temp.mCurrent.put("LOADING", "1");

        try {
            bs = EditTestRun.populateFields(temp, bs);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        return bs;
    }

    /**
     * Replaces any earlier values rather than merging with them.
     */
    public void populateFields(BugStruct bs) {
        mFields = new Hashtable();
        populateFields(bs, mFields);
    }

    /**
     * Copies only non-default values: dates become millisecond strings, and zero numbers or empty
     * strings are skipped, so a value set to 0 or "" is not captured. Assignee and status are
     * stored under "mAssignedTo" and "mStatus". The string fields must be non-null.
     */
    public static void populateFields(BugStruct bs, Hashtable fields) {
        if (bs.mActualCompletionDate != null) {
            fields.put("mActualCompletionDate", ""
                    + bs.mActualCompletionDate.getTime());
        }

        if (bs.mRequestedDueDate != null) {
            fields.put("mRequestedDueDate", "" + bs.mRequestedDueDate.getTime());
        }

        if (bs.mActualHours != 0) {
            fields.put("mActualHours", "" + bs.mActualHours);
        }

        if (bs.mEstimatedHours != 0) {
            fields.put("mEstimatedHours", "" + bs.mEstimatedHours);
        }

        if (bs.mParent != 0) {
            fields.put("mParent", "" + bs.mParent);
        }

        if (bs.mPercentComplete != 0) {
            fields.put("mPercentComplete", "" + bs.mPercentComplete);
        }

        if (bs.mArea.length() > 0) {
            fields.put("mArea", "" + bs.mArea);
        }

        if (bs.mCurrentAssignedTo.length() > 0) {
            fields.put("mAssignedTo", "" + bs.mCurrentAssignedTo);
        }

        if (bs.mCurrentStatus.length() > 0) {
            fields.put("mStatus", "" + bs.mCurrentStatus);
        }

        if (bs.mEnvironment.length() > 0) {
            fields.put("mEnvironment", "" + bs.mEnvironment);
        }

        if (bs.mNotifyList.length() > 0) {
            fields.put("mNotifyList", "" + bs.mNotifyList);
        }

        if (bs.mPriority != 0) {
            fields.put("mPriority", "" + bs.mPriority);
        }

        if (bs.mProject.length() > 0) {
            fields.put("mProject", "" + bs.mProject);
        }

        if (bs.mSubject.length() > 0) {
            fields.put("mSubject", "" + bs.mSubject);
        }

        if (bs.mVersion.length() > 0) {
            fields.put("mVersion", "" + bs.mVersion);
        }

        // lastElement throws NoSuchElementException on an empty history, so the bug needs at least
        // one entry; its custom fields are stored under "field" plus their key.
        BugEntry be = (BugEntry) bs.mBugHistory.lastElement();
        Object val;
        if (be != null && be.mUserFields != null) {
            Enumeration e = be.mUserFields.keys();
            while (e.hasMoreElements()) {
                val = e.nextElement();
                fields.put("field" + val, be.mUserFields.get(val));
            }
        }

    }

    public String toString() {
        String ret = "";
        if (mName != null && mName.length() > 0) {
            ret += mName + " ";
        }
        return ret + getTestRunSummary();
    }

    /**
     * Example: results Pass, Pass, Fail give TR_Pass=2, TR_Fail=1 and TRTotal=3 in a temporary
     * request, which fills the sFTSTestRunSummary template from the run's context strings.
     */
    public String getTestRunSummary() {
        CountStruct cs = getCountStruct();
        Request tempReq = new Request();
        tempReq.mCurrent.put("CONTEXT", "" + mContextId);
        Enumeration e = cs.mTally.keys();
        Object key;
        while (e.hasMoreElements()) {
            key = e.nextElement();
            tempReq.mCurrent.put("TR_" + key, cs.mTally.get(key));
        }
        
        tempReq.mCurrent.put("TRTotal", ""+getTotalCount());
        
        Hashtable strings = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.STRINGS);

        return " " + HttpHandler.getInstance().subst("<SUB sFTSTestRunSummary>", tempReq, strings);
    }

    /**
     * Lists built-in fields 0 to 28 that have a name in MainMenu.mFieldNameTable, then the
     * context's custom fields, as "Title = [value]" joined by ", ". It returns "" when nothing has
     * been captured.
     */
    public String getAutoPopulationSummary(Request req) {
        if (mFields == null) {
            return "";
        }

        String ret = "<b><SUB sFTSAutoPopulationValues>:</b> ";

        Object val;
        String comma = "";
        Integer field;
        Object fieldName;

        for (int i = 0; i < 29; i++) {
            field = new Integer(i);
            fieldName = MainMenu.mFieldNameTable.get(field);
            if (fieldName != null) {
                val = mFields.get(fieldName);

                // For field 6 the value "-1" is hidden.
                if (i == 6 && "-1".equals(val)) {
                    val = null;
                }

                if (val != null) {
                    ret += comma + MainMenu.mTitleTable.get(field) + " = ["
                            + val + "]";

                    if (comma.length() == 0) {
                        comma = ", ";
                    }
                }
            }
        }

        Hashtable fieldList = ContextManager.getConfigInfo(mContextId)
                .getHashtable(ConfigInfo.FIELDS);
        Hashtable fieldStruct = ContextManager.getBugManager(mContextId)
                .getFieldTable();
        UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
        ModifyBug.getShortDateFormat(up);
        Enumeration e = fieldList.elements();
        String fname;
        while (e.hasMoreElements()) {
            fname = (String) e.nextElement();
            UserField uf = (UserField) fieldStruct.get(fname);
            val = mFields.get("field" + uf.mId);

            if (val != null) {
                ret += comma + uf.mName + " = [";
                ret += val;
                ret += "]";

                if (comma.length() == 0) {
                    comma = ", ";
                }
            }
        }

        return ret;
    }

    /**
     * Every configured result name is seeded with 0 so that the template shows zero counts;
     * statuses missing from the config still get their own entries. Example: config {Pass, Fail},
     * results Pass and Skip give Pass 1, Fail 0, Skip 1.
     */
    public CountStruct getCountStruct() {
        CountStruct cs = new CountStruct();

        Hashtable h = ContextManager.getConfigInfo(mContextId).getHashtable("results");
        // push 0's in the hash so things parse right on the template.
        if (h != null) {
            Enumeration e = h.keys();

            while (e.hasMoreElements()) {
                cs.mTally.put(e.nextElement(), new Integer(0));
            }
        }

        TestResult result;
        Integer i;
        for (int c = 0; c < mTestResults.size(); c++) {
            result = (TestResult) mTestResults.elementAt(c);
            if (cs.mTally.get(result.mStatus) == null) {
                cs.mTally.put(result.mStatus, new Integer(1));
            } else {
                i = (Integer) cs.mTally.get(result.mStatus);
                cs.mTally.put(result.mStatus, new Integer(i.intValue() + 1));
            }
        }

        return cs;
    }

    /**
     * Applies a later edit: the editor and the edit time of tr become the last-modified values,
     * creation data is set only when still missing, and tr itself is appended to the history.
     */
    public void update(Request req, TestRun tr) {
        mName = tr.mName;
        mLastModifiedBy = tr.mCreatedBy;
        mLastModifiedDate = tr.mCreateDate;
        if (mCreateDate == null) {
            mCreateDate = tr.mCreateDate;
            mCreatedBy = tr.mCreatedBy;
        }
        mProject = tr.mProject;

        // Custom field values from tr are merged into this run's own table through
        // CustomField.updateCustomFields.
        CustomField.updateCustomFields(req, mUserFields, tr.mUserFields);

        mHistory.addElement(tr);
    }

    /**
     * A run sits outside the test-spec hierarchy, so the child and parent mutators do nothing, and
     * getParentId returns -1, which ends the ancestor walks.
     */
    public void detachChild(String id, String type) {
    }

    public void addChild(String id, String type) {
    }

    public void setParentId(int id) {
    }

    public int getParentId() {
        return -1;
    }

    public Project getProject() {
        return null;
    }

    public Vector getChildIds(String type) {
        return null;
    }

    public int getId() {
        return mId;
    }

    public void setId(long id) {
        mId = (int) id;
    }

    public Object getCustomField(CustomField cf) {
        if (mUserFields == null) {
            return null;
        }
        return mUserFields.get(new Integer(cf.mId));
    }

    public Object getCustomField(int i) {
        if (mUserFields == null) {
            return null;
        }
        return mUserFields.get(new Integer(i));
    }

    public void setCustomField(CustomField cf, String value) {
        // Stores the value in mUserFields through BugStruct.setUserField.
        BugStruct.setUserField(mUserFields, cf, value);
    }

    public String getType() {
        return "testrun";
    }

    public void clearChildren() {
    }

    /**
     * Since the class implements Cloneable, the CloneNotSupportedException from clone does not
     * occur here.
     */
    public TestSpecObject getCopy() throws Exception {
        return (TestSpecObject) clone();
    }

    /**
     * Copies the history, user fields and result vectors one level deep; the test set lists,
     * mObjectsAddedToTestSetWhileActive, mFields and the result lookup stay shared with the
     * original, so changes to them through either object are seen by both.
     */
    public Object clone() throws CloneNotSupportedException {
        TestRun tr = (TestRun) super.clone();
        if (mHistory != null) {
            tr.mHistory = (Vector) mHistory.clone();
        }
        if (mUserFields != null) {
            tr.mUserFields = (Hashtable) mUserFields.clone();
        }
        if (mTestResults != null) {
            tr.mTestResults = (Vector) mTestResults.clone();
        }
        return tr;
    }
}
