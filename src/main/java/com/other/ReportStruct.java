/*
 * Holds one report definition and moves it between three forms: a line-oriented "Key: value" text
 * that decodeRepInfo parses and toString/encodeRepInfo writes, the HTML form fields of a Request
 * that populateReportStruct reads, and the request's mCurrent map that populateRequest fills for
 * redisplay. All of these share the public fields below, and each writer leaves most fields at
 * their declared defaults unless the source has a value. The context id given to the constructor
 * must be set before decoding, because decoding uses it for ContextManager lookups, UserProfile
 * and FilterStruct. When a custom ReportAction class name is present, both request-side methods
 * load it by reflection last, so it sees and may override every standard field.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/******************************************************************************
 * Class storing report construction information
 *
 *****************************************************************************
 */
public class ReportStruct implements Cloneable {

	static public int PORTRAIT=1;
	static public int LANDSCAPE=2;

	static public String TITLE_DEFAULT="default";
	static public String TITLE_CUSTOM_TEXT="customtext";
	static public String TITLE_CUSTOM_HTML="customhtml";

	/**
	 * Number of chart slots; populateReportStruct reads form fields chart1 through chart4.
	 */
	static public int ChartMax=4;
	/**
	 * Suffixes combined with a slot number into form field and chart attribute names, such as
	 * chart2Width.
	 */
	static public String chartOptions[]={"ReverseAxes","ShowPercent","ShowValue","HideTitle","Width","Height"};

	/**
	 * Values for mSystemReportType, tested in userHasAccess: everyone, the listed users and
	 * groups, or administrators only.
	 */
	static public int ALLUSERS=0;
	static public int SELECTEDUSERS=1;
	static public int HIDDEN=2;
	
	public boolean mSystemReport = false;
	public int mSystemReportType = ReportStruct.ALLUSERS;
	/**
	 * Login names and group names that may see a SELECTEDUSERS system report; each is written as
	 * its own repeated line by toString.
	 */
	public Vector mSystemReportVisibleToUsers = null;
	public Vector mSystemReportVisibleToGroups = null;

	public UserProfile mUserProfile = null;
	// CustomReport is the fully-qualified classname of a subclass of
	// ReportAction.  If non-null, some of this information may be
	// ignored.
	public String mCustomReport = null;
	
	public long mReportId = -1;
	public String mReportName = null;
	public String mReportOwner = null;
	public String mFilename;
	public Integer mHeading1 = null;
	public Integer mHeading2 = null;
	public Integer mHeading3 = null;
	public Integer mSortBy1 = null;
	public Integer mSortBy2 = null;
	public Vector mSortOrder = null;
	public Vector mSortByGroup = null;
	public Vector mSelectColumns = null;
	public Hashtable mAttributes = null;
	public boolean mShowChildren = false;
	public boolean mShowSpacer = false;
	public boolean mRemoveFullWidth = false;
	/**
	 * Report style number; populateRequest turns it into a "reportStyleNSelected" key, so style 2
	 * marks reportStyle2Selected.
	 */
	public int mStyle = 1;
	public String mRepTitle = null;
	public String mReportHeader = null;
	public String mReportFooter = null;
	public int mPageBreaks = 1;
	public boolean mPrintFormat = false;
	public boolean mDisableColorCodes = false;
	public boolean mShowReportTitle = true;
	public boolean mShowReportHeadings = false;
	public boolean mShowReportDate = true;
	public boolean mTotalsOnBottom = false;
	public boolean mTotalsByHeader = false;
	public Vector mTotalFields = null;
	/**
	 * Values at or below zero mean unset and are not written by toString.
	 */
	public int mSortByHeaderTotals = -1;
	/**
	 * Index into TOTAL_FUNCTIONS; a nonzero value is the only case toString writes it.
	 */
	public int mTotalFunction=TOTAL;
	public static final int TOTAL=0;
	public static final int AVERAGE=1;
	public static final int MAX=2;
	/**
	 * Ordered so that the positions match the TOTAL, AVERAGE and MAX constants 0, 1 and 2.
	 */
	public static final String[] TOTAL_FUNCTIONS={"Total", "Average", "Maximum"};

	public int mSummaryTopField = 0;
	public int mSummaryLeftField = 0;

	public Vector mSummaryTopValues = null;
	public Vector mSummaryLeftValues = null;

	/**
	 * Defaults to 1, and toString omits the line when the value is still 1.
	 */
	public int mSummaryBaseField = 1;

	/**
	 * Chart settings keyed like form field names, for example chart1Type=pie; created here so
	 * every constructor path has a non-null table.
	 */
	public Hashtable mChartAttributes = new Hashtable();
	
	public String mMetricType = null;
	public int mMetricField = 0;
	public RelativeDate mMetricEffectiveDate1 = null;
	public RelativeDate mMetricEffectiveDate2 = null;
	public RelativeDate mMetricEffectiveDate3 = null;

	public FilterStruct mFilter = null;
	public boolean mAlwaysUseCurrentFilter = false;
	public int mContextId = -1;

	RelativeDate mDisplayEntriesAfter = null;
	Vector mDisplayEntriesMadeByUser = null;
	/**
	 * -1 means no limit; only positive values are saved and put back into the request.
	 */
	int mDisplayLastEntries=-1;
	int mSummaryReportDatePeriod=Chart.MONTH;
	boolean mMapReport=false;
	
	/**
	 * Records the context that later lookups depend on and seeds header and footer with
	 * substitution placeholders, which populateReportStruct replaces with whatever the form sends.
	 */
	public ReportStruct(int contextId)
	{
		mContextId = contextId;
		// Initialize the defaults here.
		mReportHeader = "<SUB sRepHeaderDefault>";
		mReportFooter = "<SUB sRepFooterDefault>";
	}

	/**method:                readVector
	 * description:     read a vector saved as memory dump
	 * parameters:          
	 * returns:             vector
	 */
	public static Vector readVector(BufferedReader br) throws IOException
	{
		// Writers put the label and an opening "[" on separate lines; the label line was already
		// read by the caller, so this skips the "[" line before collecting items until "]" or end
		// of input.
		br.readLine(); // the List declaration
		String mline = br.readLine();
		Vector ret = new Vector();
		while (mline != null && !mline.equals("]")) {
			ret.addElement(mline);
			mline = br.readLine();
		}
		return ret;
	}

