/*
 * Holds one saved search over tracked items and decides which items match it. Criteria arrive
 * three ways: populateFilterStruct reads them from a submitted form, decodeFltInfo reads the
 * Name:value text that encodeFltInfo writes, and buildFilter or combineWfFields merge two filters
 * field by field. filterBugs and bugPassesFilters run bugPass on each item; bugPass tests the
 * fields held in memory and leaves checks that need the full item and its history to
 * bugPassPart2LoadingFullBug and the word-search helpers. toString, toHtmlString and the table
 * helpers render the same criteria as text for display. Search state such as mAddWords, mSubWords,
 * mFields and mLuceneSearchResults stays on the instance between calls, so setupSearchFields and
 * the word parsing must run before the per-item checks.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import ognl.Ognl;
import com.other.lucene.LuceneSearch;

public class FilterStruct implements Cloneable {

	/**
	 * Request of the user on whose behalf security filters are being checked. bugPassesFilters
	 * sets it around each bugPass call and puts back the previous value afterwards, and the
	 * CURRENT_USER and CURRENT_GROUP lookups prefer it over the request passed in. Being
	 * thread-local, each request thread sees only its own value.
	 */
	public static ThreadLocal<Request> reqGettingFilter = new ThreadLocal<Request>();
	
	public static String SYSTEM = "###SYSTEM###";
	/**
	 * Visibility of a system filter, kept in mSystemFilterType and checked by userHasAccess;
	 * encodeFltInfo writes these numbers after SystemFilterType and populateFilterStruct maps the
	 * form values allUsers and selectedUsers onto them, with anything else meaning HIDDEN.
	 */
	public static int ALLUSERS = 0;
	public static int SELECTEDUSERS = 1;
	public static int HIDDEN = 2;
	
	/**
	 * Field ids, as Strings, picked on the advanced search panel: below 100 for built-in fields
	 * and from 100 up for user fields. bugPassPart2LoadingFullBug requires each field in the first
	 * four lists to be blank, non-blank, changed or unchanged, and mSpExactMatch switches a text
	 * user field from substring to exact matching. Null means the option is off;
	 * populateFilterStruct always sets them to Vectors, possibly empty.
	 */
	public Vector mSpNull, mSpNotNull, mSpFieldChanged, mSpFieldUnchanged, mSpExactMatch;
	/**
	 * When set, only items with at least one child pass.
	 */
	public boolean mSpHasChildren;
	/**
	 * When set, bugPass replaces the plain mArea list test with a walk up the group hierarchy that
	 * starts at the item's area.
	 */
	public boolean mSpShowFullGrouping;
	
	/**
	 * Context whose BugManager, configuration and field table the filter uses; -1 until set.
	 * populateFilterStruct and filterBugs overwrite it from the request, so a filter reused across
	 * requests follows the latest one.
	 */
	public int mContextId = -1;
	
	/**
	 * Marks a filter defined for other users; with limitFilterNotifyList set, only such filters
	 * may carry a notify list.
	 */
	public boolean mSystemFilter = false;
	public int mSystemFilterType = ALLUSERS;
	/**
	 * Logins and group names that may see a SELECTEDUSERS system filter; userHasAccess tests the
	 * request's login and session groups against them.
	 */
	public Vector mSystemFilterVisibleToUsers;
	public Vector mSystemFilterVisibleToGroups;
	/**
	 * In edit mode a passing read-only filter grants no edit rights; see bugPassesFilters for how
	 * readonlyGroupOverrides changes its effect.
	 */
	public boolean mReadonly = false;	
	
	
	/**
	 * Starts with every advanced-search option off; all other criteria keep their field
	 * initializers, where -1, 0 or null mean the criterion is not used.
	 */
	public FilterStruct(int contextId) {
		mContextId = contextId;	
		mSpNull = null;// Vector<String>
		mSpNotNull = null;// Vector<String>
		mSpFieldChanged = null;// Vector<String>
		mSpFieldUnchanged = null;// Vector<String>
		mSpExactMatch = null; // Vector<String>
		mSpHasChildren = false;
		mSpShowFullGrouping = false;
	}
	/**
	 * The field initializer hides closed items; this overload lets the caller choose, and it runs
	 * after this(contextId) so its value wins.
	 */
	public FilterStruct(int contextId, boolean hideClosed) {
		this (contextId);
		mHideClosed = hideClosed;
	}

	/**
	 * Each list criterion passes an item when any element equals the item's value for that field;
	 * null or an empty Vector means the criterion is ignored. Elements are Strings such as logins,
	 * group names or statuses, and may be the CURRENT_USER or CURRENT_GROUP placeholders.
	 */
	public Vector mAssignedTo = null;//vector of Strings
	public Vector mAssignedToGroup = null;//vector of Strings
	public Vector mLastModifiedBy = null;//vector of Strings
	public Vector mLastModifiedByGroup = null;//vector of Strings
	
	public Vector mEnteredBy = null;//vector of Strings
	public Vector mEnteredByGroup = null;
	
	public Vector mStatus = null;//vector of Strings

	/**
	 * Text the item's subject must contain, compared ignoring case; null or empty disables it.
	 */
	public String mSubject = null;

	public Vector mEnvironment = null;//vector of Strings
	/**
	 * Text the item's version must contain, compared ignoring case.
	 */
	public String mVersion = null;
	
	public Vector mArea = null;//vector of Strings
	
	public Vector mProject = null;
	
	/**
	 * Priority numbers held as Strings; bugPass compares each with the item's priority turned into
	 * text, so '3' matches priority 3.
	 */
	public Vector mPriorityFlow = null;
	
	
	/**
	 * Each numeric or date criterion is a set of five fields: first bound, second bound, an
	 * operator code for each (LESSTHAN to NOTEQUAL) and AND or OR joining them. An unset first
	 * bound disables the criterion and an unset second bound leaves only the first half; -1 marks
	 * unset here, null for dates and rank, and 0 or less for elapsed time, rejected count, hours
	 * and percent.
	 */
	public int mPriority = -1;
	public int mPriority2 = -1;
	public int mPriorityOp = -1;
	public int mPriority2Op = -1;
	public int mPriorityAndOr = -1;
	
	public RelativeDate mDateEntered = null;
	public RelativeDate mDateEntered2 = null;
	public int mDateEnteredOp = -1;
	public int mDateEntered2Op = -1;
	public int mDateEnteredAndOr = -1;
	
	public RelativeDate mDateLastModified = null;
	public RelativeDate mDateLastModified2 = null;
	public int mDateLastModifiedOp = -1;
	public int mDateLastModified2Op = -1;
	public int mDateLastModifiedAndOr = -1;
	
	/**
	 * Elapsed time bounds are counted in the unit named by the matching Type field (DAYS, HOURS,
	 * MINUTES, SECONDS); elapsedTimePass converts the item's seconds into that unit before
	 * comparing.
	 */
	public int mElapsedTime = 0;
	public int mElapsedTime2 = 0;
	public int mElapsedTimeOp = -1;
	public int mElapsedTime2Op = -1;
	public int mElapsedTimeAndOr = -1;
	public int mElapsedTimeType = -1;
	public int mElapsedTime2Type = -1;
	

	
	/**
	 * Rank bounds are boxed so null can mean unset while 0 stays a usable bound.
	 */
	public Double mRank = null;
	public Double mRank2 = null;
	public int mRankOp = -1;
	public int mRank2Op = -1;
	public int mRankAndOr = -1;
	/**
	 * Text the item's notify list must contain, ignoring case.
	 */
	public String mNotifyListSearch = null;
	/**
	 * Text some attachment's original filename must contain, ignoring case.
	 */
	public String mAttachments = null;
	
	public int mRejectedCount = 0;
	public int mRejectedCount2 = 0;
	public int mRejectedCountOp = -1;
	public int mRejectedCount2Op = -1;
	public int mRejectedCountAndOr = -1;
	
	

	
	/**
	 * Id text as the user typed it, kept beside the parsed number. bugPass uses its length and
	 * first character to decide whether ids are compared raw or after Project.modUniqueId, and the
	 * display methods print it instead of the number.
	 */
	public String mBugIdString = null;
	public String mBugId2String = null;
	public long mBugId = -1;
	public long mBugId2 = -1;
	public int mBugIdOp = -1;
	public int mBugId2Op = -1;
	public int mBugIdAndOr = -1;
	
	/**
	 * When true, items that BugHelper.isHidden reports are rejected. toggleClosed flips it, and
	 * the static filterBugs lends each security filter the set's value for the length of one pass.
	 */
	public boolean mHideClosed = true;
	
	public RelativeDate mActualCompletionDate = null;
	public RelativeDate mActualCompletionDate2 = null;
	public int mActualCompletionDateOp = -1;
	public int mActualCompletionDate2Op = -1;
	public int mActualCompletionDateAndOr = -1;
	
	public RelativeDate mRequestedDueDate = null;
	public RelativeDate mRequestedDueDate2 = null;
	public int mRequestedDueDateOp = -1;
	public int mRequestedDueDate2Op = -1;
	public int mRequestedDueDateAndOr = -1;
	
	/**
	 * Hours and percent criteria count as set only when positive, in bugPass, encodeFltInfo and
	 * toString alike; clearInternal uses -1.0 and the initializers 0.0, and both disable the test.
	 */
	public double mActualHours = 0.0;
	public double mActualHours2 = 0.0;
	public int mActualHoursOp = -1;
	public int mActualHours2Op = -1;
	public int mActualHoursAndOr = -1;
	
	public double mEstimatedHours = 0.0;
	public double mEstimatedHours2 = 0.0;
	public int mEstimatedHoursOp = -1;
	public int mEstimatedHours2Op = -1;
	public int mEstimatedHoursAndOr = -1;	
	
	/**
	 * Parent item ids; -1 disables, and populateFilterStruct turns a resolved 0 into -1.
	 */
	public long mParent = -1;
	public long mParent2 = -1;
	public int mParentOp = -1;
	public int mParent2Op = -1;
	public int mParentAndOr = -1;
	
	public double mPercentComplete = 0.0;
	public double mPercentComplete2 = 0.0;
	public int mPercentCompleteOp = -1;
	public int mPercentComplete2Op = -1;
	public int mPercentCompleteAndOr = -1;
	
	/**
	 * Text that at least one description entry of the item must contain, ignoring case; checked in
	 * bugPassPart2LoadingFullBug because it needs the full history.
	 */
	public String mBody = null;
	/**
	 * Free-text search. A value starting with Ognl: or TriggerOgnl: is evaluated as an expression
	 * in bugPass and takes no part in word search; anything else is split into add and subtract
	 * words.
	 */
	public String mSearchString = null;
	/**
	 * Field ids the word search is limited to; setupSearchFields splits plain ids from
	 * 'H'-prefixed history ids. Null or empty searches every visible field.
	 */
	public Vector mSearchField = null;
	public boolean mSearchCaseSensitive = false;
	public boolean mSearchOr = false;
	/**
	 * Words that must match and must not match, parsed from mSearchString by
	 * QuickSearch.parseSearchString. They are working state for one search: filterBugs rebuilds
	 * them, and the single-item bugPass clears them when done.
	 */
	public ArrayList<String> mAddWords = null;
	public ArrayList<String> mSubWords = null;
	
	/**
	 * Filled by setupSearchFields from mSearchField: mNonhistorical holds Integer ids searched in
	 * the current values, mHistorical the 'H'-prefixed ids searched in every history entry, and
	 * the Regular and Custom collections split those history ids into built-in ids and user field
	 * ids without the 100 offset.
	 */
	public Vector mFields = null;//vector of Strings
	public Vector mNonhistorical = null;
	public Vector mHistorical = null;
	public ArrayList<Integer> mHistoricalRegular = null;
	public HashMap<String, String> mHistoricalCustom = null;
	/**
	 * Field sets used when no search field is chosen: every built-in field that field control does
	 * not hide, plus every active user field, in the same current-value and history forms as
	 * above.
	 */
	public Vector mContainsWordHistory = null;
	public ArrayList<Integer> mContainsWordHistoryRegular = null;
	public HashMap<String, String> mContainsWordHistoryCustom = null;
	public Vector mContainsWordRegular = null;
	/**
	 * Profile of the user running filterBugs, used by word search; null when filtering runs
	 * without a request.
	 */
	public UserProfile mUserProfile = null;
	/**
	 * Sorting is applied only when mUseSorting is set; the two Vectors hold five slots each, read
	 * by getBugComparer.
	 */
	public boolean mUseSorting = false;
	public Vector mSortFields = null;
	public Vector mSortOrder = null;
	
	/**
	 * Class name of a CustomFilterStruct subclass that takes over matching; getCustomFilterStruct
	 * loads it lazily into mCustomFS, passing mCustomFilterType to its constructor.
	 */
	public String mCustomClass = null;
	public int mCustomFilterType = -1;
	public CustomFilterStruct mCustomFS = null;
	
	/**
	 * Optional whitelist of item ids held as Long values; when set, any item whose id is missing
	 * fails.
	 */
	public Vector mBugList = null;
	
	/**
	 * Created on first use in bugPass and then reused for the closed-item test.
	 */
	public BugHelper mBugHelper = null;
	
	public boolean mLuceneSearch = false;
	/**
	 * Index hits for the current search keyed by item id; filterBugs resets it to null so each
	 * pass queries the index once and every item then only looks up its id.
	 */
	public HashMap<Long,Boolean> mLuceneSearchResults = null;
	
	/**
	 * Criteria on user-defined fields under several key forms: an Integer field id maps to a
	 * Vector of values; '<id>_Op', '<id>_2Op' and '<id>_AndOr' hold Integer operators for a range
	 * test; '<id>_RelativeDate' marks date bounds; '<id>_CustomUF' holds a Hashtable of custom
	 * field settings; '<id>Group' holds group names for a user-list field. Because Integer keys
	 * concatenate to the same text, key + "_Op" finds the operator for either key form.
	 */
	public Hashtable mUserFields = null;
	
	
	/**
	 * Identity of a saved filter; -1 marks one not yet saved, and populateFilterStruct and
	 * buildFilter reset it to -1.
	 */
	public long mFilterId = -1;
	public String mFilterName = null;
	public String mFilterOwner = null;
	
	/**
	 * Notification settings: mNotifyList is only stored for system filters when
	 * limitFilterNotifyList is set.
	 */
	public boolean mEmailFlag = false;
	public String mNotifyList = null;
	
	/**
	 * True while the filter holds no criteria. decodeFltInfo clears it once toString yields text,
	 * populateFilterStruct and buildFilter clear it, clear() sets it, and toHtmlString prints the
	 * definition and its links only when it is false.
	 */
	public boolean mClear = true;
	
	/**
	 * Operator codes stored in the *Op fields; opstring shows code n as element n-1 of
	 * Filter.NUMBER_OPS or Filter.DATE_OPS.
	 */
	public static final int LESSTHAN = 1;
	public static final int LESSTHANEQUAL = 2;
	public static final int EQUAL = 3;
	public static final int GREATERTHANEQUAL = 4;
	public static final int GREATERTHAN = 5;
	public static final int NOTEQUAL = 6;
	
	/**
	 * Joins the two halves of a range; the comparison helpers treat any value other than AND as
	 * OR.
	 */
	public static final int AND = 1;
	public static final int OR = 2;
	
	/**
	 * Units for mElapsedTimeType and mElapsedTime2Type; elapsedTimePass treats any other value as
	 * days.
	 */
	public static final int DAYS = 1;
	public static final int HOURS = 2;
	public static final int MINUTES = 3;
	public static final int SECONDS = 4;
	
	/**
	 * When set, toHtmlString returns just the plain definition text, with no name, markup or
	 * links.
	 */
	public static boolean BASICFILTERDEF = false;
	/**
	 * Values of toHtmlString's forwardPage argument: NOLINK drops the links, FORDASHBOARD also
	 * drops the closed-items note. CHECK_BYPASS is the request key filterBugs looks for.
	 */
	public static final String NOFILTERLINK = "NOLINK";
	public static final String FORDASHBOARD = "FORDASHBOARD";
	public static final String CHECK_BYPASS = "CHECK_BYPASS";
	

	
	
	/**
	 * Reads Name:value lines until the stream ends or a line starts with '<-- BREAK', which leaves
	 * the reader just past the break for the caller. Each name gets an 'm' prefix and is set on
	 * the public field of that name through reflection, converted by the field's declared type,
	 * and Vector fields gain one element per line. Lines that name no field land in the catch
	 * block, which parses the HideSystemFilter and user field forms.
	 */
	public void decodeFltInfo(BufferedReader br) throws IOException{
		String line;
		
		String val;
		String fieldname = null;

		// Blank profile used to parse relative-date text and to render toString; it carries no
		// user data.
		UserProfile t_up = new UserProfile(mContextId);

		try {

			// Type tokens compared with each field's declared type; a field of any other type,
			// such as a Hashtable, is left unset without error.
			Class cls = this.getClass();
			Class stringClass = Class.forName("java.lang.String");
			Class vectorClass = Class.forName("java.util.Vector");
			Class relativeDateClass = Class.forName("com.other.RelativeDate");
			Class intClass = int.class;
			Class longClass = long.class;
			Class doubleClass = double.class;
			Class DoubleClass = Double.class;
			Class booleanClass = boolean.class;

			while ((line = br.readLine()) != null) {

				// Blank lines between blocks are skipped.
				if(line.trim().length() == 0){
					continue;
				}
				// Returning here keeps the rest of the stream for whatever follows the filter
				// block.
				if (line.startsWith("<-- BREAK")) {
					return;
				}
				
				// Reset per line so a failure cannot reuse the previous line's name or value.
				fieldname = null;
				val = null;
				try {
					// Everything before the first colon names the field and the value keeps any
					// later colons, so 'Subject:a:b' sets mSubject to 'a:b'. A line with no colon
					// makes substring throw and goes to the catch block.
					fieldname = "m" + line.substring(0, line.indexOf((char) 58));
					val = line.substring(line.indexOf((char) 58) + 1);

					// Names such as UserField12 or ComplexUserField12 have no matching public
					// field, so getField throws and the line goes to the catch block.
					Field f = cls.getField(fieldname);
					if (f.getType().equals(stringClass)) {
						f.set(this, val);
					} else if (f.getType().equals(intClass)) {
						// A value that does not parse as a number throws; unless the line mentions
						// HideSystemFilter or UserField, the failure is only reported and the
						// field keeps its old value.
						f.set(this, new Integer(val));
					} else if (f.getType().equals(doubleClass)
							|| f.getType().equals(DoubleClass)) {
						f.set(this, new Double(val));
					} else if (f.getType().equals(relativeDateClass)) {
						// Dates are normally saved as the number encodeVal produced; text that is
						// not a number is read as a relative date expression instead.
						try {
							f.set(this, new RelativeDate(Long.parseLong(val)));
						} catch (Exception e) {
							f.set(this, new RelativeDate(t_up, val));
						}
					} else if (f.getType().equals(longClass)) {
						f.set(this, new Long(val));
					} else if (f.getType().equals(booleanClass)) {
						// Boolean parsing never throws: any text other than 'true', ignoring case,
						// gives false.
						f.set(this, new Boolean(val));
					} else if (f.getType().equals(vectorClass)) {
						// Vector fields collect one element per line, so 'Status:Open' then
						// 'Status:Closed' gives [Open, Closed]; decoding into a filter that
						// already has values appends to them.
						Vector v = (Vector) f.get(this);//mEnvironment, mStatus, ...
						if (v == null) {
							v = new Vector();
						}
						v.addElement(val);
						f.set(this, v);
					}

				} catch (Exception e) {
					
					// The value of a HideSystemFilter line is ignored; its presence alone makes
					// the filter hidden.
					if(line.indexOf("HideSystemFilter") > -1){
						this.mSystemFilterType = FilterStruct.HIDDEN;
						continue;
					}else if(line.indexOf("UserField") > -1){
						if(this.mUserFields == null){
							this.mUserFields = new Hashtable();
						}
						
						if(line.indexOf("CustomUserField") > -1){
							// The first 15 characters are 'CustomUserField', so the id is whatever
							// lies between them and the colon: 'CustomUserField7:' gives 7.
							Integer userKey = Integer.valueOf(line.substring(15,line.indexOf(":")));
							Hashtable cusHash = (Hashtable)this.mUserFields.get(userKey+"_CustomUF");
							// UFID is added only when the table is new, so a second block for the
							// same id adds to the first.
							if(cusHash == null){
								cusHash = new Hashtable();
								cusHash.put("UFID",userKey);//only set this the first time
							}
							// Reads the block's own key:value lines up to the end marker
							// encodeFltInfo writes; lines with no colon, or a colon at the start,
							// are skipped. If the stream ends first, the outer loop's next
							// readLine returns null and decoding stops.
							while((line=br.readLine()) != null && !line.startsWith("<!-- BREAK -- end custom -->")){
								int colon = line.indexOf(":");
								if(colon > 0){
								String key = line.substring(0,colon);
								String value = line.substring(colon+1);
								// An INTERNALV line carries a second key: 'INTERNALV:k:v' appends
								// v to the Vector stored under 'INTERNALV:k', so repeated lines
								// rebuild the list encodeFltInfo wrote one element at a time.
								if(key.equals("INTERNALV")){
									colon = value.indexOf(":");
									key= value.substring(0,colon);
									value = value.substring(colon+1);
									
									Vector v = (Vector)cusHash.get("INTERNALV:"+key);
									if(v == null){
										v = new Vector();
									}
									v.addElement(value);
									cusHash.put("INTERNALV:"+key,v);
								}else{
									cusHash.put(key,value);
								}
								}
							}
							// Stored back every time because a new table is not yet in
							// mUserFields.
							this.mUserFields.put(userKey + "_CustomUF",cusHash);
						}
						else if(line.indexOf("Complex") > -1){
							// 'ComplexUserField' is 16 characters, so this is the field id. The
							// block layout is fixed: a '[' line, DATETYPE or OTHERTYPE, first
							// operator, second operator, AND/OR, the first value, then either ']'
							// or a second value followed by ']'.
							Integer userKey = Integer.valueOf(line.substring(16,line.indexOf(":")));
							// Skips the '[' line.
							line = br.readLine();
							line = br.readLine();//reldate
							if(line.equals("DATETYPE")){
								this.mUserFields.put(userKey + "_RelativeDate", "1");
							}
							line = br.readLine();//Op
							// Operators are written as numbers by encodeFltInfo, including -1 for
							// a slot that was never set.
							Integer op = new Integer(line);
							line = br.readLine();//2_Op
							Integer op2 = new Integer(line);
							line = br.readLine();//andor
							Integer andOr = new Integer(line);
							String field1 = br.readLine();
							String field2 = br.readLine();//could be ]
							Vector temp = new Vector();
							this.mUserFields.put(userKey + "_Op", op);
							temp.addElement(field1);
							
							// With one value the second read already returned the closing ']';
							// only with a real second value are the second operator and AND/OR
							// stored and the ']' line consumed.
							if(!field2.equals("]")){
								line = br.readLine();
								this.mUserFields.put(userKey + "_2Op", op2);
								this.mUserFields.put(userKey + "_AndOr", andOr);
								temp.addElement(field2);
							}
							this.mUserFields.put(userKey, temp);
						}else{
							// 'UserField' is 9 characters. Keys containing 'Group' stay Strings
							// such as '12Group' and the rest become Integer ids, the same two key
							// forms populateFilterStruct and setUserField use.
							String key = line.substring(9,line.indexOf(":"));
							Object userKey;
							if(key.indexOf("Group") > 0){
								userKey = key;
							}else{
								userKey = Integer.valueOf(key);
							}
							String userVal = line.substring(line.indexOf((char)58)+1);
							Vector temp = null;
							// Repeated lines for one field add to the same Vector, as
							// encodeFltInfo writes one line per value.
							if(this.mUserFields.get(userKey) == null){
								temp = new Vector();
							}
							else{
								temp = (Vector)this.mUserFields.get(userKey);
							}
							temp.addElement(userVal);
							this.mUserFields.put(userKey, temp);
						}
						
					}
					else{
						// Any other failure is reported and the line is skipped; decoding
						// continues with the next line.
						ExceptionHandler.handleException(e);
					}
						
				}
				
				// The filter counts as set as soon as any criterion shows up in its readable form;
				// the render runs after every line, including lines that failed.
				if (this.toString(t_up).trim().length() > 0) {
					mClear = false;
				}
				
				
			}

		} catch (ClassNotFoundException e) {
			ExceptionHandler.handleException(e);
		}

	}

	// writes the filter out as "Name:value" lines, one line per value
	public String encodeFltInfo()
	{
		StringBuffer buf = new StringBuffer();
		// Each criterion is written only when set, using the same unset tests bugPass uses, so
		// decoding into a fresh filter leaves the others at their defaults. Names drop the leading
		// 'm', which decodeFltInfo puts back: mStatus holding [Open, Closed] writes 'Status:Open'
		// and 'Status:Closed'.
		if(mSystemFilter)
		{
			buf.append("SystemFilter:true\r\n");
			// Written as the number of ALLUSERS, SELECTEDUSERS or HIDDEN.
			buf.append("SystemFilterType:" + mSystemFilterType + "\r\n");
		}
		if(mSystemFilterVisibleToUsers != null)
		{
			for(int c=0;c<mSystemFilterVisibleToUsers.size();c++)
				buf.append("SystemFilterVisibleToUsers:" + mSystemFilterVisibleToUsers.elementAt(c) + "\r\n");
		}
		if(mSystemFilterVisibleToGroups != null)
		{
			for(int c=0;c<mSystemFilterVisibleToGroups.size();c++)
				buf.append("SystemFilterVisibleToGroups:" + mSystemFilterVisibleToGroups.elementAt(c) + "\r\n");
		}
		if(mSpNotNull != null)
		{
			for(int c=0;c<mSpNotNull.size();c++)
				buf.append("SpNotNull:" + mSpNotNull.elementAt(c) + "\r\n");
		}
		if(mSpNull != null)
		{
			for(int c=0;c<mSpNull.size();c++)
				buf.append("SpNull:" + mSpNull.elementAt(c) + "\r\n");
		}
		if(mSpFieldChanged != null)
		{
			for(int c=0;c<mSpFieldChanged.size();c++)
				buf.append("SpFieldChanged:" + mSpFieldChanged.elementAt(c) + "\r\n");
		}
		if(mSpFieldUnchanged != null)
		{
			for(int c=0;c<mSpFieldUnchanged.size();c++)
				buf.append("SpFieldUnchanged:" + mSpFieldUnchanged.elementAt(c) + "\r\n");
		}
		if(mSpExactMatch != null)
		{
			for(int c=0;c<mSpExactMatch.size();c++)
				buf.append("SpExactMatch:" + mSpExactMatch.elementAt(c) + "\r\n");
		}
		// Booleans are written only when true because their defaults are false.
		if(mSpHasChildren)
			buf.append("SpHasChildren:" + mSpHasChildren + "\r\n");
		if(mSpShowFullGrouping)
			buf.append("SpShowFullGrouping:" + mSpShowFullGrouping + "\r\n");
		if(mAssignedTo != null)
		{
			for(int c=0;c<mAssignedTo.size();c++)
				buf.append("AssignedTo:" + mAssignedTo.elementAt(c) + "\r\n");
		}
		if(mAssignedToGroup != null)
		{
			for(int c=0;c<mAssignedToGroup.size();c++)
				buf.append("AssignedToGroup:" + mAssignedToGroup.elementAt(c) + "\r\n");
		}
		if(mLastModifiedBy != null)
		{
			for(int c=0;c<mLastModifiedBy.size();c++)
				buf.append("LastModifiedBy:" + mLastModifiedBy.elementAt(c) + "\r\n");
		}
		if(mLastModifiedByGroup != null)
		{
			for(int c=0;c<mLastModifiedByGroup.size();c++)
				buf.append("LastModifiedByGroup:" + mLastModifiedByGroup.elementAt(c) + "\r\n");
		}
		if(mEnteredBy != null)
		{
			for(int c=0;c<mEnteredBy.size();c++)
				buf.append("EnteredBy:" + mEnteredBy.elementAt(c) + "\r\n");
		}
		if(mEnteredByGroup != null)
		{
			for(int c=0;c<mEnteredByGroup.size();c++)
				buf.append("EnteredByGroup:" + mEnteredByGroup.elementAt(c) + "\r\n");
		}
		if(mStatus != null)
		{
			for(int c=0;c<mStatus.size();c++)
				buf.append("Status:" + mStatus.elementAt(c) + "\r\n");
		}
		if(mSubject != null && mSubject.length() > 0)
			buf.append("Subject:" + mSubject + "\r\n");
		if(mBody != null && mBody.length() > 0)
			buf.append("Body:" + mBody + "\r\n");
		if(mSearchString != null && mSearchString.length() > 0)
			buf.append("SearchString:" + mSearchString + "\r\n");
		if(mSearchField != null)
		{
			for(int c=0;c<mSearchField.size();c++)
				buf.append("SearchField:" + mSearchField.elementAt(c) + "\r\n");
		}
		if(mSearchCaseSensitive)
			buf.append("SearchCaseSensitive:true\r\n");
		if(mSearchOr)
			buf.append("SearchOr:true\r\n");
		if(mEnvironment != null)
		{
			for(int c=0;c<mEnvironment.size();c++)
				buf.append("Environment:" + mEnvironment.elementAt(c) + "\r\n");
		}
		if(mVersion != null && mVersion.length() > 0)
			buf.append("Version:" + mVersion + "\r\n");
		if(mArea != null)
		{
			for(int c=0;c<mArea.size();c++)
				buf.append("Area:" + mArea.elementAt(c) + "\r\n");
		}
		if(mProject != null && mProject.size() > 0)
		{
			for(int c=0;c<mProject.size();c++)
				buf.append("Project:" + mProject.elementAt(c) + "\r\n");
		}
		if(mPriorityFlow != null && mPriorityFlow.size() > 0)
		{
			for(int c=0;c<mPriorityFlow.size();c++)
				buf.append("PriorityFlow:" + mPriorityFlow.elementAt(c) + "\r\n");
		}
		// Operators go with their bound, and the AND/OR only with the second bound, since it
		// matters only when both are set.
		if(mPriority != -1)
		{
			buf.append("Priority:" + mPriority + "\r\n");
			buf.append("PriorityOp:" + mPriorityOp + "\r\n");
		}
		if(mPriority2 != -1)
		{
			buf.append("Priority2:" + mPriority2 + "\r\n");
			buf.append("Priority2Op:" + mPriority2Op + "\r\n");
			buf.append("PriorityAndOr:" + mPriorityAndOr + "\r\n");
		}
		if(mDateEntered != null)
		{
			// Dates go through encodeVal so that decodeFltInfo can rebuild them, trying a
			// millisecond number first and relative-date text second.
			buf.append("DateEntered:" + mDateEntered.encodeVal() + "\r\n");
			buf.append("DateEnteredOp:" + mDateEnteredOp + "\r\n");
		}
		if(mDateEntered2 != null)
		{
			buf.append("DateEntered2:" + mDateEntered2.encodeVal() + "\r\n");
			buf.append("DateEntered2Op:" + mDateEntered2Op + "\r\n");
			buf.append("DateEnteredAndOr:" + mDateEnteredAndOr + "\r\n");
		}
		if(mDateLastModified != null)
		{
			buf.append("DateLastModified:" + mDateLastModified.encodeVal() + "\r\n");
			buf.append("DateLastModifiedOp:" + mDateLastModifiedOp + "\r\n");
		}
		if(mDateLastModified2 != null)
		{
			buf.append("DateLastModified2:" + mDateLastModified2.encodeVal() + "\r\n");
			buf.append("DateLastModified2Op:" + mDateLastModified2Op + "\r\n");
			buf.append("DateLastModifiedAndOr:" + mDateLastModifiedAndOr + "\r\n");
		}
		// Elapsed time, rejected count, hours and percent use > 0 as set, so zero bounds are not
		// written.
		if(mElapsedTime > 0)
		{
			buf.append("ElapsedTime:" + mElapsedTime + "\r\n");
			buf.append("ElapsedTimeOp:" + mElapsedTimeOp + "\r\n");
			buf.append("ElapsedTimeType:" + mElapsedTimeType + "\r\n");
		}
		if(mElapsedTime2 > 0)
		{
			buf.append("ElapsedTime2:" + mElapsedTime2 + "\r\n");
			buf.append("ElapsedTime2Op:" + mElapsedTime2Op + "\r\n");
			buf.append("ElapsedTimeAndOr:" + mElapsedTimeAndOr + "\r\n");
			buf.append("ElapsedTime2Type:" + mElapsedTime2Type + "\r\n");
		}
		if(mRank != null)
		{
			buf.append("Rank:" + mRank + "\r\n");
			buf.append("RankOp:" + mRankOp + "\r\n");
		}
		if(mRank2 != null)
		{
			buf.append("Rank2:" + mRank2 + "\r\n");
			buf.append("Rank2Op:" + mRank2Op + "\r\n");
			buf.append("RankAndOr:" + mRankAndOr + "\r\n");
		}
		if(mRejectedCount > 0)
		{
			buf.append("RejectedCount:" + mRejectedCount + "\r\n");
			buf.append("RejectedCountOp:" + mRejectedCountOp + "\r\n");
		}
		if(mRejectedCount2 > 0)
		{
			buf.append("RejectedCount2:" + mRejectedCount2 + "\r\n");
			buf.append("RejectedCount2Op:" + mRejectedCount2Op + "\r\n");
			buf.append("RejectedCountAndOr:" + mRejectedCountAndOr + "\r\n");
		}
		if(mNotifyListSearch != null && mNotifyListSearch.length() > 0)
			buf.append("NotifyListSearch:" + mNotifyListSearch + "\r\n");
		if(mAttachments != null && mAttachments.length() > 0)
			buf.append("Attachments:" + mAttachments + "\r\n");
		if(mActualCompletionDate != null)
		{
			buf.append("ActualCompletionDate:" + mActualCompletionDate.encodeVal() + "\r\n");
			buf.append("ActualCompletionDateOp:" + mActualCompletionDateOp + "\r\n");
		}
		if(mActualCompletionDate2 != null)
		{
			buf.append("ActualCompletionDate2:" + mActualCompletionDate2.encodeVal() + "\r\n");
			buf.append("ActualCompletionDate2Op:" + mActualCompletionDate2Op + "\r\n");
			buf.append("ActualCompletionDateAndOr:" + mActualCompletionDateAndOr + "\r\n");
		}
		if(mRequestedDueDate != null)
		{
			buf.append("RequestedDueDate:" + mRequestedDueDate.encodeVal() + "\r\n");
			buf.append("RequestedDueDateOp:" + mRequestedDueDateOp + "\r\n");
		}
		if(mRequestedDueDate2 != null)
		{
			buf.append("RequestedDueDate2:" + mRequestedDueDate2.encodeVal() + "\r\n");
			buf.append("RequestedDueDate2Op:" + mRequestedDueDate2Op + "\r\n");
			buf.append("RequestedDueDateAndOr:" + mRequestedDueDateAndOr + "\r\n");
		}
		if(mEstimatedHours > 0.0)
		{
			buf.append("EstimatedHours:" + mEstimatedHours + "\r\n");
			buf.append("EstimatedHoursOp:" + mEstimatedHoursOp + "\r\n");
		}
		if(mEstimatedHours2 > 0.0)
		{
			buf.append("EstimatedHours2:" + mEstimatedHours2 + "\r\n");
			buf.append("EstimatedHours2Op:" + mEstimatedHours2Op + "\r\n");
			buf.append("EstimatedHoursAndOr:" + mEstimatedHoursAndOr + "\r\n");
		}
		if(mActualHours > 0.0)
		{
			buf.append("ActualHours:" + mActualHours + "\r\n");
			buf.append("ActualHoursOp:" + mActualHoursOp + "\r\n");
		}
		if(mActualHours2 > 0.0)
		{
			buf.append("ActualHours2:" + mActualHours2 + "\r\n");
			buf.append("ActualHours2Op:" + mActualHours2Op + "\r\n");
			buf.append("ActualHoursAndOr:" + mActualHoursAndOr + "\r\n");
		}
		if(mPercentComplete > 0.0)
		{
			buf.append("PercentComplete:" + mPercentComplete + "\r\n");
			buf.append("PercentCompleteOp:" + mPercentCompleteOp + "\r\n");
		}
		if(mPercentComplete2 > 0.0)
		{
			buf.append("PercentComplete2:" + mPercentComplete2 + "\r\n");
			buf.append("PercentComplete2Op:" + mPercentComplete2Op + "\r\n");
			buf.append("PercentCompleteAndOr:" + mPercentCompleteAndOr + "\r\n");
		}
		// The typed id text is written separately whenever present, even when the number itself is
		// -1.
		if(mBugId != -1L)
		{
			buf.append("BugId:" + mBugId + "\r\n");
			buf.append("BugIdOp:" + mBugIdOp + "\r\n");
		}
		if(mBugIdString != null)
			buf.append("BugIdString:" + mBugIdString + "\r\n");
		if(mBugId2 != -1L)
		{
			buf.append("BugId2:" + mBugId2 + "\r\n");
			buf.append("BugId2Op:" + mBugId2Op + "\r\n");
			buf.append("BugIdAndOr:" + mBugIdAndOr + "\r\n");
		}
		if(mBugId2String != null)
			buf.append("BugId2String:" + mBugId2String + "\r\n");
		if(mParent != -1L)
		{
			buf.append("Parent:" + mParent + "\r\n");
			buf.append("ParentOp:" + mParentOp + "\r\n");
		}
		if(mParent2 != -1L)
		{
			buf.append("Parent2:" + mParent2 + "\r\n");
			buf.append("Parent2Op:" + mParent2Op + "\r\n");
			buf.append("ParentAndOr:" + mParentAndOr + "\r\n");
		}
		if(mUseSorting)
			buf.append("UseSorting:true\r\n");
		if(mSortOrder != null)
		{
			for(int c=0;c<mSortOrder.size();c++)
				buf.append("SortOrder:" + mSortOrder.elementAt(c) + "\r\n");
		}
		if(mSortFields != null)
		{
			for(int c=0;c<mSortFields.size();c++)
				buf.append("SortFields:" + mSortFields.elementAt(c) + "\r\n");
		}
		// user fields: custom ones hold a Hashtable, complex ones carry operators, plain ones are just value lists
		if(mUserFields != null)
		{
			// Hashtable enumeration order is not defined, so two saves of the same filter can list
			// the user field blocks in different orders.
			Enumeration ue = mUserFields.keys();
			while(ue.hasMoreElements())
			{
				Object key = ue.nextElement();
				Object value = mUserFields.get(key);
				// Custom tables come first because their value is a Hashtable, not the Vector the
				// code below expects.
				if(key.toString().endsWith("_CustomUF"))
				{
					try
					{
						Hashtable cusHash = (Hashtable)value;
						// A table holding only UFID has no settings and is not written; UFID
						// itself is skipped because decodeFltInfo rebuilds it from the id in the
						// header.
						if(cusHash != null && cusHash.size() > 1)
						{
							// strip the "_CustomUF" suffix off the key
							buf.append("CustomUserField" + key.toString().substring(0, key.toString().length() - 9) + ":\r\n");
							Enumeration e = cusHash.keys();
							while(e.hasMoreElements())
							{
								String k = (String)e.nextElement();
								if(!"UFID".equals(k))
								{
									// INTERNALV entries hold Vectors and are written one line per
									// element: key 'INTERNALV:x' with [a, b] gives 'INTERNALV:x:a'
									// and 'INTERNALV:x:b', which decodeFltInfo folds back into one
									// Vector.
									if(k.indexOf("INTERNALV:") == 0)
									{
										Vector temp = (Vector)cusHash.get(k);
										for(int i=0;i<temp.size();i++)
											buf.append(k + ":" + temp.elementAt(i) + "\r\n");
										continue;
									}
									buf.append(k + ":" + cusHash.get(k) + "\r\n");
								}
							}
							buf.append("<!-- BREAK -- end custom -->\r\n");
						}
						// Both paths continue so a custom entry never reaches the Vector handling
						// below, even when its value is not a Hashtable.
						continue;
					}
					catch(Exception ex)
					{
						continue;
					}
				}
				// skip entries that aren't value lists (operators, relative date flags and so on)
				if(value != null && !(value instanceof Vector))
					continue;
				// Empty lists are left out, since they would not filter anything.
				if(value != null && !((Vector)value).isEmpty())
				{
					Vector values = (Vector)value;
					// A stored '_Op' turns the list into a complex block. If '_2Op' or '_AndOr' is
					// missing, unboxing null throws after op is set, so the block is still written
					// with -1 in the missing slots; only a missing or -1 first operator skips the
					// field.
					if(mUserFields.get(key + "_Op") != null)
					{
						int op = -1;
						int op2 = -1;
						int andOr = -1;
						try
						{
							op = (Integer)mUserFields.get(key + "_Op");
							op2 = (Integer)mUserFields.get(key + "_2Op");
							andOr = (Integer)mUserFields.get(key + "_AndOr");
						}
						catch(Exception ex)
						{
							if(op == -1)
								continue;
						}
						// Layout matches what the ComplexUserField branch of decodeFltInfo reads
						// back line by line.
						buf.append("ComplexUserField" + key + ":\r\n[\r\n");
						if(mUserFields.get(key + "_RelativeDate") != null)
							buf.append("DATETYPE\r\n");
						else
							buf.append("OTHERTYPE\r\n");
						buf.append(op + "\r\n");
						buf.append(op2 + "\r\n");
						buf.append(andOr + "\r\n");
						Enumeration e = values.elements();
						while(e.hasMoreElements())
							buf.append(e.nextElement() + "\r\n");
						buf.append("]\r\n");
						continue;
					}
					// Plain user fields write one 'UserField<key>:value' line per value; a
					// '12Group' key gives 'UserField12Group:...'.
					String keyname = "UserField" + key;
					Enumeration e = values.elements();
					while(e.hasMoreElements())
						buf.append(keyname + ":" + e.nextElement() + "\r\n");
				}
			}
		}
		// Id, name and owner are written unconditionally, unlike the criteria above.
		buf.append("FilterId:" + mFilterId + "\r\n");
		buf.append("FilterName:" + mFilterName + "\r\n");
		buf.append("FilterOwner:" + mFilterOwner + "\r\n");
		if(mEmailFlag)
			buf.append("EmailFlag:" + mEmailFlag + "\r\n");
		if(mNotifyList != null && mNotifyList.length() > 0)
			buf.append("NotifyList:" + mNotifyList + "\r\n");
		if(mCustomClass != null && mCustomClass.length() > 0)
			buf.append("CustomClass:" + mCustomClass + "\r\n");
		// Only positive custom filter types are written; the default is -1.
		if(mCustomFilterType > 0)
			buf.append("CustomFilterType:" + mCustomFilterType + "\r\n");
		return buf.toString();
	}

	// collects the non-empty values of a request attribute
	public static Vector getCriteriaVector(Request r, String key)
	{
		Vector v = new Vector();
		// Multi-valued request parameter; the result is never null, and a blank form choice such
		// as an empty first option is dropped.
		String[] list = r.getAttributes(key);
		for(int c=0;list != null && c<list.length;c++)
		{
			if(list[c].length() > 0)
				v.addElement(list[c]);
		}
		return v;
	}

	/**
	 * A search string that begins with an Ognl prefix is run as an expression on each item, which
	 * only an admin may write; from anyone else a leading space keeps it a plain text search.
	 */
	public static String userSearchString(Request r, String searchString)
	{
		// The added space makes the startsWith tests in bugPass fail, so the text goes to word
		// search instead of being evaluated; a null string passes through unchanged.
		if (searchString != null && r.mLongTerm.get("ADMIN") == null
				&& (searchString.startsWith("Ognl:") || searchString.startsWith("TriggerOgnl:")))
			return " " + searchString;
		return searchString;
	}

	public static FilterStruct populateFilterStruct(Request r)
	{
		// Hides closed items by default.
		return populateFilterStruct(r, true);
	}

	public static FilterStruct populateFilterStruct(Request r, boolean hideClosed)
	{
		// Builds a fresh filter for the request's context and fills it from the form.
		int contextId = ContextManager.getContextId(r);
		FilterStruct fs = new FilterStruct(contextId, hideClosed);
		return populateFilterStruct(fs, r);
	}

	public static FilterStruct populateFilterStruct(FilterStruct fs, Request r)
	{
		// Any non-empty SystemFilter value marks a system filter; then systemFilterType
		// 'selectedUsers' gives SELECTEDUSERS, any other value except 'allUsers' gives HIDDEN, and
		// 'allUsers' or no value gives ALLUSERS.
		String sys = r.getAttribute("SystemFilter");
		if(  sys != null && sys.length() > 0 )
		{
			fs.mSystemFilter = true;
			String systemFilterType = r.getAttribute("systemFilterType");
			if( systemFilterType != null && !systemFilterType.equals("allUsers") )
			{
				if( systemFilterType.equals("selectedUsers"))
					fs.mSystemFilterType = SELECTEDUSERS;
				else
					fs.mSystemFilterType = HIDDEN;
			}
			else
				fs.mSystemFilterType = ALLUSERS;
			fs.mSystemFilterVisibleToUsers = getCriteriaVector(r, "mSystemFilterVisibleToUsers");
			fs.mSystemFilterVisibleToGroups = getCriteriaVector(r, "mSystemFilterVisibleToGroups");
		}
		// May be null when no user is logged in; the date parsers and the owner assignment below
		// receive it as is.
		UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");

		// Fresh Vectors so the key scan below only adds to them; an unchanged form therefore
		// yields empty lists, not the filter's previous ones.
		fs.mSpNull = new Vector();
		fs.mSpNotNull = new Vector();
		fs.mSpFieldChanged = new Vector();
		fs.mSpFieldUnchanged = new Vector();
		fs.mSpExactMatch = new Vector();

		// First pass over all request keys collects advanced-search choices named 'mSp-<id>' or
		// 'mSp_<id>', optionally with 'field' after the prefix: 'mSp-field112' gives '112' and
		// 'mSp-5' gives '5'.
		Iterator allkeys = r.mCurrent.keySet().iterator();
		while (allkeys.hasNext())
		{
			String keyname = (String)allkeys.next();
			String keynum = "";
			if( keyname.startsWith("mSp-field") || keyname.startsWith("mSp_field") )
				keynum = keyname.substring(9);
			else if( keyname.startsWith("mSp-") || keyname.startsWith("mSp_") )
				keynum = keyname.substring(4);
			if( keynum.length() > 0 )
			{
				try
				{
					String [] values = r.getAttributes(keyname);
					// One key may carry several choices, for example both Null and ExactMatch for
					// the same field.
					for (int c = 0; values != null && c < values.length; c++)
					{
						if (values[c].equals("Null"))
							fs.mSpNull.addElement(keynum);
						else if (values[c].equals("NotNull"))
							fs.mSpNotNull.addElement(keynum);
						else if (values[c].equals("FieldChanged"))
							fs.mSpFieldChanged.addElement(keynum);
						else if (values[c].equals("FieldUnchanged"))
							fs.mSpFieldUnchanged.addElement(keynum);
						else if (values[c].equals("ExactMatch"))
							fs.mSpExactMatch.addElement(keynum);
						else if (values[c].equals("HasChildren"))
							fs.mSpHasChildren = true;
						else if (values[c].equals("ShowFullGrouping"))
							fs.mSpShowFullGrouping = true;
					}
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
					System.out.println("probably just an old field that was deleted!");
					System.out.println("keyname: "+keyname);
				}
			}
			// saved criteria of custom (including date based) user fields
			if( keyname.startsWith("mCustomUF") )
			{
				// 'mCustomUF' is 9 characters and the field id ends at the first underscore: for
				// 'mCustomUF7_3_2', keynum is '7', key is '3_2' and id is '3'.
				int dash = keyname.indexOf("_");
				keynum = keyname.substring(9,dash);
				String key = keyname.substring(dash+1);
				String value = (String)r.mCurrent.get(keyname);
				String id = key;
				if( key.indexOf("_") >= 0 )
					id = key.substring(0,key.indexOf("_"));

				if( fs.mUserFields == null )
					fs.mUserFields = new Hashtable();
				Hashtable cusHash = (Hashtable)fs.mUserFields.get(keynum+"_CustomUF");
				// A new table is registered at once with its UFID so later keys of the same field
				// find it.
				if( cusHash == null )
				{
					cusHash = new Hashtable();
					cusHash.put("UFID", keynum);
					fs.mUserFields.put( keynum+"_CustomUF",cusHash);
				}

				// For a secondary key such as 'mCustomUF7_3_2' the value is kept only when the
				// primary 'mCustomUF7_3' is non-empty, so a second bound without a first is
				// dropped.
				int firstDash = keyname.indexOf("_");
				int secondDash = keyname.indexOf("_",firstDash+1);
				String mainVal = value;
				if( secondDash > 0 )
					mainVal = (String)r.mCurrent.get(keyname.substring(0,secondDash));
				if( mainVal != null && mainVal.length() > 0 )
				{
					cusHash.put(key, value);
					// The internal value is copied alongside, keyed the same way with the
					// INTERNALV: prefix.
					if( r.mCurrent.get("INTERNALV:"+keyname)!=null )
						cusHash.put("INTERNALV:"+key, r.mCurrent.get("INTERNALV:"+keyname));

					// The date marker for 'mCustomUF7_3_2' is 'mCustomUF7_3_RelativeDate'. For
					// date columns the primary value and the '_2' value are replaced by
					// encodeVal's form; a value that fails to parse keeps the text as typed.
					boolean isDate = (r.mCurrent.get(keyname.substring(0,dash)+"_"+id+"_RelativeDate")!=null );
					if( isDate && (key.endsWith("_2") || key.indexOf("_") == -1))
					{
						try
						{
							RelativeDate date = SubmitBug.getRelativeDate(r, keyname, "", up);
							if( date != null )
								cusHash.put(key, date.encodeVal()+"" );
						}
						catch( Exception ex)
						{}
					}
				}
			}
		}
		// List criteria are replaced outright, so lists missing from the form become empty and
		// stop filtering.
		fs.mAssignedTo = getCriteriaVector(r, "mAssignedTo");
		fs.mAssignedToGroup = getCriteriaVector(r, "mAssignedToGroup");
		fs.mLastModifiedBy = getCriteriaVector(r, "mLastModifiedBy");
		fs.mLastModifiedByGroup = getCriteriaVector(r, "mLastModifiedByGroup");
		fs.mEnteredBy = getCriteriaVector(r, "mEnteredBy");
		fs.mEnteredByGroup = getCriteriaVector(r, "mEnteredByGroup");
		fs.mStatus = getCriteriaVector(r, "mStatus");
		fs.mEnvironment = getCriteriaVector(r, "mEnvironment");
		fs.mArea = getCriteriaVector(r, "mArea");
		fs.mProject = getCriteriaVector(r, "mProject");
		fs.mPriorityFlow = getCriteriaVector(r, "mPriorityFlow");
		// Any filter built from a form counts as set, even with every field blank.
		fs.mClear = false;
		fs.mSubject = (String)r.mCurrent.get("mSubject");
		fs.mBody = (String)r.mCurrent.get("mBody");
		fs.mSearchString = userSearchString(r, (String)r.mCurrent.get("mSearchString"));
		fs.mSearchField = getCriteriaVector(r, "mSearchField");

		String caseSensitive = (String)r.mCurrent.get("mSearchCaseSensitive");
		if (caseSensitive != null && caseSensitive.length() > 0)
			fs.mSearchCaseSensitive = true;
		// Only the exact value '1' turns on OR between search words.
		fs.mSearchOr = "1".equals(r.getAttribute("mSearchOr"));

		fs.mVersion = (String)r.mCurrent.get("mVersion");
		try
		{
			// Any failure to read or parse the priority leaves -1, which disables the criterion.
			fs.mPriority = Integer.parseInt(r.getAttribute("mPriority").toString());
		}
		catch (Exception e)
		{
			fs.mPriority = -1;
		}

		try
		{
			fs.mPriorityOp = Integer.parseInt(r.getAttribute("mPriorityOp").toString());
		}
		catch (Exception e)
		{
			fs.mPriorityOp = EQUAL;
		}

		// The second bound, its operator and AND/OR are read together; if any of them fails,
		// mPriority2 becomes -1, which disables the second half, while fields parsed before the
		// failure keep their new values.
		try
		{
			fs.mPriority2 = Integer.parseInt(r.getAttribute("mPriority2").toString());
			fs.mPriority2Op =
			Integer.parseInt(r.getAttribute("mPriority2Op").toString());
			fs.mPriorityAndOr =
			Integer.parseInt(r.getAttribute("mPriorityAndOr").toString());
		}
		catch (Exception e)
		{
			fs.mPriority2 = -1;
		}
		//For GlobalIds
		try
		{
	
			// The typed text is kept whenever non-empty so ids that are not plain numbers can
			// still be shown and matched; a plain number also parses straight into mBugId.
			if( r.getAttribute("mBugId") != null && r.getAttribute("mBugId").length() > 0 )
			{
				fs.mBugIdString = r.getAttribute("mBugId");
			}
			fs.mBugId = Long.parseLong(r.getAttribute("mBugId"));
		}
		catch (Exception e)
		{
	
			// Text that is not a plain number is resolved by SubmitBug.getLongOrUniqueId; a result
			// of 0 counts as no id.
			try
			{
				fs.mBugId = SubmitBug.getLongOrUniqueId(r, "mBugId", "");
				if (fs.mBugId == 0)
					fs.mBugId = -1;
			}
			catch (Exception ex)
			{
				fs.mBugId = -1;
			}
		}
	
		try
		{
			fs.mBugIdOp = Integer.parseInt(r.getAttribute("mBugIdOp").toString());
		}
		catch (Exception e)
		{
			fs.mBugIdOp = EQUAL;
		}
	
		// The second id is read after its operator and AND/OR; a plain number clears the text
		// form, while a resolved unique id keeps the typed text for display and matching.
		try
		{
			fs.mBugId2Op = Integer.parseInt(r.getAttribute("mBugId2Op").toString());
			fs.mBugIdAndOr = Integer.parseInt(r.getAttribute("mBugIdAndOr").toString());
			fs.mBugId2 = Integer.parseInt(r.getAttribute("mBugId2").toString());
			fs.mBugId2String = null;
		}
		catch (Exception e)
		{
			try
			{
				fs.mBugId2 = SubmitBug.getLongOrUniqueId(r, "mBugId2", "");
				if (fs.mBugId2 == 0)
				{
					fs.mBugId2 = -1;
					fs.mBugId2String = null;
				}
				else
					fs.mBugId2String = r.getAttribute("mBugId2");
			}
			catch (Exception ex)
			{
				fs.mBugId2 = -1;
				fs.mBugId2String = null;
			}
		}
		//mDateEntered
		try
		{
			// SubmitBug.getRelativeDate turns the date text into a RelativeDate using the profile;
			// a failure leaves the field as it was, which is null for a new filter.
			fs.mDateEntered = SubmitBug.getRelativeDate(r, "mDateEntered", up);
		}catch (Exception e)
		{}
		// An operator that cannot be read defaults to EQUAL, which for dates means the same
		// calendar day.
		try
		{
			fs.mDateEnteredOp = Integer.parseInt(r.getAttribute("mDateEnteredOp"));
		}catch (Exception e)
		{
			fs.mDateEnteredOp = EQUAL;
		}

		try
		{
			// Second date, operator and AND/OR are read together; a failure at any step leaves the
			// later ones untouched.
			fs.mDateEntered2 = SubmitBug.getRelativeDate(r, "mDateEntered2", up);
			fs.mDateEntered2Op   = Integer.parseInt(r.getAttribute("mDateEntered2Op"));
			fs.mDateEnteredAndOr = Integer.parseInt(r.getAttribute("mDateEnteredAndOr"));
		}catch (Exception e)
		{}

		//mDateLastModified
		try
		{
			fs.mDateLastModified = SubmitBug.getRelativeDate(r, "mDateLastModified", up);
		}catch (Exception e)
		{}

		try
		{
			fs.mDateLastModifiedOp = Integer.parseInt(r.getAttribute("mDateLastModifiedOp"));
		}catch (Exception e)
		{
			fs.mDateLastModifiedOp = EQUAL;
		}

		try
		{
			fs.mDateLastModified2    = SubmitBug.getRelativeDate(r, "mDateLastModified2", up);
			fs.mDateLastModified2Op   = Integer.parseInt(r.getAttribute("mDateLastModified2Op"));
			fs.mDateLastModifiedAndOr = Integer.parseInt(r.getAttribute("mDateLastModifiedAndOr"));
		}catch (Exception e)
		{}

		// A failure leaves the old value; on a new filter that is 0, which disables the test.
		try
		{
			fs.mElapsedTime = Integer.parseInt(r.getAttribute("mElapsedTime"));
		}catch (Exception e)
		{}
		// Operator and unit are read together; if either fails the operator becomes EQUAL and the
		// unit may stay -1, which elapsedTimePass treats as days because -1 matches none of
		// SECONDS, MINUTES or HOURS.
		try
		{
			fs.mElapsedTimeOp   = Integer.parseInt(r.getAttribute("mElapsedTimeOp"));
			fs.mElapsedTimeType = Integer.parseInt(r.getAttribute("mElapsedTimeType"));
		}
		catch (Exception e)
		{
			fs.mElapsedTimeOp = EQUAL;
		}
		try
		{
			fs.mElapsedTime2    = Integer.parseInt(r.getAttribute("mElapsedTime2"));
			fs.mElapsedTime2Op   = Integer.parseInt(r.getAttribute("mElapsedTime2Op"));
			fs.mElapsedTimeAndOr = Integer.parseInt(r.getAttribute("mElapsedTimeAndOr"));
			fs.mElapsedTime2Type = Integer.parseInt(r.getAttribute("mElapsedTime2Type"));
		}catch (Exception e)
		{}

		// A missing or non-numeric rank makes new Double throw, so mRank becomes null and the rank
		// test is skipped.
		try
		{
			fs.mRank = new Double(r.getAttribute("mRank"));
		}catch( Exception e)
		{
			fs.mRank = null;
		}
		try
		{
			fs.mRankOp   = Integer.parseInt(r.getAttribute("mRankOp"));
		}
		catch (Exception e)
		{
			fs.mRankOp = EQUAL;
		}
		try
		{
			fs.mRank2    = new Double(r.getAttribute("mRank2"));
			fs.mRank2Op   = Integer.parseInt(r.getAttribute("mRank2Op"));
			fs.mRankAndOr = Integer.parseInt(r.getAttribute("mRankAndOr"));
		}catch (Exception e)
		{}

		// Copied as typed; null or empty disables these substring tests.
		fs.mNotifyListSearch = r.getAttribute("mNotifyListSearch");
		fs.mAttachments = r.getAttribute("mAttachments");
		try
		{
			fs.mRejectedCount = Integer.parseInt(r.getAttribute("mRejectedCount"));
		}catch (Exception e)
		{}
		try
		{
			fs.mRejectedCountOp   = Integer.parseInt(r.getAttribute("mRejectedCountOp"));
		}
		catch (Exception e)
		{
			fs.mRejectedCountOp = EQUAL;
		}
		try
		{
			fs.mRejectedCount2    = Integer.parseInt(r.getAttribute("mRejectedCount2"));
			fs.mRejectedCount2Op   = Integer.parseInt(r.getAttribute("mRejectedCount2Op"));
			fs.mRejectedCountAndOr = Integer.parseInt(r.getAttribute("mRejectedCountAndOr"));
		}catch (Exception e)
		{}

		try
		{
			fs.mActualCompletionDate = SubmitBug.getRelativeDate(r, "mActualCompletionDate", up);
		}catch (Exception e)
		{}
		try
		{
			fs.mActualCompletionDateOp = Integer.parseInt(r.getAttribute("mActualCompletionDateOp"));
		}
		catch (Exception e)
		{
			fs.mActualCompletionDateOp = EQUAL;
		}
		try
		{
			fs.mActualCompletionDate2    = SubmitBug.getRelativeDate(r, "mActualCompletionDate2", up);
			fs.mActualCompletionDate2Op   = Integer.parseInt(r.getAttribute("mActualCompletionDate2Op"));
			fs.mActualCompletionDateAndOr = Integer.parseInt(r.getAttribute("mActualCompletionDateAndOr"));
		}catch (Exception e)
		{}

		try
		{
			fs.mRequestedDueDate = SubmitBug.getRelativeDate(r, "mRequestedDueDate", up);
		}catch (Exception e)
		{}
		try
		{
			fs.mRequestedDueDateOp = Integer.parseInt(r.getAttribute("mRequestedDueDateOp"));
		}
		catch (Exception e)
		{
			fs.mRequestedDueDateOp = EQUAL;
		}
		try
		{
			fs.mRequestedDueDate2    = SubmitBug.getRelativeDate(r, "mRequestedDueDate2", up);
			fs.mRequestedDueDate2Op   = Integer.parseInt(r.getAttribute("mRequestedDueDate2Op"));
			fs.mRequestedDueDateAndOr = Integer.parseInt(r.getAttribute("mRequestedDueDateAndOr"));
		}catch (Exception e)
		{}
		// The parent is resolved like the id, accepting a plain number or a unique id; 0 means
		// none and becomes -1.
		try
		{
			fs.mParent = SubmitBug.getLongOrUniqueId(r, "mParent", "");
			if (fs.mParent == 0)
				fs.mParent = -1;
		}
		catch (Exception e)
		{
			fs.mParent = -1;
		}
		try
		{
			fs.mParentOp = Integer.parseInt(r.getAttribute("mParentOp").toString());
		}
		catch (Exception e)
		{
			fs.mParentOp = EQUAL;
		}

		// If anything in the second half fails, the second parent bound is dropped by setting it
		// to -1.
		try
		{
			fs.mParent2 = SubmitBug.getLongOrUniqueId(r, "mParent2", "");
			if (fs.mParent2 == 0)
				fs.mParent2 = -1;
			fs.mParent2Op = Integer.parseInt(r.getAttribute("mParent2Op").toString());
			fs.mParentAndOr = Integer.parseInt(r.getAttribute("mParentAndOr").toString());
		}
		catch (Exception e)
		{
			fs.mParent2 = -1;
		}

		// Hours and percent parse as doubles; a failure keeps the previous value, which is 0.0 on
		// a new filter and so disabled.
		try
		{
			fs.mActualHours = Double.valueOf(r.getAttribute("mActualHours")).doubleValue();
		}
		catch (Exception e)
		{}
		try
		{
			fs.mActualHoursOp = Integer.parseInt(r.getAttribute("mActualHoursOp").toString());
		}
		catch (Exception e)
		{
			fs.mActualHoursOp = EQUAL;
		}
		try
		{
			fs.mActualHours2 = Double.valueOf(r.getAttribute("mActualHours2")).doubleValue();
			fs.mActualHours2Op = Integer.parseInt(r.getAttribute("mActualHours2Op").toString());
			fs.mActualHoursAndOr = Integer.parseInt(r.getAttribute("mActualHoursAndOr").toString());
		}
		catch (Exception e)
		{}

		try
		{
			fs.mEstimatedHours = Double.valueOf(r.getAttribute("mEstimatedHours")).doubleValue();
		}
		catch (Exception e)
		{}
		try
		{
			fs.mEstimatedHoursOp = Integer.parseInt(r.getAttribute("mEstimatedHoursOp").toString());
		}
		catch (Exception e)
		{
			fs.mEstimatedHoursOp = EQUAL;
		}
		try
		{
			fs.mEstimatedHours2 = Double.valueOf(r.getAttribute("mEstimatedHours2")).doubleValue();
			fs.mEstimatedHours2Op = Integer.parseInt(r.getAttribute("mEstimatedHours2Op").toString());
			fs.mEstimatedHoursAndOr = Integer.parseInt(r.getAttribute("mEstimatedHoursAndOr").toString());
		}
		catch (Exception e)
		{}

		try
		{
			fs.mPercentComplete = Double.valueOf(r.getAttribute("mPercentComplete")).doubleValue();
		}
		catch (Exception e)
		{}
		try
		{
			fs.mPercentCompleteOp = Integer.parseInt(r.getAttribute("mPercentCompleteOp").toString());
		}
		catch (Exception e)
		{
			fs.mPercentCompleteOp = EQUAL;
		}
		try
		{
			fs.mPercentComplete2 = Double.valueOf(r.getAttribute("mPercentComplete2")).doubleValue();
			fs.mPercentComplete2Op = Integer.parseInt(r.getAttribute("mPercentComplete2Op").toString());
			fs.mPercentCompleteAndOr = Integer.parseInt(r.getAttribute("mPercentCompleteAndOr").toString());
		}
		catch (Exception e)
		{}
		// A filter built from a form is always unsaved; the owner is set to the current login when
		// a name was given and a profile exists.
		fs.mFilterId = -1;
		fs.mFilterName = r.getAttribute("mFilterName");
		if (fs != null && fs.mFilterName.length() > 0 && up != null)
			fs.mFilterOwner = up.mLoginId;

		// The presence of useSorting alone enables sorting.
		fs.mUseSorting = (r.mCurrent.get("useSorting") != null);
		fs.mSortOrder = new Vector();

		// Five slots are always stored, holding whatever getAttribute returns for slots not
		// submitted; getBugComparer stops at the first slot that does not parse as a number.
		for (int i = 1; i <= 5; i++) fs.mSortOrder.addElement(r.getAttribute("sortorder" + i));

		fs.mSortFields = new Vector();

		for (int i = 1; i <= 5; i++) fs.mSortFields.addElement(r.getAttribute("sort" + i));

		// With limitFilterNotifyList set, only system filters may carry a notify list: for others
		// a non-empty list only posts an error message and mNotifyList keeps its previous value.
		Properties props = ContextManager.getGlobalProperties(r);
		// check to see if notify is allowed for users
		if (props.get("limitFilterNotifyList") != null && !fs.mSystemFilter)
		{
			if (r.getAttribute("mNotifyList").length() > 0)
			{
				r.mCurrent.put("errorMessage", "NotifyList can not be used unless this is a system filter");
			}
		}
		else
			fs.mNotifyList = BugStruct.extractNotifyElements(r, fs.mContextId, r.getAttribute("mNotifyList"), new String[1]);
		// Any non-empty emailFlag value turns e-mail on; a missing one turns it off.
		String emailFlag = (String)r.mCurrent.get("emailFlag");
		if (emailFlag != null && emailFlag.length() > 0)
		{
			fs.mEmailFlag = true;
		}
		else
			fs.mEmailFlag = false;
		// Set again from the request; bm below is looked up for this context.
		fs.mContextId = ContextManager.getContextId(r);

		BugManager bm = ContextManager.getBugManager(fs.mContextId);

		// Second pass over the keys handles user field criteria named 'field<id>' and
		// 'field<id>Group'.
		Iterator keys = r.mCurrent.keySet().iterator();
		while (keys.hasNext())
		{
			String keyname = (String)keys.next();
			if (keyname.startsWith("mSp-"))
				continue;
			if (keyname.indexOf("field") != 0)
				continue;
			// Keys whose id does not parse, or whose field lookup or date handling throws, are
			// skipped silently.
			try
			{
				// 'field12Group' stores its non-empty values under the String key '12Group', the
				// form bugPass and toStringUserField cut back to 12.
				if(keyname.indexOf("Group") > 0)
				{
					Vector temp = new Vector();
	
					String [] groupValues = r.getAttributes(keyname);
					for (int c = 0; groupValues != null && c < groupValues.length; c++)
					{
						if( groupValues[c].length() > 0 )
							temp.addElement(groupValues[c]);
					}
					if( fs.mUserFields == null )
						fs.mUserFields = new Hashtable();
					fs.mUserFields.put( keyname.substring(5),temp);
				}
				else
				{
					// 'field' is 5 characters, so 'field12' gives id 12. Keys such as 'field12_Op'
					// fail parseInt and are skipped; they are read below together with their base
					// key.
					String keynum = keyname.substring(5);
					int i = Integer.parseInt(keynum);
					UserField uf = bm.getField(i);
					String [] values = r.getAttributes(keyname);
					Vector temp = new Vector();
					for (int c = 0; values != null && c < values.length; c++)
					{
						if( values[c].length() > 0 )
						{
							// Thousands separators are removed from currency fields, so '1,250' is
							// stored as '1250'.
							if( uf.mCurrency )
								temp.addElement(Util.replaceString(values[c],",",""));
							else
								temp.addElement(values[c]);
						}
					}
					// Values are stored before the operator checks so a plain list criterion works
					// even without operators.
					fs.setUserField(uf, temp);
					Integer op = null;
					Integer op2 = null;
					Integer andOr = null;
					// op is kept even when the second operator or AND/OR fail to parse, leaving
					// those two null.
					try
					{
						op = new Integer(r.getAttribute(keyname+"_Op"));
						op2 = new Integer(r.getAttribute(keyname+"_2Op"));
						andOr = new Integer(r.getAttribute(keyname+"_AndOr"));
					}catch( Exception e )
					{}

					if( op != null )
					{
						// With an operator present but the first value cleared, the range is
						// dropped by removing its '_Op' key below.
						if( r.getAttribute(keyname).length() > 0 )
						{
							boolean date = false;
							// For date fields the first value is converted through a scratch
							// Request holding only the context and the value under 'd1', because
							// SubmitBug.getRelativeDate reads from a Request; the stored form is
							// encodeVal's, or an empty string if parsing fails.
							if( r.mCurrent.get(keyname+"_RelativeDate") != null )
							{
								if( up == null )
									up = new UserProfile(bm.mContextId);
								date = true;
								String d1 = (String)temp.elementAt(0);
								Request req = new Request();
								req.mLongTerm.put("CONTEXT", new Integer(fs.mContextId));
								req.mCurrent.put("d1",d1);

								String d1converted = "";
								try
								{
									d1converted = SubmitBug.getRelativeDate(req, "d1", up).encodeVal();
								}catch( Exception e)
								{
									ExceptionHandler.handleException(e);
								}

								temp.setElementAt(d1converted,0);
								// The marker tells bugPass and toStringUserField that the bounds
								// are dates.
								fs.mUserFields.put(keynum+"_RelativeDate"	, "1" );
							}
							fs.mUserFields.put(keynum+"_Op"	, op );
							// A second bound is appended as the second element, and the operator
							// pair is stored only in that case.
							if( r.getAttribute(keyname+"_2") != null )
							{
								if( date )
								{
									String d2 = r.getAttribute(keyname+"_2");
									Request req = new Request();
									req.mLongTerm.put("CONTEXT", new Integer(fs.mContextId));
									req.mCurrent.put("d2",d2);
									String d2converted = SubmitBug.getRelativeDate(req, "d2", up).encodeVal();
									temp.addElement(d2converted);
								}
								else
									temp.addElement(r.getAttribute(keyname+"_2"));
								fs.setUserField(uf, temp);
								fs.mUserFields.put(keynum+"_2Op"	, op2 );
								fs.mUserFields.put(keynum+"_AndOr"	, andOr );
							}
						}
						else // if removed from searchQuery
						{
							fs.mUserFields.remove(keynum+"_Op");
						}
					}
				}
			}
			catch (Exception ex)
			{
			}
		}
		return fs;
	}

	/**
	 * Runs each numeric and date parser on the submitted form only so that bad input throws; the
	 * parsed values are thrown away. The calls for second bounds pass an extra label string on to
	 * SubmitBug.
	 */
	public static void validateFields(Request req)
		throws Exception {

		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		// Relative dates need a profile; without a logged-in one a fresh profile for the context
		// is used.
		if (up == null)
			up = new UserProfile(ContextManager.getContextId(req));
		SubmitBug.getLongOrUniqueId(req, "mBugId", "<SUB sColumnBugId>");
		SubmitBug.getLongOrUniqueId(req, "mBugId2", "<SUB sColumnBugId>");
		SubmitBug.getRelativeDate(req, "mDateEntered", up);
		SubmitBug.getRelativeDate(req, "mDateEntered2", "<SUB sColumnDateEntered>", up);
		SubmitBug.getRelativeDate(req, "mDateLastModified", up);
		SubmitBug.getRelativeDate(req, "mDateLastModified2", "<SUB sColumnDateLastModified>", up);
		SubmitBug.getLong(req, "mElapsedTime");
		SubmitBug.getLong(req, "mElapsedTime2", "<SUB sColumnElapsedTime>");
		SubmitBug.getDouble(req, "mRank");
		SubmitBug.getDouble(req, "mRank2", "sColumnRank");
		SubmitBug.getLong(req, "mRejectedCount");
		SubmitBug.getLong(req, "mRejectedCount2", "<SUB sColumnRejectedCount>");
		SubmitBug.getRelativeDate(req, "mActualCompletionDate", up);
		SubmitBug.getRelativeDate(req, "mActualCompletionDate2", "<SUB sColumnActualCompletionDate>", up);
		SubmitBug.getRelativeDate(req, "mRequestedDueDate", up);
		SubmitBug.getRelativeDate(req, "mRequestedDueDate2", "<SUB sColumnRequestedDueDate>", up);
		SubmitBug.getLongOrUniqueId(req, "mParent", "<SUB sColumnParent>");
		SubmitBug.getLongOrUniqueId(req, "mParent2", "<SUB sColumnParent>");
		SubmitBug.getDouble(req, "mActualHours");
		SubmitBug.getDouble(req, "mActualHours2", "<SUB sColumnActualHours>");
		SubmitBug.getDouble(req, "mEstimatedHours");
		SubmitBug.getDouble(req, "mEstimatedHours2", "<SUB sColumnEstimatedHours>");
		SubmitBug.getDouble(req, "mPercentComplete");
		SubmitBug.getDouble(req, "mPercentComplete2", "<SUB sColumnPercentComplete>");
		
		BugManager bm = ContextManager.getBugManager(req);
		// Only keys of the form 'field<id>' with a numeric id are checked; 'field12_2' fails
		// parseInt and is checked below through its base key instead.
		Iterator<String> keys = req.mCurrent.keySet().iterator();
		while (keys.hasNext()) {
			String keyname = keys.next();
			UserField uf = null;
			try {
				if (keyname.indexOf("field") != 0)
					continue;
				String keynum = keyname.substring(5);
				int i = Integer.parseInt(keynum);
				uf = bm.getField(i);
			} catch (Exception e) {
				continue;
			}
			
			// Only number, date and priority ladder fields have values that can fail to parse;
			// blank values are not checked.
			if (uf != null &&
				(uf.mType == UserField.NUMBER_TYPE ||
				 uf.mType == UserField.DATE_TYPE ||
				 uf.mType == UserField.PRIORITY_LADDER)) {
				String field1 = req.getAttribute(keyname);
				String field2 = req.getAttribute(keyname + "_2");
				if (field1 != null && field1.trim().length() > 0)
					validateCustomField(req, keyname, uf.mName, up, uf);
				if (field2 != null && field2.trim().length() > 0)
					validateCustomField(req, keyname + "_2", uf.mName, up, uf);
			}
		} 
	}

	public static void validateCustomField(Request req,
	                                       String attribute,
											String name,
											UserProfile up,
	                                       UserField uf)
		throws Exception {
		
		// Types 4 and 12 hold numbers, the others are validated as dates
		if (uf.mType != UserField.NUMBER_TYPE &&
		    uf.mType != UserField.PRIORITY_LADDER) 
			SubmitBug.getRelativeDate(req, attribute, name, up);
		else {
			// Whole-number fields, that is those with no decimal places, and priority ladders must
			// parse as long; others as double.
			if (uf.mDecimalPlaces == 0 || uf.mType == UserField.PRIORITY_LADDER)
				SubmitBug.getLong(req, attribute, name);
			else
				SubmitBug.getDouble(req, attribute, name);
		}
	}

	/**
	 * Stores the values under the Integer field id, the key form bugPass and toStringUserField
	 * look up first; the Vector reference itself is stored, so later changes to it show in the
	 * filter.
	 */
	public void setUserField(UserField uf, Vector value) {
		if (mUserFields == null)
			mUserFields = new Hashtable();
		mUserFields.put(new Integer(uf.mId), value);
	}

	/**
	 * Removes only the value list; any '_Op', '_2Op', '_AndOr' or marker keys for the field stay.
	 */
	public void removeUserField(UserField uf) {
		if (mUserFields != null)
			mUserFields.remove(new Integer(uf.mId));
	}

	/**
	 * Resets criteria to unset values. Operators become 0 rather than -1, and hours and percent
	 * become -1.0; both still count as unset because every test on these uses > 0 or opstring's
	 * fallback. Name, owner, id, sorting, custom class, e-mail settings, visibility lists and
	 * mHideClosed are left as they are.
	 */
	private void clearInternal() {
		mSystemFilter = false;
		mSpNotNull = null;
		mSpNull = null;
		mSpFieldChanged = null;
		mSpFieldUnchanged = null;
		mSpExactMatch = null;
		mSpHasChildren = false;
		mSpShowFullGrouping = false;
		mAssignedTo = null;
		mAssignedToGroup = null;
		mLastModifiedBy = null;
		mLastModifiedByGroup = null;
		mEnteredBy = null;
		mEnteredByGroup = null;
		mStatus = null;
		mSubject = null;
		mBody = null;
		mSearchString = null;
		mSearchField = null;
		mSearchCaseSensitive = false;
		mSearchOr = false;
		mEnvironment = null;
		mVersion = null;
		mArea = null;
		mProject = null;
		mPriorityFlow = null;
			mPriority = -1;
			mPriorityOp = 0;
			mPriority2 = -1;
			mPriority2Op = 0;
			mPriorityAndOr = 0;
		mDateEntered = null;
			mDateEnteredOp = 0;
		mDateEntered2 = null;
			mDateEntered2Op = 0;
			mDateEnteredAndOr = 0;
		mDateLastModified = null;
			mDateLastModifiedOp = 0;
		mDateLastModified2 = null;
			mDateLastModified2Op = 0;
			mDateLastModifiedAndOr = 0;
		mElapsedTime = 0;
			mElapsedTimeOp = 0;
		mElapsedTime2 = 0;
			mElapsedTime2Op = 0;
			mElapsedTimeAndOr = 0;
			mElapsedTimeType = 0;
			mElapsedTime2Type = 0;
		mRank = null;
			mRankOp = 0;
		mRank2 = null;
			mRank2Op = 0;
			mRankAndOr = 0;
		mNotifyListSearch  = null;
		mAttachments = null;
		mRejectedCount = 0;
			mRejectedCountOp = 0;
		mRejectedCount2 = 0;
			mRejectedCount2Op = 0;
			mRejectedCountAndOr = 0;
		mBugId  = -1;
			mBugIdOp = 0;
		mBugId2 = -1;
			mBugId2Op = 0;
			mBugIdAndOr = 0;
		mActualCompletionDate = null;
			mActualCompletionDateOp = 0;
		mActualCompletionDate2 = null;
			mActualCompletionDate2Op = 0;
			mActualCompletionDateAndOr = 0;
		mRequestedDueDate = null;
			mRequestedDueDateOp = 0;
		mRequestedDueDate2 = null;
			mRequestedDueDate2Op = 0;
			mRequestedDueDateAndOr = 0;
		mActualHours = -1.0;
			mActualHoursOp = 0;
		mActualHours2 = -1.0;
			mActualHours2Op = 0;
			mActualHoursAndOr = 0;
		mEstimatedHours = -1.0;
			mEstimatedHoursOp = 0;
		mEstimatedHours2 = -1.0;
			mEstimatedHours2Op = 0;
			mEstimatedHoursAndOr = 0;
		mParent = -1;
			mParentOp = 0;
		mParent2 = -1;
			mParent2Op = 0;
			mParentAndOr = 0;
		mPercentComplete = -1;
			mPercentCompleteOp = 0;
		mPercentComplete2 = -1;
			mPercentComplete2Op = 0;
			mPercentCompleteAndOr = 0;

		mUserFields = null;
	}

	/**
	 * Clears the criteria and marks the filter empty for toHtmlString.
	 */
	public void clear() {
		clearInternal();
		mClear = true;
	}

	/**
	 * Returns the new setting so callers can reflect it.
	 */
	public boolean toggleClosed() {
		mHideClosed = !mHideClosed;
		return mHideClosed;
	}

	/**
	 * Decides whether the request's user may see this system filter. ALLUSERS always passes, as
	 * does a filter whose name a system report asked for; HIDDEN passes only admins and never in
	 * the main dropdown; SELECTEDUSERS passes admins outside the main dropdown and otherwise only
	 * users or groups on the visibility lists.
	 */
	public boolean userHasAccess(Request req, boolean mainFilterDropdown) {
		if (mSystemFilterType == ALLUSERS)
			return true;
		if (mFilterName != null &&
			mFilterName.equals(req.mCurrent.get("FilterNeededForSystemReport")))
			return true;
		if (mSystemFilterType == HIDDEN) {
			if (mainFilterDropdown || req == null  || 
			    req.mLongTerm.get("ADMIN") == null)
				return false;
			else
				return true;
		} 
		if (mSystemFilterType == SELECTEDUSERS) {
			String login = req.getAttribute("login");
			// In the main dropdown even admins must be on a list to see a SELECTEDUSERS filter.
			if (mainFilterDropdown || req.mLongTerm.get("ADMIN") == null)
			{
				if (mSystemFilterVisibleToUsers != null &&
					mSystemFilterVisibleToUsers.contains(login))
					return true;
				// Group names come from the session, not the profile.
				Vector groupNames = (Vector)req.mLongTerm.get("group");
				for (int i = 0; i < groupNames.size(); i++) {
					String groupName = (String)groupNames.elementAt(i);
					if (mSystemFilterVisibleToGroups != null &&
						mSystemFilterVisibleToGroups.contains(groupName))
						return true;
				}
			} else
				return true;
		}
		return false;
	}

	/**
	 * Returns one '&name=value' query pair with the value URL-encoded, or an empty string for null
	 * so callers can concatenate unconditionally.
	 */
	private String build(String name, String value) {
		if (value == null)
			return "";
		return "&" + name + "=" + UrlEncoder.encode(value);
	}

	/**
	 * When the user's language differs from the configured one, maps a single search word written
	 * in the user's language to the dropdown choice at the same load-order position in the field's
	 * base list, so a translated choice still finds the stored values.
	 */
	protected void checkTranslations(Request req) {
		// Find any translations
		if (req != null) {
			UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
			if (up != null) {
				String lang = up.mLanguage;
				if (!ConfigInfo.getLanguage(req).equals(lang)) {
					Hashtable h = ContextManager.getBugManager(req).getFieldTable();
					for (Enumeration e = h.elements(); e.hasMoreElements();) {
						UserField uf = (UserField)e.nextElement();
						if (uf.mTranslated && uf.mTranslations != null) {
							DropdownHashtable dhTrans = (DropdownHashtable)uf.mTranslations.get(lang);
							if (dhTrans != null) {
								for (Enumeration t = dhTrans.keys(); t.hasMoreElements();) {
									String word = (String)t.nextElement();
									if (mAddWords != null) {
										// The second test also matches when the joined word list
										// occurs inside a longer translated entry.
										if (mAddWords.contains(word) || word.indexOf(Util.vector2String(mAddWords, " ")) >= 0 ){
											DropdownHashtable dh = (DropdownHashtable)uf.mList;
											int index = dhTrans.getLoadOrder().indexOf(word);
											// index > 0 skips the first position and index <
											// dh.size() keeps the lookup in range; only a one-word
											// list is replaced.
											if (index > 0 && index < dh.size() && mAddWords.size() == 1) {
												mAddWords = new ArrayList<String>();
												mAddWords.add((String)dh.getLoadOrder().elementAt(index));
											}
										}
									}
									if (mSubWords != null) {
										if (mSubWords.contains(word) || word.indexOf(Util.vector2String(mSubWords, " ")) >= 0) {
											DropdownHashtable dh = (DropdownHashtable)uf.mList;
											int index = dhTrans.getLoadOrder().indexOf(word);
											if (index > 0 && index < dh.size() && mSubWords.size() == 1) {
												mSubWords = new ArrayList<String>();
												mSubWords.add((String)dh.getLoadOrder().elementAt(index));
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Prepares parsed words for matching: makes sure mSubWords exists, applies translations, then
	 * upper-cases both lists in place unless the search is case sensitive. Does nothing when no
	 * words have been parsed.
	 */
	protected void checkCaseSensitiveWords(Request req) {
		if (mAddWords == null)
			return;
		if (mSubWords == null)
			mSubWords = new ArrayList<String>();
		checkTranslations(req);
		// Case-sensitive searches keep the words exactly as typed.
		if (mSearchCaseSensitive)
			return;
		
		for (int c = 0; c < mAddWords.size(); c++) {
			String word = mAddWords.get(c);
			mAddWords.set(c, word.toUpperCase());
		}
		for (int c = 0; c < mSubWords.size(); c++) {
			String word = mSubWords.get(c);
			mSubWords.set(c, word.toUpperCase());
		}
	}

	/**
	 * Merges next into build for workflow filters. With no build yet, a clone of next with its id
	 * reset is returned; otherwise buildObject merges field by field into build, which is returned
	 * changed. If cloning fails, the error is reported and null is returned.
	 */
	public static FilterStruct buildFilter(FilterStruct build, FilterStruct next) {
		if (build == null)
		{
			try {
				build = (FilterStruct)next.clone();
				build.mFilterId = -1;
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
			return build;
		}
		// buildObject returns build itself, so marking ret as not clear marks build.
		FilterStruct ret = (FilterStruct)buildObject(build, next);
        ret.mClear = false;
		return build;
	}

	/**
	 * Walks every public field, static ones included, and lets WorkflowStruct choose the merged
	 * value: mUserFields is combined, every other field replaced. An empty Vector in next leaves
	 * build's value alone, a null result leaves the field unchanged, and setting a final constant
	 * throws IllegalAccessException, which is ignored.
	 */
	public static Object buildObject(Object build, Object next) {
		Field[] fields = build.getClass().getFields();
		for (int c = 0; c < fields.length; c++) {
			try {
				Object buildVal = fields[c].get(build);
				Object nextVal = fields[c].get(next);
				// The Vector cast throws for other types, which just leaves isEmpty false.
				boolean isEmpty = false;
				if (nextVal != null) {
					try {
						Vector v = ( Vector)nextVal;
						if (v.isEmpty())
							isEmpty = true;
					} catch (Exception e) {}
				}
				if (isEmpty)
					continue;
				Object fieldObj = null;
				if (fields[c].getName().indexOf("mUserFields") >= 0)
					fieldObj = WorkflowStruct.combineField(fields[c], build, next, buildVal, nextVal);
				else
					fieldObj = WorkflowStruct.replaceField(fields[c], build, next, buildVal, nextVal);
				if (fieldObj != null) {
					try {
						fields[c].set(build, fieldObj);
					} catch (java.lang.IllegalAccessException ex) {}
				}
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
		return build;
	}

	public CustomFilterStruct getCustomFilterStruct() {
		if (mCustomClass == null)
			return null;
		// The custom matcher is built once and cached; its constructor must take (FilterStruct,
		// int) and receives this filter and mCustomFilterType.
		if (mCustomFS == null) {
			try {
				@SuppressWarnings("unchecked")
				Class cls = ZipReader.getInstance().loadClass(mCustomClass);
				Object[] obj = new Object[2];
				obj[0] = this;
				obj[1] = new Integer(mCustomFilterType);
				Class[] conParms = new Class[2];
				// The parameter type is simply FilterStruct's class, taken from a throwaway
				// instance.
				conParms[0] = (new FilterStruct(0)).getClass();
				conParms[1] = (int.class);
				@SuppressWarnings("unchecked")
				Constructor con = cls.getDeclaredConstructor(conParms);
				mCustomFS = (CustomFilterStruct)con.newInstance(obj);
			} catch (Exception ex) {
				// On any failure the class name is reported and the base CustomFilterStruct with
				// type -1 is used, and mCustomClass is rewritten so later calls do not try the
				// load again.
				ExceptionHandler.addMessage("" + mCustomClass);
				ExceptionHandler.handleException(ex);
				mCustomClass = "com.other.CustomFilterStruct";
				mCustomFS = new CustomFilterStruct(this, -1);
			}
		}
		return mCustomFS;
	}

	/**
	 * Single-item entry point: prepares search fields and words for the item's context, runs the
	 * full check, then drops the parsed words so the next call parses mSearchString afresh. With a
	 * null request checkTranslations does nothing.
	 */
	public boolean bugPass(BugStruct bs, Request req) {
		setupSearchFields(null, mSearchField, null, bs.mContextId);
		checkCaseSensitiveWords(null);
		boolean result =  bugPass(bs, req, null);
		mAddWords = null;
		mSubWords = null;
		return result;
	}

	/**
	 * Returns whether the item meets every criterion; each failing test returns false at once, so
	 * later tests are skipped. The order runs from expression searches and access masks, through a
	 * custom matcher that replaces all remaining tests, to the fields held in memory, and ends in
	 * bugPassPart2LoadingFullBug for checks needing the full item.
	 */
	public boolean bugPass(BugStruct bs, Request req, SimpleDateFormat sdf) {
		// A TriggerOgnl: search is evaluated against the item stored as triggerBs in the request,
		// with 'bs.' placeholders filled from the item being filtered; without a triggerBs this
		// test is skipped.
		if ((mSearchString != null) && (mSearchString.startsWith("TriggerOgnl:")) && (req != null)
				&& (req.mCurrent.get("triggerBs") != null)) {
			BugStruct triggerBs = (BugStruct) req.mCurrent.get("triggerBs");
			Request rTemp = new Request();

			rTemp.mLongTerm.put("CONTEXT", new Integer(triggerBs.mContextId));

			if (bs != null) {
				HttpHandler.populateObject(rTemp.mCurrent, "bs.", bs, null);
			}

			String ognlTemplate = mSearchString.substring("TriggerOgnl:".length());

			String val = WorkflowStruct.substOgnl(ognlTemplate, rTemp);

			try {
				Object ret = Ognl.getValue(val, triggerBs);

				// Only a result printing as '1' or 'true' passes; an evaluation error is logged
				// and the item is not rejected by this test.
				if (!"1".equals("" + ret) && !("true".equals("" + ret))) {
					return false;
				}
			} catch (Exception ex) {
				ExceptionHandler.appendMessage("triggerOgnl Filter Context/Id/Name/Owner/search: " + mContextId + "/"
						+ mFilterId + "/" + mFilterName + "/" + mFilterOwner + "/" + mSearchString);

				ExceptionHandler.handleException(ex);
			}
		}

		// An Ognl: search is evaluated against the item itself, after its 'bs.' placeholders are
		// filled from the same item.
		if ((mSearchString != null) && (mSearchString.startsWith("Ognl:"))) {
			Request rTemp = new Request();

			rTemp.mLongTerm.put("CONTEXT", new Integer(bs.mContextId));

			HttpHandler.populateObject(rTemp.mCurrent, "bs.", bs, null);

			String ognlTemplate = mSearchString.substring("Ognl:".length());

			String val = WorkflowStruct.substOgnl(ognlTemplate, rTemp);

			try {
				Object ret = Ognl.getValue(val, bs);

				if (!"1".equals("" + ret) && !("true".equals("" + ret))) {
					return false;
				}
			} catch (Exception ex) {
				ExceptionHandler.appendMessage("Ognl Filter Context/Id/Name/Owner/search: " + mContextId + "/"
						+ mFilterId + "/" + mFilterName + "/" + mFilterOwner + "/" + mSearchString);

				ExceptionHandler.handleException(ExceptionHandler.OGNLLOG, ex);
			}
		}

		if (req != null) {
			Properties props = ContextManager.getGlobalProperties(req);

			// Project masking applies only when enabled globally and requested. The item passes if
			// any selected entry is _ALL, equals its project, or is _ALL_BELOW with the project in
			// the user's mask base; an empty selection masks nothing.
			if ((props.get("enableProjectMask") != null) && (req.mCurrent.get("UseProjectMask") != null)) {
				UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

				if ((up != null) && (up.mProjectMaskSelected != null) && (up.mProjectMaskSelected.size() > 0)) {
					boolean masked = true;

					for (int p = 0; p < up.mProjectMaskSelected.size(); p++) {
						String proj = (String) up.mProjectMaskSelected.elementAt(p);

						if (proj.equals("_ALL_BELOW") && (up.mProjectMaskBase != null)
								&& (up.mProjectMaskBase.contains(bs.mProject))) {
							masked = false;

							break;
						} else if (proj.equals("_ALL") || proj.equals(bs.mProject)) {
							masked = false;

							break;
						}
					}

					if (masked) {
						return false;
					}
				}
			}

			// Permission check done by CardiganGroupings; a refusal rejects the item like any
			// failed criterion.
			if (!CardiganGroupings.checkCardiganPermissions(req, bs)) {
				return false;
			}
		}

		// A configured custom matcher decides alone; none of the tests below run.
		if (getCustomFilterStruct() != null) {
			return mCustomFS.bugPass(bs, req, sdf);
		}

		if (mHideClosed) {
			if (mBugHelper == null) {
				mBugHelper = new BugHelper();
			}

			if (mBugHelper.isHidden(bs, req)) {
				return false;
			}
		}

		// Ids are wrapped as Long because mBugList holds Long values and contains uses equals.
		if (mBugList != null) {
			Long l = new Long(bs.mId);

			if (!mBugList.contains(l)) {
				return false;
			}
		}

		if ((mBugId == -1) && (mBugIdString == null)) {
			if (mBugIdString != null) {
				return false;
			}
		} else {
			long bid = Project.modUniqueId(bs.mId);
			long mid = Project.modUniqueId(mBugId);
			long mid2 = Project.modUniqueId(mBugId2);

			// Ids are compared after Project.modUniqueId, except when the typed first id is longer
			// than 14 characters or does not start with a digit; then the raw ids are compared.
			if ((mBugIdString != null) && ((mBugIdString.length() > 14) || (!Character.isDigit(mBugIdString.charAt(0))))) {
				bid = bs.mId;
				mid = mBugId;
			}

			if ((mBugId2String != null)
					&& ((mBugId2String.length() > 14) || (!Character.isDigit(mBugId2String.charAt(0))))) {
				mid2 = mBugId2;
			}

			if (!complexFieldLongPass(bid, mid, mBugIdOp, mid2, mBugId2Op, mBugIdAndOr)) {
				return false;
			}
		}

		// complexFieldLongPass fails any item whose parent is negative, so with a parent criterion
		// set, items without a parent value below zero are excluded.
		if ((mParent != -1)
				&& !complexFieldLongPass(bs.mParent, mParent, mParentOp, mParent2, mParent2Op, mParentAndOr)) {
			return false;
		}

		// If the filter call for something in particular then try to match that,
		// otherwise don't give any attention to this field
		if ((mAssignedTo != null) && (mAssignedTo.size() > 0)) {
			boolean assignFound = false;
			Object aTo = "";

			for (int c = 0; c < mAssignedTo.size(); c++) {
				aTo = mAssignedTo.elementAt(c);

				// CURRENT_USER stands for the login of the user being checked: the thread's
				// reqGettingFilter if set, otherwise the passed request; with neither it stays
				// literal and matches only an assignee with that exact name.
				if (aTo.equals("CURRENT_USER") && (reqGettingFilter.get() != null)) {
					aTo = reqGettingFilter.get().getAttribute("login");
				} else if (aTo.equals("CURRENT_USER") && (req != null)) {
					aTo = req.getAttribute("login");
				}

				if (aTo.equals(bs.mCurrentAssignedTo)) {
					assignFound = true;
				}
			}

			if (!assignFound) {
				return false;
			}
		}

		BugManager bm = BugManager.getInstance(mContextId);

		// Group criteria look up the assignee's profile and pass if it shares any listed group; an
		// unknown assignee fails because bugPassMatchGroup rejects a null profile.
		if ((mAssignedToGroup != null) && (mAssignedToGroup.size() > 0)) {
			boolean assignFound = false;
			UserProfile up = bm.getUserProfile(bs.mCurrentAssignedTo);

			assignFound = bugPassMatchGroup(req, up, mAssignedToGroup);

			if (!assignFound) {
				return false;
			}
		}

		if ((mLastModifiedBy != null) && (mLastModifiedBy.size() > 0)) {
			boolean lmbFound = false;
			Object lmb = "";

			for (int c = 0; c < mLastModifiedBy.size(); c++) {
				lmb = mLastModifiedBy.elementAt(c);

				if (lmb.equals("CURRENT_USER") && (reqGettingFilter.get() != null)) {
					lmb = reqGettingFilter.get().getAttribute("login");
				} else if (lmb.equals("CURRENT_USER") && (req != null)) {
					lmb = req.getAttribute("login");
				}

				if (lmb.equals(bs.mLastModifiedBy)) {
					lmbFound = true;
				}
			}

			if (!lmbFound) {
				return false;
			}
		}

		if ((mLastModifiedByGroup != null) && (mLastModifiedByGroup.size() > 0)) {
			boolean assignFound = false;
			UserProfile up = bm.getUserProfile(bs.mLastModifiedBy);

			assignFound = bugPassMatchGroup(req, up, mLastModifiedByGroup);

			if (!assignFound) {
				return false;
			}
		}

		if ((mEnteredBy != null) && (mEnteredBy.size() > 0)) {
			boolean ebFound = false;
			Object eb = "";

			for (int c = 0; c < mEnteredBy.size(); c++) {
				eb = mEnteredBy.elementAt(c);

				if (eb.equals("CURRENT_USER") && (reqGettingFilter.get() != null)) {
					eb = reqGettingFilter.get().getAttribute("login");
				} else if (eb.equals("CURRENT_USER") && (req != null)) {
					eb = req.getAttribute("login");
				}

				if (eb.equals(bs.mEnteredBy)) {
					ebFound = true;
				} else if (bs.mEnteredBy.indexOf("@") >= 0) {
					// Items entered by e-mail hold an address; it matches a listed login whose
					// profile accepts that address.
					UserProfile up = bm.getUserProfile((String) eb);

					if ((up != null) && up.emailMatches(bs.mEnteredBy)) {
						ebFound = true;
					}
				}
			}

			if (!ebFound) {
				return false;
			}
		}

		if ((mEnteredByGroup != null) && (mEnteredByGroup.size() > 0)) {
			boolean assignFound = false;
			UserProfile up = bm.getUserProfile(bs.mEnteredBy);

			assignFound = bugPassMatchGroup(req, up, mEnteredByGroup);

			if (!assignFound) {
				return false;
			}
		}

		if ((mStatus != null) && (mStatus.size() > 0)) {
			boolean statusFound = false;

			for (int c = 0; c < mStatus.size(); c++) {
				if (mStatus.elementAt(c).equals(bs.mCurrentStatus)) {
					statusFound = true;
				}
			}

			if (!statusFound) {
				return false;
			}
		}

		if ((mProject != null) && (mProject.size() > 0)) {
			boolean projFound = false;

			for (int c = 0; c < mProject.size(); c++) {
				if (mProject.elementAt(c).equals(bs.mProject)) {
					projFound = true;
				}
			}

			if (!projFound) {
				return false;
			}
		}

		// Each listed priority is compared as text with the item's priority.
		if ((mPriorityFlow != null) && (mPriorityFlow.size() > 0)) {
			boolean priFound = false;

			for (int c = 0; c < mPriorityFlow.size(); c++) {
				if (mPriorityFlow.elementAt(c).equals("" + bs.mPriority)) {
					priFound = true;
				}
			}

			if (!priFound) {
				return false;
			}
		}

		// Walks up from the group named by the item's area while each group has a parent; the item
		// passes when a group met on the way has the area's name. An area with no group, or whose
		// group has no parent, fails.
		if (mSpShowFullGrouping) {
			Group aGroup = bm.getGroup(bs.mArea);

			boolean check = false;
			Vector loopCheck = new Vector();

			while ((aGroup != null) && (aGroup.mGroupParent != null)) {
				if (aGroup.mGroupName.equals(bs.mArea)) {
					check = true;
				}

				// loopCheck stops a parent chain that comes back to a group already visited,
				// logging it instead of looping forever.
				if (loopCheck.contains(aGroup)) {
					ExceptionHandler.appendMessage("We appear to have a group hierarchy loop : " + aGroup.mGroupName
							+ "??");

					break;
				} else {
					loopCheck.add(aGroup);
				}

				aGroup = bm.getGroup(aGroup.mGroupParent);
			}

			if (!check) {
				return false;
			}
		} else if ((mArea != null) && (mArea.size() > 0)) {
			boolean areaFound = false;

			for (int c = 0; c < mArea.size(); c++) {
				if (mArea.elementAt(c).equals(bs.mArea)) {
					areaFound = true;
				}
			}

			if (!areaFound) {
				return false;
			}
		}

		// Subject and version are substring tests ignoring case.
		if ((mSubject != null) && (mSubject.length() > 0) && (bs.mSubject.toUpperCase().indexOf(mSubject.toUpperCase()) < 0)) {
			return false;
		}

		if ((mEnvironment != null) && (mEnvironment.size() > 0)) {
			boolean envFound = false;

			for (int c = 0; c < mEnvironment.size(); c++) {
				if (mEnvironment.elementAt(c).equals(bs.mEnvironment)) {
					envFound = true;
				}
			}

			if (!envFound) {
				return false;
			}
		}

		if ((mVersion != null) && (mVersion.length() > 0) && (bs.mVersion.toUpperCase().indexOf(mVersion.toUpperCase()) < 0)) {
			return false;
		}

		// The date format's time zone decides which calendar day a date falls on; without one the
		// default from ModifyBug is used.
		TimeZone tz = null;

		if (sdf != null) {
			tz = sdf.getTimeZone();
		} else {
			tz = ModifyBug.getTimeZone(null);
		}

		if (mPriority > -1) {
			if (!complexFieldIntPass(bs.mPriority, mPriority, mPriorityOp, mPriority2, mPriority2Op, mPriorityAndOr)) {
				return false;
			}
		}

		// Relative dates are resolved against the requesting user's profile; without a request a
		// fresh profile for the context stands in.
		UserProfile up = new UserProfile(mContextId);

		if (req != null) {
			up = (UserProfile) req.mLongTerm.get("userProfile");
		}

		// checkDate passes when the first date criterion is unset, so these calls need no guard.
		if (!checkDate(up, mDateEntered, mDateEntered2, mDateEnteredOp, mDateEntered2Op, mDateEnteredAndOr,
				bs.mDateEntered, tz)) {
			return false;
		}

		if (!checkDate(up, mDateLastModified, mDateLastModified2, mDateLastModifiedOp, mDateLastModified2Op,
				mDateLastModifiedAndOr, bs.mDateLastModified, tz)) {
			return false;
		}

		// getElapsedTimeSeconds gives seconds; elapsedTimePass converts them into each bound's
		// unit.
		if (mElapsedTime > 0) {
			if (!elapsedTimePass(BugManager.getElapsedTimeSeconds(bs), mElapsedTime, mElapsedTimeOp, mElapsedTime2,
					mElapsedTime2Op, mElapsedTimeAndOr, mElapsedTimeType, mElapsedTime2Type)) {
				return false;
			}
		}

		if (mRank != null) {
			if (!complexFieldDoublePass(bs.getRank(), mRank, mRankOp, mRank2, mRank2Op, mRankAndOr)) {
				return false;
			}
		}

		if ((mNotifyListSearch != null) && (mNotifyListSearch.length() > 0)
				&& (bs.mNotifyList.toUpperCase().indexOf(mNotifyListSearch.toUpperCase()) < 0)) {
			return false;
		}

		// Passes when any attachment's original filename contains the text, ignoring case; an item
		// without attachments fails.
		if ((mAttachments != null) && (mAttachments.length() > 0)) {
			boolean attachmentFound = false;
			Vector attachments = bm.getAttachments(bs.mId);

			if (attachments != null) {
				for (int d = 0; d < attachments.size(); d++) {
					AttachmentDescriptor ad = (AttachmentDescriptor) attachments.elementAt(d);

					if (ad.mOriginalFilename.toUpperCase().indexOf(mAttachments.toUpperCase()) >= 0) {
						attachmentFound = true;

						break;
					}
				}
			}

			if (!attachmentFound) {
				return false;
			}
		}

		if (mRejectedCount > 0) {
			if (!complexFieldIntPass(bs.mRejectedCount, mRejectedCount, mRejectedCountOp, mRejectedCount2,
					mRejectedCount2Op, mRejectedCountAndOr)) {
				return false;
			}
		}
		if (!checkDate(up, mRequestedDueDate, mRequestedDueDate2, mRequestedDueDateOp, mRequestedDueDate2Op,
				mRequestedDueDateAndOr, bs.mRequestedDueDate, tz)) {
			return false;
		}
		if (!checkDate(up, mActualCompletionDate, mActualCompletionDate2, mActualCompletionDateOp,
				mActualCompletionDate2Op, mActualCompletionDateAndOr, bs.mActualCompletionDate, tz)) {
			return false;
		}
		if (mActualHours > 0) {
			if (!complexFieldDoublePass(bs.mActualHours, mActualHours, mActualHoursOp, mActualHours2, mActualHours2Op,
					mActualHoursAndOr)) {
				return false;
			}
		}
		if (mEstimatedHours > 0) {
			if (!complexFieldDoublePass(bs.mEstimatedHours, mEstimatedHours, mEstimatedHoursOp, mEstimatedHours2,
					mEstimatedHours2Op, mEstimatedHoursAndOr)) {
				return false;
			}
		}
		if (mPercentComplete > 0) {
			if (!complexFieldDoublePass(bs.mPercentComplete, mPercentComplete, mPercentCompleteOp, mPercentComplete2,
					mPercentComplete2Op, mPercentCompleteAndOr)) {
				return false;
			}
		}

		// Checks each user-field criterion, with the key's form choosing the test. Keys holding
		// operators or markers are skipped because their values are not Vectors.
		if (mUserFields != null) {
			Enumeration ue = mUserFields.keys();

			while (ue.hasMoreElements()) {

				Object key = ue.nextElement();
				Object value = mUserFields.get(key);
				// '7_CustomUF' is cut to field 7 and the field's own customBugPass decides, given
				// the item's value and this filter.
				if (key.toString().endsWith("_CustomUF")) {
					Hashtable custHash = (Hashtable) value;
					UserField uf = bm.getField(Integer.parseInt(key.toString().substring(0,
							key.toString().length() - 9)));
					if (uf != null) {
						if ((mUserFields != null) && (mUserFields.get(uf.mId + "_CustomUF") != null)) {
							Object bsValObj = bs.getUserField(req, uf);

							if (!uf.customBugPass(req, bsValObj, this, bs)) {
								return false;
							}
						}
					}
				} else {
					// Integer operators and String markers fail this cast and are skipped here;
					// they are read together with their field's value list.
					try {
						Vector test = (Vector) value;
					} catch (Exception e) {
						continue;
					}

					// '12Group' is cut to '12' and later tested as group membership of the user
					// the field names.
					int gIndex = key.toString().indexOf("Group");
					if ((gIndex) > 0) {
						key = key.toString().substring(0, gIndex);
					}
					if ((value != null) && !((Vector) value).isEmpty()) {
						int id = -1;
						try {
							// A group key whose prefix is not a number is reported and skipped.
							id = new Integer(key.toString()).intValue();
						} catch (Exception e) {
							ExceptionHandler.handleException(e);
							continue;
						}
						UserField uf = bm.getField(id);
						if (uf == null) {
							continue;
						}
						if (gIndex > 0) {

							Vector gVec = (Vector) mUserFields.get(uf.mId + "Group");
							if ((gVec != null) && (gVec.size() > 0)) {
								boolean assignFound = false;
								UserProfile t_up = (bm.getUserProfile((String) bs.getUserField(uf)));
								assignFound = bugPassMatchGroup(req, t_up, gVec);
								if (!assignFound) {
									return false;

								}
							}
						} else {

							// Keys here are the Integer ids set by setUserField or decodeFltInfo.
							Object bsValObj = bs.getUserField(((Integer) key).intValue());

							if (bsValObj != null) {

								// With an operator stored, the first two values are the bounds; a
								// missing second value becomes an empty string, and an empty or
								// missing first value skips the criterion.
								if (mUserFields.get(key + "_Op") != null) {
									Vector vals = getVectorCopy((Vector) value);

									String val1 = null;
									String val2 = null;

									try {
										val1 = (String) vals.elementAt(0);
										val2 = (String) vals.elementAt(1);
									} catch (Exception e) {
										if ((val1 == null) || (val1.length() == 0)) {
											continue;
										} else {
											if (val2 == null) {
												val2 = "";
											}
										}
									}

									int op = -1;
									int op2 = -1;
									int andOr = -1;

									try {
										op = ((Integer) mUserFields.get(key + "_Op")).intValue();
										op2 = ((Integer) mUserFields.get(key + "_2Op")).intValue();
										andOr = ((Integer) mUserFields.get(key + "_AndOr")).intValue();
									} catch (Exception e) {
										if (op == -1) {
											continue;
										}
									}

									// Bounds are millisecond numbers or relative-date text, and
									// the item's value is read as milliseconds; a first bound with
									// a missing or unreadable item date fails the item.
									if (uf.mType == UserField.DATE_TYPE) {
										RelativeDate field1 = null;
										RelativeDate field2 = null;

										Date val = null;

										try {
											val = new Date(new Long(bsValObj.toString()).longValue());
										} catch (Exception e) {
											// ignore

										}

										try {
											try {
												field1 = new RelativeDate(Long.parseLong(val1));
											} catch (Exception e) {
												field1 = new RelativeDate(up, val1);
											}

											try {
												field2 = new RelativeDate(Long.parseLong(val2));
											} catch (Exception e) {
												field2 = new RelativeDate(up, val2);
											}
										} catch (Exception e) {
											if (field1 == null) {
												continue;
											} else {
												// ignore
											}
										}

										if ((field1 != null) && (val == null)) {
											return false;
										}

										if (!checkDate(up, field1, field2, op, op2, andOr, val, tz)) {
											return false;
										}
									} else if ((uf.mType == UserField.NUMBER_TYPE) || (uf.mType == UserField.PRIORITY_LADDER)) {
										// The item's value must parse as a number or the item
										// fails; an empty or non-numeric second bound leaves
										// field2 null, so complexFieldDoublePass tests only the
										// first.
										Double field1 = null;
										Double field2 = null;

										double val = -1;

										try {
											val = new Double((String) bsValObj).doubleValue();
										} catch (Exception e) {
											return false;
										}

										try {
											field1 = new Double(val1);
											field2 = new Double(val2);
										} catch (Exception e) {
											if (field1 == null) {
												continue;
											} else {
												// ignore
											}
										}

										if (!complexFieldDoublePass(val, field1, op, field2, op2, andOr)) {
											return false;
										}
									}
								} else {
									// A checkbox criterion must equal the stored value exactly,
									// for example 'on'.
									if (uf.mType == UserField.CHECKBOX_TYPE) {
										String val = bsValObj.toString();

										if ((val == null) || !val.equals(((Vector) value).elementAt(0))) {
											return false;
										}
									} else if (uf.mType == UserField.PARENTTRACKFIELDLINK_TYPE) {
										// Reads the parent ids, separated by spaces, from the
										// linked field and passes if any parent's configured field
										// contains the first criterion value after
										// HttpHandler.subst, ignoring case. A configured field
										// number above 100 is a user field of the other track; a
										// lower one is a built-in field read through
										// MainMenu.mFieldTable.
										boolean foundInAnyParent = false;
										try {
											UserField ufParentField = bm.getField(uf.mOtherTrack - 100);
											BugManager otherBugManager = ContextManager
													.getBugManager(ufParentField.mOtherTrack);

											Object parentId = bs.getUserField(ufParentField);

											// Items without a parent fail, since nothing can set
											// foundInAnyParent.
											if ((parentId != null) && (parentId.toString().length() > 0)) {
												parentId = parentId.toString().trim();
												StringTokenizer st = new StringTokenizer(parentId.toString(), " ");

												String toMatch = HttpHandler.subst(
														(String) getVectorCopy((Vector) value).elementAt(0), req,
														null).toUpperCase();

												while (st.hasMoreTokens()) {
													String nextId = st.nextToken();
													try {
														long otherBugId = Long.parseLong(nextId);
														BugStruct otherBugStruct = otherBugManager
																.getFullBug(otherBugId);

														if (otherBugStruct != null) {
															Integer fieldNo = new Integer(uf.mOtherTrackFields
																	.elementAt(0).toString());
															if (fieldNo.intValue() > 100) {
																UserField otherUf = otherBugManager.getField(fieldNo
																		.intValue() - 100);

																bm = otherBugManager;
																bs = otherBugStruct;
																uf = otherUf;
																key = new Integer(fieldNo.intValue() - 100);

																String bsValue = (String) otherBugStruct
																		.getUserField(otherUf);

																if ((bsValue != null)
																		&& (bsValue.toUpperCase().indexOf(toMatch) >= 0)) {
																	foundInAnyParent = true;
																}
															} else {
																Field fld = (Field) MainMenu.mFieldTable.get(fieldNo);

																String bsValue = fld.get(otherBugStruct).toString();

																if (bsValue.toUpperCase().indexOf(toMatch) >= 0) {
																	foundInAnyParent = true;
																}
															}
														}
													} catch (Exception ex) {
														ExceptionHandler.addMessage("Problem with " + nextId
																+ " of parentId [" + parentId + "] from C:"
																+ bm.mContextId + " B:" + bs.mId + " F:" + uf.mId);
													}
												}
											}
										} catch (Exception ex) {
											ExceptionHandler.handleException(ex);
										}

										if (!foundInAnyParent) {
											return false;
										}
									} else if ((uf.mType == UserField.PARENTTRACK_TYPE) || (uf.mType == UserField.CHILDTRACK_TYPE)) {
										// Only the first whitespace-separated token of the item's
										// value is compared. In dropdown style it must equal one
										// of the listed values; otherwise a criterion 'ID=n' must
										// appear among the tokens of the column value, and any
										// other text must occur in it, ignoring case. Errors are
										// reported and leave the item passing this test.
										try {
											Properties globalProps = ContextManager.getGlobalProperties(0);
											boolean parentTrackDropdownStyle = (globalProps
													.get("parentTrackDropdownStyle") != null);

											boolean found = false;

											String bsValStr = "" + bsValObj;
											bsValObj = null;

											try {
												// An empty value has no token, so nextToken throws
												// and bsValObj stays null, which fails the dropdown
												// test.
												bsValObj = new StringTokenizer(bsValStr).nextToken();
											} catch (Exception ex) {
												// Do nothing
											}

											if ((bsValObj != null) && parentTrackDropdownStyle) {
												Vector toMatch = ((Vector) value);

												for (int i = 0; i < toMatch.size(); i++) {
													Object o = toMatch.elementAt(i);

													if (o.equals(bsValObj)) {
														found = true;

														break;
													}
												}

												if (!found) {
													return false;
												}
											} else {
												String toMatch = "" + getVectorCopy((Vector) value).elementAt(0);

												if (toMatch.startsWith("ID=")) {
													String val = (String) uf.getChildTrackColumnValue(req, 4, -1, bs,
															(UserProfile) req.mLongTerm.get("userProfile"), true);

													found = false;

													StringTokenizer st = new StringTokenizer(val, " ");

													while (st.hasMoreTokens()) {
														String token = st.nextToken();

														if (token.equals(toMatch.substring("ID=".length()))) {
															found = true;

															break;
														}
													}

													if (!found) {
														return false;
													}
												} else {
													String val = uf
															.getChildTrackColumnValue(
																	req,
																	bs,
																	(UserProfile) req.mLongTerm.get("userProfile"),
																	true);

													if (val.toString().toUpperCase().indexOf(toMatch.toUpperCase()) == -1) {
														return false;
													}
												}
											}
										} catch (Exception ex) {
											ExceptionHandler.handleException(ex);
										}
									} else if (((uf.mType != UserField.STRING_TYPE) && (uf.mType != UserField.TEXTAREA_TYPE))
											|| (ServerConstants.PASSIT && ((uf.mId == 62) || (uf.mId == 3)))) {
										// List-like fields, and under PASSIT two fixed field ids,
										// pass when any listed value equals the item's value
										// ignoring case or, for multi-select fields, equals any
										// selected element exactly.
										Vector vals = getVectorCopy((Vector) value);

										boolean ret = false;
										String toMatch = bsValObj.toString();

										Vector toMatchVector = null;

										if (uf.mMultiSelect) {
											try {
												toMatchVector = (Vector) bsValObj;
											} catch (Exception ex) {
												// Ignore
											}
										}

										for (int d = 0; d < vals.size(); d++) {
											String val = (String) vals.elementAt(d);

											// CURRENT_USER resolves the same way as for the
											// built-in user criteria.
											if ((uf.mType == UserField.USER_LIST_TYPE) && val.equals("CURRENT_USER")) {
												if (reqGettingFilter.get() != null) {
													val = reqGettingFilter.get().getAttribute("login");
												} else if (req != null) {
													val = req.getAttribute("login");
												}
											}

											if (uf.mMultiSelect && (toMatchVector != null)) {
												for (int i = 0; i < toMatchVector.size(); i++) {
													if (toMatchVector.elementAt(i).equals(val)) {
														ret = true;

														break;
													}
												}
											}

											if (toMatch.toLowerCase().equals(val.toLowerCase())) {
												ret = true;
											}

											if (ret) {
												break;
											}
										}

										if (!ret) {
											return false;
										}
									} else {
										// Text fields: with mStringFilterOr any space-separated
										// term may occur; with the field in mSpExactMatch, whose
										// ids carry the 100 offset, the whole value must be equal;
										// otherwise the value must contain the criterion, ignoring
										// case.
										String toMatch = getVectorCopy((Vector) value).elementAt(0) + "";
										String val = bsValObj.toString();

										if (uf.mStringFilterOr) {
											String terms[] = toMatch.split(" ");

											boolean ret = false;

											for (int i = 0; i < terms.length; i++) {
												if (val.toUpperCase().indexOf(terms[i].toUpperCase()) >= 0) {
													ret = true;

													break;
												}
											}

											if (!ret) {
												return false;
											}
										} else {
											if ((mSpExactMatch != null) && mSpExactMatch.contains("" + (100 + uf.mId))) {
												if (!val.equals(toMatch)) {
													return false;
												}
											} else if (val.toUpperCase().indexOf(toMatch.toUpperCase()) == -1) {
												return false;
											}
										}
									}
								}
							} else {
								// A missing value only passes an unchecked checkbox filter
								if (uf.mType == UserField.CHECKBOX_TYPE) {
									// A criterion of 'on' demands a checked box, so an item
									// without the value fails; any other checkbox criterion lets
									// it pass.
									String val = ((Vector) value).elementAt(0).toString();

									if ("on".equals(val)) {
										return false;
									}
								} else {
									return false;
								}
							}
						}
					}
				}
			}
		}

		// Remaining checks need the full item or its history.
		return bugPassPart2LoadingFullBug(bs, req, sdf);
	}

	/**
	 * Returns the value of one field for the blank and non-blank tests. Ids below 100 are built-in
	 * fields read through MainMenu.mFieldTable, with descriptions, attachments and parent handled
	 * first; higher ids are user fields found as id - 100.
	 */
	public Object getFieldObject(Request req, BugStruct bs, Double id,
			UserProfile up) throws Exception {
		Object obj = null;
		if (id.intValue() < 100) {
			// Built-in fields.
			if (MainMenu.DESCRIPTION.equals(id.intValue())) {
				// Descriptions are kept in the history, so the full item is loaded before reading
				// them.
				bs = QuickSearch.getFullBugStruct(bs);
				return bs.lastDescription(up, true);
			} else if (MainMenu.FIRSTDESCRIPTION.equals(id.intValue())) {
				bs = QuickSearch.getFullBugStruct(bs);
				obj = bs
						.firstDescription(up, true);
			} else if (MainMenu.LASTDESCRIPTION.equals(id.intValue())) {
				bs = QuickSearch.getFullBugStruct(bs);
				obj = bs.lastDescription(up, true);
			} else if (MainMenu.ATTACHMENTS.equals(id.intValue())) {
				obj = ModifyBug.getAttachText("" + bs.mId, bs.mContextId);
				// While a file upload is still pending the attachment text can be empty, so a
				// placeholder text makes the field count as non-blank.
				if ((obj == null || obj.toString().length() == 0)
						&& (req.mCurrent.get("backgroundFileUpload") != null || req
								.getAttribute("upload1Filename").length() > 0)) {
					obj = "Files attached"; // for per-bug
					// background upload
				}
			} else if (MainMenu.PARENT.equals(id.intValue())
					&& bs.mParent == 0) {
				// A parent of 0 means none, so it counts as blank.
				obj = null;
			} else {
				// Ids without an entry in the field table give null, which counts as blank.
				Field f = (Field) MainMenu.mFieldTable.get(new Integer(id
						.intValue()));
				if (f != null) {
					obj = f.get(bs);
				}
			}
		} else {
			// User-defined fields have ids from 100 up
			UserField uf = BugManager.getInstance(mContextId).getField(
					id.intValue() - 100);
			// Comment fields are read from the last history entry rather than from the item
			// itself.
			if (uf != null && uf.mCommentField) {
				bs = QuickSearch.getFullBugStruct(bs);
				if (bs.mBugHistory != null) {
					BugEntry be = (BugEntry) bs.mBugHistory.lastElement();
					return be.getUserField(uf);
				}
			}
			obj = bs.getUserField(uf);
		}
		return obj;
	}

	// pass the second part loading the full bug
	public boolean bugPassPart2LoadingFullBug(BugStruct bs, Request req,
			SimpleDateFormat sdf) {
		// Each check is skipped when its criterion is unset; bs is replaced by the full item from
		// QuickSearch.getFullBugStruct the first time a check needs the history.
		Object obj = null;
		if (mSpNotNull != null) {
			Double id = null;
			UserProfile up = null;
			try {
				up = (UserProfile) req.mLongTerm.get("userProfile");
			} catch (Exception ex) {
			}
			// Each listed field must be non-blank after trimming; a failure reading a field is
			// printed and that field is ignored rather than failing the item.
			for (int c = 0; c < mSpNotNull.size(); c++) {
				String next = (String) mSpNotNull.elementAt(c);
				try {
					// Ids parse as Double so fractional custom column ids such as '112.3' are
					// accepted; getFieldObject uses only the whole part.
					id = new Double(next);
					obj = getFieldObject(req, bs, id, up);
					if (obj == null || obj.toString().trim().length() == 0) {
						return false;
					}
				} catch (Exception eNotNull) {
					if (id != null) {
						System.out.println("spNotNull Problem with "
								+ next
								+ " : "
								+ (String) MainMenu.mTitleTable.get(new Integer(
										id.intValue())));
					} else {
						ExceptionHandler.handleException(eNotNull);
					}
				}
			}
		}
		if (mSpNull != null) {
			Double id = null;
			UserProfile up = null;
			try {
				up = (UserProfile) req.mLongTerm.get("userProfile");
			} catch (Exception ex) {
			}
			for (int c = 0; c < mSpNull.size(); c++) {
				String next = (String) mSpNull.elementAt(c);
				try {
					id = new Double(next);
					obj = getFieldObject(req, bs, id, up);
					if (obj != null && obj.toString().trim().length() > 0) {
						return false;
					}
				} catch (Exception eNull) {
					if (id != null) {
						System.out.println("spNull Problem with "
								+ next
								+ " : "
								+ (String) MainMenu.mTitleTable.get(new Integer(
										id.intValue())));
					} else {
						ExceptionHandler.handleException(eNull);
					}
				}
			}
		}
		// A field counts as changed when its last two history entries differ or, with a single
		// entry, when that entry is not empty; attachments are skipped while an upload runs in the
		// background.
		if (mSpFieldChanged != null) {
			Integer id = null;
			for (int c = 0; c < mSpFieldChanged.size(); c++) {
				String next = (String) mSpFieldChanged.elementAt(c);
				try {
					id = new Integer(next);
					if (MainMenu.ATTACHMENTS.equals(id) && req != null
							&& req.mCurrent.get("backgroundFileUpload") != null) {
						// skip this while an attachment is being uploaded
						// in the background
						continue;
					} else {
						bs = QuickSearch.getFullBugStruct(bs);
						Vector fieldHistory = bs.getFieldHistoryVector(id);
						if (fieldHistory.size() > 0) {
							Object last = bs.lastFieldEntry(fieldHistory);
							if (fieldHistory.size() > 1) {
								Object secLast = bs
										.secondLastFieldEntry(fieldHistory);
								if (last.equals(secLast)) {
									return false;
								}
							} else if (last.equals("")) {
								return false;
							}
						}
					}
				} catch (Exception eFieldChanged) {
					if (id != null) {
						System.out.println("spFieldChanged Problem with "
								+ next + " : "
								+ (String) MainMenu.mTitleTable.get(id));
					} else {
						ExceptionHandler.handleException(eFieldChanged);
					}
				}
			}
		}
		// The reverse test: the last two entries must be equal, or a single entry must be empty.
		if (mSpFieldUnchanged != null) {
			Integer id = null;
			for (int c = 0; c < mSpFieldUnchanged.size(); c++) {
				String next = (String) mSpFieldUnchanged.elementAt(c);
				try {
					id = new Integer(next);
					bs = QuickSearch.getFullBugStruct(bs);
					Vector fieldHistory = bs.getFieldHistoryVector(id);
					if (fieldHistory.size() > 0) {
						Object last = bs.lastFieldEntry(fieldHistory);
						if (fieldHistory.size() > 1) {
							Object secLast = bs
									.secondLastFieldEntry(fieldHistory);
							if (!last.equals(secLast)) {
								return false;
							}
						} else if (!last.equals("")) {
							return false;
						}
					}
				} catch (Exception eFieldUnchanged) {
					if (id != null) {
						System.out
								.println("spFieldUnchanged Problem with "
										+ next
										+ " : "
										+ (String) MainMenu.mTitleTable.get(id));
					} else {
						ExceptionHandler.handleException(eFieldUnchanged);
					}
				}
			}
		}
		// Children are looked up in the request's context, not the filter's.
		if (mSpHasChildren) {
			BugManager bm = ContextManager.getBugManager(req);
			Vector children = bm.getChildren(bs.mId);
			if (children == null || children.size() == 0) {
				return false;
			}
		}
		// Passes when any history entry's description contains the text, ignoring case; an error
		// loading the history is reported and fails the item.
		if (mBody != null && mBody.length() > 0) {
			boolean passed = false;
			try {
				String bodyUpper = mBody.toUpperCase();
				bs = QuickSearch.getFullBugStruct(bs);
				for (int c = 0; c < bs.mBugHistory.size(); c++) {
					BugEntry be = (BugEntry) bs.mBugHistory.elementAt(c);
					if (be.mDescription.toUpperCase().indexOf(bodyUpper) >= 0) {
						passed = true;
						break;
					}
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
			if (!passed) {
				return false;
			}
		}
		// Expression searches were handled in bugPass, so they take no part in word search here.
		String searchString = mSearchString;
		if (searchString != null
				&& (searchString.startsWith("TriggerOgnl:") || searchString
						.startsWith("Ognl:"))) {
			searchString = null;
		}
		if (searchString != null && searchString.length() > 0) {
			boolean useLucene = false;
			// use Lucene if available

			// will run default search if the string
			// contains non-alphanumeric characters.
			// To bypass this, prefix a search string with
			// "STOPLUCENE: "
			if (LuceneSearch.getInstance(bs.mContextId).isEnabled()
					&& searchAllFields()
					&& mSearchCaseSensitive == false) {
				// The index is used only when enabled, when no search fields are chosen and when
				// the search ignores case.
				useLucene = true;
				// 'STOPLUCENE: ' is 12 characters; the prefix is cut off and its parsed word
				// removed, so the plain matcher ignores it.
				if (searchString.startsWith("STOPLUCENE: ")) {
					useLucene = false;
					if (searchString.length() > 12) {
						searchString = searchString.substring(12);
						if (mAddWords != null) {
							mAddWords.remove("STOPLUCENE:");
						}
					}
				} else {
					useLucene = true;
					for (int c = 0; c < searchString.length(); c++) {
						char ch = searchString.charAt(c);
						if (!Character.isLetterOrDigit(ch) && ch != ' ') {
							useLucene = false;
							break;
						}
					}
				}
			}
			if (useLucene) {
				// The index is queried once per filterBugs pass and cached; every item after the
				// first only looks up its id.
				if (mLuceneSearchResults == null) {
					mLuceneSearchResults = LuceneSearch.getInstance(mContextId)
							.quickSearch(searchString, mSearchOr);
				}
				if (mLuceneSearchResults.containsKey(bs.mId)) {
					return true;
				}
				return false;
			} else {
				ConfigInfo ci = ContextManager.getConfigInfo(mContextId);
				Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
				if (sdf == null) {
					sdf = ModifyBug.getShortDateFormat(null); // use default
																// format for
																// dates
																// in search
				}
				// Words not already parsed by filterBugs are parsed here once, after placeholder
				// substitution, and kept for the following items.
				if (mAddWords == null) {
					mAddWords = new ArrayList<String>();
					if (mSubWords == null) {
						mSubWords = new ArrayList<String>();
					}
					HttpHandler.getInstance();
					searchString = HttpHandler.subst(
							searchString, req, strings);
					QuickSearch
							.parseSearchString(searchString, mAddWords, mSubWords);
					checkCaseSensitiveWords(req);
				}
				UserProfile up = mUserProfile;
				boolean AandC = false;
				BugManager bm = BugManager.getInstance(bs.mContextId);
				// With add words, they must match and the subtract words must not; with only
				// subtract words, none may match. startContainsWords's sub flag tells the matcher
				// which list it is checking.
				if (!mAddWords.isEmpty()) {
					// A copy of the add words is passed, so the stored list stays as parsed for
					// the next item whatever the matcher does with its argument.
					if (startContainsWords(req, bs,
							(ArrayList<String>) mAddWords.clone(), false, up, sdf,
							this, bs.mContextId, bm)) {
						if (mSubWords.isEmpty()) {
							AandC = true;
						} else {
							if (!startContainsWords(req, bs, mSubWords, true, up,
									sdf, this, bs.mContextId, bm)) {
								AandC = true;
							}
						}
					}
				} else {
					if (!startContainsWords(req, bs, mSubWords, true, up, sdf,
							this, bs.mContextId, bm)) {
						AandC = true;
					}
				}
				if (!AandC) {
					return false; // if does not pass add or subtract word
									// matches, cannot pass this test
				}
			}
		}
		return true;
	}

	// Returns true if the user is a member of any of the groups in the vector.
	public boolean bugPassMatchGroup(Request req, UserProfile up,
			Vector groups) {
		// A null profile means the user is unknown, so no group can match.
		if (up == null) {
			return false; // no users can see these bugs
		}
		Vector matchGroup = up.getGroups();
		Vector checkGroups = null;
		String sGrp = null;
		for (int c = 0; c < groups.size(); c++) {
			sGrp = (String) groups.elementAt(c);
			checkGroups = null;
			// CURRENT_GROUP expands to every group of the checking user: a checking user in [dev,
			// qa] passes an item whose user is in qa. Without any request the placeholder is
			// compared literally.
			if (sGrp.equals("CURRENT_GROUP") && reqGettingFilter.get() != null) {
				checkGroups = ((Vector) reqGettingFilter.get().mLongTerm.get("group"));
			} else if (sGrp.equals("CURRENT_GROUP") && req != null) {
				checkGroups = ((Vector) req.mLongTerm.get("group"));
			}
			if (checkGroups != null) {
				for (int d = 0; d < checkGroups.size(); d++) {
					sGrp = (String) checkGroups.elementAt(d);
					if (matchGroup.contains(sGrp)) {
						return true;
					}
				}
			} else {
				if (matchGroup.contains(sGrp)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Applies sort slots from the fifth down to the first, so the first slot is applied last. A
	 * slot that is missing or not a number, or a null sort list, ends the loop and returns the
	 * comparer as built so far; true is passed to setSortOrder for order '0'.
	 */
	public BugComparer getBugComparer() {
		BugComparer bc = new BugComparer(mContextId);
		for (int c = 4; c >= 0; c--) {
			double d = BugComparer.NONE;
			try {
				d = Double.parseDouble((String) mSortFields.elementAt(c));
			} catch (Exception ex) {
				return bc;
			}
			// Slots holding BugComparer.NONE are left out.
			if (d != BugComparer.NONE) {
				bc.setType(d);
				bc.setSortOrder(mSortOrder.elementAt(c).equals("0") ? true
						: false);
			}
		}
		return bc;
	}

	/**
	 * Widens to long and reuses the long comparison, keeping its rule that negative values fail.
	 */
	public static boolean complexFieldIntPass(int value, int field, int op,
			int field2, int op2, int andOr) {
		return complexFieldLongPass((long) value, (long) field, op,
				(long) field2, op2, andOr);
	}

	/**
	 * Wraps the primitive bounds: a first bound of 0 becomes null, which fails every item, and a
	 * second bound of 0 or -1 is dropped. The callers in this class only call it with a positive
	 * first bound.
	 */
	public static boolean complexFieldDoublePass(double value, double field,
			int op, double field2, int op2, int andOr) {
		Double f1 = null;
		Double f2 = null;
		if (field != 0) {
			f1 = new Double(field);
		}
		if (field2 != 0 && field2 != -1) {
			f2 = new Double(field2);
		}
		return complexFieldDoublePass(value, f1, op, f2, op2, andOr);
	}

	// If field is null, nothing passes.
	// If field2 is null, only field1 will be tested.
	// andOr 1 means AND it, anything else means OR it
	// op 1 means field should be greater than
	// op 2 means field should be greater than or equal to
	// op 3 means field should be equal to
	// op 4 means field should be less than or equal to
	// op 5 means field should be less than
	// op 6 means field should not be equal to
	public static boolean complexFieldDoublePass(double value, Double field,
			int op, Double field2, int op2, int andOr) {
		boolean ret = true;
		boolean ret2 = true;
		boolean secondField = true;
		// Example: value 5, field 3 with op GREATERTHAN passes because 3 < 5; adding field2 8 with
		// op2 LESSTHAN and AND also passes because 8 > 5, so together they accept values strictly
		// between 3 and 8.
		if (field != null) {
			if ((field.doubleValue() == value)
					&& (op == EQUAL || op == LESSTHANEQUAL || op == GREATERTHANEQUAL)) {
				ret = true;
			} else if ((field > value) && (op == LESSTHAN || op == LESSTHANEQUAL || op == NOTEQUAL)) {
				ret = true;
			} else if ((field < value) && (op == GREATERTHAN || op == GREATERTHANEQUAL || op == NOTEQUAL)) {
				ret = true;
			} else {
				ret = false;
			}
		} else {
			return false; // no existing user field value
		}
		if (field2 != null) {
			if ((field2.doubleValue() == value)
					&& (op2 == EQUAL || op2 == LESSTHANEQUAL || op2 == GREATERTHANEQUAL)) {
				ret2 = true;
			} else if ((field2 > value) && (op2 == LESSTHAN || op2 == LESSTHANEQUAL || op2 == NOTEQUAL)) {
				ret2 = true;
			} else if ((field2 < value) && (op2 == GREATERTHAN || op2 == GREATERTHANEQUAL || op2 == NOTEQUAL)) {
				ret2 = true;
			} else {
				ret2 = false;
			}
		} else {
			secondField = false;
		}
		// Without a second bound the AND/OR code is ignored.
		if (!secondField) {
			return ret;
		}
		if (andOr == AND) {
			return (ret && ret2);
		}
		return (ret || ret2);
	}

	// If field is negative, nothing passes.
	// If field2 is negative, only field1 will be tested.
	// andOr 1 means AND it, anything else means OR it
	// op 1 means field is greater than the value passed in
	// op 2 means field is greater than or equal to the value passed in
	// op 3 means field is equal to the value passed in
	// op 4 means field is less than or equal to the value passed in
	// op 5 means field is less than the value passed in
	// op 6 means field is not equal to the value passed in
	public static boolean complexFieldLongPass(long value, long field, int op,
			long field2, int op2, int andOr) {
		boolean ret = true;
		boolean ret2 = true;
		boolean secondField = true;
		// A negative item value, such as -1 for none, fails every comparison.
		if (value < 0) {
			return false;
		}
		// Same three-way test as the Double version: value 10 with field 10 passes for
		// LESSTHANEQUAL and fails for NOTEQUAL.
		if (field >= 0) {
			if ((field == value) && (op == EQUAL || op == LESSTHANEQUAL || op == GREATERTHANEQUAL)) {
				ret = true;
			} else if ((field > value) && (op == LESSTHAN || op == LESSTHANEQUAL || op == NOTEQUAL)) {
				ret = true;
			} else if ((field < value) && (op == GREATERTHAN || op == GREATERTHANEQUAL || op == NOTEQUAL)) {
				ret = true;
			} else {
				ret = false;
			}
		} else {
			return false; // no existing user field value
		}
		if (field2 >= 0) {
			if ((field2 == value) && (op2 == EQUAL || op2 == LESSTHANEQUAL || op2 == GREATERTHANEQUAL)) {
				ret2 = true;
			} else if ((field2 > value) && (op2 == LESSTHAN || op2 == LESSTHANEQUAL || op2 == NOTEQUAL)) {
				ret2 = true;
			} else if ((field2 < value) && (op2 == GREATERTHAN || op2 == GREATERTHANEQUAL || op2 == NOTEQUAL)) {
				ret2 = true;
			} else {
				ret2 = false;
			}
		} else {
			secondField = false;
		}
		if (!secondField) {
			return ret;
		}
		if (andOr == AND) {
			return (ret && ret2);
		}
		return (ret || ret2);
	}

	// If field is negative, nothing passes.
	// If field2 is negative, only field1 will be tested.
	// andOr 1 means AND it, anything else means OR it
	// op 1 means field is greater than the value passed in
	// op 2 means field is greater than or equal to the value passed in
	// op 3 means field is equal to the value passed in
	// op 4 means field is less than or equal to the value passed in
	// op 5 means field is less than the value passed in
	// op 6 means field is not equal to the value passed in
	public static boolean elapsedTimePass(long origValue, long field, int op,
			long field2, int op2, int andOr, int type, int type2) {
		boolean ret = true;
		boolean ret2 = true;
		boolean secondField = true;
		// Converts seconds into the bound's unit and rounds down: 90000 seconds with type DAYS
		// gives 90000/60/60/24 = 1.04, floored to 1, so 'EQUAL 1' passes. Any type other than
		// SECONDS, MINUTES or HOURS is treated as days.
		double value = origValue;
		if (type != SECONDS) {
			value /= 60.0;
			if (type != MINUTES) {
				value /= 60.0;
				if (type != HOURS) {
					value /= 24.0;
				}
			}
		}
		value = Math.floor(value);
		if (value < 0) {
			return false;
		}
		if (field >= 0) {
			if ((field == value) && (op == EQUAL || op == LESSTHANEQUAL || op == GREATERTHANEQUAL)) {
				ret = true;
			} else if ((field > value) && (op == LESSTHAN || op == LESSTHANEQUAL || op == NOTEQUAL)) {
				ret = true;
			} else if ((field < value) && (op == GREATERTHAN || op == GREATERTHANEQUAL || op == NOTEQUAL)) {
				ret = true;
			} else {
				ret = false;
			}
		} else {
			return false; // no existing user field value
		}
		// The second bound has its own unit, so the seconds are converted again from scratch.
		value = origValue;
		if (type2 != SECONDS) {
			value /= 60.0;
			if (type2 != MINUTES) {
				value /= 60.0;
				if (type2 != HOURS) {
					value /= 24.0;
				}
			}
		}
		value = Math.floor(value);
		if (field2 >= 0) {
			if ((field2 == value) && (op2 == EQUAL || op2 == LESSTHANEQUAL || op2 == GREATERTHANEQUAL)) {
				ret2 = true;
			} else if ((field2 > value) && (op2 == LESSTHAN || op2 == LESSTHANEQUAL || op2 == NOTEQUAL)) {
				ret2 = true;
			} else if ((field2 < value) && (op2 == GREATERTHAN || op2 == GREATERTHANEQUAL || op2 == NOTEQUAL)) {
				ret2 = true;
			} else {
				ret2 = false;
			}
		} else {
			secondField = false;
		}
		if (!secondField) {
			return ret;
		}
		if (andOr == AND) {
			return (ret && ret2);
		}
		return (ret || ret2);
	}

	/**
	 * Combines the two date tests with AND or OR; without a second date only the first counts, and
	 * an unset first date counts as passing.
	 */
	public static boolean checkDate(UserProfile up, RelativeDate rDate1,
			RelativeDate rDate2, int dateOp, int date2Op, int andOr,
			Date bsDate, TimeZone tz) {
		boolean ret1 = false;
		boolean ret2 = false;
		ret1 = checkDate(up, rDate1, dateOp, bsDate, tz);
		if (rDate2 != null) {
			ret2 = checkDate(up, rDate2, date2Op, bsDate, tz);
			if (andOr == AND) {
				return (ret1 && ret2);
			}
			return (ret1 || ret2);
		}
		return ret1;
	}

	// op 3 means bsDate should be the same day as rDate
	// op 6 means bsDate should NOT be the same day as rDate
	// ops 2 and 4 also accept the same day when rDate has no time-based offset
	public static boolean checkDate(UserProfile up, RelativeDate rDate,
			int dateOp, Date bsDate, TimeZone tz) {
		if (rDate != null) {
			// A set date criterion fails items that have no date in that field.
			if (bsDate == null) {
				return false;
			}
			// EQUAL and NOTEQUAL compare calendar days, not exact instants.
			if (dateOp == EQUAL || dateOp == NOTEQUAL) {
				if (dateSameDay(up, rDate, bsDate, tz)) {
					if (dateOp == EQUAL) {
						return true;
					}
					return false;
				}
				if (dateOp == NOTEQUAL) {
					return true;
				}
				return false;
			}
			// For LESSTHANEQUAL and GREATERTHANEQUAL the same calendar day passes only when the
			// relative date has no time part; otherwise the exact-instant tests below decide.
			if (dateSameDay(up, rDate, bsDate, tz)) { // same day
				if (rDate.sameDayOffset() == 0
						&& (dateOp == LESSTHANEQUAL || dateOp == GREATERTHANEQUAL)) { // no time-based
															// offset
					return true;
				}
			}
			// GREATERTHAN means the item's date is later than the criterion date.
			if (rDate.before(up, bsDate) && (dateOp == GREATERTHAN || dateOp == GREATERTHANEQUAL)) {
				return true;
			}
			if (rDate.after(up, bsDate) && (dateOp == LESSTHAN || dateOp == LESSTHANEQUAL)) {
				return true;
			}
			return false;
		} else {
			// No criterion date means no restriction.
			return true;
		}
	}

	/**
	 * Resolves the relative date for the user before comparing days.
	 */
	public static boolean dateSameDay(UserProfile up, RelativeDate date,
			Date date2, TimeZone tz) {
		return dateSameDay(date.getDate(up), date2, tz);
	}

	public static boolean dateSameDay(Date date, Date date2, TimeZone tz) {
		// dates more than 26 hours apart cannot be on the same day
		if (Math.abs(date.getTime() - date2.getTime()) > 26L * 60 * 60 * 1000) {
			return false;
		}
		// Compares the day of the year in the given zone, or the default zone when tz is null; the
		// 26-hour guard above stops dates a year apart with the same day number from matching.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (tz != null) {
			cal.setTimeZone(tz);
		}
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		if (tz != null) {
			cal2.setTimeZone(tz);
		}
		if (cal.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs bugPass over the enumeration and adds each passing item to passed, keyed by its id as a
	 * String. Items already in passed are skipped, so one table can collect the union of several
	 * filters. First it prepares the per-pass state: profile and context from the request, parsed
	 * search words, search fields, the user's date format and an empty index cache.
	 */
	public Hashtable filterBugs(Enumeration e, Request req, Hashtable passed) {
		if (passed == null) {
			passed = new Hashtable();
		}
		boolean checkBypass = false;
		if (req != null) {
			// CHECK_BYPASS lets items the user reaches through the security bypass rules in
			// checkSecurityBypass pass without running the filter.
			checkBypass = req.mCurrent.get("CHECK_BYPASS") != null;
		}
		if (req != null) {
			mUserProfile = (UserProfile)req.mLongTerm.get("userProfile");
			mContextId = ContextManager.getContextId(req);
		} else {
			mUserProfile = null;
		}
		// Words are parsed here so that checkCaseSensitiveWords upper-cases them once and bugPass
		// does not parse them again for each item.
		if (mSearchString != null && mSearchString.length() > 0) {
			mAddWords = new ArrayList<String>();
			mSubWords = new ArrayList<String>();
			QuickSearch.parseSearchString(HttpHandler.subst(mSearchString, req, null), mAddWords, mSubWords);
		}
		setupSearchFields(req, mSearchField, mUserProfile, mContextId);
		checkCaseSensitiveWords(req);
		SimpleDateFormat sdf = ModifyBug.getShortDateFormat(mUserProfile);
		ModifyBug.setTimeZone(sdf, mUserProfile);
		// Cleared so the index is queried again for this pass's search.
		mLuceneSearchResults = null;
		while (e.hasMoreElements()) {
			BugStruct bs = (BugStruct) e.nextElement();
			if (passed.get("" + bs.mId) != null) {
				continue; // already searched
			}
			if (checkBypass && checkSecurityBypass(req, bs)) {
				passed.put("" + bs.mId, bs);
				continue;
			}
			if (bugPass(bs, req, sdf)) {
				passed.put("" + bs.mId, bs);
			}
		}
		return passed;
	}

	// Check all the security filters on a set definition and return bugs that
	// pass them
	public static Hashtable filterBugs(SetDefinition sd, Hashtable bugs,
			Request req) {
		// A set with no items returns an empty table without running any filter.
		Vector filters = sd.mSecFilterVector;
		if (bugs.isEmpty()) {
			return new Hashtable();
		}
		Hashtable passed = new Hashtable();
		Enumeration e = filters.elements();
		while (e.hasMoreElements()) {
			FilterStruct f = (FilterStruct) e.nextElement();
			// Each security filter runs with the set's hide-closed setting, restored afterwards;
			// results accumulate, so an item passing any filter is kept.
			boolean tempHideClosed = f.mHideClosed;
			f.mHideClosed = sd.mFilterStruct.mHideClosed;
			passed = f.filterBugs(bugs.elements(), req, passed);
			f.mHideClosed = tempHideClosed;
		}
		return passed;
	}

	// Check whether a bug passes a list of security filters (returns true if
	// any of them pass, return
	// true if the vector is empty)
	public static boolean bugPassesFilters(Vector filters, BugStruct bs) {
		return bugPassesFilters(filters, bs, null);
	}

	public static boolean bugPassesFilters(Vector filters, BugStruct bs,
			Request req) {
		return bugPassesFilters(filters, bs, req, false);
	}

	/**
	 * editMode asks whether the user may edit the item, not just see it.
	 */
	public static boolean bugPassesFilters(Vector filters, BugStruct bs,
			Request req, boolean editMode) {
		if (filters == null || filters.isEmpty()) {
			return true;
		} else {
			boolean canEdit = false;
			boolean readonlyGroupOverrides = ContextManager
					.getGlobalProperties(0).get("readonlyGroupOverrides") != null;
			Enumeration e = filters.elements();
			while (e.hasMoreElements()) {
				FilterStruct secFilter = (FilterStruct) e.nextElement();
				// The checking request goes into reqGettingFilter for the CURRENT_USER and
				// CURRENT_GROUP lookups, and the earlier value is put back after each filter so an
				// enclosing check is not disturbed.
				Request before = reqGettingFilter.get();
				if (req != null) {
					reqGettingFilter.set(req);
				}
				boolean pass = secFilter.bugPass(bs, req);
				reqGettingFilter.set(before);
				if (pass) {
					// In edit mode a passing read-only filter grants no edit rights: with
					// readonlyGroupOverrides it denies at once, otherwise it is ignored. Without
					// that property the first passing filter decides; with it every filter is
					// checked so a read-only match can still deny.
					if (secFilter.mReadonly && editMode) {
						if (readonlyGroupOverrides) {
							return false;
						} else {
							continue;
						}
					} else {
						if (editMode && readonlyGroupOverrides) {
							canEdit = true;
							continue;
						}
						return true;
					}
				}
			}
			if (canEdit) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static String opstring(int val) {
		return opstring(val, false);
	}

	/**
	 * Maps an operator code to its label: code n gives element n-1, so EQUAL (3) gives element 2.
	 * Codes outside the array, such as 0 from clearInternal or -1, fall back to element 2.
	 */
	public static String opstring(int val, boolean isDate) {
		String[] op = Filter.NUMBER_OPS;
		if (isDate) {
			op = Filter.DATE_OPS;
		}
		try {
			return op[val-1];
		} catch (Exception ex) {
			return op[2]; // default to the third operator
		}
	}

	/**
	 * Any other code, such as the -1 default, gives an empty string.
	 */
	public static String andOrString(int val) {
		if (val == AND) {return "AND";}
		else if (val == OR) {return "OR";}
		else {return "";}
	}

	/**
	 * Shallow copy: elements are shared, but positions can be rewritten, as toString does for
	 * CURRENT_USER, without changing the filter's own list.
	 */
	public static Vector getVectorCopy(Vector in) {
        Vector ret = new Vector();
        for (int c = 0; c < in.size(); c++) {
            ret.addElement(in.elementAt(c));
        }
        return ret;
    }

	/**
	 * Single-line definition without a leading comma, with placeholders converted.
	 */
	public String toString(UserProfile up) {
        return toString(up, false);
    }

	public String toString(UserProfile up, boolean commaNeeded) {
        return toString(up, commaNeeded, true);
    }

	/**
	 * Renders field ids as names in brackets: ids below 100 through MainMenu.mTitleTable, higher
	 * ids as user field names, and text that is not a number as it stands, so ['112', 'x'] gives
	 * '[<name of user field 12>, x]'.
	 */
	public String getFieldNamesList(Vector v) {
        BugManager bm = ContextManager.getBugManager(mContextId);
        Vector temp = getVectorCopy(v);
        StringBuffer nameStr = new StringBuffer("[");
        Enumeration e = temp.elements();
        while (e.hasMoreElements()) {
            String next = (String) e.nextElement();
            try {
                if (nameStr.length() > 1) {
                    nameStr.append(", ");
                }
                Integer id = new Integer(next);
                if (id.intValue() < 100) {
                    nameStr.append(MainMenu.mTitleTable.get(id));
                    continue;
                }
                // A user field id whose field no longer exists adds only the separator.
                UserField uf = bm.getField(id.intValue() - 100);
                if (uf != null) {
                    nameStr.append(uf.mName);
                }
            } catch (Exception ex) {
                nameStr.append(next);
            }
        }
        nameStr.append("]");
        return nameStr.toString();
    }

	public boolean toStringUserField(UserProfile up, Object key, StringBuffer ret, boolean commaNeeded) {
        return toStringUserField(up, key, ret, commaNeeded, null);
    }

	/**
	 * Appends the readable form of one mUserFields entry and returns whether the next entry needs
	 * a comma. Keys arrive as Integer ids, 'nGroup' or 'n_CustomUF' strings, or, from
	 * getHtmlTableRow, Doubles such as 12.0 or 12.3 whose fraction picks a custom column.
	 */
	public boolean toStringUserField(UserProfile up, Object key, StringBuffer ret, boolean commaNeeded, String vectorSeparator) {
        Object keyHolder = key;
        Integer inner = null;
        // '12.0' becomes Integer 12, and '12.3' becomes key '12_CustomUF' with column 3.
        if (key.toString().endsWith(".0")) {
            key = new Integer(key.toString().substring(0, key.toString().length() - 2));
        }
        if (key.toString().indexOf(".") > 0) {
            key = new Double(key.toString()).intValue() + "_CustomUF";
            inner = new Integer(keyHolder.toString().substring(keyHolder.toString().indexOf(".") + 1));
        }

        Object val;
        if (mUserFields != null)
            val = mUserFields.get(key);
        else
            val = null;

        // check is false for non-Vector values such as operators and markers, which are never
        // printed on their own.
        boolean check = true;
        try {
            Vector test = (Vector) val;
        } catch (Exception ex) {
            check = false;
        }

        // Custom fields print through their own renderer: every column with a filter name when no
        // column was picked, otherwise only the picked one.
        if (key.toString().indexOf("_CustomUF") > 0) {
            BugManager bm = BugManager.getInstance(up.mContextId);
            UserField uf = bm.getField(Double.parseDouble(key.toString().substring(0, key.toString().indexOf("_CustomUF"))));
            if (uf != null) {
                if (inner == null) {
                    Enumeration e = uf.getCustomUserField().mFilterName.keys();
                    while (e.hasMoreElements()) {
                        inner = (Integer) e.nextElement();
                        commaNeeded = uf.getCustomUserField().toStringUserField(ret, up, val, inner, commaNeeded);
                    }
                } else {
                    commaNeeded = uf.getCustomUserField().toStringUserField(ret, up, val, inner, commaNeeded);
                }
            }
        }

        // Group keys print under the field's id: '12Group' is looked up as 12.
        if (key.toString().indexOf("Group") > 0) {
            key = key.toString().substring(0, key.toString().indexOf("Group"));
        }

        if (check && val != null && !((Vector) val).isEmpty()) {
            BugManager bm = ContextManager.getBugManager(mContextId);
            UserField uf = bm.getField(new Integer(key.toString()).intValue());
            // An entry for a field that no longer exists prints nothing and leaves commaNeeded as
            // it was.
            if (uf == null) return commaNeeded;

            if (commaNeeded) {
                ret.append(", ");
            }
            commaNeeded = true;

            Vector vals = getVectorCopy((Vector) val);
            if (mUserFields.get(key + "_Op") != null) {
                //operator in use:
                int op = -1;
                int op2 = -1;
                int andOr = -1;
                String field1 = "";
                String field2 = "";

                // A missing second operator, AND/OR or second value stops reading there and leaves
                // the second half empty; no first value at all prints nothing.
                try {
                    op = ((Integer) mUserFields.get(key + "_Op")).intValue();
                    field1 = (String) vals.elementAt(0);
                    op2 = ((Integer) mUserFields.get(key + "_2Op")).intValue();
                    andOr = ((Integer) mUserFields.get(key + "_AndOr")).intValue();
                    field2 = (String) vals.elementAt(1);
                } catch (Exception ex) {
                    if (field1.length() == 0) {
                        return commaNeeded;
                    }
                }

                boolean isDate = false;

                // Date bounds are shown in the user's date format, with time included when the
                // first bound has a same-day offset.
                if (mUserFields.get(key + "_RelativeDate") != null) {
                    //Date in use
                    if (up == null) {
                        up = new UserProfile(bm.mContextId);
                    }

                    RelativeDate rel1 = null;
                    RelativeDate rel2 = null;
                    isDate = true;

                    try {
                        try {
                            rel1 = new RelativeDate(Long.parseLong(field1));
                        } catch (Exception e1) {
                            rel1 = new RelativeDate(up, field1);
                        }

                        try {
                            rel2 = new RelativeDate(Long.parseLong(field2));
                        } catch (Exception e2) {
                            rel2 = new RelativeDate(up, field2);
                        }
                    } catch (Exception ex) {
                        if (rel1 == null) {
                            return commaNeeded;
                        }
                    }

                    //getDisplay Values
                    SimpleDateFormat sdf;
                    if (rel1.sameDayOffset() != 0) {
                        sdf = ModifyBug.getShortDateTimeFormat(up);
                    } else {
                        sdf = ModifyBug.getShortDateFormat(up);
                    }

                    ret.append(uf.mName + " " + opstring(op, isDate) + " " + sdf.format(rel1.getDate(up)));
                    if (rel2 != null) {
                        ret.append(" " + andOrString(andOr) + " " + opstring(op2, isDate) + " " + sdf.format(rel2.getDate(up)));
                    }
                } else {
                    // Currency bounds are shown with thousands separators, using parentheses for
                    // negatives.
                    if (uf.mCurrency) {
                        field1 = UserField.formatCurrencyValue("#,###;(#,###)", field1);
                    }
                    ret.append(uf.mName + " " + opstring(op) + " " + field1);
                    if (field2.length() > 0) {
                        ret.append(" " + andOrString(andOr) + " " + opstring(op2) + " " + field2);
                    }
                }
            } else {
                Properties globalProps = ContextManager.getGlobalProperties(0);
                boolean parentTrackDropdownStyle = (globalProps.get("parentTrackDropdownStyle") != null);

                // Parent-track dropdown values are item ids in the other track; each is shown by
                // its display value, and ids that cannot be read are left out.
                if (uf.mType == UserField.PARENTTRACK_TYPE && parentTrackDropdownStyle) {
                    // list the referenced items of the other track by their display value
                    BugManager otherBugManager = ContextManager.getBugManager(uf.mOtherTrack);
                    Vector names = new Vector();
                    for (int i = 0; i < vals.size(); i++) {
                        try {
                            long otherId = Long.parseLong((String) vals.elementAt(i));
                            BugStruct childBs = otherBugManager.getFullBug(otherId);
                            names.addElement(uf.getParentTrackColumnValue(up.mLastRequest, childBs, up, true));
                        } catch (Exception ex) {
                        }
                    }
                    ret.append(uf.mName + " = " + names);
                    return commaNeeded;
                }

                //just basic
                if (vals.size() == 1) {
                    String sValue = vals.elementAt(0).toString();
                    if (uf.mType == UserField.CHECKBOX_TYPE) {
                        if (sValue.equals("on"))
                            sValue = "<SUB sCheckboxChecked>";
                        else
                            sValue = "<SUB sCheckboxUnchecked>";
                        sValue = HttpHandler.subst(sValue.toString(), null, null);
                    }
                    ret.append(UserField.getNameTranslation(up, uf) + " = " + sValue);
                } else if (vectorSeparator != null && vectorSeparator.length() > 0) {
                    ret.append(uf.mName + " = [");
                    for (int i = 0; i < vals.size(); i++) {
                        ret.append((String) vals.get(i));
                        ret.append(vectorSeparator);
                    }
                    ret.append("]");
                } else {
                    ret.append(uf.mName + " = " + vals);
                }
            }
        }
        return commaNeeded;
    }

	public String getElapsedTimeString(int val) {
        // days == 1, hours == 2, minutes == 3, anything else is seconds
        if (val == 1) {
            return " Day(s)";
        } else if (val == 2) {
            return " Hour(s)";
        } else if (val == 3) {
            return " Minute(s)";
        } else {
            return " Second(s)";
        }
    }

	/**
	 * Builds the one-line readable definition shown to users, which decodeFltInfo also uses to
	 * tell whether a filter is empty. Each set criterion appends 'Name op value', separated by ',
	 * '; commaNeeded says whether text already precedes, so callers can append to an existing
	 * list. convert controls replacing CURRENT_USER with the login placeholder.
	 */
	public String toString(UserProfile up, boolean commaNeeded, boolean convert) {
		StringBuffer ret = new StringBuffer();

		// The search string goes first
		if (mSearchString != null && mSearchString.length() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			String append = "";
			if (mSearchField != null && !mSearchField.isEmpty()) {
				append = " <SUB sSearchSpecific>";
			}
			// '~' marks a search that ignores case, '=' a case-sensitive one.
			String equals = "~";
			if (mSearchCaseSensitive) equals = "=";
			ret.append(MainMenu.mTitleTable.get(MainMenu.SEARCHSTRING) + " " + equals + " " + AdminLanguage.escapeSubs(mSearchString) + append);
		}

		//Advanced search params
		if (mSpNotNull !=null && mSpNotNull.size() > 0) {
			// Advanced options list field names via getFieldNamesList.
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("<SUB sNonBlankValue> = " + getFieldNamesList(mSpNotNull));
		}

		if (mSpNull !=null && mSpNull.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("<SUB sBlankValue> = " + getFieldNamesList(mSpNull));
		}

		if (mSpFieldChanged !=null && mSpFieldChanged.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("<SUB sFieldChanged> = " + getFieldNamesList(mSpFieldChanged));
		}

		if (mSpFieldUnchanged !=null && mSpFieldUnchanged.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("<SUB sFieldUnchanged> = " + getFieldNamesList(mSpFieldUnchanged));
		}

		if (mSpExactMatch !=null && mSpExactMatch.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("<SUB sExactMatch> = " + getFieldNamesList(mSpExactMatch));
		}

		if (mSpHasChildren == true) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("[<SUB sHasChildren>]");
		}

		if (mSpShowFullGrouping == true) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("[<SUB sShowFullGrouping>]");
		}

		if (mAssignedTo != null && mAssignedTo.size() > 0) {
			Vector temp = getVectorCopy(mAssignedTo);
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			// The copy is edited, not the filter: only the display shows the login placeholder.
			int i = temp.indexOf("CURRENT_USER");
			if (i != -1 && convert) {
				temp.setElementAt("<SUB login>", i);
			}
			ret.append(MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO) + " = " + temp);
		}
		if (mAssignedToGroup != null && mAssignedToGroup.size() > 0) {
			Vector temp = getVectorCopy(mAssignedToGroup);
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			int i = temp.indexOf("CURRENT_GROUP");
			// CURRENT_GROUP is shown as the user's groups without brackets: [dev, qa] becomes
			// 'dev, qa'.
			if (i != -1 && convert && up != null && up.mLastRequest != null) {
				Vector curGrp = (Vector) up.mLastRequest.mLongTerm.get("group");
				if (curGrp != null) {
					temp.setElementAt(curGrp.toString().substring(1,curGrp.toString().length()-1), i);
				}
			}
			ret.append(MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO) + " = " + temp);
		}
		if (mLastModifiedBy != null && mLastModifiedBy.size() > 0) {
			Vector temp = getVectorCopy(mLastModifiedBy);
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			int i = temp.indexOf("CURRENT_USER");
			if (i != -1 && convert) {
				temp.setElementAt("<SUB login>", i);
			}
			ret.append(MainMenu.mTitleTable.get(MainMenu.LASTMODIFIEDBY) + " = " + temp);
		}
		if (mLastModifiedByGroup != null && mLastModifiedByGroup.size() > 0) {
			Vector temp = getVectorCopy(mLastModifiedByGroup);
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			int i = temp.indexOf("CURRENT_GROUP");
			if (i != -1 && up != null && up.mLastRequest != null) {
				Vector curGrp = (Vector) up.mLastRequest.mLongTerm.get("group");
				if (curGrp != null) {
					temp.setElementAt(curGrp.toString().substring(1,curGrp.toString().length()-1), i);
				}
			}
			ret.append(MainMenu.mTitleTable.get(MainMenu.LASTMODIFIEDBY) + " = " + temp);
		}
		if (mEnteredBy != null && mEnteredBy.size() > 0) {
			Vector temp = getVectorCopy(mEnteredBy);
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			int i = temp.indexOf("CURRENT_USER");
			if (i != -1 && convert) {
				temp.setElementAt("<SUB login>", i);
			}
			ret.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDBY) + " = " + temp);
		}
		if (mEnteredByGroup != null && mEnteredByGroup.size() > 0) {
			Vector temp = getVectorCopy(mEnteredByGroup);
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			int i = temp.indexOf("CURRENT_GROUP");
			if (i != -1 && up != null && up.mLastRequest != null) {
				Vector curGrp = (Vector) up.mLastRequest.mLongTerm.get("group");
				if (curGrp != null) {
					temp.setElementAt(curGrp.toString().substring(1,curGrp.toString().length()-1), i);
				}
			}
			ret.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDBY) + " = " + temp);
		}
		if (mStatus != null && mStatus.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.STATUS) + " = " + mStatus);
		}
		if (mSubject != null && mSubject.length() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.SUBJECT) + " ~ " + mSubject);
		}
		if (mBody != null && mBody.length() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("<SUB sDescription> ~ " + mBody);
		}
		if (mEnvironment != null && mEnvironment.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ENVIRONMENT) + " = " + mEnvironment);
		}
		if (mVersion != null && mVersion.length() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.VERSION) + " ~ " + mVersion);
		}
		if (mProject != null && mProject.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.PROJECT) + " = " + mProject);
		}
		if (mPriorityFlow != null && mPriorityFlow.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			// Priority numbers are shown by their configured names; a number with no name shows as
			// null.
			Hashtable pri = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.PRIORITY);
			Vector priorityStrings = new Vector();
			for (int i=0; i<mPriorityFlow.size(); i++) {
				try {
					priorityStrings.addElement(pri.get(mPriorityFlow.elementAt(i)));
				} catch (Exception ex) {
				}
			}
			ret.append(MainMenu.mTitleTable.get(MainMenu.PRIORITY) + " = " + priorityStrings);
		}
		if (mArea != null && mArea.size() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.AREA) + " = " + mArea);
		}
		if (mPriority != -1) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.PRIORITY) + " " + opstring(mPriorityOp) + " " + mPriority);
			if (mPriority2 != -1) {
				ret.append(" " + andOrString(mPriorityAndOr) + " " + opstring(mPriority2Op) + " " + mPriority2);
			}
		}
		if (mDateEntered != null) {
			// A date with a same-day offset is shown with its time, otherwise as a date only.
			SimpleDateFormat sdf;
			if (mDateEntered.sameDayOffset() != 0) {
				sdf = ModifyBug.getShortDateTimeFormat(up);
			} else {
				sdf = ModifyBug.getShortDateFormat(up);
			}
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDDATE) + " " + opstring(mDateEnteredOp, true) + " " + sdf.format(mDateEntered.getDate(up)));
			if (mDateEntered2 != null) {
				ret.append(" " + andOrString(mDateEnteredAndOr) + " " + opstring(mDateEntered2Op, true) + " " + sdf.format(mDateEntered2.getDate(up)));
			}
		}
		if (mDateLastModified != null) {
			SimpleDateFormat sdf;
			if (mDateLastModified.sameDayOffset() != 0) {
				sdf = ModifyBug.getShortDateTimeFormat(up);
			} else {
				sdf = ModifyBug.getShortDateFormat(up);
			}
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.DATELASTMODIFIED) + " " + opstring(mDateLastModifiedOp, true) + " " + sdf.format(mDateLastModified.getDate(up)));
			if (mDateLastModified2 != null) {
				ret.append(" " + andOrString(mDateLastModifiedAndOr) + " " + opstring(mDateLastModified2Op, true) + " " + sdf.format(mDateLastModified2.getDate(up)));
			}

		}
		// Each unit is named after its number, e.g. ' Hour(s)' for HOURS.
		if (mElapsedTime > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ELAPSEDTIME) + " " + opstring(mElapsedTimeOp) + " " + mElapsedTime + getElapsedTimeString(mElapsedTimeType));
			if (mElapsedTime2 > 0) {
				ret.append(" " + andOrString(mElapsedTimeAndOr) + " " + opstring(mElapsedTime2Op) + " " + mElapsedTime2 + getElapsedTimeString(mElapsedTime2Type));
			}
		}
		if (mRank != null) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.RANK) + " " + opstring(mRankOp) + " " + mRank);
			if (mRank2 != null) {
				ret.append(" " + andOrString(mRankAndOr) + " " + opstring(mRank2Op) + " " + mRank2);
			}
		}
		if (mNotifyListSearch != null && mNotifyListSearch.length() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.NOTIFYLIST) + " ~ " + mNotifyListSearch);
		}
		if (mEmailFlag) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append("EmailFlag: true");
		}
		if (mAttachments != null && mAttachments.length() > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ATTACHMENTS) + " ~ " + mAttachments);
		}
		if (mRejectedCount > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.REJECTEDCOUNT) + " " + opstring(mRejectedCountOp) + " " + mRejectedCount);
			if (mRejectedCount2 > 0) {
				ret.append(" " + andOrString(mRejectedCountAndOr) + " " + opstring(mRejectedCount2Op) + " " + mRejectedCount2);
			}
		}
		if (mActualCompletionDate != null) {
			SimpleDateFormat sdf;
			if (mActualCompletionDate.sameDayOffset() != 0) {
				sdf = ModifyBug.getShortDateTimeFormat(up);
			} else {
				sdf = ModifyBug.getShortDateFormat(up);
			}
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ACTUALCOMPLETIONDATE) + " " + opstring(mActualCompletionDateOp, true) + " " + sdf.format(mActualCompletionDate.getDate(up)));
			if (mActualCompletionDate2 != null) {
				ret.append(" " + andOrString(mActualCompletionDateAndOr) + " " + opstring(mActualCompletionDate2Op, true) + " " + sdf.format(mActualCompletionDate2.getDate(up)));
			}
		}
		if (mRequestedDueDate != null) {
			SimpleDateFormat sdf;
			if (mRequestedDueDate.sameDayOffset() != 0) {
				sdf = ModifyBug.getShortDateTimeFormat(up);
			} else {
				sdf = ModifyBug.getShortDateFormat(up);
			}
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.REQUESTEDDUEDATE) + " " + opstring(mRequestedDueDateOp, true) + " " + sdf.format(mRequestedDueDate.getDate(up)));
			if (mRequestedDueDate2 != null) {
				ret.append(" " + andOrString(mRequestedDueDateAndOr) + " " + opstring(mRequestedDueDate2Op, true) + " " + sdf.format(mRequestedDueDate2.getDate(up)));
			}
		}
		if (mEstimatedHours > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ESTIMATEDHOURS) + " " + opstring(mEstimatedHoursOp) + " " + mEstimatedHours);
			if (mEstimatedHours2 > 0) {
				ret.append(" " + andOrString(mEstimatedHoursAndOr) + " " + opstring(mEstimatedHours2Op) + " " + mEstimatedHours2);
			}
		}
		if (mActualHours > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ACTUALHOURS) + " " + opstring(mActualHoursOp) + " " + mActualHours);
			if (mActualHours2 > 0) {
				ret.append(" " + andOrString(mActualHoursAndOr) + " " + opstring(mActualHours2Op) + " " + mActualHours2);
			}
		}
		if (mPercentComplete > 0) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.PERCENTCOMPLETE) + " " + opstring(mPercentCompleteOp) + " " + mPercentComplete);
			if (mPercentComplete2 > 0) {
				ret.append(" " + andOrString(mPercentCompleteAndOr) + " " + opstring(mPercentComplete2Op) + " " + mPercentComplete2);
			}
		}
		// The typed id text is shown when present, since it may be a unique id rather than the
		// number.
		if (mBugId != -1) {
			String idString = "" + mBugId;
			if (mBugIdString != null) {
				idString = mBugIdString;
			}
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			ret.append(MainMenu.mTitleTable.get(MainMenu.ID) + " " + opstring(mBugIdOp) + " " + idString);
			if (mBugId2 != -1) {
				String id2String = "" + mBugId2;
				if (mBugId2String != null) {
					id2String = mBugId2String;
				}
				ret.append(" " + andOrString(mBugIdAndOr) + " " + opstring(mBugId2Op) + " " + id2String);
			}
		}
		if (mParent != -1) {
			if (commaNeeded) ret.append(", ");
			commaNeeded = true;
			// Parents are shown as unique project ids for this context.
			ret.append(MainMenu.mTitleTable.get(MainMenu.PARENT) + " " + opstring(mParentOp) + " " + Project.getUniqueProjectId(mParent, mContextId));
			if (mParent2 != -1) {
				ret.append(" " + andOrString(mParentAndOr) + " " + opstring(mParent2Op) + " " + Project.getUniqueProjectId(mParent2, mContextId));
			}
		}

		// A profile is needed to format user field dates; a fresh one for the context stands in
		// when none is given.
		if (mUserFields != null) {
			UserProfile tempUp = up;
			if (up == null) tempUp = new UserProfile(mContextId);

			Enumeration e = mUserFields.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				commaNeeded = toStringUserField(tempUp, key, ret, commaNeeded);
			}
		}

		return ret.toString();
	}

	/**
	 * HTML banner without a forward page.
	 */
	public String toHtmlString(Request req) {
		return toHtmlString("", req);
	}

	public String toHtmlString(UserProfile up) {
		return toHtmlString("", up);
	}

	/**
	 * Uses the request the profile last served, or none.
	 */
	public String toHtmlString(String forwardPage, UserProfile up) {
		return toHtmlString(forwardPage, up == null ? null : up.mLastRequest);
	}

	/**
	 * Returns the filter definition as a table of <tr>/<td>
	 */
	public String toHtmlTableString(UserProfile up, String td_options)
	{
		StringBuffer	html = new StringBuffer();
		String			def = this.toString(up);
		// Parses the toString text with a small state machine: 0 skips spaces before a name, 1
		// reads up to '=', 2 skips spaces and checks for a '[' list, 3 reads a plain value up to
		// ',', 4 reads a list up to ']' turning commas into <br>, 5 skips to the comma after a
		// list. 'Status = [Open, New]' gives one row: Status | Open<br> New.
		int				state=0;
		String			field="";
		String			value="";
		String			td = "<td>";
		
		if ((td_options != null) && (td_options.length() > 0))
			td = "<td " + td_options + ">";
			
		for (int i=0; i < def.length(); i++)
		{
			char c = def.charAt(i);
			
			switch(state)
			{
				case 0:	//Looking for field name start
						if (c != ' ')
						{
							field += c;
							state = 1;
						}
						break;
						
				case 1: //Looking for field name end
						if (c == '=')
						{
							field = field.trim();
							state = 2;
						}
						else field += c;
						break;
						
				case 2:	//Looking for value or array start
						if (c == ' ')
							break;
						if (c == '[')
						{
							state = 4;
							break;
						}
						// Value characters are escaped as they are read; the name is escaped when
						// the row is written.
						value += escapeHtml(String.valueOf(c));
						state = 3;
						break;
						
				case 3: //Looking for value end
						if (c == ',')
						{
							html.append("<tr>" + td + escapeHtml(field) + "</td>" + td+value.trim() + "</td></tr>");
							field="";
							value="";
							state = 0;
						}
						else value += escapeHtml(String.valueOf(c));
						break;
						
				case 4: //Looking for array element end
						if (c == ']')
						{
							html.append("<tr>" + td + escapeHtml(field) + "</td>" + td+value.trim() + "</td></tr>");
							field="";
							value="";
							state = 5;
						}
						else if (c == ',')
							value += "<br>";
						else
							value += escapeHtml(String.valueOf(c));
						break;
						
				case 5: //Go look for next value
						if (c == ',')
							state = 0;
						break;
			}
		}
		// The last criterion has no trailing comma, so whatever is left is written as a final row.
		field = field.trim();
		value = value.trim();
		if ((field != "") || (value != ""))
			html.append("<tr>" + td + escapeHtml(field) + "</td>" + td+value + "</td></tr>");
		return(html.toString());
	}

	/**
	 * Escapes text for HTML but turns escaped '<SUB name>' placeholders back into live ones, and
	 * an entity already in the text, such as '&lt;', is not escaped a second time, so placeholders
	 * in a definition are still substituted later.
	 */
	private static String escapeHtmlKeepSubs(String s)
	{
		return escapeHtml(s).replaceAll("&lt;(SUB [A-Za-z0-9_]+)&gt;", "<$1>").replaceAll("&amp;(lt|gt)\\b", "&$1");
	}

	/**
	 * Replaces the five HTML-special characters with entities; null gives an empty string.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
			return "";
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Produces one two-cell table row for a single field of the definition: built-in ids from 1 to
	 * 99 through getBuiltinString, ids from 100 through toStringUserField, with the label split
	 * from the value at the operator text. A field without criteria still gets a row with the
	 * value 'ALL' when its name can be found.
	 */
	public String getHtmlTableRow(UserProfile up, String td_options, Double fieldNo)
	{
		StringBuffer html = new StringBuffer();
		
		String fieldName = null,
			   value = null;
		
		// Try to find proper field name and value
		if (fieldNo != null)
		{
			// Filter field is builtin
			if (0 < fieldNo.intValue() && fieldNo.intValue() < 100)
			{
				String ret = getBuiltinString(up, new Integer(fieldNo.intValue()), "<br>");
				
				if (ret.length() > 0)
				{
					 // Separators are tried in turn; the value starts three characters after the
					 // match, which skips a three-character separator such as ' = ' and leaves a
					 // leading space after a longer one.
					 int equals = ret.indexOf(" = ");
					 if (equals <= 0)
						 equals = ret.indexOf(" ~ ");
					 if (equals <= 0)
						 equals = ret.indexOf(" < ");
					 if (equals <= 0)
						 equals = ret.indexOf(" <= ");
					 if (equals <= 0)
						 equals = ret.indexOf(" = ");
					 if (equals <= 0)
						 equals = ret.indexOf(" >= ");
					 if (equals <= 0)
						 equals = ret.indexOf(" > ");
			
					if (equals > 0) 
					{
						fieldName = ret.substring(0, equals);
						value = ret.substring(equals + 3);
					}
				}
			}
			// Filter field is custom
			else if (100 <= fieldNo.intValue())
			{
				StringBuffer ret = new StringBuffer();
				// The field id is fieldNo - 100, but when fieldNo's text minus its first character
				// parses, that is used instead: 112.3 gives 12.3, keeping the custom column
				// fraction.
				Double fId = new Double(fieldNo.intValue() - 100);
				try { 
	 				fId = Double.valueOf(fieldNo.toString().substring(1)); 
	 			} catch (Exception error) {
	 				/* IGNORE */
	 			}
				
				toStringUserField(up, fId, ret, false, "<br>");
			
				// Custom field appears in the filter definition
				if (ret.length() > 0)
				{
					// Plain lists split at ' = '; operator criteria keep the operator in the value
					// below.
					int equals = ret.indexOf(" = ");
					if (equals > 0)
					{
						fieldName = ret.substring(0, equals);
						value = ret.substring(equals + 3);
					}
					else 
					{
						equals = ret.indexOf(" < ");
						if (equals < 0)
							equals = ret.indexOf(" <= ");
						if (equals < 0)
							equals = ret.indexOf(" >= ");
						if (equals < 0)
							equals = ret.indexOf(" != ");
				
						if (equals > 0) 
						{
							fieldName = ret.substring(0, equals);
							// equals + 1 starts the value at the operator itself: 'Cost >= 5'
							// gives 'Cost' and '>= 5'.
							value = ret.substring(equals+1);
						}
						else
						{
							// With no separator found, the field name is stripped from the front
							// of the text and the rest becomes the value.
							UserField uf = ContextManager.getBugManager(mContextId).getField(fId.doubleValue());
							if (uf != null)
							{
								if (ret.toString().startsWith(uf.mName))
								{
									fieldName = uf.mName;
									value = ret.toString().substring(fieldName.length());
									while (value.charAt(0) == ' ')
										value = value.substring(1);
								}
							}
						}
					}
				}
				else
				{
					// No criterion for this field: only its name is found, so the row shows 'ALL'.
					UserField uf = ContextManager.getBugManager(mContextId).getField(fId.intValue());
					if (uf != null)
					{
						if (uf.mType == UserField.CUSTOM_TYPE)
						{
							try 
							{
								// Column id is the fractional part of the field id
								String sCol = "" + fId.doubleValue();
								// For custom fields the fraction of the id picks the column: 12.3
								// gives column 3.
								int id = Integer.parseInt(sCol.substring(sCol.indexOf(".") + 1));
								fieldName = uf.customColumnHeading(up, id);
							}
							catch(Exception e)
							{
								ExceptionHandler.handleException(e);
							}
						}
						else
							fieldName = uf.mName;
					}
				}
			}
		}
		
		//Construct html table row
		if ((fieldName != null) && (fieldName.length() > 0))
		{
			html.append("<tr><td ");
			html.append(td_options);
			html.append(">");
			html.append(escapeHtml(fieldName));
			html.append("</td><td ");
			html.append(td_options);
			html.append(">");
			if ((value != null) && (value.length() > 0))
			{
				// Brackets around a list are removed and the <br> separators, escaped with the
				// rest of the value, are turned back into line breaks.
				if (value.charAt(value.length()-1) == ']')
				{
					value = value.substring(0, value.length()-1);
					if (value.charAt(0) == '[')
						value = value.substring(1);
				}
				html.append(escapeHtml(value).replace("&lt;br&gt;", "<br>"));
			}
			else
				html.append("ALL");
			
			html.append("</td></tr>");
		}

		return html.toString();
	}

	/**
	 * Returns 'Name = values' or 'Name op value' for one built-in field id. The title is always
	 * written, even with no criterion, so getHtmlTableRow can still find the name; only the
	 * assignee list uses vectorSeparator, which follows each value inside brackets.
	 */
	public String getBuiltinString(UserProfile up,Integer fieldNo,String vectorSeparator)
	{
		StringBuffer ret = new StringBuffer();		
		boolean convert=true;
		if (fieldNo.intValue()==MainMenu.ASSIGNEDTOi)// assigned to
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO)+" = ");
			if(mAssignedTo != null && mAssignedTo.size() > 0)
			{
				Vector temp = getVectorCopy(mAssignedTo);				
				int i = temp.indexOf("CURRENT_USER");
				if(i != -1 && convert)
					temp.setElementAt("<SUB login>",i);//get the CURRENT_USER login.				
				if(vectorSeparator != null && vectorSeparator.length() > 0)
				{
					ret.append("[");
					for(int j=0; j<temp.size(); j++) {
						ret.append((String)temp.get(j));
						ret.append(vectorSeparator);
					}
					ret.append("]");
				}
				else
					ret.append(temp);
			}
			// Group criteria follow the user list, repeating the title so each part reads on its
			// own.
			if(mAssignedToGroup != null && mAssignedToGroup.size() > 0)
			{
				Vector temp = getVectorCopy(mAssignedToGroup);				
				int i = temp.indexOf("CURRENT_GROUP");
				if(i != -1 && convert && up != null && up.mLastRequest != null)
				{
					Vector curGrp = (Vector)up.mLastRequest.mLongTerm.get("group");
					if(curGrp != null)
						temp.setElementAt(curGrp.toString().substring(1,curGrp.toString().length() - 1),i);//replace CURRENT_GROUP with actual values.		
				}
				ret.append(MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO)+" = "+temp);
			}
		}
		else if (fieldNo.intValue()==MainMenu.LASTMODIFIEDBYi)//last modified by
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.LASTMODIFIEDBY)+" = ");
			if(mLastModifiedBy != null && mLastModifiedBy.size() > 0)
			{				
				Vector temp = getVectorCopy(mLastModifiedBy);				
				int i = temp.indexOf("CURRENT_USER");
				if(i != -1 && convert)
					temp.setElementAt("<SUB login>",i);
				ret.append(temp);
			}
			if(mLastModifiedByGroup != null && mLastModifiedByGroup.size() > 0)
			{
				Vector temp = getVectorCopy(mLastModifiedByGroup);				
				int i = temp.indexOf("CURRENT_GROUP");
				if(i != -1 && up != null && up.mLastRequest != null)
				{
					Vector curGrp = (Vector)up.mLastRequest.mLongTerm.get("group");
					if(curGrp != null)
						temp.setElementAt(curGrp.toString().substring(1,curGrp.toString().length() - 1),i);//replace CURRENT_GROUP with actual values.		
				}
				ret.append(MainMenu.mTitleTable.get(MainMenu.LASTMODIFIEDBY)+" = "+temp);
			}
		}else if (fieldNo.intValue()==MainMenu.ENTEREDBYi)//entered by
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDBY)+" = ");
			if(mEnteredBy != null && mEnteredBy.size() > 0)
			{
				Vector temp = getVectorCopy(mEnteredBy);				
				int i = temp.indexOf("CURRENT_USER");
				if(i != -1 && convert)
					temp.setElementAt("<SUB login>",i);
				ret.append(temp);
			}
			if(mEnteredByGroup != null && mEnteredByGroup.size() > 0)
			{
				Vector temp = getVectorCopy(mEnteredByGroup);				
				int i = temp.indexOf("CURRENT_GROUP");
				if(i != -1 && up != null && up.mLastRequest != null)
				{
					Vector curGrp = (Vector)up.mLastRequest.mLongTerm.get("group");
					if(curGrp != null)
						temp.setElementAt(curGrp.toString().substring(1,curGrp.toString().length() - 1),i);//replace CURRENT_GROUP with actual values.		
				}
				ret.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDBY)+" = "+temp);
			}
		}else if (fieldNo.intValue()==MainMenu.STATUSi)// status
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.STATUS)+" = ");
			if(mStatus != null && mStatus.size() > 0)
				ret.append(mStatus);
		}else if (fieldNo.intValue()==MainMenu.SUBJECTi)// subject
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.SUBJECT)+" ~ ");
			if(mSubject != null && mSubject.length() > 0)
				ret.append(mSubject);
		}
		else if (fieldNo.intValue()==MainMenu.DESCRIPTIONi)// body
		{
			ret.append("<SUB sDescription>"+" ~ ");
			if(mBody != null && mBody.length() > 0)
				ret.append(mBody);
		}else if (fieldNo.intValue()==MainMenu.ENVIRONMENTi)// environment
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ENVIRONMENT)+" = ");
			if(mEnvironment != null && mEnvironment.size() > 0)
				ret.append(mEnvironment);	
		}else if (fieldNo.intValue()==MainMenu.VERSIONi)// version
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.VERSION)+" ~ ");
			if(mVersion != null && mVersion.length() > 0)
				ret.append(mVersion);
		}else if (fieldNo.intValue()==MainMenu.PROJECTi)// project
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.PROJECT)+" = ");
			if(mProject != null && mProject.size() > 0)
				ret.append(mProject);
		}
		else if (fieldNo.intValue()==MainMenu.PRIORITYi)// priority
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.PRIORITY)+" = ");
			if(mPriorityFlow != null && mPriorityFlow.size() > 0)
			{
				Hashtable pri = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.PRIORITY);
				Vector priorityStrings = new Vector();		
				for(int i=0; i<mPriorityFlow.size(); i++) {
					try {
						priorityStrings.addElement(pri.get(mPriorityFlow.elementAt(i)));
					} catch(Exception e) {};
				}
				ret.append(priorityStrings);
			}
			// Priority range criteria follow the priority list in the same text.
			if(mPriority != -1)
			{
				ret.append(MainMenu.mTitleTable.get(MainMenu.PRIORITY)+" "+opstring(mPriorityOp)+" "+mPriority);
				if(mPriority2 != -1)
					ret.append(" "+andOrString(mPriorityAndOr)+" "+opstring(mPriority2Op)+" "+mPriority2);	
			}
		}
		else if (fieldNo.intValue()==MainMenu.AREAi)// area
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.AREA)+" = ");
			if(mArea != null && mArea.size() > 0)
				ret.append(mArea);
		}
		else if (fieldNo.intValue()==MainMenu.ENTEREDDATEi)//date entered
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDDATE)+" ");
			if(mDateEntered != null)
			{
				SimpleDateFormat sdf;
				if (mDateEntered.sameDayOffset()!=0)
					sdf=ModifyBug.getShortDateTimeFormat(up);
				else 
					sdf=ModifyBug.getShortDateFormat(up);
				ret.append(opstring(mDateEnteredOp,true)+" "+sdf.format(mDateEntered.getDate(up)));
				if(mDateEntered2 != null)
					ret.append(" "+andOrString(mDateEnteredAndOr)+" "+opstring(mDateEntered2Op,true)+" "+sdf.format(mDateEntered2.getDate(up)));		
			}
		}
		else if (fieldNo.intValue()== MainMenu.DATELASTMODIFIEDi)//date last mod
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.DATELASTMODIFIED)+" ");
			if(mDateLastModified != null)
			{
				SimpleDateFormat sdf;
				if (mDateLastModified.sameDayOffset()!=0)
					sdf=ModifyBug.getShortDateTimeFormat(up);
				else 
					sdf=ModifyBug.getShortDateFormat(up);
				ret.append(opstring(mDateLastModifiedOp,true)+" "+sdf.format(mDateLastModified.getDate(up)));
				if(mDateLastModified2 != null)
					ret.append(" "+andOrString(mDateLastModifiedAndOr)+" "+opstring(mDateLastModified2Op,true)+" "+sdf.format(mDateLastModified2.getDate(up)));	
			}
		}else if (fieldNo.intValue()== MainMenu.ELAPSEDTIMEi)//Elapsed Time
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ELAPSEDTIME)+" ");
			if(mElapsedTime > 0)
			{
				ret.append(opstring(mElapsedTimeOp)+" "+mElapsedTime+getElapsedTimeString(mElapsedTimeType));
				if(mElapsedTime2 > 0)
					ret.append(" "+andOrString(mElapsedTimeAndOr)+" "+opstring(mElapsedTime2Op)+" "+mElapsedTime2+getElapsedTimeString(mElapsedTimeType));
			}
		}
		else if(fieldNo.intValue()== MainMenu.RANKi)//Rank
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.RANK)+" ");
			if(mRank != null)
			{
				ret.append(MainMenu.mTitleTable.get(MainMenu.RANK)+" "+opstring(mRankOp)+" "+mRank);
				if(mRank2 != null)
					ret.append(" "+andOrString(mRankAndOr)+" "+opstring(mRank2Op)+" "+mRank2);
			}
		}
		else if (fieldNo.intValue()== MainMenu.NOTIFYLISTi)// notify list
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.NOTIFYLIST)+" ~ ");
			if(mNotifyListSearch != null && mNotifyListSearch.length() > 0)
				ret.append(mNotifyListSearch);
		}else if (fieldNo.intValue()== MainMenu.ATTACHMENTSi)// attachments
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ATTACHMENTS)+" ~ ");
			if(mAttachments != null && mAttachments.length() > 0)
				ret.append(mAttachments);
		}
		else if (fieldNo.intValue()== MainMenu.REJECTEDCOUNTi)// rejected count
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.REJECTEDCOUNT)+" ");
			if(mRejectedCount > 0)
			{
				ret.append(opstring(mRejectedCountOp)+" "+mRejectedCount);
				if(mRejectedCount2 > 0)
					ret.append(" "+andOrString(mRejectedCountAndOr)+" "+opstring(mRejectedCount2Op)+" "+mRejectedCount2);
			}
		}else if (fieldNo.intValue()== MainMenu.ACTUALCOMPLETIONDATEi)//actual completion date
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ACTUALCOMPLETIONDATE)+" ");
			if(mActualCompletionDate != null)
			{
				SimpleDateFormat sdf;
				if (mActualCompletionDate.sameDayOffset()!=0)
					sdf=ModifyBug.getShortDateTimeFormat(up);
				else 
					sdf=ModifyBug.getShortDateFormat(up);
				ret.append(opstring(mActualCompletionDateOp,true)+" "+sdf.format(mActualCompletionDate.getDate(up)));
				if(mActualCompletionDate2 != null)
					ret.append(" "+andOrString(mActualCompletionDateAndOr)+" "+opstring(mActualCompletionDate2Op,true)+" "+sdf.format(mActualCompletionDate2.getDate(up)));	
			}
		}else if (fieldNo.intValue()== MainMenu.REQUESTEDDUEDATEi)//requested due date
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.REQUESTEDDUEDATE)+" ");
			if(mRequestedDueDate != null)
			{
				SimpleDateFormat sdf;
				if (mRequestedDueDate.sameDayOffset()!=0)
					sdf=ModifyBug.getShortDateTimeFormat(up);
				else 
					sdf=ModifyBug.getShortDateFormat(up);
				ret.append(opstring(mRequestedDueDateOp,true)+" "+sdf.format(mRequestedDueDate.getDate(up)));
				if(mRequestedDueDate2 != null)
					ret.append(" "+andOrString(mRequestedDueDateAndOr)+" "+opstring(mRequestedDueDate2Op,true)+" "+sdf.format(mRequestedDueDate2.getDate(up)));	
			}
		}else if (fieldNo.intValue()== MainMenu.ESTIMATEDHOURSi)//estimated hours
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ESTIMATEDHOURS)+" ");
			if(mEstimatedHours > 0)
			{
				ret.append(opstring(mEstimatedHoursOp)+" "+mEstimatedHours);
				if(mEstimatedHours2 > 0)
					ret.append(" "+andOrString(mEstimatedHoursAndOr)+" "+opstring(mEstimatedHours2Op)+" "+mEstimatedHours2);
			}
		}else if (fieldNo.intValue()== MainMenu.ACTUALHOURSi)//actual hours
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ACTUALHOURS)+" ");
			if(mActualHours > 0)
			{
				ret.append(opstring(mActualHoursOp)+" "+mActualHours);
				if(mActualHours2 > 0)
					ret.append(" "+andOrString(mActualHoursAndOr)+" "+opstring(mActualHours2Op)+" "+mActualHours2);
			}
		}
		else if (fieldNo.intValue()== MainMenu.PERCENTCOMPLETEi)//% complete
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.PERCENTCOMPLETE)+" ");
			if(mPercentComplete > 0)
			{
				ret.append(opstring(mPercentCompleteOp)+" "+mPercentComplete);
				if(mPercentComplete2 > 0)
					ret.append(" "+andOrString(mPercentCompleteAndOr)+" "+opstring(mPercentComplete2Op)+" "+mPercentComplete2);
			}
		}
		else if (fieldNo.intValue()== MainMenu.IDi)//id 
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.ID)+" ");
			if(mBugId != -1)
			{
				String idString = ""+mBugId;
				if (mBugIdString!=null)
					idString=mBugIdString;
				
				ret.append(opstring(mBugIdOp)+" "+idString);
				if(mBugId2 != -1)
				{
					String id2String = ""+mBugId2;
					if (mBugId2String!=null)
						id2String=mBugId2String;
					ret.append(" "+andOrString(mBugIdAndOr)+" "+opstring(mBugId2Op)+" "+id2String);
				}
			}
		}
		else if (fieldNo.intValue()== MainMenu.PARENTi)//parent
		{
			ret.append(MainMenu.mTitleTable.get(MainMenu.PARENT)+" ");
			if(mParent != -1)
			{
				ret.append(opstring(mParentOp)+" "+mParent);
				if(mParent2 != -1)
					ret.append(" "+andOrString(mParentAndOr)+" "+opstring(mParent2Op)+" "+mParent2);
			}
		}
		return ret.toString();
	}

	/* If the filter is CURRENT_USER convert it to the logged in user value */
	public String getFilterName(UserProfile up)
	{
		// '--' stands for an unnamed filter.
		String filterName = "--";
		if (mFilterName!=null)
		{
	 		if(mFilterName.indexOf("CURRENT_USER") < 0 && mFilterName.indexOf("CURRENT_GROUP") < 0)
			{
				filterName = mFilterName;
			}
			else
			{
				if(mFilterName.indexOf("CURRENT_USER") >= 0)
					filterName = TextUtils.replace(mFilterName,"CURRENT_USER","<SUB login>");
				// CURRENT_GROUP becomes the user's groups joined by ', '; without a profile it is
				// left as it is.
				if(mFilterName.indexOf("CURRENT_GROUP") >= 0 && up != null)
				{
					Vector groups = up.getGroups();
					filterName = TextUtils.replace(mFilterName,"CURRENT_GROUP",groups.toString().substring(1,groups.toString().length() - 1));							
				}
	 		}
		}
		return filterName;
	}

	/**
	 * Builds the HTML banner above item lists: the filter name and definition with clear and edit
	 * links, then a link or note for the closed-items toggle, and, with project masks enabled, the
	 * mask panel stored in the request. forwardPage NOLINK drops the links and FORDASHBOARD also
	 * drops the closed-items note; any value is passed on in the links.
	 */
	public String toHtmlString(String forwardPage, Request req) {
		String ret = "";
		
		boolean noLink = false;
		boolean forDash = false;
		UserProfile up = null;
		if(req != null)
			up = (UserProfile)req.mLongTerm.get("userProfile");
		String filterName = getFilterName(up);
		
		if (forwardPage!=null&&forwardPage.length() > 0) {
			if ("FORDASHBOARD".equals(forwardPage)) forDash = true;
			if (forDash||"NOLINK".equals(forwardPage)) noLink = true;
			forwardPage = "&forwardPage=" + forwardPage;
		}
		// An empty filter shows no definition and no clear or edit links.
		if (!mClear) {
			Properties props = ContextManager.getGlobalProperties(mContextId);
			String skinNo = (String)props.get("skinNo");
			String def = toString(up);
			if (def.length()==0) def = "<SUB sOpenFilter>";
			
			if (BASICFILTERDEF)
				return def;
			
			// Skins 6 and 7, and a missing skin setting, get the boxed layout; any other skin gets
			// the inline one.
			if (skinNo!=null&&(!skinNo.equals("6")&&!skinNo.equals("7")))
				ret += "<strong><u>"+escapeHtmlKeepSubs(filterName)+"</u> <SUB sFilterOn></strong> : ("+escapeHtmlKeepSubs(def)+") <br>";
			else {
				
				if (filterName.length()>0)
					filterName += " :";
				
				String classText = "class=fitFilter";
				if(ContextManager.isAccessible(req)) {
					classText = "class=accessibleFitFilter";
				}
				
				ret += "<DIV "+classText+"><B><u>"+escapeHtmlKeepSubs(filterName)+"</u> ("+escapeHtmlKeepSubs(def)+")</B> <br></DIV>";
			}
			// Links get the fit-hidden class unless the accessible view is on.
			if (!noLink) {
				String classText = "";
				if(ContextManager.isAccessible(req)) {
					classText = "";
				} else {
					classText = " class=fit-hidden ";
				}
				
				ret += "<A "+classText+" HREF=\"<SUB URLADD>&page=com.other.MainMenu&action=clearFilter"+forwardPage+"\"><SUB sClearFilter></a>&nbsp;&nbsp;";
				ret += "<A "+classText+" HREF=\"<SUB URLADD>&page=com.other.Filter&editCurrent=1"+forwardPage+"\"><SUB sEditFilter></a>&nbsp;&nbsp;";
			}
		}
		
		
		
		// Note when the filter is showing all children of the items being shown
		String childrenShowing = "";
		// Shown when the user's profile asks for all children to be listed.
		if (up!=null&&up.mShowChildren!=null&&up.mShowChildren)
			childrenShowing = " <SPAN class=fitFilter><SUB sShowingAllChildren></SPAN>";
		
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
		String hiddenComp = HttpHandler.subst("<SUB sHiddenComparison>",req,strings);
		// An empty sHiddenComparison string turns the closed-items note off completely.
		if (!hiddenComp.equals("")) {
			if (!mHideClosed) {
				if (noLink) {
					if (!forDash)
						ret += "<SUB sHiddenComparison> <SUB sBugsDisplayed>"+childrenShowing;
					
				} else {
					ret += "<A ";
					if(!ContextManager.isAccessible(req)) {
						ret += " class=fit-hidden ";
					}
					ret += " HREF=\"<SUB URLADD>&page=com.other.MainMenu&toggleClosed=1"+forwardPage+"\"><SUB sFilterClosedDisplayed></a> "+childrenShowing;
				}
			} else {
				if (noLink) {
					if (!forDash)
						ret += "<SUB sHiddenComparison> <SUB sBugsHidden>"+childrenShowing;
				} else {
					ret += "<A ";
					if(!ContextManager.isAccessible(req)) {
						ret += " class=fit-hidden ";
					}
					ret += "HREF=\"<SUB URLADD>&page=com.other.MainMenu&toggleClosed=1"+forwardPage+"\"><SUB sFilterClosedHidden></a> "+childrenShowing;
				}
			}
		}
		// The mask panel is not part of the returned HTML; showProjectMaskOptions puts it in the
		// request under FILTERMASKPROJECT.
		if(req != null) {
			Properties props = ContextManager.getGlobalProperties(req);
			if(props.get("enableProjectMask")!=null) {
				showProjectMaskOptions(req);
			}
		}
		return ret;
	}

	/**
	 * Renders the project mask selector and its configuration panel into the request attribute
	 * FILTERMASKPROJECT, but only for the main menu, login, filter and redirect pages; other pages
	 * get an empty string. Project names are HTML-escaped before being written into options.
	 */
	public static void showProjectMaskOptions(Request req) {
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		
		String ret = new String();
		if(req!=null) {
			UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
			String origPage = req.getAttribute("page");
			if(origPage.endsWith("MainMenu") || origPage.endsWith("Login")
				|| origPage.endsWith("FilterBugs") || origPage.endsWith("MenuRedirect")) {
				ret += "<div style='display:inline-block;padding-left:25px;padding:10px;vertical-align:top;'>Project Mask: ";
				if(up.mProjectMaskSelected == null) 
					ret += "None";
				else 
					ret += escapeHtml(Util.vector2String(up.mProjectMaskSelected,","));
				
				ret += "&nbsp;&nbsp;<a class=fit-hidden href=\"#\" onclick=\"return toggleProjectMask();\">&laquo;&raquo;</a>&nbsp;&nbsp;</p></div>";
				
				Vector groupNames = (Vector)req.mLongTerm.get("group");
				Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
				
				ret += "<div id=projectMaskDiv style='border:2px solid black;display:none;text-align:right;background-color:#eeeeee;overflow:hidden;width:98%;padding:10px;'>"+
	
						"<div style='float:left;margin-left:50px;'>"+
						"<form action=\"<SUB URLADD>&xpage=com.other.MainMenu\" method=post><SUB HIDDENVAR><input type=hidden name=page value='com.other.MainMenu'>"+
						"<select style='width:200px' name=FilterMask_ProjectSelected multiple size=5>"+
						"<option value=_ALL "+(up.mProjectMaskSelected!=null && up.mProjectMaskSelected.contains("_ALL") ? "selected":"")+">None</option>"+
						"<option value=_ALL_BELOW "+(up.mProjectMaskSelected!=null && up.mProjectMaskSelected.contains("_ALL_BELOW") ? "selected":"")+">All Below</option>";
				// Options list the user's mask base, marking those currently selected; _ALL and
				// _ALL_BELOW are offered first.
				for(int i = 0; up != null && up.mProjectMaskBase != null && i < up.mProjectMaskBase.size();i++) {
					String op = (String)up.mProjectMaskBase.elementAt(i);
					ret += "<option value='"+escapeHtml(op)+"'";
					if(up.mProjectMaskSelected != null && up.mProjectMaskSelected.contains(op))
						ret += " selected";
					ret += ">"+escapeHtml(op)+"</option>";
				}
				ret += "</select>&nbsp;"+"<br><input type=submit value=change></form></div>"+
					"<div style='float:left;margin-left:50px;text-align:left;'><a href='#' onclick='return toggleProjectMaskConfig()''>Configure Project List</a>"+
					"<div id=projectMaskConfigDiv style='display:none;padding:10px;border:1px solid black;overflow:hidden;'>"+
						"<div style='float:left'>Projects Available<br><select style='width:200px' id=masksAvailable multiple size=8>"+
							ci.getDropdown(req,ConfigInfo.PROJECT,null,null, Group.getProjectSetForGroups(groups), false)+"</select>&nbsp;"+
						"</div>"+
						"<div style='float:left; margin:20px;text-align:center;'>"+
							"<input type=button onclick='addToProjectMaskBase();' value=' &#8594; '><p>"+
							"<input type=button onclick='removeFromProjectMaskBase();' value=' &#8592; '><p>"+
							"<input type=button onclick='clearProjectMaskBase();' value='Clear'></p>"+
						"</div>"+
						"<div style='float:left'>Project Base "+
							"<div style='float:right;display:inline;'>"+
								"<input type=button onclick='projectBaseUp();' value=' &#8593; '>"+
								"<input type=button onclick='projectBaseDown();' value=' &#8595; '>"+
								"<input type=button onclick='projectBaseTop();' value=' &#8607; '>"+
								"<input type=button onclick='projectBaseBottom();' value=' &#8609; '>"+
								"</div><br>"+
							"<form id=FilterMaskConfigForm action=\"<SUB URL>\" method=post><SUB HIDDENVAR><input type=hidden name=page value='com.other.MainMenu'>" +
								"<select style='display:none' id=FilterMask_ProjectBase name=FilterMask_ProjectBase multiple><option val=x></option></select>"+
								"<select style='width:200px' id=FilterMask_ProjectSelected name=FilterMask_ProjectSelected multiple size=8>";
				for(int i = 0;up.mProjectMaskBase != null && i < up.mProjectMaskBase.size();i++) {
					String op = (String)up.mProjectMaskBase.elementAt(i);
					ret += "<option value='"+escapeHtml(op)+"'";
					if(up.mProjectMaskSelected!=null && up.mProjectMaskSelected.contains(op))
						ret += " selected";
					ret+=">"+escapeHtml(op)+"</option>";
				}			
				ret += "</select>&nbsp;"+
								"<br><input type=button onclick='return updateProjectMask();' value='Save New Project Base'></form></div></div></div></div>";
			}
		}
		// Always stored, so a page template finds the attribute even when it is empty.
		req.mCurrent.put("FILTERMASKPROJECT", ret);
	}

	/**
	 * Returns true when the user may see the item regardless of filters: through a PASSIT hookup,
	 * a campaign tracker match between the item and one of the user's groups, being its assignee,
	 * enterer or on its notify list when bypass is enabled globally or by a group, or because the
	 * assignee or enterer shares a group flagged for group bypass.
	 */
	public static boolean checkSecurityBypass(Request req, BugStruct bs) {
		UserProfile up = null;
		if (req != null)
			up = (UserProfile)req.mLongTerm.get("userProfile");
		// Falls back to looking the profile up by the session login; a failed lookup leaves it
		// null, which skips the personal bypass checks below.
		if (up==null) {
			try {
				up = ContextManager.getBugManager(req).getUserProfile((String)req.mLongTerm.get("login"));
			} catch(Exception ex) {}
		}
		
		if(ServerConstants.PASSIT) {
			HookupManager.getInstance().callHookup("com.other.FilterStruct.securityBypass", req, bs);
		
			if("TRUE".equals(req.mCurrent.get("PassitBypass"))) {
				return true;
			}
		}
		
		// Bypass flags are combined over all of the user's groups: one group with a flag set is
		// enough.
		Vector groupNames = (Vector)req.mLongTerm.get("group");
		Vector groups = Group.getGroupsFromGroupNames(req, groupNames);
		boolean groupBypassAssignedTo = false;
		boolean groupBypassEnteredBy = false;
		boolean groupBypassNotifyList = false;
		Vector groupBypassAssignedToGroup = new Vector();
		Vector groupBypassEnteredByGroup = new Vector();
		for (int i=0;i<groups.size();i++) {
			Group g = (Group)groups.elementAt(i);
			if (g.mSecurityBypassAssignedTo)
				groupBypassAssignedTo = true;
			if (g.mSecurityBypassEnteredBy)
				groupBypassEnteredBy = true;
			if (g.mSecurityBypassNotifyList)
				groupBypassNotifyList = true;
			if (g.mSecurityBypassAssignedToGroup)
				groupBypassAssignedToGroup.addElement(g.mGroupName);
			if (g.mSecurityBypassEnteredByGroup)
				groupBypassEnteredByGroup.addElement(g.mGroupName);
			
			// Campaign tracker: access is granted when the item's riding matches one of the user's groups
			Properties props0 = ContextManager.getGlobalProperties(0);
			if ("1".equals(props0.get("CampaignTracker"))) {
				if (bs.mContextId==0) {
					String riding = (String)bs.getUserField(27);
					if (riding!=null&&riding.length()>0) {
						try {
							long ridingId = Long.parseLong(riding.trim());
							BugManager ridingBm = ContextManager.getBugManager(1);
							BugStruct ridingBs = ridingBm.getBugFromBugTable(ridingId);
							if (ridingBs.mSubject.equals(g.mGroupName))
								return true;
						} catch(Exception ex) {
							ExceptionHandler.handleException(ex);
						}
					}
				} else if (bs.mContextId == 1) {
					if (bs.mSubject.equals(g.mGroupName))
						return true;
				}
			}
		}
		
		Properties props = ContextManager.getGlobalProperties(req);
		if (up!=null) {
			// Each personal bypass applies when enabled globally or by any of the user's groups.
			if ((props.get("enableSecurityBypass")!=null||groupBypassAssignedTo)&&bs.mCurrentAssignedTo.equals(up.mLoginId))
				return true;
			if ((props.get("enableSecurityBypassEnteredBy")!=null||groupBypassEnteredBy)&&bs.mEnteredBy.equals(up.mLoginId))
				return true;
			// The notify list is split on commas before comparing it with the login.
			if ((props.get("enableSecurityBypassNotify")!=null||groupBypassNotifyList)&&Util.listContains(bs.mNotifyList, up.mLoginId, ","))
				return true;
		}
		// Group bypass: the assignee's or enterer's profile must share a group that has the
		// matching flag.
		if (!groupBypassAssignedToGroup.isEmpty()) {
			UserProfile upEnteredBy = ContextManager.getBugManager(req).getUserProfile(bs.mCurrentAssignedTo);
			if (upEnteredBy!=null) {
				Vector upGroupnames = upEnteredBy.getGroups();
				for (int i=0;i<upGroupnames.size();i++) {
					Object groupName = upGroupnames.elementAt(i);
					if (groupBypassAssignedToGroup.contains(groupName)) return true;
				}
			}
		}
		if (!groupBypassEnteredByGroup.isEmpty()) {
			UserProfile upEnteredBy = ContextManager.getBugManager(req).getUserProfile(bs.mEnteredBy);
			if (upEnteredBy!=null) {
				Vector upGroupnames = upEnteredBy.getGroups();
				for (int i=0;i<upGroupnames.size();i++) {
					Object groupName = upGroupnames.elementAt(i);
					if (groupBypassEnteredByGroup.contains(groupName)) return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares most criteria; second bounds, group lists, user fields and several single criteria
	 * are not compared, so two filters differing only there count as equal.
	 */
	public boolean equals(Object obj) {
		if (obj==null || !(obj instanceof FilterStruct)) {
			return false;
		} else {
			FilterStruct fs2 = (FilterStruct)obj;
			if (mSystemFilter==fs2.mSystemFilter
					&&mBugId==fs2.mBugId
					&&equal(mSpNotNull, fs2.mSpNotNull)
					&&equal(mSpNull, fs2.mSpNull)
					&&equal(mSpFieldChanged, fs2.mSpFieldChanged)
					&&equal(mSpFieldUnchanged, fs2.mSpFieldUnchanged)
					&&equal(mSpExactMatch, fs2.mSpExactMatch)
					&&equal(mSpHasChildren, fs2.mSpHasChildren)
					&&equal(mSpShowFullGrouping, fs2.mSpShowFullGrouping)
					&&equal(mAssignedTo, fs2.mAssignedTo)
					&&equal(mLastModifiedBy, fs2.mLastModifiedBy)
					&&equal(mEnteredBy, fs2.mEnteredBy)
					&&equal(mStatus, fs2.mStatus)
					&&equal(mSubject, fs2.mSubject)
					&&equal(mBody, fs2.mBody)
					&&equal(mSearchString, fs2.mSearchString)
					&&equal(mSearchField, fs2.mSearchField)
					&&mSearchOr==fs2.mSearchOr
					&&mSearchCaseSensitive==fs2.mSearchCaseSensitive
					&&equal(mProject, fs2.mProject)
					&&equal(mArea, fs2.mArea)
					&&equal(mPriorityFlow, fs2.mPriorityFlow)					
					&&equal(mEnvironment, fs2.mEnvironment)
					&&equal(mVersion, fs2.mVersion)
					&&equal(mDateEntered, fs2.mDateEntered)
					&&mDateEnteredOp==fs2.mDateEnteredOp
					&&mPriority==fs2.mPriority
					&&mPriorityOp==fs2.mPriorityOp
					&&equal(mRequestedDueDate, fs2.mRequestedDueDate)
					&&equal(mActualCompletionDate, fs2.mActualCompletionDate)
					&&mActualCompletionDateOp==fs2.mActualCompletionDateOp
					&&mRequestedDueDateOp==fs2.mRequestedDueDateOp
					&&mActualHours==fs2.mActualHours
					&&mEstimatedHours==fs2.mEstimatedHours
					&&mParent==fs2.mParent
					&&mHideClosed==fs2.mHideClosed
					&&mClear==fs2.mClear) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Null-aware equality: two nulls are equal, and a non-null value uses its own equals.
	 */
	private boolean equal(Object ob1, Object ob2) {
		if (ob1==null) {
			if (ob2==null) return true;
			else return false;
		} else {
			return ob1.equals(ob2);
		}
	}

	/**
	 * Null contributes 0 to the sum.
	 */
	private int nullHashcode(Object obj) {
		if (obj==null) return 0;
		else return obj.hashCode();
	}

	/**
	 * Sums hash codes and numeric criteria; the long ids are narrowed to int by the compound
	 * assignment.
	 */
	public int hashCode() {
		int hc = 0;
		hc+=nullHashcode(mSpNotNull);
		hc+=nullHashcode(mSpNull);
		hc+=nullHashcode(mSpFieldChanged);
		hc+=nullHashcode(mSpFieldUnchanged);
		hc+=nullHashcode(mSpExactMatch);
		hc+=(new Boolean(mSpHasChildren).hashCode());
		hc+=(new Boolean(mSpShowFullGrouping).hashCode());
		
		hc+=nullHashcode(mAssignedTo);
		hc+=nullHashcode(mLastModifiedBy);
		hc+=nullHashcode(mEnteredBy);
		hc+=nullHashcode(mStatus);
		hc+=nullHashcode(mSubject);
		hc+=nullHashcode(mBody);
		hc+=nullHashcode(mSearchString);
		hc+=nullHashcode(mSearchField);
		hc+=nullHashcode(mProject);
		hc+=nullHashcode(mArea);
		hc+=nullHashcode(mEnvironment);
		hc+=nullHashcode(mVersion);
		hc+=mPriority+mPriorityOp;
		hc+=nullHashcode(mDateEntered)+mDateEnteredOp;

		hc+=nullHashcode(mDateLastModified)+mDateLastModifiedOp;
		hc+=mElapsedTime+mElapsedTimeOp;
		hc+=nullHashcode(mRank);
		hc+=nullHashcode(mRank2);
		hc+=nullHashcode(mNotifyListSearch);
		hc+=nullHashcode(mEmailFlag);
		hc+=nullHashcode(mAttachments);
		hc+=mRejectedCount+mRejectedCountOp;
				
		hc+=nullHashcode(mActualCompletionDate)+mActualCompletionDateOp;
		hc+=nullHashcode(mRequestedDueDate)+mRequestedDueDateOp;
		hc+=mBugId;
		hc+=mParent;
		hc+=(int)mPercentComplete;
		hc+=(int)mEstimatedHours;
		hc+=(int)mActualHours;
		if (mHideClosed) hc+=1953;
		if (mClear) hc+=21345;
		return hc;
	}

	/**
	 * The HTML banner with no request.
	 */
	public String toString() {
		return toHtmlString((Request)null);
	}

	// Copies a hashtable, cloning Vector values and recursively copying nested Hashtable values
	public static Hashtable deepHashClone(Hashtable in) {
		Hashtable clone = new Hashtable();
		Enumeration e = in.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			Object value = in.get(key);
			Object deepclone = null;
			// Vectors are cloned and nested Hashtables copied recursively; other values such as
			// Integer operators and String markers are shared, and both types are immutable.
			if (value instanceof Vector)
				deepclone = ((Vector)value).clone();
			else if (value instanceof Hashtable)
				deepclone = deepHashClone((Hashtable)value);
			if (deepclone==null)
				clone.put(key,value);
			else
				clone.put(key, deepclone);
		}
		return clone;
	}

	/**
	 * Copies the filter with its own copies of the list criteria and user field table, so the
	 * clone can be changed without touching the original. The list elements themselves, and fields
	 * not handled here such as dates and the derived search sets, are shared.
	 */
	public Object clone()
		throws CloneNotSupportedException
	{
		FilterStruct clone = (FilterStruct)super.clone();
		if ( this.mAddWords != null )
			clone.mAddWords = (ArrayList)this.mAddWords.clone();
		if ( this.mArea != null )
			clone.mArea = (Vector)this.mArea.clone();
		if ( this.mAssignedTo != null )
			clone.mAssignedTo = (Vector)this.mAssignedTo.clone();
		if ( this.mAssignedToGroup != null )
			clone.mAssignedToGroup = (Vector)this.mAssignedToGroup.clone();
		if ( this.mBugList != null )
			clone.mBugList = (Vector)this.mBugList.clone();
		if ( this.mEnteredBy != null )
			clone.mEnteredBy = (Vector)this.mEnteredBy.clone();
		if ( this.mEnteredByGroup != null )
			clone.mEnteredByGroup = (Vector)this.mEnteredByGroup.clone();
		if ( this.mEnvironment != null )
			clone.mEnvironment = (Vector)this.mEnvironment.clone();
		if ( this.mLastModifiedBy != null )
			clone.mLastModifiedBy = (Vector)this.mLastModifiedBy.clone();
		if ( this.mLastModifiedByGroup != null )
			clone.mLastModifiedByGroup = (Vector)this.mLastModifiedByGroup.clone();
		if ( this.mProject != null )
			clone.mProject = (Vector)this.mProject.clone();
		if ( this.mPriorityFlow != null )
			clone.mPriorityFlow = (Vector)this.mPriorityFlow.clone();
		if ( this.mSearchField != null )
			clone.mSearchField = (Vector)this.mSearchField.clone();
		if ( this.mSortFields != null )
			clone.mSortFields = (Vector)this.mSortFields.clone();
		if ( this.mSortOrder != null )
			clone.mSortOrder = (Vector)this.mSortOrder.clone();
		if ( this.mSpNotNull != null )
			clone.mSpNotNull = (Vector)this.mSpNotNull.clone();
		if ( this.mSpNull != null )
			clone.mSpNull = (Vector)this.mSpNull.clone();
		if ( this.mSpFieldChanged != null )
			clone.mSpFieldChanged = (Vector)this.mSpFieldChanged.clone();
		if ( this.mSpFieldUnchanged != null )
			clone.mSpFieldUnchanged = (Vector)this.mSpFieldUnchanged.clone();
		if ( this.mSpExactMatch != null )
			clone.mSpExactMatch = (Vector)this.mSpExactMatch.clone();
		if ( this.mStatus != null )
			clone.mStatus = (Vector)this.mStatus.clone();
		if ( this.mSubWords != null )
			clone.mSubWords = (ArrayList)this.mSubWords.clone();
		// User fields need the deep copy because custom entries hold nested tables and Vectors.
		if ( this.mUserFields != null )
			clone.mUserFields = deepHashClone(this.mUserFields);
		if ( this.mUserProfile != null )
			clone.mUserProfile = (UserProfile)this.mUserProfile.clone();
		return clone;
	}

	/**
	 * Merges the list criteria and user fields of nextFs into buildFs through WorkflowStruct and
	 * returns buildFs; scalar criteria keep buildFs's values.
	 */
	public static FilterStruct combineWfFields( FilterStruct buildFs, FilterStruct nextFs )
		throws Exception
	{
		buildFs.mSpNull = WorkflowStruct.combineVectors(buildFs.mSpNull, nextFs.mSpNull);
		buildFs.mSpNotNull = WorkflowStruct.combineVectors(buildFs.mSpNotNull, nextFs.mSpNotNull);
		buildFs.mSpFieldChanged = WorkflowStruct.combineVectors(buildFs.mSpFieldChanged, nextFs.mSpFieldChanged);
		buildFs.mSpFieldUnchanged = WorkflowStruct.combineVectors(buildFs.mSpFieldUnchanged, nextFs.mSpFieldUnchanged);
		buildFs.mSpExactMatch = WorkflowStruct.combineVectors(buildFs.mSpExactMatch, nextFs.mSpExactMatch);

		buildFs.mAssignedTo = WorkflowStruct.combineVectors(buildFs.mAssignedTo, nextFs.mAssignedTo);
		buildFs.mAssignedToGroup = WorkflowStruct.combineVectors(buildFs.mAssignedToGroup, nextFs.mAssignedToGroup);
		buildFs.mLastModifiedBy = WorkflowStruct.combineVectors(buildFs.mLastModifiedBy, nextFs.mLastModifiedBy);
		buildFs.mLastModifiedByGroup = WorkflowStruct.combineVectors(buildFs.mLastModifiedByGroup, nextFs.mLastModifiedByGroup);
		buildFs.mEnteredBy = WorkflowStruct.combineVectors(buildFs.mEnteredBy, nextFs.mEnteredBy);
		buildFs.mEnteredByGroup = WorkflowStruct.combineVectors(buildFs.mEnteredByGroup, nextFs.mEnteredByGroup);

		buildFs.mStatus = WorkflowStruct.combineVectors(buildFs.mStatus, nextFs.mStatus);
		buildFs.mProject = WorkflowStruct.combineVectors(buildFs.mProject, nextFs.mProject);
		buildFs.mPriorityFlow = WorkflowStruct.combineVectors(buildFs.mPriorityFlow, nextFs.mPriorityFlow);

		buildFs.mUserFields = WorkflowStruct.combineHashes(buildFs.mUserFields, nextFs.mUserFields);

		return buildFs;
	}

	/**
	 * True when no search fields are chosen, meaning word search covers every visible field.
	 */
	public boolean searchAllFields()
	{
		return ( mFields == null || mFields.size() == 0 );
	}

	/**
	 * Prepares the field sets used by word search. Chosen fields split into plain ids for current
	 * values and 'H'-prefixed ids for history, which also count for current values: ['5', 'H112']
	 * gives mNonhistorical [5, 112] and mHistorical ['H112'], then mHistoricalCustom {'12'} and no
	 * regular history ids.
	 */
	public void setupSearchFields( Request req, Vector fields, UserProfile up, int contextId )
	{
		// find all the fields we are looking at
		if ( fields != null && ! fields.isEmpty() )
		{
			mFields = (Vector)fields.clone();
			mHistorical = new Vector();
			mNonhistorical = new Vector();
			for ( int c = 0; c < fields.size(); c ++ )
			{
				Object o = fields.elementAt(c);
				try
				{
					// A plain id parses; 'H112' throws and is handled as a history id.
					Integer i = new Integer( "" + o );
					mNonhistorical.addElement( i );
				}
				catch ( Exception ex )
				{
					mHistorical.addElement( o );
					try
					{
						// The id without its 'H' is searched in the current values as well.
						mNonhistorical.addElement( new Integer( "" + o.toString().substring( 1 ) ) );
					}
					catch ( Exception ex2 )
					{
						ExceptionHandler.handleException(ex2);
					}
				}
			}
		}
		else
		{
			mFields = null;
			mHistorical = null;
			mNonhistorical = null;
		}

		mHistoricalRegular = new ArrayList<Integer>();
		mHistoricalCustom = new HashMap<String,String>();
		for ( int c = 0; mHistorical != null && c < mHistorical.size(); c ++ )
		{
			Integer i = new Integer( ((String)mHistorical.get( c )).substring( 1 ) );
			// Ids above 100 are user fields and are stored without the offset, matching the keys
			// of a history entry's mUserFields.
			if ( i.intValue() > 100 )
				mHistoricalCustom.put( "" + ( i.intValue() - 100 ), "1" );
			else
				mHistoricalRegular.add( i );
		}

		// we also need to do this for containsWords
		Hashtable fieldControl = ConfigInfo.getInstance( contextId ).getHashtable( ConfigInfo.FIELDCONTROL );
		// Groups let field control hide fields per group; with no profile, groups stays null.
		Vector groups = null;
		if ( up != null )
			groups = BugManager.getInstance( contextId ).getGroups( up.getGroups() );

		mContainsWordHistory = new Vector();
		mContainsWordRegular = new Vector();
		// Default field set: every built-in field up to MainMenu.NUM_FIELDS that field control
		// does not hide, with the description searched only in history and first and last
		// description left out, plus every active user field in both forms.
		for ( int i = 1; i <= MainMenu.NUM_FIELDS; i ++ )
		{
			if ( i == MainMenu.DESCRIPTION.intValue() )
				mContainsWordHistory.addElement( "H" + MainMenu.DESCRIPTION );
			else if ( ! ( i == MainMenu.FIRSTDESCRIPTION.intValue() ||
					i == MainMenu.LASTDESCRIPTION.intValue() ) )
			{
				String val = NewBug.controlVal( req, i, groups, fieldControl, null, false );
				if ( ! AdminFieldControl.HIDDEN.equals( val ) )
				{
					Integer field = new Integer( i );
					mContainsWordRegular.addElement( field );
					if ( MainMenu.mHistoryFieldList.get( field ) != null )
						mContainsWordHistory.addElement( "H" + field );
				}
			}
		}
		// add the user fields
		Vector userFields = UserField.getActiveUserFields( contextId );
		for ( int c = 0; c < userFields.size(); c ++ )
		{
			UserField uf = (UserField)userFields.elementAt( c );
			Integer id = new Integer( uf.mId + 100 );
			mContainsWordRegular.addElement( id );
			mContainsWordHistory.addElement( "H" + id );
		}
		mContainsWordHistoryRegular = new ArrayList<Integer>();
		mContainsWordHistoryCustom = new HashMap<String,String>();
		// Splits the default history ids the same way as the chosen ones above.
		for ( int c = 0; c < mContainsWordHistory.size(); c ++ )
		{
			Integer i = new Integer( ((String)mContainsWordHistory.get( c )).substring( 1 ) );
			if ( i.intValue() > 100 )
				mContainsWordHistoryCustom.put( "" + ( i.intValue() - 100 ), "1" );
			else
				mContainsWordHistoryRegular.add( i );
		}
	}

	/**
	 * Searches every field through containsWords when no fields are chosen; otherwise the chosen
	 * current values first and then their histories, stopping at the first hit.
	 */
	public boolean startContainsWords( Request req, BugStruct bs, ArrayList<String> words, boolean sub,
		UserProfile up, SimpleDateFormat sdf, FilterStruct fs, int contextId, BugManager bm )
	{
		if ( mFields == null || mFields.isEmpty() )
		{
			try
			{
				bs = QuickSearch.getFullBugStruct( bs );
			}
			catch ( Exception ex )
			{
				ExceptionHandler.handleException(ex);
			}
			return containsWords( req, bs, words, sub, up, sdf, fs, contextId, bm );
		}

		// search most fields
		for ( int c = 0; c < mNonhistorical.size(); c ++ )
		{
			Integer i = (Integer)mNonhistorical.elementAt( c );
			// A chosen id of 0 on its own means search everything; alongside other fields it is
			// skipped.
			if ( i.intValue() == 0 )
			{
				if ( mFields.size() == 1 )
					return containsWords( req, bs, words, sub, up, sdf, fs, contextId, bm );
			}
			else if ( fieldContainsWords( req, bs, words, sub, up, i, sdf, fs, bm ) )
				return true;
		}

		// search the history
		if ( historyContainsWords( req, bs, words, sub, up, mHistoricalRegular, mHistoricalCustom, sdf, fs, contextId ) )
			return true;

		return false;
	}

	// check each bug entry for the contains word
	public static boolean historyContainsWords( Request req, BugStruct bs, ArrayList<String> words, boolean sub,
		UserProfile up, ArrayList<Integer> regular, HashMap<String,String> custom,
		SimpleDateFormat sdf, FilterStruct fs, int contextId )
	{
		// Regular ids are built-in field ids and custom keys are user field ids without the
		// offset.
		BugManager bm = BugManager.getInstance( contextId );

		try
		{
			BugStruct temp = QuickSearch.getFullBugStruct( bs );
			for ( int c = 0; c < temp.mBugHistory.size(); c ++ )
			{
				BugEntry be = (BugEntry) temp.mBugHistory.elementAt( c );

				// Built-in fields are read from each history entry by the name in
				// MainMenu.mFieldNameTable, with priorities shown by name, parents as unique ids
				// and dates formatted with sdf, so words match what users see.
				for ( int d = 0; d < regular.size(); d ++ )
				{
					Integer i = regular.get( d );
					Class cls = be.getClass();
					Field fld = cls.getField( (String)MainMenu.mFieldNameTable.get( i ) );

					if ( MainMenu.PRIORITY.equals( i ) )
					{
						ConfigInfo ci = ConfigInfo.getInstance( contextId );
						Hashtable pri = ci.getHashtable( ConfigInfo.PRIORITY );
						if ( QuickSearch.checkString( (String)pri.get( "" + fld.get( be ) ), words, sub, fs ) )
							return true;
					}
					else if ( MainMenu.PARENT.equals( i ) )
					{
						// A parent that does not parse as a number is skipped.
						long id = -1;
						try
						{
							id = Long.parseLong( "" + fld.get( be ) );
							if ( QuickSearch.checkString( Project.getUniqueProjectId( id, contextId ),
									words, sub, fs ) )
								return true;
						}
						catch ( Exception ex ) {}
					}
					else if ( MainMenu.ESTIMATEDHOURS.equals( i ) ||
									MainMenu.ACTUALHOURS.equals( i ) ||
									MainMenu.PERCENTCOMPLETE.equals( i ) )
					{
						if ( QuickSearch.checkString( "" + fld.get( be ), words, sub, fs ) )
							return true;
					}
					else if ( MainMenu.ENTEREDDATE.equals( i ) ||
									MainMenu.ACTUALCOMPLETIONDATE.equals( i ) ||
									MainMenu.REQUESTEDDUEDATE.equals( i ) )
					{
						if ( fld.get( be ) != null &&
								QuickSearch.checkString( sdf.format( (Date)fld.get( be ) ), words, sub, fs ) )
							return true;
					}
					else
					{
						Object val = fld.get( be );
						// workaround for nulls
						if ( val != null && QuickSearch.checkString( "" + val, words, sub, fs ) )
							return true;
					}
				}

				// User field values in history match only for fields chosen in custom; date fields
				// are formatted like the built-in dates.
				if ( be.mUserFields != null )
				{
					Enumeration ue = be.mUserFields.keys();
					while ( ue.hasMoreElements() )
					{
						Object key = ue.nextElement();
						if ( custom.get( "" + key ) != null )
						{
							Object value = be.mUserFields.get( key );
							if ( value != null && value.toString().length() > 0 )
							{
								UserField uf = bm.getField( new Integer( "" + key ).intValue() );
								// type 5 holds a date as milliseconds
								if ( uf != null && uf.mType == UserField.DATE_TYPE )
								{
									try
									{
										Date d = new Date( new Long( value.toString() ).longValue() );
										if ( d != null && QuickSearch.checkString( sdf.format( d ),
																				words, sub, fs ) )
											return true;
									}
									catch ( Exception ex ) {}
								}
								else if ( QuickSearch.checkString( value.toString(), words, sub, fs ) )
									return true;
							}
						}
					}
				}
			}
			// No entry matched; a failure anywhere, such as an unknown field name, is reported and
			// also counts as no match.
			return false;
		}
		catch ( Exception e ) { ExceptionHandler.handleException(e); }
		return false;
	}

	/**
	 * Searches the current values of the default field set and then its full history; the first
	 * hit returns true.
	 */
	public boolean containsWords( Request req, BugStruct bs, ArrayList<String> words, boolean sub,
		UserProfile up, SimpleDateFormat sdf, FilterStruct fs, int contextId, BugManager bm )
	{
		// search each field for the words
		for ( int c = 0; c < mContainsWordRegular.size(); c ++ )
		{
			Integer field = (Integer)mContainsWordRegular.elementAt( c );
			if ( fieldContainsWords( req, bs, words, sub, up, field, sdf, fs, bm ) )
				return true;
		}

		// now check the entire history of each field
		try
		{
			bs = QuickSearch.getFullBugStruct( bs );
		}
		catch ( Exception ex )
		{
			ExceptionHandler.handleException(ex);
		}

		// History is searched after the full item has been loaded; a load failure is reported and
		// the unloaded item is searched instead.
		if ( historyContainsWords( req, bs, words, sub, up, mContainsWordHistoryRegular,
				mContainsWordHistoryCustom, sdf, fs, contextId ) )
			return true;

		return false;
	}

	// to see if any of the search words is a number, for NUMERICAL fields
	public static boolean containsNumbers( ArrayList<String> words )
	{
		// Null or empty word lists contain no numbers.
		if ( words != null && words.size() > 0 )
		{
			for ( int c = 0; c < words.size(); c ++ )
			{
				String test = words.get(c);
				boolean isNumber = true;
				for ( int d = 0; d < test.length() && isNumber; d ++ )
				{
					char check = test.charAt(d);
					// Character codes 48 to 57 are the ASCII digits, and 46, 43 and 45 allow '.',
					// '+' and '-', so '-3.5' counts as a number; an empty word also counts, since
					// the loop never runs.
					if ( ( check < 48 || check > 57 ) && ( check != 46 ) &&
							( check != 43 ) && ( check != 45 ) )
					{
						isNumber = false;
					}
				}
				if ( isNumber )
					return true;
			}
		}
		return false;
	}

	/**
	 * Turns one field of the current item into the text users see and hands it to
	 * QuickSearch.checkString: priorities by name, rank only when a word looks numeric, ids as
	 * unique project ids, dates through sdf, descriptions from the full item, and user fields from
	 * 100 up according to their type.
	 */
	public static boolean fieldContainsWords( Request req, BugStruct bs, ArrayList<String> words, boolean sub,
		UserProfile up, Integer field, SimpleDateFormat sdf, FilterStruct fs, BugManager bm )
	{
		if ( field.equals( MainMenu.PRIORITY ) )
		{
			ConfigInfo ci = ConfigInfo.getInstance( bs.mContextId );
			Hashtable pri = ci.getHashtable( ConfigInfo.PRIORITY );
			return QuickSearch.checkString( (String)pri.get( "" + bs.mPriority ), words, sub, fs );
		}
		else if ( field.equals( MainMenu.ELAPSEDTIME ) )
		{
			return QuickSearch.checkString( "" + BugManager.getElapsedTime( bs ), words, sub, fs );
		}
		else if ( field.equals( MainMenu.RANK ) )
		{
			// Rank is searched only when some word looks like a number, so plain words never match
			// its digits.
			if ( containsNumbers( words ) )
				return QuickSearch.checkString( "" + bs.getRank(), words, sub, fs );
			return false;
		}
		else if ( field.equals( MainMenu.ID ) )
			return QuickSearch.checkString( Project.getUniqueProjectId( bs ), words, sub, fs );
		else if ( field.equals( MainMenu.DATELASTMODIFIED ) ||
				field.equals( MainMenu.ENTEREDDATE ) ||
				field.equals( MainMenu.REQUESTEDDUEDATE ) ||
				field.equals( MainMenu.ACTUALCOMPLETIONDATE ) )
		{
			try
			{
				// Date fields are read through MainMenu.mFieldTable; a missing date never matches.
				Field f = (Field) MainMenu.mFieldTable.get( field );
				Date d = (Date)f.get( bs );
				return d != null && QuickSearch.checkString( sdf.format( d ), words, sub, fs );
			}
			catch ( Exception e )
			{
				ExceptionHandler.handleException(e);
				return false;
			}
		}
		else if ( field.equals( MainMenu.FIRSTDESCRIPTION ) )
		{
			try
			{
				BugStruct temp = QuickSearch.getFullBugStruct( bs );
				String firstDesc = temp.firstDescription( up );
				return QuickSearch.checkString( firstDesc, words, sub, fs );
			}
			catch ( Exception e )
			{
				ExceptionHandler.handleException(e);
				return false;
			}
		}
		else if ( field.equals( MainMenu.LASTDESCRIPTION ) || field.equals( MainMenu.DESCRIPTION ) )
		{
			try
			{
				BugStruct temp = QuickSearch.getFullBugStruct( bs );
				String lastDesc = temp.lastDescription( up );
				return QuickSearch.checkString( lastDesc, words, sub, fs );
			}
			catch ( Exception e )
			{
				ExceptionHandler.handleException(e);
				return false;
			}
		}
		else if ( field.equals( MainMenu.ATTACHMENTS ) )
			return QuickSearch.checkString( ModifyBug.getAttachText( "" + bs.mId, bs.mContextId ),
																			words, sub, fs );
		else if ( field.intValue() > 100 )
		{
			// User field ids carry an offset of 100, so 112 is field 12.
			int i = field.intValue() - 100;
			String value = "";
			UserField uf = bm.getField( i );
			if ( uf == null ) return false;
			Object obj = bs.getUserField( req, uf );
			// type 5 is a date, types 9 and 10 are tracked from child entries
			if ( uf.mType == UserField.DATE_TYPE )
			{
				try
				{
					// A date field whose value is not a millisecond number does not match.
					Date date = new Date( new Long( obj.toString() ).longValue() );
					value = sdf.format( date );
				}
				catch ( Exception e )
				{
					return false;
				}
			}
			else if ( uf.mType == UserField.PARENTTRACK_TYPE || uf.mType == UserField.CHILDTRACK_TYPE )
				value = uf.getChildTrackColumnValue( req, bs, up, true );
			else
				value = "" + obj;
			return QuickSearch.checkString( value, words, sub, fs );
		}
		else
		{
			// Any other built-in field is matched on its text; ids without an entry in the field
			// table never match.
			try
			{
				Field f = (Field) MainMenu.mFieldTable.get( field );
				if ( f == null ) return false;
				return QuickSearch.checkString( "" + f.get( bs ), words, sub, fs );
			}
			catch ( Exception e )
			{
				ExceptionHandler.handleException(e);
				return false;
			}
		}
	}

	/**
	 * Manual check of equals: two fresh filters print true, then filters with different status
	 * lists print false.
	 */
	public static void main( String[] argv )
	{
		FilterStruct fs1 = new FilterStruct( 0 );
		FilterStruct fs2 = new FilterStruct( 0 );
		System.err.println( "1: " + fs1.equals( fs2 ) );

		fs1.mStatus = new Vector();
		fs1.mStatus.addElement( "Closed" );
		fs2.mStatus = new Vector();
		fs2.mStatus.addElement( "Closed" );
		fs2.mStatus.addElement( "Open" );
		System.err.println( "1: " + fs1.equals( fs2 ) );

	}
}
