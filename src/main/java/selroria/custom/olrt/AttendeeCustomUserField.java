/*
 * Implements an attendee field whose value is a notify-style user list rendered through
 * BugStruct.notifyListWithTags. Display paths turn the stored list into comma-separated text. The
 * edit form reuses the notify-list widget from NewBug, seeded from the workflow default on a new
 * record or from the current value otherwise. On save, customPopulateText extracts the submitted
 * list, writes trace notes and accumulates names in request state shared across calls; filtering
 * is a substring match on the stored value.
 */
package selroria.custom.olrt;

import com.other.BugComparer;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.FilterStruct;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.NewBug;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.util.Hashtable;

public class AttendeeCustomUserField extends CustomUserField
{
	
	public static Integer ATTENDEE = new Integer(1);
		
    @Override
	public void setupTitles() {
    	mTitles.put(ATTENDEE, "Attendee");	
    	mFilterName.put(ATTENDEE, "Attendee");	
	}

	public AttendeeCustomUserField(UserField uf){
		super(uf,"customAttendee");
		me= uf;
	}
	
    @Override
    public String customQuickFormat(Request req, Object val, UserProfile up)
    {
    	// Delegates with this field's titles; that overload formats against the viewer's profile
    	// context rather than a record's.
    	return customQuickFormat(mTitles, req, val, up);
    }

    @Override
	public int customCompare(BugStruct bs1, BugStruct bs2, double sortType)
	{
        // Sorting compares the raw stored text of the two records and ignores sortType.
        String out1 =(String) bs1.getUserField(me.mId);
        String out2 = (String)bs2.getUserField(me.mId);

        return BugComparer.compareString(out1, out2);
	}
		
