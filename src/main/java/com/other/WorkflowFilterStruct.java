/*
 * Filter state that adds two workflow criteria to the inherited FilterStruct criteria: a list of
 * logged-in user names and a list of logged-in groups. The criteria are filled from request
 * criteria vectors, merged with another struct by combineWfFields, written out as "Key:value"
 * lines by encodeFltInfo, and turned into summary text and form markup. bugPass checks the current
 * request's login against both lists before handing off to the parent's date-aware check. The two
 * setup methods swap the long-term "group" entry for a vector holding only Group.NOGROUP while
 * they call Filter, then put the earlier value back.
 */
package com.other;

import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * Use this class to collect state for the filter.
 */
public class WorkflowFilterStruct extends FilterStruct
{

	/**
	 * A null or empty list places no restriction; bugPass then skips the user check.
	 */
	public Vector 			mWfLoggedIn = null;				    // Loggedin Username
	/**
	 * Group names, which bugPass resolves through the BugManager; a null or empty list skips the
	 * group check.
	 */
	public Vector           mWfLoggedInGroup = null;			// Loggedin Group

    /**
     * Exposed to the request as WORKFLOW_RULE in bugPass, but only when mCustomClass is set.
     */
    public WorkflowStruct   mWf = null;

	public WorkflowFilterStruct(int contextId, boolean hideClosed)
	{
		super(contextId, hideClosed);
	}

	/**
	 * The two lists are cloned so that adding to or removing from the clone's lists leaves this
	 * struct's lists unchanged; Vector.clone is shallow, so the elements themselves are shared.
	 */
	public Object clone() throws CloneNotSupportedException 
    {
        WorkflowFilterStruct clone = (WorkflowFilterStruct) super.clone();
        if (mWfLoggedIn != null)
            clone.mWfLoggedIn 		 = (Vector) mWfLoggedIn.clone();
        if (mWfLoggedInGroup != null)
            clone.mWfLoggedInGroup   = (Vector) mWfLoggedInGroup.clone();
        return clone;
    }

	/**
	 * Mutates and returns buildWfs; the workflow lists are combined first, then the inherited
	 * fields.
	 */
	public static WorkflowFilterStruct combineWfFields(WorkflowFilterStruct buildWfs, WorkflowFilterStruct nextWfs) throws Exception
    {
    	// use super combineWfFields
		buildWfs.mWfLoggedIn = WorkflowStruct.combineVectors(buildWfs.mWfLoggedIn , nextWfs.mWfLoggedIn);
		buildWfs.mWfLoggedInGroup = WorkflowStruct.combineVectors(buildWfs.mWfLoggedInGroup , nextWfs.mWfLoggedInGroup);
		FilterStruct.combineWfFields(buildWfs, nextWfs);

		return buildWfs;
    }

	/**
	 * Populate a WorkflowFilterStruct from a Request
	 */
	public static WorkflowFilterStruct populateWorkflowFilterStruct(Request r) {
		// Defaults hideClosed to false.
		return populateWorkflowFilterStruct(r, false);
    }

	public static WorkflowFilterStruct populateWorkflowFilterStruct(Request r, boolean hideClosed) {

		WorkflowFilterStruct wfs 	= new WorkflowFilterStruct(ContextManager.getContextId(r), hideClosed);
		// Inherited criteria are filled before the two workflow lists are read from the request.
		populateFilterStruct(wfs, r);

		wfs.mWfLoggedIn 			= getCriteriaVector(r, "mWfLoggedIn");
		wfs.mWfLoggedInGroup 		= getCriteriaVector(r, "mWfLoggedInGroup");

		return wfs;

  	}

