package com.other;

/*
 * First install step; highlights step 1.
 */
public class Install implements Action,SecurityOverride
{
    public void process( Request r )
    {
        // The template bolds the step 1 label with these tags.
        r.mCurrent.put("STEP1","<B>");
        r.mCurrent.put("STEP1END","</B>");
    }
}
