/*
 * Serves the admin backup page, using the global properties and BugManager of context 0. A save
 * request changes the backup subdirectory. A backupAll or backupFilter request writes a backup
 * into a new directory and reports its path. Access needs the ADMIN flag and is refused when
 * hostedSystem is set.
 */
package com.other;

import java.io.File;
import java.util.Properties;

/** Allows the administrator to backup the database. */

public class AdminBackup implements Action
{ public static String [] MONTHS = { "January", "February", "March",  "April",
                                     "May",  "June",  "July", "August", "September",
                                     "October", "November", "December" };
  public void process (Request req)
  {
    try
    {
      Properties props = ContextManager.getGlobalProperties (0);
      if (req.mLongTerm.get ("ADMIN") == null ||
          props.get ("hostedSystem") != null)
      { req.mCurrent.put ("page", "com.other.error");
        req.mCurrent.put ("errorMessage", "<SUB sErrorNoPermission>");
        return;
      }
      BugManager bm = ContextManager.getBugManager (0);
      AdminMenu.getAdminSelectMenu (req);
      // EnableDB only decides which note string appears under the buttons.
      boolean enableDb = (props.get ("EnableDB") != null);

      String backupSubDir = (String) props.get ("backupSubDir");
      // An empty subdirectory means the current-directory line is not shown.
      if (backupSubDir == null) backupSubDir = "";
      if (req.mCurrent.get ("save") != null)
      { backupSubDir = (String) req.mCurrent.get ("directory");
        // The stored value is escaped, while the confirmation message shows the value as typed.
        props.put ("backupSubDir", BugTrack.escapeSlashes (backupSubDir));
        ContextManager.getConfigInfo (0).updateHashtable (ConfigInfo.SERVER, props);
        // The global properties are reloaded after the SERVER config write so later reads see the
        // new subdirectory.
        ContextManager.getInstance ().setGlobalProperties ();
        req.mCurrent.put ("pathString", "<b><SUB sBackupDirChanged> \"" + backupSubDir + "\"</b>");
      }
      else if (req.mCurrent.get ("backupAll") != null ||
               req.mCurrent.get ("backupFilter") != null)
      { File f = bm.uniqueDir ("Backup-", backupSubDir);
        String backupDir = f.getAbsolutePath();
        // If both buttons are present, backupAll wins.
        if (req.mCurrent.get ("backupAll") != null) bm.backupAll (backupDir, req);
        else bm.backupFilter (backupDir, req);
        req.mCurrent.put ("pathString", "<b><SUB sBackupStored> \"" + backupDir + "\"</b>");
      }

      String dbString = "";
      // dbString picks the note key, e.g. sBackupDatabaseNote when EnableDB is set, otherwise
      // sBackupNote.
      if (enableDb) dbString = "Database";
      req.mCurrent.put ("backupButtons", "<tr><td>\n" +
"<table><tr><td>" +
"  <input class=formInput type=\"submit\" name=\"backupAll\" value=\"<SUB sBackupAll>\">\n" +
"</td></tr>\n" +
"<tr><td>\n" +
"  <input class=formInput type=\"submit\" name=\"backupFilter\" value=\"<SUB sBackupFilter>\">\n" +
"</td></tr></table>" + "</td></tr>\n" +
"<tr><td colspan=2>\n" +
"  <SUB sBackup" + dbString + "Note>\n" +
"</td><tr>\n");

      if (!backupSubDir.equals (""))
      { req.mCurrent.put ("currentBackupDir", "<SUB sBackupsCurrentlyStored> \"" + backupSubDir + "\"<br>");
      }
    }
    catch (Exception ex)
    { ExceptionHandler.handleException (ex);
      req.mCurrent.put ("pathString", "<b><SUB sChartingError></b>");
    }
  }
}
