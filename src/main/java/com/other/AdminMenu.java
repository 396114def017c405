/*
 * Builds the admin area's navigation. process() refuses users without ADMIN in their long-term
 * state, adjusts the header when the page is embedded, and adds the simpleBI entry when that
 * global property is set. getAdminSelectMenu() is called by individual admin pages, such as
 * AdminNotify. It reads the current "page" value and builds a right-aligned HTML breadcrumb trail
 * plus a row of related-page links, which it stores under ADMINBREADCRUMBS. Every link text comes
 * from createCrumb(), which looks up the page's label in the static mAdminMenuTable.
 */
package com.other;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * Displays a menu with list of admin pages to access.
 */
public class AdminMenu implements Action {

  /**
   * Fills request values for the admin menu template rather than returning output; the current tab
   * is marked before the permission check, so it is set even when the error page is shown.
   */
  public void process(Request req) {
    MainMenu.setCurrentTab(req, "CURRENT_ADMINMENU");

    // Without an ADMIN entry, the request is redirected to the generic error page, and none of the
    // menu values below are set.
    if (req.mLongTerm.get("ADMIN") == null) {
      req.mCurrent.put("page", "com.other.error");
      req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
      return;
    }

    // With NOHEADER=1, the page is shown inside another frame. The base target makes its links
    // open in the parent frame, and the two header values are blanked to a single space.
    if ("1".equals(req.getAttribute("NOHEADER"))) {
      req.mCurrent.put("HEADEREXTRA", "<base target=\"_parent\" />");
      req.mCurrent.put("HEADER2", " ");
      req.mCurrent.put("sHead", " ");
    }

    // simpleBI's entry is listed only where the server is set up for it, as in the skins' admin menus
    if (ContextManager.getGlobalProperties(0).get("SIMPLEBI") != null) {
      req.mCurrent.put("ADMINSIMPLEBI", "<li>" + createCrumb("selroria.custom.simplebi.AdminSimpleBi", false) + "</li>");
    }
  }

  /**
   * Group headings that line up by index with the rows of mAdminGroupingMenus: heading 0 titles
   * row 0, and so on. Both arrays hold five entries.
   */
  static String[] mAdminGroupings = {"<SUB sAdminGeneralSetup>", "<SUB sAdminFieldLayout>", "<SUB sAdminAdvanced>",
    "<SUB sAdminAnonymousAccess>", "<SUB sMailAdministration>"};

  static String[][] mAdminGroupingMenus = {
    {"com.other.AdminSummary", "com.other.AdminUsers", "com.other.AdminGroup",
      "com.other.AdminServer",
      "com.other.AdminSMTP", "com.other.AdminNotify",
      "com.other.AdminLanguage", "com.other.AdminUploadLookupData", "com.other.BulkModifyBug"},
    {"com.other.AdminField", "com.other.AdminDefaultField", "com.other.AdminFieldHierarchy",
      "com.other.AdminFieldControl", "com.other.AdminFieldOrder", "com.other.AdminColorCode",
      "com.other.AdminCSS", "com.other.AdminWorkflow", "com.other.AdminRank"},
    {"selroria.db.AdminDatabase", "com.other.AdminEvent", "com.other.AdminEventSchedulingLog",
      "com.other.AdminDataImport", "com.other.AdminDataExport", "com.other.AdminSoap",
      "com.other.AdminRestApi", "com.other.SysInfo", "com.other.AdminException",
      "com.other.AdminBackup", "com.other.Unarchive",
      "com.other.SystemMessage", "com.other.AdminShutdown", "com.other.AdminContext",
      "selroria.custom.simplebi.AdminSimpleBi"},
    {"com.other.AdminAnonEntry", "com.other.AdminAnonQuery"},
    {"com.other.AdminMailServer", "com.other.AdminMail", "com.other.AdminReturn"}};

  /**
   * Maps a page value to its menu label. Most keys are class names, but the category pages use
   * keys with a query suffix, such as "com.other.AdminOne&category=status", to match the keys
   * getAdminSelectMenu builds.
   */
  public static Hashtable mAdminMenuTable = new Hashtable();
  public static Hashtable mAdminUserTable = new Hashtable();
  public static Hashtable mAdminFieldTable = new Hashtable();
  public static Hashtable mAdminDefaultFieldTable = new Hashtable();

