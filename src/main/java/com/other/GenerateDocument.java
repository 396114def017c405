/*
 * Renders a stored reply template for one bug and returns it as a Word download, a PDF download or
 * plain response content, depending on the requested display. The bug is loaded by id and its
 * fields are copied into the current map under the "bs." prefix. subst then fills the template
 * from that map. Any failure goes to ExceptionHandler.
 */
package com.other;

import com.other.pdf.GeneratePDF;

import java.util.StringTokenizer;

public class GenerateDocument
	implements Action
{
	@Override
	public void process(Request req)
	{
		BugManager bm = ContextManager.getBugManager(req);
		ContextManager.getConfigInfo(req);
		String sDisplay = "pdf";
		String template = "";

		req.mCurrent.put("page", "com.other.Response");
		try { String bugId = req.getAttribute("bugId");
			BugStruct bs = bm.getFullBug(Long.parseLong(bugId));

			// Expected form: <prefix>:<display>:<template>
			String options = req.getAttribute("generateDoc");
			try {
				// The first token is discarded. Fewer than three tokens make nextToken throw, and
				// the method returns without setting any output.
				StringTokenizer st = new StringTokenizer(options, ":");
				st.nextToken();
				sDisplay = st.nextToken();
				template = st.nextToken();
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
				return;
			}

			String content = "";

			ReturnMessage rm = null;
			rm = bm.getReturnMessage(template);
			content = rm.getReturnMessageBody();

			UserProfile up = (UserProfile)req.mLongTerm.get("UserProfile");
			HttpHandler.populateObject(req.mCurrent, "bs.", bs, up);

			content = HttpHandler.subst(content, req, null);

			if ((sDisplay != null) && (sDisplay.compareTo("word") == 0))
			{
				// For Word output, a byte-order mark is prepended and the CSS is inlined into the
				// HTML body.
				String UTF8_BOM = "\ufeff";
				content = UTF8_BOM + CssInliner.inlineCss(content);

				String data = HttpHandler.HTTP_OK+"Content-Type: application/msword; charset=utf-8;\r\nContent-Disposition: attachment; filename=report.doc\r\nContent-Length: " + content.length() + "\r\n\r\n" + content.toString();
				req.mCurrent.put("RAW", data.toString());
			}
			else if ((sDisplay != null) && (sDisplay.compareTo("pdf") == 0))
			{
				byte[] bytes = GeneratePDF.generate(content.toString());
				try
				{
					// ISO-8859-1 maps each byte 0 to 255 to exactly one char, so the PDF bytes
					// keep their values inside the String.
					req.mCurrent.put("RAW", HttpHandler.HTTP_OK+"Content-Type: application/pdf;\r\nContent-Disposition: attachment; filename=report.pdf\r\nContent-Length: " + bytes.length + "\r\n\r\n" + new String(bytes, "ISO-8859-1"));
				}
				catch (Exception ex) {
				}
			} else {
				req.mCurrent.put("RESPONSE", content.toString());
			} } catch (Exception ex) { ExceptionHandler.handleException(ex);
		}
	}
}
