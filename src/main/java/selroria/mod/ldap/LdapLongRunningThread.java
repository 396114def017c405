/*
 * Runs LDAP directory work on a background thread whose id picks the job: a bulk sync of users by
 * type, a password check by binding, new or existing user profile lookups, user-type lookups and
 * track access lookups. executeOperation is the entry point; it dispatches on mId, and once a bind
 * succeeds it turns on additional responses and goes on, in the same run, to compute track access,
 * profiles and user types for each context in its list. All lookups share one searchable
 * DirContext that is created lazily, rechecked on each use and closed when executeOperation ends.
 * Per-run caches (the last DN lookup, user types per context, track access) save repeated queries
 * and are skipped when mId is SYNC. Settings come from the Ldap singleton through getNullableValue
 * and checkControl keys.
 */
package selroria.mod.ldap;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ContextManager;
import com.other.Group;
import com.other.LongRunningThread;
import com.other.MutableBoolean;
import com.other.Util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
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

/**
 * A long running thread which does connect to the Ldap server to perform its operations.
 */

public class LdapLongRunningThread extends LongRunningThread {
	/**
	 * Thread ids that executeOperation dispatches on; NEWUSER, EXISTINGUSER and GETUSERTYPE also
	 * serve as prefixes with a context number appended, both for thread ids and for
	 * additional-response keys such as LRT_LDAP_NEWUSER3.
	 */
	public static final String SYNC = "LRT_LDAP_SYNC";

	public static final String AUTHENTICATE = "LRT_LDAP_AUTHENTICATE";

	public static final String NEWUSER = "LRT_LDAP_NEWUSER";

	public static final String EXISTINGUSER = "LRT_LDAP_EXISTINGUSER";

	public static final String GETUSERTYPE = "LRT_LDAP_GETUSERTYPE";

	public static final String GETTRACKACCESS = "GETTRACKACCESS";

	/**
	 * Keys of the parameter Hashtable given to the constructor; CONTEXT_ID is read as an Integer
	 * and GROUP_LIST as a Hashtable.
	 */
	public static final String LOGIN_ID = "LOGIN_ID";

	public static final String AUTHENTICATE_PASSWORD = "AUTHENTICATION_PASSWORD";

	public static final String CONTEXT_ID = "CONTEXT_ID";

	public static final String GROUP_LIST = "GROUP_LIST";

	/**
	 * String responses of internalAuthenticate: success, or FALLBACK_AUTHENTICATE whenever the
	 * bind is not attempted or fails.
	 */
	public static final String AUTHENTICATION_SUCCESSFUL = "AUTHENTICATION_SUCCESSFUL";

	public static final String FALLBACK_AUTHENTICATE = "FALLBACK_AUTHENTICATE";

	/**
	 * Keys of the profile Hashtable built by populateUserProfile; USER_TYPE holds the string
	 * returned by ldapGetType.
	 */
	public static final String POPULATE_EMAIL = "POPULATE_EMAIL";

	public static final String POPULATE_USERTAG = "POPULATE_USERTAG";

	public static final String POPULATE_GROUP = "POPULATE_GROUP";

	public static final String POPULATE_TRACK = "POPULATE_TRACK";

	public static final String USER_TYPE = "USER_TYPE";

	/**
	 * Keys of the sync response: the three type keys hold Vectors of per-user Hashtables, SYNC_LOG
	 * the accumulated log, and SYNC_REMOVE is present only when no polling pass threw.
	 */
	public static final String SYNC_ADMIN = "SYNC_ADMIN";

	public static final String SYNC_NORMAL = "SYNC_NORMAL";

	public static final String SYNC_READONLY = "SYNC_READONLY";

	public static final String SYNC_LOG = "SYNC_LOG";

	public static final String SYNC_REMOVE = "SYNC_REMOVE";

	/**
	 * Keys of each per-user Hashtable built by ldapFindUsers.
	 */
	public static final String SYNC_USERNAME = "SYNC_USERNAME";

	public static final String SYNC_USERTAG = "SYNC_USERTAG";

	public static final String SYNC_EMAIL = "SYNC_EMAIL";

	public static final String SYNC_USERTYPE = "SYNC_USERTYPE";

	public static final String SYNC_TRACK_USERTYPES = "SYNC_TRACK_USERTYPES";

	public static final String SYNC_GROUPNAME = "SYNC_GROUPNAME";

	public static final String SYNC_TRACKACCESS = "SYNC_TRACKACCESS";

	public static final String SYNC_COPYPROFILE = "SYNC_COPYPROFILE";

	/**
	 * Inputs for the operation, read by key through getParameter and never modified here.
	 */
	private Hashtable mParameters = null;

	/**
	 * An LDAP context which can be used for searching.
	 */
	public DirContext mSearchableContext = null;

	/**
	 * Context ids walked when additional responses are enabled, filled by getContextList; it may
	 * be the very same Vector object as mTrackAccess.
	 */
	private Vector mContexts = null;

	/**
	 * Track access of the login as cached by getTrackAccess; null means not found yet, so the next
	 * call queries again.
	 */
	private Vector mTrackAccess = null;

	/**
	 * User type strings cached per context, keyed by the context number as a String such as "3" or
	 * "-1".
	 */
	private Hashtable mUserTypes = new Hashtable();

	/**
	 * Single-entry cache for ldapGetDnForId: the last result and the key it belongs to (id,
	 * returnName and auth joined by newlines).
	 */
	private String mDnForId = null;

	private String mDnForIdKey = null;

	/**
	 * Set by ldapGetAttributesForObject when a read throws, so ldapFindUsers can tell a failed
	 * read from an absent attribute, since both return null; it must be reset before the call it
	 * checks.
	 */
	private boolean mAttributeLookupFailed = false;

	/**
	 * Indexed by READONLY, NORMAL and ADMIN; the normal type is the empty string, which is why
	 * ldapFindUsers writes "normal" explicitly for index 1.
	 */
	public static final String[] USER_TYPES = { "readonly", "", "admin" };

	/**
	 * Ordered from least to most permissive (READONLY 0, NORMAL 1, ADMIN 2); setType relies on
	 * this numeric order.
	 */
	public static final int ADMIN = 2;

