/*
 * Holds one history entry of a tracked item: standard fields as public members plus user-defined
 * field values in a Hashtable keyed by Integer id. Standard fields are read and written by numeric
 * id through matching switches in setTraceField and getTraceField, or reflectively by name through
 * tables kept in MainMenu. Ids at or above MINIMUMHISTORY address user fields once that offset is
 * subtracted. getUserField may pass a stored value through a hookup that can replace it.
 * getIndexableString gathers non-empty values into search text, and toString(boolean) writes a
 * length-prefixed flat text record.
 */
package com.other;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BugEntry implements Cloneable
{
  /**
   * Offset that splits field ids in getEntryValue: ids below 100 are standard fields, while id 105
   * means user field 5.
   */
  public static final int MINIMUMHISTORY = 100;
  public String mWho, mStatus, mAssignedTo, mDescription;
  public Date mWhen;
  public String mSubject = null;
  public Integer mPriority = null;
  public String mProject = null, mArea = null, mEnvironment = null, mVersion = null, mNotifyList = null;
  public Long mParent=null;
  public Date mRequestedDueDate = null;
  public Date mActualCompletionDate = null;
  public Double mEstimatedHours = null, mActualHours = null;
  public Double mPercentComplete = null;
  public String mAttachments=null, mNotes=null;

  /**
   * User field values keyed by their Integer field id.
   * A multi-select value is stored as a Vector, dates as java.util.Date objects.
   */
  public Hashtable mUserFields;

  public BugEntry()
  {

  }

  public BugEntry(String who_, String status_, String assignedTo_, String description_)
  {
    // The entry is timestamped with the moment it is constructed.
    this(who_, status_, assignedTo_, description_, new Date());
  }

  public BugEntry(String who_, String status_, String assignedTo_, String description_, Date date_)
  {
    mWho = who_;
    mStatus = status_;
    mAssignedTo = assignedTo_;
    mDescription = description_;
    mWhen = date_;
  }

  /**
   * super.clone copies references, so without replacing mUserFields the clone and the original
   * would share one Hashtable; the Date and other object fields stay shared.
   */
  public Object clone() throws CloneNotSupportedException
  {
    final BugEntry clone = (BugEntry)super.clone();
    if (mUserFields != null)
    {
      clone.mUserFields = FilterStruct.deepHashClone(mUserFields);
    }
    return clone;
  }

  /**
   * The table is created lazily on the first write; how the value is stored is left to
   * BugStruct.setUserField.
   */
  public void setUserField(UserField uf, Object data_)
  {
    if (mUserFields == null)
    {
      mUserFields = new Hashtable();
    }
    BugStruct.setUserField(mUserFields, uf, data_);
  }

  /**
   * The field definition comes from the BugManager of the given context; an unknown id returns
   * quietly, though the empty table may already have been created.
   */
  public void setUserField(Integer i,Object data_, int contextId)
  {
    if (mUserFields == null)
    {
      mUserFields = new Hashtable();
    }
    final BugManager bm = ContextManager.getBugManager(contextId);
    final UserField uf = bm.getField(i.intValue());
    if (uf == null)
    {
      return;
    }
    BugStruct.setUserField(mUserFields, uf, data_);
  }

  /**
   * The hookup runs only for a non-null value whose field has mPassitAdjustment above zero. It
   * receives the entry as "bs" and the field as "uf", and overrides the result only by putting a
   * non-null "value"; otherwise the stored value is read again and returned.
   */
  public Object getUserField(UserField uf)
  {
    if (mUserFields == null)
    {
      return null;
    }
    final Object obj = mUserFields.get(new Integer(uf.mId));
    if ((obj != null) && (uf.mPassitAdjustment > 0))
    {
      final Request req = new Request();
      req.mCurrent.put("bs", this);
      req.mCurrent.put("uf", uf);
      HookupManager.getInstance().callHookup("com.other.BugEntry.getUserField", req, obj);
      if (req.mCurrent.get("value") != null)
      {
        return req.mCurrent.get("value");
      }
    }
    return mUserFields.get(new Integer(uf.mId));
  }

  public Object getUserField(BugStruct bs, int i)
  {
    return getUserField(bs.mContextId, i);
  }

  /**
   * When the context has no definition for the id, the raw stored value is returned and the hookup
   * is skipped.
   */
  public Object getUserField(int contextId, int i)
  {
    if (mUserFields == null)
    {
      return null;
    }
    final UserField uf = BugManager.getInstance(contextId).getField(i);
    if (uf == null)
    {
      return mUserFields.get(new Integer(i));
    }
    return getUserField(uf);
  }

  /**
   * Returns the value of a standard field (ids below MINIMUMHISTORY)
   * or of a user field (ids offset by MINIMUMHISTORY).
   */
  public Object getEntryValue(int contextId, int fieldId) throws Exception
  {
    // Example: fieldId 5 is looked up as a reflective Field in mHistoryFieldList, and an id
    // missing from that list yields null; fieldId 112 becomes user field 12.
    Object obj = null;
    if (fieldId < BugEntry.MINIMUMHISTORY)
    {
      final Field f =  (Field) MainMenu.mHistoryFieldList.get(new Integer(fieldId));
      if (f != null)
      {
        obj = f.get(this);
      }
    }
    else
    {
      obj = getUserField(contextId, fieldId-BugEntry.MINIMUMHISTORY);
    }
    return obj;
  }

  /**
   * Sets a standard field, appending the new data to any existing text value.
   */
  public void setTraceField(int contextId, Integer i,String data)
  {
    setTraceField(contextId,i,data,true);
  }

  /**
   * Sets a standard field. When incl is true the new data is appended
   * to the existing value on a new line, otherwise it replaces it.
   */
  public void setTraceField(int contextId, Integer i,String data, boolean incl)
  {
    try
    {
      if (incl)
      {
        // Appending reads the current value through getTraceField. Only a text value is joined;
        // date and number fields are replaced by the new data.
        final Object existing = getTraceField(i);
        if (existing instanceof String)
        {
          final String ex = existing.toString();
          // An empty existing text is replaced rather than joined, so no leading line break
          // appears; existing "a" with data "b" gives "a\r\nb".
          if (ex.length() > 0)
          {
            data = ex + "\r\n" + data;
          }
        }
      }
      // Unboxing a null id throws here or in getTraceField, and that exception lands in the catch
      // below. Ids with no case fall to default and change nothing.
      switch (i)
      {
        case 5:
          mStatus = data;
          break;
        case 3:
          mAssignedTo = data;
          break;
        case 22:
          mDescription = data;
          break;
        // Date ids take epoch milliseconds as a string. Non-numeric text throws
        // NumberFormatException before the assignment, so the field keeps its old value.
        case 7:
          if (data == null)
          {
            mWhen = null;
          }
          else
          {
            mWhen = new Date(Long.parseLong(data));
          }
          break;
        case 8:
          mWho = data;
          break;
        case 2:
          mSubject = data;
          break;
        case 6:
          if (data == null)
          {
            mPriority = null;
          }
          else
          {
            mPriority = new Integer(data);
          }
          break;
        case 9:
          mProject = data;
          break;
        case 10:
          mArea = data;
          break;
        case 11:
          mVersion = data;
          break;
        case 12:
          mEnvironment = data;
          break;
        case 25:
          mNotifyList = data;
          break;
        case 13:
          if (data == null)
          {
            mRequestedDueDate = null;
          }
          else
          {
            mRequestedDueDate = new Date(Long.parseLong(data));
          }
          break;
        case 14:
          if (data == null)
          {
            mActualCompletionDate = null;
          }
          else
          {
            mActualCompletionDate = new Date(Long.parseLong(data));
          }
          break;
        case 15:
          if (data == null)
          {
            mEstimatedHours = null;
          }
          else
          {
            mEstimatedHours = new Double(data);
          }
          break;
        case 16:
          if (data == null)
          {
            mActualHours = null;
          }
          else
          {
            mActualHours = new Double(data);
          }
          break;
        case 17:
          if (data == null)
          {
            mPercentComplete = null;
          }
          else
          {
            mPercentComplete = new Double(data);
          }
          break;
        case 18:
          if (data == null)
          {
            mParent = null;
          }
          else
          {
            mParent = new Long(data);
          }
          break;
        case 23:
          mAttachments = data;
          break;
        case 29:
          mNotes = data;
          break;
        default:
      }
    }
    catch (Exception e)
    {
      // Parse failures are only printed: the caller gets no signal and the field stays as it was.
      e.printStackTrace();
    }
  }

  /**
   * Returns the raw value of a standard field by its id,
   * or null for an unknown id.
   */
  public Object getTraceField(Integer i)
  {
    // Unlike setTraceField, a null id is not caught here. An unknown id is logged and returns
    // null, which callers cannot tell apart from an unset field.
    switch (i)
    {
      case 5:
        return mStatus;
      case 3:
        return mAssignedTo;
      case 22:
        return mDescription;
      case 7:
        return mWhen;
      case 8:
        return mWho;
      case 2:
        return
                mSubject;
      case 6:
        return mPriority;
      case 9:
        return mProject;
      case 10:
        return mArea;
      case 11:
        return mVersion;
      case 12:
        return mEnvironment;
      case 13:
        return mRequestedDueDate;
      case 14:
        return mActualCompletionDate;
      case 15:
        return mEstimatedHours;
      case 16:
        return mActualHours;
      case 17:
        return mPercentComplete;
      case 18:
        return mParent;
      case 25:
        return mNotifyList;
      case 23:
        return mAttachments;
      case 29:
        return mNotes;
    }
    System.err.println("getTraceField: " + i);
    return null;
  }

  /**
   * Each standard field named in mFieldNameTable is read reflectively, and a null value throws in
   * toString inside the inner try, so it is skipped. Every kept value is trimmed and preceded by a
   * space. Hashtable enumeration order is unspecified, so the token order can vary between calls.
   */
  public void getIndexableString(StringBuffer ret, int context)
  {
    final Class cls = getClass();
    final Enumeration e = MainMenu.mFieldNameTable.keys();

    while (e.hasMoreElements())
    {
      try
      {
        final Integer i = (Integer) e.nextElement();
        final Field fld = cls.getField((String)MainMenu.mFieldNameTable.get(i));
        String obj = null;
        try
        {
          obj = fld.get(this).toString();
        }
        catch (Exception ex)
        {}
        if (obj != null)
        {
          obj = obj.trim();
          if (obj.length() == 0)
          {
            continue;
          }
          // A description containing the FIT_TINY marker is treated as HTML and stripped, unless
          // the disableStripHtmlFromLuceneIndex global property of context 0 is set. A description
          // that is exactly the marker adds nothing.
          if (MainMenu.DESCRIPTION.equals(i) && obj.contains(HtmlDescription.FIT_TINY)
                  && (ContextManager.getGlobalProperties(0).get("disableStripHtmlFromLuceneIndex") == null))
          {
            if (obj.length() == HtmlDescription.FIT_TINY.length())
            {
              continue;
            }
            obj = CheckMail.strip(obj);
          }
          ret.append(" ").append(obj);
        }
      }
      catch (Exception ex)
      {
        ExceptionHandler.handleException(ex);
      }
    }
    final BugManager bm = ContextManager.getBugManager(context);
    if ((mUserFields != null) && (mUserFields.size() > 0))
    {
      final Enumeration e1 = mUserFields.keys();
      while (e1.hasMoreElements())
      {
        final Integer i = (Integer) e1.nextElement();
        Object obj = mUserFields.get(i);
        // Multi-select elements are appended one by one, without the trimming and empty check that
        // single values get.
        if (obj instanceof Vector)
        {
          final Vector v = (Vector)obj;
          for (int c = 0; c < v.size(); c++)
          {
            ret.append(" ").append(v.elementAt(c));
          }
          continue;
        }
        if (obj != null)
        {
          // The definition is needed only for the type check; when it is null, the value is
          // indexed without stripping.
          final UserField uf = bm.getField(i.doubleValue());
          final String temp = obj.toString().trim();
          if (temp.length() == 0)
          {
            continue;
          }
          // type 3 fields hold HTML that is stripped before indexing
          if ((uf != null) && (uf.mType == UserField.TEXTAREA_TYPE) && temp.contains(HtmlDescription.FIT_TINY)
                  && (ContextManager.getGlobalProperties(0).get("disableStripHtmlFromLuceneIndex") == null))
          {
            if (temp.length() == HtmlDescription.FIT_TINY.length())
            {
              continue;
            }
            obj = CheckMail.strip(obj.toString());
          }
          ret.append(" ").append(obj.toString());
        }
      }
    }
  }

  /**
   * Flat structure
   */
  public String toString(boolean bSkipDateEntered)
  {
    // Record layout: "[", "v1.2", the count of non-null standard fields, then for each field its
    // id, its length and its value, then an optional USERFIELDS section, and finally "]". Example:
    // status "Open" under id 5 adds "5\n4\nOpen".
    final StringBuffer ret = new StringBuffer("[\nv1.2\n");

    String sTrace = new String();
    int tr = 0;

    final Class cls = getClass();
    final Enumeration e = MainMenu.mFieldNameTable.keys();

    while (e.hasMoreElements())
    {
      final Integer i = (Integer) e.nextElement();
      // Lets a caller leave out the entered date, for example to compare two entries without their
      // timestamps.
      if (bSkipDateEntered && MainMenu.ENTEREDDATE.equals(i))
      {
        continue;
      }
      try
      {
        final Field fld = cls.getField((String)MainMenu.mFieldNameTable.get(i));
        Object obj = fld.get(this);
        if (obj != null)
        {
          sTrace = sTrace + i + "\n";
          if (obj instanceof Date)
          {
            // Dates become epoch milliseconds, the same form that setTraceField parses for date
            // ids.
            obj = new Long(((Date)obj).getTime());
          }

          // new String would just take the platform encoding,
          // so convert explicitly using the BugCharset property
          obj = new String(obj.toString().getBytes(MyByteArrayOutputStream.getBugCharset()), MyByteArrayOutputStream.getBugCharset());

          // The length counts characters of the re-decoded string, not bytes. No newline follows
          // the value; the length line is what marks where it ends.
          sTrace = sTrace + obj.toString().length() + "\n";
          sTrace = sTrace + obj.toString();
          tr++;
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    // When every standard field is null, the count line is left out entirely, not written as zero.
    if (sTrace.length() > 0)
    {
      ret.append(tr + "\n");
      ret.append(sTrace);
    }

    if ((mUserFields != null) && (mUserFields.size() > 0))
    {
      ret.append("USERFIELDS:\n");
      ret.append(mUserFields.size() + "\n");
      final Enumeration e1 = mUserFields.keys();
      while (e1.hasMoreElements())
      {
        final Integer i = (Integer) e1.nextElement();
        final Object obj = mUserFields.get(i);
        String value = "";
        if (obj instanceof Vector)
        {
          final Vector v = (Vector)obj;
          // Multi-select values are written as "MS,id,size" followed by one element per line, and
          // they carry no length prefix.
          ret.append("MS," + i + "," + v.size() + "\n");
          for (int c = 0; c < v.size(); c++)
          {
            ret.append(v.elementAt(c) + "\n");
          }
          continue;
        }
        if (obj instanceof Date)
        {
          // User-field dates are written as epoch milliseconds, like the standard date fields.
          value = "" + ((Date)obj).getTime();
        }
        else
        {
          value = obj.toString();
        }
        ret.append(i + "\n");
        ret.append(value.length() + "\n");
        // As with the standard fields, the value is written right after its length without a
        // trailing newline.
        ret.append(value);
      }
    }

    ret.append("]\n");
    return ret.toString();
  }

  /**
   * The default form includes the entered date.
   */
  public String toString()
  {
    return toString(false);
  }

}
