/*
 * When the request asks for metrics, counts the bugs of the current set per weekly interval and
 * stores the result as an HTML table. The date range from the request is split into consecutive
 * seven-day BugIndex intervals. Each bug in the set is loaded in full and added to every interval
 * it overlaps, with its status at that interval's start and end. The table gives each interval
 * that has bugs a heading row, then one row per key of its bugsByKey map with that key's bug
 * count. Exceptions go to the exception handler.
 */
package com.other;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class MetricsAction implements Action
{
  static public int STEP_WEEKLY = 0;
  static public int STEP_DAILY = 1;
  static public int STEP_MONTHLY = 2;
  public void process(Request request)
  {
    if (request.mCurrent.get("runMetrics") != null)
    {
      try {
        UserProfile profile = (UserProfile)(request.mLongTerm.get("userProfile"));
        Date startingDate = SubmitBug.getDate(request, "metricStartingDate", profile);
        Date endingDate   = SubmitBug.getDate(request, "metricEndingDate", profile);
        
        // Fixed to weekly; the interval loop depends on the weekly branch to set each endDate,
        // which becomes the next startDate.
        int stepStyle = 0;
        
        Vector metricIntervals = new Vector();
        Calendar cal = Calendar.getInstance();
        cal.setTime(startingDate);
        Date startDate = startingDate;
        // Example: a range from day 0 to day 20 gives intervals 0-7, 7-14 and 14-21, so the last
        // interval can run past the ending date.
        while (startDate.before(endingDate))
        {
          BugIndex index = new BugIndex();
          index.startDate = startDate;
          if (stepStyle == STEP_WEEKLY)
          {
            cal.add(Calendar.DATE, 7);
            index.endDate = cal.getTime();
          }
          
          metricIntervals.addElement(index);
          startDate = index.endDate;
        }
        SetDefinition definition = MainMenu.getSetDefinition(request);
        FilterStruct filter = definition.mFilterStruct;
        if (filter != null)
        {
          request.mCurrent.put("filterString", filter.toHtmlString("NOLINK", profile));
          
        }
        BugManager manager = ContextManager.getBugManager(request);
        Vector bugList = manager.getBugList(definition, request);
        for (int i = 0; i < bugList.size(); i++)
        {
          BugStruct info = (BugStruct)(bugList.elementAt(i));
          BugStruct bug = manager.loadBug(info.mId);
          String userIdStr = "";
          String statusStr = "";
          for (int intLoop = 0; intLoop < metricIntervals.size(); intLoop++)
          {
            BugIndex index = (BugIndex)(metricIntervals.elementAt(intLoop));
            // Overlap test, inclusive at both ends: entered no later than the interval's end and
            // last modified no earlier than its start.
            if (!bug.mDateEntered.after(index.endDate)
             && !bug.mDateLastModified.before(index.startDate))
            {
              index.addBug(bug, bug.getStatusOnDate(index.startDate), bug.getStatusOnDate(index.endDate));
            }
          }
          bug.clearBugEntries();
        }
        StringBuffer txt = new StringBuffer();
        txt.append("<table>");
        
        for (int intLoop = 0; intLoop < metricIntervals.size(); intLoop++)
        {
          BugIndex index = (BugIndex)(metricIntervals.elementAt(intLoop));
          // An interval with no bugs gets no heading row, and its key loop adds nothing.
          if (index.bugsByKey.size() > 0)
          {
            txt.append("<tr><td>"+index.startDate+"-"+index.endDate+"</td></tr>");
          }
          Enumeration enumerate = index.bugsByKey.keys();
          while (enumerate.hasMoreElements())
          {
            String keyStr = (String)(enumerate.nextElement());
            Vector bugsET = (Vector)(index.bugsByKey.get(keyStr));
            txt.append("<tr><td>"+keyStr+"</td><td> "+bugsET.size()+"</td></tr>");
            
          }
          
          
        }
        txt.append("</table>");
        request.mCurrent.put("metricOutput", txt.toString());
        // The raw date inputs are kept in long-term storage so they are available to later
        // requests.
        request.mLongTerm.put("metricStartingDate", request.mCurrent.get("metricStartingDate"));
        request.mLongTerm.put("metricEndingDate", request.mCurrent.get("metricEndingDate"));
        
      }
      catch (Exception x)
      {
        ExceptionHandler.handleException(x);
      }
    }
  }
}
