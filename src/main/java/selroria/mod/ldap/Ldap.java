/*
 * Connects the application's login, profile and track-access hooks to an LDAP directory, driven by
 * settings read from ldap.cfg in track 0's directory. A single shared instance, created on first
 * use of getInstance, loads the file into mConfig and builds the group-to-track, group-to-type and
 * group-to-profile tables that the lookup and sync methods read. Each hook that needs directory
 * data runs in two passes. When req.mCurrent has no response under its key, it throws a
 * LongRunningError carrying an LdapLongRunningThread and its params. On a later call it reads the
 * RESPONSE value stored under that same key. mainLoopHookup starts sync once the SyncTime moment
 * has passed, and sync passes the returned user lists to syncUsers, which creates, updates or
 * removes users track by track.
 */
package selroria.mod.ldap;

import com.other.AdminUsers;
import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Group;
import com.other.HookupManager;
import com.other.Login;
import com.other.LongRunningError;
import com.other.LongRunningThread;
import com.other.ModuleHelper;
import com.other.Request;
import com.other.UserProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

public class Ldap
{
	public static String SEARCH_AND_AUTHENTICATE = "0";
	public static String AUTHENTICATE = "1";

	/**
	 * Raw settings from ldap.cfg; other code reads them through getNullableValue, and the value
	 * "1" under disableLDAP turns the hooks off.
	 */
	public Hashtable mConfig = new Hashtable();
	/**
	 * Maps a lowercased group name to a Vector of Integer track numbers, filled from trackGroup
	 * entries of the form "track,group"; getTrackAccess lowercases a group before looking it up
	 * here.
	 */
	public Hashtable mTrackAccess = new Hashtable();
	/**
	 * Maps a lowercased group name to a Hashtable of Integer track number to type text, filled
	 * from trackTypeGroup entries. loadConfig adds to it but never replaces it, so entries from an
	 * earlier load stay after a reload.
	 */
	public Hashtable mTrackTypeGroups = new Hashtable();
	/**
	 * Holds each distinct track number named in a trackTypeGroup entry, in first-seen order, and
	 * is added to across reloads like mTrackTypeGroups.
	 */
	public Vector mTrackTypeGroupContextList = new Vector();
	public static String mVersion = "";
	
	/** Per track: group name -> profile to copy for new users **/
	public Hashtable[] mCopyProfileForGroup = null;

	/**
	 * Set by the constructor, so the most recently constructed instance is the one getInstance
	 * hands out.
	 */
	public static Ldap mInstance = null;
	
	public java.util.Date mTimeBefore = null;
	/**
	 * Next moment sync should run; it stays null until a SyncTime setting parses, and while it is
	 * null mainLoopHookup does nothing.
	 */
	public java.util.Date mRunEventAt = null;
	
	/**
	 * Cleared at the start of each loadConfig, so createAdminIfDefined acts at most once per load.
	 */
	public boolean mCreatedBackupAdmin = false;
	
	/**
	 * loadConfig runs before mInstance is assigned, so its trailing "Track access not defined"
	 * message is skipped on the first load and reported once below instead. The LDAP module check
	 * runs after loading, so a failing check overrides whatever disableLDAP value ldap.cfg set.
	 */
	public Ldap()
	{
		loadConfig();
		hookup();

		mInstance = this;
		
		if (!ModuleHelper.check("LDAP"))
		{
			ExceptionHandler.addMessage("Sorry, your license key does not support the LDAP module.  Please contact support@vendor.example to obtain a new key." );
			mInstance.mConfig.put("disableLDAP", "1");
		}
		
		LdapExceptionHandler.addMessage("LDAP Module Initiated");
		
		if (mTrackAccess.size() == 0)
			LdapExceptionHandler.addMessage("Track access not defined");
		
		if (mTrackTypeGroups.isEmpty() == false)
		{
			StringBuffer sb = new StringBuffer("Added track type groups:");
			for (Enumeration e = mTrackTypeGroups.keys(); e.hasMoreElements();)
			{
				Object key = e.nextElement();
				Object val = mTrackTypeGroups.get(key);
				sb.append("\n[" + key + "]" + val);
			}
			LdapExceptionHandler.addMessage(sb.toString());
		}
	}

	/**
	 * Registers static methods of this class by name against the hook points; each one is invoked
	 * with a Request and one Object argument.
	 */
	private void hookup()
	{
		HookupManager hm = HookupManager.getInstance();
		hm.addHookup("com.other.Login.login.getType", Ldap.class, "getUserType");
		hm.addHookup("com.other.Login.NewUserProfile", Ldap.class, "newUser");
		hm.addHookup("com.other.Login.ExistingUserProfile", Ldap.class, "existingUser");
		hm.addHookup("com.other.ClientThread.loop", Ldap.class, "mainLoopHookup");

		hm.addHookup("com.other.EditProfile.controlsEmail", Ldap.class, "controlsEmail");
		hm.addHookup("com.other.EditProfile.controlsUserTag", Ldap.class, "controlsUserTag");
		hm.addHookup("com.other.EditProfile.controlsUserType", Ldap.class, "controlsUserType");
		hm.addHookup("com.other.EditProfile.controlsGroup", Ldap.class, "controlsGroup");

		hm.addHookup("com.other.Login.getTrackAccess", Ldap.class, "ldapGetTrackAccess");
	}

