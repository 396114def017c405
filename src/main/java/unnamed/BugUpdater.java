/*
 * Applies a text update to an existing bug. Labelled lines in the description choose the new
 * project, area, environment, priority and status. The whole text becomes a new bug entry, the bug
 * is stored, and then each attachment map is added. The ConfigInfo tables supply the allowed
 * names, so matched values are saved in their configured spelling.
 */
package unnamed;

import com.other.AttachmentDescriptor;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ExceptionHandler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BugUpdater
{
	/**
	 * Reads Project, Area, Env..., Priority and Status lines from the description and applies them
	 * to the stored bug. Returns false when the id does not load, the entered date differs or the
	 * bug cannot be stored (then no attachment is added). Attachment failures go to
	 * ExceptionHandler and still return true.
	 */
	public static boolean updateBug(String bugIdStr, String enteredDateStr, String user, String apiVersion, String bugDescription, Vector attachments)
	{
		ConfigInfo configInfo = ConfigInfo.getInstance();
		configInfo.getHashtable(ConfigInfo.USERS);
		Hashtable statuses = configInfo.getHashtable(ConfigInfo.STATUS);
		Hashtable projects = configInfo.getHashtable(ConfigInfo.PROJECT);
		Hashtable areas = configInfo.getHashtable(ConfigInfo.AREA);
		Hashtable environments = configInfo.getHashtable(ConfigInfo.ENV);
		
		String project, area, environment, priority, status;
		project = RegexUtil.extractFirstGroup(bugDescription, "Project: *(.*$)").trim();
		area = RegexUtil.extractFirstGroup(bugDescription, "Area: *(.*$)").trim();
		// Env\w* accepts "Env", "Environment" or any other word starting with Env. Priority keeps
		// only the digits right after its label.
		environment = RegexUtil.extractFirstGroup(bugDescription, "Env\\w*: *(.*$)").trim();
		priority = RegexUtil.extractFirstGroup(bugDescription, "Priority: *(\\d+)").trim();
		status = RegexUtil.extractFirstGroup(bugDescription, "Status: *(.*$)").trim();

		BugStruct bug = null;
		try { bug = BugManager.load(Integer.valueOf(bugIdStr).intValue()); }
		catch (Exception ex) { return false; }
		
		// The id alone is not enough: enteredDateStr must parse as a long that equals the bug's
		// entered time in milliseconds.
		if (Long.valueOf(enteredDateStr).longValue() != bug.mDateEntered.getTime())
			return false;
		
		// If the value is not taken directly, the config keys are compared ignoring case and the
		// last match in enumeration order wins. With no match, mProject keeps its old value, so an
		// omitted Project line changes nothing.
		if (project.equals("") || !projects.contains(project))
		{
			for (Enumeration e = projects.keys(); e.hasMoreElements() ;) 
			{
				String key = (String)e.nextElement();
				if (project.toLowerCase().compareTo(key.toLowerCase()) == 0)
					bug.mProject = key;
			}
		}
		else
			bug.mProject = project;
		
		// Uses the same matching as project. An omitted or unknown area leaves mArea unchanged.
		if (area.equals("") || !areas.contains(area))
		{
			for (Enumeration e = areas.keys(); e.hasMoreElements() ;) 
			{
				String key = (String)e.nextElement();
				if (area.toLowerCase().compareTo(key.toLowerCase()) == 0)
					bug.mArea = key;
			}
		}
		else
			bug.mArea = area;
		
		// Uses the same matching as project, applied to the environment table.
		if (environment.equals("") || !environments.contains(environment))
		{
			for (Enumeration e = environments.keys(); e.hasMoreElements() ;) 
			{
				String key = (String)e.nextElement();
				if (environment.toLowerCase().compareTo(key.toLowerCase()) == 0)
					bug.mEnvironment = key;
			}
		}
		else
			bug.mEnvironment = environment;
		
		if (!priority.equals(""))
			bug.mPriority = Integer.valueOf(priority);

		// Status accepts only a case-insensitive match against a configured key. Anything else,
		// including an empty value, keeps the bug's current status.
		boolean statusFound = false;
		if (!status.equals(""))
		{
			for (Enumeration e = statuses.keys(); e.hasMoreElements() ;) 
			{
				String key = (String)e.nextElement();
				if (status.toLowerCase().compareTo(key.toLowerCase()) == 0)
				{
					status = key;
					statusFound = true;
				}
			}
		}
		if (!statusFound)
			status = bug.mCurrentStatus;
		
		// The new entry keeps the current assignee and stores the full description as its text. It
		// is added before storing, so a failed store drops both the entry and all the field
		// changes from storage.
		bug.addBugEntry(new BugEntry(user, status, bug.mCurrentAssignedTo, bugDescription));
		try 
	    {
	    	BugManager.store(bug);
	    }
	    catch (Exception ex)
	    {
	    	ExceptionHandler.handleException(ex);
	    	return false;
	    }

	    // Each element must be a Hashtable with String "name", "type" and "content" values. Each
	    // attachment is added in its own try, so one failure does not stop the rest.
	    for (Enumeration e = attachments.elements(); e.hasMoreElements() ;) 
		{
			Hashtable attachment = (Hashtable)e.nextElement();
	        try	
	        {
	        	BugManager.addAttachment(
	        				new AttachmentDescriptor(bug.mId, (String)attachment.get("name"), 
	        									(String)attachment.get("type"), (String)attachment.get("content"), 
	        									"", user));
	 		}
			catch (Exception ex) 
	        {
	        	ExceptionHandler.handleException(ex);
	        }
		}
		return true;
	}
}
