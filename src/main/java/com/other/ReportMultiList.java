/*
 * Renders a grouped HTML report of bugs, in which up to three chosen heading fields split the
 * items into nested groups, and writes the report's settings as hidden form inputs so the page can
 * be submitted again. renderQuickReport reads the request, sets the sort types on sd2's comparer,
 * fetches the item list, and fills one Hashtable per heading level. Each table maps a field value
 * to the ids filed under it, plus per-value totals and chart counts. addNextGrouping then walks
 * those tables recursively, intersecting id lists level by level, and writes one table per leaf
 * group into the buffer. Chart data and heading labels go back to the caller through req.mCurrent,
 * not through the returned string.
 */
package com.other;

import selroria.custom.anritsu.DashboardOrders;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ReportMultiList {

	/**
	 * Prepares a field value for bucketing. A Vector (a multi-valued field) becomes a list of all
	 * its elements, and anything else becomes a one-element list, so a bug is filed under every
	 * value it holds. A non-Vector that is not a String fails the cast, and null yields a list
	 * holding one null.
	 */
	public static ArrayList listFromFieldValue(Object o)
	{
		ArrayList<String> list = null;

		if (o instanceof Vector) {
			list = new ArrayList((Vector)o);
		}
		else {
			list = new ArrayList();
			list.add((String)o);
		}

		return list;
	}

	/**
	 * Recursively renders the groups for heading level d. bh[d] maps each heading value to its
	 * ids, and groupList carries the ids already selected by the outer levels (null at the top).
	 * Only the last level (d == len-1) writes HTML; earlier levels just narrow the id set and
	 * recurse, so each leaf table holds the items matching one value at every level.
	 */
	public static void addNextGrouping(Request req, BugManager bm, ConfigInfo ci, int len, int d, StringBuffer sb, 
			Hashtable[] tbh, Hashtable[] bh, Vector groupList, UserProfile up, int colspan, Vector allColumns, Vector columns, Hashtable attr, 
			SetDefinition sd2, boolean bUseName, boolean disableColorCodes, int linkColumn)
	{
		Hashtable h = bh[d];

		// The reserved totals entry shares this table with the value buckets, which is why it is
		// skipped below.
		Enumeration e = new SortedEnumeration(h.keys());
		while (e.hasMoreElements()) {
			String nStr = (String)e.nextElement();

			if ("ReportTotalsByHeaderValue".equals(nStr)) {
				continue;
			}

			Vector nV = (Vector)h.get(nStr);

			Vector combined;
			// The intersection keeps groupList's order and only ids also in this value's bucket.
			// Example: with bh[0] {Open:[1,2], Closed:[3]} and bh[1] {High:[1,3], Low:[2]}, under
			// Open High gets [1] and Low gets [2]; under Closed High gets [3] and Low gets []. The
			// empty one still yields a table with a header row and no item rows.
			if (groupList == null) {
				combined = (Vector)nV.clone();
			}
			else {
				combined = new Vector();

				for (int i = 0; i < groupList.size(); i++) {
					Long id = (Long)groupList.elementAt(i);
					if (nV.contains(id)) {
						combined.addElement(id);
					}
				}
			}

			String urlappend = (String)req.mCurrent.get("urlappend");

			// With no headings the caller passes len 0, so d < -1 fails and level 0 is rendered
			// directly from its single " " group.
			if (d < len-1) {
				addNextGrouping(req, bm, ci, len, d+1, sb, tbh, bh, combined, up, colspan, allColumns, columns, attr, sd2, bUseName, disableColorCodes, linkColumn);
			}
			else {
				SimpleDateFormat sdf_d = ModifyBug.getShortDateFormat(up);
				SimpleDateFormat sdf_dt = ModifyBug.getShortDateTimeFormat(up);


				String cellStyle = "";	// CSS style as meant for CELLS
				String extraTableStyle = "";

				// Any non-empty value narrows the table here, while renderQuickReport only echoes
				// the flag when it equals "on".
				if (req.getAttribute("removeFullWidth").length() > 0) {
					extraTableStyle += "width: 50px !important;";		// have to !important
				}

				if ("on".equals(req.getAttribute("fixedLayout"))) {
					extraTableStyle += "table-layout: fixed";
					cellStyle += "overflow: hidden;";
				}
				// set the width of a column
				String defColWidth = EditColumn.DEFAULT_COLUMN_WIDTH;
				if (req.getAttribute("defColWidth").length() > 0) {
					defColWidth = req.getAttribute("defColWidth");				// requested default column width
				}
				// The width goes through escapeCss, so a ';' or '}' is written as a CSS hex escape
				// instead of ending the declaration; "120px;" becomes "120px\3b ".
				cellStyle += "width:"+escapeCss(defColWidth)+";";

				// This style block is emitted once per leaf group, with the same rules each time.
				sb.append("<style TYPE=\"text/css\">.reports td, .reports th {"+cellStyle+"}</style>\n");

				Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);

				String sTotal = "";

				// Only the innermost heading value labels the leaf table; outer values do not
				// appear here.
				sb.append("<DIV class=reportheader"+(d+1)+">" + escapeHtml(nStr)  +sTotal + "</DIV>\n");
				sb.append("<table style=\"" + extraTableStyle + "\" class=\"reports skinBackground"+bm.mContextId+" rounded-corners-top\" border=0 cellspacing=0>\n");
				String header = MainMenu.generateBugHeader(req, allColumns, attr, urlappend, sd2, true);
				sb.append(header);

				// count is the row index passed to generateBugRow. Because count++ is evaluated as
				// an argument, a row whose lookup throws before the call does not advance it.
				int count = 0;
				for(int i = 0; i < combined.size(); i++)
				{
					Object obj = combined.elementAt(i);

					try {
						
						BugStruct bs = null;
						// Long elements are looked up in the bug table, and anything else is cast
						// to BugStruct. A failure on one row is reported and the loop continues
						// with the next row.
						if(obj instanceof Long){
							long id = ((Long)combined.elementAt(i)).longValue();
							bs = bm.getBugFromBugTable(id);
						}
						else
						{
							bs=(BugStruct)obj;
						}
						
						sb.append(MainMenu.generateBugRow(0, req, bs, colspan, allColumns, columns,
								attr, pri, sdf_d, sdf_dt, count++, false, true, false, "com.other.ViewBug", true,
								disableColorCodes, linkColumn));

					} 
					catch (Exception ex) {
						ExceptionHandler.handleException(ex);
					}
				}
				int subcount = 0;
				int totalFunction = 0;
				try {
					// A missing or non-numeric totalFunction leaves 0.
					totalFunction = req.getAttributeAsInteger("totalFunction");
				} 
				catch (Exception e1) {}

				// Totals were stored per level and per value across the whole list. For nested
				// headings this lookup therefore covers every item with this innermost value,
				// across all outer groups, not only this table's rows.
				Hashtable ReportTotalsByHeaderValue = (Hashtable)bh[d].get("ReportTotalsByHeaderValue");
				Hashtable hTotals = (Hashtable)ReportTotalsByHeaderValue.get(nStr);
				if(hTotals != null && hTotals.size() >0 ){
					sb.append("<tr class='totalheader' id='totalheader'>");
					sb.append(MainMenu.generateTotalRow(req, attr, allColumns, hTotals, totalFunction, subcount));
					sb.append("</table>");

				}
				sb.append("\n");
				sb.append("</table>");
			}
		}
	}
	
	/**
	 * Builds the report body as HTML and appends hidden inputs for the report's settings to
	 * reportVariables. It returns a plain message instead when the fetched list exceeds 10000
	 * items and ignoreReportMax is absent from context 0's global properties. Other results land
	 * in req.mCurrent (reportHeadings, REPORT_EMPTY, averageIgnoreFieldHash, reportChart) and in
	 * sd2's comparer, whose sort types are set before the list is fetched.
	 */
	public static String  renderQuickReport(Request req, 
				BugManager bm, ConfigInfo ci, UserProfile up, StringBuffer reportVariables
				, Vector selectedColumns
				, Hashtable selectedAttributes
				, SetDefinition sd2
				, int linkColumn)
	{
		StringBuffer sb = new StringBuffer();
		
		SimpleDateFormat sdf_d = ModifyBug.getShortDateFormat(up);
		SimpleDateFormat sdf_dt = ModifyBug.getShortDateTimeFormat(up);

		Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);

		Vector columns = new Vector();
		if(selectedColumns != null)
		{
			columns = selectedColumns;
		}
		Hashtable attr = new Hashtable();
		if(selectedColumns != null)
		{
			attr = selectedAttributes;
		}
			
		int totalFunction = 0;
		try {
			totalFunction = req.getAttributeAsInteger("totalFunction");
		} 
		catch (Exception e) 
		{
			
		}
		// list of fields to be shown on this report, and format
		
		Vector allColumns = ViewBug.calcAllColumns(ci, req, columns, attr);
		int colspan = ViewBug.getColumnSpan(allColumns, attr);
		
		// figure out the order of the columns to export
		String columnOrder = "";
		// Each chosen column is echoed as a Check input and joined into a comma list; columns "3",
		// "7", "105" give columnOrder "3,7,105".
		for(int c=0; c<columns.size(); c++)
		{
			String col = (String)columns.elementAt(c);
			reportVariables.append("<input type=hidden name=\"Check" + escapeHtml(col) + "\" value=on>\n");
			// incorporate in order
			if (columnOrder.length() > 0) {
				columnOrder +=  ",";
			}
			columnOrder += col;
		}
		reportVariables.append("<input type=hidden name=columnOrder value=\"" + escapeHtml(columnOrder) + "\">\n");
		if(req.getAttribute("showChildren").equals("on")){
			reportVariables.append("<input type=hidden name=showChildren value=on>\n");
		}
		if(req.getAttribute("showSpacer").equals("on")){
			reportVariables.append("<input type=hidden name=showSpacer value=on>\n");
		}
		if(req.getAttribute("removeFullWidth").equals("on")){
			reportVariables.append("<input type=hidden name=removeFullWidth value=on>\n");
		}
		String dcf = req.getAttribute("defColWidth");
		if(dcf.length()>0){
			reportVariables.append("<input type=hidden name=defColWidth value='"+escapeHtml(dcf)+"'>\n");
		}
		if(req.getAttribute("fixedLayout").equals("on")){
			reportVariables.append("<input type=hidden name=fixedLayout value=on>\n");
		}
		
		String epw = req.getAttribute("exportPageWidth");
		if(epw.length()>0){
			reportVariables.append("<input type=hidden name=exportPageWidth value='"+escapeHtml(epw)+"'>\n");
		}
		
		// Keys containing "Check" after position 0 are echoed with value on whatever they store.
		// Keys starting with "Check", and all other keys, carry their escaped value.
		if (selectedAttributes != null && selectedAttributes.size() > 0) {
			for (Enumeration e = selectedAttributes.keys(); e.hasMoreElements(); ) {
				String key = (String)e.nextElement();
				String val = (String)selectedAttributes.get(key);
				if (key.indexOf("Check") > 0) {
					reportVariables.append("<input type=hidden name=\"" +escapeHtml(key)+"\" value=on>\n");
				}
				else {
					reportVariables.append("<input type=hidden name=\"" +escapeHtml(key)+"\" value=\"" +escapeHtml(val)+"\">\n");
				}
			}
		}

		
		Vector htemp = new Vector();
		Vector hsort = new Vector();
		Vector byGroup = new Vector();
		for (int i=0; i<5; i++) {
			byGroup.addElement("");
		}
		Hashtable chartData1 = new Hashtable();
		Hashtable chartData2 = new Hashtable();
		Hashtable chartDataMixed = new Hashtable();
		
		Integer choice1 = req.getAttributeAsInteger("heading1");
		Integer choice2 = req.getAttributeAsInteger("heading2");

		StringBuffer reportHeadings = null;

		// Handles headings 1 to 3. A missing or non-numeric heading makes new Integer throw
		// NumberFormatException, which is caught, so that slot adds nothing. Values above
		// mTitleTable's size are user fields offset by 100: heading 105 reads bm.getField(5).
		for (int c=1; c<4; c++) {
			try {
				Integer i = new Integer((String)req.mCurrent.get("heading"+c));
				if (i.intValue() > 0) {
					htemp.addElement(i);
					hsort.addElement(req.getAttribute("sortorder"+c));
					reportVariables.append("<input type=hidden name=sortorder" + c + " value=\"" + escapeHtml(req.getAttribute("sortorder"+c)) + "\">\n");
					String heading;
					if (i.intValue() <= MainMenu.mTitleTable.size()) {
						heading = (String)MainMenu.mTitleTable.get(i);
						if (MainMenu.ASSIGNEDTO.equals(i)  ||
							MainMenu.ENTEREDBY.equals(i)  ||
							MainMenu.LASTMODIFIEDBY.equals(i)) {
							// Slot c-1 of byGroup records the sortByGroup flag for this heading,
							// and "on" adds " (By Group)" to its label.
							byGroup.setElementAt(req.getAttribute("sortByGroup"+c), c-1);
							if ("on".equals(byGroup.elementAt(c-1))) {
								heading = heading + " (By Group)";
							}
						}
					}
					else {
						UserField uf = bm.getField(i.intValue() - 100);
						heading = uf.mName;
						if (uf.mType == UserField.USER_LIST_TYPE) {
							byGroup.setElementAt(req.getAttribute("sortByGroup"+c), c-1);
							if ("on".equals(byGroup.elementAt(c-1))) {
								heading = heading + " (By Group)";
							}
						}
						else {
							byGroup.addElement("");
						}
					}
					if (reportHeadings == null) {
						reportHeadings = new StringBuffer(""+heading);
					}
					else {
						reportHeadings.append(" / " + heading);
					}
				}
				// Unless By Group is on for this slot, the heading field is removed from both
				// column lists, so it is not shown as a row column.
				if (!"on".equals(byGroup.elementAt(c-1))) {
					columns.removeElement("" + i); // allColumns contains this value too
					allColumns.removeElement("" + i);
				}
				reportVariables.append("<input type=hidden name=heading"+c+" value="+i.intValue()+">\n");
			}
			catch (NumberFormatException e) {
			}
			catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}

		// For example "Status / Priority", stored for the caller to display.
		if (reportHeadings != null) {
			req.mCurrent.put("reportHeadings", reportHeadings.toString());
		}

		int len = htemp.size();
		Field[] hField = new Field[len];
		int[] custField = new int[len];
		Object[] newVal = new Object[len];
		Object[] current = new Object[len];
		Hashtable[] headerTotals = new Hashtable[len];
		int [] set = new int[len];

		// hField holds the built-in field's Field when mFieldTable knows the id. Otherwise
		// custField keeps the raw id so Report.getFieldValue can resolve a user field.
		for (int c=0; c<len; c++) {
			hField[c] = (Field)MainMenu.mFieldTable.get(htemp.elementAt(c));
			if (hField[c] == null) {
				custField[c] = ((Integer)htemp.elementAt(c)).intValue();
			}
			current[c] = null;
			headerTotals[c] = null;
			set[c]=0;
		}

		Hashtable completeTotals = null;
		// now validate and set report sort order
		for (int c=5; c >= 0; c--) {
			try {
				Integer i = new Integer((String)req.mCurrent.get("sort"+c));
				if (i.intValue() > 0) {
					sd2.mBugComparer.setType(i.intValue());
					sd2.mBugComparer.setSortOrder(req.getAttribute("sortorder"+(c+3)).equals("0"));
				}
				reportVariables.append("<input type=hidden name=sort" + c + " value=" + i.intValue() + ">\n");
				reportVariables.append("<input type=hidden name=sortorder" + (c+3) + " value=\"" + escapeHtml(req.getAttribute("sortorder"+(c+3))) + "\">\n");
			}
			catch (Exception e) {
			}
		}

		// store page breaks
		if (req.getAttribute("pageBreaks") != null) {
			reportVariables.append("<input type=hidden name=pageBreaks value=\"" + escapeHtml(req.getAttribute("pageBreaks")) + "\">\n");
		}

		boolean disableColorCodes = false;
		if (req.getAttribute("disableColorCodes") != null && req.getAttribute("disableColorCodes").equals("on")) {
			reportVariables.append("<input type=hidden name=disableColorCodes value=on>\n");
			disableColorCodes = true;
		}
		// Colour codes by priority are set up unless the request or the user's profile disables
		// them.
		if (disableColorCodes == false && req != null) {
			if (up == null || up.mDisableColorCodes == false) {
				AdminColorCode.setupColorCodesByPriority(req);
			}
		}

		boolean totalsOnBottom = false;
		if (req.getAttribute("totalsOnBottom") != null && req.getAttribute("totalsOnBottom").equals("on")) {
			reportVariables.append("<input type=hidden name=totalsOnBottom value=on>\n");
			totalsOnBottom = true;
		}

		boolean totalsByHeader = false;
		if (req.getAttribute("totalsByHeader") != null && req.getAttribute("totalsByHeader").equals("on")) {
			reportVariables.append("<input type=hidden name=totalsByHeader value=on>\n");
			totalsByHeader = true;
		}

		boolean groupTotalByHeader = false;
		if (req.getAttribute("groupTotalByHeader") != null && req.getAttribute("groupTotalByHeader").equals("on")) {
			reportVariables.append("<input type=hidden name=groupTotalByHeader value=on>\n");
			groupTotalByHeader = true;
		}
		
		// sortByHeaderTotals stays -1 and is not echoed when absent or non-numeric.
		int sortByHeaderTotals = -1;
		try {
			sortByHeaderTotals = Integer.parseInt(req.getAttribute("sortByHeaderTotals"));
			reportVariables.append("<input type=hidden name=sortByHeaderTotals value=\"" + sortByHeaderTotals + "\">\n");
		}
		catch (Exception e) {
		}

		int subTotalCols = 0;
		// A subTotals count N takes the first N displayed columns as subtotal fields, each
		// resolved like the headings to a Field or a raw id. columns must hold at least N entries
		// or elementAt throws.
		if (req.getAttribute("subTotals") != null && req.getAttribute("subTotals").equals("0") == false) {
			subTotalCols = req.getAttributeAsInt("subTotals", 0);
			if (subTotalCols > 0) {
				reportVariables.append("<input type=hidden name=subTotals value=" + subTotalCols + ">\n");
			}
		}

		Hashtable subTotals = null;
		Object[] newValSubTotal = new Object[subTotalCols];
		Object[] currentSubTotal = new Object[subTotalCols];
		Field[] hFieldSubTotal = new Field[subTotalCols];
		int[] custFieldSubTotal = new int[subTotalCols];

		for (int c=0; c<subTotalCols; c++) {
			hFieldSubTotal[c] = (Field)MainMenu.mFieldTable.get(new Integer((String)columns.elementAt(c)));
			if (hFieldSubTotal[c] == null) {
				custFieldSubTotal[c] = Integer.parseInt((String)columns.elementAt(c));
			}
			currentSubTotal[c] = null;
		}

		Vector totalFields = FilterStruct.getCriteriaVector(req, "totalFields");
		// Here any non-empty groupTotalByHeader adds the ID field to the totals, not only "on".
		if (req.getAttribute("groupTotalByHeader").length()>0) {
			totalFields.add(MainMenu.ID.toString());
		}
		for (int c=0; c<totalFields.size(); c++) {
			reportVariables.append("<input type=hidden name=totalFields value='" + escapeHtml(totalFields.elementAt(c)) + "'>");
		}

		// apply the heading sorts
		for (int c=len-1; c >= 0; c--) {
			sd2.mBugComparer.setType(((Integer)htemp.elementAt(c)).intValue());
			sd2.mBugComparer.setSortOrder(((String)hsort.elementAt(c)).equals("0"));
			sd2.mBugComparer.setSortByGroup("on".equals(byGroup.elementAt(c)));
		}
		
		String urlappend = (String)req.mCurrent.get("urlappend");
		boolean forDashboard = req.mCurrent.get("DASHBOARD") != null;
		boolean componentScroll = req.mCurrent.get("COMPONENTSCROLL") != null;
		
		// Ids enter the buckets in this list's order, and addNextGrouping keeps that order within
		// each leaf table.
		Vector buglist = bm.getBugList(sd2, req);	// not necessarily only bug id's

		Properties props0 = ContextManager.getGlobalProperties(0);
		// The limit is checked on the fetched list before a reportlist in req.mCurrent replaces
		// it, so a supplied reportlist is not size-checked.
		if (props0.get("ignoreReportMax") == null && buglist.size() > 10000) {
			return "Too many items (>10000) for this kind of report.    " +
				"<p>(note: you can set ignoreReportMax=1 in server.cfg to override.";
		}

		if (req.mCurrent.get("reportlist") != null) {
			buglist = (Vector)req.mCurrent.get("reportlist");
		}
		if (buglist.size() == 0) {
			req.mCurrent.put(EventStruct.REPORT_EMPTY, "1");
		}

		Hashtable overallTotals = new Hashtable();
		int count = 0;
		int subcount = 0;
		int D = len-1;
		int averageIgnoreField = -1;
		int averageIgnoreFieldDiff = 0;
		Hashtable averageIgnoreFieldHash = null;
		// Reads averageIgnoreField from this context's properties. If it is absent, parseInt(null)
		// throws and nothing is registered or stored.
		if (totalFunction == 1) {
			try {
				averageIgnoreField = Integer.parseInt((String)ContextManager.getGlobalProperties(bm.mContextId).get("averageIgnoreField"));
				HookupManager.getInstance().addHookup("com.other.Report.averageIgnoreField", DashboardOrders.class, "averageIgnoreField");
				averageIgnoreFieldHash = new Hashtable();
				averageIgnoreFieldHash.put("field", new Integer(averageIgnoreField));
				averageIgnoreFieldHash.put("diff", new Integer(averageIgnoreFieldDiff));
				req.mCurrent.put("averageIgnoreFieldHash", averageIgnoreFieldHash);
			}
			catch (Exception e) {
			}
		}

		int max = -1;
		// topTen caps the bucketing loop at the first 10 items of the list; the no-heading path
		// below does not apply it.
		if (req.getAttribute("topTen").length() > 0) {
			max = 10;
			reportVariables.append("<input type=hidden name=topTen value=on>\n");
		}
		
		String chartErrors = "";
		Hashtable[] bh = new Hashtable[len];
		Hashtable[] tbh = new Hashtable[len];
		
		for (int i=0; i<len; i++) {
			bh[i] = new Hashtable();
			tbh[i] = new Hashtable();
		}
		
		// Builds one level whose only group key is a single space. It holds every item's id and,
		// with totalsOnBottom, their totals under the same key. Every element is cast to BugStruct
		// here.
		if (len == 0) {		// no headings: everything goes into a single group
			bh = new Hashtable[1];
			tbh = new Hashtable[1];
			bh[0] = new Hashtable();
			tbh[0] = new Hashtable();
	
			Hashtable tbh0 = new Hashtable();
			Hashtable hTotals = null;
			Vector v = new Vector();
			for(int c=0; c<buglist.size(); c++)
			{
				BugStruct bs = (BugStruct)buglist.elementAt(c);
				v.addElement(bs.mId);
				if (totalsOnBottom) {
					hTotals = Report.checkTotalInit(hTotals, totalFields);
					Report.incrementTotals(hTotals, bs, totalFunction);
				}
			}
			if (hTotals == null) {
				hTotals = new Hashtable();
			}
			bh[0].put(" ", v);
			Hashtable h = new Hashtable();
			h.put(" ", hTotals);
			bh[0].put("ReportTotalsByHeaderValue", h);
		}
		
		// Each item is filed at every heading level under each of its values. A multi-valued field
		// files it under several keys, so it can appear in several leaf tables.
		for(int c=0; len > 0 && c<buglist.size() && (max <= 0 || c<max); c++)
		{
			BugStruct bs = (BugStruct)buglist.elementAt(c);
			
			for (int d=0; d==0 || d<len; d++) {
				
				// The reserved totals table is fetched on each pass and put back after each value,
				// so it exists once any item reaches this level.
				Hashtable ReportTotalsByHeaderValue = (Hashtable)bh[d].get("ReportTotalsByHeaderValue");
				if (ReportTotalsByHeaderValue == null) {
					ReportTotalsByHeaderValue = new Hashtable();
				}

				Object obj = Report.getFieldValue(req, bm, up, pri, hField[d], custField[d], "on".equals(byGroup.elementAt(d)), bs);
				ArrayList<String> list = listFromFieldValue(obj);
				for (String next : list) {
					Vector v = (Vector)bh[d].get(next);
					if(v==null)
						v = new Vector();
					v.addElement(bs.mId);
					bh[d].put(next, v);
					
					// Chart counts are collected only when chart1Type is non-empty. The level
					// whose heading id equals heading1 feeds chartData1, and the level matching
					// heading2 feeds chartData2.
					if (req.getAttribute("chart1Type").length()>0)
					{
						if(htemp.elementAt(d).equals(choice1))
						{
							// count items per value for the first chart heading
							Double cd1 = (Double)chartData1.get(next);
							if (cd1 == null) {
								chartData1.put(next, new Double(1));
							}
							else {
								chartData1.put(next, new Double(cd1.doubleValue()+1));
							}
						}
						else if(htemp.elementAt(d).equals(choice2))
						{
							Double cd2 = (Double)chartData2.get(next);
							if (cd2 == null) {
								chartData2.put(next, new Double(1));
							}
							else {
								chartData2.put(next, new Double(cd2.doubleValue()+1));
							}
							// chartDataMixed[c2][next] counts pairs of values taken from the same
							// item's heading-2 list, a value paired with itself included. A list
							// [A, B] adds one to A/A, B/A, A/B and B/B across both passes, and [A]
							// adds one to A/A.
							String c1 = next;
							for (String c2 : list) {
								if(chartDataMixed.get(c2) !=null){
									Hashtable temp = (Hashtable)chartDataMixed.get(c2);
									Double i = (Double)temp.get(c1);
									if (i==null) {
										temp.put(c1, new Double(1));
									}
									else {
										temp.put(c1, new Double(i.doubleValue()+1));
									}
								}
								else{
									Hashtable temp = new Hashtable();
									temp.put(c1, new Double(1));
									chartDataMixed.put(c2, temp);
								}
							}
						}
					}
					// totals per header value
					if(totalsOnBottom)
					{
						// checkTotalInit creates or reuses this value's totals table, and
						// incrementTotals adds the item according to totalFunction.
						Hashtable hTotals = (Hashtable)ReportTotalsByHeaderValue.get(next);
						hTotals = Report.checkTotalInit(hTotals, totalFields);
						Report.incrementTotals(hTotals, bs, totalFunction);
						ReportTotalsByHeaderValue.put(next, hTotals);
					}
					bh[d].put("ReportTotalsByHeaderValue", ReportTotalsByHeaderValue);
					
				}
				
			}
		}
				
		// Rendering starts at level 0 with no id filter; leaf tables read their totals from bh's
		// reserved entries.
		addNextGrouping(req, bm, ci, len, 0, sb, tbh, bh, null, up, colspan, allColumns, columns, attr, sd2, true, disableColorCodes, linkColumn);


		if (req != null) {
			AdminColorCode.addComboCss(req);
		}
		
		
		String c1Type = req.getAttribute("chart1Type");
		// Charts need at least one heading. Data keys are prefixed with MetricCount, and the first
		// heading's field name becomes chartHeading1.
		if (c1Type.length()>0 && !"none".equals(c1Type)) {
			if (htemp.size() == 0) {
				chartErrors += "<p>Warning: Chart 1 ("+escapeHtml(req.getAttribute("chart1Type"))+") requires at least one header";
				req.mCurrent.put("reportChart", "**Warning: Charts require at least one header");
			}
			else {
				String mc = req.getAttribute("MetricCount");
				Hashtable h = new Hashtable();
				h.put(mc+"chartData1", chartData1);
				h.put(mc+"chartData2", chartData2);
				h.put(mc+"chartHeading1", bm.getFieldName((Integer)htemp.elementAt(0)));
					
				if (htemp.size()>1) {
					h.put(mc+"chartHeading2", bm.getFieldName((Integer)htemp.elementAt(1)));
					h.put(mc+"chartDataMixed", chartDataMixed);
				}
				else {
					// With one heading, each chart slot from 1 to ChartMax-1 that is stacked or
					// uses reversed axes adds a warning. Any warning replaces the chart with a
					// centred warning block.
					for (int i=1; i<ReportStruct.ChartMax; i++) {
						if ("stacked".equals(req.getAttribute("chart"+i+"Type"))) {
							chartErrors += "<p>**Warning: Chart "+i+" ("+escapeHtml(req.getAttribute("chart"+i+"Type"))+") requires a second header";
						}
						if (!"none".equals(req.getAttribute("chart"+i+"Type")) && "on".equals(req.getAttribute("chart"+i+"ReverseAxes"))) {
							chartErrors += "<p>**Warning: Chart "+i+" Reverse Axes requires a second header";
						}
					}
				}
				if (chartErrors.length()>0) {
					req.mCurrent.put("reportChart", "<div style='text-align:center;'>"+chartErrors+"</div>");
				}
				else {
					req.mCurrent.put("reportChart", Report.getChartTable(req, reportVariables, h));
				}
			}
		}
		
		return sb.toString();
	}

	/**
	 * Replaces &, <, >, double and single quotes with entities. String.valueOf makes null render
	 * as "null".
	 */
	private static String escapeHtml(Object o)
	{
		String s = String.valueOf(o);
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(ch);
			}
		}
		return b.toString();
	}

	/**
	 * Keeps letters, digits and the listed punctuation, and writes any other character as a
	 * backslash, its hex code and a space, so "a;b" becomes "a\3b b".
	 */
	private static String escapeCss(String s)
	{
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (Character.isLetterOrDigit(ch) || " .%-#()+*/".indexOf(ch) >= 0) {
				b.append(ch);
			}
			else {
				b.append('\\').append(Integer.toHexString(ch)).append(' ');
			}
		}
		return b.toString();
	}
}
