/*
 * Orders bug records by a primary column and up to five tie-breaking columns, for use through the
 * Comparer interface. setPrimarySort pushes the old primary onto the front of the tie-break list,
 * so the most recently replaced column breaks ties first. Choosing the current primary again flips
 * the direction instead. compare tries the primary column, then each secondary, until one gives a
 * nonzero result. Each column's result is negated when reversed is set. equals, hashCode and clone
 * all use the same three fields.
 */
package unnamed;

import com.other.BugManager;
import com.other.BugStruct;

import java.util.Date;

public class BugComparer implements com.other.Comparer, Cloneable
{
	/**
	 * Codes 20 to 23 are not used here. Any code that compareByColumn does not list goes to
	 * compareUserField, which reads user field number sort - 100, so code 103 reads user field 3.
	 */
	static public int SORT_NONE = -1;
	static public int SORT_ID = 1;
	static public int SORT_SUBJECT = 2;
	static public int SORT_ASSIGNED_TO = 3;
	static public int SORT_MODIFIED_DATE = 4;
	static public int SORT_STATUS = 5;
	static public int SORT_PRIORITY = 6;
	static public int SORT_ENTERED_DATE = 7;
	static public int SORT_ENTERED_BY = 8;
	static public int SORT_PROJECT = 9;
	static public int SORT_AREA = 10;
	static public int SORT_VERSION = 11;
	static public int SORT_ENVIRONMENT = 12;
	static public int SORT_DUE_DATE = 13;
	static public int SORT_COMPLETION_DATE = 14;
	static public int SORT_ESTIMATED_HOURS = 15;
	static public int SORT_ACTUAL_HOURS = 16;
	static public int SORT_PERCENT_COMPLETE = 17;
	static public int SORT_PARENT = 18;
	static public int SORT_LAST_MODIFIED_BY = 19;
	static public int SORT_ELAPSED_TIME = 24;
		
	public int primarySort;
	public boolean reversed = false;
	/**
	 * Holds five tie-break slots, with the most recently replaced primary at index 0. SORT_NONE
	 * marks an empty slot, which compare skips.
	 */
	public int[] secondarySorts = new int[] { SORT_NONE, SORT_NONE, SORT_NONE, SORT_NONE, SORT_NONE };

	public BugComparer()
	{
		primarySort = SORT_ID;
	}

	public void setReversed(boolean reversed)
	{
		this.reversed = reversed;
	}
	
	/**
	 * Example: primary ID(1) with all slots empty. Calling with 2 gives slots [1,-1,-1,-1,-1].
	 * Calling with 3 gives [2,1,...]. Calling with 1 shifts the slots, clears the copied 1, and
	 * yields primary 1 with slots [3,2,-1,-1,-1]. The entry in slot 4 is dropped on each shift.
	 */
	public void setPrimarySort(int sortField)
	{
		if (primarySort != sortField)
		{
			for (int i = 4; i > 0; i--)
			{
				secondarySorts[i] = secondarySorts[i - 1];
				// Clears a shifted copy of the new primary so one column never ranks twice. Slot 0
				// needs no check because it receives the old primary, which differs from
				// sortField.
				if (secondarySorts[i] == sortField)
					secondarySorts[i] = SORT_NONE;
			}
			secondarySorts[0] = primarySort;
			primarySort = sortField;
		}
		else
			setReversed(!reversed);
	}
	
	public int getPrimarySort()
	{	
		return primarySort;
	}

