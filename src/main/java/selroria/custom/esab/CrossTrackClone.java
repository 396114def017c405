/*
 * Copies every issue that matches the current filter into another track, and can also create a new
 * track by registering it and copying the current track's configuration files into a new data
 * directory. process routes on which form value is present. The clone path loads each issue twice:
 * one copy is changed and stored in the destination track, and the other keeps the source values
 * for log lines and attachment lookup. Each clone run writes a timestamped log file into logDir.
 * showPastLogFiles reads the file names back and lists them as an HTML table, and the setup page
 * calls it too.
 */
package selroria.custom.esab;

import com.other.Action;
import com.other.AttachmentComparer;
import com.other.AttachmentDescriptor;
import com.other.AttachmentManager;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.BugTrack;
import com.other.ConfigInfo;
import com.other.Context;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.MainMenu;
import com.other.Request;
import com.other.SetDefinition;
import com.other.SortedEnumeration;
import com.other.Util;
import com.other.ZipReader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Used to clone issues from one track to another.
 * The issue IDs can optionally be reassigned in the new track.
 */
public class CrossTrackClone implements Action {
    /**
     * Directory for clone logs, relative to the working directory; it is created on demand by
     * process and showPastLogFiles.
     */
    public static String logDir = "cloneLogs";
    /**
     * showPastLogFiles strips this many leading characters from each log name to reach the
     * millisecond timestamp.
     */
    public static String logPrefix = "cloneLog-";

    public CrossTrackClone() {
    }

