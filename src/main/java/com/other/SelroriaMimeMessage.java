/*
 * A MimeMessage that adds custom headers whenever JavaMail updates headers, which saveChanges does
 * before sending. The settings come from context 0's global properties.
 */
package com.other;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class SelroriaMimeMessage extends MimeMessage
{
    public SelroriaMimeMessage(Session session)
    {
        super(session);
    }
    
    /**
     * Sets the configured Message-ID (with "*" replaced by a time
     * based number) and the vendor, precedence and auto-response
     * headers.
     */
    protected void updateHeaders() throws MessagingException
    {
        // The standard headers, including JavaMail's own Message-ID, are set first so the lines
        // below can overwrite them.
        super.updateHeaders();
        
        try
        {
            String header = ContextManager.getGlobalProperties(0).getProperty(
                                            "smtpmessageid");
            if (header != null
                    && header.length() > 0)
            {
                // Each "*" becomes the last eight digits of the current millisecond time, so
                // 123456789012 gives 56789012.
                String newHeader = TextUtils.replace(header, 
                        "*", ("" + (System.currentTimeMillis() % 100000000L)));
                setHeader("Message-ID", newHeader);
            }
            
            // The vendor and bulk precedence headers are added unless their disabling property is
            // present with any value.
            if (ContextManager.getGlobalProperties(0).getProperty("noServerVendor")
                    == null)
            {
                setHeader("X-Server-Vendor", "ExampleVendor");
            }
            if (ContextManager.getGlobalProperties(0).getProperty(
                    "disableBulkPrecedence") == null)
            {
                setHeader("Precedence", "bulk");
            }
            // Set on every message, whatever the settings.
            setHeader("X-Auto-Response-Suppress", "OOF");
        }
        catch (Exception e)
        {
            // A failure while reading settings is logged and does not stop the message.
            ExceptionHandler.handleException(e);
        }
    }

}
