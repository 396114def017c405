/*
 * Holds one custom field definition of a tracking context (type code, display and list options,
 * track-relationship settings, translations) and renders it as HTML. decodeFldInfo parses a text
 * block of "Key: value" lines, or an older positional layout, and encodeFldInfo writes the keyed
 * form back, so a new key has to be added to both. getCustomRows calls getRow for each configured
 * field; getRow applies field-control rights and builds the label, then hands off to
 * getCustomFieldReadOnly, getCustomFieldNotReadOnly or a lazily loaded CustomUserField.
 * Related-record and priority-ladder code reaches other contexts through BugManager, and page-wide
 * state travels in req.mCurrent keys.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances are mutable and their fields are public. Some rendering methods, such as
 * getParentChildTrackTable and getParentPickerList, also write to the field itself: they fill
 * mOtherTrackFields with default column ids when it is empty.
 */
public class UserField
{
  /**
   * Filter code checked by matchesFieldType: when the requested type list contains "1000", every
   * field matches whatever its own type is.
   */
  public static final int ALL_CUSTOM_FIELD_TYPE = 1000;
  public static final int NO_DEFAULT_FIELD_TYPE = 1001;
  
  /**
   * Type codes held in mType and written as "Type: n". Each code is also the index of its display
   * name in TYPES. matchesFieldType compares them in string form, so code 4 is looked up as "4".
   */
  public static final int    STRING_TYPE = 1;
  public static final int      LIST_TYPE = 2;
  public static final int  TEXTAREA_TYPE = 3;
  public static final int    NUMBER_TYPE = 4;
  public static final int      DATE_TYPE = 5;
  public static final int USER_LIST_TYPE = 6;
  public static final int   IDLIST_TYPE = 7;
  public static final int  CHECKBOX_TYPE = 8;
  public static final int  PARENTTRACK_TYPE = 9;
  public static final int  CHILDTRACK_TYPE = 10;
  public static final int  CUSTOM_TYPE = 11;
  public static final int  PRIORITY_LADDER = 12;
  public static final int  PARENTTRACKFIELDLINK_TYPE = 13;
  public static final int  GROUP_LIST_TYPE = 14;
  public static final int  PROJECT_LIST_TYPE = 15;
  
  /**
   * Index 0 is empty so that each type code indexes its own name directly: TYPES[1] is "String"
   * and TYPES[15] is "Project List". A new type code needs its name at the matching index.
   */
  public static final String[] TYPES = { "",
    "String", "List", "TextArea", "Number", 
    "Date", "User List", "ID List", "Checkbox",
    "Parent Track", "Child Track", "Multipurpose", "Priority Ladder", "Parent Track Field Link",
    "Group List", "Project List" };
  
  /**
   * Record ids as Long objects, in ladder order. A record's priority is its index plus one. The
   * ids are stored as space-separated numbers after "PriorityLadder:".
   */
  public Vector mPriorityLadder = null;
  /**
   * Stays -1 until a definition is decoded. Page inputs and report columns refer to the field as
   * mId+100, so field 3 is column 103, and with the default prefix its input is named "field3".
   */
  public int mId = -1;
  /**
   * The context that owns this field. Ladder renumbering, back-relationship searches and the
   * PARENTTRACKFIELDLINK_TYPE lookups all resolve through this id.
   */
  public int mContextId = -1;
  public String mName;
  public int mType;
  public boolean mHistory = false;
  public boolean mCommentField = false;
  public boolean mCommentFieldHistory = false;
  public boolean mHistoryOnly = false;
  public boolean mCumulative = false;
  public boolean mNotifySelected = false;
  public boolean mUseIdListPicker = false; 
  public boolean mRightAlign = false;
  public boolean mCentreAlign = false;
  /**
   * Number of decimals that ModifyBug.fixDecimalPlaces shows for NUMBER_TYPE values when mCurrency
   * is off.
   */
  public int mDecimalPlaces = 1;
  public int mPassitAdjustment = 0;
  public boolean mDefaultAsRtf = false;
  public boolean mLabelAfterBox = false;
  public boolean mDateTime = false;
  public boolean mCurrency = false;
  public boolean mFormatPhone = false;
  public boolean mAlphabetical = false;
  public boolean mMultiSelect = false;
  public boolean mListCheckGroup = false;
  public boolean mListCombobox = false;
  /**
   * When above 0 and a list is shown as checkboxes, optionsToCheckboxes starts a new column after
   * this many items: with 3 and seven options, the columns hold 3, 3 and 1 items.
   */
  public int     mListCheckRows = 0;
  public boolean mAddBlank = false;
  public boolean mAddHint = false;
  public String mHint = null;
  public boolean mLabelAbove = false;
  /**
   * Table columns used by the label cell. Full-line fields subtract this from the span they would
   * otherwise take.
   */
  public int mLabelSpan = 1;
  public boolean mSingleParentRelationship = false;
  public String mInputCssClass = null;
  public String mLabel = null; /* Optional Label to use instead of name on the bug page */
  public String mPostText = null; 
  public boolean mUniqueValue = false;
  public boolean mFullLine = false;
  public boolean mFullRow = false;
  public boolean mLabelWrap = false;
  /**
   * For LIST_TYPE, a DropdownHashtable filled from the "ListItems:" block. For USER_LIST_TYPE,
   * decodeFldInfo replaces it with the context's user-tag table. getValueTranslation and the
   * read-only default code map values by their position in its load order.
   */
  public Hashtable mList = null;
  public boolean mTranslated = false;
  /**
   * Keyed by language code, each entry a DropdownHashtable of translated list items in the same
   * order as mList. The extra key "NameTranslations" maps language codes to translated field
   * names. encodeFldInfo tells the two kinds apart by that key.
   */
  public Hashtable mTranslations = null;
  public String mCustomClass = null;
  public String mCustomClassFormula = null;
  public boolean mStringFilterOr = false;
  /**
   * Handler for CUSTOM_TYPE fields. getCustomUserField creates it on first use and mCufReset
   * clears it.
   */
  private CustomUserField mCuf = null;
  // Track Relationship
  public boolean mShowToAll = false;
  /**
   * For parent and child track types, the id of the related context. For PARENTTRACKFIELDLINK_TYPE
   * it holds a parent-track field of this context plus 100, which is why getParentTrackFieldValue
   * and the read-only view subtract 100 before calling getField.
   */
  public int mOtherTrack = -1;
  /**
   * Optional field id in the other context. getOtherFieldId uses it only when that field is a
   * parent-track field; -1 means it is not set.
   */
  public int mOtherTrackField = -1;
  public boolean mTrackRelReverseSort = false;
  /**
   * Column ids, as strings, shown for related records. Ids above 100 are custom fields (id minus
   * 100); lower ids are standard fields looked up in MainMenu.mFieldTable. When empty, several
   * methods fill it with "1" to "6".
   */
  public Vector mOtherTrackFields = null;	
  /**
   * Optional template with #<fieldId> placeholders used by getParentTrackColumnValue. When it is
   * null or empty, the values are joined with " | " instead, and the picker adds a column header
   * row.
   */
  public String mOtherTrackFormat = null;
  /**
   * Extra display attributes parsed from space-separated key=value tokens.
   * getParentChildTrackTable clones it before adding its per-render keys, so the saved attributes
   * are not changed by a render.
   */
  public Hashtable mOtherTrackAttributes = null;

  /**
   * Global properties of context 0 decide the starting translation state. When
   * "enableTranslations" is set, translation is on with an empty table, so translation blocks can
   * be stored even if the definition has no "Translated:" line.
   */
  public UserField(int contextId)
  {
    mContextId = contextId;
    Properties globalProps = ContextManager.getGlobalProperties(0);
    if (globalProps.get("enableTranslations") != null)
    {
      mTranslated = true;
      mTranslations = new Hashtable();
    }
  }
  
  /**
   * Takes one of two layouts. If "d: " is found at index 0 or 1 of the first line ("Id: 12" has it
   * at index 1), the keyed form is read: each later line is matched by prefix, and unknown
   * prefixes are ignored. Otherwise the first line is a bare id, and the next lines hold the name,
   * the type, the history flags and then list items up to the end of the input. A bad id, type or
   * decimal count throws NumberFormatException.
   */
  public void decodeFldInfo(BufferedReader br) throws IOException
  {
    String str = br.readLine();
    if (str != null && str.indexOf("d: ") >= 0 && str.indexOf("d: ") <= 1)
    {
      // The id starts two characters after the first colon: for "Id: 12" the colon is at index 2,
      // so substring(4) gives "12".
      mId = Integer.parseInt( str.substring(str.indexOf(":")+2));
      while ((str = br.readLine()) != null)
      {
        // Blank lines are skipped so that spacing between blocks does not end the loop or reach a
        // prefix test.
        if (str.trim().length() == 0)
          continue;
        // Sits outside the else-if chain and never reads the text after the prefix, so any
        // FormatPhone line sets the flag to true.
        if (str.startsWith("FormatPhone: "))
          mFormatPhone = true;
        // Each substring offset equals the length of its prefix: "Type: 4" gives substring(6) =
        // "4". Boolean values become true only for the text "true", ignoring case; anything else
        // gives false.
        if (str.startsWith("Name: ")) mName = str.substring(6);
        else if (str.startsWith("Type: ")) mType = Integer.parseInt(str.substring(6));
        else if (str.startsWith("History: ")) mHistory = Boolean.valueOf( str.substring(9)).booleanValue();
        else if (str.startsWith("DateTime: ")) mDateTime = new Boolean(str.substring(10)).booleanValue();
        else if (str.startsWith("Cumulative: ")) mCumulative = new Boolean(str.substring(12)).booleanValue();
        else if (str.startsWith("Currency: ")) mCurrency = new Boolean(str.substring(10)).booleanValue();
        else if (str.startsWith("ListCheckGroup: ")) mListCheckGroup = new Boolean(str.substring(16)).booleanValue();
        else if (str.startsWith("ListCheckRows: "))
        {
          // A row count that does not parse is reported and the default of 0 is kept, so the
          // checkbox list stays in one column.
          try {
            mListCheckRows = Integer.parseInt(str.substring(15));
          } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        }
        else if (str.startsWith("ListCombobox: ")) mListCombobox = new Boolean(str.substring(14)).booleanValue();
        else if (str.startsWith("MultiSelect: ")) mMultiSelect = new Boolean(str.substring(13)).booleanValue();
        else if (str.startsWith("AddBlank: ")) mAddBlank = new Boolean(str.substring(10)).booleanValue();
        else if (str.startsWith("SingleParentRelationship: ")) mSingleParentRelationship = new Boolean(str.substring(26)).booleanValue();
        else if (str.startsWith("LabelAbove: ")) mLabelAbove = new Boolean(str.substring(12)).booleanValue();
        else if (str.startsWith("LabelSpan: "))
        {
          try {
            mLabelSpan = Integer.parseInt(str.substring(11));
          } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        }
        else if (str.startsWith("AddHint: ")) mAddHint = new Boolean(str.substring(9)).booleanValue();
        else if (str.startsWith("Hint: ")) mHint = str.substring(6);
        else if (str.startsWith("PostText: ")) mPostText = str.substring(10);
        else if (str.startsWith("InputCssClass: ")) mInputCssClass = str.substring(15);
        else if (str.startsWith("Label: ")) mLabel = str.substring(7);
        else if (str.startsWith("RightAlign: ")) mRightAlign = new Boolean(str.substring(12)).booleanValue();
        else if (str.startsWith("CentreAlign: ")) mCentreAlign = new Boolean(str.substring(13)).booleanValue();
        else if (str.startsWith("CommentFieldHistory: ")) mCommentFieldHistory = new Boolean(str.substring(21)).booleanValue();
        else if (str.startsWith("NotifySelectedUser: ")) mNotifySelected = new Boolean(str.substring(20)).booleanValue();
        else if (str.startsWith("UseIdListPicker: ")) mUseIdListPicker = new Boolean(str.substring(17)).booleanValue();
        else if (str.startsWith("CommentField: ")) mCommentField = new Boolean(str.substring(14)).booleanValue();
        else if (str.startsWith("HistoryOnly: ")) mHistoryOnly = new Boolean(str.substring(13)).booleanValue();
        else if (str.startsWith("DecimalPlaces: ")) mDecimalPlaces = Integer.parseInt(str.substring(15));
        else if (str.startsWith("PassitAdjustment: ")) mPassitAdjustment = Integer.parseInt(str.substring(18));
        else if (str.startsWith("DefaultAsRtf: ")) mDefaultAsRtf = new Boolean(str.substring(14)).booleanValue();
        else if (str.startsWith("LabelAfterBox: ")) mLabelAfterBox = new Boolean(str.substring(15)).booleanValue();
        else if (str.startsWith("ListItems: "))
        {
          // -1 marks a missing or unreadable count. readFieldsBR then reads list lines to the end
          // of the input, and the break below ends decoding.
          int items = -1;
          try {
            items = Integer.parseInt(str.substring(11));
          } catch (Exception ex) {}
          // With a count, exactly that many item lines are taken; comment lines and SORTORDER
          // pairs are not counted. Parsing of keyed lines then resumes after the list.
          mList = readFieldsBR(br, new DropdownHashtable(), items);
          // A DefaultAsRtf line can be swept into the list when it is read without a count,
          // because encodeFldInfo writes that key after the list. Dropping both spellings keeps it
          // from showing up as a list item.
          mList.remove("DefaultAsRtf: false");
          mList.remove("DefaultAsRtf: true");
          if (items < 0)
            break;   // Without a size the list was read to the end of the input
        }
        else if (str.startsWith("ShowToAll: ")) mShowToAll = new Boolean(str.substring(11)).booleanValue();
        else if (str.startsWith("TrackRelReverseSort: ")) mTrackRelReverseSort = new Boolean(str.substring(21)).booleanValue();
        else if (str.startsWith("OtherTrack: ")) mOtherTrack = Integer.parseInt(str.substring(12));
        else if (str.startsWith("OtherTrackField: ")) mOtherTrackField = Integer.parseInt(str.substring(17));
        else if (str.startsWith("OtherTrackFields: "))
        {
          // Ids are split on whitespace and kept as strings. encodeFldInfo joins them with single
          // spaces, so the two directions match.
          StringTokenizer st = new StringTokenizer( str.substring(18));
          mOtherTrackFields = new Vector();
          while(st.hasMoreElements())
          {
            String next = st.nextToken();
            mOtherTrackFields.addElement( next);
          }
        }
        else if (str.startsWith("OtherTrackFormat: ")) mOtherTrackFormat = str.substring(18);
        else if (str.startsWith("OtherTrackAttributes: "))
        {
          mOtherTrackAttributes = Util.string2hash( str.substring(22));
        }
        else if (str.startsWith("PriorityLadder: "))
        {
          // Tokens that do not parse as Long are dropped: "PriorityLadder: 5 x 9" gives the ladder
          // [5, 9].
          mPriorityLadder = new Vector();
          StringTokenizer toke = new StringTokenizer( str.substring(16), " ");
          while (toke.hasMoreTokens())
          {
            String item = toke.nextToken();
            try {
              Long l = new Long(item);
              mPriorityLadder.addElement(l);
            }
            catch (Exception ex) {}
          }
        }
        else if (str.startsWith("Alphabetical: ")) mAlphabetical = new Boolean(str.substring(14)).booleanValue();
        else if (str.startsWith("StringFilterOr: ")) mStringFilterOr = new Boolean(str.substring(16)).booleanValue();
        else if (str.startsWith("Translated: "))
        {
          // Replaces the translation table with an empty one. The line must come before any "Name
          // Translations" or "List Translation" block, or those entries would be discarded;
          // encodeFldInfo writes it first.
          mTranslated = new Boolean(str.substring(12)).booleanValue();
          mTranslations = new Hashtable();
        }
        else if (str.startsWith("Name Translations: "))
        {
          // The number after the prefix tells ConfigInfo.decodeCfgInfo how many following lines to
          // read into the language-to-name table.
          int items = Integer.parseInt(str.substring(19).trim());
          Hashtable h = new Hashtable();
          ConfigInfo.decodeCfgInfo( br, h, false, items);
          mTranslations.put("NameTranslations", h);
        }
        else if (str.startsWith("List Translation: "))
        {
          // "List Translation: 3::fr" leaves "3::fr" after the prefix. Splitting on "::" gives
          // three item lines and the language "fr", and the next three lines are read as the
          // French list.
          String[] options = str.substring(18).split("::");
          int items = Integer.parseInt(options[0].trim());
          String lang = options[1].trim();
          DropdownHashtable dh = new DropdownHashtable();
          readFieldsBR(br, dh, items);
          mTranslations.put( lang, dh);
        }
        else if (str.startsWith("Custom Class: ")) mCustomClass = str.substring(14);
        else if (str.startsWith("Custom Class Formula: ")) mCustomClassFormula = str.substring(22);
        else if (str.startsWith("UniqueValue: ")) mUniqueValue = new Boolean(str.substring(13)).booleanValue();
        else if (str.startsWith("FullLine: ")) mFullLine = new Boolean(str.substring(10)).booleanValue();
        else if (str.startsWith("FullRow: "))
        {
          // FullRow is kept in mFullLine; text areas always take the full line
          if (mType == TEXTAREA_TYPE)
            mFullLine = true;
          else
            mFullLine = new Boolean(str.substring(9)).booleanValue();
        }
        else if (str.startsWith("LabelWrap: ")) mLabelWrap = new Boolean(str.substring(11)).booleanValue();
      }
      // Post processing
      if (mAlphabetical)
      {
        // Runs after the loop, so key sorting applies whatever order the Alphabetical and
        // ListItems lines came in. Only LIST_TYPE definitions carry both.
        DropdownHashtable dh = (DropdownHashtable)mList;
        dh.setSortOrder(DropdownHashtable.KEY);
      }
      // Checked after the loop so that the decoded type decides it. Any list read for a user-list
      // field is replaced by the shared tag table of the context.
      if (mType == USER_LIST_TYPE)
      {
        // Populate mList with all user readable tags
        mList = ContextManager.getConfigInfo( mContextId).mUserTagsDropdownHashtable;
      }
      if (mRightAlign && mCentreAlign)
      {
        // RightAlign has priority
        mCentreAlign = false;
      }
    }
    else
    {
      // Older positional layout: the first line holds only the id, and the following lines are
      // read by position rather than by key.
      mId = Integer.parseInt( str);
      mName = br.readLine();
      mType = Integer.parseInt( br.readLine());
      mHistory = Boolean.valueOf( br.readLine()).booleanValue();
      mHistory = Boolean.valueOf( br.readLine()).booleanValue();
      // The remaining input is read as list items, with no count and no terminator.
      mList = readFieldsBR( br, new DropdownHashtable());  
    }
  }
  
