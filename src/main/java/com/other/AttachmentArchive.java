/*
 * Builds a single download holding every attachment of one bug. It writes a JAR, which uses the
 * zip format, into a temporary file by walking the bug's attachment folder tree depth-first from
 * the root, so each file is stored under its folder path. It then hands an input stream on that
 * file to the response as RAWINPUTSTREAM, behind a raw header that names it as a zip.
 * addFolderToArchive handles one folder and recurses into its subfolders in folder-id order, while
 * addToArchive writes one attachment. Errors are logged rather than passed on, so a failure part
 * way through leaves the entries written so far.
 */
package com.other;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipException;

/**
 * Exports all attachments of a bug as an archive.
 */
public class AttachmentArchive
    implements Action {

    public void process(Request req) {
        try {
            File jar = File.createTempFile("archive", ".jar");
            if (jar.exists()) {
                jar.delete();
            }

            BufferedOutputStream bo = new BufferedOutputStream(new
                FileOutputStream(jar));
            JarOutputStream jo = new JarOutputStream(bo);

            BugManager bm = ContextManager.getBugManager(req);
            UserProfile up = (UserProfile) req.mCurrent.get("userProfile");
            String bugId = req.getAttribute("BugId");
            Vector attachments = bm.getAttachments(Long.parseLong(bugId));
            // get the folder tree for this bug
            AttachmentFolder folderRoot = bm.getAttachmentFolderRoot(Long.
                parseLong(bugId),
                attachments);

            // The root folder's name is the top-level path, so entries look like "Main
            // Folder/report.txt" for a root with that name.
            addFolderToArchive(jo, req, bm, attachments, folderRoot.mFolderName,
                               folderRoot,
                               up);

            ByteArrayInputStream bais = new ByteArrayInputStream(jo.toString().
                getBytes());
            req.mCurrent.put("RAWINPUTSTREAM", bais);
            // Closing the JarOutputStream writes the zip directory at the end of the file; this
            // must happen before the file is reopened for reading.
            jo.close();
            bo.close();

            DataInputStream dis = new DataInputStream(new FileInputStream(
                jar));
            // the open stream still reads the file; drop it now, or at exit where that fails
            if (!jar.delete()) {
                jar.deleteOnExit();
            }
            // This stream replaces the earlier RAWINPUTSTREAM value and is what the response sends
            // after the RAW header.
            req.mCurrent.put("RAWINPUTSTREAM", dis);
            // The name ends in .zip although a JarOutputStream wrote it; a JAR is a zip file, so
            // zip tools open it.
            String filename = HttpHandler.subst("<SUB sBug>", req, null) +
                bugId + "_Attachments.zip";
            req.mCurrent.put("RAW", HttpHandler.HTTP_OK +
                "Content-Type: application/octet-stream" +
                "\r\nContent-Disposition: inline; filename=\"" +
                filename + "\"" +
                "\r\nDate: " + ClientThread.rfc1123Format.format(new Date()) +
                "\r\n" + HttpHandler.getHttpHeaders(req) + "\r\n");
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Writes this folder's attachments first, then recurses into the subfolders sorted by
     * ascending folder id, extending the path with "/" and the subfolder name. An exception stops
     * only the rest of this folder, because each recursive call has its own catch.
     */
    public void addFolderToArchive(JarOutputStream jo,
        Request req,
        AttachmentManager am,
        Vector attachments,
        String folderPath,
        AttachmentFolder folder,
        UserProfile up) {

        try {
            SortedEnumeration se = new SortedEnumeration(folder.getFolderList().
                elements(),
                new AttachmentFolderComparer(am));
            Vector subFolderList = se.getAsVector();

            // get the attachment list in this folder
            Vector attachmentList = folder.getAttachmentList();

            // add these attachments to the archive
            for (int j = 0; j < attachmentList.size(); j++) {
                AttachmentDescriptor ad = (AttachmentDescriptor)
                    attachmentList.get(j);

                addToArchive(jo, req, am, folderPath, folder, ad);

                // The logging flag is read per attachment from the global properties of context 0.
                Properties baseProps = ContextManager.getGlobalProperties(0);
                if ("1".equals(baseProps.get("enableViewAttachmentLogging"))) {
                    LogAttachmentViews.logDownload(req, ad);
                }

            }

            /* loop through subfolders of this folder (if any) */
            for (int i = 0; i < subFolderList.size(); i++) {
                AttachmentFolder subfolder = (AttachmentFolder) subFolderList.get(
                    i);
                String subfolderPath = folderPath + "/" + subfolder.mFolderName;
                addFolderToArchive(jo, req, am, attachments, subfolderPath,
                                   subfolder,
                                   up);
            }

        }
        catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Writes one attachment as an entry under folderPath. A file that is still uploading is
     * skipped with a user message rather than failing the whole archive, and content is copied in
     * 1 KB blocks.
     */
    public void addToArchive(JarOutputStream jo,
        Request req,
        AttachmentManager am,
        String folderPath,
        AttachmentFolder folder,
        AttachmentDescriptor ad
        ) throws Exception {

        if (ContextManager.getBugManager(req).isAttachmentUploading(ad.
            mAttachmentId)) {
            ExceptionHandler.addMessage(
                "Attachment is still uploading. Please try again later!");
            return;
        }

        BufferedInputStream bi = new BufferedInputStream(am.
            getAttachmentContentAsStream(ad));


        boolean done = false;
        int attempt = 0;
        // The counter goes before the first dot, e.g. "a.tar.gz" becomes "a (1).tar.gz" and then
        // "a (2).tar.gz", while "notes" becomes "notes (1)".
        int extIndex = ad.mOriginalFilename.indexOf('.');

        while (!done) {
            try {
                String filename = ad.mOriginalFilename;
                if (attempt > 0) {

                    if (extIndex == -1) {
                        filename = ad.mOriginalFilename + " (" + attempt + ")";
                    }
                    else {
                        filename = ad.mOriginalFilename.substring(0, extIndex) +
                            " (" + attempt + ")" + ad.mOriginalFilename.substring(extIndex);
                    }

                }
                JarEntry je = new JarEntry(folderPath + "/" + filename);
                jo.putNextEntry(je);
                done = true;

            }
            catch (Exception ex) {
                // Any ZipException from putNextEntry, such as a duplicate entry name, leads to a
                // retry under a new name; other exceptions end the method.
                if (!(ex instanceof ZipException)) {
                    throw ex;
                }
                // retry with (n) added at the end or before the file extension
                attempt++;

            }
        }

        byte[] buf = new byte[ 1024];
        int anz;
        while ( (anz = bi.read(buf)) != -1) {
            jo.write(buf, 0, anz);
        }

        bi.close();
    }
}
