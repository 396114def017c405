package com.other;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is a customized implementation of an UserField.
 * It renames various aspects of the timesheet feature offered by BaseCustomUserField/GeneralData,
 * so the renamed fields can still be compared across users and summed into totals.
 * 
 * It shows how to rename a column (Department), how to group the values of a column
 * (Type has values Regular Hours, Overtime, Statutory, Sick, and Vacation),
 * how to change the positions of the fields and how to hide individual columns.
 * 
 * The Department and Description options and the hidden columns can be read from the file named
 * in the UserField's custom class formula:
 *   DISABLE<column>            hides the column
 *   <column>,<value>,<value>   sets the options of the Department or Description column
 */
public class TimesheetCustomUserField extends BaseCustomUserField {
	/**
	 * Starts at -1 so the first loadConfig reads any existing file, whose timestamp is always
	 * larger.
	 */
	long mConfigLastModified = -1;

	/**
	 * Define each column in the UserField grid
	 */
	public static Integer TYPE = new Integer(1);
	public static Integer SUNDAY = new Integer(2);
	public static Integer MONDAY = new Integer(3);
	public static Integer TUESDAY = new Integer(4);
	public static Integer WEDNESDAY = new Integer(5);
	public static Integer THURSDAY = new Integer(6);
	public static Integer FRIDAY = new Integer(7);
	public static Integer SATURDAY = new Integer(8);
	public static Integer DEPARTMENT = new Integer(9);
	public static Integer DESCRIPTION = new Integer(10);
	public static Integer SHIFT = new Integer(11);

	/**
	 * Define the different options that the user can have when entitling a row with a Type
	 */
	public static String[] TYPE_OPTIONS = {"Regular Hours", "Overtime", "Statutory", "Sick", "Vacation"};
	public static String[] DEPARTMENT_OPTIONS = {"Department A", "Department B", "Department C"};
	public static String[] DESCRIPTION_OPTIONS = new String[0];
	public static String[] SHIFT_OPTIONS = {"Day", "Night"};
	
	/*
	 * override the default column order of the timesheet
	 */
	public static Integer[] ORDER = new Integer[]
	{
			null,
			DEPARTMENT,
			DESCRIPTION,
			TYPE,
			SHIFT,
			MONDAY,
			TUESDAY,
			WEDNESDAY,
			THURSDAY,
			FRIDAY,
			SATURDAY,
			SUNDAY
	};
	
	/**
	 * Static, so hidden columns are shared by every instance. Entries are column ids stored as
	 * strings.
	 */
	public static Vector HIDDEN_FIELDS = new Vector();
		
	/**
	 * define the data type of each column
	 */
	public static int[] TYPES = new int[]
	{
			-1, // id
			2, // type
			4, // sunday
			4, // monday
			4, // tuesday
			4, // wednesday
			4, // thursday
			4, // friday
			4, // saturday
			2, // department
			2, // description
			2, // shift
	};
	
	public static final int FILTERED_TOTAL = 10;
	
	public void setupTitles()
	{
		mTitles.put(TYPE, "Type");
		mTitles.put(MONDAY, "Monday");
		mTitles.put(TUESDAY, "Tuesday");
		mTitles.put(WEDNESDAY, "Wednesday");
		mTitles.put(THURSDAY, "Thursday");
		mTitles.put(FRIDAY, "Friday");
		mTitles.put(SATURDAY, "Saturday");
		mTitles.put(SUNDAY, "Sunday");
		mTitles.put(DEPARTMENT, "Department");
		mTitles.put(DESCRIPTION, "Description");
		mTitles.put(SHIFT, "Shift");
		
		mFilterName.put(TYPE, "type");
		mFilterName.put(MONDAY, "monday");
		mFilterName.put(TUESDAY, "tuesday");
		mFilterName.put(WEDNESDAY, "wednesday");
		mFilterName.put(THURSDAY, "thursday");
		mFilterName.put(FRIDAY, "friday");
		mFilterName.put(SATURDAY, "saturday");
		mFilterName.put(SUNDAY, "sunday");
		mFilterName.put(DEPARTMENT, "department");
		mFilterName.put(DESCRIPTION, "description");
		mFilterName.put(SHIFT, "shift");
	}