  /**
   * Produces the keyed layout that decodeFldInfo reads, one "Key: value" per CRLF line. Id, Name,
   * Type, History, FullLine, LabelWrap, RightAlign, CommentFieldHistory, DefaultAsRtf and
   * LabelAfterBox are written every time; other keys only when set or relevant to mType, so
   * decoding leaves defaults for the rest. FullRow is not written, because decoding keeps it in
   * mFullLine.
   */
  public String encodeFldInfo() throws IOException
  {
    StringBuffer buf = new StringBuffer();
    buf.append( "Id: " + mId + "\r\n");
    buf.append( "Name: " + mName + "\r\n");
    buf.append( "Type: " + mType + "\r\n");
    buf.append( "History: " + mHistory + "\r\n");
    // CommentField and HistoryOnly are written only inside the History branch, so after a save and
    // reload they keep their value only when mHistory is true.
    if (mHistory)
    {
      if (mCommentField)
        buf.append( "CommentField: " + mCommentField + "\r\n");
      if (mHistoryOnly)
        buf.append( "HistoryOnly: " + mHistoryOnly + "\r\n");
    }
    buf.append( "FullLine: " + mFullLine + "\r\n");
    buf.append( "LabelWrap: " + mLabelWrap + "\r\n");
    if (mAddHint)
      buf.append( "AddHint: " + mAddHint + "\r\n");
    if (mHint != null && mHint.length() > 0)
      buf.append( "Hint: " + mHint + "\r\n");
    if (mPostText != null && mPostText.length() > 0)
      buf.append( "PostText: " + mPostText + "\r\n");
    if (mInputCssClass != null && mInputCssClass.length() > 0)
      buf.append( "InputCssClass: " + mInputCssClass + "\r\n");
    if (mLabel != null && mLabel.length() > 0)
      buf.append( "Label: " + mLabel + "\r\n");
    if (mUniqueValue)
      buf.append( "UniqueValue: " + mUniqueValue + "\r\n");
    buf.append( "RightAlign: " + mRightAlign + "\r\n");
    // Written only when right alignment is off, which matches the decoder rule that right
    // alignment wins when both are set.
    if (mCentreAlign && !mRightAlign)
      buf.append( "CentreAlign: " + mCentreAlign + "\r\n");
    buf.append( "CommentFieldHistory: " + mCommentFieldHistory + "\r\n");
    if (mType == DATE_TYPE)
      buf.append( "DateTime: " + mDateTime + "\r\n");
    if (mType == NUMBER_TYPE)
    {
      buf.append( "Cumulative: " + mCumulative + "\r\n");
      buf.append( "DecimalPlaces: " + mDecimalPlaces + "\r\n");
      buf.append( "Currency: " + mCurrency + "\r\n");
    }
    // Blank, checkbox, combobox and multi-select options are written for all four list-like types,
    // not only LIST_TYPE.
    if (mType == LIST_TYPE || mType == USER_LIST_TYPE || mType == GROUP_LIST_TYPE || mType == PROJECT_LIST_TYPE)
    {
      buf.append( "AddBlank: " + mAddBlank + "\r\n");
      buf.append( "ListCheckGroup: " + mListCheckGroup + "\r\n");
      if (mListCheckRows > 0)
        buf.append( "ListCheckRows: " + mListCheckRows + "\r\n");
      buf.append( "ListCombobox: " + mListCombobox + "\r\n");
      buf.append( "MultiSelect: " + mMultiSelect + "\r\n");
    }
    if (mType == USER_LIST_TYPE || mType == GROUP_LIST_TYPE)
    {
      buf.append( "NotifySelectedUser: " + mNotifySelected + "\r\n");
    }
    if (mType == IDLIST_TYPE)
    {
      buf.append( "UseIdListPicker: " + mUseIdListPicker + "\r\n");
    }
    if (mType == LIST_TYPE)
    {
      buf.append( "Alphabetical: " + mAlphabetical + "\r\n");
      // The count lets decodeFldInfo stop after the items and go back to keyed lines. Without it,
      // the rest of the text would be read as list entries.
      buf.append( "ListItems: " + mList.size() + "\r\n");
      buf.append( ConfigInfo.getHashBuffer( mList, ","));
    }
    if (mLabelAbove)
      buf.append( "LabelAbove: " + mLabelAbove + "\r\n");
    if (mLabelSpan > 1)
      buf.append( "LabelSpan: " + mLabelSpan + "\r\n");
    if (mStringFilterOr)
      buf.append( "StringFilterOr: " + mStringFilterOr + "\r\n");
    if (mType == PARENTTRACK_TYPE || mType == CHILDTRACK_TYPE || mType == PARENTTRACKFIELDLINK_TYPE)
    {
      buf.append( "OtherTrack: " + mOtherTrack + "\r\n");
      buf.append( "SingleParentRelationship: " + mSingleParentRelationship + "\r\n");
      if (mOtherTrackField >= 0)
        buf.append( "OtherTrackField: " + mOtherTrackField + "\r\n");
      if (mOtherTrackFields != null)
      {
        // Ids are joined with single spaces, matching the whitespace split used on decode.
        buf.append( "OtherTrackFields: ");
        for (int c=0; c<mOtherTrackFields.size(); c++)
        {
          if (c > 0)
            buf.append( " ");
          buf.append( mOtherTrackFields.elementAt(c));
        }
        buf.append( "\r\n");
      }
      if (mOtherTrackFormat != null)
        buf.append( "OtherTrackFormat: " + mOtherTrackFormat + "\r\n");
      if (mOtherTrackAttributes != null && mOtherTrackAttributes.size() > 0)
      {
        // No space follows the colon here. Each pair adds its own leading space, so the line reads
        // "OtherTrackAttributes: a=1 b=2", and the decoder's substring(22) starts exactly at
        // "a=1".
        buf.append( "OtherTrackAttributes:");
        for(Enumeration e = mOtherTrackAttributes.keys(); e.hasMoreElements(); )
        {
          String key = (String)e.nextElement();
          String val = (String)mOtherTrackAttributes.get(key);
          buf.append( " " + key + "=" + val);
        }
        buf.append( "\r\n");
      }
      if (mShowToAll)
        buf.append( "ShowToAll: " + mShowToAll + "\r\n");
      if (mTrackRelReverseSort)
        buf.append( "TrackRelReverseSort: " + mTrackRelReverseSort + "\r\n");
    }
    if (mType == CUSTOM_TYPE)
    {
      buf.append( "Currency: " + mCurrency + "\r\n");
      if (mCustomClass != null && mCustomClass.length() > 0)
        buf.append( "Custom Class: " + mCustomClass + "\r\n");
      if (mCustomClassFormula != null && mCustomClassFormula.length() > 0)
        buf.append( "Custom Class Formula: " + mCustomClassFormula + "\r\n");
    }
    if (mType == PRIORITY_LADDER)
    {
      if (mPriorityLadder != null)
      {
        // Same spacing scheme as the attributes: "PriorityLadder:" followed by " 5 9" decodes with
        // substring(16) to "5 9".
        buf.append("PriorityLadder:");
        for(int c=0; c<mPriorityLadder.size(); c++)
        {
          buf.append( " " + mPriorityLadder.elementAt(c));
        }
        buf.append( "\r\n");
      }
    }
    // Written only when above 0; decoding leaves the default of 0 otherwise.
    if (mPassitAdjustment > 0)
      buf.append( "PassitAdjustment: " + mPassitAdjustment + "\r\n");
    buf.append( "DefaultAsRtf: " + mDefaultAsRtf + "\r\n");
    buf.append( "LabelAfterBox: " + mLabelAfterBox + "\r\n");
    // "Translated" comes before the translation blocks so that, on decode, the empty table exists
    // before those blocks are stored in it.
    if (mTranslated)
    {
      buf.append( "Translated: " + mTranslated + "\r\n");
      if (mTranslations != null)
      {
        for(Enumeration e = mTranslations.keys(); e.hasMoreElements(); )
        {
          String lang = (String)e.nextElement();
          // "NameTranslations" holds the name map and every other key is a language code with a
          // translated list. Empty maps are skipped so no zero-count block is written.
          if (lang.equals("NameTranslations"))
          {
            Hashtable h = (Hashtable)mTranslations.get(lang);
            if (h.size() > 0)
            {
              buf.append( "Name Translations: " + h.size() + "\r\n");
              buf.append( ConfigInfo.getHashBuffer( h, ","));
            }
          } else {
            // Translations
            DropdownHashtable dhLang = (DropdownHashtable)mTranslations.get(lang);
            if (dhLang.size() > 0)
            {
              // The count and language are joined with "::" in the same form the decoder splits,
              // e.g. "List Translation: 3::fr".
              buf.append( "List Translation: " + dhLang.size() + "::" + lang + "\r\n");
              buf.append( ConfigInfo.getHashBuffer( dhLang, ","));
            }
          }
        }
      }
    }
    return buf.toString();
  }
  
  public static String getNameTranslation( Request req, UserField uf)
  {
    // The user profile comes from long-term request state. When it is missing, the overload below
    // returns the plain name.
    UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
    return getNameTranslation( up, uf);
    
  }
  
  /**
   * Chooses a translated name when the user's language differs from the default returned by
   * ConfigInfo.getLanguage(null) and a non-empty translation exists. When the language equals the
   * default, mLabel replaces the name if it is set. Example: name "Cost", label "Price", default
   * "en": an "en" user gets "Price", an "fr" user with a translation "Coût" gets "Coût", a "de"
   * user without an entry gets "Cost".
   */
  public static String getNameTranslation( UserProfile up, UserField uf)
  {
    String name = uf.mName;
    // See if translation available here
    if (uf.mTranslated && uf.mTranslations != null)
    {
      Hashtable h = uf.mTranslations;
      Hashtable hTrans = (Hashtable)h.get("NameTranslations");
      if (hTrans != null && up != null)
      {
        String lang = up.mLanguage;
        if (! ConfigInfo.getLanguage(null).equals( lang))
        {
          String n = (String)hTrans.get( lang);
          if (n != null && n.length() > 0)
          {
            name = n;
          }
        }
      }
    }
    if (up != null)
    {
      String lang = up.mLanguage;
      if (ConfigInfo.getLanguage(null).equals( lang))
      {
        if (uf.mLabel != null && uf.mLabel.length() > 0)
          name = uf.mLabel;
      }
    }
    return name;
  }
  
  /**
   * Key in req.mCurrent that overrides the profile language for getValueTranslation, e.g. to
   * render a page in another language.
   */
  public static String USE_LANG = "USE_LANG";
  
  /**
   * Aggregate codes for getChildTrackColumnValue: NO_BLANKS returns "1" or "0", LATEST_DATE the
   * latest Date, TOTAL the numeric sum as text, and ID_LIST the raw stored id list.
   */
  public static final int NO_BLANKS = 0;
  public static final int LATEST_DATE = 1;
  public static final int EARLIEST_DATE = 2;
  public static final int TOTAL = 3;
  public static final int ID_LIST = 4;
  public static final int MAXSHOW = 50;
  
  /**
   * Translates a list value by position. If val is the second item loaded into mList, the second
   * item of the translated list for the language is returned. Values not in mList, or past the end
   * of the translation, come back unchanged. Without a user profile, a fresh UserProfile for the
   * field's context supplies the language.
   */
  public static String getValueTranslation( Request req, UserField uf, String val)
  {
    if (uf.mTranslated && uf.mTranslations != null)
    {
      Hashtable h = uf.mTranslations;
      UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
      if (up == null)
        up = new UserProfile(uf.mContextId);
      String lang = up.mLanguage;
      
      // Request level override of the language
      if (req.mCurrent.get(USE_LANG) != null)
        lang = (String)req.mCurrent.get(USE_LANG);
      
      // No translated list for the language means no mapping, and the value is returned as given.
      DropdownHashtable dhTrans = (DropdownHashtable)uf.mTranslations.get( lang);
      if (dhTrans != null)
      {
        // Map the value to the entry at the same position in the translated list
        DropdownHashtable dh = (DropdownHashtable)uf.mList;
        // Worked example: mList loaded as [Red, Green], French list [Rouge, Vert]; "Green" has
        // index 1, which is below the size 2, so "Vert" is returned.
        int index = dh.getLoadOrder().indexOf( val);
        if (index >= 0 && index < dhTrans.size())
        {
          val = (String)dhTrans.getLoadOrder().elementAt( index);
        }
      }
    }
    return val;
  }
  
  /**
   * Shortcut for a single selected column id with nothing removed.
   */
  public static String getColumnsForSelect(Request r, int selected)
  {
    return getColumnsForSelect(r, selected, new Vector());
  }
  
  /**
   * The selected id is wrapped as a string in a vector, because the list builder tests membership
   * against strings such as "103".
   */
  public static String getColumnsForSelect(Request r, int selected, Vector toRemove)
  {
    Vector temp = new Vector();
    temp.addElement("" + selected);
    return getColumnsForSelect(r, temp, toRemove, false);
  }
  
  public static String getColumnsForSelect(Request r, Vector selected, Vector toRemove, boolean history)
  {
    return getColumnsForSelect(r, selected, toRemove, history, null);
  }
  
  public static String getColumnsForSelect(Request r, Vector selected, Vector toRemove, boolean history, Vector fieldTypes)
  {
    StringBuffer sb = new StringBuffer("");
    Hashtable columnsreverse = getColumnsForSelectList(r, selected, toRemove, history, fieldTypes);
    // Display names are sorted with FieldComparer, and each option tag is emitted before its name,
    // so the result is a select option list in name order.
    Enumeration alphabetical = new SortedEnumeration( columnsreverse.keys(), new FieldComparer());
    while (alphabetical.hasMoreElements())
    {
      String fieldName = (String)alphabetical.nextElement();
      sb.append( columnsreverse.get(fieldName) + fieldName);
    }
    return sb.toString();
  }
  
  /**
   * Maps each visible field's translated display name to an opening option tag whose value is
   * mId+100. Fields hidden by field control for the user's groups, or listed in toRemove, are left
   * out. With history on, a second "[Historical]" entry with an "H"-prefixed value is added. Two
   * fields with the same display name share one key, and the later one replaces the earlier.
   */
  public static Hashtable getColumnsForSelectList(Request r, Vector selected, Vector toRemove, boolean history, Vector fieldTypes)
  {
    Hashtable columnsreverse = new Hashtable();    
    ConfigInfo ci = ContextManager.getConfigInfo(r);
    BugManager bm = ContextManager.getBugManager(r);
    Hashtable fieldList = ci.getHashtable(ConfigInfo.FIELDS);
    Hashtable fieldStruct = bm.getFieldTable();
    Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
    // The group names of the logged-in user decide which field-control setting applies.
    Vector groupNames = (Vector)r.mLongTerm.get("group");
    Vector groups = ContextManager.getBugManager( r).getGroups( groupNames);
    
    String historySelected = "";
    
    if (toRemove == null)
      toRemove = new Vector();
    Enumeration e = fieldList.elements();
    while (e.hasMoreElements()) 
    {
      String fname = (String)e.nextElement();
      UserField uf = (UserField)fieldStruct.get( fname);
      if(uf != null && matchesFieldType(fieldTypes, uf))
      {
        
        String val = NewBug.controlVal( r, uf.mId+100, groups, fieldControl, null, false);
        // toRemove is checked with Integer objects of mId+100, while selected holds strings, so
        // callers must fill each vector with the matching type.
        if (!AdminFieldControl.HIDDEN.equals( val) && !toRemove.contains( new Integer(uf.mId+100)) )
        {
          String selectString = "";
          String id = "" + (uf.mId+100);
          if (selected.contains(id))
          {
            selectString = "selected";
          }
          String name = getNameTranslation( r, uf);
          // The key is the display name and the value the tag, which getColumnsForSelect turns
          // back around when it writes the options.
          columnsreverse.put(name, "<option value=\"" + id + "\" " + selectString + ">");
          if (history)
          {
            if (selected!=null && selected.contains("H" + id)) {
            	historySelected = "selected";
            } else {
            	historySelected = "";
            }
            // The historical variant uses its own selected state, read from an "H"-prefixed id
            // such as "H103".
            columnsreverse.put(name + "[Historical]", "<option value=\"H" + id + "\" " + historySelected + ">");
          } 
        }
      }
    }
    return columnsreverse;
  }
  /**
   * A null or empty filter list matches every field. Otherwise the codes are type numbers as
   * strings. "4" and "5" also accept multipurpose fields whose ColorCodeStruct custom type is 4 or
   * 5; a failed lookup is reported and counts as no match. "1000" matches any field.
   */
  public static boolean matchesFieldType(Vector fieldTypes, UserField uf) {
		if (fieldTypes != null && !fieldTypes.isEmpty()) {
			//STRING_TYPE
			if (fieldTypes.contains("1") && uf.mType == STRING_TYPE) {
				return true;
			}
			//TEXTAREA_TYPE
			if (fieldTypes.contains("3") && uf.mType == TEXTAREA_TYPE) {
				return true;
			} 
			//CUSTOM_TYPE
			if (fieldTypes.contains("11") && uf.mType == CUSTOM_TYPE) {
				return true;
			} 
			//NUMBER_TYPE, or a CUSTOM_TYPE that holds numbers
			if(fieldTypes.contains("4") ){
				if (uf.mType == NUMBER_TYPE) {
					return true;
				} 
				else 
					if (uf.mType == CUSTOM_TYPE) {
						try{
							int type = ColorCodeStruct.getCustomFieldType((uf.mId + 100),uf.mContextId);
							if(type ==4){
								return true;
							}
						} catch (Exception ex) {
							ExceptionHandler.handleException(ex);
						}
					} 
			} 
			//DATE_TYPE, or a CUSTOM_TYPE that holds dates
			if(fieldTypes.contains("5")){
				if (uf.mType == DATE_TYPE) {
					return true;
				} else if (uf.mType == CUSTOM_TYPE) {
					try {
						int type = ColorCodeStruct.getCustomFieldType((uf.mId + 100),uf.mContextId);
						if(type==5){
							return true;
						}
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
					} 
				} 
			}
			//LIST_TYPE
			if (fieldTypes.contains("2") && uf.mType == LIST_TYPE) {
				return true;
			} 
			//USER_LIST_TYPE
			if (fieldTypes.contains("6") && uf.mType == USER_LIST_TYPE) {
				return true;
			} 
			//GROUP_LIST_TYPE
			if (fieldTypes.contains("14") && uf.mType == GROUP_LIST_TYPE) {
				return true;
			} 
			//PROJECT_LIST_TYPE
			if (fieldTypes.contains("15") && uf.mType == PROJECT_LIST_TYPE) {
				return true;
			} 
			// ALL_CUSTOM_FIELD_TYPE 
			if (fieldTypes.contains(ALL_CUSTOM_FIELD_TYPE+"")) {
				return true;
			} 
			return false;
		} else {
			return true;
		}
	}
  
  /**
   * Builds the HTML rows for every field listed in the context's FIELDS configuration by calling
   * getRow for each. count is a one-slot array shared with getRow so that the two-fields-per-row
   * pairing carries across calls. listsOnly keeps only list-like types. bs may be null, in which
   * case rows are built without values.
   */
  public static String getCustomRows(boolean newBug, Request req, BugStruct bs, boolean readOnly, boolean forFilter, boolean forBulk, boolean forNew, UserProfile up, boolean listsOnly, WorkflowStruct wf)
  {
    // Note bs may be null
    ConfigInfo ci = ContextManager.getConfigInfo(req);
    BugManager bm = ContextManager.getBugManager(req);
    Hashtable fieldList = ci.getHashtable(ConfigInfo.FIELDS);
    Hashtable fieldStruct = bm.getFieldTable();
    StringBuffer sb = new StringBuffer("");
    // A one-element array so getRow can advance the cell counter, and this method can read the
    // final value afterwards.
    int [] count = { 0 };
    if (fieldList != null && fieldStruct != null)
    {
	    Enumeration e = fieldList.keys();
	    while (e.hasMoreElements())
	    {
        String fname = (String)e.nextElement();
        UserField uf = (UserField) fieldStruct.get(fname);
        if (listsOnly)
        {
          // Skip non-list / group / project custom field rows
          if (uf.mType != LIST_TYPE &&
            uf.mType != USER_LIST_TYPE && 
            uf.mType != GROUP_LIST_TYPE &&
            uf.mType != PROJECT_LIST_TYPE)
          continue;
        }
        // In read-only views, history-only fields and comment fields without shown history are
        // left out. In bulk edit, unique-value fields and priority ladders are left out, since one
        // value cannot be applied to many records.
        if (uf != null &&
          !(readOnly && uf.mHistoryOnly) &&
          !(readOnly && uf.mCommentField && !uf.mCommentFieldHistory) &&
          !(forBulk && uf.mUniqueValue) &&
          !(forBulk && uf.mType == PRIORITY_LADDER))
        {
          if (bs == null)
            sb.append( uf.getRow( newBug, req, null, null, readOnly, count, forFilter, forBulk, forNew, null, up, wf));
          else
          {
            String bugInfo = "&dBugId=" + bs.mId + "&dFieldId=" + (100 + uf.mId);
            Object val = null;
            // For filter rows of a field-link type, the first element of the stored vector is
            // taken, and < and > are escaped. If the stored value is not a vector, the exception
            // is swallowed and the raw value is used.
            if (forFilter && uf != null && bs.mUserFields != null && uf.mType == PARENTTRACKFIELDLINK_TYPE)
            {
            	val = bs.mUserFields.get( new Integer( uf.mId));
            	try {
            		String newVal = (String)((Vector)val).firstElement();
            		newVal = CheckMailSearch.substitute("" + newVal, "<", "&lt;");
            		newVal =  CheckMailSearch.substitute("" + newVal, ">", "&gt;");
            		Vector noSubVec = new Vector();
            		noSubVec.add( newVal);
            		val = noSubVec;
            	}
            	catch (Exception ex) {} // Not a vector?
            } else
            	val = bs.getUserField( req, uf);
            sb.append( uf.getRow( newBug, req, val, 
              bs.getUserGroupField( uf), readOnly, count, forFilter, forBulk, forNew, bs, up, wf));
          }
        }
	    }
	    // An odd count means the last table row holds only one cell, so it is closed here: three
	    // fields give count 3 and one closing tag.
	    if (!forFilter && !forBulk)
	    {
	      if (count[0] > 0 && count[0] % 2 == 1)
	      {
	        // Handle last odd row
	        sb.append( "</tr>\n");
	      }
	    }

	    return sb.toString();
    }
    else
    	return "";
  }
  
  /**
   * Finds the field in the other context that points back to this one; its id becomes the
   * field<id> parameter of the "add related record" link. mOtherTrackField wins when it names a
   * parent-track field. Otherwise the other context's active fields are scanned for a parent-track
   * field targeting mContextId. The last match wins, and -1 means none was found.
   */
  public int getOtherFieldId()
  {
    if (mOtherTrackField >= 0)
    {
      try {
	      // This would be the reverse field of mOtherTrackField if reverse exists
	      UserField uf = BugManager.getInstance( mOtherTrack).getField( mOtherTrackField);
	      if (uf.mType == UserField.PARENTTRACK_TYPE)
	        return mOtherTrackField;    
      } catch (Exception ex) { ExceptionHandler.handleException( ex); }
    }
    // Fallback scan, used when no explicit field is set or the named field is not a parent-track
    // field.
    Vector otherFields = UserField.getActiveUserFields(mOtherTrack);
    int otherFieldId = -1;
    for (int d=0; d<otherFields.size(); d++)
    {
      UserField otherField = (UserField)otherFields.elementAt(d);
      if (otherField.mType == UserField.PARENTTRACK_TYPE && 
        otherField.mOtherTrack == mContextId)
      {
        otherFieldId = otherField.mId; // Pick the last match
      }
    }
    return otherFieldId;
  }
  
