/*
 * Picks completed tickets for audit and shares them out among auditors. process reads the audit
 * start and end dates from the request, scans every bug through a filter, and collects each
 * assignee with a ticket completed strictly inside that window. It then calls
 * assignAuditTicketsForCsr once per assignee. That method picks up to six of the assignee's
 * tickets, gives each to the next auditor in a sorted round robin over "Auditor Group", and stores
 * the result. The last auditor name is returned and passed into the next call, so the rotation
 * carries on across assignees. Progress is written as HTML into CUSTOMHTML.
 */
package selroria.custom.anritsu;

import com.other.Action;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.Login;
import com.other.ModifyBug;
import com.other.RelativeDate;
import com.other.Request;
import com.other.SortedEnumeration;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AssignAuditTickets implements Action {
    /**
     * VALUE and DOLLAR_VALUE name the same field id. VALUE is read as a double to sort tickets
     * into value groups, and DOLLAR_VALUE is used to format the amount in the log.
     */
    public static final int VALUE = 12;
    /**
     * Tickets worth more than this go into the over-100k group. The 200000 test for the reserved
     * ticket is written as a literal.
     */
    public static final int TOPAUDIT = 100000;
    public static final int ASSIGNED_AUDITOR = 38;
    public static final int AUDIT_STATUS = 39;
    public static final int DOLLAR_VALUE = 12;
    public static final String REQUIRES_AUDIT = "Requires Audit";
    public static final String NONE = "None";

	

	@Override
	public void process(Request request) {
		
		ConfigInfo ci = ContextManager.getConfigInfo(request);
		BugManager bm = ContextManager.getBugManager(ci.mContextId);
		UserProfile up = (UserProfile)request.mLongTerm.get(Login.REQ_USERPROFILE);

		
		RelativeDate startDate = null;
		RelativeDate endDate = null;
		try {
			startDate = SubmitBug.getRelativeDate(request, "auditStartDate", up);
			endDate = SubmitBug.getRelativeDate(request, "auditEndDate", up);
		} catch( Exception ex ) {
			request.mCurrent.put("page", "com.other.error");
			// If the start date failed to parse, startDate is still null and the message names
			// "Start Date". If startDate is set, the end date must have been the one that threw.
			String field = "Start Date";
			if ( startDate != null ) {
				field = "End Date";
			}
			request.mCurrent.put("errorMessage", "Audit tickets not assigned: "+field+" incorrect format");
			return;
		}
		

		StringBuffer log = new StringBuffer();
		String lastAuditorAssigned = null;

		
		log.append("<br><br>Assigning audit tickets...");

		// The page is set before the scan, so the "No tickets to assign" path also renders through
		// CustomPage.
		request.mCurrent.put("page", "com.other.CustomPage");
		

		FilterStruct fs = new FilterStruct(ci.mContextId);
		fs.mHideClosed = false;
		fs.mClear = false;
		fs.mStatus = new Vector();
		fs.mStatus.add("Completed");
		bm.getField(AUDIT_STATUS);
	    fs.mSearchString = "-Audit";
	    fs.mSearchField = new Vector();
	    fs.mSearchField.add("139");
	   
	     fs.mDateLastModified = startDate;
	     fs.mDateLastModifiedOp = 4;

	    fs.toString();
		// Used as a set of assignee names, so several tickets for the same assignee collapse to a
		// single key. The "1" value is never read.
		Hashtable csrList = new Hashtable();
		
		Vector auditTickets = new Vector();
		Hashtable bugtable = bm.getBugList();
		Enumeration e = bugtable.elements();
	    while (e.hasMoreElements()) {
	        BugStruct bs = (BugStruct)e.nextElement();
	        if (fs.bugPass(bs, request)) {
		        Date completed =  bs.dateChangedTo(5, "Completed");
		        // after and before are strict, so tickets completed exactly at either boundary are
		        // left out.
		        if ( completed != null && completed.after(startDate.getDate(up)) && completed.before(endDate.getDate(up)) ) {
		    		csrList.put(bs.mCurrentAssignedTo, "1");
	    		}
	        }
		}
		if ( csrList.isEmpty() ) {
			log.append("<br>No tickets to assign");
			request.mCurrent.put("CUSTOMHTML",log.toString());
			return;
		}
		
		Enumeration e1 = csrList.keys();
		while( e1.hasMoreElements() ) {
			String csr = (String)e1.nextElement();
			
			// The returned name is passed to the next assignee's call, so the rotation does not
			// restart at the first auditor for each one.
			lastAuditorAssigned = assignAuditTicketsForCsr(request, log, csr, startDate, endDate, lastAuditorAssigned);
		}
		
		request.mCurrent.put("CUSTOMHTML",log.toString());

	
	}

	public static String assignAuditTicketsForCsr(Request request, StringBuffer log, String csr, RelativeDate startDate, RelativeDate endDate, String lastAuditorAssigned) {
		ConfigInfo ci = ContextManager.getConfigInfo(request);
		BugManager bm = ContextManager.getBugManager(ci.mContextId);
		UserProfile up = new UserProfile(ci.mContextId);
		if( request!=null) {
		    up = (UserProfile)request.mLongTerm.get("userProfile");
		}
		FilterStruct fs = new FilterStruct(ci.mContextId);
		fs.mHideClosed = false;
		fs.mClear = false;
		fs.mStatus = new Vector();
		fs.mStatus.add("Completed");
		fs.mAssignedTo = new Vector();
		fs.mAssignedTo.add(csr);
		
		Vector auditTickets = new Vector();
		UserField auditStatus = bm.getField(AUDIT_STATUS);
	    fs.mSearchString = "-Audit";
	    
	    fs.mSearchField = new Vector();
	    fs.mSearchField.add("139");
	   
	     fs.mDateLastModified = startDate;
	     fs.mDateLastModifiedOp = 4;
	    BugStruct over200k = null;
	    Vector over100k = new Vector();
	    Vector under100k = new Vector();
		Hashtable bugtable = bm.getBugList();
		Enumeration e = bugtable.elements();
		
        while (e.hasMoreElements()) {
            BugStruct bs = (BugStruct)e.nextElement();
            if (fs.bugPass(bs, request)) {
		        Date completed =  bs.dateChangedTo(5, "Completed");
		        if ( completed != null && completed.after(startDate.getDate(up)) && completed.before(endDate.getDate(up)) ) {
		        	double value = bs.getUserFieldDouble(VALUE);
		        	// Only the first ticket seen at 200000 or more takes the reserved slot. For
		        	// values 250000 then 300000, the second one falls through to over100k because
		        	// it exceeds TOPAUDIT.
		        	if ( over200k == null && value >= 200000 ) {
		        		over200k = bs;
		        	} else if ( value > TOPAUDIT ) {
		        		over100k.add(bs);
		        	} else {
			        	under100k.add(bs);
		        	}
	    		}
        	}
		}
        
        // fill up to 6 tickets in total (5 if one over 200k is added later),
        // topping up with random tickets under 100k when needed
        int ticketsToAssign = 6;
        if ( over200k != null ) {
        	ticketsToAssign--;
        }
        while( over100k.size() < ticketsToAssign && under100k.size() > 0 ) {
        	// Gives an index from 0 to size-1. With size 3, random*2 is in [0,2) and rounds to 0,
        	// 1 or 2, with the end indexes half as likely as the middle one.
        	int toMove = (int)Math.round(Math.random() * (under100k.size() - 1));

        	Object bs = under100k.remove(toMove);
        	over100k.add(bs);
        }
        // randomly remove tickets until only ticketsToAssign remain
        while( over100k.size() > ticketsToAssign ) {
        	int toRemove = (int)Math.round(Math.random() * (over100k.size() - 1));
        	over100k.remove(toRemove);
        }
        
        // The reserved ticket is added after trimming, so the total is at most 6.
        if ( over200k != null ) {
        	over100k.add(over200k);
        }
		log.append("<br><br>Assigning tickets for CSR "+csr+":");
		Vector auditors = bm.getUsersInGroup(bm.getGroup("Auditor Group"));
		Enumeration e1 = new SortedEnumeration(auditors.elements());
		// continue the round robin after the last auditor assigned
		if ( lastAuditorAssigned != null ) {
			String next;
			while(e1.hasMoreElements()) {
				next = (String)e1.nextElement();
				if ( lastAuditorAssigned.equals(next) ) {
					break;
				}
			}

		}
		UserField auditorAssigned = bm.getField(ASSIGNED_AUDITOR);
		UserField dollarValue = bm.getField(DOLLAR_VALUE);
        for (int i=0;i<over100k.size();i++) {
        	BugStruct bs = (BugStruct)over100k.get(i);
			try {
        	// The full bug is loaded before an entry is added. If loading fails, the ticket is
        	// logged and skipped, and no auditor is used for it.
        	bs = bm.getFullBug(bs.mId);
			} catch(Exception ex ) {
				log.append("<br>Problem assigning Ticket "+bs.mUniqueProjectId+" - check Exception Log");
				continue;
			}
        	BugEntry be = new BugEntry(request.getAttribute("login"), bs.mCurrentStatus, bs.mCurrentAssignedTo, "Assigned for audit");
    		// Wraps to the first sorted auditor once the list runs out, which keeps the round
    		// robin going.
    		if (!e1.hasMoreElements()) {
    			e1 = new SortedEnumeration(auditors.elements());
    		}
    		String assign = (String)e1.nextElement();
    		lastAuditorAssigned = assign;
			be.setUserField(auditorAssigned, assign);
			be.setUserField(auditStatus,REQUIRES_AUDIT);
			bs.addBugEntry(be);
			try {
				// storeBug persists the new entry, which sets both the assigned auditor and the
				// "Requires Audit" status. A failure is passed to ExceptionHandler and nothing is
				// logged for that ticket.
				bm.storeBug(bs);
				log.append("<br>Ticket "+bs.mId+" assigned to "+assign+" for audit, value: "+ModifyBug.convertUserField(request,null, dollarValue, bs.getUserField(dollarValue.mId)));
			} catch ( Exception ex ) {
				ExceptionHandler.handleException(ex);
			}
        }    
        return lastAuditorAssigned;
	}
	
	/**
	 * Prints a rounded random value in [0,i] for each i from 30 down to 1. It does not touch any
	 * tickets.
	 */
	public static void main(String[] args) throws Exception{
		System.out.println("START");
		for(int i=30;i>0;i--) {
			int toAdd = (int)Math.round(Math.random() * i);
			System.out.println(i + ":"+ toAdd);
		}
	}
    
}
