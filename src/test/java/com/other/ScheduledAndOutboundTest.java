package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

/**
 * What the server does on its own or sends out: scheduled backups, REST calls of
 * workflow rules, Graphite metrics. server.cfg sends the metrics to a listener on this machine
 * and shows the rules' SOAP/REST settings.
 */
public class ScheduledAndOutboundTest {

	static FitTestServer server;
	/**
	 * Accepts are bounded by the five-second timeout that the Graphite test sets.
	 */
	static ServerSocket graphite;

	@BeforeClass
	public static void startServer() throws Exception {
		// an address of its own on the loopback range, so that other test JVMs may listen on 2003 too
		graphite = new ServerSocket(2003, 5, InetAddress.getByName("127.0.25.3"));
		Properties cfg = new Properties();
		cfg.put("com.other.GraphiteHostname", "127.0.25.3");
		cfg.put("enableWfSoapFunctions", "1");
		server = FitTestServer.startInstalledOver(cfg);
		// This login's session is the one that every later server.get and server.post in these
		// tests uses.
		server.login("admin", "admin");
	}

	@AfterClass
	public static void close() throws Exception {
		graphite.close();
	}

	/**
	 * Fails if the admin menu does not link to the page, and only then fetches the page itself.
	 */
	static String adminPage(String page) throws Exception {
		assertTrue(server.get("/?page=com.other.AdminMenu").contains("page=" + page));
		return server.get("/?page=" + page);
	}

	@Test
	public void aScheduledBackupOfThisTrackHoldsOnlyIt() throws Exception {
		assertTrue(adminPage("com.other.AdminContext").contains("name=createContext"));
		// Creates a second track from the issue tracking template; its data goes to the data1
		// folder checked next.
		server.post("page", "com.other.AdminContext", "contextTitle", "Second", "template", "issuetracktemplate.jar", "users",
				"1", "contextForUsers", "0", "createContext", "Create track");
		assertTrue(new File(server.dir, "data1").isDirectory());
		String form = adminPage("com.other.AdminEvent");
		// The form offers both backup kinds: 0 for this track and 1 for all tracks.
		assertTrue(form, form.contains("name=backup value=0") && form.contains("name=backup value=1"));
		// once, at the start of the next minute
		Calendar start = Calendar.getInstance();
		// Calendar.add carries over, so at 23:59 the start becomes 00:00 of the next day, and the
		// date, hour and minute are all read from it.
		start.add(Calendar.MINUTE, 1);
		// repeat 0 with endAfterRepetitions 1 makes each event run once, one with backup 0 and one
		// with backup 1.
		for (String[] event : new String[][] { { "This track", "0" }, { "All tracks", "1" } })
			server.post("page", "com.other.AdminEvent", "action", "add", "key", event[0], "startDate",
					new SimpleDateFormat("yyyy/MM/dd").format(start.getTime()), "startHour", "" + start.get(Calendar.HOUR_OF_DAY),
					"startMin", "" + start.get(Calendar.MINUTE), "repeat", "0", "end", "0", "endAfterRepetitions", "1",
					"mBackupChecked", "on", "backup", event[1], "add", "Add");
		File[] backups = {};
		// Checks every 2 seconds, for up to 150 seconds, until two Backup- folders exist.
		for (long end = System.currentTimeMillis() + 150000; backups.length < 2 && System.currentTimeMillis() < end;) {
			Thread.sleep(2000);
			backups = server.dir.listFiles((dir, name) -> name.startsWith("Backup-"));
		}
		assertEquals(2, backups.length);
		// Gives the backups time to finish before their contents are read.
		Thread.sleep(2000);
		// one holds track 0 alone, the other track 0 and the second track's folder
		assertTrue(new File(backups[0], "users.cfg").exists() && new File(backups[1], "users.cfg").exists());
		// Exactly one of the two holds data1; listFiles returns them in no set order, so the test
		// does not assume which one.
		assertTrue(new File(backups[0], "data1").exists() != new File(backups[1], "data1").exists());
	}

