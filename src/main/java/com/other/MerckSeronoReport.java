/*
 * Builds progress reports over the systems in the current context and answers one AJAX check
 * against punch items. process does one of three things: it answers a checkPunch query, writes the
 * three reports as CSV, or stacks them as HTML rows in one table, which can also be wrapped as a
 * Word or Excel download. The two generate methods walk the filtered system list and count into
 * Hashtables keyed by side value. They pass those counts either to the chart builder or to the
 * matching create…Table method, which renders HTML cells or quoted CSV cells through
 * writeValueCSV. updateOwnerFieldsIfNeeded stands apart from reporting: it reloads one record,
 * copies three source fields into their groups of owner fields and stores the record.
 */
package com.other;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Action whose process entry point reads checkPunch and display from the request and leaves its
 * result in req.mCurrent under AJAXRESPONSE, RAW or TABLE.
 */
public class MerckSeronoReport implements Action {
    public static int mStage0Field1 = 21;
    public static int mStage0Field2 = 99;
    public static int mStage0Field3 = 22;
    public static int mStageAField = 109;
    public static int mStageBField = 110;
    public static int mStageCField = 111;
    public static int mStageDField = 112;
    public static int mStageEField = 113;
    public static int mStageFField = 114;
    /**
     * User-field numbers read from each system. They also pick the value list and label of a phase
     * report: HANDOVER gives HANDOVER_VALS and the "Handover Priority Group" label, any other
     * field gives PROJECTAREA_VALS and "Project Area".
     */
    public static int HANDOVER = 106;
    public static int PROJECTAREA = 105;

    /**
     * Hashtable key for a side value's overall count in the regular report; it differs from every
     * handover value and every "-total" key, so it cannot collide with a column count.
     */
    public static final String TOTAL = "###TOTAL###";  
    /**
     * Order matters: a status's index here is how many cumulative phase columns it fills, and
     * status names are matched exactly, so "Phase 0" (index 0) fills none and "Phase F" (index 6)
     * fills six.
     */
    public static String[] STAGES = new String[] {
            "Phase 0",
            "Phase A",
            "Phase B",
            "Phase C",
            "Phase D",
            "Phase E",
            "Phase F"
    };
    /**
     * Only systems whose handover field equals one of these strings exactly are counted; the order
     * sets row order in the phase report and column order in the regular report.
     */
    public static String[] HANDOVER_VALS = new String[] {
            "1",
            "2",
            "3",
            "4",
            "1Q",
            "1-MHold",
            "1-GMP"
    };
    /**
     * Row values of the regular report, and of the phase report whenever its field is not
     * HANDOVER; systems with any other project area are left out.
     */
    public static String[] PROJECTAREA_VALS = new String[] {
            "USP",
            "DSP",
            "TecFac",
            "NEW BUILD"
    };
    
    public MerckSeronoReport() {
    }
    