    @Override
	public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs)
	{
        String s = (String)bs.getUserField(me.mId);
        // Filter values for this field arrive as a hashtable stored under "<id>_CustomUF", keyed
        // by the filter name "Attendee". A record passes when no attendee filter is set. Otherwise
        // its stored value must contain the filter text: "ann" matches a value holding "joann",
        // and an empty value fails.
        Hashtable cusHash =(Hashtable)fs.mUserFields.get(me.mId+"_CustomUF");
        if( cusHash.get(mFilterName.get(ATTENDEE)) != null)
        	if( s == null || s.indexOf((String)cusHash.get(mFilterName.get(ATTENDEE))) < 0) 
        		return false;
		return true;
	}

    @Override
    public String customColumnHeading(UserProfile up, int id)
    {
        return me.mName;
    }
    
    @Override
    public String customColumnValue(Request req, Object val, int id, 
                                    BugStruct bs)
    {
        if(val == null) return "";
        val = BugStruct.notifyListWithTags(bs.mContextId, val.toString(), ", ");
        return val.toString();
    }
    
    @Override
	public void customForFilter(Request req, boolean readonly, boolean newBug, Object val, int span,
			       String fieldPrefix, UserProfile up, String bugInfo, 
                   WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
    {

        sb.append("<tr id=\"customRow"+me.mId+".1\">");

        sb.append("<td class=fitlabel>"+me.mName+":</td>");
        
        // For field id 7 the input is named mCustomUF7_Attendee and starts empty.
        sb.append("<td class=input valign=top><input name=\"mCustomUF"+me.mId+"_"+ mFilterName.get(ATTENDEE) + "\" value=\"\"></td>");
        
        sb.append("<td class=fitlabel><!-- options --></td>");
        
        sb.append("</tr>");
    }

    
    @Override
    public String customQuickFormat(Hashtable titles, Request req, Object val, UserProfile up)
    {
        StringBuffer sb = new StringBuffer();
        if(val == null) val = "";
        val = BugStruct.notifyListWithTags(up.mContextId, val.toString(), ", ");
        sb.append(val);
        return sb.toString();
    }

    @Override
	public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug,
               boolean forFilter, Object val, int span, String fieldPrefix,
               UserProfile up, String bugInfo, WorkflowStruct wf, 
    		   StringBuffer sb, StringBuffer sbTextOnly)
	{
        ContextManager.getGlobalProperties(req);
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        BugManager bm = ContextManager.getBugManager(req);
        if(readonly)	
        {
            sb.append("<td class=fitlabel>");
            sb.append(me.mName +":");
            sbTextOnly.append(me.mName +": ");
            sb.append("</td>");
            // A missing value is shown as empty text, and it is converted to the tagged,
            // comma-separated form before the shared read-only renderer draws it.
            if(val == null) val = "";
            val = BugStruct.notifyListWithTags(bs.mContextId, val.toString(), ", ");
            getCustomFieldReadOnly(req, bm, ci, newBug, forFilter, val, span, fieldPrefix, up,
            				 bs, wf, sb, sbTextOnly);
        }
        else
        {
	        sb.append("<td colspan="+(bm.getExtraSpan() + 1)+">\n");
	        // A hidden marker posts field<id>=1 along with the form.
	        sb.append("<input type=hidden name=field"+me.mId+" value=1>");
	        if (newBug)
	        {
	        	// Workflow defaults for this field are looked up under the field id plus 100, so
	        	// field 7 reads default 107.
	        	String defNotify = WorkflowStruct.getDefault(req, up, wf, new Integer(100 + me.mId));
	        	sb.append(NewBug.getNotifyList(req, defNotify, me.mName, "_UF" + me.mId));
	        } 
	        else 
	        {
	            if(val == null) val = "";
	        	String notifyUserList = 
	        		BugStruct.notifyListWithTags(bs.mContextId, val.toString(), "\n");  
	        	req.mCurrent.put("notifyUserList"+"_UF" + me.mId, notifyUserList);
	        	sb.append(NewBug.getNotifyList(req, "<SUB notifyUserList_UF" + me.mId + ">", me.mName + ":", "_UF" + me.mId));
	        }
	        sb.append("</td>\n");
		}
	}

    @Override
    public String customPopulateText(Request req, BugStruct bs, BugEntry be) throws Exception
    {
        // Both accumulators may already hold names from earlier processing in the same request;
        // missing entries start as empty strings.
        String currOnetime = req.mCurrent.get("OneTimeNotifyAttendees") == null ? ""
                : (String)req.mCurrent.get("OneTimeNotifyAttendees");
        String currNotifyList = req.mCurrent.get("NotifyAttendees") == null ? ""
                : (String)req.mCurrent.get("NotifyAttendees");
        String[] oneTime = new String[1];
        // The submitted list is split into regular notify names, which are returned, and one-time
        // names, which are written into oneTime[0].
        String notifyList = BugStruct.extractNotifyElements(req, bs.mContextId,
                req.getAttribute("mNotifyList_UF" + me.mId), oneTime);
        if (notifyList.length() > 0)
        {
            String totalNotify = notifyList;
            // New names are appended after a comma, so an existing "ann" plus a new "bob" yields
            // "ann,bob".
            if (currNotifyList.length() > 0)
                totalNotify = currNotifyList + "," + notifyList;
            // Each non-empty part also adds a note to the record's trace naming this field and the
            // notified users.
            be.setTraceField(bs.mContextId, MainMenu.NOTES,
                    HttpHandler.subst(me.mName + ": <SUB sNotified> ", null, null) + notifyList);
            req.mCurrent.put("NotifyAttendees", totalNotify);
        }
        if (oneTime[0].length() > 0)
        {
            String totalOnetime = oneTime[0];
            if (currOnetime.length() > 0)
                totalOnetime = currOnetime + "," + oneTime[0];
            be.setTraceField(bs.mContextId, MainMenu.NOTES,
                    HttpHandler.subst(me.mName + ": <SUB sNotified> ", null, null) + oneTime[0]);
            req.mCurrent.put("OneTimeNotifyAttendees", totalOnetime);
        }
        // Only the regular list is returned; one-time names remain only in the request
        // accumulator.
        return notifyList;
    }
	
}
