/*
 * Builds and serves the dashboard page. It picks either the user's personal dashboard or the
 * shared system dashboard, which is stored under the login id FBT_MASTER. It applies at most one
 * request action to that dashboard, saves changes through DashboardManager, and renders the
 * component columns as HTML into the DASHBOARD template variable. process is the entry point:
 * unless disableDashboardLrt is set, it hands the work to a MainMenuLongRunningThread by throwing
 * LongRunningError; otherwise it calls processFull directly. Per-user state, such as the cached
 * personal dashboard and the editingSystemDash flag, lives in the table that getLowestLt selects.
 * The static mSkinColors table is shared across requests and feeds getSkinColorsCss.
 */
package com.other;

import selroria.custom.anritsu.DashboardOrders;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Request handler for the dashboard. Its static helpers are also called on their own for menu
 * selections, permission checks and skin CSS.
 */
public class Dashboard implements Action
{
    //key names for any of the tables
    public static String SYSTEMDASH = "FBT_MASTER";
    /**
     * Values of the action parameter that processFull dispatches on. COPYLAYOUT is also read as a
     * flag in mCurrent during a CONFIG action.
     */
    public static String ADDOBJECTLIST = "ADDOBJECTLIST";
    public static String DELETEOBJECTLIST = "DELETEOBJECTLIST";
    public static String ADDREPORT = "ADDREPORT";
    public static String UPDATECOMPONENT = "UPDATECOMPONENT";
    public static String COPYCOMPONENTS = "COPYCOMPONENTS";
    public static String EXPAND = "EXPAND";
    public static String COLLAPSE = "COLLAPSE";

    /**
     * Values of mainMenuFunctionSelect that processFull maps to a new component type. Each one is
     * checked before the action parameter.
     */
    public static String REDIRECTADDOBJECTLIST = "dashboard1";
    public static String REDIRECTADDSUMMARY = "dashboard2";
    public static String REDIRECTADDCALENDAR = "dashboard3";
    public static String REDIRECTADDRISKMATRIX = "dashboard4";
    public static String REDIRECTADDRISKSUMMARY = "dashboard5";
    public static String REDIRECTADDANRITSUORDERS = "dashboardAnritsuOrders";



    public static String REORDER = "REORDER";
    public static String CONFIG = "CONFIG";
    public static String COPYLAYOUT = "COPYLAYOUT";
    /**
     * Request parameter names. The UID parameter holds one component id, or a comma-separated list
     * of ids for COPYCOMPONENTS.
     */
    public static String ACTION = "action";
    public static String UID = "uid";
    /**
     * Key under which the personal dashboard is cached in the table that getLowestLt returns.
     */
    public static String DASHBOARD = "dashboard";
    /**
     * Key in r.mLongTerm of a nested table whose Integer keys getLowestLt scans.
     */
    public static String LONGTERMTABLE = "longTermTable";
    /**
     * mCurrent key whose value is returned as the body of an ajax reply.
     */
    public static String AJAXRESPONSE = "AJAXRESPONSE";
    /**
     * When present in r.mLongTerm, processFull sends the user to the main menu instead of building
     * a dashboard.
     */
    public static final String DASHBOARD_DISABLED = "DASHBOARD_DISABLED";



    /**
     * Static map from a context id, written as a String, to a CSS colour value. It is shared by
     * every request and thread.
     */
    public static Hashtable mSkinColors = new Hashtable();

    /**
     * Converts the int to a String key so that both getBackgroundDef overloads reach the same
     * entry; for example, context 3 is stored under the key "3".
     */
    public static void setDashColor(int context, String color)
    {
        mSkinColors.put(context + "", color);
    }

    public static String getBackgroundDef(int contextId)
    {
        return getBackgroundDef(contextId + "");
    }

    /**
     * Hashtable does not accept null values, so any key taken from mSkinColors.keys() always finds
     * a colour here.
     */
    public static String getBackgroundDef(String key)
    {
        return "background: " + mSkinColors.get(key);
    }

