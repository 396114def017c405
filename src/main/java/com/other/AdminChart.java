/*
 * Builds the chart page: process loads the user's profile, current set and bug manager, publishes
 * the chart menus, and then either loads a saved chart by id or starts a new ChartStruct. For a
 * saved chart, setupChartValues copies its settings into req.mLongTerm and then calls
 * setupChartDefaults. setupChartDefaults reads those long-term keys, or a built-in default when a
 * key is absent, and writes option lists and checked/selected flags into req.mCurrent for the
 * page. The getFieldsForSelect overloads all reach one builder that filters built-in fields, adds
 * user fields and sorts the options by display name.
 */
package com.other;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
* The action to setup and process the statistical charts
* feature
*
*/
public class AdminChart extends GenericAdmin implements Action
{
	//Chart field defaults
	static String FIELD1	=	"3";
	/**
	 * Default second field; "0" matches the value of the "None" option that the second select gets
	 * because it is built with blank set to true.
	 */
	static String FIELD2	=	"0";
	/**
	 * Default chart type, compared as a string against the index of each entry in Chart.CHARTS.
	 */
	static String CHART		=	"1";
	/**
	 * On an edit request the chart id is read from "cs"; with no edit flag a fresh ChartStruct in
	 * the user's context is built only to fill the form, and nothing is stored here.
	 */
	public void process(Request req)
	{
		MainMenu.setCurrentTab(req, "CURRENT_CHARTS");
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		SetDefinition sd = MainMenu.getSetDefinition(req);
		BugManager bm = ContextManager.getBugManager(req);

		// Shows the set's current filter; when an edited chart carries its own filter, the
		// M_FILTERDEF value is replaced further down.
		if (sd != null)
		{
			FilterStruct fs = sd.mFilterStruct;
			if (fs != null)
			{
				req.mCurrent.put("M_FILTERDEF",
								fs.toHtmlString("com.other.AdminChart", req));
			}
		}

		// Both the profile and the group list are required later: getChartMenu reads up.mLoginId,
		// and setupChartDefaults passes the group names to bm.getGroups.
		if (up==null || req.mLongTerm.get("group")==null)
		{
			req.mCurrent.put("errorMessage", "Missing user profile");
			req.mCurrent.put("page", "com.other.error");
			return;
		}

		req.mCurrent.put("fromPage", "com.other.AdminChart");

		// Runs only after the profile check, since it dereferences the profile without a null
		// test.
		getChartMenu(req);

		// Users without ADMIN and without a list-field admin group have the create controls
		// wrapped in HTML comment markers, but only when the session is not read-only.
		if (req.mLongTerm.get("ADMIN")==null && AdminListFieldMenu.checkSpecialAdminPermission(req,"listFieldAdminGroups").isEmpty() &&
				!MainMenu.isReadOnly(req))
		{
			//Disable the admin options of create charts
			req.mCurrent.put("adminCommentStart","<!--");
			req.mCurrent.put("adminCommentEnd","-->");

		}

		ChartStruct cs = null;

		//Get a new chart or an existing one
		if (req.mCurrent.get("edit") != null || 
			req.mCurrent.get("sys_edit")!=null)
		{
			// Throws NumberFormatException when "cs" is missing or not numeric. DrawChart copies
			// "sys_cs" into "cs" for a system chart.
			cs = bm.getChart(
						Long.parseLong( (String)req.mCurrent.get("cs") ) );
			// An id with no stored chart ends on the error page without touching the form values.
			if (cs == null)
			{
				req.mCurrent.put("errorMessage", "Chart does not exist.");
				req.mCurrent.put("page", "com.other.error");
				return;
			}
			// Fills the form from the chart, including a filter selection; the getFiltersList
			// calls below run afterwards, so their selection is the last one applied.
			setupChartValues(req, cs, up);
			//Set up the filter definition name
			if (cs.mFilter != null)
			{
				// A stored filter with id -1 selects list entry "-2"; any other stored filter
				// selects its own id. A chart without a filter selects "-3" when it always uses
				// the current filter, and "-1" otherwise.
				if (cs.mFilter.mFilterId == -1)
				{
					getFiltersList(req, "-2");
				}
				else
				{
					getFiltersList(req, "" + cs.mFilter.mFilterId);
				}

				// The chart's filter becomes the set's current filter, so the filter definition
				// shown matches the chart being edited.
				sd.mFilterStruct = cs.mFilter;
				req.mCurrent.put("M_FILTERDEF", cs.mFilter.toHtmlString(req));
			}
			else if (cs.mAlwaysUseCurrentFilter)
			{
				getFiltersList(req, "-3");
			}
			else
			{
				getFiltersList(req, "-1");
			}
		}
		else
		{
			cs = new ChartStruct(up.mContextId);
			setupChartDefaults(req,up,cs);
		}
	}

