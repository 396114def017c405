/*
 * Builds an HTML status report for one month or one quarter and can also return it as a PDF
 * download. process picks the base bug set and the period, then clones it into three filter sets:
 * bugs entered in the period, bugs still open from before it, and bugs closed from before it. Each
 * set goes through getStatusReport, which groups the bugs by a chosen field. It appends a count
 * table to the shared summary buffer and one detail block per bug to the shared details buffer.
 * The caller then puts a title before both buffers and stores the joined HTML in the request.
 */
package com.other.reports;

import com.other.Action;
import com.other.BugComparer;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.HtmlDescription;
import com.other.HttpHandler;
import com.other.MailManager;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.RelativeDate;
import com.other.Report;
import com.other.Request;
import com.other.SetDefinition;
import com.other.SortedEnumeration;
import com.other.UserField;
import com.other.UserProfile;
import com.other.Util;
import com.other.ViewBug;
import com.other.pdf.GeneratePDF;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Report action that reads its options from request attributes and request.mCurrent, and writes
 * the resulting HTML back into request.mCurrent.
 */
public class StatusChanges implements Action {
    @Override
    public void process(Request req) {
        SetDefinition sd = MainMenu.getSetDefinition(req);

        // start from an unfiltered set unless the current filter is to be included
        if (!"on".equals(req.getAttribute("includeCurrentFilter"))) {
            // A new SetDefinition here gets its own comparer and filter for the current context,
            // so none of the user's active filter criteria carry over.
            sd = new SetDefinition();

            int contextId = ContextManager.getContextId(req);
            Hashtable longterm = req.mLongTerm;
            sd.mBugComparer = new BugComparer(contextId);
            sd.mFilterStruct = new FilterStruct(contextId);

            // The security filter from the long-term session is kept even when the current filter
            // is dropped.
            if (longterm.get("SECFILTER") != null)
                sd.mSecFilterVector = (Vector) longterm.get("SECFILTER");
        }

        String monthStr = (String) req.mCurrent.get("datepicker");
        int month = 0;
        int year = 2000;
        Calendar calStart = Calendar.getInstance();
        // With no picked month, the report covers the current month.
        if (monthStr == null || monthStr.length() == 0) {
            month = calStart.get(Calendar.MONTH);
            year = calStart.get(Calendar.YEAR);

        } else {
            // The picker value is read as MM/yyyy, matching the form's CurrentMonth: the first two
            // characters are the month and characters 3 to 6 are the year. A value starting with
            // 03 gives month index 2, because Calendar months count from zero.
            month = Integer.parseInt(monthStr.substring(0, 2)) - 1;
            year = Integer.parseInt(monthStr.substring(3, 7));
        }

        calStart.set(Calendar.DATE, 1);
        calStart.set(Calendar.MONTH, month);
        calStart.set(Calendar.YEAR, year);
        // This date string uses a one-based month, so month index 2 becomes "/3/1". The
        // closed-issue Ognl search embeds it.
        String dateString = year + "/" + (month + 1) + "/1";

        Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(calStart.getTime());
        String span = req.getAttribute("span");
        // Any span other than Monthly, including a missing one, covers three months from the first
        // of the chosen month.
        if ("Monthly".equals(span))
            calEnd.add(Calendar.MONTH, 1);
        else
            calEnd.add(Calendar.MONTH, 3);


        StringBuffer summary = new StringBuffer();
        StringBuffer details = new StringBuffer();

        SetDefinition sdNew = new SetDefinition();
        SetDefinition sdPending = new SetDefinition();
        SetDefinition sdClosed = new SetDefinition();
        try {
            // Each section needs its own clone, because the steps below change the filter of each
            // copy separately. If cloning throws, the empty SetDefinitions created above stay in
            // use.
            sdNew = (SetDefinition) sd.clone();
            sdPending = (SetDefinition) sd.clone();
            sdClosed = (SetDefinition) sd.clone();
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        sdNew.mFilterStruct.mHideClosed = false;
        // The operator codes and the AND/OR code bound the entry date on both sides: the period
        // start and the period end.
        sdNew.mFilterStruct.mDateEnteredOp = 4;
        sdNew.mFilterStruct.mDateEntered = new RelativeDate(calStart.getTime());
        sdNew.mFilterStruct.mDateEnteredAndOr = 1;
        sdNew.mFilterStruct.mDateEntered2Op = 1;
        sdNew.mFilterStruct.mDateEntered2 = new RelativeDate(calEnd.getTime());
        getStatusReport(req, "New Entries", sdNew, summary, details);

        sdClosed.mFilterStruct.mHideClosed = false;
        sdPending.mFilterStruct.mDateEnteredOp = 1;
        sdPending.mFilterStruct.mDateEntered = new RelativeDate(calStart.getTime());
        // The pending set keeps every configured status key that is not found in the closed-status
        // comparison string. The test is a substring test, so a key that appears anywhere in that
        // string is left out. A null comparison string keeps all statuses.
        Hashtable h = ContextManager.getConfigInfo(req).getHashtable("status");
        sdPending.mFilterStruct.mStatus = new Vector();
        String closedComp = HttpHandler.subst("<SUB sClosedComparison>", req, null);
        for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
            String next = (String) e.nextElement();
            if (closedComp == null || closedComp.indexOf(next) < 0)
                sdPending.mFilterStruct.mStatus.add(next);
        }
        getStatusReport(req, "Open Issues From Previous Reporting Period", sdPending, summary, details);

        sdClosed.mFilterStruct.mHideClosed = false;
        sdClosed.mFilterStruct.mDateEnteredOp = 1;
        sdClosed.mFilterStruct.mDateEntered = new RelativeDate(calStart.getTime());
        sdClosed.mFilterStruct.mDateLastModifiedOp = 4;
        sdClosed.mFilterStruct.mDateLastModified = new RelativeDate(calStart.getTime());
        // The Ognl expression looks up when each bug last changed to Closed. Where such a change
        // exists, it compares that moment with the period start held in dateString.
        sdClosed.mFilterStruct.mSearchString = "Ognl:#closed = dateLastChangedTo(5,\"Closed\") == null ? 0 : dateLastChangedTo(5,\"Closed\"), #closed != 0 ? getDate(\"" + dateString + "\").before(#closed):0";
        // The closed comparison string is split on commas to give the status list for this
        // section.
        sdClosed.mFilterStruct.mStatus = Util.string2Vector(closedComp, ",");
        getStatusReport(req, "Closed Issues From Previous Reporting Period", sdClosed, summary, details);

        String[] quarters = new String[]{"January-March", "April-June", "July-September", "October-December"};

        String printcss = "stylesheets/other/print.css";
        req.mCurrent.put("printStyleSheet", printcss);
        SimpleDateFormat sdf = new SimpleDateFormat("MMMMM yyyy");
        String title = "";
        if ("Monthly".equals(span)) {
            title = "<h3>" + sdf.format(calStart.getTime()) + " Summary Report (" + escapeHtml(span) + ") " + escapeHtml(req.getAttribute("GroupingTitle")) + "</h3>";
        } else {
            // A quarterly title names the quarter that holds the start month: a month index of 4
            // gives 4/3 = 1, which is "April-June".
            title = "<h3>" + quarters[calStart.get(Calendar.MONTH) / 3] + " " + calStart.get(Calendar.YEAR) + " Summary Report (" + escapeHtml(span) + ") " + escapeHtml(req.getAttribute("GroupingTitle")) + "</h3>";
        }

        String results = title + "<p>" + summary.toString() + "<p>" + details.toString();
        // The same HTML is stored under two keys, so either key can place the report on a page.
        req.mCurrent.put("STATUSCHANGES", results);
        req.mCurrent.put("BUGTABLE", results);
        String sDisplay = (String) req.mCurrent.get("display");
        // For PDF output, the report template with its CSS inlined is run through substitution,
        // which fills in the stored report HTML and the SUB labels. The result is then rendered to
        // bytes.
        if ("pdf".equals(sDisplay)) {
            try {
                String cssContents = Report.getInlineCss(req, "com/other/reports/StatusChanges.html");
                String content = cssContents.toString();
                MailManager.populateNotificationLinks(null, req);
                content = HttpHandler.subst(content, req, null);

                byte[] bytes = GeneratePDF.generate(content.toString());
                // The PDF bytes are turned into a String with ISO-8859-1, which maps each byte to
                // one character so the binary body passes through the raw response unchanged.
                // Content-Length uses the byte count.
                req.mCurrent.put("RAW", HttpHandler.HTTP_OK + "Content-Type: application/pdf\r\nContent-Disposition: attachment; filename=report.pdf\r\n" +
                        "Content-Length: " + bytes.length + "\r\n\r\n" + new String(bytes, "ISO-8859-1"));
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    /**
     * Appends one report section for the given filter set: a summary table with a count per
     * grouping value, plus one detail block per bug. Field ids below 100 are built-in fields
     * looked up in MainMenu.mFieldTable. Ids of 100 and above are user fields, found at id minus
     * 100, so 120 means user field 20.
     */
    public void getStatusReport(Request req, String heading, SetDefinition sd, StringBuffer summary, StringBuffer details) {
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        BugManager bm = ContextManager.getBugManager(req);
        UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
        String hStr = (String) req.mCurrent.get("headingSelection");
        int headingFieldId = Integer.parseInt(hStr);

        String gStr = (String) req.mCurrent.get("grouping");
        Vector groupingValues = (Vector) req.mCurrent.get("INTERNALV:groupingValues");
        if (groupingValues == null)
            groupingValues = Util.string2Vector((String) req.mCurrent.get("groupingValues"));

        // Each requested grouping value starts with an empty table. Values without matching bugs
        // still exist as keys but produce no summary row.
        Hashtable groupingHash = new Hashtable();
        for (Enumeration e = groupingValues.elements(); e.hasMoreElements(); ) {
            String next = (String) e.nextElement();
            groupingHash.put(next, new Hashtable());
        }
        int groupingFieldId = Integer.parseInt(gStr);
        Vector vFieldSelection = (Vector) req.mCurrent.get("INTERNALV:fieldSelection");
        if (vFieldSelection == null)
            vFieldSelection = Util.string2Vector((String) req.mCurrent.get("fieldSelection"));
        // Going through a string and back turns the selection into Integers, so the
        // remove(Integer) calls below match the stored elements.
        vFieldSelection = Util.string2IntVector(Util.vector2String(vFieldSelection));

        Properties props0 = ContextManager.getGlobalProperties(0);
        if ("reports.customer.example".equals(props0.get("externalHostname"))) {
            Vector v = Util.string2IntVector("107 122 5 3 120 119 121 115 112");
            // On this host, each listed id is moved to index j, so these fields come first and in
            // the listed order. Fields already in the selection are moved, and missing ones are
            // added.
            for (int j = 0; j < v.size(); j++) {
                vFieldSelection.remove(v.elementAt(j));
                vFieldSelection.insertElementAt(v.elementAt(j), j);
            }
        }

        // These fields are removed from the selection because the detail block shows them in fixed
        // places: the id, entry date and elapsed time on the right, and the assignee, status and
        // grouping field in the extra row.
        vFieldSelection.remove(MainMenu.ID);
        vFieldSelection.remove(MainMenu.ENTEREDDATE);
        vFieldSelection.remove(MainMenu.ELAPSEDTIME);
        vFieldSelection.remove(MainMenu.ASSIGNEDTO);
        vFieldSelection.remove(MainMenu.STATUS);
        vFieldSelection.remove(new Integer(groupingFieldId));
        // don't show the same info twice
        if ("reports.customer.example".equals(props0.get("externalHostname")))
            vFieldSelection.remove(new Integer(116));
        // The subject is moved to index 0 only if it was selected, so it takes the full-width
        // first row.
        if (vFieldSelection.remove(MainMenu.SUBJECT))
            vFieldSelection.insertElementAt(MainMenu.SUBJECT, 0);
        Vector buglist = bm.getBugList(sd, req);
        //remove InternalVOC bugs
        Vector filteredList = new Vector();
        for (Enumeration e1 = buglist.elements(); e1.hasMoreElements(); ) {
            BugStruct bs = (BugStruct) e1.nextElement();
            if (!(bs.mProject.equals("InternalVOC"))) {
                filteredList.add(bs);
            }
        }
        buglist = filteredList;
        for (int idx = 0; idx < buglist.size(); idx++) {
            BugStruct bs = (BugStruct) buglist.elementAt(idx);
            // A priority grouping is replaced by its configured label, and a missing value becomes
            // "", so those bugs group under an empty key.
            Object grouping = bs.getColumnValue(req, groupingFieldId);
            if (groupingFieldId == MainMenu.PRIORITY.intValue())
                grouping = ci.getHashtable(ConfigInfo.PRIORITY).get(grouping + "");
            if (grouping == null)
                grouping = "";
            // When grouping values were requested, bugs whose value is not among them are skipped.
            if (groupingValues != null && groupingValues.size() != 0 && !groupingValues.contains(grouping))
                continue;
            Hashtable h = (Hashtable) groupingHash.get(grouping);
            if (h == null)
                h = new Hashtable();
            // Bugs are keyed by id within their group, so a bug listed twice is counted once.
            h.put(bs.mId, bs);
            groupingHash.put(grouping, h);
        }

        summary.append("<div class=summary>");
        summary.append("<h2 style='text-align: center;'>" + heading + "</h2>");
        summary.append("<table class='section border' align=center style='xwidth: 250px; padding: 10px;'>");
        summary.append("<tr><th>" + bm.getFieldName(new Integer(groupingFieldId)) + "</th><th class=center>Count</th></tr>");
        int count = 1;
        int total = 0, totalDays = 0;
        // Groups are visited in sorted key order, so summary rows and detail blocks follow the
        // same order.
        SortedEnumeration ge = new SortedEnumeration(groupingHash.keys());
        while (ge.hasMoreElements()) {
            Object key = ge.nextElement();
            Hashtable gHash = (Hashtable) groupingHash.get(key);
            int size = gHash == null ? 0 : gHash.size();
            if (size > 0) {
                // Keys of built-in grouping fields are written as they are. Keys from user fields
                // are HTML-escaped.
                summary.append("<tr><td>" + (groupingFieldId < 100 ? key : escapeHtml(key)) + "</td><td class=center>" + size + "</td></tr>");
                total += size;
                for (Enumeration e2 = gHash.elements(); e2.hasMoreElements(); ) {
                    StringBuffer top = new StringBuffer();
                    StringBuffer bottom = new StringBuffer();
                    BugStruct bs = (BugStruct) e2.nextElement();
                    // The elapsed time of each bug adds to totalDays for the average at the end of
                    // the section.
                    totalDays += bs.mElapsedTime;
                    int tdCount = 0;
                    for (int f = 0; f < vFieldSelection.size(); f++) {
                        Integer id = (Integer) vFieldSelection.elementAt(f);
                        UserField uf = null;
                        String value = "";
                        if (id.intValue() < 100) {
                            //if discussion field, load the full bug when its history is missing
                            if (id.intValue() == 22) {
                                if (bs.mBugHistory == null || bs.mBugHistory.size() == 0) {
                                    try {
                                        // The full bug replaces bs for the rest of this bug's
                                        // fields and for the heading and detail rows below. If
                                        // loading fails, only this field is skipped.
                                        bs = bm.getFullBug(bs.mId, true);
                                    } catch (Exception ex) {
                                        ExceptionHandler.handleException(ex);
                                        continue; // to next field
                                    }
                                }
                                StringBuffer discussion = ViewBug.getDiscussion(req, bs, up);
                                value = (discussion == null) ? "" : discussion.toString();
                            } else {
                                Field field = (Field) MainMenu.mFieldTable.get(id);
                                value = Report.getFieldValue(req, bm, up, ci.getHashtable(ConfigInfo.PRIORITY), field, id.intValue(), false, bs);
                            }
                        } else {
                            uf = bm.getField(id.doubleValue() - 100);
                            // User-field text is escaped unless it contains the FIT_TINY marker,
                            // and is then passed through fixDescription.
                            String text = uf == null ? null : (String) bs.getUserField(uf);
                            if (uf != null)
                                value = ModifyBug.fixDescription(text == null || text.indexOf(HtmlDescription.FIT_TINY) >= 0 ? text : escapeHtml(text));
                        }
                        // Fields 22, 21, 20, 2 and 23, plus text-area user fields, go as headed
                        // paragraphs into the bottom part. All other fields go into the two-column
                        // table at the top.
                        if (id.intValue() == 22 || id.intValue() == 21 || id.intValue() == 20 || id.intValue() == 2 || id.intValue() == 23 ||
                                (uf != null && uf.mType == UserField.TEXTAREA_TYPE)) {
                            bottom.append("<h3>" + bm.getFieldName(id) + ":</h3><p>" + value + "<p>");
                        } else {
                            // The top table holds two label/value pairs per row, and a new row
                            // opens at each even tdCount. The field at index 0 gets a full-width
                            // row and counts as two cells, so the next field starts a fresh pair.
                            if (tdCount % 2 == 0) {
                                if (tdCount > 0) top.append("</tr>");
                                top.append("<tr>");
                            }
                            String name = bm.getFieldName(id);
                            name = fixName(name);
                            if (f == 0) {
                                top.append("<td class=underline>" + name + ":</td><td colspan=3>" + value + "</td></tr><tr>");
                                tdCount++;
                            } else
                                top.append("<td class=underline>" + name + ":</td><td>" + value + "</td>");
                            tdCount++;
                        }
                    }
                    // This closes the last row only if at least one cell was written.
                    if (tdCount > 0)
                        top.append("</tr>");
                    String value = "";
                    String name = "";
                    if (headingFieldId < 100) {
                        Field field = (Field) MainMenu.mFieldTable.get(headingFieldId);
                        value = Report.getFieldValue(req, bm, up, ci.getHashtable(ConfigInfo.PRIORITY), field, headingFieldId, false, bs);
                        name = bm.getFieldName(groupingFieldId);
                    } else {
                        UserField uf = bm.getField(headingFieldId - 100);
                        value = (String) bs.getUserField(uf);
                        name = UserField.getNameTranslation(req, uf);
                        if (uf.mType == UserField.TEXTAREA_TYPE)
                            value = "choose non-text field";
                    }
                    // The heading field's value is cut to 50 characters plus "..." and inserted as
                    // the first row of the top table.
                    if (name != null && value != null) {
                        if (value.length() > 50) value = value.substring(0, 50) + "...";
                        top.insert(0, "<tr><td class='label red underline'>" + fixName(bm.getFieldName(new Integer(headingFieldId))) + ":</td><td colspan=3 class=red>" + (headingFieldId < 100 ? value : escapeHtml(value)) + "</td></tr>");
                    }
                    top.append("<tr>");
                    // On this host, user field 16 is shown instead of the assignee.
                    if ("reports.customer.example".equals(props0.get("externalHostname"))) {
                        UserField uf = bm.getField(16d);
                        value = (String) bs.getUserField(uf);
                        name = UserField.getNameTranslation(req, uf);
                        top.append("<td class=underline>" + fixName(name) + "</td><td>" + escapeHtml(value) + "</td>");
                    } else {
                        top.append("<td class=underline><SUB sColumnAssignedTo>:</td><td>" + bs.mCurrentAssignedTo + "</td>");
                    }
                    top.append("<td class=underline><SUB sColumnStatus>:</td><td>" + bs.mCurrentStatus + "</td>");
                    value = "";
                    name = "";
                    if (groupingFieldId < 100) {
                        Field field = (Field) MainMenu.mFieldTable.get(groupingFieldId);
                        value = Report.getFieldValue(req, bm, up, ci.getHashtable(ConfigInfo.PRIORITY), field, groupingFieldId, false, bs);
                        name = bm.getFieldName(groupingFieldId);
                    } else {
                        UserField uf = bm.getField(groupingFieldId - 100);
                        value = (String) bs.getUserField(uf);
                        name = UserField.getNameTranslation(req, uf);
                    }
                    if (name != null && value != null && value.length() > 0)
                        top.append("<td class=underline>" + name + ":</td><td>" + (groupingFieldId < 100 ? value : escapeHtml(value)) + "</td>");

                    top.append("</tr>");
                    details.append("<div class='details'>");
                    // Only the first detail block of a section shows its heading on screen. Later
                    // blocks repeat it with the print-only class, so each printed page has a
                    // heading.
                    if (count++ == 1)
                        details.append("<h2>" + heading + "</h2>");
                    else
                        details.append("<h2 class=print-only>" + heading + "</h2>");
                    details.append("<div class=border style='width: 100%; display: inline-block;'>");
                    details.append("<div style='width:100px; display: inline-block; float:left'>");
                    details.append("<table cellspacing=0 cellpadding=0 style='xwidth:50%;'>" + top + "</table>");
                    details.append("</div>");
                    details.append("<div style='xwidth: 10%; display: inline; float:right; vertical-align: top;'>");
                    details.append("<table Xborder=1 valign=top align=right style='width:10%; vertical-align: top;'>");
                    details.append("<tr><td class='label underline'><SUB sColumnBugId>:</td><td align=right>" + bs.mId + "</td>");
                    details.append("<tr><td class=underline><SUB sColumnDateEntered>:</td><td align=right>" + ModifyBug.fixDate(bs.mDateEntered, up) + "</td>");
                    name = HttpHandler.subst("<SUB sColumnElapsedTime>", req, null);
                    details.append("<tr><td class=underline>" + fixName(name) + ":</td><td align=right>" + bs.mElapsedTime + "</td>");
                    details.append("</table><div style='Xclear:both'></div>");
                    details.append("</div>");
                    details.append("</div>");
                    details.append("<div style='margin: 20px;'>" + bottom + "</div>");
                    details.append("</div>");

                    // Each bug ends with a page break, so printed output gives one bug per page.
                    details.append("<DIV style='height:10px; page-break-after:always'></DIV>");
                }
            }
        }
        // Integer division gives whole days: 25 days over 4 bugs shows 6. With no bugs, the
        // average is 0 instead of a division by zero.
        int averageDaysOpen = total > 0 ? totalDays / total : 0;
        summary.append("<tr><td style='border-top: 1px solid black;'>Total</td><td class=center style='border-top: 1px solid black;'>" + total + "</td>" + "<td>Average Days Open:</td><td>" + averageDaysOpen + "</td>" + "</tr>");
        summary.append("</table>");
        summary.append("</div>");
        summary.append("<DIV style='height:10px; page-break-after:always'></DIV>");

        if (groupingHash.size() <= 1) summary = new StringBuffer();

    }

    /**
     * String.valueOf turns null into the text "null". The ampersand is replaced first so the
     * entities added afterwards are not escaped again.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Label renames apply only when externalHostname equals that one host. On any other host the
     * name is returned unchanged.
     */
    public String fixName(String name) {
        Properties props0 = ContextManager.getGlobalProperties(0);
        if ("reports.customer.example".equals(props0.get("externalHostname"))) { //fix column names in report
            name = Util.replaceString(name, "CompanyName", "Company");
            name = Util.replaceString(name, "ModelNum", "Model Number");
            name = Util.replaceString(name, "ModelFam", "Model Family");
            name = Util.replaceString(name, "Elapsed Time", "Days Open");
            name = Util.replaceString(name, "Assigned to Name", "Assigned Advocate");
        }
        return name;
    }
}
