/*
 * Uploads CSV text into a field hierarchy over REST by rewriting the request's current parameters
 * and re-running it through the HTTP handler chain with the FieldHierarchyTable page. When the
 * global property allowNormalUploadHierarchy is present, the long-term ADMIN entry is raised for
 * the call and restored afterward. Failures come back as REST errors, success as an OK JSON
 * status.
 */
package com.other;

import java.util.Properties;

public class RestApiUploadHierarchy implements Action {

    public void process(Request req) {

        if (!AdminRestApi.isRestApiEnabled(req)){
            RestHandler.sendError( req, "API Disabled");
            return;
        }

        Properties props = ContextManager.getGlobalProperties(req);
        boolean grantedAdmin = false;
        String prevAdmin = null;
        // Only presence matters, so any value, even "false", grants admin.
        if (props.get("allowNormalUploadHierarchy")!=null){
            prevAdmin = (String) req.mLongTerm.get("ADMIN");
            req.mLongTerm.put("ADMIN","1");
            grantedAdmin = true;
        }

        ContextManager.getBugManager(req);

        try {
            // parent and child must be numeric field ids
            String parentStr = (String) req.mCurrent.get("parent");
            // The result is discarded; a non-numeric or missing value such as "abc" throws and is
            // reported by the catch below.
            Integer.parseInt(parentStr);

            String childStr = (String) req.mCurrent.get("child");
            Integer.parseInt(childStr);
            String csvText =  (String) req.mCurrent.get("csvText");
            req.mCurrent.put("upload", csvText);
            req.mCurrent.put("import", "1");

            req.mCurrent.put("page",  FieldHierarchyTable.class.getName());




            HttpHandler.getInstance().processChain(req);



        }
        catch (Exception ex){
            RestHandler.sendError(req, ex.getMessage());
            return;

        }
        finally {
            // Runs even after an exception, so the granted ADMIN never outlives this request; an
            // entry absent before is removed, not left as "1".
            if (grantedAdmin) {
                if (prevAdmin == null) {
                    req.mLongTerm.remove("ADMIN");
                } else {
                    req.mLongTerm.put("ADMIN", prevAdmin);
                }
            }
        }

        String errorMessage = req.getAttribute("errorMessage");

        // A non-empty errorMessage left by the chain means the upload failed.
        if (errorMessage.length() > 0) {
            errorMessage = HttpHandler.subst(errorMessage, req, null);
            RestHandler.sendError(req, errorMessage);
            return;

        }

        RestHandler.sendResponse(req,"{\"status\":\"OK\"}");


    }
}
