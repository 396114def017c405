/*
 * Defines a three-column custom user field named "convictions", with conviction, date and reason
 * per row. Titles and filter names are identical.
 */
package selroria.custom.rhra;

import com.other.BaseCustomUserField;
import com.other.UserField;

public class ConvictionsCustomUserField extends BaseCustomUserField {

    /**
     * Declared here, this MAX_ITEMS hides any inherited one within this class.
     */
    public static int MAX_ITEMS = 3; 
    public static Integer CONVICTION = new Integer(1);
    public static Integer DATE = new Integer(2);
    public static Integer REASON = new Integer(3);
    
    public static int[] TYPES = {
        -1        //n/c
        ,1        //CONVICTION String
        ,5      //DATE date
        ,1        //REASON string
        };
    
    @Override
    public void setupTitles() {
        mTitles.put(CONVICTION, "Conviction");
        mTitles.put(DATE, "Date");
        mTitles.put(REASON,"Reason");
        mFilterName.put(CONVICTION, "Conviction");
        mFilterName.put(DATE, "Date");
        mFilterName.put(REASON,"Reason");
    }

    public ConvictionsCustomUserField(UserField uf) {
        // Only super runs, so me and rowMax are not assigned in this class.
        super(uf, "convictions", TYPES);
    }
    
}
