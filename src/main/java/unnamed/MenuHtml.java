/*
 * Renders a configuration hashtable as an HTML list whose items carry delete, edit and reorder
 * links, and applies those link actions when a request comes back. buildMenu writes each entry's
 * links with category, action and key parameters, and handleSortAction reads those same
 * parameters, changes the hashtable and saves it through ConfigInfo under the given name. The
 * SORTORDER entry is never listed but is written directly on a sort-order update. Literal <SUB
 * ...> tokens are written into the output unchanged.
 */
package unnamed;

import com.other.ConfigInfo;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.Request;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class builds the html for a dropdown menu.  See com.other.DropdownHashtable.java for
 * additional information.
 *
 */

public class MenuHtml {

/**
 * Empty names become "no name" and commas become spaces, so "a,b" yields "a b"; a null argument
 * throws.
 */
public static String normalizeName(String sName) {
   if (sName.length() == 0)
      sName += "no name";
   sName = sName.replace(',', ' ');
   return sName;
}

public static String escapeHtml(String sText) {

	// Each character is checked on its own: double quote, >, < and & become entities, so a<b&c
	// becomes a&lt;b&amp;c, while single quotes pass through unchanged.
	StringBuffer sbOut = new StringBuffer("");
	char c;
	for (int i=0; i<sText.length(); i++) {
	  c = sText.charAt(i);
	  if (c == '"')
	    sbOut.append("&quot;");
	  else if (c == '>')
		sbOut.append("&gt;");
	  else if (c == '<')
		sbOut.append("&lt;");
	  else if (c == '&')
		sbOut.append("&amp;");
	  else
		sbOut.append(c);
	}
	return sbOut.toString();
}

public void handleSortAction(Request request, Hashtable ht, String sHashtableName) {

   String sKey, sAction;

   try {

	   String sSortOrderUpdate = request.getAttribute("SORTORDERUPDATE");
	   // A non-empty SORTORDERUPDATE attribute takes precedence, and key and action are then
	   // ignored for this request.
	   if (sSortOrderUpdate != null && sSortOrderUpdate.length() > 0) {
		   ht.put("SORTORDER", request.getAttribute("SORTORDER"));
		   ConfigInfo.getInstance(0).updateHashtable(sHashtableName, ht);

	   } else {
			sKey = request.getAttribute("key");
			sAction = request.getAttribute("action");

			// The literal comes first in each comparison, so a missing action matches no branch
			// and nothing is saved.
			if ("delete".equals(sAction)) {
				// Remove the element
				ht.remove(sKey);
				// Hashtable.remove throws NullPointerException on a null key, and the catch below
				// handles it.
				ConfigInfo.getInstance(0).updateHashtable(sHashtableName, ht);

			} else if ("moveup".equals(sAction)) {
				// Move the element up
				  if (ht instanceof DropdownHashtable) {
					 ((DropdownHashtable)ht).moveup(sKey);
					 // The save sits inside the instanceof check, so a plain Hashtable is neither
					 // reordered nor saved for move actions.
					 ConfigInfo.getInstance(0).updateHashtable(sHashtableName, ht);
				  }

			} else if ("movedown".equals(sAction)) {
			  // Move the element down
			  if (ht instanceof DropdownHashtable) {
				 ((DropdownHashtable)ht).movedown(sKey);
				 ConfigInfo.getInstance(0).updateHashtable(sHashtableName, ht);
			  }

			} else if ("movetop".equals(sAction)) {
			  // Move the element to the top
			  if (ht instanceof DropdownHashtable) {
				 ((DropdownHashtable)ht).movetop(sKey);
				 ConfigInfo.getInstance(0).updateHashtable(sHashtableName, ht);
			  }

			} else if ("movebottom".equals(sAction)) {
			  // Move the element to the bottom
			  if (ht instanceof DropdownHashtable) {
				 ((DropdownHashtable)ht).movebottom(sKey);
				 ConfigInfo.getInstance(0).updateHashtable(sHashtableName, ht);
			  }
			}
		}

   } catch (Exception e) {
		// Any failure, including one raised while saving, goes to the handler, and the method
		// returns normally.
		ExceptionHandler.handleException(e);
   }
}

/**
 * Build a dropdown menu.
 *
 * @param ht dropdown menu hashtable.
 */
public String buildMenu(Hashtable ht, String sHashtableName) {
	return buildMenu(ht, sHashtableName, null, null, false);
}

public String buildMenu(Hashtable ht, String sHashtableName, String sUrl, String sEditDisplayName) {
	return buildMenu(ht, sHashtableName, sUrl, sEditDisplayName, false);
}

public String buildMenu(Hashtable ht, String sHashtableName, String sUrl, String sEditDisplayName, boolean bShowValue) {
   StringBuffer sbOut = new StringBuffer("<ul>");
   // Items appear in the hashtable's key enumeration order, which for a plain Hashtable is not
   // insertion order.
   Enumeration e = ht.keys();
   Object objectKey;
   String sKey;
   Object value;
   while (e.hasMoreElements()) {
	  objectKey = e.nextElement();
	  value = ht.get(objectKey);
	  sKey = objectKey.toString();
	  if (!"SORTORDER".equals(sKey)) {
		 // For the USERS table the value is shown instead of the key and is cast to String, so a
		 // non-string value throws ClassCastException.
		 if (sHashtableName.equals(ConfigInfo.USERS))
			 sbOut.append("<li>" + escapeHtml((String)value));
		 else
			 sbOut.append("<li>" + escapeHtml(sKey));
		 if (bShowValue)
			 sbOut.append("=" + escapeHtml(String.valueOf(value)));
		 // Keys are URL-encoded inside links, whereas sHashtableName is inserted as given.
		 sbOut.append(" [ <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + sHashtableName + "&action=delete&key=" + StringEncoder.encode(sKey) + "\"><SUB sDelete></a> ]");
		 if (sUrl != null) {
			 // The edit link is left out when the global default handler property equals
			 // "com.other.Install".
			 Object installHandler = com.other.ContextManager.getGlobalProperties(0).get("com.other.HttpHandler.default");
			 if (installHandler == null || !installHandler.equals("com.other.Install"))
				 sbOut.append(" [ <A HREF=\"<SUB URLADD>&page=" + sUrl + "&category=" + sHashtableName + "&key=" + StringEncoder.encode(sKey) + "\">" + sEditDisplayName + "</a> ]");
		 }
		 // Each of the four links carries one of the actions that handleSortAction recognises.
		 sbOut.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + sHashtableName + "&action=moveup&key=" + StringEncoder.encode(sKey) + "\"><IMG SRC=\"com/other/up_black.gif\" border=0 align=absbottom ALT=\"<SUB sImgMoveUp>\"></a>"
		 			  + " <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + sHashtableName + "&action=movedown&key=" + StringEncoder.encode(sKey) + "\"><IMG SRC=\"com/other/down_black.gif\" border=0 align=absbottom ALT=\"<SUB sImgMoveDown>\"></a>"
		 			  + " <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + sHashtableName + "&action=movetop&key=" + StringEncoder.encode(sKey) + "\"><IMG SRC=\"com/other/top_black.gif\" border=0 align=absbottom ALT=\"<SUB sImgMoveTop>\"></a>"
					  + " <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + sHashtableName + "&action=movebottom&key=" + StringEncoder.encode(sKey) + "\"><IMG SRC=\"com/other/bottom_black.gif\" border=0 align=absbottom ALT=\"<SUB sImgMoveBottom>\"></a>");
		}
   }
   sbOut.append("</ul>");
   return sbOut.toString();
}

}