	private static DropdownHashtable populateOptions(String[] options)
	{
		DropdownHashtable ret = new DropdownHashtable();
		for(int i = 0; i < options.length; i++)
		{
			ret.put(options[i], options[i]);
		}
		ret.setSortOrder(DropdownHashtable.LOAD);
		return ret;
	}

	/**
	 * Construct a new timesheet field from an UserField
	 * 
	 * @param uf UserField to read the config from
	 */
	public TimesheetCustomUserField(UserField uf)
	{
		super(uf, "timesheet", TYPES);
		me = uf;
		rowMax = 15;
		
		LIST_FIELDS[TYPE.intValue()] = populateOptions(TYPE_OPTIONS);
		LIST_FIELDS[DEPARTMENT.intValue()] = populateOptions(DEPARTMENT_OPTIONS);
		LIST_FIELDS[DESCRIPTION.intValue()] = populateOptions(DESCRIPTION_OPTIONS);
		LIST_FIELDS[SHIFT.intValue()] = populateOptions(SHIFT_OPTIONS);
		// Runs last, so options from the config file replace the defaults set above.
		loadConfig();
	}
	public String fieldReadonly(Request req, int field, Hashtable rowData) {
		return null;
	} 

	public String showSpacer(Request req, BugStruct bs, Vector data, boolean readonly)
	{
		return "";
	}
	public String getTotalsHeader(Request req)
	{
		return getSepTh() + "<th style='width: "+getColumnWidth(req, 8, "10%")+";"+getHeaderStyle(req)+"'>Total</th>";
	}
	public String getTotalsColumn(int row, Vector data)
	{
		double total = 0.0;
		// row is 1-based. A row past the end of data shows 0.0.
		if(data != null && row-1 < data.size())
		{
			Hashtable rowData = (Hashtable)data.get(row-1);
			// Keys "2" to "8" are the seven day columns, Sunday to Saturday. Missing or
			// non-numeric cells are skipped and count as 0, so "8", "", "7.5" totals 15.5.
			for(int i = 2; rowData != null && i < 9; i++)
			{
				try
				{
					double val = Double.parseDouble((String)rowData.get(""+i));
					total += val;
				}
				catch(Exception ex)
				{
				}
			}
		}
		return "<td></td><td id="+customPrefix+"RowTotal"+row+">"+total+"</td>";
	}
	public String getReadonlyTotalsRow(Vector data)
	{
		return getTotalsRow("", "", data);
	}
	public String getTotalsRow(String addPrompt, String extraButtons)
	{
		return getTotalsRow(addPrompt, extraButtons, null);
	}
	public String getTotalsRow(String addPrompt, String extraButtons, Vector data)
	{
		String ret = "<tr id="+customPrefix+"Totals style='white-space: nowrap'><td colspan=7>"+addPrompt+"</td><td colspan=2 style='text-align: right; font-weight: bold;'>Total</td><td></td>";
		// Sized 9 so it can be indexed by column id. Slots 0 and 1 stay unused.
		double[] totals = new double[9];
		if(data != null)
		{
			for(int r = 0; r < data.size(); r++)
			{
				Hashtable rowData = (Hashtable)data.elementAt(r);
				for(int i = 2; i < 9; i++)
				{
					try
					{
						double val = Double.parseDouble((String)rowData.get(""+i));
						totals[i] += val;
					}
					catch(Exception ex)
					{
					}
				}
			}
		}
		double grandTotal = 0;
		for(int i = 2; i < 9;i++)
		{
			ret += "<td id="+customPrefix+"ColTotal"+i+">"+totals[i]+"</td><td></td>";
			grandTotal += totals[i];
		}
		ret += "<td id="+customPrefix+"GrandTotal>"+grandTotal+"</td>";
		return ret+"</tr>";
	}
	public double getNumber(BugStruct bs, int fieldId, int col, int code, String filter)
	{
		Object val = bs.getUserField(fieldId);
		double ret = 0;
		Vector data = getGeneralDataRowSets(val);
		StringBuffer types = new StringBuffer();
		
		// -1 falls back to column 1, the Type column.
		if(col == -1)
			col = 1;
		Integer field = new Integer(col);
		for(int r = 1; r <= data.size(); r++)
		{
			Hashtable rowData = (Hashtable)data.elementAt(r-1);
			String type = (String)getActionValue(rowData, field);
			// With a filter, only rows whose value in that column equals it are summed. A filter
			// of "Overtime" sums just the overtime rows, and a null filter sums every row.
			if(filter != null && !filter.equals(type))
				continue;
			for(int i = 2; i < 9;i++)
			{
				try
				{
					ret += Double.parseDouble((String)rowData.get(""+i));
				}
				catch(Exception ex)
				{
				}
			}
		}
		return ret;
	}
	public String getInputParams(Request req, String fieldName, Integer fieldId)
	{
		return "onkeyup=\"refreshTimesheetTotals("+me.mId+");\"";
	}
	public int getAltOrder(Request req, int index)
	{
		/**
		 * Every time we get request for a bug page we will refresh the configuration of this user field.
		 */
		loadConfig();
		// index 0 maps to no column.
		return ORDER[index];
	}
	public String cellAdjustments(Request req, int col, String cell, int row) throws Exception
	{
		return cell;
	}
	
