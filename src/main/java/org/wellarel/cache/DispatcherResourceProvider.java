/*
 * Loads a resource by including it through the web application's request dispatcher into a
 * buffering response wrapper, and falls back to the inherited HTTP and file loader when that
 * yields nothing. getResourceAsBytes calls loadViaDispatcher. loadViaDispatcher filters out URIs
 * with other schemes, strips a file: prefix and the context path, then runs the include. The
 * wrapper collects everything the included resource writes and records the code of any sendError
 * call. A recorded error code, an exception, or a missing request or response each produce null,
 * which sends the caller down the superclass path.
 */
package org.wellarel.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Resource provider reading data from the local web application via the
 * servlet request dispatcher, falling back to HttpResourceProvider.
 */
public class DispatcherResourceProvider extends HttpResourceProvider {

    /**
     * Response wrapper that buffers the output of an included resource
     * and records the error code sent by it.
     * The buffer is rendered as a byte array (payload).
     */
    protected static class BufferedResponseWrapper extends HttpServletResponseWrapper {
        /**
         * Both writer and outputStream feed the same byte buffer, so text and binary output from
         * the included resource end up in one payload. Text reaches the buffer only when the
         * writer is flushed.
         */
        PrintWriter writer = null;
        BufferingOutputStream outputStream = null;
        private boolean debug;
        /**
         * Zero means no error was reported. Only the sendError overloads change it, so codes
         * passed to setStatus are not recorded here.
         */
        private int statusCode;
        private final DispatcherResourceProvider owner;

        public BufferedResponseWrapper(DispatcherResourceProvider owner, HttpServletResponse originalResponse, boolean debug) throws UnsupportedEncodingException {
            super(originalResponse);
            this.owner = owner;
            this.debug = debug;
            this.outputStream = new BufferingOutputStream(this);
            // Characters written through getWriter are encoded as ISO-8859-1, one byte per
            // character, so characters outside that range cannot be represented in the payload.
            this.writer = new PrintWriter(new OutputStreamWriter(outputStream, "ISO-8859-1"));
            this.statusCode = 0;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public PrintWriter getWriter() throws IOException {
            return writer;
        }

        /**
         * Flushes pending writer text into the buffer before copying it. The writer is closed
         * afterward, so call this once the include has finished; text written to the writer later
         * is lost.
         */
        public byte[] getContent() {
            writer.flush();
            writer.close();
            return outputStream.getBuffer().toByteArray();
        }

        public void flushBuffer() throws IOException {
            writer.flush();
        }

        /**
         * Left empty, so anything already buffered stays in the payload even if the included
         * resource asks to discard it.
         */
        public void resetBuffer() {
            // not supported
        }

        public ServletOutputStream getOutputStream() throws IOException {
            return outputStream;
        }

        /**
         * Output stream that stores served data to a byte buffer.
         */
        private static class BufferingOutputStream extends ServletOutputStream {
            private ByteArrayOutputStream buffer = null;
            private final BufferedResponseWrapper wrapper;

            public BufferingOutputStream(BufferedResponseWrapper wrapper) {
                this.wrapper = wrapper;
                buffer = new ByteArrayOutputStream();
            }

            /**
             * Only the single-byte write is overridden, so array writes from the inherited
             * OutputStream methods arrive here one byte at a time.
             */
            public void write(int b) throws IOException {
                buffer.write(b);
            }

            public ByteArrayOutputStream getBuffer() {
                return buffer;
            }
        }

        public ServletResponse getResponse() {
            return super.getResponse();
        }

        public void reset() {
            super.reset();
        }

        public void setResponse(ServletResponse arg0) {
            super.setResponse(arg0);
        }

        /**
         * The code is recorded only after super.sendError returns. loadViaDispatcher treats any
         * recorded code, for example 404, as a failed load and returns null.
         */
        public void sendError(int code) throws IOException {
            super.sendError(code);
            statusCode = code;
        }

        public void sendError(int code, String arg1) throws IOException {
            super.sendError(code, arg1);
            statusCode = code;
        }

        /**
         * Redirects are passed through and only logged. They do not set statusCode, so a
         * redirected include still returns whatever was buffered.
         */
        public void sendRedirect(String location) throws IOException {
            super.sendRedirect(location);
            if(debug) System.out.println("BufferedHttpResponseWrapper.sendRedirect(" + location + ")");
        }

        public void setDateHeader(String name, long date) {
            super.setDateHeader(name, date);
            if(debug) System.out.println("BufferedHttpResponseWrapper.setDateHeader(" + name + ", " + date + ")");
        }

        public void addDateHeader(String name, long date) {
            super.addDateHeader(name, date);
            if(debug) System.out.println("BufferedHttpResponseWrapper.addDateHeader(" + name + ", " + date + ")");
        }

        public void setHeader(String name, String value) {
            super.setHeader(name, value);
            if(debug) System.out.println("BufferedHttpResponseWrapper.setHeader(" + name + ", " + value + ")");
        }

        public void addHeader(String name, String value) {
            super.addHeader(name, value);
            if(debug) System.out.println("BufferedHttpResponseWrapper.addHeader(" + name + ", " + value + ")");
        }

        public void setIntHeader(String name, int value) {
            super.setIntHeader(name, value);
            if(debug) System.out.println("BufferedHttpResponseWrapper.setIntHeader(" + name + ", " + value + ")");
        }

        public void addIntHeader(String name, int value) {
            super.addIntHeader(name, value);
            if(debug) System.out.println("BufferedHttpResponseWrapper.addIntHeader(" + name + ", " + value + ")");
        }

        public void setStatus(int code) {
            super.setStatus(code);
            if(debug) System.out.println("BufferedHttpResponseWrapper.setStatus(" + code + ")");
        }

        public void setStatus(int code, String arg1) {
            super.setStatus(code, arg1);
            if(debug) System.out.println("BufferedHttpResponseWrapper.setStatus(" + code + ", " + arg1 + ")");
        }

    }


