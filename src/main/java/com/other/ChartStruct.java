/*
 * Holds one saved chart's settings and converts them between three forms: a text block of "Key:
 * value" lines, web request attributes and the request's long-term map. decodeChartInfo parses the
 * text block and toString writes it back in the same format, with an optional filter section
 * handled by FilterStruct. populateChartStruct builds a new instance from a submitted form, and
 * populateRequest pushes an instance back into the request and the current set definition.
 * userHasAccess decides who may see the chart from its system chart type and visibility lists.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

public class ChartStruct implements Cloneable {


  public static String DAY = "day";
  public static String MONTH = "month";

  /**
   * Access modes compared in userHasAccess. populateChartStruct stores FilterStruct's constants of
   * the same names into mSystemChartType, so these values must match FilterStruct's for access
   * checks to work.
   */
  public static int ALLUSERS = 0;
  public static int SELECTEDUSERS = 1;
  public static int HIDDEN = 2;


  public int mSystemChartType = ALLUSERS;
  /**
   * Both lists stay null until decodeChartInfo runs or populateChartStruct reads a system chart;
   * toString skips them while null.
   */
  public Vector mSystemChartVisibleToUsers = null;
  public Vector mSystemChartVisibleToGroups = null;
  public boolean mSystemChart = false;


  public UserProfile mUserProfile = null;
  /**
   * Stays -1 until an Id line is decoded; populateChartStruct always resets it to -1.
   */
  public long mChartId = -1;
  public String mChartName = null;
  public String mChartOwner = null;
  public String mFilename;
  public Integer mField1 = null;
  public Integer mField2 = null;
  public Integer mChartType = null;
  public boolean m3D = false;
  public boolean mShowValues = false;
  public Double   mLMargin = null;
  public Double   mRMargin = null;
  public Double   mTMargin = null;
  public Double   mBMargin = null;
  public Integer  mWidth    = null;
  public Integer  mHeight   = null;
  public Integer  mLegend   = null;
  public Integer  mSDmonth = null;
  public Integer  mSDday   = null;
  public Integer  mSDyear  = null;
  public Integer  mEDmonth = null;
  public Integer  mEDday   = null;
  public Integer  mEDyear  = null;
  public String   mPeriod   = null;
  /**
   * Because this default is non-null, toString writes a FirstDay line even when no value was ever
   * set.
   */
  public String   mFirstDay = "Sunday";
  public FilterStruct mFilter = null;
  /**
   * Set when the form's filter id is -3; populateRequest then reports -3 as the chart filter id.
   */
  public boolean  mAlwaysUseCurrentFilter = false;
  public int mContextId = -1;


  public ChartStruct(int contextId) {
    mContextId = contextId;
  }


  /**
   * Reads until end of stream and closes the reader at the end. Unknown keys are ignored, and a
   * later line with the same key overwrites an earlier one. Malformed numbers throw
   * NumberFormatException to the caller.
   */
  public void decodeChartInfo(BufferedReader br) throws IOException {
    // Fresh vectors on every call, so visibility entries from an earlier decode don't pile up with
    // the new ones.
    mSystemChartVisibleToUsers = new Vector();
    mSystemChartVisibleToGroups = new Vector();
    String line = br.readLine();

    // The first line is taken as the id line regardless of its key: "Id: 42" has its colon at
    // index 2, so substring(4) yields "42".
    if (line != null)
      mChartId = new Long(line.substring(line.indexOf(":")+2)).longValue();

    while ((line = br.readLine()) != null) {

      if (line.trim().length() == 0)
        continue;

      // indexOf(...) == 0 is a prefix test, so "ChartType: " does not match "SystemChartType: "
      // and "Filter: " does not match "AlwaysUseCurrentFilter: ". Each substring offset equals its
      // prefix length, e.g. "ChartName: " is 11 characters.
      if (line.indexOf("Id: ") == 0) {
        mChartId = new Long(line.substring(4)).longValue();
      } else if (line.indexOf("ChartName: ") == 0) {
        mChartName = line.substring(11);
      } else if (line.indexOf("ChartOwner: ") == 0) {
        mChartOwner = line.substring(12);
      } else if (line.indexOf("SystemChart: ") == 0) {
        // The value is not read; any SystemChart line marks the chart as a system chart.
        mSystemChart = true;
      } else if (line.indexOf("SystemChartType: ") == 0) {
        mSystemChartType = new Integer(line.substring(17)).intValue();
      } else if (line.indexOf("SystemChartVisibleToUsers: ") == 0) {
        // Each line adds one login; toString writes one line per entry, so lists round-trip.
        mSystemChartVisibleToUsers.addElement(line.substring(27));
      } else if (line.indexOf("SystemChartVisibleToGroups: ") == 0) {
        mSystemChartVisibleToGroups.addElement(line.substring(28));
      } else if ( line.indexOf("Field1: ")  == 0 ) {
        mField1 = new Integer(line.substring(8));
      } else if ( line.indexOf("Field2: ")  == 0 ) {
        mField2 = new Integer(line.substring(8));
      } else if ( line.indexOf("ChartType: ")  == 0 ) {
        mChartType = new Integer(line.substring(11));
      } else if ( line.indexOf("3D: ")  == 0 ) {
        // Boolean(String) is true only for "true", ignoring case; any other text gives false.
        m3D = (new Boolean(line.substring(4))).booleanValue();
      } else if ( line.indexOf("ShowValues: ")  == 0 ) {
        mShowValues = (new Boolean(line.substring(12))).booleanValue();
      } else if ( line.indexOf("LMargin: ")  == 0 ) {
        mLMargin = new Double(line.substring(9));
      } else if ( line.indexOf("RMargin: ")  == 0 ) {
        mRMargin = new Double(line.substring(9));
      } else if ( line.indexOf("TMargin: ")  == 0 ) {
        mTMargin = new Double(line.substring(9));
      } else if ( line.indexOf("BMargin: ")  == 0 ) {
        mBMargin = new Double(line.substring(9));
      } else if ( line.indexOf("Width: ")  == 0 ) {
        mWidth = new Integer(line.substring(7));
      } else if ( line.indexOf("Height: ")  == 0 ) {
        mHeight = new Integer(line.substring(8));
      } else if ( line.indexOf("Legend: ")  == 0 ) {
        mLegend = new Integer(line.substring(8));
      } else if ( line.indexOf("SDmonth: ") == 0 ) {
        mSDmonth = new Integer(line.substring(9));
      } else if ( line.indexOf("SDday: ") == 0 ) {
          mSDday = new Integer(line.substring(7));
      } else if ( line.indexOf("SDyear: ") == 0 ) {
          mSDyear = new Integer(line.substring(8));
      } else if ( line.indexOf("EDmonth: ") == 0 ) {
          mEDmonth = new Integer(line.substring(9));
      } else if ( line.indexOf("EDday: ") == 0 ) {
          mEDday = new Integer(line.substring(7));
      } else if ( line.indexOf("EDyear: ") == 0 ) {
          mEDyear = new Integer(line.substring(8));
      } else if ( line.indexOf("Period: ") == 0 ) {
          mPeriod = line.substring(8);
      } else if ( line.indexOf("FirstDay: ") == 0 ) {
          mFirstDay = line.substring(10);
      } else if ( line.indexOf("AlwaysUseCurrentFilter: ") == 0 ) {
        mAlwaysUseCurrentFilter = (new Boolean(line.substring(24))).booleanValue();
      } else if ( line.indexOf("Filter: ") == 0 ) {
        // Hands the same reader to decodeFltInfo, which goes on reading from it; the lines it
        // consumes are not seen by this loop.
        mFilter = new FilterStruct(mContextId);
        mFilter.decodeFltInfo(br);
      }
    }
    br.close();
  }


  public String encodeChartInfo() throws IOException {
    return toString();
  }


  public String toString() {
    StringBuffer ret = new StringBuffer();
    // String concatenation writes a null name or owner as the text "null", which decodes back as
    // that string.
    ret.append("Id: " + mChartId +
                  "\nChartName: " + mChartName +
                  "\nChartOwner: " + mChartOwner);
    // SystemChartType is written only for system charts, though decodeChartInfo accepts it either
    // way.
    if (mSystemChart) {
      ret.append("\nSystemChart: true");
      ret.append("\nSystemChartType: " + mSystemChartType);
    }
    if (mSystemChartVisibleToUsers != null)
    {
      for (int c=0; c<mSystemChartVisibleToUsers.size(); c++)
      {
        ret.append("\nSystemChartVisibleToUsers: " + mSystemChartVisibleToUsers.elementAt(c));
      }
    }
    if (mSystemChartVisibleToGroups != null)
    {
      for (int c=0; c<mSystemChartVisibleToGroups.size(); c++)
      {
        ret.append("\nSystemChartVisibleToGroups: " + mSystemChartVisibleToGroups.elementAt(c));
      }
    }
    if (mField1 != null)
      ret.append("\nField1: " + mField1.intValue());
    if (mField2 != null)
      ret.append("\nField2: " + mField2.intValue());
    if (mChartType != null)
      ret.append("\nChartType: " + mChartType.intValue());
    // These three booleans are always written; the other optional fields appear only when
    // non-null.
    ret.append("\n3D: " + m3D);
    ret.append("\nAlwaysUseCurrentFilter: " + mAlwaysUseCurrentFilter);
    ret.append("\nShowValues: " + mShowValues);
    if (mLMargin != null)
      ret.append("\nLMargin: " + mLMargin.doubleValue());
    if (mRMargin != null)
      ret.append("\nRMargin: " + mRMargin.doubleValue());
    if (mTMargin != null)
      ret.append("\nTMargin: " + mTMargin.doubleValue());
    if (mBMargin != null)
      ret.append("\nBMargin: " + mBMargin.doubleValue());
    if (mWidth != null)
      ret.append("\nWidth: " + mWidth.intValue());
    if (mHeight != null)
      ret.append("\nHeight: " + mHeight.intValue());
    if (mLegend != null)
      ret.append("\nLegend: " + mLegend.intValue());
    if (mSDmonth != null)
      ret.append("\nSDmonth: " + mSDmonth.intValue());
    if (mSDday != null)
      ret.append("\nSDday: " + mSDday.intValue());
    if (mSDyear != null)
      ret.append("\nSDyear: " + mSDyear);
    if (mEDmonth != null)
      ret.append("\nEDmonth: " + mEDmonth.intValue());
    if (mEDday != null)
      ret.append("\nEDday: " + mEDday.intValue());
    if (mEDyear != null)
      ret.append("\nEDyear: " + mEDyear);
    if (mPeriod != null)
      ret.append("\nPeriod: " + mPeriod);
    if (mFirstDay != null)
      ret.append("\nFirstDay: " + mFirstDay);
    // Lines here end in \r\n; BufferedReader.readLine strips both characters, so decodeChartInfo
    // reads them like plain \n lines.
    if (mFilter != null) {
      ret.append("\nFilter: start\r\n");
      ret.append(mFilter.encodeFltInfo());
      ret.append("<-- BREAK -- filter ends -->\r\n");
    }

    return ret.toString();
  }


  /**
   * choice1 to choice3 are parsed without a guard, so a missing or non-numeric value throws out of
   * this method. Every other numeric field that fails to parse stays null, is passed to
   * ExceptionHandler, and the remaining fields are still read.
   */
  public static ChartStruct populateChartStruct(Request req) {
    ChartStruct cs = new ChartStruct(ContextManager.getContextId(req));

    //System Chart info
    String sys = req.getAttribute("SystemChart");
    // Any non-empty SystemChart attribute marks a system chart; its value is not checked.
    if (sys != null && (sys.length() > 0))
    {
      cs.mSystemChart = true;
      String systemChartType = req.getAttribute("systemChartType");

      // Missing type or "allUsers" gives ALLUSERS; "selectedUsers" gives SELECTEDUSERS; any other
      // text falls to HIDDEN.
      if ((systemChartType == null) || (systemChartType.equals("allUsers"))) {
        cs.mSystemChartType = FilterStruct.ALLUSERS;
      }
      else if (systemChartType.equals("selectedUsers")) {
        cs.mSystemChartType = FilterStruct.SELECTEDUSERS;
      }
      else {
        cs.mSystemChartType = FilterStruct.HIDDEN;
      }
      cs.mSystemChartVisibleToUsers = FilterStruct.getCriteriaVector(req, "mSystemChartVisibleToUsers");
      cs.mSystemChartVisibleToGroups = FilterStruct.getCriteriaVector(req, "mSystemChartVisibleToGroups");
    }

    UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

    cs.mField1 = new Integer(req.getAttribute("choice1"));
    cs.mField2 = new Integer(req.getAttribute("choice2"));
    cs.mChartType = new Integer(req.getAttribute("choice3"));
    // Only the presence of the key in mCurrent counts; its value is ignored.
    cs.m3D = req.mCurrent.get("c3D") != null;
    cs.mShowValues = req.mCurrent.get("showValues") != null;
    cs.mContextId = ContextManager.getContextId(req);
    try { cs.mLMargin = new Double(req.getAttribute("lMargin")); } catch (Exception e) {ExceptionHandler.handleException(e);}
    try { cs.mRMargin = new Double(req.getAttribute("rMargin")); } catch (Exception e) {ExceptionHandler.handleException(e);}
    try { cs.mTMargin = new Double(req.getAttribute("tMargin")); } catch (Exception e) {ExceptionHandler.handleException(e);}
    try { cs.mBMargin = new Double(req.getAttribute("bMargin")); } catch (Exception e) {ExceptionHandler.handleException(e);}
    try { cs.mWidth = new Integer(req.getAttribute("cWidth")); } catch (Exception e) {ExceptionHandler.handleException(e);}
    try { cs.mHeight = new Integer(req.getAttribute("cHeight")); } catch (Exception e) {ExceptionHandler.handleException(e);}
    try { cs.mLegend = new Integer(req.getAttribute("legend")); } catch (Exception e) {ExceptionHandler.handleException(e);}
    try { cs.mSDmonth = new Integer(req.getAttribute("SD1month")); } catch (Exception e) {ExceptionHandler.handleException(e);}
    try { cs.mSDday = new Integer(req.getAttribute("SD1day")); } catch (Exception e) {ExceptionHandler.handleException(e);}
    try { cs.mSDyear = new Integer(req.getAttribute("SD1year")); } catch (Exception e) {ExceptionHandler.handleException(e);}
    try { cs.mEDmonth = new Integer(req.getAttribute("ED1month")); } catch (Exception e) {ExceptionHandler.handleException(e);}
    try { cs.mEDday = new Integer(req.getAttribute("ED1day")); } catch (Exception e) {ExceptionHandler.handleException(e);}
    try { cs.mEDyear = new Integer(req.getAttribute("ED1year")); } catch (Exception e) {ExceptionHandler.handleException(e);}
    try { cs.mPeriod = req.getAttribute("Period"); } catch (Exception e) {ExceptionHandler.handleException(e);}
    try { cs.mFirstDay = req.getAttribute("firstDay"); } catch (Exception e) {ExceptionHandler.handleException(e);}

    // Filter ids chosen on the form: missing or unparseable becomes -1 (no filter), -3 means
    // always use the current filter and is then treated as -1, -2 copies the set definition's
    // filter, and any other value is looked up by id.
    long filterId = -1;
    try {
      filterId = Long.parseLong(req.getAttribute("event_sys_fs"));
    } catch (Exception e) {}
    if (filterId == -3) {
      cs.mAlwaysUseCurrentFilter = true;
      filterId = -1;
    } else {
      cs.mAlwaysUseCurrentFilter = false;
    };
    if (filterId == -1) {
        cs.mFilter = null;
    }
    else if (filterId == -2) {
        SetDefinition sd = MainMenu.getSetDefinition(req);
        FilterStruct fs = sd.mFilterStruct;

         try {
           // Stores the clone, not the set definition's own instance. If cloning fails, mFilter
           // stays null.
           cs.mFilter = (FilterStruct) fs.clone();
         } catch (Exception ex) {
           ExceptionHandler.handleException(ex);
         }
    }
    else
    {
        BugManager bm = ContextManager.getBugManager(cs.mContextId);
        cs.mFilter = bm.getFilter(filterId);
    }

    cs.mChartId = -1;
    String temp = req.getAttribute("chartName");
    cs.mChartName = CheckMailSearch.commaReplacer(temp);
    // The owner is recorded only for a non-empty name and a logged-in profile; otherwise
    // mChartOwner stays null.
    if ((cs.mChartName.length() > 0) && (up != null)) {
       cs.mChartOwner = up.mLoginId;
    }

    return cs;
  }


  /**
   * mChartType must be non-null and a valid index into Chart.CHARTS, or this throws before
   * anything after it is stored. The chart filter id is the reverse of populateChartStruct: a
   * filter with id -1 is reported as -2, a saved filter as its id, no filter as -1, and
   * always-current as -3.
   */
  public void populateRequest(Request req) {
    // Concatenating with "" stores a null field as the text "null".
    req.mLongTerm.put("choice1",""+mField1);
    req.mLongTerm.put("choice2",""+mField2);
    req.mLongTerm.put("choice3",""+mChartType);
    String chartType = Chart.CHARTS[mChartType.intValue()];

    if (m3D) {
      req.mLongTerm.put("c3D", "1");
      // Only the display name gets the "3D " prefix; choice3 keeps the plain index.
      chartType = "3D " + chartType;
    } else {
      req.mLongTerm.put("c3D", "0");
    }

    if (mShowValues) {
      req.mLongTerm.put("showValues", "1");
    } else {
      req.mLongTerm.put("showValues", "0");
    }

    req.mLongTerm.put("ChartType", chartType);
    req.mLongTerm.put("lMargin", "" + mLMargin);
    req.mLongTerm.put("rMargin", "" + mRMargin);
    req.mLongTerm.put("tMargin", "" + mTMargin);
    req.mLongTerm.put("bMargin", "" + mBMargin);
    req.mLongTerm.put("cHeight", "" + mHeight);
    req.mLongTerm.put("cWidth", "" + mWidth);
    req.mLongTerm.put("legend", "" + mLegend);
    // Date parts and period are stored as the objects themselves, not as strings like the margins
    // above.
    req.mLongTerm.put("SD1month", mSDmonth);
    req.mLongTerm.put("SD1day", mSDday);
    req.mLongTerm.put("SD1year", mSDyear);
    req.mLongTerm.put("ED1month", mEDmonth);
    req.mLongTerm.put("ED1day", mEDday);
    req.mLongTerm.put("ED1year", mEDyear);
    req.mLongTerm.put("Period", mPeriod);
    req.mLongTerm.put("firstDay", mFirstDay);

    SetDefinition sd = MainMenu.getSetDefinition(req);
    if (mFilter != null)
    {
        // A filter whose id is still -1 is reported as -2, the value populateChartStruct treats as
        // "copy the set definition's filter".
        if (mFilter.mFilterId == -1)
          req.mLongTerm.put("chartFilterId", new Long(-2));
        else
          req.mLongTerm.put("chartFilterId", new Long(mFilter.mFilterId));
        sd.mFilterStruct = mFilter;
    }
    else if (!mAlwaysUseCurrentFilter)
    {
        sd.mFilterStruct = new FilterStruct(mContextId);
        req.mLongTerm.put("chartFilterId", new Long(-1));
    }
    // Runs after the branches above, so -3 overwrites any id just stored. With no filter, the set
    // definition keeps whatever filter it already had.
    if (mAlwaysUseCurrentFilter)
    {
        req.mLongTerm.put("chartFilterId", new Long(-3));
    }

    // Acts on whatever filter the set definition holds after the steps above, which may be the
    // chart's own filter object.
    if (FilterBugs.checkIfDisplayClosed(sd.mFilterStruct, req)) {
      sd.mFilterStruct.mHideClosed = false;
    }
  }



  public static void main(String[] argv) {

  }

  /**
   * mainChartDropdown turns off the ADMIN override, so in the dropdown an administrator is treated
   * like any other user. ALLUSERS always passes. HIDDEN passes only for ADMIN outside the
   * dropdown. SELECTEDUSERS passes for ADMIN outside the dropdown, a listed login, or membership
   * in any listed group. Any other type is refused.
   */
  public boolean userHasAccess(Request req, boolean mainChartDropdown)
  {
    boolean hasAccess = false;
    if (mSystemChartType == ALLUSERS) {
      hasAccess = true;
    }
    else if (mSystemChartType == HIDDEN) {
      if (mainChartDropdown || (req == null) || (req.mLongTerm.get("ADMIN") == null)) {
           hasAccess = false;
      } else {
           hasAccess = true;
      }
    }
    else if (mSystemChartType == SELECTEDUSERS) {
      String login = req.getAttribute("login");
      if (!mainChartDropdown &&
          (req.mLongTerm.get("ADMIN") != null)) {
        return true;
      }
      if ((mSystemChartVisibleToUsers != null) && (mSystemChartVisibleToUsers.contains(login))) {
        return true;
      }
      // The "group" entry must be present in the long-term map here, since its size is read
      // without a null check.
      Vector groupNames = (Vector) req.mLongTerm.get("group");
      for (int i=0; i < groupNames.size(); i++) {
        String groupName = (String) groupNames.elementAt(i);
        if ((mSystemChartVisibleToGroups != null) && (mSystemChartVisibleToGroups.contains(groupName))) {
          hasAccess = true;
          break;
        }
      }
    }
    return hasAccess;
  }
}
