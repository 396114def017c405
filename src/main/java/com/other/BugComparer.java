/*
 * Orders bug records (BugStruct) for list display by a primary sort key plus up to five earlier
 * keys used as tie-breakers, each with its own direction. setType pushes the previous primary key
 * into a five-slot history, and the public compare walks the primary key and then the history
 * until one gives a non-zero result. Each key is a numeric code matched against MainMenu
 * constants. Unmatched codes go to compareCustomField, which resolves a user-defined field or, for
 * negative codes when ServerConstants.PASSIT is set, asks a hookup for the value. encode/decode,
 * equals, hashCode and clone carry the keys and directions but not the group flags.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class BugComparer implements Comparer , Cloneable 
{
  /**
   * Zero marks an empty history slot, so a key code of 0 is never used as a tie-breaker.
   */
  public static int NONE = 0;

  public int mContextId = -1;
  private double mCompareType;
  /**
   * Starts true, so a new comparer sorts descending until setSortOrder(true) is called.
   */
  private boolean mReverse = true;

  /**
   * Slot 0 holds the most recently replaced key; older keys shift toward slot 4, and whatever was
   * in slot 4 is dropped.
   */
  private boolean mOldReverse[] = { true, true, true, true, true };
  private double mOldCompareType[] = { NONE , NONE , NONE , NONE , NONE };
  private boolean mUserTagsFirst = false;
  private boolean mSortByGroup = false;
  private boolean mOldSortByGroup[] = { true, true, true, true, true };

  public BugComparer(int context)
  {
    mContextId = context; 
    mCompareType = MainMenu.ID.intValue();
  }
  public BugComparer(int context , int type)
  {
    mContextId = context; 
    mCompareType = type;
  }
  public void setSortOrder(boolean forward) 
  {
    mReverse = !forward;
  }
  public void setSortByGroup(boolean sortByGroup) 
  {
    mSortByGroup = sortByGroup;
  }
  public void setType(double type)
  {
    // Choosing the key that is already primary only flips its direction and leaves the history
    // untouched.
    if (mCompareType == type)
    {
      mReverse = !mReverse;
    }
    else
    {
      // Shifts the history and blanks any older copy of the new key. Example: primary A, history
      // [B,C,0,0,0], setType(C) gives primary C and history [A,B,NONE,0,0]. The blanked slot stays
      // as a gap rather than being compacted.
      for (int c=4; c >0; c--)
      {
        mOldCompareType[c] = mOldCompareType[c-1]; 
        mOldReverse[c] = mOldReverse[c-1];
        mOldSortByGroup[c] = mOldSortByGroup[c-1]; 

        if (mOldCompareType[c] == type)
          mOldCompareType[c] = NONE;
      }
      mOldCompareType[0] = mCompareType;
      mOldReverse[0] = mReverse;
      mOldSortByGroup[0] = mSortByGroup;
      mCompareType = type;
    }
  }
  public double getType()
  {
    return mCompareType;
  }
  /**
   * Applies a single key. Most branches yield -1, 0 or 1, but string branches return
   * String.compareTo, whose magnitude can exceed 1. The double code is tested for equality against
   * each MainMenu constant's int value.
   */
  private int compare(Object o1, Object o2 , double sortType , boolean reverse)
  {
    int ret;
    BugStruct bs1 = (BugStruct)o1;
    BugStruct bs2 = (BugStruct)o2;
    long l1;
    long l2;

    if  (sortType == MainMenu.ID.intValue())
    {
      if (bs1.mId < bs2.mId)
      { ret = -1; }
      else if (bs1.mId == bs2.mId) { ret = 0; }
      else { ret = 1; } 
    }
    else if (sortType == MainMenu.SUBJECT.intValue())
    {
      ret = compareString(bs1.mSubject.toLowerCase() , bs2.mSubject.toLowerCase()); 
    }
    else if (sortType == MainMenu.ASSIGNEDTO.intValue())
    {
      ret = compareUserTypeField(bs1.mCurrentAssignedTo, bs2.mCurrentAssignedTo);
    }
    
    else if (sortType == MainMenu.LASTMODIFIEDBY.intValue())
    {
      ret = compareUserTypeField(bs1.mLastModifiedBy, bs2.mLastModifiedBy);
    }
    else if (sortType == MainMenu.DATELASTMODIFIED.intValue())
    {
      l1 = bs1.mDateLastModified.getTime();
      l2 = bs2.mDateLastModified.getTime();
      if (l1 < l2) { ret = -1; }
      else if (l1 == l2) { ret = 0; }
      else { ret = 1; } 
    }
    else if (sortType == MainMenu.STATUS.intValue())
    {
      ret = compareString(bs1.mCurrentStatus , bs2.mCurrentStatus);
    }
    else if (sortType == MainMenu.ENTEREDDATE.intValue())
    {
      l1 = bs1.mDateEntered.getTime();
      l2 = bs2.mDateEntered.getTime();
      if (l1 < l2) { ret = -1; }
      else if (l1 == l2) { ret = 0; }
      else { ret = 1; } 
    }
    else if (sortType == MainMenu.ENTEREDBY.intValue())
    {
      ret = compareUserTypeField(bs1.mEnteredBy , bs2.mEnteredBy);
    }
    else if (sortType == MainMenu.PROJECT.intValue())
    {
      ret = compareString(bs1.mProject , bs2.mProject);
    }
    else if (sortType == MainMenu.AREA.intValue())
    {
      ret = compareString(bs1.mArea, bs2.mArea);
    }
    else if (sortType == MainMenu.VERSION.intValue())
    {
      ret = compareString(bs1.mVersion, bs2.mVersion);
    }
    else if (sortType == MainMenu.ENVIRONMENT.intValue())
    {
      ret = compareString(bs1.mEnvironment, bs2.mEnvironment);
    }
    else if (sortType == MainMenu.PRIORITY.intValue())
    {
      int i1 = bs1.mPriority;
      int i2 = bs2.mPriority;

      if (i1 < i2) { ret = -1; }
      else if (i1 == i2) { ret = 0; }
      else { ret = 1; } 
    }
    else if (sortType == MainMenu.ELAPSEDTIME.intValue())
    {
      long time1 = BugManager.getElapsedTimeSeconds(bs1);
      long time2 = BugManager.getElapsedTimeSeconds(bs2);
      if (time1 < time2) { ret = -1; }
      else if (time1 == time2) { ret = 0; }
      else { ret = 1; } 
    }
    else if (sortType == MainMenu.RANK.intValue())
    {
      double time1 = bs1.getRank();
      double time2 = bs2.getRank();
      if (time1 < time2) { ret = -1; }
      else if (time1 == time2) { ret = 0; }
      else { ret = 1; } 
    }
    else if (sortType == MainMenu.REJECTEDCOUNT.intValue())
    {
      if (bs1.mRejectedCount < bs2.mRejectedCount) { ret = -1; }
      else if (bs1.mRejectedCount == bs2.mRejectedCount) { ret = 0; }
      else { ret = 1; } 
    }
    else if (sortType == MainMenu.REQUESTEDDUEDATE.intValue())
    {
      // compareDate treats a null date as time 0, so bugs with no date sort as if dated at the
      // epoch.
      ret = compareDate(bs1.mRequestedDueDate, bs2.mRequestedDueDate);
    }
    else if (sortType == MainMenu.ACTUALCOMPLETIONDATE.intValue())
    {
      ret = compareDate(bs1.mActualCompletionDate, bs2.mActualCompletionDate);
    }
    else if (sortType == MainMenu.ESTIMATEDHOURS.intValue())
    {
      ret = compareDouble(bs1.mEstimatedHours, bs2.mEstimatedHours);
    }
    else if (sortType == MainMenu.ACTUALHOURS.intValue())
    {
      ret = compareDouble(bs1.mActualHours, bs2.mActualHours);
    }
    else if (sortType == MainMenu.PERCENTCOMPLETE.intValue())
    {
      ret = compareDouble(bs1.mPercentComplete, bs2.mPercentComplete);
    }
    else if (sortType == MainMenu.PARENT.intValue())
    {
      ret = compareDouble(bs1.mParent, bs2.mParent);
    }
    else if (sortType == MainMenu.ATTACHMENTS.intValue())
    {
      // Compares the lowercased attachment text that ModifyBug builds from each bug's id and
      // context.
      ret = compareString(
        ModifyBug.getAttachText(""+bs1.mId , bs1.mContextId).toLowerCase(),
        ModifyBug.getAttachText(""+bs2.mId , bs2.mContextId).toLowerCase() 

      );
    }
    else
    {
      // Any code not matched above, including negative ones, is treated as a custom field.
      ret = compareCustomField(bs1 , bs2 , sortType);
    }

    // Direction is applied per key, so each tie-breaker keeps its own saved direction.
    if (reverse) { return ret * -1; }
    return ret;
  }
  private int compareCustomField(BugStruct bs1 , BugStruct bs2 , double sortType)
  {
    BugManager bm = BugManager.getInstance(bs1.mContextId);

    Object s1 = null;
    Object s2 = null;

    UserField uf = null;

    // Both hookup calls reuse one Request, and bs1's value is read out before the second call
    // runs.
    if (sortType < 0 && ServerConstants.PASSIT)
    {
      Request tReq = new Request();
      tReq.mCurrent.put("sponsorField" , ""+sortType);
      HookupManager.getInstance().callHookup("com.other.BugComparer.getSponsorVal" , tReq , bs1);
      s1 = tReq.mCurrent.get("sponsorVal");

      HookupManager.getInstance().callHookup("com.other.BugComparer.getSponsorVal" , tReq , bs2);
      s2 = tReq.mCurrent.get("sponsorVal");
    }
    else
    {
      // User field ids are offset by 100 in the sort code, e.g. code 105 looks up field 5. If the
      // field is unknown, every pair compares equal.
      uf = bm.getField(sortType - 100);
      if (uf == null) { return 0; }

      // CUSTOM_TYPE fields decide the order themselves, bypassing the null handling below.
      if (uf.mType == UserField.CUSTOM_TYPE) { return uf.customCompare(bs1 , bs2 , sortType); }

      s1 = bs1.getUserField(uf.mId);
      s2 = bs2.getUserField(uf.mId);
    }
      

    // A missing value sorts before any present value.
    if (s1 == null && s2 == null) 
    { 
      return 0; 
    }
    else if (s1 == null) 
    { 
      return -1; 
    }
    else if (s2 == null) 
    { 
      return 1; 
    }

    // uf stays null only on the hookup path, which compares plain strings.
    if (uf == null)
    {
      return s1.toString().compareTo(s2.toString()); 
    }

    // numeric field types are compared by value
    if (uf.mType == UserField.DATE_TYPE || 
        uf.mType == UserField.NUMBER_TYPE || 
        uf.mType == UserField.PRIORITY_LADDER) 
    {
      // If either value fails to parse, control falls through to the string comparison at the end.
      try
      {
        Double d1 = Double.valueOf(s1.toString());
        Double d2 = Double.valueOf(s2.toString());
        return compareDouble(d1 , d2);
      }
      catch(NumberFormatException nfe)
      {
      }
    }
    else if (uf.mMultiSelect)
    {
      Vector v1 = null;
      Vector v2 = null;

      // A failed cast is caught and leaves the variable null, so a single value is then wrapped as
      // a one-element list.
      try { v1 = (Vector)s1; } catch(Exception ex) {}
      try { v2 = (Vector)s2; } catch(Exception ex) {}

      if (v1 == null)
      { v1 = new Vector(); v1.addElement(s1); } 
      if (v2 == null)
      { v2 = new Vector(); v2.addElement(s2); } 

      // Sizes are compared as decimal strings, so a size of 10 sorts before a size of 9. Lists of
      // equal size fall through to toString order.
      if (v1.size() != v2.size())
      {
        return ("" + v1.size()).compareTo("" + v2.size());
      }
    }
    else if (uf.mType == UserField.USER_LIST_TYPE)
    {
      return compareUserTypeField(s1.toString() , s2.toString());
    }
    return s1.toString().compareTo(s2.toString()); 
  }
  public static int compareString(String s1 , String s2)
  {
    // Null and empty strings count as equal to each other and sort before any non-empty string.
    // For example, ("", "a") gives -1.
    if ((s1 == null || s1.equals("")) &&
        (s2 == null || s2.equals("")))
    { return 0; }
    
    if (s1 == null || s1.equals("")) { return -1; } 
    if (s2 == null || s2.equals("")) { return 1; } 
    return s1.compareTo(s2);
  }
  public static int compareDouble(double d1 , double d2)
  {
    int ret = 0;
    if (d1 < d2) { ret = -1; }
    else if (d1 == d2) { ret = 0; }
    else { ret = 1; } 
    return ret; 
  }
  public static int compareLong(long d1 , long d2)
  {
    int ret = 0;
    if (d1 < d2) { ret = -1; }
    else if (d1 == d2) { ret = 0; }
    else { ret = 1; } 
    return ret; 
  }
  public static int compareDate(Date d1 , Date d2)
  {
    int ret = 0;
    long l1 = 0;
    if (d1 != null) l1 = d1.getTime();
    long l2 = 0;
    if (d2 != null) l2 = d2.getTime();

    if (l1 < l2) { ret = -1; }
    else if (l1 == l2) { ret = 0; }
    else { ret = 1; } 
    return ret; 
  }
  /**
   * Built in the same order and with the same NONE skip as getCompareFields, so the two vectors
   * line up index for index.
   */
  public Vector getCompareRevs()
  {
    Vector v = new Vector();
    v.addElement(mReverse);
    for (int c=0; c < mOldReverse.length; c++)
    {
      if (mOldCompareType[c] != NONE)
        v.addElement(mOldReverse[c]); 
    }
    return v;
  }
  public Vector getCompareFields()
  {
    Vector v = new Vector();
    v.addElement(new Double(mCompareType));
    for (int c=0; c < mOldCompareType.length; c++)
    {
      if (mOldCompareType[c] != NONE)
        v.addElement(new Double(mOldCompareType[c])); 
    }
    return v;
  }
  /**
   * Falls back through history slots 0 to 4, oldest last, skipping empty ones, until a key
   * separates the two bugs.
   */
  public int compare(Object o1, Object o2)
  {
    /* try the first one (as clicked) */
    int ret = compare(o1 , o2 , mCompareType , mReverse); 

    for (int index=0; ret == 0 && index < 5; index++)
    {
      if (mOldCompareType[index] != NONE)
      {
        ret = compare(o1 , o2 , mOldCompareType[index] , mOldReverse[index]); 
      }
    }
    return ret;
  }
  private int compareUserTypeField(String user1 , String user2)
  {
    // When mSortByGroup is set, user fields order by group name, otherwise by the user's tag
    // string. compareString puts users with neither first.
    if (mSortByGroup)
    {
      return compareString(
        UserProfile.getGroupForUserId(user1 , mContextId),
        UserProfile.getGroupForUserId(user2 , mContextId)
      );
    }
    return compareString(
      UserProfile.getTagString(user1 , mContextId),
      UserProfile.getTagString(user2 , mContextId)
    );
  }
  /**
   * Compares the primary key, the direction and all five history slots. The group flags are not
   * part of equality.
   */
  public boolean equals(Object obj2)
  {
    if (obj2 == null) { return false; }
    if (!(obj2 instanceof BugComparer)) { return false; }
    
    BugComparer bc2 = (BugComparer)obj2;

    for (int c=0; c < 5; c++)
    {
      if (bc2.mOldCompareType[c] != mOldCompareType[c]) { return false; }
    }
    for (int c=0; c < 5; c++)
    {
      if (bc2.mOldReverse[c] != mOldReverse[c]) { return false; }
    }
    if (mCompareType != bc2.mCompareType) { return false; }
    if (mReverse != bc2.mReverse) { return false; }

    return true;
  }
  public int hashCode()
  {
    int hc = 0;
    // Compound assignment narrows each double sum back to int. Because the hash reads the same
    // fields that equals does, equal comparers hash alike.
    hc += mCompareType;

    for (int c=0; c < 5; c++)
    {
      hc += (c + 10) * mOldCompareType[c];
    }
    // A reversed comparer's hash is doubled, so the two directions usually hash differently.
    if (mReverse) { hc <<= 1; }

    return hc; 
  }
  public String toString()
  {
    StringBuffer ret = new StringBuffer("");
    for (int c=4; c >= 0; c--)
    {
      // Lists positive codes only, oldest history slot first and the primary key last.
      if (mOldCompareType[c] > 0)
        ret.append("sort: " + mOldCompareType[c] + "\n");
    }
    if (mCompareType > 0)
      ret.append("sort: " + mCompareType + "\n");
    
    if (mReverse) { ret.append("reverse: \n"); } 

    return ret.toString();
  }
  /**
   * Writes twelve lines: primary code, direction, then code and direction for slots 0 to 4. decode
   * reads them back in exactly this order.
   */
  public String encode()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(mCompareType);
    sb.append("\n" + mReverse);
    for (int c=0; c<mOldCompareType.length; c++)
    {
      sb.append("\n" + mOldCompareType[c]);
      sb.append("\n" + mOldReverse[c]);
    }
    sb.append("\n");

    return sb.toString();
  }
  public void decode(BufferedReader br) throws IOException
  {
    // Double.parseDouble throws on a missing or malformed line. A missing boolean line reads as
    // false.
    mCompareType = Double.parseDouble(br.readLine());
    mReverse = (new Boolean(br.readLine())).booleanValue();
    for (int c=0; c<5; c++)
    {
      mOldCompareType[c] = Double.parseDouble(br.readLine());
      mOldReverse[c] = (new Boolean(br.readLine())).booleanValue();
    }
  }
  public Object clone() throws CloneNotSupportedException
  {
    // Building through the constructor gives the copy its own history arrays instead of sharing
    // them. The group flags keep their constructor defaults.
    BugComparer ret = new BugComparer(mContextId);
    ret.mCompareType = mCompareType;
    ret.mReverse = mReverse;
    for (int c=0; c<5; c++)
    {
      ret.mOldCompareType[c] = mOldCompareType[c];
      ret.mOldReverse[c] = mOldReverse[c];
    }
    return ret;

  }
  /**
   * Exercises key toggling, history shifting, clone and equals, printing each state to standard
   * error.
   */
  public static void main(String argv[])
  {
    try
    {
      BugComparer bc = new BugComparer(0);
      bc.setSortOrder(true);
      bc.setType(1);
      bc.setType(1);
      bc.setType(5);
      bc.setType(5);
      bc.setType(1);
      BugComparer bc2 = (BugComparer)bc.clone();
      System.err.println("BC: " + bc + "BC2:" + bc2 + " " + bc.equals(bc2));
      bc2.setType(5);
      System.err.println("BC: " + bc + "BC2:" + bc2 + " " + bc.equals(bc2));
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException(e);
    }
  }
}