    /**
     * Dispatches on the request: a non-empty checkPunch attribute wins over any display value,
     * then "export" returns CSV, and everything else builds the HTML table.
     */
    public void process(Request req) {
        
        StringBuffer sb = new StringBuffer();

        String checkPunch = req.getAttribute("checkPunch");
        // AJAX path: answers OK when no open punch item matches the given system, NODICE when at
        // least one does, and ERROR when anything throws.
        if(checkPunch.length() > 0){
            // Set before the lookup so that the ERROR answer is also rendered by the dashboard
            // AJAX page.
            req.mCurrent.put("page","com.other.DashboardAjax");
            //check if an open punch matching this system exists yet
            String ret = "OK";
            try{
                // A non-numeric id throws NumberFormatException here, which ends in the ERROR
                // answer.
                int i = Integer.parseInt(checkPunch);
                BugManager systemBm = ContextManager.getBugManager(0);
                BugStruct bs = systemBm.getBug(i);
                //Deny the change if a matching open punch exists.
                
                BugManager punchBm = ContextManager.getBugManager(1);
                // The filter runs on the punch context (manager 1), while the system record comes
                // from manager 0.
                FilterStruct fs = new FilterStruct(1);
                Vector value = new Vector();
                
                // Each block pairs a punch field with a system field: punch 22 ← system 100, 23 ←
                // 101, 24 ← 102, 1 ← 103, 27 ← 180, and punch 8 ← the system's current status.
                UserField uf = punchBm.getField(22.0);
                value.addElement(bs.getUserField(100));
                // A clone is passed so that clearing value for the next field cannot alter a
                // vector the filter already holds.
                fs.setUserField(uf,(Vector)value.clone());
                
                uf = punchBm.getField(23.0);
                value.clear();
                value.addElement(bs.getUserField(101));
                fs.setUserField(uf,(Vector)value.clone());

                uf = punchBm.getField(24.0);
                value.clear();
                value.addElement(bs.getUserField(102));
                fs.setUserField(uf,(Vector)value.clone());

                uf = punchBm.getField(1.0);
                value.clear();
                value.addElement(bs.getUserField(103));
                fs.setUserField(uf,(Vector)value.clone());

                uf = punchBm.getField(27.0);
                value.clear();
                value.addElement(bs.getUserField(180));
                fs.setUserField(uf,(Vector)value.clone());

                uf = punchBm.getField(8.0);
                value.clear();
                value.addElement(bs.mCurrentStatus);
                fs.setUserField(uf,(Vector)value.clone());
                
                // Closed punch items are excluded, so only open matches can cause a NODICE answer.
                fs.mHideClosed = true;

                Hashtable h = punchBm.getBugList();
                // Filters the whole punch list; any surviving entry is a match.
                Hashtable punchList = fs.filterBugs(h.elements(),null,null);
                if(punchList.size() > 0){
                    ret = "NODICE";
                }
            }catch(Exception ex){
                ExceptionHandler.handleException(ex);
                ret = "ERROR";
            }
            
            req.mCurrent.put("AJAXRESPONSE",ret);
            
            return;
        }
        
        //CSV export of all three reports
        if("export".equals(req.mCurrent.get("display"))){
            // The CSV starts with a full HTTP status and header block, and the three reports
            // follow it separated by blank lines, in the same order as the HTML view.
            sb.append(writeHeaderCSV());
            sb.append(generatePhaseReport(req,PROJECTAREA,true,false));

            sb.append("\n\n"+generatePhaseReport(req,HANDOVER,true,false));
            
            sb.append("\n\n"+generateRegularReport(req,PROJECTAREA,HANDOVER,true,false));
            req.mCurrent.put("RAW",sb.toString());
            return;
        }
        
        // Each generate call returns table rows only, so all three reports share this single outer
        // table.
        sb.append("<table border=1 style=\"border-style: none;\" width=100%>");
        
        
        // Borderless spacer row above the first report.
        sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
        
        sb.append(""+generatePhaseReport(req,PROJECTAREA,false,false));
        // After each report comes a row of links to the chart page; each link passes that report's
        // number and a chart type.
        sb.append("<tr height=40><td colspan=10 style=\"border-style: none;\"><a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=0&type=1\">View Current % Chart</a> &nbsp;&nbsp;&nbsp; <a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=0&type=2\">View Current Nb. Chart</a></td></tr>");

        sb.append(""+generatePhaseReport(req,HANDOVER,false,false));
        sb.append("<tr height=40><td colspan=10 style=\"border-style: none;\"><a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=1&type=1\">View Current % Chart</a> &nbsp;&nbsp;&nbsp; <a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=1&type=2\">View Current Nb. Chart</a></td></tr>");
        
        sb.append(""+generateRegularReport(req,PROJECTAREA,HANDOVER,false,false));
        sb.append("<tr height=40><td colspan=10 style=\"border-style: none;\"><a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=2&type=3\">View Total Nb. Chart</a> &nbsp;&nbsp;&nbsp; <a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=2&type=2\">View Current Nb. Chart</a></td></tr>");
        sb.append("</table>");
        
        String sDisplay = (String)req.mCurrent.get("display");
        Properties props = ContextManager.getGlobalProperties(req);
		String css = (String)props.get("styleName");
		String cssContents = new String();
        // Without braces this condition guards only the CSS assignment. The word, excel and
        // noheader checks below run for every display value, and cssContents stays empty unless
        // the display is one of those three.
        if(sDisplay != null && (sDisplay.compareTo("excel") == 0 || sDisplay.compareTo("word") == 0 || sDisplay.compareTo("noheader") == 0))
            cssContents = Report.getInlineCss(req,css);
            if(sDisplay != null && sDisplay.compareTo("word") == 0){
            	String content = cssContents.toString() + sb.toString();
                // Hand-built HTTP response: status line, an msword attachment header and a length
                // taken from the string's character count, then the inline CSS and the table as
                // the body.
                String data = HttpHandler.HTTP_OK + "Content-Type: application/msword\r\n" +
                			  "Content-Disposition: attachment; filename=report.doc\r\n" +
							  "Content-Length: " + content.length() + "\r\n\r\n" +
							  content.toString();
				req.mCurrent.put("RAW", data.toString());
                return;
            }else if(sDisplay != null && sDisplay.compareTo("excel") == 0){
            	String content = cssContents.toString() + sb.toString();
                // Same as the Word case, but with the Excel content type and a .xls file name.
                String data = HttpHandler.HTTP_OK + "Content-Type: application/vnd.ms-excel\r\n" +
											"Content-Disposition: attachment; filename=report.xls\r\n" +
											"Content-Length: " + content.length() + "\r\n\r\n" +
											content.toString();
				req.mCurrent.put("RAW", data.toString());
				return;
			}else if("noheader".equals(req.mCurrent.get("display"))){
				// noheader only switches the rendering page; it still falls through, so TABLE is
				// set as in the default case.
				req.mCurrent.put("page","com.other.MerckReportOnly");
			}
			req.mCurrent.put("TABLE", sb.toString());
    
    }
    

    
    /**
     * Counts occurrences in h: a missing key starts at 1, otherwise the stored Integer is replaced
     * by one that is higher by one.
     */
    public static void incrementKey(Hashtable h, String key){
        if(h.get(key) == null){
            h.put(key,new Integer(1));
        }else{
            Integer i = (Integer)h.get(key);
            h.put(key,new Integer(i.intValue() + 1));
        }
    }

    
    /**
     * Returns 0 for a null table or an absent key, so a side value that never got counts renders
     * as zeros instead of failing.
     */
    public static int getKey(Hashtable h, String key){
        if(h == null || h.get(key) == null){
            return 0;
        }else{
            Integer i = (Integer)h.get(key);
            return i.intValue();
        }
    }
    