  public String getParentTrackFieldValue(Request req, BugStruct bs)
  {
    return getParentTrackFieldValue(req, bs, false);
  }
  
  /**
   * Computes the value of a field-link field. mOtherTrack-100 names a parent-track field of this
   * context, whose stored ids point to records in that field's other context. For each parent
   * found, the first entry of mOtherTrackFields is read and wrapped in a link to the parent.
   * Several parents are joined with " / ". Configuration and permission problems come back as
   * message text rather than exceptions.
   */
  public String getParentTrackFieldValue(Request req, BugStruct bs, boolean stop)
  {
    String ret = "";
    try {
      BugManager bm = BugManager.getInstance(mContextId);
      // The owning context's manager is used here because mOtherTrack holds a local field id plus
      // 100 for this type.
      UserField ufParentField = bm.getField(mOtherTrack-100);
      if (ufParentField == null)
      {
        String mess = "Poorly Configured PARENTTRACKFIELDLINK_TYPE : " + mId;
        ExceptionHandler.addMessage( mess);
        return mess;
      }
      UserProfile up = null;
      try {
        up = (UserProfile)req.mLongTerm.get("userProfile");
      } catch (Exception ex) {}
      // Parent records live in the context that the linked parent-track field points to, not in
      // mOtherTrack.
      BugManager otherBugManager = ContextManager.getBugManager(ufParentField.mOtherTrack);
      // Check for permissions for ufParentField.mOtherTrack
      if (!this.mShowToAll && !Dashboard.permissionToTrack(req, ufParentField.mOtherTrack))
      {
        return "No Permission";
      }
      String preLink = "";
      String postLink = "";
      // Get a list of parent ids from field ufParentField.mId
      Object parentId = bs.getUserField( ufParentField);
      // An empty parent list leaves ret empty, and the method returns "".
      if (parentId != null && parentId.toString().length() > 0)
      {
        Vector v = Util.string2Vector( parentId.toString());
        for (int i=0; i<v.size(); i++)
        {
          String s = new String();
          // A non-numeric id throws here and ends the whole loop through the outer catch, which
          // reports the field.
          long otherBugId = Long.parseLong( v.elementAt(i).toString().trim());
          BugStruct otherBugStruct = null;
          try {
            otherBugStruct = otherBugManager.getBugFromBugTable( otherBugId);
          } catch (Exception ex)
          {
            ExceptionHandler.addMessage( "C:" + bm.mContextId + " F:" + ufParentField.mId + " can not load parent: " + otherBugId + "\n");
          }
          if (otherBugStruct != null)
          {
            preLink = "<a href=\"<SUB URLADDWITHOUTCONTEXT>&CONTEXT=" + ufParentField.mOtherTrack + "&page=com.other.ViewBug&bugId=" + otherBugStruct.mId + "\">";
            postLink = "</a>";

            // Only the first configured column is used for a field-link value.
            Integer fieldNo = new Integer( mOtherTrackFields.elementAt(0).toString());
            // Ids above 100 name custom fields; lower ids name standard fields.
            if (fieldNo.intValue() > 100)
            {
              UserField uf = otherBugManager.getField( fieldNo.intValue() - 100);
              if (uf == null)
                return "";
              // A relationship field pointing back at this context could expand endlessly, so
              // "Cyclical" is returned instead of its value.
              if (uf != null && (uf.mType == UserField.CHILDTRACK_TYPE || uf.mType == UserField.PARENTTRACK_TYPE || this.mType == UserField.PARENTTRACKFIELDLINK_TYPE) &&
                uf.mOtherTrack == mContextId)
              {
                // The custom field points back to this one
                ret = "Cyclical";
                return ret;
              }
              // Custom field
              s = Report.getFieldValue( req, otherBugManager, up, null, null, uf.mId + 100.0, false, otherBugStruct);
              if (!stop && (uf.mType == UserField.CHILDTRACK_TYPE || uf.mType == UserField.PARENTTRACK_TYPE || this.mType == UserField.PARENTTRACKFIELDLINK_TYPE))
              {
                // InnerRelationship marks nested rendering; getParentChildTrackTable checks it and
                // leaves out the remove-row icons. With stop true, this nested expansion is
                // skipped and the plain value is used.
                try {
                  // This is a problem with Child / Parent Relationship loops!
                  req.mCurrent.put("InnerRelationship", "1");
                  if (uf.mType == UserField.CHILDTRACK_TYPE)
                    s = uf.getParentChildTrackTable( req, otherBugStruct.getUserField( uf), false, uf.mOtherTrack, true);
                  else if (uf.mType == UserField.PARENTTRACK_TYPE)
                    s = uf.getParentChildTrackTable( req, otherBugStruct.getUserField( uf), true, uf.mOtherTrack, true);
                  else if (uf.mType == UserField.PARENTTRACKFIELDLINK_TYPE)
                  {
                    // A chained field link is resolved against the full parent record loaded from
                    // the parent's own context.
                    BugManager bmNext = BugManager.getInstance( ufParentField.mOtherTrack);
                    BugStruct bsNext = bmNext.getFullBug( otherBugId);
                    s = uf.getParentTrackFieldValue( req, bsNext);
                  }
                } catch (Exception ex) { ExceptionHandler.handleException(ex); }
              }
              if (ret.length() > 0)
                ret += " / ";
              ret += s;
              ret = preLink + ret + postLink;
            }
            else
            {
              // Field
              Field f = (Field)MainMenu.mFieldTable.get(fieldNo);
              if (ret.length() > 0)
                ret += " / ";
              // Standard fields are read by reflection from the parent BugStruct, using the
              // java.lang.reflect.Field kept in MainMenu.mFieldTable.
              ret += f.get( otherBugStruct).toString();
              ret = preLink + ret + postLink;
            }
          }
        }
      }
    } catch (Exception ex)
    {
      ExceptionHandler.appendMessage( "C: " + bs.mContextId + " BS: " + bs.mId + " trouble with custom field def F:" + this.mId + "\n");
      ExceptionHandler.handleException(ex);
    }
    if (ret == null)
      ret = "";
    return ret;
  }
  
  /**
   * Plain display form: no aggregate and a string result.
   */
  public String getChildTrackColumnValue(Request req, BugStruct bs, UserProfile up, boolean forFilter)
  {
	  return (String)getChildTrackColumnValue( req, -1, -1, bs, up, forFilter);
  }
  
  /**
   * Works on the space-separated child ids stored in this field. With function -1, each child is
   * formatted like a related-record line and joined with "\n" for filters or "<br>" for display.
   * With an aggregate: ID_LIST returns the raw value, LATEST_DATE the latest date, TOTAL the sum,
   * and NO_BLANKS "1" unless some child value is blank. Example: TOTAL over children with 2.5,
   * blank and 4 gives "6.5". An empty field gives "".
   */
  public Object getChildTrackColumnValue(Request req, int function, int field, BugStruct bs, UserProfile up, boolean forFilter)
  {
    Object val = bs.getUserField( this);
    if (val != null && val.toString().trim().length() != 0)
    {
      if (function == UserField.ID_LIST)
        return val;
      BugManager otherBugManager = ContextManager.getBugManager(mOtherTrack);
      // Get string of track ids from val
      String[] childIds = val.toString().split(" ");
      // Accumulators for the two result kinds: ret for text and fieldRet or numberRet for
      // aggregates.
      String ret = "";
      Object fieldRet = null;
      double numberRet = 0.0;
      BugManager otherBm = null;
      Field hField = null; // null indicates bug
      Hashtable pri = null;
      if (function >= 0)
      {
        // Standard fields below 100 are passed as a Field; custom field ids pass a null Field, and
        // Report.getFieldValue works from the numeric id.
        if (field < 100)
          hField = (Field)MainMenu.mFieldTable.get( new Integer( field));
        // Starts at "1" and drops to "0" at the first blank child value.
        if (function == UserField.NO_BLANKS)
          fieldRet = "1"; // Stays "1" unless a child has a blank value
      }
      for (int i=0; i<childIds.length; i++)
      {
        try {
          if (childIds[i].trim().length() == 0)
            continue;
          // A bad id is caught below, reported, and skipped, so the other children still count.
          long id = Long.parseLong( childIds[i]);
          BugStruct otherBs = otherBugManager.getBugFromBugTable( id);
          if (otherBs != null)
          {
            if (function >= 0)
            {
              // The manager and priority table of the children's context are loaded once, from the
              // first child found.
              if (otherBm == null)
              {
                otherBm = ContextManager.getBugManager( otherBs.mContextId);
                pri = ContextManager.getConfigInfo( otherBs.mContextId).getHashtable( ConfigInfo.PRIORITY);
              }
              // Children without the date are skipped; the latest date seen so far is kept.
              if (function == UserField.LATEST_DATE)
              {
                Date d = otherBs.getDateField( field);
                if (d != null)
                {
                  if (fieldRet == null || ((Date)fieldRet).before( d))
                    fieldRet = d;
                }
              }
              else if (function == UserField.TOTAL)
              {
                // Values that do not parse as numbers add 0 to the total.
                Object otherBsVal = Report.getFieldValue( req, otherBm, up, pri, hField, field, false, otherBs);
                double numberVal = 0.0;
                try {
                  numberVal = Double.parseDouble( "" + otherBsVal);
                } catch (Exception ex) {}
                numberRet += numberVal; 
              }
              else
              {
                Object otherBsVal = Report.getFieldValue( req, otherBm, up, pri, hField, field, false, otherBs);
                if (function == UserField.NO_BLANKS && (otherBsVal == null || ("" + otherBsVal).trim().length() == 0))
                {
                  // A blank child value marks the result as "0"
                  fieldRet = "0";
                }
              }
            }
            else
            {
            // The child itself is passed as the other-track record (last argument true), so this
            // field's column list and format apply to it.
            String child = getParentTrackColumnValue(req, otherBs, up, true);
            if (child.length() > 0)
            {
              if (ret.length() > 0)
              {
                if (forFilter)
                  ret += "\n";
                else
                  ret += "<br>";
              }
              ret += child;
            }
            }
          }
        } catch (Exception ex) { ExceptionHandler.handleException(ex); }
      }
      // TOTAL returns its sum as text, e.g. "6.5"; the other aggregates return fieldRet, which can
      // be a Date, a String or null.
      if (function >= 0)
      {
        if (function == UserField.TOTAL)
          return "" + numberRet;
        else
          return fieldRet;
      }
      else
      return ret;
    }
    else
      return "";
  }
  
  /**
   * Treats bs as a record of this context and reads its related ids from this field.
   */
  public String getParentTrackColumnValue(Request req, BugStruct bs, UserProfile up)
  {
	  return getParentTrackColumnValue(req, bs, up, false);
  }
  
  /**
   * Formats related records as text. When otherTrackBs is false, ids are read from this field of
   * bs and loaded from mOtherTrack; when true, bs itself is the record to format. Each record
   * becomes either the format template with placeholders filled, or its aligned column values
   * joined with " | ". Errors are reported and the partial text is returned.
   */
  public String getParentTrackColumnValue(Request req, BugStruct bs, UserProfile up, boolean otherTrackBs)
  {
    // Get parent id from this field
    // Get parent bugstruct from BugStructs
    StringBuffer ret = new StringBuffer();
    try {
      BugManager otherBugManager = ContextManager.getBugManager(mOtherTrack);
      ConfigInfo otherCi = ContextManager.getConfigInfo(mOtherTrack);
      Hashtable pri = otherCi.getHashtable( ConfigInfo.PRIORITY);
      ArrayList<BugStruct> otherBugs = new ArrayList<BugStruct>();
      // Records missing from the other context are left out.
      if (!otherTrackBs)
      {
            Object parentId = bs.getUserField( this);
            if (parentId != null && parentId.toString().length() > 0)
            {
              Vector tokens = Util.string2Vector( parentId.toString());
              int c=0;
              // When LUCENE_RELATED_LIMIT is set and there are more than 1000 ids, only the last
              // 1000 are loaded: with 1500 ids, loading starts at index 500.
              if (req.mCurrent.get("LUCENE_RELATED_LIMIT") != null && tokens.size() > 1000)
              {
                c = tokens.size() - 1000; // Only use the last 1000
              }
              // Load a bugstruct for each string
              for( ; c<tokens.size(); c++)
              {
                long otherBugId = Long.parseLong( (String)tokens.get(c));
                BugStruct otherBugStruct = otherBugManager.getBugFromBugTable( otherBugId);
                if (otherBugStruct != null)
                  otherBugs.add(otherBugStruct);
              }
            }
      } else {
      	otherBugs.add(bs);
      }
      // Without a column list nothing is formatted and "" is returned.
      if (otherBugs.size() > 0 && mOtherTrackFields != null)
      {
        // Display format
        for (int c=0; c<otherBugs.size(); c++)
        {
        	BugStruct otherBs = otherBugs.get(c);
    	    // Each record starts from a fresh copy of the template, because placeholders are
    	    // replaced in place.
    	    String format = mOtherTrackFormat;
	        for (int i=0; i<mOtherTrackFields.size(); i++)
	        {
	          // A non-numeric column id throws here and ends formatting through the outer catch.
	          int fieldId = Integer.parseInt(mOtherTrackFields.elementAt(i).toString());
	          Field f1 = ((Field)MainMenu.mFieldTable.get(new Integer(fieldId)));
	          String fieldVal = Report.getFieldValue( req, otherBugManager, up, pri, f1, fieldId, false, otherBs);
	          if (format != null && format.length() > 0)
	          {
	        	  // Replace #<fieldId> in the format with the value
	        	  Pattern p = Pattern.compile( "#" + fieldId + "(\\D|$)" );
	        	  // The pattern "#12(\D|$)" keeps "#12" from matching the start of "#123". The
	        	  // captured character is written back so the text after the placeholder stays.
	        	  // With format "#1 - #12x", field 1 replaces only the first placeholder.
	        	  Matcher m = p.matcher( format);
	        	  // A "$" in the value is escaped so replaceAll does not read it as a group
	        	  // reference: "$5" stays "$5".
	        	  fieldVal = Util.replaceString( fieldVal, "$", "\\$");
	            try {
	              format = m.replaceAll(fieldVal + "$1");
	            } catch (Exception ex) {
	            	ExceptionHandler.appendMessage( "Special Character maybe : " + fieldVal);
	            	ExceptionHandler.handleException( ex);
	            }
	          }
	          else
	          {
	            // Without a template, values are padded by PickLocalTrack.alignFields so that
	            // picker columns line up.
	            fieldVal = PickLocalTrack.alignFields( fieldId, fieldVal); 
	            if (i==0)
	              ret.append( fieldVal);
	            else
	              ret.append(" | ").append(fieldVal);
	          }
	        }
	        // With a template, this break separates one record from the next; without one, it ends
	        // each record's joined values.
	        if (ret.length() > 0)
	          ret.append( "<br>");
	        if (format != null && format.length() > 0)
	          ret.append(format);
        }
      }
    } catch (Exception ex) { ExceptionHandler.handleException(ex); }
    return ret.toString();
  }
  
