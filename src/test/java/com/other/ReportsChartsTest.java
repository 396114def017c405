/*
 * Builds one logged-in admin session over a server whose settings send metrics to a loopback
 * listener and open the dashboard at login, then submits twelve issues and updates the first six.
 * Every test then posts forms through post, which adds the session id and a fresh rand value to
 * each form. The tests read the resulting report, chart, dashboard, calendar and metrics pages.
 * Image sources are pulled from the HTML by image and fetched as bytes. The tests share the
 * session and the issues, and the empty-report test puts the default filter back so the others
 * still see every issue.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reports, charts, the dashboard, the calendar and metrics, tried on a track with a dozen issues
 * (6 Open, 4 In Progress, 2 Closed), in one session. The settings made before the first start send
 * metrics to this machine and open the dashboard at login.
 */
public class ReportsChartsTest {

	static FitTestServer server;
	/**
	 * Listens on loopback port 2003 for the metrics the server sends; it is opened before the
	 * server starts so the port is already taken and waiting.
	 */
	static ServerSocket graphite;
	static String firstPage, sid;
	/**
	 * The rand value for the next form; withSession post-increments it so each post carries a new
	 * one, starting at 1000.
	 */
	static int rand = 1000;

	@BeforeClass
	public static void startServer() throws Exception {
		// metrics go to the Graphite host named in server.cfg: this machine
		graphite = new ServerSocket(2003, 5, InetAddress.getLoopbackAddress());
		Properties cfg = new Properties();
		cfg.put("com.other.GraphiteHostname", "127.0.0.1");
		cfg.put("loginToDashboard", "1");
		server = FitTestServer.startInstalledOver(cfg);
		firstPage = server.login("admin", "admin");
		// The session id may be negative, hence the optional minus sign.
		Matcher m = Pattern.compile("sessionId=(-?[0-9]+)").matcher(firstPage);
		assertTrue(firstPage, m.find());
		sid = m.group(1);
		// Without mId each post makes a new issue, giving subjects Issue1 to Issue12.
		for (int i = 1; i <= 12; i++)
			post(sid, "page", "com.other.SubmitBug", "mSubject", "Issue" + i, "mDescription", "text " + i, "mProject", "General");
		// Posting again with mId 1 to 6 updates those issues: 1 and 2 become Closed and 3 to 6 In
		// Progress. That leaves 6 Open (7 to 12), 4 In Progress and 2 Closed.
		for (int i = 1; i <= 6; i++)
			post(sid, "page", "com.other.SubmitBug", "mId", "" + i, "mSubject", "Issue" + i, "mDescription", "more",
					"mProject", "General", "mStatus", i <= 2 ? "Closed" : "In Progress");
	}

	@AfterClass
	public static void close() throws Exception {
		graphite.close();
	}

	/** Posts a form of the session as the page's form would (with its rand field). */
	static String post(String sid, String... nameValues) throws Exception {
		return server.post(withSession(sid, nameValues));
	}

	static String[] withSession(String sid, String... nameValues) {
		// Four slots come first for the session pair and the rand pair. For example, a call with
		// one name and value gives six entries: sessionId, sid, rand, 1000, name, value.
		String[] all = new String[nameValues.length + 4];
		all[0] = "sessionId";
		all[1] = sid;
		all[2] = "rand";
		all[3] = "" + (rand++);
		System.arraycopy(nameValues, 0, all, 4, nameValues.length);
		return all;
	}

