/*
 * Handles the profile-editing page for the user named by the request's key (or login) attribute,
 * for users editing their own profile and for admins editing others. process first calls
 * checkPermission, then runs at most one update branch, chosen by which flag is present in
 * req.mCurrent, and stores changes through the BugManager or ConfigInfo of the current or selected
 * contexts. It then rereads the profile and fills req.mCurrent with template values, checked
 * markers and the HTML form sections built by the populate helpers. Finally it sets the page to
 * com.other.EditProfile, or chains to com.other.Logout when mAccessibleChanged is set.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Sub-operation of MainMenu for user management. This code is used for both
 * users editing their own profiles as well as admins editing user profiles.
 */
public class EditProfile implements Action {
  /**
   * Decides whether the session may edit userid. A null userid or a session with no login fails
   * before any other check. After that, access is granted to an admin session, to a user whose
   * login equals userid exactly (a case-sensitive equals), to a member of any group holding
   * adminUserGroupPermission, or when the current request carries SPECIALADMINPERMISSION.
   */
  public static boolean checkPermission(Request req, String userid) {
    if (userid == null || req.mLongTerm.get("login") == null) {
      return false;
    }
    if (req.mLongTerm.get("ADMIN") != null) {
      return true;
    }
    if (req.mLongTerm.get("login").equals(userid)) {
      return true;
    }
    // allow user that is member of any group which has
    // adminUserGroupPermission
    Vector adminGroups = AdminListFieldMenu.checkSpecialAdminPermission(req, "adminUserGroupPermission");
    // A non-empty result means at least one of the user's groups grants the permission. The check
    // does not depend on which userid is being edited.
    if (!adminGroups.isEmpty()) {
      return true;
    }
    if (req.mCurrent.get("SPECIALADMINPERMISSION") != null) {
      return true;
    }
    return false;
  }

