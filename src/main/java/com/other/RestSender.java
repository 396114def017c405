package com.other;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a template, filled in from a request, as a JSON body to one host and keeps the last
 * response text.
 */
public class RestSender {
	private boolean		mInternal		= false;			// Whether we're sending a message internally.
	private String		mHost			= null;				// Name of the host.
	private String		mResponse		= null;				// Response from the remote host.
	
	public static String INTERNAL_HOST = "https://tasklist.example/";
	
	public RestSender(String host, boolean internal) {
		this(host);
		mInternal = internal;
	}

	public RestSender(String host) {
		mHost = host;
	}
	
	public void sendMessage(Request req, String filename) {
		try {
			URL url = new URL(mHost);
			String template = HttpHandler.loadTemplate(filename);
			// loadTemplate ends each line of the template with a newline: the one after the last
			// line is no part of the JSON, so it is not escaped into it
			String data	= HttpHandler.subst(template, req, null).trim();
			
			// Line breaks become the two-character escapes \n and \r so the filled-in text stays
			// one line inside the JSON. The replacement is written with four backslashes because
			// both the Java literal and replaceAll treat a backslash as an escape.
			data = data.replaceAll("\n", "\\\\n");
			data = data.replaceAll("\r", "\\\\r");
			
			// 1.	Open connection.
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			// Only connecting is limited, to 15 seconds (15000 ms).
			conn.setConnectTimeout(15000);
		
			// 2.	Send message.
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(data.getBytes("UTF-8"));
			dos.close();
		
			// 3.	Get web server's response.
			DataInputStream dis = new DataInputStream(conn.getInputStream());
			StringBuffer sb = new StringBuffer();
			String line;
			// readLine drops line ends, so each line gets CRLF back.
			while ((line = dis.readLine()) != null) {
				sb.append(line + "\r\n");
			}
			mResponse = sb.toString();
			System.out.println("RestSender response: " + mResponse);
			
		} catch (Exception ex) {
			// On failure mResponse keeps its earlier value, which is null before the first
			// successful send.
			ExceptionHandler.handleException(ex);
		}
	}
	
	public String getResponse() { return mResponse; }
	
	public static void testRestSender() {
		Request req	= new Request();
        req.mCurrent.put("RESPONSE", "{\"tickitId\":\"123580148\",\"message\":\"Sample test message\"}");
		RestSender fct = new RestSender("http://push.example/mobile/userService/000000000/sendPushNotification");
		fct.sendMessage(req, "com.other.Response");
	}
	
	public static void main(String[] argv) {
		SoapSender ss = new SoapSender(INTERNAL_HOST, true);
		ss.sendMessage("selroria.internal.launcher.soapmessage", "newBug", new Request());
    }
}