	public static final int NORMAL = 1;

	public static final int READONLY = 0;

	/**
	 * Creates a new LdapLongRunningThread.
	 * 
	 * @param id
	 *            the thread id
	 * @param params
	 *            parameters for the thread
	 */
	public LdapLongRunningThread(String id, Hashtable params) {
		super(id);
		mParameters = params;
	}

	/**
	 * Returns null for a key that was not supplied.
	 */
	private Object getParameter(String param) {
		return mParameters.get(param);
	}

	/**
	 * Runs the work for mId in a fixed order: sync, authentication, track access, profile lookups,
	 * user types. Track access must come before getContextList, which reuses mTrackAccess as the
	 * list of contexts. After a successful bind mAdditionalResponsesEnabled is true, so one
	 * AUTHENTICATE run also produces every per-context answer as additional responses.
	 */
	protected void executeOperation() throws Exception {
		if (mId.equals(SYNC)) {
			sync((Hashtable) getParameter(GROUP_LIST));
		}
		boolean authenticated = false;
		if (mId.equals(AUTHENTICATE)) {
			internalAuthenticate((String) getParameter(LOGIN_ID),
					(String) getParameter(AUTHENTICATE_PASSWORD));
			Object response = getResponse();
			// A failed bind leaves additional responses off, so the connection is closed at once;
			// a success keeps it open for the lookups that follow.
			if (!mAdditionalResponsesEnabled) {
				closeConnectionCleanly();
			}
		}
		// Runs for a plain GETTRACKACCESS request and after a successful bind; it fills
		// mTrackAccess, which getContextList reads next.
		if (mAdditionalResponsesEnabled || mId.equals(GETTRACKACCESS)) {
			trackAccess((String) getParameter(LOGIN_ID));
		}
		if (mAdditionalResponsesEnabled) {
			getContextList();
			String login = (String) getParameter(LOGIN_ID);
			// A context with no stored profile for the login gets a new-user lookup, any other an
			// existing-user lookup, each posted under its own context key.
			for (int i = 0; i < mContexts.size(); i++) {
				int contextId = ((Integer) mContexts.get(i)).intValue();
				Hashtable groupList = BugManager.getInstance(contextId)
						.getGroupList();
				if (ContextManager.getBugManager(contextId).getUserProfile(
						login) == null) {
					newUser(contextId, login, groupList);
				} else {
					existingUser(contextId, login, groupList);
				}
			}
		} else {
			// Without additional responses the context comes from the id suffix, e.g.
			// LRT_LDAP_NEWUSER7 gives 7; a missing or non-numeric suffix leaves -1.
			int context = -1;
			if (mId.indexOf(NEWUSER) == 0) {
				try {
					context = Integer
							.parseInt(mId.substring(NEWUSER.length()));
				} catch (Exception ex) {
				}
				newUser(context, (String) getParameter(LOGIN_ID),
						(Hashtable) getParameter(GROUP_LIST));
			}
			// EXISTINGUSER and NEWUSER differ right after the common "LRT_LDAP_" part, so at most
			// one of these two branches runs.
			if (mId.indexOf(EXISTINGUSER) == 0) {
				try {
					context = Integer
							.parseInt(mId.substring(EXISTINGUSER.length()));
				} catch (Exception ex) {
				}
				existingUser(context, (String) getParameter(LOGIN_ID),
						(Hashtable) getParameter(GROUP_LIST));
			}
		}
		// A plain GETUSERTYPE request (matched as a prefix of mId) uses the single CONTEXT_ID
		// parameter, which defaults to -1 when absent or not an Integer; with additional responses
		// the whole context list replaces it.
		if (mAdditionalResponsesEnabled || mId.startsWith(GETUSERTYPE)) {
			int contextId = -1;
			try {
				contextId = ((Integer) getParameter(CONTEXT_ID)).intValue();
			} catch (Exception ex) {
			}
			Vector contexts = new Vector();
			contexts.addElement(new Integer(contextId));
			if (mAdditionalResponsesEnabled) {
				// The list is rebuilt here, so it reflects mTrackAccess as it stands after the
				// earlier steps.
				getContextList();
				contexts = mContexts;
			}
			for (int i = 0; i < contexts.size(); i++) {
				int c = ((Integer) contexts.elementAt(i)).intValue();
				getUserType(c, (String) getParameter(LOGIN_ID));
			}
		}
		// Marks the additional responses as finished and drops the connection so no directory
		// context outlives the run.
		mAdditionalResponsesCompleted = true;
		closeConnectionCleanly();
	}

	/**
	 * Builds mContexts. Without additional responses the list is empty. With them, a non-empty
	 * mTrackAccess is used as is; otherwise every context from ContextManager is taken, except
	 * when mTrackAccess is an empty Vector and the disableAllTrackAccess control is set, which
	 * leaves the list empty.
	 */
	private void getContextList() {
		Vector contexts = new Vector();
		if (mAdditionalResponsesEnabled) {
			/*
			 * First try quick approach of just getting cached list
			 */
			if (mTrackAccess == null || mTrackAccess.isEmpty()) {
				/*
				 * Finding list was unsuccessful - find it again
				 */
				if (mTrackAccess == null
						|| !Ldap.getInstance().checkControl(
								"disableAllTrackAccess")) {
					Enumeration e = ContextManager.getContextList();
					while (e.hasMoreElements()) {
						contexts.add((Integer) e.nextElement());
					}
				}
			} else {
				/*
				 * Found list
				 */
				contexts = mTrackAccess;
			}
		}
		mContexts = contexts;
	}