    /**
     * Exact, case-sensitive match. A null val never matches because equals(null) is false, and an
     * empty array returns false.
     */
    public static boolean inArray(String[] vals, String val){
        int cnt = 0;
        for(cnt = 0; cnt < vals.length; cnt++){
            if(vals[cnt].equals(val)){
                return true;
            }
        }
        return false;
    }

    /**
     * Counts, per side value, how far each system has progressed through the phases. It returns a
     * chart when chart is true, and otherwise HTML or CSV rows from createPhaseTable. It returns
     * "" after any exception.
     */
    public static Object generatePhaseReport(Request req, int field, boolean csv, boolean chart){
        
        BugManager bm = ContextManager.getBugManager(req);
        ContextManager.getConfigInfo(req);
        SetDefinition sd = MainMenu.getSetDefinition(req);
        // Counts, per side value, the systems in total (index 0) and those that reached each phase (1..7)
        try{
            SetDefinition sd2 = (SetDefinition)sd.clone();
            // A set definition with no filter gets an empty one for the current context before the
            // list is fetched.
            if(sd2.mFilterStruct == null){
                sd2.mFilterStruct = new FilterStruct(bm.mContextId,false);
            }
            sd2.mBugComparer.setType(field+100);
                        
            Hashtable hpsgValues = new Hashtable();
            
            String[] sideValues = HANDOVER_VALS;
            if(field == HANDOVER){
                sideValues = HANDOVER_VALS;
            }else{
                sideValues = PROJECTAREA_VALS;
            }
        
            Vector buglist = bm.getBugList(sd2,req);
            for(int c = 0; c < buglist.size(); c++){
                BugStruct bs = (BugStruct)buglist.elementAt(c);
                // Trimmed before matching; a null field becomes "", which is in no value list, so
                // that system is skipped.
                String hspgValue = (String)bs.getUserField(field);
                if(hspgValue == null){
                    hspgValue = "";
                }else{
                    hspgValue = hspgValue.trim();
                }
                
                if(inArray(sideValues,hspgValue)){
                    if(hpsgValues.get(hspgValue) == null){
                        // Layout per side value: index 0 is the total number of systems, and index
                        // k (1..7) counts systems that got past stage k-1 of STAGES, with index 7
                        // meaning Phase F completed.
                        final int [] data = new int[8];
                        hpsgValues.put(hspgValue,data);
                    }
                    
                    final int[] stageValues = (int[])hpsgValues.get(hspgValue);
                    stageValues[0] += 1;  
                    
                    final String status = bs.mCurrentStatus;
                    int toincrement = 7;
                    int i;
                    // i ends as the index of the matching stage, or as 7 (STAGES.length) when the
                    // status matches none.
                    for (i = 0; i < STAGES.length; i++){
                        if(STAGES[i].equals(status)){
                            break;
                        }
                    }
                    // Phase 0 is marked -1 so the loop below adds nothing; the system still counts
                    // in index 0.
                    if(i == 0){
                        toincrement = -1;
                    }else{
                        toincrement = i;
                    }
                    
                 
                    // A Phase F system with fields 182, 184, 94 and 95 all set counts as complete
                    // and also fills index 7; without them it stops at index 6.
                    if(bs.mCurrentStatus.equals(STAGES[6])/*Phase F*/){
                        Object d1 = bs.getUserField(182);
                        Object d2 = bs.getUserField(184);
                        Object d3 = bs.getUserField(94);
                        Object d4 = bs.getUserField(95);
                        if(d1 != null && d2 != null && d3 != null && d4 != null){
                            toincrement = 7;
                        }
                    }
                    
                    // Fills every index from toincrement down to 1. For example, status "Phase C"
                    // gives 3 and adds one to indexes 3, 2 and 1, while an unlisted status gives 7
                    // and fills all seven.
                    if(toincrement >= 0){
                        while(toincrement > 0){
                            stageValues[toincrement] += 1;
                            toincrement--;
                        }
                    }
                    hpsgValues.put(hspgValue,stageValues);
                }
            }

            if(chart){
                return com.other.MerckSeronoChart.buildChart(req,hpsgValues,sideValues,sideValues.length,STAGES);
            }else{
                return createPhaseTable(req,field,csv,sideValues,hpsgValues);
            }
        }catch(Exception ex){
            ExceptionHandler.handleException(ex);
        }
        
        return "";
    }
    
