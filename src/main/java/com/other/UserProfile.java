/*
 * Holds one login's settings for a context: main and report list columns with their display
 * attributes, group and role memberships, two notification setups, failed-login and lockout state,
 * and second-factor data. decodeUserInfo reads a record of four positional lines followed by keyed
 * lines, and encodeUserInfo writes the same layout back, so a key added to one must also be added
 * to the other. Static helpers look up other users' profiles through ContextManager's BugManager
 * to build display tags and group labels. Several group methods fall back to the master group when
 * no group is left, and a few methods store the profile themselves through BugManager.storeUser.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Cloneable so that clone() can return copies whose tables and lists can be edited without
 * changing this profile; clone says which fields stay shared.
 */
public class UserProfile implements Cloneable {

  /**
   * Numeric id of the stored record; it stays -1 until decodeUserInfo assigns the id it is given.
   */
  public  long     mUid             			= -1L;
  /**
   * Context this profile belongs to; it is used to reach that context's BugManager, ConfigInfo and
   * global properties.
   */
  public int      mContextId       			= -1;
  /**
   * clone sets this to null, so a copy never carries the request object.
   */
  public Request  mLastRequest  				= null;
  public long		 mLastRequestDate 			= 0L;
  public String    mLoginId         			= null;
  /**
   * Main list column ids as strings, in display order; they are written as the fourth line of the
   * record and rebuilt by resetMenu.
   */
  public Vector   mMenu           			= null;
  public Vector   mRepMenu        			= null;
  /**
   * Main list switches, keyed by a prefix plus a column id (ChildCheck, RowCheck, HistCheck,
   * WrapCheck, SepCheck, ml-, mw-) and expected to hold String values; encodeUserInfo writes them
   * as key=value tokens on the Attributes line.
   */
  public Hashtable mAttributes     			= null;
  public Hashtable mRepAttributes     	= null;
  /**
   * Project mask lists are stored as comma-joined lines by Util.vector2String and read back with
   * Util.string2Vector.
   */
  public Vector		mProjectMaskBase			= null;
  public Vector		mProjectMaskSelected	= null;
  public Vector  	mColumnOrder          	= null;
  public Vector  	mRepColumnOrder       	= null;
  /**
   * These Boolean switches treat null as unset: encodeUserInfo writes them only when they are
   * non-null.
   */
  public Boolean 	mShowChildren           = Boolean.FALSE;
  public Boolean 	mShowReportChildren     = null;
  public Boolean 	mShowSpacer             = null;
  public Boolean 	mRemoveFullWidth        = Boolean.FALSE;
  public int     	mCollapseChildList      = 0;
  public Boolean 	mShowReportSpacer       = null;
  public Boolean 	mRemoveReportFullWidth  = Boolean.FALSE;
  public Boolean 	mShowSystemDashboard    = Boolean.TRUE;
  /**
   * Dates of failed logins, kept in the record as epoch milliseconds.
   */
  public Vector   mUnsuccessfulLoginAttempts = null;
  public boolean  mLockedOut              = false;
  public String     mTestSpecType    			= null;
  public int 				mDefaultContextId				= -1;
  public static String ROLE_NORMAL 					= "Normal";
  public static String ROLE_LOAN_OFFICER 		= "Loan Officer";
  public static String ROLE_EXECUTIVE 			= "Executive";
  public static String ROLE_FULL_ACCESS 		= "Full Access";
  /**
   * Role and override names, each written on its own repeated line.
   */
  public  Vector    mPassitRole           = null;
  public  Vector    mPassitOverride       = null;
  /**
   * Third positional line of the record, parsed as an int.
   */
  public  int       mSize                 = 100;
  /**
   * Group names; decodeUserInfo sorts them and adds the master group when none is listed.
   */
  public  Vector    mGroupName            = null;
  public static final String   NO_GROUP             = "[No Group]";
  public boolean  mDetailReversed       = true;
  public String     mHistoryType          = "Traceback";
  public String     mUserTag              = null;
  public String     mFirstName            = null;
  public String     mLastName             = null;
  /**
   * Stored between a start marker line and a break marker line, with each signature line ending in
   * CRLF.
   */
  public String   	mSignature 						= "";			// multi-line user signature
  public boolean  mDisableColorCodes    = false;
  public boolean  mDisableSummary       = false;
  /**
   * Unlike the other disable flags, this one is always written with its value, because a
   * presence-only line could not bring back false against a default of true.
   */
  public boolean  mDisableTimeSummary	  = true;
  public boolean  mDisableMainMenuGrouping = false;
  /**
   * When read from a record, the value is passed to EditColumn.limitMainMenuGroupSize right after
   * parsing.
   */
  public int      mMainMenuGroupSize    = 100;
  public String   mTimeZoneAdjustment   = null;
  /**
   * Taken from the configured default when the profile is built, and replaced when a Language line
   * is read.
   */
  public String   mLanguage             = ConfigInfo.getLanguage(null);
  /**
   * Default filter and report ids; they are written only when greater than zero, so -1 means none.
   */
  public long     mDefFilterId          = -1L;
  public long     mDefReportId          = -1L;
  public boolean  mAutoCreated          = false;
  public boolean  mEnforcePasswordReset = false;
	public Date     mLastPasswordChange		= null;
  /**
   * Primary notification settings; the address is the second positional line of the record, and
   * the other settings are keyed flag lines.
   */
  public EmailStruct es1;
  public boolean  mDisableSkipSubmitter = false;
  /**
   * Second notification settings; the address comes from an EmailAddress2 line, and the flags use
   * the same keys with a trailing 2.
   */
  public EmailStruct es2;
  public boolean  mDisableSkipSubmitter2= false;
	public boolean	mAccessible						= false;
  /**
   * The secret and the enabled flag below are set together across contexts by
   * updateTotpAuthSecret.
   */
  public String   mTotpAuthSecret       = null;
  public boolean  mTotpAuthEnabled      = false;
  public boolean  mEmailAuthEnabled     = false;
  public boolean  mSecurityQuestionEnabled = false;
  public String   mSecurityQuestion     = null;
  public String   mSecurityAnswer       = null;


