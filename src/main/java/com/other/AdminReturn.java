/*
 * Admin page for return messages: named subject and body texts held by the BugManager and listed
 * in the RETURN_MESSAGES config hashtable. An add creates or overwrites the message named by key,
 * stores it and records its name; an edit loads one message into the form. getHtmlTemplateOptions
 * builds the template dropdown from .htm files in the rmTemplates directory and marks the
 * message's current template.
 */
package com.other;

import java.io.File;
import java.util.Hashtable;

public class AdminReturn extends GenericAdmin implements Action
{
   public void process(Request r)
   {
      if (r.mLongTerm.get("ADMIN") == null)
      {
         r.mCurrent.put("page", "com.other.error");
         r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
         return;
      }

      AdminMenu.getAdminSelectMenu(r);
      ConfigInfo ci = ContextManager.getConfigInfo(r);
      BugManager bm = ContextManager.getBugManager(r);

      String hashName = ConfigInfo.RETURN_MESSAGES;
      Hashtable h = ci.getHashtable(hashName);
      ReturnMessage rm = null;

      String action = r.getAttribute("action");

      handleSort(r, h, hashName);

      try
      {
	 if ("add".equals(action))
         {
            if (r.mCurrent.get("add") != null)
	    {
               // An existing message with the same key is overwritten, so add also saves an edited
               // message.
               rm = bm.getReturnMessage(r.getAttribute("key"));
               if (rm == null)
               {
                  rm = new ReturnMessage();
               }

	       if (rm != null)
	       {
                  rm.mName = r.getAttribute("key");
                  rm.mSubject = r.getAttribute("subject");
                  rm.mMessage = r.getAttribute("message");
		  // The checkbox counts as set whenever its field is present in the request.
		  rm.mAddSecurityString = r.mCurrent.get("addSecurityString") != null;
                  rm.mHtmlTemplate = r.getAttribute("htmltemplate");
                  bm.storeRet(rm);
                  bm.addReturnMessage(rm);
		  h.put(rm.mName, rm.mName);
		  ci.updateHashtable(ConfigInfo.RETURN_MESSAGES, h);
	       }
               // rm is cleared so the template dropdown shows no selection after a save.
               rm = null;
	    }
	 }
	 else if ("edit".equals(action))
         {
            rm = bm.getReturnMessage((String)r.mCurrent.get("key"));
            if (rm != null)
	    {
               r.mCurrent.put("origKey", rm.mName);
               r.mCurrent.put("origMessage", "<FBTNOSUB>" + rm.mMessage + "</FBTNOSUB>");
               r.mCurrent.put("origSubject", "<FBTNOSUB>" + rm.mSubject + "</FBTNOSUB>");
               if (rm.mAddSecurityString)
               {
                  r.mCurrent.put("addSecurityStringChecked", "CHECKED");
               }
	    }
            // rm is not nulled for template dropdown
	 }
      }
      catch (Exception e)
      {
         ExceptionHandler.handleException(e);
      }

      r.mCurrent.put("templateoptions", getHtmlTemplateOptions(rm));

      DropdownHashtable dh = (DropdownHashtable)h;
      String existing = generateExisting(h, hashName, "com.other.AdminReturn&action=edit",
					 "<SUB sEditReturnMessage>");
      r.mCurrent.put("existing", existing);
      r.mCurrent.put("menu", dh.getDropdown(""));

      int val = dh.getSortOrder();
      r.mCurrent.put("sort" + val + "checked", "checked");
   }

   public static String getHtmlTemplateOptions(ReturnMessage rm)
   {
      String current = null;
      if (rm != null)
      {
         current = rm.mHtmlTemplate;
      }

      // The path is relative, so it resolves against the process working directory.
      String templateDir = "rmTemplates/";
      StringBuffer templateList = new StringBuffer();

      try
      {
         File f = new File(templateDir);
         String names[] = f.list();
         // File.list returns null for a missing or unreadable directory, which yields an empty
         // option list.
         if(names == null)
         {
            return "";
         }

         for (int c = 0; c < names.length; ++c)
         {
            // Any name containing .htm in any case matches, so .html files count too; options keep
            // File.list order.
            if (names[c].toLowerCase().indexOf(".htm") != -1)
            {
               String selected = "";
                  if (names[c].equals(current))
                  {
                     selected = " SELECTED";
                  }
               templateList.append("<OPTION " + selected + ">" + names[c]);
            }
         }
      }
      catch (Exception ex)
      {
         ExceptionHandler.handleException(ex);
      }

      return templateList.toString();
   }
}
