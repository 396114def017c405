/*
 * Builds an HTML table of the current ticket set, grouped by the month each ticket was entered and
 * then by the value of a chosen field. Each group row shows its ticket count, its count of tickets
 * not Closed, and its average time to reach the Acknowledged and Assigned statuses, followed by a
 * row of monthly totals and averages. The populate methods move the chosen field id,
 * srGroupingField, between the saved report's attributes and the request's current map. runReport
 * reads that id from the request and falls back to the project field when it is absent.
 */
package com.other.reports;

import com.other.AdminBackup;
import com.other.AdminChart;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.MainMenu;
import com.other.Report;
import com.other.ReportAction;
import com.other.ReportStruct;
import com.other.Request;
import com.other.SetDefinition;
import com.other.SortedEnumeration;
import com.other.UserProfile;
import com.other.Util;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ServiceReviewReport implements ReportAction {

	public void populateRequest( Request req, ReportStruct rs ) {
		String srGroupingField = MainMenu.PROJECT + "";
		if ( rs.mAttributes != null && rs.mAttributes.get( "srGroupingField" ) != null ) {
			srGroupingField = (String)rs.mAttributes.get( "srGroupingField" );
			req.mCurrent.put( "srGroupingField", srGroupingField );
		}
	}

	public void populateRequestForSelect( Request req, ReportStruct rs ) {
		req.mCurrent.put( "activeCustomReportPanel", "serviceReviewPanel" );

		// The project field is the default for the selector when the saved report names no
		// grouping field.
		String srGroupingField = MainMenu.PROJECT + "";
		if ( rs.mAttributes != null && rs.mAttributes.get( "srGroupingField" ) != null ) {
			srGroupingField = (String)rs.mAttributes.get( "srGroupingField" );
			req.mCurrent.put( "srGroupingField", srGroupingField );
		}
		req.mCurrent.put( "srgrouping_fieldsForSelect", AdminChart.getFieldsForSelect( req, srGroupingField, true ) );
		
	}

	public void populateReportStruct( Request req, ReportStruct rs ) {
		// A saved report may have no attribute table yet, so one is created before it is written
		// to.
		if ( rs.mAttributes == null ) {
			rs.mAttributes = new Hashtable();
		}

		String srGroupingField = (String)req.mCurrent.get( "srGroupingField" );
		// A blank selection does not overwrite a grouping field that was saved earlier.
		if ( srGroupingField != null && srGroupingField.length() > 0 ) {
			rs.mAttributes.put( "srGroupingField", srGroupingField );
		}
	}

	public void reportCustomSave( Request req ) {
	}

	public void setDefaults( Request req ) {
	}
	
	public String runReport( Request req, StringBuffer reportVariables ) {

		ConfigInfo  ci = ContextManager.getConfigInfo( req );
		BugManager bm = ContextManager.getBugManager( req );
		SetDefinition sd = MainMenu.getSetDefinition( req );
		
		UserProfile up = (UserProfile)req.mLongTerm.get( "userProfile" );
		Util.getSimpleDateFormat( "MMM dd yyyy" );
		Hashtable pri = ci.getHashtable( ConfigInfo.PRIORITY );

		Integer srGroupingField = MainMenu.PROJECT;
		try {
			// A missing or non-numeric attribute leaves the grouping on the project field.
			srGroupingField = new Integer( req.getAttribute( "srGroupingField" ) );
		} catch ( Exception ex ) {}
		String groupingName = bm.getFieldName( srGroupingField );
		Field f = null;
		// Only ids below 100 are looked up in mFieldTable; for larger ids f stays null when it is
		// passed to Report.getFieldValue.
		if ( srGroupingField.intValue() < 100 ) {
			f = (Field)MainMenu.mFieldTable.get( srGroupingField );
		}
		// Writes the grouping field into the form so that it is carried into the next request.
		reportVariables.append( "<input type=hidden name=srGroupingField value='" + srGroupingField + "'>\n" );
		
		Calendar cal = Calendar.getInstance();
		Vector buglist = bm.getBugList( sd, req );
		Hashtable byMonth = new Hashtable();
		for ( Enumeration e = buglist.elements(); e.hasMoreElements(); ) {
			BugStruct next = (BugStruct)e.nextElement();
			
			cal.setTime( next.mDateEntered );
			// Calendar months start at zero, so a ticket entered in March 2023 gets the key
			// "2023-2", and the month part later indexes AdminBackup.MONTHS.
			String monthKey = cal.get( Calendar.YEAR ) + "-" + cal.get( Calendar.MONTH );
			
			Hashtable byGrouping = (Hashtable)byMonth.get( monthKey );
			if ( byGrouping == null ) {
				byGrouping = new Hashtable();
			}
			String key = Report.getFieldValue( req, bm, up, pri, f, srGroupingField.doubleValue(), false, next );
			Vector v = (Vector)byGrouping.get( key );
			if ( v == null ) {
				v = new Vector();
			}
			v.addElement( next );
			// Putting both tables back each time stores any newly created group vector or month
			// table, so every vector holds at least one ticket.
			byGrouping.put( key, v );
			byMonth.put( monthKey, byGrouping );
		}
		
		String table = new String( "<style>tr.menurow1, tr.menurow1 td {background: #EAE8D5;} td.red { color: red; }</style> <table cellpadding=0 cellspacing=0 class=reports>" );
		table += "<tr class=menuheader><th>Month</th><th>" + groupingName + "</th>" + 
				         "<th>Number of Tickets</th>" + 
				         "<th>Number of Unresolved Tickets</th>" +
				         "<th>Acknowledgement Time</th>" +
				         "<th>Response Time</th>" +
				         "<th>Comments</th>" +
				         "</tr>";

		
		
		SortedEnumeration se = new SortedEnumeration( byMonth.keys() );
		for ( ; se.hasMoreElements(); ) {
			int totalTickets = 0;
			// Counts and time totals restart for each month.
			int totalUnresolved = 0;
			
			String monthKey = (String)se.nextElement();
			String keys[] = monthKey.split( "-" );
			table += "<tr class=menurow1><td>" + AdminBackup.MONTHS[ Integer.parseInt( keys[ 1 ] ) ] + " " + keys[ 0 ] + "</td><td colspan=6></td></tr>";
			Hashtable byGrouping = (Hashtable)byMonth.get( monthKey );
			
			long ackTimeTotal = 0;
			long respTimeTotal = 0;
			
			for ( Enumeration ge = byGrouping.keys(); ge.hasMoreElements(); ) {
				String grouping = (String)ge.nextElement();
				Vector v = (Vector)byGrouping.get( grouping );

				int unresolved = 0;
				long ackTimeGroup = 0;
				long respTimeGroup = 0;
				
				for ( Enumeration ve = v.elements(); ve.hasMoreElements(); ) {
					BugStruct bs = (BugStruct)ve.nextElement();

					// Every status other than exactly "Closed" counts as unresolved.
					if (  !"Closed".equals( bs.mCurrentStatus ) ) {
						unresolved++;
						totalUnresolved++;
					}
					
					totalTickets++;
					
					long ackTime = 0;
					long respTime = 0;
					
					// A ticket that never moved to Acknowledged adds no time but still counts in
					// the divisor, so it pulls the average down.
					Date ackD = bs.dateChangedTo( MainMenu.STATUS.intValue(), "Acknowledged" );
					if ( ackD != null ) {
						ackTime = ackD.getTime() - bs.mDateEntered.getTime();
						ackTimeGroup += ackTime;
						ackTimeTotal += ackTime;
					}					
					
					Date respD = bs.dateChangedTo( MainMenu.STATUS.intValue(), "Assigned" );
					if ( respD != null ) {
						respTime = respD.getTime() - bs.mDateEntered.getTime();
						respTimeGroup += respTime;
						respTimeTotal += respTime;
					}
				}

				table += "<tr class=menurow2><td></td><td>" + escapeHtml( grouping ) + "</td>" + 
						 "<td>" + v.size() + "</td>" + 
						 "<td>" + unresolved + "</td>" + 
						 "<td>" + showTime( ackTimeGroup / v.size() ) + "</td>" +
						 "<td>" + showTime( respTimeGroup / v.size() ) + "</td>" +
						 "<td>Not Sure Here</td></tr>";
			}			
			
			table += "<tr class=menurow2><td class=red style='text-align: center;'>Monthly Averages</td><td></td><td class=red>" + totalTickets + "</td><td class=red>" + totalUnresolved + "</td>" + 
					 "<td>" + showTime( ackTimeTotal / totalTickets ) + "</td><td>" + showTime( respTimeTotal / totalTickets ) + "</td><td></td></tr>";
		}

		table += "</table>";
		
		return table;
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "A&B" becomes "A&amp;B", and
	 * turns null into an empty string.
	 */
	private static String escapeHtml( String s ) {
		if ( s == null ) {
			return "";
		}
		StringBuffer sb = new StringBuffer( s.length() );
		for ( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			switch ( c ) {
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '&': sb.append( "&amp;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}

	/**
	 * Left-pads with zeros to the given width, so padd(2, 5) gives "05"; longer numbers are
	 * returned unchanged.
	 */
	public static String padd( int len, int num ) {
		String in = num + "";
		while ( in.length() < len ) {
			in = "0" + in;
		}
		return in;
	}
	/**
	 * Formats a duration as "DD HH:MM:SS", dropping leftover milliseconds; for example, 90061000
	 * ms is 1 day, 1 hour, 1 minute and 1 second, giving "01 01:01:01".
	 */
	public String showTime( long milliseconds ) {
		String ret = "";
		
		int seconds = ((int) (milliseconds / 1000)) % 60 ;
		int minutes = ((int) ((milliseconds / (1000*60)) % 60));
		int hours   = ((int) ((milliseconds / (1000*60*60)) % 24));
		// Days are not wrapped, so durations longer than 99 days print more than two digits.
		int days    = ((int) ((milliseconds / (1000*60*60*24))));
		
		return "" + padd( 2, days ) + " " + padd( 2, hours ) + ":" + padd( 2, minutes ) + ":" + padd( 2, seconds );
	}
}
