package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.junit.Test;

/**
 * The attachment panel of the issue pages as a browser runs their scripts (HtmlUnit): the issue page
 * lists an issue's files; on the edit page an attachment's Edit opens its edit table, the folder
 * menu makes a folder, and the save keeps the new comment and the move into the new folder and notes
 * both and the new folder in the history.
 */
public class AttachmentPanelTest {

	/** A new issue with these files, as the page's file rows post them (upload, upload1, ...). */
	static String createWithFiles(FitTestServer server, String subject, String... names) throws Exception {
		// The boundary must not occur anywhere in the body. The text fields come first, then one
		// part per file, then the closing "--" line.
		String b = "----panelBoundary";
		StringBuilder body = new StringBuilder();
		String[][] fields = { { "sessionId", server.sessionId }, { "page", "com.other.SubmitBug" }, { "mSubject", subject },
				{ "mPriority", "1" }, { "mAssignedTo", "admin" }, { "mProject", "General" }, { "mDescription", subject } };
		for (String[] f : fields)
			body.append("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n");
		// The first file goes in field "upload" and later ones in upload1, upload2, and so on.
		// With three names the fields are upload, upload1 and upload2.
		for (int i = 0; i < names.length; i++)
			body.append("--" + b + "\r\nContent-Disposition: form-data; name=\"upload" + (i == 0 ? "" : "" + i) + "\"; filename=\"" + names[i]
					+ "\"\r\nContent-Type: text/plain\r\n\r\nthe bytes of " + names[i] + "\r\n");
		body.append("--" + b + "--\r\n");
		// The form is posted straight to the server's root. The session goes in as a field, not a
		// cookie.
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + "/"))
				.header("Content-Type", "multipart/form-data; boundary=" + b).POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		String page = HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
		// This returns null when the page holds no "Created Issue" line.
		return AttachmentsTest.find(page, "Created Issue:</B> (\\d+)");
	}

	static HtmlElement byId(HtmlPage page, String id) {
		return page.getHtmlElementById(id);
	}

	@Test
	public void thePanelListsTheFilesAndKeepsTheirEdits() throws Exception {
		FitTestServer server = FitTestServer.startInstalled();
		String id = createWithFiles(server, "Panel", "a1.txt", "a2.txt");
		try (WebClient web = new WebClient()) {
			// Every prompt the page's script raises is answered "Docs". The folder made by
			// editFolderCreate takes that name.
			web.setPromptHandler((page, message, defaultValue) -> "Docs");
			HtmlPage page = server.browserLogin(web, "admin", "admin");
			String view = page.getAnchors().stream().map(HtmlAnchor::getHrefAttribute)
					.filter(h -> h.contains("page=com.other.ViewBug&bugId=" + id)).findFirst().get();
			page = web.getPage("http://localhost:" + server.port + view);

			// folder 1 is open at load: both files are listed with their sizes; a row opens its links
			assertTrue(byId(page, "showAttachFile1").isDisplayed() && byId(page, "showAttachFile2").isDisplayed());
			// The file body is "the bytes of " (13 bytes) plus "a1.txt" (6 bytes), so the listed
			// size is 19B.
			assertTrue(byId(page, "showAttachFile1").asNormalizedText().contains("19B"));
			// The row's links stay hidden until the file line is clicked.
			assertTrue(!byId(page, "rowAttach1").isDisplayed());
			byId(page, "showAttachFile1").click();
			assertTrue(byId(page, "viewAttachLink1").isDisplayed());

			page = page.getAnchorByText("[Edit Issue]").click();
			// The edit page may list the two files in either order, so n is the row that holds
			// a1.txt, 1 or 2.
			int n = byId(page, "showAttachFile1").asNormalizedText().contains("a1.txt") ? 1 : 2;
			byId(page, "showAttachFile" + n).click();
			byId(page, "editAttachLink" + n).getElementsByTagName("a").get(0).click();
			assertTrue(byId(page, "editAttachTable" + n).isDisplayed());
			((HtmlInput) page.getElementByName("editAttachComment" + n)).setValue("Reviewed");
			// the folder menu of the main folder makes the sub folder Docs, offered in Move to
			byId(page, "attachFolder1").getElementsByTagName("div").get(0).mouseOver();
			byId(page, "editFolderCreate").click();
			HtmlSelect move = page.getElementByName("moveAttach" + n);
			move.getOptions().stream().filter(o -> o.getText().contains("Docs")).findFirst().get().setSelected(true);
			// The Save returns the page again, so the checks below read the saved state.
			page = byId(page, "bottomSave").click();

			String history = byId(page, "HISTORY_INNER").asNormalizedText();
			assertTrue(history, history.contains("Attachment updated: a1.txt [Comment] [Docs]"));
			// the save notes the folder it made (SubmitBug.makeAttachmentFolders)
			assertTrue(history, history.contains("Folder created: Docs [Main Folder]"));
			// The main folder is attachFolder1, so the new sub folder is the second.
			HtmlElement docs = byId(page, "attachFolder2");
			assertEquals("Docs", docs.asNormalizedText().trim());
			docs.click();
			n = byId(page, "showAttachFile1").asNormalizedText().contains("a1.txt") ? 1 : 2;
			assertTrue(byId(page, "showAttachFile" + n).isDisplayed());
			// 3 - n is the other row (1 gives 2, 2 gives 1). a2.txt stayed in the main folder, so
			// it is hidden while Docs is open.
			assertTrue(!byId(page, "showAttachFile" + (3 - n)).isDisplayed());
		}
	}
}
