package selroria.mobile;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

/**
 * Mobile version of the bug edit form: runs the regular form and renders the mobile page, which
 * posts to MobileSubmitBug.
 */
public class MobileModifyBug implements Action {

    public void process(Request req) {
        req.mLongTerm.put("MOBILE", "1");
        req.mCurrent.put("page", "com.other.ModifyBug");
        HttpHandler.getInstance().processChain(req);

        // If the regular form moved on to another page, that page is kept. Only its own page is
        // swapped.
        if ("com.other.ModifyBug".equals(req.mCurrent.get("page"))) {
            req.mCurrent.put("page", "selroria.mobile.MobileModifyBug");
        }
    }
}