  @Override
  public void process(Request req) {
    MainMenu.setCurrentTab(req, "CURRENT_EDITPROFILE");
    BugManager bm = ContextManager.getBugManager(req);
    ConfigInfo ci = ContextManager.getConfigInfo(req);
    // Builds the admin select menu only for admin sessions whose current request also names a
    // category.
    if (req.mLongTerm.get("ADMIN") != null && req.mCurrent.get("category") != null) {
      AdminMenu.getAdminSelectMenu(req);
    }
    try {
      String action = req.getAttribute("action");
      String key = req.getAttribute("key");
      // An empty or missing key falls back to the login attribute, so a plain profile link edits
      // the named login.
      if (key == null || key.equals("")) {
        key = req.getAttribute("login");
      }
      // The HTML-escaped key is what the page headings show, for example <SUB htmlConvertedKey> in
      // the password section.
      req.mCurrent.put("htmlConvertedKey", GenericAdmin.convertHtmlReserved(key));

      // A non-null hookup result means an external directory owns these attributes. For
      // auto-created profiles this blocks overwriting the primary email and disables the matching
      // form fields further down.
      boolean ldapControlsEmail = HookupManager.getInstance().callHookup("com.other.EditProfile.controlsEmail", null,
          null) != null;
      boolean ldapControlsUserTag = HookupManager.getInstance().callHookup("com.other.EditProfile.controlsUserTag",
          null, null) != null;

      if (!checkPermission(req, key)) {
        Object check = ContextManager.getGlobalProperties(req).get("com.other.HttpHandler.default");
        // A failed permission check is ignored while the default handler is com.other.Install, so
        // the profile can be edited during installation.
        if (check == null || !check.equals("com.other.Install")) {
          Util.addErrorMessage(req, "Access not Allowed.");
          req.mCurrent.put("page", "com.other.error");
          return;
        }
      }
      if (action == null) {
        action = "";
      }
      // Branches are exclusive in this else-if order. If a request carries several flags, only the
      // first one listed here runs.
      if (req.mCurrent.get("changePassword") != null) {
        req.mCurrent.put("page", "com.other.ChangePasswordResult");
        // ChangePasswordResult runs through the handler chain. If it switches the page to
        // ResetPassword, the return keeps that page instead of falling through to the final page
        // assignment.
        HttpHandler.getInstance().processChain(req);
        if (req.mCurrent.get("page").equals("com.other.ResetPassword")) { // wrong
                                                                          // password,
                                                                          // let
                                                                          // them
                                                                          // enter
                                                                          // again
          return;
        }
      } else if (req.mCurrent.get("changeColumns") != null) {
        // column changes leave the profile settings untouched
      } else if (req.mCurrent.get("changeUserInfo") != null) {
        // A user with no stored profile gets a new one initialised with the key. Saving a tag
        // therefore creates the profile rather than failing.
        UserProfile up = bm.getUserProfile(key);
        if (up == null) {
          up = new UserProfile(bm.mContextId);
          up.init(key);
        }
        up.mUserTag = req.getAttribute("userTag");
        bm.storeUser(up);
        // Passes the current USERS table back to updateHashtable after the profile is stored. The
        // email-preferences branch does not make this call.
        ci.updateHashtable(ConfigInfo.USERS, ci.getHashtable(ConfigInfo.USERS));
        Util.addErrorMessage(req, "<SUB sUserInfoUpdated>");
      } else if (req.mCurrent.get("changeSignature") != null) {
        UserProfile up = bm.getUserProfile(key);
        if (up == null) {
          up = new UserProfile(bm.mContextId);
          up.init(key);
        }
        up.mSignature = req.getAttribute("responseSignature");
        bm.storeUser(up);
        ci.updateHashtable(ConfigInfo.USERS, ci.getHashtable(ConfigInfo.USERS));
        Util.addErrorMessage(req, "<SUB sUserInfoUpdated>");
      } else if (req.mCurrent.get("changeEmailPrefs") != null) {
        UserProfile up = bm.getUserProfile(key);
        if (up == null) {
          up = new UserProfile(bm.mContextId);
          up.init(key);
        }
        // The primary address is kept when the profile is auto-created and the directory controls
        // email. The secondary address is always taken from the form.
        if (!up.mAutoCreated || !ldapControlsEmail) {
          up.es1.recipient = req.getAttribute("emailAddress");
        }
        up.es2.recipient = req.getAttribute("emailAddress2");
        // type 2 is plain text, type 1 is HTML
        if (req.getAttribute("plaintext") != null && req.getAttribute("plaintext").length() > 0) {
          up.es1.type = 2;
        } else {
          up.es1.type = 1;
        }
        if (req.getAttribute("plaintext2") != null && req.getAttribute("plaintext2").length() > 0) {
          up.es2.type = 2;
        } else {
          up.es2.type = 1;
        }
        // These checkboxes are named as disables. Their presence sets the matching show flag to
        // false, and their absence turns it back on.
        if (req.mCurrent.get("disableNotificationHeader") != null) {
          up.es1.showHeader = false;
        } else {
          up.es1.showHeader = true;
        }
        if (req.mCurrent.get("disableNotificationHeader2") != null) {
          up.es2.showHeader = false;
        } else {
          up.es2.showHeader = true;
        }
        if (req.mCurrent.get("disableNotificationLinks") != null) {
          up.es1.showLinks = false;
        } else {
          up.es1.showLinks = true;
        }
        if (req.mCurrent.get("disableNotificationLinks2") != null) {
          up.es2.showLinks = false;
        } else {
          up.es2.showLinks = true;
        }
        if (req.mCurrent.get("disableNotificationDetails") != null) {
          up.es1.showDetails = false;
        } else {
          up.es1.showDetails = true;
        }
        if (req.mCurrent.get("disableNotificationDetails2") != null) {
          up.es2.showDetails = false;
        } else {
          up.es2.showDetails = true;
        }
        if (req.mCurrent.get("disableNotificationHistory") != null) {
          up.es1.showHistory = false;
        } else {
          up.es1.showHistory = true;
        }
        if (req.mCurrent.get("disableNotificationHistory2") != null) {
          up.es2.showHistory = false;
        } else {
          up.es2.showHistory = true;
        }
        // Unlike the show flags, the skip-submitter settings are stored as given: a present
        // checkbox means true.
        if (req.mCurrent.get("disableSkipSubmitter") != null) {
          up.mDisableSkipSubmitter = true;
        } else {
          up.mDisableSkipSubmitter = false;
        }
        if (req.mCurrent.get("disableSkipSubmitter2") != null) {
          up.mDisableSkipSubmitter2 = true;
        } else {
          up.mDisableSkipSubmitter2 = false;
        }
        bm.storeUser(up);
        Util.addErrorMessage(req, "<SUB sUserInfoUpdated>");
        // After the current context is saved, clones of es1 and es2 are written to the user's
        // profile in each context returned for the key. Cloning keeps those contexts from sharing
        // one EmailStruct object. Contexts where the user has no profile are skipped, and no
        // profile is created for them.
        Vector contexts = ContextManager.getInstance().getContextsForUser(key);
        for (int c = 0; c < contexts.size(); c++) {
          Integer otherContextId = (Integer) contexts.elementAt(c);
          BugManager otherBm = ContextManager.getBugManager(otherContextId);
          UserProfile otherUp = otherBm.getUserProfile(key);
          if (otherUp != null) {
            otherUp.es1 = (EmailStruct) up.es1.clone();
            otherUp.es2 = (EmailStruct) up.es2.clone();
            otherBm.storeUser(otherUp);
          }
        }
      } else if (req.mCurrent.get("changeGroup") != null) {
        // Only admin sessions may change group membership.
        if (req.mLongTerm.get("ADMIN") == null) {
          Util.addErrorMessage(req, "<SUB sNoPermission>");
          return;
        }
        // Every selected groupName value goes into setGroups. An empty selection reports
        // sGroupUpdateError and changes nothing.
        String[] groupSettings = req.getAttributes("groupName");
        Vector setGroups = new Vector();
        for (int i = 0; i < groupSettings.length; i++) {
          setGroups.addElement(groupSettings[i]);
        }
        if (setGroups.isEmpty()) {
          Util.addErrorMessage(req, "<SUB sGroupUpdateError>");
        } else {
          String updateGroupDebugMessage = "Edit Profile update groups: ";
          ContextManager.getGlobalProperties(0);
          // Without contextsToAddTo, only the request's own context is updated.
          String[] contextsToAddTo = req.getAttributes("contextsToAddTo");
          if (contextsToAddTo == null) {
            contextsToAddTo = new String[1];
            contextsToAddTo[0] = "" + ContextManager.getContextId(req);
          }
          for (int c = 0; c < contextsToAddTo.length; c++) {
            String nextContext = contextsToAddTo[c];
            try {
              // A non-numeric or failing context is caught inside the loop, so the remaining
              // contexts are still updated.
              int nextContextId = Integer.parseInt(nextContext);
              BugManager nextBm = ContextManager.getBugManager(nextContextId);
              UserProfile nextUp = nextBm.getUserProfile(key);
              updateGroupDebugMessage += "\n";
              if (nextUp == null) {
                nextUp = new UserProfile(nextBm.mContextId);
                nextUp.init(key);
                updateGroupDebugMessage += "(profile was null) ";
              }
              // The debug text records login, uid and context for each profile touched. Profiles
              // created here are marked "(profile was null)".
              updateGroupDebugMessage += "[" + nextUp.mLoginId + "/U:" + nextUp.mUid + "/T:" + nextUp.mContextId + "]";
              // The previous groups are read before setGroups replaces them, so the admin log can
              // show both lists.
              Vector previousGroups = nextUp.getGroups();
              nextUp.setGroups(setGroups);
              nextBm.storeUser(nextUp);
              String logMessage = " groups changed from " + previousGroups + " to " + setGroups;
              AdminLogger.addMessage(req, "group", "User [" + nextUp.mLoginId + "]" + logMessage);
              updateGroupDebugMessage += logMessage;
            } catch (Exception ex) {
              ExceptionHandler.handleException(ex);
            }
          }
          // The debug text is written once after the loop. The success message is added even when
          // some contexts threw.
          Debug.println("GROUPS_CHANGES_NOT_SAVED", updateGroupDebugMessage);
          Util.addErrorMessage(req, "<SUB sGroupUpdated>");
        }
      } else if (req.mCurrent.get("changeUserType") != null) {
        if (req.mLongTerm.get("ADMIN") == null) {
          Util.addErrorMessage(req, "<SUB sCannotUpdateUserType>");
          return;
        }
        // The form sends normal, admin or readonly, matching the radio values built in
        // populateChangeUserTypeHtml.
        String userType = req.getAttribute("userType");
        String password;
        // The success message is added before the loop, so it appears alongside any per-context
        // sErrorChangingUserType message.
        Util.addErrorMessage(req, "<SUB sUserTypeUpdated>");
        ContextManager.getGlobalProperties(0);
        String[] contextsToAddTo = req.getAttributes("contextsToAddTo");
        if (contextsToAddTo == null) {
          contextsToAddTo = new String[1];
          contextsToAddTo[0] = "" + ContextManager.getContextId(req);
        }
        for (int c = 0; c < contextsToAddTo.length; c++) {
          String nextContext = contextsToAddTo[c];
          try {
            int nextContextId = Integer.parseInt(nextContext);
            ConfigInfo nextCi = ContextManager.getConfigInfo(nextContextId);
            Hashtable users = nextCi.getHashtable(ConfigInfo.USERS);
            // The USERS table maps each login to a password string carrying an optional type
            // suffix. Contexts with no entry for the key are skipped without a message.
            String userInfo = (String) users.get(key);
            if (userInfo != null) {
              // Example: a stored "pw||admin" with userType normal becomes "pw", and a stored "pw"
              // with admin becomes "pw||admin".
              password = changeUserType(userInfo, userType);
              if (password != null) {
                users.put(key, password);
                nextCi.updateHashtable(ConfigInfo.USERS, users);
              } else {
                Util.addErrorMessage(req, "<SUB sErrorChangingUserType> Track:" + nextContextId);
              }
            }
          } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
          }
        }
      } else if (req.mCurrent.get("changeTestSpecType") != null) {
        // Permission here comes from the test-spec hookup returning ADMIN for the current request,
        // not from the session's ADMIN flag.
        if (!"ADMIN".equals(
            HookupManager.getInstance().callHookup("selroria.fts.TestCaseManager.getTestSpecType", req, null))) {
          Util.addErrorMessage(req, "<SUB sCannotUpdateUserType>");
          return;
        }
        String userType = req.getAttribute("testSpecType");

        UserProfile up = bm.getUserProfile(key);
        // A missing testSpecType aborts before a profile is created or stored.
        if (userType == null) {
          Util.addErrorMessage(req, "<SUB sErrorChangingUserType>");
          return;
        }
        if (up == null) {
          up = new UserProfile(bm.mContextId);
          up.init(key);
        }
        up.mTestSpecType = userType;
        bm.storeUser(up);
        Util.addErrorMessage(req, "<SUB sFTSTypeUpdated>");
      } else if (req.mCurrent.get("forceLogout") != null) {
        // Only admins may force a logout. The session ends through SessionTable for the key, and
        // the action is recorded in the admin log.
        if (req.mLongTerm.get("ADMIN") == null) {
          Util.addErrorMessage(req, "<SUB sNoPermission>");
          return;
        }
        SessionTable.logout(key);
        AdminLogger.addMessage(req, "userSessions", "User [" + key + "] forced to log out");
        Util.addErrorMessage(req, "Forced logout for user: " + key);
      } else if (req.mCurrent.get("copyUserProfile") != null) {
        // Copying is admin-only. Nothing happens unless the source profile exists and at least one
        // target is selected.
        if (req.mLongTerm.get("ADMIN") == null) {
          Util.addErrorMessage(req, "<SUB sNoPermission>");
          return;
        }
        String[] toCopyTo = req.getAttributes("copyTo");
        UserProfile source = bm.getUserProfile(key);
        if (source != null && toCopyTo != null && toCopyTo.length > 0) {
          Vector copied = new Vector();
          for (int c = 0; c < toCopyTo.length; c++) {
            try {
              String profName = toCopyTo[c];
              // A target equal to the source key is skipped, so a profile is never copied onto
              // itself.
              if (!profName.equals(key)) {
                // Each target receives a profile loaded from storage by the source uid. The
                // target's uid, both email recipients, user tag, last request, login id and
                // auto-created flag are then written into it, so the result keeps the target's
                // identity and takes the other settings from the source.
                UserProfile oldProf = bm.getUserProfile(profName);
                // Load a fresh copy of the source profile
                UserProfile newProf = bm.mUserStorageHelper.loadUser(source.mUid);
                // Assign UID before storing
                newProf.mUid = oldProf.mUid;
                // Assign identifying data into the copied profile
                newProf.es1.recipient = oldProf.es1.recipient;
                newProf.es2.recipient = oldProf.es2.recipient;
                newProf.mUserTag = oldProf.mUserTag;
                newProf.mLastRequest = oldProf.mLastRequest;
                newProf.mLoginId = oldProf.mLoginId;
                newProf.mAutoCreated = oldProf.mAutoCreated;
                // Groups assignment replaces source
                if (req.mCurrent.get("copyGroupSetting") == null) {
                  // keep old groups
                  newProf.mGroupName = oldProf.mGroupName;
                }
                // The copy is stored and then added to the manager. Only targets that got this far
                // appear in the copied list, because a target that throws is handled and left out.
                bm.storeUser(newProf);
                bm.addUserProfile(newProf);
                copied.addElement(newProf.mLoginId);
              }
            } catch (Exception ex) {
              ExceptionHandler.handleException(ex);
            }
          }
          // The message lists the target logins that were copied, for example "Copied k to [a,
          // b]".
          Util.addErrorMessage(req, "Copied " + key + " to " + copied);
        }
      }

      // For non-admins, the two values wrap the change-user-type section in HTML comment markers,
      // which hides it from the rendered page.
      if (req.mLongTerm.get("ADMIN") == null) {
        req.mCurrent.put("changeUserTypeHide1", "<!--");
        req.mCurrent.put("changeUserTypeHide2", "-->");
      } else {
        req.mCurrent.put("userDropdown", ci.getDropdown(req, ConfigInfo.USERS, "", null, null, true));
        AdminGroup.setupAddToTracks(req, false);
      }
      // The group section is hidden for non-admins and when at most one group is configured.
      if (req.mLongTerm.get("ADMIN") == null || ci.getHashtable(ConfigInfo.GROUPS).size() <= 1) {
        req.mCurrent.put("changeGroupHide1", "<!--");
        req.mCurrent.put("changeGroupHide2", "-->");
      }
      // EditColumn runs through the chain first. The profile is then reread, so the fields below
      // show the values as they stand after any update made above.
      req.mCurrent.put("page", "com.other.EditColumn");
      HttpHandler.getInstance().processChain(req);
      UserProfile up = bm.getUserProfile(key);
      if (up != null && up.mUserTag != null) {
        req.mCurrent.put("userTag", up.mUserTag);
      } else {
        req.mCurrent.put("userTag", "");
      }
      if (up != null && up.mSignature != null) {
        // The signature is HTML-escaped before it is placed into the form.
        req.mCurrent.put("responseSignature", ModifyBug.escapeHTML(up.mSignature, req, true));
      } else {
        req.mCurrent.put("responseSignature", "");
      }
      if (up != null && up.es1.recipient != null) {
        req.mCurrent.put("emailAddress", up.es1.recipient);
      } else {
        req.mCurrent.put("emailAddress", "");
      }
      // Type 2 means plain text, so only that type checks the plaintext box.
      if (up != null && up.es1.type == 2) {
        req.mCurrent.put("plaintextChecked", "CHECKED");
      } else {
        req.mCurrent.put("plaintextChecked", "");
      }
      // Checkbox keys are set only when a feature is off. When a feature is on, the key stays
      // unset and the template renders the box unchecked.
      if (up != null && !up.es1.showHeader) {
        req.mCurrent.put("disableNotificationHeaderChecked", " CHECKED ");
      }
      if (up != null && !up.es1.showLinks) {
        req.mCurrent.put("disableNotificationLinksChecked", " CHECKED ");
      }
      if (up != null && !up.es1.showDetails) {
        req.mCurrent.put("disableNotificationDetailsChecked", " CHECKED ");
      }
      if (up != null && !up.es1.showHistory) {
        req.mCurrent.put("disableNotificationHistoryChecked", " CHECKED ");
      }
      if (up != null && up.mDisableSkipSubmitter) {
        req.mCurrent.put("disableSkipSubmitterChecked", " CHECKED ");
      }

      if (up != null && up.es2.recipient != null) {
        req.mCurrent.put("emailAddress2", up.es2.recipient);
      } else {
        req.mCurrent.put("emailAddress2", "");
      }
      if (up != null && up.es2.type == 2) {
        req.mCurrent.put("plaintext2Checked", "CHECKED");
      } else {
        req.mCurrent.put("plaintext2Checked", "");
      }
      if (up != null && !up.es2.showHeader) {
        req.mCurrent.put("disableNotificationHeader2Checked", " CHECKED ");
      }
      if (up != null && !up.es2.showLinks) {
        req.mCurrent.put("disableNotificationLinks2Checked", " CHECKED ");
      }
      if (up != null && !up.es2.showDetails) {
        req.mCurrent.put("disableNotificationDetails2Checked", " CHECKED ");
      }
      if (up != null && !up.es2.showHistory) {
        req.mCurrent.put("disableNotificationHistory2Checked", " CHECKED ");
      }
      if (up != null && up.mDisableSkipSubmitter2) {
        req.mCurrent.put("disableSkipSubmitter2Checked", " CHECKED ");
      }

      // Any type other than admin or readonly, including an unknown one, marks the normal radio.
      String type = Login.getUserType(req, key, bm.mContextId);
      if (Login.ADMINSTRING.equals(type)) {
        req.mCurrent.put("adminChecked", "CHECKED");
      } else if (Login.READONLYSTRING.equals(type)) {
        req.mCurrent.put("readonlyChecked", "CHECKED");
      } else {
        req.mCurrent.put("normalChecked", "CHECKED");
      }
      populateTestSpecType(req, up);
      Vector groupNames = new Vector();
      if (up != null && up.mGroupName != null) {
        groupNames = up.mGroupName;
      }
      // Builds one nobr element per group, separated by CRLF. For example, groups [dev, qa] give
      // "<nobr>dev</nobr>\r\n<nobr>qa</nobr>".
      String currentGroups = new String();
      Enumeration e = groupNames.elements();
      while (e.hasMoreElements()) {
        if (currentGroups.length() > 0) {
          currentGroups += "\r\n";
        }
        currentGroups += "<nobr>" + e.nextElement().toString() + "</nobr>";
      }
      req.mCurrent.put("currentGroups", currentGroups);
      // The group dropdown is preselected with the user's current groups.
      String groupList = ci.getDropdown(req, ConfigInfo.GROUPS, null, groupNames, null, true);
      req.mCurrent.put("groupList", groupList);
      // Auto-created profiles get no password section. A missing profile still shows it.
      boolean hidePassword = false;
      if (up != null) {
        hidePassword = up.mAutoCreated;
      }
      populateChangePasswordHtml(req, hidePassword, true);
      populateChangeUserTypeHtml(req, up);
      populateChangeTestSpecTypeHtml(req);
      checkGroupDisabled(req, up);

      // Each directory check writes the same ldapNote text, so setting it more than once leaves a
      // single note.
      if (up != null && up.mAutoCreated && ldapControlsEmail) {
        req.mCurrent.put("emailDisabled", "DISABLED");
        req.mCurrent.put("ldapNote", "<p><SUB sLdapControlsAttributesNote></p>");
      }
      if (up != null && up.mAutoCreated && ldapControlsUserTag) {
        req.mCurrent.put("userTagDisabled", "DISABLED");
        req.mCurrent.put("ldapNote", "<p><SUB sLdapControlsAttributesNote></p>");
      }
      if (up != null && up.mLockedOut) {
        req.mCurrent.put("lockedOutMessage", "<p><SUB sUserLockedOutMessage></p>");
      }

    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      Util.addErrorMessage(req, "Error Occured");
    }
    req.mCurrent.put("page", "com.other.EditProfile");
    // When mAccessibleChanged is set, the page is replaced by the Logout chain.
    if (req.mCurrent.get("mAccessibleChanged") != null) {
      req.mCurrent.put("page", "com.other.Logout");
      HttpHandler.getInstance().processChain(req);
    }
  }

  /**
   * Builds a password form that posts back to EditProfile with the key and the changePassword
   * flag, so the branch in process picks it up. It shows the password rules and two password
   * fields. When hidden is true nothing is stored, and changePasswordSection stays unset.
   */
  public static void populateChangePasswordHtml(Request req, boolean hidden, boolean hr) {
    if (!hidden) {
      String html = "\n<h3><SUB sChangePassword> - <SUB htmlConvertedKey></h3><div id=clicker> "
          + "\n<FORM ACTION=\"<SUB URL>\" method=\"post\" ENCTYPE=\"multipart/form-data\">\n<SUB HIDDENVAR>\n<input type=\"hidden\" name=\"page\" value=\"com.other.EditProfile\">\n<input type=\"hidden\" name=\"key\" value=\"<SUB key>\">"
          + AdminUsers.getPasswordRulesTable(req) + "\n<table>"
          + "\n<tr><td class=fitlabel><label for=\"value\"><SUB sEnterNewPassword></label>:</td><td> <input type=\"password\" id=\"value\" name=\"value\" value=\"\"></td></tr>"
          + "\n<tr><td class=fitlabel><label for=\"value2\"><SUB sConfirmNewPassword></label>:</td><td> <input type=\"password\" id=\"value2\" name=\"value2\" value=\"\"></td></tr>"
          + "\n</table>"
          + "\n<input type=\"submit\" name=\"changePassword\" value=\"<SUB sChangePassword>\">" + "\n</FORM></div>"
          + "\n";
      req.mCurrent.put("changePasswordSection", html);
    }
  }

  /**
   * Disables the group controls and adds the directory note only for an auto-created profile whose
   * groups the directory controls.
   */
  public static void checkGroupDisabled(Request req, UserProfile up) {
    boolean disabled = (up != null && up.mAutoCreated && HookupManager.getInstance()
        .callHookup("com.other.EditProfile.controlsGroup", null, null) != null);
    if (disabled) {
      req.mCurrent.put("groupDisabled", "DISABLED");
      req.mCurrent.put("ldapNote", "<p><SUB sLdapControlsAttributesNote></p>");
    }
  }

  /**
   * Builds the user-type form with one radio per type and <SUB ...Checked> placeholders that
   * process fills. When the directory controls the user type of an auto-created profile, DISABLED
   * is appended to every radio and to the submit button.
   */
  public static void populateChangeUserTypeHtml(Request req, UserProfile up) {
    String disable = "";
    boolean disabled = (up != null && up.mAutoCreated && HookupManager.getInstance()
        .callHookup("com.other.EditProfile.controlsUserType", null, null) != null);
    if (disabled) {
      disable = " DISABLED";
      req.mCurrent.put("ldapNote", "<p><SUB sLdapControlsAttributesNote></p>");
    }
    String html = "\n<h3><SUB sChangeUserType></h3><div id=clicker>"
        + "\n<FORM ACTION=\"<SUB URL>\" METHOD=\"POST\" ENCTYPE=\"multipart/form-data\">\n<SUB HIDDENVAR>\n<input type=\"hidden\" name=\"page\" value=\"com.other.EditProfile\">\n<input type=\"hidden\" name=\"key\" value=\"<SUB key>\">"
        + "<table align=right><SUB addGroupToTracks></table>\n"
        + "<input type=\"radio\" name=\"userType\" value=\"normal\" <SUB normalChecked>" + disable
        + "> <SUB sNormal><br>"
        + "\n<input type=\"radio\" name=\"userType\" value=\"admin\" <SUB adminChecked>" + disable
        + "> <SUB sAdministrator><br>"
        + "\n<input type=\"radio\" name=\"userType\" value=\"readonly\" <SUB readonlyChecked>" + disable
        + "> <SUB sReadonly><br>" + "\n<br>"
        + "\n<input type=\"submit\" name=\"changeUserType\" value=\"<SUB sChangeUserType>\"" + disable + ">"
        + "\n</FORM></div>" + "\n";
    req.mCurrent.put("changeUserTypeSection", html);
  }

  /**
   * Builds the full form with its own submit button.
   */
  public static void populateChangeTestSpecTypeHtml(Request req) {
    populateChangeTestSpecTypeHtml(req, false);
  }

  /**
   * Produces nothing unless the test-spec module is present and the current request's test-spec
   * type is ADMIN. With noButton set, it emits only a table row of radios, with no form tags or
   * submit, to be placed inside another form.
   */
  public static void populateChangeTestSpecTypeHtml(Request req, boolean noButton) {
    if (HookupManager.getInstance().callHookup("selroria.fts.TestCaseManager.isTestSpecPresent", req, null) == null) {
      return;
    }
    String type = (String) HookupManager.getInstance().callHookup("selroria.fts.TestCaseManager.getTestSpecType", req,
        null);
    if (!"ADMIN".equals(type)) {
      return;
    }
    String html = "\n<h3><SUB sFTSChangeUserType></h3><div id=clicker>";
    if (noButton) {
      // In table-row mode the heading is replaced by a row and label cell instead of being added
      // to.
      html = "\n<tr height=10></tr><tr><td valign=top><B><SUB sFTSChangeUserType>:</B></td><td>";
    }
    if (!noButton) {
      html += "\n<FORM ACTION=\"<SUB URL>\" METHOD=\"POST\" ENCTYPE=\"multipart/form-data\">\n<SUB HIDDENVAR>\n<input type=\"hidden\" name=\"page\" value=\"com.other.EditProfile\">\n<input type=\"hidden\" name=\"key\" value=\"<SUB key>\">";
    }
    html += "\n<input type=\"radio\" name=\"testSpecType\" value=\"NORMAL\" <SUB testSpecNormalChecked>> <SUB sFTSNormal><br>"
        + "\n<input type=\"radio\" name=\"testSpecType\" value=\"ADMIN\" <SUB testSpecAdminChecked>> <SUB sFTSAdministrator><br>"
        + "\n<input type=\"radio\" name=\"testSpecType\" value=\"TESTER\" <SUB testSpecTesterChecked>> <SUB sFTSTester><br>"
        + "\n<input type=\"radio\" name=\"testSpecType\" value=\"READONLY\" <SUB testSpecReadonlyChecked>> <SUB sFTSReadonly><br>"
        + "\n<input type=\"radio\" name=\"testSpecType\" value=\"NOACCESS\" <SUB testSpecNoAccessChecked>> <SUB sFTSNoAccess><br>"
        + "\n<br>";
    if (!noButton) {
      html += "\n<input type=\"submit\" name=\"changeTestSpecType\" value=\"<SUB sFTSChangeUserType>\">"
          + "\n</FORM></div>\n";
    } else {
      html += "</td></tr>";
    }
    req.mCurrent.put("changeTestSpecTypeSection", html);
  }

  /**
   * A test-spec type stored on the profile wins; otherwise the per-user hookup supplies it.
   * Exactly one of the five checked keys is set, and null or unrecognised types select NORMAL.
   */
  public static void populateTestSpecType(Request req, UserProfile up) {
    String type = (String) HookupManager.getInstance().callHookup("selroria.fts.TestCaseManager.getTestSpecDefaultType",
        req, up);

    if (up != null && up.mTestSpecType != null) {
      type = up.mTestSpecType;
    } else {
      type = (String) HookupManager.getInstance().callHookup("selroria.fts.TestCaseManager.getTestSpecTypeForUser", req,
          up);
    }
    if ("ADMIN".equals(type)) {
      req.mCurrent.put("testSpecAdminChecked", "CHECKED");
    } else if ("TESTER".equals(type)) {
      req.mCurrent.put("testSpecTesterChecked", "CHECKED");
    } else if ("NOACCESS".equals(type)) {
      req.mCurrent.put("testSpecNoAccessChecked", "CHECKED");
    } else if ("READONLY".equals(type)) {
      req.mCurrent.put("testSpecReadonlyChecked", "CHECKED");
    } else {
      req.mCurrent.put("testSpecNormalChecked", "CHECKED");
    }
  }

  // Takes a stored user string of the form password||type, keeps the
  // password portion and appends the new user type. A string without
  // "||" is taken whole as the password.
  public static String changeUserType(String oldPwdString, String userType) {
    // Returns null only if reading oldPwdString fails. The type-change branch treats null as an
    // error for that context.
    String password = null;
    try {
      // The password is everything before the first "||", so "a||b||admin" keeps "a".
      int index = oldPwdString.indexOf("||");
      if (index >= 0) {
        password = oldPwdString.substring(0, index);
      } else {
        // no type suffix present
        password = oldPwdString;
      }
      // Only admin and readonly add a suffix. Normal and any other value leave the bare password,
      // which stores the user as a normal user.
      if (userType.equals("admin")) {
        password += "||" + "admin";
      } else if (userType.equals("readonly")) {
        password += "||" + "readonly";
      }
    } catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
    return password;
  }
}