  /**
   * Renders the related records listed in val as a table in the other context's row layout. A
   * hookup may supply the whole output. Columns come from mOtherTrackFields, minus relationship
   * fields pointing back to fromContext, and minus columns the user may not see. Rows are walked
   * from the end of the id list; closed rows are hidden unless showClosed is set, and past 50 rows
   * the walk stops unless showAll is set. An empty val returns "&nbsp;".
   */
  public String getParentChildTrackTable(Request req, Object val, boolean childTableFlag, int fromContext, boolean readonly)
  {
    if (val != null && val.toString().trim().length() != 0)
    {
      // Both context ids are placed in the request so the hookup can see which relationship is
      // being drawn.
      req.mCurrent.put("getParentChildTrackTableFromContext", new Integer( fromContext));
      req.mCurrent.put("getParentChildTrackTableToContext", new Integer( mOtherTrack));
      // A non-null hookup result replaces the whole built-in table.
      String hookupResult = (String)HookupManager.getInstance().callHookup("com.other.UserField.getParentChildTrackTable", req, val);
      if (hookupResult != null)
        return hookupResult;
      String passReadonly = "";
      // PASSREADONLY forces read-only and is forwarded in the "show all" links, so a reloaded
      // table stays read-only.
      if (readonly || "1".equals( req.mCurrent.get("PASSREADONLY")))
      {
	      readonly = true;
    	  passReadonly = "&PASSREADONLY=1";
      }
      Request tempRequest = 
        DashboardComponent.getTempRequestForContext( req, mOtherTrack);
      SetDefinition sd = MainMenu.initSetDefinition(tempRequest);
      sd.mFilterStruct =  new FilterStruct(mOtherTrack);
      ContextManager.getGlobalProperties( req);
      
      StringBuffer table = new StringBuffer( "<TABLE class=\"otherContext skinBackground" + mOtherTrack + "\">");
      BugManager otherBugManager = ContextManager.getBugManager(mOtherTrack);
      ConfigInfo otherCi = ContextManager.getConfigInfo( mOtherTrack);
      // A clone, so keys added for this render (DASHBOARD, RowCheck101, RELATIONSHIP) are not
      // stored in the field's own attributes, which encodeFldInfo saves.
      Hashtable attr = (mOtherTrackAttributes == null) ? null : (Hashtable)mOtherTrackAttributes.clone();
	    if (attr == null)
	    	attr = new Hashtable();
      // On dashboard object-list pages the row generator is told it is inside a dashboard.
      if (req.getAttribute("page").indexOf( "DashboardObjectList") > -1)
      	attr.put( "DASHBOARD", "1");
	    // Default columns "1" to "6" are stored in the field itself, so later calls see them too.
	    if (mOtherTrackFields == null || mOtherTrackFields.size() == 0)
	    {
	    	mOtherTrackFields = new Vector();
	    	for (int c=1; c<=6; c++)
	    	  mOtherTrackFields.addElement( "" + c);
	    }
	    Properties globalProps = ContextManager.getGlobalProperties( 0);
	    if ("1".equals( globalProps.get("CardiganGroup")) && mOtherTrack == 1)
      	attr.put( "RowCheck101", "101");
      // Filter out any unwanted columns from this context definition that may cause loops	    
	    Vector copyOfTrackFields = FilterStruct.getVectorCopy( mOtherTrackFields);
	    // The loop walks backwards so that removeElementAt does not shift entries still to be
	    // visited. Working on a copy keeps the field's own column list unchanged.
	    for (int c=copyOfTrackFields.size()-1; c>=0; c--)
	    {
	      int fieldNo = Integer.parseInt( copyOfTrackFields.elementAt(c).toString());
	      if (fieldNo > 100)
	      {
	        UserField uf = otherBugManager.getField( fieldNo-100);
	        if (uf != null && (uf.mType == UserField.CHILDTRACK_TYPE || uf.mType == UserField.PARENTTRACK_TYPE) &&
	    	    uf.mOtherTrack == fromContext) {
	    	    // Remove the field that points back to the calling context
	    	    copyOfTrackFields.removeElementAt( c);
	        }
	      }
	    }
	    Vector groupNames = (Vector)tempRequest.mLongTerm.get("group");
	    UserProfile otherUp = (UserProfile)tempRequest.mLongTerm.get("userProfile");
  	  Vector groups = otherBugManager.getGroups( groupNames);
	    Hashtable fieldControl = otherCi.getHashtable(ConfigInfo.FIELDCONTROL);
	    // Column permissions are checked against the user's groups in the other context, through
	    // its field control table.
	    Vector columns = MainMenu.checkColumnPermissions(tempRequest, copyOfTrackFields, groups, fieldControl);
    	Vector allColumns = ViewBug.calcAllColumns( otherCi, tempRequest, columns, attr);
      int colspan = ViewBug.getColumnSpan( allColumns, attr);
      SimpleDateFormat sdf_d = ModifyBug.getShortDateFormat( otherUp);
      SimpleDateFormat sdf_dt = ModifyBug.getShortDateTimeFormat( otherUp);
      Hashtable pri = otherCi.getHashtable( ConfigInfo.PRIORITY);
      // Tells the row generator that these rows belong to a relationship table.
      attr.put( "RELATIONSHIP", new Integer( 1));
      
      // Add in the option to remove the relationship
      if (!readonly)
      {
        // An empty header cell lines up with the per-row remove icon when editing is allowed.
        tempRequest.mCurrent.put("pickerDeleteHeader", "<th>&nbsp;</th>");
      }
      table.append( MainMenu.generateBugHeader( tempRequest, columns, attr, null, sd, false));

      BugStruct childBs;
      Request tempReq2 = new Request();
      tempReq2.mLongTerm.put("CONTEXT", new Integer( otherCi.mContextId));
      // The hidden-status text of the other context. A status found inside it by substring test
      // counts as closed.
      String closedComp = HttpHandler.subst( "<SUB sHiddenComparison>", tempReq2, null);
      int count = 0;
      int closedCount = 0;
      StringBuffer summary = new StringBuffer();
      // The list is walked from the end
      String[] revList = Util.splitUsingTokenizer( val.toString(), mTrackRelReverseSort);
      // Starts as the total id count and drops for each row that fails, so the "Show All" link can
      // report how many were hidden.
      int relatedItems = revList.length;
      // Closed records are shown on request, or for every field when the global
      // relatedTrackFieldsShowAll is set.
      boolean showClosed = req.mCurrent.get("showClosed") != null ||
          ContextManager.getGlobalProperties( mContextId).get("relatedTrackFieldsShowAll") != null;
      for (int i=revList.length-1; i>=0; i--) 
      {
        String toke = revList[i];
        String deleteOption = "<td width=20><img src=\"<SUB REVISIONPREFIX>com/other/close_black.gif\" " +
    		"onclick=\"removeRel('" + mId + "','"  + toke + "','&showAll=<SUB showAll>&showClosed=<SUB showClosed>');\" " +
    		"alt=\"Remove reference\"></td>";
        try {
          long otherId = Long.parseLong(toke);
          childBs = otherBugManager.getBugFromBugTable(otherId);
          // Under PASSIT, "Closed" records are skipped without being counted as hidden.
          if (ServerConstants.PASSIT && "Closed".equals( childBs.mCurrentStatus))
          {
            // not shown anymore
            continue;
          }
          // Hidden closed records are counted so the summary can offer a link that includes them.
          if (closedComp != null && closedComp.indexOf( childBs.mCurrentStatus) >= 0 && !showClosed)
          {
            closedCount++;
            continue;
          }
          // Built once, when 50 rows have been drawn and more remain. Without showAll the loop
          // stops here, with "50 record(s) listed" at the top: 120 ids give 50 rows and the links.
          // With showAll the links are kept and every row is drawn.
          if (count >= 50 && summary.length() == 0)
          {
            summary.append( "<tr><td colspan=" + colspan + ">&nbsp;</td></tr>");
            summary.append( "<tr><td colspan=" + colspan + "><a onclick=\"return removeRel('" + mId + "','-1','&showAll=1" + passReadonly + "');\" " +
                "href=\"<SUB URLADDWITHOUTCONTEXT>&CONTEXT=" + req.mCurrent.get("origContext") + "&page=" + req.mCurrent.get("origPage") +
                    "&bugId=" + req.getAttribute("bugId") +
                    "&showAll=1" + passReadonly + "\">Show All [" + closedComp + " Hidden]</a></td></tr>");
            summary.append( "<tr><td colspan=" + colspan + "><a onclick=\"return removeRel('" + mId + "','-1','&showAll=1&showClosed=1" + passReadonly + "');\" " +
                "href=\"<SUB URLADDWITHOUTCONTEXT>&CONTEXT=" + req.mCurrent.get("origContext") + "&page=" + req.mCurrent.get("origPage") +
                    "&bugId=" + req.getAttribute("bugId") +
                    "&showAll=1&showClosed=1" + passReadonly + "\">Show All (" + revList.length + " records)</a></td></tr>");
            if (req.mCurrent.get("showAll") == null)
            {
              summary.insert( 0, "<tr><td colspan=" + colspan + ">" + (count < 50 ? count : 50) + " record(s) listed </td></tr>");
              summary.insert( 0, "<tr><td colspan=" + colspan + ">&nbsp;</td></tr>");
              break;
            }
          }
          // Nested tables marked by InnerRelationship, and read-only tables, get no remove icon.
          if (!readonly && req.mCurrent.get("InnerRelationship") == null)
          {
            tempRequest.mCurrent.put("pickerDeleteOption", deleteOption);
          }
      	  table.append(MainMenu.generateBugRow( 0, tempRequest, childBs, colspan,
      	  		allColumns, columns, attr, pri, sdf_d, sdf_dt, count, false, false, false, 
      	  		"com.other.ViewBug", false, false));
        } catch (Exception ex){
          // A bad id or a missing record throws in this block. Taking one off both counters
          // cancels the increment below and keeps the totals to the rows actually drawn.
          --count;
          --relatedItems;
        }
        ++count;
      }
      if (summary.length() == 0)
      {
	      // Looks for the relationship field in the other context that points back here, to build
	      // a link that filters the other context by this record's id. The last match wins.
	      Vector otherFields = UserField.getActiveUserFields(mOtherTrack); // Search the other track for a relationship back to this one
	      boolean updated = false;
	      boolean found = false;
	      String filterLink = "";
	      String filterLinkEnd = "";
	      for (int d=0; d<otherFields.size(); d++)
	      {
	        UserField otherField = (UserField)otherFields.elementAt(d);
	        if ((otherField.mType == UserField.PARENTTRACK_TYPE || otherField.mType == UserField.CHILDTRACK_TYPE)
	    	        && otherField.mOtherTrack == mContextId)
	        {
	    	  String bugId = (String)req.mCurrent.get("rowBugId");
            if (bugId == null)
            {
              bugId = (String)req.mCurrent.get("bugId");
            }
            String hideClosedString = "&mHideClosed=true";
            if (showClosed)
              hideClosedString = "&mHideClosed=false";
	    	  filterLink = "<a href=\"<SUB URLADDWITHOUTCONTEXT>&CONTEXT=" + otherField.mContextId + "&page=com.other.FilterBugs&field" + otherField.mId + "=ID%3D" + bugId + hideClosedString + "\">";
	    	  filterLinkEnd = "</a>";
	        }
	      }
	      // One extra column for the remove icon when editing.
	      if (!readonly)
	        colspan++;
        String recordsListed = "";
        // The summary line appears when more than one row was drawn, when closed rows were hidden,
        // or when the global alwaysShowRelFieldRecordsListed is set.
        if (count > 1 || closedCount > 0 || ContextManager.getGlobalProperties( 0).get("alwaysShowRelFieldRecordsListed") != null)
        {
          recordsListed = count + " record(s) listed ";
          summary.insert( 0, "<tr><td style='background: lightgrey;' colspan=" + (colspan + (readonly ? 0 : 1)) + ">" + filterLink + recordsListed + filterLinkEnd);
          // Example: 10 ids with 3 hidden closed records give count 7 and relatedItems 10, so the
          // link offers "Show All (3 ...)".
          if (relatedItems > count)
            summary.append( "- <a onclick=\"return removeRel('" + mId + "','-1','&bugId=<SUB bugId>&showAll=1&showClosed=1" + passReadonly + "');\" " +
                "href=\"<SUB URLADDWITHOUTCONTEXT>&CONTEXT=" + req.mCurrent.get("origContext") + "&page=" + req.mCurrent.get("origPage") +
                    "&bugId=" + req.getAttribute("bugId") +
                    "&showAll=1&showClosed=1" + passReadonly + "\">Show All (" + (relatedItems - count) + " <SUB sHiddenComparison> records)</a>");
          summary.append( "</td></tr>");
        }
      }
      else if (count < 50 && count > 3)
      {
          summary.insert( 0, "<tr><td  style='background: lightgrey;' colspan=" + colspan + ">" + count + " record(s) listed </td></tr>");
          summary.insert( 0, "<tr><td  style='background: lightgrey;' colspan=" + colspan + ">&nbsp;</td></tr>");
      }
      table.append( summary);
      table.append( "</TABLE>");
      // SUB tags are resolved against the temporary request of the other context.
      return HttpHandler.subst( table.toString(), tempRequest, null);
    }
    else
      return "&nbsp;";
  }
  
  /**
   * For comment fields with shown history on a saved record (mId above 0), the value is replaced
   * by every history entry with text, newest first. Each entry is prefixed by a separator built
   * from the entry and the user's date-time format. Otherwise the value is returned as text, and
   * null becomes "".
   */
  public String getDiscussion(Object val, UserProfile up, BugStruct bs)
  {
    if (val == null)
      val = "";
    if (mCommentField && mCommentFieldHistory && bs.mId > 0)
    {
      StringBuffer fieldHistory = new StringBuffer();
      try {
      bs = QuickSearch.getFullBugStruct(bs);
      {
        // The history is walked backwards so the newest entry comes first.
        for (int h=bs.mBugHistory.size() - 1; h>=0; h--)
        {
          BugEntry be = ((BugEntry)bs.mBugHistory.elementAt(h));
          Object obj = be.getUserField( bs, mId);
          String sValue = null;
          if (obj != null && obj.toString().length() > 0)
          {
            sValue = obj.toString();
            // Entries holding only the FIT_TINY marker are skipped.
            if (sValue == null || !sValue.equals( "<!-- FIT_TINY -->"))
            {
              SimpleDateFormat sdf = ModifyBug.getShortDateTimeFormat(up);
              String separator = "--" + MainMenu.getDescSep(sdf, be);
              Properties globalProps = ContextManager.getGlobalProperties( 0);
              // The ESARISKMGR global switches to a date-only format and a different separator.
              if ("1".equals( globalProps.get("ESARISKMGR")))
              {
            	  sdf = ModifyBug.getShortDateFormat(up);
            	  separator = MainMenu.getEsaDescSep( sdf, be);
              }
              fieldHistory.append(separator + sValue + "\r\n");
            }
          }
        }
        val = fieldHistory.toString();
      }
      } catch (Exception ex) { ExceptionHandler.handleException(ex); }
    }
    return val.toString();
  }
  
  /**
   * Appends the read-only display of this field to sb and a plain-text copy to sbTextOnly,
   * choosing the markup by mType. Single-select lists shown read-only outside ViewBug also get a
   * hidden input, so their value is still posted. Relationship types check permission to the other
   * context and return early with a message when it is refused.
   */
  public void getCustomFieldReadOnly(Request req, BugManager bm, ConfigInfo ci,
    boolean newBug, boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up, 
    BugStruct bs, WorkflowStruct wf, 
    StringBuffer sb, StringBuffer sbTextOnly)
  {
    String page = req.getAttribute("page");
    String forHierarchy = "";
    String bugInfo = "";
    if (bs != null && bs.mId > 0)
      bugInfo = "&dBugId=" + bs.mId + "&dFieldId=" + (100 + mId);
    // Multi-select lists are excluded: their values are not defaulted and get no hidden input.
    if ((mType == LIST_TYPE || mType == USER_LIST_TYPE || mType == GROUP_LIST_TYPE || mType == PROJECT_LIST_TYPE) && 
      !mMultiSelect)
    {
      // A missing value on an edit page defaults to the first value the workflow allows, unless
      // blank values are wanted.
      if (val == null && !"com.other.ViewBug".equals(page))
      {
        // Default to the first allowed dropdown value unless blanks are wanted
        DropdownHashtable dh;
        if (mType == LIST_TYPE)
          dh = (DropdownHashtable)mList;
        else 
          dh = ci.mUserTagsDropdownHashtable;
        Vector uSet = null;
        // Allowed values depend on the type: users visible to the user's groups, the user's own
        // groups, or projects of those groups.
        if (mType == USER_LIST_TYPE)
  	    {
          Vector groupNames = (Vector)req.mLongTerm.get("group");
          Vector groups = ContextManager.getBugManager( req).getGroups( groupNames);
          uSet = Group.getUserSetForGroups( groups, req);
        }
        else if (mType == GROUP_LIST_TYPE)
          uSet = up.getGroups();
        else if (mType == PROJECT_LIST_TYPE)
        {
          Vector groupNames = (Vector)req.mLongTerm.get("group");
          Vector groups = ContextManager.getBugManager( req).getGroups( groupNames);
          uSet = Group.getProjectSetForGroups( groups);
        }
        Vector flowSet = ModifyBug.getFlowSet( req, "" + mId, wf, uSet);
        // Passit Add filter
        if (ServerConstants.PASSIT)
        {
          // Under PASSIT a hookup may narrow the allowed values, passing its result back in
          // reducedFlowSet.
          Request tReq = new Request();
          tReq.mCurrent.put("uf", this);
          if (flowSet != null)
            tReq.mCurrent.put("flowSet", flowSet);
          HookupManager.getInstance().callHookup("com.other.UserField.reduceFlowSet", tReq, this);
          if (tReq.mCurrent.get("reducedFlowSet") != null)
            flowSet = (Vector)tReq.mCurrent.get( "reducedFlowSet");
        }
        try {
          // The first allowed value is used unless AddBlank or the global
          // disableFirstValueForBlanks is set; then the value is blank. An empty list throws, the
          // exception is swallowed, and the value stays null.
          if (!mAddBlank && ContextManager.getGlobalProperties( 0).get("disableFirstValueForBlanks") == null)
          {
            val = (String)dh.getList( flowSet).nextElement();
            // The chosen default is converted to the user's language by position, in the same way
            // as getValueTranslation.
            if (mTranslations != null)
            {
              Hashtable h = mTranslations;
              String lang = up.mLanguage;
              DropdownHashtable dhTrans = (DropdownHashtable)mTranslations.get( lang);
              if (dhTrans != null)
              {
                // Convert the default to its matched translation
                int index = dh.getLoadOrder().indexOf( val);
                if (index >= 0 && index < dhTrans.size())
                {
                  val = (String)dhTrans.getLoadOrder().elementAt( index);
                }
              }
            }
          } else
            val = "";
        } catch (Exception e) {}
      }
      // The hidden input lets dependent hierarchy fields on the page see the value even though it
      // is shown read-only.
      if (!page.equals("com.other.ViewBug"))
        forHierarchy = "<input type=hidden name=" + fieldPrefix + mId + " value=\"" + ModifyBug.fixQuotes("" + val) + "\">";
    }

    String styleClass = NewBug.getFieldCSSClass( req, span, "in");
    String divStyle = "";
    // Relationship types and the id-list picker draw their own tables, so the cell padding is
    // removed.
    if (mType == PARENTTRACK_TYPE || 
    		mType == CHILDTRACK_TYPE ||  
    		mType == PARENTTRACKFIELDLINK_TYPE || 
    		 ( mType == IDLIST_TYPE && mUseIdListPicker ))
      divStyle = " style=\"padding: 0px;\"";
    
    // When the label sits above, the surrounding cell is opened elsewhere.
    if (!NewBug.isLabelAbove(req, this))
    {
    	sb.append("<td valign=top class=" + styleClass + " colspan=" + span + ">");
    }
    sb.append( forHierarchy);
    
    String scrollable = "";
    // Comment history can grow long, so the box scrolls within 100 pixels of height.
    if(mCommentField && mCommentFieldHistory){	//If history is set to true for comment field type then make overflow available for comments always.
    	scrollable = " style='overflow:auto; max-height: 100px; max-width: 1200px;'";
    }
    
    String dvalue = "";
    if (val != null) {
    	dvalue = ModifyBug.fixQuotes(val.toString()); //data-value="val" pollutes document when text box contains "
    }
    sb.append( "<DIV name=field" + mId + " id=field" + mId + " class=in" + divStyle + scrollable + " data-value=\"" + dvalue + "\">");
    if (val == null &&
		(!mCommentField || !mCommentFieldHistory)) //If nothing is contained in the comment history box then do nothing.
    {
      // Even with no value, a child-track field shows its "add related record" link, and a
      // field-link field computes its value from the parent.
      if (mType == CHILDTRACK_TYPE)
      {
        int otherFieldId = getOtherFieldId();
        String addLink = "&nbsp;";
        // ANONFIELDS leaves out the add link, e.g. for anonymous forms.
        if (req.mCurrent.get("ANONFIELDS") == null)
          addLink = "<A ID=\"AddLink" + mOtherTrack + "\" HREF=\"<SUB URLADDWITHOUTCONTEXT>" +
             "&page=com.other.NewBug&CONTEXT=" + mOtherTrack + "&field" + otherFieldId +
             "=<SUB bs.mId>&parentId=<SUB bs.mId>" +
             extraRelParms( req) + "\" onclick=\"return addRelationshipWarning();\"" +
             "><SUB sRelationshipAddText></A>";
        sb.append("<DIV style=\"padding: 4;\">" + addLink + "</DIV>");
      }
      else if (mType == PARENTTRACKFIELDLINK_TYPE)
      {
        String ret = getParentTrackFieldValue( req, bs);
        sb.append( "&nbsp;" + ret);
        sbTextOnly.append( ret);
      }
      else
      {
        sb.append("&nbsp;");
      }
    }
    else if (mType == TEXTAREA_TYPE)
    {
      // The text goes through getDiscussion first, so comment fields with history show every
      // entry.
      val = getDiscussion( val, up, bs);
      if (val != null)
      {  
        // The text is HTML-escaped and then formatted; the formatted copy is also stored under
        // bs.field<id>Html for templates.
        String formattedText = ModifyBug.fixDescription( ModifyBug.escapeHTML( val.toString(), req, false, true));
        req.mCurrent.put("bs.field" + mId + "Html", formattedText);
        formattedText = NewBug.separateTextForNotifications( req, formattedText);
        sb.append( formattedText + "&nbsp;");
        sbTextOnly.append(val.toString() + "&nbsp;");
        // dBugEntry=-1 marks the format links as covering the whole history instead of one entry.
        if (mCommentField && mCommentFieldHistory && bs.mId > 0)
          bugInfo += "&dBugEntry=-1";
	    // Text-format links are added only when the value looks like it holds HTML markup.
	    if (bugInfo != null && val.toString().length() > 0 && val.toString().indexOf( "</") >= 0 && val.toString().indexOf( '>') >= 0)
	      ModifyBug.addTextFormatLinks(req, mId, "TF_CUSTOM" + mId, bugInfo);
      }
    }
    else if (mType == DATE_TYPE)
    {
      String str;
      try
      {
        // Dates are stored as millisecond counts in text. Text that does not parse, such as an old
        // free-text value, shows as blank.
        Date date = new Date( new Long(val.toString()).longValue());
        str = ModifyBug.fixDate(date, up, mDateTime) + "&nbsp;";
      }
      catch (Exception e) { str = "&nbsp;"; } // In case old text had been stored
      sb.append(str);
      sbTextOnly.append( str);
    }
    else if (mType == NUMBER_TYPE)
    {
      // Numbers are left out in filter mode; otherwise they are formatted by getNumberValue,
      // followed by the post text.
      if (!forFilter)
      {
        sb.append( getNumberValue( req, val, this));
        if (mPostText != null)
          sb.append( mPostText);
      }
    }
    else if (mType == USER_LIST_TYPE || mType == GROUP_LIST_TYPE)
    {
      String value = "";
      // Multi-select values are joined with commas, and user tags become display names.
      if (val instanceof Vector)
      {
        Vector v = (Vector)val;
        for (int i=0; i<v.size(); i++)
        {
          if (value.length() > 0)
            value += ",";
          if (mType == USER_LIST_TYPE)
            value += UserProfile.getTagString(v.elementAt(i).toString(), bm.mContextId);
          else
            value += v.elementAt(i).toString();
        }
      }
      else
      {
        value = val.toString();
        if (mType == USER_LIST_TYPE)
          value = UserProfile.getTagString(value, bm.mContextId);
      }
      sb.append(ModifyBug.escapeHTML(value, req, false) + "&nbsp;");
      sbTextOnly.append( UserProfile.getTagString(value, bm.mContextId));
    }
    else if ( mType == IDLIST_TYPE )
    {
      if (mUseIdListPicker)
      {
        sb.append( PickLocalTrack.getLocalTable( req, val.toString(), "field" + mId, true));
        sbTextOnly.append(val.toString());
      }
      else
      {
        sb.append(ModifyBug.processIdList(val.toString(), req) + "&nbsp;");
        sbTextOnly.append(val.toString());
      }
    }
    else if ( mType == CHECKBOX_TYPE )
    {
    	String checkValue = "<SUB sCheckboxUnchecked>";
        // "on" means checked; the SUB tags are resolved now so both outputs hold final text.
        if (val.toString().equals("on")){
            checkValue = "<SUB sCheckboxChecked>";
        }
        checkValue = HttpHandler.subst( checkValue, req, null);
        sb.append(checkValue);
        sbTextOnly.append(checkValue);
    }
    else if ( mType == CHILDTRACK_TYPE )
    {
      // Without permission to the child context, only the message is appended and the method
      // returns.
      if (!Dashboard.permissionToTrack( req, mOtherTrack))
      {
        sb.append( "No Permission");
        return;
      }
      // The table is drawn read-only, and the add link follows it unless ANONFIELDS is set.
      String ret = getParentChildTrackTable(req, val, true, bm.mContextId, true);
      sb.append("<div id='display" + mId + "'>" + ret + "</div>");
      int otherFieldId = getOtherFieldId();
      String addLink = "&nbsp;";
      if (req.mCurrent.get("ANONFIELDS") == null)
        addLink =
        "<A ID=\"AddLink" + mOtherTrack + "\" HREF=\"<SUB URLADDWITHOUTCONTEXT>" +
        "&page=com.other.NewBug&CONTEXT=" + mOtherTrack + "&field" + otherFieldId +
         "=<SUB bs.mId>&parentId=<SUB bs.mId>" + 
         extraRelParms( req) +"\" onclick=\"return addRelationshipWarning();\"" +
         "><SUB sRelationshipAddText></A>";
      sb.append("<DIV style=\"padding: 4;\">" + addLink + "</DIV>");
      sbTextOnly.append(ret);
    }
    else if ( mType == PARENTTRACK_TYPE )
    {
      if (!mShowToAll && !Dashboard.permissionToTrack( req, mOtherTrack))
      {
        sb.append( "No Permission");  
        return;
      }
      Properties globalProps = ContextManager.getGlobalProperties( 0);
      // With the global parentTrackDropdownStyle, only the first parent is shown, as one formatted
      // line instead of a table.
      boolean parentTrackDropdownStyle = globalProps.get( "parentTrackDropdownStyle") != null;
      String ret = null;
      if (parentTrackDropdownStyle)
      {
        if (val != null && val.toString().trim().length() != 0)
        {
          // Only the first id is used in dropdown style; a load or parse failure shows a blank.
          StringTokenizer st = new StringTokenizer(val.toString());
          String toke = st.nextToken();
          BugManager otherBugManager = ContextManager.getBugManager(mOtherTrack);
          try {
            long otherId = Long.parseLong( toke);
            BugStruct childBs = otherBugManager.getFullBug(otherId);
            ret = "&nbsp;" + getParentTrackColumnValue(req, childBs, up, true);
          } catch (Exception ex) { ret = "&nbsp;"; }
        } else
          ret = "&nbsp;";
      }
      else
        ret = getParentChildTrackTable(req, val, false, bm.mContextId, true);
      sb.append("<div id='display" + mId + "'>" + ret + "</div>");
      sbTextOnly.append(ret);
    }
    else if ( mType == PARENTTRACKFIELDLINK_TYPE )
    {
      // As in getParentTrackFieldValue, mOtherTrack minus 100 names the local parent-track field.
      UserField ufParentField = bm.getField(mOtherTrack-100);
      if (ufParentField == null)
      {
        sb.append("Poorly Configured PARENTTRACKFIELDLINK_TYPE : " + mId);
        return;
      }
      // Permission is checked on the context the parent field points to, unless mShowToAll is set.
      if (!mShowToAll && !Dashboard.permissionToTrack( req, ufParentField.mOtherTrack))
      {
        sb.append( "No Permission");
        return;
      }
      String ret = getParentTrackFieldValue( req, bs);
      sb.append( "&nbsp;" + ret);
      sbTextOnly.append( ret);
    }
    else 
    {
      String value = val.toString();
      if ( mType == LIST_TYPE)
      {
        // A list value can arrive as a vector of tags; it is joined with commas before
        // translation.
        if (val instanceof Vector)
        {
          // This can happen with a tag list 
          value = Util.vector2String( (Vector)val, ",");
        }
      	value = UserField.getValueTranslation( req, this, value);
      }
      String html = ModifyBug.escapeHTML( value, req, false, true);
      if (html != null)
        sb.append( html + "&nbsp;");               
      sbTextOnly.append(value);
    }
    sbTextOnly.append("\n");
    
    if(mCommentField && mCommentFieldHistory){
    	sb.append("</textarea>");
    }else{
    	sb.append("</DIV>");
    }
    
    if (mType == CHECKBOX_TYPE && mLabelAfterBox)
    {
    }
  }
  
