/*
 * Lists the archived bugs entered during 2009 and prints, for each one, whether user field 4 holds
 * exactly the name compared below.
 */
package selroria.custom.hmi;

import com.other.BugFileHelper;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.FilterStruct;

import java.util.Date;
import java.util.Vector;

public class SortMcKesson2009 {
	public static void main(String[] argv) {
		BugManager bm = BugManager.getInstance(0);
		BugFileHelper.getInstance(bm);
		Vector bugs = bm.getArchivedBugs("", "");
		new FilterStruct(0);
		Date startDate = new Date("Jan 1 2009");
		Date endDate = new Date("Jan 1 2010");
		
		for (int x = 0; x < bugs.size(); x++) {
			BugStruct bs = (BugStruct) bugs.elementAt(x);
			String override = (String) bs.getUserField(4);
			// Both bounds are exclusive, so a bug entered exactly at the start instant is skipped.
			if (bs.mDateEntered.after(startDate) && bs.mDateEntered.before(endDate)) {
				// The literal comes first, so a null field takes the else branch and prints null.
				if ("McKesson".equals(override)) {
					System.out.println("Bug : " + bs.mId + " matches");
				} else {
					System.out.println("Bug : " + bs.mId + " does not match : " + override);
				}
			}
		}
		
	}
}
