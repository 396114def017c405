/*
 * Routes a main-menu form submission to one target page by setting "page" in the current request
 * and running the handler chain. Inputs are checked in a fixed priority order: a bug function
 * select, then a dashboard select, then a bug id or "gotoBug" search. After those come advanced
 * search, a quick search string, report (rs), chart (cs) and filter (fs) selections, a context
 * switch, the main menu function select, a custom field search, and finally the plain main menu.
 * Some branches render MainMenu with a narrowed bug list by swapping the filter in the session set
 * definition and restoring it after the chain returns.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class MenuRedirect implements Action
{
    //
    // main menu functions select options
    //
    public static final String MMF_CUSTOMIZE = "1";
    /**
     * Option values posted by the main menu function select and compared in process.
     */
    public static final String MMF_MSPROJECT = "2";
    public static final String MMF_VIEWALL = "3";
    public static final String MMF_SHOWSUMMARY = "showSummary";
    public static final String MMF_MAINMENU_PDF = "4";
    public static final String DASHBOARD = "dashboard";
    
    //
    // view bug function select options
    //
    public static final String VBF_VIEWDETAILS = "3";
    /**
     * Option values posted by the view bug function select.
     */
    public static final String VBF_VIEWDETAILS_PDF = "4";

    public MenuRedirect()
    {
    }

    public void process(Request r)
    {
        //
        // save the current tab used in main menu
        //
        MainMenu.setCurrentTab(r, "CURRENT_MAINMENU");

        //
        // See if user is trying to get to a specific bug
        //
        int contextId = ContextManager.getContextId(r);
        
        //
        // check for gotoBug search type
        //
        String sBugId = (String)r.mCurrent.get("bugId");
        // For a "gotoBug" search the typed search string replaces any bugId in the request.
        if("gotoBug".equals(r.mCurrent.get("searchType")))
        {
            sBugId = r.getAttribute("searchString");
        }

        //
        // see if user has selected a bug function
        //
        if (r.getAttribute("viewBugFunctionSelect").length() > 0 && (!r.getAttribute("viewBugFunctionSelect").equals("nothing")))
        {
            // Reached only when viewBugFunctionSelect is non-empty and not "nothing"; a value
            // matching none of the three cases sets no page and runs no chain.
            String selection = r.getAttribute("viewBugFunctionSelect");
            
            if (selection.equals(VBF_VIEWDETAILS))
            {
                r.mCurrent.put("page", "com.other.ViewBug");
                // "3" opens ViewBug with the Word export flag, "4" opens it with the PDF flag.
                r.mCurrent.put("exportBugDetailsToWord", "1");
                HttpHandler.getInstance().processChain(r);
            }
            else if (selection.equals(VBF_VIEWDETAILS_PDF))
            {
                r.mCurrent.put("page", "com.other.ViewBug");
                r.mCurrent.put("viewBugDetailsAsPdf", "1");
                HttpHandler.getInstance().processChain(r);
            }
            else if(selection.startsWith("generateDoc"))
            {
                // The whole selection, e.g. one starting "generateDoc", is passed on as
                // generateDoc.
                r.mCurrent.put("page", "com.other.GenerateDocument");
                r.mCurrent.put("generateDoc", selection);
                HttpHandler.getInstance().processChain(r);
            }
        }

        //
        // see if user has selected a dashboard option
        //
        else if (r.getAttribute("dashboardFunctionSelect").length() > 0 && (!r.getAttribute("dashboardFunctionSelect").equals("nothing")))
        {
            String selection = r.getAttribute("dashboardFunctionSelect");

            // The dashboard selection is applied before the Dashboard page renders.
            Dashboard.doMenuSelection(r,selection);
            
            r.mCurrent.put("page","com.other.Dashboard");
            HttpHandler.getInstance().processChain(r); 
        }
        
        //
        // see if user has entered a bug id
        //
        else if (sBugId != null && sBugId.length() > 0)
        {
            if(sBugId != null)
            {
                // Surrounding spaces are trimmed before the id is resolved through
                // getIdByUniqueId.
                sBugId = sBugId.trim();
            }

            // lookup Unique ID
            sBugId = ModifyBug.getIdByUniqueId(sBugId, contextId);

            //
            // only allow bugs in current search.
            //
            SetDefinition sd = MainMenu.getSetDefinition (r);
            SetDefinition sdclone = null;
            // The lookup runs on a clone, so replacing its filter below leaves the session set
            // definition untouched.
            try { sdclone = (SetDefinition) sd.clone(); } catch (Exception e) { ExceptionHandler.handleException(e); }
            
            // A throwaway request carrying only the context and mBugId lets populateFilterStruct
            // build a filter for this id alone.
            Request tempReq = new Request();
            tempReq.mLongTerm.put("CONTEXT", new Integer(contextId));
            tempReq.mCurrent.put("mBugId", sBugId);
            FilterStruct fs = FilterStruct.populateFilterStruct(tempReq);
            
            // Closed bugs are included so that an id of a closed bug is still found.
            fs.mHideClosed = false;
            sdclone.mFilterStruct = fs;
            
            Vector list = ContextManager.getBugManager (r).getBugList (sdclone, r);
            
            // With several matches, the session set definition gets this filter only while
            // MainMenu renders, then the user's own filter is restored so later requests keep it.
            if (list.size() > 1)
            {
                FilterStruct saveFilter = sd.mFilterStruct;
                sd.mFilterStruct = fs;

                r.mCurrent.put("page", "com.other.MainMenu"); // go to main menu with above filter
                HttpHandler.getInstance().processChain(r);
                
                sd.mFilterStruct = saveFilter;
            }
            else 
            { 
                // One match sets bugId to that bug's numeric id; with no match and no
                // addChildToIdPrefix property in context 0, ViewBug runs with whatever bugId the
                // request already holds.
                if (list.size() > 0)
                {
                    BugStruct bs = (BugStruct) list.elementAt(0);
                    r.mCurrent.put("bugId", "" + bs.mId);
                }
                else
                {
                    Properties props = ContextManager.getGlobalProperties(0);
                    
                    if (props.get("addChildToIdPrefix") != null)
                    {
                        // The id is handed to FilterBugs as a search on field 1, and the method
                        // returns so ViewBug is not also run.
                        r.mCurrent.put("mSearchString", sBugId);
                        r.mCurrent.put("mSearchField", "1");
                        r.mCurrent.put("page", "com.other.FilterBugs");
                        HttpHandler.getInstance().processChain(r);
                        return;
                    }
                }
                r.mCurrent.put("page", "com.other.ViewBug");
                HttpHandler.getInstance().processChain(r);
            }
        }
        else
        {
            if("advancedSearch".equals(r.mCurrent.get("searchType")))
            {
                // Advanced search opens the filter page with the typed text prefilled as
                // fs.mSearchString.
                r.mCurrent.put("fs.mSearchString", r.getAttribute("searchString"));
                r.mCurrent.put("page","com.other.Filter");
                HttpHandler.getInstance().processChain(r);
                return;
            }
            //
            // see if user has a search string entered
            //
            if (r.mCurrent.get("searchString") != null)
            {
                // The search is logged and the searchString hookup is called before QuickSearch
                // runs with CACHE set.
                AdminLogger.addMessage(r, "userSessions", "Performed search - [" + r.mCurrent.get("searchString") + "] -");

                HookupManager.getInstance().callHookup("com.other.MenuRedirect.searchString", r, null);

                r.mCurrent.put("page", "com.other.QuickSearch");
                r.mCurrent.put("CACHE", "1");
                HttpHandler.getInstance().processChain(r);
            }
            else if (r.mCurrent.get("rs") != null && r.mCurrent.get("rs").toString().length() > 0)
            {
                // Report selection: edit=1 or any ordinary value opens Report, while
                // "createReport" and "createChart" remove rs first and open SelectReport or
                // AdminChart.
                if ("1".equals(r.mCurrent.get("edit")))
                {
                    r.mCurrent.put("page","com.other.Report");
                    HttpHandler.getInstance().processChain(r);                    
                }
                else if ("createReport".equals(r.mCurrent.get("rs"))) 
                {
                    r.mCurrent.remove("rs");
                    r.mCurrent.put("page", "com.other.SelectReport");
                    HttpHandler.getInstance().processChain(r); 
                }
                else if ("createChart".equals(r.mCurrent.get("rs")))
                {
                    r.mCurrent.remove("rs");
                    r.mCurrent.put("page", "com.other.AdminChart");
                    HttpHandler.getInstance().processChain(r) ;               
                }
                else
                {
                    r.mCurrent.put("page", "com.other.Report");
                    HttpHandler.getInstance().processChain(r);
                }
                
            }
            else if (r.mCurrent.get("cs") != null && r.mCurrent.get("cs").toString().length() > 0)
            {
                // Chart selection: "createChart" removes cs and opens AdminChart; any other value
                // is drawn by DrawChart.
                if ("createChart".equals(r.mCurrent.get("cs"))) 
                {
                    r.mCurrent.remove("cs");
                    r.mCurrent.put("page", "com.other.AdminChart");
                    HttpHandler.getInstance().processChain(r); 
                }
                else
                {
                    r.mCurrent.put("page", "com.other.DrawChart");
                    HttpHandler.getInstance().processChain(r);                
                }
                
            }
            else if (r.mCurrent.get("fs") != null && r.mCurrent.get("fs").toString().length() > 0)
            {
                // Filter selection: edit=1 or "createFilter" open the filter editor, and
                // "createFilter" removes fs first; any other value applies the filter through
                // FilterBugs.
                if ("1".equals(r.mCurrent.get("edit")))
                {
                    r.mCurrent.put("page","com.other.Filter");
                    HttpHandler.getInstance().processChain(r);                    
                }
                else if ("createFilter".equals(r.mCurrent.get("fs"))) 
                {
                    r.mCurrent.remove("fs");
                    r.mCurrent.put("page", "com.other.Filter");
                    HttpHandler.getInstance().processChain(r); 
                }
                else 
                {
                    r.mCurrent.put("page", "com.other.FilterBugs");
                    HttpHandler.getInstance().processChain(r);
                    
                    // After the filter is applied, the user is returned to the fromPage saved in
                    // the profile's last request, if there is one.
                    UserProfile up = (UserProfile) r.mLongTerm.get ("userProfile");
                    String fromPage = null;
                    if (up != null && up.mLastRequest != null)
                    {
                        fromPage = (String)up.mLastRequest.mCurrent.get("fromPage");
                    }
                    
                    if (fromPage != null)
                    {
                        r.mCurrent.put("page", fromPage);
                        // Before the chain runs again for fromPage, the M_ALLBUGS, M_CUST and
                        // M_INDEX entries and the long-term M_FILTERDEF are removed.
                        r.mCurrent.remove("M_ALLBUGS");
                        r.mCurrent.remove("M_CUST");
                        r.mLongTerm.remove("M_FILTERDEF");
                        r.mCurrent.remove("M_INDEX");
                        
                        HttpHandler.getInstance().processChain(r);
                    }
                    else
                    {                    
    	                Properties props0 = ContextManager.getGlobalProperties(0);
        	            // Without a fromPage only "page" is set here and no second chain runs;
        	            // with the CardiganGroup property "1" it stays FilterBugs and is marked
        	            // with DO_NOT_CHANGE_PAGE.
        	            if("1".equals(props0.get("CardiganGroup")))
    			{
        	    		r.mCurrent.put(Login.DO_NOT_CHANGE_PAGE,"1");
    				r.mCurrent.put ("page", "com.other.FilterBugs");
    			}
    			else
    			{
    				r.mCurrent.put ("page", "com.other.MainMenu");
            }
                    }
                }
                
            }
            else if (r.getAttribute("contextSelect").length() > 0)  // push context selected
            {
                // The chosen context is put in the request before SwitchContext runs, and then the
                // main menu shows in that context.
                r.mCurrent.put("CONTEXT", r.getAttribute("contextSelect"));
                SwitchContext.switchContext(r);
                r.mCurrent.put("page", "com.other.MainMenu");
                HttpHandler.getInstance().processChain(r);
            }

            //
            // see if user has selected a main menu function
            //
            else if (r.getAttribute("mainMenuFunctionSelect").length() > 0 && (!r.getAttribute("mainMenuFunctionSelect").equals("nothing")))
            {
                String selection = r.getAttribute("mainMenuFunctionSelect");
                
                // "showSummary" opens MainMenuSummary, which itself renders MainMenu first.
                if (selection.equals(MMF_SHOWSUMMARY))
                {
                    r.mCurrent.put ("page", "com.other.MainMenuSummary");
                    HttpHandler.getInstance().processChain(r);
                }
                else if (selection.equals(MMF_CUSTOMIZE))
                {
                    // Customize opens the profile editor for the login's own key with the column
                    // order loaded.
                    r.mCurrent.put("key", r.getAttribute("login"));
                    r.mCurrent.put("loadColumnOrder", "1");
                    r.mCurrent.put("page", "com.other.EditProfile");
                    HttpHandler.getInstance().processChain(r);
                }
                else if (selection.equals(MMF_MAINMENU_PDF))
                {
                    r.mCurrent.put("page", "com.other.MainMenu");
                    r.mCurrent.put("mainMenuAsPdf", "1");
                    HttpHandler.getInstance().processChain(r);
                }
                else if (selection.equals(MMF_MSPROJECT))
                {
                    r.mCurrent.put("export", "1");
                    r.mCurrent.put("page", "com.other.AdminMSProject");
                    HttpHandler.getInstance().processChain(r);
                }
                else if (selection.equals(MMF_VIEWALL))
                {    
                    r.mCurrent.put("page", "com.other.ViewAllBugs");
                    HttpHandler.getInstance().processChain(r);
                }
                else if (selection.indexOf(DASHBOARD) == 0)
                {
                    // Any selection that begins with "dashboard" opens the Dashboard.
                    r.mCurrent.put("page","com.other.Dashboard");
                    HttpHandler.getInstance().processChain(r); 
                }
                else  // unknown option
                {
                    // Any other value shows the error page with the main-menu options error text.
                    r.mCurrent.put("page", "com.other.error");
                    r.mCurrent.put("errorMessage", "<SUB sMainMenuOptionsError>");
                    HttpHandler.getInstance().processChain(r);
                }
            }
            //
            // see if they have entered stuff for a custom fields search
            //
            else if (r.mCurrent.get("cfSearchField") != null)
            {
                // MainMenu is the default target; if anything below throws, the exception is
                // logged and MainMenu is rendered by the chain call at the end.
                r.mCurrent.put("page", "com.other.MainMenu");

                try
                {
                    int fieldId = Integer.parseInt((String)r.mCurrent.get("cfSearchField"));
                    String value = (String)r.mCurrent.get("cfSearchValue");
                    Vector vals = new Vector();

                    // Builds a filter over all bugs of the context, closed ones included, matching
                    // the chosen field against the entered value.
                    FilterStruct fs = new FilterStruct(contextId);
                    fs.mHideClosed = false;
                    UserField uf = ContextManager.getBugManager(contextId).getField(fieldId);
                    vals.addElement(value);
                    fs.setUserField(uf, (Vector)vals.clone());

                    Hashtable h = ContextManager.getBugManager(contextId).getBugList();
                    Hashtable results = fs.filterBugs(h.elements(), null, null);
                    // The loop enumerates a clone so bugs can be removed from results meanwhile;
                    // only bugs whose stored field value equals the entered value exactly are
                    // kept.
                    Hashtable check = (Hashtable)results.clone(); 

                    Enumeration e = check.elements();
                    
                    while (e.hasMoreElements())
                    {
                        BugStruct bs = (BugStruct)e.nextElement();
                        if (!value.equals(bs.getUserField(fieldId)))
                        {
                            results.remove("" + bs.mId);
                        }
                    }

                    // One bug opens ModifyBug, none opens NewBug with the field prefilled, and
                    // several show MainMenu with this filter.
                    if (results.size() == 1) // found 1 bug
                    {
                        BugStruct bs = (BugStruct)results.elements().nextElement();
                        r.mCurrent.put("page", "com.other.ModifyBug");
                        r.mCurrent.put("bugId", "" + bs.mId);
                    }
                    else if (results.size() == 0) // found no bugs
                    {
                        r.mCurrent.put("page", "com.other.NewBug");
                        r.mCurrent.put("field" + uf.mId, value);
                    }
                    else
                    {
                        SetDefinition sd = MainMenu.getSetDefinition(r);
                        FilterStruct saveFilter = sd.mFilterStruct;

                        sd.mFilterStruct = fs;

                        r.mCurrent.put("page", "com.other.MainMenu"); // go to main menu with above filter

                        HttpHandler.getInstance().processChain(r);

                        // The user's filter is restored after rendering, and the method returns so
                        // the chain does not run a second time.
                        sd.mFilterStruct = saveFilter;
                        return;
                    }
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }

                // Runs the page chosen above: ModifyBug, NewBug or the default MainMenu.
                HttpHandler.getInstance().processChain(r);
            }
            else    // just shows main menu (default)
            {
                // With none of the inputs above, the main menu is shown.
                r.mCurrent.put("page", "com.other.MainMenu");
                HttpHandler.getInstance().processChain(r);
            }
        }
    }
}
