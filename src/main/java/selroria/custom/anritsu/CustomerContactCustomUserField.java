/*
 * Keeps a four-column table of customer-contact rows under the prefix "customerContact", on top of
 * BaseCustomUserField. Column ids 1 to 4 index TYPES, whose slot 0 is a placeholder; DATE uses
 * type 5 and the other columns type 1. setupTitles supplies the headings and filter names, and
 * rows are capped at MAX_ITEMS.
 */
package selroria.custom.anritsu;

import com.other.BaseCustomUserField;
import com.other.UserField;

public class CustomerContactCustomUserField extends BaseCustomUserField {
    public static Integer DATE = new Integer(1);
    public static Integer NAME = new Integer(2);
    public static Integer REASON = new Integer(3);
    public static Integer CONTACTED_BY = new Integer(4);

    /**
     * Field Types
     */
    public static int[] TYPES = {-1, 5,// date
        1,// name
        1, // reason
        1}; // contact by

    /**
    * Titles for the custom fields
    */
    @Override
    public void setupTitles() {
        mTitles.put(NAME, "Contact Name");
        mTitles.put(DATE, "Date");
        mTitles.put(REASON, "Reason For Call");
        mTitles.put(CONTACTED_BY, "Contacted By");

        mFilterName.put(NAME, "ContactName");
        mFilterName.put(DATE, "Date");
        mFilterName.put(REASON, "Reason");
        mFilterName.put(CONTACTED_BY, "ContactedBy");
    }

    public CustomerContactCustomUserField(UserField uf) {
        super(uf, "customerContact", TYPES);
        me = uf;
        rowMax = MAX_ITEMS;
    }
}
