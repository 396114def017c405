/*
 * Keeps a five-column table of measurement-setup rows under the prefix "measurementsetup", on top
 * of BaseCustomUserField. Column ids 1 to 5 index TYPES after a placeholder at slot 0, and every
 * column is type 1. The filter names differ from the titles; for example, STOP_FREQ filters as
 * "endfreq". Rows are capped at MAX_ITEMS.
 */
package selroria.custom.anritsu;

import com.other.BaseCustomUserField;
import com.other.UserField;

public class MeasurementSetupCustomUserField extends BaseCustomUserField {
    public static Integer START_FREQ = new Integer(1);
    public static Integer STOP_FREQ = new Integer(2);
    public static Integer NUM_POINTS = new Integer(3);
    public static Integer IFBW = new Integer(4);
    public static Integer TYPE_CAL = new Integer(5);

    /**
     * Field Types
     */
    public static int[] TYPES = {-1, 1,// start freq
        1,// stop freq
        1, // number of points
        1, // ifbw
        1}; // type cal

    /**
    * Titles for the custom fields
    */
    @Override
    public void setupTitles() {
        mTitles.put(START_FREQ, "Start Frequency");
        mTitles.put(STOP_FREQ, "Stop Frequency");
        mTitles.put(NUM_POINTS, "Number of Points");
        mTitles.put(IFBW, "IFBW");
        mTitles.put(TYPE_CAL, "Type of Cal");

        mFilterName.put(START_FREQ, "startfreq");
        mFilterName.put(STOP_FREQ, "endfreq");
        mFilterName.put(NUM_POINTS, "numpoints");
        mFilterName.put(IFBW, "ifbw");
        mFilterName.put(TYPE_CAL, "typecal");
    }

    public MeasurementSetupCustomUserField(UserField uf) {
        super(uf, "measurementsetup", TYPES);
        me = uf;
        rowMax = MAX_ITEMS;
    }
}
