/*
 * Lets an administrator set the default test spec user type and whether modules may be children.
 * Both are stored in the global server properties, and the current choices are rendered back into
 * the form.
 */
package selroria.fts;

import com.other.Action;
import com.other.AdminServer;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Request;

import java.util.Properties;

/**
 	Handle admin actions intended to manage
	Overall operation of the program on this server.
 */
public class AdminGeneralOptions implements Action
{
	public static final String[] USER_TYPES = { "NORMAL", "ADMIN", "TESTER", "READONLY", "NOACCESS" };
	public static final String[] USER_TYPE_STRINGS = { "<SUB sFTSNormal>", "<SUB sFTSAdministrator>", "<SUB sFTSTester>", "<SUB sFTSReadonly>", "<SUB sFTSNoAccess>" };

	/**
	* @see com.other.Action#process(Request)
	 */
	public void process(Request r)
	{
		try
		{
			if(!"ADMIN".equals(TestCaseManager.getTestSpecType(r)))
			{
				r.mCurrent.put("page", "com.other.error");
				r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");

				return;
			}

			ConfigInfo ci = ContextManager.getConfigInfo(r);
			Properties props = ContextManager.getGlobalProperties(r);

			// On submit the properties are mirrored from base, edited, persisted to the SERVER
			// hashtable and reloaded globally. They are mirrored again below before being read for
			// display.
			if(r.mCurrent.get("Submit") != null)
			{
				AdminServer.mirrorPropsFromBase(props);

				props.put("testSpecDefaultType", r.mCurrent.get("testSpecDefaultType"));

				// A checked box stores 1 and an unchecked one removes the key, which shows the box
				// unchecked on display.
				if(r.mCurrent.get("disableModulesAsChildren") != null)
					props.put("disableModulesAsChildren", "1");
				else
					props.remove("disableModulesAsChildren");

				ci.updateHashtable(ConfigInfo.SERVER, props);
				ContextManager.getInstance().setGlobalProperties();
			}

			AdminServer.mirrorPropsFromBase(props);

			String currentType = TestCaseManager.getTestSpecDefaultType(r);
			r.mCurrent.put("typeList", getTypeList(currentType));

			if(props.get("disableModulesAsChildren") != null)
				r.mCurrent.put("disableModulesAsChildrenChecked", "CHECKED");

		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
			r.mCurrent.put("errorMessage", "<SUB sErrorEditingProperties>");
		}
	}

	/**
	 * Builds option tags from the parallel USER_TYPES and USER_TYPE_STRINGS arrays, taking values
	 * from the first and labels from the second. The entry equal to currentType is selected; for
	 * TESTER that is the third option.
	 */
	static public String getTypeList(String currentType)
	{
		StringBuffer ret = new StringBuffer("");

		for(int i=0; i<USER_TYPES.length; i++)
		{
			String selected = "";

			if(USER_TYPES[i].equals(currentType))
				selected = "selected";
			ret.append("\n<option value=" + USER_TYPES[i] + " " + selected + ">" + USER_TYPE_STRINGS[i]);
		}
		return ret.toString();
	}
}
