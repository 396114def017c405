/*
 * Produces three synthetic CSV import files for organisations, individuals and cases, using word
 * lists read from files in the working directory. process first fills the shared static lists,
 * then each generator writes a header and adds one extra column per list-type field of a fixed
 * context. It fills the rows by drawing random entries through the shared Random. The lists are
 * static and appended to on each call, so repeated runs accumulate duplicates, which only changes
 * how often an entry is picked. Output goes to the working directory through storeFile, and the
 * request is sent to the submission page with a message.
 */
package com.other;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class GenerateCaseImportFiles implements Action {
  /**
   * Context ids passed to getListFields; they choose which field table supplies each file's extra
   * columns.
   */
  public static final int ORG_ID = 2;
  public static final int INDIV_ID = 1;
  public static final int CASES_ID = 0;

  public static Vector mCompanyNames = new Vector();
  public static Vector mFirstNames = new Vector();
  public static Vector mLastNames = new Vector();
  public static Vector mLocations = new Vector();
  public static Vector mStreetNames1 = new Vector();
  public static Vector mStreetNames2 = new Vector();
  public static Vector mStreetTypes = new Vector();
  public static Vector mSubject = new Vector();
  public static Vector mSummary = new Vector();

  public static final String[] CASE_STATUS = { "Acknowledged", "Assigned", "Closed", "Open ", "Rejected" };

  public static final int NUM_ROWS = 2000;

  @Override
  public void process(Request req)
  {
    // The lists must be loaded before the generators run, because getRandom on an empty Vector
    // calls nextInt(0), which throws. A missing file is skipped silently and leaves its list
    // unchanged.
    populateList("firstnames.txt", mFirstNames);
    populateList("lastnames.txt", mLastNames);
    populateList("companynames.txt", mCompanyNames);
    populateList("locations.txt", mLocations);
    populateList("streetnames1.txt", mStreetNames1);
    populateList("streetnames2.txt", mStreetNames2);
    populateList("streettypes.txt", mStreetTypes);
    populateList("subjects.txt", mSubject);
    populateList("summaries.csv", mSummary);

    generateOrgsFile();
    generateIndivFile();
    generateCasesFile();

    req.mCurrent.put("page", "com.other.SubmitBug");

    req.mCurrent.put("errorMessage", "Generated orgs.csv and indiv.csv!");
  }

  /**
   * Iteration follows the Hashtable's enumeration order, so extra column order is not set by field
   * id. The header and the row values use the same Vector, so they stay aligned.
   */
  public static Vector getListFields(int context)
  {
    Vector ret = new Vector();
    Hashtable fields = ContextManager.getBugManager(context).getFieldTable();
    for (Enumeration e = fields.elements(); e.hasMoreElements(); ) {
      UserField uf = (UserField)e.nextElement();
      // Only list fields are collected; each one becomes an extra column filled from its own
      // value list.
      if (uf.mType == UserField.LIST_TYPE) {
        ret.addElement(uf);
      }
    }
    return ret;
  }

  public static void generateOrgsFile()
  {
    StringBuffer sb = new StringBuffer();
    Vector listfields = getListFields(ORG_ID);

    sb.append("Name,Street Address,Location,Phone Number");
    for (int i = 0; i < listfields.size(); i++) sb.append("," + ((UserField)listfields.elementAt(i)).mName);
    sb.append("\n");
    // One row is written per company name, in file order, so this file's row count equals the
    // company list size rather than a fixed count.
    for (int i = 0; i < mCompanyNames.size(); i++) {
      sb.append(mCompanyNames.elementAt(i));
      sb.append("," + getRandomAddress());
      sb.append("," + getRandom(mLocations));
      sb.append("," + getRandomPhoneNumber());
      sb.append(getListFieldValues(listfields));
      sb.append("\n");
    }
    byte[] byteArray = AttachmentDescriptor.getByteArray(sb.toString());
    try {
      storeFile(".", "orgs.csv", byteArray);
    } catch (Exception ex) {
    }
  }

  public static void generateCasesFile() {
    StringBuffer sb = new StringBuffer();
    Vector listfields = getListFields(CASES_ID);

    sb.append("Subject,Incident Location,Incident Summary,Date Entered,Incident Start Date,Incident End Date,Individual,Organization,Priority,Status");
    for (int i = 0; i < listfields.size(); i++) {
      sb.append("," + ((UserField)listfields.elementAt(i)).mName);
    }
    sb.append("\n");
    for (int i = 0; i < 2000; i++) {
      sb.append(getRandom(mSubject));
      sb.append("," + getRandom(mLocations));
      sb.append("," + getRandom(mSummary));
      // getStartDateEndDate supplies its own leading commas, giving three columns: entered, start
      // and end.
      sb.append(getStartDateEndDate());
      // Individual and Organization are random numbers in 1..2000, the same range as the 2000
      // individual rows; Priority is 1..5.
      sb.append("," + (mRandom.nextInt(2000) + 1));
      sb.append("," + (mRandom.nextInt(2000) + 1));
      sb.append("," + (mRandom.nextInt(5) + 1));
      sb.append("," + Export.wrapFixCSV(null, CASE_STATUS[mRandom.nextInt(CASE_STATUS.length)], false));
      sb.append(getListFieldValues(listfields));
      sb.append("\n");
    }
    byte[] byteArray = AttachmentDescriptor.getByteArray(sb.toString());
    try {
      storeFile(".", "cases.csv", byteArray);
    } catch (Exception ex) {
    }
  }

  /**
   * Starting from a fixed base day, entered adds 0 to 989 days, and start and end each add a
   * further 0 to 99 days, each with a fresh random hour and minute. Start therefore never falls on
   * an earlier day than entered, nor end on an earlier day than start. On the same day, though,
   * the random time can be earlier.
   */
  public static String getStartDateEndDate() {
    Calendar cal = Calendar.getInstance();
    cal.set(2009, Calendar.JANUARY, 1, 8, 30);
    cal.add(Calendar.DATE, mRandom.nextInt(990));
    cal.set(Calendar.HOUR_OF_DAY, mRandom.nextInt(24));
    cal.set(Calendar.MINUTE, mRandom.nextInt(60));
    Date entered = cal.getTime();
    cal.add(Calendar.DATE, mRandom.nextInt(100));
    cal.set(Calendar.HOUR_OF_DAY, mRandom.nextInt(24));
    cal.set(Calendar.MINUTE, mRandom.nextInt(60));
    Date start = cal.getTime();
    cal.add(Calendar.DATE, mRandom.nextInt(100));
    cal.set(Calendar.HOUR_OF_DAY, mRandom.nextInt(24));
    cal.set(Calendar.MINUTE, mRandom.nextInt(60));
    Date end = cal.getTime();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    return "," + Export.wrapFixCSV(null, sdf.format(entered), false) + "," + Export.wrapFixCSV(null, sdf.format(start), false) + "," + Export.wrapFixCSV(null, sdf.format(end), false);
  }

  public static void generateIndivFile()
  {
    StringBuffer sb = new StringBuffer();
    Vector listfields = getListFields(INDIV_ID);

    sb.append("First Name,Last Name,Address,Location,Postal Code,Home Number,Email");
    for (int i = 0; i < listfields.size(); i++) sb.append("," + ((UserField)listfields.elementAt(i)).mName);
    sb.append("\n");
    for (int i = 0; i < 2000; i++) {
      String first = getRandom(mFirstNames);
      sb.append(first);
      String last = getRandom(mLastNames);
      sb.append("," + last);
      sb.append("," + getRandomAddress());
      sb.append("," + getRandom(mLocations));
      sb.append("," + getRandomPostalCode());
      sb.append("," + getRandomPhoneNumber());
      sb.append("," + getRandomEmail(first, last));
      sb.append(getListFieldValues(listfields));
      sb.append("\n");
    }
    byte[] byteArray = AttachmentDescriptor.getByteArray(sb.toString());
    try {
      storeFile(".", "indivs.csv", byteArray);
    } catch (Exception ex) {
    }
  }

  /**
   * Each value is a random entry from the field's own value table; a field with an empty list
   * makes nextInt(0) throw.
   */
  public static String getListFieldValues(Vector listfields) {
    String ret = "";
    for (int i = 0; i < listfields.size(); i++) {
      UserField uf = (UserField)listfields.elementAt(i);
      Vector vals = new Vector(uf.mList.values());
      ret = ret + "," + Export.wrapFixCSV(null, (String)vals.elementAt(mRandom.nextInt(vals.size())), false);
    }
    return ret;
  }

  /**
   * A .csv file is gathered whole and parsed by ImportCheck, keeping only the first column of each
   * row. Other files give one trimmed entry per non-blank line. A read error ends reading quietly
   * and keeps what was already read.
   */
  public static void populateList(String filename, Vector list) {
    File f = new File(filename);
    if (!f.exists()) return;
    StringBuffer csv = new StringBuffer();
    String line = null;
    try {
      DataInputStream dis = new DataInputStream(new FileInputStream(f));
      while ((line = dis.readLine()) != null) {
        if (filename.endsWith(".csv")) {
          csv.append(line + "\n");
        }
        else {
          // Strip a short "prefix:" label from the start of the line
          int colonIndex = line.indexOf(":");
          // Only a colon at index 0 to 6 counts, so "ab: Smith" becomes "Smith", while a colon
          // further into the text is kept.
          if ((colonIndex >= 0) && (colonIndex < 7)) {
            line = line.substring(colonIndex + 1);
          }
          if (line.trim().length() > 0)
            list.addElement(line.trim());
        }
      }
    }
    catch (Exception ex) {
    }
    if (filename.endsWith(".csv")) {
      String contents = csv.toString();
      ImportCheck importer = new ImportCheck();
      importer.mRows = new Vector();
      importer.readImportFile(contents);

      for (int i = 0; i < importer.mRows.size(); i++) {
        Vector row = (Vector)importer.mRows.elementAt(i);
        list.addElement(row.firstElement());
      }
    }
  }

  /**
   * A house number in 1..1200 followed by one random word from each of the three street lists.
   */
  public static String getRandomAddress() {
    return "" + (mRandom.nextInt(1200) + 1) + " " + 
      mStreetNames1.elementAt(mRandom.nextInt(mStreetNames1.size())) + " " + 
      mStreetNames2.elementAt(mRandom.nextInt(mStreetNames2.size())) + " " + 
      mStreetTypes.elementAt(mRandom.nextInt(mStreetTypes.size()));
  }

  /**
   * The local part is the second letter of the first name plus the last name without its first and
   * last characters; first "Anna" with last "Smith" gives "nmit@". The domain is the first word of
   * a random company name without its first character. When there is a second word, it is appended
   * along with ".com", so "acme widgets" gives "cmewidgets.com". A one-word company name gets no
   * ".com".
   */
  public static String getRandomEmail(String first, String last) {
    String pre = Character.toLowerCase(first.charAt(1)) + last.toLowerCase().substring(1, last.length() - 1) + '@';
    String post = getRandom(mCompanyNames).toLowerCase();
    StringTokenizer st = new StringTokenizer(post);
    post = st.nextToken().substring(1);
    if (st.hasMoreTokens()) {
      post = post + st.nextToken();
      post = post.substring(0, post.length()) + ".com";
    }
    return pre + post;
  }

  /**
   * A fixed area prefix, then three random digits, a dash and four random digits.
   */
  public static String getRandomPhoneNumber() {
    String ret = "(613) ";

    ret = ret + mRandom.nextInt(10);
    ret = ret + mRandom.nextInt(10);
    ret = ret + mRandom.nextInt(10);
    ret = ret + "-";
    ret = ret + mRandom.nextInt(10);
    ret = ret + mRandom.nextInt(10);
    ret = ret + mRandom.nextInt(10);
    ret = ret + mRandom.nextInt(10);
    return ret;
  }

  /**
   * The pattern is "K", a digit 1 or 2, a letter, a space, a digit, a letter and a digit.
   */
  public static String getRandomPostalCode() {
    String ret = "K";
    ret = ret + (mRandom.nextInt(2) + 1);
    ret = ret + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(mRandom.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZ".length()));
    ret = ret + " ";
    ret = ret + mRandom.nextInt(10);
    ret = ret + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(mRandom.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZ".length()));
    ret = ret + mRandom.nextInt(10);
    return ret;
  }

  public static String getRandom(Vector list) {
    return Export.wrapFixCSV(null, "" + list.elementAt(mRandom.nextInt(list.size())), false);
  }

  static Random mRandom = new Random();
  public static final String CAPS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

  /**
   * Bytes are written first to out.tmp in the directory, then any existing target is deleted and
   * the temp file is renamed. A failed write rethrows before the rename and leaves the old target
   * in place. Because the temp name is fixed, all calls share it.
   */
  public static void storeFile(String directory, String filename, byte[] byteArray) throws IOException {
    DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(directory, "out.tmp")));
    try {
      dos.write(byteArray);
    }
    catch (IOException ex) {
      dos.close();
      throw ex;
    }
    dos.close();
    File f = new File(directory, "out.tmp");
    if (f.exists()) {
      File fnew = new File(directory, filename);
      if (fnew.exists()) fnew.delete();
      f.renameTo(fnew);
    }
  }
}
