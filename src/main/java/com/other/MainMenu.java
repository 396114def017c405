package com.other;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Apart from process, every member is static, so other pages can call the row, header and summary
 * builders directly without an instance.
 */
public class MainMenu implements Action
{
	/**
	 * processFull passes this as nextPage, so the sort links in the header and the paging links
	 * lead back to this class.
	 */
	protected static String pageClassName = "com.other.MainMenu";

    
    /**
     * Equals the highest fixed column number, NOTES; the fixed columns run from 1 to 29 with no
     * gaps.
     */
    public static final int NUM_FIELDS = 29;
    /**
     * Integer keys for the static tables and for equals() tests against a column's number; ZERO
     * also serves as the count of an empty cell in the counts summary. Each has an int twin below
     * with the same value.
     */
    public static Integer  ZERO=new Integer(0), ID=new Integer(1), SUBJECT=new Integer(2),
    					   ASSIGNEDTO=new Integer(3), DATELASTMODIFIED=new Integer(4),
    					   STATUS=new Integer(5), PRIORITY=new Integer(6),
    					   ENTEREDDATE=new Integer(7), ENTEREDBY=new Integer(8),
						   PROJECT=new Integer(9), AREA=new Integer(10), VERSION=new Integer(11),
						   ENVIRONMENT=new Integer(12), REQUESTEDDUEDATE=new Integer(13),
						   ACTUALCOMPLETIONDATE=new Integer(14), ESTIMATEDHOURS=new Integer(15),
						   ACTUALHOURS=new Integer(16), PERCENTCOMPLETE=new Integer(17), 
						   PARENT=new Integer(18), LASTMODIFIEDBY=new Integer(19),
						   FIRSTDESCRIPTION=new Integer(20), LASTDESCRIPTION=new Integer(21),
						   DESCRIPTION=new Integer(22), ATTACHMENTS=new Integer(23),
						   ELAPSEDTIME=new Integer(24), NOTIFYLIST=new Integer(25),
						   SEARCHSTRING=new Integer(26), REJECTEDCOUNT=new Integer(27),
						   RANK=new Integer(28), NOTES=new Integer(29);

	/**
	 * Plain int twins of the Integer keys, for comparisons against int parameters such as
	 * getTitle's fieldNo or getSummaryLabel's field.
	 */
	public static final int IDi              = 1;
	public static final int SUBJECTi         = 2;
	public static final int ASSIGNEDTOi      = 3;
	public static final int DATELASTMODIFIEDi = 4;
	public static final int STATUSi          = 5;
	public static final int PRIORITYi        = 6;
	public static final int ENTEREDDATEi     = 7;
	public static final int ENTEREDBYi       = 8;
	public static final int PROJECTi         = 9;
	public static final int AREAi            = 10;
	public static final int VERSIONi         = 11;
	public static final int ENVIRONMENTi     = 12;
	public static final int REQUESTEDDUEDATEi = 13;
	public static final int ACTUALCOMPLETIONDATEi = 14;
	public static final int ESTIMATEDHOURSi = 15;
	public static final int ACTUALHOURSi = 16;
	public static final int PERCENTCOMPLETEi = 17;	
	public static final int PARENTi = 18;
	public static final int LASTMODIFIEDBYi = 19;
	public static final int FIRSTDESCRIPTIONi = 20;
	public static final int LASTDESCRIPTIONi = 21;
	public static final int DESCRIPTIONi = 22;
	public static final int ATTACHMENTSi = 23;
	public static final int ELAPSEDTIMEi = 24;
	public static final int NOTIFYLISTi = 25;
	public static final int SEARCHSTRINGi = 26;
	public static final int REJECTEDCOUNTi = 27;
	public static final int RANKi = 28;
	public static final int NOTESi = 29;

    /**
     * Column number to header placeholder token; every fixed column from 1 to 29 has an entry,
     * read by generateBugHeader, buildFullRow and getRowTitle.
     */
    public static Hashtable mTitleTable= new Hashtable();
    /**
     * Column number to a reflective handle on the BugStruct member that holds the bug's current
     * value; RANK reads the cached rank member, and the description, attachment and notes columns
     * have no entry.
     */
    public static Hashtable mFieldTable= new Hashtable();
    /**
     * Column number to a member name; ENTEREDDATE and ENTEREDBY map to the history-style names,
     * and ID, DATELASTMODIFIED, LASTMODIFIEDBY and the derived columns have none.
     */
    public static Hashtable mFieldNameTable= new Hashtable();
	/**
	 * Column number to the BugEntry member read from every history entry when a column's HistCheck
	 * attribute is set; generateBugRow pulls each entry's value out with Field.get.
	 */
	public static Hashtable mHistoryFieldList = new Hashtable();
	static String greyCellAttr = " BGCOLOR=\"E0E0E0\"";
    
    static{
    	// Titles are placeholder tokens rather than text, expanded when the page is substituted;
    	// generateBugHeader expands them early only when it has to clip a title.
    	mTitleTable.put(ID,"<SUB sColumnBugId>");
        mTitleTable.put(SUBJECT,"<SUB sColumnSubject>");
        mTitleTable.put(ASSIGNEDTO,"<SUB sColumnAssignedTo>");
        mTitleTable.put(DATELASTMODIFIED,"<SUB sColumnDateLastModified>");
        mTitleTable.put(STATUS,"<SUB sColumnStatus>");
        mTitleTable.put(PRIORITY,"<SUB sColumnPriority>");
        mTitleTable.put(ENTEREDDATE,"<SUB sColumnDateEntered>");
        mTitleTable.put(ENTEREDBY,"<SUB sColumnEnteredBy>");
        mTitleTable.put(PROJECT,"<SUB sColumnProject>");
        mTitleTable.put(AREA,"<SUB sColumnArea>");
        mTitleTable.put(VERSION,"<SUB sColumnVersion>");
        mTitleTable.put(ENVIRONMENT,"<SUB sColumnEnvironment>");
    	mTitleTable.put(REQUESTEDDUEDATE,"<SUB sColumnRequestedDueDate>");
    	mTitleTable.put(ACTUALCOMPLETIONDATE,"<SUB sColumnActualCompletionDate>");
    	mTitleTable.put(ESTIMATEDHOURS,"<SUB sColumnEstimatedHours>");
    	mTitleTable.put(ACTUALHOURS,"<SUB sColumnActualHours>");
    	mTitleTable.put(PERCENTCOMPLETE,"<SUB sColumnPercentComplete>");
    	mTitleTable.put(PARENT,"<SUB sColumnParent>");
    	mTitleTable.put(LASTMODIFIEDBY,"<SUB sColumnLastModifiedBy>");
    	mTitleTable.put(FIRSTDESCRIPTION,"<SUB sFirstDescription>");
    	mTitleTable.put(LASTDESCRIPTION,"<SUB sLastDescription>");
    	mTitleTable.put(DESCRIPTION,"<SUB sDescription>");
    	mTitleTable.put(ATTACHMENTS,"<SUB sAttachments>");
    	mTitleTable.put(ELAPSEDTIME,"<SUB sColumnElapsedTime>");
    	mTitleTable.put(NOTIFYLIST,"<SUB sColumnNotifyList>");
    	mTitleTable.put(SEARCHSTRING,"<SUB sSearchString>");
    	mTitleTable.put(REJECTEDCOUNT,"<SUB sColumnRejectedCount>");
    	mTitleTable.put(RANK,"<SUB sColumnRank>");
		mTitleTable.put(NOTES,"<SUB sColumnNotes>");

        mFieldNameTable.put(SUBJECT,"mSubject");
        mFieldNameTable.put(ASSIGNEDTO,"mAssignedTo");
        mFieldNameTable.put(STATUS,"mStatus");
        mFieldNameTable.put(PRIORITY,"mPriority");
        mFieldNameTable.put(PROJECT,"mProject");
        mFieldNameTable.put(AREA,"mArea");
        mFieldNameTable.put(VERSION,"mVersion");
        mFieldNameTable.put(ENVIRONMENT,"mEnvironment");
    	mFieldNameTable.put(REQUESTEDDUEDATE,"mRequestedDueDate");
    	mFieldNameTable.put(ACTUALCOMPLETIONDATE,"mActualCompletionDate");
    	mFieldNameTable.put(ESTIMATEDHOURS,"mEstimatedHours");
    	mFieldNameTable.put(ACTUALHOURS,"mActualHours");
    	mFieldNameTable.put(PERCENTCOMPLETE,"mPercentComplete");
    	mFieldNameTable.put(PARENT,"mParent");
    	mFieldNameTable.put(DESCRIPTION,"mDescription");
    	mFieldNameTable.put(NOTIFYLIST,"mNotifyList");
    	mFieldNameTable.put(ATTACHMENTS,"mAttachments");
		mFieldNameTable.put(NOTES,"mNotes");
    	mFieldNameTable.put(ENTEREDDATE,"mWhen");
    	mFieldNameTable.put(ENTEREDBY,"mWho");

		// init field table for the bug's current data
		try 
		{
	   		// getField resolves public members only, and the puts run in order, so the first name
	   		// that fails to resolve leaves it and every later column of this table unregistered;
	   		// the catch reports it and class loading goes on.
	   		Class c = Class.forName( "com.other.BugStruct" );
	  		mFieldTable.put(ID,c.getField("mId"));
	  		mFieldTable.put(SUBJECT,c.getField("mSubject"));
	  		mFieldTable.put(ASSIGNEDTO,c.getField("mCurrentAssignedTo"));
	  		mFieldTable.put(DATELASTMODIFIED,c.getField("mDateLastModified"));
	  		mFieldTable.put(STATUS,c.getField("mCurrentStatus"));
	  		mFieldTable.put(PRIORITY,c.getField("mPriority"));
	  		mFieldTable.put(ENTEREDDATE,c.getField("mDateEntered"));
	  		mFieldTable.put(ENTEREDBY,c.getField("mEnteredBy"));
	  		mFieldTable.put(PROJECT,c.getField("mProject"));
	  		mFieldTable.put(AREA,c.getField("mArea"));
	  		mFieldTable.put(VERSION,c.getField("mVersion"));
	  		mFieldTable.put(ENVIRONMENT,c.getField("mEnvironment"));
	  		mFieldTable.put(REQUESTEDDUEDATE,c.getField("mRequestedDueDate"));
	  		mFieldTable.put(ACTUALCOMPLETIONDATE,c.getField("mActualCompletionDate"));
			mFieldTable.put(ESTIMATEDHOURS,c.getField("mEstimatedHours"));
			mFieldTable.put(ACTUALHOURS,c.getField("mActualHours"));
			mFieldTable.put(PERCENTCOMPLETE,c.getField("mPercentComplete"));
			mFieldTable.put(PARENT,c.getField("mParent"));
			mFieldTable.put(LASTMODIFIEDBY,c.getField("mLastModifiedBy"));
			mFieldTable.put(ELAPSEDTIME,c.getField("mElapsedTime"));
	  		mFieldTable.put(NOTIFYLIST,c.getField("mNotifyList"));
	  		mFieldTable.put(REJECTEDCOUNT,c.getField("mRejectedCount"));
	  		mFieldTable.put(RANK,c.getField("mRankCache"));
		}
		catch( Exception e )
		{
			 // The error is reported, not rethrown, so MainMenu still loads with whatever part of
			 // the table was filled.
			 ExceptionHandler.handleException( e );
		}	  	
		
		// init field table for history data
		try 
		{
		    // Same scheme for the history members; ID, DATELASTMODIFIED, LASTMODIFIEDBY and the
		    // derived columns get no history handle.
		    Class c = Class.forName( "com.other.BugEntry" );
			mHistoryFieldList.put(ASSIGNEDTO,c.getField("mAssignedTo"));
			mHistoryFieldList.put(ENTEREDBY,c.getField("mWho"));
			mHistoryFieldList.put(STATUS,c.getField("mStatus"));
			mHistoryFieldList.put(ENTEREDDATE,c.getField("mWhen"));
			mHistoryFieldList.put(DESCRIPTION,c.getField("mDescription"));
			mHistoryFieldList.put(SUBJECT,c.getField("mSubject"));
			mHistoryFieldList.put(PRIORITY,c.getField("mPriority"));
			mHistoryFieldList.put(PROJECT,c.getField("mProject"));
			mHistoryFieldList.put(AREA,c.getField("mArea"));
			mHistoryFieldList.put(ENVIRONMENT,c.getField("mEnvironment"));
			mHistoryFieldList.put(VERSION,c.getField("mVersion"));
			mHistoryFieldList.put(NOTIFYLIST,c.getField("mNotifyList"));
			mHistoryFieldList.put(PARENT,c.getField("mParent"));
			mHistoryFieldList.put(REQUESTEDDUEDATE,c.getField("mRequestedDueDate"));
			mHistoryFieldList.put(ACTUALCOMPLETIONDATE,c.getField("mActualCompletionDate"));
			mHistoryFieldList.put(ESTIMATEDHOURS,c.getField("mEstimatedHours"));
			mHistoryFieldList.put(ACTUALHOURS,c.getField("mActualHours"));
			mHistoryFieldList.put(PERCENTCOMPLETE,c.getField("mPercentComplete"));
			mHistoryFieldList.put(ATTACHMENTS,c.getField("mAttachments"));
			mHistoryFieldList.put(NOTES,c.getField("mNotes"));
		}
		catch( Exception e )
		{
			 ExceptionHandler.handleException( e );
		}	  	
    }


	/**
	 * Marks page as the current tab for the page template.
	 */
	public static void setCurrentTab(Request req, String page)
	{
		// Removing every known tab key first leaves at most one of them marked; a page name
		// outside this list is added but never removed by later calls.
		String[] knownTabs = {"CURRENT_FILTER", "CURRENT_REPORT", "CURRENT_CHARTS", "CURRENT_MAINMENU", "CURRENT_NEWBUG", "CURRENT_BULKUPDATE", "CURRENT_ADMINMENU", "CURRENT_EDITPROFILE", "CURRENT_DASHBOARD"};
		for(int i=0; i<knownTabs.length; i++)
		{
			req.mLongTerm.remove(knownTabs[i]);
		}
		
		// The stored value is an attribute fragment, so the template can drop the key's value
		// straight into the tab's tag.
		req.mLongTerm.put(page, " id=\"currentTab\" ");
	}


    /**
     * Escapes only double quotes, for text placed inside a double-quoted attribute such as TITLE;
     * null gives "" and every other character is copied, so a"b becomes a&quot;b.
     */
    public static String fixQuotes(String src)
    {
	if (src == null)
		return "";
	else
	{
		StringBuffer rtnVal = new StringBuffer("");
		for(int i=0; i<src.length(); i++)
		{
			char c = src.charAt(i);
			if (c == '"')
				rtnVal.append("&quot;");
			else
				rtnVal.append(c);
		}

		return rtnVal.toString();
    }
    }

    
	
	/**
	 * Only the exact value "1" counts; a missing value, "true" or " 1" all give false.
	 */
	public static boolean isReadOnly(Request req)
	{
		boolean rtnVal = false;
			
		String tmp = req.getAttribute("READONLY");
		if ((tmp != null) && (tmp.equals("1")))
			rtnVal = true;
			
		return(rtnVal);
	}


	

