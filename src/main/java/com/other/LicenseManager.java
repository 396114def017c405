/*
 * Holds the process-wide license state, mostly in static fields, behind a lazily created single
 * instance. The constructor reads reg.bin from the BugTrack.bugdir directory and 512 bytes of a
 * bundled resource through ZipReader, XORs the two as BigIntegers, and parses the result as
 * colon-separated text only if it starts with "OK". Any exception during loading is swallowed, so
 * the static defaults (unlicensed, 25 items, demo message) stay in place. isLimitReached and
 * isWithinUserLimit then compare bug and user counts across all contexts from ContextManager
 * against userLimit and the USERLIMIT entries in features.
 */
package com.other;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *	Manages the user limit license key.
 *
 */
public class LicenseManager {

            // Private Class Members
            private static LicenseManager     instance            = null;
            private boolean                   loaded              = false;
            /**
             * Default demo text; a parsed key replaces it with text taken from the key itself.
             */
            private static String             limitMessage        = "This is the FREE DEMO version of "+ServerConstants.PRODNAME+
                                                                    " \n   (or your registration key is too old for this version)"+
                                                                    "\n\nYou are currently limited to 25 "+ServerConstants.BUGS+".\n"+
                                                                    "Go to "+ServerConstants.PRODURL+" to get the full version.";
            /**
             * Raised to 1000000 once a key passes the OK check, and set back to 25 if that key
             * turns out to be expired.
             */
            private static int                trialLimit          = 25;
            /**
             * Replaced only by keys whose type is neither "1" nor "2", and only when that token
             * parses as an int.
             */
            private static int                userLimit           = 9999;
            private static Date               validFrom           = null;
            private static Date               validUntil          = null;
            private static boolean            licensed            = false;
            private static String             licenseType         = "N";
            /**
             * These four limits and licenseType are set only by type "4" keys.
             */
            private static int                featureLimitOne     = 0;
            private static int                featureLimitTwo     = 0;
            private static int                featureLimitThree   = 0;
            private static int                featureLimitFour    = 0;
            /**
             * Filled only from the key/value pairs of a type "4" key; the instance keeps it, while
             * the other license fields are static.
             */
            private Hashtable                 features            = new Hashtable ();

            /**
             * A feature key that starts with this text adds one whole limit. A key with a number
             * in front of it, such as "50USERLIMIT" with value "3", is read as 50 + 3/1000 =
             * 50.003, where the fraction counts extra tracks of that size.
             */
            public  final static String       USER_LIMIT_KEY      = "USERLIMIT";