	private int compareByColumn(Object obj1, Object obj2, int sort)
	{
		BugStruct bug1 = (BugStruct)obj1;
		BugStruct bug2 = (BugStruct)obj2;
		
		int retval = 0;
		// Returns -1, 0 or 1 for every column. Subject is compared in lower case; the other
		// strings are compared with case-sensitive compareTo.
		if (sort == SORT_ID)
		{
			if (bug1.mId < bug2.mId)
				retval = -1;
			else if (bug1.mId == bug2.mId)
				retval = 0;
			else
				retval = 1;
		}
		else if (sort == SORT_SUBJECT)
			retval = compareStrings(bug1.mSubject.toLowerCase(), bug2.mSubject.toLowerCase());
		else if (sort == SORT_ASSIGNED_TO)
			retval = compareStrings(bug1.mCurrentAssignedTo, bug2.mCurrentAssignedTo);
		else if (sort == SORT_LAST_MODIFIED_BY)
			retval = compareStrings(bug1.mLastModifiedBy, bug2.mLastModifiedBy);
		else if (sort == SORT_MODIFIED_DATE)
		{
			long val1 = bug1.mDateLastModified.getTime();
			long val2 = bug2.mDateLastModified.getTime();
			
			if (val1 < val2)
				retval = -1;
			else if (val1 == val2)
				retval = 0;
			else
				retval = 1;
		}
		else if (sort == SORT_STATUS)
			retval = compareStrings(bug1.mCurrentStatus, bug2.mCurrentStatus);
		else if (sort == SORT_ENTERED_DATE)
		{
			long val1 = bug1.mDateEntered.getTime();
			long val2 = bug2.mDateEntered.getTime();
			
			if (val1 < val2)
				retval = -1;
			else if (val1 == val2)
				retval = 0;
			else
				retval = 1;
		}
		else if (sort == SORT_ENTERED_BY)
		{
			retval = compareStrings(bug1.mEnteredBy, bug2.mEnteredBy);
		}
		else if (sort == SORT_PROJECT)
			retval = compareStrings(bug1.mProject, bug2.mProject);
		else if (sort == SORT_AREA)
			retval = compareStrings(bug1.mArea, bug2.mArea);
		else if (sort == SORT_VERSION)
			retval = compareStrings(bug1.mVersion, bug2.mVersion);
		else if (sort == SORT_ENVIRONMENT)
			retval = compareStrings(bug1.mEnvironment, bug2.mEnvironment);
		else if (sort == SORT_PRIORITY)
		{
			int val1 = bug1.mPriority;
			int val2 = bug2.mPriority;
			
			if (val1 < val2)
				retval = -1;
			else if (val1 == val2)
				retval = 0;
			else
				retval = 1;
		}
		else if (sort == SORT_ELAPSED_TIME)
		{
			int val1 = BugManager.getElapsedTime(bug1);
			int val2 = BugManager.getElapsedTime(bug2);
			
			if (val1 < val2)
				retval = -1;
			else if (val1 == val2)
				retval = 0;
			else
				retval = 1;
		}
		else if (sort == SORT_DUE_DATE)
		{
			retval = compareDates(bug1.mRequestedDueDate, bug2.mRequestedDueDate);
		}
		else if (sort == SORT_COMPLETION_DATE)
		{
			retval = compareDates(bug1.mActualCompletionDate, bug2.mActualCompletionDate);
		}
		else if (sort == SORT_ESTIMATED_HOURS)
		{
			retval = compareDoubles(bug1.mEstimatedHours, bug2.mEstimatedHours);
		}
		else if (sort == SORT_ACTUAL_HOURS)
		{
			retval = compareDoubles(bug1.mActualHours, bug2.mActualHours);
		}
		else if (sort == SORT_PERCENT_COMPLETE)
		{
			retval = compareDoubles(bug1.mPercentComplete, bug2.mPercentComplete);
		}
		else if (sort == SORT_PARENT)
		{
			retval = compareDoubles(bug1.mParent, bug2.mParent);
		}
		else	
			retval = compareUserField(bug1, bug2, sort);
		
		// Reversal is applied per column, so it flips the secondary tie-breaks as well as the
		// primary.
		if (reversed)
			retval = -1 * retval;
		
		return retval;
	}
	private int compareUserField(BugStruct bug1, BugStruct bug2, int sort)
	{
		// Missing values sort before present ones. Present values are compared by the
		// lexicographic order of their toString text, so 10 sorts before 9.
		Object val1 = bug1.getUserField(sort - 100);
		Object val2 = bug2.getUserField(sort - 100);

		if (val1 == null && val2 == null)
			return 0;
		else if (val1 == null && val2 != null)
			return -1;
		else if (val1 != null && val2 == null)
			return 1;
		else
			return val1.toString().compareTo(val2.toString());
	}
	