  /**
   * Both notification structs are created here so that the codec, clone and emailMatches can read
   * their fields; the other collections stay null until init or decodeUserInfo fills them.
   */
  public UserProfile(int contextId) {
  	mContextId = contextId;
  	es1 = new EmailStruct();
  	es2 = new EmailStruct();
  }

  /**
   * Prepares a new profile with default main and report columns and an empty failed-login list;
   * groups stay unset, so getGroups reports the master group.
   */
  public void init(String id) {
  	mLoginId = id;
    resetMenu();
    resetRepMenu();
    mUnsuccessfulLoginAttempts = new Vector();
  }

  /**
   * Replaces both the main column list and its whole attribute table, so any earlier main
   * attributes are lost. Columns 1 to 6 are listed and given ChildCheck, then the attachments
   * column is appended; the subject is capped at 50 through ml-, and description and attachments
   * are flagged as row columns.
   */
  public void resetMenu() {
    Vector v = new Vector();
    mAttributes = new Hashtable();
    for (int c=1; c<=6; c++) {
      v.addElement(""+c);
      mAttributes.put("ChildCheck"+c, ""+c);
    }
    v.addElement( "" + MainMenu.ATTACHMENTS );
    mAttributes.put("ml-"+MainMenu.SUBJECT, "50");
    mAttributes.put("RowCheck"+MainMenu.DESCRIPTION, MainMenu.DESCRIPTION.toString());
    mAttributes.put("RowCheck"+MainMenu.ATTACHMENTS, MainMenu.ATTACHMENTS.toString());
    mMenu = v;
  }

  /**
   * Uses the same defaults as resetMenu for the report list, but without the attachments column or
   * its row flag; only the report fields are replaced.
   */
  public void resetRepMenu() {
    Vector v = new Vector();
    mRepAttributes = new Hashtable();
    for (int c=1; c<=6; c++) {
      v.addElement(""+c);
      mRepAttributes.put("ChildCheck"+c, ""+c);
    }
    mRepAttributes.put("ml-"+MainMenu.SUBJECT, "50");
    mRepAttributes.put("RowCheck"+MainMenu.DESCRIPTION, MainMenu.DESCRIPTION.toString());
    mRepMenu = v;
  }

  /**
   * Returns the user's raw tag, or an empty string when the user is unknown or has no tag; unlike
   * getTag, it ignores disableUserTags and adds no brackets.
   */
  public static String getTagOnly(String usr, int contextId ) {
  	String tag = "";
    BugManager bm = ContextManager.getBugManager(contextId);
    UserProfile tup = bm.getUserProfile(usr);
    if (tup != null && tup.mUserTag != null && tup.mUserTag.length() > 0) return tup.mUserTag;
  	return tag;
  }

  /**
   * Returns the tag formatted to follow a name, with a leading space, or an empty string when tags
   * are disabled for the context or the user has none; tag QA gives " [QA]".
   */
  public static String getTag(String usr, int contextId) {
  	String tag = "";
  	if (ContextManager.getGlobalProperties(contextId).get("disableUserTags") != null) return tag;
    BugManager bm = ContextManager.getBugManager(contextId);
    UserProfile tup = bm.getUserProfile(usr);
    if (tup != null && tup.mUserTag != null && tup.mUserTag.length() > 0) {
      tag = " [" + tup.mUserTag + "]";
    }
  	return tag;
  }

  /**
   * Builds a display label from a login and its tag, and also checks the suspended list so that
   * suspended users keep their tag. A null or empty login gives an empty string, and disabled tags
   * give the bare login. For login u1 with tag QA the default is "u1 [QA]"; with showUserTagsFirst
   * it is "QA [u1]", and an untagged user then shows as "[u1]".
   */
  public static String getTagString(String usr, int contextId) {
  	if (usr == null || usr.length() == 0) return "";
  	String tag = "";
  	if (ContextManager.getGlobalProperties(contextId).get("disableUserTags") != null) return usr;
    BugManager bm = ContextManager.getBugManager(contextId);
    UserProfile tup = bm.getUserProfile(usr);
    if (tup==null) tup = (UserProfile)bm.getSuspendedUserProfileList().get(usr);   // user may be suspended
    if (tup != null && tup.mUserTag != null && tup.mUserTag.length() > 0) {
      tag = tup.mUserTag;
    }
    if (ContextManager.getGlobalProperties(contextId).get("showUserTagsFirst") != null) {
      // The separator is added only when a tag exists, so an untagged user gets no leading space.
      if (!tag.equals("")) tag += " ";
      return tag + "[" + usr + "]";
    }
  	if (tag.equals("")) return usr;
  	return usr + " [" + tag + "]";
  }

  // Group

  public static String getGroupForUserId(String login, int context) {
  	// Vector's toString produces the label, so groups A and B read as "[A, B]"; getGroups may
  	// first prune groups that are no longer configured.
  	UserProfile up = ContextManager.getBugManager(context).getUserProfile(login);
  	if (up != null) return "" + up.getGroups();
  	return NO_GROUP;
  }

  /**
   * Collects the projects of the given groups into a dropdown whose key and value are both the
   * project name. When the groups yield no projects, every key of ci's PROJECT table is offered
   * instead.
   */
  public DropdownHashtable getProjectsHash(ConfigInfo ci, Vector groups) {
    Vector projects = Group.getProjectSetForGroups(groups);
    if (projects == null || projects.size()==0) {
    	projects = new Vector(ci.getHashtable(ConfigInfo.PROJECT).keySet());
    }
    final DropdownHashtable visibleDDH = new DropdownHashtable();
    for (int i=projects.size()-1; i>=0; i--) {
      final String prj = (String)projects.elementAt(i);
      visibleDDH.put(prj, prj);
    }
    return visibleDDH;
  }

  // Dropdown for groups

