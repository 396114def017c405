/*
 * Checks the list export, the CSV import and the document exports of an installed server. Each
 * test posts a form the way the page does and parses what comes back: CSV with ExcelCSVParser, XML
 * with DOM and PDFs with PDFBox. One server is started for the class, and three issues are
 * submitted before any test runs. The tests share these issues, so a test that adds rows compares
 * its counts with a value taken before. The test that logs in as another user puts the saved
 * session back in finally, so later tests post with the first session again.
 */
package com.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import com.Ostermiller.util.ExcelCSVParser;
import com.other.pdf.FitToPD4ml;

/**
 * The list exported as CSV and XML, a CSV import through its check page, the MS Project
 * file, one issue as a Word document and as a PDF, and the list as a PDF; posted as the pages'
 * forms post them, with admin/admin logged in and three issues in the track.
 */
public class ExportImportTest {

	/**
	 * Shared by every test; its sessionId field is the session that upload sends with each form.
	 */
	static FitTestServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.startInstalled();
		// Submitted in this order, the issues get ids 1, 2 and 3; the Word and PDF tests ask for
		// id 2, Paper jam.
		for (String subject : new String[] { "Printer on fire", "Paper jam", "Toner low" }) {
			server.post("page", "com.other.SubmitBug", "mSubject", subject, "mPriority", "2", "mAssignedTo", "admin",
					"mProject", "General", "mDescription", "About " + subject);
		}
	}

	/** The list as the export page's form posts it: Id, Subject and Status ticked. */
	static String export(String format) throws Exception {
		// The three ticked boxes give the columns Id, Subject and Status, in the order the CSV
		// header is asserted to have.
		return server.post("page", "com.other.Export", "format", format, "headings", "on", "Check1", "on", "Check2", "on",
				"Check5", "on");
	}

	static String[][] csvRows(String csv) throws Exception {
		return new ExcelCSVParser(new StringReader(csv.replace("\uFEFF", ""))).getAllValues();
	}

	/** Posts a form with a file in its "upload" field, as a browser posts multipart/form-data. */
	static String upload(String fileName, String content, String... nameValues) throws Exception {
		// nanoTime gives a boundary that is unlikely to appear in the posted content.
		String boundary = "----fit" + System.nanoTime();
		StringBuilder body = new StringBuilder();
		// sessionId is appended as the last name/value pair, so callers pass only the page's own
		// fields, in pairs; an odd count makes fields[i + 1] run past the end of the array.
		String[] fields = new String[nameValues.length + 2];
		System.arraycopy(nameValues, 0, fields, 0, nameValues.length);
		fields[nameValues.length] = "sessionId";
		fields[nameValues.length + 1] = server.sessionId;
		for (int i = 0; i < fields.length; i += 2) {
			body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n");
		}
		// The file part comes last and is sent as text/csv; ofString encodes the whole body as
		// UTF-8.
		body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: text/csv\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n");
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + "/"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}

	static byte[] bytes(String contentType, String... nameValues) throws Exception {
		HttpResponse<byte[]> response = server.postForBytes(nameValues);
		// The header only has to start with the expected type, so a charset suffix still passes; a
		// failure shows the header that was actually sent.
		assertTrue(response.headers().firstValue("Content-Type").orElse(""),
				response.headers().firstValue("Content-Type").orElse("").startsWith(contentType));
		return response.body();
	}

	static String pdfText(byte[] pdf) throws Exception {
		// try-with-resources closes the loaded document once its text has been extracted.
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	@Test
	public void exportsTheListAsCsvAndXml() throws Exception {
		String form = server.post("page", "com.other.AdminDataExport");
		assertTrue(form, form.contains("value=\"com.other.Export\"") && form.contains("name=\"Check2\""));

		String[][] rows = csvRows(export("csv"));
		assertArrayEquals(new String[] { "Id", "Subject", "Status" }, rows[0]);
		// Rows that other tests add appear above this one, so only the last row is pinned.
		assertArrayEquals(new String[] { "1", "Printer on fire", "Open" }, rows[rows.length - 1]); // newest first

		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(export("xml").getBytes(StandardCharsets.ISO_8859_1)));
		// last is the index of the final bug element; the XML must hold as many bugs as the CSV
		// has data rows, and its last bug must match the CSV's last row.
		int last = xml.getElementsByTagName("bug").getLength() - 1;
		assertEquals(rows.length - 1, last + 1);
		assertEquals("Printer on fire", xml.getElementsByTagName("Subject").item(last).getTextContent());
		assertEquals("Open", xml.getElementsByTagName("Status").item(last).getTextContent());
	}

	@Test
	public void importsThreeIssuesAfterTheCheckPage() throws Exception {
		// The second data line has one field under a two-column header, and the check page reports
		// it by line number.
		String check = upload("short.csv", "Description,Subject\n\"Lamp flickers\",\"Lamp\"\n\"No subject given\"\n",
				"page", "com.other.ImportCheck");
		assertTrue(check, check.contains("Line 2 only has 1 fields"));
		int before = csvRows(export("csv")).length;

		check = upload("three.csv", "Subject,Description,Priority\n\"Coffee machine broken\",\"It drips\",1\n"
				+ "\"Window stuck\",\"Will not open\",3\n\"Door squeaks\",\"Needs oil\",4\n", "page", "com.other.ImportCheck");
		assertTrue(check, check.contains("Lines [4] , Fields [3]") && check.contains("value=\"com.other.ImportConfirm\""));
		assertEquals(before, csvRows(export("csv")).length); // the check writes nothing

		// ImportConfirm is posted without the file, so the rows it adds must come from the earlier
		// check; the export then has exactly three more rows.
		String done = server.post("page", "com.other.ImportConfirm");
		assertTrue(done, done.contains("Adding row [3] ->"));
		String[][] rows = csvRows(export("csv"));
		assertEquals(before + 3, rows.length);
		// rows[1] is the newest issue, which is the last imported line, Door squeaks.
		assertEquals("Door squeaks", rows[1][1]);
	}

	@Test
	public void aUserWhoIsNoAdminCanNeitherExportNorImport() throws Exception {
		server.post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "bob", "value", "pw", "confirm", "pw",
				"userType", "normal");
		// The admin session is kept so that finally can restore server.sessionId after bob's
		// login, whether or not an assertion fails.
		String adminSession = server.sessionId;
		try {
			server.login("bob", "pw");
			int before = csvRows(export("csv")).length;
			String page = server.post("page", "com.other.AdminDataExport");
			assertTrue(page, page.contains("You do not have permission"));
			page = upload("one.csv", "Subject\n\"Sneaked in\"\n", "page", "com.other.ImportCheck");
			assertTrue(page, page.contains("You do not have permission"));
			page = server.post("page", "com.other.ImportConfirm");
			assertTrue(page, page.contains("You do not have permission"));
			// The row count is unchanged, so neither refused import added an issue.
			assertEquals(before, csvRows(export("csv")).length);
		} finally {
			server.sessionId = adminSession;
		}
	}

	@Test
	public void exportsTheMsProjectFile() throws Exception {
		// Maps issue field 1 to the MS Project column Text1, which then appears in the task header
		// line.
		server.post("page", "com.other.AdminMSProject", "add", "Add", "fitField", "1", "projectField", "Text1");
		String mpx = server.post("page", "com.other.AdminMSProject", "export", "1");
		// The output is MPX text with CRLF line ends; the 60 line lists the task columns in order,
		// Text1 included.
		assertTrue(mpx, mpx.startsWith("MPX,") && mpx.contains("\r\n60,ID,Unique ID,OutlineLevel,Text1,Name,Duration\r\n"));
		// A task line for Paper jam with two numeric ids, outline level 1, 2 in the Text1 column
		// and a one-day duration.
		Matcher m = Pattern.compile("\r\n70,\\d+,\\d+,1,2,Paper jam,1d\r\n").matcher(mpx);
		assertTrue(mpx, m.find());
	}

	@Test
	public void getsOneIssueAsWordAndAsPdf() throws Exception {
		// The Word export is read as ISO-8859-1, so each byte maps to one char and the substring
		// checks see the raw bytes.
		String word = new String(bytes("application/msword", "page", "com.other.ViewBug", "bugId", "2", "exportBugDetailsToWord", "1"),
				StandardCharsets.ISO_8859_1);
		assertTrue(word, word.contains("Paper jam") && word.contains("About Paper jam") && !word.contains("<SUB "));

		String text = pdfText(bytes("application/pdf", "page", "com.other.ViewBug", "bugId", "2", "viewBugDetailsAsPdf", "1"));
		assertTrue(text, text.contains("Subject: Paper jam") && text.contains("About Paper jam"));
	}

	@Test
	public void getsTheListAsPdf() throws Exception {
		String text = pdfText(bytes("application/pdf", "page", "com.other.MainMenu", "mainMenuAsPdf", "1"));
		assertTrue(text, text.contains("Printer on fire") && text.contains("Paper jam") && text.contains("Toner low"));
		assertTrue(text, !text.contains("{")); // the list's style block is not printed as text
	}

	@Test
	public void pdfReadsStylesheetsAndImagesAsTheServerServesThem() throws Exception {
		// An 8x8 PNG, all black because a new TYPE_INT_RGB image has only zero pixels, is written
		// as logo.png in the server's folder so that both img paths can find it.
		ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png",
				new File(server.dir, "logo.png"));
		String page = "<html><head><link rel=stylesheet href=\"/" + BugTrack.getRevisionPrefix()
				+ "stylesheets/megaNav/blueNav.css\"></head><body><div class=menubar>Menu</div>"
				+ "<img src=\"logo.png\"><img src=\"/" + BugTrack.getRevisionPrefix() + "logo.png\"></body></html>";
		// doConversion renders the HTML directly with a fresh Request instead of posting a server
		// page; its result is loaded as PDF bytes.
		try (PDDocument doc = Loader.loadPDF(FitToPD4ml.doConversion(new Request(), page))) {
			int images = 0;
			// Counts the XObjects of the first page; both img tags must resolve to an image.
			for (org.apache.pdfbox.cos.COSName name : doc.getPage(0).getResources().getXObjectNames()) images++;
			assertEquals(2, images);
			// the stylesheet's menubar background (#336699) is painted
			String drawn = new String(doc.getPage(0).getContents().readAllBytes(), StandardCharsets.ISO_8859_1);
			// rg is the PDF operator that sets the fill colour from three components between 0 and
			// 1: 0x33/255 = 0.2, 0x66/255 = 0.4 and 0x99/255 = 0.6.
			assertTrue(drawn, drawn.contains("0.2 0.4 0.6 rg"));
		}
	}
}
