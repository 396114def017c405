/*
 * Creates the first users by running AdminUsers with the master group preselected, then keeps
 * InstallUsers as the page and bolds step two.
 */
package selroria.fit;

import com.other.Action;
import com.other.AdminUsers;
import com.other.Group;
import com.other.Request;

import java.util.Vector;

public class InstallUsers implements Action
{
	/** does actions here */
	public void process( Request r )
	{
		AdminUsers au = new AdminUsers();
		Vector groups = new Vector();
		groups.addElement(Group.MASTERGROUP);
		// Set before au.process, so it runs with this group list.
		r.mLongTerm.put("group", groups);

		r.mCurrent.put("configsequence", "1");
		au.process(r);

		r.mCurrent.put("page", "selroria.fit.InstallUsers");
		r.mCurrent.put("STEP2", "<b>");
		r.mCurrent.put("STEP2END", "</b>");
	}
}