  public DropdownHashtable getGroupsHash() {
    return getGroupsHash(false);
  }

  // Dropdown for groups

  public DropdownHashtable getGroupsHash(boolean noPermsOnly) {
    // Each call prunes mGroupName through getGroups before listing it.
    Vector groups = getGroups();
    final DropdownHashtable visibleDDH = new DropdownHashtable();
    for (int i=groups.size()-1; i>=0; i--) {
      final String grp = (String)groups.elementAt(i);
      // When noPermsOnly is set, groups the context's BugManager does not find, and groups marked
      // mGroupPermOnly, are left out.
      if (noPermsOnly) {
        final BugManager bm = BugManager.getInstance(mContextId);
        Group g = bm.getGroup(grp);
        if (g == null || g.mGroupPermOnly) continue;
      }
      visibleDDH.put(grp, grp);
    }
    return visibleDDH;
  }

  // Returns vector of groups (Strings); groups no longer configured are dropped

  public Vector getGroups() {
    // Null or empty membership yields a fresh list holding only the master group; the field itself
    // is left unchanged.
    if (mGroupName == null || mGroupName.isEmpty()) {
      Vector ret = new Vector();
      ret.addElement(Group.MASTERGROUP);  // always default to Master group
      return ret;
    } else {
    	ConfigInfo ci = ContextManager.getConfigInfo(mContextId);
    	Hashtable existingGroups = ci.getHashtable(ConfigInfo.GROUPS);
    	// The loop walks backwards so that removing an element does not shift indices still to be
    	// visited. Membership is pruned in place and the live field is returned, so callers share
    	// the stored list; if every group has been dropped, the result is empty.
    	Vector groups = mGroupName;
    	for (int i=groups.size()-1; i>=0; i--) {
    		String groupName = (String)groups.elementAt(i);
    		if (existingGroups.get(groupName) != null) continue;
    		mGroupName.removeElementAt(i);
    	}
      return mGroupName;
    }
  }

