/*
 * Checks the administrator row of the install users form, then copies all nine user rows into
 * long-term storage for FitInstallFinal. It also builds an HTML table that shows each non-empty
 * row without its password. If validation fails, the request stays on this page with an error
 * message.
 */
package com.other;

public class FitInstallUsers implements Action, SecurityOverride
{

   @Override
   public void process (Request req)
   {
      // validate the fields
      // If they don't validate, then take them back to the users page.	
	
      String key1 = (String) req.mCurrent.get ("key1");
      String password1 = (String) req.mCurrent.get ("password1");
      String retype1 = (String) req.mCurrent.get ("retype1");

      // Row 1 is the administrator and must have both a name and a password.
      if (key1 == null || key1.length () == 0 || password1 == null || password1.length () == 0) {
         req.mCurrent.put ("page", "com.other.FitInstallUsers");
         req.mCurrent.put ("errorMessage", "Missing mandatory fields: User Name and Password for administrator.");
         return;
      }
      
      // A missing retype1 never equals the password, so it is reported as a mismatch.
      if (!password1.equals (retype1)) {
         req.mCurrent.put ("page", "com.other.FitInstallUsers");
         req.mCurrent.put ("errorMessage", "<SUB sInstallPasswordMismatch>");
         return;
      }
      
      String[] fieldList =
      {"userType", "key", "password"};
      StringBuffer sb = new StringBuffer ("<table>");
      boolean output = false;

      for (int c = 1; c < 10; c++) {
         // A row is shown only when its key is non-empty; its password is copied to long-term
         // storage only in that case.
         if (req.getAttribute ("key" + c).length () > 0) {
            req.mLongTerm.put ("password" + c, req.mCurrent.get ("password" + c));
            output = true;
            sb.append ("<tr>");
         }
         else {
            output = false;
         }

         for (int d = 0; d < fieldList.length; d++) {
            String val = (String) req.mCurrent.get (fieldList[d] + c);
            // Password cells are never written to the table, and the type cell of row 1 is fixed
            // to "admin", which is the type FitInstallFinal forces for that row.
            if (output && !fieldList[d].equals ("password")) {
               if (c == 1 && d == 0) {
                  sb.append ("<td>admin</td>");
               }
               else {
                  sb.append ("<td>" + escapeHtml (val) + "</td>");
               }
            }
            // Non-null values are kept for every row, shown or not, so FitInstallFinal can read
            // them.
            if (val != null) {
               req.mLongTerm.put (fieldList[d] + c, val);
            }
         }
         if (output) {
            sb.append ("</tr>"); 
         }
      }

      sb.append ("</table>");
      req.mCurrent.put ("userTable", sb.toString());
      
      req.mCurrent.put ("page", "com.other.FitInstallFinal");
   }

   /**
    * Replaces the five HTML-special characters with entities, for example "a<b" becomes "a&lt;b";
    * null input gives null.
    */
   private static String escapeHtml (String s)
   {
      if (s == null) {
         return null;
      }
      StringBuffer out = new StringBuffer (s.length ());
      for (int i = 0; i < s.length (); i++) {
         char ch = s.charAt (i);
         switch (ch) {
            case '<': out.append ("&lt;"); break;
            case '>': out.append ("&gt;"); break;
            case '&': out.append ("&amp;"); break;
            case '"': out.append ("&quot;"); break;
            case '\'': out.append ("&#39;"); break;
            default: out.append (ch);
         }
      }
      return out.toString ();
   }
}
