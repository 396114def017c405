/*
 * Deletes users in bulk from the USERS config hashtable. The names come either from a multi-select
 * or from a pasted list with one name per line. For the pasted list, the action deletes the listed
 * names, or with "crop" deletes every user not listed. Each deleted user first goes through
 * AdminUsers.deleteConfirmationCallback. An HTML summary of deleted and unmatched names is placed
 * in output, and the user dropdown is rebuilt on every request.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AdminBulkUsers extends GenericAdmin implements Action, GenericAdminInterface
{
	public void process (Request req)
	  { if (req.mLongTerm.get ("ADMIN") == null)
	      { req.mCurrent.put ("page", "com.other.error");
	        req.mCurrent.put ("errorMessage", "<SUB sErrorNoPermission>");
	        return;
	      }
		int context = ContextManager.getContextId(req);
		Hashtable users = ConfigInfo.getInstance(context).getHashtable(ConfigInfo.USERS);
		Vector userList = null;
		Vector notFound = new Vector();
	
	    if (req.mCurrent.get ("deleteUsersSubmit") != null) {
	    	userList = FilterStruct.getCriteriaVector(req, "deleteUsers");
	    } else if (req.mCurrent.get ("listedUsersSubmit") != null) {
	    	String list = req.getAttribute("listedUsers");
	    	String action = req.getAttribute("listedUsersAction");
	    	boolean delete = true;
	    	// Any action other than "crop" deletes the listed names.
	    	if (action.equals("crop")) {
	    		delete = false;
	    	}
	    	Vector temp = new Vector();
	    	// Tokens split on CR or LF, so empty lines produce no token; each name is trimmed.
	    	StringTokenizer st = new StringTokenizer(list,"\r\n");
	    	String username = null;
	    	while (st.hasMoreElements()) {
	    		username = st.nextToken().trim();
	    		// Names not found in the user table are only reported, never deleted.
	    		if (users.get(username) != null) {
	    			temp.addElement(username);
	    		} else {
	    			notFound.addElement(username);
	    		}
	    		
	    	}
	    	if (delete) {
	    		userList = temp;
	    	} else {
	    		userList = new Vector();
	    		SortedEnumeration se = new SortedEnumeration(users.keys());
	    		while (se.hasMoreElements()) {
	    			username = (String) se.nextElement();
	    			if (temp.contains(username)) {
	    				continue;
	    			}
	    			userList.addElement(username);
	    		}
	    	}
	    }
	    
	    StringBuffer deletedLog = new StringBuffer();
	    StringBuffer notFoundLog = new StringBuffer();
	    
	    
	    // userList should either be null or contain a vector of users to be deleted.
	    if (userList != null) {
	    	
	    	
	    	Enumeration e = userList.elements();
	    	while(e.hasMoreElements()) {
	    		String username = (String) e.nextElement();
	    		
	    		// This check skips names already removed, so a duplicate name is deleted and
	    		// logged once.
	    		if(users.get(username) != null) {
	    			new AdminUsers().deleteConfirmationCallback(req, username);
	    			users.remove(username);
	    			deletedLog.append(username + "\n");
	    		}
	    		try {
	    			
	    			// The table is saved after every name, and a failed save is handled so the
	    			// loop goes on.
	    			ConfigInfo.getInstance(context).updateHashtable(ConfigInfo.USERS, users);
	    		} catch (Exception ex) {
	    			ExceptionHandler.handleException(ex);
	    		}
	    		
	    	}
	    	Enumeration e1 = notFound.elements();
	    	while(e1.hasMoreElements()) {
	    		String username = (String) e1.nextElement();
	    		notFoundLog.append(username + "\n");
	    	}
	    	
	    	String output2;
	    	String output = "<div>\nUser deletion completed. Deleted users: </div><div style=\"width: 100%\"><textarea style=\"width: 30%;\" rows=5>" + deletedLog.toString() + "</textarea>";
	    	// The not-found section is added only when at least one listed name was unmatched.
	    	if (notFoundLog.length() > 0) {
	    		output2 = "<div>\nListed users not found: </div><div style=\"width: 100%\"><textarea style=\"width: 30%;\" rows=5>" + notFoundLog.toString() + "</textarea>";
	    		output = output + output2;
	    	}
	    	output = output + "</div><div style=\"height: 20px\"></div><hr>";
	    	req.mCurrent.put("output",output);
	    	
	    }

		// The dropdown is built after any deletion, for the multi-select on the same page.
		String userOptions = NewBug.getInvertedTagDropdown(null, ContextManager.getContextId (req));
	
	    req.mCurrent.put ("deleteUsersOptions", userOptions);

		
	  } 
}
