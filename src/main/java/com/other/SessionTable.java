/*
 * Keeps the in-memory registry of sessions, mapping each session id to its long-term Hashtable,
 * together with a second map from logged-out ids to the Date they were retired. getSession picks
 * an id from the request attribute or the cookie, or generates a new one, and putSession then
 * stamps ACCESSTIME and stores the table. cleanOldSessions expires sessions by ACCESSTIME, and
 * logout moves ids into the retired map, which blocks them from being stored again for a day. The
 * private constructor creates all the static state, so the public static methods call getInstance
 * before they touch the tables.
 */
package com.other;

import com.yammer.metrics.core.Gauge;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public class SessionTable {

  public static final String SESSIONFILTER = "SessionTable";

  // mSessionTable: key is SessionId, content is a hashtable of LongTerm
  public static Hashtable mSessionTable;
  /**
   * Created lazily by getInstance; while it is null, the static tables and mRandom have not been
   * created yet.
   */
  private static SessionTable mInstance = null;

  /**
   * Maps a retired session id to the Date it was retired. putSession will not store these ids
   * again, and cleanOldSessions forgets them after one day.
   */
  private static Hashtable mOldSessions;
  /**
   * SecureRandom source of new session ids, read by newSessionId.
   */
  private static Random mRandom;

  /**
   * Builds every static table and the random source at once, which is why callers go through
   * getInstance and do not construct this class again.
   */
  private SessionTable() {
    mSessionTable = new Hashtable();
    mOldSessions = new Hashtable();
    mRandom = new SecureRandom();
    if (MetricsRegistrar.getInstance().isMetricsAllowed()) {
      // The gauge reads the live size each time it is polled, so it follows later puts and
      // removals.
      Gauge<Integer> sessionTableSize = new Gauge<Integer>(){
        public Integer value() {
          return mSessionTable.size();
        }
      };
      MetricsRegistrar.getInstance().registerGauge(getClass(), "SessionTableSize",
        sessionTableSize);
      Gauge<Integer> oldSessionsSize = new Gauge<Integer>(){
        public Integer value() {
          return mOldSessions.size();
        }
      };
      MetricsRegistrar.getInstance().registerGauge(getClass(), "OldSessionsSize",
        oldSessionsSize);
    }
  }

  /**
   * Stores the pair, and a skinNo key also derives the skin substitution tags. For value "3",
   * mySkin is "SKIN3", MENUFOOTER becomes "<SUB SKIN3_MENUFOOTER>" and HEADER2 becomes the user
   * header. A null value falls back to SKIN1.
   */
  private static void updateHashtable(Hashtable h, String key, String value, int contextId) {
    h.put(key, value);
    if ("skinNo".equals(key)) {
      String mySkin = "SKIN1";
      if (value != null) 
        mySkin = "SKIN" + value;
      h.put("MENUFOOTER", "<SUB " + mySkin + "_MENUFOOTER>");
      h.put("HEADER2", "<SUB " + mySkin + "_USERHEADER2>");
      // ADMIN equal to "1" is checked first, so it wins over READONLY when both are set.
      if (h.get("ADMIN") != null && h.get("ADMIN").equals("1")) {
        h.put("HEADER2", "<SUB " + mySkin + "_ADMINHEADER2>");
      } else if (h.get("READONLY") != null && h.get("READONLY").equals("1")) {
        h.put("HEADER2", "<SUB " + mySkin + "_READONLYHEADER2>");
      }
      // The hookup gets a Request built around this context table, so any changes it makes land in
      // the session.
      HookupManager.getInstance().callHookup("com.other.Sessiontable.customizeMenu", new Request(null, h), mySkin);                  
    }
  }

  public static void setInAllSessions(String key, String value, int contextId) {
    setInAllSessions(key, value, contextId, false);
  }

  /**
   * Visits every session. skipAdmins tests ADMIN on the top-level session table, not on the
   * per-context table.
   */
  public static void setInAllSessions(String key, String value, int contextId, boolean skipAdmins) {
    getInstance();
    Enumeration e = mSessionTable.elements();
    while (e.hasMoreElements()) {
      // The try sits inside the loop, so one bad entry is reported and the remaining sessions are
      // still updated.
      try {
        Hashtable h = (Hashtable)e.nextElement();
        Hashtable contextHashtable = getContextLongTerm(h, contextId);
        if (skipAdmins && h.get("ADMIN") != null)
          continue;
        if (contextHashtable != null)
          updateHashtable(contextHashtable, key, value, contextId);
      } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
      }
    }
  }

  /**
   * longTermTable maps an Integer context id to that context's Hashtable. This returns null when
   * the session, the table or the context entry is missing.
   */
  private static Hashtable getContextLongTerm(Hashtable longTerm, int contextId) {
    if (longTerm != null && ((Hashtable)longTerm.get("longTermTable")) != null) {
      Hashtable longTermHashtable = (Hashtable)longTerm.get("longTermTable");
      Integer i = new Integer(contextId);
      return (Hashtable)longTermHashtable.get(i);
    } else {
      return null;
    }
  }

  public void cleanOldSessions(double timeoutInHours) {
    // Converts fractional hours to milliseconds and truncates the result to a long.
    long timeInMillis = (long)(timeoutInHours * RelativeDate.MILLIS_PER_HOUR);
    String key;
    Hashtable h;
    Date at;
    // One timestamp is used for the whole sweep, so every entry is judged against the same moment.
    long currTime = System.currentTimeMillis();

    // clean up the SessionTable
    Enumeration e = mSessionTable.keys();
    while (e.hasMoreElements()) {
      try {
        key = (String)e.nextElement();
        h = (Hashtable)mSessionTable.get(key);
        at = (Date)h.get("ACCESSTIME");
        // first do the old sessions
        if ((currTime - at.getTime()) > timeInMillis) {
          Debug.println("SessionTable", "(" + mSessionTable.size() + ") clean OldSession : " + key);
          Hashtable longterm = (Hashtable)mSessionTable.get(key);
          // Clears MFA state and writes the logout audit message through a throwaway Request that
          // wraps the session, before the entry is removed.
          Login.clearMfa(longterm);
          Request tempReq = new Request();
          tempReq.mLongTerm = longterm;
          AdminLogger.addMessage(tempReq, "userSessions", "Logged out (session expired) -");
          mSessionTable.remove(key);
        // then drop sessions that were never validated nor reused after 30 seconds
        } else if (!((h.get("VALIDSESSION") != null && h.get("TEMPSESSION") == null) || 
                     h.get("SESSIONID_REUSED") != null) && 
                    (currTime - at.getTime()) > (30 * RelativeDate.MILLIS_PER_SECOND)) {
          // A session is kept if it is validated and not temporary, or if it has been reused. Any
          // other session is dropped once 30 seconds pass without access, even if the main timeout
          // is much longer.
          Debug.println("SessionTable", "(" + mSessionTable.size() + ") clean UnusedSession : " + key);
          mSessionTable.remove(key);
        }
      } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
      }
    }

    // clean up the OldSessionTable
    e = mOldSessions.keys();
    while (e.hasMoreElements()) {
      try {
        key = (String)e.nextElement();
        at = (Date)mOldSessions.get(key);
        // Retired ids are held for one day, whatever timeout was passed in.
        if ((currTime - at.getTime()) > RelativeDate.MILLIS_PER_DAY) {
          mOldSessions.remove(key);
        }
      } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
      }
    }
  }

  /**
   * Deletes the key from the given context's table in every session. Sessions that lack that
   * context are skipped.
   */
  public static void removeInAllSessions(String key, int contextId) {
    getInstance();
    Enumeration e = mSessionTable.elements();
    while (e.hasMoreElements()) {
      try {
        Hashtable h = (Hashtable)e.nextElement();
        Hashtable contextTable = getContextLongTerm(h, contextId);
        if (contextTable != null) {
          contextTable.remove(key);
        }
      } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
      }
    }
  }

  public static SessionTable getInstance() {
    if (mInstance == null) {
      mInstance = new SessionTable();
    }
    return mInstance;
  }

  /**
   * Reuses a non-empty id from the ClientStruct, and otherwise formats a random long as a decimal
   * string, which can be negative, and copies it back into cs. It relies on getInstance having
   * already created mRandom, as getSession does. NEW_SESSIONID tells getSession not to mark the
   * session reused and lets removeSessionId drop it.
   */
  public static void newSessionId(Request req, ClientStruct cs) {
    if (cs != null && cs.mSessionId != null && cs.mSessionId.length() != 0) {
      req.mSessionId = cs.mSessionId;
    } else {
      req.mSessionId = Long.toString(mRandom.nextLong());
      if (cs != null) {
        cs.mSessionId = req.mSessionId;
      }
    }
    req.mCurrent.put("NEW_SESSIONID", "1");
    HttpHandler.setBuiltInVariables(req);
  }

  public static void getSession(Request req) {
    getSession(req, null);
  }

  public static void getSession(Request req, ClientStruct cs) {
    getInstance();
    // Precedence: the attribute id comes first, a cookie id replaces it when session cookies are
    // on, and simple SSO puts a non-empty attribute id back. For example, attribute "abc" and
    // cookie "xyz" with both options on resolve to "abc".
    String sessionId = req.getAttribute("sessionId");
    String origId = sessionId;
    if (ContextManager.getGlobalProperties(0).get("enableSessionCookies") != null) {
      if (req.mCookies.get("sessionId") != null) {
        sessionId = (String)req.mCookies.get("sessionId");
      }
      if (sessionId == null)
        sessionId = "";
    } 
    if (origId.length() > 0 && 
        ContextManager.getGlobalProperties(0).get("enableSimpleSso") != null) {
      sessionId = origId;
    }

    // An id that is not in the table is cleared, so only ids the server has stored are ever reused
    // and anything else gets a fresh id.
    if (mSessionTable.get(sessionId) == null)
      sessionId = "";

    if (sessionId.length() <= 0) {
      newSessionId(req, cs);
    } else {
      req.mSessionId = sessionId;
      if (cs != null) {
        cs.mSessionId = sessionId;
      }
      req.mLongTerm = (Hashtable) mSessionTable.get(req.mSessionId);
      // Covers the entry disappearing between the lookup above and this read.
      if (req.mLongTerm == null) {
        req.mLongTerm = new Hashtable();
        newSessionId(req, cs);
      }
      // Only a request that did not generate a new id marks the session reused, which lets
      // cleanOldSessions keep it past the 30-second limit.
      if (req.mCurrent.get("NEW_SESSIONID") == null) {
        req.mLongTerm.put("SESSIONID_REUSED", "1");
      }
    }
    // The new-id path never sets mLongTerm, so an empty table is created here before it is stored.
    if (req.mLongTerm == null)
      req.mLongTerm = new Hashtable();
    putSession(req);
  }

  /**
   * Acts only for a request that created its id or is logging out, so ordinary requests never drop
   * their own session.
   */
  public static void removeSessionId(Request req) {
    if (req != null && req.mSessionId != null && 
        (req.mCurrent.get("NEW_SESSIONID") != null || req.mCurrent.get("LOGGING_OUT") != null)) {
      String sessionId = req.mSessionId; 
      mSessionTable.remove(sessionId);
      Debug.println("SessionTable", "(" + mSessionTable.size() + ") removeSession : " + sessionId);
    }
  }

  /**
   * Ids shorter than two characters, such as the "" that logout leaves behind, are never stored.
   * ACCESSTIME is refreshed even when a retired id blocks the put, so a logged-out id is not
   * brought back.
   */
  public static void putSession(Request req) {
    getInstance();
    if (req.mSessionId == null || req.mSessionId.length() < 2) {
      return;
    }
    Date d = new Date();
    req.mLongTerm.put("ACCESSTIME", d);
    if (mOldSessions.get(req.mSessionId) == null) {
      mSessionTable.put(req.mSessionId, req.mLongTerm);
    }
    Debug.println("SessionTable", "(" + mSessionTable.size() + ") putSession : " + 
              req.mSessionId + " : " + 
              (req.mLongTerm == null ? "null" : ""));
  }

  /**
   * The order matters. LOGGING_OUT is set first so removeSessionId acts, the id is retired before
   * removal so a later putSession ignores it, and mSessionId is blanked so this request's
   * putSession skips it. logout(login) then ends every other session of the same user.
   */
  public static void logout(Request req) {
    getInstance();
    req.mCurrent.put("LOGGING_OUT", "1");
    req.mLongTerm.remove("userProfile");
    String login = (String) req.mLongTerm.remove("login");
    Date d = new Date();
    mOldSessions.put(req.mSessionId, d);
    removeSessionId(req);
    req.mSessionId = "";
    logout(login);
    ChangeLanguage.setDefaultLanguage(req);
    Login.setUpLoginPage(req);
  }

  /**
   * Removes and retires every session whose login matches. A null login matches none. Then, in
   * each context, it clears mLastRequest on that user's profile, ignoring any failure.
   */
  public static void logout(String login) {
    getInstance();
    Date d = new Date();
    String id;
    Hashtable h;

    // clean up the SessionTable
    Enumeration e = mSessionTable.keys();
    while (e.hasMoreElements()) {
      try {
        id = (String)e.nextElement();
        h = (Hashtable)mSessionTable.get(id);
        if (login != null && login.equals(h.get("login"))) {
          mSessionTable.remove(id);
          mOldSessions.put(id, d);
        }
      } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
      }
    }

    e = ContextManager.getContextList();
    while (e.hasMoreElements()) {
      Integer i = (Integer)e.nextElement();
      try {
        BugManager bm = BugManager.getInstance(i);
        UserProfile up = bm.getUserProfile(login);
        up.mLastRequest = null;
      } catch (Exception ex) {
      }
    }
  }


}
