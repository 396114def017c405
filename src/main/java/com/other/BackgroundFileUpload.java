/*
 * Handles browser file uploads by writing each file to "<id>.up" in the working directory. Each
 * upload is recorded in a static table keyed by id, together with its session, and the answer is
 * JSON giving the name, type, size, id, and get and delete links. Later requests carrying getfile
 * or delfile stream the file back or remove it, but only for the same session. Temp files older
 * than three days are purged when an instance is built and, at most hourly, inside processFull.
 */
package com.other;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class BackgroundFileUpload implements Action {
	public static final String UPLOADFILTER = "FileUpload";
	/**
	 * Shared by all instances and the static helpers. Keyed by the upload id that also names the
	 * temp file, so processFull creates an entry together with its "<id>.up" file, and remove or
	 * cleanTemporaryFiles drop both.
	 */
	private static Hashtable<Integer, FileStruct> mFileStructs = new Hashtable<Integer, FileStruct>();
	/**
	 * Next upload id; processFull increments it once for each upload it stores.
	 */
	public static int COUNTER = 1;
    /**
     * Time of the last purge; processFull compares it with the clock so that purges run at most
     * once an hour.
     */
    public static long mLastCleanTime = 0;
	// three days
	public static final long CLEAN_AGE = 259200000L;
	
	public BackgroundFileUpload() {
		cleanTemporaryFiles(CLEAN_AGE, System.currentTimeMillis());
        mLastCleanTime = System.currentTimeMillis();
	}

	public static class FileStruct {
		public int mId;
		public String mFilename;
		public String mContentType;
		public int mSize;
		public String mLocalFilename;
		public String mSessionId;
		public MyByteArrayOutputStream mbaos;
		public String mType;
		
		/**
		 * Reopens the saved temp file as a new stream on each call and marks the whole range
		 * 0..mSize. This replaces any stream from an earlier call, so cleanup releases only the
		 * latest one.
		 */
		public MBAOSMarker getContents() throws FileNotFoundException {
			mbaos = new MyByteArrayOutputStream(mLocalFilename);
			return new MBAOSMarker(mbaos, 0, mSize);
		}
		public void cleanup() {
			if (mbaos != null) {
				try {
					mbaos.cleanup();
				}
				catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
		}
	}
	
	public static FileStruct getFileStruct(int id) {
		return mFileStructs.get(id);
	}
	
	public static FileStruct removeFileStruct(int id) {
		return mFileStructs.remove(id);
	}
	
	/**
	 * Registers an entry with only its id set, so getFileStruct finds it while the session,
	 * filename and local file stay null.
	 */
	public static void insertBogusFileStructForTesting(int id) {
		FileStruct debug = new FileStruct();
		debug.mId = id;
		mFileStructs.put(debug.mId, debug);
	}
	
	@Override
	public void process(Request req) {
		// When the request carries a BACKGROUND_FILE_UPLOAD table, only the exceptions
		// LongRunningThread collected in it are reported, and no upload or answer is produced.
		Hashtable ht = (Hashtable) req.mCurrent.get("BACKGROUND_FILE_UPLOAD");
		if (ht != null) {
			Vector v = LongRunningThread.getExceptions(ht);
			if (v != null) {
				ExceptionHandler.handleExceptions(v);				
			}
			return;
		}
		if (ContextManager.getGlobalProperties(0).get("disableBackgroundFileUploadLrt") != null) {
			processFull(req);
		}
		else {
			processFull(req);
		}
	}
	
	public static void processFull(Request req) {
	    // Example: with the last purge at time T, a request at T + 1 hour + 1 ms runs a purge and
	    // moves the mark, so purges happen only when requests arrive.
	    if (mLastCleanTime + RelativeDate.MILLIS_PER_HOUR < System.currentTimeMillis()) {
		    mLastCleanTime = System.currentTimeMillis();
		    cleanTemporaryFiles(CLEAN_AGE, mLastCleanTime);
	    }

	    // the links of the answer below: getfile shows this session's upload, delfile removes an upload
	    String getfile = req.getAttribute("getfile");
	    String delfile = req.getAttribute("delfile");
	    // The delete answer is always an empty file list, whether or not anything was removed;
	    // removal needs the entry's session to match the caller's.
	    if (delfile.length() > 0) {
	    	FileStruct del = getFileStruct(Integer.parseInt(delfile));
	    	if (del != null && req.mSessionId != null && req.mSessionId.equals(del.mSessionId)) {
	    		remove(del.mId);
	    	}
	    	req.mCurrent.put("RAW", HttpHandler.HTTP_OK + "Content-Type: application/json\r\n\r\n{\"files\":[]}");
	    	return;
	    }
	    if (getfile.length() > 0) {
	    	FileStruct got = getFileStruct(Integer.parseInt(getfile));
	    	try {
	    		// An unknown id and another session's upload both end in the same 404, so the two
	    		// cases look alike to the caller.
	    		if (got == null || !got.mSessionId.equals(req.mSessionId)) throw new FileNotFoundException(getfile);
	    		req.mCurrent.put("RAWINPUTSTREAM", new FileInputStream(got.mLocalFilename));
	    		// The header is built here while the file itself is handed over as RAWINPUTSTREAM;
	    		// the sandbox policy and an inline disposition with the short name govern how the
	    		// browser shows it.
	    		req.mCurrent.put("RAW", HttpHandler.HTTP_OK + "Content-Type: " + got.mContentType + "\r\n"
	    			+ WriteWorker.secureHeaders() + "Content-Security-Policy: sandbox\r\n"
	    			+ "Content-Disposition: inline; filename=\"" + ModifyBug.getAttachShortName(got.mFilename) + "\"\r\n\r\n");
	    	}
	    	catch (FileNotFoundException ex) {
	    		req.mCurrent.put("RAW", "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n");
	    	}
	    	return;
	    }

        Debug.println(UPLOADFILTER, "");
	    // Logs every request key, but logs the upload itself only by its length, which keeps file
	    // contents out of the debug output.
	    Enumeration en = req.mCurrent.keys();
	    while (en.hasMoreElements()) {
	    	String key = (String) en.nextElement();
	    	Debug.println(UPLOADFILTER, "Key: " + key);
	    	if (key.equals("files[]")) {
	    		Debug.println(UPLOADFILTER, "  " + req.mCurrent.get(key).toString().length());
	    	}
	    	else {
	    		Debug.println(UPLOADFILTER, "  " + req.mCurrent.get(key).toString());
	    	}
	    }
		FileStruct fs = new FileStruct();
		// Ids start at 1 and grow by one per upload, so the first upload is saved as "1.up".
		fs.mId = COUNTER++;
		fs.mSessionId = req.mSessionId;
		fs.mFilename = (String) req.mCurrent.get("files[]Filename");
		fs.mContentType = (String) req.mCurrent.get("files[]ContentType");
		JsonArray jsonArray = new JsonArray();
		JsonObject file = new JsonObject();
		file.addProperty("name", fs.mFilename);
	    file.addProperty("type", fs.mContentType);
	    
	    Object contents = req.mCurrent.get("files[]");
		if (contents != null) {
			// Size is the String length for inline content, or mEnd - mStart for a marker (start
			// 100 and end 612 give 512). Any other type, or no content, leaves the size at 0.
			if (contents instanceof String) {				
				fs.mSize = contents.toString().length();
			}
			else if (contents instanceof MBAOSMarker) {
				MBAOSMarker marker = (MBAOSMarker) contents;
				fs.mSize = marker.mEnd - marker.mStart;
			}
			else {
				ExceptionHandler.addMessage("Unknown attachment type... ");
			}
		}
		
	    FileOutputStream fos = null;
	    try {
		    // A relative name puts the file in the process working directory, the same place
		    // remove and cleanTemporaryFiles look.
		    fs.mLocalFilename = fs.mId + ".up";
			fos = new FileOutputStream(fs.mLocalFilename);
			AttachmentFileHelper.writeContentsToOutputStream(contents, fos);
			fos.close();
	    }
	    catch (Exception ex) {
	    	ExceptionHandler.handleException(ex);
	    }
	    finally {
	    	try {
	    		if (fos != null) {
	    			fos.close();
	    		}
	    	}
	    	catch (Exception ex) {
	    		ExceptionHandler.handleException(ex);
	    	}
	    }
	    // The entry is registered even when writing failed, because that exception is only
	    // reported.
	    mFileStructs.put(fs.mId, fs);
		
		// A rand value set earlier in the request is reused in the links; otherwise the current
		// time in milliseconds is used.
		String rand = (String) req.mCurrent.get("RAND_SET_EARLIER");
        if (rand == null) {
		    rand = "" + System.currentTimeMillis();
	    }
		String urlprefix = "<SUB sURLPREFIX>/<SUB sURLPREFIXFILE>?rand=" + rand;
		urlprefix = HttpHandler.subst(urlprefix, req, null);
		file.addProperty("size", fs.mSize);
	    file.addProperty("id", fs.mId);
	    file.addProperty("url", urlprefix + "&page=com.other.BackgroundFileUpload&getfile=" + fs.mId);
	    file.addProperty("delete_url", urlprefix + "&page=com.other.BackgroundFileUpload&delfile=" + fs.mId);
	    file.addProperty("delete_type", "GET");
        jsonArray.add(file);
		JsonObject jsonObj = new JsonObject();
		jsonObj.add("files", jsonArray);
		Debug.println(UPLOADFILTER, "Response: " + jsonObj.toString());
	    if (req.mCurrent.get("redirect") != null) {
	    	String redirect = (String) req.mCurrent.get("redirect");
	    	// keep the raw response header intact
	    	redirect = redirect.replace("\r", "").replace("\n", "");
	    	try {
				// Each %s in the redirect template becomes the URL-encoded JSON answer; if
				// encoding fails, the template keeps %s and is still sent.
				redirect = redirect.replace("%s", URLEncoder.encode(jsonObj.toString(), MyByteArrayOutputStream.getBugCharset()));
			}
			catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
	    	req.mCurrent.put("RAW", "HTTP/1.0 302 Found\r\nLocation: " + redirect + "\r\nContent-Length: 0\r\n\r\n");
	    }
	    else {
		    // Without a redirect, the JSON is also kept under "response" and sent as the body of a
		    // 200 answer.
		    req.mCurrent.put("response", jsonObj.toString());
		    StringBuffer sb = new StringBuffer(HttpHandler.HTTP_OK
				+ "Content-Type: application/json\r\n"
		    	+ "Date: " + ClientThread.rfc1123Format.format(HttpHandler.currentDate) + "\r\n"
		    	+ "\r\n\r\n");
		    sb.append(jsonObj.toString());
		    req.mCurrent.put("RAW", sb.toString());
	    }
	}

	/**
	 * Deletes the temp file if it is present and drops the entry; a missing file or entry is not
	 * treated as an error.
	 */
	public static void remove(int id) {
		File f = new File(id + ".up");
		if (f.exists()) {
			f.delete();
		}
		removeFileStruct(id);
	}
	
	public static void cleanTemporaryFiles(long age, long currentTime) {
		Debug.println(UPLOADFILTER, "Clean files...");
		File workDir = new File(".");
		File[] files = workDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".up");
			} 
		});
		// files is null when the directory cannot be listed, and the loop test then does no work.
		for (int c = 0; files != null && c < files.length; c++) {
			// Example: with an age of three days, a file last modified four days ago is older than
			// the cutoff and is deleted.
			if (files[c].lastModified() + age < currentTime) {
				files[c].delete();
				try {
					String filename = files[c].getName();
					// Strips the three-character ".up" suffix to recover the id, so "42.up" gives
					// 42. A name that is not a number is reported, but its file has already been
					// deleted.
					int id = Integer.parseInt(filename.substring(0, filename.length() - 3));
					Debug.println(UPLOADFILTER, "Deleting: " + files[c].getName() + "(" + id + ")");
					mFileStructs.remove(id);
				}
				catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
		}
	}

}
