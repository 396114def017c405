package com.other;

/**
 *
 * <Action> When you cancel a screen, return to the page you came from.
 */
public class Cancel
    implements Action {
  /**
   * Act on the form input
   */
  public void process(Request req) {
    UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
    String bugId = "";
    String lastPage = "";
    // With no user profile both strings stay empty, so the request falls through to the main page.
    if (up!=null) {
      lastPage = (String) up.mLastRequest.mCurrent.get("page");
      bugId = (String) up.mLastRequest.mCurrent.get("bugId");
    }

    // Cancelling a new issue has no issue to go back to, so the user returns to the main menu, or
    // to the passit welcome page in a passit build.
    if ("com.other.NewBug".equals(lastPage)) {
      // return to Main Menu or, if passit, to the passit welcome page
      req.mCurrent.put("page", "com.other.MainMenu");
      if (ServerConstants.PASSIT) {
        req.mCurrent.put("page", "selroria.mod.passit.Welcome");
      }

      // Every branch sets the page and then re-runs the handler chain, so the chosen page is
      // rendered in this same request.
      HttpHandler.getInstance().processChain(req);
      return;
    }
    else if ("com.other.ModifyBug".equals(lastPage) && bugId!=null && bugId.length()>0) {
      // The page depends on whether the "cancelType" attribute starts with "simple". The attribute
      // must be present, or indexOf throws.
      if (req.getAttribute("cancelType").indexOf("simple")==0)
          req.mCurrent.put("page", "com.other.SimpleViewBug"); // return to view bug
      else
          req.mCurrent.put("page", "com.other.ViewBug"); // return to view bug
      req.mCurrent.put("bugId", bugId); // return to view bug
      HttpHandler.getInstance().processChain(req);
      return;
    }
    req.mCurrent.put("page", ServerConstants.MAINPAGE);
    HttpHandler.getInstance().processChain(req);
  }
}
