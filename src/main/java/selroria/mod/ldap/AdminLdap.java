/*
 * Handles the LDAP admin page: sessions without ADMIN get an error page, otherwise a reload flag
 * rereads the config or a sync flag runs a sync and shows its log. Every config entry is then
 * rendered into an HTML table.
 */
package selroria.mod.ldap;

import com.other.Action;
import com.other.Request;
import com.other.SortedEnumeration;

public class AdminLdap implements Action {
  public void process(Request req) {
    // Returns before touching Ldap, so a non-admin never triggers a reload or a sync.
    if (req.mLongTerm.get("ADMIN") == null) {
      req.mCurrent.put("page", "com.other.error");
      req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
      return;
    }
    Ldap ldap = Ldap.getInstance();
    // Reload is checked first, so a request carrying both flags only reloads.
    if (req.mCurrent.get("reload") != null) {
      ldap.loadConfig();
      req.mCurrent.put("errorMessage", "Config File Reloaded");
    } else if (req.mCurrent.get("sync") != null) {
      String log = ldap.sync(req);
      req.mCurrent.put("syncOutput", "Sync Output: <br><PRE>" + log + "</PRE>");
    }
    StringBuffer configTable = new StringBuffer("<table>");
    // Keys are sorted so the table rows appear in key order.
    SortedEnumeration keys = new SortedEnumeration(ldap.mConfig.keys());
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      String value = (String)ldap.mConfig.get(key);
      configTable.append("<tr><td>" + key + "</td><td>" + value + "</td></tr>");
    }
    configTable.append("</table>");
    req.mCurrent.put("configTable", configTable.toString());
  }
}