	/**
	 * Stores margins, size, legend and field choices as strings because setupChartDefaults casts
	 * those keys to String. Month and day values are stored unconverted because it casts them to
	 * Integer.
	 */
	public static void setupChartValues(Request req, ChartStruct cs,UserProfile up)
	{
		req.mLongTerm.put("choice1", "" + cs.mField1);
		req.mLongTerm.put("choice2", "" + cs.mField2);
		req.mLongTerm.put("choice3", "" + cs.mChartType);

		// Stored as "1"/"0" because setupChartDefaults checks the 3D box only when the value
		// equals "1".
		if (cs.m3D)
		{
			req.mLongTerm.put("c3D", "1");
		}
		else
		{
			req.mLongTerm.put("c3D", "0");
		}

		req.mLongTerm.put("SD1month", cs.mSDmonth);
		req.mLongTerm.put("SD1day", cs.mSDday);
		req.mLongTerm.put("SD1year", cs.mSDyear);
		req.mLongTerm.put("ED1month", cs.mEDmonth);
		req.mLongTerm.put("ED1day", cs.mEDday);
		req.mLongTerm.put("ED1year", cs.mEDyear);

		req.mLongTerm.put("Period", cs.mPeriod);
		req.mLongTerm.put("firstDay", cs.mFirstDay);
		req.mLongTerm.put("lMargin", "" + cs.mLMargin);
		req.mLongTerm.put("rMargin", "" + cs.mRMargin);
		req.mLongTerm.put("tMargin", "" + cs.mTMargin);
		req.mLongTerm.put("bMargin", "" + cs.mBMargin);
		req.mLongTerm.put("cWidth", "" + cs.mWidth);
		req.mLongTerm.put("cHeight", "" + cs.mHeight);
		req.mLongTerm.put("legend", "" + cs.mLegend);

		if (cs.mShowValues)
		{
			req.mLongTerm.put("showValues", "1");
		}
		else
		{
			req.mLongTerm.put("showValues", "0");
		}

		// Runs last so that the values just stored drive the form.
		setupChartDefaults(req, up, cs);
	}

