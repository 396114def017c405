/*
 * Builds an HTML report of hours logged on bugs between two dates, bucketed by day, week or month
 * and broken down by company, engineer and priority. process validates the submitted form, calls
 * calculateReportData to walk each bug's history into nested hashtables (group value, then heading
 * string, then summed hours), then calls generateTimeSpentReport once per breakdown to render
 * table rows. Both passes build heading strings with getHeadingFormat and the same bucket
 * alignment, because those strings are the keys that join the data to the columns. All output and
 * error messages go into req.mCurrent.
 */
package selroria.custom.letn;

import com.other.Action;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.QuickSearch;
import com.other.RelativeDate;
import com.other.Request;
import com.other.SetDefinition;
import com.other.SortedEnumeration;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The Time Spent Report provides a daily, weekly or monthly breakdown of time spent
 * by company, engineer and priority
 */
public class TimeSpentReport implements Action
{
	/**
	 * getHeader treats values above 100 as a user field id plus 100, so 108 resolves to field 8,
	 * the same field calculateReportData reads hours from.
	 */
	public static final int TIMESPENT       = 108;
	
	public static final Integer ENGINEER    = MainMenu.ENTEREDBY;		//Main menu specific
	public static final Integer COMPANY     = MainMenu.PROJECT;			//Main menu specific
	public static final Integer PRIORITY    = MainMenu.PRIORITY;		//Main menu specific
	
	/**
	 * Period codes read from the "period" form value; calculateReportData compares against the
	 * literals 0 and 1 rather than these names.
	 */
	public static final int DAY  = 0;
	public static final int WEEK = 1;
	public static final int MONTH = 2;
	
	//shifts a date forward by 12 hours
	public static Date adjustDate(Date d)
	{
		// Adds 12 hours, so a date parsed as midnight becomes noon on the same day, e.g. 00:00 Jan
		// 5 becomes 12:00 Jan 5.
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.add(Calendar.HOUR,12);
		return cal.getTime();
	}
	
	public void process(Request req)
	{
		StringBuffer sb = new StringBuffer();
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
		
		Date startDate = null;
		Date endDate = null;
		int period = 0;
		
		// Set on every call, so the title shows even before the form is submitted.
		req.mCurrent.put("reportTitle",getHeader(req,new Integer(TIMESPENT))+" Report");
		if(req.mCurrent.get("submit")!=null)
		{
			try
			{
				startDate = adjustDate(SubmitBug.getDate(req,"startDate","Start Date",up,""));
			}
			catch(Exception e)
			{
				req.mCurrent.put("errorMessage","Invalid Start Date!<br>");
				return;
			}
			
			try
			{
				endDate = adjustDate(SubmitBug.getDate(req,"endDate","End Date",up,""));
			}
			catch(Exception e)
			{
				req.mCurrent.put("errorMessage","Invalid End Date!<br>");
				return;
			}
			
			// Both dates have been shifted by the same 12 hours, so equal dates pass and a one-day
			// report is allowed.
			if(endDate.before(startDate))
			{
				req.mCurrent.put("errorMessage","Start Date must come before End Date!<br>");
				return;
			}
			try
			{
				// A missing or non-numeric period leaves period at 0, which means a daily report.
				period = new Integer(req.getAttribute("period")).intValue(); 
			}
			catch(Exception ex)
			{
				
				//do nothing
			}
			
			// If this returns null, each generateTimeSpentReport call below fails inside its own
			// try and contributes an empty string.
			Hashtable reportData = calculateReportData(req,startDate,endDate,period);
			sb.append("<hr><table class=summary border=1 style=\"border-style: none;\" width=100%>");
			sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
			sb.append(generateTimeSpentReport(req,reportData,COMPANY,startDate,endDate,period));
			sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
			sb.append(generateTimeSpentReport(req,reportData,ENGINEER,startDate,endDate,period));
			sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
			sb.append(generateTimeSpentReport(req,reportData,PRIORITY,startDate,endDate,period));
			sb.append("</table>");
			req.mCurrent.put("TABLE",sb.toString());
		}
		// Echoes the dates back in the user's input format; the early returns on invalid input
		// skip this.
		if(startDate!=null)
			req.mCurrent.put("startDate",sdf.format(startDate));
		
		if(endDate!=null)
			req.mCurrent.put("endDate",sdf.format(endDate));
		
		// Marks the chosen radio button, e.g. period 2 sets "period2checked".
		req.mCurrent.put("period"+period+"checked","CHECKED");
	}
	
	
	/**
	 * Adds value, parsed from its string form, to h[key][subkey], creating either level on first
	 * use; adding "3" then "2" under ("Acme","Jan 5") leaves 5.
	 */
	public static void incrementKey(Hashtable h, Object key, Object subkey, Object value)
	{
		if(h.get(key)==null)
		{
			Hashtable subHash = new Hashtable();
			h.put(key,subHash);
		}
		Hashtable subHash = (Hashtable)h.get(key);
		if(subHash.get(subkey)==null)
		{
			subHash.put(subkey,new Integer(value.toString()));
		}
		else
		{
			int subValue = ((Integer)subHash.get(subkey)).intValue();
			subValue+=Integer.parseInt(value.toString());
			subHash.put(subkey,new Integer(subValue));
		}
	}
	
