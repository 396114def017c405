/*
 * Marks the response as JavaScript, adding a charset when one is configured, optionally logs the
 * page mapping, and copies a global ESANOIRLAB flag into the request's current values.
 */
package selroria.custom.esa;

import com.other.Action;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.MyByteArrayOutputStream;
import com.other.Request;
import com.other.SecurityOverride;

import java.util.Properties;

public class EsaResponsePlanJavaScript implements Action, SecurityOverride {

	public EsaResponsePlanJavaScript() {
	}
	
	@Override
	public void process( Request req ) {
		String charset = MyByteArrayOutputStream.getBugCharset();
		if ( charset != null && charset.length() > 0 ) {
			// For a charset of "UTF-8", the header becomes "Content-Type: text/javascript;
			// charset=UTF-8".
			charset = "; charset=" + charset;
		} else {
			charset = "";
		}
		
		if ( ContextManager.getGlobalProperties( 0 )
						.get( "logJsContentType" ) != null ) {
			ExceptionHandler.addMessage( "FAJS JS Content-type for: " 
					+ req.getAttribute( "origPage" ) + "->" + req.getAttribute( "page" ) );
		}		
		
        req.mHttpHeaders.addElement( "Content-Type: text/javascript" + charset );	
        
        Properties props = ContextManager.getGlobalProperties( 0 );
        // Only the key's presence counts; its value is ignored.
        if ( props.get( "ESANOIRLAB" ) != null ) {
        	req.mCurrent.put( "ESANOIRLAB", "1" );
        }
	}

}
