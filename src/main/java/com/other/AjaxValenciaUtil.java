/*
 * Acts as a server-side fetch action: when the request carries "serverAjaxCall", it downloads the
 * HTTPS URL given in the "call" attribute and stores the body, with line breaks removed, under
 * "AJAX_UTIL_RESPONSE". process finds the caller's context id through the BugManager and delegates
 * to the instance cached for that id in a static table. The URL is fetched only when its scheme is
 * https and every address its host resolves to passes isPublicHost.
 */
package com.other;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

public class AjaxValenciaUtil
    implements Action {

    /**
     * Maps an Integer context id to the instance created for it; the shown code only adds entries
     * and never removes them.
     */
    private static Hashtable mInstanceTable = new Hashtable();

    /**
     * Stays -1 when the no-argument constructor is used.
     */
    private int mContextId = -1;

    public AjaxValenciaUtil() {
    }

    public AjaxValenciaUtil(int contextId) {
        mContextId = contextId;
    }

    /**
     * Lazily creates one instance per context id, so getInstance(3) called twice returns the same
     * object.
     */
    public static AjaxValenciaUtil getInstance(int contextId) {
        Integer ContextId = new Integer(contextId);
        AjaxValenciaUtil ret = (AjaxValenciaUtil) mInstanceTable.get(ContextId);
        if (ret == null) {
            ret = new AjaxValenciaUtil(contextId);
            mInstanceTable.put(ContextId, ret);
        }
        return ret;
    }

    /**
     * A host is rejected if any one of its resolved addresses is wildcard, loopback, private,
     * link-local or multicast. The IPv6 mask test matches a first byte of 0xfc or 0xfd, the
     * fc00::/7 unique-local range. An unresolvable host throws UnknownHostException, which the
     * caller's catch handles.
     */
    private static boolean isPublicHost(String host) throws UnknownHostException {
        for (InetAddress a : InetAddress.getAllByName(host)) {
            if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isSiteLocalAddress()
                || a.isLinkLocalAddress() || a.isMulticastAddress()
                || (a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc)) {
                return false;
            }
        }
        return true;
    }

    public void process(Request req) {
        BugManager bm = ContextManager.getBugManager(req);

        getInstance(bm.mContextId).processInstance(req);
    }

    public void processInstance(Request req) {
        String response = new String();
        ContextManager.getBugManager(req);
        // Without the flag nothing is fetched, but the empty response is still stored below.
        if (req.mCurrent.get("serverAjaxCall") != null) {

            String call = req.getAttribute("call");

            // fetch the requested URL on the server side and pass its body back to the client
            try {
                URL url = new URL(call);
                // The scheme check short-circuits, so non-https URLs are rejected before any DNS
                // lookup.
                if (!"https".equalsIgnoreCase(url.getProtocol()) || !isPublicHost(url.getHost())) {
                    throw new IllegalArgumentException("Host not allowed: " + call);
                }
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Redirects are not followed, so a 3xx reply cannot lead to a host that never went
                // through isPublicHost.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent", "Pwnage-Checker-For-Fit");
                conn.connect();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line;

                // readLine drops line terminators, so a body "a\nb" is stored as "ab".
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                br.close();
            } catch (Exception ex) {
                // If reading fails partway, the lines read so far remain in response and are still
                // stored.
                ExceptionHandler.handleException(ex);
            }
        }
        req.mCurrent.put("AJAX_UTIL_RESPONSE", response);
    }
}