    /**
     * Renders one phase report as rows: a header row, one row per value in sideValues in that
     * order, then a TOTAL row. Each row holds the system count followed by a percentage and count
     * pair for each of the seven stage columns.
     */
    public static String createPhaseTable(final Request req, int field, boolean csv, String[] sideValues, Hashtable hpsgValues){
        
        try{
            StringBuffer sb = new StringBuffer();
            
            //Write headers
            if(!csv){
                // The header labels are shifted by one against the data: column "0" shows index 1
                // (past Phase 0), and column "F" shows index 7 (completed).
                sb.append("<tr><td colspan=2  width=15%><b>Phase</b></td>");
                sb.append("<td colspan=2 align=center><b>0</b></td>");
                sb.append("<td colspan=2 align=center><b>A</b></td>");
                sb.append("<td colspan=2 align=center><b>B</b></td>");
                sb.append("<td colspan=2 align=center><b>C</b></td>");
                sb.append("<td colspan=2 align=center><b>D</b></td>");
                sb.append("<td colspan=2 align=center><b>E</b></td>");
                sb.append("<td colspan=2 align=center><b>F</b></td></tr>");
            }else{
                // The empty cells stand in for the HTML colspan=2, so the labels line up over the
                // percentage and count pairs.
                sb.append("Phase,,0,,A,,B,,C,,D,,E,,F");
            }
            if(field == HANDOVER){
                if(!csv){
                    sb.append("<tr><td align=center><b>Handover<BR>Priority Group</b></td>");
                }else{
                    sb.append("\nHandover Priority Group");
                }
            }else{
                if(!csv){
                    sb.append("<tr><td align=center><b>Project Area</b></td>");
                }else{
                    sb.append("\nProject Area");
                }
            }

            //Number of systems per group
            if(!csv){
                sb.append("<td align=center><b>Number of<br>Systems /<br>Subsystems</b></td>");
            }else{
                sb.append("," + writeValueCSV(req,"Number of Systems / Sub Systems"));
            }
            
            //Stages Headers
            for(int i = 0; i < STAGES.length; i++){
                if(!csv){
                    sb.append("<td align=center><b>Current<br>%</b></td>");
                    sb.append("<td align=center><b>Current<br>Nb.</b></td>");
                }else{
                    sb.append("," + writeValueCSV(req,"Current %"));
                    sb.append("," + writeValueCSV(req,"Current Nb."));
                }
            }
            
            if(!csv){    
                sb.append("</tr>");
            }
            
            int[] totals = new int[8];
            for(int c = 0; c < sideValues.length; c++){
                
                Object value = sideValues[c];
                
                int[] data = (int[])hpsgValues.get(value);
                
                // A side value with no matching systems gets a zero array, so every value in the
                // list still gets a row.
                if(data == null){
                    data = new int[8];
                }
                
                // An empty value would render as an empty cell, so a non-breaking space is written
                // instead, in CSV as well.
                if(value.toString().length() == 0){
                    value = "&nbsp;";
                }
                
                if(!csv){
                    sb.append("<tr><td>" + value + "</td>");
                }else{
                    sb.append("\n" + writeValueCSV(req,""+value));
                }
                
                double total = data[0];
                
                for(int i = 0; i < data.length; i++){
                    
                    // Index 0 is the group size, so it gets a count but no percentage.
                    if(i > 0){//Skip first
                        double current = data[i];
                        String percentage = "0";
                        // Every cumulative count is at most data[0], so a non-zero count means
                        // total is non-zero and the division is safe. For example, 2 of 3 systems
                        // gives Math.round(66.67), which is 67.
                        if(current != 0){
                            percentage = ""+(int)Math.round(current / total * 100);
                        }
                        if(!csv){
                            sb.append("<td align=right>" + percentage + "</td>");
                        }else{
                            sb.append("," + writeValueCSV(req,""+percentage));
                        }
                    }
                    if(!csv){
                        sb.append("<td align=right>" + data[i] + "</td>");
                    }else{
                        sb.append("," + writeValueCSV(req,""+data[i]));
                    }
                    // Adds up each index over all side values for the TOTAL row.
                    totals[i] += data[i];
                }
            }
            if(!csv){
                sb.append("<tr><td><b>TOTAL</b></td>");
            }else{
                sb.append("\n"+writeValueCSV(req,"TOTAL"));
            }
            
            double total = totals[0];
            for(int i = 0; i < totals.length; i++){
                if(i > 0){//Skip first
                    double current = totals[i];
                    String percentage = "0";
                    if(current != 0){
                        // The TOTAL row truncates instead of rounding, so 2 of 3 shows 66 here
                        // while a group row shows 67.
                        percentage = "" + (int)(current / total * 100);
                    }
                    if(!csv){
                        sb.append("<td align=right><b>" + percentage + "</b></td>");
                    }else{
                        sb.append("," + writeValueCSV(req,""+percentage));
                    }
                }
                if(!csv){
                    sb.append("<td align=right><b>" + totals[i] + "</b></td>");
                }else{
                    sb.append("," + writeValueCSV(req,""+totals[i]));
                }
            }
            if(!csv){
                sb.append("</tr>");
            }else{
                sb.append("\n");
            }
            
            return sb.toString();
        }catch(Exception ex){
            ExceptionHandler.handleException(ex);
        }
        
        return "";
    }

