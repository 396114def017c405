/*
 * Handles the attachment edit page. It looks up the attachment named by the attId attribute, then
 * saves a new comment, deletes it after recording a trace note on its bug, or simply shows it.
 * Results go back through r.mCurrent as page, message and field values.
 */
package com.other;

import java.util.Hashtable;

public class EditAttachment implements Action
{
    public void process(Request r)
    {
        BugManager bm = ContextManager.getBugManager(r);
        String attFilename = r.getAttribute("attId");
        AttachmentDescriptor ad = bm.getAttachment(attFilename);
        
        // A deleted attachment sends the request to the error page with headers and footer
        // blanked, and nothing below runs.
        if (ad == null)
        {
            r.mCurrent.put("page",      "com.other.error");
            r.mCurrent.put("HEADER1",   "");
            r.mCurrent.put("HEADER2",   "");
            r.mCurrent.put("FOOTER",    "");
            r.mCurrent.put("errorMessage", "The attachment you are trying to access has been deleted.");
            HttpHandler.getInstance().processChain(r);
            return;
        }
        
        if (r.mCurrent.get("submit") != null)
        {
            try
            {
            
                // Only the comment changes; a failure is logged and reported with a message key,
                // and the page is shown again.
                ad.mComment = r.getAttribute("comment");
                bm.updateAttachment(ad);
                r.mCurrent.put("errorMessage", "<SUB sCommentUpdated>");
            }
            catch(Exception e)
            {
                ExceptionHandler.handleException(e);
                r.mCurrent.put("errorMessage", "<SUB ErrorSavingAttachment>");
            }
        }
        else if (r.mCurrent.get("delete") != null)
        {
            try
            {
                BugStruct bs = bm.getFullBug(ad.mBugId);
                ConfigInfo ci = ContextManager.getConfigInfo(r);
                Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);                
                // The history entry is made by the current login and repeats the bug's current
                // status and assignee, so the trace note is its only change.
                BugEntry be = new BugEntry(r.getAttribute("login"), bs.mCurrentStatus, bs.mCurrentAssignedTo, "");
                
                // add a trace note
                String sAtt = HttpHandler.subst("<SUB sDetachNote> " + ad.mOriginalFilename ,null, strings);
                be.setTraceField(bs.mContextId, MainMenu.ATTACHMENTS, sAtt);
                
                bs.addBugEntry(be);
                // The bug and its note are stored before the attachment is deleted, so a failure
                // in deleteAttachment leaves the note saved.
                bm.storeBug(bs);

                bm.deleteAttachment(ad);

                r.mCurrent.put("errorMessage", sAtt);
                r.mCurrent.put("targetPage", "com.other.EditAttachment");
                // Returning here skips the field values below; only the message and target page
                // are set.
                return;
            }
            catch(SelroriaDataAccessException adae)
            {
                ExceptionHandler.handleException(adae);
                r.mCurrent.put("errorMessage", bm.getDataAccessError());
                r.mCurrent.put("page", "com.other.error");
            }
            catch(Exception e)
            {
                ExceptionHandler.handleException(e);
                r.mCurrent.put("errorMessage", "<SUB ErrorDeletingAttachment>");
            }
        }

        if (ad != null && ad.mComment != null)
        {
            r.mCurrent.put("COMMENT", ad.mComment);
        }

        if (ad != null && ad.mOriginalFilename != null)
        {
            r.mCurrent.put("filename", ad.mOriginalFilename);
        }

        // bugId and targetPage are set on every path that reaches here, including after a failed
        // delete.
        r.mCurrent.put("bugId", ""+ad.mBugId);
        r.mCurrent.put("targetPage", "com.other.EditAttachment");
    }
}
