/*
 * Builds a bug-statistics chart as a GIF and stores it, wrapped in a raw HTTP response, under
 * "RAW" in req.mCurrent. process reads its settings from req.mLongTerm: one or two field choices,
 * the chart type, the size, a date range and a period. It counts the bugs per first-field value
 * into headings and, when a second field is chosen, per second-field value into nested tables in
 * hashes. It then fills a ChartLoader, paints the built chart into a BufferedImage and encodes it.
 * Date fields get pre-seeded period buckets from populateDates. Failures are drawn as text on an
 * image by handleChartingException.
 */
package com.other;

import com.peltanor.rchart.ChartLoader;
import com.peltanor.rchart.gc.ChartColor;
import com.peltanor.rchart.gc.ChartGraphics;
import com.peltanor.rchart.gc.GraphicsProvider;

import java.awt.AWTError;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;

public class Chart implements Action
{
  /**
   * The only action value process acts on; any other action leaves the request untouched.
   */
  static String DRAWIMAGE = "drawImage";

  /**
   * Rotating index into COLOURS shared by every call. setSerie and the pie branch pre-increment it
   * and take it modulo COLOURS.length, so it is never reset and each series or slice gets the next
   * palette entry.
   */
  static int COLOUR = 0;

  /**
   * Palette of style strings handed unchanged to the chart library, mixing named colours and hex
   * values; the LINE branch of setSerie skips the "YELLOW" entry.
   */
  static String[] COLOURS = { "CYAN", "RED", "BLUE", "GREEN", "YELLOW", "MAGENTA", "ORANGE", "0xB00000", "0xB0B0F0", "0xB000B0", "0x00B000", "0xFF8040" };

  /**
   * Labels indexed by a 0-based month, which is what both Date.getMonth and Calendar.MONTH return,
   * so MONTHS[2] is "March".
   */
  static String[] MONTHS = { "Jan.", "Feb.", "March", "April", "May", "June", "July", "Aug.", "Sept.", "Oct.", "Nov.", "Dec." };

  /**
   * Period codes. process maps the "Period" value "month" to MONTH, "day" to DAY and any other
   * string to WEEK.
   */
  static int MONTH = 0;

  static int DAY = 1;

  static int WEEK = 2;

  static int YEAR = 3;

  /**
   * Chart type names compared by equals against the "ChartType" request value. setSerie and the
   * process branches pick parameters by these exact strings.
   */
  static String STACK = "Stack Chart";

  static String STACK3D = "3D Stack Chart";

  static String PIE = "Pie Chart";

  static String PIE3D = "3D Pie Chart";

  static String BAR = "Bar Chart";

  static String LINE = "Line Chart";

  static String BAR3D = "3D Bar Chart";

  static String LINE3D = "3D Line Chart";

  static String COL = "Column Chart";

  static String COL3D = "3D Column Chart";

  /**
   * Lists of the selectable chart types: the 2D types alone, and each 2D type paired with its 3D
   * counterpart.
   */
  static String[] CHARTS = { STACK, PIE, BAR, LINE, COL };

  static String[] CHARTS3D = { STACK, STACK3D, PIE, PIE3D, BAR, BAR3D, LINE, LINE3D, COL, COL3D };


  /**
   * Decides from the running JVM whether getImage may build a BufferedImage directly. It returns
   * true when the leading version number is at least 1.5, or whenever the FORCEBUFFERIMAGE system
   * property exists.
   */
  public static boolean useBufferImage()
  {
     String javaVersion = System.getProperty("java.version");
     double version=-1.0;
     try
     {
       // Takes the first three characters, so "1.8.0_202" becomes "1.8" and gives 1.8. Any parse
       // failure leaves version at -1.0, and then only FORCEBUFFERIMAGE can make the result true.
       version = new Double(javaVersion.substring(0,3)).doubleValue();
     }
     catch (Exception ex)
     {
     }
     if (version >= 1.5 || System.getProperty("FORCEBUFFERIMAGE")!=null)
     {
       return true;
     }
     return false;
  }

  /**
   * Returns a width by height offscreen image. It tries a TYPE_INT_RGB BufferedImage first when
   * useBufferImage allows it, and otherwise falls back to an image made by an AWT Frame.
   */
  public static Image getImage(int width, int height)
  {
    if (useBufferImage())
    {
       try
       {
         // The BufferedImage(int, int, int) constructor is looked up and called reflectively, so a
         // failure here only prints a stack trace and drops through to the Frame path.
         Class cls = Class.forName("java.awt.image.BufferedImage");
         Class[] conArgs = new Class[3];
         conArgs[0] = Integer.TYPE;
         conArgs[1] = Integer.TYPE;
         conArgs[2] = Integer.TYPE;

         Constructor con = cls.getConstructor(conArgs);
         // Create the parameters list for the constructor
         Object[] args = new Object[3];
         args[0] = new Integer(width);
         args[1] = new Integer(height);
         args[2] = new Integer(BufferedImage.TYPE_INT_RGB);
         // The Integer arguments are unboxed by Constructor.newInstance to match the three
         // Integer.TYPE parameters.
         Image image = (Image)con.newInstance(args);
         return image;
       }
       catch (Exception ex)
       {
          ex.printStackTrace();
       }
       catch(Error er)
       {
          er.printStackTrace();
       }
    }
    // Fallback path, reached when useBufferImage is false or the reflective call threw an
    // Exception or an Error.
    Frame frame = new Frame();
    frame.setSize(200,200);
    // addNotify creates the native peer. Component.createImage returns null for a component that
    // is not displayable, so this call must come before createImage.
    frame.addNotify();
    return frame.createImage(width, height);
  }


