/*
 * Extends the base server install by forcing fixed server settings in config context 0, then
 * forwarding to InstallUsers. On failure it reports the message in bold and returns to the Install
 * page.
 */
package selroria.fit;

import com.other.ConfigInfo;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;

import java.util.Hashtable;

/** Runs the base server install, then applies a simplified Server config section */

public class InstallServer extends com.other.InstallServer
{
	/** does actions here */
	public void process( Request req)
	{
		// The base install runs before the server hashtable is read and updated.
		super.process(req);

		try
		{
			Hashtable h = ConfigInfo.getInstance(0).getHashtable(ConfigInfo.SERVER);
			h.put("disableVer", "1");
			h.put("disableArea", "1");
			h.put("skinNo", "5");
			h.put("styleName", "tabWideBlueCells.css");
			ConfigInfo.getInstance(0).updateHashtable(ConfigInfo.SERVER, h);
			req.mCurrent.put("page", "selroria.fit.InstallUsers" );
			HttpHandler.getInstance().processChain( req );
		}
		catch(Exception e)
		{
			req.mCurrent.put("ERROR","<b>" + e.getMessage() + "</b>" );
			req.mCurrent.put("page", "selroria.fit.Install" );
			ExceptionHandler.handleException( e );
		}
	}
}