	/**
	 * Placeholders such as <SUB sWfLoggedIn> are left for later substitution; commaNeeded is
	 * passed to the parent so its first item gets a separator when workflow items were already
	 * written.
	 */
	public String toString(UserProfile up) {

		boolean commaNeeded = false;

		StringBuffer ret = new StringBuffer();

		if (mWfLoggedIn != null && mWfLoggedIn.size() > 0) {
	      Vector temp = getVectorCopy(mWfLoggedIn);
	      if (commaNeeded)
	         ret.append(", ");
	      commaNeeded = true;
	      ret.append("<SUB sWfLoggedIn> = " + temp);
      	}

		if (mWfLoggedInGroup != null && mWfLoggedInGroup.size() > 0) {
	      Vector temp = getVectorCopy(mWfLoggedInGroup);
	      if (commaNeeded)
	         ret.append(", ");
	      commaNeeded = true;
	      ret.append("<SUB sWfLoggedIn> = " + temp);
      	}

		ret.append(super.toString(up, commaNeeded, false));
		return ret.toString();
	}

	/**
	 * Exceptions from Filter are printed and swallowed, so the saved "group" value, which may be
	 * null, is still restored afterwards.
	 */
	public static void setupFilterValues(Request req, WorkflowFilterStruct wfs, UserProfile up) {
        //
        // private group membership in other groups is ignored
        // when defining a public filter
        //
        Vector ngVec = new Vector();
        ngVec.addElement(Group.NOGROUP);
        Vector tVec = (Vector)req.mLongTerm.get("group");
        req.mLongTerm.put("group", ngVec);
        try
        {
            Filter.setupFilterValues(req, wfs, up);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        req.mLongTerm.put("group", tVec);

		// Marks the LoggedIn special null or not-null option as "selected" so that the redisplayed
		// form keeps the choice.
		if (wfs != null && wfs.mSpNull != null && wfs.mSpNull.contains("LoggedIn")) {
			req.mCurrent.put("spNull-LoggedInSelected", "selected");
		}
		if (wfs != null && wfs.mSpNotNull != null && wfs.mSpNotNull.contains("LoggedIn")) {
			req.mCurrent.put("spNotNull-LoggedInSelected", "selected");
		}
    }

	/**
	 * Builds a table row with two select lists side by side, filled through the <SUB dropdown>
	 * placeholders, and stores it under "builtin" plus fieldCode; for example, fieldCode
	 * "WfLoggedIn" gives the key "builtinWfLoggedIn". alt must not be null, and a non-empty alt
	 * adds an info icon that shows it as a tooltip.
	 */
	public static void getDualDropdown(Request r, String fieldName, String fieldCode, String internal, String internal2, String dropdown, String dropdown2, String selectOptions, String otherOptions, String otherOptions2, String alt) {

		String builtin = "<tr>" + Filter.getSpecial(r, "LoggedIn") + "<td class=fitlabel>";

		if (alt.length() > 0) {
			builtin += "<table align=right cellpadding=0 cellspacing=0>"+
						"<tr><td><img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\""+
						alt + "\" alt=\""+ alt + "\" border=0></td></tr></table>";
		}

		builtin += fieldName + ": </td><td class=input><select name=\"" + internal +
				   "\" " + selectOptions + "><SUB "+dropdown+">" + otherOptions + "</select></td>" +
				   "<td class=input><select name=\"" + internal2 +
				   "\" " + selectOptions + "><SUB "+dropdown2+">" + otherOptions2 + "</select></td>" +
				   "</tr>";

		r.mCurrent.put("builtin"+fieldCode, builtin);

	}

	/**
	 * Set up dynamic drop down fields for filters
	 *
	 * @param req			current http request
     * @param wfs           current WorkflowFilterStruct
	 **/
	public static void setupFilterDropdowns(Request req, WorkflowFilterStruct wfs, UserProfile up, boolean listsOnly) {

		ConfigInfo ci = ContextManager.getConfigInfo(req);

        // Without a struct, both dropdowns are built with nothing preselected.
        if ( wfs != null ) {
    		req.mCurrent.put("userDropdownLoggedIn"			, ci.getDropdown(req, "users", 		"", 				wfs.mWfLoggedIn, null, 		true));
            req.mCurrent.put("groupDropdownLoggedIn"		, ci.getDropdown(req, "group", 		"gdhOverride", 		wfs.mWfLoggedInGroup, null, true));
        } else {
            req.mCurrent.put("userDropdownLoggedIn"			, ci.getDropdown(req, "users", 		"", 				null, null, 		true));
            req.mCurrent.put("groupDropdownLoggedIn"		, ci.getDropdown(req, "group", 		"gdhOverride", 		null, null, 		true));
        }

		// getDualDropdown
		getDualDropdown( req
						, "<SUB sWfLoggedIn>"
						, "WfLoggedIn"
						, "mWfLoggedIn"
						, "mWfLoggedInGroup"
						, "userDropdownLoggedIn"
						, "groupDropdownLoggedIn"
						, "MULTIPLE SIZE=4 class=formInput"
						, ""
						, ""
						, "<SUB sMultipleSelectNotes>");

        //
        // private group membership in other groups is ignored
        // when defining a public filter
        //
        Vector ngVec = new Vector();
        ngVec.addElement(Group.NOGROUP);
        Vector tVec = (Vector)req.mLongTerm.get("group");
        // Same save, swap and restore of the long-term "group" entry as in setupFilterValues, so a
        // failure inside Filter still restores the earlier value.
        req.mLongTerm.put("group", ngVec);
        try
        {
            Filter.setupFilterDropdowns(req, wfs, up, false);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        req.mLongTerm.put("group", tVec);

    }

	/**
	 * Writes one CRLF-terminated line per element, followed by the parent's encoding; for example,
	 * users a and b give "WfLoggedIn:a\r\nWfLoggedIn:b\r\n".
	 */
	public String encodeFltInfo() {
		StringBuffer buf = new StringBuffer();

		if (mWfLoggedIn != null) {
			for (int c = 0; c < mWfLoggedIn.size(); c++) {
				buf.append("WfLoggedIn:" + mWfLoggedIn.elementAt(c) + "\r\n");
			}
		}

		if (mWfLoggedInGroup != null) {
			for (int c = 0; c < mWfLoggedInGroup.size(); c++) {
				buf.append("WfLoggedInGroup:" + mWfLoggedInGroup.elementAt(c) + "\r\n");
			}
		}

		buf.append(super.encodeFltInfo());
		return buf.toString();
	}

	/**
	 * The workflow criteria test the requester's login, not fields of the bug; both lists must
	 * match when both are set.
	 */
	public boolean bugPass(BugStruct bs, Request req)
	{

		if (mWfLoggedIn != null && mWfLoggedIn.size() > 0) {

			 String login = req.getAttribute("login");
			 // Exact match of the login string against the listed names.
			 if (!mWfLoggedIn.contains(login)) {
				 return false;
			 }
		  }

		// Passes if the login belongs to any listed group; group names that getGroup cannot
		// resolve are skipped, and if no group holds the login the bug is rejected.
		if (mWfLoggedInGroup != null && mWfLoggedInGroup.size() > 0) {
			boolean found = false;
			String login = req.getAttribute("login");

            BugManager bm = ContextManager.getBugManager(req);

			for (int c = 0; c < mWfLoggedInGroup.size(); c++ ) {

			   String sGrp = (String)mWfLoggedInGroup.elementAt(c);
			   Group curGrp = bm.getGroup(sGrp);

               if (curGrp != null) {
                   Vector vGrpUsers = curGrp.getUsers();

	               for (int u = 0; u < vGrpUsers.size(); u++) {
	                   if (vGrpUsers.elementAt(u).equals(login) ) {
	                  	 	found = true;
	                   		break;
	                   }
	               }
               }

		       // Stops scanning further groups once a match is found.
		       if (found)
		           break;
			}

			if (!found)
			  return false;
		}

		SimpleDateFormat sdf = ModifyBug.getDateFormatInput(null);
        if (mCustomClass != null)
        {
            req.mCurrent.put("WORKFLOW_RULE", mWf);
        }
		// Search fields and case-sensitive words are prepared on the request before the parent
		// evaluates the bug.
		setupSearchFields(req, mSearchField, null, mContextId);
		super.checkCaseSensitiveWords(req);
		return super.bugPass(bs, req, sdf);
	}
}
