/*
 * Serves the admin page for outgoing mail settings, and supplies the copy of those settings from
 * the base context, id 0, into another context. `process` first checks the admin flag. A non-base
 * context that has never been marked as copied gets its settings filled from the base. On submit,
 * each form field is written into the properties of the current context, or of every context, and
 * saved through `ConfigInfo`. Finally the stored values of the current context are loaded back
 * into `mCurrent` so the form shows them.
 */
package com.other;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class AdminSMTP implements Action {

  /**
   *  Copies the SMTP and notification settings of the base context into the given properties.
   *
   *@param  props  the properties to update
   */
  public static void mirrorPropsFromBase(Properties props) {

    // Context 0 is the base. It is the source that non-base contexts copy from when they have no
    // settings of their own yet.
    Properties baseProps = ContextManager.getGlobalProperties(0);

    AdminServer.mirrorProp("externalHostname", baseProps, props);
    AdminServer.mirrorProp("smtpserver", baseProps, props);
    AdminServer.mirrorProp("smtpPortOverride", baseProps, props);
    
    AdminServer.mirrorProp("smtpUseSSL", baseProps, props);
    AdminServer.mirrorProp("smtpUseTLS", baseProps, props);

    AdminServer.mirrorProp("smtpusername", baseProps, props);
    AdminServer.mirrorProp("smtpcharset", baseProps, props);

    AdminServer.mirrorProp("smtppassword", baseProps, props);
    AdminServer.mirrorProp("smtpmessageid", baseProps, props);
    AdminServer.mirrorProp("from", baseProps, props);
    AdminServer.mirrorProp("fromName", baseProps, props);


    // The notification flags are copied by presence, not by value. A base value of "yes" or "0"
    // still becomes "1", and a missing base key removes the flag here.
    if (baseProps.getProperty("secureNotification") != null) {
      props.put("secureNotification", "1");
    }
    else {
      props.remove("secureNotification");
    }

    if (baseProps.getProperty("secureNotificationLinks") != null) {
      props.put("secureNotificationLinks", "1");
    }
    else {
      props.remove("secureNotificationLinks");
    }

    if (baseProps.getProperty("basicResponseLinks") != null) {
      props.put("basicResponseLinks", "1");
    }
    else {
      props.remove("basicResponseLinks");
    }

    if (baseProps.getProperty("disableSecurityString") != null) {
      props.put("disableSecurityString", "1");
    }
    else {
      props.remove("disableSecurityString");
    }

    if (baseProps.getProperty("disableBrespSecurityString") != null) {
      props.put("disableBrespSecurityString", "1");
    }
    else {
      props.remove("disableBrespSecurityString");
    }
    
    AdminServer.mirrorProp("mailImportanceValue", baseProps, props);

  }

	public void process(Request r) {
		try {

		  // Every path below reads or changes server settings, so a request without the `ADMIN`
		  // session entry only gets the error page.
		  if (r.mLongTerm.get("ADMIN") == null) {
        r.mCurrent.put("page", "com.other.error");
        r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
        return;
      }

			AdminMenu.getAdminSelectMenu(r);

      Properties props = ContextManager.getGlobalProperties(r);
      
      // Only non-base contexts copy, and only while they lack the `copiedSMTPFromBase` marker. The
      // hidden input makes the next submit send that field back, so the marker is set at the
      // submit step below. Until then this check stays true and each visit mirrors again.
      if (ContextManager.getContextId(r) > 0 && props.get("copiedSMTPFromBase") == null) {
        r.mCurrent.put("copiedSMTPFromBaseInput", "<input type=hidden name=copiedSMTPFromBase value=\"1\">");
        AdminSMTP.mirrorPropsFromBase(props);
      }


			if (r.mCurrent.get("Submit") != null) {

        // By default only the current context is updated. With the `allTracks` checkbox ticked,
        // the list is replaced by every id from `ContextManager.getContextList`, and each context
        // gets the same form values.
        Vector v = new Vector();
        v.addElement(new Integer(ContextManager.getContextId(r)));
        Enumeration tracks = v.elements();
        if (r.mCurrent.get("allTracks") != null) {
          tracks = ContextManager.getContextList();
        }

        while (tracks.hasMoreElements()) {
          Integer i = (Integer)tracks.nextElement();

          Properties trackProps = ContextManager.getGlobalProperties(i.intValue());
          if (r.mCurrent.get("copiedSMTPFromBase") != null) {
            trackProps.put("copiedSMTPFromBase", "1");
          }

          trackProps.put("smtpserver", r.mCurrent.get("smtpserver"));
          trackProps.put("smtpPortOverride", r.mCurrent.get("smtpPortOverride"));
          
          // Checkbox fields are present only when ticked. Presence stores "1" and absence removes
          // the key, so unticking really turns the option off.
          if (r.mCurrent.get("smtpUseSSL") != null) {
            trackProps.put("smtpUseSSL", "1");
          }
          else {
            trackProps.remove("smtpUseSSL");
          }
          
          if (r.mCurrent.get("smtpUseTLS") != null) {
            trackProps.put("smtpUseTLS", "1");
          }
          else {
            trackProps.remove("smtpUseTLS");
          }
          
          
          trackProps.put("smtpusername", r.mCurrent.get("smtpusername"));
          // `Properties` is a `Hashtable`, which throws `NullPointerException` for a null value.
          // This guard lets a form without `smtpcharset` skip that key and still apply the
          // remaining settings.
          try {
            trackProps.put("smtpcharset", r.mCurrent.get("smtpcharset"));
          }
          catch (Exception ex) {
          }
          // The password is stored in the form returned by `AdminMailServer.getPasswordInteger`.
          // The display step reverses it with `getIntegerPassword`.
          trackProps.put("smtppassword", AdminMailServer.getPasswordInteger(((String)r.mCurrent.get("smtppassword"))));
          trackProps.put("smtpmessageid", r.mCurrent.get("smtpmessageid"));
          trackProps.put("from", r.mCurrent.get("from"));
          trackProps.put("fromName", r.mCurrent.get("fromName"));

          if (r.mCurrent.get("secureNotification") != null) {
            trackProps.put("secureNotification", "1");
          }
          else {
            trackProps.remove("secureNotification");
          }

          if (r.mCurrent.get("secureNotificationLinks") != null) {
            trackProps.put("secureNotificationLinks", "1");
          }
          else {
            trackProps.remove("secureNotificationLinks");
          }

          if (r.mCurrent.get("basicResponseLinks") != null) {
            trackProps.put("basicResponseLinks", "1");
          }
          else {
            trackProps.remove("basicResponseLinks");
          }

          if (r.mCurrent.get("disableSecurityString") != null) {
            trackProps.put("disableSecurityString", "1");
          }
          else {
            trackProps.remove("disableSecurityString");
          }

          if (r.mCurrent.get("disableBrespSecurityString") != null) {
            trackProps.put("disableBrespSecurityString", "1");
          }
          else {
            trackProps.remove("disableBrespSecurityString");
          }

          if (r.mCurrent.get("mailImportanceValue") != null) {
            trackProps.put("mailImportanceValue", r.mCurrent.get("mailImportanceValue"));
          }
          else {
            trackProps.remove("mailImportanceValue");
          }

          trackProps.put("plainEmailProfile", r.mCurrent.get("plainEmailProfile"));

          String[] warnings = new String[1];
          // The raw do-not-send text is turned into stored form per context, because the target
          // context id is passed along. The display step turns it back into newline-separated text
          // with `notifyListWithTags`.
          String doNotSendList = BugStruct.
            extractNotifyElements(r,
                                  i.intValue(),
                                  r.getAttribute("doNotSendList"),
                                  warnings);

          trackProps.put("doNotSendList", doNotSendList);

          //system charset
          String systemCharset = MyByteArrayOutputStream.getSystemCharset();
          // With a system charset of "UTF-8", the tag reads `content="text/html; charset=UTF-8"`.
          // It goes into the current context's properties and into every open session of context
          // `i`. An empty charset removes the tag from those sessions instead.
          if (systemCharset.length() > 0) {
            String metacharset = "<meta content=\"text/html; charset=" + systemCharset + "\" http-equiv=\"content-type\">";
            props.put("METACHARSET", metacharset);
            SessionTable.setInAllSessions("METACHARSET", metacharset, i.intValue());
          }
          else {
            SessionTable.removeInAllSessions("METACHARSET", i);
          }

          // Changes reach the saved configuration only through this call, once per target context.
          ContextManager.getConfigInfo(i.intValue()).
              updateHashtable(ConfigInfo.SERVER, trackProps);
        }
       

        AdminLogger.addMessage(r, "smtpConfig", "SMTP Configuration edited");

      }

			// Every key starting with "smtp" or "from" is echoed into the form with its quotes
			// fixed. That covers `smtpserver` and `fromName`, but not `mailImportanceValue` or
			// `secureNotification`.
			Enumeration e = props.keys();
			while (e.hasMoreElements()) {
				String s = (String)e.nextElement();
				if (s.startsWith("smtp") || s.startsWith("from")) {
					String value = (String)props.get(s);
					r.mCurrent.put(s, ModifyBug.fixQuotes(value));
				}
			}

      if (props.get("smtpUseSSL") != null) {
        r.mCurrent.put("smtpUseSSLChecked", "CHECKED");
      }
      
      if (props.get("smtpUseTLS") != null) {
        r.mCurrent.put("smtpUseTLSChecked", "CHECKED");
      }

			// This runs after the loop above, which already put the stored password into the form.
			// Here that entry is overwritten with the value converted back by
			// `getIntegerPassword`.
			if (props.get("smtppassword") != null) {
				r.mCurrent.put("smtppassword", AdminMailServer.getIntegerPassword(((String)props.get("smtppassword"))));
			}

			if (props.get("secureNotification") != null) {
				r.mCurrent.put("secureNotificationChecked", "CHECKED");
			}

			if (props.get("secureNotificationLinks") != null) {
				r.mCurrent.put("secureNotificationLinksChecked", "CHECKED");
			}

			if (props.get("basicResponseLinks") != null) {
				r.mCurrent.put("basicResponseLinksChecked", "CHECKED");
			}

			if (props.get("disableSecurityString") != null) {
				r.mCurrent.put("disableSecurityStringChecked", "CHECKED");
			}

			if (props.get("disableBrespSecurityString") != null) {
				r.mCurrent.put("disableBrespSecurityStringChecked", "CHECKED");
			}

      String plainEmailProfile = (String)props.get("plainEmailProfile");
      // An unset profile becomes "" so the users dropdown gets a non-null selection.
      if (plainEmailProfile == null) {
        plainEmailProfile = "";
      }
      r.mCurrent.put("userDropdown",
                     ContextManager.getConfigInfo(r).getDropdown(r,
                                                                 ConfigInfo.USERS,
                                                                 plainEmailProfile,
                                                                 null,
                                                                 null,
                                                                 true));

      r.mCurrent.put("doNotSendList", BugStruct.notifyListWithTags(ContextManager.getContextId(r),(String)props.get("doNotSendList"), "\n"));

      // The "all tracks" option is offered only when more than one context is active. With one
      // context, the loop above would update just that one anyway.
      if (ContextManager.getInstance().getActiveContextCount() > 1) {
          r.mCurrent.put ("allTracksCheckbox",
                          "<tr><td>Apply Changes to All Tracks: </td><td><input type=checkbox name=allTracks></td></tr>");
      }
		}
		catch (Exception e) {
			// Any failure while reading or saving leaves the page as built so far, with a generic
			// editing error.
			ExceptionHandler.handleException(e);
			r.mCurrent.put("errorMessage", "<SUB sErrorEditingProperties>");
		}
	}
}
