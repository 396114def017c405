/*
 * Drives an administration page that moves stored data between files and a database, track
 * (context) by track. process requires the ADMIN session value, then dispatches on which submit
 * name is in r.mCurrent: save and test connection settings, enable or disable database storage,
 * migrate either way (the backward path also writes backups), delete one side, import bug files
 * absent from the database, or print a CREATE VIEW statement. Each system-wide operation checks
 * EnableDB, then calls a per-track overload for every context in ContextManager.getContextList.
 * Progress goes to ExceptionHandler, results to the errorMessage entry of r.mCurrent.
 */
package selroria.db;

import selroria.fts.TestCaseManager;
import selroria.fts.TestSpecAttachmentFileHelper;

import com.other.Action;
import com.other.AdminLogger;
import com.other.AdminServer;
import com.other.SelroriaDataAccessException;
import com.other.AttachmentDescriptor;
import com.other.AttachmentFileHelper;
import com.other.AttachmentFolder;
import com.other.BugFileHelper;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.CfgFileHelper;
import com.other.ChartFileHelper;
import com.other.ChartStruct;
import com.other.ColorCodeFileHelper;
import com.other.ColorCodeStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.DashboardComponent;
import com.other.DashboardComponentFileHelper;
import com.other.DashboardFileHelper;
import com.other.DashboardManager;
import com.other.DashboardStruct;
import com.other.Debug;
import com.other.EventFileHelper;
import com.other.EventStruct;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.FldFileHelper;
import com.other.FltFileHelper;
import com.other.Group;
import com.other.GroupFileHelper;
import com.other.HierarchyStruct;
import com.other.HsFileHelper;
import com.other.HttpHandler;
import com.other.IObjectStorageHelper;
import com.other.MailRule;
import com.other.MailRuleFileHelper;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.MyDataInputStream;
import com.other.ObjectFileHelper;
import com.other.Project;
import com.other.ProjectFileHelper;
import com.other.RepFileHelper;
import com.other.ReportStruct;
import com.other.Request;
import com.other.RetFileHelper;
import com.other.ReturnMessage;
import com.other.SessionTable;
import com.other.SetDefinition;
import com.other.SortedEnumeration;
import com.other.UserField;
import com.other.UserFieldComparer;
import com.other.UserFileHelper;
import com.other.UserProfile;
import com.other.WfFileHelper;
import com.other.WorkflowStruct;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The framework calls process with the page request; the class keeps no instance fields, so every
 * instance shares the three static fields below, which only createView and
 * limitToSpecificFieldNames use.
 */
public class AdminDatabase implements Action {

    /**
     * Set to true by createView when context 0's properties contain gilmore and never set back to
     * false in this class. While true, getDbName stops truncating to 15 characters and createView
     * adds the extra computed columns and the ALL columns.
     */
    static private boolean mGilmore = false;
    /**
     * Field names read from createViewSpecificFields.cfg, one per line; stays null until a read
     * has opened the file, and while null limitToSpecificFieldNames returns its input unchanged.
     */
    static private Vector mCreateViewSpecificFieldNames = null;
    /**
     * lastModified time of createViewSpecificFields.cfg at the last complete read; starting at -1
     * makes the first call read the file.
     */
    static private long mCreateViewSpecificFieldNamesChanged = -1;

    /**
     * copy the database settings from the system properties
     */
    static public void mirrorPropsFromBase(Properties props) {
        // Each of the six db keys is passed to AdminServer.mirrorProp with context 0's global
        // properties as the source and props as the target. process calls this after saving so the
        // request's context carries the same connection settings as context 0.
        Properties baseProps = ContextManager.getGlobalProperties(0);
        AdminServer.mirrorProp("dbDriver",      baseProps, props);
        AdminServer.mirrorProp("dbUrl",         baseProps, props);
        AdminServer.mirrorProp("dbUser",        baseProps, props);
        AdminServer.mirrorProp("dbPassword",    baseProps, props);
        AdminServer.mirrorProp("dbRecycleCount",baseProps, props);
        AdminServer.mirrorProp("dbAlwaysCheckDirtyFlags", baseProps, props);
    }

