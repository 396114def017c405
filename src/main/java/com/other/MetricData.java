/*
 * Collects the bugs of one date interval, grouped by the statuses they had at its start and end;
 * the start-only and end-only tables are not filled here.
 */
package com.other;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class MetricData
  {
  public Hashtable mStartTable=new Hashtable(), mEndTable=new Hashtable(), 
                      mStartEndTable=new Hashtable();
  public Date mStartDate=null, mEndDate=null;
  
  public void processBug(BugStruct bs, String startStatus, String endStatus)
    {
    //process the start-end combination
    Vector v=(Vector)mStartEndTable.get(startStatus+"::"+endStatus);
    // Keys join the two statuses with "::", so open then closed gives "open::closed"; the first
    // bug for a key creates its vector, and a bug passed twice is stored twice.
    if (v==null)
      v=new Vector();
    v.addElement(bs);
    mStartEndTable.put(startStatus+"::"+endStatus, v);    
    
    }
  
  
  }
