package com.other;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

//* Gather metrics on the settings
public class Metrics implements Action  
  {
  /**
   * Interval kinds. Only WEEK builds bucket end dates below.
   */
  public static int WEEK=0, MONTH=1, YEAR=2;
  
  /**
    * Get the start and ending date from the client
    * Make a metric data object for each weekly interval
    * Get the buglist
    * For each bug, process out its transitions between status
    * Create a table with the status change tally for each interval
    * Put the table into the response
     */
  @Override
  public void process(Request r)
    {
    // Metrics run only when the request carries runMetrics; otherwise nothing is put in the
    // response.
    if (r.mCurrent.get("runMetrics")!=null)
      {
      try
        {
        UserProfile up=(UserProfile)r.mLongTerm.get("userProfile");
        Date startingDate= SubmitBug.getDate(r, "metricStartingDate", up),
             endingDate = SubmitBug.getDate(r, "metricEndingDate", up);
        //establish duration
        int interval=0;
        boolean byStartFlag=true, displayUnchanged=false;
        Vector metricDataList=new Vector();
        Date dt=startingDate;
        Calendar cal=Calendar.getInstance();
        // The calendar advances from the starting date, so each bucket's end becomes the next
        // bucket's start.
        cal.setTime(startingDate);
        //create the metric data list (ie, buckets for the duration)
        while (dt.before(endingDate))
          {
          MetricData md=new MetricData();
          md.mStartDate=dt;
          // Each bucket spans exactly 7 days from its start, and the last one may run past
          // endingDate. A 20-day range gives three buckets covering 21 days. If the start is not
          // before the end, no buckets are made and the table is empty.
          if (interval==WEEK) 
            {
            cal.add(Calendar.DATE, 7);
            dt=cal.getTime();
            md.mEndDate=dt;
            }
          metricDataList.addElement(md);
          }
        //get the buglist
        SetDefinition sd=MainMenu.getSetDefinition(r);
        //run the filter to determine the buglist
        FilterStruct fs=sd.mFilterStruct;
        // The filter text is shown alongside the output when the set has a filter.
        if (fs!=null)
          r.mCurrent.put("filterString", fs.toHtmlString("NOLINK", r));
        BugManager bm=ContextManager.getBugManager(r);
        Vector buglist=bm.getBugList(sd, r);
        for (int c=0;c<buglist.size();++c)
          {
          BugStruct bs=(BugStruct)buglist.elementAt(c);
          /*
           * retrieve the bug
           * for each interval the bug existed in, get the status at the start and end
           * of the interval and tally the combination
           */
          bs=bm.getFullBug(bs.mId);
          // The full bug is loaded so its status history can be read for any date.
          String startStatus="", endStatus="";
          for (int d=0;d<metricDataList.size();++d) //run through the intervals
            {
            // A bug is tallied once in every bucket it overlaps. It is skipped when it was entered
            // after the bucket ended or last modified before the bucket began.
            MetricData md=(MetricData)metricDataList.elementAt(d);
            //if the bug was created after the end date or modified before the starting date, then we're not going to bother with it
            if (bs.mDateEntered.after(md.mEndDate) || bs.mDateLastModified.before(md.mStartDate))
              continue;
            //check the status at the start and end of the interval
            startStatus=bs.getStatusOnDate(md.mStartDate);
            endStatus=bs.getStatusOnDate(md.mEndDate);
            md.processBug(bs, startStatus, endStatus);
            
            }
          // Frees the loaded history entries before the next bug is fetched.
          bs.clearBugEntries(); //call this since we're directly going to memory and won't dispose of the object until we go out of scope of the block
          }
        //the metric data list is complete; build an html table of the counts for the response
        StringBuffer metricOutput=new StringBuffer();
        metricOutput.append("<table>");
        for (int c=0;c<metricDataList.size();++c)
          {
          MetricData md=(MetricData)metricDataList.elementAt(c);
          // The date header row is written only for buckets that had transitions, but the key rows
          // loop runs for every bucket.
          if (md.mStartEndTable.size()>0)
            metricOutput.append("<tr><td>"+md.mStartDate+"-"+md.mEndDate+"</td></tr>");
          /*just grab out each entry from the startenditem and put up the count*/
          Enumeration e=md.mStartEndTable.keys();
          while (e.hasMoreElements())
            {
            String keyName=(String)e.nextElement();
            Vector v=(Vector)md.mStartEndTable.get(keyName);
            metricOutput.append("<tr><td>"+keyName+"</td><td> "+v.size()+"</td></tr>");
            }
          
          }
        metricOutput.append("</table>");
        r.mCurrent.put("metricOutput", metricOutput.toString());
        // The chosen dates are kept in long-term state so later requests see the same range.
        r.mLongTerm.put("metricStartingDate", r.mCurrent.get("metricStartingDate"));
        r.mLongTerm.put("metricEndingDate", r.mCurrent.get("metricEndingDate"));
        
        } catch (Exception ex) 
        {
        // Any failure leaves metricOutput unset for this request.
        ExceptionHandler.handleException(ex);
        }
      }
    }
  
  } //end Metrics