  /**
   * Entry point that does its work only for DRAWIMAGE. Errors during chart work end as an image
   * from handleChartingException, while a missing first choice sends the request to the error page
   * instead. On success it leaves a complete GIF HTTP response in req.mCurrent under "RAW".
   */
  @Override
  public void process(Request req)
  {
	  try {
      String action = req.getAttribute("action");
      if (DRAWIMAGE.equals(action))
      {
          // Both choices default to 0. If c1 fails to parse, choice2 is never reached and also
          // stays 0. If only c2 fails, choice1 keeps its parsed value and the chart has one
          // series.
          Double choice1 = new Double(0);
          Double choice2 = new Double(0);
          String c1 = (String)req.mLongTerm.get("choice1");
          String c2 = (String)req.mLongTerm.get("choice2");
          try
          {
            choice1 = new Double(c1);
            choice2 = new Double(c2);
          }
          catch(Exception e){
          }

          // Choices are compared by integer part, so "5" and "5" (or 105.1 and 105.2) collapse to
          // a single-field chart by clearing the second choice.
          if (choice2.intValue() == choice1.intValue())
          {
            choice2 = new Double(0);
          }

          Field c2field = null;
          // Built-in fields are keyed by the integer choice. A null result means a user-defined
          // field, which is later fetched with bm.getField(choice minus 100.0), so choice 105 asks
          // for field 5.0.
          Field c1field = (Field)MainMenu.mFieldTable.get(new Integer(choice1.intValue()));
          if (choice2.intValue() != 0)
          {
            c2field = (Field)MainMenu.mFieldTable.get(new Integer(choice2.intValue()));
          }
          String chartType = STACK;
          // The STACK default is overwritten unconditionally. A missing "ChartType" gives null,
          // which matches no type name, so none of the type-specific branches below runs.
          chartType = (String)req.mLongTerm.get("ChartType");

          // Image size falls back to 500 by 500 when cWidth or cHeight is absent or not an
          // integer; each is parsed on its own, so one can fall back while the other is used.
          int cHeight = 500;
          int cWidth = 500;

          try
          {
            cWidth = Integer.parseInt((String)req.mLongTerm.get("cWidth"));
          }
          catch (Exception e)
          {
          }

          try
          {
            cHeight = Integer.parseInt((String)req.mLongTerm.get("cHeight"));
          }
          catch (Exception e)
          {
          }

          try
          {

            // All chart settings go into this loader as name/value strings and are turned into a
            // chart only by loader.build near the end.
            ChartLoader loader = new ChartLoader(null);

            // headings is the x axis stuff hashes is a hash of hashes
            DropdownHashtable hashes = new DropdownHashtable();
            // headings maps each first-field value (the X categories) to an Integer bug count.
            // hashes maps each second-field value (one per series) to a DropdownHashtable of
            // first-field value to count.
            DropdownHashtable headings = new DropdownHashtable();
            SetDefinition sdOrig = MainMenu.getSetDefinition(req);
            SetDefinition sd = (SetDefinition)sdOrig.clone();

            // The first choice and a true sort order are given to the cloned definition's comparer
            // before the bug list is fetched with it.
            sd.mBugComparer.setType(choice1);
            sd.mBugComparer.setSortOrder(true);

            BugManager bm = ContextManager.getBugManager(req);
            Vector blist = bm.getBugList(sd, req);
            Enumeration buglist = blist.elements();

            // The built-in fields that need special value handling or date bucketing are resolved
            // once here and compared with equals inside the loop.
            Field IDFIELD = (Field)MainMenu.mFieldTable.get(MainMenu.ID);
            Field PRIFIELD = (Field)MainMenu.mFieldTable.get(MainMenu.PRIORITY);
            Field PARENTFIELD = (Field)MainMenu.mFieldTable.get(MainMenu.PARENT);
            Field ELAPSEDFIELD = (Field)MainMenu.mFieldTable.get(MainMenu.ELAPSEDTIME);
            Field RANKFIELD = (Field)MainMenu.mFieldTable.get(MainMenu.RANK);
            Field MODFIELD = (Field)MainMenu.mFieldTable.get(MainMenu.DATELASTMODIFIED);
            Field ENTFIELD = (Field)MainMenu.mFieldTable.get(MainMenu.ENTEREDDATE);
            Field REQFIELD = (Field)MainMenu.mFieldTable.get(MainMenu.REQUESTEDDUEDATE);
            Field ACTFIELD = (Field)MainMenu.mFieldTable.get(MainMenu.ACTUALCOMPLETIONDATE);
            ConfigInfo ci = ContextManager.getConfigInfo(req);
            Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);
            Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);

            // These keys are cast straight to Integer. A missing key throws a
            // NullPointerException, which the surrounding catch turns into the generic charting
            // error image.
            int SD1month = ( (Integer) req.mLongTerm.get("SD1month")).intValue();
            int SD1day = ( (Integer) req.mLongTerm.get("SD1day")).intValue();
            int SD1year = ( (Integer) req.mLongTerm.get("SD1year")).intValue();
            int ED1month = ( (Integer) req.mLongTerm.get("ED1month")).intValue();
            int ED1day = ( (Integer) req.mLongTerm.get("ED1day")).intValue();
            int ED1year = ( (Integer) req.mLongTerm.get("ED1year")).intValue();

            // The deprecated Date constructor takes year minus 1900. The end time is set to
            // 23:59:59 so that bugs dated on the end day still fall inside the range.
            Date start1 = new Date(SD1year - 1900, SD1month, SD1day);
            Date end1 = new Date(ED1year - 1900, ED1month, ED1day, 23, 59, 59);

            String periodString = (String)req.mLongTerm.get("Period");
            String firstDayString = (String)req.mLongTerm.get("firstDay");
            String addToTitle = "";
            String addToTitle2 = "";

            int period;
            // Any period string other than "month" or "day", including "week", selects weekly
            // buckets.
            if (periodString.equals("month"))
              period = MONTH;
            else if (periodString.equals("day"))
              period = DAY;
            else
              period = WEEK;

            // Week buckets start on Sunday only for the exact value "Sunday"; every other value
            // means Monday.
            int firstDay;
            if (firstDayString.equals("Sunday"))
              firstDay = Calendar.SUNDAY;
            else
              firstDay = Calendar.MONDAY;

            // Iterate through field1 and get the headings and the max
            boolean date = false;
            boolean date2 = false;
            boolean customDate = false;
            // A user field of DATE_TYPE is treated like the built-in date fields, but only when
            // bm.getField finds it.
            if (c1field == null)
            {
              UserField uf = bm.getField(choice1.doubleValue() - 100.0);
              if (uf != null && uf.mType == UserField.DATE_TYPE)
              {
                customDate = true;
              }
            }

            // When the first field is a date, headings is pre-filled with a zero count for every
            // period between start1 and end1. Empty periods therefore still appear on the axis,
            // and a reversed range produces the date error image instead.
            if (customDate || (c1field != null && (c1field.equals(MODFIELD) || c1field.equals(REQFIELD) || c1field.equals(ACTFIELD) || c1field.equals(ENTFIELD))))
            {
              if (start1.after(end1))
              {
                handleChartingException("<SUB sChartingDateError>", req);
                return;
              }
              headings = populateDates(headings, start1, end1, period, firstDay, req, true);
              date = true;
              addToTitle = getPeriodTitleString(req, period);
            }

            // customDate is reused for the second field, so it is cleared before the second check.
            customDate = false;
            if (c2field == null)
            {
              UserField uf = bm.getField(choice2.doubleValue() - 100.0);
              if (uf != null && uf.mType == UserField.DATE_TYPE)
              {
                customDate = true;
              }
            }

            if (customDate || (c2field != null && (c2field.equals(MODFIELD) || c2field.equals(REQFIELD) || c2field.equals(ACTFIELD) || c2field.equals(ENTFIELD))))
            {
              if (start1.after(end1))
              {
                handleChartingException("<SUB sChartingDateError>", req);
                return;
              }
              // With field1 false, every bucket gets its own empty DropdownHashtable. Each date
              // period is then a series whose table is filled by the counting code below.
              hashes = populateDates(hashes, start1, end1, period, firstDay, req, false);
              date2 = true;
              addToTitle2 = getPeriodTitleString(req, period);
            }

            StringBuffer sb = new StringBuffer();
            StringBuffer sbLabels = new StringBuffer();

            String fieldName1 = null;
            String fieldName2 = null;
            // Axis label for the count axis, taken from the configured strings.
            String countString = HttpHandler.getInstance().subst("<SUB sDefaultChartAxis>", req, strings);
            int stackMax = 0;
            // stackMaxHash counts, per first-field heading, every (bug, second-field value) pair
            // recorded. In a stacked chart that is the height of the column for that heading.
            Hashtable stackMaxHash = new Hashtable();
            // The missing-choice check runs after the date seeding. It goes to the error page
            // rather than drawing an error image.
            if (choice1.intValue() == 0)
            {
              req.mCurrent.put("page", "com.other.error");
              req.mCurrent.put("errorMessage", "Missing first choice selection!");
              return;
            }

            // One pass over the bugs. Each bug's first-field value becomes head, which is counted
            // in headings; for non-pie charts with a second field, the bug is also counted in
            // hashes and stackMaxHash.
            while (buglist.hasMoreElements())
            {
              BugStruct bs = (BugStruct)buglist.nextElement();
              Object newVal;
              // User-defined field path. The value comes from the bug's user field, from a
              // parent-track lookup, or from a custom column calculation, depending on the field
              // type.
              if (c1field == null)
              {
                UserField uf = bm.getField(choice1.doubleValue() - 100.0);
                if (uf.mType == UserField.PARENTTRACKFIELDLINK_TYPE)
                {
                  newVal = uf.getParentTrackFieldValue(req, bs);
                }
                else
                if (uf.mType == UserField.DATE_TYPE)
                {
                  try
                  {
                    newVal = bs.getUserField(choice1.doubleValue() - 100.0);
                    // Date user fields are read as a Long of milliseconds. A null or non-Long
                    // value throws and is caught, which turns the value into null and so into the
                    // "###None###" heading.
                    newVal = new Date( ( (Long) newVal).longValue());
                  }
                  catch (Exception ex)
                  {
                    newVal = null;
                  }
                }
                else
                {
                  newVal = bs.getUserField(choice1.doubleValue() - 100.0);
                  if (uf.mType == UserField.CUSTOM_TYPE)
                  {
                    // The custom column id is the text after the first '.' in the raw choice:
                    // "105.3" gives 3. With no '.', indexOf is -1 and the whole string is parsed.
                    int id = Integer.parseInt(c1.substring(c1.indexOf(".") + 1));
                    newVal = uf.customColumnValue(req, newVal, id , bs);
                  }
                }
                if (fieldName1 == null)
                {
                  // Only user fields get their name here; built-in field titles are set after the
                  // loop from MainMenu.mTitleTable.
                  fieldName1 = bm.getField(choice1.doubleValue() - 100.0).mName;
                }
              }
              else
              {

                if (c1field.equals(PRIFIELD))
                {
                  // Priorities are shown by their configured label, looked up by the raw value as
                  // a string. A value missing from the table becomes null and then "###None###".
                  newVal = pri.get("" + c1field.get(bs));
                }
                else
                if (c1field.equals(PARENTFIELD))
                {
                  newVal = bs.getUniqueParentId();
                }
                else
                if (c1field.equals(ELAPSEDFIELD))
                {
                  newVal = "" + BugManager.getElapsedTime(bs);
                }
                else
                if (c1field.equals(RANKFIELD))
                {
                  newVal = "" + bs.getRank();
                }
                else
                if (c1field.equals(IDFIELD))
                {
                  // When the bug has a non-empty project-unique id, that id is the heading instead
                  // of the plain id value.
                  if (Project.getUniqueProjectId(bs).length()>0) {
                    newVal = Project.getUniqueProjectId(bs);
                  }
                  else {
                    newVal = c1field.get(bs);
                  }
                }
                else
                {
                  newVal = c1field.get(bs);
                }
              }
              Object head;
              if (newVal == null)
              {
                // "###None###" is the sentinel for a missing or out-of-range value. Every counting
                // block below refuses to add it as a key of headings.
                head = "###None###";
              }
              else
              if (date)
              {
                // Month labels look like "March 24" and day labels like "5/3/24"
                // (day/month/two-digit year), matching the keys populateDates seeded. Dates not
                // strictly between start1 and end1 become "###None###".
                Date d = (Date)newVal;
                if (period == MONTH)
                {
                  if (d.after(start1) && d.before(end1))
                  {
                    String yearString = (d.getYear() + 1900) + "";
                    yearString = yearString.substring(2, 4);
                    head = MONTHS[d.getMonth()] + " " + yearString;
                  }
                  else
                  {
                    head = "###None###";
                  }
                }
                else if (period == DAY)
                {
                  if (d.after(start1) && d.before(end1))
                  {
                    String yearString = (d.getYear() + 1900) + "";
                    yearString = yearString.substring(2, 4);
                    head = d.getDate() + "/" + (d.getMonth() + 1) + "/" + yearString;
                  }
                  else
                  {
                    head = "###None###";
                  }
                }
                else
                  head = getWeekHeading(d, start1, end1, firstDay, req);

                // A heading seen for the first time starts at 1. Seeded date buckets already hold
                // 0 and are incremented instead.
                Integer i = (Integer)headings.get(head);
                if (i == null && !head.equals("###None###"))
                {
                  headings.put(head, new Integer(1));
                  if (!sb.toString().equals(""))
                    sb.append("|");
                  sb.append(head);
                }
                else if (!head.equals("###None###"))
                {
                  headings.put(head, new Integer(i.intValue() + 1));
                }
              }
              else
              if (newVal instanceof Vector)
              {
                // A multi-valued field is a Vector of Strings. Each element is counted separately,
                // so one bug can add 1 to several headings.
                head = newVal;
                for (int v = 0; v < ( (Vector) head).size(); v++)
                {
                  String h = ( (String) ( (Vector) head).elementAt(v));
                  Integer i = (Integer)headings.get(h);
                  if (i == null && !h.equals("###None###"))
                  {
                    headings.put(h, new Integer(1));
                    if (!sb.toString().equals(""))
                      sb.append("|");
                    sb.append(h);
                  }
                  else if (!h.equals("###None###"))
                  {
                    headings.put(h, new Integer(i.intValue() + 1));
                  }
                }
              }
              else
              {
                head = newVal.toString();
                Integer i = (Integer)headings.get(head);
                if (i == null && !head.equals("###None###"))
                {
                  headings.put(head, new Integer(1));
                  if (!sb.toString().equals(""))
                    sb.append("|");
                  sb.append(head);
                }
                else if (!head.equals("###None###"))
                {
                  headings.put(head, new Integer(i.intValue() + 1));
                }
              }

              // Pie charts show only the first field, so the second-field counting is skipped for
              // them.
              if (!PIE.equals(chartType) && !PIE3D.equals(chartType))
              {
                if (choice2.doubleValue() == 0)
                {
                }
                else
                {
                  if (choice2.intValue() == 0)
                  {
                    req.mCurrent.put("page", "com.other.error");
                    req.mCurrent.put("errorMessage", "Missing first choice selection!");
                    return;
                  }
                  // This lookup mirrors the first-field one, except that PARENTFIELD and
                  // parent-track user fields have no special case here and are read with
                  // c2field.get or getUserField.
                  Object newVal2;
                  if (c2field == null)
                  {
                    UserField uf = bm.getField(choice2.doubleValue() - 100.0);
                    if (uf.mType == UserField.DATE_TYPE)
                    {
                      try
                      {
                        newVal2 = bs.getUserField(choice2.doubleValue() - 100.0);
                        newVal2 = new Date( ( (Long) newVal2).longValue());
                      }
                      catch (Exception ex)
                      {
                        newVal2 = null;
                      }
                    }
                    else
                    {
                      newVal2 = bs.getUserField(choice2.doubleValue() - 100.0);
                      if (uf.mType == UserField.CUSTOM_TYPE)
                      {
                        int id = Integer.parseInt(c2.substring(c2.indexOf(".") + 1));
                        newVal2 = uf.customColumnValue(req, newVal2, id, bs);
                      }
                    }
                    if (fieldName2 == null)
                    {
                      fieldName2 = bm.getField(choice2.doubleValue() - 100.0).mName;
                    }
                  }
                  else
                  {
                    if (c2field.equals(PRIFIELD))
                    {
                      newVal2 = pri.get("" + c2field.get(bs));
                    }
                    else
                    if (c2field.equals(ELAPSEDFIELD))
                    {
                      newVal2 = "" + BugManager.getElapsedTime(bs);
                    }
                    else
                    if (c2field.equals(RANKFIELD))
                    {
                      newVal2 = "" + bs.getRank();
                    }
                    else
                    if (c2field.equals(IDFIELD))
                    {
                      if (Project.getUniqueProjectId(bs).length()>0) {
                        newVal2 = Project.getUniqueProjectId(bs);
                      }
                      else {
                        newVal2 = c2field.get(bs);
                      }
                    }
                    else
                    {
                      newVal2 = c2field.get(bs);
                    }
                  }
                  Object head2 = null;
                  // Unlike the first field, an empty string also counts as missing for the second
                  // field.
                  if (newVal2 == null || newVal2.toString().equals(""))
                  {
                    head2 = "###None###";
                  }
                  else
                  {
                    // Month and day labels for the second field are built without the start/end
                    // check the first field uses. Only the week path, through getWeekHeading, maps
                    // out-of-range dates to "###None###".
                    if (date2)
                    {
                      Date d = (Date)newVal2;
                      if (period == MONTH)
                      {
                        String yearString = (d.getYear() + 1900) + "";
                        yearString = yearString.substring(2, 4);
                        head2 = MONTHS[d.getMonth()] + " " + yearString;
                      }
                      else if (period == DAY)
                      {
                        String yearString = (d.getYear() + 1900) + "";
                        yearString = yearString.substring(2, 4);
                        head2 = d.getDate() + "/" + (d.getMonth() + 1) + "/" + yearString;
                      }
                      else
                        head2 = getWeekHeading(d, start1, end1, firstDay, req);

                    }
                    else
                    if (newVal2 instanceof Vector)
                    {
                      head2 = newVal2;
                      for (int v2 = 0; v2 < ( (Vector) head2).size(); v2++)
                      {
                        String h2 = ( (String) ( (Vector) head2).elementAt(v2));
                        // The first-field value is wrapped as a Vector so that single and
                        // multi-valued headings share one loop. Every pair is counted: head
                        // ["a","b"] with newVal2 ["x"] gives x to {a:1, b:1} and adds 1 to
                        // stackMaxHash for a and for b.
                        Vector v = new Vector();

                        if (head instanceof Vector)
                        {
                          v = (Vector)head;
                        }
                        else
                        {
                          v.addElement(head);
                        }

                        for (int v1 = 0; v1 < v.size(); v1++)
                        {
                          String h = ( (String) v.elementAt(v1));

                          // An existing series table is incremented, or started at 1 for a new
                          // heading. A second-field value seen for the first time gets a new
                          // table, unless it is the None sentinel.
                          if (h2 != null && hashes.get(h2) != null)
                          {
                            DropdownHashtable temp = (DropdownHashtable)hashes.get(h2);
                            Integer i = (Integer)temp.get(h);
                            if (i == null && !h2.equals("###None###"))
                            {
                              temp.put(h, new Integer(1));
                            }
                            else if (!h.equals("###None###"))
                            {
                              temp.put(h, new Integer(i.intValue() + 1));
                            }
                            Integer sm = (Integer)stackMaxHash.get(h);
                            if (sm != null)
                              stackMaxHash.put(h, new Integer(sm.intValue() + 1));
                            else
                              stackMaxHash.put(h, new Integer(1));
                          }
                          else if (!h2.equals("###None###"))
                          {
                            DropdownHashtable temp = new DropdownHashtable();
                            temp.put(h, new Integer(1));
                            hashes.put(h2, temp);
                            Integer sm = (Integer)stackMaxHash.get(h);
                            if (sm != null)
                              stackMaxHash.put(h, new Integer(sm.intValue() + 1));
                            else
                              stackMaxHash.put(h, new Integer(1));
                          }
                        }
                      }
                    }
                    else
                    {
                      head2 = newVal2.toString();
                      // Same pairing as the Vector case above, but for a single second-field
                      // value.
                      Vector v = new Vector();
                      if (head instanceof Vector)
                      {
                        v = (Vector)head;
                      }
                      else
                      {
                        v.addElement(head);
                      }

                      for (int v1 = 0; v1 < v.size(); v1++)
                      {
                        String h = ( (String) v.elementAt(v1));

                        if (head2 != null && hashes.get(head2) != null)
                        {
                          DropdownHashtable temp = (DropdownHashtable)hashes.get(head2);
                          Integer i = (Integer)temp.get(h);
                          if (i == null && !h.equals("###None###"))
                          {
                            temp.put(h, new Integer(1));
                          }
                          else if (!h.equals("###None###"))
                          {
                            temp.put(h, new Integer(i.intValue() + 1));
                          }
                          Integer sm = (Integer)stackMaxHash.get(h);
                          if (sm != null)
                            stackMaxHash.put(h, new Integer(sm.intValue() + 1));
                          else
                            stackMaxHash.put(h, new Integer(1));
                        }
                        else if (!head2.equals("###None###"))
                        {
                          DropdownHashtable temp = new DropdownHashtable();
                          temp.put(h, new Integer(1));
                          hashes.put(head2, temp);
                          Integer sm = (Integer)stackMaxHash.get(h);
                          if (sm != null)
                            stackMaxHash.put(h, new Integer(sm.intValue() + 1));
                          else
                            stackMaxHash.put(h, new Integer(1));
                        }
                      }
                    }
                  }
                }
              }
            }

            // Applied only to a first-field date axis, after all counting, so the seeded buckets
            // are put again in calendar order.
            if (date)
            {
              headings = reorderMonths(headings, start1, end1, period);
            }

            // Defaults are applied before the type-specific parameters. For some types those
            // parameters set LEGEND and the margins again.
            setDefaults(loader, req);
            if (c1field != null)
            {
              // Built-in field titles come from mTitleTable with string substitution. They
              // override any user-field name found in the loop.
              fieldName1 = HttpHandler.subst( (String)MainMenu.mTitleTable.get(new Integer(choice1.intValue())), null, strings);
            }

            if (c2field != null)
            {
              fieldName2 = HttpHandler.subst( (String)MainMenu.mTitleTable.get(new Integer(choice2.intValue())), null, strings);
            }

            // Charts with 1000 or more categories are refused with the limit error image.
            if (headings.size() >= 1000)
            {
              handleChartingException("<SUB sChartingLimitError>", req);
              return;
            }

            // Pie branch: one slice per heading with a non-zero count, so zero-count seeded date
            // buckets are left out. A title is set only for built-in first fields.
            if (PIE.equals(chartType) || PIE3D.equals(chartType))
            {
              if (c1field != null)
              {
                loader.setParameter("TITLECHART", fieldName1 + addToTitle);
                loader.setParameter("TITLE_FONT", "ARIAL|BOLD|16");
              }
              sb = new StringBuffer();
              sbLabels = new StringBuffer();
              int piecount = 0;
              loader.setParameter("SERIE_1", "Pie");
              loader.setParameter("SERIE_TYPE_1", "PIE");
              loader.setParameter("PIE_LABEL_FORMAT", "#LABEL# (#VALUE# = #PERCENTAGE#)");
              loader.setParameter("SERIE_FONT_1", "ARIAL|BOLD|12");
              loader.setParameter("PIECHART_RADIUS", "0.6");
              loader.setParameter("LEFT_MARGIN", "0.05");
              loader.setParameter("RIGHT_MARGIN", "0.05");
              loader.setParameter("BOTTOM_MARGIN", "0.05");
              loader.setParameter("TOP_MARGIN", "0.05");
              loader.setParameter("SERIE_DISTCENTER_1", "1.25");
              loader.setParameter("LEGEND_MARGIN", "0");
              loader.setParameter("LEGEND", "FALSE");
              for (Enumeration e = headings.keys(); e.hasMoreElements(); )
              {
                String s = (String)e.nextElement();
                Integer i = (Integer)headings.get(s);
                if (i.intValue() != 0)
                {
                  if (piecount > 0)
                  {
                    sb.append("|");
                    sbLabels.append("|");
                  }
                  sb.append(i);
                  sbLabels.append(s);
                  piecount++;
                  loader.setParameter("PIE_NAME_" + piecount, s);
                  // Each slice takes the next palette colour; if COLOUR is 11, ++COLOUR is 12 and
                  // 12 % 12 picks "CYAN".
                  loader.setParameter("PIE_STYLE_" + piecount, COLOURS[ (++COLOUR) % COLOURS.length]);
                }
              }
              loader.setParameter("SERIE_DATA_1", sb.toString());
              loader.setParameter("SERIE_LABELS_1", sbLabels.toString());
              if (PIE3D.equals(chartType))
              {
                loader.setParameter("PIECHART_3D", "true");
              }
            }
            else if (choice2.intValue() == 0)
            {
              loader.setParameter("LEGEND", "false");
              if (c1field != null)
              {
                loader.setParameter("TITLECHART", fieldName1 + addToTitle);
                loader.setParameter("TITLE_FONT", "ARIAL|BOLD|16");
              }
              // BAR charts are laid out sideways (setSerie sets BARCHART_VERTICAL false), so the
              // count label goes on X. Every other type puts the count on Y and the field name on
              // X.
              if (BAR.equals(chartType) || BAR3D.equals(chartType))
              {
                loader.setParameter("XLABEL", countString);
              }
              else
              {
                loader.setParameter("YLABEL", countString);
                loader.setParameter("XLABEL", fieldName1);
              }
              if (LINE.equals(chartType) || LINE3D.equals(chartType))
              {
                loader.setParameter("XAXIS_GRID", "0.2|LIGHTGRAY|DASHED");
                loader.setParameter("XAXIS_TICKATBASE", "true");
              }

              if (BAR.equals(chartType) || BAR3D.equals(chartType))
              {
                loader.setParameter("XAXIS_GRID", "0.2|LIGHTGRAY|LINE");
              }
              else
              {
                loader.setParameter("YAXIS_GRID", "0.2|LIGHTGRAY|LINE");
              }
              sb = new StringBuffer();
              sbLabels = new StringBuffer();
              StringBuffer serie = new StringBuffer();
              int max = 0;
              int xcount = 0;
              // The category labels and the series values are built in the same headings key
              // order, so each count lines up with its label. max tracks the largest count for the
              // scale.
              for (Enumeration e = headings.keys(); e.hasMoreElements(); )
              {
                String s = (String)e.nextElement();
                sb.append(s);
                sbLabels.append(s);
                xcount++;
                if (e.hasMoreElements())
                {
                  // (xcount + 1) % 2 == 0 holds after the 1st, 3rd, 5th... label, so for non-bar
                  // charts labels A, B, C give "A|\nB|C", with a literal backslash-n after every
                  // odd label.
                  if ( (xcount + 1) % 2 == 0 && !BAR.equals(chartType) && !BAR3D.equals(chartType))
                    sb.append("|\\n");
                  else
                    sb.append("|");
                }
                Integer i = (Integer)headings.get(s);
                if (i != null)
                {
                  serie.append(i);
                  if (i.intValue() > max)
                    max = i.intValue();
                }
                else
                {
                  serie.append("0");
                }
                if (e.hasMoreElements())
                {
                  serie.append("|");
                  sbLabels.append("|");
                }
              }

              loader.setParameter("SERIE_1", "Data");
              loader.setParameter("SERIE_DATA_1", serie.toString());
              loader.setParameter("XAXIS_LABELS", serie.toString());
              setSerie(1, loader, chartType, req);

              // The count axis floors max at 5. When max / 10 exceeds 10 (max above 100), bigTick
              // grows by 10 until max / bigTick is at most 10; max 250 goes 10, 20, 30 and gives
              // smallTick 15, bigTick 2. Otherwise smallTick is 1 and bigTick 5.
              int smallTick = 0;
              int bigTick = 10;
              if (max < 5)
                max = 5;
              double tickMax = max;
              double temp = tickMax / 10.0;
              // With a single series the stacked height equals the largest count, so stackMax is
              // simply max.
              stackMax = max;

              if (temp > 10.0)
              {
                while ( (max / bigTick) > 10)
                {
                  bigTick += 10;
                }
                smallTick = bigTick / 2;
                bigTick = 2;
              }
              else
              {
                bigTick = 5;
                smallTick = 1;
              }
              if (BAR.equals(chartType) || BAR3D.equals(chartType))
              {
                loader.setParameter("BIG_TICK_INTERVALY", "1");
                loader.setParameter("TICK_INTERVALX", "" + smallTick);
                loader.setParameter("BIG_TICK_INTERVALX", "" + bigTick);
                loader.setParameter("XSCALE_MAX", "" + max);
              }
              else
              {
                loader.setParameter("BIG_TICK_INTERVALX", "1");
                loader.setParameter("TICK_INTERVALY", "" + smallTick);
                loader.setParameter("BIG_TICK_INTERVALY", "" + bigTick);

                if (STACK.equals(chartType) || STACK3D.equals(chartType))
                {
                  loader.setParameter("YSCALE_MAX", "" + stackMax);
                }
                else
                {
                  loader.setParameter("YSCALE_MAX", "" + max);
                }
              }
              if (BAR.equals(chartType) | BAR3D.equals(chartType))
              {
                loader.setParameter("YAXIS_LABELS", sb.toString());
                loader.setParameter("YSCALE_MIN", "0");
                // Horizontal bars put the categories on Y from 0 to xcount + 0.9, so 4 headings
                // give a Y range of 4.9.
                loader.setParameter("YSCALE_MAX", "" + (xcount + .9));
                loader.setParameter("XSCALE_MIN", "0");
              }
              else
              {
                loader.setParameter("XAXIS_LABELS", sb.toString());
                loader.setParameter("XSCALE_MIN", "0");

                if (LINE.equals(chartType) | LINE3D.equals(chartType))
                {
                  // Line points sit at 0 to xcount - 1, so the X range ends exactly at the last
                  // point. Bar and column charts get xcount + 0.5 instead.
                  loader.setParameter("XSCALE_MAX", "" + (xcount - 1));
                }
                else
                {
                  loader.setParameter("XSCALE_MAX", "" + (xcount + .5));
                }

                loader.setParameter("YSCALE_MIN", "0");

              }
            }
            else
            {
              if (choice1.equals(choice2))
              {
                loader.setParameter("TITLECHART", fieldName1 + addToTitle);
              }
              else
              {
                loader.setParameter("TITLECHART", fieldName1 + addToTitle + " vs. " + fieldName2 + addToTitle2);
              }
              loader.setParameter("TITLE_FONT", "ARIAL|BOLD|16");
              if (BAR.equals(chartType) || BAR3D.equals(chartType))
              {
                loader.setParameter("XLABEL", countString);
              }
              else
              {
                loader.setParameter("YLABEL", countString);
                loader.setParameter("XLABEL", fieldName1);
              }

              if (LINE.equals(chartType) || LINE3D.equals(chartType))
              {
                loader.setParameter("XAXIS_GRID", "0.2|LIGHTGRAY|DASHED");
                loader.setParameter("XAXIS_TICKATBASE", "true");
              }

              if (BAR.equals(chartType) || BAR3D.equals(chartType))
              {
                loader.setParameter("XAXIS_GRID", "0.2|LIGHTGRAY|LINE");
              }
              else
              {
                loader.setParameter("YAXIS_GRID", "0.2|LIGHTGRAY|LINE");
              }
              sb = new StringBuffer();
              int xcount = 0;
              // Builds the category labels from headings as in the single-series branch, with the
              // same alternating "|\n" separator for non-bar charts.
              for (Enumeration e = headings.keys(); e.hasMoreElements(); )
              {
                String s = (String)e.nextElement();
                sb.append(s);
                xcount++;
                if (e.hasMoreElements())
                {
                  if ( (xcount + 1) % 2 == 0 && !BAR.equals(chartType) && !BAR3D.equals(chartType))
                    sb.append("|\\n");
                  else
                    sb.append("|");
                }
              }
              if (BAR.equals(chartType) | BAR3D.equals(chartType))
              {
                loader.setParameter("YAXIS_LABELS", sb.toString());
                loader.setParameter("YSCALE_MIN", "0");

                loader.setParameter("YSCALE_MAX", "" + (xcount + .9));
                loader.setParameter("XSCALE_MIN", "0");
              }
              else
              {
                loader.setParameter("XAXIS_LABELS", sb.toString());
                loader.setParameter("XSCALE_MIN", "0");
                if (LINE.equals(chartType) || LINE3D.equals(chartType))
                {
                  loader.setParameter("XSCALE_MAX", "" + (xcount - 1));
                }
                else
                {
                  loader.setParameter("XSCALE_MAX", "" + (xcount + .5));
                }
                loader.setParameter("YSCALE_MIN", "0");
              }

              sb = new StringBuffer();
              int count = 1;
              int max = 0;
              // Each series row reads its table only for the keys of headings, writing 0 where a
              // heading has no count. Counts stored under "###None###" are never written out,
              // because headings never holds that key.
              for (Enumeration e1 = hashes.keys(); e1.hasMoreElements(); )
              {
                String key = (String)e1.nextElement();
                Hashtable temp = (Hashtable)hashes.get(key);
                for (Enumeration e2 = headings.keys(); e2.hasMoreElements(); )
                {
                  String k = (String)e2.nextElement();
                  Integer i = (Integer)temp.get(k);
                  if (i != null)
                  {
                    sb.append(i);
                    if (i.intValue() > max)
                      max = i.intValue();
                  }
                  else
                  {
                    sb.append("0");
                  }
                  if (e2.hasMoreElements())
                    sb.append("|");
                }
                // A setParameter failure for a series is reported as the limit error image.
                try
                {
                  loader.setParameter("SERIE_" + count, key);
                  loader.setParameter("SERIE_DATA_" + count, sb.toString());
                }
                catch (Exception ex)
                {
                  handleChartingException("<SUB sChartingLimitError>", req);
                  return;
                }
                // Series are numbered 1, 2, 3... in hashes key order, and each takes its type and
                // colour from setSerie.
                setSerie(count++, loader, chartType, req);
                sb = new StringBuffer();
              }

              int smallTick = 0;
              int bigTick = 10;
              if (max < 5)
                max = 5;
              double tickMax = max;

              // For stacked charts the scale comes from stackMaxHash: a heading with 3 bugs in
              // series x and 4 in series y has total 7. The largest such total becomes both max
              // and the Y maximum.
              stackMax = 0;
              if (STACK.equals(chartType) || STACK3D.equals(chartType))
              {
                for (Enumeration e2 = stackMaxHash.elements(); e2.hasMoreElements(); )
                {
                  Integer i = (Integer)e2.nextElement();
                  if (i.intValue() > stackMax)
                    stackMax = i.intValue();
                }
                tickMax = stackMax;
                max = stackMax;
              }

              // This branch switches to coarse ticks above 60 instead of above 100. For max 75, 75
              // / 10 is 7, so bigTick stays 10 and the result is smallTick 5, bigTick 2.
              if (tickMax > 60)
              {
                while ( (max / bigTick) > 10)
                {
                  bigTick += 10;
                }
                smallTick = bigTick / 2;
                bigTick = 2;
              }
              else
              {
                bigTick = 5;
                smallTick = 1;
              }
              if (BAR.equals(chartType) || BAR3D.equals(chartType))
              {
                loader.setParameter("BIG_TICK_INTERVALY", "1");
                loader.setParameter("TICK_INTERVALX", "" + smallTick);
                loader.setParameter("BIG_TICK_INTERVALX", "" + bigTick);
                loader.setParameter("XSCALE_MAX", "" + max);
              }
              else
              {
                loader.setParameter("BIG_TICK_INTERVALX", "1");
                loader.setParameter("TICK_INTERVALY", "" + smallTick);
                loader.setParameter("BIG_TICK_INTERVALY", "" + bigTick);

                if (STACK.equals(chartType) || STACK3D.equals(chartType))
                {
                  loader.setParameter("YSCALE_MAX", "" + stackMax);
                }
                else
                {
                  loader.setParameter("YSCALE_MAX", "" + max);
                }
              }

            }

            // The chart is built from the loader parameters, sized to the request, painted into an
            // RGB image through the library's graphics wrapper, and GIF-encoded.
            com.peltanor.rchart.Chart chart = loader.build(false, false);
            chart.setSize(cWidth, cHeight);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            BufferedImage chartImage = new BufferedImage(cWidth, cHeight, BufferedImage.TYPE_INT_RGB);
            Graphics imgGraphics = chartImage.createGraphics();
            ChartGraphics chartGraphics = GraphicsProvider.getGraphics(imgGraphics);
            chart.paint(chartGraphics);
            chartGraphics.dispose();

            ImageIO.write(chartImage, "gif", baos);

            StringBuffer raw = new StringBuffer("");
            raw.append("HTTP/1.1 200\r\nContent-Type: image/gif\r\n");
            // ByteArrayOutputStream.toString(0) maps each byte to a char with a zero high byte.
            // The string length therefore equals the byte count, and the GIF bytes survive as
            // chars 0 to 255.
            raw.append("Content-Length: " + baos.toString(0).length() + "\r\n\r\n");
            raw.append(baos.toString(0));
            // RAW holds the whole response, status line and headers included, not just the image
            // body.
            req.mCurrent.put("RAW", raw.toString());

          }
          catch (Exception e)
          {
            // Any Exception during data gathering or drawing is logged and replaced by the generic
            // charting error image.
            ExceptionHandler.handleException(e);
            handleChartingException("<SUB sChartingError>", req);
            return;
          }
      }
	  }
	  catch (InternalError ie)
	  {
	    // InternalError and AWTError are Errors, so the inner catch of Exception does not stop
	    // them. They are handled here with the internal-error image.
	    ExceptionHandler.handleException(ie);
	    handleChartingException("<SUB sChartingInternalError>", req);
	    return;
	  }
	  catch (java.awt.AWTError awt)
	  {
	     ExceptionHandler.handleException(awt);
	     handleChartingException("<SUB sChartingInternalError>", req);
	     return;
	  }
  }

  /**
   * Sets the common look and reads the user's legend and margin choices, falling back to defaults
   * when a key is absent.
   */
  public static void setDefaults(ChartLoader loader, Request req)
  {
    loader.setParameter("LEGEND", "TRUE");
    loader.setParameter("CHART_FILL", "WHITE");
    loader.setParameter("CHART_BORDER", "0.2|BLACK|LINE");
    loader.setParameter("LEGEND_BORDER", "0.2|BLACK|LINE");
    loader.setParameter("LEGEND_FILL", "WHITE");
    loader.setParameter("BARCHART3D_FULL_DEPTH", "TRUE");
    String value = (String)req.mLongTerm.get("legend");
    // Legend codes: null or "0" give RIGHT, "1" gives TOP and "2" gives BOTTOM. Any other string
    // is passed through as the position unchanged.
    if (value == null)
    {
      value = "0";
    }
    if (value.equals("0"))
    {
      value = "RIGHT";
    }
    if (value.equals("1"))
    {
      value = "TOP";
    }
    if (value.equals("2"))
    {
      value = "BOTTOM";
    }
    loader.setParameter("LEGEND_POSITION", value);

    // Margins are passed as the raw request strings without parsing, defaulting to "0.2" each.
    value = (String)req.mLongTerm.get("lMargin");
    if (value == null)
    {
      value = "0.2";
    }
    loader.setParameter("LEFT_MARGIN", value);

    value = (String)req.mLongTerm.get("rMargin");
    if (value == null)
    {
      value = "0.2";
    }
    loader.setParameter("RIGHT_MARGIN", value);

    value = (String)req.mLongTerm.get("tMargin");
    if (value == null)
    {
      value = "0.2";
    }
    loader.setParameter("TOP_MARGIN", value);

    value = (String)req.mLongTerm.get("bMargin");
    if (value == null)
    {
      value = "0.2";
    }
    loader.setParameter("BOTTOM_MARGIN", value);
  }

  /**
   * Adds the type and colour parameters for series number count. The type names are distinct, so
   * at most one of the type blocks runs. For a pie or null type, only the value-font setting at
   * the end applies.
   */
  public static void setSerie(int count, ChartLoader loader, String chartType, Request req)
  {

    if (STACK.equals(chartType))
    {
      loader.setParameter("SERIE_BORDER_TYPE_" + count, "RAISED");
      loader.setParameter("SERIE_TYPE_" + count, "BAR");
      loader.setParameter("SERIE_STYLE_" + count, COLOURS[ (++COLOUR) % COLOURS.length]);

      // Cumulative bars are switched on once, with the first series, which makes the bars of all
      // series stack.
      if (count == 1)
        loader.setParameter("BARCHART_CUMULATIVE", "true");
    }
    if (STACK3D.equals(chartType))
    {
      loader.setParameter("SERIE_STYLE_" + count, COLOURS[ (++COLOUR) % COLOURS.length]);
      loader.setParameter("SERIE_TYPE_" + count, "BAR3D");
      if (count == 1)
        loader.setParameter("BARCHART_CUMULATIVE", "true");

    }
    // BAR and COL share the same bar series. Only BAR also sets BARCHART_VERTICAL to false.
    if (BAR.equals(chartType) | COL.equals(chartType))
    {
      loader.setParameter("SERIE_BORDER_TYPE_" + count, "RAISED");
      loader.setParameter("SERIE_TYPE_" + count, "BAR");
      loader.setParameter("SERIE_STYLE_" + count, COLOURS[ (++COLOUR) % COLOURS.length]);
      if (count == 1 && BAR.equals(chartType))
      {
        loader.setParameter("BARCHART_VERTICAL", "false");
      }

    }

    if (BAR3D.equals(chartType) | COL3D.equals(chartType))
    {
      loader.setParameter("SERIE_STYLE_" + count, COLOURS[ (++COLOUR) % COLOURS.length]);
      loader.setParameter("SERIE_TYPE_" + count, "BAR3D");
      if (count == 1 && BAR3D.equals(chartType))
      {
        loader.setParameter("BARCHART_VERTICAL", "false");
      }
    }

    if (LINE.equals(chartType))
    {
      // Line colours skip YELLOW. COLOUR 3 moves to 4, which is YELLOW, and then to 5, "MAGENTA".
      // The stored index can reach COLOURS.length, so every read takes it modulo the length.
      COLOUR = (++COLOUR) % COLOURS.length;
      if (COLOURS[COLOUR].equals("YELLOW"))
        COLOUR++;
      loader.setParameter("SERIE_STYLE_" + count, "0.5|" + COLOURS[COLOUR % COLOURS.length] + "|LINE");
      loader.setParameter("SERIE_POINT_COLOR_" + count, COLOURS[COLOUR % COLOURS.length]);
      loader.setParameter("SERIE_POINT_" + count, "true");
      loader.setParameter("SERIE_COLOR_" + count, COLOURS[COLOUR % COLOURS.length]);
      loader.setParameter("SERIE_TYPE_" + count, "LINE");
      if (count == 1)
        loader.setParameter("XAXIS_TICKATBASE", "true");

    }

    if (LINE3D.equals(chartType))
    {
      loader.setParameter("SERIE_TYPE_" + count, "LINE3D");
      loader.setParameter("SERIE_STYLE_" + count, "0.2|" + COLOURS[ (++COLOUR) % COLOURS.length] + "|LINE");
      loader.setParameter("SERIE_COLOR_" + count, COLOURS[COLOUR % COLOURS.length]);

      // The 3D line depth, border and fill are set once, with the first series.
      if (count == 1)
      {
        loader.setParameter("SERIE_FILL_1", COLOURS[COLOUR % COLOURS.length]);
        loader.setParameter("LINECHART3D_DEPTH", "20");
        loader.setParameter("LINECHART3D_BORDER", "0.2|BLACK|LINE");
        loader.setParameter("XAXIS_TICKATBASE", "true");

      }
    }

    // Any showValues other than absent or "0" gives this series a value font. Otherwise the fonts
    // of series 1 and 2 are set to "NULL".
    String value = (String)req.mLongTerm.get("showValues");
    if (value != null && !value.equals("0"))
      loader.setParameter("SERIE_FONT_" + count, "Arial|PLAIN|8");
    else
    {
      loader.setParameter("SERIE_FONT_2", "NULL");
      loader.setParameter("SERIE_FONT_1", "NULL");
    }

  }

  /**
   * Labels the week containing d by the date of its first day. It steps back one day at a time (at
   * most six steps) to firstDay: Wednesday 6 March with Monday first gives "March 4". Dates
   * outside start to end, inclusive, return "###None###".
   */
  private String getWeekHeading(Date d, Date start, Date end, int firstDay, Request req)
  {
    if (d.before(start) || d.after(end))
    {
      return "###None###";
    }
    Calendar cal = getCalendar(req);
    cal.setTime(d);
    while (cal.get(Calendar.DAY_OF_WEEK) != firstDay)
    {
      cal.add(Calendar.DAY_OF_MONTH, -1);
    }
    return MONTHS[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DAY_OF_MONTH);
  }

  /**
   * Seeds the twelve bare month names with zero counts; these keys carry no year, unlike
   * populateDates month keys.
   */
  private DropdownHashtable populateMonths(DropdownHashtable h)
  {
    for (int i = 0; i < 12; i++)
    {
      h.put(MONTHS[i], new Integer(0));
    }
    return h;
  }

  /**
   * Seeds the twelve bare month names, each with its own empty table.
   */
  private DropdownHashtable populateMonthsHashes(DropdownHashtable h)
  {
    for (int i = 0; i < 12; i++)
    {
      h.put(MONTHS[i], new DropdownHashtable());
    }
    return h;
  }

  // Reorders from month start to month end. Assuming hashtable
  // has already been populated by the populateDates method.
  private DropdownHashtable reorderMonths(DropdownHashtable h, Date start, Date end, int period)
  {

    // Walks month by month, or day by day, from start to end and puts each existing key back with
    // its own value. The counts are unchanged; any change in key order comes from how
    // DropdownHashtable handles put.
    boolean stop = false;
    if (period == MONTH)
    {
      int year = start.getYear();
      int month = start.getMonth();
      while (year <= end.getYear() && !stop)
      {
        while (month < 12 && !stop)
        {
          String yearString = (year + 1900) + "";
          yearString = yearString.substring(2, 4);

          if (h.get("" + MONTHS[month] + " " + yearString) != null)
          {
            h.put("" + MONTHS[month] + " " + yearString, h.get("" + MONTHS[month] + " " + yearString));
          }
          if (month == end.getMonth() && year == end.getYear())
          {
            stop = true;
          }
          month++;
        }
        year++;
        month = 0;
      }
    }

    if (period == DAY)
    {
      int year = start.getYear();
      int month = start.getMonth();
      int day = start.getDate();
      while (year <= end.getYear() && !stop)
      {
        while (month < 12 && !stop)
        {
          while (day <= 31 && !stop)
          {
            // Days 1 to 28 are valid in every month, 29 to 30 in April, June, September and
            // November (3, 5, 8, 10), and 1 to 31 in the seven 31-day months. February (1) is
            // given only 1 to 28.
            if (day <= 28 || ( (day <= 30) && (month == 3 || month == 5 || month == 8 || month == 10))
                || month == 0 || month == 2 || month == 4 || month == 6 || month == 7 || month == 9 || month == 11)
            {
              String yearString = (year + 1900) + "";
              yearString = yearString.substring(2, 4);

              if (h.get("" + day + "/" + (month + 1) + "/" + yearString) != null)
              {
                h.put("" + day + "/" + (month + 1) + "/" + yearString, h.get("" + day + "/" + (month + 1) + "/" + yearString));
              }
              if (day == end.getDate() && month == end.getMonth() && year == end.getYear())
              {
                stop = true;
              }
            }
            day++;
          }
          month++;
          day = 1;
        }
        year++;
        month = 0;
      }
    }
    return h;
  }

  /**
   * Returns h filled with one key per period from start to end, in the same label formats the
   * counting loop builds. field1 chooses Integer 0 counts for headings or a new empty table per
   * key for series.
   */
  private DropdownHashtable populateDates(DropdownHashtable h, Date start, Date end, int period, int firstDay, Request req, boolean field1)
  {

    // populate the hashtable h with keys between
    // start and end, and value either integer 0 or hashtable.
    boolean stop = false;
    Object toPut = null;
    if (period == MONTH)
    {
      int year = start.getYear();
      int month = start.getMonth();
      // Month keys run from start's month through end's month inclusive: November 2023 to February
      // 2024 gives "Nov. 23", "Dec. 23", "Jan. 24", "Feb. 24". stop ends both loops at the end
      // month.
      while (year <= end.getYear() && !stop)
      {
        while (month < 12 && !stop)
        {
          String yearString = (year + 1900) + "";
          yearString = yearString.substring(2, 4);
          if (field1)
          {
            toPut = new Integer(0);
          }
          else
          {
            toPut = new DropdownHashtable();
          }
          h.put("" + MONTHS[month] + " " + yearString, toPut);
          if (month == end.getMonth() && year == end.getYear())
          {
            stop = true;
          }
          month++;
        }
        year++;
        month = 0;
      }
    }

    if (period == DAY)
    {
      int year = start.getYear();
      int month = start.getMonth();
      int day = start.getDate();
      // Day keys use the d/m/yy format and the same month-length rule as reorderMonths, ending
      // when the exact end date is reached.
      while (year <= end.getYear() && !stop)
      {
        while (month < 12 && !stop)
        {
          while (day <= 31 && !stop)
          {
            if (day <= 28 || ( (day <= 30) && (month == 3 || month == 5 || month == 8 || month == 10))
                || month == 0 || month == 2 || month == 4 || month == 6 || month == 7 || month == 9 || month == 11)
            {
              String yearString = (year + 1900) + "";
              yearString = yearString.substring(2, 4);
              if (field1)
              {
                toPut = new Integer(0);
              }
              else
              {
                toPut = new DropdownHashtable();
              }
              h.put("" + day + "/" + (month + 1) + "/" + yearString, toPut);
              if (day == end.getDate() && month == end.getMonth() && year == end.getYear())
              {
                stop = true;
              }
            }
            day++;
          }
          month++;
          day = 1;
        }
        year++;
        month = 0;
      }
    }

    // Week keys step 7 days at a time from start while before end. Each key is the week-start
    // label, so start Wednesday 6 March with Monday first gives "March 4", then "March 11".
    if (period == WEEK)
    {
      Calendar cal = getCalendar(req);
      cal.setTime(start);
      while (cal.getTime().before(end))
      {
        if (field1)
        {
          toPut = new Integer(0);
        }
        else
        {
          toPut = new DropdownHashtable();
        }
        h.put(getWeekHeading(cal.getTime(), start, end, firstDay, req), toPut);
        cal.add(Calendar.DATE, 7);
      }
    }
    return h;
  }

  /**
   * Returns a Calendar in the current user's time zone. The formatter is only a carrier for the
   * zone that ModifyBug.setTimeZone applies from the user's profile; its pattern is never used.
   */
  private Calendar getCalendar(Request req)
  {
    Calendar ret = Calendar.getInstance();
    SimpleDateFormat sdf = Util.getSimpleDateFormat("MMM dd yyyy");
    String login = req.getAttribute("login");
    BugManager bm = ContextManager.getBugManager(req);
    UserProfile up = bm.getUserProfile(login);
    ModifyBug.setTimeZone(sdf, up);
    ret.setTimeZone(sdf.getTimeZone());
    return ret;
  }

  /**
   * Returns the localized period suffix for the chart title. DAY and MONTH have their own strings,
   * and every other code falls back to the weekly one.
   */
  private String getPeriodTitleString(Request req, int type)
  {
    ConfigInfo ci = ContextManager.getConfigInfo(req);
    Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
    if (type == DAY)
    {
      return HttpHandler.getInstance().subst(" (<SUB sChartDaily>)", req, strings);
    }
    if (type == MONTH)
    {
      return HttpHandler.getInstance().subst(" (<SUB sChartMonthly>)", req, strings);
    }
    return HttpHandler.getInstance().subst(" (<SUB sChartWeekly>)", req, strings);
  }



  /**
   * Resolves the message through the configured strings, logs it, and draws it as lines of text on
   * a 400 by 400 GIF stored in RAW. If anything here throws, it is only logged and RAW is not set.
   */
  public void handleChartingException(String message, Request req)
  {
      try
      {
      ConfigInfo ci = ContextManager.getConfigInfo(req);
      Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
      message = HttpHandler.subst(message, null, strings);

      ExceptionHandler.handleException(new Exception(message));
      BufferedImage chartImage = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
      Graphics imgGraphics = chartImage.createGraphics();
      ChartGraphics chartGraphics = GraphicsProvider.getGraphics(imgGraphics);

      // A new TYPE_INT_RGB image starts all black, so the message is drawn in white on black
      // without any fill.
      chartGraphics.setColor(GraphicsProvider.getColor(ChartColor.WHITE));

      // "<br>" tags become line breaks. Lines start at y 40 and move down 20 pixels each, so only
      // the first 19 lines land inside the 400-pixel height.
      message = CheckMailSearch.substitute(message,"<br>","\n");
      StringTokenizer st = new StringTokenizer(message,"\n");
      int y = 40;
      while (st.hasMoreTokens())
      {
        String token = st.nextToken();
        chartGraphics.drawString(token,20,y);
        y += 20;
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(chartImage, "gif", baos);
      // The body length uses the same byte-per-char conversion as the chart response, so
      // Content-Length equals the GIF byte count.
      String header = HttpHandler.HTTP_OK +"Content-Type: text\r\n" +
                      "Content-Length: " + baos.toString(0).length() + "\r\n\r\n";


      req.mCurrent.put("RAW",header + baos.toString(0));
      }
      catch (Exception e)
      {
       ExceptionHandler.handleException(e);
      }
  }

} //end class
