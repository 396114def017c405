/*
 * Turns the raw HTTP bytes held in a ClientStruct into a Request, runs the page's Action and
 * renders the page template into the response string. In process, populateRequest reads the query
 * string of GET-style requests, and getPostStuff and processSection read POST bodies. checkCookies
 * reads headers and cookies, and processChain picks the cached Action and applies the session,
 * login and filter-mask checks. loadTemplate and subst then expand <SUB name> tags from request
 * attributes and language strings. populateObject flattens an object's fields into a Hashtable for
 * those templates. Static tables cache one Action per page and keep per-page render times, and the
 * instance holds the metrics timers.
 */
package com.other;

import com.yammer.metrics.core.Timer;
import com.yammer.metrics.core.TimerContext;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class HttpHandler {
	/**
	 * Static and shared by every request. process overwrites it for each logged-in request on a
	 * page that ignorePage does not match.
	 */
	static Date currentDate=null;
	/**
	 * ignorePage matches a page that starts with or ends with any entry here. Matched pages skip
	 * saving OLDCURRENT, filter masks, last-request tracking and the password-age check.
	 */
	public static final String IGNORE_PAGES[]={"selroria.mod.spellcheck.AtdProxy","com.other.ChangeLanguage","milonicMenu","com.other.Ajax",
		"fckeditor","tiny_mce","lightbox","jquery","scriptaculous","com.other.Fit","selroria.mod.suggest.cornerDynamic",
		"FusionChartsFree","HopscotchMap","JavaScript","megadropdown","Login","adobe.SuccessFailJs","Ajax","com.other.TinyMceConfig"};
	/**
	 * Consulted by ignorePage only when ServerConstants.PASSIT is set, and matched only as a
	 * prefix.
	 */
	public static final String IGNORE_PASSITPAGES[]={"selroria.mod.passit.PassitMenuDataAdmin","selroria.mod.passit.PassitMenuDataUser","selroria.mod.passit.PassitMenuDataReadOnly"};
	/**
	 * Maps a page class name to one Action instance, which is shared by every request for that
	 * page. Only getAction fills it.
	 */
	private static Hashtable mClassTable=new Hashtable();
	private static HttpHandler mInstance=null;
	/**
	 * Page shown when none is given or login is required. The constructor replaces it with the
	 * context-0 property com.other.HttpHandler.default when that property is set.
	 */
	public static String mDefault=ServerConstants.DEFAULTPAGE;
	/**
	 * Status line that process puts in front of the output, but only when the request has
	 * collected extra HTTP headers.
	 */
	public static String HTTP_OK="HTTP/1.0 200 OK\r\n";
	public static String HTTP_FOUND="HTTP/1.1 302 Found\r\n";
	/**
	 * Suffix added to a field key for its display form, e.g. "bs.field7" plus this gives
	 * "bs.field7formatted" for dates and checkboxes.
	 */
	public static final String FORMATTED="formatted";
	
	/**
	 * Both timers stay null unless the registrar allows metrics. timeServiceCall checks this
	 * before it touches them.
	 */
	public MetricsRegistrar			 mMetricsRegistrar = null;
	/**
	 * One timer per "contextId.page" key, created the first time that key is timed.
	 */
	private Hashtable<String, Timer> mServiceRequestTimer = null;
	private Timer 				  mRequestTimer = null;
	
	/**
	 * Reloads httperror.cfg through SkinManager when it changed after the last load and returns
	 * its "code" entry, or null when no table has been loaded. The stored timestamp is the time of
	 * the reload, not the file's time. processSection uses the result in place of the default
	 * HTTP401 flag.
	 */
	public static String getErrorCode() {
		long now=System.currentTimeMillis();
		Hashtable check=SkinManager.loadConfigFileIfModified("httperror.cfg", mErrorCodeLastModified);
		if ( check!= null) {
			mErrorCode = check;
			mErrorCodeLastModified = now;
		}
		if ( mErrorCode != null )
			return (String)mErrorCode.get("code");
		return null;
	}
	
	public static Hashtable mErrorCode = null;
	public static long mErrorCodeLastModified = 0;
		
	/**
	 * Page name to RequestTimeEntry, updated at the end of each process call with the render time
	 * in seconds.
	 */
	public static Hashtable mRequestTimeEntries = new Hashtable();

	
	private HttpHandler() {
		// Global property table 0 can replace the default page for all contexts.
		String defaultLogin=ContextManager.getGlobalProperties(0).getProperty("com.other.HttpHandler.default");
		if (defaultLogin!=null)mDefault=defaultLogin;
		mMetricsRegistrar = MetricsRegistrar.getInstance();
		if (mMetricsRegistrar.isMetricsAllowed()) {
			mServiceRequestTimer = new Hashtable<String, Timer>();
			mRequestTimer = mMetricsRegistrar.newTimer(this.getClass(), "request");			
		}
	}
	/**
	 * Builds the handler on the first call and returns that same instance afterwards.
	 */
	public static HttpHandler getInstance() {
		if (mInstance==null) mInstance=new HttpHandler();
		return mInstance;
	}
	/**
	 * Runs in two passes. The first pass treats obj as a BugStruct and stores the computed values
	 * of parent-track-link and calculated custom user fields, with any exception silently ending
	 * it. The second pass reflects over obj's fields and stores each as display text under prepend
	 * plus field name. Values are converted by type: dates are formatted and split into
	 * components, user fields are expanded from mUserFields, and some bs./fs. fields are
	 * translated. h is both the output and, through clones, the input for computed fields.
	 */
	public static void populateObject(Hashtable h, String prepend, Object obj, UserProfile up) {
		Field[] fields = obj.getClass().getDeclaredFields();
		int contextId=-1;
		try{
			// For any object that is not a BugStruct this cast throws and the handler below
			// swallows it, so contextId stays -1. That later disables the per-user-field typing in
			// the second pass.
			BugStruct bs=(BugStruct)obj;
			contextId=bs.mContextId;
			BugManager bm=ContextManager.getBugManager(contextId);
			Hashtable userfields=bm.getFieldTable();
			Request tempReq=null;
			Enumeration e=userfields.elements();
			while(e.hasMoreElements()) {
				UserField uf=(UserField)e.nextElement();
				if (uf.mType==UserField.PARENTTRACKFIELDLINK_TYPE) {
					// One temporary Request is built the first time it is needed and reused. Its
					// mCurrent is a clone of h taken at that moment, so values put into h
					// afterwards are not visible to it.
					if (tempReq==null) {
						if (tempReq==null) {
							tempReq = new Request();
							tempReq.mLongTerm = new Hashtable();
							tempReq.mLongTerm.put("userProfile", up);
						}
						tempReq.mCurrent=(Hashtable)h.clone();									
					}
					String ret=uf.getParentTrackFieldValue(tempReq, (BugStruct)obj);
					// An empty result becomes "&nbsp;", so a template cell shows a blank space
					// instead of collapsing.
					if (ret.length()==0){
						ret="&nbsp;"+ret;
					}
					h.put(prepend+"field"+uf.mId, ret);
				}			
				if (uf.mType==UserField.CUSTOM_TYPE) {
					CustomUserField cuf=uf.getCustomUserField();
					// Calculated custom fields get their computed value under "field"+id. tempReq
					// is still null here if no parent-track-link field came first in the
					// enumeration.
					if (obj==null || cuf!=null && cuf.isCalculatedField() ) { // calculated field values
						int id=0;
						Object ccv = uf.customColumnValue(tempReq, null, 0, bs);
						if (ccv != null) h.put(prepend+"field"+uf.mId, ccv);
					}
					if (cuf!=null) {
						// Every custom field with a CustomUserField also exposes its stored raw
						// value under "ccvfield"+id, next to any computed display value.
						Object val = bs.getUserField(uf.mId);
						if (val != null) h.put(prepend+"ccvfield"+uf.mId, val);
					}
					
				}			
			}
		}catch (Exception ex) {
			//hush
		}
		
		// WorkflowFilterStruct uses its public fields
		if (obj instanceof WorkflowFilterStruct) {
			// getFields returns the public fields, inherited ones included, in place of the
			// declared fields of the class itself.
			fields = obj.getClass().getFields();
		}
		
		for (int c=0; c<fields.length; c++) {
			try{
				// A field this class may not read throws IllegalAccessException. That is logged
				// below and only that field is skipped.
				Object val=fields[c].get(obj);
				// Request and UserProfile references are never flattened into the table.
				if ((val instanceof Request) || (val instanceof UserProfile) ) continue;//LONG TERM
				// null turns into "", so the toString calls below always have a value.
				if (val==null) val=new String("");
				// On BugStruct and FilterStruct only the mUserFields table is expanded. Their
				// other Vector or Hashtable fields add nothing to h.
				if (((obj instanceof BugStruct) || (obj instanceof FilterStruct) ) && ((val instanceof Vector) || (val instanceof Hashtable)) ) {
					if (fields[c].getName().equals("mUserFields")) {
						Hashtable valHash=(Hashtable)val;
						Enumeration e=valHash.keys();
						while (e.hasMoreElements()) {
							Object key=e.nextElement();
							Object value=valHash.get(key);
							boolean vector=false;
							if (value instanceof Vector) {
								Vector temp=(Vector)value;
								if  (temp.isEmpty()) {
									// An empty vector adds no key at all. A one-element vector is
									// unwrapped, so [5] is stored as 5.
									continue; // shouldnt be storing empty vectors 
								} else {
									if (temp.size()==1) value=temp.elementAt(0);
								}
							}
							// Key 12 with prepend "bs." gives "bs.field12". Values whose text is
							// empty are not stored.
							if (value!=null&&value.toString().length()>0){
								h.put(prepend+"field"+key, value);	
							}
							
							// Without a context from the first pass, only the plain value above is
							// stored.
							if (contextId<0)	continue;							
							// The key must be an Integer. Any other key throws, and the outer
							// handler then drops the rest of this mUserFields table.
							UserField uf=ContextManager.getBugManager(contextId).getField(((Integer)key).intValue());
							if (uf ==null ) {
								System.out.println("C:"+contextId+" missing userfield: "+key);
								System.out.println("obj: "+obj.toString());
								continue;
							}
							if (uf.mType==UserField.NUMBER_TYPE) {
								Request req = new Request();
								req.mLongTerm.put("CONTEXT", new Integer(contextId));
								// A non-empty result is expected to end in the six characters
								// "&nbsp;", which are cut off, e.g. "1,234&nbsp;" becomes "1,234".
								// It then overwrites the raw value stored above.
								String numVal=UserField.getNumberValue(req, value, uf);
								// must be a number field type
								if( numVal.length() > 0 )
									numVal = numVal.substring( 0, numVal.length() - "&nbsp;".length() );
								h.put(prepend+"field"+key, numVal );
							}
							if (uf.mType==UserField.DATE_TYPE) {
								try{
									// The stored value is epoch milliseconds as text. Text that
									// does not parse leaves only the raw value, since the
									// exception is ignored.
									Date date=new Date(new Long(value.toString()).longValue());
									String formatted=ModifyBug.fixDate(date, up);
									h.put(prepend+"field"+key+FORMATTED, formatted);
									populateDateComponents(h, date, prepend+"field"+key);
								}catch (Exception ex) {}
							}
							// For multi-select list types a value still held as a Vector (two or
							// more entries after unwrapping) goes to "INTERNALV:field"+id. A
							// single value fails the cast and goes to "field"+id. Neither key uses
							// prepend.
							if((uf.mType==UserField.LIST_TYPE || uf.mType==UserField.USER_LIST_TYPE || uf.mType==UserField.GROUP_LIST_TYPE || uf.mType==UserField.PROJECT_LIST_TYPE) && uf.mMultiSelect) {
								try{
									Vector v=(Vector)value; // value must be internal vector
									h.put("INTERNALV:field"+uf.mId, value);
								}catch (Exception ex) {
									h.put("field"+uf.mId, value); // if not then this is must be the first field
								}
							}
							if (uf.mType==UserField.CHECKBOX_TYPE) {
								String checkString="<SUB sCheckboxUnchecked>";
								// Only the exact string "on" counts as checked. Anything else, the
								// "" used for null included, shows the unchecked tag.
								if ("on".equals(value)) checkString="<SUB sCheckboxChecked>";
								h.put(prepend+"field"+key+FORMATTED, checkString);
							}
							if (uf.mType==UserField.CUSTOM_TYPE) {
								// tempReq is local and its mCurrent is a shallow clone of h, so
								// nothing populateRequest stores in tempReq's own tables is copied
								// back into h here.
								Request tempReq=new Request();
								try{
									tempReq.mLongTerm = new Hashtable();
									tempReq.mLongTerm.put("userProfile", up);
									tempReq.mCurrent=(Hashtable)h.clone();
								}catch (Exception ex) {}
								uf.populateRequest(tempReq, value);
							}
						}
					}
				} else {
					// A relative date is first resolved to a real Date for the profile, then
					// formatted with the input format and split into components.
					if (val instanceof RelativeDate) {
						SimpleDateFormat sdf=ModifyBug.getDateFormatInput(up);
						Date date=((RelativeDate)val).getDate(up);
						h.put(prepend+fields[c].getName(), sdf.format(date));
						populateDateComponents(h, date, prepend+fields[c].getName());
					} else if (val instanceof Date) {
						// Stores the short date-time text, a "long" key with epoch milliseconds
						// and the component keys, e.g. prepend+name+"long" = "1700000000000".
						SimpleDateFormat sdf=ModifyBug.getShortDateTimeFormat(up);
						h.put(prepend+fields[c].getName(), sdf.format((Date)val));
						h.put(prepend+fields[c].getName()+"long", ""+((Date)val).getTime());
						populateDateComponents(h, (Date)val, prepend+fields[c].getName());
					} else if (fields[c].getName().equals("mElapsedTime") && prepend.equals("bs.")) {
						h.put(prepend+fields[c].getName(), ""+BugManager.getElapsedTimeString((BugStruct)obj));
					} else if (fields[c].getName().equals("mBugId")  && prepend.equals("fs.") ) {
						FilterStruct fs = (FilterStruct)obj;
						// The filter keeps the id text exactly as entered, when there is one, in
						// place of the parsed number.
						if ( fs.mBugIdString != null ) {
							h.put(prepend+fields[c].getName(), fs.mBugIdString);	
						}
						else {
							h.put(prepend+fields[c].getName(), val.toString() );
						}
					} else if (fields[c].getName().equals("mBugId2")  && prepend.equals("fs.") ) {
						FilterStruct fs = (FilterStruct)obj;
						if ( fs.mBugId2String != null ) {
							h.put(prepend+fields[c].getName(), fs.mBugId2String);	
						}
						else {
							h.put(prepend+fields[c].getName(), val.toString() );
						}
					} else if (fields[c].getName().equals("mRankCache") && prepend.equals("bs.")) {
						// Rank is computed only when h has no NO_RANK key. Otherwise no key is
						// written for this field.
						if ( h.get( "NO_RANK") == null ) {
							h.put(prepend+fields[c].getName(), ""+((BugStruct)obj).getRank());	
						}					
					} else if (fields[c].getName().equals("mProject") && prepend.equals("bs.") ) {
						// The project name is translated for the user's language. The contextId
						// used to look up the project comes from the first pass.
						h.put(prepend+fields[c].getName(), AdminDefaultTranslations.getDefaultValueTranslation(up, ConfigInfo.PROJECT, val.toString()) );
						if ( obj instanceof BugStruct ) {
							BugStruct bs = (BugStruct)obj;
							String proj = bs.mProject;
							BugManager bm = ContextManager.getBugManager(contextId);
							Project prj = bm.getProject(proj);
							// These two keys always use the fixed "bs." prefix. They are set only
							// when the project exists and the string is non-null.
							if ( prj != null && prj.mAssociatedString1 != null)
								h.put("bs.projectAssociatedString1", prj.mAssociatedString1);
							if ( prj != null && prj.mAssociatedString2 != null)
								h.put("bs.projectAssociatedString2", prj.mAssociatedString2);
							
						}
					} else if (fields[c].getName().equals("mCurrentStatus") && prepend.equals("bs.") ) {
						h.put(prepend+fields[c].getName(), AdminDefaultTranslations.getDefaultValueTranslation(up, ConfigInfo.STATUS, val.toString()) );
					} else if (fields[c].getName().equals("mArea") && prepend.equals("bs.") ) {
						h.put(prepend+fields[c].getName(), AdminDefaultTranslations.getDefaultValueTranslation(up, ConfigInfo.AREA, val.toString()) );				
					} else if (fields[c].getName().equals("mEnvironment") && prepend.equals("bs.") ) {
						h.put(prepend+fields[c].getName(), AdminDefaultTranslations.getDefaultValueTranslation(up, ConfigInfo.ENV, val.toString()) );
					} else if (!(val instanceof Vector) || !((Vector)val).isEmpty()) {
						if ( (val != null) &&  (up != null) && ( fields[c].getName().equals("mNotifyList") ) ) {
							val = BugStruct.notifyListWithTags( up.mContextId,
									val.toString(), ", " );
						}
						h.put(prepend+fields[c].getName(), val.toString());
					}
				}

			} catch (IllegalAccessException ex) {
				Debug.println("DEBUG: IllegalAccessException: "+fields[c]);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	/**
	 * Adds Year, Month, Day, Hour (00-23), Minute, Second and Timezone keys after the prefix. For
	 * example, prefix "bs.mDateEntered" gives "bs.mDateEnteredYear". One formatter is reused by
	 * switching its pattern, and ModifyBug.setTimeZone sets its zone with a null profile.
	 */
	public static void populateDateComponents(Hashtable h, Date d, String prefix) {
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy");
		ModifyBug.setTimeZone(sdf, null);
		h.put(prefix+"Year", sdf.format(d));
		sdf.applyPattern("MM");		h.put(prefix+"Month", sdf.format(d));
		sdf.applyPattern("dd");		h.put(prefix+"Day", sdf.format(d));
		
		sdf.applyPattern("HH");		h.put(prefix+"Hour", sdf.format(d));
		sdf.applyPattern("mm");		h.put(prefix+"Minute", sdf.format(d));
		sdf.applyPattern("ss");		h.put(prefix+"Second", sdf.format(d));
		sdf.applyPattern("z");		h.put(prefix+"Timezone", sdf.format(d));										
	}
	
	/**
	 * Splits on both '&' and '?', so a leading '?' is harmless. Tokens without '=' are ignored.
	 * Names and values are URL-decoded before storing, and the session is attached last when cs is
	 * given.
	 */
	public static Request getRequestFromString(String varString, Request req, ClientStruct cs) {
		if (varString!=null){
			varString = varString.trim();
			StringTokenizer toke = new StringTokenizer(varString, "&?");
			while (toke.hasMoreElements()) {
				String str=toke.nextToken();
				int index=str.indexOf('=');
				if (index!=-1){
					String name = str.substring(0, index);
					String value = str.substring(index+1);
					//handle multiple input boxes w/ same name/
					String fixName=LocalUrlDecoder.decode(name);
					// A repeated name builds a list under "INTERNALV:"+name that starts with the
					// first value, while the plain key keeps the latest. For example, "a=1&a=2"
					// gives INTERNALV:a=[1,2] and a=2.
					if (req.mCurrent.get(fixName) !=null) {
						Vector v=(Vector)req.mCurrent.get("INTERNALV:"+fixName);
						if (v==null) {
							v=new Vector();
							v.addElement(req.mCurrent.get(fixName));
						}
						v.addElement(LocalUrlDecoder.decode(value));
						req.mCurrent.put("INTERNALV:"+fixName, v);
					}
					String decoded = LocalUrlDecoder.decode(value);
					// A value whose decoded, lower-cased text contains "<script" is not put under
					// its plain name.
					if(decoded.toLowerCase().contains("<script"))
						continue;
					req.mCurrent.put(LocalUrlDecoder.decode(name), decoded);
				}
			}
		}
		if (cs!=null)SessionTable.getSession(req, cs);
		return req;
	}
	
	/**
	 * Returns null while the header block is still incomplete, so the caller can wait for more
	 * bytes. GET, HEAD, PUT and DELETE take their parameters from the request line or a SOAP body.
	 * POST and OPTIONS reuse a request already parsed into cs.mGetPostStuffRequest, or parse the
	 * body now. Any other method leaves req null.
	 */
	public static Request populateRequest(ClientStruct cs) {
		String varString=null;
		Request req = null;

		if (Debug.mDebugFlag) {
			// print the header in the buffer
			int endOfHeader = cs.mInBuffer.indexOf("\r\n\r\n");
			String headerString;
			// Only the part before the blank line is logged. Without a blank line the whole buffer
			// is logged.
			if(endOfHeader > 0)
				headerString = cs.mInBuffer.substring( 0, endOfHeader );
			else
				headerString = cs.mInBuffer.toString(0);
			
			Debug.println("populateRequest", "\nStart request at " + System.currentTimeMillis() + " ->\n" + headerString );
		}

		// The method is recognised only by the bytes at the very start of the buffer.
		if (cs.mInBuffer.regionMatches("GET", 0)||cs.mInBuffer.regionMatches("HEAD", 0)||
				cs.mInBuffer.regionMatches("PUT", 0)||cs.mInBuffer.regionMatches("DELETE", 0)) {
			String s=null;
			try {
				// Decodes with the configured charset, or with the fallback decoding if that
				// fails.
				s=cs.mInBuffer.toString(MyByteArrayOutputStream.getBugCharset());
				} catch (Exception ex){
					s=cs.mInBuffer.toString(0);
			}

			// A blank line at position 0 also counts as incomplete.
			if (s.indexOf("\r\n\r\n")<=0) return null;
			try{
				int start=s.indexOf('?');
				int firstCr=s.indexOf("\r\n");
				// The query is taken only when '?' is on the first line, and it ends at the next
				// space. For example, "GET /x?page=A&b=1 HTTP/1.1" gives "page=A&b=1".
				if (start>0&&firstCr>0&&start<firstCr) {
					int end=s.indexOf(' ', start);
					if (end>=0){
						varString=s.substring(start+1, end);
					} else {
						varString=s.substring(start+1);
					}
				}
			} catch (Exception e){
				ExceptionHandler.handleException(e);
			}

			// SOAP
			req=new Request();
			boolean soap=false;
			// The header name is searched case-insensitively anywhere after the first character,
			// not only among header lines.
			if (s.toLowerCase().indexOf("SOAPAction".toLowerCase())>0) {
				try{
					int start=cs.mInBuffer.indexOf("\r\n\r\n");
					String end=cs.mInBuffer.toString(0, start+4);
					// here pass the entire buffer such that we can grab the INPUT STREAM if need be
					req=SoapHandler.handleSoapRequest(getHeader(s,"SOAPAction"), end, cs);
					// soap stays false when the SOAP handler throws, so the fresh Request gets the
					// normal cookie and query parsing below.
					soap=true;
				}catch (Exception ex) {
					ExceptionHandler.handleException(ex);
					req=new Request();
				}
			}
			if (!soap) {
				checkCookies(s, req);
				// The first URL seen is kept on the ClientStruct and is not overwritten later.
				if (cs.mUrl==null) cs.mUrl = varString;
				req=getRequestFromString(varString, req, cs);
			}
		} else if (cs.mInBuffer.regionMatches("POST", 0) || cs.mInBuffer.regionMatches("OPTIONS", 0) ) {
			// A body already parsed for this connection is reused, so a large upload is not parsed
			// twice.
			if (cs.mGetPostStuffRequest != null ) {
				req = cs.mGetPostStuffRequest;
			} else {
				req=getPostStuff(cs);
			}
			// The spell-check proxy is chosen whenever its name appears anywhere in the raw
			// buffer. The whole buffer is passed on as an attribute.
			if( req != null && cs.mInBuffer.indexOf("AtdProxy") > 0 ) {
				req.mCurrent.put("page", "selroria.mod.spellcheck.AtdProxy");
				req.mCurrent.put("cs.mInBuffer", cs.mInBuffer );
			}
		}

		if (req != null )
			req.mCurrent.put("IPADDRESS", cs.mSocket.getInetAddress().getHostAddress());

		if (req != null ) {
			int context = ContextManager.getContextId(req);
			// An unknown or invalid context falls back to context "0" for the rest of the request.
			if ( ContextManager.getInstance().isContextValid(context) != true ) {
				req.mCurrent.put("CONTEXT", "0");
			}
		}
		return req;
	}


	/**
	 * Synchronized, so checking and filling the cache happen as one step. The no-arg constructor
	 * runs once per page and the instance is then shared. Any failure returns null and caches
	 * nothing, so the next call tries to load the class again.
	 */
	public static synchronized Action getAction(String page) {
		Action act=null;
		try {
			if(!mClassTable.containsKey(page)) {
				Class cls = ZipReader.getInstance().loadClass(page);
				if (cls!=null) {
					act=(Action)cls.newInstance();
					mClassTable.put(page, act);
				}
			} else {
				act=(Action)mClassTable.get(page);
			}
		} catch (Exception ex){}
		
		return act;
	}
	
	/**
	 * With PASSIT set and a login present, refreshes the user's temporary bug list on every call.
	 * The prior data set is cleared first when the page is the balance importer.
	 */
	public static void checkPassitPrintData(Request req) {
		if(ServerConstants.PASSIT) {
			String login = (String)req.mLongTerm.get("login");
			if (login != null) {
				if("selroria.mod.passit.BalanceImporter".equals(req.getAttribute("page"))) {
					PriorDataSet.getInstance().clearPriorDataSet(req);			
				}			
				BugManager.setTempBugList(login, req); //always set temp bug list
			}					
		}
	}
	
	/**
	 * graphite monitoring - records time for service calls
	 */
	public TimerContext timeServiceCall( String page, int context ) {
		// Example key: context 3 and page "com.other.ViewBug" give "3.com.other.ViewBug". A null
		// page is keyed as "EMPTY". Returns null when metrics are off, so callers must check
		// before calling stop.
		if( mServiceRequestTimer != null && mMetricsRegistrar.isMetricsAllowed() ) {
			if( page ==  null ) page =  "EMPTY";
			page = context + "." + page;
			Timer t = mServiceRequestTimer.get( page );
			if( t ==  null ) {
				t = mMetricsRegistrar.newTimer( this.getClass(), page );
				mServiceRequestTimer.put( page, t );
			}
			return  t.time();
		} else
			return null;
	}
	
	/**
	 * If only a selection arrived, the profile's stored base is used so the mask can still be
	 * updated. Nothing changes without a base or a profile.
	 */
	public static void checkNewProjectMask(Request req) {
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		Vector base = req.getAttributesAsVector( "FilterMask_ProjectBase" );
		Vector selected = req.getAttributesAsVector( "FilterMask_ProjectSelected" );
		if ( selected != null && base == null && up != null ) {
			base = up.mProjectMaskBase;
		}
		
		if ( ( base != null ) && ( up != null ) ) {
			up.updateProjectMaskBase( base,  selected );
		}
	}
	
	/**
	 * An action of "clearMask_"+key clears the mask. Otherwise the incoming FilterMask_ value is
	 * copied, as a vector, into every table in longTermTable, so all of the user's sessions see
	 * it.
	 */
	public static void selectFilterMask(Request req, String key) {
		if ( ("clearMask_" + key ).equals(req.mCurrent.get("action") ) ) {
			clearFilterMask( req,  key );
		} else {
			checkNewProjectMask( req );
			String code = "FilterMask_" + key;
			//add key to all longterm tables if its coming in now
			if ( req.mCurrent.get( code ) != null ) {
				Hashtable longTermTable = (Hashtable)req.mLongTerm.get("longTermTable");
				if ( longTermTable != null ) {
					Enumeration e  = longTermTable.elements();
					while ( e.hasMoreElements() ) {
						Hashtable longTerm = (Hashtable)e.nextElement();
						longTerm.put( code, req.getAttributesAsVector(code) );
					}
				}
			}
		}
	}

	public static void clearFilterMask(Request req, String key) {
		String code = "FilterMask_" + key;
		//update all long term tables
		if ( req.mLongTerm.get( code) != null ) {
			Hashtable longTermTable = (Hashtable)req.mLongTerm.get("longTermTable");
			if ( longTermTable != null ) {
				Enumeration e  = longTermTable.elements();
				while ( e.hasMoreElements() ) {
					Hashtable longTerm = (Hashtable)e.nextElement();
					longTerm.remove( code );
				}
			}
		}

	}
	
	/**
	 * Runs the chain with the normal session and login checks.
	 */
	public void processChain(Request req) {
		processChain(req, false);
	}
	
	/**
	 * Resolves the page's Action and runs it only when the session is valid, auto-login succeeds,
	 * security is overridden or the action implements SecurityOverride. Otherwise it prepares the
	 * login page or a SAML redirect in req.mCurrent. The page template itself is rendered later by
	 * process; this method only fills the request.
	 */
	public void processChain(Request req, boolean overrideSecurity) {
		String page=req.getAttribute("page");
		Debug.println("SessionTable", "page: "+req.getAttribute("page"));
		long startTime = System.currentTimeMillis();

		// wrap the page running in metric's timer.
		int graphiteContextId = ContextManager.getContextId( req );
		// The overall request timer is started only when the per-page timer was, and both are
		// stopped in the finally block even if the Action throws.
		TimerContext timerContext = timeServiceCall( page, graphiteContextId);
		TimerContext requestContext = null;
		if ( timerContext != null ) {
			requestContext = mRequestTimer.time();
		}
		try {
			if (page==null||page.equals("")){
				String sInstall=ContextManager.getGlobalProperties(req).getProperty("com.other.HttpHandler.default");
				// With no page, the default page and login setup are used unless
				// auto-authentication succeeds. The FitInstall default always takes this path.
				if("com.other.FitInstall".equals(sInstall)||!Login.autoAuthenticate(req)) {
					//initial page call to load language
					ChangeLanguage.setDefaultLanguage(req);
					if(ServerConstants.PASSIT) {
						req.mLongTerm.put("sJS_MEGANAVBAR", " ");
						req.mLongTerm.put("sJS_BOOTSTRAP", " ");
					}
					page=mDefault;
					Login.setUpLoginPage(req);
					req.mCurrent.put("page",page);
					SessionTable.removeSessionId( req );
				}
			}
			Action act=getAction(page);
			TrialTracker.println(req, page);
			if (req.mCurrent.get("noSaml") != null) {
				SamlHandler.init();
			}
			// An unknown page while SAML is on and the page is com.other.Default goes straight to
			// the SAML handler, unless noSaml was sent.
			if (act == null && BugTrack.mSamlEnabled &&
					req.getAttribute("page").equals("com.other.Default") && req.mCurrent.get("noSaml") == null) {
			// redirect to SAML idp
				req.mCurrent.put("page", "com.other.SamlHandler");
				req.mCurrent.put("samlRedirect", "1");
				Action a=getAction("com.other.SamlHandler");
				a.process(req);
				return;
			}

			if (act!=null) {
				boolean process=true;
				// An empty or missing VALIDSESSION means nobody is signed in. For protected pages
				// the current parameters are kept as OLDCURRENT, for pages not matched by
				// ignorePage, and process is set false so the Action never runs here.
				if (req.mLongTerm.get("VALIDSESSION")==null ||req.mLongTerm.get("VALIDSESSION").toString().length()==0){
					if (!(act instanceof SecurityOverride)&&!overrideSecurity&&!"com.other.EmailPassword".equals(page)){		// if we are not logging in
						if (!ignorePage(page))req.mLongTerm.put("OLDCURRENT", req.mCurrent.clone());
						process=false;
						// When auto-authentication fails, SAML wins if it is enabled and the
						// client has no SAML id yet. Otherwise mCurrent is switched to the login
						// page with a please-login error and the optional alternate-login
						// redirect.
						if (!Login.autoAuthenticate(req)){
							ClientStruct cs = (ClientStruct) req.mCurrent.get("ClientStruct");
							if(BugTrack.mSamlEnabled && req.mCurrent.get("noSaml") == null && (cs == null || cs.mSamlUserId == null )){
								req.mCurrent.put("page", "com.other.SamlHandler");
								req.mCurrent.put("samlRedirect", "1");
								Action a=getAction("com.other.SamlHandler");
								a.process(req);
								return;
							} else {
								req.mCurrent.put("page", mDefault);
								req.mCurrent.put("ERROR", "<b><SUB sPleaseLogin></b>");
								Login.setUpLoginPage(req);
								String redirect = ContextManager.getGlobalProperties(req).getProperty("alternateLogin");
								Logout.populateRedirect(redirect, req);
								if (page==null||ignorePage(page)) {
									SessionTable.removeSessionId(req);
								}
							}
						}
						//passit clear PriorDataSet if a stop date is stored for the current user
						if(ServerConstants.PASSIT) {									
							String login = (String)req.mLongTerm.get("login");
							if (login != null) {
								BugManager.getInstance(ContextManager.getContextId(req)); //make sure the current bugmanager is loaded
								if (BugManager.mStopDateStore.get(login)!=null) {
									PriorDataSet.getInstance().clearPriorDataSet(req);
								}
							}		
						}
					} else if (!page.endsWith("Login")&&!page.startsWith("com.other.FitInstall"))SessionTable.removeSessionId(req);
				}

				// handle filter mask
				if ( !ignorePage( page ) ) {
					Properties props0 = ContextManager.getGlobalProperties(0);
					String CG = "1";	
					// Area masks and grouping headers apply only when global property
					// CardiganGroup equals "1". Project masks apply to every page not matched by
					// ignorePage.
					if (CG.equals(props0.get("CardiganGroup"))) {
						selectFilterMask( req, "Area");
						CardiganGroupings.cardiganGroupingHeader(req, (String)req.mCurrent.get("page"));
						if (req!=null && CG.equals(props0.get("CardiganGroup"))){
							String toPage=req.getAttribute("page");
							CardiganGroupings.cardiganSpecific(req, toPage);
						}
					}
					selectFilterMask( req, "Project");
				}
				checkPassitPrintData(req);
				// a signed-in user still owing a second factor goes to its authenticator first
				if (process && !overrideSecurity && !(act instanceof SecurityOverride) && req.mLongTerm.get(Login.REQ_USERPROFILE) != null
						&& !page.startsWith("com.other.auth.") && !"com.other.Logout".equals(page) && Login.setupMfa(req)) act=getAction(req.getAttribute("page"));
				// act was re-resolved above if setupMfa moved the request to an authenticator
				// page. When process is false nothing runs and the login page set in mCurrent is
				// what gets rendered.
				if (process)act.process(req);
			} else {	// (act!= null)
				//User-defined CSS - for when no Action taken
				int contextId = ContextManager.getContextId(req);
				// With no Action, only the context's additional CSS is prepared. Rendering still
				// continues in process.
				Hashtable additionalCSS = ConfigInfo.getInstance( contextId ).getHashtable(ConfigInfo.ADDITIONAL_CSS);
				if (additionalCSS.get("css")==null){
					req.mLongTerm.put("ADDITIONAL_CSS", "");
				} else {
					req.mLongTerm.put("ADDITIONAL_CSS", 
							AdminCSS.wrapAdditionalCSS(""+additionalCSS.get("css")));
				}
			}
		} finally {
			if ( timerContext != null ) timerContext.stop();
			if( requestContext != null ) requestContext.stop();
		}
		
		if ( timerContext != null ) {
			// Requests over 1000 ms are reported only when metrics timing is active, because only
			// then is timerContext non-null.
			if( System.currentTimeMillis() - startTime > 1000 ) {
				StringBuilder log =  new StringBuilder( "LongRequest: " );
				log.append( System.currentTimeMillis() - startTime );
				log.append( " ms " );
				log.append( page );
				SetDefinition sd = MainMenu.getSetDefinition(req);
				log.append( " " );
				log.append( sd );
				ExceptionHandler.addMessage( log.toString() );
			}
		}
	}

	public static String getHttpHeaders(Request req) {
		StringBuilder headers=new StringBuilder();
				// Each collected header gets its own CRLF. A null header vector gives "".
				for (int c=0;req.mHttpHeaders!=null&&c<req.mHttpHeaders.size();c++){
					headers.append(req.mHttpHeaders.elementAt(c)+"\r\n");
				}	
		return headers.toString();
		}

	//Returns the page output, or the error page if creating the issue attachment failed
	public static String emailPage(Request req, UserProfile up, Hashtable strings, String output) {
		Request t_req=up.mLastRequest;
		String t_page=t_req.getAttribute("page");
		t_req.mCurrent.put("EmailPage", "true");
		String htmlContent = loadTemplate(t_page);
		String textContent = "empty";
		Hashtable t_strings = (Hashtable)strings.clone();
		MailManager.populateCSS(t_req);
		t_req.mCurrent.put("sMailCSS", "<STYLE> <SUB cssContents> </STYLE>");				
		t_strings.put("IMAGE", "");
		// Skin header and footer strings are blanked for every skin from 1 to MAXSKIN, so the
		// mailed page has no site menus.
		for(int c=1; c<=AdminServer.MAXSKIN; c++) {			
			t_strings.put("SKIN"+c+"_MENUFOOTER", "");
			t_strings.put("SKIN"+c+"_ADMINHEADER2", "");
			t_strings.put("SKIN"+c+"_NORMALHEADER2", "");
			t_strings.put("SKIN"+c+"_READONLYHEADER2", "");
		}
		
		MailManager.populateStandardsForEmail(t_req);
		//User-defined CSS
		Hashtable additionalCSS = ConfigInfo.getInstance( ContextManager.getContextId(req) ).getHashtable(ConfigInfo.ADDITIONAL_CSS);
		if (additionalCSS.get("css")==null){
			t_req.mLongTerm.put("ADDITIONAL_CSS", "");
		} else {
			t_req.mLongTerm.put("ADDITIONAL_CSS", 
					AdminCSS.wrapAdditionalCSS(""+additionalCSS.get("css")));
		}		
		t_req.mLongTerm.put("SKINS_CSS", 
				AdminCSS.wrapAdditionalCSS(Dashboard.getSkinColorsCss()));

		String subject = "<SUB sEmailPageNotification>";
		boolean emailReport = false;
		if (t_page.equals("com.other.ViewBug")){
			Properties props = ContextManager.getGlobalProperties(req);
			// With issue attachments enabled, the EmailResponse chain runs on req first. If that
			// chain ends on the error page, the error template is returned and no mail is sent.
			if (props.get("enableEmailIssueAttachments")!=null){
				//create bug attachment
				req.mCurrent.put("page", "com.other.EmailResponse");
				req.mCurrent.put("forEmailIssue", "1");
				HttpHandler.getInstance().processChain(req);
				if ("com.other.error".equals(req.mCurrent.get("page"))) {
					output=loadTemplate("com.other.error");
					return output;
				}
			}

			boolean addLinks=ContextManager.getGlobalProperties(0).get("basicResponseLinks")!=null;
			String links="";
			if( addLinks) {
				t_req.mCurrent.put("addExtraLinks", "1");
				links="<SUB viewString> <SUB editString> <SUB newString> <SUB mainmenuString><p>";
			}
			// The issue view is re-run on the last request with links hidden, so the template
			// above is filled with fields and history.
			t_req.mCurrent.put("HideLinks", "true");
			htmlContent= "<html><head>" +
					"<SUB sCssOutlookFix>" +
					"<STYLE><SUB cssContents></STYLE>" +
					"<SUB SKINS_CSS><SUB COLORCODE_CSS>"+
					"<SUB ADDITIONAL_CSS>"+
					"</head><body>" +
					links+
					"<SUB emailPageComment><SUB FIELDORDER><SUB bugHistory>" +
					"</body></html>";
			textContent = MailManager.buildTextOnlyTemplate();
			HttpHandler.getInstance().processChain(t_req);
		} else if (t_page.equals("com.other.Report")||t_page.equals("com.other.ReportPrintFormat")){
			// Reports are re-run as plain com.other.Report without their header, even when the
			// print format was shown.
			t_req.mCurrent.put("display", "noheader");//remove report header from email
			t_req.mCurrent.put("page", "com.other.Report");
			htmlContent="<html><head>" +
					"<SUB sCssOutlookFix>" +
					"<STYLE><SUB cssContents></STYLE>" +
					"<SUB SKINS_CSS><SUB COLORCODE_CSS>"+
					"<SUB ADDITIONAL_CSS></head><body>" +
					"<SUB emailPageComment>" +
					"<SUB reportTitle><p>" +
					"<SUB BUGTABLE>" +
					"</body></html>";
			textContent = "<SUB reportTitle>\n\n<SUB BUGTABLE>";
			emailReport=true;
			HttpHandler.getInstance().processChain(t_req);
		}

		BugStruct bs=new BugStruct(ContextManager.getContextId(req));
		String rList="";

		// Forwarding is signalled by a forwardSubject parameter. It switches the returned page to
		// the SubmitBug template and puts the outcome under errorMessage instead of resultString.
		boolean forwarding=req.mCurrent.get("forwardSubject")!=null;
		String resultString="resultString";
		if (forwarding) {
			String tempSubject=(String)req.mCurrent.get("forwardSubject");
			if (!tempSubject.trim().equals("")) subject=tempSubject;
			String comment=(String)req.mCurrent.get("forwardComment");
			if (!comment.trim().equals("")){
				t_req.mCurrent.put("emailPageComment", CheckMailSearch.substitute(comment, "\n", "<br>")+"<br><hr>");
				textContent=comment+"\n\n---\n"+textContent;
			}
			// for viewing history attachments
			t_req.mCurrent.put("checkedHistoryCheckboxes", req.getAttribute("checkedHistoryCheckboxes"));
			output=loadTemplate("com.other.SubmitBug");
			resultString="errorMessage";
			try{
				// When the issue cannot be loaded, the empty BugStruct for the context stays in
				// use and nothing is populated.
				bs=ContextManager.getBugManager(req).getFullBug(new Long(req.getAttribute("bs.mId")).longValue());
				populateObject(req.mCurrent, "bs.", bs, up);
			}catch (Exception ex) {
			}
			rList=BugStruct.extractNotifyElements(req, bs.mContextId, req.getAttribute("mNotifyList_FW"), new String[1]);
		} else {
			//mNotifyList holds nonuser user info
			rList=BugStruct.extractNotifyElements(req, bs.mContextId,req.getAttribute("mNotifyList"), new String[1]);
		}		

		Vector emailStructList=new Vector();
		Vector alreadyProcessed=new Vector();
		// Each recipient token becomes one EmailStruct, and all of them are handed to
		// sendNotification together.
		Vector v=BugStruct.tokensOnlyVec(bs.mContextId, rList);
		for (int i=0; i<v.size(); i++){
			EmailStruct es=new EmailStruct((String)v.elementAt(i), "not used: ");
			emailStructList.addElement(es);
		}		
		// The subject is expanded against the current request. The bodies are expanded against the
		// last request and the cloned strings with the skin entries blanked.
		subject=subst(subject, req, strings);
		htmlContent =subst(htmlContent.toString(), t_req, t_strings);
		String css="<STYLE></STYLE>" +
				"<SUB SKINS_CSS>"+
				"<SUB COLORCODE_CSS>"+
				"<SUB ADDITIONAL_CSS>";
		subst(css.toString(), t_req, t_strings);
		textContent =subst(textContent.toString(), t_req, t_strings);

		t_req.mCurrent.put("EmailPageHtml", htmlContent);
		t_req.mCurrent.put("EmailPageText", textContent);

		if (emailReport) {
			String noHtmlMessage = "<SUB sEmailReportNoHTML>";
			noHtmlMessage =subst(noHtmlMessage, null, null);
			t_req.mCurrent.put("EmailPageText", noHtmlMessage);
		}
		// One id for this whole send, so all messages of it can be pushed out together below.
		String oneEmailId=""+new Date().getTime();		
		t_req.mCurrent.put("ONE_EMAIL_ID", oneEmailId);
		Enumeration e=req.mCurrent.keys();
		while(e.hasMoreElements()) {
			String key=(String)e.nextElement();
			// Attachment choices ticked on the email form, keys starting with mailAtt, are copied
			// as "on" into the request used for sending.
			if(key.indexOf("mailAtt")==0) {
				t_req.mCurrent.put(key, "on");
			}
		}
		// The loop ends only after sendNotification has removed every entry from emailStructList.
		while (emailStructList.size()>0) {
			MailManager.sendNotification(t_req, subject, bs, emailStructList, alreadyProcessed);
		}
		MailManager.pushOneEmailToExternal(oneEmailId);
		String whoNotify=MailManager.lastNotified();
		// No recipient notified gives the no-SMTP message, prefixed by any skipped addresses. The
		// close-window hint is added only when not forwarding.
		if (whoNotify.length()==0) {
			String lastSkipped=MailManager.lastSkipped();
			if (lastSkipped.length()>0) lastSkipped="<p>Skipped: "+lastSkipped;
			String result=lastSkipped+"<p><SUB sNoSMTPServer>";
			if (!forwarding)result=result+"<P><SUB sCloseWindow>";
			req.mCurrent.put(resultString, result);
		} else {	//Successful
			if (forwarding) {
				Properties props=ContextManager.getGlobalProperties(ContextManager.getContextId(req));
				if(props.get("copiedSMTPFromBase")==null) AdminSMTP.mirrorPropsFromBase(props);				
				String smtp=(String)props.get("smtpserver");
				// For forwards, success is reported only when an SMTP server is configured and its
				// name passes this check.
				if (smtp==null||smtp.length()==0||smtp.indexOf("xyz")>0){
					req.mCurrent.put(resultString, "<SUB sNoSMTPServer>");
				} else {
					req.mCurrent.put(resultString, "<SUB sEmailPageSentTo>"+whoNotify);					
				}
			} else if (emailReport){
				req.mCurrent.put(resultString, "<SUB sEmailReportSentTo>"+whoNotify+"<P><SUB sCloseWindow>");
			}else {
				req.mCurrent.put(resultString, "<SUB sEmailPageSentTo>"+whoNotify+"<P><SUB sCloseWindow>");
			}		
			
			// Links on the result page need bugId, so it falls back to mId when empty.
			if (req.getAttribute("bugId").length() == 0) {
				req.mCurrent.put("bugId", req.getAttribute("mId"));
			}
			req.mCurrent.put( "FOR_NOTIFICATION", "1" );
			ViewBug.populateLinks(req);
						
		}
		return output;
	}

	/**
	 * Main entry per connection: parse, run the chain, then render the template into the full
	 * response text. It returns null while the request is incomplete. RAW and SOAP outputs, and
	 * the error flags set while parsing, bypass template rendering. Every other page is expanded
	 * with subst, optionally prefixed with headers, timed and logged.
	 */
	public String process(ClientStruct cs) {
		long startTime = System.currentTimeMillis();
		// A long-running response may already hold its Request. Only otherwise is the buffer
		// parsed again.
		Request req = cs.getRequestFromlongRunningResponses();
	
		if ( req == null ) {
			req = populateRequest(cs);
			// here we are going to re-assign the request in the core handle, the
			//  big thing is that we need to do this, and still get other variables
			//  over from the MBAOS
			if ( cs.mGetPostStuffRequest != null ) {
				// When a parsed POST was kept on the ClientStruct, this request works on a copy of
				// its parameter table, so later puts leave the stored table unchanged.
				req.mCurrent = cs.mGetPostStuffRequest.mCurrent;
				req.mCurrent = (Hashtable)cs.mGetPostStuffRequest.mCurrent.clone();
				req.mCurrent.put( "TEST", "WHAT?" );
			}
		}
		
		if (req == null) return null;
		if(cs.mRedirect != null) {
			req.mCurrent.put("page", cs.mRedirect);
			if(cs.mRedirect.equals("com.other.SamlHandler")) {
				req.mCurrent.put("ClientStruct", cs);
				processChain(req);
				if(cs.mSamlUserId !=null) {
					if(req.getAttribute("page").equals("com.other.SamlHandler")) {
						req.mCurrent.put("page","com.other.MainMenu");
					}
					req.mLongTerm.remove("VALIDSESSION");
				}
			}
		}
		// These flags come from processSection, either HTTP401 or the code read from
		// httperror.cfg. Each returns a fixed response without running any page.
		if ( req.mCurrent.get( "HTTP401" ) != null )
			return "HTTP/1.1 401\r\nContent-Type: text/html\r\n\r\nReceived empty POST request.  Please press the BACK button and try again.<br>" ;
		
		if ( req.mCurrent.get( "HTTP100" ) != null )
			return "HTTP/1.1 100\r\nContent-Type: text/html\r\n\r\nReceived empty POST request.  Please press the BACK button and try again.<br>" ;
		
		if ( req.mCurrent.get( "HTTP204" ) != null )
			return "HTTP/1.1 204\r\n" ;
		
		if ( req.mCurrent.get( "HTTP400" ) != null )
			return "HTTP/1.1 400\r\nContent-Type: text/html\r\n\r\nReceived empty POST request.  Please press the BACK button and try again.<br>" ;
		
		if ( req.mCurrent.get( "HTTP408" ) != null )
			return "HTTP/1.1 408\r\nContent-Type: text/html\r\n\r\nReceived empty POST request.  Please press the BACK button and try again.<br>" ;
		
		if ( req.mCurrent.get( "HTTP411" ) != null )
			return "HTTP/1.1 411\r\nContent-Type: text/html\r\n\r\nReceived empty POST request.  Please press the BACK button and try again.<br>" ;
		
		HookupManager.getInstance().callHookup("com.other.HttpHandler.processStart", req, null);
		cs.longRunningPopulateRequest( req );
		cs.mWorkloadInfo = req.getAttribute("page");
		// The requested page and context are saved before SwitchContext and the Actions may change
		// them. They are used later for logs and the last-request fix-up.
		req.mCurrent.put("origPage", req.getAttribute("page"));
		if (Debug.mDebugFlag) {
			Debug.println("origPage", req.getAttribute("page"));
		}
		req.mCurrent.put("origContext", req.getAttribute( "CONTEXT" ) );
		SwitchContext.switchContext(req);
		
		//add cs to request so actions can reach it
		req.mCurrent.put("ClientStruct", cs);
		processChain(req);	
		// An Action can ask for a second pass by setting redoProcessChain. The flag is removed so
		// the second pass runs only once.
		if (req.mCurrent.remove("redoProcessChain")!=null) processChain(req);	// the page an authenticator passed on to
		if (req.mCurrent.get("CACHE")!=null) {
			cs.mCacheFlag = true;
		}

		if ( "1".equals("ClientStructClosed") )
			return "";
		
		if (req.mCurrent.get("CONTENTENCODING")!=null){
			cs.mContentEncoding= (String)req.mCurrent.get("CONTENTENCODING");
		}
		
		// RAW output is returned as it stands, with no template, substitution or headers added
		// here. A RAWINPUTSTREAM becomes the response body source.
		if (req.mCurrent.get("RAW")!=null) {
			if (req.mCurrent.get("RAWINPUTSTREAM")!=null) cs.mResponseInputStream = (InputStream)req.mCurrent.get("RAWINPUTSTREAM");
			String output = (String)req.mCurrent.get("RAW");
			try {
				doLogLongRequest( req, cs, startTime, System.currentTimeMillis(), output.length(), "" );
			} catch (Exception ex) {
				// just don't want to log this
			}
			
			return output;
		}

		if (req.mCurrent.get("SOAP")!=null) {
			SoapLogger.addMessage("Sending SOAP response:\n"+req.getAttribute("SOAP"), ContextManager.getContextId( req ) );
			if ( req.mCurrent.get( "RAWINPUTSTREAM" ) != null ) {
				try {
					cs.mResponseInputStream = (InputStream)req.mCurrent.get("RAWINPUTSTREAM");
				} catch (Exception ex) {
					ExceptionHandler.handleException( ex );
				}
			}
			return (String)req.mCurrent.get("SOAP");
		}

		String page=req.getAttribute("page");
		if (Debug.mDebugFlag&&!ignorePage(page)){
			Debug.println("commonPage", req.getAttribute("page"));
			req.mLongTerm.put("commonPage", req.getAttribute("page"));
		}
		////////////////////////////////////////////////////////////////////
		// BEGIN drop to default
		////////////////////////////////////////////////////////////////////
		
		if((page.startsWith("com.other.Install") || page.startsWith("selroria.fit.Install")) && !BugTrack.mInstallMode ){
			page=mDefault;		
			Properties props=ContextManager.getGlobalProperties(req);
			String redirect = (String)props.get("alternateLogin");
			if(Logout.populateRedirect(redirect, req)) {
				return (String)req.mCurrent.get("RAW");
			} else {
				SessionTable.removeSessionId(req);
			}
		}
		
		////////////////////////////////////////////////////////////////////
		// END drop to default
		////////////////////////////////////////////////////////////////////
		
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile"); //userProfile above so we can check password too 
		Properties trackprops=ContextManager.getGlobalProperties(req);
		// For a signed-in user on a page not matched by ignorePage: sets Language, caches
		// currentDate and checks password age. For example, with daysBeforePasswordChange 90 and
		// the last change 100 days ago, a reset is forced. A missing or non-numeric setting counts
		// as 0 and turns the check off.
		if( up != null && !ignorePage(page)) {
			if (up.mLanguage!=null)
				req.mLongTerm.put("Language", up.mLanguage);
			currentDate=new Date();
			req.mCurrent.put("currentDate", ModifyBug.getDateFormatInput(up).format(currentDate));	// just cache a field called currentDate
			int daysBeforePasswordChange=0;
			try{
				daysBeforePasswordChange=Integer.parseInt((String)trackprops.get("daysBeforePasswordChange"));
			}catch (Exception ex){
			}
			if(daysBeforePasswordChange>0) {
				if (up.mLastPasswordChange==null||(Util.daysBetween(up.mLastPasswordChange, currentDate))>=daysBeforePasswordChange){
					up.mEnforcePasswordReset=true;
				}
			}
		} else if( req.mCurrent.get("lang") != null ) {		// for non-logged-in they could pick a language
			req.mLongTerm.put("Language", req.getAttribute("lang") );
		}

		// if we need to reset the password go do that in a hot second
		// but not for auto-created users
		if (up != null && !ignorePage(page)&&up.mEnforcePasswordReset&&!up.mAutoCreated&&page!= null && page.length() > 0 && req.mCurrent.get("changePassword")==null) {
			page = "com.other.ResetPassword";
			req.mCurrent.put("page", page);
			processChain(req);
		}
		setBuiltInVariables(req);
		String output=loadTemplate(page);
		// An empty template means the page has no .html, so the error template with a
		// page-not-found message is used.
		if (output.length()==0) {	// no such page
			req.mCurrent.put("errorMessage", "<SUB sPageNotFound>");
			output=loadTemplate("com.other.error");
		}

		//templated page
		if (req.getAttribute("PAGEWRAPPER")!=null&&req.getAttribute("PAGEWRAPPER").length()>0){
			req.mCurrent.put("PAGECONTENTS", output);
			output=loadTemplate(req.getAttribute("PAGEWRAPPER"));
		}

		SessionTable.putSession(req);
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		Hashtable strings=ci.getHashtable(ConfigInfo.STRINGS);		
		boolean changedLastRequest=false;
		boolean EmailPage=false;
		// possibility we are calling a null or empty page, Login page get set for instance
		if (page!= null && page.length() > 0){
			// Pages with EmailPage after the first character, except EmailPageSetup, mail the
			// user's last page. That happens only if staleEmailPageCheck matches
			// up.mLastRequestDate, which means no other page was rendered in between.
			if (page.indexOf("EmailPage")>0){
				EmailPage = true;
				if (page.indexOf("EmailPageSetup")>0){
					EmailPage = false;
				} else {
					String staleEmailPageCheck=(String)req.mCurrent.get("staleEmailPageCheck");
					if (staleEmailPageCheck!=null&&up.mLastRequestDate!=new Long(staleEmailPageCheck).longValue()) {
						//this is a stale page
						output=loadTemplate("com.other.error");
						req.mCurrent.put("stalePageInfo", "<BR>Last Page was : "+up.mLastRequest.mCurrent.get("page"));
						req.mCurrent.put("errorMessage", "<SUB sStaleEmailPageWarning>");
						EmailPage=false;
					}
				}
			} else if (up!=null && !ignorePage(page)) {
				// Every other signed-in page becomes the user's last request. Its timestamp is
				// embedded as staleEmailPageCheck for a later EmailPage check.
				changedLastRequest=true;
				up.mLastRequest= req;
				up.mLastRequestDate=new Date().getTime();
				req.mCurrent.put("staleEmailPageCheck", ""+up.mLastRequestDate);
			}
		}
		if (EmailPage){
			req.mCurrent.put("bs.mId", req.getAttribute("mId"));	// for emailPageAddition
			output=emailPage(req, up, strings, output);
		}
		MailManager.lastSkipped();
		MailManager.lastNotified();
		
		//check for Passit template used
		if(ServerConstants.PASSIT && page.startsWith("selroria.mod.passit.guide.Guide") ) {		
			req.mCurrent.put("passitGuideCSS","<link rel=\"stylesheet\" href=\"<SUB REVISIONPREFIX>selroria/mod/passit/guide/passitGuide.css\" type=\"text/css\" />");	
		}

		Properties props=ContextManager.getGlobalProperties(ci.mContextId);
		// Skin 12 needs a project dropdown limited to the user's groups, with the current set's
		// filter projects preselected.
		if ("12".equals(props.get("skinNo"))){
			Vector groupNames = (Vector)req.mLongTerm.get("group");
			Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
			Vector projectList = Group.getProjectSetForGroups(groups);
			SetDefinition sd = MainMenu.getSetDefinition(req);//current set definition, not viewing set definition
			Vector ids = null;
			if ( sd != null && sd.mFilterScreen != null ) {
				ids = sd.mFilterScreen.mProject;
			}
			req.mCurrent.put("menuProjectList", ci.getDropdown(req, ConfigInfo.PROJECT, null, ids, projectList, true) );			
		}
		String ret=subst(output.toString(), req, strings);

		if (changedLastRequest) {
			String origPage=(String)req.mCurrent.get("origPage");
			// The last request keeps the page the user actually asked for, except when that was
			// MenuRedirect or EmailResponse.
			if (!"com.other.MenuRedirect".equals(origPage)&&!"com.other.EmailResponse".equals(origPage)&&origPage != null) {
				up.mLastRequest.mCurrent.put("page", origPage);
			}
		}

		// Closes a document that has a doctype and <html> but does not end with </html>.
		if (ret.indexOf("<!DOCTYPE HTML")>=0&&ret.indexOf("<html>")>=0&&!ret.endsWith("</html>")) ret+="\n</body>\n</html>";
		// Status line, Connection, Date and Content-Type are built here only when the request
		// collected headers. Otherwise the body is returned without them.
		if (req.mHttpHeaders!=null&&req.mHttpHeaders.size()>0) {
			StringBuilder headers=new StringBuilder(HTTP_OK );
			headers.append(getHttpHeaders(req));
			String charset = MyByteArrayOutputStream.getBugCharset();
			if (charset!=null&&charset.length()>0){
				charset = "; charset="+charset;
			}
			headers.append("Connection: close\r\n");
			headers.append("Date: "+ClientThread.rfc1123Format.format(new Date())+"\r\n");
			headers.append("Content-Type: text/html"+charset+"\r\n\r\n");
			ret=headers+ret;
		}
		long endTime=System.currentTimeMillis();
		Debug.println("Render Time: "+ret.length()+"bytes "+(endTime-startTime)+"ms");
		RequestTimeEntry te=(RequestTimeEntry)mRequestTimeEntries.get(page);
		if (mRequestTimeEntries.get(page)==null) te=new RequestTimeEntry(page);
		// Stored in seconds, e.g. 250 ms is recorded as 0.25.
		te.update((endTime-startTime)/1000.0);
		mRequestTimeEntries.put(page, te);
		
		doLogLongRequest( req, cs, startTime, endTime, ret.length(), "" );
		
		// Matching is by substring of logRequestsForUser, so a property "admin2" also logs
		// responses for the login "admin".
		if(req.getAttribute("login").length()>0&&!ignorePage(req.getAttribute("page"))&&(""+ContextManager.getGlobalProperties(0).get("logRequestsForUser")).indexOf(req.getAttribute("login"))>=0){
			AdminLogger.addMessage(req, "user", "Response to "+req.getAttribute("login")+":\n"+ret);
		}
		return ret;
	}
	
	/**
	 * Threshold comes from global property logLongRequests in seconds. A missing, zero or
	 * non-numeric value turns logging off. For example, 5 logs requests that took over 5000 ms.
	 * With useTotalTimeForLogLongRequests set, the text is parked on the ClientStruct instead of
	 * logged now.
	 */
	public static void doLogLongRequest( Request req, ClientStruct cs, long startTime, long endTime, int responseLength, String notes ) {
		//  logLongRequests=x - global - log request taking longer than x seconds to ExceptionHandler
		int longRequestSeconds=0;
		boolean useTotalTimeForLogLongRequests=false;
		try{
			Properties props0=ContextManager.getGlobalProperties(0);
			longRequestSeconds=Integer.parseInt((String)props0.get("logLongRequests"));
			useTotalTimeForLogLongRequests=props0.get("useTotalTimeForLogLongRequests")!=null;
		}catch (Exception ex){}
		String bugId="";
		// An empty bugId adds nothing to the log line.
		if (req.mCurrent.get("bugId")!=null) bugId=", ID: "+req.mCurrent.get("bugId");
		SetDefinition sd=MainMenu.getSetDefinition(req);
		double time=((double)(endTime-startTime)/1000.0);
		String page=(String)req.mCurrent.get("page");
		String log="T"+ContextManager.getContextId(req)+" "+notes+" Request took over "+longRequestSeconds+"s: " + 
				responseLength + "bytes, " + time + 
				"seconds,"+"user: "+req.getAttribute("login")+"\npage: "+req.mCurrent.get("origPage") +"->"+page+bugId+"\nF: "+sd.mFilterStruct.toString(null)+" "+(sd.mFilterStruct.mHideClosed?"not ":"")+"showing closed";
		if (longRequestSeconds!=0 && (endTime-startTime)>(longRequestSeconds*1000)) {
			if (useTotalTimeForLogLongRequests) {
				cs.mLogLongRequestInfo = log; // we will deal with this case during its disposal
			} else {
				ExceptionHandler.addMessage(log);
			}
		}
	}
	
	public static String loadTemplate(String page) {
		return loadTemplate(page, true);
	}
	/**
	 * fromJar false reads from the file system even without jarOverride.
	 */
	public static String loadTemplate(String page, boolean fromJar) {
		return loadTemplate(page, fromJar, false);
	}
	/**
	 * Maps "com.other.ViewBug" to "com/other/ViewBug.html" and reads it line by line, each line
	 * ending in "\n". It reads from the jar by default, or from the working directory. On failure
	 * it returns whatever was read so far, usually "". When pageIsTemplate is set it returns the
	 * page path instead; that is the unconverted text if the name had a line break.
	 */
	public static String loadTemplate(String page, boolean fromJar, boolean pageIsTemplate){
		StringBuilder output = new StringBuilder("");
		try {
			String line;
			if (page.indexOf("\n")!=-1) throw new Exception("Multi-line template requested??");
			page=page.replace('.', '/');
			page=page+".html";
			// the jarOverride system property reads templates from the file system instead of the jar
			BufferedReader d;
			if(System.getProperty("jarOverride")==null && fromJar) {
				d=new BufferedReader(new InputStreamReader(ZipReader.getInstance("").readFile(page), "UTF-8"));
			} else {
				d = new BufferedReader(new InputStreamReader(new FileInputStream(page)));
			}
			while ((line=d.readLine())!=null) {
				output.append(line+"\n");
			}
			d.close();
		}catch(Exception e){ // this can happen if we load a template page.  we'll just end up bailing there
			if ( pageIsTemplate ) return page;
			ExceptionHandler.addMessage( "Page not found??  Requested page: " + page );
			ExceptionHandler.handleException(e);
		}
		return output.toString();
	}

	//populates the URL, session and hidden form variables used by the templates
	public static void setBuiltInVariables(Request req) {
		int contextId=ContextManager.getContextId(req);
		String rand = (String)req.mCurrent.get("RAND_SET_EARLIER");
		if(rand==null) {
			rand = ""+System.currentTimeMillis();
		}
		req.mCurrent.put("URL", "<SUB sURLPREFIX>/<SUB sURLPREFIXFILE>?rand="+rand);
		req.mCurrent.put("SHORTURL", "<SUB sURLPREFIX>/<SUB sURLPREFIXFILE>");

		req.mCurrent.put("URLADD", "<SUB sURLPREFIX>/<SUB sURLPREFIXFILE>?sessionId="+req.mSessionId+"&rand="+rand+"&CONTEXT="+contextId);
		req.mCurrent.put("URLADDWITHOUTCONTEXT", "<SUB sURLPREFIX>/<SUB sURLPREFIXFILE>?sessionId="+req.mSessionId+"&rand="+rand);

		req.mCurrent.put("REVISIONPREFIX", "<SUB sURLPREFIX>/"+BugTrack.getRevisionPrefix());

		req.mCurrent.put("SESSION", "&sessionId="+req.mSessionId);
		req.mCurrent.put("RANDOM", "&rand="+rand);
		req.mCurrent.put("RAND", rand );
		req.mCurrent.put("HIDDENPARMS", "sessionId="+req.mSessionId+"&rand="+rand+"&CONTEXT="+contextId);
		String randTags = "<input type=hidden name=misc1 value=\""+rand+"\"><input type=hidden name=misc2 value=\""+rand+"\"><input type=hidden name=rand value=\""+rand+"\">";
		req.mCurrent.put("HIDDENVAR", randTags+"<input type=hidden name=sessionId value=\""+req.mSessionId+"\"><input type=hidden name=CONTEXT value=\""+ContextManager.getContextId(req)+"\">");
		req.mCurrent.put("HIDDENVARWITHOUTCONTEXT", randTags+"<input type=hidden name=sessionId value=\""+req.mSessionId+"\">");

		if (ContextManager.getGlobalProperties(0).get("enableSessionCookies")!=null){
			req.mCurrent.put("SESSION", "");
			req.mCurrent.put("URLADD", "<SUB sURLPREFIX>/<SUB sURLPREFIXFILE>?rand="+rand+"&CONTEXT="+contextId);
			req.mCurrent.put("URLADDWITHOUTCONTEXT", "<SUB sURLPREFIX>/<SUB sURLPREFIXFILE>?rand="+rand);
			req.mCurrent.put("HIDDENVAR", randTags+"<input type=hidden name=CONTEXT value=\""+contextId+"\">");
			req.mCurrent.put("HIDDENVARWITHOUTCONTEXT", randTags);
			req.mHttpHeaders.addElement("Set-Cookie: sessionId="+req.mSessionId+"; Path=/; Version=1;");			
		}		
	}

	public static String subst(String input, Request req, Hashtable strings, UserProfile up) {
		// Falls back to the profile's last request only when no request is given.
		if (req==null&&up!=null) req=up.mLastRequest;
		return subst(input, req, strings);
	}

	public static String tightSubst(String input, String subTag, Hashtable strings, Request req, boolean modifiedSubTag) {
		// Starts the recursion at depth 1.
		return tightSubst(input, subTag, strings, req, modifiedSubTag, 1);
	}
	/**
	 * Replaces every subTag tag in input with the matching request attribute or string,
	 * recursing until no tags remain. Text inside FBTNOSUB tags is left untouched.
	 */
	public static String tightSubst(String input, String subTag, Hashtable strings, Request req, boolean modifiedSubTag, int deep) {
		int index=0;
		int oldIndex=0;
		// A custom SUBTAG turns off FBTNOSUB handling. Text before and after the marked region is
		// substituted on its own. With no closing tag, everything after the opening tag is kept
		// verbatim.
		if (!modifiedSubTag&&(index=input.indexOf("<FBTNOSUB>"))>=0){
			try {

				String after="";
				String before=input.substring(0,index);
				String nosub=input.substring(index+10);	// get past tag
				int index2=nosub.indexOf("</FBTNOSUB>");
				if (index2==0) {
					after=nosub.substring(11);
					nosub="";
				} else if (index2>0) {
					after=nosub.substring(index2+11);
					nosub=nosub.substring(0,index2);
				}
				return tightSubst(before, subTag, strings, req, modifiedSubTag, deep+1)+nosub+tightSubst(after, subTag, strings, req, modifiedSubTag, deep+1);
			} catch (Exception ex) {
				ExceptionHandler.addMessage("Hit exception during subst.\n\nInput:\n"+input);
			}
		}
		boolean found=false;
		StringBuilder ret=new StringBuilder();
		// Inputs of five characters or fewer are never scanned, since no full tag fits in them.
		while ((index=input.indexOf(subTag, index))>=0&&input.length()>5) {
			found=true;
			int endIndex=input.indexOf(">", index);
			int nestedIndex = input.indexOf(subTag,index+subTag.length());
			// A tag nested inside another's name is expanded first. For example, "<SUB a<SUB b>>"
			// with b="x" becomes "<SUB ax>", and ax is then looked up.
			while(nestedIndex!=-1&&nestedIndex<endIndex) {
				input=input.substring(0,index+subTag.length())+tightSubst(input.substring(index+subTag.length()), subTag, strings, req, modifiedSubTag, deep+1);
				endIndex=input.indexOf(">", index);
				nestedIndex = input.indexOf(subTag,index+subTag.length());
			}			
			String name="";
			// A tag with no closing '>' and all text after it are dropped. The text before it is
			// still expanded.
			if (endIndex<index+subTag.length()){
				ret.append(input.substring(oldIndex, index));	//want to output before bailing
				if(found) {
					return tightSubst(ret.toString(), subTag, strings, req, modifiedSubTag, deep+1);
				} else {
					return ret.toString();
				}
			}
			name=input.substring(index+subTag.length(), endIndex);
			ret.append(input.substring(oldIndex, index));
			String att=null;
			// Lookup order: non-empty request attribute, then the strings table, then "".
			if (req!=null)att=req.getAttribute(name);
			if (att==null||att.length()==0) {
				if (strings.get(name)!=null){
					att=strings.get(name).toString();
				} else {
					att="";
					if(name.indexOf("s")==0) {
					}
				}
			}
			// NL gives a CRLF and ENL gives a backslash-n escape, whatever the tables hold.
			if (name.compareTo("NL")==0) att= new String("\r\n");
			if (name.compareTo("ENL")==0) att= new String("\\n");		

			// Starts with the default photo text. Scanning runs from the last attachment to the
			// first and each image overwrites the result, so the lowest-numbered image attachment
			// ends up used.
			if (name.equals("PROFILE_PHOTO_ATT")){
				att=subst("<SUB sProfilePhotoDefault>", req, null);
				try{
					BugManager bm=ContextManager.getBugManager(req);
					Vector atts=bm.getAttachments(Long.parseLong(req.getAttribute("bugId")));
					for(int i=atts.size()-1; i>=0; i--) {
						AttachmentDescriptor ad=(AttachmentDescriptor)atts.get(i);
						if (ad.mContentType.startsWith("image")) {
							setBuiltInVariables(req);
							att = subst("<SUB URLADD>&page=com.other.ViewAttachment&CONTEXT="+bm.mContextId+"&attachment=A"+ad.mAttachmentId+".att", req, null);
						}
					}
				}catch (Exception ex){
					ExceptionHandler.handleException(ex);
				}
			}
			// A value equal to its own tag would be found again on every pass, so it is emptied.
			if( att.equals("<SUB "+name+">") ) {
				att = "";
			}
			ret.append(att);
			oldIndex=endIndex+1;
			index=endIndex+1;
		}
		ret.append(input.substring(oldIndex));
		// Every pass that made a substitution is followed by another pass over the result, so
		// values that contain tags expand too. It stops at the first pass that finds none.
		if (found) {
			return tightSubst(ret.toString(), subTag, strings, req, modifiedSubTag, deep+1);
		} else {
			return ret.toString();
		}
	}

	public static String subTag = "<SUB ";
	public static final String USE_PROVIDED = "USE_PROVIDED";

	public static String subst(String input, Request req, Hashtable strings) {
		boolean modifiedSubTag=false;
		String tag=subTag;
		// A SUBTAG attribute replaces "<SUB " as the tag marker for this request and turns off
		// FBTNOSUB handling.
		if (req!=null&&req.mCurrent.get("SUBTAG")!=null) {
			tag=req.mCurrent.get("SUBTAG")+"";
			modifiedSubTag=true;
		}
		String language=null;
		ConfigInfo ci=null;
		if (req!=null) {
			language=req.getAttribute("Language");
			ci=ContextManager.getConfigInfo(req);
		}
		if (ci==null) ci=ContextManager.getConfigInfo(0);
		if (language==null||language.length()==0) {
			language=ConfigInfo.getLanguage(req);
		}
		// The given strings are used only with a request carrying USE_PROVIDED. Otherwise they are
		// replaced by the language table of the request's context, or of context 0.
		if (strings==null||req==null||req.mCurrent.get(USE_PROVIDED)==null){
			strings=AdminLanguage.getLanguage(ci, language);
		}
		return tightSubst(input, tag, strings, req, modifiedSubTag, 1);
	}

	/**
	 * Case-insensitive search for the first "name: " anywhere in the block, not only at a line
	 * start. The value runs to the next CRLF and keeps its case. For example, "Content-Length:
	 * 42\r\n" gives "42", and a missing header gives null.
	 */
	private static String getHeader(String headers, String name) {
		String lowerHeaders=headers.toLowerCase();
		name=name.toLowerCase();
		int startIndex=lowerHeaders.indexOf(name+": ");
		if (startIndex<0) return null;	//not found
		int nameLength=(name).length()+2;
		int endIndex=headers.indexOf("\r\n", startIndex);
		String lengthString;
		if (endIndex==-1){
			lengthString=new String(headers.substring(startIndex+nameLength));
		} else {
			lengthString=new String(headers.substring(startIndex+nameLength,endIndex));
		}
		return lengthString;	
	}

	/**
	 * Reads one multipart part from start to end. Its headers run up to the blank line and its
	 * value follows it. Large uploads over 256000 bytes in upload, updateAttach or files[] fields
	 * become markers into the buffer instead of strings. Repeated names collect in
	 * "INTERNALV:"+name. On any error the buffer is dumped under LOGS and an error flag is set, so
	 * process answers with a fixed error response.
	 */
	private static void processSection(MyByteArrayOutputStream buffer, int start, int end, Request req) {
		int valueStart=buffer.indexOf("\r\n\r\n", start);
		String name="unknown";
		String filename=null;
		String contentType=null;
		
		try{
			boolean finningTest = false;
			if (finningTest) throw new Exception();
			if (valueStart>=0){
				String headers=buffer.toString(0, start, valueStart+1-start);
				valueStart+=4;
				// filename=" is tested before name=" because it contains it. Only the first name="
				// token sets the name. Quoted values lose their last character, the closing quote.
				StringTokenizer token = new StringTokenizer(headers, ";\r\n", false);
				while (token.hasMoreTokens()) {
					String toke=token.nextToken();						
					if (toke.indexOf("filename=\"")>=0){
						filename=toke.substring(toke.indexOf("filename=\"")+10, toke.length()-1);
					} else if (toke.indexOf("name=\"")>=0&&name.equals("unknown")){
						name=toke.substring(toke.indexOf("name=\"")+6, toke.length()-1);
					} else if (toke.indexOf("Content-Type: ")>=0){
						contentType=toke.substring(toke.indexOf("Content-Type: ")+14, toke.length());
					}
				}

				// large attachments are kept as markers into the buffer instead of being copied
				boolean isAttachment = 
						name.indexOf( "upload" ) == 0 || 
						name.indexOf( "updateAttach" ) == 0 ||
						name.indexOf( "files[]" ) == 0;
				

				if (req.mCurrent.get(name)!=null){
					Vector v=(Vector)req.mCurrent.get("INTERNALV:"+name);
					if (v==null){
						v=new Vector();
						v.addElement(req.mCurrent.get(name));				
					}
					// The first value, already stored under the plain name, starts the list. Later
					// values are added as markers or strings.
					if( (end - valueStart) > 256000 && isAttachment ) {										
						MBAOSMarker marker = new MBAOSMarker( buffer, valueStart, end );
						v.addElement( marker );
					} 
					else {
						boolean useBugCharset=true;
						if (isAttachment ){
							useBugCharset=false;
						}
						String value=buffer.toString(0, valueStart, end-valueStart, useBugCharset);
						v.addElement(value);
					}
					req.mCurrent.put("INTERNALV:"+name, v);
				} else {
					if( (end - valueStart) > 256000 && isAttachment ) {
						MBAOSMarker marker = new MBAOSMarker( buffer, valueStart, end );
						req.mCurrent.put(name, marker );						
					} else {
						boolean useBugCharset=true;
						// Attachment parts skip the bug charset, except the first copy of a field
						// on the import check and confirm pages.
						if (isAttachment && !req.getAttribute("page").equals("com.other.ImportCheck") && !req.getAttribute("page").equals("com.other.ImportConfirm")){
							useBugCharset=false;
						}
						String value=buffer.toString(0, valueStart, end-valueStart, useBugCharset);
						req.mCurrent.put(name, value);
					}
				}
				if (contentType!=null) req.mCurrent.put(name+"ContentType", contentType);
				if (filename!=null) req.mCurrent.put(name+"Filename", filename);
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			String time=""+System.currentTimeMillis();
			ExceptionHandler.addMessage("Problem reading request: Buffer "+time);
			ExceptionHandler.addMessage("Date: "+new Date());
			ExceptionHandler.addMessage("Name: "+name+" - valueStart: "+valueStart+" - end: "+end+" - buffer.length: "+buffer.length());
			try{
				String LOGDIR="LOGS";
				File   logdir = new File( LOGDIR );
				if ( ! logdir.exists() )
					logdir.mkdir();
				String bufferFile="bufferLog."+time;
				ExceptionHandler.addMessage("logged: "+bufferFile);
				DataOutputStream dos = new DataOutputStream( new FileOutputStream( new File( LOGDIR, bufferFile ) ) );
				dos.write(buffer.toString().getBytes());
				dos.close();
			}catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
			// The error flag defaults to HTTP401 and can be replaced by the code from
			// httperror.cfg.
			String errorCode = "HTTP401";
			String otherCode = HttpHandler.getErrorCode();
			if ( otherCode != null )
				errorCode = otherCode;
			req.mCurrent.put( errorCode , "1" );
		}
	}

	/**
	 * Returns null until the header block and the full Content-Length body have arrived. For
	 * example, a blank line at 100 and a length of 500 need at least 604 buffered bytes. Without a
	 * length header it never waits. Multipart, SOAP and other bodies each get their own parser,
	 * and any exception yields an empty Request instead of null.
	 */
	public static Request getPostStuff(ClientStruct cs) {
		int contentLength=-1;
		try {
			int start;
			if ((start=cs.mInBuffer.indexOf("\r\n\r\n"))<=0) return null;
			String headers = cs.mInBuffer.toString(0, 0, start);
			String lengthString=getHeader(headers,"content-length");
			if (lengthString != null){
				contentLength=Integer.parseInt(lengthString.trim());
			}
			if ((cs.mInBufferLen-(start+4)) < contentLength) return null;

			//multipart
			String type=getHeader(headers, "content-type");
			if (type != null && type.toLowerCase().indexOf("multipart")>=0){
				Request req=new Request();
				String boundary="";
				int boundaryStart=type.toLowerCase().lastIndexOf("boundary=");
				if (boundaryStart>0) {
					// In the body each delimiter is CRLF, "--" and then the boundary. That is why
					// a part ends 4 bytes before the next boundary match.
					boundary=type.substring(boundaryStart+9);

					// start looking right after the headers
					int currentStart = start+4;
					int endStart = 0;
					while( true ) {
						currentStart = cs.mInBuffer.indexOf(boundary,currentStart);
						currentStart += boundary.length();
						endStart = cs.mInBuffer.indexOf(boundary,currentStart);
						if( endStart >= 0 && endStart < cs.mInBuffer.length() ) {
							endStart -= 4;
							processSection(cs.mInBuffer, currentStart, endStart, req);															
						}
						currentStart += 1;
						// The loop stops after the last boundary, which has no further match.
						if (  endStart < 0 )
							break;
					}
				}
				checkCookies(headers, req);
				SessionTable.getSession(req);
				return req;
			} else if (headers.toLowerCase().indexOf("SOAPAction".toLowerCase())>0) {
				String end=cs.mInBuffer.toString(0, start+4);		

				// here pass the entire buffer such that we can grab the INPUT STREAM if need be
				Request req=SoapHandler.handleSoapRequest(getHeader(headers,"SOAPAction"), end, cs);
				return req;
			} else {
				StringBuilder noImageData = null;
				Request req = new Request();
				// REST call
				if (headers.indexOf("/restapi/fitapp/")>0 && ContextManager.getGlobalProperties(0).get("disableRestImageMarking")==null) {
					boolean testMultiAttReq = false;
					if ( testMultiAttReq ) {
						ExceptionHandler.addMessage( "TEST - REST request switched with testing request" );
						RestHandler.putImagesRestRequestInBuffer( cs );
						if ( cs.mInBuffer.length() > 2001 ) {
							ExceptionHandler.addMessage( "REST req switched to: " + cs.mInBuffer.toString( 0, 0, 2000 ) + "..." );
						}
					}
					
					int imageIndex = cs.mInBuffer.indexOf( "imageList\":[{" );
					int currentIndex = cs.mInBuffer.indexOf( "{" );
					if ( imageIndex > 0 ) {
						try {
							Vector imageMarkers = new Vector();
							imageIndex = cs.mInBuffer.indexOf( "\"imageData\":\"", imageIndex );
							while ( imageIndex > 0 ) {
								
								// keep the text up to the image data and mark the data itself
								imageIndex += "\"imageData\":\"".length();
								
								if ( noImageData == null )
									noImageData = new StringBuilder();
								noImageData.append( cs.mInBuffer.toString( 0, currentIndex, imageIndex - currentIndex ) + "SUB" );
								
								
								// now this is the end of the data so if we run across this name, we
								//  should be all set, this can be potentially long
								int endImageIndex = cs.mInBuffer.indexOf( "\"", imageIndex );
								ExceptionHandler.addMessage( "HttpHandler marking rest image, length: " + ( endImageIndex - imageIndex ) );
								MBAOSMarker marker = new MBAOSMarker( cs.mInBuffer, imageIndex, endImageIndex );
								marker.m64bit = true;
								imageMarkers.add(marker);
								
								// now move index to the last echo spot and find next
								currentIndex = endImageIndex;
								imageIndex = cs.mInBuffer.indexOf( "\"imageData\":\"", currentIndex );
							}
							if ( noImageData != null ) {
								currentIndex = currentIndex > 0 ? currentIndex : 0;
								noImageData.append( cs.mInBuffer.toString( 0, currentIndex ) );
								req.mCurrent.put( "restImageMarkers", imageMarkers );
							}
						} catch (Exception ex) {
							ExceptionHandler.handleException( ex );
							// On failure the buffer is flagged for the LOGS folder and the request
							// is parsed from the whole body, images included.
							cs.mInBuffer.mMoveToLogsOnCleanup = true;
							noImageData = new StringBuilder( cs.mInBuffer.toString( 0, start+4 ) );
						}
					}
					else {
						// A REST body with no '{' counts as empty. It is flagged for the LOGS
						// folder and a Request without parameters or session is returned.
						if ( currentIndex < 0 ) {
							ExceptionHandler.addMessage( "Received empty REST request - moved to LOGS dir");
							cs.mInBuffer.mMoveToLogsOnCleanup = true;
							currentIndex = 0;
							return req;
						}
						noImageData = new StringBuilder( cs.mInBuffer.toString( 0, currentIndex ) );
					}
				}
				// Non-REST bodies are parsed from just after the blank line as a query string.
				if ( noImageData == null )	noImageData = new StringBuilder( cs.mInBuffer.toString( 0, start+4 ) );
				checkCookies(headers, req);
				req = getRequestFromString( noImageData.toString(), req, cs );
				// if we are a rest call, just drop stuff in directly
				if (headers.indexOf("/restapi/fitapp/")>0) {
					req.mCurrent.put("ClientStruct", cs);
					RestHandler.parseData( req, noImageData.toString() );
				}
				SessionTable.getSession(req, cs);
				return req;
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return new Request();
		}
	}
	
	/**
	 * Anon pages read one configured header into one field and skip everything else. A field
	 * number over 100 is a user field, e.g. 103 gives "field3". Other pages record gzip support
	 * and the user agent, and may set BYPASS_LOGIN from a SAML id or configured single-sign-on
	 * headers. Cookies go into req.mCookies.
	 */
	public static void checkCookies(String headers, Request req){
		String page = (String)req.mCurrent.get("page");
		if(page!=null && page.startsWith("com.other.Anon")) {
			//bypass cookies for anon
			ConfigInfo ci=ContextManager.getConfigInfo(req);
			Hashtable h=ci.getHashtable(ConfigInfo.ANON);
			String reqHeader="autoSearchHeader";
			String reqField="autoSearchField";			
			if("com.other.AnonSubmit".equals(page)) {
				reqHeader="autoPopulateHeader";
				reqField="autoPopulateField";						
			}
			String header=(String)h.get(reqHeader);
			int field=-1;
			if(header!=null) {
				try {
					field=Integer.parseInt((String)h.get(reqField));
				} catch (Exception ex) {
					// A non-numeric field setting ends cookie handling for the anon page.
					return;
				}
				String val=getHeader(headers, header);
				if(val!=null) {
					String fieldString="";
					if(field>100){		//>100 is a user field, otherwise a standard field
						fieldString="field"+(field-100);
					} else {
						fieldString=(String)MainMenu.mFieldNameTable.get(new Integer(field));
					}
					req.mCurrent.put(fieldString, val);
				}
			}
			return;
		}
		
		String accept=getHeader(headers, "accept-encoding");
		if (accept!=null) {
			// x-gzip is tested first because its name contains gzip.
			if (accept.toLowerCase().indexOf("x-gzip")>=0) {
				req.mCurrent.put("CONTENTENCODING", "x-gzip");
			} else if (accept.toLowerCase().indexOf("gzip")>=0) {
				req.mCurrent.put("CONTENTENCODING", "gzip");
			}
		}
		String userAgent=getHeader(headers, "User-Agent");
		if (userAgent!=null) req.mCurrent.put("UserAgent", userAgent);
		// The header names used for single sign-on come from language strings, so they can be
		// configured.
		String siteMinderUserId=getHeader(headers, subst("<SUB sSiteMinderUserId>", req, null));
		
		//user id set by SamlHandler
		String samlUserId = null;
		try {
			ClientStruct cs = (ClientStruct)req.mCurrent.get("ClientStruct");
			samlUserId = cs.mSamlUserId;
			if (samlUserId != null){
				req.mLongTerm.put(Login.BYPASS_LOGIN, samlUserId);
				// A SAML id from an earlier login bypasses the password login and lands on the
				// main menu.
				req.mCurrent.put("page", "com.other.MainMenu");
			}
		}catch(Exception ex) {
			//don't want this to crash at any cost
		}
		
		boolean receivedLoginAndPass = req.mCurrent.get("login")!=null &&  req.mCurrent.get("password")!= null;
		// Header-based sign-on applies only when the client did not send both login and password.
		// Both headers must say YES unless onlySmUserRequired is set.
		if (!receivedLoginAndPass && siteMinderUserId!=null){
			// site minder login
			boolean authenticated="YES".equals(getHeader(headers, subst("<SUB sSiteMinderAuthenticated>", req, null)));
			boolean authorized="YES".equals(getHeader(headers, subst("<SUB sSiteMinderAuthorized>", req, null)));
			if ((authenticated&&authorized)||ContextManager.getGlobalProperties(0).get("onlySmUserRequired")!=null){
				req.mLongTerm.put(Login.BYPASS_LOGIN,siteMinderUserId);
			}
		}
			
		String cookie = getHeader(headers, "cookie");
		if (cookie != null){
			// collect the cookies into the request's cookie table
			StringTokenizer st = new StringTokenizer(cookie, "; ");
			while ( st.hasMoreElements() ) {
				String keyval = (String)st.nextElement();
				int eqind = keyval.indexOf('=');
				if ( eqind > 0 ) { 
					String key = keyval.substring(0, eqind);
					String val = keyval.substring(eqind + 1);
					// A quoted value loses its first and last characters.
					if (val.indexOf('"')==0&&val.length()>=2) {
						val=val.substring(1,  val.length()-1);
					}
					// decode the key and value
					try {
						req.mCookies.put( LocalUrlDecoder.decode(key), LocalUrlDecoder.decode(val) );
					} catch (Exception ex){
						ExceptionHandler.handleException(ex);
						ExceptionHandler.addMessage("Problem decoding cookie, key: "+key+", value: "+val);
						// A cookie that will not decode triggers an already-expired Login cookie
						// to clear it.
						req.mHttpHeaders.addElement("Set-Cookie: Login=; Path=/; Version=1; Expires=Mon, 01-Jan-2001 01:01:01 GMT");
					}
				}
			}
		}
	}

	public static boolean ignorePage(String page){
		for(int i=0; i < IGNORE_PAGES.length; i++) {
			// Matches either end, so "com.other.AjaxSearch" matches by prefix and
			// "com.other.Login" matches by its ending.
			if(page.indexOf(IGNORE_PAGES[i])==0||page.endsWith(IGNORE_PAGES[i])) {
				return true;
			}
		}
		if (ServerConstants.PASSIT) {
			for(int i=0; i < IGNORE_PASSITPAGES.length; i++) {
				if(page.indexOf(IGNORE_PASSITPAGES[i])==0) {
					return true;
				}
			}
		}
		return false;
	}

	static String jaString = new String("Test : \u65e5\u672c\u8a9e\u6587\u5b57\u5217");

	/**
	 * Writes jaString to test.txt in the working directory as UTF-8 and prints it twice. It reads
	 * the file back and puts an input element carrying jaString into sJapaneseTest.
	 */
	public void japaneseTesting(Request req){
		writeOutput(jaString);
		System.out.println("japaneseTesting: " + jaString);
		try {
			System.out.println("japaneseTesting: " +  new String(jaString.getBytes("UTF-8"), "UTF-8"));
		} catch (Exception ex){
			ex.printStackTrace();
		}

		String inputString = readInput();
		String displayString = jaString + " " + inputString;
		req.mCurrent.put("sJapaneseTest", "<input name=japanese value='" + jaString + "'>");
	}

	/**
	 * Overwrites test.txt in the working directory. An IOException is only printed.
	 */
	static void writeOutput(String str) {
		try {
			// Open an output stream
			FileOutputStream fos = new FileOutputStream("test.txt");

			// Bind a UTF-8 Writer to the low-level OutputStream
			Writer out = new OutputStreamWriter( fos, "UTF-8" );

			String ystring = str;
			out.write(ystring);
			out.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * reads back the UTF-8 test file written by writeOutput
	 */
	static String readInput() {
		StringBuffer buffer = new StringBuffer();
		try {
			FileInputStream fis = new FileInputStream("test.txt");
			InputStreamReader isr = 
					new InputStreamReader(fis, "UTF-8");
			Reader in = new BufferedReader(isr);
			int ch;
			// Reads one char at a time until -1. The method returns null if opening or reading
			// fails.
			while ((ch = in.read()) > -1) {
				buffer.append((char)ch);
			}
			in.close();
			return buffer.toString();
		} catch  (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

}
