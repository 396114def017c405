/*
 * A MIME message that adds a vendor header every time its headers are updated. When the
 * smtpmessageid global property is non-empty, it also adds a Message-ID built from that property.
 */
package unnamed;

import com.other.ExceptionHandler;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class MailMessage extends MimeMessage
{
    public MailMessage(Session session)
    {
        super(session);
    }
    
    public void updateHeaders() throws MessagingException
    {
        // The superclass runs first, so the setHeader calls below replace any Message-ID it
        // generated.
        super.updateHeaders();
        
        try
        {
	        String id = com.other.ContextManager.getGlobalProperties(0).getProperty("smtpmessageid");
	        if ( id != null && id.length() > 0 ){	            
	            // Each "*" in the configured template becomes the current time in milliseconds
	            // modulo 100000000, which is at most eight digits.
	            setHeader("Message-ID", FileNameUtil.replaceAll(id,"*",String.valueOf(System.currentTimeMillis()%100000000L)));
	        }
	    	setHeader("X-Server-Vendor", "Examplesoft");	    	
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }
    }   
}