    /**
     * Clone the issues matching the current filter into another track.
     */
    public void process(Request req) {
        // security check - expect this to be done in the setup too.
        if (req.mLongTerm.get("ADMIN") == null) {
            // Only sessions holding ADMIN in long-term state may clone or create tracks; other
            // sessions are sent to the error page before anything is read or written.
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "<B><SUB sErrorNoPermission></B>");
            return;
        }
        // Collects the whole run's log text; it is written to disk only after all issues are
        // processed.
        StringBuffer log = new StringBuffer(); // used to log movements
        try {
            BugManager bm = ContextManager.getBugManager(req);

            // The form value that is present chooses the branch; if none matches, only the
            // past-log table and the setup page are prepared.
            if (req.mCurrent.get("cloneBugsMatchingFilter") != null) {
                // 1. check:  that we are moving to a different track.
                Integer destinationTrack = null;
                try {
                    // A missing or non-numeric value leaves destinationTrack null. For example,
                    // "3" while the current track is 3 is also rejected just below.
                    destinationTrack = Integer.parseInt((String) req.mCurrent.get("destinationTrack"));
                } catch (Exception e) {
                }
                // Returns without a log file or a past-log table, so the setup page shows only the
                // error.
                if (destinationTrack == null || destinationTrack.intValue() == bm.mContextId) {
                    req.mCurrent.put("errorMessage", "Error: Current Track specified for cross track cloning?");
                    req.mCurrent.put("page", "selroria.custom.esab.CrossTrackCloneSetup");
                    return;
                }

                // 2. collect the issues matching the current filter.
                SetDefinition sd = MainMenu.getSetDefinition(req);
                // The same filter the setup page used to count matching issues, so both show the
                // same set at that moment.
                Vector buglist = ContextManager.getBugManager(req).getBugList(sd, req);

                log.append("Attempting to clone " + buglist.size() + " issues over to the " +
                        destinationTrack + " track.\n");
                String projectName = (String) req.mCurrent.get("newProjectName");
                String subjectPrefix = (String) req.mCurrent.get("newSubjectPrefix");
                // Only the exact value "on" (an HTML checkbox) turns on renumbering; any other
                // value keeps the source ids.
                boolean assignNewIdNumber = false;
                if ("on".equals(req.mCurrent.get("assignNewIdNumber"))) {
                    assignNewIdNumber = true;
                }
                // Maps each issue's source project name to the number of issues cloned from it;
                // printed sorted at the end of the log.
                Hashtable projectCount = new Hashtable();
                BugManager destinationBm = BugManager.getInstance(destinationTrack.intValue());

                // 3. Now we clone the issues.
                for (int idx = 0; idx < buglist.size(); idx++) {
                    // Per-issue notes, appended to the log right after that issue's "created from"
                    // line.
                    StringBuffer warning = new StringBuffer();
                    BugStruct bsMove = (BugStruct) buglist.elementAt(idx);
                    // Note: bsMove and bs should be separate objects
                    // 0. Load the BugStruct
                    // do a clean read so we don't mess up at save time
                    bsMove = bm.loadBug(bsMove.mId, true);
                    // A second independent load, so bs keeps the source id, project and unique
                    // project id while bsMove is changed for the destination.
                    BugStruct bs = bm.loadBug(bsMove.mId, true);

                    // Keyed on bs.mProject, the project before any rename, so the breakdown
                    // reports source projects.
                    if (projectCount.get(bs.mProject) == null) {
                        projectCount.put(bs.mProject, new Integer(1));
                    } else {
                        Integer n = (Integer) projectCount.get(bs.mProject);
                        projectCount.put(bs.mProject, new Integer(n.intValue() + 1));
                    }

                    // clear the parent if it is not among the cloned issues or ids are changing
                    if (bsMove.mParent > 0) {
                        // The parent is looked up in the source track, since the link still holds
                        // a source id at this point.
                        BugStruct parent = bm.getBug(bsMove.mParent);
                        // The parent stays set only if it is in the cloned list as well and ids are
                        // kept; otherwise the link is cleared and a warning is logged.
                        if (assignNewIdNumber || !buglist.contains(parent)) {
                            warning.append("  Parent id of issue [" + bsMove.mId + "] missing, so value cleared since ids are changing.  [Cleared from " + parent.mId + "]\n");
                            bsMove.mParent = 0;
                        }
                    }

                    // 1. set contextId
                    bsMove.mContextId = destinationTrack.intValue();

                    // 2. add "cloned from track X" comment.
                    String desc = "This issue was cloned from " + bs.mUniqueProjectId + "[" + bs.mId +
                            " in Track " + bm.mContextId + "]";

                    // The new history entry takes the clone's current status and assignee, so
                    // adding it does not look like a status or owner change.
                    BugEntry be = new BugEntry(
                            req.getAttribute("login"),
                            bsMove.mCurrentStatus,
                            bsMove.mCurrentAssignedTo,
                            desc, new Date());

                    // A null or empty name keeps the source project on both the entry and the
                    // issue.
                    if (projectName != null && projectName.length() > 0) {
                        be.mProject = projectName;
                        bsMove.mProject = projectName;
                    }

                    if (subjectPrefix != null && subjectPrefix.length() > 0) {
                        // "###" in the prefix becomes the source unique project id. For example,
                        // prefix "Copy ### " with id "ABC-12" prepends "Copy ABC-12 " to the
                        // subject.
                        String prefix = Util.replaceString(subjectPrefix, "###", bs.mUniqueProjectId);
                        be.mSubject = prefix + bsMove.mSubject;
                        bsMove.mSubject = prefix + bsMove.mSubject; // also update in issue
                    }

                    // add to entry to issue
                    bsMove.addBugEntry(be);

                    // 3. optionally clear Id and un assign id#
                    if (assignNewIdNumber) {
                        // Must happen before storeBug, so the destination store sees -1 when it
                        // saves.
                        bsMove.mId = -1;  // recall if id=-1 during save then id is regenerated
                    }

                    // 4. store to new location
                    destinationBm.storeBug(bsMove);

                    // bsMove.mId is read after storeBug, so the log shows the id the clone holds
                    // after saving.
                    log.append("Issue [" + bsMove.mId + "] was created from " + bs.mUniqueProjectId + "[" + bs.mId +
                            " in Track " + bm.mContextId + "]\n");
                    log.append(warning.toString());
                    // The cast assumes the source BugManager also serves attachments; if it does
                    // not, the exception ends the whole run in the outer catch.
                    AttachmentManager am = (AttachmentManager) bm;
                    // Looked up by bs.mId because bsMove.mId may already be -1 or a new number.
                    Vector attachments = am.getAttachments(bs.mId); // pre move ones

                    if (attachments != null && attachments.size() > 0) {
                        int attId = 0;
                        log.append("  Cloning " + attachments.size() + " attachment(s).\n");
                        // Attachments are copied in the order set by AttachmentComparer, so the
                        // destination receives them in that order.
                        Enumeration e = new SortedEnumeration(attachments.elements(),
                                new AttachmentComparer(am));
                        while (e.hasMoreElements()) {
                            AttachmentDescriptor preAd = (AttachmentDescriptor) e.nextElement();

                            // read from old location
                            String preContent = bm.getAttachmentContent(preAd);

                            // replace attachment id  ( and issue id - since new # )
                            AttachmentDescriptor ad = new AttachmentDescriptor(bsMove.mId, preAd.mOriginalFilename,
                                    preAd.mContentType, preAd.mComment, preAd.mCreatedBy,
                                    preAd.mVersion, preAd.mFolderId, destinationBm);
                            // A new Date with the same time keeps the original attachment date
                            // without sharing the mutable Date object between the two descriptors.
                            ad.mAttachmentDate = new Date(preAd.mAttachmentDate.getTime());
                            ad.mContextId = destinationTrack.intValue();

                            // save to new location
                            destinationBm.storeAttachment(ad, preContent);
                            // Both the content store and the registration with the destination
                            // manager are needed for the copy to exist there.
                            destinationBm.addAttachment(ad);

                            log.append("  Cloned attachment " + ad.mAttachmentId + " for new Issue " + bsMove.mId + "\n");
                            attId++;
                        }
                    } else {
                        log.append("  No attachments found\n");
                    }
                }

                // Printed after all issues, one line per source project, e.g. "  Alpha : 4".
                log.append("\n\nProject breakdown: \n");
                SortedEnumeration e = new SortedEnumeration(projectCount.keys());
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    log.append("  " + key + " : " + projectCount.get(key) + "\n");
                }

                // mkdir creates only the last directory level, which is enough because logDir is a
                // single relative name.
                File cloneDir = new File(logDir);
                if (!cloneDir.exists()) {
                    cloneDir.mkdir();
                }

                // Name form prefix + millis + ".log". For example, "cloneLog-12345.log" lets
                // showPastLogFiles cut the 9-character prefix and the 4-character suffix and parse
                // 12345.
                String logname = "cloneLog-" + System.currentTimeMillis() + ".log";
                try {
                    DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(logDir, logname)));
                    // writeBytes keeps only the low eight bits of each char, so the log is
                    // single-byte text.
                    dos.writeBytes(log.toString());
                    dos.close();
                } catch (Exception ex) {
                    // A failed log write is only reported; the clones already stored stay in place
                    // and the info message is still set.
                    ExceptionHandler.handleException(ex);
                }

                // Fetched only to show the destination track's title in the info message.
                Context destCm = ContextManager.getInstance().getContext(destinationTrack);
                req.mCurrent.put("infoMessage", "<b>Cloned " + buglist.size() + " issues over to the " +
                        destCm.mContextTitle + " track (" + destinationTrack + ").<br>" + logname + " file created" + "</b>\n");

            } else if (req.mCurrent.get("createNewTrack") != null) {
                // Reached only when no clone was requested in the same submission.
                createNewTrack(req);
            } else if (req.mCurrent.get("checkFields") != null) {
            }

        } catch (Exception e) {
            // An exception inside the loop stops the run part-way. Issues already stored remain in
            // the destination, no log file is written and no info message is set.
            ExceptionHandler.handleException(e);
        }

        // Runs after every branch that did not return early, so the table shows any log file
        // written just above.
        showPastLogFiles(req, logPrefix, logDir);

        // Always returns to the setup page, which rebuilds the track lists and the filter count.
        req.mCurrent.put("page", "selroria.custom.esab.CrossTrackCloneSetup");
    }

    /**
     * Registers a new track under the next free context number, builds and initialises it in the
     * running JVM, then copies configuration files into its data directory. Errors are reported
     * through errorMessage rather than thrown.
     */
    public void createNewTrack(Request req) {
        try {

            String title = (String) req.mCurrent.get("newTrackName");

            ContextManager cm = ContextManager.getInstance();
            // The number decides both the directory name and the property keys below, so it is
            // read once and reused.
            int newContextId = cm.getNextContextNumber();

            // create directory "data" + newId
            File newDir = new File("data" + newContextId);
            // The directory is relative to the working directory, e.g. number 7 gives "data7"; the
            // file copies below write into this same path.
            newDir.mkdir();

            // add to global properties
            String template = req.getAttribute("template");
            // A null or empty template request value falls back to the default template jar.
            if (template == null || template.length() == 0) {
                template = "issuetracktemplate.jar";
            }
            // The keys are written into context 0's global properties and saved through the SERVER
            // config, e.g. "Context7Title".
            Properties props = ContextManager.getGlobalProperties(0);
            props.put("Context" + newContextId + "TemplateFile", template);
            props.put("Context" + newContextId + "Title", title);
            ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);

            // create the context within the JVM
            ContextManager.getInstance();
            // The context object comes from the manager and its id, title and template are set on
            // it before init runs.
            Context newContext = cm.getContext(newContextId);
            newContext.mContextId = newContextId;
            newContext.mContextTitle = title;

            newContext.mContextTemplate = template;
            // If the template jar cannot be opened, the template and reader are cleared and the
            // track is still created without them.
            if (newContext.mContextTemplate != null && newContext.mContextTemplate.length() > 0) {
                try {
                    // preload zip template
                    newContext.mZipReader = ZipReader.getPrivateZipReader("templates/" + template);
                } catch (Exception ze) {
                    ExceptionHandler.handleException(ze);
                    newContext.mContextTemplate = null;
                    newContext.mZipReader = null;
                }
            }
            // Added to the global classloader before init, so init runs with the context already
            // registered.
            BugTrack.addContextToGlobalClassloader(newContext);
            newContext.init();

            // copy these files to this track - for regular usage
            BugManager bm = ContextManager.getBugManager(req);
            // The source is the bug directory of the track the admin is currently in, not context
            // 0.
            File contentDir = new File(bm.getBugDirectory());
            String fileList[] = contentDir.list();
            // list returns null if the directory cannot be read; then nothing is copied and
            // success is still reported.
            if (fileList != null) {
                for (int i = fileList.length - 1; i >= 0; i--) {
                    // Only configuration, definition and counter files are copied, chosen by exact
                    // name, by extension or by the "LANG-" prefix; any other file in the directory
                    // is skipped.
                    if (fileList[i].endsWith(".hs") ||
                            fileList[i].equals("additionalCSS.cfg") ||
                            fileList[i].equals("ChartCount") ||
                            fileList[i].endsWith(".cs") ||

                            fileList[i].equals("ColorCodeCount") ||
                            fileList[i].endsWith(".ccs") ||

                            fileList[i].equals("events.cfg") ||
                            fileList[i].endsWith(".es") ||
                            fileList[i].equals("EventCount") ||

                            fileList[i].endsWith(".fld") ||
                            fileList[i].equals("FCount") ||
                            fileList[i].equals("fields.cfg") ||

                            fileList[i].equals("fieldctl.cfg") ||
                            fileList[i].equals("fieldorder.cfg") ||

                            fileList[i].equals("env.cfg") ||
                            fileList[i].equals("area.cfg") ||
                            fileList[i].equals("pri.cfg") ||
                            fileList[i].equals("status.cfg") ||
                            fileList[i].equals("server.cfg") ||

                            fileList[i].endsWith(".flt") ||
                            fileList[i].equals("FSCount") ||

                            fileList[i].endsWith(".grp") ||
                            fileList[i].equals("group.cfg") ||
                            fileList[i].equals("GCount") ||

                            fileList[i].equals("ignore.cfg") ||

                            fileList[i].startsWith("LANG-") ||
                            fileList[i].equals("languages.cfg") ||

                            fileList[i].equals("MRuleCount") ||

                            fileList[i].endsWith(".prj") ||
                            fileList[i].equals("PCount") ||
                            fileList[i].equals("project.cfg") ||

                            fileList[i].equals("RepCount") ||
                            fileList[i].endsWith(".rs") ||

                            fileList[i].equals("UCount") ||
                            fileList[i].endsWith(".use") ||
                            fileList[i].equals("users.cfg") ||

                            fileList[i].equals("workflow.cfg") ||

                            fileList[i].equals("WFCount") ||
                            fileList[i].endsWith(".wf")) {
                        File src = new File(bm.getBugDirectory(), fileList[i]);
                        // Same "data" + id path as the directory created above, so the two must
                        // stay in step.
                        File dest = new File("data" + newContext.mContextId, fileList[i]);
                        copy(src, dest);
                    }
                }
            }

            // The message goes in errorMessage even on success; the setup page shows it in that
            // slot.
            req.mCurrent.put("errorMessage", "<B>Track Created Successfully - Track files copied manually, so restart is needed.</B>");

        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
            // The track may already be partly registered or copied when this runs; nothing is
            // rolled back.
            req.mCurrent.put("errorMessage", "<B>Error Creating Track.</B>");
        }
    }

    /**
     * Streams src into dest in 8 KB chunks, replacing any existing dest. Both streams are closed
     * and close errors are ignored; if dest cannot be opened, src is still closed.
     */
    public static void copy(File src, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);

            byte[] buffer = new byte[8192];
            int bytesRead;

            while (true) {
                bytesRead = in.read(buffer);
                // read returns -1 at end of stream; 0 cannot occur with a non-empty buffer, so
                // either value ends the loop.
                if (bytesRead <= 0) break;
                out.write(buffer, 0, bytesRead);
            }
        } finally {
            if (in != null) try {
                in.close();
            } catch (IOException ignored) {
            }
            if (out != null) try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Builds an HTML table of clone logs and stores it in pastLogfiles, creating the directory if
     * needed so list does not return null for a missing folder.
     */
    public static void showPastLogFiles(Request req, String logPrefix, String dir) {
        File cloneDir = new File(dir);
        if (!cloneDir.exists()) {
            cloneDir.mkdir();
        }

        String fileList[] = cloneDir.list();
        StringBuffer sb = new StringBuffer();
        sb.append("<TABLE style=\"border: 1px solid black; width=40%; padding:10;\">" +
                "<TR><TD align=center><u>Log File</u></TD><TD align=center><u>Date</u></TD></TR>");
        if (fileList != null) {
            // Sorted by name, then walked backwards. With timestamps of equal length this lists
            // the newest log first.
            Arrays.sort(fileList);
            for (int i = fileList.length - 1; i >= 0; i--) {
                if (fileList[i].endsWith("log")) {
                    // Assumes the name is logPrefix + millis + ".log"; the 4 removed from the end
                    // is the length of ".log".
                    String dateStr = fileList[i].substring(logPrefix.length(), fileList[i].length() - 4);
                    Date date = new Date(Long.parseLong(dateStr));
                    // The link is the relative path dir/name, opened in a new window.
                    sb.append("<TR><TD><NOBR><A target=_new href=\"" + dir + "/" + fileList[i] + "\">" + fileList[i] + "</A></TD>");
                    sb.append("<TD><NOBR>" + date + "</td></TR>");
                }
            }
        }
        sb.append("</TABLE>");
        // Closes a cell, row and table that this method did not open, so the page around
        // pastLogfiles must open them.
        sb.append("</TD></TR></TABLE>");
        req.mCurrent.put("pastLogfiles", sb.toString());
    }

}
