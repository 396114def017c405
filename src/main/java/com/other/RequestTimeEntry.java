/*
 * Accumulates statistics for one page. update adds one request and its seconds to the running
 * totals, and toString reports them with total seconds to three decimals, e.g. ViewBug:
 * 4reqs/2.500secs.
 */
package com.other;

import java.text.DecimalFormat;

public class RequestTimeEntry{
    public long mNumRequests = 0;
    public double mTotalSeconds = 0;
    public String mPage = null;
    public static DecimalFormat mFormat = new DecimalFormat( "0.000");

    /**
     * Constructor.
     */
    public RequestTimeEntry( String page){
        mPage = page;
    }


    /**
     * Convenience method for updating stats.
     */
    public void update( double seconds){
        mNumRequests++;
        mTotalSeconds += seconds;
    }


    /**
     *  Nice for debugging stuff...
     */
    public String toString(){
        return mPage + ": " + mNumRequests + "reqs/" + mFormat.format( mTotalSeconds) + "secs";
    }
}
