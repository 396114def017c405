/*
 * Defines a two-column custom user field named "areasForImp", holding a short section and a
 * multi-type description per row, with rows capped at MAX_ITEMS.
 */
package selroria.custom.rhra;

import com.other.BaseCustomUserField;
import com.other.UserField;

public class AreasForImprovementCustomUserField extends BaseCustomUserField {

    public static Integer SECTION = new Integer(1);
    public static Integer DESCRIPTION = new Integer(2); 
    
    public static int[] TYPES = {
        -1        //n/c
        ,1        //SECTION String
        ,3        //DESCRIPTION multi
        };
    
    @Override
    public void setupTitles() {
        mTitles.put(SECTION, "Section/Subsection");
        mTitles.put(DESCRIPTION, "Description");
        // Filter names are shorter than the titles here, so "Section" labels what is titled
        // "Section/Subsection".
        mFilterName.put(SECTION, "Section");
        mFilterName.put(DESCRIPTION, "Description");
    }

    public AreasForImprovementCustomUserField(UserField uf) {
        super(uf, "areasForImp", TYPES);
        me = uf;
        rowMax = MAX_ITEMS;
    }
}
