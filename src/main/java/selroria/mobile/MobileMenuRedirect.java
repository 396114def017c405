package selroria.mobile;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

/**
* Runs the regular menu redirect and maps the resulting page to its mobile
* counterpart where one exists.
*/

public class MobileMenuRedirect implements Action {

    /**
     * Throws NullPointerException if the redirect leaves no page attribute.
     */
    public void process(Request req) {
        req.mCurrent.put("page", "com.other.MenuRedirect");
        HttpHandler.getInstance().processChain(req);

        String page = req.getAttribute("page");
        // Other pages are forwarded unchanged.
        if (page.equals("com.other.MainMenu") || page.equals("com.other.FilterBugs")) {
            page = "selroria.mobile.MobileMainMenu";
        }
        else if (page.equals("com.other.ViewBug"))
        {
            page = "selroria.mobile.MobileViewBug";
        }

        req.mCurrent.put("page", page);
        HttpHandler.getInstance().processChain(req);
    }

}
