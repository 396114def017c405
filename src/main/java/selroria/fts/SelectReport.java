/*
 * Builds a side-by-side report comparing the results of several test runs, and the form used to
 * pick those runs. When the form is submitted with selected run ids, it drops runs the user cannot
 * access. It then walks each remaining run's results up to their enclosing test cases, modules and
 * projects, marking which modules and projects need rows. The report table has one column per run,
 * with rows nested project, module, test case. Optional per-run summary and test-set sections
 * follow the table. Unless no test runs exist at all, the run selection list and option checkboxes
 * are then rebuilt, keeping the runs and options chosen on the last submit.
 */
package selroria.fts;

import com.other.Action;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Group;
import com.other.ModifyBug;
import com.other.Request;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class SelectReport implements Action
{
    public void process( Request req )
    {
        // When the access check fails, the method returns before putting anything into mCurrent,
        // so neither the report nor the form is built.
        if (TestCaseManager.checkNoAccess(req)) return;
        
        Vector runIds = null;
        // Holds the selected run ids as strings from the multi-select named mTestRuns in the form
        // built below.
        runIds = req.getAttributesAsVector("mTestRuns");
        
        Properties props = ContextManager.getGlobalProperties( 0 );
        // Any value for enableTestSets counts as enabled; only its presence is tested, and it
        // decides whether the Show Test Set checkbox is offered.
        boolean testSets = (props.get( "enableTestSets" ) != null);
        // Both flags start true so the checkboxes are checked on first display; they become false
        // only when a submitted report finds the matching parameter empty.
        boolean showSummary = true;
        boolean showTestSet = true;
        
        if (req.mCurrent.get("submit") != null && runIds != null)
        {
            Vector runs = new Vector();
            TestCaseManager tcm = TestCaseManager.getInstance( req );
            
            Hashtable accessProjects = tcm.getProjectHash();
            Vector accessGroups = Group.getGroupsFromGroupNames( req, (Vector)(req.mLongTerm.get( "group" )) );
            Vector allowedIds = new Vector();
            
            for (int i = 0; i < runIds.size(); i++)
            {
                // A non-numeric id makes parseInt throw here, and this loop does not catch it.
                int id = Integer.parseInt((String)(runIds.elementAt(i)));
                TestRun run = tcm.getTestRun( id );
                if (run == null || !tcm.canAccessTestRun( req, accessProjects, accessGroups, run ))
                    continue;
                // allowedIds and runs grow together in the same order, so header column i and the
                // result cells in column i both refer to runs.elementAt(i). Runs that are missing
                // or not accessible are dropped from both.
                allowedIds.addElement( runIds.elementAt(i) );
                runs.addElement( run );
            }
            // From here on, including the form's pre-selection further down, only the filtered ids
            // are used.
            runIds = allowedIds;
            
            Hashtable projects = new Hashtable();
            Hashtable modules = new Hashtable();
            // Stays true unless at least one result in a kept run points to an existing test case;
            // it alone decides whether the no-results message replaces the table.
            boolean empty = true;
        
            Enumeration trs = runIds.elements();
            while (trs.hasMoreElements())
            {
                String id = (String)(trs.nextElement());
                TestRun tr = null;
                
                try
                {
                    // Lookup failures are passed to the exception handler and the id is skipped
                    // rather than aborting the report.
                    tr = tcm.getTestRun( Integer.parseInt( id ));
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException( ex );
                }
                if (tr == null) continue;
                
                Enumeration e = tr.mTestResults.elements();
                while (e.hasMoreElements())
                {
                    TestResult result = (TestResult)(e.nextElement());
                    TestCase tc = tcm.getTestCase( result.mTestCaseId );
                    if (tc == null) continue;
                    
                    empty = false;
                    
                    // Test steps are climbed through mParentId until a non-step test case is
                    // reached, so its mParentId is the id of the module that holds it.
                    while (tc.isTestStep())
                    {
                        // Back up to the parent test case.
                        tc = tcm.getTestCase( tc.mParentId );
                    }
                    
                    // Marker "1" means the module directly holds a reported test case, so it gets
                    // its own header row and test case rows.
                    modules.put( new Integer( tc.mParentId ), "1" );
                    
                    Module parent = tcm.getModule( tc.mParentId );
                    Project p = tcm.getProject( parent.mProjectId );
                    
                    // A module's mProjectId can name another module instead of a project, so the
                    // chain is climbed until getProject succeeds. Ancestors get marker "2" unless
                    // already "1". Example: a case in module 7, whose mProjectId is module 3,
                    // whose mProjectId is project 1, gives modules {7:"1", 3:"2"} and projects
                    // {1:"1"}.
                    while (p == null)
                    {
                        parent = tcm.getModule( parent.mProjectId );
                        if (modules.get( new Integer( parent.mId ) ) == null)
                            modules.put( new Integer( parent.mId ), "2" );
                        p = tcm.getProject( parent.mProjectId );
                    }
                    
                    // After the climb, parent is the top module and its mProjectId is a real
                    // project id.
                    projects.put( new Integer( parent.mProjectId ), "1" );
                }
            }
            
            int cols = runIds.size();
            
            StringBuffer html = new StringBuffer( "<table style='border-collapse: collapse; border-bottom: 2px solid black; border-right: 2px solid black' cellpadding=3>\n"+
            "<tr class=ftsTitle style='background-color: transparent'><th style='background-color: transparent;'>&nbsp;</th>" );
        
            int i;
            for (i = 0; i < cols; i++)
            {
                // Each column header is the run's string form, HTML-escaped.
                html.append( "<td class=reportcell>" + ModifyBug.escapeHTML( "" + runs.elementAt(i), req, true ) + "</td>" );
            }
            
            html.append( "</tr>" );
            
            ContextManager.getContextId( req );
            
            // Hashtable keys come back in no defined order, so the order of projects in the report
            // is not fixed.
            Enumeration e = projects.keys();
            while (e.hasMoreElements())
            {
                Integer i_ = (Integer)e.nextElement();
                Project p = TestCaseManager.getInstance( req ).getProject( i_ );
                
                html.append( "\n<tr class=menurow2><td class=reportcell rstyle='background-color: navy; color: white;'><b>" + p + "</b></td><td class=reportcell style='background-color: gray' colspan=" + cols + ">&nbsp;</td></tr>" );
                
                // Only top-level modules marked in the modules table are rendered;
                // getRowsForModule recurses into their child modules from there.
                Enumeration mods = p.mModules.elements();
                while (mods.hasMoreElements())
                {
                   Integer mId = new Integer( (String)(mods.nextElement() ) );
                   if (modules.get( mId ) != null)
                   {
                       Module m = TestCaseManager.getInstance( req ).getModule( mId );
                       html.append( getRowsForModule( m, runs, modules, req ) );
                   }
                }
            }
            
            html.append( "\n</table>" );
            
            
            for (i = 0; i < runs.size(); i++)
            {
                // An unchecked checkbox arrives as an empty attribute, so the loop stops and
                // clears the flag, and the form is redisplayed unchecked. With no runs the loop
                // never runs and the flag stays true.
                if (req.getAttribute( "showSummary" ).length() == 0)
                {
                    showSummary = false;
                    break;
                }
                
                TestRun tr = (TestRun)(runs.elementAt(i));
                
                TestRunDetail.getTestResultTable( req, tr );
                
                // The summary is appended only for runs that hold at least one result.
                if (tr.mTestResults.isEmpty() == false)
                    html.append("<br>" + TestRunDetail.getTestResultSummary( req, tr, true ));
            }
            
            for (i = 0; i < runs.size(); i++)
            {
                // Same rule as for the summary: an empty showTestSet attribute stops the loop and
                // leaves the checkbox unchecked.
                if (req.getAttribute( "showTestSet" ).length() == 0)
                {
                    showTestSet = false;
                    break;
                }
                
                TestRun tr = (TestRun)(runs.elementAt(i));
                html.append("<br>" + TestRunDetail.getTestSetDetails( req, tr, true ));
            }
            
            // The table built above is discarded when no result matched a test case.
            if (empty)
                req.mCurrent.put( "REPORT", "<p>There are no Test Results for the Test Run(s) chosen.</p>" );
            else
                req.mCurrent.put( "REPORT", html );
        }

        // The selection form is built on every request, whether or not a report was produced.
        Vector runs = TestCaseManager.getInstance( req ).getTestRuns();

        if (runs.isEmpty())
        {
            // With no test runs at all, the method returns here, so testRuns and reportOptions are
            // never set.
            req.mCurrent.put( "reportTable", "<SUB sFTSReportNoTestRuns>" );
            return;
        }

        Vector groupNames = (Vector)(req.mLongTerm.get( "group" ));
        Vector groups = Group.getGroupsFromGroupNames( req, groupNames );

        Hashtable projectNames = TestCaseManager.getInstance( req ).getProjectHash();

        String html = "";

        for (int i = 0; i < runs.size(); i++)
        {
            TestRun tr = (TestRun)(runs.elementAt( i ));
            
            // Uses the same access check as the report filter, so only runs the user may see are
            // offered.
            if (TestCaseManager.getInstance( req ).canAccessTestRun( req, projectNames, groups, tr ))
            {
                html += "\n<option value=" + tr.mId;
                // Runs chosen on the last submit are re-selected; after a report this is the
                // filtered list, so runs dropped for access are not re-selected.
                if (runIds != null && runIds.contains( "" + tr.mId ))
                    html += " selected";
                html += ">" + tr;
            }
        }

        req.mCurrent.put( "testRuns", html  );

        // The SUB placeholders, including testRuns and reportOptions set around this call, are
        // filled in later from mCurrent and the string tables.
        req.mCurrent.put( "reportTable", "\n<table><tr>" +
            "\n<td valign=top><b><SUB sFTSReportSelectTestRuns>:</b></td>" +
            "\n<td rowspan=2><select MULTIPLE name=mTestRuns><SUB testRuns></select></td></tr>" +
            "\n<tr><td valign=bottom><input type=submit name=submit value=\"<SUB sFTSReportSubmit>\"></td></tr>" +
            "\n<tr><td></td><td><SUB reportOptions></td></tr>" +
            "</table><br><br>" );
            
            
        String options =  "<input type=checkbox name=showSummary " + (showSummary ? "CHECKED" : "" ) + "> Show Summary";
        // The test set checkbox is prepended above the summary checkbox only when test sets are
        // enabled.
        if (testSets)
        {
            options = "<input type=checkbox name=showTestSet " + (showTestSet ? "CHECKED" : "" ) + "> Show Test Set<br>" + options;
        }
            
        req.mCurrent.put( "reportOptions", options );
    }
    
    /**
     * Returns HTML rows for a module and its descendants, or an empty string for a null module.
     * Only modules marked "1" get a header row and their test cases. Modules marked "2" or
     * unmarked add no rows of their own, but their child modules are still visited.
     */
    private String getRowsForModule( Module m, Vector runs, Hashtable modules, Request req )
    {
        String html = "";
        
        if (m == null) return "";
        
        // The header spans all run columns in gray because a module has no result of its own.
        if ("1".equals( modules.get( new Integer( m.mId ) )))
        {
            html = "\n<tr class=menurow2><td class=reportcell rstyle='background-color: blue; color: white;'><b>" + m + "</b></td><td class=reportcell style='background-color: gray' colspan=" + runs.size() + ">&nbsp;</td></tr>";
        }
            
        if ("1".equals( modules.get( new Integer( m.mId ) )))
        {
            Enumeration tcs = m.mSubTestCases.elements();
            while (tcs.hasMoreElements())
            {
                Integer tcId = new Integer( (String)(tcs.nextElement()) );
                TestCase tc = TestCaseManager.getInstance( req ).getTestCase( tcId );
        
                if (tc == null) continue;
                html += getRowsForTestCase( tc, runs, req );
            }
        }
        
        // Child modules are always visited, whatever their marker, so deeper modules holding
        // results are reached through unmarked or "2" parents.
        Enumeration cMods = m.mModules.elements();
        while (cMods.hasMoreElements())
        {
            Integer cModId = new Integer( (String)(cMods.nextElement()) );
            Module cMod = TestCaseManager.getInstance( req ).getModule( cModId );
                    
            html += getRowsForModule( cMod, runs, modules, req );
        }
        
        return html;
    }
    
    /**
     * Returns rows for one test case. A non-leaf case gives a gray header row followed by the rows
     * of each child, recursively. A leaf case gives one row with a status cell per run, in the
     * same column order as the header.
     */
    private String getRowsForTestCase( TestCase tc, Vector runs, Request req )
    {
        String ret = "";
        
        String colour = "style='background-color: #a0a0ff'";

        if (tc.isLeaf())
        {
            colour = "style='background-color: #e0e0ff'";
        }

        if (tc.isLeaf() == false)
        {
            ret += "\n<tr class=menurow2><td class=reportcell > " + tc.toString( req ) + "</td><td class=reportcell style='background-color: gray' colspan=" + runs.size() + ">&nbsp;</td></tr>";
            Enumeration e = tc.mSubTestCases.elements();
            while (e.hasMoreElements())
            {
                Integer i = new Integer( (String)(e.nextElement()) );
                // Children are looked up through the test case's own context id rather than the
                // request.
                TestCase child = TestCaseManager.getInstance( tc.mContextId ).getTestCase( i );
                ret += getRowsForTestCase( child, runs, req );
            }
            return ret;
        }

        ret += "\n<tr class=menurow1><td class=reportcell >" + tc.toString( req ) + "</td>";

        for (int i = 0; i < runs.size(); i++)
        {
            TestRun tr = (TestRun)(runs.elementAt( i ));
            TestResult result = tr.getTestResult( tc.mId );
            
            // A run with no result for this case shows the incomplete placeholder on silver.
            String status = "<SUB sFTSIncomplete>";
            String color = "silver";
            
            if (result != null)
            {
                status = result.mStatus;
            
                // The configured results table maps a status to a cell colour. For example, if it
                // maps "Failed" to "red", a Failed result is shown red; a status with no mapping
                // keeps silver.
                Hashtable h = ContextManager.getConfigInfo( tc.mContextId ).getHashtable( "results" );
                
                if (h.get( status ) != null) color = (String)(h.get( status ));
            }
            
            ret += "<td class=reportcell style='background-color: " + color + "'>" + status + "</td>";
        }

        ret += "</tr>";
        return ret;
    }

}
