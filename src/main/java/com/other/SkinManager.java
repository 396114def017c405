/*
 * Loads menuconfig.cfg from the working directory into a map from group names, plus the special
 * key ALL, to comma-separated token lists. The file is reloaded only when its modification time is
 * later than the last load. customizeMenu blanks the tokens of the first matching group in a
 * session table, and canCreate refuses creation when a CREATE<context> token appears under ALL or
 * any of the user's groups.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SkinManager {
  private static SkinManager mInstance = null;
  public static Hashtable mAlternateMenuConfiguration = null;
  public static final String ALL = "ALL";
  public static final String CREATE = "CREATE";
  /**
   * Holds the clock time of the last successful load, not the file's own time. It starts at zero,
   * so the first call loads any existing file.
   */
  private static long mLastModified = 0;

  public SkinManager() {
    init();
  }

  /**
   * Every call runs init, so each lookup re-checks the file's modification time, and the first
   * call also loads through the constructor.
   */
  public static SkinManager getInstance() {
    if (mInstance == null) 
      mInstance = new SkinManager();
    mInstance.init();
    return mInstance;
  }

  public void customizeMenu(Request req, Vector groups) throws Exception {
    customizeMenu(req.mLongTerm, groups);
  }

  /**
   * Does nothing without a configuration. Only the first group, in order, that has an entry is
   * applied, and each of its tokens is set to " " in h. For example, groups [Users, Admin] with
   * Users="MENU_A,MENU_B" set MENU_A and MENU_B to " ".
   */
  public void customizeMenu(Hashtable h, Vector groups) throws Exception {
    if (mAlternateMenuConfiguration == null || mAlternateMenuConfiguration.isEmpty())
      return;
    Vector menuStrings = new Vector();
    for (int i = 0; i < groups.size(); i++) {
      String menuString = (String)mAlternateMenuConfiguration.get(groups.elementAt(i));
      if (menuString != null) {
        menuStrings.addElement(menuString);
        break;
      }
    }

    if (menuStrings.isEmpty())
      return;

    Hashtable removeHash = new Hashtable();
    for (int i = 0; i < menuStrings.size(); i++) {
      String menuString = (String)menuStrings.elementAt(i);
      StringTokenizer st = new StringTokenizer(menuString, ",");
      while (st.hasMoreTokens()) {
        String s = st.nextToken();
        h.put(s, " ");
      }
    }
  }

  /**
   * Matches the whole string, an item followed by a comma, or the final item. For example,
   * "CREATE1,CREATE2" contains both CREATE1 and CREATE2.
   */
  public boolean menuStringContains(String menuString, String check) {
    return menuString.equals(check) || menuString.indexOf(check + ",") >= 0 || menuString.endsWith(check);
  }

  /**
   * Allows creation when there is no configuration. Otherwise the ALL entry and then every group
   * is checked for CREATE followed by the context, for example CREATE2 for context 2.
   */
  public boolean canCreate(Vector groups, int context) {
    if (mAlternateMenuConfiguration == null || mAlternateMenuConfiguration.isEmpty())
      return true;

    String allString = (String)mAlternateMenuConfiguration.get(ALL);

    if (allString != null && menuStringContains(allString, CREATE + context))
      return false;

    for (int i = 0; i < groups.size(); i++) {
      String menuString = (String)mAlternateMenuConfiguration.get(groups.elementAt(i));
      if (menuString != null && menuStringContains(menuString, CREATE + context))
        return false;
    }

    return true;
  }

  // Subfunctions
  public static Hashtable loadConfigFileIfModified(String name, long lastModified) {
    return loadConfigFileIfModified(name, lastModified, true);
  }

  /**
   * Returns null when the file is missing, unchanged, cannot be opened, or fails to parse. Only
   * parse failures are reported.
   */
  public static Hashtable loadConfigFileIfModified(String name, long lastModified, boolean outputError) {
    File f = new File(".", name);
    if (f.exists() && f.lastModified() > lastModified) {
      BufferedReader br = null;
      boolean found = false;
      try {
        br = BugManager.getProperBufferedReader(new FileInputStream(f), false, false);
        found = true;
      } catch (Exception e) {
      }
      if (found) {
        try {
          Hashtable ret = new Hashtable();
          ret = ConfigInfo.decodeCfgInfo(br, ret);
          br.close();
          return ret;
        } catch (Exception ex) {
          ExceptionHandler.appendMessage("Error loading config file " + name + ":\n");
          ExceptionHandler.handleException(ex);
          return null;
        } finally {
          try {
            br.close();
          } catch (Exception e) {
          }
        }
      }
    }
    return null;
  }

  public void init() {
    // The time is taken before loading, so a file changed during the load has a newer time and is
    // read again on the next check.
    long now = System.currentTimeMillis();
    Hashtable check = loadConfigFileIfModified("menuconfig.cfg", mLastModified);
    if (check != null) {
      mAlternateMenuConfiguration = check;
      mLastModified = now;
    }
  }

}
