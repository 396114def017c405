/*
 * Serves one client connection at a time on its own thread, writing the HTTP reply for a Workload
 * taken from WriteManager. A workload holds either a prepared response string or a file name. The
 * string is sent with generated headers when it has none, optionally gzip-compressed, and may be
 * followed by a streamed body. The file is looked up in the default zip, then in each context's
 * zip, then on local disk and in the upload directory, and is sent with a content type chosen from
 * its name. run repeats until the global exit flag is set: it handles the current workload, asks
 * the manager for the next one, and either returns or keeps polling when none is left. After each
 * workload, handleWorkload adds a key to a static request counter, closes the stream and socket,
 * and calls cleanup; getWorkloadStats renders that counter as HTML.
 */
package com.other;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;

/**
 * run reads and replaces mWorkload only through the synchronized getter and setter, so a manager
 * thread calling setWorkload sees a consistent value.
 */
public class WriteWorker implements Runnable{
	/**
	 *  True to keep this WriteWorker around even when not being used.
	 */
	public boolean mBossWorker = false;
	/**
	 *  The id of this WriteWorker.
	 */
	public int mId = -1;
	/**
	 *  The Workload assigned to this WriteWorker.
	 */
	public Workload mWorkload;
	
	/**
	 * Scratch buffer owned by this worker and reused by writeResponse to copy a response input
	 * stream; run handles one workload at a time, so calls never share it.
	 */
	byte[] mBuffer = new byte[10000];
	
	/**
	 *  Constructor.
	 *
	 *@param  in  The id number of this WriteWorker.
	 */
	public WriteWorker(int in)
	{
		mId = in;
	}

	/**
	 *  Gets the workload assigned to this WriteWorker.
	 *
	 *@return    The workload.
	 */
	public synchronized Workload getWorkload()
	{
		return mWorkload;
	}

	/**
	 *  Sets the workload assigned to this WriteWorker.
	 *
	 *@param  in  The workload.
	 */
	public synchronized void setWorkload(Workload in)
	{
		mWorkload = in;
	}
	
	// header lines that keep the browser from guessing the type of what is sent
	public static String secureHeaders()
	{
		return "X-Content-Type-Options: nosniff\r\n";
	}

