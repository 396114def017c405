/*
 * Keeps a two-column table of module and serial-number rows under the prefix "moduleSerial"; both
 * columns are type 1 and rows are capped at MAX_ITEMS.
 */
package selroria.custom.anritsu;

import com.other.BaseCustomUserField;
import com.other.UserField;

public class ModuleSerialCustomUserField extends BaseCustomUserField {
    public static Integer MODULE = new Integer(1);
    public static Integer SERIAL = new Integer(2);

    /**
     * Field Types
     */
    public static int[] TYPES = {-1, 1,// module
        1};// serial number

    /**
    * Titles for the custom fields
    */
    @Override
    public void setupTitles() {
        mTitles.put(MODULE, "Module");
        mTitles.put(SERIAL, "Serial #");

        mFilterName.put(MODULE, "Module");
        mFilterName.put(SERIAL, "SerialNum");
    }

    public ModuleSerialCustomUserField(UserField uf) {
        super(uf, "moduleSerial", TYPES);
        me = uf;
        rowMax = MAX_ITEMS;
    }
}
