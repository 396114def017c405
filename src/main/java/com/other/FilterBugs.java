package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/*
 This is responsible for filtering the items that the user is seeing.
 */

public class FilterBugs implements Action
{
    /**
     * Handles one filter request. The first button found wins: run, then edit, then delete.
     * Anything else builds a filter from the submitted form. Run and the form path go on to
     * rebuild the bug list, while edit and delete hand over to the filter page and return.
     */
    @Override
    public void process (Request req)
    {
        ContextManager.getConfigInfo (req);
        BugManager bm = ContextManager.getBugManager(req);
        FilterStruct fs = null;

        SetDefinition sd = MainMenu.getSetDefinition (req); // The current SetDefinition for the app
        // This is read before any branch replaces sd.mFilterStruct. A loaded or newly built filter
        // therefore inherits the hide-closed setting that was showing, not the one saved with it.
        boolean hideClosed = sd.mFilterStruct.mHideClosed;
        UserProfile up = (UserProfile) req.mLongTerm.get ("userProfile");

        if ((req.mCurrent.get ("run") != null) || //  run a saved filter
            (req.mCurrent.get ("run.x") != null)) { //  run a saved filter (image button)

            //  Here is a filter name - load it up.

            try {
                String selectedFilter = (String) req.mCurrent.get ("fs");
                // A missing "fs" throws here, and the catch below reports it as "Could not select
                // filter".
                if (selectedFilter.equals ("nothing")) {
                    req.mCurrent.put ("page", "com.other.MainMenu"); //  no filter selected, go back to the main menu
                    HttpHandler.getInstance ().processChain (req);
                    return;
                }
            }

            catch (Exception e) {
                req.mCurrent.put ("page", "com.other.error");
                req.mCurrent.put ("errorMessage", "Could not select filter");
                return;
            } 

            try {
                fs = bm.getFilter (Long.parseLong ((String) req.mCurrent.get ("fs"))); //  look up the filter by id
                if (fs == null) { //  The filter does not exist
                    req.mCurrent.put ("page", "com.other.error");
                    req.mCurrent.put ("errorMessage", "Could not select filter");
                    return;
                }

                // The object returned by cloneFilter, not the one from getFilter, is the one
                // changed and installed below.
                fs = bm.cloneFilter (fs);
            }

            catch (NumberFormatException nfe) {
                req.mCurrent.put ("page", "com.other.error");
                req.mCurrent.put ("errorMessage", "Could not select filter");
                return;
            } 
            
            fs.mHideClosed = hideClosed;
            
            // If the filter names a hidden status, closed items are shown whatever the inherited
            // setting says.
            if (checkIfDisplayClosed (fs, req)) {
                fs.mHideClosed = false;
            }
            
            // Without sorting on the filter, the set definition keeps whatever comparer it already
            // had.
            if (fs.mUseSorting) {
              sd.mBugComparer = fs.getBugComparer();
            }
            
            sd.mFilterStruct = fs;
        }
        else if ((req.mCurrent.get ("edit") != null) || //  edit and return to this page after leaving the filter page
                 (req.mCurrent.get ("sys_edit") != null)) { //  edit and return to this page after leaving the filter page
            //  need to set the default page to the filter page
            req.mCurrent.put ("setDefaultTab", "defineFilter");
            if (req.mCurrent.get ("sys_edit") != null) {
                // sys_edit copies sys_fs into fs so the filter page reads a single key.
                // FilterRedirectVariables keeps the original button and id names for the way back
                // here.
                req.mCurrent.put ("fs", req.mCurrent.get ("sys_fs"));
                req.mCurrent.put ("FilterRedirectVariables", "&page=com.other.FilterBugs&setDefaultTab=defineFilter&sys_edit=Edit&sys_fs=" + req.mCurrent.get ("sys_fs"));
            }
            else {
                req.mCurrent.put ("FilterRedirectVariables", "&page=com.other.FilterBugs&setDefaultTab=defineFilter&edit=Edit&fs=" + req.mCurrent.get ("fs"));
            }

            req.mCurrent.put ("page", "com.other.Filter");
            HttpHandler.getInstance ().processChain (req);
            return;
        }
        else if ((req.mCurrent.get ("delete") != null) || //  delete the filter and go back to the filter page
                 (req.mCurrent.get ("sys_delete") != null)) {

            if (req.mCurrent.get ("sys_delete") != null) {
                req.mCurrent.put ("fs", req.mCurrent.get ("sys_fs"));
            }

            try {
                // A missing or non-numeric id is logged by the catch, and the filter page is still
                // shown.
                bm.deleteFilter (Integer.parseInt (req.getAttribute ("fs")));
                MainMenu.getFilterMenu (req); //  recalc the filter list
            }
            catch (Exception e) {
                ExceptionHandler.handleException (e);
            }

            req.mCurrent.put ("page", "com.other.Filter");
            HttpHandler.getInstance ().processChain (req); //  go back into the filter page

            return;
        }
        else {
            
            try {
                // With a message, the error page shows it inside CENTER tags. Without one, the
                // exception is only logged and the method returns with no page set.
                FilterStruct.validateFields (req); //  make sure the fields are valid
            }
            catch (Exception e) {

                if (e.getMessage () != null) {
                    req.mCurrent.put ("page", "com.other.error");
                    req.mCurrent.put ("errorMessage", "<CENTER>" + e.getMessage () + "</CENTER>");
                }

                ExceptionHandler.handleException (e);
                return;
            }
            
            //  The user would like to use this new filter to expand their current cloud. So, we get the current cloud, and add the new filter to it.
            
            if (req.getAttribute ("useCurrent").length () > 0) {
                try {
                    fs = (FilterStruct) MainMenu.getSetDefinition (req).mFilterStruct.clone();
                }
                catch (Exception ex) {}
            
                FilterStruct toAddFs = FilterStruct.populateFilterStruct (req);
                Enumeration e = req.mCurrent.keys();
                
                //  We remove all the form fields prior to adding the new ones, so there is not a duplication of fields and values
                
                while (e.hasMoreElements()) {
                    
                    String key = (String) e.nextElement();
                    
                    // Every submitted "field<n>" key drops user field n from the copy, so the new
                    // values from toAddFs replace the old ones instead of adding to them. Keys
                    // such as "field12_Op" fail the Integer parse and are ignored.
                    if (key.indexOf ("field") == 0) {
                        
                        try {
                            
                            Integer i = new Integer(key.substring ("field".length()));
                            fs.mUserFields.remove (i);
                        }
                        catch (Exception ex) {}
                    }
                }
                
                fs = FilterStruct.buildFilter (fs, toAddFs);
                // With no name and id -1, the merged filter is treated as a new, unsaved filter.
                fs.mFilterName = "";
                fs.mFilterId = -1l;
                req.mCurrent.remove ("useCurrent"); //  just in case they come back in here
            }
            else {
                fs = FilterStruct.populateFilterStruct (req);
            }
            
            fs.mHideClosed = hideClosed;

            if (checkIfDisplayClosed (fs, req)) { // If a hidden (closed) status has been selected in the filter
                fs.mHideClosed = false;              // show the closed items
            }

            if (fs.mUseSorting) {
              sd.mBugComparer = fs.getBugComparer();
            }

            sd.mFilterStruct = fs; // Put the FilterStruct into the current SetDefinition
            
            fs.mFilterName = CheckMailSearch.commaReplacer (fs.mFilterName);
            
            try {
                if ((fs.mFilterName != null) && // If filterStruct name isn't null or empty, then the user wants to save the filterStruct
                    (fs.mFilterName.length () > 0) &&
                    (req.mCurrent.get ("SaveFilter") != null)) {
                    FilterStruct existing = null;
                    // The existing filter is looked up by owner and name so the stored copy
                    // carries that filter's id instead of -1.
                    if (req.mCurrent.get ("SystemFilter") != null) {
                        existing = bm.getSystemFilter (up.mLoginId, fs.mFilterName);
                    }
                    else {
                        existing = bm.getFilter (up.mLoginId, fs.mFilterName);
                    }
                    
                    if (existing != null) {
                        fs.mFilterId = existing.mFilterId;
                    }
                    
                    bm.storeFlt (fs);
                    bm.addFilter (fs);
                    MainMenu.getFilterMenu (req); //  recalc the filter list
                }
            }
            catch (Exception e) {
                ExceptionHandler.handleException (e);
            }
        }

        // A report request returns here, so the bug table and filter text below are not built.
        if (req.mCurrent.get ("reportQuickFilter") != null) {
            req.mCurrent.put ("page", "com.other.Report");
            new Report().process (req);
            return;
        }

        // bugPass applies the project mask only when this key is present, so it has to be set
        // before getBugList builds the list.
        req.mCurrent.put ("UseProjectMask", "1");
        String appendString = "com.other.MainMenu";
        Vector buglist = bm.getBugList (sd, req);

        req.mCurrent.put ("buglist", buglist);
        req.mCurrent.put ("BUGTABLE", MainMenu.generateBugTable (0, buglist, appendString, req));
        req.mCurrent.put ("FILTER", fs.toHtmlString (req)); // Create the string that shows the user the filter

        Properties props0 = ContextManager.getGlobalProperties (0); //  look this up in context 0
        // The CardiganGroup switch is read from context 0, whatever the current context is.
        // Context ids 0, 1 and 2 get fixed titles, and any other id keeps the placeholder.
        if ("1".equals (props0.get ("CardiganGroup"))) {
            String toPage = "com.other.MainMenu";

            CardiganGroupings.cardiganSpecific (req, toPage);  // Do this prior to loading the template
            req.mCurrent.put ("CARDIGANGROUPINGS", HttpHandler.loadTemplate ("com.other.CardiganGroupings"));

            int contextId = ContextManager.getContextId (req);
            
            String title = "<SUB sBug>";

            if (contextId == 0) {
                title = "Risks";
            }
            else if (contextId == 1) {
                title = "Response Plans";
            }
            else if (contextId == 2) {
                title = "Actions";
            }

            req.mCurrent.put ("CardiganTitle", title);              
        }
    } // end of process
    
    //  returns true if the filter selects any of the hidden (closed) statuses

    public static boolean checkIfDisplayClosed (FilterStruct fs, Request req)
    {
        // A filter with no status criterion never forces closed items to show.
        if (fs.mStatus == null) return false;

        Hashtable strings = ContextManager.getConfigInfo (req).getHashtable (ConfigInfo.STRINGS);
        HttpHandler.getInstance ();
        String hiddenComp = HttpHandler.subst ("<SUB sHiddenComparison>", req, strings);

        Enumeration e = fs.mStatus.elements();
        while (e.hasMoreElements()) {

            String s = (String) e.nextElement();
            s = AdminDefaultTranslations.getDefaultValueTranslation (req, ConfigInfo.STATUS, s);
            // A status counts as hidden when it appears in the configured hidden comparison list
            // followed by a comma, or at the very end of that list. With a list "Closed,Rejected",
            // "Closed" matches through "Closed," and "Rejected" matches through endsWith. Each
            // status is first passed through getDefaultValueTranslation, so the comparison uses
            // that form.
            if (hiddenComp.indexOf (s + ",") >= 0 || hiddenComp.endsWith (s)) return true;
        }

        return false;
    }
}
