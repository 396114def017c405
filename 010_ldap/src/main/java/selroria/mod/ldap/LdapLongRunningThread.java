/*
 * Runs one LDAP operation on a background thread, chosen by the id string given to the
 * constructor: a directory sync, a password check, a profile lookup for a new or existing login, a
 * user-type lookup or a track-access lookup. executeOperation sends the id to the matching public
 * method. That method reports its outcome through setResponse or setException, and
 * executeOperation then closes the shared directory context. Every directory read goes through
 * getSearchableContext, which opens one DirContext on first use and reuses it for the rest of the
 * operation. Search bases, attribute names and poll values are read by key from the Ldap
 * singleton. Login IDs are turned into entry names by ldapGetDnForId before their attributes are
 * read.
 */
package selroria.mod.ldap;

import com.other.SelroriaDataAccessException;
import com.other.Group;
import com.other.LongRunningThread;
import com.other.MutableBoolean;
import com.other.Util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

public class LdapLongRunningThread extends LongRunningThread
{
    /**
     * Operation ids that executeOperation compares with mId. SYNC, AUTHENTICATE and GETTRACKACCESS
     * must match exactly. NEWUSER and EXISTINGUSER are prefixes that may be followed by a context
     * number, and GETUSERTYPE is also matched as a prefix.
     */
    public final static String SYNC = "LRT_LDAP_SYNC";
    public final static String AUTHENTICATE = "LRT_LDAP_AUTHENTICATE";
    public final static String NEWUSER = "LRT_LDAP_NEWUSER";
    public final static String EXISTINGUSER = "LRT_LDAP_EXISTINGUSER";
    public final static String GETUSERTYPE = "LRT_LDAP_GETUSERTYPE";
    public final static String GETTRACKACCESS = "GETTRACKACCESS";

    /**
     * Keys into the parameter Hashtable. executeOperation casts the two authentication entries and
     * LOGIN_ID to String, CONTEXT_ID to Integer and GROUP_LIST to Hashtable, so the caller must
     * store values of those types.
     */
    public final static String AUTHENTICATE_ID = "AUTHENTICATION_ID";
    public final static String AUTHENTICATE_PASSWORD = "AUTHENTICATION_PASSWORD";
    public final static String LOGIN_ID = "LOGIN_ID";
    public final static String CONTEXT_ID = "CONTEXT_ID";
    public final static String GROUP_LIST = "GROUP_LIST";

    /**
     * Plain string responses. NULL_RESPONSE is set in place of a null result by getUserType and
     * trackAccess. FALLBACK_AUTHENTICATE means the LDAP check did not succeed, so other ways of
     * signing in may be tried.
     */
    public final static String NULL_RESPONSE = "###LDAP_NULL_RESPONSE###";
    public final static String AUTHENTICATION_SUCCESSFUL = "AUTHENTICATION_SUCCESSFUL";
    public final static String FALLBACK_AUTHENTICATE = "FALLBACK_AUTHENTICATE";


    /**
     * Keys of the Hashtable built by populateUserProfile. An entry is present only when its lookup
     * gave a non-null value.
     */
    public final static String POPULATE_EMAIL = "POPULATE_EMAIL";
    public final static String POPULATE_USERTAG = "POPULATE_USERTAG";
    public final static String POPULATE_GROUP = "POPULATE_GROUP";
    public final static String POPULATE_TRACK = "POPULATE_TRACK";

    public final static String USER_TYPE = "USER_TYPE";


    /**
     * Keys of the sync response: one Vector of per-user detail tables for each user type, the log
     * text, and SYNC_REMOVE, which is present only when no poll threw.
     */
    public final static String SYNC_ADMIN = "SYNC_ADMIN";
    public final static String SYNC_NORMAL = "SYNC_NORMAL";
    public final static String SYNC_READONLY = "SYNC_READONLY";
    public final static String SYNC_LOG = "SYNC_LOG";
    public final static String SYNC_REMOVE = "SYNC_REMOVE";

    /**
     * Keys of each per-user detail Hashtable that ldapFindUsers adds to its result Vector.
     */
    public final static String SYNC_USERNAME = "SYNC_USERNAME";
    public final static String SYNC_USERTAG = "SYNC_USERTAG";
    public final static String SYNC_EMAIL = "SYNC_EMAIL";
    public final static String SYNC_USERTYPE = "SYNC_USERTYPE";
    public final static String SYNC_TRACK_USERTYPES = "SYNC_TRACK_USERTYPES";
    public final static String SYNC_GROUPNAME = "SYNC_GROUPNAME";
    public final static String SYNC_TRACKACCESS = "SYNC_TRACKACCESS";
    public final static String SYNC_COPYPROFILE = "SYNC_COPYPROFILE";

    /**
     * Parameters passed to the constructor; they are read only through getParameter.
     */
    private Hashtable mParameters = null;
    /**
     * Set by ldapGetAttributesForObject when its lookup throws. ldapFindUsers clears the flag
     * before that call and tests it afterwards, because the method returns null both for an absent
     * attribute and for a failed read.
     */
    private boolean mAttributeLookupFailed = false;
    /**
     * Cached directory context. getSearchableContext opens it on first use, and
     * closeConnectionCleanly closes it and sets it back to null at the end of executeOperation.
     */
    public DirContext mSearchableContext = null;

