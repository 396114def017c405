/*
 * Shows one issue to anonymous users by reusing the ViewBug page. It requires ENABLEBUGQUERY and
 * loads the bug named by the bugId parameter. It rejects the bug unless it passes the anonymous
 * security filter from AnonQuery, and it hands the DETAILLIST field ids to ViewBug as ANONFIELDS.
 * After ViewBug has run, it may blank the history and sets the page back to AnonViewBug. Bad ids,
 * data access failures and other exceptions each produce their own error message.
 */
package com.other;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AnonViewBug
    implements Action, SecurityOverride {
    public void process(Request req) {
        BugManager bm = ContextManager.getBugManager(req);
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        Hashtable h = ci.getHashtable(ConfigInfo.ANON);

        // make sure bug queries are on
        if (h.get("ENABLEBUGQUERY") == null) {
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }

        req.mCurrent.put("AnonPageTitle", "<SUB sAnonBugDetails>");

        // add used set secure filters if any
        SetDefinition sd = new SetDefinition();
        // When AnonQuery gives no filter, mSecFilterVector is left as SetDefinition set it.
        FilterStruct secFilter = AnonQuery.getSecFilter(ci);
        if (secFilter != null) {
            sd.mSecFilterVector = new Vector();
            sd.mSecFilterVector.addElement(secFilter);
        }

        // pick fields to show
        String detailList = (String) h.get("DETAILLIST");

        String bugId = null;
        try {
            bugId = req.getAttribute("bugId");
            if (bugId == null || "".equals(bugId)) {
                req.mCurrent.put("errorMessage", "Must specify id");
                req.mCurrent.put("page", "com.other.error");
                return;
            }

            BugStruct bs = bm.getFullBug(Long.parseLong(bugId));

            Vector secFilters = sd.mSecFilterVector;
            if (!FilterStruct.bugPassesFilters(secFilters, bs, req)) {
                req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
                req.mCurrent.put("page", "com.other.error");
                return;
            }
            // DETAILLIST holds integer field ids separated by whitespace; a non-numeric entry
            // throws NumberFormatException, which the handler below reports as an invalid id.
            StringTokenizer toke = new StringTokenizer(detailList);
            Vector fieldVector = new Vector();
            while (toke.hasMoreElements()) {
                String id = toke.nextElement().toString();
                Integer i = new Integer(id);
                fieldVector.addElement(i);
            }
            req.mCurrent.put("ANONFIELDS", fieldVector);

            // run the usual view bug page without links
            req.mCurrent.put("page", "com.other.ViewBug");
            req.mCurrent.put("HideLinks", "true");
            req.mCurrent.put("AnonLinks", "true");
            HttpHandler.getInstance().processChain(req, true);
            // The history is blanked when QUERYSHOWDETAILHISTORY is exactly "0", or when it is
            // unset and DESCRIPTION is not among the shown fields (&& binds before ||), e.g. unset
            // with DESCRIPTION listed keeps the history.
            if (h.get("QUERYSHOWDETAILHISTORY") == null &&
                !fieldVector.contains(MainMenu.DESCRIPTION)
                ||
                "0".equals(h.get("QUERYSHOWDETAILHISTORY"))) {
                req.mCurrent.put("bugHistory", "");
            }
            // The page is switched back after ViewBug so the anonymous page renders the data
            // ViewBug left in req.mCurrent.
            req.mCurrent.put("page", "com.other.AnonViewBug");
        }
        catch (NumberFormatException nfe) {
            req.mCurrent.put("errorMessage",
                             "Invalid id: " + req.getAttribute("bugId"));
            req.mCurrent.put("page", "com.other.error");
        }
        catch (SelroriaDataAccessException adae) {
            ExceptionHandler.handleException(adae);
            req.mCurrent.put("errorMessage", bm.getDataAccessError());
            req.mCurrent.put("page", "com.other.error");
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex);
            req.mCurrent.put("errorMessage",
                             "<SUB sErrorCannotFindBug>: " + bugId);
            req.mCurrent.put("page", "com.other.error");
        }
    }
}