	/**
	 * Compare two strings, handling null strings
	 * @param str1
	 * @param str2
	 * @return 1 if str1 greater than str2, -1 if str2 greater than str1, 0 if they are equal
	 */
	private int compareStrings(String str1, String str2)
	{
		// An empty string counts the same as null, and both sort before any non-empty string.
		if ((str1 == null || str1.equals("")) && (str2 == null || str2.equals("")))
			return 0;
		else if (str1 == null || str1.equals(""))
			return -1;
		else if (str2 == null || str2.equals(""))
			return 1;
		else
			return str1.compareTo(str2);
	}
	/**
	 * Compare two doubles
	 * @param val1
	 * @param val2
	 * @return 1 if val1 greater than val2, -1 if val2 greater than val1, 0 if they are equal
	 */
	private int compareDoubles(double val1, double val2)
	{
		int retval = 0;
		if (val1 < val2)
			retval = -1;
		else if (val1 == val2)
			retval = 0;
		else
			retval = 1;
		return retval;
		
	}
	/**
	 * Compare two dates, handling null dates
	 * @param date1
	 * @param date2
	 * @return 1 if date1 is later than date2, -1 if date2 is later than date1, 0 if they are equal
	 */
	private int compareDates(Date date1, Date date2)
	{
		int retval = 0;
		// A null date counts as time 0, so it ties with a Date at the epoch and sorts before later
		// dates.
		long time1 = 0;
		if (date1 != null)
			time1 = date1.getTime();
		long time2 = 0;
		if (date2 != null)
			time2 = date2.getTime();
		
		if (time1 < time2)
			retval = -1;
		else if (time1 == time2)
			retval = 0;
		else
			retval = 1;
		return retval;
		
	}
	
	/**
	 * Compare between two objects of type BugStruct
	 */
	public int compare(Object obj1, Object obj2)
	{
		int retval = compareByColumn(obj1, obj2, primarySort);
		// Stops at the first nonzero result, so a secondary column only decides between bugs that
		// tie on every column before it.
		for (int i = 0; retval == 0 && i < 5; i++)
		{
			if (secondarySorts[i] != SORT_NONE)
				retval = compareByColumn(obj1, obj2, secondarySorts[i]);
		}

		return retval;
	}

	public boolean equals(Object obj)
	{
		// Two comparers are equal only if all five slots, the primary and the direction match.
		// Slot order matters.
		if (obj == null || !(obj instanceof BugComparer))
			return false;
		
		BugComparer c = (BugComparer)obj;

		for (int i = 0; i < 5; i++)
		{
			if (c.secondarySorts[i] != secondarySorts[i])
				return false;
		}
		if (primarySort != c.primarySort)
			return false;

		if (reversed != c.reversed)
			return false;
		
		return true;
	}

	public int hashCode()
	{
		int retval = 0;
		// Slots are weighted 10 to 14, so reordering the same columns changes the hash. Example:
		// primary 1 with all slots SORT_NONE gives 1 - 60 = -59, and reversed gives -118.
		retval += primarySort;
		for (int i = 0; i < 5; i++)
			retval += ((i + 10) * secondarySorts[i]);
		if (reversed)
			retval = retval << 1;
		return retval;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer("");
		// Lists the oldest tie-break first and the primary last, one "sort:" line each. The > 0
		// test skips SORT_NONE slots.
		for (int i = 4; i >= 0; i--)
		{
			if (secondarySorts[i] > 0)
				buf.append("sort: " + secondarySorts[i] + "\n");
		}
		if (primarySort > 0)
			buf.append("sort: " + primarySort + "\n");
		if (reversed)
			buf.append("reverse: \n");
			
		return buf.toString();
	}
	public Object clone() throws CloneNotSupportedException
	{
		// Copies the array element by element, so the clone and this comparer never share
		// secondarySorts.
		BugComparer retval = new BugComparer();
		retval.primarySort = primarySort;
		retval.reversed = reversed;
		for (int i = 0; i < 5; i++)
		{
			retval.secondarySorts[i] = secondarySorts[i];
		}
		return retval;
	}
}