    /**
     * handle the database admin page
     */
    public void process (Request r) {

        // Any exception from the dispatch below, including those thrown by the migrate, enable and
        // delete operations, lands in the outer catch, which logs it and shows the generic
        // properties-editing error; work done before the throw stays done.
        try {
            // Permission comes from the long-term (session) map rather than the per-request map;
            // without ADMIN the page is switched to the error page before any property is read or
            // written.
            if (r.mLongTerm.get("ADMIN") == null) {
                r.mCurrent.put("page", "com.other.error");
                r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>"); return;
            }

            {
                // props belongs to the request's context; connection settings are edited on
                // baseProps of context 0 and copied into props by mirrorPropsFromBase.
                Properties props = ContextManager.getGlobalProperties(r);

                // option to migrate only one track to the database
                int migrateOneTrack = -1;
                {
                    try {
                        // A missing or non-numeric migrateOneTrack makes parseInt throw, which the
                        // empty catch absorbs, leaving -1. A value of 0 or more only adds a
                        // warning row here; migrateSystem reads the same property to restrict the
                        // migration.
                        migrateOneTrack = Integer.parseInt((String)(ContextManager.getGlobalProperties(0).get("migrateOneTrack")));
                        if (migrateOneTrack >= 0) {
                            r.mCurrent.put("migrateOneTrackRow", "<tr><td colspan=3></td><td>Note: migrateOneTrack is set - ONLY track " + migrateOneTrack + " will be migrated!</td></tr>");
                        }
                    } catch (Exception ex) {}
                }

                Properties baseProps = ContextManager.getGlobalProperties(0);

                // make sure properties that dont get mirrored still show up properly, in this case enableImportBugsFromFiles
                {
                    // The import button is offered only when context 0 has
                    // enableImportBugsFromFiles; the property is not among the mirrored keys, so
                    // it is checked on baseProps directly.
                    if (baseProps.get("enableImportBugsFromFiles") != null) {
                        r.mCurrent.put("importBugDataFromFilesRow",
                                        "<tr><td colspan=3></td><td><input class=formInput type=\"submit\" name=\"importBugDataFromFiles\" value=\"Import from Files\"></td></tr>");
                    }
                }

                // EnableDB is not among the mirrored keys, so it is copied here; only a present
                // flag is copied, so an EnableDB already in props stays when context 0 has none.
                if (baseProps.get("EnableDB") != null) {
                    props.put("EnableDB", baseProps.get("EnableDB"));
                }

                // Save branch: the five text inputs come straight from the form and are stored
                // even if the connection test below fails, so a bad setting is saved and only
                // reported.
                if (r.mCurrent.get("save") != null) {
                    String driver = (String)r.mCurrent.get("dbDriver");
                    String url = (String)r.mCurrent.get("dbUrl");
                    String user = (String)r.mCurrent.get("dbUser");
                    String password = (String)r.mCurrent.get("dbPassword");
                    String recycleCount = (String)r.mCurrent.get("dbRecycleCount");

                    // A blank recycle count is accepted as is; anything else must parse as an
                    // Integer, e.g. "25" passes while "25x" re-shows this page with an error and
                    // returns before any property is changed.
                    if (!recycleCount.trim().equals("")) {
                        try {
                            new Integer(recycleCount);
                        } catch (Exception e) {
                            r.mCurrent.put("page", "selroria.db.AdminDatabase");
                            r.mCurrent.remove("save");
                            r.mCurrent.put("errorMessage", "<SUB sDbRecycleCountInteger>"); return;
                        }
                    }
                    baseProps.put("dbDriver", driver);
                    baseProps.put("dbUrl", url);
                    baseProps.put("dbUser", user);
                    baseProps.put("dbPassword", password);
                    baseProps.put("dbRecycleCount", recycleCount);
                    // The checkbox sends a value only when ticked, so presence stores "1" and
                    // absence removes the key; further down the key is turned back into the
                    // CHECKED marker for the page.
                    if (r.mCurrent.get("dbAlwaysCheckDirtyFlags") != null) {
                        baseProps.put("dbAlwaysCheckDirtyFlags", "1");
                    } else {
                        baseProps.remove("dbAlwaysCheckDirtyFlags");
                    }

                    // A fresh DatabaseHelper is tested with the submitted values; its returned
                    // text, or the exception text on failure, is logged and shown inside a pre
                    // block.
                    DatabaseHelper bdh = new DatabaseHelper();
                    bdh.setProps(driver, url, user, password, recycleCount);
                    String message = "";
                    try {
                        message = bdh.test();
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e);
                        message = e.toString();
                    }


                    ExceptionHandler.addMessage(message);
                    r.mCurrent.put("errorMessage", "<pre>" + message + "</pre>");


                    // write....
                    ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, baseProps);
                    ContextManager.getInstance().setGlobalProperties();;
                    // Context 0's SERVER config has been written and reloaded first, so the mirror
                    // now copies the saved values into props, which is then written as the request
                    // context's SERVER config and reloaded again.
                    mirrorPropsFromBase(props);
                    ContextManager.getConfigInfo(r).updateHashtable(ConfigInfo.SERVER, props);
                    ContextManager.getInstance().setGlobalProperties();;

                    // admin log
                    AdminLogger.addMessage(r, "database", "Database settings edited");

                } else if (r.mCurrent.get("enable") != null) {
                    // baseProps is passed so the EnableDB guard inside enableDatabase sees the
                    // flag of context 0; enabling and disabling also log out the current session
                    // and send it to the default page.
                    enableDatabase(r, baseProps);

                    // admin log
                    AdminLogger.addMessage(r, "database", "Database enabled");
                } else if (r.mCurrent.get("disable") != null) {
                    disableDatabase(r, baseProps);

                    // admin log
                    AdminLogger.addMessage(r, "database", "Database diabled");
                } else if (r.mCurrent.get("migrate") != null) {
                    // Copies every track from files to the database; refused while EnableDB is set
                    // unless migrateOneTrack names a single track.
                    migrateSystem(r, baseProps);

                    // admin log
                    AdminLogger.addMessage(r, "database", "Database - data migrated to database");

                } else if (r.mCurrent.get("migrateBack") != null) {
                    // Writes every track from the database back to files; requires EnableDB, and
                    // with a backupDir parameter the same code writes a backup instead.
                    migrateSystemBack(r, baseProps);

                    // admin log
                    AdminLogger.addMessage(r, "database", "Database - data migrated back to files");
                } else if (r.mCurrent.get("deleteSystemFiles") != null) {
                    // Deletes the file-side data of every track, allowed only while EnableDB is
                    // set so the files are not the data in use.
                    deleteSystemFiles(r, baseProps);

                    // admin log
                    AdminLogger.addMessage(r, "database", "Database - data removed from file system");
                } else if (r.mCurrent.get("deleteSystemDB") != null) {
                    // Deletes the database-side data of every track, allowed only while EnableDB
                    // is absent so the database is not the data in use.
                    deleteSystemDB(r, baseProps);

                    // admin log
                    AdminLogger.addMessage(r, "database", "Database - data removed from database");
                } else if (r.mCurrent.get("importBugDataFromFiles") != null) {
                    // Loads .bug files that have no entry in the bug table and stores them through
                    // each track's BugManager; requires EnableDB.
                    importBugsFromFiles(r, baseProps);

                    //admin log
                    AdminLogger.addMessage(r, "database", "Database - bug data imported from file system");
                } else if (r.mCurrent.get("createView") != null) {

                    // optionally split the view into several sections (at most 10)
                    int splitView = -1;
                    try {
                        // dbSplitView is read from context 0; absent or non-numeric leaves -1.
                        // Values above 10 become 10 and values of 0 or 1 give one unsplit view,
                        // e.g. 4 calls createView for sections 0 to 3, producing FBT_FULL_VIEW0 to
                        // FBT_FULL_VIEW3.
                        splitView = Integer.parseInt((String)(ContextManager.getGlobalProperties(0).get("dbSplitView")));
                    } catch (Exception ex) { }
                    if (splitView > 10) {
                        splitView = 10;
                    }
                    if (splitView > 1) {
                        for (int i = 0; i < splitView; i++) {
                            createView(r, i, splitView);
                        }
                    } else {
                        createView(r);
                    }
                } else if (r.mCurrent.get("dbCheckDirtyFlags") != null) {
                    // set to 1 as a flag for the bug manager
                    baseProps.put("dbAlwaysCheckDirtyFlags", "1");
                    // The flag is saved and the properties reloaded before the refresh so
                    // BugManager sees it while refreshAllDirtyBugs runs; a failing refresh is only
                    // logged, so the removal below still runs.
                    ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, baseProps);
                    ContextManager.getInstance().setGlobalProperties();;

                    // do it
                    try {
                        BugManager.refreshAllDirtyBugs();
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }

                    // remove the flag again
                    baseProps.remove("dbAlwaysCheckDirtyFlags");
                    // Removing the key and saving again makes this a one-off run of the dirty
                    // check rather than a lasting setting.
                    ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, baseProps);
                    ContextManager.getInstance().setGlobalProperties();;
                }

                // Mirroring again after every branch makes the values sent to the page below
                // reflect the state after the action.
                mirrorPropsFromBase(props);

                // build
                Enumeration e = props.propertyNames();
                // Every property whose name starts with db is copied into r.mCurrent under the
                // same name, so the page receives them under the names the save branch reads back.
                while (e.hasMoreElements()) {
                    String name = (String)e.nextElement();
                    if (name.startsWith("db")) {
                        String value = props.getProperty(name);
                        r.mCurrent.put(name, value);
                    }
                }

                if (props.get("dbAlwaysCheckDirtyFlags") != null) {
                    r.mCurrent.put("dbAlwaysCheckDirtyFlagsCHECKED", "CHECKED");
                }

                // The status line is decided by the class name of context 0's bug storage helper,
                // not by the EnableDB flag.
                if (ContextManager.getBugManager(0).getStorageHelper().getClass().getName().equals("selroria.db.BugDatabaseHelper")) {
                    r.mCurrent.put("dbStatus", "Database Enabled");
                } else {
                    r.mCurrent.put("dbStatus", "Database Not Enabled");
                }
            }

        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            r.mCurrent.put("errorMessage", "<font color=red><B><SUB sErrorEditingProperties></b></font>");
        }
    }

    //
    // turn a field name into a db name
    //
    public String getDbName(String in) {

        // Upper-cases the name, turns hyphens and spaces into underscores and drops every other
        // character outside A-Z, 0-9 and underscore, e.g. "Due-Date (est)" becomes "DUE_DATE_EST".
        // Letters outside A to Z, such as accented ones, are dropped too; an empty input gives an
        // empty name.
        String upper = in.toUpperCase();
        String ret = "";
        for (int c = 0; c < upper.length(); c++) {
            char ch = upper.charAt(c);
            if (ch == '-' || ch == ' ') {
                ch = '_';
            }
            if (((ch >= 'A') && (ch <= 'Z')) ||
                ((ch >= '0') && (ch <= '9')) ||
                 (ch == '_')) {
                ret += ch;
            }
        }

        // Results longer than 15 characters are cut unless mGilmore is set, e.g.
        // "CUSTOMER_PRIORITY_LEVEL" becomes "CUSTOMER_PRIORI"; cutting can make different fields
        // collide, which createView resolves with numeric suffixes.
        if (mGilmore || ret.length() <= 15) {
            return ret;
        } else {
            return ret.substring(0,15);
        }
    }


    public Vector limitToSpecificFieldNames(Vector fields) {

        // The file name is relative, so it is resolved against the process working directory;
        // without the file every field is kept.
        File f = new File("createViewSpecificFields.cfg");
        if (!f.exists()) {
            return fields;
        }

        // read file.
        if (mCreateViewSpecificFieldNamesChanged < f.lastModified()) {
            try {
                DataInputStream dis = new DataInputStream(new FileInputStream(f));
                // The list is replaced before reading; if reading fails part way the partial list
                // is used and the timestamp stays old, so the next call reads again. Each line is
                // one exact field name, compared without trimming against UserField.mName.
                mCreateViewSpecificFieldNames = new Vector();
                String line = null;
                while ((line = dis.readLine()) != null) {
                    mCreateViewSpecificFieldNames.addElement(line);
                }
                dis.close();
                mCreateViewSpecificFieldNamesChanged = f.lastModified();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }

        // if mCreateViewSpecificFieldNames is null the names could not be read.
        if (mCreateViewSpecificFieldNames == null) {
            return fields;
        }

        // limit
        Vector ret = new Vector();
        // Keeps the input order and every field whose name is listed, so same-named fields of
        // several tracks all survive; an empty file yields an empty list and a view with only the
        // fixed columns.
        for (int i = 0; i < fields.size(); i++) {
            UserField uf = (UserField)fields.elementAt(i);
            if (mCreateViewSpecificFieldNames.contains(uf.mName)) {
                ret.addElement(uf);
            }
        }
        return ret;
    }

    /**
     * creates an SQL view for all active context fields
     * effectively a button prints a SQL statement
     */
    public void createView(Request r) throws Exception, SelroriaDataAccessException {
            // Section -1 with split -1 selects the single view named FBT_FULL_VIEW and skips the
            // splitting block.
            createView(r, -1, -1);
    }
    /**
     * Builds the CREATE VIEW text for one section of the active user fields of all tracks and
     * shows it in errorMessage; nothing is executed against the database. section is 0-based and
     * splitView is the number of sections, or both are -1 for one view.
     */
    public void createView(Request r, int section, int splitView) throws Exception, SelroriaDataAccessException {

        // compute fields and names to use
        Vector userFields = new Vector();
        // Fields of every track are concatenated in context-list order; without a split this order
        // decides the FBUF alias numbers and which same-named field sets the type of the ALL
        // column.
        Enumeration contexts = ContextManager.getContextList();
        while (contexts.hasMoreElements()) {
            int contextId = ((Integer)contexts.nextElement()).intValue();
            Vector fields = UserField.getActiveUserFields(contextId);
            userFields.addAll(fields);
        }

        // limit to the fields named in createViewSpecificFields.cfg, if present
        userFields = limitToSpecificFieldNames(userFields);

        // The split works on the list sorted with UserFieldComparer; the boundary checks below
        // compare mName of neighbouring entries so that a run of equal names is kept within one
        // section.
        if (splitView > 1) {
               // Sort vector
            Vector alphaFields = new SortedEnumeration(userFields.elements(), new UserFieldComparer()).getAsVector();

            // Sections are equal integer slices with the last taking the remainder, e.g. 23 fields
            // in 4 sections gives a length of 5 and ranges 0-5, 5-10, 10-15 and 15-23 before the
            // boundary adjustment.
            int sectionLength = userFields.size() / splitView;
            int currentIndex = section * sectionLength;
            int stopAtIndex = (section+1) * sectionLength;
            if (section + 1 == splitView) {
                stopAtIndex = userFields.size();
            }
            try {
                // Example: if sorted entries 4 and 5 are both named Owner, section 0 moves its
                // stop from 5 past the last Owner, say to 7. With fewer fields than sections the
                // length is 0, elementAt(-1) throws and the catch skips the section with a
                // message.
                if (stopAtIndex < alphaFields.size()) {
                    UserField currentUf = (UserField)alphaFields.elementAt(stopAtIndex);
                    UserField prevUf = (UserField)alphaFields.elementAt(stopAtIndex-1);
                    if (currentUf.mName.equals(prevUf.mName)) {
                        // If we are splitting the view in the middle of a list of user fields with the same name,
                        // we want to include the full list of user field in the section, so we advance until the
                        // name differs, or we hit the end of the vector.
                        while (stopAtIndex < alphaFields.size() && ((UserField)alphaFields.elementAt(stopAtIndex)).mName.equals(currentUf.mName)) {
                            stopAtIndex++;
                        }
                    }
                }
            } catch (Exception ex) {
                ExceptionHandler.addMessage("Problem calculating stop index for section " + section + ", splitting view into " + splitView);
                return;
            }
            try {
                // The start gets the same treatment, so the run moved into the previous section is
                // skipped here: in the example section 1 starts at 7 instead of 5. Section 0
                // starts at 0 and needs no check.
                if (currentIndex != 0) {
                    UserField currentUf = (UserField)alphaFields.elementAt(currentIndex);
                    UserField prevUf = (UserField)alphaFields.elementAt(currentIndex-1);
                    if (currentUf.mName.equals(prevUf.mName)) {
                        // If we are splitting the view in the middle of a list of user fields with the same name,
                        // we want to include the full list of user field in the section, so we advance until the
                        // name differs, or we hit the end of the vector.
                        while (currentIndex < alphaFields.size() && ((UserField)alphaFields.elementAt(currentIndex)).mName.equals(currentUf.mName)) {
                            currentIndex++;
                        }
                    }
                }
            } catch (Exception ex) {
                ExceptionHandler.addMessage("Problem calculating start index for section " + section + ", splitting view into " + splitView);
                return;
            }

            if (currentIndex > stopAtIndex) {
                // this should never happen but in this case there are not enough fields
                // for this section so no view
                return;
            }
            // Break into sublist
            userFields = new Vector(alphaFields.subList(currentIndex,stopAtIndex));
        }
        // first, compute the base SQL statement
        StringBuffer sb = new StringBuffer();
        // Split sections append their number to the view name, e.g. section 2 gives
        // FBT_FULL_VIEW2; the unsplit call passes -1 and gets the plain name.
        if (section > -1) {
            sb.append("CREATE VIEW FBT_FULL_VIEW" + section + " AS\n");
        } else {
            sb.append("CREATE VIEW FBT_FULL_VIEW AS\n");
        }
        sb.append("  SELECT FBT.*,");

        Properties baseProps = ContextManager.getGlobalProperties(0);
        // gilmore is read from context 0 on each call, but only a present key changes mGilmore;
        // removing the property later leaves it on.
        if (baseProps.get("gilmore") != null) {
            mGilmore = true;
        }

        // Adds Gilmore_ID, the last seven characters of the struct id as text, and Time_Elapsed in
        // days from entry to last modification; NULLIF turns a 0-day difference into NULL so
        // ISNULL falls back to days from entry to GETDATE(). The <SUB userFieldsAll> marker is
        // replaced further down.
        if (mGilmore) {
            sb.append("\n    right(cast(FBT.FBT_STRUCT_ID as varchar(50)), 7) as Gilmore_ID,");
            sb.append("\n    ISNULL(NULLIF(dateDiff(day,FBDATE_ENTERED.FBT_DATE_WHEN,FBDATE_LAST_MODIFIED.FBT_DATE_WHEN),0),dateDiff(day,FBDATE_ENTERED.FBT_DATE_WHEN,GETDATE())) as Time_Elapsed,");
            sb.append("<SUB userFieldsAll>\n");
        }

        // The two date columns always follow FBT.*; in the mGilmore case every ALL expression put
        // in place of the marker ends with a comma, so these columns still follow a separator.
        sb.append("FBDATE_ENTERED.FBT_DATE_WHEN DateEntered, FBDATE_LAST_MODIFIED.FBT_DATE_WHEN DateLastModified");

        // used to hold the db names so we dont duplicate
        Vector dbNames = new Vector();

        // hold the same name user fields for the all
        Hashtable sameNameUserfields = new Hashtable();


        // select statements
        for (int c = 0; c < userFields.size(); c++) {
            // Each field's alias is FBUF plus its index in userFields, which keeps the select
            // column, the LEFT JOIN built later with the same index, and the reference kept for
            // the ALL expression in step.
            UserField uf = (UserField)userFields.elementAt(c);
            String name = uf.mName;
            String dbName = getDbName(name);

            // control for same name....
            int count = 1;
            String checkName = dbName;

            // The first field met with a given name fixes the type tag at element 0 of its vector:
            // DATE for type 5, STRING otherwise; later same-named fields add only their
            // references, so the ALL column reads them all with that first type's value column.
            if (sameNameUserfields.get(name) == null) {
                Vector v = new Vector();
                // type 5 is a date field
                if (uf.mType == 5) {
                    v.addElement("DATE");
                } else {
                    v.addElement("STRING");
                }
                sameNameUserfields.put(name, v);
            }



            // Column names are made unique by suffix, e.g. three fields named Owner give OWNER,
            // OWNER_2 and OWNER_3; this also separates different names that getDbName cut to the
            // same 15 characters.
            while (dbNames.contains(checkName)) {
                count++;
                checkName = dbName + "_" + count;
            }
            dbNames.addElement(checkName);

            // control for same name....
            Vector v = (Vector)sameNameUserfields.get(name);
            // With mGilmore a comment field contributes a dbo.COMMENT_HISTORY call with its
            // context, field and struct id to the ALL expression instead of its FBUF alias; its
            // own select column below still uses the alias.
            if (mGilmore && uf.mCommentField) {
                v.addElement("dbo.COMMENT_HISTORY(" + uf.mContextId + "," + uf.mId + ",FBT.FBT_STRUCT_ID)");
            } else {
                v.addElement("FBUF" + c);
            }

            // type 5 is a date field, type 4 a number field
            if (uf.mType == 5) {
                // Type 5 reads FBT_DATE_VALUE, type 4 FBT_NUMBER_VALUE and every other type
                // FBT_STRING_VALUE, e.g. a number field Estimate at index 3 adds ",
                // FBUF3.FBT_NUMBER_VALUE ESTIMATE".
                sb.append((", FBUF" + c) + ".FBT_DATE_VALUE " + checkName);
            } else if (uf.mType == 4) {
                sb.append((", FBUF" + c) + ".FBT_NUMBER_VALUE " + checkName);
            } else {
                sb.append((", FBUF" + c) + ".FBT_STRING_VALUE " + checkName);
                }
            }

        sb.append("  FROM FBT_BUG_STRUCT AS FBT\n");

        // DateEntered comes from the entry row of the same struct and context whose FBT_DATE_WHEN
        // equals the earliest one; the LEFT JOIN keeps bugs that have no entry rows, with NULL
        // dates.
        sb.append(" LEFT JOIN FBT_BUG_STRUCT_ENTRY AS FBDATE_ENTERED ON \n" +
                  "    (  FBT.FBT_STRUCT_ID = FBDATE_ENTERED.FBT_STRUCT_ID  \n" +
                  "      AND FBDATE_ENTERED.FBT_DATE_WHEN = \n" +
                  "     ( select min(FBT_DATE_WHEN) \n" +
                  "     from FBT_BUG_STRUCT_ENTRY \n" +
                  "     where FBT_STRUCT_ID = FBT.FBT_STRUCT_ID \n" +
                  "     and CONTEXT_ID = FBT.CONTEXT_ID ) \n" +
                  "     AND FBDATE_ENTERED.CONTEXT_ID=FBT.CONTEXT_ID \n" +
                  ")");
        // DateLastModified is built the same way from the latest FBT_DATE_WHEN of the struct
        // within its context.
        sb.append(" LEFT JOIN FBT_BUG_STRUCT_ENTRY AS FBDATE_LAST_MODIFIED ON \n" +
                  "    (  FBT.FBT_STRUCT_ID = FBDATE_LAST_MODIFIED.FBT_STRUCT_ID  \n" +
                  "     AND FBDATE_LAST_MODIFIED.FBT_DATE_WHEN = \n" +
                  "     ( select max(FBT_DATE_WHEN) \n" +
                  "     from FBT_BUG_STRUCT_ENTRY \n" +
                  "     where FBT_STRUCT_ID = FBT.FBT_STRUCT_ID \n" +
                  "     and CONTEXT_ID = FBT.CONTEXT_ID ) \n" +
                  "     AND FBDATE_LAST_MODIFIED.CONTEXT_ID=FBT.CONTEXT_ID \n" +
                  ")");

        // from statement
        for (int c = 0; c < userFields.size(); c++) {
            // Each join is limited to one field id and context; because FBT.CONTEXT_ID is tested
            // inside the ON clause of a LEFT JOIN, bugs from other tracks keep their row and get
            // NULL in this column instead of being filtered out.
            UserField uf = (UserField)userFields.elementAt(c);
            sb.append( (" LEFT JOIN FBT_BUG_USER_FIELD AS FBUF" + c + " ON \n") +
                       ("    (  FBT.FBT_STRUCT_ID = FBUF" + c + ".FBT_STRUCT_ID \n") +
                       ("     AND FBUF" + c + ".FBT_FIELD_ID=" + uf.mId + " \n") +
                       ("     AND FBUF" + c + ".CONTEXT_ID=" + uf.mContextId + " \n") +
                       ("     AND FBT.CONTEXT_ID=" + uf.mContextId + " \n") +
                       (")")
                      );
        }

        String ret = sb.toString();


        // process the all section
        // gilmore only at the moment..
        dbNames = new Vector();
        // The ALL expressions are only produced with mGilmore; dbNames is emptied first so ALL
        // aliases are de-duplicated among themselves and not against the column names above.
        if (mGilmore) {

            StringBuffer sameNameFields = new StringBuffer();


            // Hashtable key order is not defined, so the order of the ALL columns can differ
            // between runs. For each name, elements 1 onward are the references added in encounter
            // order.
            Enumeration e = sameNameUserfields.keys();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                String dbName = getDbName(name);

                // control for same name....
                Vector v = (Vector)sameNameUserfields.get(name);
                // currentIndex marks where this name's expression begins, so each insert wraps
                // only this expression. For [STRING, FBUF0, FBUF3], pass 1 writes
                // isnull(FBUF0.FBT_STRING_VALUE,NULL) and pass 2 inserts
                // isnull(FBUF3.FBT_STRING_VALUE, in front and closes with ), so the last field met
                // is tried first.
                int currentIndex = sameNameFields.length();

                // get the type of the field for the all
                String type = ".FBT_STRING_VALUE";
                // Only the DATE tag changes the suffix; number fields carry the STRING tag and are
                // read from FBT_STRING_VALUE in the ALL column.
                if (v.elementAt(0).equals("DATE")) {
                    type = ".FBT_DATE_VALUE";
                }

                for (int i = 1; i < v.size(); i++) {
                    // isnull(FBUF3.FBT_DATE_VALUE,isnull(FBUF0.FBT_DATE_VALUE,NULL)) as XXX,

                    String insert = v.elementAt(i) + type;
                    // A dbo. function call already yields a value, so it is used without a column
                    // suffix.
                    if (((String)v.elementAt(i)).indexOf("dbo.") == 0) {
                        insert = "" + v.elementAt(i);
                    }

                    if (i == 1) {
                        sameNameFields.append("isnull(" + insert+ ",NULL)");
                    } else {
                        sameNameFields.insert(currentIndex, "isnull(" + insert + ",");
                        sameNameFields.append(")");
                    }
                }
                // The alias is the db name plus ALL, e.g. OWNERALL, with a count appended on
                // clashes, such as OWNERALL2 for a second name that getDbName maps to OWNER.
                String allName = dbName + "ALL";
                int count = 1;
                while (dbNames.contains(allName)) {
                    count++;
                    allName = dbName + "ALL" + count;
                }
                dbNames.addElement(allName);

                // Each expression is put on its own indented line and ends with " as NAME,", whose
                // trailing comma separates it from the next ALL column or from the DateEntered
                // column after the marker.
                sameNameFields.insert(currentIndex, "\n    ");
                sameNameFields.append(" as " + allName + ",");
            }
            r.mCurrent.put("userFieldsAll", sameNameFields.toString());
            // HttpHandler.subst is given the request whose userFieldsAll entry was just set, which
            // is the name the marker carries; without mGilmore the text has no marker and is left
            // as built.
            ret = HttpHandler.subst(ret, r, null);
        }

        // show the SQL
        if (r.mCurrent.get("errorMessage") == null) {
            r.mCurrent.put("errorMessage", "SQL:<p><pre>" + ret + "</pre>");
        } else {
            r.mCurrent.put("errorMessage", r.mCurrent.get("errorMessage") + "<p><pre>" + ret + "</pre>");
        }
    }

    /**
     * migrate move the system from the native file system to the database
     */
    public void migrateSystem(Request r, Properties props) throws Exception, SelroriaDataAccessException {

        // option to migrate only one track to the database
        int migrateOneTrack = -1;
        {
            try {
                // Same property as in process: absent or non-numeric leaves -1, which means every
                // track.
                migrateOneTrack = Integer.parseInt((String)(ContextManager.getGlobalProperties(0).get("migrateOneTrack")));
            } catch (Exception ex) { }
        }

        //check that we have the db prop disabled
        if (props != null && props.getProperty("EnableDB") != null && migrateOneTrack == -1) {
            // A full migration needs EnableDB absent on the properties passed in; a single-track
            // migration skips this check, and a null props skips it as well.
            r.mCurrent.put("page", "com.other.error");
            r.mCurrent.put("errorMessage", "The database should be disabled for this operation!");
            return;
        }

        // if this is migrating one track then first we delete the existing data from the track

        if (migrateOneTrack >= 0) {
            ExceptionHandler.addMessage("Migrating ONLY track " + migrateOneTrack);
            // The three-argument deleteSystemDB has no EnableDB guard, so the chosen track's
            // database data is cleared before it is migrated again, even while the database is
            // enabled.
            deleteSystemDB(r, props, migrateOneTrack);
        } else {
            ExceptionHandler.addMessage("Migrating all tracks...");
        }

        Enumeration e = ContextManager.getContextList();
        while (e != null && e.hasMoreElements()) {
            Integer contextId = (Integer)e.nextElement();
            if (migrateOneTrack >= 0 && contextId.intValue() != migrateOneTrack) {
                // skip this one
                continue;
            }

            ExceptionHandler.addMessage("Migrating track " + contextId + "...");
            // Tracks run in context-list order; an exception from one track ends the loop and
            // reaches process, leaving earlier tracks already migrated.
            migrateSystem(r, props, contextId.intValue());
            ExceptionHandler.addMessage(" done migrating track " + contextId);
        }
        ExceptionHandler.addMessage("Migration complete.");
    }


    /**
     * migrate the attachment folders below the given folder to the database
     */
    private void migrateAttachmentFolders(AttachmentDatabaseHelper attDH, AttachmentFolder folderRoot) throws IOException, SelroriaDataAccessException {
        // Depth-first walk: each folder is stored before its children; a null root, a null folder
        // list and null entries are skipped.
        if (folderRoot != null) {
            Vector folderList = folderRoot.getFolderList();
            if (folderList != null) {
                for (int i = 0; i < folderList.size(); i++) {
                    AttachmentFolder folder = (AttachmentFolder)folderList.get(i);
                    if (folder != null) {
                        attDH.storeAttachmentFolder(folder);
                        // recurse
                        migrateAttachmentFolders(attDH, folder);
                    }
                }
            }
        }
    }

    /**
     * migrate move the system from the native file system to the database
     */
    private void migrateSystem(Request r, Properties props, int contextId) throws Exception, SelroriaDataAccessException {
        // Each kind of record is read through the track's BugManager and written with the matching
        // DatabaseHelper for that BugManager, in a fixed order, with a message naming each kind
        // and its count. Only the bug and archived-file loops catch per item; an exception
        // elsewhere leaves the method, skipping the later kinds and the restore of
        // disableMultiThreadAtts.
        int count;
        int versionCount;
        Enumeration e;
        int c = 0;
        BugManager bm = ContextManager.getBugManager(contextId);
        ConfigInfo ci = ConfigInfo.getInstance(contextId);

        // turn off multi threading for attachments while migrating
        Object multiThreadFlag = ContextManager.getGlobalProperties(0).get("disableMultiThreadAtts");
        // The previous value is kept in multiThreadFlag; the end of the method removes the key
        // only if it was absent, so a value set beforehand survives the migration.
        ContextManager.getGlobalProperties(0).setProperty("disableMultiThreadAtts", "1");

        // Both database helpers are obtained for this track's BugManager and reused by the
        // attachment, bug, folder and archived-file sections.
        AttachmentDatabaseHelper attDH = AttachmentDatabaseHelper.getInstance(bm);
        BugDatabaseHelper bugDH = BugDatabaseHelper.getInstance(bm);

        /*
         * attachments
         */
        {

            ExceptionHandler.addMessage("migrate attachments (.att)");

            Hashtable h = bm.getAttachmentList();
            count = 0;
            versionCount = 0;
            e = h.elements();
            while (e.hasMoreElements()) {
                AttachmentDescriptor ad = (AttachmentDescriptor)e.nextElement();
                Debug.println("migrate att: " + ad.mAttachmentId + " " + ad.mOriginalFilename);

                // Content is streamed rather than loaded: the stream from bm is buffered, wrapped
                // in MyDataInputStream and paired with the descriptor's file size in a
                // SelroriaBlob for storeAttachment.
                long f_size = ad.getFileSize();
                InputStream contentAsStream = new MyDataInputStream(new BufferedInputStream(bm.getAttachmentContentAsStream(ad)));
                SelroriaBlob blob = new SelroriaBlob(contentAsStream, f_size);
                attDH.storeAttachment(ad, blob);

                //if attachment is newer version, store all older versions of the attachment
                Hashtable versionHash = bm.getAttachmentVersionList(ad);
                // Older versions are stored against their parent descriptor. versionCount is set
                // back to 0 for each attachment that has a version list, so the line printed after
                // the loop gives the count of the last such attachment.
                if (versionHash != null) {
                    versionCount = 0;
                    Enumeration ev = versionHash.elements();
                    while (ev.hasMoreElements()) {
                        AttachmentDescriptor adVersion = (AttachmentDescriptor)ev.nextElement();
                        Debug.println("migrate att version: " + adVersion.mVersionId);
                        // A version's length is taken from the attachment storage helper with both
                        // parent and version descriptors, not from the version descriptor's own
                        // getFileSize.
                        long length = bm.getAttachmentStorageHelper().getVersionContentSize(ad, adVersion);
                        contentAsStream = new MyDataInputStream(new BufferedInputStream(bm.getAttachmentVersionContentAsStream(ad, adVersion)));
                        blob = new SelroriaBlob(contentAsStream, length);
                        attDH.storeAttachmentVersion(ad, adVersion, blob);
                        versionCount++;
                    }
                }
                count++;
            }
            // output message also includes the amount of attachment versions migrated
            ExceptionHandler.appendMessage("   --> " + count  + "\n");
            if (versionCount > 0) {
                ExceptionHandler.appendMessage("   --> " +  versionCount + ((versionCount > 1) ? " version(s)" : " version") + "\n");
            }
        }

        /*
         * bugs
         */
        ExceptionHandler.appendMessage("migrate bugs (.bug)");
        {
            Hashtable h = bm.getBugList();
            count = 0;
            e = h.keys();
            while (e.hasMoreElements()) {
                // Bugs are enumerated by key and loaded in full with getFullBug; a failure on one
                // bug is logged and the loop continues, and count is increased for failed bugs
                // too.
                Long i = (Long)e.nextElement();
                try {
                    BugStruct bs = bm.getFullBug(i);
                    Debug.println("migrate bug: " + bs.mId);
                    bugDH.storeBug(bs);

                    // need to migrate attachment folder information.
                    AttachmentFolder folderRoot = bm.getAttachmentFolderRoot(bs.mId, null);
                    // Folder trees are migrated bug by bug right after the bug itself; a null root
                    // is ignored by migrateAttachmentFolders.
                    migrateAttachmentFolders(attDH, folderRoot);

                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        }

        /*
         * Archived attachments and bugs
         * A#.old and b#.old
         */
        ExceptionHandler.appendMessage("migrate archived attachments / bugs (.old)");
        {
            File bugDir = new File(bm.getBugDirectory());
            String fileList[] = bugDir.list();
            // A missing or unreadable directory gives null from File.list; the message is logged
            // and an empty list used so migration continues with the config data.
            if (fileList == null) {
                ExceptionHandler.appendMessage("Migrage Error: " + bugDir + " not found??");
                fileList = new String[0];
            }
            int attCount;
            int bugCount;
            int end;
            bugCount = attCount = 0;

            BugFileHelper bugFH = BugFileHelper.getInstance(bm);
            AttachmentFileHelper attFH = AttachmentFileHelper.getInstance(bm);

            for (c = 0; c < fileList.length; c++) {
                // Archived files start with b (bug) or A (attachment), then the id and .old, e.g.
                // b12.old gives bug 12; indexOf must be above 0 and other prefixes are ignored. A
                // bad id fails parseLong and only that file is logged and skipped.
                if ((end = fileList[c].indexOf(".old")) > 0) {
                    try {
                        long id = 0;
                        if (fileList[c].charAt(0) == 'b') {
                            id = Long.parseLong(fileList[c].substring(1, end));
                            BugStruct bs = bugFH.loadBug(id, fileList[c]);
                            // The archive flag is set on the loaded struct before storing so the
                            // database copy is marked archived; the same is done for attachments
                            // below, whose content is passed as a string.
                            bs.mArchived = 1;
                            Debug.println("migrate bugOld: " + bs.mId);
                            bugDH.storeBug(bs);
                            bugCount++;
                        } else if (fileList[c].charAt(0) == 'A') {
                            id = Long.parseLong(fileList[c].substring(1, end));
                            AttachmentDescriptor ad = attFH.loadAttachment(id, fileList[c]);
                            Debug.println("migrate attOld: " + ad.mAttachmentId + " " + ad.mOriginalFilename);
                            String contents = bm.getAttachmentContent(ad);
                            ad.mArchived = 1;
                            attDH.storeAttachment(ad, contents);
                            attCount++;
                        }
                    } catch (Exception e2) {
                        ExceptionHandler.handleException(e2);
                    }
                }
            }
            ExceptionHandler.appendMessage("   --> " + attCount  + " / " + bugCount + "\n");
        }

        /*
         * cfg info
         */
        ExceptionHandler.appendMessage("migrate config files (.cfg)");
        {
            // Config files are stored by name: the default configs, the TestCaseManager config
            // files of ftstemplate.jar tracks, one LANG file per language, and the SERVER
            // properties; c counts them for the message.
            CfgDatabaseHelper cfgDH = CfgDatabaseHelper.getInstance(bm);
            Hashtable hash = null;
            String name = "";
            c = 0;
            // store the default configs of this track
            {
                e = ConfigInfo.defConfigs.elements();
                while (e.hasMoreElements()) {
                    name = (String)e.nextElement();
                    hash = ci.getHashtable(name);
                    cfgDH.storeCfg(name, hash, ',');
                    c++;
                }
            }

            // TestSpec config files
            if (ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")) {
                // Only tracks whose template is ftstemplate.jar have these extra config files;
                // their contents are read from the same ConfigInfo as the defaults.
                TestCaseManager tcm = TestCaseManager.getInstance(contextId);
                Vector v = tcm.getConfigFiles();
                e = v.elements();
                while (e.hasMoreElements()) {
                    name = (String)e.nextElement();
                    hash = ci.getHashtable(name);
                    cfgDH.storeCfg(name, hash, ',');
                    c++;
                }
            }

            // language files
            {
                // The LANGUAGES table lists language names as keys; each is stored under
                // ConfigInfo.LANG plus that name.
                Hashtable langs = ci.getHashtable(ConfigInfo.LANGUAGES);
                Enumeration eLangs = langs.keys();
                while (eLangs.hasMoreElements()) {
                    String langName = (String)eLangs.nextElement();
                    hash = ci.getHashtable(ConfigInfo.LANG + langName);
                    cfgDH.storeCfg(ConfigInfo.LANG + langName, hash, ',');
                    c++;
                }
            }
            {
                hash = ContextManager.getGlobalProperties(contextId);
                // The SERVER properties of this track use '=' as the separator while every other
                // config uses ','; migrateSystemBack writes them with the same separators.
                cfgDH.storeCfg(ConfigInfo.SERVER, hash, '=');
                c++;
            }

            ExceptionHandler.appendMessage("   --> " +  c + "\n");
        }

        /*
         * charts
         */
        ExceptionHandler.appendMessage("migrate charts (.cs)");
        {
            // Charts and the kinds after it, up to workflows, follow one pattern: take the list
            // from bm, store each element with the matching DatabaseHelper, append the count.
            // There is no per-item catch, so one failure stops the migration of this track.
            ChartDatabaseHelper chartDH = ChartDatabaseHelper.getInstance(bm);

            Hashtable h = bm.getChartList();
            count = 0;
            e = h.elements();
            while (e.hasMoreElements()) {
                ChartStruct cs = (ChartStruct)e.nextElement();
                chartDH.storeChart(cs);
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        }

        /*
         * Color Codes
         */
        ExceptionHandler.appendMessage("migrate color codes (.ccs)");
        {
            ColorCodeDatabaseHelper colorcodeDH = ColorCodeDatabaseHelper.getInstance(bm);

            Hashtable h = bm.getColorCodeList();
            count = 0;
            e = h.elements();
            while (e.hasMoreElements()) {
                ColorCodeStruct ccs = (ColorCodeStruct)e.nextElement();
                colorcodeDH.storeColorCode(ccs);
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        }

        /*
         * dashboards
         */
        if (contextId == 0) {
            // Dashboards and their components are system-wide, so only context 0 migrates them;
            // they come from the DashboardManager singleton, and the helpers are obtained with
            // track 0's BugManager.
            ExceptionHandler.addMessage("migrate dashboard components (.dc)");
            {
                DashboardManager dm = DashboardManager.getInstance();
                DashboardComponentDatabaseHelper dcdh = DashboardComponentDatabaseHelper.getInstance(bm);

                Hashtable h = dm.getDashboardComponents();
                count = 0;
                e = h.elements();
                while (e.hasMoreElements()) {
                    DashboardComponent dc = (DashboardComponent)e.nextElement();
                    dcdh.storeComponent(dc);
                    count++;
                }
                ExceptionHandler.appendMessage("    -> " +  count + "\n");
            }
            ExceptionHandler.addMessage("migrate dashboards (.dash)");
            {
                DashboardManager dm = DashboardManager.getInstance();
                DashboardDatabaseHelper ddh = DashboardDatabaseHelper.getInstance(bm);

                Hashtable h = dm.getDashboards();
                count = 0;
                e = h.elements();
                while (e.hasMoreElements()) {
                    DashboardStruct dash = (DashboardStruct)e.nextElement();
                    ddh.storeDashboard(dash);
                    count++;
                }
                ExceptionHandler.appendMessage("    -> " +  count + "\n");
            }
        }

        /*
         * events
         */
        ExceptionHandler.appendMessage("migrate events (.es)");
        {
            EventDatabaseHelper eventDH = EventDatabaseHelper.getInstance(bm);

            Hashtable h = bm.getEventList();
            count = 0;
            e = h.elements();
            while (e.hasMoreElements()) {
                EventStruct es = (EventStruct)e.nextElement();
                eventDH.storeEvent(es);
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        }
        /*
         * custom fields
         */
        ExceptionHandler.appendMessage("migrate custom fields (.fld)");
        {
            FldDatabaseHelper fldDH = FldDatabaseHelper.getInstance(bm);

            Hashtable h = bm.getFldList();
            count = 0;
            e = h.elements();
            while (e.hasMoreElements()) {
                UserField uf = (UserField)e.nextElement();
                fldDH.storeFld(uf);
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        }
        /*
         * Filters
         */
        ExceptionHandler.appendMessage("migrate filters (.flt)");
        {
            FltDatabaseHelper fltDH = FltDatabaseHelper.getInstance(bm);

            Hashtable h = bm.getFltList();
            count = 0;
            e = h.elements();
            while (e.hasMoreElements()) {
                FilterStruct fs = (FilterStruct)e.nextElement();
                fltDH.storeFlt(fs);
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        }
        /*
         * groups
         */
        ExceptionHandler.appendMessage("migrate groups (.grp)");
        {
            GroupDatabaseHelper grpDH = GroupDatabaseHelper.getInstance(bm);

            Hashtable h = bm.getGroupList();
            count = 0;
            e = h.elements();
            while (e.hasMoreElements()) {
                Group grp = (Group)e.nextElement();
                grpDH.storeGroup(grp);
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        }

        /*
         * hierarchies
         */
        ExceptionHandler.appendMessage("migrate hierarchies (.hs)");
        {
            // Hierarchies are stored here with a DatabaseHelper, while the backward path writes
            // them without reading a database maximum or setting a counter file.
            HsDatabaseHelper hsDH = HsDatabaseHelper.getInstance(bm);

            Hashtable h = bm.getHsList();
            count = 0;
            e = h.elements();
            while (e.hasMoreElements()) {
                HierarchyStruct hs = (HierarchyStruct)e.nextElement();
                hsDH.storeHs(hs);
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        }

        /*
         * Projects
         */
        ExceptionHandler.appendMessage("migrate projects (.prj)");
        {
            ProjectDatabaseHelper prjDH = ProjectDatabaseHelper.getInstance(bm);

            Hashtable h = bm.getProjectList();
            count = 0;
            e = h.elements();
            while (e.hasMoreElements()) {
                Project prj = (Project)e.nextElement();
                prjDH.storeProject(prj);
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        }
        /*
         * Mail rules
         */
        ExceptionHandler.appendMessage("migrate rules (.rul)");
        {
            MailRuleDatabaseHelper mrDH = MailRuleDatabaseHelper.getInstance(bm);

            Hashtable h = bm.getMailRuleList();
            count = 0;
            e = h.elements();
            while (e.hasMoreElements()) {
                MailRule mr = (MailRule)e.nextElement();
                mrDH.storeMailRule(mr);
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        }
        /*
         * Reports
         */
        ExceptionHandler.appendMessage("migrate reports (.rs)");
        {
            RepDatabaseHelper repDH = RepDatabaseHelper.getInstance(bm);

            Hashtable h = bm.getReportList();
            count = 0;
            e = h.elements();
            while (e.hasMoreElements()) {
                ReportStruct rs = (ReportStruct)e.nextElement();
                repDH.storeRep(rs);
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        }

        /*
         * returnMessages
         */
        ExceptionHandler.appendMessage("migrate return messages (.ret)");
        {
            RetDatabaseHelper retDH = RetDatabaseHelper.getInstance(bm);

            Hashtable h = bm.getReturnMessageList();
            count = 0;
            e = h.elements();
            while (e.hasMoreElements()) {
                ReturnMessage rm = (ReturnMessage)e.nextElement();
                retDH.storeRet(rm);
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        }

        /*
         * User profiles
         */
        ExceptionHandler.appendMessage("migrate users (.use)");
        {
            UserDatabaseHelper useDH = UserDatabaseHelper.getInstance(bm);

            Hashtable h = bm.getUserProfileList();
            count = 0;
            e = h.elements();
            while (e.hasMoreElements()) {
                UserProfile up = (UserProfile)e.nextElement();
                useDH.storeUser(up);
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        }

        /*
         * Workflows
         */
        ExceptionHandler.appendMessage("migrate workflow (.wf)");
        {
            WfDatabaseHelper wfDH = WfDatabaseHelper.getInstance(bm);

            Hashtable h = bm.getWfList();
            count = 0;
            e = h.elements();
            while (e.hasMoreElements()) {
                WorkflowStruct wf = (WorkflowStruct)e.nextElement();
                wfDH.storeWf(wf);
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        }

        /*
         * TestSpec
         */


        if (ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")) {
            /*************************************************************************
             * Objects
             *************************************************************************/

            ObjectDatabaseHelper ftsDH = ObjectDatabaseHelper.getInstance(bm, 0);
            // ObjectDatabaseHelper and ObjectFileHelper are obtained with 0 here and with 2 below,
            // matching the .fts and .cf messages; the objects are read from the file helper and
            // stored with storeObjects.
            ObjectFileHelper ftsFH = ObjectFileHelper.getInstance(bm, 0);


            ExceptionHandler.appendMessage("migrate TestSpec objects (.fts)");
            Vector v = ftsFH.getObjects();
            // method to store Vectors of objects
            count = storeObjects(v.elements(), ftsDH);

            count = 0;
            e = v.elements();
            while (e.hasMoreElements()) {
                Object o1 = e.nextElement();
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");

            // custom fields
            ftsDH = ObjectDatabaseHelper.getInstance(bm, 2);
            ftsFH = ObjectFileHelper.getInstance(bm, 2);

            ExceptionHandler.appendMessage("migrate TestSpec Custom Fields (.cf)");
            v = ftsFH.getObjects();
            // method to store Vectors of objects
            count = storeObjects(v.elements(), ftsDH);

            count = 0;
            e = v.elements();
            while (e.hasMoreElements()) {
                Object o1 = e.nextElement();
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        
            /*************************************************************************/
            ExceptionHandler.addMessage("migrate TestSpec attachments (.tsa)");
        
            // the test case manager is looked up for this track
            TestCaseManager tcm = TestCaseManager.getInstance(contextId);
        
            // Test attachments use their own helper built from this track's TestCaseManager; the
            // descriptor list comes from its mAttachmentManager while the content is streamed from
            // tcm, as for ordinary attachments.
            AttachmentDatabaseHelper tsAttDH = TestSpecAttachmentDatabaseHelper.getInstance(tcm);
        
            Hashtable h = tsAttDH.mAttachmentManager.getAttachmentList();
            count = 0;
        
            e = h.elements();
            while (e.hasMoreElements()) {
                AttachmentDescriptor ad = (AttachmentDescriptor)e.nextElement();
                long f_size = ad.getFileSize();
                InputStream contentAsStream = new MyDataInputStream(new BufferedInputStream(tcm.getAttachmentContentAsStream(ad)));
                SelroriaBlob blob = new SelroriaBlob(contentAsStream, f_size);
                tsAttDH.storeAttachment(ad, blob);
                count++;
            }
            ExceptionHandler.appendMessage("   --> " +  count + "\n");
        }

        
        // restore multi threading if it was not disabled before
        if (multiThreadFlag == null) {
        	// Reached only when every section above completed; the key set at the start is removed
        	// only if there was none before.
        	ContextManager.getGlobalProperties(0).remove("disableMultiThreadAtts");
        }
        

    ExceptionHandler.appendMessage("  --> done\n");
    // Overwrites any earlier errorMessage; the per-kind counts are in the ExceptionHandler
    // messages.
    r.mCurrent.put("errorMessage", "Performed Database Migrate<P>");
}

    /**
     * Stores each element with osh.storeObject and returns how many were stored; an exception
     * stops at that element and propagates to the caller.
     */
    private int storeObjects(Enumeration e, IObjectStorageHelper osh) throws Exception{
        int count = 0;
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            osh.storeObject(o);
            count++;
        }

        return count;
    }

    /**
     * migrate move the system from the database file system to the native file system
     */
    public void migrateSystemBack(Request r, Properties props) throws Exception, SelroriaDataAccessException {
        //check that we have the db prop enabled
        if (props != null && props.getProperty("EnableDB") == null) {
            // Writing back requires EnableDB on the properties passed in; a null props skips the
            // check, as in the other guards.
            r.mCurrent.put("page", "com.other.error");
            r.mCurrent.put("errorMessage", "You should be enabled for this operation!");
            return;
        }

        // migrateBack backup
        boolean backup = r.mCurrent.get("backupDir") != null;

        // which tracks ?
        Vector backupTracks = null;
        // backupTracks is an optional Vector of Integer context ids; a value of another type fails
        // the cast and, like absence, means every track.
        try {backupTracks = (Vector)r.mCurrent.get("backupTracks");} catch (Exception ex){}

        // migrate back
        if (backupTracks == null) {
            ExceptionHandler.addMessage("Back Migrating all tracks...");
        } else {
            ExceptionHandler.addMessage("Creating backup of tracks: " + backupTracks);
        }
        Enumeration e = ContextManager.getContextList();
        while (e != null && e.hasMoreElements()) {
            Integer contextId = (Integer)e.nextElement();
            // contains compares with Integer.equals, so only ids stored as Integer objects select
            // a track.
            if (backupTracks != null && !backupTracks.contains(contextId)) {
                continue;
            }

            ExceptionHandler.addMessage("Back Migrating track" + contextId + "...");
            migrateSystemBack(r, props, contextId.intValue());
            ExceptionHandler.addMessage(" done back migrating track " + contextId);

        }
        if (backupTracks == null) {
            ExceptionHandler.addMessage("Completed Back Migrating all tracks...");
        } else {
            ExceptionHandler.addMessage("Completed backup of tracks: " + backupTracks);
        }

        // A backup returns to the backup page with its own message; the per-track method leaves
        // errorMessage alone in that case.
        if (backup) {
            r.mCurrent.put("errorMessage", "Performed Database Backup<P>");
            r.mCurrent.put("page", "com.other.AdminBackup");
        }
    }

    /**
     * write the attachment folders below the given folder to the directory
     */
    private void migrateAttachmentFoldersBack(AttachmentFileHelper attFH, AttachmentFolder folderRoot, String directory) throws IOException, SelroriaDataAccessException {
        // Same depth-first walk as migrateAttachmentFolders, writing each folder into directory
        // before its children.
        if (folderRoot != null) {
            Vector folderList = folderRoot.getFolderList();
            if (folderList != null) {
                for (int i = 0; i < folderList.size(); i++) {
                    AttachmentFolder folder = (AttachmentFolder)folderList.get(i);
                    if (folder != null) {
                        attFH.storeAttachmentFolder(folder, directory);
                        // recurse
                        migrateAttachmentFoldersBack(attFH, folder, directory);
                    }
                }
            }
        }
    }

    /**
     * migrate move the system from the database to the native file system,
     * or write a backup of it when a backup directory is given in the request
     */
    public void migrateSystemBack(Request r, Properties props, int contextId) throws Exception, SelroriaDataAccessException {

        // Reads every kind through the track's BugManager and writes it with the matching
        // FileHelper into directory; after most kinds the highest id of its database table for
        // this context goes to setGenericId. Each kind sits in its own try, so a failure is logged
        // and the next kind runs, except the dashboard and object sections.
        BugManager bm = ContextManager.getBugManager(contextId);
        ConfigInfo ci = ContextManager.getConfigInfo(contextId);

        Integer iContextId = new Integer(contextId);

        int count;
        Enumeration e;
        long max;

        boolean backup = false;

        // filter
        FilterStruct backupFs = null;
        // createTemplate restricts only attachments and bugs, which are then written only when
        // attChecked or bugChecked is present; configs and the other kinds are always written.
        boolean createTemplate = r.mCurrent.get("createTemplate") != null;

        // The target is the bug directory unless backupDir is given; function only changes the
        // wording of the progress messages.
        String directory = bm.getBugDirectory();
        String function = "migrateBack";

        // files for special copy
        Vector files = null;
        if (r.mCurrent.get("backupDir") != null) {
            // With useFilter the session's set definition supplies the FilterStruct, initialised
            // when the session has none; bugs failing it are left out of the backup.
            if (r.mCurrent.get("useFilter") != null) {
                SetDefinition sd = MainMenu.getSetDefinition(r);
                if (sd == null) {
                    sd = MainMenu.initSetDefinition(r);
                }
                backupFs = sd.mFilterStruct;
            }
            // Example: backupDir /tmp/bk with bug directory track2 gives the absolute path of
            // /tmp/bk/track2; with bug directory "." the backup directory itself is used. mkdir
            // creates one level and its result is not checked.
            directory = (String)r.mCurrent.get("backupDir");
            function = "backup";
            backup = true;
            files = (Vector)r.mCurrent.get("files");

            File backupDir = new File(directory);
            backupDir.mkdir();

            if (!bm.getBugDirectory().equals(".")) {
                backupDir = new File(backupDir, bm.getBugDirectory());
                backupDir.mkdir();
            }

            directory = backupDir.getAbsolutePath();

            // get the extra backup files for the database to copy into the backup directory
            // i.e. the blob fields in an oracle database to a file
            BugDatabaseHelper.backupDatabaseExtraFiles(contextId, directory);

            // Extra files named in the files parameter are copied once, with context 0, from
            // bm.mBugDir; names that are not regular files are skipped and a failing copy is only
            // logged.
            if (files != null && contextId == 0) {
                Enumeration e2 = files.elements();
                while (e2.hasMoreElements()) {
                    String filename = (String)e2.nextElement();
                    File f = new File(bm.mBugDir, filename);
                    if (f.isFile()) {
                        try {
                            bm.backupFile(backupDir, f);
                        } catch (Exception ex) {
                            ExceptionHandler.handleException(ex);
                        }
                    }
                }
            }
        }

        Vector v = null;
        // The attachment helpers are shared by the attachment, archived attachment and folder
        // sections below.
        AttachmentDatabaseHelper attDH = AttachmentDatabaseHelper.getInstance(bm);
        AttachmentFileHelper attFH = AttachmentFileHelper.getInstance(bm);

        Hashtable h;
        int c = 0;

        /*************************************************************************
         * attachments and archived attachments
         *************************************************************************/

        // this is used by the createTemplate process
        // we want to be able to create with no attachments

        if ((!createTemplate || r.mCurrent.get("attChecked") != null)) {

            /*
             * attachments
             */
            {
                try {
                    int versionCount = 0;

                    ExceptionHandler.addMessage(function + " attachments (.att)");

                    // Attachment contents are read as strings here, unlike the streamed forward
                    // path; versions are written beside their parent into directory.
                    h = bm.getAttachmentList();
                    count = 0;
                    e = h.elements();
                    while (e.hasMoreElements()) {
                        AttachmentDescriptor ad = (AttachmentDescriptor)e.nextElement();
                        Debug.println("migrateBack att: " + ad.mAttachmentId + " " + ad.mOriginalFilename);
                        String contents = bm.getAttachmentContent(ad);
                        attFH.storeAttachment(ad, directory, contents);

                        //if attachment is newer version, store all older versions of the attachment
                        Hashtable versionHash = bm.getAttachmentVersionList(ad);
                        if (versionHash != null) {
                            versionCount = 0;
                            Enumeration ev = versionHash.elements();
                            while (ev.hasMoreElements()) {
                                AttachmentDescriptor adVersion = (AttachmentDescriptor)ev.nextElement();
                                Debug.println("migrate att version: " + adVersion.mVersionId);
                                contents = bm.getAttachmentVersionContent(ad, adVersion);
                                attFH.storeAttachmentVersion(ad, adVersion, directory, contents);
                                versionCount++;
                            }
                        }

                        count++;
                    }

                    // Each table is given the helper's connection before selectMax; the maxima for
                    // attachments, versions and folders of this context are passed to setGenericId
                    // under ACount, AVCount and AFCount for directory.
                    attDH.mAttachmentTable.setConnection(attDH.getConnection());
                    max = attDH.mAttachmentTable.selectMax("FBT_ATTACHMENT_ID", iContextId, "ACount");
                    AttachmentFileHelper.setGenericId("ACount", max, directory);
                    attDH.setVersionTableConnections(attDH.getConnection());
                    max = attDH.mAttachmentVersionTable.selectMax("FBT_ATTACHMENT_VERSION_ID", iContextId, "AVCount");
                    AttachmentFileHelper.setGenericId("AVCount", max, directory);
                    attDH.setFolderTableConnections(attDH.getConnection());
                    max = attDH.mAttachmentFolderTable.selectMax("FBT_FOLDER_ID", iContextId, "AFCount");
                    AttachmentFileHelper.setGenericId("AFCount", max, directory);

                    // output line also gives the amount of attachment versions migrated
                    ExceptionHandler.appendMessage("   --> " +  count + "\n");
                    if (versionCount > 0) {
                        ExceptionHandler.appendMessage("   --> " +  versionCount + ((versionCount > 1) ? " version(s)" : " version") + "\n");
                    }
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }

            /*
             * archived attachments
             */
            {
                try {
                    ExceptionHandler.appendMessage(function + " archived attachments (A#.old)");
                    attDH.mAttachmentTable.setConnection(attDH.getConnection());
                    // All attachment ids of this context are read from the table and each loaded;
                    // only those with mArchived above 0 are written, and a failing id is logged
                    // without stopping the loop.
                    v = attDH.mAttachmentTable.selectAll("FBT_ATTACHMENT_ID", "CONTEXT_ID", contextId);
                    c = count = 0;
                    for (; c < v.size(); c++) {
                        try {
                            Number obj = (Number)v.elementAt(c);
                            long id = obj.longValue();

                            AttachmentDescriptor ad = attDH.loadAttachment(id);
                            if (ad.mArchived > 0) {
                                String contents = bm.getAttachmentContent(ad);
                                Debug.println("migrateBack attOld: " + ad.mAttachmentId + " " + ad.mOriginalFilename);
                                attFH.storeAttachment(ad, directory, contents);
                                count++;
                            }
                        } catch (Exception e2) {
                            ExceptionHandler.handleException(e2);
                        }
                    }
                    ExceptionHandler.appendMessage("   --> " +  count + "\n");
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        }

        /*************************************************************************
         * bugs and archived bugs
         *************************************************************************/
        if ((!createTemplate || r.mCurrent.get("bugChecked") != null)) {
            BugDatabaseHelper bugDH = BugDatabaseHelper.getInstance(bm);
            BugFileHelper bugFH = BugFileHelper.getInstance(bm);

            /*
             * bugs
             */
            {
                try {
                    ExceptionHandler.appendMessage(function + " bugs (.bug)");

                    h = bm.getBugList();
                    count = 0;
                    e = h.keys();
                    while (e.hasMoreElements()) {
                        Long i = (Long)e.nextElement();
                        try {
                            BugStruct bs = bm.getFullBug(i);

                            // A bug failing the backup filter is not written; count-- cancels the
                            // count++ below, so count ends as bugs written plus bugs whose load or
                            // store threw.
                            if (backupFs == null || backupFs.bugPass(bs, r)) {
                                Debug.println("migrateBack bug: " + bs.mId);
                                bugFH.storeBug(bs, directory);

                                // need to migrate attachment folder information.
                                AttachmentFolder folderRoot = bm.getAttachmentFolderRoot(bs.mId, null);
                                migrateAttachmentFoldersBack(attFH, folderRoot, directory);
                            } else {
                                count--;
                            }
                        } catch (Exception ex) {
                            ExceptionHandler.handleException(ex);
                        }
                        count++;
                    }

                    bugDH.mBugStructTable.setConnection(bugDH.getConnection());
                    // BugCount is set from the highest FBT_STRUCT_ID that selectMax returns for
                    // this context.
                    max = bugDH.mBugStructTable.selectMax("FBT_STRUCT_ID", iContextId, "BugCount");
                    BugFileHelper.setGenericId("BugCount", max, directory);
                    ExceptionHandler.appendMessage("   --> " +  count + "\n");
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }

            /*
             * bugs old
             */
            {
                try {
                    ExceptionHandler.appendMessage(function + " archived bugs (b#.old)");
                    bugDH.mBugStructTable.setConnection(bugDH.getConnection());
                    // Archived bugs are found by id in the struct table and loaded with
                    // loadBug(id, true); only those with mArchived above 0 are written, and the
                    // backup filter is not applied to them.
                    v = bugDH.mBugStructTable.selectAll("FBT_STRUCT_ID", "CONTEXT_ID", contextId);
                    c = count = 0;
                    for (; c < v.size(); c++) {
                        try {
                            Number obj = (Number)v.elementAt(c);
                            long id = obj.longValue();
                            BugStruct bs = bugDH.loadBug(id, true);
                            if (bs.mArchived > 0) {
                                Debug.println("migrateBack bugOld: " + bs.mId);
                                bugFH.storeBug(bs, directory);
                                count++;
                            }

                        } catch (Exception e2) {
                            ExceptionHandler.handleException(e2);
                        }
                    }
                    ExceptionHandler.addMessage("   --> " +  count + "\n");
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        }
        /*************************************************************************
         * cfg
         *************************************************************************/
        {
            try {
                // Same config set and separators as the forward migration, written into directory
                // with CfgFileHelper.
                ExceptionHandler.appendMessage(function + " cfgs (.cfg)");
                CfgFileHelper cfgFH = CfgFileHelper.getInstance(bm);
                String name = "";
                Hashtable hash = null;
                c = 0;
                // store the default configs of this track
                {
                    e = ConfigInfo.defConfigs.elements();
                    while (e.hasMoreElements()) {
                        name = (String)e.nextElement();
                        hash = ci.getHashtable(name);
                        cfgFH.storeCfg(name, hash, ',', directory);
                        c++;
                    }
                }

                // TestSpec config files
                ContextManager.getInstance().getContext(contextId);
                if (ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")) {
                    v = TestCaseManager.getInstance(contextId).getConfigFiles();
                    e = v.elements();
                    while (e.hasMoreElements()) {
                        name = (String)e.nextElement();
                        hash = ci.getHashtable(name);
                        cfgFH.storeCfg(name, hash, ',', directory);
                        c++;
                    }
                }

                // language files
                {
                    Hashtable langs = ci.getHashtable(ConfigInfo.LANGUAGES);
                    Enumeration eLangs = langs.keys();
                    while (eLangs.hasMoreElements()) {
                        String langName = (String)eLangs.nextElement();
                        hash = ci.getHashtable(ConfigInfo.LANG + langName);
                        cfgFH.storeCfg(ConfigInfo.LANG + langName, hash, ',', directory);
                        c++;
                    }
                }
                {
                    hash = ContextManager.getGlobalProperties(contextId);
                    cfgFH.storeCfg(ConfigInfo.SERVER, hash, '=', directory);
                    c++;
                }

                ExceptionHandler.appendMessage("   --> " +  c + "\n");
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }

        /*************************************************************************
         * charts
         *************************************************************************/
        {
            try {
                ExceptionHandler.appendMessage(function + " charts (.cs)");
                ChartDatabaseHelper chartDH = ChartDatabaseHelper.getInstance(bm);
                ChartFileHelper chartFH = ChartFileHelper.getInstance(bm);

                h = bm.getChartList();
                count = 0;
                e = h.elements();
                while (e.hasMoreElements()) {
                    ChartStruct cs = (ChartStruct)e.nextElement();
                    chartFH.storeChart(cs, directory);
                    count++;
                }

                // Charts and the kinds up to workflows follow one pattern here: list from bm,
                // write each into directory with the FileHelper, set the connection on the
                // database table, and pass its max id for this context to setGenericId under the
                // kind's counter name.
                chartDH.mChartTable.setConnection(chartDH.getConnection());
                max = chartDH.mChartTable.selectMax("FBT_CHART_ID", iContextId, "ChartCount");
                ChartFileHelper.setGenericId("ChartCount", max, directory);

                ExceptionHandler.appendMessage("   --> " +  count + "\n");
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }

        /*************************************************************************
         * ColorCodes
         *************************************************************************/
        {
            try {
                ExceptionHandler.appendMessage(function + " color codes (.ccs)");
                ColorCodeDatabaseHelper colorcodeDH = ColorCodeDatabaseHelper.getInstance(bm);
                ColorCodeFileHelper colorcodeFH = ColorCodeFileHelper.getInstance(bm);

                h = bm.getColorCodeList();
                count = 0;
                e = h.elements();
                while (e.hasMoreElements()) {
                    ColorCodeStruct ccs = (ColorCodeStruct)e.nextElement();
                    colorcodeFH.storeColorCode(ccs, directory);
                    count++;
                }

                colorcodeDH.mColorCodeTable.setConnection(colorcodeDH.getConnection());
                max = colorcodeDH.mColorCodeTable.selectMax("FBT_COLORCODE_ID", iContextId, "ColorCodeCount");
                ColorCodeFileHelper.setGenericId("ColorCodeCount", max, directory);

                ExceptionHandler.appendMessage("   --> " +  count + "\n");
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }

        /*************************************************************************
         * dashboards  - for system db only
         *************************************************************************/
        if (contextId == 0) {
                    // Dashboard data is system-wide and written only with context 0. This block
                    // has no try, so a failure here ends the track. storeComponent and
                    // storeDashboard get no directory argument; only the two counter files, from
                    // maxima selected with a null context, go to directory.
                    ExceptionHandler.addMessage(function + " dashboard components (.dc)");
                    DashboardManager dm = DashboardManager.getInstance();
                    DashboardComponentDatabaseHelper dcdh = DashboardComponentDatabaseHelper.getInstance(bm);
                    DashboardComponentFileHelper dcfh = DashboardComponentFileHelper.getInstance(bm);

                    h = dm.getDashboardComponents();
                    count = 0;
                    e = h.elements();
                    while (e.hasMoreElements()) {
                        DashboardComponent dc = (DashboardComponent)e.nextElement();
                        dcfh.storeComponent(dc);
                        count++;
                    }
                    ExceptionHandler.appendMessage("    -> " +  count + "\n");

            ExceptionHandler.addMessage(function + " dashboards (.dash)");
            DashboardDatabaseHelper ddh = DashboardDatabaseHelper.getInstance(bm);
            DashboardFileHelper dfh = DashboardFileHelper.getInstance(bm);

            h = dm.getDashboards();
            count = 0;
            e = h.elements();
            while (e.hasMoreElements()) {
                DashboardStruct dash = (DashboardStruct)e.nextElement();
                dfh.storeDashboard(dash);
                count++;
            }
            ExceptionHandler.appendMessage("    -> " +  count + "\n");

            dcdh.mDashboardComponentTable.setConnection(dcdh.getConnection());
            max = dcdh.mDashboardComponentTable.selectMax("FBT_DASHBOARD_COMPONENT_ID", null, DashboardComponentFileHelper.DCCOUNT_FILE);
            DashboardFileHelper.setGenericId(DashboardComponentFileHelper.DCCOUNT_FILE, max, directory);

            ddh.mDashboardTable.setConnection(ddh.getConnection());
            max = ddh.mDashboardTable.selectMax("FBT_DASHBOARD_ID", null, DashboardFileHelper.DASHCOUNT_FILE);
            DashboardFileHelper.setGenericId(DashboardFileHelper.DASHCOUNT_FILE, max, directory);
        }

        /*************************************************************************
         * events
         *************************************************************************/
        {
            try {
                ExceptionHandler.appendMessage(function + " events (.es)");
                EventDatabaseHelper eventDH = EventDatabaseHelper.getInstance(bm);
                EventFileHelper eventFH = EventFileHelper.getInstance(bm);

                h = bm.getEventList();
                count = 0;
                e = h.elements();
                while (e.hasMoreElements()) {
                    EventStruct es = (EventStruct)e.nextElement();
                    eventFH.storeEvent(es, directory);
                    count++;
                }

                eventDH.mEventTable.setConnection(eventDH.getConnection());
                max = eventDH.mEventTable.selectMax("FBT_EVENT_ID", iContextId, "EventCount");
                EventFileHelper.setGenericId("EventCount", max, directory);

                ExceptionHandler.appendMessage("   --> " +  count + "\n");
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
        /*************************************************************************
         * flds
         *************************************************************************/
        {
            try {
                ExceptionHandler.appendMessage(function + " custom fields (.fld)");
                FldDatabaseHelper fldDH = FldDatabaseHelper.getInstance(bm);
                FldFileHelper fldFH = FldFileHelper.getInstance(bm);

                h = bm.getFldList();
                count = 0;
                e = h.elements();
                while (e.hasMoreElements()) {
                    UserField uf = (UserField)e.nextElement();
                    fldFH.storeFld(uf, directory);
                    count++;
                }

                fldDH.mFldTable.setConnection(fldDH.getConnection());
                max = fldDH.mFldTable.selectMax("FBT_FLD_ID", iContextId, "FCount");
                FldFileHelper.setGenericId("FCount", max, directory);

                ExceptionHandler.appendMessage("   --> " +  count + "\n");
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
        /*************************************************************************
         * filters
         *************************************************************************/
        {
            try {
                ExceptionHandler.appendMessage(function + " filters (.flt)");
                FltDatabaseHelper fltDH = FltDatabaseHelper.getInstance(bm);
                FltFileHelper fltFH = FltFileHelper.getInstance(bm);

                h = bm.getFltList();
                count = 0;
                e = h.elements();
                while (e.hasMoreElements()) {
                    FilterStruct fs = (FilterStruct)e.nextElement();
                    fltFH.storeFlt(fs, directory);
                    count++;
                }

                fltDH.mFltTable.setConnection(fltDH.getConnection());
                max = fltDH.mFltTable.selectMax("FBT_FLT_ID", iContextId, "FSCount");
                FltFileHelper.setGenericId("FSCount", max, directory);

                ExceptionHandler.appendMessage("   --> " +  count + "\n");
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
        /*************************************************************************
         * groups
         *************************************************************************/
        {
            try {
                ExceptionHandler.appendMessage(function + " groups (.grp)");

                GroupDatabaseHelper groupDH = GroupDatabaseHelper.getInstance(bm);
                GroupFileHelper groupFH = GroupFileHelper.getInstance(bm);

                h = bm.getGroupList();
                count = 0;
                e = h.elements();
                while (e.hasMoreElements()) {
                    Group group = (Group)e.nextElement();
                    groupFH.storeGroup(group, directory);
                    count++;
                }

                groupDH.mGroupTable.setConnection(groupDH.getConnection());
                max = groupDH.mGroupTable.selectMax("FBT_GROUP_ID", iContextId, "GCount");
                GroupFileHelper.setGenericId("GCount", max, directory);

                ExceptionHandler.appendMessage("   --> " +  count + "\n");
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }

        /*************************************************************************
         * hierarchies
         *************************************************************************/
         {
             try {
                 ExceptionHandler.appendMessage(function + " hierarchies (.hs)");

                 // Hierarchies are written without a database helper and without a counter file,
                 // unlike the kinds around them.
                 HsFileHelper hsFH = HsFileHelper.getInstance(bm);

                 h = bm.getHsList();
                 count = 0;
                 e = h.elements();
                 while (e.hasMoreElements()) {
                     HierarchyStruct hs = (HierarchyStruct)e.nextElement();
                     hsFH.storeHs(hs, directory);
                     count++;
                 }

                 ExceptionHandler.appendMessage("   --> " +  count + "\n");
             } catch (Exception ex) {
                 ExceptionHandler.handleException(ex);
             }
        }


        /*************************************************************************
         * projects
         *************************************************************************/
        {
            try {
                ExceptionHandler.appendMessage(function + " projects (.prj)");

                ProjectDatabaseHelper prjDH = ProjectDatabaseHelper.getInstance(bm);
                ProjectFileHelper prjFH = ProjectFileHelper.getInstance(bm);

                h = bm.getProjectList();
                count = 0;
                e = h.elements();
                while (e.hasMoreElements()) {
                    Project prj = (Project)e.nextElement();
                    prjFH.storeProject(prj, directory);
                    count++;
                }

                prjDH.mProjectTable.setConnection(prjDH.getConnection());
                max = prjDH.mProjectTable.selectMax("FBT_PROJECT_ID", iContextId, "PCount");
                ProjectFileHelper.setGenericId("PCount", max, directory);

                ExceptionHandler.appendMessage("   --> " +  count + "\n");
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
        /*************************************************************************
         * mail rules
         *************************************************************************/
        {
            try {
                ExceptionHandler.appendMessage(function + " rules (.rul)");
                MailRuleDatabaseHelper mrDH = MailRuleDatabaseHelper.getInstance(bm);
                MailRuleFileHelper mrFH = MailRuleFileHelper.getInstance(bm);

                h = bm.getMailRuleList();
                count = 0;
                e = h.elements();
                while (e.hasMoreElements()) {
                    MailRule mr = (MailRule)e.nextElement();
                    mrFH.storeMailRule(mr, directory);
                    count++;
                }

                mrDH.mMailRuleTable.setConnection(mrDH.getConnection());
                max = mrDH.mMailRuleTable.selectMax("FBT_MAILRULE_ID", iContextId, "MRuleCount");
                MailRuleFileHelper.setGenericId("MRuleCount", max, directory);

                ExceptionHandler.appendMessage("   --> " +  count + "\n");
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
        /*************************************************************************
         * reports
         *************************************************************************/
        {
            try {
                ExceptionHandler.appendMessage(function + " reports (.rs)");
                RepDatabaseHelper repDH = RepDatabaseHelper.getInstance(bm);
                RepFileHelper repFH = RepFileHelper.getInstance(bm);

                h = bm.getReportList();
                count = 0;
                e = h.elements();
                while (e.hasMoreElements()) {
                    ReportStruct rs = (ReportStruct)e.nextElement();
                    repFH.storeRep(rs, directory);
                    count++;
                }

                repDH.mReportTable.setConnection(repDH.getConnection());
                max = repDH.mReportTable.selectMax("FBT_REPORT_ID", iContextId, "RepCount");
                RepFileHelper.setGenericId("RepCount", max, directory);

                ExceptionHandler.appendMessage("   --> " +  count + "\n");
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
        /*************************************************************************
         * returnMessages
         *************************************************************************/
        {
            try {
                ExceptionHandler.appendMessage(function + " return messages (.ret)");
                RetDatabaseHelper retDH = RetDatabaseHelper.getInstance(bm);
                RetFileHelper retFH = RetFileHelper.getInstance(bm);

                h = bm.getReturnMessageList();
                count = 0;
                e = h.elements();
                while (e.hasMoreElements()) {
                    ReturnMessage ret = (ReturnMessage)e.nextElement();
                    retFH.storeRet(ret, directory);
                    count++;
                }

                retDH.mRetTable.setConnection(retDH.getConnection());
                max = retDH.mRetTable.selectMax("FBT_RET_ID", iContextId, "RMCount");
                RetFileHelper.setGenericId("RMCount", max, directory);

                ExceptionHandler.appendMessage("   --> " +  count + "\n");
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
        /*************************************************************************
         * users
         *************************************************************************/
        {
            try {
                ExceptionHandler.appendMessage(function + " users (.use)");
                UserDatabaseHelper useDH = UserDatabaseHelper.getInstance(bm);
                UserFileHelper useFH = UserFileHelper.getInstance(bm);

                h = bm.getUserProfileList();
                count = 0;
                e = h.elements();
                while (e.hasMoreElements()) {
                    UserProfile up = (UserProfile)e.nextElement();
                    useFH.storeUser(up, directory);
                    count++;
                }

                useDH.mUserTable.setConnection(useDH.getConnection());
                max = useDH.mUserTable.selectMax("FBT_USER_ID", iContextId, "UCount");
                UserFileHelper.setGenericId("UCount", max, directory);

                ExceptionHandler.appendMessage("   --> " +  count + "\n");
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
        /*************************************************************************
         * workflow
         *************************************************************************/
        {
            try {
                ExceptionHandler.appendMessage(function + " workflow (.wf)");
                WfDatabaseHelper wfDH = WfDatabaseHelper.getInstance(bm);
                WfFileHelper wfFH = WfFileHelper.getInstance(bm);

                h = bm.getWfList();
                count = 0;
                e = h.elements();
                while (e.hasMoreElements()) {
                    WorkflowStruct wf = (WorkflowStruct)e.nextElement();
                    wfFH.storeWf(wf, directory);
                    count++;
                }

                wfDH.mWfTable.setConnection(wfDH.getConnection());
                max = wfDH.mWfTable.selectMax("FBT_WF_ID", iContextId, "WFCount");
                WfFileHelper.setGenericId("WFCount", max, directory);

                ExceptionHandler.appendMessage("   --> " +  count + "\n");
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }

        /*
         * TestSpec
         */
        ContextManager.getInstance().getContext(contextId);
        if (ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")) {
            /*************************************************************************
             * TestSpec objects
             *************************************************************************/
            {
                // Objects obtained with 0 and with 2 come from the database helper's getObjects
                // and are written into directory; their counters FTSCount and TsCfCount come from
                // FIT_OBJECT_ID maxima restricted by SYSTEM_ID 0 and 2. Neither block has a try.
                ObjectDatabaseHelper ftsDH = ObjectDatabaseHelper.getInstance(bm, 0);
                ObjectFileHelper ftsFH = ObjectFileHelper.getInstance(bm, 0);

                ExceptionHandler.appendMessage(function + " TestSpec objects (.fts)");

                v = ftsDH.getObjects();
                count = 0;
                e = v.elements();
                while (e.hasMoreElements()) {
                    Object o = e.nextElement();
                    ftsFH.storeObject(o, directory);
                    count++;
                }

                ExceptionHandler.appendMessage("   --> " +  count + "\n");

                ftsDH.mObjectTable.setConnection(ftsDH.getConnection());
                max = ftsDH.mObjectTable.selectMax("FIT_OBJECT_ID", iContextId, "FTSCount", "SYSTEM_ID", new Integer(0));
                ObjectFileHelper.setGenericId("FTSCount", max, directory);
            }

            /************************************************************************
             * TestSpec customfields                                                *
             ************************************************************************/
            {
                ObjectDatabaseHelper ftsDH = ObjectDatabaseHelper.getInstance(bm, 2);
                ObjectFileHelper ftsFH = ObjectFileHelper.getInstance(bm, 2);

                ExceptionHandler.appendMessage(function + " TestSpec Custom Fields (.cf)");

                v = ftsDH.getObjects();
                count = 0;
                e = v.elements();
                while (e.hasMoreElements()) {
                    Object o = e.nextElement();
                    ftsFH.storeObject(o, directory);
                    count++;
                }

                ExceptionHandler.appendMessage("   --> " +  count + "\n");

                ftsDH.mObjectTable.setConnection(ftsDH.getConnection());
                max = ftsDH.mObjectTable.selectMax("FIT_OBJECT_ID", iContextId, "TsCfCount", "SYSTEM_ID", new Integer(2));
                ObjectFileHelper.setGenericId("TsCfCount", max, directory);
            }

            /*************************************************************************
             * TestSpec attachments
             *************************************************************************/
            {
                // the test case manager is looked up for this track
                TestCaseManager tcm = TestCaseManager.getInstance(contextId);
                // Test attachments take their list and contents from tcm and are written with
                // TestSpecAttachmentFileHelper; their counter TsAttCount is written with
                // ObjectFileHelper.setGenericId.
                AttachmentDatabaseHelper tsAttDH = TestSpecAttachmentDatabaseHelper.getInstance(tcm);
                TestSpecAttachmentFileHelper tsAttFH = TestSpecAttachmentFileHelper.getInstance(tcm);

                try {
                    ExceptionHandler.addMessage(function + " TestSpec attachments (.tsa)");

                    h = tcm.getAttachmentList();
                    count = 0;
                    e = h.elements();
                    while (e.hasMoreElements()) {
                        AttachmentDescriptor ad = (AttachmentDescriptor)e.nextElement();
                        String contents = tcm.getAttachmentContent(ad);
                        tsAttFH.storeAttachment(ad, directory, contents);
                        count++;
                    }

                    tsAttDH.mAttachmentTable.setConnection(tsAttDH.getConnection());
                    max = tsAttDH.mAttachmentTable.selectMax("TS_ATTACHMENT_ID", iContextId, "TsAttCount");
                    ObjectFileHelper.setGenericId("TsAttCount", max, directory);

                    ExceptionHandler.appendMessage("   --> " +  count + "\n");
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        }

        ExceptionHandler.appendMessage("  --> done\n");
        // In backup mode the system-wide caller sets the message after all tracks; otherwise each
        // track writes the same text again.
        if (!backup) {
            r.mCurrent.put("errorMessage", "Performed Database MigrateBack<P>");
        }
    }

    /**
     * disable the database
     */
    public void disableDatabase(Request r, Properties props) throws Exception, SelroriaDataAccessException {

        // check that we have the db prop enabled
        if (props != null && props.getProperty("EnableDB") == null) {
            // Disabling needs EnableDB on the properties passed in, which process gives as context
            // 0's.
            r.mCurrent.put("page", "com.other.error");
            r.mCurrent.put("errorMessage", "You are already disabled!");
            return;
        }

        ExceptionHandler.addMessage("disableDatabase");

        // do all
        Enumeration e = ContextManager.getContextList();
        while (e != null && e.hasMoreElements()) {
            Integer contextId = (Integer)e.nextElement();
            // props is reassigned on every pass of the loop, so it is set back to the properties
            // of context 0 below before EnableDB is removed and the config of context 0 is saved.
            props = ContextManager.getGlobalProperties(contextId.intValue());
            disableDatabase(r, props, contextId.intValue());
        }

        props = ContextManager.getGlobalProperties(0);
        // EnableDB is removed from context 0 only after every track has been disabled, then saved
        // and reloaded; an exception in a track leaves the flag set.
        props.remove("EnableDB");
        ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);
        ContextManager.getInstance().setGlobalProperties();
    }

    /**
     * disable the database FOR ONE TRACK
     */
    public void disableDatabase(Request r, Properties props, int contextId) throws Exception, SelroriaDataAccessException {
        // bm.disableEntireDB is called for this track, and disableDB on its TestCaseManager for
        // ftstemplate.jar tracks; checkForFieldOrderDefault runs after both.
        BugManager bm = ContextManager.getBugManager(contextId);

        bm.disableEntireDB();

        // do TestSpec etc in the test case manager
        if (ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")) {
            ExceptionHandler.addMessage(" fts");
            TestCaseManager.getInstance(contextId).disableDB();
        }

        ExceptionHandler.appendMessage("  --> TRACK " + contextId + " done\n");
        bm.checkForFieldOrderDefault();
        // The page, message and logout are applied for each track on the same request, so the
        // admin is logged out and sent to the default page once all tracks are done.
        r.mCurrent.put("page", HttpHandler.getInstance().mDefault);
        r.mCurrent.put("ERROR", "<font color=red>Performed Database Disable</font><P>");
        SessionTable.logout(r);
    }

    /**
     * enable the database
     */
    public void enableDatabase(Request r, Properties props) throws Exception, SelroriaDataAccessException {
        // check that we have the db prop disabled
        if (props != null && props.getProperty("EnableDB") != null) {
            // Enabling is refused when EnableDB is already set on the properties passed in.
            r.mCurrent.put("page", "com.other.error");
            r.mCurrent.put("errorMessage", "You are already enabled!");
            return;
        }

        // do all
        Enumeration e = ContextManager.getContextList();
        while (e != null && e.hasMoreElements()) {
            Integer contextId = (Integer)e.nextElement();
            props = ContextManager.getGlobalProperties(contextId.intValue());
            enableDatabase(r, props, contextId.intValue());
        }

        // As in disableDatabase, props is set back to the properties object of context 0 after
        // the loop.
        props = ContextManager.getGlobalProperties(0);
        // EnableDB is stored as "1" on context 0 after every track has been enabled, then saved
        // and reloaded; if a track throws, the flag is not set.
        props.put("EnableDB", "1");
        ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);
        ContextManager.getInstance().setGlobalProperties();
    }

    /**
     * enable the database FOR ONE TRACK
     */
    public void enableDatabase(Request r, Properties props, int contextId) throws Exception, SelroriaDataAccessException {
        // Matches the disable path: enableEntireDB for the track, enableDB on the TestCaseManager
        // of ftstemplate.jar tracks, then default page, message and logout.
        ExceptionHandler.addMessage("enableDatabase");
        BugManager bm = ContextManager.getBugManager(contextId);
        bm.enableEntireDB();

        // do TestSpec etc
        if (ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")) {
            ExceptionHandler.addMessage(" fts");
            TestCaseManager.getInstance(contextId).enableDB();
        }

        ExceptionHandler.appendMessage("  --> TRACK " + contextId + " done\n");
        r.mCurrent.put("page", HttpHandler.getInstance().mDefault);
        r.mCurrent.put("ERROR", "<font color=red>Performed Database Enable</font><P>");
        SessionTable.logout(r);
    }

    /**
     * delete
     */
    public void deleteSystemFiles(Request r, Properties props) throws Exception, SelroriaDataAccessException {
        // The message is logged before the guard, so it appears even when the request is refused;
        // file data may only be deleted while EnableDB is set.
        ExceptionHandler.addMessage("deleteSystemFiles");
        // check that we have the db prop enabled
        if (props != null && props.getProperty("EnableDB") == null) {
            r.mCurrent.put("page", "com.other.error");
            r.mCurrent.put("errorMessage", "You should be enabled for this operation as you are deleting currently used data!");
            return;
        }

        // do all
        Enumeration e = ContextManager.getContextList();
        while (e != null && e.hasMoreElements()) {
            Integer contextId = (Integer)e.nextElement();
            // props is passed unchanged to every track; the per-track method does not read it.
            deleteSystemFiles(r, props, contextId.intValue());
        }
    }

    /**
     * delete for one TRACK
     */
    public void deleteSystemFiles(Request r, Properties props, int contextId) throws Exception, SelroriaDataAccessException {
        BugManager bm = ContextManager.getBugManager(contextId);

        // Each file kind is deleted through its FileHelper in a fixed order; there is no try, so
        // the first failure stops the rest of this track and all later tracks.
        AttachmentFileHelper.getInstance(bm).deleteAttachmentData();
        BugFileHelper.getInstance(bm).deleteBugData();
        CfgFileHelper.getInstance(bm).deleteCfgData();
        ChartFileHelper.getInstance(bm).deleteChartData();
        ColorCodeFileHelper.getInstance(bm).deleteColorCodeData();
        EventFileHelper.getInstance(bm).deleteEventData();
        FldFileHelper.getInstance(bm).deleteFldData();
        FltFileHelper.getInstance(bm).deleteFltData();
        GroupFileHelper.getInstance(bm).deleteGroupData();
        HsFileHelper.getInstance(bm).deleteHsData();
        MailRuleFileHelper.getInstance(bm).deleteMailRuleData();
        ProjectFileHelper.getInstance(bm).deleteProjectData();
        RepFileHelper.getInstance(bm).deleteReportData();
        RetFileHelper.getInstance(bm).deleteRetData();
        UserFileHelper.getInstance(bm).deleteUserData();
        WfFileHelper.getInstance(bm).deleteWfData();

        // System db only -- above are track dbs.
        if (contextId == 0) {
            // Dashboards are deleted only with context 0, through DashboardManager rather than a
            // file helper.
            DashboardManager.getInstance().deleteSystemFiles();
        }

        if (ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")) {
            TestCaseManager tcm = TestCaseManager.getInstance(contextId);
            // ftstemplate.jar tracks also lose the object files obtained with 0 and 2, the test
            // attachments, and every config file that TestCaseManager lists.
            ObjectFileHelper.getInstance(bm, 0).deleteObjectData();
            ObjectFileHelper.getInstance(bm, 2).deleteObjectData();
            TestSpecAttachmentFileHelper.getInstance(tcm).deleteAttachmentData();
            Vector v = TestCaseManager.getInstance(contextId).getConfigFiles();

            Enumeration e = v.elements();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                CfgFileHelper.getInstance(bm).deleteCfg(name);
            }
        }

        ExceptionHandler.appendMessage("  --> done\n");
        r.mCurrent.put("errorMessage", "Deleted all System Files<P>");
    }


    /**
     * delete
     */
    public void deleteSystemDB(Request r, Properties props) throws Exception, SelroriaDataAccessException {
        ExceptionHandler.addMessage("deleteSystemDB");
        // check that we have the db prop disabled
        if (props != null && props.getProperty("EnableDB") != null) {
            r.mCurrent.put("page", "com.other.error");
            r.mCurrent.put("errorMessage", "You should be disabled for this operation as you are deleting currently used data!");
            return;
        }

        // do all....
        Enumeration e = ContextManager.getContextList();

        while (e != null && e.hasMoreElements()) {
            Integer contextId = (Integer)e.nextElement();
            deleteSystemDB(r, props, contextId.intValue());
        }
    }

    /**
     * delete for one track
     */
    public void deleteSystemDB(Request r, Properties props, int contextId) throws Exception, SelroriaDataAccessException {
        // Same order as deleteSystemFiles but through the DatabaseHelpers, with dashboards and
        // components deleted for context 0 only; there is no try, so a failure stops the remaining
        // deletes.
        BugManager bm = ContextManager.getBugManager(contextId);

        AttachmentDatabaseHelper.getInstance(bm).deleteAttachmentData();
        BugDatabaseHelper.getInstance(bm).deleteBugData();
        CfgDatabaseHelper.getInstance(bm).deleteCfgData();
        ChartDatabaseHelper.getInstance(bm).deleteChartData();
        ColorCodeDatabaseHelper.getInstance(bm).deleteColorCodeData();
        EventDatabaseHelper.getInstance(bm).deleteEventData();
        FldDatabaseHelper.getInstance(bm).deleteFldData();
        FltDatabaseHelper.getInstance(bm).deleteFltData();
        GroupDatabaseHelper.getInstance(bm).deleteGroupData();
        HsDatabaseHelper.getInstance(bm).deleteHsData();
        MailRuleDatabaseHelper.getInstance(bm).deleteMailRuleData();
        ProjectDatabaseHelper.getInstance(bm).deleteProjectData();
        RepDatabaseHelper.getInstance(bm).deleteReportData();
        RetDatabaseHelper.getInstance(bm).deleteRetData();
        UserDatabaseHelper.getInstance(bm).deleteUserData();
        WfDatabaseHelper.getInstance(bm).deleteWfData();

        // System db only -- above are track dbs.
        if (contextId == 0) {
            DashboardDatabaseHelper.getInstance(bm).deleteDashboardData();
            DashboardComponentDatabaseHelper.getInstance(bm).deleteComponentData();
        }

        if (ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")) {
            TestCaseManager tcm = TestCaseManager.getInstance(r);
            // ftstemplate.jar tracks also lose the objects obtained with 0 and 2 and the stored
            // entries of every config file TestCaseManager lists.
            ObjectDatabaseHelper.getInstance(bm, 0).deleteObjectData();
            ObjectDatabaseHelper.getInstance(bm, 2).deleteObjectData();
            Vector v = TestCaseManager.getInstance(contextId).getConfigFiles();
            Enumeration e = v.elements();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                CfgDatabaseHelper.getInstance(bm).deleteCfg(name);
            }
        }

        ExceptionHandler.appendMessage("  --> done\n");
        r.mCurrent.put("errorMessage", "Deleted System DB Tables<P>");
    }

    // import bug data for files to the database
    public void importBugsFromFiles(Request req, Properties props) {
        // check that we have the db prop enabled
        if (props != null && props.getProperty("EnableDB") == null) {
            // Importing needs EnableDB; log collects one timestamped line per step for all tracks
            // and is shown as the errorMessage at the end.
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "The database should be enabled for this operation!");
            return;
        }

        StringBuffer log = new StringBuffer();

        // work with all the tracks
        Enumeration e = ContextManager.getContextList();
        while (e != null && e.hasMoreElements()) {
            Integer contextId = (Integer)e.nextElement();
            updateLog(log, "Importing bug data from files for track " + contextId + "...");
            // Each track appends to the same log; failures on single files are caught inside the
            // per-track method, so other files and tracks still run.
            importBugsFromFiles(req, props, contextId.intValue(), log);
            updateLog(log, "Finished importing bug data for track " + contextId);
        }
        req.mCurrent.put("errorMessage", log.toString());
    }
    public void importBugsFromFiles(Request req, Properties props, int contextId, StringBuffer log) {
        /* Look in the directory for the track for the .bug files.

        If a bug file does not exist in the database we must reload it.

        */

        BugManager bm = ContextManager.getBugManager(contextId);
        // Scans the track's bug directory for names ending .bug and takes the id from the second
        // character up to .bug, e.g. b42.bug gives 42; the first character is not checked. A name
        // like notes.bug fails parseLong and is logged as a problem without stopping the scan.
        BugFileHelper bugFH = BugFileHelper.getInstance(bm);
        File bugDir = new File(bm.getBugDirectory());
        String fileList[] = bugDir.list();
        boolean found = false;

        for (int c = 0; c < fileList.length; c++) {
            if (fileList[c].endsWith(".bug")) {
                try {
                    int end = fileList[c].indexOf(".bug");
                    long id = Long.parseLong(fileList[c].substring(1, end));
                    // Only ids with no entry in the bug table are loaded from the file and stored
                    // through bm; bugs already present are left untouched. found records whether
                    // any import was attempted, even one that then failed.
                    if (bm.getBugFromBugTable(id) == null) {
                        found = true;

                        updateLog(log, "Attempting to import " + fileList[c] + "...");

                        // we are missing the bug.
                        // read it in and resave...
                        BugStruct toImport = bugFH.loadBug(id);
                        bm.storeBug(toImport);

                        updateLog(log, "Imported " + fileList[c]);
                    }
                } catch (Exception e) {
                    String message = "Problem importing " + fileList[c] + ", track " + contextId;
                    ExceptionHandler.handleException(e);
                    ExceptionHandler.addMessage(message);
                    updateLog(log, message);
                }
            }
        }
        if (!found) {
            updateLog(log, "None to import.");
        }
    }


    /**
     * Writes the message to standard output and Debug, then appends it to log with a short
     * date-time prefix and an HTML <br>, because the log ends up as the page's errorMessage.
     */
    public void  updateLog(StringBuffer log, String message) {
        System.out.println(message);
        Debug.println(message);
        Date now = new Date();

        log.append(ModifyBug.getShortDateTimeFormat(null).format(now) + " - " + message + "<br>");
    }
}
