/*
 * Drives the edit page of an installed server over plain HTTP, posting what its upload script
 * would post. editPage creates an issue and fetches its edit form. upload sends one file to the
 * URL that the form's upload box names. save posts the submit fields that tie the returned upload
 * id to the issue, and download reads an attachment back through the edit page's links. One server
 * is started for the class, and every test shares its session, so the issues of all tests sit in
 * the same track.
 */
package com.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The edit page's background upload as its script (fit.fileupload.js) works it: the page's scripts
 * load, a chosen file is posted to the box's data-url with the form's session, the answer's links show
 * and remove the upload, the save attaches it (again: a new version); and the parent field.
 */
public class EditPageUploadTest {

	static FitTestServer server;
	static final HttpClient client = HttpClient.newHttpClient();

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.startInstalled();
	}

	/** Creates an issue and opens its edit page by the main menu's link. */
	static String editPage(String subject) throws Exception {
		// The submit page answers with the new id, which the regex captures from the creation
		// notice.
		String id = AttachmentsTest.find(server.post("page", "com.other.SubmitBug", "mSubject", subject, "mPriority", "1", "mAssignedTo",
				"admin", "mProject", "General", "mDescription", subject), "Created Issue:</B> (\\d+)");
		// The edit link is taken from the main menu rather than built, so the request follows the
		// link a user would click.
		String link = AttachmentsTest.find(server.post("page", "com.other.MainMenu"), "\"(/\\?[^\"]*page=com.other.ModifyBug&bugId=" + id + ")\"");
		assertNotNull(link);
		// The page writes the link with &amp; entities, which must be turned back into & before it
		// can be requested.
		return server.get(link.replace("&amp;", "&"));
	}

	/**
	 * A raw GET that keeps the status code and the body as bytes, for binary downloads and 404
	 * checks; it adds no session, so callers append sessionId where it is needed.
	 */
	static HttpResponse<byte[]> get(String pathAndQuery) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + pathAndQuery)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	/**
	 * With version null this reads the current content; with any non-null version it follows the
	 * first version link listed for that attachment.
	 */
	static byte[] download(String bugId, String fileName, String version) throws Exception {
		String page = server.post("page", "com.other.ModifyBug", "bugId", bugId);
		// The attachment's stored name is taken from the link whose text is the file name;
		// Pattern.quote keeps the dot in plan.bin literal.
		String att = AttachmentsTest.find(page, "attachment=(A\\d+\\.att)[^\"]*\"[^>]*>" + Pattern.quote(fileName) + "<");
		if (version != null) att += "&version=" + AttachmentsTest.find(page, "attachment=" + att + "&version=(A\\d+\\.att)");
		return get("/?page=com.other.ViewAttachment&attachment=" + att + "&sessionId=" + server.sessionId).body();
	}

	/** What the script posts for a chosen file: the form's session and files[], to the box's data-url; the answer. */
	static String upload(String page, String name, byte[] content) throws Exception {
		// The assertion prints the whole page if no upload box with a data-url is found.
		String url = AttachmentsTest.find(page, "id=\"fileupload\"[^>]* data-url=\"([^\"]+)\"");
		assertNotNull(page, url);
		String b = "----scriptBoundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The header parts are encoded as ISO-8859-1, so each char becomes exactly one byte,
		// matching the raw file bytes written after them.
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"sessionId\"\r\n\r\n" + server.sessionId + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"files[]\"; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		// The content goes in unencoded, so a file holding every byte value reaches the server
		// unchanged.
		body.write(content);
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + url))
				.header("Content-Type", "multipart/form-data; boundary=" + b).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		return client.send(r, HttpResponse.BodyHandlers.ofString()).body();
	}

	/** The save with the fields the script adds for an answered upload (row 1). */
	static String save(String page, String json) throws Exception {
		// The upload's JSON answer carries a numeric id. The save names that id in
		// backgroundFileUpload and in backgroundCrossRef<id>, and gives row 1 its comment and
		// version 1.0.
		String uploadId = AttachmentsTest.find(json, "\"id\":(\\d+)");
		return server.post("page", "com.other.SubmitBug", "mId", AttachmentsTest.find(page, "name=mId value=\"(\\d+)\""), "backgroundFileUpload",
				uploadId, "backgroundCrossRef" + uploadId, "1", "commentBackground1", "chosen", "attachVersionBackground1", "1.0");
	}

	@Test
	public void fileChosenOnTheEditPageIsAttachedOnSave() throws Exception {
		String page = editPage("Chosen file");
		// Every script the edit page references must be served with status 200; count rises once
		// per match.
		Matcher scripts = Pattern.compile("<script src=\"([^\"]+)\"").matcher(page);
		int count = 0;
		for (; scripts.find(); count++)
			assertEquals(scripts.group(1), 200, get(scripts.group(1)).statusCode());
		// Exactly five script tags are expected, so a script added to the page or dropped from it
		// fails here.
		assertEquals(5, count);
		// first holds each byte value from 0 to 255 once; for example, first[200] is (byte) 200,
		// which is -56.
		byte[] first = new byte[256], second = "the second version".getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < first.length; i++)
			first[i] = (byte) i;
		assertTrue(save(page, upload(page, "plan.bin", first)).contains("Updated Issues"));
		// the same name again is a new version of it
		assertTrue(save(page, upload(page, "plan.bin", second)).contains("Updated Issues"));
		String id = AttachmentsTest.find(page, "name=mId value=\"(\\d+)\"");
		// After the second save, the current version holds the second content and the older
		// version holds the first.
		assertArrayEquals(second, download(id, "plan.bin", null));
		assertArrayEquals(first, download(id, "plan.bin", "old"));
	}

	@Test
	public void theAnswersLinksShowAndRemoveTheUpload() throws Exception {
		String page = editPage("Removed upload");
		byte[] content = "dropped".getBytes(StandardCharsets.ISO_8859_1);
		String json = upload(page, "dropped.txt", content);
		// The answer's url serves the uploaded bytes and its delete_url removes them; both need
		// the session appended.
		String url = AttachmentsTest.find(json, "\"url\":\"([^\"]+)\""), deleteUrl = AttachmentsTest.find(json, "\"delete_url\":\"([^\"]+)\"");
		assertArrayEquals(content, get(url + "&sessionId=" + server.sessionId).body());
		String removed = new String(get(deleteUrl + "&sessionId=" + server.sessionId).body(), StandardCharsets.ISO_8859_1);
		// After removal the answer carries no id, and the url then answers 404.
		assertFalse(removed, removed.contains("\"id\""));
		assertEquals(404, get(url + "&sessionId=" + server.sessionId).statusCode());
		// the script drops the removed file's row, so the save posts nothing of it
		String id = AttachmentsTest.find(page, "name=mId value=\"(\\d+)\"");
		// The save carries only the issue id.
		server.post("page", "com.other.SubmitBug", "mId", id);
		assertFalse(server.post("page", "com.other.ModifyBug", "bugId", id).contains("dropped.txt"));
	}

	@Test
	public void aParentThatIsNoIssueIsRefused() throws Exception {
		String parentPage = editPage("Parent"), page = editPage("Child");
		String parent = AttachmentsTest.find(parentPage, "name=mId value=\"(\\d+)\""), id = AttachmentsTest.find(page, "name=mId value=\"(\\d+)\"");
		assertTrue(page.contains("name=\"mParent\""));
		// No issue has the id 999 here, so the save is refused, the message names the id, and the
		// parent field stays empty.
		String refused = server.post("page", "com.other.SubmitBug", "mId", id, "mParent", "999");
		assertTrue(refused, refused.contains("no Issue has the id <i>999</i>"));
		assertTrue(server.post("page", "com.other.ModifyBug", "bugId", id).contains("name=\"mParent\" size=20 class=formInput value=\"\""));
		// A parent that exists is accepted and then shown back in the field.
		assertTrue(server.post("page", "com.other.SubmitBug", "mId", id, "mParent", parent).contains("Updated Issues"));
		assertTrue(server.post("page", "com.other.ModifyBug", "bugId", id).contains("name=\"mParent\" size=20 class=formInput value=\"" + parent + "\""));
	}
}
