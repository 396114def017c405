package unnamed;

/**
 * Object representing a notifiable issue that is put is a queue to be sent asynchronously.
 */
public class MailItem {
    /**
     * One or more addresses in a form InternetAddress.parse accepts.
     */
    public String to;
    public String subject;
    public String body;
    
    /**
     * Either an HTML string with contentType set, or a Multipart with contentType null.
     */
    public Object htmlContent;
    public String contentType;
}
