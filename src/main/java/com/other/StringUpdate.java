/*
 * Builds an HTML table of language strings for an edit page. process walks the original-language
 * keys in sorted order and keeps those starting with "s", plus those starting with "r" when the
 * license is registered. buildEntryRow turns each kept key into a row with an Edit link. The
 * finished table is stored under "StringTable" in the request's current map.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;


// ===========================================================
public class StringUpdate implements Action
// ===========================================================
{
  // ---------------------
  private String buildEntryRow(Hashtable cfgStrings, String key, String value)
  // ---------------------
  {
    StringBuffer lRet = new StringBuffer("");
    lRet.append("<tr><td><A HREF=\"<SUB URLADD>&page=com.other.EditString&key=" + key + "\">Edit</A>");
    // An entry in the extended table means the key has an override, so that value is shown instead
    // and a Reset link is offered.
    if(cfgStrings.get(key) != null)
    {
      lRet.append(" | <A HREF=\"<SUB URLADD>&page=com.other.ResetString&key=" + key + "\">Reset</A>");
      value = (String)cfgStrings.get(key);
    }
    lRet.append(" " + key + "</td><td>");

    // Only angle brackets are escaped; ampersands and quotes pass through unchanged.
    for(int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if(c == '<')
        lRet.append("&lt;");
      else if(c == '>')
        lRet.append("&gt;");
      else
        lRet.append(c);
    }

    lRet.append("</td></tr>");
    return(lRet.toString());
  }

  // ------------------------
  public void process(Request request)
  // ------------------------
  {
    // Build the table of editable configuration strings

    StringBuffer sb = new StringBuffer("<table>");
    Hashtable cfgStrings = ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.ORIG_LANG);
    Hashtable cfgExtStrings = ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.LANG + ConfigInfo.baseLanguage);

    Enumeration keys = new SortedEnumeration(cfgStrings.keys());

    while(keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      String value = (String)cfgStrings.get(key);

      // A key with any other first letter gets no row.
      if(key.indexOf("s") == 0)
      {
        sb.append(buildEntryRow(cfgExtStrings, key, value));
      }
      else
      if((key.indexOf("r") == 0) && License.getInstance().isRegistered())
      {
        // Strings starting with "r" are only listed when licensed.

        sb.append(buildEntryRow(cfgExtStrings, key, value));
      }
    }
    sb.append("</table>");

    request.mCurrent.put("StringTable", sb.toString());
  }
}
