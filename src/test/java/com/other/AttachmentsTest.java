/*
 * Drives one installed test server over HTTP to check attachments end to end: upload, download,
 * versions, folders, archive and restore, export, and per-session background uploads. The server
 * and the binary sample are set up once before any test. Helpers build browser-style multipart
 * posts, fetch raw bytes, create an issue by scraping its new id, and find an attachment's stored
 * name on the edit page. Most tests start from attachBoth, which leaves one issue holding two
 * attachments. The two cross-session tests log in again and put the first session id back in
 * finally.
 */
package com.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Attachments as a user works them: files uploaded as the browser posts them (the background upload
 * of the edit page, then its form; the attach page's own form), downloaded, given a new version,
 * moved into a folder, archived with their issue and restored, exported.
 */
public class AttachmentsTest {

	/**
	 * Started once in startServer and shared by every test and helper, so each test creates its
	 * own issue rather than relying on a fresh server.
	 */
	static FitTestServer server;
	static final HttpClient client = HttpClient.newHttpClient();
	/** a PNG header and every byte value */
	static final byte[] PNG = new byte[264];
	/**
	 * ISO-8859-1 gives one byte per character, so the é stays a single byte and both the CRLF and
	 * the bare LF are kept: 10+2+12+1+1 = 26 bytes, the "26B" the last test expects.
	 */
	static final byte[] TEXT = "first line\r\nsecond line \u00e9\n".getBytes(StandardCharsets.ISO_8859_1);

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.startInstalled();
		// The first 8 bytes are the PNG signature. The loop then writes 0..255 into bytes 8..263,
		// so every byte value must survive the round trip.
		byte[] head = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
		System.arraycopy(head, 0, PNG, 0, 8);
		for (int i = 8; i < PNG.length; i++)
			PNG[i] = (byte) (i - 8);
	}

	static String find(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		// Returns the first capture group of the first match, or null when nothing matches.
		// Callers pass the page as the assertion message, so a failed lookup shows what came back.
		return m.find() ? m.group(1) : null;
	}

	static String create(String subject) throws Exception {
		String page = server.post("page", "com.other.SubmitBug", "mSubject", subject, "mPriority", "1", "mAssignedTo", "admin", "mProject",
				"General", "mDescription", "About " + subject);
		// The id is scraped from the confirmation page. The assertion stops the test here rather
		// than letting a null id fail later.
		String id = find(page, "Created Issue:</B> (\\d+)");
		assertNotNull(page, id);
		return id;
	}

	/** Posts multipart/form-data as a browser does: fields, then one file field (fileName "" when no file is chosen). */
	static String postWithFile(String fileField, String fileName, String type, byte[] content, String... nameValues) throws Exception {
		// The fixed boundary must not occur in the content. The PNG and TEXT samples never contain
		// it.
		String boundary = "----attachTestBoundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		StringBuilder fields = new StringBuilder();
		// Names and values are taken in pairs. A trailing name with no value is ignored because
		// the loop needs i + 1 in range.
		for (int i = 0; i + 1 < nameValues.length; i += 2)
			fields.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + nameValues[i] + "\"\r\n\r\n" + nameValues[i + 1] + "\r\n");
		// Multipart posts bypass server.post, so the session id is sent as an ordinary form field.
		fields.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"sessionId\"\r\n\r\n" + server.sessionId + "\r\n");
		fields.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: " + type + "\r\n\r\n");
		body.write(fields.toString().getBytes(StandardCharsets.ISO_8859_1));
		body.write(content);
		// The CRLF before the closing delimiter belongs to the delimiter, so the stored file is
		// exactly the given bytes. An empty content still yields an empty file part.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + "/"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		// Decoding as ISO-8859-1 maps each response byte to one character, so nothing in the reply
		// is lost.
		return client.send(r, HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1)).body();
	}

	static byte[] download(String query) throws Exception {
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + "/?" + query + "&sessionId=" + server.sessionId)).build();
		// Returns the body bytes unconverted, whatever the response status.
		return client.send(r, HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	/** The stored name (A<n>.att) of an issue's attachment, from the edit page. */
	static String attachmentOf(String bugId, String fileName) throws Exception {
		String page = server.post("page", "com.other.ModifyBug", "bugId", bugId);
		// Matches the href's attachment parameter, then the rest of the tag, then the link text.
		// Pattern.quote makes the dot in the name literal. The result is null when the issue has
		// no such link.
		return find(page, "attachment=(A\\d+\\.att)[^\"]*\"[^>]*>" + Pattern.quote(fileName) + "<");
	}

	/** The PNG through the edit page's background upload, the text through the attach page; both issue ids. */
	static String attachBoth(String subject) throws Exception {
		String id = create(subject);
		// The background upload uses the files[] field and answers with JSON that carries the
		// upload's id.
		String json = postWithFile("files[]", "chart.png", "image/png", PNG, "page", "com.other.BackgroundFileUpload");
		String uploadId = find(json, "\"id\":(\\d+)");
		assertNotNull(json, uploadId);
		// Saves the existing issue (mId) and names the background upload together with its
		// cross-reference and comment fields, as the edit page posts them.
		String saved = server.post("page", "com.other.SubmitBug", "mId", id, "backgroundFileUpload", uploadId, "backgroundCrossRef" + uploadId, "1",
				"commentBackground1", "the chart");
		assertTrue(saved, saved.contains("Updated Issues"));
		String attached = postWithFile("upload", "notes.txt", "text/plain", TEXT, "page", "com.other.AttachBug", "bugId", id, "comment", "notes");
		assertTrue(attached, attached.contains("Attached : notes.txt"));
		return id;
	}

	@Test
	public void attachTwoFilesOfDifferentTypesAndDownloadEach() throws Exception {
		String id = attachBoth("Two files");
		String png = attachmentOf(id, "chart.png"), text = attachmentOf(id, "notes.txt");
		assertArrayEquals(PNG, download("page=com.other.ViewAttachment&attachment=" + png));
		// The text is fetched with BINARY=1 and must still match byte for byte, the CRLF and é
		// included.
		assertArrayEquals(TEXT, download("page=com.other.ViewAttachment&attachment=" + text + "&BINARY=1"));
		assertTrue(server.post("page", "com.other.ViewBug", "bugId", id).contains("Attached: notes.txt"));
	}

	@Test
	public void newVersionOfOne() throws Exception {
		String id = attachBoth("Versions");
		String text = attachmentOf(id, "notes.txt");
		// These are 14 bytes, the "14B" size the edit page must list for notes.txt.
		byte[] second = "second version".getBytes(StandardCharsets.ISO_8859_1);
		// the same name again through the edit page's form is stored as a new version
		assertTrue(postWithFile("upload", "notes.txt", "text/plain", second, "page", "com.other.SubmitBug", "mId", id, "attachversion", "2.0")
				.contains("Updated Issues"));
		String page = server.post("page", "com.other.ModifyBug", "bugId", id);
		// The earlier version keeps its own A<n>.att name, linked by version= after the current
		// name, while the current name now serves the new bytes.
		String old = find(page, "attachment=" + text + "&version=(A\\d+\\.att)");
		assertNotNull(page, old);
		assertTrue(page, page.contains("\"notes.txt\",\"14B\""));
		assertArrayEquals(second, download("page=com.other.ViewAttachment&attachment=" + text));
		// A plain download gives the newest version. Naming the old version gives back the
		// original TEXT.
		assertArrayEquals(TEXT, download("page=com.other.ViewAttachment&attachment=" + text + "&version=" + old));
	}

	@Test
	public void putOneInAFolderAndDownloadAll() throws Exception {
		String id = attachBoth("Folders");
		String png = attachmentOf(id, "chart.png"), text = attachmentOf(id, "notes.txt");
		// a new folder under the main folder (id 0), and the text moved into it, as the edit page's script posts them
		server.post("page", "com.other.SubmitBug", "mId", id, "numFolder", "2", "folderId1", "0", "folderId2", "-2", "editedFolder2", "1",
				"newFolderParent2", "0", "nameFolder2", "Specs", "numAttach", "2", "attId1", png, "attId2", text, "editedAttach2", "1",
				"moveAttach2", "-2", "editAttachComment2", "moved", "editAttachVersion2", "1.0");
		String page = server.post("page", "com.other.ModifyBug", "bugId", id);
		// The real id the server gave the folder is read back from the edit page's Folder(id,
		// name, parent 0, false) script.
		String folder = find(page, "new Folder\\((\\d+),\"Specs\",0,false\\)");
		assertNotNull(page, folder);
		// The attachment's numeric id is its stored name stripped of non-digits; for example,
		// A12.att becomes 12.
		assertTrue(page, page.contains("new Attachment(" + text.replaceAll("\\D", "") + "," + folder + ",\"notes.txt\""));

		Set<String> names = new HashSet<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download("page=com.other.AttachmentArchive&BugId=" + id)))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				names.add(e.getName());
				// readAllBytes on the zip stream reads only the current entry, so the text's
				// archived bytes are compared on their own.
				if (e.getName().endsWith("notes.txt")) assertArrayEquals(TEXT, zip.readAllBytes());
			}
		}
		// Archive entry paths mirror the folder tree, starting from Main Folder.
		assertTrue(names.toString(), names.contains("Main Folder/chart.png") && names.contains("Main Folder/Specs/notes.txt"));
	}

	@Test
	public void moveAFolderIntoAnother() throws Exception {
		String id = create("Folder moved");
		// Both new folders are created in one post with the temporary ids -2 and -3, each under
		// the main folder.
		server.post("page", "com.other.SubmitBug", "mId", id, "numFolder", "3", "folderId1", "0", "folderId2", "-2", "editedFolder2", "1",
				"newFolderParent2", "0", "nameFolder2", "Drafts", "folderId3", "-3", "editedFolder3", "1", "newFolderParent3", "0",
				"nameFolder3", "Specs");
		String page = server.post("page", "com.other.ModifyBug", "bugId", id);
		String drafts = find(page, "new Folder\\((\\d+),\"Drafts\",0,false\\)"), specs = find(page, "new Folder\\((\\d+),\"Specs\",0,false\\)");
		assertNotNull(page, drafts);
		assertNotNull(page, specs);
		// Specs moved under Drafts: the folder with its new parent in moveFolder<k>
		server.post("page", "com.other.SubmitBug", "mId", id, "numFolder", "2", "folderId1", "0", "folderId2", specs, "editedFolder2", "1",
				"nameFolder2", "Specs", "moveFolder2", drafts);
		page = server.post("page", "com.other.ModifyBug", "bugId", id);
		assertTrue(page, page.contains("new Folder(" + specs + ",\"Specs\"," + drafts + ",false)"));
	}

	@Test
	public void archiveAndRestoreOne() throws Exception {
		String id = attachBoth("Archived with files");
		String png = attachmentOf(id, "chart.png");
		assertTrue(server.post("page", "com.other.SubmitBug", "archive", "1", "mId", id).contains("Issue archived: " + id));
		// While the issue is archived, the download must not return the PNG's bytes; the
		// signature's "PNG" letters must be absent.
		assertFalse(new String(download("page=com.other.ViewAttachment&attachment=" + png), StandardCharsets.ISO_8859_1).contains("PNG"));
		// Restores the issue from the BASE repository by ticking its bug<id> checkbox.
		server.post("page", "com.other.Unarchive", "unarchive", "1", "CURRENTREPOSITORY", "BASE", "bug" + id, "on");
		assertArrayEquals(PNG, download("page=com.other.ViewAttachment&attachment=" + png));
	}

	@Test
	public void exportTheTracksAttachments() throws Exception {
		String id = attachBoth("Exported");
		String done = server.post("page", "com.other.ExportAttachments", "exportSubDir", "run1", "exportAttachments", "1", "export", "1");
		assertTrue(done, done.contains("Back to Export Attachments"));
		// Exported files land under exportedAttachments/<subdir>/data0/<issue id>/ with their
		// original names.
		File dir = new File(server.dir, "exportedAttachments/run1/data0/" + id);
		assertArrayEquals(PNG, Files.readAllBytes(new File(dir, "chart.png").toPath()));
		assertArrayEquals(TEXT, Files.readAllBytes(new File(dir, "notes.txt").toPath()));
		// the folder name must be plain letters and digits
		assertTrue(server.post("page", "com.other.ExportAttachments", "exportSubDir", "..", "exportAttachments", "1", "export", "1")
				.contains("illegal characters"));
	}

	@Test
	public void backgroundUploadStaysWhenAnotherSessionDeletesIt() throws Exception {
		String json = postWithFile("files[]", "chart.png", "image/png", PNG, "page", "com.other.BackgroundFileUpload");
		String uploadId = find(json, "\"id\":(\\d+)");
		assertNotNull(json, uploadId);
		String mine = server.sessionId;
		try {
			// a second log-in is a session of its own; its delete link must not reach this session's upload
			server.login("admin", "admin");
			assertFalse(mine.equals(server.sessionId));
			// This request is sent while server.sessionId holds the second login's id.
			server.get("/?page=com.other.BackgroundFileUpload&delfile=" + uploadId);
		} finally {
			// Restores the first session even when the login throws, so the remaining assertions
			// and later tests act as the first session.
			server.sessionId = mine;
		}
		// The upload must still be fetchable by the session that made it.
		assertArrayEquals(PNG, download("page=com.other.BackgroundFileUpload&getfile=" + uploadId));
	}

	@Test
	public void anotherSessionsBackgroundUploadIsNotAttached() throws Exception {
		String json = postWithFile("files[]", "chart.png", "image/png", PNG, "page", "com.other.BackgroundFileUpload");
		String uploadId = find(json, "\"id\":(\\d+)");
		assertNotNull(json, uploadId);
		// The id is declared outside the try so the assertions after it can read it.
		String mine = server.sessionId, id;
		try {
			// a second log-in saves an issue naming this session's upload
			server.login("admin", "admin");
			id = create("Not its upload");
			server.post("page", "com.other.SubmitBug", "mId", id, "backgroundFileUpload", uploadId, "backgroundCrossRef" + uploadId, "1");
		} finally {
			server.sessionId = mine;
		}
		// A null lookup means the edit page shows no link for the other session's upload.
		assertNull(attachmentOf(id, "chart.png"));
		assertArrayEquals(PNG, download("page=com.other.BackgroundFileUpload&getfile=" + uploadId));
	}

	@Test
	public void uploadWithNoFileChosen() throws Exception {
		String id = create("No file");
		// The file field is named upload1 and has an empty filename, paired with comment1, as the
		// edit page's form sends a comment with no file chosen.
		String page = postWithFile("upload1", "", "application/octet-stream", new byte[0], "page", "com.other.SubmitBug", "mId", id, "comment1",
				"the spec");
		assertTrue(page, page.contains("A comment was given without a file"));
		// The attach page's reply is not checked. The edit page below must simply list no
		// attachment afterwards.
		postWithFile("upload", "", "application/octet-stream", new byte[0], "page", "com.other.AttachBug", "bugId", id, "comment", "none");
		assertFalse(server.post("page", "com.other.ModifyBug", "bugId", id).contains("new Attachment("));
	}

	@Test
	public void editAttachmentCommentThenDelete() throws Exception {
		String id = attachBoth("Edited");
		String text = attachmentOf(id, "notes.txt");
		// Saving the comment returns the edit form with the new comment as its value.
		assertTrue(server.post("page", "com.other.EditAttachment", "attId", text, "comment", "checked", "submit", "1").contains("value=\"checked\""));
		assertTrue(server.post("page", "com.other.EditAttachment", "attId", text, "delete", "1").contains("Attachment removed: notes.txt"));
		assertTrue(server.post("page", "com.other.EditAttachment", "attId", text).contains("has been deleted"));
	}

	@Test
	public void downloadsAreLoggedWhenSwitchedOn() throws Exception {
		String id = attachBoth("Logged");
		// Switches download logging on; loggingNL is sent empty.
		server.post("page", "com.other.LogAttachmentViews", "saveLoggingInfo", "1", "enableLogging", "on", "loggingNL", "");
		download("page=com.other.ViewAttachment&attachment=" + attachmentOf(id, "chart.png"));
		String log = server.post("page", "com.other.LogAttachmentViews", "logSearch", "1", "bugId", id);
		assertTrue(log, log.contains("chart.png was downloaded by admin for Release ID#" + id + " [Track 0]"));
		// Saves again without enableLogging, as an unticked checkbox is posted, so later downloads
		// are not logged.
		server.post("page", "com.other.LogAttachmentViews", "saveLoggingInfo", "1", "loggingNL", "");
	}

	@Test
	public void anAttachmentStoredWithoutADateStillShowsOnTheEditPage() throws Exception {
		String id = create("Undated");
		assertTrue(postWithFile("upload", "notes.txt", "text/plain", TEXT, "page", "com.other.AttachBug", "bugId", id, "comment", "notes")
				.contains("Attached : notes.txt"));
		// an attachment file written before dates were kept is read back with no date
		for (Object ad : ContextManager.getBugManager(0).getAttachments(Long.parseLong(id)))
			((AttachmentDescriptor) ad).mAttachmentDate = null;
		String page = server.post("page", "com.other.ModifyBug", "bugId", id);
		// The row must still render with the 26-byte size worked out for TEXT.
		assertTrue(page, page.contains("\"notes.txt\",\"26B\""));
	}
}