	/**method:              userHasAccess
	 * description:        determine whether the current user has the rights to display this report 
	 */
	public boolean userHasAccess(Request req, boolean mainReportDropdown){
		// Any mSystemReportType other than the three known values falls through to the final
		// false.
		if (mSystemReportType==ReportStruct.ALLUSERS) return true;
		else if (mSystemReportType==ReportStruct.HIDDEN) {
			//  user is an administrator and its not a main report listing dropdown
			if (mainReportDropdown||(req==null)||req.mLongTerm.get("ADMIN")==null) return false;
			else return true;
		} else if (mSystemReportType==ReportStruct.SELECTEDUSERS) {
			// This branch reads req without a null check, so a SELECTEDUSERS report needs a real
			// request and a "group" vector in its long-term map.
			String login = req.getAttribute("login");
			// user is an administrator and its not a main report listing dropdown
			if (!mainReportDropdown && (req.mLongTerm.get("ADMIN")!=null)) {return true;}
			
			if (mSystemReportVisibleToUsers!=null) {
				// specific login calling
				if (mSystemReportVisibleToUsers.contains(login)) return true;
			}

			// Grants access when any group of the user is in the visible groups list; for example
			// groups [dev, qa] match a list containing qa.
			Vector groupNames = (Vector)req.mLongTerm.get("group");
			// Check by groups
			String groupName = null;
			
			for (int i=0; i<groupNames.size(); i++) {
				groupName=(String)groupNames.elementAt(i);
				if (mSystemReportVisibleToGroups!=null && mSystemReportVisibleToGroups.contains(groupName))
					return true;
			}
		}
		return false;
	}

