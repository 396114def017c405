/*
 * Runs a long request in the background and chooses the handler by the thread's id.
 * executeOperation takes the request from the parameter table and passes it to the matching
 * processFull method, with MainMenu handling any other id. It then hands the request to
 * setResponse.
 */
package com.other;

import selroria.mod.campaign.CampaignStripePayment;

import java.util.Hashtable;

public class MainMenuLongRunningThread extends LongRunningThread {

  // IDs
  public static final String PROCESS = "PROCESS";
  public static final String DASHBOARD_PROCESS = "DASHBOARD_PROCESS";
  public static final String VIEW_ALL_BUGS = "VIEW_ALL_BUGS";
  public static final String BACKGROUND_FILE_UPLOAD = "BACKGROUND_FILE_UPLOAD";
  public static final String STRIPE_PAYMENT = "STRIPE_PAYMENT";
  // parameters
  public static final String REQUEST = "REQUEST";

  private Hashtable mParameters = null;

  public MainMenuLongRunningThread(String id, Hashtable params) {
    super(id);

    mParameters = params;
  }

  private Object getParameter(String param) {
    return mParameters.get(param);
  }

  protected void executeOperation() throws Exception {
    Request req = (Request) mParameters.get(REQUEST);
    if ( DASHBOARD_PROCESS.equals( mId ) ) {
      Dashboard.processFull( req );
    } else if ( BACKGROUND_FILE_UPLOAD.equals(mId) ) {
      // File upload rebuilds the request from the ClientStruct the old request carries. The new
      // request is stored back in the parameters and is the one passed to setResponse.
      req = HttpHandler.populateRequest( (ClientStruct) req.mCurrent.get("ClientStruct") );
      mParameters.put( REQUEST, req );
      BackgroundFileUpload.processFull( req );
    } else if ( VIEW_ALL_BUGS.equals(mId) ) {
      ViewAllBugs.processFull( req );
    } else if ( "EXPORT_ATTACHMENTS".equals(mId) ) {
      ExportAttachments.processFull( req );
    } else if ( STRIPE_PAYMENT.equals(mId) ) {
      CampaignStripePayment.processFull( req );
    } else {
      MainMenu.processFull( req );
    }

    setResponse(req);
  }

}