  static {
    // Labels are <SUB> string tokens, except the simpleBI entry, which is the one literal label.
    mAdminMenuTable.put("com.other.AdminMenu", "<SUB sAdminMenu>");
    mAdminMenuTable.put("com.other.AdminSummary", "<SUB sSummary>");
    mAdminMenuTable.put("com.other.AdminUsers", "<SUB sUser>");
    mAdminMenuTable.put("com.other.AdminSuspendedUsers", "<SUB sSuspendedUserAdministration>");
    mAdminMenuTable.put("com.other.AdminGroup", "<SUB sGroup>");
    mAdminMenuTable.put("com.other.AdminServer", "<SUB sServerConfig>");
    mAdminMenuTable.put("com.other.AdminSMTP", "<SUB sSMTPsettings>");
    mAdminMenuTable.put("com.other.AdminNotify", "<SUB sColumnNotifyList>");
    mAdminMenuTable.put("com.other.AdminLanguage", "<SUB sAdminCustomizeStrings>");
    mAdminMenuTable.put("com.other.AdminUploadLookupData", "<SUB sFileUpload>");
    mAdminMenuTable.put("com.other.BulkModifyBug", "<SUB sBulkUpdate>");

    mAdminMenuTable.put("com.other.AdminField", "<SUB sCustomField>");
    mAdminMenuTable.put("com.other.AdminDefaultField", "<SUB sDefaultField>");
    mAdminMenuTable.put("com.other.AdminFieldHierarchy", "<SUB sFieldHierarchy>");
    mAdminMenuTable.put("com.other.AdminFieldControl", "<SUB sFieldControl>");
    mAdminMenuTable.put("com.other.AdminFieldOrder", "<SUB sAdminFieldOrder>");
    mAdminMenuTable.put("com.other.AdminColorCode", "<SUB sColorCoding>");
    mAdminMenuTable.put("com.other.AdminCSS", "<SUB sAdditionalCSS>");
    mAdminMenuTable.put("com.other.AdminWorkflow", "<SUB sAdminWorkflow>");
    mAdminMenuTable.put("com.other.AdminRank", "<SUB sColumnRank>");

    mAdminMenuTable.put("selroria.db.AdminDatabase", "<SUB sAdminDatabase>");
    mAdminMenuTable.put("com.other.AdminEvent", "<SUB sAdminEventScheduling>");
    mAdminMenuTable.put("com.other.AdminEventSchedulingLog", "<SUB sAdminEventSchedulingLog>");
    mAdminMenuTable.put("com.other.AdminDataImport", "<SUB sDataImport>");
    mAdminMenuTable.put("com.other.AdminDataExport", "<SUB sDataExport>");
    mAdminMenuTable.put("com.other.AdminSoap", "<SUB sSOAPFunctions>");
    mAdminMenuTable.put("com.other.AdminRestApi", "<SUB sRestApiFunctions>");
    mAdminMenuTable.put("com.other.SysInfo", "<SUB sSystemInfo>");
    mAdminMenuTable.put("com.other.AdminException", "<SUB sExceptionLog>");
    mAdminMenuTable.put("com.other.AdminBackup", "<SUB sBackups>");
    mAdminMenuTable.put("com.other.Unarchive", "<SUB sUnarchive>");
    mAdminMenuTable.put("com.other.SystemMessage", "<SUB sSystemMessage>");
    mAdminMenuTable.put("com.other.AdminShutdown", "<SUB sShutdown>");
    mAdminMenuTable.put("com.other.AdminContext", "<SUB sTrackAdmin>");
    mAdminMenuTable.put("selroria.custom.simplebi.AdminSimpleBi", "simpleBI Admin");

    mAdminMenuTable.put("com.other.AdminAnonEntry", "<SUB sAdminAnonymousEntry>");
    mAdminMenuTable.put("com.other.AdminAnonQuery", "<SUB sAdminAnonymousQueryFunc>");

    mAdminMenuTable.put("com.other.AdminMailServer", "<SUB sMailServerAdministration>");
    mAdminMenuTable.put("com.other.AdminMail", "<SUB sMailRule>");
    mAdminMenuTable.put("com.other.AdminReturn", "<SUB sReturnMessage>");

    // Reached only through getAdminSelectMenu's default-field branches and related links. The
    // category keys must match the page value plus "&category=" plus the URL-encoded category.
    mAdminMenuTable.put("com.other.AdminProject", "<SUB sColumnProject></a>");
    mAdminMenuTable.put("com.other.AdminOne&category=status", "<SUB sColumnStatus></a>");
    mAdminMenuTable.put("com.other.AdminTwo&category=pri", "<SUB sColumnPriority></a>");
    mAdminMenuTable.put("com.other.AdminOne&category=area", "<SUB sColumnArea></a>");
    mAdminMenuTable.put("com.other.AdminOne&category=env", "<SUB sColumnEnvironment></a>");
  }