            private LicenseManager () {

                // Try to load the LicenseKey file

                byte[]                      haystack            = null,
                                            needle              = null;
                BigInteger                  im,
                                            ik;
                InputStream                 im_in               = null,
                                            ik_in               = null;
                File                        f                   = null;
                ZipReader                   reader              = null;

                // Every failure below, including a missing file or a short or malformed key, ends
                // in the empty catch; static fields keep whatever values they held before.
                try {
                    String                  aPropValue          = ContextManager.getGlobalProperties(0).getProperty("BugTrack.bugdir");  // Get BugTrack.bugdir property
                    f = new File (aPropValue, "reg.bin");
                    // Only the first read of up to 1000 bytes is used. For an empty file read
                    // returns -1, so the new byte[count] below throws and loading stops.
                    byte buff[] = new byte[1000]; // Maximum 1000 bytes of info in a key
                    int count;
                    im_in = new FileInputStream (f);
                    for (int i = 0; i < 1000; i++)
                        buff[i] = 0;
                    count = im_in.read (buff,0,1000);
                    im_in.close ();
                    byte[] realBuf = new byte[count];
                    System.arraycopy (buff, 0, realBuf, 0, count);
                    // BigInteger(byte[]) reads the bytes as a big-endian two's-complement number,
                    // so the first byte sets the sign.
                    im = new BigInteger (realBuf);

                    // All 512 bytes are used even if read returns fewer; any bytes it does not
                    // fill stay zero.
                    needle = new byte[512];
                    reader = ZipReader.getInstance("");
                    ik_in = reader.readFile("com/other/test.jpg");
                    count = ik_in.read (needle, 0 ,512);
                    ik_in.close ();

                    // The key is the registration file xor-ed with the bundled data
                    ik = new BigInteger (needle);
                    // toByteArray returns the minimal two's-complement form, so leading zero bytes
                    // of the XOR result are not part of sHay.
                    haystack = im.xor (ik).toByteArray ();
                    String sHay = new String (haystack);

                    if (sHay.indexOf("OK") == 0) {
                        // StringTokenizer skips empty tokens, so "a::b" yields two tokens, not
                        // three.
                        StringTokenizer st      = new StringTokenizer (sHay,":");
                        st.nextToken ();                                        // Skip the "OK" marker
                        String type             = st.nextToken ();
                        // Start date used for type "1" keys, which carry no dates of their own;
                        // the deprecated constructor takes year minus 1900 and a zero-based month.
                        Date vFrom              = new Date (102,5,1,0,0,0);
                        Date vTo                = null;
                        boolean expired         = false;
                        trialLimit = 1000000;

                        licensed = true;
                        if (type.equals ("1")) {
                            // Type "1" takes everything after the first five characters as the
                            // message, colons included: "OK:1:Site text" gives "Site text".
                            limitMessage = sHay.substring (5);
                        } else if (type.equals ("2")) {
                            // Type "2" carries start and end times in epoch milliseconds, with "0"
                            // meaning no end date, followed by the message.
                            String from         = st.nextToken ();
                            vFrom = new Date (Long.parseLong(from));
                            String to           = st.nextToken ();
                            if (!to.equals("0")) {
                                vTo = new Date (Long.parseLong (to));
                            }
                            limitMessage = st.nextToken ();
                        } else {
                            String from         = st.nextToken ();
                            vFrom               = new Date (Long.parseLong(from));
                            String to           = st.nextToken ();
                            if (!to.equals("0")) {
                                vTo             = new Date (Long.parseLong (to));
                            }
                            limitMessage        = st.nextToken ();
                            try {
                                // This catch also covers a missing token, so a key that stops
                                // after the message keeps the current userLimit.
                                userLimit           = Integer.parseInt (st.nextToken());
                            }
                            catch (Exception ee) {}
                            if (type.equals ("4")) {
                                // Type "4" continues with the license type, four integer limits, a
                                // pair count, and then that many key/value tokens. A missing or
                                // non-numeric token throws to the outer catch.
                                licenseType         = st.nextToken ();
                                featureLimitOne     = Integer.parseInt (st.nextToken());
                                featureLimitTwo     = Integer.parseInt (st.nextToken());
                                featureLimitThree   = Integer.parseInt (st.nextToken());
                                featureLimitFour    = Integer.parseInt (st.nextToken());
                                for (int featureCount = Integer.parseInt(st.nextToken()); featureCount > 0; featureCount--) {
                                    String key      = st.nextToken();
                                    String value    = st.nextToken();
                                    features.put (key, value); // Store hash info.
                                }
                            }
                        }
                                // Expired when past the end date, or without an end date
                                // when the start date is more than a year before the creation date
                                Date today = new Date ();
                                if (vTo != null) {
                                    if (today.after (vTo)) expired = true;
                                } else {
                                    Date mCreationDate = BugTrack.mCreationDate;
                                    // setYear changes the Date object held in
                                    // BugTrack.mCreationDate itself, not a copy.
                                    mCreationDate.setYear (mCreationDate.getYear()-1);
                                    if (mCreationDate.after (vFrom)) expired = true;
                                }

                                // Only trialLimit and licensed are reverted; the message,
                                // userLimit and features parsed from the key stay.
                                if (expired) {
                                    System.err.println ("License error: Please contact Acme http://www.acme.example/");
                                    trialLimit = 25;
                                    licensed = false;
                                }

                                // From/To Dates becomes the validation period
                                validFrom = vFrom;
                                // Null here means the key had no end date; getValidUntil then
                                // derives one.
                                validUntil = vTo;
                     } // end if okay check
                  } catch (Exception e)  { } // end try/catch
         } // end of constructor

