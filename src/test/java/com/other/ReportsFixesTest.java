/*
 * Runs one logged-in admin session over a server that opens the dashboard at login and holds four
 * issues, with Delta moved to In Progress. The tests share that session and those issues. Each
 * test posts forms and then reads the pages with find, which returns the first capture group of a
 * regex or fails with the page. The checks cover two report sort orders, a saved report reloaded
 * from storage, the pixel colours of the summary pie, and the dashboard calendar after a fresh
 * login. The last test makes sure a class that is not a report is never instantiated.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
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

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report's sort order, the main menu's summary charts and the dashboard's calendar, on a track
 * of four issues (Delta In Progress; Alpha, Charlie, Bravo Open). Login opens the dashboard.
 */
public class ReportsFixesTest {

	static FitTestServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		Properties cfg = new Properties();
		cfg.put("loginToDashboard", "1");
		server = FitTestServer.startInstalledOver(cfg);
		server.login("admin", "admin");
		// Delta is submitted first, so it is issue 1, the one the next post moves to In Progress.
		for (String subject : new String[] { "Delta", "Alpha", "Charlie", "Bravo" })
			server.post("page", "com.other.SubmitBug", "mSubject", subject, "mDescription", "text", "mProject", "General");
		server.post("page", "com.other.SubmitBug", "mId", "1", "mSubject", "Delta", "mDescription", "more", "mProject", "General",
				"mStatus", "In Progress");
	}

	static String find(String regex, String page) {
		// DOTALL lets .*? span the line breaks inside a select or a form.
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(page);
		assertTrue(regex + " in " + page, m.find());
		return m.group(1);
	}

	@Test
	public void reportSortsBySubjectInTheChosenOrder() throws Exception {
		String form = server.get("/?page=com.other.SelectReport");
		assertTrue(form, find("<select name=sort1>(.*?)</select>", form).contains("<option value=\"2\">Subject"));
		// the order box beside "Sort by 1", as the page names it
		String order = find("<select name=sort1>.*?</select> <select name=(\\w+)>", form);
		// Order value 0 must list the subjects ascending and 1 descending; each expected string
		// keeps the trailing space the loop below adds.
		for (String[] run : new String[][] { { "0", "Alpha Bravo Charlie Delta " }, { "1", "Delta Charlie Bravo Alpha " } }) {
			String page = server.post("page", "com.other.Report", "heading1", "0", "Check1", "on", "Check2", "on", "sort1", "2",
					order, run[0], "runReport", "Run");
			String subjects = "";
			// Subjects are collected in the order they appear on the page, each followed by a
			// space.
			for (Matcher m = Pattern.compile(">(Alpha|Bravo|Charlie|Delta)<").matcher(page); m.find();)
				subjects += m.group(1) + " ";
			assertEquals(page, run[1], subjects);
		}
	}

	@Test
	public void aSavedReportKeepsItsTitleDateAndChildrenSettings() throws Exception {
		// title and date unticked, show children ticked; the saved report is loaded back as a restart does
		server.post("page", "com.other.Report", "heading1", "0", "heading2", "0", "heading3", "0", "sort1", "0", "sort2", "0",
				"Check1", "on", "showChildren", "on", "reportName", "Settings", "SaveReport", "Save");
		BugManager bm = ContextManager.getBugManager(0);
		long id = bm.getReport("admin", "Settings").mReportId;
		// The report is loaded again from its storage and added back, so the edit form shows the
		// stored settings rather than the ones kept in memory.
		bm.addReport(bm.mRepStorageHelper.loadRep(id));
		String form = server.post("page", "com.other.Report", "edit", "Edit", "rs", "" + id);
		// An empty attribute group means the box is rendered without CHECKED.
		assertEquals("", find("<input type=checkbox name=showReportTitle ([^>]*)>", form));
		assertEquals("", find("<input type=checkbox name=showReportDate ([^>]*)>", form));
		assertEquals(" CHECKED", find("<input type=checkbox name=showChildren ([^>]*)>", form));
	}

	@Test
	public void summaryPieShowsTheStatusesInTheirRatio() throws Exception {
		String menu = server.post("page", "com.other.MainMenu");
		String form = find("(<select name=mainMenuFunctionSelect>.*?</form>)", menu);
		assertTrue(form, form.contains("<option value=\"showSummary\">"));
		// The rand value is copied from the menu's own form, as the browser would send it.
		String page = server.post("page", "com.other.MenuRedirect", "rand", find("name=rand value=\"(\\d+)\"", menu),
				"mainMenuFunctionSelect", "showSummary");
		// reverse=1 with chartType=pie selects the chart by status.
		String src = find("SRC=\"(/\\?[^\"]*JFreeReportChart[^\"]*chartType=pie&reverse=1)\"", page); // by status
		HttpRequest get = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + src.replace("&amp;", "&"))).build();
		BufferedImage pie = ImageIO.read(new ByteArrayInputStream(HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofByteArray()).body()));
		// the first slice is drawn red (In Progress: 1 issue), the second blue (Open: 3)
		int red = 0, blue = 0;
		for (int x = 0; x < pie.getWidth(); x++)
			for (int y = 0; y < pie.getHeight(); y++) {
				// The mask drops the alpha byte so only the RGB value is compared.
				int rgb = pie.getRGB(x, y) & 0xFFFFFF;
				red += (rgb == 0xFF5555) ? 1 : 0;
				blue += (rgb == 0x5555FF) ? 1 : 0;
			}
		// With 3 Open and 1 In Progress, the blue area should be about three times the red. For
		// example, 1500 red pixels need between 4050 and 4950 blue pixels; the red > 1000 check
		// makes sure a real slice was drawn.
		assertTrue(red + " " + blue, red > 1000 && Math.abs(blue / (double) red - 3) < 0.3);
	}

	@Test
	public void dashboardCalendarListsTheDatedIssues() throws Exception {
		// a date field and a title field, their values on one issue, the track's calendar set to them (id + 100)
		server.post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Due", "type", "5");
		server.post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Event", "type", "1");
		Date day = new Date();
		server.post("page", "com.other.SubmitBug", "mId", "2", "mSubject", "Alpha", "mDescription", "due", "mProject", "General",
				"field1", new SimpleDateFormat("yyyy/MM/dd").format(day), "field2", "Alpha's meeting");
		server.post("page", "com.other.AdminServer", "Submit", "Submit", "propTrack", "0", "propName", "calendarDateField", "propValue", "101");
		server.post("page", "com.other.AdminServer", "Submit", "Submit", "propTrack", "0", "propName", "calendarTitleField", "propValue", "102");
		// Logging out and in again builds a new dashboard, which reads the calendar settings just
		// saved.
		server.get("/?page=com.other.Logout");
		String page = server.login("admin", "admin");
		assertTrue(page, page.contains("<title>FIT - Dashboard</title>"));
		String events = find("var calendar = \\{(.*?)\\};", page);
		// The apostrophe is escaped inside the JavaScript string.
		assertTrue(events, events.contains("title: 'Alpha\\'s meeting',\n  start: '" + new SimpleDateFormat("yyyy-MM-dd").format(day) + "'"));
		assertEquals(events, 1, events.split("title: ").length - 1);
	}

	/** A class the report page may be asked for that is not a report; it counts its instances. */
	public static class NotAReport {
		/**
		 * Counts constructor calls across the class, so any instantiation shows up.
		 */
		static int made;

		public NotAReport() {
			made++;
		}
	}

	@Test
	public void aCustomReportThatIsNoReportIsNotMade() throws Exception {
		server.login("admin", "admin");
		server.post("page", "com.other.Report", "customReport", NotAReport.class.getName(),
				"heading1", "0", "Check1", "on", "runReport", "Run");
		// A count of zero shows the report page never built the class.
		assertEquals(0, NotAReport.made);
	}
}