	/**
	 * Each form value follows one rule: take the long-term key if present, else a fixed default.
	 * The results go only into req.mCurrent, apart from the two flag removals for the first day of
	 * the week.
	 */
	public static void setupChartDefaults(Request req,UserProfile up, ChartStruct cs)
	{
		ConfigInfo ci = null;
		String language = ConfigInfo.getLanguage(req); 
		if (req != null)
		{
			language = req.getAttribute("Language");
			ci = ContextManager.getConfigInfo(req);
		}
		// Falls back to the configuration of context 0 when the request yields none.
		if (ci==null)
		{
			ci= ContextManager.getConfigInfo(0);
		}
		
		// The same permission test as in process, but it sets separate markers that hide the
		// system-chart options.
		if (req.mLongTerm.get("ADMIN")==null && AdminListFieldMenu.checkSpecialAdminPermission(req,"listFieldAdminGroups").isEmpty() &&
				!MainMenu.isReadOnly(req))
		{
			//Disable the admin options of create charts
			req.mCurrent.put("sAdminCommentStart","<!--");
			req.mCurrent.put("sAdminCommentEnd","-->");
		}

		String value = null;
		// Shared by both field selects; entries are compared against Integer field numbers inside
		// the builder.
		Vector toRemove = new Vector();
		toRemove.addElement(MainMenu.ID);
		value = (String)req.mLongTerm.get("choice1");
		if (value==null)
		{
			value = FIELD1;
		}
		// The first select has no blank entry, so a default of "3" preselects field 3.
		req.mCurrent.put("fieldsForSelect",getFieldsForSelect(req,value,false,toRemove));

		value = (String)req.mLongTerm.get("choice2");
		if (value==null)
		{
			value = FIELD2;
		}

		// The second select leads with "None" (value 0), which the default "0" selects.
		req.mCurrent.put("fieldsForSelect2",
				 getFieldsForSelect(req,value,true,toRemove));

		value = (String)req.mLongTerm.get("choice3");
		if (value==null)
		{
			value = CHART;
		}

		StringBuffer sbtemp = new StringBuffer("");
		// Options are numbered by array position, so with the default "1" the entry
		// Chart.CHARTS[1] is marked selected.
		for (int c = 0; c < Chart.CHARTS.length; c++)
		{
			
			if ((""+c).equals(value)) 
			{
				sbtemp.append("<option value=\"" + c + "\" selected>" +
										Chart.CHARTS[c]);
			}
			else
			{
				sbtemp.append("<option value=\"" + c + "\">" +
										Chart.CHARTS[c]);
			}
		}
		req.mCurrent.put("ChartSelect", sbtemp.toString());

		// The box is unchecked only when a value is present and is not "1"; an absent value leaves
		// it checked.
		value = (String)req.mLongTerm.get("c3D");
		if (value!=null)
		{
			if (value.equals("1"))
			{
				req.mCurrent.put("3Dchecked", "checked");
			}
			else
			{
				req.mCurrent.put("3Dchecked", "");
			}
		}
		else
		{
			req.mCurrent.put("3Dchecked", "checked");
		}

		//Get the current date
		Date now = new Date();

		//Setup the start month
		if (req.mLongTerm.get("SD1month")!=null)
		{
			// These keys must hold Integer values because of the cast; the month list is
			// zero-based, so the default "0" selects the first month.
			Integer i = (Integer)req.mLongTerm.get("SD1month");
			req.mCurrent.put("startMonthSelect", getMonthString(""+ i));
		}
		else
		{
			req.mCurrent.put("startMonthSelect", getMonthString("0"));
		}
		//Setup the start day

		if (req.mLongTerm.get("SD1day")!=null)
		{
			Integer i = (Integer)req.mLongTerm.get("SD1day");
			req.mCurrent.put("startDaySelect", getDayString(""+ i));
		}
		else
		{
			// The day list starts at 1, so the default "0" leaves every day unselected.
			req.mCurrent.put("startDaySelect", getDayString("0"));
		}

		if (req.mLongTerm.get("SD1year")!=null)
		{
			// Year values are passed through unchanged, whatever their type.
			req.mCurrent.put("startYear", req.mLongTerm.get("SD1year"));
		}
		else
		{
			req.mCurrent.put("startYear", "" + (now.getYear() + 1900));
		}

		if (req.mLongTerm.get("ED1month")!=null)
		{
			Integer i = (Integer)req.mLongTerm.get("ED1month");
			req.mCurrent.put("endMonthSelect", getMonthString(""+i));
		}
		else
		{
			req.mCurrent.put("endMonthSelect", getMonthString("0"));
		}
		if (req.mLongTerm.get("ED1day")!=null)
		{
			Integer i = (Integer)req.mLongTerm.get("ED1day");
			req.mCurrent.put("endDaySelect", getDayString(""+i));
		}
		else
		{
			req.mCurrent.put("endDaySelect", getDayString("0"));
		}

		if (req.mLongTerm.get("ED1year")!=null)
		{
			req.mCurrent.put("endYear", req.mLongTerm.get("ED1year"));
		}
		else
		{
			req.mCurrent.put("endYear", "" + (now.getYear() + 1900));
		}

		// "day" and "month" select their own radio button, any other present value selects week,
		// and an absent value selects month.
		value = (String)req.mLongTerm.get("Period");
		if (value!=null)
		{
			if (value.equals("day"))
			{
				req.mCurrent.put("daySelected", "checked");
			}
			else if (value.equals("month"))
			{
				req.mCurrent.put("monthSelected", "checked");
			}
			else
			{
				req.mCurrent.put("weekSelected", "checked");
			}
		}
		else 
		{
			req.mCurrent.put("monthSelected", "checked");
		}

		//When is the first day of the week
		value = (String)req.mLongTerm.get("firstDay");
		// Only "Sunday" selects Sunday; any other present value selects Monday, and an absent
		// value selects Sunday.
		if (value!=null)
		{
			if (value.equals("Sunday"))
			{
				req.mCurrent.put("sunSelected", "selected");
				req.mLongTerm.remove("monSelected");
			}
			else
			{
				req.mCurrent.put("monSelected", "selected");
				req.mLongTerm.remove("sunSelected");
			}
		}
		else 
		{
			req.mCurrent.put("sunSelected", "selected");
			req.mLongTerm.remove("monSelected");
		}

		// Margins default to "0.15" each and the size to 800 by 500; all of these are kept as
		// strings.
		value = (String)req.mLongTerm.get("lMargin");
		if (value==null)
		{
			value = "0.15";
		}
		req.mCurrent.put("lMarginValue", value);

		value = (String)req.mLongTerm.get("rMargin");
		if (value==null)
		{
			value = "0.15";
		}
		req.mCurrent.put("rMarginValue", value);

		value = (String)req.mLongTerm.get("tMargin");
		if (value==null)
		{
			value = "0.15";
		}
		req.mCurrent.put("tMarginValue", value);

		value = (String)req.mLongTerm.get("bMargin");
		if (value==null)
		{
			value = "0.15";
		}
		req.mCurrent.put("bMarginValue", value);

		value = (String)req.mLongTerm.get("cWidth");
		if (value==null)
		{
			value = "800";
		}
		req.mCurrent.put("cWidthValue", value);

		value = (String)req.mLongTerm.get("cHeight");
		if (value==null)
		{
			value = "500";
		}
		req.mCurrent.put("cHeightValue", value);

		value = (String)req.mLongTerm.get("legend");
		if (value == null)
		{
			value = "0";
		}
		getLegendSelect(value);
		
		// Legend codes: "0" is Right (the default), "1" is Top and "2" is Bottom.
		req.mCurrent.put("legendSelect", getLegendSelect(value));

		// Like the 3D box, showing values stays checked unless a present value differs from "1".
		value = (String)req.mLongTerm.get("showValues");
		if 	(value!=null)
		{
			if (value.equals("1"))
			{
				req.mCurrent.put("showValuesChecked", "checked");
			}
			else
			{
				req.mCurrent.put("showValuesChecked", "");
			}
		}
		else
		{
			req.mCurrent.put("showValuesChecked", "checked");
		}

		// The stored filter id must be a Long; without one the list selects "-3".
		if (req.mLongTerm.get("chartFilterId")!=null)
		{
			Long temp = (Long)req.mLongTerm.get("chartFilterId");
			getFiltersList(req, "" + temp.longValue());
		}
		else
		{
			getFiltersList(req, "-3");
		}
		
		//Show this chart to all users/groups
		if (cs.mSystemChartType == ChartStruct.HIDDEN)
		{
			req.mCurrent.put("hideSystemChartChecked","checked");
		}
		else if (cs.mSystemChartType == ChartStruct.SELECTEDUSERS)
		{
			req.mCurrent.put("selectedUsersChecked","checked");
		}
		else
		{
			req.mCurrent.put("allUsersChecked","checked");
		}
		
		// The users and groups offered as viewers come from the current user's own groups.
		Vector groupNames = (Vector)req.mLongTerm.get("group");
		BugManager bm = ContextManager.getBugManager(req);
		Vector groups = bm.getGroups(groupNames);
		Group.getProjectSetForGroups(groups);
		Vector userSet = Group.getUserSetForGroups(groups, req);
		Vector groupSet = Group.getGroupSetForGroups(groups);

		// The dropdowns preselect the users and groups the chart is already visible to.
		String systemChartUsers = 
				ci.getDropdown(req, "users", "", 
				cs.mSystemChartVisibleToUsers, userSet, true);
		req.mCurrent.put("systemChartUserDropdown", systemChartUsers);
		String systemChartGroups = 
				ci.getDropdown(req, "group", "gdhOverride", 
				cs.mSystemChartVisibleToGroups, groupSet, true);
		req.mCurrent.put("systemChartGroupDropdown", systemChartGroups);
		
		// Flag and name are set only when present; a new chart leaves both template keys unset.
		if (cs.mSystemChart)
		{
			req.mCurrent.put("systemChartChecked","CHECKED");
		}
			
		if (cs.mChartName != null)
		{
			req.mCurrent.put("key",cs.mChartName);
		}
	}

