package com.other;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ognl.Ognl;

/**
* represents a "bug" or bug entry in the system
*/
public class BugStruct implements java.lang.Cloneable
	{
	/** the id of this bug */
	public long mId;

	/** 
		* the context this bug is associated with
	*/
	public int mContextId = -1;

	/** the first date-time entered for this bug */
	public Date mDateEntered;

	/** subject of this bug */
	public String mSubject;

	/** the current state of this bug, corresponds to the last bug entry */
	public String mCurrentStatus;

	/** the current assigned to of this bug, corresponds to the last bug entry */
	public String mCurrentAssignedTo;

	/** the userid of the last user to modify this bug */
	public String mLastModifiedBy;

	/** the date of the last modification to this bug */
	public Date mDateLastModified;

	/** the userid for the user who first entered this bug */
	public String mEnteredBy;

	/** the priority for this bug */
	public int mPriority;
	public String mPriorityStringForm;

	/** the project for this bug */
	public String mProject;

	/** the area for this bug */
	public String mArea;

	/** the version for this bug */
	public String mVersion;

	/** the environment for this bug */
	public String mEnvironment;

	/** the complete bug history */
	public Vector mBugHistory;

	/** id of the parent bug */
	public long mParent;

	/** requested due date */
	public Date mRequestedDueDate;

	/** actual completion date */
	public Date mActualCompletionDate;

	/**
	 * time estimate for completion in hours
	 */
	public double mEstimatedHours;

	/**
	 * actual hours spent
	 */
	public double mActualHours;

	/**
	 * percent complete
	 */
	public double mPercentComplete;

	public int mArchived;

	/** number of days this bug has been open */
	public int mElapsedTime;

	/** 
		* same as mElapsedTime but a different scale. mElapsedTime is days, 
		* this is seconds.
	*/
	public long mElapsedTimeSeconds;

	/** comma separated list of users and addresses to be notified */
	public String mNotifyList;

	/**
	 * how many times this bug has been "rejected", see countRejects()
	 */
	public int mRejectedCount;

	/** the project based unique id for this bug */
	public String mUniqueProjectId;

	public String mSecurityString;

	/** date the bug was closed, null if it is not closed */
	public Date mClosedDate = null;

	/** 
		* list of bug ids which have this one for a parent.
	*/
	public Vector mChildList = null;

	/**
		* position of this bug in its parent's child list, 1-indexed
		* 0 == unset
	*/
	public int mChildPosition = 0;

	/**
	 * the user fields for this bug, keyed by the user field id 
	 * as a (java.lang.Integer).
	 */
	public java.util.Hashtable mUserFields;

	/** a calculation of the rank of this bug, used to sort for the front page. 
		* 0 means this hasn't been done yet */
	public double mRankCache = 0;
	
	public Hashtable mPriorityLadders; // just a cache
	
	/** cache time of the above mRankCache, in ms since 1970 
	 * 0 means none yet
	 */
	public long mRankCacheTime = 0;
	
	/**
	 * A cache for formula field values, keyed by field id.
	 */
	public Hashtable mFormulaFieldValues = null;
	
	/**
	 * cache times from above. in ms since 1970.  if a request comes in after 60s
	 * then we need to recalc the formula.
	 */
	public Hashtable mFormulaFieldCacheTimes = null;
	
	public static final int NEWYEARS=0;
	public static final int FAMILYDAY=1;
	public static final int EASTER=2;
	public static final int VICTORIADAY=3;
	public static final int CANADADAY=4;
	public static final int CIVICHOLIDAY=5;
	public static final int LABOURDAY=6;
	public static final int THANKSGIVING=7;
	public static final int REMEMBERANCE=8;
	public static final int CHRISTMASDAY=9;
	public static final int BOXINGDAY=10;
	public static final int INDEPENDENCEDAY=11;

	public static final int US_THANKSGIVING=12;
	public static final int BLACKFRIDAY=13;
	public static final int CHRISTMASEVE=14;
	public static final int MEMORIALDAY=15;

	public static final int DAYAFTERNEWYEARS=16;
	public static final int DEC27=17;
	public static final int DEC28=18;

	public static final int DAYBEFORE_INDEPENDENCEDAY=19;

	
	/** 
	 * constructor for an empty bugstruct.
	 * anyone creating a bugstuct should add at least one bugentry
	*/
	public BugStruct(int contextId)
		{
		mContextId = contextId;
		mId             = -1;
		mDateEntered    = new Date();
		mDateLastModified = mDateEntered;
		mBugHistory     = new Vector();

		mSubject        = "";
		mCurrentStatus  = "";
		mCurrentAssignedTo  = "";
		mEnteredBy      = "";

		mPriority       = -1;
		mPriorityStringForm = "";
		mProject        = "";
		mArea           = "";
		mVersion        = "";
		mEnvironment    = "";

		mParent = 0;
		mRequestedDueDate = null;
		mActualCompletionDate = null;
		mEstimatedHours = 0;
		mActualHours = 0;
		mPercentComplete = 0;
		mArchived   = 0;
		mElapsedTime = 0;
		mElapsedTimeSeconds = 0;
		mNotifyList = "";
		mRejectedCount = 0;
		mClosedDate    = null;
		mUniqueProjectId = "";
		mSecurityString = "";
		}
		
	/**
	 * calculate a formula field in a bug
	 */
	public Object getFormulaValue( FormulaCustomUserField uf)
		{
		// Formula results are cached per field id for 60 seconds, with the time stored as a
		// decimal string. A cache time of 0 or an entry older than 60000 ms triggers a
		// recalculation.
		Object ret = null;
		// nocache is always false here, so the bypass return never runs.
		boolean nocache = false;
		if( nocache)
			return uf.recalculateFormula( this);
		
		long now = System.currentTimeMillis();
		long cache = 0;
		if( mFormulaFieldCacheTimes != null &&
			mFormulaFieldCacheTimes.get( ""+uf.me.mId) != null)
			cache = Long.parseLong( (String) mFormulaFieldCacheTimes.get( ""+uf.me.mId));
			
		if( cache == 0 || now - cache > 60000)
			{
			ret = uf.recalculateFormula( this);
			// save the information into bug table copy in ram
			BugStruct bsInTable = ContextManager.getBugManager( mContextId).getBugFromBugTable( mId);
			if( bsInTable != null && ret != null)
				{
				// Both caches are created together; only the times table is checked, so they must
				// never be created separately.
				if( bsInTable.mFormulaFieldCacheTimes == null)
					{
					bsInTable.mFormulaFieldValues = new Hashtable();
					bsInTable.mFormulaFieldCacheTimes = new Hashtable();
					}
				
				bsInTable.mFormulaFieldValues.put( "" + uf.me.mId, ret);
				bsInTable.mFormulaFieldCacheTimes.put( "" + uf.me.mId, "" + now);
				}
			}
		else
			ret = mFormulaFieldValues.get( ""+uf.me.mId);
				
		return ret;
		}

	/**
	 * Same as clone() but with an empty history; user field and priority ladder tables are deep
	 * copied so edits to the copy never reach this bug.
	 */
	public Object cloneNoHistory() throws CloneNotSupportedException
		{
		BugStruct clone = (BugStruct) super.clone();
		if( mUserFields != null	)
			clone.mUserFields = FilterStruct.deepHashClone( this.mUserFields);
		if( mPriorityLadders != null)
			clone.mPriorityLadders= FilterStruct.deepHashClone( this.mPriorityLadders);
		clone.mBugHistory = new Vector();
		return clone;
		}

	/**
	* @exception CloneNotSupportedException unsupported
	*/
	public Object clone() throws CloneNotSupportedException
		{
		// Fields other than the two tables and the history are shared or copied by Object.clone,
		// so Date and Vector fields such as mChildList still point at the same objects.
		BugStruct clone = (BugStruct) super.clone();
		if( mUserFields != null	)
			clone.mUserFields = FilterStruct.deepHashClone( this.mUserFields);
		if( mPriorityLadders != null)
			clone.mPriorityLadders= FilterStruct.deepHashClone( this.mPriorityLadders);
		clone.mBugHistory = new Vector();

		// Each history entry is cloned individually so the copy's history can be edited
		// independently.
		for( int i = 0; i < mBugHistory.size(); i++)
			{
			BugEntry cloneEntry = ((BugEntry)mBugHistory.elementAt( i));
			clone.mBugHistory.add( (BugEntry) cloneEntry.clone());
			}
		return clone;
		}

	/** 
		* add a new BugEntry to this BugStruct
		* utlity function that creates a new bug entry and adds it.
		*/
	public void addBugEntry( String who, String status, String assignedTo, String description)
		{
		addBugEntry( who, status, assignedTo, description, new Date());
		}

	/** 
		* add a new BugEntry to this BugStruct
		* utlity function that creates a new bug entry and adds it.
		*/
	public void addBugEntry( String who, String status, String assignedTo, String description, Date d)
		{
		BugEntry be = new BugEntry( who, status, assignedTo, description, d);
		addBugEntry( be);
		}

	/**
	 * scans the bughistory counting status changes into one of the
	 * rejected states, repeated statuses are skipped
	 */
	public int countRejects()
		{
		// The rejected statuses come from the sRejectedComparison string; if substitution fails,
		// str stays empty and nothing is counted.
		Hashtable strings = ConfigInfo.getInstance( mContextId).getHashtable( ConfigInfo.STRINGS);
		
		String str = "";
		try
			{
			str = HttpHandler.subst( "<SUB sRejectedComparison>", null, strings);
			}
		catch (NullPointerException ex)
		{}
		int count = 0;
		Enumeration e = mBugHistory.elements();
		BugEntry be = null;
		String lastStatus = "";
		while( e.hasMoreElements())
			{
			be = (BugEntry) e.nextElement();
			// A run of the same status counts once, so REJ, REJ, OPEN, REJ counts 2.
			if( be.mStatus.equals( lastStatus))
				continue;
			lastStatus = be.mStatus;
			// Substring match: any status contained in the comparison string counts, including
			// partial names.
			if( str.indexOf( be.mStatus) >= 0)
				count++;
			}
		return count;
		}

	/** 
	* add a BugEntry to the BugStruct
	*/
	public void addBugEntry( BugEntry be)
		{
		addBugEntry( be, false);
		}
		
	/**
		* add a BugEntry to our list
		* update user fields etc from that bugentry
		* @param init whether to initilize the bugentry list if it is missing
	*/
	public void addBugEntry( BugEntry be, boolean init)
		{
		// The misspelled status is only rewritten when the ESARISKMGR property is set in context
		// 0.
		if( "Withrawn".equals( be.mStatus)) // correct the misspelled status
			{
			Properties props0 = ContextManager.getGlobalProperties( 0);
			if( props0.get("ESARISKMGR") != null)
				be.mStatus = "Withdrawn";
			}
		// Without init, a bug whose history was cleared by clearBugEntries throws here.
		if( init && mBugHistory == null)
			mBugHistory = new Vector();

		// The first entry also sets who entered the bug and when.
		if( mBugHistory.size() == 0)
			{
			mDateEntered = be.mWhen;
			mEnteredBy = be.mWho;
			}
		mBugHistory.addElement( be);
		
		// Recounted over the whole history on each add, so the cost grows with history length.
		mRejectedCount = countRejects();
		mCurrentAssignedTo = be.mAssignedTo;
		mCurrentStatus = be.mStatus;
		
		mDateLastModified = be.mWhen;
		mLastModifiedBy = be.mWho;
		
		// Entering a closed status sets the close date once; reopening clears it, and later closed
		// statuses do not move it.
		if( mClosedDate == null && BugHelper.isClosed( be.mStatus, mContextId))
			mClosedDate = be.mWhen;
		else if( mClosedDate != null && !BugHelper.isClosed( be.mStatus, mContextId))
			mClosedDate = null;

		Properties props = ContextManager.getGlobalProperties( mContextId);
		// With regularFieldsForPM set, plan fields come from entries instead of from children (see
		// recalcPM), and only non-null values overwrite.
		if( "1".equals( props.getProperty( "regularFieldsForPM")))
			{
			if( be.mRequestedDueDate != null)
				mRequestedDueDate = be.mRequestedDueDate;
			if( be.mActualCompletionDate != null)
				mActualCompletionDate = be.mActualCompletionDate;
			if( be.mEstimatedHours != null)
				mEstimatedHours = be.mEstimatedHours;
			if( be.mActualHours != null)
				mActualHours = be.mActualHours;
			if( be.mPercentComplete != null)
				mPercentComplete = be.mPercentComplete;
			}

		updateUserFieldsForNewEntry( be, -1);
		
		if( ServerConstants.PASSIT && be.mSubject != null)
			mSubject = be.mSubject;
		}
		
	/**
		* add a BugEntry at a specific point of the bug history.
	*/
	public void addBugEntryAtIndex( BugEntry be, int index)
		{
		// Inserting at or past the end is a plain append, which also overwrites the subject.
		if( index >= mBugHistory.size())
			{
			addBugEntry( be);
			mSubject = be.mSubject;
			return;
			}

		if( index == 0)
			{
			mDateEntered = be.mWhen;
			mEnteredBy = be.mWho;
			}
			
		mBugHistory.insertElementAt( be, index);
		mRejectedCount = countRejects();

		// An inserted closed entry only moves the close date earlier, never later, and never
		// clears it.
		if( BugHelper.isClosed( be.mStatus, mContextId) &&
				(mClosedDate == null || be.mWhen.before( mClosedDate)))
			mClosedDate = be.mWhen;
			
		updateUserFieldsForNewEntry( be, index);
		}
		
	/**
	 * index -1 means the entry was appended; otherwise it is the position it was inserted at.
	 */
	public void updateUserFieldsForNewEntry( BugEntry be, int index)
		{
		BugManager bm = ContextManager.getBugManager( mContextId);
		// update user fields. assuming the bug entry contains some user fields...
		if( be.mUserFields != null && be.mUserFields.size() > 0)
			{
			if( mUserFields == null)
				mUserFields = new Hashtable();
			
			Enumeration e = be.mUserFields.keys();
			while( e.hasMoreElements())
				{
				Object key = e.nextElement();
				Object val = be.mUserFields.get( key);
				try
					{
					int i =	Integer.parseInt( ""+key);
					UserField uf = bm.getField( i);

					// Calculated custom fields are removed from both the entry and the bug so they
					// are only ever computed on request.
					if( uf.mType == UserField.CUSTOM_TYPE)
						{
						CustomUserField cuf = uf.getCustomUserField();
						if( cuf != null && cuf.isCalculatedField())
							{
							// ignore this (saved for requests only)
							be.mUserFields.remove( key);
							mUserFields.remove( key);
							continue;
							}
						}
					
					// Cumulative fields keep a running sum in the bug rather than the latest
					// value; a stored value that will not parse counts as 0 and an unparsable
					// increment adds 0.
					if( uf.mCumulative)
						{
						// add to current sum
						String keyValue = (String) mUserFields.get( key);
						double total = 0;
						if( keyValue != null)
							{
							try
								{
								BigDecimal bd = new BigDecimal( keyValue);
								total = bd.doubleValue();
								}
							catch( NumberFormatException ex) 
								{
								}
							}
							
						double incr = 0;
						if( val != null)
							{
							try
								{
								BigDecimal bd = new BigDecimal( val.toString());

								incr = bd.doubleValue();
								}
							catch( NumberFormatException ex) 
								{
								}
							// The sum is only stored when the entry supplies a value; a null
							// increment leaves the stored total untouched.
							total+=incr;
							
							mUserFields.put( key, ""+total);
							}
						}
					else if( uf.mCommentField == false)
						{
						// Only an insert into the middle of the history with an existing current
						// value takes this path; appends (index -1) overwrite the current value
						// directly.
						if( index >= 0 && mUserFields.get( key) != null)
							{
							// looks to prev and next entry, 
							// any redundancy gets removed
							Object lastVal = null;
							
							// run up to find the previous entry
							int h = 0;
							// Walks entries before the insertion point; lastVal ends as the value
							// in force just before the new entry.
							for( ; h < index; h++)
								{
								BugEntry beLatest = (BugEntry) mBugHistory.elementAt( h);
								if( beLatest.mUserFields != null &&
									beLatest.mUserFields.get( key) != null)
									lastVal = beLatest.mUserFields.get( key);
								}

							if( lastVal != null)
								{
								// A new entry repeating the value already in force carries no
								// change, so its copy is dropped.
								if( lastVal.equals( be.mUserFields.get( key)))
									be.mUserFields.remove( key);
								else if( be.mUserFields.get( key) != null)
									lastVal = be.mUserFields.get( key);
								}
								
							// now lets look at the one after 
							h++;
							// If the following entry repeats the value now in force, its copy is
							// redundant and removed.
							BugEntry beNext = (BugEntry) mBugHistory.elementAt( h);
							if( lastVal != null && 
								beNext.mUserFields != null &&
								lastVal.equals( beNext.mUserFields.get( key)))
								beNext.mUserFields.remove( key);

							// the latest value of the remaining entries becomes the current value
							h++;
							for( ; h < mBugHistory.size(); h++)
								{
								BugEntry beLatest = (BugEntry) mBugHistory.elementAt( h);
								if( beLatest.mUserFields != null &&
									beLatest.mUserFields.get( key) != null)
									lastVal = beLatest.mUserFields.get( key);
								}
							if( lastVal != null)
								mUserFields.put( key, lastVal);
							}
						else
							mUserFields.put( key, val);
						}
					}
				catch( Exception abe)
					{
					ExceptionHandler.handleException( abe);
					}
				}
			}
		}
		
	/**
	 * sets a user field to constituent parts of a string
	 */
	public static void setUserField( Hashtable userFields, UserField uf, Object val)
		{
		// Multi-select fields of these types are stored as the Vector itself; if val is not a
		// Vector the cast fails and the value falls through to string handling.
		if( (uf.mType == UserField.LIST_TYPE ||
			 uf.mType == UserField.USER_LIST_TYPE ||
			 uf.mType == UserField.GROUP_LIST_TYPE ||
			 uf.mType == UserField.PROJECT_LIST_TYPE) 
				&& uf.mMultiSelect)
				{
				try
					{
					Vector v = (Vector) val;
					userFields.put( new Integer( uf.mId), val);
					return;
					}
				catch( Exception ex)
					{
					}
				}

		if( uf.mType == UserField.CUSTOM_TYPE &&
			uf.mCustomClass.endsWith( "AttendeeCustomUserField") &&
			val instanceof Vector)
			val = (Object) Util.vector2String( (Vector)val, ",");
			
		
		String value = "";
		// Non-String values fail the cast and are stored as an empty string.
		try { value = (String) val;
			}
		catch( Exception ex) {value = "";}
		
		// likelihood and impact are stored as 1 to 5
		if( uf.mType == UserField.CUSTOM_TYPE)
			{
			if( "com.other.riskmgr.LikelihoodSelectCustomUserField".equals( uf.mCustomClass))
				{
				if( value.equals( "Rare"))		value = "1";
				if( value.equals( "Unlikely"))	value = "2";
				if( value.equals( "Possible"))	value = "3";
				if( value.equals( "Likely"))	value = "4";
				if( value.toString().endsWith( "Certain"))	value = "5";
				}
			else if( "com.other.riskmgr.ImpactSelectCustomUserField".equals( uf.mCustomClass))
				{
				if( value.equals( "Minimal"))	value = "1";
				if( value.equals( "Minor"))		value = "2";
				if( value.equals( "Moderate"))	value = "3";
				if( value.equals( "Major"))		value = "4";
				if( value.equals( "Extreme"))	value = "5";
				}
			}

		// Type 5 is kept as a Long when the text parses; otherwise the text itself is stored, so
		// readers must accept both.
		if( uf.mType == UserField.DATE_TYPE)
			{
			try
				{

				userFields.put( new Integer( uf.mId), new Long( value));
				}
			catch( Exception dateEx)
				{
				if( value == null)
					value = "";
				userFields.put( new Integer( uf.mId), value);
				}
			}
		else if( uf.mType == UserField.NUMBER_TYPE)
			{
			try
				{
				BigDecimal bd = new BigDecimal( value);

				userFields.put( new Integer( uf.mId), bd.toPlainString());
				}
			catch( Exception ex) 
				{
				if( "".equals( value) && !uf.mCumulative)
					userFields.put( new Integer( uf.mId), value);
				}
			}
		else
			userFields.put( new Integer( uf.mId), value);
		}
		
	/**
	 * sets a user field to constituent parts of a string
	 */
	public void setUserField( UserField uf, String value)
		{
		if( mUserFields == null)
			mUserFields = new Hashtable();
		setUserField( mUserFields, uf, value);
		}
		
	/**
	 * used by filters. 
	 * receives an int value of the UserField id and a string to value
	 */
	public void setUserField( Integer i, Object value)
		{
		BugManager bm = ContextManager.getBugManager( mContextId);
		if( mUserFields == null)
			mUserFields = new Hashtable();

		UserField uf = bm.getField( i.intValue());

		// Cumulative fields are never set directly here; they change only through history entries.
		if( uf == null || uf.mCumulative == true)
			return;

		if( uf.mType == UserField.CUSTOM_TYPE)
			{
			CustomUserField cuf = uf.getCustomUserField();
			if( cuf != null && cuf.isCalculatedField())
				{
				// ignore this (saved for requests only)
				return;
				}
			}
			
		if( uf.mFormatPhone)
			{
			String s = value.toString();
			// A value starting with 11111 is replaced by a fixed number before formatting.
			if( s.startsWith( "11111"))
				s = "5555550100";
				
			// Ten digits become "(555) 555-0100" style and seven become "555-0100"; other lengths
			// are left as entered.
			if( s.length() == 10)
				{
				value = "(" + s.substring( 0, 3) + ") " + 
							s.substring( 3, 6) + "-" + 
							s.substring( 6, 10); 
				}
			else if( s.length() == 7)
				{
				value = s.substring( 0, 3) + "-" + 
							s.substring( 3, 7); 
				}
			}

		setUserField( mUserFields, uf, value);
		}
		
	public Vector getUserGroupField( UserField uf)
		{
		if( mUserFields == null)
			return null;
		return (Vector) mUserFields.get( uf.mId + "Group");
		}

	public Object getUserField(UserField uf)
		{
		return getUserField( (Request) null, uf);
		}
		
	public Object getUserField( Request r, UserField uf)
		{
		return getUserField( r, uf, true);
		}
			
	/**
	* @return the value of the user field uf or null
	*/
	public Object getUserField( Request r, UserField uf, boolean adjusted)
		{
		if( uf.mType == UserField.CUSTOM_TYPE)
			{
			// A stored _CustomUF override wins over everything else for custom fields.
			if( mUserFields != null && mUserFields.get( uf.mId+"_CustomUF") != null)
				return mUserFields.get( uf.mId+"_CustomUF");
				
			CustomUserField cuf = uf.getCustomUserField();
			Object obj = null;
			try { 
				// mUserFields may be null here; the exception is swallowed and obj stays null.
				obj = mUserFields.get( new Integer( uf.mId)); 
			} catch( Exception ex) {}
			
			// Custom fields with no stored value, or calculated ones, use the field's computed
			// column value when it is not null.
			if( obj == null || 
				(cuf != null && cuf.isCalculatedField()))
				{
				Object ccv = uf.customColumnValue( r, null, 0, this);
				if( ccv != null)
					return ccv;
				}
			}

		if( mUserFields != null && uf != null)
			{
			Object obj = mUserFields.get(new Integer( uf.mId));
			if( uf.mType == UserField.PRIORITY_LADDER)
				{
				// The call is expected to fill mPriorityLadders for this bug; if it does not, the
				// next line throws.
				if( mPriorityLadders== null)
					UserField.getPriorityLaddersForBug( this);

				obj = mPriorityLadders.get( ""+uf.mId);

				return obj;
				}
			else if( uf.mType == UserField.PARENTTRACKFIELDLINK_TYPE)
				{
				return uf.getParentTrackFieldValue( r, this);
				}
				
			// When the field has an adjustment and adjusted is true, a hookup may replace the
			// stored value through the value key.
			if( obj != null && uf.mPassitAdjustment > 0 && adjusted)
				{
				Request tReq = new Request();
				tReq.mCurrent.put("bs", this);
				tReq.mCurrent.put("uf", uf);
				HookupManager.getInstance().callHookup("com.other.BugStruct.getUserField", tReq, obj);
				if( tReq.mCurrent.get("value") != null)
					return tReq.mCurrent.get("value");
				}

			return mUserFields.get( new Integer( uf.mId));
			}
		return null;
		}
		
	public boolean userFieldIsBlank( int i)
		{
		// The int is widened to double, so this uses the double overload with adjustment.
		Object obj = getUserField( i, true);
		return obj == null || obj.toString().trim().length() == 0;
		}

	public Object getChildTrackColumnValue( int function, int relationshipField, int otherTrackField)
		{
		UserField uf = BugManager.getInstance( mContextId).getField( relationshipField);
		if( uf != null)
			return uf.getChildTrackColumnValue( new Request(), function, otherTrackField, this, null, false);
		return "";
		}

	/** 
	 * follows a comma separated chain of relationship fields and returns
	 * the id of the related item at the end of the chain
	 */
	public String getRelatedId( int functionString, String relationshipFields)
		{
		int relatedField = -1;
		BugManager bm = ContextManager.getBugManager( mContextId);
		BugStruct otherBs = null;

		if( relationshipFields == null || bm == null)
			return "";

		otherBs = this;
		StringTokenizer st = new StringTokenizer( relationshipFields, ",");
		UserField uf = null;
		while( st.hasMoreTokens())
			{
			String token = st.nextToken();
			try { relatedField = Integer.parseInt( token); } catch( Exception ex) { return ""; }

			uf = bm.getField( relatedField);
			if( uf == null || (uf.mType != UserField.PARENTTRACK_TYPE && uf.mType != UserField.CHILDTRACK_TYPE))
				return "";

			String relatedIds = (String) otherBs.getUserField( uf);
			if( relatedIds == null)
				return "";
			StringTokenizer st2 = new StringTokenizer( relatedIds);
			while( st2.hasMoreTokens())
				{
				String idString = st2.nextToken();
				long id = -1;
				try 
					{ 
					id = Long.parseLong( idString); 

					bm = ContextManager.getBugManager( uf.mOtherTrack);
					otherBs = bm.getBugFromBugTable( id);
					if( otherBs == null)	
						throw new Exception( "bs null");
					} catch( Exception ex) { continue; }

				// Only the first loadable related id at each step is followed.
				if( st.hasMoreTokens())
					break;
				else
					return "" + id;
				}
			}

		return "";
		}
	
	public String getChildTrackColumnValue( int i)
		{
		UserField uf = BugManager.getInstance( mContextId).getField( i);
		if( uf != null)
			return uf.getChildTrackColumnValue( new Request(), this, null, false);
		return "";
		}

	public Object getUserField( int i)
		{
		return getUserField( (double) i);
		}
	
	public Object getUserField( double i)
		{
		return getUserField( i, true);
		}
	
	public Object getUserField( double i, boolean adjusted)
		{
		if( mUserFields == null)
			return null;

		// Ids with no matching field fall back to a Double key, unlike the Integer keys used
		// elsewhere.
		UserField uf = BugManager.getInstance( mContextId).getField( i);

		if( uf == null)
			return mUserFields.get(new Double( i));
		
		return getUserField( null, uf, adjusted);
		}

	public double getUserFieldDouble( int id)
		{
		return getUserFieldAsDouble( id);
		}
		
		
	public double getUserFieldAsDouble( int id)
		{
		Object obj = getUserField( id);
		if( obj != null)
			{
			try {
				String str = obj.toString();
				// All characters but digits, dots and minus signs are removed, so "$1,234.50" reads
				// as 1234.5.
				str = str.replaceAll( "[^\\d.\\-]", "");
				return Double.parseDouble( str);
				}
			catch( Exception ex)
				{
				}
			}
		return 0.0;
		}

	/** for getting the attendees discussion, etc */
	public String getUserFieldDiscussion( int id)
		{
		String ret = "";
		UserField uf = BugManager.getInstance( mContextId).getField( id);
		if( uf != null)
			ret = uf.getDiscussion( ret, null, this);
		
		return ret;
		}

	public Date getUserFieldAsDate( int id)
		{
		Object obj = getUserField( id);
		if( obj != null)
			{
			try {
				Date d = new Date();
				// Only Long values convert; anything else yields null.
				d.setTime( ((Long)obj).longValue());
				return d;
				}
			catch( Exception ex)
				{
				}
			}
		return null;
		}
	
	public boolean listValueIsSelected( int id, String val)
		{
		Object obj = getUserField( id);
		if( obj != null)
			{
			try {
				Vector v = (Vector) obj;
				return v.contains( val);
				}
			catch( Exception ex)
				{
				}
			}
		return false;
		}

	public double getCustomUserFieldValue( int fieldId, int colId)
		{
		double ret = 0;
		try
			{
			Object val = getUserField( fieldId);
			
			val = (ContextManager.getBugManager( mContextId).getField( fieldId))
				.customColumnValue( null, val, colId, this);

			if( val == null)
				return 0;
				
			ret = Double.parseDouble( ""+val);
			}
		catch( Exception ex)
			{
			return 0;
			}
		return ret;
		}

	public double getNumberFromCustomUserField( int fieldId, int colId, int code)
		{
		return getNumberFromCustomUserField( fieldId, colId, code, null);
		}

	public double getNumberFromCustomUserField( int fieldId, int colId, int code, String filter)
		{
		double ret = 0;
		try
			{
			ret = (ContextManager.getBugManager( mContextId)
				.getField( fieldId))
				.getCustomUserField().getNumber( this, fieldId, colId, code, filter);
			}
		catch( Exception ex)
			{
			}
		return ret;
		}
	
	public Date getDateFromCustomUserField( int fieldId, int colId, int code)
		{
		Date ret = null;
		try
			{
			Object val = getUserField( fieldId);
			
			ret = (ContextManager.getBugManager( mContextId)
				.getField( fieldId))
				.getCustomUserField().getDate( val, colId, code);
			}
		catch( Exception ex)
			{
			}
		return ret;
		}
	
	/**
	 * Determine's whether two bugs appear to be the same one (based on key attributes)
	 * @param another the Object we're testing against
	 * @return true if they appear to be the same, else false
	 */
	public boolean equals( Object another)
		{
		if( another instanceof BugStruct)
			return equals( (BugStruct)another);
		return false;
		}

	/**
	 * Determine's whether two bugs appear to be the same one (based on key attributes)
	 * @param another the Object we're testing against
	 * @return true if they appear to be the same, else false
	 */
	public boolean equals( BugStruct another)
		{
		if( another == null)
			return false;
		// mDateEntered and the string fields must be non-null on this side, as the constructor
		// guarantees; a null would throw.
		return (mId == another.mId &&
				mDateEntered.equals( another.mDateEntered) &&
				mSubject.equals( another.mSubject) &&
				mCurrentStatus.equals( another.mCurrentStatus) &&
				mCurrentAssignedTo.equals( another.mCurrentAssignedTo) &&
				mEnteredBy.equals( another.mEnteredBy) &&
				mPriority == another.mPriority &&
				mProject.equals( another.mProject) &&
				mArea.equals( another.mArea) &&
				mVersion.equals( another.mVersion) &&
				mEnvironment.equals( another.mEnvironment) &&
				mNotifyList.equals( another.mNotifyList));
		}

	public String getTextForMessage( Request req, boolean secure, boolean hideLinks)
		{
		Hashtable pri = ConfigInfo.getInstance( mContextId).getHashtable( ConfigInfo.PRIORITY);
		Hashtable strings = ConfigInfo.getInstance( mContextId).getHashtable( ConfigInfo.STRINGS);

		String links = "[<SUB sEdit>]: <SUB plainEditString>\n" +
						"[<SUB sView>]: <SUB plainViewString>\n" +
						"[<SUB sNewBug>]: <SUB plainNewString>\n" +
						"[<SUB sMainMenu>]: <SUB plainMainmenuString>\n\n";
		// In secure mode only the links are returned and none of the bug details.
		if( secure)
			return HttpHandler.subst( links, req, strings);

		if( hideLinks)
			links = "\n";

		String ret = "<SUB sColumnBugId>: "      + mUniqueProjectId + "\n" +
				"<SUB sColumnSubject>: "     + mSubject         + "\n" +
				"<SUB sColumnAssignedTo>: "+ mCurrentAssignedTo   + "\n" +
				"<SUB sColumnStatus>: " + mCurrentStatus   + "\n" +
				"<SUB sColumnPriority>: "  + pri.get( Integer.toString( mPriority)) + "\n" +
				"<SUB sColumnProject>: "  + mProject       + "\n" +
				"<SUB sColumnArea>: "     + mArea          + "\n" +
				"<SUB sColumnEnvironment>: "   + mEnvironment + "\n" +
				"<SUB sColumnVersion>: "       + mVersion   + "\n" +
				"<SUB sColumnEnteredBy>: "      + mEnteredBy      + "\n" +
				"<SUB sColumnNotifyList>: "    + notifyListWithTags( ContextManager.getContextId( req), mNotifyList, ", ") + "\n" +
				links;
		for( int c = 0; c < mBugHistory.size(); c++)
			{
			BugEntry be = (BugEntry) mBugHistory.elementAt( c);
			ret += "----------\n";
			ret += "<SUB sColumnEnteredBy>: " + be.mWho + "\n" +
				   "<SUB sColumnDateLastModified>: "      + be.mWhen   + "\n" +
				   "<SUB sColumnStatus>: "       + be.mStatus + "\n" +
				   "<SUB sColumnAssignedTo>: "   + be.mAssignedTo + "\n" +
				   "<SUB sDescription>: "+ be.mDescription + "\n\n";
			}

			ret = HttpHandler.subst( ret, req, strings);
		return ret;
		}
	
	public String getIndexableString()
		{
		StringBuffer ret = new StringBuffer();
		ret.append( mSubject).append( " ").append( mUniqueProjectId).append( " ").
		append( mCurrentAssignedTo).append( " ").append( mCurrentStatus).append( " ").
		append( mPriority).append( " ").append( mProject).append( " ").
		append( mArea).append( " ").append( mEnvironment).append( " ").
		append( mVersion).append( " ").append( mEnteredBy).append( " ").
		append( mNotifyList).append( " ").append( mParent).append( " ").
		append( mRequestedDueDate).append( " ").append( mActualCompletionDate).append( " ").
		append( mEstimatedHours).append( " ").append( mActualHours).append( " ").
		append( mPercentComplete);
		
		Request tempReq = new Request();
		tempReq.mLongTerm.put( "CONTEXT", new Integer( mContextId));
		
		if( mUserFields != null && mUserFields.size() > 0)
			{
			Enumeration e = mUserFields.keys();
			while( e.hasMoreElements())
				{
				Integer i =	(Integer) e.nextElement();
				UserField uf = ContextManager.getBugManager( mContextId).getField( i.intValue());
				Object obj = mUserFields.get( i);
				
				if( uf.mType == UserField.PARENTTRACK_TYPE || uf.mType == UserField.CHILDTRACK_TYPE)
					{
					// Relationship values are space-separated ids; over 1000 ids sets a limit flag
					// before they are expanded.
					int related = ((String)obj).split( " ").length;
					if( related > 1000)
						tempReq.mCurrent.put( "LUCENE_RELATED_LIMIT", "1");

					obj = uf.getParentTrackColumnValue( tempReq, this, new UserProfile( mContextId));
					}

				if( uf.mType == UserField.TEXTAREA_TYPE)
					{
					String temp = obj.toString().trim();
					if( temp.length() == 0)
						continue;
					if( temp.contains(HtmlDescription.FIT_TINY) && ContextManager.getGlobalProperties( 0).get( "disableStripHtmlFromLuceneIndex") == null)
						{
						// An HTML description holding only the marker adds nothing and is skipped.
						if( temp.length() == HtmlDescription.FIT_TINY.length())
							continue;
						obj = CheckMail.strip( temp);
						}
					}
					
				if( obj instanceof Vector)
					{
					Vector v = (Vector) obj;
					for( int c = 0; c < v.size(); c++)
						ret.append( " ").append( v.elementAt( c));
					}
				else if( obj != null)
					ret.append( " ").append( obj.toString());
				}
			}
		
		// with more than 100 entries, the first 100 are skipped
		if( mBugHistory != null)
			{
			int start = 0;
			// With more than 100 history entries, the first 100 are left out of the index.
			if( mBugHistory.size() > 100)
				start = 100;

			for( int c = start; c < mBugHistory.size(); c++)
				{
				BugEntry be = (BugEntry) mBugHistory.elementAt( c);
				be.getIndexableString( ret, mContextId);
				} 
			}
		BugManager bm = BugManager.getInstance( mContextId);
		Vector attachments = bm.getAttachments( mId);
		for( int j = 0; attachments != null && j < attachments.size(); j++)
			{
			AttachmentDescriptor ad = (AttachmentDescriptor) attachments.get( j);
			// Filename and comment are appended with no separator between them.
			ret.append( ad.mOriginalFilename);
			ret.append( ad.mComment);
	        }

		return ret.toString();
		}
	
	/** 
		* writes out the current state of a bug
	*/
	public String currentStateString( boolean bSkipDateEntered)
		{
		StringBuffer ret = new StringBuffer(
			"Subject: "      + mSubject         + "\n" +
			"AssignedTo: "   + mCurrentAssignedTo   + "\n" +
			"Status: "       + mCurrentStatus   + "\n" +
			"Priority: "     + mPriority        + "\n" +
			"Project: "      + mProject       + "\n" +
			"Area: "         + mArea          + "\n" +
			"Environment: "  + mEnvironment   + "\n" +
			"Version: "      + mVersion       + "\n" +
			"EnteredBy: "    + mEnteredBy      + "\n" +
			"NotifyList: "   + mNotifyList    + "\n");
		if( mParent != 0)
			ret.append( "Parent: " + mParent + "\n");
		if( mRequestedDueDate != null)
			ret.append( "RequestedDueDate: " + mRequestedDueDate.getTime() + "\n");
		if( mActualCompletionDate != null)
			ret.append( "ActualCompletionDate: "+ mActualCompletionDate.getTime() + "\n");
		if( mEstimatedHours != 0)
			ret.append( "EstimatedHours: "      + mEstimatedHours + "\n");
		if( mActualHours != 0)
			ret.append( "ActualHours: "         + mActualHours    + "\n");
		if( mPercentComplete != 0)
			ret.append( "PercentComplete: "     + mPercentComplete + "\n");
		if( mChildList != null && mChildList.size() > 0)
			{
			String list = new String();
			for( int i = 0; i < mChildList.size(); i++)
				{
				if( list.length() > 0)
					list += " ";
				list = list + mChildList.elementAt( i);
				}
			if( list.length() > 0)
				ret.append( "ChildList: "           + list           + "\n");
			}
		if( mChildPosition > 0)
			ret.append( "ChildPosition: "           + mChildPosition + "\n");


		if( mBugHistory != null)
			{
			for( int c = 0; c < mBugHistory.size(); c++)
				{
				BugEntry be = (BugEntry) mBugHistory.elementAt( c);
				ret.append( be.toString( bSkipDateEntered));
				}
			}

		if( mUserFields != null && mUserFields.size() > 0)
			{
			ret.append( "USERFIELDS:\n");
			// User field block format: count, then per field either "MS,id,size" followed by one
			// line per item, or id, length and the raw value with no trailing newline.
			ret.append( ""+mUserFields.size()+"\n");

			Enumeration e = mUserFields.keys();
			while( e.hasMoreElements())
				{
				Integer i =	(Integer) e.nextElement();
				Object obj = mUserFields.get( i);

				String value = "";
				if( obj instanceof Vector)
					{
					Vector v = (Vector) obj;
					ret.append( "MS," + i + "," + v.size() + "\n");

					for( int c = 0; c < v.size(); c++)
						ret.append( v.elementAt( c) + "\n");
					}
				else
					{
					// Dates are written as epoch milliseconds.
					if( obj instanceof Date)
						value = "" + ((Date) obj).getTime();
					else
						value = obj.toString();
						
					ret.append( i+"\n");
					ret.append( value.length() + "\n");
					ret.append( value);
					}
				}
				}
		return ret.toString();
		}
	
	/**
	 * @return string representation of the bug's history
	 */
	public String toString()
		{
		String ret = "Id: "             + mId  + "\n" 
				+ currentStateString( false);
		return ret;
		}
		
	/** 
	 * clear mBugHistory to save memory so we dont lose too much mem in the bug cache
	 * @return true if it was cleared, else false
	 */
	public boolean clearBugEntries()
		{
		// The history is only dropped when the bug is larger than the cache size; a bug with no
		// history has size -1 and is kept.
		if( getBugSize() > ContextManager.getBugManager( mContextId).mBugCacheSize)
			{
			mBugHistory = null;
			return true;
			}
		return false;
		}
		
	/**
	 * @return day in may for victoria day for the specified (year)
	 */
	public static int victoriaDay( int year)
		{
		Calendar cal = Calendar.getInstance();
		// Victoria Day is the last Monday before May 25.
		int o_day = 24;
		for( ; o_day > 0; o_day--)
			{
			cal.set( year, Calendar.MAY, o_day);
			if( cal.get( Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
				break;
			}
		return o_day;
		}
			

	/**
	 * returns the day of the month of the (ord)[1st,2nd, etc.] (day)[Calendar day of week]
	 * of the (month) in the (year)
	 */
	public static int ordinalDay( int ord, int day, int month, int year)
		{
		// Returns the day of the month of the ord-th matching weekday; for a Monday in a month
		// starting on a Monday, ord 3 gives 15.
		int o = 0;
		Calendar cal = Calendar.getInstance();
		int o_day = 1;
		for( ; o < ord; o_day++)
			{
			// The loop has no upper bound on days; an ord beyond the month's count runs into the
			// following month through lenient Calendar dates.
			cal.set( year, month, o_day);
			if( day == cal.get( Calendar.DAY_OF_WEEK))
				if( ++o == ord)
					break;
			}
		return o_day;
		}
	
	public static boolean holidayObserved( int holidayCode)
		{
		Hashtable observedHolidays = ConfigInfo.getInstance( 0).loadObservedHolidays();

		if( observedHolidays == null)
			{
			// With no observed-holiday table, only codes 0 through 10 apply.
			if( holidayCode <= 10)
				return true;
			}
		else
			if( ConfigInfo.getInstance( 0).mObservedHolidays.get( ""+holidayCode) != null)
				return true;
				
		return false;
		}
			

	/**
	 * function to decide whether this day is a holiday
	 */
	public static boolean holiday( int day, int month, int year)
		{
		ConfigInfo.getInstance( 0).loadObservedHolidays();

		if( month == Calendar.JANUARY && day == 1 && holidayObserved( NEWYEARS))
			return true;
		if( month == Calendar.JANUARY && day == 2 && holidayObserved( DAYAFTERNEWYEARS))
			return true;
		if( month == Calendar.FEBRUARY && holidayObserved( FAMILYDAY) && day == ordinalDay( 3, Calendar.MONDAY, month, year))
			return true;

		// The Easter check is in an if-else chain, so in March and April no later checks run; none
		// of them apply to those months.
		if( (month == Calendar.MARCH || month == Calendar.APRIL) && holidayObserved( EASTER))
			{
			// Easter Monday and Good Friday
			Calendar holyDay = findHolyDay( year);
			// Easter Sunday +1 is Easter Monday, then -3 from there is Good Friday.
			holyDay.add( Calendar.DATE, 1);
			
			if( day == holyDay.get( Calendar.DAY_OF_MONTH) && month == holyDay.get( Calendar.MONTH))
				return true;

			holyDay.add( Calendar.DATE, -3);
			if( day == holyDay.get( Calendar.DAY_OF_MONTH) && month == holyDay.get( Calendar.MONTH))
				return true;
			}
		else if( month == Calendar.MAY && (holidayObserved( VICTORIADAY) || holidayObserved( MEMORIALDAY)))
			{
			int check = victoriaDay( year);
			if( check == day && holidayObserved( VICTORIADAY))
				return true;
			// Memorial Day is taken as seven days after that Monday, which always lands on May 25
			// to 31, so on the last Monday of May.
			if( day == check+7 && holidayObserved( MEMORIALDAY))
				return true;
			}
		else
			{
			if( month == Calendar.JULY && day == 1 && holidayObserved( CANADADAY))
				return true;
			if( month == Calendar.JULY && day == 4 && holidayObserved( INDEPENDENCEDAY))
				return true;
			if( month == Calendar.JULY && day == 3 && holidayObserved( DAYBEFORE_INDEPENDENCEDAY))
				return true;
			if( month == Calendar.AUGUST && holidayObserved( CIVICHOLIDAY) && day == ordinalDay( 1, Calendar.MONDAY, month, year))
				return true;
			if( month == Calendar.SEPTEMBER && holidayObserved( LABOURDAY) && day == ordinalDay( 1, Calendar.MONDAY, month, year))
				return true;
			if( month == Calendar.OCTOBER && holidayObserved( THANKSGIVING) && day == ordinalDay( 2, Calendar.MONDAY, month, year))
				return true;
			if( month == Calendar.NOVEMBER && holidayObserved( REMEMBERANCE) && day == 11)
				return true;
			if( month == Calendar.NOVEMBER && holidayObserved( US_THANKSGIVING) && day == ordinalDay( 4, Calendar.THURSDAY, month, year))
				return true;
			// Black Friday is the day after the fourth Thursday of November.
			if( month == Calendar.NOVEMBER && holidayObserved( BLACKFRIDAY) && day == ordinalDay( 4, Calendar.THURSDAY, month, year) + 1)
				return true;
			if( month == Calendar.DECEMBER && day == 24 && holidayObserved( CHRISTMASEVE))
				return true;
			if( month == Calendar.DECEMBER && day == 25 && holidayObserved( CHRISTMASDAY))
				return true;
			if( month == Calendar.DECEMBER && day == 26 && holidayObserved( BOXINGDAY))
				return true;
			if( month == Calendar.DECEMBER && day == 27 && holidayObserved( DEC27))
				return true;
			if( month == Calendar.DECEMBER && day == 28 && holidayObserved( DEC28))
				return true;
			}
		return false;
		}
			
	/**
	 * @param days days to be added to the current date and returned
	 */
	public static Date addDays( int days)
		{
		return addDays( (Date)null, days);
		}
	
	/**
	 * @param days days to be added to the date (current date if null) and returned
	 */
	public static Date addDays( Date date, int days)
		{
		Calendar cal = Calendar.getInstance();
		if( date != null)
			cal.setTime( date);
		cal.add( Calendar.DATE, days);
		return cal.getTime();
		}

	/**
	 * @param days days to be added to the current date and returned. weekends and
	 * holidays are not counted
	 */
	public static Date addBusinessDays( int days)
		{
		return addBusinessDays( (Date)null, days);
		}

	public static Date addBusinessDays( Date date, int days)
		{
		Calendar cal = Calendar.getInstance();
		if( date != null)
			cal.setTime( date);

		int increment = days >= 0 ? 1 : -1;
		int workingDays = days;
		// Weekends and holidays are stepped over without counting; for negative days the count
		// moves up toward zero.
		while( workingDays != 0)
			{
			cal.add( Calendar.DATE, increment);
			int day = cal.get( Calendar.DAY_OF_MONTH);
			int month = cal.get( Calendar.MONTH);
			int year = cal.get( Calendar.YEAR);
			int dow = cal.get( Calendar.DAY_OF_WEEK);
			if( dow == Calendar.SATURDAY ||
				dow == Calendar.SUNDAY ||
				holiday( day, month, year))
					continue;
				
			if( days > 0)
				workingDays--;
			else
				workingDays++;
			}

		return cal.getTime();
		}
		
    /** 
     * Determines Easter Sunday for the Christian Era.
     * @param year the wanted year ( > 1582 )
     * @return a <code>java.util.GregorianCalendar</code> object representing the day of Easter Sunday
     */
	public static final Calendar findHolyDay(int year)
		{
		// The computation only holds for Gregorian years after 1582.
		if (year <= 1582)
			throw new IllegalArgumentException("Algorithm invalid before April 1583");
	
		// Golden number runs 1..19; for a year of 2000 it is 2000 % 19 + 1 = 6.
		int golden = (year % 19) + 1; // The Golden Number of the year in the 19 year lunar cycle
		// century is one-based here, so a year of 2000 gives 21, which feeds the solar (x) and
		// lunar (z) corrections.
		int century = year / 100 + 1;
		int x = 3 * century / 4 - 12;
		int z = (8 * century + 5) / 25 - 5;
		int d = 5 * year / 4 - x - 10;
		int epact = (11 * golden + 20 + z - x) % 30;
		// Epact adjustment: 25 with a golden number above 11, or 24, moves up by one so the
		// paschal full moon never lands one day too late.
		if( (epact == 25 && golden > 11) || epact == 24)
			epact++;

		// n starts as the March day of the paschal full moon; values below 21 are pushed a lunar
		// month forward, then n is advanced to the following Sunday. Days past 31 roll into April,
		// so n = 35 gives April 4.
		int n = 44 - epact;
		n += 30 * (n < 21 ? 1 : 0);
		n += 7 - (d + n) % 7;

		if( n > 31)
			return new GregorianCalendar( year, Calendar.APRIL, n - 31);

		return new GregorianCalendar( year, Calendar.MARCH, n);
		}

    /** 
     * adds a number of months to a date
	 * @param d date to be added to
	 * @param months number of months to add, as a string
	 */
	public Date addMonthsToDate( Date d, String months)
		{
		// Fractional months are truncated toward zero, so "2.9" adds 2.
		return addMonthsToDate( d, (int) Double.parseDouble( months));
		}

	public Date addMonthsToDate( Date d, int months)
		{
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.add( Calendar.MONTH, months);
		return cal.getTime();
		}

	/**
	 * will return a vector of direct descendents of this bug
	 */
	public Vector getChildren()
		{
		return ContextManager.getBugManager( mContextId).getChildren( mId);
		}
		
	public boolean recalcPM()
		{
		Properties props = ContextManager.getGlobalProperties( mContextId);
		// With regularFieldsForPM set, plan fields are not rolled up from children.
		if( "1".equals( props.getProperty( "regularFieldsForPM")))
			return false;
		BugManager bm = ContextManager.getBugManager( mContextId);
		boolean ret = false;

		Date  newLastActual = null;
		Date  newRequested = null;
		double newPercentComplete = 0;
		double newEstimated = 0;
		double newActual = 0;
		boolean first = true;
			
		Vector v = bm.getChildren( mId);
		if( v == null)
			{
			mRequestedDueDate = null;
			mActualCompletionDate = null;
			mPercentComplete = 0;
			mEstimatedHours = 0;
			mActualHours = 0;
			
			return true;
			}

		Enumeration e = v.elements();
		while( e.hasMoreElements())
			{
			BugStruct bs = (BugStruct) e.nextElement();
			BugStruct lastState = bs;

			newEstimated+= lastState.mEstimatedHours;
			newActual+= lastState.mActualHours;

			if( lastState.mRequestedDueDate != null &&
				(newRequested == null || lastState.mRequestedDueDate.after( newRequested)))
				newRequested = lastState.mRequestedDueDate;

			// Percent complete is weighted by estimate: children at 50% of 10 h and 100% of 30 h
			// give (500+3000)/40 = 87.5.
			newPercentComplete+= lastState.mPercentComplete * lastState.mEstimatedHours;

			// The first child sets the completion date. If that child has none, the date stays
			// null, because the later branch requires a non-null date.
			if( first)
				{
				first = false;
				newLastActual = lastState.mActualCompletionDate;
				}
			else if( newLastActual != null &&
						lastState.mActualCompletionDate != null &&
						lastState.mActualCompletionDate.after( newLastActual))
				{
				newLastActual = lastState.mActualCompletionDate;
				}
			}

		// Zero total estimate gives 0% rather than dividing by zero.
		if( newEstimated == 0)
			newPercentComplete = 0;
		else
			newPercentComplete/=newEstimated;

		if( newPercentComplete != mPercentComplete)
			{
			ret = true;
			mPercentComplete = newPercentComplete;
			}
			
		if( newEstimated != mEstimatedHours)
			{
			ret = true;
			mEstimatedHours = newEstimated;
			}
				
			if( newActual != mActualHours)
			{
			ret = true;
			mActualHours = newActual;
			}

		if( !dateEquals( newLastActual, mActualCompletionDate))
				{
				ret = true;
				mActualCompletionDate = newLastActual;
				}

		if( !dateEquals( newRequested, mRequestedDueDate))
				{
				ret = true;
				mRequestedDueDate = newRequested;
				}

		return ret;
		}

	private boolean dateEquals( Date d1, Date d2)
		{
		if( d1 == null && d2 == null)
			return true;
		if( d1 != null)
			return d1.equals( d2);
		if( d2 != null)
			return d2.equals( d1);
		return false;
		}

	public Date getDateField( int fieldId)
		{
		Date ret = null;
		try
			{
			// Ids above 100 are user field ids offset by 100; lower ids index built-in Date fields
			// by reflection. Any failure gives null.
			if( fieldId > 100)
				{
				Object newVal = getUserField( fieldId - 100.0);
				UserField uf = BugManager.getInstance(mContextId).getField( fieldId - 100);
				if(uf != null && uf.mType == UserField.CUSTOM_TYPE)
					ret = uf.getCustomUserField().getDate( this, 0, 0);
				else
					ret = new Date( ((Long)newVal).longValue());
				}
			else
				{
				Field c1field = (Field) MainMenu.mFieldTable.get( new Integer(fieldId));
				if( c1field.getType() == Date.class)
					ret = (Date) c1field.get( this);
				}
			}
		catch( Exception ex)
			{}
		return ret;
		}

	/** 
	 * @return the elapsed time of this bug in days
		*/
	public int getElapsedTime()
		{
		return BugManager.getElapsedTime( this);
		}

	public long getElapsedTimeSeconds()
		{
		return BugManager.getElapsedTimeSeconds( this);
		}

	/**
		* @return number of seconds since this bug was last modified
		*/
	public long getSecondsSinceLastModified()
		{
		return (System.currentTimeMillis() - mDateLastModified.getTime()) / 1000L;
		}

	/**
		* @return calculated value for bugs rank
		*/
	public double getRank()
		{
		// The rank is recomputed when it is unset or older than 5 seconds; a computed rank of
		// exactly 0 is always recomputed.
		if( mRankCache == 0 || System.currentTimeMillis()-mRankCacheTime > 5000)
			{
			calculateBugRank();
			}

		return mRankCache;
		}

/**
 * the next id count of this bug's project, formatted with 
 * <code>leadingZeros</code> leading zeros, or "-1" on error
 */
	public String getNextIdForProject( int leadingZeros)
		{
		try
			{
			Project p = ContextManager.getBugManager( mContextId).getProject( mProject);
			DecimalFormat df = Project.getLeadingZeroDecimalFormat( leadingZeros);
			return df.format( p.getCount());
			}
		catch( Exception ex)
			{
			}
		return "-1";
		}
		
	/**
		* calculate the rank of this bug, used to sort bugs on the front page
		*/
	private void calculateBugRank()
		{
		BugManager bm = ContextManager.getBugManager( mContextId);
		
		Properties props = ContextManager.getGlobalProperties( mContextId);
		String formula = props.getProperty( "RankFormula");
		if( formula != null && formula.length() > 0)
			{
			formula = CheckMailSearch.substitute( 
					props.getProperty( "RankFormula"),
					"<SUB NL>", "\r\n");
			try 
				{
				BugStruct bs = this;
				// OGNL runs against a fully loaded copy when this bug's history was cleared.
				if( mBugHistory == null)
					bs = bm.loadBug( mId);
				Object obj = Ognl.getValue( formula, bs);
				mRankCache = Double.valueOf( obj.toString()).doubleValue();
				}
			catch( Exception ex) 
				{
				ExceptionHandler.addMessage( "Problem with rank formula (C:" + mContextId + " [" + formula + "]");
				ExceptionHandler.addMessage( ex.toString());
				mRankCache = defaultRank();
				}
			}
		else
			mRankCache = defaultRank();
			
		mRankCacheTime = System.currentTimeMillis();
		}

	private long defaultRank()
		{
		// A higher priority number lowers the rank and each open day raises it: priority 2 open 5
		// days gives 85.
		return 100 - mPriority *10 + getElapsedTime();
		}
	
	
	/**
		* returns this bugs' status on the specified date. 
		* @param dt date to test
		*/
	public String getStatusOnDate( Date dt) throws Exception
		{
		BugStruct bs= this;

		if( mBugHistory == null)
			{
			BugManager bm = ContextManager.getBugManager( mContextId);
			bs = bm.loadBug( mId);
			}

		String lastStatus = "";

		// The status returned is the one from the last entry strictly before dt; a date at or
		// before the first entry gives "".
		for( int c = 0; c < bs.mBugHistory.size(); c++)
			{
			BugEntry be = (BugEntry) bs.mBugHistory.elementAt( c);
			if( be.mWhen.before( dt))
				lastStatus = be.mStatus;
			else
				return lastStatus;
			}

		return lastStatus;
		}

	/** returns the approximate size of this bug in characters */
	public long getBugSize()
		{
		if( mBugHistory == null || mBugHistory.size() == 0)
			return -1;
		long sz = 0;
		for( int c = 0; c < mBugHistory.size(); c++)
			{
			BugEntry be = (BugEntry) mBugHistory.elementAt( c);
			sz+= be.mDescription.length();
			if( be.mUserFields != null)
				{
				Enumeration e = be.mUserFields.keys();
				while( e.hasMoreElements())
					{
					Object key = e.nextElement();
					Object value = be.mUserFields.get( key);
					
					sz+= key.toString().length();
					if( value != null)
						sz+= value.toString().length();
					}
				}
			}
		return sz;
		}	

	/**
		* @param bs bugStruct to be added to child list
		* @return the position of the child in the childlist, 1-indexed
		* @throws IOException if a new bug id can't be assigned
		*/
	public int addChild( BugStruct bs) throws IOException
		{
		long id = bs.mId;
		// A new bug with no id gets one assigned here, but the id is not stored back into bs.
		if( id < 0)
			{
			BugManager bm = BugManager.getInstance( bs.mContextId);
			id = bm.nextBugId( bs);
			}
		// A child already in the list keeps its position; positions are 1-based and 0 means
		// absent.
		int index = getChildPosition( id);
		if( index > 0)
			return index;
		if( mChildList == null)
			mChildList= new Vector();
		mChildList.addElement( new Long( id));

		return mChildList.size();
		}

	/**
		* @return the index of this id in the childlist or 0 if it's not found.
		* 		not found index is 0.  found index is 1-indexed
		* @param id id of the child to test for inclusion
		*/
	public int getChildPosition( long id)
		{
		Long next;
		for( int i = 0; mChildList != null && i < mChildList.size(); i++)
			{
			next = (Long) mChildList.elementAt( i);
			if( next.longValue() == id)
				return i + 1;
			}
		return 0;
		}

	public String getUniqueParentId()
		{
		String parent = ""+mParent;
		if( parent.equals( "0"))
			{
			return "0";
			}
		else
			{
			try
				{
				BugManager bm = ContextManager.getBugManager( mContextId);
				BugStruct temp = bm.getBugFromBugTable( mParent);
				parent = Project.getUniqueProjectId( temp);
				}
			catch( Exception e) {}
			}
		return parent;
		}

	/**
		* gets the state of a bug
		* @param field one of the MainMenu field constants, or a user field id + 100
		*/
	public Object getColumnValue( Request req, Integer field)
		{
		if( field.equals( MainMenu.ID))
			{
			return new Long( mId);
			}
		else if( field.equals( MainMenu.SUBJECT))
			{
			return mSubject;
			}
		else if( field.equals( MainMenu.ASSIGNEDTO))
			{
			return mCurrentAssignedTo;
			}
		else if( field.equals( MainMenu.ENTEREDDATE))
			{
			return mDateEntered;
			}
		else if( field.equals( MainMenu.ENTEREDBY))
			{
			return mEnteredBy;
			}
		else if( field.equals( MainMenu.PROJECT))
			{
			return mProject;
			}
		else if( field.equals( MainMenu.AREA))
			{
			return mArea;
			}
		else if( field.equals( MainMenu.VERSION))
			{
			return mVersion;
			}
		else if( field.equals( MainMenu.ENVIRONMENT))
			{
			return mEnvironment;
			}
		else if( field.equals( MainMenu.DATELASTMODIFIED))
			{
			return mDateLastModified;
			}
		else if( field.equals( MainMenu.STATUS))
			{
			return mCurrentStatus;
			}
		else if( field.equals( MainMenu.PRIORITY))
			{
			return new Long( mPriority);
			}
		else if( field.equals( MainMenu.REQUESTEDDUEDATE))
			{
			return mRequestedDueDate;
			}
		else if( field.equals( MainMenu.ACTUALCOMPLETIONDATE))
			{
			return mActualCompletionDate;
			}
		else if( field.equals( MainMenu.ESTIMATEDHOURS))
			{
			return new Double( mEstimatedHours);
			}
		else if( field.equals( MainMenu.ACTUALHOURS))
			{
			return new Double( mActualHours);
			}
		else if( field.equals( MainMenu.ELAPSEDTIME))
			{
			return new Integer( getElapsedTime());
			}
		else if( field.equals( MainMenu.NOTIFYLIST))
			{
			return mNotifyList;
			}
		else if( field.equals( MainMenu.REJECTEDCOUNT))
			{
			return new Integer( mRejectedCount);
			}
		else if( field.equals( MainMenu.PERCENTCOMPLETE))
			{
			return new Double( mPercentComplete);
			}
		else if( field.equals( MainMenu.PARENT))
			{
			return new Long( mParent);
			}
		else if( field.equals( MainMenu.LASTMODIFIEDBY))
			{
			return mLastModifiedBy;
			}
		else if( field.equals( MainMenu.RANK))
			{
			return new Double( getRank());
			}
		else if( field.intValue() >= 100)
			{
			return getUserField( field.intValue() - 100);
			}

		return null;
		}

	/**
	 * reduces a notify list containing [tags] to a plain comma separated list
	 */
	public static String validateNotifyList( int contextId, String in)
		{
		// Only lists containing brackets are rebuilt; plain lists pass through unchanged.
		if( in.indexOf( "[") > -1)
			{
			Vector v = tokensOnlyVec( contextId, in);
			in = listFromVec( contextId, v);
			}

		return in;
		}

	/**
	 * puts input userids into user [tag] format if available
	 */
	public static String notifyListWithTags( int contextId, String in, String sep)
		{
		if( in == null)
			in = "";
		String nList = "";
		if( in.indexOf( "[") > -1)
		{
			Vector v = tokensOnlyVec( contextId, in);
			in = listFromVec( contextId, v);
		}
		StringTokenizer st = new StringTokenizer( in, ",");
		BugManager bm = BugManager.getInstance( contextId);
		while( st.hasMoreElements())
			{
			String token = st.nextToken(); // this is the userid
			if( nList.length() > 0)
				nList+= sep;

			UserProfile up = bm.getUserProfile( token);
			if( up != null)
				{
				if( up.mUserTag != null && up.mUserTag.length() > 0)
					{
					String tagNoComma = Util.replaceString( up.mUserTag, ",", " ");

					if( ContextManager.getGlobalProperties( contextId).get( "showUserTagsFirst") != null)
						nList += tagNoComma + " " + "[" + up.mLoginId + "]";
					else
						nList += up.mLoginId + " " + "[" + tagNoComma + "]";
					}
				else
					nList+= up.mLoginId;
				}
			else
				nList += token;
			}
		return nList;
		}
		
	/** takes incoming lines and turns them into comma-separated names 
	 *  items marked with * are put into oneTime[0] instead
	 *  @return everything except things that end with *'s
	 */
	public static String extractNotifyElements( Request req, int contextId, String in, String[] oneTime)
		{
		String notifyList = new String();
		// will hold all of the items marked with *'s
		oneTime[ 0] = new String();

		Hashtable uniqueTokens = new Hashtable();
		StringTokenizer st = new StringTokenizer( in, "\r\n");
		while( st.hasMoreTokens())
			{
			Vector v = tokensOnlyVec( contextId, st.nextToken());
			for( int i = 0; i < v.size(); i++)
				{
				String next = (String)v.elementAt( i);

				// An item counts as one-time if it ends with * or is followed by * or ]* anywhere
				// in the input.
				if( next.endsWith( "*") || in.indexOf( next + "*") > 0 || in.indexOf( next + "]*") > 0)
					{
					if( oneTime[ 0].length() > 0)
						oneTime[ 0]+= ',';

					if( next.endsWith( "*"))
						next = next.substring( 0, next.length() - 1);

					oneTime[ 0] += next;
					}
				else
					{
					// The separator is added before the duplicate check, so a repeated name leaves
					// a doubled comma.
					if( notifyList.length() > 0)
						notifyList+= ',';

					if( uniqueTokens.get( next) == null)
						{
						notifyList = notifyList + next;   
						uniqueTokens.put( next, "1");
						}
					}
				}
			}

		return notifyList;
		}
		
	public static String listFromVec( int contextId, Vector v)
	{
		String out = new String();
		for( int i = 0; i < v.size(); i++)
		{
			if( out.length()>0)
				out+= ",";
			out+= (String) v.elementAt( i);
		}
		return out;
	}
	
	/**
	* adds str to v unless it is already there, ignoring case
	*/
	public static void addIfNotThereAlready( Vector v, String str)
	{
		boolean exists = false;
		for( int i = 0; i < v.size(); i++)
			if( v.elementAt( i).toString().toLowerCase().equals( str.toLowerCase()))
				exists = true;
				
		if( !exists)
			v.addElement( str);
	}
		
	/**
	 * checks a "user [tag]" token and adds the matching user or group to v
	 * @return true if the token was recognised
	 */
	public static boolean checkToken( int contextId, String token, Vector v, String buildup)
		{
		BugManager bm = BugManager.getInstance( contextId);
		
		String oneTime = "";
		if( token.endsWith( "*"))
			{
			token = token.substring( 0, token.length() - 1);
			oneTime = "*";
			}
		
		int openBracket = token.lastIndexOf( "[");
		int closeBracket = token.lastIndexOf( "]");
		String sInside = "";
		// The bracket must not be the first character. If both outside and inside parts name users
		// or groups, showUserTagsFirst picks which one is stored.
		if( openBracket > 0 && closeBracket > openBracket)
			{
			String sBefore;
			sInside= token.substring( openBracket+1, closeBracket); 
			if( sInside.endsWith( "*"))
				{
				sInside = sInside.substring( 0, sInside.length() - 1);
				oneTime = "*";
				}
				
			sBefore = buildup + token.substring( 0, openBracket).trim(); 
			if( sBefore.endsWith( "*"))
				{
				sBefore = sBefore.substring( 0, sBefore.length() - 1);
				sBefore= sBefore.trim();
				oneTime = "*";
				}
			
			if( (bm.getUserProfile( sBefore) != null || (bm.getGroup( sBefore) != null)) &&
				bm.getUserProfile( sInside) != null)
				{
				Properties props = ContextManager.getGlobalProperties( contextId);
				if( props.get( "showUserTagsFirst") != null)
					addIfNotThereAlready( v, sInside + oneTime);
				else
					addIfNotThereAlready( v, sBefore + oneTime);

				return true;
				}
			else
				{
				if( bm.getUserProfile( sBefore) != null || (bm.getGroup( sBefore) != null))
					{
					addIfNotThereAlready( v, sBefore + oneTime);
					return true;
					}
				if( bm.getUserProfile( sInside) != null)
					{
					addIfNotThereAlready( v, sInside + oneTime);
					return true;
					}
				}
			}
		return false;
		}
		
	public static String clearBuildup( String buildup, Vector v)
		{
		if( buildup.indexOf( "[") < 0 && buildup.indexOf( "]") < 0)
			{
			StringTokenizer st = new StringTokenizer( buildup, ",");
			while( st.hasMoreElements())
				{
				String tok = st.nextToken();
				v.addElement( tok);
				}
			}
			
		return "";
		}
	/** 
		* break down into a list of userids the csv list (which could contain [tags])
	*/
	public static Vector tokensOnlyVec( int contextId, String in)
		{
		Vector v = new Vector();
		try {
			BugManager bm = BugManager.getInstance( contextId);
			
			// Commas, semicolons and colons all separate entries.
			StringTokenizer st = new StringTokenizer( in, ",;:");
			// tokens that are not users are joined until they form a recognisable entry
			String buildup = "";
			while( st.hasMoreElements())
				{
				String token = st.nextToken(); // this is the userid
				if( checkToken( contextId, token, v, buildup))
					{
					buildup = "";
					continue;
					}
				else
					{
					String t = token.trim();
					// Tokens that are not users, groups, email-like or <SUB markers accumulate in
					// buildup, since a "name [tag]" may have been split on separators.
					if( bm.getUserProfile( t) == null && (bm.getGroup( t) == null) &&
						(!(t.indexOf( "@") > 1 && t.indexOf( ".") > 0))
						&&
						t.indexOf( "<SUB") != 0)
						{
						buildup+= token;
						if( checkToken( contextId, buildup, v, ""))
							{
							buildup = "";
							continue;
							}
						
						// With no brackets in the input, unmatched text is added as it stands.
						if( buildup.length() > 0)
							if( in.indexOf("[") < 0 && in.indexOf( "]") < 0)
								{
								addIfNotThereAlready( v, buildup.trim());

								// and clear it out
								buildup = "";
								}
							}
						else
						{
						addIfNotThereAlready( v, t);
						buildup = "";
						}
					}
				}
		} catch( Exception ex) {ExceptionHandler.handleException( ex);}

		return v;
		}

	/**
		* @return the first description of this bug
		*/
	public String firstDescription( UserProfile up)
		{
		return firstDescription( up, false);
		}
	
	/** 
	 * @return the first description of this bug, prefixed by date and author
	 * */
	public String firstDescription( UserProfile up, boolean ignoreFirstNonBlank)
		{
		if( mBugHistory != null)
			{
			Properties props = ContextManager.getGlobalProperties( mContextId);

			BugEntry be = null;
			for( int i = 0; i <= mBugHistory.size()-1; i++)
				{
				be = (BugEntry)mBugHistory.elementAt( i);

				// With firstNonBlankDescription set, blank descriptions are skipped.
				if( !ignoreFirstNonBlank && props.getProperty( "firstNonBlankDescription") != null &&
					be.mDescription.trim().length() <= 0)
					continue;

				// ignoreFirstNonBlank without the property returns the raw first description
				// without a header.
				if( ignoreFirstNonBlank && props.getProperty( "firstNonBlankDescription") == null)
					return be.mDescription;
					
				SimpleDateFormat sdf = com.other.ModifyBug.getShortDateTimeFormat( up);

				return ( "----" + sdf.format( be.mWhen) + " " + be.mWho + ":\r\n" + be.mDescription);
				}
			}
		return "";
		}

	public String getHierarchyChildVal( int childId, String parentVal)
		{
		HierarchyStruct hs = BugManager.getInstance( mContextId).getHierarchyStruct( childId);
		if( hs != null)
			{
			UserField uf = BugManager.getInstance( mContextId).getField( hs.mChildId-100);

			try 
				{ 
				Enumeration e = uf.mList.keys();
				String childVal;
				while( e.hasMoreElements())
					{
					childVal = (String) e.nextElement();
					if( hs.mFlags.get( parentVal+":" + childVal) != null)
						return childVal;
					}
				} 
			catch( Exception ex) 
				{ 
				ExceptionHandler.handleException( ex);
				}
			}
		return "";
		}


	/** 
		* return the elapsed time between the time when state 1 was set and when state2 was set.
		*/
	public long elapsedTimeBetweenStates( int fieldId, String value1, String value2, String format)
		{
		Date d1 = dateLastChangedTo( fieldId, value1);
		Date d2 = dateLastChangedTo( fieldId, value2);

		return elapsedTimeBetweenDates( d1, d2, format);
		}
	
	/** format "h" = "hours", "d" = "days", "m" = "minutes", "s" = "seconds" (default)
	 */
	public long timeUsingFormat( long ret, String format)
		{
		format = format.toLowerCase();
		// Milliseconds are divided down and truncated: 5400000 ms with "h" gives 1.
		int mod = 1000;
		if( format.equals( "m"))
			mod *= 60;
		if( format.equals( "h"))
			mod *= 60 * 60;
		if( format.equals( "d"))
			mod *= 60 * 60 * 24;

		ret = ret / mod;
		
		return ret;
		}

	/** format accepts "m" (minutes), "h" (hours), "d" (days)
	 */
	public long elapsedTimeBetweenDates( Date d1, Date d2, String format)
		{
		if( d1 == null || d2==null)
			return 0;
			
		// Only the absolute difference is returned; a missing date gives 0.
		long ret = timeUsingFormat( d2.getTime() - d1.getTime(), format); 

		// always return the absolute difference
		if( ret < 0)
			ret*= -1;
		
		return ret;
		}

	/** 
	 * return days. if you need hours, call elapsedHoursBetweenDates()
	 * @param boolean skipHolidays
	 * @param boolean skipWeekends
	 */
	public long elapsedDaysBetweenDates( Date d1, Date d2, boolean skipHolidays, boolean skipWeekends, int context)
		{
		return Util.calendarDaysBetween( d1, d2, skipHolidays, skipWeekends, context);
		}

	/** 
	 * return days. if you need hours, call elapsedHoursBetweenDates()
	 */
	public long elapsedDaysBetweenDates( Date d1, Date d2, int context)
		{
		return Util.calendarDaysBetween( d1, d2, context);
		}

	public double elapsedHoursBetweenDates( Date d1, Date d2, int context)
		{
		return elapsedHoursBetweenDates( d1, d2, false, false, context);
		}

	/** 
	 * return hours.
	 * @param boolean skipHolidays
	 * @param boolean skipWeekends
	 */
	public double elapsedHoursBetweenDates( Date d1, Date d2, boolean skipHolidays, boolean skipWeekends, int context)
		{
		return Util.calendarHoursBetween( d1, d2, skipHolidays, skipWeekends, context);
		}

	/** 
	 * date fieldId changed to value1 
 	 */
	public Date dateChangedTo( int fieldId, String value1)
		{
		return dateChangedTo( fieldId, value1, null, false);
		}
	
	/** 
	 * date fieldId changed from value1 to value2
 	 */
	public Date dateChangedTo( int fieldId, String value1, String value2)
		{
		return dateChangedTo( fieldId, value1, value2, false);
		}
	
	/** 
	 * date fieldId last changed to value1 
 	 */
	public Date dateLastChangedTo( int fieldId, String value1)
		{
		return dateChangedTo( fieldId, value1, null, true);
		}
	
	/** 
	 * date fieldId last changed from value1 to value2
 	 */
	public Date dateLastChangedTo( int fieldId, String value1, String value2)
		{
		return dateChangedTo( fieldId, value1, value2, true);
		}
	

	/** 
		* @param relatedTrackField relationship field
		* @return 1 if the specified id exists in the relationship field, else 0
		*/
	public int isRelatedItem( int relatedTrackField, int id)
		{
		String val = (String) getUserField( relatedTrackField);
		if( val == null || val.length() == 0)
			return 0;

		UserField uf = BugManager.getInstance( mContextId).getField( relatedTrackField);
		if( uf != null && (uf.mType == UserField.PARENTTRACK_TYPE || uf.mType == UserField.CHILDTRACK_TYPE))
			{
			ContextManager.getBugManager( uf.mOtherTrack);
			StringTokenizer st = new StringTokenizer( val);
			while( st.hasMoreTokens())
				{
				String toke = st.nextToken();
				long otherId = Long.parseLong( toke);

				if( otherId == id)
					return 1;
				}
			}
		else
			return 0;

		return 0;
		}
	/**
	 * 
		* 1 if all relationshipfield items have a hidden
		* current status
		* @param relatedTrackField relationship field
		*/
	public int relatedItemsClosed( int relatedTrackField)
		{
		String val = (String) getUserField( relatedTrackField);
		if( val == null || val.length() == 0)
			return 1;

		UserField uf = BugManager.getInstance( mContextId).getField( relatedTrackField);
		if( uf != null && (uf.mType == UserField.PARENTTRACK_TYPE || uf.mType == UserField.CHILDTRACK_TYPE))
			{
			Vector v = new Vector();
			BugManager otherBm = ContextManager.getBugManager( uf.mOtherTrack);
			BugStruct otherBs;
			String hidden = ContextManager.getInstance().getContext( otherBm.mContextId).
				getLanguageStringConverted( "sHiddenComparison", null);
			StringTokenizer st = new StringTokenizer( val);
			while( st.hasMoreTokens())
				{
				String toke = st.nextToken();
				long otherId = Long.parseLong( toke);
				otherBs = otherBm.getBugFromBugTable( otherId);

				// A status counts as hidden if it appears followed by a comma or ends the list.
				// Any related item not in a hidden status gives 0.
				if( hidden.indexOf( otherBs.mCurrentStatus+",") < 0 &&
					!hidden.endsWith( otherBs.mCurrentStatus))
					return 0;
				}
			}
		else
			return 1;

		return 1;
		}

	public boolean checkForValue( Object obj, String value)
		{
		boolean found = false;
		if( obj instanceof Vector)
			{
			Vector v = (Vector) obj;
			if( v.contains( value))
				found = true;
			}
		else if( obj != null && obj.equals( value))
			found = true;
		return found;
		}
		
	public boolean checkContains( Object obj, String s)
		{
		// Without a comma, s is one value to match. With commas, obj matches when it appears
		// before a comma or after one, so parts of longer names can also match.
		if( s.indexOf( ",") < 0)
			return checkForValue( obj, s);
		
		if( s.contains( obj.toString()+",") || s.contains( ","+obj.toString()))
			return true;
			
		return false;
		}

	/** 
	 * time the bug is in the state "value"
	 */
	public long timeInState( int fieldId, String value)
		{
		return timeInState( fieldId, value, null);
		}
	
	/** 
	 * time the bug is in the state "value"
	 * @see timeUsingFormat
	 */
	public long timeInState( int fieldId, String value, String format)
		{
		Date d = null;
		BugStruct fullBug = this;
		long elapsedTime = 0;
		BugEntry lastEntry = null;
		// Items with negative ids have no history to measure.
		if( mId < 0) // global bug entry
			return 0;
			
		try { fullBug = ContextManager.getBugManager( mContextId).getFullBug( mId); } catch( Exception ex) { ExceptionHandler.handleException( ex); }
		Object lastValue = null;
		if( fullBug.mBugHistory != null)
			{
			BugEntry be = null;
			try
				{
				for( int i = 0; i < fullBug.mBugHistory.size(); i++)
					{
					be= (BugEntry) fullBug.mBugHistory.elementAt( i);

					// ok  make sure to skip 1st since it is in no state
					if( i != 0)
						{
						lastValue = lastEntry.getEntryValue( mContextId, fieldId);

						if( checkContains( lastValue, value)) 
							elapsedTime+=be.mWhen.getTime() - lastEntry.mWhen.getTime(); 
						}
					lastEntry = be;
					}
					
				// now take care of the last one
				lastValue = lastEntry.getEntryValue( mContextId, fieldId);
				if( checkContains( lastValue, value))
					{
					Date now = new Date();
					elapsedTime+= now.getTime() - lastEntry.mWhen.getTime();
					}

				if( format != null)
					elapsedTime= timeUsingFormat( elapsedTime, format);
				} catch( Exception ex) { ExceptionHandler.handleException( ex); }
			}
		return elapsedTime;
		}

	/**
	 * @return the id of the field in the comma separated list that changed last, 0 if none
	 */
	public int fieldLastChanged( String fieldNumString)
		{
		int lastChanged = 0;
			String fieldIds[] = fieldNumString.split( ",");
			Date max = null;
			for( int i = 0; i < fieldIds.length; i++)
				{
				try
					{
					int id = Integer.parseInt( fieldIds[ i]);
					Date d = dateLastChanged( id);
					if( d != null && (max == null || d.after( max)))
						{
						max = d;
						lastChanged = id;
						}
					}
				catch( Exception ex)
					{
					}
				}
		return lastChanged;
		}

	/**
	 * Last date a user field changed to anything
	 */
	public Date dateLastChanged( int fieldId)
		{
		return dateChangedTo( fieldId, null, null, true);
		}

	/**
		* Returns the date when a field changed to a certain value
		* @param fieldId field to be tested
		* @param value1 value the field changed to, or with value2 the value it changed from
		* @param value2 value the field changed to from value1
		* @param last whether the last such change is wanted rather than the first
	 	*/
	public Date dateChangedTo( int fieldId, String value1, String value2, boolean last)
		{
		Date d = null;
		String current = null;
		Object previous = null;
		BugStruct fullBug = this;
		if( mId < 0) // global bug entry
			return null;
		try { fullBug = ContextManager.getBugManager( mContextId).getFullBug( mId); } catch( Exception ex) { ExceptionHandler.handleException( ex); }
		if( fullBug.mBugHistory != null)
			{
			BugEntry be = null;
			for( int i = 0; i < fullBug.mBugHistory.size(); i++)
				{
				be = (BugEntry)fullBug.mBugHistory.elementAt( i);
				Object obj = null;

				try
					{
					obj = be.getEntryValue( mContextId, fieldId);
					} catch( Exception ex) { ExceptionHandler.handleException( ex); }

				// With value2, a change counts only when the previous value equals value1 and the
				// new one matches value2. With value1 alone, entering value1 counts.
				if( obj != null && value1 != null)
					{
					if( checkContains( obj, value1) &&
						!obj.toString().equals( current))
						{
						if( value2 == null)
							{
							d = be.mWhen;
							if( !last) return d;
							}
						}
					else
						{
						if( value2 != null && 
							checkContains( obj, value2) &&
							current != null && current.equals( value1))
							{
							d = be.mWhen;
							if( !last) return d;
							}
						}
					current = obj.toString();
					}

				// value1 null means any change, including a value first appearing or disappearing.
				if( value1 == null) // means any change
					{
					if( previous != null && obj != null)
						{
						if( !previous.equals( obj))
							{
							d = be.mWhen;
							if( !last) return d;
							}
						}
					else if( previous != null || obj != null)
						{
						d = be.mWhen;
						if( !last) return d;
						}
					}

				previous = obj;
				}
			}
		return d;
		}
	/** date changed FROM this value */
	public Date dateChangedFrom( int fieldId, String value1)
		{
		return dateChangedFrom( fieldId, value1, false);
		}
	
	public Date dateChangedFrom( int fieldId, String value1, boolean last)
		{
		Date d = null;
		String current = null;
		if( mBugHistory != null)
			{
			BugEntry be = null;
			for( int i = 0; i < mBugHistory.size(); i++)
				{
				be = (BugEntry)mBugHistory.elementAt( i);
				Object obj = null;
				try {
					obj = be.getEntryValue( mContextId, fieldId);
					} catch( Exception ex) { ExceptionHandler.handleException( ex); }

				if( obj != null)
					{
					if( !checkContains( obj, value1) && current != null && checkContains( current, value1))
						{
						d = be.mWhen;
						if( !last) return d;						}
					current = obj.toString();
					}
				}
			}
		return d;
		}

		/**
		 * return the last description of this bug
		 */
		public String lastDescription( UserProfile up)
			{
			return lastDescription( up, false);
			}
			
	public String lastDescription( UserProfile up, boolean ignoreLastNonBlank)
		{
		if( mBugHistory != null)
			{
			Properties props = ContextManager.getGlobalProperties( mContextId);
			BugEntry be = null;
			for( int i = mBugHistory.size()-1; i >= 0; i--)
				{
				be = (BugEntry)mBugHistory.elementAt( i);
				
				if( !ignoreLastNonBlank && props.getProperty( "lastNonBlankDescription") != null &&
					be.mDescription.trim().length() <= 0)
					continue;

				// With lastNonBlankDescription set, the latest non-blank description is returned
				// with a date and author header.
				if( !ignoreLastNonBlank && props.getProperty( "lastNonBlankDescription") != null)
					{
					SimpleDateFormat sdf = com.other.ModifyBug.getShortDateTimeFormat( up);
					return ( "----" + sdf.format( be.mWhen) + " " + be.mWho + ":\r\n" + be.mDescription);
					}

			// Otherwise the loop returns after one entry: the raw last description.
			return ( be.mDescription);
				}
			}
		return "";
		}

	/**
		* returns a vector of objects that represent the history of this bug's field
		* @param field field id (as Integer)
		*/
	public Vector getFieldHistoryVector( Integer field)
		{
		Vector v = null;
		Object obj = null;
		if( mBugHistory != null)
			{
			v = new Vector();
			BugEntry be = null;
			Object lastEntry = "";
			for( int i = 0; i < mBugHistory.size(); i++)
				{
				be = (BugEntry)mBugHistory.elementAt( i);

				if( field.intValue() < 100)
					{
					if( field.equals( MainMenu.SUBJECT))
						{
						obj = be.mSubject;
						}
					else if( field.equals( MainMenu.ASSIGNEDTO))
						{
						obj = be.mAssignedTo;
						}
					else if( field.equals( MainMenu.ENTEREDDATE))
						{
						obj = be.mWhen;
						}
					else if( field.equals( MainMenu.ENTEREDBY))
						{
						obj = be.mWho;
						}
					else if( field.equals( MainMenu.PROJECT))
						{
						obj = be.mProject;
						}
					else if( field.equals( MainMenu.AREA))
						{
						obj = be.mArea;
						}
					else if( field.equals( MainMenu.VERSION))
						{
						obj = be.mVersion;
						}
					else if( field.equals( MainMenu.ENVIRONMENT))
						{
						obj = be.mEnvironment;
						}
					else if( field.equals( MainMenu.STATUS))
						{
						obj = be.mStatus;
						}
					else if( field.equals( MainMenu.PRIORITY))
						{
						obj = be.mPriority;
						}
					else if( field.equals( MainMenu.REQUESTEDDUEDATE))
						{
						obj = be.mRequestedDueDate;
						}
					else if( field.equals( MainMenu.ACTUALCOMPLETIONDATE))
						{
						obj = be.mActualCompletionDate;
						}
					else if( field.equals( MainMenu.ESTIMATEDHOURS))
						{
						obj = be.mEstimatedHours;
						}
					else if( field.equals( MainMenu.ACTUALHOURS))
						{
						obj = be.mActualHours;
						}
					else if( field.equals( MainMenu.DESCRIPTION))
						{
						obj = be.mDescription;
						}
					else if( field.equals( MainMenu.NOTIFYLIST))
						{
						obj = be.mNotifyList;
						}
					else if( field.equals( MainMenu.PERCENTCOMPLETE))
						{
						obj = be.mPercentComplete;
						}
					else if( field.equals( MainMenu.PARENT))
						{
						obj = be.mParent;
						}
					}
				else if( be.mUserFields != null)
					{
					obj = be.mUserFields.get( new Integer( field.intValue()-100));
					}
				// Entries without a value repeat the previous one so the vector stays aligned with
				// the history.
				if( obj == null)
					obj = lastEntry; // don't add nothing or else you wreck arithmetic
				v.addElement( obj);
				lastEntry = obj;
				}
			}
		return v;
		}

		/**
		* utility function.  Returns the first member of the Vector returned by
			* getFieldHistoryVector( field)
		*/
	public Object firstFieldEntry( Integer id)
		{
		return firstFieldEntry( getFieldHistoryVector( id));
		}

	/**
		* utility function.  Returns the first member of the Vector, or null
		*/
	public Object firstFieldEntry( Vector v)
		{
		Object obj = null;
		if( v != null && v.size() > 0)
			obj = v.firstElement();
		return obj;
		}

	/**
		* utility function.  Returns the latest member of the Vector returned by
			* getFieldHistoryVector( field)
		*/
	public Object lastFieldEntry( Integer id)
		{
		return lastFieldEntry( getFieldHistoryVector( id));
		}

	/**
		* utility function.  Returns the latest member of the Vector, or null
		*/
	public Object lastFieldEntry( Vector v)
		{
		Object obj = null;
		if( v != null && v.size() > 0)
			obj = v.lastElement();
		return obj;
		}

	/**
		* return 2nd last entry of field
		*/
	public Object secondLastFieldEntry( Integer id)
		{
		return secondLastFieldEntry( getFieldHistoryVector( id));
		}

	/**
		* return 2nd last entry of the vector
		*/
	public Object secondLastFieldEntry( Vector v)
		{
		Object obj = null;
		if( v != null && v.size() > 1)
			return v.elementAt( v.size()-2);
		return obj;
		}

	/**
	 * for userfields of type relationship or target.   gets the number
	 * of items in this relationshipfield
	 */
	public int getRelationshipsCountForField( int fld)
		{
		Object obj = getUserField( fld);
		return Util.string2Vector( (String) obj).size();
		}

	public int getCustomUserFieldRowCount( int fld, int col)
		{
		int ret = 0;
		try
			{
			Object val = getUserField( fld);
			// A blank value would otherwise count as one row.
			if( "".equals( val))
				return 0; // dont let custom fields mess up our counting by returning a single blank row
				
			val = (ContextManager.getBugManager( mContextId).getField( fld))
				.customColumnValue( null, val, col, this);

			String[] line = ((String)val).split( "<br>");
			ret = line.length;
			}
		catch( Exception ex)
			{
			}
		return ret;
		}

	public String getCustomCount( String countFile, int leadingZeros) throws Exception
		{
		// Pads to leadingZeros+1 digits: 7 with leadingZeros 2 gives "007".
		String ret = ""+getCustomCount( "CustomCount"+countFile);
		while( ret.length() < leadingZeros+1)
			ret="0"+ret;
		return ret;
		}

	public int getCustomCount( String countFile) throws Exception
		{
		// The stored id is read and written back without incrementing.
		long ret = FileHelper.getGenericIdNoIncrement( countFile, ".", 0);
		FileHelper.setGenericId( countFile, ret, ".");
		return (int) ret;
		}

	public String getIdMatchingFilter( int contextId, int field, String value)
		{
		try
			{
			BugManager otherBm = ContextManager.getBugManager( contextId);
			FilterStruct otherFs = new FilterStruct( contextId);
			UserField otherUf = otherBm.getField( field-100);
			Vector val = new Vector();
			val.add( value);
			otherFs.setUserField( otherUf, val);
			Hashtable passed = new Hashtable();
			passed = otherFs.filterBugs( otherBm.getBugList().elements(), null, passed);
			Enumeration e = passed.elements();
			if( !e.hasMoreElements())
				return "";
			BugStruct otherBs = (BugStruct) e.nextElement();
			return ""+otherBs.mId;
			}
		catch( Exception ex)
			{
			}
		return "";
		}

	/**
		* call this after loading a bug to update the calculated fields
		* which may change without a new comment (time based etc)
		*/
	public void updateCalculatedFields()
		{
		mElapsedTime = BugManager.getElapsedTime( this);
		mUniqueProjectId = Project.getUniqueProjectId( this);
		mSecurityString = MailManager.getSecurityString( this);

		ConfigInfo ci = ConfigInfo.getInstance( mContextId);
		DropdownHashtable h = (DropdownHashtable) ci.getHashtable( ConfigInfo.PRIORITY);
		if( h.get( ""+mPriority) != null)
			mPriorityStringForm = (String) h.get( ""+mPriority);
		else
			mPriorityStringForm = "";
		}

	/**
	 * should be used on a parent field to get the total of the values of a field for all its children
	 */
	public double fieldTotalForChildren( int field)
		{
		double total = 0;
		Vector children = getChildren();
		for( int c = 0; children != null && c < children.size(); c++)
			{
			BugStruct child = (BugStruct) children.elementAt( c);
			Object obj;
			// Ids up to 100 are built-in columns; higher ids are user fields offset by 100.
			if( field <= 100)
				{
				obj = child.getColumnValue( null, field);
				if( obj instanceof Number)
					total += ((Number)obj).doubleValue();
				}
			else
				{
				obj = child.getUserFieldAsDouble( field-100);
				if( obj instanceof Number)
					total += ((Number)obj).doubleValue();
				}
			}
		return total;
		}

	/** 
	 * test
	 * 
	 */
	public static void main( String[] args) throws Exception
		{

		BugStruct bs = new BugStruct( 0);
		regexFindGroup( "", "", 1);
		}
	public static Date getDate(String dateString)
		{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		Date ret = null;
		try
			{
			return sdf.parse(dateString);
			}
		catch (Exception ex)
		{}
		return null;
		}
	public static String regexFindGroup(String regex, String input)
	{
		return regexFindGroup(regex,input,1);
	}
	public static String regexFindGroup(String regex, String input,int group)
	{
		Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
		Matcher m = p.matcher(input);
		String ret = "";
		// The whole input must match, not just a part of it; a missing group gives "".
		if(m.matches())
		{
			try { ret = m.group(group);  } catch (Exception ex) {}
		}
		return ret;
	}
	public Date getDateWithFormat(String format, String input)
	{
		Date ret = null;
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			ret = sdf.parse(input);
		}
		catch (Exception ex)
		{}
		return ret;
	}
	public double getCurrencyValue(String val)
	{
		double ret = 0.0;
		try 
		{
			// Only text in this dollar pattern parses; anything else gives 0.0.
			DecimalFormat df = new DecimalFormat("$0,000.00");
			df.setRoundingMode(RoundingMode.HALF_UP);
			ret = df.parse(val).doubleValue();
		}
		catch (Exception ex)
		{}
		return ret;
	}
	public String getNumberWithFormat(double val, String format)
	{
		String ret = ""+val;
		try 
		{
			DecimalFormat df = new DecimalFormat(format);
			df.setRoundingMode(RoundingMode.HALF_UP);
			return df.format( val);
		}
		catch (Exception ex) {}
		return ret;
	}
	public double round(double val, int decimalPlaces)
	{
		String format=	"0";
		if(decimalPlaces > 0)
		{
			format += ".";
			// At most 10 decimal places are used; round(2.345, 2) gives 2.35 with HALF_UP.
			for (int c = 0; c<decimalPlaces && c < 10; c++)
				format += "0";
		}
		try 
		{
			DecimalFormat df = new DecimalFormat(format);
			df.setRoundingMode(RoundingMode.HALF_UP);
			String rounded = df.format(val);
			val = df.parse(rounded).doubleValue();
		}
		catch (Exception ex) {}
		return val;
	}
}
