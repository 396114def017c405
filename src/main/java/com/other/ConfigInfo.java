/*
 * Holds one context's configuration in a master table that maps names such as "users", "pri" or
 * "STRINGS-german" to tables loaded through a swappable storage helper, plus merged per-language
 * string tables built from several layers. getInstance makes one instance per context id. Its init
 * picks a database or file helper, then runs loadStrings before loadConfigFiles, because
 * loadStrings sets baseLanguage and the language list that later steps read. Writes go through
 * updateHashtable, which replaces the in-memory table, rebuilds user tag tables, persists the
 * table and, for "LANG-" names, rebuilds every language's strings. decodeCfgInfo and getHashBuffer
 * read and write the line-based config text, including multi-line values and translation blocks.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ConfigInfo {
	/**
	 * Maps a table name (one of the constants below, or a prefix plus a language name) to its
	 * Hashtable. loadStrings and loadConfigFiles fill it, and updateHashtable replaces entries one
	 * by one.
	 */
	public Hashtable mMasterHashtable = null;
	public int mContextId = -1;
	/**
	 * One ConfigInfo per context id, keyed by Integer; shared across contexts and emptied only by
	 * reset.
	 */
	private static Hashtable mInstanceTable = new Hashtable();
	/**
	 * Stays "." unless ContextManager supplies the context's directory during init.
	 */
	private String mWorkDir = ".";

	/**
	 * Static, so the last context to run loadStrings sets it for every context. It is null until
	 * then, which makes setSkinVariables return early.
	 */
	public static String baseLanguage = null;
	/**
	 * Default stylesheet. init replaces it with the context's styleName property, and
	 * updateStrings copies it into each language table.
	 */
	public String mStyleName = "main.css";

	// following is a lookup from user IDs to a tag. (as well as suspended
	// users)
	public DropdownHashtable mUserTagsDropdownHashtable;
	/**
	 * Null until loadConfigFiles builds it from the suspended users table.
	 */
	public DropdownHashtable mSuspendedUserTagsDropdownHashtable;

	public static String ORIG_STRINGS = "origStrings";
	public static String ORIG_LANG = "origLang";
	// in each case below the language name will be tacked on
	public static String STRINGS = "STRINGS-";
	public static String LANG = "LANG-";
	public static String SUPPLIED = "SUPPLIED-";
	public static String LANG_SPECIAL = "LANG-SPECIAL";

	public static String SERVER = "server";
	public static String USERS = "users";
	public static String SUSPENDED_USERS = "suspended_users";
	public static String ENV = "env";
	public static String PROJECT = "project";
	public static String AREA = "area";
	public static String PRIORITY = "pri";
	public static String STATUS = "status";
	public static String GROUPS = "group";
	public static String FIELDS = "fields";
	public static String FIELDCONTROL = "fieldctl";
	public static String HIDESECTIONS = "hideSections";
	public static String ANON = "anon";

	public static String NOTIFY_LIST = "notifyList";
	public static String RULES = "mailRules";
	public static String ASSIGN_SIMPLE = "assignSimple";
	public static String ASSIGN_COMPLEX = "assignComplex";
	public static String RETURN_MESSAGES = "returnMessages";
	public static String MAIL_SERVER = "mailServer";
	public static String EVENTS = "events";
	public static String WORKFLOW = "workflow";
	public static String LANGUAGES = "languages";
	public static String FIELDORDER = "fieldorder";
	public static String ADDITIONAL_CSS = "additionalCSS";
	public static String MSPROJECT = "msproject";
	public static String MSPROJECT_DUR = "msprojectdur";
	public static String IGNORE = "ignore";
	public static String LIKES = "likes";

	/**
	 * Sets of field ids in string form, each mapped to "1"; only key membership carries meaning.
	 * Filled once in the static block and shared by all contexts.
	 */
	public static Hashtable mLargeFields = new Hashtable();
	public static Hashtable mNewBugHiddenFields;
	public static Hashtable mDefaultDateFields;
	public static Hashtable mDefaultNumberFields;
	public static Hashtable mDefaultListFields;

	public static String TAB_MAINMENU = "TAB_MAINMENU";
	public static String TAB_NEWBUG = "TAB_NEWBUG";
	public static String TAB_BULKUPDATE = "TAB_BULKUPDATE";
	public static String TAB_ADMINMENU = "TAB_ADMINMENU";
	public static String TAB_EDITPROFILE = "TAB_EDITPROFILE";
	public static String TAB_FILTERS = "TAB_FILTERS";
	public static String TAB_REPORTS = "TAB_REPORTS";
	public static String TAB_CHARTS = "TAB_CHARTS";
	public static String TAB_LOGOUT = "TAB_LOGOUT";
	public static String TAB_HELP = "TAB_HELP";

	/**
	 * Keyed by the MainMenu field constants directly rather than by their string form, unlike the
	 * sets above.
	 */
	public static Hashtable mFieldLookup = new Hashtable();
	/**
	 * Maps the same field constants to member-name strings.
	 */
	public static Hashtable mFieldNameLookup = new Hashtable();

	public static String NO_CLONE = "NO_CLONE";
	public static String ALT_FIELD_CONTROL = "ALT_FIELD_CONTROL";
	public static String ALT_HEADER_CLASS = "ALT_HEADER_CLASS";
	public static String ALT_PROPS = "ALT_PROPS";
	public static String NO_WORKFLOW = "NO_WORKFLOW";
	public static String EDIT_HISTORY_ENTRY = "EDIT_HISTORY_ENTRY";
	public static String BLANK_DROPDOWNS = "BLANK_DROPDOWNS";
	public static String FIELD_PREFIX = "FIELD_PREFIX";
	public static String FOR_NOTIFICATION = "FOR_NOTIFICATION";

	/**
	 * Cache of holiday.cfg, refreshed by loadObservedHolidays.
	 */
	public Hashtable mObservedHolidays = null;
	/**
	 * Time of the last successful reload; -1 means never loaded.
	 */
	private long mObservedHolidaysLastModified = -1;

	/**
	 * Asks SkinManager for holiday.cfg, passing the stamp of the last reload. A non-null result
	 * replaces the cache and records the time read before the check, so the stored stamp never
	 * postdates the read. A null result keeps the previous table, which is null before the first
	 * successful load.
	 */
	public Hashtable loadObservedHolidays() {
		long now = System.currentTimeMillis();
		Hashtable check = SkinManager.loadConfigFileIfModified(
				"holiday.cfg", mObservedHolidaysLastModified, false);
		if (check != null) {
			mObservedHolidays = check;
			mObservedHolidaysLastModified = now;
		}
		return mObservedHolidays;
	}

	/**
	 * Private, so instances come only from getInstance. The master and user-tag tables start
	 * empty, and nothing is loaded until init.
	 */
	private ConfigInfo(int contextId) {
		mContextId = contextId;
		mMasterHashtable = new Hashtable();
		mUserTagsDropdownHashtable = new DropdownHashtable();
	}

	static {
		// Keys use the string form of each field id ("" + id), so string lookups match them.
		mLargeFields.put("" + MainMenu.SUBJECT, "1");
		mLargeFields.put("" + MainMenu.FIRSTDESCRIPTION, "1");
		mLargeFields.put("" + MainMenu.LASTDESCRIPTION, "1");
		mLargeFields.put("" + MainMenu.DESCRIPTION, "1");
		mLargeFields.put("" + MainMenu.ATTACHMENTS, "1");
		mLargeFields.put("" + MainMenu.NOTIFYLIST, "1");
		mLargeFields.put("CB", "1");

		mNewBugHiddenFields = new Hashtable();
		mNewBugHiddenFields.put("" + MainMenu.ID, "1");
		mNewBugHiddenFields.put("" + MainMenu.ENTEREDBY, "1");
		mNewBugHiddenFields.put("" + MainMenu.ENTEREDDATE, "1");
		mNewBugHiddenFields.put("" + MainMenu.LASTMODIFIEDBY, "1");
		mNewBugHiddenFields.put("" + MainMenu.DATELASTMODIFIED, "1");
		mNewBugHiddenFields.put("" + MainMenu.RANK, "1");
		mNewBugHiddenFields.put("" + MainMenu.ELAPSEDTIME, "1");

		mDefaultDateFields = new Hashtable();
		mDefaultDateFields.put("" + MainMenu.ENTEREDDATE, "1");
		mDefaultDateFields.put("" + MainMenu.DATELASTMODIFIED, "1");
		mDefaultDateFields.put("" + MainMenu.REQUESTEDDUEDATE, "1");
		mDefaultDateFields.put("" + MainMenu.ACTUALCOMPLETIONDATE, "1");

		mDefaultNumberFields = new Hashtable();
		mDefaultNumberFields.put("" + MainMenu.ID, "1");
		mDefaultNumberFields.put("" + MainMenu.ESTIMATEDHOURS, "1");
		mDefaultNumberFields.put("" + MainMenu.ACTUALHOURS, "1");
		mDefaultNumberFields.put("" + MainMenu.PERCENTCOMPLETE, "1");
		mDefaultNumberFields.put("" + MainMenu.ELAPSEDTIME, "1");
		mDefaultNumberFields.put("" + MainMenu.RANK, "1");

		mDefaultListFields = new Hashtable();
		mDefaultListFields.put("" + MainMenu.PRIORITY, "1");
		mDefaultListFields.put("" + MainMenu.PROJECT, "1");
		mDefaultListFields.put("" + MainMenu.AREA, "1");
		mDefaultListFields.put("" + MainMenu.ENVIRONMENT, "1");
		mDefaultListFields.put("" + MainMenu.ENTEREDBY, "1");
		mDefaultListFields.put("" + MainMenu.LASTMODIFIEDBY, "1");
		mDefaultListFields.put("" + MainMenu.ASSIGNEDTO, "1");
		mDefaultListFields.put("" + MainMenu.STATUS, "1");

		// Maps a field constant to the master table name that supplies its dropdown values.
		mFieldLookup.put(MainMenu.ASSIGNEDTO, USERS);
		mFieldLookup.put(MainMenu.ENVIRONMENT, ENV);
		mFieldLookup.put(MainMenu.PROJECT, PROJECT);
		mFieldLookup.put(MainMenu.AREA, AREA);
		mFieldLookup.put(MainMenu.PRIORITY, PRIORITY);
		mFieldLookup.put(MainMenu.STATUS, STATUS);

		mFieldNameLookup.put(MainMenu.ASSIGNEDTO, "mAssignedTo");
		mFieldNameLookup.put(MainMenu.ENVIRONMENT, "mEnvironment");
		mFieldNameLookup.put(MainMenu.PROJECT, "mProject");
		mFieldNameLookup.put(MainMenu.AREA, "mArea");
		mFieldNameLookup.put(MainMenu.PRIORITY, "mPriority");
		mFieldNameLookup.put(MainMenu.STATUS, "mStatus");

	}

	/**
	 * Order matters here. The work directory comes first. Then the storage helper is chosen and
	 * initialised, because loadStrings and loadConfigFiles read and write through it. The database
	 * helper is tried only when context 0's global properties contain EnableDB; if loading it
	 * fails, the error is reported and the file helper is used instead.
	 */
	public synchronized void init() throws Exception, SelroriaDataAccessException {
		try {
			mWorkDir = ContextManager.getBugDir(mContextId);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}

		// Global properties of context 0 act as server-wide settings throughout this class.
		Properties props0 = ContextManager.getGlobalProperties(0);

		if (props0 != null && props0.getProperty("EnableDB") != null) {
			try {
				// Loaded by name through ZipReader and created through its static
				// getInstance(BugManager), so this class has no compile-time reference to it.
				Class cls = ZipReader.getInstance().loadClass(
						"selroria.db.CfgDatabaseHelper");
				Object[] args = new Object[1];
				args[0] = ContextManager.getBugManager(mContextId);
				Method m = cls.getDeclaredMethod("getInstance",
						new Class[] { com.other.BugManager.class });
				mCfgStorageHelper = (ICfgStorageHelper) m.invoke(null, args);
			} catch (ClassFormatError err) {
				ExceptionHandler.handleException(err);
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}

		Properties props = ContextManager.getGlobalProperties(mContextId);
		if (props != null && props.getProperty("styleName") != null) {
			mStyleName = props.getProperty("styleName");
		}

		// Reached when EnableDB is absent or the reflective load failed.
		if (mCfgStorageHelper == null) {
			BugManager bm = ContextManager.getBugManager(mContextId);
			mCfgStorageHelper = CfgFileHelper.getInstance(bm);
		}
		mCfgStorageHelper.init();

		// loadStrings runs first because it loads the language list and sets baseLanguage, which
		// setSkinVariables needs.
		loadStrings();
		loadConfigFiles();
	}

	public ICfgStorageHelper mCfgStorageHelper = null;

	/**
	 * Every storage call is synchronized on this instance, so none can interleave with enableDB or
	 * disableDB swapping the helper.
	 */
	public synchronized Hashtable loadCfg(String name, Hashtable h)
			throws java.io.IOException, SelroriaDataAccessException {
		return mCfgStorageHelper.loadCfg(name, h);
	}

	/**
	 * sep is the key/value separator: updateHashtable passes '=' for the server table and ',' for
	 * all others.
	 */
	public synchronized void storeCfg(String name, Hashtable hash, char sep)
			throws java.io.IOException, SelroriaDataAccessException {
		mCfgStorageHelper.storeCfg(name, hash, sep);
	}

	public synchronized void deleteCfg(String name) throws Exception,
			SelroriaDataAccessException {
		mCfgStorageHelper.deleteCfg(name);
	}

	/**
	 * Reads the whole stream with no item limit and treats '#' lines as data.
	 */
	public static Hashtable decodeCfgInfo(BufferedReader br, Hashtable hash)
			throws java.io.IOException {
		return decodeCfgInfo(br, hash, false, -1);
	}

	public static Hashtable decodeCfgInfo(BufferedReader br, Hashtable hash,
			boolean comments, int items) throws java.io.IOException {
		return decodeCfgInfo(br, null, hash, comments, items);
	}

	/**
	 * Parses one entry per non-blank line: the text up to the first comma is the key and the rest
	 * is the value, so "3,High" gives 3 -> High, while a line without a comma maps to itself. When
	 * name is "fields", each line other than SORTORDER keeps its whole text as both key and value.
	 * A ##FITstart value collects the following lines, each ended with "\n", up to ##FITend; so
	 * "css,##FITstart", "a", "b", "##FITend" gives css -> "a\nb\n". items >= 0 stops after that
	 * many counted lines; -1 reads to the end.
	 */
	public static Hashtable decodeCfgInfo(BufferedReader br, String name,
			Hashtable hash, boolean comments, int items)
			throws java.io.IOException {
		String line;
		int count = 0;
		while ((line = br.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			// comment lines are skipped but still count as an item
			if (!comments || line.indexOf('#') != 0) {
				// A header such as "FIT_TRANSLATION: 2::german" (the prefix is 17 characters)
				// gives count 2 and language german. The next 2 items are read recursively into a
				// new table, which is attached to hash as its german translation. hash must then
				// be a DropdownHashtable, or the cast fails.
				if (line.startsWith("FIT_TRANSLATION: ")) {
					String options[] = line.substring(17).split("::");
					int num = Integer.parseInt(options[0].trim());
					String lang = options[1].trim();
					DropdownHashtable dhTrans = new DropdownHashtable();
					ConfigInfo.decodeCfgInfo(br, dhTrans, false, num);
					((DropdownHashtable) hash).setTranslation(lang, dhTrans);
				} else {
					if (line.indexOf(',') >= 0) {
						int comma = line.indexOf(',');
						String key = line.substring(0, comma);
						String value = line.substring(comma + 1);
						if (!("SORTORDER".equals(key))) {
							if (FIELDS.equals(name)) {
								key = line;
								value = line;
							}
						}
						if (value.trim().equals("##FITstart")) {
							value = "";
							while ((line = br.readLine()) != null) {
								if (line.startsWith("##FITend")) {
									break;
								}
								value += line + "\n";
							}
						}

						hash.put(key, value);
					} else {
						hash.put(line, line);
					}
				}
			}
			// Blank lines never reach this point, so they do not count toward items, and a
			// multi-line value counts once.
			count++;
			if (items >= 0 && count >= items) {
				// done processing the items we expect
				return hash;
			}

		}

		return hash;
	}

	/**
	 * Same as the three-argument form, without slash escaping.
	 */
	public static String getHashBuffer(Hashtable hash, String sep)
			throws java.io.IOException {
		return getHashBuffer(hash, sep, false);
	}

	/**
	 * Produces text that decodeCfgInfo reads back: an optional SORTORDER line, then one line per
	 * entry in Hashtable order, then one block per translation. An entry whose key equals its
	 * value is written as the key alone, which the reader maps back to itself, unless sep is "=".
	 */
	public static String getHashBuffer(Hashtable hash, String sep,
			boolean escapeSlash) throws java.io.IOException {
		String buffer = "";

		if (hash instanceof DropdownHashtable) {
			DropdownHashtable dh = (DropdownHashtable) hash;
			if (dh.getSortOrder() != 0) {
				buffer += "SORTORDER" + sep + dh.getSortOrder() + "\n";
			}
		}

		for (Enumeration e = hash.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object value = hash.get(key);
			// Escaping casts each value to String.
			if (escapeSlash) {
				value = BugTrack.escapeSlashes((String) value);
			}
			// Values with line breaks are wrapped in the markers that decodeCfgInfo joins back
			// into one value.
			if (value.toString().indexOf("\n") >= 0) {
				value = "##FITstart\n" + value + "\n##FITend";
			}
			if (key != null && (!key.equals(value) || sep == "=")) {
				buffer += key.toString() + sep + value + "\n";
			} else {
				buffer += key + "\n";
			}
		}

		if (hash instanceof DropdownHashtable) {
			DropdownHashtable dh = (DropdownHashtable) hash;
			Hashtable h = dh.getTranslations();
			if (h != null) {
				for (Enumeration e = h.keys(); e.hasMoreElements();) {
					String lang = (String) e.nextElement();
					DropdownHashtable dhTrans = (DropdownHashtable) h
							.get(lang);

					// The header count is the translation table's size, and the reader consumes
					// exactly that many lines, so the load order must hold one line per entry.
					buffer += "FIT_TRANSLATION: " + dhTrans.size() + "::"
							+ lang + "\r\n";
					for (Enumeration eTrans = dhTrans.getLoadOrder()
							.elements(); eTrans.hasMoreElements();) {
						String next = (String) eTrans.nextElement();
						buffer += next + "\r\n";

					}
				}
			}
		}

		return buffer;
	}

	/**
	 * Swaps in the helper that BugManager resolves from the database helper class name, with the
	 * file helper class as the other argument, then initialises it. Tables already in memory are
	 * not reloaded.
	 */
	public synchronized void enableDB() throws Exception {
		BugManager bm = ContextManager.getBugManager(mContextId);
		ICfgStorageHelper cdh = (ICfgStorageHelper) bm
				.getGenericStorageHelper("selroria.db.CfgDatabaseHelper",
						"com.other.CfgFileHelper");
		mCfgStorageHelper = cdh;
		cdh.init();
	}

	/**
	 * Switches back to the file helper. Like enableDB, it changes only where later loads and
	 * stores go.
	 */
	public synchronized void disableDB() throws Exception {
		BugManager bm = ContextManager.getBugManager(mContextId);
		ICfgStorageHelper cfh = CfgFileHelper.getInstance(bm);
		mCfgStorageHelper = cfh;
		cfh.init();
	}

	public String getWorkDir() {
		return mWorkDir;
	}

	/**
	 * Returns null for inactive contexts. The new instance is stored before init runs, so a nested
	 * getInstance for the same context during init gets this instance instead of building a second
	 * one. With ServerConstants.DUPLICATECHECK set, the instance is returned uninitialised. Init
	 * failures are reported, and the instance is still returned.
	 */
	public static ConfigInfo getInstance(int contextId) {
		ContextManager.invalidContextCheck(contextId);
		if (BugTrack.isInactiveContext(contextId)) {
			return null;
		}

		Integer i = new Integer(contextId);
		if (mInstanceTable.get(i) == null) {
			ConfigInfo instance = new ConfigInfo(contextId);
			mInstanceTable.put(i, instance);
			try {
				if (!ServerConstants.DUPLICATECHECK) {
					instance.init();
				}
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
		return (ConfigInfo) mInstanceTable.get(i);
	}

	/**
	 * The request's Language attribute wins when it is non-empty. Otherwise, and for a null
	 * request, baseLanguage is used.
	 */
	public static String getLanguage(Request req) {
		String language = baseLanguage;
		if (req != null && req.getAttribute("Language").length() > 0) {
			language = req.getAttribute("Language");
		}

		return language;
	}

	/**
	 * Drops every cached instance, so the next getInstance call for each context builds a fresh
	 * one.
	 */
	public static void reset() {
		mInstanceTable = new Hashtable();
	}

	/**
	 * Looks up the named table and delegates to the two-argument form, which needs a non-null
	 * table.
	 */
	public Enumeration getKeysForList(String hashname, Vector set) {
		Hashtable h = getHashtable(hashname);
		return getKeysForList(h, hashname, set);
	}

	/**
	 * Priorities return their keys in raw Hashtable order. For "users", the user tag table
	 * replaces h and its values are unhidden. When the context property showUserTagsFirst is set,
	 * the list is sorted by tag and the tag table's sort order is set to VALUE, which stays on
	 * that shared table. Plain Hashtables return their keys.
	 */
	public Enumeration getKeysForList(Hashtable h, String hashname, Vector set) {
		boolean sortByElements;
		if (h instanceof DropdownHashtable) {
			DropdownHashtable dh = (DropdownHashtable) h;
			sortByElements = false;
			if (hashname.equals(PRIORITY)) {
				return h.keys();
			}
			if (hashname.equals(USERS)) {
				dh = mUserTagsDropdownHashtable;
				dh.hideVals(false);
				sortByElements = ContextManager
						.getGlobalProperties(mContextId).get(
								"showUserTagsFirst") != null;
				if (sortByElements) {
					dh.setSortOrder(DropdownHashtable.VALUE);
				}
			}
			return dh.getKeysForList(set, sortByElements);
		}

		return h.keys();
	}

	public Enumeration getList(String hashname, Vector set) {
		Hashtable h = getHashtable(hashname);
		return getList(h, hashname, set);
	}

	/**
	 * Mirrors getKeysForList. For priorities it returns the labels in the same key enumeration
	 * order, so the two results line up by position while the table is unchanged. Unlike
	 * getKeysForList, the users branch here leaves the tag table's sort order alone.
	 */
	public Enumeration getList(Hashtable h, String hashname, Vector set) {
		boolean sortByElements;
		if (h instanceof DropdownHashtable) {
			DropdownHashtable dh = (DropdownHashtable) h;
			sortByElements = false;
			if (hashname.equals(PRIORITY)) {
				String key = "";
				Vector labels = new Vector();
				for (Enumeration e = h.keys(); e.hasMoreElements();) {
					key = (String) e.nextElement();
					labels.addElement(h.get(key));
				}
				return labels.elements();
			}
			if (hashname.equals(USERS)) {
				dh = mUserTagsDropdownHashtable;
				dh.hideVals(false);
				sortByElements = ContextManager
						.getGlobalProperties(mContextId).get(
								"showUserTagsFirst") != null;
			}
			return dh.getList(set, sortByElements);
		}

		return h.keys();
	}

	/**
	 * Maps a field constant to the master table that lists its choices. The three user fields
	 * share "users", and any other field gives an empty string.
	 */
	public String getDropdownId(Integer field) {
		if (field.equals(MainMenu.ASSIGNEDTO)
				|| field.equals(MainMenu.ENTEREDBY)
				|| field.equals(MainMenu.LASTMODIFIEDBY)) {
			return USERS;
		} else if (field.equals(MainMenu.PRIORITY)) {
			return PRIORITY;
		} else if (field.equals(MainMenu.AREA)) {
			return AREA;
		} else if (field.equals(MainMenu.ENVIRONMENT)) {
			return ENV;
		} else if (field.equals(MainMenu.STATUS)) {
			return STATUS;
		} else if (field.equals(MainMenu.PROJECT)) {
			return PROJECT;
		}
		return "";
	}

	public String getDropdown(Request req, String dropdown, String id) {
		return getDropdown(req, dropdown, id, null, null, true);
	}

	/**
	 * DropdownHashtables render themselves. "users" switches to the user tag table. When context
	 * 0's CardiganGroup property is "1", the area list is replaced by the current user's groups,
	 * and an empty string is returned if the request has no user profile. A translation table is
	 * passed only when the user's language differs from the request language and a translation
	 * exists for it.
	 */
	public String getDropdown(Request req, String dropdown, String id,
			Vector ids, Vector set, boolean bAddMissing) {
		StringBuffer ret = new StringBuffer("");

		Hashtable h = (Hashtable) mMasterHashtable.get(dropdown);

		boolean sortByElements;
		if (h instanceof DropdownHashtable) {
			DropdownHashtable dh = (DropdownHashtable) h;
			sortByElements = false;

			if (dropdown.equals(USERS)) {
				dh = mUserTagsDropdownHashtable;
				dh.hideVals(false);
				sortByElements = ContextManager
						.getGlobalProperties(mContextId).get(
								"showUserTagsFirst") != null;
			}

			Properties props0 = ContextManager.getGlobalProperties(0);
			boolean cardiganGroup = "1".equals(props0.get("CardiganGroup"));

			if (cardiganGroup && dropdown.equals(AREA)) {
				UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
				if (up == null) {
					return "";
				}
				dh = up.getGroupsHash();
			}

			DropdownHashtable dhTrans = null;

			if (req != null) {
				UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
				if (up != null
						&& !getLanguage(req).equals(up.mLanguage)
						&& (dh.getTranslations() != null)) {
					dhTrans = (DropdownHashtable) dh.getTranslations().get(
							up.mLanguage);
				}
			}
			return dh.getDropdown(id, ids, set, bAddMissing, sortByElements,
					dhTrans);
		} else {
			// For a plain table {b=Beta, a=Alpha} and id "b", this yields <OPTION VALUE="a">Alpha,
			// then <OPTION VALUE="b" selected>Beta, one per line. A missing table yields an empty
			// string.
			if (h != null) {
				// plain tables are listed sorted by key
				for (Enumeration e = new SortedEnumeration(h.keys(),
						new StringComparer()); e.hasMoreElements();) {
					Object key = e.nextElement();
					ret.append("<OPTION VALUE=\"" + key + "\"");
					if (key.equals(id)) {
						ret.append(" selected>");
					} else {
						ret.append(">");
					}
					// The users list shows the id itself rather than its stored value.
					if (dropdown.equals(USERS)) {
						ret.append(key + "\n");
					} else {
						ret.append(h.get(key) + "\n");
					}

				}
			}

		}

		return ret.toString();
	}

	/**
	 * Falls back to the id itself when the user has no entry in the tag table.
	 */
	public String getInvertedUserTag(String user) {
		if (mUserTagsDropdownHashtable.get(user) != null) {
			return (String) mUserTagsDropdownHashtable.get(user);
		}
		return user;
	}

	public Hashtable getHashtable(String hashName) {
		return (Hashtable) mMasterHashtable.get(hashName);
	}

	/**
	 * Builds STRINGS-<lang> for each enabled language by layering tables, with later layers
	 * overwriting earlier ones: a copy of the server table plus styleName, ORIG_LANG, the
	 * SUPPLIED- translation, the local LANG- overrides, ORIG_STRINGS, LANG-SPECIAL, then
	 * server-wide properties.
	 */
	private void updateStrings() {
		Hashtable langs = getHashtable(LANGUAGES);

		for (Enumeration eLangs = langs.keys(); eLangs.hasMoreElements();) {
			String langName = (String) eLangs.nextElement();
			Hashtable lang = (Hashtable) mMasterHashtable.get(SERVER);
			if (lang == null) {
				lang = new Hashtable();
			}
			// Cloned so that styleName and the string entries never land in the server table
			// itself.
			lang = (Hashtable) lang.clone();
			lang.put("styleName", this.mStyleName);
			Hashtable olang = (Hashtable) mMasterHashtable.get(ORIG_LANG);
			if (olang != null) {
				for (Enumeration e = olang.keys(); e.hasMoreElements();) {
					Object key = e.nextElement();
					Object value = olang.get(key);
					lang.put(key, value);
				}
			}
			Hashtable suplang = (Hashtable) mMasterHashtable.get(SUPPLIED
					+ langName);
			if (suplang != null) {
				for (Enumeration e = suplang.keys(); e.hasMoreElements();) {
					Object key = e.nextElement();
					Object value = suplang.get(key);
					lang.put(key, value);
				}
			}
			Hashtable exlang = (Hashtable) mMasterHashtable.get(LANG + langName);
			if (exlang != null) {
				for (Enumeration e = exlang.keys(); e.hasMoreElements();) {
					Object key = e.nextElement();
					Object value = exlang.get(key);
					lang.put(key, value);
				}
			}
			Hashtable str = (Hashtable) mMasterHashtable.get(ORIG_STRINGS);
			if (str != null) {
				for (Enumeration e = str.keys(); e.hasMoreElements();) {
					Object key = e.nextElement();
					Object value = str.get(key);
					// Only a key starting with lowercase "s" that an earlier layer already set is
					// skipped. So a German "sSubmit" survives, while "TITLE" always takes the
					// original value.
					if (lang.get(key) != null
							&& key.toString().indexOf("s") == 0) {
						continue;
					}
					lang.put(key, value);
				}
			}

			Hashtable spLang = (Hashtable) mMasterHashtable.get(LANG_SPECIAL);
			if (spLang != null) {
				for (Enumeration e = spLang.keys(); e.hasMoreElements();) {
					Object key = e.nextElement();
					Object value = spLang.get(key);
					lang.put(key, value);
				}
			}

			// Server-wide properties from context 0 are applied last, so they override every
			// language.
			Properties props0 = ContextManager.getGlobalProperties(0);
			if (props0 != null) {
				if (props0.getProperty("sURLPREFIX") != null) {
					lang.put("sURLPREFIX", props0.getProperty("sURLPREFIX"));
				}
				if (props0.getProperty("sURLPREFIXFILE") != null) {
					lang.put("sURLPREFIXFILE",
							props0.getProperty("sURLPREFIXFILE"));
				}

				if (props0.getProperty("HEADERMETA") != null) {
					lang.put("HEADERMETA", props0.getProperty("HEADERMETA"));
				}
				if (props0.getProperty("METACHARSET") != null) {
					lang.put("METACHARSET", props0.getProperty("METACHARSET"));
				}
				if (props0.getProperty("FAVICON") != null) {
					lang.put("FAVICON", props0.getProperty("FAVICON"));
				}

			}
			mMasterHashtable.put(STRINGS + langName, lang);
		}
		// Runs after all languages are rebuilt, because setSkinVariables writes into the new
		// tables and would otherwise be overwritten.
		Dashboard.setDashColor(mContextId, Dashboard
				.getDefaultDashColor(mStyleName));
		setSkinVariables();
	}

	/**
	 * Adds the wrapped skin colour CSS to every STRINGS-<lang> table. Calls made before
	 * loadStrings has set baseLanguage leave the tables without SKINS_CSS.
	 */
	public void setSkinVariables() {

		Debug.println("STARTUP", "setSkinVariables ");

		if (baseLanguage == null) {
			// it is too early to do this here
			return;
		}

		Hashtable langs = getHashtable(LANGUAGES);

		for (Enumeration eLangs = langs.keys(); eLangs.hasMoreElements();) {
			String langName = (String) eLangs.nextElement();

			Hashtable h = (Hashtable) mMasterHashtable.get(STRINGS + langName);
			String skinColors = Dashboard.getSkinColorsCss();
			h.put("SKINS_CSS", AdminCSS.wrapAdditionalCSS(skinColors));
			mMasterHashtable.put(STRINGS + langName, h);

		}
	}

	/**
	 * Builds a table from each user id to its display tag, using the id when the profile is
	 * missing or has no tag, and copies the source's sort order. For "users" it also points every
	 * user-list field at the new table. The source table must already be in the master table under
	 * hashName.
	 */
	public void updateUserTagsHash(String hashName, Hashtable hashtable) {
		BugManager bm = ContextManager.getBugManager(mContextId);
		DropdownHashtable tagsHash = new DropdownHashtable();
		if (hashtable instanceof DropdownHashtable) {
			DropdownHashtable ddh = (DropdownHashtable) hashtable;
			tagsHash.setSortOrder(ddh.getSortOrder());
		}
		Hashtable uh = (Hashtable) mMasterHashtable.get(hashName);
		for (Enumeration e = uh.keys(); e.hasMoreElements();) {
			String id = (String) e.nextElement();
			String fullTag = id;
			UserProfile up = bm.getUserProfile(id);
			if (up != null && up.mUserTag != null && up.mUserTag.length() > 0) {
				fullTag = UserProfile.getTagString(up.mLoginId, mContextId);
			}
			tagsHash.put(id, fullTag);
		}
		if (USERS.equals(hashName)) {
			Hashtable fh = bm.getFieldTable();
			for (Enumeration fe = fh.elements(); fe.hasMoreElements();) {
				UserField uf = (UserField) fe.nextElement();
				// fields of type 6 list users
				if (uf != null && uf.mType == UserField.USER_LIST_TYPE) {
					uf.mList = tagsHash;
				}
			}
		}

		setUserTagsHash(hashName, tagsHash);

	}

	/**
	 * Any name other than "users" goes to the suspended slot.
	 */
	public void setUserTagsHash(String hashName, DropdownHashtable tagsHash) {
		if (USERS.equals(hashName)) {
			mUserTagsDropdownHashtable = tagsHash;
		} else {
			mSuspendedUserTagsDropdownHashtable = tagsHash;
		}
	}

	/**
	 * The table goes into memory first so that updateUserTagsHash reads the new one; then it is
	 * persisted. Names starting with "LANG-", including LANG-SPECIAL, also rebuild all language
	 * strings.
	 */
	public synchronized void updateHashtable(String hashName, Hashtable hashtable)
			throws java.io.IOException {
		ContextManager.getBugManager(mContextId);

		mMasterHashtable.put(hashName, hashtable);

		if (hashName.equals(USERS) || hashName.equals(SUSPENDED_USERS)) {
			updateUserTagsHash(hashName, hashtable);
		}

		if (hashName.equals(SERVER)) {
			storeCfg(hashName, hashtable, '=');
		} else {
			storeCfg(hashName, hashtable, ',');
		}

		if (hashName.startsWith(LANG)) {
			updateStrings();
		}
	}

	/**
	 * A simpler reader than decodeCfgInfo: lines starting with '#' are always skipped, a blank
	 * line becomes an empty key mapped to itself, and there are no multi-line or translation
	 * blocks.
	 */
	public static Hashtable readBR(BufferedReader br, Hashtable ret)
			throws java.io.IOException {
		String line;
		while ((line = br.readLine()) != null) {
			if (line.indexOf('#') == 0) {
				continue;
			}
			if (line.indexOf(',') >= 0) {
				int comma = line.indexOf(',');
				ret.put(line.substring(0, comma), line.substring(comma + 1));
			} else {
				ret.put(line, line);
			}
		}
		return ret;
	}

	/**
	 * Each table starts as a DropdownHashtable, except groups, which starts as a
	 * GroupDropdownHashtable. If storage has no file, only the two assignment tables fall back to
	 * the defaults bundled under bugs.orig; the others keep the empty table. The result is stored
	 * in the master table even after an error.
	 */
	public Hashtable loadOneConfigFile(String name) {
		Hashtable h = new DropdownHashtable();

		if (name.equals(GROUPS)) {
			h = new GroupDropdownHashtable(mContextId);
		}

		try {
			h = loadCfg(name, h);
		} catch (java.io.FileNotFoundException fnfe) {
			try {
				if (ASSIGN_SIMPLE.equals(name) || ASSIGN_COMPLEX.equals(name)) {
					h = CfgFileHelper.readJarStream("bugs.orig/" + name
							+ ".cfg");
				}
			} catch (Exception e2) {
				ExceptionHandler.handleException(e2);
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		mMasterHashtable.put(name, h);
		return h;
	}

	/**
	 * Static and rebuilt by each loadConfigFiles call, so all contexts share the latest list.
	 */
	public static Vector defConfigs = null;

	/**
	 * Loads each listed table, then builds the user tag tables from the loaded user lists, adjusts
	 * the CSS, makes sure the groups table holds the master group, and calls BugManager's
	 * checkForFieldOrderDefault.
	 */
	public void loadConfigFiles() {
		defConfigs = new Vector();

		defConfigs.addElement(ENV);
		defConfigs.addElement(PROJECT);
		defConfigs.addElement(AREA);
		defConfigs.addElement(PRIORITY);
		defConfigs.addElement(STATUS);
		defConfigs.addElement(GROUPS);
		defConfigs.addElement(FIELDS);
		defConfigs.addElement(FIELDCONTROL);
		defConfigs.addElement(HIDESECTIONS);
		defConfigs.addElement(FIELDORDER);
		defConfigs.addElement(ADDITIONAL_CSS);
		defConfigs.addElement(ANON);
		defConfigs.addElement(NOTIFY_LIST);
		defConfigs.addElement(RULES);
		defConfigs.addElement(ASSIGN_SIMPLE);
		defConfigs.addElement(ASSIGN_COMPLEX);
		defConfigs.addElement(RETURN_MESSAGES);
		defConfigs.addElement(MAIL_SERVER);
		defConfigs.addElement(EVENTS);
		defConfigs.addElement(WORKFLOW);
		defConfigs.addElement(LANGUAGES);
		defConfigs.addElement(MSPROJECT);
		defConfigs.addElement(MSPROJECT_DUR);
		defConfigs.addElement(USERS);
		defConfigs.addElement(SUSPENDED_USERS);
		defConfigs.addElement(IGNORE);
		defConfigs.addElement(LIKES);

		for (Enumeration e = defConfigs.elements(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			loadOneConfigFile(name);
		}

		initializeUserTagsHash();
		correctAdditionalCSSDefaults();

		// The master group is added to the in-memory groups table only; it is not persisted here.
		Hashtable h = (Hashtable) mMasterHashtable.get(GROUPS);
		if (h.get(Group.MASTERGROUP) == null) {
			h.put(Group.MASTERGROUP, Group.MASTERGROUP);
		}
		BugManager.getInstance(mContextId).checkForFieldOrderDefault();
	}

	public void correctAdditionalCSSDefaults() {
		String oldDefaultCss1 = "//TR.menurow1<SUB COMMA> TR.menurow1 TD {background-color: #50e010}";
		String oldDefaultCss2 = "//TR.menurow2<SUB COMMA> TR.menurow2 TD {background-color: #90f060}";
		String newDefaultCss1 = "/*TR.menurow1<SUB COMMA> TR.menurow1 TD {background-color: #50e010}*/";
		String newDefaultCss2 = "/*TR.menurow2<SUB COMMA> TR.menurow2 TD {background-color: #90f060}*/";

		Hashtable h = getHashtable(ConfigInfo.ADDITIONAL_CSS);
		String css = (String) h.get("css");
		if (css != null && css.indexOf(oldDefaultCss1) >= 0) {
			css = CheckMailSearch.substitute(css, oldDefaultCss1,
					newDefaultCss1);
		}
		if (css != null && css.indexOf(oldDefaultCss2) >= 0) {
			css = CheckMailSearch.substitute(css, oldDefaultCss2,
					newDefaultCss2);
		}

		BugManager bm = ContextManager.getBugManager(mContextId);
		if (bm.mNumColumns > 2) {
			// do this by default - numColumns and fix styles
			int width = (100 / bm.mNumColumns) / 2;
			css = "TD.fitlabel {width: " + width + "%; }\n"
					+ "TD.in {width: " + width + "%;  }\n" + "TD.input {width: "
					+ width + "%; }\n" + (css != null ? css : "");
		}

		if (css != null) {
			h.put("css", css);
		}
	}

	/**
	 * Reads template-<lang>.cfg from the context's own zip, when it has one, and copies every
	 * entry into langHash, replacing existing values. Failures are reported, and langHash is
	 * returned as far as it got.
	 */
	public Hashtable lookForTemplateOverrides(int contextId, String lang,
			Hashtable langHash) {
		try {
			Context context = ContextManager.getInstance().getContext(
					contextId);
			if (context.mZipReader != null) {
				Hashtable templateHash = CfgFileHelper.readJarStream(
						context.mZipReader, "template-" + lang + ".cfg");
				if (templateHash != null && templateHash.size() > 0) {
					// take all of these in lang and add them in here
					for (Enumeration e = templateHash.keys(); e
							.hasMoreElements();) {
						Object key = e.nextElement();
						Object value = templateHash.get(key);
						langHash.put(key, value);

					}
				}

			}

		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}

		return langHash;
	}

	/**
	 * Loads the base language strings and applies template overrides. Then makes sure English is
	 * enabled, picks baseLanguage, loads each enabled supplied translation and each LANG- override
	 * table, loads the original strings with title and version entries, loads LANG-SPECIAL, and
	 * builds the merged tables with updateStrings. The base, supplied and override tables are
	 * stored as clones.
	 */
	public void loadStrings() {

		Hashtable langHash = null;
		try {
			String jarOverrideDir = System.getProperty("jarOverride");
			// Only the presence of jarOverride matters; the file is read from bugs.orig relative
			// to the working directory.
			if (jarOverrideDir != null) {
				File f = new File("bugs.orig", "lang.cfg");
				if (f.exists()) {
					langHash = new Hashtable();
					BufferedReader br = BugManager.getProperBufferedReader(
							new FileInputStream(f), false, false);
					langHash = decodeCfgInfo(br, langHash);
					br.close();
				}
			} else {
				langHash = CfgFileHelper.readJarStream("bugs.orig/" + "lang"
						+ ".cfg");
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);

		}
		if (langHash == null) {
			langHash = new Hashtable();
		}

		lookForTemplateOverrides(mContextId, "lang", langHash);

		mMasterHashtable.put(ORIG_LANG, langHash.clone());

		DropdownHashtable langs = new DropdownHashtable();
		try {
			langs = (DropdownHashtable) loadCfg(LANGUAGES, langs);
		} catch (Exception e) {
		}

		if (langs == null) {
			langs = new DropdownHashtable();
		}

		// Repairs a language list that is empty or lacks English. An empty list with
		// defaultCountry China also gets Chinese, and English is always added. The list is
		// persisted, and a stored "lang" table, if any, is copied to LANG-lang.
		if ((langs.size() == 0) || (!langs.containsKey(englishKey))) {

			Properties props0 = ContextManager.getGlobalProperties(0);
			if ((langs.size() == 0)
					&& "China".equals(props0.get("defaultCountry"))) {
				langs.put(chineseKey, suppliedHash.get(chineseKey));
			}

			langs.put(englishKey, suppliedHash.get(englishKey));
			try {

				updateHashtable(LANGUAGES, langs);
				Hashtable oldHash = new Hashtable();
				try {
					oldHash = loadCfg("lang", oldHash);
				} catch (java.io.FileNotFoundException fnfe) {
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}

				if (oldHash != null && !oldHash.isEmpty()) {
					updateHashtable(LANG + "lang", oldHash);
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}

		// Reloaded through loadOneConfigFile so that the master table holds the stored list.
		// baseLanguage becomes its first loaded entry unless DefaultLanguage is set.
		langs = (DropdownHashtable) loadOneConfigFile(LANGUAGES);

		baseLanguage = (String) langs.getLoadOrder().firstElement();

		Properties props0 = ContextManager.getGlobalProperties(0);
		if (props0.get("DefaultLanguage") != null) {
			baseLanguage = (String) props0.get("DefaultLanguage");
		}


		// Only supplied languages that are enabled in the list get a SUPPLIED- table, and the
		// hookup may adjust each one before it is cloned.
		for (Enumeration eSup = suppliedHash.keys(); eSup.hasMoreElements();) {
			String sup = (String) eSup.nextElement();
			if (langs.get(sup) != null) {

				Hashtable sHash = null;
				try {
					sHash = CfgFileHelper.readJarStream("bugs.orig/" + sup
							+ ".cfg");
					lookForTemplateOverrides(mContextId, sup, sHash);
					HookupManager.getInstance().callHookup(
							"com.other.ConfigInfo.loadStrings", null, sHash);
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}

				if (sHash == null) {
					sHash = new Hashtable();
				}
				mMasterHashtable.put(SUPPLIED + sup, sHash.clone());
			}
		}

		// Every enabled language gets a LANG- table, which is empty when none is stored.
		for (Enumeration eLangs = langs.keys(); eLangs.hasMoreElements();) {
			String langName = (String) eLangs.nextElement();
			Hashtable exLangHash = new Hashtable();
			try {
				exLangHash = loadCfg(LANG + langName, exLangHash);
			} catch (java.io.FileNotFoundException fnfe) {
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
			if (exLangHash == null) {
				exLangHash = new Hashtable();
			}
			mMasterHashtable.put(LANG + langName, exLangHash.clone());
		}

		// The original strings get the title, version and product entries. They are then stored
		// twice: once under the bare STRINGS- key, and as the ORIG_STRINGS clone that
		// updateStrings layers from.
		Hashtable stringsHash = null;
		try {
			if (System.getProperty("jarOverride") != null) {
				File f = new File("bugs.orig", "strings.cfg");
				if (f.exists()) {
					stringsHash = new Hashtable();
					BufferedReader br = BugManager.getProperBufferedReader(
							new FileInputStream(f), false, false);
					stringsHash = decodeCfgInfo(br, stringsHash);
					br.close();
				}
			} else {
				stringsHash = CfgFileHelper.readJarStream("bugs.orig/"
						+ "strings" + ".cfg");
			}
			setTitle(stringsHash);
			stringsHash.put("VERSION", BugTrack.mVersion);
			stringsHash.put("PRODVERSION", ServerConstants.PRODVERSION);
			stringsHash.put("PRODNAME", ServerConstants.PRODNAME);

			if (ServerConstants.PASSIT) {
				stringsHash
						.put(
								"IMAGE",
								"<IMG SRC=\"<SUB rLogo>\" <SUB rLogoParams> alt=\"<SUB rLogoAlt>\"> <SUB sAfterLogo>");
			}

			mMasterHashtable.put(STRINGS, stringsHash);
			mMasterHashtable.put(ORIG_STRINGS, stringsHash.clone());
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		Hashtable spHash = new Hashtable();
		try {
			spHash = loadCfg(LANG_SPECIAL, spHash);
		} catch (Exception e) {
		}
		if (spHash == null) {
			spHash = new Hashtable();
		}
		mMasterHashtable.put(LANG_SPECIAL, spHash);

		updateStrings();

	}

	// this is sort of a centralized place for the supplied languages.
	static String englishKey = "lang";
	static String chineseKey = "chinese";
	static boolean defaultChinese = false;
	/**
	 * Maps supplied language keys to their display names. A key also names its bundled strings
	 * file, bugs.orig/<key>.cfg, so English uses lang.cfg.
	 */
	public static Hashtable suppliedHash = new Hashtable();

	static {
		suppliedHash.put(englishKey, "English");
		suppliedHash.put("german", "Deutsch");
		suppliedHash.put("french", "Français");
		suppliedHash.put("portuguese", "Português");
		suppliedHash.put("spanish", "Español");
		suppliedHash.put(chineseKey, "中文");
	}

	/**
	 * Enables a supplied language. It adds the language to the persisted list, with its
	 * suppliedHash value as the display name, and loads its bundled strings. When no LANG-<trans>
	 * table is stored, it creates and persists an empty one. updateHashtable already rebuilds the
	 * strings in that case; the final updateStrings covers the case where a stored table was
	 * found.
	 */
	public void addTranslation(String trans) {

		Hashtable h = (Hashtable) mMasterHashtable.get(ConfigInfo.LANGUAGES);
		h.put(trans, suppliedHash.get(trans));
		try {

			updateHashtable(ConfigInfo.LANGUAGES, h);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}

		Hashtable sHash = null;
		try {
			sHash = CfgFileHelper.readJarStream("bugs.orig/" + trans + ".cfg");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}

		if (sHash == null) {
			sHash = new Hashtable();
		}
		mMasterHashtable.put(SUPPLIED + trans, sHash.clone());

		// need to check to see if this new language exists, and if not, create
		// it
		Hashtable exLangHash = new Hashtable();
		try {
			exLangHash = loadCfg(LANG + trans, exLangHash);

		} catch (java.io.FileNotFoundException fnfe) {
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		if (exLangHash == null || exLangHash.size() == 0) {
			exLangHash = new Hashtable();
			try {
				updateHashtable(ConfigInfo.LANG + trans, exLangHash);
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
		mMasterHashtable.put(LANG + trans, exLangHash.clone());
		updateStrings();

	}

	/**
	 * Puts both title blocks into the given table. It uses the license text when the bug limit is
	 * above 100, and a substitution placeholder otherwise.
	 */
	public void setTitle(Hashtable stringsHash) {
		String license = "<SUB sUnlicensed>";
		if (License.getInstance().getBugLimit() > 100) {
			license = License.getInstance().getString();
		}
		String title = "<DIV class='def-login-title'>" + license + "</DIV>";
		String selroriaTitle = "<div class='selroria-login-title'>" + license
				+ "</div><P>";
		stringsHash.put("TITLE", title);
		stringsHash.put("ALCEATITLE", selroriaTitle);
	}

	/**
	 * Changes the original strings, then rebuilds them, so every STRINGS-<lang> table picks up the
	 * new TITLE, because earlier layers never keep it over the original strings.
	 */
	public void refreshRegisteredTitle() {
		Hashtable stringsHash = getHashtable(ORIG_STRINGS);
		setTitle(stringsHash);
		updateStrings();
	}

	/**
	 * Reverse lookup of a priority label. It returns the first key, in table order, whose value
	 * equals text, or text unchanged when none does.
	 */
	public String getPriorityIntFromText(String text) {
		Hashtable pri = getHashtable(PRIORITY);
		for (Enumeration e = pri.keys(); e.hasMoreElements();) {
			String key = "" + e.nextElement();
			if (pri.get(key).equals(text)) {
				return key;
			}
		}

		return text;

	}

	/**
	 * Runs users and suspended users through updateHashtable. This builds both tag tables, but it
	 * also stores both tables back through the helper. A failure on users skips the suspended
	 * table.
	 */
	public void initializeUserTagsHash() {

		try {
			Hashtable users = (Hashtable) mMasterHashtable.get(USERS);
			updateHashtable(USERS, users);

			updateHashtable(SUSPENDED_USERS, (Hashtable) mMasterHashtable
					.get(SUSPENDED_USERS));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}

	}

}