	/**
	 * Rebuilds mConfig, mTrackAccess and mCopyProfileForGroup only when ldap.cfg exists; when it
	 * does not, the current mConfig is kept and disableLDAP is set to "1". Malformed entries are
	 * dropped silently inside per-key try blocks, so one bad line does not stop the rest. Shares
	 * the instance lock with getNullableValue, so those reads wait for a reload to finish.
	 */
	public synchronized void loadConfig()
	{
		try
		{
			mCreatedBackupAdmin = false;
			
			File f = new File(ContextManager.getBugDir(0), "ldap.cfg");
			
			if (f.exists())
			{
				mConfig = new Hashtable();
				mCopyProfileForGroup = null;
				mTrackAccess = new Hashtable();
				
				BufferedReader br = BugManager.getProperBufferedReader(new FileInputStream(f));
				ConfigInfo.decodeCfgInfo(br, mConfig, true, -1);
				br.close();

				for (Enumeration e = mConfig.keys(); e.hasMoreElements();)
				{
					String key = (String) e.nextElement();
	
					// A trackGroup value such as "3,Developers" adds 3 to
					// mTrackAccess["developers"]; a value with no comma or with a non-numeric
					// track throws and is skipped.
					if (key.indexOf("trackGroup") == 0)
					{
						try
						{
							String val = (String) mConfig.get(key);
							int trackNum = Integer.parseInt(val.substring(0, val.indexOf(",")));
							String group = val.substring(val.indexOf(",") + 1);
							
							Vector tracks = (Vector)mTrackAccess.get(group.toLowerCase());
	
							if (tracks == null)
								tracks = new Vector();
	
							tracks.addElement(new Integer(trackNum));
							mTrackAccess.put(group.toLowerCase(), tracks);
						}
						catch (Exception ex)
						{
						}
					}
					else if (key.indexOf("copyProfileForGroup") == 0)
					{
						try
						{
							// A copyProfileForGroup value such as "2,QA,qaTemplate" maps group
							// "QA" to profile "qaTemplate" for track 2. The group keeps its case,
							// so checkCopyProfileForGroup matches it case-sensitively, and a value
							// with fewer than three tokens throws and is skipped.
							StringTokenizer st = new StringTokenizer("" + mConfig.get(key), ",");
							
							int track = Integer.parseInt(st.nextToken());
							String group = st.nextToken();
							String profile = st.nextToken();
							
							if (mCopyProfileForGroup == null)
							{
								int length = ContextManager.getInstance().getNextContextNumber();
								mCopyProfileForGroup = new Hashtable[length];
							}
							
							if (mCopyProfileForGroup[track] == null)
								mCopyProfileForGroup[track] = new Hashtable();
							
							mCopyProfileForGroup[track].put(group, profile);
						}
						catch (Exception ex)
						{
						}
					}
				}
	
				// Second pass over the keys for trackTypeGroup entries; copyProfileForGroup
				// entries are parsed again here and store the same values as in the first pass.
				for (Enumeration e = mConfig.keys(); e.hasMoreElements();)
				{
					String key = (String) e.nextElement();
	
					if (key.indexOf("trackTypeGroup") == 0)
					{
						try
						{
							// A trackTypeGroup value such as "1,admin,Leads" maps "leads" to {1:
							// "admin"}. A later entry for the same group and track replaces the
							// type, and a value with only one comma makes substring throw, so it
							// is skipped.
							String val = (String) mConfig.get(key);
							int typeIndex = val.indexOf(",");
							int groupIndex = val.indexOf(",", typeIndex + 1);
							
							int trackNum = Integer.parseInt(val.substring(0, typeIndex));
							String type = val.substring(typeIndex + 1, groupIndex);
							String group = val.substring(groupIndex + 1).toLowerCase();
							
							Hashtable tracktypes = (Hashtable)mTrackTypeGroups.get(group);
							if (tracktypes == null)
								tracktypes = new Hashtable();
							
							Integer context = new Integer(trackNum);
							tracktypes.put(new Integer(trackNum), type );
							
							mTrackTypeGroups.put(group, tracktypes);
							
							if (mTrackTypeGroupContextList.contains(context) == false)
								mTrackTypeGroupContextList.addElement(context);
						}
						catch (Exception ex)
						{
						}
					}
					else if (key.indexOf("copyProfileForGroup") == 0)
					{
						try
						{
							StringTokenizer st = new StringTokenizer("" + mConfig.get(key), ",");
							
							int track = Integer.parseInt(st.nextToken());
							String group = st.nextToken();
							String profile = st.nextToken();
							
							if (mCopyProfileForGroup == null)
							{
								int length = ContextManager.getInstance().getNextContextNumber();
								mCopyProfileForGroup = new Hashtable[length];
							}
							
							if (mCopyProfileForGroup[track] == null)
								mCopyProfileForGroup[track] = new Hashtable();
							
							mCopyProfileForGroup[track].put(group, profile);
						}
						catch (Exception ex)
						{
						}
					}
				}
				
				// SyncTime is read as HHMM: "0230" sets mRunEventAt to 02:30 today, or to 02:30
				// tomorrow if that time has already passed; seconds keep their current value.
				String syncTime = (String) mConfig.get("SyncTime");
				if (syncTime != null)
				{
					try
					{
						int hh = Integer.parseInt(syncTime.substring(0, 2));
						int mm = Integer.parseInt(syncTime.substring(2, 4));
	
						mRunEventAt = new java.util.Date();
						mRunEventAt.setHours(hh);
						mRunEventAt.setMinutes(mm);
	
						if (mRunEventAt.before(new java.util.Date()))
						{
							Calendar greg = new GregorianCalendar();
							greg.setTime(mRunEventAt);
							greg.add(Calendar.DATE, 1);
							mRunEventAt = greg.getTime();
						}
					}
					catch (Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}
				}
			}
			else
				mConfig.put("disableLDAP", "1");
			
			// Runs whether or not ldap.cfg existed, using whatever mConfig now holds.
			createAdminIfDefined();
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		
		// mInstance is still null during the constructor's call, so this message is only reported
		// on later reloads.
		if (mInstance != null)
		{
			if (mTrackAccess.size() == 0)
				LdapExceptionHandler.addMessage("Track access not defined");
		}
	}

	/**
	 * Adds the CreateAdminUser login to track 0's USERS table with the value "<password>||admin"
	 * when both settings are non-empty. The flag is set before the settings are checked, so only
	 * the first call after each loadConfig can act.
	 */
	public void createAdminIfDefined()
	{
		// If defined, create a backup admin user
		if (mCreatedBackupAdmin == false)
		{
			mCreatedBackupAdmin = true;
			if (getNullableValue("CreateAdminUser").length() > 0 && getNullableValue("CreateAdminPassword").length() > 0)
			{
				try
				{
					LdapExceptionHandler.addMessage("Creating backup admin user: " + this.getNullableValue("CreateAdminUser") + "\n");
					
					ConfigInfo ci = ContextManager.getConfigInfo(0);
					Hashtable users = ci.getHashtable(ConfigInfo.USERS);
					users.put(getNullableValue("CreateAdminUser"), getNullableValue("CreateAdminPassword") + "||admin");

					ci.updateHashtable(ConfigInfo.USERS, users);
				}
				catch (Exception ex)
				{
					LdapExceptionHandler.handleException(ex);
				}
			}				
		}
	}	
	
	/**
	 * Creates the instance on the first call; the constructor itself stores it in mInstance.
	 */
	public static Ldap getInstance()
	{
		if (mInstance == null)
			new Ldap();
		return mInstance;
	}

	/**
	 * Builds the JNDI environment for directory connections: the JDK's LDAP context factory and
	 * simple authentication come first, then every mConfig key starting with java.naming is copied
	 * as-is. Because those two defaults use keys with the same prefix, the copied settings can
	 * replace them. Timeout goes in milliseconds to com.sun.jndi.ldap.connect.timeout; a blank or
	 * non-integer value becomes 30000, so "abc" gives 30000 while "5000" passes through.
	 */
	public Hashtable getAuthenticationHashtable()
	{
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
	
		for (Enumeration keys = mConfig.keys(); keys.hasMoreElements();)
		{
			String key = (String) keys.nextElement();
			if (key.indexOf("java.naming") == 0)
			{
				String value = (String) mConfig.get(key);
				env.put(key, value);
			}
		}

		String timeout = (String)mConfig.get("Timeout");
		if (timeout == null || timeout.trim().equals(""))
			timeout = "30000"; //default of 30 seconds
		else
		{
			try
			{
			  Integer.parseInt(timeout);
			}
			catch (Exception ex)
			{
				timeout = "30000";
			}
		}
		
		env.put("com.sun.jndi.ldap.connect.timeout", timeout );
		
		return env;
	}
	
	/**
	 * Called from the client loop; does nothing while LDAP is disabled or no SyncTime was parsed.
	 * When sync throws to start its background work, the throw leaves this method before
	 * mRunEventAt moves, so mRunEventAt only advances once sync returns.
	 */
	public static void mainLoopHookup(Request req, Object obj)
	{
		Ldap ldap = Ldap.getInstance();
		
		if (ldap.getNullableValue("disableLDAP").equals("1"))
			return;
		
		if (ldap.mRunEventAt == null)
			return;
		
		java.util.Date now = new java.util.Date();
		if (now.after(ldap.mRunEventAt))
		{
		  ldap.sync(req);
		  	
			// Keep advancing until we're in the future...
			Calendar cal = new GregorianCalendar();
			cal.setTime(ldap.mRunEventAt);
			// Adds whole days until the time is past now, keeping the time of day and skipping
			// missed runs: a 02:30 Monday slot checked at 10:00 Wednesday becomes 02:30 Thursday.
			while (cal.getTime().before(now))
				cal.add(Calendar.DATE, 1);

			ldap.mRunEventAt = cal.getTime();
		}
	}

	/**
	 * Entry point for password checks; any exception from the LDAP path is reported and the
	 * decision passes to fallbackAuthenticate.
	 */
	public static boolean authenticate(Request req, String id, String password)
	{
		Ldap ldap = Ldap.getInstance();
		LdapExceptionHandler.addMessage("Attempting to authenticate user " + id + "...");
		
		try
		{
			return ldap.internalAuthenticate(req, id, password);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			return fallbackAuthenticate(id, password);
		}
	}
	
	/**
	 * Any non-empty DisableAuthenticateFallback value refuses the login outright; otherwise the
	 * built-in Login.authenticate decides.
	 */
	public static boolean fallbackAuthenticate(String id, String password)
	{
		// Fall back to internal authentication unless DisableAuthenticateFallback is set
		try
		{
			Ldap ldap = Ldap.getInstance();
			if (ldap.getNullableValue("DisableAuthenticateFallback").length() > 0)
				return false;
		}
		catch (Exception ex)
		{
		}
		
		return Login.authenticate(id, password);		
	}
	
	/**
	 * Two-pass check under the fixed key LRT_LDAP_AUTHENTICATE: the first call throws to start the
	 * directory bind with LOGIN_ID and AUTHENTICATION_PASSWORD, and the second reads RESPONSE.
	 * Only the exact text AUTHENTICATION_SUCCESSFUL counts as an LDAP success. Any other response
	 * goes to fallbackAuthenticate, and a missing RESPONSE throws, which authenticate also turns
	 * into the fallback.
	 */
	public boolean internalAuthenticate(Request req, String id, String password)
	{
		// Existence of BYPASS_LOGIN skips authentication
		if (req.mLongTerm.get(Login.BYPASS_LOGIN) != null)
			return true;
		
		// If LDAP has been disabled, use internal authentication
		if (getNullableValue("disableLDAP").equals("1"))
		  return fallbackAuthenticate(id, password);
		
		Hashtable response = (Hashtable) req.mCurrent.get("LRT_LDAP_AUTHENTICATE");
		if (response != null)
		{
			Vector exceptions = LongRunningThread.getExceptions(response);
			if (exceptions != null)
				LdapExceptionHandler.handleExceptions(exceptions);
			
			String ret = (String) response.get("RESPONSE");

			if (ret.equals("AUTHENTICATION_SUCCESSFUL"))
			{
				LdapExceptionHandler.addMessage("User " + id + " authenticated by LDAP");
				
				// Mark the session as externally authenticated
				req.mLongTerm.put(Login.EXTERNAL_AUTHENTICATION, "1");
				return true;
			}
			else
			  return fallbackAuthenticate(id, password);
		}
		else
		{
			Hashtable params = new Hashtable();
			params.put("LOGIN_ID", id);
			params.put("AUTHENTICATION_PASSWORD", password);

			LdapLongRunningThread longrun = new LdapLongRunningThread("LRT_LDAP_AUTHENTICATE", params);
			throw new LongRunningError(longrun);
		}
	}

	/**
	 * Never returns null: a null key or a missing setting gives "", and anything else gives its
	 * toString.
	 */
	public synchronized String getNullableValue(String key)
	{
		if (key == null)
			return "";
		
		Object val = mConfig.get(key);
		if (val == null)
			return "";
		
		return val.toString();
	}

	/***
	 * Get the type of user (i.e. readonly)
	*/
	public static String getUserType(Request req, Object uid)
	{
		// Acts only when the caller has put LDAP_GETUSERTYPE into req.mCurrent and LDAP controls
		// user type; otherwise it returns null. The response key carries the context id, for
		// example LRT_LDAP_GETUSERTYPE3 for track 3, so each track gets its own lookup. The
		// ###LRT_NULL_RESPONSE### marker comes back as null.
		Ldap ldap = Ldap.getInstance();
		if (ldap.getNullableValue("disableLDAP").equals("1"))
			return null;
		
		if (req.mCurrent.get("LDAP_GETUSERTYPE") == null)
			return null;
		
		String controlsUserType = Ldap.controlsUserType(req, null);
		if (controlsUserType == null)
			return null;

		Integer contextId = new Integer(ContextManager.getContextId(req));
		
		Hashtable response = (Hashtable) req.mCurrent.get("LRT_LDAP_GETUSERTYPE" + contextId);
		if (response != null)
		{
			Vector exceptions = LongRunningThread.getExceptions(response);
			if (exceptions != null)
				LdapExceptionHandler.handleExceptions(exceptions);
			
			String ret = (String) response.get("RESPONSE");
			
			if (!ret.equals("###LRT_NULL_RESPONSE###"))
				return ret;
			else
				return null;
		}
		else
		{
			Hashtable params = new Hashtable();
			params.put("LOGIN_ID", uid.toString());
			params.put("CONTEXT_ID", contextId);

			LdapLongRunningThread longrun = new LdapLongRunningThread("LRT_LDAP_GETUSERTYPE" + contextId, params);
			throw new LongRunningError(longrun);
		}
	}
	
	/**
	 * Copies directory details into an existing profile: a missing email becomes "", and a missing
	 * usertag leaves the old tag. Groups are changed only when groupAttribute is set. No
	 * POPULATE_GROUP means the master group, and a lone master group keeps a non-null existing
	 * group rather than overwriting it. Failures are reported and can leave the profile partly
	 * updated.
	 */
	public static void populateUserProfile(UserProfile up, Hashtable details)
	{
		try
		{
			up.es1.recipient = (String)details.get("POPULATE_EMAIL");
			if (up.es1.recipient == null)
				up.es1.recipient = "";
			
			String usertag = (String)details.get("POPULATE_USERTAG");
			if (usertag != null)
				up.mUserTag = usertag;
			
			String groupAttribute = Ldap.controlsGroup(null, null);
			if (groupAttribute != null)
			{
				Vector groupName = (Vector)details.get("POPULATE_GROUP");

				if (groupName == null)
				{
					// Default group
					groupName = new Vector();
					groupName.addElement(Group.MASTERGROUP);
				}
				
				// Keep the existing group when only the master group came back
				if (groupName.size() == 1
					 && Group.MASTERGROUP.equals(groupName.elementAt(0))
					 && up.mGroupName != null)
				{
					;
				}
				else
				{
					up.mGroupName = groupName;
				}
			}
		}
		catch (Exception ex)
		{
			LdapExceptionHandler.handleException(ex);
		}		
	}

	/**
	 * Two-pass hook for a login that has no profile in the track, keyed LRT_LDAP_NEWUSER plus the
	 * context id; the background pass receives the track's group list. The second pass creates the
	 * user from USER_TYPE, POPULATE_USERTAG, POPULATE_EMAIL and POPULATE_GROUP and returns the
	 * stored profile. It returns null when LDAP is disabled or on failure.
	 */
	public static UserProfile newUser(Request req, Object upObject)
	{
		try
		{
			Ldap ldap = Ldap.getInstance();
			if (ldap.getNullableValue("disableLDAP").equals("1"))
				return null;
			
			UserProfile up = (UserProfile)upObject;
			Hashtable response = (Hashtable) req.mCurrent.get("LRT_LDAP_NEWUSER" + up.mContextId);
			
			if (response == null)
			{
				Hashtable params = new Hashtable();
				params.put("LOGIN_ID", up.mLoginId);
				params.put("GROUP_LIST", BugManager.getInstance(up.mContextId).getGroupList());
	
				LdapLongRunningThread longrun = new LdapLongRunningThread("LRT_LDAP_NEWUSER" + up.mContextId, params);
				throw new LongRunningError(longrun);
			}
	
			Vector exceptions = LongRunningThread.getExceptions(response);
			if (exceptions != null)
				LdapExceptionHandler.handleExceptions(exceptions);
	
			Hashtable ret = (Hashtable) response.get("RESPONSE");
			
			AdminUsers au = new AdminUsers();
			ConfigInfo ci = ContextManager.getConfigInfo(up.mContextId);
			Hashtable userList = ci.getHashtable(ConfigInfo.USERS);
			BugManager bm = ContextManager.getBugManager(up.mContextId);
	
			String username = up.mLoginId;
			String userType = (String) ret.get("USER_TYPE");
			String userTag = (String)ret.get("POPULATE_USERTAG");
			String email = (String)ret.get("POPULATE_EMAIL");
			Vector groupName = (Vector)ret.get("POPULATE_GROUP");
	
			// The profile to copy comes from the setting named after the type, so USER_TYPE
			// "readonly" reads readonlyDefaultProfile; a missing setting gives "".
			String copyProfile = "" + ldap.getNullableValue(userType + "DefaultProfile");
			String defaultGroup = ldap.getNullableValue("defaultGroup");
			
			// defaultGroup replaces an empty or master-only group list only when that group exists
			// in this track. If the list is null and the default group does not exist, the size
			// call below throws and the hook returns null.
			if (bm.getGroup(defaultGroup) != null)
			{
				// No group defined OR only the master group
				if (groupName == null 
					|| groupName.size() == 0
					|| (groupName.size() == 1 && groupName.elementAt(0).equals(Group.MASTERGROUP)))
				{
					groupName = new Vector();
					groupName.addElement(defaultGroup);
				}
			}

			// A group may override the profile to copy from
			copyProfile = ldap.checkCopyProfileForGroup(up.mContextId, groupName, copyProfile);
			
			String[] groups = new String[groupName.size()];
			for (int g = 0; g < groupName.size(); g++)
				groups[g] = (String)groupName.elementAt(g);
			
			// Create the user
			au.addUser(req, userList, username, null, userTag, email, userType, 
					groups, copyProfile, bm);
	
			// Re-reads the profile that addUser created and flags it mAutoCreated; existingUser
			// and the sync removal use this flag to tell LDAP-managed users from others.
			up = bm.getUserProfile(username);
			up.mAutoCreated = true;
			bm.storeUser(up);
			bm.addUserProfile(up);
			
			return up;
		}
		catch (Exception ex)
		{
			LdapExceptionHandler.handleException(ex);
		}
		
		return null;		
	}

	/**
	 * Refreshes an auto-created user's profile and USERS type from the directory at login, through
	 * a two-pass lookup keyed LRT_LDAP_EXISTINGUSER plus the context id. Returns null and leaves
	 * the profile untouched for users not created by LDAP, or when fitControlsUserType is set.
	 * Only SelroriaDataAccessException and IOException are caught here; other exceptions reach the
	 * caller.
	 */
	public static UserProfile existingUser(Request req, Object upObject)
	{ 
		try
		{
			Ldap ldap = Ldap.getInstance();
			if (ldap.getNullableValue("disableLDAP").equals("1"))
				return null;
			
			UserProfile up = (UserProfile)upObject;
			
			// Only sync users that were auto created and only when LDAP controls the user type
			if (!up.mAutoCreated)
				return null;
			
			if (Ldap.controlsUserType(req, null) == null)
				return null;
				
			Hashtable response = (Hashtable) req.mCurrent.get("LRT_LDAP_EXISTINGUSER" + up.mContextId);
			
			if (response == null)
			{
				Hashtable params = new Hashtable();
				params.put("LOGIN_ID", up.mLoginId);
				params.put("GROUP_LIST", BugManager.getInstance(up.mContextId).getGroupList());
	
				LdapLongRunningThread longrun = new LdapLongRunningThread("LRT_LDAP_EXISTINGUSER" + up.mContextId, params);
				throw new LongRunningError(longrun);
			}
	
			Vector exceptions = LongRunningThread.getExceptions(response);
			
			if (exceptions != null)
				LdapExceptionHandler.handleExceptions(exceptions);
			
			Hashtable ret = (Hashtable) response.get("RESPONSE");
			
			ldap.populateUserProfile(up, ret);
			
			BugManager bm = ContextManager.getBugManager(up.mContextId);
			bm.storeUser(up);
			bm.addUserProfile(up);
			
			// USER_TYPE replaces the USERS entry only when it differs, and only then is the table
			// written back.
			String userType = (String) ret.get("USER_TYPE");
	
			// Check to see if the user type changed, and if so, put in the new user type
			ConfigInfo ci = ContextManager.getConfigInfo(up.mContextId);
			Hashtable userList = ci.getHashtable(ConfigInfo.USERS);
			if (updateUserConfigIfRequired(userList, up.mLoginId, userType))
			  ci.updateHashtable(ConfigInfo.USERS, userList);
			
			return up;
		}
		catch (SelroriaDataAccessException ex)
		{
			LdapExceptionHandler.handleException(ex);
		}
		catch (IOException ex)
		{
			LdapExceptionHandler.handleException(ex);
		}
		
		return null;
	}
	
	/**
	 * True for any setting with non-blank text, so "0" or "false" still count as set.
	 */
	public static boolean checkControl(String name)
	{
		Ldap ldap = Ldap.getInstance();
		
		String check = ldap.getNullableValue(name);
		if (check != null && check.trim().length() > 0)
			return true;
		
		return false;
	}

	/**
	 * Returns "1" when either createEmailAddress or mailAttribute is set, and null when neither
	 * is.
	 */
	public static String controlsEmail(Request req, Object obj)
	{
		if (!checkControl("createEmailAddress") && !checkControl("mailAttribute"))
			return null;
		
		return "1";
	}

	public static String controlsUserTag(Request req, Object obj)
	{
		if (checkControl("usertag"))
			return "1";
		
		return null;
	}

	/**
	 * Sync needs both pollAdminAttribute and pollAdminValue; if either is blank, sync returns its
	 * message instead of starting.
	 */
	public static String syncEnabled(Request req, Object obj)
	{
		if (checkControl("pollAdminAttribute") && checkControl("pollAdminValue"))
			return "1";
		
		return null;
	}

	/**
	 * Inverted test: LDAP controls user type and "1" is returned unless fitControlsUserType is
	 * set, in which case the result is null.
	 */
	public static String controlsUserType(Request req, Object obj)
	{
		if (!checkControl("fitControlsUserType"))
			return "1";
		
		return null;
	}
	
	public static String controlsGroup(Request req, Object obj)
	{
		// null: LDAP does NOT control group
		// "1": LDAP controls group
		
		if (checkControl("groupAttribute"))
		  return "1";
		
		return null;
	}
	
	/**
	 * True when debugLDAP has any non-blank value.
	 */
	public static boolean debugMode()
	{
		return checkControl("debugLDAP");
	}
	
	/**
	 * A user without the member attribute belongs only to the master group; otherwise every value
	 * of the attribute is matched by getFitGroup.
	 */
	public Vector getGroupName(String username, Attribute memberAttribute, Hashtable groupList) throws NamingException
	{
		Vector ret = new Vector();
		
		String groupName = Group.MASTERGROUP;
		if (memberAttribute == null)
		{
			ret.addElement(groupName);
			return ret;
		}
		else
		{
			return getFitGroup(username, memberAttribute.getAll(), groupList);
		}
	}
	
	/**
	 * Turns directory group names into this track's group names: groupPrefix is stripped when it
	 * starts the name, and the text is cut at the first groupSuffix. With prefix "cn=" and suffix
	 * ",ou=groups", "cn=QA,ou=groups,dc=x" becomes "QA", which is kept only if groupList has that
	 * exact key. If nothing matches, the result is empty rather than the master group, and the log
	 * message is written only when at least one group was added.
	 */
	public Vector getFitGroup(String username, Enumeration groups, Hashtable groupList) throws NamingException
	{
		String groupPrefix = getNullableValue("groupPrefix");
		String groupSuffix = getNullableValue("groupSuffix");

		Vector ret = new Vector();
		
		String groupName = Group.MASTERGROUP;
		if (groups == null)
		{
			ret.addElement(groupName);
			return ret;
		}

		String err = "Retrieving groups from LDAP for user " + username + "...";
		boolean output = false;
		
		String checkGroup;
		while (groups.hasMoreElements())
		{
			Object val = groups.nextElement();		

			checkGroup = val.toString();
			// Search results give their relative name; other values give their toString.
			if (val instanceof SearchResult)
			{
				SearchResult result = (SearchResult) val;
				checkGroup = result.getName();
			}

			if (checkGroup.startsWith(groupPrefix))
				checkGroup = checkGroup.substring(groupPrefix.length());

			int endsWith = checkGroup.indexOf(groupSuffix);
			// The length check matters because indexOf of an empty suffix is 0, which would cut
			// every name to nothing.
			if (endsWith >= 0 && groupSuffix.length() > 0)
				checkGroup = checkGroup.substring(0, endsWith);

			if (groupList.get(checkGroup) != null)
			{
				ret.addElement(checkGroup);

				output = true;
				err += " [ADDED " + checkGroup + "]";
			}
			else
				err += " [skipped " + checkGroup + "]";
		}

		if (output)
		  LdapExceptionHandler.addMessage(err);			
		
		return ret;		
	}
	
	/**
	 * Get a list of all tracks which a user has access to according to LDAP.
	 * 
	 * Returns all access when LDAP is disabled or no trackAttribute is set,
	 * and null on a null response or on failure.
	 */
	public static Vector ldapGetTrackAccess(Request req, Object loginObject)
	{
		try
		{
			Ldap ldap = Ldap.getInstance();
	
			// Allow all access back when LDAP is disabled
			Vector allAccess = new Vector();
			allAccess.addElement(Login.EXTERNAL_AUTHENTICATION_ALL);
			
			if (ldap.getNullableValue("disableLDAP").equals("1"))
				return allAccess;
				
			String controlsTrackAccess = ldap.getNullableValue("trackAttribute");
			if (controlsTrackAccess.length() == 0)
				return allAccess;
	
			String login = (String)loginObject;
			
			// The key has no context suffix, so one answer lists the tracks for every context at
			// once.
			Hashtable response = (Hashtable) req.mCurrent.get("GETTRACKACCESS");
			if (response == null)
			{
				Hashtable params = new Hashtable();
				params.put("LOGIN_ID", login);
	
				LdapLongRunningThread longrun = new LdapLongRunningThread("GETTRACKACCESS", params);
				throw new LongRunningError(longrun);
			}
	
			Vector exceptions = LongRunningThread.getExceptions(response);
			if (exceptions != null)
				LdapExceptionHandler.handleExceptions(exceptions);
			
			if ("###LRT_NULL_RESPONSE###".equals(response.get("RESPONSE")))
				return null;
			
			Vector ret = (Vector)response.get("RESPONSE");
			
			// An empty list grants all tracks unless disableAllTrackAccess is set, in which case
			// it is returned empty.
			if (ret.isEmpty() && !ldap.checkControl("disableAllTrackAccess"))
				ret.addElement(Login.EXTERNAL_AUTHENTICATION_ALL);
			
			return ret;
		}
		catch (Exception ex)
		{
			LdapExceptionHandler.handleException(ex);
		}
		
		return null;
	}
	
	/**
	 * A missing member attribute gives null, while having no trackGroup entries configured gives
	 * an empty list.
	 */
	public Vector getTrackAccess(Attribute memberAttribute) throws NamingException
	{
		if (memberAttribute == null)
			return null;

		Vector trackAccess = new Vector();
		
		if (mTrackAccess.size() == 0)
			return trackAccess;

		Enumeration groups = memberAttribute.getAll();
		return getTrackAccess(groups);
	}
	
	/**
	 * Each group name is lowercased and looked up in mTrackAccess; each of its tracks is added
	 * once, and only if ContextManager still reports it valid. With mTrackAccess {"devs": [1, 2]}
	 * and a group "DEVS", the result is [1, 2] if both tracks exist. A failure while reading the
	 * enumeration returns null, while a failure on one track is reported and that track is
	 * skipped.
	 */
	public Vector getTrackAccess(Enumeration groups) throws NamingException
	{
		Vector trackAccess = new Vector();
		if (mTrackAccess.size() == 0)
			return trackAccess;
		
		String err = "Retrieving track access from LDAP...";
		
		try
		{
			String checkGroup;
			while (groups.hasMoreElements())
			{
				Object val = groups.nextElement();		
	
				checkGroup = val.toString();
				if (val instanceof SearchResult)
				{
					SearchResult result = (SearchResult) val;
					checkGroup = result.getName();
				}
	
				err += "\n[checked " + checkGroup + "... ";
	
				Vector tracks = (Vector)mTrackAccess.get(checkGroup.toLowerCase());
				if (tracks != null)
				{
					for (int c = 0; c < tracks.size(); c++)
					{
						try
						{
							Integer i = (Integer)tracks.elementAt(c);
							
							if (!trackAccess.contains(i) && ContextManager.getInstance().isContextValid(i))
							{
								err += "ADDED " + i + " ";
								trackAccess.add(i);
							}
						}
						catch (Exception ex)
						{
							LdapExceptionHandler.handleException(ex);
						}
					}
				}
				
				err += "]";
			}
		}
		catch (Exception ex)
		{
			return null;
		}

	  LdapExceptionHandler.addMessage(err);
	  	  
		return trackAccess;
	}
	
	/**
	 * -1 means no type was decided, because there is no member attribute or no trackTypeGroup
	 * entry.
	 */
	public int checkTypeGroups(int context, Attribute memberAttribute) throws NamingException
	{
		if (memberAttribute == null)
			return -1;
		
		if (mTrackTypeGroups.size() == 0)
			return -1;
		
		Enumeration groups = memberAttribute.getAll();

		return checkTypeGroups(context, groups);
	}
	
	/**
	 * Scans the user's groups for type entries for this track and folds each one into the result
	 * through LdapLongRunningThread.setType, passing whether useMostPermissiveUserType is set. Any
	 * failure while scanning returns -1 and drops the log message.
	 */
	public int checkTypeGroups(int context, Enumeration groups) throws NamingException
	{
		if (mTrackTypeGroups.size() == 0)
			return -1;
	
		String err = "Retrieving user type from LDAP for track " + context + "...";
		boolean mostPermissive = Ldap.getInstance().getNullableValue("useMostPermissiveUserType").length() > 0;
		int type = -1;
		
		try
		{
			String checkGroup;
			while (groups.hasMoreElements())
			{
				Object val = groups.nextElement();		
	
				checkGroup = val.toString();
				if (val instanceof SearchResult)
				{
					SearchResult result = (SearchResult) val;
					checkGroup = result.getName();
				}
	
				err += "\n[checked " + checkGroup + "... ";
	
				Hashtable tracks = (Hashtable)mTrackTypeGroups.get(checkGroup.toLowerCase());
				if (tracks != null)
				{
					String typeText = (String)tracks.get(new Integer(context));
					if (typeText != null)
					{
						err += "FOUND type for track " + context + ": " + typeText;
						
						// 2 = admin, 0 = readonly, 1 = normal
						int check = -1;
						// Only the exact texts admin and readonly are recognised; any other text,
						// including a differently cased one, counts as normal.
						if (typeText.equals("admin"))
							check = 2;
						else if (typeText.equals("readonly"))
							check = 0;
						else
							check = 1;

						type = LdapLongRunningThread.setType(type, check, mostPermissive);
					}
				}
				
				err += "]";
			}
		}
		catch (Exception ex)
		{
			return -1;
		}

		LdapExceptionHandler.addMessage(err);

		return type;
	}
	
	/**
	 * Sets the user's USERS entry to the no-password value for userType, adding the entry when it
	 * is absent. Returns true only when the table changed, which tells the caller to save it; does
	 * nothing when LDAP does not control user type.
	 */
	private static boolean updateUserConfigIfRequired(Hashtable userList, String username, String userType)
	{
		Ldap.getInstance();
		if (Ldap.controlsUserType(null, null) == null)
			return false;

		String userCfgEntry = (String) userList.get(username);
		String userValue = AdminUsers.getUserCfgValue(AdminUsers.NOPASSWORD, userType);
		
		// No entry OR it doesn't match
		if (userCfgEntry == null || !userCfgEntry.equals(userValue))
		{
			userList.put(username, userValue);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the attribute's first value as a String, or "" when the attribute is absent, empty
	 * or not a String. resultAtts must be non-null, because the first get is outside the try.
	 */
	public static String getNullableAttributeString(String attName, Attributes resultAtts)
	{
	    if (resultAtts.get(attName) != null) 
	    {
	      try
	      {
	        return (String) resultAtts.get(attName).get();
	      }
	      catch (Exception ex)
	      {
	      }
	    }
	    
	    return "";		
	}
	
	/**
	 * Synchronize user list with LDAP
	 * Return a vector of each user who successfully authenticated
	 * which can be used in the case where a remove operation is required
	*/
	public Vector[] syncUsers(Request req, Vector users, String userType, StringBuffer log, Hashtable trackInfo) throws SelroriaDataAccessException
	{
		// The result array is indexed by track number and sized by getNextContextNumber, and a
		// slot stays null when no user was kept in that track. Each user entry is a Hashtable of
		// SYNC_ values; an entry without SYNC_USERNAME is skipped, and a failure on a user is
		// reported and ends that user's remaining tracks.
		int activeContexts = ContextManager.getInstance().getNextContextNumber();
		Vector[] ldapUsers = new Vector[activeContexts];
		
		// userType is overridden per track from SYNC_TRACK_USERTYPES and restored from this copy
		// at the end of each track.
		String globalUserType = userType;
		
		for (Enumeration e = users.elements(); e.hasMoreElements();)
		{
			Hashtable userDetails = (Hashtable)e.nextElement();

			try
			{
				String username = (String)userDetails.get("SYNC_USERNAME");
				String userTag = (String)userDetails.get("SYNC_USERTAG");
				String email = (String)userDetails.get("SYNC_EMAIL");
				
				Hashtable userTypes = (Hashtable)userDetails.get("SYNC_TRACK_USERTYPES");
				Hashtable userGroups = (Hashtable)userDetails.get("SYNC_GROUPNAME");

				String copyProfile = (String)userDetails.get("SYNC_COPYPROFILE");
				
				Vector trackAccess = (Vector)userDetails.get("SYNC_TRACKACCESS");
				
				if (username == null)
					continue;

				log.append("Sync user: " + username + "\n");
			
				for (Enumeration tracks = ContextManager.getContextList(); tracks.hasMoreElements();)
				{
					int i = (Integer)tracks.nextElement();
					
					BugManager bm = ContextManager.getBugManager(i);
					ConfigInfo ci = ContextManager.getConfigInfo(i);
					Hashtable userList = ci.getHashtable(ConfigInfo.USERS);

					// SYNC_GROUPNAME maps a track number to a Vector of group names; if the map
					// itself is missing, the user is skipped.
					Vector groupName = (Vector)userGroups.get(new Integer(i));
					
					// A user is kept in a track when SYNC_TRACKACCESS lists it, or when that list
					// is null or empty and disableAllTrackAccess is blank. With access [2] and
					// tracks 0, 1 and 2, the user is created or updated only in track 2, and
					// tracks 0 and 1 take the removal branch.
					if ((trackAccess != null && trackAccess.contains(new Integer(i)))
							|| ((trackAccess == null || trackAccess.isEmpty()) && getNullableValue("disableAllTrackAccess").length() == 0))
					{
						if (userTypes != null && userTypes.get(new Integer(i)) != null)
							userType = (String)userTypes.get(new Integer(i));
						
						UserProfile up = bm.getUserProfile(username);
		
						if (userList.get(username) == null)
						{
							// No Group Name - add the default group name
							String defaultGroup = getNullableValue("defaultGroup");
							
							if (bm.getGroup(defaultGroup) != null)
							{
								// No group defined OR only the master group
								if (groupName == null 
									|| groupName.size() == 0 
									|| (groupName.size() == 1 && groupName.elementAt(0).equals(Group.MASTERGROUP)))
								{
									groupName = new Vector();
									groupName.addElement(defaultGroup);
								}
							}
							
							// A group-specific copy profile overrides SYNC_COPYPROFILE for this
							// track.
							String trackCopyProfile = checkCopyProfileForGroup(i, groupName, copyProfile);
							
							String[] groups = new String[groupName.size()];
							for (int g = 0; g < groupName.size(); g++)
								groups[g] = (String)groupName.elementAt(g);
							
							log.append("New User: " + username + " " + userType + " " + groupName + " " + email + ", Track " + i + "\n");
							// Add all other user data (when creating a user)
							AdminUsers.addUser(req, userList, username, null, userTag, email, userType,
									groups, trackCopyProfile, bm);
							
							up = bm.getUserProfile(username);
							up.mAutoCreated = true;

							bm.storeUser(up);
							bm.addUserProfile(up);
							
							// New users are added to the result here and again below; sync only
							// tests membership, so the repeat has no effect.
							if (ldapUsers[i] == null)
								ldapUsers[i] = new Vector();
							ldapUsers[i].addElement(username);
						}
						else
						{
							//	Fill in the user information if possible (when user exists)
							String emailString = "(No e-mail address set)";
							if (email != null)
								emailString = email;
							log.append("Existing user: " + username + " " + userType + " " + groupName + " " + emailString + ", Track " + i + "\n");
							
							//	Update email and group
							up.es1.recipient = email;
							if (groupName.size() == 1
								&& Group.MASTERGROUP.equals(groupName.elementAt(0))
								&& up.mGroupName != null)
							{
								// Keep the existing group when only the master group came back
								;
							}
							else
								up.mGroupName = groupName;
									
							// SYNC_USERTAG must be present for existing users; an empty tag keeps
							// the stored one.
							if (userTag.length() > 0)
								up.mUserTag = userTag;
							
							if (updateUserConfigIfRequired(userList, username, userType))
							{
								try
								{
									ci.updateHashtable(ConfigInfo.USERS, userList);
								}
								catch (Exception ex)
								{
									LdapExceptionHandler.handleException(ex);
								}
							}
						}
						
						bm.storeUser(up);
						bm.addUserProfile(up);
						
						if (ldapUsers[i] == null)
							ldapUsers[i] = new Vector();
						ldapUsers[i].addElement(username);
					}
					else if (userList.get(username) != null)
					{
						// Make sure user is marked as autoCreated before removing them
						UserProfile up = bm.getUserProfile(username);
						if (up != null && up.mAutoCreated)
						{
							LdapExceptionHandler.addMessage("Removing user: " + username + ", track " + i + "\n");
							log.append("Removing user: " + username + ", track " + i + "\n");
							userList.remove(username);
							ci.updateHashtable(ConfigInfo.USERS, userList);
						}
					}
					
					userType = globalUserType;
				}
			}
			catch (Exception ex)
			{
				LdapExceptionHandler.handleException(ex);
			}
		}
		
		return ldapUsers;
	}

	/**
	 * Scans the groups in order and lets the last one with a mapping for this track win: groups
	 * [A, B] with A mapped to pa and B mapped to pb give pb. Without a mapping, or when groups is
	 * null or the track is out of range, the given copyProfile comes back unchanged.
	 */
	public String checkCopyProfileForGroup(int track, Vector groups, String copyProfile)
	{
		try
		{
			String err = "Checking copy profile...";
			
			// The last matching group in the list wins
			for (int i = 0; i < groups.size(); i++)
			{
				String groupName = (String)groups.elementAt(i);

				if (mCopyProfileForGroup != null && mCopyProfileForGroup[track] != null)
				{
					String otherProfile = (String)mCopyProfileForGroup[track].get(groupName);
					
					if (otherProfile != null)
					{
						err += " found " + otherProfile + " for group " + groupName;
						copyProfile = otherProfile;
					}
				}
			}
			
			err += " returning " + copyProfile;
			LdapExceptionHandler.addMessage(err);
		}
		catch (Exception ex)
		{
			LdapExceptionHandler.handleException(ex);
		}
			
		return copyProfile;	
	}
	
	/**
	 * Builds an instance outside the server loop, which loads ldap.cfg and registers the hooks.
	 */
	public static void main(String args[])
	{
		try
		{
			new Ldap();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Two-pass directory sync keyed LRT_LDAP_SYNC. The first pass, always taken when req is null,
	 * gathers every track's group list by track number and throws to start the background search.
	 * The second pass runs syncUsers for the normal, readonly and admin lists in that order. For a
	 * user in several lists, the last pass therefore sets the USERS type unless a per-track type
	 * applies.
	 */
	public String sync(Request req)
	{
		if (syncEnabled(req, null) == null)
			return "The Sync operation requires that the Type Groups (i.e. pollAdminValue) are set.";
		
		if (req == null || req.mCurrent.get("LRT_LDAP_SYNC") == null)
		{
			Hashtable params = new Hashtable();
	
			Hashtable groupsHash = new Hashtable();
			for (Enumeration e = ContextManager.getInstance().getContextList(); e.hasMoreElements();)
			{
				Integer i = (Integer)e.nextElement();
				groupsHash.put(i, BugManager.getInstance(i).getGroupList());
			}
			
			params.put("GROUP_LIST", groupsHash);
	
			LdapLongRunningThread longrun = new LdapLongRunningThread("LRT_LDAP_SYNC", params);
			throw new LongRunningError(longrun);
		}
		else
		{
			Hashtable response = (Hashtable) req.mCurrent.get("LRT_LDAP_SYNC");
	
			Vector exceptions = LongRunningThread.getExceptions(response);
			if (exceptions != null)
				LdapExceptionHandler.handleExceptions(exceptions);
	
			Hashtable ret = (Hashtable) response.get("RESPONSE");
			// The response and its SYNC_LOG are read outside the try, so if either is missing the
			// exception goes to the caller.
			StringBuffer log = new StringBuffer((String) ret.get("SYNC_LOG"));
			
			try
			{
				Vector normal = (Vector)ret.get("SYNC_NORMAL");
				Vector readonly = (Vector)ret.get("SYNC_READONLY");
				Vector admin = (Vector)ret.get("SYNC_ADMIN");
				// Removal runs only when the background pass set SYNC_REMOVE.
				boolean runRemove = ret.get("SYNC_REMOVE") != null;
			
				Hashtable trackInfo = new Hashtable();
				
				Vector normalLdap[] = syncUsers(req, normal, "normal", log, trackInfo);
				Vector readonlyLdap[] = syncUsers(req, readonly, "readonly", log, trackInfo);
				Vector adminLdap[] = syncUsers(req, admin, "admin", log, trackInfo);
				
				LdapExceptionHandler.addMessage("Members: " + admin + "\n");
				LdapExceptionHandler.addMessage("Members: " + normal + "\n");
				LdapExceptionHandler.addMessage("Members: " + readonly + "\n");
				
				if (runRemove)
				{
					for (Enumeration tracks = ContextManager.getContextList(); tracks.hasMoreElements();)
					{
						int i = (Integer)tracks.nextElement();
						BugManager bm = ContextManager.getBugManager(i);
						ConfigInfo ci = ContextManager.getConfigInfo(i);
						
						Hashtable users = ci.getHashtable(ConfigInfo.USERS);
						Enumeration e = users.keys();
						
						while (e.hasMoreElements())
						{
							String username = (String)e.nextElement();
	
							// A user missing from all three result lists for this track is removed
							// from USERS if auto-created; USERS is written back for each track
							// even when nothing changed.
							if (	(adminLdap[i] == null || !adminLdap[i].contains(username)) 
										&& (normalLdap[i] == null || !normalLdap[i].contains(username)) 
										&& (readonlyLdap[i] == null || !readonlyLdap[i].contains(username)))
							{
								UserProfile up = bm.getUserProfile(username);
								if (up != null && up.mAutoCreated)
								{
									LdapExceptionHandler.addMessage("Removing user: " + username +", Track " + i + "\n");
									log.append("Removing user: " + username);
									users.remove(username);
								}
							}
						}
						
						ci.updateHashtable(ConfigInfo.USERS, users);
					}
				}
			}
			
			catch (Exception e)
			{
				LdapExceptionHandler.handleException(e);
			}
			
			LdapExceptionHandler.addMessage(log.toString());
			return log.toString();
		}
	}		
}
