/*
 * Sets the JavaScript content type, adding the configured charset when one is set.
 */
package com.other;

public class FitAttachmentJavaScript implements Action, SecurityOverride {
    public void process(Request req) {
        String charset = MyByteArrayOutputStream.getBugCharset();
        if ((charset != null) && (charset.length() > 0)) {
            charset = "; charset=" + charset;
        }
        req.mHttpHeaders.addElement("Content-Type: text/javascript" + charset);
    }
}