    /**
     * Indexed by the three constants below: READONLY 0 gives "readonly", NORMAL 1 gives the empty
     * string and ADMIN 2 gives "admin". The numeric order also ranks permissiveness for setType,
     * where a higher number is more permissive.
     */
    public final static String[] USER_TYPES = {"readonly", "", "admin"};
    public final static int ADMIN = 2;
    public final static int NORMAL = 1;
    public final static int READONLY = 0;

    /**
     * The id selects the operation in executeOperation. The params reference is stored as given.
     */
    public LdapLongRunningThread(String id, Hashtable params)
    {
        super(id);
        mParameters = params;
    }

    /**
     * Hashtable.get returns null for a key that is absent, so a missing parameter reaches the
     * callee as null.
     */
    private Object getParameter(String param)
    {
        return mParameters.get(param);
    }

    // Escapes the special characters of an LDAP search filter value (RFC 4515)
    private static String escapeFilterValue(String value)
    {
        if (value == null) {
            return null;
        }
        // Each special character is replaced by a backslash and its two hex digits, and every
        // other character is copied unchanged. For example, a*(b) becomes a\2a\28b\29.
        StringBuffer sb = new StringBuffer();
        for (int c = 0; c < value.length(); c++) {
            char ch = value.charAt(c);
            switch (ch) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Each test is a separate if rather than an else-if. The final close is reached only when no
     * branch lets an exception escape.
     */
    protected void executeOperation() throws Exception
    {
        if (mId.equals(SYNC)) {
            sync((Hashtable) getParameter(GROUP_LIST));
        }
        if (mId.equals(AUTHENTICATE)) {
            internalAuthenticate((String) getParameter(AUTHENTICATE_ID), (String) getParameter(AUTHENTICATE_PASSWORD));
        }

        // Stays -1 when the text after the prefix is not a number. For example, the id
        // LRT_LDAP_NEWUSER12 gives 12, but a bare LRT_LDAP_NEWUSER leaves -1 because parseInt of
        // an empty string throws. ldapGetType skips the track-specific check when the context is
        // -1.
        int context = -1;

        if (mId.indexOf(NEWUSER) == 0) {
            try {
                context = Integer.parseInt(mId.substring(NEWUSER.length()));
            } catch (Exception ex) {
            }
            newUser(context, (String) getParameter(LOGIN_ID), (Hashtable) getParameter(GROUP_LIST));
        }
        if (mId.indexOf(EXISTINGUSER) == 0) {
            try {
                context = Integer.parseInt(mId.substring(EXISTINGUSER.length()));
            } catch (Exception ex) {
            }
            existingUser(context, (String) getParameter(LOGIN_ID), (Hashtable) getParameter(GROUP_LIST));
        }
        if (mId.startsWith(GETUSERTYPE)) {
            // Here the context comes from the CONTEXT_ID parameter, not from the id. A missing or
            // non-Integer value throws inside the try and leaves -1.
            int contextId = -1;
            try {
                contextId = ((Integer) getParameter(CONTEXT_ID)).intValue();
            } catch (Exception ex) {
            }
            getUserType(contextId, (String) getParameter(LOGIN_ID));
        }
        if (mId.equals(GETTRACKACCESS)) {
            trackAccess((String) getParameter(LOGIN_ID));
        }
        // Closes the context opened by whichever lookup ran above, so the next operation starts
        // with a new connection.
        closeConnectionCleanly();
    }

    /**
     * Opens the context on first use from the authentication environment, then checks it by
     * listing the configured list name. On a failed check it logs the error, closes the context
     * and opens a new one, for up to three tries. The context is returned after the loop even if
     * every check failed, so after three failures the caller gets the last reopened context
     * without a check. A NamingException from new InitialDirContext is passed to the caller.
     */
    public DirContext getSearchableContext() throws NamingException
    {
        Ldap ldap = Ldap.getInstance();
        NamingEnumeration ne = null;

        if (mSearchableContext == null) {
            Hashtable env = ldap.getAuthenticationHashtable();
            mSearchableContext = new InitialDirContext(env);
        }
        boolean good = false;
        // The loop stops at the first successful check. For example, fail, fail, succeed reopens
        // the context twice.
        for (int retry = 0; retry < 3 && !good; retry++) {
            try {
                ne = mSearchableContext.list(ldap.getNullableValue("list"));
                ne.close();
                good = true;
            } catch (Exception ex) {
                LdapExceptionHandler.handleException(ex);
                try {
                    mSearchableContext.close();
                } catch (Exception ex2) {
                }
                Hashtable env = ldap.getAuthenticationHashtable();
                mSearchableContext = new InitialDirContext(env);
            }
        }
        return mSearchableContext;
    }

    /**
     * Errors from close are ignored. The field is always set back to null, so a later
     * getSearchableContext call opens a fresh context.
     */
    private void closeConnectionCleanly()
    {
        if (mSearchableContext != null) {
            try {
                mSearchableContext.close();
            } catch (Exception ex) {
            }
        }
        mSearchableContext = null;
    }

    /**
     * Polls the normal, readonly and admin types in that order. All three polls share one log
     * buffer and one runRemove flag, so a failure in any poll suppresses SYNC_REMOVE for the whole
     * sync.
     */
    public void sync(Hashtable groupList)
    {
        Ldap.getInstance();
        StringBuffer log = new StringBuffer();
        try {
            Vector normal = new Vector();
            Vector readonly = new Vector();
            Vector admin = new Vector();
            // Starts true. ldapSyncUsers sets it to false when its user search throws.
            MutableBoolean runRemove = new MutableBoolean(true);

            normal = ldapSyncUsers("pollNormalAttribute", "pollNormalValue", "normal", log, runRemove, groupList);
            readonly = ldapSyncUsers("pollReadonlyAttribute", "pollReadonlyValue", "readonly", log, runRemove, groupList);
            admin = ldapSyncUsers("pollAdminAttribute", "pollAdminValue", "admin", log, runRemove, groupList);

            Hashtable response = new Hashtable();
            response.put(SYNC_ADMIN, admin);
            response.put(SYNC_NORMAL, normal);
            response.put(SYNC_READONLY, readonly);
            response.put(SYNC_LOG, log.toString());
            if (runRemove.get()) {
                response.put(SYNC_REMOVE, "1");
            }
            setResponse(response);
        } catch (Exception ex) {
            setException(ex);
        }
    }

    /**
     * Ends with either AUTHENTICATION_SUCCESSFUL or FALLBACK_AUTHENTICATE as the response. An
     * optional user-type check runs first, then the ID is resolved to an entry name, then that
     * name is bound with the given password.
     */
    public void internalAuthenticate(String id, String password)
    {
        Ldap ldap = Ldap.getInstance();

        // If required, find the user type
        if (ldap.getNullableValue("usersMustBeFitType").equals("1")) {
            // With context -1 and onlyFitTypes true, ldapGetType returns "NONE" when no poll value
            // matched, and null when pollAdminAttribute is empty; both deny the login. So with
            // usersMustBeFitType set to "1" and no admin poll attribute, every login gets the
            // fallback response.
            String check = ldapGetType(-1, id, true);
            if (check == null || check.equals("NONE")) {
                // Deny login
                setResponse(FALLBACK_AUTHENTICATE);
                return;
            }
        }

        // Verify that the ID exists
        boolean useDN = false;
        // When loginRequiresDN is "1", ldapGetDnForId returns the entry's name, which is the full
        // name in the namespace in search mode if the loginRequiresDN control is on. Otherwise it
        // returns the value of the searchArg2 attribute.
        useDN = ldap.getNullableValue("loginRequiresDN").equals("1");
        String dn = ldapGetDnForId(id, useDN, true);

        // A null or empty password never reaches the bind step.
        if (dn == null || password == null || password.length() == 0) {
            // Not found or no password - return value for trying other methods of authentication
            setResponse(FALLBACK_AUTHENTICATE);
        } else {
            // Starts from the service authentication environment and replaces its principal and
            // credentials with the user's. A context created without an exception counts as
            // success, and that context is closed at once.
            Hashtable env = ldap.getAuthenticationHashtable();
            LdapExceptionHandler.addMessage("Attempting to authenticate: " + dn);
            env.put(Context.SECURITY_PRINCIPAL, dn);
            env.put(Context.SECURITY_CREDENTIALS, password);

            try {
                Context ctx = new InitialDirContext(env);
                if (ctx != null) {
                    ctx.close();
                    setResponse(AUTHENTICATION_SUCCESSFUL);
                    return;
                }
            } catch (Exception ex) {
                // The bind error is recorded, and control then falls through to the fallback
                // response.
                setException(ex);
            }
            // invalid password
            setResponse(FALLBACK_AUTHENTICATE);
        }
    }

    /**
     * Treats the login as fit only when its entry has a non-empty searchArg2 attribute. Otherwise
     * the response is an empty Hashtable. A fit login gets the full profile for the given context.
     */
    public void newUser(int context, String login, Hashtable groupList)
    {
        try {
            Ldap ldap = Ldap.getInstance();
            String dn = ldapGetAttributeForId(login, ldap.getNullableValue("searchArg2"));
            if (dn == null || dn.length() <= 0) {
                // Not a "fit" user
                setResponse(new Hashtable());
            } else {
                setResponse(populateUserProfile(context, login, groupList));
            }
        } catch (Exception ex) {
            setException(ex);
        }
    }

    /**
     * Unlike newUser, there is no fitness check here; the profile is built directly.
     */
    public void existingUser(int context, String login, Hashtable groupList)
    {
        try {
            setResponse(populateUserProfile(context, login, groupList));
        } catch (Exception ex) {
            setException(ex);
        }
    }

    /**
     * Answers NULL_RESPONSE unless the entry's searchArg1 attribute can be read. ldapGetType
     * returns null only when pollAdminAttribute is empty.
     */
    public void getUserType(int context, String login)
    {
        Ldap ldap = Ldap.getInstance();
        if (ldapGetAttributeForId(login, ldap.getNullableValue("searchArg1")) != null) {
            String type = ldapGetType(context, login);
            if (type != null) {
                setResponse(type);
            } else {
                setResponse(NULL_RESPONSE);
            }
        } else {
            setResponse(NULL_RESPONSE);
        }
    }

    /**
     * The response is the Vector from getTrackAccess, or NULL_RESPONSE when that method returns
     * null.
     */
    public void trackAccess(String login)
    {
        Ldap.getInstance();
        Vector trackAccess = getTrackAccess(login);
        if (trackAccess != null) {
            setResponse(trackAccess);
        } else {
            setResponse(NULL_RESPONSE);
        }
    }

    /**
     * Passes auth as false, so the full-name branch for loginRequiresDN is never taken from this
     * overload.
     */
    public String ldapGetDnForId(String id, boolean returnName)
    {
        return ldapGetDnForId(id, returnName, false);
    }

    /**
     * Has two modes, chosen by AuthenticateType. In search-and-authenticate mode it searches the
     * directory and the first SearchResult decides the answer. In any other mode it builds the
     * name from DNprefix, the escaped ID and DNsuffix without contacting the directory. For
     * example, prefix uid=, suffix ,ou=people and ID "Smith, J" give uid=Smith\, J,ou=people.
     */
    public String ldapGetDnForId(String id, boolean returnName, boolean auth)
    {
        Ldap ldap = Ldap.getInstance();
        if (ldap.getNullableValue("AuthenticateType").equals(Ldap.SEARCH_AND_AUTHENTICATE)) {
            try {
                DirContext searchableContext = getSearchableContext();
                String[] atts = new String[1];
                atts[0] = ldap.getNullableValue("searchArg2");

                Attributes matchAttrs = new BasicAttributes(true);
                matchAttrs.put(ldap.getNullableValue("searchArg1"), id);

                SearchControls ctls = new SearchControls();
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

                // A subtree search under searchArg0 with the ID escaped. For example, attribute
                // uid and ID a*b give the filter (uid=a\2ab).
                NamingEnumeration answer = searchableContext.search(ldap.getNullableValue("searchArg0"), "(" + ldap.getNullableValue("searchArg1") + "=" + escapeFilterValue(id) + ")", ctls);

                while (answer.hasMoreElements()) {
                    Object val = answer.nextElement();
                    if (val instanceof SearchResult) {
                        SearchResult result = (SearchResult) val;
                        if (returnName) {
                            answer.close();
                            if (auth && Ldap.checkControl("loginRequiresDN")) {
                                return result.getNameInNamespace();
                            } 
                            // getName is relative to the search base, so returnNameSuffix is
                            // appended to turn it into a name the context can read.
                            return result.getName() + ldap.getNullableValue("returnNameSuffix");
                        } 
                        Attributes resultAtts = result.getAttributes();
                        // When returnName is false, the value of the searchArg2 attribute is
                        // returned. If it cannot be read, because it is absent or not a String, a
                        // message is logged and the next result is tried.
                        Attribute dnAtt = resultAtts.get(ldap.getNullableValue("searchArg2"));
                        try {
                            String dn = (String) dnAtt.get();
                            answer.close();
                            return dn;
                        } catch (Exception ex) {
                            LdapExceptionHandler.addMessage("Error retrieving dn for ID: " + id + ", [" + result.getName() + "]" + result);
                        }
                    }
                }

                answer.close();
                return null;
            } catch (Exception ex) {
                setException(ex);
                return null;
            }
        } else {
            // Rdn.escapeValue escapes DN special characters such as commas and plus signs. It is
            // skipped for a null ID.
            String value = (id == null) ? id : Rdn.escapeValue(id);
            return (ldap.getNullableValue("DNprefix") + value + ldap.getNullableValue("DNsuffix"));
        }

    }

    public String ldapGetType(int context, String uid)
    {
        return ldapGetType(context, uid, false);
    }

    /**
     * Reads every value of pollAdminAttribute on the user's entry; the same attribute is used for
     * all three types. Each value is compared case-insensitively with the admin, readonly and
     * normal poll values, and matches are combined through setType. If nothing matched, it
     * searches for entries whose pollAdminAttribute holds the user's name and compares those
     * entries' relative names instead. With a context other than -1, a track-specific type from
     * checkTypeGroups takes precedence over the matched type.
     */
    public String ldapGetType(int context, String uid, boolean onlyFitTypes)
    {
        Ldap ldap = Ldap.getInstance();
        if (ldap.getNullableValue("pollAdminAttribute").length() == 0) {
            return null;
        }
        Vector attributes = null;
        try {
            attributes = ldapGetAttributesForId(uid, ldap.getNullableValue("pollAdminAttribute"));
        } catch (Exception ex) {
            LdapExceptionHandler.handleException(ex);
        }

        // Any non-empty setting turns this on, including "0".
        boolean mostPermissive = ((Ldap.getInstance().getNullableValue("useMostPermissiveUserType")).length() > 0);

        int type = -1;
        for (int c = 0; attributes != null && c < attributes.size(); c++) {
            String val = (String) attributes.get(c);
            // For example, with values admins and readers matching the admin and readonly poll
            // values, admin is set first (2). Readonly (0) then replaces it, because
            // mostPermissive is off and 0 is less than 2. With mostPermissive on, the result stays
            // 2.
            if (val.toLowerCase().equals(ldap.getNullableValue("pollAdminValue").toLowerCase())) {
                type = setType(type, ADMIN, mostPermissive);
            } else if (val.toLowerCase().equals(ldap.getNullableValue("pollReadonlyValue").toLowerCase())) {
                type = setType(type, READONLY, mostPermissive);
            } else if (val.toLowerCase().equals(ldap.getNullableValue("pollNormalValue").toLowerCase())) {
                type = setType(type, NORMAL, mostPermissive);
            }
        }
        if (type == -1) {
            try { // checking to see if the DN is contained in an attribute for a group
                String name = ldapGetDnForId(uid, true); // try to look at the
                // actual group
                // attributes
                Enumeration groups = ldapGetDnNameByAttributeDn(ldap.getNullableValue("pollAdminAttribute"), name);
                while (groups != null && groups.hasMoreElements()) {
                    Object val = groups.nextElement();
                    if (val instanceof SearchResult) {
                        SearchResult result = (SearchResult) val;
                        String group = result.getName();
                        if (group.toLowerCase().equals(ldap.getNullableValue("pollAdminValue").toLowerCase())) {
                            type = setType(type, ADMIN, mostPermissive);
                        }
                        if (group.toLowerCase().equals(ldap.getNullableValue("pollReadonlyValue").toLowerCase())) {
                            type = setType(type, READONLY, mostPermissive);
                        }
                        if (group.toLowerCase().equals(ldap.getNullableValue("pollNormalValue").toLowerCase())) {
                            type = setType(type, NORMAL, mostPermissive);
                        }
                    }
                }
            } catch (Exception ex) {
                LdapExceptionHandler.handleException(ex);
            }
        }
        // A track-specific result other than -1 replaces the matched type even when mostPermissive
        // is on.
        if (type != -1 && context != -1) {
            int check = checkTypeGroups(context, uid);
            if (check != -1) {
                return USER_TYPES[check];
            } 
            return USER_TYPES[type];
        }

        if (onlyFitTypes && type == -1) {
            return "NONE";
        }

        // Reached when no type matched and onlyFitTypes is false, or when the context is -1. It
        // gives the NORMAL entry, which is the empty string.
        return USER_TYPES[NORMAL];
    }

    /**
     * -1 means no type yet, so the first update always wins. After that, the rank in USER_TYPES
     * decides. For example, current 1 with update 2 gives 2 with mostPermissive and 1 without it.
     */
    public static int setType(int current, int update, boolean mostPermissive)
    {
        // Always set a value if we've never read one before
        if (current == -1) {
            return update;
        }

        // Only set a value if it is more (or, without mostPermissive, less) permissive than the existing value
        if ((mostPermissive && update > current) || (!mostPermissive && update < current)) {
            return update;
        }

        // All other cases: return the current value
        return current;
    }

    /**
     * Resolves the ID to an entry name and returns all values of the attribute. It returns null
     * when the ID is not found or the lookup fails.
     */
    public Vector ldapGetAttributesForId(String id, String attributeName)
    {
        try {
            String name = ldapGetDnForId(id, true);
            if (name == null) {
                return null;
            }
            return ldapGetAttributesForObject(name, attributeName);
        } catch (Exception ex) {
            LdapExceptionHandler.handleException(ex);
            return null;
        }
    }

    /**
     * Returns every non-null value as a String, null when the attribute is absent, and an empty
     * Vector when it has no values. nsrole and nsroledn are requested by name, because a plain
     * getAttributes call returns only what the server sends by default.
     */
    public Vector ldapGetAttributesForObject(String name, String attributeName)
    {
        boolean nsroledn = false;
        try {
            DirContext context = getSearchableContext();
            Attributes atts;
            if ("nsrole".equals(attributeName.toLowerCase()) || "nsroledn".equals(attributeName.toLowerCase())) {
                String[] toGet = new String[2];
                toGet[0] = "nsrole";
                toGet[1] = "nsroledn";
                nsroledn = true;
                atts = context.getAttributes(name, toGet);
            } else {
                atts = context.getAttributes(name);
            }
            Attribute at = atts.get(attributeName);
            if (at == null) {
                return null;
            }
            Vector ret = new Vector();
            for (int c = 0; c < at.size(); c++) {
                Object val = at.get(c);
                if (val != null) {
                    ret.add(val.toString());
                }
            }
            return ret;
        } catch (Exception ex) {
            // Marks the failure so that ldapFindUsers can tell it apart from an absent attribute.
            mAttributeLookupFailed = true;
            LdapExceptionHandler.handleException(ex);
            return null;
        }
    }

    /**
     * Runs a subtree search from the context root for entries whose attribute equals the escaped
     * value, returning only the searchArg3 attribute. Results are copied into a Vector so the
     * search can be closed before the enumeration is handed back. An error while reading results
     * keeps the entries read so far. Null is returned only when the search itself fails.
     */
    public Enumeration ldapGetDnNameByAttributeDn(String attribute, String value)
    {
        Ldap ldap = Ldap.getInstance();

        try {
            DirContext searchableContext = getSearchableContext();
            String[] atts = new String[1];
            atts[0] = ldap.getNullableValue("searchArg3");

            SearchControls ctls = new SearchControls();
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            ctls.setReturningAttributes(atts);

            NamingEnumeration answer = searchableContext.search("", "(" + attribute + "=" + escapeFilterValue(value) + ")", ctls);
            Vector v = new Vector();
            try {
                while (answer.hasMore()) {
                    v.addElement(answer.next());
                }
            } catch (Exception ex) {
                setException(ex);
            }
            answer.close();
            return v.elements();
        } catch (Exception ex) {
            setException(ex);
            return null;
        } 
    }

    /**
     * Like ldapGetAttributesForId, but returns only the attribute's first value as a String.
     */
    public String ldapGetAttributeForId(String id, String attributeName)
    {
        try {
            String name = ldapGetDnForId(id, true);
            if (name == null) {
                return null;
            }
            return ldapGetAttribute(name, attributeName);
        } catch (Exception ex) {
            setException(ex);
            return null;
        }
    }

    /**
     * Fetches the entry's attributes and returns the first value of the named one. It returns null
     * when the attribute is absent or the read fails, and records the error in the second case.
     */
    public String ldapGetAttribute(String dn, String attributeName)
    {
        try {
            DirContext context = getSearchableContext();
            Attributes atts = context.getAttributes(dn);
            Attribute at = atts.get(attributeName);
            if (at == null) {
                return null;
            }
            return at.get().toString();
        } catch (Exception ex) {
            setException(ex);
            return null;
        }
    }

    /**
     * Fills the response lookup by lookup: email, user tag, type, track access and groups. An
     * exception from a later step is logged, and the entries already added are still returned.
     */
    public Hashtable populateUserProfile(int context, String login, Hashtable groupList)
    {
        Ldap ldap = Ldap.getInstance();

        Hashtable response = new Hashtable();

        try {
            String email = ldapGetEmailAddress(login);
            if (email != null) {
                response.put(POPULATE_EMAIL, email);
            }
            String usertag = ldapGetUserTag(login);
            if (usertag != null) {
                response.put(POPULATE_USERTAG, usertag);
            }
            String type = ldapGetType(context, login);
            if (type != null) {
                response.put(USER_TYPE, type);
            }
            // Track access is read only when trackAttribute is configured; getTrackAccess also
            // checks its own control.
            if (ldap.getNullableValue("trackAttribute").length() != 0) {
                Vector trackAccess = getTrackAccess(login);
                if (trackAccess != null) {
                    response.put(POPULATE_TRACK, trackAccess);
                }
            }
            String name = ldapGetDnForId(login, true);

            if (name != null) {
                DirContext dircontext = getSearchableContext();
                Attributes atts = dircontext.getAttributes(name);
                if (atts != null) {
                    Attribute memberAttribute = atts.get(ldap.getNullableValue("groupAttribute"));
                    // Groups come first from the groupAttribute values on the user's entry,
                    // matched against groupList.
                    Vector groupName = ldap.getGroupName(login, memberAttribute, groupList);

                    // A null result, or a single entry equal to Group.MASTERGROUP, triggers a
                    // second try. That try searches for entries whose groupAttribute holds the
                    // login itself rather than the entry name.
                    if (((groupName == null) || ((groupName.size() == 1) && (Group.MASTERGROUP.equals(groupName.elementAt(0)))))) {

                        Enumeration groups = ldapGetDnNameByAttributeDn(ldap
                                .getNullableValue("groupAttribute"), login);
                        groupName = ldap.getFitGroup(login, groups, groupList);
                    }
                    if (groupName != null) {
                        response.put(POPULATE_GROUP, groupName);
                    }
                }
            }
        } catch (Exception ex) {
            LdapExceptionHandler.handleException(ex);
        }
        return response;
    }

    /**
     * Looks first at trackAttribute on the user's own entry. If that gives nothing, it searches
     * for entries whose trackAttribute holds the user's entry name. It returns null when the
     * control is off, the ID is not found or an exception occurs.
     */
    public Vector getTrackAccess(String login)
    {
        Ldap ldap = Ldap.getInstance();
        if (!Ldap.checkControl("trackAttribute")) {
            return null;
        } 
        try {
            // First, try attribute on the user object
            String name = ldapGetDnForId(login, true);
            if (name == null) {
                return null;
            }
            DirContext context = getSearchableContext();
            Attributes atts = context.getAttributes(name);
            Attribute memberAttribute = atts.get(ldap.getNullableValue("trackAttribute"));
            Vector trackAccess = ldap.getTrackAccess(memberAttribute);

            // If we haven't found the track access, look at the attribute ON TRACK GROUPS
            if (trackAccess == null) {
                Enumeration groups = ldapGetDnNameByAttributeDn(ldap.getNullableValue("trackAttribute"), name);
                trackAccess = ldap.getTrackAccess(groups);
            }

            return trackAccess;
        } catch (Exception ex) {
            LdapExceptionHandler.handleException(ex);
            return null;
        }
    }

    /**
     * Uses the same two-stage order as getTrackAccess: the trackAttribute on the user's entry
     * first, then entries whose trackAttribute holds the user's name. Callers use the result as an
     * index into USER_TYPES. -1 means no track-specific type, and it is also returned on any
     * error.
     */
    public int checkTypeGroups(int context, String login)
    {
        Ldap ldap = Ldap.getInstance();
        try {
            int trackType = -1;
            String name = ldapGetDnForId(login, true);
            if (name == null) {
                return -1;
            }
            DirContext dircontext = getSearchableContext();
            Attributes atts = dircontext.getAttributes(name);
            Attribute memberAttribute = atts.get(ldap.getNullableValue("trackAttribute"));

            // check first to see if the attribute is on the user
            trackType = ldap.checkTypeGroups(context, memberAttribute);

            if (trackType == -1) {
                // now try track groups
                Enumeration groups = ldapGetDnNameByAttributeDn(ldap.getNullableValue("trackAttribute"), name);
                trackType = ldap.checkTypeGroups(context, groups);
            }
            return trackType;
        } catch (Exception ex) {
            LdapExceptionHandler.handleException(ex);
            return -1;
        }
    }

    public String ldapGetEmailAddress(String id)
    {
        Ldap ldap = Ldap.getInstance();
        // When createEmailAddress is set, it is used as a template: the text lname and fname in it
        // is replaced by the user's attribute values. For example, fname "A", lname "B" and
        // template "fname lname" give "A B", or "A.B" when convertEmailSpacesTo is ".".
        String buildEmail = ldap.getNullableValue("createEmailAddress");

        if (buildEmail != null && buildEmail.trim().length() > 0) {
            try {
                String lname = ldapGetAttributeForId(id, ldap.getNullableValue("lnameAttribute"));
                String fname = ldapGetAttributeForId(id, ldap.getNullableValue("fnameAttribute"));
                buildEmail = Util.replaceString(buildEmail, "lname", lname);
                buildEmail = Util.replaceString(buildEmail, "fname", fname);

                String emailConvert = ldap.getNullableValue("convertEmailSpacesTo");

                // If a value for this option is set, use that instead of spaces
                if (emailConvert != null && emailConvert.trim().length() > 0) {
                    buildEmail = Util.replaceString(buildEmail, " ", emailConvert.trim());
                }

                return buildEmail;
            } catch (Exception ex) {
            }
        }
        // Used when no template is set or building from the template throws.
        return ldapGetAttributeForId(id, ldap.getNullableValue("mailAttribute"));
    }

    /**
     * Tries the templates usertag, usertag1, usertag2 and so on, in order. A template is skipped
     * when a name part it refers to is missing, and the first template whose parts all resolve is
     * returned. The search ends at the first unset or blank key, which gives the empty string. For
     * example, usertag "lname, fname" for a user with no last name moves on to usertag1. Null is
     * returned only on an exception.
     */
    public String ldapGetUserTag(String id)
    {
        Ldap ldap = Ldap.getInstance();
        try {
            for (int c = 0; true; c++) {
                String key = "usertag";
                if (c > 0) {
                    key += "" + c;
                }
                String usertag = ldap.getNullableValue(key);
                if (usertag == null || usertag.trim().length() == 0) {
                    return "";
                }
                if (usertag.length() <= 0) {
                    continue;
                }
                if (usertag.indexOf("lname") >= 0) {
                    String lname = ldapGetAttributeForId(id, ldap.getNullableValue("lnameAttribute"));
                    if (lname == null || lname.trim().length() == 0) {
                        // Try the next usertag
                        continue;
                    }
                    usertag = Util.replaceString(usertag, "lname", lname);
                }
                if (usertag.indexOf("fname") >= 0) {
                    String fname = ldapGetAttributeForId(id, ldap
                            .getNullableValue("fnameAttribute"));
                    if (fname == null || fname.trim().length() == 0) {
                        // Try the next usertag
                        continue;
                    }
                    usertag = Util.replaceString(usertag, "fname", fname);
                }
                return usertag;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Skips the poll and returns an empty Vector when the poll attribute name is empty. A failed
     * search is recorded, clears runRemove and appends an HTML-broken line to the log.
     */
    public Vector ldapSyncUsers(String pollAttribute, String pollValue, String pollType, StringBuffer log, MutableBoolean runRemove, Hashtable groupsList)
    {
        Ldap ldap = Ldap.getInstance();

        Vector ret = new Vector();
        if (ldap.getNullableValue(pollAttribute).length() > 0) {
            try {
                ret = ldapFindUsers(pollType, ldap.getNullableValue(pollAttribute), ldap.getNullableValue(pollValue), log, groupsList);
            } catch (Exception ex) {
                setException(ex);
                runRemove.set(false);
                log.append("<br>Received exception during " + pollType + " polling - not running remove");
            }
        }
        return ret;
    }

    /**
     * Finds the users of one type in two ways. First it runs a subtree search under searchArg0 for
     * entries whose groupAttribute equals the poll value. Only if that search returns nothing does
     * it treat the poll value as the name of a group entry and read that entry's groupAttribute
     * values as member names. Each user found becomes one detail Hashtable keyed by the SYNC_
     * constants.
     */
    public Vector ldapFindUsers(String userType, String groupAttribute, String matchAttribute, StringBuffer log, Hashtable groupsList) throws NamingException, SelroriaDataAccessException
    {
        Ldap ldap = Ldap.getInstance();

        Vector ret = new Vector();

        String[] attrIDs = new String[] { ldap.getNullableValue("searchArg1"), ldap.getNullableValue("mailAttribute"), ldap.getNullableValue("groupAttribute"), ldap.getNullableValue("fname"), ldap.getNullableValue("lname") };

        Attributes matchAttrs = new BasicAttributes(true);
        matchAttrs.put(new BasicAttribute(groupAttribute, matchAttribute));

        DirContext ctx = getSearchableContext();

        SearchControls ctls = new SearchControls();
        // SEARCH FOR GROUP DN IN USER'S GROUP ATTRIBUTE
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        ctls.setReturningAttributes(attrIDs);

        NamingEnumeration answer = ctx.search(ldap.getNullableValue("searchArg0"), "(" + groupAttribute + "=" + matchAttribute + ")", ctls);
        boolean tryReverseLookup = true;
        while (answer.hasMore()) {
            // Cleared by any returned element, so the member-list lookup below runs only when the
            // search found no entries at all.
            tryReverseLookup = false;
            Object val = answer.next();
            if (val instanceof SearchResult) {
                try {
                    SearchResult result = (SearchResult) val;
                    Attributes resultAtts = result.getAttributes();
                    String username = Ldap.getNullableAttributeString(ldap.getNullableValue("searchArg1"),
                            resultAtts);
                    LdapExceptionHandler.addMessage("Username: " + username + "\n");
                    String email = ldapGetEmailAddress(username);
                    Attribute memberAttribute = resultAtts.get(groupAttribute);
                    Hashtable userGroups = new Hashtable();
                    // groupsList maps Integer keys to each track's group table. A user with no
                    // match in a track gets a list holding only Group.MASTERGROUP.
                    Enumeration e = groupsList.keys();
                    while (e.hasMoreElements()) {
                        Integer i = (Integer) e.nextElement();
                        Hashtable trackGroups = (Hashtable) groupsList.get(i);
                        Vector groupName = ldap.getGroupName(username, memberAttribute, trackGroups);
                        if ((groupName == null) || groupName.isEmpty()) {
                            groupName = new Vector();
                            groupName.addElement(Group.MASTERGROUP);
                        }
                        userGroups.put(i, groupName);
                    }
                    String userTag = ldapGetUserTag(username);
                    Hashtable userDetails = new Hashtable();
                    if (username != null) {
                        userDetails.put(SYNC_USERNAME, "" + username);
                    }
                    if (userTag != null) {
                        userDetails.put(SYNC_USERTAG, "" + userTag);
                    }
                    if (email != null) {
                        userDetails.put(SYNC_EMAIL, "" + email);
                    }
                    if (userType != null) {
                        userDetails.put(SYNC_USERTYPE, "" + userType);
                    }

                    // Get user types for any TRACK specific types
                    Hashtable trackTypes = new Hashtable();
                    // Type 1 is written as "normal" because USER_TYPES[1] is the empty string.
                    if (ldap.mTrackTypeGroups.size() > 0) {
                        for (int i = 0; i < ldap.mTrackTypeGroupContextList.size(); i++) {
                            Integer context = (Integer) ldap.mTrackTypeGroupContextList.elementAt(i);
                            int type = checkTypeGroups(context.intValue(), username);
                            if (type != -1) {
                                trackTypes.put(context, (type == 1 ? "normal" : USER_TYPES[type]));
                            }
                        }
                    }
                    if (trackTypes.size() > 0) {
                        userDetails.put(SYNC_TRACK_USERTYPES, trackTypes);
                    }

                    userDetails.put(SYNC_GROUPNAME, userGroups);

                    Vector trackAccess = getTrackAccess(username);
                    if (trackAccess != null) {
                        userDetails.put(SYNC_TRACKACCESS, trackAccess);
                    }
                    // The key joins the user type with DefaultProfile, for example
                    // adminDefaultProfile.
                    String copyProfile = "" + ldap.getNullableValue(userType + "DefaultProfile");
                    if (copyProfile != null) {
                        userDetails.put(SYNC_COPYPROFILE, copyProfile);
                    }
                    ret.addElement(userDetails);
                } catch (Exception ex) {
                    setException(ex);
                }
            }
        }
        answer.close();
        // Check again for getting users via the GROUP's "member" attribute
        if (tryReverseLookup) {
            // Reset just before the call, so only a failure inside this lookup causes the throw
            // below. ldapSyncUsers turns that throw into a cleared runRemove.
            mAttributeLookupFailed = false;
            Vector usernames = ldapGetAttributesForObject(matchAttribute, groupAttribute);
            if (mAttributeLookupFailed) {
                throw new NamingException("Could not read members of " + matchAttribute);
            }
            if (usernames != null) {
                Enumeration e = usernames.elements();
                while (e.hasMoreElements()) {
                    String name = (String) e.nextElement();
                    // Each member value is used as an entry name, and the username is read from
                    // its searchArg1 attribute.
                    String username = ldapGetAttribute(name, ldap.getNullableValue("searchArg1"));

                    LdapExceptionHandler.addMessage("Username: " + username + "\n");
                    String email = ldapGetEmailAddress(username);
                    Hashtable userGroups = new Hashtable();
                    Enumeration tracks = groupsList.keys();
                    while (tracks.hasMoreElements()) {
                        Integer i = (Integer) tracks.nextElement();
                        // Here the groups are the entries whose groupAttribute holds the member's
                        // entry name. The search runs again for each track with the same
                        // arguments.
                        Enumeration groups = ldapGetDnNameByAttributeDn(ldap.getNullableValue("groupAttribute"), name);
                        Hashtable trackGroups = (Hashtable) groupsList.get(i);
                        Vector groupName = ldap.getFitGroup(username, groups, trackGroups);
                        if ((groupName == null) || groupName.isEmpty()) {
                            groupName = new Vector();
                            groupName.addElement(Group.MASTERGROUP);
                        }
                        userGroups.put(i, groupName);
                    }
                    String userTag = ldapGetUserTag(username);
                    Hashtable userDetails = new Hashtable();
                    if (username != null) {
                        userDetails.put(SYNC_USERNAME, "" + username);
                    }
                    if (userTag != null) {
                        userDetails.put(SYNC_USERTAG, "" + userTag);
                    }
                    if (email != null) {
                        userDetails.put(SYNC_EMAIL, "" + email);
                    }
                    if (userType != null) {
                        userDetails.put(SYNC_USERTYPE, "" + userType);
                    }

                    // Get user types for any TRACK specific types
                    Hashtable trackTypes = new Hashtable();
                    if (ldap.mTrackTypeGroups.size() > 0) {
                        for (int i = 0; i < ldap.mTrackTypeGroupContextList.size(); i++) {
                            Integer context = (Integer) ldap.mTrackTypeGroupContextList.elementAt(i);
                            int type = checkTypeGroups(context.intValue(), username);
                            if (type != -1) {
                                // Type 1 is written as "normal" for the same reason as in the
                                // search path above.
                                trackTypes.put(context, (type == 1 ? "normal" : USER_TYPES[type]));
                            }
                        }
                    }
                    if (trackTypes.size() > 0) {
                        userDetails.put(SYNC_TRACK_USERTYPES, trackTypes);
                    }

                    userDetails.put(SYNC_GROUPNAME, userGroups);
                    Vector trackAccess = getTrackAccess(username);
                    if (trackAccess != null) {
                        userDetails.put(SYNC_TRACKACCESS, trackAccess);
                    }
                    String copyProfile = "" + ldap.getNullableValue(userType + "DefaultProfile");
                    if (copyProfile != null) {
                        userDetails.put(SYNC_COPYPROFILE, copyProfile);
                    }
                    ret.addElement(userDetails);
                }
            }
        }
        return ret;
    }
}
