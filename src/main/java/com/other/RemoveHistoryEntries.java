/*
 * Replaces a bug's whole change history with one summary entry, for administrators only. process
 * requires ADMIN in the long-term attributes and runs doIt when remove is present. doIt loads the
 * full bug, logs its prior state, copies current field values into a new BugEntry by reflection,
 * makes that entry the only history, stores the bug and re-dispatches to the bug view.
 */
package com.other;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RemoveHistoryEntries implements Action{


	public RemoveHistoryEntries(){}

	public void doIt( Request req){
		BugManager bm = ContextManager.getBugManager( req);
	    String bugId = req.getAttribute("bugId");
	    try{
	        BugStruct bs = bm.getFullBug(Long.parseLong(bugId));
	        // The bug text is logged under its id and the current time before any change, so the
	        // old history stays on record.
	        Debug.createLog(req,"RHE-"+bs.mId+"-"+System.currentTimeMillis(),bs.toString());
	        BugEntry be = new BugEntry(req.getAttribute("login"),
	            bs.mCurrentStatus,
	            bs.mCurrentAssignedTo,
	            "Prior History Removed",
	            new java.util.Date()
	        );
	        Field bsField=null;
	        Field beField;
	        Enumeration e = MainMenu.mHistoryFieldList.keys();
	        while (e.hasMoreElements()){
	            Integer key = (Integer)e.nextElement();
	            // Status, assignee, author and date already come from the constructor above;
	            // description, attachments and notes are not copied into the summary.
	            if ((key==MainMenu.ASSIGNEDTO)||(key==MainMenu.ENTEREDBY)||(key==MainMenu.STATUS)||(key==MainMenu.ENTEREDDATE)
	            ||(key==MainMenu.DESCRIPTION)||(key==MainMenu.ATTACHMENTS)||(key==MainMenu.NOTES)){
	                 continue;
	            }
	            // mFieldTable gives the BugStruct field for a key and mHistoryFieldList the
	            // matching BugEntry field, so each value lands in the same slot of the entry.
	            bsField = (Field)MainMenu.mFieldTable.get(key);
	            if (bsField==null) continue;
	            Object value = bsField.get(bs);
	            if (value==null) continue;
	            // zero values of the numeric fields are not carried into the summary entry
	            if ((key.intValue()>=MainMenu.ESTIMATEDHOURS.intValue())&&(key.intValue()<=MainMenu.PARENT.intValue())
	                &&((value.toString().equals("0"))||(value.toString().equals("0.0")))
	            ) continue;
	            beField = (Field)MainMenu.mHistoryFieldList.get(key);
	            beField.set(be,value);
	        }

	        Hashtable userfields = bm.getFieldTable();
	        Request tempReq = null;
	        Enumeration e1 = userfields.elements();

	        while (e1.hasMoreElements()){
		            UserField uf = (UserField)e1.nextElement();
		            Object value = bs.getUserField(req,uf);
		            if (value!=null){
		                be.setUserField(uf, value);
		            }
	        }

	        // Assigning a new vector drops every earlier entry, so storeBug persists the bug with
	        // only the summary.
	        bs.mBugHistory = new Vector<BugEntry>();
	        bs.mBugHistory.addElement(be);
	        bm.storeBug(bs);
	        req.mCurrent.put("page","com.other.ViewBug");
	        HttpHandler.getInstance().processChain(req);

	    }catch(Exception ex){
	        	// A missing or non-numeric bugId fails in parseLong and lands here, so no page is
	        	// set and nothing is stored.
	        	ExceptionHandler.handleException(ex);
	    }
	}

	public void process( Request req){
		 if (req.mLongTerm.get("ADMIN")==null){
		      req.mCurrent.put("page","com.other.error");
		      req.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
		      return;
		  }

	    // With neither remove nor cancel present, the request passes through unchanged.
	    if (req.mCurrent.get("remove")!=null){
	        doIt(req);
	    }else
	    if(req.mCurrent.get("cancel")!=null){
	        req.mCurrent.put("page","com.other.error");
		      req.mCurrent.put("errorMessage","Cancelled!"+"   ");
	        return;
	    }

	}
}
