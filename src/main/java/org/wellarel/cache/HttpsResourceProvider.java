/*
 * Downloads an https resource into a byte array and records its gzip state and charset in
 * inherited fields. getResourceAsBytes strips leading /.. segments and rebuilds the URL, then adds
 * basic authentication and timeouts when they are configured. It passes cookies through cm around
 * the connect, then reads the body and unzips it when the server reports gzip. A connect failure
 * either throws an IOException or returns an empty array, depending on enabled404, while a non-200
 * status returns null, so callers face three outcomes.
 */
package org.wellarel.cache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.wellarel.pd4ml.pdf.PD4Device;

/**
 * Loads resources via HTTPS(SSL) request
 */
public class HttpsResourceProvider extends ResourceProvider
{
    public static class TrustAllCertificates implements X509TrustManager
    {
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
        {
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
        {
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }

    public static class AcceptAllHostnameVerifier implements HostnameVerifier
    {
        public boolean verify(String hostname, SSLSession session)
        {
            return true;
        }
    }

    public byte[] getResourceAsBytes(String src, boolean logTiming) throws java.io.IOException
    {
        long started = System.currentTimeMillis();
        ByteArrayOutputStream bufout = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];

        URL url = new URL(src);
        String file = url.getPath();
        boolean fixedLink = false;
        // Strips every leading /.. segment: /../../img/a.png becomes /../img/a.png and then
        // /img/a.png.
        while (file.startsWith("/.."))
        {
            file = file.substring(3);
            fixedLink = true;
        }

        if (fixedLink)
        {
            StringBuffer srcb = new StringBuffer();
            // The new URL is built only from the host, the port and the cleaned path.
            srcb.append("https://").append(url.getHost()).append(":").
                    append(url.getPort()).append(file);
            url = new URL(srcb.toString());
        }

        URLConnection urlConnection = url.openConnection();
        HttpsURLConnection connection = null;
        int timeout = -1;
        // Only an HttpsURLConnection is accepted, and any other connection type ends in an
        // IOException.
        if (urlConnection instanceof HttpsURLConnection)
        {
            connection = (HttpsURLConnection) urlConnection;
            if (basicAuthentication != null)
            {
                // basicAuthentication is Base64-encoded as given and sent in a Basic Authorization
                // header, so it must already be in user:password form.
                java.lang.CharSequence auth0 = new String(org.wellarel.html.util.Base64Encoder.encode(basicAuthentication.getBytes()));
                connection.addRequestProperty("Authorization",
                        new StringBuffer().append("Basic ").append(auth0).toString());
                connection.setAllowUserInteraction(false);
            }
        } else
        {
            throw new IOException("older ssl version");
        }

        connection.setDoOutput(true);
        // Timeouts are set only when isVersionOlder15 is false and connectionTimeout is positive;
        // the same value serves for both connect and read.
        if (!PD4Device.isVersionOlder15() && connectionTimeout > 0)
        {
            timeout = connectionTimeout;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
        }

        // storeCookies runs only after a successful connect, because a failed connect returns or
        // throws first.
        cm.setCookies(connection);
        try
        {
            connection.connect();
        } catch (Throwable t)
        {
            // With logging on, the output gives the timing, a hint when servletContext is null,
            // and the error with the URL, plus the connect timeout when the version check allows
            // it.
            if (logTiming)
            {
                reportLoadTime(src, started, getClass().getName());
                if (servletContext == null)
                    System.out.println(new StringBuffer().append("failed to load ").append(src).
                            append(". if it is webapp path, use").
                            append("ServletContext() API call may help").toString());
                System.out.println(new StringBuffer().append(t.getMessage()).
                        append(": ").append(url).
                        toString()
                        + (PD4Device.isVersionOlder15() ? "" :
                        new StringBuffer().append(" (socket timeout ").append(connection.getConnectTimeout()).
                                append("ms)").
                                toString()));
            }
            if (enabled404)
                throw new IOException(new StringBuffer().append("Document loading error: ").
                        append(t.getMessage()).toString());
            else
                return new byte[0];
        }
        cm.storeCookies(connection);

        try
        {
            // A non-200 status, or a RuntimeException while reading the status, returns null
            // instead of a body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
        } catch (RuntimeException re)
        {
            return null;
        }

        String tmp;
        if (connection != null)
        {
            tmp = connection.getContentEncoding();
            gzipped = false;
            // On a gzip encoding, tmp is cleared so that the charset is read from the content type
            // instead.
            if ("gzip".equals(tmp))
            {
                gzipped = true;
                tmp = null;
            }

            if (tmp == null || gzipped)
            {
                tmp = connection.getContentType();
                if (tmp != null)
                {
                    // The charset is whatever follows charset=, so text/html; charset=UTF-8 gives
                    // UTF-8; i > 0 skips a content type that begins with charset=.
                    int i = tmp.indexOf("charset=");
                    if (i > 0)
                    {
                        tmp = tmp.substring(i + 8); // get codepage name
                    } else
                        tmp = null;
                }
            }
            // encoding keeps its earlier value when no charset is found.
            if (tmp != null) encoding = tmp;
        }

        InputStream dis = connection.getInputStream();
        // gzipped must already be set above, because the raw stream is still compressed at this
        // point.
        if (gzipped)
            dis = new java.util.zip.GZIPInputStream(dis);
        BufferedInputStream bis = new BufferedInputStream(dis);
        int rd;

        do
        {
            // Reads in chunks of up to 2048 bytes until read returns -1, and a zero-length read
            // just loops again.
            rd = dis.read(buffer, 0, buffer.length);
            if (rd > 0)
                bufout.write(buffer, 0, rd);
        } while (rd > -1);
        bufout.close();
        bis.close();
        dis.close();

        if (logTiming) reportLoadTime(src, started, getClass().getName());
        return bufout.toByteArray();
    }

}
