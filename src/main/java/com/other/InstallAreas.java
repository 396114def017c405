/*
 * Shows the area configuration through AdminOne during install, then keeps this page and bolds
 * step 4.
 */
package com.other;

public class InstallAreas implements Action {


  public void process(Request r) {
    r.mCurrent.put("page", "com.other.AdminOne");
    r.mCurrent.put("category", "area");
    r.mCurrent.put("configsequence", "1");
    HttpHandler.getInstance().processChain(r);
    r.mCurrent.put("page","com.other.InstallAreas");
    r.mCurrent.put("STEP4", "<b>");
    r.mCurrent.put("STEP4END","</b>");
  }
}