	public String getColumnWidth(Request req, int field, String current)
	{
		// Hidden columns are checked first, so they shrink to 1% regardless of their usual width.
		if(HIDDEN_FIELDS.contains(""+field))
			return "1%";
		
		if(field == DESCRIPTION.intValue())
			return "auto";
		
		if(field == TYPE.intValue() || field == DEPARTMENT.intValue())
			return "12%";
		return "6%";
	}
	
	public String fieldHidden(Request req, int field){
		// Returns "" for a hidden column and null for a shown one.
		if(HIDDEN_FIELDS.contains(""+field))
			return "";
		return null;
	}
	public void loadConfig()
	{
		File config = new File(me.mCustomClassFormula);
		
		if(!config.exists())
			return;

		// Rereads only when the file is newer than the last successful load. This keeps the call
		// from getAltOrder cheap.
		if(config.lastModified() <= mConfigLastModified)
			return;
		
		DataInputStream dis = null;
		try
		{
			// Cleared before reading, so a DISABLE line removed from the file unhides its column.
			HIDDEN_FIELDS = new Vector();
			dis = new DataInputStream(new FileInputStream(config));
			String line = dis.readLine();
			while(line != null)
			{
				// "DISABLE10" stores "10", the column id as text, matching the ""+field lookups.
				if(line.startsWith("DISABLE"))
				{
					String field = line.substring("DISABLE".length());
					HIDDEN_FIELDS.add(field);
					line = dis.readLine();
					continue;
				}
				int comma = line.indexOf(',');
				// A line such as "9,A,B" sets the Department options to A and B. Ids other than
				// Department and Description are read but ignored.
				String field = line.substring(0, comma);
				String valueString = line.substring(comma+1);
				StringTokenizer st = new StringTokenizer(valueString, ",");
				Vector vals = new Vector();
				while(st.hasMoreTokens())
				{
					vals.add(st.nextToken());
				}
				if((""+DEPARTMENT).equals(field))
				{
					DEPARTMENT_OPTIONS = new String[vals.size()];
					vals.copyInto(DEPARTMENT_OPTIONS);
					LIST_FIELDS[DEPARTMENT.intValue()] =
						populateOptions(DEPARTMENT_OPTIONS);
				}
				else if((""+DESCRIPTION).equals(field))
				{
					DESCRIPTION_OPTIONS = new String[vals.size()];
					vals.copyInto(DESCRIPTION_OPTIONS);
					LIST_FIELDS[DESCRIPTION.intValue()] =
						populateOptions(DESCRIPTION_OPTIONS);
				}
				line = dis.readLine();
			}
			dis.close();
			// Set only after the whole file is read. If a line throws, the timestamp stays
			// unchanged and the next call retries the load, even though HIDDEN_FIELDS may already
			// be partly filled.
			mConfigLastModified = config.lastModified();
		}
		catch(Exception ex)
		{
		}
		finally
		{
			if(dis != null)
			{
				try
				{
					dis.close();
				}
				catch(Exception ex)
				{
				}
			}
		}
	}
}
