package com.other;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Each range criterion is held as a value, a second value, an operator for each, and an AndOr that
 * joins them. The second value has meaning only together with its operator and AndOr.
 */
public class FilterStruct implements Cloneable
{
	public Vector mSpNull = null;
	public Vector mSpNotNull = null;
	public Vector mSpFieldChanged = null;
	public Vector mSpFieldUnchanged = null;
	public Vector mSpExactMatch = null;
	public boolean mSpHasChildren = false;
	public boolean mSpShowFullGrouping = false;

	public int mContextId = -1;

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
	public int mPriorityOp = -1;		// -1 == no op
	public int mPriority2Op = -1;		// -1 == no op
	public int mPriorityAndOr = -1;	// -1 == from beginning; 0 == OR; 1 == AND
	public RelativeDate mDateEntered = null;
	public RelativeDate mDateEntered2 = null;
	public int mDateEnteredOp = -1;		// -1 == no op
	public int mDateEntered2Op = -1;		// -1 == no op
	public int mDateEnteredAndOr = -1;	// -1 == from beginning; 0 == OR; 1 == AND
	public RelativeDate mDateLastModified = null;
	public RelativeDate mDateLastModified2 = null;
	public int mDateLastModifiedOp = -1;		// -1 == no op
	public int mDateLastModified2Op = -1;		// -1 == no op
	public int mDateLastModifiedAndOr = -1;	// -1 == from beginning; 0 == OR; 1 == AND
	public int mElapsedTime = 0;
	public int mElapsedTime2 = 0;
	public int mElapsedTimeOp = -1;		// -1 == no op
	public int mElapsedTime2Op = -1;		// -1 == no op
	public int mElapsedTimeAndOr = -1;	// -1 == from beginning; 0 == OR; 1 == AND
	public int mElapsedTimeType = -1;		// -1 == hours; 1 == minutes
	public int mElapsedTime2Type = -1;		// -1 == hours; 1 == minutes
	public Double mRank = null;
	public Double mRank2 = null;
	public int mRankOp = -1;		// -1 == no op
	public int mRank2Op = -1;		// -1 == no op
	public int mRankAndOr = -1;	// -1 == from beginning; 0 == OR; 1 == AND
	public String mNotifyListSearch = null;
	public String mAttachments = null;
	public int mRejectedCount = 0;
	public int mRejectedCount2 = 0;
	public int mRejectedCountOp = -1;		// -1 == no op
	public int mRejectedCount2Op = -1;		// -1 == no op
	public int mRejectedCountAndOr = -1;	// -1 == from beginning; 0 == OR; 1 == AND
	//For GlobalIds
	public String mBugIdString = null;
	public String mBugId2String = null;



	public long mBugId = -1;
	public long mBugId2 = -1;
	public int mBugIdOp = -1;		// -1 == no op
	public int mBugId2Op = -1;		// -1 == no op
	public int mBugIdAndOr = -1;	// -1 == from beginning; 0 == OR; 1 == AND
	public RelativeDate mActualCompletionDate = null;
	public RelativeDate mActualCompletionDate2 = null;
	public int mActualCompletionDateOp = -1;		// -1 == no op
	public int mActualCompletionDate2Op = -1;		// -1 == no op
	public int mActualCompletionDateAndOr = -1;	// -1 == from beginning; 0 == OR; 1 == AND
	public RelativeDate mRequestedDueDate = null;
	public RelativeDate mRequestedDueDate2 = null;
	public int mRequestedDueDateOp = -1;		// -1 == no op
	public int mRequestedDueDate2Op = -1;		// -1 == no op
	public int mRequestedDueDateAndOr = -1;	// -1 == from beginning; 0 == OR; 1 == AND
	public double mActualHours = 0D;
	public double mActualHours2 = 0D;
	public int mActualHoursOp = -1;		// -1 == no op
	public int mActualHours2Op = -1;		// -1 == no op
	public int mActualHoursAndOr = -1;	// -1 == from beginning; 0 == OR; 1 == AND
	public double mEstimatedHours = 0D;
	public double mEstimatedHours2 = 0D;
	public int mEstimatedHoursOp = -1;		// -1 == no op
	public int mEstimatedHours2Op = -1;		// -1 == no op
	public int mEstimatedHoursAndOr = -1;	// -1 == from beginning; 0 == OR; 1 == AND
	public long mParent = -1;
	public long mParent2 = -1;
	public int mParentOp = -1;		// -1 == no op
	public int mParent2Op = -1;		// -1 == no op
	public int mParentAndOr = -1;	// -1 == from beginning; 0 == OR; 1 == AND
	public double mPercentComplete = 0D;
	public double mPercentComplete2 = 0D;
	public int mPercentCompleteOp = -1;		// -1 == no op
	public int mPercentComplete2Op = -1;		// -1 == no op
	public int mPercentCompleteAndOr = -1;	// -1 == from beginning; 0 == OR; 1 == AND
	public String mBody = null;
	public String mSearchString = null;	// search within bug comments for this string
	public Vector mSearchField = null;
	public boolean mSearchCaseSensitive = false;
	public boolean mSearchOr = false;

