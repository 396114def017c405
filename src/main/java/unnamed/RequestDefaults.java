package unnamed;

import com.other.ExceptionHandler;
import com.other.Request;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

/**
 * This class handles any defaults that are needed for an entire user session.  Any parameters put in
 * the Request's mLongTerm Hashtable will be maintained throughout the entire user session.
 */

public class RequestDefaults {

/**
 * Created lazily by getInstance. The static tables stay null until then, so every entry point
 * calls getInstance first.
 */
public static RequestDefaults instance = null;
/**
 * Maps a session id to that session's mLongTerm Hashtable.
 */
public static Hashtable sessions;
public static Random random;
/**
 * Ids ended by endSession. touchSession never stores a session whose id is listed here.
 */
public static Hashtable invalidatedSessions;

/*****************************************************************************
 * Constructor (private)
 */
private RequestDefaults() {
   sessions = new Hashtable();
   invalidatedSessions = new Hashtable();
   random = new SecureRandom();
}

/**
 * Sets the key in every stored session. A failure in one session is handled and the loop goes on.
 * sessions is null until getInstance has run.
 */
public static void putInAllSessions(String sKey, String sValue) {
   Enumeration e = sessions.elements();
   Hashtable session;
   Properties properties;
   String defaultSkinNo;

   while (e.hasMoreElements()) {
	  try {
		 session = (Hashtable)e.nextElement();
		 session.put(sKey, sValue);

		 if ("skinNo".equals(sKey)) {
			 // Update the appropriate common header variables
			 properties = com.other.ContextManager.getGlobalProperties(0);
			 // Used when the global properties have no skinNo.
			 defaultSkinNo = "SKIN1";
			 if (properties.getProperty("skinNo") != null) {
				 defaultSkinNo = "SKIN" + (String)properties.get("skinNo");
			 }

			 session.put("MENUFOOTER", "<SUB " + defaultSkinNo + "_MENUFOOTER>");
			 session.put("HEADER2", "<SUB " + defaultSkinNo + "_USERHEADER2>");

			 // ADMIN takes priority over READONLY. Any other session keeps the user header set
			 // just above.
			 if (session.get("ADMIN") != null && session.get("ADMIN").equals("1")) {
				 session.put("HEADER2", "<SUB " + defaultSkinNo + "_ADMINHEADER2>");

			 } else if (session.get("READONLY") != null && session.get("READONLY").equals("1")) {
				 session.put("HEADER2", "<SUB " + defaultSkinNo + "_READONLYHEADER2>");
			 }

		 }
	  }
	  catch (Exception exc) {
		 ExceptionHandler.handleException(exc);
	  }
   }
}

public static void removeFromAllSessions(String sKey) {
   Enumeration e = sessions.elements();
   Hashtable session;
   while (e.hasMoreElements()) {
			 try {
				 session = (Hashtable) e.nextElement();
				 session.remove(sKey);
			 } catch (Exception exc) {
				ExceptionHandler.handleException(exc);
			 }
   }
}

public static RequestDefaults getInstance() {
   if (instance == null)
	  instance = new RequestDefaults();
   return instance;
}

/**
 * Attach a session to the supplied request object.  This method modifies the Request.mSessionId and
 * Request.mLongTerm member variables.
 *
 * @param request
 */
public static void attachSession(Request request) {
   RequestDefaults.getInstance();  // Initialize if necessary
   // An empty sessionId attribute marks a new user. Ids come from Long.toString of a random long,
   // so they may start with "-".
   if (request.getAttribute("sessionId").length() <= 0) {
	  // This is a new user -- create a new session object
	  request.mSessionId = Long.toString(random.nextLong());
   } else {
	  request.mSessionId = request.getAttribute("sessionId");
	  // An id with no stored session gets a new random id below.
	  request.mLongTerm = (Hashtable)sessions.get(request.mSessionId);
	  // Validate the session id
	  if (request.mLongTerm == null) {
		 // Unknown session -- assign a new id
		 request.mSessionId = Long.toString(random.nextLong());
	  }
   }
   // New and unknown sessions both start with an empty table.
   if (request.mLongTerm == null) {
	  request.mLongTerm = new Hashtable();
   }

   // Track the last access time
   touchSession(request);
}

public static void touchSession(Request request) {
   RequestDefaults.getInstance();  // Initialize if necessary
   if (request.mSessionId != null && request.mSessionId.length() >= 2) {
   }
   // mLongTerm must be non-null here, and attachSession guarantees that.
   request.mLongTerm.put("ACCESSTIME", new Date());
   // Ended sessions are not stored again
   if (invalidatedSessions.get(request.mSessionId) == null) {
	   sessions.put(request.mSessionId, request.mLongTerm);
   }
}

/**
 * Marking the id as invalidated keeps later touchSession calls from storing the session again.
 */
public static void endSession(Request request) {
   RequestDefaults.getInstance();  // Initialize if necessary
   sessions.remove(request.mSessionId);
   invalidatedSessions.put(request.mSessionId, Boolean.TRUE);
}


}
