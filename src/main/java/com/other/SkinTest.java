package com.other;

import java.util.Properties;

/**
* this action class previews a skin by showing the main menu with it
*/
public class SkinTest implements Action
{

    /**
    * process method called by HttpHandler
    * @param req a struct containing the Http request information
    */
    public void process(Request req)
    {
         // The user type picks which header and footer variants are set below; a type that is
         // neither admin nor read-only keeps only the user variants.
         String login = req.getAttribute("login");
         String type = Login.getUserType(req,login,ContextManager.getContextId(req));

         // Each placeholder names the previewed skin, e.g. skinNo "3" gives "<SUB
         // SKIN3_MENUFOOTER>".
         req.mLongTerm.put("MENUFOOTER","<SUB SKIN"+req.mCurrent.get("skinNo")+"_MENUFOOTER>");
         req.mLongTerm.put("HEADER2","<SUB SKIN"+req.mCurrent.get("skinNo")+"_USERHEADER2>");
         req.mLongTerm.put("FOOTER2","<SUB SKIN"+req.mCurrent.get("skinNo")+"_USERFOOTER2>");

         if(Login.ADMINSTRING.equals(type))
         {
             req.mCurrent.put("HEADER2","<SUB SKIN"+req.mCurrent.get("skinNo")+"_ADMINHEADER2>");
             req.mCurrent.put("FOOTER2","<SUB SKIN"+req.mCurrent.get("skinNo")+"_ADMINFOOTER2>");
         }
         else if(Login.READONLYSTRING.equals(type))
         {
             req.mCurrent.put("HEADER2","<SUB SKIN"+req.mCurrent.get("skinNo")+"_READONLYHEADER2>");
             req.mCurrent.put("FOOTER2","<SUB SKIN"+req.mCurrent.get("skinNo")+"_READONLYFOOTER2>");

         }

         // temporarily switch the global skin while the main menu is rendered
         Properties props = ContextManager.getGlobalProperties(req);
         // The current global skin, or "1" when none is set, is saved so it can be put back after
         // rendering.
         String skinNo=props.getProperty("skinNo", "1");
         props.put("skinNo", req.mCurrent.get("skinNo"));

         req.mCurrent.put("page","com.other.MainMenu");
         HttpHandler.getInstance().processChain(req);

         props.put("skinNo", skinNo);
   }

}
