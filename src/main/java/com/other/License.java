/*
 * Decodes the registration key in reg.bin into license limits, the issue and expiry dates, the
 * user type and extra name/value settings. Most of this state is static, so each new instance
 * overwrites only the fields its decode reaches, and the singleton from getInstance is replaced by
 * refresh. The key version decides how many colon-separated fields are read. An expired key resets
 * the values to the demo settings: 25 bugs and unregistered. userLimitHit and bugLimitHit compare
 * per-context user and bug counts against "tracks" built from the base user limit plus the
 * USERLIMIT extra settings. getOrderedLimits and getAdditionalTrackLimitInfo build the same track
 * list for display.
 */
package com.other;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/*
  This class is to help manage registration keys.  The key in reg.bin is
  a number XORed with the first 512 bytes of com/other/test.jpg
  (so you need to keep that file intact).

  Valid decoded formats are:

  ver 1 - "OK:[version]:[client info]"
  * issue date will always be 6/1/2002 12:00 00 AM, no expiration date
  ver 2 - "OK:[version]:[issue date (as long)]:[exp date (as long)]:[client info]"
  ver 3 - "OK:[version]:[issue date (as long)]:[exp date (as long)]:[client info]:[num users]"
  ver 4 - "OK:[version]:[issue date (as long)]:[exp date (as long)]:[client info]:[num users]:[userTypes]:[custNum]:[servNum]:[genTemp]:[genMod]:[numExtra]:[extra options...]"

 */
public class License {

    /**
     * Lazily created by getInstance and swapped out by refresh.
     */
    private static License mInstance = null;

    private boolean mValidated = false;

    /**
     * Returned by getString; a decoded key replaces it with the key's client-info field.
     */
    private static String mRetString = "This is the FREE DEMO version of " + ServerConstants.PRODNAME + " \n" +
        "   (or your registration key is too old for this version)\n\n" + "You are currently limited to 25 " + 
        ServerConstants.BUGS + ".\nGo to " + ServerConstants.PRODURL + " to get the full version.";

    /**
     * Demo limit of 25; raised to 1000000 once a key decodes, and set back to 25 if it has expired
     * or users are over their limits.
     */
    private static int mBugLimit = 25;
    /**
     * Default used when a key carries no user-limit field.
     */
    private static int mUserLimit = 9999;

    private static Date mIssueDate = null;
    private static Date mExpDate = null;

    private static boolean mRegistered = false;

    /**
     * Set by checkUserLimits while user counts exceed the tracks, so that checkUserLimits can call
     * refresh once counts drop back within the limits.
     */
    public static boolean mOverUserLimits = false;
    
    //user types
    private static String mUserType = "N";
    /**
     * These four values come only from version 4 keys and otherwise stay 0.
     */
    private static int mCustomerNumber = 0;
    private static int mServerNumber = 0;
    private static int mGenericTemplates = 0;
    private static int mGenericModules = 0;
    
    /**
     * Name/value pairs from the tail of a version 4 key; ENTERPRISE, LDAP and keys containing
     * USERLIMIT are read by this class.
     */
    private Hashtable mLicenseExtraSettings = new Hashtable();

    /**
     * A key that starts with this prefix describes one track whose value is its user count. A key
     * with a number before the prefix, such as "12USERLIMIT...", describes as many tracks of that
     * size as its value.
     */
    public static final String USERLIMIT_PREFIX = "USERLIMIT";
    
