/*
 * Signs users in across every track (context) the server hosts and prepares their pages. process
 * and autoAuthenticate pass a login and password to login, which asks callAuthenticate whether
 * they pass. callAuthenticate uses this class's authenticate or a configured class loaded by name.
 * login then applies the user-existence, lockout and external track-access checks. On success,
 * resetLongTermStuff builds a long-term Hashtable for the admitted tracks through setupLongTerm,
 * links them through one shared "longTermTable" and stores the session. setupMfa may then redirect
 * to a second-factor page before the target page's Action runs; the skin helpers fill those tables
 * with HTML menu fragments and <SUB ...> template values.
 */
package com.other;

import Acme.Utils;

import selroria.custom.simplebi.SimpleBiToken;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * process is the only instance method and is the Action entry point. Every other method is static
 * and works on the Request it is given, mainly on mCurrent, which holds this request's parameters,
 * and on mLongTerm, which holds the per-track values the session keeps.
 */
public class Login implements Action, com.other.SecurityOverride {

    /**
     * Compared with the type part of a USERS entry, or with the type a hookup returns in
     * getUserType. "admin" gets the ADMIN flag and admin headers in setupLongTerm, and "readonly"
     * gets the READONLY flag and no create links. Any other value counts as a normal user.
     */
    public static String ADMINSTRING = "admin";
    public static String READONLYSTRING = "readonly";
    /**
     * Key under which setupLongTerm stores the signed-in user's UserProfile in each track's
     * long-term table. login, tryDefaultReport and updateMfaOrigin read the profile back from
     * there.
     */
    public static String REQ_USERPROFILE = "userProfile";
    /**
     * Long-term key whose value is a user id. When it is present, autoAuthenticate signs that user
     * in with BYPASS_LOGIN_PASSWORD instead of looking for form fields or the remember cookie.
     */
    public static String BYPASS_LOGIN = "BYPASS_LOGIN";
    /**
     * When any value is stored under this key in mCurrent, login leaves mCurrent's page as it is
     * instead of writing the page it chose.
     */
    public static String DO_NOT_CHANGE_PAGE = "DO_NOT_CHANGE_PAGE";
    /**
     * Password sentinel: authenticate returns true for it as soon as the login is found in the
     * track's USERS table, before any stored value is compared.
     */
    public static String BYPASS_LOGIN_PASSWORD = "!_!###BYPASS_LOGIN###!_!";
    /**
     * Long-term flag set by callAuthenticate when the configured authenticationClass loads; login
     * then admits the user to every track without a per-track password check. callAuthenticate
     * removes it again for the Ldap class.
     */
    public static String CUSTOM_AUTHENTICATION = "CUSTOM_AUTHENTICATION";
    /**
     * When this key is present in the long term, login asks the getTrackAccess hookup for a Vector
     * of track ids and keeps it in mCurrent under EXTERNAL_AUTHENTICATION_TRACKS. A Vector
     * containing EXTERNAL_AUTHENTICATION_ALL opens every track, and an empty one fails the
     * sign-in.
     */
    public static String EXTERNAL_AUTHENTICATION = "EXTERNAL_AUTHENTICATION";
    public static String EXTERNAL_AUTHENTICATION_TRACKS = "EXTERNAL_AUTHENTICATION_TRACKS";
    public static String EXTERNAL_AUTHENTICATION_ALL = "EXTERNAL_AUTHENTICATION_ALL";
    /**
     * Warning banner that checkOverUserLimits puts under ADMINNOTICE in every admin track's long
     * term while License.mOverUserLimits is set. Its <SUB URLADD> placeholder is left for the
     * page's own substitution.
     */
    public static String OVER_USERLIMIT_NOTICE = "<table cellpadding=5 style='width: 100%'>"
        + "<tr><td style='border: 1px solid black; background-color: red; color: white'>"
        + "<b>WARNING: FIT has been placed in trial mode as the user limits allowed by your license have been exceeded.</b>"
        + "<ul><li style='color: white'>User limits can be checked on the <a style='color: white' href='<SUB URLADD>?page=com.other.SysInfo'>Admin Menu->Advanced->System Info</a> page."
        + "<li style='color: white'>Once the number of users has been reduced to comply with the user limits, FIT will be restored to full operation and this message will be removed."
        + "<li style='color: white'>Please contact support@helpdesk.example if any assistance is needed."
        + "</ul></td></tr></table>";

    /**
     * Returns the user type for login in track contextId. It is null when the login has no USERS
     * entry, "" when the entry has no "||", and otherwise the text after the first "||"; for
     * example "$1xyz...||readonly" gives "readonly". A non-null answer from the getType hookup
     * replaces this result, even for a login missing from the table.
     */
    public static String getUserType(Request req, String login, int contextId) {
        Hashtable h = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.USERS);
        String userInfo = (String) h.get(login);

