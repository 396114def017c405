/*
 * Answers a REST request with counts of filtered bugs grouped by one chosen field. It returns an
 * error if the REST API is off. Otherwise it builds the filter through
 * RestApiGetBugList.setupFilterStruct, adds the session's security filter if one is stored, then
 * loads each matching bug in full and tallies its value for the field. Field numbers below 100
 * pick a built-in field, and higher numbers pick a user field.
 */
package com.other;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class RestApiGetBreakdown implements Action
{
	public RestApiGetBreakdown()
	{
		super();
	}
	
	public void process(Request req)
	{
        if (!AdminRestApi.isRestApiEnabled(req))
        {
            RestHandler.sendError(req, "API Disabled");
            return;
        }
        
        BugManager bm = ContextManager.getBugManager(req);
        FilterStruct fs = RestApiGetBugList.setupFilterStruct(req, bm);

        SetDefinition sd = new SetDefinition();
        sd.mBugComparer = new BugComparer(bm.mContextId);
    	sd.mFilterStruct = fs;
    	
    	// The security filter is applied only when the long-term session store holds one.
    	if (req.mLongTerm.get("SECFILTER") != null)
    	{
    		sd.mSecFilterVector = (Vector) req.mLongTerm.get("SECFILTER");
    	}

    	Vector buglist = ContextManager.getBugManager(req).getBugList(sd,req);

		Hashtable dataSet = new Hashtable();
		List<BugStruct> sublist = Collections.list(buglist.elements());
		int bfield = 0;
	    String str = (String) req.mCurrent.get("breakdownField");
	    try
	    {
	    	// A missing or non-numeric breakdownField ends the request with an error before any
	    	// bug is counted.
	    	bfield = Integer.parseInt(str);
	    }
	    catch (Exception ex)
	    {
            RestHandler.sendError(req, "Invalid breakdown field : " + str);
            return;
	    }
	    
		String fieldName = "";
		UserField uf = null;
		if (bfield < 100)
		{
			fieldName = HttpHandler.subst(((String) MainMenu.mTitleTable.get((Integer)bfield)), req, null);
		}
		else 
		{
			// For example, 103 selects the user field at index 3.
			uf = bm.getField(bfield-100);
			fieldName = uf.mName;
		}

		for (BugStruct bs : sublist)
		{
			try
            {
				bs = bm.getFullBug(bs.mId);
				bs.clearBugEntries();
				// A built-in field number that matches none of the branches below keeps the key
				// "UNKNOWN". A null user-field value is counted under "".
				String key = "UNKNOWN";
				if (bfield >= 100)
				{
					Object obj = bs.getUserField(req, uf);
					if (obj == null)
					{
						key = "";
					}
					else
					{
						key = obj.toString();
					}
				}
				else
				{
					if (MainMenu.STATUS.equals(bfield))
					{
						key = bs.mCurrentStatus;
					}
					else if (MainMenu.PRIORITY.equals(bfield))
					{
						key = bs.mPriorityStringForm;
					}
					else if (MainMenu.ASSIGNEDTO.equals(bfield))
					{
						key = bs.mCurrentAssignedTo;
					}
					else if (MainMenu.ENTEREDBY.equals(bfield))
					{
						key = bs.mEnteredBy;
					}
					else if (MainMenu.PROJECT.equals(bfield))
					{
						key = bs.mProject;
					}
					else if (MainMenu.ENVIRONMENT.equals(bfield))
					{
						key = bs.mEnvironment;
					}
					else if (MainMenu.AREA.equals(bfield))
					{
						key = bs.mArea;
					}
				}
				
				// For example, statuses Open, Open and Closed give {"Open":2,"Closed":1}.
				Integer count = 1;
				if (dataSet.containsKey(key))
				{
					try
					{
						Integer i = (Integer) dataSet.get(key);
						count = i + 1;
					}
					catch (Exception ex) { }
				}
				dataSet.put(key, count);
            }
            catch (Exception ex)
            {
                // A bug that fails here is reported and left uncounted, and the loop goes on.
                ExceptionHandler.handleException(ex);
            }
		}
		
		Gson gson = new Gson();
		// The "count" value is the number of distinct keys, not the number of bugs.
		RestHandler.sendResponse(req,
				"{" +
				"\"status\":\"OK\"," +
				"\"count\":" + dataSet.size() + "," +
				"\"fieldName\":\"" + fieldName + "\"," +
				"\"dataset\": " + gson.toJson(dataSet) +
				"}");
        return;
	}
	
}
