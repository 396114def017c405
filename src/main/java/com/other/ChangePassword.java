/*
 * Puts the request's password rules table into mCurrent under "PasswordRules".
 */
package com.other;

public class ChangePassword implements Action, SecurityOverride {

	public void process(Request r) {

		r.mCurrent.put("PasswordRules", AdminUsers.getPasswordRulesTable(r));
	}
}