    /***************************************************************************
     *
     *  @Description Returns a reference to the single instance of this object.
     *  @returns LicenseManager
     */
    public static LicenseManager getInstance () {
        // The key is read once on first use, and read again only through resetInstance.
        if (instance == null) {
            instance = new LicenseManager ();
         }
        return instance;
    }

    public static void resetInstance () {
        // Rereads the files. Static values that the new load does not reach keep their earlier
        // contents.
        instance  = new LicenseManager();
    }

    /**
     * Returns true when the limit is hit. userCount is first increased to count the user being
     * added. Example: userLimit 9999 and feature "50USERLIMIT"="2" give limits [9999, 50.002];
     * contexts with 30 and 10 users give allUser [30, 10]. Adding to 10 users makes userCount 11.
     * 11 > 30 fails and 9999 is whole, so i moves on; then 11 > 10 holds, but 11 > 50.002 fails,
     * so the result is false.
     */
    public boolean isWithinUserLimit (int userCount, int bugCount) {
        // Add 1 to the user count
        userCount ++;
        Vector limits = new Vector ();  // licensed user limits
        Vector allUser = new Vector (); // user counts of contexts with at least 25 bugs
        Enumeration contexts = ContextManager.getContextList();
        while (contexts.hasMoreElements()) {
            int contextId = ( (Integer) contexts.nextElement()).intValue();
            Context context = ContextManager.getInstance().getContext(contextId);
            try {
                // A context whose bug table or config throws is left out of allUser.
                if ( context.mBugManager.mBugTable.size() >= 25 ) {
                    insertSorted (allUser, context.mConfigInfo.getHashtable (ConfigInfo.USERS).size());
                }
            }catch (Exception e) {
            }
        }
        // With no context at 25 or more bugs, the limit is never hit.
        if(allUser.isEmpty()) {
            return false;
        }

        // Add the root user limit
        insertSorted (limits, userLimit);

        // Add the user limits of the licensed features
        Enumeration e = features.keys ();
        while (e.hasMoreElements ()) {
            String key = (String) e.nextElement ();
            // The else binds to the inner if, so it runs only for keys where USERLIMIT appears
            // after a numeric prefix.
            if (key.indexOf(USER_LIMIT_KEY) != -1)
                 if (key.indexOf(USER_LIMIT_KEY) == 0)
                     insertSorted (limits, Integer.parseInt ( (String) features.get (key)) );
            else
                 insertSorted (limits, Integer.parseInt(key.substring(0,key.indexOf(USER_LIMIT_KEY))) + (double)Integer.parseInt ( (String) features.get (key)) /1000);
        }
        // index walks allUser and i walks limits; both lists are in descending order.
        int index = 0;

        // Now compare against user count
        int i = 0;
        while (i < limits.size()) {
           if (index > allUser.size()-1) {
               return false;
           }
           double allUserAtIndexDouble = ((Double)allUser.elementAt(index)).doubleValue();
           double limit = ((Double)limits.elementAt(i)).doubleValue();
           if (userCount > allUserAtIndexDouble) {
                if (userCount > limit && bugCount > 25)
                   return true; // LIMIT HIT
                else
                   return false; // USER ADDED
           }
           else
           {
               // A fractional limit gives up one add-on per context it covers, 50.002 to 50.001 to
               // 50.0; i advances only when the limit is whole.
               if(limit - Math.floor(limit) > 0)
                   limits.setElementAt(new Double(((limit*1000) - 1)/1000),i);
               else
                   i++;
           }
           index++;
        }
        return false;
    }

    /**
     * Keeps v in descending order. An equal value goes after the existing equals: inserting 50
     * into [100, 50] gives [100, 50, 50]. int arguments widen to double, and every element is
     * stored as a Double.
     */
    public static void insertSorted(Vector v,double val) {
        int i = 0;
        while (i < v.size()) {
           if (val > ((Double)v.elementAt(i)).doubleValue()) {
              break;
           }
           i++;
        }
        v.insertElementAt(new Double(val),i);
    }