  /**
   * Shortcut with no blur handlers, calendar or accessibility label.
   */
  public static String getFilterOps( String internal)
  {
    return getFilterOps( internal, "", "", "", "");
  }
  public static String getFilterOps( String internal, String onblur1, String onblur2, String calendarString, String dateTag)
  {
    return getFilterOps( internal, onblur1, onblur2, calendarString, dateTag, 0, null, false);
  }
  
  /**
   * Builds a two-condition filter cell: an operator select and input for the first condition, then
   * an And/Or select and a second operator and input. Both inputs are pre-filled from <SUB
   * internal> and <SUB internal_2>. A non-empty dateTag switches both operator lists to date
   * operators and is placed after the second input.
   */
  public static String getFilterOps( String internal, String onblur1, String onblur2, String calendarString, String dateTag, int fieldId, UserField uf, boolean isAccessible)
  {
    boolean isDate = false;
    if (dateTag != null && dateTag.length() > 0)
      isDate = true;
    String ret = new StringBuilder().append("<td class=input>").append(Filter.getOp(internal+"_Op", isDate))
    .append("<input ").append(Filter.getNameAndId(internal)).append(" value=\"<SUB ").append(internal)
    .append(">\"").append(onblur1).append(">")
    .append("</td><td bgcolor=lightgrey class=input>")
    .append("<table bgcolor=gray cellpadding=0 cellspacing=1><tr><td>")
    .append(Filter.getAndOr(internal+"_AndOr")).append("</td>")
    .append("<td></td><td class=input>")
    .append(calendarString)
    .append(Filter.getOp(internal+"_2Op",isDate))
    .append("<input ")
    .append(Filter.getNameAndId(internal+"_2"))
    .append(" value=\"<SUB ").append(internal).append("_2>\"")
    .append(onblur2)
    .append(">")
    .append(dateTag)
    .append("</td></tr></table>")
    .toString();
    
    // For screen readers, a label with the field name and filter id is appended; without a field
    // only the id is used.
    if (isAccessible)
    {
      String fieldName = "";
      if (uf != null)
        fieldName = uf.mName;
      ret += Filter.getAccessibleLabel( internal + "_", fieldName, "" + fieldId);
    }
    ret += "</td>";
    return ret;
  }
  
  /**
   * Builds extra URL parameters so a new related record inherits values of the current record.
   * passProjectWithRelationship adds the project and CardiganGroup adds the area, each
   * URL-encoded.
   */
  public String extraRelParms(Request req)
  {
    String extraParms = "";
    Properties globalProps = ContextManager.getGlobalProperties( 0);
    if ("1".equals( globalProps.get("passProjectWithRelationship")))
    {
      extraParms += "&bs.mProject=" + URLEncoder.encode(HttpHandler.subst( "<SUB bs.mProject>", req, null));
    }
    if ("1".equals( globalProps.get("CardiganGroup")))
    {
      extraParms +=  "&bs.mArea=" + URLEncoder.encode(HttpHandler.subst( "<SUB bs.mArea>", req, null));
    }
    return extraParms;
  }

