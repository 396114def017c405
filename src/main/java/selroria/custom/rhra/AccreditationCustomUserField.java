/*
 * Defines a three-column custom user field for accreditation entries, registered as
 * "accreditation": organization name, years accredited and latest accreditation date. Titles and
 * filter names come from setupTitles, and the constructor caps rows at MAX_ITEMS.
 */
package selroria.custom.rhra;

import com.other.BaseCustomUserField;
import com.other.UserField;

public class AccreditationCustomUserField extends BaseCustomUserField {

    public static Integer NAME = new Integer(1);
    public static Integer YEARSOFACCRED = new Integer(2);
    public static Integer LATESTACCRED = new Integer(3);
    
    /**
     * Indexed by the column keys above; slot 0 is unused.
     */
    public static int[] TYPES = {
        -1        //n/c
        ,1        //NAME String
        ,1        //YEARSOFACCRED String
        ,5        //LATESTACCRED date
        };
    
    @Override
    public void setupTitles() {
        mTitles.put(NAME, "Name of organization providing accreditation");
        mTitles.put(YEARSOFACCRED, "Years the home received accreditation (e.g. 1996, 2000, 2004, 2008)");
        mTitles.put(LATESTACCRED, "Date of latest accreditation");
        // Filter names copy the titles word for word, so a changed title needs its filter name
        // changed too.
        mFilterName.put(NAME, "Name of organization providing accreditation");
        mFilterName.put(YEARSOFACCRED, "Years the home received accreditation (e.g. 1996, 2000, 2004, 2008)");
        mFilterName.put(LATESTACCRED, "Date of latest accreditation");
    }

    public AccreditationCustomUserField(UserField uf) {
        super(uf, "accreditation", TYPES);
        // Assigned after super returns, storing the passed UserField in me and the MAX_ITEMS value
        // in rowMax.
        me = uf;
        rowMax = MAX_ITEMS;
    }
}
