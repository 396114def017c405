/*
 * Runs the regular login through the handler chain; if it leaves VALIDSESSION in mLongTerm the
 * dashboard chain runs next, and otherwise the page falls back to the mobile Default page.
 */
package selroria.mobile;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;
import com.other.SecurityOverride;

public class MobileLogin implements Action, SecurityOverride
{
    public void process(Request req)
    {
        req.mCurrent.put("page","com.other.Login") ;
        HttpHandler.getInstance().processChain(req);
        if (req.mLongTerm.get("VALIDSESSION") != null)
        {
            req.mCurrent.put("page", "selroria.mobile.MobileDashboard");
            HttpHandler.getInstance().processChain(req);
        }
        else
        {
            req.mCurrent.put("page", "selroria.mobile.Default");
        }
    }
}
