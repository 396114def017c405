/*
 * Lets an administrator view and save the SimpleBi database settings held in the global properties
 * of context 0. Saving copies the form fields into those properties, runs SimpleBiToken.test and
 * shows its result. It then persists the properties and reloads the global copy. Every request,
 * saved or not, echoes each property ending in _SBI back into the form.
 */
package selroria.custom.simplebi;

import com.other.Action;
import com.other.AdminLogger;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Request;

import java.util.Enumeration;
import java.util.Properties;

public class AdminSimpleBi implements Action
{
	public AdminSimpleBi()
	{
		super();
	}

	/**
	 * @see Action#process(Request)
	 */
	public void process(Request r)
	{
		try
		{
			// Only sessions holding an ADMIN entry in long-term storage may view or change these
			// settings.
			if(r.mLongTerm.get("ADMIN") == null)
			{
				r.mCurrent.put("page", "com.other.error");
				r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");

				return;
			}

			Properties baseProps = ContextManager.getGlobalProperties(0);

			if(r.mCurrent.get("save") != null)
			{
				String driver_SBI = (String) r.mCurrent.get("dbDriver_SBI");
				String url_SBI = (String) r.mCurrent.get("dbUrl_SBI");
				String user_SBI = (String) r.mCurrent.get("dbUser_SBI");
				String password_SBI = (String) r.mCurrent.get("dbPassword_SBI");
				String enable_SBI = (String) r.mCurrent.get("enable_SBI");
				String reportLink_SBI = (String) r.mCurrent.get("dbReportLink_SBI");

				// Properties is a Hashtable, so a missing form field (null) makes put throw. The
				// outer catch then reports the generic editing error, and nothing is persisted.
				baseProps.put("dbDriver_SBI", driver_SBI);
				baseProps.put("dbUrl_SBI", url_SBI);
				baseProps.put("dbUser_SBI", user_SBI);
				baseProps.put("dbPassword_SBI", password_SBI);
				baseProps.put("dbReportLink_SBI", reportLink_SBI);

				// An unchecked checkbox sends no value, so its absence removes the key and the
				// form later shows it unchecked.
				if(enable_SBI != null)
					baseProps.put("enable_SBI", enable_SBI);
				else
					baseProps.remove("enable_SBI");

				String message = "";

				try
				{
					// A failing test does not stop the save; its exception text becomes the
					// message shown to the admin instead.
					message = SimpleBiToken.test();
				}
				catch (Exception e)
				{
					ExceptionHandler.handleException(e);
					message = e.toString();
				}

				ExceptionHandler.addMessage(message);
				r.mCurrent.put("errorMessage", "<pre>" + message + "</pre>");

				// update persistent settings
				ContextManager.getConfigInfo(0)
					.updateHashtable(ConfigInfo.SERVER, baseProps);

				// synchronize changes
				ContextManager.getInstance().setGlobalProperties();

				// log action
				AdminLogger.addMessage(r, "database", "SBI settings edited");

			}

			// set current values.
			Enumeration e = baseProps.propertyNames();

			while(e.hasMoreElements())
			{
				String name = (String) e.nextElement();

				if(name.endsWith("_SBI"))
				{
					String value = baseProps.getProperty(name);
					r.mCurrent.put(name, value);
				}
			}

			if(baseProps.get("enable_SBI") != null)
				r.mCurrent.put("enable_SBICHECKED", "CHECKED");
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			r.mCurrent.put("errorMessage", "<font color=red><B><SUB sErrorEditingProperties></b></font>");
		}
	}
}
