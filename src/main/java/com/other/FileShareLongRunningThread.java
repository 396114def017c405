/*
 * Long-running operation behind the file share page, driven by the Request stored under
 * FILESHAREREQUEST in the parameter table. With a "sharepath" attribute, it checks that the path
 * lies under FileShare/<login> or FileShare/<group> for one of the user's groups. It then writes
 * raw HTTP headers and the file bytes straight to the client's stream. Without "sharepath" it
 * builds an HTML list of download links for those directories. Either way the result goes back
 * through setResponse.
 */
package com.other;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class FileShareLongRunningThread extends LongRunningThread {
	public static final String FILESHAREREQUEST = "FileShareRequest";
	private Hashtable mParameters = null;
	
	public FileShareLongRunningThread(String id, Hashtable params) {
		super(id);
		mParameters = params;		
	}
	
	private Object getParameter(String param) {
		return mParameters.get(param);
	}

	/**
	 * The trailing separator keeps "FileShare/bob" from matching "FileShare/bobby/x", and
	 * canonical paths resolve ".." so "FileShare/bob/../alice/f" falls outside bob.
	 */
	private static boolean isInside(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Replaces the five HTML-special characters &, <, >, double quote and single quote with
	 * entities so file names can be shown in link text.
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

	protected void executeOperation() throws Exception {
		Request req = (Request)mParameters.get(FILESHAREREQUEST);
		BugManager bm = ContextManager.getBugManager(req);
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		Vector groups = up.mGroupName;
		String sharepath = req.getAttribute("sharepath");
		if ((sharepath != null) && (sharepath.length() > 0)) {
			File f = new File(sharepath);
			boolean allowed = false;
			if (isInside(new File("FileShare/" + up.mLoginId), f)) {
				allowed = true;
			}
			Enumeration e = groups.elements();
			// Group names go through onlyLettersAndDigits, the same transformation as in the
			// listing below, so allowed paths match the directories that were offered.
			while (!allowed && e.hasMoreElements()) {
				String s = (String) e.nextElement();
				Group g = bm.getGroup(s);
				if (isInside(new File("FileShare/" + Util.onlyLettersAndDigits(g.mGroupName)), f)) {
					allowed = true;
					break;
				}
			}
			// A disallowed path and a missing file give the same message, so the response does not
			// tell which one happened.
			if (!allowed || !f.exists()) {
				Hashtable response = new Hashtable();
				response.put("page", "com.other.error");
				response.put("errorMessage", "Could not find file");
				setResponse(response);
				return;
			}
			
			try
			{
				Debug.println("FileShare", "copying " + sharepath);
				ClientStruct cs = (ClientStruct)req.mCurrent.get("ClientStruct");
				
				long fileSize = -1;
				long lastModified = -1;
				InputStream is = new FileInputStream(f);
				fileSize = f.length();
				lastModified = f.lastModified();
				
				String out = HttpHandler.HTTP_OK;
				Date currentDate = new Date();
				SimpleDateFormat sdf = Util.getSimpleDateFormat("EEE, d MMMM yyyy hh:mm:ss z");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				out += "Date: " + sdf.format(currentDate) + "\r\n" +
					"Server: FastBugTrack/" + BugTrack.mVersion + "\r\n";
						
				// Headers for size and modification time are left out when the value is 0 or less,
				// which is what length and lastModified report when they cannot read the file.
				if (fileSize > 0) {
					out += "Content-Length: " + fileSize + "\r\n";
				}
			
				if (lastModified > 0) {
					Date modDate = new Date(lastModified);
					out += "Last-Modified: " + sdf.format(modDate) + "\r\n";
				}
				Vector paths = Util.string2Vector(sharepath, File.separator);
				// The download name is the last segment of sharepath split on the platform
				// separator.
				out += "Content-Disposition: attachment; filename=" + paths.lastElement() + "\r\n";
				out += WriteWorker.secureHeaders();
				out += "Content-Type: " + "application/octet-stream" + "\r\n\r\n";
				cs.mOs.write(out.getBytes(), 0, out.getBytes().length);
	
				DataInputStream dis = new DataInputStream(is);
				byte[] filebuffer = new byte[1000];
	
				int bytesRead = 0;
				int total = 0;
				// Copies in 1000-byte chunks until read returns -1 at end of file.
				do {
					bytesRead = dis.read(filebuffer, 0, 1000);
					if (bytesRead > 0) {
						cs.mOs.write(filebuffer, 0, bytesRead);
						total += bytesRead;
					}
				} while (bytesRead > 0);
				dis.close();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
			Hashtable response = new Hashtable();
			// Tells the caller that the output was written directly and that no page should be
			// rendered on this connection.
			response.put("ClientStructClosed", "1");
			setResponse(response);
			return;
		}		
		
		StringBuffer fileShares = new StringBuffer();
		File dir = new File("FileShare/" + up.mLoginId);
		if (dir.exists()) {
			String[] fileList = dir.list();
			StringBuffer foundFiles = new StringBuffer();
			if (fileList != null) {
				Arrays.sort(fileList);
				// Sorting ascending and walking from the end lists names in descending order, for
				// example "b" before "a".
				for (int i = fileList.length - 1; i >= 0; i--) {
					String path = dir + File.separator + fileList[i];
					fileShares.append("<a href=\"<SUB URLADD>&page=com.other.FileShare&sharepath=" + UrlEncoder.encode(path) + "\">" + escapeHtml(path) + "</a><br>");
				}
			}					
		}
		Enumeration e = groups.elements();
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			Group g = bm.getGroup(s);
			String name = Util.onlyLettersAndDigits(g.mGroupName);
			dir = new File("FileShare/" + name);
			if (dir.exists()) {
				String[] fileList = dir.list();
				StringBuffer foundFiles = new StringBuffer();
				if (fileList != null) {
					Arrays.sort(fileList);
					for (int i = fileList.length - 1; i >= 0; i--) {
						// Group paths are joined with "/" while the user directory above uses
						// File.separator.
						String path = dir + "/" + fileList[i];
						fileShares.append("<a href=\"<SUB URLADD>&page=com.other.FileShare&sharepath=" + UrlEncoder.encode(path) + "\">" + escapeHtml(path) + "</a><br>");
					}
				}					
			}
		}
		Hashtable response = new Hashtable();
		response.put("FileShares", fileShares.toString());
		setResponse(response);
		return;		
	}
}
