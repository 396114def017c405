/*
 * Orders UserProfile objects for sorting; the only recognised type, LASTREQUESTDATE, puts the most
 * recently active users first, and a reverse flag negates every result.
 */
package com.other;

public class UserComparer implements Comparer, Cloneable
{
    public static int NONE = -1;

    public static int LASTREQUESTDATE = 1;

    private int mCompareType;
    private boolean mReverse = false;

    public UserComparer()
    {
        mCompareType = LASTREQUESTDATE;
    }

    public void setSortOrder(boolean forward)
    {
        // Passing true sets the reverse flag, so compare then negates its result.
        mReverse = forward;
    }

    public UserComparer(int type)
    {
        mCompareType = type;
    }

    public void setType(int type)
    {
        mCompareType = type;
    }

    public int getType()
    {
        return mCompareType;
    }

    /**
     * Any type other than LASTREQUESTDATE leaves the result at 0, so all profiles compare equal.
     * With dates 200 and 100 the first profile gets -1 and sorts ahead; reversed, it gets 1.
     */
    private int compare(Object o1, Object o2, int sortType, boolean reverse)
    {
        int ret = 0;
        UserProfile up1 = (UserProfile) o1;
        UserProfile up2 = (UserProfile) o2;

        if (sortType == LASTREQUESTDATE)
        {
            if (up1.mLastRequestDate>up2.mLastRequestDate)
            {
                ret = -1;
            }
            else if (up1.mLastRequestDate == up2.mLastRequestDate)
            {
                ret = 0;
            }
            else
            {
                ret = 1;
            }
        }
        if (reverse)
        {
            return ret*(-1);
        }
        return ret;
    }

    public int compare(Object o1, Object o2)
    {
        return compare(o1, o2, mCompareType, mReverse);
    }

    /**
     * Produces "sort: <type>" and, when reversing, a second line "reverse".
     */
    public String toString()
    {
        StringBuffer ret = new StringBuffer("");

        ret.append("sort: "+mCompareType+"\n");
        if (mReverse)
        {
            ret.append("reverse\n");
        }
        return ret.toString();
    }
}
