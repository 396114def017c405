/*
 * Drives one installed FitTestServer, started once for the class, through HTTP gets and posts, and
 * checks the returned HTML by substring and regex. The tests run in name order because a1 stores
 * the new track's id in the static field track, which a3 reads. Issues are made with create, which
 * posts the issue form and scrapes the new id with find. find fails the test and prints the whole
 * page when its pattern does not match, so a changed page layout shows up as an assertion carrying
 * the page text.
 */
package com.other;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A track made on Admin → Tracks, a refused relation, the relationship picker
 * of the issue page (the new track's field relating it to track 0) and the ESA risk register
 * (ESARISKMGR set among the server settings, as its code reads it). The picker test uses the first
 * test's track.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TracksPickerTest {

	/**
	 * Shared by every test; started once in startServer and never stopped in this class.
	 */
	static FitTestServer server;
	/**
	 * Id text of the track made by a1, such as "1"; it stays null if a1 failed before the id was
	 * read.
	 */
	static String track;

	@BeforeClass
	public static void startServer() throws Exception {
		server = FitTestServer.startInstalled();
	}

	/**
	 * Returns group 1 of the first match, so every regex passed here needs a capturing group;
	 * &amp; is unescaped so a scraped href can be requested as it stands, e.g. "/?a=1&amp;b=2"
	 * becomes "/?a=1&b=2".
	 */
	static String find(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue(page, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	/**
	 * Posts the SubmitBug form with priority 1, assignee admin and project General, and returns
	 * the number that follows "Created Issue:</B>" on the answer page.
	 */
	static String create(String context, String subject, String... more) throws Exception {
		String[] fields = { "page", "com.other.SubmitBug", "CONTEXT", context, "mSubject", subject, "mPriority", "1",
				"mAssignedTo", "admin", "mProject", "General", "mDescription", "About " + subject };
		// copyOf pads the array with nulls, which arraycopy then fills with the extra name/value
		// pairs, such as "field1" and an issue id.
		String[] all = java.util.Arrays.copyOf(fields, fields.length + more.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		return find(server.post(all), "Created Issue:</B> (\\d+)");
	}

	@Test
	public void a1NewTrackShowsItsFieldsTakesAnIssueAndIsRelated() throws Exception {
		// Follows the AdminContext link scraped from the admin menu, so a missing link fails here
		// before any track is made.
		server.get(find(server.get("/?page=com.other.AdminMenu"), "href=\"(/[^\"]*page=com.other.AdminContext)\""));
		String page = server.post("page", "com.other.AdminContext", "contextTitle", "Second", "template",
				"issuetracktemplate.jar", "users", "1", "createContext", "Create track");
		assertTrue(page, page.contains("Track Created Successfully"));
		// The id is the number in front of ":Second" in the track table cell.
		track = find(page, "(\\d+):Second</TD>");
		// Makes track 0 the parent of the new track; the next assert looks for that row in the
		// relations table.
		page = server.post("page", "com.other.AdminContext", "parentTrack", "0", "childTrack", track, "addParentChild", "Add");
		assertTrue(page, page.contains("<TD>0:Issue</TD><TD>" + track + ":Second</TD>"));

		// the new track is seen after logging in again: its tab, then its New Issue link
		page = server.get(find(server.login("admin", "admin"), "HREF=\"(/[^\"]*SwitchContext&CONTEXT=" + track + ")\""));
		// Follows the New Issue link that carries the new track's CONTEXT.
		page = server.get(find(page, "href=\"(/[^\"]*CONTEXT=" + track + "&page=com.other.NewBug)\""));
		assertTrue(page, page.contains("name=\"mSubject\"") && page.contains("<span class=labelnowrap>Issue</span>"));
		// The issue is created in the new track, so viewing it needs that same CONTEXT.
		String id = create(track, "Child one");
		assertTrue(server.get("/?page=com.other.ViewBug&CONTEXT=" + track + "&bugId=" + id).contains("Child one"));
	}

	@Test
	public void a2RefusedRelationShowsItsMessage() throws Exception {
		String page = server.get("/?page=com.other.AdminContext&CONTEXT=0");
		assertTrue(page, page.contains("<select name=parentTrack>") && page.contains("<select name=childTrack>"));
		// Parent and child are both track 0, a relation the page must refuse with its error div.
		page = server.post("page", "com.other.AdminContext", "CONTEXT", "0", "parentTrack", "0", "childTrack", "0",
				"addParentChild", "Add");
		assertTrue(page, page.contains("<div class=error>Invalid child or parent track</div>"));
	}

	@Test
	public void a3PickerPicksARelatedIssueFromTheIssuePage() throws Exception {
		// Fails at once if a1 did not run first or failed before setting track.
		assertNotNull(track);
		// A second issue that does not match "toner", so the answer's count of [1] shows the
		// search picked out Toner low alone.
		create("0", "Printer fire");
		String toner = create("0", "Toner low");
		String page = server.get("/?page=com.other.NewBug&CONTEXT=" + track);
		assertTrue(page, page.contains("onclick=\"pickRel('relPicker1');\" id=\"relPickerLink1\">Select</button>"));
		assertTrue(page, page.contains("var helperArray1=[];") && page.contains("value=\"Done\""));
		// The picker functions live in the script served by FitJavaScript, not in the page itself.
		String script = server.get(find(page, "<script type=\"text/javascript\" src=\"(/[^\"]*page=com.other.FitJavaScript)\">"));
		assertTrue(script, script.contains("function pickRel(") && script.contains("function selectRel(")
				&& script.contains("function pickerSearchAll(") && script.contains("'com.other.PickSearchAll'"));

		// Search All for "toner", as pickerSearchAll asks, then the picked id in field1, as selectRel puts it
		String answer = server.get("/?CONTEXT=" + track + "&page=com.other.PickSearchAll&ajax=1&field=1&search=toner");
		// The answer is script text, so the quotes around toner arrive escaped: the page holds [1]
		// found for \"toner\".
		assertTrue(answer, answer.contains("[1] found for \\\"toner\\\"") && answer.contains("elOptNew.value = '" + toner + "'"));
		// Submits field1 with the picked id, the value selectRel puts there.
		String id = create(track, "Needs toner", "field1", toner);
		// The new issue's view shows the subject of the issue it relates to.
		assertTrue(server.get("/?page=com.other.ViewBug&CONTEXT=" + track + "&bugId=" + id).contains("Toner low"));
	}

	@Test
	public void a4RiskRegisterListsTheRisks() throws Exception {
		// Two fields of type 11 with riskmgr custom classes, Likely and then Impact, added on
		// track 0 before any risk is created.
		server.post("page", "com.other.AdminField", "CONTEXT", "0", "action", "add", "add", "Save", "key", "Likely", "type",
				"11", "customClass", "com.other.riskmgr.LikelihoodSelectCustomUserField");
		server.post("page", "com.other.AdminField", "CONTEXT", "0", "action", "add", "add", "Save", "key", "Impact", "type",
				"11", "customClass", "com.other.riskmgr.ImpactSelectCustomUserField");
		// the ESA switch, in server.cfg as the admin pages store a setting
		ProfilePagesTest.setServerProperty("ESARISKMGR", "1");
		// Its id is kept to match the Risk ID line of the report.
		String a = create("0", "Supplier late");
		create("0", "Budget cut");
		String page = server.get("/?page=com.other.SelectReport&CONTEXT=0");
		assertTrue(page, page.contains("value=selroria.custom.esa.reports.RiskRegisterReport"));
		// Runs the ESA report by its class name with its title shown.
		page = server.post("page", "com.other.Report", "CONTEXT", "0", "customReport",
				"selroria.custom.esa.reports.RiskRegisterReport", "showReportTitle", "on");
		assertTrue(page, page.contains("<b>Risk ID</b>: " + a + " &nbsp; <b>Risk Title</b>: Supplier late"));
		assertTrue(page, page.contains("<b>Risk Title</b>: Budget cut"));
		assertFalse(page, page.contains("<SUB "));
	}
}
