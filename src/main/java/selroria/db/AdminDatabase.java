/*
 * Runs the administrator's database page and the tools it offers: saving and testing connection
 * settings, switching tracks between file and database storage, copying data in either direction,
 * deleting one side's copy, importing bug files missing from the database, and building the text
 * of a combined SQL view. process is the entry point. It checks the ADMIN flag, runs the tool
 * whose submit field is present in r.mCurrent, and then refills the page fields from the context 0
 * properties. Each tool has a public method that loops over ContextManager's track list and a
 * per-track overload that does the work. Most tools check the EnableDB property before running,
 * and progress goes to ExceptionHandler messages while results are written back into r.mCurrent.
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
import java.sql.Connection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Every method works from ContextManager's per-track objects. Instances hold no fields of their
 * own, and the three private statics below are shared by all requests.
 */
public class AdminDatabase implements Action {
	/**
	 * Set by createView once the context 0 properties contain a gilmore key. No code in this class
	 * clears it, so after that it stays true for every later view and turns off the 15-character
	 * cut in getDbName.
	 */
	private static boolean mGilmore = false;
	/**
	 * Cached field names from createViewSpecificFields.cfg, one name per line, filled by
	 * limitToSpecificFieldNames. It is null until that method first starts reading the file.
	 */
	private static Vector mCreateViewSpecificFieldNames = null;
	/**
	 * lastModified time of the cached file at its last complete read. Starting at -1, below any
	 * time File.lastModified returns, makes the first check after the file appears reload it.
	 */
	private static long mCreateViewSpecificFieldNamesChanged = -1;
	public static int mFetchSize = 500;
	/**
	 * Copies the six database keys from the context 0 properties into props, so a track's settings
	 * match the base track. process calls it after a save and before persisting the track's SERVER
	 * config. It also calls it again before filling the page, which is why those page fields show
	 * the context 0 values.
	 */
	public static void mirrorPropsFromBase(Properties props) {
		Properties baseProps = ContextManager.getGlobalProperties(0);
		//replace values in current set with base props
		AdminServer.mirrorProp("dbDriver", baseProps, props);
		AdminServer.mirrorProp("dbUrl", baseProps, props);
		AdminServer.mirrorProp("dbUser", baseProps, props);
		AdminServer.mirrorProp("dbPassword", baseProps, props);
		AdminServer.mirrorProp("dbRecycleCount", baseProps, props);
		AdminServer.mirrorProp("dbAlwaysCheckDirtyFlags", baseProps, props);
	}
	/**
	 * Handles one submit of the database page. After the permission check, at most one tool runs,
	 * chosen by the first of save, enable, disable, migrate, migrateBack, deleteSystemFiles,
	 * deleteSystemDB, importBugDataFromFiles, createView or dbCheckDirtyFlags found in r.mCurrent.
	 * Whatever ran, the db properties and the storage status are then copied back into r.mCurrent.
	 * Any exception a tool lets through is logged and replaced by a generic error message.
	 */
	public void process(Request r) {
		try {
			//check permissions
			if (r.mLongTerm.get("ADMIN") == null) {
				r.mCurrent.put("page", "com.other.error");
				r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
				return;
			}

			Properties props = ContextManager.getGlobalProperties(r);
			int migrateOneTrack = -1;
			try {
				// A missing or non-numeric migrateOneTrack makes parseInt throw and leaves -1,
				// meaning all tracks. A value such as 3 adds a warning row saying only track 3
				// will be migrated.
				migrateOneTrack = Integer.parseInt((String) ContextManager.getGlobalProperties(0).get("migrateOneTrack"));
				if (migrateOneTrack >= 0) {
					r.mCurrent.put("migrateOneTrackRow", "<tr><td colspan=3></td><td>Note: migrateOneTrack is set - ONLY track " + migrateOneTrack + " will be migrated!</td></tr>");
				}
			} catch (Exception ignore) {}

			Properties baseProps = ContextManager.getGlobalProperties(0);
			// The import button is offered only when enableImportBugsFromFiles is set in the
			// context 0 properties. importBugsFromFiles itself does not check that key.
			if (baseProps.get("enableImportBugsFromFiles") != null) {
				r.mCurrent.put("importBugDataFromFilesRow", "<tr><td colspan=3></td><td><input class=formInput type=\"submit\" name=\"importBugDataFromFiles\" value=\"Import from Files\"></td></tr>");
			}
			// EnableDB is held in the context 0 properties. Copying it into this track's props
			// keeps the displayed settings in line with the global switch.
			if (baseProps.get("EnableDB") != null) {
				props.put("EnableDB", baseProps.get("EnableDB"));
			}

			//check for save
			if (r.mCurrent.get("save") != null) {
				// Form values are taken as sent. The recycle count is the only one checked before
				// it is stored.
				String driver = (String) r.mCurrent.get("dbDriver");
				String url = (String) r.mCurrent.get("dbUrl");
				String user = (String) r.mCurrent.get("dbUser");
				String password = (String) r.mCurrent.get("dbPassword");
				String recycleCount = (String) r.mCurrent.get("dbRecycleCount");

				//a non-empty recycle count must be an integer
				if (!recycleCount.trim().equals("")) {
					try {
						new Integer(recycleCount);
					} catch (Exception e) {
						r.mCurrent.put("page", "selroria.db.AdminDatabase");
						r.mCurrent.remove("save");
						r.mCurrent.put("errorMessage", "<SUB sDbRecycleCountInteger>");
						return;
					}
				}
				//update base props so they always have the current settings
				baseProps.put("dbDriver", driver);
				baseProps.put("dbUrl", url);
				baseProps.put("dbUser", user);
				baseProps.put("dbPassword", password);
				baseProps.put("dbRecycleCount", recycleCount);
				
				// The checkbox is sent only when ticked, so its absence removes the key rather
				// than storing a false value.
				if (r.mCurrent.get("dbAlwaysCheckDirtyFlags") != null) {
					baseProps.put("dbAlwaysCheckDirtyFlags", "1");
				} else {
					baseProps.remove("dbAlwaysCheckDirtyFlags");
				}
				
				// A new DatabaseHelper is given the submitted values and asked to test them. A
				// thrown exception's text takes the place of the result string, and either way the
				// text is logged and shown in a pre block.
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

				// Context 0's SERVER config is saved and reloaded first. The mirror then copies
				// the new values into this track's props, which are saved as this track's SERVER
				// config and reloaded.
				ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, baseProps);
				ContextManager.getInstance().setGlobalProperties();

				//mirror the values
				mirrorPropsFromBase(props);

				ContextManager.getConfigInfo(r).updateHashtable(ConfigInfo.SERVER, props);
				ContextManager.getInstance().setGlobalProperties();
				
				AdminLogger.addMessage(r, "database", "Database settings edited");
			} else if (r.mCurrent.get("enable") != null) {
				// Every tool receives the context 0 properties, so its EnableDB check tests the
				// global setting rather than this track's copy.
				enableDatabase(r, baseProps);
				AdminLogger.addMessage(r, "database", "Database enabled");
			} else if (r.mCurrent.get("disable") != null) {
				disableDatabase(r, baseProps);
				AdminLogger.addMessage(r, "database", "Database diabled");
 			} else if (r.mCurrent.get("migrate") != null) {
 				migrateSystem(r, baseProps);
 				AdminLogger.addMessage(r, "database", "Database - data migrated to database");
 			} else if (r.mCurrent.get("migrateBack") != null) {
				migrateSystemBack(r, baseProps);
				AdminLogger.addMessage(r, "database", "Database - data migrated back to files");
 			} else if (r.mCurrent.get("deleteSystemFiles") != null) {
 				deleteSystemFiles(r, baseProps);
 				AdminLogger.addMessage(r, "database", "Database - data removed from file system");
 			} else if (r.mCurrent.get("deleteSystemDB") != null) {
 				deleteSystemDB(r, baseProps);
 				AdminLogger.addMessage(r, "database", "Database - data removed from database");
 			} else if (r.mCurrent.get("importBugDataFromFiles") != null) {
 				importBugsFromFiles(r, baseProps);
 				AdminLogger.addMessage(r, "database", "Database - bug data imported from file system");
 			} else if (r.mCurrent.get("createView") != null) {
 				//the view may be split into several separate views
				int splitView = -1;
				try {
					// dbSplitView in the context 0 properties sets how many views to build; if it
					// is missing or non-numeric it stays at -1. Values above 10 become 10, and
					// values of 1 or less give one combined view. For example, 3 calls createView
					// for sections 0, 1 and 2, producing FBT_FULL_VIEW0 to FBT_FULL_VIEW2, and
					// each call appends its SQL to the same errorMessage.
					splitView = Integer.parseInt((String) ContextManager.getGlobalProperties(0).get("dbSplitView"));
				} catch (Exception ignore) {}
				//cap at 10
 				if (splitView > 10) {
 					splitView = 10;
 				}
 				//val must be at least 2 to bother splitting
 				if (splitView > 1) {
 					for (int i = 0; i < splitView; i++) {
 						createView(r, i, splitView);
 					}
 				} else {
 					//just create one view for everything
 					createView(r);
 				}
 			} else if (r.mCurrent.get("dbCheckDirtyFlags") != null) {
 				//first turn on check dirty flag and then refresh them all
 				baseProps.put("dbAlwaysCheckDirtyFlags", "1");
 				// Dirty-flag checking is switched on and saved before refreshAllDirtyBugs runs.
 				// Afterwards the key is removed and saved again. Exceptions from the refresh are
 				// logged here, so the removal step still runs.
 				ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, baseProps);
 				ContextManager.getInstance().setGlobalProperties();
 				try {
 					BugManager.refreshAllDirtyBugs();
 				} catch (java.lang.Exception ex) {
 					ExceptionHandler.handleException(ex);
 				}
 				baseProps.remove("dbAlwaysCheckDirtyFlags");
 				ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, baseProps);
 				ContextManager.getInstance().setGlobalProperties();
 			}

			//get fields and put them on HTML page
			mirrorPropsFromBase(props);

			// Every property whose name starts with db becomes a page field of the same name, so
			// dbUrl fills the URL box. The checkbox needs the separate CHECKED marker set below.
			Enumeration e = props.propertyNames();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				if (name.startsWith("db")) {
					String value = props.getProperty(name);
					r.mCurrent.put(name, value);
				}
			}
			if (props.get("dbAlwaysCheckDirtyFlags") != null) {
				r.mCurrent.put("dbAlwaysCheckDirtyFlagsCHECKED", "CHECKED");
			}
			// Status is read from the class of context 0's bug storage helper. Only the exact name
			// selroria.db.BugDatabaseHelper counts as enabled.
			if (ContextManager.getBugManager(0).getStorageHelper().getClass().getName().equals("selroria.db.BugDatabaseHelper")) {
				r.mCurrent.put("dbStatus", "Database Enabled");
			} else {
				r.mCurrent.put("dbStatus", "Database Not Enabled");
			}
		} catch (Exception e) {
			// Any exception not handled inside a tool lands here. It is logged, and the page shows
			// a generic properties error instead of a partial result.
			ExceptionHandler.handleException(e);
			r.mCurrent.put("errorMessage", "<font color=red><B><SUB sErrorEditingProperties></b></font>");
		}
	}
	/**
	 * Turns a field name into a column alias. It upper-cases the name, maps spaces and hyphens to
	 * underscores, and drops every other character outside A-Z, 0-9 and underscore. For example,
	 * Due Date-2 becomes DUE_DATE_2, and Customer Priority (new) becomes CUSTOMER_PRIORITY_NEW. A
	 * name with none of those characters gives an empty alias.
	 */
	public String getDbName(String in) {
		String upper = in.toUpperCase();
		String ret = "";
		for (int c = 0; c < upper.length(); c++) {
			char ch = upper.charAt(c);
			if (ch == '-' || ch == ' ') {
				ch = '_';
			}
			if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_') {
				ret += ch;
			}
		}
        // Unless mGilmore is on, aliases are cut to 15 characters, so CUSTOMER_PRIORITY_NEW
        // becomes CUSTOMER_PRIORI. Two names that agree in their first 15 then map to the same
        // alias, which createView's uniqueness loop suffixes, for example CUSTOMER_PRIORI_2.
        if (!mGilmore && ret.length() > 15) {
			//WARNING: USER will get SQL ERROR if NOT UNIQUE IN first 15 chars!!!
			return ret.substring(0, 15);
		}
		return ret;
	}
	/**
	 * Narrows the view's fields to those named in createViewSpecificFields.cfg, read from the
	 * process's working directory; without that file every field is kept. Matching is by exact
	 * UserField.mName, so one listed name keeps the same-named field of every track. An empty file
	 * yields an empty list, and so a view with no user-field columns.
	 */
	public Vector limitToSpecificFieldNames(Vector fields) {
		//if there is this special config file we use the fld names in it
		//to know which fields to display in createview
		File f = new File("createViewSpecificFields.cfg");
		if (!f.exists()) {
			return fields;
		}
		//file may have changed since last we checked
		if (mCreateViewSpecificFieldNamesChanged < f.lastModified()) {
			try {
				DataInputStream dis = new DataInputStream(new FileInputStream(f));
				mCreateViewSpecificFieldNames = new Vector();
				String line = null;
				// Each line is one name taken exactly as read, so leading or trailing spaces must
				// match the field name too.
				while ((line = dis.readLine()) != null) {
					mCreateViewSpecificFieldNames.addElement(line);
				}
				dis.close();
				mCreateViewSpecificFieldNamesChanged = f.lastModified();
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
		// The list is still null only when no read has got as far as creating it, for example when
		// opening the file threw on the first attempt.
		if (mCreateViewSpecificFieldNames == null) {
			return fields;
		}
		Vector ret = new Vector();
		for (int i = 0; i < fields.size(); i++) {
			UserField uf = (UserField) fields.elementAt(i);
			if (mCreateViewSpecificFieldNames.contains(uf.mName)) {
				ret.addElement(uf);
			}
		}
		return ret;
	}
	/**
	 * Builds the single combined view. Passing -1 for both section and split count skips the
	 * splitting branch and names the view FBT_FULL_VIEW.
	 */
	public void createView(Request r) throws java.lang.Exception, com.other.SelroriaDataAccessException {
		//just call the new one with no section
		createView(r, -1, -1);
	}
	/**
	 * Builds the text of a CREATE VIEW statement that joins each bug row with its first and last
	 * entry dates and one column per user field. The statement is not run here but placed in
	 * errorMessage for the administrator. With splitView above 1, only the given section of the
	 * name-sorted field list is included, and the view name gets the section number appended.
	 */
	public void createView(Request r, int section, int splitView) throws java.lang.Exception, com.other.SelroriaDataAccessException {
		Vector userFields = new Vector();
		// Fields are gathered from every track, so same-named fields of different tracks each get
		// their own column and join.
		Enumeration contexts = ContextManager.getContextList();
		while (contexts.hasMoreElements()) {
			int contextId = ((Integer) contexts.nextElement()).intValue();
			Vector fields = UserField.getActiveUserFields(contextId);
			userFields.addAll(fields);
		}
        userFields = limitToSpecificFieldNames(userFields);

		if (splitView > 1) {
            //sort by name so fields with the same name stay together
            Vector alphaFields = new SortedEnumeration(userFields.elements(), new UserFieldComparer()).getAsVector();
			// Integer division sets the nominal section size. For example, 23 fields split 3 ways
			// gives 7, so the sections cover indexes 0 to 7, 7 to 14, and, because the last
			// section runs to the end, 14 to 23.
			int sectionLength = userFields.size()/splitView;
			//all fields with same name need to be in same section
			int currentIndex = (section * sectionLength);
			int stopAtIndex = ((section+1) * sectionLength);
			//last section needs to get to the end of the list
			if (section + 1 == splitView) {
                stopAtIndex = userFields.size();
            }
			try {
				//move stop past all fields sharing the name at the boundary
				if (stopAtIndex < alphaFields.size()) {
                    UserField currentUf = (UserField) alphaFields.elementAt(stopAtIndex);
                    UserField prevUf = (UserField) alphaFields.elementAt(stopAtIndex - 1);
                    if (currentUf.mName.equals(prevUf.mName)) {
                        // This loop stops at the end of the list when the run reaches the last
                        // field.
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
				//move start past fields already taken by the previous section
				if (currentIndex != 0) {
                    UserField currentUf = (UserField) alphaFields.elementAt(currentIndex);
                    UserField prevUf = (UserField) alphaFields.elementAt(currentIndex - 1);
                    if (currentUf.mName.equals(prevUf.mName)) {
                        while (((UserField)alphaFields.elementAt(currentIndex)).mName.equals(currentUf.mName)) {
                            currentIndex++;
                        }
                    }
                }
			} catch (Exception ex) {
				ExceptionHandler.addMessage("Problem calculating start index for section " + section + ", splitting view into " + splitView);
				return;
			}
			//if we have no work to do for this set, break out
            if (currentIndex > stopAtIndex) {
                return;
            }
			// From here userFields holds only this section, in name order, so the FBUF aliases
			// below are numbered from 0 within each view.
			userFields = new Vector(alphaFields.subList(currentIndex, stopAtIndex));
		}
		StringBuffer sb = new StringBuffer();
		if (section > -1) {
			sb.append("CREATE VIEW FBT_FULL_VIEW"+ section +" AS\n");
		} else {
			sb.append("CREATE VIEW FBT_FULL_VIEW AS\n");
		}
		sb.append("  SELECT FBT.*,");
		Properties baseProps = ContextManager.getGlobalProperties(0);
		// A gilmore key in the context 0 properties switches on the extra columns. Because the
		// flag is static, it stays on here even if the key is later removed.
		if (baseProps.get("gilmore") != null) {
            mGilmore = true;
		}

		// The extra columns are an id made from the last seven characters of FBT_STRUCT_ID, and a
		// day count from entry to last change. When that count is 0 or NULL, the day count from
		// entry to now is used instead. The SUB userFieldsAll placeholder is filled in after the
		// loop with the merged same-name columns.
		if (mGilmore) {
			sb.append("\n    right(cast(FBT.FBT_STRUCT_ID as varchar(50)), 7) as Gilmore_ID,");
			sb.append("\n    ISNULL(NULLIF(dateDiff(day,FBDATE_ENTERED.FBT_DATE_WHEN,FBDATE_LAST_MODIFIED.FBT_DATE_WHEN),0),dateDiff(day,FBDATE_ENTERED.FBT_DATE_WHEN,GETDATE())) as Time_Elapsed,");
			sb.append("<SUB userFieldsAll>\n");
		}
		sb.append("FBDATE_ENTERED.FBT_DATE_WHEN DateEntered, FBDATE_LAST_MODIFIED.FBT_DATE_WHEN DateLastModified");

		Vector dbNames = new Vector();
		Hashtable sameNameUserfields = new Hashtable();
		// Field number c gets the join alias FBUFc, and its output column is its getDbName alias,
		// made unique within this view.
		for (int c = 0; c < userFields.size(); c++) {
			UserField uf = (UserField) userFields.elementAt(c);
			String name = uf.mName;
			String dbName = getDbName(name);
			int count = 1;
			String checkName = dbName;

			// The first field seen with a given display name fixes the type tag, DATE for date
			// fields and STRING otherwise. The gilmore merge uses that tag for every field of that
			// name.
			if (sameNameUserfields.get(name) == null) {
				Vector v = new Vector();
				//type 5 is a date field
				if (uf.mType == UserField.DATE_TYPE) {
					v.addElement("DATE");
				} else {
					//assume it is STRING..
					v.addElement("STRING");
				}
				sameNameUserfields.put(name, v);
			}

			//ensure uniqueness
			while (dbNames.contains(checkName)) {
				count++;
				checkName = dbName + "_" + count;
			}
			dbNames.addElement(checkName);


			Vector v = (Vector) sameNameUserfields.get(name);
			// In gilmore mode a comment field adds a dbo.COMMENT_HISTORY call with its track id,
			// field id and the bug id to the merge list, instead of its join alias. Every field,
			// comment or not, still gets its own column below.
			if (mGilmore && uf.mCommentField) {
				v.addElement("dbo.COMMENT_HISTORY(" + uf.mContextId + "," + uf.mId + ",FBT.FBT_STRUCT_ID)");
			} else {
				v.addElement("FBUF" + c);
			}

			//type 5 is a date field, type 4 a number field
			if (uf.mType == UserField.DATE_TYPE) {
				sb.append(", FBUF" + c + ".FBT_DATE_VALUE " + checkName);
			} else if (uf.mType == UserField.NUMBER_TYPE) {
				sb.append(", FBUF" + c + ".FBT_NUMBER_VALUE " + checkName);
			} else {
				sb.append(", FBUF" + c + ".FBT_STRING_VALUE " + checkName);
			}
		}
		// Two joins on FBT_BUG_STRUCT_ENTRY pick the rows with the earliest and the latest
		// FBT_DATE_WHEN for the same bug and track, giving DateEntered and DateLastModified. LEFT
		// JOIN keeps bugs that have no entries, with NULL dates.
		sb.append("  FROM FBT_BUG_STRUCT AS FBT\n");
		sb.append(" LEFT JOIN FBT_BUG_STRUCT_ENTRY AS FBDATE_ENTERED ON ");
		sb.append("\n    (  FBT.FBT_STRUCT_ID = FBDATE_ENTERED.FBT_STRUCT_ID  ");
		sb.append("\n      AND FBDATE_ENTERED.FBT_DATE_WHEN = ");
		sb.append("\n     ( select min(FBT_DATE_WHEN) ");
		sb.append("\n     from FBT_BUG_STRUCT_ENTRY ");
		sb.append("\n     where FBT_STRUCT_ID = FBT.FBT_STRUCT_ID ");
		sb.append("\n     and CONTEXT_ID = FBT.CONTEXT_ID ) ");
		sb.append("\n     AND FBDATE_ENTERED.CONTEXT_ID=FBT.CONTEXT_ID ");
		sb.append("\n)");
		sb.append(" LEFT JOIN FBT_BUG_STRUCT_ENTRY AS FBDATE_LAST_MODIFIED ON ");
		sb.append("\n    (  FBT.FBT_STRUCT_ID = FBDATE_LAST_MODIFIED.FBT_STRUCT_ID  ");
		sb.append("\n     AND FBDATE_LAST_MODIFIED.FBT_DATE_WHEN = ");
		sb.append("\n     ( select max(FBT_DATE_WHEN) ");
		sb.append("\n     from FBT_BUG_STRUCT_ENTRY ");
		sb.append("\n     where FBT_STRUCT_ID = FBT.FBT_STRUCT_ID ");
		sb.append("\n     and CONTEXT_ID = FBT.CONTEXT_ID ) ");
		sb.append("\n     AND FBDATE_LAST_MODIFIED.CONTEXT_ID=FBT.CONTEXT_ID ");
		sb.append("\n)");
		// Each field's join also requires the bug's CONTEXT_ID to equal the field's track. A
		// column is therefore filled only for bugs of that track and is NULL for all others, which
		// is why same-named fields across tracks are merged in gilmore mode.
		for (int c = 0; c < userFields.size(); c++) {
			UserField uf = (UserField) userFields.elementAt(c);
			sb.append(" LEFT JOIN FBT_BUG_USER_FIELD AS FBUF" + c + " ON ");
			sb.append("\n    (  FBT.FBT_STRUCT_ID = FBUF" + c + ".FBT_STRUCT_ID ");
			sb.append("\n     AND FBUF" + c + ".FBT_FIELD_ID=" + uf.mId + " ");
			sb.append("\n     AND FBUF" + c + ".CONTEXT_ID=" + uf.mContextId + " ");
			sb.append("\n     AND FBT.CONTEXT_ID=" + uf.mContextId + " \n");
			sb.append(")");
		}
		String ret = sb.toString();
		// The merged ALL columns get their own clash check, separate from the per-field aliases
		// used above.
		dbNames = new Vector();
		if (mGilmore) {
			StringBuffer sameNameFields = new StringBuffer();
			Enumeration e = sameNameUserfields.keys();
			// Hashtable keys come back in no fixed order, so the order of the merged columns can
			// differ from one run to the next.
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				String dbName = getDbName(name);

				Vector v = (Vector) sameNameUserfields.get(name);

				// currentIndex marks where this name's expression starts, so each later field can
				// wrap the expression by inserting at that point.
				int currentIndex = sameNameFields.length();
                String type = ".FBT_STRING_VALUE";
                if (v.elementAt(0).equals("DATE")) {
                    type = ".FBT_DATE_VALUE";
                }
				// Each further field wraps the expression built so far. With Owner fields FBUF0,
				// FBUF5 and FBUF9 of type STRING, the result is
				// isnull(FBUF9.FBT_STRING_VALUE,isnull(FBUF5.FBT_STRING_VALUE,isnull(FBUF0.FBT_STRING_VALUE,NULL))),
				// so the field added last is checked first. When the fields belong to different
				// tracks, at most one of them is non-NULL for a given bug.
				for (int i = 1; i < v.size(); i++) {
                    String insert = v.elementAt(i) + type;

					// A COMMENT_HISTORY call already yields a value, so it is used as it is,
					// without a column suffix.
					if (((String)v.elementAt(i)).indexOf("dbo.") == 0) {
						insert = "" + v.elementAt(i);
					}
					if (i == 1) {
                        sameNameFields.append("isnull(" + insert + ",NULL)");
                    } else {
                        sameNameFields.insert(currentIndex, "isnull(" + insert + ",");
					    sameNameFields.append(")");
                    }
				}

				//ensure uniqueness
                String allName = dbName + "ALL";
                int count = 1;
				while (dbNames.contains(allName)) {
					count++;
					allName = dbName + "ALL" + count;
				}
				dbNames.addElement(allName);
				// Each merged column starts on a new indented line and ends with a comma. The
				// DateEntered column that follows in the SELECT list relies on that comma.
				sameNameFields.insert(currentIndex, "\n    ");
				sameNameFields.append(" as " + allName + ",");
			}
            // The merged text is stored under userFieldsAll so that HttpHandler.subst can fill the
            // SUB placeholder from the request's fields. Outside gilmore mode the placeholder is
            // never added.
            r.mCurrent.put("userFieldsAll", sameNameFields.toString());
			ret = HttpHandler.subst(ret, r, null);
		}
		// When split views are built, or an earlier step has already set a message, the SQL is
		// appended rather than replacing it, so every section appears on one page.
		if (r.mCurrent.get("errorMessage") == null) {
			r.mCurrent.put("errorMessage", "SQL:<p><pre>" + ret + "</pre>");
		} else {
			r.mCurrent.put("errorMessage", r.mCurrent.get("errorMessage") + "<p><pre>" + ret + "</pre>");
		}
	}



	/* Migrate Tools Section */
	public void migrateSystem(Request r, Properties props) throws java.lang.Exception, com.other.SelroriaDataAccessException {
		// Copies every track's file data into the database. The database must be disabled, unless
		// migrateOneTrack names a single track. In that case only that track is copied, after its
		// existing database rows are deleted so the copy starts from empty tables.
		int migrateOneTrack = -1;
		try {
			migrateOneTrack = Integer.parseInt((String) ContextManager.getGlobalProperties(0).get("migrateOneTrack"));
		} catch (Exception ignore) {}

		//check to make sure the db is NOT enabled
		if (props != null && props.getProperty("EnableDB") != null && migrateOneTrack == -1) {
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "The database should be disabled for this operation!");
			return;
		}
		if (migrateOneTrack >= 0) {
			ExceptionHandler.addMessage("Migrating ONLY track " + migrateOneTrack);
			//clear the existing db tables for this track first
			deleteSystemDB(r, props, migrateOneTrack);
		} else {
            ExceptionHandler.addMessage("Migrating all tracks...");
		}
		// Tracks are handled one after another in ContextManager's order. Exceptions from the
		// per-track call are not caught here, so a failure in one track ends the whole run.
		Enumeration e = ContextManager.getContextList();
		while (e != null && e.hasMoreElements()) {
			Integer contextId = (Integer) e.nextElement();
			if (migrateOneTrack >= 0 && contextId.intValue() != migrateOneTrack) {
				continue;
			}
            ExceptionHandler.addMessage("Migrating track " + contextId + "...");
			migrateSystem(r, props, contextId.intValue());
            ExceptionHandler.addMessage(" done migrating track " + contextId);
		}
		ExceptionHandler.addMessage("Migration complete.");
	}
	/**
	* Recursive, go through all folders and all subfolders
	*/
	private void migrateAttachmentFolders(AttachmentDatabaseHelper attDH, AttachmentFolder folderRoot) throws IOException, SelroriaDataAccessException {
		// Depth-first copy of a bug's folder tree: each child folder is stored before its own
		// children. A null root, list or entry is skipped.
		if (folderRoot != null) {
			Vector folderList = folderRoot.getFolderList();
			if (folderList != null) {
				for (int i = 0; i < folderList.size(); i++) {
					AttachmentFolder folder = (AttachmentFolder)folderList.get(i);
					if (folder != null) {
						attDH.storeAttachmentFolder(folder);
						//recursive - if we have a folder, might have subfolders
						migrateAttachmentFolders(attDH, folder);
					}
				}
			}
		}
	}
	/**
	 * Copies one track's data, one kind at a time, from the BugManager's lists into the matching
	 * database helper, appending a count after each kind. Only the bug loop and the archived-file
	 * loop catch errors per item. Any other exception ends this track's copy and skips the
	 * remaining kinds.
	 */
	private void migrateSystem(Request r, Properties props, int contextId) throws java.lang.Exception, SelroriaDataAccessException {
		BugManager bm = ContextManager.getBugManager(contextId);
		ConfigInfo ci = ConfigInfo.getInstance(contextId);

		//don't process attachments multi-threaded while migrating
		Object multiThreadFlag = ContextManager.getGlobalProperties(0).get("disableMultiThreadAtts");
		ContextManager.getGlobalProperties(0).setProperty("disableMultiThreadAtts", "1");

		ExceptionHandler.addMessage("migrate attachments (.att)");
		AttachmentDatabaseHelper attDH = AttachmentDatabaseHelper.getInstance(bm);
		Hashtable h = bm.getAttachmentList();
		int versionCount = 0;
		int count = 0;
		Enumeration e = h.elements();
		while (e.hasMoreElements()) {
			AttachmentDescriptor ad = (AttachmentDescriptor) e.nextElement();
			// Progress is reported at every 1000th item, for example after 1000, 2000 and 3000
			// attachments, but never at the start.
			if (count > 0 && count % 1000 == 0) {
                ExceptionHandler.addMessage("migrated " + count + " attachments...");
            }

			Debug.println("migrate att: " + ad.mAttachmentId + " " + ad.mOriginalFilename);
			// Content is streamed into a SelroriaBlob together with its size from the descriptor,
			// rather than read into a String as the archived attachments below are.
			long f_size = ad.getFileSize();
			InputStream contentAsStream = new MyDataInputStream(new BufferedInputStream(bm.getAttachmentContentAsStream(ad)));
			SelroriaBlob blob = new SelroriaBlob(contentAsStream, f_size);
			attDH.storeAttachment(ad, blob);
			// Each version gets its own content stream, with its size taken from the attachment
			// storage helper.
			Hashtable versionHash = bm.getAttachmentVersionList(ad);
			if (versionHash != null) {
				versionCount = 0;
				Enumeration ev = versionHash.elements();
				while (ev.hasMoreElements()) {
					AttachmentDescriptor adVersion = (AttachmentDescriptor) ev.nextElement();
					Debug.println("migrate att version: " + adVersion.mVersionId);
					long length = bm.getAttachmentStorageHelper().getVersionContentSize(ad, adVersion);
					contentAsStream = new MyDataInputStream(new BufferedInputStream(bm.getAttachmentVersionContentAsStream(ad, adVersion)));
					blob = new SelroriaBlob(contentAsStream, length);
					attDH.storeAttachmentVersion(ad, adVersion, blob);

					versionCount++;
				}
			}
			count++;
		}

		ExceptionHandler.appendMessage("   --> " + count + "\n");
		if (versionCount > 0) {
			ExceptionHandler.appendMessage("   --> " + versionCount + (versionCount > 1?" version(s)\n":" version\n"));
		}
        ExceptionHandler.appendMessage("migrate bugs (.bug)");
		BugDatabaseHelper bugDH = BugDatabaseHelper.getInstance(bm);
		// Bugs are fetched in full by id. A failure on one bug or its folders is logged and the
		// loop moves on, and that bug is still counted.
		h = bm.getBugList();
		count = 0;
		e = h.keys();
		while (e.hasMoreElements()) {
			if (count > 0 && count % 1000 == 0) {
                ExceptionHandler.addMessage("migrated " + count + " bugs...");
            }
			Long i = (Long) e.nextElement();
			try {
				BugStruct bs = bm.getFullBug(i);
                Debug.println("migrate bug: " + bs.mId);
				bugDH.storeBug(bs);
				// Folders belong to a bug, so each bug's folder tree is copied right after the bug
				// itself.
				AttachmentFolder folderRoot = bm.getAttachmentFolderRoot(bs.mId, null);
				migrateAttachmentFolders(attDH, folderRoot);
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
			count++;
		}

        ExceptionHandler.appendMessage("   --> " + count + "\n");

        ExceptionHandler.appendMessage("migrate archived attachments / bugs (.old)");
		//migrate the old ones too
		File bugDir = new File(bm.getBugDirectory());
		String[] fileList = bugDir.list();
		if (fileList == null) {
            ExceptionHandler.appendMessage("Migrage Error: " + bugDir + " not found??");
		}
		int b_count = 0;
		int a_count = 0;
		BugFileHelper bugFH = BugFileHelper.getInstance(bm);
		AttachmentFileHelper attFH = AttachmentFileHelper.getInstance(bm);
		int end;
		for (int c=0; fileList != null && c < fileList.length; c++) {
			// Only names containing .old after the first character qualify. The id is the text
			// between the first character and .old, so b123.old gives bug 123 and A77.old gives
			// attachment 77. Other first letters are ignored, and a non-numeric id is logged as an
			// exception.
			if ((end = fileList[c].indexOf(".old")) > 0) {
				try {
					long id = 0;
					if (fileList[c].charAt(0) == 'b') {
						//archived bug file: b<id>.old
						id = Long.parseLong(fileList[c].substring(1, end));
						BugStruct bs = bugFH.loadBug(id, fileList[c]);
						// Archived bugs and attachments get mArchived set to 1 before storing.
						// migrateSystemBack uses that value to pick them out of the tables.
						bs.mArchived = 1;
						Debug.println("migrate bugOld: " + bs.mId);
						bugDH.storeBug(bs);
						b_count++;
					} else if (fileList[c].charAt(0) == 'A') {
						id = Long.parseLong(fileList[c].substring(1, end));
						AttachmentDescriptor ad = attFH.loadAttachment(id, fileList[c]);
						//load may return null
						if (ad != null) {
							Debug.println("migrate attOld: " + ad.mAttachmentId + " " + ad.mOriginalFilename);

							String contents = bm.getAttachmentContent(ad);
							ad.mArchived = 1;
							attDH.storeAttachment(ad, contents);
							a_count++;
						}
					}
				} catch (Exception e2) {
                    ExceptionHandler.handleException(e2);
				}
			}
		}
        ExceptionHandler.appendMessage("   --> " + a_count + " / " + b_count + "\n");

        ExceptionHandler.appendMessage("migrate config files (.cfg)");
		// Config tables are stored under their names in this order: the default set, the TestSpec
		// set for tracks using ftstemplate.jar, one language table per key of LANGUAGES, and
		// finally the track's SERVER properties. The SERVER properties use = as separator instead
		// of a comma.
		CfgDatabaseHelper cfgDH = CfgDatabaseHelper.getInstance(bm);
		Hashtable hash = null;
        String name = "";
		count = 0;
		e = ConfigInfo.defConfigs.elements();
		while (e.hasMoreElements()) {
			name = (String) e.nextElement();
			hash = ci.getHashtable(name);
			cfgDH.storeCfg(name, hash, ',');
			count++;
		}

		if (ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")) {
			Enumeration ev = TestCaseManager.getInstance(contextId).getConfigFiles().elements();
			while (ev.hasMoreElements()) {
				name = (String) ev.nextElement();
				hash = ci.getHashtable(name);
				cfgDH.storeCfg(name, hash, ',');
				count++;
			}
		}

        Hashtable langs = ci.getHashtable(ConfigInfo.LANGUAGES);
		Enumeration eLangs = langs.keys();
		while (eLangs.hasMoreElements()) {
			String langName = (String) eLangs.nextElement();
			hash = ci.getHashtable(ConfigInfo.LANG + langName);
			cfgDH.storeCfg(ConfigInfo.LANG + langName, hash, ',');
			count++;
		}

		hash = ContextManager.getGlobalProperties(contextId);
		cfgDH.storeCfg(ConfigInfo.SERVER, hash, '=');
		count++;

        ExceptionHandler.appendMessage("   --> " + count + "\n");

        ExceptionHandler.appendMessage("migrate charts (.cs)");
		ChartDatabaseHelper chartDH = ChartDatabaseHelper.getInstance(bm);
		h = bm.getChartList();
		count = 0;
		e = h.elements();
		while (e.hasMoreElements()) {
			ChartStruct cs = (ChartStruct) e.nextElement();
			chartDH.storeChart(cs);
			count++;
		}

        ExceptionHandler.appendMessage("   --> " + count + "\n");

        ExceptionHandler.appendMessage("migrate color codes (.ccs)");
		ColorCodeDatabaseHelper colorcodeDH = ColorCodeDatabaseHelper.getInstance(bm);
		h = bm.getColorCodeList();
		count = 0;
		e = h.elements();
		while (e.hasMoreElements()) {
			ColorCodeStruct ccs = (ColorCodeStruct) e.nextElement();
			colorcodeDH.storeColorCode(ccs);
			count++;
		}

        ExceptionHandler.appendMessage("   --> " + count + "\n");

		// Dashboards and their components are global, so they are copied only with track 0.
		if (contextId == 0) {
            ExceptionHandler.addMessage("migrate dashboard components (.dc)");
			DashboardManager dm = DashboardManager.getInstance();
			DashboardComponentDatabaseHelper dcdh = DashboardComponentDatabaseHelper.getInstance(bm);
			h = dm.getDashboardComponents();
			count = 0;
			e = h.elements();
			while (e.hasMoreElements()) {
				DashboardComponent dc = (DashboardComponent) e.nextElement();
				dcdh.storeComponent(dc);
				count++;
			}

            ExceptionHandler.appendMessage("    -> " + count + "\n");
            ExceptionHandler.addMessage("migrate dashboards (.dash)");
			DashboardDatabaseHelper ddh = DashboardDatabaseHelper.getInstance(bm);
			h = dm.getDashboards();
			count = 0;
			e = h.elements();
			while (e.hasMoreElements()) {
				DashboardStruct dash = (DashboardStruct) e.nextElement();
				ddh.storeDashboard(dash);
				count++;
			}

            ExceptionHandler.appendMessage("    -> " + count + "\n");
		}

        ExceptionHandler.appendMessage("migrate events (.es)");
		EventDatabaseHelper eventDH = EventDatabaseHelper.getInstance(bm);
		h = bm.getEventList();
		count = 0;
		e = h.elements();
		while (e.hasMoreElements()) {
			EventStruct es = (EventStruct) e.nextElement();
			eventDH.storeEvent(es);
			count++;
		}

        ExceptionHandler.appendMessage("   --> " + count + "\n");

        ExceptionHandler.appendMessage("migrate custom fields (.fld)");
		FldDatabaseHelper fldDH = FldDatabaseHelper.getInstance(bm);
		h = bm.getFldList();
		count = 0;
		e = h.elements();
		while (e.hasMoreElements()) {
			UserField uf = (UserField) e.nextElement();
			fldDH.storeFld(uf);
			count++;
		}

        ExceptionHandler.appendMessage("   --> " + count + "\n");

        ExceptionHandler.appendMessage("migrate filters (.flt)");
		FltDatabaseHelper fltDH = FltDatabaseHelper.getInstance(bm);
		h = bm.getFltList();
		count = 0;
		e = h.elements();
		while (e.hasMoreElements()) {
			FilterStruct fs = (FilterStruct) e.nextElement();
			fltDH.storeFlt(fs);
			count++;
		}

        ExceptionHandler.appendMessage("   --> " + count + "\n");

        ExceptionHandler.appendMessage("migrate groups (.grp)");
		GroupDatabaseHelper grpDH = GroupDatabaseHelper.getInstance(bm);
		h = bm.getGroupList();
		count = 0;
		e = h.elements();
		while (e.hasMoreElements()) {
			Group grp = (Group) e.nextElement();
			grpDH.storeGroup(grp);
			count++;
		}

        ExceptionHandler.appendMessage("   --> " + count + "\n");

        ExceptionHandler.appendMessage("migrate hierarchies (.hs)");
		HsDatabaseHelper hsDH = HsDatabaseHelper.getInstance(bm);
		h = bm.getHsList();
		count = 0;
		e = h.elements();
		while (e.hasMoreElements()) {
			HierarchyStruct hs = (HierarchyStruct) e.nextElement();
			hsDH.storeHs(hs);
			count++;
		}

        ExceptionHandler.appendMessage("   --> " + count + "\n");

        ExceptionHandler.appendMessage("migrate projects (.prj)");
		ProjectDatabaseHelper prjDH = ProjectDatabaseHelper.getInstance(bm);
		h = bm.getProjectList();
		count = 0;
		e = h.elements();
		while (e.hasMoreElements()) {
			Project prj = (Project) e.nextElement();
			prjDH.storeProject(prj);
			count++;
		}

        ExceptionHandler.appendMessage("   --> " + count + "\n");

        ExceptionHandler.appendMessage("migrate rules (.rul)");
		MailRuleDatabaseHelper mrDH = MailRuleDatabaseHelper.getInstance(bm);
		h = bm.getMailRuleList();
		count = 0;
		e = h.elements();
		while (e.hasMoreElements()) {
			MailRule mr = (MailRule) e.nextElement();
			mrDH.storeMailRule(mr);
			count++;
		}

        ExceptionHandler.appendMessage("   --> " + count + "\n");

        ExceptionHandler.appendMessage("migrate reports (.rs)");
		RepDatabaseHelper repDH = RepDatabaseHelper.getInstance(bm);
		h = bm.getReportList();
		count = 0;
		e = h.elements();
		while (e.hasMoreElements()) {
			ReportStruct rs = (ReportStruct) e.nextElement();
			repDH.storeRep(rs);
			count++;
		}

        ExceptionHandler.appendMessage("   --> " + count + "\n");

        ExceptionHandler.appendMessage("migrate return messages (.ret)");
		RetDatabaseHelper retDH = RetDatabaseHelper.getInstance(bm);
		h = bm.getReturnMessageList();
		count = 0;
		e = h.elements();
		while (e.hasMoreElements()) {
			ReturnMessage rm = (ReturnMessage) e.nextElement();
			retDH.storeRet(rm);
			count++;
		}

        ExceptionHandler.appendMessage("   --> " + count + "\n");

        ExceptionHandler.appendMessage("migrate users (.use)");
		UserDatabaseHelper useDH = UserDatabaseHelper.getInstance(bm);
		h = bm.getUserProfileList();
		count = 0;
		e = h.elements();
		while (e.hasMoreElements()) {
			UserProfile up = (UserProfile) e.nextElement();
			useDH.storeUser(up);
			count++;
		}

        ExceptionHandler.appendMessage("   --> " + count + "\n");

        ExceptionHandler.appendMessage("migrate workflow (.wf)");
		WfDatabaseHelper wfDH = WfDatabaseHelper.getInstance(bm);
		h = bm.getWfList();
		count = 0;
		e = h.elements();
		while (e.hasMoreElements()) {
			WorkflowStruct wf = (WorkflowStruct) e.nextElement();
			wfDH.storeWf(wf);
			count++;
		}

        ExceptionHandler.appendMessage("   --> " + count + "\n");

		//restore the multi-thread attachment flag
		if (multiThreadFlag == null) {
            ContextManager.getGlobalProperties(0).remove("disableMultiThreadAtts");
        }

        ExceptionHandler.appendMessage("  --> done\n");

        // The page message is a fixed confirmation, and the per-kind counts go only to
        // ExceptionHandler.
        r.mCurrent.put("errorMessage", "Performed Database Migrate<P>");
	}

	/**
	 * Stores each element through the helper and returns how many were stored. An exception from
	 * storeObject stops the loop and propagates, so no partial count is returned.
	 */
	private int storeObjects(Enumeration e, IObjectStorageHelper osh) throws Exception {
		int count = 0;
		while (e.hasMoreElements()) {
			osh.storeObject(e.nextElement());
			count++;
		}
		return count;
	}

	/* Migrate Back Tools Section */
	public void migrateSystemBack(Request r, Properties props) throws java.lang.Exception, com.other.SelroriaDataAccessException {
		//check to make sure the db IS enabled
		if (props != null && props.getProperty("EnableDB") == null) {
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "You should be enabled for this operation!");
			return;
		}

		// Copies every track, or only the tracks listed in backupTracks, from the database back to
		// files; the database must be enabled. A backupDir field turns the run into a backup:
		// files go to that directory instead of the bug directory, and the page afterwards
		// switches to com.other.AdminBackup.
		boolean backup = r.mCurrent.get("backupDir") != null;
		Vector backupTracks = null;
		// If backupTracks holds something other than a Vector, the cast fails and the value is
		// treated as absent, which means all tracks.
		try {
			backupTracks = (Vector) r.mCurrent.get("backupTracks");
		} catch (Exception ignore) {}
		if (backupTracks == null) {
			ExceptionHandler.addMessage("Back Migrating all tracks...");
		} else {
			ExceptionHandler.addMessage("Creating backup of tracks: " + backupTracks);
		}

		Enumeration e = ContextManager.getContextList();
		while (e != null && e.hasMoreElements()) {
			Integer contextId = (Integer) e.nextElement();
			//if we're doing one backup select tracks only
			if (backupTracks != null && backupTracks.contains(contextId) == false) {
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
		if (backup) {
			r.mCurrent.put("errorMessage", "Performed Database Backup<P>");
			r.mCurrent.put("page", "com.other.AdminBackup");
		}
	}
	/**
	 * Writes a bug's folder tree to files under directory, depth-first like
	 * migrateAttachmentFolders, skipping null roots, lists and entries.
	 */
	private void migrateAttachmentFoldersBack(AttachmentFileHelper attFH, AttachmentFolder folderRoot, String directory) throws IOException, SelroriaDataAccessException {
		if (folderRoot != null) {
			Vector folderList = folderRoot.getFolderList();
			if (folderList != null) {
				for (int i = 0; i < folderList.size(); i++) {
					AttachmentFolder folder = (AttachmentFolder)folderList.get(i);
					if (folder != null) {
						attFH.storeAttachmentFolder(folder, directory);
						//recursive - if we have a folder, might have subfolders
						migrateAttachmentFoldersBack(attFH, folder, directory);
					}
				}
			}
		}
	}
	/**
	 * Writes one track's data from the BugManager into directory, one kind at a time. After each
	 * kind it sets that kind's file id counter to the highest id in its table, so file-based ids
	 * can carry on from there. Most kinds run in their own try block that logs errors and moves
	 * on, closing its connection in finally.
	 */
	public void migrateSystemBack(Request r, Properties props, int contextId) throws java.lang.Exception, com.other.SelroriaDataAccessException {
		BugManager bm = ContextManager.getBugManager(contextId);
		ConfigInfo ci = ContextManager.getConfigInfo(contextId);
		Integer iContextId = new Integer(contextId);

		boolean backup = false;
		String directory = bm.getBugDirectory();
		String function = "migrateBack";
		Vector files = null;
		FilterStruct backupFs = null;
		boolean createTemplate = r.mCurrent.get("createTemplate") != null;
		// In backup mode, useFilter limits the written bugs to the current list filter. The set
		// definition comes from the session, or is created if none exists yet.
		if (r.mCurrent.get("backupDir") != null) {
			//if want to backup all bugs matching choosen filter
			if (r.mCurrent.get("useFilter") != null) {
				SetDefinition sd = MainMenu.getSetDefinition(r);
				if (sd == null) {
					sd = MainMenu.initSetDefinition(r);
				}
				backupFs = sd.mFilterStruct;
			}

			//backup to specific directory
			directory = (String)r.mCurrent.get("backupDir");
			function = "backup";
			backup = true;
			files = (Vector) r.mCurrent.get("files");

			//make this in case first backup
			File backupDir = new File(directory);
			backupDir.mkdir();
			//if bugDir is . then don't need to create it
			if (!bm.getBugDirectory().equals(".")) {
				backupDir = new File(backupDir, bm.getBugDirectory());
				backupDir.mkdir();
			}
			directory = backupDir.getAbsolutePath();

			// BugDatabaseHelper writes its own extra files for this track into the backup
			// directory before any records are written.
			BugDatabaseHelper.backupDatabaseExtraFiles(contextId, directory);

			//copy any extra requested files into the backup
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
		Connection conn = null;
		//att / att old
		AttachmentDatabaseHelper attDH = AttachmentDatabaseHelper.getInstance(bm);
		AttachmentFileHelper attFH = AttachmentFileHelper.getInstance(bm);
		// && binds before ||, so attachments are written when neither createTemplate nor
		// skipMigrateAtts is set, or whenever attChecked is present, regardless of both.
		if (!createTemplate && ContextManager.getGlobalProperties(0).get("skipMigrateAtts") == null || r.mCurrent.get("attChecked") != null) {
			try {
				conn = attDH.getConnection();

				int versionCount = 0;

				ExceptionHandler.addMessage(function + " attachments (.att)");
				Hashtable h = bm.getAttachmentList();
				int count = 0;
				Enumeration e = h.elements();
				while (e.hasMoreElements()) {
					AttachmentDescriptor ad = (AttachmentDescriptor) e.nextElement();

					Debug.println("migrateBack att: " + ad.mAttachmentId + " " + ad.mOriginalFilename);

					// Attachment and version content is read into Strings and written under
					// directory.
					String contents = bm.getAttachmentContent(ad);
					attFH.storeAttachment(ad, directory, contents);

					//check for versions
					Hashtable versionHash = bm.getAttachmentVersionList(ad);
					if (versionHash != null) {
						versionCount = 0;
						Enumeration ev = versionHash.elements();
						while (ev.hasMoreElements()) {
							AttachmentDescriptor adVersion = (AttachmentDescriptor) ev.nextElement();
							Debug.println("migrate att version: " + adVersion.mVersionId);
							contents = bm.getAttachmentVersionContent(ad, adVersion);
							attFH.storeAttachmentVersion(ad, adVersion, directory, contents);
							versionCount++;
						}
					}

					count++;
				}
				//keep the id counters in step with the database
				long max = attDH.mAttachmentTable.selectMax(conn, "FBT_ATTACHMENT_ID", iContextId, "ACount");
				AttachmentFileHelper.setGenericId("ACount", max, directory);
				max = attDH.mAttachmentVersionTable.selectMax(conn, "FBT_ATTACHMENT_VERSION_ID", iContextId, "AVCount");
				AttachmentFileHelper.setGenericId("AVCount", max, directory);
				max = attDH.mAttachmentFolderTable.selectMax(conn, "FBT_FOLDER_ID", iContextId, "AFCount");
				AttachmentFileHelper.setGenericId("AFCount", max, directory);

				ExceptionHandler.appendMessage("   --> " + count + "\n");

				if (versionCount > 0) {
					ExceptionHandler.appendMessage("   --> " + versionCount + (versionCount > 1?" version(s)\n":" version\n"));
				}

			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			} finally {
				//always release conn
				DatabaseHelper.closeConnection(conn);
			}


			// A second connection is opened for the archived pass, because the first one was
			// closed in the finally above.
			try {
				conn = attDH.getConnection();
				ExceptionHandler.appendMessage(function + " archived attachments (A#.old)");
				attDH.mAttachmentTable.setConnection(conn);
				// Archived attachments are not in the BugManager list, so every attachment id of
				// this track is read from the table and each descriptor is loaded. Only those with
				// mArchived above 0 are written, and a failure on one id is logged without
				// stopping the rest.
				v = attDH.mAttachmentTable.selectAll(conn, "FBT_ATTACHMENT_ID", "CONTEXT_ID", contextId);
				int count = 0;
				for (int c = 0; c < v.size(); c++) {
					try {
						Number obj = (Number)v.elementAt(c);
						long id = obj.longValue();
						AttachmentDescriptor ad = attDH.loadAttachment(id);
						if (ad != null && ad.mArchived > 0) {
							String contents = bm.getAttachmentContent(ad);
							Debug.println("migrateBack attOld: " + ad.mAttachmentId + " " + ad.mOriginalFilename);
							attFH.storeAttachment(ad, directory, contents);
							count++;
						}
					} catch (Exception e2) {
						ExceptionHandler.handleException(e2);
					}
				}

				ExceptionHandler.appendMessage("   --> " + count + "\n");
	        } catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			} finally {
				//always release conn
				DatabaseHelper.closeConnection(conn);
			}
		}


		// Bugs are written unless a template is being made; in that case they are written only
		// when bugChecked is set.
		if (createTemplate == false || r.mCurrent.get("bugChecked") != null) {
			BugDatabaseHelper bugDH = BugDatabaseHelper.getInstance(bm);
			BugFileHelper bugFH = BugFileHelper.getInstance(bm);

			//bug
			try {
				conn = bugDH.getConnection();

				ExceptionHandler.addMessage(function + " bugs (.bug)");
				Hashtable h = bm.getBugList();
				//show count out of total
				int bugTotal = h.size();
				int bugStep = 1000;
				if (bugTotal > 100000) {
					bugStep = 5000;
				}

				int count = 0;
				Enumeration e = h.keys();
				while (e.hasMoreElements()) {
					Long i = (Long) e.nextElement();
					try {
						BugStruct bs = bm.getFullBug(i);
						// A bug that fails the backup filter is skipped. The decrement cancels the
						// increment at the end of the loop, so the total counts only written bugs,
						// while bugs that threw are still counted.
						if (backupFs != null && backupFs.bugPass(bs, r) == false) {
							//adjust count as we actually didn't backup
							count--;
						} else {
			                Debug.println("migrateBack bug: " + bs.mId);
							// Progress uses the same every-1000 rule as the forward copy but shows
							// the total as well, for example 2000 of 4500.
							if (count > 0 && count % 1000 == 0) {
			                    ExceptionHandler.addMessage(function + " bugs (.bug) migrated " + count + " of " + bugTotal);
			                }
							bugFH.storeBug(bs, directory);
							AttachmentFolder folderRoot = bm.getAttachmentFolderRoot(bs.mId, null);
							migrateAttachmentFoldersBack(attFH, folderRoot, directory);
						}
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
					}
					count++;
				}

				//keep the id counter in step with the database
				bugDH.mBugStructTable.setConnection(conn);
				long max = bugDH.mBugStructTable.selectMax(conn, "FBT_STRUCT_ID", iContextId, "BugCount");
				BugFileHelper.setGenericId("BugCount", max, directory);

	            ExceptionHandler.addMessage(function + " bugs (.bug) completed --> " + count);
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			} finally {
				//always release conn
				DatabaseHelper.closeConnection(conn);
			}

			try {
				conn = bugDH.getConnection();
				ExceptionHandler.addMessage(function + " archived bugs (b#.old)");
				bugDH.mBugStructTable.setConnection(conn);
				// Archived bugs are found the same way as archived attachments. Every id in the
				// table is loaded with loadBug(id, true), and only those with mArchived above 0
				// are written.
				v = bugDH.mBugStructTable.selectAll(conn, "FBT_STRUCT_ID", "CONTEXT_ID", contextId);
				int count = 0;
				for (int c = 0; c < v.size(); c++) {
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

				ExceptionHandler.appendMessage("   --> " + count + "\n");
	        } catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			} finally {
				//always release conn
				DatabaseHelper.closeConnection(conn);
			}
		}

		// Config tables are written in the same groups and order as in migrateSystem, into
		// directory. They have no id counter, so this step opens no connection.
		try {
			//cfg
			ExceptionHandler.appendMessage(function + " cfgs (.cfg)");
			CfgFileHelper cfgFH = CfgFileHelper.getInstance(bm);
			Hashtable hash = null;
	        String name = "";
			int count = 0;
			Enumeration e = ConfigInfo.defConfigs.elements();
			while (e.hasMoreElements()) {
				name = (String) e.nextElement();
				hash = ci.getHashtable(name);
				cfgFH.storeCfg(name, hash, ',', directory);
				count++;
			}

			ContextManager.getInstance().getContext(contextId);
			if (ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")) {
				v = TestCaseManager.getInstance(contextId).getConfigFiles();
				e = v.elements();
				while (e.hasMoreElements()) {
					name = (String) e.nextElement();
					hash = ci.getHashtable(name);
					// These TestSpec cfg files are stored in the target directory, like the
					// other cfg files here.
					cfgFH.storeCfg(name, hash, ',', directory);
					count++;
				}
			}

			Hashtable langs = ci.getHashtable(ConfigInfo.LANGUAGES);
			Enumeration eLangs = langs.keys();
			while (eLangs.hasMoreElements()) {
				String langName = (String) eLangs.nextElement();
				hash = ci.getHashtable(ConfigInfo.LANG + langName);
				cfgFH.storeCfg(ConfigInfo.LANG + langName, hash, ',', directory);
				count++;
			}

			hash = ContextManager.getGlobalProperties(contextId);
			cfgFH.storeCfg(ConfigInfo.SERVER, hash, '=', directory);
			count++;

			ExceptionHandler.appendMessage("   --> " + count + "\n");
	    } catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		try {
			//charts
			ExceptionHandler.appendMessage(function + " charts (.cs)");
			ChartDatabaseHelper chartDH = ChartDatabaseHelper.getInstance(bm);
			ChartFileHelper chartFH = ChartFileHelper.getInstance(bm);
			conn = chartDH.getConnection();
			Hashtable h = bm.getChartList();
			int count = 0;
			Enumeration e = h.elements();
			while (e.hasMoreElements()) {
				ChartStruct cs = (ChartStruct) e.nextElement();
				chartFH.storeChart(cs, directory);
				count++;
			}

			chartDH.mChartTable.setConnection(conn);
			long max = chartDH.mChartTable.selectMax(conn, "FBT_CHART_ID", iContextId, "ChartCount");
			ChartFileHelper.setGenericId("ChartCount", max, directory);

	        ExceptionHandler.appendMessage("   --> " + count + "\n");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		try {
			//colorcodes
			ExceptionHandler.appendMessage(function + " color codes (.ccs)");
			ColorCodeDatabaseHelper colorcodeDH = ColorCodeDatabaseHelper.getInstance(bm);
			ColorCodeFileHelper colorcodeFH = ColorCodeFileHelper.getInstance(bm);
			conn = colorcodeDH.getConnection();
			Hashtable h = bm.getColorCodeList();
			int count = 0;
			Enumeration e = h.elements();
			while (e.hasMoreElements()) {
				ColorCodeStruct ccs = (ColorCodeStruct) e.nextElement();
				colorcodeFH.storeColorCode(ccs, directory);
				count++;
			}

			colorcodeDH.mColorCodeTable.setConnection(conn);
			long max = colorcodeDH.mColorCodeTable.selectMax(conn, "FBT_COLORCODE_ID", iContextId, "ColorCodeCount");
			ColorCodeFileHelper.setGenericId("ColorCodeCount", max, directory);

	        ExceptionHandler.appendMessage("   --> " + count + "\n");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		// Global dashboards are written only with track 0. This block has no catch, so an
		// exception while writing them ends the method, reaches the caller and skips the remaining
		// kinds for this track.
		if (contextId == 0) {
			//dashboard components / dashboards
			ExceptionHandler.addMessage(function + " dashboard components (.dc)");
			DashboardManager dm = DashboardManager.getInstance();
			DashboardComponentDatabaseHelper dcdh = DashboardComponentDatabaseHelper.getInstance(bm);
			DashboardComponentFileHelper dcfh = DashboardComponentFileHelper.getInstance(bm);
			Hashtable h = dm.getDashboardComponents();
			int count = 0;
			Enumeration e = h.elements();
			while (e.hasMoreElements()) {
				DashboardComponent dc = (DashboardComponent) e.nextElement();
				dcfh.storeComponent(dc);
				count++;
			}

	        ExceptionHandler.appendMessage("    -> " + count + "\n");
	        ExceptionHandler.addMessage(function + " dashboards (.dash)");
			DashboardDatabaseHelper ddh = DashboardDatabaseHelper.getInstance(bm);
			DashboardFileHelper dfh = DashboardFileHelper.getInstance(bm);
			h = dm.getDashboards();
			count = 0;
			e = h.elements();
			while (e.hasMoreElements()) {
				DashboardStruct dash = (DashboardStruct) e.nextElement();
				dfh.storeDashboard(dash);
				count++;
			}

	        ExceptionHandler.appendMessage("    -> " + count + "\n");
			try {
				conn = dcdh.getConnection();
				dcdh.mDashboardComponentTable.setConnection(conn);
				// Dashboard counters are global, so selectMax is given null instead of a track id.
				// Both tables share one connection, which the finally closes.
				long max = dcdh.mDashboardComponentTable.selectMax(conn, "FBT_DASHBOARD_COMPONENT_ID", null, DashboardComponentFileHelper.DCCOUNT_FILE);
				DashboardFileHelper.setGenericId(DashboardComponentFileHelper.DCCOUNT_FILE, max, directory);

				ddh.mDashboardTable.setConnection(conn);
				max = ddh.mDashboardTable.selectMax(conn, "FBT_DASHBOARD_ID", null, DashboardFileHelper.DASHCOUNT_FILE);
				DashboardFileHelper.setGenericId(DashboardFileHelper.DASHCOUNT_FILE, max, directory);

			} finally {
				DatabaseHelper.closeConnection(conn);
			}
		}
		try {
			//events
			ExceptionHandler.appendMessage(function + " events (.es)");
			EventDatabaseHelper eventDH = EventDatabaseHelper.getInstance(bm);
			EventFileHelper eventFH = EventFileHelper.getInstance(bm);
			conn = eventDH.getConnection();
			Hashtable h = bm.getEventList();
			int count = 0;
			Enumeration e = h.elements();
			while (e.hasMoreElements()) {
				EventStruct es = (EventStruct) e.nextElement();
				eventFH.storeEvent(es, directory);
				count++;
			}

			eventDH.mEventTable.setConnection(conn);
			long max = eventDH.mEventTable.selectMax(conn, "FBT_EVENT_ID", iContextId, "EventCount");
			EventFileHelper.setGenericId("EventCount", max, directory);

	        ExceptionHandler.appendMessage("   --> " + count + "\n");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		try {
			//customfields
			ExceptionHandler.appendMessage(function + " custom fields (.fld)");
			FldDatabaseHelper fldDH = FldDatabaseHelper.getInstance(bm);
			FldFileHelper fldFH = FldFileHelper.getInstance(bm);
			conn = fldDH.getConnection();
			Hashtable h = bm.getFldList();
			int count = 0;
			Enumeration e = h.elements();
			while (e.hasMoreElements()) {
				UserField uf = (UserField) e.nextElement();
				fldFH.storeFld(uf, directory);
				count++;
			}

			fldDH.mFldTable.setConnection(conn);
			long max = fldDH.mFldTable.selectMax(conn, "FBT_FLD_ID", iContextId, "FCount");
			FldFileHelper.setGenericId("FCount", max, directory);

	        ExceptionHandler.appendMessage("   --> " + count + "\n");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		try {
			//filters
			ExceptionHandler.appendMessage(function + " filters (.flt)");
			FltDatabaseHelper fltDH = FltDatabaseHelper.getInstance(bm);
			FltFileHelper fltFH = FltFileHelper.getInstance(bm);
			conn = fltDH.getConnection();
			Hashtable h = bm.getFltList();
			int count = 0;
			Enumeration e = h.elements();
			while (e.hasMoreElements()) {
				FilterStruct fs = (FilterStruct) e.nextElement();
				fltFH.storeFlt(fs, directory);
				count++;
			}

			fltDH.mFltTable.setConnection(conn);
			long max = fltDH.mFltTable.selectMax(conn, "FBT_FLT_ID", iContextId, "FSCount");
			FltFileHelper.setGenericId("FSCount", max, directory);
			
	        ExceptionHandler.appendMessage("   --> " + count + "\n");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		try {
			//groups
			ExceptionHandler.appendMessage(function + " groups (.grp)");
			GroupDatabaseHelper groupDH = GroupDatabaseHelper.getInstance(bm);
			GroupFileHelper groupFH = GroupFileHelper.getInstance(bm);
			conn = groupDH.getConnection();
			Hashtable h = bm.getGroupList();
			int count = 0;
			Enumeration e = h.elements();
			while (e.hasMoreElements()) {
				Group group = (Group) e.nextElement();
				groupFH.storeGroup(group, directory);
				count++;
			}

			groupDH.mGroupTable.setConnection(conn);
			long max = groupDH.mGroupTable.selectMax(conn, "FBT_GROUP_ID", iContextId, "GCount");
			GroupFileHelper.setGenericId("GCount", max, directory);

	        ExceptionHandler.appendMessage("   --> " + count + "\n");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		try {
			//hierarchies
			ExceptionHandler.appendMessage(function + " hierarchies (.hs)");
			// Hierarchies have no id counter, so this step opens no connection.
			HsFileHelper hsFH = HsFileHelper.getInstance(bm);
			Hashtable h = bm.getHsList();
			int count = 0;
			Enumeration e = h.elements();
			while (e.hasMoreElements()) {
				HierarchyStruct hs = (HierarchyStruct) e.nextElement();
				hsFH.storeHs(hs, directory);
				count++;
			}

	        ExceptionHandler.appendMessage("   --> " + count + "\n");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		try {
			//projects
			ExceptionHandler.appendMessage(function + " projects (.prj)");
			ProjectDatabaseHelper prjDH = ProjectDatabaseHelper.getInstance(bm);
			ProjectFileHelper prjFH = ProjectFileHelper.getInstance(bm);
			conn = prjDH.getConnection();
			Hashtable h = bm.getProjectList();
			int count = 0;
			Enumeration e = h.elements();
			while (e.hasMoreElements()) {
				Project prj = (Project) e.nextElement();
				prjFH.storeProject(prj, directory);
				count++;
			}

			prjDH.mProjectTable.setConnection(conn);
			long max = prjDH.mProjectTable.selectMax(conn, "FBT_PROJECT_ID", iContextId, "PCount");
			ProjectFileHelper.setGenericId("PCount", max, directory);

	        ExceptionHandler.appendMessage("   --> " + count + "\n");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		try {
			//rules
			ExceptionHandler.appendMessage(function + " rules (.rul)");
			MailRuleDatabaseHelper mrDH = MailRuleDatabaseHelper.getInstance(bm);
			MailRuleFileHelper mrFH = MailRuleFileHelper.getInstance(bm);
			conn = mrDH.getConnection();
			Hashtable h = bm.getMailRuleList();
			int count = 0;
			Enumeration e = h.elements();
			while (e.hasMoreElements()) {
				MailRule mr = (MailRule) e.nextElement();
				mrFH.storeMailRule(mr, directory);
				count++;
			}

			mrDH.mMailRuleTable.setConnection(conn);
			long max = mrDH.mMailRuleTable.selectMax(conn, "FBT_MAILRULE_ID", iContextId, "MRuleCount");
			MailRuleFileHelper.setGenericId("MRuleCount", max, directory);

	        ExceptionHandler.appendMessage("   --> " + count + "\n");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		try {
			//reports
			ExceptionHandler.appendMessage(function + " reports (.rs)");
			RepDatabaseHelper repDH = RepDatabaseHelper.getInstance(bm);
			RepFileHelper repFH = RepFileHelper.getInstance(bm);
			conn = repDH.getConnection();
			Hashtable h = bm.getReportList();
			int count = 0;
			Enumeration e = h.elements();
			while (e.hasMoreElements()) {
				ReportStruct rs = (ReportStruct) e.nextElement();
				repFH.storeRep(rs, directory);
				count++;
			}

			repDH.mReportTable.setConnection(conn);
			long max = repDH.mReportTable.selectMax(conn, "FBT_REPORT_ID", iContextId, "RepCount");
			RepFileHelper.setGenericId("RepCount", max, directory);

	        ExceptionHandler.appendMessage("   --> " + count + "\n");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		try {
			//messages
			ExceptionHandler.appendMessage(function + " return messages (.ret)");
			RetDatabaseHelper retDH = RetDatabaseHelper.getInstance(bm);
			RetFileHelper retFH = RetFileHelper.getInstance(bm);
			conn = retDH.getConnection();
			Hashtable h = bm.getReturnMessageList();
			int count = 0;
			Enumeration e = h.elements();
			while (e.hasMoreElements()) {
				ReturnMessage ret = (ReturnMessage) e.nextElement();
				retFH.storeRet(ret, directory);
				count++;
			}

			retDH.mRetTable.setConnection(conn);
			long max = retDH.mRetTable.selectMax(conn, "FBT_RET_ID", iContextId, "RMCount");
			RetFileHelper.setGenericId("RMCount", max, directory);

	        ExceptionHandler.appendMessage("   --> " + count + "\n");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		try {
			//users
			ExceptionHandler.appendMessage(function + " users (.use)");
			UserDatabaseHelper useDH = UserDatabaseHelper.getInstance(bm);
			UserFileHelper useFH = UserFileHelper.getInstance(bm);
			conn = useDH.getConnection();
			Hashtable h = bm.getUserProfileList();
			int count = 0;
			Enumeration e = h.elements();
			while (e.hasMoreElements()) {
				UserProfile up = (UserProfile) e.nextElement();
				useFH.storeUser(up, directory);
				count++;
			}

			useDH.mUserTable.setConnection(conn);
			long max = useDH.mUserTable.selectMax(conn, "FBT_USER_ID", iContextId, "UCount");
			UserFileHelper.setGenericId("UCount", max, directory);

	        ExceptionHandler.appendMessage("   --> " + count + "\n");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}
		try {
			//workflow
			ExceptionHandler.appendMessage(function + " workflow (.wf)");
			WfDatabaseHelper wfDH = WfDatabaseHelper.getInstance(bm);
			WfFileHelper wfFH = WfFileHelper.getInstance(bm);
			conn = wfDH.getConnection();
			Hashtable h = bm.getWfList();
			int count = 0;
			Enumeration e = h.elements();
			while (e.hasMoreElements()) {
				WorkflowStruct wf = (WorkflowStruct) e.nextElement();
				wfFH.storeWf(wf, directory);
				count++;
			}

			wfDH.mWfTable.setConnection(conn);
			long max = wfDH.mWfTable.selectMax(conn, "FBT_WF_ID", iContextId, "WFCount");
			WfFileHelper.setGenericId("WFCount", max, directory);

	        ExceptionHandler.appendMessage("   --> " + count + "\n");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			DatabaseHelper.closeConnection(conn);
		}

		// Tracks not using ftstemplate.jar skip this block. The flag makes the finally close conn
		// only when this block opened it, since otherwise conn still refers to the workflow step's
		// connection, which is already closed.
		boolean testSpecConnection = false;
		try {
			//ts objects
			ContextManager.getInstance().getContext(contextId);
			if (ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")) {
				// Objects of system 0 and custom fields of system 2 share one connection. Their
				// counters pass SYSTEM_ID as an extra condition, so each counter sees only its own
				// system's rows.
				ObjectDatabaseHelper ftsDH = ObjectDatabaseHelper.getInstance(bm, 0);
				ObjectFileHelper ftsFH = ObjectFileHelper.getInstance(bm, 0);
				conn = ftsDH.getConnection();
				testSpecConnection = true;
				ExceptionHandler.appendMessage(function + " TestSpec objects (.fts)");
				v = ftsDH.getObjects();
				int count = 0;
				Enumeration e = v.elements();
				while (e.hasMoreElements()) {
					ftsFH.storeObject(e.nextElement(), directory);
					count++;
				}

				ExceptionHandler.appendMessage("   --> " + count + "\n");

				ftsDH.mObjectTable.setConnection(conn);
				long max = ftsDH.mObjectTable.selectMax(conn, "FIT_OBJECT_ID", iContextId, "FTSCount", "SYSTEM_ID", new Integer(0));
				ObjectFileHelper.setGenericId("FTSCount", max, directory);

				//ts custom fields
				ftsDH = ObjectDatabaseHelper.getInstance(bm, 2);
				ftsFH = ObjectFileHelper.getInstance(bm, 2);
				ExceptionHandler.appendMessage(function + " TestSpec Custom Fields (.cf)");
				v = ftsDH.getObjects();
				count = 0;
				e = v.elements();
				while (e.hasMoreElements()) {
					ftsFH.storeObject(e.nextElement(), directory);
					count++;
				}

				ExceptionHandler.appendMessage("   --> " + count + "\n");

				ftsDH.mObjectTable.setConnection(conn);
				max = ftsDH.mObjectTable.selectMax(conn, "FIT_OBJECT_ID", iContextId, "TsCfCount", "SYSTEM_ID", new Integer(2));
				ObjectFileHelper.setGenericId("TsCfCount", max, directory);
				//ts attachments
				TestCaseManager tcm = TestCaseManager.getInstance(contextId);
				AttachmentDatabaseHelper tsAttDH = TestSpecAttachmentDatabaseHelper.getInstance(tcm);
				TestSpecAttachmentFileHelper instance = TestSpecAttachmentFileHelper.getInstance(tcm);
				try {
					ExceptionHandler.addMessage(function + " TestSpec attachments (.tsa)");

					Hashtable h = tcm.getAttachmentList();
					count = 0;
					e = h.elements();
					while (e.hasMoreElements()) {
						AttachmentDescriptor ad = (AttachmentDescriptor) e.nextElement();
						String contents = tcm.getAttachmentContent(ad);
						((AttachmentFileHelper) (Object) instance).storeAttachment(ad, directory, contents);
						count++;
					}

					tsAttDH.mAttachmentTable.setConnection(conn);
					max = tsAttDH.mAttachmentTable.selectMax(conn, "TS_ATTACHMENT_ID", iContextId, "TsAttCount");
					ObjectFileHelper.setGenericId("TsAttCount", max, directory);

		            ExceptionHandler.appendMessage("   --> " + count + "\n");
				} catch (Exception ex) {
	    			ExceptionHandler.handleException(ex);
				}
			}

		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		} finally {
			//always release connection
			if (testSpecConnection) {
				DatabaseHelper.closeConnection(conn);
			}
		}
        ExceptionHandler.appendMessage("  --> done\n");
		//only update page if not in middle of backup
		if (backup == false) {
	        r.mCurrent.put("errorMessage", "Performed Database MigrateBack<P>");
		}
	}

	/* Disable DB Database Tools Section */
	public void disableDatabase(Request r, Properties props) throws java.lang.Exception, com.other.SelroriaDataAccessException {
		//check to make sure the db IS enabled
		if (props != null && props.getProperty("EnableDB") == null) {
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "You are already disabled!");
			return;
		}

        // Switches every track to file storage. Each track's own properties are passed to the
        // per-track call. Afterwards EnableDB is removed from the context 0 properties,
        // disablingDB is set to 1, and that config is saved and reloaded.
        ExceptionHandler.addMessage("disableDatabase");
		Enumeration e = ContextManager.getContextList();
		while (e != null && e.hasMoreElements()) {
			Integer contextId = (Integer) e.nextElement();
			// props is replaced by each track's properties in turn. After the loop, it is set to
			// the context 0 properties, which are edited and saved as the context 0 server config.
			props = ContextManager.getGlobalProperties(contextId.intValue());
			disableDatabase(r, props, contextId.intValue());
		}
		props = ContextManager.getGlobalProperties(0);
		//update the properties to be disabled
		props.remove("EnableDB");
		props.put("disablingDB", "1");
		ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);

		ContextManager.getInstance().setGlobalProperties();
	}
	/**
	 * Turns off database storage for this track's bug manager, and for the TestCaseManager on
	 * ftstemplate.jar tracks. It then resets the field order default, points the next page at the
	 * default page with a notice, and logs the current session out.
	 */
	public void disableDatabase(Request r, Properties props, int contextId) throws java.lang.Exception, com.other.SelroriaDataAccessException {
		BugManager bm = ContextManager.getBugManager(contextId);

		bm.disableEntireDB();
		if (ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")) {
            ExceptionHandler.addMessage(" fts");
			TestCaseManager.getInstance(contextId).disableDB();
		}
        ExceptionHandler.appendMessage("  --> TRACK " + contextId + " done\n");
		bm.checkForFieldOrderDefault();
        r.mCurrent.put("page", HttpHandler.getInstance().mDefault);
		r.mCurrent.put("ERROR", "<font color=red>Performed Database Disable</font><P>");

		//force logout so user has to login again
		SessionTable.logout(r);
	}

	/* Enable DB Database Tools Section */
	public void enableDatabase(Request r, Properties props) throws java.lang.Exception, com.other.SelroriaDataAccessException {
		//check to make sure the db is NOT enabled
		if (props != null && props.getProperty("EnableDB") != null) {
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "You are already enabled!");
			return;
		}
		// Each track is switched to the database first. Only then is EnableDB set to 1 in the
		// context 0 properties and saved, so the global flag turns on after every track has
		// changed.
		Enumeration e = ContextManager.getContextList();
		while (e != null && e.hasMoreElements()) {
			Integer contextId = (Integer) e.nextElement();
			props = ContextManager.getGlobalProperties(contextId.intValue());
			enableDatabase(r, props, contextId.intValue());
		}
		props = ContextManager.getGlobalProperties(0);
		//update the properties to be enabled
		props.put("EnableDB", "1");
		ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);
		ContextManager.getInstance().setGlobalProperties();
	}
	/**
	 * Turns on database storage for this track's bug manager first, then for the TestCaseManager
	 * on ftstemplate.jar tracks. It then sets the default page and notice and logs the session
	 * out.
	 */
	public void enableDatabase(Request r, Properties props, int contextId) throws java.lang.Exception, com.other.SelroriaDataAccessException {
        ExceptionHandler.addMessage("enableDatabase");

		BugManager bm = ContextManager.getBugManager(contextId);
		bm.enableEntireDB();
		if (ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")) {
            ExceptionHandler.addMessage(" fts");
			TestCaseManager.getInstance(contextId).enableDB();
		}
        ExceptionHandler.appendMessage("  --> TRACK " + contextId + " done\n");

		r.mCurrent.put("page", HttpHandler.getInstance().mDefault);

		r.mCurrent.put("ERROR", "<font color=red>Performed Database Enable</font><P>");

		//force logout so user has to login again
		SessionTable.logout(r);
	}



	/* Delete System Files Tools Section */
	public void deleteSystemFiles(Request r, Properties props) throws java.lang.Exception, com.other.SelroriaDataAccessException {
        ExceptionHandler.addMessage("deleteSystemFiles");

		// This removes the file copies while the database is the live store, so it refuses to run
		// when EnableDB is absent.
		if (props != null && props.getProperty("EnableDB") == null) {
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "You should be enabled for this operation as you are deleting currently used data!");
			return;
		}

		Enumeration e = ContextManager.getContextList();
		while (e != null && e.hasMoreElements()) {
			Integer contextId = (Integer) e.nextElement();
			deleteSystemFiles(r, props, contextId.intValue());
		}
    }
	/**
	 * Asks each file helper of this track to delete its data, covering the same sixteen kinds that
	 * migrateSystem copies. It also deletes the global dashboards with track 0 and, on
	 * ftstemplate.jar tracks, TestSpec objects of systems 0 and 2, TestSpec attachments and the
	 * TestSpec config files by name.
	 */
	public void deleteSystemFiles(Request r, Properties props, int contextId) throws java.lang.Exception, com.other.SelroriaDataAccessException {
		BugManager bm = ContextManager.getBugManager(contextId);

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

		if (contextId == 0) {
			DashboardManager.getInstance().deleteSystemFiles();
		}

		if (ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")) {
			TestCaseManager tcm = TestCaseManager.getInstance(contextId);
			ObjectFileHelper.getInstance(bm, 0).deleteObjectData();
			ObjectFileHelper.getInstance(bm, 2).deleteObjectData();
			TestSpecAttachmentFileHelper.getInstance(tcm).deleteAttachmentData();

			Enumeration e = TestCaseManager.getInstance(contextId).getConfigFiles().elements();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				CfgFileHelper.getInstance(bm).deleteCfg(name);
			}
		}
        ExceptionHandler.appendMessage("  --> done\n");
        r.mCurrent.put("errorMessage", "Deleted all System Files<P>");
    }


    /* Delete System DB Tools Section */
    public void deleteSystemDB(Request r, Properties props) throws java.lang.Exception, com.other.SelroriaDataAccessException {
        ExceptionHandler.addMessage("deleteSystemDB");

		// The opposite check to deleteSystemFiles: database tables may be cleared only while files
		// are the live store.
		if (props != null && props.getProperty("EnableDB") != null) {
			r.mCurrent.put("page", "com.other.error");
			r.mCurrent.put("errorMessage", "You should be disabled for this operation as you are deleting currently used data!");
			return;
		}

        Enumeration e = ContextManager.getContextList();
        while (e != null && e.hasMoreElements()) {
            Integer contextId = (Integer) e.nextElement();
            deleteSystemDB(r, props, contextId.intValue());
        }
    }
    /**
     * Clears this track's tables kind by kind. migrateSystem also calls it directly for
     * migrateOneTrack, which bypasses the EnableDB check in the overload above.
     */
    public void deleteSystemDB(Request r, Properties props, int contextId) throws java.lang.Exception, com.other.SelroriaDataAccessException {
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

		// Dashboard tables are global, so they are cleared only with track 0.
		if (contextId == 0) {
			DashboardDatabaseHelper.getInstance(bm).deleteDashboardData();
			DashboardComponentDatabaseHelper.getInstance(bm).deleteComponentData();
		}

		if (ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")) {
			TestCaseManager.getInstance(r);
			ObjectDatabaseHelper.getInstance(bm, 0).deleteObjectData();
			ObjectDatabaseHelper.getInstance(bm, 2).deleteObjectData();
			Enumeration e = TestCaseManager.getInstance(contextId).getConfigFiles().elements();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				CfgDatabaseHelper.getInstance(bm).deleteCfg(name);
			}
		}

        ExceptionHandler.appendMessage("  --> done\n");
        r.mCurrent.put("errorMessage", "Deleted System DB Tables<P>");
    }

	/**
	 * Adds bug files that are missing from the database while the database is live. Each step is
	 * timestamped into one log, which becomes the page message.
	 */
	public void importBugsFromFiles(Request req, Properties props) {
		//check to make sure the db IS enabled
		if (props != null && props.getProperty("EnableDB") == null) {
			req.mCurrent.put("page", "com.other.error");
			req.mCurrent.put("errorMessage", "The database should be enabled for this operation!");
			return;
		}
		StringBuffer log = new StringBuffer();
		Enumeration e = ContextManager.getContextList();
		while (e != null && e.hasMoreElements()) {
			Integer contextId = (Integer) e.nextElement();
			updateLog(log, "Importing bug data from files for track " + contextId + "...");
			importBugsFromFiles(req, props, contextId.intValue(), log);
			updateLog(log, "Finished importing bug data for track " + contextId);
		}
		req.mCurrent.put("errorMessage", log.toString());
	}
	public void importBugsFromFiles(Request req, Properties props, int contextId, StringBuffer log) {
		BugManager bm = ContextManager.getBugManager(contextId);

		BugFileHelper bugFH = BugFileHelper.getInstance(bm);
		File bugDir = new File(bm.getBugDirectory());
		String[] fileList = bugDir.list();
		boolean found = false;
		// Only names ending in .bug are considered. The id is the text between the first character
		// and .bug, so b42.bug gives 42, and a bug that getBugFromBugTable already returns is left
		// alone.
		for (int c = 0; c < fileList.length; c++) {
			if (fileList[c].endsWith(".bug")) {
				try {
					//first figure out which id it is and see if it is imported already
					int end = fileList[c].indexOf(".bug");
					long id = Long.parseLong(fileList[c].substring(1, end));
					//see if already imported
					if (bm.getBugFromBugTable(id) == null) {
						// found is set before loading, so a file that fails during load or store
						// still counts as found, while a name with a non-numeric id does not.
						found = true;
						updateLog(log, "Attempting to import " + fileList[c] + "...");
						BugStruct toImport = bugFH.loadBug(id);
						bm.storeBug(toImport);
						updateLog(log, "Imported " + fileList[c]);
					}
				} catch (Exception e) {
					// A failure on one file is logged to the exception handler and to the page
					// log, and the loop carries on with the next file.
					String message = "Problem importing " + fileList[c] + ", track " + contextId;
					ExceptionHandler.handleException(e);
					ExceptionHandler.addMessage(message);
					updateLog(log, message);
				}
			}
		}
		if (found == false) {
			updateLog(log, "None to import.");
		}
	}
	/**
	 * Sends each message to standard output and to Debug. It also appends it to the HTML log as
	 * the short date-time, a dash, the message and an HTML line break.
	 */
	public void updateLog(StringBuffer log, String message) {
        System.out.println(message);
        Debug.println(message);

        Date now = new Date();
		log.append(ModifyBug.getShortDateTimeFormat(null).format(now) + " - " + message + "<br>");
	}
}
