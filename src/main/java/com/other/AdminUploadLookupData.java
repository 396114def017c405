package com.other;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Uploads lookup data.
 */
public class AdminUploadLookupData implements Action {
  /**
   * Editing action.
   */
  public void process(Request req) {
    // Check admin permissions.
    if (req.mLongTerm.get("ADMIN")==null) {
      req.mCurrent.put("page","com.other.error");
      req.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
      return;
    }
    
    if (req.mCurrent.get("upload")!=null) {
      Object obj = req.mCurrent.get("upload");
      if (obj!=null) {
        // Return to the page indicating the success.
        try {
          storeLookupData(obj, ContextManager.getContextId(req));
          req.mCurrent.put("errorMessage","<SUB sLookupUploadSuccessful>");

        }
        catch(Exception ex) {
          ExceptionHandler.handleException(ex);
          req.mCurrent.put("errorMessage","<SUB sChartingError>");
        }

      }
      else {
        req.mCurrent.put("page","com.other.error");
        req.mCurrent.put("errorMessage","<SUB sLookupDataEmpty>");
      }
    }
  }

  /**
   * Replaces data.csv in the context's bug directory with the uploaded contents. Any earlier file
   * is deleted first.
   */
  public void storeLookupData(Object contents, int contextId) throws Exception {
    String filename = "data.csv";
    String dir = ContextManager.getBugManager(contextId).getBugDirectory();
    File f = new File(dir,filename);
    if (f.exists()) {
      f.delete();
    }

    DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
    // A small upload comes as text, a large one as an MBAOSMarker into the request's buffer.
    AttachmentFileHelper.writeContentsToOutputStream(contents, dos);
    // If write throws, close is never reached and the stream stays open.
    dos.close();
  }
}
