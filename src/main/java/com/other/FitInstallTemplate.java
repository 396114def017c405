/*
 * Saves the chosen template name in long-term storage and joins the selected module names into an
 * activeModules string, then moves on to the users page.
 */
package com.other;

public class FitInstallTemplate implements SecurityOverride, Action
{
   @Override
   public void process (Request req)
   {
      String template = req.getAttribute ("template");
      req.mLongTerm.put ("installTemplate", template);

      // Modules are joined with a trailing space each; for example, {"a","b"} becomes "a b ". With
      // no modules, activeModules is not set.
      String[] modules = req.getAttributes ("module");
      if (modules != null && modules.length > 0) {  // We have at least some
        String ret = ""; // Temp buffer for modules
       
        for (int c = 0; c < modules.length; c++) {
          ret += modules[c] + " ";
        }
        
        req.mLongTerm.put ("activeModules", ret);
      }

      req.mCurrent.put ("page", "com.other.FitInstallUsers");
   } // End of process
}