	/**
	 * Gets the LDAP DirContext used for searching.
	 * 
	 * @return The DirContext used for searching.
	 * @exception NamingException
	 *                when represents a LDAP naming exception
	 */
	public DirContext getSearchableContext() throws NamingException {
		// Creates the context on first use from Ldap's authentication environment, then checks it
		// with a list call on the configured "list" name. Each failed check closes and recreates
		// it; after three failures the newest context is returned without being checked, and a
		// NamingException from creating a context reaches the caller.
		Ldap ldap = Ldap.getInstance();
		if (mSearchableContext == null) {
			Hashtable env = ldap.getAuthenticationHashtable();
			mSearchableContext = new InitialDirContext(env);
		}
		/*
		 * Try list to ensure mSearchableContext is valid
		 */
		boolean good = false;
		int retry = 0;
		while (retry < 3 && !good) {
			try {
				NamingEnumeration ne = mSearchableContext.list(ldap
						.getNullableValue("list"));
				ne.close();
				good = true;
			} catch (Exception ex) {
				LdapExceptionHandler.handleException(ex);
				// Close errors are ignored because the context is replaced either way.
				try {
					mSearchableContext.close();
				} catch (Exception ex2) {
				}
				Hashtable env = ldap.getAuthenticationHashtable();
				mSearchableContext = new InitialDirContext(env);
			}
			retry++;
		}
		return mSearchableContext;
	}

	private void closeConnectionCleanly() {
		// Can be called repeatedly: close errors are swallowed and the field is nulled, so the
		// next getSearchableContext opens a fresh connection.
		if (mSearchableContext != null) {
			try {
				mSearchableContext.close();
			} catch (Exception ex) {
			}
		}
		mSearchableContext = null;
	}

	/**
	 * Synchronize Ldap users.
	 * 
	 * @param groupList
	 *            list of groups
	 */
	public void sync(Hashtable groupList) {
		// Polls normal, readonly and admin users in turn with one shared log and one runRemove
		// flag; a pass whose attribute is not configured yields an empty Vector. An exception
		// outside the passes is stored with setException and no response is set.
		Ldap ldap = Ldap.getInstance();
		StringBuffer log = new StringBuffer();
		try {
			Vector normal = new Vector();
			Vector readonly = new Vector();
			Vector admin = new Vector();
			MutableBoolean runRemove = new MutableBoolean(true);
			normal = ldapSyncUsers("pollNormalAttribute", "pollNormalValue",
					"normal", log, runRemove, groupList);
			readonly = ldapSyncUsers("pollReadonlyAttribute",
					"pollReadonlyValue", "readonly", log, runRemove, groupList);
			admin = ldapSyncUsers("pollAdminAttribute", "pollAdminValue",
					"admin", log, runRemove, groupList);

			Hashtable response = new Hashtable();
			response.put(SYNC_ADMIN, admin);
			response.put(SYNC_NORMAL, normal);
			response.put(SYNC_READONLY, readonly);
			response.put(SYNC_LOG, log.toString());
			// runRemove starts true and a failing pass clears it, so SYNC_REMOVE appears only when
			// every pass ran without an exception.
			if (runRemove.get()) {
				response.put(SYNC_REMOVE, "1");
			}
			setResponse(response);
		} catch (Exception ex) {
			setException(ex);
		}
	}

	/**
	 * Provides the Ldap authentication.
	 * 
	 * @param id
	 *            the login id
	 * @param password
	 *            the password
	 */
	public void internalAuthenticate(String id, String password) {
		Ldap ldap = Ldap.getInstance();
		// With usersMustBeFitType "1", a user whose type cannot be derived is sent to fallback
		// before any bind. The check uses context -1, so ldapGetType returns "NONE" when no type
		// value matched, the empty normal type otherwise, or null when pollAdminAttribute is not
		// configured; "NONE" and null both mean fallback. The answer is cached in mUserTypes under
		// "-1".
		if (ldap.getNullableValue("usersMustBeFitType").equals("1")) {
			String check = ldapGetType(-1, id, true);
			if (check == null || check.equals("NONE")) {
				setResponse(FALLBACK_AUTHENTICATE);
				return;
			}
		}
		boolean useDN = false;
		// loginRequiresDN "1" makes a search lookup return the entry's name rather than its
		// searchArg2 attribute; auth true lets that name be the full name in namespace when the
		// loginRequiresDN control is on.
		useDN = ldap.getNullableValue("loginRequiresDN").equals("1");
		String dn = ldapGetDnForId(id, useDN, true);
		// A missing DN or an empty password never reaches the server; the caller is told to fall
		// back instead.
		if (dn == null || password == null || password.length() == 0) {
			setResponse(FALLBACK_AUTHENTICATE);
			return;
		}
		Hashtable env = ldap.getAuthenticationHashtable();
		LdapExceptionHandler.addMessage("Attempting to authenticate: " + dn);
		// Binding with the user's own DN and password is the credential check; only the creation
		// of the context matters, so it is closed straight away.
		env.put(javax.naming.Context.SECURITY_PRINCIPAL, dn);
		env.put(javax.naming.Context.SECURITY_CREDENTIALS, password);
		try {
			Context ctx = new InitialDirContext(env);
			if (ctx != null) {
				ctx.close();
				// Success switches on additional responses, which makes executeOperation go on to
				// fetch track access, profiles and user types for this login.
				mAdditionalResponsesEnabled = true;
				setResponse(AUTHENTICATION_SUCCESSFUL);
				return;
			}
		} catch (Exception ex) {
			// A failed bind is recorded and falls through to the fallback response.
			setException(ex);
		}
		setResponse(FALLBACK_AUTHENTICATE);
	}

	/**
	 * Gets the information for a new user.
	 * 
	 * @param context
	 *            the context
	 * @param login
	 *            the login id
	 * @param groupList
	 *            the list of groups
	 */
	public void newUser(int context, String login, Hashtable groupList) {
		// Returns early when additionalResponseAdded reports this per-context key, such as
		// LRT_LDAP_NEWUSER3.
		if (additionalResponseAdded(NEWUSER + context)) {
			return;
		}
		Hashtable response = null;
		try {
			Ldap ldap = Ldap.getInstance();
			// The searchArg2 attribute acts as an existence test: a login without it gets an empty
			// Hashtable instead of a profile.
			String dn = ldapGetAttributeForId(login, ldap
					.getNullableValue("searchArg2"));
			if (dn == null || dn.length() <= 0) {
				response = new Hashtable();
			} else {
				response = populateUserProfile(context, login, groupList);
			}
			// With additional responses the answer is stored under the per-context key; otherwise
			// it becomes the thread's single response.
			if (mAdditionalResponsesEnabled) {
				addAdditionalResponse(NEWUSER + context, response);
			} else {
				setResponse(response);
			}
		} catch (Exception ex) {
			setException(ex);
		}
	}

