/*
 * Shows the import page to admins only; anyone else gets the error page with a no-permission
 * message.
 */
package selroria.fts;

import com.other.Action;
import com.other.Request;

public class TSAdminImport implements Action {
	
	public void process(Request req) {
		if (req.mLongTerm.get("ADMIN") == null) {
 			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
 			return;
 		}
	}

}
