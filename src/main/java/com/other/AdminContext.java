/*
 * Runs the track administration page. process checks the caller's ADMIN flag, then carries out at
 * most one action chosen by a request flag: creating, migrating or deleting a track, storing
 * active modules, building a template jar, or relating a parent and child track. After any action
 * it rebuilds the HTML lists the page shows. Track settings live in context 0's global properties
 * under keys such as "Context<N>Title". Template building needs the per-instance zip stream and
 * the added-name table, which createTemplate sets before any addFileToZip call.
 */
package com.other;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AdminContext implements Action {
  /**
   * Three parallel vectors: getTemplateList reads the same index from each, so an entry added to
   * one needs a matching entry at the same position in the other two.
   */
  public static Vector STANDARD_TEMPLATES = new Vector();
  public static Vector STANDARD_LOGOS = new Vector();
  public static Vector STANDARD_DESCRIPTIONS = new Vector();
  static {
// Index 0 is the radio button checked by default in getTemplateList, and createContext falls back
// to the same jar when no template is posted.
AdminContext.STANDARD_TEMPLATES.addElement("issuetracktemplate.jar");
AdminContext.STANDARD_TEMPLATES.addElement("bugtracktemplate.jar");
AdminContext.STANDARD_TEMPLATES.addElement("ftstemplate.jar");
AdminContext.STANDARD_TEMPLATES.addElement("projecttracktemplate.jar");
AdminContext.STANDARD_TEMPLATES.addElement("knowledgetemplate.jar");
AdminContext.STANDARD_TEMPLATES.addElement("helpdesktemplate.jar");


AdminContext.STANDARD_LOGOS.addElement(    "com/other/logos/issueTrack.gif");
AdminContext.STANDARD_LOGOS.addElement( "com/other/logos/bugTrack.gif");
AdminContext.STANDARD_LOGOS.addElement( "com/other/logos/testSpec.gif");
AdminContext.STANDARD_LOGOS.addElement( "com/other/logos/projectTrack.gif");
AdminContext.STANDARD_LOGOS.addElement( "com/other/logos/knowledgeTrack.gif");
AdminContext.STANDARD_LOGOS.addElement( "com/other/logos/helpDesk.gif");

AdminContext.STANDARD_DESCRIPTIONS.addElement("<SUB sInstallIssueDesc>");
AdminContext.STANDARD_DESCRIPTIONS.addElement( "<SUB sInstallBugDesc>");
AdminContext.STANDARD_DESCRIPTIONS.addElement("<SUB sInstallTestspecDesc>");
AdminContext.STANDARD_DESCRIPTIONS.addElement("<SUB sInstallProjectDesc>");
AdminContext.STANDARD_DESCRIPTIONS.addElement("<SUB sInstallKnowledgeDesc>");
AdminContext.STANDARD_DESCRIPTIONS.addElement("<SUB sInstallHelpDesc>");

}

  /**
   * Saves the ticked "module" checkboxes into ActiveModules as a space-separated list, or removes
   * the key when none are ticked; the change only applies after a restart, as the message tells
   * the user.
   */
  private void storeModules(Request req) {
    try {
        Properties props = ContextManager.getGlobalProperties(0);

        StringBuffer activeModules = new StringBuffer();
        String []modules = req.getAttributes("module");
        // Each name gets a trailing space, so "ldap" and "enterprise" become "ldap enterprise ",
        // the form getModuleList pads and searches word by word.
        for (int c=0; modules != null && c<modules.length; c++) {
            activeModules.append(modules[c] + " ");
        }
        if (modules != null && modules.length > 0) {
            props.put("ActiveModules", activeModules.toString());
        } else {
            props.remove("ActiveModules");
        }
        // The server table is updated first and then written out through setGlobalProperties; the
        // in-memory props alone would not reach the stored configuration.
        ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);
        ContextManager.getInstance().setGlobalProperties();
        req.mCurrent.put("errorMessage", "<B>Modules Changes Saved Correctly - Please restart server for changes to take effect.</B>");
    } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
        req.mCurrent.put("errorMessage", "<B>Error Saving Module Changes</B>");
    }
  }

  /**
   * Creates a new track: makes its data directory, records title and template in the global
   * properties, loads the context and fills its user table. Any exception only sets the error
   * message; steps already done are not undone.
   */
  public static void createContext(Request req) {
    try {
        ContextManager cm = ContextManager.getInstance();
        int newContextId = cm.getNextContextNumber();
        // An ExactContextNumber in the request overrides the next free number; a non-numeric value
        // throws and ends up in the outer catch.
        if (req.mCurrent.get("ExactContextNumber") != null) {
            newContextId = Integer.parseInt(req.getAttribute("ExactContextNumber"));
        }


        // The directory name is "data" plus the number, e.g. "data7"; the result of mkdir is not
        // checked.
        File newDir = new File("data" + newContextId);
        newDir.mkdir();

        String title = req.getAttribute("contextTitle");
        // Long titles are cut to their first 49 characters, so a 60-character title keeps
        // characters 0 to 48.
        if (title.length() > 50) {
            title = title.substring(0,49);
        }

        String template = req.getAttribute("template");
        if (template == null || template.length() == 0) {
            template = "issuetracktemplate.jar";
        }
        // The returned File is not used; the call makes the create fail with an IOException when
        // the name resolves outside the templates directory.
        getTemplateFile(template);

        Properties props = ContextManager.getGlobalProperties(0);
        props.put("Context" + newContextId + "TemplateFile", template);
        props.put("Context" + newContextId + "Title", title);
        ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);

        // The properties must be written before getContext, since the context is built with the
        // new track's settings.
        ContextManager cm2 = ContextManager.getInstance();
        Context newContext = cm2.getContext(newContextId);

        newContext.mContextId = newContextId;
        newContext.mContextTitle = title;
        newContext.mContextTemplate = template;
        // When the template jar cannot be opened, the track keeps going with no template and no
        // zip reader instead of failing the create.
        if (newContext.mContextTemplate != null && newContext.mContextTemplate.length() > 0) {
            try {
                newContext.mZipReader = ZipReader.getPrivateZipReader("templates/" + template);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
                newContext.mContextTemplate = null;
                newContext.mZipReader = null;
            }
        }
        // The context joins the global classloader before init runs.
        BugTrack.addContextToGlobalClassloader(newContext);
        newContext.init();
        String userRadio = req.getAttribute("users");

        BugManager newBm = ContextManager.getBugManager(newContextId);
        // Radio value "2" copies every user from another track; "3" adds no one unless the new
        // track has no profiles; any other value adds only the current user.
        if ("2".equals(userRadio)) {
            // Copy users from the selected track
            String selectedContext = req.getAttribute("contextForUsers");
            int existingContext = 0;
            try {
                // A non-numeric track choice is logged and leaves existingContext at 0, so users
                // are then copied from track 0.
                existingContext = Integer.parseInt(selectedContext);
            } catch (NumberFormatException ex) {
                ExceptionHandler.handleException(ex);
            }
            ConfigInfo existingCi = ContextManager.getConfigInfo(existingContext);
            BugManager existingBm = ContextManager.getBugManager(existingContext);

            Hashtable existingUserTable = existingCi.getHashtable(ConfigInfo.USERS);
            // The password table is cloned so the new track's table is independent of the source
            // track's table.
            Hashtable newTable = (Hashtable) existingUserTable.clone();
            for (Enumeration e = newTable.keys(); e.hasMoreElements();) {
                String loginId = (String) e.nextElement();
                UserProfile existingUp = existingBm.getUserProfile(loginId);
                if (existingUp != null) {
                    // Each copied profile gets the new context id, uid -1, a reset menu and the
                    // master group before storeUser. Logins with no profile in the source track
                    // still keep their password entry.
                    UserProfile newUp = (UserProfile) existingUp.clone();
                    newUp.mContextId = newContextId;
                    newUp.mUid = -1;
                    newUp.resetMenu();
                    newUp.moveToGroup(Group.MASTERGROUP);
                    newBm.storeUser(newUp);
                }
            }
            newContext.mConfigInfo.updateHashtable(ConfigInfo.USERS, newTable);
        } else {
            boolean addCurrentUser = true;
            if ("3".equals(userRadio)) {
                addCurrentUser = false;
                // Even with option "3", a track that would end up with no user profiles gets the
                // creating user, so it is never left without a login.
                if (newContext.mBugManager.getUserProfileList().size() == 0) {
                    addCurrentUser = true;
                }
            }
            // Add current user
            if (addCurrentUser) {
                // The password comes from the current request's context, not from context 0, and
                // the new table holds only this one login.
                String login = (String) req.mLongTerm.get("login");
                ConfigInfo existingCi = ContextManager.getConfigInfo(req);
                Hashtable existingUserTable = existingCi.getHashtable(ConfigInfo.USERS);
                String password = (String) existingUserTable.get(login);

                Hashtable users = new DropdownHashtable();
                users.put(login, password);

                UserProfile existingUp = (UserProfile) req.mLongTerm.get("userProfile");
                UserProfile newUp = (UserProfile) existingUp.clone();
                newUp.mContextId = newContextId;
                newUp.mUid = -1;
                newUp.moveToGroup(Group.MASTERGROUP);
                newBm.storeUser(newUp);
                newContext.mConfigInfo.updateHashtable(ConfigInfo.USERS, users);
            }
        }


        // Users must log out and back in before the new track shows up in their sessions.
        req.mCurrent.put("errorMessage", "<B>Track Created Successfully - Users will need to logout to see new context.</B>");
        AdminLogger.addMessage(req, "trackAdmin", "Track Administration - track [" + newContext.mContextId + ":" + newContext.mContextTitle + "] added");
    } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
        req.mCurrent.put("errorMessage", "<B>Error Creating Track.</B>");
    }
  }

  /**
   * Renames a track and/or switches its template. An empty name leaves the title unchanged, and
   * the template branch runs only when the chosen jar differs from the stored one.
   */
  private void migrateContext(Request req) {
    try {
        int migrateContext = Integer.parseInt((String) req.mCurrent.get("migrateContext"));
        Context context = ContextManager.getInstance().getContext(migrateContext);
        String newName = (String) req.mCurrent.get("migrateName");

        Properties props = ContextManager.getGlobalProperties(0);
        if (newName != null && newName.length() > 0) {
            props.put("Context" + migrateContext + "Title", newName);
            context.mContextTitle = newName;
        }

        String newTemplate = req.getAttribute("templateQuick");
        boolean changedTemplate = false;
        // A missing templateQuick attribute would throw here and land in the catch with the error
        // message.
        if (!newTemplate.equals(props.get("Context" + migrateContext + "TemplateFile"))) {
            // The name is checked against the templates directory before anything about the track
            // changes.
            getTemplateFile(newTemplate);
            changedTemplate = true;
            props.put("Context" + migrateContext + "TemplateFile", newTemplate);
            req.mCurrent.put("errorMessage", "<B>Track Template Changed.  Please restart server for changes to take effect.</B>");
            context.mContextTemplate = newTemplate;
            // The track gets its own reader for the new jar, and the jar is also added to the
            // shared ZipReader; the message still asks for a restart.
            context.mZipReader = ZipReader.getPrivateZipReader("templates/" + context.mContextTemplate);
            ZipReader.getInstance().addJar("templates/" + context.mContextTemplate);
        }
        // Properties are saved even when only the title changed.
        ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);
        ContextManager.getInstance().setGlobalProperties();
    } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
        req.mCurrent.put("errorMessage", "<B>Error Migrating Track.</B>");
    }
  }

  /**
   * Resolves a template name inside the templates directory. Both paths are made canonical, so
   * "../x.jar" resolves one level up, fails the prefix test and throws. A name that resolves to
   * the directory itself also fails, because the test needs a separator after the base path.
   */
  private static File getTemplateFile(String name) throws IOException {
    File base = new File("templates").getCanonicalFile();
    File f = new File(base, name).getCanonicalFile();
    if (!f.getPath().startsWith(base.getPath() + File.separator)) {
        throw new IOException("Invalid template name: " + name);
    }
    return f;
  }

  /**
   * Set by createTemplate for each new jar: entry name mapped to "1" for every entry already
   * written, so the same name is never written twice.
   */
  private Hashtable mListOfFilesAdded = null;
  /**
   * Open only for the duration of one createTemplate call; every addFileToZip writes into it.
   */
  private ZipOutputStream mZipOutputStream = null;
  /**
   * Shortcut that stores the file under its own name inside the jar.
   */
  private void addFileToZip(String dir, String filename, BugManager bm) throws IOException {
    addFileToZip(dir, filename, filename, bm);
  }
  /**
   * Copies one file into the jar under jarFilename. It reads from dir/filename when that exists,
   * or else from the source track's template jar. The first call for a name wins, so callers add
   * disk files before template files to let on-disk data take priority.
   */
  private void addFileToZip(String dir, String filename, String jarFilename, BugManager bm) throws IOException {
    // Check to see if we've already added this file to the jar file
    if (mListOfFilesAdded.get(jarFilename) != null) {
        return;
    }
    // The name is marked as added before anything is written.
    mListOfFilesAdded.put(jarFilename, "1");

    // Get the ZipEntry set to the name
    ZipEntry ze = new ZipEntry(jarFilename);
    // Setup data file output
    File f = new File(dir, filename);
    BufferedInputStream bis = null;
    // A file on disk sets the entry size from its length; otherwise the size comes from the
    // matching entry in the context's zip reader.
    if (f.exists()) {
        // Set the entry size from the file length
        ze.setSize(f.length());
        bis = new BufferedInputStream(new FileInputStream(f));
    } else {
        // Could be a case that we are trying to copy from an existing context, check to see if the file is in the context
        Context ctx = ContextManager.getInstance().getContext(bm.mContextId);
        // The lookup uses filename, not jarFilename, because the template jar stores files under
        // their plain names.
        ZipEntry originalEntry = ctx.mZipReader.getZipEntry(filename);
        if (originalEntry == null) {
            ExceptionHandler.addMessage("PROBLEM COPYING ZIP FROM CTX: " + filename + " " + bm.mContextId);
        }
        ze.setSize(originalEntry.getSize());
        bis = new BufferedInputStream(ctx.mZipReader.readFile(filename));
    }
    // The bytes are copied one at a time through the buffered stream until read returns -1, then
    // the input is closed.
    mZipOutputStream.putNextEntry(ze);
    int i;
    while ((i=bis.read()) != -1) {
        mZipOutputStream.write(i);
    }
    bis.close();
  }
  
  // Add the server configuration to the template without the overridden defaults that are
  // server specific
  public void addServerCfgToTemplate(BugManager bm) throws IOException {
      // Get server table, we don't need to backup stuff specific to the server.cfg so remove
      // the keys listed below
      Hashtable hash = ContextManager.getGlobalProperties(bm.mContextId);
      // Entries are removed from the clone while the original table is enumerated, so the
      // enumeration is not changed under it. Keys starting with Context, db, smtp, ActiveMod,
      // authenticationClass, BugTrack., InactiveContext, backupSubDir or serverTimeZone are
      // dropped. Everything else goes into the jar's server.cfg, which is written to a temporary
      // server.tmp.cfg, added under the name server.cfg, then deleted.
      Hashtable newHash = (Hashtable) hash.clone();
      for (Enumeration e = hash.keys(); e.hasMoreElements();) {
          String key = (String) e.nextElement();
          String value = (String) newHash.get(key);      
  
          // Get rid of any of the following properties
          if (key.startsWith("Context")) {
         	  newHash.remove(key);
          } else if (key.startsWith("db")) {
         	  newHash.remove(key);
          } else if (key.startsWith("smtp")) {
         	  newHash.remove(key);           
          } else if (key.startsWith("ActiveMod")) {
         	  newHash.remove(key);           
          } else if (key.startsWith("authenticationClass")) {
         	  newHash.remove(key);           
          } else if (key.startsWith("BugTrack.")) {
     	  	  newHash.remove(key);           
          } else if (key.startsWith("InactiveContext")) {
     	  	  newHash.remove(key);           
          } else if (key.startsWith("backupSubDir")) {
    	 	  newHash.remove(key);           
          } else if (key.startsWith("serverTimeZone")) {
    	 	  newHash.remove(key);           
          }
      }
      
      // Store to server.tmp.cfg
      CfgFileHelper.getInstance(bm).storeCfg("server.tmp", newHash, '=', ".");
      
      // Add newly created server.cfg
      addFileToZip(".", "server.tmp.cfg", "server.cfg", bm);

      // Remove temporary server file
      File serverTmpCfg = new File(".", "server.tmp.cfg");
      // The temporary file is deleted after the zip entry has been fully copied.
      serverTmpCfg.delete();
  }

  /**
   * Adds the files listed by the track's context, which includes names only in its template jar,
   * to the new jar using the same category filters. addFileToZip finds them on disk or falls back
   * to the jar.
   */
  public void addDataFilesToTemplateFromExistingTemplate(Request req, BugManager bm, File dir) throws IOException {
      Context ctx = ContextManager.getInstance().getContext(bm.mContextId);
      String []fileList = ctx.getFileList();
      File f = null;

      // With a directory given, such as the ".temp" backup, the track's data path is resolved
      // under it; without one it is relative to the working directory.
      if (dir == null) {
          f = new File(bm.mBugDir);
      } else {
          f = new File(dir, bm.mBugDir);
      }

      // An empty jarDir puts every file at the root of the jar.
      addFileListToTemplate(f.getPath(), fileList, "", req, bm);
  }

  /**
   * Adds files found in the track's data directory, the same way as the method above.
   */
  public void addDataFilesToTemplate(Request req, BugManager bm, File dir) throws IOException {
      File f = null;
      if (dir == null) {
          f = new File(bm.mBugDir);
      } else {
          f = new File(dir, bm.mBugDir);
      }
      // If the directory does not exist, list() returns null and the loop in addFileListToTemplate
      // throws.
      String []fileList = f.list();
      addFileListToTemplate(f.getPath(), fileList, "", req, bm);
  }
  // Add files in data sub directory to the template; NOTE: JUST ADD THEM TO THE ROOT
  public void addFileListToTemplate(String dir, String []fileList, String jarDir, Request req, BugManager bm) throws IOException {
      // Setup jar directory
      if (jarDir == null || ".".equals(jarDir) || ("." + File.separatorChar).equals(jarDir)) {
          // null, "." and "./" (with the platform separator) all mean the jar root.
          jarDir = "";
      }
      
      // Loop through the file list and add the appropriate files; a file whose category
      // is not checked is still tested against the following categories
      for (int c=0; c<fileList.length; c++) {
          // Each name is tested against the categories in order; it is added under the first
          // category whose suffixes match and whose checkbox flag is present in the request.
          String file = fileList[c];
          File jarFile = null;
          if ("".equals(jarDir)) {
              jarFile = new File(file);
          } else {
              jarFile = new File(jarDir, file);
          }
          // Add user files
          if ((file.endsWith(".use") || file.endsWith("users.cfg") || file.endsWith("UCount")) && req.mCurrent.get("useChecked") != null) {
              // User data: .use files plus users.cfg and UCount.
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          } else if ((file.endsWith(".grp") || file.endsWith("group.cfg") || file.endsWith("GCount")) && req.mCurrent.get("grpChecked") != null) {
              // Group data needs grpChecked.
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          } else if ((file.endsWith(".cs") || file.endsWith("charts.cfg") || file.endsWith("ChartCount")) && req.mCurrent.get("csChecked") != null) {
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          } else if (file.endsWith(".hs") && req.mCurrent.get("hsChecked") != null) {
              // .hs files need hsChecked.
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          } else if ((file.endsWith(".wf") || file.endsWith("workflow.cfg")) && req.mCurrent.get("wfChecked") != null) {
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          } else if ((file.endsWith(".es") || file.endsWith("events.cfg")) && req.mCurrent.get("esChecked") != null) {
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          } else if ((file.endsWith(".rul") || file.endsWith("mailrule.cfg") || file.endsWith("assignSimple.cfg") || file.endsWith("assignComplex.cfg")) && req.mCurrent.get("rulChecked") != null) {
              // Rule files include mail rules and both assignment configs.
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          } else if ((file.endsWith(".ret") || file.endsWith("return.cfg")) && req.mCurrent.get("retChecked") != null) {
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          } else if ((file.endsWith(".bug") || file.endsWith("BCount")) && req.mCurrent.get("bugChecked") != null) {
              // Item data (.bug and BCount), and below it attachments (.att and ACount), each
              // under their own flag.
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          } else if ((file.endsWith(".att") || file.endsWith("ACount")) && req.mCurrent.get("attChecked") != null) {
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          } else if ((file.endsWith(".flt") || file.endsWith("filters.cfg") || file.endsWith("FSCount")) && req.mCurrent.get("fltChecked") != null) {
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
              // Need to be careful here as the fields/rules are in a lot of different files
          } else if ((file.endsWith(".fld") || file.endsWith("fields.cfg") || file.endsWith("fieldorder.cfg") || file.endsWith("env.cfg") || file.endsWith("pri.cfg") || file.endsWith("area.cfg") || file.endsWith("status.cfg") || file.endsWith("FCount")) && req.mCurrent.get("fldChecked") != null) {
              // Field definitions and the field-value lists share the fldChecked flag.
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          } else if (file.endsWith("fieldctl.cfg") && req.mCurrent.get("fldChecked") != null && req.mCurrent.get("grpChecked") != null) {
              // fieldctl.cfg is added only when fields and groups are both selected.
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          } else if ((file.endsWith(".rs") || file.endsWith("RepCount") || file.endsWith("reports.cfg")) && req.mCurrent.get("rsChecked") != null) {
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          } else if ((file.endsWith(".ccs") || file.endsWith("additionalCSS.cfg") || file.endsWith("ColorCodeCount")) && req.mCurrent.get("ccsChecked") != null) {
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          } else if ((file.endsWith(".prj") || file.endsWith("project.cfg") || file.endsWith("PCount")) && req.mCurrent.get("prjChecked") != null) {
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          } else if (file.equals("LANG-lang.cfg") && req.mCurrent.get("langChecked") != null) {
              // Builds one language table: template-lang is loaded first if present, then
              // LANG-lang is loaded into the same table. It is stored with ',' as separator and
              // added as template-lang.cfg. This reads and writes in bm.mBugDir, not dir, and it
              // comes before the "LANG-" prefix test so this file is never copied as is.
              Hashtable tempLang = new Hashtable();
              try {
                  ConfigInfo.getInstance(bm.mContextId).loadCfg("template-lang", tempLang);
              } catch (FileNotFoundException fnfe) {
                  // Ignore - there may be no template properties file to load
              }
              
              ConfigInfo.getInstance(bm.mContextId).loadCfg("LANG-lang", tempLang);
              // Change properties separator to , for constants file
              CfgFileHelper.getInstance(bm).storeCfg("template-lang.tmp", tempLang, ',');
              // Store properties to zip file
              addFileToZip(bm.mBugDir, "template-lang.tmp.cfg", "template-lang.cfg", bm);
              // Delete template-lang.tmp file
              File serverTmpCfg = new File(bm.mBugDir, "template-lang.tmp.cfg");
              serverTmpCfg.delete();
          } else if ((file.endsWith("languages.cfg") || file.startsWith("LANG-") || file.endsWith("french.cfg") || file.endsWith("german.cfg") || file.endsWith("portuguese.cfg") || file.endsWith("spanish.cfg")) && req.mCurrent.get("langChecked") != null) {
              // Any other language file, including every other "LANG-" file, is copied unchanged
              // when langChecked is present.
              addFileToZip(dir, fileList[c], jarFile.getPath(), bm);
          }
      }
  }

  /**
   * Builds the template from the track's live data directory.
   */
  public void createTemplate(Request req) {
      createTemplate(req, null);
  }

  /**
   * Writes templates/<jarName>.jar from the track named by fromContext. Entries go in this order:
   * data files, then files from the track's existing template, then the logo, then server.cfg.
   * Because the first name written wins, disk data wins over template copies. An existing jar of
   * the same name stops the call with a message.
   */
  public void createTemplate(Request req, File dir) {
    try {
        String jarName = req.getAttribute("jarName") + ".jar";
        // The name is validated against the templates directory before the existence check or any
        // file is created.
        File f = getTemplateFile(jarName);
        if (f.exists()) {
            req.mCurrent.put("errorMessage", "Could not create template.  Template named" + jarName + " already exists.");
            return;
        }
        // Both fields are replaced on each call, so every new jar starts with an empty list of
        // added names.
        mZipOutputStream = new ZipOutputStream(new FileOutputStream(f));
        mListOfFilesAdded = new Hashtable();
        int fromContext = Integer.parseInt((String) req.mCurrent.get("fromContext"));
        BugManager bm = ContextManager.getBugManager(fromContext);
        addDataFilesToTemplate(req, bm, dir);

        // Add the files of the track's existing template
        addDataFilesToTemplateFromExistingTemplate(req, bm, dir);

        // Setup language if desired
        if (req.mCurrent.get("langChecked") != null) {
            // The logo name comes from the language strings of the requesting user's context, not
            // the source track.
            Context ctx = ContextManager.getInstance().getContext(req);
            String logoName = ctx.getLanguageString("rLogo", req);
            try {
                if (logoName != null) {
                    File logoFile = new File(logoName);
                    if (logoFile.exists()) {
                        // The logo is stored under the same relative path it has on disk.
                        addFileToZip(".",  logoName, bm);
                    }
                }
            } catch (Exception ex) { ExceptionHandler.handleException(ex); }
        }

        // Write out server.cfg to jar
        addServerCfgToTemplate(bm);
        // Close zipOutputStream
        mZipOutputStream.close();
        // The stream is closed before success is reported, which finishes the zip file.
        req.mCurrent.put("errorMessage", "Template file created: " + jarName);
    } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
        req.mCurrent.put("errorMessage", "<B>Error Create Template</B>");
    }
  }

  /**
   * Marks a track inactive and unloads it, refusing track 0. Removal is completed at restart.
   */
  public void deleteContext(Request req) {
    try {
        int pickContext = Integer.parseInt((String) req.mCurrent.get("pickContext"));
        if (pickContext == 0) {
            req.mCurrent.put("errorMessage", "<B>Cannot delete Track 0.</B>");
            return;
        }

        // Setup inactive context server.cfg flag
        Properties props = ContextManager.getGlobalProperties(0);
        // InactiveContext holds space-separated numbers; with "3" already stored, deleting track 5
        // gives "3 5".
        if (props.get("InactiveContext") == null) {
            // Add context number to inactive context list in server.cfg (property=InactiveContext)
            props.put("InactiveContext", "" + pickContext);
        } else {
            // Add context number to inactive context list in server.cfg (property=InactiveContext)
            String newval = props.getProperty("InactiveContext");
            props.put("InactiveContext", newval + " " + pickContext);
        }
        ConfigInfo ci = ContextManager.getConfigInfo(0);
        ci.updateHashtable(ConfigInfo.SERVER, props);

        // The title is read before deleteContext unloads the context, so it can still go in the
        // admin log.
        String name = ContextManager.getInstance().getContext(pickContext).mContextTitle;

        ContextManager.getInstance().setGlobalProperties();

        // Unload context information
        ContextManager.getInstance().deleteContext(pickContext);

        // Set error message
        req.mCurrent.put("errorMessage", "<B>Deleted Track: " + pickContext + ". Please restart to fully remove this track.</B>");
        AdminLogger.addMessage(req, "trackAdmin", "Track Administration - track [" + pickContext + ":" + name + "] deleted");
    } catch (Exception ex) {
        // Failures here only set the message; the exception is not passed to ExceptionHandler.
        req.mCurrent.put("errorMessage", "<B>Error Deleting Track.</B>");
    }
  }

  /**
   * Builds radio-button table rows. The standard templates come first, each with its logo, and
   * descriptions appear only in the full list. Then come any other files found in the templates
   * directory. The quick variant names its buttons "templateQuick", which migrateContext reads;
   * the full one uses "template", which createContext reads.
   */
  private static String getTemplateList(Request req, boolean quick) {
    StringBuffer sb = new StringBuffer();

    for (int c=0; c<AdminContext.STANDARD_TEMPLATES.size(); c++) {
        String template = (String) AdminContext.STANDARD_TEMPLATES.elementAt(c);
        String logo = (String) AdminContext.STANDARD_LOGOS.elementAt(c);
        String description = (String) AdminContext.STANDARD_DESCRIPTIONS.elementAt(c);
        sb.append("<TR><TD><input type=radio name=\"");
        if (quick) {
            sb.append("templateQuick");
        } else {
            sb.append("template");
        }
        sb.append("\" value=\"");
        sb.append(template);
        sb.append("\" ");
        // Only the first standard template is pre-selected.
        if (c == 0) {
            sb.append("CHECKED");
        }
        sb.append("></TD><TD><IMG SRC=\"<SUB REVISIONPREFIX>");
        sb.append(logo);
        sb.append("\" align=\"left\"></TD>");
        if (!quick) {
            sb.append("<TD>" + description + "</TD>");
        }
        sb.append("</TR>");
    }

    // When the templates directory is missing, list() returns null and the exception is handled
    // here, leaving only the standard rows.
    try {
        File f = new File("templates");
        String []fileList = f.list();
        for (int c=0; c<fileList.length; c++) {
            // contains matches by string equality, so a standard jar found on disk is not listed
            // twice.
            if (!AdminContext.STANDARD_TEMPLATES.contains(fileList[c])) {
                sb.append("<TR><TD><input type=radio name=");
                if (quick) {
                    sb.append("templateQuick");
                } else {
                    sb.append("template");
                }
                sb.append(" value=\"" + fileList[c] +"\"></TD><TD>" + fileList[c] + "</TD></TR>");
            }
        }
    } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
    }

    return sb.toString();
  }

  /**
   * Rows for the migrate form.
   */
  public static String getTemplateListQuick(Request req) {
    return getTemplateList(req, true);
  }

  /**
   * Rows for the create form, with descriptions.
   */
  public static String getTemplateList(Request req) {
    return getTemplateList(req, false);
  }

  /**
   * Lists each jar in "modules" with a "module" box (ticked when ActiveModules names it) and a
   * licence check mark. Only enterprise and ldap have known
   * descriptions and can show as active.
   */
  public static String getModuleList(Request req) {
    StringBuffer sb = new StringBuffer();
    // Padding with spaces lets contains match whole names only: " ldap enterprise  " contains "
    // ldap " but a module named "lda" does not match.
    String activeModules = " " + ContextManager.getGlobalProperties(0).get("ActiveModules") + " ";

    File f = new File("modules");
    if (f.exists() && f.isDirectory()) {
        String []moduleList = f.list();
        for (int c=0; c<moduleList.length; c++) {
            // Only .jar files are listed; other entries in the directory are ignored.
            if (moduleList[c].endsWith(".jar")) {
                String disabled = "";
                String description = "[Unknown Module]";

                if (moduleList[c].equals("enterprise.jar")) {
                    description = "<SUB sDatabaseModDescription>";
                    if (!License.getInstance().isEnterpriseLicensed()) {
                        description += "<SUB sDatabaseModNotLicensed>";
                    }
                }
                if (moduleList[c].equals("ldap.jar")) {
                    description = "The LDAP module allows you to connect FIT to an LDAP server in order to read inand authenticate users.";
                    if (!License.getInstance().isEnterpriseLicensed()) {
                        description += "(click <a href=\"http://www.vendor.example/solutions/modules.html\" target=\"_blank\">here</a> to read more about this module)";
                    }
                }

                // Strips the four-character ".jar" suffix, so "ldap.jar" gives "ldap".
                String moduleName = moduleList[c].substring(0,moduleList[c].length()-4);
                // The box is built before the enterprise display rename, so its value stays
                // "enterprise", matching what storeModules saves.
                String box = "<input type=checkbox name=module value=\"" + moduleName + "\"" + (activeModules.contains(" " + moduleName + " ") ? " CHECKED" : "") + ">";
                // Defaults to the red cross; only enterprise and ldap can turn green, each based
                // on its own licence check.
                String active = "red_x";
                if (moduleName.equals("enterprise") && License.getInstance().isEnterpriseLicensed()) {
                    active = "green_check";
                }
                if (moduleName.equals("ldap") && License.getInstance().isLdapLicensed()) {
                    active = "green_check";
                }
                if (moduleName.equals("enterprise")) {
                    moduleName = "database";
                }

                sb.append("<TR><TD width=10%>" + box + "<img src=\"<SUB REVISIONPREFIX>com/other/" + active + ".gif\"></TD>"+
                      "<TD width=25%>" + moduleName + "</TD>"+
                      "<TD>" + description + "</TD>"+
                      "</TR>");
            }
        }
    }
    return sb.toString();
  }

  /**
   * Returns a new empty Vector on every call.
   */
  public static Vector getModuleList() {
    return new Vector();
  }

  /**
   * Relates two different tracks as parent and child, after canRelate has checked the request. It
   * then adds a field to each track: the child gets a type 9 field named after the parent's item
   * string, and the parent gets a type 10 field pointing back at the child.
   */
  public static void addParentChild(Request req) {
    Integer parent = req.getAttributeAsInteger("parentTrack");
    Integer child = req.getAttributeAsInteger("childTrack");

    // Missing, non-numeric or equal track numbers skip everything and set the error entry.
    if (parent != null && child != null && !(child.equals(parent))) {
        ContextManager cm = ContextManager.getInstance();
        int parentInt = parent.intValue();
        int childInt = child.intValue();

        // Check to see if this is a valid parent child request
        if (cm.canRelate(parentInt, childInt)) {
            try {
                // The relation is recorded before the fields are stored; an exception while
                // storing a field is only logged and does not undo the relation.
                cm.relateTracks(parent, child, true);
                UserField childParent = new UserField(childInt);
                childParent.mFullLine = true;
                childParent.mType = 9;
                childParent.mName = ContextManager.getInstance().getContext(parentInt).getBugString();
                childParent.mOtherTrack = parentInt;
                childParent.mOtherTrackFields = null;
                AdminField.storeUserFieldAndSetup(ContextManager.getBugManager(childInt), childParent, "", childParent.mName);

                UserField parentChild = new UserField(parentInt);
                parentChild.mFullLine = true;
                parentChild.mType = 10;
                // The parent's field name is the child's item string with an 's' added, e.g. "Bug"
                // becomes "Bugs".
                parentChild.mName = ContextManager.getInstance().getContext(childInt).getBugString() + 's';
                parentChild.mOtherTrack = childInt;
                parentChild.mOtherTrackFields = null;
                AdminField.storeUserFieldAndSetup(ContextManager.getBugManager(parentInt), parentChild, "", parentChild.mName);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        } else {
            req.mCurrent.put("errorMessage", "Cannot have circular reference between parent and child");
        }
    } else {
     	req.mCurrent.put("error", "Invalid child or parent track");
    }
  }

  /**
   * Gives each track a user limit taken from the licence, then builds the track table and option
   * lists for the page. Tracks are visited in user-total order and each takes the head of the
   * shared ordered limits list. When the list runs out, every remaining track gets -1.
   */
  public static void setupContextLists(Request req, ContextManager cm) {
    // Get the user token amount by requesting a limit hit
    License.getInstance().userLimitHit(0, 0);

    // Generate an ordered list of limits to compare
    Enumeration e;
    e = new SortedEnumeration(ContextManager.getContextObjectList(), new ContextComparer(ContextComparer.USER_TOTAL));
    Vector limits = License.getInstance().getOrderedLimits();
    while (e.hasMoreElements()) {
        Context c = (Context) e.nextElement();

        // The list of limits is shared by all trackers; each track takes the first remaining limit.
        if (!limits.isEmpty()) {
            // A value with a fractional part carries tokens in its thousandths. For example 10.002
            // gives this track 10, and the head becomes 10.001 for the next track in order.
            double limit = ((Double) limits.elementAt(0)).doubleValue();

            // Check to see if we have corresponding tokens
            if ((limit - Math.floor(limit)) > 0) {
                c.userLimit = (int) limit;

                // Take away this limit, token is only (number * .001) digits after the decimal place.
                // We need to multiply by 1000
                limit *= 1000;
                limit--;

                // Store off new limit
                limits.setElementAt(new Double(limit / 1000.0), 0);


                // The head is dropped only once the value divided by 1000 is an exact multiple of
                // 10; otherwise the next track takes what is left.
                if ((limit/1000.0) % 10 == 0) {
                    // Token is all used up, remove it
                    limits.remove(0);
                }
            } else {
                // A whole-number limit is used by exactly one track.
                c.userLimit = (int) limit;
                // Remove limit from list; it is taken
                limits.remove(0);
            }
        } else {
            // Nothing left - trial
            c.userLimit = -1;
        }
    }

    // Get list setup
    e = new SortedEnumeration(ContextManager.getContextList());
    // sb holds the track table rows and contextOptions holds the dropdown options; sbTrackList is
    // appended to but never put into the request.
    StringBuffer sb = new StringBuffer();
    StringBuffer sbTrackList = new StringBuffer();
    StringBuffer contextOptions = new StringBuffer();

    for (int c=0; e.hasMoreElements(); c++) {
        Integer key = (Integer) e.nextElement();
        Context context = cm.getContext(key);
        ConfigInfo ci = ContextManager.getConfigInfo(key.intValue());
        BugManager bm = ContextManager.getBugManager(key.intValue());
        String title = context.mContextTitle;
        if (title == null || title.length() == 0) {
           title = context.getBugString();
        }

        String contextTemplate = context.mContextTemplate;
        if (contextTemplate == null || contextTemplate.length() == 0) {
            contextTemplate = "issuetracktemplate.jar";
        }

        // The row class alternates between menurow1 and menurow2, and track 0's radio button is
        // pre-checked.
        sb.append("<TR class=menurow" + ((c % 2) + 1) + " style=\"padding: 0px;\"><TD xvalign=top><input type=\"radio\" name=\"pickContext\" value=\"" + key + "\"");
        sbTrackList.append("<option value=\"" + key + "\"");
        if (key.intValue() == 0) {
           sb.append(" CHECKED ");
        }


        // Check to make sure that we are not over the user limit
        String limit = "";
        // A limit is shown only when both the user total and the limit are positive. It is shown
        // in red when the limit is below the total, e.g. limit 5 with 8 users.
        if (context.userTotal > 0 && context.userLimit > 0) {
            limit = context.userLimit + " Limit";
            if (context.userLimit < context.userTotal) {   
                limit = "<span style=\"color: red;\">" + limit + "</span>";
            }
        }

        int numBugs = bm.getBugList().size();
        
        // Check to make sure that if over a certain amount of bugs that we are enterprise licensed (or other)
        if (limit.length() == 0) {
            // The over-25-items warning appears only when no limit text was set.
            if (numBugs > 25) {
                limit = "<span style=\"color: red;\">Track not covered by license!</span>";
            }
        }
        
        sb.append(new StringBuilder().append("></td><td>").append(key).append(":").append(title).append("</TD><TD zvalign=top nowrap>").append(contextTemplate).append("</TD><TD zvalign=top>").append(numBugs).append(" Items</td><td>").append(ci.getHashtable(ConfigInfo.USERS).size()).append(" Users").append("</TD><td>").append(limit).append("</td></TR>").toString());
        contextOptions.append("<option value=\"" + key + "\">" + key + ":" + title);
        // The requester's current track is marked with an asterisk in the options.
        if (key.intValue() == ContextManager.getContextId(req)) {
          contextOptions.append(" *");
        }
    }

    req.mCurrent.put("contextOptionsTrackAdmin", contextOptions.toString());
    req.mCurrent.put("activeContextList", sb.toString());
  }

  /**
   * Entry point for the track administration page.
   */
  @Override
  public void process(Request req) {
    // Without the ADMIN session flag the user is sent to the error page, and no lists are built.
    if (req.mLongTerm.get("ADMIN") == null) {
        req.mCurrent.put("page","com.other.error");
        req.mCurrent.put("errorMessage", "<B><SUB sErrorNoPermission></B>");
        return;
    }

    ContextManager cm = ContextManager.getInstance();

    // CREATE TRACK

    if (req.mCurrent.get("createContext") != null) {
        // Only the first action flag found in this chain is handled per request.
        createContext(req);
    } else if (req.mCurrent.get("copyTemplate") != null) {
        // Template copies need no action here
    } else if (req.mCurrent.get("createTemplate") != null) {
        // Create a template, first check to see if we need to back up the database
        Properties props = ContextManager.getGlobalProperties(0);
        // With a database enabled, the track's data is backed up into ".temp" first, so the
        // template is built from those files rather than the live directory.
        boolean enableDb = (props.get("EnableDB") != null);
        if (enableDb) {
            // Any leftover ".temp" is removed first; if mkdir then fails, no template is built and
            // no message is set.
            File tempDir = new File(".temp");
            AttachmentFileHelper.deleteDir(tempDir);
            int fromContext = Integer.parseInt((String) req.mCurrent.get("fromContext"));
            BugManager bm = ContextManager.getBugManager(fromContext);
            if (tempDir.mkdir()) {
                try {
                    Vector backupTracks = new Vector();
                    backupTracks.addElement(new Integer(fromContext));
                    req.mCurrent.put("backupTracks", backupTracks);

                    // backupTracks limits the backup to the source track. The backup-related
                    // request keys are then removed and the page reset so the response stays on
                    // this page.
                    bm.backupAll(tempDir.getCanonicalPath(), req);
                    req.mCurrent.remove("backupDir");
                    req.mCurrent.remove("migrateBack");
                    req.mCurrent.put("page", "com.other.AdminContext");
                    // Exceptions after this point are swallowed, and ".temp" is only removed when
                    // createTemplate returns normally.
                    createTemplate(req, tempDir);
                    // Delete the '.temp' directory
                    AttachmentFileHelper.deleteDir(tempDir);
                } catch (Exception ex) {
                    // Just bail, nothing really to do.
                }
            }
        } else {
            // Without a database, the template is built straight from the live data directory.
            createTemplate(req);
        }
    } else if (req.mCurrent.get("storeModules") != null) {
        storeModules(req);
    } else if (req.mCurrent.get("migrate") != null) {
        migrateContext(req);
    } else if (req.mCurrent.get("delete") != null) {
        deleteContext(req);
    } else if (req.mCurrent.get("addParentChild") != null) {
        addParentChild(req);
    }

    // The lists are rebuilt after every action, so the page reflects what was just created,
    // changed or deleted.
    setupContextLists(req, cm);
    req.mCurrent.put("availableTemplateList", getTemplateList(req));
    req.mCurrent.put("availableTemplateListQuick", getTemplateListQuick(req));
    req.mCurrent.put("availableModuleList", getModuleList(req));
    
    StringBuffer parentChildTable = new StringBuffer("<TABLE><TR><TD>Parent</TD><TD>Child</TD></TR>");
    // Maps each parent track id to a Vector of child ids, and each pair becomes one table row.
    Hashtable parentChild = ContextManager.getInstance().getParentChild();
    for (Enumeration e = parentChild.keys(); e.hasMoreElements();) {
        Integer parentId = (Integer) e.nextElement();
        Vector childList = (Vector) parentChild.get(parentId);
        for (int c=0; c<childList.size(); c++) {
            Integer childId = (Integer) childList.elementAt(c);
            // Both ends are looked up through the context manager, so each related id needs a
            // loaded context.
            parentChildTable.append("<TR><TD>" + parentId + ":" + cm.getContext(parentId).getTitleOrBugString() + "</TD><TD>" + childId + ":" + cm.getContext(childId).getTitleOrBugString() + "</TD></TR>");
        }
    }
    parentChildTable.append("</TABLE>");
    req.mCurrent.put("parentChildTable", parentChildTable.toString());
  }
}
