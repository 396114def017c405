/*
 * Marks the request with DISABLEROWHIGHLIGHT set to "_TRUE" whenever the global property
 * disableRowHighlight exists, whatever its value.
 */
package com.other;

import java.util.Properties;

public class FitJavaScript implements Action, SecurityOverride
{
   @Override
   public void process (Request req)
   {
      Properties props = ContextManager.getGlobalProperties (req);

      if (null != props.getProperty ("disableRowHighlight")) {
			req.mCurrent.put ("DISABLEROWHIGHLIGHT", "_TRUE");
      }

   } // process
}
