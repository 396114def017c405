/*
 * Runs the NewBug chain in simple layout and then swaps the header, the cancel options and the
 * title values for compact ones. SimpleLayout is set before the chain runs, and every other value
 * is written after it returns.
 */
package com.other;

public class SimpleNewBugUnformatted implements Action {
  public void process(Request r) {
    // Put in place before processChain so the flag is already present while the chain runs.
    r.mCurrent.put("SimpleLayout", "1");
    r.mCurrent.put("page", "com.other.NewBug");
    HttpHandler.getInstance().processChain(r);
    ContextManager.getContextId(r);
    // Written after the chain returns so these values replace anything the chain stored under the
    // same keys. The two cancel options become a single space.
    r.mCurrent.put("SIMPLETYPE", "<input type=hidden name=simpleType value=1>" );
    r.mCurrent.put("sOptionDetailsTopCancel", " ");
    r.mCurrent.put("sOptionDetailsBottomCancel", " ");

    r.mCurrent.put("HEADER1", " ");
    r.mCurrent.put("HEADERONLOAD1", " ");
    r.mCurrent.put("HEADER2",  "<SUB sHEADERTOP><HEAD><base target=\"_top\">" +
   "<SUB HEADERBASICS>" +
    "</HEAD>" +
    "<BODY topmargin=5 leftmargin=5 onkeypress=\"javascript:parent.sv_escape(event);\" " +
    "onLoad=\"javascript:fbtOnLoad();\">" +
    "<style> " +
    "BODY { background-color: lightgrey; margin-left: 10px;} " +
    "</style> " +
    "<style> " +
    ".menutitle { padding: 0px; } " +
    "</style> " +
    "<style> " +
    "TD.subTabSpacer { background: lightgrey; border-bottom: 2px solid #C0D7E2;  } " +
    "</style> "
    );
    r.mCurrent.put("sOptionModifyBugClone", "&nbsp;&nbsp;<b><SUB sBug> <SUB bs.mUniqueProjectId><b>"); // HACK
    r.mCurrent.put("OPTIONS_STYLE", "width=100%"); 
  }
}
