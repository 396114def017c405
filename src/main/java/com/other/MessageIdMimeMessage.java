package com.other;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * MimeMessage that sets a configurable Message-ID header.
 */
public class MessageIdMimeMessage extends MimeMessage
{
	public MessageIdMimeMessage(Session session)
	{
		// Pass on to mime message constructor
		super(session);
	}

	/**
	 * Adds the Message-ID override and the vendor header.
	 */
	protected void updateHeaders() throws MessagingException
	{
		// Do the normal stuff
		super.updateHeaders();

		// A failure is only reported, so updateHeaders never throws from here. The "*" stamp is
		// the clock modulo 100000000, at most eight digits: 1700000012345 gives 12345.
		try
		{
			// Look for the message ID override
			String messageId = ContextManager.getGlobalProperties(0).getProperty("smtpmessageid");

			// If there is one
			if (messageId != null && messageId.length() > 0)
			{
				// Replace the "*" placeholder with a timestamp
				messageId = TextUtils.replace(messageId, "*", "" + System.currentTimeMillis() % 100000000L);
				
				// Update message headers
				setHeader("Message-ID", messageId);
			}
			
			// Add the vendor header
			setHeader("X-Server-Vendor", "ExampleVendor");			
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}
}
