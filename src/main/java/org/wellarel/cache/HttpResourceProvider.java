/*
 * Reads a resource into a byte array. For slash-rooted and file:/ paths it tries the servlet
 * context first; otherwise it opens a URL connection. The servlet step strips file: prefixes and,
 * if the first lookup fails, retries once with a guessed application-name prefix removed. The
 * connection step applies a proxy, Basic authorization, an optional browser User-Agent, timeouts
 * and cookies before connecting, then records gzip and charset information from the response
 * headers. Each call overwrites gzipped and, when a charset is found, encoding on the instance, so
 * those fields reflect the most recent load. Two system properties read at class load install a
 * JVM-wide default authenticator and turn on the User-Agent override.
 */
package org.wellarel.cache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import org.wellarel.html.util.Base64Encoder;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PdfWriter2;

public class HttpResourceProvider extends ResourceProvider {

    /**
     * Supplies the same fixed guest credentials for every authentication request, whatever host,
     * realm or scheme asks.
     */
    public static class GuestAuthenticator extends Authenticator {
        public PasswordAuthentication getPasswordAuthentication() {
            return (new PasswordAuthentication ("guest", new char[] {'b', 'l', 'a', 'n', 'k'}));
        }
    }

    /**
     * Set once in the static block below and read for every connection. It stays false unless its
     * system property is set to true.
     */
    private static boolean fakeBrowser;
    static {
        fakeBrowser = false;
        // A Throwable here, such as a SecurityException when property access is denied, leaves
        // both defaults in place.
        try{
            // Property values are compared case-insensitively against "true"; any other value,
            // including a missing property, keeps the default. Authenticator.setDefault affects
            // every URL connection in the JVM, not only this provider's.
            String force = System.getProperty("pd4ml.bug6520665.workaround", "false");
            if("true".equalsIgnoreCase(force)) {
                Authenticator.setDefault(new GuestAuthenticator());
            }

            // fake browsing identification
            String browser = System.getProperty("pd4ml.fake.browser", "false");
            if("true".equalsIgnoreCase(browser)) fakeBrowser = true;
        }catch(Throwable t){
            // ignore: keep defaults
        }
    }

    public byte[] getResourceAsBytes(String uri, boolean debug) throws IOException {

        long startTime = System.currentTimeMillis();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];

        // Spaces are encoded before either lookup, so /img/my logo.png is requested as
        // /img/my%20logo.png from the servlet context as well as over the network.
        if(uri.indexOf(' ') >= 0) uri = PdfWriter2.replaceAll(uri, " ", "%20");