	public boolean mUseSorting = false;
	public Vector mSortFields = null;
	public Vector mSortOrder = null;
	public Hashtable mUserFields = null;
	public long mFilterId = -1;
	public String mFilterName = null;
	public String mFilterOwner = null;
	public boolean mEmailFlag = false;
	public String mNotifyList = null;

	// if clear is set to true, all fields get cleared
	public boolean mClear = true;

	/**
	 * Fills fs from request parameters and returns the same instance. Each optional criterion is
	 * parsed in its own try, so a missing or bad value leaves a default or the previous value
	 * instead of aborting.
	 */
	public static FilterStruct populateFilterStruct(FilterStruct fs, Request r)
	{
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
		// May be null when no user is logged in, and it is passed that way to the date conversions
		// above the field loop.
		UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");

		fs.mSpNull = new Vector();
		fs.mSpNotNull = new Vector();
		fs.mSpFieldChanged = new Vector();
		fs.mSpFieldUnchanged = new Vector();
		fs.mSpExactMatch = new Vector();

		Iterator allkeys = r.mCurrent.keySet().iterator();
		while (allkeys.hasNext())
		{
			String keyname = (String)allkeys.next();
			String keynum = "";
			// The 9-character prefixes "mSp-field" and "mSp_field" must be tested before the
			// 4-character "mSp-" and "mSp_", or "mSp-field12" would yield "field12" instead of
			// "12". Keys with neither prefix leave keynum empty and skip this block.
			if( keyname.startsWith("mSp-field") || keyname.startsWith("mSp_field") )
				keynum = keyname.substring(9);
			else if( keyname.startsWith("mSp-") || keyname.startsWith("mSp_") )
				keynum = keyname.substring(4);
			if( keynum.length() > 0 )
			{
				try
				{
					String [] values = r.getAttributes(keyname);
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
				int dash = keyname.indexOf("_");
				// A key such as "mCustomUF7_31_2" gives keynum "7" (between the 9-character prefix
				// and the first underscore), key "31_2" and id "31". These keys are expected to
				// have an underscore after the prefix.
				keynum = keyname.substring(9,dash);
				String key = keyname.substring(dash+1);
				String value = (String)r.mCurrent.get(keyname);
				String id = key;
				if( key.indexOf("_") >= 0 )
					id = key.substring(0,key.indexOf("_"));

				if( fs.mUserFields == null )
					fs.mUserFields = new Hashtable();
				Hashtable cusHash = (Hashtable)fs.mUserFields.get(keynum+"_CustomUF");
				if( cusHash == null )
				{
					cusHash = new Hashtable();
					cusHash.put("UFID", keynum);
					fs.mUserFields.put( keynum+"_CustomUF",cusHash);
				}

				// For a secondary key like "mCustomUF7_31_2", mainVal is the value of
				// "mCustomUF7_31". Secondary values are kept only while their main value is
				// non-empty.
				int firstDash = keyname.indexOf("_");
				int secondDash = keyname.indexOf("_",firstDash+1);
				String mainVal = value;
				if( secondDash > 0 )
					mainVal = (String)r.mCurrent.get(keyname.substring(0,secondDash));
				if( mainVal != null && mainVal.length() > 0 )
				{
					// The raw value is stored first, so it stays in place if the relative date
					// conversion below fails or returns null.
					cusHash.put(key, value);
					if( r.mCurrent.get("INTERNALV:"+keyname)!=null )
						cusHash.put("INTERNALV:"+key, r.mCurrent.get("INTERNALV:"+keyname));

					// A criterion is a date when "<prefix><keynum>_<id>_RelativeDate" is present,
					// e.g. "mCustomUF7_31_RelativeDate".
					boolean isDate = (r.mCurrent.get(keyname.substring(0,dash)+"_"+id+"_RelativeDate")!=null );
					// Only the main value (no underscore in key) and the "_2" bound are converted
					// to encoded dates. Companions such as "_Op" or "_AndOr" are stored as sent.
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
		// A filter built from a request is never cleared afterwards.
		fs.mClear = false;
		fs.mSubject = (String)r.mCurrent.get("mSubject");
		fs.mBody = (String)r.mCurrent.get("mBody");
		fs.mSearchString = (String)r.mCurrent.get("mSearchString");
		fs.mSearchField = getCriteriaVector(r, "mSearchField");

		String caseSensitive = (String)r.mCurrent.get("mSearchCaseSensitive");
		if (caseSensitive != null && caseSensitive.length() > 0)
			fs.mSearchCaseSensitive = true;
		// Only the exact value "1" turns on OR matching.
		fs.mSearchOr = "1".equals(r.getAttribute("mSearchOr"));

		fs.mVersion = (String)r.mCurrent.get("mVersion");
		try
		{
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
			// A missing or non-numeric operator becomes 3 here, not the -1 "no op" used as the
			// field default.
			fs.mPriorityOp = 3;
		}

		try
		{
			// The second bound counts only if value, operator and AndOr all parse. Any failure
			// resets mPriority2 to -1, but an Op or AndOr that parsed before the failure stays
			// set.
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
	
			// The raw text is kept for ids that are not plain numbers. It stays set even when the
			// numeric parse succeeds, and a lookup result of 0 is turned into -1.
			if( r.getAttribute("mBugId") != null && r.getAttribute("mBugId").length() > 0 )
			{
				fs.mBugIdString = r.getAttribute("mBugId");
			}
			fs.mBugId = Long.parseLong(r.getAttribute("mBugId"));
		}
		catch (Exception e)
		{
	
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
			fs.mBugIdOp = 3;
		}
	
		try
		{
			fs.mBugId2Op = Integer.parseInt(r.getAttribute("mBugId2Op").toString());
			fs.mBugIdAndOr = Integer.parseInt(r.getAttribute("mBugIdAndOr").toString());
			// Op and AndOr are parsed before the id, so they survive when the id is missing. The
			// id goes through Integer.parseInt, so values outside int range or non-numeric ids
			// take the fallback lookup.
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
			fs.mDateEntered = SubmitBug.getRelativeDate(r, "mDateEntered", up);
		}catch (Exception e)
		{}
		try
		{
			fs.mDateEnteredOp = Integer.parseInt(r.getAttribute("mDateEnteredOp"));
		}catch (Exception e)
		{
			fs.mDateEnteredOp = 3;
		}

		try
		{
			// Unlike the priority block, nothing is reset on failure here, so mDateEntered2 can be
			// set while mDateEntered2Op keeps its previous value.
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
			fs.mDateLastModifiedOp = 3;
		}

		try
		{
			fs.mDateLastModified2    = SubmitBug.getRelativeDate(r, "mDateLastModified2", up);
			fs.mDateLastModified2Op   = Integer.parseInt(r.getAttribute("mDateLastModified2Op"));
			fs.mDateLastModifiedAndOr = Integer.parseInt(r.getAttribute("mDateLastModifiedAndOr"));
		}catch (Exception e)
		{}

		try
		{
			fs.mElapsedTime = Integer.parseInt(r.getAttribute("mElapsedTime"));
		}catch (Exception e)
		{}
		try
		{
			// If the type is missing, the operator is forced back to 3 even when it parsed.
			fs.mElapsedTimeOp   = Integer.parseInt(r.getAttribute("mElapsedTimeOp"));
			fs.mElapsedTimeType = Integer.parseInt(r.getAttribute("mElapsedTimeType"));
		}
		catch (Exception e)
		{
			fs.mElapsedTimeOp = 3;
		}
		try
		{
			fs.mElapsedTime2    = Integer.parseInt(r.getAttribute("mElapsedTime2"));
			fs.mElapsedTime2Op   = Integer.parseInt(r.getAttribute("mElapsedTime2Op"));
			fs.mElapsedTimeAndOr = Integer.parseInt(r.getAttribute("mElapsedTimeAndOr"));
			fs.mElapsedTime2Type = Integer.parseInt(r.getAttribute("mElapsedTime2Type"));
		}catch (Exception e)
		{}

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
			fs.mRankOp = 3;
		}
		try
		{
			fs.mRank2    = new Double(r.getAttribute("mRank2"));
			fs.mRank2Op   = Integer.parseInt(r.getAttribute("mRank2Op"));
			fs.mRankAndOr = Integer.parseInt(r.getAttribute("mRankAndOr"));
		}catch (Exception e)
		{}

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
			fs.mRejectedCountOp = 3;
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
			fs.mActualCompletionDateOp = 3;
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
			fs.mRequestedDueDateOp = 3;
		}
		try
		{
			fs.mRequestedDueDate2    = SubmitBug.getRelativeDate(r, "mRequestedDueDate2", up);
			fs.mRequestedDueDate2Op   = Integer.parseInt(r.getAttribute("mRequestedDueDate2Op"));
			fs.mRequestedDueDateAndOr = Integer.parseInt(r.getAttribute("mRequestedDueDateAndOr"));
		}catch (Exception e)
		{}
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
			fs.mParentOp = 3;
		}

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
			fs.mActualHoursOp = 3;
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
			fs.mEstimatedHoursOp = 3;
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
			fs.mPercentCompleteOp = 3;
		}
		try
		{
			fs.mPercentComplete2 = Double.valueOf(r.getAttribute("mPercentComplete2")).doubleValue();
			fs.mPercentComplete2Op = Integer.parseInt(r.getAttribute("mPercentComplete2Op").toString());
			fs.mPercentCompleteAndOr = Integer.parseInt(r.getAttribute("mPercentCompleteAndOr").toString());
		}
		catch (Exception e)
		{}
		fs.mFilterId = -1;
		fs.mFilterName = r.getAttribute("mFilterName");
		if (fs != null && fs.mFilterName.length() > 0 && up != null)
			fs.mFilterOwner = up.mLoginId;

		fs.mUseSorting = (r.mCurrent.get("useSorting") != null);
		fs.mSortOrder = new Vector();

		// Exactly five entries go in each list, with null where a slot was not sent, so sort field
		// i pairs with sort order i.
		for (int i = 1; i <= 5; i++) fs.mSortOrder.addElement(r.getAttribute("sortorder" + i));

		fs.mSortFields = new Vector();

		for (int i = 1; i <= 5; i++) fs.mSortFields.addElement(r.getAttribute("sort" + i));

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
		String emailFlag = (String)r.mCurrent.get("emailFlag");
		if (emailFlag != null && emailFlag.length() > 0)
		{
			fs.mEmailFlag = true;
		}
		else
			fs.mEmailFlag = false;
		// The context id must be set before the bug manager lookup and before the Requests below
		// copy it.
		fs.mContextId = ContextManager.getContextId(r);

		BugManager bm = ContextManager.getBugManager(fs.mContextId);

		Iterator keys = r.mCurrent.keySet().iterator();
		while (keys.hasNext())
		{
			String keyname = (String)keys.next();
			if (keyname.startsWith("mSp-"))
				continue;
			if (keyname.indexOf("field") != 0)
				continue;
			try
			{
				// Group keys keep their name without the "field" prefix, e.g. "field12Group" is
				// stored under "12Group", and empty selections are dropped.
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
					String keynum = keyname.substring(5);
					// Companion keys such as "field12_Op" fail this parse and are skipped by the
					// outer catch. They are read below only through their base key.
					int i = Integer.parseInt(keynum);
					UserField uf = bm.getField(i);
					String [] values = r.getAttributes(keyname);
					Vector temp = new Vector();
					for (int c = 0; values != null && c < values.length; c++)
					{
						if( values[c].length() > 0 )
						{
							// Currency values have their thousands separators stripped, e.g.
							// "1,250.00" becomes "1250.00".
							if( uf.mCurrency )
								temp.addElement(Util.replaceString(values[c],",",""));
							else
								temp.addElement(values[c]);
						}
					}
					fs.setUserField(uf, temp);
					Integer op = null;
					Integer op2 = null;
					Integer andOr = null;
					// The three are parsed in order, so a criterion with only a first bound still
					// gets op while op2 and andOr stay null.
					try
					{
						op = new Integer(r.getAttribute(keyname+"_Op"));
						op2 = new Integer(r.getAttribute(keyname+"_2Op"));
						andOr = new Integer(r.getAttribute(keyname+"_AndOr"));
					}catch( Exception e )
					{}

					// An operator is recorded only when one was sent and the field value is
					// non-empty. When the value is empty, any earlier "_Op" is removed so the
					// saved filter drops the criterion.
					if( op != null )
					{
						if( r.getAttribute(keyname).length() > 0 )
						{
							boolean date = false;
							if( r.mCurrent.get(keyname+"_RelativeDate") != null )
							{
								// A relative date needs a profile, so one is built for the bug
								// manager's context when no user is logged in.
								if( up == null )
									up = new UserProfile(bm.mContextId);
								date = true;
								// The first non-empty value is converted through a throwaway
								// Request that holds only the context and the value under "d1". On
								// failure the error is reported and the value becomes "".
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
								fs.mUserFields.put(keynum+"_RelativeDate"	, "1" );
							}
							fs.mUserFields.put(keynum+"_Op"	, op );
							// Any "_2" attribute, even an empty one, adds a second value to the
							// criterion.
							if( r.getAttribute(keyname+"_2") != null )
							{
								if( date )
								{
									String d2 = r.getAttribute(keyname+"_2");
									Request req = new Request();
									req.mLongTerm.put("CONTEXT", new Integer(fs.mContextId));
									req.mCurrent.put("d2",d2);
									// This conversion has no inner catch. A failure goes to the
									// outer catch and skips storing "_2Op" and "_AndOr", while the
									// first bound and "_Op" are already stored.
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
}
