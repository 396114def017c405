/*
 * Defines a twelve-column, people-per-row custom user field registered under the name
 * "listOfPeople". Each column has a 1-based Integer key, and that key indexes TYPES, mTitles and
 * LIST_FIELDS alike. The constructor passes TYPES to BaseCustomUserField, then fills the three
 * dropdown columns with fixed options. getAltOrder maps a display position to a column key through
 * ALT_ORDER. getColumnWidth sizes columns by their TYPES code, and checkForData counts a row as
 * filled only when a name column holds non-blank text.
 */
package selroria.custom.pch;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.Request;
import com.other.UserField;

public class ListOfPeopleCustomUserField extends BaseCustomUserField {
    
    /**
     * Column keys 1 to 12; index 0 of the key-indexed arrays is left unused.
     */
    public static Integer SURNAME = new Integer(1);
    public static Integer GIVEN_NAME = new Integer(2);
    public static Integer EE_MINORITY = new Integer(3);
    public static Integer EE_DISABILITY = new Integer(4);
    public static Integer EE_WOMEN = new Integer(5);
    public static Integer EE_ABORIGINAL = new Integer(6);
    public static Integer TALENT_IDENTIFICATION = new Integer(7);
    public static Integer APPOINTMENT_TYPE = new Integer(8);
    public static Integer APPOINTMENT_START_DATE = new Integer(9);
    public static Integer APPOINTMENT_END_DATE = new Integer(10);
    public static Integer WITHDREW_DATE = new Integer(11);
    public static Integer QUALIFIED = new Integer(12);

    /**
     * Maps display position to column key: position 3 gives APPOINTMENT_TYPE (8) and position 7
     * gives EE_MINORITY (3); slot 0 holds null, so only positions 1 to 12 resolve.
     */
    public static Integer[] ALT_ORDER = { null
        ,SURNAME
        ,GIVEN_NAME
        ,APPOINTMENT_TYPE
        ,TALENT_IDENTIFICATION
        ,APPOINTMENT_START_DATE
        ,APPOINTMENT_END_DATE
        ,EE_MINORITY
        ,EE_DISABILITY
        ,EE_WOMEN
        ,EE_ABORIGINAL
        ,WITHDREW_DATE
        ,QUALIFIED
        };

    /**
     * Indexed by column key, not by display order, so TYPES[8] = 2 belongs to APPOINTMENT_TYPE
     * even though ALT_ORDER shows that column third.
     */
    public static int[] TYPES = {
            -1,        //n/c
            1,         //SURNAME String
            1,         //GIVEN_NAME String
            8,         //EE_MINORITY list of fields
            8,         //EE_DISABILITY list of fields
            8,         //EE_WOMEN list of fields
            8,         //EE_ABORIGINAL list of fields
            2,         //TALENT_IDENTIFICATION Dropdown
            2,         //APPOINTMENT_TYPE Dropdown
            5,         //APPOINTMENT_START_DATE Date
            5,         //APPOINTMENT_END_DATE Date
            5,         //WITHDREW_DATE Date
            2          //QUALIFIED Dropdown
            
            };
    
    @Override
    public void setupTitles() {
        mTitles.put(SURNAME, "Surname");
        mTitles.put(GIVEN_NAME, "Given name");
        mTitles.put(EE_MINORITY, "Visible Minority");
        mTitles.put(EE_DISABILITY, "Disability");
        mTitles.put(EE_WOMEN, "Women");
        mTitles.put(EE_ABORIGINAL, "Aboriginal");
        mTitles.put(TALENT_IDENTIFICATION, "Identification in TMP");
        mTitles.put(APPOINTMENT_TYPE, "Appointment type");
        mTitles.put(APPOINTMENT_START_DATE, "Appointment start date");
        mTitles.put(APPOINTMENT_END_DATE, "Appointment end date");
        mTitles.put(WITHDREW_DATE, "Withdrew date");
        mTitles.put(QUALIFIED, "Qualification");
        // Called last, once all twelve titles are in mTitles.
        matchFilterNames();
    }
    
    public static String[] TALENT_OPTIONS = new String[] {
    	"1","2","3","4","5","6"				
        };
    
    /**
     * The leading empty string gives the dropdown a blank choice.
     */
    public static String[] TYPE_OPTIONS = new String[] {
    	"","Term","Acting","Indeterminate"
    };
    
    public static String[] QUALIFIED_OPTIONS = new String[] {
    	"Partially Qualified","Fully Qualified"
    };

    public ListOfPeopleCustomUserField(UserField uf) {
        super(uf, "listOfPeople", TYPES);
        // Runs after super, which receives TYPES; each dropdown column's options go into the
        // LIST_FIELDS slot of its key, e.g. slot 7 for TALENT_IDENTIFICATION.
        LIST_FIELDS[TALENT_IDENTIFICATION.intValue()] = populateOptions( TALENT_OPTIONS );  
        LIST_FIELDS[APPOINTMENT_TYPE.intValue()] = populateOptions( TYPE_OPTIONS );
        LIST_FIELDS[QUALIFIED.intValue()] = populateOptions( QUALIFIED_OPTIONS );
    }     
    
    /**
     * Uses each option as both key and value, then sets the LOAD sort order on the table.
     */
    private static DropdownHashtable populateOptions( String[] options) {
        DropdownHashtable ret = new DropdownHashtable();
        for (int i=0;i<options.length;i++ ) {
        	ret.put(options[i],options[i]);
        }
        ret.setSortOrder(DropdownHashtable.LOAD);
        return ret;
    }
    
    @Override
    public boolean showCloseIconLast(){
        return true;
    }
    
    @Override
    public String getColumnWidth(Request req, int field, String current) {
        // Type-8 columns get half width: EE_DISABILITY (4) gives "4%" and SURNAME (1) gives "8%",
        // so four 4% columns plus eight 8% columns total 80%.
        if (TYPES[field]==8){
            return "4%";
        }
        return "8%";
    }

    @Override
    public boolean checkForData( int col, String text){
        // && binds tighter than ||, so this is true when column 1 or column 2 has text that is
        // non-empty after trimming; "  " trims to "" and yields false.
        if(col == SURNAME.intValue() && !"".equals(text.trim())
        		|| col == GIVEN_NAME.intValue() && !"".equals(text.trim())){
            return true;
        }
        return false;        
    }    

	@Override
	public int getAltOrder(Request req, int index) {
		// The position argument is replaced by the column key it maps to.
		index = ALT_ORDER[index].intValue();
        return index;
	}           
    
}
