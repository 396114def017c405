/*
 * Shows the environment configuration through AdminOne during install, then keeps this page and
 * bolds step 5.
 */
package com.other;

public class InstallEnv implements Action {


  public void process(Request r) {
    r.mCurrent.put("page", "com.other.AdminOne");
    r.mCurrent.put("category", "env");
    r.mCurrent.put("configsequence", "1");
    HttpHandler.getInstance().processChain(r);
    r.mCurrent.put("page","com.other.InstallEnv");
    r.mCurrent.put("STEP5", "<b>");
    r.mCurrent.put("STEP5END","</b>");
  }
}
