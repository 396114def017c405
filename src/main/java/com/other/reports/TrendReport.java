/*
 * Builds a three-point trend of how many bugs hold each value of one chosen field, for three
 * effective dates. populateReportStruct and populateRequest copy the metric settings between the
 * request and a saved ReportStruct in opposite directions, and populateRequestForSelect prepares
 * the selection form. runReport fixes the first date, derives the other two from the metric type,
 * and loads the prior data set for each date before reading that date's bug list. It counts values
 * per date into keyed tables, clears the prior data set, and hands the result to the shared chart
 * builder.
 */
package com.other.reports;

import selroria.custom.esa.reports.ImpactReport;

import com.other.AdminChart;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.PriorDataSet;
import com.other.RelativeDate;
import com.other.Report;
import com.other.ReportAction;
import com.other.ReportStruct;
import com.other.Request;
import com.other.SetDefinition;
import com.other.SubmitBug;
import com.other.UserProfile;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class TrendReport implements ReportAction
{
  /**
   * Copies only non-empty request values into the struct, so blank form inputs keep whatever the
   * struct held before; a date that fails to parse is passed to ExceptionHandler and leaves the
   * old date in place.
   */
  public void populateReportStruct                     (Request req,ReportStruct rs)
  {
    UserProfile up=(UserProfile)req.mLongTerm.get("userProfile");

    if(rs.mAttributes==null)
      rs.mAttributes=new Hashtable();
    
    if(req.getAttribute("metricType")!=null&&req.getAttribute("metricType").length()>0)
      rs.mMetricType=req.getAttribute("metricType");

    if(req.getAttribute("metricField")!=null&&req.getAttribute("metricField").length()>0)
      rs.mMetricField=Integer.parseInt(req.getAttribute("metricField"));

    if(req.getAttribute("metricEffectiveDate1")!=null&&req.getAttribute("metricEffectiveDate1").length()>0)
    {
      try
      {
        rs.mMetricEffectiveDate1=SubmitBug.getRelativeDate(req,"metricEffectiveDate1",up);
      }
      catch(Exception ex)
      {
        ExceptionHandler.handleException(ex);
      }
    }

    if(req.getAttribute("metricEffectiveDate2")!=null&&req.getAttribute("metricEffectiveDate2").length()>0)
    {
      try
      {
        rs.mMetricEffectiveDate2=SubmitBug.getRelativeDate(req,"metricEffectiveDate2",up);
      }
      catch(Exception ex)
      {
        ExceptionHandler.handleException(ex);
      }
    }

    if(req.getAttribute("metricEffectiveDate3")!=null&&req.getAttribute("metricEffectiveDate3").length()>0)
    {
      try
      {
        rs.mMetricEffectiveDate3=SubmitBug.getRelativeDate(req,"metricEffectiveDate3",up);
      }
      catch(Exception ex)
      {
        ExceptionHandler.handleException(ex);
      }
    }

    rs.mAttributes.put("trendChartDefaults",req.getAttribute("trendChartDefaults"));
  }

  /**
   * Mirrors populateReportStruct, writing saved settings back into the current request; a field id
   * of 0 counts as unset, matching the "0" check in runReport.
   */
  public void populateRequest(Request req,ReportStruct rs)
  {
    UserProfile up=(UserProfile)req.mLongTerm.get("userProfile");

    if(rs.mMetricType!=null&&rs.mMetricType.length()>0)
      req.mCurrent.put("metricType",rs.mMetricType);

    if(rs.mMetricField!=0)
      req.mCurrent.put("metricField",""+rs.mMetricField);

    if(rs.mMetricEffectiveDate1!=null)
      req.mCurrent.put("metricEffectiveDate1",rs.mMetricEffectiveDate1.fixDateInput(up));

    if(rs.mMetricEffectiveDate2!=null)
      req.mCurrent.put("metricEffectiveDate2",rs.mMetricEffectiveDate2.fixDateInput(up));

    if(rs.mMetricEffectiveDate3!=null)
      req.mCurrent.put("metricEffectiveDate3",rs.mMetricEffectiveDate3.fixDateInput(up));

    String chartDef=(String)rs.mAttributes.get("trendChartDefaults");

    if(chartDef!=null&&chartDef.length()>0)
      req.mCurrent.put("trendChartDefaults",chartDef);
  }

  /**
   * Saved dates go under keys with a "SUB" suffix, kept apart from the plain keys that
   * populateRequest fills.
   */
  public void populateRequestForSelect                 (Request r,ReportStruct rs)
  {
    UserProfile up=(UserProfile)r.mLongTerm.get("userProfile");

    if(rs.mMetricEffectiveDate1!=null)
      r.mCurrent.put("metricEffectiveDate1SUB",rs.mMetricEffectiveDate1.fixDateInput(up));

    if(rs.mMetricEffectiveDate2!=null)
      r.mCurrent.put("metricEffectiveDate2SUB",rs.mMetricEffectiveDate2.fixDateInput(up));

    if(rs.mMetricEffectiveDate3!=null)
      r.mCurrent.put("metricEffectiveDate3SUB",rs.mMetricEffectiveDate3.fixDateInput(up));

    // With no saved type the "month" option is preselected, through the key
    // "monthMetricTypeSelected".
    String metricType="month";

    if(rs.mMetricType!=null)
      metricType=rs.mMetricType;

    r.mCurrent.put(metricType+"MetricTypeSelected","SELECTED");
    r.mCurrent.put("MetricfieldsForSelect",AdminChart.getFieldsForSelect(r,rs.mMetricField,true));

    // The checkbox state comes from the live request rather than the struct.
    if("on".equals(r.getAttribute("trendChartDefaults")))
      r.mCurrent.put("trendChartDefaultsCHECKED","CHECKED");
  }

  public void setDefaults                              (Request req)
  {
  }

  public String runReport                              (Request req,StringBuffer reportVariables)
  {
    String ret=new String();
    UserProfile up=(UserProfile)req.mLongTerm.get("userProfile");

    String metricEffectiveDate1=req.getAttribute("metricEffectiveDate1");
    String metricEffectiveDate2=req.getAttribute("metricEffectiveDate2");
    String metricEffectiveDate3=req.getAttribute("metricEffectiveDate3");
    String metricType=req.getAttribute("metricType");
    String metricField=req.getAttribute("metricField");

    // The first date anchors every snapshot, so an empty value returns this message as the report
    // text instead of a trend.
    if(metricEffectiveDate1.length()==0)
      return("Invalid Effective Date");

    // "0" is the form's value for no field chosen.
    if("0".equals(metricField))
      return("No Field Supplied");

    Calendar cal=Calendar.getInstance();
    RelativeDate effectiveDate=new RelativeDate(up,metricEffectiveDate1);
    cal.setTime(effectiveDate.getDate(up));

    Hashtable trendHash=new Hashtable();

    Integer id=new Integer(metricField);

    // Snapshot 1 uses the anchor date; snapshots 2 and 3 move the same calendar further back, so
    // each step starts from the previous snapshot.
    for(int i=1;i<=3;i++)
    {
      if(i>1)
      {
        // With "month" and an anchor in month N, the snapshots fall in months N, N-1 and N-2;
        // "quarter" steps three months each time. An unrecognised type leaves the calendar
        // unmoved, so all three snapshots share one date.
        if("day".equals(metricType))
          cal.add(Calendar.DAY_OF_YEAR,-1);
        else if("week".equals(metricType))
          cal.add(Calendar.WEEK_OF_YEAR,-1);
        else if("month".equals(metricType))
          cal.add(Calendar.MONTH,-1);
        else if("quarter".equals(metricType))
          cal.add(Calendar.MONTH,-3);
        else if("year".equals(metricType))
          cal.add(Calendar.YEAR,-1);
        else if("specify".equals(metricType))
        {
          // For "specify", an empty second or third date leaves the calendar on the previous
          // snapshot's date.
          String str=req.getAttribute("metricEffectiveDate"+i);

          if(str.length()>0)
          {
            RelativeDate nextDate=new RelativeDate(up,str);
            cal.setTime(nextDate.getDate(up));
          }
        }
      }

      // The prior data set for this date is loaded before the bug list is read, so the list
      // reflects the bugs as of that date.
      PriorDataSet.getInstance().loadPriorDataSet(req,cal.getTime());

      SetDefinition sd=MainMenu.getSetDefinition(req);
      BugManager bm=ContextManager.getBugManager(req);
      Vector v=bm.getBugList(sd,req);
      Hashtable effectiveDateHash=new Hashtable();
      ret+=cal.getTime()+" has "+v.size()+" total <SUB sBugs>.<br>";

      Properties props=ContextManager.getGlobalProperties(0);

      // When the risk-manager property is "1", the context is 0 and the field id lies in 143 to
      // 149 inclusive, ImpactReport builds the value table and "alreadyPercent" is set in the
      // request.
      if("1".equals(props.get("ESARISKMGR"))&&bm.mContextId==0&&id.intValue()>=143&&id.intValue()<=149)
      {
        effectiveDateHash=ImpactReport.processImpactHeadings(req,v);
        req.mCurrent.put("alreadyPercent","1");
        trendHash.put("effectiveDate"+i,effectiveDateHash);
        trendHash.put("total"+i,new Integer(v.size()));
        trendHash.put("Category"+i,ModifyBug.fixDateInput(cal.getTime(),up));
      }
      else
      {
        Enumeration e=v.elements();

        while(e.hasMoreElements())
        {
          BugStruct bs=(BugStruct)e.nextElement();

          try
          {
            Object value=null;

            // ids below 100 are built-in fields, the rest are user fields
            if(id.intValue()<100)
            {
              // Built-in fields are read from BugStruct by reflection through the Field stored for
              // this id.
              Field field=(Field)MainMenu.mFieldTable.get(id);

              value=field.get(bs);
            }
            else
            {
              if(bs.mUserFields!=null)
                value=bs.mUserFields.get(id.intValue()-100);
            }

            Double count=0.0;

            // Bugs with no value are counted under "Blank" so they still appear in the chart.
            if(value==null)
              value="Blank";

            // Counts are Doubles starting at 0; values A, A and none give {A=2.0, Blank=1.0}.
            if(effectiveDateHash.get(value)!=null)
              count=(Double)effectiveDateHash.get(value);

            Double d=count;

            count=count+1;
            effectiveDateHash.put(value,count);
          }
          catch(Exception ex)
          {
            // A bug whose value can't be read is reported and skipped, but it is still included in
            // the total taken from v.size().
            ExceptionHandler.handleException(ex);
          }
        }

        // The suffix i ties each snapshot's counts, total and formatted date label together for
        // the chart.
        trendHash.put("effectiveDate"+i,effectiveDateHash);
        trendHash.put("total"+i,new Integer(v.size()));
        trendHash.put("Category"+i,ModifyBug.fixDateInput(cal.getTime(),up));
      }
    }

    // Cleared once, after all three snapshots have been read.
    PriorDataSet.getInstance().clearPriorDataSet(req);

    // Report.getChartTable receives the trend tables under the single key "trendData".
    Hashtable h=new Hashtable();
    h.put("trendData",trendHash);

    // An empty or "none" first chart type is turned into "bar", the only type this report accepts.
    if("none".equals(req.getAttribute("chart1Type"))||"".equals(req.getAttribute("chart1Type")))
      req.mCurrent.put("chart1Type","bar");

    // Default size and value labels go both into the request and into hidden inputs, so a
    // re-submitted form keeps them.
    if("on".equals(req.getAttribute("trendChartDefaults")))
    {
      req.mCurrent.put("chart1Width","800");
      reportVariables.append("<input type=hidden name=chart1Width value=800>");
      req.mCurrent.put("chart1Height","600");
      reportVariables.append("<input type=hidden name=chart1Height value=600>");
      req.mCurrent.put("chart1ShowValue","on");
      reportVariables.append("<input type=hidden name=chart1ShowValue value=on>");
    }

    // Checks chart slots 1 to ChartMax-1 after the data is gathered; any slot with a type other
    // than bar, none or empty returns this message instead of the chart.
    for(int i=1;i<ReportStruct.ChartMax;i++)
    {
      String str=req.getAttribute("chart"+i+"Type");

      if(!"none".equals(str)&&!"bar".equals(str)&&!"".equals(str))
          return("Chart "+i+": Trend report currently only works with bar charts");
    }

    // Each original parameter passes through HttpHandler.subst and then MainMenu.fixQuotes before
    // being placed inside the quoted value attribute of a hidden input.
    reportVariables.append("<input type=hidden name=metricEffectiveDate1 value=\""+
                           MainMenu.fixQuotes(HttpHandler.subst(metricEffectiveDate1,req,null))+
                           "\">\n");
    reportVariables.append("<input type=hidden name=metricEffectiveDate2 value=\""+
                           MainMenu.fixQuotes(HttpHandler.subst(metricEffectiveDate2,req,null))+
                           "\">\n");
    reportVariables.append("<input type=hidden name=metricEffectiveDate3 value=\""+
                           MainMenu.fixQuotes(HttpHandler.subst(metricEffectiveDate3,req,null))+
                           "\">\n");
    reportVariables.append("<input type=hidden name=metricType value=\""+
                           MainMenu.fixQuotes(HttpHandler.subst(metricType,req,null))+
                           "\">\n");
    reportVariables.append("<input type=hidden name=metricField value=\""+
                           MainMenu.fixQuotes(HttpHandler.subst(metricField,req,null))+
                           "\">\n");

    if("on".equals(req.getAttribute("trendChartDefaults")))
    {
      reportVariables.append("<input type=hidden name=trendChartDefaults value=\"on\">\n");
    }

    String chartErrors="";

    if(chartErrors.length()>0)
      req.mCurrent.put("reportChart","<div style='text-align:center;'>"+chartErrors+"</div>");
    else
      req.mCurrent.put("reportChart", Report.getChartTable(req, reportVariables, h));

    // The returned text is only the per-snapshot summary lines; the chart itself goes back through
    // the "reportChart" entry in the request.
    return(ret);
  }
}