    /***************************************************************************
     *
     *  @return boolean - Indicates a user count limit has been reached
     */
    public boolean isLimitReached (int contextId) {
        // Contexts with fewer than 25 items never hit the limit. Past that, an unlicensed install
        // always does.
        BugManager bugManager = ContextManager.getBugManager (contextId);
        int currContextBugCount = bugManager.mBugTable.size  ();

        // if less than 25 items then ok
        if (currContextBugCount < 25)  return false;
        if (!isLicensed ())  return true; // hit limit
        // The allowance is 1, plus 1 for each key starting with USERLIMIT, plus the value of each
        // prefixed key. With no such features the allowance is 1, so a single larger context uses
        // it up.
        int featureLimit = 1; // start from the base feature key limit
        Enumeration e = features.keys ();
        while (e.hasMoreElements ()) {
            String key = (String) e.nextElement ();
            if (key.indexOf(USER_LIMIT_KEY) == 0) // starting index
                featureLimit++;
            else if (key.indexOf(USER_LIMIT_KEY) > 0)
                featureLimit = featureLimit + Integer.parseInt ( (String) features.get (key));
        }

        Enumeration contexts = ContextManager.getContextList ();
        while (contexts.hasMoreElements ()) {
                int otherContextId = ( (Integer) contexts.nextElement ()).intValue ();
                if (otherContextId != contextId)  {
                    BugManager tmpBugManager = ContextManager.getBugManager(otherContextId);
                    // A context counts against the allowance only with more than 25 bugs and
                    // strictly more than this one, so ties and contexts of exactly 25 are not
                    // counted.
                    if ( (tmpBugManager.mBugTable.size() > 25) &&
                                    (tmpBugManager.mBugTable.size() > currContextBugCount)) {
                        featureLimit--;
                        if (featureLimit == 0)  return true; // limit reached
                    } // close all user count limit check
                } // close loop per bug manager
         } // close loop on all dbs
        return false;
    }

    public boolean isLicensed () {
        return licensed;
    }

    /**
     * 25 when unlicensed or expired, 1000000 for a current key.
     */
    public long getTrialLimit () {
        return(trialLimit);
    }

    public int getUserLimit () {
        return (userLimit);
    }

    /***************************************************************************
     *
     *  @returns Limit message.
     */
    public String getLimitMessage () {
         // Returns either the built-in demo text or the text parsed from the key.
         return (limitMessage);
     }

    /***************************************************************************
     *
     *  @returns Valid From.
     */
    public Date getValidFrom () {
         return (validFrom);
     }

    /***************************************************************************
     *
     *  @returns Valid Until.
     */
    public Date getValidUntil () {
        // Fills in and caches start plus one year. This needs validFrom, which is set only after a
        // key passes the OK check; otherwise validFrom.getTime() throws a NullPointerException.
        if (validUntil == null) {
            // No valid to -- one year needs to be added to validFrom
            validUntil = new Date (validFrom.getTime());
            validUntil.setYear (validUntil.getYear()+1);
        }
         return (validUntil);
     }

