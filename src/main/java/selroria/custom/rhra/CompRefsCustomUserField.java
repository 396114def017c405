/*
 * Defines a two-column custom user field named "compRefs", with a reference and a brief
 * description per row, both of type 3, and rows capped at MAX_ITEMS.
 */
package selroria.custom.rhra;

import com.other.BaseCustomUserField;
import com.other.UserField;

public class CompRefsCustomUserField extends BaseCustomUserField {

    public static Integer SECTION = new Integer(1);
    public static Integer DESCRIPTION = new Integer(2); 
    
    public static int[] TYPES = {
        -1        //n/c
        ,3        //SECTION multi
        ,3        //DESCRIPTION multi
        };
    
    @Override
    public void setupTitles() {
        mTitles.put(SECTION, "Reference");
        mTitles.put(DESCRIPTION, "Brief Description");
        // Filter names match the titles exactly.
        mFilterName.put(SECTION, "Reference");
        mFilterName.put(DESCRIPTION, "Brief Description");
    }

    public CompRefsCustomUserField(UserField uf) {
        super(uf, "compRefs", TYPES);
        me = uf;
        rowMax = MAX_ITEMS;
    }
}
