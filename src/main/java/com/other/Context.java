/*
 * Caches the per-context objects (bug manager, config, title, template and zip reader) so callers
 * can reach them without asking ContextManager each time. init fills the manager and config, and
 * getConfigInfo and getCorrectStrings load the config on demand. The language helpers pick a
 * language from the request and substitute "<SUB " tokens. The zip helpers list the zip entries,
 * leaving out names on the config's ignore list, and hide a file by adding its name to that list.
 */
package com.other;

import selroria.fts.TestCaseManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;

/**
 * This class holds quick links to frequently used objects
 * of one context, so the wrapper functions need not be
 * called constantly.
 */

public class Context{

	public int mContextId;	
	public BugManager mBugManager;	
	public ConfigInfo mConfigInfo;
	public String mContextTitle;
	public String mContextTemplate = null;
	/**
	 * When this is null, getFileList returns an empty array and deleteFile accepts any name.
	 */
	public ZipReader mZipReader = null;
	/**
	 * Filled on the first call to deleteFile and reused afterwards.
	 */
	public Vector mZipReaderFilenames = null;
	public int userTotal = 0;
	public int userLimit = 0;

	/**
	 * Test cases are loaded only for contexts using the "ftstemplate.jar" template.
	 */
	public void init(){
		mBugManager = ContextManager.getBugManager(mContextId);
		mConfigInfo = ContextManager.getConfigInfo(mContextId);
// load test cases
		if ( templateIs( "ftstemplate.jar"  ))
			TestCaseManager.getInstance( mContextId );
	}

	
	public boolean templateIs(String template){
		return(mContextTemplate!= null && mContextTemplate.equals(template));
	}

	public String getBugString(){
		return(getLanguageStringConverted("sBug", null));
	}
	
	public Hashtable getCorrectStrings( Request req ){
		// The config is loaded on demand, because language lookup needs it.
		if (mConfigInfo == null)init();
		String language = ConfigInfo.getLanguage( req );
		if(req != null) {
			// A non-empty "Language" attribute on the request takes priority over ConfigInfo's
			// choice.
			language = req.getAttribute( "Language" );
			if( language == null || language.length() == 0 )
				language = ConfigInfo.getLanguage( req );
		}
		Hashtable hash;
		hash = AdminLanguage.getLanguage(mConfigInfo,language);
		return(hash);
	}
	
	public String getLanguageString(String key, Request req){
		Hashtable strings = getCorrectStrings( req );
		return( (String)strings.get(key) );
	}

	public String getLanguageStringConverted(String key, Request req){
		Hashtable strings = getCorrectStrings( req );
		// Expands any "<SUB " tokens in the looked-up string using the same language table.
		return(HttpHandler.tightSubst(getLanguageString(key, req),"<SUB ", strings, req, false));
	}

	/**
	* Returns list of the files stored in zip database for this track
	* that are not on the ignore list
	*/
	public String[] getFileList() {
		if(mZipReader == null)return(new String[0]);
		Vector ret = new Vector();
		CustomFileFilter cff = new CustomFileFilter();
		// Reject mode means that names matching the ignore list are left out of the result.
		cff.setReject(true);
		Hashtable ignoreList = getConfigInfo().getHashtable(ConfigInfo.IGNORE);
		cff.setStrings(ignoreList);
		try{
			Enumeration e = mZipReader.getAllZipEntries();
			while (e.hasMoreElements()) {
				ZipEntry ze = (ZipEntry) e.nextElement();
				String name =  ze.getName();
				if (cff.accept(name)) {
					ret.addElement(name);
				}
			}
		}catch(Exception ex){
			ExceptionHandler.handleException(ex);
		}
		String[] retString = new String[ ret.size() ];
		for (int c = 0; c < ret.size(); c++)
			retString[ c ] = ret.elementAt( c ).toString();
		return retString;
	}


	/**
	 * marks a file of the zip file as deleted by adding it to the ignore list
	 */

	public void deleteFile(String name) throws SelroriaDataAccessException, IOException {
		
		// The entry names are collected once and then reused for every later delete.
		if(mZipReaderFilenames == null && mZipReader != null){
			mZipReaderFilenames = new Vector();
			Enumeration e = mZipReader.getAllZipEntries();
			while(e.hasMoreElements()){
				ZipEntry ze = (ZipEntry)e.nextElement();
				mZipReaderFilenames.addElement(ze.getName());
			}
		}
		// Only names found in the zip are added, unless there is no zip reader. The ignore list is
		// then saved comma-separated under "ignore".
		if(mZipReaderFilenames == null || mZipReaderFilenames.contains(name)){
			Hashtable ignore = getConfigInfo().getHashtable(ConfigInfo.IGNORE);
			ignore.put(name, "1");
			getConfigInfo().storeCfg("ignore", ignore, ',');
		}
	}

	public String getTitleOrBugString(){
		String title = mContextTitle;
		try{
			// Errors in the lookup are ignored, so the title falls back to mContextTitle and then
			// to the bug string.
			title = getLanguageStringConverted("sTrackTitle", null);
		}catch(Exception ex){
		}
		if(title == null || title.length() == 0)
			title = mContextTitle;
		if(title == null || title.length() == 0)
			title = getBugString();
		return(title);
		
	}
	
	/**
	 * Loads the config on first use if init has not run.
	 */
	public ConfigInfo getConfigInfo() {
		if(mConfigInfo == null) {
			mConfigInfo = ConfigInfo.getInstance(mContextId);
		}
		return mConfigInfo;
	}
}
