/*
 * Defines a three-column activity log field with summary, user and date columns. The user and date
 * columns are filled in by the server rather than typed: fieldReadonly returns the requester's
 * login and today's date in the user's input format. The summary column alone decides whether a
 * row holds data. The remaining overrides tune the layout, giving summary most of the width.
 */
package selroria.custom.nscorp;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.Login;
import com.other.ModifyBug;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivitiesCustomUserField extends BaseCustomUserField
{
	public static Integer SUMMARY = new Integer(1);
	public static Integer USER = new Integer(2);
	public static Integer DATE = new Integer(3);
	public static int NUM_FIELDS = 3;
	
	
	private static String mCustomPrefix = "activities";
	
	public static int[] TYPES = { -1, 
		1, 
		1, 
		5 };

    @Override
	public void setupTitles() {
    	mTitles.put(SUMMARY, "Summary");
    	mTitles.put(USER, "User");
    	mTitles.put(DATE , "Date");
    	mFilterName.put(SUMMARY, "Summary");
    	mFilterName.put(USER, "User");
    	mFilterName.put(DATE, "Date");
	}

	public ActivitiesCustomUserField(UserField uf)
	{
		super(uf,mCustomPrefix,TYPES);
		me= uf;
		rowMax = MAX_ITEMS;
		noicons=true;
	}
	
	private static DropdownHashtable populateOptions(String[] options)
	{
		DropdownHashtable ret = new DropdownHashtable();
		for (int i = 0; i < options.length; i++) {
			ret.put(options[i], options[i]);
		}
		ret.setSortOrder(DropdownHashtable.LOAD);
		return ret;
	}
	
	/**
	 * Returns false when the array is null or a null entry is reached before a match, because the
	 * resulting exception is swallowed.
	 */
	public boolean arrayContains(Integer[] a, int x)
	{
		try
		{
			for (int i = 0; i < a.length; i++)
			{
				if (a[i].intValue() == x)
					return true;
			}
		}
		catch (Exception ex)
		{
		}
		return false;
	}

    @Override
	public boolean checkForData(int col, String str)
	{
		if ( col == SUMMARY.intValue() && str.length() > 0 )
			return true;
		return false;
	}
	
    @Override
	public String fieldReadonly(Request req, int field) {
		if (field == DATE.intValue()) {
			UserProfile up =
				(UserProfile) req.mLongTerm.get(Login.REQ_USERPROFILE);
			// The date is formatted with the same input pattern the user's profile uses for date
			// entry.
			SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
			return sdf.format(new Date());
		} else if (field == USER.intValue()) {
		    return req.getAttribute("login");
		}
		return null;
	}
	
    @Override
	public String getColumnWidth(Request req, int field, String current)
	{
		// Summary takes 75% and the user and date columns take 12% each, 99% in total.
		if (field == SUMMARY.intValue())
			return "75%";
		return "12%";
	}
	
    @Override
	public String getInputParams (Request req, String fieldName, Integer fieldId) {
		// The short size=8 inputs apply to the user and date columns; summary gets no size
		// attribute.
		String params = "size=8";
		if (fieldId.equals(SUMMARY))
			params = "";
		return params;
	}
	
    @Override
	public String getInputWidth(Request req, Integer fieldId) {
		return "width: 99%";
	}
	
    @Override
	public boolean showCloseIconLast()
	{
		return true;
	}
}
