/*
 * Attaches an uploaded file to a bug and records it in the bug's history. It checks the upload
 * attributes and strips any directory from the filename. The bug manager then stores the file and
 * registers its descriptor, then reloads the bug, appends a history entry and saves it. The result
 * is reported through the request's errorMessage entry.
 */
package com.other;


public class AttachBug implements Action {

  public void process(Request request) {
    String comment = request.getAttribute("comment");
    String attachment = request.getAttribute("upload");
    String attach_type = request.getAttribute("uploadContentType");
    String attach_fname = request.getAttribute("uploadFilename");
    // A missing or non-numeric bugId throws here, outside the try block.
    int bugId = Integer.parseInt(request.getAttribute("bugId"));

    if ((attach_fname != null) && (attach_fname.length() > 0)) {
      if ((attachment != null) && (attachment.length() > 0)) {

        // With separator "/", "docs/a.txt" gives k=4 and leaves "a.txt"; with no separator k=-1
        // and the name stays whole.
        int k = attach_fname.lastIndexOf(System.getProperties()
            .getProperty("file.separator"));
        if (attach_fname.length() > k) {
          attach_fname = attach_fname.substring(k + 1);
        }
        try {
          BugManager bm = ContextManager.getBugManager(request);
          AttachmentDescriptor ad = new AttachmentDescriptor(bugId, attach_fname,
              attach_type, comment, request.getAttribute("login"), null, -1, bm);
          ad.mContextId = bm.getContextId();
          bm.storeAttachment(ad, request.mCurrent.get("upload"));
          bm.addAttachment(ad);

          // add to bug history
          BugStruct bs = bm.getFullBug(bugId);
          String attachNote = HttpHandler.subst("<SUB sAttachNote>", null,
              ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.STRINGS));
          bs.addBugEntry(new BugEntry(request.getAttribute("login"),
              bs.mCurrentStatus, bs.mCurrentAssignedTo, new StringBuffer(
              String.valueOf(attachNote)).append(" ").append(attach_fname).toString()));
          bm.storeBug(bs);
          // The filename is escaped because it is embedded in HTML.
          request.mCurrent.put("errorMessage", new StringBuffer().append(
              "<B>Attached : ").append(ModifyBug.escapeHTML(attach_fname))
              .append("</B>").toString());
        } catch (Exception e) {
          // On failure no errorMessage is set.
          ExceptionHandler.handleException(e);
        }
      } else {
        request.mCurrent.put("errorMessage", new StringBuffer().append(
            "<B>Invalid Attachment Ignored : ").append(
            ModifyBug.escapeHTML(attach_fname)).append(
            "</B>").toString());
      }
    }
  }

}
