/*
 * Finishes installation by creating the users gathered on the earlier pages, writing server
 * settings taken from the chosen template, rebuilding context 0, and leaving install mode. User
 * rows and the template name come from request attributes, and activeModules comes from long-term
 * storage. The server settings are written twice: once with the default-page key removed, before
 * the managers are reset, and once after the new context is initialised, with the default page put
 * back. The request then ends on the Logout page.
 */
package com.other;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

public class FitInstallFinal implements SecurityOverride, Action
{
   @Override
   public void process (Request req)
   {
      // mInstallMode is cleared near the end of this method, so a repeated submission stops here
      // and no users are added again.
      if (!BugTrack.mInstallMode) { // The installation has already been completed
         req.mCurrent.put ("page", "com.other.error");
         req.mCurrent.put ("errorMessage", "Installation has already been completed");
         return;
      }

      //  create the users
		
      ConfigInfo ci = ContextManager.getConfigInfo (0); // We stuff it at the highest level which is zero
      BugManager bm = ContextManager.getBugManager (0);
      Hashtable existingUserTable = ci.getHashtable (ConfigInfo.USERS);
			
      // Handles up to nine user rows, numbered 1 to 9, matching the rows FitInstallUsers collects.
      for (int c = 1; c < 10; c++) {
			
         String key = req.getAttribute ("key" + c);
         String password = req.getAttribute ("password" + c);
         String userType = req.getAttribute ("userType" + c);
         // Row 1 is always made an administrator, whatever userType was submitted.
         if (c == 1) {
            userType = "admin";
         }

         String userTag = req.getAttribute ("usertag" + c);
         String emailAddress = req.getAttribute ("emailAddress" + c);
         
		   // Rows with an empty key are skipped, so blank rows on the form create no user.
		   if (key.length () > 0) {
			
             new AdminUsers ();

             String[] groups =
             {Group.MASTERGROUP};
			
             AdminUsers.addUser (req, existingUserTable, key, password, userTag, emailAddress, userType, groups, null, bm);
         }
      }
		
      Properties props = new Properties ();
      try {
         // If the template cannot be opened or has no server.cfg, the error is logged and props
         // stays empty, so only the keys set below are written.
         ZipReader zr = ZipReader.getPrivateZipReader ("templates/" + req.getAttribute ("installTemplate"));
         props.load (zr.readFile ("server.cfg"));
      }
      catch (Exception ex) {
         ExceptionHandler.handleException (ex);
      }
		
      String template = req.getAttribute ("installTemplate");
      props.put ("Context0TemplateFile", template);
      
      if (req.mLongTerm.get ("activeModules") != null) { // Come from filled out FitInstallTemplate page
         props.put ("ActiveModules", (String) req.mLongTerm.get ("activeModules"));
      }
      
      // The default-page key is left out of the first write and is only put back at the end, after
      // the context has been rebuilt.
      props.remove ("com.other.HttpHandler.default");
      // Picks the stylesheet from the template file name; for example, helpdesktemplate.jar gives
      // yellowNav.css, and any name not listed gives blueNav.css.
      if (template.equals ("bugtracktemplate.jar")) {
         props.put ("styleName", "stylesheets/megaNav/grayNav.css"); 
      } 
      else if (template.equals ("ftstemplate.jar")) {
         props.put ("styleName", "stylesheets/megaNav/grayNav.css");
      } 
      else if (template.equals ("helpdesktemplate.jar")) {
             props.put ("styleName", "stylesheets/megaNav/yellowNav.css");
      } 
      else if (template.equals ("knowledgetemplate.jar")) {
         props.put ("styleName", "stylesheets/megaNav/greenNav.css");
      }
      else if (template.equals ("projecttracktemplate.jar")) {
         props.put ("styleName", "stylesheets/megaNav/orangeNav.css");
      }
      else {
         props.put ("styleName", "stylesheets/megaNav/blueNav.css"); // We'll default to blue for everything else
      }
      
      try {
         // Stores the template-derived settings before the managers are reset below.
         ci.updateHashtable (ConfigInfo.SERVER, props); //  update the server settings
      }
      catch (IOException e) {
            ExceptionHandler.handleException (e);
      }
      
      ContextManager.getInstance ().setGlobalProperties ();
		
 		ContextManager cm = ContextManager.getInstance ();
		ContextManager manager = cm;
		// Clears the cached contexts, bug managers and config so that getInstance below builds
		// them afresh with the new settings.
		ContextManager.reset (); // Get rid of all the possible contexts 
		BugManager.reset ();
		ConfigInfo.reset ();
		BugTrack.initializeModules (); // sets initializing modules
		cm = ContextManager.getInstance ();
		Context newContext = cm.getContext (0);
		newContext.mContextId = 0;
		newContext.mContextTemplate = req.getAttribute ("installTemplate");
		// If no template was given, the new context is initialised with no template and no zip
		// reader.
		if (newContext.mContextTemplate != null && newContext.mContextTemplate.length () > 0) {
			try {
				newContext.mZipReader = ZipReader.getPrivateZipReader ("templates/" + newContext.mContextTemplate);
				ZipReader.getInstance ().addJar ("templates/" + newContext.mContextTemplate);
			}
			catch (Exception ex) {
				ExceptionHandler.handleException (ex);
				newContext.mContextTemplate = null;
				newContext.mZipReader = null;
			}
		}
		
		newContext.init ();		
		ContextManager.getInstance ().setGlobalProperties ();
		// From here on the install guard at the top of this method rejects further calls.
		BugTrack.mInstallMode = false;
      
      String defLogin = ServerConstants.DEFAULTPAGE; // Get the default page & put it in the server settings
      HttpHandler.getInstance ();
      HttpHandler.mDefault = defLogin;

		// props still holds the earlier template settings, so the second write keeps them and adds
		// the default page.
		props.put ("com.other.HttpHandler.default", defLogin);
		
		try {
			ci.updateHashtable (ConfigInfo.SERVER, props); //  update the server settings
		}
		catch (IOException e) {
			ExceptionHandler.handleException (e);
		}
		
		ContextManager.getInstance ().setGlobalProperties ();			
      // Ends the install by sending the request on to the Logout page.
      req.mCurrent.put ("page", "com.other.Logout");
      HttpHandler.getInstance ().processChain (req);
   }
}
