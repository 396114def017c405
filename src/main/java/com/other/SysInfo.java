/*
 * Builds the admin system-information page: process fills req.mCurrent with HTML fragments for JVM
 * properties, recent user activity, optional per-page request timings, debug counters, memory,
 * totals for bugs, attachments, users and groups, administrators, and license details. A
 * refreshLicense request value first reloads the license and the registered title, so the license
 * section reads fresh data. getMemoryInfo and getModulesList are static helpers that process calls
 * and that can also be called on their own.
 */
package com.other;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class SysInfo implements Action
{
    static String mBgString = " bgcolor=\"#D0D0D0\" ";
    /**
     * Maps license extra-setting keys to the display names shown under licensed modules; it is
     * filled once in the static block below.
     */
    public static Hashtable MODULES_SHORTDESC = new Hashtable();
    /**
     * System property keys reported separately as CommonProperties; matching is an exact key
     * comparison.
     */
    public static String COMMON_PROPERTIES[] = { "java.class.path","java.version","os.name","lax.nl.current.vm", "lax.nl.java.option.java.heap.size.max","user.timezone" };

    static {
        MODULES_SHORTDESC.put("LDAP", "LDAP"); 
        MODULES_SHORTDESC.put("ENTERPRISE", "Database"); 
        MODULES_SHORTDESC.put("FTS", "TestSpec"); 
    }

    @Override
    public void process( Request req ) 
    {
        AdminMenu.getAdminSelectMenu( req );
        // The refresh has to run before the license section below reads License.getInstance(), or
        // the page would show the previously loaded values.
        if ( req.mCurrent.get( "refreshLicense") != null )
        {
            License.refresh();
            ConfigInfo ci = ContextManager.getConfigInfo( req );
            ci.refreshRegisteredTitle();
        }
        Properties p = System.getProperties();
        StringBuffer sb = new StringBuffer( "" );
        StringBuffer common = new StringBuffer( "" );
        // Splits every system property into the common list or the other list, each as key=value
        // lines; the order follows the Properties hash enumeration, not a sort.
        for ( Enumeration e = p.keys() ; e.hasMoreElements() ;) {
            Object obj = e.nextElement();
            Object val = p.get( obj );
            boolean isCommon = false;
            for ( int i = 0; i < COMMON_PROPERTIES.length; i++ )
            {
                if ( obj.equals( COMMON_PROPERTIES[ i ] ) ) 
                {
                    isCommon = true;
                    break;
                }
            }
            if ( isCommon )
            {
                common.append( obj + "=" + val + "\n" );
            }
            else
            {              
                sb.append( obj + "=" + val + "\n" );
            }
        }
        req.mCurrent.put( "SystemProperties", sb.toString() );
        req.mCurrent.put( "CommonProperties", common.toString() );
        BugManager bm = ContextManager.getBugManager( req );
        Hashtable users = bm.getUserProfileList();
        UserComparer uc = new UserComparer();
        // Users are listed in the order UserComparer gives with this sort flag.
        uc.setSortOrder( false );
        sb = new StringBuffer( "<table><tr><td colspan=2><b><u><SUB sSysInfoAccessedRecently></u></b></td></tr>" );
        for ( SortedEnumeration se = new SortedEnumeration( users.elements(), uc ) ; se.hasMoreElements() ;) {
            UserProfile up = ( UserProfile ) se.nextElement();
            // Users whose last request time is 0 are left out of the recent-access table.
            if ( up.mLastRequestDate != 0 ) 
            {
                sb.append( "<tr><td><b>" + up.mLoginId + ": </b></td><td>" + new Date( up.mLastRequestDate ) + "</td></tr>" ); 
            }
        }
        sb.append( "</table>" );
        req.mCurrent.put( "sessionTable", sb.toString()  );
        StringBuffer requestTimeTable = new StringBuffer();
        // The timing table is built only when showTeTable is present; otherwise requestTimeTable
        // stays empty and only the debug table is stored.
        if ( req.mCurrent.get( "showTeTable") != null )
        {
            RequestTimeEntryComparer teComparer = new RequestTimeEntryComparer();
            // A missing or non-numeric teType is ignored, which leaves the comparer's default
            // ordering.
            try { teComparer.setType( Integer.parseInt( req.getAttribute( "teType" ) ) ) ; } catch ( Exception ex ) {}
            requestTimeTable = new StringBuffer( "<table class='summary menu_bgcolor rounded-corners-top'>"
                                 + "<tr class='summaryheader dashboardTitle1'><td colspan=4>Request Times</td></tr>" );
            requestTimeTable.append( "<tr class='summaryheader dashboardTitle1'><th>Page</th><th>Total Seconds</th><th>Num. Requests</th><th>Avg. Seconds</th></tr>" );
            int count = 0;
			for ( SortedEnumeration se = new SortedEnumeration( HttpHandler.mRequestTimeEntries.elements(), teComparer ) ; se.hasMoreElements() ; count++ )
            {
                RequestTimeEntry te = ( RequestTimeEntry ) se.nextElement();
                // Rows alternate between summaryrow1 and summaryrow2 through count % 2 + 1; the
                // average is total seconds over request count, so 12.5 s over 5 requests shows
                // 2.5, formatted by mFormat.
                requestTimeTable.append( "<tr class=summaryrow" + ( ( count % 2 ) + 1 ) + 
                                         "><td>" + te.mPage + "</td><td>" + 
                                            RequestTimeEntry.mFormat.format( te.mTotalSeconds ) + "</td>" +
                                         "<td>" + te.mNumRequests + "</td>" +
                                         "<td>" + RequestTimeEntry.mFormat.format( te.mTotalSeconds / te.mNumRequests ) + "</td></tr>" ); 
            }
            requestTimeTable.append( "</table><br><br>" );
        }
        StringBuffer debugTable = new StringBuffer( "<table><tr><td colspan=2><b><u><SUB sSystemDebugInfo></u></b></td></tr>" );
        debugTable.append( "<tr><td><b>Socket Timeout Count:</b></td><td> " + ClientThread.unknownTimeoutCount + "</td></tr>" );
        debugTable.append( "<tr><td><b>ClientHash Size:</b></td><td> " + BugTrack.clientCount() + "</td></tr>" );
        debugTable.append( "<tr><td><b>SessionTable Size:</b></td><td> " + SessionTable.mSessionTable.size() + "</td></tr>" );
        debugTable.append( "<tr><td><b>ClientVector Size:</b></td><td> " + ClientThread.mClientVector.size() + "</td></tr>" );
        debugTable.append( "<tr><td valign=top><b>Workload stats:</b></td><td> " + WriteWorker.getWorkloadStats() + "</td></tr>" );
        debugTable.append( "</table>" );
        // The timing table and the debug counters share the single debugTable key, with timing
        // first.
        req.mCurrent.put( "debugTable", requestTimeTable.toString() + debugTable.toString() );

        ConfigInfo ci = ContextManager.getConfigInfo( req );
        sb = new StringBuffer( "<table>" );
        
        // getMemoryInfo appends its memory table to sb; its return value is not needed here.
        getMemoryInfo(sb, true);
        
        sb.append( "<table>" );
        
        String trackLimitLink = "";
        // With more than one active context the totals are labelled per track and a link to track
        // user limits is prepared; the link is only emitted inside the license section, so it does
        // not appear when there is no license issue date.
        if ( ContextManager.getInstance().getActiveContextCount() > 1 )
        {
            sb.append( "<tr><td colspan=2><b><u>Totals for this Track</u></b></td>" );
            trackLimitLink = "</td></tr><tr><td colspan=2><a href=\"<SUB URLADD>&page=com.other.AdminContext\">View track user limits</a></td></tr>";
        }
        Hashtable usersHash = ci.getHashtable( ci.USERS );
        sb.append( "<tr><td><b><SUB sSysInfoTotalBugs>:</b> </td><td align=right>" + bm.getBugList().size() + "</td><td>" + bm.getCacheInfo() + "</td></tr>" );
        sb.append( "<tr><td><b><SUB sSysInfoTotalAttachments>:</b> </td><td align=right>" + bm.getAttachmentList().size() + "</td></tr>" );
        sb.append( "<tr><td><b><SUB sSysInfoTotalUsers>:</b> </td><td align=right>" + usersHash.size() + "</td></tr>" );
        sb.append( "<tr><td><b><SUB sSysInfoTotalGroups>:</b> </td><td align=right>" + ci.getHashtable( ci.GROUPS ).size() + "</td></tr>" );

        sb.append( "</table><P><table>" );
        // prepare email list for admins
        sb.append( "<tr height=20></tr><tr><td colspan=2><b><u><SUB sAdministratorUsers></u></b></td></tr>" );
        Hashtable adminEmails = new Hashtable();
        for ( Enumeration e1 = usersHash.keys() ; e1.hasMoreElements() ;) {
            Object key = e1.nextElement();
            Object data = usersHash.get( key );
            // A user counts as admin when its stored value contains "||admin" at a position after
            // the first character; an indexOf result of 0 or -1 both fail this test.
            if ( data.toString().indexOf( "||admin" ) > 0 )
            {
                UserProfile up = bm.getUserProfile((String) key);
                String email = "";
                // An email link is shown only when the profile exists and its first recipient has
                // an '@' after at least one character; otherwise the row shows the user tag with
                // an empty email cell.
                if ( up != null && up.es1.recipient != null && up.es1.recipient.indexOf( '@' ) > 0 ) 
                { 
                    email = "<a href=\"mailto://" + up.es1.recipient + "\">" + up.es1.recipient + "</a>";
                    // Keying by address removes duplicates, so two admins who share one address
                    // count once.
                    adminEmails.put( up.es1.recipient, "1" );
                }
                sb.append( "<tr><td><b>" + UserProfile.getTagString( key.toString(), ci.mContextId) + "</b></td><td>" + email + "<td></tr>" );
            }
        }
        // The combined link appears only for two or more distinct addresses; with exactly one, the
        // individual link already covers it.
        if ( adminEmails.size() > 1 ) 
        {
            String emails = "";
            // Addresses are joined with commas in hash order, so a@x and b@y give "a@x,b@y".
            for ( Enumeration e2 = adminEmails.keys() ; e2.hasMoreElements() ;) {
                if ( emails.length() != 0 ) 
                {
                    emails += ",";
                }
                emails += (String) e2.nextElement();
            }
            sb.append( "<tr><td></td><td><br><a href=\"mailto://" + emails + "\">Email All Admins</a></td></tr>" );
        }
        sb.append( "</table>" );
        req.mCurrent.put( "additionalGeneralInfo", sb.toString() );
        // License details are built only when a license issue date exists; otherwise this call
        // does not set registeredInfo.
        if ( License.getInstance().getIssueDate() != null )
        {         
            sb  = new StringBuffer( "<table cellpadding=10 style='border: 1px solid black;'><tr><td><table>" );
            sb.append( "<tr><td colspan=2><b><u><SUB sSysInfoLicenseInformation></u></b> </td>" );
            sb.append( "<tr><td><b><SUB sSysInfoRegisteredTitle>:</b> </td><td>" + License.getInstance().getString() + "<td>" );
            String userLimit = "" + License.getInstance().getUserLimit();
            // A user limit of 999 is displayed as Unlimited.
            if ( userLimit.equals( "999" ) )
            {
                userLimit = "Unlimited";
            }
            sb.append( "<tr><td><b><SUB sSysInfoUserLimit>:</b> </td><td>" + userLimit + "<td>" );
            Date expDate = License.getInstance().getExpDate();
            if ( expDate != null )
            {
                SimpleDateFormat sdf = Util.getSimpleDateFormat( "MMM dd, yyyy" );
                String exp = sdf.format( expDate );
                // The expired or expires label is chosen by comparing the current time with the
                // expiry date; because after is strict, an expiry equal to now still reads as
                // expires.
                if ( new Date().after( expDate ) )
                {
                    sb.append( "<tr><td><b><SUB sSysInfoSupportExpired>:</b> </td><td>" + exp + "<td>" );                    
                }
                else
                {
                    sb.append( "<tr><td><b><SUB sSysInfoSupportExpires>:</b> </td><td>" + exp + "<td>" );
                }
            }
            sb.append( getModulesList() );
            sb.append( "<tr><td valign=top><b><SUB sSysInfoAdditionalTrackUserLimits>:</b> </td><td>" );
            sb.append( License.getInstance().getAdditionalTrackLimitInfo() + trackLimitLink );
            sb.append( "</td></tr>" );       
            sb.append( "<tr height=100%><td></td><td></td></tr></table></td></tr></table>" );
            req.mCurrent.put( "registeredInfo", sb.toString()  );
        }
    }
    
    /**
     * Appends max, allocated, used and free heap figures to sb as table rows and returns sb's
     * whole content, so any text already in sb is returned too. Sizes are bytes divided by 1000
     * twice, so totalMemory 256,000,000 gives 256.00M. The allocated percent is allocated over
     * max, so 256 of 512 gives 50.0%; the used and free percents are over allocated. With html
     * false, each <tr> becomes a newline and the result is passed through CheckMail.strip.
     */
    public static String getMemoryInfo(StringBuffer sb, boolean html) {
        DecimalFormat memFormat = new DecimalFormat( "0.00M" );

        try {
            Runtime rt = Runtime.getRuntime();
            
            // allocated, used, and free memory
            sb.append( "<table>" );
            String availPercentString = "";
            double avail = rt.totalMemory() / 1000.0 / 1000.0;
            double free = rt.freeMemory() / 1000.0 / 1000.0;
            double used = avail - free;

            // max memory if available
            try {
                // Any Error from maxMemory is swallowed, which leaves out the max row and leaves
                // the allocated percent cell empty.
                double max = rt.maxMemory() / 1000.0 / 1000.0;
                availPercentString = "<td>(" + new DecimalFormat( "0.0" ).format( ( avail / max ) * 100.0 ) + "%)</td>";
                sb.append( "<tr><td><b>Max Memory:</b> </td><td align=right>" + memFormat.format( rt.maxMemory() / 1000.0 / 1000.0 ) + "</td></tr>" );
            } catch ( Error err ){}

            sb.append( "<tr><td><b>Allocated Memory:</b> </td><td align=right>" + memFormat.format( avail ) + "</td>" + availPercentString + "</tr>" );
            sb.append( "<tr><td><b>Used Memory:</b> </td><td align=right>" + memFormat.format( used ) + "</td><td>(" + new DecimalFormat( "0.0" ).format( ( used / avail ) * 100.0 ) + "%)</td></tr>" );
            sb.append( "<tr><td><b>Free Memory:</b> </td><td align=right>" + memFormat.format( free ) + "</td><td>(" + new DecimalFormat( "0.0" ).format( ( free / avail ) * 100.0 ) + "%)</td></tr>" );
            sb.append( "</table>" );
            sb.append( "<P>" );
        }
        catch( Exception ex )
        {
            // Any exception is reported through ExceptionHandler, and the method still returns
            // whatever sb holds.
            ExceptionHandler.handleException( ex );
        }        
        if (html)
            return sb.toString();
        
        return CheckMail.strip(CheckMailSearch.substitute(sb.toString(), "<tr>", "\n"));
    }

    /**
     * Lists every MODULES_SHORTDESC entry whose key the license reports as an extra setting. The
     * first row carries the Licensed Modules label and later rows leave it blank, with a single
     * None row when no key matches. The order follows Hashtable key enumeration, not the order of
     * the static block.
     */
    public static String getModulesList()
    {
        StringBuffer ret = new StringBuffer( "" );
        for ( Enumeration e = MODULES_SHORTDESC.keys() ; e.hasMoreElements() ;)
        {
            String key = (String)e.nextElement();
            if ( License.getInstance().checkExtraSetting( key ) != null )
            {
                if ( ret.toString().length() == 0 )
                {
                    ret.append( "<tr><td><b>Licensed Modules:</b></td><td>" + MODULES_SHORTDESC.get( key ) + "</td></tr>" );
                }
                else
                {
                    ret.append( "<tr><td></td><td>" + MODULES_SHORTDESC.get( key ) + "</td></tr>" );
                }
            }
        }
        if ( ret.toString().length() == 0 )
        {
            ret.append( "<tr><td><b>Licensed Modules:</b></td><td>None</td></tr>" );
        }
        return ret.toString();
    }
}