	/**
	 * Sends the reply in one of two ways. A response that does not begin with "HTTP/1." (say
	 * "<html>...") gets a 200 header block written first, unless skipHeader is set. A response
	 * that already has a status line (say "HTTP/1.1 302 ...") is written as is and may be followed
	 * by the bytes of mResponseInputStream.
	 */
	private void writeResponse(ClientStruct cs,String response) 
		throws IOException
	{
		if (response.indexOf("HTTP/1.") != 0 && (!cs.skipHeader))
		{
			StringBuffer out = new StringBuffer(HttpHandler.HTTP_OK);

			/* If do not cache then add "no-cache" to prevent BROWSER caching */
			if(!cs.mCacheFlag){
				out.append("Pragma: no-cache\r\nCache-Control: no-cache\r\n");
			}
			out.append("Content-Type: text/html");
			// The charset parameter is added only when a non-empty value is returned.
			String charset = MyByteArrayOutputStream.getBugCharset();
			if (charset != null && charset.length() > 0)
			{
				out.append("; charset=").append(charset);
			}
			out.append("\r\nDate: "+ClientThread.rfc1123Format.format(new Date()));
			out.append("\r\nConnection: close");
			// With compression the header block declares the encoding and carries no
			// Content-Length, so "Connection: close" is what marks the end of the body.
			if (cs.mContentEncoding != null)
			{
				out.append("\r\nContent-Encoding: ").append(cs.mContentEncoding);
			}
			out.append("\r\n\r\n");
			if (cs.skipHeader)
			{
			}
			if(Debug.mDebugFlag)
				Debug.println("Doing write C at "+System.currentTimeMillis());
			cs.mOs.write(out.toString().getBytes(), 0, out.length());
			if(Debug.mDebugFlag)
				Debug.println("Write C ended at "+System.currentTimeMillis());
			byte[] b = AttachmentDescriptor.getByteArray(response, true, 'x');
			if (cs.mContentEncoding != null)
			{
				/* If we need to compress the output */
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gos = new GZIPOutputStream(baos);
				gos.write(b, 0, b.length);
				// finish writes the gzip trailer into baos; reading the array before this would
				// give an incomplete stream.
				gos.finish();
				byte[] compressed = baos.toByteArray();
				if(Debug.mDebugFlag)
					Debug.println("Doing write D at "+System.currentTimeMillis());
				cs.mOs.write(compressed, 0, compressed.length);
				if(Debug.mDebugFlag)
					Debug.println("Write D ended at "+System.currentTimeMillis());
				
				if(Debug.mDebugFlag)
					Debug.println("Went from "+b.length+" to "+compressed.length);
			}
			else
			{
				if(Debug.mDebugFlag)
					Debug.println("Doing write E at "+System.currentTimeMillis());
				cs.mOs.write(b, 0, b.length);
				if(Debug.mDebugFlag)
					Debug.println("Write E ended at "+System.currentTimeMillis());
			}			
		}
		else
		{
			boolean useBugCharset = false;
			try 
			{
				// If there is no blank line, headerEnd is -1 and substring throws. The exception
				// is reported, and the whole response is then sent unchanged with useBugCharset
				// false.
				int headerEnd = response.indexOf("\r\n\r\n");
				// Only the header part is searched, so "charset=" inside the body does not switch
				// the byte conversion.
				if (response.substring(0,headerEnd).indexOf("charset=") > 0)
				{
					useBugCharset = true;
				}
				if (cs.skipHeader)
				{
					// The cut starts at headerEnd, so the four-byte blank-line separator stays at
					// the front of what is sent.
					response = response.substring(headerEnd);
				}
			} 
			catch (Exception ex) 
			{
				ExceptionHandler.handleException(ex);
			}
			byte[] b = AttachmentDescriptor.getByteArray(response, useBugCharset, 'x');
			if(Debug.mDebugFlag)
				Debug.println("Doing write A at "+System.currentTimeMillis());
			cs.mOs.write(b, 0, b.length);
			if(Debug.mDebugFlag)
				Debug.println("Write A ended at "+System.currentTimeMillis());
			if (cs.mResponseInputStream != null)
			{
				try
				{
					int len = 0;

					// Copies until read returns 0 or -1. The stream is then closed and set to null
					// so a later call does not read it again.
					do
					{
						if(Debug.mDebugFlag)
							Debug.println("Doing read A at "+System.currentTimeMillis());
						len = cs.mResponseInputStream.read(mBuffer);
						if(Debug.mDebugFlag)
							Debug.println("Read A ended at "+System.currentTimeMillis());
						if (len > 0)
						{
							if(Debug.mDebugFlag){
								Debug.println("Doing write B at "+System.currentTimeMillis());
							}
							cs.mOs.write(mBuffer, 0, len);
							if(Debug.mDebugFlag){
								Debug.println("Write B ended at "+System.currentTimeMillis());
							}
						}
					}
					while(len > 0);
					if(Debug.mDebugFlag)
						Debug.println("Closing mResponseInputStream A at "+System.currentTimeMillis());
					cs.mResponseInputStream.close();
					if(Debug.mDebugFlag)
						Debug.println("Closed mResponseInputStream A at "+System.currentTimeMillis());
					cs.mResponseInputStream = null;
				}
				catch (IOException ex)
				{
				}
				catch(Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		}
		// Elapsed time is logged only for requests that carry long-request info; for example, a
		// start of 1000 ms and a current time of 3500 ms give "Total time = 2.5s". mStartTime is
		// then reset to 0.
		if (cs.mLogLongRequestInfo != null)
		{
			double time = (System.currentTimeMillis() - cs.mStartTime) / 1000.0;
			ExceptionHandler.addMessage(cs.mLogLongRequestInfo + "\nTotal time = " + time + "s");
			cs.mStartTime = 0;
		}
	}
	/**
	 * Exact, case-sensitive matches only. writeFile asks this only after the name is missing both
	 * locally and in the upload directory, and then sends a short 200 "Unknown File" reply instead
	 * of a logged 404.
	 */
	private boolean ignoreSomeFilenames(String filename)
	{
		if (filename.equals("robots.txt") || filename.equals("mailAtt.png"))
			return true;
		else
			return false;
	}
	/**
	 * Resolves a requested name to a stream, writes the headers and copies the bytes. Any failure,
	 * including a rejected name, ends in the catch block, which sends the 404 page.
	 */
	private void writeFile(ClientStruct cs,String file) 
		throws IOException
	{
		boolean publicDefault = false; // file found in the upload directory
		
		if(Debug.mDebugFlag) {
			Debug.println("WriteWorkerFilename", file);
		}
		
		String out;
		InputStream is = null;
		try
		{
			//handle edge case - zip files do not start with slash where as actual files will
			if(file.length()>1 && file.charAt(0)=='/') {
				file = file.substring(1);
			}
			
			// Decoding runs after the slash is stripped, so a leading slash that only appears
			// after decoding reaches the local-file checks below, which reject it.
			file = LocalUrlDecoder.decode(file);
						
			// The decoded name becomes the workload info that handleWorkload counts in the request
			// statistics.
			cs.mWorkloadInfo = file;
			// inserting a custom WSDL here
			if (file.toLowerCase().equals("fastbugtrack.wsdl") || file.toLowerCase().equals("fit.wsdl"))
			{
				String name = "FIT";
				if (file.toLowerCase().equals("fastbugtrack.wsdl"))
				{
					name = "FastBugTrack";
				}
				String out1 = HttpHandler.HTTP_OK+"Content-Type: text/xml\r\nContent-Disposition: filename=FIT.wsdl\r\n\r\n"+SoapHandler.generateWSDL(name);
				if(Debug.mDebugFlag)
					Debug.println("Doing write G at "+System.currentTimeMillis());
				cs.mOs.write(out1.getBytes(), 0, out1.length());
				if(Debug.mDebugFlag)
					Debug.println("Write G ended at "+System.currentTimeMillis());
				return;
			}

			// When running as FastBugTrack, serve /com/other/fbt20.gif instead of /com/other/fit20.gif
			if ("com/other/fit20.gif".equals(file) && "FastBugTrack".equals(ServerConstants.PRODNAME)) {
				file = "com/other/fbt20.gif";
			}
			
			// FastBugTrack has its own favicon
			if (file.endsWith("favicon.ico") && !ServerConstants.PASSIT && "FastBugTrack".equals(ServerConstants.PRODNAME)) {
				file = "faviconFBT.ico"; 
			} 
			
			if(file.endsWith(".css")) {
				file = BugTrack.stylesheetCorrection(file);
			}
			
			// -1 means unknown; the size and modification headers below are sent only for values
			// above zero.
			long fileSize = -1;
			long lastModified = -1;
			
			// Check first for the default zip
			if (is==null)
			{
				String zipFile = "";
				is = ZipReader.getInstance(zipFile).readFile(file);
			}
			
			// Stays null when the default zip supplied the stream; it is set only for a hit in a
			// context zip.
			ZipEntry ze = null;
			if(is==null) {
				// Check for the remainder of the Zipfiles (Context)
				Enumeration e = ContextManager.getContextList();

				// Stops at the first context whose zip reader returns a stream; contexts without a
				// reader are skipped.
				while(e.hasMoreElements() && is==null){
					Integer key = (Integer) e.nextElement();
					Context context = ContextManager.getInstance().getContext(key.intValue());
					if (context.mZipReader!=null){
						is = context.mZipReader.readFile(file);
						if (is!=null){
							ze = context.mZipReader.getZipEntry(file);
						}
					}
				}

				if (is==null) {
					// Not found in any zip, check for a local file
					if (file.indexOf("..")>=0) {
						throw new Exception("Invalid filename");
					}
					if (file.startsWith("/") || file.startsWith("\\") || file.indexOf(':')>=0 || new File(file).isAbsolute()) {
						throw new Exception("Invalid filename");
					}
					
					File f;
					f = new File(file);
					// The name is tried relative to the working directory first and then under the
					// upload directory. An upload-directory hit sets publicDefault, which later
					// lets an unknown extension through as octet-stream.
					if (!f.exists()) {
						// Not found locally, look in the upload directory
						File f2 = new File(BugManager.UPLOAD_DIR, file);
						if (f2.exists()) {
							f = f2;
							publicDefault = true;
						} else if (ignoreSomeFilenames(file)) {
							String unknown = HttpHandler.HTTP_OK+"Content-Length: 12\r\nContent-Type: text/html\r\n\r\nUnknown File";
							cs.mOs.write(unknown.getBytes());
							return;
						}
					}

					is = new FileInputStream(f);
					fileSize = f.length();
					lastModified = f.lastModified();
				} else if (ze != null) {
					fileSize = ze.getSize();
					lastModified = ze.getTime();
				}
			} else { 
				// Reached only for a hit in the default zip. That zip's entry supplies the size
				// and modification time, and a size of -1 leaves Content-Length out.
				if (ze==null) {
					ze = ZipReader.getInstance("").getZipEntry(file);
				}

				fileSize = ze.getSize();
				lastModified = ze.getTime();
				// When the jarOverride system property is set, a local file named like the entry
				// minus BugTrack.revPrefix replaces the zipped one, with its own size and time.
				if (System.getProperty("jarOverride") != null) { // allow overriding
					String fn = file.replace(BugTrack.revPrefix, "");
					File f = new File(fn);
					if (f.exists()) {
						file = fn;
						is = new FileInputStream(file);
						fileSize = f.length();
						lastModified = f.lastModified();
						System.out.println("Newer local file found : " + file);
					}
				}
			}
			
			// One GMT formatter serves both the Date and Last-Modified headers.
			SimpleDateFormat sdf = Util.getSimpleDateFormat("EEE, d MMMM yyyy hh:mm:ss z");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date currentDate = new Date();
			
			DataInputStream dis = new DataInputStream(is);
			out = HttpHandler.HTTP_OK;
			
			out += "Date: " + sdf.format(currentDate) + "\r\n";
			out += "Server: FastBugTrack/" + BugTrack.mVersion + "\r\n";
			
			// Lets pages from any origin fetch these files.
			out += "Access-Control-Allow-Origin: *\r\n";
		
			if (fileSize>0) { // If the size is known, send the content length
				out+="Content-Length: " + fileSize + "\r\n";
			}
			
			if (lastModified>0) { // If the modification time is known, send it
				Date modDate = new Date(lastModified);
				out+= "Last-Modified: " + sdf.format(modDate) + "\r\n";
			}
			
			// 417214 seconds is about 4.8 days of browser caching.
			out += "Cache-Control: max-age=417214\r\nExpires: Fri, 1 Jan 2038 11:39:04 GMT\r\n";
			
			// The first extension found anywhere after position 0 wins, so order matters. ".docx",
			// ".xlsx" and ".pptx" must stay ahead of ".doc", ".xls" and ".ppt". A name like
			// "data.json" contains ".js" and is sent as text/javascript.
			if (file.toLowerCase().indexOf(".htm")>0) {
				out+="Content-Type: text/html\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".ico") > 0) {
				out += "Content-Type: image/x-icon\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".gif")>0) {
				out+="Content-Type: image/gif\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".png")>0) {
				out+="Content-Type: image/png\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".jpg")>0) {
				out+="Content-Type: image/jpeg\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".bmp")>0) {
				out+="Content-Type: image/bmp\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".css") > 0) {
				out += "Content-Type: text/css\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".html")>0) {
				out+="Content-Type: text/html\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".shtml") > 0) {
				out += "Content-Type: text/html\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".js")>0) {
				out+="Content-Type: text/javascript\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".txt")>0) {
				out+="Content-Type: text/plain\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".log")>0 && file.startsWith("public")) {
				out+="Content-Type: text/plain\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".csv")>0) {
				out+="Content-Type: text/csv\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".tar")>0) {
				out+="Content-Type: application/x-tar\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".xml")>0) {
				out+="Content-Type: text/xml\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".ogg")>0) {
				out+="Content-Type: audio/ogg\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".pdf")>0) {
				out+="Content-Type: application/pdf\r\n\r\n";
			} else if (file.indexOf("importLogs")>=0) {
				out+="Content-Type: text/plain\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".jar")>0) {
				out += "Content-Type: application/java-archive\r\n\r\n";
			}else if (file.toLowerCase().indexOf(".qvw")>0) {
                out += "Content-Type: application/octet-stream \r\n\r\n";
			} else if (file.toLowerCase().indexOf(".swf") > 0) {
				out += "Content-Type: application/x-shockwave-flash\r\n\r\n"; 
			}
			// New Microsoft Extensions
			else if (file.toLowerCase().indexOf(".docx")>0) {
				out += "Content-Type: application/vnd.openxmlformats-officedocument.wordprocessingml.document\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".xlsx")>0) {
				out += "Content-Type: application/vnd.openxmlformats-officedocument.spreadsheetml.sheet\r\n\r\n";	
			} else if (file.toLowerCase().indexOf(".pptx")>0) {
				out += "Content-Type: application/vnd.openxmlformats-officedocument.presentationml.presentation\r\n\r\n";
			// Old Microsoft Extensions	
			} else if (file.toLowerCase().indexOf(".doc")>0) {
				out += "Content-Type: application/msword\r\n\r\n";	 
			} else if (file.toLowerCase().indexOf(".xls")>0) {
				out += "Content-Type: application/msexcel\r\n\r\n";
			} else if (file.toLowerCase().indexOf(".ppt")>0 ||
					   file.toLowerCase().indexOf(".pps")>0 ) {
				out += "Content-Type: application/mspowerpoint\r\n\r\n";
			}	
			// -------- Fonts (WOFF/TTF/EOT/OTF/SVG)
			else if (file.toLowerCase().indexOf(".woff")>0) {
				out += "Content-Type: application/font-woff\r\n\r\n";
			} 
			else if (file.toLowerCase().indexOf(".ttf")>0) {
				out += "Content-Type: application/font-sfnt\r\n\r\n";
			}
			else if (file.toLowerCase().indexOf(".eot")>0) {
				out += "Content-Type: application/vnd.ms-fontobject\r\n\r\n";	
			} 
			else if (file.toLowerCase().indexOf(".otf")>0) {
				out += "Content-Type: application/x-font-opentype\r\n\r\n";
			} 
			else if (file.toLowerCase().indexOf(".svg")>0) {
				out += "Content-Type: image/svg+xml\r\n\r\n";
			} 
			// -------- Only allow other files from the attachment folders --------
			else if (file.indexOf("public/")<0 && !publicDefault && file.indexOf("docs/")<0 && file.indexOf("successFailLogs/")<0) {

				throw new Exception("Invalid file... "+file);
			} // Allow everything else through as application/octet-stream meaning unknown binary file data
			else {
				out += "Content-Type: application/octet-stream\r\n\r\n";
			}
			
			if(Debug.mDebugFlag)
				Debug.println("Doing write H at "+System.currentTimeMillis());
			// Headers are written only after the type is settled, so a rejected file has sent
			// nothing before the 404 page.
			cs.mOs.write(out.getBytes(), 0, out.length());
			if(Debug.mDebugFlag)
				Debug.println("Write H ended at "+System.currentTimeMillis());
			// Copies in 1000-byte chunks until read returns 0 or -1; total feeds only the debug
			// line.
			byte[] filebuffer = new byte[1000];
			int bytesRead = 0;
			int total = 0;
			do {
				bytesRead = dis.read(filebuffer, 0, filebuffer.length);
				if (bytesRead > 0) {
					if(Debug.mDebugFlag)
						Debug.println("Doing write I at "+System.currentTimeMillis());
					cs.mOs.write(filebuffer,0,bytesRead);
					if(Debug.mDebugFlag)
						Debug.println("Write I ended at "+System.currentTimeMillis() + " " + bytesRead + "bytes");
					total+=bytesRead;
				}
			} while (bytesRead>0);
			Debug.println("wrote total: " + total);
			dis.close();
		}
		catch(Exception e)
		{
			// The name "StopTrial" stops the server only in trial mode: it sets the exit flag and
			// sends a stop page. Otherwise it falls through to the normal 404 without being
			// logged.
			if ("StopTrial".equals(file))
			{
				if (BugTrack.isTrial())
				{
					ClientThread.setExitFlag(true);

					out = "HTTP/1.1 404\r\nContent-Type: text/html\r\n\r\nStopped Trial...<br>";
					cs.mOs.write(out.getBytes(), 0, out.length());
					return;
				}
			}
			else if (!(e instanceof SocketException))
			{
				// Socket errors are not logged. Other failures are logged with the request's
				// "Referrer: " line, if the buffered request has one.
				String referer = Util.lineStartingWith(cs.mInBuffer.toString(), "Referrer: ");
				ExceptionHandler.addMessage("java.io.FileNotFoundException: " + e.getMessage() + (referer.length() == 0 ? "" : ", ") + referer);
			}
			String out1 = ClientThread.CouldNotFindMessage404();
			if(Debug.mDebugFlag)
				Debug.println("Doing write J at "+System.currentTimeMillis());
			cs.mOs.write(out1.getBytes(), 0, out1.length());
			if(Debug.mDebugFlag)
				Debug.println("Write J ended at "+System.currentTimeMillis());
		}
		finally
		{
			// Closes whichever stream is left in is, including after an early return or an
			// exception.
			if (is != null)
				try { is.close(); } catch (IOException ioe) {}
		}
	}
	
	/**
	 * Shared by every worker. The key is the request method followed directly by the workload
	 * info, and the value is its hit count.
	 */
	public static Hashtable<String,Integer> WorkloadHash = new Hashtable<>();
	
	/**
	 *  Adds a requestType and workloadInfo to keep track of total requests. 
	 *
	 *@param  info
	 */
	public void addWorkloadInfo(String info)
	{
		// A new key starts at 1. When a key repeats and the table holds over 1000 entries, every
		// entry below 5 is dropped first. The repeated key is then stored with its saved count
		// plus one, so a key at 3 is pruned and comes back at 4. Pruning runs only on a repeat, so
		// new keys alone can push the size past 1000.
		Integer count = WorkloadHash.get(info);
		if (count==null)
		{
			WorkloadHash.put(info,1);
		}
		else
		{
			if (WorkloadHash.size() > 1000)
			{
				Enumeration<String> e = WorkloadHash.keys();
				while (e.hasMoreElements())
				{
					String next = e.nextElement();
					Integer nexti = WorkloadHash.get(next);
					if (nexti.intValue() < 5)
					{
						WorkloadHash.remove(next);
					}
				}
			}
			
			WorkloadHash.put(info,count.intValue()+1);
		}
	}
	/**
	 * Groups the keys by count so they can be listed in the order SortedEnumeration gives for the
	 * counts. Each line reads "count:key". The total adds the count once per key; for example,
	 * counts 3, 3 and 1 give "7/3".
	 */
	public static String getWorkloadStats()
	{
		StringBuffer ret = new StringBuffer();
		Hashtable<Integer,Vector<String>> sortHash = new Hashtable<>();
	
		Enumeration<String> e = WorkloadHash.keys();
		while (e.hasMoreElements())
		{
			String key = e.nextElement();
			Integer val = WorkloadHash.get(key);
			Vector<String> v = sortHash.get(val);
			if (v == null)
			{
				v = new Vector<>();
				v.add(key);
				sortHash.put(val,v);
			}
			else
			{
				v.add(key);
				sortHash.put(val,v);
			}
		}
					
		int totalRequests = 0;		
		SortedEnumeration e1 = new SortedEnumeration(sortHash.keys(), true);
		while (e1.hasMoreElements())
		{
			Integer key = (Integer)e1.nextElement();
			Vector<String> v = sortHash.get(key);
			for (int i = 0; i < v.size(); i++)
			{
				totalRequests += key.intValue();

				// Keys come from request text, so they are escaped before going into HTML.
				ret.append(key + ":" + escapeHtml(v.elementAt(i)) + "<br>");
			}
		}
		// The summary line is put in front after the loop, because the total is known only then.
		ret.insert(0, "<b>Total/Unique</b> requests : <b>" + totalRequests + "/" + WorkloadHash.size() + "</b><br>");
		return ret.toString();
	}
	
	private static String escapeHtml(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns the text before the first "\n", keeping any "\r". It returns "" when there is no
	 * newline or the newline is the first byte. If the three-argument toString throws, the full
	 * string is cut instead.
	 */
	private String getFirstLine(MyByteArrayOutputStream in)
	{
		String ret = "";
		if (in != null)
		{
			int index = in.indexOf("\n");
			if (index > 0)
			{
				try
				{
					ret = in.toString(0,0,index);
				}
				catch(Exception ex)
				{
					ret = in.toString().substring(0,index);
				}
			}
		}
		return ret;
	}
	/**
	 * Returns the text before the first space; "GET /a HTTP/1.1" gives "GET". It returns "" for a
	 * null buffer or one with no space after position 0.
	 */
	private String getRequestType(MyByteArrayOutputStream in)
	{
		String ret = "";
		if (in != null)
		{
			int index = in.indexOf(" ");
			if (index > 0)
			{
				try
				{
					ret = in.toString(0,0,index);
				}
				catch(Exception ex)
				{
					ret = in.toString().substring(0,index);
				}
			}
		}
		return ret;
	}
	private void handleWorkload(Workload workload) 
		throws IOException
	{
		ClientStruct cs = workload.mClientStruct;
		String response = workload.mResponse;
		String filename = workload.mFilename;
		try
		{
			// A response string takes precedence over a file name; with neither, the client gets a
			// bare 500.
			if(response!=null) {
				writeResponse(cs,response);
				// writeFile sets the workload info itself, so the first request line is used only
				// for string responses that left it empty.
				if (cs.mWorkloadInfo == null || cs.mWorkloadInfo.length() == 0)
				{
					cs.mWorkloadInfo = getFirstLine(cs.mInBuffer);
				}

			}
			else if(filename!=null) {
				writeFile(cs,filename);
			}
			else {
				cs.mWorkloadInfo = "Empty Response";
				ExceptionHandler.handleException(new Exception("Empty Response?"));
				String out = "HTTP/1.1 500\r\n\r\n";
				if(Debug.mDebugFlag)
					Debug.println("Doing write F at "+System.currentTimeMillis());
				cs.mOs.write(out.getBytes(), 0, out.length());
				if(Debug.mDebugFlag)
					Debug.println("Write F ended at "+System.currentTimeMillis());
			}
			addWorkloadInfo(getRequestType(cs.mInBuffer) + cs.mWorkloadInfo);

		}
		catch(IOException ioex)
		{
		}
		cs.mState = 1; 
		if(Debug.mDebugFlag)
			Debug.println("Closing mOs D at "+System.currentTimeMillis());
		cs.mOs.close();
		if(Debug.mDebugFlag)
			Debug.println("Closed mOs D at "+System.currentTimeMillis());
		if(Debug.mDebugFlag)
			Debug.println("Closing mSocket D at "+System.currentTimeMillis());
		cs.mSocket.close();
		if(Debug.mDebugFlag)
			Debug.println("Closed mSocket D at "+System.currentTimeMillis());
		// The stream and the socket are closed before cleanup runs.
		cs.cleanup();
	}
	/**
	 *  Run method for the WriteWorker thread. The actual work is handled by
	 *  handleWorkload()
	 *
	 */
	@Override
	public void run()
	{
		// Counts idle polls in a row; any workload resets it to 0.
		int quietCount = 0;
		while (!BugTrack.mExitFlag)
		{
			if (getWorkload() != null)
			{
				quietCount = 0;
				try
				{
					handleWorkload(getWorkload());
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
				// Cleared before asking the manager again, so a finished workload is never handled
				// twice.
				setWorkload(null);
			}
			setWorkload(WriteManager.getInstance().assignWorkload());
			if (getWorkload() == null)
			{
				// Runs on every idle pass. A non-boss worker then exits, while a boss worker keeps
				// polling and removes itself again on each idle loop.
				WriteManager.getInstance().removeWorker(mId);
				if (!mBossWorker)
				{
					return;
				}
			}
					
			try
			{
				if (getWorkload() == null)
				{
					// Poll less often the longer the worker stays idle
					quietCount++;
					// The sleep grows with idle time: 250 ms for the first 7200 polls (30
					// minutes), 1 s until poll 14400 (two more hours), then 3 s.
					if (quietCount > 14400) 
					{
						Thread.sleep(3000);
					}
					else if (quietCount > 7200) 
					{
						Thread.sleep(1000);
					}
					else
					{
						Thread.sleep(250);
					}
				}
			}
			catch(Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}	
}
