package selroria.custom.esab;

import com.other.Action;
import com.other.AdminContext;
import com.other.ContextManager;
import com.other.MainMenu;
import com.other.Request;
import com.other.SetDefinition;

import java.util.Vector;

/**
 * Setup page for cloning issues from one track to another.
 */
public class CrossTrackCloneSetup implements Action {

    /**
     * Prepare the cross track clone page.
     */
    public void process(Request req) {
        // security check - expect this to be done in the clone action too.
        if (req.mLongTerm.get("ADMIN") == null) {
            // Non-admins are stopped here before any track or issue data is loaded.
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "<B><SUB sErrorNoPermission></B>");
            return;
        }
        // Display valid tracks
        ContextManager cm = ContextManager.getInstance();
        // Fills the track lists from which the destination is chosen.
        AdminContext.setupContextLists(req, cm);

        // show the number of issues matching the current filter
        SetDefinition sd = MainMenu.getSetDefinition(req);
        // Uses the same filter that the clone action will apply, so the count shown matches what
        // would be cloned.
        Vector buglist = ContextManager.getBugManager(req).getBugList(sd, req);
        req.mCurrent.put("issuesMatchingFilter", buglist.size());

        // Uses the same prefix and directory as the clone action, so the listed logs match the
        // ones it writes.
        CrossTrackClone.showPastLogFiles(req, CrossTrackClone.logPrefix, CrossTrackClone.logDir);
    }
}
