/*
 * Manages result types, kept in a config hashtable named results that maps each result name to a
 * color. They are rendered as an admin list and as submit buttons for recording results.
 */
package selroria.fts;

import com.other.Action;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.GenericAdmin;
import com.other.Request;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handle administration of result types
 */
public class AdminResult extends GenericAdmin implements Action
{
	public static final int EDIT = -1;
	/**
	 * Sentinel ids for getResultButtons; BULK switches the button name prefix to bulk.
	 */
	public static final int BULK = -2;

	/**
	 * Constructor for AdminResult.
	 */
	public AdminResult()
	{
		super();
	}

	/**
	 * @see com.other.Action#process(Request)
	 */
	public void process(Request req)
	{
		if(req.mLongTerm.get("ADMIN") == null)
		{
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");

			return;
		}

		String action = req.getAttribute("action");
		TestCaseManager.getInstance(req);
		String hashName = "results";
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		Hashtable h = ci.getHashtable(hashName);

		handleSort(req, h, hashName);

		try
		{
			if("add".equals(action) && req.mCurrent.get("add") != null)
			{
				String key = safeAdminText(req.getAttribute("key"));
				String color = req.getAttribute("color");

				// Names are trimmed and blank ones rejected. Re-adding an existing name overwrites
				// its color, which is how edits are saved.
				key = key.trim();

				if(key.length() > 0)
				{
					h.put(key, color);
					ci.updateHashtable(hashName, h);
				}
				else
					req.mCurrent.put("errorMessage", "<b>Error: Entry cannot be blank</b>");
			}
			else if("edit".equals(action))
			{
				// Edit only pre-fills the form with the name and color; saving goes through add.
				String key = req.getAttribute("key");
				String color = (String) h.get(key);

				req.mCurrent.put("origKey", key);
				req.mCurrent.put("origColor", color);
			}
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		DropdownHashtable dh = (DropdownHashtable) h;
		String existing = generateExisting(h, hashName, "selroria.fts.AdminResult&action=edit",
			"Edit Result");
		req.mCurrent.put("existing", existing);
		req.mCurrent.put("menu", dh.getDropdown(""));

		// Marks the radio for the current sort order, for example sort2checked when getSortOrder
		// returns 2.
		int val = dh.getSortOrder();
		req.mCurrent.put("sort" + val + "checked", "checked");
	}

	static public Vector getResults(int contextId)
	{
		Hashtable h = ContextManager.getConfigInfo(contextId).getHashtable("results");
		Vector ret = new Vector();
		Enumeration e = h.keys();

		while(e.hasMoreElements())
			ret.addElement(e.nextElement());

		return ret;
	}

	/**
	 * Each result becomes a submit button named prefix plus result name: TC5_Pass for id 5 and
	 * result Pass, bulkPass for BULK, and RESULT_Pass for 0 or EDIT. Button order follows the
	 * hashtable's key enumeration.
	 */
	static public String getResultButtons(int id, int contextId)
	{
		String ret = "";
		Hashtable h = ContextManager.getConfigInfo(contextId).getHashtable("results");
		String idString = "RESULT_";

		if(id > 0)
			idString = "TC" + id + "_";
		if(id == AdminResult.BULK)
			idString = "bulk";

		Enumeration e = h.keys();

		while(e.hasMoreElements())
		{
			Object val = e.nextElement();
			ret +=
				"<input type=\"submit\" name=\"" + idString + val + "\" value=\"" + val
				+ "\">";
		}
		return ret;
	}
}
