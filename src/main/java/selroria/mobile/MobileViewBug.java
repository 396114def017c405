package selroria.mobile;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

/**
 * Mobile version of the bug view: runs the regular view and renders the mobile page.
 */
public class MobileViewBug implements Action {

    public void process(Request req) {
        // The flag and the page key are both set before processChain, so they are already in place
        // when the regular view runs.
        req.mLongTerm.put("MOBILE", "1");
        req.mCurrent.put("page", "com.other.ViewBug");
        HttpHandler.getInstance().processChain(req);

        // The desktop view may send the user elsewhere (an error page); only its own page is swapped.
        if ("com.other.ViewBug".equals(req.mCurrent.get("page"))) {
            req.mCurrent.put("page", "selroria.mobile.MobileViewBug");
        }
    }
}