	@Test
	public void aWorkflowRuleSendsItsRestMessageAsJson() throws Exception {
		// Port 0 picks a free port; the handler adds each request body to received and answers 200
		// with no body.
		HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		StringBuilder received = new StringBuilder();
		receiver.createContext("/push", exchange -> {
			received.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		receiver.start();
		try {
			adminPage("com.other.AdminWorkflow");
			String rule = server.post("page", "com.other.AdminWorkflow", "action", "add", "category", "workflow", "original", "",
					"key", "Notify", "add", "Save");
			// Links to the rule's definition and action pages show that the rule was created.
			assertTrue(rule, rule.contains("wfName=Notify&page=com.other.AdminWorkflowDef"));
			assertTrue(rule, rule.contains("wfName=Notify&page=com.other.AdminWorkflowAction"));
			// the rule runs on a change to In Progress, sets the percent complete and sends its message
			server.post("page", "com.other.AdminWorkflowDef", "wfName", "Notify", "topSaveDef", "Save", "wfNormalChange", "on",
					"mStatus", "In Progress");
			assertTrue(server.get("/?page=com.other.AdminWorkflowAction&wfName=Notify").contains("name=wfSoapMessage"));
			// wfSoapAction REST with a JSON template as the message; each SUB tag is filled from
			// the issue when the rule runs.
			server.post("page", "com.other.AdminWorkflowAction", "wfName", "Notify", "topSaveAction", "Save", "mActionType", "normal",
					"mActionNewItemCount", "1", "mOverridePriorOgnl", "on", "auto-17", "50", "wfSoapHost",
					"http://localhost:" + receiver.getAddress().getPort() + "/push", "wfSoapAction", "REST", "wfSoapMessage",
					"{\"id\":\"<SUB bs.mId>\",\"subject\":\"<SUB bs.mSubject>\",\"status\":\"<SUB bs.mCurrentStatus>\"}");

			// mId -1 creates a new issue, and the test takes its id to be the size of the bug
			// list.
			server.post("page", "com.other.SubmitBug", "mId", "-1", "mSubject", "Printer jams", "mDescription", "It jams");
			long id = ContextManager.getBugManager(0).getBugList().size();
			// The change to In Progress fires the rule; received is read right after this post
			// returns, so the REST call must already be done by then.
			server.post("page", "com.other.SubmitBug", "mId", "" + id, "mSubject", "Printer jams", "mDescription", "looking",
					"mStatus", "In Progress");
			JsonObject json = JsonParser.parseString(received.toString()).getAsJsonObject();
			assertEquals("" + id, json.get("id").getAsString());
			assertEquals("Printer jams", json.get("subject").getAsString());
			assertEquals("In Progress", json.get("status").getAsString());
		} finally {
			// stop(0) stops the receiver without waiting for exchanges to finish.
			receiver.stop(0);
		}
	}

	@Test
	public void graphiteReceivesThePageCounts() throws Exception {
		// Two views of the main menu, so it has a count to report.
		String menu = server.get("/?page=com.other.MainMenu");
		assertTrue(menu.contains("page=com.other.MainMenu"));
		server.get("/?page=com.other.MainMenu");
		// the reporter sends once a minute
		graphite.setSoTimeout(5000);
		StringBuilder sent = new StringBuilder();
		// Accepts connections until a line with .com.other.MainMenu.count appears or 130 seconds
		// pass, which is more than two one-minute reporting periods; each accept waits at most 5
		// seconds.
		for (long end = System.currentTimeMillis() + 130000; !sent.toString().contains(".com.other.MainMenu.count ")
				&& System.currentTimeMillis() < end;) {
			try (Socket s = graphite.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Reads each connection to its end before accepting the next.
				for (String line; (line = in.readLine()) != null;)
					sent.append(line).append('\n');
			} catch (SocketTimeoutException ex) {
				// nothing sent yet
			}
		}
		assertTrue(sent.toString(), sent.toString().contains(".com.other.MainMenu.count "));
	}
}
