/*
 * Renders and saves the admin page that sets, per group, how each field is shown (read-write,
 * read-only, add-only "AC", hidden, hidden-history), whether it is mandatory, and whether each
 * form section is open, closed or hidden. All settings live in one FIELDCONTROL hashtable keyed
 * "<groupId>-<field>", "<groupId>-<field>Mand", "<groupId>-SECTIONn" and "<groupId>-HISTORY".
 * process first applies a posted save or a copy between groups, then rebuilds the HTML grid from
 * the stored table. Only the selected groups get visible controls; every other group gets hidden
 * inputs carrying its current values, so the next save posts them back unchanged.
 */
package com.other;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 *
 *	Management of field control settings per group
 */

public class AdminFieldControl implements Action {

	/**
	 * Decides which field numbers may only be read-only or hidden. Numbers of 100 and above
	 * (user-defined fields) are never read-only; the entered-date, entered-by and notes fields
	 * always are; any other built-in number is read-only when MainMenu.mFieldNameTable has no
	 * entry for it.
	 */
	public boolean isReadOnly (int fieldNum){
		if (fieldNum >= 100) return false;
		Integer i = new Integer(fieldNum);
		if (i.equals(MainMenu.ENTEREDDATE) || i.equals(MainMenu.ENTEREDBY) || i.equals(MainMenu.NOTES))
			return true;
		return MainMenu.mFieldNameTable.get(i) == null;
	}

	/**
	 * Values of a field's control select, as stored in the permission table and posted by the
	 * form; "0" (read-write) is never stored, because saving it removes the key.
	 */
	public static String READWRITE = "0";
	public static String READONLY = "1";
	public static String HIDDEN = "2";
	public static String AC = "3";
    public static String HIDDENHISTORY = "4";
	/**
	 * Values of the "<key>Mand" selects; the form only offers "", "1" and "2", and saving an empty
	 * value removes the key.
	 */
	public static String MAND_NO = "0";
	public static String MAND_YES = "1";
	public static String MAND_ALWAYS = "2";
	/**
	 * Values of the section selects; the form also offers "-1", which saving turns into removal of
	 * the key.
	 */
	public static String SECTION_OPEN = "0";
	public static String SECTION_CLOSED = "1";
	public static String SECTION_HIDDEN = "2";

	public static int GROUPS_MAX=8;		// maximum number of groups to display at any one time