	/**
	 * Builds one header cell; label arrives already prefixed and clipped by the caller, and setDef
	 * may be null.
	 */
	public static String getTitle(Request req, String label, int fieldNo, int size, boolean icon, String specialHeaderAttr, String currentPage, SetDefinition setDef)
	{
    	BugManager bugManager = ContextManager.getBugManager(req);
        BugComparer bugComparer=null;
        if (setDef!=null)
        	bugComparer = setDef.mBugComparer;
		String extraSize="";
		if (size > 0)
			extraSize = " width=" + size;
			
		String other = " style=\"text-align: left; padding: 4;\" ";
			
		// Numbers past 100 are user fields: fieldNo 105 looks up field 5 and right-aligns the
		// title when that field is right-aligned, matching its value cells.
		if (fieldNo > 100)
		{
			UserField tmpField = bugManager.getField(fieldNo - 100);
			if ((tmpField != null) && tmpField.mRightAlign)
				other = " style=\"text-align: right\" ";
		}
        
        // specialHeaderAttr is appended raw, so it must begin with a space, as generateBugHeader's
        // " colspan=2" does; a size of 0 or less adds no width.
        StringBuffer rtnVal = new StringBuffer("<th" + other + extraSize + specialHeaderAttr + ">");
		if (fieldNo == IDi)
			rtnVal.append("<nobr>");
		
		// With a page to return to, the title becomes a link that asks SortBugs to sort by this
		// column number and then show currentPage again; a null page gives a plain title.
		if (currentPage != null)
		{
			rtnVal.append("<A HREF=\"<SUB URLADD>&page=com.other.SortBugs&sortType=");
			rtnVal.append(Integer.toString(fieldNo));
			rtnVal.append("&nextPage=");
			rtnVal.append(currentPage);
			rtnVal.append("\">");
		}
		
		if ( (bugComparer==null) || (fieldNo!=bugComparer.getType()))
		{
			rtnVal.append(label);
		}
		else
		{
			rtnVal.append(label);
		}
			
		if (currentPage != null)
			rtnVal.append("</a>");	

		if (fieldNo == IDi)
			rtnVal.append("</nobr>");
			
		rtnVal.append("</th>\n");
			
		return(rtnVal.toString());
	}	
	
	
	// Renders one column as a row of its own underneath the bug's main row.
	public static String buildFullRow(boolean histCheck, Request req, int numColumns, String arg, Integer fieldType, Hashtable colorAttributes, Vector top, Vector bottom, String preTR, String postTR, String attr )
	{
		StringBuffer rtnVal = new StringBuffer();
		String desc = "";
		// "[H]" marks a value gathered from the history, the same mark generateBugHeader puts on
		// history column titles.
		if (histCheck)
			desc = "[H]";
		
	  	// Fixed columns take their placeholder title, user fields the field's name; an unknown
	  	// user field leaves only the mark, or nothing.
	  	if (fieldType.intValue() < 100)
	  		desc+=(String)MainMenu.mTitleTable.get(fieldType);
		else
		{
			BugManager bugManager = ContextManager.getBugManager(req);
			UserField tmpField = bugManager.getField(fieldType.intValue() - 100);
			if (tmpField != null)
				desc += tmpField.mName;
		}
			
		// The two label cells take two of the table's columns, so the value cell spans the rest:
		// numColumns 8 gives a span of 6. With labels off the two are given back and it spans all
		// 8; a count of 2 or less is not reduced, and without labels grows by 2.
		if (numColumns > 2)
			numColumns-=2;

		// preTR carries the whole opening tr tag built by the caller, with its id, stripe class
		// and handlers.
		rtnVal.append(preTR.toString()); // <TR>

		// label cells in front of the value, unless disabled
		Properties props = ContextManager.getGlobalProperties(req);
		// The column's color classes go on every cell of the full row, so it is colored as the
		// column's own cell would be.
		String partialColor = AdminColorCode.getFieldColorClasses(req, fieldType, colorAttributes);
			
		if (props.getProperty("disableWholeRowLabels") == null)
		{
			rtnVal.append("<td "+partialColor+">&nbsp;</td>"+"<td colspan=1 "+partialColor+"><NOBR><u>"+desc+"</u></td>");
		}

		else
			numColumns+=2;
			
		// attr carries NOWRAP unless the column allows wrapping; arg has already been escaped by
		// the caller.
		rtnVal.append(("<td colspan="+numColumns+" "+partialColor+attr+">")+arg.toString() + "</td>");
				
		rtnVal.append(postTR.toString()); // </TR>
			
		return(rtnVal.toString());
	}


	/**
	 * Clips to maxSize characters and appends "..": "abcdefgh" with maxSize 5 gives "abcde..". A
	 * maxSize of 0 or less, a null subject, or a subject no longer than maxSize comes back
	 * unchanged.
	 */
	public static String checkLength(String subject, int maxSize)
	{
		if ( (maxSize>0) && (subject!=null) )
		{
			if(subject.length() > maxSize)
			{
				subject = subject.substring(0,maxSize) + "..";

		    	// don't tear html blocks either.
		    	int sLoc = subject.lastIndexOf("<FORCE_HTML>");
		    	int eLoc = subject.lastIndexOf("</FORCE_HTML>");
		    	// The search runs on the clipped text: when its last FORCE_HTML opening tag lies
		    	// after its last closing tag, the block was cut, so the text is cut again just
		    	// before the opening tag. "ab<FORCE_HTML>xyz</FORCE_HTML>" with maxSize 16 first
		    	// becomes "ab<FORCE_HTML>xy.." and then "ab..".
		    	if ( (sLoc>=0) && (sLoc<maxSize) && (sLoc>eLoc))
		    	{
		    		subject = subject.substring(0,sLoc)+"..";
		    	}
			}
	    }
	    
	    return(subject);	
	}


	/**
	 * Appends one date cell to rtnVal and returns the text it shows, "" when date is null; extra,
	 * the row's indent, goes in front of the date.
	 */
	private static String appendDateCell(Request req, StringBuffer rtnVal, Date date, SimpleDateFormat dateFormat, Integer fieldType, Hashtable colorAttributes, boolean hasIcon, String tdAttrs, int maxSize, String extra)
	{
		String date_ = "";
		if (date!=null)
		{
			// Clipping applies to the formatted date, so an ml- length shorter than the format
			// cuts the date itself.
			date_ = checkLength(dateFormat.format(date),maxSize);
		}
						
		// In icon mode the cell shows only the calendar image, and the date, quoted with
		// fixQuotes, moves into its tooltip.
		if (hasIcon)
		{
			rtnVal.append("<td "+AdminColorCode.getFieldColorClasses(req, fieldType, colorAttributes)+tdAttrs+">"+
					   	  "<IMG TITLE=\""+
					   	  fixQuotes(extra+date_)+"\" " +
					   	  "SRC=\"<SUB REVISIONPREFIX>com/other/calendar.gif\"></td>");				
		}
		else
		{
			rtnVal.append("<td "+AdminColorCode.getFieldColorClasses(req, fieldType, colorAttributes)+tdAttrs+
						  ">"+extra+
						  date_+"</td>");				
		}
		
		return(date_);
	}
	

    /**
     * Overload without dupColumn: it passes 0, so when the row has no ID column its first column
     * carries the link to the bug.
     */
    public static String generateBugRow(int level, Request req, BugStruct bug, int numColumns, Vector columns, Vector childColumns, Hashtable attributes, Hashtable prioTable, SimpleDateFormat dateFormat, int cnt, boolean bulk, boolean readOnly, boolean displayColumns, String pageClass, boolean anon, boolean forceOff )
    {
    	return( generateBugRow(level, req,  bug,  numColumns,  columns,  childColumns,  attributes,  prioTable,  dateFormat,  cnt,  bulk,  readOnly,  displayColumns,  pageClass,  anon,  forceOff, 0 ) );
    }
    	
    // The forms callers use with both the date and the date-time format: the row shows its dates
    // with the date-time format, as the main menu does.
    public static String generateBugRow(int level, Request req, BugStruct bug, int numColumns, Vector columns, Vector childColumns, Hashtable attributes, Hashtable prioTable, SimpleDateFormat dateFormat, SimpleDateFormat dateTimeFormat, int cnt, boolean bulk, boolean readOnly, boolean displayColumns, String pageClass, boolean anon, boolean forceOff )
    {
    	// dupColumn is 0 here too, as in the first overload.
    	return( generateBugRow(level, req,  bug,  numColumns,  columns,  childColumns,  attributes,  prioTable,  dateTimeFormat,  cnt,  bulk,  readOnly,  displayColumns,  pageClass,  anon,  forceOff, 0 ) );
    }

    /**
     * Same as the form above but with an explicit dupColumn; dateFormat is again set aside in
     * favour of dateTimeFormat.
     */
    public static String generateBugRow(int level, Request req, BugStruct bug, int numColumns, Vector columns, Vector childColumns, Hashtable attributes, Hashtable prioTable, SimpleDateFormat dateFormat, SimpleDateFormat dateTimeFormat, int cnt, boolean bulk, boolean readOnly, boolean displayColumns, String pageClass, boolean anon, boolean forceOff, int dupColumn )
    {
    	return( generateBugRow(level, req,  bug,  numColumns,  columns,  childColumns,  attributes,  prioTable,  dateTimeFormat,  cnt,  bulk,  readOnly,  displayColumns,  pageClass,  anon,  forceOff, dupColumn ) );
    }

