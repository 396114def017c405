/*
 * Defines a three-column custom user field named "decisions", with an activity, a date and detail
 * text per row. The constructor passes TYPES to the base class, then places the activity choices
 * in LIST_FIELDS at the ACTIVITY key, 1.
 */
package selroria.custom.rhra;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.UserField;

public class DecisionsCustomUserField extends BaseCustomUserField {

    public static int MAX_ITEMS = 3; 
    public static Integer ACTIVITY = new Integer(1);
    public static Integer DATE = new Integer(2);
    public static Integer DETAIL = new Integer(3);
    
    /**
     * Type code 2 on slot 1 matches the LIST_FIELDS slot the constructor fills.
     */
    public static int[] TYPES = {
        -1        //n/c
        ,2        //ACTIVITY dropdown
        ,5        //DATE date
        ,3        //DETAIL multi
        };
    
    @Override
    public void setupTitles() {
        mTitles.put(ACTIVITY, "Activity");
        mTitles.put(DATE, "Date");
        mTitles.put(DETAIL,"Detail");
        mFilterName.put(ACTIVITY, "Activity");
        mFilterName.put(DATE, "Date");
        mFilterName.put(DETAIL,"Detail");
    }
    
    /**
     * The empty first entry gives a blank choice ahead of the four named activities.
     */
    public static String[] ACTIVITY_OPTIONS = new String[] {
        "","Licensing","Legal","Compliance","Other"
        };

    public DecisionsCustomUserField(UserField uf) {
        super(uf, "decisions", TYPES);
        // Must run after super, since it writes into LIST_FIELDS.
        LIST_FIELDS[ACTIVITY.intValue()] = populateOptions( ACTIVITY_OPTIONS );  
    }
    
    /**
     * Each option string is both key and value, so the string stored is the one shown; the table
     * then gets the LOAD sort order.
     */
    private static DropdownHashtable populateOptions(String[] options) {
        DropdownHashtable ret = new DropdownHashtable();
        for (int i=0;i<options.length;i++ ) {
            ret.put(options[i],options[i]);
        }
        ret.setSortOrder(DropdownHashtable.LOAD);
        return ret;
    }
}