    private License() {

        String dir = ContextManager.getGlobalProperties(0).getProperty("BugTrack.bugdir");

        try {
            File f = new File(dir, "reg.bin");
            InputStream dis = new FileInputStream(f);

            // At most 1000 bytes are read, and only readLen of them are copied. An empty file
            // makes readLen -1, which throws and leaves the demo defaults.
            byte[] buffer = new byte[1000];

            int c;
            for (c = 0 ; c < 1000 ; c++)
                {
                    buffer[c] = 0;
                }

            int readLen = dis.read(buffer, 0, 1000);
            dis.close();

            byte[] newBuffer = new byte[readLen];
            System.arraycopy(buffer, 0, newBuffer, 0, readLen);

            // The key bytes and the 512-byte passphrase are each treated as a signed big-endian
            // integer and XORed together; the result's bytes form the decoded string.
            BigInteger bi = new BigInteger(newBuffer);

            byte[] passBuffer = new byte[512];
            dis = ZipReader.getInstance("").readFile("com/other/test.jpg");
            dis.read(passBuffer, 0, 512);
            dis.close();

            BigInteger passphrase = new BigInteger(passBuffer);
            BigInteger result = bi.xor(passphrase);

            byte[] b = result.toByteArray();
            String resultString = new String(b);
            // A decoded string that does not start with "OK" leaves every field at its current
            // value.
            if(resultString.indexOf("OK") == 0) {
                StringTokenizer st = new StringTokenizer(resultString, ":");

                st.nextToken();

                String ver = st.nextToken();
                // Default issue date for version 1 keys, used by the one-year check below.
                Date issDate = new Date(2002 - 1900, 6 - 1, 1, 0, 0, 0);
                boolean expFlag = false;
                Date expDate = null;
                // Set optimistically here; the expiry check further down can revert it.
                mBugLimit = 1000000;
                mRegistered = true;

                if(ver.equals("1")) {
                    // Skips the five characters "OK:1:", leaving the client info, which may itself
                    // contain colons.
                    mRetString = resultString.substring(5);
                }
                else if(ver.equals("2")) {
                    String issDateString = st.nextToken();
                    issDate = new Date(Long.parseLong(issDateString));
                    String expDateString = st.nextToken();
                    // An expiry field of "0" means no expiry date.
                    if(!expDateString.equals("0"))
                        expDate = new Date(Long.parseLong(expDateString));
                    
                    mRetString = st.nextToken();
                }
                else {
                    String issDateString = st.nextToken();
                    issDate = new Date(Long.parseLong(issDateString));
                    String expDateString = st.nextToken();
                    if(!expDateString.equals("0"))
                        expDate = new Date(Long.parseLong(expDateString));
                    mRetString = st.nextToken();
                    
                    try {
                        mUserLimit = Integer.parseInt(st.nextToken());
                    }
                    catch (Exception ex) {
                        // do nothing - older keys have no user limit hence the exception
                    }
                    
                    if (ver.equals("4")) {
                        mUserType = st.nextToken();
                        mCustomerNumber = Integer.parseInt(st.nextToken());
                        mServerNumber = Integer.parseInt(st.nextToken());
                        mGenericTemplates = Integer.parseInt(st.nextToken());
                        mGenericModules = Integer.parseInt(st.nextToken());
                        
                        // numPairs name/value token pairs follow; with too few tokens the
                        // exception is caught by the outer catch.
                        int numPairs = Integer.parseInt(st.nextToken());
                        while (numPairs > 0) {
                            
                            String name = st.nextToken();
                            String val = st.nextToken();
                            
                            mLicenseExtraSettings.put(name, val);
                            numPairs--;
                        }
                    }
                    
                    
                }

                Date now = new Date();
                // A key with an expiry date fails once that date has passed. A key without one
                // fails when its issue date is more than a year before BugTrack.mCreationDate: one
                // issued 13 months before it fails, one issued 11 months before passes.
                if(expDate != null) {
                    if(now.after(expDate))
                        expFlag = true;
                }
                else {
                    // universal 1 year cutoff on the generic keys
                    Date limitDate = new Date(BugTrack.mCreationDate.getTime());
                    limitDate.setYear(limitDate.getYear() - 1);

                    if(limitDate.after(issDate))
                        expFlag = true;
                }

                if(expFlag) {
                    System.err.println("License error: Please contact Vendorco http://www.vendor-site.example/");
                    mBugLimit = 25;
                    mRegistered = false;
                }

                // The dates are stored even when the key has expired.
                mIssueDate = issDate;
                mExpDate = expDate;

            }

        }
        catch(Exception e) {
        }
    }

    public static License getInstance() {
        if(mInstance == null)
            mInstance = new License();

        return mInstance;
    }

    /**
     * Builds a new instance, which re-reads reg.bin; the static fields keep their earlier values
     * wherever the new decode stops short.
     */
    public static void refresh() {
        License temp = new License();
        mInstance = temp;

    }

    /**
     * Moves to demo limits while the current user counts exceed the tracks. Once counts fit again,
     * refresh re-reads the key to restore the registered values.
     */
    public void checkUserLimits() {
        if (userLimitHit(1, 1, true)) {
            mOverUserLimits = true;
            mRegistered = false;
            mBugLimit = 25;
        }
        else {
            if (mOverUserLimits) {
                mOverUserLimits = false;
                refresh();
            }
        }
    }
    
