/*
 * Orders RequestTimeEntry objects by total seconds, request count, average seconds or page name,
 * in descending order by default. The private compare picks the measure from the type and negates
 * the result when the reverse flag is set. setType also resets that flag, so only PAGE sorts
 * ascending.
 */
package com.other;

public class RequestTimeEntryComparer implements Comparer, Cloneable{

    public static int NONE = -1,
        TOTALSECONDS = 1,
        NUMREQUESTS = 2,
        PAGE = 3,
        AVERAGESECONDS = 4;
    private int mCompareType;
    private boolean mReverse = true;

    public RequestTimeEntryComparer()
    {
        mCompareType = TOTALSECONDS;
        mReverse=true;
    }

    /**
     * The argument is stored as the reverse flag itself, so passing true keeps descending order.
     */
    public void setSortOrder (boolean forward)
    {
        mReverse = forward;
    }

    /**
     * mReverse keeps its field default of true, so this constructor sorts descending for every
     * type, PAGE included.
     */
    public RequestTimeEntryComparer( int type)
    {
        mCompareType = type;
    }

    /**
    * Set the sort type; every type but PAGE sorts in reverse.
    **/
    public void setType( int type)
    {
        mCompareType = type;
        if (type !=PAGE)
            mReverse = true;
        else
            mReverse = false;
    }

    public int getType()
    {
        return mCompareType;
    }

    private int compare( Object o1, Object o2, int sortType, boolean reverse)
    {
        int ret=0;
        RequestTimeEntry te1 = ( RequestTimeEntry)o1;
        RequestTimeEntry te2 = ( RequestTimeEntry)o2;
        if ( sortType == TOTALSECONDS)
            ret = BugComparer.compareDouble( te1.mTotalSeconds, te2.mTotalSeconds);
        if ( sortType == NUMREQUESTS)
            ret = BugComparer.compareLong( te1.mNumRequests, te2.mNumRequests);
        // The average is total seconds divided by the request count, e.g. 3.0 seconds over 2
        // requests gives 1.5.
        if ( sortType == AVERAGESECONDS)
            ret = BugComparer.compareDouble( te1.mTotalSeconds/te1.mNumRequests, te2.mTotalSeconds/te2.mNumRequests);
        if ( sortType == PAGE)
            ret = BugComparer.compareString( te1.mPage, te2.mPage);
        // A type matching none of the checks above, such as NONE, leaves ret at 0 and treats all
        // entries as equal.
        if (reverse)
            return -1*ret;
        else
            return ret;
    }

    /**
    *  Compares using the current sort type and order.
    **/
    public int compare(Object o1, Object o2)
    {
        return compare( o1, o2, mCompareType, mReverse);
    }
    public String toString()
    {
        StringBuffer ret = new StringBuffer( "");
        ret.append( "sort: " + mCompareType + "\n");
        if( mReverse)
            ret.append( "reverse\n");
        return ( ret.toString());
    }
}