        String type = null;
        if (userInfo != null) {
            type = "";
            int index = userInfo.indexOf("||");
            String actualPassword = userInfo;
            type = "";
            if (index >= 0) {
                actualPassword = userInfo.substring(0, index);
                type = userInfo.substring(index + 2);
            }
        }
        // The hookup must see track contextId, so mCurrent's CONTEXT is switched to it for the
        // call and then set back to the track read here. The caller's CONTEXT parameter therefore
        // ends up as the request's track id, not as whatever it held before.
        int currentcontext = ContextManager.getContextId(req);
        req.mCurrent.put("CONTEXT", "" + contextId);
        String newType = (String) HookupManager.getInstance().callHookup("com.other.Login.login.getType", req, login);
        req.mCurrent.put("CONTEXT", "" + currentcontext);
        if (newType != null) {
            type = newType;
        }
        return type;
    }

    /**
     * Signs a request in without the login form where it can, trying three sources in order. First
     * comes a user id stored under BYPASS_LOGIN in the long term, then login and password fields
     * in mCurrent, then the "Login" remember cookie that login writes. Each source goes through
     * login, so page choice, session set-up and failure handling are the same as for a form
     * sign-in.
     */
    public static boolean autoAuthenticate(Request r) {
        try {
            String loginCookie = (String) r.mCookies.get("Login");
            String siteMinderUserId = (String) r.mLongTerm.get(BYPASS_LOGIN);
            if (siteMinderUserId != null) {
                return login(siteMinderUserId, BYPASS_LOGIN_PASSWORD, r);
            }

            // Both fields must be present; a request with only one of them falls through to the
            // cookie.
            boolean receivedLoginAndPass = r.mCurrent.get("login") != null && r.mCurrent.get("password") != null;
            if (receivedLoginAndPass) {
                return login((String) r.mCurrent.get("login"), (String) r.mCurrent.get("password"), r);
            }

            if (loginCookie == null) {
                return false;
            }

            // login wrote the cookie as "login,password" with every byte shifted up by 4, so
            // shifting by -4 restores it. For example, a stored "fsf0te" becomes "bob,pa".
            loginCookie = shiftRememberCookie(loginCookie, -4);

            // A cookie without a comma makes the second nextElement throw NoSuchElementException.
            // The catch below turns that, like any other failure here, into false.
            StringTokenizer st = new StringTokenizer(loginCookie, ",");
            String login = (String) st.nextElement();
            String pass = (String) st.nextElement();

            if (login(login, pass, r) == false) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Walks every track's USERS table. With a non-empty newPassword, each entry gets
     * getEncryptedPassword(newPassword) with its "||type" suffix carried over, so
     * "$1old...||admin" becomes the new hash plus "||admin". With forceNextTime, each existing
     * profile gets mEnforcePasswordReset set and is stored. A null or empty newPassword changes no
     * password.
     */
    public static void resetAllPasswords(String newPassword, boolean forceNextTime) throws Exception {
        Enumeration e = ContextManager.getContextList();
        while (e.hasMoreElements()) {
            Integer i = (Integer) e.nextElement();
            ConfigInfo ci = ContextManager.getConfigInfo(i.intValue());
            BugManager bm = ContextManager.getBugManager(i.intValue());

            Hashtable users = ci.getHashtable(ConfigInfo.USERS);
            Enumeration userNames = users.keys();
            while (userNames.hasMoreElements()) {
                String user = (String) userNames.nextElement();
                if (newPassword != null && newPassword.length() > 0) {
                    String oldUserInfo = (String) users.get(user);
                    String newUserInfo = Login.getEncryptedPassword(newPassword);
                    if (oldUserInfo.indexOf("||") > 0) {
                        newUserInfo += oldUserInfo.substring(oldUserInfo.indexOf("||"));
                    }
                    users.put(user, newUserInfo);
                }

                if (forceNextTime) {
                    UserProfile up = bm.getUserProfile(user);
                    if (up != null) {
                        up.mEnforcePasswordReset = true;
                        try {
                            bm.storeUser(up);
                        } catch (Exception ex) {
                            ExceptionHandler.handleException(ex);
                        }
                    }
                }
            }

            // The USERS table is written back only when passwords changed; a force-only run
            // touches profiles, not the table.
            if (newPassword != null && newPassword.length() > 0) {
                ci.updateHashtable(ConfigInfo.USERS, users);
            }
        }

        // The date goes only into the global properties of track 0; nothing in this method saves
        // those properties.
        if (forceNextTime) {
            Properties baseProps = ContextManager.getGlobalProperties(0);
            Date now = new Date();
            baseProps.put("LastForcePasswordDate", now.toString());
        }
    }

    /**
     * Clears mEnforcePasswordReset on the existing profile of every user in every track's USERS
     * table and stores each one. A store failure is reported and the loop goes on with the next
     * user.
     */
    public static void removeAllPasswordResets() throws Exception {
        Enumeration e = ContextManager.getContextList();
        while (e.hasMoreElements()) {
            Integer i = (Integer) e.nextElement();
            ConfigInfo ci = ContextManager.getConfigInfo(i.intValue());
            BugManager bm = ContextManager.getBugManager(i.intValue());

            Hashtable users = ci.getHashtable(ConfigInfo.USERS);
            Enumeration userNames = users.keys();
            while (userNames.hasMoreElements()) {
                String user = (String) userNames.nextElement();

                UserProfile up = bm.getUserProfile(user);
                if (up != null) {
                    up.mEnforcePasswordReset = false;
                    try {
                        bm.storeUser(up);
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                }
            }
        }
    }

    /**
     * Attempts to log the user in.
     * 
     * @param req The request
     */
    public void process(Request req) {
        String login = req.getAttribute("login");
        String password = req.getAttribute("password");

        try {
            // Before each form login, three one-shot administrator switches in track 0's
            // properties are honoured. resetAllPasswords holds a new password,
            // forceResetAllPasswords (any value) forces a reset at next login, and a non-empty
            // removeAllPasswordResets clears pending resets. The switches are removed and the
            // server configuration is saved on every call, so each acts once. If a step throws,
            // the catch skips the removal and the switches stay for the next login.
            Properties baseProps = ContextManager.getGlobalProperties(0);
            String resetAllPasswords = (String) baseProps.get("resetAllPasswords");
            boolean forceResetAllPasswords = baseProps.get("forceResetAllPasswords") != null;
            if (resetAllPasswords != null || forceResetAllPasswords) {
                resetAllPasswords(resetAllPasswords, forceResetAllPasswords);
            }

            String removeAllPasswordResets = (String) baseProps.get("removeAllPasswordResets");
            if (removeAllPasswordResets != null && removeAllPasswordResets.length() > 0) {
                removeAllPasswordResets();
            }

            baseProps.remove("resetAllPasswords");
            baseProps.remove("forceResetAllPasswords");
            baseProps.remove("removeAllPasswordResets");

            ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, baseProps);
            ContextManager.getInstance().setGlobalProperties();
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        // A failed sign-in removes the request's session id through SessionTable.
        if (login(login, password, req) == false) {
            SessionTable.removeSessionId(req);
        }
    }

    /**
     * MessageDigest "SHA" is SHA-1, so the 20-byte digest base64-encodes to 28 characters ending
     * in one "=". The result is 30 characters starting with "$1", which is the shape
     * authenticate's pattern treats as a hash. getBytes() uses the platform default charset, so a
     * non-ASCII password hashes differently if that charset changes.
     */
    public static String shaCrypt(String password) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(password.getBytes());
        byte[] results = md.digest();

        return "$1" + new String(Utils.base64Encode(results));
    }

    /**
     * Produces the value stored in USERS: the "$1" SHA-1 string, or jcrypt output when the SHA
     * algorithm is unavailable. authenticate sends stored values starting with "AA" to the same
     * jcrypt call and all others to shaCrypt.
     */
    public static String getEncryptedPassword(String password) {
        try {
            return shaCrypt(password);
        } catch (NoSuchAlgorithmException ex) {
            return jcrypt.crypt("", password);
        }
    }

    /**
     * Ends the second-factor sign-in of a session: every track of it must pass it again.
     */
    public static void clearMfa(Hashtable longTerm) {
        // Because resetLongTermStuff puts each long term it builds into longTermTable, the table
        // holds the caller's own long term as well. Removing the three flags here therefore sends
        // every track through setupMfa's checks again. A null long term, or one without
        // longTermTable, is left alone.
        Hashtable longTermTable = (longTerm == null) ? null : (Hashtable) longTerm.get("longTermTable");
        if (longTermTable == null) return;
        for (Enumeration e = longTermTable.elements(); e.hasMoreElements();) {
            Hashtable h = (Hashtable) e.nextElement();
            h.remove("TotpAuthValid");
            h.remove("EmailAuthValid");
            h.remove("SecurityQuestionAuthValid");
        }
    }

    /**
     * Puts key=value in this long term and in every track's long term of its session.
     */
    public static void setInAllTracks(Hashtable longTerm, String key, String value) {
        // Writing to longTerm first sets the value even when there is no longTermTable. When
        // longTerm is itself one of the table's entries, it is simply written twice.
        longTerm.put(key, value);
        Hashtable longTermTable = (Hashtable) longTerm.get("longTermTable");
        if (longTermTable == null) return;
        for (Enumeration e = longTermTable.elements(); e.hasMoreElements();) {
            ((Hashtable) e.nextElement()).put(key, value);
        }
    }

    /**
     * Marks the factor passed on the request that was sent to the authenticator too, so it does not
     * prompt again.
     */
    public static void updateMfaOrigin(Request req, String key) {
        // The profile's last request is compared by reference. Only when it carries a different
        // long-term Hashtable is that table, with all its tracks, marked with key = "1", so
        // setupMfa there sees the factor as passed.
        UserProfile up = (UserProfile) req.mLongTerm.get(REQ_USERPROFILE);
        if (up != null && up.mLastRequest != null && up.mLastRequest.mLongTerm != req.mLongTerm) {
            setInAllTracks(up.mLastRequest.mLongTerm, key, "1");
        }
    }

    /**
     * Sends a signed-in user who still owes a second factor to its authenticator page (a code
     * sent ahead, as authCode, is checked first); true when it did.
     */
    public static boolean setupMfa(Request req) {
        // ahead is true when the request carries an authCode. The factors are tried in a fixed
        // order: TOTP, then email, then security question. The first one that is enabled, not yet
        // marked valid in this long term, and not met by checkAhead on the supplied code is set
        // up, and no later factor is examined on this call. For example, with TOTP already valid
        // and email enabled but unverified, setupEmailAuth runs and true is returned.
        boolean ahead = req.getAttribute("authCode").length() > 0;
        if (com.other.auth.TotpAuthenticator.enabled(req) && req.mLongTerm.get("TotpAuthValid") == null
                && !(ahead && com.other.auth.TotpAuthenticator.checkAhead(req))) {
            com.other.auth.TotpAuthenticator.setupTotpAuth(req);
        } else if (com.other.auth.EmailAuthenticator.enabled(req) && req.mLongTerm.get("EmailAuthValid") == null
                && !(ahead && com.other.auth.EmailAuthenticator.checkAhead(req))) {
            com.other.auth.EmailAuthenticator.setupEmailAuth(req);
        } else if (com.other.auth.SecurityQuestionAuthenticator.enabled(req) && req.mLongTerm.get("SecurityQuestionAuthValid") == null
                && !(ahead && com.other.auth.SecurityQuestionAuthenticator.checkAhead(req))) {
            com.other.auth.SecurityQuestionAuthenticator.setupSecurityQuestionAuth(req);
        } else {
            // Every enabled factor is already valid or was met by the code sent ahead, so login
            // goes on to its chosen page.
            return false;
        }
        return true;
    }

    public static boolean authenticate(String login, String password) {
        // Tries the password in each track, in context-list order, and stops at the first track
        // that accepts it. This two-argument form is what callAuthenticate invokes by reflection
        // when no other authenticationClass is configured.
        Enumeration e = ContextManager.getContextList();
        while (e.hasMoreElements()) {
            Integer i = (Integer) e.nextElement();
            boolean ret = authenticate(login, password, i.intValue());
            if (ret) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tries to authenticate the user with the given passwords
     * 
     * @param login The login (must be in the user hash table)
     * @param password The password
     * @return The result, true if authenticated
     */
    public static boolean authenticate(String login, String password, int contextId) {
        // The USERS table maps each login to its stored password value, optionally followed by
        // "||" and the user type; a null login fails and a null password is compared as "".
        Hashtable h = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.USERS);

        if (login == null) {
            return false;
        }

        if (password == null) {
            password = "";
        }

        // With loginIgnoreCase set, the login is replaced by the stored spelling when one differs
        // only in case, so "BOB" finds the entry "bob". Otherwise the exact login is used, and an
        // unknown login yields false.
        Properties props = ContextManager.getGlobalProperties(contextId);
        if (props.get("loginIgnoreCase") != null) {
            String actual = getUserIgnoreCase(login, h);
            if (actual != null) {
                login = actual;
            }
        }

        String userInfo = (String) h.get(login);

        if (userInfo != null) {
            // BYPASS_LOGIN_PASSWORD passes for any login present in this track, without looking at
            // the stored value.
            if (password.equals(Login.BYPASS_LOGIN_PASSWORD)) {
                return true;
            }

            // Only the part before the first "||" takes part in the comparison; the type after it
            // plays no role in authentication.
            int index = userInfo.indexOf("||");
            String actualPassword = userInfo;
            String type = "";
            if (index >= 0) {
                actualPassword = userInfo.substring(0, index);
                type = userInfo.substring(index + 2);
            }

            // the stored value itself is a password only where it is not a hash (unset, or kept unencrypted)
            if (password.equals(actualPassword) && !actualPassword.matches("\\$1[A-Za-z0-9+/]{27}=|AA[./0-9A-Za-z]{11}")) {
                return true;
            } else {
                // Stored values beginning with "AA" are compared with jcrypt.crypt("", password),
                // the fallback getEncryptedPassword uses. Anything else is compared with
                // shaCrypt(password), so a stored "$1..." hash matches only the password that
                // produced it, never the hash text typed in.
                if (actualPassword.indexOf("AA") == 0) {
                    return actualPassword.equals(jcrypt.crypt("", password));
                } else {
                    try {
                        return (actualPassword.equals(shaCrypt(password)));
                    } catch (NoSuchAlgorithmException ex) {
                        // A missing SHA algorithm is reported and treated as a failed check rather
                        // than thrown.
                        ExceptionHandler.handleException(ex);
                        return false;
                    }
                }
            }
        }

        return false;
    }

    // Only warn once about a failed authentication class load - avoid spamming
    static boolean alreadCaughtException = false;

    /**
     * Picks the authentication class: this class, unless the global authenticationClass names a
     * class that ZipReader can load. A load failure is reported only once, through the static
     * alreadCaughtException flag, and the sign-in then falls back to this class's authenticate.
     */
    public static boolean callAuthenticate(Request req, String login, String password) {
        try {
            Properties props = ContextManager.getGlobalProperties(0);
            String className = "com.other.Login";
            String otherClassName = (String) props.get("authenticationClass");

            if (otherClassName != null && otherClassName.length() > 0) {
                try {
                    ZipReader.getInstance().loadClass(otherClassName);
                    className = otherClassName;
                    // The flag goes into the request's long term as it is before sign-in. login
                    // reads it in its track loop before resetLongTermStuff replaces req.mLongTerm,
                    // and then admits the user to every track.
                    req.mLongTerm.put(CUSTOM_AUTHENTICATION, "1");
                } catch (Exception noClass) {
                    if (alreadCaughtException == false) {
                        alreadCaughtException = true;

                        ExceptionHandler.addMessage("Warning: Loading of "
                                + otherClassName
                                + " authentication class failed."
                                + " You may need to upgrade to a newer version of Java."
                                + " Please contact support@helpdesk.example if you require assistance.\n");
                        ExceptionHandler.handleException(noClass);
                    }
                }
            }

            Class cls = ZipReader.getInstance().loadClass(className);
            // The Ldap class is called as static authenticate(Request, String, String) so it can
            // use the request. The custom flag is cleared, so login decides track access through
            // the external-authentication hookup or the per-track password check instead of
            // admitting every track.
            if (className.equals("selroria.mod.ldap.Ldap")) {
                req.mLongTerm.remove(CUSTOM_AUTHENTICATION);
                Class[] args = { Request.class, String.class, String.class };
                Object[] obj = { req, login, password };
                Method mtd = cls.getMethod("authenticate", args);
                Boolean ret = (Boolean) mtd.invoke(null, obj);
                return ret.booleanValue();
            } else {
                // Any other class, this one included, must offer a static authenticate(String,
                // String) returning Boolean. A missing method throws NoSuchMethodException, which
                // is reported and yields false.
                Class[] args = { String.class, String.class };
                Object[] obj = { login, password };
                Method mtd = cls.getMethod("authenticate", args);
                Boolean ret = (Boolean) mtd.invoke(null, obj);
                return ret.booleanValue();
            }

        } catch (InvocationTargetException ex) {
            // A LongRunningError thrown inside the authenticator is unwrapped and rethrown, so it
            // reaches the caller as itself. Every other failure is reported and counts as a failed
            // sign-in.
            if (ex.getTargetException().getClass().equals(LongRunningError.class)) {
                throw (LongRunningError) ex.getTargetException();
            }

            ExceptionHandler.handleException(ex);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }

        return false;
    }

    public static void checkOverUserLimits(Request req) {
        // Asks License to re-check the user limits. Then, in every track's long term with ADMIN
        // set, it adds or removes the over-limit notice to match License.mOverUserLimits. It needs
        // longTermTable; login calls it after resetLongTermStuff, and without that table the
        // enumeration throws NullPointerException.
        License.getInstance().checkUserLimits();

        Hashtable longTermTable = (Hashtable) req.mLongTerm.get("longTermTable");
        Enumeration e = longTermTable.elements();
        while (e.hasMoreElements()) {
            Hashtable longTerm = (Hashtable) e.nextElement();
            if (longTerm.get("ADMIN") != null) {
                if (License.mOverUserLimits) {
                    longTerm.put("ADMINNOTICE", OVER_USERLIMIT_NOTICE);
                } else {
                    longTerm.remove("ADMINNOTICE");
                }
            }
        }
    }

    public static void checkForEnterprise(Request req) {
        // Does nothing without an enterprise licence. If the AdminDatabase class cannot be loaded,
        // "enterprise" is added to ActiveModules, which saves the server configuration and
        // reinitialises modules. Every track's long term then gets the ADMINDATABASE link and its
        // SKIN6 menu entry, which the admin menu builders insert through <SUB ADMINDATABASE>. Any
        // Exception or ClassFormatError on the way is swallowed and leaves the links unset.
        if (License.getInstance().isEnterpriseLicensed() == false) {
            return;
        }

        try {
            try {
                ZipReader.getInstance().loadClass("selroria.db.AdminDatabase");
            } catch (Exception ex) {
                Properties props = ContextManager.getGlobalProperties(0);
                addModuleToList(props, "enterprise");
            }

            Hashtable longTermTable = (Hashtable) req.mLongTerm.get("longTermTable");
            Enumeration e = longTermTable.elements();
            while (e.hasMoreElements()) {
                Hashtable longTerm = (Hashtable) e.nextElement();
                longTerm.put("ADMINDATABASE", "<A HREF=\"<SUB URLADD>&page=selroria.db.AdminDatabase\"><SUB sAdminDatabase></a>");
                longTerm.put("SKIN6_ADMINDATABASE",
                        "aI(\"text=<nobr><SUB sAdminDatabase></nobr>;url=<SUB URLADD>&page=selroria.db.AdminDatabase;\");");
            }
        } catch (Exception e) {
        } catch (ClassFormatError er) {
        }

    }

    /*
     * Checks to see if ldap should be loaded.
     */
    public static boolean checkForLdap(Request req) {
        // Returns false only when LDAP is not licensed; otherwise it returns true whatever happens
        // below, and login then skips the rule that the user must exist in some track's USERS
        // table. authenticationClass defaults to the Ldap class here, in track 0's in-memory
        // properties, which callAuthenticate reads right after.
        if (License.getInstance().isLdapLicensed() == false) {
            return false;
        }

        Properties props = ContextManager.getGlobalProperties(0);

        if (props.get("authenticationClass") == null) {
            props.put("authenticationClass", "selroria.mod.ldap.Ldap");
        }
        String am = (String) props.get("ActiveModules");
        // The substring test treats any ActiveModules text containing "ldap" as already active.
        // When it is missing, a load that throws NoClassDefFoundError only logs a warning. Any
        // other Exception registers "ldap" through addModuleToList, and a ClassFormatError is
        // ignored.
        if (am == null || (am.indexOf("ldap") == -1)) {
            try {
                try {
                    ZipReader.getInstance().loadClass("selroria.mod.ldap.Ldap");
                } catch (NoClassDefFoundError noClass) {
                    ExceptionHandler
                            .addMessage("Warning: Loading of ldap module failed."
                                    + " You may need to upgrade to a newer version of Java."
                                    + " Please contact support@helpdesk.example if you require assistance.\n");
                    ExceptionHandler.handleException(noClass);
                } catch (Exception ex) {
                    addModuleToList(props, "ldap");
                }
            } catch (Exception e) {
            } catch (ClassFormatError er) {
            }
        }

        return true;
    }

    public static void addLdapToDropdown(Request req) {
        // With an LDAP licence, every track's long term gets the ADMINLDAP link and its SKIN6
        // entry. The admin menu builders place <SUB ADMINLDAP> in the grouping at index 2. A
        // missing longTermTable is swallowed by the catch.
        if (License.getInstance().isLdapLicensed() == false) {
            return;
        }

        try {
            Hashtable longTermTable = (Hashtable) req.mLongTerm.get("longTermTable");
            Enumeration e = longTermTable.elements();
            while (e.hasMoreElements()) {
                Hashtable longTerm = (Hashtable) e.nextElement();
                longTerm.put("ADMINLDAP", "<A HREF=\"<SUB URLADD>&page=selroria.mod.ldap.AdminLdap\"><SUB sAdminLdap></a>");
                longTerm.put("SKIN6_ADMINLDAP", "aI(\"text=<nobr><SUB sAdminLdap></nobr>;url=<SUB URLADD>&page=selroria.mod.ldap.AdminLdap;\");");
            }
        } catch (Exception e) {
        }
    }

    public static void addLookupToDropdown(Request req) {
        // The lookup admin entry is offered only when lookupConfig.cfg exists, resolved against
        // the process's working directory. Like the LDAP entry, it goes into every track's long
        // term and appears in the grouping at index 2.
        File f = new File("lookupConfig.cfg");

        if (f.exists() == false) {
            return;
        }

        try {
            Hashtable longTermTable = (Hashtable) req.mLongTerm.get("longTermTable");
            Enumeration e = longTermTable.elements();
            while (e.hasMoreElements()) {
                Hashtable longTerm = (Hashtable) e.nextElement();
                longTerm.put("ADMINLOOKUP", "<A HREF=\"<SUB URLADD>&page=com.other.AdminFieldLookup\">Field Lookup</a>");
                longTerm.put("SKIN6_ADMINLOOKUP",
                        "aI(\"text=<nobr>Field Lookup</nobr>;url=<SUB URLADD>&page=com.other.AdminFieldLookup;\");");
            }
        } catch (Exception e) {
        }
    }

    public static void addModuleToList(Properties props, String name) throws Exception {
        // Appends name to the space-separated ActiveModules list unless it already occurs anywhere
        // in it as a substring; "enterprise" plus "ldap" gives "enterprise ldap". The change is
        // saved as track 0's SERVER table, the global properties are reloaded and modules are
        // reinitialised. props must therefore be track 0's global properties, as every caller in
        // this class passes.
        String am = (String) props.get("ActiveModules");
        if (am == null) {
            am = name;
        } else {
            if (am.indexOf(name) != -1) {
                return;
            }

            am = am + " " + name;
        }

        props.put("ActiveModules", am);
        ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);
        ContextManager.getInstance().setGlobalProperties();
        BugTrack.initializeModules();
    }

    /*
     * Some special handling if using Skin14 to set up the admin dropdown
     */
    public static void skin14Stuff(Request req) {
        // Skin 14 gets its admin menu as the tabbed menu built by createAdminMegaMenuDrop. It gets
        // a change-language entry only when the track enables language links.
        req.mLongTerm.put("SKIN14_ADMINMEGAMENUDROP", createAdminMegaMenuDrop(req));

        Properties props = ContextManager.getGlobalProperties(req);
        if (props.get("enableLanguageLinks") != null) {
            req.mLongTerm.put("SKIN14_CHANGELANGUAGE",
                    "<li><a href=\"<SUB URLADDWITHOUTCONTEXT>&page=com.other.ChangeLanguage&CONTEXT=<SUB CONTEXT>\"><i class=\"mini_icon ic_tab\"></i><SUB sChangeLanguage></a></li>");
        }

    }

    /*
     * Some special handling if using Skin15 to set up the admin dropdown
     */
    public static void skin15Stuff(Request req) {
        // Stores the skin 15 admin dropdown and, with language links enabled, the change-language
        // entry. SKIN15DEFAULTHELPMENU is removed for the language "lang" or an empty language
        // name, and set to a single space for any other. setupLongTerm later blanks
        // SKIN15ADMINMENU again for non-admins.
        createSkin15AdminDropdown(req);

        Properties props = ContextManager.getGlobalProperties(req);
        if (props.get("enableLanguageLinks") != null) {
            req.mLongTerm
                    .put("SKIN15_CHANGELANGUAGE",
                            "<li><a href=\"<SUB URLADDWITHOUTCONTEXT>&page=com.other.ChangeLanguage&CONTEXT=<SUB CONTEXT>\"><i class=\"mini_icon ic_tab\"></i><SUB sChangeLanguage></a></li>");
        }

        String lang = ConfigInfo.getLanguage(req);
        if ("lang".equals(lang) || lang.length() == 0) {
            req.mLongTerm.remove("SKIN15DEFAULTHELPMENU");
        } else {
            req.mLongTerm.put("SKIN15DEFAULTHELPMENU", " ");
        }
    }

    public static void createSkin11Drops(Request req, int contextCount) {
        // props are the current track's properties and global are track 0's. This builds skin 11's
        // session-options menu (language, edit profile, logout), a search menu, the track menu and
        // the admin menu. Each is HTML stored in the long term, with <SUB> placeholders left for
        // the page templates.
        Properties props = ContextManager.getGlobalProperties(req);
        Properties global = ContextManager.getGlobalProperties(0);

        StringBuffer sb = new StringBuffer();
        sb.append("<ul id=\"menu\" class=\"menuSessionOptions\">");
        sb.append("<li style=\"top: -17px; xright: 20px; margin: 0px;\"><a href=\"#\"><img style=\"border: 0\" src=\"com/other/img/options.png\"></a>");
        sb.append("  <div class=\"dropdown_1column align_right\">");
        sb.append("    <div class=\"col_1\"><h2><SUB sSessionOptions></h2>");
        sb.append("<a class=\"iPad\" href=\"#\" onclick=\"iPadMenuClose(this);\"></a>");
        sb.append("<ul class=\"greybox\">");
        if (props.get("enableLanguageLinks") != null) {
            // Links are built on URLADDWITHOUTCONTEXT and carry the current track id explicitly,
            // so they lead back to the track this menu belongs to.
            sb.append("<li><a href=\"<SUB URLADDWITHOUTCONTEXT>&page=com.other.ChangeLanguage&CONTEXT=" + ContextManager.getContextId(req)
                    + "\"><img style=\"border:0;vertical-align: middle;\" src=\"com/other/img/changeLanguage.png\">&nbsp;&nbsp;<SUB sChangeLanguage></a></li>");
        }
        sb.append("<li><a href=\"<SUB URLADDWITHOUTCONTEXT>&page=com.other.EditProfile&CONTEXT=" + ContextManager.getContextId(req)
                + "\"><img style=\"border:0;vertical-align: middle;\" src=\"com/other/img/configure.png\">&nbsp;&nbsp;<SUB sEditProfile></a></li>");
        sb.append("<li><a href=\"<SUB URLADDWITHOUTCONTEXT>&page=com.other.Logout&CONTEXT=" + ContextManager.getContextId(req)
                + "\"><img style=\"border:0;vertical-align: middle;\" src=\"com/other/img/logout.png\">&nbsp;&nbsp;<SUB sLogout></a></li>");
        sb.append("</ul>");
        sb.append("</div>");
        sb.append("</div>");
        sb.append("</li>");
        sb.append("</ul>");
        req.mLongTerm.put("skin11SessionOptions", sb.toString());

        // By default the search slot just reuses the search form placeholder. With EXPERIMENTAL
        // set to "1" in the track properties, it becomes a dropdown wrapping that form with an
        // advanced-search link.
        req.mLongTerm.put("SKIN11MENU_SEARCH", "<SUB SKIN11MENU_SEARCHFORM>");

        if ("1".equals(props.get("EXPERIMENTAL"))) {

            sb = new StringBuffer();
            sb.append("<ul id=\"menu\" class=\"menuSessionOptions\">");
            sb.append("<li style=\"top: -14px; xright: 30px; margin: 0px; padding: 4px 0px 4px 15px;\"><a href=\"#\"><img style=\"border: 0;vertical-align:top;\" src=\"com/other/img/search.png\"></a>");
            sb.append("  <div class=\"dropdown_1column align_right\" style=\"width: 500px;\">");
            sb.append("    <div class=\"col_1\" style=\"width: 95%;\"><h2><SUB sSearchOptions></h2>");
            sb.append("<a class=\"iPad\" href=\"#\" onclick=\"iPadMenuClose(this);\"></a>");
            sb.append("<ul class=\"greybox\">");
            sb.append("</ul><div style='text-align:center;width:100%;'><SUB SKIN11MENU_SEARCHFORM>"
                    + "<br><br><br><br><div style='text-align:right'><span class=labelspace><a HREF=\"<SUB URLADD>&page=com.other.Filter\"><SUB sAdvancedSearch>/<SUB sFilters></a></span></div>"
                    + "<br><p></div>");
            sb.append("</div>");
            sb.append("</div>");
            sb.append("</li>");
            sb.append("</ul>");
            sb.append("<SUB SKIN11MENU_SIMPLESEARCHFORM>");
            req.mLongTerm.put("SKIN11MENU_SEARCH", sb.toString());
        }

        sb = new StringBuffer();
        // The track menu holds a track switcher only when there is more than one accessible track.
        // It holds a dashboard item unless the dashboard is disabled globally or for this user;
        // setupLongTerm calls disableDashboard before this method when the user's groups cannot
        // see it.
        if (contextCount > 1) {
            sb.append("<li><div><a href=\"#\"><SUB sSwitchTrack></a></div>");
            sb.append("  <div class=\"dropdown_2columns align_right\">");
            sb.append("<SUB skin11SwitchContext>");
            sb.append("</div>");
            sb.append("</li>");
        }
        if (global.get("disableDashboard") == null && !"1".equals(req.mLongTerm.get("DASHBOARD_DISABLED"))) {
            sb.append("<li class=\"rounded-corners\"><SUB SKIN11_M_DASHBOARD></li>");
        }

        // With at least one item, the menu is stored as SKIN11_RELATIONSHIP and
        // SKIN11MENU_TOPRIGHT is removed. With none, SKIN11MENU_TOPRIGHT is set to a single space
        // and SKIN11_RELATIONSHIP is left as it was.
        if (sb.length() > 0) {
            StringBuffer sbFull = new StringBuffer("<ul id=\"menu\" class=\"menuTrackOptions\">");
            sbFull.append(sb);
            sbFull.append("</ul>");

            req.mLongTerm.put("SKIN11_RELATIONSHIP", sbFull.toString());
            req.mLongTerm.remove("SKIN11MENU_TOPRIGHT");
        } else {
            req.mLongTerm.put("SKIN11MENU_TOPRIGHT", " ");
        }

        // typeOfAdminMenu picks the admin menu. "accordion" selects the collapsible version,
        // "anchor" a plain link to the admin page, and anything else, including unset, the CSS
        // dropdown.
        if ("accordion".equals(global.get("typeOfAdminMenu"))) {
            req.mLongTerm.put("SKIN11_M_SEP_ADMINMENU", createAccordionAdminMenu(req));
        } else if ("anchor".equals(global.get("typeOfAdminMenu"))) {
            req.mLongTerm.put("SKIN11_M_SEP_ADMINMENU", "<div class=skin11menuLinks style='padding:0px;'>"
                    + "<span class=labelspace><a href='<SUB URLADD>&page=com.other.AdminMenu'><SUB sAdminMenu></a><span></div>");
        } else {
            req.mLongTerm.put("SKIN11_M_SEP_ADMINMENU", createCssAdminMenu(req));
        }
    }

    /**
     * Builds a tab strip and one panel per admin grouping, paired by index. Tab g links to
     * #section g; only tab 0 is marked current, and panels after the first start hidden. With
     * three groupings the tabs point to #section0, #section1 and #section2.
     */
    public static String createAdminMegaMenuDrop(Request req) {
        StringBuffer nav = new StringBuffer();
        StringBuffer panels = new StringBuffer();
        for (int g = 0; g < AdminMenu.mAdminGroupings.length; g++) {
            nav.append("<li><a href=\"#section" + g + "\"");

            if (g == 0) {
                nav.append(" class=\"current\"");
            }
            nav.append(">" + AdminMenu.mAdminGroupings[g] + "</a></li>\n");

            panels.append("<div id=\"section" + g + "\"");
            if (g > 0) {
                panels.append(" class=\"mgmenu_tabs_hide\"");
            }

            panels.append(">\n<ul>\n");
            String[] menus = AdminMenu.mAdminGroupingMenus[g];
            for (int m = 0; m < menus.length; m++) {
                // Database, backup and shutdown entries become placeholders, filled from the
                // ADMINDATABASE, ADMINBACKUPS and ADMINSHUTDOWN long-term keys that
                // checkForEnterprise and setupLongTerm set. Pages ending in AdminSimpleBi are left
                // out unless SIMPLEBI is set in track 0's properties. Every admin menu builder
                // below applies the same rules.
                if (menus[m].contains("AdminDatabase")) {
                    panels.append("  <SUB ADMINDATABASE>");
                } else if (menus[m].contains("AdminBackup")) {
                    panels.append("  <SUB ADMINBACKUPS>");
                } else if (menus[m].contains("AdminShutdown")) {
                    panels.append("  <SUB ADMINSHUTDOWN>");
                } else {
                    if (menus[m].endsWith("AdminSimpleBi")) {
                        Properties props0 = ContextManager.getGlobalProperties(0);
                        if (props0.get("SIMPLEBI") == null) {
                            continue;
                        }
                    }
                    panels.append("  <li><a HREF=\"<SUB URLADD>&page=" + menus[m] + "\">" + AdminMenu.mAdminMenuTable.get(menus[m]) + "</a></li>");
                }
            }

            // Special handling
            if (g == 0) {
                // Grouping 0 also receives the extra general options string. Grouping 2 receives
                // the lookup and LDAP entries set by addLookupToDropdown and addLdapToDropdown.
                // The indexes are fixed, so reordering AdminMenu's groupings moves these entries.
                panels.append("<SUB sExtraGeneralOptions>");
            }

            if (g == 2) {
                panels.append("<SUB ADMINLOOKUP>");
                panels.append("<SUB ADMINLDAP>");
            }

            panels.append("</ul></div>\n");
        }

        return "<ul class=\"mgmenu_tabs_nav\">\n" + nav.toString() + "</ul>\n<div class=\"mgmenu_tabs_panels\">\n" + panels.toString() + "</div>";
    }

    /**
     * Builds the CSS dropdown admin menu that skin 11 uses by default: one column per grouping,
     * with a heading and the grouping's pages as links. A paragraph break follows the
     * AdminAnonQuery entry.
     */
    public static String createCssAdminMenu(Request req) {
        StringBuffer sb = new StringBuffer();
        sb.append("<ul id=\"menu\" class=\"menuAdminOptions\">");
        sb.append("<li><a href=\"<SUB URLADD>&page=com.other.AdminMenu\"><SUB sAdminMenu></a>");
        sb.append("<div class=\"dropdown_4columns align_middle\" style=\"left: -390px;\">\n");

        for (int g = 0; g < AdminMenu.mAdminGroupings.length; g++) {
            sb.append("<div class=\"col_1\">");
            sb.append("<h2>" + AdminMenu.mAdminGroupings[g] + ":</h2>");
            sb.append("<ul>");

            String[] menus = AdminMenu.mAdminGroupingMenus[g];
            for (int m = 0; m < menus.length; m++) {
                if (menus[m].contains("AdminDatabase")) {
                    sb.append("  <SUB ADMINDATABASE>");
                } else if (menus[m].contains("AdminBackup")) {
                    sb.append("  <SUB ADMINBACKUPS>");
                } else if (menus[m].contains("AdminShutdown")) {
                    sb.append("  <SUB ADMINSHUTDOWN>");
                } else {
                    if (menus[m].endsWith("AdminSimpleBi")) {
                        Properties props0 = ContextManager.getGlobalProperties(0);
                        if (props0.get("SIMPLEBI") == null) {
                            continue;
                        }
                    }
                    sb.append("  <li><a HREF=\"<SUB URLADD>&page=" + menus[m] + "\">" + AdminMenu.mAdminMenuTable.get(menus[m]) + "</a>");
                }

                if (menus[m].contains("AdminAnonQuery")) {
                    sb.append("  <p>");
                }
            }

            // Special handling
            if (g == 0) {
                sb.append("<SUB sExtraGeneralOptions>");
            }

            if (g == 2) {
                sb.append("<SUB ADMINLOOKUP>");
                sb.append("<SUB ADMINLDAP>");
            }

            sb.append("</ul>");
            sb.append("</div>\n");
        }

        sb.append("</div>");
        sb.append("</li>");
        sb.append("</ul>\n");

        return sb.toString();
    }

    /**
     * Builds skin 15's admin dropdown by string concatenation: a header link to the admin page,
     * then a collapsible submenu for each grouping. Each submenu's id admin_g is the target of the
     * grouping's toggle, so grouping 1's header opens #admin_1. The result is stored as
     * SKIN15ADMINMENU rather than returned.
     */
    public static void createSkin15AdminDropdown(Request req) {
        String dd = new String();

        dd = dd + "<!-- admin menu -->\n";
        dd = dd + "<li class=\"dropdown-short Xxs-hover xfit-padding\">\n";
        dd = dd
                + "<a data-toggle=\"dropdown\" href=\"javascript:;\" class=\"dropdown-toggle\"><i style='Xpadding-left:50px' class=\"fa fa-wrench\"></i><span class='caret hidden-lg hidden-md hidden-sm'></span></a>\n";
        dd = dd + "<ul class=\"dropdown-menu\">\n";
        dd = dd + "<li class=\"dropdown-header\"><a href='<SUB URLADD>&page=com.other.AdminMenu'><SUB sAdminMenu></a></li><li class=\"divider\"></li>";
        for (int g = 0; g < AdminMenu.mAdminGroupings.length; g++) {
            dd = dd + "<li class=\"dropdown-header dropdown-left-onclick caret-left no-fix\">";
            dd = dd + "<a href=\"javascript:void(0);\" data-toggle=\"collapse\" data-target=\"#admin_" + g + "\" class=\"dropdown-toggle collapsed\">"
                    + AdminMenu.mAdminGroupings[g] + "<span class=\"desc\"></span></a>";
            AdminMenu.mAdminGroupings[g].substring(6, AdminMenu.mAdminGroupings[g].length() - 1);
            dd = dd + "<ul id='admin_" + g + "' class=\"dropdown-menu collapse\" id=\"admin_" + g + "\">";
            String[] menus = AdminMenu.mAdminGroupingMenus[g];
            for (int m = 0; m < menus.length; m++) {
                if (menus[m].contains("AdminDatabase")) {
                    dd = dd + "<li><SUB ADMINDATABASE></li>";
                } else if (menus[m].contains("AdminBackup")) {
                    dd = dd + "<li><SUB ADMINBACKUPS></li>";
                } else if (menus[m].contains("AdminShutdown")) {
                    dd = dd + "<li><SUB ADMINSHUTDOWN></li>";
                } else {
                    if (menus[m].endsWith("AdminSimpleBi")) {
                        Properties props0 = ContextManager.getGlobalProperties(0);
                        if (props0.get("SIMPLEBI") == null) {
                            continue;
                        }
                    }
                    dd = dd + "<li><a class='xadvancedSmaller' href=\"<SUB URLADD>&page=" + menus[m] + "\">" + AdminMenu.mAdminMenuTable.get(menus[m])
                            + "</a></li>";
                }
            }
            // Special handling
            if (g == 0) {
                dd = dd + "<li><SUB sExtraGeneralOptions>";
            }

            if (g == 2) {
                dd = dd + "<li><SUB ADMINLOOKUP></li>";
                dd = dd + "<li><SUB ADMINLDAP></li>";
            }
            dd = dd + "</ul>";
            dd = dd + "</li>";
        }

        dd = dd + "</ul>\n";
        dd = dd + "</li>\n";
        req.mLongTerm.put("SKIN15ADMINMENU", dd);

    }

    /**
     * Builds skin 15's slide-style admin menu. Each grouping gets an indicator whose data-slide-to
     * is the grouping index, and a slide holding its entries; only index 0 is marked active. The
     * result is stored as SKIN15ADMINNAV and SKIN15ADMINPANELS.
     */
    public static void createSkin15AdminSlide(Request req) {
        StringBuffer nav = new StringBuffer();
        StringBuffer panels = new StringBuffer();
        for (int g = 0; g < AdminMenu.mAdminGroupings.length; g++) {
            nav.append("<li data-target=\"#carousel-example-generic\" data-slide-to=\"" + g + "\"");

            if (g == 0) {
                nav.append(" class=\"active\"");
            }
            nav.append("><a href=\"#\"><span class=\"hidden-xs desc\">" + AdminMenu.mAdminGroupings[g] + "</span></a></li>\n");

            panels.append("<div class=\"item");
            if (g == 0) {
                panels.append(" active");
            }
            panels.append("\"><div class=\"embed-responsive embed-responsive-16by9\">");

            String[] menus = AdminMenu.mAdminGroupingMenus[g];
            for (int m = 0; m < menus.length; m++) {
                if (menus[m].contains("AdminDatabase")) {
                    panels.append("<div class=admincarousel>  <SUB ADMINDATABASE> </div>");
                } else if (menus[m].contains("AdminBackup")) {
                    panels.append("<div class=admincarousel>  <SUB ADMINBACKUPS> </div>");
                } else if (menus[m].contains("AdminShutdown")) {
                    panels.append("<div class=admincarousel>  <SUB ADMINSHUTDOWN> </div>");
                } else {
                    if (menus[m].endsWith("AdminSimpleBi")) {
                        Properties props0 = ContextManager.getGlobalProperties(0);
                        if (props0.get("SIMPLEBI") == null) {
                            continue;
                        }
                    }
                    panels.append("<div class=admincarousel>  <li><a HREF=\"<SUB URLADD>&page=" + menus[m] + "\">" + AdminMenu.mAdminMenuTable.get(menus[m])
                            + "</a></li> </div>");
                }
            }

            // Special handling
            if (g == 0) {
                panels.append("<div class=admincarousel><SUB sExtraGeneralOptions> </div>");
            }

            if (g == 2) {
                panels.append("<div class=admincarousel><SUB ADMINLOOKUP> </div>");
                panels.append("<div class=admincarousel><SUB ADMINLDAP> </div>");
            }

            panels.append("</div></div>\n");
        }
        // Opening <li> tags are removed and closing ones turned into <br>, so each entry ends in a
        // line break inside its slide. <SUB> placeholders are still unexpanded at this point, so
        // only the tags written in this method are affected.
        String str = Util.replaceString(panels.toString(), "<li>", "");
        str = Util.replaceString(str, "</li>", "<br>");
        req.mLongTerm.put("SKIN15ADMINNAV", "<ol class=\"carousel-indicators navbar-carousel-indicators h-divided\">\n" + nav.toString() + "</ol>\n");
        req.mLongTerm.put("SKIN15ADMINPANELS", str);

    }

    /*
     * Used in skin 11
     */
    public static String createAccordionAdminMenu(Request req) {
        // The accordion starts fully collapsed (collapsible, with no active section), and each
        // grouping becomes a heading plus a block of plain links. The top entry's link is #, with
        // the admin page only in an "old" attribute, so the separate show-all link is what opens
        // the full admin page.
        StringBuffer sb = new StringBuffer();
        sb.append("<script>    "
                + "jQuery(function() {    "
                + "jQuery( \"#adminAccordion\" ).accordion({XheightStyle: \"content\", collapsible: true, active: false});    "
                + "});    </script>");
        sb.append("<style>.grouping a { padding:3px 0px;}</style>");
        sb.append("<ul id=\"menu\" class=\"menuAdminOptions\">");
        sb.append("<li><a href=# old=\"<SUB URLADD>&page=com.other.AdminMenu\"><SUB sAdminMenu></a>");
        sb.append("  <div class=\"dropdown_1column xalign_right\" style='width: 250px; Xpadding: 2px;'>");
        sb.append("  <a style=\"text-align:right;color:#bbbbbb;padding: 4px;\" HREF=\"<SUB URLADD>&page=com.other.AdminMenu\"><SUB sNotifyShowAll></a>");
        sb.append("  <div id=adminAccordion>");

        for (int g = 0; g < AdminMenu.mAdminGroupings.length; g++) {
            sb.append("<h3 style='margin:0px 0px'>" + AdminMenu.mAdminGroupings[g] + "</h3>");
            sb.append("<div class=grouping>");

            String[] menus = AdminMenu.mAdminGroupingMenus[g];
            for (int m = 0; m < menus.length; m++) {
                if (menus[m].contains("AdminDatabase")) {
                    sb.append("  <SUB ADMINDATABASE>");
                } else if (menus[m].contains("AdminBackup")) {
                    sb.append("  <SUB ADMINBACKUPS>");
                } else if (menus[m].contains("AdminShutdown")) {
                    sb.append("  <SUB ADMINSHUTDOWN>");
                } else {
                    if (menus[m].endsWith("AdminSimpleBi")) {
                        Properties props0 = ContextManager.getGlobalProperties(0);
                        if (props0.get("SIMPLEBI") == null) {
                            continue;
                        }
                    }
                    sb.append("  <a style=\"xpadding: 2px;\" HREF=\"<SUB URLADD>&page=" + menus[m] + "\">" + AdminMenu.mAdminMenuTable.get(menus[m]) + "</a>");
                }
            }

            // Special handling
            if (g == 0) {
                sb.append("<SUB sExtraGeneralOptions>");
            }

            if (g == 2) {
                sb.append("<SUB ADMINLOOKUP>");
                sb.append("<SUB ADMINLDAP>");
            }

            sb.append("</div>");
        }

        sb.append("</div>");
        sb.append("</li>");
        sb.append("</ul>\n");

        return sb.toString();
    }

    public static void setUpLoginPage(Request req) {
        // Prepares the login page shown after a failed sign-in. It drops a suspect login from
        // mCurrent and adds the email-password and create-user links when those track 0 options
        // are set. It blanks the login image, language options and help links according to the
        // properties and accessibility mode.
        Properties props = ContextManager.getGlobalProperties(0);

        checkServerSideScripting(req);
        if (props.get("emailPassword") != null) {
            req.mLongTerm.put("emailPasswordLink", "<SUB sEmailPasswordText>");
        }

        if (props.get("createUserFromLoginPage") != null) {
            req.mLongTerm.put("createUserFromLoginPageLink", "<SUB sCreateUserFromLoginPageText>");
        }
        ChangeLanguage.setChangeLanguageString(req);

        Properties props0 = ContextManager.getGlobalProperties(0);
        if ("1".equals(props0.get("disableIMAGE"))) {
            req.mLongTerm.put("LOGINIMAGE", " ");
        }

        // Language links on the login page
        if (props.get("enableLanguageLinks") == null) {
            req.mLongTerm.put("languageOptions", " ");
        }

        if (ContextManager.isAccessible(req)) {
            req.mLongTerm.put("sTrialHelpLink", " ");
            req.mLongTerm.put("sHelpLink", " ");
        }
    }

    /*
     * Check for possible html injection. Note if inline JS used then this won't get
     * caught.
     */
    public static void checkServerSideScripting(Request req) {
        // Only the login parameter in mCurrent is examined. Any of the twelve listed characters
        // removes it, so "o'brien" or "anne-marie" is dropped just as "<b>" is.
        String login = (String) req.mCurrent.get("login");
        if (login == null) {
            return;
        }

        if ((login.indexOf("<") >= 0)
                || (login.indexOf(">") >= 0)
                || (login.indexOf("&") >= 0)
                || (login.indexOf("\"") >= 0)
                || (login.indexOf("\'") >= 0)
                || (login.indexOf("(") >= 0)
                || (login.indexOf(")") >= 0)
                || (login.indexOf("#") >= 0)
                || (login.indexOf("%") >= 0)
                || (login.indexOf(";") >= 0)
                || (login.indexOf("+") >= 0)
                || (login.indexOf("-") >= 0)) {
            req.mCurrent.remove("login");
        }
    }

    /**
     * Rebuilds req.mLongTerm after a successful sign-in. For the tracks in authenticateOk it
     * creates fresh long-term Hashtables, fills them through setupLongTerm and links them through
     * one shared longTermTable keyed by track id. It then points req.mLongTerm at the table of the
     * track the user lands on and stores the session.
     */
    public static void resetLongTermStuff(Request req, String login, Vector authenticateOk, String token) {
        // Set up long term for contexts
        String languageSetAtLogin = null;
        // The language picked on the login form is captured before the long term is replaced, so
        // it can be reapplied afterwards.
        if (req.getAttribute("Language").length() > 0) {
            languageSetAtLogin = req.getAttribute("Language");
        }

        // bm is taken from the request before the loop, so bm.mContextId is the track the sign-in
        // request came in on. That track decides which long term becomes the main one below.
        BugManager bm = ContextManager.getBugManager(req);

        int requestedContext = -1;

        // Should have requested context in the req.mCurrent object
        if (req.mCurrent.get("CONTEXT") != null) {
            // A requested CONTEXT counts only when the user was admitted to that track. Otherwise,
            // or when it is not a number, it stays -1 and the default rules below decide.
            try {
                requestedContext = Integer.parseInt((String) req.mCurrent.get("CONTEXT"));
                if (authenticateOk.contains(new Integer(requestedContext)) == false) {
                    requestedContext = -1;
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }

        // the simpleBI link made at login without a token goes to every track's table too
        Object simpleBiLogin = req.mLongTerm.get("SimpleBiLogin");
        Hashtable longTermTable = new Hashtable();
        Integer lowestContext = null;
        for (int c = 0; c < authenticateOk.size(); c++) {
            Integer i = (Integer) authenticateOk.elementAt(c);

            // getUserType sets mCurrent's CONTEXT back to the request's track. The code clears
            // that parameter before and after setupLongTerm, so each iteration starts and ends
            // without a CONTEXT parameter.
            req.mCurrent.put("LDAP_GETUSERTYPE", "1");
            String type = getUserType(req, login, i.intValue());
            req.mCurrent.remove("CONTEXT");

            // Each track gets a new Hashtable that holds the shared longTermTable, so every
            // track's long term can later reach all the others through the same table.
            req.mLongTerm = new Hashtable();
            req.mLongTerm.put("longTermTable", longTermTable);
            setupLongTerm(req, login, type, i.intValue(), authenticateOk);
            req.mCurrent.remove("CONTEXT");
            longTermTable.put(i, req.mLongTerm);

            // NB NOTE MUST ALWAYS HAVE SET LOWEST CONTEXT
            if (lowestContext == null || i.intValue() < lowestContext.intValue()) {
                lowestContext = i;
            }

            // A token from login gives every track a report link carrying it. Without a token, the
            // link made before sign-in is copied into each track; it was captured above because
            // req.mLongTerm is replaced on each pass.
            if (token != null) {
                Properties props0 = ContextManager.getGlobalProperties(0);
                req.mLongTerm.put("SimpleBiLogin", "<a target='simpleBI' href='" + props0.getProperty("dbReportLink_SBI") + "&TOKEN=" + token
                        + "'>simpleBI</a><p>");
            } else if (simpleBiLogin != null) {
                req.mLongTerm.put("SimpleBiLogin", simpleBiLogin);
            }
        }

        // Reapply the language chosen at login so the user isn't forced back to the
        // platform language
        if (languageSetAtLogin != null) {
            req.mLongTerm.put("Language", languageSetAtLogin);
            ChangeLanguage.setLanguage(req, languageSetAtLogin);
        }

        // Set main long term as the long term for the main context
        req.mLongTerm = (Hashtable) longTermTable.get(new Integer(bm.mContextId));

        // The landing track is the user's default track, else the default configured for the entry
        // track, and a valid requested CONTEXT overrides both. Entering on track 1, admitted to
        // {2, 5} with user default 5, there is no long term for track 1, so the user lands on 5.
        // With user default 7, which is not admitted, it falls back to the lowest admitted track,
        // 2.
        int overrideContext = ContextManager.getDefaultContextId(login);
        if (overrideContext == -1) {
            overrideContext = ContextManager.getDefaultContextId(bm.mContextId);
        }

        if (requestedContext != -1) {
            overrideContext = requestedContext;
            req.mCurrent.put("CONTEXT", "" + requestedContext);
        }

        // The entry track is kept only when its long term exists and it is also the chosen track.
        // Otherwise the global default track is used unless the override names another track. A
        // track the user was not admitted to falls back to lowestContext.
        if (req.mLongTerm != null && overrideContext == bm.mContextId) {
            req.mLongTerm.put("CONTEXT", bm.mContextId);
        } else {
            Integer def = new Integer(ContextManager.getDefaultContextId());

            if (overrideContext != bm.mContextId) {
                def = overrideContext;
            }

            if (authenticateOk.contains(def)) {
                req.mLongTerm = (Hashtable) longTermTable.get(def);
                req.mLongTerm.put("CONTEXT", def);
            } else {
                req.mLongTerm = (Hashtable) longTermTable.get(lowestContext);
                req.mLongTerm.put("CONTEXT", lowestContext);
            }
        }

        // The session is stored only after req.mLongTerm points at the landing track's table.
        SessionTable.putSession(req);
    }

    /**
     * The main sign-in routine behind process and autoAuthenticate. It authenticates and applies
     * the existence, lockout and external-access checks. On success it admits tracks, builds long
     * terms, handles second-factor redirects and runs the target page; on failure it counts the
     * attempt for lockout and prepares the login page. It returns whether the sign-in succeeded,
     * and leaves the chosen page in mCurrent unless DO_NOT_CHANGE_PAGE is set.
     */
    public static boolean login(String login, String password, Request req) {
        Properties props = ContextManager.getGlobalProperties(req);
        String page = "";
        boolean ok = false;
        boolean auth = false;
        BugManager bm = ContextManager.getBugManager(req);
        ConfigInfo ci = ContextManager.getConfigInfo(req);

        boolean enforcePasswordReset = false;

        // With disableLDAP set, a login that authenticates with the AdminUsers.NOPASSWORD marker
        // as its password is let through without the usual password check. Its profile, which must
        // exist in the request's track, is flagged for a password reset and stored.
        boolean ldapDisabled = ContextManager.getGlobalProperties(0).get("disableLDAP") != null;
        if (ldapDisabled && callAuthenticate(req, login, AdminUsers.NOPASSWORD)) {
            enforcePasswordReset = true;
            UserProfile up = bm.getUserProfile(login);
            up.mEnforcePasswordReset = true;
            try {
                bm.storeUser(up);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }

        // The marker itself is never compared as a password: when it is typed in, it becomes the
        // empty string.
        if (password.equals(AdminUsers.NOPASSWORD)) {
            password = "";
        }

        // Called before callAuthenticate because it may set the default authenticationClass that
        // callAuthenticate reads.
        boolean ldapCheck = checkForLdap(req);

        // OLDCURRENT holds the parameters of a request made before signing in. On success they are
        // replayed so the user reaches the page first asked for.
        Hashtable oldCurrent = null;
        if (req != null && req.mLongTerm != null) {
            oldCurrent = (Hashtable) req.mLongTerm.get("OLDCURRENT");
        }

        if (enforcePasswordReset) {
            auth = true;
        } else {
            // always want this check to be run
            auth = callAuthenticate(req, login, password);
        }

        // With debugLogin set, each reason for a failed sign-in is written to the exception
        // handler's message log.
        boolean debugLogin = props.get("debugLogin") != null;
        if (debugLogin && !auth) {
            ExceptionHandler.addMessage("User " + login + " wrong username/password.");
        }

        // if not using ldap, the user must exist in at least one track
        if (ldapCheck == false) {
            // also prevent bad users from trying to log in
            boolean found = false;
            Enumeration e = ContextManager.getContextList();
            while (e.hasMoreElements()) {
                Integer i = (Integer) e.nextElement();
                Hashtable h = ContextManager.getConfigInfo(i.intValue()).getHashtable(ConfigInfo.USERS);
                // With loginIgnoreCase, login is rewritten to the stored spelling in each track
                // checked, and every later step uses the rewritten name.
                if (props.get("loginIgnoreCase") != null) {
                    String actual = getUserIgnoreCase(login, h);
                    if (actual != null) {
                        login = actual;
                    }
                }

                String userInfo = (String) h.get(login);
                if (userInfo != null) {
                    found = true;
                    break;
                }
            }

            if (found == false) {
                auth = false;
                if (debugLogin) {
                    ExceptionHandler.addMessage("User " + login + " not found in tracks");
                }
            }
        }

        // lockoutAttempts stays -1, which disables lockout, when the property is missing or not an
        // integer; 0 or a negative value also disables it.
        int lockoutAttempts = -1;
        try {
            // Be able to determine number of unsuccessful login attempts needed to lock
            // out users
            lockoutAttempts = Integer.parseInt((String) props.get("lockoutAttempts"));
        } catch (Exception ex) {
        }

        // check if user has unsuccessful log in attempts restricted
        if (lockoutAttempts > 0) {
            // check for user's existence and if user profile is there
            UserProfile up = bm.getUserProfile(login);

            // A locked-out profile fails even with the right password, and the failure path below
            // counts this attempt too.
            if (up != null) {
                // if user is locked
                if (up.mLockedOut) {
                    auth = false;
                    if (debugLogin) {
                        ExceptionHandler.addMessage("User " + login + " locked out");
                    }
                }
            }
        }

        // Tracks the externally authenticated user may access
        Vector externalAuthentication = null;
        boolean externalAuthenticationAll = false;
        // The external hookup can restrict track access. A null answer leaves access to the usual
        // rules, and an empty Vector without EXTERNAL_AUTHENTICATION_ALL fails the sign-in. A
        // non-empty Vector limits admission in the loop below to the tracks it lists.
        if (req.mLongTerm.get(EXTERNAL_AUTHENTICATION) != null) {
            externalAuthentication = (Vector) HookupManager.getInstance().callHookup("com.other.Login.getTrackAccess", req, login);
            req.mCurrent.put(EXTERNAL_AUTHENTICATION_TRACKS, externalAuthentication);

            if (externalAuthentication != null && externalAuthentication.contains(EXTERNAL_AUTHENTICATION_ALL)) {
                externalAuthenticationAll = true;
            }
        }
        if (externalAuthentication != null && externalAuthentication.isEmpty() && !externalAuthenticationAll) {
            auth = false;
            if (debugLogin) {
                ExceptionHandler.addMessage("User " + login + " has no track access");
            }
        }

        // In install mode nothing below runs, so ok stays false and the failure path prepares the
        // login page even for correct credentials.
        if (auth && !BugTrack.mInstallMode) {
            String requestedPage = (String) req.mCurrent.get("page");

            if (oldCurrent != null) {
                String oldRequestedPage = (String) oldCurrent.get("page");
                // A page saved in OLDCURRENT wins over the current one, and its parameters, except
                // sessionId, are copied into mCurrent. A saved Logout page becomes the main page,
                // so signing in does not log the user straight out.
                if (oldRequestedPage != null) {
                    requestedPage = oldRequestedPage;
                    // don't carry over sessionId from previous request
                    oldCurrent.remove("sessionId");

                    Enumeration e = oldCurrent.keys();
                    while (e.hasMoreElements()) {
                        Object key = e.nextElement();
                        req.mCurrent.put(key, oldCurrent.get(key));
                    }

                    if (req.mCurrent.get("page").equals("com.other.Logout")) {
                        req.mCurrent.put("page", ServerConstants.MAINPAGE);
                        requestedPage = ServerConstants.MAINPAGE;
                    }
                }
            }

            // When no page, or the Login page itself, was requested, the main page is the target
            // and is also recorded as origPage.
            if (requestedPage != null && !requestedPage.equals("com.other.Login")) {
                page = requestedPage;
            } else {
                page = ServerConstants.MAINPAGE;

                req.mCurrent.put("origPage", page);
            }

            // Vector of the contexts we successfully logged into
            Vector authenticateOk = new Vector();

            Enumeration e = ContextManager.getContextList();
            while (e.hasMoreElements()) {
                Integer i = (Integer) e.nextElement();

                // A track is admitted in one of three ways. It can come through the external track
                // list, or through custom authentication, which admits every track. Otherwise the
                // track's own password check decides, and that check is skipped when a password
                // reset is being enforced.
                if (externalAuthentication != null) {
                    if (externalAuthenticationAll || externalAuthentication.contains(i)) {
                        UserProfile up = ContextManager.getBugManager(i.intValue()).getUserProfile(login);

                        // addMessageToLdapLog is defined locally
                        addMessageToLdapLog("Login - user " + login + " authenticated, found profile for " + (up != null ? up.mLoginId : null));

                        // A stored login that matches ignoring case replaces the typed one for all
                        // later tracks and for the session, and that existing profile is marked
                        // mAutoCreated. Otherwise a new profile is initialised and handed to the
                        // NewUserProfile hookup.
                        String existingUsername = getUserIgnoreCase(login,
                                ContextManager.getConfigInfo(i.intValue()).getHashtable(ConfigInfo.USERS));

                        addMessageToLdapLog("Login - user " + login + " authenticated, existing user ID: " + existingUsername);
                        if (existingUsername != null) {
                            // If access via ldap, then username in tracks may diff from that entered
                            login = existingUsername;
                            up = ContextManager.getBugManager(i.intValue()).getUserProfile(existingUsername);
                            up.mAutoCreated = true;
                            addMessageToLdapLog("Login - user " + login + " authenticated, updated profile using existing user ID: " + up.mLoginId);
                        }

                        if (existingUsername != null && up != null) {
                            addMessageToLdapLog("Login - user " + login + " authenticated, using existing user profile: " + up.mLoginId);
                            HookupManager.getInstance().callHookup("com.other.Login.ExistingUserProfile", req, up);
                        } else {
                            addMessageToLdapLog("Login - user " + login + " authenticated, creating new user profile: " + login);
                            up = new UserProfile(i.intValue());
                            up.init(login);
                            HookupManager.getInstance().callHookup("com.other.Login.NewUserProfile", req, up);
                        }

                        authenticateOk.addElement(i);
                    } else {
                        // In tracks the external list does not grant, an auto-created user loses
                        // its USERS entry, so it no longer authenticates there, while its profile
                        // is kept. A profile not marked mAutoCreated is left alone.
                        BugManager trackBm = ContextManager.getBugManager(i.intValue());
                        ConfigInfo trackCi = ContextManager.getConfigInfo(i.intValue());
                        Hashtable users = trackCi.getHashtable(ConfigInfo.USERS);
                        UserProfile up = trackBm.getUserProfile(login);
                        if (up != null && up.mAutoCreated) {
                            try {
                                // remove old track, do NOT remove user profile
                                users.remove(login);
                                trackCi.updateHashtable(ConfigInfo.USERS, users);
                            } catch (Exception ex) {
                                ExceptionHandler.handleException(ex);
                            }
                        }
                    }

                } else if (req.mLongTerm.get(CUSTOM_AUTHENTICATION) != null) {
                    // Everyone logs into everything
                    authenticateOk.addElement(i);
                } else {
                    // An enforced reset already passed authentication with the marker, so every
                    // track is admitted without rechecking the password.
                    if (enforcePasswordReset || authenticate(login, password, i.intValue()))

                    {
                        authenticateOk.addElement(i);
                    }
                }
            }

            String token = null;
            Properties props0 = ContextManager.getGlobalProperties(0);
            // For logins other than "admin", when enable_SBI is set, a report token is fetched
            // once per long term. "Token Needed" stands until a token arrives, and the token also
            // fills SimpleBiToken. With noSimpleBiToken, the link carries no token and the token
            // key is set to a single space. Only whether a token arrived is printed, never its
            // value.
            if (props0.get("enable_SBI") != null && login != null && !"admin".equals(login)) {
                if (req.mLongTerm.get("SimpleBiToken") == null) {
                    if (props0.get("noSimpleBiToken") == null) {
                        token = SimpleBiToken.getToken(login);
                        System.out.println("SimpleBiToken: " + (token != null ? "received" : "none"));
                        req.mLongTerm.put("SimpleBiLogin", "Token Needed");
                        if (token != null) {
                            req.mLongTerm.put("SimpleBiToken", token);
                            req.mLongTerm.put("SimpleBiLogin", "<a href='" + props0.getProperty("dbReportLink_SBI") + "&TOKEN=" + token
                                    + "'>simpleBI</a><p>");
                        }
                    } else {
                        req.mLongTerm.put("SimpleBiToken", " ");
                        req.mLongTerm.put("SimpleBiLogin", "<a href='" + props0.getProperty("dbReportLink_SBI") + "'>simpleBI</a><p>");
                    }
                }
            }

            // After this call req.mLongTerm is the landing track's table, so the rest of login
            // works on it. If that track differs from the entry track, bm and ci are fetched again
            // for it.
            resetLongTermStuff(req, login, authenticateOk, token);

            if (!req.getAttribute("CONTEXT").equals("" + bm.mContextId)) {
                bm = ContextManager.getBugManager(req);
                ci = ContextManager.getConfigInfo(req);
            }

            req.mLongTerm.put("lastPasswordUsed", password);

            // These three calls and checkOverUserLimits walk longTermTable, so they must follow
            // resetLongTermStuff.
            checkForEnterprise(req);
            addLdapToDropdown(req);
            addLookupToDropdown(req);

            // Check if over user limits
            checkOverUserLimits(req);

            if (debugLogin) {
                ExceptionHandler.addMessage("User " + login + ": sending to " + page);
            }

            // A pending second factor takes over. The page becomes whatever mCurrent names after
            // the set-up call, and oldCurrent is dropped so the replay further down does not run.
            if (setupMfa(req)) {
                page = (String) req.mCurrent.get("page");
                oldCurrent = null;
            }

            // Only run the page action when no action loop is being prevented
            if (req.mCurrent.get("PreventActionLoop") == null) {
                // The target page's Action runs inside this sign-in request, once the session and
                // long terms exist.
                Action a = HttpHandler.getInstance().getAction(page);
                a.process(req);
            }

            ok = true;

            // The profile comes from the landing track's long term, where setupLongTerm put it.
            // With lockout enabled, its failed-attempt history is cleared and stored.
            UserProfile up = (UserProfile) req.mLongTerm.get(REQ_USERPROFILE);

            // store User Profile if unsuccessful login attempts is greater than zero
            if (lockoutAttempts > 0) {
                // clear out all instances of unsuccessful login attempts
                up.clearUnsuccesfulLoginAttempts();

                // try to write information to db.
                try {
                    // user profile is already in bm memory but call storeUser so needs to get
                    // stored in db.
                    bm.mUserStorageHelper.storeUser(up);
                    bm.addUserProfile(up);
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        }

        if (ok == false) {
            // Failure path: the default page is shown with the invalid-login message and the login
            // page set-up.
            page = HttpHandler.getInstance().mDefault;
            req.mCurrent.put("ERROR", "<SUB sInvalidLogin>");

            setUpLoginPage(req);
            String redirect = (String) props.get("alternateLogin");

            // if user does not login correctly and more than one unsuccessful log in
            // attempts per user is allowed.
            if (lockoutAttempts > 0) {
                // check if unsuccessful login attempts is allowed
                UserProfile up = bm.getUserProfile(login);

                // if user exists
                if (up != null) {
                    // Each failure is recorded with its time, and the profile is locked when
                    // numberOfUnsuccessfulLoginAttempts reaches lockoutAttempts. With
                    // lockoutAttempts 3, the first two failures log attempts 1 and 2. The third
                    // sets mLockedOut and replaces the error with the lockout message.
                    Date attempt = new Date();
                    up.addUnsuccessfulLoginAttempt(attempt);
                    if (up.numberOfUnsuccessfulLoginAttempts() >= lockoutAttempts) {
                        up.mLockedOut = true;

                        AdminLogger.addMessage(req, "userSessions", "Locked out after " + lockoutAttempts + " attempts -");
                    } else {
                        up.mLockedOut = false;
                        AdminLogger.addMessage(req, "userSessions", "Unsuccessful login attempt # " + up.numberOfUnsuccessfulLoginAttempts()
                                + ", will lock out after " + lockoutAttempts + " attempts -");
                    }

                    try {
                        bm.mUserStorageHelper.storeUser(up);
                        bm.addUserProfile(up);
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }

                    // send back to login page
                    if (up.mLockedOut) {
                        AdminLogger.addMessage(req, "userSessions", "user locked out, sending back to login page");
                        req.mCurrent.put("ERROR", "<b><SUB sUserLockoutMessage></b>");
                    }
                }
            }
            // populateRedirect receives the alternateLogin property, which is null when none is
            // configured.
            Logout.populateRedirect(redirect, req);
        } else {
            if (req.mCurrent.get("remember") != null) {
                // The remember cookie holds "login,password" with each byte shifted up by 4, then
                // URL-encoded; autoAuthenticate reverses the shift. The cookie is marked HttpOnly
                // and given a far-future expiry.
                String cookieString = shiftRememberCookie(login + "," + password, 4);
                cookieString = UrlEncoder.encode(cookieString);
                req.mHttpHeaders.addElement("Set-Cookie: Login=" + cookieString + "; Path=/; Version=1; Expires=Fri, 01-Jan-2038 01:01:01 GMT; HttpOnly");
            }

            // On success the saved parameters are copied again and the request chain is processed
            // for them, after the target page's Action has already run above. page then becomes
            // whatever the chain left in mCurrent.
            if (oldCurrent != null) {
                // don't carry over sessionId from previous request
                oldCurrent.remove("sessionId");

                Enumeration e = oldCurrent.keys();
                while (e.hasMoreElements()) {
                    Object key = e.nextElement();
                    req.mCurrent.put(key, oldCurrent.get(key));
                }

                if (req.mCurrent.get("page").equals("com.other.Logout")) {
                    req.mCurrent.put("page", ServerConstants.MAINPAGE);
                }

                HttpHandler.getInstance().processChain(req);
                page = (String) req.mCurrent.get("page");
            }
        }

        // Unless DO_NOT_CHANGE_PAGE is present, the chosen page is written back so the caller
        // renders it.
        if (req.mCurrent.get(Login.DO_NOT_CHANGE_PAGE) == null) {
            req.mCurrent.put("page", page);
        }

        // The profile is looked up in bm's track; a positive mDefReportId runs that report
        // whenever authentication passed.
        UserProfile up = bm.getUserProfile(login);

        if (auth && up != null && up.mDefReportId > 0) {
            tryDefaultReport(req);
        }

        // Logged in sucessfully to at least one context
        if (ok) {
            AdminLogger.addMessage(req, "userSessions", "Logged in -");
        }

        return ok;
    }

    /**
     * Runs the user's default report in place of the page. mCurrent is rewritten to the Report
     * page, with rs set to the report id and run set to "1", and the request chain is processed
     * again. A report id the manager cannot parse is reported as a message, and a null report
     * leaves the request unchanged.
     */
    public static void tryDefaultReport(Request req) {
        BugManager bm = ContextManager.getBugManager(req);
        UserProfile up = (UserProfile) req.mLongTerm.get(REQ_USERPROFILE);

        ReportStruct rs = null;
        try {
            rs = bm.getReport(up.mDefReportId);
        } catch (NumberFormatException nfe) {
            // Unable to parse report number [] for report detected
            ExceptionHandler.addMessage("Could not select report: [" + up.mDefReportId + "]");
        }

        if (rs != null) {
            req.mCurrent.put("M_INDEX", " ");
            req.mCurrent.put("M_CUST", " ");
            req.mCurrent.put("page", "com.other.Report");
            req.mCurrent.put("rs", "" + up.mDefReportId);
            req.mCurrent.put("run", "1");

            HttpHandler.getInstance().processChain(req);
        }
    }

    /**
     * Lists <SUB> placeholders for the fields in the track's field order that the user's groups
     * may see. Keys that are not non-negative integers are skipped. A number above 100 gives <SUB
     * customN> with N = field - 100, so 105 gives custom5; NOTIFYLISTi gives its Search variant,
     * and other built-ins are dropped when disabled. The order follows the Hashtable's
     * enumeration, not the field order values.
     */
    public static String getFilterFieldList(Request req) {
        Properties props = ContextManager.getGlobalProperties(req);
        StringBuffer sb = new StringBuffer();
        Hashtable h_fieldOrder = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.FIELDORDER);

        Vector groupNames = (Vector) req.mLongTerm.get("group");
        Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);

        Enumeration e = h_fieldOrder.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            int field = -1;
            try {
                field = Integer.parseInt(key);
            } catch (Exception ex) {
            }

            if (field < 0) {
                continue;
            }

            String val = NewBug.controlVal(req, field, groups, fieldControl, null, false);
            if (val != null && val.equals(AdminFieldControl.HIDDEN)) {
                continue;
            }

            if (field > 100) {
                sb.append("\n  <SUB custom" + (field - 100) + ">");
            } else if (field == MainMenu.NOTIFYLISTi) {
                sb.append("\n  <SUB builtin" + field + "Search>");
            } else {
                if (AdminFieldOrder.defaultFieldDisabled(props, new Integer(field))) {
                    continue;
                }

                sb.append("\n  <SUB builtin" + field + ">");
            }
        }

        return sb.toString();
    }

    /**
     * Fills req.mLongTerm for one track: identity keys, the user profile, the skin choice,
     * track-switch menus, create and bulk-update visibility, and admin or read-only headers. It
     * also sets security filters, the default filter and optional settings. type is the user type
     * for this track and authenticateOk holds the admitted tracks; tracks where the user has no
     * profile are removed from it here.
     */
    private static void setupLongTerm(Request req, String login, String type, int contextId, Vector authenticateOk) {
        Properties props = ContextManager.getGlobalProperties(contextId);
        ConfigInfo ci = ContextManager.getConfigInfo(contextId);
        BugManager bm = ContextManager.getBugManager(contextId);

        // Initialize the Long Term Variables
        req.mLongTerm.put("login", login);
        req.mLongTerm.put("CONTEXT", new Integer(contextId));

        req.mLongTerm.put("encodedLogin", UrlEncoder.encode(login));
        req.mLongTerm.put("VALIDSESSION", "1");

        // need to put existing user name into the Profile info
        String existingUsername = Login.getUserIgnoreCase(login, ci.getHashtable(ConfigInfo.USERS));
        if (existingUsername != null) {
            // If access via ldap, then username in tracks may diff from that entered
            login = existingUsername;
            req.mLongTerm.put("login", login);
            req.mCurrent.put("login", login);
            req.mLongTerm.put("encodedLogin", UrlEncoder.encode(login));
        }

        UserProfile up = bm.getUserProfile(login);
        req.mLongTerm.put("logintag", UserProfile.getTagString(login, contextId));
        req.mLongTerm.put("usertag", UserProfile.getTagOnly(login, contextId));

        // An existing profile may be replaced by the ExistingUserProfile hookup's answer.
        // Otherwise a new profile is built for bm's track and stored, unless the NewUserProfile
        // hookup returns one to use instead, which is then not stored here.
        if (existingUsername != null && up != null) {
            Object ret = HookupManager.getInstance().callHookup("com.other.Login.ExistingUserProfile", req, up);
            if (ret != null) {
                up = (UserProfile) ret;
            }
        } else {
            up = new UserProfile(bm.mContextId);
            up.init(login);
            Object ret = HookupManager.getInstance().callHookup("com.other.Login.NewUserProfile", req, up);
            if (ret == null) {
                try {
                    bm.storeUser(up);
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            } else {
                up = (UserProfile) ret;
            }
        }

        up.updatePreferenceStrings(req);

        Vector groupNames = up.getGroups();

        // disable dashboard if the user's groups can't see it
        if (Group.groupsCanSeeDashboard(req, groupNames) == false) {
            disableDashboard(req);
        }

        req.mLongTerm.put(REQ_USERPROFILE, up);

        // The skin is "SKIN" plus skinNo, so skinNo 15 gives "SKIN15", and it defaults to "SKIN1".
        // Accessibility mode forces "SKIN12" and switches forms to plain submit buttons.
        String mySkin = "SKIN1";
        if (props.getProperty("skinNo") != null) {
            mySkin = "SKIN" + (String) props.get("skinNo");
        }

        if (ContextManager.isAccessible(req)) {
            // Note REMOVED values for ACC_OVERRIDE
            mySkin = "SKIN12";
            req.mLongTerm.put("ACC_OVERRIDE", "REMOVED");

            // no summary link
            req.mLongTerm.put("sShowSummaryLink", " ");

            req.mLongTerm.put("sMenuSep", "");

            req.mLongTerm.put("FORM_SUBMIT_TYPE", "submit");
            req.mLongTerm.put("FORM_SUBMIT_ALT", "value");

            req.mLongTerm.put("oldFilterMenu", "1");
        } else {
            req.mLongTerm.remove("ACC_OVERRIDE");
            req.mLongTerm.remove("sShowSummaryLink");
            req.mLongTerm.put("FORM_SUBMIT_TYPE", "image");
            req.mLongTerm.put("FORM_SUBMIT_ALT", "alt");
        }

        // Create the Milonic Javascript List of Contexts
        Hashtable byTitle = new Hashtable();

        // Tracks are grouped by title, with ids taken in sorted order, so tracks sharing a title
        // are listed together.
        Enumeration e = new SortedEnumeration(authenticateOk.elements());
        while (e.hasMoreElements()) {
            Integer key = (Integer) e.nextElement();

            Context otherContext = ContextManager.getInstance().getContext(key.intValue());
            String title = otherContext.getTitleOrBugString();

            Vector v = (Vector) byTitle.get(title);
            if (byTitle.get(title) == null) {
                v = new Vector();
            }

            v.addElement(key);
            byTitle.put(title, v);
        }

        StringBuffer sb = new StringBuffer();
        StringBuffer homeList = new StringBuffer();
        StringBuffer skin15SwitchContextRows = new StringBuffer();

        StringBuffer skin11Context = new StringBuffer("<div class=\"col_1\"><h2 style='margin:4px'><SUB sTrack></h2><ul class=\"greybox\">");
        StringBuffer skin11ContextNew = new StringBuffer("<div class=\"col_1\"><h2 style='margin:4px'><SUB sAction></h2>");
        skin11ContextNew.append("<a class=\"iPad\" href=\"#\" onclick=\"iPadMenuClose(this);\"></a>");
        skin11ContextNew.append("<ul class=\"simple rounded-corners-padding\">");

        Vector contextsToRemove = new Vector();

        int contextCount = 0;

        Enumeration titles = new SortedEnumeration(byTitle.keys(), false);
        while (titles.hasMoreElements()) {
            String title = (String) titles.nextElement();
            Vector keys = (Vector) byTitle.get(title);

            for (int index = 0; index < keys.size(); index++) {
                Integer key = (Integer) keys.elementAt(index);

                String current = "";

                // check to see if they have create access to this context
                Request temp = new Request();
                // A scratch request pinned to this track is used for the group create-rights check
                // below.
                temp.mLongTerm.put("CONTEXT", "" + key);

                // A track where the user has no profile is queued for removal from authenticateOk
                // and gets no menu entries. The removal waits until the loop ends.
                BugManager bm2 = BugManager.getInstance(key.intValue());
                UserProfile otherUp = bm2.getUserProfile(up.mLoginId);
                if (otherUp == null) {
                    Vector externalAuthentication = null;
                    externalAuthentication = (Vector) req.mCurrent.get(EXTERNAL_AUTHENTICATION_TRACKS);

                    if (externalAuthentication == null) {
                        externalAuthentication = new Vector();
                    }

                    boolean remove = true;
                    if (externalAuthentication != null && !externalAuthentication.contains(EXTERNAL_AUTHENTICATION_ALL)
                            && externalAuthentication.contains(new Integer(contextId))) {
                    }

                    if (remove) {
                        contextsToRemove.addElement(key);
                        ExceptionHandler.addMessage("User " + login + " not being logged into track " + key + " because user profile is missing?");
                        continue;
                    }
                }
                Vector otherTrackGroupNames = otherUp.getGroups();

                // The current track is marked with " *" in every list.
                if (key.intValue() == contextId) {
                    current = " *";
                }

                contextCount++;

                Context otherContext = ContextManager.getInstance().getContext(key.intValue());
                String thingList = null;

                thingList = otherContext.getTitleOrBugString();

                // Each admitted track gets a home-list menu item, a skin 11 list item and a skin
                // 15 row. Rows gain create and search buttons, plus an admin button for admins,
                // only where the user's groups may create issues.
                homeList.append("aI(\"text=<nobr>" + thingList + current + ";url=<SUB URLADDWITHOUTCONTEXT>&page=com.other.MainMenu&CONTEXT=" + key
                        + ";\");");

                skin11Context.append("<li><a href=\"<SUB URLADDWITHOUTCONTEXT>&page=com.other.MainMenu&CONTEXT=" + key + "\">" + thingList + current
                        + "</a></li>\n");

                skin15SwitchContextRows.append("<div style='clear:both;' class='col-xs-8 col-sm-4 col-md-4 col-lg-4'>");
                skin15SwitchContextRows.append("<a class='normal-td' href=\"<SUB URLADDWITHOUTCONTEXT>&page=com.other.MainMenu&CONTEXT=" + key
                        + "\"><i class=\"fa fa-arrow-circle-right skinColor" + otherContext.mContextId + "\"  style=\"font-size: 1.2em;padding-right:10px;\"></i>"
                        + thingList + current + "</a>");
                skin15SwitchContextRows.append("</div>");

                // For report builders to jump to their other tracks
                if (ContextManager.getGlobalProperties(0).get("disableTrackCreateChoices") == null) {
                    if (SkinManager.getInstance().canCreate(otherTrackGroupNames, key.intValue())) {
                        if (Group.groupsCanCreateNewIssues(temp, otherTrackGroupNames)) {
                            String createNewThing = otherContext.getLanguageStringConverted("sCreateNewBug", req) + current;

                            // no create option for the context we are logged in to
                            if (key.intValue() != contextId) {
                                sb.append("aI(\"text=<nobr>" + createNewThing + "</nobr>;url=<SUB URLADDWITHOUTCONTEXT>&page=com.other.NewBug&CONTEXT=" + key
                                        + ";\");");
                            }

                            skin11ContextNew
                                    .append("<li><a href=\"<SUB URLADDWITHOUTCONTEXT>&page=com.other.NewBug&CONTEXT=" + key + "\">"
                                            + "<img style=\"border:0;vertical-align: middle;\" src=\"com/other/img/rightArrow.png\">" + "&nbsp;&nbsp;"
                                            + createNewThing + "</a></li>\n");

                            skin15SwitchContextRows.append("<div class='col-xs-4 col-sm-4 col-md-4 col-lg-4 hidden-xs'>");
                            skin15SwitchContextRows.append("<a class='normal-td' href=\"<SUB URLADDWITHOUTCONTEXT>&page=com.other.NewBug&CONTEXT=" + key
                                    + "\"><i class=\"fa fa-plus-circle skinColor" + otherContext.mContextId + "\" style=\"font-size: 1.2em;padding-right:10px;\"></i>"
                                    + createNewThing + "</a>");
                            skin15SwitchContextRows.append("</div>");

                            skin15SwitchContextRows
                                    .append("<div style='text-align:right;' class='col-xs-4 col-sm-4 col-md-4 col-lg-4 '>");
                            skin15SwitchContextRows.append("<a class='btn btn-default btn-sm' href=\"<SUB URLADDWITHOUTCONTEXT>&page=com.other.Filter&CONTEXT=" + key
                                    + "\"><i class=\"fa fa-search\"></i></a>");

                            // extra link to admin screens for those admins who have multiple
                            // contexts
                            if (ADMINSTRING.equals(type)) {
                                skin15SwitchContextRows
                                        .append("<a style='margin-left:4px;' class='btn btn-default btn-sm' href=\"<SUB URLADDWITHOUTCONTEXT>&page=com.other.AdminMenu&CONTEXT="
                                                + key
                                                + "\"><i class=\"fa fa-wrench\"></i></a><div style='color:#666;display:inline-block;width:20px;text-align:right;'>"
                                                + key + "</div>");
                            }
                            skin15SwitchContextRows.append("</div>");
                        }
                    }
                }
                skin15SwitchContextRows.append("</tr>");
            }
        }

        // Removing the queued tracks shrinks authenticateOk for the tab and filter lists below and
        // for the caller.
        if (contextsToRemove.isEmpty() == false) {
            for (int i = 0; i < contextsToRemove.size(); i++) {
                Object toRemove = contextsToRemove.elementAt(i);
                authenticateOk.removeElement(toRemove);
            }
        }

        Properties props0 = ContextManager.getGlobalProperties(0);
        // Only the skin in use gets its menus built: skins 11 and 13 get the switch-context block
        // and drops, and 6 and 7 get the create and home lists unless stopMenuContextLists is set.
        // Skin 14 gets the mega menu, and 15 and 20 get the skin 15 menus. Other skins get the
        // skin 15 and skin 11 placeholders blanked.
        if ("SKIN11".equals(mySkin) || "SKIN13".equals(mySkin)) {
            skin11Context.append("</ul></div>");
            skin11ContextNew.append("</ul></div>");
            req.mLongTerm.put("skin11SwitchContext", skin11Context.toString() + skin11ContextNew.toString());

            createSkin11Drops(req, contextCount);
        }

        // ability to hide context drop down
        if ("SKIN6".equals(mySkin) || "SKIN7".equals(mySkin)) {
            if (props0.get("stopMenuContextLists") == null) {
                req.mLongTerm.put("skin6Create", sb.toString());
                req.mLongTerm.put("skin6HomeList", homeList.toString());

                if (contextCount > 1) {
                    req.mLongTerm.put("SKIN6_TRACKLIST", "aI(\"align=center;text=<nobr><SUB sOtherTracks>;showmenu=TRACKLIST;\");");
                }
            }
        }

        if ("SKIN14".equals(mySkin)) {
            skin14Stuff(req);
            req.mLongTerm.put("MENUGROUPSDIV", " ");
        }

        if ("SKIN20".equals(mySkin)) {
            req.mLongTerm.put("SKIN20HEADERTOP", "<SUB SKIN20MAIN>");
        }

        if ("SKIN15".equals(mySkin) || "SKIN20".equals(mySkin)) {
            skin15Stuff(req);
            req.mLongTerm.put("skin15SwitchContextRows", skin15SwitchContextRows.toString());
            req.mLongTerm.put("MENUGROUPSDIV", " ");
            setSkin15Search(req, props);
        } else {
            req.mLongTerm.put("SKIN15_NAVSPACE", " ");
            req.mLongTerm.put("sJS_MEGANAVBAR", " ");
            req.mLongTerm.put("notSkin15CommentStart", "<!--");
            req.mLongTerm.put("notSkin15CommentEnd", "-->");
        }

        if (!"SKIN11".equals(mySkin) && !"SKIN13".equals(mySkin)) {
            req.mLongTerm.put("SKIN11STYLE", " ");
        }

        // With ServerConstants.PASSIT set, the navbar and bootstrap script placeholders are
        // blanked for every skin.
        if (ServerConstants.PASSIT)
        {
            req.mLongTerm.put("sJS_MEGANAVBAR", " ");
            req.mLongTerm.put("sJS_BOOTSTRAP", " ");
        }

        // Read-only users or users without create access can't create new
        if (READONLYSTRING.equals(type) || SkinManager.getInstance().canCreate(groupNames, contextId) == false
                || Group.groupsCanCreateNewIssues(req, groupNames) == false) {
            req.mLongTerm.put("SKIN15_NEWBUG", " ");

            req.mLongTerm.put("M_NEWBUG", " ");
            req.mLongTerm.put("M_SEP_NEWBUG", " ");
            req.mLongTerm.put("MILONIC_NEWBUG", " ");
            req.mLongTerm.put("MILONIC_ACTIONS_URL", "url=javascript:void(0)");

            // MILONIC_CREATE is blank when no other track offers creation. Otherwise it uses the
            // no-link variant, so the list of other tracks still shows.
            if (sb.toString().equals("")) {
                req.mLongTerm.put("MILONIC_CREATE", " ");
            } else {
                req.mLongTerm.put("MILONIC_CREATE", "<SUB MILONIC_CREATE_NOLINK>");
            }
        }

        // Bulk update settings only apply to users who are neither read only nor admin
        boolean normal = ADMINSTRING.equals(type) == false && READONLYSTRING.equals(type) == false;

        // Normal users with the group bulk-update right get the bulk-update menu entries, and
        // normal users without it get those entries blanked. Admins and read-only users are
        // untouched here.
        if (normal) {
            if (Group.groupsNormalBulkUpdate(req, groupNames)) {
                req.mLongTerm.put("MILONIC_NORMALBULKUPDATE",
                        "aI(\"text=<nobr><SUB sBulkUpdate></nobr>;url=<SUB URLADD>&page=com.other.BulkModifyBug;\");");

                req.mLongTerm.put("SKIN15_NORMALBULKUPDATE",
                        "<li class=\"dropdown-header\"><a href=\"<SUB URLADD>&page=com.other.BulkModifyBug\"><SUB sBulkUpdate></a></li>");
            } else {
                req.mLongTerm.put("M_BULKUPDATE", " ");
                req.mLongTerm.put("M_SEP_BULKUPDATE", " ");
                
                req.mLongTerm.put("M_BULKUPDATE_SEP", " ");
            }
        }

        // context tabs, sorted
        StringBuffer trackTabs = new StringBuffer();
        // Every admitted track gets a tab, in sorted id order, linking through SwitchContext, with
        // the current track's tab selected.
        Enumeration sortedTracks = new SortedEnumeration(authenticateOk.elements(), true);
        while (sortedTracks.hasMoreElements()) {
            Integer key = (Integer) sortedTracks.nextElement();

            trackTabs.append("<td width=5 class=subTabSpacer>&nbsp;</td>");

            Context otherContext = ContextManager.getInstance().getContext(key.intValue());
            String title = otherContext.getTitleOrBugString();

            if (key.intValue() != contextId) {
                trackTabs.append("<td class=subTabUnselected");
            } else {
                trackTabs.append("<td class=subTabSelected");
            }

            trackTabs.append(" ><nobr><A HREF=\"<SUB URLADD>&page=com.other.SwitchContext&CONTEXT=" + key + "\">" + title + "</A></nobr></td>");
        }
        req.mLongTerm.put("skin8TrackTabs", trackTabs.toString());

        // Do filter drop down - all contexts filtered and sorted
        sb = new StringBuffer();
        byTitle = new Hashtable();
        int count = 0;
        // count is the number of admitted tracks and decides below whether a track selector is
        // shown at all.
        sortedTracks = new SortedEnumeration(authenticateOk.elements(), true);
        while (sortedTracks.hasMoreElements()) {
            Integer key = (Integer) sortedTracks.nextElement();
            Context otherContext = ContextManager.getInstance().getContext(key.intValue());
            String title = otherContext.getTitleOrBugString();

            Vector v = (Vector) byTitle.get(title);
            if (byTitle.get(title) == null) {
                v = new Vector();
            }

            v.addElement(key);
            byTitle.put(title, v);
            count++;
        }

        StringBuffer sbAsLinks = new StringBuffer("");

        // sort by name, by id number if names are the same
        sortedTracks = new SortedEnumeration(byTitle.keys(), false);
        while (sortedTracks.hasMoreElements()) {
            String title = (String) sortedTracks.nextElement();
            Vector keys = (Vector) byTitle.get(title);

            // Each track gets an option, a link and a CONTEXTn_DECORATION key such as
            // CONTEXT3_DECORATION: underline for the current track, none for the others.
            for (int index = 0; index < keys.size(); index++) {
                Integer key = (Integer) keys.elementAt(index);
                sb.append("<option value=\"" + key + "\">" + title);

                String decoration = "";
                if (key.intValue() == contextId) {
                    sb.append(" *");
                    decoration += " text-decoration: underline;";

                    req.mLongTerm.put("CONTEXT" + key + "_DECORATION", decoration);
                } else {
                    decoration += " text-decoration: none;";
                    req.mLongTerm.put("CONTEXT" + key + "_DECORATION", decoration);
                }

                sbAsLinks.append("<a class=fit-hidden style='" + decoration + "'");
                sbAsLinks.append(" href='<SUB URLADDWITHOUTCONTEXT>&page=com.other.MainMenu&CONTEXT=" + key + "'>" + title + "</a>");
                sbAsLinks.append("&nbsp;&nbsp;&nbsp;&nbsp;");
            }
        }

        req.mLongTerm.put("contextOptions", sb.toString());

        // older skins use a different arrow image
        boolean oldSkin = false;
        try {
            // A skinNo below 11 selects the older arrow image; a missing or non-numeric skinNo
            // counts as a newer skin.
            oldSkin = Integer.parseInt((String) props.get("skinNo")) < 11;
        } catch (Exception ex) {
        }

        if (oldSkin) {
            req.mLongTerm.put("optionsRightImg", "<SUB REVISIONPREFIX>com/other/leeRight.gif");
        } else {
            req.mLongTerm.put("optionsRightImg", "<SUB REVISIONPREFIX>com/other/img/right.png");
        }

        // With one track or none, the selectors for skins 2, 6, 7 and 15 and the generic menu are
        // blanked. Otherwise they are enabled, and contextStyle can replace them with links or a
        // custom string.
        if (count <= 1) {
            // Only one to select from
            req.mLongTerm.put("M_CONTEXT", " ");
            req.mLongTerm.put("SKIN2_CONTEXT", " ");
            req.mLongTerm.put("SKIN6_CONTEXT", " ");
            req.mLongTerm.put("SKIN7_CONTEXT", " ");

            req.mLongTerm.put("SKIN15_CONTEXT", " ");
        } else {
            // More than one to select from
            req.mLongTerm.remove("M_CONTEXT");
            req.mLongTerm.remove("SKIN2_CONTEXT");
            req.mLongTerm.remove("SKIN6_CONTEXT");
            req.mLongTerm.remove("SKIN7_CONTEXT");

            if (props0.get("contextStyle") != null) {
                // hide button for skin 2, jsHover available for skin 6 + 7, JS done menu drop
                // for other skins
                req.mLongTerm.put("SKIN2_CONTEXT", " ");

                if (props0.get("contextStyle").toString().startsWith("links")) {
                    // linksNL puts the links on their own line. SKIN7_CONTEXT is built before
                    // "</td>" and the row break are appended, so only SKIN6_CONTEXT, which opens
                    // its own cell, gets them.
                    boolean nl = "linksNL".equals(props0.get("contextStyle").toString());

                    req.mLongTerm.put("SKIN7_CONTEXT", "<table " + (nl ? "" : "style='display: inline;'") + " cellspacing=0 cellpadding=0><tr><td "
                            + "style='padding: 8px 0px;'>" + sbAsLinks.toString() + "</td></tr></table>");

                    sbAsLinks.append("</td>");
                    if (nl) {
                        sbAsLinks.append("</tr><tr>");
                    }

                    req.mLongTerm.put("SKIN6_CONTEXT", "<td style='padding: 8px 0px;'>" + sbAsLinks.toString());

                    req.mLongTerm.put("SKIN2_CONTEXT_CUSTOM", "<div><SUB sCustomContextStyle></div>");
                    if (!"SKIN2".equals(mySkin)) {
                        req.mLongTerm.put("SKIN2_CONTEXT", "<div><SUB sCustomContextStyle></div>");
                    }
                } else if ("custom".equals(props0.get("contextStyle"))) {
                    req.mLongTerm.put("SKIN6_CONTEXT", "<SUB sCustomContextStyle>");
                    req.mLongTerm.put("SKIN7_CONTEXT", "<SUB sCustomContextStyle>");

                    req.mLongTerm.put("SKIN2_CONTEXT_CUSTOM", "<div><SUB sCustomContextStyle></div>");
                    if (!"SKIN2".equals(mySkin)) {
                        req.mLongTerm.put("SKIN2_CONTEXT", "<SUB sCustomContextStyle>");
                    }
                }

            }

        }

        // The extra track selector appears only with CardiganGroup set to "1" and more than three
        // tracks.
        if ("1".equals(props0.get("CardiganGroup")) && count > 3) {
            req.mLongTerm
                    .put("CardiganExtraTracks",
                            "<div style='float:right;padding:4px'><b>Switch Track:</b> <select xclass=formInput name='contextSelect' onchange<SUB ACC_OVERRIDE>='return selectMenuContext(this);'><option value='nothing'><SUB contextOptions></select></div>");
        } else {
            req.mLongTerm.remove("CardiganExtraTracks");
        }

        if ("SKIN2".equals(mySkin)) {
            req.mLongTerm.put("OptionsSubmitButton", "<SUB SKIN2_OPTIONS_SUBMIT_BUTTON>");

            req.mLongTerm.put("mainMenuOptionsLabel",
                    "<td class=formlabel><label for=mainMenuFunctionSelect><SUB sMainMenuOptions>:&nbsp;</label></td>");
            req.mLongTerm.put("viewBugOptionsLabel",
                    "<td class=formlabel><label for=viewBugFunctionSelect><SUB sViewBugOptions>:&nbsp;</label></td>");
        } else {
            req.mLongTerm.put("OptionsSubmitButton", "<SUB OPTIONS_SUBMIT_BUTTON>");

            req.mLongTerm.put("mainMenuOptionsLabelInside", "<SUB sMainMenuOptions>:");
            req.mLongTerm.put("viewBugOptionsLabelInside", "<SUB sViewBugOptions>:");
        }

        // Header, footer and menu footer are skin-named placeholders, so "SKIN15" gives <SUB
        // SKIN15_MENUFOOTER>. Admin and read-only users switch to their own header and footer
        // variants below.
        req.mLongTerm.put("MENUFOOTER", "<SUB " + mySkin + "_MENUFOOTER>");

        req.mLongTerm.put("HEADER2", "<SUB " + mySkin + "_USERHEADER2>");
        req.mLongTerm.put("FOOTER2", "<SUB " + mySkin + "_USERFOOTER2>");

        // ADMIN marks the long term for checkOverUserLimits. The backup and shutdown links, which
        // the admin menus place through <SUB ADMINBACKUPS> and <SUB ADMINSHUTDOWN>, are set only
        // when hostedSystem is unset.
        if (ADMINSTRING.equals(type)) {
            req.mLongTerm.put("ADMIN", "1");

            req.mLongTerm.put("HEADER2", "<SUB " + mySkin + "_ADMINHEADER2>");
            req.mLongTerm.put("FOOTER2", "<SUB " + mySkin + "_ADMINFOOTER2>");

            // backup and shutdown are not offered on hosted systems
            Properties baseProps = ContextManager.getGlobalProperties(0);
            if (baseProps.get("hostedSystem") == null) {
                req.mLongTerm.put("ADMINBACKUPS", "<A HREF=\"<SUB URLADD>&page=com.other.AdminBackup\"><SUB sBackups></a>");
                req.mLongTerm.put("ADMINSHUTDOWN", "<A HREF=\"<SUB URLADD>&page=com.other.AdminShutdown\"><SUB sShutdown></a>");

                req.mLongTerm.put("SKIN6_ADMINBACKUPS", "aI(\"text=<nobr><SUB sBackups></nobr>;url=<SUB URLADD>&page=com.other.AdminBackup;\");");
                req.mLongTerm.put("SKIN6_ADMINSHUTDOWN", "aI(\"text=<nobr><SUB sShutdown></nobr>;url=<SUB URLADD>&page=com.other.AdminShutdown;\");");
            }

            req.mLongTerm.put("SetSystemDashboardLink", "<option value=\"editSystemDash\"><SUB sOptionEditSystemDash>");

        } else {
            // This runs after skin15Stuff, so a non-admin's skin 15 admin dropdown is blanked.
            req.mLongTerm.put("SKIN15ADMINMENU", " ");

            if (READONLYSTRING.equals(type)) {
                req.mLongTerm.put("READONLY", "1");

                req.mLongTerm.put("HEADER2", "<SUB " + mySkin + "_READONLYHEADER2>");
                req.mLongTerm.put("FOOTER2", "<SUB " + mySkin + "_READONLYFOOTER2>");
            }
        }

        // Extra CSS configured for the track is wrapped by AdminCSS; with none, the key is set
        // empty.
        Hashtable additionalCSS = ci.getHashtable(ConfigInfo.ADDITIONAL_CSS);
        if (additionalCSS.get("css") == null) {
            req.mLongTerm.put("ADDITIONAL_CSS", "");
        } else {
            req.mLongTerm.put("ADDITIONAL_CSS", AdminCSS.wrapAdditionalCSS("" + additionalCSS.get("css")));
        }

        // The profile's own test specification type wins; otherwise the getTestSpecType hookup may
        // supply one.
        if (up != null && up.mTestSpecType != null) {
            req.mLongTerm.put("TESTSPEC_TYPE", up.mTestSpecType);
        } else {
            String testSpecType = (String) HookupManager.getInstance().callHookup("selroria.fts.TestCaseManager.getTestSpecType", req, null);
            if (testSpecType != null) {
                req.mLongTerm.put("TESTSPEC_TYPE", testSpecType);
            }
        }

        HookupManager.getInstance().callHookup("selroria.fts.TestCaseManager.setupTestSpecMenu", req, null);

        req.mLongTerm.remove("SetDefinition");

        // The group names and their security filters are kept in the long term. SECFILTER is set
        // only when the list is non-empty.
        Vector secFilters = getSecFiltersForGroups(req, groupNames);
        req.mLongTerm.put("group", groupNames);
        if (secFilters.isEmpty() == false) {
            req.mLongTerm.put("SECFILTER", secFilters);
        }

        HookupManager.getInstance().callHookup("com.other.Login.skinCheck", req, mySkin);

        try {
            SkinManager.getInstance().customizeMenu(req, groupNames);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        // Load default filter for user if it exists
        if (up.mDefFilterId > 0) {
            FilterStruct fs = null;
            try {
                fs = bm.getFilter(up.mDefFilterId);
            } catch (NumberFormatException nfe) {
                // Unable to parse filter number
                ExceptionHandler.addMessage("Could not select filter: [" + up.mDefFilterId + "]");
            }

            if (fs != null) {
                // don't hide closed if it's set to display a closed bug
                fs.mHideClosed = true;

                if (FilterBugs.checkIfDisplayClosed(fs, req)) {
                    fs.mHideClosed = false;
                }

                SetDefinition sd = MainMenu.getSetDefinition(req);

                // Use the filter's sort if it has one
                if (fs.mUseSorting) {
                    sd.mBugComparer = fs.getBugComparer();
                }

                sd.mFilterStruct = fs;
            }
        }

        Properties server = ContextManager.getGlobalProperties(contextId);
        // verifyOptionalSettings removes the normal edit-profile keys, so the blanking below for
        // users with no visible tabs must come after it.
        verifyOptionalSettings(req);

        // Custom profile checks
        String defaultTab = EditColumn.checkVisibleTabs(req, up);

        // When checkVisibleTabs returns no tab name, the normal edit-profile menu entries are
        // blanked.
        if (defaultTab.length() == 0) {
            req.mLongTerm.put("M_NORMALEDITPROFILE", " ");
            req.mLongTerm.put("M_SEP_NORMALEDITPROFILE", " ");

            req.mLongTerm.put("SKIN6_M_NORMALEDITPROFILE", " ");
        }

        // styleName defaults to main.css unless the track sets its own.
        String styleName = "main.css";
        if (server.get("styleName") != null) {
            styleName = (String) server.get("styleName");
        }
        req.mLongTerm.put("styleName", styleName);

        if (props0.get("enableLanguageLinks") == null) {
            req.mLongTerm.put("languageOptions", " ");
        } else {
            ChangeLanguage.setChangeLanguageString(req);
        }

        if ("1".equals(props0.get("disableIMAGE"))) {
            req.mLongTerm.put("IMAGE", " ");
            req.mLongTerm.put("LOGINIMAGE", " ");
        }

        if (ContextManager.isAccessible(req)) {
            req.mLongTerm.put("sTrialHelp", " ");
            req.mLongTerm.put("sTrialHelpLink", " ");
            req.mLongTerm.put("sHelpLink", " ");

            req.mLongTerm.put("M_SEP_HELP", " ");
            req.mLongTerm.put("sHelp", " ");
            req.mLongTerm.put("MILONIC_HELP", " ");
        }

        if ("1".equals(props0.get("GOTODEFAULT"))) {
            req.mLongTerm.put("GOTODEFAULT", "SELECTED");
        }

        MainMenu.getSkinMenus(req);

        // CardiganGroup hides the risk-project menu and the sJS_HOPSCOTCH script. CardiganProject
        // chooses whether relationship links carry the project or the area field.
        if ("1".equals(props0.get("CardiganGroup"))) {
            req.mLongTerm.put("RISKPROJECTMENU", " ");
            req.mLongTerm.put("sJS_HOPSCOTCH", " ");

            if ("1".equals(props0.get("CardiganProject"))) {
                req.mLongTerm.put("additionalRelationshipVariables", "&bs.mProject=<SUB bs.mProject>");
            } else {
                req.mLongTerm.put("additionalRelationshipVariables", "&bs.mArea=<SUB bs.mArea>");
            }
        }
    }

    /**
     * skin15SearchType picks the skin 15 search slot: gotoDefault gives the go-to form,
     * searchDefault the search form, and anything else a plain search icon.
     */
    public static void setSkin15Search(Request req, Properties props) {
        if ("gotoDefault".equals(props.get("skin15SearchType"))) {
            req.mLongTerm.put("skin15SHOWFORM", "<SUB SKIN15GOTOFORM>");
        } else if ("searchDefault".equals(props.get("skin15SearchType"))) {
            req.mLongTerm.put("skin15SHOWFORM", "<SUB SKIN15SEARCHFORM>");
        } else {
            req.mLongTerm.put("skin15SHOWFORM", "<i style='padding-right:50px;' class='fa fa-search'></i>");
        }
    }

    /**
     * Collects the security filters of the user's groups. Normally, one group without a filter
     * cancels them all and an empty list is returned. With readonlyGroupOverrides set and at least
     * one read-only group, such groups instead add one empty filter for the context of the last of
     * them. Groups A (filter fA) and B (none) give [] normally, or [fA, empty] under the override.
     */
    public static Vector getSecFiltersForGroups(Request req, Vector groupNames) {
        Vector groups = Group.getGroupsFromGroupNames(req, groupNames);
        Vector secFilters = new Vector();
        if (groups == null) {
            return secFilters;
        }

        boolean readOnlyGroupOverride = false;
        boolean addEmptyFilter = false;
        int context = -1;
        if (ContextManager.getGlobalProperties(0).get("readonlyGroupOverrides") != null) {
            Enumeration e = groups.elements();
            while (e.hasMoreElements()) {
                Group g = (Group) e.nextElement();
                if (g.mReadonly == true) {
                    readOnlyGroupOverride = true;
                    break;
                }
            }
        }

        Enumeration e = groups.elements();
        while (e.hasMoreElements()) {
            Group g = (Group) e.nextElement();
            if (g == null) {
                continue;
            }

            FilterStruct secFilter = g.getFilter();
            if (secFilter == null) {
                if (readOnlyGroupOverride) {
                    addEmptyFilter = true;
                    context = g.mContextId;
                } else {
                    // If there is a group with no security filter then ignore security
                    // for all the groups
                    secFilters = new Vector();
                    break;
                }
            } else {
                // Every filter returned has mHideClosed cleared.
                secFilter.mHideClosed = false;
                secFilters.addElement(secFilter);
            }
        }
        if (addEmptyFilter) {
            FilterStruct emptyFilter = new FilterStruct(context);
            emptyFilter.mHideClosed = false;
            secFilters.addElement(emptyFilter);
        }
        return secFilters;
    }

    /**
     * Sets or clears the long-term keys behind optional features, using the current track's
     * properties, track 0's properties and the user type. Each option both puts and removes its
     * keys, so running it on an existing long term brings that long term in line with changed
     * settings.
     */
    public static void verifyOptionalSettings(Request req) {
        String login = req.getAttribute("login");
        String type = getUserType(req, login, ContextManager.getContextId(req));
        Properties server = ContextManager.getGlobalProperties(req);
        Properties global = ContextManager.getGlobalProperties(0);
        ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS);

        if (server.get("disableVer") != null) {
            req.mLongTerm.put("NEWBUGVERSIONFIELDS", " ");
            req.mLongTerm.put("MODIFYBUGVERSIONFIELDS", " ");
            req.mLongTerm.put("VIEWBUGVERSIONFIELDS", " ");
            req.mLongTerm.put("COLUMNVERSIONCHECKS", " ");
            req.mLongTerm.put("FILTERVERSIONFIELDS", " ");
            req.mLongTerm.put("FILTERENVIRONMENTFIELD", " ");
        } else {
            req.mLongTerm.remove("NEWBUGVERSIONFIELDS");
            req.mLongTerm.remove("MODIFYBUGVERSIONFIELDS");
            req.mLongTerm.remove("VIEWBUGVERSIONFIELDS");
            req.mLongTerm.remove("COLUMNVERSIONCHECKS");
            req.mLongTerm.remove("FILTERVERSIONFIELDS");
            req.mLongTerm.remove("FILTERENVIRONMENTFIELD");
        }

        if (server.get("disableArea") != null) {
            req.mLongTerm.put("NEWBUGAREAFIELD", " ");
            req.mLongTerm.put("MODIFYBUGAREAFIELD", " ");
            req.mLongTerm.put("VIEWBUGAREAFIELD", " ");
            req.mLongTerm.put("COLUMNAREACHECK", " ");
            req.mLongTerm.put("FILTERAREAFIELD", " ");
        } else {
            req.mLongTerm.remove("NEWBUGAREAFIELD");
            req.mLongTerm.remove("MODIFYBUGAREAFIELD");
            req.mLongTerm.remove("VIEWBUGAREAFIELD");
            req.mLongTerm.remove("COLUMNAREACHECK");
            req.mLongTerm.remove("FILTERAREAFIELD");
        }

        // Edit-profile entries start from a known state: normal entries and customise options
        // shown, read-only entries blanked. The type checks below then hide what does not apply,
        // and admins keep this state.
        req.mLongTerm.remove("M_NORMALEDITPROFILE");
        req.mLongTerm.remove("M_SEP_NORMALEDITPROFILE");

        req.mLongTerm.remove("SKIN6_M_NORMALEDITPROFILE");

        req.mLongTerm.remove("sMainMenuCustomizeLink");
        req.mLongTerm.remove("sOptionMainMenuCustomizeOption");
        req.mLongTerm.remove("sOptionEmailResponseOption");
        req.mLongTerm.remove("DASHBOARDOPTIONS");

        req.mLongTerm.put("M_READONLYEDITPROFILE", " ");
        req.mLongTerm.put("M_SEP_READONLYEDITPROFILE", " ");

        req.mLongTerm.put("SKIN6_M_READONLYEDITPROFILE", " ");

        // A normal user loses the edit-profile and customise options when disableNormalEditProfile
        // is set. A read-only user gets the read-only edit-profile entries only with
        // enableReadOnlyEditProfile, and otherwise loses the customise options.
        if (READONLYSTRING.equals(type) == false && ADMINSTRING.equals(type) == false) {
            if (server.get("disableNormalEditProfile") != null) {
                req.mLongTerm.put("M_NORMALEDITPROFILE", " ");
                req.mLongTerm.put("M_SEP_NORMALEDITPROFILE", " ");

                req.mLongTerm.put("SKIN6_M_NORMALEDITPROFILE", " ");

                req.mLongTerm.put("sMainMenuCustomizeLink", " ");
                req.mLongTerm.put("sOptionMainMenuCustomizeOption", " ");
                req.mLongTerm.put("sOptionEmailResponseOption", " ");
                req.mLongTerm.put("DASHBOARDOPTIONS", " ");
            }
        }

        if (READONLYSTRING.equals(type)) {
            if (server.get("enableReadOnlyEditProfile") != null) {
                req.mLongTerm.remove("M_READONLYEDITPROFILE");
                req.mLongTerm.remove("M_SEP_READONLYEDITPROFILE");

                req.mLongTerm.remove("SKIN6_M_READONLYEDITPROFILE");
            } else {
                req.mLongTerm.put("sMainMenuCustomizeLink", " ");
                req.mLongTerm.put("sOptionMainMenuCustomizeOption", " ");
                req.mLongTerm.put("sOptionEmailResponseOption", " ");
                req.mLongTerm.put("DASHBOARDOPTIONS", " ");
            }
        }

        if (global.get("disableLogout") == null) {
            req.mLongTerm.remove("M_LOGOUT");
            req.mLongTerm.remove("M_SEP_LOGOUT");
            req.mLongTerm.remove("MILONIC_LOGOUT");
        } else {
            req.mLongTerm.put("M_LOGOUT", " ");
            req.mLongTerm.put("M_SEP_LOGOUT", " ");
            req.mLongTerm.put("MILONIC_LOGOUT", " ");
        }

        if (server.get("disablepm") != null) {
            req.mLongTerm.put("NEWBUGPMFIELDS", " ");
            req.mLongTerm.put("MODIFYBUGPMFIELDS", " ");
            req.mLongTerm.put("VIEWBUGPMFIELDS", " ");
            req.mLongTerm.put("COLUMNPMCHECKS", " ");
            req.mLongTerm.put("FILTERBUGPMFIELDS", " ");
        } else {
            req.mLongTerm.remove("NEWBUGPMFIELDS");
            req.mLongTerm.remove("MODIFYBUGPMFIELDS");
            req.mLongTerm.remove("VIEWBUGPMFIELDS");
            req.mLongTerm.remove("COLUMNPMCHECKS");
            req.mLongTerm.remove("FILTERBUGPMFIELDS");
        }

        if (server.get("enableFirstDesc") == null) {
            req.mLongTerm.put("VIEWBUGFIRSTDESCFIELD", " ");
        } else {
            req.mLongTerm.remove("VIEWBUGFIRSTDESCFIELD");
        }

        if (server.get("enableLastDesc") == null) {
            req.mLongTerm.put("VIEWBUGLASTDESCFIELD", " ");
        } else {
            req.mLongTerm.remove("VIEWBUGLASTDESCFIELD");
        }

        // enableDashboard removes every key disableDashboard sets, DASHBOARD_DISABLED included, so
        // after this step the dashboard keys follow the global setting.
        if (global.get("disableDashboard") != null) {
            disableDashboard(req);
        } else {
            enableDashboard(req);
        }

        if (global.get("enableTrackHierarchy") == null) {
            req.mLongTerm.put("TRIALHIERARCHYCOMMENTSTART", "<!--");
            req.mLongTerm.put("TRIALHIERARCHYCOMMENTEND", "-->");
        }

        if (global.get("normalSystemMessage") == null) {
            req.mLongTerm.put("MILONIC_SYSTEMMESSAGE", " ");
        } else {
            req.mLongTerm.remove("MILONIC_SYSTEMMESSAGE");
        }

        // The user-availability mail-rule entry is offered only when
        // LanguageIdentifierAssignAlg.loadUnavailable reports true.
        LanguageIdentifierAssignAlg langIdAssignAlg = new LanguageIdentifierAssignAlg();
        if (langIdAssignAlg.loadUnavailable()) {
            req.mLongTerm.put("SKIN6_ADMINMAILUSERAVAILABILITY",
                    "aI(\"text=<SUB sMailRule> User Availability;url=<SUB URLADD>&page=com.other.AdminMailUserAvailability;\");");
        } else {
            req.mLongTerm.remove("SKIN6_ADMINMAILUSERAVAILABILITY");
        }

        StringAccess.getInstance(req).checkStringAccess(req);
    }

    /**
     * Blanks every dashboard menu entry, points the home link at the main menu and sets
     * DASHBOARD_DISABLED, which createSkin11Drops checks. enableDashboard removes exactly these
     * seven keys.
     */
    public static void disableDashboard(Request req) {
        req.mLongTerm.put("MILONIC_HOME_URL", "url=<SUB URLADD>&page=com.other.MainMenu;");
        req.mLongTerm.put("DASHBOARDOPTIONS", " ");

        req.mLongTerm.put("SKIN6_M_DASHBOARD", " ");
        req.mLongTerm.put("M_SEP_DASHBOARD", " ");

        req.mLongTerm.put("M_DASHBOARD", " ");

        req.mLongTerm.put("SKIN15_DASHBOARD", " ");

        req.mLongTerm.put("DASHBOARD_DISABLED", "1");
    }

    public static void enableDashboard(Request req) {
        req.mLongTerm.remove("MILONIC_HOME_URL");
        req.mLongTerm.remove("DASHBOARDOPTIONS");

        req.mLongTerm.remove("SKIN6_M_DASHBOARD");
        req.mLongTerm.remove("M_SEP_DASHBOARD");

        req.mLongTerm.remove("M_DASHBOARD");

        req.mLongTerm.remove("SKIN15_DASHBOARD");

        req.mLongTerm.remove("DASHBOARD_DISABLED");
    }

    /**
     * Returns uid when it is a key as given, else the first key equal to it ignoring case in the
     * Hashtable's enumeration order, else null; "Bob" against the key "bob" gives "bob". Keys that
     * differ only in case make the answer depend on that order. A null uid makes Hashtable.get
     * throw NullPointerException.
     */
    public static String getUserIgnoreCase(String uid, Hashtable users) {
        if (users.get(uid) != null) {
            return uid;
        }

        Enumeration e = users.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.toLowerCase().equals(uid.toLowerCase())) {
                return key;
            }
        }

        return null;
    }

    // Shifts every byte of the ISO-8859-1 encoded string by the given amount
    public static String shiftRememberCookie(Object o, int diff) {
        // Encodes as ISO-8859-1, shifts each byte with byte wrap-around and decodes again, so diff
        // 4 followed by diff -4 gives back the original text. For example "~" (126) becomes byte
        // -126, the character U+0082, and then returns to "~". Characters outside ISO-8859-1
        // become "?" when encoded and are not restored.
        String stringin = o.toString();

        byte[] b = null;
        try {
            b = stringin.getBytes("ISO-8859-1");
        } catch (Exception ex) {
            b = stringin.getBytes();
        }

        byte[] array = b;

        for (int c = 0; c < array.length; c++) {
            array[c] += diff;
        }

        try {
            return new String(array, "ISO-8859-1");
        } catch (Exception ex) {
            return new String(array);
        }
    }

    /**
     * Passes the message to the addMessageToLdapLog hookup with no request. Any exception is
     * swallowed, so logging never interrupts a sign-in.
     */
    public static void addMessageToLdapLog(String message) {
        try {
            HookupManager.getInstance().callHookup("addMessageToLdapLog", null, message);
        } catch (Exception ex) {
        }
    }

}
