/*
 * Serves HTTP requests on a single polling thread over a shared list of client connections. Each
 * pass reads whatever bytes are pending into a connection's buffer and, once the request is
 * complete, answers it, closes the socket and drops the connection from the list. POST requests
 * and dynamic GET/HEAD requests go through HttpHandler in writeResponse. Plain GET/HEAD paths are
 * served as a WSDL document, a packaged resource or a file under the working directory. Other
 * threads add connections while run works on a snapshot, and the loop exits the process after
 * enough idle passes.
 */
package unnamed;

import com.other.CheckMail;
import com.other.ConfigInfo;
import com.other.HttpHandler;

import java.io.InputStream;

public class HttpConnectionQueue implements java.lang.Runnable 
{
	/**
	 * Live list of pending connections; every change and copy goes through this class's
	 * synchronized methods, and run only iterates snapshots of it.
	 */
	public java.util.Vector connections = new java.util.Vector();
	/**
	 * When true, each pass that finds no connections increments idleCycles, which lets run end.
	 */
	public static boolean idleCountEnabled;
	// Number of idle sleeps counted once idle counting is enabled; the loop ends after more than 5
	public static int idleCycles;
	
	public HttpConnectionQueue()
	{
		
	}
			
	/**
	 * Appends at the end, so adding a connection never shifts the index of one already in a
	 * snapshot.
	 */
	public synchronized void addConnection(ClientConnection conn)
	{
		connections.addElement(conn);
	}
	
	public static void setIdleCountEnabled(boolean value)
	{
		idleCountEnabled = value;
	}
	
	/**
	 * The index is a position in the live vector, so callers working from a snapshot must subtract
	 * earlier removals; with snapshot [A,B,C], removing A at 0 and then C at loop 2 uses index
	 * 2-1=1.
	 */
	public synchronized void removeConnection(int index)
	{
		connections.removeElementAt(index);
	}
	