  /**
   * Creates a link from current page to a new page.
   * If reset is true, shows the page's text followed by a "clear menu" link to that page.
   */
  public static String createCrumb(String page, boolean reset) {
    // The label is looked up by the exact page string, including any "&category=..." suffix.
    String text = (String)mAdminMenuTable.get(page); 
    // reset marks the page the user is on: its label is plain text, followed by a link that
    // reloads the same page.
    if (reset) {
      return text + " ( <A HREF=\"<SUB URLADD>&page=" + page + "\"><SUB sClearMenu></A> )";
    } else {
      return "<A HREF=\"<SUB URLADD>&page=" + page + "\">" + text + "</A>";
    }
  }


  /**
   * Called by each admin page's process() before it renders. It reads mCurrent's "page", builds
   * the trail, then the related links, and stores the combined HTML in ADMINBREADCRUMBS.
   */
  public static void getAdminSelectMenu(Request req) {
    String page = "com.other.AdminMenu";
    // Every trail starts with a link back to the admin menu itself.
    String crumbs = "&gt; " + createCrumb(page, false);

    // Special branches come first so that sub-pages show their parent page between the menu and
    // themselves. Any other page that is listed in mAdminMenuTable falls to the last branch and
    // gets a single crumb.
    page = (String)req.mCurrent.get("page");
    if (page.equals("com.other.AdminProject")) {
      crumbs += "&gt; " + createCrumb("com.other.AdminDefaultField", false);
      crumbs += "&gt; " + createCrumb(page, true);
    } else if (page.equals("com.other.AdminOne")
            || page.equals("com.other.AdminTwo")) {
      crumbs += "&gt; " + createCrumb("com.other.AdminDefaultField", false);
      // The page value gains the category so that the lookup key matches mAdminMenuTable. For
      // example, AdminOne with category "status" becomes "com.other.AdminOne&category=status",
      // labelled <SUB sColumnStatus>. A missing category becomes the text "null" through
      // String.valueOf.
      page += "&category=" + encodeParam(String.valueOf(req.mCurrent.get("category")));
      crumbs += "&gt; " + createCrumb(page, true);
    } else if (page.equals("com.other.EditProfile")) {
      crumbs += "&gt; " + createCrumb("com.other.AdminUsers", true);
    } else if (page.equals("com.other.FieldHierarchyTable")) {
      crumbs += "&gt; " + createCrumb("com.other.AdminFieldHierarchy", true);
    } else if (page.equals("com.other.AdminSuspendedUsers")) {
      crumbs += "&gt; " + createCrumb("com.other.AdminUsers", false);
      crumbs += "&gt; " + createCrumb(page, true);
    } else if (page.startsWith("com.other.AdminWorkflow")) {
      if (page.equals("com.other.AdminWorkflow")) {
        crumbs += "&gt; " + createCrumb("com.other.AdminWorkflow", true);
      } else {
        crumbs += "&gt; " + createCrumb("com.other.AdminWorkflow", false);
      }

    } else if (page.equals("com.other.AdminEventSchedulingLog")) {
      crumbs += "&gt; " + createCrumb("com.other.AdminEvent", false);
      crumbs += "&gt; " + createCrumb(page, true);

    } else if (mAdminMenuTable.get(page) != null) {
      crumbs += " &gt; " + createCrumb(page, true);
    }

    // Holds links to sibling pages in the same group, separated by " | ". Each branch lists the
    // group's other members, never the current page.
    String relatedCrumbs = "";
    if (page.equals("com.other.AdminUsers")) {
      relatedCrumbs += createCrumb("com.other.AdminGroup", false) + " | " + createCrumb("com.other.AdminProject", false);
    } else if (page.equals("com.other.AdminGroup")) {
      relatedCrumbs += createCrumb("com.other.AdminUsers", false) + " | " + createCrumb("com.other.AdminProject", false);
    } else if (page.equals("com.other.AdminProject")) {
      relatedCrumbs += createCrumb("com.other.AdminUsers", false) + " | " + createCrumb("com.other.AdminGroup", false);
    } else if (page.equals("com.other.AdminSummary")) {
      relatedCrumbs += createCrumb("com.other.AdminGroup", false) + " | " + createCrumb("com.other.AdminUsers", false) + " | " + createCrumb("com.other.AdminProject", false);
    } else if (page.equals("com.other.AdminField")) {
      relatedCrumbs += createCrumb("com.other.AdminDefaultField", false) + " | " + createCrumb("com.other.AdminFieldControl", false) + " | " + createCrumb("com.other.AdminFieldOrder", false);
    } else if (page.equals("com.other.AdminDefaultField")) {
      relatedCrumbs += createCrumb("com.other.AdminField", false) + " | " + createCrumb("com.other.AdminFieldControl", false) + " | " + createCrumb("com.other.AdminFieldOrder", false);
    } else if (page.equals("com.other.AdminFieldControl")) {
      relatedCrumbs += createCrumb("com.other.AdminField", false) + " | " + createCrumb("com.other.AdminDefaultField", false) + " | " + createCrumb("com.other.AdminFieldOrder", false);
    } else if (page.equals("com.other.AdminFieldOrder")) {
      relatedCrumbs += createCrumb("com.other.AdminField", false) + " | " + createCrumb("com.other.AdminDefaultField", false) + " | " + createCrumb("com.other.AdminFieldControl", false);

    /*********************************
     * field admin's sub pages
     *********************************/
    } else if (page.equals("com.other.AdminFieldListTranslations")) {
      relatedCrumbs += createCrumb("com.other.AdminField", false);
    } else if (page.equals("com.other.FieldOrderEditSection")) {
      relatedCrumbs += createCrumb("com.other.AdminFieldOrder", false);
    } else if (page.equals("com.other.AdminAnonEntry")) {
      relatedCrumbs += createCrumb("com.other.AdminAnonQuery", false);
    } else if (page.equals("com.other.AdminAnonQuery")) {
      relatedCrumbs += createCrumb("com.other.AdminAnonEntry", false);


    } else if (page.equals("com.other.AdminMailServer")) {
      relatedCrumbs += createCrumb("com.other.AdminMail", false) + " | " + createCrumb("com.other.AdminReturn", false);
    } else if (page.equals("com.other.AdminMail")) {
      relatedCrumbs += createCrumb("com.other.AdminMailServer", false) + " | " + createCrumb("com.other.AdminReturn", false);
    } else if (page.equals("com.other.AdminReturn")) {
      relatedCrumbs += createCrumb("com.other.AdminMailServer", false) + " | " + createCrumb("com.other.AdminMail", false);
    } else if (page.equals("com.other.MailServerLog")) {
      // This sits in the related-links chain, yet it extends the main trail: mail server admin,
      // then the log page.
      crumbs += "&gt; " + createCrumb("com.other.AdminMailServer", false);
      crumbs += "&gt; " + createCrumb(page, true);
    }

    // The related row is added on a new line only when some branch filled it.
    if (relatedCrumbs.length() > 0) {
      crumbs += "<BR><SUB sRelatedMenus>: " + relatedCrumbs;
    }

    // The right-aligned table floats beside the page content, with a 10% spacer cell to its right.
    crumbs = "<TABLE align=right><TR><TD align=right><nobr>" + crumbs + "</nobr></TD><TD width=10%>&nbsp;</TD></TR></TABLE>";

    // Workflow pages add a float-clearing break so that their content starts below the floated
    // trail table.
    if (page.startsWith("com.other.AdminWorkflow")) {
      crumbs += "<BR clear=all>";
    }

    req.mCurrent.put("ADMINBREADCRUMBS", crumbs);
  }

  /**
   * URL-encodes a request value for use in a page key. Every Java platform supports UTF-8, so the
   * empty-string fallback is not reached in practice. A plain value such as "status" is returned
   * unchanged.
   */
  private static String encodeParam(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return "";
    }
  }

}
