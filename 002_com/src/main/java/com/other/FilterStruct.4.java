package com.other;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class FilterStruct
	implements Cloneable {
	
	// Special filter flags
	public Vector mSpNull = null;
	public Vector mSpNotNull = null;
	public Vector mSpFieldChanged = null;
	public Vector mSpFieldUnchanged = null;
	public Vector mSpExactMatch = null;
	public boolean mSpHasChildren = false;
	public boolean mSpShowFullGrouping = false;
	
	// System filter
	public boolean mSystemFilter = false;
	public static int ALLUSERS = 0;	
	public static int SELECTEDUSERS = 1;
	public static int HIDDEN = 2;
	public int mSystemFilterType = ALLUSERS;
	public Vector mSystemFilterVisibleToUsers = null;
	public Vector mSystemFilterVisibleToGroups = null;
	
	public Vector mAssignedTo = null;
	public Vector mAssignedToGroup = null;
	public Vector mLastModifiedBy = null;
	public Vector mLastModifiedByGroup = null;
	public Vector mEnteredBy = null;
	public Vector mEnteredByGroup = null;
	public Vector mStatus = null;
	public String mSubject = null;
	public Vector mEnvironment = null;
	public String mVersion = null;
	public Vector mArea = null;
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
	
	// Custom filter
	public String mCustomClass = null;
	public int mCustomFilterType = -1;
	public CustomFilterStruct mCustomFS = null;
	
	public Hashtable mUserFields = null; // values keyed by user field id
	
	public long mFilterId = -1;
	public String mFilterName = null;
	public boolean mClear = true;
	
	public static void validateFields(Request req)
		throws Exception {

		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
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
			
			if (uf != null &&
				(uf.mType == 4 ||
				 uf.mType == 5 ||
				 uf.mType == 12)) {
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
		if (uf.mType != 4 &&
		    uf.mType != 12) 
			SubmitBug.getRelativeDate(req, attribute, name, up);
		else {
			if (uf.mDecimalPlaces == 0 || uf.mType == 12)
				SubmitBug.getLong(req, attribute, name);
			else
				SubmitBug.getDouble(req, attribute, name);
		}
	}
	
	public void setUserField(UserField uf, Vector value) {
		if (mUserFields == null)
			mUserFields = new Hashtable();
		mUserFields.put(new Integer(uf.mId), value);
	}
	public void removeUserField(UserField uf) {
		if (mUserFields != null)
			mUserFields.remove(new Integer(uf.mId));
	}
	
	private void clearInternal() {
		mSystemFilter = false;
		mSpNotNull = null;
		mSpNull = null;
		mSpFieldChanged = null;
		mSpFieldUnchanged = null;
		mSpExactMatch = null;
		mSpHasChildren = false;
		mSpShowFullGrouping = true;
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
	
	public void clear() {
		clearInternal();
		mClear = true;
	}
	
	public boolean toggleClosed() {
		mHideClosed = !mHideClosed;
		return mHideClosed;
	}
	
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
			if (mainFilterDropdown || req.mLongTerm.get("ADMIN") == null)
			{
				if (mSystemFilterVisibleToUsers != null &&
					mSystemFilterVisibleToUsers.contains(login))
					return true;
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
	private String build(String name, String value) {
		if (value == null)
			return "";
		return "&" + name + "=" + LocalURLEncoder.encode(value);
	}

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
										if (mAddWords.contains(word) || word.indexOf(Util.vector2String(mAddWords, " ")) >= 0 ){
											DropdownHashtable dh = (DropdownHashtable)uf.mList;
											int index = dhTrans.getLoadOrder().indexOf(word);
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
	
	protected void checkCaseSensitiveWords(Request req) {
		if (mAddWords == null)
			return;
		if (mSubWords == null)
			mSubWords = new ArrayList<String>();
		checkTranslations(req);
		if (mSearchCaseSensitive)
			return;
		
		for (int c = 0; c < mAddWords.size(); c++) {
			String word = (String)mAddWords.get(c);
			mAddWords.set(c, word.toUpperCase());
		}
		for (int c = 0; c < mSubWords.size(); c++) {
			String word = (String)mSubWords.get(c);
			mSubWords.set(c, word.toUpperCase());
		}
	}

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
		FilterStruct ret = (FilterStruct)buildObject(build, next);
        ret.mClear = false;
		return build;
	}
	public static Object buildObject(Object build, Object next) {
		Field[] fields = build.getClass().getFields();
		for (int c = 0; c < fields.length; c++) {
			try {
				Object buildVal = fields[c].get(build);
				Object nextVal = fields[c].get(next);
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
		if (mCustomFS == null) {
			try {
				@SuppressWarnings("unchecked")
				Class cls = ZipReader.getInstance().loadClass(mCustomClass);
				Object[] obj = new Object[2];
				obj[0] = this;
				obj[1] = new Integer(mCustomFilterType);
				Class[] conParms = new Class[2];
				conParms[0] = (new FilterStruct(0)).getClass();
				conParms[1] = (int.class);
				@SuppressWarnings("unchecked")
				Constructor con = cls.getDeclaredConstructor(conParms);
				mCustomFS = (CustomFilterStruct)con.newInstance(obj);
			} catch (Exception ex) {
				ExceptionHandler.addMessage("" + mCustomClass);
				ExceptionHandler.handleException(ex);
				mCustomClass = "com.other.CustomFilterStruct";
				mCustomFS = new CustomFilterStruct(this, -1);
			}
		}
		return mCustomFS;
	}
	public boolean bugPass(BugStruct bs, Request req) {
		setupSearchFields(null, mSearchField, null, bs.mContextId);
		checkCaseSensitiveWords(null);
		boolean result =  bugPass(bs, req, null);
		mAddWords = null;
		mSubWords = null;
		return result;
	}
}
