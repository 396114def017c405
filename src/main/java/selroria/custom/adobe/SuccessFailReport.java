/*
 * Builds an HTML success/failure report from per-artifact activity logs and stores it on the
 * request under SUCCESSFAILREPORT. process first turns the optional startDate and endDate
 * attributes and the timeInterval setting into start and end Calendars. Either one may stay null,
 * which leaves that side of the range open. It then reads each file in SuccessFail.logDir whose
 * name has a dash. It counts the Success, Fail, New Revision and Revision Approved lines that fall
 * in range into one ActivityStruct per file, keeping running totals. Last it writes the totals,
 * one row per struct, and two top-10 tables ranked by failure count and by failure rate.
 */
package selroria.custom.adobe;

import com.other.Action;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.RelativeDate;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserProfile;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class SuccessFailReport implements Action
{
	/**
	 * Counts gathered from one log file, keyed in process by the file name; mBugId and mVersion
	 * come from the two dash-separated parts of that name.
	 */
	public class ActivityStruct
	{
		long mBugId = 0;
		int mVersion = 0;
		int mSuccess = 0;
		int mFailure = 0;
		int mNewRevision = 0;
		int mRevisionApproved = 0;
		/**
		 * Fraction of counted executions that failed, from 0.0 to 1.0; it stays 0.0 while no
		 * Success or Fail line has been counted.
		 */
		double mFailureRate = 0.0;
		
		public ActivityStruct()
		{
		}
		
		/**
		 * Throws NumberFormatException when either part is not a number; process calls it inside
		 * its per-file try, so such a file goes to ExceptionHandler and contributes nothing.
		 */
		public ActivityStruct(String bugId, String version)
		{
			mBugId = Long.parseLong(bugId);
			mVersion = Integer.parseInt(version);
		}
	}
	
/**
 * Reads the request's date settings and the log directory, then writes the report HTML into
 * req.mCurrent; per-file read and parse failures go to ExceptionHandler and do not stop the loop
 * over files.
 */
public void process(Request req)
{
	DecimalFormat df2 = new DecimalFormat("0.00");
	// All three comparators swap their arguments before comparing, so sorting puts the largest
	// value first.
	Comparator FailureRateComparator = new Comparator<ActivityStruct>() {
		public int compare(ActivityStruct e1, ActivityStruct e2)
		{
			return new Double(e2.mFailureRate).compareTo(new Double(e1.mFailureRate));
		}
	};
	Comparator SuccessComparator = new Comparator<ActivityStruct>() {
		public int compare(ActivityStruct e1, ActivityStruct e2)
		{
			return new Integer(e2.mSuccess).compareTo(new Integer(e1.mSuccess));
		}
	};
	Comparator FailureComparator = new Comparator<ActivityStruct>() {
		public int compare(ActivityStruct e1, ActivityStruct e2)
		{
			return new Integer(e2.mFailure).compareTo(new Integer(e1.mFailure));
		}
	};
	
	UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
	Calendar calStart = null, calEnd = null;		
	RelativeDate startDate = null;
	if(req.getAttribute("startDate").length() > 0)
	{
		try
		{
			startDate = SubmitBug.getRelativeDate(req, "startDate", up);
			calStart = Calendar.getInstance();
			calStart.setTimeInMillis(startDate.getTime(up));
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}
	RelativeDate endDate = null;
	if(req.getAttribute("endDate").length() > 0)
	{
		try
		{
			endDate = SubmitBug.getRelativeDate(req, "endDate", up);
			calEnd = Calendar.getInstance();
			calEnd.setTimeInMillis(endDate.getTime(up));
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}
	
	// When the end time's millisecond field is zero the cutoff moves one day later; for a midnight
	// end time this keeps entries from the whole of that day.
	if(calEnd != null && calEnd.get(Calendar.MILLISECOND) == 0)
		calEnd.add(Calendar.DAY_OF_MONTH, 1);
	
	String timeInterval = (String)req.mCurrent.get("timeInterval");
	// 'all' discards any dates given and leaves both bounds open, so every dated entry counts.
	if("all".equals(timeInterval))
	{
		startDate = null;
		endDate = null;
		calStart = null;
		calEnd = null;
	}
	else if("last7days".equals(timeInterval))
	{
		// With no start date the range starts seven days before now.
		if(calStart == null)
			calStart = Calendar.getInstance();
		calStart.add(Calendar.DAY_OF_MONTH, -7);
	}
	else if("dayOf".equals(timeInterval) || "weekOf".equals(timeInterval) || "monthOf".equals(timeInterval) || "yearOf".equals(timeInterval))
	{
	}

	String filter = (String)req.mCurrent.get("filterType");	

    Hashtable queueHash = new Hashtable();
    Hashtable hash = new Hashtable();

	Hashtable hActivity = new Hashtable();

	int totalExecutions = 0, totalFailures = 0, totalRevisions = 0, totalApprovals = 0;
	ContextManager.getBugManager(req);

	File bugDir = new File(SuccessFail.logDir);
	String[] fileList = bugDir.list();
	// list() yields bare names, so each one is reopened against logDir below.
	for(int c=0; c<fileList.length; c++)
	{
		String idVersion = fileList[c];
		// Splits on the first dash only: a name such as 1234-3 gives id 1234 and version 3, and a
		// name without a dash is skipped.
		String[] colonPair = idVersion.split("-", 2);
		if(colonPair.length == 2)
		{
			String bugId = colonPair[0];
			String version = colonPair[1];
			try
			{
				File f = new File(SuccessFail.logDir, fileList[c]);
				if(f.exists())
				{
				    // readLines without a charset argument decodes with the platform default
				    // charset.
				    List lines = FileUtils.readLines(f);
				    Iterator it = lines.iterator();
				    while(it.hasNext())
				    {
					    String line = (String)it.next();
				    	String[] parts = line.split(": ", 2);					    	
				    	if("Success".equals(parts[0]) || "Fail".equals(parts[0]) || "New Revision".equals(parts[0]) || "Revision Approved".equals(parts[0]))
				    	{
				    		SimpleDateFormat df = new SimpleDateFormat ("EEE MMM dd HH:mm:ss Z yyyy");
							Date date = df.parse(parts[1]);

				    		// Both bounds are inclusive: only entries strictly before the start or
				    		// strictly after the end are skipped.
				    		if((calStart != null && date.getTime() < calStart.getTimeInMillis()) || (calEnd != null && date.getTime() > calEnd.getTimeInMillis()))
				    			continue;
				    		
						    // There is one struct per file name, created on the first in-range
						    // line, so a file with no in-range lines never appears in the report.
						    ActivityStruct as = (ActivityStruct)hActivity.get(idVersion);
						    if(as == null)
							    as = new ActivityStruct(bugId, version);
						    
				    		if(parts[0].equals("Success"))
				    		{
				    			as.mSuccess++;
				    			totalExecutions++;
				    		}
				    		else if(parts[0].equals("Fail"))
				    		{
				    			as.mFailure++;
				    			totalExecutions++;
				    			totalFailures++;
				    		}
				    		else if(parts[0].equals("New Revision"))
				    		{
				    			as.mNewRevision++;
			    				totalRevisions++;
				    		}
				    		else if(parts[0].equals("Revision Approved"))
				    		{
				    			as.mRevisionApproved++;
				    			totalApprovals++;
				    		}
				    		
				    		// The rate is recomputed after every line from this struct's own
				    		// counts; 1 Success and 3 Fail lines give 3/4 = 0.75. Revision lines
				    		// leave the rate unchanged.
				    		int total = as.mSuccess + as.mFailure;
				    		if(total > 0)
				    			as.mFailureRate = (double)as.mFailure/(double)total;
				    		hActivity.put(idVersion, as);

				    	}
				    }
				}
			}
			catch(Exception ex)
			{
		   	    ExceptionHandler.handleException(ex);
			}
		}
	}
	
	String report = new String();		

	// do report
	report += "<h2>Success / Failure Report</h2><p>";
	// Executions are Success plus Fail lines, and failures are the Fail share of them.
	report += "Total Run Book Executions : " + totalExecutions + " (" + totalFailures + " failures)<p>";
	report += "Total Revisions Created : " + totalRevisions + "<p>";
	report += "Total Approvals : " + totalApprovals + "<p>";
	report += "<h4>Run Book Breakdown</h4><p>";
	ArrayList arrayList = new ArrayList();
	report += "<table class='menu menu_bgcolor'><tr class=menuheader><th>Artifact</th><th>Revision</th><th># Success</th><th># Failures</th><th>Failure Rate</th></tr>";
	// Hashtable enumeration order is unspecified, so this full table has no set row order;
	// arrayList collects the same structs for the two ranked tables.
	for (Enumeration elements = hActivity.elements(); elements.hasMoreElements();)
	{
		ActivityStruct as = (ActivityStruct)elements.nextElement();
		report += "<tr class=menurow1>";
		report += "<td><a href='<SUB URLADD>&page=com.other.ViewBug&bugId=" + as.mBugId + "'>" + as.mBugId + "</a></td>";
		report += "<td>" + as.mVersion + "</td>";
		report += "<td>" + as.mSuccess + "</td>";
		report += "<td>" + as.mFailure + "</td>";
		// Shown as a percentage with two decimals, so 0.75 becomes 75.00%.
		report += "<td>" + df2.format(as.mFailureRate * 100) + "%</td>";
		report += "</tr>";
		arrayList.add(as);
	}
	report += "</table>";
	report += "<h4>Most Failures (top 10)</h4><p>";
	// Sorts descending by failure count; rows with equal counts keep their earlier order because
	// Collections.sort is stable.
	Collections.sort(arrayList, FailureComparator);
	Iterator successIterator = arrayList.iterator();
	report += "<table class='menu menu_bgcolor'><tr class=menuheader><th>Artifact</th><th>Revision</th><th># Success</th><th># Failures</th><th>Failure Rate</th></tr>";
	int failurecount = 0;
	while(successIterator.hasNext())
	{
		ActivityStruct as = (ActivityStruct)successIterator.next();
		report += "<tr class=menurow1>";
		report += "<td><a href='<SUB URLADD>&page=com.other.ViewBug&bugId=" + as.mBugId + "'>" + as.mBugId + "</a></td>";
		report += "<td>" + as.mVersion + "</td>";
		report += "<td>" + as.mSuccess + "</td>";
		report += "<td>" + as.mFailure + "</td>";
		report += "<td>" + df2.format(as.mFailureRate * 100) + "%</td>";
		report += "</tr>";
		
		// The pre-increment counts the row just written, so the loop stops after ten rows, or
		// sooner when there are fewer structs.
		if(++failurecount >= 10)
			break;
	}

	report += "</table>";
	report += "<h4>Highest Failure Rate (top 10)</h4><p>";
	// Re-sorts the same list by rate; because the sort is stable, equal rates stay in the
	// failure-count order from the sort above.
	Collections.sort(arrayList, FailureRateComparator);
	Iterator failIterator = arrayList.iterator();
	report += "<table class='menu menu_bgcolor'><tr class=menuheader><th>Artifact</th><th>Revision</th><th># Success</th><th># Failures</th><th>Failure Rate</th></tr>";
	int ratecount = 0;
	while(failIterator.hasNext())
	{
		ActivityStruct as = (ActivityStruct)failIterator.next();
		report += "<tr class=menurow1>";
		report += "<td><a href='<SUB URLADD>&page=com.other.ViewBug&bugId=" + as.mBugId + "'>" + as.mBugId + "</a></td>";
		report += "<td>" + as.mVersion + "</td>";
		report += "<td>" + as.mSuccess + "</td>";
		report += "<td>" + as.mFailure + "</td>";
		report += "<td>" + df2.format(as.mFailureRate * 100) + "%</td>";
		report += "</tr>";
				
		if(++ratecount >= 10)
			break;
	}
	report += "</table><br>";
	// The finished HTML reaches the caller only through req.mCurrent under this key.
	req.mCurrent.put("SUCCESSFAILREPORT", report);
}

}