    /**
     * Counts, per project area and handover value, all systems and completed ones. The value lists
     * are always PROJECTAREA_VALS for rows and HANDOVER_VALS for columns, whatever fields are
     * passed. It returns a chart or createRegularTable's rows, or "" after any exception.
     */
    public static Object generateRegularReport(Request req, int fieldSide, int fieldTop, boolean csv, boolean chart){
        
        BugManager bm = ContextManager.getBugManager(req);
        ContextManager.getConfigInfo(req);
        SetDefinition sd = MainMenu.getSetDefinition(req);
        // Counts, per side value and column value, all systems and the completed ones
        try{
            SetDefinition sd2 = (SetDefinition)sd.clone();
            if(sd2.mFilterStruct == null){
                sd2.mFilterStruct = new FilterStruct(bm.mContextId,false);
            }
            sd2.mBugComparer.setType(fieldSide+100);
                        
            Hashtable hpsgValues = new Hashtable();
            
            String[] sideValues = PROJECTAREA_VALS;                
            String[] columnHeaders = HANDOVER_VALS;
            
            Vector buglist = bm.getBugList(sd2,req);
            for(int c = 0; c < buglist.size(); c++){
                BugStruct bs = (BugStruct)buglist.elementAt(c);
                
                String hspgValue = (String)bs.getUserField(fieldSide);
                // Unlike the side value, the column value is not trimmed, so " 2" does not match
                // "2"; a null never matches.
                String columnValue = (String)bs.getUserField(fieldTop);
                
                if(hspgValue == null){
                    hspgValue = "";
                }else{
                    hspgValue = hspgValue.trim();
                }
                
                // Both values must be listed, otherwise the system is counted nowhere, not even in
                // the side total.
                if(inArray(sideValues,hspgValue) && inArray(columnHeaders,columnValue)){
                    if(hpsgValues.get(hspgValue) == null){
                        hpsgValues.put(hspgValue,new Hashtable());
                    }
                    
                    final Hashtable columnValues = (Hashtable)hpsgValues.get(hspgValue);
                    // Each side value's table holds three kinds of key: TOTAL for all its systems,
                    // "<col>-total" for all its systems in that column, and "<col>" for the
                    // completed ones in that column.
                    incrementKey(columnValues,TOTAL);
                    incrementKey(columnValues,columnValue+"-total");
                    
                    Object d1 = bs.getUserField(182);
                    Object d2 = bs.getUserField(184);
                    Object d3 = bs.getUserField(94);
                    Object d4 = bs.getUserField(95);
                    // Fields 182, 184, 94 and 95 all being set counts as completed. A "Closed"
                    // status below counts as completed only when those fields are not all set,
                    // so a system that meets both conditions is counted once.
                    if (d1 != null && d2 != null && d3 != null && d4 != null) {
                        incrementKey(columnValues,columnValue);
                    }
                    hpsgValues.put(hspgValue,columnValues);
                  
                    // Example: a Closed project area "USP" system with handover "2" and field 95
                    // unset adds one each to TOTAL, "2-total" and "2" under "USP".
                    if(bs.mCurrentStatus.equals("Closed") && !(d1 != null && d2 != null && d3 != null && d4 != null)){
                        incrementKey(columnValues,columnValue);
                        hpsgValues.put(hspgValue,columnValues);
                    }
                }
            }

            if(chart){
                return com.other.MerckSeronoChart.buildChart(req,hpsgValues,sideValues,sideValues.length,HANDOVER_VALS);
            }else{
                return createRegularTable(req,fieldSide,fieldTop,csv,sideValues,hpsgValues,columnHeaders);
            }
        }catch(Exception ex){
            ExceptionHandler.handleException(ex);
        }
        
        return "";
    }
    