    /**
     * Reads a stylesheet and returns the colour declared for the first .templatetitle rule, with
     * "gray" as the default. If a path exists on disk it is used as is; otherwise it goes through
     * stylesheetCorrection first.
     */
    public static String getDefaultDashColor(String styleName)
    {
        String def = "gray";

        try
        {
            //if the style was completely configured path, use it, else use the normal correction
            File f = new File(styleName);

            if (!f.exists())
                styleName = BugTrack.stylesheetCorrection(styleName);

            // The archive reader is tried first. A plain file stream is opened only when the
            // archive reader returns null.
            InputStream is = ZipReader.getInstance("").readFile(styleName);

            if (is == null)
                is = new FileInputStream(styleName);

            if (is != null)
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String sCurrentLine = null;

                while ((sCurrentLine = br.readLine()) != null)
                {
                    // Only the first .templatetitle line is considered, because of the break
                    // below. If that line has no "color:", exactly one further line is read and
                    // tested instead.
                    if (sCurrentLine.startsWith(".templatetitle"))
                    {
                        if (sCurrentLine.indexOf("color:") < 0)
                        {
                            sCurrentLine = br.readLine();
                        }
                        // Both .* groups are greedy, so the captured value runs from the last
                        // "color:" up to the last semicolon. For example, ".templatetitle { color:
                        // navy; }" yields "navy".
                        Pattern p = Pattern.compile(".*\\s*color:\\s*(.*);.*");
                        Matcher m = p.matcher(sCurrentLine);

                        if (m.find())
                            def = m.group(1);
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

        return def;
    }

    /**
     * Emits two CSS rules per context. For key "3" mapped to "red" it builds ".skinBackground3,
     * table.skinBackground3 {background: red;}". It then derives ".skinColor3 … {color: red;}" by
     * text replacement over the whole buffer.
     */
    public static String getSkinColorsCss()
    {
        StringBuffer skinColors = new StringBuffer();

        Enumeration e = mSkinColors.keys();

        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            skinColors.append("\n.skinBackground" + key + ", table.skinBackground" + key + " {\n  " + getBackgroundDef(key) + ";\n}");
        }

        String backgrounds = skinColors.toString();
        // The replacement is applied to the complete background CSS, so each rule gets a skinColor
        // twin using the same colour.
        String colors = backgrounds.replace("skinBackground", "skinColor");
        colors = colors.replace("background:", "color:");

        return backgrounds + colors;
    }

    /**
     * Builds the default two-column layout: an object list and a summary in column one, and a
     * calendar in column two. Each component is stored before the dashboard that holds it. If
     * storage fails, the exception is reported and the partly filled struct is still returned.
     */
    public static DashboardStruct makeContents(Request r, String id)
    {
        DashboardStruct dashboard = new DashboardStruct();
        dashboard.mLoginId = id;

        Vector col1 = new Vector();
        Vector col2 = new Vector();
        dashboard.mColumns.addElement(col1);
        dashboard.mColumns.addElement(col2);

        ContextManager.getContextId(r);

        try
        {
            DashboardObjectList dol = new DashboardObjectList(r);
            DashboardSummary ds = new DashboardSummary(r);
            DashboardCalendar dc = new DashboardCalendar(r);

            DashboardManager.getInstance().storeDashboardComponent(dol);
            DashboardManager.getInstance().storeDashboardComponent(ds);
            DashboardManager.getInstance().storeDashboardComponent(dc);

            col1.addElement(dol);
            col1.addElement(ds);

            col2.addElement(dc);

            DashboardManager.getInstance().storeDashboard(dashboard);
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

        return dashboard;
    }

    public static Object removeDashboardInfo(Request r, String key)
    {
        return getLowestLt(r).remove(key);
    }

    public static Object getDashboardInfo(Request r, String key)
    {
        return getLowestLt(r).get(key);
    }

    public static void setDashboardInfo(Request r, String key, Object d)
    {
        getLowestLt(r).put(key, d);
    }

    /**
     * Returns the innermost per-user table. When LONGTERMTABLE holds Integer keys, the loop counts
     * up from 0 and returns the entry at the first key present; keys {2: A}, for example, miss at
     * 0 and 1 and return A at 2. In every other case r.mLongTerm itself is used.
     */
    public static Hashtable getLowestLt(Request r)
    {
        Hashtable longTermTable = (Hashtable) r.mLongTerm.get(LONGTERMTABLE);
        //without a long term table, fall back to the request's own
        boolean done = longTermTable == null || !hasIntegerKey(longTermTable);
        int count = 0;

        while (!done)
        {
            Integer i = new Integer(count);

            if (longTermTable != null && longTermTable.get(i) != null)
            {
                Hashtable lowestLong = (Hashtable) longTermTable.get(i);
                return lowestLong;
            }

            count++;
        }

        return r.mLongTerm;
    }

    private static boolean hasIntegerKey(Hashtable t)
    {
        Enumeration e = t.keys();

        while (e.hasMoreElements())
        {
            if (e.nextElement() instanceof Integer)
                return true;
        }

        return false;
    }

    /**
     * Calls configLayout on every component in every column and saves each one separately. A
     * storage error on one component is reported and the remaining components are still processed.
     */
    public static void copyLayout(Request r, DashboardStruct dash)
    {
        for (int c = 0; c < dash.mColumns.size(); c++)
        {
            Vector col = (Vector) dash.mColumns.elementAt(c);

            for (int d = 0; d < col.size(); d++)
            {
                DashboardComponent dc = (DashboardComponent) col.elementAt(d);
                dc.configLayout(r);

                try
                {
                    DashboardManager.getInstance().storeDashboardComponent(dc);
                }
                catch (SelroriaDataAccessException ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        }
    }

    /**
     * Clears mFontSize on every component and saves each one. processFull calls this only for
     * non-admin users who send a resetFont parameter.
     */
    public static void resetFont(Request r, DashboardStruct dash)
    {
        for (int c = 0; c < dash.mColumns.size(); c++)
        {
            Vector col = (Vector) dash.mColumns.elementAt(c);

            for (int d = 0; d < col.size(); d++)
            {
                DashboardComponent dc = (DashboardComponent) col.elementAt(d);
                dc.mFontSize = null;

                try
                {
                    DashboardManager.getInstance().storeDashboardComponent(dc);
                }
                catch (SelroriaDataAccessException ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        }
    }

    /**
     * Runs in two phases. If mCurrent already holds a DASHBOARD_PROCESS table, the long-running
     * thread's result is consumed: any exceptions are reported; otherwise the request adopts the
     * long-term and current tables of the Request stored under RESPONSE.
     */
    public void process(Request req)
    {
        Hashtable response = (Hashtable) req.mCurrent.get("DASHBOARD_PROCESS");

        if (response != null)
        {
            //finalize returned
            Vector exceptions = LongRunningThread.getExceptions(response);

            if (exceptions != null)
                ExceptionHandler.handleExceptions(exceptions);
            else
            {
                Request responseReq = (Request) response.get("RESPONSE");
                req.mLongTerm = responseReq.mLongTerm;
                req.mCurrent = responseReq.mCurrent;
            }

            return;
        }

        //else create the lrt
        if (ContextManager.getGlobalProperties(0).get("disableDashboardLrt") != null)
        {
            processFull(req);
            return;
        }
        else
        {
            Hashtable params = new Hashtable();
            params.put("REQUEST", req);
            MainMenuLongRunningThread longrun = new MainMenuLongRunningThread("DASHBOARD_PROCESS", params);
            // Work is handed off by throwing, not by returning. The original request travels under
            // the REQUEST key of the thread's parameters.
            throw new LongRunningError(longrun);
        }
    }

    /**
     * Validates whether a dashboard may be shown, chooses the dashboard, applies one action,
     * caches the personal dashboard, and then either returns for ajax or renders the HTML columns.
     * Several branches return early, which skips everything after them.
     */
    public static void processFull(Request r)
    {
        //if disabled in global properties, do nothing
        if (BugTrack.getGlobalPropertiesX().get("disableDashboard") != null)
        {
            // Either disable switch sends the request on to MainMenu through processChain.
            // DO_NOT_CHANGE_PAGE is set so the page value written here is kept.
            r.mCurrent.put("page", "com.other.MainMenu");
            r.mCurrent.put(Login.DO_NOT_CHANGE_PAGE, "1");
            HttpHandler.getInstance().processChain(r);

            return;
        }

        //or user specific
        if (r.mLongTerm.get(DASHBOARD_DISABLED) != null)
        {
            r.mCurrent.put("page", "com.other.MainMenu");
            r.mCurrent.put(Login.DO_NOT_CHANGE_PAGE, "1");
            HttpHandler.getInstance().processChain(r);

            return;
        }

        boolean readonly = false;

        // noheader blanks the header and option template variables and makes the whole render
        // read-only, which means no drag classes are added.
        if (r.mCurrent.get("noheader") != null)
        {
            r.mCurrent.put("sHead", " ");
            r.mCurrent.put("HEADER2", " ");
            r.mCurrent.put("showSYSTEMDASHOPTIONS", " ");
            r.mCurrent.put("sDashboardFunctionsDropdown", " ");
            r.mCurrent.put("sDashboardInfo", " ");
            readonly = true;
        }

        //add current_dashboard to path
        r.mCurrent.put("sTitle", "<SUB sDashboardTitle>");
        MainMenu.setCurrentTab(r, "CURRENT_DASHBOARD");

        //get the user profile and see if they are showing the personal dash or system dash
        UserProfile upLowest = null;
        // The user profile comes from the lowest long-term table. Its mShowSystemDashboard flag is
        // updated here from the showPersonalDB or showSystemDB parameters before it is used below.
        upLowest = (UserProfile) getLowestLt(r).get("userProfile");

        if (r.mCurrent.get("showPersonalDB") != null)
            upLowest.mShowSystemDashboard = Boolean.FALSE;
        else if (r.mCurrent.get("showSystemDB") != null)
            upLowest.mShowSystemDashboard = Boolean.TRUE;

        //get our default
        DashboardStruct pDash = (DashboardStruct) getDashboardInfo(r, DASHBOARD);

        if (pDash == null)
        {
            //get our real default
            pDash = DashboardManager.getInstance().getDashboard(upLowest.mLoginId);

            //otherwise create
            if (pDash == null)
                pDash = makeContents(r, upLowest.mLoginId);
        }

        //now the sysdash
        DashboardStruct sDash = DashboardManager.getInstance().getDashboard(SYSTEMDASH);

        if (sDash == null)
            sDash = makeContents(r, SYSTEMDASH);

        DashboardStruct dash = pDash;
        Properties props0 = ContextManager.getGlobalProperties(0);

        //if editing the system dash, flip and set the system dash
        if (getDashboardInfo(r, "editingSystemDash") != null || upLowest.mShowSystemDashboard)
            dash = sDash;

        // RemovePersonalDash forces the system dashboard and hides the personal options. It also
        // hides info and functions from users without ADMIN.
        if ("1".equals(props0.get("RemovePersonalDash")))
        {
            dash = sDash;
            r.mCurrent.put("sPersonalDashboardOptions", " ");

            if (r.mLongTerm.get("ADMIN") == null)
            {
                r.mCurrent.put("sDashboardInfo", " ");
                r.mCurrent.put("sDashboardFunctionsDropdown", " ");
            }
        }

        if (upLowest.mLoginId.startsWith("intake"))
            dash = pDash;

        String mmfs = r.getAttribute("mainMenuFunctionSelect");

        // A menu selection of a component type always targets the personal dashboard unless the
        // system dashboard is being edited. It also clears the profile's system-dashboard flag.
        if (mmfs != null && mmfs.length() > 0 && getDashboardInfo(r, "editingSystemDash") == null)
        {
            dash = pDash;
            upLowest.mShowSystemDashboard = Boolean.FALSE;
        }

        if (dash == pDash)
        {
            r.mCurrent.put("DASH_TYPE", "<SUB sOptionPersonalDashboard>");
            r.mCurrent.put("personalDashShowing", " *");
        }
        else
        {
            r.mCurrent.put("DASH_TYPE", "<SUB sOptionSystemDashboard>");
            r.mCurrent.put("systemDashShowing", " *");

            if (getDashboardInfo(r, "editingSystemDash") != null)
                r.mCurrent.put("showSYSTEMDASHOPTIONS", "<SUB SYSTEMDASHOPTIONS>");
            else
                readonly = true;
        }

        if (r.mLongTerm.get("ADMIN") == null && r.mCurrent.get("resetFont") != null)
            resetFont(r, dash);

        DashboardComponent addDc = null;
        String action = r.getAttribute(ACTION);

        // A non-empty mainMenuFunctionSelect replaces the action parameter. Its value picks the
        // component type to create.
        if (r.getAttribute("mainMenuFunctionSelect").length() > 0)
        {
            try
            {
                action = r.getAttribute("mainMenuFunctionSelect");
                if (action.equals(REDIRECTADDOBJECTLIST))
                    addDc = new DashboardObjectList(r);
                else if (action.equals(REDIRECTADDSUMMARY))
                    addDc = new DashboardSummary(r);
                else if (action.equals(REDIRECTADDRISKSUMMARY))
                    addDc = new DashboardRiskSummary(r);
                else if (action.equals(REDIRECTADDRISKMATRIX))
                    addDc = new DashboardRiskMatrix(r);
                else if (action.equals(REDIRECTADDCALENDAR))
                    addDc = new DashboardCalendar(r);
                else if (action.equals(REDIRECTADDANRITSUORDERS))
                    addDc = new DashboardOrders(r);

                DashboardManager.getInstance().storeDashboardComponent(addDc);

            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
        else if (ADDOBJECTLIST.equals(action))
        //create a new addComponent
        {
            try
            {
                // The first flag present picks the component type: summary, then risksummary, then
                // calendar. With none of them, an object list is created.
                if (r.mCurrent.get("summary") != null)
                {
                    addDc = new DashboardSummary(r);
                }

                else if (r.mCurrent.get("risksummary") != null)
                {
                    addDc = new DashboardRiskSummary(r);
                }

                else if (r.mCurrent.get("calendar") != null)
                    addDc = new DashboardCalendar(r);
                else
                    addDc = new DashboardObjectList(r);

                DashboardManager.getInstance().storeDashboardComponent(addDc);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }

        }

        //process a delete
        else if (DELETEOBJECTLIST.equals(action))
        {
            Integer id = r.getAttributeAsInteger(UID);
            // The dashboard is saved again only when the delete succeeded. The ajax caller
            // receives OK or ERR.
            boolean result = dash.deleteComponent(id);

            if (result)
            {
                //store the dashboard without the deleted component
                try
                {
                    DashboardManager.getInstance().storeDashboard(dash);
                }
                catch (SelroriaDataAccessException ex)
                {
                    ExceptionHandler.handleException(ex);
                }

                r.mCurrent.put(AJAXRESPONSE, "OK");
            }
            else
                r.mCurrent.put(AJAXRESPONSE, "ERR");
        }

        //rerender a component and return it
        else if (UPDATECOMPONENT.equals(action))
        {
            Integer id = r.getAttributeAsInteger(UID);
            DashboardComponent dc = dash.getComponent(id);
            //given the returned modified object type, renderreturn it
            r.mCurrent.put(AJAXRESPONSE, dc.rerender(r, dash));
        }

        else if (COPYCOMPONENTS.equals(action))
        {
            // For the ids "4,7", component 4 is cloned and its clone is appended when 7's clone is
            // made. The clone of 7 stays in addDc and is appended by the shared block after the
            // dispatch.
            String components = r.getAttribute(UID);
            StringTokenizer st = new StringTokenizer(components, ",");
            while (st.hasMoreElements())
            {
                String str = (String) st.nextElement();
                Integer id = Integer.valueOf(str);

                DashboardComponent dc = dash.getComponent(id);

                try
                {
                    DashboardComponent copy = (DashboardComponent) dc.clone();
                    // Setting mId to -1 before storing marks the clone as a separate record from
                    // its source.
                    copy.mId = -1L;
                    DashboardManager.getInstance().storeDashboardComponent(copy);

                    if (addDc != null)
                        dash.addComponent(addDc);

                    addDc = copy;
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
            r.mCurrent.put(AJAXRESPONSE, "alert(done)");
        }
        //get dc, config dc, and return a config
        else if (CONFIG.equals(action))
        {
            Integer id = r.getAttributeAsInteger(UID);
            DashboardComponent dc = dash.getComponent(id);

            // With no matching component, the method returns without an AJAXRESPONSE and without
            // the caching and rendering below.
            if (dc == null)
                return;

            dc.config(r);

            try
            {
                DashboardManager.getInstance().storeDashboardComponent(dc);
            }
            catch (SelroriaDataAccessException ex)
            {
                ExceptionHandler.handleException(ex);
            }

            boolean refresh = false;

            if (r.mCurrent.get(COPYLAYOUT) != null)
            {
                copyLayout(r, dash);
                refresh = true;
            }

            //now handle any dashboard wide configs
            if (r.getAttribute("dashType").length() > 0)
            {
                String dashType = r.getAttribute("dashType");

                // A changed dashType reshapes the columns through mergeDashColumns. The dashboard
                // is then saved and the client is told to reload the page.
                if (dashType.length() > 0 && !dashType.equals(dash.mDashType))
                {
                    dash.mDashType = dashType;
                    dash.mergeDashColumns();

                    try
                    {
                        DashboardManager.getInstance().storeDashboard(dash);
                    }
                    catch (SelroriaDataAccessException ex)
                    {
                        ExceptionHandler.handleException(ex);
                    }

                    refresh = true;
                }
            }

            // A reload is needed when the layout or the column structure changed. Returning here
            // skips caching the personal dashboard in the session.
            if (refresh)
            {
                r.mCurrent.put(AJAXRESPONSE, "refreshPage();");
                r.mCurrent.put("page", "com.other.DashboardAjax");
                return;
            }

            //given the returned modified object type, renderreturn it
            r.mCurrent.put(AJAXRESPONSE, dc.rerender(r, dash));
        }
        else if (COPYLAYOUT.equals(action))
        {
            copyLayout(r, dash);
            r.mCurrent.put(AJAXRESPONSE, "refreshPage();");
        }
        else if (REORDER.equals(action))
        {
            // reorder reads the new positions from the request. The dashboard is saved afterwards
            // so the new order persists.
            dash.reorder(r);

            //now store the dashboard
            try
            {
                DashboardManager.getInstance().storeDashboard(dash);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
        else if (EXPAND.equals(action))
        {
            Integer id = r.getAttributeAsInteger(UID);
            DashboardComponent dc = dash.getComponent(id);
            // Only the component's collapsed state changes, so only the component is saved, not
            // the dashboard.
            dc.setCollapsed(false);

            try
            {
                DashboardManager.getInstance().storeDashboardComponent(dc);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }

            r.mCurrent.put(AJAXRESPONSE, "OK");
       }
        else if (COLLAPSE.equals(action))
        {
            Integer id = r.getAttributeAsInteger(UID);
            DashboardComponent dc = dash.getComponent(id);
            dc.setCollapsed(true);

            try
            {
                DashboardManager.getInstance().storeDashboardComponent(dc);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }

            r.mCurrent.put(AJAXRESPONSE, "OK");
        }
        //get a report, 
        else if (ADDREPORT.equals(action))
        {
            try
            {
                // A report component is created only when an rs parameter is present.
                if (r.mCurrent.get("rs") != null)
                    addDc = new DashboardReport(r);

                DashboardManager.getInstance().storeDashboardComponent(addDc);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }

        }

        //append a newone to END
        if (addDc != null)
        {
            //now add to dashboardComponent
            dash.addComponent(addDc);

            //now store the parent
            try
            {
                DashboardManager.getInstance().storeDashboard(dash);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        //now set dashboard into lowest lt
        if (dash == pDash)
            setDashboardInfo(r, DASHBOARD, dash);

        //now set up the page variables
        if (r.mCurrent.get("ajax") != null)
        {
            r.mCurrent.put("page", "com.other.DashboardAjax");
            return;
        }

        //the dash type holds the column widths separated by '_', unless floating
        String wrapClass = "dashboardComponentWrapColumns";
        String[] colwidth = {"100"};

        if ("FloatLeft".equals(dash.mDashType))
            wrapClass = "dashboardComponentWrapFloat";
        else
            colwidth = dash.mDashType.split("_");

        int componentCount = 0;

        StringBuffer sb = new StringBuffer();
        String dragClasses = "";
        // The hidden input tells the client how many columns the layout has.
        sb.append("<input type=hidden id=NumDashColumns name=NumDashColumns value=" + colwidth.length + "> ");

        // One DIV is written per width. Columns of components beyond the number of widths are not
        // rendered, and widths beyond the component columns produce empty DIVs.
        for (int c = 0; c < colwidth.length; c++)
        {
            if (!readonly)
                dragClasses = "THELIST THELISTCOL"+c+" ";

            // The width comes from stored dashboard data, so it is escaped before being placed in
            // the style attribute.
            sb.append("<DIV style=\"width: " + escapeAttribute(colwidth[c]) + "%\" class=\""+dragClasses +"dashboardColumn\">");

            if (c < dash.mColumns.size())
            {

                Vector rows = (Vector) dash.mColumns.elementAt(c);

                for (int d = 0; d < rows.size(); d++)
                {
                    DashboardComponent dc = (DashboardComponent) rows.elementAt(d);

                    // Components in contexts the user cannot access are skipped and do not count
                    // toward componentCount.
                    if (permissionToTrack(r, dc.mContextId))
                    {
                        componentCount++;
                        String componentStyle = "";
                        String contentStyle = "";

                        //get style for component, and specific content styles
                        contentStyle = contentStyle + dc.setupContentStyle();
                        componentStyle = componentStyle + dc.setupComponentStyle();

                        //now wrap dashcomponent and put style in there
                        sb.append("<DIV id=\"dashwrap_" + dc.mId + "\" class=\"" + wrapClass + "\" style=\"" + componentStyle + "\">");

                        sb.append("<DIV id=\"dash_" + dc.mId + "\" class=\"dashboardComponent rounded-corners xrounded-corners-padding\">");
                        sb.append(dc.getComponentTitle(r, readonly));

                        //must set up to the current context for all the internals
                        Object saveContext = ContextManager.getContextId(r) + "";
                        r.mCurrent.put("CONTEXT", dc.mContextId + "");

                        sb.append(dc.getComponentContents(r, dash, contentStyle));

                        //restore
                        r.mCurrent.put("CONTEXT", saveContext);

                        sb.append("</DIV>\n");
                        sb.append("</DIV>\n");
                    }
                }
            }

            sb.append("</DIV>");
        }

        // When nothing is visible, the warning shown depends on which dashboard was chosen.
        if (componentCount == 0)
        {
            if (dash == sDash)
                r.mCurrent.put("DASHWARNING", "<SUB sDashSysNoPermissions>");
            else
                r.mCurrent.put("DASHWARNING", "<SUB sDashNoComponentsSet>");
        }

        r.mCurrent.put("DASHBOARD", sb.toString());

         // With CardiganGroup enabled, grouping data is prepared for this page and its template is
         // loaded into CARDIGANGROUPINGS.
         if("1".equals(props0.get("CardiganGroup")))
        {
            String toPage = "com.other.Dashboard";
            CardiganGroupings.cardiganSpecific(r,toPage);

            r.mCurrent.put("CARDIGANGROUPINGS", HttpHandler.loadTemplate("com.other.CardiganGroupings"));
        }
    }

    /**
     * HTML-escapes the five markup characters, so "50\"" becomes "50&quot;". null becomes an empty
     * string.
     */
    private static String escapeAttribute(String s)
    {
        if (s == null)
            return "";

        StringBuilder out = new StringBuilder(s.length());

        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);

            switch (ch)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }

        return out.toString();
    }

    public void copyMyDashToSystemDash(Request r)
    {

    }

    public void copySystemDashToPersonalDash(Request r)
    {

    }

    /**
     * Applies one dashboard menu choice to session state read later by processFull. Choices that
     * match no branch change nothing.
     */
    public static void doMenuSelection(Request r, String selection)
    {
        UserProfile upLowest = null;

        upLowest = (UserProfile) getLowestLt(r).get("userProfile");

        // The editingSystemDash flag lives in the lowest long-term table. There it makes
        // processFull show the system dashboard with its editing options.
        if ("editSystemDash".equals(selection))
            setDashboardInfo(r, "editingSystemDash", "1");

        else if ("doneEditingSystemDash".equals(selection))
            removeDashboardInfo(r, "editingSystemDash");

        else if ("copyToSystemDash".equals(selection) || "copySystemDash".equals(selection))
        {
        }
        else if ("setAsDefault".equals(selection))
        {
            // Saves the lowest-table profile through the BugManager of the profile's own context.
            BugManager bm = ContextManager.getBugManager(upLowest.mContextId);

            try
            {
                bm.storeUser(upLowest);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
        else if ("system".equals(selection))
            upLowest.mShowSystemDashboard = Boolean.TRUE;
        else if ("personal".equals(selection))
            upLowest.mShowSystemDashboard = Boolean.FALSE;
        else if ("noheader".equals(selection))
            r.mCurrent.put("noheader", "1");
    }

    /**
     * Returns true only when the context is valid, has a BugManager, and knows the login id of the
     * request's profile. A null request is always allowed.
     */
    public static boolean permissionToTrack(Request req, int context)
    {
        if (req == null)
            return true;

        if (!ContextManager.getInstance().isContextValid(context))
        {
            ExceptionHandler.addMessage("invalid context(" + context + ") requested from context : " + req.getAttribute("CONTEXT"));
            return false;
        }

        BugManager bm = ContextManager.getBugManager(context);

        if (bm == null)
        {
            ExceptionHandler.addMessage("no permission to context:" + context);
            return false;
        }

        // The profile is read from r.mLongTerm directly, not from the table getLowestLt selects.
        UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

        if (up == null)
            return false;

        UserProfile checkFor = bm.getUserProfile(up.mLoginId);

        if (checkFor == null)
            return false;

        return true;
    }

}