 /**
  * Appends the editable control, or a filter control, for this field to sb. Returns true when it
  * has written a complete filter row (checkbox, number or date filters) or an invalid-context
  * message; getRow then returns the buffer as it is. Returns false when the caller still has to
  * close the cell.
  */
 public boolean getCustomFieldNotReadOnly(Request req, BugManager bm, ConfigInfo ci, BugStruct currentbs, boolean newBug, boolean forFilter, boolean isAlwaysMandatory, boolean isMandatory, boolean forBulk, int span, String fieldPrefix, Object val, Object groupVal, String def, UserProfile up, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
 {
	 // A one-element vector is unwrapped to its element and an empty one becomes "". Non-vector
	 // values fail the cast and are left as they are.
	 try { // Unwrap empty and single element vectors
		 Vector temp = (Vector)val;
		 if (temp.isEmpty()) {
			 val = "";
		 } else if (temp.size() == 1)
			 val = temp.elementAt( 0);
	 } catch (Exception e) {}
  // Unique fields add a client-side check to otherfitSubmitChecks, which runs when the form is
  // submitted.
  if (mUniqueValue)
  {
    String otherSubmitChecks = req.getAttribute("otherfitSubmitChecks");
    otherSubmitChecks += "\r\n" + "if (!checkUniqueField(" + mId + ",'<SUB bs.mId>')) ret = false;";
    req.mCurrent.put("otherfitSubmitChecks", otherSubmitChecks);
  }
  // The input starts blank for always-mandatory fields outside filters, and for cumulative or
  // comment fields, so each edit adds a new entry. Editing a history entry, or reloading after a
  // workflow error, keeps the value.
  if ((isAlwaysMandatory && !forFilter) ||
    ((mCumulative || mCommentField) &&
    req.mCurrent.get( ConfigInfo.EDIT_HISTORY_ENTRY) == null &&
    req.mCurrent.get("WF_ERROR_RELOAD") == null))
    val = "";
  // The stored millisecond value is turned into input text in def; val keeps the raw value.
  if (mType == DATE_TYPE)
  {
    try
    {
      Date date = new Date( new Long(val.toString()).longValue());
      def = ModifyBug.fixDateInput(date, up);
    }
    catch (Exception e) {}
  }
  else if (mType == NUMBER_TYPE && !forFilter && val != null && val != "")
  {
    // Number inputs show formatted text: the currency pattern, or the configured decimal places.
    if (mCurrency)
      val = formatCurrencyValue( req, val);
    else
      val = ModifyBug.fixDecimalPlaces( val.toString(), mDecimalPlaces);
  }
  boolean isAccessible = ContextManager.isAccessible( req);
  
  // Checkbox filter: a three-way select with blank (any), on and off.
  if (forFilter && mType == CHECKBOX_TYPE )
  {
    String internal = fieldPrefix + mId;

    String selectedNONE = "";
    String selectedON = "";
    String selectedOFF = "";
    if (val == null || val.equals(""))
    	selectedNONE = "SELECTED";
    else {
    	if (val.equals("on")) {
            selectedON = "SELECTED";
        } else {
        	selectedOFF = "SELECTED";
        }    		
    }
    sb.append("<td><select " + Filter.getNameAndId(internal) + ">");
    sb.append("<option value=\"\" " + selectedNONE + "></option>");
    sb.append("<option value=on " + selectedON + "><SUB sCheckboxChecked>");
    sb.append("<option value=off " + selectedOFF + "><SUB sCheckboxUnchecked>");
    sb.append("</select></td></tr>");
    return true;
  }
  else if (forFilter && (mType == NUMBER_TYPE || mType == PRIORITY_LADDER) )
  {
    // Number and ladder filters use the two-condition cell, identified by column id mId+100.
    String internal = "" + fieldPrefix + mId;

    sb.append(getFilterOps(internal, "", "", "", "", mId+100, this, isAccessible));

    sb.append("</tr>");
    
    return true;
  }
  else if (forFilter && mType == DATE_TYPE)
  {
    String internal = fieldPrefix + mId;
    // The hidden RelativeDate marker tells filter processing that relative dates are allowed here.
    String dateTag = "<input type=hidden name=\"" + internal + "_RelativeDate\" value=\"true\">"; 
    String calendarString =
    "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\"" +
    " alt=\"<SUB sDateFormat><SUB sShowCalendar>\"" +
    " border=0 onclick=\"javascript:cal_show(event,'entry_form."+ fieldPrefix + mId + "_2','<SUB calendarDateFormat>');\">";
    String onblur1 = " onblur=\"javascript:checkDate(event,this);\"";
    String onblur2 = " onblur=\"javascript:checkDate(event,this);\"";
    // With useNewDatePicker, the old calendar icon and blur checks are dropped.
    if (ContextManager.getGlobalProperties( 0).get("useNewDatePicker") != null)
    {
      calendarString = "";
      onblur1 = "";
      onblur2 = "";
    }
    sb.append(getFilterOps(internal, onblur1, onblur2, calendarString, dateTag, mId+100, this, isAccessible));

    sb.append("</tr>");
    return true;
  }
  
  // In bulk edit the cell has no styling. Otherwise non-list types get right padding, and
  // relationship types are left-aligned.
  if (!NewBug.isLabelAbove( req, this))
  {
    if (forBulk)
      sb.append("<td>");
    else
    { 
    	String styleClass = NewBug.getFieldCSSClass( req, span, "input");
        String styleCorrection = "";
      	if (mType != LIST_TYPE && mType != USER_LIST_TYPE && mType != USER_LIST_TYPE ) {
      		styleCorrection = " padding-right: 6px;";
      	}
      	if (mType == CHILDTRACK_TYPE || mType == PARENTTRACK_TYPE || mType == PARENTTRACKFIELDLINK_TYPE) {
      		styleCorrection += " text-align: left;";
      	}
      	if (styleCorrection.length() > 0)
      	  styleCorrection = " style=\"" + styleCorrection + "\""; 
    	  sb.append("<td valign=top class=" + styleClass + styleCorrection + " colspan=" + span + ">");
    }
  }

  if (mType == STRING_TYPE || mType == NUMBER_TYPE ||
    mType == IDLIST_TYPE || mType == PRIORITY_LADDER)
  {
    // The ladder input always starts empty; getRow shows the current position in the label.
    if (mType == PRIORITY_LADDER)
      val = null;
    if (mPostText != null)
    {
    	sb.append("<table border=0 width=100% cellspacing=0 cellpadding=0><tr><td>");
    }
    // The id-list picker is drawn only for editing; in a filter it stays a plain text input.
    if (mType == IDLIST_TYPE && mUseIdListPicker){
        if (forFilter){
          sb.append("<INPUT class=formInput " + Filter.getNameAndId(fieldPrefix + mId));
          if (val != null)
            sb.append(" VALUE=\"" + ModifyBug.fixQuotes(val.toString()) + "\"");
          sb.append(">");
        } else {
        	sb.append( PickLocalTrack.displayPickList( req, ""+mId, val, false, "field"));
            sb.append("\n</DIV>");
          }
    }else{
    	sb.append("<INPUT class=formInput " + Filter.getNameAndId(fieldPrefix + mId));
      if (val != null)
        sb.append(" VALUE=\"" + ModifyBug.fixQuotes((String)val) + "\"");
      else
      if (def.length() > 0)
        sb.append(" VALUE=\"" + ModifyBug.fixQuotes( def) + "\"");
      sb.append(">");
    }
    if (mPostText != null)
    {
    	sb.append("</td><td align=right> <b>" + mPostText + "</b></td></tr></table>");
    }
  }
  else if (mType == CHECKBOX_TYPE)
  {
	String checked = "";
	// Checked when the value is "on", or when there is no value and the workflow default is "on".
	if ( val != null && val.equals("on") ) {
        checked = "CHECKED";
    } else if (val == null && "on".equals(def) ) {
    	checked = "CHECKED";
    }
    // Browsers do not post unchecked checkboxes, so the hidden marker lets form processing tell
    // "unchecked" apart from "not on this form".
    sb.append("<input type=hidden name=\"checkboxMarker" + mId + "\">");
    sb.append("<INPUT type=checkbox " + checked + Filter.getNameAndId(fieldPrefix + mId) + ">");    
    if (mLabelAfterBox)
      sb.append( "&nbsp;<strong>" + UserField.getNameTranslation( req, this) + "</strong>");
  }
  else if (mType == DATE_TYPE)
  {
    sb.append("<INPUT class=formInput " + Filter.getNameAndId(fieldPrefix + mId));
    // The value shown is def, the formatted date made above, not the raw millisecond value.
    if(val != null || def != null)
      sb.append(" VALUE=\"" + def + "\"");
    if (!mDateTime)
      sb.append(" onblur=\"javascript:checkDate(event,this);\"");
    sb.append(">");
    String dateOnly = "{timepicker: false,format:'Y/m/d'}";
    if (mDateTime)
      dateOnly = "";
    // The new date picker is started by a script added to internalFooter, which is written near
    // the end of the page.
    if (ContextManager.getGlobalProperties( 0).get("useNewDatePicker") != null)
    {
      String internalFooter = req.getAttribute("internalFooter");
      internalFooter += "\n<script>jQuery('#field" + mId + "').datetimepicker(" + dateOnly + ");</script>";
      req.mCurrent.put("internalFooter", internalFooter);
    }
  }
  else if (mType == TEXTAREA_TYPE)
  {
    if (forFilter)
    {
      sb.append("<INPUT class=formInput " + Filter.getNameAndId(fieldPrefix + mId));
      if (val != null)
        sb.append(" VALUE=\"" + ModifyBug.fixQuotes(val.toString()) + "\"");
      sb.append(">");
    }
    else
    {
      sb.append("<TEXTAREA class=fullLine " + Filter.getNameAndId(fieldPrefix + mId) + " rows=5 onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" cols=\"<SUB TextAreaCols>\">");
      // & is escaped before <, so the ampersands of the new &lt; entities are not escaped a second
      // time.
      if (val != null)
        sb.append(CheckMailSearch.substitute(CheckMailSearch.substitute("" + val, "&", "&amp;"), "<", "&lt;"));
      else
      if (def.length() > 0)
        sb.append(def);
      sb.append("</TEXTAREA>");
      
      // Saved records show the comment history under the editor; it is added only when the
      // read-only output holds a "--" separator, which means at least one entry exists.
      if (mCommentField && mCommentFieldHistory && !newBug)
      {
        StringBuffer history = new StringBuffer();
        StringBuffer historyTextOnly = new StringBuffer();
        getCustomFieldReadOnly( req, bm, ci, newBug, forFilter, val, span, fieldPrefix, up, currentbs, wf, history, historyTextOnly);
        if (history.toString().indexOf("--") != -1)
        {
          sb.append("</td>\n</tr><tr><td class='fitlabel aligntop'>&nbsp;</td>" + history.toString()); // Note: Previous closing tags are added later in main code
        }
      }
    }
  }
  
  else if (mType == PARENTTRACK_TYPE) 
  {
    Properties globalProps = ContextManager.getGlobalProperties( 0);
    boolean parentTrackDropdownStyle = globalProps.get( "parentTrackDropdownStyle") != null;
	  
    // An unknown other context returns true with a message, so getRow does not add further markup.
    if (!ContextManager.getInstance().isContextValid(mOtherTrack))
    {
      sb.append( "invalid other context : " + mOtherTrack);
      return true;
    }
    if (forFilter && !parentTrackDropdownStyle){
      sb.append("<INPUT class=formInput " + Filter.getNameAndId(fieldPrefix + mId));
      if (val != null)
        sb.append(" VALUE=\"" + ModifyBug.fixQuotes(val.toString()) + "\"");
      sb.append(">");
    } else {
    	// Declares the JavaScript helper array used by the picker search box for this field.
    	req.mCurrent.put("helperArrays", req.getAttribute("helperArrays") + "\r\nvar helperArray" + mId + "=[];");      
    	
    	// Hidden picker panel with a search box and a multi-select list of candidate parent
    	// records.
    	StringBuffer picker = new StringBuffer("<DIV id='relPicker" + mId + "' style='border: 1px solid black; display: none; XXposition: absolute; z-index: 1000; background-color: #EEEEEE'>" +
    			"<table style=\"\" cellspacing=6 xwidth=500><tr><td>" +
    			" <img src=\"com/other/view3.gif\" title=\"<SUB sSearch>\" alt=\"<SUB sSearch>\"> </td><td width=100%>" +
    			"<input id=\"relPickerSearch" + mId + "\" name=relPickerSearch " +
      		    "value='' style='width: 100%' onkeypress=\"return pickerCheckEnter(event," + mId + ");\" " +
      		    "onkeyup=\"updatePickerSearchOptions('" + mId + "');" +
      		    "updateMenu('',this.form.relPickerSelect" + mId + ",helperArray" + mId + ",this,document.getElementById('relPicker" + mId + "SelectEmpty')); \">" +
    			"</td><td><A onclick=\"closePicker('relPicker" + mId + "');\"> <img src=\"com/other/close_black.gif\" title=\"<SUB sRelationshipClosePicker>\" alt=\"<SUB sRelationshipClosePicker>\"> </A></td></tr>" +
    			"<tr><td colspan=" + BugManager.getExtraSpan( req) + ">" +
    			"<div id=relPicker" + mId + "SelectEmpty style=\"display:none\"><SUB sRelationshipNoMatch></div>" +
    			"<select multiple style='width: 100%' size=5 " + Filter.getNameAndId( "relPickerSelect" + mId));
    	ContextManager.getGlobalProperties( 0);
    	String okSubmit = "";
    	     picker.append( " ondblclick =\"javascript:selectRel(this,'relPicker" + mId + "','display" + mId + "','" + fieldPrefix + mId + "');\">");
    	     okSubmit = "<input type=button value=\"<SUB sRelationshipDone>\" onClick=\"javascript:selectRel(document.getElementById('relPickerSelect" + mId + 
    	  		"'),'relPicker" + mId + "','display" + mId + "','" + fieldPrefix + mId + "');\">";
    	     // When a quick view closes, the relationship display of this field is refreshed.
    	     String extraStepsOnQuickViewClose = req.getAttribute("extraStepsOnQuickViewClose");
    	     extraStepsOnQuickViewClose += "refreshRel('relPicker" + mId + "','display" + mId + "','" + fieldPrefix + mId + "');\n";
    	     req.mCurrent.put("extraStepsOnQuickViewClose", extraStepsOnQuickViewClose);
    	
    	if (ContextManager.isAccessible( req))
    		picker.append("<div class=\"hiddenAccessibleLabel\"><label for=\"relPicker"+mId+"\"><SUB sRelationshipSelectRel></label><label for=\"relPickerSearch"+mId+"\"><SUB sSearch></label></div>");
    	
    	// Candidates come from the other context, with a filter built for it;
    	// parentPickerShowClosed includes closed records.
    	Request tempRequest = 
    	       DashboardComponent.getTempRequestForContext( req, mOtherTrack);
    	SetDefinition sd = MainMenu.initSetDefinition( tempRequest);
    	sd.mFilterStruct =  new FilterStruct( mOtherTrack);
	    if (ContextManager.getGlobalProperties( 0).get("parentPickerShowClosed") != null)
    		sd.mFilterStruct.mHideClosed = false;
	    BugManager otherBugManager = ContextManager.getBugManager( mOtherTrack);
		// Under PASSIT, some other-context ids get a fixed sort column.
		if (ServerConstants.PASSIT)
		{
		  if (mOtherTrack == 25)
		     sd.mBugComparer.setType( 101.0);
		  else if (mOtherTrack == 26)
			 sd.mBugComparer.setType( 2.0);
		  else if (mOtherTrack == 27)
			 sd.mBugComparer.setType( 103.0);
		}
	    
	    // Dropdown style replaces the picker panel with a plain select sorted by subject; filters
	    // allow several selections.
	    if (parentTrackDropdownStyle)
    	{
    		picker = new StringBuffer();
    		String mult = "";
    		if (forFilter){
    			mult = "MULTIPLE ";
    		}
			picker.append("<SELECT " + mult + "class=formInput " + Filter.getNameAndId(fieldPrefix + mId));

			sd.mBugComparer.setType( MainMenu.SUBJECT.intValue());
			sd.mBugComparer.setSortOrder(true);
		}	    	
	    	
	    // Default columns "1" to "6" are stored in the field when none are set.
	    if (mOtherTrackFields == null)
	    {
	    	mOtherTrackFields = new Vector();
	    	for (int d=1; d<=6; d++)
	    	{
	    		mOtherTrackFields.addElement( "" + d);
	    	}
	    }
      Vector buglist = otherBugManager.getBugList( sd, tempRequest);
	    // Without a template, a disabled, underlined option holds the column headings.
	    if (mOtherTrackFormat == null)
	    {
	    	picker.append( "<option disabled style=' font-weight: bold; text-decoration: underline; font-family: monospace;' value=''>");
    		Request tempReq = new Request();
    		tempReq.mLongTerm.put("CONTEXT", new Integer( mOtherTrack));
    		tempReq.mLongTerm.put("userProfile", up);
	    	picker.append( PickLocalTrack.getColumnHeader( tempReq, up, mOtherTrackFields, mOtherTrackAttributes));
	    }
      Vector vals = new Vector();
      if (val != null)
        vals = Util.string2Vector( val.toString());
      // 100 candidates are shown by default. The global pickerNumToDisplay wins over the per-field
      // property pickerNumToDisplayField<id>, and -1 removes the limit.
      int numToDisplay = 100;
      try {
    	String str = (String)ContextManager.getGlobalProperties( 0).get("pickerNumToDisplay");
    	if (str == null)
    	  str = (String)ContextManager.getGlobalProperties( mContextId).get("pickerNumToDisplayField" + mId);
    	if (str != null)
    	  numToDisplay = Integer.parseInt( str);
      } catch (Exception ex) { ExceptionHandler.handleException( ex); }
      for (int c=0; c<buglist.size(); c++)
      {
        if (numToDisplay != -1 && c >= numToDisplay)
          break;
        BugStruct bs = (BugStruct)buglist.elementAt( c);
        picker.append("<option style='font-family: monospace;' value=\"" + bs.mId + "\"");
        // Only filter mode pre-selects the current values in the candidate list.
        if (forFilter && (vals.contains( "" + bs.mId) || (forFilter && val instanceof Vector && ((Vector)val).contains( "" + bs.mId))))
          picker.append(" SELECTED ");
	    picker.append(">");
	      picker.append(getParentTrackColumnValue(req, bs, up, true));
	    }
	    
	    if(parentTrackDropdownStyle){
    		picker.append("</select>");
    		sb.append(picker.toString());	    	
    	} else {
	      picker.append( "</select></td></tr>");
	      // The footer says how many recent records are listed and offers "Search All", "Clear"
	      // and "Show Closed" controls.
	      if (numToDisplay != -1)
	        picker.append(
    			"<tr><td colspan=2><span id=relPicker" + mId + "SearchInfo>" +
  				"<SUB sRelationshipSelectingFrom> " + numToDisplay + " <SUB sRelationshipMostRecent></span></td><td>" + okSubmit + "</td></tr>" + 
  				"<tr><td colspan=3><span id=relPicker" + mId + "SearchOptions style='display: none;'>" +
  				"<div style='float: left'><input id=relPicker" + mId + "SearchButton onclick=\"javascript: pickerSearchAll('" + mId + "');\"" +
    		        " type=button value=\"Search All\"></div>" +
     			"<div style='float: left'><input id=relPicker" + mId + "ClearButton style='display: none' onclick=\"javascript: pickerClearSearch('" + mId + "');\"" +
  				" type=button value=\"Clear\"></div>" +
  				"<div style='width: 20px; float: left'>&nbsp</div> <div><input type=checkbox id=relPicker" + mId + "ShowClosed>Show Closed</div></span></td></tr></table></DIV>");
        else
          picker.append(
	    			"<tr><td colspan=2><span id=relPicker" + mId + "SearchInfo></span></td><td>" + okSubmit + "</td></tr>" + 
	    			"<tr><td colspan=3><span id=relPicker" + mId + "SearchOptions style='display: none;'>" +
	    			"</span></td></tr></table></DIV>");
	      // The hidden input carries the chosen ids; single-parent fields leave out MULTIPLE.
	      String multiple = "MULTIPLE=1";
	      if (mSingleParentRelationship)
	        multiple = "";
	      if (val == null)
	        sb.append("<INPUT TYPE='hidden' "+multiple+" name='" + fieldPrefix + mId + "' id='" + fieldPrefix + mId + "' value=''>");
	      else
	        sb.append("<INPUT TYPE='hidden' "+multiple+" name='" + fieldPrefix + mId + "' id='" + fieldPrefix + mId + "' value=\"" + ModifyBug.fixQuotes(val.toString()) + "\">");
	      
	      sb.append("\n<DIV id='display" + mId + "' style='text-align:left;'>");
	      String label = "";
	      label = getParentChildTrackTable(req, val, false, bm.mContextId, false);
	      // An empty relationship table comes back as "&nbsp;", which is dropped here so the
	      // display starts empty.
	      if (label.equals("&nbsp;"))
	        label = "";
	      sb.append(label);
	      // The select and new buttons are left out under PASSIT for two owning context ids.
	      if (!ServerConstants.PASSIT || (bm.mContextId != 29 && bm.mContextId != 34))
	      {
		      String svNewExtra = "";
		      if (req.getAttribute("origPage").indexOf( "Simple") > 0)
		        svNewExtra = "svOffset = 25; ";
		      sb.append("<div style=\"margin: 4px;\">");
		      sb.append("<button type=button onclick=\"pickRel('relPicker" + mId + "');\" id=\"relPickerLink" + mId +
		    	      "\"><SUB sRelationshipSelectText></button>");
		      // The new-record button passes the current record id, or -1 when there is none, and
		      // the back-field id so the new record links back.
		      sb.append("<button type=button onclick=\"" + svNewExtra + "toggle_svNew(" + (currentbs == null ? -1 : currentbs.mId) + "," + mId + "," + mOtherTrack + "," + getOtherFieldId() + ");\" id=\"relPickerNew" + mId +
		    	      "\"><SUB sRelationshipNewText></button>");
		      sb.append("</div>");
	      }
	      sb.append("\n</DIV>");
	      sb.append( picker.toString());
    	}
	  }
  }
  
  else if (mType == PARENTTRACKFIELDLINK_TYPE) 
  {
    // In filters a field link is a plain text input; on forms its value is computed and cannot be
    // edited.
    if (forFilter) {
      sb.append("<INPUT class=formInput " + Filter.getNameAndId(fieldPrefix + mId));
      if (val != null)
        sb.append(" VALUE=\"" + ModifyBug.fixQuotes(val.toString()) + "\"");
      sb.append(">");
    } else {
      sb.append("<DIV name=field" + mId + " id=field" + mId + " class=in style='padding: 0px;'>");
      String ret = getParentTrackFieldValue( req, currentbs);
      if (ret.length() == 0)
        sb.append("&nbsp;");
      else
        sb.append( ret);
      sb.append("</DIV>");
    }
    
  }
 
  else if (mType == CHILDTRACK_TYPE) 
  {
    if (forFilter) {
      sb.append("<INPUT class=formInput " + Filter.getNameAndId(fieldPrefix + mId));
      if (val != null)
        sb.append(" VALUE=\"" + ModifyBug.fixQuotes(val.toString()) + "\"");
      sb.append(">");
    } else {
      // The hidden input keeps the child ids posted while the editable table shows them.
      if (val != null)
        sb.append("<INPUT TYPE='hidden' name='" + fieldPrefix + mId + "' value=\"" + ModifyBug.fixQuotes(val.toString()) + "\">");
      else
        sb.append("<INPUT TYPE='hidden' name='" + fieldPrefix + mId + "' value=''>");
      sb.append("\n<DIV id='display" + mId + "' style='text-align:left;'>");
      sb.append(getParentChildTrackTable( req, val, true, bm.mContextId, false));
      // The add link appears only on the modify page, where the record already has an id.
      if ("com.other.ModifyBug".equals(req.getAttribute("page")))
      {
        int otherFieldId = getOtherFieldId();
        sb.append("<DIV style=\"padding: 4;\"><A ID=\"AddLink" + mOtherTrack + "\" HREF=\"<SUB URLADDWITHOUTCONTEXT>" +
          "&page=com.other.NewBug&CONTEXT=" + mOtherTrack + "&field" + otherFieldId +
           "=<SUB bs.mId>&parentId=<SUB bs.mId>" + extraRelParms( req) +"\" onclick=\"return addRelationshipWarning();\"" +
           "><SUB sRelationshipAddText></A></DIV>");
      }
      sb.append("\n</DIV>");
    }
  }
  else if ( mType == LIST_TYPE || mType == USER_LIST_TYPE ||
    mType == GROUP_LIST_TYPE ||
    mType == PROJECT_LIST_TYPE)
  {
    // Options come from the type: LIST_TYPE its own items, GROUP_LIST_TYPE the visible group names
    // added in reverse order, PROJECT_LIST_TYPE the user's projects, USER_LIST_TYPE the context's
    // user tags.
    Vector groupNames = (Vector)req.mLongTerm.get("group");
    Vector groups = ContextManager.getBugManager( req).getGroups( groupNames);
    DropdownHashtable dh;
    if (mType == LIST_TYPE)
      dh = (DropdownHashtable)mList;
    else if (mType == GROUP_LIST_TYPE)
    {
    	Vector v = Group.getVisibleGroupNames( req);
    	dh = new DropdownHashtable();
    	for (int i=v.size()-1; i>=0; i--)
    	{
    		String grp = (String)v.elementAt( i);
    		dh.put( grp, grp);
    	}
    }
    else if (mType == PROJECT_LIST_TYPE)
    {
      dh = up.getProjectsHash( ci, groups);  
    }
    else
      dh = ci.mUserTagsDropdownHashtable;  
    
    if (mMultiSelect)
    {
      // Marker so an empty selection can be detected when processing
      sb.append("<input type=hidden NAME=\"" + fieldPrefix + mId + "CheckEmpty\">");
    }
    
    if (!mListCheckGroup)
    {
      String inputClass = "";
      String placeholder = "";
      // A blank mInputCssClass removes every class; a non-blank one is appended to the combobox
      // class; otherwise formInput is used.
      if (mListCombobox)
      {
    	inputClass = "fit-combobox ";
    	placeholder = "placeholder='<SUB sComboboxPlaceholder>'";
      }
      if (mInputCssClass != null)
      {
    	if (mInputCssClass.trim().length() == 0)
    	  inputClass = "";
    	else
          inputClass = inputClass +  mInputCssClass;
      }
      else
        inputClass = inputClass + "formInput";
      sb.append("<SELECT " + placeholder + " class='" + inputClass + "' " + Filter.getNameAndId(fieldPrefix + mId));
      // Edit forms get the change handler and optional multi-select. Filters get a four-row
      // multi-select. Bulk edit gets a single select.
      if (!forFilter && !forBulk)
      {
        sb.append(" onChange=\"javascript:changeField(this);\"");
        if (mMultiSelect)
          sb.append( " MULTIPLE SIZE=<SUB sMultiSelectSize>");
      }
      else if (!forBulk)
      {
        sb.append(" MULTIPLE SIZE=4");
      }
      sb.append(">");
            
      // Mandatory single selects start with a placeholder option.
      if (isMandatory && !forFilter && !mMultiSelect)
        sb.append("<OPTION value=\"<SUB sSelectMandatory>\"><SUB sSelectMandatory>");
      
      // A blank option is added when the list has no "" key and AddBlank is set, BLANK_DROPDOWNS
      // is requested, or an existing record has no value while disableFirstValueForBlanks is on.
      if (dh.get("") == null &&
        (mAddBlank || req.mCurrent.get( ConfigInfo.BLANK_DROPDOWNS) != null ||
        (val == null && !newBug && ContextManager.getGlobalProperties( 0).get("disableFirstValueForBlanks") != null)))
        sb.append("<OPTION value=\"\"> ");
    }
      
    boolean currentUserSelected = false;
    boolean currentGroupSelected = false;
    DropdownHashtable dhTrans = null;
    // The translated list for the user's language is passed to getDropdown for the option labels.
    if (mTranslations != null)
    {
      Hashtable h = mTranslations;
      String lang = up.mLanguage;
      dhTrans = (DropdownHashtable)mTranslations.get( lang);
    }
    Vector uSet = null;
    boolean sortByElements = false;
    if (mType == USER_LIST_TYPE)
	{
      uSet = Group.getUserSetForGroups( groups, req);
      // showUserTagsFirst changes the option order for user lists.
      sortByElements = ContextManager.getGlobalProperties( mContextId).get("showUserTagsFirst") != null;
	}
    else if (mType == GROUP_LIST_TYPE)
    {
      uSet = Group.getVisibleGroupNames( req);
      
      // When only the master group is visible, every configured group is offered instead.
      if (dh.size() == 1 && dh.get( Group.MASTERGROUP) != null)
      {
      	dh = (DropdownHashtable)ci.getHashtable( ConfigInfo.GROUPS);
      	uSet = new Vector();
      	Iterator keyIter = dh.keySet().iterator();
        while(keyIter.hasNext()){
        	uSet.add(keyIter.next());
        }	
      }    	
    }
    else if (mType == PROJECT_LIST_TYPE)
      uSet = Group.getProjectSetForGroups(groups);
    try { 
      Vector flowSet = ModifyBug.getFlowSet( req, "" + mId, wf, uSet);
      // With ajaxFieldHierarchy, a field that is a hierarchy child offers only its current value,
      // or no values when it is empty.
      if (ContextManager.getGlobalProperties( mContextId).get("ajaxFieldHierarchy") != null)
      {
      	// A hierarchy child only offers its current value
      	Hashtable hsList = bm.getHsList();
      	Enumeration e = hsList.elements();
      	while (e.hasMoreElements())
      	{
      		HierarchyStruct hs = (HierarchyStruct)e.nextElement();
      		if ((hs.mChildId-100) == mId)
      		{
      			flowSet = new Vector();
      			Object toAdd = "";
      			if (val != null)
      				flowSet.add(val);
      		}
      	}
      }
      // The CURRENT_USER token is replaced by the login of the viewer.
      if (flowSet != null && flowSet.contains("CURRENT_USER"))
      {
      	flowSet.remove("CURRENT_USER");
      	flowSet.addElement( req.getAttribute("login"));
      }
      // A vector of several values fails this cast and goes straight to the catch branch, which
      // draws multi-value selections. CURRENT_USER selects nothing, and a workflow default
      // overrides the value.
      String str = (String)val;
      if ("CURRENT_USER".equals( val))
      	str = "";
      else
      if (def.length() > 0)
      	str = def;
      // Multi-select values are wrapped in a vector, and the exception sends them on purpose to
      // the vector-based drawing in the catch branch.
      if (mMultiSelect)
      {
      	Vector v = new Vector();
       if (val != null)
      		v.addElement( val);
      	val = v;
        throw new Exception();
      }
      // Filters draw their allowed values from the project hierarchy instead of the workflow.
      if (forFilter)
      {
      	flowSet = AdminFieldHierarchy.isProjectHierarchyChild( req, this, groups, uSet);
      }
      if (ServerConstants.PASSIT)
      {
        Request tReq = new Request();
        tReq.mCurrent.put("uf", this);
        if (flowSet != null)
          tReq.mCurrent.put("flowSet", flowSet);
        HookupManager.getInstance().callHookup("com.other.UserField.reduceFlowSet", tReq, this);
        if (tReq.mCurrent.get("reducedFlowSet") != null)
          flowSet = (Vector)tReq.mCurrent.get( "reducedFlowSet");
      }
      // Checkbox-group lists are drawn from the same option HTML, turned into radio buttons or
      // checkboxes.
      if (mListCheckGroup)
      {
      	String options = dh.getDropdown( str, null, flowSet, true, sortByElements, dhTrans);
        sb.append( optionsToCheckboxes( req, val, options, fieldPrefix, forFilter));
      }
      else
        sb.append(dh.getDropdown( str, null, flowSet, true, sortByElements, dhTrans));
    }
    catch (Exception e)
    {      
      // Multi-value drawing: the allowed set is rebuilt, and every value in the vector is marked
      // as selected.
      Vector flowSet = null;
      uSet = null;
      if (mType == USER_LIST_TYPE)
        uSet = Group.getUserSetForGroups( groups, req);
      else if (mType == GROUP_LIST_TYPE)
        uSet = up.getGroups();
      else
        if (mType == PROJECT_LIST_TYPE)
                  uSet = Group.getProjectSetForGroups(groups);
      if (forFilter)
      {
      	flowSet = AdminFieldHierarchy.isProjectHierarchyChild( req, this, groups, uSet);
      }
      else
        flowSet = ModifyBug.getFlowSet( req, "" + mId, wf, uSet);

      // A vector holding CURRENT_USER marks the extra current-user option as selected below.
      Vector temp = (Vector)val;
      if (temp != null)
        currentUserSelected = temp.contains( "CURRENT_USER");
      if (mListCheckGroup)
      {
      	String options = dh.getDropdown("", temp, flowSet, true, sortByElements, dhTrans);
      	sb.append( optionsToCheckboxes( req, val, options, fieldPrefix, forFilter));
      }
      else
        sb.append(dh.getDropdown("", temp, flowSet, true, sortByElements, dhTrans));
    }
    // User and group filters get extra CURRENT_USER and CURRENT_GROUP options, resolved when the
    // filter runs.
    if (mType == USER_LIST_TYPE && forFilter)
    {
      String cuSelected = "";
      if ((val != null && val.equals( "CURRENT_USER")) || currentUserSelected)
        cuSelected = "selected";
      sb.append("<option "+ cuSelected +" value=\"CURRENT_USER\"><SUB sCurrentUser>");
    }
    if (mType == GROUP_LIST_TYPE && forFilter)
    {
      String cgSelected = "";
      if ((val != null && val.equals( "CURRENT_GROUP")) || currentGroupSelected)
        cgSelected = "selected";
      sb.append("<option "+ cgSelected +" value=\"CURRENT_GROUP\"><SUB sCurrentGroup>");
    }
    if (!mListCheckGroup)
      sb.append("</SELECT>");
    // User filters get a second column for choosing groups.
    if (mType == USER_LIST_TYPE && forFilter)
    {
      sb.append("</td><td class=input><SELECT " + Filter.getNameAndId( fieldPrefix + mId + "Group") + " MULTIPLE SIZE=4 class=formInput>");
      Vector groupSet = Group.getGroupSetForGroups(groups);
      // Workflow admin pages show every group instead of only the user's.
      if (req.getAttribute("page").startsWith( "com.other.AdminWorkflow"))
        groupSet = null;
      sb.append( ci.getDropdown(req, "group", "gdhOverride", (Vector)groupVal, groupSet, true));
      String cgSelected = "";     
      if (groupVal != null)
    	 currentGroupSelected = ((Vector)groupVal).contains( "CURRENT_GROUP");
      if ((groupVal != null && groupVal.equals( "CURRENT_USER")) || currentGroupSelected)
        cgSelected = "selected";
      sb.append("<option "+ cgSelected +" value=\"CURRENT_GROUP\"><SUB sCurrentGroup>");
      sb.append("</SELECT>");
    }
  }
  
  // false tells getRow to close the cell itself.
  return false;
}
 
 /**
  * Builds the candidate list for the parent picker. In ajax mode the output is JavaScript that
  * empties and refills relPickerSelect<id> and updates the search info; otherwise it is option
  * tags. A search text keeps rows whose formatted text contains it, ignoring case, and lifts the
  * 100-row limit.
  */
 public String getParentPickerList(Request req, Vector buglist, Vector vals, Object val, boolean forFilter, UserProfile up, String search)
 {
   int numToDisplay = 100;
   StringBuffer picker;
   picker = new StringBuffer();
   boolean ajax = req.mCurrent.get("ajax") != null;
   boolean clear = req.mCurrent.get("clear") != null;
   boolean showClosed = req.mCurrent.get("showClosed") != null;
   // The status line reports the number of results and the search text, or goes back to the
   // recent-records text when the search is cleared.
   if (ajax)
   {
   	picker.append("var elSel = document.getElementById('relPickerSelect" + mId + "');");
   	picker.append("elSel.options.length = 0;");
   	picker.append("document.getElementById('relPicker" + mId + "SearchOptions').style.display = \"\";");
   	picker.append("helperArray" + mId + ".length = 0;");
   	String showClosedString = "";
   	if (showClosed)
   	  showClosedString = " <SUB sRelationshipShowingClosed>";
   	if (!clear)
   	{
   	  // The search text is escaped for HTML and then for a JavaScript string, since it lands
   	  // inside a quoted innerHTML assignment.
   	  picker.append("document.getElementById('relPicker" + mId + "SearchInfo').innerHTML = \"[" + buglist.size() + "] <SUB sRelationshipShowingResults> \\\"" + ModifyBug.escapeForJavascript(GenericAdmin.convertHtmlReserved("" + search)) + "\\\"" +
   	  		showClosedString + "\";");
   	  picker.append("document.getElementById('relPicker" + mId + "ClearButton').style.display = \"\";");
   	}
   	else
   	{
   	  picker.append("document.getElementById('relPicker" + mId + 
   	    "SearchInfo').innerHTML = \"<SUB sRelationshipSelectingFrom> " + numToDisplay + " <SUB sRelationshipMostRecent>\";");
   	  picker.append("document.getElementById('relPicker" + mId + "ClearButton').style.display = \"none\";");
   	}
   }

   boolean doSearch = search != null &&  search.trim().length() > 0;
   if (doSearch)
     numToDisplay = -1;
   // In ajax mode the header row is made as a disabled option from script, because the select is
   // rebuilt in the browser.
   if (mOtherTrackFormat == null && ajax)
   {
   	 // Header row built as script for the browser
  		Request tempReq = new Request();
  		tempReq.mLongTerm.put("CONTEXT", new Integer( mOtherTrack));
  		tempReq.mLongTerm.put("userProfile", up);
 	    String header = PickLocalTrack.getColumnHeader( tempReq, up, mOtherTrackFields, mOtherTrackAttributes);
 	    // Option text cannot hold markup, so line breaks are removed from the header.
 	    header = header.replaceAll( "<br>", "");
 	    String option = "var elOptNew = document.createElement('option');";
 	    option += "elOptNew.style.fontFamily = 'monospace';";
 	    option += "elOptNew.style.textDecoration = 'underline';";
 	    option += "elOptNew.style.fontWeight = 'bold';";
 	    option += "elOptNew.disabled = true;";
 	    option += "elOptNew.text = '" + ModifyBug.escapeForJavascript( header) + "';";
 	    option += "try {";
 	    option += "  elSel.add(elOptNew, null);";
 	    option += "} catch (ex) {";
 	    option += "  elSel.add(elOptNew);";
 	    option += "}";
 	    
 	    picker.append( option);
   }
   // The limit counts candidates looked at, not matches, so a search with a limit could miss later
   // matches; a search sets the limit to -1.
   for (int c=0; c<buglist.size(); c++)
   {
     if (numToDisplay != -1 && c >= numToDisplay)
       break;
     BugStruct bs = (BugStruct)buglist.elementAt( c);
     String colVal = getParentTrackColumnValue(req, bs, up, true);
     // Matching is a case-insensitive substring test on the formatted row text.
     if (!doSearch || colVal.toLowerCase().indexOf( search.toLowerCase()) != -1)
     {
	     if (!ajax)
	     {
		      picker.append("<option value=\"" + bs.mId + "\"");
		      // Candidates are pre-selected when they are in vals, or in a filter's vector value.
		      if (vals.contains( "" + bs.mId) || (forFilter && val != null && ((Vector)val).contains( "" + bs.mId)))
		        picker.append(" SELECTED ");
		      picker.append(">");
		      if (mOtherTrackFields == null)
		      {
			    	mOtherTrackFields = new Vector();
			    	for (int d=1; d<=6; d++)
			    	{
			    		mOtherTrackFields.addElement( "" + d);
			    	}
		    	}
		      picker.append( colVal);
	     }
	     else
	     {
	       // Build up the option as script
	       if (colVal.endsWith( "<br>"))
	       {
	       	 // The trailing "<br>" added by getParentTrackColumnValue is four characters long and
	       	 // is removed for option text.
	       	 colVal = colVal.substring( 0, colVal.length() - 4);
	       }
	       String option = "var elOptNew = document.createElement('option');";
	       if (mOtherTrackFormat == null)
	       	 option += "elOptNew.style.fontFamily = 'monospace';";
	       option += "elOptNew.value = '" + bs.mId + "';";
	       option += "elOptNew.text = '" + ModifyBug.escapeForJavascript( colVal) + "';";
	       // The script tries the two-argument add first and falls back to the one-argument form
	       // when the browser refuses it.
	       option += "try {";
	       option += "  elSel.add(elOptNew, null);";
	       option += "} catch (ex) {";
	       option += "  elSel.add(elOptNew);";
	       option += "}";
	       
	       picker.append( option);
	     }
     }
   }
   // After refilling, the script resets the search box if it was cleared, and rebuilds the helper
   // arrays used for typing searches.
   if (ajax)
   {
   	if (clear)
  	  picker.append("document.getElementById('relPickerSearch" + mId + "').value = \"\";");
  	picker.append("updateMenu('',document.getElementById('relPickerSelect" + mId + "'),helperArray" + mId + 
          ",document.getElementById('relPickerSearch" + mId + "'),document.getElementById('relPicker" + mId + "SelectEmpty'));");
  	picker.append("updatePickerSearchOptions(" + mId + ");");
   }
   return picker.toString();
 }
 
  /**
   * Turns dropdown HTML from getDropdown, one option per line, into a list of radio buttons for
   * single values or checkboxes for multi-select and filters. A line ending in '" selected>'
   * becomes a checked input. Lines that do not match the option pattern are skipped.
   */
  public String optionsToCheckboxes(Request req, Object val, String options, String fieldPrefix, boolean forFilter)
  {
    StringBuffer ret = new StringBuffer();
      StringTokenizer st = new StringTokenizer( options, "\n");
      int row = 0;
      // When the label sits above, a spacer indents the checkbox columns.
      if (NewBug.isLabelAbove( req, this))
        ret.append( "<div style='width: 50px; float: left; list-style-type: none; padding: 0px; margin: 0px;'>&nbsp;&nbsp;&nbsp;&nbsp;</div>");
      ret.append("<ul style='float: left; list-style-type: none; padding: 0px; margin: 0px;'>");
      while(st.hasMoreElements())
      {
        String next = st.nextToken();
        boolean checked = false;
        // The selected marker is removed before matching, so selected and plain options fit the
        // same pattern.
        if (next.indexOf("\" selected>") >= 0)
        {
          next = Util.replaceString( next, "\" selected>", "\">");
          checked = true;
        }
        // For '<option value="A">Alpha</option>', group 1 is "A" (the posted value) and group 2 is
        // "Alpha" (the label).
        Pattern p = Pattern.compile( "^<option value=\"(.*)\">(.*)</option>$");
        Matcher m = p.matcher( next);
        if (m.find())
        {
          String g1 = m.group( 1);
          String g2 = m.group( 2);
          // Start a new column every mListCheckRows rows
          if (mListCheckRows > 0 && row > 0 && row % mListCheckRows == 0)
            ret.append("</ul><ul style='float: left; list-style-type: none; padding: 0px; margin:0px;'>");
          // With mListCheckRows 3, the fourth and seventh items begin new columns.
          ret.append( "<li style='padding: 0px;padding: 0px 20px 0px 0px; margin-left: 0;'><input");
          // Edit forms with single values get radio buttons, so only one option can be chosen.
          if (!mMultiSelect && !forFilter)
            ret.append(" type=radio");
          else
            ret.append(" type=checkbox");
          if (checked)
            ret.append(" CHECKED");
          ret.append(Filter.getNameAndId(fieldPrefix + mId));
          ret.append(" value=\"" + g1 + "\"> " + g2 + "</li>\n");
          ++row;
        }
      }
      ret.append("</ul>");
    return ret.toString();
  }
  
  /**
   * Draws one field row. Field-control settings for the user's groups decide the mode: hidden
   * returns "", read-only or auto-complete forces read-only (filters stay editable unless forNew),
   * and read-write checks whether the field is mandatory. The label is built with translation, the
   * cumulative suffix and the ladder position, and the icons are added; then the control is drawn
   * here or by the custom handler. count[0] is advanced, and the output is also stored under
   * custom<id> and textOnlyCustom<id>.
   */
  public String getRow(boolean newBug, Request req, Object val, Object groupVal, boolean readOnly, int [] count, boolean forFilter, boolean forBulk, boolean forNew, 
    BugStruct bs, UserProfile up, WorkflowStruct wf)
  {
		  // A global mandatoryLabelPostfix replaces the mandatory icon with text added after the
		  // label.
		  String mandIcon = "<SUB sMandatoryIcon>";
		  String mandLabelPostfix = "";
		  if (ContextManager.getGlobalProperties( 0).get("mandatoryLabelPostfix") != null)
		  {
			mandLabelPostfix = (String)ContextManager.getGlobalProperties( 0).get("mandatoryLabelPostfix");  
			mandIcon = "";
		  }
		  boolean isMandatory = false;
		  boolean isAlwaysMandatory = false;
		  String bugInfo = "";
		  if (bs != null)
		  {
			bugInfo = "&dBugId=" + bs.mId + "&dFieldId=" + (100 + mId);
		  }
		  ConfigInfo ci = ContextManager.getConfigInfo( req);
		  BugManager bm = ContextManager.getBugManager(req);
		  String fieldPrefix = "field";
  	    if (req.mCurrent.get(ConfigInfo.FIELD_PREFIX) != null)
  		  fieldPrefix = (String)req.mCurrent.get( ConfigInfo.FIELD_PREFIX);
		  // Without a profile no field control is applied, and the field is drawn editable and
		  // optional.
		  if (up != null)
		  {
		    Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
		    Vector groups = bm.getGroups(up.getGroups());
		    String fieldVal = NewBug.controlVal( req, mId+100, groups, fieldControl, wf, false);
		    // Under PASSIT, on the modify page, a pro-rata ratio other than 1.0 makes some listed
		    // fields of two contexts read-only.
		    if (ServerConstants.PASSIT && "com.other.ModifyBug".equals(req.mCurrent.get("page")))
		    {
		      Request tReq = new Request();
		      tReq.mCurrent.put("bs", bs);
		      HookupManager.getInstance().callHookup("com.other.UserField.getProRataRatio", tReq, bs);
		      if (tReq.mCurrent.get("proRataRatio") != null && !"1.0".equals( tReq.mCurrent.get("proRataRatio")))
		      {
		        if (bs.mContextId == 26 && (mId == 7 || mId == 8 || mId == 9))
		          fieldVal = AdminFieldControl.READONLY;
		        else if (bs.mContextId == 27 && (mId == 2 || mId == 34 || mId == 35))
		          fieldVal = AdminFieldControl.READONLY;
		      }
		    }
		    // Editable modes; auto-complete fields are editable only on new records.
		    if (fieldVal == null ||
		        AdminFieldControl.READWRITE.equals( fieldVal) ||
		        AdminFieldControl.HIDDENHISTORY.equals( fieldVal) ||
		        (newBug && AdminFieldControl.AC.equals( fieldVal)))
		    {
		    	if (!forBulk && !forFilter)
		      {
		        String mand = NewBug.controlVal( req, mId+100, groups, fieldControl, wf, true);
		        if (mand != null && !mand.equals(AdminFieldControl.MAND_NO))
		        {
		          isMandatory = true;
		          if (AdminFieldControl.MAND_ALWAYS.equals( mand))
		            isAlwaysMandatory = true;
		        }
		      }
		    }
		    else if (AdminFieldControl.READONLY.equals( fieldVal) ||
		        AdminFieldControl.AC.equals( fieldVal))
		    {
		        // On new records read-only always applies; otherwise filters keep the field
		        // editable.
		        if (forNew)
		        	readOnly = true;
		        else
		        {
		        	if (!forFilter)
		        		readOnly = true;
		        }
		    }
		    else if (AdminFieldControl.HIDDEN.equals( fieldVal))
		    {
		        // Hidden fields produce no output and do not advance count.
		        return "";
		    }
		  } 
		  // Mandatory input ids and labels are gathered as quoted, comma-separated lists, e.g.
		  // "field3","field7", for the client-side mandatory check.
		  if (isMandatory && mName != null && req != null)
		  {
		  	String mandFields = (String)req.mCurrent.get("mandFields");
		  	if (mandFields == null)
		  		mandFields = "";
		  	if (mandFields.length() > 0)
		  		mandFields += ",";
		  	mandFields += "\"" + fieldPrefix + mId + "\"";
		  	req.mCurrent.put("mandFields", mandFields);
		  	String mandFieldLabels = (String)req.mCurrent.get("mandFieldLabels");
		  	if (mandFieldLabels == null)
		  		mandFieldLabels = "";
		  	if (mandFieldLabels.length() > 0)
		  		mandFieldLabels += ",";
		  	mandFieldLabels += "\"" + mName + "\"";
		  	req.mCurrent.put("mandFieldLabels", mandFieldLabels);
		  	
		  }
			StringBuffer sb = new StringBuffer("");
		  StringBuffer sbTextOnly = new StringBuffer("");
		  int span = 1;
		  // Form layout; filter and bulk rows are drawn as table rows of their own.
		  if (!forFilter && !forBulk)
		  {
		    // Full-line fields take the remaining columns: extra span 3 and label span 1 give a
		    // span of 3.
		    if (mFullLine && !mLabelAfterBox)
		    {
		      if (mType != TEXTAREA_TYPE)
		        bugInfo = null;
		      else if (bugInfo == null)
		        bugInfo = "";
		      span = BugManager.getExtraSpan( req) + 1 - mLabelSpan;
		      // An odd count means a cell is already waiting in the row; the count is raised to
		      // even so the full-line field starts a new row.
		      if (count[0] > 0 && count[0] % 2 == 1)
		      {
		        // Start the full line on an even count
		        ++count[0];
		      }
		    }
		    else
		      bugInfo = null;
		  }
		  else if (mType != CUSTOM_TYPE)
		  {
		    // Filter and bulk rows open their own tr with id customRow<id>; custom types do it
		    // themselves.
		    bugInfo = null;
		    sb.append( "<tr id=\"customRow" + mId + "\">");
		  }
		  
		  // Label-above full-line fields with plain-text labels span 4 columns less the label
		  // span.
		  String label = UserField.getNameTranslation( req, this);
		  if (NewBug.isLabelAbove( req, this) && label.indexOf( "<") < 0 && mFullLine)
		    span = 4 - mLabelSpan;
		  // mLabel is used only when translation left the name unchanged.
		  if (!forFilter &&
		    mLabel != null && label.equals( mName))
		  	label = mLabel; 
		  if (isMandatory)
		  	label += mandLabelPostfix;		  
		  // Cumulative fields label the editable input as a new entry and the read-only value as a
		  // total.
		  if (mCumulative)
			  if (!readOnly && !forFilter)
		      label += "<SUB sCumEntry>";
		    else
		      label += "<SUB sCumTotal>";
		  
		  // In edit mode, the record's current ladder position is shown after the label, e.g.
		  // "Rank (3)".
		  if (!readOnly && mType == PRIORITY_LADDER && bs != null && bs.mPriorityLadders != null)
      {
        String currentPri = (String)bs.mPriorityLadders.get("" + mId);
        if (currentPri != null && currentPri.length() > 0)
          label += " (" + currentPri + ")";
	    }
		  
		  // Filters add the special-match selector in front of the field.
		  if (forFilter && mType != CUSTOM_TYPE)
		  {
			if (ContextManager.isAccessible( req))
				sb.append(Filter.addAccessibleLabelForSpecial(req, new Integer(mId+100), "" + fieldPrefix + (mId+100)));
	    	sb.append(Filter.getSpecial(req, "" + fieldPrefix + (mId+100)));	// Special String
		  }
		  String sIm = "";
		  String iconTable = "";
		  String iconTableInline = "";
		  // Editable fields get help and tool icons; read-only fields get a TF_CUSTOM<id>
		  // placeholder, named like the key getCustomFieldReadOnly passes to
		  // ModifyBug.addTextFormatLinks.
		  if (!readOnly)
	    {
		    if (forFilter)
		    {
	        if (mType == LIST_TYPE || mType == USER_LIST_TYPE ||
	            mType == GROUP_LIST_TYPE || mType == PROJECT_LIST_TYPE)
	          sIm += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" onclick=\"fitDialogDiv(event,'#field" + mId + "Help');\" title=\"<SUB sMultipleSelectNotes>\" alt=\"<SUB sMultipleSelectNotes>\" border=0>" +
	          "<div id=field" + mId + "Help style=\"display:none\" title=\"Info\"><SUB sMultipleSelectNotes></div>";
	        else if (mType == DATE_TYPE)
	        {
	          sIm += "<img onclick=\"fitDialogDiv(event,'#filterDateHelp');\" src=\"<SUB REVISIONPREFIX>com/other/info.gif\">";
	          // The shared date help block is left out when populatedFilterDateHelp is already
	          // set.
	          if (req.mCurrent.get("populatedFilterDateHelp") == null)
	            sIm += "<div id=filterDateHelp style=\"display:none\" title=\"Info\"><SUB sRelativeDateNotes></div>";
            String dateOnly = "{timepicker: false,format:'Y/m/d'}";
            if (mDateTime)
              dateOnly = "";
            // With the new picker the calendar icon is dropped, and a startup script is added to
            // internalFooter instead.
            if (ContextManager.getGlobalProperties( 0).get("useNewDatePicker") != null)
            {
              String internalFooter = req.getAttribute("internalFooter");
              internalFooter += "\n<script>jQuery('#" + fieldPrefix + mId + "').datetimepicker(" + dateOnly + ");</script>";
              req.mCurrent.put("internalFooter", internalFooter);
            }
            else
	          sIm += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\"" +
	          " alt=\"<SUB sDateFormat><SUB sShowCalendar>\"" +
	          " border=0 onclick=\"javascript:cal_show(event,'entry_form."+ fieldPrefix + mId + "','<SUB calendarDateFormat>');\">";
	        }
	        else if (mType == NUMBER_TYPE || mType == PRIORITY_LADDER)
	          sIm += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" onclick=\"fitDialogDiv(event,'#field" + mId + "Help');\" title=\"<SUB sNumericField>\" alt=\"<SUB sNumericField>\" border=0>" +
	          "<div id=field" + mId + "Help style=\"display:none\" title=\"Info\"><SUB sNumericField></div>";
	        else
	          sIm += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" onclick=\"fitDialogDiv(event,'#field" + mId + "Help');\" title=\"<SUB sFullTextSearch>\" alt=\"<SUB sFullTextSearch>\" border=0>" +
	          "<div id=field" + mId + "Help style=\"display:none\" title=\"Info\"><SUB sFullTextSearch></div>";
	      }
	      else
	      {
	        String imgs = "";
	        if (isMandatory)
	          imgs += mandIcon;
	        if (mType == DATE_TYPE)
	        {
	        	String form = "entry_form";
		        if (forBulk)
		        	form = "BulkForm";
	            if (ContextManager.getGlobalProperties( 0).get("useNewDatePicker") == null)
		          imgs += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\"" +
		    	    " alt=\"<SUB sDateFormat><SUB sShowCalendar>\"" +
		    	    " border=0 onclick=\"javascript:cal_show(event,'" + form + "." + fieldPrefix + mId + "','<SUB calendarDateFormat>');\">";
	        }
	        else if (mType == TEXTAREA_TYPE)
	        {
	          Properties globalProps = ContextManager.getGlobalProperties( 0);
	            // See if screen reader is enabled
	            if (!ContextManager.isAccessible( req))
	            {
		          imgs += "<img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" title=\"<SUB sExpCol>\" alt=\"<SUB sExpCol>\" border=0 " +  
	            "onLoad=\"initTA('" + fieldPrefix + mId + "');\" " +  
	            "onclick=\"expColTA(event,'" + fieldPrefix + mId + "');\">";
	            }
	            if (!BugTrack.disableAllRtf(globalProps, req))
	              imgs += "<img src=\"<SUB REVISIONPREFIX>com/other/format.gif\" title=\"<SUB sWYSIWYG>\" alt=\"<SUB sWYSIWYG>\"" + 
	              " border=0 onclick=\"toggleEditor('" + fieldPrefix + mId + "');\">";
	        }
	        // Hints with text get an info icon with a tooltip and a hidden dialog block.
	        if (mHint != null && mHint.length() > 0)
	        {
						// Double quotes are backslashed, apostrophes become &#39; and <SUB NL>
						// becomes <br>; the breaks then become spaces and the tooltip copy has its
						// tags stripped.
						String hint = Util.replaceString( mHint, "\"", "\\\"");
						hint = Util.replaceString( hint, "'", "&#39;");
						hint = Util.replaceString( hint, "<SUB NL>", "<br>");
						String htmlHint = Util.replaceString( hint, "<br>", " ");
						String strippedHint = CheckMail.strip( htmlHint);
	          imgs += "<img src='<SUB REVISIONPREFIX>com/other/info.gif' onclick=\"fitDialogDiv(event,'#field" + mId + "Hint');\" " +
	          	"title='" + strippedHint + "' alt='" + strippedHint + "'>" +
	          	"<div id=field" + mId + "Hint style=\"display:none\" title=\"Info\">" + 
	          	htmlHint + "</div>";
	        }
	        sIm += imgs;
	      }
		  // enableUserComboBox adds a toggle that switches the user select to a searchable
		  // combobox.
		  if (mType == UserField.USER_LIST_TYPE){
    		Properties globalProps = ContextManager.getGlobalProperties( 0);
    		if (globalProps.get("enableUserComboBox") != null) {
    			sIm += "<img src=\"<SUB REVISIONPREFIX>com/other/view3.gif\" onclick=\"toggleCombobox(event,'field" + mId + "');\">";
    		}
	      }	        
		      
		      // Label-above layouts put the icons in line with the label; otherwise they go before
		      // it.
		      if (NewBug.isLabelAbove( req, this))
		        iconTableInline = NewBug.getIconTable(req, "field" + mId, sIm);
		      else
		        iconTable = NewBug.getIconTable(req, "field" + mId, sIm);
		  } 
		  else
		    iconTable = "<SUB TF_CUSTOM" + mId + ">";
		  
		  
		  // Multipurpose fields are drawn entirely by their handler; iconTable is passed through
		  // the request for it to place.
		  if (mType == CUSTOM_TYPE)
		  {
	      if (forFilter)
	        customForFilter( req, readOnly, newBug, val, span, fieldPrefix, up, 
	            bugInfo, wf, sb, sbTextOnly);
	      else
	      {
	    	if (iconTable != null)
        		req.mCurrent.put("iconTable", iconTable);
        customFormatting( req, bs, isMandatory, readOnly, newBug, forFilter, val, span,
	        fieldPrefix, up, bugInfo, wf, sb, sbTextOnly);
	      }
		  }
		  else
		  {
		    // For screen readers the label is wrapped in a label element. Editable mandatory
		    // fields other than dates and checkboxes get a separate hidden label that announces
		    // the mandatory state.
		    boolean specialAccessibleLabel = false;
		    String labelStart = "";
		    String labelEnd = "";
		    if (ContextManager.isAccessible( req))
		    {
		      labelStart = "<label for=\"" + fieldPrefix + mId + "\">";
		      labelEnd = "</label>";
			  if (!forFilter && !forBulk && mType != DATE_TYPE && mType != CHECKBOX_TYPE && isMandatory)
			    specialAccessibleLabel = true;
		    }
	    if (!NewBug.isLabelAbove( req, this))
	    {
	      String classType = "fitlabel";
	      // Tall controls get top-aligned labels.
	      if (mType == TEXTAREA_TYPE || mType == PARENTTRACK_TYPE || mType == CHILDTRACK_TYPE ||
	        mUseIdListPicker || mMultiSelect)
	      	classType += " aligntop";
	      sb.append("<td class='" + classType + "' colspan=" + mLabelSpan + ">");
	    }
	    else
	    {
	      String style = "";
	      // With two or more columns, label-above cells share the width evenly: three columns give
	      // 33%.
	      if (bm.mNumColumns >= 2)
	        style = "style='width: " + (100/bm.mNumColumns) + "%';";
	      // Full-row fields take a span of 20 so the cell covers the whole row.
	      if (mFullRow)
	        span = 20;
	      sb.append("<td class=fitlabel " + style + " colspan=" + (span+1) + 
	      		"><div style=\"font-weight: bold; text-align:left; padding: 4px; width:100%;\">");
	    }
	    sb.append( iconTable);
	    if (!specialAccessibleLabel)
	      sb.append( labelStart);
	    if (forBulk)
	    {
	    	// Bulk rows start with a checkbox that chooses whether this field is applied.
	    	sb.append( "<INPUT " + Filter.getNameAndId( "uf" + mId) + " type=checkbox> ");
	    }

	    String adjNote = "";
	    String textOnlyLabel = label;
	    if (!mLabelWrap)
	      label = "<span class=labelnowrap>" + label + "</span>";
	    String colon = ": " + iconTableInline;
	    // A checkbox whose label follows the box shows no label here in edit mode, because
	    // getCustomFieldNotReadOnly writes it after the box.
	    if (readOnly || mType != CHECKBOX_TYPE || !mLabelAfterBox)
	    {
	      sb.append( label + adjNote + labelEnd + colon);
	      sbTextOnly.append( textOnlyLabel + adjNote + colon);
	    }
	    if (specialAccessibleLabel && !readOnly)
	    {
	    	sb.append("<div class=\"hiddenAccessibleLabel\">" + labelStart + "<SUB sMandatoryField>" + label + colon + labelEnd + "</div>");
	    }
	    if (!NewBug.isLabelAbove( req, this))
	      sb.append("</td>");
	    else
	      sb.append( "</div>");
	    
	    String def = "";
	    // Workflow defaults apply to new records and to the setup of a cloned record.
	    if (newBug || "true".equals( req.mCurrent.get( "cloneBugSetup")))
	      def = WorkflowStruct.getDefault( req, up, wf, new Integer( 100 + mId));
	    // A read-only field shows the default, when there is one, in place of its value.
	    if (readOnly)
	    {
	      if (def.length() > 0)
	  			val = def;
	  		getCustomFieldReadOnly( req, bm, ci, newBug, forFilter, val, span, fieldPrefix, up, bs, wf, sb, sbTextOnly);
	    }
	    else
	    {
	     	boolean returnSb = getCustomFieldNotReadOnly( req, bm, ci, bs, newBug, forFilter, isAlwaysMandatory, isMandatory, forBulk, span, fieldPrefix, val, groupVal, def, up, wf, sb,  sbTextOnly);
	     	// A complete filter row is stored and returned at once, without a closing cell or a
	     	// count change.
	     	if (returnSb)
	     	{
	     	  if (req != null)
	     	  {
	     	   req.mCurrent.put("custom" + mId, sb.toString());
	     	   req.mCurrent.put("textOnlyCustom" + mId, sbTextOnly.toString());
	     	  }
	       return sb.toString();
	     	}
	    }
			sb.append("</td>\n");
		  }
		  
		  if (!forFilter && !forBulk)
		  {
		    // A text area takes both cells of a row: from an even count it adds 1 and the final
		    // increment adds another, so count 2 ends at 4, and count 3 ends at 4 as well.
		    if (mType == TEXTAREA_TYPE)
		      count[0] += (count[0]+1) % 2;
		    else if (count[0] % 2 == 1)
		    {
		    }
		  }
		  else
		  {
		    sb.append("</tr>\n");
		  }
		  
		  // Counts this field's cell; getCustomRows uses the final parity to close a half-filled
		  // row.
		  ++count[0];
	    if (req != null)
	    {
	     	req.mCurrent.put("custom" + mId, sb.toString());
	     	req.mCurrent.put("textOnlyCustom" + mId, sbTextOnly.toString());
	    }
		  return sb.toString();
	}	
  
  /**
   * Only multipurpose fields adjust values through their handler; other types return the object
   * unchanged.
   */
  public Object customAdjustment( BugStruct bs, Object obj)
  {
    if (mType == CUSTOM_TYPE)
    {
      return getCustomUserField().customAdjustment( bs, obj);
    }
    else
      return obj;
  }
  // Drops the cached custom field handler so it is loaded again
  public void mCufReset()
  {
	  mCuf = null;
  }
  
  /**
   * Loads mCustomClass through ZipReader and calls its constructor that takes this class, caching
   * the result in mCuf. If that fails, the error is reported, mCustomClass is set to the base
   * handler class, and a base CustomUserField is used; encodeFldInfo would then save that class
   * name.
   */
  public CustomUserField getCustomUserField()
  {
    if (mCuf == null)
    {
      try {
          Class cls = ZipReader.getInstance().loadClass(mCustomClass);
          Object obj[] = new Object[1];
          obj[0] = this;
          Class conParms[] = new Class[1];
          conParms[0] = getClass();
          Constructor con = cls.getDeclaredConstructor(conParms);
          mCuf = (CustomUserField)con.newInstance( obj);
      } catch (Exception ex) { 

        ExceptionHandler.addMessage("" + mCustomClass);
        ExceptionHandler.handleException(ex);
        mCustomClass = "com.other.CustomUserField";
        mCuf = new CustomUserField( this, "customXX");
      }
    }
    return mCuf;
  }
  
  /**
   * The methods from here to customFormatting each pass the call straight to the handler, which is
   * created on first use.
   */
  public String customPopulateText(Request req, BugStruct bs, BugEntry be) throws Exception
  {
    return getCustomUserField().customPopulateText(req, bs, be);
  }
  
  public String customHistoryFormat(Request req, Object val, UserProfile up)
  {
    return getCustomUserField().customQuickFormat( req, val, up);
  }
  public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs)
  {
    return getCustomUserField().customBugPass(req, bsValObj, fs, bs);
  }
  public String customColumnHeading(UserProfile up, int id)
  {
    return getCustomUserField().customColumnHeading( up, id);
  }
  public String customColumnValue(Request req, Object val, int id, BugStruct bs)
  {
    return getCustomUserField().customColumnValue( req, val, id, bs);
  }
  public void customForFilter(Request req, boolean readonly, boolean newBug, Object val, int span, String fieldPrefix, UserProfile up, 
      String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
  {
    getCustomUserField().customForFilter( req, readonly, newBug, val, span, fieldPrefix, up, 
        bugInfo, wf, sb, sbTextOnly);
  }
  public int customCompare( BugStruct bs1, BugStruct bs2, double sortType) 
  {
    return getCustomUserField().customCompare( bs1, bs2, sortType);
  }
  public void populateRequest( Request req, Object val)
  {
    getCustomUserField().populateRequest(req, val);
  }
  public void customFormatting( Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter, Object val,
      int span, String fieldPrefix, UserProfile up, String bugInfo, WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly)
  {
	  getCustomUserField().customFormatting( req, bs, mandatory, readonly, newBug, forFilter, val, span,
      fieldPrefix, up, bugInfo, wf, sb, sbTextOnly);
    
  }
  
  /**
   * Collects the fields listed in the context's FIELDS configuration that also exist in its field
   * table, in the Hashtable's enumeration order.
   */
  public static Vector getActiveUserFields(int contextId)
  {
	BugManager bm = ContextManager.getBugManager( contextId);
    ConfigInfo ci = ContextManager.getConfigInfo( contextId);
    Vector ret = new Vector();
    
    Hashtable fieldStruct = bm.getFieldTable();
    Hashtable fieldList = ci.getHashtable( ConfigInfo.FIELDS);
    
    Enumeration e = fieldList.elements();
    while (e.hasMoreElements()) 
    {
      String fname = (String)e.nextElement();
      UserField uf = (UserField)fieldStruct.get( fname);
      if (uf != null)
      {
        ret.addElement(uf);
      }
    }
    return ret;
  }
  
  public static Hashtable readFieldsBR(BufferedReader br, Hashtable ret) throws IOException
  {
    return readFieldsBR(br, ret, -1, null);
  }
  public static Hashtable readFieldsBR(BufferedReader br, Hashtable ret, int items) throws IOException
  {
    return readFieldsBR(br, ret, items, null);
  }
  /**
   * Reads lines into ret until the count or the terminator is reached, or the input ends. Lines
   * starting with '#' are skipped and not counted. "SORTORDER" lines with a comma become key and
   * value pairs and are not counted. Any other line is stored as both key and value and counted.
   * Example with items 2 and lines "#x", "A", "SORTORDER,k", "B": A, SORTORDER→k and B are stored,
   * then reading stops.
   */
  public static Hashtable readFieldsBR(BufferedReader br, Hashtable ret, int items, String terminateLine) throws IOException
  {
    String line;
    int count = 0;
    while ((line = br.readLine()) != null)
    {
    	// Only lines whose first character is '#' are treated as comments; a '#' later in the line
    	// is kept.
    	if( line.indexOf( '#') != 0){
    	// SORTORDER lines hold a key and a value separated by a comma
    	if( line.indexOf("SORTORDER") == 0 && line.indexOf(',') >= 0){
      	int comma =  line.indexOf(',');  	   	  
      	ret.put( line.substring(0, comma), line.substring(comma+1)); 
    	}else{
    		ret.put(line, line);
    		count++;
    	}
    	}
	    // The terminator line is stored like any other line before reading stops.
	    if ((terminateLine != null && line.indexOf( terminateLine) == 0) ||
	        (items >= 0 && count >= items))
	      return ret;
    }
    return ret;
  }
  
  /**
   * Returns "" for null. Currency fields use the substituted currency format, while others are cut
   * to mDecimalPlaces; "&nbsp;" follows a formatted value.
   */
  public static String getNumberValue(Request req, Object val, UserField uf)
  {
    String ret = "";
    if (val != null)
    {
      if (uf.mCurrency)
      {
      	BugManager bm = ContextManager.getBugManager(req);
        // Under PASSIT, one field of one context uses an accounting pattern: -1234.4 formats as
        // "(1,234)".
        if (ServerConstants.PASSIT && bm.mContextId == 27 &&  uf.mId == 49)
        {
          ret = UserField.formatCurrencyValue( "#,###;(#,###)", val) + "&nbsp;";
        }
        
        else
          ret = UserField.formatCurrencyValue( req, val) + "&nbsp;";
      }
      else
        ret = ModifyBug.fixDecimalPlaces(val.toString(), uf.mDecimalPlaces) + "&nbsp;";
    }
    return ret;
  }
  
  /**
   * Formats with one optional decimal and makes sure a decimal part is shown: 12 becomes "12",
   * then "12" plus the separator and "0".
   */
  public static String formatMillions(Request req, Object obj)
  {
    String format = HttpHandler.subst("###,###.#", req, null);
    String ret = formatCurrencyValue(format, obj);
    char sep = Util.getDecimalSeparator();
    if (ret.indexOf( sep) < 0)
      ret += sep + "0";
    return ret;
  }
  
  public static String formatCurrencyValue(Request req, Object obj)
  {
    String format = HttpHandler.subst("<SUB sCurrencyFormat>", req, null);
    return formatCurrencyValue( format, obj);
  }
  
  /**
   * When the format is not the unedited placeholder text, DecimalFormat applies it: "$0.00" with
   * "3.5" gives "$3.50". Otherwise, or when formatting fails, the value's own text is returned.
   */
  public static String formatCurrencyValue(String format, Object obj) 
  {
    if (!format.equals("(Edit this string to set currency format. Example: $0.00)"))
    {
      try {
        return new DecimalFormat(format).format(new Double( obj.toString()).doubleValue());
      } catch (Exception ex) {}
    }
    try {
    	NumberFormat.getCurrencyInstance().format(new Double( obj.toString()).doubleValue());
    }
    catch (Exception ex) {}
    return obj.toString();
  }
  
  public static Number parseCurrencyValue(Request req, String val) throws Exception
  {
    String format = HttpHandler.subst("<SUB sCurrencyFormat>", req, null);
    return parseCurrencyValue( format, val);
  }
  
  /**
   * Parses with the configured pattern when it has been edited. If that is not the case or parsing
   * fails, the locale currency format is tried, whose ParseException reaches the caller.
   */
  public static Number parseCurrencyValue(String format, String val) throws Exception
  {
    if (!format.equals("(Edit this string to set currency format. Example: $0.00)"))
    {
      try {
        return new DecimalFormat( format).parse( val);
      }
      catch (Exception ex) {}
    }
    return NumberFormat.getCurrencyInstance().parse( val);
  }
  
  /* Priority Ladder */
  
  public String updatePriorityLadder(long id, int newPri) throws Exception
  {
    // Moves a record to a 1-based position in the ladder; 0 removes it. Positions past the end are
    // clamped to the end. The field is saved through AdminField.storeUserFieldAndSetup, and the
    // positions of affected records are renumbered. Returns the new position as text. Example:
    // ladder [7,8,9], move 9 to 1: index 2 is removed, 9 is inserted at 0 giving [9,7,8], and
    // indexes 0 to 2 are renumbered.
    if (mPriorityLadder == null)
      mPriorityLadder = new Vector();
    // current is -1 when the record was not in the ladder.
    int current = mPriorityLadder.indexOf( new Long( id));
    if (current != -1)
      mPriorityLadder.remove( current);
      
    // A removal saves the field and renumbers from the old index to the end, also clearing the
    // record's own entry.
    if (newPri == 0)
    {
      // Record removal
      AdminField.storeUserFieldAndSetup( ContextManager.getBugManager( mContextId), this, mName, mName);
      updateBugsInPriorityLadder( current, -1, id);
      return "0";
    }
    newPri--; // Positions are 1-based
    // Example: after removal the ladder holds 2 ids and position 10 was requested; the index
    // becomes 2 and the id is appended.
    if (newPri > mPriorityLadder.size())
      newPri = mPriorityLadder.size(); 
    mPriorityLadder.insertElementAt( new Long( id), newPri);
    AdminField.storeUserFieldAndSetup( ContextManager.getBugManager( mContextId), this, mName, mName);
    // When the record stays at its old index nothing moves, so no renumbering is done.
    if (newPri != current)
      updateBugsInPriorityLadder( current, newPri, -1);
      
    return "" + (newPri + 1);
  }
  
  /**
   * Gives each record without a ladder table an empty one and stores it again through addBug.
   */
  public static void initializeBugsNotInPriorityLadder(int contextId)
  {
    BugManager bm = ContextManager.getBugManager( contextId);
    for (Enumeration e = bm.getBugList().elements(); e.hasMoreElements(); )
    {
      BugStruct bs = (BugStruct)e.nextElement();
      if (bs.mPriorityLadders == null)
      {
        bs.mPriorityLadders = new Hashtable();
        bm.addBug( bs);
      }
    }
  }
  
  /**
   * Renumbers every position; a missing ladder is only created empty.
   */
  public void updateBugsInPriorityLadder()
  {
    if (mPriorityLadder == null)
    {
      mPriorityLadder = new Vector();
      return;
    }
    updateBugsInPriorityLadder( 0, mPriorityLadder.size()-1, -1);
  }
  
  /**
   * Renumbers the records whose positions changed. A move covers the indexes between the old and
   * new place. An addition or removal covers from the changed index to the end, since every later
   * record shifts. removeId, when not -1, loses its entry for this ladder.
   */
  public void updateBugsInPriorityLadder(int current, int newPri, long removeId)
  {
    int startIndex = 0;
    int endIndex = mPriorityLadder.size()-1;
    // -1 = Not in ladder
    if (current == -1 && newPri == -1)
    {
      // A record that was neither in nor added to the ladder changes nothing.
      return;
    }
    if (current == newPri)
    {
      return;
    }
    // A move changes positions only between the two indexes: moving from 4 to 1 renumbers indexes
    // 1 to 4.
    if (current != -1 && newPri != -1)
    {
      if (current < newPri)
      {
        startIndex = current;
        endIndex = newPri;
      }
      else
      {
        startIndex = newPri;
        endIndex = current;
      }
    }
    else
    {
      // Added to or removed from the ladder, so update to the end
      startIndex = current == -1 ? newPri : current;
    }
    // Records are looked up in the field's own context.
    BugManager bm =  ContextManager.getBugManager( mContextId);
    for (int i=startIndex; i<=endIndex; i++)
    {
      try {
	      BugStruct bs = null;
	      try {
	        // Entries that are not Long, and indexes past the end, such as the old last index
	        // after a removal, are skipped.
	        long bugId = ((Long)mPriorityLadder.elementAt( i)).longValue();
	        bs = bm.getBugFromBugTable( bugId);
	      } catch (Exception ex) { continue; }
	      if (bs != null)
	      {
	      	if (bs.mPriorityLadders == null)
	      		bs.mPriorityLadders = new Hashtable();
	      	// Positions are stored as 1-based text under the field id: index 0 of field 5 stores
	      	// "5" → "1".
	      	bs.mPriorityLadders.put("" + mId, "" + (i+1));
	      }
      } catch (Exception ex) { ExceptionHandler.handleException( ex); }
    }
    if (removeId != -1)
    {
      try {
        BugStruct bs = bm.getBugFromBugTable( removeId);
        if (bs.mPriorityLadders != null)
          bs.mPriorityLadders.remove( "" + mId);
      } catch (Exception ex) { ExceptionHandler.handleException( ex); }
    }
  }
  
  /**
   * Rebuilds the record's ladder table with one entry per priority-ladder field of its context,
   * holding "" when the record is not in that ladder.
   */
  public static void getPriorityLaddersForBug( BugStruct bs)
  {
    BugManager bm = ContextManager.getBugManager( bs.mContextId);
    bs.mPriorityLadders = new Hashtable();
    for (Enumeration e = bm.getFldList().elements(); e.hasMoreElements();)
    {
      UserField uf = (UserField)e.nextElement();
      if (uf.mType == PRIORITY_LADDER)
      {
        bs.mPriorityLadders.put( "" + uf.mId, uf.getPriorityFromLadder( bs.mId));
      }
    }
  }
  
  /**
   * Returns the 1-based position as text, or "" when there is no ladder or the id is not in it.
   */
  public String getPriorityFromLadder(long id)
  {
    if (mPriorityLadder == null)
      return "";
    int current = mPriorityLadder.indexOf( new Long(id));
    if (current == -1)
      return "";
    else
      return "" + (current+1);
  }
  
  /**
   * Debug text such as "UserField 3: Parent (context:2) [mType:9 / 5]"; the bracketed part is
   * added only for relationship types.
   */
  @Override
  public String toString()
  {
	  String adv = " (context:" + mContextId + ")";
	  if (mType == UserField.CHILDTRACK_TYPE || mType == UserField.PARENTTRACK_TYPE || mType == UserField.PARENTTRACKFIELDLINK_TYPE)
	    adv += " [mType:" + mType + " / " + mOtherTrack + "]"; 
	  return "UserField " + mId + ": " + mName + adv;
  }
}