    /**
     * Renders the cross report: two header rows, one row per project area, then a TOTAL row. For
     * each handover column it shows the total and the completed ("Current") count.
     */
    public static String createRegularTable(Request req, int fieldSide, int fieldTop, boolean csv, String[] sideValues, Hashtable hpsgValues, String[] columnHeaders){
        MainMenu.getSetDefinition(req);
        try{
            StringBuffer sb = new StringBuffer();
            
            // The first row labels the handover columns, each spanning its Total and Current pair;
            // CSV uses empty cells for the span.
            if(!csv){
                sb.append("<tr><td colspan=2 width=15%><b>Handover Priority Group</b></td>");
            }else{
                sb.append(writeValueCSV(req,"Handover Priority Group") + ",,");
            }
            for(int i = 0; i < columnHeaders.length; i++){
                if(!csv){
                    sb.append("<td colspan=2 align=center><b>" + columnHeaders[i] + "</b></td>");
                }else{
                    sb.append(writeValueCSV(req,columnHeaders[i]) + ",,");
                }                
                
            }
            
            
            if(!csv){
                sb.append("</tr>");
            }else{
                sb.append("\n");
            }
            
            //Write headers
            if(fieldSide == HANDOVER){
                if(!csv){
                    sb.append("<tr><td align=center><b>Handover<BR>Priority Group</b></td>");
                }else{
                    sb.append(writeValueCSV(req,"Handover Priority Group") + ",");
                }
            }else{
                if(!csv){
                    sb.append("<tr><td align=center><b>Project Area</b></td>");
                }else{
                    sb.append(writeValueCSV(req,"Project Area")+",");
                }
            }

            //Number of systems per group
            if(!csv){
                sb.append("<td align=center><b>Number of<br>Systems /<br>Subsystems</b></td>");
            }else{
                sb.append(writeValueCSV(req,"Number of Systems / Sub Systems"));
            }
            
            //Column Headers
            for(int i = 0; i < columnHeaders.length; i++){
                if(!csv){
                    sb.append("<td align=center><b>Total<br>Nb.</b></td>");
                    sb.append("<td align=center><b>Current<br>Nb.</b></td>");
                }else{
                    sb.append("," + writeValueCSV(req,"Total Nb."));
                    sb.append("," + writeValueCSV(req,"Current Nb."));
                }
            }
            
            
            if(!csv){
                sb.append("</tr>");
            }
            
            // Index 0 of currentTotals holds the grand system count, and index j+1 holds the
            // per-column sums for columnHeaders[j]; totals uses only indexes 1 and up.
            int[] currentTotals = new int[columnHeaders.length+1];
            int[] totals = new int[columnHeaders.length+1];
            for(int i = 0; i < sideValues.length; i++){
                
                Object value = sideValues[i];
                
                // Null for a project area with no counted systems; getKey turns every lookup on it
                // into 0.
                Hashtable columnValues = (Hashtable)hpsgValues.get(value);
                
                if(value.toString().length() == 0){
                    value = "&nbsp;";
                }
                
                if(!csv){
                    sb.append("<tr><td>" + value + "</td>");
                }else{
                    sb.append("\n" + writeValueCSV(req,""+value));
                }
                
                final int totalInt = getKey(columnValues,TOTAL);
                final double total = totalInt;
                if(!csv){
                    sb.append("<td align=right>" + totalInt + "</td>");
                }else{
                    sb.append("," + writeValueCSV(req,""+totalInt));
                }
                currentTotals[0] += totalInt;
                
                for(int j = 0; j < columnHeaders.length; j++){
                    final int count = getKey(columnValues,columnHeaders[j]);
                    final int valueTotal = getKey(columnValues,columnHeaders[j] + "-total");
                    
                    if(!csv){
                        sb.append("<td align=right>" + valueTotal + "</td>");
                        sb.append("<td align=right>" + count + "</td>");
                    }else{
                        sb.append("," + writeValueCSV(req,""+valueTotal));
                        sb.append("," + writeValueCSV(req,""+count));
                    }
                    
                    currentTotals[j+1] += count;
                    totals[j+1] += valueTotal;
                }
            }
            if(!csv){
                sb.append("<tr><td><b>TOTAL</b></td>");
            }else{
                sb.append("\n"+writeValueCSV(req,"TOTAL"));
            }
            
            // The TOTAL row mirrors the data rows: first the grand count, then for each column its
            // total followed by its completed count.
            double total = currentTotals[0];
            for(int i = 0; i < currentTotals.length; i++){
                if(i > 0){//Skip first
                    double current = currentTotals[i];
                    String percentage = "0";
                    if(current != 0){
                        percentage = "" + (int)(current / total * 100);
                    }
                    
                    if(!csv){
                        sb.append("<td align=right><b>" + totals[i] + "</b></td>");
                    }else{
                        sb.append("," + writeValueCSV(req,""+totals[i]));
                    }
                }
                if(!csv){
                    sb.append("<td align=right><b>" + currentTotals[i] + "</b></td>");
                }else{
                    sb.append("," + writeValueCSV(req,""+currentTotals[i]));
                }
            }
            if(!csv){
                sb.append("</tr>");
            }else{
                sb.append("\n");
            }
            
            return sb.toString();
        }catch(Exception ex){
            ExceptionHandler.handleException(ex);
        }
        
        return "";
    }
    
