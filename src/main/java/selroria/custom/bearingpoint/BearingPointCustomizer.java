/*
 * Customizes menus and filter display for the skin "SKIN99" by plugging static methods into named
 * hook points of the host application. init registers those hooks and loads menuconfig.cfg from
 * the working directory into mAlternateMenuConfiguration. In that table each group name maps to a
 * string of tab names, and the NOFILTERS key maps to a Vector of group names. The hook methods
 * then write substitution entries such as BP_FILTERDEF, BP_MENUTABS, SKIN99_FORMS and
 * SKIN99_USERHEADER2 into the session's mLongTerm table. Groups listed under NOFILTERS get the
 * no-filters forms and show the current search query in place of the filter definition.
 */
package selroria.custom.bearingpoint;

import com.other.BugManager;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.Group;
import com.other.HookupManager;
import com.other.Request;
import com.other.SetDefinition;
import com.other.UserProfile;
import com.other.ZipReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class BearingPointCustomizer {

    /**
     * Null until init opens and decodes menuconfig.cfg; addSkin offers the skin only when this is
     * non-null, and customizeMenu throws without it.
     */
    public static Hashtable mAlternateMenuConfiguration = null;

    /**
     * Each construction re-runs init, which registers the hooks and reads the config file again.
     */
    public BearingPointCustomizer() {
        init();
    }

    /**
     * Acts only for skin "SKIN99"; any exception from customizeMenu, including one caused by a
     * missing config, is logged after a leading marker message.
     */
    public static void skinCheck(Request r, Object mySkin) {
        if (mySkin.equals("SKIN99")) {
            try {
                Group g = (Group) r.mLongTerm.get("group");
                customizeMenu(r.mLongTerm, g);
            } catch (Exception ex) {
                ExceptionHandler.handleException(new Exception("Customized Menu Exception follows..."));
                ExceptionHandler.handleException(ex);
            }
        }
    }

    public static void customizeMenu(Hashtable h, Group g) throws Exception {
        boolean filtersOff = checkFiltersOff(g);
        try {
            Vector groups = (Vector) mAlternateMenuConfiguration.get("NOFILTERS");
            filtersOff = groups.contains(g.mGroupName);
        } catch (Exception ex) {
        }

        if (filtersOff) {
            h.put("SKIN99_FORMS", "<SUB SKIN99_FORMSNOFILTERS>");
            h.put("BP_FILTERDEF", "");
        } else {
            h.put("BP_FILTERDEF", "<SUB M_FILTERDEF>");
        }
        // Tab tags are emitted in this fixed order whatever order the group's string lists them
        // in, and each test is a substring match. For example, a string naming the help tab before
        // the main-menu tab still yields the main-menu tag first. A group with no entry gets the
        // skin-5 header instead of custom tabs.
        String tabsString = (String) mAlternateMenuConfiguration.get(g.mGroupName);
        String prefix = "<SUB SKIN99MENU_";
        if (tabsString != null) {
            String tabs = "";
            if (tabsString.indexOf(ConfigInfo.TAB_MAINMENU) >= 0) {
                tabs += prefix + ConfigInfo.TAB_MAINMENU + ">";
            }
            if (tabsString.indexOf(ConfigInfo.TAB_NEWBUG) >= 0) {
                tabs += prefix + ConfigInfo.TAB_NEWBUG + ">";
            }
            if (tabsString.indexOf(ConfigInfo.TAB_EDITPROFILE) >= 0) {
                tabs += prefix + ConfigInfo.TAB_EDITPROFILE + ">";
            }
            if (tabsString.indexOf(ConfigInfo.TAB_FILTERS) >= 0) {
                tabs += prefix + ConfigInfo.TAB_FILTERS + ">";
            }
            if (tabsString.indexOf(ConfigInfo.TAB_REPORTS) >= 0) {
                tabs += prefix + ConfigInfo.TAB_REPORTS + ">";
            }
            if (tabsString.indexOf(ConfigInfo.TAB_CHARTS) >= 0) {
                tabs += prefix + ConfigInfo.TAB_CHARTS + ">";
            }
            if (tabsString.indexOf(ConfigInfo.TAB_LOGOUT) >= 0) {
                tabs += prefix + ConfigInfo.TAB_LOGOUT + ">";
            }
            if (tabsString.indexOf(ConfigInfo.TAB_HELP) >= 0) {
                tabs += prefix + ConfigInfo.TAB_HELP + ">";
            }
            h.put("BP_MENUTABS", tabs);
        } else {
            h.put("SKIN99_USERHEADER2", "<SUB SKIN5_USERHEADER2>");
        }
    }

    /**
     * Returns "1" on every path, and a session without a group is treated as the master group. For
     * a no-filters group the set definition gets the user's default filter if one exists,
     * otherwise an empty FilterStruct, and the displayed search query is cleared. Other groups
     * always get an empty FilterStruct.
     */
    public static String clearFilter(Request req, Object obj) {
        BugManager bm = ContextManager.getBugManager(req);
        Group g = (Group) req.mLongTerm.get("group");
        SetDefinition sd = (SetDefinition) obj;
        if (g == null) {
            g = bm.getGroup(Group.MASTERGROUP);
        }
        UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
        if (checkFiltersOff(g)) {
            if (bm.getFilter(up.mDefFilterId) != null) {
                sd.mFilterStruct = bm.getFilter(up.mDefFilterId);
            } else {
                sd.mFilterStruct = new FilterStruct(bm.mContextId);
            }
            req.mLongTerm.put("BP_FILTERDEF", "");
        } else {
            sd.mFilterStruct = new FilterStruct(bm.mContextId);
        }
        return "1";
    }

    /**
     * False on any exception. That covers no config loaded, a null group, and NOFILTERS still
     * being a String because it held no tokens (for example ",,"), which fails the Vector cast.
     */
    public static boolean checkFiltersOff(Group g) {
        try {
            Vector groups = (Vector) mAlternateMenuConfiguration.get("NOFILTERS");
            return groups.contains(g.mGroupName);
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * For no-filters groups, replaces the filter definition with the current search string and a
     * link back to clearFilter; the search string is escaped because it is placed into HTML.
     */
    public static void searchString(Request req, Object obj) {
        Group g = (Group) req.mLongTerm.get("group");
        if (g == null) {
            BugManager bm = ContextManager.getBugManager(req);
            g = bm.getGroup(Group.MASTERGROUP);
        }
        if (checkFiltersOff(g)) {
            req.mLongTerm.put("BP_FILTERDEF", "<b>Search Query :</b> (" + escapeHtml(req.mCurrent.get("searchString")) + ")<br><A HREF=\"<SUB URLADD>&page=com.other.MainMenu&action=clearFilter\">Clear Search Query</a>");
        }
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;; a null value becomes the text null.
     */
    private static String escapeHtml(Object value) {
        String s = String.valueOf(value);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Works like skinCheck, except a session with no group falls back to the master group and
     * errors are logged without the leading marker.
     */
    public static void sessionTableSkinCheck(Request r, Object mySkin) {
        try {
            Hashtable h = r.mLongTerm;
            if (mySkin.equals("SKIN99")) {
                Group g = (Group) h.get("group");
                if (g == null) {
                    BugManager bm = ContextManager.getBugManager(r);
                    g = bm.getGroup(Group.MASTERGROUP);
                }
                customizeMenu(h, g);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Returns an option tag for the skin list. It is marked selected when the current skin number
     * is "99", listed unselected only when the config was loaded, and otherwise the result is an
     * empty string.
     */
    public static String addSkin(Request r, Object skinNo) {
        String ret = "";
        if (skinNo != null && skinNo.equals("99")) {
            ret += "<option value=99 selected>Bearing Point</option>\n";
        } else {
            if (mAlternateMenuConfiguration != null) {
                ret += "<option value=99>Bearing Point</option>\n";
            }
        }
        return ret;
    }

    public static void init() {
        try {
            ZipReader.getInstance("").addJar("bearingpoint.jar");
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        HookupManager hm = HookupManager.getInstance();

        // Every hook method must declare exactly (Request, Object) for getMethod to find it; a
        // mismatch throws and skips the remaining registrations in this block.
        Class[] args;
        args = new Class[2];
        args[0] = Request.class;
        args[1] = Object.class;
        try {
            hm.addHookup("com.other.Login.skinCheck", BearingPointCustomizer.class.getMethod("skinCheck", args));
            hm.addHookup("com.other.SessionTable.customizeMenu", BearingPointCustomizer.class.getMethod("sessionTableSkinCheck", args));
            hm.addHookup("com.other.MainMenu.clearFilter", BearingPointCustomizer.class.getMethod("clearFilter", args));
            hm.addHookup("com.other.MenuRedirect.searchString", BearingPointCustomizer.class.getMethod("searchString", args));
            hm.addHookup("com.other.AdminServer.addSkin", BearingPointCustomizer.class.getMethod("addSkin", args));
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        BufferedReader br = null;
        boolean menuConfig = false;
        try {
            BugManager.getInstance(0);
            br = BugManager.getProperBufferedReader(new FileInputStream(new File(".", "menuconfig.cfg")), false, false);
            menuConfig = true;
        } catch (Exception ex) {
            // no menuconfig.cfg: the alternate menu stays off
        }
        if (menuConfig) {
            try {
                mAlternateMenuConfiguration = new Hashtable();
                ConfigInfo.getInstance(0);
                mAlternateMenuConfiguration = ConfigInfo.decodeCfgInfo(br, mAlternateMenuConfiguration);
                // NOFILTERS is read as a comma-separated String and split into a Vector of group
                // names that checkFiltersOff searches with contains. For example, "Admins,Guests"
                // becomes [Admins, Guests]; tokens are not trimmed, so "Admins, Guests" would
                // store " Guests" with its leading space.
                String noFilters = (String) mAlternateMenuConfiguration.get("NOFILTERS");
                if (noFilters != null) {
                    Vector groups = new Vector();
                    StringTokenizer st = new StringTokenizer(noFilters, ",");
                    while (st.hasMoreElements()) {
                        groups.addElement(st.nextToken());
                    }
                    if (!groups.isEmpty()) {
                        mAlternateMenuConfiguration.put("NOFILTERS", groups);
                    }
                }
            } catch (Exception ex) {
                ExceptionHandler.appendMessage("BP exception:\n");
                ExceptionHandler.handleException(ex);
            }
        }
    }
}
