/*
 * Defines a custom user field under the supportGroup prefix with three labeled parts: group name,
 * telephone number and email. setupTitles gives each index constant one label in both mTitles and
 * mFilterName, and the constructor passes the prefix and TYPES to BaseCustomUserField.
 */
package selroria.custom.adobe;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.UserField;

public class SupportGroupX3CustomUserField extends BaseCustomUserField
	{
	    public static Integer SUPPORT_GROUPNAME = new Integer(1);
    public static Integer SUPPORT_NUMBER = new Integer(2);
    public static Integer SUPPORT_EMAIL = new Integer(3);

    private static String mCustomPrefix = "supportGroup";
    
    /**
     * Entries for indexes 0 to 3, so NUM_FIELDS is 4; index 0 has no constant or title.
     */
    public static int[] TYPES = {
    	-1, 1, 1, 1
  	};
    public static int NUM_FIELDS = TYPES.length;

    public void setupTitles()
    {
        mTitles.put(SUPPORT_GROUPNAME, "Support Group");
        mTitles.put(SUPPORT_NUMBER, "Telephone Number");
        mTitles.put(SUPPORT_EMAIL, "Email");

        mFilterName.put(SUPPORT_GROUPNAME, "Support Group");
        mFilterName.put(SUPPORT_NUMBER, "Telephone Number");
        mFilterName.put(SUPPORT_EMAIL, "Email");
	}
        	
	public SupportGroupX3CustomUserField(UserField uf)
	{
		super(uf, mCustomPrefix, TYPES);
		me = uf;
		rowMax = 5;
		noicons = true;
	}

	private static DropdownHashtable populateOptions(String[] options)
	{
        DropdownHashtable ret = new DropdownHashtable();
        
        for(int i = 0; i < options.length; ++i)
        {
        	ret.put(options[i], options[i]);
        }
        ret.setSortOrder(DropdownHashtable.LOAD);
        return ret;
    }


	/**
	 * True on the first element equal to x; a null array or a null element met before a match is
	 * caught and gives false.
	 */
	public boolean arrayContains(Integer[] values, int x)
    {
        try
    	{
			for(int i=0; i < values.length; i++)
			{
	            if(values[i].intValue() == x)
	                return true;
			}
	    	return false;
    	}
        catch(Exception ex)
    	{
    		return false;
    	}

    }
}
