/*
 * Runs the customers' command-line programs as separate processes through ProgramsTest's run,
 * write and read helpers, with ProgramsTest.dir as the working folder. Inputs are files written
 * there beforehand or pages served by a local HttpServer whose address reaches the program through
 * a system property. The tests check the console output and the files the programs leave behind.
 * runLobbyTool serves one organization's registrations plus optional extra detail tables, so the
 * last two tests can vary only those parts.
 */
package com.other;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The customers' command-line programs, run as processes in the test folder the way ProgramsTest
 * runs the others (its run/write/read helpers).
 */
public class CustomProgramsTest {

	@Test
	public void archivedIssuesOf2009AreSortedByTheOverrideField() throws Exception {
		// The server is needed only to define the custom fields through its admin page.
		FitTestServer server = FitTestServer.startInstalled();
		// the program reads user field 4 of the archived issues (b<id>.old)
		for (String key : new String[] { "Region", "Site", "Buyer", "Override" })
			server.post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", key, "type", "1");
		// The template fills in a timestamp, then a number and a value for the user-field section.
		String entry = "[\nv1.1\nadmin\n%d\nOpen\nadmin\n0\nUSERFIELDS:\n1\n4\n%d\n%s\n";
		ProgramsTest.write("b1.old", "Id: 1\nSubject: One\n" + String.format(entry, 1243814400000L, 8, "McKesson"));
		ProgramsTest.write("b2.old", "Id: 2\nSubject: Two\n" + String.format(entry, 1243814400000L, 4, "Acme"));
		// Issues 1 and 2 share a timestamp and issue 3 has a later one. Issues 1 and 3 carry the
		// same number and value, issue 2 different ones.
		ProgramsTest.write("b3.old", "Id: 3\nSubject: Three\n" + String.format(entry, 1300000000000L, 8, "McKesson"));
		String out = ProgramsTest.run("selroria.custom.hmi.SortMcKesson2009");
		assertTrue(out, out.contains("Bug : 1 matches"));
		assertTrue(out, out.contains("Bug : 2 does not match : Acme"));
		// Issue 1 matches, issue 2 is reported along with its value, and issue 3 must not appear
		// at all.
		assertFalse(out, out.contains("Bug : 3"));
	}

	@Test
	public void auditProgramPrintsItsDraws() throws Exception {
		String out = ProgramsTest.run("selroria.custom.anritsu.AssignAuditTickets");
		// Only the START prefix and at least one line beginning with "1:" are checked.
		assertTrue(out, out.startsWith("START") && out.contains("\n1:"));
	}

	@Test
	public void theAutoExportEventMovesTheSevenDayExport() throws Exception {
		// the file the seven-day export event writes, then the auto-export event's hookup
		ProgramsTest.write("anritsu-export7.csv", "\"Id\"\n1\n");
		// Called directly with null and 0, in this JVM rather than as a process.
		selroria.custom.anritsu.ValidationData.moveExportFile(null, 0);
		File moved = new File(ProgramsTest.dir, "export.csv");
		// Polls up to 100 times at 100 ms, about 10 seconds, because the moved file may appear
		// after the call returns.
		for (int i = 0; i < 100 && !moved.exists(); i++) Thread.sleep(100);
		assertTrue(moved.exists() && ProgramsTest.read("export.csv").equals("\"Id\"\n1\n"));
	}

	@Test
	public void lobbyRegistrationsServedHereBecomeCsvFiles() throws Exception {
		String list = """
				<table><tr><td>Recent activity</td></tr></table>
				<table><tr><td>Registrations</td><td>Activity Description</td></tr><tr><td>Name</td></tr>
				<tr><td>1</td><td>Helpful Society</td><td>2009-05-01</td><td><a href="detail.html">view</a></td></tr></table>""";
		String detail = """
				<table><tr><td>Organization:</td><td>Helpful Society</td></tr><tr><td>Name change history</td><td></td></tr>
				<tr><td>Responsible Officer:</td><td>Pat Lee</td></tr><tr><td>Position Title:</td><td>Director</td></tr><tr><td>Active from:</td><td>2009-05-01</td></tr></table>
				<table><tr><td>A. Organization Information</td></tr><tr><td>Organization:</td><td>3 Elm St</td></tr>
				<tr><td>Telephone number:</td><td>555-0100</td></tr></table>
				<table><tr><td>Lobbying Activity Information</td></tr>
				<tr><td>Federal departments or organizations which have been or will be communicated with during the course of the undertaking:</td><td>Health Canada</td></tr>
				<tr><td>Communication techniques that have been used or are expected to be used in the course of the undertaking:</td><td>Meetings</td></tr>
				<tr><td>Information about Subject matter:</td><td>Health</td></tr></table>""";
		// Port 0 takes a free port, which is read back below to build the URL.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> {
			// Any path ending in detail.html gets the detail page. Every other path, the listing
			// included, gets the list.
			byte[] body = (ex.getRequestURI().getPath().endsWith("detail.html") ? detail : list).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/html");
			// The declared length is the UTF-8 byte count, so the whole body is sent.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		site.start();
		try {
			// The output folder is created before the run.
			new File(ProgramsTest.dir, "scripts/lobby").mkdirs();
			String out = ProgramsTest.run("selroria.custom.lobbyists.LobbyDataRetrievalTool",
					"-Dlobby.url=http://127.0.0.1:" + site.getAddress().getPort() + "/list.html");
			assertTrue(out, out.contains("2 - Doing : Helpful Society") && out.contains("Done!"));
		} finally {
			site.stop(0);
		}
		// The hyphenated dates in the pages come out with slashes in all three CSV files.
		assertTrue(ProgramsTest.read("scripts/lobby/lobbyists.csv").contains("In-House,Pat Lee,,2009/05/01,Director,3 Elm St,555-0100"));
		assertTrue(ProgramsTest.read("scripts/lobby/orgs.csv").contains("101,1001,Helpful Society,3 Elm St,Organization"));
		assertTrue(ProgramsTest.read("scripts/lobby/activities.csv").contains("1,1001,Health Canada,Meetings,2009/05/01"));
	}

