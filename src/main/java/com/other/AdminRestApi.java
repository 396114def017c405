/*
 * Admin page for REST API settings held in global properties. On submit, each checkbox present in
 * the form sets its flag to 1 and an absent one removes it. The IP restriction is kept only when
 * non-empty, and the properties are saved to server config and reloaded. The page then shows the
 * current settings, and isRestApiEnabled lets other code test the enable flag.
 */
package com.other;

import java.util.Properties;

/**
  This class allows the administrator to configure the REST API.
 */

public class AdminRestApi implements Action
{

   public AdminRestApi ()
   {
   }


   public void process(Request req)
   {
      try
      {
         if (req.mLongTerm.get("ADMIN") == null)
         {
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
         }

         AdminMenu.getAdminSelectMenu(req);
         Properties props = ContextManager.getGlobalProperties(req);

         if (req.mCurrent.get("submit") != null)
         {
            // Browsers omit unchecked boxes, so absence of the field clears the property.
            if (req.mCurrent.get("enableRestApi") != null)
            {
               props.put("enableRestApi", "1");
            }
            else
            {
               props.remove("enableRestApi");
            }

            if (req.mCurrent.get("restApiSendRedundant") != null)
            {
               props.put("restApiSendRedundant", "1");
            }
            else
            {
               props.remove("restApiSendRedundant");
            }

            if (req.mCurrent.get("restrictRestApiByLogin") != null)
            {
               props.put("restrictRestApiByLogin", "1");
            }
            else
            {
               props.remove("restrictRestApiByLogin");
            }

            String restrict = (String)req.mCurrent.get("restrictRestApiByIp");
            if (restrict != null && restrict.length() > 0)
            {
               props.put("restrictRestApiByIp", restrict);
            }
            else
            {
               props.remove("restrictRestApiByIp");
            }
            
            // Writes the properties to SERVER config, then reloads the global properties from it.
            ContextManager.getConfigInfo(req).updateHashtable(ConfigInfo.SERVER, props);
            ContextManager.getInstance().setGlobalProperties();
         }

         // Checkbox states are read from props after any save, so the form shows what is now
         // stored.
         if (props.get("enableRestApi") != null)
         {
            req.mCurrent.put("enableRestApiChecked", "CHECKED");
         }

         if (props.get("restApiSendRedundant") != null)
         {
            req.mCurrent.put("restApiSendRedundantChecked", "CHECKED");
         }
         
         if (props.get("restrictRestApiByLogin") != null)
         {
            req.mCurrent.put("restrictRestApiByLoginChecked", "CHECKED");
         }

         if (props.get("restrictRestApiByIp") != null)
         {
            req.mCurrent.put("restrictRestApiByIp", props.get("restrictRestApiByIp"));
         }
      }
      catch (Exception e)
      {
         ExceptionHandler.handleException(e);
         req.mCurrent.put("errorMessage", "<SUB sErrorEditingProperties>");
      }
   }

    /**
     * True when enableRestApi has any value; this form only ever stores 1.
     */
    public static boolean isRestApiEnabled(Request r)
    {
        Properties props = ContextManager.getGlobalProperties(r);
        if (props.get("enableRestApi") != null)
        {
            return true;
        }
        return false;
    }

}
