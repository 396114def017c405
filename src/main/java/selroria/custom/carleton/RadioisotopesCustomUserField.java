/*
 * Defines an eight-column radioisotope record stored under the "radioisotope" prefix. Activity is
 * a type-2 column backed by a two-unit dropdown, the calibration date and date columns are type 5,
 * and the rest are type 1. The constructor passes prefix and TYPES to the base class, then
 * attaches the unit list, and setupTitles supplies header and filter labels. The close icon goes
 * last. checkForData decides which cell values make a row count as filled.
 */
package selroria.custom.carleton;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.Request;
import com.other.UserField;

public class RadioisotopesCustomUserField extends BaseCustomUserField {
    public static int MAX_ITEMS = 3;

    public static Integer RADIOISOTOPE = new Integer(1);
    public static Integer ACTIVITY = new Integer(2);
    public static Integer CALIBRATION_DATE = new Integer(3);
    public static Integer LOTBATCH_NUM = new Integer(4);
    public static Integer SUPPLIER = new Integer(5);
    public static Integer STORAGE_ROOM = new Integer(6);
    public static Integer COMPLETED_BY = new Integer(7);
    public static Integer DATE = new Integer(8);

    /**
     * Slot 0 is a placeholder so each constant indexes its own type code.
     */
    public static int TYPES[] = {
        -1,
        1,    // radioisotope
        2,    // activity
        5,    // calibration date
        1,    // lotbatch number
        1,    // supplier
        1,    // storage room
        1,    // completed by
        5,    // date
    };

    public void setupTitles() {
        mTitles.put(new Integer(RADIOISOTOPE.intValue()), "Radioisotope");
        mTitles.put(new Integer(ACTIVITY.intValue()), "Activity");
        mTitles.put(new Integer(CALIBRATION_DATE.intValue()), "Calibration Date");
        mTitles.put(new Integer(LOTBATCH_NUM.intValue()), "Lot/Batch Number");
        mTitles.put(new Integer(SUPPLIER.intValue()), "Supplier");
        mTitles.put(new Integer(STORAGE_ROOM.intValue()), "Storage Room Location");
        mTitles.put(new Integer(COMPLETED_BY.intValue()), "Completed By");
        mTitles.put(new Integer(DATE.intValue()), "Date");

        mFilterName.put(RADIOISOTOPE, "Radioisotope");
        mFilterName.put(ACTIVITY, "Activity");
        mFilterName.put(CALIBRATION_DATE, "Calibration Date");
        mFilterName.put(LOTBATCH_NUM, "Lot/Batch Number");
        mFilterName.put(SUPPLIER, "Supplier");
        mFilterName.put(STORAGE_ROOM, "Storage Room Location");
        mFilterName.put(COMPLETED_BY, "Completed By");
        mFilterName.put(DATE, "Date");
    }

    /**
     * Unlike the inspection option lists, there is no blank first entry, so only these two units
     * are offered.
     */
    public static String ACTIVITY_OPTIONS[] = {
    	"mCi",
    	"mBq"
    };

    public RadioisotopesCustomUserField (UserField uf) {
        super(uf, "radioisotope", TYPES);
        // The unit list is stored at ACTIVITY's index, so it is tied to that column's position in
        // TYPES.
        LIST_FIELDS[ACTIVITY.intValue()] = populateOptions(ACTIVITY_OPTIONS);
    }

    private static DropdownHashtable populateOptions(String options[]) {
        DropdownHashtable ret = new DropdownHashtable ();
        for(int i = 0; i < options.length; i++) {
            ret.put(options[i], options[i]);
        }
        ret.setSortOrder(DropdownHashtable.LOAD);
        return ret;
    }
    public boolean showCloseIconLast() {
        return true;
    }
    /**
     * No column here has type 3, so this returns the caller's width unchanged for every field
     * shown.
     */
    public String getColumnWidth(Request req, int field, String curr) {
        if(TYPES[field] == 3) {
            return "20%";
        } else {
            return curr;
        }
    }
    /**
     * Activity never counts as data, so choosing a unit alone does not make a row filled. Other
     * values count only if non-blank after trimming: "  " gives false, while "12" gives true.
     */
    public boolean checkForData(int index, String val) {
        if(index == ACTIVITY.intValue()) return false;
    	if("".equals(val.trim())) return false;
       return true;
    }
}
