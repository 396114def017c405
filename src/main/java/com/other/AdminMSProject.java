/*
 * Serves an admin page that maps tracker fields to Microsoft Project fields and configures how a
 * task duration is computed, and exports the current bug list as an MPX file. process() edits two
 * config hashtables (field mappings, and duration settings) and renders the page, unless an export
 * is requested. The export path builds the header text, then writes task rows recursively in
 * parent/child order while recording row numbers. Finally it resolves the <SUB ...> placeholders
 * left in the text, namely the start date and predecessor IDs, with HttpHandler.subst.
 */
package com.other;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class AdminMSProject extends GenericAdmin implements Action {

	/**
	 * Static placeholder written over each exported bug in the caller's list so later scans skip
	 * it; created lazily with the context id of the first exporting request and shared by all
	 * later exports.
	 */
	private static BugStruct mProcessed = null;

	/**
	 * Id given to the placeholder; parentInList and the row writer compare against it.
	 */
	public static final int PROCESSED = -99;

	public void process(Request req) {
		// Export requests return here, before the ADMIN check below.
		if (req.mCurrent.get("export") != null) {
			getMSProjectOutput(req);
			return;
		}
		if (req.mLongTerm.get("ADMIN") == null) {
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		// Keys are field ids as strings (below 100 a built-in field, otherwise a user field offset
		// by 100); values are comma-separated Project field names.
		Hashtable mappings = (ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.MSPROJECT));
		if (mappings == null) {
			mappings = new Hashtable();
		}
		Hashtable durationSettings = (ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.MSPROJECT_DUR));
		if (durationSettings == null) {
			durationSettings = new Hashtable();
		}

		int contextId = ContextManager.getContextId(req);

		// Remove a single mapping, after confirmation unless disabled
		if("delete".equals(req.mCurrent.get("action"))) {
			String key = (String)req.mCurrent.get("key");
			String field = (String)req.mCurrent.get("key2");


			Properties props = ContextManager.getGlobalProperties(req);
			boolean confirmDelete = props.getProperty("disableConfirmDelete")==null;
			// Without confirmation, the key, key2 and return page are parked in mLongTerm for the
			// ConfirmDelete page, which is run through processChain; this method then carries on
			// and still renders the mapping page.
			if(confirmDelete && req.mCurrent.get("confirmed-delete")==null) {
				req.mLongTerm.put("CD-forwardpage", req.mCurrent.get("page"));
				req.mLongTerm.put("CD-key", key);
				req.mLongTerm.put("CD-key2", field);
				String name = AdminFieldHierarchy.getFieldLabel(Integer.parseInt(key),contextId) + "->" + field;

				req.mLongTerm.put("CD-fieldname",name);

                req.mCurrent.put("page", "com.other.ConfirmDelete");
                HttpHandler.getInstance().processChain(req);
			} else {

				// Rebuilds the list without the removed name, e.g. "Start,Text1,Finish" minus
				// Text1 gives "Start,Finish"; a list left empty drops the key entirely.
				String current = (String)mappings.get(key);

				StringTokenizer st = new StringTokenizer(current, ",");
				current = "";
				boolean comma = false;
				while(st.hasMoreTokens()) {
					String mapsTo = st.nextToken();
					if(!mapsTo.equals(field)) {
						if (!comma) {
							comma = true;
						} else {
							current += ",";
						}
						current += mapsTo;
					}
				}
				if(current.length() > 0) {
					mappings.put(key, current);
				} else {
					mappings.remove(key);
				}
				try {
					ContextManager.getConfigInfo(req).updateHashtable(ConfigInfo.MSPROJECT, mappings);
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
					req.mCurrent.put("errorMessage", "Could not remove mapping, see Admin Menu->Advanced->Exception Log for details.");
				}

			}
		}

		if (req.mCurrent.get("add") != null) {
			String fitField = req.getAttribute("fitField");
			String projectField = req.getAttribute("projectField");

			// A second mapping for the same tracker field is appended, so "Start" plus Text1 is
			// stored as "Start,Text1".
			if(mappings.get(fitField) != null) {
				projectField = mappings.get(fitField) + "," + projectField;
			}

			mappings.put(fitField, projectField);

			try {
				ContextManager.getConfigInfo(req).updateHashtable(ConfigInfo.MSPROJECT, mappings);
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
				req.mCurrent.put("errorMessage", "Could not add mapping, see Admin Menu->Advanced->Exception Log for details.");
			}
		}

		if (req.mCurrent.get("saveDuration") != null) {
			// An unparseable choice leaves 0, which matches DURATION_METHOD_NONE.
			int method = 0;
			try {
				method = Integer.parseInt(req.getAttribute("durationChoice"));
			} catch (Exception ignore) {
			}
			String date1 = req.getAttribute("date1Select");
			String date2 = req.getAttribute("date2Select");
			durationSettings.put(DURATION_DATE1, date1);
			durationSettings.put(DURATION_DATE2, date2);

			String number = req.getAttribute("numberSelect");
			String type = req.getAttribute("durationType");
			durationSettings.put(DURATION_NUMBER, number);
			durationSettings.put(DURATION_TYPE, type);

			durationSettings.put(DURATION_METHOD, method + "");
			try {
				ContextManager.getConfigInfo(req).updateHashtable(ConfigInfo.MSPROJECT_DUR, durationSettings);
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
				req.mCurrent.put("errorMessage", "Could not change duration calculation method, see Admin Menu->Advanced->Exception Log for details.");
			}
		}
		StringBuffer sb = new StringBuffer("");
		if(mappings.size() > 0) {
			sb.append("<tr><th colspan=3 align=left><SUB sMSProjectCurrentMappings>:</th></tr>");
		}

		Enumeration e = mappings.keys();

		// Emits one table row per mapped Project field, and its delete link carries key and key2
		// in the form the delete branch above reads.
		while(e.hasMoreElements()) {
			String fitField = (String)e.nextElement();
			String projectField = (String)mappings.get(fitField);

			StringTokenizer st = new StringTokenizer(projectField, ",");

			while(st.hasMoreTokens()) {
				String mapsTo = st.nextToken();
				sb.append("<tr>");
				sb.append("<td bgcolor=lightgrey>" + AdminFieldHierarchy.getFieldLabel(Integer.parseInt(fitField),contextId) + "</td>");
				sb.append("<td><SUB sMSProjectMapsTo></td>");
				sb.append("<td bgcolor=lightgrey>" + escapeHtml(mapsTo) + "</td>");
                sb.append("<td> [<A HREF=\"<SUB URLADD>&page=com.other.AdminMSProject&key=");
				sb.append(UrlEncoder.encode(fitField));
                sb.append("&key2=");
				sb.append(UrlEncoder.encode(mapsTo));
                sb.append("&action=delete\"> <SUB sDelete> </A>]</td>");
				sb.append("</tr>");
			}
		}

		req.mCurrent.put("existing",sb.toString());

		// Collects every Project field already mapped anywhere so buildList leaves it out of the
		// selectable list.
		Hashtable toRemoveHash = new Hashtable();

		e = mappings.elements();
		while(e.hasMoreElements()) {
			String fieldList = (String)e.nextElement();
			StringTokenizer st = new StringTokenizer(fieldList, ",");
			while(st.hasMoreTokens()) {
				toRemoveHash.put(st.nextToken(),"1");
			}
		}

		req.mCurrent.put("fitList", AdminChart.getFieldsForSelect(req, -1, false, null));
		req.mCurrent.put("projectList", buildList(toRemoveHash, MS_PROJECT_FIELDS));
	
		/** Date fields */
		Vector fieldTypes = new Vector();
		fieldTypes.addElement("5");
		Vector selected = new Vector();
		if (durationSettings.get(DURATION_DATE1) != null) {
			selected.addElement(durationSettings.get(DURATION_DATE1));
		}
		req.mCurrent.put("dateFields1", AdminChart.getFieldsForSelect(req, selected, false, null, false, false, fieldTypes));

		selected.removeAllElements();
		if (durationSettings.get(DURATION_DATE2) != null) {
			selected.addElement(durationSettings.get(DURATION_DATE2));
		}
		req.mCurrent.put("dateFields2", AdminChart.getFieldsForSelect(req, selected, false, null, false, false, fieldTypes));

		/** Number fields */
		fieldTypes.removeAllElements();
		fieldTypes.addElement("4");
		selected.removeAllElements();
		if (durationSettings.get(DURATION_NUMBER) != null) {
			selected.addElement(durationSettings.get(DURATION_NUMBER));
		}
		req.mCurrent.put("numberFields", AdminChart.getFieldsForSelect(req, selected, false, null, false, false, fieldTypes));

		// Missing or unparseable type keeps 1, so the second DURATION_TYPES entry is preselected.
		int selectedType = 1;
		try {
			selectedType = Integer.parseInt((String)durationSettings.get(DURATION_TYPE));
		} catch (Exception ignore) {
		}
		req.mCurrent.put("durationTypes", getDurationTypes(selectedType));

		// Duration calculation setting
		String method = (String)durationSettings.get(DURATION_METHOD);
		if (method == null) {
			method = "0";
		}
		// Sets a page variable such as "duration0checked" so the template can mark the stored
		// method's radio button.
		req.mCurrent.put("duration" + method + "checked", "checked");
	}

	/**
	 * Stored as strings under DURATION_METHOD and read back by getDurationMethod.
	 */
	public static final int DURATION_METHOD_NONE    = 0;
	public static final int DURATION_METHOD_DATE    = 1;
	public static final int DURATION_METHOD_NUMBER  = 2;

	/**
	 * Key in req.mCurrent that holds the earliest Date seen during export; in the substitution
	 * request it holds the formatted string.
	 */
	public static final String MS_PROJECT_START_DATE = "MS_PROJECT_START_DATE";

	public static final String DURATION_METHOD  = "DurationMETHOD";
	public static final String DURATION_DATE1   = "DurationDATE1";
	public static final String DURATION_DATE2   = "DurationDATE2";
	public static final String DURATION_NUMBER  = "DurationNUMBER";
	public static final String DURATION_TYPE    = "DurationTYPE";

	/**
	 * Parallel arrays indexed by the stored DURATION_TYPE: full names for the select list, short
	 * suffixes appended to numeric durations.
	 */
	public static final String[] DURATION_TYPES = {"Minutes", "Hours", "Days", "Weeks"};
	public static final String[] DURATION_TYPES_SHORT = {"m", "h", "d", "w"};

	/**
	 * Fields Available in MS Project
	 */
	public static final String MS_PROJECT_FIELDS[] = {
		"% Complete",
		"% Work Complete",
		"Actual Cost",
		"Actual Finish",
		"Actual Start",
		"Actual Work",
		"Baseline Cost",
		"Baseline Finish",
		"Baseline Start",
		"Baseline Work",
		"BCWP",
		"BCWS",
		"Confirmed",
		"Contact",
		"Cost",
		"Cost1",
		"Cost2",
		"Cost3",
		"Delay",
		"Finish",
		"Finish1",
		"Finish2",
		"Finish3",
		"Finish4",
		"Finish5",
		"Finish1",
		"Fixed",
		"Fixed Cost",
		"Flag",
		"Flag1",
		"Flag2",
		"Flag3",
		"Flag4",
		"Flag5",
		"Flag6",
		"Flag7",
		"Flag8",
		"Flag9",
		"Flag10",
		"Hide Bar",
		"Marked",
		"Milestone",
		"Notes",
		"Number1",
		"Number2",
		"Number3",
		"Number4",
		"Number5",
		"Predecessors",
		"Priority",
		"Project",
		"Remaining Cost",
		"Remaining Work",
		"Resource Initials",
		"Resource Names",
		"Resume",
		"Resume No Earlier Than",
		"Rollup",
		"Start",
		"Start1",
		"Start2",
		"Start3",
		"Start4",
		"Start5",
		"Stop",
		"Subproject File",
		"Successors",
		"Text1",
		"Text2",
		"Text3",
		"Text4",
		"Text5",
		"Text6",
		"Text7",
		"Text8",
		"Text9",
		"Text10",
		"Update Needed",
		"Work"};

	/**
	 * Option values are array indices; an index outside 0..3 leaves no option selected.
	 */
	public static String getDurationTypes(int selected) {
		StringBuffer ret = new StringBuffer();

		for (int i=0; i<DURATION_TYPES.length; i++) {
			String selectedString = "";
			if (i == selected) {
				selectedString = " selected";
			}
			ret.append("<option value=" + i + selectedString + ">" + DURATION_TYPES[i]);
		}

		return ret.toString();
	}

	/**
	 * Used on Project field names before they are placed into table cells.
	 */
	private static String escapeHtml(String s) {
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * Only names absent as keys in toRemove are emitted, in array order.
	 */
	public static String buildList(Hashtable toRemove, String[] list) {
		StringBuffer ret = new StringBuffer();

		for(int i=0;i<list.length;i++) {
			if (toRemove.get(list[i]) == null) {
				ret.append("\n<option value=\"" + list[i] + "\">" + list[i]);
			}
		}

		return ret.toString();
	}

	/**
	 * Produces a complete raw HTTP response (status line, headers, body) under "RAW" rather than a
	 * page name.
	 */
	public static void getMSProjectOutput(Request req) {
		String content = getMSProjectMPX(req);

		String data = HttpHandler.HTTP_OK +
			"Content-Type: application/vnd.ms-project\r\n" +
			"Content-Disposition: attachment; filename=FIT-Project.mpx\r\n" +
			"Content-Length: " + content.length() + "\r\n\r\n" +
			content.toString();

		req.mCurrent.put("RAW", data.toString());
	}

	/**
	 * Column order of the header row comes from enumerating the mapping table; the row writer
	 * enumerates the same unmodified table, so values line up with their headings.
	 */
	public static String getMSProjectMPX(Request req) {
		Hashtable mappings = (DropdownHashtable)ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.MSPROJECT);
		if (mappings == null) {
			mappings = new Hashtable();
		}
		DropdownHashtable durationSettings = (DropdownHashtable)ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.MSPROJECT_DUR);

		StringBuffer sb = new StringBuffer();

		sb.append("MPX,Microsoft Project for Windows,4.0,ANSI\r\n");
		sb.append("10,$,1,2,\",\",.\r\n");
		sb.append("11,2,0,1,8.00,40.00,$10.00/h,$15.00/h,1,0\r\n");
		sb.append("12,0,0,480,/,:,am,pm\r\n");
		sb.append("20,Standard,0,1,1,1,1,1,0\r\n");
		// The start date is left as a placeholder because it is known only after every row has
		// been written.
		sb.append("30,Project1,,,Standard,<SUB MS_PROJECT_START_DATE>,,,$0.00,$0.00,$0.00,0h,0h,0h,0%,0d,0d,0d,0%,,,,,0d,0d\r\n");

		sb.append("60,ID,Unique ID,OutlineLevel");

		boolean nameFound = false;
		Enumeration e = mappings.keys();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String fields = (String)mappings.get(key);
			StringTokenizer st = new StringTokenizer(fields, ",");
			while(st.hasMoreTokens()) {
				String mapTo = st.nextToken();
				if (mapTo.equals("Name")) {
					nameFound = true;
				}
				sb.append("," + mapTo);
			}
		}
		// Name is added as a column only if no mapping supplies it, and Duration always comes
		// last; the row writer appends the same two values in that order.
		if (!nameFound) {
			sb.append(",Name");
		}
		sb.append(",Duration");
		sb.append("\r\n");

		BugManager bm = ContextManager.getBugManager(req);
		SetDefinition sd = MainMenu.getSetDefinition(req);
		Vector buglist = bm.getBugList(sd, req);

		return getMSProjectMPXBugs(req, !nameFound, mappings, durationSettings, sb, buglist);
	}

	/**
	 * Runs the recursive row writer starting at level 1 under parent 0 with a shared counter, then
	 * substitutes placeholders in one pass. This has to come last because a predecessor row can be
	 * written later than the row that refers to it.
	 */
	public static String getMSProjectMPXBugs(Request req, boolean defaultName, Hashtable mappings, Hashtable durationSettings, StringBuffer sb, Vector buglist) {
		if (mProcessed == null) {
			mProcessed = new BugStruct(ContextManager.getContextId(req));
			mProcessed.mId = PROCESSED;
		}

		// Acts like temp space to store MS Project ID mappings
		Hashtable idMapping = new Hashtable();

		// One-element array so every recursive call increments the same row counter.
		int count[] = {1};
		getMSProjectMPXBugs(req, defaultName, mappings, durationSettings, sb, buglist, 1, 0, idMapping, count);

		// Populate a Request with ID mapping
		Request temp = new Request();
		Enumeration e = idMapping.keys();
		while (e.hasMoreElements()) {
			String fitId = (String)e.nextElement();
			String projectRow = (String)idMapping.get(fitId);
			temp.mCurrent.put("IDMAPPING-" + fitId, projectRow);
		}

		/** The project start date is the earliest date found while
			writing the rows, or today if none was found.
			**/

		Date startDate = (Date)req.mCurrent.get(MS_PROJECT_START_DATE);
		if (startDate == null) {
			startDate = new Date();
		}

		UserProfile up = ContextManager.getBugManager(req).getUserProfile(req.getAttribute("login"));
		temp.mCurrent.put(MS_PROJECT_START_DATE, getMSProjectDate(req, startDate, up));

		Hashtable strings = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS);
		HttpHandler.getInstance();
		return HttpHandler.subst(sb.toString(), temp, strings);
	}

	/**
	 * Writes every not-yet-written bug whose parent is currentParent, then recurses into its
	 * children at level+1. For example, A(id 5, parent 0), B(id 7, parent 5) and C(parent 42,
	 * absent from the list) become row 1 level 1, row 2 level 2, row 3 level 1.
	 */
	public static void getMSProjectMPXBugs(Request req, boolean defaultName, Hashtable mappings, Hashtable durationSettings, 
		StringBuffer sb, Vector buglist, int level, long currentParent, Hashtable idMapping, int[] count) {

		UserProfile up = ContextManager.getBugManager(req).getUserProfile(req.getAttribute("login"));

		for(int c=0;c<buglist.size();c++) {
			BugStruct bs = (BugStruct)buglist.elementAt(c);
			// At the top level, bugs whose parent is not in the list are treated as roots, so they
			// still appear.
			if (bs.mId != PROCESSED &&
				(bs.mParent == currentParent ||
				(currentParent == 0 && !parentInList(buglist, bs.mParent)))) {
				// Row starts with the counter as both ID and Unique ID, then the outline level,
				// matching the first three header columns.
				sb.append("70," + (count[0]) + "," + (count[0]) + "," + level);

				Enumeration e = mappings.keys();
				while(e.hasMoreElements()) {
					String key = (String)e.nextElement();
					String mapping = (String)mappings.get(key);
					StringTokenizer st = new StringTokenizer(mapping, ",");
					int field = -1;
					try {
						field = Integer.parseInt(key);
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
						// One ",ERROR" per mapped Project field keeps the row's column count equal
						// to the header's.
						while(st.hasMoreElements()) {
							st.nextToken();
							sb.append(",ERROR");
						}
						continue;
					}
					Object val = null;
					boolean dateType = false;
					if (field < 100) {
						try {
							Field fld = (Field)MainMenu.mFieldTable.get(new Integer(field));
							val = fld.get(bs);
							if (val == null) {
								val = "";
							} else {
								// Only non-null built-in values are checked for Date type; null
								// values become empty text.
								dateType = fld.getType().equals(Class.forName("java.util.Date"));
							}
						} catch (Exception ex) {
							ExceptionHandler.handleException(ex);
							while(st.hasMoreElements()) {
								st.nextToken();
								sb.append(",ERROR");
							}
							continue;
						}
					} else {
						val = bs.getUserField(field-100);
						if (val == null || val.toString().trim().length() == 0) {
							val = "";
						} else {
							UserField uf = ContextManager.getBugManager(req).getField(field-100);
							dateType = uf.mType == UserField.DATE_TYPE;
							if (dateType) {
								// User date fields hold a Long of epoch milliseconds, converted
								// here so they are treated like built-in dates.
								val = new Date(((Long)val).longValue());
							}
						}
					}

					if (dateType) {
						// Keep the earliest date seen as the project start date:
						// if the current MS_PROJECT_START_DATE is after this
						// date field (val), val becomes the start date.
						Date startDate = (Date)req.mCurrent.get(MS_PROJECT_START_DATE);
						if (startDate == null || startDate.after((Date)val)) {
							req.mCurrent.put(MS_PROJECT_START_DATE, (Date)val);
						}

						val = getMSProjectDate(req, (Date)val, up);
					}

					while(st.hasMoreElements()) {
						String projectField = st.nextToken();
						// val is reassigned inside this loop, so each later Project field of the
						// same key receives the previous field's processed text.
						val = processDurationField(projectField, val.toString());
						val = processIdField(projectField, val.toString(), idMapping);
						sb.append("," + formatStringForMPX(val.toString()));
					}
				}

				if (defaultName) {
					String name = getNameField(req, bs, up);

					sb.append("," + name);
				}

				sb.append("," + getDurationField(req, durationSettings, bs, up));

				sb.append("\r\n");

				// Overwrites the entry in the caller's vector, so the list is consumed by the
				// export.
				buglist.setElementAt(mProcessed, c);

				// Maps the bug's unique project id to its row number; predecessor placeholders
				// resolve through this table.
				idMapping.put(bs.mUniqueProjectId + "", (count[0]++) + "");

				getMSProjectMPXBugs(req, defaultName, mappings, durationSettings, sb, buglist, level+1, bs.mId, idMapping, count);
			}
		}
	}

	/**
	 * A missing or unparseable setting yields DURATION_METHOD_NONE.
	 */
	public static int getDurationMethod(Hashtable durationSettings) {
		try {
			int ret = Integer.parseInt((String)durationSettings.get(DURATION_METHOD));
			return ret;
		} catch (Exception ex) {
			return DURATION_METHOD_NONE;
		}
	}

	/**
	 * Returns null if the field lookup or access throws.
	 */
	public static Object getValueForField(BugStruct bs, int fieldId) {
		Object val = null;

		try {
			if (fieldId < 100) {
				Field f = (Field)MainMenu.mFieldTable.get(new Integer(fieldId));
				val = f.get(bs);
			} else {
				val = bs.getUserField(fieldId - 100);
			}
		} catch (Exception ex) {
		}

		return val;
	}

	/**
	 * Calculates the duration field based on the preferences.  If it can't
	 * calculate the field based on the settings provided (or doesn't have setting)
	 * it defaults to 1day
	 */
	public static String getDurationField(Request req, Hashtable durationSettings, BugStruct bs, UserProfile up) {
		// With the date method, any failure such as a missing setting or a non-numeric value falls
		// through past the number check and returns "1d".
		int method = getDurationMethod(durationSettings);
		if (method == DURATION_METHOD_DATE) {
			try {
				int durationField1 = Integer.parseInt((String)durationSettings.get(DURATION_DATE1));
				int durationField2 = Integer.parseInt((String)durationSettings.get(DURATION_DATE2));

				Object val1 = getValueForField(bs, durationField1);
				Object val2 = getValueForField(bs, durationField2);

				Date d1 = null;
				Date d2 = null;

				// User date fields come back as Long milliseconds, so non-Date values are parsed
				// from their text as a millisecond count.
				if (val1 instanceof Date) {
					d1 = (Date)val1;
				} else {
					d1 = new Date(new Long(val1 + "").longValue());
				}

				if (val2 instanceof Date) {
					d2 = (Date)val2;
				} else {
					d2 = new Date(new Long(val2 + "").longValue());
				}

				return getDaysBetween(d1, d2) + "d";
			} catch (Exception ex) {
			}
		}
		if (method == DURATION_METHOD_NUMBER) {
			try {
				int durationField = Integer.parseInt((String)durationSettings.get(DURATION_NUMBER));
				int durationType = Integer.parseInt((String)durationSettings.get(DURATION_TYPE));

				Object val = getValueForField(bs, durationField);

				if (val == null || val.toString().length() <= 0) {
					return "1d";
				}

				// Values that are not positive numbers give "1d"; otherwise the original text gets
				// the unit suffix, e.g. 3 with type 1 gives "3h". A type index outside the array
				// throws and also gives "1d".
				double d = new Double(val.toString()).doubleValue();

				if (!(d > 0)) {
					return "1d";
				}

				return val + DURATION_TYPES_SHORT[durationType];
			} catch (Exception ex) {
				return "1d";
			}
		}

		return "1d";
	}

	/**
	 * Linear scan by mId; placeholder entries have id -99 and so match no real parent.
	 */
	public static boolean parentInList(Vector buglist, long parent) {
		for(int c=0;c<buglist.size();c++) {
			BugStruct bs = (BugStruct)buglist.elementAt(c);
			if (bs.mId == parent) {
				return true;
			}
		}
		return false;
	}

	public static String formatStringForMPX(String input) {
		// Values containing a comma, quote, CR or LF are wrapped in double quotes after
		// CheckMailSearch.substitute is applied with a quote and a doubled quote; other values
		// pass through unchanged.
		if (input.indexOf(",") >= 0 || input.indexOf("\"") >= 0 ||
			input.indexOf("\n") >= 0 || input.indexOf("\r") >= 0) {
			return "\"" + CheckMailSearch.substitute(input, "\"", "\"\"") + "\"";
		}
		return input;
	}

	public static String processIdField(String field, String input, Hashtable idMapping) {
		// Turns a list such as "12, 15" into "<SUB IDMAPPING-12>,<SUB IDMAPPING-15>", which the
		// final substitution replaces with row numbers.
		if (field.equals("Predecessors") || 
		    field.equals("Successors") ||
			field.equals("Unique ID Predecessors") ||
			field.equals("Unique ID Successors")) {
			StringBuffer ret = new StringBuffer();
			StringTokenizer st = new StringTokenizer(input, ",");
			while(st.hasMoreElements()) {
				ret.append("<SUB IDMAPPING-" + st.nextToken().trim() + ">");
				if (st.hasMoreElements()) {
					ret.append(",");
				}
			}
			return ret.toString();
		}

		return input;
	}

	public static String processDurationField(String field, String input) {
		// Applies to any Project field name containing "Duration": zero or non-numeric input gives
		// "1d", otherwise trimmed hours, e.g. "2.5" gives "2.5h".
		if (field.indexOf("Duration") != -1) {
			try {
				double d = new Double(input).doubleValue();
				if (d == 0) {
					return "1d";
				}
			} catch (Exception ex) {
				return "1d";
			}
			return input.trim()+"h";
		}
		return input;
	}

	public static String getMSProjectDate(Request req, Date d, UserProfile up) {
		return getMSProjectDate(req, d, up, null);
	}

	public static String getMSProjectDate(Request req, Date d, UserProfile up, String format) {
		// With no explicit format, the pattern is the localized string sMSProjectDateFormat; the
		// user's time zone is then applied before formatting.
		if (format == null) {
			Hashtable strings = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS);
			format = HttpHandler.subst("<SUB sMSProjectDateFormat>", req, strings);
		}

		SimpleDateFormat sdf = Util.getSimpleDateFormat(format);
		ModifyBug.setTimeZone(sdf, up);
		return sdf.format(d);
	}

	public static String getNameField(Request req, BugStruct bs, UserProfile up) {
		Hashtable strings = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS);

		Request temp = new Request();
		// Works on a copy of mCurrent so the "bs." values filled in for this bug do not leak into
		// the live request; mLongTerm is shared.
		temp.mLongTerm = req.mLongTerm;
		temp.mCurrent = (Hashtable)req.mCurrent.clone();

		HttpHandler.populateObject(temp.mCurrent, "bs.", bs, up);
		return formatStringForMPX(HttpHandler.subst(
			"<SUB sMSProjectNameMapping>", temp, strings));
	}

	public static long getDaysBetween(Date d1, Date d2) {
		// A missing date or a reversed range counts as 1. Otherwise the count includes both ends,
		// e.g. weekday numbers 5 and 9 give 5, while equal numbers give 1.
		if (d1 == null || d2 == null || d1.after(d2)) {
			return 1;
		}
		long ret = wdnum(d2) - wdnum(d1);

		if (ret > 0) {
			return ret + 1;
		}
		return 1;
	}

	// Number of weekdays since the epoch
	private static long wdnum(Date date){
		// Shifting the day count by 3 makes remainder 0 fall on one weekday. Epoch day 4 gives 7,
		// quotient 1, remainder 0, result 5. Days 2 and 3 give remainders 5 and 6, both capped at
		// 5, so they also yield 5.
		long l = div(date.getTime(), RelativeDate.MILLIS_PER_DAY)[0] + 3L;
		long parts[] = div(l, 7L);
		return 5L * parts[0] + Math.min(parts[1], 5L);
	}

	// Floor division: returns quotient and non-negative remainder
	public static long[] div(long n, long d) {
		// Java's / and % truncate toward zero, so a negative remainder is corrected: n=-1, d=7
		// gives q=0, r=-1, adjusted to q=-1, r=6.
		long q = n / d;
		long r = n % d;
		if(r < 0) {
			q--;
			r += d;
		}
		return new long[] {q, r};
	}
}