	/**
	 * For example, "1" marks Top as selected; null or an unknown code leaves all three unselected.
	 */
	public static String getLegendSelect(String value)
	{
		String ret = "";
		ret += "<option value=\"0\"" +
								isSelected("0",value) + ">Right";
		ret += "<option value=\"1\"" +
								isSelected("1",value) + ">Top";
		ret += "<option value=\"2\"" +
								isSelected("2",value) + ">Bottom";
		return ret;
	}

	public static String isSelected(String choice, String value)
	{
		// The null test comes first, so a null value yields an empty string rather than an
		// exception.
		if (value!=null && choice.equals(value))
		{
			return " selected";
		}
		return "";
	}

	public static String getFieldsForSelect(Request r, String selected, boolean blank)
	{
		return getFieldsForSelect(r, selected, blank, null);
	}

	/**
	 * A null or non-numeric string becomes -1, which none of the built-in fields 1 to 29 can
	 * match; for example, "3" becomes 3.
	 */
	public static String getFieldsForSelect(Request r, String selected, boolean blank, Vector toRemove)
	{
		int sel = -1;
		try
		{ 
			sel = Integer.parseInt(selected); 
		} 
		catch (Exception e)
		{ 
			//Ignore 
		} 
		return getFieldsForSelect(r,sel, blank, toRemove);
	}

