/*
 * Lets an admin stop the server: a request carrying `shutdown` switches to the shutdown page, logs
 * the requesting login and sets `ClientThread`'s exit flag.
 */
package com.other;

public class AdminShutdown implements Action  {

	public void process(Request req) {

      if (req.mLongTerm.get("ADMIN") == null) {
        req.mCurrent.put("page", "com.other.error");
        req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
        return;
      }

      AdminMenu.getAdminSelectMenu(req);

      if (req.mCurrent.get("shutdown") != null) {
        req.mCurrent.put("page", "com.other.Shutdown");
        ExceptionHandler.addMessage ("FIT shutdown by "+req.getAttribute("login"));
        ClientThread.setExitFlag(true);
      }
    }

}
