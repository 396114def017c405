/*
 * process sets the MOBILE flag and the dashboard icons, and runs the regular main menu chain only
 * when BUGTABLE is not already set. It then replaces BUGTABLE with MainMenu's table built with
 * links to MobileViewBug and points page back at this class.
 */
package selroria.mobile;

import com.other.Action;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.Project;
import com.other.Request;
import com.other.SetDefinition;

import java.util.Vector;

/**
* Mobile version of the main menu: runs the regular main menu and builds the
* bug table for the current filter with links to the mobile bug view.
*/
public class MobileMainMenu implements Action
{
    /**
     * Builds a plain table of unique project id, priority and escaped subject, one row per bug in
     * list order.
     */
    private String generateBugTable(Vector buglist, Request req)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<table>");

        for (int c=0; c < buglist.size(); c++)
        {
            BugStruct bs = (BugStruct)buglist.elementAt(c);
            sb.append("<tr><td>" + Project.getUniqueProjectId(bs) + "</td>");
            sb.append("<td>" + bs.mPriority + "</td>");
            sb.append("<td>" + escapeHtml(bs.mSubject) + "</td>");
            sb.append("</tr>");
        }

        sb.append("</table>");

        return sb.toString();
    }

    /**
     * Swaps &, <, >, double quote and single quote for entities, so a&b becomes a&amp;b; a null
     * input comes back as null.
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


    public void process(Request req)
    {
        req.mLongTerm.put("MOBILE", "1");
        MobileDashboard.populateIcons(req);

        // When an earlier step has already produced BUGTABLE, the regular main menu is not run a
        // second time.
        if (req.mCurrent.get("BUGTABLE") == null)
        {
            req.mCurrent.put("page", "com.other.MainMenu");
            HttpHandler.getInstance().processChain(req);
        }

        SetDefinition sd = MainMenu.getSetDefinition(req);
        Vector buglist = ContextManager.getBugManager(req).getBugList(sd, req);

        // An empty or null list leaves any existing BUGTABLE in place.
        if ((buglist != null) && (buglist.size() != 0))
        {
            req.mCurrent.put("BUGTABLE",
                MainMenu.generateBugTable(
                    0,
                    buglist,
                    "selroria.mobile.MobileMainMenu",
                    req,
                    "selroria.mobile.MobileViewBug",
                    true));
        }

        if ((sd != null) && (sd.mFilterStruct != null) &&
                (sd.mFilterStruct.mFilterName != null))
        {
            req.mCurrent.put("filterString", sd.mFilterStruct.getFilterName(null));
        }
        else
        {
            req.mCurrent.put("filterString", "");
        }

        // The delegated chain may have changed page, so it is set back to this class.
        req.mCurrent.put("page", "selroria.mobile.MobileMainMenu");
    }


}
