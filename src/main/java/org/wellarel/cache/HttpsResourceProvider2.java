/*
 * Fetches an https URL into a byte array over the com.sun.net.ssl connection classes. Leading /..
 * segments are removed from the path, and Basic authorization and stored cookies are added to the
 * request. After connecting, the response cookies are stored and a charset from the headers is
 * recorded in the inherited encoding field before the body is copied out. Unlike
 * HttpResourceProvider, it makes no servlet-context lookup and does not unzip gzip bodies.
 */
package org.wellarel.cache;

import com.sun.net.ssl.HostnameVerifier;
import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.X509TrustManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;

import org.wellarel.html.util.Base64Encoder;

public class HttpsResourceProvider2 extends ResourceProvider {

    public byte[] getResourceAsBytes(String uri, boolean debug) throws IOException {

        long startTime = System.currentTimeMillis();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];

        // The uri must be an absolute URL; anything else makes new URL throw
        // MalformedURLException, which is an IOException.
        URL url = new URL(uri);

        /**
         * Strip leading "/.." segments from the path before requesting it.
         */
        String path = url.getPath();
        boolean fixed = false;
        // Leading /.. segments are removed one by one, so /../docs/a.pdf becomes /docs/a.pdf, and
        // the URL is then rebuilt from its host and port.
        while (path.startsWith("/..")) {
            fixed = true;
            path = path.substring(3);
        }

        if (fixed) {
            // save and parse again
            String newUrl = "https://" + url.getHost() + ":" + url.getPort() + path;
            url = new URL(newUrl);
        }

        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        // No protocol check is made here: the header is added whenever basicAuthentication is set,
        // as the Base64 of its bytes in the platform default charset.
        if (basicAuthentication != null) {
            String s = new String(Base64Encoder.encode(basicAuthentication.getBytes()));
            con.addRequestProperty("Authorization", "Basic " + s);
            con.setAllowUserInteraction(false);
        }

        con.setDoOutput(true);

        // Request cookies must be attached before connect, and response cookies are stored only
        // after the connect succeeds.
        cm.setCookies(con);

        try {
            con.connect();
        } catch (Throwable t) {
            if (debug) {
                logLoadTime(uri, startTime, getClass().getName());

                if (servletContext == null) {
                    System.out.println("failed to load " + uri + ". if it is webapp path, useServletContext() API call may help");
                }

                System.out.println(t.getMessage() + ": " + url);
            }

            // A connect failure returns an empty array when enabled404 is false and throws
            // IOException when it is true, the same policy as HttpResourceProvider.
            if (!enabled404) {
                return new byte[0];
            } else {
                throw new IOException("Document loading error: " + t.getMessage());
            }
        }

        cm.storeCookies(con);

        if (con != null) {
            // Only when Content-Encoding is missing is the charset parsed from Content-Type:
            // text/html; charset=ISO-8859-1 gives ISO-8859-1.
            String encoding = con.getContentEncoding();
            if (encoding == null) {
                encoding = con.getContentType();
                if (encoding != null) {
                    int ofs = encoding.indexOf("charset=");
                    if (ofs > 0) {
                        encoding = encoding.substring(ofs + 8);
                    } else {
                        encoding = null;
                    }
                }
            }
            if (encoding != null) {
                this.encoding = encoding;
            }
        }

        InputStream is = con.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);
        int len;

        // Copies the body in 2048-byte chunks until read returns -1. The bytes are returned as
        // received, without gzip decoding.
        do {
            len = is.read(buf, 0, buf.length);
            if (len > 0) {
                baos.write(buf, 0, len);
            }
        } while (len > -1);

        baos.close();
        bis.close();
        is.close();

        if (debug) {
            logLoadTime(uri, startTime, getClass().getName());
        }

        return baos.toByteArray();
    }

    public static class TrustAllManager implements X509TrustManager {

        public boolean isClientTrusted(X509Certificate[] arg0) {
            return true;
        }

        public boolean isServerTrusted(X509Certificate[] arg0) {
            return true;
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    public static class AcceptAllHostnameVerifier implements HostnameVerifier {

        public boolean verify(String uri, String s) {
            return true;
        }
    }


}