	static HttpResponse<byte[]> image(String page, String src) throws Exception {
		// The match is case-insensitive so both src and SRC attributes are found, and
		// Pattern.quote makes the dots in the page's class name literal.
		Matcher m = Pattern.compile("(?i)src=\"(/\\?[^\"]*" + Pattern.quote(page) + "[^\"]*)\"").matcher(src);
		assertTrue(src, m.find());
		// The src was taken from HTML, so &amp; is turned back into & before the URL is requested.
		HttpRequest get = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + m.group(1).replace("&amp;", "&"))).build();
		return HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofByteArray());
	}

	static String report(String sid, String... more) throws Exception {
		// These fields set two columns, grouping by field 5 and a visible title; any extra fields
		// the caller passes follow them.
		String[] fields = { "page", "com.other.Report", "Check1", "on", "Check2", "on", "heading1", "5", "showReportTitle", "on",
				"reportName", "Issues by status" };
		String[] all = new String[fields.length + more.length];
		System.arraycopy(fields, 0, all, 0, fields.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		return post(sid, all);
	}

	static int count(String text, String what) {
		int n = 0;
		// The search resumes one character past each match, so overlapping matches count too: "aa"
		// occurs twice in "aaa".
		for (int i = text.indexOf(what); i >= 0; i = text.indexOf(what, i + 1))
			n++;
		return n;
	}

	@Test
	public void listReportGroupsTheIssuesByStatus() throws Exception {
		String page = report(sid);
		assertTrue(page, page.contains("<h2>Issues by status</h2>"));
		assertTrue(page, page.contains("reportheader1>Open<") && page.contains("reportheader1>In Progress<"));
		assertTrue(page, page.contains(">Issue12<") && page.contains(">Issue3<"));
		// The closing < keeps this from matching Issue10 to Issue12.
		assertFalse(page, page.contains(">Issue1<")); // closed ones are hidden by the default filter
		assertFalse(page, page.contains("<SUB "));
	}

	@Test
	public void statusChangesReportCountsTheMonthsNewIssues() throws Exception {
		String month = new SimpleDateFormat("MM/yyyy").format(new Date());
		String page = post(sid, "page", "com.other.reports.StatusChanges", "datepicker", month, "span", "Monthly",
				"headingSelection", "5", "grouping", "9", "groupingValues", "General", "fieldSelection", "2");
		assertTrue(page, page.contains("Summary Report (Monthly)"));
		// All twelve issues were made this month in project General.
		assertTrue(page, page.contains("General</td><td class=center>12</td>"));
		assertTrue(page, page.contains("Issue7"));
	}

	@Test
	public void phishingStatusReportGroupsByTheChosenField() throws Exception {
		String page = post(sid, "page", "com.other.Report", "customReport", "com.other.reports.PhishingStatusReport",
				"srGroupingField", "5", "runReport", "Run");
		// These counts come from the setup: six issues left Open, four moved to In Progress.
		assertTrue(page, page.contains("<td></td><td>Open</td><td>6</td>"));
		assertTrue(page, page.contains("<td></td><td>In Progress</td><td>4</td>"));
	}

	@Test
	public void pieChartOfIssuesByStatusIsAGif() throws Exception {
		String page = post(sid, "page", "com.other.DrawChart", "action", "add", "choice1", "5", "choice2", "5", "choice3", "1",
				"cWidth", "500", "cHeight", "400");
		HttpResponse<byte[]> gif = image("com.other.Chart", page);
		assertEquals("image/gif", gif.headers().firstValue("Content-Type").orElse(""));
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(gif.body()));
		assertNotNull(picture);
		// The image size follows cWidth and cHeight from the posted form.
		assertEquals(500, picture.getWidth());
		assertEquals(400, picture.getHeight());
	}

	@Test
	public void barChartOfIssuesByStatusIsAPng() throws Exception {
		String page = report(sid, "chart1Type", "bar", "chart1ShowValue", "on");
		HttpResponse<byte[]> png = image("com.other.JFreeReportChart", page);
		assertEquals("image/png", png.headers().firstValue("Content-Type").orElse(""));
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(png.body()));
		assertNotNull(picture);
		assertEquals(400, picture.getWidth());
	}

	@Test
	public void loginOpensTheDashboardWithItsComponents() throws Exception {
		assertTrue(firstPage, firstPage.contains("<title>FIT - Dashboard</title>")); // loginToDashboard
		String page = post(sid, "page", "com.other.Dashboard");
		assertTrue(page, count(page, "class=\"dashboardComponent") >= 2);
		assertTrue(page, page.contains("Issue12")); // the issue list
		assertTrue(page, page.contains("In Progress")); // the summary by status
		assertFalse(page, page.contains("<SUB "));
	}

	@Test
	public void calendarListsTheEventsOfTheMonth() throws Exception {
		// a date field, the issue's date in it, and the track's calendar set to that field (id + 100)
		post(sid, "page", "com.other.AdminField", "action", "add", "add", "Add", "key", "Due", "type", "5");
		// The 15th of the current month, so the event falls inside the month the calendar is asked
		// for below.
		String day = new SimpleDateFormat("yyyy/MM/15").format(new Date());
		// The Due field added above is expected to be field 1, which is why the value goes in
		// field1 and the calendar setting is 101.
		post(sid, "page", "com.other.SubmitBug", "mId", "7", "mSubject", "Issue7", "mDescription", "due", "mProject", "General",
				"field1", day);
		post(sid, "page", "com.other.AdminServer", "Submit", "Submit", "propTrack", "0", "propName", "calendarDateField",
				"propValue", "101");
		String month = new SimpleDateFormat("yyyy-MM").format(new Date());
		String page = server.get("/?sessionId=" + sid + "&page=com.other.FullCalendar&month=" + month);
		assertTrue(page, page.contains("start: '" + month + "-15'"));
		assertTrue(page, page.contains("id: '7'"));
		// Only issue 7 has a date, so exactly one event may be listed.
		assertEquals(page, 1, count(page, "start: '"));
	}

	@Test
	public void metricsPageCountsAndGraphiteReceives() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
		// One day is 86,400,000 ms, so the range runs from two days before to two days after now
		// and covers the issues made at setup.
		long day = 24L * 3600 * 1000;
		String page = post(sid, "page", "com.other.Metrics", "runMetrics", "1",
				"metricStartingDate", f.format(new Date(System.currentTimeMillis() - 2 * day)),
				"metricEndingDate", f.format(new Date(System.currentTimeMillis() + 2 * day)));
		// Tags become spaces, so a label and its count in separate cells end up separated by
		// whitespace for the regex.
		String text = page.replaceAll("<[^>]*>", " ");
		assertTrue(text, text.matches("(?s).*::Open\\s+\\d+.*"));
		// the reporter sends once a minute
		graphite.setSoTimeout(100000);
		try (Socket s = graphite.accept()) {
			String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			assertTrue(line, line.startsWith("fit."));
		}
	}

	@Test
	public void reportWithNoIssueMatchingIsEmpty() throws Exception {
		post(sid, "page", "com.other.FilterBugs", "mSubject", "NoSuchIssue");
		String page = report(sid);
		// The filter is reset before the assertions, so a failing assertion still leaves the
		// shared session with the default filter.
		post(sid, "page", "com.other.FilterBugs"); // back to the default filter
		assertTrue(page, page.contains("<h2>Issues by status</h2>"));
		// As a substring, Issue1 also covers Issue10 to Issue12, so this checks that no issue from
		// 1 or 10 to 12 is listed.
		assertFalse(page, page.contains("Issue1"));
		assertFalse(page, page.contains("class=error><b>"));
		assertFalse(page, page.contains("reportheader1"));
	}

	@Test
	public void listReportWithNoColumnsWarns() throws Exception {
		// No Check fields are sent, so the report has no columns.
		String page = post(sid, "page", "com.other.Report", "heading1", "5", "reportName", "No columns");
		assertTrue(page, page.contains("You have no columns selected"));
		assertFalse(page, page.contains("reportheader1"));
	}
}
