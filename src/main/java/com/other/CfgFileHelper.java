/*
 * Reads and writes the ".cfg" configuration files of one context through FileHelper, and also
 * parses config files stored in a zip. One instance exists per context id, handed out by
 * getInstance. init must run before loadCfg, storeCfg or deleteCfgData, since they use the
 * ConfigInfo it fetches. loadCfg and readJarStream first peek at the first line to choose charset
 * handling, then reopen the file to parse it.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class CfgFileHelper extends FileHelper implements ICfgStorageHelper {

	private ConfigInfo ci = null;
	/**
	 * Taken at construction; the instance table is keyed by the same id, so getInstance swapping
	 * mBugManager keeps it consistent.
	 */
	private int mContextId = mBugManager.mContextId;
	/**
	 * Instances keyed by Integer context id.
	 */
	private static Hashtable mInstanceTable = new Hashtable();	


	private CfgFileHelper(BugManager bm) {
		super(bm, ".cfg");
	}

	public static CfgFileHelper getInstance(BugManager bm) {
		Integer i = new Integer(bm.mContextId);
		if (mInstanceTable.get(i) == null) {
			CfgFileHelper instance = new CfgFileHelper(bm);
			mInstanceTable.put(i, instance);
		}

		CfgFileHelper ret = (CfgFileHelper) mInstanceTable.get(i);
		// A reused instance gets the caller's latest BugManager.
		ret.mBugManager = bm;
		return ret;
	}

	public void doReset() {
	}
	
	public void doLoad(long id, boolean fromTemplate) {
	}
	
	public void init() throws IOException {
		
		ci = ContextManager.getConfigInfo(mContextId);
		// Clears the master table and user tag dropdowns before reloading strings and config
		// files.
		ci.mMasterHashtable = new Hashtable();
		ci.mUserTagsDropdownHashtable = new DropdownHashtable(); 
		ci.loadStrings();
		ci.loadConfigFiles();
	}

	public Hashtable loadCfg(String name, Hashtable hash) throws SelroriaDataAccessException, FileNotFoundException {
	
		try {
			String dir = ci.getWorkDir();
			boolean checkCharset = false;
			// This first reader only peeks: a leading comma on the first line turns on
			// checkCharset for the real read.
			BufferedReader br = getBufferedReader(name + mExtension);
			
			String firstLine = br.readLine();
			br.close();
			if(firstLine != null && firstLine.startsWith(",")){
				checkCharset = true;
			}
			if (name.equals(ConfigInfo.SERVER) && mContextId == 0) {
				dir = ".";
			}else if (name.equals(ConfigInfo.SERVER) && hash instanceof java.util.Properties) {
				Properties props = (java.util.Properties) hash;
				props.load(getBufferedReader(name+mExtension, checkCharset, true ));
				props = BugTrack.stylesheetCorrection(props);
				return props;
			}
			br = getBufferedReader(name+mExtension, checkCharset, true );
			hash = ConfigInfo.decodeCfgInfo(br, name, hash, false, -1);
			
			br.close();
	
		} catch(FileNotFoundException fnfe) {
			// Rethrown unchanged so callers can tell a missing file from a broken one; other
			// errors are logged and wrapped.
			throw fnfe;
	
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Load " + name + ": Cfg Data Access Exception");
		}
	
		return hash;
	}

	public void storeCfg(String name, Hashtable hash, char cSep) throws SelroriaDataAccessException {
		storeCfg(name, hash, cSep, null);
	}
	
	public void storeCfg(String name, Hashtable hash, char cSep, String bugDir) throws SelroriaDataAccessException {
		
		try {
			String sep = cSep+"";
			String dir = ci.getWorkDir();
			// The target directory is bugDir when given, "." for the context-0 server file, and
			// the work directory otherwise.
			boolean escapeSlashes = name.equals(ConfigInfo.SERVER);
			if(bugDir != null){
				
				dir = bugDir;
			}else if (name.equals(ConfigInfo.SERVER) && mContextId == 0) {
				dir = ".";
			}
			byte[] byteArray = AttachmentDescriptor.getByteArray(ConfigInfo.getHashBuffer(hash, sep, escapeSlashes), true, ',');	
				storeFile(dir, name + ".cfg", byteArray);
			return;
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Store " + name + ": Cfg Data Access Exception");
		}
	
			
	}

	public boolean deleteCfg(String name) throws Exception {
		String filename = name + ".cfg";
		// Returns true whenever deleteFile returns normally; failures surface as exceptions.
		deleteFile(filename);
		return true;
	}


	public void deleteCfgData() throws Exception {
		Enumeration defs = ConfigInfo.defConfigs.elements();
		while(defs.hasMoreElements()) {
			String name = (String)defs.nextElement();
			// Server, filters, control and install files are kept; each failed delete is printed
			// and skipped.
			if( !name.equals(ConfigInfo.SERVER) &&
				!name.equals("filters") &&
				!name.equals("control") &&
				!name.equals("install")) {
			
				Debug.println("deleteCfgData:"+name);
				File f = new File(ci.getWorkDir(), name + ".cfg" );
				if ( f.exists() ) {
					if ( !f.delete() )
						System.out.println("Unable to remove : " + name);
				}
			}
		}
		// Each configured language file, named LANG plus the language key, is removed too.
		Hashtable langs = ci.getHashtable(ci.LANGUAGES);
		Enumeration eLangs = langs.keys();
		while (eLangs.hasMoreElements()) {
			String langName = (String)eLangs.nextElement();
			File f = new File(ci.getWorkDir(), ConfigInfo.LANG+langName + ".cfg" );
			if ( f.exists() ) {
				if ( !f.delete() )
					System.out.println("Unable to remove : " + langName);
			}
		}
	}

	public static Hashtable readJarStream(String fn) throws java.io.IOException {
		return readJarStream(ZipReader.getInstance(), fn);
	}

	public static Hashtable readJarStream(ZipReader zr, String fn) throws java.io.IOException {
		
        InputStream is = zr.readFile(fn);
       
        Hashtable hash = new Hashtable();

        // A missing file yields an empty table.
        if (is == null)
            return hash;
            
        boolean checkCharset = false;

        BufferedReader br = BugManager.getProperBufferedReader(is);
        
        String firstLine = br.readLine();
        br.close();
        
        // Charset checking is flagged by a leading ',' for ".cfg" files and a leading 'c'
        // otherwise; the stream is then opened again to parse.
        char charCheck =(fn.endsWith(".cfg"))?',':'c';
		if(firstLine != null && firstLine.length() > 0 && firstLine.charAt(0) == charCheck){
			checkCharset = true;
		}
		 is = zr.readFile(fn);
		br = BugManager.getProperBufferedReader(is, checkCharset, charCheck == ',');
		
		String line;
        while ((line = br.readLine()) != null ) {
        	// Lines starting with '#' are skipped. Other lines split at the first comma, and a
        	// line without a comma maps to itself. A "##FITstart" value collects following lines
        	// until "##FITend". Example: "a,##FITstart", "x", "y", "##FITend" gives a -> "x\ny\n".
        	if (line.indexOf('#') == 0)
                continue;
			if ( line.indexOf(',') >= 0 ) {
				int comma = line.indexOf(',');
				String key = line.substring(0, comma);
				String value = line.substring(comma+1);
				
				if (value.trim().equals("##FITstart")) {
					value = "";
					while ((line = br.readLine()) != null ) {
						if (line.startsWith("##FITend"))
							break;
						value += line + "\n";
					}
				} 

				hash.put(key, value);
			}
			else
				hash.put(line, line);
        }

		return hash;
	}
	
}
