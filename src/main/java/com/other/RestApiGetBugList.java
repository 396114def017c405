/*
 * Answers a REST bug-list query. The request's operator and and/or parameters are rewritten as
 * numeric codes, a filter is built from the request values, and the matching bugs are fetched
 * along with any security filters from the long-term store. Each match is reloaded in full,
 * rendered by RestApiGetId.getJsonBugStruct, and written into a temporary file as one JSON array.
 * The file's input stream and a JSON header are then placed in the current values for the
 * response. setupFilterStruct rewrites request values in place, so it runs before the list query
 * reads the filter.
 */
package com.other;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class RestApiGetBugList implements Action
    {
    /**
    Writes the bugs matching the request's filter as a JSON list into a stream file and hands it to the response.
    */
    public void process(Request req)
        {
        if(!AdminRestApi.isRestApiEnabled(req))
            {
            RestHandler.sendError(req,"API Disabled");
            return;
            }
        BugManager bm = ContextManager.getBugManager(req);
        // The filter is attached to a set definition with a comparer for this context, and that
        // definition drives the list query.
        FilterStruct fs = setupFilterStruct(req,bm);
        SetDefinition sd = new SetDefinition();
        sd.mBugComparer = new BugComparer(bm.mContextId);
        sd.mFilterStruct = fs;
        
        // Security filters from the long-term store go into the set definition only when present.
        if(req.mLongTerm.get("SECFILTER") != null)
            {
            sd.mSecFilterVector = (Vector)req.mLongTerm.get("SECFILTER");
            }
        Vector buglist = ContextManager.getBugManager(req).getBugList(sd,req);
        // An empty result is sent as an error, not as an empty list.
        if(buglist.isEmpty())
            {
            RestHandler.sendError(req,"No Bugs matched your query");
            return;
            }
        
        BufferedWriter writer = null;
        try    
            {
            // Output is written to a temporary file rather than built in memory. The file that
            // createTempFile makes is deleted and then recreated by the writer.
            File file = File.createTempFile("restapi",".stream");
            if(file.exists()){file.delete();}
            writer = new BufferedWriter(new FileWriter(file));
            
            String head = "{\"status\":\"OK\",\"bugStructList\":[";
            int contentLength = head.length();
            
            writer.write(head);
            
            Enumeration e = buglist.elements();
            while(e.hasMoreElements())
                {
                BugStruct bs = (BugStruct)e.nextElement();
                try{
                    //the list entries are reloaded as full bugs before output
                    bs = bm.getFullBug(bs.mId);
                    // Each bug becomes its own braced object, followed by a comma unless the
                    // enumeration has no more elements.
                    String next = "{"+RestApiGetId.getJsonBugStruct(bs,req)+"}";
                    if(e.hasMoreElements())
                        {
                        next+=",";
                        }
                    
                    contentLength+=next.length();    
                    writer.write(next);
                    // The bug's entries are cleared once its JSON has been written.
                    bs.clearBugEntries();
                    }
                catch(Exception ex)
                    {
                    // A bug that fails to load or render is logged and left out of the list.
                    ExceptionHandler.handleException(ex);
                    }
                }
                
            String foot = new String("]}");
            contentLength+=foot.length();    
            writer.write(foot);
            writer.close();
            // The length passed on is read from the closed file, replacing the running count.
            contentLength = (int)file.length();
            
            InputStream is = new FileInputStream(file);
            // The file is deleted while its stream stays open; where that delete fails, it is
            // marked for deletion on exit instead.
            if(!file.delete()){file.deleteOnExit();}
            
            // RAWINPUTSTREAM carries the body stream and SOAP carries the JSON header built from
            // the byte length.
            req.mCurrent.put("RAWINPUTSTREAM",is);
            
            req.mCurrent.put("SOAP",RestHandler.getJsonHead(contentLength));
            }
        catch(Exception  ex)
            {
            // On a file or write failure the error is only logged, and neither response value is
            // set.
            ExceptionHandler.handleException(ex);
            }
        }
        
    /**
    The filter given by the request's fields, as RestApiGetBugList and RestApiGetBreakdown use it.
    */
    public static FilterStruct setupFilterStruct(Request req, BugManager bm)
        {
        // The project-mask entry is removed from the current values before the filter is populated
        // from them.
        req.mCurrent.remove("UseProjectMask");
        FilterStruct fs = new FilterStruct(bm.mContextId);
        if(req.mCurrent.get("mPriorityOp") != null)
            {
            // Each operator parameter is replaced by its numeric code as text, so "<=" becomes "2"
            // and an unknown symbol becomes "0".
            req.mCurrent.put("mPriorityOp",""+symbolToInt((String)req.mCurrent.get("mPriorityOp")));
            }
        if(req.mCurrent.get("mPriority2Op") != null)
            req.mCurrent.put("mPriority2Op",""+symbolToInt((String)req.mCurrent.get("mPriority2Op")));
        if(req.mCurrent.get("mDateEnteredOp") != null)
            req.mCurrent.put("mDateEnteredOp",""+symbolToInt((String)req.mCurrent.get("mDateEnteredOp")));
        if(req.mCurrent.get("mDateEntered2Op") != null)
            req.mCurrent.put("mDateEntered2Op",""+symbolToInt((String)req.mCurrent.get("mDateEntered2Op")));
        if(req.mCurrent.get("mDateLastModifiedOp") != null)
            req.mCurrent.put("mDateLastModifiedOp",""+symbolToInt((String)req.mCurrent.get("mDateLastModifiedOp")));
        if(req.mCurrent.get("mDateLastModified2Op") != null)
            req.mCurrent.put("mDateLastModified2Op",""+symbolToInt((String)req.mCurrent.get("mDateLastModified2Op")));
        if(req.mCurrent.get("mElapsedTimeOp") != null)
            req.mCurrent.put("mElapsedTimeOp",""+symbolToInt((String)req.mCurrent.get("mElapsedTimeOp")));
        if(req.mCurrent.get("mElapsedTime2Op") != null)
            req.mCurrent.put("mElapsedTime2Op",""+symbolToInt((String)req.mCurrent.get("mElapsedTime2Op")));
        if(req.mCurrent.get("mRejectedCountOp") != null)
            req.mCurrent.put("mRejectedCountOp",""+symbolToInt((String)req.mCurrent.get("mRejectedCountOp")));
        if(req.mCurrent.get("mRejectedCount2Op") != null)
            req.mCurrent.put("mRejectedCount2Op",""+symbolToInt((String)req.mCurrent.get("mRejectedCount2Op")));
        if(req.mCurrent.get("mActualCompletionDateOp") != null)
            req.mCurrent.put("mActualCompletionDateOp",""+symbolToInt((String)req.mCurrent.get("mActualCompletionDateOp")));
        if(req.mCurrent.get("mActualCompletionDate2Op") != null)
            req.mCurrent.put("mActualCompletionDate2Op",""+symbolToInt((String)req.mCurrent.get("mActualCompletionDate2Op")));
        if(req.mCurrent.get("mRequestedDueDateOp") != null)
            req.mCurrent.put("mRequestedDueDateOp",""+symbolToInt((String)req.mCurrent.get("mRequestedDueDateOp")));
        if(req.mCurrent.get("mRequestedDueDate2Op") != null)
            req.mCurrent.put("mRequestedDueDate2Op",""+symbolToInt((String)req.mCurrent.get("mRequestedDueDate2Op")));
        
        // And/or parameters are rewritten the same way, so "AND" becomes "1" and "or" becomes "2".
        if(req.mCurrent.get("mPriorityAndOr") != null)
            req.mCurrent.put("mPriorityAndOr",""+andOrToInt((String)req.mCurrent.get("mPriorityAndOr")));
        if(req.mCurrent.get("mDateEnteredAndOr") != null)
            req.mCurrent.put("mDateEnteredAndOr",""+andOrToInt((String)req.mCurrent.get("mDateEnteredAndOr")));
        if(req.mCurrent.get("mDateLastModifiedAndOr") != null)
            req.mCurrent.put("mDateLastModifiedAndOr",""+andOrToInt((String)req.mCurrent.get("mDateLastModifiedAndOr")));
        if(req.mCurrent.get("mElapsedTimeAndOr") != null)
            req.mCurrent.put("mElapsedTimeAndOr",""+andOrToInt((String)req.mCurrent.get("mElapsedTimeAndOr")));
        if(req.mCurrent.get("mRejectedCountAndOr") != null)
            req.mCurrent.put("mRejectedCountAndOr",""+andOrToInt((String)req.mCurrent.get("mRejectedCountAndOr")));
        if(req.mCurrent.get("mActualCompletionDateAndOr") != null)
            req.mCurrent.put("mActualCompletionDateAndOr",""+andOrToInt((String)req.mCurrent.get("mActualCompletionDateAndOr")));
        if(req.mCurrent.get("mRequestedDueDateAndOr") != null)
            req.mCurrent.put("mRequestedDueDateAndOr",""+andOrToInt((String)req.mCurrent.get("mRequestedDueDateAndOr")));
        // The filter created above is replaced by the one populated from the rewritten request
        // values.
        fs = FilterStruct.populateFilterStruct(req);
        // An explicit mHideClosed of 0 or false shows closed bugs, and any other value leaves the
        // populated setting. Without the parameter, the closed-display check on the filter decides
        // instead.
        if(req.mCurrent.get("mHideClosed") != null)
           {
           String closedVal = (String)req.mCurrent.get("mHideClosed");
           if(closedVal.equals("0") || closedVal.equalsIgnoreCase("false"))
               {
               fs.mHideClosed = false;
               }
           }
        else 
            {
            if(FilterBugs.checkIfDisplayClosed(fs,req))
                {
                fs.mHideClosed = false;
                }
            }
            
        return fs;
        }

    /**
    Maps "and"/"or" to 1/2, anything else to 0.
    */
    public static int andOrToInt(String andOr)
        {
        // Case is ignored, so "AND" and "Or" are both recognised; a null argument throws.
        if(andOr.toLowerCase().equals("and"))
            return 1;
        if(andOr.toLowerCase().equals("or"))
            return 2;
        return 0;
        } 
            
    /**
    Maps a comparison symbol to its operator code, unknown symbols to 0.
    */
    public static int symbolToInt(String symbol)
        {
        // Matching is exact and case-sensitive, so "=<" or " <" map to 0; for example ">=" gives
        // 4.
        if(symbol.equals("<"))
            return 1;    
        if(symbol.equals("<="))
            return 2;    
        if(symbol.equals("="))
            return 3;    
        if(symbol.equals(">="))
            return 4;    
        if(symbol.equals(">"))
            return 5;    
        if(symbol.equals("!="))
            return 6;    
        return 0;
        }
    }