	/**
	 * Returns 0 when the map is null or either level has no entry.
	 */
	public static int getKey(Hashtable h, String key, String subkey)
	{
		if(h==null || h.get(key)==null)
			return 0;
		
		Hashtable subHash = (Hashtable)h.get(key);
		if(subHash.get(subkey)==null)
			return 0;
		
		
		Integer i = (Integer)subHash.get(subkey);
		return i.intValue();	
	}
	
	/**
	 * A daily report within one year gives "MMM d", e.g. "Jan 5"; a monthly report spanning years
	 * gives "MMM yyyy".
	 */
	public static SimpleDateFormat getHeadingFormat(Date startDate, Date endDate, int period)
	{
		boolean sameYear = startDate.getYear()==endDate.getYear();
		
		String df = "MMM";
		if(period!=MONTH)
			df+=" d";
		
		if(!sameYear)
			df+=" yyyy";
		return new SimpleDateFormat(df);
	}
	
	public static Hashtable calculateReportData(Request req,Date startDate, Date endDate, int reportType)
	{
		BugManager bm = ContextManager.getBugManager(req);
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		Hashtable reportData = null;
		
		Hashtable engineerValues = new Hashtable();
		Hashtable companyValues = new Hashtable();
		Hashtable priorityValues = new Hashtable();
		
		SetDefinition sd = MainMenu.getSetDefinition(req);
		
		//Clone the SetDefinition and it's filter without changing the original
		//for the session.
		
		try{
			
			SetDefinition sd2 = (SetDefinition)sd.clone();
			// Gives the clone an empty filter when the session's set definition has none.
			if(sd2.mFilterStruct==null)
				sd2.mFilterStruct = new FilterStruct(bm.mContextId,false);
			Vector buglist = bm.getBugList(sd2,req);
			
			SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
			TimeZone tz = null;
			
			// Prefers the user's input time zone, so same-day checks and week or month alignment
			// follow the user's calendar.
			if(sdf!=null)
				tz = sdf.getTimeZone();
			else
				tz = ModifyBug.getTimeZone(null);
			
			Calendar cal = Calendar.getInstance(tz);
			UserField timeSpentField = bm.getField(8.0);

			SimpleDateFormat headingFormat = getHeadingFormat(startDate,endDate,reportType);
			
			
			//Adding some more limitations to the filter from the report settings.
			sd2.mFilterStruct.mDateEntered = new RelativeDate(endDate);
			sd2.mFilterStruct.mDateEnteredOp = 2;
			sd2.mFilterStruct.mDateLastModified = new RelativeDate(startDate);
			sd2.mFilterStruct.mDateLastModifiedOp = 4;
			Vector temp = new Vector();
			temp.addElement("1");
			sd2.mFilterStruct.setUserField(timeSpentField,temp);
			sd2.mFilterStruct.mUserFields.put("field"+timeSpentField.mId+"_Op",new Integer(4));
				
			for(int c=0;c<buglist.size();c++)
			{
				BugStruct bs = (BugStruct)buglist.elementAt(c);
				// Loads the full bug when the list entry lacks its history, since the loop below
				// needs it.
				if(bs.mBugHistory==null)
					bs = QuickSearch.getFullBugStruct(bs);
					
				// Company and priority carry forward through history: at each entry they hold the
				// latest value set at or before it.
				Object company=null;
				Object engineer=null;
				Object priority=null;
				
				for(int i=0;i<bs.mBugHistory.size();i++)
				{
					BugEntry be = (BugEntry)bs.mBugHistory.elementAt(i);
					if(be.getTraceField(COMPANY)!=null)
						company = be.getTraceField(COMPANY);
						
					if(be.getTraceField(PRIORITY)!=null)
						priority = be.getTraceField(PRIORITY).toString();
					
					// Hours are credited to the entry's author, and only authors with a profile in
					// the "Engineer" group are counted.
					engineer = be.mWho;
					
					UserProfile checkUp = bm.getUserProfile(engineer.toString());
					
					if(checkUp==null)
						continue;
					
					if(!checkUp.getGroups().contains("Engineer"))
						continue;
						
					
					Object timeSpent = be.getUserField(timeSpentField);
					
					
					if(timeSpent==null || timeSpent.toString().length()==0)
						continue;
					
					// The range is inclusive by whole days in the user's time zone; since
					// startDate sits at noon, morning entries on the start day are kept by the
					// same-day test.
					if(be.mWhen.before(startDate) && !FilterStruct.dateSameDay(be.mWhen,startDate,tz))
						continue;
					
					if(be.mWhen.after(endDate) && !FilterStruct.dateSameDay(be.mWhen,endDate,tz))
						continue;
					
					// Keeps only the part before the first '.', so "2.75" counts as 2 (the number
					// field stores its values with one, e.g. "3.0"); empty hours are skipped above.
					timeSpent = timeSpent.toString().substring(0,timeSpent.toString().indexOf('.'));
				
					String dateHeading="";
					
					// Weekly and monthly buckets roll the entry date back to the start of its week
					// or month, e.g. with Sunday as first day an entry on Wed Jan 8 is filed under
					// "Jan 5".
					if(reportType==0)
						dateHeading = headingFormat.format(be.mWhen);
					else
					{
						cal.setTime(be.mWhen);
						if(reportType==1)
							cal.set(Calendar.DAY_OF_WEEK,cal.getFirstDayOfWeek());
						else
							cal.set(Calendar.DAY_OF_MONTH,1);
						
						dateHeading = headingFormat.format(cal.getTime());
					}
					// Falls back to the bug's current project and priority when no history entry
					// up to this one set them.
					if(company==null)
						company = bs.mProject;
					
					if(priority==null)
						priority=""+bs.mPriority;
					
					// The same hours go into all three maps, so each table's grand total matches.
					incrementKey(companyValues,company,dateHeading,timeSpent);
					incrementKey(priorityValues,priority,dateHeading,timeSpent);
					incrementKey(engineerValues,engineer,dateHeading,timeSpent);
				}
			}
		
		// Keyed by the same Integer constants that generateTimeSpentReport uses to pick its
		// breakdown.
		reportData  = new Hashtable();
		reportData.put(COMPANY,companyValues);
		reportData.put(ENGINEER,engineerValues);
		reportData.put(PRIORITY,priorityValues);
		return reportData;
		
		}catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
			return null;
		}
	}
	
	/**
	 * Escapes the five HTML-special characters; null yields an empty string.
	 */
	private static String escapeHtml(String s)
	{
		if(s==null)
			return "";
		StringBuffer out = new StringBuffer(s.length());
		for(int i=0;i<s.length();i++)
		{
			char ch = s.charAt(i);
			switch(ch)
			{
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}
	
	/**
	 * Values above 100 name a user field by id plus 100; ENGINEER gets a fixed label; anything
	 * else uses the main menu title table.
	 */
	public static String getHeader(Request req, Integer field)
	{
		if(field.intValue()>100)
		{
			UserField uf = ContextManager.getBugManager(req).getField(field.intValue()-100);
			return uf.mName;
		}
		else if(field.equals(ENGINEER))
		{
			return "Engineer";
		}
		else
			return (String)MainMenu.mTitleTable.get(field);	
	}
	
	public static String generateTimeSpentReport(Request req, Hashtable reportData, Integer field, Date startDate, Date endDate,int reportType)
	{
		
		
		try{
			String header = getHeader(req,field);
			StringBuffer sb = new StringBuffer();
			sb.append("<tr class=summaryrow1><td style='text-align: left; white-space: nowrap'><b>"+header+"</b></td>");
			
			UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
			SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
			TimeZone tz = null;
			
			if(sdf!=null)
				tz = sdf.getTimeZone();
			else
				tz = ModifyBug.getTimeZone(null);
			
			Calendar cal = Calendar.getInstance(tz);
			// Aligns the first column exactly as calculateReportData aligns entry dates, so
			// heading strings match the stored keys.
			cal.setTime(startDate);
			
			if(reportType==1)
				cal.set(Calendar.DAY_OF_WEEK,cal.getFirstDayOfWeek());
			else if(reportType==2)
				cal.set(Calendar.DAY_OF_MONTH,1);
			
			SimpleDateFormat headingFormat = getHeadingFormat(startDate,endDate,reportType);

			Vector dateHeadings = new Vector();
			
			int numCols=0;
			// Includes the end date's own day, e.g. a daily report from Jan 5 to Jan 7 yields
			// three columns.
			while(cal.getTime().before(endDate) || FilterStruct.dateSameDay(cal.getTime(),endDate,tz))
			{
				Date d = cal.getTime();
				dateHeadings.addElement(headingFormat.format(d));
				sb.append("<td style='white-space: nowrap'><b>"+headingFormat.format(d)+"</b></td>");
				numCols++;
				if(reportType==DAY)
					cal.add(Calendar.DAY_OF_MONTH,1);
				else if(reportType==WEEK)
					cal.add(Calendar.DAY_OF_MONTH,7);
				else
					cal.add(Calendar.MONTH,1);
			}
			
			sb.append("<td><b>Total</b></td></tr>");
			// One running total per date column, summed across all rows.
			int[] dateTotals = new int[dateHeadings.size()];
			
			Hashtable fieldData = (Hashtable)reportData.get(field);
			
			if(fieldData.isEmpty()) 
				return "<tr><td colspan="+(numCols+1)+">"+header+ " report empty!</td></tr>";
			
			int count=1;
		   
			for(SortedEnumeration se = new SortedEnumeration( fieldData.keys() );se.hasMoreElements();)
			{
				String key = (String)se.nextElement();
				// Priority keys are shown by their configured display name; every other key is
				// HTML-escaped.
				if(field.equals(PRIORITY))
					sb.append("<tr class=summaryrow"+( ((count%2)+1))+"><td style=\"text-align: left;\"><b>"+ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.PRIORITY).get(key)+"</b></td>");
				else
					sb.append("<tr class=summaryrow"+( ((count%2)+1))+"><td style=\"text-align: left;\"><b>"+escapeHtml(key)+"</b></td>");
					
				Hashtable subhash = (Hashtable)fieldData.get(key);
				int rowTotal = 0;
				for(int i=0;i<dateHeadings.size();i++)
				{
					String dateHeading = (String)dateHeadings.elementAt(i);
					String value = "0";
					// A heading with no hours shows 0; data filed under headings outside the
					// column range is not shown.
					Integer subvalue = (Integer)subhash.get(dateHeading);
					if(subvalue!=null)
						value=""+subvalue;
					int val = Integer.parseInt(value);
					rowTotal+=val;
					//Aggregated total
					dateTotals[i]+=val;
					
					sb.append("<td>"+value+"</td>");
				}
				sb.append("<td><b>"+rowTotal+"</b></td></tr>");
				count++;
			}
			//Output the totals
			sb.append("<tr class="+"summaryrow"+(((count%2)+1))+"><td style=\"text-align: left;\"><b>"+"Total"+"</b></td>");
			
			int finalTotal=0;
			
			for(int i=0;i<dateTotals.length;i++)
			{
				finalTotal+=dateTotals[i];
				sb.append("<td><b>"+dateTotals[i]+"</b></td>");
			}
			sb.append("<td><b>"+finalTotal+"</b></td></tr>");
			
			
			String timeSpentHeader ="";
			// Built last but placed first; its colspan covers every date column plus Total.
			timeSpentHeader="<tr class=summaryheader>"+
					  "<td></td>"+
					"<td colspan="+(numCols+1)+"><b>"+getHeader(req,new Integer(TIMESPENT))+"</b></td></tr>";
			
			
			return timeSpentHeader+sb.toString();
		
		}
		catch(Exception ex)
		{
			// On failure this section renders as nothing and the rest of the report still appears.
			ExceptionHandler.handleException(ex);
			return "";
		}
	}
}
