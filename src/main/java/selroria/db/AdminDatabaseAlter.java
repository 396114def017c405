/*
 * Handles an admin request that reads or overwrites one stored configuration entry, named by the
 * "cfgname" attribute, through the context's CfgDatabaseHelper. Sessions without admin rights go
 * to the error page before anything else is done. Any exception also routes to the error page,
 * with a generic message shown to the user.
 */
package selroria.db;

import com.other.Action;
import com.other.BugManager;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Request;

import java.util.Properties;

/////////////////////////////////////////////////////////////////
//class: AdminDatabaseAlter
/////////////////////////////////////////////////////////////////
public class AdminDatabaseAlter implements Action
{
	// Reads or overwrites a stored configuration entry; admin only
	public void process(Request r)
	{
		try
		{
			// The ADMIN key in long-term session state gates the action; when it is absent the
			// method returns at once, so no properties or entries change.
			if(r.mLongTerm.get("ADMIN")==null)
			{
				r.mCurrent.put("page", "com.other.error");
				r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
				return;
			}
			Properties props = ContextManager.getGlobalProperties(r);
			// Properties of context 0 are the base; when they hold EnableDB, that value is copied
			// onto the current context's properties.
			Properties baseProps = ContextManager.getGlobalProperties(0);
			if(baseProps.get("EnableDB")!=null)
				props.put("EnableDB", baseProps.get("EnableDB"));
			String driver = (String)r.mCurrent.get("dbDriver");
			String url = (String)r.mCurrent.get("dbUrl");
			String user = (String)r.mCurrent.get("dbUser");
			String password = (String)r.mCurrent.get("dbPassword");
			
			BugManager bm = ContextManager.getBugManager(r);
			ConfigInfo cfg = ConfigInfo.getInstance(bm.mContextId);
			String cfgname = r.getAttribute("cfgname");
			// When both "read" and "change" are present, only the read runs; its result goes into
			// "val" in the current request state.
			if(r.mCurrent.get("read")!=null)
			{
				ExceptionHandler.appendMessage("AdminDatabaseAlter READ : "+cfgname);
				String info = CfgDatabaseHelper.getInstance(bm).getCfgInfo(cfgname);
				r.mCurrent.put("val",info);
			}
			else if(r.mCurrent.get("change")!=null)
			{
				String val = r.getAttribute("val");
				CfgDatabaseHelper.getInstance(bm).setCfgInfo(cfgname, val);
			}
		} 
		catch(Exception e)
		{
			// The full exception text goes only to the log, while the user sees a fixed message.
			ExceptionHandler.appendMessage("AdminDatabaseAlter FAILED : "+e.toString());
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "Database configuration operation failed.");
		}
	}
}
