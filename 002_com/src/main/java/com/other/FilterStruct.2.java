package com.other;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A holder of filter criteria in public fields. Vectors stay null until a criterion is used, and
 * encodeFltInfo writes only the criteria that are set.
 */
public class FilterStruct implements java.lang.Cloneable
{
	// special criteria lists (field names that must be null, not null, changed, unchanged or match exactly)
	public Vector mSpNull = null;
	public Vector mSpNotNull = null;
	public Vector mSpFieldChanged = null;
	public Vector mSpFieldUnchanged = null;
	public Vector mSpExactMatch = null;
	public boolean mSpHasChildren = false;
	public boolean mSpShowFullGrouping = false;

	// system filter settings and who may see the filter
	public boolean mSystemFilter = false;
	/**
	 * Visibility lists are written whenever they are non-null, even when mSystemFilter is false.
	 */
	public int mSystemFilterType = FilterStruct.ALLUSERS;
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

	// each ranged criterion has two values, an operator for each and an and/or joining them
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
	public long mBugId = -1L;
	public long mBugId2 = -1L;
	public int mBugIdOp = -1;
	public int mBugId2Op = -1;
	public int mBugIdAndOr = -1;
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
	public long mParent = -1L;
	public long mParent2 = -1L;
	public int mParentOp = -1;
	public int mParent2Op = -1;
	public int mParentAndOr = -1;
	public double mPercentComplete = 0.0;
	public double mPercentComplete2 = 0.0;
	public int mPercentCompleteOp = -1;
	public int mPercentComplete2Op = -1;
	public int mPercentCompleteAndOr = -1;

	// text searching
	public String mBody = null;
	public String mSearchString = null;
	public Vector mSearchField = null;
	public boolean mSearchCaseSensitive = false;
	public boolean mSearchOr = false;

	// sorting
	public boolean mUseSorting = false;
	public Vector mSortFields = null;
	public Vector mSortOrder = null;

	public String mCustomClass = null;
	public int mCustomFilterType = -1;
	public Hashtable mUserFields = null;
	public long mFilterId = -1L;
	public String mFilterName = null;
	public String mFilterOwner = null;
	public boolean mEmailFlag = false;
	public String mNotifyList = null;


	// writes the filter out as "Name:value" lines, one line per value
	public String encodeFltInfo()
	{
		StringBuffer buf = new StringBuffer();
		// SystemFilterType is written only for system filters. Otherwise its default is implied.
		if(mSystemFilter)
		{
			buf.append("SystemFilter:true\r\n");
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
		// The size check adds nothing, because an empty Vector writes no lines anyway.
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
		// A second value carries the and/or line, so AndOr is written only when a second value is
		// set. Priority, BugId and Parent use -1 as "unset", so -1 itself cannot be stored.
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
		// Elapsed time, rejected count, hours and percent count as set only when above zero. For
		// example, PercentComplete 0.0 or a negative value is left out entirely. ElapsedTimeType
		// goes out only with the first value.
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
		if(mBugId != -1L)
		{
			buf.append("BugId:" + mBugId + "\r\n");
			buf.append("BugIdOp:" + mBugIdOp + "\r\n");
		}
		// Unlike Subject or Version, this is written even when empty, as "BugIdString:".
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
		// UseSorting is written apart from the sort lists, so SortOrder and SortFields can appear
		// without it.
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
			// Hashtable enumeration order is unspecified, so user field lines can come out in a
			// different order for the same filter.
			Enumeration ue = mUserFields.keys();
			while(ue.hasMoreElements())
			{
				Object key = ue.nextElement();
				Object value = mUserFields.get(key);
				if(key.toString().endsWith("_CustomUF"))
				{
					// A ClassCastException on the table, a key or an "INTERNALV:" value abandons
					// the rest of this entry. Lines already appended stay in the buffer.
					try
					{
						Hashtable cusHash = (Hashtable)value;
						// A table with one entry or none writes nothing, not even the header.
						// "UFID" is never written, so it does not count as content.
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
									// "INTERNALV:" keys hold a Vector. Each element gets its own
									// line under the same key.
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
							// This marker is the only thing that shows where the custom block
							// ends, because its lines carry no common prefix.
							buf.append("<!-- BREAK -- end custom -->\r\n");
						}
						// This stops custom entries from falling through to the Vector handling
						// below, whether or not anything was written.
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
				if(value != null && !((Vector)value).isEmpty())
				{
					Vector values = (Vector)value;
					// A "_Op" entry beside a key marks it as a complex field. The "_Op", "_2Op",
					// "_AndOr" and "_RelativeDate" entries are not Vectors, so the check above
					// skips them as entries of their own.
					if(mUserFields.get(key + "_Op") != null)
					{
						int op = -1;
						int op2 = -1;
						int andOr = -1;
						try
						{
							// Unboxing a missing "_2Op" or "_AndOr" entry throws
							// NullPointerException after op is set, so the field is still written
							// with -1 for the absent values. A non-Integer "_Op" leaves op at -1
							// and the field is skipped.
							op = (Integer)mUserFields.get(key + "_Op");
							op2 = (Integer)mUserFields.get(key + "_2Op");
							andOr = (Integer)mUserFields.get(key + "_AndOr");
						}
						catch(Exception ex)
						{
							// Only a failure to read the first operator drops the field. A failure
							// on the second operator or the and/or keeps what was read.
							if(op == -1)
								continue;
						}
						// The block layout is fixed: header, "[", type line, op, op2, andOr, one
						// line per value, then "]". A reader that counts lines depends on this
						// exact order.
						buf.append("ComplexUserField" + key + ":\r\n[\r\n");
						// The "_RelativeDate" entry only has to be present with a non-null value;
						// its contents are never read here.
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
					String keyname = "UserField" + key;
					Enumeration e = values.elements();
					while(e.hasMoreElements())
						buf.append(keyname + ":" + e.nextElement() + "\r\n");
				}
			}
		}
		// These three lines are always written. A null name or owner becomes the text "null"
		// through string concatenation.
		buf.append("FilterId:" + mFilterId + "\r\n");
		buf.append("FilterName:" + mFilterName + "\r\n");
		buf.append("FilterOwner:" + mFilterOwner + "\r\n");
		if(mEmailFlag)
			buf.append("EmailFlag:" + mEmailFlag + "\r\n");
		if(mNotifyList != null && mNotifyList.length() > 0)
			buf.append("NotifyList:" + mNotifyList + "\r\n");
		if(mCustomClass != null && mCustomClass.length() > 0)
			buf.append("CustomClass:" + mCustomClass + "\r\n");
		if(mCustomFilterType > 0)
			buf.append("CustomFilterType:" + mCustomFilterType + "\r\n");
		return buf.toString();
	}


	// collects the non-empty values of a request attribute
	public static Vector getCriteriaVector(Request r, String key)
	{
		Vector v = new Vector();
		String[] list = r.getAttributes(key);
		// A null attribute list gives an empty Vector. Empty strings are dropped and request order
		// is kept.
		for(int c=0;list != null && c<list.length;c++)
		{
			if(list[c].length() > 0)
				v.addElement(list[c]);
		}
		return v;
	}


	public static FilterStruct populateFilterStruct(Request r)
	{
		// By default closed entries are hidden.
		return populateFilterStruct(r, true);
	}


	public static FilterStruct populateFilterStruct(Request r, boolean hideClosed)
	{
		// The context id comes from the request, and the filled structure comes from the
		// two-argument overload.
		int contextId = ContextManager.getContextId(r);
		FilterStruct fs = new FilterStruct(contextId, hideClosed);
		return populateFilterStruct(fs, r);
	}
}
