/*
 * Exports a tracker's attachments, and optionally rendered HTML pages of its bugs, into per-bug
 * folders under an exportedAttachments directory beside the bug data, while streaming a progress
 * page straight to the client. Flags in the request choose between exporting everything and
 * exporting only items that pass the current set definition's filter. Each bug folder is named by
 * the bug's unique project id, so a bug's HTML page and its attachments land together. After the
 * client has received the progress text, a summary with export and error counts is left in the
 * request's "output" entry.
 */
package com.other;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.io.IOUtils;

public class ExportAttachments implements Action {

	@Override
	public void process(Request req) {
		if (req.mCurrent.get("exportAll") != null) {
			System.out.println("Exporting all attachments...");
			exportAttachments(req, false);
		} else {
			if (req.mCurrent.get("exportFilter") != null) {
				System.out.println("Exporting filtered attachments...");
				exportAttachments(req, true);
			}
		}
	}

	public void exportAttachments(Request req, boolean filtered) {
		StringBuffer sb = new StringBuffer("Log: Exporting attachments...<br>");
		BugManager bm = ContextManager.getBugManager(req);
		Hashtable attachments = bm.getAttachmentList();
		File attDir = new File(bm.mBugDir, "exportedAttachments");
		if (!attDir.exists()) {
			System.out.println("Creating exportedAttachmented dir...");
			attDir.mkdir();
		}
		SetDefinition sd = MainMenu.getSetDefinition(req);
		ClientStruct cs = (ClientStruct) req.mCurrent.get("ClientStruct");
		try {
			// The response header is written by hand below, so skipHeader is set before anything
			// reaches the client stream.
			cs.skipHeader = true;

			StringBuffer header = new StringBuffer(HttpHandler.HTTP_OK + "Content-Type: text/html");
			if (cs.mContentEncoding != null) {
				header.append("\r\nContent-Encoding: ").append(cs.mContentEncoding);
			}
			header.append("\r\n\r\n");
			if (req.getAttribute("exportBugDetails").length() > 0) {
				header.append("<br>Exporting Bug Details ..");
			}
			cs.mOs.write(header.toString().getBytes());

			// Writes 2000 dots plus a final "..\r\n" and flushes, so the client receives a
			// sizeable body before the slow export work begins.
			for (int i = 0; i < 1000; i++) {
				cs.mOs.write("..".getBytes());
			}

			cs.mOs.write("..\r\n".getBytes());
			cs.mOs.flush();
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}

		int errorCount = 0;
		int skipped = 0;

		// Lets export the bug details as well
		if (req.getAttribute("exportBugDetails").length() > 0) {
			// export the bug details.

			int bugs = 0;
			Hashtable strings = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS);

			Hashtable hBugs = ContextManager.getBugManager(req).getBugList();
			Enumeration e = hBugs.elements();
			while (e.hasMoreElements()) {
				BugStruct bs = (BugStruct) e.nextElement();
				// Bug pages and attachments are filtered by the same filter struct, so both
				// exports cover the same bugs.
				if (filtered) {
					if (!sd.mFilterStruct.bugPass(bs, req, null)) continue;
				}
				// Create a fake request and pretend that the user clicked on
				// the bug in the list
				UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
				// The synthetic request carries the context, bug id, ViewBug page, session and
				// user profile, which the email template substitution reads to render this bug as
				// that user would see it.
				Request t_req = new Request();
				t_req.mCurrent.put("CONTEXT", req.getAttribute("CONTEXT"));
				t_req.mCurrent.put("bugId", bs.mId);
				t_req.mCurrent.put("page", "com.other.ViewBug");
				t_req.mLongTerm.put("VALIDSESSION", req.getAttribute("VALIDSESSION"));
				t_req.mCurrent.put("TEMPSESSION", "1");
				t_req.mLongTerm.put("userProfile", req.mLongTerm.get("userProfile"));

				// When no custom CSS is configured an empty string is stored, so the template
				// always finds an ADDITIONAL_CSS value.
				Hashtable additionalCSS = ConfigInfo.getInstance(bm.mContextId).getHashtable(ConfigInfo.ADDITIONAL_CSS);
				if (additionalCSS.get("css") == null) {
					t_req.mLongTerm.put("ADDITIONAL_CSS", "");
				} else {
					t_req.mLongTerm.put("ADDITIONAL_CSS", AdminCSS.wrapAdditionalCSS("" + additionalCSS.get("css")));
				}

				MailManager.populateNotification(bs, t_req);
				String htmlContent = HttpHandler.loadTemplate("com.other.EmailTemplate");
				htmlContent = HttpHandler.subst(htmlContent, t_req, strings);
				String output = CssInliner.inlineCss(htmlContent, true);
				try {
					String uniqueId = Project.getUniqueProjectId(bs.mId, bm.mContextId);
					File bugAttDir = new File(attDir, uniqueId);
					if (!bugAttDir.exists()) {
						bugAttDir.mkdir();
					}

					// The page is named after its folder, so folder X gets X.html, and an existing
					// file of that name is overwritten.
					File att = new File(bugAttDir, uniqueId + ".html");
					FileOutputStream fOs = new FileOutputStream(att);
					fOs.write(output.getBytes());
					fOs.close();
					bugs++;
					// One dot is written per exported bug as progress, and a failed client write
					// is logged without stopping the export.
					try {
						cs.mOs.write(".".getBytes());
						cs.mOs.flush();
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
					}

				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
			try {
				sb.append("<br><br>Total bug details exported (" + bugs + ")");
				System.out.println("Total bug details exported (" + bugs + ")");
				cs.mOs.write(("Total bug details exported (" + bugs + ")").getBytes());
				cs.mOs.flush();
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}

		try {
			cs.mOs.write("<br>Exporting Attachments ..".getBytes());
			cs.mOs.flush();
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}

		System.out.println("Exporting " + attachments.size() + " attachments...");
		Enumeration e = attachments.elements();
		while (e.hasMoreElements()) {
			AttachmentDescriptor ad = (AttachmentDescriptor) e.nextElement();
			if (filtered) {
				try {
					// If getBug or the filter check throws, the empty catch below swallows it and
					// the attachment is exported anyway, without being counted in skipped.
					BugStruct bs = bm.getBug(ad.mBugId);
					if (!sd.mFilterStruct.bugPass(bs, req, null)) {
						System.out.println("Att " + ad.mOriginalFilename + " does not match filter");
						skipped++;
						continue;
					}
				} catch (Exception ex) {
				}

			}
			String uniqueId = Project.getUniqueProjectId(ad.mBugId, bm.mContextId);
			File bugAttDir = new File(attDir, uniqueId);
			if (!bugAttDir.exists()) {
				System.out.println("Creating dir: " + uniqueId);
				bugAttDir.mkdir();
			}

			String shortName = ModifyBug.getAttachShortName(ad.mOriginalFilename);
			
				File att = new File(bugAttDir, shortName);
				// On a name clash, such as two attachments called report.pdf on one bug, the
				// second is saved as its attachment date in milliseconds followed by
				// "-report.pdf".
				if (att.exists()) {
					att = new File(bugAttDir, ad.mAttachmentDate.getTime() + "-" + shortName);
				}

				byte[] byteArray = null;

				System.out.println("Exporting attachment: " + ad.mOriginalFilename);

				try {
					DataOutputStream dos = new DataOutputStream(new FileOutputStream(att));
					InputStream contentStream = bm.getAttachmentContentAsStream(ad);
					IOUtils.copy(contentStream, dos);
					dos.close();
					contentStream.close();

				} catch (Exception ex) {
					sb.append("error, see log for details");
					ExceptionHandler.handleException(ex);
					// A failed copy still falls through to the progress line below and is counted
					// in errorCount, which lowers the reported success total.
					errorCount++;
				}
			

			try {
				cs.mOs.write(("<br>" + att.getPath() + " ...\r\n").getBytes());
				cs.mOs.flush();
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);

			}
		}
		System.out.println("Exported attachments.");
		// The success count is derived: for example, 50 attachments with 3 skipped by the filter
		// and 2 errors reports 45 exported.
		sb.append(
				"<br><br>Exported " + (attachments.size() - errorCount - skipped) + " attachment(s), " + errorCount + " error(s).");

		req.mCurrent.put("output", sb.toString());
	}
}
