package com.other;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class FilterStruct
	implements Cloneable
{
	// fieldSearch fields
	public Vector mSpNull = null;
	public Vector mSpNotNull = null;
	public Vector mSpFieldChanged = null;
	public Vector mSpFieldUnchanged = null;
	public Vector mSpExactMatch = null;

	public int mContextId = -1;
	public Vector mAssignedTo = null;
	public Vector mAssignedToGroup = null;
	public Vector mLastModifiedBy = null;
	public Vector mLastModifiedByGroup = null;
	public Vector mEnteredBy = null;
	public Vector mEnteredByGroup = null;

	public Vector mStatus = null;
	public Vector mEnvironment = null;
	public Vector mArea = null;
	public Vector mProject = null;
	public Vector mPriorityFlow = null;
	public int mPriority = -1;

	// quickSearch fields
	public Vector mSearchField = null;
	public ArrayList<String> mAddWords = null;
	public ArrayList<String> mSubWords = null;

	// searchForWord fields
	public Vector mFields = null;
	public Vector mNonhistorical = null;
	public Vector mHistorical = null;

	public ArrayList<Integer> mHistoricalRegular = null;
	public HashMap<String,String> mHistoricalCustom = null;

	public Vector mContainsWordHistory = null;
	public ArrayList<Integer> mContainsWordHistoryRegular = null;
	public HashMap<String,String> mContainsWordHistoryCustom = null;

	public Vector mContainsWordRegular = null;

	public UserProfile mUserProfile = null;

	public Vector mSortFields = null;
	public Vector mSortOrder = null;

	public Vector mBugList = null;

	public Hashtable mUserFields = null;

	public Object clone()
		throws CloneNotSupportedException
	{
		// super.clone shares every field. the lists below get shallow copies, so adding to or
		// removing from the clone's lists leaves this filter's lists alone, though the elements
		// themselves are shared. fields not listed here, such as mFields and the containsWord
		// lists, stay shared with the original.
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
		if ( this.mUserFields != null )
			clone.mUserFields = deepHashClone(this.mUserFields);
		if ( this.mUserProfile != null )
			clone.mUserProfile = (UserProfile)this.mUserProfile.clone();
		return clone;
	}

	/**
	 * merges nextFs into buildFs and returns buildFs itself. only the fields listed are combined,
	 * so mEnvironment, mArea, mSortFields and the rest keep buildFs's values.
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

	public boolean searchAllFields()
	{
		// no field restriction means every field is searched.
		return ( mFields == null || mFields.size() == 0 );
	}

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
					// a plain number is a current-value field. anything else is taken as a history
					// id such as "H12": it is kept in mHistorical, and 12 is also added here so
					// the current value is searched too.
					Integer i = new Integer( "" + o );
					mNonhistorical.addElement( i );
				}
				catch ( Exception ex )
				{
					mHistorical.addElement( o );
					try
					{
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
			// history ids above 100 are user fields, keyed by their own id as a string. "H105"
			// becomes custom key "5", while "H12" goes to the regular list as 12.
			Integer i = new Integer( ((String)mHistorical.get( c )).substring( 1 ) );
			if ( i.intValue() > 100 )
				mHistoricalCustom.put( "" + ( i.intValue() - 100 ), "1" );
			else
				mHistoricalRegular.add( i );
		}

		// we also need to do this for containsWords
		Hashtable fieldControl = ConfigInfo.getInstance( contextId ).getHashtable( ConfigInfo.FIELDCONTROL );
		Vector groups = null;
		if ( up != null )
			groups = BugManager.getInstance( contextId ).getGroups( up.getGroups() );

		mContainsWordHistory = new Vector();
		mContainsWordRegular = new Vector();
		// built-in fields 1 to 29. the description is searched only through its history, and first
		// and last description are left out. the rest count only when they are not hidden for this
		// user's groups.
		for ( int i = 1; i <= 29; i ++ )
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
					// a visible field joins the history search only if it has an entry in the
					// history field list.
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
			// user field ids are shifted by 100 so they stay apart from the built-in fields 1 to
			// 29. mId 7 becomes 107 here, and its history id "H107" later turns into custom key
			// "7".
			Integer id = new Integer( uf.mId + 100 );
			mContainsWordRegular.addElement( id );
			mContainsWordHistory.addElement( "H" + id );
		}
		mContainsWordHistoryRegular = new ArrayList<Integer>();
		mContainsWordHistoryCustom = new HashMap<String,String>();
		for ( int c = 0; c < mContainsWordHistory.size(); c ++ )
		{
			Integer i = new Integer( ((String)mContainsWordHistory.get( c )).substring( 1 ) );
			if ( i.intValue() > 100 )
				mContainsWordHistoryCustom.put( "" + ( i.intValue() - 100 ), "1" );
			else
				mContainsWordHistoryRegular.add( i );
		}
	}

	public boolean startContainsWords( Request req, BugStruct bs, ArrayList<String> words, boolean sub,
		UserProfile up, SimpleDateFormat sdf, FilterStruct fs, int contextId, BugManager bm )
	{
		if ( mFields == null || mFields.isEmpty() )
		{
			try
			{
				// if loading the full bug fails, the search goes on with the bug as passed in.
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
			if ( i.intValue() == 0 )
			{
				// field 0 stands for every field, but only when it is the sole selection. next to
				// other fields it is skipped.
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
		BugManager bm = BugManager.getInstance( contextId );

		try
		{
			// any exception, such as a field name missing from BugEntry, ends the whole history
			// search with false.
			BugStruct temp = QuickSearch.getFullBugStruct( bs );
			for ( int c = 0; c < temp.mBugHistory.size(); c ++ )
			{
				BugEntry be = (BugEntry) temp.mBugHistory.elementAt( c );

				for ( int d = 0; d < regular.size(); d ++ )
				{
					Integer i = (Integer)regular.get( d );
					Class cls = be.getClass();
					// each history entry is read by public field name through reflection.
					Field fld = cls.getField( (String)MainMenu.mFieldNameTable.get( i ) );

					if ( MainMenu.PRIORITY.equals( i ) )
					{
						ConfigInfo ci = ConfigInfo.getInstance( contextId );
						Hashtable pri = ci.getHashtable( ConfigInfo.PRIORITY );
						// priority is matched by its configured label, not its number.
						if ( QuickSearch.checkString( (String)pri.get( "" + fld.get( be ) ), words, sub, fs ) )
							return true;
					}
					else if ( MainMenu.PARENT.equals( i ) )
					{
						long id = -1;
						try
						{
							// a parent that is not a number, or whose project id lookup throws, is
							// skipped.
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

				if ( be.mUserFields != null )
				{
					Enumeration ue = be.mUserFields.keys();
					while ( ue.hasMoreElements() )
					{
						Object key = ue.nextElement();
						// user field keys are compared in string form against the ids taken from
						// "H1xx" entries.
						if ( custom.get( "" + key ) != null )
						{
							Object value = be.mUserFields.get( key );
							if ( value != null && value.toString().length() > 0 )
							{
								UserField uf = bm.getField( new Integer( "" + key ).intValue() );
								// type 5 holds a date as milliseconds
								if ( uf != null && uf.mType == 5 )
								{
									try
									{
										// a value that is not a millisecond count is skipped.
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
			return false;
		}
		catch ( Exception e ) { ExceptionHandler.handleException(e); }
		return false;
	}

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

		if ( historyContainsWords( req, bs, words, sub, up, mContainsWordHistoryRegular,
				mContainsWordHistoryCustom, sdf, fs, contextId ) )
			return true;

		return false;
	}

	// to see if any of the search words is a number, for NUMERICAL fields
	public static boolean containsNumbers( ArrayList<String> words )
	{
		if ( words != null && words.size() > 0 )
		{
			for ( int c = 0; c < words.size(); c ++ )
			{
				String test = words.get(c);
				boolean isNumber = true;
				for ( int d = 0; d < test.length() && isNumber; d ++ )
				{
					char check = test.charAt(d);
					// a word counts as a number when every character is a digit, '.', '+' or '-'.
					// "3.5" and "-2" qualify, "3a" does not.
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

	public static boolean fieldContainsWords( Request req, BugStruct bs, ArrayList<String> words, boolean sub,
		UserProfile up, Integer field, SimpleDateFormat sdf, FilterStruct fs, BugManager bm )
	{
		if ( field.equals( MainMenu.PRIORITY ) )
		{
			ConfigInfo ci = ConfigInfo.getInstance( bs.mContextId );
			Hashtable pri = ci.getHashtable( ConfigInfo.PRIORITY );
			// the priority number is turned into its configured label before matching.
			return QuickSearch.checkString( (String)pri.get( "" + bs.mPriority ), words, sub, fs );
		}
		else if ( field.equals( MainMenu.ELAPSEDTIME ) )
		{
			return QuickSearch.checkString( "" + BugManager.getElapsedTime( bs ), words, sub, fs );
		}
		else if ( field.equals( MainMenu.RANK ) )
		{
			// rank is only compared when at least one word looks numeric.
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
				// both the description and the last description search only the newest description
				// text.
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
			int i = field.intValue() - 100;
			String value = "";
			UserField uf = bm.getField( i );
			if ( uf == null ) return false;
			Object obj = bs.getUserField( req, uf );
			// type 5 is a date, types 9 and 10 are tracked from child entries
			if ( uf.mType == 5 )
			{
				try
				{
					// a missing or non-numeric date value makes this field fail to match, without
					// logging.
					Date date = new Date( new Long( obj.toString() ).longValue() );
					value = sdf.format( date );
				}
				catch ( Exception e )
				{
					return false;
				}
			}
			else if ( uf.mType == 9 || uf.mType == 10 )
				value = uf.getChildTrackColumnValue( req, bs, up, true );
			else
				value = "" + obj;
			return QuickSearch.checkString( value, words, sub, fs );
		}
		else
		{
			try
			{
				Field f = (Field) MainMenu.mFieldTable.get( field );
				// a field with no mapping never matches.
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
