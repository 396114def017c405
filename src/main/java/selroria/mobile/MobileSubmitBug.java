/*
 * Runs the regular submit through the handler chain and maps where it ended: still on the submit
 * page becomes the mobile submit page, ViewBug becomes MobileViewBug, and any other page triggers
 * another chain run on MobileMainMenu.
 */
package selroria.mobile;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

public class MobileSubmitBug implements Action {

    public void process(Request req) {
        req.mLongTerm.put("MOBILE", "1");
        req.mCurrent.put("page", "com.other.SubmitBug");
        HttpHandler.getInstance().processChain(req);

        // Read from mCurrent because the delegated chain leaves its chosen page there.
        String page = (String)req.mCurrent.get("page");
        if (page.equals("com.other.SubmitBug")) {
            req.mCurrent.put("page", "selroria.mobile.MobileSubmitBug");
        }
        else if (page.equals("com.other.ViewBug")) {
            req.mCurrent.put("page", "selroria.mobile.MobileViewBug");
        }
        else {
            req.mCurrent.put("page", "selroria.mobile.MobileMainMenu");
            HttpHandler.getInstance().processChain(req);
        }
    }
}
