/*
 * Supplies a two-column custom field: a volunteer column whose dropdown is filled from records in
 * another tracking context, and an hours column. loadVolunteers reads that context and field from
 * the field's formula. It fetches the open records sorted on the name field and rebuilds both the
 * shared VOLUNTEER_OPTIONS array and this instance's dropdown. The constructor and every
 * getListField call run it, so the list reflects the current records each time it is requested.
 */
package selroria.custom.manoir;

import com.other.BaseCustomUserField;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.DashboardComponent;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.MainMenu;
import com.other.Request;
import com.other.SetDefinition;
import com.other.UserField;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class VolunteerHoursCustomUserField extends BaseCustomUserField {
		
	public static Integer VOLUNTEER = new Integer(1);
	public static Integer HOURS = new Integer(2);
	
	/**
	 * Index 0 is a placeholder so that positions 1 and 2 line up with the VOLUNTEER and HOURS
	 * column ids; LIST_FIELDS is sized from this array and indexed the same way.
	 */
	public static int[] TYPES = { -1, 2, 4};
	
    @Override
	public void setupTitles() {
    	mTitles.put(VOLUNTEER, "Volunteer");
    	mTitles.put(HOURS, "Hours");

    	mFilterName.put(HOURS, "hours");
    	mFilterName.put(VOLUNTEER, "volunteer");
	}

	public VolunteerHoursCustomUserField(UserField uf){
		super(uf, "accessories", TYPES);
		me= uf;
		rowMax = MAX_ITEMS;
		loadVolunteers();
		LIST_FIELDS[VOLUNTEER.intValue()] = populateOptions(VOLUNTEER_OPTIONS);
	}
	
	private static DropdownHashtable populateOptions(String[] options){
		DropdownHashtable ret = new DropdownHashtable();
		for (int i = 0; i < options.length; i++) {
			ret.put(options[i], options[i]);
		}
		ret.setSortOrder(DropdownHashtable.LOAD);
		return ret;
	}

    public DropdownHashtable[] LIST_FIELDS = new DropdownHashtable[TYPES.length];
    /**
     * Static, so every instance shares it and each load replaces it; when a load fails it keeps
     * its previous contents, which start out empty.
     */
    public static String[] VOLUNTEER_OPTIONS =
    { };

 	
    @Override
	public boolean checkForData(int col, String str)
	{
		// Only a non-empty volunteer value makes this return true.
		if ( col == VOLUNTEER.intValue() && str.length() > 0 )
			return true;
		if ( col == HOURS.intValue() && str.length() > 0 ){
			try{
				Integer.parseInt(str);
			}catch(Exception ex){
				// non-numeric hours are ignored
			}
		}
	      return false;
	   }
    
    public void loadVolunteers() {
        int volunteerTrackId = 0;
        int volunteerNameFieldId = 0;
        try {
          // The formula is expected as "contextId,fieldId". For "12,105" the records come from
          // context 12 and the names from field 105, which the lookup below fetches as field 5 by
          // subtracting 100. A missing or non-numeric token throws and lands in the catch.
          StringTokenizer st = new StringTokenizer(me.mCustomClassFormula, ",");
          volunteerTrackId = Integer.parseInt(st.nextToken());
          volunteerNameFieldId = Integer.parseInt(st.nextToken());
          BugManager volunteerBm = ContextManager.getBugManager(volunteerTrackId);
          UserField volunteerNameField =
              volunteerBm.getField(volunteerNameFieldId - 100);
          Request tempRequest = DashboardComponent.getTempRequestForContext(new Request(), volunteerTrackId);
          FilterStruct fs = new FilterStruct(volunteerTrackId);
          fs.mHideClosed = true;
          SetDefinition sd = MainMenu.initSetDefinition(tempRequest);
          sd.mFilterStruct = fs;
          BugManager otherBugManager = ContextManager.getBugManager(volunteerTrackId);
          sd.mBugComparer.setType(volunteerNameFieldId);
          sd.mBugComparer.setSortOrder(true);
          Vector buglist = otherBugManager.getBugList(sd, tempRequest);
          // The array has one slot more than the record count so that index 0 holds a blank
          // choice; three records give four entries, with names at 1 to 3.
          VOLUNTEER_OPTIONS = new String[buglist.size() + 1];
          VOLUNTEER_OPTIONS[0] = "";
          int count = 0;
          for (Enumeration e = buglist.elements(); e.hasMoreElements();) {
            BugStruct bs = (BugStruct) e.nextElement();
            VOLUNTEER_OPTIONS[++count] = (String) bs.getUserField(volunteerNameField);
          }
          LIST_FIELDS[VOLUNTEER.intValue()] = populateOptions(VOLUNTEER_OPTIONS);
        } catch (Exception ex) {
          ExceptionHandler.handleException(ex);
        }
     
    }
    
    @Override
    public DropdownHashtable getListField(int field) {
    	loadVolunteers();
    	return LIST_FIELDS[field];
    }

}