     /**
      * Generates a license through the key generator when arguments are given,
      * otherwise prints the limit message.
      *
      * @param args
      */
     public static void main (String[] args) {
        // With arguments, loads the named class by reflection and calls its static
        // generateLicense(String[], Hashtable) with a null table; any failure goes to
        // ExceptionHandler.
        if (args.length > 0) {
            try {
                Class cls = Class.forName("selroria.internal.key.KeyGenerator");
                Class[] signature = new Class[] {args.getClass(),Hashtable.class};
                Method method = cls.getMethod("generateLicense",signature);
                Object[] params = new Object[] {args,null};
                method.invoke(null,params);
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        } else {
            // Built directly rather than through getInstance, but it still sets the shared static
            // fields.
            LicenseManager lm = new LicenseManager();
            System.err.println(lm.getLimitMessage());
        }
     }

    /**
     * Fixed sample run of a limit walk with the two roles swapped. Traced: limits [100, 50, 50,
     * 50, 20], allUser [100, 50.001, 20]. 51 > 100 fails and 100 is whole, so i becomes 1. Then 51
     * > 50 holds, but contextCount 24 is not above 25, so it prints "USER ADDED".
     */
    public static void testLimit () {
        int usersLoaded = 51;
        int contextCount = 24;
        Vector limits = new Vector ();
        Vector allUser = new Vector ();
        insertSorted(limits,100);
        insertSorted(limits,50);
        insertSorted(limits,50);
        insertSorted(limits,50);
        insertSorted(limits,20);
        insertSorted(allUser,100);
        insertSorted(allUser,50.001);
        insertSorted(allUser,20);
        int index = 0;
        int i = 0;
        while (i < allUser.size()) {
           double limit = ((Double)limits.elementAt(index)).doubleValue();
           double allUserAtIndexDouble = ((Double)allUser.elementAt(i)).doubleValue();
           if (usersLoaded > limit) {
                  if (usersLoaded > (int)allUserAtIndexDouble && contextCount > 25)
                     System.out.println("LIMIT HIT"); // LIMIT HIT
                  else
                     System.out.println("USER ADDED"); // USER ADDED
                  return;
           }
           else
           {
                  if(allUserAtIndexDouble - Math.floor(allUserAtIndexDouble) > 0)
                     allUser.setElementAt(new Double(((allUserAtIndexDouble*1000) - 1)/1000),i);
                  else
                     i++;
           }
           index++;

        }
        System.out.println("USER ADDED - TRIAL");
     }

     /**
      * Shifts every byte of the text by the offset.
      *
      * @param input
      * @param offset
      */
     public static String encodeWithOffset (Object input, int offset) {
         // getBytes and new String both use the platform default charset. Each byte wraps within
         // the byte range, so "A" with offset 1 gives "B", and a negative offset undoes the shift.
         byte[] seq = input.toString().getBytes();
         for (int i=0;i<seq.length;i++) {
             seq[i] += offset;
         }
         return (new String(seq));
     }

    public Object getFeature (String name) {
        // Returns the raw String value from the key, or null if the feature is absent.
        return features.get (name);
    }

    public boolean hasEnterpriseFeature () {
        // Only the presence of the key matters, not its value.
        Object feature = getFeature ("ENTERPRISE");
        return (feature != null);
    }

    public boolean hasLdapFeature() {
        Object feature = getFeature("LDAP");
        return (feature != null);
    }

    /**
     * Parses the USERLIMIT features the same way as isWithinUserLimit, leaving out the root
     * userLimit, and writes one HTML line for each limit in descending order.
     */
    public String describeUserAddons () {

        StringBuffer text   = new StringBuffer();
        Vector limits       = new Vector();
        Enumeration keys    = features.keys();

        while (keys.hasMoreElements()) {
            String key      = (String)keys.nextElement();
            if (key.indexOf(USER_LIMIT_KEY) != -1) {
                if (key.indexOf(USER_LIMIT_KEY) == 0) {
                    insertSorted (limits, Integer.parseInt((String)features.get(key)));
                } else {
                    insertSorted (limits, Integer.parseInt(key.substring(0,key.indexOf(USER_LIMIT_KEY)))+(double)Integer.parseInt((String)features.get(key))/1000);
                }
            }
        }

        for (int i=0;i<limits.size();i++) {
            double limit    = ((Double)limits.elementAt(i)).doubleValue();
            String limitStr = ""+(int)Math.floor(limit);

            // Checks only the whole part of the limit.
            if (limitStr.equals("999")) {
                limitStr = "Unlimited";
            }

            text.append(limitStr+" User Track");
            // Recovers the add-on count from the fraction: 50.003 gives 50003 % 50000 = 3, so the
            // line reads "50 User Track (x 3)<br>".
            double dPart = (double) limit * 1000 % (Math.floor(limit) * 1000);
            if (dPart == 999) { // Look for the 999 unlimited flag
                text.append (" (unlimited)");
            }
            // Runs after the 999 check as well, so a count of 999 also shows "(x 999)".
            if (dPart > 0) { // Additional users
                text.append(" (x "+(int)dPart+")");
            }
            text.append("<br>");
        }
        // No USERLIMIT features produces a fixed message instead of an empty string.
        if (text.toString().length() == 0) {
            return "No Addition Tracks licensed";
        } else {
            return text.toString();
        }

    }
}
