/*
 * Sends requests from listed handheld browsers to mobile page classes, and pushes HTML content to
 * a device by an HTTP POST to a configured push server. A lazily created singleton registers
 * processStartHookup with HookupManager under the com.other.HttpHandler.processStart name. When
 * the global useMobile property is "1", the hookup matches the user agent against USERAGENT by
 * substring and rewrites the page entry through MAPPED_PAGE. pushPage(content, email) reads its
 * settings from mConfig through getConf and getConfInt and hands them to the long overload, which
 * sets the headers, writes the body and checks the response code.
 */
package selroria.mobile;

import com.other.AttachmentDescriptor;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HookupManager;
import com.other.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class MobileController
{
    /**
     * The constructor assigns this field, so every construction replaces the instance that
     * getInstance returns.
     */
    public static MobileController mInstance = null;

    /**
     * String-valued settings looked up by getConf and getConfInt; pushPage reads mdsHostName,
     * mdsPort, channelID and its other keys from here.
     */
    public Hashtable mConfig = new Hashtable();
    
    /**
     * Compared against pushType: CHANNEL adds the channel id and both icon headers, while
     * CHANNEL_DELETE adds only the channel id and sends no request body.
     */
    public static final String CHANNEL = "Browser-Channel";
    public static final String CHANNEL_DELETE = "Browser-Channel-Delete";
    
    /**
     * Keys are raw page attribute values. The "" key also sends an empty page attribute to
     * Default, and pages that are not listed keep their value.
     */
    public static Hashtable MAPPED_PAGE = new Hashtable();
    static 
    {
        MAPPED_PAGE.put("com.other.MainMenu", "selroria.mobile.MobileMainMenu");
        MAPPED_PAGE.put("com.other.ViewBug", "selroria.mobile.MobileViewBug");
        MAPPED_PAGE.put("com.other.ModifyBug", "selroria.mobile.MobileModifyBug");
        MAPPED_PAGE.put("com.other.NewBug", "selroria.mobile.MobileNewBug");
        
        MAPPED_PAGE.put("com.other.Default", "selroria.mobile.Default");
        MAPPED_PAGE.put("", "selroria.mobile.Default");
    }

    /**
     * Matched as case-sensitive substrings, so a user agent such as "Mozilla/5.0 (Windows CE)"
     * matches through its "Windows CE" part.
     */
    public static Vector USERAGENT;
    static
    {
        USERAGENT = new Vector();
        USERAGENT.addElement("BlackBerry");
        USERAGENT.addElement("Opera Mini");
        USERAGENT.addElement("Windows CE");
        USERAGENT.addElement("PalmSource");
    }
    
    public MobileController()
    {
        mInstance = this;
        hookup();
    }

    public static MobileController getInstance()
    {
        if (mInstance == null)
        {
            // The constructor stores itself in mInstance, so the result of new is not kept here.
            new MobileController();
        }
        return mInstance;
    }

    ////////////////////
    
    private void hookup()
    {
        HookupManager hm = HookupManager.getInstance();
        // The hookup is linked by class and method name string, so renaming processStartHookup or
        // changing its (Request, Object) parameters breaks the link without any compile error.
        hm.addHookup("com.other.HttpHandler.processStart", MobileController.class, "processStartHookup");
    }    

    
    ////////////////////
    
    public static void processStartHookup(Request req, Object obj)
    {
        Properties props = ContextManager.getGlobalProperties(0);
        // A missing property, or any value other than the string "1", leaves every request
        // unchanged.
        if (!"1".equals(props.get("useMobile")))
        {
            return;
        }
        
        // Requests with no UserAgent entry in mCurrent are never remapped.
        String userAgent = (String)req.mCurrent.get("UserAgent");
        if (userAgent != null)
        {
            boolean found = false;
            for (int c=0; c<USERAGENT.size(); c++)
            {
                if (userAgent.indexOf((String)USERAGENT.elementAt(c)) >= 0)
                {
                    found = true;
                }
            }
            if (found)
            {
                // The page is read as an attribute but written into mCurrent. For example, a
                // matching device asking for com.other.ViewBug gets selroria.mobile.MobileViewBug.
                String page = req.getAttribute("page") ;
                if (page != null)
                {
                    if (MAPPED_PAGE.get(page) != null)
                    {
                        req.mCurrent.put("page", MAPPED_PAGE.get(page));
                    }
                }
            }
        }        
    }

    ////////////////////

    public static String getConf(String key)
    {
        // Returns null when the key is absent.
        return (String)MobileController.getInstance().mConfig.get(key);
    }
    
    public static int getConfInt(String key)
    {
        String val = (String)MobileController.getInstance().mConfig.get(key);
        try
        {
            // A missing key gives parseInt(null), which throws NumberFormatException; it is
            // reported and 0 is returned, so an unset mdsPort becomes port 0.
            return Integer.parseInt(val);
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
        return 0;
    }

    
    ////////////////////
    
    // push type and push headers all according to the BrowserPush documentation
    public static void pushPage(String content, String email)
    {
        Hashtable conf = MobileController.getInstance().mConfig;
        // The arguments must follow the long overload's parameter order, and because nearly all of
        // them are Strings the compiler will not catch a swap.
        pushPage(
            getConf("mdsHostName"),
            getConfInt("mdsPort"),
            email,
            getConf("channelID"),
            getConf("contentURLString"),
            getConf("pushType"),
            getConf("pushTitle"),
            getConf("unreadIconUrl"),
            getConf("readIconUrl"),
            getConf("pushReliability"),
            getConf("notifyUrl"),
            content
            );
    }
    
    public static void pushPage(String mdsHostName, int mdsPort, String email, String channelID, String contentUrlString, String pushType, String pushTitle, String unreadIconUrl, String readIconUrl, String pushReliability, String notifyUrl, String content)
    {
        
        try
        {
            // The id is the current time in milliseconds plus a fixed suffix, so it changes from
            // call to call except within the same millisecond.
            String pushID = ""+(System.currentTimeMillis())+"@rim.com";
            // Create the URL of the MDS server and open a connection.
            URL mdsUrl = new URL("http", mdsHostName, mdsPort, "/push?DESTINATION="+email+"&PORT=7874&REQUESTURI=/");
            // openConnection does not connect yet, and every header below must be set before
            // getOutputStream connects, because HttpURLConnection rejects header changes once it
            // is connected.
            HttpURLConnection mdsConn = (HttpURLConnection)mdsUrl.openConnection();
            
            // Set up HTTP request headers per the Browser Push specification
            mdsConn.setRequestProperty("Content-Location", contentUrlString);
            mdsConn.setRequestProperty("X-Rim-Push-Title", pushTitle);
            mdsConn.setRequestProperty("X-Rim-Push-Type", pushType);
            mdsConn.setRequestProperty("X-Rim-Push-ID", pushID);
            // pushType must not be null, since equals is called on it here.
            if (pushType.equals(CHANNEL)||pushType.equals(CHANNEL_DELETE))
            {
                mdsConn.setRequestProperty("X-Rim-Push-Channel-ID", channelID);
                if (pushType.equals(CHANNEL))
                {
                    mdsConn.setRequestProperty("X-Rim-Push-Unread-Icon-URL", unreadIconUrl);
                    mdsConn.setRequestProperty("X-Rim-Push-Read-Icon-URL", readIconUrl);
                }
            }
            mdsConn.setRequestProperty("X-Rim-Push-Reliability", pushReliability);
            mdsConn.setRequestProperty("X-Rim-Push-NotifyURL", notifyUrl);
            
            // All push requests use the HTTP POST method
            try
            {
                mdsConn.setRequestMethod("POST");
            }
            catch (ProtocolException e)
            {
                // ProtocolException is an IOException, but it is rethrown as a RuntimeException,
                // so the outer IOException handler does not see it.
                throw new RuntimeException("Error setting request method: "+ e.getMessage());
            }
            // Turn off user interaction
            mdsConn.setAllowUserInteraction(false);
            mdsConn.setDoInput(true);
            // Channel-delete pushes send headers only; every other type writes content as the
            // body.
            if (pushType.equals(CHANNEL_DELETE))
                // Don't send request data in output stream for Channel Delete
                mdsConn.setDoOutput(false);
            else  {
                // For all other push types, send data in output stream
                mdsConn.setDoOutput(true);
                mdsConn.setRequestProperty("Content-Type", "text/html");
    
                // Get the output stream for writing request data
                OutputStream os = mdsConn.getOutputStream();
    
                // Write the content into the request data stream
                os.write(AttachmentDescriptor.getByteArray(content));
            }
    
    
            // Establish connection to the MDS server
            System.out.println("Connecting to "+mdsHostName+':'+mdsPort);
            // In the body branch getOutputStream has already connected and this call has no
            // effect; it opens the connection only for CHANNEL_DELETE.
            mdsConn.connect();
    
            // Check response code from the MDS server
            int rescode = mdsConn.getResponseCode();
    
            // Only 200 counts as success; for example, a 202 throws a RuntimeException carrying
            // the code and message, and that exception passes through the IOException handler
            // below.
            if (rescode == 200)
                System.out.println("Pushed page to the handheld.");
            else
                throw new RuntimeException("Cannot push data; received bad response code from Mobile Data Service: " +
                    rescode+", "+mdsConn.getResponseMessage());
    
        }
        catch (IOException ex)
        {
            // The I/O failure is both reported and rethrown, so callers still see that the push
            // failed.
            ExceptionHandler.handleException(ex);
            throw new RuntimeException("Cannot push page: "+ex.toString());
        }        
    }
}
