package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class FilterStruct implements Cloneable {

	public static Request reqGettingFilter = null;
	
	public static String SYSTEM = "###SYSTEM###";
	public static int ALLUSERS = 0;
	public static int SELECTEDUSERS = 1;
	public static int HIDDEN = 2;
	
	public Vector mSpNull, mSpNotNull, mSpFieldChanged, mSpFieldUnchanged, mSpExactMatch;
	public boolean mSpHasChildren;
	public boolean mSpShowFullGrouping;
	
	public int mContextId = -1;
	
	public boolean mSystemFilter = false;
	public int mSystemFilterType = ALLUSERS;
	public Vector mSystemFilterVisibleToUsers;
	public Vector mSystemFilterVisibleToGroups;
	public boolean mReadonly = false;	
	
	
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
	public FilterStruct(int contextId, boolean hideClosed) {
		this (contextId);
		// Overrides the field default of mHideClosed = true, which has already run by this point.
		mHideClosed = hideClosed;
	}

	public Vector mAssignedTo = null;//vector of Strings
	public Vector mAssignedToGroup = null;//vector of Strings
	public Vector mLastModifiedBy = null;//vector of Strings
	public Vector mLastModifiedByGroup = null;//vector of Strings
	
	public Vector mEnteredBy = null;//vector of Strings
	public Vector mEnteredByGroup = null;
	
	public Vector mStatus = null;//vector of Strings

	public String mSubject = null;

	public Vector mEnvironment = null;//vector of Strings
	public String mVersion = null;
	
	public Vector mArea = null;//vector of Strings
	
	public Vector mProject = null;
	
	public Vector mPriorityFlow = null;
	
	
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
	
	public int mElapsedTime = 0;
	public int mElapsedTime2 = 0;
	public int mElapsedTimeOp = -1;
	public int mElapsedTime2Op = -1;
	public int mElapsedTimeAndOr = -1;
	public int mElapsedTimeType = -1;
	public int mElapsedTime2Type = -1;
	

	
	public Double mRank = null;
	public Double mRank2 = null;
	public int mRankOp = -1;
	public int mRank2Op = -1;
	public int mRankAndOr = -1;
	public String mNotifyListSearch = null;
	public String mAttachments = null;
	
	public int mRejectedCount = 0;
	public int mRejectedCount2 = 0;
	public int mRejectedCountOp = -1;
	public int mRejectedCount2Op = -1;
	public int mRejectedCountAndOr = -1;
	
	

	
	public String mBugIdString = null;
	public String mBugId2String = null;
	public long mBugId = -1;
	public long mBugId2 = -1;
	public int mBugIdOp = -1;
	public int mBugId2Op = -1;
	public int mBugIdAndOr = -1;
	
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
	
	public String mBody = null;
	public String mSearchString = null;
	public Vector mSearchField = null;
	public boolean mSearchCaseSensitive = false;
	public boolean mSearchOr = false;
	public ArrayList<String> mAddWords = null;
	public ArrayList<String> mSubWords = null;
	
	public Vector mFields = null;//vector of Strings
	public Vector mNonhistorical = null;
	public Vector mHistorical = null;
	public ArrayList<Integer> mHistoricalRegular = null;
	public HashMap<String, String> mHistoricalCustom = null;
	public Vector mContainsWordHistory = null;
	public ArrayList<Integer> mContainsWordHistoryRegular = null;
	public HashMap<String, String> mContainsWordHistoryCustom = null;
	public Vector mContainsWordRegular = null;
	public UserProfile mUserProfile = null;
	public boolean mUseSorting = false;
	public Vector mSortFields = null;
	public Vector mSortOrder = null;
	
	public String mCustomClass = null;
	public int mCustomFilterType = -1;
	public CustomFilterStruct mCustomFS = null;
	
	public Vector mBugList = null;
	
	public BugHelper mBugHelper = null;
	
	public boolean mLuceneSearch = false;
	public HashMap<Long,Boolean> mLuceneSearchResults = null;
	
	public Hashtable mUserFields = null;
	
	
	public long mFilterId = -1;
	public String mFilterName = null;
	public String mFilterOwner = null;
	
	public boolean mEmailFlag = false;
	public String mNotifyList = null;
	
	public boolean mClear = true;
	
	public static final int LESSTHAN = 1;
	public static final int LESSTHANEQUAL = 2;
	public static final int EQUAL = 3;
	public static final int GREATERTHANEQUAL = 4;
	public static final int GREATERTHAN = 5;
	public static final int NOTEQUAL = 6;
	
	public static final int AND = 1;
	public static final int OR = 2;
	
	public static final int DAYS = 1;
	public static final int HOURS = 2;
	public static final int MINUTES = 3;
	public static final int SECONDS = 4;
	
	public static boolean BASICFILTERDEF = false;
	public static final String NOFILTERLINK = "NOLINK";
	public static final String FORDASHBOARD = "FORDASHBOARD";
	public static final String CHECK_BYPASS = "CHECK_BYPASS";
	

	
	
	/**
	 * Fills this struct from "Name:value" lines until a break marker or the end of the stream.
	 */
	public void decodeFltInfo(BufferedReader br) throws IOException{
		String line;
		
		String val;
		String fieldname = null;

		UserProfile t_up = new UserProfile(mContextId);

		try {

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

				if(line.trim().length() == 0){
					continue;
				}
				// Stops at the section marker and leaves the reader positioned after it. Blank
				// lines are skipped.
				if (line.startsWith("<-- BREAK")) {
					return;
				}
				
				fieldname = null;
				val = null;
				try {
					// The key is the text before the first colon with "m" prepended, so a line
					// "Status:Open" sets the public field mStatus. Renaming a public field changes
					// which stored key it reads. A line with no colon throws here and goes to the
					// fallback below.
					fieldname = "m" + line.substring(0, line.indexOf((char) 58));
					// The value is everything after the first colon, so values may themselves
					// contain colons.
					val = line.substring(line.indexOf((char) 58) + 1);

					Field f = cls.getField(fieldname);
					if (f.getType().equals(stringClass)) {
						f.set(this, val);
					} else if (f.getType().equals(intClass)) {
						f.set(this, new Integer(val));
					} else if (f.getType().equals(doubleClass)
							|| f.getType().equals(DoubleClass)) {
						f.set(this, new Double(val));
					} else if (f.getType().equals(relativeDateClass)) {
						try {
							// A plain number is taken as a long. Any other text is parsed against
							// a profile for this context.
							f.set(this, new RelativeDate(Long.parseLong(val)));
						} catch (Exception e) {
							f.set(this, new RelativeDate(t_up, val));
						}
					} else if (f.getType().equals(longClass)) {
						f.set(this, new Long(val));
					} else if (f.getType().equals(booleanClass)) {
						// Only "true", in any case, gives true. Every other value gives false.
						f.set(this, new Boolean(val));
					} else if (f.getType().equals(vectorClass)) {
						// A Vector field is never cleared here, so repeated keys accumulate.
						// Decoding into an already filled struct appends to its lists.
						Vector v = (Vector) f.get(this);//mEnvironment, mStatus, ...
						if (v == null) {
							v = new Vector();
						}
						v.addElement(val);
						f.set(this, v);
					}

				} catch (Exception e) {
					
					// Reaching here means the key named no public field or its value failed to
					// parse. HideSystemFilter lines skip the mClear check because of the continue.
					if(line.indexOf("HideSystemFilter") > -1){
						this.mSystemFilterType = FilterStruct.HIDDEN;
						continue;
					}else if(line.indexOf("UserField") > -1){
						if(this.mUserFields == null){
							this.mUserFields = new Hashtable();
						}
						
						// CustomUserField and ComplexUserField also contain "UserField", so they
						// must be tested before the generic branch.
						if(line.indexOf("CustomUserField") > -1){
							// "CustomUserField" is 15 characters, so "CustomUserField12:..." gives
							// key 12. Text after the colon is ignored.
							Integer userKey = Integer.valueOf(line.substring(15,line.indexOf(":")));
							Hashtable cusHash = (Hashtable)this.mUserFields.get(userKey+"_CustomUF");
							// An existing hash for the same key is reused, so repeated blocks
							// merge their entries.
							if(cusHash == null){
								cusHash = new Hashtable();
								cusHash.put("UFID",userKey);//only set this the first time
							}
							// The block runs until the end marker or end of stream. Lines with no
							// colon after the first character are skipped.
							while((line=br.readLine()) != null && !line.startsWith("<!-- BREAK -- end custom -->")){
								int colon = line.indexOf(":");
								if(colon > 0){
								String key = line.substring(0,colon);
								String value = line.substring(colon+1);
								// A line "INTERNALV:k:v" appends v to the Vector stored under
								// "INTERNALV:k".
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
							this.mUserFields.put(userKey + "_CustomUF",cusHash);
						}
						else if(line.indexOf("Complex") > -1){
							// "ComplexUserField" is 16 characters, so "ComplexUserField7:" gives
							// key 7.
							Integer userKey = Integer.valueOf(line.substring(16,line.indexOf(":")));
							// The Complex layout is fixed: one line skipped, then the date marker,
							// Op, 2_Op, AndOr and one or two operands.
							line = br.readLine();
							line = br.readLine();//reldate
							if(line.equals("DATETYPE")){
								this.mUserFields.put(userKey + "_RelativeDate", "1");
							}
							line = br.readLine();//Op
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
							
							// "]" in the second operand slot means one operand only. In that case
							// the second Op and AndOr are read but never stored.
							if(!field2.equals("]")){
								line = br.readLine();
								this.mUserFields.put(userKey + "_2Op", op2);
								this.mUserFields.put(userKey + "_AndOr", andOr);
								temp.addElement(field2);
							}
							this.mUserFields.put(userKey, temp);
						}else{
							// "UserField" is 9 characters. Keys containing "Group" after the first
							// character stay Strings, and all other keys must parse as Integers.
							String key = line.substring(9,line.indexOf(":"));
							Object userKey;
							if(key.indexOf("Group") > 0){
								userKey = key;
							}else{
								userKey = Integer.valueOf(key);
							}
							String userVal = line.substring(line.indexOf((char)58)+1);
							Vector temp = null;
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
						ExceptionHandler.handleException(e);
					}
						
				}
				
				// This runs after every line that is handled without a continue. Once the summary
				// text is non-empty, mClear stays false for the rest of the read.
				if (this.toString(t_up).trim().length() > 0) {
					mClear = false;
				}
				
				
			}

		} catch (ClassNotFoundException e) {
			ExceptionHandler.handleException(e);
		}

	}
	
	
	

}
