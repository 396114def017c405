package com.other;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/*
   Action class to change a user's password.
*/


public class ChangePasswordResult implements Action
{
  /**
   * Checks that the two entries match, the caller's permission and the password policy, then
   * writes the password to every context of the user. Failures are not thrown; they are reported
   * through errorMessage.
   */
  public void process(Request req)
  {
    try
    {
      ConfigInfo ci = ContextManager.getConfigInfo(req);
      Hashtable users = ci.getHashtable(ConfigInfo.USERS);
      String key = req.getAttribute("key");
      String value = req.getAttribute("value");
      String value2 = req.getAttribute("value2");

      // A null first entry or a mismatch is rejected before the user record is read.
      if ((value == null) || (!value.equals(value2)))
      {
        throw new Exception("<SUB sNoPasswordsMatch>");
      }
      String userInfo = (String) users.get(key);

      // The "user" field holds the password followed by flags such as
      // readonly and admin.

      String adminCheckbox = null;
      String readonlyCheckbox = null;

      if (EditProfile.checkPermission(req, key) == false)
      {
        throw new Exception("No Access");
      }

      // Admin takes precedence, so readonly is only looked for when admin is absent.
      if (userInfo.indexOf("||admin") >= 0)
      {
        adminCheckbox = "1";
      }
      else
      {
        if (userInfo.indexOf("||readonly") > 0)
        {
          readonlyCheckbox = "1";
        }
      }

      // Do not bother checking non-empty passwords if we are only changing the nopassword field
      if (!value.equals(AdminUsers.NOPASSWORD))
      {
        // Look into enforcement of password policies
        Properties props = ContextManager.getGlobalProperties(req);
        boolean bUpper = false;
        boolean bLower = false;
        boolean bNum = false;
        boolean bNon = false;

        Properties baseProps = ContextManager.getGlobalProperties(req);

        int enforceDiffChars = -1;
        try
        {
          // A missing or non-numeric setting leaves -1, which turns the distinct-character rule
          // off.
          enforceDiffChars = Integer.parseInt((String) baseProps.get("enforceDiffChars"));
        }
        catch (Exception ignore)
        {
        }

        // The message lists every enabled rule, so any single failure throws the same full text.
        String sError = "<SUB sStrictPasswordsError>:";

        if ("1".equals(props.get("enforceLength")))
        {
          sError += "<BR><SUB sEnforceLength>";
        }
        if ("1".equals(props.get("enforceUpper")))
        {
          sError += "<BR><SUB sEnforceUpper>";
        }
        if ("1".equals(props.get("enforceLower")))
        {
          sError += "<BR><SUB sEnforceLower>";
        }
        if ("1".equals(props.get("enforceNum")))
        {
          sError += "<BR><SUB sEnforceNum>";
        }
        if ("1".equals(props.get("enforceNon")))
        {
          sError += "<BR><SUB sEnforceNon>";
        }

        if (enforceDiffChars > 0)
        {
          // Expose the required number of different characters for the error message
          req.mCurrent.put("enforceDiffCharsNum", "" + enforceDiffChars);
          sError += "<BR><SUB sEnforceDiffChars>";
        }

        if ("1".equals(props.get("enforceLength")))
        {
          // Eight characters minimum, so "abc12345" passes and "abc1234" fails.
          if (value.length() < 8)
          {
            throw new Exception(sError);
          }
        }

        // Check whether we have capital, lowercase, numbers or non-alphanum chars in the password
        for (int i = 0; i < value.length(); i++)
        {
          char ch = value.charAt(i);
          // Only ASCII letters and digits are classified. Any other character, including spaces
          // and accented letters, counts as non-alphanumeric.
          if (('A' <= ch) && (ch <= 'Z'))
          {
            bUpper = true;
          }
          else if (('a' <= ch) && (ch <= 'z'))
          {
            bLower = true;
          }
          else if (('0' <= ch) && (ch <= '9'))
          {
            bNum = true;
          }
          else
          {
            bNon = true;
          }
        }

        if (!bUpper && "1".equals(props.get("enforceUpper")))
        {
          throw new Exception(sError);
        }
        if (!bLower && "1".equals(props.get("enforceLower")))
        {
          throw new Exception(sError);
        }
        if (!bNum && "1".equals(props.get("enforceNum")))
        {
          throw new Exception(sError);
        }
        if (!bNon && "1".equals(props.get("enforceNon")))
        {
          throw new Exception(sError);
        }

        // Scan the current password and the candidate for unique (case-sensitive) characters
        if (enforceDiffChars > 0)
        {
          // Skip the scan if the stored password looks encrypted
          String lastPassword = (String) users.get(key);
          // Strip the trailing flags so that only the stored password is compared.
          if (lastPassword.indexOf("||") > 0)
          {
            lastPassword = lastPassword.substring(0, lastPassword.indexOf("||"));
          }
          // A 30-character value starting with '$' and ending with '=' is taken as encrypted, and
          // the rule is skipped.
          if ((lastPassword.length() != 30) || (lastPassword.charAt(0) != '$') || (lastPassword.charAt(29) != '='))
          {
            Vector charsTested = new Vector();
            int diffChars = 0;
            // Counts distinct characters of the new password that are absent from the old one,
            // case-sensitive. For example, old "abc" and new "abcd1d" give 2 ('d' and '1').
            for (int i = 0; i < value.length(); i++)
            {
              String charStr = "" + value.charAt(i);
              if (!charsTested.contains(charStr))
              {
                if (lastPassword.indexOf(charStr) == -1)
                {
                  diffChars++;
                }
                charsTested.addElement(charStr);
              }
            }
            if (diffChars < enforceDiffChars)
            {
              throw new Exception(sError);
            }
          }
        }
      }

      // Find the contexts that this user belongs to
      Vector contextList = ContextManager.getInstance().getContextsForUser(key);

      // Update the user password in all of the user's contexts
      for (int contextIndex = 0; contextIndex < contextList.size(); contextIndex++)
      {
        Integer contextId = (Integer) contextList.elementAt(contextIndex);
        // The same value goes into each context's user table.
        updateUserPassword(req, contextId, key, value);
      }



      req.mCurrent.put("errorMessage", "<SUB sPasswordUpdated>");
    }
    catch (Exception e)
    {
      req.mCurrent.put("errorMessage", "Error updating password: " + e.getMessage());

      // A user who must change the password on reset goes back to the reset screen.
      try
      {
        // Runs only after a failure. Errors here are swallowed so that the original message stays
        // in place.
        UserProfile up = ContextManager.getBugManager(req).getUserProfile(req.getAttribute("key"));
        Properties props = ContextManager.getGlobalProperties(req);
        if ((props.get("enforcePasswordChangeOnReset") != null)
             && (up != null)
             && (up.mEnforcePasswordReset == true))
        {
          req.mCurrent.put("page", "com.other.ResetPassword");
          // Fail over to the reset password screen
          HttpHandler.getInstance().processChain(req);
          return;
        }
      }
      catch (Exception ignore)
      {
      }
    }
  }

/*
  Update the user password in a given context
*/
  public static void updateUserPassword(Request req, int contextId, String key, String value) throws IOException
  {
    ConfigInfo ci = ContextManager.getConfigInfo(contextId);
    BugManager bm = ContextManager.getBugManager(contextId);
    Hashtable users = ci.getHashtable(ConfigInfo.USERS);
    String oldUserInfo = (String) users.get(key);
    String newUserInfo = value;

    // The password is left unencrypted when enforceDiffChars is set
    Properties baseProps = ContextManager.getGlobalProperties(0);
    // Only the presence of the key matters. Any value, even one that does not parse, keeps the
    // password unencrypted.
    if (((baseProps.get("enforceDiffChars")) == null)
         && (!value.equals(AdminUsers.NOPASSWORD)))
    {
      newUserInfo = Login.getEncryptedPassword(value);
    }

    // Reattach everything from the first "||" so that flags such as admin and readonly survive the
    // change. A separator at index 0 is not matched.
    if (oldUserInfo.indexOf("||") > 0)
    {
      newUserInfo += oldUserInfo.substring(oldUserInfo.indexOf("||"));
    }
    // Put the new password in the hashtable
    users.put(key, newUserInfo);

    ci.updateHashtable(ConfigInfo.USERS, users);

    UserProfile up = bm.getUserProfile(key);
    if (up != null)
    {
      // Cleared first, then set again below only when a different login made the change.
      up.mEnforcePasswordReset = false;

      Properties props = ContextManager.getGlobalProperties(req);
      if ((props.get("enforcePasswordChangeOnReset") != null)
          && !key.equals(req.getAttribute("login")))
      {
        // Force a reset when the password was changed by another user
        up.mEnforcePasswordReset = true;
      }

      // If we are locked out because of failed login attempts, unlock
      // the account
      if (up.mLockedOut)
      {
        up.mLockedOut = false;
        up.clearUnsuccesfulLoginAttempts();
      }

      up.mLastPasswordChange = new java.util.Date();

      try
      {
        // Stores the profile and then refreshes the cached copy. A failure is only logged, and the
        // hashtable update above still stands.
        bm.mUserStorageHelper.storeUser(up);
        bm.addUserProfile(up);
      }
      catch (Exception ex)
      {
        ExceptionHandler.handleException(ex);
      }
    }

  }
}