    /**
     * HTTP status line and CSV headers that the export path puts before the report text in RAW.
     */
    public static String writeHeaderCSV(){
            return HttpHandler.HTTP_OK +
                "Content-Type: text/x-csv\r\n" +
                "Content-Disposition: filename=file.csv\r\n" +
                "\r\n";
    }
    
    /**
     * Quotes one cell after Export.fixCSV. Excel conversion applies only when the request's
     * convertForExcel parameter is exactly "on".
     */
    public static String writeValueCSV(Request req,String value){
        boolean convertForExcel = false;
        if("on".equals(req.mCurrent.get("convertForExcel"))){
            convertForExcel = true;
        }
        return "\"" + Export.fixCSV(req,value,convertForExcel) + "\"";
    }
    
    // Makes sure the owner fields are up to date
    public static void updateOwnerFieldsIfNeeded(BugStruct bs) {
        // Works on a freshly loaded copy of the record, looked up by id through the manager of the
        // record's own context.
        final BugManager bm = ContextManager.getBugManager(bs.mContextId);
        try
        {
        	bs = bm.loadBug(bs.mId);
        }
        catch(Exception ex)
        {
        	ExceptionHandler.handleException(ex);
        	// Stops before any write if the record cannot be loaded.
        	return;
        }
        
        boolean changed = false;
        
        final Object tec = bs.getUserField(2);
        
        final Object qa = bs.getUserField(98);
        final Object ops = bs.getUserField(172);
        
        // The value in field 172 goes to fields 206–210 and 181.
        changed = updateOwnerFieldIfNeeded(bs, ops, 206) ? true : changed;
        changed = updateOwnerFieldIfNeeded(bs, ops, 207) ? true : changed;
        changed = updateOwnerFieldIfNeeded(bs, ops, 208) ? true : changed;
        changed = updateOwnerFieldIfNeeded(bs, ops, 209) ? true : changed;
        changed = updateOwnerFieldIfNeeded(bs, ops, 210) ? true : changed;
        changed = updateOwnerFieldIfNeeded(bs, ops, 181) ? true : changed;
        
        // The value in field 98 goes to fields 211–215 and 183.
        changed = updateOwnerFieldIfNeeded(bs, qa, 211) ? true : changed;
        changed = updateOwnerFieldIfNeeded(bs, qa, 212) ? true : changed;
        changed = updateOwnerFieldIfNeeded(bs, qa, 213) ? true : changed;
        changed = updateOwnerFieldIfNeeded(bs, qa, 214) ? true : changed;
        changed = updateOwnerFieldIfNeeded(bs, qa, 215) ? true : changed;
        changed = updateOwnerFieldIfNeeded(bs, qa, 183) ? true : changed;
        
        // The value in field 2 goes to fields 235, 226–229 and 7.
        changed = updateOwnerFieldIfNeeded(bs, tec, 235) ? true : changed;
        changed = updateOwnerFieldIfNeeded(bs, tec, 226) ? true : changed;
        changed = updateOwnerFieldIfNeeded(bs, tec, 227) ? true : changed;
        changed = updateOwnerFieldIfNeeded(bs, tec, 228) ? true : changed;
        changed = updateOwnerFieldIfNeeded(bs, tec, 229) ? true : changed;
        changed = updateOwnerFieldIfNeeded(bs, tec, 7) ? true : changed;
        
        try
        {
        		// Stores the reloaded record and then calls addBug with it; an exception from
        		// either goes to the exception handler and is not thrown further.
        		bm.storeBug(bs);
        		bm.addBug(bs);
        }
        catch(Exception ex)
        {
        	ExceptionHandler.handleException(ex);
        }
    }
    
    /**
     * Copies correctValue into field when it differs, and returns whether it wrote. A null source
     * leaves the field as it is.
     */
    public static boolean updateOwnerFieldIfNeeded(BugStruct bs, Object correctValue, int field)
    {
    	if (correctValue == null) {
    		return false;
    	}
    	
        // The comparison runs on correctValue, so an unset target field counts as different and
        // gets filled.
        if (!correctValue.equals(bs.getUserField(field)))
        {
        	bs.setUserField(new Integer(field), correctValue);
        	return true;
        }
        else
        {
        	return false;
        }
    }
}
