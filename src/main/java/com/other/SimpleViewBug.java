/*
 * Shows a bug in its compact "simple" view. It runs the ViewBug chain, then replaces the header,
 * blanks the navigation and function controls, and builds a title that links to SimpleModifyBug
 * for the same context and bug. A global option removes that link for non-admins in one context.
 */
package com.other;

import java.util.Properties;

public class SimpleViewBug implements Action {
  @Override
  public void process(Request r) {
    r.mCurrent.put("page", "com.other.ViewBug");
    HttpHandler.getInstance().processChain(r);
    // If the chain moved to another page, the header is left alone unless selroriaTasklist is set.
    if (!"com.other.ViewBug".equals(r.mCurrent.get("page"))) {
      ExceptionHandler.handleException(new Exception("SimpleViewBug sent to wrong page?"));
      boolean tasklist = ContextManager.getGlobalProperties(0).get("selroriaTasklist") != null;
      if (!tasklist)
        return;
    }
    clearHeader(r);
  }

  public static void clearHeader(Request r) {
    // The context id goes into the edit link and into the special case at the end.
    int contextId = ContextManager.getContextId(r);

    r.mCurrent.put("HEADER1", " ");
    r.mCurrent.put("HEADERONLOAD1", " ");
    r.mCurrent.put("HEADER2",  "<SUB sHEADERTOP><HEAD><base target=\"_top\">" +
    "<SUB HEADERBASICS>" +
    "</HEAD>" +
    "<BODY xtopmargin=5 xleftmargin=5 onkeypress=\"javascript:parent.sv_escape(event);\" " +
    "onLoad=\"javascript:fbtOnLoad();\">" +
      "<style>" +
      "   BODY { <SUB sSimpleBodyStyle> }" +
      "    TABLE.menutitle { padding: 5 0; }" +
      "   TD.subTabSpacer { background: lightgrey; border-bottom: 2px solid #C0D7E2;  }" +
      "   div.in { padding: 5px }" + 
      "  table { border-spacing: inherit; Xborder-collapse: separate; }" + 
      "    td.in, td.input, td.remainder { padding: 2px }" +
      "</style> " 
    );
    // An edit link is built when editString is missing or non-empty, so an empty editString left
    // by the chain suppresses it. The link opens SimpleModifyBug with the current CONTEXT and
    // bugId substitutions.
    String editString = (String)r.mCurrent.get("editString");
    if (editString == null || editString.length() > 0) {
      String onclick="onclick=\"setDialogTitle('<SUB sEdit>');\"";
      r.mCurrent.put("sViewBug", "</span><b><SUB sBug> <SUB bs.mUniqueProjectId></b>" + 
                      "&nbsp;&nbsp;&nbsp;&nbsp;<a target=_self " + onclick + " HREF=\"<SUB URLADD>&page=com.other.SimpleModifyBug&CONTEXT=" + contextId + "&bugId=<SUB bugId>\">" +
                      "[<SUB sEditBug>]</a> </b><span>");
    }
    r.mCurrent.put("SIMPLEVIEWHEADER_EXTRALEFT", "<SUB sSimpleViewHeaderExtraLeft>");
    r.mCurrent.put("SIMPLEVIEWHEADER_EXTRARIGHT", "<SUB sSimpleViewHeaderExtraRight>");
    // These are blanked to a single space rather than removed, so the keys stay present but render
    // as nothing.
    r.mCurrent.put("editString", " ");
    r.mCurrent.put("prev10String", " ");
    r.mCurrent.put("previousString", " ");
    r.mCurrent.put("nextString", " ");
    r.mCurrent.put("next10String", " ");
    r.mCurrent.put("viewBugFunctionsDropdown", " ");
    r.mCurrent.put("OPTIONS_STYLE", "width=100%");

    Properties globalProps = ContextManager.getGlobalProperties(0);
    // This runs after the link is built, so for context 4 with ESANOIRLAB set, a session with no
    // ADMIN entry sees only the plain title.
    if (globalProps.get("ESANOIRLAB") != null && contextId == 4 && r.mLongTerm.get("ADMIN") == null) {
      // HACK - no edit link for non-admins
      r.mCurrent.put("sViewBug", "</span><b><SUB sBug> <SUB bs.mUniqueProjectId>"); 
    }
  }
}
