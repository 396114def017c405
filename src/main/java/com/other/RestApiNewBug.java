/*
 * Creates a bug through the REST API. It rejects the call if the API is disabled, the request is
 * read-only, or the caller's groups may not create issues. It then settles who entered the bug,
 * copies override fields, fills defaults in req.mCurrent and passes the same request to SubmitBug.
 * SubmitBug's errorMessage and bugId in req.mCurrent become the JSON error or OK reply, while the
 * login's groups and profile go into req.mLongTerm.
 */
package com.other;

import java.util.Vector;

public class RestApiNewBug implements Action
    {
    /**
     * Set to "1" in req.mCurrent just before SubmitBug runs.
     */
    public static final String RESTAPI_UPDATE = "RESTAPI UPDATE";
    
    /**
    Creates a new bug from the request parameters.
    */
    public void process(Request req)
        {
        if(!AdminRestApi.isRestApiEnabled(req))
            {
            RestHandler.sendError(req,"API Disabled");
            return;
            }
            
        String readonly = req.getAttribute("READONLY");
        if(readonly != null && readonly.equals("1"))
            {
            RestHandler.sendError(req,"<SUB sWarnNoPermission>");
            return;
            }
        
        // Any READONLY value in the long-term map refuses the call; the group check runs only when
        // groups are stored.
        if(req.mLongTerm.get("READONLY") != null || 
            (req.mLongTerm.get("group") != null && !Group.groupsCanCreateNewIssues(req, (Vector)req.mLongTerm.get("group") )))
            {
            RestHandler.sendError(req,"<SUB sWarnNoPermission>");
            return;
            }
        
        BugManager bm = ContextManager.getBugManager(req);
        if(req.mCurrent.get("loginid") != null)
            {//normal login id send for session
            req.mCurrent.put("mEnteredBy",req.mCurrent.get("loginid"));
            }
        // A loginid always replaces any sent mEnteredBy, and the result must equal the stored
        // login. With neither given, the check is skipped and the bug is anonymous.
        if(req.mCurrent.get("mEnteredBy") != null && !req.mCurrent.get("mEnteredBy").equals(req.mLongTerm.get("login")))
            {//only the login the caller authenticated as
            RestHandler.sendError(req,"<SUB sWarnNoPermission>");
            return;
            }
        if(req.mCurrent.get("mEnteredBy") != null)
            {
            String login = (String)req.mCurrent.get("mEnteredBy");
            req.mCurrent.put("login",login);
            
            UserProfile up = bm.getUserProfile(login);
            if(up == null)
                {//allow unknown users to submit too
                up = new UserProfile(bm.mContextId);
                up.init(login);
                }
            up.updatePreferenceStrings(req);
            // Replaces the stored groups after the group check above has already used the old
            // ones.
            req.mLongTerm.put("group",up.getGroups());
            req.mLongTerm.put("userProfile",up);
            }
        else
            {//allow anonymous posted bugs
            req.mCurrent.put("login","RestApi Request");
            }

        SoapHandler.userfieldNamesToInts(req);
        if(req.mCurrent.get("mCurrentStatus") != null)
            {//current value overrides the plain one
            req.mCurrent.put("mStatus",req.mCurrent.get("mCurrentStatus"));
            }
        if(req.mCurrent.get("mCurrentAssignedTo") != null)
            {//current value overrides the plain one
            req.mCurrent.put("mAssignedTo",req.mCurrent.get("mCurrentAssignedTo"));
            }
        // Defaults fill only missing keys, and they run after the overrides, so an
        // mCurrentAssignedTo value is never replaced by "unassigned".
        if(req.mCurrent.get("mPriority") == null)
            req.mCurrent.put("mPriority","0");
        if(req.mCurrent.get("mSubject") == null)
            req.mCurrent.put("mSubject","Bug entered by RestApi call");
        if(req.mCurrent.get("mAssignedTo") == null)
            req.mCurrent.put("mAssignedTo","unassigned");
        req.mCurrent.put(RESTAPI_UPDATE,"1");
        SubmitBug sb = new SubmitBug();
        sb.process(req);
        String errorMessage = (String)req.mCurrent.get("errorMessage");
        // A null errorMessage, or one containing "CreatedBug", counts as success and answers with
        // the bugId that SubmitBug left in req.mCurrent.
        if(errorMessage != null && errorMessage.indexOf("CreatedBug") < 0)
            RestHandler.sendError(req,HttpHandler.subst((String)req.mCurrent.get("errorMessage"),req,null));
        else
            RestHandler.sendResponse(req,"{\"status\":\"OK\",\"message\":\""+req.mCurrent.get("bugId")+" has been created.\"}");
        return;     
        }
    }
