package selroria.fts;

import com.other.Action;
import com.other.Request;

public class TSAdminMenu implements Action {

   public void process( Request request ) {
		// only test spec admins may open this menu
		if (!"ADMIN".equals(TestCaseManager.getTestSpecType( request ) ) ) {
			// Null type fails too; admins fall through with the page untouched.
			request.mCurrent.put("page","com.other.error");
			request.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
		} 
	}
}
