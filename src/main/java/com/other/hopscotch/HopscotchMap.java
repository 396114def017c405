/*
 * Marks the request to suppress row highlighting when the global property disableRowHighlight is
 * set, and switches the page to the skin-15 map when skinNo is 15.
 */
package com.other.hopscotch;

import com.other.Action;
import com.other.ContextManager;
import com.other.Request;
import com.other.SecurityOverride;

import java.util.Properties;

public class HopscotchMap implements Action, SecurityOverride
{

    public void process(Request req)
    {
        Properties props = ContextManager.getGlobalProperties(req);
        if (props.getProperty("disableRowHighlight") != null)
            req.mCurrent.put("DISABLEROWHIGHLIGHT","_TRUE");
        if ("15".equals( props.getProperty("skinNo") ) )
        {
            req.mCurrent.put("page","com.other.hopscotch.Skin15HopscotchMap");
        }
    }

}
