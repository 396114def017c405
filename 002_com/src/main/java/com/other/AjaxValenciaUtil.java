package com.other;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

public class AjaxValenciaUtil
    implements Action {

    private static Hashtable mInstanceTable = new Hashtable();

    private int mContextId = -1;

    public AjaxValenciaUtil() {
    }

    public AjaxValenciaUtil(int contextId) {
        mContextId = contextId;
    }

    public static AjaxValenciaUtil getInstance(int contextId) {
        Integer ContextId = new Integer(contextId);
        AjaxValenciaUtil ret = (AjaxValenciaUtil) mInstanceTable.get(ContextId);
        if (ret == null) {
            ret = new AjaxValenciaUtil(contextId);
            mInstanceTable.put(ContextId, ret);
        }
        return ret;
    }

    public void process(Request req) {
        BugManager bm = ContextManager.getBugManager(req);

        getInstance(bm.mContextId).processInstance(req);
    }

    public void processInstance(Request req) {
        String response = new String();
        ContextManager.getBugManager(req);
        if (req.mCurrent.get("serverAjaxCall") != null) {

            String call = req.getAttribute("call");

            // fetch the requested URL on the server side and pass its body back to the client
            try {
                URL url = new URL(call);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", "Pwnage-Checker-For-Fit");
                conn.connect();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line;

                while ((line = br.readLine()) != null) {
                    response += line;
                }
                br.close();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
        req.mCurrent.put("AJAX_UTIL_RESPONSE", response);
    }
}