	public static String getFieldsForSelect(Request r,int selected, boolean blank)
	{
		return getFieldsForSelect(r, selected, blank, null);
	}

	/**
	 * Wraps the number as a string such as "3", because the builder tests selection with
	 * selected.contains("" + c).
	 */
	public static String getFieldsForSelect(Request r,int selected, boolean blank, Vector toRemove)
	{
		Vector temp = new Vector();
		temp.addElement("" + selected);
		return getFieldsForSelect(r, temp, blank, toRemove, false);
	}

	public static String getFieldsForSelect(Request r, Vector selected, boolean blank, 
						Vector toRemove, boolean history)
	{
		// History defaults to false on the int path; field-control mode defaults to false here,
		// and the field-type filter to null in the next overload.
		return getFieldsForSelect(r, selected, blank, toRemove, history, false);
	}

	public static String getFieldsForSelect(Request r, Vector selected, boolean blank, Vector toRemove, boolean history,
        boolean forFieldControl)
    {
        return getFieldsForSelect(r, selected, blank, toRemove, history, forFieldControl, null);
    }
	//Returns the <option> list of the visible fields, sorted by display name
	public static String getFieldsForSelect(Request r, Vector selected, boolean blank, Vector toRemove, boolean history,
						boolean forFieldControl, Vector fieldTypes)
	{
		ConfigInfo ci = ContextManager.getConfigInfo(r);
		Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
		Vector groupNames = (Vector)r.mLongTerm.get("group");
		BugManager bm = ContextManager.getBugManager(r);
		Vector groups = bm.getGroups(groupNames);
		Properties props = ContextManager.getGlobalProperties(r);
		String historySelected = "";
		// A null selection is treated as empty, so no option is marked selected.
		if (selected==null)
		{
			selected = new Vector();
		}
		StringBuffer sb = new StringBuffer("");
		// When blank and history are both true, only the "None" entry is added.
		if (blank)
		{
			sb.append("<option value=\"0\">None");
		}
		else if (history)
		{
			sb.append("<option value=\"0\"><SUB sFieldSortSelect>");
		}
		// History and field-control lists draw candidates from mTitleTable instead of mFieldTable;
		// display names always come from mTitleTable.
		Hashtable fields = MainMenu.mFieldTable;
		if (history || forFieldControl)
		{
			fields = MainMenu.mTitleTable;
		}


		Hashtable fieldsreverse = new Hashtable();
		// A missing or empty Language attribute falls back to the configured language, whose
		// strings replace <SUB tags in field names.
		String language = r.getAttribute("Language");
		if (language == null || language.length() == 0)
		{
			language =  ConfigInfo.getLanguage(r);
		}
		//get the SubstituteStrings for the display
		Hashtable strings = AdminLanguage.getLanguage(ci, language);
		// A built-in field 1 to 29 passes only if all checks hold. It must exist in the chosen
		// table and match the type filter. 11 and 12 are dropped when disableVer is set, 10 when
		// disableArea is set, and 13 to 18 when disablepm is set. 27 is kept only when
		// showRejectedCount is set. The field must not be in toRemove, and its field control for
		// the user's groups must not be HIDDEN.
		for (int c = 1; c <= 29; c++)
		{
			if (fields.get(new Integer(c))!=null && matchesFieldType(fieldTypes, c))
			{
				if ((c!=12 && c!=11) ||
								props.getProperty("disableVer")==null)
				{
					if ((c!=10) || props.getProperty("disableArea")==null)
					{
						if ((c<13 || c>18) ||
									 props.getProperty("disablepm")==null)
						{

							if ((c!=27) ||
									 props.getProperty("showRejectedCount")!=null)
							{

								if (toRemove==null || !toRemove.contains(new Integer(c)))
								{
									String fieldName = (String)MainMenu.mTitleTable.get(new Integer(c));
									String val = NewBug.controlVal(r, c, groups, fieldControl, null, false);
									if (!AdminFieldControl.HIDDEN.equals(val))
									{
										if (selected.contains("" + c) )
										{
											String option = new String("<option" +
																		" value=\"");
											option = option + c + "\""
																+ " selected"
																+ ">";
											// Options are keyed by their translated display name,
											// so two fields with the same name keep only the last
											// one put.
											fieldsreverse.put(HttpHandler.tightSubst(fieldName,"<SUB ",strings,r,false),option);
										}
										else
										{
											String option = new String("<option" +
																		" value=\"");
											option = option + c + "\""
																+ ">";

											fieldsreverse.put(HttpHandler.tightSubst(fieldName,"<SUB ",strings,r,false),option);
										}
										//And the historical version
										Integer field = new Integer(c);
										// Fields listed in mHistoryFieldList also get an entry
										// with value "H" plus the number, labelled with a
										// "[Historical]" suffix and selected when "H3"-style
										// entries appear in selected.
										if (history &&
											MainMenu.mHistoryFieldList.get(field)!=null)
										{
											//Historical selections are stored as H<field #>
											if (selected!=null && 
												selected.contains("H" + field))
											{
												historySelected = "selected";
											}
											else
											{
												historySelected = "";
											}
											String option = new String("<option value=\"H");
											option = option +
														  c +
														  "\" " + historySelected + ">";
											fieldsreverse.put(HttpHandler.tightSubst((String)MainMenu.mTitleTable.get(field),"<SUB ",strings,r,false) +
										"[Historical]",option);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		//Add the user defined fields
		fieldsreverse.putAll(UserField.getColumnsForSelectList(r,selected, toRemove,history, fieldTypes));
         
        // Each sorted entry writes its option prefix followed by its name, for example <option
        // value="3" selected> followed by the name of field 3.
        Enumeration alphabetical = new SortedEnumeration(fieldsreverse.keys(), new FieldComparer());
        while (alphabetical.hasMoreElements())
        {
			String fieldName = (String)alphabetical.nextElement();
			sb.append((String)fieldsreverse.get(fieldName) + fieldName);
		}

		return sb.toString();
	}

	/**
	 * A null or empty filter accepts every field. "1001" rejects ids below 100 before any other
	 * test, so {"1001","4"} rejects field 5 even if it is a default number field. "4", "5" and "2"
	 * accept ids found in the default number, date and list tables, "3" accepts only field 22, and
	 * "1000" accepts ids of 100 and above.
	 */
	public static boolean matchesFieldType(Vector fieldTypes, int fieldId)
    {
        if (fieldTypes == null || fieldTypes.isEmpty())
        {
            return true;
        }
        
        if (fieldTypes.contains("1001") && fieldId < 100)
        {
            return false;
        }
        
        if (fieldTypes.contains("4") && 
                ConfigInfo.mDefaultNumberFields.get("" + fieldId) != null)
        {
            return true;
        }
        if (fieldTypes.contains("5") && 
                ConfigInfo.mDefaultDateFields.get("" + fieldId) != null)
        {
            return true;
        }
        if (fieldTypes.contains("2") && 
                ConfigInfo.mDefaultListFields.get("" + fieldId) != null)
        {
            return true;
        }
        if (fieldTypes.contains("3") 
            && 22 == fieldId)
        {
            return true;
        }
        
        if (fieldTypes.contains("1000"))
        {
            if (fieldId >= 100)
            {
                return true;
            }
            return false;
        }
        return false;
    }

	/**
	 * Twelve zero-based options labelled from Chart.MONTHS; a value outside 0 to 11 selects none.
	 */
	public static String getMonthString(String selected)
	{
		String ret = "";
		for (int i = 0; i < 12; i++)
		{			
			if ((""+i).equals(selected)) 
			{
				ret += "<option value=\"" + i + "\" selected>" +
										Chart.MONTHS[i];
			}
			else
			{
				ret += "<option value=\"" + i + "\">" +
										Chart.MONTHS[i];
			}
		}
		return ret;
	}

	/**
	 * Options run from 1 to 31 with the number as the label; a value such as "0" selects none.
	 */
	public static String getDayString(String selected)
	{
		String ret = "";
		for (int i = 1; i < 32; i++)
		{			
			if ((""+i).equals(selected)) 
			{
				ret += "<option value=\"" + i + "\" selected>" +
										i;
			}
			else
			{
				ret += "<option value=\"" + i + "\">" +
										i;
			}
		}
		return ret;
	}

	public static void getFiltersList(Request req, String selected)
	{
		
		AdminEvent.getSystemFilters(req,selected,true,true);
	}

	/**
	 * Builds the user's chart menu and the system chart menu; DrawChart rebuilds them too after a
	 * chart is saved or deleted.
	 */
	public static void getChartMenu(Request req)
	{
		// The profile must be non-null; process checks it before calling here.
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		BugManager bm = ContextManager.getBugManager(req);

		// The select is named "cs", the same key process parses on an edit; options are sorted
		// with ChartComparer and chart names are escaped.
		Vector vUser = bm.getChartsForUser(up.mLoginId);

		if (vUser!=null && vUser.size()>0)
		{
			StringBuffer sb = new StringBuffer("&nbsp;&nbsp;");
			sb.append("<select name=\"cs\">");

			Enumeration alphabetical = new SortedEnumeration(vUser.elements(), new ChartComparer());
			while (alphabetical.hasMoreElements())
			{
				ChartStruct cs = (ChartStruct)alphabetical.nextElement();
				sb.append(	"<option value=\"" + cs.mChartId + "\">" +
							escapeHtml(cs.mChartName));
			}
			sb.append("</select>");
			sb.append("&nbsp;&nbsp;");
			sb.append("<input type=\"submit\" name=\"run\" value=\"<SUB sChartRun>\">");
			sb.append("&nbsp;&nbsp;");
			sb.append("<input type=\"submit\" name=\"edit\" value=\"<SUB sEdit>\">");
			sb.append("&nbsp;");
			sb.append("<input type=\"submit\" name=\"delete\" value=\"<SUB sDelete>\">");


			req.mLongTerm.put("userChartMenu", sb.toString());
		}
		else
		{
			// An empty or null chart list shows the sEmpty placeholder instead of a select.
			req.mLongTerm.put("userChartMenu", "<SUB sEmpty>");
		}

		// System charts use "sys_cs", and their names are prefixed with "* ". Edit and delete
		// buttons are added only for ADMIN or list-field admin groups.
		Vector vSystem = bm.getSystemCharts();
		
		if (vSystem!=null && vSystem.size()>0)
		{
			StringBuffer sb = new StringBuffer("&nbsp;&nbsp;");
			sb.append("<select name=\"sys_cs\">");
			Enumeration alphabetical = new SortedEnumeration(vSystem.elements(), 
												new ChartComparer());
			while (alphabetical.hasMoreElements())
			{
				ChartStruct cs = (ChartStruct)alphabetical.nextElement();
				sb.append("<option value=\"" + cs.mChartId + "\">* " + 
				escapeHtml(cs.mChartName));
			}
			sb.append("</select>");
			sb.append("&nbsp;&nbsp;");
			sb.append("<input type=\"submit\" name=\"sys_run\" value=\"<SUB sChartRun>\">");
			
			if (req.mLongTerm.get("ADMIN")!=null || !AdminListFieldMenu.checkSpecialAdminPermission(req,"listFieldAdminGroups").isEmpty())
			{
				sb.append("&nbsp;&nbsp;");
				sb.append("<input type=\"submit\" name=\"sys_edit\" value=\"<SUB sEdit>\">");
				sb.append("&nbsp;");
				sb.append("<input type=\"submit\" name=\"sys_delete\" value=\"<SUB sDelete>\">");
			}

			req.mLongTerm.put("systemChartMenu", sb.toString());
		}
		else
		{
			req.mLongTerm.put("systemChartMenu", "<SUB sEmpty>");
		}
	}

	/**
	 * Escapes the five HTML-special characters, so a<b becomes a&lt;b; a null name renders as the
	 * literal text "null".
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
		{
			return "null";
		}
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}
}
