/*
 * Defines a three-column custom user field named "armsLength", recording a care service provider's
 * name, services and relationship to the applicant, all of type 1.
 */
package selroria.custom.rhra;

import com.other.BaseCustomUserField;
import com.other.UserField;

public class ArmsLengthCustomUserField extends BaseCustomUserField {

    /**
     * Declared here, this MAX_ITEMS hides any inherited field of that name inside this class.
     */
    public static int MAX_ITEMS = 3; 
    public static Integer NAME = new Integer(1);
    public static Integer CAREPROVIDED = new Integer(2);
    public static Integer RELATIONSHIP = new Integer(3);
    
    public static int[] TYPES = {
        -1        //n/c
        ,1        //NAME String
        ,1        //CAREPROVIDED String
        ,1        //RELATIONSHIP String
        };
    
    @Override
    public void setupTitles() {
        mTitles.put(NAME, "Name of care service provider");
        mTitles.put(CAREPROVIDED, "Care services provided/intended to be provided");
        mTitles.put(RELATIONSHIP,"Relationship to Applicant");
        mFilterName.put(NAME, "Name of care service provider");
        mFilterName.put(CAREPROVIDED, "Care services provided/intended to be provided");
        mFilterName.put(RELATIONSHIP,"Relationship to Applicant");
    }

    public ArmsLengthCustomUserField(UserField uf) {
        // Only the base constructor runs; unlike the accreditation field, me and rowMax are not
        // assigned here.
        super(uf, "armsLength", TYPES);
    }
    
}
