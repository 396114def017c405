/*
 * Shows the global notification properties on an admin page and, when the test button was pressed
 * with a non-empty address, sends a fixed plain-text test email through MailManager. Every global
 * property is copied into the request so the page shows current values, and the two
 * secure-notification flags become CHECKED markers for their checkboxes. Non-admins get the error
 * page; any exception is logged and an editing-properties error message is set.
 */
package com.other;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Admin page for testing email notification.
 */
public class AdminTestNotification implements Action {

  /**
   * Editing action.
   */
  public void process(Request r) {
    try {
      if (r.mLongTerm.get("ADMIN")==null) {
        r.mCurrent.put("page","com.other.error");
        r.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
        return;
      }

      AdminMenu.getAdminSelectMenu(r);
      Properties props = ContextManager.getGlobalProperties(r);
      Enumeration e = props.propertyNames();
      while(e.hasMoreElements()) {
        String name = (String)e.nextElement();
        String value = props.getProperty(name);
        r.mCurrent.put(name,value);
      }
      // Only whether the key exists is tested, not its value.
      if (props.get("secureNotification")!=null) {
        r.mCurrent.put("secureNotificationChecked","CHECKED");
      }
      if (props.get("secureNotificationLinks")!=null) {
        r.mCurrent.put("secureNotificationLinksChecked","CHECKED");
      }
      if (r.mCurrent.get("testButton")!=null) {
        Object addy = r.mCurrent.get("testEmail");
        if (addy!=null && addy.toString().length()>0) {
          // The mail is tied to the request's context id, and mContent carries the same text as
          // mMessageText.
          MailMessage mm = new MailMessage(ContextManager.getContextId(r));
          mm.mTo = addy.toString();
          mm.mSubject = "Testing Email Notification";
          mm.mContentType = "text/plain";
          mm.mMessageText = "This is a test email from Fit to see if notifications are working.";
          mm.mContent = mm.mMessageText;

          MailManager.sendMail(mm);
        }        
      }
    }
    catch(Exception e) {
      ExceptionHandler.handleException(e);
      r.mCurrent.put("errorMessage","<SUB sErrorEditingProperties>");
    }
  }
}