	/**
	 * Requires ADMIN in the long-term session, else routes to the error page; otherwise handles
	 * save or copy, then builds permTable, showGroupOptions, showFieldDropdown and groupList for
	 * the page.
	 */
	@Override
	public void process(Request req) {

		if (req.mLongTerm.get("ADMIN") == null){
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		AdminMenu.getAdminSelectMenu (req);

		BugManager bm = ContextManager.getBugManager (req);
		ConfigInfo ci = ContextManager.getConfigInfo (req);

		// groupVector, groupIdVector and groupHash stay in step: index d of the first two, and the
		// name→id map, all describe the same group, which lets later loops key by id and print by
		// name.
		Hashtable groupList =
				ci.getHashtable (ConfigInfo.GROUPS);

		Vector groupVector = new Vector();
		Vector groupIdVector = new Vector();
		Vector showGroupIdVector = new Vector();
		Hashtable groupHash = new Hashtable();
		Hashtable permissionHash;
		// Group names in the GROUPS config that bm cannot resolve are dropped here and get no
		// column and no saved settings.
		Enumeration e = groupList.keys();
		while (e.hasMoreElements()){
			String key = (String)e.nextElement();
			Group g = bm.getGroup (key);
			if (g != null) {
				groupVector.addElement (key);
				groupIdVector.addElement ("" + g.mGroupId);
				groupHash.put (key, "" + g.mGroupId);
				// Groups with id 0 or below are left out of the default column selection, though
				// their hidden inputs are still written.
				if (g.mGroupId > 0) {
					showGroupIdVector.addElement ("" + g.mGroupId);
				}
			}
		}

		//// show fields
		Vector showFieldIdVector = new Vector();


		// Saving writes into this same table, so the grid built below reflects the values just
		// saved.
		permissionHash = ci.getHashtable (ConfigInfo.FIELDCONTROL);
		if (permissionHash==null)
			permissionHash = new Hashtable();

		Hashtable h_fieldOrder =
				ci.getHashtable (ConfigInfo.FIELDORDER);


        // Only FIELDORDER keys starting with "SECTION" are kept; they map section keys such as
        // SECTION1 to the titles shown in the grid.
        Hashtable sectionNames = new Hashtable();
		Enumeration e1 = h_fieldOrder.keys();
		while (e1.hasMoreElements()){
			String key = (String)e1.nextElement();
			String value = (String)h_fieldOrder.get (key);
			if (key.startsWith ("SECTION")){
				sectionNames.put (key, value);
                                
			}
		}
                  

		// Save walks every group, not only the displayed ones; for non-displayed groups the hidden
		// inputs supply the values. A key absent from the request (null) leaves the stored entry
		// untouched, except for HISTORY.
		if (req.mCurrent.get ("save") != null) {
			try {
				for (int d=0; d<groupVector.size(); d++){
					//sections
					//key in table is <groupid>-<section>
					Enumeration eSect = new SortedEnumeration (sectionNames.keys());
					while (eSect.hasMoreElements()){
						String key = (String)eSect.nextElement();
						key = groupIdVector.elementAt(d) + "-" + key;
						String val = (String)req.mCurrent.get (key);

						// The section select's blank option posts "-1", so choosing it deletes the
						// group's override for that section.
						if (val != null && val.length() > 0  && !val.equals ("-1") ){
							permissionHash.put (key, val);
						}
						else if (val != null && val.length() > 0  ) {	// delete if -1
							permissionHash.remove (key);
						}
					}
					//history section
					String key = groupIdVector.elementAt(d) + "-HISTORY";
					String val = (String)req.mCurrent.get (key);

					if (val != null && val.length() > 0  ){
						permissionHash.put (key, val);
					}
					else {	// delete if none
						permissionHash.remove (key);
					}

					//built-in fields:
				  for (int c=2; c<=29; c++){
					String keyName = ""+groupIdVector.elementAt(d) + "-" + c;
					val = (String)req.mCurrent.get (keyName);

					// Built-in fields 2 through 29 are checked. A value of "0" or anything unknown
					// removes the key, which makes the field read-write for that group.
					if (val != null && (val.equals (READONLY) || val.equals (HIDDEN) ||
                                                    val.equals (HIDDENHISTORY) || val.equals (AC))){
						// For read-only fields RO is already implied, so only H and HH are stored;
						// RO or AC removes the key.
						if (isReadOnly(c)){
							if (val.equals (HIDDEN) || val.equals(HIDDENHISTORY))		// iff hidden
								permissionHash.put (keyName, val);
							else
								permissionHash.remove (keyName);
						}
						else
							permissionHash.put (keyName, val);
					}
					else if (val != null)
						permissionHash.remove (keyName);

					// mandatory or not
					keyName += "Mand";
					// Mandatory flags are saved as posted; an empty string clears the flag, and no
					// input (read-only fields get none) leaves it alone.
					val = (String)req.mCurrent.get (keyName);
					if (val != null && val.length() > 0)
						permissionHash.put (keyName, val);
					else if (val != null)
						permissionHash.remove (keyName);

				  }

					//now the user-defined:
					int maxId = 100;
					//get highest id
					Hashtable fields = bm.getIntFldList();
					// Keys of getIntFldList are Doubles holding user-field ids; the highest id
					// plus 100 bounds the loop below, e.g. ids 1.0 and 7.0 give maxId 107, and an
					// empty list gives 100.
					Enumeration e2 = fields.keys();
					while (e2.hasMoreElements()){
						int fieldId = (int)((Double)e2.nextElement()).doubleValue() + 100;
						if (fieldId > maxId)
							maxId = fieldId;
					}
					// User-defined fields accept every control value without the read-only filter,
					// because isReadOnly returns false for any number of 100 or above.
					for (int c=100; c<=maxId; c++){
						String keyName = ""+groupIdVector.elementAt(d) + "-" + c;
						val = (String)req.mCurrent.get (keyName);

						if (val != null && (val.equals (READONLY) || val.equals (HIDDEN) ||
                                                                    val.equals (HIDDENHISTORY) || val.equals (AC))){
							permissionHash.put (keyName, val);
						}
						else if (val != null)
							permissionHash.remove (keyName);

						// mandatory or not
						keyName += "Mand";
						val = (String)req.mCurrent.get (keyName);
						if (val != null && val.length() > 0)
							permissionHash.put (keyName, val);
						else if (val != null)
							permissionHash.remove (keyName);
					}

				}

				// The whole table, including untouched entries from other groups, is written back
				// at once; any failure in the save block is passed to ExceptionHandler and the
				// page still renders.
				ci.updateHashtable (ConfigInfo.FIELDCONTROL, permissionHash);
				AdminLogger.addMessage(req, "fieldControl", "Field Control edited");
			}
			catch (Exception e2){ ExceptionHandler.handleException(e2); }
		}
		else if (req.mCurrent.get ("copySettings") != null){
			// groupFrom and groupTo are group names, which copySettingsToGroups resolves through
			// bm.
			String fromGroup = (String)req.mCurrent.get ("groupFrom");
     		String[] toGroups = req.getAttributes ("groupTo");

     		copySettingsToGroups (req, fromGroup, toGroups);
			AdminLogger.addMessage(req, "fieldControl", "Field Control copied from ["+fromGroup+"] to "+ Arrays.toString(toGroups) + "");
		}
      //////////////////////// GET SELECTED /////////////////
		if (req.mCurrent.get ("showGroup") != null){
			// An explicit showGroup selection replaces the default of all groups with id above 0.
			showGroupIdVector = FilterStruct.getCriteriaVector (req, "showGroup");
		}
		else if (groupVector.size() > GROUPS_MAX){	// too many
			// With more than GROUPS_MAX groups and no selection, the grid starts with no visible
			// group columns; "-1" matches no real id.
			showGroupIdVector = new Vector();
			showGroupIdVector.addElement ("-1");		// nothing
		}
		else					// so can populate initial options
			showGroupIdVector.addElement ("-1");

		// Options are built in sorted name order, independent of the Hashtable order used by
		// groupVector.
		StringBuffer showGroupOptions = new StringBuffer();
		Enumeration eSortedGroups = new SortedEnumeration (groupVector.elements());
		while (eSortedGroups.hasMoreElements()){
			String key = (String)eSortedGroups.nextElement();
			String groupId = (String)groupHash.get (key);
			if (showGroupIdVector.contains (groupId))
				showGroupOptions.append ("<OPTION selected value=\"" + groupId+"\">"+key+"\n") ;
			else
				showGroupOptions.append ("<OPTION value=\"" + groupId+"\">"+key+"\n") ;
		}
		req.mCurrent.put ("showGroupOptions", showGroupOptions.toString());


		// Field filtering follows the group filter: once a selection has been posted, only fields
		// ticked in showField appear; otherwise every built-in field 2–29 and every configured
		// user field (mId + 100) is shown.
		if (req.mCurrent.get ("showGroup") != null){
			showFieldIdVector = FilterStruct.getCriteriaVector (req, "showField");
		}
		else {
			for (int c=2; c<=29; c++){
				showFieldIdVector.addElement (""+c);
			}

			Hashtable fieldList = ci.getHashtable (ConfigInfo.FIELDS);
			Hashtable fieldStruct = bm.getFieldTable();
			Enumeration e2 = fieldList.keys();
			while (e2.hasMoreElements()){
				String fname = (String)e2.nextElement();
				UserField uf = (UserField)fieldStruct.get (fname);
				if (uf != null)
					showFieldIdVector.addElement ("" + (uf.mId + 100));
			}
		}
		getShowFieldDropdown (req, showFieldIdVector);

	// Column order of the grid follows groupIdVector, so headers and cells line up only because
	// both loops skip the same non-displayed groups.
	StringBuffer permTable = new StringBuffer ("<table border=1 cellpadding=2 cellspacing=0>");
	//header row
	permTable.append ("<tr><td></td>");
	for (int d=0; d<groupVector.size(); d++){

		String key = (String)groupIdVector.elementAt(d);
		if (showGroupIdVector.contains (key)){
			permTable.append ("<td class=fieldControl bgcolor=lightgrey>");
			permTable.append (groupVector.elementAt(d)) ;
			permTable.append ("</td>");
		}

	}
	permTable.append ("</tr>");

	// Fields switched off by global properties are left out of the grid; their stored settings are
	// not changed.
	Properties server = ContextManager.getGlobalProperties(req);
	Vector disabled = new Vector();
	if (server.get("disableVer") != null){
		disabled.addElement (MainMenu.VERSION);
		disabled.addElement (MainMenu.ENVIRONMENT);
	}
	if (server.get("disableArea") != null){
		disabled.addElement (MainMenu.AREA);
	}
	if (server.get ("disablepm") != null){
		disabled.addElement (MainMenu.REQUESTEDDUEDATE);
		disabled.addElement (MainMenu.ACTUALCOMPLETIONDATE);
		disabled.addElement (MainMenu.ESTIMATEDHOURS);
		disabled.addElement (MainMenu.ACTUALHOURS);
		disabled.addElement (MainMenu.PERCENTCOMPLETE);
		disabled.addElement (MainMenu.PARENT);
	}

    // start table

	String controlKey = "", mandatoryKey ="", sectionKey = "";
	String controlVal = "", mandatoryVal = "", sectionVal = "";

	Properties props = ContextManager.getGlobalProperties(req);

	// Rows appear in the enumeration order of the FIELDORDER Hashtable, not in the configured sort
	// order.
	e = h_fieldOrder.keys();
	while (e.hasMoreElements()){
		String key = (String)e.nextElement();
		String value = (String)h_fieldOrder.get (key);
		String project = key.toString();
		// These keys hold layout counters, not fields, and must not produce rows.
		if ("SORTORDER".equals(project)||"NUMSECTIONS".equals(project)||"NUMTABS".equals(project)||"NUMBLANKS".equals(project)) {continue;}
		if (key.indexOf ("SECTION") >= 0){	// change table to put section
                    // SECTION4 is skipped when the requested-due-date field is disabled.
                    if (key.equals("SECTION4") && AdminFieldOrder.defaultFieldDisabled(props,MainMenu.REQUESTEDDUEDATE)) continue;
                        // remove if "Requested Due Date" field is not available
			permTable.append ("<tr class=menuheader><td bgcolor=gray style=\"border:solid 1px black; color: white\">" +
									value + "</td>");
			for (int d=0; d<groupIdVector.size(); d++){
				String gId = (String)groupIdVector.elementAt(d);
				sectionKey = gId + "-" + key;
				sectionVal = "";
				// Even non-displayed groups get a hidden section input, so the save loop sees
				// their current value instead of null.
				if (!showGroupIdVector.contains (gId))
					permTable.append (addHidden (key, null, null, null, null, sectionKey, sectionVal));
				else {
					if (permissionHash.containsKey (sectionKey))
						sectionVal = (String)permissionHash.get (sectionKey);

					permTable.append (addTd (key, null, null, null, null, sectionKey, sectionVal));
				}
			}
			permTable.append ("</tr>\n");
		}
			// skip CUSTOM entries
		else if (key.indexOf("CUSTOM") >= 0){
		}

    // don't show blanks, tabs, CB ("custom box")
		else if (key.indexOf ("BLANK") >= 0 || key.indexOf ("TAB") >= 0 || key.equals ("CB"))
			;
        else {

			try {
				// Non-numeric keys not caught by the checks above throw here and are passed to
				// ExceptionHandler, skipping that key only.
				Integer id = new Integer (key);
				if (!(AdminFieldOrder.defaultFieldDisabled (props, id))){
				if (showFieldIdVector.indexOf (""+id) != -1){

				// User-field rows are keyed by mId + 100; e.g. user field 5 becomes key "3-105"
				// for group 3.
				if (id.intValue() > 100){ //user-defined
					UserField uf = bm.getField (id.intValue() - 100);
					if (uf != null){

						permTable.append ("<tr><td class=fieldControl>" + uf.mName +
								"</td>");
                        // Always false for these numbers, so user fields get the full option set
                        // and a mandatory select unless their type is 8.
                        boolean readOnly = isReadOnly(uf.mId + 100);
						for (int d=0; d<groupIdVector.size(); d++){
							String gId = (String)groupIdVector.elementAt(d);
							controlKey = gId + "-" + (uf.mId + 100);
							controlVal = "";
							if (permissionHash.containsKey (controlKey))
								controlVal = (String)permissionHash.get (controlKey);

							mandatoryKey = controlKey + "Mand";
							mandatoryVal = "";
							if (permissionHash.containsKey (mandatoryKey))
								mandatoryVal = (String)permissionHash.get (mandatoryKey);

							// Hidden inputs keep the stored control and mandatory values for
							// groups whose columns are not shown.
							if (!showGroupIdVector.contains (gId))			// add hidden tag
								permTable.append (addHidden (controlKey, controlVal, mandatoryKey,
                                                             mandatoryVal, null, null, uf.mType,readOnly));
							else
								permTable.append (addTd (controlKey, controlVal, mandatoryKey, mandatoryVal, null, null, uf.mType, readOnly));

						}
						permTable.append ("</tr>\n");
					}
				}


				else {	//built-in field
					// Notes is excluded here because it gets its own row after History; the search
					// string has no row at all.
					if (!(disabled.contains (id)) && !id.equals(MainMenu.NOTES) && !id.equals(MainMenu.SEARCHSTRING)){
					permTable.append ("<tr><td class=fieldControl>" + MainMenu.mTitleTable.get(id) +
									"</td>");
					for (int d=0; d<groupIdVector.size(); d++){
                        String gId = (String)groupIdVector.elementAt(d);
                        controlKey = gId + "-" + key;
                        controlVal = "";

                        mandatoryKey = controlKey + "Mand";
                        mandatoryVal = "";
                        if (permissionHash.containsKey (controlKey))
                            controlVal = (String)permissionHash.get (controlKey);
                        if (permissionHash.containsKey (mandatoryKey))
                            mandatoryVal = (String)permissionHash.get (mandatoryKey);

                        if (!showGroupIdVector.contains (gId))			// add hidden tag
                            permTable.append (addHidden (id.intValue(), controlKey, controlVal, mandatoryKey,
                                    mandatoryVal, null, null));
                        else {
                            // The ID field gets an empty cell for displayed groups, yet its hidden
                            // inputs are still written for the others.
                            if (id.equals (MainMenu.ID)){	// don't need controls
                                permTable.append ("<td class=fieldControl>&nbsp;</td>");
                            }
                            else
                                permTable.append (addTd (id.intValue(), controlKey, controlVal, mandatoryKey, mandatoryVal, null, null));
                        }

					}
					permTable.append ("</tr>\n");
					}
				}
				}
				}
			}
			catch (Exception ex){  ExceptionHandler.handleException(ex); }
		}
	}
  /////////////////////////  History Section
	permTable.append ("<tr><td>&nbsp;<!-- spacer --></td></tr>\n");			// spacer row
	// The History row uses the String overloads, so its cell holds only the section select with
	// Open/Closed/Hidden.
	permTable.append ("<tr><td bgcolor=gray style=\"border:solid 1px black; color: white\"><SUB sHistory></td>");
	for (int d=0; d<groupIdVector.size(); d++){
		String gId = (String)groupIdVector.elementAt(d);
		sectionKey = gId + "-HISTORY";
		sectionVal = "";
		if (permissionHash.containsKey (controlKey))
			controlVal = (String)permissionHash.get (controlKey);
		if (permissionHash.containsKey (sectionKey))
			sectionVal = (String)permissionHash.get (sectionKey);

		if (!showGroupIdVector.contains (gId))
			permTable.append (addHidden ("HISTORY", null, null, null, null, sectionKey, sectionVal));
		else
			permTable.append (addTd ("HISTORY", null, null, null, null, sectionKey, sectionVal));
	}
	permTable.append ("</tr>\n");

	// Notes is always listed last under History, keyed as field 29; passing "29" as a String makes
	// it read-only, so it gets RO, H and optionally HH, and no mandatory select.
	permTable.append ("<tr><td class=fieldControl>Notes</td>");
	for (int d=0; d<groupIdVector.size(); d++){
		String gId = (String)groupIdVector.elementAt(d);
		controlKey = gId + "-29";
		controlVal = "";
		if (permissionHash.containsKey (controlKey))
			controlVal = (String)permissionHash.get (controlKey);

		if (!showGroupIdVector.contains (gId))
			permTable.append (addHidden ("29", controlKey, controlVal, null, null, null, null));
		else
			permTable.append (addTd ("29", controlKey, controlVal, null, null, null, null));
	}
	permTable.append ("</tr>\n");

	permTable.append ("</table>");

	req.mCurrent.put ("permTable", permTable.toString());

	//groups: for copying
	req.mCurrent.put ("groupList",
                          ConfigInfo.getInstance(ContextManager.getContextId(req)).getDropdown (req, ConfigInfo.GROUPS,""));
	} //end process

	/**
	 * Derives readOnly from isReadOnly, so built-in fields that cannot be edited get no hidden
	 * mandatory input.
	 */
	private String addHidden (int fieldNum, String controlKey, String controlVal, String mandatoryKey,
												 String mandatoryVal, String sectionKey, String sectionVal){
                boolean readOnly = isReadOnly(fieldNum);
		return addHidden (controlKey, controlVal, mandatoryKey,
                        mandatoryVal, sectionKey, sectionVal, -1, readOnly);
	}

	/**
	 * Section, History and Notes callers use this overload; readOnly is fixed to true, which
	 * suppresses the mandatory input.
	 */
	private String addHidden (String fieldNum, String controlKey, String controlVal, String mandatoryKey,
												 String mandatoryVal, String sectionKey, String sectionVal){
		boolean readOnly = true;;
		return addHidden (controlKey, controlVal, mandatoryKey,
                        mandatoryVal, sectionKey, sectionVal, -1, readOnly);
	}

	/**
	 * Emits one hidden input per non-null key; a null value yields an input with no value
	 * attribute, which the browser posts as an empty string.
	 */
	private String addHidden (String controlKey, String controlVal, String mandatoryKey,
												 String mandatoryVal, String sectionKey, String sectionVal, int fieldType, boolean readOnly){
		StringBuffer permTable = new StringBuffer ("");

		if (controlKey != null){
			permTable.append ("<input type=hidden name=\"" + controlKey + "\"");
			if (controlVal != null){
				permTable.append (" value=\"" + controlVal + "\"");
			}
			permTable.append (">\n");
		}
		// Read-only fields never carry a mandatory input, matching addTd, which never shows a
		// mandatory select for them.
		if (mandatoryKey != null && !readOnly){
			permTable.append ("<input type=hidden name=\"" + mandatoryKey + "\"");
			if (mandatoryVal != null)
				permTable.append (" value=\"" + mandatoryVal + "\"");

			permTable.append (">\n");
		}
		if (sectionKey != null){
			permTable.append ("<input type=hidden name=\"" + sectionKey + "\"");
			if (sectionVal != null)
				permTable.append (" value=\"" + sectionVal + "\"");
			permTable.append (">\n");
		}

		return permTable.toString();
	} //end


	/**
	 * Same as the int overload of addHidden, but for visible cells; the field type is passed as
	 * -1, so the mandatory select is never suppressed by type.
	 */
	private String addTd (int fieldNum, String controlKey, String controlVal, String mandatoryKey,
												 String mandatoryVal, String sectionKey, String sectionVal){
        boolean readOnly = isReadOnly(fieldNum);
		return addTd (controlKey, controlVal, mandatoryKey,
                        mandatoryVal, sectionKey, sectionVal, -1, readOnly);
	}

	/**
	 * As with the String addHidden, readOnly is forced to true.
	 */
	private String addTd (String fieldNum, String controlKey, String controlVal, String mandatoryKey,
												 String mandatoryVal, String sectionKey, String sectionVal){
		boolean readOnly = true;
		return addTd (controlKey, controlVal, mandatoryKey,
                        mandatoryVal, sectionKey, sectionVal, -1, readOnly);
	}

	/**
	 * Builds one table cell that can hold up to three selects: control, mandatory and section.
	 */
	private String addTd (String controlKey, String controlVal, String mandatoryKey,
												 String mandatoryVal, String sectionKey, String sectionVal, int fieldType, boolean readOnly){
		StringBuffer permTable = new StringBuffer ("");
			permTable.append ("<td class=fieldControl align=right><nobr>");
		if (controlKey != null){
			permTable.append ("<select name=\"" + controlKey + "\">");

			// Read-only fields get no blank "0" option, so RO is the first option and the browser
			// selects it when nothing is stored; saving RO for such a field then removes the key.
			if (!readOnly){
				permTable.append ("<option value=\"0\">");
			}
			// The labels RO, AC, H and HH stand for READONLY, AC, HIDDEN and HIDDENHISTORY, whose
			// values "1", "3", "2" and "4" are written literally.
			permTable.append ("<option value=\"1\"");
			if (controlVal != null && controlVal.equals (READONLY))
				permTable.append (" SELECTED ");
			permTable.append (">RO");
			// not displayed if readonly field
			if (!readOnly){
                permTable.append ("<option value=\"3\"");
                if (controlVal != null && controlVal.equals (AC))
                    permTable.append (" SELECTED ");
                permTable.append (">AC");
            }
			permTable.append ("<option value=\"2\"");
			if (controlVal != null && controlVal.equals (HIDDEN))
				permTable.append (" SELECTED ");
			permTable.append (">H");
            
            // The HH option depends on the global properties of context 0, not on the request's
            // context.
            Properties props0 = ContextManager.getGlobalProperties(0);
            if ("1".equals(props0.get ("hiddenHistoryOption")))
              { permTable.append ("<option value=\"4\"");
                if (controlVal != null && controlVal.equals (HIDDENHISTORY))
                    permTable.append (" SELECTED ");
                permTable.append (">HH");
              }
			permTable.append ("</select>");
		}

		//can't set mandatory if readonly
		if (mandatoryKey != null && !readOnly && fieldType != 8){
			// Mandatory is offered only for editable fields whose type is not 8; blank posts "",
			// which clears the flag on save.
			permTable.append ("<img src=\"<SUB REVISIONPREFIX>com/other/req.gif\" border=0 valign=absmiddle>");
			permTable.append ("<select name=\"" + mandatoryKey + "\">");
			permTable.append ("<option value=\"\">");
			permTable.append ("<option value=\"1\"");
			if ("1".equals (mandatoryVal))
				permTable.append (" SELECTED ");
			permTable.append (">Y");
			permTable.append ("<option value=\"2\"");
			if ("2".equals (mandatoryVal))
				permTable.append (" SELECTED ");
			permTable.append (">A");
			permTable.append ("</select>\n");
		}

		// Section selects default to the blank "-1" option when nothing is stored, and saving that
		// removes the section override.
		if (sectionKey != null){
			permTable.append ("<select name=\"" + sectionKey + "\">");
			permTable.append ("<option value=\"-1\">");
			permTable.append ("<option value=\"0\"");
			if (sectionVal != null && SECTION_OPEN.equals (sectionVal))
				permTable.append (" SELECTED ");
			permTable.append (">Open");
			permTable.append ("<option value=\"1\"");
			if (sectionVal != null && SECTION_CLOSED.equals (sectionVal))
				permTable.append (" SELECTED ");
			permTable.append (">Closed");
			permTable.append ("<option value=\"2\"");
			if (sectionVal != null && HIDDEN.equals (sectionVal))
				permTable.append (" SELECTED ");
			permTable.append (">Hidden");

		}

		permTable.append ("</nobr></td>");

		return permTable.toString();
	} //end

	/**
	 * Builds the multi-select of fields used to filter rows, pre-selecting selectedFields and
	 * leaving out ID, search string and notes.
	 */
	public static void getShowFieldDropdown (Request req,
												 Vector selectedFields){

	// List to remove from dropdown
	 Vector toRemove = new Vector();
	 toRemove.addElement (MainMenu.ID);
	 toRemove.addElement (MainMenu.SEARCHSTRING);
	 toRemove.addElement (MainMenu.NOTES);

	// temporary request set up for AdminChart.getFieldsForSelect
	 Request tempReq = new Request();
	 // AdminChart.getFieldsForSelect reads its data from a Request, so a fresh one is filled with
	 // the caller's context, user profile and page, plus a group list holding only Group.NOGROUP.
	 tempReq.mCurrent.put ("CONTEXT", req.getAttribute ("CONTEXT"));

	 Vector groups = new Vector();
	 groups.addElement (Group.NOGROUP);
	 tempReq.mLongTerm.put ("group", groups);
	 tempReq.mLongTerm.put ("userProfile", req.mLongTerm.get ("userProfile"));
	 tempReq.mCurrent.put ("pageForPassitGroupFix", req.mCurrent.get ("page"));

	 String dropdown;
	 dropdown = AdminChart.getFieldsForSelect (tempReq, selectedFields,
														false, toRemove, false, true);

		String showField = "<select name=\"showField\" MULTIPLE SIZE=4>" +
											 dropdown + "</select>";

		req.mCurrent.put ("showFieldDropdown", showField);

	}

	/**
	 * Replaces every target group's settings with the source group's. Nothing happens if the table
	 * is missing, no targets are given, or the source name is unknown; unknown target names are
	 * skipped.
	 */
	public static void copySettingsToGroups (Request req, String fromGroup, String[] toGroups){


		BugManager bm = ContextManager.getBugManager (req);
		ConfigInfo ci = ContextManager.getConfigInfo (req);

		Hashtable permissionHash = ci.getHashtable (ConfigInfo.FIELDCONTROL);
		if (permissionHash==null || toGroups == null || toGroups.length == 0)
		 	return;

		Group g = bm.getGroup (fromGroup);
		if (g == null)
			return;

		// get groups
		Vector groupIndexes = new Vector();
		Vector toRemove = new Vector();
		Hashtable toCopy = new Hashtable();
		// Keys starting with "<targetId>-" are queued for removal, and keys starting with
		// "<sourceId>-" are queued for copying; a key is checked against the target prefix first.
		for (int i=0; i<toGroups.length; i++){
			Group toGroup = bm.getGroup (toGroups[i]);
			if (toGroup != null){
     			groupIndexes.addElement ("" + toGroup.mGroupId);
				//remove all entries to-group may have currently
				Enumeration e = permissionHash.keys();
				while (e.hasMoreElements()){
					String current = (String)e.nextElement();
					if (current.indexOf ("" + toGroup.mGroupId + "-") == 0)
						toRemove.addElement (current);
					else
					if (current.indexOf (""+ g.mGroupId+"-")==0){
						toCopy.put (current, permissionHash.get (current));
					}
				}
			}
		}

		// Old target entries are removed before copying, so a setting the source lacks does not
		// survive on the target.
		for (int i=0; i<toRemove.size(); i++){
			permissionHash.remove (toRemove.elementAt(i));
		}

		Enumeration e = toCopy.keys();
		while (e.hasMoreElements()){
			String key = (String)e.nextElement();
		  Object obj = toCopy.get (key);
	    // Strips the group prefix by cutting after the first '-' past index 0, so a negative id
	    // also works; e.g. "3-12Mand" becomes "12Mand" and is stored as "5-12Mand" for target 5,
	    // and "-1-SECTION2" becomes "SECTION2".
	    key = key.substring (key.indexOf ('-',1)+1);
	    // for each copy to all groupIndexes
	    for (int i = 0; i<groupIndexes.size(); i++){
	    	Object groupIndex = groupIndexes.elementAt (i);
			  permissionHash.put (groupIndex+"-"+key, obj);
			}
		}
		try {
			// Saves the modified table; a failure is passed to ExceptionHandler, and the caller
			// still logs the copy.
			ci.updateHashtable (ConfigInfo.FIELDCONTROL, permissionHash);
		}
		catch (Exception ex){ ExceptionHandler.handleException (ex); }

	}



}
