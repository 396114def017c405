/*
 * Supplies chart images to the PDF library's resource cache. A resource string containing
 * "chartId" is parsed as request parameters and run through the chart action, and the bytes that
 * action left under RAWBYTES are returned. Any other resource gets null.
 */
package com.other.pdf;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

import java.io.IOException;

import org.wellarel.cache.ResourceProvider;

public class CustomFileResourceProvider extends ResourceProvider {

    @Override
    public byte[] getResourceAsBytes(String resource, boolean debugOn) throws IOException {
      
        if (resource.indexOf("chartId") < 0) return null;

        Request req = new Request();

        HttpHandler.getRequestFromString(resource, req, null);

       Action act = HttpHandler.getAction("com.other.JFreeReportChart");

        if (act != null) {
            act.process(req);
        }

        return (byte[])(req.mCurrent.get("RAWBYTES"));
    } 	
} // eof CustomFileResourceProvider