	/**
	 * Parses the text written by toString, resetting every list and attribute table first so
	 * nothing survives from an earlier decode; unknown keys and blank lines are skipped, and the
	 * reader is closed at the end, so callers must not read from it afterwards.
	 */
	public void decodeRepInfo(BufferedReader br)
		throws IOException
	{
		String line;
		int maxFullRowLength=-1;
		mSelectColumns = new Vector();
		mSortOrder = new Vector();
		mSortByGroup = new Vector();
		mAttributes = new Hashtable();
		mTotalFields = new Vector();
		mSystemReportVisibleToUsers = new Vector();
		mSystemReportVisibleToGroups =  new Vector();
		mDisplayEntriesMadeByUser = new Vector();
		line=br.readLine();
		// The first line is consumed before the loop and taken as the id: for "Id: 42" the colon
		// is at index 2, so the substring from 4 is "42".
		if (line!=null)	mReportId = new Long(line.substring(line.indexOf(":") +2)).longValue();
		// A profile built only from the context id, used as the fallback for parsing saved
		// relative dates that are not plain millisecond numbers.
		UserProfile t_up = new UserProfile(mContextId);
		while ((line = br.readLine()) != null) {
			if (line.trim().length() == 0) continue;
			if (line.indexOf("Id: ") == 0) {
				mReportId = new Long( line.substring(4) ).longValue();
			} else if (line.indexOf("ReportName: ") == 0) {
				mReportName = line.substring(12);
			} else if (line.indexOf("CustomReport: ") == 0) {
				mCustomReport = line.substring(14);
			} else if (line.indexOf("ReportOwner: ") == 0) {
				mReportOwner = line.substring(13);
			} else if (line.indexOf("SystemReport: ") == 0) {mSystemReport=true;
			} else if (line.indexOf("SystemReportType: ") == 0) {mSystemReportType = new Integer(line.substring(18)).intValue();
			} else if (line.indexOf("SystemReportVisibleToUsers: ") == 0) {mSystemReportVisibleToUsers.addElement(line.substring(28));
			} else if (line.indexOf("SystemReportVisibleToGroups: ") == 0) {mSystemReportVisibleToGroups.addElement(line.substring(29));
			} else if (line.indexOf("Heading1: ") == 0) {
				mHeading1 = new Integer(line.substring(10));
			} else if (line.indexOf("Heading2: ") == 0) {
				mHeading2 = new Integer(line.substring(10));
			} else if (line.indexOf("Heading3: ") == 0) {
				mHeading3 = new Integer(line.substring(10));
			} else if (line.indexOf("SortBy1: ") == 0) {
				mSortBy1 = new Integer(line.substring(9));
			} else if (line.indexOf("SortBy2: ") == 0) {
				mSortBy2 = new Integer(line.substring(9));
		    } else if (line.indexOf("Style: ") == 0) {
				mStyle = new Integer(line.substring(7)).intValue();
		    } else if (line.indexOf("ReportTitle: ") == 0) {
				// Convert ReportTitle to the new style
				String oldTitle = line.substring(13);
				// Reads the older single title key: a value other than the default placeholder
				// becomes mRepTitle and switches the title mode attribute to custom HTML; the
				// placeholder leaves both untouched.
				if (!"<SUB sRepTitleDefault>".equals(oldTitle)) {
					mRepTitle = oldTitle;
					mAttributes.put("ShowReportTitle", TITLE_CUSTOM_HTML);
				}
		    } else if (line.indexOf("RepTitle: ") == 0) {
				mRepTitle = line.substring(10);
		    } else if (line.indexOf("ReportHeader: ") == 0) {
				mReportHeader = line.substring(14);
		    } else if (line.indexOf("ReportFooter: ") == 0) {
				mReportFooter = line.substring(14);
		    } else if (line.indexOf("PageBreaks: ") == 0) {
				mPageBreaks = new Integer(line.substring(12)).intValue();
		    } else if (line.indexOf("PrintFormat: ") == 0) {
				mPrintFormat = (new Boolean(line.substring(13))).booleanValue();
		    } else if (line.indexOf("DisableColorCodes: ") == 0) {
				mDisableColorCodes = (new Boolean(line.substring(19))).booleanValue();
		    } else if (line.indexOf("ShowReportTitle: ") == 0) {
				mShowReportTitle = (new Boolean(line.substring(17))).booleanValue();
		    } else if (line.indexOf("ShowReportHeadings: ") == 0) {
				mShowReportHeadings = (new Boolean(line.substring(20))).booleanValue();
		    } else if (line.indexOf("ShowReportDate: ") == 0) {
				mShowReportDate = (new Boolean(line.substring(16))).booleanValue();
		    } else if (line.indexOf("DisplayEntriesAfter: ") == 0) {
				String val=line.substring(21);
				// A numeric value is treated as a timestamp; anything else, including text that
				// does not parse as a long, is handed to RelativeDate with the fallback profile.
				try {
					mDisplayEntriesAfter = new RelativeDate(Long.parseLong(val));
				} catch (Exception e){mDisplayEntriesAfter = new RelativeDate(t_up,val);}
		    } else if (line.indexOf("DisplayEntriesMadeByUser: ") == 0) {
				mDisplayEntriesMadeByUser.addElement(line.substring(26));
		    } else if (line.indexOf("SummaryReportDatePeriod: ") == 0) {
				mSummaryReportDatePeriod = new Integer(line.substring(25)).intValue();
		    } else if (line.indexOf("DisplayLastEntries: ") == 0) {
				mDisplayLastEntries = new Integer(line.substring(20)).intValue();
		    } else if (line.indexOf("ShowChildren: ") == 0) {
				mShowChildren = (new Boolean(line.substring(14))).booleanValue();
		    } else if (line.indexOf("ShowSpacer: ") == 0) {
				mShowSpacer = (new Boolean(line.substring(12))).booleanValue();
		    } else if (line.indexOf("RemoveFullWidth: ") == 0) {
				mRemoveFullWidth = (new Boolean(line.substring(17))).booleanValue();
		    } else if (line.indexOf("MaxSubjectLength: ") == 0) {
				// Stored as a per-column maximum length attribute, with the key "ml-" plus the
				// subject column id.
				mAttributes.put("ml-" + MainMenu.SUBJECT, line.substring(18));
		    } else if (line.indexOf("MaxDescLength: ") == 0) {
				mAttributes.put("ml-" + MainMenu.DESCRIPTION, line.substring(15));
		    } else if (line.indexOf("MaxFullRowLength: ") == 0) {
				// Saved as a single value; save for when we read SelectRowColumns
				maxFullRowLength = Integer.parseInt(line.substring(18));
		    } else if (line.indexOf("Wrap: ") == 0) {
				// A Wrap line turns on wrapping for the fixed subject and description columns,
				// then for every configured field whose UserField type is textarea or string.
				mAttributes.put("WrapCheck" + MainMenu.SUBJECT, MainMenu.SUBJECT + "");
				mAttributes.put("WrapCheck" + MainMenu.DESCRIPTION, MainMenu.DESCRIPTION + "");
				mAttributes.put("WrapCheck" + MainMenu.LASTDESCRIPTION, MainMenu.LASTDESCRIPTION + "");
				mAttributes.put("WrapCheck" + MainMenu.FIRSTDESCRIPTION, MainMenu.FIRSTDESCRIPTION + "");
				ConfigInfo ci = ContextManager.getConfigInfo(mContextId);
				BugManager bm = ContextManager.getBugManager(mContextId);
				Hashtable userFields = ci.getHashtable(ConfigInfo.FIELDS);
				Hashtable fieldStruct=bm.getFieldTable();

				Enumeration e = userFields.keys();
				while (e.hasMoreElements()) {
					String fname = (String)e.nextElement();
					// Configured field names without an entry in the field table are skipped.
					UserField uf = (UserField)fieldStruct.get(fname);
					if (uf!=null&&(uf.mType==UserField.TEXTAREA_TYPE||uf.mType==UserField.STRING_TYPE)) {
						mAttributes.put("WrapCheck" + uf.mId, uf.mId + "");
					}
				}
		    } else if (line.indexOf("DescSep: ") == 0) {
				mAttributes.put("SepCheck" + MainMenu.DESCRIPTION, MainMenu.DESCRIPTION + "");
		    } else if (line.indexOf("AlwaysUseCurrentFilter: ") == 0) {
				mAlwaysUseCurrentFilter = (new Boolean(line.substring(24))).booleanValue();
		    } else if (line.indexOf("MapReport: ") == 0) {
				mMapReport = (new Boolean(line.substring(11))).booleanValue();
		    } else if (line.indexOf("Filter: ") == 0) {
				// Hands the same reader to the filter parser, which continues through the
				// following lines; this loop resumes at whatever line the filter parser stops
				// after.
				mFilter = new FilterStruct( mContextId);
				mFilter.decodeFltInfo(br);
		    } else if (line.indexOf("SelectColumns: ") == 0) {
				// Same layout as readVector: skip the "[" line and collect entries until "]",
				// replacing the list cleared at the start.
				br.readLine();	       // get rid of the List declaration
				String mline = br.readLine();
				mSelectColumns = new Vector(); // start a new list
				while (mline != null && !mline.equals("]")) {
					mSelectColumns.addElement(mline);
					mline = br.readLine();
				}
			} else if (line.indexOf("SortByGroup: ") == 0) {
				br.readLine();	       // get rid of the List declaration
				String mline = br.readLine();
				mSortByGroup = new Vector();
				while (mline != null && !mline.equals("]")) {
					mSortByGroup.addElement(mline);
					mline = br.readLine();
				}
		    } else if (line.indexOf("SortOrder: ") == 0) {
				br.readLine();	       // get rid of the List declaration
				String mline = br.readLine();
				mSortOrder = new Vector();
				while (mline != null && !mline.equals("]")) {
					mSortOrder.addElement(mline);
					mline = br.readLine();
				}
		    } else if (line.indexOf("SelectRowColumns: ") == 0) {
		    	br.readLine();	       // get rid of the List declaration
				String mline = br.readLine();
				while (mline != null && !mline.equals("]")) {
					// Each row column becomes a RowCheck attribute; with MaxFullRowLength 80 and
					// columns 5 and 7, the table gains RowCheck5=5, ml-5=80, RowCheck7=7 and
					// ml-7=80.
					mAttributes.put("RowCheck" + mline, mline);
					if (maxFullRowLength > -1) {
						// Apply the saved maximum length to every row column.
						mAttributes.put("ml-" + mline, maxFullRowLength + "");
					}
					mline = br.readLine();
				}
		    } else if (line.indexOf("Attributes: ") == 0) {
				// Replaces the whole table, so attributes added earlier in the same parse by the
				// older keys above are discarded when an Attributes line follows them.
				mAttributes = new Hashtable();
		    	// Tokens are split on spaces, so keys and values cannot contain spaces; each value
		    	// starts after the first '=', so "a=b=c" stores a → "b=c", and a token without '='
		    	// throws StringIndexOutOfBoundsException.
		    	StringTokenizer toke = new StringTokenizer(line.substring(12), " " );
		    	while (toke.hasMoreTokens()) {
		    		String item = toke.nextToken();
		    		int index = item.indexOf("=");
		    		mAttributes.put(item.substring(0,index), item.substring(index+1));
		    	}
		    } else if (line.indexOf("TotalFields: ") == 0) {
				// Tolerates an absent list: without a TotalFields line the empty vector made above
				// stays.
				mTotalFields = readVector(br);
		    } else if (line.indexOf("TotalsOnBottom: ") == 0) {
				mTotalsOnBottom = (new Boolean(line.substring(16))).booleanValue();
		    } else if (line.indexOf("TotalsByHeader: ") == 0) {
		    	mTotalsByHeader = (new Boolean(line.substring(16))).booleanValue();
		    } else if (line.indexOf("SortByHeaderTotals: ") == 0) {
				mSortByHeaderTotals = new Integer(line.substring(20)).intValue();
		    } else if (line.indexOf("TotalFunction: ") == 0) {
		    	mTotalFunction = Integer.parseInt(line.substring(15));
		    } else if (line.indexOf("SummaryTopField: ") == 0) {
		    	mSummaryTopField = Integer.parseInt(line.substring(17));
		    } else if (line.indexOf("SummaryLeftField: ") == 0) {
		    	mSummaryLeftField = Integer.parseInt(line.substring(18));
		    } else if (line.indexOf("SummaryBaseField: ") == 0) {
		    	mSummaryBaseField = Integer.parseInt(line.substring(18));
			} else if (line.indexOf("LeftSummaryValues: ") == 0) {
				mSummaryLeftValues = readVector(br);
			} else if (line.indexOf("TopSummaryValues: ") == 0) {
				mSummaryTopValues = readVector(br);
		    } else if (line.indexOf("ShowChart: ") == 0) {
		    	// N.B.: This should be (&& ! custom report) !!
				boolean mShowChart = (new Boolean(line.substring(11))).booleanValue();
				// Older flag: true sets up a pie and a pareto chart, plus a stacked chart when a
				// first heading was already read earlier in the input.
				if (mShowChart) {
					mChartAttributes.put("chart1Type", "pie");
					mChartAttributes.put("chart2Type", "pareto");
					if (mHeading1!=null) mChartAttributes.put("chart3Type", "stacked");
				}
		    } else if (line.indexOf("ChartAttributes: ") == 0) {
		    	String attribs = line.substring(17);
		    	StringTokenizer tokeR = new StringTokenizer(attribs, " " );
		    	while (tokeR.hasMoreTokens()) {
		    		String item = tokeR.nextToken();
		    		// Only tokens that split into exactly one key and one non-empty value are
		    		// kept; "chart1Width=" or "a=b=c" are dropped silently.
		    		String[] keyval = item.split("=");
		    		if (keyval.length==2) {
		    			mChartAttributes.put(keyval[0], keyval[1]);
		    		}
		    	}
		    } else if (line.indexOf("MetricType: ") == 0) {
		    	mMetricType = line.substring(12);
		    } else if (line.indexOf("MetricField: ") == 0) {
		    	mMetricField = Integer.parseInt(line.substring(13));
		    	// A metric field implies the trend report class when no custom report was read;
		    	// because toString writes CustomReport near the top and MetricField last, a saved
		    	// custom class name is kept.
		    	if (mCustomReport==null || mCustomReport.length()<=0)
		    		mCustomReport = "com.other.reports.TrendReport";
		    } else if (line.indexOf("MetricEffectiveDate1: ") == 0) {
		    	// Same numeric-then-relative parsing as DisplayEntriesAfter, applied to each of
		    	// the three metric dates.
		    	String str = line.substring(22);
		    	try{
		    		mMetricEffectiveDate1 = new RelativeDate(Long.parseLong(str));
				}catch(Exception ex){mMetricEffectiveDate1 = new RelativeDate(t_up,str);}
		    } else if (line.indexOf("MetricEffectiveDate2: ") == 0) {
		    	String str = line.substring(22);
		    	try{
		    		mMetricEffectiveDate2 = new RelativeDate(Long.parseLong(str));
				}catch(Exception ex){mMetricEffectiveDate2 = new RelativeDate(t_up,str);}
		    } else if (line.indexOf("MetricEffectiveDate3: ") == 0) {
		    	String str = line.substring(22);
		    	try{
		    		mMetricEffectiveDate3 = new RelativeDate(Long.parseLong(str));
				}catch(Exception ex){mMetricEffectiveDate3 = new RelativeDate(t_up,str);}
			} 
		}
		br.close();
	}

