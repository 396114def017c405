/*
 * Runs the project setup step only after an admin exists. It scans the context's user profiles,
 * and if none has user type admin, it sends the request back to InstallUsers with an error.
 * Otherwise it runs the AdminOne project configuration through the handler chain, then resets the
 * page to InstallProjects and bolds step three.
 */
package selroria.fit;

import com.other.Action;
import com.other.ContextManager;
import com.other.HttpHandler;
import com.other.Login;
import com.other.Request;
import com.other.UserProfile;

import java.util.Enumeration;
import java.util.Hashtable;

public class InstallProjects implements Action
{
	/** does actions here */
	public void process( Request r )
	{
		int contextId = ContextManager.getContextId(r);
		Hashtable users = ContextManager.getBugManager(contextId).getUserProfileList();
		Enumeration e = users.elements();
		boolean adminFound = false;
		while(e.hasMoreElements())
		{
			UserProfile up = (UserProfile)e.nextElement();
			if(up!=null)
			{
				// The loop stops at the first admin found, and null profiles are skipped.
				if("admin".equals(Login.getUserType(r,up.mLoginId,contextId)))
				{
					adminFound= true;
					break;
				}
			}
		}

		if(!adminFound) //project cannot be installed without 1 admin having been created first
		{
			r.mCurrent.put("page", "selroria.fit.InstallUsers");
			r.mCurrent.put("errorString", "<SUB sNoAdminUsersError>");
			// Returning here skips project configuration and the step-three values.
			HttpHandler.getInstance().processChain(r);
			return;
		}

		//run the project configuration page
		r.mCurrent.put("page", "com.other.AdminOne");
		r.mCurrent.put("category", "project");
		r.mCurrent.put("configsequence", "1");
		HttpHandler.getInstance().processChain(r);

		//Show final results
		r.mCurrent.put("page", "selroria.fit.InstallProjects");
		r.mCurrent.put("STEP3", "<b>");
		r.mCurrent.put("STEP3END", "</b>");
	}
}
