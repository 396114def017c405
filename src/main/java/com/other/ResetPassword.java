/*
 * Forces a password reset: it fills the change-password page for the logged-in login and puts a
 * reset notice in errorMessage. Any message already there comes first, separated by two line
 * breaks.
 */
package com.other;

public class ResetPassword implements Action{


	public ResetPassword(){}

	public void process(Request r){
        String key = r.getAttribute( "login");
        r.mCurrent.put( "key", key);
        r.mCurrent.put( "htmlConvertedKey", GenericAdmin.convertHtmlReserved( key));
        EditProfile.populateChangePasswordHtml( r, false, false);
        r.mCurrent.remove("M_CUST");
        String errorMessage = "You Must Reset Your Password";
        if  ( r.mCurrent.get( "errorMessage") != null)
        {
            errorMessage = r.mCurrent.get( "errorMessage") + "<BR><BR>" + errorMessage;
        }
        r.mCurrent.put( "errorMessage", errorMessage);

	}
}
