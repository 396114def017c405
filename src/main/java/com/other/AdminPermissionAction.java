/*
 * Sends the request to the error page unless its long-term state holds an ADMIN entry.
 */
package com.other;

public class AdminPermissionAction implements Action {

	public void process(Request pReq) {
		if (pReq.mLongTerm.get("ADMIN") == null) {
			pReq.mCurrent.put("page", "com.other.error");
			pReq.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
		}
	}
}