	@Test
	public void eachGovernmentFundingRowBecomesOneFundingRecord() throws Exception {
		// Amounts carry a dollar sign and a thousands comma.
		String funding = """
				<table><tr><td>List of Government Funding</td><td></td><td></td></tr><tr><td>Institution</td><td>Amount</td><td>Expected</td></tr>
				<tr><td>Health Canada</td><td>$1,000</td><td>No</td></tr><tr><td>Industry Canada</td><td>$200</td><td>Yes</td></tr></table>""";
		runLobbyTool(1, funding);
		// Each funding row's cells are numbered and joined by |TD|, and each row ends with |TR|.
		// The sign and comma are dropped, so $1,000 becomes 1000.
		assertTrue(ProgramsTest.read("scripts/lobby/orgs.csv"), ProgramsTest.read("scripts/lobby/orgs.csv").contains(
				",1:Health Canada|TD|2:1000|TD|3:No|TD||TR|1:Industry Canada|TD|2:200|TD|3:Yes|TD||TR|,"));
	}

	@Test
	public void anOrganizationInTwoRegistrationsKeepsOneId() throws Exception {
		runLobbyTool(2, "");
		String orgs = ProgramsTest.read("scripts/lobby/orgs.csv");
		// Two registrations of the same organization must produce the single row 101 with id 1001
		// and no row starting 102.
		assertTrue(orgs, orgs.contains("101,1001,Helpful Society") && !orgs.contains("102,"));
	}

	/** Serves a listing of the given number of registrations of one organization and runs the tool on it. */
	private static void runLobbyTool(int registrations, String moreTables) throws Exception {
		StringBuilder list = new StringBuilder("<table><tr><td>Recent activity</td></tr></table>\n"
				+ "<table><tr><td>Registrations</td><td>Activity Description</td></tr><tr><td>Name</td></tr>\n");
		// Rows are numbered from 1, each with the same name and date and a link to the shared
		// detail page.
		for (int i = 1; i <= registrations; i++)
			list.append("<tr><td>" + i + "</td><td>Helpful Society</td><td>2009-05-01</td><td><a href=\"detail.html\">view</a></td></tr>\n");
		list.append("</table>");
		// The extra tables are appended after the fixed ones. An empty string leaves the detail
		// page unchanged.
		String detail = """
				<table><tr><td>Organization:</td><td>Helpful Society</td></tr><tr><td>Name change history</td><td></td></tr>
				<tr><td>Responsible Officer:</td><td>Pat Lee</td></tr><tr><td>Position Title:</td><td>Director</td></tr><tr><td>Active from:</td><td>2009-05-01</td></tr></table>
				<table><tr><td>A. Organization Information</td></tr><tr><td>Organization:</td><td>3 Elm St</td></tr>
				<tr><td>Telephone number:</td><td>555-0100</td></tr></table>
				<table><tr><td>Lobbying Activity Information</td></tr>
				<tr><td>Federal departments or organizations which have been or will be communicated with during the course of the undertaking:</td><td>Health Canada</td></tr>
				<tr><td>Communication techniques that have been used or are expected to be used in the course of the undertaking:</td><td>Meetings</td></tr>
				<tr><td>Information about Subject matter:</td><td>Health</td></tr></table>""" + moreTables;
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> {
			// The listing is rebuilt from the builder on each request.
			byte[] body = (ex.getRequestURI().getPath().endsWith("detail.html") ? detail : list.toString()).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/html");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		site.start();
		try {
			new File(ProgramsTest.dir, "scripts/lobby").mkdirs();
			String out = ProgramsTest.run("selroria.custom.lobbyists.LobbyDataRetrievalTool",
					"-Dlobby.url=http://127.0.0.1:" + site.getAddress().getPort() + "/list.html");
			assertTrue(out, out.contains("Done!"));
		} finally {
			site.stop(0);
		}
	}
}
