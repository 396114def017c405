/*
 * Implements a custom user field that records case-management activities grouped into stages. On
 * construction it reads the ids of its companion stage and end-reason fields from a per-field
 * config file, then loads the activity definitions from a per-field CSV in the bug directory. Each
 * bug-history entry stores activity values as rows, with key 1 holding the activity id and key 2
 * holding the value. customPopulateText writes only the rows that changed, and readers concatenate
 * every history entry so that the latest row for an activity wins. customFormatting renders the
 * current stage as editable and earlier stages as hidden tables that links can switch between,
 * while customQuickFormat renders a compact table sorted by activity name. Two CSV imports that
 * build stage workflows run once, when the field's custom formula names them.
 */
package selroria.custom.casemgmt;

import com.Ostermiller.util.ExcelCSVParser;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.CheckMailSearch;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.QuickSearch;
import com.other.Request;
import com.other.SortedEnumeration;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowFilterStruct;
import com.other.WorkflowStruct;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class ActivitiesCustomUserField extends CustomUserField {

    /**
     * The wrapped field; its mContextId locates the bug directory and its mId names the config
     * files and the hidden form input this class writes.
     */
    UserField userField;
    /**
     * Maps an activity id to its ActivityStruct; filled by doImport and looked up by every
     * rendering and parsing method.
     */
    public Hashtable mActivities     = new Hashtable();
    /**
     * Maps an end reason id to the end reason name, taken from the Required for rows of the
     * definitions CSV.
     */
    public Hashtable mEndReasons     = new Hashtable();
    /**
     * Maps a stage name to its stage id; customFormatting uses it to turn the bug's current stage
     * value into an id.
     */
    public Hashtable mStageNames     = new Hashtable();
    /**
     * The reverse of mStageNames, mapping a stage id to its name; used for the stage link labels.
     */
    public Hashtable mStageIds       = new Hashtable();
    /**
     * Maps a stage id to a Vector of activity ids at index order minus one, with null entries
     * wherever an order number was never filled.
     */
    public Hashtable mStageActivities= new Hashtable();
    public static final int ID  = 1;
    public static final int VAL = 2;
    public static final int NAME = 100;
    public static final String FIELDNAME = "cmactivity";
    /**
     * These ids belong to this field alone; its setFields reads them from its own config file.
     */
    public int ENDREASON = -1;
    /**
     * Like ENDREASON, these stay -1 until setFields reads them. An id below 100 names a built-in
     * field found through the MainMenu tables, and an id of 100 or more names user field id minus
     * 100.
     */
    public int NEXTSTAGE = -1;
    public int CURRENTSTAGE = -1;


    /**
     * The definitions CSV has eight columns, indexed 0 to 7; NUM_COLS is the last index, so the
     * parsing loop uses <= to reach COL_DISABLED.
     */
    public static final int NUM_COLS        = 7;
    public static final int COL_STAGE_NAME  = 0;
    public static final int COL_ACTIVITY_NAME = 1;
    public static final int COL_ACTIVITY_TYPE = 2;
    public static final int COL_ENDREASON   = 3;
    public static final int COL_STAGE_ID    = 4;
    public static final int COL_ACTIVITY_ID = 5;
    public static final int COL_ACTIVITY_ORDER = 6;
    public static final int COL_DISABLED    = 7;


    /**
     * The field ids are read first and the definitions loaded second; each step does nothing if
     * its file is absent, and the workflow imports are not run here.
     */
    public ActivitiesCustomUserField(UserField uf) {
        super(uf, FIELDNAME);
        userField = uf;

        // Must run before any rendering, since getStage and the imports depend on the ids it sets.
        setFields();
        doImport();
    }


    /**
     * This method create a pile of workflows for each stage that controls
     * what the stage can change to.
     * This assumes the NextStage field is a User Field and not the main field.
     */
    public void importStagesWorkflow() {
        // The file is optional; without it no workflows are created.
        File f = new File(ContextManager.getBugDir(userField.mContextId), "stage-nextstage-wf.csv");
        if(!f.exists())
            return;

        try {
            DataInputStream in = new DataInputStream(new FileInputStream(f));
            // Discards the header line; each later line holds a stage and one allowed next stage.
            String sLine = in.readLine();
            Hashtable stageFlow = new Hashtable();  // hash of stage name to vector of nextstage names
            while ((sLine = in.readLine()) != null)   {
	            ExcelCSVParser p = new ExcelCSVParser (new StringReader(sLine));

	            // Text from " (" onward is cut, so "Review (2)" becomes "Review"; a value that
	            // starts with " (" is kept whole because the index must be above zero.
	            String stage = p.nextValue().trim();  // strip off workflow data added
	            if( stage.indexOf(" (") > 0 )
	                stage = stage.substring(0,stage.indexOf(" ("));
	            String nextstage = p.nextValue().trim();  // strip off workflow data added
	            if( nextstage.indexOf(" (") > 0 )
	                nextstage = nextstage.substring(0,nextstage.indexOf(" ("));

                // Groups the next stages by stage and drops duplicates, keeping them in first-seen
                // order within each stage.
                Vector flow = (Vector)stageFlow.get(stage);
                if( flow == null )
                    flow = new Vector();
                if( !flow.contains(nextstage) )
                    flow.addElement(nextstage);
                stageFlow.put(stage, flow);
	        }

            // walk through each stage and create a workflow
            Enumeration e = stageFlow.keys();
            while( e.hasMoreElements() ) {
                Object key =e.nextElement();
                Vector ends = (Vector)stageFlow.get(key);
                WorkflowStruct wf = new WorkflowStruct(userField.mContextId);
                // One workflow per stage, named after that stage.
                wf.wfName = key+" - Next Stage flow";
                wf.wfKeepBuilding = true;
                wf.wfDef  = new WorkflowFilterStruct(userField.mContextId, false);
                wf.wfCloneEntry = true;
                wf.wfNewEntry = true;

                // find the current stage
                BugManager bm   = ContextManager.getBugManager(userField.mContextId);
                Vector cStageVal = new Vector();
                cStageVal.addElement(key);
                // For a built-in field, the field name from MainMenu.mFieldNameTable is set by
                // reflection on the definition. Otherwise the user field is CURRENTSTAGE minus
                // 100, so 105 targets user field 5.
                if( CURRENTSTAGE < 100 ) {
		            try {
		                Field fld;
		                Class cls = wf.wfDef.getClass();
		                fld = cls.getField( (String)MainMenu.mFieldNameTable.get( new Integer(CURRENTSTAGE)) );
		                fld.set(wf.wfDef, cStageVal);
		            }
		            catch(Exception ex) {
		                ExceptionHandler.handleException(ex);
		            }

                }
                else
                    wf.wfDef.setUserField(bm.getField(CURRENTSTAGE - 100), cStageVal);

                // setup flow
                wf.wfFlow = new FilterStruct(userField.mContextId);
                // The flow limits the next-stage user field to the grouped names, so NEXTSTAGE
                // must hold an id of 100 or more.
                wf.wfFlow.setUserField(bm.getField(NEXTSTAGE - 100), ends);

                // store it in workflow
                ConfigInfo ci   = ContextManager.getConfigInfo(userField.mContextId);
                String hashName = ConfigInfo.WORKFLOW;
                DropdownHashtable dh = (DropdownHashtable)ci.getHashtable(hashName);

                // Stores and registers the workflow, then adds its name to the workflow dropdown
                // and saves that list back to the config.
                bm.storeWf(wf);
                bm.addWorkflow(wf);
                dh.put(wf.wfName, wf.wfName, wf.wfName);
        		ci.updateHashtable(hashName, dh);
            }

	        in.close();
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * This method create a pile of workflows for each stage that controls
     * what end reasons can be set/selected for the stage.
     * This assumes the EndReason field is a User Field and not the main field.
     */
    public void importStageEndReasonWorkflow() {
        // Same process as importStagesWorkflow, but it limits which end reasons each stage allows.
        File f = new File(ContextManager.getBugDir(userField.mContextId), "stage-endreason-wf.csv");
        if(!f.exists())
            return;

        try {
            DataInputStream in = new DataInputStream(new FileInputStream(f));
            String sLine = in.readLine();
            Hashtable stageFlow = new Hashtable();
            while ((sLine = in.readLine()) != null)   {
	            ExcelCSVParser p = new ExcelCSVParser (new StringReader(sLine));

	            String stage = p.nextValue().trim();
	            if( stage.indexOf(" (") > 0 )
	                stage = stage.substring(0,stage.indexOf(" ("));
	            // End reasons are used exactly as written; only the stage column has its " ("
	            // suffix cut.
	            String end = p.nextValue().trim();

                Vector flow = (Vector)stageFlow.get(stage);
                if( flow == null )
                    flow = new Vector();
                if( !flow.contains(end) )
                    flow.addElement(end);
                stageFlow.put(stage, flow);
	        }

            // walk through each stage and create a workflow
            Enumeration e = stageFlow.keys();
            while( e.hasMoreElements() ) {
                Object key =e.nextElement();
                Vector ends = (Vector)stageFlow.get(key);
                WorkflowStruct wf = new WorkflowStruct(userField.mContextId);
                wf.wfName = key+" - End Reason flow";
                wf.wfKeepBuilding = true;
                wf.wfDef  = new WorkflowFilterStruct(userField.mContextId, false);
                wf.wfCloneEntry = true;
                wf.wfNewEntry = true;

                // find the current stage
                BugManager bm   = ContextManager.getBugManager(userField.mContextId);
                Vector cStageVal = new Vector();
                cStageVal.addElement(key);
                if( CURRENTSTAGE < 100 ) {
		            try {
		                Field fld;
		                Class cls = wf.wfDef.getClass();
		                fld = cls.getField( (String)MainMenu.mFieldNameTable.get( new Integer(CURRENTSTAGE)) );
		                fld.set(wf.wfDef, cStageVal);
		            }
		            catch(Exception ex) {
		                ExceptionHandler.handleException(ex);
		            }

                }
                else
                    wf.wfDef.setUserField(bm.getField(CURRENTSTAGE - 100), cStageVal);

                // setup flow
                wf.wfFlow = new FilterStruct(userField.mContextId);
                // ENDREASON must hold a user field id of 100 or more for this lookup.
                wf.wfFlow.setUserField(bm.getField(ENDREASON - 100), ends);

                // store it in workflow
                ConfigInfo ci   = ContextManager.getConfigInfo(userField.mContextId);
                String hashName = ConfigInfo.WORKFLOW;
                DropdownHashtable dh = (DropdownHashtable)ci.getHashtable(hashName);

                bm.storeWf(wf);
                bm.addWorkflow(wf);
                dh.put(wf.wfName, wf.wfName, wf.wfName);
        		ci.updateHashtable(hashName, dh);
            }

	        in.close();
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * First line is the id of the field that defines the current stage
     * Second line is the id of the field that defines the next stage
     * Third line is the id of the field that defines the end reason for the step
     */
    public void setFields() {
        // For field id 12 the file is activity12.cfg.
        File f = new File(ContextManager.getBugDir(userField.mContextId), "activity"+userField.mId+".cfg");
        if(!f.exists())
            return;

        try {
            DataInputStream in = new DataInputStream(new FileInputStream(f));
            // Each line must parse as an integer; a failure stops reading, leaving the earlier ids
            // set and the later ones at -1.
            CURRENTSTAGE = Integer.parseInt(in.readLine());
            NEXTSTAGE = Integer.parseInt(in.readLine());
            ENDREASON = Integer.parseInt(in.readLine());
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }


    public void doImport() {
        // For field id 12 the file is activityDefs12.csv. Row order matters, because a Required
        // for row attaches only to an activity loaded by an earlier row.
        File f = new File(ContextManager.getBugDir(userField.mContextId), "activityDefs"+userField.mId+".csv");
        if(!f.exists())
            return;

        try {
            DataInputStream in = new DataInputStream(new FileInputStream(f));
            // Discards the header line.
            String sLine = in.readLine();
            while ((sLine = in.readLine()) != null)   {
	            ExcelCSVParser p = new ExcelCSVParser (new StringReader(sLine));

	            ActivityStruct activity = new ActivityStruct();
	            String tok;

	            String stage = null, endreason = null, endreasonId = null;
	            boolean mand = false, skip=false;
	            // A break ends the column loop early; any row that reaches column 7 always breaks
	            // there.
	            for (int i=0; i<=NUM_COLS; i++) {
	                tok = p.nextValue().trim();
	                if( i == COL_STAGE_NAME)
	                    stage = tok;
	                else if( i == COL_ACTIVITY_NAME )
	                    activity.mName = tok;
	                else if( i == COL_ACTIVITY_TYPE ) {
	                	// Disallowed rows are dropped without reading their remaining columns.
	                	if (tok.equals("Disallowed for")) {
	                		skip = true;
	                		break;
	                	}
	                	// Date and File both become type 0, shown as a date; Note becomes type 1;
	                	// Required for marks a requirement row instead of a new activity.
	                	if (tok.equals("Date") || tok.equals("File"))
	                		activity.mType = 0; // date
	                	else if (tok.equals("Note"))
	                	    activity.mType = 1; // notepad
	                	else if (tok.equals("Required for"))
                			mand = true;
	                }
	                else if( i == COL_ENDREASON )
	                   endreason = tok;
	                else if( i == COL_STAGE_ID )
	                   activity.mStageId = tok;
	                else if( i == COL_ACTIVITY_ID )
	                   activity.mId = tok;
	                else if( i == COL_ACTIVITY_ORDER )
	                    activity.mOrder = Integer.parseInt(tok);
	                else if( i == COL_DISABLED ) {
	                	// A 1 in the last column disables the row; otherwise a value of two or
	                	// more characters is kept as the end reason id.
	                	if (tok.equals("1"))
	                	{
	                		skip = true;
	                		break;
	                	}
	                	if (tok.length() > 1)
	                		endreasonId = tok;
	                	break;
	                }
	            }


	            if( skip )
	                continue;
	            // A requirement row records the end reason name under its id and appends that id
	            // to the activity loaded earlier with the same activity id; if no such activity
	            // exists, the row is ignored.
	            if( mand ) {
	                mEndReasons.put(endreasonId, endreason);
	                activity = (ActivityStruct)mActivities.get(activity.mId);
	                if( activity == null )
	                    continue;
	                activity.mEndReasonIds.addElement(endreasonId);
	            }
                else {
                    // put stage
                    mStageNames.put(stage, activity.mStageId);
                    mStageIds.put(activity.mStageId, stage);

                    // put stage activity
                    Vector stageActs = (Vector)mStageActivities.get(activity.mStageId);
                    if( stageActs == null )
                        stageActs = new Vector(20);
                    // Pads with nulls so the insert index exists. For an empty vector and order 3,
                    // setSize(2) then inserting at index 2 gives [null, null, a3]; a later order 1
                    // inserts at index 0, giving [a1, null, null, a3].
                    if( activity.mOrder > stageActs.size() )
                        stageActs.setSize(activity.mOrder - 1);
                    stageActs.insertElementAt(activity.mId, activity.mOrder -1);
                    mStageActivities.put(activity.mStageId, stageActs);

                    // put activity
                    mActivities.put(activity.mId, activity);
                }
	        }

	        in.close();
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }


    /** formats data -- return string, null for no formatting, or return "" for no output. */
    @Override
    public String customQuickFormat(Request req, Object val, UserProfile up) {
        // A missing value renders as nothing, not as an empty table.
        if (val == null)
            return "";

        // Each row's key 1 is an activity id and key 2 is its value; rows for unknown activity ids
        // are skipped.
        Vector data = getGeneralDataRowSets(val);
        Hashtable acts = new Hashtable();
        for (int r = 0; data != null && r < data.size(); r++) {
            Hashtable rowData = null;
            if (data != null && !data.isEmpty())
                try {
                    rowData = (Hashtable) data.elementAt(r);

                }
                catch (Exception ex) {

                }

            if (rowData != null) {
                Object actId = rowData.get("1");
                Object actVal = rowData.get("2");
                ActivityStruct as = (ActivityStruct) mActivities.get(actId);
                if( as != null ) {
	                // Date activities hold epoch milliseconds as text, for example "86400000",
	                // which is formatted with the user's short date format; a row whose value
	                // can't be parsed is left out.
	                if (actVal.toString().length() > 0 && as.mType == 0 ) // is a date
		                try {
		                    actVal = ModifyBug.getShortDateFormat(up).format(new Date(Long.parseLong(actVal.toString())));
		                }
		                catch (Exception ex) {
		                    continue;
		                }
		            else
		                actVal = escapeHtml(actVal.toString());

		            // fix html when null
		            if (actVal.toString().length() == 0)
		                actVal = "<div style=\"width:70px;\"></div>";
		            // Keyed by activity name, so a later row for the same activity replaces an
		            // earlier one.
		            acts.put(as.mName, actVal);
				}
            }
        }

        // output hashtable as html
        StringBuffer sb = new StringBuffer();
        sb.append("<FORCE_HTML>"+"<table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; empty-cells: show;\">");
        // Rows are output in sorted order of activity name, and the FORCE_HTML wrapper marks the
        // result as HTML.
        SortedEnumeration se = new SortedEnumeration(acts.keys());
        while (se.hasMoreElements()) {
            Object actName = se.nextElement();
            Object actVal = acts.get(actName);
            sb.append( "<tr><td>"+actName+"</td><td>"+actVal+"</td></tr>" );
        }
        sb.append("</table></FORCE_HTML>");

        return sb.toString();
    }


    /**
     * Check to see if this value is ok for the filter, return if passes this
     * check ok.
     */
    @Override
    public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs) {
        // No filter condition is applied; every bug passes for this field.
        return true;
    }


    @Override
    public String customColumnHeading(UserProfile up, int id) {
        // Returns null when mTitles has no entry for the id.
        return (String) mTitles.get(new Integer(id));
    }


    @Override
    public String customColumnValue(Request req, Object val, int id, BugStruct bs) {
        // This field contributes no column value.
        return "";
    }


    public String convertSpaces(String fieldName) {
        // Maps spaces in the field name to underscores through CheckMailSearch.substitute.
        return CheckMailSearch.substitute(fieldName, " ", "_");
    }


    /**
     * Escapes the five HTML-special characters, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;;
     * null is returned as null.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return null;
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }


    /**
     * Concatenates this field's values from every entry of the bug history.
     *
     * @param req the request.
     * @param bs the bug; loaded in full if its history is missing.
     * @return the joined activity data from history
     * @exception Exception if the full bug can't be loaded
     */
    public String getActivitiesFromHistory(Request req, BugStruct bs) throws Exception {
        // get full bug
        if( bs.mBugHistory == null )
            bs = QuickSearch.getFullBugStruct(bs);

        // Entries are joined in history order with no separator, so the rows of later entries
        // follow those of earlier ones.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bs.mBugHistory.size(); i++) {
            BugEntry hbe = (BugEntry) bs.mBugHistory.elementAt(i);
            // Entries that hold no value for this field add nothing.
            String acts = (String)hbe.getUserField( bs, userField.mId );
            if( acts != null )
                sb.append( acts );
        }

        return sb.toString();
    }


    /** Compares current activities to history to see if a new activity for history should be added */
    @Override
    public String customPopulateText(Request req, BugStruct bs, BugEntry be) throws Exception {

    	//data initial value is current entry
        String dataString = getActivitiesFromHistory(req, bs);
        // Rebuilds current values from all history; because getActivityData overwrites by id, the
        // newest value of each activity is used for comparison.
        Vector data = getGeneralDataRowSets(dataString);
        Hashtable activityData = getActivityData(bs, data, null);
        Hashtable changedActivities = new Hashtable();

        // find changed activities
        Enumeration e = req.mCurrent.keys();
        while(e.hasMoreElements()) {
            String key = (String)e.nextElement();
            // Only request parameters that start with customPrefix are activity inputs, and the
            // rest of the name is the activity id.
            if( key.indexOf(customPrefix) != 0 )
                continue;
            String actId = key.substring(customPrefix.length());
            ActivityStruct as = (ActivityStruct)mActivities.get(actId);
            if( as != null ) {
                String val = req.getAttribute(key);
                // A submitted date is turned into epoch milliseconds to match the stored form; if
                // it can't be read as a date, the raw text is kept.
                if( as.mType == 0 ) { // date
					UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
                    Date date = SubmitBug.getDate(req, key, as.mName, up,"");
                    if( date != null )
                        val = date.getTime()+"";
                }
                if( val != null ) {
	                String current = (String)activityData.get(actId);

	                // An unchanged value adds no row.
	                if( val.equals(current) )
	                    continue;
	                // An empty input for an activity that was never set also adds no row.
	                if( current == null && val.length() == 0 )
	                    continue;
	                changedActivities.put(actId, val);
                }
            }
        }

        StringBuffer rows = new StringBuffer();
        Enumeration e1 = changedActivities.keys();
        while( e1.hasMoreElements() ) {
            String actId = (String)e1.nextElement();
            String actVal = (String)changedActivities.get(actId);

            // Each changed activity becomes one row, with key 1 for the id and key 2 for the
            // value, in the same layout the readers in this class parse.
            rows.append("1:"+actId+TD+2+":"+actVal+TR);
        }

        //only the changed activities are returned. As we only are interested in history
        //for the full list of vals data is used in the recalc of the current val
        return rows.toString();
    }


    /**
     * Returns activity id to value, with later rows overwriting earlier ones. When stageHistory is
     * given, it appends each stage id of a known activity once, in first-seen order.
     */
    public Hashtable getActivityData(BugStruct bs, Vector data, Vector stageHistory) {
        // get activity hash data
        Hashtable activities = new Hashtable();
        for( int r=0; r<data.size(); r++ ) {
	        Hashtable rowData = null;
	        if( data != null && !data.isEmpty() )
	        try {
	        	rowData = (Hashtable)data.elementAt( r );
	        }
	        catch( Exception ex ) {
	        }

	        if( rowData != null ) {
	            Object actId = rowData.get("1");
	            Object actVal = rowData.get("2");
	            activities.put(actId, actVal);
	            ActivityStruct activity = (ActivityStruct) mActivities.get(actId);
	            if( activity != null && stageHistory != null && !stageHistory.contains(activity.mStageId) )
	                stageHistory.addElement( activity.mStageId );
	        }
        }
        return activities;
    }

	@Override
	public void customFormatting(
		Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug,
		boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up,
		String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly
	) {
		// see method to import stage workflow
		boolean changed = false;
		// Setting the field's custom formula to an import name runs that import at the next
		// render.
		if( "importStagesWorkflow".equals(userField.mCustomClassFormula) ) {
		    importStagesWorkflow();
		    changed = true;
		}
		if( "importStageEndReasonWorkflow".equals(userField.mCustomClassFormula) ) {
		    importStageEndReasonWorkflow();
		    changed = true;
		}
		if( changed ) {
		    // Clears the formula and stores the field so the import does not run again on later
		    // renders.
		    userField.mCustomClassFormula = "";
		    BugManager bm = ContextManager.getBugManager(req);
		    try {
		        bm.mFldStorageHelper.storeFld( userField );
		        bm.addField( userField );
		    }
		    catch(Exception ex) {
                ExceptionHandler.handleException(ex);
		    }
		}

        //data initial value is current entry
        String dataString  = "";
         try {
	        dataString = getActivitiesFromHistory(req, bs);
	    }
	    catch (Exception ex) {
            // If the history can't be loaded, nothing is written, not even the opening cell.
            return; // no output when the history can't be loaded
        }

        Vector data = getGeneralDataRowSets(dataString);

        // Opens the cell and places the activityTop anchor that jumpToAnchor scrolls back to.
        sb.append( "<TD colspan=" +(BugManager.getExtraSpan(req)+1) +">\n<a id=activityTop name=activityTop></a>" );

        // get current stage
        String currentStage = "";
        // Reads the stage value as in the imports: by reflection for a built-in field below 100,
        // and otherwise from user field CURRENTSTAGE minus 100.
        if(CURRENTSTAGE < 100 ) {
		    try {
		        Field fld = (Field)MainMenu.mFieldTable.get( new Integer(CURRENTSTAGE) );
		        currentStage = fld.get(bs).toString();
		    }
		    catch(Exception ex) {
	            ExceptionHandler.handleException(ex);
			}
        }
		else if(bs.getUserField(CURRENTSTAGE - 100) != null )
            currentStage = bs.getUserField(CURRENTSTAGE - 100).toString();
        // Null when the stage name is not in the definitions, in which case no current stage table
        // is drawn.
        String stageId = (String)mStageNames.get(currentStage);

		// get activity hash data
		Vector stageHistory = new Vector();
		Hashtable activities = getActivityData(bs, data, stageHistory);

		// add each historical (and current) stage
		StringBuffer stageLinks = new StringBuffer();
		boolean empty = true;
		// Passing the bug marks this as the current stage, so getStage makes it visible and allows
		// inputs.
		if( stageId != null )
			sb.append( getStage(req, bs, readonly, stageId, activities, stageLinks) );
		String stageJsArray = "\nvar stageIds = ['"+stageId+"'";
		for (int i=0; i<stageHistory.size(); i++) {
			String prevStageId = (String)stageHistory.elementAt(i);
			// Past stages are passed with no bug, so they render hidden and read-only.
			if( !prevStageId.equals(stageId) ) {
			    stageJsArray += ",'"+prevStageId+"'";
    			sb.append( getStage(req, null, readonly, prevStageId, activities, stageLinks) );
    			empty = false;
 			}
		}
		// With no past stage other than the current one, the links and script are dropped and only
		// the current table shows.
		if( empty )
		    stageLinks = new StringBuffer();
		else {
			// For current stage 10 and past stage 4, the script starts with var stageIds =
			// ['10','4'];, which selectStage walks to hide every table before showing the chosen
			// one.
			stageJsArray += "];\n";
		    String stageLinkJs = "\n<script>"+stageJsArray;
		    	stageLinkJs +=
			    "function selectStage(stageId) {"+
			    "\n  for (var i=0;i<stageIds.length;i++) {"+
			    "\n    var stage = document.getElementById('stage' + stageIds[i]);"+
			    "\n    stage.style.display = 'none';"+
			    "\n    var stageLink = document.getElementById('stageLink' + stageIds[i]);"+
			    "\n    stageLink.style.textDecoration = 'underline';"+
			    "\n    stageLink.style.fontWeight = 'normal';"+
			    "\n    stageLink.style.cursor = 'pointer';"+
			    "\n  }"+
			    "\n  stage = document.getElementById('stage' + stageId);"+
			    "\n  stage.style.display = '';"+
			    "\n  stageLink = document.getElementById('stageLink' + stageId);"+
			    "\n  stageLink.style.textDecoration = 'none';"+
			    "\n  stageLink.style.fontWeight = 'bold';"+
			    "\n  stageLink.style.cursor = 'default';"+
				"\n  jumpToAnchor();"+
			    "\n}"+
				"\nfunction jumpToAnchor() {"+
				"\n  location.hash = '#activityTop';"+
				"}\n</script>";
		        sb.append("<table width=100% border=0 cellpadding=0 cellspacing=4><tr><td>"+stageLinkJs+stageLinks.toString()+"</td></tr></table>");
		    }


		// Writes a hidden input named field plus the field id with the value 3.
		sb.append("<input type=hidden name=field"+userField.mId+" value=3>");
		// Closes the cell opened above and the row it sits in.
		sb.append("\n</TD>\n</TR>");
    }

    public String getStage(Request req, BugStruct bs, boolean readonly, String stageId, Hashtable activityVals, StringBuffer stageLinks ) {
		StringBuffer sb = new StringBuffer();
		// A non-null bug marks the current stage; only that stage starts visible and can show
		// inputs.
		boolean currentStage = (bs != null);
		String hidden = "";
		if( bs == null )
		    hidden = " style=\"display: none;\"";
		String onclick = " onclick=\"selectStage('"+stageId+"');\"";

		// add link as stage header
		if( currentStage )
		    stageLinks.append( "<hr><strong>Stage History:</strong> <span"+onclick+" style=\"padding: 4px; border:1px solid black; font-weight: bold;\" id=\"stageLink"+stageId+"\">"+mStageIds.get(stageId)+"</span>");
		else
   		stageLinks.append( " <span"+onclick+" id=\"stageLink"+stageId+"\" style=\"padding: 4px; border:1px solid black; cursor: pointer; text-decoration: underline;\">"+mStageIds.get(stageId)+"</span>");

		// create table
		sb.append("<table id=\"stage"+stageId+"\""+hidden+" border=0 cellpadding=0 cellspacing=4>");
		// A stage with no loaded activities gets a one-line message and an early-closed table.
		Vector activities = (Vector)mStageActivities.get(stageId);
		if( activities == null ) {
		    sb.append("<tr><td>"+stageId+" - No activities for this stage.</td></tr></table>");
		    return sb.toString();
	    }

		// output each activity
		for (int i=0; i<activities.size(); i++) {
			String actId = (String)activities.elementAt(i);
			// Skips the null gaps left by order padding in doImport.
			if( actId != null ) {
				String val = (String)activityVals.get(actId);
				ActivityStruct activity = (ActivityStruct) mActivities.get(actId);
				// The bug's end reason is read only for the current stage, from user field
				// ENDREASON minus 100.
				String endReason = currentStage ? (String)bs.getUserField(ENDREASON - 100) : "";

				// determine if mandatory
				boolean mand = false;
				// An activity is required when the name of one of its end reason ids equals the
				// bug's end reason; it is never required for a past stage or when readonly is set.
				for (int j=0; currentStage && j<activity.mEndReasonIds.size(); j++) {
					String check = (String)mEndReasons.get(activity.mEndReasonIds.elementAt(j));
					if(check != null && check.equals(endReason) ) {
						mand = true;
						break;
					}
				}
				if( !currentStage || readonly || !mand )
					mand = false;

				// determine if done or mandatory
				String mandIcon = "";
				// Any stored value shows the success icon; otherwise a required activity shows the
				// required icon.
				if( activityVals.get(activity.mId) != null)
					mandIcon = "<img src=\"<SUB REVISIONPREFIX>com/other/horizon/success.gif\" alt=\"Success\" border=0>";
				else if( mand )
					mandIcon = "<img src=\"<SUB REVISIONPREFIX>com/other/horizon/required.gif\" alt=\"Required\" border=0>&nbsp;";

				// get date icon
				String icons = "";
				String fieldName = customPrefix+actId;
				if( activity.mType == 0 ) { // date
					if (val != null && val.length() > 0) {
						UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
						// Stored dates are epoch milliseconds. An editable date uses the input
						// format, and a read-only date uses the display format followed by a
						// space.
						Date date =  new Date(new Long(val.toString()).longValue());
						if( mand )
							val = ModifyBug.fixDateInput( date, up );
						else
							val = ModifyBug.fixDate( date,up )+ "&nbsp;";
					}
					if( mand )
					   icons += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form."+fieldName+"','<SUB calendarDateFormat>');\">";

				}
				else if (val != null)
					val = escapeHtml(val);

				// start row
				sb.append("\n<tr><td class=fitlabel><table width=100% border=0 cellspacing=0 cellpadding=0><tr><td>"+mandIcon+activity.mName+":</td><td align=right>"+icons+"</td></tr></table></td>");

				// output either input or text
				String input = "";
				int colspan = 1;
				// Only required activities get inputs, so an activity can be edited only while the
				// bug's end reason requires it.
				if( mand ) {
					String fillerCells = "";
					if (activity.mType == 0) {
						// Every row is four cells wide: a date uses the label, the input and two
						// filler cells, while a note uses the label and a cell that spans three
						// columns.
						fillerCells = "<td class=fitlabel>&nbsp;</td><td class=input>&nbsp;</td>";
						input = "<INPUT class=formInput value=\""+(val==null ? "" : val)+ "\"" + "NAME=\""+ fieldName + "\" ID=\"" + fieldName + "\">";
					} else {
						colspan = 3;
						input = "<TEXTAREA class=fullLine rows=5 onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" cols=\"<SUB TextAreaCols>\" NAME=\""+ fieldName+ "\" "+ "ID=\"" + fieldName + "\">"+
							(val==null ? "" : val) + "</textarea>";
					}
					sb.append("<td style=\"padding-right: 6px;\" class=input colspan="+colspan+">"+input+"</td>"+fillerCells+"</tr>");
				} else {
					String fillerCells = "";
					if (activity.mType == 0)
						fillerCells = "<td class=fitlabel>&nbsp;</td><td class=input>&nbsp;</td>";
					else
						colspan = 3;
					// Read-only activities show their value as text in a DIV with the same name
					// and id an input would have.
					sb.append("<TD valign=top class=in colspan="+ colspan+ "><DIV name="+ fieldName+ " id="+ fieldName+ " class=in>"+ (val==null ? "" : val)+ "&nbsp;</DIV></TD>"+ fillerCells+  "</tr>");
				}
			}
		} // for each activity

		// Closes the stage table opened above.
		return sb.toString() + "</table>";
	}
}
