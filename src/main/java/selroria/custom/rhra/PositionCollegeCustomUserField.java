/*
 * Defines a two-column custom user field, registered under the name "drugAdmin", holding a
 * position and a college per row.
 */
package selroria.custom.rhra;

import com.other.BaseCustomUserField;
import com.other.UserField;

public class PositionCollegeCustomUserField extends BaseCustomUserField {

    /**
     * Since this class declares it, rowMax = MAX_ITEMS in the constructor reads this 3, not an
     * inherited value.
     */
    public static int MAX_ITEMS = 3; 
    public static Integer POSITION = new Integer(1);
    public static Integer COLLEGE = new Integer(2);
    
    public static int[] TYPES = {
        -1        //n/c
        ,1        //POSITION String
        ,1        //COLLEGE string
        };
    
    @Override
    public void setupTitles() {
        mTitles.put(POSITION, "Position (e.g. Director of Care)");
        mTitles.put(COLLEGE, "College (e.g. College of Nurses)");
        mFilterName.put(POSITION, "Position (e.g. Director of Care)");
        mFilterName.put(COLLEGE, "College (e.g. College of Nurses)");
    }

    public PositionCollegeCustomUserField(UserField uf) {
        super(uf, "drugAdmin", TYPES);
        me = uf;
        // Caps rows at 3, the MAX_ITEMS declared in this class.
        rowMax = MAX_ITEMS;
    }
}