	/**
	 * Gets the information for an existing user.
	 * 
	 * @param context
	 *            the context
	 * @param login
	 *            the login id
	 * @param groupList
	 *            the list of groups
	 */
	public void existingUser(int context, String login, Hashtable groupList) {
		if (additionalResponseAdded(EXISTINGUSER + context)) {
			return;
		}
		Hashtable response = null;
		try {
			// Unlike newUser there is no existence test; the profile holds whatever lookups
			// succeed.
			response = populateUserProfile(context, login, groupList);
			if (mAdditionalResponsesEnabled) {
				addAdditionalResponse(EXISTINGUSER + context, response);
			} else {
				setResponse(response);
			}
		} catch (Exception ex) {
			setException(ex);
		}
	}

	/**
	 * Gets the user type.
	 * 
	 * @param context
	 *            the context
	 * @param login
	 *            the login id
	 */
	public void getUserType(int context, String login) {
		if (additionalResponseAdded(GETUSERTYPE + context)) {
			return;
		}
		Ldap ldap = Ldap.getInstance();
		// Sent instead of null when the login has no searchArg1 attribute or ldapGetType returns
		// null.
		String type = "###LRT_NULL_RESPONSE###";
		String exist = ldapGetAttributeForId(login, ldap
				.getNullableValue("searchArg1"));
		if (exist != null) {
			// onlyFitTypes is false here, yet a "NONE" cached for context -1 by
			// internalAuthenticate is still returned for that context.
			type = ldapGetType(context, login);
			if (type == null) {
				type = "###LRT_NULL_RESPONSE###";
			}
		} else {
			type = "###LRT_NULL_RESPONSE###";
		}
		if (mAdditionalResponsesEnabled) {
			addAdditionalResponse(GETUSERTYPE + context, type);
		} else {
			setResponse(type);
		}
	}

	/**
	 * Responds with the track access of an ID.
	 * 
	 * @param login
	 *            the login id
	 */
	public void trackAccess(String login) {
		if (additionalResponseAdded(GETTRACKACCESS)) {
			return;
		}
		Ldap ldap = Ldap.getInstance();
		// getTrackAccess stores its result in mTrackAccess, which is then sent; in additional mode
		// even a null is posted, while a single response uses the sentinel string.
		getTrackAccess(login);
		if (mAdditionalResponsesEnabled) {
			addAdditionalResponse(GETTRACKACCESS, mTrackAccess);
		} else {
			if (mTrackAccess != null) {
				setResponse(mTrackAccess);
			} else {
				setResponse("###LRT_NULL_RESPONSE###");
			}
		}
	}

	/**
	 * Get the Ldap directory name for a login id.
	 * 
	 * @param id
	 *            a login id
	 * @param returnName
	 *            <code>true</code> if the name should be returned instead of the DN
	 */
	public String ldapGetDnForId(String id, boolean returnName) {
		// Delegates with auth false, so the full-name override for loginRequiresDN never applies.
		return ldapGetDnForId(id, returnName, false);
	}

	/**
	 * Get the Ldap directory name for a login id.
	 * 
	 * @param id
	 *            a login id
	 * @param returnName
	 *            <code>true</code> if the name should be returned instead of the DN
	 * @param auth
	 *            Needed to override loginRequiresDN for authentication
	 */
	public String ldapGetDnForId(String id, boolean returnName, boolean auth) {
		Ldap ldap = Ldap.getInstance();
		// Only the last lookup is cached: the key joins all three arguments with newlines, e.g.
		// "u1\ntrue\nfalse". A null cached result forces a new lookup, and when mId is the SYNC
		// constant itself the cache is skipped.
		String dnKey = id + "\n" + returnName + "\n" + auth;
		if (mId == SYNC || mDnForId == null || !dnKey.equals(mDnForIdKey)) {
			mDnForId = null;
			mDnForIdKey = dnKey;
			// In search-and-authenticate mode the DN is found by searching; otherwise it is built
			// from DNprefix, id and DNsuffix, so prefix "uid=" and suffix ",ou=people" turn id u1
			// into "uid=u1,ou=people".
			if (ldap.getNullableValue("AuthenticateType").equals(
					Ldap.SEARCH_AND_AUTHENTICATE)) {
				try {
					DirContext searchableContext = getSearchableContext();
					String[] atts = { ldap.getNullableValue("searchArg2") };
					Attributes matchAttrs = new BasicAttributes(true);
					matchAttrs
							.put(ldap.getNullableValue("searchArg1"), id);
					SearchControls ctls = new SearchControls();
					ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
					// The id is passed as a filter argument so that it is escaped
					NamingEnumeration answer = searchableContext.search(ldap
							.getNullableValue("searchArg0"), "("
							+ ldap.getNullableValue("searchArg1") + "={0})",
							new Object[] { id }, ctls);
					// The first SearchResult that yields an answer decides the result; the
					// enumeration is closed before each return.
					while (answer.hasMoreElements()) {
						Object val = answer.nextElement();
						if (val instanceof SearchResult) {
							SearchResult result = (SearchResult) val;
							// returnName gives the entry's name rather than an attribute: the full
							// name in namespace when authenticating with the loginRequiresDN
							// control on, otherwise the search-relative name plus
							// returnNameSuffix.
							if (returnName) {
								answer.close();
								if (auth
										&& Ldap
												.checkControl("loginRequiresDN")) {
									mDnForId = result.getNameInNamespace();
									return result.getNameInNamespace();
								} else {
									mDnForId = result.getName()
											+ ldap.getNullableValue("returnNameSuffix");
									return result.getName()
											+ ldap.getNullableValue("returnNameSuffix");
								}
							}
							// Otherwise the DN is the searchArg2 attribute value; when it is
							// absent or unreadable the entry is logged and the next result is
							// tried.
							Attributes resultAtts = result.getAttributes();
							Attribute dnAtt = resultAtts.get(ldap
									.getNullableValue("searchArg2"));
							try {
								String dn = (String) dnAtt.get();
								answer.close();
								mDnForId = dn;
								return dn;
							} catch (Exception ex) {
								LdapExceptionHandler
										.addMessage("Error retrieving dn for ID: "
												+ id
												+ ", ["
												+ result.getName()
												+ "]"
												+ result);
							}
						}
					}
					answer.close();
				} catch (Exception ex) {
					// A failed search is recorded and treated as no match; mDnForId stays null, so
					// the same id is searched again on the next call.
					setException(ex);
				}
				return null;
			}
			mDnForId = ldap.getNullableValue("DNprefix") + id
					+ ldap.getNullableValue("DNsuffix");
			return ldap.getNullableValue("DNprefix") + id
					+ ldap.getNullableValue("DNsuffix");
		} else {
			return mDnForId;
		}
	}