        InputStream is = null;
        // Reset on every call so a gzip flag from an earlier load never unzips this one. Resources
        // read through the servlet context are never unzipped.
        gzipped = false;
        // The servlet context is used only when one is set and the uri is rooted with / or file:/.
        // Everything else goes straight to the URL step.
        if(servletContext != null && (uri.startsWith("/") || uri.startsWith("file:/"))) {

            if(uri.startsWith("file:///")) {
                uri = uri.substring(7);
            } else if(uri.startsWith("file://")) {
                uri = uri.substring(6);
            } else if(uri.startsWith("file:/")) {
                uri = uri.substring(5);
            }

            // Turns /C:/a.png into C:/a.png. The check reads the first and third characters, so
            // the uri needs at least three characters here.
            if(uri.charAt(0) == '/' && uri.charAt(2) == ':') {
                // remove leading "/" within "/C:" sequence
                uri = uri.substring(1);
            }
            String resourcePath = uri;
            is = servletContext.getResourceAsStream(resourcePath);
            // getResourceAsStream returns null when the path is not found, which triggers one
            // retry with a guessed web-application prefix removed.
            if(is == null) {
                if(debug) System.out.println("ServletContext failed to read: " + uri);

                String stprefix = null;
                String context_path = null;
                if(context_path != null) {
                    if(resourcePath.indexOf(context_path) == 0) {
                        stprefix = context_path;
                    }
                } else {
                    stprefix = servletContext.getServletContextName();
                    if(stprefix == null) {
                        // try to extract the name at best;
                        int end = resourcePath.indexOf('/', 1);
                        if(end > 0) {
                            stprefix = resourcePath.substring(0, end);
                        }
                        // The guess is kept only if the context's toString text contains it and
                        // the path starts with it, or with / followed by it. Otherwise no retry
                        // happens.
                        if(stprefix != null && servletContext.toString().indexOf(stprefix) >= 0) {
                            // simple confidence test
                            if(resourcePath.indexOf(stprefix) != 0) {
                                if(resourcePath.indexOf("/" + stprefix) != 0) {
                                    stprefix = null;
                                }
                            }
                        } else {
                            // give up
                            stprefix = null;
                        }
                    } else {
                        // let veryfy it
                        if(resourcePath.indexOf(stprefix) != 0) {
                            // A configured context name is kept only when the path begins with it
                            // exactly, so the name myapp is rejected for /myapp/css/a.css, where
                            // it starts at index 1.
                            stprefix = null;
                        }
                    }
                }
                if(stprefix != null && stprefix.length() > 0) {
                    // strip the application name prefix and retry
                    if(stprefix.charAt(0) != '/') stprefix = '/' + stprefix;
                    // With stprefix /myapp, /myapp/css/a.css is retried as /css/a.css. A failed
                    // retry leaves is null, and control passes to the URL step.
                    String overloadedPath = resourcePath.substring(stprefix.length());
                    is = servletContext.getResourceAsStream(overloadedPath);
                    if(is == null && debug) {
                        System.out.println("failed to load " + uri + " via ServletContext(" + stprefix + ")");
                        if(!overloadedPath.startsWith(stprefix)) System.out.println("possible reason: the resource belongs to external webapp, not accessible with current context. Try to use absolute URLs");
                    }
                }
            }
        }
        if(is == null) {
            // Recorded before the uri gains a file: prefix, so the connect-failure message can
            // still tell a slash-rooted path from a URL.
            boolean fileHint = uri.startsWith("/");
            String fileArg = uri;

            // Rooted paths and drive-letter paths become file URLs: C:/docs/a.png turns into
            // file:C:/docs/a.png.
            if(fileHint || uri.length() > 2 && uri.charAt(1) == ':') {
                uri = "file:" + uri;
            }
            URL url = new URL(uri);

            /**
             * Strip leading "/.." segments from the path of HTTP requests.
             */
            if ("http".equalsIgnoreCase(url.getProtocol())) {
                String path = url.getPath();
                boolean fixed = false;
                while (path.startsWith("/..")) {
                    fixed = true;
                    path = path.substring(3);
                }

                if (fixed) {
                    // save and parse again
                    String newUrl = "http://" + url.getHost() + ":" + url.getPort() + path;
                    url = new URL(newUrl);
                }

            }

            if(debug) System.out.println("Attempt to read via HTTP layer: " + url);
            URLConnection con = null;
            // Without a proxy, or on a runtime the version check reports as older, the URL opens
            // directly, and a failure to open returns null rather than an empty array. Otherwise
            // ProxyConnectionFactory is tried, and a null result falls back to a direct
            // connection.
            if(proxy == null || PD4Device.isVersionOlder15()) {
                try{
                    con = url.openConnection();
                } catch(Throwable t) {
                    if(debug) t.printStackTrace();
                    return null;
                }
            } else {
                con = ProxyConnectionFactory.openConnection(url, proxy, debug);
                if(con == null) {
                    con = url.openConnection();
                }
            }

            // Basic authorization is added only for http, not https. The header value is the
            // Base64 of basicAuthentication's bytes in the platform default charset.
            if(basicAuthentication != null && "http".equalsIgnoreCase(url.getProtocol())) {
                String s = new String(Base64Encoder.encode(basicAuthentication.getBytes()));
                con.addRequestProperty("Authorization", "Basic " + s);
                con.setAllowUserInteraction(false);
            }
            if(fakeBrowser) con.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
            // One positive value, in milliseconds, bounds both the connect and each read. Zero or
            // negative leaves the connection defaults.
            if(!PD4Device.isVersionOlder15() && connectionTimeout > 0) {
                con.setConnectTimeout(connectionTimeout);
                con.setReadTimeout(connectionTimeout);
            }

            // Request properties, cookies included, must be set before connect, and response
            // cookies can only be stored after it, hence this order around the connect call.
            cm.setCookies(con);

            try {
                con.connect();
            } catch (Throwable t) {
                if(debug) {
                    logLoadTime(uri, startTime, getClass().getName());
                    if(fileHint && servletContext == null) System.out.println("failed to load " + fileArg + ". if it is webapp path, useServletContext() API call may help");
                    System.out.println(t.getMessage() + ": " + url + (PD4Device.isVersionOlder15() ? "" : " (socket timeout " + con.getConnectTimeout() + "ms)"));
                }
                // A connect failure yields an empty array when enabled404 is false and an
                // IOException when it is true.
                if(!enabled404) {
                    return new byte[0];
                } else {
                    throw new IOException("Document loading error: " + t.getMessage());
                }
            }

            cm.storeCookies(con);

            if(con != null) {
                // A gzip Content-Encoding sets the flag used below. When that header is missing or
                // gzip, the charset is taken from Content-Type instead: text/html; charset=UTF-8
                // has charset= at index 11, giving UTF-8. A charset at index 0, or none at all,
                // leaves this.encoding as it was.
                String encoding = con.getContentEncoding();
                gzipped = "gzip".equals(encoding);

                if(encoding == null || gzipped) {
                    encoding = con.getContentType();
                    if(encoding != null) {
                        int ofs = encoding.indexOf("charset=");
                        if(ofs > 0) {
                            encoding = encoding.substring(ofs + 8);
                        } else {
                            encoding = null;
                        }
                    }
                }
                if(encoding != null) {
                    this.encoding = encoding;
                }
            }
            is = con.getInputStream();
        }

        // Only bodies flagged by this call's Content-Encoding header are wrapped in
        // GZIPInputStream.
        if(gzipped) {
            if(debug) System.out.println("gzipped: " + uri);
            is = new GZIPInputStream(is);
        }

        BufferedInputStream bis = new BufferedInputStream(is);
        int len;

        // Reads until the stream reports -1. A zero-length read just loops again, and only
        // positive counts are copied.
        do {
            len = is.read(buf, 0, buf.length);
            if(len > 0) {
                baos.write(buf, 0, len);
            }
        } while(len > -1);

        baos.close();
        bis.close();
        is.close();

        if(debug) {
            logLoadTime(uri, startTime, getClass().getName());
        }
        return baos.toByteArray();
    }

}