    public boolean userLimitHit(int userToBeAdded, int numCurrentBugs) {
        return userLimitHit(userToBeAdded, numCurrentBugs, false);
    }
    
    /**
     * Builds the same descending track list as userLimitHit, without reference to current usage.
     * Example: a base limit of 100 and "12USERLIMITx"=3 give [100.0, 12.003].
     */
    public Vector getOrderedLimits() {
        Vector limits = new Vector();

        insertInDescendingOrder(limits, mUserLimit);  
        
        Enumeration e = mLicenseExtraSettings.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();

            if (key.indexOf(USERLIMIT_PREFIX) == -1)
                continue;
            
            if (key.indexOf(USERLIMIT_PREFIX) == 0) {
                int limit = Integer.parseInt((String)mLicenseExtraSettings.get(key));
                insertInDescendingOrder(limits, limit);
            }
            else {
                //12 unlimited USERLIMITs = 12.999 to add 0.001 each
                double amount = Integer.parseInt((String)mLicenseExtraSettings.get(key));
                double limit = Integer.parseInt(key.substring(0, key.indexOf(USERLIMIT_PREFIX)));
                limit += (amount / 1000);
                insertInDescendingOrder(limits, limit);
            }
        }
        
        return limits;
    }

    /**
     * Pairs the user counts of busy contexts, sorted largest first, with the tracks, also sorted
     * largest first. A whole-number track covers one context; a fractional track covers one
     * context per thousandth. Returns true when a context exceeds its paired track (checkCurrent)
     * or when the prospective count exceeds both the paired context and the track limit while
     * numCurrentBugs is over 25.
     */
    public boolean userLimitHit(int userToBeAdded, int numCurrentBugs, boolean checkCurrent) {
        userToBeAdded = userToBeAdded + 1;
        Vector limits = new Vector();
        Vector currents = new Vector();
        
        // first let's find out how many current users and bugs we have for each
        Enumeration e = ContextManager.getContextList();
        while (e.hasMoreElements()) {
            int i = ((Integer)e.nextElement()).intValue();
            Context c = ContextManager.getInstance().getContext(i);
            // Reset to -1 so that contexts skipped below show as not counted.
            c.userTotal = -1;
            
            try {
                int contextCurrentBugs = c.mBugManager.getBugList().size();
                
                // Contexts with fewer than 25 bugs do not use a track.
                if (contextCurrentBugs < 25)
                    continue;
                
                int numUsers = c.mConfigInfo.getHashtable(ConfigInfo.USERS).size();
                
                c.userTotal = numUsers;
                
                insertInDescendingOrder(currents, numUsers);
            }
            catch (Exception ex) {}
        }
        
        // we're on trial or the db is busy - tell them they can add a user
        if (currents.isEmpty())
            return false;
        
        insertInDescendingOrder(limits, mUserLimit);  
        
        e = mLicenseExtraSettings.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();

            if (key.indexOf(USERLIMIT_PREFIX) == -1)
                continue;
            
            if (key.indexOf(USERLIMIT_PREFIX) == 0) {
                int limit = Integer.parseInt((String)mLicenseExtraSettings.get(key));
                insertInDescendingOrder(limits, limit);
            }
            else {
                //12 unlimited USERLIMITs = 12.999 to add 0.001 each
                double amount = Integer.parseInt((String)mLicenseExtraSettings.get(key));
                double limit = Integer.parseInt(key.substring(0, key.indexOf(USERLIMIT_PREFIX)));
                limit += (amount / 1000);
                insertInDescendingOrder(limits, limit);
            }
        }
        
        int currentIndex = 0;
        for (int i=0 ; i<limits.size() ; ) {
            // Running out of counted contexts before the tracks run out means no limit is hit.
            if (currentIndex > currents.size() - 1) {
                return false;
            }
            
            double current = ((Double)currents.elementAt(currentIndex)).doubleValue();
            double limit = ((Double)limits.elementAt(i)).doubleValue();
            
            // Only the first pairing is ever reached in this mode, because both branches return.
            if (!checkCurrent && userToBeAdded > current) {
                // we're adding more users than we have and comparing with the highest limit
                if (userToBeAdded > (int)limit && numCurrentBugs > 25)
                    return true;
                else
                    return false;
            }
            
            if (checkCurrent && current > limit) {
                // we already have this many users assigned and thats greater than the highest limit
                // so we must be over
                return true;
            }
            
            // Example: 50.002 becomes about 50.001 (the same track covers the next context), then
            // 50.0. Since 50 % 10 is 0, the index then advances.
            if (limit - Math.floor(limit) > 0) {
                // track has units left, toss one out!
                limit = (limit * 1000) - 1;
                limits.setElementAt(new Double(limit / 1000), i);
                // this track is now empty, move to next track
                if ((limit / 1000) % 10 == 0) {
                    i++;
                }
            }
            else {
                // no units left on this track, move to next one
                i++;
            }
            
            currentIndex++;
        }
        
        return false;
    }
    
    /**
     * Inserts before the first smaller value, so equal values keep their insertion order. Example:
     * adding 50 to [100, 50, 19] gives [100, 50, 50, 19].
     */
    public static void insertInDescendingOrder(Vector v, double d) {
        int insertSpot = 0;
        for (insertSpot=0 ; insertSpot<v.size() ; insertSpot++) {
            double current = ((Double)v.elementAt(insertSpot)).doubleValue();
            if (d > current) {
                break;
            }
        }
        
        v.insertElementAt(new Double(d), insertSpot);
    }
    
    // every other context that is over 25 bugs and larger than this one
    // uses up one of the licensed tracks; the limit is hit when none are left
    public boolean bugLimitHit(int contextId) {
        // Trials are never bug-limited here, and a context with fewer than 25 bugs is never
        // limited.
        if(BugTrack.isTrial())
            return false;

        int numCurrentBugs = ContextManager.getBugManager(contextId).getBugList().size();

        // if we aren't over the limit then don't bother checking
        if (numCurrentBugs < 25) 
            return false;
        
        if (!isRegistered()) {
            return true;
        }
        
        // handle additional tracks
        int limits = 1;
        Enumeration e = mLicenseExtraSettings.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();

            if (key.indexOf(USERLIMIT_PREFIX) == 0) {
                limits++;
                continue;
            }
            
            if (key.indexOf(USERLIMIT_PREFIX) > 0) {
                int amount = Integer.parseInt((String)mLicenseExtraSettings.get(key));
                limits += amount;
            }
        }

        e = ContextManager.getContextList();
        while (e.hasMoreElements()) {
            int i = ((Integer)e.nextElement()).intValue();
            if (i == contextId)
                continue;

            BugManager bm = ContextManager.getBugManager(i);
            // Only other contexts with more than 25 bugs and strictly more bugs than this one use
            // a track. Example: with 2 tracks, the second such larger context makes this return
            // true.
            if (bm.getBugList().size() > 25) {
                // other context is over the limit
                if (bm.getBugList().size() > numCurrentBugs) {
                    // other context is bigger
                    limits--;
                    
                    if (limits == 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isRegistered() {
        return mRegistered;
    }

    public long getBugLimit() {
        return mBugLimit;
    }
    
    public int getUserLimit() {
        return mUserLimit;
    }

    public String getString() {
        return mRetString;
    }

    public Date getIssueDate() {
        return mIssueDate;
    }

    /**
     * Relies on a decoded issue date. Without an expiry date, it stores and returns the issue date
     * plus one year.
     */
    public Date getExpDate() {
        // generate an expdate since none was given
        if (mExpDate == null) {
            mExpDate = new Date(mIssueDate.getTime());
            mExpDate.setYear(mExpDate.getYear() + 1);
        }

        return mExpDate;
    }
    
    /**
     * Runs the user-limit simulation, then a case-insensitive image-marker replacement on a sample
     * string.
     */
    public static void main(String argv[]) {
        testUserLimitLogic();
        
        String test = "here \n\n [[IMAGE:#2]] \n\n [[Image:#3]]";
        System.out.println(test);
        try {
            // (?is) makes the match ignore case and lets the dot cross newlines; replaceAll then
            // rewrites only the #2 marker.
            if (test.matches("(?is).*\\[\\[image:#.*")) {
                System.out.println("matches");
                
                String key = "2";
                test = test.replaceAll("(?i)\\[\\[image:#" + key + "\\]\\]", "[[image:123]]");
                System.out.println(test);
                
                System.out.println(test);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Runs the userLimitHit pairing loop on fixed sample data and prints the outcome instead of
     * returning it. With checkCurrent true, current 100 fits track 100, then the first 50 fits
     * 50.002, whose value drops to about 50.001.
     */
    public static void testUserLimitLogic() {
        int userToBeAdded = 51;
        int numCurrentBugs = 24;
        
        Vector currents = new Vector();
        Vector limits = new Vector();
        
        insertInDescendingOrder(currents, 100);
        insertInDescendingOrder(currents, 50);
        insertInDescendingOrder(currents, 50);
        insertInDescendingOrder(currents, 19);

        insertInDescendingOrder(limits, 100);
        insertInDescendingOrder(limits, 50.002);
        insertInDescendingOrder(limits, 20);
        
        boolean checkCurrent = true;
        
        int currentIndex = 0;
        for (int i=0 ; i<limits.size() ; ) {
            double current = ((Double)currents.elementAt(currentIndex)).doubleValue();
            double limit = ((Double)limits.elementAt(i)).doubleValue();
            
            if (!checkCurrent && userToBeAdded > current) {
                // we're adding more users than we have and comparing with the highest limit
                if (userToBeAdded > (int)limit && numCurrentBugs > 25)
                    {System.out.println("LIMIT HIT"); return;}
                else
                    {System.out.println("USER ADDED"); return;}
            }
            
            if (checkCurrent && current > limit) {
                // we already have this many users assigned and thats greater than the highest limit
                // so we must be over
                System.out.println("OVER USER LIMITS");
                return;
            }
            
            if (limit - Math.floor(limit) > 0) {
                // track has units left, toss one out!
                limit = (limit * 1000) - 1;
                limits.setElementAt(new Double(limit / 1000), i);
                // this track is now empty, move to next track
                if ((limit / 1000) % 10 == 0) {
                    i++;
                }
            }
            else {
                // no units left on this track, move to next one
                i++;
            }
            
            currentIndex++;
        }
        
        System.out.println("USER ADDED - TRIAL");
                
    }
    
    /**
     * Adds adj to every byte of the string's default-charset encoding, with byte wraparound, and
     * decodes the result with the same charset.
     */
    public static String shiftUp(Object in, int adj) {
        String stringin = in.toString();
        byte[] b = stringin.getBytes();
        int c;
        for(c = 0; c < b.length; c++) {
            b[c] += adj;
        }
        
        return (new String(b));
    }
    
    public Object checkExtraSetting(String name) {
        return mLicenseExtraSettings.get(name);
    }
        
    /**
     * Only the presence of the setting counts; its value is ignored.
     */
    public boolean isEnterpriseLicensed() {
        return checkExtraSetting("ENTERPRISE") != null;
    }
    
    public boolean isLdapLicensed() {
        return checkExtraSetting("LDAP") != null;
    }
    
    /**
     * Builds one HTML line per extra track, largest first; the base user limit is not included.
     */
    public String getAdditionalTrackLimitInfo() {
        StringBuffer sb = new StringBuffer();
        
        Vector limits = new Vector();
        
        Enumeration e = mLicenseExtraSettings.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();

            if (key.indexOf(USERLIMIT_PREFIX) == -1)
                continue;
            
            if (key.indexOf(USERLIMIT_PREFIX) == 0) {
                int limit = Integer.parseInt((String)mLicenseExtraSettings.get(key));
                insertInDescendingOrder(limits, limit);
            }
            else {
                //12 unlimited USERLIMITs = 12.999 to add 0.001 each
                double amount = Integer.parseInt((String)mLicenseExtraSettings.get(key));
                double limit = Integer.parseInt(key.substring(0, key.indexOf(USERLIMIT_PREFIX)));
                limit += (amount / 1000);
                insertInDescendingOrder(limits, limit);
            }
        }
        
        for (int i=0 ; i<limits.size() ; i++) {
            double limit = ((Double)limits.elementAt(i)).doubleValue();

            // A track size of 999 is shown as Unlimited.
            String s = "" + (int)Math.floor(limit);
            
            if (s.equals("999"))
                s = "Unlimited";
            
            sb.append(s + " User Track");

            // Recovers the thousandths as a count: 12.003 gives 12003 % 12000 = 3 and the suffix "
            // (x 3)". A value of 999 gets both " (unlimited)" and " (x 999)".
            double num = (limit * 1000 % (Math.floor(limit) * 1000));
            if (num == 999) {
                sb.append(" (unlimited)");
            }
            
            if (num > 0)
                sb.append(" (x " + (int)num + ")");
            
            sb.append("<br>");
        }
        
        // Empty when no key contains USERLIMIT.
        if (sb.toString().length() == 0)
            return "No Addition Tracks licensed";
        
        return sb.toString();
    }
}