	/**
	 * Gets the Ldap type of an ID.
	 * 
	 * @param context
	 *            the context
	 * @param uid
	 *            the login id
	 */
	public String ldapGetType(int context, String uid) {
		// Delegates with onlyFitTypes false, so an unmatched user gets the normal type rather than
		// "NONE", unless a value is already cached.
		return ldapGetType(context, uid, false);
	}

	/**
	 * Gets the Ldap type of an ID.
	 * 
	 * @param context
	 *            the context
	 * @param uid
	 *            the login id
	 * @param onlyFitTypes
	 *            <code>true</code> if only types that fit should be returned
	 */
	public String ldapGetType(int context, String uid, boolean onlyFitTypes) {
		// Returns the cached type for the context unless mId is SYNC; a cached value is returned
		// whatever onlyFitTypes is. Without pollAdminAttribute configured no type can be derived
		// and null is returned without caching.
		if (mId == SYNC || mUserTypes.get(context + "") == null) {
			Ldap ldap = Ldap.getInstance();
			if (ldap.getNullableValue("pollAdminAttribute").length() == 0) {
				return null;
			}
			Vector attributes = null;
			try {
				attributes = ldapGetAttributesForId(uid, ldap
						.getNullableValue("pollAdminAttribute"));
			} catch (Exception ex) {
				LdapExceptionHandler.handleException(ex);
			}
			// Any non-empty useMostPermissiveUserType value, even "0", selects the most permissive
			// rule in setType.
			boolean mostPermissive = Ldap.getInstance().getNullableValue(
					"useMostPermissiveUserType").length() > 0;
			int type = -1;
			// All three type values are compared, ignoring case, against the values of the single
			// pollAdminAttribute; a value matching none is ignored.
			for (int c = 0; attributes != null && c < attributes.size(); c++) {
				String val = (String) attributes.get(c);
				if (val.toLowerCase().equals(
						ldap.getNullableValue("pollAdminValue").toLowerCase())) {
					type = setType(type, ADMIN, mostPermissive);
				} else if (val.toLowerCase()
						.equals(
								ldap.getNullableValue("pollReadonlyValue")
										.toLowerCase())) {
					type = setType(type, READONLY, mostPermissive);
				} else if (val.toLowerCase().equals(
						ldap.getNullableValue("pollNormalValue").toLowerCase())) {
					type = setType(type, NORMAL, mostPermissive);
				}
			}
			// Nothing matched on the entry itself, so the search goes the other way: entries whose
			// pollAdminAttribute equals the user's name, compared by their own names.
			if (type == -1) {
				try {
					String name = ldapGetDnForId(uid, true);
					Enumeration groups = ldapGetDnNameByAttributeDn(ldap
							.getNullableValue("pollAdminAttribute"), name);

					while (groups != null && groups.hasMoreElements()) {
						Object val = groups.nextElement();
						if (val instanceof SearchResult) {
							SearchResult result = (SearchResult) val;
							String group = result.getName();
							if (group.toLowerCase().equals(
									ldap.getNullableValue("pollAdminValue")
											.toLowerCase())) {
								type = setType(type, ADMIN, mostPermissive);
							}
							if (group.toLowerCase().equals(
									ldap.getNullableValue("pollReadonlyValue")
											.toLowerCase())) {
								type = setType(type, READONLY, mostPermissive);
							}
							if (group.toLowerCase().equals(
									ldap.getNullableValue("pollNormalValue")
											.toLowerCase())) {
								type = setType(type, NORMAL, mostPermissive);
							}
						}
					}
				} catch (Exception ex) {
					LdapExceptionHandler.handleException(ex);
				}
			}
			// Context -1 never gets a per-context override; an unresolved type becomes "NONE" only
			// for onlyFitTypes callers and the normal type otherwise.
			if (type == -1 || context == -1) {
				if (onlyFitTypes && type == -1) {
					mUserTypes.put(context + "", "NONE");
					return "NONE";
				}
				mUserTypes.put(context + "", USER_TYPES[NORMAL]);
				return USER_TYPES[NORMAL];
			}
			// A per-context type group takes precedence over the type found above: an admin value
			// with checkTypeGroups returning 0 for context 4 gives "readonly".
			int check = checkTypeGroups(context, uid);
			if (check != -1) {
				mUserTypes.put(context + "", USER_TYPES[check]);
				return USER_TYPES[check];
			}
			mUserTypes.put(context + "", USER_TYPES[type]);
			return USER_TYPES[type];
		} else {
			return (String) mUserTypes.get(context + "");
		}
	}

	/**
	 * Combines type candidates: -1 means none yet, so the first candidate wins; a later one
	 * replaces it only if higher (mostPermissive) or lower (otherwise). Example: current NORMAL 1
	 * and update ADMIN 2 gives 2 when mostPermissive, else stays 1.
	 */
	public static int setType(int current, int update, boolean mostPermissive) {
		if (current == -1) {
			return update;
		}
		if ((mostPermissive && update > current)
				|| (!mostPermissive && update < current)) {
			return update;
		}
		return current;
	}

