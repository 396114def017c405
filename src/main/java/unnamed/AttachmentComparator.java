package unnamed;

import com.other.AttachmentDescriptor;

// This comparator is used to sort the attachment list.
// It is much more complicated than a simple string comparison,
// since it can handle any number of attachments.
// (The 11th attachment is guaranteed to appear *after* the 2nd attachment.)
public class AttachmentComparator implements com.other.Comparer
{

  /**
   * The filename must have one leading character, then the number, then a '.'. Otherwise substring
   * or parseInt throws. For example, "x12.dat" gives 12.
   */
  private int parseFileNumber(Object o)
  {
    AttachmentDescriptor ad = (AttachmentDescriptor)o;

    // Trim away the first character and the extension, so you just have the number.
    String number = ad.mAttachmentFilename.substring(1);
    number = number.substring(0, number.indexOf('.'));
    return Integer.parseInt(number);
  }

  public int compare(Object o1, Object o2)
  {
    if (parseFileNumber(o1) > parseFileNumber(o2))
    {
      return 1;
    } else
    {
      return -1;
    }
  }


}
