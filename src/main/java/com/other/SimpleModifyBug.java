/*
 * Shows the bug modify page in its compact "simple" form. It runs the normal ModifyBug chain and
 * then replaces the header values with a minimal head and body. clearHeader is public static, so
 * other code can apply the same header directly.
 */
package com.other;

public class SimpleModifyBug implements Action {
  @Override
  public void process(Request r) {
    r.mCurrent.put("page", "com.other.ModifyBug");
    HttpHandler.getInstance().processChain(r);
    // If the chain moved to another page, the header is left alone unless selroriaTasklist is set.
    if (!"com.other.ModifyBug".equals(r.mCurrent.get("page"))) {
      // The misrouting is reported but not thrown, so the page the chain chose is still rendered.
      ExceptionHandler.handleException(new Exception("SimpleModifyBug sent to wrong page?"));
      boolean tasklist = ContextManager.getGlobalProperties(0).get("selroriaTasklist") != null;
      if (!tasklist)
        return;
    }
    clearHeader(r);
  }

  /**
   * Overwrites values set by the chain. HEADER1 and HEADERONLOAD1 become a single space, and
   * HEADER2 becomes a bare head and body with inline styles. SIMPLETYPE adds a hidden simpleType=1
   * field to the form, and cancelType marks cancel as the simple variant.
   */
  public static void clearHeader(Request r) {
    ContextManager.getContextId(r);

    r.mCurrent.put("SIMPLETYPE", "<input type=hidden name=simpleType value=1>" );
    r.mCurrent.put("cancelType", "simple");

    r.mCurrent.put("HEADER1", " ");
    r.mCurrent.put("HEADERONLOAD1", " ");
    r.mCurrent.put("HEADER2",  "<SUB sHEADERTOP><HEAD><base target=\"_top\">" +
    "<SUB HEADERBASICS>" +
    "</HEAD>" +
    "<BODY topmargin=5 leftmargin=5 onkeypress=\"javascript:parent.sv_escape(event);\" " +
    "onLoad=\"javascript:fbtOnLoad();\">" +
      "<style>" +
      "   BODY { <SUB sSimpleBodyStyle> }" +
      "    TABLE.menutitle { padding: 5 0; }" +
      "   TD.subTabSpacer { background: lightgrey; border-bottom: 2px solid #C0D7E2;  }" +
      "   div.in { padding: 5px }"+
      "  table { border-spacing: inherit; xborder-collapse: separate; }"+
      "   td.in, td.input, td.remainder { padding: 2px }" +
      "</style> "
    );
    r.mCurrent.put("OPTIONS_STYLE", "width=100%");
    r.mCurrent.put("sEditBug", "&nbsp;&nbsp;</span><b><SUB sBug> <SUB bs.mUniqueProjectId></b><span>"); // HACK
  }
}