    /**
     * The builder every overload ends in. It returns the bug's main tr, then any full-width rows,
     * then, when children are shown, the child table and an optional spacer row. cnt sets the
     * stripe parity, level the child depth, displayColumns whether the secondary filters can take
     * away the edit link, and dupColumn which column carries the link when there is no ID column.
     * The bug variable may be replaced by its full struct while columns are built.
     */
    public static String generateBugRow(int level, Request req, BugStruct bug, int numColumns, Vector columns, Vector childColumns, Hashtable attributes, Hashtable prioTable, SimpleDateFormat dateFormat, int cnt, boolean bulk, boolean readOnly, boolean displayColumns, String pageClass, boolean anon, boolean forceOff, int dupColumn )
    {
    	Properties props = ContextManager.getGlobalProperties(req);
    	BugManager bugManager = ContextManager.getBugManager(req);
    	ConfigInfo configInfo = ContextManager.getConfigInfo(req);
	
    	// Every full-width row ends with this closing tag.
    	String rowEnd = new String("</tr>\n");

		boolean mobile = false;
		// Mobile mode is a session flag; it cuts the row to four columns and shortens values.
		if (req.mLongTerm.get("MOBILE") != null)
			mobile = true;
	
		boolean dashAttr = false;
		// A DASHBOARD attribute selects the dashboard layout: the subject spans two columns, and
		// no edit links or viewer icons are drawn.
		if ( (attributes.get("DASHBOARD")!=null) )
		{
			dashAttr=true;
		}

		String blue = " ";
		// Anonymous and e-mailed pages get no click or hover handlers, so blue stays a single
		// space.
		if (!anon && (req.mCurrent.get("EmailPage")==null))
		{
			// quickView in the global properties selects IFRAME (the default) or OPEN
			String quickView = props.getProperty("quickView");
			// A missing property counts as IFRAME; any value other than IFRAME or OPEN leaves only
			// the mouse-over handler.
			if ( (quickView==null) || ("IFRAME".equals(quickView)))
			{
				blue = " onclick=\"doNav(event, '" + bug.mContextId + "','" + bug.mId +"','IFRAME');\"";
			} else if ("OPEN".equals(quickView))
			{
				blue = " onclick=\"doNav(event, '" + bug.mContextId + "','" + bug.mId +"','OPEN');\"";
			}
		
			blue += " onMouseOver=\"rollOn(event, this.id);\" ";
		}
        
		// Stripes alternate by cnt: even counts give menurow1, odd ones menurow2.
		String rowClass = "menurow"+(cnt%2+1);
		// Row ids join the context and the bug id: context 2 and bug 57 give "C2b57"; full-width
		// rows and the spacer append suffixes to it.
		String tagId = "C"+bugManager.mContextId+"b"+bug.mId;
		String dulled = "";
		// A GENERATECHILDTABLE_ flag for this level means the row is being drawn inside a child
		// table.
		if (req.mCurrent.get("GENERATECHILDTABLE_"+level)!=null)
		{
			if (req.mCurrent.get("CHILD_DULLED")!=null)
				dulled += " dulled";

			// Child highlighting cycles through three classes by depth: level 1 gets
			// menurowchild2, level 3 menurowchild1, level 4 menurowchild2 again.
			if (props.getProperty("disableChildHighlight")==null)
				rowClass = "menurowchild"+(level%3+1) + " " + rowClass;

			// Child row ids hang off the parent's id with a 1-based position, so cnt 0 gets the
			// suffix -CHILD1.
			tagId = req.getAttribute("PARENTID") + "-CHILD"+(cnt+1);
		}
		String color = "class=\"" + rowClass + dulled + "\"";

		// preprocess the bug for color information 
		Hashtable colorAttributes = new Hashtable();
		// Fills colorAttributes once for the row; each cell then asks AdminColorCode for its
		// classes from this table, and forceOff switches color codes off.
		AdminColorCode.getColorCodesForRow(req, bug, colorAttributes, forceOff);
			
		// fullRowCount numbers the full-width rows for their ids; rowBuffer gathers the main row's
		// cells, tdRow one cell at a time, and fullRowBuffer the rows that follow the main row.
		int fullRowCount = 0;
		StringBuffer rowBuffer = new StringBuffer();
		StringBuffer tdRow = new StringBuffer();
		StringBuffer fullRowBuffer = new StringBuffer();

		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		
		Vector secFilters = null;
		// Secondary filters are read only when displayColumns is set; the ID cell uses them to
		// withhold the edit link from bugs that fail them.
		if (displayColumns)
			secFilters = getSetDefinition(req).mSecFilterVector;

		// Counts the columns drawn as full-width rows, for the padding cell after the loop.
		int rowCheckCount = 0;
		int visibleColumns = columns.size();
		if ( (mobile) && (visibleColumns > 4))
			visibleColumns = 4;

		boolean hasIdColumn = false;
		// Column strings may carry a fraction, as custom columns do ("105.2"), so they are read as
		// Double and cut to their whole part before the comparison with ID.
		for(int i=0; i<visibleColumns; i++)
		{
			Double colDouble = new Double((String)columns.elementAt(i));
			if (new Integer(colDouble.intValue()).equals(ID))
				hasIdColumn = true;
		}

		// loop over all columns in this row
		for(int i=0; i<visibleColumns; i++)
		{
			// An exception in one column is caught at the end of this try and reported, and the
			// loop goes on with the next column.
			try
			{
				boolean expandDescriptionRow = false;
				boolean histCheck = false;
				boolean wrap = false;
				boolean historySeparator = false;
				boolean child = false;
				String name = "";
				tdRow = new StringBuffer ("");
				// actualLoc is the raw column string and the attribute keys are built from it, so
				// "105.2" and "105" carry separate settings.
				String actualLoc = (String)columns.elementAt(i);
				Double nextColDouble = new Double(actualLoc);
				Integer nextCol = new Integer(nextColDouble.intValue());

				boolean icon = false;
				int min = -1;
				int max = -1;

				// Attribute keys join a setting name to the column string, such as "HistCheck5",
				// "mw-5" or "Icon-5"; only a key's presence counts, except for mw- and ml-, whose
				// values are parsed as ints.
				if ( (attributes!=null) )
				{
					try
					{
						// turn on history check for me?
						if ((attributes.get("HistCheck"+actualLoc)!=null))
						{
							histCheck = true;
						}

						// special full-row output requested?
						if ((attributes.get("RowCheck"+actualLoc)!=null))
						{
							rowCheckCount++;
							expandDescriptionRow = true;
						}

						// add separators to history entries?
						if ((attributes.get("SepCheck"+actualLoc)!=null))
						{
							historySeparator = true;
						}	

						// allow long wraps in the output field?
						if ((attributes.get("WrapCheck"+actualLoc)!=null))
						{
							wrap = true;
						}

						// special icon requested?
						if ((attributes.get("Icon-"+actualLoc)!=null))
						{
							// Icon columns default to a minimum width of 30; an mw- setting read
							// below replaces it.
							icon = true;
							min = 30;
						}

						if ((attributes.get("ChildCheck"+actualLoc)!=null))
						{
							child = true;
						}							

						// min size?
						if ((attributes.get("mw-"+actualLoc)!=null))
						{
							min = Integer.parseInt((String)attributes.get("mw-"+actualLoc));
						}

						// max length?
						if ((attributes.get("ml-"+actualLoc)!=null))
						{
							max = Integer.parseInt((String)attributes.get("ml-"+actualLoc));
						}
					} 
					catch (Exception e)
					{
						// A value that does not parse is reported, and the settings after it for
						// this column keep their defaults.
						ExceptionHandler.handleException(e);
					}
				}
						
				// mobile version shows only short values
				if ((mobile) && ((max==-1)||(max>6)))
				{
					// Mobile clips values to 6 unless an ml- of 6 or less is set; the subject gets
					// 12 when the agent string contains "71" or "81", otherwise 18, plus 6 when
					// fewer than four columns are shown, so a three-column row gives 24.
					max=6;
					if (nextCol.equals(SUBJECT))
					{
						String c = (String)req.mCurrent.get("UserAgent");
						if ((c != null) && ((c.indexOf("71")>=0)||(c.indexOf("81")>=0)))
						{
							max = 12;
						}
						else
						{
							max = 18;
						}
							
						if (visibleColumns < 4)
							max+=6;
					}
				}

				String targetB="";
				// Anonymous view pages open bug links in a new window.
				if ( (pageClass.equals("com.other.AnonViewBug")) )
					targetB = " target=\"_blank\"";

				// dashExtra gathers the attributes of the ordinary cell, extraAttr those of the
				// value cell when the column is drawn as a full-width row.
				String dashExtra="";
				String extraAttr="";
				if ((dashAttr)&&(nextCol.equals(SUBJECT)))
				{
					dashExtra += " colspan=2";
				}

				// On anonymous pages each column but the subject is held to 10% width, unless it
				// has its own minimum, leaving the rest to the subject; columns.contains compares
				// against the string "2".
				if (anon && (min < 0) && !nextCol.equals(SUBJECT) && columns.contains(""+SUBJECT))
					dashExtra += " width=10%";

				// Wrapping is off unless WrapCheck is set for the column.
				if (!wrap)
				{
					dashExtra += " NOWRAP";
					extraAttr += " NOWRAP";
				}

				// A minimum from mw- or from the icon becomes the cell's width attribute; -1 adds
				// nothing.
				if (min > 0)
					dashExtra += " width="+min;

				// child rows are indented by their level in the first column
				String indent = "";
				// Two non-breaking spaces per level, and only in the first column: level 2 gives
				// four.
				if ((req.mCurrent.get("GENERATECHILDTABLE_"+level)!=null) && (i==0))
				{
					for(int j=1; j<=level; j++)
						indent += "&nbsp;&nbsp;";
				}
					
				// History columns list the column's value from every history entry, numbered from
				// [1], in a single cell or a single full-width row.
				if (histCheck)
				{
					// The full struct carries the history; bug keeps pointing at it for the
					// remaining columns of this row.
					bug = QuickSearch.getFullBugStruct(bug);

					// lastFound carries the last non-null user field value forward from one entry
					// to the next.
					Object lastFound = null;
						
					for(int j=0;j<bug.mBugHistory.size();j++)
					{
						BugEntry be = (BugEntry)bug.mBugHistory.elementAt(j);
						
						String output = "";
						String entryPrefix = "";
						if (nextCol.intValue() < 100)
						{
							// A column with no history handle gets null here, so f.get throws and
							// the column ends in the outer catch.
							Field f = (Field)mHistoryFieldList.get(nextCol);
							Object obj = f.get(be);
							
							// The entry's dates are reformatted for the viewing user's profile in
							// place of the raw value.
							if ( (nextCol.equals(ENTEREDDATE)))
								obj = ModifyBug.fixHistoryDate(be.mWhen, up);

							if ( (nextCol.equals(REQUESTEDDUEDATE)) )
								obj = ModifyBug.fixHistoryDate(be.mRequestedDueDate, up);
							
							if ( (nextCol.equals(ACTUALCOMPLETIONDATE)))
								obj = ModifyBug.fixHistoryDate(be.mActualCompletionDate, up);
							
							// A null value leaves the entry's text empty, but the entry still gets
							// its number.
							if (obj != null)
								output = ModifyBug.escapeHTML(checkLength(obj.toString(), max), req, false);

							// Entries after the first are separated by a line break once something
							// has been written.
							if (j>0 && name.length()>0) 
								name += "<br>\n";
				
							entryPrefix="["+(j+1) + "]";
							// With SepCheck each entry number is followed by the entry's date and
							// author from getDescSep.
							if (historySeparator)
								entryPrefix += getDescSep(dateFormat, be);
									
							name += ModifyBug.fixDescription( entryPrefix + output );
						}
						else
						{
							// user field
							Object intermediateObj = be.getUserField(bug, nextCol.intValue() - 100);
							UserField tmpField = bugManager.getField(nextCol.intValue() - 100);
							
							// entries that didn't touch a plain field repeat its last known value
							if ( (intermediateObj == null) && !tmpField.mCumulative && !tmpField.mCommentField )
								intermediateObj = lastFound;
								
							if (intermediateObj!=null)
							{
								// TEXTAREA fields use the session's anonMaxDesc as their limit
								// when it is set, and that limit stays in max for the remaining
								// entries of this column.
								if (tmpField.mType==UserField.TEXTAREA_TYPE)
								{
									if (req.mLongTerm.get("anonMaxDesc") != null)
										max = (Integer)req.mLongTerm.get("anonMaxDesc");
								}
								else if (tmpField.mType==UserField.DATE_TYPE)
								{
									// Dates are stored as millisecond counts; a value that does
									// not parse as a long is shown as stored.
									try
									{
										intermediateObj = ModifyBug.fixHistoryDate(new Date(Long.parseLong(intermediateObj.toString())), up);
									}
									catch(Exception e) {}
								}
								else if (tmpField.mType==UserField.NUMBER_TYPE) 
								{
									// Numbers show either in the currency format or with the
									// field's decimal places.
									if (tmpField.mCurrency)
									intermediateObj = UserField.formatCurrencyValue(req, intermediateObj);	
									else
									intermediateObj = ModifyBug.fixDecimalPlaces(""+intermediateObj, tmpField.mDecimalPlaces);
								}
									
								output = ModifyBug.escapeHTML(checkLength(intermediateObj.toString(), max), req, false);
								// Remembered so that later entries without a value can repeat it.
								lastFound = intermediateObj;
							}
								
							// Track fields replace the entry text with the field's parent or child
							// track table, even when the value is null.
							if ((tmpField.mType==UserField.PARENTTRACK_TYPE)||(tmpField.mType==UserField.CHILDTRACK_TYPE))
								output = tmpField.getParentChildTrackTable(req, intermediateObj, false, bugManager.mContextId, true);
									
							if (j>0 && name.length()>0) 
								name += "<br>\n";

							entryPrefix="["+(j+1) + "]";
							if (historySeparator)
								entryPrefix += getDescSep(dateFormat, be);
								
							name += ModifyBug.fixDescription(entryPrefix + output);
						}
					}
				
					// Without RowCheck the history goes into one ordinary cell; with it, into a
					// full-width row below the main row.
					if (!expandDescriptionRow)
					{
						rowBuffer.append("<td " + AdminColorCode.getFieldColorClasses(req, nextCol, colorAttributes) + dashExtra + ">");
						rowBuffer.append(indent + name);
						rowBuffer.append("</td>");
					}
					else
					{
						fullRowCount++;
						// Full-width rows take the row's handlers and stripe class, and an id
						// built from the row id: "C2b57-RC1" for the first.
						String toExtra = "<tr FITROWFIELD"+blue+color+" id=\"" + tagId + "-RC" + fullRowCount + "\">";
						fullRowBuffer.append(buildFullRow(histCheck, req, numColumns, indent + name, nextCol, colorAttributes, columns, childColumns, toExtra, rowEnd, extraAttr));
					}
				} // is histCheck?
				else
				{
					// columns that aren't shown at this child level get an empty cell
					if ( ((childColumns.size()>0)&&(req.mCurrent.get("GENERATECHILDTABLE_"+level)!=null) && !child)||
					     ((req.mCurrent.get("GENERATECHILDTABLE_"+level)==null)&&
						  !(childColumns.contains(actualLoc))) )
					{
						// The blank cell appears inside a child table when childColumns is
						// non-empty and the column lacks ChildCheck, and at the top level when the
						// column is not in childColumns; generateBugTable passes the user's own
						// column list there and the longer allColumns as columns.
						tdRow.append("<td " + AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes ) + " NOWRAP>&nbsp;</td>");
					}
					else if (nextCol.equals(ID))
					{
						// The number shown comes from Project.getUniqueProjectId, not the raw bug
						// id.
						name = "<span class=mainMenuIdNum>" + Project.getUniqueProjectId(bug) + "</span>";
						
						// On the unarchive page the id cell holds a selection checkbox named bug
						// followed by the id, and plain text with no links.
						if ( ( req.mCurrent.get("UNARCHIVE")!=null ) )
						{
							tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+" NOWRAP>");
							tdRow.append("<INPUT NAME=\"bug"+bug.mId+"\" type=checkbox> ");					
							tdRow.append(indent + name + "</td>");
						}
						else
						{
							String cloneDefaultOn = "";
							String clone_A = "";
							// cloneChildDefaultOn pre-checks the clone boxes, which are drawn only
							// when cloneBugSetup is on.
							if (props.getProperty("cloneChildDefaultOn")!=null)
								cloneDefaultOn = "CHECKED";

							if (req.mCurrent.get("cloneBugSetup") != null)
							{
								clone_A = "<input type=checkbox name=cloneChild"+bug.mId+" " + cloneDefaultOn + "><B>Clone</B>:";
							}
							// noMainMenuEdit removes both the idCol id and the edit link; the view
							// link stays.
							boolean test = props.getProperty("noMainMenuEdit") != null;

							String idSpec = " id=idCol"; // for JS getElementById()
							if (test)
								idSpec = "";
							// With the id on, the cell is tagged with idCol and the bug id, for
							// example idCol57.
							tdRow.append("<td "+idSpec+bug.mId+" "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">");

							// With alwaysEdit the edit link carries the id text and closes itself,
							// and the separate view link is left out unless the list is read-only.
							boolean alwaysProtect = props.getProperty("alwaysEdit")!=null;
							
							boolean filtered = false;
							// A bug that fails the secondary filters keeps its view link but loses
							// the edit link and the bulk box.
							if (displayColumns && !FilterStruct.bugPassesFilters(secFilters, bug, req, true))
								filtered = true;

							// Edit controls appear only on a writable, non-mobile list outside the
							// dashboard.
							if ((!readOnly)&&(!mobile)&&(!dashAttr)&&(!filtered))
							{
								if (bulk)
								{
									// In bulk mode only bugs that pass the current filter get a
									// selection checkbox.
									if (getSetDefinition(req).mFilterStruct.bugPass(bug, req, dateFormat))
										tdRow.append("<INPUT NAME=\""+"bug"+bug.mId+"\" type=checkbox>");
									else
										tdRow.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");  // line up with the checkbox rows
								}
									
								tdRow.append(indent);
								// The plain edit text closes its own anchor and adds a separator
								// before the view link that follows.
								String editText = "<SUB sEdit></a> | ";
								if (alwaysProtect)
									editText = "<SUB sEditOnly> "+name+"</a>";
								
								if (!test)
								{
									tdRow.append(" <A id=\"Edit-"+bug.mId+"\" <SUB sOptionEditLinkExtraParams> HREF=\"<SUB URLADD>&page=com.other.ModifyBug&bugId="+bug.mId+"\">"+editText);
								}
							}
							else
							{
								// Where no edit link is drawn, the clone checkbox, when clone
								// setup is on, takes its place.
								tdRow.append(indent+clone_A);
							}
									
							// The view link opens pageClass for this bug; targetB adds the
							// new-window target on anonymous view pages.
							if ( (alwaysProtect==false) ||(readOnly) )
								tdRow.append("<A id=\"View-"+bug.mId+"\" <SUB sOptionViewLinkExtraParams> HREF=\"<SUB URLADD>&page=" + pageClass + "&bugId="+bug.mId+"\""+targetB+"> "+name+"</a>");

							// show who else is editing or viewing this bug
							if (!dashAttr)
							{
								// One poller per context tracks who is editing or viewing each
								// bug.
								AjaxWhoWhatUpdate poller =
									AjaxWhoWhatUpdate.getInstance( bugManager.mContextId );
									
								// The marker appears only for signed-in users with the poller on,
								// and not on pages drawn for an event or an e-mail.
								if ( !anon && 
									  poller.wwAjaxEnabled() && (req==null||((req.mCurrent.get("FromEvent")==null)&&(req.mCurrent.get("EmailPage")==null)))
								   )
								{
									String who = poller.getEditInfo( bug.mId );
									String next = poller.getViewInfo( bug.mId );
									// An editor wins over viewers; with neither, a transparent
									// image still puts an element with the userC id in the cell.
									if (who.length() > 0)
									{
										tdRow.append("&nbsp;<IMG SRC=\"<SUB REVISIONPREFIX>com/other/edit1.gif\" id=\"userC"+bugManager.mContextId+bug.mId+"\" title=\""+who+"\" alt=\""+who+"\">");
									}
									else if (next.length() > 0)
									{
										tdRow.append("&nbsp;<IMG SRC=\"<SUB REVISIONPREFIX>com/other/view1.gif\" id=\"userC"+bugManager.mContextId+bug.mId+"\" title=\""+next+"\" alt=\""+next+"\">");
									}
									else
									{
										tdRow.append("&nbsp;<IMG SRC=\"<SUB REVISIONPREFIX>com/other/trans16.gif\" id=\"userC"+bugManager.mContextId+bug.mId+"\">");
									}
								}	
							}

							tdRow.append("</td>");
						}
					}
					else if (nextCol.equals(SUBJECT))
					{
						// The full subject goes into the TITLE; the clipped, escaped copy is what
						// the cell shows.
						String actualSubject = new String(bug.mSubject);
						String shownSubject = actualSubject;
						// An empty subject shows as a non-breaking space, so the cell is never
						// empty.
						if (shownSubject.length() == 0)
							shownSubject += "&nbsp;";

						// Only the first row, cnt 0, takes the FocusOnSubject width that
						// generateBugHeader sets when the set column widths add up to under 250.
						if (cnt == 0)
						{
							dashExtra += req.getAttribute("FocusOnSubject");
						}

						// keep the complete subject readable in the TITLE when it is cut
						if ((max > 0)||(dashAttr))
						{
							extraAttr += " TITLE=\"" + fixQuotes(actualSubject) + "\"";
							dashExtra += " TITLE=\"" + fixQuotes(actualSubject) + "\""; 
						}

						name = ModifyBug.escapeHTML(indent + checkLength(shownSubject, max), req, false);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(ASSIGNEDTO))
					{
						// User columns show the user's tag string for this context instead of the
						// stored login.
						String arg = UserProfile.getTagString(bug.mCurrentAssignedTo, bugManager.mContextId );
						name = indent + checkLength(arg, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(ENTEREDDATE))
					{
						name = appendDateCell(req,  tdRow,  bug.mDateEntered,  dateFormat,  nextCol,  colorAttributes,  icon,  dashExtra,  max, indent);
					}
					else if (nextCol.equals(ENTEREDBY))
					{
						String arg = UserProfile.getTagString(bug.mEnteredBy, bugManager.mContextId );
						name = indent + checkLength(arg, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(PROJECT))
					{
						String arg = ModifyBug.escapeHTML(bug.mProject, req, false);
						name = indent + checkLength(arg, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(AREA))
					{
						String arg = ModifyBug.escapeHTML(bug.mArea, req, false);
						name = indent + checkLength(arg, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(VERSION))
					{
						String arg = ModifyBug.escapeHTML(bug.mVersion, req, false);
						name = indent + checkLength(arg, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(ENVIRONMENT))
					{
						String arg = ModifyBug.escapeHTML(bug.mEnvironment, req, false);
						name = indent + checkLength(arg, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(DATELASTMODIFIED))
					{
						name = appendDateCell(req,  tdRow,  bug.mDateLastModified,  dateFormat,  nextCol,  colorAttributes,  icon,  dashExtra,  max, indent);
					}
					else if (nextCol.equals(STATUS))
					{
						String arg = ModifyBug.escapeHTML(bug.mCurrentStatus, req, false);
						name = indent + checkLength(arg, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(PRIORITY))
					{
						// Mobile shows the raw priority number; otherwise the label from
						// prioTable, keyed by the number as a string.
						if (mobile) 
							name = indent + bug.mPriority;
						else 
						{
							String arg = ""+prioTable.get(Integer.toString(bug.mPriority));
							name = indent + checkLength(arg, max);
						}
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if ( (nextCol.equals(FIRSTDESCRIPTION)) )
					{
						try
						{
							// Descriptions need the full history; clearBugEntries after the cell
							// drops the loaded entries again.
							bug = QuickSearch.getFullBugStruct(bug);
							String description = bug.firstDescription(up);
							name = ModifyBug.fixDescription( ModifyBug.escapeHTML(indent + checkLength(description, max), req, false) );
						}
						catch(Exception e) {}
									
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
						bug.clearBugEntries();
					}
					else if (nextCol.equals(LASTDESCRIPTION))
					{
						try
						{
							bug = QuickSearch.getFullBugStruct(bug);
							String description = bug.lastDescription(up);
							name = ModifyBug.fixDescription( ModifyBug.escapeHTML(indent + checkLength(description, max), req, false) );
						}
						catch(Exception e) {}
				
						// With enableLastDescOnlyIfClosed the last description shows only when the
						// status is found, as a substring, in the expanded sClosedComparison text;
						// other bugs show " --- ".
						if ( (props.getProperty("enableLastDescOnlyIfClosed")!=null) ) 
						{
							String closedStatuses = HttpHandler.subst("<SUB sClosedComparison>", req, configInfo.getHashtable(ConfigInfo.STRINGS) );
							if ( (closedStatuses==null)||(closedStatuses.indexOf(bug.mCurrentStatus)<0) ) 
							{
								name = " --- ";
							}
						} 
					
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
						bug.clearBugEntries();
					}
					else if (nextCol.equals(DESCRIPTION))
					{
						String desc = "";
						try
						{
							bug = QuickSearch.getFullBugStruct(bug);

							// Entries are walked oldest first, or newest first when the profile
							// reverses details: with 3 entries j runs 2, 1, 0.
							int startI = 0, endI = bug.mBugHistory.size();
							int dir = 1;
						
							if ( (up!=null) && (up.mDetailReversed) )
							{
								startI = bug.mBugHistory.size()-1;
								endI = -1;
								dir = -1;
							}
						
							for(int j=startI; j!=endI; j+=dir)
							{
								BugEntry be = (BugEntry)bug.mBugHistory.elementAt(j);
								// Entries with a blank description are skipped entirely, separator
								// included.
								if (be.mDescription.trim().length()>0)
								{
									// Texts are joined with CRLF; the j!=startI test keeps a
									// newline off the front.
									if ( (desc.length()>0) && (j!=startI) ) 
										desc = desc + "\r\n";
									
									// SepCheck puts "----" and the entry's date and author in
									// front of each text.
									if (historySeparator)
										desc = desc + "----"+getDescSep(dateFormat, be);

									desc = desc + be.mDescription;
								}
							}
							// Clipping applies to the joined text as a whole, not to each entry.
							name = ModifyBug.fixDescription( ModifyBug.escapeHTML(indent + checkLength(desc, max), req, false) );
						}
						catch(Exception e) {}
									
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
						bug.clearBugEntries();
					}
					else if (nextCol.equals(ATTACHMENTS))
					{
						// The attachment text comes from ModifyBug for the bug id and the context.
						String arg = ModifyBug.getAttachText(""+bug.mId, bugManager.mContextId, true);
						name = indent + checkLength(arg, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(ELAPSEDTIME))
					{
						// The elapsed time is computed by BugManager and shown as an int.
						int itime = BugManager.getElapsedTime(bug);
						name = indent + checkLength("" + itime, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(NOTIFYLIST))
					{
						String arg = ModifyBug.escapeHTML(bug.mNotifyList, req, false);
						name = indent + checkLength(arg, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(RANK))
					{
						// The rank prints as a double, for example "3.0".
						double db = bug.getRank();
						name = indent + checkLength("" + db, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(REJECTEDCOUNT))
					{
						name = indent + checkLength("" + bug.mRejectedCount, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(REQUESTEDDUEDATE))
					{
						name = appendDateCell(req,  tdRow,  bug.mRequestedDueDate,  dateFormat,  nextCol,  colorAttributes,  icon,  dashExtra,  max, indent);
					}
					else if (nextCol.equals(ACTUALCOMPLETIONDATE))
					{
						name = appendDateCell(req,  tdRow,  bug.mActualCompletionDate,  dateFormat,  nextCol,  colorAttributes,  icon,  dashExtra,  max, indent);
					}
					else if (nextCol.equals(ESTIMATEDHOURS))
					{
						name = indent + checkLength("" + bug.mEstimatedHours, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(ACTUALHOURS))
					{
						name = indent + checkLength("" + bug.mActualHours, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(PERCENTCOMPLETE))
					{
						name = indent + checkLength("" + bug.mPercentComplete, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(PARENT))
					{
						String parentName = ""+bug.mParent;
						String linkStart = "";
						String linkEnd = "";
						try
						{
							// A parent id of 0 or less means no parent and leaves the cell blank;
							// a positive one links to ViewBug under the parent's unique project
							// id. If that lookup throws, the raw number shows without a link.
							if (bug.mParent > 0L)
							{
								parentName = Project.getUniqueProjectId(bug.mParent, bug.mContextId);
								linkStart = "<A id=\"ViewParent-"+bug.mParent+"\"HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId="+bug.mParent+"\">";
								linkEnd = "</A>";
							}
							else
								parentName = "";
						}
						catch(Exception e) {}
					
						// The link wraps the indent as well, so in a child row the whole first
						// cell is clickable.
						name = linkStart + indent + checkLength(parentName, max) + linkEnd;
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if (nextCol.equals(LASTMODIFIEDBY))
					{
						String arg = UserProfile.getTagString(bug.mLastModifiedBy, bugManager.mContextId);
						name = indent + checkLength(arg, max);
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else if ( nextCol.intValue() < 0 )
					{
						// Negative columns are drawn by a RenderValueInterface the caller stored
						// on the request, which also gets the column's position i; with none the
						// cell is blank.
						RenderValueInterface grc = (RenderValueInterface)req.getAttributeOrDefaultAsObject( "RenderValueInterface", null );

						if (grc!=null)
							name = grc.getValue( level, req,  bug,  numColumns,  columns,  childColumns,  attributes,  prioTable,  dateFormat,  cnt,  bulk,  readOnly,  pageClass, anon, forceOff, i);
						else
							name = "&nbsp;";

						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
					else
					{
						// user field
						Object obj = bug.getUserField(nextCol.intValue() - 100);
						UserField tmpField = bugManager.getField(nextCol.intValue() - 100);
                        
						// Custom fields render through the field itself, given the part number
						// after the point: "105.2" passes 2.
						if (tmpField.mType==UserField.CUSTOM_TYPE)
						{
							try 
							{
								name = tmpField.customColumnValue(req,  obj,  Integer.parseInt(actualLoc.substring(actualLoc.indexOf(".")+1)), bug);
							}
							catch (Exception f) {
								ExceptionHandler.handleException(f);
							}
						}
						else if (obj == null)
						{
							// A field with no value shows a blank cell.
							name = "&nbsp;";
						}
						else
						{
							String value = ""+obj;
                            			
							// Right-aligned fields add the alignment to this cell's attributes.
							if (tmpField.mRightAlign)
								dashExtra+=" style=\"text-align: right\" ";
											
							if (tmpField.mType==UserField.TEXTAREA_TYPE)
								value = obj.toString();
							
							// dates need some reformatting after the fact
							else if (tmpField.mType==UserField.DATE_TYPE)
							{
								try
								{
									obj = ModifyBug.fixDate(new Date(Long.parseLong(obj.toString())), up);
								}
								catch(Exception e){}
								// When the millisecond value does not parse, obj is left as stored
								// and shown as is.
								value = obj.toString(); 
							}
	                            	
							// decimals may need one's decimal spaces taken into account
							else if (tmpField.mType==UserField.NUMBER_TYPE)
							{
								if (tmpField.mCurrency)
								obj = UserField.formatCurrencyValue(req, obj);	
								else
								obj = ModifyBug.fixDecimalPlaces(obj.toString(), tmpField.mDecimalPlaces);
									
								value = obj.toString();
							}
							else if (tmpField.mType==UserField.LIST_TYPE)
							{
								value = obj.toString();
							}
							else if (tmpField.mType==UserField.USER_LIST_TYPE)
							{
								value = obj.toString();
								// User list values show the user's tag string.
								value = UserProfile.getTagString(value, bugManager.mContextId);
							}
							else if (tmpField.mType==UserField.IDLIST_TYPE)
							{ 
								// Id lists are turned into display text by
								// ModifyBug.processIdList.
								value = ModifyBug.processIdList(obj.toString(), req);
							}
							else if (tmpField.mType==UserField.CHECKBOX_TYPE)
							{
								String temp = "";
								// Only the exact value "on" counts as checked.
								if (obj.toString().equals("on"))
									temp = "<SUB sCheckboxChecked>";
								else
									temp = "<SUB sCheckboxUnchecked>";
								
								value = HttpHandler.subst(temp, req, null );
							}	
							else if (tmpField.mType==UserField.PRIORITY_LADDER)
							{
								value = "";
								// Priority ladders are loaded once per bug and cached on it; a
								// field with no entry there shows empty.
								if (bug.mPriorityLadders == null)
								{
									UserField.getPriorityLaddersForBug(bug);
								}
														
								String blob = (String)bug.mPriorityLadders.get(""+tmpField.mId);
								if (blob!=null)
									value = blob;
							}			
							// Every non-custom user field, whatever its type, is clipped, escaped
							// and passed through fixDescription.
							name = ModifyBug.fixDescription ( ModifyBug.escapeHTML( indent + checkLength(value, max), req, false ) ) ;
							
							// Track fields show their track tables only when the request asks to
							// expand tracks: parents for PARENTTRACK, children for CHILDTRACK, or
							// both with expandTrackDepth.
							if ((tmpField.mType==UserField.PARENTTRACK_TYPE)&&
								( (req.mCurrent.get("expandTrackDepth")!=null) ||
								  (req.mCurrent.get("expandParentDepth")!=null) ) )
								name = tmpField.getParentChildTrackTable(req, obj, false, bugManager.mContextId, true);
						
							if ((tmpField.mType==UserField.CHILDTRACK_TYPE)&&
								((req.mCurrent.get("expandTrackDepth")!=null) ||
								 (req.mCurrent.get("expandChildDepth")!=null) ) )
								name = tmpField.getParentChildTrackTable(req, obj, false, bugManager.mContextId, true);
						}
						tdRow.append("<td "+AdminColorCode.getFieldColorClasses( req, nextCol, colorAttributes )+dashExtra+">"+name+"</td>");
					}
			
					// without an ID column, the chosen column links to the bug
					if ( (!hasIdColumn) && (i==dupColumn) )
					{
						// Works on the cell just built: finds its opening tag, then the end of
						// that tag.
						int o = tdRow.lastIndexOf("<td ");
						if (o>=0)
						{
							int ending = tdRow.indexOf(">",o);
							// Steps past any &nbsp; run right after the tag, the indent, six
							// characters at a time, so the link starts at the text: in "<td
							// x>&nbsp;&nbsp;Foo</td>" the anchor goes in front of Foo.
							while(tdRow.indexOf("&nbsp;",ending+1)==(1+ending))
								ending+=6;
					
							if (ending>=0)
							{
								tdRow.insert(ending+1,"<A style=\"font-weight: normal\" id=\"View-"+bug.mId+"\" <SUB sOptionViewLinkExtraParams> HREF=\"<SUB URLADDWITHOUTCONTEXT>&CONTEXT="+bug.mContextId+"&page=" + pageClass + "&bugId="+bug.mId+"\""+targetB+">");
								// The anchor closes just before the cell's closing tag.
								int td = tdRow.indexOf("</td", ending);
								if (td>0)
									tdRow.insert(td,"</A>");
							}
						}
					}

					// Full-width columns go below the main row, and only when they have text.
					if (!expandDescriptionRow)
					{
						rowBuffer.append(tdRow.toString());
					}
					else if (name.length() > 0)
					{
						fullRowCount++;
						fullRowBuffer.append(buildFullRow(histCheck, req, numColumns, name, nextCol, colorAttributes, columns, childColumns, "<tr FITROWFIELD"+blue+color+" id=\"" + tagId + "-RC" + fullRowCount + "\">", rowEnd, extraAttr));
					}
				}
			}
			catch (Exception e)
			{
				tdRow.append("<td>&nbsp;</td>");
				ExceptionHandler.handleException(e);
			}
		}

		// With at most two columns left in the main row, an empty cell pads it, matching the empty
		// header cell generateBugHeader adds in the same case.
		if ( (rowCheckCount>0) && ((columns.size()-rowCheckCount) <= 2) ) // don't pad out if we have a full-row in the list
		{
			rowBuffer.append("<td " + AdminColorCode.getFieldColorClasses( req, new Integer(0), colorAttributes)+"></td>");
		}
			
		// FITISSUE or FITCHILD is written into the tr tag to mark top-level and child rows.
		String newRowId = "FITISSUE";
		if ( req.mCurrent.get("GENERATECHILDTABLE_"+level)!=null )
		{
			newRowId = "FITCHILD";
		}

		StringBuffer rtnVal = new StringBuffer();
		rtnVal.append("<tr "+newRowId+blue+color+" id=\"" + tagId + "\">");
		rtnVal.append(rowBuffer.toString());
		rtnVal.append("</tr>\n");
		rtnVal.append(fullRowBuffer.toString());
    	
		// Children are drawn below the row when an anonymous request sets showChildren to "on", or
		// when a signed-in user's profile shows children.
		if ( (anon && (req!=null) && "on".equals(req.getAttribute("showChildren")))
			|| ((!anon)&&(up!=null)&&(up.mShowChildren!=null)&&(up.mShowChildren.booleanValue())))
		{
			// generateChildTable may overwrite PARENTID, so the value is saved and put back after
			// the child table.
			String tmpObj = (String)req.mCurrent.get("PARENTID");
			rtnVal.append(ViewBug.generateChildTable(level+1, req, columns, attributes, bug, up, bulk, false, anon, readOnly, forceOff) );
			if (tmpObj!=null)
			{
				req.mCurrent.put("PARENTID", tmpObj);
			}
		}
	
		// Spacer rows follow top-level rows only, chosen by showSpacer for anonymous users or by
		// the profile otherwise, and span numColumns.
		if ( (req.mCurrent.get("GENERATECHILDTABLE_"+level)==null)&&
			((anon&&(req!=null)&&("on".equals(req.getAttribute("showSpacer"))))
			||(!anon&&(up!=null)&&(up.mShowSpacer!=null)&&(up.mShowSpacer.booleanValue()))))
		{
			rtnVal.append("<tr FITSPACER"+blue+color+" id=\"" + tagId +"-SPACER\"><td colspan="+numColumns+">&nbsp;</td></tr>\n");
		}
	
		return(rtnVal.toString());
    }
	
    // totalFunction 1 (average) divides each total but the id count by count, the number of rows;
    // for the averageIgnoreField column the rows the report skipped are left out of count.
    public static String generateTotalRow(Request req, Hashtable attributes, Vector columns, Hashtable currentTotals, int totalFunction, int count)
    {        
        // Builds one totals row from currentTotals, keyed by Integer column, in the order of
        // columns.
        StringBuffer totalBuffer = new StringBuffer("");
        Double tmpDouble = null;
        Integer tmpInteger = null;
        
        // output our title row
        //
        totalBuffer.append("<tr class=totalheader id=\"totalHeader\">\n");                
        for(int i=0;i<columns.size();i++)
        {
        	String arg = (String)columns.elementAt(i);
        	// Full-width columns have no header cell, so they get no total cell either, which
        	// keeps the totals under their titles.
        	if ( (attributes==null) || (attributes.get("RowCheck"+arg)==null) ) // skip total row, if we're doing full row
        	{
        		// new Integer needs a whole number, so a column string with a fraction such as
        		// "105.2" throws here.
        		tmpInteger = new Integer(arg);
            	tmpDouble = (Double)currentTotals.get(tmpInteger);
            	
            	UserField tmpField=null;
            	// Only fields past 100 are user fields; their alignment and number format come
            	// from the field.
            	if (tmpInteger.intValue()>100)
            		tmpField = ContextManager.getBugManager(req).getField(new Integer(arg).intValue()-100);                
            	if ( (tmpField!=null)&&(tmpField.mRightAlign))
            		totalBuffer.append("<td style=\"text-align: right\" >");
            	else	
            		totalBuffer.append("<td>");
            		
            	if (tmpDouble!=null)
            	{
            		// A total of 40 over count 10 shows 4.0; for the ignored field with diff -2
            		// the divisor becomes 8 and it shows 5.0. A divisor of 0 or less leaves the
            		// sum as it is.
            		if (totalFunction == 1 && !arg.equals(ID.toString()))
            		{
            			int divisor = count;
            			Hashtable ignore = (Hashtable)req.mCurrent.get("averageIgnoreFieldHash");
            			if (ignore != null && tmpInteger.equals(ignore.get("field")))
            				divisor += ((Integer)ignore.get("diff")).intValue();
            			if (divisor > 0)
            				tmpDouble = new Double(tmpDouble.doubleValue() / divisor);
            		}
            		if (arg.equals(ID.toString()))
            		{
            			// The id column's total is shown as a whole number.
            			totalBuffer.append(tmpDouble.intValue());	
            		}
            		else if (tmpInteger.intValue()>100)
            		{
	            		// Currency fields use the currency format, other user fields their decimal
	            		// places.
	            		if (tmpField.mCurrency)
	            		totalBuffer.append(UserField.formatCurrencyValue(req, tmpDouble));
	            		else
	            		totalBuffer.append(ModifyBug.fixDecimalPlaces(tmpDouble.toString(), tmpField.mDecimalPlaces));
            		}	
            		else
								totalBuffer.append(tmpDouble);
            	}
            	else if (tmpInteger.intValue()<0)
            	{
				// Negative columns without a total ask the renderer for their value.
				RenderValueInterface grc = (RenderValueInterface)req.getAttributeOrDefaultAsObject( "RenderValueInterface", null );
				totalBuffer.append(grc.getTotalRowValue( req, attributes, columns, currentTotals, i));
            	}
            	
            	totalBuffer.append("</td>");        	
            }
        }
        totalBuffer.append("</tr>\n");                

        return(totalBuffer.toString());
    }
    
    /**
     * Builds a group's subtotal row striped by row; a nesting of 1 or less gives only a blank row
     * spanning numCols. Otherwise the cells follow generateTotalRow without averaging, and a blank
     * row closes the group.
     */
    public static String generateSubTotalRow(Request req, Hashtable attributes, Vector columns, Hashtable currentTotals, int numCols, int row, int nesting)
    {
        StringBuffer subtotalBuffer = new StringBuffer("");
        subtotalBuffer.append("<tr class=menurow"+(row%2+1)+">\n");
        
	// don't do subtotals for level 1.                
	if (nesting<=1)
	{
		subtotalBuffer.append("<td colspan="+numCols+">&nbsp;</td></tr>\n");
		return(subtotalBuffer.toString());
	}

	for(int i=0;i<columns.size();i++)
	{
       		String actualLoc = (String)columns.elementAt(i);
		if ( (attributes==null) || (attributes.get("RowCheck"+actualLoc)==null) ) // skip total row, if we're doing full row
       		{
       	    		Integer nextCol = new Integer(actualLoc);
       	    		Double tmpDouble = (Double)currentTotals.get(nextCol);
       	    		UserField tmpField = null;
       	    		if (nextCol.intValue()>100)
       	    			tmpField = ContextManager.getBugManager(req).getField(new Integer(actualLoc).intValue()-100);
               	
       	    		if ( (tmpField!=null)&&(tmpField.mRightAlign))
       	    			subtotalBuffer.append("<td style=\"text-align: right\" >");
       	    		else	
       	    			subtotalBuffer.append("<td>");
               	
       	    		if (tmpDouble!=null)
       	    		{
       	    			if (actualLoc.equals(ID.toString()))
       	    			{
       	    				subtotalBuffer.append(tmpDouble.intValue());
       	    			}
       	    			else if (nextCol.intValue()>100)
       	    			{
       	    				if (tmpField.mCurrency)
       	    				subtotalBuffer.append(UserField.formatCurrencyValue(req, tmpDouble));
       	    				else
       	    				subtotalBuffer.append(ModifyBug.fixDecimalPlaces(tmpDouble.toString(), tmpField.mDecimalPlaces));
       	    			}
       	    			else
       	    			{
       	    				subtotalBuffer.append(tmpDouble);
       	    			}	
       	    		}
       	    		else if (nextCol.intValue()<0)
       	    		{
				RenderValueInterface grc = (RenderValueInterface)req.getAttributeOrDefaultAsObject( "RenderValueInterface", null );
				subtotalBuffer.append(grc.getSubTotalRowValue( req, attributes, columns, currentTotals, i));
       	    		}            	
       	    		subtotalBuffer.append("</td>");        	
       	    	}
       	}
       	subtotalBuffer.append("</tr>\n");
                
        // The closing blank row uses row%2, 0 or 1, one less than the data row's class number.
        subtotalBuffer.append("<tr class=menurow"+(row%2)+"><td colspan="+numCols+">&nbsp;</td></tr>\n");

        
        return(subtotalBuffer.toString());
    }

	/**
	 * Builds the header row in the same column order generateBugRow uses, and leaves
	 * FocusOnSubject on the request for the first data row; a non-null nextPage turns each title
	 * into a sort link.
	 */
	public static String generateBugHeader(Request req, Vector columns, Hashtable attributes, String nextPage, SetDefinition setDef, boolean appendNewPage)
	{
		StringBuffer headerBuffer = new StringBuffer("");
		headerBuffer.append("<tr class=menuheader id=\"menuHeader\">\n");

		int skipped=0;
		
		boolean mobile = false;
		if (req.mLongTerm.get("MOBILE") != null)
			mobile = true;

		// Mobile shows only the first four columns, as generateBugRow does.
		int numColumns = columns.size();
		if ( (mobile) && (numColumns > 4))
			numColumns = 4;
			
		boolean dashAttr = false;
		if ( (attributes.get("DASHBOARD")!=null) )
		{
		        dashAttr=true;
		}

		// total sums the mw- widths of the columns that get a header cell.
		int total = 0;
		for(int i=0; i<numColumns; i++)
		{
			String tmp = (String)columns.elementAt(i);
			Double tmpDouble = new Double(tmp);
			Integer nextCol = new Integer(tmpDouble.intValue());
			
			String label = "";
			int size = -1;
			int max = -1;
			String special = "";
			boolean icon = false;
				
			if (dashAttr&&(nextCol.equals(SUBJECT)))
			{
				special += " colspan=2";
			}
			
			if (attributes != null)
			{
				try
				{
					// History columns get "[H]" in front of their title.
					if ((attributes.get("HistCheck"+tmp)!=null))
						label = "[H]";

					// Full-width columns get no header cell; skipped counts them for the padding
					// cell at the end.
					if ((attributes.get("RowCheck"+tmp)!=null))
					{
						skipped++;
						continue; // shown as a full row instead
					}	
							
					if ((attributes.get("Icon-"+tmp)!=null))
					{
						icon = true;
						size = 30;
					}
	
					// min size?
					String s = "";
					// An mw- width replaces the icon's 30 and is added to total.
					if ((attributes.get("mw-"+tmp)!=null))
					{
						s = (String)attributes.get("mw-"+tmp);
						size = Integer.parseInt(s);
						total+=size;
					}
					// max length?
					if ((attributes.get("ml-"+tmp)!=null))
					{
						s = (String)attributes.get("ml-"+tmp);
						max = Integer.parseInt(s);
					}
				}
				catch(Exception e)
				{
					ExceptionHandler.handleException(e);
				}
			}
				
			BugManager bugManager = ContextManager.getBugManager(req);
			
			UserField tmpField = null;
							
	                // Negative columns ask the renderer for a title; with none the label keeps
	                // only its prefix.
	                if (nextCol.intValue() < 0)
	                {
				RenderValueInterface grc = (RenderValueInterface)req.getAttributeOrDefaultAsObject( "RenderValueInterface", null );
				if (grc!=null)
					label += grc.getTitle( req,  columns,  attributes,  nextPage,  setDef, appendNewPage, i);
                    }

			else
	                if (nextCol.intValue() < 100)
          	      {
 				// regular column
 				label += (String)MainMenu.mTitleTable.get(nextCol);
			}
			else
			{
				// A user field that no longer exists gets no header cell at all.
				tmpField = bugManager.getField(nextCol.intValue() - 100);								
                       	if (tmpField == null)
                       	{
 				continue; // just dump it
 			}
			else    
			if (tmpField.mType==UserField.CUSTOM_TYPE)
			{
				try 
				{
					// Custom fields get the heading for the part after the point, read from the
					// column string.
					String str = tmp.substring(tmp.indexOf(".")+1);
					int height = Integer.parseInt(str);
					label += tmpField.customColumnHeading((UserProfile)req.mLongTerm.get("userProfile"), height);
				}
				catch (Exception e) {
	                        ExceptionHandler.handleException(e);
				}
					
			} else if (tmpField != null)
			{
				label += tmpField.mName;
				// Cumulative fields get the cumulative mark after the name.
				if (tmpField.mCumulative)
					label+="<SUB sCumTotal>";
			}
		}

		if (mobile)
		{
			// Mobile clips titles to 4 characters, 8 for the subject, whatever ml- says.
			max = 4;
			if (nextCol.equals(SUBJECT))
				max = 8;

		}
				
		if (max > -1)
		{
			// substitute the text before clipping it
			if (label.indexOf("<")>-1)
			{
				// Placeholder titles are expanded before clipping, so the cut falls in the shown
				// text and not inside a tag.
				label = HttpHandler.subst(label, req, null);
			}
					
			// A 10-character title with max 4 becomes its first 4 characters followed by "..".
			if (label.length() > max)
			{
				label = label.substring(0,max) + "..";
			}
		}
				
			// Icon columns show no title text.
			if (icon)
				label = "&nbsp;";

				// size stays -1 when no width was set, and getTitle then adds no width.
				headerBuffer.append(getTitle(req, label, nextCol.intValue(), size, icon, special, nextPage, setDef));
		}

		// When the set widths stay under 250 and the subject has no width of its own, the first
		// data row's subject cell gets 40% of the table.
		if ( (total < 250)&&(attributes.get("mw-"+SUBJECT)==null) )
		{
			req.mCurrent.put("FocusOnSubject", " width=\"40%\"");
		}
				
		// Matches the padding cell generateBugRow adds when two columns or fewer are left in the
		// row.
		if (skipped>0)
			if ((columns.size()-skipped) <= 2)
				headerBuffer.append ("<td></td>");
						
		headerBuffer.append("</tr>\n");

		return(headerBuffer.toString());
	}

   	/**
   	 * Returns the column strings to show, by precedence: MenuOverride on the request, then the
   	 * profile's menu, then the session's Menu, then the default "1" to "6", which is stored in the
   	 * session. Columns hidden for the user's groups are removed last.
   	 */
   	public static Vector getColumns(ConfigInfo configInfo, Request req)
	{
        	Vector rtnVal = null;

        	UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        
        	Vector userGroup = (Vector)req.mLongTerm.get("group");
		BugManager bugManager = ContextManager.getBugManager(req);
        	Vector groups = bugManager.getGroups(userGroup);
        	Hashtable fieldControl = configInfo.getHashtable(ConfigInfo.FIELDCONTROL);
        
        	if (up != null)
        		rtnVal = up.mMenu;
			
        	if ( req.mCurrent.get("MenuOverride") != null)
        	{
			rtnVal = new Vector();
			// MenuOverride is split at whitespace: "1 2 105" gives three columns.
			StringTokenizer tokens = new StringTokenizer((String)req.mCurrent.get("MenuOverride"));
			while (tokens.hasMoreElements())
			{
				rtnVal.addElement(tokens.nextToken());
			}
        	}
        
        	// special settings or else hardcode default
        	//
        	if (rtnVal == null )
        		rtnVal = (Vector)req.mLongTerm.get("Menu");
        
        	if (rtnVal == null)
        	{
			rtnVal = new Vector();
			for(int i=1; i<=6; i++)
			{
				rtnVal.addElement(""+i);
			}
			
			req.mLongTerm.put("Menu", rtnVal);
        	}
        
		
		//
		// remove all field columns that have been hidden by the
		// field permission structure.
		rtnVal = checkColumnPermissions(req, FilterStruct.getVectorCopy(rtnVal), groups, fieldControl);	
                
      	  	return (rtnVal);
    	}
    
	
   	/**
   	 * Returns the column attributes, with the same precedence as getColumns: AttrOverride, the
   	 * profile's attributes, the session's attributes, then a default stored in the session.
   	 */
   	public static Hashtable getAttr(Request req)
    {
        	Hashtable rtnVal = null;
        
        	UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        
        	if (up != null)
        		rtnVal = up.mAttributes;
			
        	if ( req.mCurrent.get("AttrOverride") != null)
        	{
			rtnVal = new Hashtable();
			StringTokenizer tokens = new StringTokenizer((String)req.mCurrent.get("AttrOverride"));
			while (tokens.hasMoreElements())
			{
				String next = tokens.nextToken();
				// Each override token is split at "Check", which every token must contain:
				// "HistCheck5" is stored under key "Hist" with value "Check5".
				int i = next.indexOf("Check");
				String value = next.substring(i);
				String key = next.substring(0,i);
				rtnVal.put(key,value);
			}
        	}
        
        	// special settings or else hardcode default
        	//
        	if (rtnVal == null )
        		rtnVal = (Hashtable)req.mLongTerm.get("attributes");
        
        	if (rtnVal == null)
        	{
			rtnVal = new Hashtable();
			for(int i=1; i<=6; i++)
			{
				// The default marks the six default columns as child columns, so child rows show
				// them.
				rtnVal.put("ChildCheck"+i, ""+i);
			}
			
			req.mLongTerm.put("attributes", rtnVal);
        	}	    	        	                
                
      	  	return (rtnVal);
    }

	
	public static String generateBugTable(int levelIn, Vector list, String nextPage, Request req)
	{
		// Top-level table with ViewBug as the view page and the menu line on.
		return(generateBugTable(levelIn, list, nextPage, req, "com.other.ViewBug", true));	
	}

	public static String generateBugTable(int levelIn, Vector list, String nextPage, Request req, String displayPage, boolean displayMenuLine )
	{
        	// Adds totals on and color codes not forced off.
        	return(generateBugTable( levelIn,  list,  nextPage,  req,  displayPage,  displayMenuLine, true, false ));
	}



	public static String generateSummaryTable(ConfigInfo configInfo, Hashtable bugSummaryTotal, Hashtable bugSummaryTable)
	{
		// The short form labels rows as assigned-to and lets the hashtables' keys set the order.
		return(generateSummaryTable("<SUB sColumnAssignedTo>", configInfo, bugSummaryTotal, bugSummaryTable, null, null));
	}

	/**
	 * Counts table: one column per key of bugSummaryTotal or per entry of secondaryOrder, one row
	 * per key of bugSummaryTable or per entry of primaryOrder, each cell the count in that row's
	 * hashtable, plus row totals and a bottom total row. Hashtable key order is unspecified, so
	 * without order vectors rows and columns come in no fixed order.
	 */
	public static String generateSummaryTable(String primaryClassifier, ConfigInfo configInfo, Hashtable bugSummaryTotal, Hashtable bugSummaryTable, Vector secondaryOrder, Vector primaryOrder)
	{
		StringBuffer rtnVal = new StringBuffer();
                
		rtnVal.append("<table class=summary border=0 cellspacing=0>\n");
	                	    
	               // output our title row
	               //
	               rtnVal.append("<tr class=summaryheader>");
               	   rtnVal.append("<th>"+primaryClassifier+"</th>");
	        
	               String tagName;
	        
	               Enumeration bugSummaryEnm = null;
	               if ( (secondaryOrder==null)||(secondaryOrder.size() == 0))
	               {
	               	   bugSummaryEnm = bugSummaryTotal.keys();
	               }
	               else
	               	   bugSummaryEnm = secondaryOrder.elements();
	               
	               String topOfCol;
	               while (bugSummaryEnm.hasMoreElements())
	               {
	            	   topOfCol = (String)bugSummaryEnm.nextElement();
	            
	            	   // Column heads show as user tags for the context.
	            	   tagName = UserProfile.getTagString(topOfCol, configInfo.mContextId );
	            
	            	   rtnVal.append("<th>"+tagName+"</th>");
	               }
	        
	               rtnVal.append("<th><SUB sTotal></th></tr>\n");

	               // output row data
	               //
	               Hashtable bugSummaryColumn;
	               String rowName;
	               Integer total = new Integer(0);
	               int counter = 0;
	               Integer tempNum = null;
		       Enumeration enm = null;
		       
	               if ( (primaryOrder==null)||(primaryOrder.size()==0) )
	               {
	               		enm=bugSummaryTable.keys();
	               }
	               else
	               		enm=primaryOrder.elements();
	               
	               while (enm.hasMoreElements())
	               {
	                   rowName = (String)enm.nextElement();
	                   // A row name missing from bugSummaryTable shows zeros.
	                   bugSummaryColumn = (Hashtable)bugSummaryTable.get(rowName);
	                           
	                           if ((counter % 2) == 0)
		                        	rtnVal.append("<tr class=summaryrow1>");
	                           else
	                        	rtnVal.append("<tr class=summaryrow2>");                   
	                           
	                           tagName = UserProfile.getTagString(rowName, configInfo.mContextId );
	                           
	                           rtnVal.append("<th align=left>"+tagName+"</th>");
	                           
	                           total = new Integer(0);
	                           Enumeration bugSummaryColumnEnm=null;

	            		if ( (secondaryOrder==null)||(secondaryOrder.size()==0) )
			   	{
	            				bugSummaryColumnEnm = bugSummaryTotal.keys();
			   	}
	            		else
	            			bugSummaryColumnEnm = secondaryOrder.elements();
	                           
	                           while (bugSummaryColumnEnm.hasMoreElements())
	                           {
	                               String colName = (String)bugSummaryColumnEnm.nextElement();
	                               tempNum = ZERO;
					if (bugSummaryColumn!=null)
					{
	                        		tempNum = (Integer)bugSummaryColumn.get(colName);
	                        		if (tempNum == null)
	                        			tempNum = ZERO;
    	                    		}
	                           rtnVal.append("<td align=center>"+tempNum+"</td>");
	                           // The row total adds only the cells shown, so columns left out of
	                           // secondaryOrder do not count.
	                           total = new Integer(total.intValue() + tempNum.intValue());
	                       }

	                       rtnVal.append("<td align=center><b>"+total+"</b></td></tr>\n");
	                             
	                       counter++;
	               }
	               // The total row continues the stripe after the last data row.
	               if ((counter % 2) == 0)
	            	   rtnVal.append("<tr class=summaryrow1>");
                       else
                    	   rtnVal.append("<tr class=summaryrow2>");
	               
                       rtnVal.append("<th><SUB sTotal>:</th>");
                    
                       int grandTotal = 0;
                       Enumeration bugSummaryTotalEnm2 = null;
					   if ( (secondaryOrder==null)||(secondaryOrder.size()==0) )
					   {
                    	   bugSummaryTotalEnm2 = bugSummaryTotal.keys();
					   }
   		    			else
    		    			bugSummaryTotalEnm2 = secondaryOrder.elements();
                       
                       while (bugSummaryTotalEnm2.hasMoreElements())
                       {
                       String tmp = (String)bugSummaryTotalEnm2.nextElement();
                           // The bottom totals come from bugSummaryTotal, not from summing the
                           // rows above, so with a primaryOrder that leaves rows out the two can
                           // differ.
                           total = (Integer)bugSummaryTotal.get(tmp);
                           if (total == null) 
                           	total = new Integer(0);
                           rtnVal.append("<td align=center><b>"+total+"</b></td>");
                           grandTotal += total.intValue();
                       }
                    
                       // grandTotal is the sum of the column totals shown.
                       rtnVal.append("<td align=center><b>"+grandTotal+"</b></td></tr>\n");
	               
	               rtnVal.append("</table>");
		
		return(rtnVal.toString());
	}

	
	/**
	 * The summary report's table: a column for each value of the top field (topField), a row for
	 * each value of the left field (leftField). topTotals holds each column's total, groupings
	 * each row's values by column; the value lists give the order and choice of columns and rows
	 * (all, sorted, when empty). Values are numbers, shown with the report's SUMMARY_DECIMALFORMAT
	 * when it has one. Rows named with Report.REMAINDER_PREFIX sort last and show without it.
	 */
	public static String generateSummaryTable(Request req, String primaryClassifier, ConfigInfo configInfo, int topField, int leftField, Hashtable topTotals, Hashtable groupings, Vector topValues, Vector leftValues)
	{
		DecimalFormat df = (DecimalFormat)req.mCurrent.get("SUMMARY_DECIMALFORMAT");

		// An empty or null value list falls back to the table's keys in SortedEnumeration order.
		Vector columns = topValues;
		if ( (columns==null)||(columns.size()==0) )
			columns = sortedKeys(topTotals);
		Vector rows = leftValues;
		if ( (rows==null)||(rows.size()==0) )
			rows = sortedKeys(groupings);

		StringBuffer rtnVal = new StringBuffer();
		rtnVal.append("<table class=summary border=0 cellspacing=0>\n");
		rtnVal.append("<tr class=\"summaryheader menu_bgcolor\"><th>"+primaryClassifier+"</th>");
		for(int c=0; c<columns.size(); c++)
			rtnVal.append("<th>"+getSummaryLabel((String)columns.elementAt(c), topField, configInfo)+"</th>");
		rtnVal.append("<th><SUB sTotal></th></tr>\n");

		int counter = 0;
		for(int r=0; r<rows.size(); r++)
		{
			String rowName = (String)rows.elementAt(r);
			Object row = groupings.get(rowName);
			// Non-hashtable entries are skipped without advancing counter, so the stripes keep
			// alternating.
			if ( (row!=null)&&!(row instanceof Hashtable) )
				continue; // the report's first and last dates travel in the same table

			rtnVal.append("<tr class=summaryrow"+((counter % 2)+1)+">");
			rtnVal.append("<th align=left>"+getSummaryLabel(rowName, leftField, configInfo)+"</th>");
			double total = 0;
			for(int c=0; c<columns.size(); c++)
			{
				// A row name without an entry gives a row of zeros.
				Number n = (row==null)?null:(Number)((Hashtable)row).get(columns.elementAt(c));
				double value = (n==null)?0:n.doubleValue();
				rtnVal.append("<td align=center>"+formatSummaryValue(value, df)+"</td>");
				total += value;
			}
			rtnVal.append("<td align=center><b>"+formatSummaryValue(total, df)+"</b></td></tr>\n");
			counter++;
		}

		// Column totals come from topTotals, not from the rows shown.
		rtnVal.append("<tr class=summaryrow"+((counter % 2)+1)+"><th><SUB sTotal>:</th>");
		double grandTotal = 0;
		for(int c=0; c<columns.size(); c++)
		{
			Number n = (Number)topTotals.get(columns.elementAt(c));
			double value = (n==null)?0:n.doubleValue();
			rtnVal.append("<td align=center><b>"+formatSummaryValue(value, df)+"</b></td>");
			grandTotal += value;
		}
		rtnVal.append("<td align=center><b>"+formatSummaryValue(grandTotal, df)+"</b></td></tr>\n");
		rtnVal.append("</table>");

		return(rtnVal.toString());
	}

	/**
	 * Collects a table's keys in the order SortedEnumeration gives them.
	 */
	private static Vector sortedKeys(Hashtable h)
	{
		Vector keys = new Vector();
		Enumeration e = new SortedEnumeration(h.keys());
		while (e.hasMoreElements())
			keys.addElement(e.nextElement());
		return(keys);
	}

	// Values of user fields (assigned to, entered by, last modified by, user lists) show the
	// user's tag.
	private static String getSummaryLabel(String value, int field, ConfigInfo configInfo)
	{
		// Remainder rows lose the prefix and are not looked up as users.
		if (value.startsWith(Report.REMAINDER_PREFIX))
			return(value.substring(Report.REMAINDER_PREFIX.length()));

		// Fixed user columns are found by number, user fields past 100 by USER_LIST_TYPE; the
		// field is looked up in configInfo's context.
		boolean userField = (field==ASSIGNEDTOi)||(field==ENTEREDBYi)||(field==LASTMODIFIEDBYi);
		if (field > 100)
		{
			UserField uf = ContextManager.getBugManager(configInfo.mContextId).getField(field - 100);
			userField = (uf != null)&&(uf.mType == UserField.USER_LIST_TYPE);
		}
		if (userField)
			return(UserProfile.getTagString(value, configInfo.mContextId));
		return(value);
	}

	/**
	 * With no format the value is rounded to a whole number: 2.5 shows 3, 2.4 shows 2.
	 */
	private static String formatSummaryValue(double value, DecimalFormat df)
	{
		if (df != null)
			return(df.format(value));
		return(""+Math.round(value));
	}

	/**
	 * Adds one bug to three running tables: counts per status, counts per assignee and status, and
	 * per assignee sums of estimated hours, actual hours and percent complete. Call once per bug;
	 * a second call counts it again.
	 */
	public static void updateSummaryTables(BugStruct bug, Hashtable bugSummaryTotal, Hashtable bugSummaryTable, Hashtable bugSummaryTable2)
	{
		Integer tempNum=null;
		
		// Summary table
		tempNum = (Integer)bugSummaryTotal.get(bug.mCurrentStatus);
		// A status seen for the first time starts at 1.
		if (tempNum == null)                    
			bugSummaryTotal.put(bug.mCurrentStatus, new Integer(1));                
		else
		{
			tempNum = new Integer(tempNum.intValue() + 1);
			bugSummaryTotal.put(bug.mCurrentStatus, tempNum);                                    
		}                

		// Summary table 2                        
		if (bugSummaryTable.get(bug.mCurrentAssignedTo) != null)
		{                        
			Hashtable tempHashtable = (Hashtable)bugSummaryTable.get(bug.mCurrentAssignedTo);
			tempNum = (Integer)tempHashtable.get(bug.mCurrentStatus);
			if (tempNum == null)
			{
				tempHashtable.put(bug.mCurrentStatus, new Integer(1));
			}
			else
			{
				tempNum = new Integer(tempNum.intValue() + 1);
				tempHashtable.put(bug.mCurrentStatus, tempNum);                                
			}
		}
		else
		{
			Hashtable tempHashtable = new Hashtable();        
			tempHashtable.put(bug.mCurrentStatus, new Integer(1));
			bugSummaryTable.put(bug.mCurrentAssignedTo, tempHashtable);
		}

		// Summary table for time
		if (bugSummaryTable2.get(bug.mCurrentAssignedTo) == null)
		{                        
			Hashtable tempHashtable = new Hashtable();
			bugSummaryTable2.put(bug.mCurrentAssignedTo, tempHashtable);
		}

		Hashtable tempHashtable = (Hashtable)bugSummaryTable2.get(bug.mCurrentAssignedTo);

		// Only positive values are added; with none the key stays absent, which the time summary
		// shows as 0.
		if (bug.mEstimatedHours > 0)
		{
			Double tempDouble = (Double)tempHashtable.get("estimated");
			if (tempDouble != null)
			{
				tempHashtable.put("estimated", new Double(bug.mEstimatedHours + tempDouble.doubleValue()));                              
			}
			else
			{
				tempHashtable.put("estimated", new Double(bug.mEstimatedHours));
			}
		}

		if (bug.mActualHours > 0)
		{
			Double tempDouble = (Double)tempHashtable.get("actual");
			if (tempDouble != null)
			{
				tempHashtable.put("actual", new Double(bug.mActualHours + tempDouble.doubleValue()));                              
			}
			else
			{
				tempHashtable.put("actual", new Double(bug.mActualHours));
			}
		}

		// percentCount counts only bugs with a positive percent, so the average leaves 0% out: 50,
		// 0 and 100 give 150 over 2, shown as 75.0.
		if (bug.mPercentComplete > 0)
		{
			Double tempDouble = (Double)tempHashtable.get("percent");
			if (tempDouble != null)
			{
				tempHashtable.put("percent", new Double(bug.mPercentComplete + tempDouble.doubleValue()));
			}
			else
			{
				tempHashtable.put("percent", new Double(bug.mPercentComplete));
			}

			Integer tempInteger = (Integer)tempHashtable.get("percentCount");
			if (tempInteger != null)
			{
				tempHashtable.put("percentCount", new Integer(tempInteger.intValue() + 1));
			}
			else
			{
				tempHashtable.put("percentCount", new Integer(1));
			}
		}
	}

/**
 * Builds the whole list: paging links and filter text go into request and session keys, then a
 * table with the header, one row per bug on the current page, a footer, the counts summary and the
 * time summary. Every shown bug in the list feeds the summaries, including those on other pages.
 */
public static String generateBugTable(int levelIn, Vector list, String nextPage, Request req, String displayPage, boolean displayMenuLine, boolean showTotals, boolean forceOff)
	{                       		
	    	ConfigInfo configInfo = ContextManager.getConfigInfo(req);
		Hashtable prioTable = configInfo.getHashtable( ConfigInfo.PRIORITY );
		// Defaults used when no profile is found: 100% font size and 100 rows per page.
		int size = 100;
		SetDefinition setDef = getSetDefinition(req);
		
		int desiredRowsWindow=100;

		UserProfile up = null;
		
        	Vector userGroup = (Vector)req.mLongTerm.get("group");
        	Vector groups = ContextManager.getBugManager(req).getGroups(userGroup);
        	Hashtable fieldControl = configInfo.getHashtable(ConfigInfo.FIELDCONTROL);

		boolean bottomTimeSummary = false;
		
		// With no profile, up.mSize throws and the catch keeps every setting below at its default.
		try
		{
			up = (UserProfile)req.mLongTerm.get("userProfile");
			size = up.mSize; 
			
			if (up.mDisableSummary)
				showTotals = false;
				
			// the summary is left out when the assigned-to field is hidden
		    	if (showTotals)
	    		{
		    		String summaryHidden = "";
			    	if (groups!=null)
		    		{
					 // The counts summary is keyed by assigned-to, so it follows that field's
					 // control for the user's groups.
					 summaryHidden = NewBug.controlVal(req, ASSIGNEDTO, groups, fieldControl, null, false);
		    		}

			    	showTotals = !(AdminFieldControl.HIDDEN).equals(summaryHidden);
	    		}
			  
			if (!up.mDisableTimeSummary)
				bottomTimeSummary = true;
				
			if (up.mMainMenuGroupSize > 0)
				desiredRowsWindow = up.mMainMenuGroupSize;

			if (up.mDisableMainMenuGrouping)
				desiredRowsWindow = 1000000;

			// User Profile color enable/disable facility
			if (up.mDisableColorCodes)
				forceOff = true;
		}
		catch (Exception e) {}

		// These properties come from context 0, not from the request's context.
		Properties props = ContextManager.getGlobalProperties(0);
		if ("passit".equals(props.getProperty("ActiveModules")))
			desiredRowsWindow=1000000;

		AjaxWhoWhatUpdate poller = AjaxWhoWhatUpdate.getInstance( configInfo.mContextId );
		if (poller.wwAjaxEnabled())
		{
			// The poller's main-menu entry for this profile is cleared before rows are drawn.
			poller.clearMainMenuUser(up);
		}
				
		// Rows show dates with the profile's short date-time format.
		SimpleDateFormat dateFormat = ModifyBug.getShortDateTimeFormat(up);
			
		// Special behaviour parameters
      		boolean bulk = false;
		boolean unarchive = false;
		if (req.mCurrent.get("BULK")!=null)
		{
		    bulk = true;
		}
			
      		// The unarchive page shows selection boxes only: no bulk boxes, no summaries, and its
      		// own offset key.
      		if (req.mCurrent.get("UNARCHIVE")!=null)
		{
			unarchive = true;
			bulk = false;
	        	showTotals = false;
	        	bottomTimeSummary = false;
		}

		boolean noReload = false;
        	// LINK requests show only bugs named in the request as bug plus id keys, and replace
        	// the filter text.
        	if (req.mCurrent.get("LINK")!=null)
			noReload = true;
			
		int bugCounter = 0;
		int startRow = 0;
		int total = list.size();
			
		String offsetVal = (String)req.mLongTerm.get("OFFSET");
		if (unarchive)
			offsetVal = (String)req.mLongTerm.get("U-OFFSET");
                	
		if (up!=null && up.mDisableMainMenuGrouping)
			startRow = 0;
			
		// A missing or non-numeric offset keeps 0.
		try {startRow = Integer.parseInt(offsetVal);} catch (Exception e) {} 

		// An offset past the end goes back one page from the end: 250 bugs, 100 per page and
		// offset 300 give startRow 150 and endRow 250.
		if (startRow >= total )
			startRow = total-desiredRowsWindow;
		
		if (startRow < 0 )
			startRow=0;
		
		// endRow is exclusive.
		int endRow = Math.min(startRow+desiredRowsWindow, total);
			
                String filterMessage="<table cellspacing=0 cellpadding=0><tr><td>";

                // special prompt for bulk edit
                //
                if (bulk)
                    filterMessage+=setDef.mFilterStruct.toHtmlString("com.other.BulkModifyBug", up);
                else
		if (unarchive)
			filterMessage+=setDef.mFilterStruct.toHtmlString("com.other.Unarchive", up);
			else
					filterMessage+=setDef.mFilterStruct.toHtmlString(up);
                
                if (noReload)
                filterMessage = "<SUB sFilterIgnored>";
                filterMessage+="</td></tr></table>";

                // M_ALLBUGS and M_CUST are option fragments the page template places in its menus.
                if (ContextManager.getGlobalProperties(req).get("disableViewAll")==null)
                    req.mCurrent.put("M_ALLBUGS", "<option value=\"3\"><SUB sViewAllBugs>");
                
                if (displayMenuLine)
                {
                    String optionText = "<SUB sOptionMainMenuFunctionsDropdown>";
                    
                    req.mCurrent.put("M_CUST", optionText);
                    req.mLongTerm.put("M_FILTERDEF", filterMessage);
                }
                
                String pageMenu = "<table cellspacing=0 cellpadding=0><tr><td>";
                
		if (list.size() == 0)
		    {
		pageMenu+="<b><SUB sNoBugsDisplayed></b>";
		    }
		    else
                    {
			// Links to earlier pages start at 0 and step by the window: with startRow 150 they
			// read "1-" and "101-", followed by "151-250 of 250".
			if (startRow > 0)
			{
		        	for(int i_=0; i_<startRow; i_+=desiredRowsWindow)
				{
		        		pageMenu+=" <A HREF=\"<SUB URLADD>&page=" + nextPage + "&offset="+i_+"\">"+((i_)+1)+"-</a>";
	        		}
		        }
		        
		        pageMenu+=" <b>" + (startRow+1) + "-" + endRow + " of " + list.size() + "</b> ";
	                if (endRow < total)
	                {
		        	// Links to later pages start one window after startRow.
		        	for(int i_=startRow+desiredRowsWindow; i_<total; i_+=desiredRowsWindow)
		        	{
		                    pageMenu+=" <A HREF=\"<SUB URLADD>&page=" + nextPage + "&offset="+i_+"\">"+(i_+1)+"-</a>";
	        		}
		        }
                    }
			
                    pageMenu+="</td></tr></table>\n";
 			
	    		// MENUGROUPS carries the paging links unless ActiveModules is "passit", which also
	    		// put the whole list on one page above.
	    		if (!"passit".equals(props.getProperty("ActiveModules")))
				req.mCurrent.put("MENUGROUPS", "<TD width=60%>"+pageMenu+"</TD>");
                
	    		req.mCurrent.put("MENUOPTIONS", "<TD align=right> <SUB M_CUST></TD>");
                    
                    // The profile's size becomes the font size of every cell, as a percent.
                    StringBuffer buffer = new StringBuffer("<STYLE TYPE=\"text/css\">TD {font-size:"+size+"%;}</STYLE>\n");
			
                    // setting table attribute
                    //
                    buffer.append("<A NAME=\"top\"></A>\n<center>\n<table class=menu id=mainMenuTable border=0 cellspacing=0>\n");
	    	 
                    Vector columns = getColumns(configInfo, req);
                    Hashtable attributes = getAttr(req);
	            // allColumns is what the header and rows draw; columns, the user's own list,
	            // decides at the top level which of them get values.
	            Vector allColumns = ViewBug.calcAllColumns(configInfo, req, columns, attributes);
      	      int numColumns = ViewBug.getColumnSpan(allColumns, attributes);

		    buffer.append(generateBugHeader(req, allColumns, attributes, nextPage, setDef, false));

		    Hashtable bugSummaryTable = new Hashtable();
		    Hashtable bugSummaryTotal = new Hashtable();
		    Hashtable bugSummaryTable2 = new Hashtable();

		    boolean readOnly = false;
		    // readonlyGroup is passed to generateBugRow as displayColumns, so the secondary
		    // filters can take away edit links for members of a read-only group.
		    if (isReadOnly(req))
			readOnly = true;

		    boolean readonlyGroup = Group.memberOfReadonlyGroup(groups);
               	
           			if (req!=null)
				AdminColorCode.setupColorCodesByPriority( req );

				AjaxMainMenuUpdate.getInstance( configInfo.mContextId ).refreshWorkingLists();
			
				Hashtable bugIds = null;
				for(int i=0; i<list.size(); i++)
				{
					BugStruct bug = (BugStruct)list.elementAt(i);

					// children whose parent is in the list are shown under the parent
					if ( (up!=null) && (up.mShowChildren!=null) && up.mShowChildren.booleanValue()
						&& (req.mCurrent.get("GENERATECHILDTABLE_"+levelIn)==null) && (bug.mParent > 0L) )
					{
						// The id table is built on the first child found and reused for the rest
						// of the list.
						if (bugIds==null) 
						{
							bugIds = new Hashtable();
							for(int j=0; j<list.size(); j++)
							{
								BugStruct bug_ = (BugStruct)list.elementAt(j);
								bugIds.put(""+bug_.mId, bug_);
							}
						} 
											
						// A child whose parent is in the list is skipped here, to be drawn under
						// its parent; it does not advance bugCounter and is not summed, but paging
						// still counts it through i.
						if (bugIds.get(""+bug.mParent)!=null)
							continue;
					}

					boolean show = true;
					if (noReload)
					{
						show = req.mCurrent.get("bug"+bug.mId)!=null;
					}		
					
        	            // Only bugs with index in [startRow, endRow) are drawn; bugCounter, passed
        	            // as cnt, sets the stripe.
        	            if ((i >= startRow)&&(i < endRow)&&(show))
    	        	        buffer.append(generateBugRow(levelIn, req, bug, numColumns, allColumns, columns, attributes, prioTable, dateFormat, bugCounter, bulk, readOnly, readonlyGroup, displayPage, false, forceOff));
	       	            
					// Summaries take every shown bug, whatever its page.
					if (show)
						updateSummaryTables(bug, bugSummaryTotal, bugSummaryTable, bugSummaryTable2);
				
                    bugCounter++;
            	}
            
            // The footer spans allColumns.size() columns.
            buffer.append("<tr class=menuheader id=menuFooter><td colspan="+allColumns.size()+"></td></tr>");
            buffer.append("</table></center>\n");
		
			buffer.append("<BR>");

	            if (showTotals)
		    	{
	            buffer.append("<center><b><SUB sSummary>:</b><br>\n");
	            buffer.append(generateSummaryTable(configInfo, bugSummaryTotal, bugSummaryTable));
	            buffer.append("</center><BR>\n");
					}
	            
				// OK now the time summary section, for the columns the user may see
                int setEH=1,setAH=1,setPC=1;
                // Each time column defaults to shown and is hidden only when the user's groups
                // have it hidden; a failure keeps the defaults.
                try
                {
                	String onoff="";
                	if (groups!=null)
                	{
	                	onoff = NewBug.controlVal(req, MainMenu.ESTIMATEDHOURS, groups, fieldControl, null, false);
			setEH = (!(AdminFieldControl.HIDDEN).equals(onoff))?1:0;
	                	
	                	onoff = NewBug.controlVal(req, MainMenu.ACTUALHOURS, groups, fieldControl, null, false);
			setAH = (!(AdminFieldControl.HIDDEN).equals(onoff))?1:0;
	                	
	                	onoff = NewBug.controlVal(req, MainMenu.PERCENTCOMPLETE, groups, fieldControl, null, false);
			setPC = (!(AdminFieldControl.HIDDEN).equals(onoff))?1:0;
	                	}
                }
                catch( Exception e )
                {
                	ExceptionHandler.handleException( e );
                }

		// The time summary needs the profile to allow it and at least one of its three columns
		// visible.
		boolean showTimeSummary=(bottomTimeSummary)&&(setEH==1||setAH==1||setPC==1)?true:false;

                if (showTimeSummary)
                {
			buffer.append("<center><b><SUB sTimeSummary>:</b><br>\n");
	                buffer.append("<table class=summary border=0 cellspacing=0>\n");

    	            // Output our header row
        	        //
            		buffer.append("<tr class=summaryheader><th><SUB sColumnAssignedTo></th>");
	        
        	    	if (setEH==1)
            			buffer.append("<th><SUB sColumnEstimatedHours></th>");
		                
		        	if (setAH==1)
	    	        	buffer.append("<th><SUB sColumnActualHours></th>");
		                
		        	if (setPC==1)
	    	        	buffer.append("<th><SUB sColumnPercentComplete></th>");
		                
		        	buffer.append("</tr>\n");                               
	        
            		// Now that the above is printed out, we'll print out the contents
            		//
            		Hashtable tempHashtable;
		                
            		Double tempDouble, grandTotalEstimated = new Double(0), grandTotalActual = new Double(0), grandTotalPercent = new Double(0);
            		Integer tempInteger, grandTotalPercentCount = new Integer(0);
            		int counter=0;
		                
            		// Assignees come in the hashtable's key order.
            		for (Enumeration enm = bugSummaryTable2.keys(); enm.hasMoreElements();)
	            	{
	            		String arg = (String)enm.nextElement();
	            		
	                    if ((counter % 2) == 0)
	                    	buffer.append("<tr class=summaryrow1>");
	                    else
	                    	buffer.append("<tr class=summaryrow2>");
	                    
		                // Row name
	    	            //
 	               buffer.append("<th align=left>" + UserProfile.getTagString(arg, configInfo.mContextId) + "</th>");
	                    
	                    tempHashtable = (Hashtable)bugSummaryTable2.get(arg);
	                    
		                // Estimated hours
			        if (setEH==1)
			        {
	        	            tempDouble = (Double)tempHashtable.get("estimated");
			            
	    		            if (tempDouble != null)
	    		            {
	    		                buffer.append("<td align=center>"+tempDouble+"</td>");
	    		                grandTotalEstimated = new Double(grandTotalEstimated.doubleValue() + tempDouble.doubleValue());
	    		            }
	    		            else
	    		            {
	    		                buffer.append("<td align=center>0</td>");
	    		            }
	    		        }
	                    
		                // Actual hours
		        	if (setAH==1)
		        	{
		    	        	tempDouble = (Double)tempHashtable.get("actual");
		    	        	if (tempDouble != null)
		    	        	{
		            	    	buffer.append("<td align=center>"+tempDouble+"</td>");
		                	grandTotalActual = new Double(grandTotalActual.doubleValue() + tempDouble.doubleValue());
		    	        	}
		    	        	else
		    	        	{
		        	        	buffer.append("<td align=center>0</td>");
		            		}
		        	    }
		                
		                // Percent
		        	if (setPC==1)
		        	{
		        		tempDouble = (Double)tempHashtable.get("percent");
		        		tempInteger = (Integer)tempHashtable.get("percentCount");
		        		// Each assignee's percent is the average over its bugs with a positive
		        		// percent, shown with one decimal.
		        		if ((tempDouble != null) && (tempInteger != null))
		        		{
		            		NumberFormat nf = new DecimalFormat("0.0");
		            		tempDouble = new Double(tempDouble.doubleValue() / tempInteger.intValue());
		            		buffer.append("<td align=center>" + nf.format(tempDouble.doubleValue()) + "</td>");
		            		grandTotalPercent = new Double(grandTotalPercent.doubleValue() + tempDouble.doubleValue());
		            		// grandTotalPercentCount counts assignees, not bugs.
		            		grandTotalPercentCount = new Integer(grandTotalPercentCount.intValue() + 1);
		        		}
		        		else
		        		{
		            		buffer.append("<td align=center>0</td>");
		        		}
		        	}
		                 
		        	buffer.append("</tr>\n");
	                
		        	counter++;
	            	}
		                
	            	// Total row
	                if ((counter % 2) == 0)
	                	buffer.append("<tr class=summaryrow1>");
	                else
	                	buffer.append("<tr class=summaryrow2>");
			        
	                buffer.append("<th><SUB sTotal>:</th>");
			        
			        if (setEH==1)
			        {
				        buffer.append("<td align=center><b>"+grandTotalEstimated+"</b></td>");		                
				    }
				    
			        if (setAH==1)
			        {
				        buffer.append("<td align=center><b>"+grandTotalActual+"</b></td>");
		                }
			        
			        if (setPC==1)
			        {
				        // The total percent averages the assignees' averages without weighting:
				        // 75.0 and 25.0 give 50.0; a sum of 0 shows 0.
				        if (grandTotalPercent.doubleValue() > 0)
				        {
			            	NumberFormat nf = new DecimalFormat("0.0");
				        	buffer.append("<td align=center><b>"+nf.format(grandTotalPercent.doubleValue() / grandTotalPercentCount.intValue()) + "</b></td>");
				        }
				        else
				        {
				            buffer.append("<td align=center><b>0</b></td>");
				        }
		            }
			buffer.append("</tr>\n");
		                
				buffer.append("</table></center><BR>\n");   
                }
		
			// The main menu's Ajax script and the combined color CSS are added after the table is
			// built.
			AjaxMainMenuUpdate.getInstance( configInfo.mContextId ).enableAjaxMainMenuScript( req, configInfo.mContextId );
			if (req!=null)
				AdminColorCode.addComboCss( req );

                return(buffer.toString());
	}
	
        
	public static SetDefinition initSetDefinition(Request req)
	{
		// Creates a set definition for the request's context and session.
		return initSetDefinition(ContextManager.getContextId(req), req.mLongTerm);
	}

	/**
	 * Builds a fresh comparer and filter for contextId, takes SECFILTER from the session when
	 * present, and stores the result as the session's SetDefinition, replacing any earlier one.
	 */
	public static SetDefinition initSetDefinition(int contextId, Hashtable longTerm)
	{
		SetDefinition setDef = new SetDefinition();
		setDef.mBugComparer = new BugComparer(contextId);
		setDef.mFilterStruct = new FilterStruct(contextId);
		if (longTerm.get("SECFILTER")!=null)
		{
			setDef.mSecFilterVector = (Vector)longTerm.get("SECFILTER");		
		}
		
		longTerm.put("SetDefinition", setDef);
		
		return(setDef);
	}
	
	public static SetDefinition getSetDefinition(Request req) 
	{
        	// Creates the session's SetDefinition on first use, so the result is never null.
        	SetDefinition rtnVal = (SetDefinition)req.mLongTerm.get("SetDefinition");

        	if (rtnVal != null)
        		return(rtnVal);
                
        // uh oh, must be first time here
	rtnVal=initSetDefinition(req);

        
        	return(rtnVal);
    	}
    	
    	public static Vector buglistAsVectorOfLongs(Vector list)
    	{
        	// Bug ids in list order as Long objects; null gives an empty Vector.
        	Vector rtnVal = new Vector();
	        
	        if (list==null)
	        	return(rtnVal);	
        	
        	for(int i=0; i<list.size(); i++)
        	{
 	           BugStruct bug = (BugStruct)list.elementAt(i);
 	           rtnVal.addElement(new Long(bug.mId));
	        }
        
        	return(rtnVal);
    	} 

    	public static long[] buglistAsArrayOfLongs(Vector list)
    	{
        	// The same ids as a primitive array; null gives an array of length 0.
        	if (list==null)
        		return(new long[0]);

        	long[] rtnVal = new long[list.size()];
        	for(int i=0; i<list.size(); i++)
 	           rtnVal[i] = ((BugStruct)list.elementAt(i)).mId;

        	return(rtnVal);
    	}

	public void process(Request req)
	{
		// All the work is in processFull, which other pages can call directly.
		processFull(req);
	}

	public static void processFull(Request req)
	{
		// Order matters below: the filter is swapped before the list is fetched, the list is drawn
		// with it, and the user's filter is put back afterwards.
		setCurrentTab(req, "CURRENT_MAINMENU");
	
		int linkType=0;		
		FilterStruct userFilter = null;

		if (req.mCurrent.get("LINK")!=null)
		{
			linkType = 1;
		}

		
        	SetDefinition setDef = getSetDefinition(req);
        	if (setDef == null)
        	{
        		setDef = initSetDefinition(req);
        	}
        	else if (linkType==1)
		{
			// For a LINK request the user's filter is set aside and an empty one put in its place,
			// so the linked bugs are listed whatever the filter says.
			userFilter = setDef.mFilterStruct;

			// temporary empty filter while showing the linked bugs
			setDef.mFilterStruct = new FilterStruct(ContextManager.getContextId(req));

			req.mLongTerm.put("SetDefinition", setDef);
		}
	
		BugManager bugManager = ContextManager.getBugManager(req);
		
                // Without a data connection the table area shows the error and nothing else runs.
                if (bugManager.mBugStorageHelper.checkDataConnection()==false)
                {
                    req.mCurrent.put("BUGTABLE", bugManager.getDataAccessError());
                    return;
                }

		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");

		if ("clearFilter".equals( req.mCurrent.get("action")) )
		{
		        // A hookup may handle clearFilter; only a null result resets the filter to an
		        // empty one.
		        Object result = HookupManager.getInstance().callHookup("com.other.MainMenu.clearFilter", req, setDef);
		        if (result==null)
		        	setDef.mFilterStruct = new FilterStruct(bugManager.mContextId);
		}

		String off = (String)req.mCurrent.get("offset");
		// The offset is kept in the session, so later visits without one stay on the same page.
		if (off != null)
			req.mLongTerm.put("OFFSET", off);
	
		
		if (req.mCurrent.get("toggleClosed")!=null)
		{
				// toggleClosed changes the stored filter before the list is fetched.
				setDef.mFilterStruct.toggleClosed();
		}

			String v = (String)req.mCurrent.get("forwardPage");
			// A forwardPage hands the request to that page through processChain, after saving the
			// set definition and the filter text, and returns before any list is built.
			if (v!=null && v.length()>0)
			{
				req.mCurrent.put("page", v);
				
				// save our struct, setDef might change from this
				req.mLongTerm.put("SetDefinition", setDef);
				req.mCurrent.put("filterMessage", setDef.mFilterStruct.toHtmlString(up)); // default goes here
				
				req.mLongTerm.remove("chartFilterId");
				
				// Restart the HandlePage
				//
				HttpHandler.getInstance().processChain(req);
				return;
			}
		
		req.mCurrent.put("UseProjectMask", "1"); // the Project Mask panel's choice narrows the list, as on FilterBugs
		Vector bugVector = ContextManager.getBugManager(req).getBugList(setDef, req);
		
		req.mCurrent.put("filterMessage", setDef.mFilterStruct.toHtmlString(req)); // default goes here
		
        	// Level 0 marks a top-level table; sort and page links point back to this class.
        	String table = generateBugTable(0, bugVector, pageClassName, req);
		
		req.mCurrent.put("BUGTABLE", table);	

		if (linkType==1)
		{
			setDef.mFilterStruct = userFilter; // restore the user's filter
			req.mLongTerm.put("SetDefinition", setDef);
		}
		
		// The filter menu is rebuilt on every visit, so newly saved filters appear.
		getFilterMenu(req);

		// MenuRedirect's "list as PDF" choice: the list with the inline stylesheet, as a PDF file
		if (req.mCurrent.get("mainMenuAsPdf") != null)
		{
			// The PDF is built from the same filter text and table, with the skin's stylesheet
			// inline, after the placeholders are expanded.
			String css = (String) ContextManager.getGlobalProperties(req).get("styleName");
			String content = "<SUB sHEADERTOP>" + Report.getInlineCss(req, css) + "<body><SUB filterMessage><SUB BUGTABLE></body></html>";
			content = HttpHandler.subst(content, req, ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS));
			byte[] bytes = com.other.pdf.GeneratePDF.generate(content);
			// ISO-8859-1 maps each byte 0 to 255 to the char of the same value, so the string
			// holds the PDF bytes unchanged; Content-Length uses the byte count.
			req.mCurrent.put("RAW", HttpHandler.HTTP_OK + "Content-Type: application/pdf\r\nContent-Disposition: attachment; filename=list.pdf\r\n"
				+ "Content-Length: " + bytes.length + "\r\n\r\n" + new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1));
		}
	}
	
   	/**
   	 * Removes, in place, each column whose field control is HIDDEN for groups, and returns the
   	 * same vector.
   	 */
   	public static Vector checkColumnPermissions(Request req, Vector columns, Vector groups, Hashtable fieldControl)
   	{
   		for(int fieldI=0; fieldI<columns.size(); fieldI++)
   		{
    		String onoff;
    		String fieldKey=(String)columns.elementAt(fieldI);
    		
    		// A leading "H" is dropped before the lookup: "H105" is checked as 105.
    		if (fieldKey.indexOf("H") ==0)
    		{
    			fieldKey = fieldKey.substring(1);
    		}
    		
        	try
        	{
		        // Keys that are not whole numbers throw in new Integer, and those columns are
		        // kept.
		        onoff = NewBug.controlVal(req, new Integer(fieldKey), groups, fieldControl, null, false);
		        if ((AdminFieldControl.HIDDEN).equals(onoff))
       		        {
       		        	columns.removeElementAt(fieldI);
       		        	// Stepping back keeps the element that moved into the removed slot from
       		        	// being skipped.
       		        	fieldI--;
       		        }
	        }
	        catch( Exception e ) {}
	    }		        
	    
	    return(columns);
}

	/**
	 * Builds the filter drop-down and stores it in the session as filterMenu: the user's own
	 * filters sorted by name, then the system filters the user may use, marked "* ".
	 */
	public static void getFilterMenu(Request req)
	{
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		
		BugManager bugManager = ContextManager.getBugManager(req);
		
        	String loginId = "";
	        
	        if (up!=null)
        		loginId = up.mLoginId;                        
        	
		Vector personalFilters = bugManager.getFiltersForUser(loginId);
                    
	    	StringBuffer menuBuffer = new StringBuffer();

		String entityType;
		String formFilterPrompt;
        	
		String skinNo = (String)ContextManager.getGlobalProperties(req).get("skinNo");
		// Skins 6 and 7, or no skin setting, get the menu-bar style with a filter prompt; other
		// skins a form input with an empty prompt.
		if ( (skinNo!=null)&&!skinNo.equals("6")&&!skinNo.equals("7") ) 
		{
			entityType="<select class=formInput name=\"fs\" onchange=\"changeFilter();\">";
			formFilterPrompt="<option value=\"nothing\">&nbsp;";
		}
		else
		{
			entityType = "<select class=fitMenuText name=\"fs\" onchange=\"changeFilter();\">";
			formFilterPrompt="<option value=\"nothing\"><SUB sFilter> :";
		}

		menuBuffer.append(entityType);	    	
		menuBuffer.append(formFilterPrompt);
		
           	Enumeration filterEnm = new SortedEnumeration(personalFilters.elements(), new FilterNameComparer());
           	FilterStruct filterStruct = null;
           	
           	while(filterEnm.hasMoreElements())
           	{
               filterStruct = (FilterStruct)filterEnm.nextElement();
	           String filterName = new String(filterStruct.mFilterName);
               int index=-1;
               // Every CURRENT_USER, 12 characters, becomes the login placeholder, and every
               // CURRENT_GROUP, 13 characters, the user's group list or the master group.
               while((index=filterName.indexOf("CURRENT_USER"))>=0)
               {
               	filterName = filterName.substring(0,index) + "<SUB login>" + filterName.substring(index+12);
               }

               while((index=filterName.indexOf("CURRENT_GROUP"))>=0)
		{
			Vector userGroup = (Vector)req.mLongTerm.get("group");
                filterName = filterName.substring(0,index) + ((userGroup!=null)?userGroup.toString():Group.MASTERGROUP) + filterName.substring(index+13);
           	}
                // The option value is the filter id, which changeFilter submits.
                menuBuffer.append("<option value=\""+filterStruct.mFilterId +"\">"+filterName);
        }
	        
		Vector systemFilters = bugManager.getSystemFilters();
		Enumeration systemEnm = new SortedEnumeration(systemFilters.elements(), new FilterNameComparer());
		while(systemEnm.hasMoreElements())
		{
		    filterStruct = (FilterStruct)systemEnm.nextElement();
	            
		    // Only system filters the user has access to are listed.
		    if (!filterStruct.userHasAccess(req, true))
	            	continue;
			                
		    String filterName = new String(filterStruct.mFilterName);
             int index=-1;
             while((index=filterName.indexOf("CURRENT_USER"))>=0)
             {
             	filterName = filterName.substring(0,index) + "<SUB login>" + filterName.substring(index+12);
             }

             while((index=filterName.indexOf("CURRENT_GROUP"))>=0)
             {
			Vector userGroup = (Vector)req.mLongTerm.get("group");
		filterName = filterName.substring(0,index) + ((userGroup!=null)?userGroup.toString():Group.MASTERGROUP) + filterName.substring(index+13);
           	}

		    menuBuffer.append("<option value=\""+filterStruct.mFilterId +"\">* "+filterName);
                    
	    }

	    menuBuffer.append("</select>");
                
	    req.mLongTerm.put("filterMenu", menuBuffer.toString());
     }


		public static String getDescSep(SimpleDateFormat dateFormat, BugEntry be)
		{
			// Uses CRLF as the line end.
			return(getDescSep(dateFormat, be, "\r\n"));
		}

		// The separator ending with eol in place of the line break.
		public static String getDescSep(SimpleDateFormat dateFormat, BugEntry be, String eol)
		{
			String dateS="";
			if (be.mWhen!=null)
				dateS = dateFormat.format(be.mWhen);

			// Gives a space, the formatted date, a space, the author and a colon, then eol; a null
			// date leaves two spaces before the author.
			return(" "+dateS+" "+be.mWho+":"+eol);
		}

		// The separator of the ESA risk manager: the entry's date and author, without the entry
		// number the other separators follow.
		public static String getEsaDescSep(SimpleDateFormat dateFormat, BugEntry be)
		{
			// substring(1) removes only the leading space and keeps the line end.
			return(getDescSep(dateFormat, be).substring(1));
		}

	// True when the browser's User-Agent names a phone or tablet.
	public static boolean detectMobile(Request req)
	{
		String userAgent = (String)req.mCurrent.get("UserAgent");
		// A request with no UserAgent never counts as mobile.
		if (userAgent == null)
			return(false);

		String[] mobileAgents = { "Mobi", "Android", "iPhone", "iPad", "iPod", "BlackBerry", "Opera Mini", "Windows CE", "PalmSource" };
		for(int i=0; i<mobileAgents.length; i++)
		{
			// Matching is case-sensitive and by substring, so "Mobi" also matches agents naming
			// "Mobile".
			if (userAgent.indexOf(mobileAgents[i]) >= 0)
				return(true);
		}
		return(false);
	}

	// The title of a column as the list header shows it: a fixed field's title, a user field's
	// name, or a custom field's heading for the part after the point (105.2: part 2 of field 5).
	// With markCumulative a cumulative field's title gets the cumulative mark.
	public static String getRowTitle(Request req, Double column, boolean markCumulative)
	{
		// The whole part picks the column; the fraction matters only for custom fields.
		Integer nextCol = new Integer(column.intValue());
		if (nextCol.intValue() < 100)
		{
			String title = (String)mTitleTable.get(nextCol);
			// An unknown fixed column gives an empty title.
			return((title==null)?"":title);
		}

		UserField tmpField = ContextManager.getBugManager(req).getField(nextCol.intValue() - 100);
		if (tmpField == null)
			return("");

		if (tmpField.mType==UserField.CUSTOM_TYPE)
		{
			// Double.toString gives "105.2" for 105.2 and "105.0" for 105, so a whole column asks
			// for part 0.
			String tmp = column.toString();
			return(tmpField.customColumnHeading((UserProfile)req.mLongTerm.get("userProfile"), Integer.parseInt(tmp.substring(tmp.indexOf(".")+1))));
		}

		if (markCumulative && tmpField.mCumulative)
			return(tmpField.mName+"<SUB sCumTotal>");
		return(tmpField.mName);
	}

	// The menus the skin's menu bar offers: the filters and the reports.
	public static void getSkinMenus(Request req)
	{
		// Both menus end up in the session, under filterMenu and reportMenu.
		getFilterMenu(req);
		getReportMenu(req);
	}

	// The report menu, built like the filter menu: the user's reports, then the system reports
	// the user may run, marked "* ". MenuRedirect runs the one chosen (rs).
	public static void getReportMenu(Request req)
	{
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		BugManager bugManager = ContextManager.getBugManager(req);

		StringBuffer menuBuffer = new StringBuffer();
		// Choosing a report submits the form at once.
		menuBuffer.append("<select class=fitMenuText name=\"rs\" onchange=\"this.form.submit();\">");
		menuBuffer.append("<option value=\"\"><SUB sReport> :");

		// Without a profile only system reports are listed.
		if (up != null)
		{
			Enumeration reportEnm = new SortedEnumeration(bugManager.getReportsForUser(up.mLoginId).elements(), new ReportComparer());
			while(reportEnm.hasMoreElements())
			{
				ReportStruct rs = (ReportStruct)reportEnm.nextElement();
				// Report names are escaped; option values are report ids.
				menuBuffer.append("<option value=\""+rs.mReportId+"\">"+ModifyBug.escapeHTML(rs.mReportName));
			}
		}

		Enumeration systemEnm = new SortedEnumeration(bugManager.getSystemReports().elements(), new ReportComparer());
		while(systemEnm.hasMoreElements())
		{
			ReportStruct rs = (ReportStruct)systemEnm.nextElement();
			if (rs.userHasAccess(req, true))
				menuBuffer.append("<option value=\""+rs.mReportId+"\">* "+ModifyBug.escapeHTML(rs.mReportName));
		}

		menuBuffer.append("</select>");
		// The menu is kept in the session for the skin's menu bar.
		req.mLongTerm.put("reportMenu", menuBuffer.toString());
	}
}