	/**method:                writeVector
	 * description:     write List declaration into a string
	 * parameters:          
	 * returns:                
	 */
	public static String writeVector(String label, Vector list)
	{
		// Produces a leading newline, the label, a space, then "[" on its own line, one line per
		// element and a closing "]", the layout readVector expects; for label "X:" and [a, b] it
		// gives "\nX: \n[\na\nb\n]".
		StringBuffer ret = new StringBuffer( "\n" + label + " \n[" );
		Enumeration e = list.elements();
		while (e.hasMoreElements()) {
			Object next = e.nextElement();
			ret.append("\n" + next);
		}
		ret.append("\n]");
		return ret.toString();
	}

	/**
	 * The saved form is exactly the toString text, which decodeRepInfo reads back.
	 */
	public String encodeRepInfo()
		throws IOException
	{
		return toString();
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		// The id goes first because decodeRepInfo reads the first line as the id before its loop;
		// name and owner are always written, so a null becomes the text "null".
		ret.append("Id: " + mReportId + "\nReportName: " + mReportName + "\nReportOwner: " + mReportOwner);
		if (mCustomReport != null) ret.append("\nCustomReport: " + mCustomReport);
		// The system report type is only saved together with the flag; the visibility lists below
		// are saved whenever present.
		if (mSystemReport){
			ret.append("\nSystemReport: true");
			ret.append("\nSystemReportType: " + mSystemReportType);
		}
		if (mSystemReportVisibleToUsers!=null) {
			for (int c=0; c<mSystemReportVisibleToUsers.size(); c++) {
				ret.append("\nSystemReportVisibleToUsers: " + mSystemReportVisibleToUsers.elementAt(c));
			}
		}
		if (mSystemReportVisibleToGroups!=null) {
			for (int c=0; c<mSystemReportVisibleToGroups.size(); c++) {
				ret.append("\nSystemReportVisibleToGroups: " + mSystemReportVisibleToGroups.elementAt(c));
			}
		}
		if (mHeading1 != null) ret.append("\nHeading1: " + mHeading1.intValue());
		if (mHeading2 != null) ret.append("\nHeading2: " + mHeading2.intValue());
		if (mHeading3 != null) ret.append("\nHeading3: " + mHeading3.intValue());
		if (mSortBy1 != null) ret.append("\nSortBy1: " + mSortBy1.intValue());
		if (mSortBy2 != null) ret.append("\nSortBy2: " + mSortBy2.intValue());
		// Most optional values are written only when set or non-default, so decoding a missing
		// line leaves the field default; ShowReportTitle, ShowReportDate and
		// AlwaysUseCurrentFilter are always written, which lets a false survive over a default of
		// true.
		ret.append("\nStyle: " + mStyle);
		if (mRepTitle != null) ret.append("\nRepTitle: " + mRepTitle);
		if (mReportHeader != null) ret.append("\nReportHeader: " + mReportHeader);
		if (mReportFooter != null) ret.append("\nReportFooter: " + mReportFooter);
		ret.append("\nPageBreaks: " + mPageBreaks);
		if (mPrintFormat) ret.append("\nPrintFormat: " + mPrintFormat);
		if (mDisableColorCodes) ret.append("\nDisableColorCodes: " + mDisableColorCodes);
		ret.append("\nShowReportTitle: " + mShowReportTitle);
		if (mShowReportHeadings) ret.append("\nShowReportHeadings: " + mShowReportHeadings);
		ret.append("\nShowReportDate: " + mShowReportDate);

		if (mDisplayEntriesAfter != null) ret.append("\nDisplayEntriesAfter: " + mDisplayEntriesAfter.encodeVal());
		if (mDisplayEntriesMadeByUser != null)
			for (int c=0; c<mDisplayEntriesMadeByUser.size(); c++) {
				ret.append("\nDisplayEntriesMadeByUser: " + mDisplayEntriesMadeByUser.elementAt(c));
			}
			
		if (mDisplayLastEntries > 0) ret.append("\nDisplayLastEntries: " + mDisplayLastEntries);
		if (mSummaryReportDatePeriod > 0) ret.append("\nSummaryReportDatePeriod: " + mSummaryReportDatePeriod);
		if (mShowChildren)  ret.append("\nShowChildren: " + mShowChildren);
		if (mShowSpacer)  ret.append("\nShowSpacer: " + mShowSpacer);
		if (mRemoveFullWidth)  ret.append("\nRemoveFullWidth: " + mRemoveFullWidth);
		ret.append("\nAlwaysUseCurrentFilter: " + mAlwaysUseCurrentFilter);
		if (mMapReport) ret.append("\nMapReport: " + mMapReport);

		if (mFilter != null) {
			// The filter's own encoding sits between this start line and the break marker line
			// that ends it.
			ret.append("\nFilter: start\r\n");
			ret.append(mFilter.encodeFltInfo());
			ret.append("<-- BREAK -- filter ends -->\r\n");
		}
		if (mAttributes != null && mAttributes.size() > 0) {
			// Written as one line of space-separated key=value pairs in Hashtable enumeration
			// order, which decodeRepInfo splits on spaces.
			ret.append("\nAttributes:");
			Enumeration e = mAttributes.keys();
			while( e.hasMoreElements() ) {
				String key = (String)e.nextElement();
				String val = (String)mAttributes.get( key );
				ret.append(" " + key + "=" + val);
			}
		}
		// The four lists are always written, even when null, as an empty "[" ... "]" block, so a
		// decode always finds them.
		ret.append("\nSelectColumns: \n[");
		if (mSelectColumns != null) {
			Enumeration e = mSelectColumns.elements();
			while (e.hasMoreElements()) {
				Object next = e.nextElement();
				ret.append("\n" + next);
			}
		}
		ret.append("\n]");
		ret.append("\nSortOrder: \n[");
		if (mSortOrder != null) {
			Enumeration e = mSortOrder.elements();
			while (e.hasMoreElements()) {
				Object next = e.nextElement();
				ret.append("\n" + next);
			}
		}
		ret.append("\n]");
		ret.append("\nSortByGroup: \n[");
		if (mSortByGroup != null) {
			Enumeration e = mSortByGroup.elements();
			while (e.hasMoreElements()) {
				Object next = e.nextElement();
				ret.append("\n" + next);
			}
		}
		ret.append("\n]");
		ret.append("\nTotalFields: \n[");
		if (mTotalFields != null) {
			Enumeration e = mTotalFields.elements();
			while (e.hasMoreElements()) {
				Object next = e.nextElement();
				ret.append("\n" + next);
			}
		}
		ret.append("\n]");
		if (mTotalsOnBottom) ret.append("\nTotalsOnBottom: " + mTotalsOnBottom);
		if (mTotalsByHeader) ret.append("\nTotalsByHeader: " + mTotalsByHeader);
		if (mSortByHeaderTotals > 0) ret.append("\nSortByHeaderTotals: " + mSortByHeaderTotals);
		if (mTotalFunction !=0 ) ret.append("\nTotalFunction: " + mTotalFunction);

		if (mSummaryTopField!=0) ret.append("\nSummaryTopField: " + mSummaryTopField);
		if (mSummaryLeftField!=0) ret.append("\nSummaryLeftField: " + mSummaryLeftField);
		if (mSummaryBaseField!=1) ret.append("\nSummaryBaseField: " + mSummaryBaseField);

		if (mSummaryLeftValues != null && mSummaryLeftValues.size() > 0) {
			// Summary value lists use writeVector and are skipped when empty, leaving them null
			// after a decode.
			ret.append(writeVector("LeftSummaryValues:",mSummaryLeftValues));
		}
		if (mSummaryTopValues!= null &&  mSummaryTopValues.size() > 0) {
			ret.append(writeVector("TopSummaryValues:",mSummaryTopValues));
		}
		if (mChartAttributes != null && mChartAttributes.size() > 0) {
			ret.append("\nChartAttributes:");
			Enumeration e = mChartAttributes.keys();
			while( e.hasMoreElements() ) {
				String key = (String)e.nextElement();
				String value = (String)mChartAttributes.get( key );
				// Empty values are left out, matching decodeRepInfo, which drops pairs without a
				// value.
				if (value.length()>0) {
					ret.append(" " + key + "=" + value);
				}
			}
		}
		if (mMetricType!=null)
			ret.append("\nMetricType: " + mMetricType);
		if (mMetricEffectiveDate1!=null) 
				ret.append("\nMetricEffectiveDate1: " + mMetricEffectiveDate1.encodeVal());
		if (mMetricEffectiveDate2!=null) 
			ret.append("\nMetricEffectiveDate2: " + mMetricEffectiveDate2.encodeVal());
		if (mMetricEffectiveDate3!=null) 
			ret.append("\nMetricEffectiveDate3: " + mMetricEffectiveDate3.encodeVal());
		// Written after CustomReport so the trend report default in decodeRepInfo applies only
		// when no custom class was saved.
		if (mMetricField!=0)
			ret.append("\nMetricField: " + mMetricField);
		return ret.toString();
	}

