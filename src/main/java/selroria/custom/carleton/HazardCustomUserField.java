/*
 * Defines a seven-column hazard log stored under the "hazard" prefix. Department, room and person
 * responsible have type 1, the three action text columns have type 3, and the date has type 5. The
 * constructor only passes the prefix and TYPES to the base class, and setupTitles supplies header
 * and filter labels. getColumnWidth gives each type-3 column 20% and leaves the others at the
 * width the caller passed, and the close icon is placed after the data columns.
 */
package selroria.custom.carleton;

import com.other.BaseCustomUserField;
import com.other.Request;
import com.other.UserField;

public class HazardCustomUserField extends BaseCustomUserField {
    public static int MAX_ITEMS = 3;

    public static Integer DEPARTMENT = new Integer(1);
    public static Integer ROOM = new Integer(2);
    public static Integer HAZARD = new Integer(3);
    public static Integer RECOMMENDED_ACTION = new Integer(4);
    public static Integer CORRECTIVE_ACTION = new Integer(5);
    public static Integer DATETAKEN = new Integer(6);
    public static Integer PERSON_RESPONSIBLE = new Integer(7);

    /**
     * Slot 0 is a -1 placeholder, so each constant indexes its own type code directly.
     */
    public static int TYPES[] = {
        -1,
        1,    // department
        1,    // room
        3,    // hazard
        3,    // recommended corrective action
        3,    // corrective action taken
        5,    // date taken
        1,    // person responsible
    };

    public void setupTitles() {
        mTitles.put(new Integer(DEPARTMENT.intValue()), "Department");
        mTitles.put(new Integer(ROOM.intValue()), "Room");
        mTitles.put(new Integer(HAZARD.intValue()), "Hazard");
        mTitles.put(new Integer(RECOMMENDED_ACTION.intValue()), "Recommended Corrective Action");
        mTitles.put(new Integer(CORRECTIVE_ACTION.intValue()), "Corrective Action Taken");
        mTitles.put(new Integer(DATETAKEN.intValue()), "Date Taken");
        mTitles.put(new Integer(PERSON_RESPONSIBLE.intValue()), "Person Responsible");

        mFilterName.put(DEPARTMENT, "Department");
        mFilterName.put(ROOM, "Room");
        mFilterName.put(HAZARD, "Hazard");
        mFilterName.put(RECOMMENDED_ACTION, "Recommended Corrective Action");
        mFilterName.put(CORRECTIVE_ACTION, "Corrective Action Taken");
        mFilterName.put(DATETAKEN, "Date Taken");
        mFilterName.put(PERSON_RESPONSIBLE, "Person Responsible");
    }

    public HazardCustomUserField (UserField uf) {
        super(uf, "hazard", TYPES);
    }
    public boolean showCloseIconLast() {
        return true;
    }
    /**
     * Field 3 (HAZARD) has TYPES[3] == 3 and gets "20%". Field 6 has type 5, so curr is returned
     * unchanged. A field outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    public String getColumnWidth(Request req, int field, String curr) {
        if(TYPES[field] == 3) {
            return "20%";
        } else {
            return curr;
        }
    }
}
