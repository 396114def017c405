/*
 * Records test results for the cases of the active test run from a submitted form. Bulk status
 * buttons apply one status to every checked case, and per-case keys set individual statuses. A
 * per-case entry can ask to create a bug or update the case's linked bugs. In that case the run,
 * the result, this object as submit hook and the return id are stored in mLongTerm, and the
 * request is routed to the bug page instead. Once the bug is saved, callHook attaches its id to
 * the result, stores the run and redirects back to the detail page. Otherwise the run is stored
 * and the redirect happens at once.
 */
package selroria.fts;

import com.other.Action;
import com.other.AdminFieldControl;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.BulkModifyBug;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.Group;
import com.other.HttpHandler;
import com.other.IHookable;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SetDefinition;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class SetTestResults implements Action, IHookable
{
    /**
     * These are the option values of the resultAction dropdown, which createTestResult compares
     * against.
     */
    public static final String NONE = "none";
    public static final String UPDATE = "update";
    public static final String CREATE = "create";
    
    public static String getResultActionDropdown( String id, boolean update )
    {
        return getResultActionDropdown( id, update, false );
    }
    
    /**
     * The select is named resultAction plus the id, matching the attribute read in
     * createTestResult. None comes first and so is preselected, and the update option is added
     * only when update is true.
     */
    public static String getResultActionDropdown( String id, boolean update, boolean edit )
    {
        String ret = "\n<select name=resultAction" + id + ">";
        
        ret += "\n  <option value=" + NONE + ">None";
        ret += "\n  <option value=" + CREATE + ">Create <SUB sBug>";
        
        if (update)
        {
            ret += "\n  <option value=" + UPDATE + ">Update <SUB sBug>(s)";
        }
        
        ret += "\n</select>";
        
        return ret;
    }
    
    /**
     * Copies bulk form values into a bug by reflection. Each key "check<n>" with n below 100 is
     * mapped through mBulkToStandardTable to a standard field number, which gives both the form
     * key to read and the Field to set. Failures, such as a non-numeric suffix or a missing
     * mapping, are printed and that key is skipped.
     */
    public void copyFieldsToBug( Hashtable h, BugStruct bs )
    {
        Enumeration e = h.keys();
        while (e.hasMoreElements())
        {
            String key = (String)(e.nextElement());
            
            if (key.indexOf( "check" ) == 0)
            {
                try 
                {
                    // substring(5) removes the five characters of "check", so "check12" yields 12.
                    int checkVal = Integer.parseInt( key.substring( 5 ) );
                    
                    if (checkVal < 100)
                    {
                        System.err.println( "checkVal: " + checkVal );
                        
                        // Translate the bulk field number to the standard field key
                        Integer lookup = (Integer)EditTestRun.mBulkToStandardTable.get( new Integer( checkVal ) );
                        String valKey = (String)MainMenu.mFieldNameTable.get( lookup );
                        System.err.println( "valKey: " + valKey );
                        
                        String val = (String)(h.get( valKey ));
                        
                        Field fld = (Field)(MainMenu.mFieldTable.get( lookup ));
                        if (fld != null)
                        {
                            // The value is always set as a String; any reflection error lands in
                            // the catch below and only that field is skipped.
                            fld.set( bs, val );
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Runs as the submitHook after the bug form stored by createBug or updateBugs is submitted. It
     * reads the run and result saved in mLongTerm at that time.
     */
    public boolean callHook( Request req )
    {
        TestResult result = (TestResult)(req.mLongTerm.get( "currentTestResult" ));
        TestRun tr = (TestRun)(req.mLongTerm.get( "currentTestRun" ));
        
        try
        {
            String id = (String)(req.mCurrent.get( "bugId" ));
        
            // The bug id is added to the result's list only once, and the list is created on first
            // use.
            if (id != null)
            {
                if (result.mBugIds == null)
                {
                    result.mBugIds = new Vector();
                }
                if (result.mBugIds.contains( id ) == false)
                {
                    result.mBugIds.addElement( id );
                }
            }
        
            // An existing result for the same test case is edited in place; otherwise the pending
            // result is added to the run.
            TestResult trFromList = tr.getTestResult( result.mTestCaseId );
            if (trFromList != null)
            {
                tr.editTestResult(result);
            }
            else
            {
                tr.addTestResult(result);
            }
            
            // Storage failures are only printed, and the redirect below still happens.
            TestCaseManager.getInstance( req ).storeObject( tr );
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        req.mCurrent.put( "page", "selroria.fts.DetailRedirector" );
        // fromId was saved in mLongTerm when the bug form was set up, because the current request
        // now comes from the bug page.
        req.mCurrent.put( "id", req.mLongTerm.get( "fromId" ) );
        HttpHandler.getInstance().processChain( req );
        return true;
    }
    
    /**
     * Prepares the bulk bug edit page for the given bug ids and registers this object as the
     * submit hook. The result is not added to the run here; callHook does that after the bugs are
     * saved.
     */
    public void updateBugs( Vector bugIds, Request req, TestRun tr, TestResult result)
    {
        FilterStruct fs = new FilterStruct( ContextManager.getContextId( req ) );
        
        // Closed bugs are included so every linked bug can be updated.
        fs.mHideClosed = false;
        fs.mBugList = new Vector();
        
        for (int c=0; c < bugIds.size(); ++c)
        {
            // Bug ids are parsed as Long, so a non-numeric id throws here.
            fs.mBugList.addElement( (new Long( (String)(bugIds.elementAt( c )))) );
        }
        
        SetDefinition sd = new SetDefinition();
        sd.mFilterStruct = fs;
        
        // Carry over the security filters of the user's current set definition.
        SetDefinition realSetDefinition = (SetDefinition)(req.mLongTerm.get( "SetDefinition" ));
        
        // The user's security filter vector is shared, not rebuilt, so the bulk list honours the
        // same restrictions.
        if (realSetDefinition != null && realSetDefinition.mSecFilterVector != null)
        {
            sd.mSecFilterVector = realSetDefinition.mSecFilterVector;
        }
        
        req.mCurrent.put( "BULK", "1" );
        Vector buglist = ContextManager.getBugManager( req ).getBugList(sd, req);
        req.mCurrent.put( "BUGTABLE", MainMenu.generateBugTable( 0, buglist, "com.other.BulkModifyBug", req ) );
        String checklist = BulkModifyBug.populateChecklist( req );
        req.mCurrent.put( "CHECKLIST", checklist );
        
        req.mCurrent.put( "page", "com.other.BulkModifyBug" ); 
        
        req.mCurrent.put( ConfigInfo.NO_CLONE, "1" );
        req.mLongTerm.put( "currentTestRun", tr );
        req.mLongTerm.put( "currentTestResult", result );
        req.mLongTerm.put( "submitHook", this );
        req.mLongTerm.put( "fromId", req.mCurrent.get( "fromId" ) );
    }

    /**
     * Sets up the new-bug page for a test case. The bug starts with id -1 and is filled from the
     * run's autopopulate values and default priority and status. Its description links back to the
     * test case. The submit hook is registered so the result is saved after the bug.
     */
    public void createBug(int tcid, Request req, TestRun tr, TestResult result)
    {
        BugStruct bs = new BugStruct( ContextManager.getContextId( req ) );
        bs.mId = -1;
        
        TestCase currentTestCase = TestCaseManager.getInstance( req ).getTestCase( tcid );
        req.mCurrent.put(ConfigInfo.NO_CLONE, "1");
        req.mCurrent.put("suppressionCheckbox", "<input name=\"suppress\" type=\"checkbox\"<SUB suppressChecked>><SUB sSuppressNotification>&nbsp;&nbsp;&nbsp;&nbsp;");
        req.mCurrent.put("topSubmitButton", "<input type=\"submit\" name=\"topSave\" value=\"<SUB sSave>\">");
        req.mCurrent.put("bottomSubmitButton", "<input style=\"margin: 5\" type=submit value=\"<SUB sSave>\">");

        Hashtable fieldControl = EditTestRun.getAltFieldControl(req);
        // Autopopulation may replace the BugStruct, so the reassigned value is used from here on.
        bs = tr.autopopulateBug(bs);

        
        // Get properties.
        Properties props = ContextManager.getGlobalProperties(req);
                        
        // If we haven't configured it to allow modification, set it now.
        if (props.getProperty("allowEditingOfNewBugStatus") == null) {
            bs.mCurrentStatus = "<SUB sDefaultStatus>";
            
            Vector groups = (Vector)(req.mLongTerm.get("group"));
            if (groups != null)
            {
                BugManager bm = ContextManager.getBugManager( req );
                Enumeration e = groups.elements();
                while (e.hasMoreElements() )
                {
                    String groupname = (String)(e.nextElement());
                    
                    Group g = bm.getGroup( groupname );
                    fieldControl.put(g.mGroupId + "-" + MainMenu.STATUS, AdminFieldControl.READONLY);
                }
            }
            else
            {
                fieldControl.put("-1-" + MainMenu.STATUS, AdminFieldControl.READONLY);
            }
        }
        
        req.mCurrent.put(ConfigInfo.ALT_FIELD_CONTROL, fieldControl);

        Hashtable strings = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS);

        // A priority of -1 is replaced by the default priority string; if that does not parse, the
        // priority stays -1.
        if (bs.mPriority == -1) {
            String priorityDefault = HttpHandler.subst("<SUB sDefaultPriority>", req, strings);
            try {
                bs.mPriority = Integer.parseInt(priorityDefault);
            } catch (Exception e) {
            }
        }
        if (bs.mCurrentStatus.equals("")) {
            bs.mCurrentStatus = HttpHandler.subst("<SUB sDefaultStatus>", req, strings);
        }

        req.mCurrent.put("FOR_PAGE", "NEWBUG");

        // Set up the new bug without the security filters, then restore them.
        Object secFilters = req.mLongTerm.remove("SECFILTER");

        ModifyBug.setupBugDetailTable(bs, req);

        if (secFilters != null) {
            req.mLongTerm.put("SECFILTER", secFilters);
        }
    
        // The description begins with a link to the test case's detail page, then its long
        // description and expected result.
        req.mCurrent.put("prepopulateDescription", 
            "<FORCE_HTML><A HREF=\"<FBTNOSUB><SUB URLADD></FBTNOSUB>&page=selroria.fts.DetailRedirector&id=" + currentTestCase.mId + "&CONTEXT=" + req.getAttribute("CONTEXT") +"\">" +
            currentTestCase.getLabel() + ": " +  TestCaseManager.getInstance( req ).getPublicId( currentTestCase.mId ) +
            "</A></FORCE_HTML>\n\n" +
            currentTestCase.mLongDesc + "\n" +
            currentTestCase.mExpectedResult);
       

        // Tell the system to call this page (SetTestResults) after the bug has been submitted.
        
        req.mLongTerm.put( "currentTestRun", tr );
        req.mLongTerm.put( "currentTestResult", result );
        req.mLongTerm.put( "submitHook", this );
        req.mLongTerm.put( "fromId", req.mCurrent.get( "fromId" ) );
            
        req.mCurrent.put( "page", "com.other.ModifyBug" );
    }

    /**
     * Entry point for the result form. It needs the active run under "testrun" in mLongTerm. Bulk
     * status buttons are handled first, then per-case keys. It redirects to the detail page unless
     * a bug form took over.
     */
    public void process(Request req)
    {   
        try
        {
            TestRun tr = (TestRun)(req.mLongTerm.get( "testrun" ));
        
            if (tr != null)
            {
                boolean found = false;
            
                // The keys of the configured results table are the valid statuses; a bulk button
                // is named "bulk" plus one of them.
                Hashtable h = ContextManager.getConfigInfo(req).getHashtable("results");
                Enumeration e = h.keys();
                while (e.hasMoreElements())
                {
                    Object key = e.nextElement();
                    
                    if (req.mCurrent.get("bulk" + key) != null)
                    {
                        found = bulkUpdateTestRun(req, tr, key + "");
                    }
                }
            
                // Per-case keys have the form TC<tcid>_<status>; for example "TC42_Passed" gives
                // tcid 42 and status "Passed". A key without "_" or with a non-numeric id throws
                // inside the try and is skipped.
                e = req.mCurrent.keys();
                while (e.hasMoreElements())
                {
                    String keyName = (e.nextElement()).toString();
                    if (keyName.indexOf("TC") == 0)
                    {
                        String tcidStr = null;
                        String status = null;
                        int tcid = -1;
            
                        try
                        {
                            // TC tcid_status
                            tcidStr = keyName.substring(2, (keyName.indexOf("_")));
                            status = keyName.substring((keyName.indexOf("_") + 1));
                            
                            tcid = Integer.parseInt(tcidStr);
                        }
                        catch (Exception ex)
                        {
                            continue;
                        }
                        
                        // A status not in the results table is ignored.
                        if (h.get( status ) == null) continue;
                        
                        // True means the request was routed to a bug page. The method returns at
                        // once without storing the run or redirecting, and any remaining keys are
                        // left unprocessed.
                        if (createTestResult(req, tr, tcid, status)) return;
                        found = true;
                    }
                }
            
                try
                {
                 
                    // The run is stored and its details refreshed only when something was applied;
                    // either way the request is redirected to the detail page.
                    if (found)
                    {
                        TestCaseManager.getInstance(req).storeObject( tr );
                        
                        TestRunDetail.setTestRunDetails( req );
                    }
                    else
                    {
                        req.mCurrent.put("errorMessage", "" + 
                            "<p><center><b>No updates made - " +
                            "When updating multiple <SUB sFTSTestCase>s,<br>" +
                            "you must check the boxes for the <SUB sFTSTestCase>s " +
                            "that you want to update.</b></center></p>");
                    }

                    req.mCurrent.put("page", "selroria.fts.DetailRedirector");
                    req.mCurrent.put("id", req.mCurrent.get("fromId"));
                    HttpHandler.getInstance().processChain(req);
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
            else
            {
                req.mCurrent.put("errorMessage", "" + 
                    "<p><center><b>Sorry, your <SUB sFTSTestRun> had been deactivated.  You must activate it again to add <SUB sFTSTestResult>s.</b></center></p>");
                req.mCurrent.put("page", "selroria.fts.DetailRedirector");
                try
                {
                    req.mCurrent.put("id", req.mCurrent.get("fromId"));
                }
                catch (Exception ex)
                {
                }
                HttpHandler.getInstance().processChain(req);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Applies the given status and the shared bulk comment to every case with a check<tcid> key.
     * It returns true as soon as any check key exists, even one whose id fails to parse.
     */
    public boolean bulkUpdateTestRun(Request req, TestRun tr, String status)
    {
        boolean found = false;
        
        Enumeration e = req.mCurrent.keys();
        while (e.hasMoreElements())
            {
                String keyName = (e.nextElement()).toString();
                
                if (keyName.indexOf("check") == 0)
                {   
                    found = true;
                    String tcidStr = null;
                    int tcid = -1;
                    
                    try
                    {
                        // check<tcid>
                        tcidStr = keyName.substring(5);
                        tcid = Integer.parseInt(tcidStr);
                    }
                    catch (Exception ex)
                    {
                        continue;
                    }
                    
                    
                    // In bulk mode createTestResult always adds the result directly and never
                    // opens a bug page, so its return value can be ignored.
                    createTestResult(req, tr, tcid, status, true);
                }
            }
        return found;
    }
    
    public boolean createTestResult(Request req, TestRun tr, int tcid, String status)
    {
        return createTestResult( req, tr, tcid, status, false );
    }
    
    /**
     * Builds a new result with id 0, the logged-in user as creator and the current time. Comments
     * come from bulkComment in bulk mode, else from comment<tcid>. It returns true only when the
     * request was routed to a bug page; then the result is not added to the run here.
     */
    public boolean createTestResult(Request req, TestRun tr, int tcid, String status, boolean bulk)
    {
        TestResult result = new TestResult();

        result.mTestCaseId = tcid;
        result.mStatus = status;
        result.mId = 0;
        result.mTestRunId = tr.mId;
        result.mCreatedBy = (String)(req.mLongTerm.get("login"));
        result.mCreateDate = new Date();
        
        if (bulk)
        {
            result.mComments = (String)(req.mCurrent.get( "bulkComment" ));
        }
        else
        {
            result.mComments = (String)(req.mCurrent.get("comment" + tcid));
        }
        
        if (bulk == false)
        {
            String resultAction = req.getAttribute( "resultAction" + tcid );
            if (resultAction.equals( UPDATE ) )
            {
                Vector bugIds = TestCaseManager.getInstance( req ).getBugsForTestCase( tcid );
                // Update with linked bugs opens the bulk bug page; with no linked bugs the result
                // is simply added and processing continues.
                if (bugIds != null && bugIds.size() > 0)
                {
                    updateBugs( bugIds, req, tr, result );
                    return true;
                }
                else
                {
                    tr.addTestResult( result );
                    return false;
                }
            }
            else
            {
                if (resultAction.equals( CREATE ) )
                {
                    // The field control table is placed in mCurrent before createBug builds its
                    // own table and stores it under ConfigInfo.ALT_FIELD_CONTROL.
                    Hashtable fieldControl = EditTestRun.getAltFieldControl(req);
                    req.mCurrent.put("ALT_FIELD_CONTROL", fieldControl);
                    
                    createBug( tcid, req, tr, result );
                    return true;
                }
            }
        }
        
        // Reached for bulk updates and for per-case entries whose action is neither update nor
        // create.
        tr.addTestResult(result);
        
        return false;
    }
}