	/**method:                populateReportStruct
	 * description:     populate the report Structs based on the request
	 * parameters:          
	 * returns:                the populated report struct
	 */
	static public ReportStruct populateReportStruct(Request req, Vector selectedColumns, Hashtable selectedAttributes)
	{
		// Builds a new struct from submitted form fields; the caller's column list and attribute
		// table are stored directly, and attributes set below are put into that same table.
		ReportStruct rs = new ReportStruct(ContextManager.getContextId(req));
		rs.mSelectColumns = selectedColumns;
		rs.mAttributes = selectedAttributes;
		// The presence of a SystemReport field marks a system report; a missing or "allUsers" type
		// means all users, "selectedUsers" means the lists below, any other value hidden.
		if (req.mCurrent.get("SystemReport")!=null) {
			rs.mSystemReport=true;
			String systemReportType=req.getAttribute("systemReportType");
			if (systemReportType==null || systemReportType.equals("allUsers")) rs.mSystemReportType=FilterStruct.ALLUSERS;
			else if (systemReportType.equals("selectedUsers")) rs.mSystemReportType=FilterStruct.SELECTEDUSERS;
			else rs.mSystemReportType=FilterStruct.HIDDEN; 
			rs.mSystemReportVisibleToUsers = FilterStruct.getCriteriaVector(req, "mSystemReportVisibleToUsers");
			rs.mSystemReportVisibleToGroups = FilterStruct.getCriteriaVector(req, "mSystemReportVisibleToGroups");
		} 
		
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		// One try covers all three headings, so an unparseable heading1 leaves heading2 and
		// heading3 null even when they are valid numbers.
		try {
			rs.mHeading1 = new Integer(req.getAttribute("heading1"));
			rs.mHeading2 = new Integer(req.getAttribute("heading2"));
			rs.mHeading3 = new Integer(req.getAttribute("heading3"));
		}
		catch (Exception ex) {}
		try {
			rs.mSortBy1 = new Integer(req.getAttribute("sort1"));
			rs.mSortBy2 = new Integer(req.getAttribute("sort2"));
		}
		catch (Exception ex) {}
		try {
			rs.mStyle = new Integer(req.getAttribute("reportStyle")).intValue();
		}
		catch (Exception ex) {}
		try {
			rs.mSummaryLeftField = Integer.parseInt(req.getAttribute("leftheading"));
		}
		catch (Exception ex) {}
		try {
			rs.mSummaryTopField = Integer.parseInt(req.getAttribute("topheading"));
		}
		catch (Exception ex) {}
		rs.mSummaryTopValues = req.getAttributesAsVector ("topSummaryValues");
		rs.mSummaryLeftValues = req.getAttributesAsVector("leftSummaryValues");
		try {
			rs.mSummaryBaseField = Integer.parseInt(req.getAttribute("summaryBaseField"));
		}
		catch (Exception ex) {}
		rs.mMapReport = (req.mCurrent.get("mapReport")!=null);
		rs.mRepTitle = req.getAttribute("repTitle");
		rs.mReportHeader = req.getAttribute("reportHeader");
		rs.mReportFooter = req.getAttribute("reportFooter");
		// Page breaks keep the default 1 unless a non-empty value is sent.
		if (req.getAttribute("pageBreaks") != null &&
			req.getAttribute("pageBreaks").length() > 0)
			rs.mPageBreaks = new Integer(req.getAttribute("pageBreaks")).intValue();
		// These comparisons call equals on the attribute directly, so they rely on getAttribute
		// returning a non-null value for these names.
		if (req.getAttribute("printFormat").equals("on")) rs.mPrintFormat = true;
		if (req.getAttribute("disableColorCodes").equals("on")) rs.mDisableColorCodes = true;
		String option=req.getAttribute("repTitleSelect");
		if (option.length()>0) rs.mAttributes.put("repTitleSelect", option);
		// Title, headings and date flags are set both ways because ShowReportTitle and
		// ShowReportDate default to true; an unchecked box must clear them.
		if (req.getAttribute("showReportTitle").equals("on")) rs.mShowReportTitle = true;
		else
			rs.mShowReportTitle = false;
		if (req.getAttribute("showReportHeadings").equals("on")) rs.mShowReportHeadings = true;
		else
			rs.mShowReportHeadings = false;
		if (req.getAttribute("showReportDate").equals("on")) rs.mShowReportDate = true;
		else
			rs.mShowReportDate = false; 
		if (req.getAttribute("showChildren").equals("on")) rs.mShowChildren = true;
		if (req.getAttribute("showSpacer").equals("on")) rs.mShowSpacer = true;
		if (req.getAttribute("removeFullWidth").equals("on")) rs.mRemoveFullWidth = true;
		rs.mContextId = ContextManager.getContextId(req);
		rs.mSortOrder = new Vector();
		// Always stores exactly five entries, sortorder1 to sortorder5, whatever their values,
		// which populateRequest reads back by position.
		for (int i=1; i<=5; i++) rs.mSortOrder.addElement(req.getAttribute("sortorder" +i));
		rs.mSortByGroup = new Vector();
		for (int i=1; i<=5; i++) rs.mSortByGroup.addElement(req.getAttribute("sortByGroup" +i));
		if (req.getAttribute("totalsOnBottom")!=null && req.getAttribute("totalsOnBottom").equals("on")) rs.mTotalsOnBottom = true;
		if (req.getAttribute("totalsByHeader")!=null && req.getAttribute("totalsByHeader").equals("on")) rs.mTotalsByHeader = true;
		if (req.getAttribute("sortByHeaderTotals")!=null) try {rs.mSortByHeaderTotals = Integer.parseInt(req.getAttribute("sortByHeaderTotals"));}catch (Exception ex){}
		try {rs.mTotalFunction=Integer.parseInt(req.getAttribute("totalFunction"));} catch(Exception ex) {}
		
		// For each slot, a type other than "none" is kept, and every non-empty option field such
		// as chart3HideTitle is copied under its form field name.
		for (int c=1; c<=ChartMax; c++) {
			String type=req.getAttribute("chart" + c +"Type");
			if (type!=null && !"none".equals(type)) {
				rs.mChartAttributes.put("chart" + c +"Type", type);
			}
			for (int op=0; op < chartOptions.length; op++) {
				String check="chart" + c + chartOptions[op];
				if (req.getAttribute(check).length()>0) {
					rs.mChartAttributes.put(check ,req.getAttribute(check));
				}
			}
		}
		rs.mTotalFields = FilterStruct.getCriteriaVector(req, "totalFields");
		rs.mDisplayEntriesMadeByUser=FilterStruct.getCriteriaVector(req, "displayEntriesMadeByUser");
		try {rs.mDisplayLastEntries=Integer.parseInt(req.getAttribute("displayLastEntries"));} catch(Exception ex) {}
		try {rs.mSummaryReportDatePeriod=Integer.parseInt(req.getAttribute("summaryReportDatePeriod"));} catch(Exception ex) {}
		try {rs.mDisplayEntriesAfter = SubmitBug.getRelativeDate(req, "displayEntriesAfter",up);} catch(Exception ex) {}
		
		// -3: always use the current filter, -1: load upon use, -2: copy the current settings
		long filterId=-1;
		// Missing or unparseable values fall back to -1; -3 is stored as the always-use-current
		// flag and then treated like -1, so no filter is kept.
		try { filterId=Long.parseLong(req.getAttribute("event_sys_fs"));} catch (Exception e) {}
		if (filterId==-3L) {
			rs.mAlwaysUseCurrentFilter=true;
			filterId=-1L;
		} else rs.mAlwaysUseCurrentFilter=false;
		if (filterId==-1L) {
			// do nothing -- load filter upon use
			rs.mFilter = null;
		} else if (filterId==-2L) {
			// -2 copies the filter currently in the session's set definition; a failed clone is
			// reported and leaves no filter.
			SetDefinition sd=MainMenu.getSetDefinition(req);
			FilterStruct fs = sd.mFilterStruct;
			if (fs!=null){
				try {
					rs.mFilter=(FilterStruct) fs.clone();
				} catch (Exception ex) {ExceptionHandler.handleException(ex);}
			}
		} else {
			// Any other id loads a saved filter from the bug manager.
			BugManager bm=ContextManager.getBugManager(rs.mContextId);
			rs.mFilter = bm.getFilter(filterId);
		}
		rs.mReportId = -1;
		String	temp=req.getAttribute("reportName");
		// replace commas in the report name
		rs.mReportName=CheckMailSearch.commaReplacer(temp);

		// The owner is recorded only for a named report and a logged-in profile; otherwise it
		// stays null.
		if (rs.mReportName.length() > 0 && up != null) rs.mReportOwner = up.mLoginId;

		String customReport = req.getAttribute("customReport");
		if (customReport != null && customReport.length() > 0) {
			rs.mCustomReport = customReport;
			// look for a custom class to handle populating the report struct.
			try {
				// Loaded without initialization and checked to be a ReportAction subclass; a wrong
				// name or class is reported through ExceptionHandler and the struct is still
				// returned with the standard fields set.
				Class clz = Class.forName(customReport, false, ReportStruct.class.getClassLoader()).asSubclass(ReportAction.class);
				ReportAction ract = (ReportAction)clz.newInstance();
				ract.populateReportStruct(req, rs);
			} catch(Exception ex) {ExceptionHandler.handleException(ex);}
		}
		return rs;
	}

