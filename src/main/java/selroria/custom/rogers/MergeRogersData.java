package selroria.custom.rogers;

import com.other.Action;
import com.other.AttachmentDescriptor;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.Request;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.io.FileUtils;

public class MergeRogersData implements Action{
	
	public void process(Request req) {
		// Only sessions carrying ADMIN may view or run the merge.
		if (req.mLongTerm.get("ADMIN") == null) {
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		// Without a doit parameter this only reports counts from context 10 and changes nothing.
		if (req.mCurrent.get("doit") == null){

		        BugManager bm0 = ContextManager.getBugManager(0);
		        // Result unused; the call touches context 0's bug list before the counts are
		        // shown.
		        bm0.getBugList();
		        BugManager bm10 = ContextManager.getBugManager(10);
		        Hashtable buglist = bm10.getBugList();
		        Hashtable attachList = bm10.getAttachmentList();
		        String form = "You are looking to move "+buglist.size()+" issues and "+attachList.size()+" attachments from data10 to data0?  Add doit parameter to url...";
		        req.mCurrent.put("page", "com.other.info");
				req.mCurrent.put("infoMessage", form);
			
		}else{
			doit(req);
		}
	}

    public void doit(Request req){
        String log = new String();

        // hash of records moved (mapping from old issues in rogers to new tickets in rtrgta)
        Hashtable hMoveRecord = new Hashtable();

        BugManager bm10 = ContextManager.getBugManager(10);
        BugManager bm0 = ContextManager.getBugManager(0);

        Hashtable buglist = bm10.getBugList();

        BugStruct defBug = new BugStruct(0);
        defBug.mSubject = "Ticket to hold attachments for missing bugs on rogers migrate";
        defBug.mId = 10000;
        defBug.mProject = "OTT";
        defBug.mPriority = 3;
        try {
            BugEntry be = new BugEntry("admin", "Closed", "admin", "This created to hold any legacy-tracker.example migration notes");
            defBug.addBugEntry(be);
            bm0.storeBug(defBug);
            // Maps 10000 to itself so attachments redirected to the holding ticket resolve through
            // the same lookup as moved bugs.
            hMoveRecord.put(new Long(defBug.mId), new Long(defBug.mId));
        }catch(Exception ex){
            ex.printStackTrace();
        }

        // 1st pass - move all bugs from rogers to rtrgta ticket ids
        Enumeration e = buglist.keys();
        while(e.hasMoreElements()){
            Long id = (Long)e.nextElement();
            try {
                BugStruct bs = bm10.getBug(id);

                // User fields are read before any change so their values survive the renumbering
                // below.
                Object etc = bs.getUserField(4);
                Object serial = bs.getUserField(2);
                Object asset = bs.getUserField(1);
                Object cost = bs.getUserField(3);

                // make a note in the moved to ticket, including original project id
                BugEntry be = new BugEntry("admin", bs.mCurrentStatus, bs.mCurrentAssignedTo, "This ticket moved here as part of merge from ticket "+bs.mId+" on legacy-tracker.example ["+bs.mProject+"]");
                bs.addBugEntry(be);

                // set new ticket id
                bs.mId = bs.mId + 10000;

                // set new context
                bs.mContextId = 0;

                // new project id
                bs.mProject = "OTT";


                // move user fields to their new field numbers
                if (etc!=null) bs.setUserField(54, etc);
                if (serial!=null) bs.setUserField(6, serial);
                if (asset!=null) bs.setUserField(7, asset);
                if (cost!=null) bs.setUserField(5, cost);


                bm0.storeBug(bs);
                String nextLine = "Rogers Issue "+id+" moved to rtrgta "+bs.mId+"\n";
                log = log + nextLine;

                System.out.print(nextLine);
                hMoveRecord.put(id, new Long(bs.mId));
            }catch(Exception ex){
                // A failing bug is skipped and left out of hMoveRecord, so its attachments later
                // go to the holding ticket.
                ex.printStackTrace();
            }
        }


        // 2nd pass - move all attachments from rogers to rtrgta

        String attLog = new String();

        // hash of records moved (mapping from old attachments in rogers to new attachments in rtrgta)
        Hashtable hAttMoveRecord = new Hashtable();

        Hashtable attachList = bm10.getAttachmentList();
        Enumeration e1 = attachList.elements();
        while(e1.hasMoreElements()){
            AttachmentDescriptor ad = (AttachmentDescriptor)e1.nextElement();
            long oldBugId = ad.mBugId;
            long oldAttId = ad.mAttachmentId;

            // if the bug is not in hMoveRecord then make a note in attLog
            // default all attachments that connected with missing tickets to 10000 since
            // 10000 is where we put any attachments for old bugs that did not get migrated
            if (hMoveRecord.get(new Long(oldBugId))==null){
                attLog = attLog + "******Could not find bug "+oldBugId+" to move attachment "+ oldAttId+" (using default 10000)\n";
                oldBugId = 10000;
            }


            try {
                String contents = bm10.getAttachmentContent(ad);

                System.out.println("moving att "+ad.mAttachmentId);
                // create new attachment record in rtrgta, make sure creator and date created match


                AttachmentDescriptor adNew = new AttachmentDescriptor(-1, ad.mOriginalFilename, ad.mContentType, "migrated from Rogers #" + oldAttId, "admin", ad.mVersion, ad.mFolderId, bm0);
                adNew.mContextId = 0;
                adNew.mAttachmentId = -1;
                adNew.mCreatedBy = ad.mCreatedBy;
                adNew.mAttachmentDate = ad.mAttachmentDate;
                // Looks up the new bug id for the attachment's bug, or 10000 for orphans.
                adNew.mBugId = ((Long) hMoveRecord.get(new Long(oldBugId))).longValue();

                bm0.storeAttachment(adNew, contents);
                // storeAttachment writes the content and addAttachment registers the descriptor;
                // both run before the id is logged, so the logged id is whatever storing assigned.
                bm0.addAttachment(adNew);

                // if this was missing attachment, make note in default hold all ticket
                if (oldBugId==10000){
                    BugEntry be = new BugEntry("admin", "Closed", "admin", "adding attachment [" + ad.mOriginalFilename + "] for missing ticket " + oldBugId + " during Rogers migration");
                    defBug.addBugEntry(be);
                    // The holding ticket is stored again after each orphan note so every note is
                    // persisted.
                    bm0.storeBug(defBug);
                }


                attLog = attLog + "Rogers Attachment "+oldAttId+" moved to rtrgta "+adNew.mAttachmentId+"\n";
                hAttMoveRecord.put(new Long(oldAttId), new Long(adNew.mAttachmentId));
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        String text = "";
        try {
            text = "Moved the following " + hMoveRecord.size() + " issues : \n" + log;
            text = text+"\n\nMoved the following "+hAttMoveRecord.size()+ " attachments : \n"+attLog;


            // Written relative to the working directory; a write failure still leaves text shown
            // on the info page.
            FileUtils.writeStringToFile(new File("rogersMoveLog.txt"), text,  Charset.forName("UTF-8"));
        }catch(Exception ex){
            ex.printStackTrace();
        }

        req.mCurrent.put("page", "com.other.info");
        req.mCurrent.put("infoMessage", text);




    }
}
