/*
 * Builds an "Emails Report" that counts email history entries by category and by assignee, once
 * for received mail and once for sent mail, as an HTML table or as a CSV download. process reads
 * the date range and period from the request, calls calculateReportData three times per direction
 * (entered, closed, elapsed), and hands the results to generateReportSet, which calls
 * generateEmailsReport for each sub-table. The data tables map a field key to rows, and each row
 * maps a column heading string to a count. The headings that calculateReportData stores must equal
 * the headings generateEmailsReport rebuilds, so both derive them from getHeadingFormat with the
 * same start, end and period.
 */
package selroria.custom.knowledgepoint;

import com.other.Action;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Export;
import com.other.FilterStruct;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.QuickSearch;
import com.other.Request;
import com.other.SetDefinition;
import com.other.SortedEnumeration;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class EmailsReport implements Action
{

    /**
     * Field codes above 100 are read by getHeader as user fields numbered code minus 100, so 109
     * means user field 9 and 101 means user field 1; ENTERED and ELAPSED are looked up in the menu
     * title table instead.
     */
    public static final int DATECLOSED = 109;
    public static final Integer CATEGORY = new Integer(101);
    public static final Integer ASSIGNED = MainMenu.ASSIGNEDTO;
    public static final int ENTERED = 7;
    public static final int ELAPSED = 24;
    /**
     * Period codes: process gets one from the "period" request attribute and passes it through as
     * reportType.
     */
    public static final int DAY = 0;
    public static final int WEEK = 1;
    public static final int MONTH = 2;
    /**
     * Order matches the elapsed-time thresholds in calculateReportData; each label is both a count
     * key and a column heading, and "Over 30d" is appended separately wherever these are used.
     */
    public static final String[] ELAPSED_VALUES = new String[]{"Under 10m", "Under 30m", "Under 1h", "Under 4h", "Under 12h", "Under 24h", "Under 7d", "Under 30d"};


    /**
     * Adds 12 hours, so a date at midnight becomes noon of the same day; the start and end dates
     * pass through here before any comparison.
     */
    public static Date adjustDate(Date d)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(Calendar.HOUR, 12);
        return cal.getTime();
    }

    @Override
    public void process(Request req)
    {
        StringBuffer sb = new StringBuffer();

        // Load UserProfile and DateFormatInput
        UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
        // Used only to echo the adjusted dates back into the form fields.
        SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
        Date startDate = null, endDate = null;
        int period = 0;
        req.mCurrent.put("reportTitle", "Emails Report");
        // Without submit or export, only the form defaults are filled in below and no report is
        // built.
        if (req.mCurrent.get("submit") != null || req.mCurrent.get("export") != null)
        {
            try
            {
                startDate = adjustDate(SubmitBug.getDate(req, "startDate", "Start Date", up, ""));
            }
            catch (Exception e)
            {
                req.mCurrent.put("errorMessage", "Invalid Start Date!<br>");
                return;
            }
            try
            {
                endDate = adjustDate(SubmitBug.getDate(req, "endDate", "End Date", up, ""));
            }
            catch (Exception e)
            {
                req.mCurrent.put("errorMessage", "Invalid End Date!<br>");
                return;
            }
            // Equal dates pass, giving a single-day report.
            if (endDate.before(startDate))
            {
                req.mCurrent.put("errorMessage", "Start Date must come before End Date!<br>");
                return;
            }
            try
            {
                // A missing or non-numeric period leaves 0, which is DAY.
                period = new Integer(req.getAttribute("period"));
            }
            catch (Exception ex)
            {
            }

            boolean export = req.mCurrent.get("export") != null;
            if (export)
            {
                // For export the buffer begins with the HTTP status and headers, so the whole
                // string is later sent raw as the response.
                sb.append(HttpHandler.HTTP_OK + "Content-Type: text/x-csv\r\nContent-Disposition: filename=emailsreport.csv\r\n\r\n");
            }

            // The received pass: each call fetches the bug list again and scans every history
            // entry.
            Hashtable enteredReportData = calculateReportData(req, startDate, endDate, period, ENTERED, true);
            Hashtable closedReportData = calculateReportData(req, startDate, endDate, period, DATECLOSED, true);
            Hashtable elapsedReportData = calculateReportData(req, startDate, endDate, period, ELAPSED, true);

            appendHtmlOrCsv(sb, export, "<br><br><p><h1>", "Emails Received", "</h1></p>", true);
            generateReportSet(req, sb, enteredReportData, closedReportData, elapsedReportData, startDate, endDate, period);
            
            // The same three tables are recomputed with received=false to count sent entries
            // instead.
            enteredReportData = calculateReportData(req, startDate, endDate, period, ENTERED, false);
            closedReportData = calculateReportData(req, startDate, endDate, period, DATECLOSED, false);
            elapsedReportData = calculateReportData(req, startDate, endDate, period, ELAPSED, false);
            // In CSV these add two empty quoted lines between the received and sent blocks; in
            // HTML they add nothing.
            appendHtmlOrCsv(sb, export, "", "", "", true);
            appendHtmlOrCsv(sb, export, "", "", "", true);
            appendHtmlOrCsv(sb, export, "<br><br><p><h1>", "Emails Sent", "</h1></p>", true);
            generateReportSet(req, sb, enteredReportData, closedReportData, elapsedReportData, startDate, endDate, period);

            if (export)
            {
                req.mCurrent.put("RAW", sb.toString());
                return;
            }
            req.mCurrent.put("TABLE", sb.toString());
        }
        if (startDate != null)
        {
            req.mCurrent.put("startDate", sdf.format(startDate));
        }
        if (endDate != null)
        {
            req.mCurrent.put("endDate", sdf.format(endDate));
        }
        // Produces keys such as "period1checked" so the form can mark the chosen period's radio
        // button.
        req.mCurrent.put("period" + period + "checked", "CHECKED");
    }

    /**
     * Never ends a CSV line: the value is always followed by a comma.
     */
    public static void appendHtmlOrCsv(StringBuffer sb, boolean csv, String pre, String val, String post)
    {
        appendHtmlOrCsv(sb, csv, pre, val, post, false);
    }

    public static void appendHtmlOrCsv(StringBuffer sb, boolean csv, String pre, String val, String post, boolean newline)
    {
        // CSV ignores pre and post and writes only the quoted, escaped value; HTML ignores
        // newline.
        if (csv)
        {
            sb.append("\"" + Export.fixCSV(null, val, false) + "\"" + (newline ? "\n" : ","));
        }
        else
        {
            sb.append(pre + val + post);
        }
    }

    /**
     * Writes three sections, each holding two sub-tables. Category and Assigned each show the
     * entered counts, then the closed counts, while Elapsed Time shows the elapsed counts split by
     * category, then by assignee. In HTML each section's two sub-tables share one outer table with
     * spacer rows between them.
     */
    public static void generateReportSet(Request req, StringBuffer sb, Hashtable enteredReportData, Hashtable closedReportData, Hashtable elapsedReportData, Date startDate, Date endDate, int period)
    {
        boolean export = req.mCurrent.get("export") != null;
        //generate By Field (by Day/Week/Month/ x Entered/Closed/Elapsed)
        appendHtmlOrCsv(sb, export, "", "", "", true);
        appendHtmlOrCsv(sb, export, "<p><b>", "By Category", "</b></p>", true);
        if (!export)
        {
            sb.append("<table class=summary border=1 style=\"border-style: none;\" width=100%>");
            sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
        }
        
        sb.append(generateEmailsReport(req, enteredReportData, CATEGORY, startDate, endDate, period, ENTERED));
        if (!export)
        {
            sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
        }
        sb.append(generateEmailsReport(req, closedReportData, CATEGORY, startDate, endDate, period, DATECLOSED));
        if (!export)
        {
            sb.append("</table>");
        }
        
        //Assigned Section
        appendHtmlOrCsv(sb, export, "", "", "", true);
        appendHtmlOrCsv(sb, export, "<br><p><b>", "By Assigned To", "</b></p>", true);
        if (!export)
        {
            sb.append("<table class=summary border=1 style=\"border-style: none;\" width=100%>");
            sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
        }
        
        sb.append(generateEmailsReport(req, enteredReportData, ASSIGNED, startDate, endDate, period, ENTERED));
        if (!export)
        {
            sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
        }
        sb.append(generateEmailsReport(req, closedReportData, ASSIGNED, startDate, endDate, period, DATECLOSED));
        if (!export)
        {
            sb.append("</table>");
        }
        
         //Elapsed Time Section
        appendHtmlOrCsv(sb, export, "", "", "", true);
        appendHtmlOrCsv(sb, export, "<br><p><b>", "Elapsed Time", "</b></p>", true);
        if (!export)
        {
            sb.append("<table class=summary border=1 style=\"border-style: none;\" width=100%>");
            sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
        }
        
        // The same elapsed data is used twice; only the field key chosen from it differs.
        sb.append(generateEmailsReport(req, elapsedReportData, CATEGORY, startDate, endDate, period, ELAPSED));
        if (!export)
        {
            sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
        }
        sb.append(generateEmailsReport(req, elapsedReportData, ASSIGNED, startDate, endDate, period, ELAPSED));
        if (!export)
        {
            sb.append("</table>");
        }        
    }

    /**
     * Escapes the five HTML-special characters; row labels pass through here only in HTML output,
     * since CSV values go through Export.fixCSV instead.
     */
    private static String htmlEncode(String s)
    {
        if (s == null)
        {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Maintains a two-level count table: key maps to a sub-table, and subkey maps to an Integer
     * that starts at 1 and rises by one per call.
     */
    public static void incrementKey(Hashtable h, Object key, Object subkey)
    {
        if (h.get(key) == null)
        {
            Hashtable subHash = new Hashtable();
            h.put(key, subHash);
        }
        Hashtable subHash = (Hashtable) h.get(key);
        if (subHash.get(subkey) == null)
        {
            subHash.put(subkey, new Integer(1));
        }
        else
        {
            int subValue = ((Integer) subHash.get(subkey)).intValue();
            subValue++;
            subHash.put(subkey, new Integer(subValue));
        }
    }

    /**
     * Returns 0 whenever the table, the key or the subkey is missing, so absent cells read as zero
     * counts.
     */
    public static int getKey(Hashtable h, String key, String subkey)
    {
        if (h == null)
        {
            return 0;
        }
        if (h.get(key) == null)
        {
            return 0;
        }
        Hashtable subHash = (Hashtable) h.get(key);
        if (subHash.get(subkey) == null)
        {
            return 0;
        }
        Integer i = (Integer) subHash.get(subkey);
        return i;
    }

    /**
     * Example: DAY within one year gives "MMM d" (e.g. "Mar 5"), while MONTH across two years
     * gives "MMM yyyy". Only the year field is compared, via the deprecated Date.getYear.
     */
    public static SimpleDateFormat getHeadingFormat(Date startDate, Date endDate, int period)
    {
        boolean sameYear = startDate.getYear() == endDate.getYear();
        String df = "MMM";
        if (period != MONTH)
        {
            df += " d";
        }
        if (!sameYear)
            df += " yyyy";
        return new SimpleDateFormat(df);
    }

    /**
     * reportType is the period code and reportField selects what gets counted. Returns a table
     * holding CATEGORY mapped to category counts, ASSIGNED mapped to assignee counts, and
     * "NOTCLOSED" when any closed-date entry lacked a closed date. On any exception it returns
     * null.
     */
    public static Hashtable calculateReportData(Request req, Date startDate, Date endDate, int reportType, int reportField, boolean received)
    {
        // based on reportType divide up the dates
        BugManager bm = ContextManager.getBugManager(req);
        UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

        Hashtable reportData = null;
        final Hashtable assignedValues = new Hashtable();
        final Hashtable categoryValues = new Hashtable();

        boolean foundNotClosed = false;

        //for each date bucket match how many are of each category and assigned to member
        

        final SetDefinition setDefinition = MainMenu.getSetDefinition(req);
        try
        {
            // Works on a clone so that forcing mHideClosed off, which lets closed bugs reach the
            // count, leaves the shared set definition unchanged.
            final SetDefinition filteredSet = (SetDefinition) setDefinition.clone();
            if (filteredSet.mFilterStruct == null)
            {
                filteredSet.mFilterStruct = new FilterStruct(bm.mContextId, false);
            }
            filteredSet.mFilterStruct.mHideClosed = false;
            Vector buglist = bm.getBugList(filteredSet, req);
            SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
            TimeZone tz = null;
            if (sdf != null)
            {
                tz = sdf.getTimeZone();
            }
            else
            {
                tz = ModifyBug.getTimeZone(null);
            }
            // This calendar is reused across all entries, so in the week and month branch it keeps
            // its last value whenever neither date source sets it.
            Calendar cal = Calendar.getInstance(tz);
            SimpleDateFormat headingFormat = getHeadingFormat(startDate, endDate, reportType);

            Vector temp = new Vector();
            temp.addElement("1");
            for (int c = 0; c < buglist.size(); c++)
            {
                BugStruct bs = (BugStruct) buglist.elementAt(c);
                if (bs.mBugHistory == null)
                {
                    // List entries may come without history, and the loop below needs the full
                    // history.
                    bs = QuickSearch.getFullBugStruct(bs);
                }


                Object category = null;
                Object assigned = null;
                for (int i = 0; i < bs.mBugHistory.size(); i++)
                {
                    BugEntry be = (BugEntry) bs.mBugHistory.elementAt(i);
                    //filter received/sent emails                    
                    if ((received && be.mWho.indexOf("@") < 0) || (!received
                            && !(be.mWho.indexOf("@") <= 0 && be.mStatus.equals("Respond Now"))
                            && !(be.mNotes != null && be.mNotes.indexOf("Suppressed") != -1)))
                    {
                        continue;
                    }
                    // Taken from the history entry, so counts follow who was assigned at the time
                    // of that entry.
                    assigned = be.mAssignedTo;
                    
                    // The entry's own category wins, then the bug's current one, then "None".
                    category = be.getUserField(bs, CATEGORY.intValue() - 100);
                    if (category == null)
                    {
                        category = bs.getUserField(CATEGORY.intValue() - 100);
                    }
                    if (category == null)
                    {
                        category = "None";
                    }
                    
                    //skip dates less than input startDate and same for endDate
                    if ((be.mWhen.before(startDate) && !FilterStruct.dateSameDay(be.mWhen, startDate, tz)) || 
                            (be.mWhen.after(endDate) && !FilterStruct.dateSameDay(be.mWhen, endDate, tz)))
                    {
                        continue;
                    }

                    //determine the column heading for the date or elapsed time

                    String colHeading = "";
                    if (reportField == ELAPSED)
                    {
                        // Converts the elapsed time to minutes; note it is read from the bug, not
                        // from this entry.
                        double elapsedTime = bs.getElapsedTimeSeconds() / 60;

                        //subtract the time before the next business start when entered out of hours or on a weekend
                        Calendar entered = Calendar.getInstance(tz);
                        entered.setTime(bs.mDateEntered);
                        // Counts as out of hours when the hour is before 8 or after 17, when the
                        // time is 16:30–16:59, or on a Saturday or Sunday.
                        if (entered.get(Calendar.HOUR_OF_DAY) < 8 || entered.get(Calendar.HOUR_OF_DAY) > 17 || (entered.get(Calendar.HOUR_OF_DAY) == 16 && entered.get(Calendar.MINUTE) >= 30) || entered.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || entered.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                        {

                            Calendar businessStart = (Calendar) entered.clone();
                            // At or after 08:00 the next opening is on a later day; before 08:00
                            // it is the same day.
                            if (businessStart.get(Calendar.HOUR_OF_DAY) >= 8)
                            {
                                businessStart.add(Calendar.DATE, 1);
                            }

                            // Example: entered Friday 18:00 moves to Saturday, then Sunday, then
                            // Monday; set to 08:00 below, this gives a difference of 62 hours, or
                            // 3720 minutes.
                            if (businessStart.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                            {
                                businessStart.add(Calendar.DATE, 1);
                            }
                            if (businessStart.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                            {
                                businessStart.add(Calendar.DATE, 1);
                            }
                            businessStart.set(Calendar.HOUR_OF_DAY, 8);
                            businessStart.set(Calendar.MINUTE, 00);
                            businessStart.set(Calendar.SECOND, 00);
                            // Milliseconds are not reset, and whole minutes come from the long
                            // division before the result becomes a double.
                            double difference = (businessStart.getTimeInMillis() - entered.getTimeInMillis()) / 1000 / 60;
                            elapsedTime -= difference;
                            if (elapsedTime < 0)
                            {
                                elapsedTime = 0;
                            }
                        }

                        // Example: 45 minutes falls in "Under 1h"; 300 minutes is 5 hours and
                        // falls in "Under 12h"; 31 days or more gives "Over 30d".
                        if (elapsedTime < 10)
                        {
                            colHeading = ELAPSED_VALUES[0];
                        }
                        else if (elapsedTime < 30)
                        {
                            colHeading = ELAPSED_VALUES[1];
                        }
                        else if (elapsedTime < 60)
                        {
                            colHeading = ELAPSED_VALUES[2];
                        }
                        else if (elapsedTime / 60 < 4)
                        {
                            colHeading = ELAPSED_VALUES[3];
                        }
                        else if (elapsedTime / 60 < 12)
                        {
                            colHeading = ELAPSED_VALUES[4];
                        }
                        else if (elapsedTime / 60 < 24)
                        {
                            colHeading = ELAPSED_VALUES[5];
                        }
                        else if ((elapsedTime / 60) / 24 < 7)
                        {
                            colHeading = ELAPSED_VALUES[6];
                        }
                        else if ((elapsedTime / 60) / 24 < 30)
                        {
                            colHeading = ELAPSED_VALUES[7];
                        }
                        else
                        {
                            colHeading = "Over 30d";
                        }
                    }
                    else
                    {
                        if (reportType == DAY)
                        {
                            // In DAY mode both the entered and closed reports use the email
                            // entry's own date.
                            colHeading = headingFormat.format(be.mWhen);
                        }
                        else
                        {
                            // Reads the closed date from user field 9 as a string and parses it
                            // with the deprecated Date(String) constructor.
                            String dateclosed = (String) bs.getUserField(req, ContextManager.getBugManager(req).getField(9.0));
                            if (reportField == ENTERED)
                            {
                                cal.setTime(be.mWhen);
                            }
                            else if (dateclosed != null && dateclosed.length() > 0)
                            {
                                cal.setTime(new Date(dateclosed));
                            }

                            if (reportType == WEEK)
                            {
                                // Snaps back to the start of the week or month so every entry in
                                // that period shares one heading, matching the column dates
                                // generateEmailsReport walks.
                                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                            }
                            else
                            {
                                cal.set(Calendar.DAY_OF_MONTH, 1);
                            }
                            // A closed-date count goes under "Not Closed" when the bug's status
                            // isn't "Closed" or it has no closed date; the flag makes the caller
                            // add that column.
                            if (reportField == DATECLOSED && (!"Closed".equals(bs.mCurrentStatus) || dateclosed == null || dateclosed.length() == 0))
                            {
                                colHeading = "Not Closed";
                                foundNotClosed = true;
                            }
                            else
                            {
                                colHeading = headingFormat.format(cal.getTime());
                            }
                        }
                    }
                    // Each matching history entry counts once, so one bug can add several counts
                    // to a row.
                    incrementKey(categoryValues, category, colHeading);
                    incrementKey(assignedValues, assigned, colHeading);

                }
            } //end for buglist

            //pass back hashtables for colheading x categry/ASSIGNED TOs
            reportData = new Hashtable();
            if (foundNotClosed)
            {
                reportData.put("NOTCLOSED", "1");
            }
            reportData.put(CATEGORY, categoryValues);
            reportData.put(ASSIGNED, assignedValues);
            return reportData;
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
            return null;
        }
    }

    /**
     * Codes above 100 give a user field's name; other codes go through the title table and
     * HttpHandler.subst.
     */
    public static String getHeader(Request req, Integer field)
    {
        if (field.intValue() > 100)
        {
            UserField uf = ContextManager.getBugManager(req).getField(field.intValue() - 100);
            return uf.mName;
        }
        else
        {
            return HttpHandler.subst("" + MainMenu.mTitleTable.get(field), null, null);
        }
    }

    /**
     * Builds one sub-table with a label column, one column per heading and a Total column. It ends
     * with a Total row, and a title row is prepended at the end, once the column count is known.
     * On an exception it returns an empty string, so that sub-table is left out.
     */
    public static String generateEmailsReport(Request req, Hashtable reportData, Integer field, Date startDate, Date endDate, int reportType, int reportField)
    {

        try
        {
            String header = getHeader(req, field);
            StringBuffer sb = new StringBuffer();
            boolean export = req.mCurrent.get("export") != null;
            appendHtmlOrCsv(sb, export, "<tr class=summaryrow1><td style='text-align: left; white-space: nowrap'><b>", header, "</b></td>");

            UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
            SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
            TimeZone tz = null;
            if (sdf != null)
            {
                tz = sdf.getTimeZone();
            }
            else
            {
                tz = ModifyBug.getTimeZone(null);
            }
            Calendar cal = Calendar.getInstance(tz);
            // The first column starts at the period containing startDate: the first day of its
            // week (locale dependent) or the 1st of its month.
            cal.setTime(startDate);
            if (reportType == WEEK)
            {
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            }
            else if (reportType == MONTH)
            {
                cal.set(Calendar.DAY_OF_MONTH, 1);
            }

            //loop by date from start to end
            SimpleDateFormat headingFormat = getHeadingFormat(startDate, endDate, reportType);

            Vector dateHeadings = new Vector();
            int numCols = 0;
            if (reportField != ELAPSED)
            {
                // Set by calculateReportData only for closed-date data, so "Not Closed" is always
                // the first column when present.
                if (reportData.get("NOTCLOSED") != null)
                {
                    appendHtmlOrCsv(sb, export, "<td style='white-space: nowrap'><b>", "Not Closed", "</b></td>");
                    dateHeadings.addElement("Not Closed");
                    numCols++;
                }
                // Walks one period at a time until past endDate, using the same format as the
                // counting code so the heading strings match the stored keys.
                while (cal.getTime().before(endDate) || FilterStruct.dateSameDay(cal.getTime(), endDate, tz))
                {
                    Date d = cal.getTime();
                    dateHeadings.addElement(headingFormat.format(d));
                    appendHtmlOrCsv(sb, export, "<td style='white-space: nowrap'><b>", headingFormat.format(d), "</b></td>");
                    numCols++;
                    if (reportType == DAY)
                    {
                        cal.add(Calendar.DATE, 1);
                    }
                    else if (reportType == WEEK)
                    {
                        cal.add(Calendar.DATE, 7);
                    }
                    else
                    {
                        cal.add(Calendar.MONTH, 1);
                    }
                }
                appendHtmlOrCsv(sb, export, "<td><b>", "Total", "</b></td></tr>", true);
            }
            else
            {
                // Elapsed tables always have nine fixed columns: the eight labels plus "Over 30d".
                for(int i=0; i<ELAPSED_VALUES.length; i++)
                {
                    dateHeadings.addElement(ELAPSED_VALUES[i]);
                    appendHtmlOrCsv(sb, export, "<td style='white-space: nowrap'><b>", ELAPSED_VALUES[i], "</b></td>");
                    numCols++;
                }
                appendHtmlOrCsv(sb, export, "<td style='white-space: nowrap'><b>", "Over 30d", "</b></td>");
                dateHeadings.addElement("Over 30d");
                numCols++;
                appendHtmlOrCsv(sb, export, "<td><b>", "Total", "</b></td></tr>", true);
            }
            
            // One running total per column, in the same order as dateHeadings.
            int[] dateTotals = new int[dateHeadings.size()];

            Hashtable fieldData = (Hashtable) reportData.get(field);
            if (fieldData.isEmpty())
            {
                // With no counts for this field, the header row built so far is dropped and a
                // single spanning row is returned instead.
                sb = new StringBuffer();
                appendHtmlOrCsv(sb, export, "<tr><td colspan=" + (numCols + 1) + ">", "header", "</td></tr>", true);
                return sb.toString();
            }
            int count = 1;
            // Rows come out in the key order SortedEnumeration gives, and each key is cast to
            // String.
            SortedEnumeration se = new SortedEnumeration(fieldData.keys());
            while (se.hasMoreElements())
            {
                String key = (String) se.nextElement();
                // count starts at 1, so rows alternate summaryrow2, summaryrow1 and so on.
                appendHtmlOrCsv(sb, export, "<tr class=summaryrow" + (1 + (count % 2)) + "><td style=\"text-align: left;\"><b>", export ? key : htmlEncode(key), "</b></td>");

                Hashtable subhash = (Hashtable) fieldData.get(key);
                int rowTotal = 0;
                for (int i = 0; i < dateHeadings.size(); i++)
                {
                    String dateHeading = (String) dateHeadings.elementAt(i);
                    String value = "0";
                    // Headings with no count show 0, and counts filed under headings that aren't
                    // columns are left out of every total.
                    Integer subvalue = (Integer) subhash.get(dateHeading);
                    if (subvalue != null)
                    {
                        value = "" + subvalue;
                    }
                    int val = Integer.parseInt(value);
                    rowTotal += val;
                    dateTotals[i] += val;
                    appendHtmlOrCsv(sb, export, "<td>", value, "</td>");
                    
                }
                appendHtmlOrCsv(sb, export, "<td><b>", "" + rowTotal, "</b></td></tr>", true);
                count++;
            } //while
            appendHtmlOrCsv(sb, export, "<tr class=summaryrow" + (1 + (count % 2)) + "><td style=\"text-align: left;\"><b>", "Total", "</b></td>");
            int finalTotal = 0;
            for (int i = 0; i < dateTotals.length; i++)
            {
                finalTotal += dateTotals[i];
                appendHtmlOrCsv(sb, export, "<td><b>", "" + dateTotals[i], "</b></td>");
            }
            appendHtmlOrCsv(sb, export, "<td><b>", "" + finalTotal, "</b></td></tr>", true);
            // The title names the counted field, such as the closed-date field name plus " (by
            // Week)"; elapsed titles get no period suffix.
            header = getHeader(req, new Integer(reportField));
            if (reportField != ELAPSED)
            {
                if (reportType == DAY)
                {
                    header += " (by Day)";
                }
                else if (reportType == MONTH)
                {
                    header += " (by Month)";
                }
                else
                {
                    header += " (by Week)";
                }
            }
            String report = sb.toString();
            sb = new StringBuffer();
            // In CSV this empty leading cell shifts the title one column to the right, past the
            // label column; in HTML it adds nothing.
            appendHtmlOrCsv(sb, export, "", "", "");
            // colspan numCols+1 makes the title span every heading column plus Total.
            appendHtmlOrCsv(sb, export, "<tr class=summaryheader><td></td><td colspan=" + (numCols + 1) + "><b>", header, "</b></td></tr>", true);
            return sb.toString() + report;
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
        return "";
    }
}
