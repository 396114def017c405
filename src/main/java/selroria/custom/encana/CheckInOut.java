/*
 * Lets the user named by the login parameter update their own entry's status, return date and off
 * fields. Each request first reloads a five-line config of context and field ids into static
 * fields, which every request shares. On submit, it filters the configured context for the single
 * entry whose user field equals the login, runs SubmitBug with that entry's id, and routes to the
 * result page. It then fills form defaults, field names and dropdown options.
 */
package selroria.custom.encana;

import com.other.Action;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SecurityOverride;
import com.other.SetDefinition;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class CheckInOut implements Action, SecurityOverride
{
	/**
	 * These values stay at their defaults until loadConfig first parses the file.
	 */
	public static int	  CONTEXT		  = -1;
	public static final String CFG_FILE  = "checkInOut.cfg";
	public static long	  mLastModified	  = -1;
	public static int	  RETURN_DATE	  = 0;
	public static int	  STATUS_LIST	  = 0;
	public static int	  USER_ULIST	  = 0;
	public static int	  OFF_LIST		  = 0;

	@Override public void process(Request req)
	{
		loadConfig();

		String login = req.getAttribute("login");
		UserProfile up = ContextManager.getBugManager(CONTEXT).getUserProfile(login);
		if (up != null)
		{
			req.mLongTerm.put("userProfile", up);
		}

		if (req.mCurrent.get("submit") != null)
		{
			Request filterRequest = new Request();
			req.mLongTerm.put("CONTEXT", "" + CONTEXT);
			filterRequest.mLongTerm.put("CONTEXT", "" + CONTEXT);

			// find the entry belonging to this login
			filterRequest.mCurrent.put("field" + USER_ULIST, login);
			FilterStruct fs = FilterStruct.populateFilterStruct(filterRequest);
			fs.mContextId = CONTEXT;

			SetDefinition sd = new SetDefinition();
			sd.mFilterStruct = fs;
			sd.mSecFilterVector = new Vector();
			sd.mSecFilterVector.addElement(fs);
			// Closed entries are included, so a login whose entry is closed is still found.
			fs.mHideClosed = false;
			Hashtable matched = FilterStruct.filterBugs(sd, ContextManager.getBugManager(CONTEXT).getBugList(), filterRequest);

			// Any count but exactly one, zero included, sets ERROR and skips both the submit and
			// the form defaults.
			if (matched.size() != 1)
			{
				req.mCurrent.put("ERROR", "More than one entry found for " + login);
				return;
			}
			BugStruct bs = (BugStruct)matched.elements().nextElement();
			req.mCurrent.put("mId", "" + bs.mId);

			(new SubmitBug()).process(req);
			req.mCurrent.put("statFieldVal", "<SUB bs.field" + STATUS_LIST + ">");
			req.mCurrent.put("returnFieldVal", "<SUB custom" + RETURN_DATE + ">");
			req.mCurrent.put("offFieldVal", "<SUB bs.field" + OFF_LIST + ">");
			req.mCurrent.put("page", "selroria.custom.encana.CheckInOutResult");
		}

		Date now = new Date();
		// Pattern "a" yields the AM/PM marker in the system time zone, so after noon the out
		// option is preselected.
		SimpleDateFormat sdf = new SimpleDateFormat("a");
		sdf.setTimeZone(ModifyBug.getSystemTimeZone(CONTEXT));
		if (sdf.format(now).equals("PM"))
		{
			req.mCurrent.put("outSelected", "selected");
		}

		long oneDay = 1000 * 60 * 60 * 24; // milliseconds * seconds * minutes * hours = 1 day
		// The default return date is exactly 24 hours ahead, formatted with the input date format.
		Date tomorrow = new Date(now.getTime() + oneDay);
		sdf = ModifyBug.getDateFormatInput(null);
		req.mCurrent.put("returnDefault", sdf.format(tomorrow));

		req.mCurrent.put("statField", "field" + STATUS_LIST);
		req.mCurrent.put("returnField", "field" + RETURN_DATE);
		req.mCurrent.put("offField", "field" + OFF_LIST);

		UserField uf = ContextManager.getBugManager(CONTEXT).getField(STATUS_LIST);
		DropdownHashtable dh = (DropdownHashtable)uf.mList;
		req.mCurrent.put("statFieldOptions", dh.getDropdown("Out", null, null, true, false));

		uf = ContextManager.getBugManager(CONTEXT).getField(OFF_LIST);
		dh = (DropdownHashtable)uf.mList;
		req.mCurrent.put("offFieldOptions", dh.getDropdown(null, null, null, true, false));
	}

	private void loadConfig()
	{
		File f = new File(CFG_FILE);
		// Reloads when CONTEXT is 0 or the file is newer than the last load. The lines must hold
		// the context, status, return date, user and off field ids in that order, each an integer.
		if (CONTEXT == 0 || f.lastModified() > mLastModified)
		{
			try
			{
				DataInputStream dis = new DataInputStream(new FileInputStream(f));
				// store up the modification time before any intensive i/o
				mLastModified = f.lastModified();

				CONTEXT = Integer.parseInt(dis.readLine());
				STATUS_LIST = Integer.parseInt(dis.readLine());
				RETURN_DATE = Integer.parseInt(dis.readLine());
				USER_ULIST = Integer.parseInt(dis.readLine());
				OFF_LIST = Integer.parseInt(dis.readLine());
				dis.close();
			}
			catch (Exception ex)
			{
				// A missing file or bad line goes to the handler; fields parsed before the failure
				// keep their new values.
				ExceptionHandler.handleException(ex);
			}
		}
	}
}
