/*
 * Builds the mobile dashboard data for a request. process marks the session as mobile, then calls
 * populateIcons, which swaps a temporary filter into the user's SetDefinition to fetch three bug
 * lists. It stores their sizes as icon1 to icon3 in mLongTerm and a linked table of the first list
 * as DASHTABLE, then restores the original filter. process then fetches the list for the restored
 * filter, populateSummaryTable turns it into a status-by-assignee count grid called SUMMARYTABLE,
 * and the filter name and this class's page name go into mCurrent.
 */
package selroria.mobile;

import com.other.Action;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.FilterStruct;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.Request;
import com.other.SetDefinition;
import com.other.UserProfile;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MobileDashboard implements Action
{

    /**
     * Builds one row per bug in list order: an 11x11 critical icon cell when mPriority is 1 and an
     * empty cell otherwise, then the escaped subject linked to MobileViewBug by mId. An empty list
     * yields "<table></table>".
     */
    private static String generateBugTable(Vector buglist, Request req)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<table>");
        for (int c=0; c < buglist.size(); c++)
        {
            BugStruct bs = (BugStruct)buglist.elementAt(c);

            sb.append("<tr>");
            if (bs.mPriority == 1)
            {
                sb.append("<td><IMG SRC=\"selroria/mobile/crit.png\" height=\"11\" width=\"11\" /></td>");
            }
            else
            {
                sb.append("<td></td>");
            }
            // A null subject stays null after escapeHtml, and string concatenation then prints
            // "null". The <SUB URLADD> token is written literally, in the same way as the <SUB
            // sTotal> tokens in the summary table.
            sb.append("<td><A HREF=\"<SUB URLADD>&page=selroria.mobile.MobileViewBug&bugId="+bs.mId+"\">"+escapeHtml(bs.mSubject)+"</A></td>");
            sb.append("</tr>");
        }

        sb.append("</table>");

        return sb.toString();
    }

    /**
     * Replaces the five HTML-significant characters with entities and copies every other
     * character, so Tom's <b> becomes Tom&#39;s &lt;b&gt;. A null input is returned unchanged.
     */
    private static String escapeHtml(String s)
    {
        if (s == null)
        {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i=0; i<s.length(); i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    private void populateSummaryTable(Vector buglist, Request req)
    {
        ConfigInfo ci = ContextManager.getConfigInfo(req) ;

        StringBuffer bugTable = new StringBuffer();

        // headings counts bugs per status, and assign maps each assignee to its own
        // status-to-count table; together they supply the grid cells and the column totals.
        Hashtable headings = new Hashtable();
        Hashtable assign = new Hashtable();

        int count = 0;
        for (int idx=0; idx<buglist.size(); idx++)
        {
            BugStruct bs = (BugStruct)buglist.elementAt(idx);

            // bs.mCurrentStatus becomes a Hashtable key, so a null value throws
            // NullPointerException; a bug with no assignee is counted under an empty name.
            String assignee = (bs.mCurrentAssignedTo == null) ? "" : bs.mCurrentAssignedTo;
            Integer i = (Integer)headings.get(bs.mCurrentStatus);
            if (i == null)
            {
                headings.put(bs.mCurrentStatus, new Integer(1));
            }
            else
            {
                headings.put(bs.mCurrentStatus, new Integer(i.intValue() + 1));
            }
            if (assign.get(assignee) != null)
            {
                Hashtable statusCounts = (Hashtable)assign.get(assignee);
                i = (Integer)statusCounts.get(bs.mCurrentStatus);
                if (i == null)
                {
                    statusCounts.put(bs.mCurrentStatus, new Integer(1));
                }
                else
                {
                    statusCounts.put(bs.mCurrentStatus, new Integer(i.intValue() + 1));
                }
            }
            else
            {
                Hashtable statusCounts = new Hashtable();
                statusCounts.put(bs.mCurrentStatus, new Integer(1));
                assign.put(assignee, statusCounts);
            }
            count++;
        }

        // Example: bugs (Open, ann), (Open, bob) and (Closed, ann) give rows ann with 1, 1 and
        // total 2 and bob with 1, 0 and total 1, then a totals row of 2, 1 and 3.
        bugTable.append("<table class=summary border=0 cellspacing=0>\n");

        bugTable.append("<tr class=summaryheader><th>");
        Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);

        String assignedTo = HttpHandler.subst("<SUB sColumnAssignedTo>",req,strings) ;

        bugTable.append(MainMenu.checkLength(assignedTo,6));
        bugTable.append("</th>");

        // Columns follow headings.keys(); the row and total loops enumerate the same unchanged
        // table again, so their cells line up under these headers.
        Enumeration heading = headings.keys();
        while (heading.hasMoreElements())
        {
            String name = (String)heading.nextElement();
            bugTable.append("<th>"+MainMenu.checkLength(name,6)+"</th>");
        }

        bugTable.append("<th><SUB sTotal></th></tr>\n");
        // count is reused here as the row index that alternates the row classes.
        count = 0;

        Enumeration names = assign.keys();
        while (names.hasMoreElements())
        {
            String name = (String)names.nextElement();

            Hashtable table = (Hashtable)assign.get(name);

            if ((count%2) == 0)
                bugTable.append("<tr class=summaryrow1>");
            else
                bugTable.append("<tr class=summaryrow2>");

            // The label is the assignee's UserProfile tag string for this context, and the empty
            // name used for unassigned bugs goes through the same call.
            bugTable.append("<th align=left>"+MainMenu.checkLength(UserProfile.getTagString(name,ci.mContextId),6)+"</th>");

            int total = 0;
            heading = headings.keys();
            while (heading.hasMoreElements())
            {
                String name2 = (String)heading.nextElement();
                Integer i = (Integer)table.get(name2);
                // A status that this assignee has no bugs in shows 0 and adds nothing to the row
                // total.
                if (i == null)
                {
                    bugTable.append("<td align=center>0</td>");
                }
                else
                {
                    bugTable.append("<td align=center>"+i+"</td>");
                    total = total + i.intValue();
                }
            }
            bugTable.append("<td align=center><b>"+total+"</b></td></tr>\n");
            count++;
        }

        // The totals row continues the alternation, so with two assignee rows it gets summaryrow1.
        if ((count%2) == 0)
            bugTable.append("<tr class=summaryrow1>");
        else
            bugTable.append("<tr class=summaryrow2>");

        bugTable.append("<th><SUB sTotal>:</th>");
        int finalTotal = 0;
        heading = headings.keys();
        while (heading.hasMoreElements())
        {
            String name2 = (String)heading.nextElement();
            Integer i = (Integer)headings.get(name2) ;

            bugTable.append("<td align=center><b>"+i+"</b></td>");
            finalTotal = finalTotal + i.intValue();
        }
        bugTable.append("<td align=center><b>"+finalTotal+"</b></td></tr>\n");

        bugTable.append("</table></center><BR>\n");

        // Stored in mCurrent for this request, unlike the icon counts, which go to mLongTerm.
        req.mCurrent.put("SUMMARYTABLE", bugTable.toString());

    }


    public static void populateIcons(Request req)
    {
        SetDefinition sd = MainMenu.getSetDefinition(req);
        // sd is changed in place, so the original filter is saved here and put back at the end.
        FilterStruct oldFs = sd.mFilterStruct;

        FilterStruct fs = new FilterStruct(ContextManager.getContextId(req));
        fs.mAssignedTo = new Vector();
        fs.mAssignedTo.addElement("CURRENT_USER");
        fs.mPriority = 1;
        fs.mPriorityOp = 3;
        sd.mFilterStruct = fs;

        Vector buglist = ContextManager.getBugManager(req).getBugList(sd, req);

        // Each count is stored as a string, so four matching bugs give "4".
        req.mLongTerm.put("icon1", ""+buglist.size());

        // DASHTABLE stays unset when nothing matches.
        if ((buglist != null) && (buglist.size() != 0))
        {
            req.mCurrent.put("DASHTABLE", generateBugTable(buglist, req));
        }

        // fs is still the filter held by sd, so clearing the assignee list and adding the group
        // changes what the next getBugList uses.
        fs.mAssignedTo.clear();
        fs.mAssignedToGroup = new Vector();
        fs.mAssignedToGroup.addElement("CURRENT_GROUP");

        buglist = ContextManager.getBugManager(req).getBugList(sd, req);
        req.mLongTerm.put("icon2", ""+buglist.size());
        // The third query runs with both assignment lists empty and the priority settings kept.
        fs.mAssignedToGroup.clear();

        buglist = ContextManager.getBugManager(req).getBugList(sd, req);
        req.mLongTerm.put("icon3", ""+buglist.size());

        // Restoring here means that later getBugList calls on this set definition use the user's
        // own filter again.
        sd.mFilterStruct = oldFs;
    }


    //////////////////////////////////////////////////

    public void process(Request req)
    {
        req.mLongTerm.put("MOBILE", "1");
        populateIcons(req);

        // Fetched after populateIcons has restored the filter, so the summary covers the user's
        // current filter.
        SetDefinition sd = MainMenu.getSetDefinition(req);
        Vector buglist = ContextManager.getBugManager(req).getBugList(sd, req);

        populateSummaryTable(buglist, req);

        // filterString is empty unless the set definition, its filter and the filter's name are
        // all present.
        if ((sd != null) && (sd.mFilterStruct != null) &&
                (sd.mFilterStruct.mFilterName != null))
        {
            req.mCurrent.put("filterString", sd.mFilterStruct.getFilterName(null));
        }
        else
        {
            req.mCurrent.put("filterString", "");
        }

        req.mCurrent.put("page", "selroria.mobile.MobileDashboard");
    }

}