	/**method:                populateRequest
	 * description:         put report structure into request
	 * parameters:
	 * returns:
	 */
	public void populateRequest(Request req)
	{
		// Requires mSortOrder, mSortByGroup, mAttributes and mTotalFields to be non-null;
		// decodeRepInfo always leaves them so, while populateReportStruct keeps the attribute
		// table its caller passed.
		UserProfile up = (UserProfile)req.mLongTerm.get(Login.REQ_USERPROFILE);
		req.mCurrent.put( "reportName", "" + mReportName );
		if (mCustomReport != null) {
			req.mCurrent.put("customReport", "" + mCustomReport);
		}
		// Headings and sort keys are stored with string concatenation, so an unset value appears
		// as the text "null".
		req.mCurrent.put("heading1", "" + mHeading1);
		req.mCurrent.put("heading2", "" + mHeading2);
		req.mCurrent.put("heading3", "" + mHeading3);
		req.mCurrent.put("sort1", "" + mSortBy1);
		req.mCurrent.put("sort2", "" + mSortBy2);
		for (int i=0; i<5 && mSortOrder.size() > i; i++)
			req.mCurrent.put("sortorder" + (i+1), mSortOrder.elementAt(i));
		// Only groups saved as "on" produce a checked marker; for entry index 1 that is
		// sortByGroup2Checked.
		for (int i=0; i<5 && mSortByGroup.size() > i; i++)
			if (("on").equals(mSortByGroup.elementAt(i))) { req.mCurrent.put("sortByGroup" + (i+1) + "Checked", "checked"); }
		req.mCurrent.put("reportStyle" + mStyle + "Selected", "SELECTED");
		
		if (mRepTitle != null) req.mCurrent.put("repTitle", AdminLanguageChangeString.safeVal (mRepTitle));
		req.mCurrent.put("reportHeader", AdminLanguageChangeString.safeVal (mReportHeader));
		req.mCurrent.put("reportFooter", AdminLanguageChangeString.safeVal (mReportFooter));
		req.mCurrent.put("pageBreaks" + mPageBreaks + "Selected", "SELECTED");
		if (mPrintFormat) req.mCurrent.put("printFormat", "on");
		if (mDisableColorCodes) req.mCurrent.put("disableColorCodes", "on");
		String option=(String)mAttributes.get("repTitleSelect");
		if (option!=null) {
			req.mCurrent.put("repTitleSelect",option);
			req.mCurrent.put("repTitleSelect"+option+"Selected", "SELECTED");
		}
		if (mShowReportTitle) req.mCurrent.put("showReportTitle", "on");
		if ( mShowReportHeadings) req.mCurrent.put("showReportHeadings", "on");
		if (mShowReportDate) req.mCurrent.put("showReportDate", "on");
		if (mShowChildren) req.mCurrent.put("showChildren", "on");
		if (mShowSpacer) req.mCurrent.put("showSpacer", "on");
		if (mRemoveFullWidth) req.mCurrent.put("removeFullWidth", "on");
		if (mMapReport)
			req.mCurrent.put("mapReport", "on");
		SetDefinition sd=MainMenu.getSetDefinition(req);
		// A saved filter replaces the session filter; without one, the session gets an empty
		// filter unless the report always uses the current filter, in which case the session
		// filter stays as it is.
		if (mFilter != null)  sd.mFilterStruct=mFilter;
		else {
			if (!mAlwaysUseCurrentFilter) {		
				sd.mFilterStruct=new FilterStruct(ContextManager.getContextId(req));
			}
		}
		// Runs after the choice above, so it applies to whichever filter the set definition now
		// holds.
		if (FilterBugs.checkIfDisplayClosed(sd.mFilterStruct,req)) sd.mFilterStruct.mHideClosed=false;
		if (mSelectColumns != null) {
			req.mCurrent.put("selectedColumns", mSelectColumns);
		}
		if (mAttributes != null) {
			req.mCurrent.put("selectedAttributes", mAttributes);
		}
		if (mTotalsOnBottom) req.mCurrent.put("totalsOnBottom", "on");
		if (mTotalsByHeader) req.mCurrent.put("totalsByHeader", "on");
		if (mSortByHeaderTotals > 0) req.mCurrent.put("sortByHeaderTotals", mSortByHeaderTotals+"");
		// Lists are put in both as display text and, under an INTERNALV key, as the Vector itself.
		req.mCurrent.put("totalFields", mTotalFields.toString());
		req.mCurrent.put("INTERNALV:totalFields",mTotalFields);
		req.mCurrent.put("totalFunction", mTotalFunction+"");
		req.mCurrent.put("topheading", "" + mSummaryTopField);
		req.mCurrent.put("leftheading", "" + mSummaryLeftField);
		
		if (mSummaryTopValues != null) {
			req.mCurrent.put("topSummaryValues", mSummaryTopValues.toString());
			req.mCurrent.put("INTERNALV:topSummaryValues", mSummaryTopValues);
		}
		if (mSummaryLeftValues != null) {
			req.mCurrent.put("leftSummaryValues", mSummaryLeftValues.toString());
			req.mCurrent.put("INTERNALV:leftSummaryValues", mSummaryLeftValues);
		}
		req.mCurrent.put("summaryBaseField", "" + mSummaryBaseField);
		
		// Chart attributes are copied under their own keys, which match the form field names
		// populateReportStruct reads.
		Enumeration e=mChartAttributes.keys();
		while (e.hasMoreElements()) {
			String key=(String) e.nextElement();
			req.mCurrent.put(key, mChartAttributes.get(key));
		}
		// The date is converted for display with the user's profile taken from the long-term map.
		if (mDisplayEntriesAfter!=null) req.mCurrent.put("displayEntriesAfter", mDisplayEntriesAfter.fixDateInput(up));
		if (mDisplayLastEntries>0) req.mCurrent.put("displayLastEntries", mDisplayLastEntries+"");
		if (mSummaryReportDatePeriod>0) req.mCurrent.put("summaryReportDatePeriod", mSummaryReportDatePeriod+"");

		if (mCustomReport != null && mCustomReport.length()>0) {
			// look for a custom class to handle populating the request.
			try {
				// Same reflective lookup as populateReportStruct, run last so the custom class can
				// add or replace request values; failures are reported and ignored.
				Class clz = Class.forName(mCustomReport, false, ReportStruct.class.getClassLoader()).asSubclass(ReportAction.class);
				ReportAction ract = (ReportAction)clz.newInstance();
				ract.populateRequest(req, this);
			} catch(Exception ex) {ExceptionHandler.handleException(ex);}
		}
	}

}
