/*
 * Defines a custom user field under the supportGroup prefix with four labeled parts: group name,
 * telephone number, email and queue name. The Integer constants are the part indexes, setupTitles
 * gives each index one label in both mTitles and mFilterName, and the constructor passes the
 * prefix and TYPES to BaseCustomUserField.
 */
package selroria.custom.adobe;

import com.other.BaseCustomUserField;
import com.other.DropdownHashtable;
import com.other.UserField;

public class SupportGroupCustomUserField extends BaseCustomUserField
	{
	    public static Integer SUPPORT_GROUPNAME = new Integer(1);
    public static Integer SUPPORT_NUMBER = new Integer(2);
    public static Integer SUPPORT_EMAIL = new Integer(3);
    public static Integer SUPPORT_QUEUE_NAME = new Integer(4);

    private static String mCustomPrefix = "supportGroup";
    
    /**
     * One entry per index from 0 to 4, so NUM_FIELDS is 5; index 0 has no constant or title here.
     */
    public static int[] TYPES = {
    	-1, 1, 1, 1, 1
  	};
    public static int NUM_FIELDS = TYPES.length;

    public void setupTitles()
    {
        mTitles.put(SUPPORT_GROUPNAME, "Support Group");
        mTitles.put(SUPPORT_NUMBER, "Telephone Number");
        mTitles.put(SUPPORT_EMAIL, "Email");
        mTitles.put(SUPPORT_QUEUE_NAME, "Remedy Queue");

        mFilterName.put(SUPPORT_GROUPNAME, "Support Group");
        mFilterName.put(SUPPORT_NUMBER, "Telephone Number");
        mFilterName.put(SUPPORT_EMAIL, "Email");
        mFilterName.put(SUPPORT_QUEUE_NAME, "Remedy Queue");
	}
        	
	public SupportGroupCustomUserField(UserField uf)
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
	 * Returns true when any element equals x; a null array, or a null element reached before a
	 * match, ends in the catch and returns false.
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