    /**
     * Tries the dispatcher only when both the current request and response are available. A null
     * result, whether from an error code, an exception or a filtered URI, falls through to
     * HttpResourceProvider.getResourceAsBytes with the caller's unchanged uri.
     */
    public byte[] getResourceAsBytes(String uri, boolean debug) throws IOException {
        if(debug) System.out.println("FileResourceProvider.getResourceAsBytes() called");

        if(httpRequest != null && httpResponse != null) {
            long startTime = System.currentTimeMillis();
            byte[] result = null;

            result = loadViaDispatcher(uri, debug);

            if(result != null) {
                if(debug) {
                    logLoadTime(uri, startTime, getClass().getName());
                }
                return result;
            }
        }
        return super.getResourceAsBytes(uri, debug);
    }


    protected byte[] loadViaDispatcher(String uri, boolean debug) {
        // Returns null without touching the dispatcher when either object is missing, the same
        // outcome as a failed include.
        if(httpRequest == null || httpResponse == null) {
            if(debug) System.out.println("httpRequest: " + httpRequest + ", httpResponse: " + httpResponse);
            return null;
        }

        // Absolute URLs with these schemes, and drive-letter paths such as C:/docs/a.png (second
        // character ':'), are left to the fallback loader. The uri needs at least two characters
        // for the charAt check.
        if(uri.startsWith("http:") || uri.startsWith("https:") || uri.startsWith("data:") || uri.startsWith("java:") || uri.charAt(1) == ':') {
            if(debug) System.out.println("The protocol is to be served by other resource providers");
            return null;
        }

        // Only the five-character scheme is removed, so file:/app/x.css becomes /app/x.css.
        if(uri.startsWith("file:")) uri = uri.substring(5);

        if(debug) System.out.println("Loading via HTTP Request dispatcher: " + uri);

        String context = httpRequest.getContextPath();
        if(debug) System.out.println("Context path: '" + context + "'");
        // Dispatcher paths are relative to the context, so a leading context path is removed: with
        // context /app, /app/img/a.png becomes /img/a.png. The root context has an empty path and
        // leaves the uri unchanged.
        if(context.length() > 0) {

            if(uri.startsWith(context)) {
                uri = uri.substring(context.length());
                if(debug) System.out.println("Using URL without web application name: " + uri);
            }
        }
        try {
            RequestDispatcher rd = httpRequest.getRequestDispatcher(uri);
            BufferedResponseWrapper bufferedResponse = new BufferedResponseWrapper(this, httpResponse, debug);
            // include runs the target resource with the wrapper as its response, so its body lands
            // in the buffer instead of the client response.
            rd.include(httpRequest, bufferedResponse);
            int sc = bufferedResponse.getStatusCode();
            // Any code recorded by sendError makes the load fail, even though some bytes may
            // already be buffered.
            if(sc > 0) {
                if(debug) System.out.println("RequestDispatcher.include() returned code " + sc);
                return null;
            }
            byte[] result = bufferedResponse.getContent();
            // The preview decodes at most the first 40 bytes with the platform default charset.
            if(debug) System.out.println("RequestDispatcher.include() returned " + result.length + " bytes: " + new String(result, 0, Math.min(40, result.length)));
            return result;
        } catch(Exception e) {
            if(debug) System.out.println("RequestDispatcher.include() call failed. " + e.getMessage());
        }

        return null;
    }

    /**
     * getSession(false) does not create a session, so a request without one yields null. When one
     * exists, getSession() returns that same session.
     */
    public static String getSessionId(HttpServletRequest req) {
        return req.getSession(false) != null ? req.getSession().getId() : null;
    }

}