	/**
	 * Gets the Ldap attributes of an ID.
	 * 
	 * @param id
	 *            the login id
	 * @param attributeName
	 *            the attribute name
	 */
	public Vector ldapGetAttributesForId(String id, String attributeName) {
		try {
			// Resolves the login to its entry name first; a login that is not found yields null,
			// just as a missing attribute does.
			String name = ldapGetDnForId(id, true);
			if (name == null) {
				return null;
			}
			return ldapGetAttributesForObject(name, attributeName);
		} catch (Exception ex) {
			LdapExceptionHandler.handleException(ex);
		}
		return null;
	}

	/**
	 * Gets the Ldap attributes of a name.
	 * 
	 * @param name
	 *            the name
	 * @param attributeName
	 *            the attribute name
	 */
	public Vector ldapGetAttributesForObject(String name, String attributeName) {
		boolean nsroledn = false;
		try {
			DirContext context = getSearchableContext();
			Attributes atts;
			// For nsrole or nsroledn both names are requested explicitly; for any other name all
			// attributes of the entry are fetched.
			if ("nsrole".equals(attributeName.toLowerCase())
					|| "nsroledn".equals(attributeName.toLowerCase())) {
				// Role attributes are requested explicitly by name
				String[] toGet = { "nsrole", "nsroledn" };
				nsroledn = true;
				atts = context.getAttributes(name, toGet);
			} else {
				atts = context.getAttributes(name);
			}
			Attribute at = atts.get(attributeName);
			if (at == null) {
				return null;
			}
			// Each non-null value is returned as a String; an attribute with no values gives an
			// empty Vector rather than null.
			Vector ret = new Vector();
			for (int c = 0; c < at.size(); c++) {
				Object val = at.get(c);
				if (val != null) {
					ret.add(val.toString());
				}
			}
			return ret;
		} catch (Exception ex) {
			// Flags the failure for ldapFindUsers before returning null.
			mAttributeLookupFailed = true;
			LdapExceptionHandler.handleException(ex);
		}
		return null;
	}

	/**
	 * Get the group name of a dn.
	 * 
	 * @param attribute
	 *            the attribute name
	 * @param value
	 *            the value
	 */
	public Enumeration ldapGetDnNameByAttributeDn(String attribute, String value) {
		Ldap ldap = Ldap.getInstance();
		try {
			// Searches the whole tree below the context's base for entries whose attribute equals
			// value, passed as a filter argument, returning only the searchArg3 attribute. Results
			// are copied into a Vector so the search can be closed before callers walk them;
			// NameNotFoundException gives null silently and other errors give null after
			// setException.
			DirContext searchableContext = getSearchableContext();
			String[] atts = { ldap.getNullableValue("searchArg3") };
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			ctls.setReturningAttributes(atts);
			NamingEnumeration answer = searchableContext.search("", "("
					+ attribute + "={0})", new Object[] { value }, ctls);
			Vector v = new Vector();

			try {
				while (answer.hasMore()) {
					v.addElement(answer.next());
				}
			} catch (Exception ex) {
				// Keep the results read so far
				setException(ex);
			}

			answer.close();
			return v.elements();
		} catch (NameNotFoundException nnfe) {
			// No groups found
		} catch (Exception ex) {
			setException(ex);
		}
		return null;
	}

	/**
	 * Gets an Ldap attribute of an ID.
	 * 
	 * @param id
	 *            the login id
	 * @param attributeName
	 *            the attribute name
	 */
	public String ldapGetAttributeForId(String id, String attributeName) {
		try {
			// Unlike ldapGetAttributesForId, failures here go to setException rather than only to
			// the exception handler.
			String name = ldapGetDnForId(id, true);
			if (name == null) {
				return null;
			}
			return ldapGetAttribute(name, attributeName);
		} catch (Exception ex) {
			setException(ex);
		}
		return null;
	}

	/**
	 * Gets an Ldap attribute of a name.
	 * 
	 * @param dn
	 *            the dn
	 * @param attributeName
	 *            the attribute name
	 */
	public String ldapGetAttribute(String dn, String attributeName) {
		try {
			DirContext context = getSearchableContext();
			Attributes atts = context.getAttributes(dn);
			Attribute at = atts.get(attributeName);
			if (at == null) {
				return null;
			}
			// Only the first value is returned, converted with toString.
			return at.get().toString();
		} catch (Exception ex) {
			setException(ex);
		}
		return null;
	}