  /**
   * Reads a stored profile record: four positional lines (login id with an optional "LoginId: "
   * prefix, primary address, font size, main columns), then keyed lines in any order until the
   * stream ends. Every collection is replaced, so values from an earlier read do not survive. The
   * first four lines must be present and the size must be numeric, because they are read before
   * the guarded loop.
   */
  public void decodeUserInfo(BufferedReader br, long id) throws IOException {
    mUid = id;
    mLoginId = br.readLine();
    if (mLoginId.startsWith("LoginId: ")) mLoginId = mLoginId.substring("LoginId: ".length());
    es1.recipient = br.readLine();
    String str;
    String fontSize = br.readLine();
    mSize = Integer.parseInt(fontSize);
    String columns = br.readLine();  // mMenu
    mMenu = new Vector();
    mUnsuccessfulLoginAttempts = new Vector();
    mRepAttributes = new Hashtable();
    mAttributes = new Hashtable();
    // Main column tokens starting with H are history columns: the prefix is dropped for mMenu and
    // a HistCheck attribute records them. For example, "1 2 H5" gives mMenu 1, 2, 5 and
    // HistCheck5=5.
    StringTokenizer toke = new StringTokenizer(columns," ");
    while (toke.hasMoreTokens()) {
      String item = toke.nextToken();
      if (item.startsWith("H")) {
      	item = item.substring(1);
      	mAttributes.put("HistCheck"+item, item);
      }
      mMenu.addElement(item);
    }

    mGroupName = new Vector();
    mPassitRole = new Vector();
    mPassitOverride = new Vector();
    mDetailReversed = false;  // REVERSEDETAIL is written only when set
    BugManager bm = ContextManager.getBugManager(mContextId);
    ConfigInfo ci = ContextManager.getConfigInfo(mContextId);
    // Any exception not caught by a per-key try ends the read here and also skips the backfill
    // below; the per-key try blocks keep one bad value from losing the rest of the record.
    try {
      while ((str = br.readLine()) != null) {
        if (str.trim().length() == 0) continue;
        // Keys are matched as prefixes with indexOf(...) == 0 or startsWith, and flag lines by
        // exact equals, so DisableNotificationHeader never matches its "2" twin. Each substring
        // offset equals the prefix length, for example 11 for "groupName: ".
        if (str.indexOf("groupName: ") == 0) {
          mGroupName.addElement(str.substring(11));
        } else  if (str.indexOf("PassitOverride: ") == 0) {
          mPassitOverride.addElement(str.substring(16));
        } else  if (str.indexOf("PassitRole: ") == 0) {
          mPassitRole.addElement(str.substring(12));
        } else if (str.equals("PLAINTEXT")) {
          es1.type = 2;
        } else if (str.startsWith("UserTag: ")) {
          mUserTag = str.substring(9);
        } else if (str.startsWith("FirstName: ")) {
          mFirstName = str.substring(11);
        } else if (str.startsWith("LastName: ")) {
          mLastName = str.substring(10);
        } else if (str.startsWith("<-- Signature:start -->")) {
        	// Collects every line up to the break marker, restoring each line's CRLF and appending
        	// to whatever mSignature already holds.
        	while (true) {
	        	str = br.readLine();         	
	        	if (str == null) break;
	        	if (str.startsWith("<-- BREAK Signature -->")) break;
	        	mSignature += str + "\r\n";
        	}            	
	        // If the stream ends before the break marker, the key loop stops, but the backfill
	        // below still runs.
	        if (str == null) {
	        	System.out.println("messy Signature for " + mLoginId);
	        	break;
	        }
        } else if (str.startsWith("TestSpecType: ")) {
          mTestSpecType = str.substring(14);
        } else if (str.indexOf("RepMenu: ") == 0) {
          mRepMenu = new Vector();
          columns = str.substring(9);
          toke = new StringTokenizer(columns," ");
          while (toke.hasMoreTokens()) {
          	String item = toke.nextToken();
          	mRepMenu.addElement(item);
          }
        } else if (str.indexOf("ProjectMaskBase: ") == 0) {
          String val = str.substring(17);
          mProjectMaskBase = Util.string2Vector(val,",");
        } else if (str.indexOf("ProjectMaskSelected: ") == 0) {
          String val = str.substring(21);
          mProjectMaskSelected = Util.string2Vector(val,",");
        } else if (str.indexOf("RowColumns: ") == 0) {
          String str2 = str.substring(12);
          StringTokenizer tokeR = new StringTokenizer(str2," ");
          while (tokeR.hasMoreTokens()) {
            String item = tokeR.nextToken();
            if (!mMenu.contains(item)) mMenu.addElement(item);
            mAttributes.put("RowCheck"+item,item);
          }
        } else if (str.indexOf("MaxReportSubjectLength: ") == 0) {
          try {
            mRepAttributes.put("ml-"+MainMenu.SUBJECT, str.substring(24));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("MaxReportDescLength: ") == 0) {
          try {
            mRepAttributes.put("ml-"+MainMenu.DESCRIPTION, str.substring(21));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("ReportWrap: ") == 0) {
          try {
            mRepAttributes.put("WrapCheck"+MainMenu.SUBJECT, ""+MainMenu.SUBJECT);
            mRepAttributes.put("WrapCheck"+MainMenu.DESCRIPTION, ""+MainMenu.DESCRIPTION);
            mRepAttributes.put("WrapCheck"+MainMenu.LASTDESCRIPTION, ""+MainMenu.LASTDESCRIPTION);
            mRepAttributes.put("WrapCheck"+MainMenu.FIRSTDESCRIPTION, ""+MainMenu.FIRSTDESCRIPTION);
            final Hashtable userFields = ci.getHashtable(ConfigInfo.FIELDS);
            Hashtable fieldStruct = bm.getFieldTable();
            for (Enumeration e=userFields.keys(); e.hasMoreElements(); ) {
              String fname = (String)e.nextElement();
              UserField uf = (UserField)fieldStruct.get(fname);
              if (uf != null && (uf.mType == UserField.TEXTAREA_TYPE || uf.mType == UserField.STRING_TYPE)) {
                mRepAttributes.put("WrapCheck"+(100+uf.mId), ""+(100+uf.mId));
              }
            }
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("ReportDescSep: ") == 0) {
          try {
            mRepAttributes.put("SepCheck"+MainMenu.DESCRIPTION, ""+MainMenu.DESCRIPTION);
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.equals("REVERSEDETAIL")) {
          mDetailReversed = true;
        } else if (str.equals("DefQuick")) {
          mHistoryType = "quick";
        } else if (str.startsWith("HistoryType: ")) {
          mHistoryType = str.substring(13);
        } else if (str.indexOf("Wrap: ") == 0) {
          try {
            mAttributes.put("WrapCheck"+MainMenu.SUBJECT, ""+MainMenu.SUBJECT);
            mAttributes.put("WrapCheck"+MainMenu.DESCRIPTION, ""+MainMenu.DESCRIPTION);
            mAttributes.put("WrapCheck"+MainMenu.LASTDESCRIPTION, ""+MainMenu.LASTDESCRIPTION);
            mAttributes.put("WrapCheck"+MainMenu.FIRSTDESCRIPTION, ""+MainMenu.FIRSTDESCRIPTION);
            final Hashtable userFields = ci.getHashtable(ConfigInfo.FIELDS);
            Hashtable fieldStruct = bm.getFieldTable();
            for (Enumeration e=userFields.keys(); e.hasMoreElements(); ) {
              String fname = (String)e.nextElement();
              UserField uf = (UserField)fieldStruct.get(fname);
              if (uf != null && (uf.mType == UserField.TEXTAREA_TYPE || uf.mType == UserField.STRING_TYPE)) {
                mAttributes.put("WrapCheck"+(100+uf.mId), ""+(100+uf.mId));
              }
            }
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("DescSep: ") == 0) {
          try {
            mAttributes.put("SepCheck"+MainMenu.DESCRIPTION, ""+MainMenu.DESCRIPTION);
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("MaxSubjectLength: ") == 0) {
          try {
            mAttributes.put("ml-"+MainMenu.SUBJECT, str.substring(18));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("MaxDescLength: ") == 0) {
          try {
            mAttributes.put("ml-"+MainMenu.DESCRIPTION, str.substring(15));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("MaxSubjectWidth: ") == 0) {
          try {
            mAttributes.put("mw-"+MainMenu.SUBJECT, str.substring(17));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("MaxDescWidth: ") == 0) {
          try {
            mAttributes.put("mw-"+MainMenu.DESCRIPTION, str.substring(14));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("MaxFullRowLength: ") == 0) {
          try {
            int len = Integer.parseInt(str.substring(18));
            if (mAttributes != null && mAttributes.size()>0) {
              String key;
              String val;
              for (Enumeration e=mAttributes.keys(); e.hasMoreElements(); ) {
                key = (String)e.nextElement();
                val = (String)mAttributes.get(key);
                if (key.indexOf("RowCheck") == 0) mAttributes.put("ml-"+val, ""+len);
              }
            }
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("MaxReportFullRowLength: ") == 0) {
          try {
            int len = Integer.parseInt(str.substring(24));
            if (mRepAttributes != null && mRepAttributes.size()>0) {
              String key;
              String val;
              for (Enumeration e=mRepAttributes.keys(); e.hasMoreElements(); ) {
                key = (String)e.nextElement();
                val = (String)mRepAttributes.get(key);
                if (key.indexOf("RowCheck") == 0) mRepAttributes.put("ml-"+val, ""+len);
              }
            }
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.equals("DisableNotificationHeader")) {
          es1.showHeader = false;
        } else if (str.equals("DisableNotificationLinks")) {
          es1.showLinks = false;
        } else if (str.equals("DisableNotificationDetails")) {
          es1.showDetails = false;
        } else if (str.equals("DisableNotificationHistory")) {
          es1.showHistory = false;
        } else if (str.equals("DisableSkipSubmitter")) {
          mDisableSkipSubmitter = true;
        } else if (str.startsWith("EmailAddress2: ")) {
          es2.recipient = str.substring(15);
          if (es2.recipient.equals("null")) es2.recipient = null;
        } else if (str.equals("PLAINTEXT2")) {
          es2.type = 2;
        } else if (str.equals("DisableNotificationHeader2")) {
          es2.showHeader = false;
        } else if (str.equals("DisableNotificationLinks2")) {
          es2.showLinks = false;
        } else if (str.equals("DisableNotificationDetails2")) {
          es2.showDetails = false;
        } else if (str.equals("DisableNotificationHistory2")) {
          es2.showHistory = false;
        } else if (str.equals("DisableSkipSubmitter2")) {
          mDisableSkipSubmitter2 = true;
        } else if (str.equals("DisableColorCodes")) {
          mDisableColorCodes = true;
        } else if (str.equals("LockedOut")) {
          mLockedOut = true;
        } else if (str.equals("AutoCreated")) {
          mAutoCreated = true;
        } else if (str.equals("Accessible")) {
          mAccessible = true;
        } else if (str.equals("DisableSummary")) {
          mDisableSummary = true;
        } else if (str.indexOf("DisableTimeSummary: ") == 0) {
          try {
        	  // Boolean's String constructor gives true only for "true", ignoring case, so any
        	  // other text reads as false instead of failing.
        	  mDisableTimeSummary = new Boolean(str.substring(20));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.equals("DisableMainMenuGrouping")) {
          mDisableMainMenuGrouping = true;
        } else if (str.indexOf("MainMenuGroupSize: ") == 0) {
          try {
            mMainMenuGroupSize = Integer.parseInt(str.substring(19));
            EditColumn.limitMainMenuGroupSize(this);
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("TimeZoneAdjustment: ") == 0) {
          try {
            mTimeZoneAdjustment = str.substring(20);
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("Language: ") == 0) {
          try {
            mLanguage = str.substring(10);
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("ColumnOrder: ") == 0) {
          mColumnOrder = new Vector();
          String str2 = str.substring(13);
          toke = new StringTokenizer(str2," ");
          while (toke.hasMoreTokens()) {
            String item = toke.nextToken();
            if (!item.startsWith("H")) {  // skip history
            	mColumnOrder.addElement(item);
            }
          }
        } else if (str.indexOf("RepColumnOrder: ") == 0) {
          mRepColumnOrder = new Vector();
          String str2 = str.substring(16);
          toke = new StringTokenizer(str2," ");
          while (toke.hasMoreTokens()) {
            String item = toke.nextToken();
            mRepColumnOrder.addElement(item);
          }
        } else if (str.indexOf("UnsuccessfulLoginAttempts: ") == 0) {
          String str2 = str.substring(27);
          toke = new StringTokenizer(str2," ");
          while (toke.hasMoreTokens()) {
            String item = toke.nextToken();
            try {
              Date d = new Date(new Long(item).longValue());
              mUnsuccessfulLoginAttempts.addElement(d);
            }
            catch (Exception ex) {
              ExceptionHandler.handleException(ex);
            }
          }
        } else if (str.indexOf("Attributes: ") == 0) {
          String str2 = str.substring(12);
          toke = new StringTokenizer(str2," ");
          while (toke.hasMoreTokens()) {
            String item = toke.nextToken();
            int index = item.indexOf("=");
            mAttributes.put(item.substring(0,index),item.substring(index+1));
          }
        } else if (str.indexOf("RepAttributes: ") == 0) {
          String str2 = str.substring(15);
          toke = new StringTokenizer(str2," ");
          while (toke.hasMoreTokens()) {
            String item = toke.nextToken();
            int index = item.indexOf("=");
            mRepAttributes.put(item.substring(0,index),item.substring(index+1));
          }
        } else if (str.indexOf("ShowChildren: ") == 0) {
          try {
        	  mShowChildren = new Boolean(str.substring(14));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("CollapseChildList: ") == 0) {
          try {
            mCollapseChildList = Integer.parseInt(str.substring(19));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("DefaultContextId: ") == 0) {
          try {
        	  mDefaultContextId = Integer.parseInt(str.substring(18));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("ShowReportChildren: ") == 0) {
          try {
        	  mShowReportChildren = new Boolean(str.substring(20));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("ShowSpacer: ") == 0) {
          try {
        	  mShowSpacer = new Boolean(str.substring(12));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("RemoveFullWidth: ") == 0) {
          try {
        	  mRemoveFullWidth = new Boolean(str.substring(17));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("ShowReportSpacer: ") == 0) {
          try {
        	  mShowReportSpacer = new Boolean(str.substring(18));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("RemoveReportFullWidth: ") == 0) {
          try {
        	  mRemoveReportFullWidth = new Boolean(str.substring(23));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("ShowSystemDashboard: ") == 0) {
          try {
        	  mShowSystemDashboard = new Boolean(str.substring(21));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("DefFilterId: ") == 0) {
          try {
        	  mDefFilterId = Integer.parseInt(str.substring(13));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("DefReportId: ") == 0) {
          try {
        	  mDefReportId = Integer.parseInt(str.substring(13));
          }
          catch (Exception e) {
            ExceptionHandler.handleException(e);
          }
        } else if (str.indexOf("LastPasswordChange: ") == 0) {
          mLastPasswordChange = new Date(Long.parseLong(str.substring(20)));
        } else if (str.indexOf("TotpAuthSecret: ") == 0) {
          mTotpAuthSecret = str.substring(16);
        } else if (str.equals("TotpAuthEnabled")) {
          mTotpAuthEnabled = true;
        } else if (str.indexOf("SecurityQuestion: ") == 0) {
          mSecurityQuestion = str.substring(18);
        } else if (str.indexOf("SecurityAnswer: ") == 0) {
          mSecurityAnswer = str.substring(16);
        } else if (str.indexOf("EnforcePasswordReset: ") == 0) {
          mEnforcePasswordReset = true;
        } else if (str.indexOf("TextAreaCols: ") == 0) {
          // obsolete preference, ignored
        } else {
          System.out.println("Unknown User Preference: " + str);
        }
      }
      // backfill if columns are missing
      if (mRepMenu == null) resetRepMenu();
      // When the children switch is null, every non-history main column gets a ChildCheck
      // attribute; the report list is handled the same way below.
      if (mShowChildren == null) {
	      for (int e=0; e<mMenu.size(); e++) {
	      	String item = (String)mMenu.elementAt(e);
	        if (item.charAt(0) != 'H') mAttributes.put("ChildCheck"+item, item);
	      }
      }
      if (mShowReportChildren == null) {
	      for (int e=0; e<mRepMenu.size(); e++) {
	      	String item = (String)mRepMenu.elementAt(e);
	        if (item.charAt(0) != 'H') mRepAttributes.put("ChildCheck"+item, item);
	      }
      }
      // Ensures there is at least one group after reading.
      if (mGroupName.isEmpty()) mGroupName.addElement(Group.MASTERGROUP);
      // sort groups by name
      Vector temp = mGroupName;
      mGroupName = new Vector();
	    SortedEnumeration se = new SortedEnumeration(temp.elements());
      while (se.hasMoreElements()) {
      	mGroupName.addElement(se.nextElement());
      }
      // A missing default filter is taken from the global setDefaultFilterIfNone property, and the
      // profile is stored at once. A value that is not an integer leaves the id unchanged, and a
      // failed store is ignored after the id has already been set.
      if (mDefFilterId < 1) {
      	Properties props = ContextManager.getGlobalProperties(mContextId);
      	if (props.get("setDefaultFilterIfNone") != null) {
      		try {
      			int filterId = Integer.parseInt("" + props.get("setDefaultFilterIfNone"));
      			mDefFilterId = filterId;
      			ContextManager.getBugManager(mContextId).storeUser(this);
      		}
      		catch (Exception ex) {
      		}
      	}
      }
    }
    catch (Exception e) {
      ExceptionHandler.handleException(e);
    }
  }

  /**
   * Removes the "_NONE" entry from the caller's base list, keeps both lists by reference instead
   * of copying them, and stores the profile; storage errors are handled here, not thrown.
   */
  public void updateProjectMaskBase(Vector base, Vector selected) {
    try {
      base.remove("_NONE");
      mProjectMaskBase = base;
      mProjectMaskSelected = selected;
      final BugManager bm = ContextManager.getBugManager(mContextId);
      bm.storeUser(this);
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
  }

  /**
   * Sets the TOTP secret (null clears it) of this login in every track and stores each profile;
   * where the server allows it (totpAuthenticationEnabled), a saved secret turns TOTP on for him.
   */
  public void updateTotpAuthSecret(String login, String secret) {
    // The server switch is read from context 0's global properties; clearing the secret with null
    // always disables TOTP.
    boolean enabled = secret != null && ContextManager.getGlobalProperties(0).get("totpAuthenticationEnabled") != null;
    // Each context is updated on its own; a store failure in one context is reported and the loop
    // goes on.
    for (Enumeration e = ContextManager.getContextList(); e.hasMoreElements(); ) {
      BugManager bm = ContextManager.getBugManager(((Integer)e.nextElement()).intValue());
      UserProfile up = bm.getUserProfile(login);
      if (up == null) continue;
      up.mTotpAuthSecret = secret;
      up.mTotpAuthEnabled = enabled;
      try {
        bm.storeUser(up);
      }
      catch (Exception ex) {
        ExceptionHandler.handleException(ex);
      }
    }
    // This object is updated too, whether or not it was among the profiles found above.
    mTotpAuthSecret = secret;
    mTotpAuthEnabled = enabled;
  }

  /**
   * Writes the record that decodeUserInfo reads: the same four positional lines first, then keyed
   * lines, each ending in CRLF. Most optional values are written only when they are set or differ
   * from their defaults.
   */
  public String encodeUserInfo() throws IOException {
    StringBuffer buf = new StringBuffer();
    buf.append("LoginId: "+mLoginId+"\r\n");
    // A missing primary address is written as an empty line, which decodeUserInfo reads back as an
    // empty string, not as null.
    if (es1.recipient == null) buf.append("\r\n");
    else buf.append(es1.recipient + "\r\n");
    buf.append(mSize+"\r\n");
    StringBuffer cols = new StringBuffer();
    // Each column is followed by a space, giving for example "1 2 5 " before the CRLF; the
    // tokenizer ignores the trailing space on read.
    for (int c=0; c<mMenu.size(); c++) cols.append(mMenu.elementAt(c).toString()+" ");
    buf.append(cols.toString()+"\r\n");
    if (es1.type == 2) buf.append("PLAINTEXT\r\n");
    if (mGroupName != null) {
    	SortedEnumeration se = new SortedEnumeration(mGroupName.elements()); // sorted
      while (se.hasMoreElements()) buf.append("groupName: "+se.nextElement()+"\r\n");
    }
    if (mPassitRole != null) {
      for (Enumeration e=mPassitRole.elements(); e.hasMoreElements(); ) {
        buf.append("PassitRole: "+e.nextElement()+"\r\n");
      }
    }
    if (mPassitOverride != null) {
      for (Enumeration e=mPassitOverride.elements(); e.hasMoreElements(); ) {
        buf.append("PassitOverride: "+e.nextElement()+"\r\n");
      }
    }
    if (mUserTag != null) buf.append("UserTag: "+mUserTag+"\r\n");
    if (mFirstName != null) buf.append("FirstName: "+mFirstName+"\r\n");
    if (mLastName != null) buf.append("LastName: "+mLastName+"\r\n");
    // The break marker goes on its own line even when the signature lacks a final CRLF.
    if (mSignature != null && mSignature.length()>0) {
    	buf.append("<-- Signature:start -->\r\n");
    	buf.append(mSignature);
    	if (!mSignature.endsWith("\r\n")) buf.append("\r\n");
    	buf.append("<-- BREAK Signature -->\r\n");
    }

    if (mTestSpecType != null) buf.append("TestSpecType: "+mTestSpecType+"\r\n");
    if (mDetailReversed) buf.append("REVERSEDETAIL\r\n");
    buf.append("HistoryType: " + mHistoryType + "\r\n");
    buf.append("MainMenuGroupSize: " + mMainMenuGroupSize + "\r\n");
    buf.append("DisableTimeSummary: " + mDisableTimeSummary + "\r\n");
    if (mDisableColorCodes) buf.append("DisableColorCodes\r\n");
    if (mLockedOut) buf.append("LockedOut\r\n");
    if (mAutoCreated) buf.append("AutoCreated\r\n");
    if (mAccessible) buf.append("Accessible\r\n");
    if (!es1.showHeader) buf.append("DisableNotificationHeader\r\n");
    if (!es1.showLinks) buf.append("DisableNotificationLinks\r\n");
    if (!es1.showDetails) buf.append("DisableNotificationDetails\r\n");
    if (!es1.showHistory) buf.append("DisableNotificationHistory\r\n");
    if (mDisableSkipSubmitter) buf.append("DisableSkipSubmitter\r\n");
    // decodeUserInfo turns the text "null" back into null, and a null address is simply not
    // written.
    if (es2 != null && es2.recipient != null) buf.append("EmailAddress2: "+es2.recipient+"\r\n");
    if (es2.type == 2) buf.append("PLAINTEXT2\r\n");
    if (!es2.showHeader) buf.append("DisableNotificationHeader2\r\n");
    if (!es2.showLinks) buf.append("DisableNotificationLinks2\r\n");
    if (!es2.showDetails) buf.append("DisableNotificationDetails2\r\n");
    if (!es2.showHistory) buf.append("DisableNotificationHistory2\r\n");
    if (mDisableSkipSubmitter2) buf.append("DisableSkipSubmitter2\r\n");
    if (mDisableSummary) buf.append("DisableSummary\r\n");
    if (mDisableMainMenuGrouping) buf.append("DisableMainMenuGrouping\r\n");
    if (mTimeZoneAdjustment != null && mTimeZoneAdjustment.length()>0) {
      buf.append("TimeZoneAdjustment: "+mTimeZoneAdjustment+"\r\n");
    }
    if (mLanguage != null && mLanguage.length()>0) buf.append("Language: "+mLanguage+"\r\n");
    if (mRepMenu != null) {
      buf.append("RepMenu: ");
      for (int c=0; c<mRepMenu.size(); c++) buf.append(mRepMenu.elementAt(c).toString()+" ");
      buf.append("\r\n");
    }
    if (mProjectMaskBase != null) {
    	buf.append("ProjectMaskBase: "+Util.vector2String(mProjectMaskBase,","));
      buf.append("\r\n");
    }
    if (mProjectMaskSelected != null) {
    	buf.append("ProjectMaskSelected: "+Util.vector2String(mProjectMaskSelected,","));
      buf.append("\r\n");
    }
    if (mColumnOrder != null && mColumnOrder.size()>0) {
      buf.append("ColumnOrder: ");
      for (int c=0; c<mColumnOrder.size(); c++) buf.append(mColumnOrder.elementAt(c).toString()+" ");
      buf.append("\r\n");
    }
    if (mRepColumnOrder != null && mRepColumnOrder.size()>0) {
      buf.append("RepColumnOrder: ");
      for (int c=0; c<mRepColumnOrder.size(); c++) buf.append(mRepColumnOrder.elementAt(c).toString()+" ");
      buf.append("\r\n");
    }
    if (mDefFilterId > 0) buf.append("DefFilterId: " + mDefFilterId + "\r\n");
    if (mDefReportId > 0) buf.append("DefReportId: " + mDefReportId + "\r\n");
    // Written with its value, although decodeUserInfo checks only the key.
    if (mEnforcePasswordReset) buf.append("EnforcePasswordReset: " + mEnforcePasswordReset + "\r\n");
    if (mLastPasswordChange != null) buf.append("LastPasswordChange: " + mLastPasswordChange.getTime() + "\r\n");
    if (mTotpAuthSecret != null) buf.append("TotpAuthSecret: " + mTotpAuthSecret + "\r\n");
    if (mTotpAuthEnabled) buf.append("TotpAuthEnabled\r\n");
    if (mSecurityQuestion != null) buf.append("SecurityQuestion: " + mSecurityQuestion + "\r\n");
    if (mSecurityAnswer != null) buf.append("SecurityAnswer: " + mSecurityAnswer + "\r\n");
    if (mUnsuccessfulLoginAttempts != null && ! mUnsuccessfulLoginAttempts.isEmpty()) {
      // There is no space after the colon because each date adds its own leading space, giving for
      // example "UnsuccessfulLoginAttempts: 1000 2000", which matches the 27-character prefix that
      // decodeUserInfo strips.
      buf.append("UnsuccessfulLoginAttempts:");
      for (Enumeration e=mUnsuccessfulLoginAttempts.elements(); e.hasMoreElements(); ) {
        Date d = (Date)e.nextElement();
        buf.append(" "+d.getTime());
      }
      buf.append("\r\n");
    }

    if (mAttributes != null && mAttributes.size()>0) {
      buf.append("Attributes:");
      String key;
      String val;
      for (Enumeration e=mAttributes.keys(); e.hasMoreElements(); ) {
        key = (String)e.nextElement();
        // A value stored as an Integer fails the String cast; it is logged and rewritten in place
        // as its decimal string, so later reads see a String.
        try {
          val = (String) mAttributes.get(key);
        }
        catch (Exception ex) {
          ExceptionHandler.addMessage("Found Integer in mAttributes while expecting String: " + key + " = " + mAttributes.get(key));
          val = "" + (Integer)mAttributes.get(key);
          mAttributes.put(key, val);
        }
        buf.append(" "+key+"="+val);
      }
      buf.append("\r\n");
    }
    if (mRepAttributes != null && mRepAttributes.size()>0) {
      buf.append("RepAttributes:");
      String key;
      String val;
      for (Enumeration e=mRepAttributes.keys(); e.hasMoreElements(); ) {
        key = (String)e.nextElement();
        val = (String)mRepAttributes.get(key);
        buf.append(" "+key+"="+val);
      }
      buf.append("\r\n");
    }
    // Only non-null switches and positive numbers are written, so a read of a record without them
    // keeps the field defaults.
    if (mShowChildren != null) buf.append("ShowChildren: " + mShowChildren + "\r\n");
    if (mCollapseChildList > 0) buf.append("CollapseChildList: " + mCollapseChildList + "\r\n");
    if (mDefaultContextId > 0) buf.append("DefaultContextId: " + mDefaultContextId + "\r\n");
    if (mShowReportChildren != null) buf.append("ShowReportChildren: " + mShowReportChildren + "\r\n");
    if (mShowSpacer != null) buf.append("ShowSpacer: " + mShowSpacer + "\r\n");
    if (mRemoveFullWidth != null) buf.append("RemoveFullWidth: " + mRemoveFullWidth + "\r\n");
    if (mShowReportSpacer != null) buf.append("ShowReportSpacer: " + mShowReportSpacer + "\r\n");
    if (mRemoveReportFullWidth != null) buf.append("RemoveReportFullWidth: " + mRemoveReportFullWidth + "\r\n");
    if (mShowSystemDashboard != null) buf.append("ShowSystemDashboard: " + mShowSystemDashboard + "\r\n");

    return buf.toString();
  }

  /**
   * Copies the group size, the time zone adjustment (only when it is set) and the language into
   * the request's long-term map.
   */
  public void updatePreferenceStrings(Request req) {
    req.mLongTerm.put("MainMenuGroupSize", ""+mMainMenuGroupSize);
    if (mTimeZoneAdjustment != null) req.mLongTerm.put("TimeZoneAdjustment", ""+mTimeZoneAdjustment);
    req.mLongTerm.put("Language", ""+mLanguage);
  }

  public int numberOfUnsuccessfulLoginAttempts() {
    if (mUnsuccessfulLoginAttempts == null) return 0;
    return mUnsuccessfulLoginAttempts.size();
  }

  public void addUnsuccessfulLoginAttempt(Date d) {
    // Creates the list on first use, so a profile that never went through init or decodeUserInfo
    // still counts attempts.
    if (mUnsuccessfulLoginAttempts == null) mUnsuccessfulLoginAttempts = new Vector();
    mUnsuccessfulLoginAttempts.addElement(d);
  }

  public void clearUnsuccesfulLoginAttempts() {
    // Replaces the list instead of clearing it, so a list obtained earlier is left untouched.
    mUnsuccessfulLoginAttempts = new Vector();
  }

  public void addToPassitRole(String roleName) {
    if (mPassitRole == null) mPassitRole = new Vector();
    // Adds the role only if it is not already listed.
    if (!mPassitRole.contains(roleName)) mPassitRole.addElement(roleName);
  }

  public void addToGroup(String groupName) {
    if (mGroupName == null) mGroupName = new Vector();
    // Adds the group only if it is not already listed; no check against configured groups is made
    // here, since getGroups prunes later.
    if (!mGroupName.contains(groupName)) mGroupName.addElement(groupName);
  }

  public void moveToGroup(String groupName) {
    // Replaces all memberships with the single group given.
    mGroupName = new Vector();
    mGroupName.addElement(groupName);
  }

  public void removeFromGroup(String groupName) {
    if (mGroupName == null) mGroupName = new Vector();
    mGroupName.removeElement(groupName);
    // Keeps at least the master group when the last membership is removed.
    if (mGroupName.isEmpty()) mGroupName.addElement(Group.MASTERGROUP);
  }

  public void setGroups(Vector groupNames) {
    // Stores the caller's list itself, so later edits on either side are shared; getGroups reads
    // null as the master group.
    mGroupName = groupNames;
  }

  public boolean emailMatches(String email) {
    // Each recipient field is checked as a comma-separated list, the primary address first.
    if (Util.listContains(es1.recipient,email,",")) return true;
    if (Util.listContains(es2.recipient,email,",")) return true;
    return false;
  }

  /**
   * The copy gets its own main and report attribute tables, column orders, main column list,
   * failed-login list and both notification structs, and its request is set to null. Other lists,
   * such as mRepMenu, groups, roles and project masks, stay shared with this profile, and the
   * copied lists still share their elements.
   */
  @Override
  public Object clone() throws java.lang.CloneNotSupportedException {
    UserProfile ret = (UserProfile) super.clone();
    if (mAttributes != null) ret.mAttributes = (Hashtable)mAttributes.clone();
    if (mColumnOrder != null) ret.mColumnOrder = (Vector)mColumnOrder.clone();
    if (mMenu != null) ret.mMenu = (Vector)mMenu.clone();
    ret.mLastRequest = null;
    if (mRepAttributes != null) ret.mRepAttributes = (Hashtable)mRepAttributes.clone();
    if (mRepColumnOrder != null) ret.mRepColumnOrder = (Vector)mRepColumnOrder.clone();
    if (mUnsuccessfulLoginAttempts != null) ret.mUnsuccessfulLoginAttempts = (Vector)mUnsuccessfulLoginAttempts.clone();
    if (es1 != null) ret.es1 = new EmailStruct(es1.type, es1.recipient, es1.showHeader, es1.showLinks, es1.showDetails, es1.showHistory, es1.reason);
    if (es2 != null) ret.es2 = new EmailStruct(es2.type, es2.recipient, es2.showHeader, es2.showLinks, es2.showDetails, es2.showHistory, es2.reason);
    return ret;
  }

  @Override
  public String toString() { return "UserProfile "+mUid+": "+mLoginId; }

}
