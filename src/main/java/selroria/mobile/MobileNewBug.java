/*
 * Sets the mobile flag, runs the regular new-bug action through the handler chain, then points
 * page back at this class.
 */
package selroria.mobile;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

public class MobileNewBug implements Action {

    public void process(Request req) {

        req.mLongTerm.put("MOBILE", "1");
        req.mCurrent.put("page", "com.other.NewBug");
        HttpHandler.getInstance().processChain(req);

        req.mCurrent.put("page", "selroria.mobile.MobileNewBug");
    }
}
