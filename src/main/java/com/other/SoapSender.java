/*
 * Posts a SOAP request, built by filling a template with request values, to a fixed host URL and
 * keeps the raw response text for getResponse. The SOAPAction header is either the given action
 * URL or the host joined to the action name. Every exception is logged and swallowed. When the
 * sender was built as internal, a failure also triggers a notification call.
 */
package com.other;

import selroria.internal.launcher.TrialCollector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SoapSender 
{
	/**
	 * Controls whether a failed send also triggers a notification.
	 */
	private boolean mInternal = false;
	private String mHost = null;
	/**
	 * This stays null until a send succeeds, and it keeps the last good response if a later send
	 * fails.
	 */
	private String mResponse = null;
	public static String INTERNAL_HOST = "https://tasklist.vendor.example/";
	
	public SoapSender(String host,boolean internal)
	{
		this(host);
		mInternal = internal;
	}
	
	public SoapSender(String host) 
	{
		mHost = host;
	}
	
	/**
	 * Send the SOAP message
	 */
	public void sendMessage(String filename,String action, Request req) 
	{
		try
        {
            String template = HttpHandler.loadTemplate(filename);
            String message = HttpHandler.subst(template,req,null);
            URL url = new URL(mHost);
            HttpURLConnection  conn = (HttpURLConnection)url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            
            conn.setRequestProperty("Content-type", "text/xml");
            if (action.startsWith("http://"))
            	conn.setRequestProperty("SOAPAction",action);
            else conn.setRequestProperty("SOAPAction",mHost + "/" + action);
            
            // Only connecting is limited to 15 seconds. Reading the response has no limit set
            // here.
            conn.setConnectTimeout(15000);  // Time out connection after 15 seconds
            int contextId = ContextManager.getContextId(req);
            SoapLogger.addMessage("Sent SOAP request:\n" + message,contextId);
            DataOutputStream dos = 
              new DataOutputStream (conn.getOutputStream());
            // The body is sent as UTF-8 bytes, and the output stream must be closed before
            // getInputStream so the request is complete.
            dos.write(message.getBytes("UTF-8"));
            dos.close();
            
            DataInputStream dis = 
			new DataInputStream(conn.getInputStream());
            String line;
            StringBuffer sb = new StringBuffer(); 
            // Lines are rejoined with CRLF, so the stored response ends with "\r\n" whatever line
            // endings the server used.
            while((line = dis.readLine()) != null)
            	sb.append(line + "\r\n");
            mResponse = sb.toString();
            SoapLogger.addMessage("Received SOAP response:\n" + mResponse,contextId);
        }
		catch (Exception ex) 
		{ 
			ExceptionHandler.handleException(ex);
			if (mInternal)
			{
				try { TrialCollector.notifySelroria(req,"Error creating prospect - check logs"); }
				catch (Exception ex2) { ExceptionHandler.handleException(ex2); }
			}
		}
	}
	
	/**
	 * Get the response from the SOAP request
	 */
	public String getResponse() 
	{
		return(mResponse);
	}
	
    /**
     * Sends the "newBug" template to INTERNAL_HOST with an empty request, with failure
     * notification turned on.
     */
    public static void main(String[] argv)
    {
    	SoapSender ss = new SoapSender(SoapSender.INTERNAL_HOST,true);
    	ss.sendMessage("selroria.internal.launcher.soapmessage","newBug",new Request());
    }
}
