/*
 * Writes admin audit messages to per-context, per-category logs. getInstance caches one logger per
 * context and type in mInstanceTable, and the log file name and enabling setting are derived from
 * the type. addMessage can append the acting login and track to a message. It then writes the
 * message to the category log and the track log of the request's context, and always to an
 * all-tracks log in context 0; without a request, only the all-tracks log is written.
 */
package com.other;

public class AdminLogger extends BaseLogger {

	private static int MAX_KEEP_MESSAGES = 100;
	
	/**
	 * The first five constants name the aggregate logs that addMessage writes to; the rest are
	 * categories callers pass as type.
	 */
	public static final String ALLTRACKS = "allTracks";
	public static final String TRACK = "track";
	public static final String USERSESSIONS_ALLTRACKS = "allTracksUserSessions";
	public static final String USERSESSIONS_TRACK = "trackUserSessions";
	public static final String ANON = "anon";

	public static final String DB = "database";

	public static final String EVENT = "event";
	public static final String FIELD = "field";
	public static final String FIELD_CONTROL = "fieldControl";
	public static final String FIELD_HIERARCHY = "fieldHierarchy";
	public static final String FIELD_ORDER = "fieldOrder";
	public static final String GENERAL = "general";
	public static final String GROUP = "group";
	public static final String IMPORT = "import";
	public static final String SERVER_CONFIG = "serverConfig";
	public static final String SMTP_CONFIG = "smtpConfig";
	public static final String STRING = "string";
	public static final String TRACKADMIN = "trackAdmin";
	public static final String USER = "user";
	public static final String USERSESSIONS = "userSessions";
	public static final String WORKFLOW = "workflow";
	
	/**
	 * type is not kept on the instance; getInstance sets the file and setting names from it.
	 */
	private AdminLogger(int contextId, String type) {
		mContextId = contextId;
	}
	
	public static AdminLogger getInstance(int contextId, String type) {
		ContextManager.invalidContextCheck(contextId);
	    new Integer(contextId);
	    // The cache key is the context id followed by the type, for example context 3 and "string"
	    // give "3string".
	    String key = contextId + type;
	    
	    if (mInstanceTable.get(key) == null) {
	      AdminLogger instance = new AdminLogger(contextId, type);
	      instance.mLogFileName = "AdminLog-" + type;
	      // The first letter of the type is capitalized, so "string" gives "enableStringLogging".
	      instance.mSettingName = "enable"+(""+type.charAt(0)).toUpperCase()+type.substring(1)+"Logging";
	      instance.mEnabled = true;
	      mInstanceTable.put(key, instance);
	    }
	    return (AdminLogger) mInstanceTable.get(key);
	}

	/**
	 * Admin logging cannot be switched off: this always returns true and setEnabled ignores its
	 * argument.
	 */
	public boolean getEnabled() {
		return true;
	}
	public void setEnabled(boolean on) {
		// we will always be logging
	}
	public static void addMessage(Request req, String type, String message) {
		addMessage(req,type,message,true);
	}
	/**
	 * With addUserTrackInfo, a message such as "Customize Strings - sFoo edited" gains " (action
	 * performed by <login>, Track 2 (<title>))", where the track part appears only when several
	 * contexts exist.
	 */
	public static void addMessage(Request req, String type, String message, boolean addUserTrackInfo) {
		String trackString = "";
		if (req != null && ContextManager.getInstance().hasMultipleContexts()) {
			// add the context info
			Context c = ContextManager.getInstance().getContext(req);
			trackString = ", Track "+c.mContextId+" ("+c.getTitleOrBugString()+")";
		}
		if ( req != null && addUserTrackInfo )
			message += " (action performed by " + req.getAttribute("login") + trackString + ")";
		//add the message to the context-specific log
		if (req != null)
			getInstance(ContextManager.getContextId(req), type).addMessage( message );
		//add the message to the track log (or the track user session log for session messages)
		if (req != null)
			getInstance(ContextManager.getContextId(req), (USERSESSIONS == type) ? USERSESSIONS_TRACK : TRACK).addMessage( message );
		//add the message to the all-tracks log
		getInstance(0, (USERSESSIONS == type) ? USERSESSIONS_ALLTRACKS: ALLTRACKS).addMessage( message );
	}
	
}
