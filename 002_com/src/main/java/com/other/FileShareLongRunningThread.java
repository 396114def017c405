/*
 * Serves files from per-user and per-group directories under "FileShare", reading its Request from
 * the constructor's parameter table under FILESHAREREQUEST. When the request carries a non-empty
 * "sharepath", the path is checked against the user's login-id share and each group share. If the
 * check passes, HTTP headers and the file bytes are written straight to the client's output
 * stream. Without a sharepath, the user's share and group shares are listed as HTML download links
 * returned under "FileShares". The user's group list drives both the access check and the listing.
 */
package com.other;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class FileShareLongRunningThread extends LongRunningThread {

	/**
	 * Key under which the caller stores the Request in the parameter table; executeOperation reads
	 * it back with this key.
	 */
	public static final String FILESHAREREQUEST = "FileShareRequest";
	
	private Hashtable mParameters = null;
	
	public FileShareLongRunningThread( String id, Hashtable params ) {
		super(id);
		mParameters = params;
	}	

	private Object getParameter(String param) {
		return mParameters.get(param);
	}

	/**
	 * Replaces the five HTML-special characters with entities so a path can be shown as link text,
	 * e.g. "a<b&c" becomes "a&lt;b&amp;c"; every other character passes through unchanged.
	 */
	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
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

	// true if the path lies inside the FileShare directory of the given user or group
	private static boolean isInShare(String path, String shareName) throws IOException {
		// Canonical paths resolve "..", so "FileShare/bob/../alice/x" is judged as inside alice's
		// share. The appended separator stops "FileShare/bob2/x" from matching share "bob", and
		// the share directory itself does not match.
		String shareDir = new File("FileShare", shareName).getCanonicalPath() + File.separator;
		return new File(path).getCanonicalPath().startsWith(shareDir);
	}

	@Override
	protected void executeOperation() throws Exception {

		
		Request req = (Request)mParameters.get(FILESHAREREQUEST);
		 
		BugManager bm = ContextManager.getBugManager(req);
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		Vector groups = up.mGroupName;
	
		
		String sharepath = req.getAttribute("sharepath");
		
		
		// Any non-empty sharepath takes the download branch and returns from it; a missing or
		// empty one falls through to the listing below.
		if( sharepath != null && sharepath.length() > 0 ) {
			boolean allowed = false;
			//check if the user's home directory matches the share path
			if( isInShare(sharepath, up.mLoginId) ) {
				allowed = true; 
			}
			
			//check if the share path matches one of the groups the user belongs to
			Enumeration e = groups.elements();
			while( e.hasMoreElements() ) {
				String s = (String)e.nextElement();
				Group g = bm.getGroup(s);
				// Group names are reduced with onlyLettersAndDigits, as in the listing, so the
				// checked directory is the same one whose files were offered as links.
				if( isInShare(sharepath, Util.onlyLettersAndDigits(g.mGroupName)) ) {
					allowed = true;
					break;
				}
			}
			
			
			File f = new File(sharepath);
			// A path outside every share and a missing file give the same error page.
			if (!allowed || !f.exists() ) {
				Hashtable response = new Hashtable();
				response.put("page", "com.other.error");
				response.put("errorMessage", "Could not find file");
				setResponse(response);
				return;
			}
			
			//copy the file
			try {
				Debug.println("FileShare", "copying " + sharepath);
				// Headers and body are written directly to the client stream rather than returned
				// as a page.
				ClientStruct cs = (ClientStruct)req.mCurrent.get("ClientStruct");
				
				long fileSize = -1;
				long lastModified = -1;
				
				InputStream is = new FileInputStream(f);
				fileSize = f.length();
				lastModified = f.lastModified();
				
				String out = HttpHandler.HTTP_OK;

				Date currentDate = new Date();
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.ENGLISH);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));

				df.setTimeZone(TimeZone.getTimeZone("GMT"));

				out += "Date: " + df.format(currentDate) + "\r\n";
				out += "Server: FastBugTrack/" + BugTrack.mVersion + "\r\n";

				// An empty file (length 0) is sent without a Content-Length header.
				if (fileSize > 0) {
					out += "Content-Length: " + fileSize + "\r\n";
				}

				if (lastModified > 0) {
					Date modDate = new Date(lastModified);
					out += "Last-Modified: " + df.format(modDate) + "\r\n";
				}
				
				// The attachment name is the last segment after splitting on the platform
				// separator, e.g. "FileShare/bob/report.txt" gives "report.txt" where the
				// separator is '/'.
				Vector paths = Util.string2Vector(sharepath, File.separator);
				out += "Content-Disposition: attachment; filename=" + paths.lastElement() + "\r\n";
				
				out += WriteWorker.secureHeaders();
				// The extra blank line ends the header block; the raw file bytes follow
				// immediately.
				out += "Content-Type: application/octet-stream\r\n\r\n";
				
				// The length passed is the encoded byte count of the header.
				cs.mOs.write(out.getBytes(), 0, out.getBytes().length );
			
				DataInputStream dis = new DataInputStream(is);
				
				byte[] filebuffer = new byte[1000];
				
				int bytesRead = 0;
				int total = 0;
				do {
					// Reads up to 1000 bytes at a time; the loop ends once read returns -1 at end
					// of stream.
					bytesRead = dis.read(filebuffer,0,1000);
					if( bytesRead > 0 ) {
						cs.mOs.write(filebuffer, 0, bytesRead);
						total += bytesRead;
					}
				} while(bytesRead > 0);
				
				dis.close();

			} catch( Exception ex ) {
				ex.printStackTrace();
			}
			
			// This branch returns only the "ClientStructClosed" flag, never a page, whether or not
			// the copy succeeded.
			Hashtable response = new Hashtable();
			response.put("ClientStructClosed", "1");
			setResponse(response);
			return;

		}
		
		
		StringBuffer fileShares = new StringBuffer();
		
		File dir = new File("FileShare/" + up.mLoginId );
		String path = "";
		if( dir.exists() ) {
			
			String[] fileList = dir.list();
			StringBuffer fileListBuf = new StringBuffer();
			if( fileList != null ) {
				Arrays.sort(fileList);
				// Files appear in reverse sorted order, e.g. names a, b, c are listed c, b, a.
				for( int i = fileList.length - 1; i >= 0; i-- ) {
					path = dir + File.separator + fileList[i];
					// The path is URL-encoded inside the link so it returns as sharepath, and
					// HTML-escaped as the visible text.
					fileShares.append("<a href=\"<SUB URLADD>&page=com.other.FileShare&sharepath=" + UrlEncoder.encode(path) + "\">" + escapeHtml(path) + "</a><br>");
				}
			}
		}
		
		
		Enumeration e = groups.elements();
		while( e.hasMoreElements() ) {
			String s = (String)e.nextElement();
			Group g = bm.getGroup(s);
			String name = Util.onlyLettersAndDigits(g.mGroupName);
			dir = new File( "FileShare/" + name );
			if( dir.exists() ) {
				
				String[] fileList = dir.list();
				StringBuffer fileListBuf = new StringBuffer();
				if( fileList != null ) {
					Arrays.sort(fileList);
					for( int i = fileList.length - 1; i >= 0; i-- ) {
						path = dir + "/" + fileList[i];
						fileShares.append("<a href=\"<SUB URLADD>&page=com.other.FileShare&sharepath=" + UrlEncoder.encode(path) + "\">" + escapeHtml(path) + "</a><br>");
					}
				}
			}
		}
		
		Hashtable response = new Hashtable();
		// An empty string when none of the share directories exist or contain files.
		response.put("FileShares", fileShares.toString());
		setResponse(response);
		

	}

}