	/**
	 * Rejects absolute paths, then compares canonical forms so that "." and ".." segments are
	 * resolved first; the trailing separator stops a sibling such as "/srv/app2" from matching the
	 * base "/srv/app".
	 */
	private static boolean isInsideWorkingDirectory(java.io.File f)
		throws java.io.IOException
	{
		if (f.isAbsolute())
			return false;
		String base = new java.io.File(".").getCanonicalPath();
		if (!base.endsWith(java.io.File.separator))
			base = base + java.io.File.separator;
		return f.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Copies the vector under the lock so run can iterate without holding it while connections are
	 * added.
	 */
	public synchronized Object[] getConnections()
	{
		Object[] ret = null;
		ret = new Object[connections.size()];
		connections.copyInto(ret);
		return ret;
	}
	
	/**
	 * A null result becomes a bare 500, and IOExceptions from the writes are swallowed; an
	 * IOException thrown by process itself is outside the try and propagates to the caller.
	 */
	private void writeResponse(ClientConnection conn)
		throws java.io.IOException
	{
		byte[] processed = null;
		String ret = HttpHandler.getInstance().process(conn);
		try
		{
			if (ret != null)
			{
				// A result that already starts with the status line is treated as a complete HTTP
				// response and is sent unchanged.
				if (ret.indexOf("HTTP/1.1") == 0)
				{
					processed = com.other.AttachmentDescriptor.getByteArray(ret);
					conn.output.write(processed, 0, processed.length);
				}
				else
				{
					// The no-cache headers are added only while the connection is not flagged
					// closed.
					String response = HttpHandler.HTTP_OK;
					//Write the response
					if (!conn.closed)
						response = new StringBuffer(response).append("Pragma: no-cache\r\nCache-Control: no-cache\r\n").toString();
					response = new StringBuffer(response).append("Content-Type: text/html").toString();
					// The configured charset is appended to Content-Type only when it is
					// non-empty.
					String charset = BugTrack.defaultConfig().getProperty("smtpcharset");
					if (charset != null && charset.length() > 0)
					{
						response = new StringBuffer(response).append("; charset=").append(charset).toString();
					}
					response = new StringBuffer(response).append("\r\n\r\n").toString();
					conn.output.write(response.getBytes(), 0, response.length());
					processed = com.other.AttachmentDescriptor.getByteArray(ret);
					conn.output.write(processed, 0, processed.length);
				}
			}
			else
			{
				String err = "HTTP/1.1 500\r\n\r\n";
				conn.output.write(err.getBytes(), 0, err.length());				
			}
		}
		catch (java.io.IOException e)
		{
		}
	}
	
	public void run()
	{
		Object[] currentList = null;
		byte[] buffer = null;
		int removeCount = 0;
		int count = 0;
		ClientConnection currentConn = null;
		
		// Ends once idleCycles exceeds 5, which means after six counted idle sleeps.
		while (idleCycles <= 5)
		{
			count++;
			currentList = getConnections();
			removeCount = 0;
			// Scratch space for one read; the bytes are copied into the connection's own buffer,
			// which accumulates the request across passes.
			buffer = new byte[160000];
			
			//Loop through each connection and process
			for (int loop = 0;loop < currentList.length;loop++)
			{
				currentConn = (ClientConnection)currentList[loop];
				try
				{
					// A poll that finds no pending bytes counts toward the timeout; with 50 ms
					// sleeps while any connection exists, 2400 polls take at least 120 seconds.
					int available = currentConn.input.available();
					DebugLog.debug(new StringBuffer("Available: ").append(loop).append(" ").append(available).toString());
					if (available == 0)
					{
						currentConn.lastActivity++;
						// Thrown as an IOException so the general handler below sends an error
						// page, closes the socket and removes the connection.
						if (currentConn.lastActivity > 2400)
							throw new java.io.IOException("Timeout");
					}
					//Read to the end of the request
					while (currentConn.outputLength == 0 && available > 0)
					{
						// Any arrival of data resets the idle counter; the loop runs only while
						// the connection is unanswered (outputLength 0) and bytes remain.
						currentConn.lastActivity = 0;
						DebugLog.debug(new StringBuffer("About to read from: ").append(loop).toString());
						int readCount = currentConn.input.read(buffer, 0, 160000);
						// A non-positive read count clears available, which leaves the read loop.
						if (readCount > 0)
						{
							currentConn.inputLength += readCount;
							currentConn.buffer.write(buffer, 0, readCount);
							//see if we have the entire thing read
							available = currentConn.input.available();
							// Dispatch waits until no more bytes are pending and the buffer
							// reports a complete body; otherwise the request is finished on a
							// later pass.
							if (available == 0 && currentConn.buffer.isBodyComplete())
							{
								String s = currentConn.buffer.toString(0);
								if (s.regionMatches(true, 0, "POST", 0, 4))
								{
									Object data = null;
									// A POST is answered only when getPostStuff returns data;
									// otherwise the connection stays queued and eventually times
									// out.
									data = HttpHandler.getPostStuff(s);
									if (data != null)
									{
										writeResponse(currentConn);
										// Marks the connection answered, which stops the read loop
										// for it.
										currentConn.outputLength = 1;
										//Close the socket
										currentConn.output.close();
										currentConn.socket.close();
										removeConnection(loop - removeCount);
										removeCount++;
									}
								}
								else if (s.regionMatches(true, 0, "GET", 0, 3) || s.regionMatches(true, 0, "HEAD", 0, 4))
								{
									// GET and HEAD are handled only once the blank line ending the
									// headers has arrived.
									if (s.indexOf("\r\n\r\n") > 0)
									{
										// The path starts at offset 5; "GET /img/a.gif HTTP/1.1"
										// yields "img/a.gif", while for HEAD it keeps the slash,
										// which is stripped below. Paths containing '?' or of five
										// characters or fewer go to writeResponse instead.
										int endIndex = s.indexOf(' ', 5);
										String path = null;
										if (endIndex > 5)
										{
											path = s.substring(5, endIndex);
											if (path.indexOf('?') >= 0 || path.length() <= 5)
												path = null;
										}
										if (path != null)
										{
											long resourceLength = -1;
											long resourceTime = -1;
											//Strip the leading /
											if (path.length() > 1 && path.charAt(0) == '/')
											{
												path = path.substring(1);
											}
											InputStream is = null;
											try
											{
												try
												{
													// Strips the configured URL prefix, minus its own
													// leading slash, from the front of the path; any
													// failure reading the setting leaves the path as it
													// is.
													String prefix = (String)ConfigInfo.getInstance().getHashtable(ConfigInfo.STRINGS).get("sURLPREFIX");
													if (prefix != null && prefix.length() > 0 && prefix.charAt(0) == '/')
														prefix = prefix.substring(1);
													if (prefix != null && prefix.length() > 0 && path.indexOf(prefix) == 0)
														path = path.substring(prefix.length());
												}
												catch (java.lang.Exception exception) {}
												// A second strip handles the slash left after the
												// prefix is removed.
												if (path.length() > 1 && path.charAt(0) == '/')
												{
													path = path.substring(1);
												}
												if (path.toLowerCase().equals("fastbugtrack.wsdl"))
												{
													String wsdlResponse = HttpHandler.HTTP_OK;
													wsdlResponse = new StringBuffer(wsdlResponse).append("Content-Type: text/xml\r\nContent-Disposition: filename=FastBugTrack.wsdl\r\n\r\n").toString();
													wsdlResponse = new StringBuffer(wsdlResponse).append(SoapHelper.getWsdl()).toString();
													currentConn.output.write(wsdlResponse.getBytes(), 0, wsdlResponse.length());
												}
												else
												{
													is = ResourceLoader.getInstance("").getResourceStream(path);
													// Packaged resources come first; a file is used only
													// if the path contains no ".." and stays inside the
													// working directory.
													if (is == null)
													{
														//Fall back to the file system
														if (path.indexOf("..") >= 0)
															throw new java.lang.Exception("Invalid filename");
														java.io.File f = new java.io.File(path);
														if (!isInsideWorkingDirectory(f))
															throw new java.lang.Exception("Invalid filename");
														is = new java.io.FileInputStream(f);
														resourceLength = f.length();
														resourceTime = f.lastModified();
													}
													else
													{
														// Size and time come from the zip entry; an unknown
														// size or time is not positive, so the matching
														// header is left out.
														java.util.zip.ZipEntry e = ResourceLoader.getInstance("").getEntry(path);
														resourceLength = e.getSize();
														resourceTime = e.getTime();
													}
													// Headers use a GMT date with a 12-hour clock, for
													// both Date and Last-Modified.
													java.text.DateFormat df = new java.text.SimpleDateFormat("EEE, d MMMM yyyy hh:mm:ss z");
													df.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
													java.util.Date now = new java.util.Date();
													java.io.DataInputStream dis = new java.io.DataInputStream(is);
													String response = HttpHandler.HTTP_OK;
													response = new StringBuffer(response).append("Date: ").append(df.format(now)).append("\r\n").append("Server: FastBugTrack/").append(BugTrack.version).append("\r\n").toString();
													if (resourceLength > 0)
														response = new StringBuffer(response).append("Content-Length: ").append(resourceLength).append("\r\n").toString();
													if (resourceTime > 0)
													{
														java.util.Date when = new java.util.Date(resourceTime);
														response = new StringBuffer(response).append("Last-Modified: ").append(df.format(when)).append("\r\n").toString();
													}
													// The type is chosen by the first extension found
													// after the start of the path, so ".html" already
													// matches ".htm" here; any other extension throws
													// before any header is written, and only the 404 is
													// sent.
													if (path.toLowerCase().indexOf(".htm") > 0)
														response = new StringBuffer(response).append("Content-Type: text/html\r\n\r\n").toString();
													else if (path.toLowerCase().indexOf(".ico") > 0)
														response = new StringBuffer(response).append("Content-Type: image/gif\r\n\r\n").toString();
													else if (path.toLowerCase().indexOf(".gif") > 0)
														response = new StringBuffer(response).append("Content-Type: image/gif\r\n\r\n").toString();
													else if (path.toLowerCase().indexOf(".jpg") > 0)
														response = new StringBuffer(response).append("Content-Type: image/jpeg\r\n\r\n").toString();		
													else if (path.toLowerCase().indexOf(".css") > 0)
														response = new StringBuffer(response).append("Content-Type: text/css\r\n\r\n").toString();		
													else if (path.toLowerCase().indexOf(".html") > 0)
														response = new StringBuffer(response).append("Content-Type: text/html\r\n\r\n").toString();		
													else
														throw new java.lang.Exception("Invalid file...");
													currentConn.output.write(response.getBytes(), 0, response.length());
													//Now read the file
													int read = 0;
													// Copies in 1000-byte chunks until read returns no
													// bytes.
													byte[] fileBuffer = new byte[1000];
													do 
													{
														read = dis.read(fileBuffer, 0, 1000);
														if (read > 0)
															currentConn.output.write(fileBuffer, 0, read);
													}
													while (read > 0);
												}
											}
											catch (java.lang.Exception e)
											{
												// Socket errors are not reported, but the 404 text
												// is still written.
												if (!(e instanceof java.net.SocketException))
													com.other.ExceptionHandler.handleException(e);
												String error = "HTTP/1.1 404\r\nContent-Type: text/html\r\n\r\nCould not find file...<br>";
												currentConn.output.write(error.getBytes(), 0, error.length());									
											}
											finally
											{
												// The resource stream is closed whether serving
												// succeeded or failed.
												if (is != null)
													try { is.close(); } catch (java.io.IOException ioe) {}
											}
										}
										else
											writeResponse(currentConn);
										// Every completed GET/HEAD, whether served here or by
										// writeResponse, ends with the socket closed and the entry
										// removed.
										currentConn.outputLength = 1;
										//Close the socket
										currentConn.output.close();
										currentConn.socket.close();
										removeConnection(loop - removeCount);
										removeCount++;
									}
								}
								else
								{
									// A request with fewer than 4 characters stays queued;
									// anything longer with an unsupported method gets a 501.
									if (s.length() >= 4)
									{
										String error = "HTTP/1.1 501\r\n\r\n";
										currentConn.output.write(error.getBytes(), 0, error.length());									
										currentConn.outputLength = 1;
										//Close the socket
										currentConn.output.close();
										currentConn.socket.close();
										removeConnection(loop - removeCount);
										removeCount++;
									}
								}
							}
						}
						else
							available = 0;
					}
				}
				catch (java.io.InterruptedIOException e)
				{
					// An interrupted read is reported, and the connection is kept for the next
					// pass.
					com.other.ExceptionHandler.handleException(e);
					currentConn.buffer.toString(0);
				}
				catch (java.lang.Exception e)
				{
					// Timeouts and other IOExceptions are not reported; any failure answers with a
					// 200 error page and drops the connection, and the nested catches keep a
					// second failure from ending run.
					if (!(e instanceof java.io.IOException))
						com.other.ExceptionHandler.handleException(e);
					//Output an error page and drop the connection
					try
					{
						currentConn.outputLength = 1;
						try 
						{
							String response = HttpHandler.HTTP_OK ;
							response = new StringBuffer(response).append("Content-Type: text/html\r\n\r\n").append("Invalid state - File too large?<br>").toString();
							currentConn.output.write(response.getBytes(), 0, response.length());
						}
						catch (java.lang.Exception e2)
						{
							if (!(e2 instanceof java.io.IOException))
								com.other.ExceptionHandler.handleException(e2);
						}				
						//Close the socket
						currentConn.output.close();
						currentConn.socket.close();
						removeConnection(loop - removeCount);
						removeCount++;
					}
					catch (java.lang.Exception exception)
					{
						if (!(exception instanceof java.io.IOException))
							com.other.ExceptionHandler.handleException(exception);
					}
				}
			}
			//sleep
			try
			{
				// Sleeps longer when no connections exist, and only those empty passes count
				// toward the idle limit.
				if (currentList.length == 0)
				{
					Thread.sleep(250);
					if (idleCountEnabled)
						idleCycles++;
				}
				else
					Thread.sleep(50);
			}
			catch (java.lang.Exception e)
			{
				com.other.ExceptionHandler.handleException(e);
			}
			// Every 20th pass runs mail checking on this same thread, so connection polling waits
			// until it finishes.
			if (count % 20 == 0)
				CheckMail.getInstance().process();
		}
		System.err.println("System exiting normally...");
		// The process terminates with status 1 when the idle limit is reached.
		System.exit(1);
	}
}