	/**
	 * Create a new Hashtable of user profile details from Ldap.
	 * 
	 * @param context
	 *            the context
	 * @param login
	 *            the login id
	 * @param groupList
	 *            the list of groups
	 */
	public Hashtable populateUserProfile(int context, String login,
			Hashtable groupList) {
		Ldap ldap = Ldap.getInstance();
		// Each part of the profile is added only when its lookup returns non-null; an exception
		// ends the build early and the parts gathered so far are returned.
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

			// Track access is fetched only when trackAttribute is configured; this also fills
			// mTrackAccess.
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
					Attribute memberAttribute = atts.get(ldap
							.getNullableValue("groupAttribute"));
					Vector groupName = ldap.getGroupName(login,
							memberAttribute, groupList);
					// When the member attribute gives no group, or only the master group, entries
					// whose groupAttribute equals the login are searched and getFitGroup chooses
					// from those.
					if (groupName == null
							|| (groupName.size() == 1 && Group.MASTERGROUP
									.equals(groupName.elementAt(0)))) {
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
	 * Gets the track access of an ID.
	 * 
	 * @param login
	 *            the login id
	 */
	public Vector getTrackAccess(String login) {
		// Cached in mTrackAccess unless mId is SYNC, in which case each user is looked up afresh
		// and overwrites it. Returns null when the trackAttribute control is off; a null result
		// leaves the cache empty, so the next call queries again.
		if (mId == SYNC || mTrackAccess == null) {
			Ldap ldap = Ldap.getInstance();
			if (!Ldap.checkControl("trackAttribute")) {
				return null;
			}
			try {
				String name = ldapGetDnForId(login, true);
				if (name == null) {
					return null;
				}
				DirContext context = getSearchableContext();
				Attributes atts = context.getAttributes(name);

				Attribute memberAttribute = atts.get(ldap
						.getNullableValue("trackAttribute"));
				// The user's own trackAttribute values are tried first; only if they give nothing
				// are entries that hold the user's name in that attribute searched.
				Vector trackAccess = ldap.getTrackAccess(memberAttribute);
				if (trackAccess == null) {
					Enumeration groups = ldapGetDnNameByAttributeDn(ldap
							.getNullableValue("trackAttribute"), name);
					trackAccess = ldap.getTrackAccess(groups);
				}
				mTrackAccess = trackAccess;
				return trackAccess;
			} catch (Exception ex) {
				LdapExceptionHandler.handleException(ex);
			}
			return null;
		} else {
			return mTrackAccess;
		}
	}

	/**
	 * Gets the user type an ID has in a context through its type groups.
	 * 
	 * @param context
	 *            the context
	 * @param login
	 *            the login id
	 */
	public int checkTypeGroups(int context, String login) {
		Ldap ldap = Ldap.getInstance();
		try {
			// Same two-step lookup as getTrackAccess, but mapped to a type for this context; -1
			// means no type group applies or the lookup failed. Nothing is cached.
			String name = ldapGetDnForId(login, true);
			if (name == null) {
				return -1;
			}
			DirContext dircontext = getSearchableContext();
			Attributes atts = dircontext.getAttributes(name);

			Attribute memberAttribute = atts.get(ldap
					.getNullableValue("trackAttribute"));
			int trackType = ldap.checkTypeGroups(context, memberAttribute);
			if (trackType == -1) {
				Enumeration groups = ldapGetDnNameByAttributeDn(ldap
						.getNullableValue("trackAttribute"), name);
				trackType = ldap.checkTypeGroups(context, groups);
			}
			return trackType;
		} catch (Exception ex) {
			LdapExceptionHandler.handleException(ex);
		}
		return -1;
	}

	/**
	 * Get the email address for an ID in LDAP.
	 * 
	 * @param id
	 *            an ID
	 */
	public String ldapGetEmailAddress(String id) {
		Ldap ldap = Ldap.getInstance();
		// A non-blank createEmailAddress template has its lname and fname tokens replaced by the
		// attribute values, e.g. "fname.lname" with fname A and lname B gives "A.B"; spaces then
		// become the trimmed convertEmailSpacesTo value when set. If building throws, the
		// mailAttribute value is used instead.
		String buildEmail = ldap.getNullableValue("createEmailAddress");
		if (buildEmail != null && buildEmail.trim().length() > 0) {
			try {
				String lname = ldapGetAttributeForId(id, ldap
						.getNullableValue("lnameAttribute"));
				String fname = ldapGetAttributeForId(id, ldap
						.getNullableValue("fnameAttribute"));
				buildEmail = Util.replaceString(buildEmail, "lname", lname);
				buildEmail = Util.replaceString(buildEmail, "fname", fname);
				String emailConvert = ldap
						.getNullableValue("convertEmailSpacesTo");
				if (emailConvert != null && emailConvert.trim().length() > 0) {
					buildEmail = Util.replaceString(buildEmail, " ",
							emailConvert.trim());
				}
				return buildEmail;
			} catch (Exception ex) {
			}
		}
		return ldapGetAttributeForId(id, ldap.getNullableValue("mailAttribute"));
	}

	/**
	 * Get the user tag for an ID in LDAP.
	 * 
	 * @param id
	 *            an ID
	 */
	public String ldapGetUserTag(String id) {
		Ldap ldap = Ldap.getInstance();
		try {
			// Tries the templates usertag, usertag1, usertag2 and so on, skipping one when a name
			// token it uses resolves to a blank value, e.g. "lname, fname" for a user without a
			// last name falls through to usertag1. The first blank key ends the search with "", so
			// null comes only from an exception.
			int c = 0;
			while (true) {
				String key = "usertag";
				if (c > 0) {
					key += c;
				}
				String usertag = ldap.getNullableValue(key);
				if (usertag == null || usertag.trim().length() == 0) {
					return "";
				}
				if (usertag.length() > 0) {
					if (usertag.indexOf("lname") >= 0) {
						String lname = ldapGetAttributeForId(id, ldap
								.getNullableValue("lnameAttribute"));
						if (lname == null || lname.trim().length() == 0) {
							c++;
							continue;
						}
						usertag = Util.replaceString(usertag, "lname", lname);
					}
					if (usertag.indexOf("fname") >= 0) {
						String fname = ldapGetAttributeForId(id, ldap
								.getNullableValue("fnameAttribute"));
						if (fname == null || fname.trim().length() == 0) {
							c++;
							continue;
						}
						usertag = Util.replaceString(usertag, "fname", fname);
					}
					return usertag;
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Sync all of the users of a certain type.
	 * 
	 * @param pollAttribute
	 *            The configuration key of the attribute to poll.
	 * @param pollValue
	 *            The configuration key of the value to poll.
	 * @param pollType
	 *            The type of user to sync.
	 * @param runRemove
	 *            Set to false if the remove step should not run
	 * @param log
	 *            The log ldapSync has accumulated.
	 */
	public Vector ldapSyncUsers(String pollAttribute, String pollValue,
			String pollType, StringBuffer log, MutableBoolean runRemove,
			Hashtable groupsList) {
		Ldap ldap = Ldap.getInstance();
		Vector ret = new Vector();
		// An unconfigured attribute skips this type and leaves runRemove untouched; a failed poll
		// clears runRemove and notes it in the HTML log.
		if (ldap.getNullableValue(pollAttribute).length() > 0) {
			try {
				ret = ldapFindUsers(pollType, ldap
						.getNullableValue(pollAttribute), ldap
						.getNullableValue(pollValue), log, groupsList);
			} catch (Exception ex) {
				setException(ex);
				runRemove.set(false);
				log.append("<br>Received exception during " + pollType
						+ " polling - not running remove");
			}
		}
		return ret;
	}

	/**
	 * Retrieve the details of all of the users for a particular type.
	 * 
	 * @param userType
	 *            The user type to find.
	 * @param groupAttribute
	 *            The attribute to match.
	 * @param matchAttribute
	 *            The value to match.
	 * @param log
	 *            The log ldapSync has accumulated.
	 */
	public Vector ldapFindUsers(String userType, String groupAttribute,
			String matchAttribute, StringBuffer log, Hashtable groupsList)
			throws NamingException, SelroriaDataAccessException {
		Ldap ldap = Ldap.getInstance();
		Vector ret = new Vector();
		// Only these configured attributes are returned with each match.
		String[] attrIDs = { ldap.getNullableValue("searchArg1"),
				ldap.getNullableValue("mailAttribute"),
				ldap.getNullableValue("groupAttribute"),
				ldap.getNullableValue("fname"), ldap.getNullableValue("lname") };
		Attributes matchAttrs = new BasicAttributes(true);
		matchAttrs.put(new BasicAttribute(groupAttribute, matchAttribute));

		DirContext ctx = getSearchableContext();
		SearchControls ctls = new SearchControls();
		ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		ctls.setReturningAttributes(attrIDs);

		// Finds entries under base searchArg0 whose groupAttribute equals matchAttribute.
		NamingEnumeration answer = ctx.search(ldap
				.getNullableValue("searchArg0"), "(" + groupAttribute + "="
				+ matchAttribute + ")", ctls);

		// The reverse lookup below runs only when this search returned no entries at all.
		boolean tryReverseLookup = true;
		while (answer.hasMore()) {
			tryReverseLookup = false;
			Object val = answer.next();
			if (val instanceof SearchResult) {
				// A failing user is recorded with setException and skipped, so the remaining
				// entries are still processed.
				try {
					SearchResult result = (SearchResult) val;
					Attributes resultAtts = result.getAttributes();
					String username = Ldap.getNullableAttributeString(ldap
							.getNullableValue("searchArg1"), resultAtts);
					LdapExceptionHandler.addMessage("Username: " + username
							+ "\n");
					String email = ldapGetEmailAddress(username);
					Attribute memberAttribute = resultAtts.get(groupAttribute);
					Hashtable userGroups = new Hashtable();
					// groupsList maps each Integer context to its group table; each context gets a
					// group list, defaulting to just the master group when none fits.
					Enumeration e = groupsList.keys();
					while (e.hasMoreElements()) {
						Integer i = (Integer) e.nextElement();
						Hashtable trackGroups = (Hashtable) groupsList.get(i);
						Vector groupName = ldap.getGroupName(username,
								memberAttribute, trackGroups);
						if (groupName == null || groupName.isEmpty()) {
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
					Hashtable trackTypes = new Hashtable();
					// Per-context type groups fill SYNC_TRACK_USERTYPES; index 1 is written as
					// "normal" because USER_TYPES[1] is the empty string.
					if (ldap.mTrackTypeGroups.size() > 0) {
						for (int i = 0; i < ldap.mTrackTypeGroupContextList
								.size(); i++) {
							Integer context = (Integer) ldap.mTrackTypeGroupContextList
									.elementAt(i);
							int type = checkTypeGroups(context, username);

							if (type != -1) {
								trackTypes
										.put(context, type == 1 ? "normal"
												: USER_TYPES[type]);
							}
						}
					}
					if (trackTypes.size() > 0) {
						userDetails.put(SYNC_TRACK_USERTYPES, trackTypes);
					}
					userDetails.put(SYNC_GROUPNAME, userGroups);
					// getTrackAccess skips its cache when mId is SYNC, so this reflects the
					// current user rather than an earlier one.
					Vector trackAccess = getTrackAccess(username);
					if (trackAccess != null) {
						userDetails.put(SYNC_TRACKACCESS, trackAccess);
					}
					// String concatenation never yields null, so SYNC_COPYPROFILE is always set,
					// read from the key userType plus "DefaultProfile", e.g.
					// "adminDefaultProfile".
					String copyProfile = ""
							+ ldap.getNullableValue(userType + "DefaultProfile");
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
		if (tryReverseLookup) {
			// Treats matchAttribute as the name of a group entry and reads its groupAttribute
			// values as member names. The flag is reset first so only a failed read throws, which
			// makes ldapSyncUsers skip removal; an absent attribute just means no members.
			mAttributeLookupFailed = false;
			Vector usernames = ldapGetAttributesForObject(matchAttribute,
					groupAttribute);
			if (mAttributeLookupFailed) {
				throw new NamingException("Could not read members of "
						+ matchAttribute);
			}
			if (usernames != null) {
				Enumeration e = usernames.elements();
				while (e.hasMoreElements()) {
					String name = (String) e.nextElement();
					// Each member name is turned into a login through its searchArg1 attribute.
					String username = ldapGetAttribute(name, ldap
							.getNullableValue("searchArg1"));
					LdapExceptionHandler.addMessage("Username: " + username
							+ "\n");
					String email = ldapGetEmailAddress(username);
					Hashtable userGroups = new Hashtable();
					Enumeration tracks = groupsList.keys();
					while (tracks.hasMoreElements()) {
						Integer i = (Integer) tracks.nextElement();
						// A fresh Enumeration is fetched for each context, as an Enumeration
						// cannot be restarted.
						Enumeration groups = ldapGetDnNameByAttributeDn(ldap
								.getNullableValue("groupAttribute"), name);
						Hashtable trackGroups = (Hashtable) groupsList.get(i);
						Vector groupName = ldap.getFitGroup(username, groups,
								trackGroups);
						if (groupName == null || groupName.isEmpty()) {
							groupName = new Vector();
							groupName.addElement(Group.MASTERGROUP);
						}
						userGroups.put(i, groupName);
					}
					// Unlike the forward loop, these steps have no per-user catch, so an exception
					// here ends ldapFindUsers and propagates to the caller.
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
					Hashtable trackTypes = new Hashtable();
					if (ldap.mTrackTypeGroups.size() > 0) {
						for (int i = 0; i < ldap.mTrackTypeGroupContextList
								.size(); i++) {
							Integer context = (Integer) ldap.mTrackTypeGroupContextList
									.elementAt(i);
							int type = checkTypeGroups(context, username);

							if (type != -1) {
								trackTypes
										.put(context, type == 1 ? "normal"
												: USER_TYPES[type]);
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
					String copyProfile = ""
							+ ldap.getNullableValue(userType + "DefaultProfile");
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
