/*
 * Stand-in for the campaign module's contact tracker, which is not in the repository (the module
 * and its postal-code-to-riding table are absent): checks the sender's address, finds an issue
 * already entered by that address, and writes Canadian postal codes as "A1A 1A1". With no riding
 * table, no riding is ever found.
 */
package selroria.mod.campaign;

import java.util.Enumeration;

import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.Request;

public class CampaignTracker
{
	/** The sender's address (mFrom), or null when it is not an e-mail address. */
	public static String checkEmailAddress(Request req)
	{
		String email = req.getAttribute("mFrom").trim();
		int at = email.indexOf('@');
		if (at < 1 || email.indexOf('.', at) < at + 2 || email.endsWith(".") || email.indexOf(' ') >= 0)
			return null;
		return email;
	}

	/** The issue of this track that the address entered, or null. */
	public static BugStruct findExistingContact(Request req, String email)
	{
		BugManager bm = ContextManager.getBugManager(req);
		Enumeration e = bm.getBugList().elements();
		while (e.hasMoreElements())
		{
			BugStruct bs = (BugStruct) e.nextElement();
			if (email.equalsIgnoreCase(bs.mEnteredBy))
				return bs;
		}
		return null;
	}

	/** A Canadian postal code as "A1A 1A1", or "" when the text is not one. */
	public static String properPostalCode(String pcode)
	{
		if (pcode == null)
			return "";
		pcode = pcode.replaceAll("\\s", "").toUpperCase();
		if (!pcode.matches("[A-Z][0-9][A-Z][0-9][A-Z][0-9]"))
			return "";
		return pcode.substring(0, 3) + " " + pcode.substring(3);
	}

	/** The riding of a postal code: the table is part of the absent module, so none. */
	public static String getRiding(String pcode)
	{
		return null;
	}
}
