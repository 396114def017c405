/*
 * Sends an administrator-composed HTML message by email. process checks permission, wraps the
 * message with header, inline CSS and footer macros, resolves the chosen notify list into
 * addresses through getRecipientList, and mails each address separately. getRecipientList expands
 * user ids into their configured recipient addresses and groups into their members, using
 * stripEmailList to split token lists and skip tokens already seen.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class SystemMessage implements Action
{
    /**
     * Splits list on MailManager.ADDRESSTOKE and queues each token not yet in doneVector,
     * recording it there; because doneVector is shared across calls, a token that appears twice,
     * such as a user named twice, is queued only once.
     */
    public static void stripEmailList( Vector doneVector, Vector mailVector, String list ) {
        StringTokenizer st = new StringTokenizer( list, MailManager.ADDRESSTOKE );
        while ( st.hasMoreElements() ) 
        {
            String mailMe = (String)st.nextElement();
            if ( doneVector.contains( mailMe ) ) continue;
            mailVector.addElement( mailMe );
            doneVector.addElement( mailMe );
        }
    }

    public static Vector getRecipientList( Request req, String list ) {
        Vector doneVector = new Vector();
        Vector mailVector = new Vector();
        Vector recipientVector = new Vector();
        stripEmailList( doneVector, mailVector, list );
        
        // expand group  
        BugManager bm = ContextManager.getBugManager( req );
        // Works the queue front to back until it is empty; each token resolves as a user first,
        // then as a group, then as a literal address, so a user id that is also a group name
        // expands as the user.
        while ( mailVector.size() > 0 ) 
        {
            String sTo = (String)mailVector.elementAt(0);
            sTo = sTo.trim();
            mailVector.removeElementAt(0);
            UserProfile upCheck = bm.getUserProfile( sTo );
            Group grp = bm.getGroup( sTo );
            if ( upCheck != null ) {
                if ( ( upCheck.es1.recipient != null )  &&
                     ( upCheck.es1.recipient.length() > 0 ) ) 
                {
                    // Both recipient fields of a user are fed back through stripEmailList, so they
                    // can themselves be user ids or groups and are expanded on later passes.
                    stripEmailList( doneVector, mailVector, upCheck.es1.recipient );
                }
                if ( ( upCheck.es2.recipient != null )  &&
                     ( upCheck.es2.recipient.length() > 0 ) ) 
                {
                    stripEmailList( doneVector, mailVector, upCheck.es2.recipient );
                }
            }
            else if ( grp != null ) 
            {
                Vector users = grp.getUsers();
                for ( int i = 0 ; i < users.size() ; i++ ) 
                {
                    // Group members are queued directly, without the doneVector check that
                    // stripEmailList applies.
                    mailVector.addElement( (String)users.elementAt( i ) );
                }
            }
            else if ( sTo.indexOf( '@' ) > 0 ) 
            {
                recipientVector.addElement( sTo );
            }
            else
            {
                System.out.println( "Info: Skipping " + sTo + " from message recipient list!" );
            }
        }
        return recipientVector;
    }

    public void process( Request req ) {
        // Allowed for session admins, or for anyone when the global property normalSystemMessage
        // is set in context 0.
        if (( req.mLongTerm.get( "ADMIN") == null ) && 
                ( ContextManager.getGlobalProperties( 0 ).get( "normalSystemMessage" ) == null ) )
        {
            req.mCurrent.put( "page", "com.other.error" );
            req.mCurrent.put( "errorMessage", "<SUB sErrorNoPermission>" );
            return;
        }
        AdminMenu.getAdminSelectMenu( req );
        String message = (String)req.mCurrent.get( "message" );
        if ( ( message != null ) && ( message.length() > 0 ) ) 
        {
            // Newlines become <br> so the plain-text message keeps its line breaks in HTML mail.
            message = CheckMailSearch.substitute( message, "\n", "<br>\n" );

            // embedding styleName CSS into messages
            Properties props = ContextManager.getGlobalProperties(req);
            String css = (String)props.get("styleName");
            String cssContents = Report.getInlineCss(req, css);

            String content = "<SUB sHEADERTOP><SUB sCssOutlookFix>" + 
                cssContents.toString() + "<SUB SKINS_CSS><SUB COLORCODE_CSS><SUB ADDITIONAL_CSS>" + message + "<SUB HTMLFOOTER>";
            Hashtable strings = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS);

            // Replacing the macro
            content = HttpHandler.subst(content, req, strings);

            // inline the css
            content = CssInliner.inlineCss(content);

            String list = BugStruct.extractNotifyElements( req, ContextManager.getContextId( req ), req.getAttribute( "mNotifyList" ), new String[1] );         
            Vector recipientVector = getRecipientList( req, list );
            String recipientList = "";
            for ( Enumeration recips = recipientVector.elements() ; recips.hasMoreElements() ;) {
                // Each recipient gets a fresh MailMessage, so every address receives its own mail
                // and a failure affects only that address.
                MailMessage mm = new MailMessage( ContextManager.getContextId(req) );
                mm.mSubject = HttpHandler.subst("<SUB sSystemMessage>", req, strings); 
                mm.mTo = (String)recips.nextElement();
                mm.mContentType = "text/html";
                mm.mContent = content;
                // Only addresses whose send succeeded go into recipientList; if none succeed, the
                // result is the no-SMTP-server string.
                if ( MailManager.sendMail( mm ) ) 
                {
                    if ( recipientList.length() > 0 ) 
                    {
                        recipientList += ",";
                    }
                    recipientList += mm.mTo;
                }
            }
            if ( recipientList.length() == 0 ) 
            {
                req.mCurrent.put( "resultString", "<SUB sNoSMTPServer>" );
            }
            else
            {
                req.mCurrent.put( "resultString", "<HR><BR><SUB sSystemMessage>: " + message + "<P>" + "Message sent to: " + recipientList );
            }
        }
        // Notify options are filled on every permitted visit, whether or not a message was sent.
        req.mCurrent.put( "SystemMessageOptions", NewBug.getNotifyList( req, "", null, "" ) );
    }
}
