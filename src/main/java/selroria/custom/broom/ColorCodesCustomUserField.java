/*
 * Defines a four-column materials record (gallons, product, finish, color code) stored under the
 * "materials" prefix, and every column has type code 1. The constructor passes the prefix and
 * TYPES to the base class, then limits rows to MAX_ITEMS and turns icons off. setupTitles fills
 * both the header labels and the filter labels, keyed by the column constants.
 */
package selroria.custom.broom;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.UserField;

public class ColorCodesCustomUserField extends BaseCustomUserField {
    public static Integer GALLONS = new Integer(1);
    public static Integer PRODUCT = new Integer(2);
    public static Integer FINISH = new Integer(3);
    public static Integer COLORCODE = new Integer(4);

    private static String mCustomPrefix = "materials";

    /**
     * Index 0 is a -1 placeholder so that indices 1 to 4 match the column constants. NUM_FIELDS is
     * therefore 5, one more than the number of real columns.
     */
    public static int TYPES[] = {
        -1,
        1,    // gallons
        1,    // product
        1,    // finish
        1,    // color code
    };

    public static int NUM_FIELDS = TYPES.length;

    public void setupTitles() {
        mTitles.put(new Integer(GALLONS.intValue()), "# Gallons");
        mTitles.put(new Integer(PRODUCT.intValue()), "Product Name");
        mTitles.put(new Integer(FINISH.intValue()), "Finish");
        mTitles.put(new Integer(COLORCODE.intValue()), "Color Code");

        mFilterName.put(GALLONS, "# Gallons");
        mFilterName.put(PRODUCT, "Product Name");
        mFilterName.put(FINISH, "Finish");
        mFilterName.put(COLORCODE, "Color Code");
    }

    public ColorCodesCustomUserField (UserField uf) {
        super(uf, mCustomPrefix, TYPES);
        me = uf;
        rowMax = MAX_ITEMS;
        noicons = true;
    }
    private static DropdownHashtable populateOptions(String options[]) {
        DropdownHashtable ret = new DropdownHashtable ();
        for(int i = 0; i < options.length; i++) {
            ret.put(options[i], options[i]);
        }
        ret.setSortOrder(DropdownHashtable.LOAD);
        return ret;
    }
    /**
     * Linear scan that compares unboxed values, so {1, 3} with x = 3 returns true. An exception
     * from a null array or a null element gives false.
     */
    public boolean arrayContains(Integer[] items, int x) {
        try {
            for(int i = 0; i < items.length; i++) {
                if(items[i].intValue() == x) return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }
}
